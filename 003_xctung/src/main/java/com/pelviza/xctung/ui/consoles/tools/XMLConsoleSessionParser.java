package com.pelviza.xctung.ui.consoles.tools;

import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.ui.consoles.models.XBeeConsoleFrame;
import com.pelviza.xctung.ui.consoles.utils.ConsoleSessionConstants;
import com.pelviza.xctung.ui.consoles.utils.XMLConsoleSessionConstants;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.utils.DateUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.swt.custom.StyleRange;
import org.xml.sax.SAXException;

/**
 * This class is in charge of parsing an XML console session file.
 *
 */
public class XMLConsoleSessionParser implements ConsoleSessionConstants, XMLConsoleSessionConstants {
	
	/**
	 * Returns the session type of the given XML console session file.
	 * 
	 * @param filename The local path to the XML console session file to parse.
	 * 
	 * @return The session type included in the XML console session file.
	 * 
	 * @throws ParsingException If the session type is invalid.
	 */
	public static String getSessionType(String filename) {
		Element sessionElement = readSessionElement(filename);
		
		Attribute attribute = sessionElement.attribute("type");
		// The check is case-insensitive, so "api" or "Serial" pass; a missing attribute or any
		// other value fails.
		if (attribute == null || (!attribute.getText().toUpperCase().equals("API")
				&& !attribute.getText().toUpperCase().equals("API2")
				&& !attribute.getText().toUpperCase().equals("AT")
				&& !attribute.getText().toUpperCase().equals("SERIAL")))
			throw new ParsingException("Invalid console session type.");
		
		// Returns the text exactly as stored, so its letter case may differ from the four names
		// checked above.
		return attribute.getText();
	}
	
	/**
	 * Returns the API frames contained in the XML console session file.
	 * <p>These frames are only returned when the session type is "API" or "API2".</p>
	 * 
	 * @param filename The local path to the XML console session file to parse.
	 * 
	 * @return The frames contained in the XML console session file.
	 * 
	 * @see com.pelviza.xctung.ui.consoles.utils.ConsoleSessionConstants
	 * 
	 * @throws ParsingException If the session type is invalid.
	 */
	public static ArrayList getAPIFrames(String filename) {
		Element sessionElement = readSessionElement(filename);
		
		Attribute attribute = sessionElement.attribute("type");
		if (attribute == null || (!attribute.getText().toUpperCase().equals("API") && !attribute.getText().toUpperCase().equals("API2")))
			throw new ParsingException("Invalid console session type.");
		
		Element framesListElement = sessionElement.element("frames_list");
		if (framesListElement == null)
			throw new ParsingException("Could not find any frames lists in the XML file.");
		
		// The raw type text is the default mode for frames with no frame_op_mode of their own;
		// here it is known to be API or API2 in some letter case.
		return parseFrames(framesListElement, attribute.getText());
	}
	
	/**
	 * Returns the AT styles contained in the XML console session file.
	 * <p>These styles are only returned when the session type is "AT" or "SERIAL".</p>
	 * 
	 * @param filename The local path to the XML console session file to parse.
	 * 
	 * @return The styles contained in the XML console session file.
	 * 
	 * @see com.pelviza.xctung.ui.consoles.utils.ConsoleSessionConstants
	 * 
	 * @throws ParsingException If the session type is invalid.
	 */
	public static ArrayList getATStyles(String filename) {
		Element sessionElement = readSessionElement(filename);
		
		Attribute attribute = sessionElement.attribute("type");
		if (attribute == null || (!attribute.getText().toUpperCase().equals("AT") && !attribute.getText().toUpperCase().equals("SERIAL")))
			throw new ParsingException("Invalid console session type.");
		
		Element stylesListElement = sessionElement.element("styles_list");
		if (stylesListElement == null)
			throw new ParsingException("Could not find any styles lists in the XML file.");
		
		return parseStyles(stylesListElement);
	}
	
	/**
	 * Returns the AT data contained in the XML console session file.
	 * <p>This data is only returned when the session type is "AT" or "SERIAL".</p>
	 * 
	 * @param filename The local path to the XML console session file to parse.
	 * 
	 * @return The AT data contained in the XML console session file.
	 * 
	 * @see com.pelviza.xctung.ui.consoles.utils.ConsoleSessionConstants
	 * 
	 * @throws ParsingException If the session type is invalid.
	 */
	public static String getATData(String filename) {
		Element sessionElement = readSessionElement(filename);
		
		Attribute attribute = sessionElement.attribute("type");
		if (attribute == null || (!attribute.getText().toUpperCase().equals("AT") && !attribute.getText().toUpperCase().equals("SERIAL")))
			throw new ParsingException("Invalid console session type.");
		
		Element atDataElement = sessionElement.element("at_data");
		if (atDataElement == null)
			throw new ParsingException("Could not find any AT data in the XML file.");
		
		// The stored hex may be grouped with spaces or wrapped over lines; all of these are
		// removed before decoding.
		String data = atDataElement.getText().replace(" ", "").replace("\n", "").replace("\r", "");
		String dataStr = null;
		try {
			// ISO-8859-1 maps each byte 0-255 to exactly one char, so every byte becomes one
			// character; e.g. "41 0D" gives "A\r".
			dataStr = new String(HexUtils.hexStringToByteArray(data), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			dataStr = new String(HexUtils.hexStringToByteArray(data), Charset.defaultCharset());
		}
		
		return dataStr;
	}
	
	/**
	 * Returns the module properties tags and values contained in the XML console session file.
	 * <p>Missing properties are returned with the value "-".</p>
	 * 
	 * @param filename The local path to the XML console session file to parse.
	 * 
	 * @return The module properties tags and values contained in the XML console session file.
	 * 
	 * @throws ParsingException If there is any issue reading the XML file or it is invalid.
	 */
	public static HashMap getModuleProperties(String filename) {
		HashMap props = new HashMap();
		Element sessionElement = readSessionElement(filename);
		
		String name = "-";
		if (sessionElement.element("module_name") != null)
			name = sessionElement.element("module_name").getText();
		props.put("module_name", name);
		
		String mac = "-";
		if (sessionElement.element("module_mac") != null)
			mac = sessionElement.element("module_mac").getText();
		props.put("module_mac", mac);
		
		String hw = "-";
		if (sessionElement.element("module_hw_version") != null)
			hw = sessionElement.element("module_hw_version").getText();
		props.put("module_hw_version", hw);
		
		String fw = "-";
		if (sessionElement.element("module_fw_version") != null)
			fw = sessionElement.element("module_fw_version").getText();
		props.put("module_fw_version", fw);
		
		String function = "-";
		if (sessionElement.element("module_function") != null)
			function = sessionElement.element("module_function").getText();
		props.put("module_function", function);
		
		String port = "-";
		if (sessionElement.element("module_port") != null)
			port = sessionElement.element("module_port").getText();
		props.put("module_port", port);
		
		// A missing or non-numeric protocol falls back to the GENERIC id; the value is always
		// stored as a decimal string.
		int protocol = XBeeProtocol.GENERIC.getID();
		if (sessionElement.element("module_protocol") != null) {
			try {
				protocol = Integer.parseInt(sessionElement.element("module_protocol").getText());
			} catch (NumberFormatException e) {}
		}
		props.put("module_protocol", String.valueOf(protocol));
		
		String date = "-";
		if (sessionElement.element("date") != null) {
			try {
				// The date is stored as epoch milliseconds; text that is not a long leaves the "-"
				// placeholder.
				long dateLong = Long.parseLong(sessionElement.element("date").getText());
				date = DateUtils.getDateString(new Date(dateLong));
			} catch (NumberFormatException e) {}
		}
		props.put("date", date);
		
		return props;
	}
	
	/**
	 * Returns the port properties tags and values contained in the XML console session file.
	 * <p>Missing properties are returned with the value "-".</p>
	 * 
	 * @param filename The local path to the XML console session file to parse.
	 * 
	 * @return The port properties tags and values contained in the XML console session file.
	 * 
	 * @throws ParsingException If there is any issue reading the XML file or it is invalid.
	 */
	public static HashMap getPortProperties(String filename) {
		HashMap props = new HashMap();
		Element sessionElement = readSessionElement(filename);
		
		String port = "-";
		if (sessionElement.element("module_port") != null)
			port = sessionElement.element("module_port").getText();
		props.put("module_port", port);
		
		String date = "-";
		if (sessionElement.element("date") != null) {
			try {
				long dateLong = Long.parseLong(sessionElement.element("date").getText());
				date = DateUtils.getDateString(new Date(dateLong));
			} catch (NumberFormatException e) {}
		}
		props.put("date", date);
		
		return props;
	}
	
	/**
	 * Reads the XML console session file and returns the console session element.
	 * 
	 * @param filename The local path to the XML console session file to read.
	 * 
	 * @return The console session element from the XML console session file.
	 * 
	 * @throws ParsingException If there is any issue reading the XML file or it is invalid.
	 */
	private static Element readSessionElement(String filename) {
		File xmlFile = new File(filename);
		if (!xmlFile.exists())
			throw new ParsingException("The specified file does not exist.");
		
		// This runs after the existence check, on the absolute path, and is case-sensitive, so
		// "session.XML" is rejected.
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
			Element data = xmlDocument.getRootElement();
			if (data == null || !data.getName().equals("data"))
				throw new ParsingException("Invalid XML contents.");
			
			// Look for the console session element.
			Element sessionElement = data.element("console_session");
			if (sessionElement == null)
				throw new ParsingException("Could not find any console session in the XML file.");
			
			return sessionElement;
		} catch (DocumentException e) {
			throw new ParsingException(e.getMessage());
		} catch (SAXException e) {
			throw new ParsingException(e.getMessage());
		}
	}
	
	/**
	 * Returns the styles contained in the styles list in a list of StyleRange objects.
	 * 
	 * @param stylesList The XML node containing the list of styles.
	 * 
	 * @return The list of parsed StyleRange objects.
	 */
	private static ArrayList parseStyles(Element stylesList) {
		ArrayList result = new ArrayList();
		
		// Check the styles list.
		List styles = stylesList.elements("style");
		// An empty list, never null, is returned when there are no styles.
		if (styles == null || styles.size() == 0)
			// Return empty styles list if there are no styles in the XML file.
			return result;
		
		for (Iterator iter = styles.iterator(); iter.hasNext();) {
			Element style = (Element)iter.next();

			// Incomplete, non-numeric or unknown-mode entries are skipped one by one instead of
			// failing the whole list.
			if (style.element("style_start") == null
					|| style.element("style_length") == null
					|| style.element("style_mode") == null)
				continue;

			String start = style.element("style_start").getText();
			String length = style.element("style_length").getText();
			String mode = style.element("style_mode").getText();

			try {
				// These parses only validate; the values are parsed again below once the mode is
				// also known to be good.
				Integer.parseInt(start);
				Integer.parseInt(length);
			} catch (NumberFormatException e) {
				continue;
			}

			// Unlike the session type, the mode comparison is case-sensitive, so "Received" is
			// skipped.
			if (!mode.equals("received") && !mode.equals("sent"))
				continue;
			
			int startInt = Integer.parseInt(start);
			int lengthInt = Integer.parseInt(length);
			StyleRange range = null;
			// Received text is shown in red and sent text in blue, with no background colour.
			if (mode.equals("received"))
				range = new StyleRange(startInt, lengthInt, ColorsPalette.COLOR_RED.getColor(), null);
			else
				range = new StyleRange(startInt, lengthInt, ColorsPalette.COLOR_BLUE.getColor(), null);

			result.add(range);
		}
		
		return result;
	}
	
	/**
	 * Returns the frames contained in the frames list in a list of XBeeConsoleFrame objects.
	 * 
	 * @param framesList The XML node containing the list of frames.
	 * @param defaultMode The default XBee mode to use to parse the frames.
	 * 
	 * @return The list of parsed XBeeConsoleFrame objects.
	 */
	private static ArrayList parseFrames(Element framesList, String defaultMode) {
		ArrayList result = new ArrayList();
		
		// Check the received frames list.
		List frames = framesList.elements("frame");
		// An empty list, never null, is returned when there are no frames.
		if (frames == null || frames.size() == 0)
			// Return empty frames list if there are no frames in the XML file.
			return result;
		
		for (Iterator iter = frames.iterator(); iter.hasNext();) {
			Element frame = (Element)iter.next();

			if (frame.element("frame_index") == null
					|| frame.element("frame_date") == null
					|| frame.element("frame_mode") == null
					|| frame.element("frame_payload") == null)
				continue;

			String index = frame.element("frame_index").getText();
			String date = frame.element("frame_date").getText();
			String mode = frame.element("frame_mode").getText();
			String payload = frame.element("frame_payload").getText();
			String opMode = null;
			if (frame.element("frame_op_mode") != null)
				opMode = frame.element("frame_op_mode").getText();
			
			// A per-frame op mode overrides the session type; an unrecognised op mode such as "AT"
			// also falls back to it.
			XBeeMode xbeeMode = parseMode(opMode);
			// If the frame does not include the mode of the packet, use the default one.
			if (xbeeMode == null)
				xbeeMode = parseMode(defaultMode);

			// When called from getAPIFrames the default is API or API2, so xbeeMode is non-null
			// here and the log below can call getName().
			XBeePacket parsedPacket = null;
			try {
				parsedPacket = XBeePacket.parsePacket(payload, xbeeMode);
			} catch (XBeeException e) {
				// %4$4c prints the space argument in a field of width 4, which gives a four-space
				// indent for the detail lines.
				XctungPlugin.debugPrint(String.format("Error parsing console %2$s '%1$s' frame (%3$s):%n%4$4c* Invalid %5$s frame: %6$s%n%4$4c%n", 
						index, mode, payload, ' ', xbeeMode.getName(), e.getMessage()));
				continue;
			}

			if (parsedPacket == null)
				continue;

			// The payload is parsed before these fields are checked, so a bad payload is logged
			// even when the index or date is also bad.
			try {
				Integer.parseInt(index);
				Long.parseLong(date);
			} catch (NumberFormatException e) {
				continue;
			}

			if (!mode.equals("received") && !mode.equals("sent"))
				continue;

			// The index comes from the file, not from the position in the list, so skipped frames
			// leave gaps in the numbering.
			int indexInt = Integer.parseInt(index);
			long dateLong = Long.parseLong(date);
			boolean received = mode.equals("received");
			XBeeConsoleFrame frameInst = new XBeeConsoleFrame(parsedPacket, indexInt, received, xbeeMode);
			frameInst.setDate(dateLong);

			result.add(frameInst);
		}
		
		return result;
	}
	
	/**
	 * Returns the enum value of {@link XBeeMode} associated to the given XBee mode string.
	 * 
	 * @param xbeeModeStr The XBee mode string to be parsed.
	 * 
	 * @return The obtained {@code XBeeMode} object.
	 */
	private static XBeeMode parseMode(String xbeeModeStr) {
		// Matching is case-insensitive; "API2" means the escaped mode, and any other text gives
		// null so the caller can fall back.
		if (xbeeModeStr == null)
			return null;
		
		if (xbeeModeStr.toUpperCase().equals("API"))
			return XBeeMode.API;
		else if (xbeeModeStr.toUpperCase().equals("API2"))
			return XBeeMode.API_ESCAPE;
		else
			return null;
	}
}
