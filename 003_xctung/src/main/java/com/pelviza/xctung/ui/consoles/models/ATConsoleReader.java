/*
 * Splits a recorded AT or serial console session file into data blocks bounded by a preferred byte
 * count, then loads one block at a time as ATPacket objects. generateDataBlocks skips header lines
 * and sizes each packet line at half the length of its hex field. For each block it stores the
 * first line, the line count, the first byte offset and the byte count. getPacketsFromDataBlock
 * rereads the file and parses only that line range. getNextPackets and getPrevPackets move the
 * inherited dataBlockIndex, so the block list must be filled first.
 */
package com.pelviza.xctung.ui.consoles.models;

import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.exceptions.ParsingException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ATConsoleReader extends AbstractConsoleReader {

	/**
	 * Preferred maximum number of packet bytes per block, read from the console preferences.
	 */
	private int byteLimit = 0;
	
	private long totalBytes = 0;
	private long currentBytes = 0;
	
	public ATConsoleReader(String consoleFilePath) {
		super(consoleFilePath);
		
		byteLimit = preferencesManager.getConsolesATLimitPreference();
	}

	@Override
	protected void generateDataBlocks() {
		BufferedReader consoleFileBufferedReader = null;
		String line = null;
		Matcher lineMatcher = null;
		int lineNum = 0;
		int totalLines = 0;
		
		// Lines matching this header form are skipped and never counted as packets.
		Pattern dataBlockPattern = Pattern.compile("(.*),-,(SERIAL|API|API2|AT),\"(.*)\"");
		// <date>,<packet-id>,<SENT|RECV>,<hex-packet-data>
		Pattern linePattern = Pattern.compile("(.*),([0-9]*),(.*),(.*)");
		
		int bytesNum = 0;
		
		try {
			consoleFileBufferedReader = new BufferedReader(new FileReader(consoleSessionFile));
			
			while ((line = consoleFileBufferedReader.readLine()) != null) {
				lineNum ++;
				
				if (line.length() == 0) // if empty line
					continue;  // don't do anything too be able to count this line
				
				Matcher dataMatcher = dataBlockPattern.matcher(line);
				
				if (!dataMatcher.matches()) {
					// Check the line value and get the packet information
					lineMatcher = linePattern.matcher(line);
					
					// If the line matches the pattern
					if (lineMatcher.matches()) {
						// Two hex characters make one byte; an odd-length field loses its last
						// character in the integer division.
						int packetLen = lineMatcher.group(4).length()/2;
						
						if (bytesNum + packetLen > byteLimit && totalLines > 0) {
							DataBlock dataBlock = new DataBlock(lineNum - totalLines, 
									totalLines);
							dataBlock.setByteIndex(totalBytes - bytesNum);
							dataBlock.setByteCount(bytesNum);
							
							dataBlocks.add(dataBlock);
							
							bytesNum = packetLen;
							totalLines = 1;
						} else {
							totalLines ++;
							bytesNum += packetLen;
						}
						totalBytes += packetLen;
					} 
				}
			}
			
			// The open block includes the last line read, hence the +1 that the in-loop case does
			// not need, since it is cut just before the current line.
			if (totalLines > 0) {
				DataBlock dataBlock = new DataBlock(lineNum - totalLines + 1, totalLines);
				dataBlock.setByteIndex(totalBytes - bytesNum);
				dataBlock.setByteCount(bytesNum);
				
				dataBlocks.add(dataBlock);
			}
			
			if (dataBlocks.size() > 0) {
				dataBlocks.get(0).setFirstBlock(true);
				dataBlocks.get(dataBlocks.size() - 1).setLastBlock(true);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new ParsingException("Error reading the session file > " + e.getMessage());
		} finally {
			if (consoleFileBufferedReader != null)
				try {
					consoleFileBufferedReader.close();
				} catch (IOException e) {
				}
		}
	}
	
	public ArrayList getPacketsFromDataBlock(DataBlock dataBlock) {
		// Sums the data bytes of the block just loaded, for getCurrentBytesNum.
		currentBytes = 0;
		
		ArrayList packets = new ArrayList();
		BufferedReader consoleFileBufferedReader = null;
		String line = null;
		ATPacket packet = null;
		Matcher lineMatcher = null;
		int lineNum = 0;
		
		Pattern linePattern = Pattern.compile("(.*),([0-9]*),(.*),(.*)");
		
		try {
			consoleFileBufferedReader = new BufferedReader(new FileReader(consoleSessionFile));
			

			while ((line = consoleFileBufferedReader.readLine()) != null) {
				lineNum ++;
				
				if (lineNum < dataBlock.getLineStart())
					continue;
				
				if (lineNum >= (dataBlock.getLineStart() + dataBlock.getLineCount()))
					break;

				lineMatcher = linePattern.matcher(line);
				
				if (lineMatcher.matches()) {
					// Parse the packet
					packet = parsePacket(lineMatcher);
					
					packets.add(parsePacket(lineMatcher));
					currentBytes += packet.getPacketData().length;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new ParsingException("Error reading the session file > " + e.getMessage());
		} finally {
			if (consoleFileBufferedReader != null)
				try {
					consoleFileBufferedReader.close();
				} catch (IOException e) {
				}
		}
		
		return packets;
	}

	private ATPacket parsePacket(Matcher lineMatcher) {
		// An unparsable date falls back to the current time and a non-numeric or empty ID falls
		// back to 0, so every matching line yields a packet.
		Date date = new Date();
		try {
			date = dateFormat.parse(lineMatcher.group(1));
		} catch (ParseException e) {
		}
		
		boolean isReceivedPacket = lineMatcher.group(3).equals("RECV");
		
		int packetID = 0;
		try {
			packetID = Integer.parseInt(lineMatcher.group(2));
		} catch (NumberFormatException e) { }
		
		return new ATPacket(HexUtils.hexStringToByteArray(lineMatcher.group(4)), 
				isReceivedPacket, packetID, date);
	}
	
	/**
	 * Advances the block index before loading. Returns null when there are no blocks or the index
	 * already points at the last block.
	 */
	public ArrayList getNextPackets() {
		if (dataBlocks.size() == 0 || dataBlockIndex + 1 >= dataBlocks.size())
			return null;
		
		dataBlockIndex ++;
		
		return getPacketsFromDataBlock(dataBlocks.get(dataBlockIndex));
	}
	
	/**
	 * Returns null once the index is at the first block, and otherwise steps back before loading.
	 */
	public ArrayList getPrevPackets() {
		if (dataBlockIndex <= 0)
			return null;
		
		dataBlockIndex --;
		
		return getPacketsFromDataBlock(dataBlocks.get(dataBlockIndex));
	}
	
	/**
	 * Total over the whole file, valid once generateDataBlocks has run.
	 */
	public long getTotalBytesNum() {
		return totalBytes;
	}
	
	public long getCurrentBytesNum() {
		return currentBytes;
	}
}
