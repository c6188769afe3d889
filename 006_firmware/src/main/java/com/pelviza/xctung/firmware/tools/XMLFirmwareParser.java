package com.pelviza.xctung.firmware.tools;

import com.pelviza.xctung.firmware.FirmwareAddon;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.listeners.ResourcesParseListener;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.ConfigurationCommand;
import com.pelviza.xctung.firmware.models.DisplayPolicy;
import com.pelviza.xctung.firmware.models.Format;
import com.pelviza.xctung.firmware.models.ModemFileInfo;
import com.pelviza.xctung.firmware.models.ModemVersionNote;
import com.pelviza.xctung.firmware.models.Range;
import com.pelviza.xctung.firmware.models.XBeeCategory;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeSettingButton;
import com.pelviza.xctung.firmware.models.XBeeSettingCombo;
import com.pelviza.xctung.firmware.models.XBeeSettingNoControl;
import com.pelviza.xctung.firmware.models.XBeeSettingNumber;
import com.pelviza.xctung.firmware.models.XBeeSettingText;
import com.pelviza.xctung.firmware.utils.MXIHardwareVersionDictionary;
import com.pelviza.xctung.firmware.utils.ParsingUtils;
import com.pelviza.xctung.firmware.utils.XMLFirmwareConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.runtime.IProgressMonitor;
import org.xml.sax.SAXException;

/**
 * Parses the XML firmware definition files.
 *
 * @see {@link XMLFirmwareConstants}
 */
public class XMLFirmwareParser implements XMLFirmwareConstants {

	// Constants.

	public static final String DEFAULT_XCTU_PATH = "C:/Program Files/Digi/XCTU/"; //$NON-NLS-1$
	
	// Static variables.

	private static final String ERROR_INVALID_PATH = "Radio firmware path is not valid."; //$NON-NLS-1$
	private static final String ERROR_INVALID_XML_CONTENTS = "Invalid XML contents in file '%s': %s"; //$NON-NLS-1$

	/** 
	  * Message indicating that the '<firmwares>' tag could not be found.
	  */
	private static final String MSG_FIRMWARES_NOT_FOUND = "TAG '<firmwares>' couldn't be found."; //$NON-NLS-1$
	/**
	 * Also used when no definition file matches a requested firmware file name.
	 */
	private static final String ERROR_FIRMWARE_NOT_FOUND = "Could not find any firmware item in the XML file."; //$NON-NLS-1$
	

	// Methods.

	/**
	 * Explores the XML definition files from the provided path and generates
	 * the list of XBee firmwares from those files.
	 * 
	 * <p>The path must point to a directory, and it will be explored
	 * recursively looking for definition files.</p>
	 * 
	 * <p>Unless {@code parseDetails} is {@code true}, this method does <b>not</b>
	 * populate the rest of remaining information of each {@code XBeeFirmware}
	 * in the firmwares list. In order to do so, please call
	 * {@link #parseFirmwareContents(XBeeFirmware)} on the desired
	 * {@code XBeeFirmware} instances.</p>
	 * 
	 * @param path The XML definition files directory path.
	 * @param parseDetails {@code true} if the XBeeFirmwares list should parse the 
	 * rest of remaining information of each firmware.
	 * @param monitor {@code IProgressMonitor}
	 * 
	 * @return The list of firmwares, {@code null} if a directory could not be listed.
	 * 
	 * @throws ParsingException If the path does not exist or a file could not be parsed.
	 * 
	 * @see #parseFile(File, boolean)
	 * @see #parseFirmwareContents(XBeeFirmware)
	 * @see #parseXMLFilesWithListener(String, String, boolean, ResourcesParseListener)
	 * @see XBeeFirmware
	 */
	public static ArrayList<XBeeFirmware> parseXMLFiles(String path, boolean parseDetails, IProgressMonitor monitor) throws ParsingException {
		File dir = new File(path);

		// A missing path is an error here. The listener variant creates the directory instead.
		if (!dir.exists())
			throw new ParsingException(ERROR_INVALID_PATH);

		return parseDir(dir, parseDetails, monitor);
	}
	
	/**
	 * Explores the XML definition files from the provided path and generates
	 * the list of XBee firmwares from those files.
	 * 
	 * <p>The path must point to a directory, and it will be explored
	 * recursively looking for definition files. The directory is created
	 * if it does not exist.</p>
	 * 
	 * <p>Unless {@code parseDetails} is {@code true}, this method does <b>not</b>
	 * populate the rest of remaining information of each {@code XBeeFirmware}
	 * in the firmwares list. In order to do so, please call
	 * {@link #parseFirmwareContents(XBeeFirmware)} on the desired
	 * {@code XBeeFirmware} instances.</p>
	 * 
	 * @param path The XML definition files directory path.
	 * @param localTableFileName The file name associated to the local file table used in cache.
	 * @param parseDetails {@code true} if the XBeeFirmwares list should parse the 
	 * rest of remaining information of each firmware.
	 * @param listener {@code ResourcesParseListener} for receiving information about the parsing progress.
	 * 
	 * @return The list of firmwares, {@code null} if a directory could not be listed.
	 * 
	 * @throws ParsingException If a file could not be parsed.
	 * 
	 * @see #parseFile(File, boolean)
	 * @see #parseFirmwareContents(XBeeFirmware)
	 * @see #parseXMLFiles(String, boolean, IProgressMonitor)
	 * @see XBeeFirmware
	 */
	public static ArrayList<XBeeFirmware> parseXMLFilesWithListener(String path, String localTableFileName, boolean parseDetails, 
			ResourcesParseListener listener) throws ParsingException {
		File dir = new File(path);

		// Unlike parseXMLFiles, a missing directory is created here instead of raising an error.
		if (!dir.exists())
			dir.mkdirs();
		
		// The total is counted only when the listener has none yet, so a caller can preset a total
		// that spans several directories.
		if (listener != null) {
			if (listener.getTotalWork() == 0)
				listener.setTotalWork(getNumberOfFilesToParse(dir));
		}
		
		return parseDirWithListener(dir, localTableFileName, parseDetails, listener);
	}
	
	/**
	 * Explores the given directory searching for firmware definition files.
	 * 
	 * @param dirFolder The directory to search in.
	 * @param parseDetails {@code true} to parse the rest of information of each firmware.
	 * @param progressMonitor Monitor notified for each parsed file, may be {@code null}.
	 * 
	 * @return The list of {@code XBeeFirmware} generated from the 
	 * 		   definition files found within the directory and its
	 * 		   subdirectories.
	 * 
	 * @see FirmwareAddon#getLocalTableFileName()
	 * @see XBeeFirmware
	 */
	private static ArrayList<XBeeFirmware> parseDir(File dirFolder, boolean parseDetails, IProgressMonitor progressMonitor) throws ParsingException {
		ArrayList<XBeeFirmware> firmwareList = new ArrayList<XBeeFirmware>();

		File files[] = dirFolder.listFiles();
		// A directory that cannot be listed makes the whole call return null. A failure in any
		// subdirectory discards everything collected so far.
		if (files == null) 
			return null;
		
		for (File file : files) {
			if (file.isDirectory()) {
				ArrayList<XBeeFirmware> fwList = parseDir(file, parseDetails, progressMonitor);
				if (fwList == null) 
					return null;
				
				firmwareList.addAll(fwList);
			} else if (file.isFile() && file.getName().toLowerCase().endsWith(".xml")
					&& !file.getName().toLowerCase().equals(FirmwareAddon.getLocalTableFileName().toLowerCase())) {
				ArrayList<XBeeFirmware> fwList = parseFile(file, parseDetails);
				if (progressMonitor != null)
					progressMonitor.worked(1);
					
				if (fwList == null) 
					return null;
				
				firmwareList.addAll(fwList);
			}
		}
		return firmwareList;
	}
	
	/**
	 * Explores the given directory searching for firmware definition files.
	 * 
	 * @param dirFolder The directory to search in.
	 * @param localTableFileName The file name of the local file table, which is skipped.
	 * @param parseDetails {@code true} to parse the rest of information of each firmware.
	 * @param listener Listener notified for each parsed file, may be {@code null}.
	 * 
	 * @return The list of {@code XBeeFirmware} generated from the 
	 * 		   definition files found within the directory and its
	 * 		   subdirectories.
	 * 
	 * @see XBeeFirmware
	 */
	private static ArrayList<XBeeFirmware> parseDirWithListener(File dirFolder, String localTableFileName, 
			boolean parseDetails, ResourcesParseListener listener) throws ParsingException {
		ArrayList<XBeeFirmware> firmwareList = new ArrayList<XBeeFirmware>();

		File files[] = dirFolder.listFiles();
		if (files == null) 
			return null;
		
		for (File file : files) {
			if (file.isDirectory()) {
				ArrayList<XBeeFirmware> fwList = parseDirWithListener(file, localTableFileName, parseDetails, listener);
				if (fwList == null) 
					return null;
				
				firmwareList.addAll(fwList);
			} else if (file.isFile() && file.getName().toLowerCase().endsWith(".xml")
					&& !file.getName().toLowerCase().equals(localTableFileName.toLowerCase())) {
				ArrayList<XBeeFirmware> fwList = parseFile(file, parseDetails);
				if (listener != null) {
					listener.setCurrentProgress(listener.getCurrentProgress() + 1);  
					// Integer percentage of files done: the 3rd file out of 8 reports 300 / 8 =
					// 37.
					listener.updateProgress((listener.getCurrentProgress() * 100) / listener.getTotalWork());
				}
					
				if (fwList == null) 
					return null;
				
				firmwareList.addAll(fwList);
			}
		}
		return firmwareList;
	}
	
	/**
	 * Retrieves the number of firmware definition files under the indicated directory.
	 * 
	 * @param dirFolder The directory to get the number of files from.
	 * 
	 * @return The number of firmware definition file under the indicated directory.
	 */
	public static int getNumberOfFilesToParse(File dirFolder) {
		int number = 0;
		
		File files[] = dirFolder.listFiles();
		if (files == null) 
			return 0;
		
		// Uses the same file filter as parseDir, so the count matches the number of files parsed.
		// Directories that cannot be listed add nothing.
		for (File file : files) 
			if (file.isDirectory()) 
				number += getNumberOfFilesToParse(file);
			else if (file.isFile() && file.getName().toLowerCase().endsWith(".xml")
					&& !file.getName().toLowerCase().equals(FirmwareAddon.getLocalTableFileName().toLowerCase())) 
				number++;
		
		return number;
	}

	/**
	 * Explores the given XML definition file and generates the list of
	 * {@code XBeeFirmware} from its contents.
	 * 
	 * @param file The XML definition file to parse.
	 * @param parseDetails {@code true} to parse the categories and configuration
	 * 		   commands of each firmware.
	 * 
	 * @return The list of {@code XBeeFirmware} generated from the contents of 
	 * 		   the given XML definition file.
	 * 
	 * @throws ParsingException If the file contents are not valid or
	 * 							it has no firmware items.
	 *
	 * @see XBeeFirmware
	 */
	public static ArrayList<XBeeFirmware> parseFile(File file, boolean parseDetails) throws ParsingException {
		SAXReader reader = new SAXReader();
		// Don't resolve external entities.
		try {
			// Turns off external entities and external DTD loading while the definition file is
			// read. A parser that does not recognize a feature throws SAXException, which is
			// ignored, and reading continues with that parser's defaults.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// The underlying parser doesn't support these features.
		}

		Document document;
		ArrayList<XBeeFirmware> firmwares = new ArrayList<XBeeFirmware>();
		try {
			 // Read definition file from given path.
			document = reader.read(file);
			
			// Get root element
			Element rootElement = document.getRootElement();
			// The root is checked by name only; any other root element makes the whole file
			// invalid.
			if (rootElement == null || !rootElement.getName().equals("firmwares")) {
				throw new ParsingException(
						String.format(ERROR_INVALID_XML_CONTENTS, file.getPath(), MSG_FIRMWARES_NOT_FOUND));				
			}
			
			// Get the firmwares section.
			@SuppressWarnings("unchecked")
			List<Element> elements = rootElement.elements("firmware");
			// A root with no firmware children is an error, unlike a root whose firmware entries
			// are all skipped.
			if (elements == null || elements.size() == 0)
				throw new ParsingException(ERROR_FIRMWARE_NOT_FOUND);

			for (Element element : elements) {
				String fwVersion = element.attributeValue("fw_version");
				// Entries without fw_version, or missing any of the eight required children below,
				// are skipped without error. A file whose entries are all skipped therefore yields
				// an empty list, not an exception.
				if (fwVersion == null)
					continue;
				
				if (element.element("family") == null 
						|| element.element("product_name") == null
						|| element.element("hw_version") == null 
						|| element.element("compatibility_number") == null
						|| element.element("config_buffer_loc") == null
						|| element.element("flash_page_size") == null
						|| element.element("crc_buffer_len") == null
						|| element.element("function") == null)
					continue;
				
				String family = element.element("family").getText();
				String productName = element.element("product_name").getText();
				String hwVersion = element.element("hw_version").getText();
				// Digits-only values are prefixed as they stand, not converted from decimal: "12"
				// becomes "0x12" and "5" becomes "0x05". Values that already start with "0x" in
				// any case are kept, and any other text is looked up upper-cased in
				// MXIHardwareVersionDictionary.
				if (!hwVersion.toUpperCase().startsWith("0X")) {
					if (!ParsingUtils.isInteger(hwVersion)) {
						hwVersion = MXIHardwareVersionDictionary.DICTIONARY.get(hwVersion.toUpperCase());
					} else {
						if (hwVersion.length() > 1)
							hwVersion = "0x" + hwVersion;
						else
							hwVersion = "0x0" + hwVersion;
					}
				}
				
				String compatibilityNumber = element.element("compatibility_number").getText();
				String configBufferLoc = element.element("config_buffer_loc").getText();
				String flashPageSize = element.element("flash_page_size").getText();
				String crcBufferLen = element.element("crc_buffer_len").getText();
				String function = element.element("function").getText();
				// Used whenever the entry has no region tag.
				String region = "99";
				
				if (element.element("region") != null)
					region = element.element("region").getText();
				
				XBeeFirmware fw = new XBeeFirmware(family, productName, hwVersion, 
						compatibilityNumber, fwVersion, configBufferLoc, 
						flashPageSize, crcBufferLen, function);
				fw.setRegion(region);
			
				// parseFirmwareContents reopens the file through this absolute path, so it has to
				// be stored before the firmware is returned.
				fw.setDefinitionFilePath(file.getAbsolutePath());
				
				if (element.element("modem") != null) {
					Element modemElement = element.element("modem");
					if (modemElement.element("modem_version") != null) {
						Element modemVersionElement = modemElement.element("modem_version");
						fw.setModemVersion(modemVersionElement.getText());
						
						if (modemVersionElement.attribute("format") != null)
							fw.setIsModemVersionInRegexFormat(modemVersionElement.attributeValue("format").equals("regex"));
						
						if (modemElement.element("modem_url") != null)
							fw.setModemURL(modemElement.element("modem_url").getText());
						
						// Only read when the modem tag has a modem_version child; the same tag is
						// ignored under modem_usb.
						if (element.element("supports_packaged_updates") != null) {
							// An empty tag counts as true. Any other text goes through
							// Boolean.parseBoolean, so only "true", in any case, gives true.
							fw.setSupportsPackagedUpdate((element.element("supports_packaged_updates").getText().isEmpty() ? true
								: Boolean.parseBoolean(element.element("supports_packaged_updates").getText())));
						}
					}
					// File infos are read even when no modem_version child exists, and then an
					// empty list is stored.
					fw.setModemFileInfos(getModemFileInfos(modemElement));
				}
				
				// Handled after the plain modem tag, so when both are present the USB modem
				// version, regex flag, URL and file infos replace the ones set above.
				if (element.element("modem_usb") != null) {
					Element modemUsbElement = element.element("modem_usb");
					if (modemUsbElement.element("modem_version") != null) {
						Element modemVersionElement = modemUsbElement.element("modem_version");
						fw.setSupportsUsbModemUpdate(true);
						fw.setModemVersion(modemVersionElement.getText());
						
						if (modemVersionElement.attribute("format") != null)
							fw.setIsModemVersionInRegexFormat(modemVersionElement.attributeValue("format").equals("regex"));
						
						if (modemUsbElement.element("modem_url") != null)
							fw.setModemURL(modemUsbElement.element("modem_url").getText());
					}
					fw.setModemFileInfos(getModemFileInfos(modemUsbElement));
				}
				
				if (element.element("bootloader_version") != null)
					fw.setBootloaderVersion(element.element("bootloader_version").getText());
				
				if (element.element("update_timeout_ms") != null)
					try {
						// Text that is not a whole number is ignored, and the firmware keeps
						// whatever timeout it already had.
						fw.setUpdateTimeout(Long.parseLong(element.element("update_timeout_ms").getText()));
					} catch (NumberFormatException exc) {}
					
				
				if (element.element("gating_version") != null)
					fw.setGatingVersion(element.element("gating_version").getText());

				if (element.element("min_xctu_version") != null)
					fw.setMinXctuVersion(element.element("min_xctu_version").getText());
				
				if (element.element("min_xbee_studio_version") != null)
					fw.setMinXbeeStudioVersion(element.element("min_xbee_studio_version").getText());
				
				if (element.element("regulatory") != null)
					fw.setRegulatory(Boolean.parseBoolean(element.element("regulatory").getText()));
				
				// Without details the firmware is stored uninitialized. Categories and
				// configuration commands are loaded later by parseFirmwareContents, which finds
				// the entry again through the stored file path and fw_version.
				if (!parseDetails) {
					firmwares.add(fw);
					continue;
				}
				
				fw.setInitialized(true);
				
				// Get the firmware's categories.
				Element categoriesElement = element.element("categories");
				if (categoriesElement != null) {
					// A null parent marks these as top-level categories.
					ArrayList<XBeeCategory> categories = parseCategories(categoriesElement, null, fw); // only main categories

					if (categories != null && categories.size() > 0)
						fw.setCategories(categories);
				}
				//Get the Config Commands.
				Element configCommandsElement = element.element("config_commands");
				if (configCommandsElement != null) {
					ArrayList<ConfigurationCommand> configList = parseConfigurationCommands(configCommandsElement, fw);

					if (configList != null && configList.size() > 0)
						fw.setConfigurationCommands(configList);
				}

				// Store the resulting firmware in the list.
				firmwares.add(fw);
			}
			return firmwares;

		} catch(DocumentException e) {
			throw new ParsingException(String.format(ERROR_INVALID_XML_CONTENTS, file.getPath(), e.getMessage()));
		}
	}
	
	/**
	 * Fills the categories and configuration commands of the given firmware.
	 * 
	 * @param firmware The firmware to fill.
	 * 
	 * @see XBeeFirmware
	 */
	public static void parseFirmwareContents(XBeeFirmware firmware) throws ParsingException {

		File file = new File(firmware.getDefinitionFileLocation());
		SAXReader reader = new SAXReader();
		// Don't resolve external entities.
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// The underlying parser doesn't support these features.
		}
		Document document;

		// The flag is set before the file is read, so the firmware stays marked initialized even
		// when reading throws or no entry matches.
		firmware.setInitialized(true);
		try {
			 // Read definition file from given path.
			document = reader.read(file);
			
			// Get root element
			Element rootElement = document.getRootElement();
			if (rootElement == null || !rootElement.getName().equals("firmwares"))
				throw new ParsingException(
						String.format(ERROR_INVALID_XML_CONTENTS, file.getPath(), MSG_FIRMWARES_NOT_FOUND));				
			
			// Get the firmwares section.
			@SuppressWarnings("unchecked")
			List<Element> elements = rootElement.elements("firmware");
			if (elements == null || elements.size() == 0)
				throw new ParsingException(ERROR_FIRMWARE_NOT_FOUND);
			
			Element fwElement = null;
			for (Element element : elements) {
				// Entries are matched by fw_version only, and the first match in document order
				// wins.
				if (element.attributeValue("fw_version") != null
						&& element.attributeValue("fw_version").equals(firmware.getFirmwareVersion())) {
					fwElement = element;
					break;
				}
			}
			
			// No entry has this version, so the firmware is left without categories or commands
			// and no error is raised.
			if (fwElement == null)
				return;
			
			// Get the firmware's categories.
			Element categoriesElement = fwElement.element("categories");
			if (categoriesElement != null) {
				ArrayList<XBeeCategory> categories = parseCategories(categoriesElement, null, firmware); // only main categories

				if (categories != null && categories.size() > 0)
					firmware.setCategories(categories);
			}
			//Get the Config Commands.
			Element configCommandsElement = fwElement.element("config_commands");
			if (configCommandsElement != null) {
				ArrayList<ConfigurationCommand> configList = parseConfigurationCommands(configCommandsElement, firmware);

				if (configList != null && configList.size() > 0)
					firmware.setConfigurationCommands(configList);
			}

		} catch(DocumentException e) {
			// Unlike parseFile, this message does not include the file path.
			throw new ParsingException(e.getMessage());
		}
	}
	
	
	/**
	 * Parses a list of categories from the provided parent element and sets those
	 * as sub-categories of the given parent category.
	 * 
	 * @param parentElement The element containing the information for all the categories to generate.
	 * @param parentCategory The parent category of the categories to generate.
	 * @param owner The firmware owning the categories.
	 * 
	 * @return Generated list of {@code XBeeCategory}.
	 */
	@SuppressWarnings("unchecked")
	private static ArrayList<XBeeCategory> parseCategories(Element parentElement,
			XBeeCategory parentCategory,
			XBeeFirmware owner) {
		ArrayList<XBeeCategory> categoryList = new ArrayList<XBeeCategory>();
		
		// Get categories list.
		List<Element> elements = parentElement.elements("category");
		// Null and an empty list are treated the same by every caller: nothing is assigned.
		if (elements == null || elements.size() == 0)
			return null;
		
		for (Element element : elements) {
			
			// Get name and description.
			String name = element.attributeValue("name");
			String description = null;
			// A category without a name or description is dropped together with all its settings
			// and sub-categories.
			if (name == null || element.element("description") == null)
				continue;
				
			Element e = element.element("description");
			description = e.getText();
						
			// Create the category.
			XBeeCategory category = new XBeeCategory(name, description, parentCategory, owner);
			
			// Check if the category is visible.
			if (element.element("visible") != null) {
				e = element.element("visible");
				category.setVisible(Boolean.parseBoolean(e.getText()));
			}

			// Get the category's settings.
			if (element.element("settings") != null) {
				e = element.element("settings");
				ArrayList<AbstractXBeeSetting> settings = parseSettings(e, category, owner);
				if (settings != null && settings.size() > 0)
					category.setSettings(settings);
			}
			
			// Get the category's sub-categories.
			if (element.element("categories") != null) {
				e = element.element("categories");
				// Nested categories are parsed recursively with this category as their parent, and
				// each level is sorted on its own.
				ArrayList<XBeeCategory> categoryListInside = parseCategories(e, category, owner);
				if (categoryListInside != null && categoryListInside.size() > 0)
					category.setCategories(categoryListInside);
			}
			
			categoryList.add(category);
		}
		
		// Sort the list.
		Collections.sort(categoryList, new XBeeCategoriesSorter());
		
		return categoryList;
	}

	/**
	 * Parses a list of settings from the provided parent element and sets those
	 * as settings of the given parent category.
	 * 
	 * @param parentElement The element containing the information for all the settings to generate.
	 * @param parentCategory The parent category of the settings to generate.
	 * @param owner The firmware owning the settings.
	 * 
	 * @return Generated list of {@code XBeeSetting}.
	 */
	private static ArrayList<AbstractXBeeSetting> parseSettings(Element parentElement, 
			XBeeCategory parentCategory, 
			XBeeFirmware owner) {
		AbstractXBeeSetting setting;
		ArrayList<AbstractXBeeSetting> settingList = new ArrayList<AbstractXBeeSetting>();

		// Get settings list.
		@SuppressWarnings("unchecked")
		List<Element> settingElements = parentElement.elements("setting");
		@SuppressWarnings("unchecked")
		List<Element> bufferSettingElements = parentElement.elements("buffer_setting");
		
		// Null is returned only when both setting kinds are absent.
		if ((settingElements == null || settingElements.size() == 0) && 
				(bufferSettingElements == null || bufferSettingElements.size() == 0) )
			return null;
		
		// AT settings come before buffer settings in the result, each kind in document order;
		// settings are not sorted.
		for (Element element : settingElements) {
			
			setting = parseATSetting(element, parentCategory, owner);
			if (setting != null){
				settingList.add(setting);
			}
			
		}

		for (Element element : bufferSettingElements) {
			
			setting = parseBufferSetting(element, parentCategory, owner);
			if (setting != null){
				settingList.add(setting);
			}
			
		}

		return settingList;
	}
	
	/**
	 * Parses all the attributes of AT settings from the provided element and creates a {@code XBeeSetting}
	 * with them.
	 * 
	 * @param element Element to parse.
	 * @param category Parent category of the AT setting.
	 * @param owner The firmware owning the setting.
	 * 
	 * @return Generated {@code XBeeSetting}.
	 */
	private static AbstractXBeeSetting parseATSetting(Element element, XBeeCategory category, XBeeFirmware owner) {
		
		AbstractXBeeSetting setting = null;
		String commandIndex = element.attributeValue("command");
		String name = null;
		String description = null;
		String controlType = null;
		String defaultValue = null; 
		Element e = null;
		// One network is assumed when the tag is absent or not a whole number.
		int networks = 1;// default
		//Mandatory tags
		if (element.element("name") == null || element.element("description") == null || element.element("control_type") == null)
			return null;
			
		e = element.element("name");
		name = e.getText().trim();

		e = element.element("description");
		description = e.getText().trim();
		
		e = element.element("control_type");
		controlType = e.getText().trim();
		
		//Optional tag
		if (element.element("networks")!=null) 
			try{
				e = element.element("networks");
				networks = Integer.parseInt(e.getText().trim());
			}catch(NumberFormatException exc){}
		
		//Optional tag
		if (element.element("default_value") != null) {
			e = element.element("default_value");
			defaultValue = e.getText();
			// Only AT settings drop a leading "0x" from the default, so "0x1F" is stored as "1F".
			// Buffer settings keep the default text unchanged.
			if (defaultValue.toLowerCase().startsWith("0x"))
				defaultValue = defaultValue.substring(2);
		}
		
		// Every control type except button needs the command attribute; without it the setting is
		// dropped.
		if (!controlType.equals("button") &&  commandIndex == null)
			return null;
		
		// Buttons take neither a command nor a default value.
		if (controlType.equals("button")) {
			setting = new XBeeSettingButton(name, description, category, owner, networks);
			fillButtonSetting(element, (XBeeSettingButton)setting); 
		} else if (controlType.equals("combo")) {
			setting = new XBeeSettingCombo(commandIndex, name, description, defaultValue, category, owner, networks);
			fillComboSetting(element, (XBeeSettingCombo)setting);
		} else if (controlType.equals("none")) {
			setting = new XBeeSettingNoControl(commandIndex, name, description, defaultValue, category, owner, networks);
			fillNoControlSetting(element, (XBeeSettingNoControl)setting);
		} else if (controlType.equals("nestring")) {
			setting = new XBeeSettingNoControl(commandIndex, name, description, defaultValue, category, owner, networks);
			fillNoControlSetting(element, (XBeeSettingNoControl)setting);
			((XBeeSettingNoControl)setting).setFormat(Format.ASCII);
		} else if (controlType.equals("number")) {
			setting = new XBeeSettingNumber(commandIndex, name, description, defaultValue, category, owner, networks);
			fillNumberSetting(element, (XBeeSettingNumber)setting);
		} else if (controlType.equals("text")) {
			setting = new XBeeSettingText(commandIndex, name, description, defaultValue, category, owner, networks);
			fillTextSetting(element, (XBeeSettingText)setting);
		}
		
		if (setting != null && element.element("visible") != null) {
			e = element.element("visible");
			setting.setVisible(Boolean.parseBoolean(e.getText()));
		}
		
		return setting;
	}

	/**
	 * Parses all the attributes of buffer settings from the provided element and creates a {@code XBeeSetting}
	 * with them.
	 * 
	 * @param element Element to parse.
	 * @param category Parent category of the buffer setting.
	 * @param owner The firmware owning the setting.
	 * 
	 * @return Generated {@code XBeeSetting}.
	 */
	private static AbstractXBeeSetting parseBufferSetting(Element element, XBeeCategory category, XBeeFirmware owner) {
		
		AbstractXBeeSetting setting = null;
		String name = null;
		String description = null;
		String controlType = null;
		String defaultValue = null; 
		Element e = null;
		
		//Mandatory tags
		if (element.element("name") == null 
				|| element.element("description") == null 
				|| element.element("control_type") == null
				|| element.element("buffer_location") == null 
				|| !ParsingUtils.isInteger(element.element("buffer_location").getText().trim())
				|| element.element("bytes_number") == null
				|| !ParsingUtils.isInteger(element.element("bytes_number").getText().trim()))
			return null;

		e = element.element("name");
		name = e.getText().trim();

		e = element.element("description");
		description = e.getText().trim();
		
		e = element.element("control_type");
		controlType = e.getText().trim();
		
		// Both values already passed the isInteger check in the guard above.
		int bufferLocation = Integer.parseInt(element.element("buffer_location").getText().trim());
		int bytesNumber = Integer.parseInt(element.element("bytes_number").getText().trim());


		//Optional tag
		if (element.element("default_value") != null) {
			e = element.element("default_value");
			defaultValue = e.getText();
		}
		
		// Buffer settings accept only combo, none, number and text. Any other control type yields
		// null, and the setting is dropped by the caller.
		if (controlType.equals("combo")) {
			setting = new XBeeSettingCombo(name, description, defaultValue, category, owner);
			fillComboSetting(element, (XBeeSettingCombo)setting);
		} else if (controlType.equals("none")) {
			setting = new XBeeSettingNoControl(name, description, defaultValue, category, owner);
			fillNoControlSetting(element, (XBeeSettingNoControl)setting);
		} else if (controlType.equals("number")) {
			setting = new XBeeSettingNumber(name, description, defaultValue, category, owner);
			fillNumberSetting(element, (XBeeSettingNumber)setting);
		} else if (controlType.equals("text")) {
			setting = new XBeeSettingText(name, description, defaultValue, category, owner);
			fillTextSetting(element, (XBeeSettingText)setting);
		}
		
		// Buffer position and size are applied only once a setting was created for a known control
		// type.
		if (setting!= null) {
			setting.setBufferLocation(bufferLocation);
			setting.setBytesNumber(bytesNumber);
		}
		

		return setting;
	}
	
	/**
	 * Fills the provided {@code XBeeSettingText} with the content of the provided element.
	 * 
	 * <p>The element must provide the required information for the {@code XBeeSettingText}.</p>
	 * 
	 * @param setting The {@code XBeeSettingText} to fill.
	 * @param element The {@code Element} providing information for the setting.
	 * 
	 * @see Element
	 * @see XBeeSettingText
	 */
	private static void fillTextSetting(Element element, XBeeSettingText setting) {
		Element e;

		// Limits that are not whole numbers are ignored and leave the setting's defaults in place.
		if (element.element("min_chars") != null && ParsingUtils.isInteger(element.element("min_chars").getText().trim())) {
			e = element.element("min_chars");
			setting.setMinChars(Integer.parseInt(e.getText().trim()));
		}
		if (element.element("max_chars") != null && ParsingUtils.isInteger(element.element("max_chars").getText().trim())) {
			e = element.element("max_chars");
			setting.setMaxChars(Integer.parseInt(e.getText().trim()));
		}
		if (element.element("format") != null) {
			e = element.element("format");
			// The lookup uses upper-cased text, and unknown formats fall back to ASCII. Without a
			// format tag the setting keeps its own default.
			XBeeSettingText.SupportedFormat format = XBeeSettingText.SupportedFormat.get(e.getText().toUpperCase());
			if (format == null)
				format = XBeeSettingText.SupportedFormat.ASCII;
			
			setting.setFormat(format.getFormat());
		}
		if (element.element("exception") != null) {
			e = element.element("exception");
			setting.setExceptionValue(e.getText());
		}
	}

	/**
	 * Fills the provided {@code XBeeSettingNumber} with the content of the provided element.
	 * 
	 * <p>The element must provide the required information for the {@code XBeeSettingNumber}.</p>
	 * 
	 * @param setting The {@code XBeeSettingNumber} to fill.
	 * @param element The {@code Element} providing information for the setting.
	 * 
	 * @see Element
	 * @see XBeeSettingNumber
	 */
	@SuppressWarnings("unchecked")
	private static void fillNumberSetting(Element element, XBeeSettingNumber setting) {
		Element e;
		ArrayList<String> additionalValues;
		
		// A single range_min and range_max pair and any number of entries under ranges are all
		// added in document order. A pair missing either limit is skipped.
		if (element.element("range_min") != null && element.element("range_max") != null)
			addRange(setting, element.element("range_min").getText().trim(), element.element("range_max").getText().trim());
		
		if (element.element("ranges") != null) {
			List<Element> ranges = element.element("ranges").elements("range");
			for (Element e2 : ranges) {
				if (e2.element("range_min") != null && e2.element("range_max") != null)
					addRange(setting, e2.element("range_min").getText().trim(), e2.element("range_max").getText().trim());
			}
		}

		if (element.element("units") != null) {
			e = element.element("units");
			setting.setUnits(e.getText().trim());
		}
		
		if (element.element("measure") != null) {
			e = element.element("measure");
			setting.setMeasure(e.getText().trim());
		}
				
		additionalValues = new ArrayList<String>();
		e = element.element("additional_values");
		// Additional values are set only when at least one value entry exists; otherwise the
		// setting keeps its default.
		if (e == null)
			return;
		
		List<Element> entries = e.elements("value");
		if (entries == null || entries.size() == 0)
			return;
		
		for (Element entry : entries)
			additionalValues.add(entry.getText());
		
		setting.setAdditionalValues(additionalValues);
	}
	
	/**
	 * Adds a range to the given setting. Limits that are not hexadecimal
	 * values are registered as dependencies of the owner firmware.
	 */
	private static void addRange(XBeeSettingNumber setting, String minRange, String maxRange) {
		Range range = new Range(minRange, maxRange);
		// A limit made only of hex digits gets the "0x" prefix, so "FF" becomes "0xFF" and "10"
		// becomes "0x10", read as hex. Any other text stays as written and is recorded as a
		// dependency of the owner firmware under this setting's AT command.
		if (!range.getRangeMin().toLowerCase().startsWith("0x")) {
			if (ParsingUtils.isHexadecimal(range.getRangeMin()))
				range.setRangeMin("0x" + range.getRangeMin());
			else 
				setting.getOwnerFirmware().addDependency(range.getRangeMin(), 
						setting.getATCommand());
		}
		
		if (!range.getRangeMax().toLowerCase().startsWith("0x")) {
			if (ParsingUtils.isHexadecimal(range.getRangeMax()))
				range.setRangeMax("0x" + range.getRangeMax());
			else 
				setting.getOwnerFirmware().addDependency(range.getRangeMax(), 
						setting.getATCommand());
		}
		
		setting.addRange(range);
	}
	
	/**
	 * Fills the provided {@code XBeeSettingNoControl} with the content of the provided element.
	 * 
	 * <p>The element must provide the required information for the {@code XBeeSettingNoControl}.</p>
	 * 
	 * @param setting The {@code XBeeSettingNoControl} to fill.
	 * @param element The {@code Element} providing information for the setting.
	 * 
	 * @see Element
	 * @see XBeeSettingNoControl
	 */
	private static void fillNoControlSetting(Element element, XBeeSettingNoControl setting) {
		Element e;

		if (element.element("format") != null) {
			e = element.element("format");
			// Unknown formats fall back to NOFORMAT; without a format tag the setting keeps its
			// own default.
			XBeeSettingNoControl.SupportedFormat format = XBeeSettingNoControl.SupportedFormat.get(e.getText().toUpperCase());
			if (format == null)
				format = XBeeSettingNoControl.SupportedFormat.NOFORMAT;
			
			setting.setFormat(format.getFormat());
		}
	}

	/**
	 * Fills the provided {@code XBeeSettingCombo} with the content of the provided element.
	 * 
	 * <p>The element must provide the required information for the {@code XBeeSettingCombo}.</p>
	 * 
	 * @param setting The {@code XBeeSettingCombo} to fill.
	 * @param element The {@code Element} providing information for the setting.
	 * 
	 * @see Element
	 * @see XBeeSettingCombo
	 */
	@SuppressWarnings("unchecked")
	private static void fillComboSetting(Element element, XBeeSettingCombo setting) {
		Element e;
		ArrayList<String> items = new ArrayList<String>();
		
		e = element.element("items");
		// Without an items tag or any item entries, the combo keeps its default items.
		if (e == null)
			return;
		
		List<Element> itemElements = e.elements("item");
		if (itemElements == null || itemElements.size() == 0)
			return;
		
		for (int i = 0; i < itemElements.size(); i++) {
			String itemNumber = ParsingUtils.integerToHexString(i, 1);
			// Leading zeros are stripped but one character always remains, so "00" becomes "0" and
			// "0A" becomes "A".
			while (itemNumber.startsWith("0") && itemNumber.length() != 1) {
				itemNumber = itemNumber.substring(1);
			}
			// Each label gets its zero-based position appended, so the third item "Medium" becomes
			// "Medium [2]".
			items.add(itemElements.get(i).getText() + " [" + itemNumber + "]"); //$NON-NLS-1$
		}
		
		setting.setItems(items);
	}

	/**
	 * Fills the provided {@code XBeeSettingButton} with the content of the provided element.
	 * 
	 * <p>The element must provide the required information for the {@code XBeeSettingButton}.</p>
	 * 
	 * @param setting The {@code XBeeSettingButton} to fill.
	 * @param element The {@code Element} providing information for the setting.
	 * 
	 * @see Element
	 * @see XBeeSettingButton
	 */
	private static void fillButtonSetting(Element element, XBeeSettingButton setting) {
		Element e;

		// A function number that is not a whole number is ignored.
		if (element.element("function_number") != null && ParsingUtils.isInteger(element.element("function_number").getText().trim())) {
			e = element.element("function_number");
			setting.setFunctionNumber(Integer.parseInt(e.getText().trim()));
		}
	}
	
	@SuppressWarnings("unchecked")
	private static ArrayList<ConfigurationCommand> parseConfigurationCommands(Element parentElement, XBeeFirmware firmware) {
		ArrayList<ConfigurationCommand> commandList = new ArrayList<ConfigurationCommand>();
		
		// Get categories list.
		List<Element> categoriesELementFromConfigCommands = parentElement.elements("category");
		if (categoriesELementFromConfigCommands == null || categoriesELementFromConfigCommands.size() == 0)
			return null;
		ConfigurationCommand configCommand = null;
		for (Element element : categoriesELementFromConfigCommands) {
			String commandNumber = null;
			// Get command name.
			commandNumber = element.attributeValue("command");
			if (commandNumber == null)
				continue;
			
			// Only these two exact command names are kept; other categories are skipped.
			if (commandNumber.equals("HARDWARE_VERSION")) {
				configCommand = new ConfigurationCommand("HARDWARE_VERSION", firmware);
			} else if (commandNumber.equals("SOFTWARE_COMPATABLITY")) {
				configCommand = new ConfigurationCommand("SOFTWARE_COMPATABLITY", firmware);
			} else continue;
			
			if (element.element("at_command")!=null)
				configCommand.setAtCommand(element.element("at_command").getText().trim());
			
			// Numeric fields that are missing or not whole numbers leave the command's defaults.
			if (element.element("byte_index") != null && ParsingUtils.isInteger(element.element("byte_index").getText().trim())) 
				configCommand.setByteIndex(Integer.parseInt(element.element("byte_index").getText().trim()));
			
			if (element.element("bytes_number") != null && ParsingUtils.isInteger(element.element("bytes_number").getText().trim()))
				configCommand.setBytesNumber(Integer.parseInt(element.element("bytes_number").getText().trim()));
			
			if (element.element("bytes_returned") != null && ParsingUtils.isInteger(element.element("bytes_returned").getText().trim()))
				configCommand.setBytesReturned(Integer.parseInt(element.element("bytes_returned").getText().trim()));

			commandList.add(configCommand);
		}
		return commandList;
	}
	
	/**
	 * Returns the firmware that matches the given firmware file name from
	 * the firmwares path.
	 * 
	 * @param fileName The name of the firmware file to search the definition of.
	 * @param definitionFilesPath The path of the definition files folder.
	 * 
	 * @return The firmware that matches the given firmware file name.
	 * 
	 * @throws ParsingException If the path is not valid or the firmware item could not be found.
	 * 
	 * @see XBeeFirmware
	 */
	public static XBeeFirmware getFirmwareFromFileName(String fileName, String definitionFilesPath) throws ParsingException {
		File dir = new File(definitionFilesPath);
		// The path must exist and be a directory.
		if (!dir.exists() || !dir.isDirectory())
			throw new ParsingException(ERROR_INVALID_PATH);
		
		File file = getFirmwareFromFileName(fileName, dir);
		if (file == null)
			throw new ParsingException(ERROR_FIRMWARE_NOT_FOUND);
		
		// Only the header data is parsed, and only the first firmware entry in the file is
		// returned.
		ArrayList<XBeeFirmware> list = parseFile(file, false);
		if (list.size() > 0)
			return list.get(0);
		
		throw new ParsingException(ERROR_FIRMWARE_NOT_FOUND);
	}
	
	/**
	 * Searches and returns the definition file that mathces the given firmware file name
	 * inside the given folder or its subfolders.
	 * 
	 * @param fileName The name of the firmware file to search the definition of.
	 * @param dirFolder The definition files folder or any of its subfolders.
	 * 
	 * @return The firmware definition file if it could be found, {@code null} otherwise.
	 */
	private static File getFirmwareFromFileName(String fileName, File dirFolder) {
		File files[] = dirFolder.listFiles();
		if (files == null) 
			return null;
		
		for (File file : files) {
			if (file.isDirectory()) {
				File fileFound = getFirmwareFromFileName(fileName, file);
				if (fileFound != null)
					return fileFound;
			} else if (file.isFile() && file.getName().toLowerCase().equals(fileName.toLowerCase())) {
				return file;
			}
		}
		return null;
	}
	
	/**
	 * Parses the given modem tag from the XML definition files into a list of
	 * modem versions info items.
	 * 
	 * @param elementModem The element containing the information related to the modem version.
	 * 
	 * @return The list of modem versions info items read from the given modem tag.
	 */
	private static List<ModemFileInfo> getModemFileInfos(Element elementModem) {
		List<ModemFileInfo> modemFileInfos = new ArrayList<ModemFileInfo>();
		List<?> fileInfoElements = elementModem.elements("file_info");
		// An empty list, never null, is returned when there are no file_info entries.
		if (fileInfoElements == null || fileInfoElements.isEmpty())
			return modemFileInfos;
		Iterator<?> fileInfoIterator = fileInfoElements.iterator();
		while(fileInfoIterator.hasNext()) {
			String name = null;
			ModemVersionNote note = null;
			int compatibilityNumber = 0;
			Element elementFileInfo = (Element)fileInfoIterator.next();
			// Entries without a name attribute are skipped.
			if (elementFileInfo.attribute("name") == null)
				continue;
			name = elementFileInfo.attribute("name").getText();
			Element elementNotes = elementFileInfo.element("notes");
			if (elementNotes != null) {
				String text = elementNotes.getText();
				// ALWAYS applies when the when attribute is missing or names an unknown policy.
				DisplayPolicy when = DisplayPolicy.ALWAYS;
				if (elementNotes.attribute("when") != null) {
					when = DisplayPolicy.get(elementNotes.attribute("when").getText());
					if (when == null)
						when = DisplayPolicy.ALWAYS;
				}
				note = new ModemVersionNote(text, when);
			}
			Element elementCompatibility = elementFileInfo.element("compatibility_number");
			if (elementCompatibility != null)
				try {
					// A compatibility number that is missing or not a whole number stays 0.
					compatibilityNumber = Integer.parseInt(elementCompatibility.getText());
				} catch (NumberFormatException e) {}
			modemFileInfos.add(new ModemFileInfo(name, note, compatibilityNumber));
		}
		return modemFileInfos;
	}
	/**
	 * Explores the given XML definition file and generates a {@code XBeeFirmware}
	 * from its contents, including its details.
	 * 
	 * @param file The XML definition file to parse.
	 * 
	 * @return The first {@code XBeeFirmware} generated from the contents of 
	 * 		   the given XML definition file.
	 * 
	 * @throws ParsingException If {@code file} is not a file, its contents are
	 * 							not valid or it has no firmware items.
	 *
	 * @see XBeeFirmware
	 */
	public static XBeeFirmware getFirmwareFromFile(File file) throws ParsingException {
		// Directories and missing paths are rejected; the file is parsed with details.
		if (!file.isFile())
			throw new ParsingException(ERROR_INVALID_PATH);

		ArrayList<XBeeFirmware> list = parseFile(file, true);
		// The list may be empty when every entry in the file was skipped for missing required
		// data.
		if (list.size() > 0)
			return list.get(0);

		throw new ParsingException(ERROR_FIRMWARE_NOT_FOUND);
	}
}
