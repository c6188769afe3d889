package com.pelviza.xctung.firmware.tools;

import com.pelviza.xctung.firmware.exceptions.ParsingException;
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
import com.pelviza.xctung.firmware.utils.ParsingUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is responsible for parsing MXI (basic text descriptor for firmwares in XCTU).
 *
 */
public class MXIFirmwareParser {
	///////////////////////////////////////////////////////////////////////////////
	//                             MXI Parsing Patterns                          //
	///////////////////////////////////////////////////////////////////////////////
	public static final String DEFAULT_XCTU_PATH = "C:/Program Files/Digi/XCTU/";
	private static final String UPDATE_DIR       = "update/";

	private static final String HEADER_PATTERN            = "\\[(.*)\\]\\[(.*)\\]\\[(.*)\\]\\[(.*)\\]\\[(.*)\\]\\[(.*)\\]\\[(.*)\\]\\[(.*)\\]\\[(.*)\\]";
	private static final String CATEGORY_PATTERN          = "\\[H\\]\\[(.*)\\]\\[(.*)\\]";
	private static final String SUBCATEGORY_PATTERN       = "\\[L\\]\\[(.*)\\]\\[(.*)\\]";
	/**
	 * "()" marks actions that go into the special category. This must be tested before
	 * AT_COMMAND_PATTERN, whose two-character first field would also match "()".
	 */
	private static final String XCTU_COMMAND_PATTERN      = "\\[(\\(\\))\\]\\[(.*)\\]\\[(.*)\\]\\[(.*)\\]\\[(.*)\\]";
	/**
	 * Fields are a two-character command, value, name, definition and description. Because "(.*)"
	 * may span "][", any line with five or more bracket groups and a two-character first field
	 * matches.
	 */
	private static final String AT_COMMAND_PATTERN        = "\\[(.{2})\\]\\[(.*)\\]\\[(.*)\\]\\[(.*)\\]\\[(.*)\\]";
	/**
	 * Fields are "::", buffer location, byte count, value, name, definition and description. This
	 * is tested before AT_COMMAND_PATTERN because ".{2}" matches "::" and "(.*)" can span "][", so
	 * an AT match would swallow buffer lines.
	 */
	private static final String BUFFER_COMMAND_PATTERN    = "\\[(::)\\]\\[(.*)\\]\\[(.*)\\]\\[(.*)\\]\\[(.*)\\]\\[(.*)\\]\\[(.*)\\]";
	private static final String CONFIG_HW_COMMAND_PATTERN = "\\[(HARDWARE_VERSION)\\]\\[(.*)\\]\\[(.*)\\]\\[(.*)\\]\\[(.*)\\]";
	private static final String CONFIG_SW_COMMAND_PATTERN = "\\[(SOFTWARE_COMPATABLITY)\\]\\[(.*)\\]\\[(.*)\\]\\[(.*)\\]\\[(.*)\\]";
	private static final String DESCRIPTION_MULTIPLE_NETS = "(.*)\\( ?NET ?= ?([0-9]*) ?\\) ?";
	private static final String REGION_PATTERN            = "\\[(REGION)\\]\\[(.*)\\]";

	/**
	 * "C;" is followed by ";"-separated items. For example "C;Disabled;Enabled" gives the items
	 * "Disabled" and "Enabled".
	 */
	private static final String SETTING_COMBO_PATTERN           = "(C|c);(.+)";
	/**
	 * Layout is optional comma-separated extra values, then min-max, then optional units. For
	 * example "E;0,1,0x10-0xFF;ms" gives extras "0,1,", min "0x10", max "0xFF" and units "ms". Min
	 * and max may also be two-character tokens.
	 */
	private static final String SETTING_NUMBER_PATTERN          = "(E|e) *; *(((0[xX][0-9a-fA-F]+|[0-9]+) *, *)+)? *(0[xX][0-9a-fA-F]+|[0-9]+|[a-zA-Z0-9]{2}) *- *(0[xX][0-9a-fA-F]+|[0-9]+|[a-zA-Z0-9]{2}) *;?(.+)?";
	/**
	 * Layout is min chars, max chars, a supported format and an optional exception value.
	 */
	private static final String SETTING_STRING_PATTERN          = String.format("(S|s) *; *([0-9]+) *; *([0-9]+) *; *(%s) *;?(.*)?", XBeeSettingText.SupportedFormat.getAllValues());
	/**
	 * Matches a bare "S" with optional semicolons. This is tested after SETTING_STRING_PATTERN so
	 * full text definitions are not taken as non-editable.
	 */
	private static final String SETTING_NON_EDITABLE_STRING_PATTERN    = "(S|s) *;*";
	private static final String SETTING_NONE_PATTERN            = String.format("(N|n) *(; *(%s))? *;*", XBeeSettingNoControl.SupportedFormat.getAllValues());
	private static final String SETTING_BUTTON_PATTERN          = "(B|b) *; *([0-9]+) *;?";

	private static final String ITEMS_SEPARATOR = ";";
	private static final String ITEM_START      = "[";
	private static final String ITEM_END        = "]";

	public static final String SPECIAL_CATEGORY_NAME         = "Firmware actions";
	private static final String SPECIAL_CATEGORY_DESCRIPTION = "This firmware allows you to execute the following actions.";
	///////////////////////////////////////////////////////////////////////////////
	//                               Public Methods                              //
	///////////////////////////////////////////////////////////////////////////////
	/**
	 * Generates XML files from MXI definition files in the given installation
	 * path.
	 * 
	 * @param installationPath Installation path where to find the MXI files.
	 * @param overrideExisting Flag to override already generated XML files.
	 *
	 * @throws ParsingException If there was any error parsing MXI files.
	 */
	public static void generateXMLFiles(String installationPath, boolean overrideExisting) throws ParsingException {
		// Null and empty paths are rejected before File is created. A path that does not exist is
		// rejected at 79.
		if (installationPath == null || installationPath.length() == 0)
			throw new ParsingException("Installation path is not valid.");

		File installationDir = new File(installationPath);
		if (!installationDir.exists())
			throw new ParsingException("Installation path is not valid.");

		MXIFirmwareParser.parseDir(installationDir, overrideExisting);
	}

	///////////////////////////////////////////////////////////////////////////////
	//                              Private methods                              //
	///////////////////////////////////////////////////////////////////////////////
	/**
	 * Parses the files included in the given directory looking for MXI files.
	 * If there is any MXI in the given folder an XML will be generated in
	 * the same location. This process will be recursively done to every
	 * folder inside.
	 * 
	 * @param directory        Directory containing the data to process.
	 * @param overrideExisting Flag to override already generated XML files.
	 *
	 * @throws ParsingException If there was any error parsing MXI files.
	 */
	private static void parseDir(File directory, boolean overrideExisting) throws ParsingException {
		// Retrieve the folder list.
		File[] files = directory.listFiles();
		// Not a directory or not readable.
		if (files == null)
			return;
		for (File file : files) {
			// If it is a directory, re-call the method.
			if (file.isDirectory()) {
				// Subdirectories are processed depth-first before the remaining entries of this
				// directory.
				parseDir(file, overrideExisting);
			}
			// If it is a file ending by .mxi extension, parse it.
			else if (file.isFile() && file.getName().toLowerCase().endsWith(".mxi")) {
				// Existing XML output is kept unless overrideExisting is set.
				if (existsXMLFirmware(file) && !overrideExisting)
					continue;
				// Parse the MXI definition.
				XBeeFirmware firmware = MXIFirmwareParser.parseFile(file);
				if (firmware != null) {
					// Write the generated firmware in XML file.
					String mxiPath = file.getAbsolutePath();
					// The check at 111 guarantees a ".mxi" ending in any case, so removing four
					// characters swaps the extension. For example "fw.MXI" becomes "fw.xml".
					File xmlFirmwareFile = new File(mxiPath.substring(0, mxiPath.length() - 4) + ".xml");
					// Modem info is merged in before writing, so the XML includes it.
					firmware = JSONModemFirmwareParser.addModemInfo(firmware);
					XMLFirmwareWriter.writeXMLFirmware(firmware, xmlFirmwareFile);
				}
			}
		}
	}

	/**
	 * Parses the MXI input file and returns the generated firmware.
	 * 
	 * @param input MXI firmware definition file to parse.
	 * 
	 * @return The parsed firmware.
	 *         
	 * @throws ParsingException If there was any error parsing MXIs or the
	 *                          header was not found.
	 */
	public static XBeeFirmware parseFile(File input) throws ParsingException {
		BufferedReader br = null;
		try {
			String line;
			br = new BufferedReader(new FileReader(input)); 

			boolean headerFound = false;
			XBeeFirmware firmware = null;

			String info = "";
			XBeeCategory category = null;
			XBeeCategory subcategory = null;
			XBeeCategory specialCategory = null;
			// True while waiting for a new item; false while joining a multi-line item.
			boolean append = true;
			while (((line = br.readLine()) != null)) {
				if (!headerFound) {
					Pattern headerPattern = Pattern.compile(HEADER_PATTERN);
					Matcher headerMatcher = headerPattern.matcher(line.trim());
					if (headerMatcher.matches()) {
						headerFound = true;
						// The header has nine bracketed fields. Brackets are stripped from the
						// last one because the greedy groups can leave inner brackets in it.
						firmware = new XBeeFirmware(headerMatcher.group(1).trim(), headerMatcher.group(2).trim(),
								headerMatcher.group(3).trim(), headerMatcher.group(4).trim(), headerMatcher.group(5).trim(),
								headerMatcher.group(6).trim(), headerMatcher.group(7).trim(), headerMatcher.group(8).trim(),
								headerMatcher.group(9).trim().replace(ITEM_START, "").replace(ITEM_END, ""));
						firmware.setDefinitionFilePath(input.getAbsolutePath());
					}
					// Every line up to and including the header is consumed here, so nothing
					// before the header is parsed as an item.
					continue; 
				}

				// Text outside brackets is skipped only while waiting for a new item. Once an item
				// is open, every line is joined in, trimmed and with no separator.
				if (!line.trim().startsWith(ITEM_START) && append)
					continue;

				info += line.trim();
				// An item is complete only when the joined text ends in "]". Until then the loop
				// keeps reading lines into info.
				if (!info.endsWith(ITEM_END)) {
					append = false;
					continue;
				}

				// Check categories.
				Pattern categoryPattern = Pattern.compile(CATEGORY_PATTERN);
				Matcher categoryMatcher = categoryPattern.matcher(info);
				if (categoryMatcher.matches()) {
					// Check resources.
					if (category != null) {
						// The [L] group being closed is attached to its enclosing [H] group before
						// a new [H] group starts. Here `subcategory` holds the [H] level and
						// `category` holds the [L] level.
						subcategory.addCategory(category);
						category = null;
					}
					// Top-level groups are added to the firmware only when closed, either by the
					// next [H] item or at end of file, so they keep file order.
					if (subcategory != null)
						firmware.addCategory(subcategory);
					// Generate category.
					subcategory = new XBeeCategory(categoryMatcher.group(1).trim(), categoryMatcher.group(2).trim(),
							null, firmware);
					info = "";
					append = true;
					continue;
				}

				// Check subcategories.
				Pattern subcategoryPattern = Pattern.compile(SUBCATEGORY_PATTERN);
				Matcher subcategoryMatcher = subcategoryPattern.matcher(info);
				if (subcategoryMatcher.matches()) {
					// Check resources.
					if (category != null)
						subcategory.addCategory(category);
					// Generate category.
					category = new XBeeCategory(subcategoryMatcher.group(1).trim(), subcategoryMatcher.group(2).trim(),
							subcategory, firmware);
					info = "";
					append = true;
					continue;
				}

				// Check XCTU commands.
				Pattern xctuCommandPattern = Pattern.compile(XCTU_COMMAND_PATTERN);
				Matcher xctuCommandMatcher = xctuCommandPattern.matcher(info);
				if (xctuCommandMatcher.matches()) {
					// This firmware has 'Firmware actions' settings.
					if (specialCategory == null)
						specialCategory = new XBeeCategory(SPECIAL_CATEGORY_NAME, SPECIAL_CATEGORY_DESCRIPTION, null, firmware);
					// Generate setting. Parse the definition info. AT and XCTU
					// commands have the same definition pattern so we can reuse
					// the same method for the parsing.
					AbstractXBeeSetting setting = parseATCommandSetting(xctuCommandMatcher.group(1).trim(), 
							xctuCommandMatcher.group(2).trim(), xctuCommandMatcher.group(3).trim(), 
							xctuCommandMatcher.group(4).trim(), xctuCommandMatcher.group(5).trim(), 
							specialCategory, firmware);
					// A definition that matched no setting type returns null and is dropped.
					if (setting != null)
						specialCategory.addSetting(setting);
					info = "";
					append = true;
					continue;
				}

				// Check buffer commands.
				Pattern bufferCommandPattern = Pattern.compile(BUFFER_COMMAND_PATTERN);
				Matcher bufferCommandMatcher = bufferCommandPattern.matcher(info);
				if (bufferCommandMatcher.matches()) {
					// Settings attach to the open [L] group if there is one, otherwise to the
					// current [H] group.
					XBeeCategory mainCategory = null;
					if (category != null)
						mainCategory = category;
					else
						mainCategory = subcategory;

					// Check the buffer location and bytes number.
					if (!ParsingUtils.isInteger(bufferCommandMatcher.group(2).trim())
							|| !ParsingUtils.isInteger(bufferCommandMatcher.group(3).trim())) {
						info = "";
						append = true;
						continue;
					}
					// Generate setting. Parse the definition info.
					AbstractXBeeSetting setting = parseBufferCommandSetting(
							bufferCommandMatcher.group(4).trim(), bufferCommandMatcher.group(5).trim(),
							bufferCommandMatcher.group(6).trim(), bufferCommandMatcher.group(7).trim(),
							bufferCommandMatcher.group(2).trim(), bufferCommandMatcher.group(3).trim(), mainCategory, firmware);
					if (setting != null)
						mainCategory.addSetting(setting);
					info = "";
					append = true;
					continue;
				}
				
				// Check AT commands.
				Pattern atCommandPattern = Pattern.compile(AT_COMMAND_PATTERN);
				Matcher atCommandMatcher = atCommandPattern.matcher(info);
				
				if (atCommandMatcher.matches()) {
					XBeeCategory mainCategory = null;
					if (category != null)
						mainCategory = category;
					else
						mainCategory = subcategory;
					// Generate setting.
					int netNumber = 1;
					String label = atCommandMatcher.group(5).trim();
					Pattern multipleNetPattern = Pattern.compile(DESCRIPTION_MULTIPLE_NETS);
					Matcher multipleNetMatcher = multipleNetPattern.matcher(label);
					// A trailing "(NET=n)" is removed from the description and becomes the net
					// number. For example "Address ( NET = 2 ) " gives the label "Address " (not
					// trimmed) and net 2. "(NET=)" or too many digits fail parseInt and fall back
					// to net 1.
					if (multipleNetMatcher.matches()) {
						label = multipleNetMatcher.group(1);
						try {
							netNumber = Integer.parseInt(multipleNetMatcher.group(2));
						} catch (NumberFormatException e) {
							netNumber = 1;
						}
					}
					// Parse the definition info.
					AbstractXBeeSetting setting = parseATCommandSetting(atCommandMatcher.group(1).trim(), 
							atCommandMatcher.group(2).trim(), atCommandMatcher.group(3).trim(), 
							atCommandMatcher.group(4).trim(), label, mainCategory, firmware, netNumber);
					if (setting != null)
						mainCategory.addSetting(setting);
					info = "";
					append = true;
					continue;
				}
				
				// Check configuration hardware commands.
				Pattern configurationHardwareCommandPattern = Pattern.compile(CONFIG_HW_COMMAND_PATTERN);
				Matcher configurationHardwareCommandMatcher = configurationHardwareCommandPattern.matcher(info);
				if (configurationHardwareCommandMatcher.matches()) {
					ConfigurationCommand configurationHardwareCommand = null;
					// If the name is blank or any of the three numbers doesn't pass isInteger,
					// only the command name is recorded.
					if (configurationHardwareCommandMatcher.group(2) == null 
							|| configurationHardwareCommandMatcher.group(2).trim().length() <= 0
							|| !ParsingUtils.isInteger(configurationHardwareCommandMatcher.group(3))
							|| !ParsingUtils.isInteger(configurationHardwareCommandMatcher.group(4))
							|| !ParsingUtils.isInteger(configurationHardwareCommandMatcher.group(5))) {
						// There is no configuration information.
						configurationHardwareCommand = new ConfigurationCommand("HARDWARE_VERSION", firmware);
					} else {
						configurationHardwareCommand = new ConfigurationCommand("HARDWARE_VERSION", 
								configurationHardwareCommandMatcher.group(2).trim(), 
								Integer.parseInt(configurationHardwareCommandMatcher.group(3).trim()),
								Integer.parseInt(configurationHardwareCommandMatcher.group(4).trim()),
								Integer.parseInt(configurationHardwareCommandMatcher.group(5).trim()), firmware);
					}
					firmware.addConfigurationCommand(configurationHardwareCommand);
					info = "";
					append = true;
					continue;
				}
				
				// Check configuration software commands.
				Pattern configurationSoftwareCommandPattern = Pattern.compile(CONFIG_SW_COMMAND_PATTERN);
				Matcher configurationSoftwareCommandMatcher = configurationSoftwareCommandPattern.matcher(info);
				if (configurationSoftwareCommandMatcher.matches()) {
					ConfigurationCommand configurationSoftwareCommand = null;
					// Same rule as for HARDWARE_VERSION: incomplete or non-numeric fields record
					// only the command name.
					if (configurationSoftwareCommandMatcher.group(2) == null 
							|| configurationSoftwareCommandMatcher.group(2).trim().length() <= 0
							|| !ParsingUtils.isInteger(configurationSoftwareCommandMatcher.group(3))
							|| !ParsingUtils.isInteger(configurationSoftwareCommandMatcher.group(4))
							|| !ParsingUtils.isInteger(configurationSoftwareCommandMatcher.group(5))) {
						// There is no configuration information.
						configurationSoftwareCommand = new ConfigurationCommand("SOFTWARE_COMPATABLITY", firmware);
					} else {
						configurationSoftwareCommand = new ConfigurationCommand("SOFTWARE_COMPATABLITY", 
								configurationSoftwareCommandMatcher.group(2).trim(), 
								Integer.parseInt(configurationSoftwareCommandMatcher.group(3).trim()),
								Integer.parseInt(configurationSoftwareCommandMatcher.group(4).trim()),
								Integer.parseInt(configurationSoftwareCommandMatcher.group(5).trim()), firmware);
					}
					firmware.addConfigurationCommand(configurationSoftwareCommand);
					info = "";
					append = true;
					continue;
				}

				// Check region information.
				Pattern regionPattern = Pattern.compile(REGION_PATTERN);
				Matcher regionMatcher = regionPattern.matcher(info);
				if (regionMatcher.matches()) {
					// The region text is stored without trimming.
					firmware.setRegion(regionMatcher.group(2));
					info = "";
					append = true;
					continue;
				}
			}
			// Check categories to add.
			if (category != null)
				subcategory.addCategory(category);
			if (subcategory != null)
				firmware.addCategory(subcategory);
			// The "Firmware actions" category is always added last, after all regular categories.
			if (specialCategory != null)
				firmware.addCategory(specialCategory);
			// Check header.
			if (firmware == null)
				throw new ParsingException("Error parsing file '" + input.getName() + "': Header not found");
			return firmware;
		} catch (FileNotFoundException e) {
			// Both I/O failures are wrapped in ParsingException; the reader is closed in finally
			// either way.
			throw new ParsingException(e, "Error parsing file '" + input.getName());
		} catch (IOException e) {
			throw new ParsingException(e, "Error parsing file '" + input.getName());
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				// Ignore this exception.
			}
		}
	}

	/**
	 * Parses the attributes of a definition that is defined by AT commands 
	 * pattern.
	 * 
	 * @param command       The command name.
	 * @param value         The command value.
	 * @param name          The command name.
	 * @param definition    The command definition.
	 * @param description   The command description.
	 * @param category      The category the setting belongs to.
	 * @param firmware      The firmware the setting belongs to.
	 * 
	 * @return Generated AT command setting.
	 */
	private static AbstractXBeeSetting parseATCommandSetting(String command, String value, String name, 
			String definition, String description, XBeeCategory category, XBeeFirmware firmware) {
		// XCTU action commands always use net number 1.
		return parseCommandSetting(command, value, name, definition, description, null,
				null, category, firmware, 1);
	}

	/**
	 * Parses the attributes of a definition that is defined by AT commands 
	 * pattern.
	 * 
	 * @param command       The command name.
	 * @param value         The command value.
	 * @param name          The command name.
	 * @param definition    The command definition.
	 * @param description   The command description.
	 * @param category      The category the setting belongs to.
	 * @param firmware      The firmware the setting belongs to.
	 * @param netNumber     The associated net number, if any.
	 * 
	 * @return Generated AT command setting.
	 */
	private static AbstractXBeeSetting parseATCommandSetting(String command, String value, String name, 
			String definition, String description, XBeeCategory category, XBeeFirmware firmware, int netNumber) {
		return parseCommandSetting(command, value, name, definition, description, null,
				null, category, firmware, netNumber);
	}
	
	/**
	 * Parses the attributes of a definition that is defined by buffer commands 
	 * pattern.
	 * 
	 * @param value          The command value.
	 * @param name           The command name.
	 * @param definition     The command definition.
	 * @param description    The command description.
	 * @param bufferLocation The command buffer location.
	 * @param bytesNumber    The command number of bytes.
	 * @param category       The category the setting belongs to.
	 * @param firmware       The firmware the setting belongs to.
	 * 
	 * @return Generated Buffer command setting.
	 */
	private static AbstractXBeeSetting parseBufferCommandSetting(String value, String name,
			String definition, String description, String bufferLocation, String bytesNumber,
			XBeeCategory category, XBeeFirmware firmware) {
		// A null command selects the setting constructors that have no command argument.
		return parseCommandSetting(null, value, name, definition,
				description, bufferLocation, bytesNumber, category, firmware, 1);
	}

	/**
	 * Parses the attributes of a definition that is defined by AT commands or
	 * buffer commands pattern.
	 * 
	 * @param command        The command name.
	 * @param value          The command value.
	 * @param name           The command name.
	 * @param definition     The command definition.
	 * @param description    The command description.
	 * @param bufferLocation The command buffer location.
	 * @param bytesNumber    The command number of bytes.
	 * @param category       The category the setting belongs to.
	 * @param firmware       The firmware the setting belongs to.
	 * 
	 * @return Generated AT or Buffer command setting.
	 */
	private static AbstractXBeeSetting parseCommandSetting(String command, String value,
			String name, String definition, String description, String bufferLocation, String bytesNumber,
			XBeeCategory category, XBeeFirmware firmware, int netNumber) {
		AbstractXBeeSetting setting = null;
		boolean foundType = false;
		
		// Check combo pattern.
		Pattern settingComboPattern = Pattern.compile(SETTING_COMBO_PATTERN);
		// Definition types are tried in a fixed order: combo, number, string, non-editable string,
		// none, button. The first match wins. A definition matching none of them yields null,
		// which callers drop.
		Matcher settingComboMatcher = settingComboPattern.matcher(definition);
		if (settingComboMatcher.matches()) {
			foundType = true;
			// AT command.
			value = refactorNumericValue(value);
			if (command != null)
				setting = new XBeeSettingCombo(command, name, description, value, category, firmware, netNumber);
			else
				// Buffer command.
				setting = new XBeeSettingCombo(name, description, value, category, firmware, netNumber);
			// Set combo items.
			String[] comboItems = settingComboMatcher.group(2).split(ITEMS_SEPARATOR);
			for (String item : comboItems) {
				((XBeeSettingCombo) setting).addItem(item.trim());
			}
		}

		// Check edit numeric field pattern.
		if (!foundType) {
			Pattern settingNumberPattern = Pattern.compile(SETTING_NUMBER_PATTERN);
			Matcher settingNumberMatcher = settingNumberPattern.matcher(definition);
			if (settingNumberMatcher.matches()) {
				foundType = true;
				// AT command.
				value = refactorNumericValue(value);
				if (command != null)
					setting = new XBeeSettingNumber(command, name, description, value, category, firmware, netNumber);
				else
					// Buffer command.
					setting = new XBeeSettingNumber(name, description, value, category, firmware, netNumber);
				// Set numeric field range.
				String min = settingNumberMatcher.group(5).trim();
				String max = settingNumberMatcher.group(6).trim();
				// Only hex-prefixed or integer bounds are normalized. Two-character tokens such as
				// "ZZ" are kept verbatim.
				if (min.toLowerCase().startsWith("0X".toLowerCase()) || ParsingUtils.isInteger(min))
					min = refactorNumericValue(min);
				if (max.toLowerCase().startsWith("0X".toLowerCase()) || ParsingUtils.isInteger(max))
					max = refactorNumericValue(max);
				Range range = new Range(min, max);
				((XBeeSettingNumber) setting).addRange(range);
				// Units are not mandatory.
				if (settingNumberMatcher.group(7) != null) {
					((XBeeSettingNumber) setting).setUnits(settingNumberMatcher.group(7).trim());
				}
				// Group 2 is null when no extra values precede the range. Blank pieces are skipped
				// at 512 and each extra value is normalized like the range, e.g. "10" becomes
				// "0xa".
				if (settingNumberMatcher.group(2) != null) {
					ArrayList<String> additionalValues = new ArrayList<String>();
					// Additional values.
					String[] globalAdditionalValues = settingNumberMatcher.group(2).split(",");
					for (String additionalValue : globalAdditionalValues) {
						if (additionalValue.trim().length() > 0) {
							additionalValue = refactorNumericValue(additionalValue.trim());
							additionalValues.add(additionalValue);
						}
					}
					((XBeeSettingNumber) setting).setAdditionalValues(additionalValues);
				}
			}
		}

		// Check string edit field pattern.
		if (!foundType) {
			Pattern settingStringPattern = Pattern.compile(SETTING_STRING_PATTERN);
			Matcher settingStringMatcher = settingStringPattern.matcher(definition);
			if (settingStringMatcher.matches()) {
				foundType = true;
				// AT command.
				if (command != null)
					setting = new XBeeSettingText(command, name, description, value, category, firmware, netNumber);
				else
					// Buffer command.
					setting = new XBeeSettingText(name, description, value, category, firmware, netNumber);
				// Set string field number of chars.
				if (ParsingUtils.isInteger(settingStringMatcher.group(2).trim()))
					((XBeeSettingText) setting).setMinChars(Integer.parseInt(settingStringMatcher.group(2).trim()));
				if (ParsingUtils.isInteger(settingStringMatcher.group(3).trim()))
					((XBeeSettingText) setting).setMaxChars(Integer.parseInt(settingStringMatcher.group(3).trim()));
				// Check format pattern, which is optional.
				if (settingStringMatcher.group(4) != null) {
					// The lookup key is upper-cased, so the format in the MXI is case-insensitive.
					XBeeSettingText.SupportedFormat format = XBeeSettingText.SupportedFormat.get(
							settingStringMatcher.group(4).toUpperCase().trim());
					if (format == null) {
						// Fall back to ASCII when the format is unknown.
						format = XBeeSettingText.SupportedFormat.ASCII;
					}
					((XBeeSettingText) setting).setFormat(format.getFormat());
				}
				// Only in text values.
				if (settingStringMatcher.group(5) != null) {
					((XBeeSettingText) setting).setExceptionValue(settingStringMatcher.group(5).trim());
				}
			}
		}

		// Check non-editable string field pattern.
		if (!foundType && Pattern.compile(SETTING_NON_EDITABLE_STRING_PATTERN).matcher(definition).matches()) {
			foundType = true;
			// AT command.
			if (command != null)
				setting = new XBeeSettingNoControl(command, name, description, value, category, firmware, netNumber);
			else
				// Buffer command.
				setting = new XBeeSettingNoControl(name, description, value, category, firmware, netNumber);
			((XBeeSettingNoControl) setting).setFormat(Format.ASCII);
		}

		// Check none pattern.
		if (!foundType) {
			Pattern settingNonePattern = Pattern.compile(SETTING_NONE_PATTERN);
			Matcher settingNoneMatcher = settingNonePattern.matcher(definition);
			if (settingNoneMatcher.matches()) {
				foundType = true;
				// AT command.
				if (command != null)
					setting = new XBeeSettingNoControl(command, name, description, value, category, firmware, netNumber);
				else
					// Buffer command.
					setting = new XBeeSettingNoControl(name, description, value, category, firmware, netNumber);
				// Format is optional.
				if (settingNoneMatcher.group(3) != null) {
					XBeeSettingNoControl.SupportedFormat format = XBeeSettingNoControl.SupportedFormat.get(
							settingNoneMatcher.group(3).toUpperCase().trim());
					// An unknown format is ignored here, unlike text fields, which fall back to
					// ASCII.
					if (format != null) {
						((XBeeSettingNoControl) setting).setFormat(format.getFormat());
					}
				}
			}
		}

		// Check button pattern.
		if (!foundType) {
			Pattern settingButtonPattern = Pattern.compile(SETTING_BUTTON_PATTERN);
			Matcher settingButtonMatcher = settingButtonPattern.matcher(definition);
			if (settingButtonMatcher.matches()) {
				foundType = true;
				// Buttons take no command or value, only the function number.
				setting = new XBeeSettingButton(name, description, category, firmware, netNumber);
				// Set button function number.
				if (ParsingUtils.isInteger(settingButtonMatcher.group(2).trim())) {
					((XBeeSettingButton) setting).setFunctionNumber(
							Integer.parseInt(settingButtonMatcher.group(2).trim()));
				}
			}
		}

		// Set buffer location and bytes number, if any.
		if (setting != null && bufferLocation != null) {
			// bufferLocation and bytesNumber are non-null only for buffer commands. The caller
			// passes them only after ParsingUtils.isInteger accepted both.
			setting.setBufferLocation(Integer.parseInt(bufferLocation));
		}
		if (setting != null && bytesNumber != null) {
			setting.setBytesNumber(Integer.parseInt(bytesNumber));
		}

		return setting;
	}
	
	private static boolean existsXMLFirmware(File mxiFile) {
		String mxiPath = mxiFile.getAbsolutePath();
		// This must build the same path as the XML written in parseDir, or the skip check would
		// miss existing files.
		File xmlFile = new File(mxiPath.substring(0, mxiPath.length() - 4) + ".xml");
		if (xmlFile.exists())
			return true;
		return false;
	}

	/**
	 * Refactors the given numeric value by switching the decimal value to
	 * hexadecimal and prefixing it with a lower case '0x' when it has no
	 * hexadecimal prefix.
	 * 
	 * @param value The string value to refactor.
	 * 
	 * @return The refactored value.
	 */
	private static String refactorNumericValue(String value) {
		String numericValue = value;
		if (value == null || value.length() <= 0)
			return numericValue;
		// Decimal input is re-encoded as hex, e.g. "16" becomes "0x10" and "255" becomes "0xff".
		// Input without a prefix that isn't decimal only gets "0x" prepended, so "A" becomes
		// "0xA". Input that already has a prefix is returned as is, in either case ("0X1F" stays
		// "0X1F"), because new Integer rejects the prefix. Null and empty input are returned
		// unchanged.
		if (!value.toUpperCase().startsWith("0X"))
			numericValue = "0X".toLowerCase() + numericValue;
		try {
			// Check if the value is decimal.
			int decimal = new Integer(value);
			numericValue = "0X".toLowerCase() + Integer.toHexString(decimal);
		} catch (NumberFormatException e) {
			// Ignore this error.
		}
		return numericValue;
	}
}
