package com.pelviza.xctung.firmware.tools;

import com.pelviza.xctung.firmware.models.FlashFirmwareAction;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.utils.FileUtils;
import com.pelviza.xctung.firmware.utils.XMLProfileConstants;
import com.pelviza.xctung.firmware.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Write XPRO ZIP profiles from java objects.
 *
 */
public class ZIPProfileWriter implements XMLProfileConstants {

	/**
	 * Writes the given profile to an XPRO file.
	 *
	 * @param profile        The XBeeProfile to be written in file
	 * @param xproFile       The file to be written.
	 * @param xproFileFolder The folder to read the content of the file from.
	 *
	 * @return Null if the file is written successfully, the corresponding error message if not.
	 */
	public static String writeXPROProfile(XBeeProfile profile, File xproFile, String xproFileFolder) {
		File foldertoRead = new File(xproFileFolder);
		String error = null;
		// The fixed save directory is wiped before and after each write, so leftovers from an
		// earlier save never end up in the archive.
		File tempDirectory = XBeeProfile.PROFILE_TEMP_DIR_SAVE;
		FileUtils.delete(tempDirectory);
		try {
			// Profile descriptor file.
			File profileXMLFile = new File(tempDirectory, "profile.xml");
			// Get the parent of the file and create parent directories.
			profileXMLFile.getParentFile().mkdirs();
			// The descriptor is written first and is always packed.
			XMLProfileWriter.writeXMLProfile(profile, profileXMLFile);

			// Radio Firmware directory and file.
			File destPath = new File(tempDirectory, "radio_fw");
			// The firmware descriptor is always packed, whatever the flash action. Its path is
			// relative to the source folder and to radio_fw.
			File fromXPro = resolveInside(foldertoRead, profile.getFirmwareFile());
			File destXPro = resolveInside(destPath, profile.getFirmwareFile());
			destXPro.getParentFile().mkdirs();
			Files.copy(fromXPro.toPath(), destXPro.toPath(), StandardCopyOption.REPLACE_EXISTING);

			// Binaries and the bootloader are packed only when the flash action can flash.
			if (profile.getFlashRadioFirmwareAction() == FlashFirmwareAction.FLASH_ALWAYS
					|| profile.getFlashRadioFirmwareAction() == FlashFirmwareAction.FLASH_DIFFERENT) {
				// Firmware binaries.
				if (profile.hasFirmwareBinaries()) {
					// Unlike the bootloader below, a missing binary throws and aborts the whole
					// write.
					for (String binary : profile.getAttachedFirmwareBinariesPaths()) {
						fromXPro = resolveInside(foldertoRead, binary);
						destXPro = resolveInside(destPath, binary);
						Files.copy(fromXPro.toPath(), destXPro.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				}
				// Bootloader.
				if (profile.hasBootloader()) {
					String bootloaderPath = profile.getAttachedBootloaderPath();
					if (bootloaderPath != null) {
						fromXPro = resolveInside(foldertoRead, bootloaderPath);
						destXPro = resolveInside(destPath, bootloaderPath);
						destXPro.getParentFile().mkdirs();
						// A missing bootloader source is skipped silently instead of failing.
						if (fromXPro.exists())
							Files.copy(fromXPro.toPath(), destXPro.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
			// Modem bootloaders are considered only when modem firmware is present.
			if (profile.hasCellularModemFirmware()) {
				// Modem firmware.
				for (String modemFirmware : profile.getAttachedModemFirmwarePaths()) {
					fromXPro = resolveInside(foldertoRead, modemFirmware);
					destXPro = resolveInside(destPath, modemFirmware);
					Files.copy(fromXPro.toPath(), destXPro.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				// Modem bootloader.
				if (profile.hasCellularModemBootloader()) {
					for (String modemBootloader : profile.getAttachedModemBootloaderPaths()) {
						fromXPro = resolveInside(foldertoRead, modemBootloader);
						destXPro = resolveInside(destPath, modemBootloader);
						Files.copy(fromXPro.toPath(), destXPro.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}

			// File system directory.
			if (profile.hasFileSystem())
				FileUtils.copyDirectory(new File(profile.getAttachedFileSystemPath()),
						new File(tempDirectory, "filesystem"));

			// Custom scripts.
			if (profile.hasPreScript() || profile.hasPostScript()) {
				File customScriptsFolder = new File(tempDirectory, "custom_scripts");
				// A script is copied only when both its command and its script path are set.
				if (profile.hasPreScriptCommand() && profile.hasPreScript())
					FileUtils.copyDirectory(new File(profile.getAttachedPreScriptPath()),
							new File(customScriptsFolder, "pre"));

				if (profile.hasPostScriptCommand() && profile.hasPostScript())
					FileUtils.copyDirectory(new File(profile.getAttachedPostScriptPath()),
							new File(customScriptsFolder, "post"));
			}

			// Delete the XPRO file if it already exists.
			if (xproFile.exists())
				xproFile.delete();
			// Pack the profile.
			String[] ignoreFiles = new String[] {};
			// The ignore list is empty, so everything in the temp directory is packed.
			ZipUtils.zipFolderContents(tempDirectory.getPath(), xproFile.getPath(), ignoreFiles);

		} catch (Exception e) {
			error = e.getMessage() != null ? e.getMessage() : e.toString();
		} finally {
			FileUtils.delete(tempDirectory);
		}
		return error;
	}

	/**
	 * Rejects names that escape baseDir once canonicalized, for example "../x.bin". The trailing
	 * separator stops a sibling such as radio_fw2 from matching the prefix radio_fw. A name
	 * resolving to baseDir itself also fails.
	 */
	private static File resolveInside(File baseDir, String name) throws IOException {
		File file = new File(baseDir, name);
		String basePath = new File(baseDir, "").getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		if (!file.getCanonicalPath().startsWith(basePath))
			throw new IOException("Invalid file path: " + name);
		return file;
	}

}
