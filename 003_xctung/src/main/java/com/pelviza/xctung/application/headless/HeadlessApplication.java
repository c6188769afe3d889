package com.pelviza.xctung.application.headless;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.models.XBeeSettingNoControl;
import com.pelviza.xctung.firmware.tools.XMLFirmwareParser;
import com.pelviza.xctung.firmware.tools.ZIPProfileParser;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * Command-line application ({@code com.pelviza.xctung.headless}) that runs one job on a local
 * module without the workbench: flash a firmware, load a profile, write a list of settings or
 * format and flash the file system. The exit code is the {@link ErrorCode} ID of the result.
 */
public class HeadlessApplication implements IApplication {

	// Constants.
	private static final String ARG_PORT = "-port=";
	private static final String ARG_BAUD_RATE = "-baudrate=";
	private static final String ARG_FIRMWARE = "-firmware=";
	private static final String ARG_PROFILE = "-profile=";
	private static final String ARG_SETTINGS = "-settings=";
	private static final String ARG_FILE_SYSTEM = "-filesystem=";
	private static final String ARG_VERBOSE = "-verbose";
	private static final String ARG_ERRORS = "-errors";
	
	private static final int DEFAULT_BAUD_RATE = 9600;

	
	private static final String USAGE = "Usage: -port=<port> [-baudrate=<baud rate>] [-verbose] and one of\n"
			+ "  -firmware=<firmware description XML>\n"
			+ "  -profile=<profile file>\n"
			+ "  -settings=<AT command>=<hex value>[,<AT command>=<hex value>...]\n"
			+ "  -filesystem=<file system folder>\n"
			+ "or -errors to print the error codes.";
	
	// Variables.
	private String port;
	private int baudRate = DEFAULT_BAUD_RATE;
	private String firmwareFile;
	private String profileFile;
	private String settingsList;
	private String fileSystem;
	private boolean verbose;
	
	/**
	 * @see IApplication#start(IApplicationContext)
	 */
	public Object start(IApplicationContext context) {
		String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		return Integer.valueOf(run(args == null ? new String[0] : args, getLogger()).getID());
	}
	
	/**
	 * @see IApplication#stop()
	 */
	public void stop() {
	}
	
	/**
	 * Parses the given arguments and runs the job they ask for.
	 * 
	 * @param args The command-line arguments of the application.
	 * @param logger The logger of the errors and the progress.
	 * 
	 * @return The result of the job.
	 */
	public ErrorCode run(String[] args, HeadlessLogger logger) {
		try {
			if (!parseArguments(args)) {
				ErrorCode.printErrorTable();
				return ErrorCode.SUCCESS;
			}
			logger.setVerbose(verbose);
			runJob(logger);
			logger.logLine("Done.");
			return ErrorCode.SUCCESS;
		} catch (HeadlessProcessException e) {
			logger.logError(e.getErrorCode(), e.getMessage());
			if (e.getErrorCode() == ErrorCode.COMMAND_SYNTAX_ERROR)
				System.out.println(USAGE);
			return e.getErrorCode();
		}
	}
	
	/**
	 * Reads the arguments into the fields.
	 * 
	 * @return {@code false} if only the error table is asked for, {@code true} otherwise.
	 * 
	 * @throws HeadlessProcessException if the arguments do not name one job and a port.
	 */
	private boolean parseArguments(String[] args) throws HeadlessProcessException {
		int jobs = 0;
		for (String arg : args) {
			if (arg.equals(ARG_ERRORS))
				return false;
			else if (arg.equals(ARG_VERBOSE))
				verbose = true;
			else if (arg.startsWith(ARG_PORT))
				port = arg.substring(ARG_PORT.length());
			else if (arg.startsWith(ARG_BAUD_RATE)) {
				try {
					baudRate = Integer.parseInt(arg.substring(ARG_BAUD_RATE.length()));
				} catch (NumberFormatException e) {
					throw new HeadlessProcessException(ErrorCode.COMMAND_SYNTAX_ERROR, "Invalid baud rate: " + arg);
				}
			} else if (arg.startsWith(ARG_FIRMWARE)) {
				firmwareFile = checkFile(arg.substring(ARG_FIRMWARE.length()));
				jobs++;
			} else if (arg.startsWith(ARG_PROFILE)) {
				profileFile = checkFile(arg.substring(ARG_PROFILE.length()));
				jobs++;
			} else if (arg.startsWith(ARG_SETTINGS)) {
				settingsList = arg.substring(ARG_SETTINGS.length());
				jobs++;
			} else if (arg.startsWith(ARG_FILE_SYSTEM)) {
				fileSystem = checkFile(arg.substring(ARG_FILE_SYSTEM.length()));
				jobs++;
			}
		}
		if (port == null || port.isEmpty() || jobs != 1)
			throw new HeadlessProcessException(ErrorCode.COMMAND_SYNTAX_ERROR, "Give a port and exactly one job.");
		return true;
	}
	
	/**
	 * Returns the given path if a file or folder exists there.
	 * 
	 * @throws HeadlessProcessException if nothing exists under the path.
	 */
	private static String checkFile(String path) throws HeadlessProcessException {
		if (!new File(path).exists())
			throw new HeadlessProcessException(ErrorCode.FILE_NOT_FOUND, path);
		return path;
	}
	
	/**
	 * Opens the module on the port and runs the job on it.
	 * 
	 * @throws HeadlessProcessException if the job fails.
	 */
	private void runJob(HeadlessLogger logger) throws HeadlessProcessException {
		// Parse the files before the module is looked for, so a bad file ends quickly.
		XBeeFirmware firmware = null;
		ArrayList<AbstractXBeeSetting> settings = null;
		try {
			if (firmwareFile != null)
				firmware = XMLFirmwareParser.getFirmwareFromFile(new File(firmwareFile));
		} catch (ParsingException e) {
			throw new HeadlessProcessException(ErrorCode.FW_PARSING_ERROR, e.getMessage());
		}
		try {
			if (profileFile != null) {
				XBeeProfile profile = ZIPProfileParser.parseProfile(profileFile);
				settings = XBeeProfile.getATSettingsFromProfile(profile, profile.getXBeeFirmware());
			}
		} catch (ParsingException e) {
			throw new HeadlessProcessException(ErrorCode.PROFILE_PARSING_ERROR, e.getMessage());
		}
		if (settingsList != null)
			settings = parseSettings(settingsList);
		
		logger.logLine("- Looking for the module on " + port + "...");
		XBeeDevice device;
		try {
			device = XBee.getXBeeDevice(port, new int[] {baudRate}, new int[] {8}, new int[] {0}, new int[] {1}, new int[] {0});
		} catch (Exception e) {
			throw new HeadlessProcessException(ErrorCode.DEVICE_NOT_FOUND, port + ": " + e.getMessage());
		}
		if (device == null)
			throw new HeadlessProcessException(ErrorCode.DEVICE_NOT_FOUND, port);
		// Found with its port open, as the discovery leaves it; the jobs open the module themselves.
		if (device.isConnected())
			device.disconnect();
		
		if (firmware != null) {
			logger.logLine("- Updating the firmware...");
			// The updater reopens the module on its port after the bootloader.
			new UpdateFirmwareProcess(device, port, firmware).updateFirmware(false);
		} else if (profileFile != null) {
			logger.logLine("- Loading the profile...");
			try {
				new LoadProfileProcess(device, settings).loadProfileSettings();
			} catch (RuntimeException e) {
				throw new HeadlessProcessException(ErrorCode.LOAD_PROFILE_ERROR, e.getMessage());
			}
		} else if (settings != null) {
			logger.logLine("- Writing the settings...");
			new FlashSettingsProcess(device, settings).flashSettings();
		} else {
			new FlashFileSystemProcess(device, fileSystem).flashFileSystem();
		}
	}
	
	/**
	 * Makes the settings to write from a list of {@code <AT command>=<value>} pairs; the values are
	 * given as the module takes them (hexadecimal numbers).
	 * 
	 * @throws HeadlessProcessException if a pair has no AT command.
	 */
	static ArrayList<AbstractXBeeSetting> parseSettings(String list) throws HeadlessProcessException {
		ArrayList<AbstractXBeeSetting> settings = new ArrayList<AbstractXBeeSetting>();
		for (String pair : list.split(",")) {
			int index = pair.indexOf('=');
			if (index < 1)
				throw new HeadlessProcessException(ErrorCode.COMMAND_SYNTAX_ERROR, "Invalid setting: " + pair);
			String atCommand = pair.substring(0, index).trim();
			// The same kind of setting the configuration control makes for a bare AT command.
			AbstractXBeeSetting setting = new XBeeSettingNoControl(atCommand, "", "", "", null, null);
			setting.setCurrentValue(pair.substring(index + 1).trim());
			settings.add(setting);
		}
		return settings;
	}
	
	/**
	 * Returns the logger the plug-in made for the headless mode, or a new one.
	 */
	private static HeadlessLogger getLogger() {
		HeadlessLogger logger = XctungPlugin.getHeadlessLogger();
		return logger != null ? logger : new HeadlessLogger();
	}
}
