package com.pelviza.xctung.ui.consoles.models;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeInterface;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * AT Console recording object.
 *
 */
public class ATConsoleRecorder extends AbstractConsoleRecorder {

	/**
	 * Default constructor. Initializes the local XBee interface object with the already opened XBee interface
	 * of the application.
	 * 
	 * @param newxbee newly opened XBee interface of the application
	 */
	public ATConsoleRecorder(XBeeInterface newxbee){
		super(newxbee);
	}
	
	/**
	 * Packets arriving while not recording are dropped. Appends are made under the logBuffer lock
	 * and each line ends with CRLF.
	 */
	public void packetSentReceived(ATPacket packet) {
		if (!running)
			return;
		
		String consoleSessionLine = formatPacket(packet);
		
		synchronized (logBuffer) {
			logBuffer.append(consoleSessionLine + "\r\n");
		}
	}
	

	/**
	 * Generates a formatted line string for this packet.
	 *
	 * @param packet the AT packet to format
	 * 
	 * @return A formatted line string for this packet.
	 */
	private static String formatPacket(ATPacket packet) {
		// The line layout is date,id,SENT|RECV,hex. The reader halves the hex length to count
		// bytes and treats only "RECV" as received.
		String direction = "SENT";
		if (packet.isReceivedPacket())
			direction = "RECV";
		
		String dateString = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss.SSS").format(packet.getDate());
		
		return String.format("%s,%s,%s,%s", dateString, packet.getId(), direction, 
				packet.getPacketDataHexString());
	}
	
	/**
	 * Does nothing without a destination path. FileWriter truncates any existing file, which then
	 * gets the header, a blank line and one line per packet. Every element must be an ATPacket.
	 */
	public void writeConsoleSession(ArrayList consolePackets) throws IOException {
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
			// Write all the packets
			for (Object consoleFrame: consolePackets) {
				writeConsoleLine(formatPacket((ATPacket)consoleFrame), bw);
			}
		} finally {
			if (bw != null)
				bw.close();
		}
	}

	@Override
	protected String getFilePrefix() {
		// An XBeeDevice gets the AT prefix, and any other interface gets the serial prefix.
		if (xbeeInterface instanceof XBeeDevice)
			return "at_console_session_";
		else
			return "serial_console_session_";
	}
}
