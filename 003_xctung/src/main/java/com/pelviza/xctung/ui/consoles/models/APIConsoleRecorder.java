package com.pelviza.xctung.ui.consoles.models;

import com.pelviza.xbee.XBeeInterface;
import com.pelviza.xbee.utils.HexUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * API Console recording object.
 *
 */
public class APIConsoleRecorder extends AbstractConsoleRecorder {

	/**
	 * Default constructor. Initializes the local XBee interface object with the already connected XBee interface
	 * of the application.
	 * 
	 * @param newxbee new XBee interface object of the application that is now connected
	 */
	public APIConsoleRecorder(XBeeInterface newxbee){
		super(newxbee);
	}
	
	/**
	 * Frames arriving while not recording are dropped. Appends are made under the logBuffer lock
	 * and each line ends with CRLF.
	 */
	public void frameSentReceived(XBeeConsoleFrame frame) {
		if (!running)
			return;
		
		String consoleSessionLine = formatFrame(frame);
		
		synchronized (logBuffer) {
			logBuffer.append(consoleSessionLine + "\r\n");
		}
	}
	

	/**
	 * Generates a formatted line string for this frame.
	 *
	 * @param frame the console frame to format
	 * 
	 * @return A formatted line string for this frame.
	 */
	private static String formatFrame(XBeeConsoleFrame frame) {
		// The line layout is date,id,SENT|RECV,hex. The reader splits on commas and treats only
		// "RECV" as received.
		String direction = "SENT";
		if (frame.isReceivedPacket())
			direction = "RECV";
		
		String dateString = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss.SSS").format(frame.getDate());
		
		return String.format("%s,%s,%s,%s", dateString, frame.getId(), direction, 
				HexUtils.byteArrayToHexString(frame.getXBeePacket().generateByteArray()));
	}
	
	/**
	 * Does nothing without a destination path. FileWriter truncates any existing file, which then
	 * gets the header, a blank line and one line per frame. Every element must be an
	 * XBeeConsoleFrame.
	 */
	public void writeConsoleSession(ArrayList consoleFrames) throws IOException {
		String destinationFilePath = this.getDestinationFilePath();
		
		if (destinationFilePath == null)
			return;
		
		this.destinationFile = new File(destinationFilePath);
		String sessionHeader = generateSessionHeader();
		
		BufferedWriter bw = null;
		
		try {
			if (!destinationFile.exists())
				destinationFile.createNewFile();

			bw = new BufferedWriter(new FileWriter(destinationFile));
			
			// Write the session header
			writeConsoleLine(sessionHeader, bw);
			// Leave an empty line
			writeConsoleLine("", bw);
			// Write all the frames
			for (Object consoleFrame: consoleFrames) {
				writeConsoleLine(formatFrame((XBeeConsoleFrame)consoleFrame), bw);
			}
		} finally {
			if (bw != null)
				bw.close();
		}
	}

	@Override
	protected String getFilePrefix() {
		return "api_console_session_";
	}

}
