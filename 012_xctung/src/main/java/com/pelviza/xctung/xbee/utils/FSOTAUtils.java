package com.pelviza.xctung.xbee.utils;

import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.xbee.models.xbee3.XBee3OTAManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Arrays;

public class FSOTAUtils {
	
	private static final byte PAD_ITEM_00 = 0x00;
	private static final byte PAD_ITEM_FF = (byte)0xFF;
	
	private static final String HEADER_VALUE = "XBee fs update";
	
	private static final int LEN_OTA_IMAGE_LEN_FIELD = 4;
	/**
	 * Matches the bytes generateOTAHeader writes: 52 bytes up to and including the header string,
	 * then 4 + 2 + 4.
	 */
	private static final int LEN_HEADER = 62;
	private static final int LEN_2048 = 2048;
	private static final int LEN_SUB_ELEMENT_TAG = 6;
	
	private static final byte SIGNATURE_START = 0x30;
	
	/**
	 * Retrieves the given File content as a byte array.
	 * 
	 * @param file File to get the content from.
	 * 
	 * @return File content as byte array.
	 * 
	 * @throws IOException if there is any IO error during the operation.
	 */
	private static byte[] getFileAsBytes(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}
	
	/**
	 * Returns the given OTA image padded with 0xFF up to a multiple of 2048 bytes.
	 * 
	 * @param otaImage OTA image to be padded.
	 * 
	 * @return Padded OTA image.
	 */
	private static byte[] padOTAImage(byte[] otaImage) {

		int paddingLength = 0;
		
		// Example: 5000 bytes leaves a remainder of 904, so 1144 bytes of padding give 6144. An
		// exact multiple of 2048 is left unchanged.
		if (otaImage.length % LEN_2048 != 0)
			paddingLength = LEN_2048 - (otaImage.length % LEN_2048);

		byte[] padded = new byte[otaImage.length + paddingLength];
		// The array is filled with 0xFF first and then overwritten with the image, so only the
		// tail keeps 0xFF.
		Arrays.fill(padded, PAD_ITEM_FF);

		// Copy the original data to the padded array.
		System.arraycopy(otaImage, 0, padded, 0, otaImage.length);

		return padded;
	}
	
	/**
	 * Signs de given OTA image using the given private key.
	 * 
	 * @param otaImage OTA image to be signed.
	 * @param privateKey Private key used to sign the OTA image.
	 * 
	 * @return Signed OTA image.
	 * 
	 * @throws IOException if there is any IO error during the operation.
	 */
	private static byte[] signImage(byte[] otaImage, PrivateKey privateKey) throws IOException {
		// Generate the image signature.
		byte[] sign = null;
		try {
			sign = ECDSAUtils.sign(otaImage, privateKey);
		} catch (InvalidKeyException | SignatureException e) {
			e.printStackTrace();
			throw new IOException(e);
		}
		
		// Append the signature to the image data.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		// The signature follows the padded image directly, so it starts on a 2048-byte boundary
		// after the header; getSignature searches only those boundaries.
		stream.write(otaImage);
		stream.write(sign);
		
		return stream.toByteArray();
	}
	
	/**
	 * Returns a byte array with the given integer represented in little endian.
	 * 
	 * @param value Integer to represent in little endian.
	 * @param bytes Number of bytes of the result array (2 or 4).
	 * 
	 * @return Integer in Little Endian Byte Array.
	 */
	private static byte[] toLittleEndianArray(int value, int bytes) {
		ByteBuffer bb = ByteBuffer.allocate(bytes);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		// Only sizes 2 and 4 are used. Any other size takes the int branch, which overflows a
		// buffer smaller than 4.
		if (bytes == 2)
			bb.putShort((short)value);
		else
			bb.putInt(value);
		return bb.array();
	}
	
	/**
	 * Generates the OTA image header using the given parameters.
	 * 
	 * @param serialNumber The header serial number.
	 * @param imageType The image type.
	 * @param fileUpdateTarget The file update target. Ignored for the old OTA process.
	 * @param otaImage The OTA image data.
	 * 
	 * @return A byte array representing the generated OTA header.
	 * 
	 * @throws IOException if there is any IO error during the operation.
	 */
	private static byte[] generateOTAHeader(int serialNumber, int imageType, int fileUpdateTarget, byte[] otaImage) throws IOException {
		
		byte[] imageString = HEADER_VALUE.getBytes(Charset.forName("ascii"));
		byte[] stringBytes = new byte[32];
		Arrays.fill(stringBytes, PAD_ITEM_00);
		// HEADER_VALUE must fit in the 32-byte field; the remaining bytes stay 0x00.
		System.arraycopy(imageString, 0, stringBytes, 0, imageString.length);
		
		int totalHeaderSize = 56;
		int imageId = 0;
		
		boolean oldOTAProcess = XBee3OTAManager.isOldOTAProcess(serialNumber, imageType);
		
		if(oldOTAProcess) {
			imageId = serialNumber;
		}else {
			String target = HexUtils.integerToHexString(fileUpdateTarget, 1);
			String version = HexUtils.integerToHexString(serialNumber, 3);
			// The target digits precede the version digits. parseInt throws NumberFormatException
			// if the combined value exceeds 0x7FFFFFFF.
			imageId = Integer.parseInt(target + version, 16);
		}
		
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(toLittleEndianArray(0x0BEEF11E, 4)); // OTA upgrade file identifier
		stream.write(toLittleEndianArray(0x0100, 2)); // Header version
		stream.write(toLittleEndianArray(totalHeaderSize, 2)); // Header length
		stream.write(toLittleEndianArray(0, 2)); // Field control
		stream.write(toLittleEndianArray(0x101E, 2)); // Manufacturer code
		stream.write(toLittleEndianArray(0x0100, 2)); // Image type
		stream.write(toLittleEndianArray(imageId, 4)); // File version
		stream.write(toLittleEndianArray(2, 2)); // ZigBee stack version
		stream.write(stringBytes); // OTA header string
		if(oldOTAProcess) {
			stream.write(toLittleEndianArray(otaImage.length, 4)); // Total image size
		}else {
			// stream.size() is 52 at this point, so the value is 52 + 6 + 4 + otaImage.length = 62
			// + length, the size of the whole output file.
			stream.write(toLittleEndianArray(stream.size() + LEN_SUB_ELEMENT_TAG + LEN_OTA_IMAGE_LEN_FIELD + otaImage.length, 4)); // Total image size (header + rest of image including signature)
		}
		
		stream.write(toLittleEndianArray(0, 2)); // Security credential version
		stream.write(toLittleEndianArray(otaImage.length, 4)); // OTA image size (padded, including signature)
		
		return stream.toByteArray();
	}
	
	/**
	 * Generates the OTA image for the given data.
	 * 
	 * @param otaImageFile The OTA image data file.
	 * @param serialNumber The OTA image serial number.
	 * @param imageType The OTA image type.
	 * @param fileUpdateTarget The file update target.
	 * @param privateKey The private key to sign the image with.
	 * @param otaImage Generated OTA image outputted file.
	 * 
	 * @throws IOException if there is any IO error during the operation.
	 */
	public static void generateOTAImage(File otaImageFile, 
										int serialNumber,
										int imageType,
										int fileUpdateTarget,
										PrivateKey privateKey,
										File otaImage) throws IOException {
		// 1- Pad the image.
		// 2- Sign the image.
		byte[] signedImage = signImage(padOTAImage(getFileAsBytes(otaImageFile)), privateKey);
		
		// 3- Add the header to the file.
		byte[] header = generateOTAHeader(serialNumber, imageType, fileUpdateTarget, signedImage);
		
		// 4- Generate the OTA image file.
		try (FileOutputStream stream = new FileOutputStream(otaImage)) {
			// The header must be computed from the signed image so that its size fields include
			// the signature. verifySignedImage skips exactly LEN_HEADER bytes to reach the signed
			// data.
			stream.write(header);
			stream.write(signedImage);
		}
	}
	
	/**
	 * Verifies the given OTA image with the given public key.
	 * 
	 * @param otaImage OTA image to verify its signature.
	 * @param publicKey Public key to use for signature verification.
	 * 
	 * @return True if the image signature is verified successfully, false otherwise.
	 * 
	 * @throws IOException if there is any IO error during the operation.
	 */
	public static boolean verifySignedImage(File otaImage, PublicKey publicKey) throws IOException {
		byte[] rawSignature = null;
		byte[] fileData = null;
		
		// Get the signature and data of the image.
		rawSignature = getSignature(otaImage);
		
		if (rawSignature == null)
			return false;
		
		fileData = getFileAsBytes(otaImage);
		
		// Example: a file of 62 + 6144 + 72 bytes with a 72-byte signature gives 6144 bytes of
		// data, the padded image exactly as it was signed.
		byte[] data = new byte[fileData.length - LEN_HEADER - rawSignature.length];
		
		// Generate the data array to verify the signature.
		System.arraycopy(fileData, LEN_HEADER, data, 0, data.length);
		
		boolean result = false;
		
		try {
			// Verify the signature using the given data and the raw signature.
			result = ECDSAUtils.verifySignature(data, publicKey, rawSignature);
		} catch (Exception e) {
			// Exceptions during verification are printed and reported as false.
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Retrieves the signature of the given OTA image.
	 * 
	 * @param otaImage OTA image to get the signature from.
	 * 
	 * @return OTA image signature (null if not found).
	 * 
	 * @throws IOException if there is any IO error during the operation.
	 */
	private static byte[] getSignature(File otaImage) throws IOException {
		
		// Checks each 2048-byte boundary after the header, starting at 2048, for a DER SEQUENCE
		// tag 0x30 whose one-byte length makes it end exactly at the end of the data. Example:
		// with 6216 data bytes, m=6144 and data[6145]=70 give 6144+70+2=6216. Files shorter than
		// LEN_HEADER throw NegativeArraySizeException.
		byte[] signature = null;
		
		// Read the file.
		byte[] fileData = getFileAsBytes(otaImage);
		
		// Remove the header.
		byte[] data = new byte[fileData.length - LEN_HEADER];
		System.arraycopy(fileData, LEN_HEADER, data, 0, data.length);
		
		int i = 1;
		int m = LEN_2048 * i;
		
		// The loop bound uses the file length, which is LEN_HEADER larger than the data; the break
		// below is what actually ends the search.
		while (m < otaImage.length()) {
			
			m = LEN_2048 * i;
			
			// Stop when the next block is beyond the image data.
			if (m + 1 >= data.length)
				break;
			
			int len = ByteUtils.byteToInt(data[m+1]);
			
			if (data[m] == SIGNATURE_START && m + len + 2 == data.length) {
				// Signature found.
				signature = new byte[len + 2];
				System.arraycopy(data, m, signature, 0, signature.length);
				break;
			}
			
			i++;
		}
		
		return signature;
	}
}
