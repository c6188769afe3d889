package com.pelviza.xctung.firmware.tools;

import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.models.XBeeProfileSetting;
import com.pelviza.xctung.firmware.utils.XMLProfileConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Writes a profile XML file.
 *
 */
public class XMLProfileWriter implements XMLProfileConstants {

	/**
	 * Writes the contents of the given {@code XBeeProfile} to the given
	 * file, as an XML document.
	 * 
	 * @param profile
	 *            the {@link XBeeProfile} with the contents to write.
	 * @param xmlFile
	 *            the destination {@link File}.
	 * @throws IOException
	 *             if an error occurred while writing the profile file.
	 */
	public static void writeXMLProfile(XBeeProfile profile, File xmlFile) throws IOException {
		Document document = DocumentFactory.getInstance().createDocument();
		Element data = document.addElement("data");
		Element profileElement = data.addElement("profile");
		
		// The parser rejects profile versions above 1.
		profileElement.addElement("profile_version").addText(String.valueOf(profile.getProfileVersion()));
		profileElement.addElement("description_file").addText(profile.getFirmwareFile());
		// The flash action must be set. Its numeric ID is what the parser passes to
		// FlashFirmwareAction.get.
		profileElement.addElement("flash_fw_action").addText(String.valueOf(profile.getFlashRadioFirmwareAction().getID()));
		// The description is marked xml:space="preserve" so its whitespace is declared
		// significant.
		if (profile.getDescription() != null)
			profileElement.addElement("description").addText(profile.getDescription()).
			addAttribute(QName.get("space", Namespace.XML_NAMESPACE), "preserve");
		
		// reset_settings is always written, even when false.
		profileElement.addElement("reset_settings").addText(String.valueOf(profile.shouldResetSettings()));
		
		// Each timeout is written only together with its command.
		if (profile.hasPreScriptCommand()) {
			profileElement.addElement("pre_command").addText(String.valueOf(profile.getPreScriptCommand()));
			profileElement.addElement("pre_timeout").addText(String.valueOf(profile.getPreScriptTimeout()));
		}
		if (profile.hasPostScriptCommand()) {
			profileElement.addElement("post_command").addText(String.valueOf(profile.getPostScriptCommand()));
			profileElement.addElement("post_timeout").addText(String.valueOf(profile.getPostScriptTimeout()));
		}
		
		if (profile.getATSettings().size() > 0) {
			Element settingsElement = profileElement.addElement("settings");
			
			for (XBeeProfileSetting setting : profile.getATSettings()) {
				Element settingElement = settingsElement.addElement("setting");
				settingElement.addAttribute("command", setting.getATCommand());

				if (setting.isCustomDevault())
					settingElement.addAttribute("custom_default", "true");
				
				// Network indexes are 1-based, so three networks write indexes 1 to 3, skipping
				// any without a value.
				if (setting.getNumberOfNetworks() > 1) {
					for (int i = 0; i < setting.getNumberOfNetworks(); i++) {
						int networkIndex = i + 1;
						if (setting.getValue(networkIndex) == null)
							continue;
						Element networkElement = settingElement.addElement("network");
						networkElement.addAttribute("index", String.valueOf(networkIndex));
						networkElement.addText(formatValue(setting.getValue(networkIndex)));
					}
				} else {
					settingElement.addText(formatValue(setting.getValue()));
				}
			}
		}
		
		// Unlike the firmware writer, I/O errors here propagate to the caller.
		FileOutputStream fileOut = null;
		XMLWriter writer = null;
		try {
			if (!xmlFile.exists())
				xmlFile.createNewFile();
			fileOut = new FileOutputStream(xmlFile);
			OutputFormat format = OutputFormat.createPrettyPrint();
			writer = new XMLWriter(fileOut, format);
			writer.write(document);
			writer.flush();
		} finally {
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (IOException e) { }
			}
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) { }
			}
		}
	}

	/**
	 * Returns the given value with the appropriate format. For example it converts
	 * each leading space character to its hex value 0x20.
	 * 
	 * @param value
	 *            the value to format.
	 * @return the formatted value.
	 */
	private static String formatValue(String value) {
		String formattedValue = "";
		// Leading spaces become "0x20" because pretty printing trims text. For example, "  AB"
		// becomes "0x200x20AB", which the parser turns back; spaces elsewhere are unchanged.
		while (value.startsWith(" ")) {
			value = value.substring(1);
			formattedValue += "0x20";
		}
		return formattedValue + value;
	}

}
