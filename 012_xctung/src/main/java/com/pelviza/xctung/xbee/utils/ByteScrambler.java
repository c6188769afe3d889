package com.pelviza.xctung.xbee.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Each byte is mapped nibble by nibble through a fixed 4-bit substitution. DESCRAMBLE_NIBBLE must
 * stay the exact inverse of SCRAMBLE_NIBBLE so that descrambleByte(scrambleByte(b)) == b for all
 * 256 byte values.
 */
public class ByteScrambler {
	
	private static final int BUFFER_SIZE = 1024;
	
	private static final byte[] DESCRAMBLE_NIBBLE = {	0x02, 0x0A, 0x0D, 0x01,
														0x0B, 0x06, 0x03, 0x0F,
														0x05, 0x0C, 0x08, 0x00,
														0x0E, 0x04, 0x07, 0x09	};
	
	private static final byte[] SCRAMBLE_NIBBLE = {	0x0B, 0x03, 0x00, 0x06,
													0x0D, 0x08, 0x05, 0x0E,
													0x0A, 0x0F, 0x01, 0x04,
													0x09, 0x02, 0x0C, 0x07	};
	
	/**
	 * Method to encode/scramble a File.
	 * @param inputFile File to be scrambled contents.
	 * @param outputFile File to store the scrambled contents.
	 * @throws FileNotFoundException Thrown to indicate that an attempt to open the file denoted by the input File failed.
	 * @throws IOException
	 */
	public void scrambleFile (File inputFile, File outputFile) throws FileNotFoundException, IOException {
	
		InputStream is = null;
		OutputStream os = null;
		
		// Both streams are closed in the finally block, including when the input opened but the
		// output could not be opened. Errors while closing are swallowed.
		try {
			
			is = new FileInputStream(inputFile);
			os = new FileOutputStream(outputFile);
			
			scrambleFile(is, os);
			
		} catch (FileNotFoundException e) {
			
			// The new exception carries only the message, so the original stack trace is lost.
			throw new FileNotFoundException(e.getMessage());
			
		} finally {
			
			try {
				
				if (is != null)
					is.close();
				
				if (os != null)
					os.close();
				
			} catch(IOException ioe) {
				// Errors while closing are ignored.
			}
		}
	}
	
	/**
	 * Method to encode/scramble an InputStream.
	 * @param is InputStream to be scrambled contents.
	 * @param os OutputStream to store the scrambled contents.
	 * @throws IOException
	 */
	public void scrambleFile (InputStream is, OutputStream os) throws IOException {
		
		// Read the file ...
		int bytesRead = 0;
		byte[] data = new byte[BUFFER_SIZE];
		// This overload never closes either stream; the caller owns them. Each chunk of up to 1024
		// bytes is mapped and written in full, so the output length always equals the input
		// length.
		while ((bytesRead = is.read(data)) != -1) {
			
			// Scramble the read bytes ...
			byte[] scrambledData = new byte[bytesRead];
			for (int i = 0; i < bytesRead; i++)
				scrambledData[i] = scrambleByte(data[i]);
			
			// Write the scrambled data.
			os.write(scrambledData, 0, scrambledData.length);
		}
	}
	
	/**
	 * Method to decode an scrambled File.
	 * @param inputFile File to be decoded.
	 * @param outputFile File to store the decoded contents.
	 * @throws FileNotFoundException Thrown to indicate that an attempt to open the file denoted by the input File failed.
	 * @throws IOException
	 */
	public void descrambleFile (File inputFile, File outputFile) throws FileNotFoundException, IOException {
	
		InputStream is = null;
		OutputStream os = null;
		
		try {
			
			is = new FileInputStream(inputFile);
			os = new FileOutputStream(outputFile);
			
			descrambleFile(is, os);
			
		} catch (FileNotFoundException e) {
			
			throw new FileNotFoundException(e.getMessage());
			
		} finally {
			
			try {
				
				if (is != null)
					is.close();
				
				if (os != null)
					os.close();
				
			} catch(IOException ioe) {
				// Errors while closing are ignored.
			}
		}
	}
	
	/**
	 * Method to descramble an scrambled InputStream.
	 * @param is InputStream to be decoded.
	 * @param os OutputStream to store the decoded contents.
	 * @throws IOException
	 */
	public void descrambleFile (InputStream is, OutputStream os) throws IOException {
		
		// Read the file ...
		int bytesRead = 0;
		byte[] data = new byte[BUFFER_SIZE];
		// Same rules as scrambleFile: the streams are not closed here, and output length equals
		// input length.
		while ((bytesRead = is.read(data)) != -1) {
			
			// Descramble the read bytes ...
			byte[] descrambledData = new byte[bytesRead];
			for (int i = 0; i < bytesRead; i++)
				descrambledData[i] = descrambleByte(data[i]);
			
			// Write the descrambled data.
			os.write(descrambledData, 0, descrambledData.length);
		}
	}
	
	/**
	 * Method to scramble a byte.
	 * @param byteToScramble Byte to be scrambled.
	 * @return Input byte scrambled.
	 */
	public static byte scrambleByte(byte byteToScramble) {
		
		int result = 0;
		
		// The & 0x0F after >> 4 is required because the byte is sign-extended. For 0x9A (-102), >>
		// 4 gives -7 and & 0x0F gives 9, the high nibble. The cast back to byte keeps only the low
		// 8 bits.
		result = (((result | SCRAMBLE_NIBBLE[(byteToScramble >> 4) & 0x0F]) << 4) | SCRAMBLE_NIBBLE[byteToScramble & 0x0F]);
		
		return (byte)result;
	}
	
	/**
	 * Method to descramble an scrambled byte.
	 * @param byteToDescramble Byte to be descrambled.
	 * @return Input byte descrambled.
	 */
	public static byte descrambleByte(byte byteToDescramble) {
		
		int result = 0;
		
		// Uses the same sign-extension masking as scrambleByte.
		result = (((result | DESCRAMBLE_NIBBLE[(byteToDescramble >> 4) & 0x0F]) << 4) | DESCRAMBLE_NIBBLE[byteToDescramble & 0x0F]);
		
		return (byte)result;
	}
}
