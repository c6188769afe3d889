package com.pelviza.xctung.ui.consoles.tools;

import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.ui.consoles.models.ATPacket;
import com.pelviza.xctung.ui.consoles.models.FramesListFrame;
import com.pelviza.xctung.ui.consoles.utils.XMLFramesPacketsConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * This class is in charge of parsing XML frames or packets lists.
 *
 */
public class XMLFramesPacketsParser implements XMLFramesPacketsConstants {

	/**
	 * Parses the given XML file and returns the frames list.
	 * 
	 * @param filename The local path to the XML frames list file to parse.
	 *  
	 * @return The {@code ArrayList} of frames ({@link FramesListFrame}) that are contained in the XML file.
	 * 
	 * @throws ParsingException If there is any issue reading or parsing the XML file.
	 */
	public static ArrayList parseFramesList(String filename) {
		ArrayList result = new ArrayList();
		Element data = readRootElement(filename);
		
		Element framesList = data.element("frames_list");
		if (framesList == null)
			throw new ParsingException("Could not find any frames lists in the XML file.");
		
		// Check the frames list.
		List frames = framesList.elements("frame");
		// No frame elements gives null, while a list whose frames are all skipped gives an empty
		// list; callers must handle both.
		if (frames == null || frames.size() == 0)
			// Return null if there are no frames in the XML file.
			return null;
		
		// Frames list found, parse them one by one.
		for(Iterator iter1 = frames.iterator(); iter1.hasNext();) {
			Element frame = (Element)iter1.next();

			String name = frame.attributeValue("name");
			if (name == null || frame.element("payload") == null)
				continue;

			String payload = frame.element("payload").getText();

			XBeePacket packet = null;
			// Plain API is tried first, so a payload that is valid in both forms is read as API;
			// the frame is dropped only when both fail.
			try {
				packet = XBeePacket.parsePacket(payload, XBeeMode.API);
			} catch (XBeeException e1) {
				try {
					packet = XBeePacket.parsePacket(payload, XBeeMode.API_ESCAPE);
				} catch (Exception e) {
					// The log line reports both errors: the API one from e1 and the escaped one
					// from e.
					XctungPlugin.debugPrint(String.format("Error parsing frame '%1$s' (%2$s):%n%3$4c* Invalid %4$s frame: %5$s%n%3$4c* Invalid %6$s frame: %7$s%n", 
							name, payload, ' ', XBeeMode.API.getName(), e1.getMessage(), XBeeMode.API_ESCAPE.getName(), e.getMessage()));
					continue;
				}
			}

			if (packet != null) {
				result.add(new FramesListFrame(name, packet));
			}
		}

		return result;
	}

	/**
	 * Parses the given XML file and returns the packets list.
	 * 
	 * @param filename The local path to the XML packets list file to parse.
	 *  
	 * @return The {@code ArrayList} of packets ({@link ATPacket}) that are contained in the XML file.
	 * 
	 * @throws ParsingException If there is any issue reading or parsing the XML file.
	 */
	public static ArrayList parsePacketsList(String filename) {
		ArrayList result = new ArrayList();
		Element data = readRootElement(filename);
		
		Element packetsList = data.element("packets_list");
		if (packetsList == null)
			throw new ParsingException("Could not find any packets lists in the XML file.");
		
		// Check the packets list.
		List packets = packetsList.elements("packet");
		// As with frames, an empty packets list gives null rather than an empty list.
		if (packets == null || packets.size() == 0)
			// Return null if there are no packets in the XML file.
			return null;
		
		// Packets list found, parse them one by one.
		for(Iterator iter1 = packets.iterator(); iter1.hasNext();) {
			Element packet = (Element)iter1.next();
			
			String name = packet.attributeValue("name");
			if (name == null || packet.element("payload") == null)
				continue;
			
			String payload = packet.element("payload").getText();
			// The payload is not checked against any frame format; it is taken as raw hex bytes.
			byte[] packetData = HexUtils.hexStringToByteArray(payload);
			
			result.add(new ATPacket(packetData, true, name));
		}
		
		return result;
	}
	
	/**
	 * Returns the frames or packets sending options specified in the given XML file.
	 * 
	 * @param filename The local path to the XML frames list file to parse.
	 *  
	 * @return The send options specified in the XML frames or packets list file:
	 * <p>- "loop": whether the packets or frames should be sent in loop or not.
	 * <p>- "repeat_times": number of times the packets or frames should be sent (only for loop).
	 * <p>- "repeat_period": time between one send and the next one (only for loop).
	 * 
	 * @throws ParsingException If there is any issue reading or parsing the XML file.
	 */
	public static HashMap parseSendOptions(String filename) {
		HashMap result = new HashMap();
		Element data = readRootElement(filename);
		
		// Values are returned as raw text, and a missing element leaves its key out of the map
		// rather than adding a default.
		if (data.element("loop") != null)
			result.put("loop", data.element("loop").getText());
		if (data.element("repeat_times") != null)
			result.put("repeat_times", data.element("repeat_times").getText());
		if (data.element("repeat_period") != null)
			result.put("repeat_period", data.element("repeat_period").getText());
		
		return result;
	}

	/**
	 * Reads the specified XML file and returns the root element.
	 * 
	 * @param filename The local path to the XML file to read.
	 * 
	 * @return The root element from the given XML file.
	 * 
	 * @throws ParsingException If there is any issue reading or parsing the XML file.
	 */
	private static Element readRootElement(String filename) {
		File xmlFile = new File(filename);
		if (!xmlFile.exists())
			throw new ParsingException("The specified file does not exist.");
		
		if (!xmlFile.getAbsolutePath().endsWith(".xml"))
			throw new ParsingException("Invalid frames list file.");
		
		// Read the XML file.
		SAXReader reader = new SAXReader();
		Document xmlDocument = null;
		try {
			// Do not resolve external entities or DTDs.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			xmlDocument = reader.read(xmlFile);
			
			// Look for the root 'data' element.
			Element result = xmlDocument.getRootElement();
			// Frames and packets files share this 'data' root, so one reader serves both list
			// types and the send options.
			if (result == null || !result.getName().equals("data"))
				throw new ParsingException("Invalid XML contents.");
			
			return result;
		} catch (DocumentException e) {
			throw new ParsingException(e.getMessage());
		} catch (SAXException e) {
			throw new ParsingException(e.getMessage());
		}
	}
}
