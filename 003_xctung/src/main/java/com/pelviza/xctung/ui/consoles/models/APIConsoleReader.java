/*
 * Splits a recorded API console session file into data blocks of at most a preferred number of
 * frames, then loads one block at a time as parsed console frames. generateDataBlocks scans the
 * whole file once and stores, for each block, its first line, its line count and the index of its
 * first frame. getAPIFramesFromDataBlock rereads the file and parses only that block's line range.
 * getNextAPIFrames and getPrevAPIFrames move the inherited dataBlockIndex and load the block it
 * lands on, so the block list must be filled before they are used.
 */
package com.pelviza.xctung.ui.consoles.models;

import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.packet.common.InvalidPacket;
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

public class APIConsoleReader extends AbstractConsoleReader {

	/**
	 * Maximum number of frames per block, read from the console preferences when the reader is
	 * built.
	 */
	private int frameLimit = 0;
	
	/**
	 * Frames counted over the whole file by generateDataBlocks; nothing resets it, so a second
	 * scan would add to the first count.
	 */
	private long totalFrames = 0;
	private long currentFrames = 0;
	
	public APIConsoleReader(String consoleFilePath) {
		super(consoleFilePath);
		
		frameLimit = preferencesManager.getConsolesAPILimitPreference();
	}

	@Override
	public void generateDataBlocks() {
		BufferedReader consoleFileBufferedReader = null;
		String line = null;
		Matcher lineMatcher = null;
		int lineNum = 0;
		int framesNum = 0;
		
		// <date>,<frame-id>,<SENT|RECV>,<hex-frame-data>
		Pattern linePattern = Pattern.compile("(.*),([0-9]*),(.*),(.*)");
		
		try {
			consoleFileBufferedReader = new BufferedReader(new FileReader(consoleSessionFile));

			while ((line = consoleFileBufferedReader.readLine()) != null) {
				lineNum ++;
				
				if (line.length() == 0) // if empty line
					continue;  // don't do anything too be able to count this line
				
				// Check the line value and get the frame information
				lineMatcher = linePattern.matcher(line);
				
				// If the line matches the pattern (the session header matches it too, and is no frame)
				if (lineMatcher.matches() && !line.matches(PATTERN_CONSOLE_HEADER)) {
					if (framesNum + 1 > frameLimit) {
						DataBlock dataBlock = new DataBlock(lineNum - framesNum, framesNum);
						dataBlock.setFrameIndex(totalFrames - framesNum);
						dataBlock.setFrameCount(framesNum);
						
						dataBlocks.add(dataBlock);
						framesNum = 1;
					} else {
						framesNum ++;
					}
					totalFrames ++;
				} 
			}
			
			// The open block includes the last line read, hence the +1 that the in-loop case does
			// not need, since it is cut just before the current line.
			if (framesNum > 0) {
				DataBlock dataBlock = new DataBlock(lineNum - framesNum + 1, framesNum);
				dataBlock.setFrameIndex(totalFrames - framesNum);
				dataBlock.setFrameCount(framesNum);
				
				dataBlocks.add(dataBlock);
			}
			
			// Marks the first and last block; with a single block, both flags go on the same
			// block.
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
	
	public long getTotalAPIFramesNum() {
		return totalFrames;
	}
	
	public long getCurrentAPIFramesNum() {
		return currentFrames;
	}
	
	protected ArrayList getAPIFramesFromDataBlock(DataBlock dataBlock) {
		// Counts only the frames of the block being loaded, for getCurrentAPIFramesNum.
		currentFrames = 0;
		
		ArrayList frames = new ArrayList();
		BufferedReader consoleFileBufferedReader = null;
		String line = null;
		XBeeConsoleFrame frame = null;
		Matcher lineMatcher = null;
		int lineNum = 0;
		
		Pattern linePattern = Pattern.compile("(.*),([0-9]*),(.*),(.*)");
		
		try {
			consoleFileBufferedReader = new BufferedReader(new FileReader(consoleSessionFile));
			

			while ((line = consoleFileBufferedReader.readLine()) != null) {
				lineNum ++;
				
				// Lines are counted from 1, as in the scan, so the block's line start and count
				// select the same lines again.
				if (lineNum < dataBlock.getLineStart())
					continue;
				
				if (lineNum >= (dataBlock.getLineStart() + dataBlock.getLineCount()))
					break;

				lineMatcher = linePattern.matcher(line);
				
				if (lineMatcher.matches()) {
					// Parse the frame
					frame = parseFrame(lineMatcher);
					
					if (frame != null) {
						frames.add(parseFrame(lineMatcher));
						currentFrames ++;
					}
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
		
		return frames;
	}

	private XBeeConsoleFrame parseFrame(Matcher lineMatcher) {
		// Falls back to the current time when the date field does not parse, and the frame ID
		// falls back to 0 because the ID group may be empty.
		Date date = new Date();
		try {
			date = dateFormat.parse(lineMatcher.group(1));
		} catch (ParseException e) {
		}
		
		boolean isReceivedFrame = lineMatcher.group(3).equals("RECV");
		
		int frameID = 0;
		try {
			frameID = Integer.parseInt(lineMatcher.group(2));
		} catch (NumberFormatException e) { }
		
		XBeePacket xbeePacket = null;
		try {
			xbeePacket = XBeePacket.parsePacket(HexUtils.hexStringToByteArray(lineMatcher.group(4)), xbeeMode);
		} catch (XBeeException e) {
			// Error code 5 keeps the line as an InvalidPacket holding its raw bytes; any other
			// parse error yields null, and the caller drops it without counting it.
			if (e.getErrorCode() == 5) {
				// set the erroneous data as InvalidPacket
				String apiData = lineMatcher.group(4);
				byte[] frameData = HexUtils.hexStringToByteArray(apiData);
				ArrayList<Byte> packetList = new ArrayList<Byte>();
				for (byte b : frameData)
					packetList.add(Byte.valueOf(b));
				xbeePacket = new InvalidPacket(packetList);
			} else {
				e.printStackTrace();
				return null;
			}
		}
		
		return new XBeeConsoleFrame(xbeePacket, frameID, isReceivedFrame, xbeeMode, date);
	}
	
	public ArrayList getNextAPIFrames() {
		// Advances the block index before loading. Returns null when there are no blocks or the
		// index is already on the last block.
		if (dataBlocks.size() == 0 || dataBlockIndex >= dataBlocks.size() - 1)
			return null;
		
		dataBlockIndex ++;
		
		return getAPIFramesFromDataBlock(dataBlocks.get(dataBlockIndex));
	}
	
	public ArrayList getPrevAPIFrames() {
		// Returns null once the index is on the first block or before it, and otherwise steps back before loading.
		if (dataBlockIndex <= 0)
			return null;
		
		dataBlockIndex --;
		
		return getAPIFramesFromDataBlock(dataBlocks.get(dataBlockIndex));
	}
}
