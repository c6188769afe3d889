package com.pelviza.xctung.firmware.models;

import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.tools.XMLFirmwareParser;
import com.pelviza.xctung.firmware.utils.FileUtils;
import com.pelviza.xctung.firmware.utils.ParsingUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds one firmware's identity values, its definition and binary paths, and its tree of
 * categories and settings. Equality uses only the firmware and hardware versions.
 */
public class XBeeFirmware implements Cloneable {

	// Define some serial interface related constants.
	public static final String SERIAL_SETTING_BAUD_RATE = "BD";
	public static final String SERIAL_SETTING_STOP_BITS = "SB";
	public static final String SERIAL_SETTING_PARITY = "NB";
	public static final String SERIAL_SETTING_FLOW_CONTROL_CTS = "D7";
	// Default serial settings.
	private static final int DEFAULT_SERIAL_BAUD_RATE = 9600;
	private static final int DEFAULT_SERIAL_DATA_BITS = 8;
	private static final int DEFAULT_SERIAL_STOP_BITS = 1;
	private static final int DEFAULT_SERIAL_PARITY = 0;
	private static final int DEFAULT_SERIAL_FLOW_CONTROL = 0;
	// Flow control
	private static final int FLOWCONTROL_RTSCTS_IN = 1;
	private static final int FLOWCONTROL_RTSCTS_OUT = 2;

	// XBee firmware properties.
	private String family;
	private String productName;
	private String hardwareVersion;
	private String compatibilityNumber;
	private String firmwareVersion;
	private String configBufferLocation;
	private String flashPageSize;
	private String crcBufferLength;
	private String function;
	private String definitionFileLocation;
	private String binaryFileLocation;
	/**
	 * The region stays "999" until setRegion is called.
	 */
	private String region = "999";
	private String modemVersion;
	private String modemUrl;
	private String bootloaderVersion;
	private String gatingVersion;
	private String minXctuVersion;
	private String minXbeeStudioVersion;

	// Flags
	private boolean initialized = false, firstTimeRead = true;
	private boolean supportsPackagedUpdate = false;
	private boolean supportsUsbModemUpdate = false;
	private boolean modemVersionAsRegex = false;
	private boolean regulatory = false;
	private boolean hasCloudInfo = false;

	// Other objects.
	private int activeNetworkIndex = 1;
	/**
	 * Stays -1 until setUpdateTimeout is called.
	 */
	private long updateTimeout = -1;
	private ArrayList<XBeeCategory> categories = new ArrayList<>();
	private ArrayList<ConfigurationCommand> configurationCommands = new ArrayList<>();
	private HashMap<String, ArrayList<String>> dependencies = new HashMap<>();

	// Bootloaders handling.
	private String bootloadersFolder;

	private List<ModemFileInfo> modemFileInfos = new ArrayList<>();

	// File-extension related constants.
	public static final String EXTENSION_EHX2 = ".ehx2";
	public static final String EXTENSION_EBIN = ".ebin";
	public static final String EXTENSION_GBL = ".gbl";
	public static final String EXTENSION_GBL_APPONLY = ".apponly.gbl";
	public static final String EXTENSION_OTA = ".ota";
	public static final String EXTENSION_OTB = ".otb";
	public static final String EXTENSION_EBL = ".ebl";

	public static final String FOLDER_EBL = "ebl_files";

	/**
	 * Order matters, because getSupportedBinaries and getFirmwareBinariesPaths follow it.
	 * .apponly.gbl and .ebl are not included; EBL files are looked up separately in ebl_files.
	 */
	public static final List<String> FIRMWARE_BINARY_EXTENSIONS;
	static
	{
		FIRMWARE_BINARY_EXTENSIONS = new ArrayList<String>();
		FIRMWARE_BINARY_EXTENSIONS.add(EXTENSION_EHX2);
		FIRMWARE_BINARY_EXTENSIONS.add(EXTENSION_EBIN);
		FIRMWARE_BINARY_EXTENSIONS.add(EXTENSION_GBL);
		FIRMWARE_BINARY_EXTENSIONS.add(EXTENSION_OTA);
		FIRMWARE_BINARY_EXTENSIONS.add(EXTENSION_OTB);
	}

	public static final String RELEASE_NOTES_EXTENSION_PDF = "pdf";
	public static final String RELEASE_NOTES_EXTENSION_TXT = "txt";

	/**
	 * Values are stored as given, without checks. The definition path, region and the other
	 * properties are set afterwards through setters.
	 */
	public XBeeFirmware(String familyName, String productName,
			String hardwareVersion, String compatibilityNumber,
			String firmwareVersion, String configBufferLocation,
			String flashPageSize, String crcBufferLength, String function) {
		this.family = familyName;
		this.productName = productName;
		this.hardwareVersion = hardwareVersion;
		this.compatibilityNumber = compatibilityNumber;
		this.firmwareVersion = firmwareVersion;
		this.configBufferLocation = configBufferLocation;
		this.flashPageSize = flashPageSize;
		this.crcBufferLength = crcBufferLength;
		this.function = function;
	}

	/**
	 * Returns the family name of this firmware.
	 *
	 * @return Family name for this firmware.
	 */
	public String getFamilyName() {
		return family;
	}

	/**
	 * Returns the product name for this firmware.
	 *
	 * @return Product name for this firmware.
	 */
	public String getProductName() {
		return productName;
	}

	/**
	 * Returns the hardware version of this firmware.
	 *
	 * @return Supported hardware version for this firmware.
	 */
	public String getHardwareVersion() {
		return hardwareVersion;
	}

	/**
	 * Sets the hardware version of this firmware.
	 *
	 * @param hardwareVersion Hardware version of the {@code XBeeFirmware}.
	 */
	public void setHardwareVersion(String hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}

	/**
	 * Returns the firmware version of this firmware.
	 *
	 * @return Firmware version.
	 */
	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	/**
	 * Returns a short functional description for this firmware.
	 *
	 * @return Firmware functional description.
	 */
	public String getFunction() {
		return function;
	}

	/**
	 * Returns the compatibility number of this firmware.
	 *
	 * @return Firmware compatibility number.
	 */
	public String getCompatibilityNumber() {
		return compatibilityNumber;
	}

	/**
	 * Returns the configuration buffer location for this firmware.
	 *
	 * @return Configuration buffer location.
	 */
	public String getConfigBufferLocation() {
		return configBufferLocation;
	}

	/**
	 * Returns the bytes per page for the flash buffer of this firmware.
	 *
	 * @return Flash page size.
	 */
	public String getFlashPageSize() {
		return flashPageSize;
	}

	/**
	 * Returns the CRC buffer length for this firmware.
	 *
	 * @return CRC buffer length.
	 */
	public String getCrcBufferLength() {
		return crcBufferLength;
	}

	/**
	 * Returns the list of categories contained in this firmware.
	 *
	 * @return Categories in this firmware.
	 */
	public ArrayList<XBeeCategory> getCategories() {
		// Returns the live list, so changes made through it alter this firmware.
		return categories;
	}

	/**
	 * Sets the categories of this XBee firmware.
	 *
	 * @param categories The categories of this XBee firmware.
	 */
	public void setCategories(ArrayList<XBeeCategory> categories) {
		// The given list is kept by reference, not copied, so later changes by the caller show up
		// here.
		this.categories = categories;
	}

	public void addCategory(XBeeCategory category) {
		categories.add(category);
	}

	public void removeCategory(XBeeCategory category) {
		categories.remove(category);
	}

	public void clearCategories() {
		categories.clear();
	}

	/**
	 * Returns the list of configuration commands contained in this firmware.
	 *
	 * @return Configuration commands in this firmware.
	 */
	public ArrayList<ConfigurationCommand> getConfigurationCommands() {
		return configurationCommands;
	}

	/**
	 * Sets the configuration commands of this XBee firmware.
	 *
	 * @param configurationCommands The configuration commands of this XBee firmware.
	 */
	public void setConfigurationCommands(ArrayList<ConfigurationCommand> configurationCommands) {
		this.configurationCommands = configurationCommands;
	}

	/**
	 * Adds the provided {@link ConfigurationCommand} to the list of commands of this firmware.
	 *
	 * @param configCommand The configuration command to add.
	 */
	public void addConfigurationCommand(ConfigurationCommand configCommand) {
		configurationCommands.add(configCommand);
	}

	/**
	 * Removes the provided {@link ConfigurationCommand} from the list of commands of this firmware.
	 *
	 * @param configCommand The configuration command to remove.
	 */
	public void removeConfigurationCommand(ConfigurationCommand configCommand) {
		configurationCommands.remove(configCommand);
	}

	/**
	 * Removes all the configuration commands from the list of commands of this firmware.
	 */
	public void clearConfigurationCommands() {
		configurationCommands.clear();
	}

	/**
	 * Returns the location of the XML file that describes this firmware.
	 *
	 * @return Definition file location.
	 */
	public String getDefinitionFileLocation() {
		return definitionFileLocation;
	}

	/**
	 * Sets the location of the definition file associated to this firmware.
	 *
	 * @param path Location of the definition file corresponding to this object.
	 */
	public void setDefinitionFilePath(String path) {
		// getCategoryFolderName splits on "/", so the definition path is normalized to forward
		// slashes here.
		definitionFileLocation = path.replace("\\", "/");
		// The binary base path keeps the original separators. Every ".xml" and ".mxi" occurrence
		// is removed, not only a trailing one, so "fw/XB.xml" gives "fw/XB". A null path throws
		// NullPointerException.
		binaryFileLocation = path.replace(".xml", "").replace(".mxi", "");
	}

	/**
	 * Returns the name of the folder that contains the categories and their
	 * settings of this XBee.
	 *
	 * @return Category folder name.
	 */
	public String getCategoryFolderName() {
		if (definitionFileLocation == null) {
			return "";
		}

		// Returns the name of the folder that directly contains the definition file, e.g.
		// "a/b/fw.xml" gives "b". The path must contain at least one "/". Otherwise lastIndexOf
		// returns -1 and substring throws.
		String temp = definitionFileLocation.substring(0,
				definitionFileLocation.lastIndexOf("/"));
		temp = temp.substring(temp.lastIndexOf("/") + 1);
		return temp;
	}

	/**
	 * Returns the location of the binary file associated to this firmware,
	 * without any extension.
	 *
	 * @return {@code XBeeFirmware} binary file path.
	 */
	public String getBinaryFilePath() {
		return binaryFileLocation;
	}

	/**
	 * Returns the complete path for the binary file of this firmware,
	 * including the extension.
	 *
	 * @return Path for the binary file associated to this firmware, or
	 * {@code null} if the file does not exist.
	 * @see #getBinaryFilePath()
	 */
	public String getBinaryFileWithExtensionPath() {
		// Look for the first existing binary among the known extensions.
		if (binaryFileLocation != null) {
			// Extensions are tried in a fixed order, .gbl, then .ebin, then .ehx2, and the first
			// existing file wins. .ota and .otb files are never returned here, although
			// FIRMWARE_BINARY_EXTENSIONS lists them.
			File file = new File(getBinaryFilePath() + EXTENSION_GBL);
			if (!file.exists()) {
				file = new File(getBinaryFilePath() + EXTENSION_EBIN);
			}
			if (!file.exists()) {
				file = new File(getBinaryFilePath() + EXTENSION_EHX2);
			}
			if (file.exists()) {
				return file.getPath();
			}
		}
		return null;
	}

	/**
	 * Sets the binary file associated to this firmware.
	 *
	 * @param fwPath The binary file path.
	 */
	public void setBinaryFilePath(String fwPath) {
		this.binaryFileLocation = fwPath;
	}

	/**
	 * Returns the path for the EBL binary file of this firmware.
	 *
	 * @return a {@code String} with the EBL binary file path.
	 *
	 * @see #getDefinitionFileLocation()
	 * @see #getBinaryFileWithExtensionPath()
	 */
	public String getEblBinaryFilePath() {
		// Looks for the EBL file in an "ebl_files" folder beside the definition's folder. For
		// root/XB/fw.xml the candidate is root/ebl_files/fw.ebl. Returns null as soon as any
		// folder or the definition file itself is missing. The definition location must be
		// non-null.
		File definitionFolder = new File(getDefinitionFileLocation()).getParentFile();
		if (definitionFolder == null || !definitionFolder.isDirectory())
			return null;

		File eblFolderParent = definitionFolder.getParentFile();
		if (eblFolderParent == null || !eblFolderParent.isDirectory())
			return null;

		File eblFolder = new File(eblFolderParent, FOLDER_EBL);
		if (!eblFolder.isDirectory())
			return null;

		File xmlFile = new File(getDefinitionFileLocation());
		if (!xmlFile.isFile())
			return null;

		// Strips only the last extension, so "fw.v2.xml" gives "fw.v2". A name without any dot
		// makes lastIndexOf return -1 and substring throw.
		String xmlFileName = xmlFile.getName().substring(0, xmlFile.getName().lastIndexOf("."));

		File eblFile = new File(eblFolder, xmlFileName + EXTENSION_EBL);

		if (eblFile.isFile())
			return eblFile.getAbsolutePath();

		// Try again with a 'c' inserted before the first dash of the name.
		int index = xmlFileName.indexOf("-");
		if (index != -1) {
			// Inserts "c" before the first dash, e.g. "ab-12" becomes "abc-12". This is only tried
			// when the exact name has no EBL file.
			xmlFileName = xmlFileName.substring(0, index) + "c" + xmlFileName.substring(index);
			eblFile = new File(eblFolder, xmlFileName + EXTENSION_EBL);

			if (eblFile.isFile())
				return eblFile.getAbsolutePath();
		}

		return null;
	}

	/**
	 * Returns the location of the release notes file associated to this firmware.
	 *
	 * @return Release notes file path, or {@code null} if the file does not exist.
	 */
	public String getReleaseNotesFilePath() {
		// Obtain the parent folder and verify that it exists.
		File parentFolder = new File(getDefinitionFileLocation()).getParentFile();
		// getParentFile returns null for a bare file name, so this needs a definition path with a
		// folder part. A null definition location fails even earlier, in the File constructor.
		if(!parentFolder.exists())
			return null;
		File notesFile = null;

		// Get the available PDF release notes.
		ArrayList<File> pdfNotes = FileUtils.listFiles(parentFolder, RELEASE_NOTES_EXTENSION_PDF);
		// Any PDF note wins over every TXT note, even a newer one. Among files of one kind the
		// latest lastModified wins, and ties keep the first file listed.
		if(pdfNotes.size() > 0) {
			notesFile = pdfNotes.get(0);
			// Pick the most recent PDF note.
			for(File noteFile : pdfNotes) {
				if(noteFile.lastModified() > notesFile.lastModified())
					notesFile = noteFile;
			}
			return notesFile.getPath();
		}

		// Get the available TXT release notes.
		ArrayList<File> txtNotes = FileUtils.listFiles(parentFolder, RELEASE_NOTES_EXTENSION_TXT);
		if(txtNotes.size() > 0){
			notesFile = txtNotes.get(0);
			// Pick the most recent TXT note.
			for(File noteFile : txtNotes) {
				if(noteFile.lastModified() > notesFile.lastModified())
					notesFile = noteFile;
			}
			return notesFile.getPath();
		}

		// If there is no release notes file just return null.
		return null;
	}

	/**
	 * Parses the contents of this firmware and fills its properties.
	 *
	 * @throws ParsingException if there is any error parsing the firmware.
	 * @see #isInitialized()
	 */
	public void fillContents() throws ParsingException {

		// Returns without parsing once the initialized flag is set, so repeated calls do not parse
		// again. The flag changes only through setInitialized.
		if (isInitialized())
			return;

		XMLFirmwareParser.parseFirmwareContents(this);
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof XBeeFirmware))
			return false;

		// Firmwares are the same if they have the same firmware and hardware version.
		XBeeFirmware xbeeFW = (XBeeFirmware) object;
		// Only the firmware and hardware versions are compared, and the other object's versions
		// must be non-null.
		if (xbeeFW.getFirmwareVersion().equals(firmwareVersion) &&
		        xbeeFW.getHardwareVersion().equals(hardwareVersion))
			return true;

		return false;
	}

	@Override
	public String toString() {
		// Firmware version "100A" and function "F" print as "[100A]F". A null part prints as
		// "null".
		return "[" + firmwareVersion + "]"
				+ function;
	}

	/**
	 * Returns a copy with new category and command lists holding copies of each element. Contents
	 * are parsed first if not yet initialized.
	 */
	public XBeeFirmware cloneFirmware() throws CloneNotSupportedException {
		if (!initialized) {
			try {
				fillContents();
			} catch (ParsingException e) {
				// Parse errors stop the cloning and are reported to the caller.
				CloneNotSupportedException cloneException = new CloneNotSupportedException(e.getMessage());
				cloneException.initCause(e);
				throw cloneException;
			}
		}
		// Object.clone copies fields shallowly, so the clone starts out sharing this object's
		// category and command lists until they are replaced below. The dependencies map and the
		// modemFileInfos list stay shared between both objects.
		XBeeFirmware clFirmware = (XBeeFirmware) this.clone();
		ArrayList<XBeeCategory> clCategories = new ArrayList<>();
		for (XBeeCategory cat : categories) {
			XBeeCategory clCat = cat.cloneCategory(null, clFirmware);
			clCategories.add(clCat);
		}
		clFirmware.setCategories(clCategories);
		ArrayList<ConfigurationCommand> clConfigurationCommands = new ArrayList<>();
		for (ConfigurationCommand clCC : configurationCommands) {
			ConfigurationCommand clCCResult = clCC.cloneConfigCommand(clFirmware);
			clConfigurationCommands.add(clCCResult);
		}
		clFirmware.setConfigurationCommands(clConfigurationCommands);
		return clFirmware;
	}

	/**
	 * Returns whether this firmware is being read for first time.
	 *
	 * @return {@code true} if this firmware is being read for first time,
	 * {@code false} otherwise.
	 */
	public boolean isFirstTimeRead() {
		return firstTimeRead;
	}

	/**
	 * Sets whether this firmware is being read for first time.
	 *
	 * @param firstTimeRead {@code true} if this firmware is being read
	 *                      for first time, {@code false} otherwise.
	 */
	public void setFirstTimeRead(boolean firstTimeRead) {
		this.firstTimeRead = firstTimeRead;
	}

	/**
	 * Returns whether this {@code XBeeFirmware} has been initialized by
	 * filling its contents.
	 *
	 * @return {@code true} if this {@code XBeeFirmware} is initialized,
	 * {@code false} otherwise.
	 * @see #fillContents()
	 */
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Sets this {@code XBeeFirmware} as initialized.
	 *
	 * @param initialized {@code true} if this {@code XBeeFirmware} is
	 *                    initialized, {@code false} otherwise.
	 * @see #fillContents()
	 */
	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	/**
	 * Returns the list of settings of this firmware.
	 *
	 * @return {@code ArrayList} of AT settings (without including buffer
	 * settings) of this firmware.
	 * @see AbstractXBeeSetting
	 */
	public ArrayList<AbstractXBeeSetting> getAtSettings() {
		ArrayList<AbstractXBeeSetting> settings = new ArrayList<>();
		for (XBeeCategory category : categories)
			addATSettings(category, settings);

		return settings;
	}

	/**
	 * Looks for settings recursively inside the given category
	 * and adds them to the list of settings.
	 *
	 * @param category The category to look for settings.
	 * @param settings All the settings found.
	 */
	private void addATSettings(XBeeCategory category, ArrayList<AbstractXBeeSetting> settings) {
		// A category's own settings are added before those of its subcategories, giving
		// depth-first order.
		for (AbstractXBeeSetting xbeeSetting : category.getSettings()) {
			if (!xbeeSetting.isBufferSetting())
				settings.add(xbeeSetting);
		}

		for (XBeeCategory cat : category.getCategories()) {
			addATSettings(cat, settings);
		}
	}

	/**
	 * Returns the list of common settings of this firmware.
	 *
	 * @return {@code ArrayList} of common AT settings (without including
	 * buffer and dual settings) of this firmware.
	 * @see AbstractXBeeSetting
	 */
	public ArrayList<AbstractXBeeSetting> getCommonAtSettings() {
		ArrayList<AbstractXBeeSetting> settings = new ArrayList<>();
		for (XBeeCategory category : categories)
			addCommonATSettings(category, settings);

		return settings;
	}

	/**
	 * Looks for common settings recursively inside the given category
	 * and adds them to the list of common settings.
	 *
	 * @param category The category to look for common settings.
	 * @param settings All the common settings found.
	 */
	private void addCommonATSettings(XBeeCategory category, ArrayList<AbstractXBeeSetting> settings) {
		// The common and dual lists split the non-buffer settings by supportsMultipleNetworks, so
		// together they hold the same settings as getAtSettings.
		for (AbstractXBeeSetting xbeeSetting : category.getSettings()) {
			if (!xbeeSetting.isBufferSetting() && !xbeeSetting.supportsMultipleNetworks())
				settings.add(xbeeSetting);
		}

		for (XBeeCategory cat : category.getCategories()) {
			addCommonATSettings(cat, settings);
		}
	}

	/**
	 * Returns the list of dual settings of this firmware.
	 *
	 * @return {@code ArrayList} of dual AT settings (without including
	 * buffer and common settings) of this firmware.
	 * @see AbstractXBeeSetting
	 */
	public ArrayList<AbstractXBeeSetting> getDualAtSettings() {
		ArrayList<AbstractXBeeSetting> settings = new ArrayList<>();
		for (XBeeCategory category : categories)
			addDualATSettings(category, settings);

		return settings;
	}

	/**
	 * Looks for dual settings recursively inside the given category
	 * and adds them to the list of dual settings.
	 *
	 * @param category The category to look for dual settings.
	 * @param settings All the dual settings found.
	 */
	private void addDualATSettings(XBeeCategory category, ArrayList<AbstractXBeeSetting> settings) {
		for (AbstractXBeeSetting xbeeSetting : category.getSettings()) {
			if (!xbeeSetting.isBufferSetting() && xbeeSetting.supportsMultipleNetworks())
				settings.add(xbeeSetting);
		}

		for (XBeeCategory cat : category.getCategories()) {
			addDualATSettings(cat, settings);
		}
	}

	/**
	 * Returns the number of AT settings of this firmware.
	 *
	 * @return The number of AT settings of this firmware.
	 */
	public int getATSettingsNumber() {
		// Counts the same settings that getAtSettings collects, without building the list.
		int number = 0;
		for (XBeeCategory category : categories)
			number = addATSettingsNumber(category, number);

		return number;
	}

	/**
	 * Looks for settings recursively inside the given category
	 * and adds the number of them to the total number of settings.
	 *
	 * @param category The category to look for settings.
	 * @param number   The current number of settings.
	 * @return The updated number of settings.
	 */
	private int addATSettingsNumber(XBeeCategory category, int number) {
		for (AbstractXBeeSetting xbeeSetting : category.getSettings()) {
			if (!xbeeSetting.isBufferSetting())
				number += 1;
		}

		for (XBeeCategory cat : category.getCategories()) {
			number = addATSettingsNumber(cat, number);
		}

		return number;
	}

	/**
	 * Returns the {@code AbstractXBeeSetting} associated to the given AT
	 * command, if it exists.
	 *
	 * @param atCommand The AT command of the setting to search.
	 * @return The setting with the provided AT command, if it exists,
	 * {@code null} otherwise.
	 * @see AbstractXBeeSetting
	 */
	public AbstractXBeeSetting getAtSetting(String atCommand) {
		// Top-level categories are searched in list order, each one fully, subcategories included,
		// before the next.
		for (XBeeCategory category : categories) {
			AbstractXBeeSetting setting = getAtSetting(atCommand, category);
			if (setting != null)
				return setting;
		}

		return null;
	}

	/**
	 * Looks for the {@code AbstractXBeeSetting} with the given AT command
	 * inside the provided {@code XBeeCategory}, if it exists.
	 *
	 * @param atCommand The AT command of the setting to search.
	 * @param category  The category to look for the setting.
	 * @return The setting with the provided AT command, if it exists,
	 * {@code null} otherwise.
	 * @see AbstractXBeeSetting
	 * @see XBeeCategory
	 */
	private AbstractXBeeSetting getAtSetting(String atCommand, XBeeCategory category) {
		// Check the settings of this category
		for (AbstractXBeeSetting setting : category.getSettings()) {
			// Matches case-insensitively and skips buffer settings and settings with no AT
			// command, so "bd" finds a "BD" setting. The search is depth-first and the first match
			// wins. atCommand must be non-null.
			if (!setting.isBufferSetting() && setting.getATCommand() != null
					&& setting.getATCommand().toUpperCase().equals(atCommand.toUpperCase())) {
				return setting;
			}
		}

		// Check categories recursively
		for (XBeeCategory secondaryCat : category.getCategories()) {
			AbstractXBeeSetting setting = getAtSetting(atCommand, secondaryCat);
			if (setting != null)
				return setting;
		}

		return null;
	}

	/**
	 * Returns the serial baud rate value configured in the firmware.
	 *
	 * @return The serial baud rate, or default one if it is not possible
	 * to find it.
	 */
	public int getSerialBaudRate() {
		// A missing BD setting gives the 9600 default, and so does an unreadable value through
		// translateSerialBaudRate.
		AbstractXBeeSetting setting = getAtSetting(SERIAL_SETTING_BAUD_RATE);
		if (setting != null)
			return translateSerialBaudRate(setting.getXBeeValue());

		return DEFAULT_SERIAL_BAUD_RATE;
	}

	/**
	 * Returns the serial data bits value configured in the firmware.
	 *
	 * @return The serial data bits, or default one.
	 */
	public int getSerialDataBits() {
		// The data bits number is always constant, default 8.
		return DEFAULT_SERIAL_DATA_BITS;
	}

	/**
	 * Returns the serial stop bits value configured in the firmware.
	 *
	 * @return The serial stop bits, or default one if it is not possible
	 * to find it.
	 */
	public int getSerialStopBits() {
		AbstractXBeeSetting setting = getAtSetting(SERIAL_SETTING_STOP_BITS);
		if (setting != null)
			return translateSerialStopBits(setting.getXBeeValue());

		return DEFAULT_SERIAL_STOP_BITS;
	}

	/**
	 * Returns the serial parity value configured in the firmware.
	 *
	 * @return The serial parity, or default one if it is not possible
	 * to find it.
	 */
	public int getSerialParity() {
		AbstractXBeeSetting setting = getAtSetting(SERIAL_SETTING_PARITY);
		if (setting != null)
			return translateSerialParity(setting.getXBeeValue());

		return DEFAULT_SERIAL_PARITY;
	}

	/**
	 * Returns whether the firmware interface is serial or not. To identify
	 * this, it looks for the presence of the baud rate setting.
	 *
	 * @return True if the firmware has a serial interface, {@code false} otherwise.
	 */
	public boolean hasSerialInterface() {
		// The presence of a non-buffer BD setting is the only test; its value is not examined.
		AbstractXBeeSetting setting = getAtSetting(SERIAL_SETTING_BAUD_RATE);
		if (setting == null)
			return false;

		return true;
	}

	/**
	 * Returns whether this firmware supports multiple networks.
	 *
	 * @return {@code true} if the firmware supports multiple networks,
	 * {@code false} otherwise.
	 */
	public boolean supportsMultipleNetworks() {
		// If at least one setting supports multiple networks, the firmware does.
		for (XBeeCategory cat : categories)
			for (AbstractXBeeSetting xbeeSetting : cat.getSettings())
				if (xbeeSetting.supportsMultipleNetworks())
					return true;

		// Only the direct settings of top-level categories are examined. A multi-network setting
		// inside a nested subcategory is not seen here, though getDualAtSettings includes it.
		return false;
	}

	/**
	 * Returns the number of different networks for this firmware.
	 *
	 * @return The number of different networks for this firmware,
	 *         at least 1 network.
	 */
	public int getNumberOfNetworks() {
		// Starts at 1, so the result is never below 1. Settings reporting 1 and 2 networks give 2.
		// As in supportsMultipleNetworks, nested subcategories are not examined.
		int networks = 1;
		for (XBeeCategory cat : categories)
			for (AbstractXBeeSetting xbeeSetting : cat.getSettings())
				if (xbeeSetting.getNumberOfNetworks() > networks)
					networks = xbeeSetting.getNumberOfNetworks();

		return networks;
	}

	/**
	 * Returns the network index currently active.
	 *
	 * @return The current active network index.
	 * @see #setActiveNetworkIndex(int)
	 */
	public int getActiveNetworkIndex() {
		return activeNetworkIndex;
	}

	/**
	 * Sets the active network index of this firmware.
	 *
	 * @param index The active network index to set.
	 * @see #getActiveNetworkIndex()
	 */
	public void setActiveNetworkIndex(int index) {
		this.activeNetworkIndex = index;
	}

	/**
	 * Returns the region value associated to this firmware. By default '999'.
	 *
	 * @return The region value of this firmware.
	 */
	public String getRegion() {
		return region;
	}

	/**
	 * Sets the region value associated to this firmware.
	 *
	 * @param region The region value of this firmware.
	 */
	public void setRegion(String region) {
		this.region = region;
	}

	/**
	 * Adds a new firmware dependency to the map of dependencies. Dont add the
	 * same filename to a key if it is already there.
	 *
	 * @param key      The key that represents the dependency.
	 * @param fileName The file name of the corresponding dependency.
	 */
	public void addDependency(String key, String fileName) {
		// A file name already listed under the key is ignored. The list is stored only when a name
		// is added, so keys always map to non-empty lists in insertion order.
		ArrayList<String> dep = dependencies.get(key);
		if (dep == null)
			dep = new ArrayList<>();
		if (!dep.contains(fileName)) {
			dep.add(fileName);
			dependencies.put(key, dep);
		}
	}

	/**
	 * Returns the file names of the firmwares that correspond to the given
	 * dependency key, if exists.
	 *
	 * @param key The key that represents the dependency.
	 * @return {@code ArrayList} with the file names of the dependencies,
	 * empty list if there is no dependency for the key.
	 */
	public ArrayList<String> getDependencies(String key) {
		// A present key returns the stored list itself, so changes to it alter the map. An absent
		// key returns a fresh empty list, and changes to that list are lost.
		ArrayList<String> dep = dependencies.get(key);
		if (dep == null)
			return new ArrayList<>();
		return dep;
	}

	/**
	 * Returns the modem firmware version associated to this firmware.
	 *
	 * @return Modem firmware version.
	 */
	public String getModemVersion() {
		return modemVersion;
	}

	/**
	 * Sets the modem firmware version for this firmware.
	 *
	 * @param modemVersion The modem firmware version of this firmware.
	 */
	public void setModemVersion(String modemVersion) {
		this.modemVersion = modemVersion;
	}

	/**
	 * Returns a list which contains each modem file info with its version
	 * note.
	 *
	 * @return the list of modem file infos.
	 * @see ModemFileInfo
	 */
	public List<ModemFileInfo> getModemFileInfos() {
		return modemFileInfos;
	}

	/**
	 * Sets a list which contains each modem file info with its version note.
	 *
	 * @param modemFileInfos the list of modem file infos.
	 * @see ModemFileInfo
	 */
	public void setModemFileInfos(List<ModemFileInfo> modemFileInfos) {
		this.modemFileInfos = modemFileInfos;
	}

	/**
	 * Adds the provided modem file info to the list of modem file infos.
	 *
	 * @param modemFileInfo the modem file info to add.
	 * @see ModemFileInfo
	 */
	public void addModemFileInfo(ModemFileInfo modemFileInfo) {
		// Null entries and entries already in the list, by equals, are skipped.
		if (modemFileInfo != null && !modemFileInfos.contains(modemFileInfo))
			modemFileInfos.add(modemFileInfo);
	}

	/**
	 * Returns whether one or more of the included modem files has associated
	 * notes to indicate its version, or not.
	 *
	 * @return {@code true} if there is at least one modem version note,
	 * {@code false} otherwise.
	 * @see ModemVersionNote
	 */
	public boolean hasModemVersionNotes() {
		for (ModemFileInfo modemFileInfo : modemFileInfos) {
			if (modemFileInfo.getNote() != null)
				return true;
		}
		return false;
	}

	/**
	 * Returns the modem version note associated to the modem file with the
	 * provided file name, if exists.
	 *
	 * @param modemFileName the modem file name to search its associated
	 *                      version note.
	 * @return the modem version note of the modem file with the provided
	 * file name.
	 * @see #getModemFileInfos()
	 * @see ModemFileInfo
	 * @see ModemVersionNote
	 */
	public ModemVersionNote getModemVersionNote(String modemFileName) {
		for (ModemFileInfo modemFileInfo : modemFileInfos) {
			// The file names of stored entries must be non-null. The first match wins. Returns
			// null both when no file matches and when the match has no note.
			if (modemFileInfo.getFileName().equals(modemFileName))
				return modemFileInfo.getNote();
		}
		return null;
	}

	/**
	 * Returns the URL for this modem firmware.
	 *
	 * @return the URL of this modem firmware.
	 */
	public String getModemURL() {
		return modemUrl;
	}

	/**
	 * Sets the URL for this modem firmware.
	 *
	 * @param modemURL the URL of the modem firmware.
	 */
	public void setModemURL(String modemURL) {
		this.modemUrl = modemURL;
	}

	/**
	 * Returns the bootloader version number associated to this firmware.
	 *
	 * @return Bootloader firmware version.
	 */
	public String getBootloaderVersion() {
		return bootloaderVersion;
	}

	/**
	 * Returns the bootloader firmware version associated to this firmware
	 * as an array of bytes. The array contains the following information:
	 * <ul>
	 * <li>{@code bootloaderVersionBytes[0]} - The major version.</li>
	 * <li>{@code bootloaderVersionBytes[1]} - The minor version.</li>
	 * <li>{@code bootloaderVersionBytes[2]} - The revision version.</li>
	 * </ul>
	 *
	 * @return Bootloader firmware version as a byte array with 3 positions.
	 */
	public int[] getBootloaderVersionBytes() {
		if (bootloaderVersion == null)
			return null;

		int[] bootloaderVersionBytes = new int[3];
		String[] temp = bootloaderVersion.split("\\.");

		// Bootloader version number is x.y.z
		if (temp.length != 3)
			return null;

		for (int i = 0; i < bootloaderVersionBytes.length; i++) {
			// Each part must be non-empty. Multi-character parts go through Integer.valueOf and
			// keep only their low byte, so "1.10.300" gives {1, 10, 44} because 300 & 0xFF is 44.
			// A single character goes through Character.getNumericValue, so "A" gives 10 and "-"
			// gives -1 instead of failing.
			if (temp[i].length() > 1) {
				// Keep only the lowest byte.
				bootloaderVersionBytes[i] = Integer.valueOf(temp[i]) & 0xFF;
			} else {
				// There is only one character.
				bootloaderVersionBytes[i] = Character.getNumericValue(temp[i].charAt(0));
			}
		}

		return bootloaderVersionBytes;
	}

	/**
	 * Obtains the bootloader file path associated with this firmware.
	 *
	 * @param bootloaderType      The bootloader type.
	 * @return The bootloader gbl file path. {@code null} if not supported.
	 */
	public String getBootloaderFilePath(XBee3BootloaderType bootloaderType) {
		if (bootloaderType == null || getBootloaderVersion() == null)
			return null;

		String bootloadersFolderName = bootloaderType.getFolder();
		String gblName = bootloaderType.getFilePrefix();

		// The folder is looked up once and cached in bootloadersFolder. Later calls reuse it
		// whatever bootloaderType they pass, and a failed lookup is repeated on every call.
		if (bootloadersFolder == null) {
			// First try to find the bootloaders path.
			File bootloaderFolder = new File(getDefinitionFileLocation()).getParentFile();
			// Walks upward from the folder that holds the definition file and checks each
			// ancestor's entries for an exact name match. The break leaves only the inner loop,
			// and the while condition then ends the walk. For example, with the definition at
			// root/a/b/fw.xml and the folder inside root, it is found on the third pass.
			while (bootloadersFolder == null && bootloaderFolder != null) {
				for (String fName : bootloaderFolder.list()) {
					if (fName.equals(bootloadersFolderName)) {
						bootloadersFolder = new File(bootloaderFolder, bootloadersFolderName).getPath();
						break;
					}
				}
				bootloaderFolder = bootloaderFolder.getParentFile();
			}
		}

		// If still null.
		if (bootloadersFolder == null)
			return null;

		// Builds folder + prefix + version + ".gbl". For example, prefix "p" and version "1.2.3"
		// give "p1.2.3.gbl" inside the cached folder. The file is not checked for existence.
		String gblFilePath = new File(bootloadersFolder, gblName + getBootloaderVersion() + EXTENSION_GBL).getPath();
		return gblFilePath;
	}

	/**
	 * Obtains the bootloader file name associated with this firmware if it
	 * is a bootloader supported one.
	 *
	 * @param bootloaderType The type of bootloader to search its associated
	 *                       file name.
	 * @return The bootloader gbl file name, or {@code null} if it is not
	 * supported.
	 */
	public String getBootloaderFileName(XBee3BootloaderType bootloaderType) {
		if (bootloaderType == null || getBootloaderVersion() == null)
			return null;

		String bootloadersFolderName = bootloaderType.getFolder();
		String gblName = bootloaderType.getFilePrefix();

		// Only joins the type's folder name and the file name into a relative path such as
		// "folder/p1.2.3.gbl". Nothing on disk is looked up, unlike in getBootloaderFilePath.
		String gblFilePath = new File(bootloadersFolderName,
				gblName + getBootloaderVersion() + EXTENSION_GBL).getPath();
		return gblFilePath;
	}

	/**
	 * Sets the bootloader version number for this firmware.
	 *
	 * @param bootloaderVersion The bootloader version number of this firmware.
	 */
	public void setBootloaderVersion(String bootloaderVersion) {
		this.bootloaderVersion = bootloaderVersion;
	}

	/**
	 * Returns the gating version associated to this firmware.
	 *
	 * @return Gating version.
	 */
	public String getGatingVersion() {
		return gatingVersion;
	}

	/**
	 * Sets the gating version number for this firmware.
	 *
	 * @param gatingVersion The gating version number for this firmware.
	 */
	public void setGatingVersion(String gatingVersion) {
		this.gatingVersion = gatingVersion;
	}

	/**
	 * Returns the update timeout value for this firmware.
	 *
	 * @return Update timeout value for this firmware.
	 */
	public long getUpdateTimeout() {
		return updateTimeout;
	}

	/**
	 * Sets the timeout value for this firmware update.
	 *
	 * @param updateTimeout The update timeout value for this firmware.
	 */
	public void setUpdateTimeout(long updateTimeout) {
		this.updateTimeout = updateTimeout;
	}

	/**
	 * Returns the minimum required XCTU version to update this firmware.
	 *
	 * @return Minimum XCTU version required to flash this firmware.
	 */
	public String getMinXctuVersion() {
		return minXctuVersion;
	}

	/**
	 * Sets the minimum required XCTU version to flash this firmware.
	 *
	 * @param minXctuVersion Minimum XCTU version required to flash this firmware.
	 */
	public void setMinXctuVersion(String minXctuVersion) {
		this.minXctuVersion = minXctuVersion;
	}

	/**
	 * Returns the minimum required XBeeStudio version to update this firmware.
	 *
	 * @return Minimum XBeeStudio version required to flash this firmware.
	 */
	public String getMinXbeeStudioVersion() {
		return minXbeeStudioVersion;
	}

	/**
	 * Sets the minimum required XBeeStudio version to flash this firmware.
	 *
	 * @param minXbeeStudioVersion Minimum XBeeStudio version required to flash this firmware.
	 */
	public void setMinXbeeStudioVersion(String minXbeeStudioVersion) {
		this.minXbeeStudioVersion = minXbeeStudioVersion;
	}

	/**
	 * Returns the supported firmware binary extensions, without dots and
	 * separated by '|'.
	 *
	 * @return The supported firmware binary extensions.
	 */
	public static String getSupportedBinaries() {
		// Joins the list in order, e.g. "ehx2|ebin|gbl|ota|otb". Replacing every dot works because
		// each extension has only its leading one.
		String supportedBinaries = "";
		for (int i = 0; i < FIRMWARE_BINARY_EXTENSIONS.size(); i++) {
			supportedBinaries += FIRMWARE_BINARY_EXTENSIONS.get(i);
			if (i < FIRMWARE_BINARY_EXTENSIONS.size() - 1)
				supportedBinaries += "|";
		}
		return supportedBinaries.replace(".", "");
	}

	/**
	 * Returns the list of supported firmware binaries paths.
	 *
	 * @return The list of supported firmware binaries paths.
	 */
	public List<String> getFirmwareBinariesPaths() {
		List<String> binaries = new ArrayList<>();
		File file;
		for (String binary : FIRMWARE_BINARY_EXTENSIONS) {
			// Each extension is appended to the extensionless base path, and only existing files
			// are kept, in list order.
			file = new File(binaryFileLocation + binary);
			if (file.exists())
				binaries.add(file.getPath());
		}

		// check ebl file on its folder
		String binFilePath = getEblBinaryFilePath();
		// The EBL path comes from the ebl_files folder rather than the binary base path and is
		// always added last.
		if (binFilePath != null)
			binaries.add(binFilePath);

		return binaries;
	}

	/**
	 * Returns whether the firmware supports the packaged update.
	 *
	 * @return {@code true} if the firmware supports the packaged update,
	 * {@code false} otherwise.
	 */
	public boolean supportsPackagedUpdate() {
		return supportsPackagedUpdate;
	}

	/**
	 * Sets whether this firmware supports the packaged update.
	 *
	 * @param supportsPackagedUpdate {@code true} if the firmware supports the packaged
	 *                               update, {@code false} otherwise.
	 */
	public void setSupportsPackagedUpdate(boolean supportsPackagedUpdate) {
		this.supportsPackagedUpdate = supportsPackagedUpdate;
	}

	/**
	 * Returns whether the firmware supports the USB modem update.
	 *
	 * @return {@code true} if the firmware supports the USB modem update,
	 * {@code false} otherwise.
	 */
	public boolean supportsUsbModemUpdate() {
		return supportsUsbModemUpdate;
	}

	/**
	 * Sets whether this firmware supports the USB modem update.
	 *
	 * @param supportsUsbModemUpdate {@code true} if the firmware supports the USB
	 *                               modem update, {@code false} otherwise.
	 */
	public void setSupportsUsbModemUpdate(boolean supportsUsbModemUpdate) {
		this.supportsUsbModemUpdate = supportsUsbModemUpdate;
	}

	/**
	 * Returns whether the modem version is saved in a string value (in XML
	 * definition file of the firmware) in regex format, or not.
	 *
	 * @return {@code true} if the firmware modem version is a regex expression,
	 * {@code false} otherwise.
	 */
	public boolean isModemVersionInRegexFormat() {
		return modemVersionAsRegex;
	}

	/**
	 * Sets whether the modem version is saved in regex format.
	 *
	 * @param isModemversionInRegexFormat {@code true} if the modem version is a regex
	 *                                    expression, {@code false} otherwise.
	 */
	public void setIsModemVersionInRegexFormat(boolean isModemversionInRegexFormat) {
		this.modemVersionAsRegex = isModemversionInRegexFormat;
	}

	/**
	 * Returns if this firmware is regulatory or not.
	 *
	 * @return {@code true} if the firmware is regulatory, {@code false} otherwise.
	 */
	public boolean isRegulatory() {
		return regulatory;
	}

	/**
	 * Sets if this firmware is regulatory or not.
	 *
	 * @param isRegulatory {@code true} if the firmware is regulatory, {@code false} otherwise.
	 * @see #getRegion()
	 * @see #isRegulatory()
	 */
	public void setRegulatory(boolean isRegulatory) {
		this.regulatory = isRegulatory;
	}

	/**
	 * Returns whether the firmware has cloud information.
	 *
	 * @return {@code true} if the firmware has cloud information,
	 * {@code false} otherwise.
	 */
	public boolean hasCloudInfo() {
		return hasCloudInfo;
	}

	/**
	 * Sets whether the firmware has cloud information.
	 *
	 * @param hasCloudInfo {@code true} if the firmware has cloud information,
	 *                     {@code false} otherwise.
	 */
	public void setHasCloudInfo(boolean hasCloudInfo) {
		this.hasCloudInfo = hasCloudInfo;
	}

	/**
	 * Updates the specified setting from cloud labels.
	 *
	 * @param atCommand The AT command of the setting to update.
	 * @param cloudEleName The cloud element name.
	 * @param cloudEleGroup The cloud element group.
	 * @param isState The state.
	 */
	public void updateSetting(String atCommand, String cloudEleName, String cloudEleGroup, boolean isState) {
		// Does nothing when no non-buffer setting matches the AT command, case-insensitively.
		AbstractXBeeSetting setting = getAtSetting(atCommand);
		if (setting != null) {
			setting.setCloudElementName(cloudEleName);
			setting.setCloudElementGroup(cloudEleGroup);
			setting.setIsState(isState);
		}
	}

	// Utils methods
	public static int translateSerialBaudRate(String xbeeValue) {
		// Non-hexadecimal input falls back to 9600 before any parsing.
		if (!ParsingUtils.isHexadecimal(xbeeValue))
			return DEFAULT_SERIAL_BAUD_RATE;

		int intValue = ParsingUtils.hexStringToInt(xbeeValue);

		// The BD value is read as hexadecimal, so "A" maps to 921600, while "10" is 16 and falls
		// back to 9600. Any value outside 0 to 10 gives the default.
		switch (intValue) {
			case 0:
				return 1200;
			case 1:
				return 2400;
			case 2:
				return 4800;
			case 3:
				return 9600;
			case 4:
				return 19200;
			case 5:
				return 38400;
			case 6:
				return 57600;
			case 7:
				return 115200;
			case 8:
				return 230400;
			case 9:
				return 460800;
			case 10:
				return 921600;
			default:
				return DEFAULT_SERIAL_BAUD_RATE;
		}
	}

	public static int translateSerialStopBits(String xbeeValue) {
		if (!ParsingUtils.isInteger(xbeeValue))
			return DEFAULT_SERIAL_STOP_BITS;

		// Unlike the baud rate, SB is parsed as a decimal integer. "1" gives 2 and every other
		// integer gives 1.
		int intValue = Integer.parseInt(xbeeValue);

		switch (intValue) {
			case 0:
				return 1;
			case 1:
				return 2;
			default:
				return 1;
		}
	}

	public static int translateSerialParity(String xbeeValue) {
		if (!ParsingUtils.isInteger(xbeeValue))
			return DEFAULT_SERIAL_PARITY;

		int intValue = Integer.parseInt(xbeeValue);

		// Maps 1 to 2 and 2 to 1. 0, 3 and 4 pass through unchanged, and anything else gives 0.
		switch (intValue) {
			case 0:
				return 0;
			case 1:
				return 2;
			case 2:
				return 1;
			case 3:
				return 3;
			case 4:
				return 4;
			default:
				return 0;
		}
	}

}
