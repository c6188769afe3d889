/*
 * Reads an OTA firmware file from disk in three steps. The constructor only checks the path, the
 * extension and the size. parseFile reads the header fields and derives the GBL size. getBlocks
 * then rereads the file, skips the header and splits the rest into byte arrays. getBlocks sizes
 * that skip from headerLength, which parseFile sets, so parseFile must run first; otherwise only 6
 * bytes are skipped. Each read opens its own stream and closes it before returning.
 */
package com.pelviza.xctung.xbee.models;

import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xctung.firmware.exceptions.ParsingException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class OTAFile {

	// Constants.
	private static final String ERROR_FILE_NULL = "OTA file path cannot be null.";
	private static final String ERROR_FILE_NOT_EXISTS = "The specified OTA file does not exist.";
	private static final String ERROR_INVALID_FILE = "Invalid OTA file.";
	private static final String ERROR_INVALID_FILE_SMALL = "Invalid OTA file. File too small.";
	private static final String ERROR_INVALID_FILE_NOT_OTA_FILE = "Invalid OTA file. The specified OTA file does not correspond to an OTA file.";

	public static final String OTA_EXTENSION = ".ota";
	public static final String OTB_EXTENSION = ".otb";

	/**
	 * Compared with the first four bytes of the file, after they pass through swapByteArray, so
	 * that other files are rejected.
	 */
	public static final int FILE_IDENTIFIER = 0x0BEEF11E;

	/**
	 * The constructor rejects files shorter than this many bytes before any content is read.
	 */
	private static final int MINIMUM_SIZE = 126;

	public static final int DEFAULT_BLOCK_SIZE = 64;

	/**
	 * Bytes after the header that belong neither to the header nor to the GBL image: they are
	 * subtracted in gblSize and skipped along with the header in getBlocks.
	 */
	public static final int GBL_FILE_SIZE_BYTE_COUNT = 6;

	// Variables.
	private static int blockSize = DEFAULT_BLOCK_SIZE;

	private File otaFile;

	private int fileVersion;
	private int totalImageSize;
	private int gblSize;
	private short headerVersion;
	private short headerLength;
	private short headerFieldControl;
	private short manufacturerCode;
	private short imageType;
	private short zigbeeStackVersion;
	private String headerString;

	/**
	 * Built by getBlocks: replaced on every call and set to null when reading fails.
	 */
	private ArrayList<byte[]> otaFileBlocks;

	/**
	 * Validates only, so every header field stays 0 or null until parseFile runs. The extension
	 * test lower-cases the whole path, so both "FW.OTA" and "fw.otb" pass.
	 */
	public OTAFile(String otaFilePath) {
		// Sanity checks.
		if (otaFilePath == null)
			throw new NullPointerException(ERROR_FILE_NULL);

		otaFile = new File(otaFilePath);
		if (!otaFile.exists())
			throw new IllegalArgumentException(ERROR_FILE_NOT_EXISTS);
		if (otaFile.getAbsolutePath().toLowerCase().endsWith(OTA_EXTENSION) == false)
			if (otaFile.getAbsolutePath().toLowerCase().endsWith(OTB_EXTENSION) == false)
				throw new IllegalArgumentException(ERROR_INVALID_FILE);
		if (otaFile.length() < MINIMUM_SIZE)
			throw new IllegalArgumentException(ERROR_INVALID_FILE_SMALL);

	}

	public void parseFile() throws ParsingException {
		if (otaFile == null)
			throw new ParsingException(ERROR_INVALID_FILE);

		InputStream is = null;
		// These buffers are reused for every field of their width, so each value must be converted
		// before the next read overwrites the buffer.
		byte[] four = new byte[4];
		byte[] two = new byte[2];
		byte[] thirty_two = new byte[32];

		try {
			is = new BufferedInputStream(new FileInputStream(otaFile));

			// 4 bytes (0) - File header tag.
			is.read(four, 0, four.length);
			int fileIdentifier = ByteUtils.byteArrayToInt(ByteUtils.swapByteArray(four));

			if (fileIdentifier != FILE_IDENTIFIER)
				throw new ParsingException(ERROR_INVALID_FILE_NOT_OTA_FILE);

			// 2 bytes (4) - File header version.
			is.read(two, 0, two.length);
			headerVersion = ByteUtils.byteArrayToShort(ByteUtils.swapByteArray(two));

			// 2 bytes (6) - File header length.
			is.read(two, 0, two.length);
			headerLength = ByteUtils.byteArrayToShort(ByteUtils.swapByteArray(two));

			// 2 bytes (8) - File header field control.
			is.read(two, 0, two.length);
			headerFieldControl = ByteUtils.byteArrayToShort(ByteUtils.swapByteArray(two));

			// 2 bytes (10) - Manufacturer code.
			is.read(two, 0, two.length);
			manufacturerCode = ByteUtils.byteArrayToShort(ByteUtils.swapByteArray(two));

			// 2 bytes (12) - Image type.
			is.read(two, 0, two.length);
			imageType = ByteUtils.byteArrayToShort(ByteUtils.swapByteArray(two));

			// 4 bytes (14) - Firmware file version.
			is.read(four, 0, four.length);
			fileVersion = ByteUtils.byteArrayToInt(ByteUtils.swapByteArray(four));

			// 2 bytes (18) - Zigbee stack version.
			is.read(two, 0, two.length);
			zigbeeStackVersion = ByteUtils.byteArrayToShort(ByteUtils.swapByteArray(two));

			// 32 bytes (20) - Header string.
			is.read(thirty_two, 0, thirty_two.length);
			// Keeps all 32 bytes, including any trailing padding, decoded with the platform
			// default charset.
			headerString = new String(thirty_two);

			// 4 bytes (52) - Total image size.
			is.read(four, 0, four.length);
			// Also feeds gblSize: with a total image size of 1000 and a header length of 56,
			// gblSize is 1000 - 56 - 6 = 938.
			totalImageSize = ByteUtils.byteArrayToInt(ByteUtils.swapByteArray(four));

			// Final GBL file size = Total image size - Header length - 6 bytes.
			gblSize = totalImageSize - headerLength - GBL_FILE_SIZE_BYTE_COUNT;

		} catch (FileNotFoundException e) {
			// Both kinds of I/O failure are wrapped in ParsingException with the file name, so
			// callers handle a single exception type.
			throw new ParsingException(e, "Error parsing file '" + otaFile.getName());
		} catch (IOException ex) {
			throw new ParsingException(ex, "Error parsing file '" + otaFile.getName());
		} finally {
			// Close errors are ignored so that they cannot replace a parsing exception or a
			// completed result.
			try {
				if (is != null)
					is.close();
			} catch (IOException ex) {
			}
		}
	}

	public List<byte[]> getBlocks() throws ParsingException {
		otaFileBlocks = new ArrayList<byte[]>();

		if (otaFile == null)
			throw new ParsingException(ERROR_INVALID_FILE);

		InputStream is = null;
		byte[] currentBlock = new byte[blockSize];
		// Sized from headerLength plus the GBL size bytes; reading into it moves the stream to the
		// first byte of image data.
		byte[] headerLenghBlock = new byte[headerLength + GBL_FILE_SIZE_BYTE_COUNT];
		int bytesRead;

		try {
			is = new BufferedInputStream(new FileInputStream(otaFile));

			// Skip the header part of the file.
			is.read(headerLenghBlock, 0, headerLenghBlock.length);

			// Fill blocks of specific size with file data
			bytesRead = is.read(currentBlock, 0, currentBlock.length);
			// Each block holds exactly the bytes that one read returned, at most blockSize. With
			// 938 bytes left and full reads of 64, this gives 14 blocks of 64 and a last block of
			// 42; read then returns -1 and the loop ends.
			while (bytesRead > 0) {
				byte[] newBlock = new byte[bytesRead];
				System.arraycopy(currentBlock, 0, newBlock, 0, bytesRead);
				otaFileBlocks.add(newBlock);
				bytesRead = is.read(currentBlock, 0, currentBlock.length);
			}
		} catch (FileNotFoundException e) {
			// Cleared before rethrowing so that a failed call leaves no partial block list behind.
			otaFileBlocks = null;
			throw new ParsingException(e, "Error parsing file '" + otaFile.getName());
		} catch (IOException ex) {
			otaFileBlocks = null;
			throw new ParsingException(ex, "Error parsing file '" + otaFile.getName());
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException ex) {
			}
		}

		return otaFileBlocks;
	}

	public int getFileVersion() {
		return fileVersion;
	}

	public void setFileVersion(int fileVersion) {
		this.fileVersion = fileVersion;
	}

	public int getTotalImageSize() {
		return totalImageSize;
	}

	public void setTotalImageSize(int totalImageSize) {
		this.totalImageSize = totalImageSize;
	}

	public int getGBLSize() {
		return gblSize;
	}

	public void setGBLSize(int gblSize) {
		this.gblSize = gblSize;
	}

	public short getHeaderVersion() {
		return headerVersion;
	}

	public void setHeaderVersion(short headerVersion) {
		this.headerVersion = headerVersion;
	}

	public short getHeaderLength() {
		return headerLength;
	}

	public void setHeaderLength(short headerLength) {
		this.headerLength = headerLength;
	}

	public short getHeaderFieldControl() {
		return headerFieldControl;
	}

	public void setHeaderFieldControl(short headerFieldControl) {
		this.headerFieldControl = headerFieldControl;
	}

	public short getManufacturerCode() {
		return manufacturerCode;
	}

	public void setManufacturerCode(short manufacturerCode) {
		this.manufacturerCode = manufacturerCode;
	}

	public short getImageType() {
		return imageType;
	}

	public void setImageType(short imageType) {
		this.imageType = imageType;
	}

	public short getZigbeeStackVersion() {
		return zigbeeStackVersion;
	}

	public void setZigbeeStackVersion(short zigbeeStackVersion) {
		this.zigbeeStackVersion = zigbeeStackVersion;
	}

	public String getHeaderString() {
		return headerString;
	}

	public void setHeaderString(String headerString) {
		this.headerString = headerString;
	}

	public File getOTAFile() {
		return otaFile;
	}

	public static int getBlockSize() {
		return blockSize;
	}

	/**
	 * Static: the new size applies to every OTAFile from its next getBlocks call on.
	 */
	public static void setBlockSize(int blockSize) {
		OTAFile.blockSize = blockSize;
	}

}
