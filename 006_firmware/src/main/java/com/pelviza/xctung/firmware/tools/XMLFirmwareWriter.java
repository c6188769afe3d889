package com.pelviza.xctung.firmware.tools;

import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.ConfigurationCommand;
import com.pelviza.xctung.firmware.models.Format;
import com.pelviza.xctung.firmware.models.Range;
import com.pelviza.xctung.firmware.models.XBeeCategory;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeSettingButton;
import com.pelviza.xctung.firmware.models.XBeeSettingCombo;
import com.pelviza.xctung.firmware.models.XBeeSettingNoControl;
import com.pelviza.xctung.firmware.models.XBeeSettingNumber;
import com.pelviza.xctung.firmware.models.XBeeSettingText;
import com.pelviza.xctung.firmware.utils.XMLFirmwareConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Writes contents of XBee firmware model to the specified XML file.
 *
 */
public class XMLFirmwareWriter implements XMLFirmwareConstants {

	/**
	 * Writes the contents of the given {@code XBeeFirmware} to the given
	 * file, as an XML document.
	 * 
	 * @param fw
	 *            the {@link XBeeFirmware} with the contents to write.
	 * @param xmlFile
	 *            the destination {@link File}.
	 */
	public static void writeXMLFirmware(XBeeFirmware fw, File xmlFile) {
		// The whole tree is built in memory first. The file is opened only once the tree is
		// complete, so an exception from a getter leaves any existing file untouched.
		Document document = DocumentFactory.getInstance().createDocument();
		Element firmwares = document.addElement("firmwares");
		Element firmwareElement = firmwares.addElement("firmware");
		// The firmware version goes in an attribute. Every other firmware field becomes a child
		// element, in a fixed order.
		firmwareElement.addAttribute("fw_version", fw.getFirmwareVersion());
		// Firmware elements
		firmwareElement.addElement("family").addText(fw.getFamilyName());
		firmwareElement.addElement("product_name").addText(fw.getProductName());
		firmwareElement.addElement("hw_version").addText(fw.getHardwareVersion());
		firmwareElement.addElement("compatibility_number").addText(fw.getCompatibilityNumber());
		firmwareElement.addElement("region").addText(fw.getRegion());
		firmwareElement.addElement("config_buffer_loc").addText(fw.getConfigBufferLocation());
		firmwareElement.addElement("flash_page_size").addText(fw.getFlashPageSize());
		firmwareElement.addElement("crc_buffer_len").addText(fw.getCrcBufferLength());
		firmwareElement.addElement("function").addText(fw.getFunction());
		// The modem block is written only when there is a modem version. A modem URL without a
		// version is dropped.
		if (fw.getModemVersion() != null) {
			Element modem = firmwareElement.addElement("modem");
			modem.addElement("modem_version").addText(fw.getModemVersion());
			if (fw.getModemURL() != null)
				modem.addElement("modem_url").addText(fw.getModemURL());
		}
		
		// Empty category or command lists produce no wrapper element at all.
		if (fw.getCategories().size() > 0) {
			// Categories
			Element categoriesElement = firmwareElement.addElement("categories");
			for (XBeeCategory category : fw.getCategories())
				addCategory(category, categoriesElement);
		}
		if (fw.getConfigurationCommands().size() > 0) {
			// Commands elements
			Element configCommandsElement = firmwareElement.addElement("config_commands");
			for (ConfigurationCommand configCommand : fw.getConfigurationCommands())
				addConfigurationCommand(configCommand, configCommandsElement);
		}
		
		FileOutputStream fileOut = null;
		XMLWriter writer = null;
		// I/O errors are printed and swallowed, so this method returns normally even when the file
		// was not written.
		try {
			if (!xmlFile.exists())
				xmlFile.createNewFile();
			fileOut = new FileOutputStream(xmlFile);
			OutputFormat format = OutputFormat.createPrettyPrint();
			writer = new XMLWriter(fileOut, format);
			writer.write(document);
			writer.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Both the stream and the writer are closed, and errors while closing are ignored.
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
	 * Adds the given category to the parent category element as a new node, if
	 * the given category has settings or categories, they will also be added
	 * as child nodes following the same procedure.
	 * 
	 * @param category
	 *            the {@link XBeeCategory} category to add.
	 * @param parentCategory
	 *            the parent {@link Element} element.
	 */
	private static void addCategory(XBeeCategory category, Element parentCategory) {
		// This is recursive. Nested categories go under a "categories" child of their parent,
		// mirroring the model tree to any depth.
		Element categoryElement = parentCategory.addElement("category");
		categoryElement.addAttribute("name", category.getName());
		categoryElement.addElement("description").addText(category.getDescription());
		// Visibility is written only when false, so a missing "visible" element means visible.
		if (!category.isVisible())
			categoryElement.addElement("visible").addText(String.valueOf(category.isVisible()));
		if (category.getSettings().size() > 0) {
			// Settings element
			Element settingsElement = categoryElement.addElement("settings");
			for (AbstractXBeeSetting setting : category.getSettings())
				addSetting(setting, settingsElement);
		}
		if (category.getCategories().size() > 0) {
			// Categories element
			Element categoriesElement = categoryElement.addElement("categories");
			for (XBeeCategory cat : category.getCategories())
				addCategory(cat, categoriesElement);
		}
	}
	
	/**
	 * Adds the given setting to the parent element as a new node 
	 * depending on the setting type, it should be a number, combo, no control,
	 * text or button element. According to the setting type, the parent 
	 * element should be its category element.
	 * 
	 * @param setting
	 *            the {@link AbstractXBeeSetting} setting to add.
	 * @param settingsElement
	 *            the parent {@link Element} settings element.
	 */
	private static void addSetting(AbstractXBeeSetting setting, Element settingsElement) {
		Element settingElement = null;
		// Buffer settings are identified by location and byte count and carry no command
		// attribute. Other settings get the command attribute only when one is set.
		if (setting.isBufferSetting()) {
			settingElement = settingsElement.addElement("buffer_setting");
			// Add buffer location and bytes number
			settingElement.addElement("buffer_location").addText("" + setting.getBufferLocation());
			settingElement.addElement("bytes_number").addText("" + setting.getBytesNumber());
		} else {
			settingElement = settingsElement.addElement("setting");
			// Add command attribute
			if (setting.getATCommand() != null)
				settingElement.addAttribute("command", setting.getATCommand());
		}
		// Common elements
		settingElement.addElement("name").addText(setting.getName());
		settingElement.addElement("description").addText(setting.getDescription());
		if (!setting.isVisible())
			settingElement.addElement("visible").addText(String.valueOf(setting.isVisible()));
		if (setting.getDefaultValue() != null) {
			// Text settings
			if (setting.getType() == 3) {
				// A default of a single space is written as "0x20", because pretty printing trims
				// element text and would otherwise leave it empty.
				if (setting.getDefaultValue().equals(" ")) {
					settingElement.addElement("default_value").addText("0x20");
				} else if ("KZ".equals(setting.getATCommand()) &&
						setting.getDefaultValue().equals("0")) {
					// For KZ, a text default of "0" is written as "0x30" rather than the literal
					// digit.
					settingElement.addElement("default_value").addText("0x30");
				} else {
					settingElement.addElement("default_value").addText(setting.getDefaultValue());
				}
			} else {
				settingElement.addElement("default_value").addText("0x" + setting.getDefaultValue());
			}
		}
		// The numeric type selects the control: 0 number, 1 combo, 2 none, 3 text, 4 button. Any
		// other value writes no control_type and no control-specific elements.
		switch (setting.getType()) {
		case 4:
			settingElement.addElement("control_type").addText("button");
			settingElement.addElement("function_number").addText("" + ((XBeeSettingButton)setting).getFunctionNumber());
			break;
		case 1:
			settingElement.addElement("control_type").addText("combo");
			if (((XBeeSettingCombo)setting).getItems().size() > 0) {
				// Items elements
				Element itemsElement = settingElement.addElement("items");
				for (String item : ((XBeeSettingCombo)setting).getItems())
					itemsElement.addElement("item").addText(item);
			}
			break;
		case 2:
			settingElement.addElement("control_type").addText("none");
			Format controlNoneSettingFormat = ((XBeeSettingNoControl)setting).getFormat();
			// A missing format or NOFORMAT writes no format element.
			if (controlNoneSettingFormat != null && controlNoneSettingFormat != Format.NOFORMAT)
				settingElement.addElement("format").addText(controlNoneSettingFormat+"");
			break;
		case 0:
			settingElement.addElement("control_type").addText("number");
			// Range elements
			Element rangesElement = settingElement.addElement("ranges");
			// Each range is written max before min. An empty range list still writes an empty
			// "ranges" element.
			for (Range range : ((XBeeSettingNumber)setting).getRanges()) {
				Element rangeElement = rangesElement.addElement("range");
				rangeElement.addElement("range_max").addText(range.getRangeMax());
				rangeElement.addElement("range_min").addText(range.getRangeMin());
			}
			// Units element, if any.
			if (((XBeeSettingNumber)setting).getUnits() != null)
				settingElement.addElement("units").addText(((XBeeSettingNumber)setting).getUnits());
			// Measure element, if any.
			if (((XBeeSettingNumber)setting).getMeasure() != null)
				settingElement.addElement("measure").addText(((XBeeSettingNumber)setting).getMeasure());
			if (((XBeeSettingNumber)setting).getAdditionalValues().size() > 0) {
				// Additional values elements
				Element additionalValuesElement = settingElement.addElement("additional_values");
				for (String value : ((XBeeSettingNumber)setting).getAdditionalValues())
					additionalValuesElement.addElement("value").addText(value);
			}
			break;
		case 3:
			settingElement.addElement("control_type").addText("text");
			settingElement.addElement("max_chars").addText(""+((XBeeSettingText)setting).getMaxChars());
			settingElement.addElement("min_chars").addText(""+((XBeeSettingText)setting).getMinChars());
			// A format is always written for text settings; by string concatenation a null format
			// becomes the text "null".
			settingElement.addElement("format").addText(""+((XBeeSettingText)setting).getFormat());
			if (((XBeeSettingText)setting).getExceptionValue() != null) {
				settingElement.addElement("exception").addText(""+((XBeeSettingText)setting).getExceptionValue());
			}
			break;
		}
		
		// Additional elements
		if (setting.getNumberOfNetworks() > 1)
			settingElement.addElement("networks").addText(""+setting.getNumberOfNetworks());
	}

	/**
	 * Adds the given configuration command to the parent element as a new node.
	 * 
	 * @param configCommand
	 *            the {@link ConfigurationCommand} config command to add.
	 * @param configCommandsElement
	 *            the parent {@link Element} commands element.
	 */
	private static void addConfigurationCommand(ConfigurationCommand configCommand, 
			Element configCommandsElement) {
		Element configCommandEl = configCommandsElement.addElement("category");
		// Add command attribute
		configCommandEl.addAttribute("command", configCommand.getCommand());
		// Byte index, byte count and returned byte count are written only for commands that have
		// an AT command; otherwise only the command attribute is written.
		if (configCommand.getAtCommand() != null) {
			// Add element AT command.
			configCommandEl.addElement("at_command").addText(configCommand.getAtCommand());
			// Add element byte index.
			configCommandEl.addElement("byte_index").addText("" + configCommand.getByteIndex());
			// Add element bytes number.
			configCommandEl.addElement("bytes_number").addText("" + configCommand.getBytesNumber());
			// Add element bytes returned.
			configCommandEl.addElement("bytes_returned").addText("" + configCommand.getBytesReturned());
		}
	}

}
