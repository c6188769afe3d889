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

/**
 * This class represents an Over The Air firmware file, useful to manage this 
 * type of files in a simple way.
 * 
 * <p>This class provides all required methods to parse a firmware file 
 * including the header parameter and the blocks played.</p>
 * 
 */
public final class OtaFile {
	
	// Variables.
	private static int blockSize = 64;
	
	private File file;
	
	private int fileId;
	private int totalLength;
	private int payloadLength;
	
	private short headerVersion;
	private short headerLength;
	private short firmwareVersion;
	private short imageType;
	private short stackVersion;
	private short minorVersion;
	
	private String description;
	
	private ArrayList blocks;
	
	/**
	 * Class constructor. Instantiates a new <code>OtaFile</code> object given
	 * the path of the firmware file.
	 * 
	 * @param path A {@link java.lang.String String} that represents the path
	 *             of the firmware file.
	 *             
	 * @throws IllegalArgumentException If the OTA file does not exist, if it is 
	 *                                  invalid or if is too small.
	 *                                  
	 * @throws NullPointerException If {@code path == null}.
	 */
	public OtaFile(String path) {
		
		// The constructor only checks the path. No header field is set until readHeader runs, so
		// the getters return 0 or null before that.
		if (path == null)
			throw new NullPointerException("OTA file path cannot be null.");
		
		file = new File(path);
		
		if (!file.exists())
			throw new IllegalArgumentException("The specified OTA file does not exist.");
		
		// The extension check ignores case, so "FW.OTA" and "fw.otb" both pass. Only .ota and .otb
		// files are accepted.
		if (!(file.getAbsolutePath().toLowerCase().endsWith(".ota") 
				|| file.getAbsolutePath().toLowerCase().endsWith(".otb")))
			throw new IllegalArgumentException("Invalid OTA file.");
		
		// Minimum valid file length in bytes.
		if (file.length() < 126L)
			throw new IllegalArgumentException("Invalid OTA file. File too small.");
	}
	
	/**
	 * Reads the firmware file header.
	 *     
	 * @throws ParsingException If the file could not be parsed or if it is not 
	 *                          valid.
	 */
	public final void readHeader() {
		
		if (file == null)
			throw new ParsingException("Invalid OTA file.");
		
		InputStream in = null;
		// Each buffer is reused for every field of its size. Each read overwrites the previous
		// bytes, so a field must be converted before the next read.
		byte[] buffer = new byte[4];
		byte[] buffer2 = new byte[2];
		byte[] buffer32 = new byte[32];
		
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			
			/* Read the first 4 bytes. */
			in.read(buffer, 0, 4);
			
			/* Check if it is a valid OTA file checking the magic number (0x0BEEF11E). */
			int magicNumber = ByteUtils.byteArrayToInt(ByteUtils.swapByteArray(buffer));
			// Header fields are stored little-endian. Each buffer is byte-swapped before
			// conversion, so file bytes 1E F1 EE 0B give 0x0BEEF11E.
			if (magicNumber != 0x0BEEF11E)
				throw new ParsingException("Invalid OTA file. The specified OTA file does not correspond to an OTA file.");
			
			/* Extract the information from the header file. */
			
			// Read the next 2 bytes to know the version of the File Header.
			in.read(buffer2, 0, 2);
			// Fields must be read in this exact order because each read advances the stream. The
			// offsets are 4, 6, 8, 10, 12, 14, 18, 20 and 52, so 56 bytes are consumed.
			this.headerVersion = ByteUtils.byteArrayToShort(ByteUtils.swapByteArray(buffer2));
			
			// Read the next 2 bytes to get the length of the File Header.
			in.read(buffer2, 0, 2);
			// headerLength counts the header bytes after the first 6. readBlocks skips 6 +
			// headerLength bytes to reach the payload.
			this.headerLength = ByteUtils.byteArrayToShort(ByteUtils.swapByteArray(buffer2));
			
			// Read the next 2 bytes to know the version of the firmware.
			in.read(buffer2, 0, 2);
			this.firmwareVersion = ByteUtils.byteArrayToShort(ByteUtils.swapByteArray(buffer2));
			
			// Read the next 2 bytes to know the type of the File Header.
			in.read(buffer2, 0, 2);
			this.imageType = ByteUtils.byteArrayToShort(ByteUtils.swapByteArray(buffer2));
			
			// Read the next 2 bytes to get the version of the stack.
			in.read(buffer2, 0, 2);
			this.stackVersion = ByteUtils.byteArrayToShort(ByteUtils.swapByteArray(buffer2));
			
			// Read the next 4 bytes to know the file id.
			in.read(buffer, 0, 4);
			this.fileId = ByteUtils.byteArrayToInt(ByteUtils.swapByteArray(buffer));

			// Read the next 2 bytes to know the minor version.
			in.read(buffer2, 0, 2);
			this.minorVersion = ByteUtils.byteArrayToShort(ByteUtils.swapByteArray(buffer2));
			
			// Read the next 32 bytes to get the description of the file.
			in.read(buffer32, 0, 32);
			// The description is byte-swapped like the numeric fields and decoded with the
			// platform default charset.
			this.description = new String(ByteUtils.swapByteArray(buffer32));
			
			// Read the next 4 bytes to get the total length of the file.
			in.read(buffer, 0, 4);
			this.totalLength = ByteUtils.byteArrayToInt(ByteUtils.swapByteArray(buffer));
			
			// Example: a totalLength of 5000 and a headerLength of 56 give a payloadLength of
			// 4938, and readBlocks skips 62 bytes.
			this.payloadLength = totalLength - headerLength - 6;	
			
		} catch (FileNotFoundException e){
			throw new ParsingException(e, "Error parsing file '" + file.getName());
		} catch (IOException e){
			throw new ParsingException(e, "Error parsing file '" + file.getName());
		} finally {
			// A failure while closing is ignored, so fields that were fully read are kept.
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Parses the firmware file and generates all blocks to be played to the 
	 * device.
	 * 
	 * <p>A block is an array of bytes with a size of {@code OtaFile.getBlockSize()}
	 * and it is used to play the device the typical size of each play of the 
	 * firmware update to a device.</p> 
	 * 
	 * <p>The goal of this method is to parse the input stream and generate all 
	 * required blocks to be played to a device when updating the firmware.</p>
	 * 
	 * @return {@code List} with all the blocks to write to the device.
	 * 
	 * @throws ParsingException If the file could not be parsed or if it is not 
	 *                          valid.
	 */
	public final List readBlocks() {
		
		// Initialize the array of blocks.
		blocks = new ArrayList(); 
		
		// Check the file is valid.
		if (file == null)
			throw new ParsingException("Invalid OTA file.");
		
		InputStream in = null;
		// blockSize is read once per call, so a setBlockSize call during parsing does not affect
		// it. A negative size throws NegativeArraySizeException here, and zero gives an empty
		// list.
		byte[] buffer = new byte[blockSize];
		
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			
			// Read and discard the header from file.
			in.read(new byte[6 + headerLength], 0, 6 + headerLength);
			
			// The skip above relies on readHeader having run. Before that, headerLength is 0 and
			// only 6 bytes are skipped.
			int bytesRead = 0;
			
			// Initial reading.
			bytesRead = in.read(buffer, 0, buffer.length);
			
			// Loop to read the whole file.
			while (bytesRead > 0) {
				// Generate a new block with only the bytes read from the input stream.
				byte[] block = new byte[bytesRead];
				// Each block is copied to the exact number of bytes read, so the last block holds
				// only the remainder. A 150-byte payload with blockSize 64 gives blocks of 64, 64
				// and 22 bytes.
				System.arraycopy(buffer, 0, block, 0, bytesRead);
				blocks.add(block);
				
				// Every loop we read a new part of the file.
				bytesRead = in.read(buffer, 0, buffer.length);
			}
			
		} catch (FileNotFoundException e){
			// The field is cleared on failure so that a partial list is not left behind.
			blocks = null;
			throw new ParsingException(e, "Error parsing file '" + file.getName());
		} catch (IOException e){
			blocks = null;
			throw new ParsingException(e, "Error parsing file '" + file.getName());
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
		
		// The returned list is the same object stored in the field, and the next call replaces it.
		return blocks;
	}
	
	/**
	 * Returns the id of the firmware file.
	 * 
	 * @return The id of the firmware file.
	 */
	public final int getFileId() {
		return fileId;
	}
	
	/**
	 * Returns the total length of the firmware file.
	 * 
	 * @return The total length of the firmware file.
	 */
	public final int getTotalLength() {
		return totalLength;
	}
	
	/**
	 * Returns the payload length of the firmware file.
	 * 
	 * @return The payload length of the firmware file.
	 */
	public final int getPayloadLength() {
		return payloadLength;
	}

	/**
	 * Returns the type of the file image.
	 * 
	 * @return The type of the file image.
	 */
	public final short getImageType() {
		return imageType;
	}

	/**
	 * Returns the version of the firmware.
	 * 
	 * @return The version of the firmware.
	 */
	public final short getFirmwareVersion() {
		return firmwareVersion;
	}
	
	/**
	 * Returns the file of the  Over The Air firmware update.
	 * 
	 * @return The file of the  Over The Air firmware update.
	 */
	public final File getFile() {
		return file;
	}

	/**
	 * Returns the block size. The block size is used to play the device the 
	 * typical size of each play of the firmware update to a device.
	 * 
	 * @return The block size.
	 */
	public static int getBlockSize() {
		return blockSize;
	}
	
	/**
	 * Sets the block size. The block size is used to play the device the 
	 * typical size of each play of the firmware update to a device.
	 * 
	 * @param size The block size to set.
	 */
	public static void setBlockSize(int size) {
		// blockSize is static, so a new size applies to every OtaFile on its next readBlocks call.
		// No range is checked here.
		blockSize = size;
	}
}
