package com.pelviza.xctung.ui.consoles.models;

import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.ui.consoles.utils.ConsoleSessionConstants;
import com.pelviza.xctung.ui.preferences.ConsolesPreferencesManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a generic console session reader, which reads all the data blocks of
 * an existing console session file (text based).
 * 
 */
public abstract class AbstractConsoleReader implements ConsoleSessionConstants {

	// Constants.
	protected static final String PATTERN_CONSOLE_HEADER = "(.*),-,(SERIAL|API|API2|AT),\"(.*)\"";
	/**
	 * Data line with four comma-separated fields; only the second must be digits, and it may be
	 * empty.
	 */
	protected static final String PATTERN_CONSOLE_ENTRY = "(.*),([0-9]*),(.*),(.*)";
	
	// Errors.
	protected static final String ERROR_READING_FILE = "Error reading the session file > ";
	
	// Variables.
	protected File consoleSessionFile;
	/**
	 * Must stay in line with the recorder's DATE_FORMAT so that recorded timestamps read back.
	 */
	protected DateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss.SSS");
	protected ArrayList<DataBlock> dataBlocks = new ArrayList<DataBlock>();
	/**
	 * -1 means no current block; getCurrentDatablock() relies on subclasses moving this once
	 * blocks exist.
	 */
	protected int dataBlockIndex = -1;
	protected String consoleSessionType;
	protected XBeeMode xbeeMode = XBeeMode.DEFAULT;
	protected ConsolesPreferencesManager preferencesManager;
	protected HashMap sessionProperties;
	
	/**
	 * Class constructor. Instantiates a new {@code AbstractConsoleReader} with the file
	 * where the console session data is stored.
	 * 
	 * @param sessionFilePath File path.
	 */
	public AbstractConsoleReader(String sessionFilePath) {
		consoleSessionFile = new File(sessionFilePath);
		preferencesManager = new ConsolesPreferencesManager(XctungPlugin.getDefault().getPreferenceStore());
	}
	
	/**
	 * Returns the session type of the given file.
	 * 
	 * @param filePath The path of the file to obtain the session type from.
	 * 
	 * @return Session type. One out of {@code SERIAL, API, API2, AT}.
	 */
	public static String getSessionType(String filePath) {
		// Reads the file; throws ParsingException if it is missing, not a .log path or has no
		// valid header.
		Matcher consoleHeaderMatcher = parseSessionFile(new File(filePath));
		return consoleHeaderMatcher.group(2);
	}
	
	/**
	 * Parses the session file and returns the matcher for the header of the session.
	 * 
	 * @param consoleSessionFile Console session file.
	 * 
	 * @return Console header matcher.
	 * 
	 * @throws ParsingException If file does not exist or it does not correspond to a 
	 *                              valid console session file.
	 */
	private static Matcher parseSessionFile(File consoleSessionFile) {
		// Check if the file exists.
		if (!consoleSessionFile.exists())
			throw new ParsingException("The specified file does not exist.");
		
		// Check file name format.
		if (!consoleSessionFile.getAbsolutePath().endsWith("log"))
			throw new ParsingException("Invalid console session file.");
		
		BufferedReader consoleHistoryReader = null;
		Pattern consoleHistoryPattern = Pattern.compile(PATTERN_CONSOLE_HEADER);
		
		try {
			consoleHistoryReader = new BufferedReader(new FileReader(consoleSessionFile));
			
			// The header must be the first non-empty line. Any other first line, or a file with
			// only empty lines, is rejected.
			String fileLine = consoleHistoryReader.readLine();
			while (fileLine != null) {
				// Skip empty lines.
				if (fileLine.length() == 0) {
					fileLine = consoleHistoryReader.readLine();
					continue;
				}
				// Parse history header.
				Matcher consoleHeaderMatcher = consoleHistoryPattern.matcher(fileLine);
				// matches() requires the whole line to fit the header pattern. Returning from here
				// still closes the reader in finally.
				if (consoleHeaderMatcher.matches())
					return consoleHeaderMatcher;
				else
					throw new ParsingException("Invalid console session file.");
			}
			throw new ParsingException("Invalid console session file.");
			
		} catch (IOException e) {
			e.printStackTrace();
			// I/O failures are reported as ParsingException, like format errors.
			throw new ParsingException(ERROR_READING_FILE + e.getMessage());
			
		} finally {
			if (consoleHistoryReader != null) {
				try {
					consoleHistoryReader.close();
				} catch (IOException e) { /* Ignoring exception. */ }
			}
		}
	}
	
	/**
	 * Initializes this object and parses specified file to construct a data block list
	 * with all the interactions included in the console session history file.
	 * 
	 */
	public void initializeSessionReader() {
		
		// Must be called before the session getters; until then the type and properties are null
		// and the mode is DEFAULT.
		Matcher consoleHeaderMatcher = parseSessionFile(consoleSessionFile);
		
		consoleSessionType = consoleHeaderMatcher.group(2);
		// Any type other than AT, API or API2, including SERIAL, maps to DEFAULT.
		xbeeMode = getMode(consoleSessionType);
		
		sessionProperties = new HashMap();
		sessionProperties.put("date", consoleHeaderMatcher.group(1));
		// The information for serial console differs from XBee devices one.
		if (consoleSessionType.equals("SERIAL")) {
			// Parse serial header.
			Pattern generatorPattern = Pattern.compile("(.*)");
			Matcher generatorMatcher = generatorPattern.matcher(consoleHeaderMatcher.group(3));
			if (generatorMatcher.matches())
				sessionProperties.put("module_port", generatorMatcher.group(1));
			else 
				throw new ParsingException("Invalid console session file.");
		} else {
			// Parse XBee generator header.
			String pattern = "(.*),([0-9a-fA-F]{15,16}),([^,]+),([^,]+),([^,]+),([^,]+)(?:,([^,]+))?";
			Pattern generatorPattern = Pattern.compile(pattern);
			Matcher generatorMatcher = generatorPattern.matcher(consoleHeaderMatcher.group(3));
			if (generatorMatcher.matches()) {
				sessionProperties.put("module_name", generatorMatcher.group(1));
				sessionProperties.put("module_mac", generatorMatcher.group(2));
				sessionProperties.put("module_function", generatorMatcher.group(3));
				sessionProperties.put("module_fw_version", generatorMatcher.group(4));
				sessionProperties.put("module_port", generatorMatcher.group(5));
				sessionProperties.put("module_protocol", generatorMatcher.group(6));
				// Check HW version.
				if (generatorMatcher.group(7) != null)
					sessionProperties.put("module_hw_version", generatorMatcher.group(7));
			} else 
				throw new ParsingException("Invalid console session file.");
		}
		
		// Runs last, so subclasses can use xbeeMode and sessionProperties while building blocks.
		generateDataBlocks();
	}
	
	/**
	 * Returns this reader's console session type.
	 * 
	 * @return Session type. One out of {@code SERIAL, API, API2, AT}.
	 */
	public String getSessionType() {
		return consoleSessionType;
	}
	
	/**
	 * Returns this reader's XBee mode.
	 * 
	 * @return This reader's XBee mode.
	 */
	public XBeeMode getXBeeMode() {
		return xbeeMode;
	}
	
	/**
	 * Returns the console session properties.
	 * 
	 * @return Console session properties.
	 */
	public HashMap getSessionProperties() {
		return sessionProperties;
	}
	
	/**
	 * Returns the XBee mode depending on the session type.
	 * 
	 * @param sessionType Session type.
	 * 
	 * @return XBee mode depending on the session type.
	 */
	protected XBeeMode getMode(String sessionType) {
		if (sessionType.equals("AT"))
			return XBeeMode.AT;
		else if (sessionType.equals("API"))
			return XBeeMode.API;
		else if (sessionType.equals("API2"))
			return XBeeMode.API_ESCAPE;
		else
			return XBeeMode.DEFAULT;
	}
	
	/**
	 * Returns the current data block.
	 * 
	 * @return Current data block.
	 */
	public DataBlock getCurrentDatablock() {
		// An empty session yields null instead of an index error.
		if (dataBlocks.size() == 0)
			return null;
		return dataBlocks.get(dataBlockIndex);
	}
	
	/**
	 * Generates the list of data blocks where all the console session interactions
	 * are included.
	 */
	protected abstract void generateDataBlocks();
	
}
