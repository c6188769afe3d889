package com.pelviza.xctung.xbee.operations;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeJavaFTD2XXSerialPort;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.ATCommand;
import com.pelviza.xbee.models.ATCommandResponse;
import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbee.models.NumberBaseMode;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.Format;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeSettingNoControl;
import com.pelviza.xctung.firmware.models.XBeeSettingNumber;
import com.pelviza.xctung.firmware.models.XBeeSettingText;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Static helpers that read and write AT settings on an XBee device. Each operation connects the
 * device under a process id and saves the operating mode and local serial port parameters. It
 * tries to recover communication on failure and restores mode and port parameters before
 * returning.
 */
public class XBeeConfiguration {
	
	/**
	 * AT command for writing the parameters in the flash memory of the XBee module.
	 */
	public static final String WRITE_COMMAND = "WR";
	
	/**
	 * AT command for applying the parameters written in the transparent mode in the XBee module.
	 */
	public static final String APPLY_CHANGES_COMMAND = "AC";
	
	/**
	 * AT command for the node identifier.
	 */
	public static final String NODE_ID_COMMAND = "NI";
	
	/**
	 * AT command for modifying the XBee mode.
	 */
	public static final String MODE_COMMAND = "AP";
	
	/**
	 * AT command for the firmware version of the XBee.
	 */
	public static final String FW_VERSION_COMMAND = "VR";
	
	/**
	 * AT command for the XBee encryption enable configuration.
	 */
	public static final String ENCRYPTION_COMMAND = "EE";
	
	/**
	 * AT command for the XBee coordinator enabled configuration.
	 */
	public static final String COORDINATOR_ENABLED_COMMAND = "CE";
	
	/**
	 * AT command for the XBee sleep status configuration.
	 */
	public static final String SLEEP_STATUS_COMMAND = "SS";
	
	/**
	 * AT command for the XBee sleep mode configuration.
	 */
	public static final String SLEEP_MODE_COMMAND = "SM";
	
	/**
	 * AT command to set the number base mode in the XBee device.
	 */
	public static final String NUMBER_BASE_MODE_COMMAND = "CF";
	
	/**
	 * AT command to get the XBee device configuration.
	 */
	public static final String DEVICE_CONFIGURATION_COMMAND = "DC";
	
	/**
	 * AT command to apply the network changes in the XBee.
	 */
	public static final String APPLY_NETWORK_COMMAND = "AN";
	
	/**
	 * AT command to leave the current network.
	 */
	public static final String LEAVE_NETWORK_COMMAND = "NR";
	
	/**
	 * AT command for the public key.
	 */
	public static final String PUBLIC_KEY_COMMAND = "FK";
	
	/**
	 * AT command for the BLE enabled configuration.
	 */
	public static final String BLE_ENABLED_COMMAND = "BT";
	
	/**
	 * AT command for the RM indicator.
	 */
	public static final String RM_INDICATOR_COMMAND = "DI";
	
	/**
	 * AT command for the modem version.
	 */
	public static final String MODEM_VERSION_COMMAND = "MV";

	/**
	 * Serial port configuration AT commands list.
	 */
	public static final ArrayList<String> PORT_CONFIG_COMMANDS = new ArrayList<>();
	static {
		// Entries must be upper case, because the synchronize methods upper-case the AT command
		// before calling contains. BD, NB and SB are also read back by synchronizeXBeeInstance.
		PORT_CONFIG_COMMANDS.add("BD");
		PORT_CONFIG_COMMANDS.add("NB");
		PORT_CONFIG_COMMANDS.add("SB");
		PORT_CONFIG_COMMANDS.add("D7");
	}
	
	// Process and task identifiers
	private static final String PROCESS_ID_READ_SETTINGS = "READ_SETTINGS";
	private static final String PROCESS_ID_WRITE_SETTINGS = "WRITE_SETTINGS";
	/**
	 * %S upper-cases its argument, so getSendAtCommandProcessId("bd") yields "SEND_AT_COMMAND_BD".
	 * Connect and disconnect must build the id the same way to refer to the same connection.
	 */
	private static final String PROCESS_ID_SEND_AT_CMD = "SEND_AT_COMMAND_%S";
	private static final String PROCESS_ID_READ_PARAMETER = "READ_PARAMETER_%S";
	private static final String PROCESS_ID_SET_PARAMETER = "SET_PARAMETER_%S";
	
	public static final String TASK_WRITING_XBEE_SETTINGS = "Writing radio settings";
	public static final String TASK_READING_XBEE_SETTINGS = "Reading radio settings";
	
	// Subtasks identifiers
	private static final String SUBTASK_ENTERING_CMD_MODE = "Entering command mode";
	private static final String SUBTASK_EXITING_CMD_MODE = "Exiting command mode";
	private static final String SUBTASK_READING_PARAMETER = "Reading AT parameter: ";
	private static final String SUBTASK_WRITING_PARAMETER = "Writing AT parameter: ";
	private static final String SUBTASK_WRITING_FLASH = "Writing parameters in flash";
	private static final String SUBTASK_APPLYING_CHANGES = "Applying changes in the module";
	private static final String SUBTASK_SETTING_NUMBER_BASE_MODE = "Changing Number Base mode";
	private static final String SUBTASK_READING_NUMBER_BASE_MODE = "Reading Number Base mode";
	private static final String SUBTASK_LEAVING_NETWORK = "Leaving current network";
	
	// Variables.
	private static final String TAG_PARAMETER = "%%PARAM%%";
	
	// Errors
	private static final String ERROR_TITLE_READ_PARAMETERS = "Error reading AT parameters";
	private static final String ERROR_TITLE_WRITE_PARAMETERS = "Error writing AT parameters";
	/**
	 * Public header of the multi-line read error; each failed command then adds a line such as "
	 * - NI: reason".
	 */
	public static final String ERROR_READING_PARAMETERS = "Error reading the following AT parameters:\n\n";
	private static final String ERROR_READING_PARAMETERS_EXTENDED = "Error reading AT parameters > ";
	/**
	 * TAG_PARAMETER is swapped in with String.replace, not String.format, so its percent signs
	 * stay literal. For NI this gives "Error reading 'NI' parameter > " followed by the exception
	 * message.
	 */
	private static final String ERROR_READING_PARAMETER_EXTENDED = "Error reading '" + TAG_PARAMETER + "' parameter > ";
	private static final String ERROR_INVALID_CF_VALUE = "Invalid number base read value.";
	public static final String ERROR_WRITING_PARAMETERS = "Error writing the following AT parameters:\n\n";
	private static final String ERROR_WRITING_PARAMETERS_EXTENDED = "Error writing AT parameters > ";
	/**
	 * Same tag substitution as the read message, without quotes, e.g. "Error writing NI parameter
	 * > ".
	 */
	private static final String ERROR_WRITING_PARAMETER_EXTENDED = "Error writing " + TAG_PARAMETER + " parameter > ";
	private static final String ERROR_LOGIN = "Could not log in with remote device.";
	
	// Execution logs
	private static final String RESULT_ERROR = "[ERROR]\r\n";
	/**
	 * Both results end with CRLF and complete the line started by beginMonitorSubTask.
	 */
	private static final String RESULT_OK = "[OK]\r\n";
	
	private static final String CATEGORY_NETWORKING = "Networking";
	
	// Variables.
	private static final int FTD2XX_EXIT_AT_TIMEOUT = 10000;
	
	/**
	 * Returns the process identifier for the send AT command operation with the given AT command.
	 * 
	 * @param atCommand The AT command.
	 * 
	 * @return String containing the process identifier for the send AT command operation.
	 */
	public static String getSendAtCommandProcessId(String atCommand) {
		return String.format(PROCESS_ID_SEND_AT_CMD, atCommand);
	}
	
	/**
	 * Returns the process identifier for the read parameter operation with the given AT command.
	 * 
	 * @param atCommand The AT command.
	 * 
	 * @return String containing the process identifier for the read parameter operation.
	 */
	public static String getReadParameterProcessId(String atCommand) {
		// Same upper-casing as the send id: "ni" gives "READ_PARAMETER_NI".
		return String.format(PROCESS_ID_READ_PARAMETER, atCommand);
	}
	
	/**
	 * Returns the process identifier for the set parameter operation with the given AT command.
	 * 
	 * @param atCommand The AT command.
	 * 
	 * @return String containing the process identifier for the set parameter operation.
	 */
	public static String getSetParameterProcessId(String atCommand) {
		return String.format(PROCESS_ID_SET_PARAMETER, atCommand);
	}
	
	
	
	/**
	 * Reads the given setting from the given XBee.
	 * This method must not be called from the event thread.
	 * 
	 * @param device The XBee device where the setting is read.
	 * @param setting The setting to read.
	 * @param listener The operation listener to notify progress.
	 * 
	 * @return The string containing an error message if the read operation failed, {@code null} if the setting was read successfully.
	 */
	public static String readSetting(XBeeDevice device, AbstractXBeeSetting setting, IOperationProgressListener listener) {
		// This goes straight to readSettings with finishMonitor true, without starting or sizing a
		// task.
		ArrayList<AbstractXBeeSetting> settings = new ArrayList<AbstractXBeeSetting>();
		settings.add(setting);
		return readSettings(device, settings, listener, true);
	}
	
	/**
	 * Reads the given settings from the given XBee.
	 * This method must not be called from the event thread.
	 * 
	 * @param device The XBee device from which to read the settings.
	 * @param settings The list of settings to read.
	 * @param listener The operation listener to notify progress.
	 * 
	 * @return {@code true} if all settings were read successfully, {@code false} otherwise.
	 */
	public static boolean readSettings(XBeeDevice device, ArrayList<AbstractXBeeSetting> settings, IOperationProgressListener listener) {
		// Start progress monitor.
		device.setAllSettingsRead(true);
		// The device flag is set before reading and cleared only when the inner read returns an
		// error message. The method returns this flag.
		listener.startProgress(XBeeConfiguration.TASK_READING_XBEE_SETTINGS, true);
		
		// Begin task and calculate work.
		int work = settings.size();
		// We will enter and exit from the AT Command mode.
		if (deviceIsInATMode(device))
			work += 2;
		// If it is XTend module we will set the number base mode.
		if (device.getXBeeProtocol() == XBeeProtocol.XTEND || 
				(device.getXBeeProtocol() == XBeeProtocol.XTEND_DM && 
				device.getHardwareVersion().getValue() == HardwareVersionEnum.XT09_XXX.getValue()))
			work += 1;
		// Example: 5 settings on a local AT device give 5 + 2 = 7 ticks. A local XTend module also
		// counts the CF change, so 5 + 2 + 1 = 8.
		listener.beginTask(XBeeConfiguration.TASK_READING_XBEE_SETTINGS, work);
		
		// Read XBee settings and update monitor as appropriate.
		String error = readSettings(device, settings, listener, true);
		
		if (error != null) {
			// The error text is shown in a dialog here and not returned; callers only see false.
			XBeeAddon.openError(ERROR_TITLE_READ_PARAMETERS, error);
			device.setAllSettingsRead(false);
		}
		
		// Finish monitor.
		listener.finishProgress();
		
		return device.isAllSettingsRead();
	}
	
	/**
	 * Reads the given settings from the given XBee. This method must not be called from the
	 * Event Thread.
	 * @param device The XBee device where the setting are read.
	 * @param settings The list of the settings to read.
	 * @param listener The operation listener to notify progress.
	 * @param finishMonitor Defines is method should finish the monitor or not. 
	 * @return The string containing an error message if the read operation failed, {@code null} if 
	 *         the setting was read successfully.
	 */
	public static String readSettings(XBeeDevice device, ArrayList<AbstractXBeeSetting> settings, IOperationProgressListener listener, boolean finishMonitor) {
		// With exitATMode true, command mode is left and the device disconnected at the end.
		return readSettings(device, settings, listener, finishMonitor, true);
	}

	/**
	 * Reads the given settings from the given XBee. This method must not be called from the
	 * Event Thread.
	 * @param device The XBee device where the setting are read.
	 * @param settings The list of the settings to read.
	 * @param listener The operation listener to notify progress.
	 * @param finishMonitor Defines is method should finish the monitor or not. 
	 * @param exitATMode {@code true} to exit the AT mode when getting all parameters, {@code false} otherwise.
	 * @return The string containing an error message if the read operation failed, {@code null} if 
	 *         the setting was read successfully.
	 */
	@SuppressWarnings("resource")
	public static String readSettings(XBeeDevice device, ArrayList<AbstractXBeeSetting> settings, IOperationProgressListener listener, boolean finishMonitor, boolean exitATMode) {
		// Only settings whose read left a non-null value reach this list, and only these are
		// passed to syncrhonizeReadInfo.
		ArrayList<AbstractXBeeSetting> readSettings = new ArrayList<AbstractXBeeSetting>();
		String errorMessage = null;
		
		// Get the initial XBee mode to be able to restore it when finishing the operation.
		AtomicReference<XBeeMode> previousMode = new AtomicReference<XBeeMode>(device.getMode());
		
		// Get initial serial port parameters to be able to restore them when finishing the operation.
		XBeeSerialPortParameters previousSerialPortParams = null;
		// Remote devices have no local serial port, so this stays null; restoreDeviceMode returns
		// before using it for remote devices.
		if (device.isRemote() == false)
			previousSerialPortParams = ((AbstractXBeeSerialPort) device.getXBeeInterface()).getPortParameters();
		
		// Remove the settings without AT command and the public key setting from the list since these shouldn't be read.
		if (device.isRemote()) {
			// For remote devices the caller's list is changed in place: entries without AT command
			// and the FK entry are dropped, so they are never read.
			final Iterator<AbstractXBeeSetting> iterator = settings.listIterator();
			while (iterator.hasNext()) {
				final AbstractXBeeSetting setting = iterator.next();
				if (setting.getATCommand() == null || setting.getATCommand().equals(PUBLIC_KEY_COMMAND)) {
					iterator.remove();
				}
			}
		}
		
		// Connect device for the setting read task operations. DO NOT DISCONNECT THE DEVICE UNTIL
		// OPERATION ENDS!
		try {
			// The connection is keyed by this process id, and each disconnect below uses the same
			// id. With exitATMode false the connection is still open when the method returns. A
			// one-element list gets the message naming its AT command.
			XBeeAddon.getXBeeConnectionsManager().connectDevice(device, PROCESS_ID_READ_SETTINGS);
		} catch (XBeeException e) {
			// There was an error connecting the device, notify progress monitor operation has finished.
			if (finishMonitor)
				setMonitorDone(listener);
			// Return error message.
			if (settings.size() > 1)
				return ERROR_READING_PARAMETERS_EXTENDED + e.getMessage();
			else
				return ERROR_READING_PARAMETER_EXTENDED.replace(TAG_PARAMETER, settings.get(0).getATCommand()) + e.getMessage();
		}
			
		// True for every local device in AT mode, and for local XTend and XT09 XTend DM modules in
		// any mode. It stays true even if entering command mode fails, since that exception is
		// only logged, so the exit step at the end is still attempted.
		boolean commandModeEntered = deviceIsInATMode(device);
		// Check if the command mode should be entered (it is not an API device).
		if (commandModeEntered) {
			// Enter command mode.
			beginMonitorSubTask(listener, SUBTASK_ENTERING_CMD_MODE);
			try {
				device.enterATCommandMode();
				logText(RESULT_OK);
			} catch (Exception e) {
				logText(RESULT_ERROR);
			}
			// 1 Tick to enter command mode
			monitorWorked(listener, 1);
		}

		// Only passed to processReadParameter on the first two read attempts; the recovery paths
		// pass setting directly.
		AbstractXBeeSetting currentSetting = null;
		
		// Remove strange characters when reading parameter
		try {
			// Then set number base mode to unsigned hex to get a simple hex value.
			setNumberBaseMode(device, NumberBaseMode.UNSIGNED_HEX, listener, false);
		} catch (XBeeException e) {
			// Do not show any message if access if denied or operation fails. The number base
			// command CF is only available on XTend XBees.
			// So, if the number base commands fail, continue with the read settings operation.
		}
		
		// Read all settings.
		for (AbstractXBeeSetting setting : settings) {
			// Check if the monitor has been cancelled. If so, stop operation here.
			if (isMonitorCancelled(listener))
				break;
			
			// Check if the setting is an actual XBee setting.
			if (setting.getATCommand() == null) {
				// Settings without AT command still use their tick, so the total matches
				// settings.size().
				monitorWorked(listener, 1);
				continue;
			}
			// Create AT command with the info of the settings AT command.
			ATCommand atCommand = new ATCommand(setting.getATCommand());
			
			// param is reset for each setting. The check at the end of the loop adds the setting
			// to readSettings whenever it is not null.
			String param = "";
			try {
				// If no exception has been thrown, read command worked.
				// Read AT parameter and update monitor information.
				beginMonitorSubTask(listener, SUBTASK_READING_PARAMETER + atCommand.getCommand());
				param = device.readParameter(atCommand.getCommand(), false);
				currentSetting = setting;
				
				// A null read is reported as an error but still processed. processReadParameter
				// turns it into an empty string, which leaves text settings unchanged.
				if (param == null) {
					logText(RESULT_ERROR);
					// Unable to read parameters, build error message.
					if (errorMessage == null) {
						errorMessage = ERROR_READING_PARAMETERS;
					}
					// Each failed command adds one line, e.g. "    - NI: Error reading NI
					// parameter".
					errorMessage += "    - " + atCommand.getCommand() + ": " + "Error reading " + atCommand.getCommand() + " parameter" + "\n";
				} else {
					logText(RESULT_OK);
				}
				processReadParameter(device, currentSetting, param);
			} catch (XBeeException e) {
				// Error reading AT parameter.
				logText(RESULT_ERROR);
				// Error codes 14 and 15: login failed or logged out.
				if ((e.getErrorCode() == 14 || e.getErrorCode() == 15) && device.isRemote()) {
					// Attempt to log into the remote device.
					if (((XBeeDevice) device.getXBeeInterface()).getSecureSession(device.get64bitAddress()).openSecureSession()) {
						// Try to read the parameter again.
						try {
							// The read is retried once after the secure session opens. If it fails
							// again, the whole read stops with that exception message.
							beginMonitorSubTask(listener, SUBTASK_READING_PARAMETER + atCommand.getCommand());
							param = device.readParameter(atCommand.getCommand(), false);
							currentSetting = setting;
							
							if (param == null) {
								logText(RESULT_ERROR);
								// Unable to read parameters, build error message.
								if (errorMessage == null) {
									errorMessage = ERROR_READING_PARAMETERS;
								}
								errorMessage += "    - " + atCommand.getCommand() + ": " + "Error reading " + atCommand.getCommand() + " parameter" + "\n";
							} else {
								logText(RESULT_OK);
							}
							processReadParameter(device, currentSetting, param);
							continue;
						} catch (Exception e1) {
							logText(RESULT_ERROR);
							// Could not read the parameter.
							XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, PROCESS_ID_READ_SETTINGS);
							return ERROR_READING_PARAMETERS_EXTENDED + e1.getMessage();
						}
					} else {
						// Could not log into the device.
						XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, PROCESS_ID_READ_SETTINGS);
						// A session that cannot be opened ends the whole read with the login
						// message.
						return ERROR_READING_PARAMETERS_EXTENDED + ERROR_LOGIN;
					}
				} else if (e.getErrorCode() == 3 || e.getErrorCode() == 13) {
					// Check if the operation has been cancelled.
					if (isMonitorCancelled(listener))
						break;
					
					// Programmable devices first run a recovery with the extra argument 2. Any
					// result other than 3 ends the read with the bare header message.
					if (device.isProgrammable()) {
						// Error communicating with the device, try to get the new serial parameters by trying to set other parameters.
						// Ignore return value, instead, try to read the parameter after this recovery.
						DeviceRecoverer recoverer = new DeviceRecoverer(device, 2, listener);
						if (recoverer.recoverDevice() != 3) {
							// Return error reading parameters with the exception message.
							XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, PROCESS_ID_READ_SETTINGS);
							restoreDeviceMode(device, previousMode.get(), previousSerialPortParams);
							return ERROR_READING_PARAMETERS;
						}
					}
					
					// When this operation started in command mode, command mode is entered again
					// before the retry.
					try {
						// Check if we were already in command mode.
						if (commandModeEntered)
							device.enterATCommandMode();
						// Communication is now working, read the parameter. If an exception is thrown another time, return error reading parameter.
						beginMonitorSubTask(listener, SUBTASK_READING_PARAMETER + atCommand.getCommand());
						param = device.readParameter(atCommand.getCommand(), false);
						logText(RESULT_OK);
						processReadParameter(device, setting, param);
					} catch (Exception e1) {
						// Could not read the parameter.
						logText(RESULT_ERROR);
						
						// Check if the operation has been cancelled.
						if (isMonitorCancelled(listener))
							break;
						
						// The second recovery uses the recoverer without the extra argument. Only
						// results 0 and 1 allow more retries; other results end the read with the
						// first retry's message.
						DeviceRecoverer recoverer = new DeviceRecoverer(device, listener);
						int recover = recoverer.recoverDevice();
						if (recover == 0 || recover == 1) {
							// Check if it is an FTD interface. It is needed to wait a few seconds and restore the mode and baudrate.
							if (device.getXBeeInterface() instanceof XBeeJavaFTD2XXSerialPort) {
								try {
									// Thread.sleep takes milliseconds, so FTD2XX ports wait ten
									// seconds. They then get the saved mode and port parameters
									// back before the next read.
									Thread.sleep(FTD2XX_EXIT_AT_TIMEOUT);
								} catch (InterruptedException e2) {
									// Do nothing
								}
								// We need also to restore the mode
								restoreDeviceMode(device, previousMode.get(), previousSerialPortParams);
							}
							
							try {
								beginMonitorSubTask(listener, SUBTASK_READING_PARAMETER + atCommand.getCommand());
								// On success, synchronizeXBeeInstance reads BD, NB, SB and AP back
								// and exits command mode. It also updates the saved mode and port
								// parameters used by the final restore.
								param = device.readParameter(atCommand.getCommand(), false);
								// Update the XBee with the current operating mode and the new serial port parameters.
								synchronizeXBeeInstance(device, recoverer, previousMode, previousSerialPortParams);
								logText(RESULT_OK);
								processReadParameter(device, setting, param);
							} catch (XBeeException e2) {
								logText(RESULT_ERROR);
								
								// Check if it is an FTD interface. We do not need to continue.
								if (device.getXBeeInterface() instanceof XBeeJavaFTD2XXSerialPort) {
									XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, PROCESS_ID_READ_SETTINGS);
									return ERROR_READING_PARAMETERS_EXTENDED + e2.getMessage();
								}
								
								// The operating mode could have changed.
								device.setMode(XBeeMode.AT);
								// Ports other than FTD2XX get one last attempt with the device
								// object in AT mode and the recoverer's port parameters. A failure
								// to set those is ignored and the read decides.
								try {
									((AbstractXBeeSerialPort) device.getXBeeInterface()).setPortParameters(recoverer.getNewSerialPortParameters());
								} catch (XBeeException xe1) {
									// Do nothing
								}
								
								try {
									// Try to read the parameter again.
									beginMonitorSubTask(listener, SUBTASK_READING_PARAMETER + atCommand.getCommand());
									param = device.readParameter(atCommand.getCommand(), false);
									// Update the XBee with the current operating mode and the new serial port parameters.
									synchronizeXBeeInstance(device, recoverer, previousMode, previousSerialPortParams);
									logText(RESULT_OK);
									processReadParameter(device, setting, param);
									
									// The device object is now in AT mode, so the exit step at the
									// end must run even if the operation did not start in command
									// mode.
									commandModeEntered = true;
								} catch (XBeeException e3) {
									logText(RESULT_ERROR);
									
									// Could not read the parameter.
									XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, PROCESS_ID_READ_SETTINGS);		
									
									// Restore the initial mode
									restoreDeviceMode(device, previousMode.get(), previousSerialPortParams);
									
									return ERROR_READING_PARAMETERS_EXTENDED + e2.getMessage();
								}
							}
						} else {
							// Could not recover the device, return the same error that was thrown.
							XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, PROCESS_ID_READ_SETTINGS);
							restoreDeviceMode(device, previousMode.get(), previousSerialPortParams);
							return ERROR_READING_PARAMETERS_EXTENDED + e1.getMessage();
						}
					}
				} else {
					// Unable to read parameters, build error message.
					if (errorMessage == null) {
						errorMessage = ERROR_READING_PARAMETERS;
					}
					// Other errors are collected and the loop continues with the next setting.
					errorMessage += "    - " + atCommand.getCommand() + ": " + e.getMessage() + "\n";
					param = null;
				}
			}
			
			// Only add to the read settings list if the read has some value.
			if (param != null)
				readSettings.add(setting);
				
			// Update one tick in the monitor for the read setting.
			monitorWorked(listener, 1);
		}
		
		// Check if we entered the command mode and exit it
		if (commandModeEntered && exitATMode) {
			// Exit command mode (if the device is not an API device) and update monitor.
			try {
				// With exitATMode false, both command mode and the connection are kept after
				// return.
				beginMonitorSubTask(listener, SUBTASK_EXITING_CMD_MODE);
				device.exitATCommandMode();
				logText(RESULT_OK);
				// 1 Tick to exit command mode.
				monitorWorked(listener, 1);
			} catch (Exception e) {
				logText(RESULT_ERROR);
			}
		}
		
		// Disconnect device to end operation.
		if (exitATMode)
			XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, PROCESS_ID_READ_SETTINGS);
		// Close progress if required to.
		if (finishMonitor)
			setMonitorDone(listener);
		
		// Synchronize some read settings information.
		syncrhonizeReadInfo(device, readSettings);
		
		// Runs last, after syncrhonizeReadInfo. It puts back the mode and port parameters saved at
		// the start or updated by synchronizeXBeeInstance.
		restoreDeviceMode(device, previousMode.get(), previousSerialPortParams);
		
		// Cancelling adds no error, so a cancelled read with no earlier failure returns null.
		return errorMessage;
	}
	
	/**
	 * Calculates how many ticks the given list of settings would take to do a reading or writing 
	 * action.
	 * 
	 * @param device The XBee device in which to execute the action.
	 * @param settings The list of settings to calculate the action ticks.
	 * @param writeAction Read or write action.
	 * 
	 * @return Integer with the ticks calculated for the action.
	 */
	public static int calculateSettingsTicks(XBeeDevice device, List<AbstractXBeeSetting> settings, boolean writeAction) {
		// Settings ticks will be number of settings.
		int work = settings.size();
		
		// With a null device only the settings count. Example for 4 settings: a local AT read
		// gives 4 + 2 + 1 = 7, an XTend read in AT mode 10, and an API write stays 4.
		if (device != null) {
			boolean atMode = (device.getMode() != XBeeMode.API && device.getMode() != XBeeMode.API_ESCAPE);
			// We will enter and exit from the AT Command mode.
			if (atMode)
				work += 2;

			// If not write action (read) we will apply changes if the device is an API device (or remote).
			if (!writeAction) {
				// If it is not api, 1 work more because we use read parameter and the other two queue.
				work += (atMode)? 1:2;
			}
			// If it is XTend module we will read number base mode (1) and set number base mode (1) 
			// and exit AT mode (1).
			if (device.getXBeeProtocol() == XBeeProtocol.XTEND)
				work += (writeAction)? 1:3;
		}
		return work;
	}
	
	/**
	 * Writes the given setting from the given XBee.
	 * This method must not be called from the event thread.
	 * 
	 * @param device The XBee device where the setting is written.
	 * @param setting The setting to write.
	 * @param listener The operation listener to notify progress.
	 * 
	 * @return The string containing an error message if the write operation failed, {@code null} if the setting was written successfully.
	 */
	public static String writeSetting(XBeeDevice device, AbstractXBeeSetting setting, IOperationProgressListener listener) {
		ArrayList<AbstractXBeeSetting> settings = new ArrayList<AbstractXBeeSetting>();
		settings.add(setting);
		return writeSettings(device, settings, listener);
	}
	
	/**
	 * Writes the given settings to the given XBee.
	 * This method must not be called from the event thread.
	 * 
	 * @param device The XBee device to which to write the settings.
	 * @param settings The list of settings to write.
	 * @param applyChanges If {@code true} the parameters are also written in flash.
	 * @param closeOnFinish {@code true} to not show an error dialog if the operation fails, {@code false} otherwise.
	 * @param listener The operation listener to notify progress.
	 * 
	 * @return {@code true} if settings were written successfully, {@code false} otherwise.
	 */
	public static boolean writeSettings(XBeeDevice device, ArrayList<AbstractXBeeSetting> settings, boolean applyChanges, boolean closeOnFinish, IOperationProgressListener listener) {
		// Start progress monitor.
		device.setAllSettingsWritten(true);
		// The device flag starts true and is cleared only when the inner write returns an error
		// message.
		listener.startProgress(TASK_WRITING_XBEE_SETTINGS, true);
		
		// Begin task and calculate work.
		int work = settings.size() + ((device.getMode() == XBeeMode.AT)? 0:1);
		// Ticks are: one per setting; one for AC or AN when not in AT mode; one for WR when
		// applyChanges is true, since it is passed on as writeFlash; two for command mode; three
		// for XTend. Example: 3 settings on an API device with applyChanges give 3 + 1 + 1 = 5.
		if (applyChanges) {
			work += 1;
		}
		
		// We will enter and exit from the AT Command mode.
		if (deviceIsInATMode(device))
			work +=2;
		// If it is XTend module we will read number base mode and set number base mode and exit AT mode.
		if (device.getXBeeProtocol() == XBeeProtocol.XTEND || 
				(device.getXBeeProtocol() == XBeeProtocol.XTEND_DM && 
				device.getHardwareVersion().getValue() == HardwareVersionEnum.XT09_XXX.getValue()))
			work +=3;
		
		// Begin task and calculate work
		listener.beginTask(TASK_WRITING_XBEE_SETTINGS, work);
		
		// Write XBee settings and update monitor as appropriate
		String error = writeSettings(device, settings, listener, applyChanges);
		
		if (error != null) {
			// closeOnFinish only suppresses the dialog; the result is still false.
			if (!closeOnFinish)
				XBeeAddon.openError(ERROR_TITLE_WRITE_PARAMETERS, error);
			device.setAllSettingsWritten(false);
		}
		
		// Finish monitor.
		listener.finishProgress();
		
		return device.isAllSettingsWritten();
	}
	
	/**
	 * Writes the given settings to the given XBee.
	 * This method must not be called from the event thread.
	 * 
	 * @param device The XBee device to which to write the settings.
	 * @param settings The list of settings to write.
	 * @param listener The operation listener to notify progress.
	 * 
	 * @return The String containing the error message if any error occurred, {@code null} otherwise.
	 */
	public static String writeSettings(XBeeDevice device, ArrayList<AbstractXBeeSetting> settings, IOperationProgressListener listener) {
		// writeFlash is true, so WR is sent after the settings.
		return writeSettings(device, settings, listener, true);
	}
	
	/**
	 * Writes the given settings to the given XBee after leaving the current network. This method 
	 * must not be called from the event thread.
	 * 
	 * @param device The XBee device to which to write the settings.
	 * @param settings The list of settings to write.
	 * @param listener The operation listener to notify progress.
	 * 
	 * @return The String containing the error message if any error occurred, {@code null} otherwise.
	 */
	public static String writeSettingsAfterRestoringDefaults(XBeeDevice device, ArrayList<AbstractXBeeSetting> settings, IOperationProgressListener listener) {
		// The flag makes writeSettings send NR after the settings and then clear it, which also
		// forces AC as the apply command.
		device.setLeaveNetwork(true);
		return writeSettings(device, settings, listener, true);
	}
	
	/**
	 * Writes the given settings to the given XBee.
	 * This method must not be called from the event thread.
	 * 
	 * @param device The XBee device to which to write the settings.
	 * @param settings The list of settings to write.
	 * @param listener The operation listener to notify progress.
	 * @param writeFlash Whether parameters should be written in flash.
	 * 
	 * @return The String containing the error message if any error occurred, {@code null} otherwise.
	 */
	public static String writeSettings(XBeeDevice device, ArrayList<AbstractXBeeSetting> settings, IOperationProgressListener listener, boolean writeFlash) {
		return writeSettings(device, settings, listener, writeFlash, true);
	}
	
	/**
	 * Writes the given settings from the given XBee. This method must not be called from the
	 * Event Thread.
	 * @param device The XBee device where the setting are written.
	 * @param settings The list of the settings to write.
	 * @param listener The operation listener to notify progress.
	 * @param writeFlash Defines whether to write parameters in flash or not.
	 * @param finishMonitor Defines whether to finish the monitor or not.
	 * @return The string containing an error message if the write operation failed, {@code null} if 
	 *         the setting was written successfully.
	 */
	public static String writeSettings(XBeeDevice device, ArrayList<AbstractXBeeSetting> settings, IOperationProgressListener listener, boolean writeFlash, boolean finishMonitor) {
		return writeSettings(device, settings, listener, writeFlash, finishMonitor, true);
	}
	
	/**
	 * Writes the given settings from the given XBee. This method must not be called from the
	 * Event Thread.
	 * @param device The XBee device where the setting are written.
	 * @param settings The list of the settings to write.
	 * @param listener The operation listener to notify progress.
	 * @param writeFlash Defines whether to write parameters in flash or not.
	 * @param finishMonitor Defines whether to finish the monitor or not.
	 * @param exitATMode Defines whether if it should leave the AT mode or not.
	 * @return The string containing an error message if the write operation failed, {@code null} if 
	 *         the setting was written successfully.
	 */
	@SuppressWarnings("resource")
	public static String writeSettings(XBeeDevice device, ArrayList<AbstractXBeeSetting> settings, IOperationProgressListener listener, 
			boolean writeFlash, boolean finishMonitor, boolean exitATMode) {
		ArrayList<AbstractXBeeSetting> writtenSettings = new ArrayList<AbstractXBeeSetting>();
		String errorMessage = null;
		
		// Get the initial XBee mode to be able to restore it when finishing the operation.
		AtomicReference<XBeeMode> previousMode = new AtomicReference<XBeeMode>(device.getMode());
		
		// Get initial serial port parameters to be able to restore them when finishing the operation.
		XBeeSerialPortParameters previousSerialPortParams = null;
		
		// Whether the apply changes command (AC) or the apply network command (AN) is executed at the end.
		boolean applyChanges = true;
		if (device.isRemote() == false)
			previousSerialPortParams	 = ((AbstractXBeeSerialPort) device.getXBeeInterface()).getPortParameters();
		
		// Connect device for the setting write task operations. DO NOT DISCONNECT THE DEVICE
		// UNTIL OPERATION ENDS!
		try {
			// The connection is keyed by this process id, and each disconnect below uses the same
			// id. With exitATMode false it stays open after return.
			XBeeAddon.getXBeeConnectionsManager().connectDevice(device, PROCESS_ID_WRITE_SETTINGS);
		} catch (XBeeException e) {
			// There was an error connecting the device, notify progress monitor operation has finished.
			if (finishMonitor)
				setMonitorDone(listener);
			// Return error message.
			if (settings.size() > 1)
				return ERROR_WRITING_PARAMETERS_EXTENDED + e.getMessage();
			else
				return ERROR_WRITING_PARAMETER_EXTENDED.replace(TAG_PARAMETER, settings.get(0).getATCommand()) + e.getMessage();
		}
		
		// Same rule as the read path: true for local AT devices and local XTend modules, and kept
		// true if entering command mode fails.
		boolean commandModeEntered = deviceIsInATMode(device);
		// Check if the command mode should be entered (it is not an API device).
		if (commandModeEntered) {
			// Enter command mode and update monitor.
			beginMonitorSubTask(listener, SUBTASK_ENTERING_CMD_MODE);
			try {
				device.enterATCommandMode();
				logText(RESULT_OK);
			} catch (Exception e) {
				logText(RESULT_ERROR);
			}
			// 1 Tick to enter command mode.
			monitorWorked(listener, 1);
		}
		
		// Stays null for other protocols or when the CF read fails. The restore after the loop
		// then sends nothing.
		NumberBaseMode previousNumberBase = null;
		try {
			// Get current number base mode to restore it after.
			previousNumberBase = getNumberBaseMode(device, listener);
		} catch (XBeeException e) {
			// Do not show any message if access if denied or operation fails. The number base
			// command CF is only available on XTend XBees.
			// So, if the number base commands fail, continue with the write settings operation.
		}
		
		// CF is switched only after its old value was read above, so the restore after the loop
		// can put the previous base back.
		try {
			// Then set number base mode to unsigned hex to get a simple hex value.
			setNumberBaseMode(device, NumberBaseMode.UNSIGNED_HEX, listener, false);
		} catch (XBeeException e) {
			// Do not show any message if access if denied or operation fails. The number base 
			// command CF is only available on XTend XBees.
			// So, if the number base commands fail, continue with the write settings operation.
		}
		// Reused for each setting. setHexValue is reset inside the loop and only read on the
		// recovery retry.
		String currentValue;
		ATCommandStatus commandStatus;
		boolean setHexValue;
		
		// Write all settings.
		for (AbstractXBeeSetting setting : settings) {
			// Check if the monitor has been cancelled. If so, stop operation here.
			if (isMonitorCancelled(listener))
				break;
			
			// Check if the setting is an actual XBee setting or if current value is empty.
			if (setting.getATCommand() == null || setting.getCurrentValue().length() == 0) {
				// Settings without AT command or with an empty current value are never written but
				// still use a tick.
				monitorWorked(listener, 1);
				continue;
			}
			// Without owner firmware the value at network index 1 is written, and the same index
			// receives the XBee value after a successful write.
			int networkIndex = 1;
			if (setting.getOwnerFirmware() != null)
				networkIndex = setting.getOwnerFirmware().getActiveNetworkIndex();
			currentValue = setting.getCurrentValue(networkIndex);
			setHexValue = false;
			// Get the value of the setting to write it (apply inverse filter).
			if (setting instanceof XBeeSettingText) {
				// Inverse transform the text.
				Format settingFormat = ((XBeeSettingText)setting).getFormat();
				// ASCII text is marked so the recovery retry does not strip leading zeros from it.
				setHexValue = settingFormat == Format.ASCII;
				// Outside command mode the value is converted to the hex form its format needs; in
				// command mode it is sent as typed. Number settings instead lose leading zeros:
				// "0012" becomes "12" and "000" becomes "0".
				currentValue = getXBeeValidValue(currentValue, settingFormat, commandModeEntered);
			} else if (setting instanceof XBeeSettingNumber) {
				// Remove leading zeros, keeping at least one character.
				while (currentValue.length() > 1 && currentValue.startsWith("0"))
					currentValue = currentValue.substring(1);
			}
			
			// Set a flag to indicate reset on exit command mode to update the device configuration
			// if the new signature configuration is changing the signature to bypass mode
			// or if the BYPASS mode is already configured
			if (setting.getATCommand().equals(MODE_COMMAND) && 
					(setting.getCurrentValue().equals(String.valueOf(XBeeMode.BYPASS.getID())) || 
							setting.getXBeeValue().equals(String.valueOf(XBeeMode.BYPASS.getID()))))
				device.setResetDevice(true);
			
			// Create AT command with the info of the settings AT command and current value.
			ATCommand atCommand = new ATCommand(setting.getATCommand(), currentValue);
			
			// Reset so that only a status from this setting's attempts counts as written.
			commandStatus = null;
			try {
				// If no exception has been thrown, write command worked.
				// Write AT parameter and update monitor information.
				beginMonitorSubTask(listener, SUBTASK_WRITING_PARAMETER + atCommand.getCommand());
				commandStatus = device.setQueueParameter(atCommand.getCommand(), atCommand.getParameterString(), false);
				
				// A non-OK status is recorded with its description, and the loop moves on.
				if (commandStatus != ATCommandStatus.OK) {
					logText(RESULT_ERROR);
					// Unable to write parameters, build error message.
					if (errorMessage == null) {
						errorMessage = ERROR_WRITING_PARAMETERS;
					}
					errorMessage += "    - " + atCommand.getCommand() + ": " + commandStatus.getDescription() + "\n";
				} else {
					logText(RESULT_OK);
				}
			} catch (XBeeException e) {
				// Error writing AT parameter.
				logText(RESULT_ERROR);
				// Error codes 14 and 15: login failed or logged out.
				if ((e.getErrorCode() == 14 || e.getErrorCode() == 15) && device.isRemote()) {
					// Attempt to log into the remote device.
					if (((XBeeDevice) device.getXBeeInterface()).getSecureSession(device.get64bitAddress()).openSecureSession()) {
						// The write is retried once after the secure session opens. A second
						// exception stops the whole write.
						try {
							beginMonitorSubTask(listener, SUBTASK_WRITING_PARAMETER + atCommand.getCommand());
							commandStatus = device.setQueueParameter(atCommand.getCommand(), atCommand.getParameterString(), false);
							
							if (commandStatus != ATCommandStatus.OK) {
								logText(RESULT_ERROR);
								// Unable to write parameters, build error message.
								if (errorMessage == null) {
									errorMessage = ERROR_WRITING_PARAMETERS;
								}
								errorMessage += "    - " + atCommand.getCommand() + ": " + commandStatus.getDescription() + "\n";
							} else {
								logText(RESULT_OK);
							}
							continue;
						} catch (Exception e1) {
							logText(RESULT_ERROR);
							// Could not write the parameter.
							XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, PROCESS_ID_WRITE_SETTINGS);
							return ERROR_WRITING_PARAMETERS_EXTENDED + e1.getMessage();
						}
					} else {
						// Could not log into the device.
						XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, PROCESS_ID_WRITE_SETTINGS);
						// A session that cannot be opened ends the whole write with the login
						// message.
						return ERROR_WRITING_PARAMETERS_EXTENDED + ERROR_LOGIN;
					}
				} else if (e.getErrorCode() == 3 || e.getErrorCode() == 13) {
					// Check if the operation has been cancelled.
					if (isMonitorCancelled(listener))
						break;
					
					if (device.isProgrammable()) {
						// Error communicating with the device, try to get the new serial parameters by trying to set other parameters.
						DeviceRecoverer recoverer = new DeviceRecoverer(device, 2, listener);
						// Programmable devices first run a recovery with argument 2. Any result
						// other than 3 ends the write with the bare header message.
						int recover = recoverer.recoverDevice();
						
						if (recover != 3) {
							// Return error writing parameters.
							XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, PROCESS_ID_WRITE_SETTINGS);
							restoreDeviceMode(device, previousMode.get(), previousSerialPortParams);
							return ERROR_WRITING_PARAMETERS;
						}
					}
					
					// When this operation started in command mode, command mode is entered again
					// before the retry.
					try {
						// Check if we were already in command mode.
						if (commandModeEntered)
							device.enterATCommandMode();
						// Communication is now working, write the parameter. If an exception is 
						// thrown another time, return error writing parameter.
						beginMonitorSubTask(listener, SUBTASK_WRITING_PARAMETER + atCommand.getCommand());
						commandStatus = device.setQueueParameter(atCommand.getCommand(), atCommand.getParameterString(), false);
						logText(RESULT_OK);
					} catch (Exception e1) {
						// Could not write the parameter.
						logText(RESULT_ERROR);
						
						// Check if the operation has been cancelled.
						if (isMonitorCancelled(listener))
							break;
						
						// Only results 0 and 1 of this recovery allow more retries.
						DeviceRecoverer recoverer = new DeviceRecoverer(device, listener);
						int recover = recoverer.recoverDevice();
						if (recover == 0 || recover == 1) {
							// Check if it is an FTD interface. It is needed to wait a few seconds and restore the mode and baudrate.
							if (device.getXBeeInterface() instanceof XBeeJavaFTD2XXSerialPort) {
								try {
									// Thread.sleep takes milliseconds, so FTD2XX ports wait ten
									// seconds, then get the saved mode and port parameters back.
									Thread.sleep(FTD2XX_EXIT_AT_TIMEOUT);
								} catch (InterruptedException e2) {
									// Do nothing
								}
								// We need also to restore the mode
								restoreDeviceMode(device, previousMode.get(), previousSerialPortParams);
							}
							
							// Try to write the parameter again.
							try {
								beginMonitorSubTask(listener, SUBTASK_WRITING_PARAMETER + atCommand.getCommand());
								// On success, synchronizeXBeeInstance updates the saved mode and
								// port parameters used by the final restore.
								commandStatus = device.setQueueParameter(atCommand.getCommand(), atCommand.getParameterString(), false);
								// Update the XBee with the current operating mode and the new serial port parameters.
								synchronizeXBeeInstance(device, recoverer, previousMode, previousSerialPortParams);
								logText(RESULT_OK);
							} catch (XBeeException e2) {
								logText(RESULT_ERROR);
								
								// Check if it is an FTD interface. We do not need to continue.
								if (device.getXBeeInterface() instanceof XBeeJavaFTD2XXSerialPort) {
									XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, PROCESS_ID_WRITE_SETTINGS);
									return ERROR_WRITING_PARAMETERS_EXTENDED + e2.getMessage();
								}
								
								// Set the device operating mode to AT.
								device.setMode(XBeeMode.AT);
								// Ports other than FTD2XX get one last attempt with the device
								// object in AT mode and the recoverer's port parameters; a failure
								// to set those is ignored.
								try {
									((AbstractXBeeSerialPort) device.getXBeeInterface()).setPortParameters(recoverer.getNewSerialPortParameters());
								} catch (XBeeException e3) {
									// Do nothing.
								}
								
								// Get the current value again, removing leading zeros for number settings.
								currentValue = setting.getCurrentValue(networkIndex);
								// The value is rebuilt from the setting without getXBeeValidValue,
								// so text settings are sent as entered, as in command mode. Only
								// number settings lose leading zeros again, e.g. "007" becomes
								// "7".
								if (!setHexValue && setting instanceof XBeeSettingNumber) {
									while (currentValue.length() > 1 && currentValue.startsWith("0"))
										currentValue = currentValue.substring(1);
								}
								atCommand.setParameter(currentValue);
								
								try {
									// Try to write the parameter again. If an exception is thrown
									// another time, leave AT command mode (if the method ends or throws
									// an exception it was already in AT mode).
									beginMonitorSubTask(listener, SUBTASK_WRITING_PARAMETER + atCommand.getCommand());
									commandStatus = device.setQueueParameter(atCommand.getCommand(), atCommand.getParameterString(), false);
									// Update the XBee with the current operating mode and the new serial port parameters.
									synchronizeXBeeInstance(device, recoverer, previousMode, previousSerialPortParams);
									logText(RESULT_OK);
									
									// The device object is now in AT mode, so the exit step at the
									// end must run.
									commandModeEntered = true;
								} catch (XBeeException e3) {
									logText(RESULT_ERROR);
									
									// Could not write the parameter.
									XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, PROCESS_ID_WRITE_SETTINGS);	
									
									// Restore the initial mode
									restoreDeviceMode(device, previousMode.get(), previousSerialPortParams);
									
									return ERROR_WRITING_PARAMETERS_EXTENDED + e3.getMessage();
								}
							}
						} else {
							// Could not recover the device, return the same error that was thrown.
							XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, PROCESS_ID_WRITE_SETTINGS);
							restoreDeviceMode(device, previousMode.get(), previousSerialPortParams);
							return ERROR_WRITING_PARAMETERS_EXTENDED + e1.getMessage();
						}
					}
				} else {
					// Unable to write parameters, build error message.
					if (errorMessage == null) {
						errorMessage = ERROR_WRITING_PARAMETERS;
					}
					errorMessage += "    - " + atCommand.getCommand() + ": " + e.getMessage() + "\n";
				}
			}
			
			// Only a status from this setting's attempts counts, because commandStatus is reset to
			// null before each write. The stored XBee value is the untransformed current value,
			// not the hex text that was sent. On a Thread device, one successful networking
			// setting switches the final apply step from AC to AN.
			if (commandStatus != null && commandStatus == ATCommandStatus.OK) {
				// Update the XBee setting XBee value because it has been written.
				setting.setXBeeValue(setting.getCurrentValue(networkIndex), networkIndex);
				writtenSettings.add(setting);
				// If the device is a Thread device and the setting belongs to the networking
				// category, the apply network command (AN) is used instead of AC.
				if (device.getXBeeProtocol() == XBeeProtocol.THREAD &&
						setting.getParentCategory().getName().equals(CATEGORY_NETWORKING))
					applyChanges = false;
			}
			
			// Update one tick in the monitor for the written setting.
			monitorWorked(listener, 1);
		}
		
		try {
			// Restores the CF value read before the loop. With null, setNumberBaseMode returns
			// without sending anything.
			setNumberBaseMode(device, previousNumberBase, listener, false);
		} catch (XBeeException e) {
			// Do not show any message if access if denied or operation fails. The number base
			// command CF is only available on XTend XBees.
			// So, if the number base commands fail, continue with the write settings operation.
		}
		
		// The same status variable serves NR, WR and the apply step; only the WR result reaches
		// the error message.
		ATCommandStatus status = null;
		
		// Leave the current network if requested.
		if (device.isLeaveNetwork()) {
			try {
				beginMonitorSubTask(listener, SUBTASK_LEAVING_NETWORK);
				// NR is sent without a parameter, and its result is only logged.
				status = device.setQueueParameter(LEAVE_NETWORK_COMMAND, null, false);
				if (status == ATCommandStatus.OK) {
					logText(RESULT_OK);
				}
			} catch (XBeeException e) {
				logText(RESULT_ERROR);
			}
			monitorWorked(listener, 1);
			// The flag is cleared whether or not NR succeeded, and AC then overrides any earlier
			// switch to AN.
			device.setLeaveNetwork(false);
			applyChanges = true; // Must apply changes since the network was removed.
		}
		
		// Check if the parameters should be written in flash.
		if (writeFlash) {
			try {
				beginMonitorSubTask(listener, SUBTASK_WRITING_FLASH);
				// WR runs after the settings and the CF restore, so the flash write also covers
				// the restored base.
				status = device.setQueueParameter(WRITE_COMMAND, null, false);
				if (status != ATCommandStatus.OK) {
					logText(RESULT_ERROR);
					// Unable to write parameters, build error message.
					if (errorMessage == null) {
						errorMessage = ERROR_WRITING_PARAMETERS;
					}
					errorMessage += "    - " + WRITE_COMMAND + ": " + status.getDescription() + "\n";
				} else {
					logText(RESULT_OK);
				}
			} catch (XBeeException e) {
				logText(RESULT_ERROR);
				// Unable to write parameters, build error message.
				if (errorMessage == null) {
					errorMessage = ERROR_WRITING_PARAMETERS;
				}
				errorMessage += "    - " + WRITE_COMMAND + ": " + e.getMessage() + "\n";
			}
			monitorWorked(listener, 1);
		}
		
		// If the device is remote or it is a API module, apply the parameters in the module and update monitor.
		if (device.isRemote() || device.getMode() == XBeeMode.API || device.getMode() == XBeeMode.API_ESCAPE) {
			
			// Only remote devices and devices in API mode get AC or AN here; local devices in AT
			// mode get neither from this method.
			try {
				beginMonitorSubTask(listener, SUBTASK_APPLYING_CHANGES);
				status = device.setQueueParameter(applyChanges ? APPLY_CHANGES_COMMAND : APPLY_NETWORK_COMMAND, null, false);
				if (status == ATCommandStatus.OK) {
					logText(RESULT_OK);
				}
			} catch (XBeeException e) {
				logText(RESULT_ERROR);
			}
			monitorWorked(listener, 1);
		}
		
		// Check that we entered the command mode and exit it
		if (commandModeEntered && exitATMode) {
			// Exit command mode (if the device is not an API device) and update monitor.
			try {
				// Runs only when command mode was entered or forced by a recovery, and only with
				// exitATMode true.
				beginMonitorSubTask(listener, SUBTASK_EXITING_CMD_MODE);
				device.exitATCommandMode();
				logText(RESULT_OK);
				// 1 Tick to exit command mode.
				monitorWorked(listener, 1);
			} catch (Exception e) {
				logText(RESULT_ERROR);
			}
		}
		
		// Disconnect device to end operation.
		if (exitATMode)
			XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, PROCESS_ID_WRITE_SETTINGS);
		// Close progress if required.
		if (finishMonitor)
			setMonitorDone(listener);
		
		// Synchronize some written settings information.
		synchronizeWrittenInfo(device, writtenSettings);
		
		// Runs after synchronizeWrittenInfo, with the saved or synchronized mode and port
		// parameters.
		restoreDeviceMode(device, previousMode.get(), previousSerialPortParams);

		return errorMessage;
	}

	/**
	 * Synchronizes localized information that has not been synchronized by other methods.
	 * 
	 * @param device The XBee device where the settings were written.
	 * @param writtenSettings List of settings written successfully.
	 */
	private static void synchronizeWrittenInfo(XBeeDevice device, ArrayList<AbstractXBeeSetting> writtenSettings) {
		// Only the first matching branch applies per setting. Unlike the read path, writing NI or
		// EE flags a change without comparing values.
		for (AbstractXBeeSetting setting : writtenSettings) {
			// Upper-cased so lowercase commands still match the constants and
			// PORT_CONFIG_COMMANDS.
			String atCommand = setting.getATCommand().toUpperCase();
			// Check if the command is a baudrate, parity, stopbits, or polling command.
			if (PORT_CONFIG_COMMANDS.contains(atCommand)) {
				device.setPortConfigChanged(true);
			// Check if the command is the XBee working mode command. 
			} else if (atCommand.equals(XBeeConfiguration.MODE_COMMAND)) {
				device.setModeChanged(true);
			// Check if the command is the XBee node identifier.
			} else if (atCommand.equals(XBeeConfiguration.NODE_ID_COMMAND)) {
				device.setNameChanged(true);
			// Check if the command is the XBee encryption enabled configuration.
			} else if (atCommand.equals(XBeeConfiguration.ENCRYPTION_COMMAND)) {
				device.setEncryptionChanged(true);
			// Check if the command is the XBee device type.
			} else if (atCommand.equals(XBeeConfiguration.COORDINATOR_ENABLED_COMMAND) || atCommand.equals(XBeeConfiguration.SLEEP_STATUS_COMMAND) || atCommand.equals(XBeeConfiguration.SLEEP_MODE_COMMAND)) {
				device.setTypeChanged(true);
			// Check if the command is the XBee BLE enabled configuration.
			} else if (atCommand.equals(XBeeConfiguration.BLE_ENABLED_COMMAND)) {
				device.setBleEnabledChanged(true);
			}
		}
	}
	
	/**
	 * Synchronizes localized information that has not been synchronized by other methods.
	 * 
	 * @param device The XBee device where the settings were read.
	 * @param readSettings List of settings read successfully.
	 */
	private static void syncrhonizeReadInfo(XBeeDevice device, ArrayList<AbstractXBeeSetting> readSettings) {
		// Only settings read with a value get here. Port, AP and device type commands always raise
		// their flag; the others only when the read value differs from the device object.
		for (AbstractXBeeSetting setting : readSettings) {
			String atCommand = setting.getATCommand().toUpperCase();
			// Check if the command is a baudrate, parity, stopbits, or polling command.
			if (PORT_CONFIG_COMMANDS.contains(atCommand)) {
				device.setPortConfigChanged(true);
			// Check if the command is the XBee working mode command. 
			} else if (atCommand.equals(XBeeConfiguration.MODE_COMMAND)) {
				device.setModeChanged(true);
			// Check if the command is the XBee node identifier.
			} else if (atCommand.equals(XBeeConfiguration.NODE_ID_COMMAND)) {
				if (!device.getNodeIdentifier().equals(setting.getCurrentValue())) {
					device.setNameChanged(true);
				}
			// Check if the command is the XBee firmware version.
			} else if (atCommand.equals(XBeeConfiguration.FW_VERSION_COMMAND)) {
				// The device object's firmware version is replaced by the read value before the
				// flag is raised.
				if (!device.getFirmwareVersion().equals(setting.getCurrentValue())) {
					device.setFirmwareVersion(setting.getCurrentValue());
					device.setFwChanged(true);
				}
			// Check if the command is the XBee encryption enabled configuration.
			} else if (atCommand.equals(XBeeConfiguration.ENCRYPTION_COMMAND)) {
				String currentValue = setting.getCurrentValue();
				boolean isEncrypted = false;
				try {
					// EE is parsed as decimal, and only 1 counts as enabled; a value that is not a
					// number counts as disabled.
					isEncrypted = Integer.parseInt(currentValue) == 1;
				} catch (NumberFormatException nfe) {
					isEncrypted = false;
				}
				
				if (device.isEncryptionEnabled() != isEncrypted) {
					device.setEncryptionEnabled(isEncrypted);
					device.setEncryptionChanged(true);
				}
			// Check if the command is the XBee device type.
			} else if (atCommand.equals(XBeeConfiguration.COORDINATOR_ENABLED_COMMAND) || atCommand.equals(XBeeConfiguration.SLEEP_STATUS_COMMAND) || atCommand.equals(XBeeConfiguration.SLEEP_MODE_COMMAND)) {
				device.setTypeChanged(true);
			// Check if the command is the XBee BLE enabled configuration.
			} else if (atCommand.equals(XBeeConfiguration.BLE_ENABLED_COMMAND)) {
				String currentValue = setting.getCurrentValue();
				boolean isBleEnabled = false;
				try {
					// BT is parsed as hex: "1" or "01" is enabled, and anything else, including an
					// unparsable value, is disabled.
					isBleEnabled = Integer.parseInt(currentValue, 16) == 1;
				} catch (NumberFormatException nfe) {
					isBleEnabled = false;
				}
				
				if (device.isBleEnabled() != isBleEnabled) {
					device.setBleEnabled(isBleEnabled);
					device.setBleEnabledChanged(true);
				}
			// Check if command is RM indicator.
			} else if (atCommand.equals(XBeeConfiguration.RM_INDICATOR_COMMAND)) {
				String currentValue = setting.getCurrentValue();
				int rmIndicator = -1;
				try {
					// DI is parsed as hex, e.g. "1A" gives 26. An unparsable value is stored as
					// -1.
					rmIndicator = Integer.parseInt(currentValue, 16);
				} catch (NumberFormatException nfe) {
					rmIndicator = -1;
				}
				
				if (device.getDrmIndicator() != rmIndicator) {
					device.setDrmIndicator(rmIndicator);
					device.setDrmIndicatorChanged(true);
				}
			// Check if command is Modem Version.
			} else if (atCommand.equals(XBeeConfiguration.MODEM_VERSION_COMMAND)) {
				String currentValue = setting.getCurrentValue();
				// MV is compared and stored as plain text.
				if (!device.getModemVersion().equals(currentValue)) {
					device.setModemVersion(currentValue);
					device.setModemVersionChanged(true);
				}
			}
		}
	}
	
	/**
	 * Processes the read value of the given setting for the given XBee.
	 * 
	 * @param device The XBee device where the setting was read.
	 * @param setting The setting that was read.
	 * @param value The value read from the XBee.
	 */
	private static void processReadParameter(XBeeDevice device, AbstractXBeeSetting setting, String value) {
		// A failed read arrives as null and is handled as an empty value.
		if (value == null)
			value = "";
		
		// For no-control settings in ASCII, IPv4, IPv6 or phone format, a leading '0' is part of
		// the value and must not be removed.
		boolean removeZeroChar = true;
		
		// Check if the setting is no control and its format is ASCII, IPv4, IPv6 or phone, because
		// the '0' is valid in the settings value.
		if (setting instanceof XBeeSettingNoControl && 
				(((XBeeSettingNoControl)setting).getFormat() == Format.ASCII ||
				((XBeeSettingNoControl)setting).getFormat() == Format.IPV4 ||
				((XBeeSettingNoControl)setting).getFormat() == Format.IPV6 ||
				((XBeeSettingNoControl)setting).getFormat() == Format.PHONE)) {
			removeZeroChar = false;
		}
		
		// Character '0' only must be considered for number Settings.
		boolean text = setting instanceof XBeeSettingText; 
		// Example: "0003" becomes "3", while "0" stays "0" because one character is always kept.
		if (!text && removeZeroChar) {
			// Eliminate '0' characters from the beginning of the read value (only for number settings).
			while (value.startsWith("0") && value.length() > 1) {
				value = value.substring(1);
			}
		}
		
		// Get the human readable value.
		String humanReadableValue = value;
		// Local AT devices keep the value as read; remote devices and devices in API mode get it
		// decoded by format.
		boolean atMode = deviceIsInATMode(device);
		if (setting instanceof XBeeSettingText) {
			humanReadableValue = getHumanReadableValue(value, ((XBeeSettingText)setting).getFormat(), atMode);
		} else if (setting instanceof XBeeSettingNoControl) {
			// A null format is mapped to NOFORMAT because getHumanReadableValue switches on it,
			// and a switch on a null enum throws NullPointerException.
			Format format = ((XBeeSettingNoControl)setting).getFormat() == null ? Format.NOFORMAT : ((XBeeSettingNoControl)setting).getFormat();
			humanReadableValue = getHumanReadableValue(value, format, atMode);
		}
	
		// If the setting is a text setting and the read value is empty, do NOT update the setting value.
		if (humanReadableValue != null && humanReadableValue.isEmpty() && text)
			return;
		
		// Store read value in local session variable.
		if (setting.getOwnerFirmware() != null) {
			// Both the device value and the edited value are stored under the firmware's active
			// network index, so they match what was read.
			int activeNetworkIndex = setting.getOwnerFirmware().getActiveNetworkIndex();
			setting.setXBeeValue(humanReadableValue, activeNetworkIndex);
			setting.setCurrentValue(humanReadableValue, activeNetworkIndex);
		} else {
			setting.setXBeeValue(humanReadableValue);
			setting.setCurrentValue(humanReadableValue);
		}
	}
	
	/**
	 * Returns the human readable value of the given information.
	 * 
	 * @param value The valued to convert to human readable.
	 * @param format The format to use to convert the value to human readable.
	 * @param atMode the {@code boolean} to indicate if it is in AT mode.
	 * 
	 * @return Human readable value.
	 */
	private static String getHumanReadableValue(String value, Format format, boolean atMode) {
		if (atMode)
			return value;
		String val = value;
		// format must not be null here. NOFORMAT and HEX keep the raw hex.
		switch (format) {
		case IPV4:
			byte[] bytes = HexUtils.hexStringToByteArray(value);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < bytes.length; i++) {
				sb.append(Integer.parseInt(HexUtils.byteToHexString(bytes[i]), 16));
				if (i+1 < bytes.length)
					sb.append(".");
			}
			val = sb.toString();
			break;			
		// Bytes are taken in pairs, each pair written as four hex digits and the pairs joined with
		// ':'. This expects an even number of bytes.
		case IPV6:
			bytes = HexUtils.hexStringToByteArray(value);
			sb = new StringBuffer();
			for (int i = 0; i < bytes.length; i++) {
				sb.append(HexUtils.byteToHexString(bytes[i]));
				i++;
				sb.append(HexUtils.byteToHexString(bytes[i]));
				if (i+1 < bytes.length)
					sb.append(":");
			}
			val = sb.toString();
			break;
		case NOFORMAT:
		case HEX:
			break;
		default:
			// Other formats hold hex-encoded text: "4142" becomes "AB" using the platform default
			// charset, and carriage returns turn into spaces.
			val = new String(HexUtils.hexStringToByteArray(value)).replace("\r", " ");
		}
		return val;
	}
	
	/**
	 * Returns the valid value to be written in the given XBee (transform Hex to Ascii or IPv4).
	 * 
	 * @param value The value to parse.
	 * @param format The format to use to transform the value.
	 * @param atMode the {@code boolean} to indicate if it is in AT mode.
	 * 
	 * @return The parsed value to be written to XBee.
	 */
	private static String getXBeeValidValue(String value, Format format, boolean atMode) {
		// If the XBee is in AT mode, no transform should be applied.
		if (atMode)
			return value;
		
		String val = value;
		
		// Based on the format type execute one transform or another
		switch(format) {
			case IPV4:
				String[] values = value.split("\\.");
				byte[] bytes = new byte[values.length];
				for (int i = 0; i < bytes.length; i++) {
					try {
						bytes[i] = (byte)Integer.parseInt(values[i]);
					} catch (NumberFormatException nfe) {
						// Do nothing.
					}
				}
				val = HexUtils.byteArrayToHexString(bytes);
				break;				
			case IPV6:
				// Only text containing ':' is converted, by hex-encoding its characters; anything
				// else is sent as is.
				if (value.contains(":")) {
					bytes = value.getBytes();
					val = HexUtils.byteArrayToHexString(bytes);
				}
				break;
			case HEX:
			case NOFORMAT:
				break;
			default:
				// Text is hex-encoded with the platform default charset: "AB" becomes "4142", the
				// reverse of getHumanReadableValue.
				bytes = value.getBytes();
				val = HexUtils.byteArrayToHexString(bytes);
				break;
		}
		return val;
	}
	
	/**
	 * Restores the given mode and serial port parameters in the given XBee device.
	 * 
	 * @param device The XBee to restore all parameters.
	 * @param oldMode The old operating mode.
	 * @param oldSerialPortParameters The old serial port parameters.
	 */
	private static void restoreDeviceMode(XBeeDevice device, XBeeMode oldMode, XBeeSerialPortParameters oldSerialPortParameters) {
		// Check if the device mode has changed. If so, restore it.
		if (device.getMode() != oldMode)
			device.setMode(oldMode);
		
		// No need to restore the port parameters if the device is remote.
		if (device.isRemote())
			return;
		
		// Restore the serial port parameters.
		try {
			((AbstractXBeeSerialPort) device.getXBeeInterface()).setPortParameters(oldSerialPortParameters);
		} catch (XBeeException xe1) {
			// Do nothing
		}
	}
	
	/**
	 * Sends the given AT command synchronously to the given XBee.
	 * Use this method ONLY from background threads.
	 * 
	 * @param device The XBee device.
	 * @param command The AT command.
	 * @param listener The operation listener to notify progress.
	 * 
	 * @return The response of the operation.
	 * 
	 * @throws XBeeException If there is an error sending the AT command.
	 * 
	 * @see #sendATCommand(XBeeDevice, ATCommand, boolean, IOperationProgressListener)
	 */
	public static ATCommandResponse sendATCommand(XBeeDevice device, ATCommand command, IOperationProgressListener listener) throws XBeeException {
		return sendATCommand(device, command, true, listener);
	}
	
	/**
	 * Sends the given AT command synchronously to the given XBee.
	 * Use this method ONLY from background threads.
	 * 
	 * @param device The XBee device.
	 * @param command The AT command.
	 * @param applyChanges Whether apply changes command (AC) or apply network command (AN) should be executed.
	 * @param listener The operation listener to notify progress.
	 * 
	 * @return The response of the operation.
	 * 
	 * @throws XBeeException If there is an error sending the AT command.
	 */
	public static ATCommandResponse sendATCommand(XBeeDevice device, ATCommand command, boolean applyChanges, IOperationProgressListener listener) throws XBeeException {
		// Connect the device for this operation. DO NOT DISCONNECT THE DEVICE UNTIL OPERATION ENDS!
		XBeeAddon.getXBeeConnectionsManager().connectDevice(device, getSendAtCommandProcessId(command.getCommand()));
		
		ATCommandResponse response = null;
		
		// Get the initial XBee mode to be able to restore it when finishing the operation.
		AtomicReference<XBeeMode> previousMode = new AtomicReference<XBeeMode>(device.getMode());
		
		// Get initial serial port parameters to be able to restore them when finishing the operation.
		XBeeSerialPortParameters previousSerialPortParams = null;
		// Remote devices have no local serial port, so the saved parameters stay null and
		// restoreDeviceMode skips them.
		if (device.isRemote() == false)
			previousSerialPortParams = ((AbstractXBeeSerialPort) device.getXBeeInterface()).getPortParameters();
		
		try {
			// Try to send the AT command.
			response = device.sendATCommand(command, applyChanges);
		} catch (XBeeException e) {
			// Send AT command failed, attempt to recover the device.
			DeviceRecoverer recoverer = null;
			// Programmable devices get the recoverer built with the extra argument 2.
			if (device.isProgrammable())
				recoverer = new DeviceRecoverer(device, 2, listener);
			else
				recoverer = new DeviceRecoverer(device, listener);
			int recover = recoverer.recoverDevice();
			// Results 0, 1 and 3 allow a second send. Any other result returns null after
			// disconnecting.
			if (recover == 0 || recover == 1 || recover == 3) {
				try {
					// Try to send AT command again.
					response = device.sendATCommand(command, applyChanges);
					// Update the XBee with the current operating mode and the new serial port parameters.
					synchronizeXBeeInstance(device, recoverer, previousMode, previousSerialPortParams);
				} catch (XBeeException e1) {
					// Check if it is an FTD interface. It is needed to wait a few seconds.
					if (device.getXBeeInterface() instanceof XBeeJavaFTD2XXSerialPort) {
						// Wait a few seconds for the device to recover and continue.
						try {
							// Thread.sleep takes milliseconds, so FTD2XX ports wait ten seconds.
							// No further send is tried and response stays null.
							Thread.sleep(FTD2XX_EXIT_AT_TIMEOUT);
						} catch (InterruptedException e2) {
							// Do nothing
						}
					} else {
						// The operating mode could have changed. Set the operating mode to AT.
						device.setMode(XBeeMode.AT);
						// Ports other than FTD2XX get the device object forced to AT mode and the
						// recoverer's port parameters, then one more send without applying
						// changes.
						try {
							((AbstractXBeeSerialPort) device.getXBeeInterface()).setPortParameters(recoverer.getNewSerialPortParameters());
						} catch (XBeeException xe1) {
							// Do nothing
						}
						
						try {
							// Try to send command again, if an exception is thrown, do not try anything else.
							response = device.sendATCommand(command, false);
							// Update the XBee with the current operating mode and the new serial port parameters.
							synchronizeXBeeInstance(device, recoverer, previousMode, previousSerialPortParams);
							// Command mode is exited only after the fallback send succeeded; any
							// failure in this block is ignored.
							device.exitATCommandMode();
						} catch (Exception e2) {
							// Do nothing
						}
					}
				}
			}
		}
		
		// Disconnect device to finish operation.
		XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, getSendAtCommandProcessId(command.getCommand()));
		// Mode and port parameters are restored after disconnecting, using the values
		// synchronizeXBeeInstance may have updated.
		restoreDeviceMode(device, previousMode.get(), previousSerialPortParams);
		
		// Null when every send attempt failed; those send exceptions are not rethrown.
		return response;
	}

	/**
	 * Sends the given AT command asynchronously to the given XBee.
	 * 
	 * @param device The XBee device.
	 * @param command The AT command.
	 * @param applyChanges Whether apply changes command (AC) or apply network command (AN) should be executed. 
	 *        If {@code true} the changes will be applied in the module after executing the command.
	 *        If {@code false} the changes will not be applied in the module after executing the command.
	 * 
	 * @throws XBeeException If there is an error sending the AT command.
	 * 
	 * @see #sendATCommand(XBeeDevice, ATCommand, boolean, IOperationProgressListener)
	 */
	public static void sendATCommandAsync(XBeeDevice device, ATCommand command, boolean applyChanges) throws XBeeException {
		// The connection is held only for the call that starts the asynchronous send. There is no
		// recovery, number base change or mode restore here.
		XBeeAddon.getXBeeConnectionsManager().connectDevice(device, getSendAtCommandProcessId(command.getCommand()));
		try {
			device.sendATCommandAsync(command, applyChanges);
		} finally {
			XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, getSendAtCommandProcessId(command.getCommand()));
		}
	}

	
	/**
	 * Reads the given AT parameter from the given XBee.
	 * Use this method ONLY from background threads.
	 * 
	 * @param device The XBee device.
	 * @param parameter The AT command parameter to read.
	 * @param listener The operation listener to notify progress.
	 * 
	 * @return The read value of the AT parameter.
	 * 
	 * @throws XBeeException if there is an error reading the given AT parameter.
	 * 
	 * @see #readParameter(XBeeDevice, String, boolean, IOperationProgressListener)
	 */
	public static String readParameter(XBeeDevice device, String parameter, IOperationProgressListener listener) throws XBeeException {
		return readParameter(device, parameter, true, listener);
	}
	
	/**
	 * Reads the given AT parameter from the given XBee.
	 * Use this method ONLY from background threads.
	 * 
	 * @param device The XBee device.
	 * @param parameter The AT command parameter to read.
	 * @param applyChanges Whether apply changes command (AC) or apply network command (AN) should be executed. 
	 *        If {@code true} the changes will be applied in the module after executing the command.
	 *        If {@code false} the changes will not be applied in the module after executing the command.
	 * @param listener The operation listener to notify progress.
	 * 
	 * @return The read value of the AT parameter.
	 * 
	 * @throws XBeeException if there is an error reading the given AT parameter.
	 */
	public static String readParameter(XBeeDevice device, String parameter, boolean applyChanges, IOperationProgressListener listener) throws XBeeException {
		// Connect the device for this operation. DO NOT DISCONNECT THE DEVICE UNTIL OPERATION ENDS!
		XBeeAddon.getXBeeConnectionsManager().connectDevice(device, getReadParameterProcessId(parameter));
		
		String response = null;
		// previousMode stays null unless the second read attempt fails. Only then is the mode
		// captured and restored at the end, so a read that succeeds early leaves mode and port
		// parameters as they are.
		AtomicReference<XBeeMode> previousMode = new AtomicReference<XBeeMode>(null);
		// Get initial serial port parameters to be able to restore them when finishing the operation.
		XBeeSerialPortParameters previousSerialPortParams = null;
		
		// Set the number base mode to unsigned hex to get a simple hex value.
		try {
			// CF is switched to unsigned hex before the port parameters are captured.
			// setNumberBaseMode returns at once for protocols other than XTend and XTend DM.
			setNumberBaseMode(device, NumberBaseMode.UNSIGNED_HEX, null, applyChanges);
		} catch (XBeeException e) {
			// Do not show any message if access if denied or operation fails. The number base 
			// command CF is only available on XTend XBees.
			// So, if the number base commands fail, continue with the read parameter operation.
		}
		
		if (device.isRemote() == false)
			previousSerialPortParams = ((AbstractXBeeSerialPort) device.getXBeeInterface()).getPortParameters();

		try {
			// Try to read the AT parameter.
			response = device.readParameter(parameter, applyChanges);
		} catch (XBeeException e) {
			// Check if the device is remote and the operation failed because of the authentication/security
			// (error codes 14 and 15: login failed or logged out).
			if ((e.getErrorCode() == 14 || e.getErrorCode() == 15) && device.isRemote()) {
				// Attempt to log into the remote device.
				if (((XBeeDevice) device.getXBeeInterface()).getSecureSession(device.get64bitAddress()).openSecureSession() == false) {
					XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, getReadParameterProcessId(parameter));
					throw new XBeeException(14, ERROR_LOGIN);
				}
			}
			// Any first failure, login related or not, gets one plain retry before recovery is
			// tried. A remote session that cannot be reopened instead ends the method with error
			// 14.
			try {
				response = device.readParameter(parameter, applyChanges);
			} catch (XBeeException e1) {
				previousMode.set(device.getMode());
				
				// Read parameter failed, attempt to recover the device.
				DeviceRecoverer recoverer = new DeviceRecoverer(device, listener);
				int recover = recoverer.recoverDevice();
				// Only recoverer results 0 and 1 lead to another read. For any other result
				// response stays null and the method returns null without throwing.
				if (recover == 0 || recover == 1) {
					try {
						// Try to read the AT parameter again.
						response = device.readParameter(parameter, applyChanges);
						// Update the XBee with the current operating mode and the new serial port parameters.
						synchronizeXBeeInstance(device, recoverer, previousMode, previousSerialPortParams);
					} catch (XBeeException e2) {
						
						// Check if it is an FTD interface. It is needed to wait a few seconds.
						if (device.getXBeeInterface() instanceof XBeeJavaFTD2XXSerialPort) {
							// Wait a few seconds for the device to recover and continue.
							try {
								Thread.sleep(FTD2XX_EXIT_AT_TIMEOUT);
							} catch (InterruptedException e3) {
								// Do nothing
							}
						} else {
							// The operating mode could have changed, restore it to AT mode.
							device.setMode(XBeeMode.AT);
							try {
								((AbstractXBeeSerialPort) device.getXBeeInterface()).setPortParameters(recoverer.getNewSerialPortParameters());
							} catch (XBeeException xe1) {
								// Do nothing
							}
							
							try {
								// Try to send command again (with apply changes set to false), if an exception is thrown, do not try anything else.
								response = device.readParameter(parameter, false);
								// Update the XBee with the current operating mode and the new serial port parameters.
								synchronizeXBeeInstance(device, recoverer, previousMode, previousSerialPortParams);
								// Command mode is exited only after this fallback read succeeded;
								// any failure in this block is swallowed.
								device.exitATCommandMode();
							} catch (Exception e3) {
								// Do nothing.
							}
						}
					}
				}
			}
		}

		// Disconnect device to finish operation.
		XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, getReadParameterProcessId(parameter));
		
		// Restore the mode and serial port parameters only if a recovery was attempted.
		if (previousMode.get() != null)
			restoreDeviceMode(device, previousMode.get(), previousSerialPortParams);
		
		// Null means every attempt failed; the read exceptions themselves are not rethrown.
		return response;
	}
	
	/**
	 * Sets the value of the given AT parameter to the given XBee.
	 * Use this method ONLY from background threads.
	 * 
	 * @param device The XBee device.
	 * @param parameter The AT command parameter to set.
	 * @param value The value to write in the AT parameter. Optional, can be {@code null}.
	 * @param listener The operation listener to notify progress.
	 * 
	 * @return The AT command status of the executed AT command. {@code null} if the operation failed.
	 * 
	 * @throws XBeeException if there is an error setting the given AT parameter.
	 * 
	 * @see #setParameter(XBeeDevice, String, String, boolean, IOperationProgressListener)
	 */
	public static ATCommandStatus setParameter(XBeeDevice device, String parameter, String value, IOperationProgressListener listener) throws XBeeException {
		return setParameter(device, parameter, value, true, listener);
	}
	
	/**
	 * Sets the value of the given AT parameter to the given XBee.
	 * Use this method ONLY from background threads.
	 * 
	 * @param device The XBee device.
	 * @param parameter The AT command parameter to set.
	 * @param value The value to write in the AT parameter. Optional, can be {@code null}.
	 * @param applyChanges Whether apply changes command (AC) or apply network command (AN) should be executed. 
	 *        If {@code true} the changes will be applied in the module after executing the command.
	 *        If {@code false} the changes will not be applied in the module after executing the command.
	 * @param listener The operation listener to notify progress.
	 * 
	 * @return The AT command status of the executed AT command. {@code null} if the operation failed.
	 * 
	 * @throws XBeeException if there is an error setting the given AT parameter.
	 */
	public static ATCommandStatus setParameter(XBeeDevice device, String parameter, String value, boolean applyChanges, IOperationProgressListener listener) throws XBeeException {
		// Connect the device for this operation. DO NOT DISCONNECT THE DEVICE UNTIL OPERATION ENDS!
		XBeeAddon.getXBeeConnectionsManager().connectDevice(device, getSetParameterProcessId(parameter));
		
		ATCommandStatus status = null;
		
		// Get the initial XBee mode to be able to restore it when finishing the operation.
		AtomicReference<XBeeMode> previousMode = new AtomicReference<XBeeMode>(device.getMode());
		// Get initial serial port parameters to be able to restore them when finishing the operation.
		XBeeSerialPortParameters previousSerialPortParams = null;
		NumberBaseMode previousNumberBase = null;
		
		// The current CF value is read first so it can be put back after the write. It stays null
		// for other protocols or when the read fails, and the restore then sends nothing.
		try {
			// Get current number base mode to restore it after.
			previousNumberBase = getNumberBaseMode(device, null);
		} catch (XBeeException e) {
			// Do not show any message if access if denied or operation fails. The number base 
			// command CF is only available on XTend XBees.
			// So, if the number base commands fail, continue with the set parameter operation.
		}
		
		// Set the number base mode to unsigned hex to get a simple hex value.
		try {
			// Unsigned hex is set before the value is written and before the port parameters are
			// captured below.
			setNumberBaseMode(device, NumberBaseMode.UNSIGNED_HEX, null, applyChanges);
		} catch (XBeeException e) {
			// Do not show any message if access if denied or operation fails. The number base 
			// command CF is only available on XTend XBees.
			// So, if the number base commands fail, continue with the set parameter operation.
		}
		
		if (device.isRemote() == false)
			previousSerialPortParams = ((AbstractXBeeSerialPort) device.getXBeeInterface()).getPortParameters();
		
		try {
			// Try to set the AT parameter.
			status = device.setParameter(parameter, value, applyChanges);
		} catch (XBeeException e) {
			// Check if the device is remote and the operation failed because of the authentication/security
			// (error codes 14 and 15: login failed or logged out).
			if ((e.getErrorCode() == 14 || e.getErrorCode() == 15) && device.isRemote()) {
				// Attempt to log into the remote device.
				if (((XBeeDevice) device.getXBeeInterface()).getSecureSession(device.get64bitAddress()).openSecureSession() == false) {
					try {
						setNumberBaseMode(device, previousNumberBase, null, applyChanges);
					} catch (XBeeException e1) {
						// Do nothing, the login error is thrown below.
					}
					XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, getSetParameterProcessId(parameter));
					throw new XBeeException(14, ERROR_LOGIN);
				}
			}
			// One plain retry comes before recovery, as in readParameter.
			try {
				status = device.setParameter(parameter, value, applyChanges);
			} catch (XBeeException e1) {
				// Set parameter failed, attempt to recover the device.
				DeviceRecoverer recoverer = null;
				// Programmable devices use the recoverer with argument 2. Here result 3 also
				// allows a retry, together with 0 and 1.
				if (device.isProgrammable())
					recoverer = new DeviceRecoverer(device, 2, listener);
				else
					recoverer = new DeviceRecoverer(device, listener);
				int recover = recoverer.recoverDevice();
				if (recover == 0 || recover == 1 || recover == 3) {
					try {
						// Try to set the AT parameter again.
						status = device.setParameter(parameter, value, applyChanges);
						// Update the XBee with the current operating mode and the new serial port parameters.
						synchronizeXBeeInstance(device, recoverer, previousMode, previousSerialPortParams);
					} catch (Exception e2) {
						// Check if it is an FTD interface. It is needed to wait a few seconds.
						if (device.getXBeeInterface() instanceof XBeeJavaFTD2XXSerialPort) {
							// Wait a few seconds for the device to recover and continue.
							try {
								Thread.sleep(FTD2XX_EXIT_AT_TIMEOUT);
							} catch (InterruptedException e3) {
								// Do nothing
							}
						} else {
							// The operating mode could have changed, restore it to AT mode.
							device.setMode(XBeeMode.AT);
							try {
								((AbstractXBeeSerialPort) device.getXBeeInterface()).setPortParameters(recoverer.getNewSerialPortParameters());
							} catch (XBeeException xe1) {
								// Do nothing
							}
							
							try {
								// Try to send command again (with apply changes set to false), if an exception is thrown, do not try anything else.
								status = device.setParameter(parameter, value, false);
								// Update the XBee with the current operating mode and the new serial port parameters.
								synchronizeXBeeInstance(device, recoverer, previousMode, previousSerialPortParams);
								// Command mode is exited only after the fallback write succeeded;
								// any failure in this block is ignored.
								device.exitATCommandMode();
							} catch (Exception e3) {
								// Do nothing
							}
						}
					}
				}
			}
		}
		
		// CF is restored while the device is still connected, before the disconnect below.
		try {
			setNumberBaseMode(device, previousNumberBase, null, applyChanges);
		} catch (XBeeException e) {
			// Do not show any message if access if denied or operation fails. The number base 
			// command CF is only available on XTend XBees.
			// So, if the number base commands fail, continue with the set parameter operation.
		}
		
		// Disconnect device to finish operation.
		XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, getSetParameterProcessId(parameter));
		restoreDeviceMode(device, previousMode.get(), previousSerialPortParams);
		
		// Null when every write attempt failed; those exceptions are not rethrown.
		return status;
	}
	
	/**
	 * Returns whether the given XBee is in AT mode or not.
	 * 
	 * @param device The XBee to check.
	 * 
	 * @return {@code true} if the XBee is in AT mode, {@code false} otherwise.
	 */
	private static boolean deviceIsInATMode(XBeeDevice device) {
		// Remote devices never count as AT. They skip the command mode steps, and values for them
		// are converted by format. XTend modules, and XTend DM modules with XT09_XXX hardware,
		// count as AT whatever their configured mode.
		if (device.isRemote() == false && (device.getMode() == XBeeMode.AT || 
				device.getXBeeProtocol() == XBeeProtocol.XTEND || 
				(device.getXBeeProtocol() == XBeeProtocol.XTEND_DM && device.getHardwareVersion().getValue() == HardwareVersionEnum.XT09_XXX.getValue())))
			return true;
		return false;
	}

	/**
	 * Configures the given Xbee to the specified number base mode.
	 * <p>This method must not be called from the event dispatcher thread.</p>
	 * 
	 * @param device The XBee to configure.
	 * @param numberBaseMode The number base mode.
	 * @param listener The operation listener to notify progress.
	 * @param applyChanges Whether the parameter should be queued or not.
	 * 
	 * @throws XBeeException if there is an error configuring the number base mode.
	 */
	private static void setNumberBaseMode(XBeeDevice device, NumberBaseMode numberBaseMode, IOperationProgressListener listener, boolean applyChanges) throws XBeeException {
		// Set the number base only for the devices that support it.
		if ((device.getXBeeProtocol() != XBeeProtocol.XTEND && device.getXBeeProtocol() != XBeeProtocol.XTEND_DM) || numberBaseMode == null)
			return;
		
		// Returns before any tick for other protocols or a null mode, so such calls cost no
		// progress.
		beginMonitorSubTask(listener, SUBTASK_SETTING_NUMBER_BASE_MODE);
		// CF is sent as the decimal ID of the mode.
		ATCommand atCommand = new ATCommand(NUMBER_BASE_MODE_COMMAND, String.valueOf(numberBaseMode.getID()));
		ATCommandStatus commandStatus = device.setQueueParameter(atCommand.getCommand(), atCommand.getParameterString(), applyChanges);
		if (commandStatus != ATCommandStatus.OK) {
			logText(RESULT_ERROR);
			// Any non-OK status becomes error 99; every caller in this class catches and ignores
			// it.
			throw new XBeeException(XBeeException.GENERIC_ERROR, commandStatus.getDescription());
		} else {
			logText(RESULT_OK);
		}
		monitorWorked(listener, 1);
	}
	
	/**
	 * Obtains the current number base mode from the given Xbee.
	 * <p>This method must not be called from the event dispatcher thread.</p>
	 * 
	 * @param device The XBee to read the number base mode.
	 * @param listener The operation listener to notify progress.
	 * 
	 * @return {@code NumberBaseMode} containing the current number base mode.
	 * 
	 * @throws XBeeException if there is an error obtaining the number base mode.
	 */
	private static NumberBaseMode getNumberBaseMode(XBeeDevice device, IOperationProgressListener listener) throws XBeeException {
		// Get the number base only for the devices that support it.
		if (device.getXBeeProtocol() != XBeeProtocol.XTEND && device.getXBeeProtocol() != XBeeProtocol.XTEND_DM)
			return null;
		
		beginMonitorSubTask(listener, SUBTASK_READING_NUMBER_BASE_MODE);
		String param = device.readParameter(new ATCommand(NUMBER_BASE_MODE_COMMAND).getCommand(), false);
		
		// Check if CF AT command is unsupported.
		if (param == null) {
			logText(RESULT_ERROR);
			throw new XBeeException(XBeeException.GENERIC_ERROR, ERROR_INVALID_CF_VALUE);
		}
		logText(RESULT_OK);
		
		// Parse and check the number base mode.
		int nb = 0;
		try {
			// CF is parsed as decimal. A non-numeric value, or an ID for which NumberBaseMode.get
			// returns null, raises error 99.
			nb = Integer.parseInt(param);
		} catch (NumberFormatException e) {
			throw new XBeeException(XBeeException.GENERIC_ERROR, ERROR_INVALID_CF_VALUE);
		}
		
		NumberBaseMode numberBaseMode = NumberBaseMode.get(nb);
		if (numberBaseMode == null)
			throw new XBeeException(XBeeException.GENERIC_ERROR, ERROR_INVALID_CF_VALUE);
		
		// The tick is counted only after a valid mode was read.
		monitorWorked(listener, 1);
		
		return numberBaseMode;
	}
	
	/**
	 * Reads synchronously if the IP layers of the Dual Stack feature is enabled.
	 * 
	 * @param device The XBee device to read the parameter from.
	 * 
	 * @return {@code true} if the Dual Stack mode is enabled, {@code false} otherwise.
	 * 
	 * @throws XBeeException if an error occurs.
	 */
	public static boolean isDualStackModeEnabled(XBeeDevice device) throws XBeeException {
		// Read the DC command from the device.
		String parameter = device.readParameter(DEVICE_CONFIGURATION_COMMAND, false);
		
		// Bit 6 is mask 0x40: a DC value of "40" is enabled, "20" is not.
		if (parameter == null)
			throw new XBeeException(XBeeException.GENERIC_ERROR, "Could not read device configuration command.");

		// Check if bit 6 is enabled
		return ByteUtils.isBitEnabled(ByteUtils.byteArrayToInt(HexUtils.hexStringToByteArray(parameter)), 6);
	}
	
	/**
	 * Enables/disables the IP layers of the Dual Stack feature of the given local XBee device.
	 * 
	 * @param xbeeDevice The local XBee device in which to enable/disable the Dual Stack mode.
	 * @param enable {@code true} to enable the Dual Stack mode, {@code false} to disable it.
	 * @param listener The operation listener to notify progress.
	 * 
	 * @throws XBeeException if an error occurs.
	 */
	public static void enableDualStackMode(XBeeDevice xbeeDevice, boolean enable, IOperationProgressListener listener)
			throws XBeeException {
		// Read the DC command from the XBee.
		String parameter = xbeeDevice.readParameter(DEVICE_CONFIGURATION_COMMAND, false);
		
		// Only bit 6 changes: 0x21 with enable becomes 0x61, and 0x61 with disable becomes 0x21.
		// The value is written through setParameter, so it gets that method's CF handling and
		// recovery.
		if (parameter == null)
			throw new XBeeException(XBeeException.GENERIC_ERROR, "Could not read device configuration command.");

		// Get the current device configuration.
		int dc = ByteUtils.byteArrayToInt(HexUtils.hexStringToByteArray(parameter));
		
		// Set the new DC value.
		if (enable)
			dc |= 0x40; // Enable bit 6.
		else
			dc &= ~0x40; // Disable bit 6.
		
		// Write the DC parameter value.
		ATCommandStatus status = setParameter(xbeeDevice, DEVICE_CONFIGURATION_COMMAND, HexUtils.byteArrayToHexString(ByteUtils.intToByteArray(dc)), listener);
		// Check if the parameter was written successfully.
		if (status != ATCommandStatus.OK)
			throw new XBeeException(XBeeException.GENERIC_ERROR, "Could not set device configuration sommand > " + status.getDescription());
	}
	
	/**
	 * Gets the local XBee device Dual Stack active network.
	 * 
	 * @param xbeeDevice The local XBee device.
	 * 
	 * @return {@code 1} for IPv4, {@code 2} for IPv6.
	 * 
	 * @throws XBeeException if an error occurs.
	 */
	public static int getEnabledNetworkIndex(XBeeDevice xbeeDevice) throws XBeeException {
		// Read the DC parameter from the XBee.
		String parameter = xbeeDevice.readParameter(DEVICE_CONFIGURATION_COMMAND, false);
		
		// Bit 5 (mask 0x20) set means index 2, IPv6; clear means index 1, IPv4.
		if (parameter == null)
			throw new XBeeException(XBeeException.GENERIC_ERROR, "Could not read device configuration command.");

		// Return depending on the bit (bit 5) enabled.
		if (ByteUtils.isBitEnabled(ByteUtils.byteArrayToInt(HexUtils.hexStringToByteArray(parameter)), 5))
			return 2; // IPv6.
		else
			return 1; // IPv4.
	}
	
	/**
	 * Sets the Dual Stack active network for the given local XBee.
	 * 
	 * @param xbeeDevice The local XBee device in which the active network is changed.
	 * @param xbeeFw The local XBee firmware.
	 * @param networkIndex The new active network: 0 or 1 for IPv4, 2 for IPv6. For other values
	 * 					   it does not enable nor disable the bit 5.
	 * @param listener The operation listener to notify progress.
	 * 
	 * @throws XBeeException if an error occurs.
	 */
	public static void setDualStackModeActiveNetwork(XBeeDevice xbeeDevice, XBeeFirmware xbeeFw, int networkIndex, IOperationProgressListener listener) throws XBeeException {
		// Read the DC command from the XBee.
		String parameter = xbeeDevice.readParameter(DEVICE_CONFIGURATION_COMMAND, false);
		
		if (parameter == null)
			throw new XBeeException(XBeeException.GENERIC_ERROR, "Could not read device configuration command.");

		// Get the current device configuration.
		int dc = ByteUtils.byteArrayToInt(HexUtils.hexStringToByteArray(parameter));
		
		// Set the new DC value depending on the active network.
		switch (networkIndex) {
		// Indexes 0 and 1 clear bit 5 and index 2 sets it, e.g. 0x60 with index 1 becomes 0x40.
		// Any other index leaves DC as read, but it is still written back and stored in the
		// firmware.
		case 0:
		case 1:
			dc &= ~0x20; // Disable bit 5.
			break;
		case 2:
			dc |= 0x20; // Enable bit 5.
			break;
		}
		
		// Write the DC parameter value.
		ATCommandStatus status = setParameter(xbeeDevice, DEVICE_CONFIGURATION_COMMAND, HexUtils.byteArrayToHexString(ByteUtils.intToByteArray(dc)), listener);
		// Check if the DC parameter has been written successfully.
		if (status != ATCommandStatus.OK)
			throw new XBeeException(XBeeException.GENERIC_ERROR, "Could not set device configuration command > " + status.getDescription());
		
		// The firmware's active index changes only after DC was written with OK.
		if (xbeeFw != null)
			xbeeFw.setActiveNetworkIndex(networkIndex);
	}
	
	/**
	 * Begins a progress subtask with the given name.
	 * 
	 * @param listener The operation listener to notify progress.
	 * @param subTask The name of the subtask to start.
	 */
	private static void beginMonitorSubTask(IOperationProgressListener listener, String subTask) {
		// Without a listener the subtask goes to the CLI log with no line break, so the following
		// result ends the same line: "- Writing AT parameter: NI... [OK]".
		if (listener != null)
			listener.subTask(subTask);
		else
			logText("- " + subTask + "... ");
	}
	
	/**
	 * Signals the listener the given ticks worked.
	 * <p>Indicates that a number of ticks of the total work of the current main task have been 
	 * completed. It is used to give feedback about the progress of the current task.</p>
	 * 
	 * @param listener The operation listener to notify progress.
	 * @param ticks The number of ticks already completed for the current task.
	 */
	private static void monitorWorked(IOperationProgressListener listener, int ticks) {
		if (listener != null)
			listener.worked(ticks);
	}
	
	/**
	 * Returns whether the progress cancel button was pressed or not.
	 * 
	 * @param listener The operation listener to check.
	 * 
	 * @return {@code true} if the operation was cancelled, {@code false} otherwise.
	 */
	private static boolean isMonitorCancelled(IOperationProgressListener listener) {
		// Without a listener an operation can never be cancelled.
		if (listener != null)
			return listener.isCanceled();
		return false;
	}
	
	/**
	 * Notifies the listener operation has finished, closes the dialog.
	 * 
	 * @param listener The operation listener to notify.
	 */
	private static void setMonitorDone(IOperationProgressListener listener) {
		if (listener != null)
			listener.done();
	}
	
	/**
	 * Shows the given string in the operations CLI.
	 * 
	 * @param text The string to print through the operations CLI.
	 */
	private static void logText(String text) {
		// Nothing is logged when there is no headless logger.
		if (XBeeAddon.getHeadlessLogger() != null)
			XBeeAddon.getHeadlessLogger().logText(text);
	}
	
	/**
	 * Updates the given XBee with the new serial port parameters and operating mode.
	 * 
	 * @param device {@code XBeeDevice} to synchronize.
	 * @param recoverer The {@code DeviceRecoverer}.
	 * @param previousMode The operating mode to restore, updated with the read one.
	 * @param previousSerialPortParams The {@code XBeeSerialPortParameters} to restore.
	 */
	private static void synchronizeXBeeInstance(XBeeDevice device, DeviceRecoverer recoverer, AtomicReference<XBeeMode> previousMode, XBeeSerialPortParameters previousSerialPortParams) {
		// Values start as null and are replaced only by successful reads. A null left here means
		// the matching saved value is not touched below.
		Map<String, String> commandsValues = new HashMap<>();
		commandsValues.put("BD", null);
		commandsValues.put("NB", null);
		commandsValues.put("SB", null);
		commandsValues.put(MODE_COMMAND, null);
		
		// Only existing keys are overwritten inside this loop. That is not a structural change, so
		// calling put while iterating keySet does not throw ConcurrentModificationException.
		// HashMap gives no fixed order for the four reads.
		commandsValues.keySet().stream().forEach(c -> {
			// Read the parameter to check if it changed.
			String value = null;
			try {
				value = device.readParameter(c, false);
			} catch (XBeeException e1) {
				// Cannot communicate with the XBee. Change to AT mode and try it again.
				e1.printStackTrace();
				// After a failed read, the device object is switched to AT mode and the port to
				// the recoverer's parameters, then the read is tried once more. A second failure
				// only prints the stack trace and leaves the value null.
				device.setMode(XBeeMode.AT);
				try {
					((AbstractXBeeSerialPort) device.getXBeeInterface()).setPortParameters(recoverer.getNewSerialPortParameters());
				} catch (XBeeException xe) {
					// Do nothing.
				}
				
				try {
					value = device.readParameter(c, false);
				} catch (XBeeException e2) {
					// Print exception.
					e2.printStackTrace();
				}
			}
			
			if (value != null)
				commandsValues.put(c, value);
		});
		
		// At this point, exit from the AT command mode.
		try {
			// Command mode is exited before the mode and port parameters are restored below; a
			// failure here is ignored.
			device.exitATCommandMode();
		} catch (XBeeException | InvalidModeException e) {
			// Ignore.
		}
		
		// The BD, NB and SB values read back are written into the caller's saved parameter object
		// itself. Every later restoreDeviceMode in that operation therefore applies the values now
		// on the device, not the ones captured at the start.
		String bdValue = commandsValues.get("BD");
		if (bdValue != null) {
			int baudRate = XBeeFirmware.translateSerialBaudRate(bdValue);
			if (previousSerialPortParams.baudrate != baudRate)
				previousSerialPortParams.baudrate = baudRate;
		}
		
		String nbValue = commandsValues.get("NB");
		if (nbValue != null) {
			int parity = XBeeFirmware.translateSerialParity(nbValue);
			if (previousSerialPortParams.parity != parity)
				previousSerialPortParams.parity = parity;
		}
		
		String sbValue = commandsValues.get("SB");
		if (sbValue != null) {
			int stopBits = XBeeFirmware.translateSerialStopBits(sbValue);
			if (previousSerialPortParams.stopBits != stopBits)
				previousSerialPortParams.stopBits = stopBits;
		}
		
		String apValue = commandsValues.get(XBeeConfiguration.MODE_COMMAND);
		if (apValue != null) {
			// AP is parsed as decimal, so a value that is not a number throws
			// NumberFormatException out of this method.
			XBeeMode xbeeMode = XBeeMode.getById(Integer.parseInt(apValue));
			// previousMode is an AtomicReference so this update reaches the caller. The caller's
			// final restoreDeviceMode then keeps the mode read from AP instead of going back to
			// the mode saved at the start.
			if (xbeeMode != previousMode.get())
				previousMode.set(xbeeMode);
		}
		
		// Reapplies the mode and port parameters, possibly updated above, to the device object and
		// the local serial port.
		restoreDeviceMode(device, previousMode.get(), previousSerialPortParams);
	}
}
