package com.pelviza.xctung.firmware.models;

import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.tools.XMLFirmwareParser;
import com.pelviza.xctung.firmware.tools.ZIPProfileWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;

/**
 * Profile of a radio module: the firmware description it applies (relative to
 * the firmware library), the AT settings to write, the flash and reset options,
 * the custom scripts and the files attached to it (firmware binaries,
 * bootloader, cellular modem files, file system).
 */
public class XBeeProfile extends Profile {

	// Constants.
	private static final String ERROR_SETTING_NOT_FOUND = "Setting '%s' of the profile does not exist in the firmware.";
	private static final String ERROR_NO_FIRMWARE = "The profile has no firmware to apply its settings to.";
	private static final String DIR_RADIO_FW = "radio_fw";
	private static final String DIR_FIRMWARES = "radio_firmwares";

	// Variables.
	private String firmwareFile;
	private FlashFirmwareAction flashRadioFirmwareAction = FlashFirmwareAction.DONT_FLASH;
	private boolean resetSettings;
	private String preScriptCommand;
	private String postScriptCommand;
	private String preScriptTimeout;
	private String postScriptTimeout;
	private List<String> attachedFirmwareBinariesPaths = new ArrayList<String>();
	private String attachedBootloaderPath;
	private List<String> attachedModemFirmwarePaths = new ArrayList<String>();
	private List<String> attachedModemBootloaderPaths = new ArrayList<String>();
	private String attachedFileSystemPath;
	private String attachedRemoteFileSystemPath;
	private String attachedPreScriptPath;
	private String attachedPostScriptPath;
	private String modemVersionName;
	private List<String> fileSystemSecureFiles = new ArrayList<String>();
	private boolean formatFileSystem;
	private ArrayList<XBeeProfileSetting> atSettings = new ArrayList<XBeeProfileSetting>();

	/**
	 * Class constructor. Instantiates a new {@code XBeeProfile} for the given
	 * firmware description file.
	 * 
	 * @param firmwareFile Path of the firmware description file, relative to
	 *                     the firmware library.
	 */
	public XBeeProfile(String firmwareFile) {
		this.firmwareFile = firmwareFile;
	}

	/**
	 * Returns the firmware description file of the profile.
	 * 
	 * @return The description file path, relative to the firmware library.
	 */
	public String getFirmwareFile() {
		return firmwareFile;
	}

	/**
	 * Returns the firmware described by the profile's description file, read
	 * from the folder the loaded profile was unpacked to.
	 * 
	 * @return The firmware of the profile.
	 * 
	 * @throws ParsingException If the description file can't be parsed.
	 */
	public XBeeFirmware getXBeeFirmware() throws ParsingException {
		return XMLFirmwareParser.getFirmwareFromFile(new File(new File(PROFILE_TEMP_DIR_LOAD, DIR_RADIO_FW), firmwareFile));
	}

	/**
	 * Returns the action to take on the radio firmware when the profile is applied.
	 * 
	 * @return The flash firmware action.
	 */
	public FlashFirmwareAction getFlashRadioFirmwareAction() {
		return flashRadioFirmwareAction;
	}

	/**
	 * Sets the action to take on the radio firmware when the profile is applied.
	 * 
	 * @param flashRadioFirmwareAction The flash firmware action.
	 */
	public void setFlashRadioFirmwareAction(FlashFirmwareAction flashRadioFirmwareAction) {
		this.flashRadioFirmwareAction = flashRadioFirmwareAction;
	}

	/**
	 * Returns whether the module settings are reset before the profile is applied.
	 * 
	 * @return {@code true} to reset the settings first, {@code false} otherwise.
	 */
	public boolean shouldResetSettings() {
		return resetSettings;
	}

	/**
	 * Sets whether the module settings are reset before the profile is applied.
	 * 
	 * @param resetSettings {@code true} to reset the settings first.
	 */
	public void setShouldResetSettings(boolean resetSettings) {
		this.resetSettings = resetSettings;
	}

	/**
	 * Returns the command run before the profile is applied.
	 * 
	 * @return The pre-script command.
	 */
	public String getPreScriptCommand() {
		return preScriptCommand;
	}

	/**
	 * Sets the command run before the profile is applied.
	 * 
	 * @param preScriptCommand The pre-script command.
	 */
	public void setPreScriptCommand(String preScriptCommand) {
		this.preScriptCommand = preScriptCommand;
	}

	/**
	 * Returns the command run after the profile is applied.
	 * 
	 * @return The post-script command.
	 */
	public String getPostScriptCommand() {
		return postScriptCommand;
	}

	/**
	 * Sets the command run after the profile is applied.
	 * 
	 * @param postScriptCommand The post-script command.
	 */
	public void setPostScriptCommand(String postScriptCommand) {
		this.postScriptCommand = postScriptCommand;
	}

	/**
	 * Returns the timeout of the pre-script command.
	 * 
	 * @return The pre-script timeout.
	 */
	public String getPreScriptTimeout() {
		return preScriptTimeout;
	}

	/**
	 * Sets the timeout of the pre-script command.
	 * 
	 * @param preScriptTimeout The pre-script timeout.
	 */
	public void setPreScriptTimeout(String preScriptTimeout) {
		this.preScriptTimeout = preScriptTimeout;
	}

	/**
	 * Returns the timeout of the post-script command.
	 * 
	 * @return The post-script timeout.
	 */
	public String getPostScriptTimeout() {
		return postScriptTimeout;
	}

	/**
	 * Sets the timeout of the post-script command.
	 * 
	 * @param postScriptTimeout The post-script timeout.
	 */
	public void setPostScriptTimeout(String postScriptTimeout) {
		this.postScriptTimeout = postScriptTimeout;
	}

	/**
	 * Returns whether the profile has a pre-script command.
	 * 
	 * @return {@code true} if there is a pre-script command.
	 */
	public boolean hasPreScriptCommand() {
		return preScriptCommand != null && preScriptCommand.length() > 0;
	}

	/**
	 * Returns whether the profile has a post-script command.
	 * 
	 * @return {@code true} if there is a post-script command.
	 */
	public boolean hasPostScriptCommand() {
		return postScriptCommand != null && postScriptCommand.length() > 0;
	}

	/**
	 * Returns the paths of the attached radio firmware binaries.
	 * 
	 * @return The firmware binaries paths.
	 */
	public List<String> getAttachedFirmwareBinariesPaths() {
		return attachedFirmwareBinariesPaths;
	}

	/**
	 * Sets the paths of the attached radio firmware binaries.
	 * 
	 * @param paths The firmware binaries paths.
	 */
	public void setAttachedFirmwareBinariesPaths(List<String> paths) {
		this.attachedFirmwareBinariesPaths = paths;
	}

	/**
	 * Returns whether radio firmware binaries are attached.
	 * 
	 * @return {@code true} if there are firmware binaries.
	 */
	public boolean hasFirmwareBinaries() {
		return attachedFirmwareBinariesPaths != null && !attachedFirmwareBinariesPaths.isEmpty();
	}

	/**
	 * Returns the path of the attached bootloader.
	 * 
	 * @return The bootloader path.
	 */
	public String getAttachedBootloaderPath() {
		return attachedBootloaderPath;
	}

	/**
	 * Sets the path of the attached bootloader.
	 * 
	 * @param path The bootloader path.
	 */
	public void setAttachedBootloaderPath(String path) {
		this.attachedBootloaderPath = path;
	}

	/**
	 * Returns whether a bootloader is attached.
	 * 
	 * @return {@code true} if there is a bootloader.
	 */
	public boolean hasBootloader() {
		return attachedBootloaderPath != null;
	}

	/**
	 * Returns the paths of the attached cellular modem firmware files.
	 * 
	 * @return The modem firmware paths.
	 */
	public List<String> getAttachedModemFirmwarePaths() {
		return attachedModemFirmwarePaths;
	}

	/**
	 * Sets the paths of the attached cellular modem firmware files.
	 * 
	 * @param paths The modem firmware paths.
	 */
	public void setAttachedModemFirmwarePaths(List<String> paths) {
		this.attachedModemFirmwarePaths = paths;
	}

	/**
	 * Returns whether cellular modem firmware is attached.
	 * 
	 * @return {@code true} if there is modem firmware.
	 */
	public boolean hasCellularModemFirmware() {
		return attachedModemFirmwarePaths != null && !attachedModemFirmwarePaths.isEmpty();
	}

	/**
	 * Returns the paths of the attached cellular modem bootloaders.
	 * 
	 * @return The modem bootloader paths.
	 */
	public List<String> getAttachedModemBootloaderPaths() {
		return attachedModemBootloaderPaths;
	}

	/**
	 * Sets the paths of the attached cellular modem bootloaders.
	 * 
	 * @param paths The modem bootloader paths.
	 */
	public void setAttachedModemBootloaderPaths(List<String> paths) {
		this.attachedModemBootloaderPaths = paths;
	}

	/**
	 * Returns whether a cellular modem bootloader is attached.
	 * 
	 * @return {@code true} if there is a modem bootloader.
	 */
	public boolean hasCellularModemBootloader() {
		return attachedModemBootloaderPaths != null && !attachedModemBootloaderPaths.isEmpty();
	}

	/**
	 * Returns the path of the attached file system folder.
	 * 
	 * @return The file system path.
	 */
	public String getAttachedFileSystemPath() {
		return attachedFileSystemPath;
	}

	/**
	 * Sets the path of the attached file system folder.
	 * 
	 * @param path The file system path.
	 */
	public void setAttachedFileSystemPath(String path) {
		this.attachedFileSystemPath = path;
	}

	/**
	 * Returns whether a file system is attached.
	 * 
	 * @return {@code true} if there is a file system.
	 */
	public boolean hasFileSystem() {
		return attachedFileSystemPath != null;
	}

	/**
	 * Returns the path of the attached remote file system image.
	 * 
	 * @return The remote file system path.
	 */
	public String getAttachedRemoteFileSystemPath() {
		return attachedRemoteFileSystemPath;
	}

	/**
	 * Returns whether a remote file system image is attached.
	 * 
	 * @return {@code true} if there is a remote file system.
	 */
	public boolean hasRemoteFileSystem() {
		return attachedRemoteFileSystemPath != null;
	}

	/**
	 * Returns the files of the file system that are written as secure files.
	 * 
	 * @return The secure files.
	 */
	public List<String> getFileSystemSecureFiles() {
		return fileSystemSecureFiles;
	}

	/**
	 * Returns whether the file system is formatted before it is written.
	 * 
	 * @return {@code true} to format the file system first.
	 */
	public boolean shouldFormatFileSystem() {
		return formatFileSystem;
	}

	/**
	 * Returns the cellular modem version name of the profile.
	 * 
	 * @return The modem version name, {@code null} if none.
	 */
	public String getModemVersionName() {
		return modemVersionName;
	}

	/**
	 * Returns the path of the attached pre-script folder.
	 * 
	 * @return The pre-script path.
	 */
	public String getAttachedPreScriptPath() {
		return attachedPreScriptPath;
	}

	/**
	 * Sets the path of the attached pre-script folder.
	 * 
	 * @param path The pre-script path.
	 */
	public void setAttachedPreScriptPath(String path) {
		this.attachedPreScriptPath = path;
	}

	/**
	 * Returns whether a pre-script is attached.
	 * 
	 * @return {@code true} if there is a pre-script.
	 */
	public boolean hasPreScript() {
		return attachedPreScriptPath != null;
	}

	/**
	 * Returns the path of the attached post-script folder.
	 * 
	 * @return The post-script path.
	 */
	public String getAttachedPostScriptPath() {
		return attachedPostScriptPath;
	}

	/**
	 * Sets the path of the attached post-script folder.
	 * 
	 * @param path The post-script path.
	 */
	public void setAttachedPostScriptPath(String path) {
		this.attachedPostScriptPath = path;
	}

	/**
	 * Returns whether a post-script is attached.
	 * 
	 * @return {@code true} if there is a post-script.
	 */
	public boolean hasPostScript() {
		return attachedPostScriptPath != null;
	}

	/**
	 * Adds an AT setting to the profile.
	 * 
	 * @param setting The AT setting to add.
	 */
	public void addATSetting(XBeeProfileSetting setting) {
		atSettings.add(setting);
	}

	/**
	 * Returns the AT setting of the profile with the given AT command.
	 * 
	 * @param atCommand The AT command, in any letter case.
	 * 
	 * @return The AT setting, {@code null} if the profile has none.
	 */
	public XBeeProfileSetting getATSetting(String atCommand) {
		for (XBeeProfileSetting setting : atSettings) {
			if (setting.getATCommand().equalsIgnoreCase(atCommand))
				return setting;
		}
		return null;
	}

	/**
	 * Returns the AT settings of the profile.
	 * 
	 * @return The AT settings, never {@code null}.
	 */
	public ArrayList<XBeeProfileSetting> getATSettings() {
		return atSettings;
	}

	/**
	 * Sets the AT settings of the profile.
	 * 
	 * @param atSettings The AT settings.
	 */
	public void setATSettings(ArrayList<XBeeProfileSetting> atSettings) {
		this.atSettings = atSettings;
	}

	/**
	 * Returns the settings of the given firmware that the profile configures,
	 * with the profile values set as their current values.
	 * 
	 * @param profile The profile.
	 * @param firmware The firmware to apply the profile values to.
	 * 
	 * @return The firmware settings holding the profile values.
	 * 
	 * @throws ParsingException If there is no firmware or a profile setting
	 *                          does not exist in it.
	 */
	public static ArrayList<AbstractXBeeSetting> getATSettingsFromProfile(XBeeProfile profile, XBeeFirmware firmware)
			throws ParsingException {
		if (firmware == null)
			throw new ParsingException(ERROR_NO_FIRMWARE);
		ArrayList<AbstractXBeeSetting> settings = new ArrayList<AbstractXBeeSetting>();
		for (XBeeProfileSetting profileSetting : profile.getATSettings()) {
			AbstractXBeeSetting setting = firmware.getAtSetting(profileSetting.getATCommand());
			if (setting == null)
				throw new ParsingException(String.format(ERROR_SETTING_NOT_FOUND, profileSetting.getATCommand()));
			for (int i = 1; i <= setting.getNumberOfNetworks(); i++)
				setting.setCurrentValue(profileSetting.getValue(i), i);
			setting.setCustomDefault(profileSetting.isCustomDevault());
			settings.add(setting);
		}
		return settings;
	}

	/**
	 * Saves the given profile as an XPRO file. The attached files named
	 * relative to the firmware library (the "radio_firmwares" folder of the
	 * install location) are read from it.
	 * 
	 * @param profile The profile to save.
	 * @param path The path of the XPRO file.
	 * 
	 * @return {@code null} on success, the error message otherwise.
	 */
	public static String saveProfile(XBeeProfile profile, String path) {
		return ZIPProfileWriter.writeXPROProfile(profile, new File(path),
				new File(Platform.getInstallLocation().getURL().getPath(), DIR_FIRMWARES).getPath());
	}
}
