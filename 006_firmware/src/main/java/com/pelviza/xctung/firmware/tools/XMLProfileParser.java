package com.pelviza.xctung.firmware.tools;

import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.FlashFirmwareAction;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.models.XBeeProfileSetting;
import com.pelviza.xctung.firmware.utils.XMLProfileConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Reads and parses a profile XML file.
 *
 */
public class XMLProfileParser implements XMLProfileConstants {

	// Error messages.
	private static final String ERROR_PROFILE_NOT_FOUND = "Could not find a profile item in the XML file.";
	private static final String ERROR_FILE_NOT_EXISTS = "The specified profile file does not exist.";
	private static final String ERROR_INVALID_FILE = "Invalid profile file.";
	private static final String ERROR_INVALID_XML_CONTENTS = "Invalid XML contents.";
	private static final String ERROR_VERSION_NOT_SUPPORTED = "Profile version %s not supported, maximum version supported is %s.";
	
	/**
	 * Parses the given XML profile file.
	 * 
	 * @param fileName
	 *            the file name of XML profile to parse.
	 * @return the parsed {@code XBeeProfile} instance.
	 * @throws ParsingException
	 *             if there is a problem parsing the profile.
	 */
	public static XBeeProfile parseProfile(String fileName) throws ParsingException {
		File xmlFile = new File(fileName);
		if (!xmlFile.exists())
			throw new ParsingException(ERROR_FILE_NOT_EXISTS);
		// This extension check on the path is case-sensitive, unlike the description file check
		// below, which ignores case.
		if (!xmlFile.getAbsolutePath().endsWith(".xml"))
			throw new ParsingException(ERROR_INVALID_FILE);
		
		return XMLProfileParser.parseFile(xmlFile);
	}
	
	/**
	 * Parses the given XML profile file.
	 * 
	 * @param xmlProfile
	 *            the XML profile to parse.
	 * @return the parsed {@code XBeeProfile} instance.
	 * @throws ParsingException
	 *             if there is a problem parsing the profile.
	 */
	private static XBeeProfile parseFile(File xmlProfile) throws ParsingException {
		SAXReader reader = new SAXReader();
		// Do not resolve external entities or external DTDs.
		try {
			// External entities and external DTDs are not loaded, so reading a profile fetches no
			// other files or URLs. If the parser rejects one of these features, the SAXException
			// is ignored and parsing continues with its defaults.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) { }
		try {
			// Get the root element.
			Element data = reader.read(xmlProfile).getRootElement();
			// A valid profile needs a "data" root containing "profile", with a non-empty
			// description_file that ends in .xml.
			if (data == null || !data.getName().equals("data"))
				throw new ParsingException(ERROR_INVALID_XML_CONTENTS);
			
			Element profile = data.element("profile");
			if (profile == null)
				throw new ParsingException(ERROR_PROFILE_NOT_FOUND);
			
			if (profile.element("description_file") == null)
				throw new ParsingException(ERROR_INVALID_XML_CONTENTS);
			
			// Get the description XML that describes the radio firmware to configure.
			String firmwareFile = profile.element("description_file").getText();
			if (firmwareFile.length() == 0 || !firmwareFile.toLowerCase().endsWith(".xml"))
				throw new ParsingException(ERROR_INVALID_XML_CONTENTS);
			
			XBeeProfile xbProfile = new XBeeProfile(firmwareFile);
			
			// Get the XCTU profile version, if present.
			if (profile.element("profile_version") != null) {
				String version = profile.element("profile_version").getText();
				try {
					// A non-numeric version is ignored and the default version is kept. A version
					// above 1 throws ParsingException, which the NumberFormatException handler
					// does not catch, so it leaves the method.
					int ver = Integer.parseInt(version);
					// Check if the version is supported.
					if (ver > 1)
						throw new ParsingException(String.format(ERROR_VERSION_NOT_SUPPORTED, ver, 1));
					xbProfile.setProfileVersion(ver);
				} catch (NumberFormatException e1) { }
			}
			
			// Get the XCTU action that should be implemented to flash the firmware.
			if (profile.element("flash_fw_action") != null) {
				String action = profile.element("flash_fw_action").getText();
				try {
					// Get the action enumerator.
					FlashFirmwareAction fwAction = FlashFirmwareAction.get(Integer.parseInt(action));
					// Set the action.
					xbProfile.setFlashRadioFirmwareAction(fwAction);
				} catch (NumberFormatException e) { }
			}
			
			// Get the description of the profile.
			if (profile.element("description") != null)
				xbProfile.setDescription(profile.element("description").getText());
			
			// Get the option to reset the module settings before apply the profile.
			if (profile.element("reset_settings") != null) {
				// Any text other than "true" (ignoring case) yields false.
				xbProfile.setShouldResetSettings(Boolean.parseBoolean(profile.element("reset_settings").getText()));
			}
			
			// Get the pre-script command.
			if (profile.element("pre_command") != null)
				xbProfile.setPreScriptCommand(profile.element("pre_command").getText());
			// Get the post-script command.
			if (profile.element("post_command") != null)
				xbProfile.setPostScriptCommand(profile.element("post_command").getText());
			
			// Get the pre-script timeout.
			if (profile.element("pre_timeout") != null)
				xbProfile.setPreScriptTimeout(profile.element("pre_timeout").getText());
			// Get the post-script timeout.
			if (profile.element("post_timeout") != null)
				xbProfile.setPostScriptTimeout(profile.element("post_timeout").getText());
			
			Element settings = profile.element("settings");
			if (settings != null) {
				// Parse settings.
				ArrayList<XBeeProfileSetting> atSettings = parseSettings(settings);
				// A null or empty result leaves the profile's settings unset.
				if (atSettings != null && atSettings.size() > 0)
					xbProfile.setATSettings(atSettings);
			}
			
			// Store the profile file path.
			xbProfile.setProfileFilePath(xmlProfile.getPath());
			return xbProfile;
		} catch (DocumentException e) {
			// Only the message of the dom4j error is kept.
			throw new ParsingException(e.getMessage());
		}
	}

	/**
	 * Parses the settings in the specified XML settings element.
	 * 
	 * @param settingsElement
	 *            the XML element containing the settings.
	 * @return the list of parsed {@link XBeeProfileSetting} settings.
	 */
	@SuppressWarnings("unchecked")
	private static ArrayList<XBeeProfileSetting> parseSettings(Element settingsElement) {
		ArrayList<XBeeProfileSetting> settings = new ArrayList<XBeeProfileSetting>();
		
		List<Element> settingList = settingsElement.elements("setting");
		// This returns null rather than an empty list when there are no setting children.
		if (settingList == null || settingList.size() == 0)
			return null;
		
		for (Element setting : settingList) {
			String command = setting.attributeValue("command");
			// Only two-character commands are kept; any others are skipped silently.
			if (command == null || command.length() < 2 || command.length() > 2)
				continue;
			
			String customDefault = setting.attributeValue("custom_default");
			
			XBeeProfileSetting atSetting = null;
			// Commands are matched ignoring case, so repeated entries for one command update a
			// single object, and custom_default is taken from the first entry only.
			for (XBeeProfileSetting st : settings) {
				if (st.getATCommand().equalsIgnoreCase(command)) {
					atSetting = st;
					break;
				}
			}
			if (atSetting == null) {
				if (customDefault != null && customDefault.trim().toLowerCase().equals("true"))
					atSetting = new XBeeProfileSetting(command, true);
				else
					atSetting = new XBeeProfileSetting(command);
				settings.add(atSetting);
			}
			
			// When a setting has child elements, values are read only from "network" children;
			// other children give no value.
			if (setting.elements() != null && setting.elements().size() > 0) {
				List<Element> networkList = setting.elements("network");
				for (Element network: networkList) {
					int networkIndex = 1;
					try {
						// A missing or non-numeric index defaults to network 1, since
						// Integer.valueOf(null) also throws NumberFormatException.
						networkIndex = Integer.valueOf(network.attributeValue("index"));
					} catch (NumberFormatException e) { }
					atSetting.setValue(formatValue(network.getText()), networkIndex);
				}
			} else {
				atSetting.setValue(formatValue(setting.getText()));
			}
		}
		
		return settings;
	}

	/**
	 * Returns the given value with the appropriate format. For example it converts
	 * each leading hex value 0x20 to a space character.
	 * 
	 * @param value
	 *            the value to format.
	 * @return the formatted value.
	 */
	private static String formatValue(String value) {
		String formattedValue = "";
		// Only a leading run is converted: "0x200x20AB" gives "  AB", while a "0x20" later in the
		// value is left as is.
		while (value.startsWith("0x20")) {
			value = value.substring("0x20".length());
			formattedValue += " ";
		}
		return formattedValue + value;
	}

}
