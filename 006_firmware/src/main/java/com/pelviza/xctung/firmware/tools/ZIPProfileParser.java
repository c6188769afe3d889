package com.pelviza.xctung.firmware.tools;

import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.utils.FileUtils;
import com.pelviza.xctung.firmware.utils.ZipUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Parse XPRO ZIP profiles to java objects.
 *
 */
public class ZIPProfileParser {

	// Static constants.
	private static final String ERROR_FILE_NOT_EXISTS = "The specified profile file does not exist.";
	private static final String ERROR_INVALID_FILE = "Invalid profile file.";
	private static final String ERROR_INVALID_FILE_CONTENTS = "The selected file does not correspond to a profile.";
	private static final String ERROR_LISTING_FILES = "Error listing the profile files.";
	private static final String ERROR_NO_DESCRIPTOR_FILE = "Profile descriptor file could not be found.";

	/* File patterns. */
	private static final String PATTERN_FW_BINARY_FILE = String.format("^.*\\.(%s)$", XBeeFirmware.getSupportedBinaries());
	/**
	 * The loop tests bootloader, then radio binaries, then these two prefixes; a name that fits
	 * several patterns is counted only under the first one it matches.
	 */
	private static final String PATTERN_CELL_MODEM_FW_FILE = "^fw_.*$";
	private static final String PATTERN_CELL_MODEM_BOOTLOADER_FILE = "^bl_.*$";
	private static final String PATTERN_BOOTLOADER_FILE = "^xb3-boot.*\\.gbl$";

	/* Public methods. */

	/**
	 * Parses the XPRO profile located under the given path.
	 * 
	 * @param profileFilePath The path of the XPRO profile to be parsed.
	 * 
	 * @return The corresponding {@code XBeeProfile}.
	 * 
	 * @throws ParsingException If the given profile file does not exist.
	 *                          If the given profile file does not correspond to a valid XPRO profile.
	 *                          If an error occurs while parsing the profile file.
	 */
	public static XBeeProfile parseProfile(String profileFilePath) throws ParsingException {
		// Unzips into the shared load directory, so each parse overwrites what the previous one
		// extracted there.
		return parseProfile(profileFilePath, XBeeProfile.PROFILE_TEMP_DIR_LOAD);
	}

	/**
	 * Parses the XPRO profile located under the given path.
	 * 
	 * @param profileFilePath The path of the XPRO profile to be parsed.
	 * @param destinationDir An optional {@code File} where the XPRO profile will be unzipped.
	 * 
	 * @return The corresponding {@code XBeeProfile}.
	 * 
	 * @throws ParsingException If the given profile file does not exist.
	 *                          If the given profile file does not correspond to a valid XPRO profile.
	 *                          If an error occurs while parsing the profile file.
	 */
	public static XBeeProfile parseProfile(String profileFilePath, File destinationDir) throws ParsingException {
		File profileFile = new File(profileFilePath);
		if (!profileFile.exists())
			throw new ParsingException(ERROR_FILE_NOT_EXISTS);
		// Check the file is an XPRO file.
		if (!profileFile.getAbsolutePath().endsWith(".xpro"))
			throw new ParsingException(ERROR_INVALID_FILE);
		// A null destination falls back to the load directory, which is created if missing; the
		// result of mkdirs is not checked.
		if (destinationDir == null)
			destinationDir = XBeeProfile.PROFILE_TEMP_DIR_LOAD;
		if (!destinationDir.exists())
			destinationDir.mkdirs();

		/* Check the contents of the XPRO file. */
		ArrayList<String> fileNames = new ArrayList<String>();
		// Any listing failure becomes the generic listing error, and the original cause is
		// dropped.
		try {
			fileNames = ZipUtils.listZipFiles(profileFile);
		} catch (Exception e) {
			throw new ParsingException(ERROR_LISTING_FILES);
		}
		// Check the XPRO file contains the expected contents.
		boolean descFileFound = false;
		boolean radioFwDirFound = false;
		// profile.xml must be an exact entry name at the archive root. A radio_fw entry counts
		// only if its name ends in .xml, in any case. Both must be present before anything is
		// extracted.
		for (String fileName : fileNames) {
			if (fileName.equals("profile.xml"))
				descFileFound = true;
			if (fileName.startsWith("radio_fw") && fileName.toLowerCase().endsWith(".xml"))
				radioFwDirFound = true;
		}
		if (!descFileFound || !radioFwDirFound)
			throw new ParsingException(ERROR_INVALID_FILE_CONTENTS);

		// Decompress the XPRO file.
		ZipUtils.unZip(profileFile, destinationDir);
		
		// Get the profile descriptor file.
		File profileFW = new File(destinationDir, "profile.xml");
		// The listing only proves an entry named profile.xml exists; this confirms it was actually
		// extracted into destinationDir.
		if (!profileFW.exists())
			throw new ParsingException(ERROR_NO_DESCRIPTOR_FILE);
		// Generate the XBeeProfile.
		XBeeProfile profile = XMLProfileParser.parseProfile(profileFW.getPath());
		// Set profile file.
		profile.setProfileFilePath(profileFilePath);

		/* Link the profile to the binary files. */
		// Radio firmware directory.
		File radioFWDir = new File(destinationDir, "radio_fw");
		// This directory can still be absent, because a root entry such as radio_fw.xml passes the
		// listing check.
		if (radioFWDir.exists()) {
			ArrayList<File> allFiles = FileUtils.listFiles(radioFWDir, null);
			ArrayList<String> attachedFirmwareBinariesPaths = new ArrayList<>();
			ArrayList<String> attachedModemFirmwarePaths = new ArrayList<>();
			ArrayList<String> attachedModemBootloaderPaths = new ArrayList<>();

			// If several files match the bootloader pattern, the last one listed wins, since each
			// overwrites the previous path.
			for (File file: allFiles) {
				// Skip directories.
				if (file.isDirectory())
					continue;
				// Check bootloader.
				if (file.getName().matches(PATTERN_BOOTLOADER_FILE)) {
					profile.setAttachedBootloaderPath(file.getPath());
					continue;
				}
				// Check radio firmware binary files.
				if (file.getName().matches(PATTERN_FW_BINARY_FILE)) {
					attachedFirmwareBinariesPaths.add(file.getPath());
					continue;
				}
				// Check modem firmware binary files.
				if (file.getName().matches(PATTERN_CELL_MODEM_FW_FILE)) {
					attachedModemFirmwarePaths.add(file.getPath());
					continue;
				}
				// Check modem bootloader binary files.
				if (file.getName().matches(PATTERN_CELL_MODEM_BOOTLOADER_FILE))
					attachedModemBootloaderPaths.add(file.getPath());
			}
			// Once files are analyzed, add the found files to the profile.
			if (!attachedFirmwareBinariesPaths.isEmpty())
				profile.setAttachedFirmwareBinariesPaths(attachedFirmwareBinariesPaths);
			// Setters are called only with at least one path, so an empty list is never set on the
			// profile.
			if (!attachedModemFirmwarePaths.isEmpty())
				profile.setAttachedModemFirmwarePaths(attachedModemFirmwarePaths);
			if (!attachedModemBootloaderPaths.isEmpty())
				profile.setAttachedModemBootloaderPaths(attachedModemBootloaderPaths);
		}
		// File system directory.
		File fileSystemDir = new File(destinationDir, "filesystem");
		// Optional; only the directory path is recorded, not its contents.
		if (fileSystemDir.exists())
			profile.setAttachedFileSystemPath(fileSystemDir.getPath());
		// Custom scripts directory.
		File customScripsDir = new File(destinationDir, "custom_scripts");
		// exists() accepts files and directories alike, so pre and post may be either.
		if (customScripsDir.exists()) {
			File preScriptFile = new File(customScripsDir, "pre");
			File postScriptFile = new File(customScripsDir, "post");
			if (preScriptFile.exists())
				profile.setAttachedPreScriptPath(preScriptFile.getPath());
			if (postScriptFile.exists())
				profile.setAttachedPostScriptPath(postScriptFile.getPath());
		}
		return profile;
	}


}
