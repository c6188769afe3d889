package com.pelviza.xctung.ui.framesgenerator.tools;

import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.utils.ParsingUtils;
import com.pelviza.xctung.ui.framesgenerator.models.FramesGeneratorAPIFrame;
import com.pelviza.xctung.ui.framesgenerator.models.FramesGeneratorAPIParameter;
import com.pelviza.xctung.ui.framesgenerator.utils.XMLFrameConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.runtime.IProgressMonitor;
import org.xml.sax.SAXException;

/**
 * The Class XMLFrameParser. This class generates a frames list
 * parsing the XMLs files whithin the specified directory.
 */
public class XMLFrameParser implements XMLFrameConstants{
	
	/** The default installation path. */
	public static final String DEFAULT_XCTU_PATH = "C:/Program Files/ExampleVendor/XCTU/";
	
	/**
	 * Parses the XML files under the given directory path and generates
	 * a frame list with the API frame definitions found.
	 * 
	 * @param path the XML files path.
	 * @param monitor the monitor that observes the parsing job execution (can be <code>null</code>).
	 * 
	 * @return the API frames parsed from the XMLs files.
	 * @throws ParsingException if the path is not valid or the XML content is invalid.
	 * 
	 * @see ParsingException
	 */
	public static ArrayList parseXMLFiles(String path, IProgressMonitor monitor) {
		File file = new File(path);
		if (!file.isDirectory())
			throw new ParsingException("The XBee API frames path is not valid.");
		return parseXMLDirectory(file, monitor);
	}
	
	/**
	 * Parses the XML files under the given directory path and returns
	 * the list of frames found.
	 * 
	 * @param path the XML files path.
	 * @param monitor the monitor that observes the parsing job execution (can be <code>null</code>).
	 * 
	 * @return The API frames parsed from the XMLs files.
	 * @throws ParsingException if the XML content is invalid.
	 * 
	 * @see ParsingException
	 */
	private static ArrayList parseXMLDirectory(File path, IProgressMonitor monitor) {
		// If any XML file anywhere in the tree yields no frame, the whole call returns null and
		// the frames parsed so far are dropped. Callers must handle null.
		ArrayList result = new ArrayList();
		
		File[] list = path.listFiles();
		for (File file : list) {
			// Subdirectories are walked recursively, and only names ending in .xml, in any case,
			// are parsed.
			if (file.isDirectory()) {
				ArrayList aux = parseXMLDirectory(file, monitor);
				if (aux == null)
					return null;
				result.addAll(aux);
			} else if (file.isFile() && file.getName().toLowerCase().endsWith(".xml")) {
				FramesGeneratorAPIFrame frame = parseXMLFile(file);
				// The monitor advances once per XML file, including a file that then fails.
				if (monitor != null)
					monitor.worked(1);
				if (frame == null)
					return null;
				result.add(frame);
			}
		}
		
		return result;
	}
	
	/**
	 * Parses the XML file under the given directory path and returns
	 * the API frame representation.
	 * 
	 * @param file the XML file.
	 * 
	 * @return The API frame found in the XML file, <code>null</code> if the given file
	 *         could not be read.
	 * @throws ParsingException if the XML content is invalid.
	 * 
	 * @see ParsingException
	 * @see FramesGeneratorAPIFrame
	 */
	private static FramesGeneratorAPIFrame parseXMLFile(File file) {
		FramesGeneratorAPIFrame result = null;
		
		SAXReader reader = new SAXReader();
		// Do not resolve external entities.
		try {
			// If a feature cannot be set, the error is printed and parsing continues without it.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		Document document;
		try {
			// A DocumentException is caught below and yields null. ParsingException is thrown
			// without a throws clause, so it is unchecked and passes to the caller.
			document = reader.read(file);
			// Get the root document element.
			Element root = document.getRootElement();
			// The root must be <frame>. The exclusions element is optional, but the name,
			// frame_type, protocols and parameters are required.
			if (root == null || !root.getName().equals("frame"))
				throw new ParsingException("Could not find an XBee API frame item in the XML file.");
			// Obtain the frame name, type, exclusions and parameters.
			String frameName = root.attributeValue("name");
			Element frameType = root.element("frame_type");
			Element exclusionsElement = root.element("exclusions");
			Element protocols = root.element("protocols");
			Element parameters = root.element("parameters");
			if (frameName == null || frameType == null || protocols == null || parameters == null)
				throw new ParsingException("Invalid XML contents.");
			
			String frameTypeStr = frameType.getText().trim();
			// Text without a 0x or 0X prefix gets one, and a single digit is padded. For example,
			// "A" becomes "0x0A" and "1A" becomes "0x1A".
			if (!frameTypeStr.toUpperCase().startsWith("0X"))
				if (frameTypeStr.length() > 1)
					frameTypeStr = "0x" + frameTypeStr;
				else
					frameTypeStr = "0x0" + frameTypeStr;
			int ft = ParsingUtils.hexStringToInt(frameTypeStr);
			
			List protocolList = protocols.elements("protocol");
			// At least one protocol element is required.
			if (protocolList == null || protocolList.size() == 0)
				throw new ParsingException("Invalid XML contents.");
			ArrayList protocolsList = new ArrayList();
			Iterator protocolIterator = protocolList.iterator();
			while(protocolIterator.hasNext()) {
				Element protocolElem = (Element)protocolIterator.next();
				protocolsList.add(protocolElem.getText().trim());
			}
			
			ArrayList exclusionsList = new ArrayList();
			if (exclusionsElement != null) {
				List exclusionsList2 = exclusionsElement.elements("hw_version");
				Iterator exclIterator = exclusionsList2.iterator();
				while (exclIterator.hasNext()) {
					Element hwv = (Element)exclIterator.next();
					// Hardware versions that HardwareVersionEnum does not know are skipped without
					// error.
					HardwareVersionEnum hve = HardwareVersionEnum.get(ParsingUtils.hexStringToInt(hwv.getText().trim()));
					if (hve != null)
						exclusionsList.add(hve);
				}
			}
			
			List parameterList = parameters.elements("parameter");
			// This checks only the elements. Parameters rejected by parseParameter are skipped, so
			// paramList can still end up empty.
			if (parameterList == null || parameterList.size() == 0)
				throw new ParsingException("Invalid XML contents.");
			
			// Starts at 1 for the frame type byte. For example, fixed parameters of 1 and 8 bytes
			// give 10, and each flexible parameter then gets 65535 - 10 = 65525.
			int bytesOcuppied = 1;
			ArrayList flexibleSizeParams = new ArrayList(0);
			ArrayList paramList = new ArrayList();
			Iterator parameterIterator = parameterList.iterator();
			while(parameterIterator.hasNext()) {
				Element parameterElem = (Element)parameterIterator.next();
				FramesGeneratorAPIParameter param = parseParameter(parameterElem);
				if (param != null) {
					paramList.add(param);
					// 65535 is also the default when bytes_max is absent.
					if (param.getBytesMax() == 65535)
						flexibleSizeParams.add(param);
					else
						bytesOcuppied = bytesOcuppied + param.getBytesMax();
				}
			}
			// Configure the flexible size params, which are those that
			// take the remaining bytes of the frame (bytesMax = 65535).
			Iterator flexSizeParamsIterator = flexibleSizeParams.iterator();
			while (flexSizeParamsIterator.hasNext()) {
				FramesGeneratorAPIParameter param = (FramesGeneratorAPIParameter)flexSizeParamsIterator.next();
				// Every flexible parameter gets the full remainder rather than a share of it.
				param.setBytesMax(65535 - bytesOcuppied);
			}
			result = new FramesGeneratorAPIFrame(frameName, protocolsList, exclusionsList, ft);
			result.setParameters(paramList);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Parses the given node as a parameter.
	 * 
	 * @param parameterNode The element node that represents the parameter to parse.
	 * 
	 * @return The frame parameter represented by the given node.
	 */
	private static FramesGeneratorAPIParameter parseParameter(Element parameterNode) {
		// Returns null when name, description or control_type is missing or a numeric field is not
		// an integer. The caller then skips the parameter.
		String name = parameterNode.attributeValue("name");
		int controlType = 0;
		int bytesMin = -999;
		int bytesMax = 65535;
		int bytesLength = 1;
		String defValue = null;
		boolean optional = false;
		boolean enabled = true;
		ArrayList items = null;
		ArrayList hw_versions = null;
		ArrayList protocols = null;
		
		if (name == null || parameterNode.element("description") == null || parameterNode.element("control_type") == null)
			return null;
		try {
			controlType = Integer.parseInt(parameterNode.element("control_type").getText().trim());
		} catch (NumberFormatException nfe) {
			return null;
		}
		// A literal backslash-n sequence in the text becomes an HTML line break.
		String description = parameterNode.element("description").getText().trim()
				.replace("\\n", "<br>");
		
		// Unlike the other fields, the default value is not trimmed, so surrounding whitespace is
		// kept.
		if (parameterNode.element("default_value") != null)
			defValue = parameterNode.element("default_value").getText();
		
		if (parameterNode.element("optional") != null)
			optional = Boolean.parseBoolean(parameterNode.element("optional").getText().trim());
		
		if (parameterNode.element("enabled") != null)
			enabled = Boolean.parseBoolean(parameterNode.element("enabled").getText().trim());
		
		if (parameterNode.element("bytes_min") != null) {
			try {
				bytesMin = Integer.parseInt(parameterNode.element("bytes_min").getText().trim());
			} catch (NumberFormatException nfe) {
				return null;
			}
		}
		
		if (parameterNode.element("bytes_max") != null) {
			try {
				bytesMax = Integer.parseInt(parameterNode.element("bytes_max").getText().trim());
			} catch (NumberFormatException nfe) {
				return null;
			}
		}
		
		if (parameterNode.element("bytes_length") != null) {
			try {
				bytesLength = Integer.parseInt(parameterNode.element("bytes_length").getText().trim());
			} catch (NumberFormatException nfe) {
				return null;
			}
		}
		
		if (parameterNode.element("items") != null) {
			items = new ArrayList();
			Element entriesElement = parameterNode.element("items");
			List entryList = entriesElement.elements("item");
			Iterator entryIterator = entryList.iterator();
			while(entryIterator.hasNext()) {
				Element entryElem = (Element)entryIterator.next();
				items.add(entryElem.getText().trim());
			}
		}
		
		if (parameterNode.element("applies_to") != null) {
			hw_versions = new ArrayList();
			protocols = new ArrayList();
			Element appliesToElement = parameterNode.element("applies_to");
			
			List hwList = appliesToElement.elements("hw_version");
			Iterator itHw = hwList.iterator();
			while(itHw.hasNext()) {
				Element hwe = (Element)itHw.next();
				// The text is parsed as hex, and versions that HardwareVersionEnum does not know
				// are skipped.
				HardwareVersionEnum hwv = HardwareVersionEnum.get(ParsingUtils.hexStringToInt(hwe.getText().trim()));
				if (hwv != null)
					hw_versions.add(hwv);
			}
			
			List protocolList = appliesToElement.elements("protocol");
			Iterator itProtocol = protocolList.iterator();
			while(itProtocol.hasNext()) {
				Element protocolElem = (Element)itProtocol.next();
				protocols.add(protocolElem.getText().trim());
			}
		}
		
		FramesGeneratorAPIParameter result = new FramesGeneratorAPIParameter(name, controlType, description);
		result.setBytesMax(bytesMax);
		result.setBytesMin(bytesMin);
		result.setBytesLength(bytesLength);
		if (defValue != null)
			result.setDefaultValue(defValue);
		if (items != null && items.size() > 0)
			result.setItems(items);
		result.setOptional(optional);
		result.setEnabled(enabled);
		// An empty list leaves the field null, which keeps equals consistent between "absent" and
		// "empty".
		if (hw_versions != null && !hw_versions.isEmpty())
			result.setApplicableHwVersions(hw_versions);
		if (protocols != null && !protocols.isEmpty())
			result.setApplicableProtocols(protocols);
		
		return result;
	}
}
