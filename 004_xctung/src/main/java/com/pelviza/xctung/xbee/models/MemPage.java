package com.pelviza.xctung.xbee.models;

import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xctung.xbee.utils.ByteScrambler;
import com.pelviza.xctung.xbee.utils.CRC16;
import com.pelviza.xctung.xbee.utils.Checksum;

/**
 * Memory page for the firmware upload.
 *
 */
public class MemPage {

	/*
	 *  Encryption/Decryption values
	 */
	private static final byte[] ENCRYPT_NIBBLE = {
		0xB, 0x3, 0x0, 0x6, 0xD, 0x8, 0x5, 0xE, 
		0xA, 0xF, 0x1, 0x4, 0x9, 0x2, 0xC, 0x7
	};
	private static final byte[] DECRYPT_NIBBLE = {
		0x2, 0xA, 0xD, 0x1, 0xB, 0x6, 0x3, 0xF, 
		0x5, 0xC, 0x8, 0x0, 0xE, 0x4, 0x7, 0x9
	};

	private static final byte EMPTY_BYTE = (byte) 0xFF;

	/*
	 *  Variables
	 */
	private byte[] pageIndex;
	private byte[] pageBytes;
	private byte[] pageVerification;
	/**
	 * A page is empty when every byte is 0xFF, and a zero-length page also counts as empty.
	 */
	private boolean isEmptyPage = true;

	private int transferMode;
	private int index = 0x00;

	/**
	 * Class constructor. Instantiates a new instance of the 
	 * {@code MemPage} class with the given parameters.
	 * 
	 * @param pageBytes The bytes that will be contained in the page.
	 * @param index The index of the page.
	 * @param encrypt Determines if the page bytes will be encrypted or not.
	 * @param transferMode The GPM transfer mode option.
	 */
	public MemPage(byte[] pageBytes, int index, boolean encrypt, int transferMode) {
		// The array is kept without copying, so encryptPage changes the caller's bytes in place.
		this.pageBytes = pageBytes;
		this.index = index;
		// Transfer mode 1 sends only the low byte of the index (300 becomes 0x2C) and a one-byte
		// checksum. Other modes send two index bytes and a CRC16.
		this.transferMode = transferMode;
		// Determine if the page is empty
		for (byte bt : pageBytes)
			if (bt != EMPTY_BYTE) {
				isEmptyPage = false;
				break;
			}
		// The index and verification are computed from the plain bytes before encryption, then
		// scrambled along with them.
		calculatePageIndex();
		calculateVerification();
		if (encrypt)
			encryptPage();
	}
	
	/**
	 * Calculates the page index, which depends on the transfer mode.
	 */
	private void calculatePageIndex() {
		// Mode 1 uses a single-byte index.
		if (transferMode == 1)
			pageIndex = new byte[] {(byte)(index & 0xFF)};
		else
			pageIndex = ByteUtils.shortToByteArray((short) index);
	}
	
	/**
	 * Calculates the page verification, which depends on the transfer mode.
	 */
	private void calculateVerification() {
		// Calculate different verifications depending on the transfer mode.
		if (transferMode == 0) {
			pageVerification = new byte[2];
			CRC16 crc16 = new CRC16(0x1021);
			crc16.update(pageBytes);
			pageVerification = crc16.getCRC();
		} else if (transferMode == 1) {
			pageVerification = new byte[1];
			Checksum checksum = new Checksum();
			checksum.update(pageBytes);
			pageVerification[0] = checksum.getCRC();
			// The compound assignment wraps to a byte. A checksum of 0x50 for a 16-byte page gives
			// 0x40, while a 256-byte page leaves it unchanged.
			pageVerification[0] -= pageBytes.length;
			pageVerification[0] &= 0xFF;
		} else {
			pageVerification = new byte[2];
			CRC16 crc16 = new CRC16(0x8005);
			crc16.update(pageBytes);
			pageVerification = crc16.getCRC();
		}
	}
	
	/**
	 * Returns the index of this page.
	 * 
	 * @return The index of this page.
	 */
	public int getIndex() {
		return index;
	}
	
	/**
	 * Returns the page index as byte array.
	 * 
	 * @return The page index as byte array.
	 */
	public byte[] getIndexByteArray() {
		return pageIndex;
	}
	
	/**
	 * Returns the bytes contained in this page.
	 * 
	 * @return The bytes contained in this page.
	 */
	public byte[] getPageBytes() {
		return pageBytes;
	}
	
	/**
	 * Returns the verification of this page.
	 * 
	 * @return The verification of this page.
	 */
	public byte[] getPageVerification() {
		return pageVerification;
	}
	
	/**
	 * Returns page address.
	 * 
	 * @return The address calculated with the length of a page.
	 */
	public int getPageAddress() {
		// Uses this page's length, so all pages must share one size. Index 3 of 256-byte pages
		// gives address 768.
		return index * pageBytes.length;
	}
	
	/**
	 * Encrypts a given byte using the internal encryption table.
	 * 
	 * @param b The byte to encrypt.
	 * 
	 * @return Received byte encrypted.
	 */
	public static byte encryptByte(byte b) {
		// The masks stop negative bytes from sign-extending, so each nibble stays within the
		// 16-entry table.
		return (byte)(ENCRYPT_NIBBLE[((b >> 4) & 0xF)] << 4 |
					ENCRYPT_NIBBLE[(b  & 0xF)]);
	}

	/**
	 * Decrypts a given byte using the internal encryption table.
	 * 
	 * @param b The byte to decrypt.
	 * 
	 * @return Received byte decrypted.
	 */
	public static byte decryptByte(byte b) {
		return (byte)(DECRYPT_NIBBLE[((b >> 4) & 0xF)] << 4 |
					DECRYPT_NIBBLE[(b  & 0xF)]);
	}
	
	private void encryptPage() {
		// Encrypt page
		for (int i = 0; i < pageBytes.length; i++) {
			// Each byte is first lowered by its position, wrapping mod 256, so 0x05 at position 7
			// becomes 0xFE.
			pageBytes[i] -= i;
			pageBytes[i] &= 0xFF;
			pageBytes[i] = ByteScrambler.scrambleByte(pageBytes[i]);
		}

		// Encrypt page index
		for (int i = 0; i < pageIndex.length; i++)
			pageIndex[i] = ByteScrambler.scrambleByte(pageIndex[i]);

		// Encrypt page verification
		for (int i = 0; i < pageVerification.length; i++)
			pageVerification[i] = ByteScrambler.scrambleByte(pageVerification[i]);
	}
	
	/**
	 * Indicates whether this page is empty or not.
	 * 
	 * @return {@code true} if the page is empty {@code false} otherwise.
	 */
	public boolean isEmpty() {
		return isEmptyPage;
	}
}
