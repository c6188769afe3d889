package com.pelviza.xctung.firmware.tools;

import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Adds the modem firmware version and URL from an optional modem_fw.json in the same directory as
 * the firmware definition file.
 */
public class JSONModemFirmwareParser {
	// Constants.
	private static final String FILE_JSON_MODEM_FW = "modem_fw.json";
	
	private static final String MODEM_FW_VERSION = "modem_fw";
	private static final String MODEM_FW_URL = "modem_fw_url";
	
	/**
	 * Parses the contents of the 'modem_fw.json' file located next to the
	 * firmware definition file to get the modem firmware version and URL,
	 * and deletes that file once the version has been read.
	 * 
	 * @param firmware The firmware to add the modem information to.
	 * 
	 * @return The given firmware.
	 * 
	 * @throws ParsingException Error parsing the JSON definition file.
	 * 
	 * @see {@code ParsingException}
	 */
	public static XBeeFirmware addModemInfo(XBeeFirmware firmware) throws ParsingException {
		File filedef = new File(firmware.getDefinitionFileLocation());
		// If the location has no parent directory, the parent is null and the file resolves
		// against the working directory.
		File fileJSON = new File(filedef.getParent(), FILE_JSON_MODEM_FW);
		
		// If the file does not exist do not treat as an error.
		if (!fileJSON.exists()) return firmware;
		
		FileReader reader = null;
		char[] buffer = new char[256];
		String json = "";
		int read = -1;
		
		try {
			// FileReader decodes with the default charset. The loop appends 256 characters at a
			// time until end of stream.
			reader = new FileReader(fileJSON);
			// Read the file.
			read = reader.read(buffer);
			while (read != -1) {
				json = json + String.valueOf(buffer, 0, read);
				read = reader.read(buffer);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// A file that disappears after the exists() check is treated like a missing file.
			return firmware;
		} catch (IOException e) {
			throw new ParsingException("Error parsing file '" + fileJSON.getName() + "': Unable to read the input stream");
		} finally {
			if (reader != null) {
				try {
					// Close failures are ignored, so they cannot hide a read result or a
					// ParsingException already thrown.
					reader.close();
				} catch (IOException e) {}
			}
		}
		
		// Parse the file using Gson.
		Gson gson = new Gson();
		Object map = null;
		try {
			map = gson.fromJson(json, LinkedTreeMap.class);
		} catch (JsonSyntaxException e) {
			throw new ParsingException("Error parsing file '" + fileJSON.getName() + "': Malformed JSON file");
		} catch (JsonIOException e) {
			throw new ParsingException("Error parsing file '" + fileJSON.getName() + "': Gson was unable to read the input stream");
		}
		
		if (map == null)
			throw new ParsingException("Error parsing file '" + fileJSON.getName() + "': Malformed JSON file");
		
		// Both keys are expected to hold JSON strings, as the casts assume.
		String version = (String)((LinkedTreeMap)map).get(MODEM_FW_VERSION);
		String url = (String)((LinkedTreeMap)map).get(MODEM_FW_URL);
		
		// Without a version nothing is set and the file is kept. The URL alone is never applied.
		if (version == null) return firmware;
		
		firmware.setModemVersion(version);
		if (url != null)
			firmware.setModemURL(url);
		
		// Delete the modem_fw.json file.
		fileJSON.delete();
		
		// The file is deleted once the version is read, so a later call for the same location
		// finds no file and returns the firmware unchanged.
		return firmware;
	}
}
