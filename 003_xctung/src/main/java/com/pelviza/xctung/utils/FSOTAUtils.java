/*
 * Builds a signed update image from a file and checks such images. generateOTAImage pads the data
 * with 0xFF to a multiple of 2048 bytes, appends a SHA256withECDSA signature from ECDSAUtils, and
 * writes a 62-byte little-endian header before the signed data. verifySignedImage skips those 62
 * bytes, finds the DER signature at a 2048-byte boundary, and verifies the padded data against it
 * with ECDSAUtils.
 */
package com.pelviza.xctung.utils;

import com.pelviza.xbee.utils.ByteUtils;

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
	
	
	
	
	/**
	 * The signature goes directly after the data with no length field, so readers must find where
	 * it starts by its DER layout.
	 */
	private static byte[] appendSignature(byte[] data, PrivateKey key) throws IOException {
		byte[] signature = null;
		try {
			signature = ECDSAUtils.sign(data, key);
		} catch (InvalidKeyException | SignatureException e) {
			e.printStackTrace();
			throw new IOException(e);
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    bos.write(data);
	    bos.write(signature);
	    
	    return bos.toByteArray();
	}
	
	private static byte[] toLittleEndianBytes(int value, int bytesLength) {
		ByteBuffer bb = ByteBuffer.allocate(bytesLength);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		// Only lengths 2 and 4 are used here; any length other than 2 writes an int, which needs
		// at least 4 bytes.
		if (bytesLength == 2)
			bb.putShort((short)value);
		else
			bb.putInt(value);
		return bb.array();
	}
	
	public static void generateOTAImage(File otaFile, int version, PrivateKey key, File output) {
		try {
			byte[] data = Files.readAllBytes(otaFile.toPath());
			// Pads up to the next 2048-byte boundary, so the signature starts on one. For example,
			// 5000 bytes gives 5000 % 2048 = 904 and 2048 - 904 = 1144 pad bytes, for 6144 in
			// total.
			int remainingBytes = data.length % 2048 == 0 ? 0 : (2048 - (data.length % 2048));
			
			byte[] padded = new byte[remainingBytes + data.length];
			Arrays.fill(padded, (byte) 0xFF);
			System.arraycopy(data, 0, padded, 0, data.length);
			
			byte[] signed = appendSignature(padded, key);
			
			// This size covers the padded data plus the signature, and it is written twice in the
			// header.
			int fileSize = signed.length;
			String imageName = "XBee fs update";
			byte[] imageNameArray = imageName.getBytes(Charset.forName("ascii"));
			byte[] nameBuffer = new byte[32];
			Arrays.fill(nameBuffer, (byte)0);
			System.arraycopy(imageNameArray, 0, nameBuffer, 0, imageNameArray.length);
			
			ByteArrayOutputStream headerBOS = new ByteArrayOutputStream();
			// The header fields add up to 62 bytes (4+2+2+2+2+2+4+2+32+4+2+4), and
			// verifySignedImage skips exactly that many.
			headerBOS.write(toLittleEndianBytes(0x0BEEF11E, 4));
			headerBOS.write(toLittleEndianBytes(256, 2));
			headerBOS.write(toLittleEndianBytes(56, 2));
			headerBOS.write(toLittleEndianBytes(0, 2));
			headerBOS.write(toLittleEndianBytes(0x101E, 2));
			headerBOS.write(toLittleEndianBytes(256, 2));
			headerBOS.write(toLittleEndianBytes(version, 4));
			headerBOS.write(toLittleEndianBytes(3 - 1, 2));
			headerBOS.write(nameBuffer);
			headerBOS.write(toLittleEndianBytes(fileSize, 4));
			headerBOS.write(toLittleEndianBytes(0, 2));
			headerBOS.write(toLittleEndianBytes(fileSize, 4));
			
			byte[] headerBA = headerBOS.toByteArray();
			
			try (FileOutputStream fos = new FileOutputStream(output)) {
				fos.write(headerBA);
				fos.write(signed);
			}
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}
	
	public static boolean verifySignedImage(File image, PublicKey key) {
		try {
			byte[] content = Files.readAllBytes(image.toPath());
			byte[] fileContent = new byte[content.length - 62];
			System.arraycopy(content, 62, fileContent, 0, fileContent.length);
			
			byte[] signaturePrefix = null;
			
			// The signature starts at one of the 2048 byte boundaries
			int i = 1;
			int index = 2048;
			while (index < image.length()) {
				index = i * 2048;
				if (index + 1 >= fileContent.length)
					break;
				int signLength = ByteUtils.byteToInt(fileContent[index + 1]);
				// A candidate is accepted only if it begins with 0x30, the DER sequence tag, and
				// its length byte makes it end exactly at the end of the content. For example, at
				// index 6144 a length of 70 needs 6144 + 2 + 70 = 6216 bytes of content.
				if (fileContent[index] == 0x30 && index + 2 + signLength == fileContent.length) {
					signaturePrefix = new byte[2 + signLength];
					System.arraycopy(fileContent, index, signaturePrefix, 0, signaturePrefix.length);
					break;
				}
				i++;
			}
			
			// Cannot find the signature
			if (signaturePrefix == null)
				return false;
			
			// The bytes before the signature are the padded data that was signed, header excluded.
			byte[] image_only = new byte[content.length - 62 - signaturePrefix.length];
			System.arraycopy(content, 62, image_only, 0, image_only.length);
			
			boolean valid = false;
			try {
				valid = ECDSAUtils.verifySignature(image_only, key, signaturePrefix);
			} catch (Exception e) {
				e.printStackTrace();
				valid = false;
			}
			return valid;
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}
	
	// Rethrows a checked exception unchanged, as the public methods declare none
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
