/*
 * Turns a ".pro" profile text file into an XBeeProfile by reading it line by line. Lines are
 * skipped until one holds an .mxi file name, and that line creates the profile. After that, a
 * stack marker line switches the network index, and "[A]" or "[D]" lines set a two-character AT
 * setting's value for the current network. A missing file, a wrong extension, a file with no .mxi
 * line and read errors all end in ParsingException.
 */
package com.pelviza.xctung.firmware.tools;

import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.models.XBeeProfileSetting;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MXIProfileParser {
	private static final String PRO_EXTENSION = ".pro";
	
	// Error messages.
	private static final String ERROR_FILE_NOT_EXISTS = "The specified profile file does not exist.";
	private static final String ERROR_INVALID_FILE = "Invalid profile file.";
	private static final String ERROR_PROFILE_NOT_FOUND = "Could not find any profile in the file.";

	
	// Parsing patterns.
	private static final String DESCRIPTION_FILE_PATTERN = " *(.*\\.mxi|.*\\.MXI) *";
	private static final String CUSTOM_DEFAULT_SETTING_PATTERN = " *(\\[D\\]) *(.{2}) *= *(.*)";
	private static final String STANDARD_SETTING_PATTERN = " *(\\[A\\]) *(.{2}) *= *(.*)";
	private static final String STACK_PATTERN = " *\\[([0-9]*) ?";
	
	/**
	 * Parses the profile file with the given path.
	 * 
	 * @param pathname The path of the profile file to be parsed.
	 * 
	 * @return The parsed profile.
	 * 
	 * @throws ParsingException if there is any error parsing the profile file.
	 */
	public static XBeeProfile parseProfile(String pathname) throws ParsingException {
		File profileFile = new File(pathname);

		if (!profileFile.exists())
			throw new ParsingException(ERROR_FILE_NOT_EXISTS);
		
		// The extension check is case-sensitive, so a file ending in ".PRO" is rejected.
		if (!profileFile.getAbsolutePath().endsWith(PRO_EXTENSION))
			throw new ParsingException(ERROR_INVALID_FILE);
		
		return parseFile(profileFile);
	}
	
	private static XBeeProfile parseFile(File file) throws ParsingException {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String currentLine;

			// A stack marker holds a zero-based number that becomes a one-based index, so "[0"
			// gives network 1 and "[1" gives network 2. A bare "[" has an empty group, so parseInt
			// throws and the line is skipped with the index kept.
			int networkIndex = 1;
			
			boolean profileFound = false;
			XBeeProfile profile = null;
			
			while ((currentLine = br.readLine()) != null) {
				if (!profileFound) {
					Pattern pattern = Pattern.compile(DESCRIPTION_FILE_PATTERN);
					Matcher matcher = pattern.matcher(currentLine.trim());
					
					if (matcher.matches()) {
						profileFound = true;
						// A ".mxi" or ".MXI" extension is replaced with ".xml".
						profile = new XBeeProfile(matcher.group(1).trim().replace(".mxi", ".xml").replace(".MXI", ".xml"));
					}
				} else {
					Pattern pattern = Pattern.compile(STACK_PATTERN);
					Matcher matcher = pattern.matcher(currentLine);
					
					if (matcher.matches()) {
						try {
							networkIndex = Integer.parseInt(matcher.group(1).trim()) + 1;
						} catch (NumberFormatException e) {
							continue;
						}
					} else {
						// Example: " [A]ID = 3332" gives AT name "ID" and value "3332". A setting
						// that already exists is reused, so a later line for the same name and
						// network overwrites the earlier value.
						pattern = Pattern.compile(STANDARD_SETTING_PATTERN);
						matcher = pattern.matcher(currentLine);
						
						if (matcher.matches()) {
							if (profile.getATSetting(matcher.group(2)) == null)
								profile.addATSetting(new XBeeProfileSetting(matcher.group(2)));
							profile.getATSetting(matcher.group(2)).setValue(matcher.group(3), networkIndex);
						} else {
							// A "[D]" line creates its setting with the extra true flag only if no
							// setting of that name exists yet. An earlier "[A]" line keeps its
							// setting as it was. Lines matching no pattern are ignored.
							pattern = Pattern.compile(CUSTOM_DEFAULT_SETTING_PATTERN);
							matcher = pattern.matcher(currentLine);
							
							if (matcher.matches()) {
								if (profile.getATSetting(matcher.group(2)) == null)
									profile.addATSetting(new XBeeProfileSetting(matcher.group(2), true));
								profile.getATSetting(matcher.group(2)).setValue(matcher.group(3), networkIndex);
							}
						}
					}
					
				}
			}
			
			if (profile == null)
				throw new ParsingException("Error parsing file '" + file.getName() + "': " + ERROR_PROFILE_NOT_FOUND);
			else
				profile.setProfileFilePath(file.getAbsolutePath());
			profile.setShouldResetSettings(false);
			return profile;
		} catch (FileNotFoundException e) {
			// This can still happen if the file disappears between the exists check and the open.
			throw new ParsingException(e, "Error parsing file '" + file.getName());
		} catch (IOException e1) {
			throw new ParsingException(e1, "Error parsing file '" + file.getName());
		} finally {
			// Errors on close are swallowed, so they never replace the result or the exception
			// above.
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {}
		}
	}
}
