package com.pelviza.xctung.ui.consoles.tools;

import com.pelviza.xctung.ui.consoles.models.ATPacket;
import com.pelviza.xctung.ui.consoles.models.FramesListFrame;
import com.pelviza.xctung.ui.consoles.utils.XMLFramesPacketsConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * This class is in charge of writing the contents of an XML file for frames 
 * or packets lists.
 *
 */
public class XMLFramesPacketsWriter implements XMLFramesPacketsConstants {
	
	/**
	 * Writes the frames list from the given {@code ArrayList} of frames in an XML file.
	 * 
	 * @param frames The {@code ArrayList} with the frames.
	 * @param loop Whether the frames should be sent in loop or not.
	 * @param repeatTimes Number of times the frames should be sent.
	 * @param repeatPeriod Time between one send and the next one.
	 * @param xmlFile The XML file to create.
	 */
	public static void writeXMLFramesList(ArrayList frames, boolean loop, int repeatTimes, int repeatPeriod, File xmlFile) throws IOException {
		Document document = DocumentFactory.getInstance().createDocument();
		
		// Create the root element 'data'.
		Element data = document.addElement("data");
		
		// Send options are written before the list, but the parser looks them up by name, so their
		// order does not matter when reading.
		writeSendOptions(data, loop, repeatTimes, repeatPeriod);
		
		// Create the 'frames_list' element.
		Element framesList = data.addElement("frames_list");
		for (Iterator iter = frames.iterator(); iter.hasNext();) {
			FramesListFrame frame = (FramesListFrame)iter.next();
			
			Element frameNode = framesList.addElement("frame");
			frameNode.addAttribute("name", frame.getName());
			
			Element payloadNode = frameNode.addElement("payload");
			// The packet's toString() form is what parseFramesList reads back, trying API first
			// and then escaped API.
			payloadNode.setText(frame.getXBeePacket().toString());
		}

		FileOutputStream out = null;
		XMLWriter writer = null;
		try {
			if (!xmlFile.exists())
				xmlFile.createNewFile();
			
			out = new FileOutputStream(xmlFile);
			OutputFormat format = OutputFormat.createPrettyPrint();
			writer = new XMLWriter(out, format);
			writer.write(document);
			// Flushing here pushes the writer's buffered text into out before the finally block
			// closes out.
			writer.flush();
		} finally {
			if (out != null) {
				try {
					// Close failures are ignored; an error from write or flush still propagates.
					out.close();
				} catch (IOException e1) {}
			}
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e2) {}
			}
		}
	}

	/**
	 * Writes the packets list from the given {@code ArrayList} of packets in an XML file.
	 * 
	 * @param packets The {@code ArrayList} with the packets.
	 * @param loop Whether the packets should be sent in loop or not.
	 * @param repeatTimes Number of times the packets should be sent.
	 * @param repeatPeriod Time between one send and the next one.
	 * @param xmlFile The XML file to create.
	 */
	public static void writeXMLPacketsList(ArrayList packets, boolean loop, int repeatTimes, int repeatPeriod, File xmlFile) throws IOException {
		Document document = DocumentFactory.getInstance().createDocument();
		
		// Create the root element 'data'.
		Element data = document.addElement("data");
		
		writeSendOptions(data, loop, repeatTimes, repeatPeriod);
		
		// Create the 'packets_list' element.
		Element packetsList = data.addElement("packets_list");
		for (Iterator iter = packets.iterator(); iter.hasNext();) {
			ATPacket packet = (ATPacket)iter.next();
			
			Element packetNode = packetsList.addElement("packet");
			packetNode.addAttribute("name", packet.getPacketName());
			
			Element payloadNode = packetNode.addElement("payload");
			// Stored as a hex string, which parsePacketsList turns back into bytes.
			payloadNode.setText(packet.getPacketDataHexString());
		}

		FileOutputStream out = null;
		XMLWriter writer = null;
		try {
			if (!xmlFile.exists())
				xmlFile.createNewFile();
			
			out = new FileOutputStream(xmlFile);
			OutputFormat format = OutputFormat.createPrettyPrint();
			writer = new XMLWriter(out, format);
			writer.write(document);
			writer.flush();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e1) {}
			}
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e2) {}
			}
		}
	}
	
	/**
	 * Writes the general sending options in the specified node.
	 * 
	 * @param data The node to write the options to.
	 * @param loop Whether the frames should be sent in loop or not.
	 * @param repeatTimes Number of times the packets or frames should be sent.
	 * @param repeatPeriod Time between one send and the next one.
	 */
	private static void writeSendOptions(Element data, boolean loop, int repeatTimes, int repeatPeriod) {
		// Create 'loop' element
		Element loopNode = data.addElement("loop");
		// Written as "true" or "false"; parseSendOptions returns this text unchanged, as it does
		// the two numbers below.
		if (loop)
			loopNode.setText(Boolean.toString(true));
		else
			loopNode.setText(Boolean.toString(false));
		
		Element repeatTimesNode = data.addElement("repeat_times");
		repeatTimesNode.setText(String.valueOf(repeatTimes));
		
		Element repeatPeriodNode = data.addElement("repeat_period");
		repeatPeriodNode.setText(String.valueOf(repeatPeriod));
	}
}
