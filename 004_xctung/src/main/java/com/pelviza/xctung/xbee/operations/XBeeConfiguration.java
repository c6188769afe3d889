package com.pelviza.xctung.xbee.operations;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeJavaFTD2XXSerialPort;
import com.pelviza.xbee.XBeeSerialPortParameters;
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
import java.util.Iterator;

/**
 * This class allows performing actions on the device configuration, such as 
 * reading/writing the radio settings, applying some values or even reading
 * or setting a specific AT parameter.
 *
 */
public class XBeeConfiguration {

	// Constants.
	public static final String WRITE_COMMAND = "WR"; //$NON-NLS-1$
	public static final String APPLY_CHANGES_COMMAND = "AC"; //$NON-NLS-1$
	public static final String NODE_ID_COMMAND = "NI"; //$NON-NLS-1$
	public static final String MODE_COMMAND = "AP"; //$NON-NLS-1$
	public static final String FW_VERSION_COMMAND = "VR"; //$NON-NLS-1$
	public static final String ENCRYPTION_COMMAND = "EE"; //$NON-NLS-1$
	public static final String COORDINATOR_ENABLED_COMMAND = "CE"; //$NON-NLS-1$
	public static final String SLEEP_STATUS_COMMAND = "SS"; //$NON-NLS-1$
	public static final String NUMBER_BASE_MODE_COMMAND = "CF"; //$NON-NLS-1$
	public static final String DEVICE_CONFIGURATION_COMMAND = "DC"; //$NON-NLS-1$
	public static final String APPLY_NETWORK_COMMAND = "AN"; //$NON-NLS-1$
	public static final String LEAVE_NETWORK_COMMAND = "NR"; //$NON-NLS-1$
	public static final String PUBLIC_KEY_COMMAND = "FK"; //$NON-NLS-1$
	
	/**
	 * The list is public and mutable. Entries are matched against upper-cased AT commands, so they
	 * must be upper case.
	 */
	public static final ArrayList<String> PORT_CONFIG_COMMANDS = new ArrayList<String>();
	static {
		PORT_CONFIG_COMMANDS.add("BD"); //$NON-NLS-1$
		PORT_CONFIG_COMMANDS.add("NB"); //$NON-NLS-1$
		PORT_CONFIG_COMMANDS.add("SB"); //$NON-NLS-1$
		PORT_CONFIG_COMMANDS.add("D7"); //$NON-NLS-1$
	}
	
	/* Progress monitor IDs. */
	private static final String READ_SETTINGS_PROCESS_ID = "Read settings from %s"; //$NON-NLS-1$
	private static final String WRITE_SETTINGS_PROCESS_ID = "Write settings to %s"; //$NON-NLS-1$
	private static final String SEND_AT_COMMAND_PROCESS_ID = "Sending AT command %s to %s"; //$NON-NLS-1$
	private static final String READ_PARAMETER_PROCESS_ID = "Read parameter %s from %s"; //$NON-NLS-1$
	private static final String SET_PARAMETER_PROCESS_ID = "Set parameter %s to %s"; //$NON-NLS-1$

	/* Task names. */
	public static final String TASK_WRITING_XBEE_SETTINGS = "Writing radio settings"; //$NON-NLS-1$
	public static final String TASK_READING_XBEE_SETTINGS = "Reading radio settings"; //$NON-NLS-1$

	/* Subtask names. */
	private static final String SUBTASK_ENTERING_CMD_MODE = "Entering command mode"; //$NON-NLS-1$
	private static final String SUBTASK_EXITING_CMD_MODE = "Exiting command mode"; //$NON-NLS-1$
	private static final String SUBTASK_READING_PARAMETER = "Reading AT parameter: "; //$NON-NLS-1$
	private static final String SUBTASK_WRITING_PARAMETER = "Writing AT parameter: "; //$NON-NLS-1$
	private static final String SUBTASK_WRITING_FLASH = "Writing parameters in flash"; //$NON-NLS-1$
	private static final String SUBTASK_APPLYING_CHANGES = "Applying changes in the module"; //$NON-NLS-1$
	private static final String SUBTASK_SETTING_NUMBER_BASE_MODE = "Changing Number Base mode"; //$NON-NLS-1$
	private static final String SUBTASK_READING_NUMBER_BASE_MODE = "Reading Number Base mode"; //$NON-NLS-1$
	private static final String SUBTASK_LEAVING_NETWORK = "Leaving current network"; //$NON-NLS-1$

	/* Error messages. */
	private static final String TAG_PARAMETER = "%%PARAM%%"; //$NON-NLS-1$
	private static final String ERROR_TITLE_READ_PARAMETERS = "Error reading AT parameters"; //$NON-NLS-1$
	private static final String ERROR_TITLE_WRITE_PARAMETERS = "Error writing AT parameters"; //$NON-NLS-1$
	public static final String ERROR_READING_PARAMETERS = "Error reading the following AT parameters:\n\n"; //$NON-NLS-1$
	private static final String ERROR_READING_PARAMETERS_EXTENDED = "Error reading AT parameters > "; //$NON-NLS-1$
	private static final String ERROR_READING_PARAMETER_EXTENDED = "Error reading '" + TAG_PARAMETER + "' parameter > "; //$NON-NLS-1$ //$NON-NLS-2$
	private static final String ERROR_INVALID_CF_VALUE = "Invalid number base read value."; //$NON-NLS-1$
	public static final String ERROR_WRITING_PARAMETERS = "Error writing the following AT parameters:\n\n"; //$NON-NLS-1$
	private static final String ERROR_WRITING_PARAMETERS_EXTENDED = "Error writing AT parameters > "; //$NON-NLS-1$
	private static final String ERROR_WRITING_PARAMETER_EXTENDED = "Error writing " + TAG_PARAMETER + " parameter > "; //$NON-NLS-1$ //$NON-NLS-2$
	private static final String ERROR_LOGIN = "Could not log in with remote device."; //$NON-NLS-1$

	/* Result messages. */
	private static final String RESULT_ERROR = "[ERROR]\r\n"; //$NON-NLS-1$
	private static final String RESULT_OK = "[OK]\r\n"; //$NON-NLS-1$
	
	private static final String CATEGORY_NETWORKING = "Networking"; //$NON-NLS-1$
	
	/**
	 * Milliseconds passed to Thread.sleep, so each FTD2XX recovery waits 10 seconds.
	 */
	private static final int FTD2XX_EXIT_AT_TIMEOUT = 10000;
	
	/**
	 * These flags are static and shared by every call. The getters report only the most recent
	 * read or write, and concurrent operations overwrite each other's values.
	 */
	static boolean portConfigChanged = false;
	static boolean modeChanged = false;
	static boolean nameChanged = false;
	static boolean fwChanged = false;
	static boolean encryptionChanged = false;
	static boolean typeChanged = false;
	static boolean allSettingsRead = false;
	static boolean allSettingsWritten = false;
	static boolean leaveNetwork = false;
	static boolean resetDevice = false;

	/**
	 * Returns the progress monitor process ID for the read settings process.
	 * 
	 * @param device XBee device to read its settings.
	 * 
	 * @return The progress monitor process ID for the read settings process.
	 */
	public static String getReadSettingsProcessId(XBeeDevice device) {
		return String.format(READ_SETTINGS_PROCESS_ID, device.getAddressString());
	}
	
	/**
	 * Returns the progress monitor process ID for the write settings process.
	 * 
	 * @param device XBee device to read its settings.
	 * 
	 * @return The progress monitor process ID for the write settings process.
	 */
	public static String getWriteSettingsProcessId(XBeeDevice device) {
		return String.format(WRITE_SETTINGS_PROCESS_ID, device.getAddressString());
	}
	
	/**
	 * Returns the progress monitor process ID for the send AT command process.
	 * 
	 * @param atCommand The AT command to send.
	 * @param device XBee device to send the command to.
	 * 
	 * @return The progress monitor process ID for the send AT command process.
	 */
	public static String getSendAtCommandProcessId(String atCommand, XBeeDevice device) {
		return String.format(SEND_AT_COMMAND_PROCESS_ID, atCommand, device.getAddressString());
	}
	
	/**
	 * Returns the progress monitor process ID for the read parameter process.
	 * 
	 * @param parameter The parameter to read.
	 * @param device XBee device from which read the parameter.
	 * 
	 * @return The progress monitor process ID for the read parameter process.
	 */
	public static String getReadParameterProcessId(String parameter, XBeeDevice device) {
		return String.format(READ_PARAMETER_PROCESS_ID, parameter, device.getAddressString());
	}
	
	/**
	 * Returns the progress monitor process ID for the set parameter process.
	 * 
	 * @param parameter The parameter to set.
	 * @param device XBee device to set the parameter.
	 * 
	 * @return The progress monitor process ID for the set parameter process.
	 */
	public static String getSetParameterProcessId(String parameter, XBeeDevice device) {
		return String.format(SET_PARAMETER_PROCESS_ID, parameter, device.getAddressString());
	}
	
	/**
	 * Reads the configuration of the provided device, only the provided 
	 * setting.
	 * 
	 * @param device The device to read its configuration.
	 * @param setting The setting to read from the device.
	 * @param listener A {@code IOperationProgressListener} to monitor the read progress.
	 * 
	 * @return {@code null} if the read process completed successfully, the error
	 *         message otherwise.
	 */
	public static String readSetting(XBeeDevice device, AbstractXBeeSetting setting, IOperationProgressListener listener) {
		ArrayList<AbstractXBeeSetting> settings = new ArrayList<AbstractXBeeSetting>();
		settings.add(setting);
		// This path never calls startProgress or beginTask, so the caller must have started the
		// monitor.
		return readSettings(device, settings, listener, true);
	}
	
	/**
	 * Reads the configuration of the provided device.
	 * 
	 * @param device The device to read its configuration.
	 * @param settings The settings to be read from the device.
	 * @param listener A {@code IOperationProgressListener} to monitor the read progress.
	 * 
	 * @return {@code true} if the settings were read properly, {@code false} otherwise.
	 */
	public static boolean readSettings(XBeeDevice device, ArrayList<AbstractXBeeSetting> settings, IOperationProgressListener listener) {
		// This is static and also read by callers. It is set true before the read and cleared only
		// when an error message comes back.
		allSettingsRead = true;
		// Start the progress.
		listener.startProgress(TASK_READING_XBEE_SETTINGS, true);
		
		// Each setting is one unit. Add 2 for entering and exiting command mode, and 1 for setting
		// CF on XTend devices. For example, 5 settings on a local XTend give 5 + 2 + 1 = 8.
		int all = settings.size();
		
		if (deviceIsInATMode(device))
			all += 2;
		
		if (device.getXBeeProtocol() == XBeeProtocol.XTEND || (device.getXBeeProtocol() == XBeeProtocol.XTEND_DM && device.getHardwareVersion().getValue() == HardwareVersionEnum.XT09_XXX.getValue()))
			all += 1;
		
		// Start the dialog.
		listener.beginTask(TASK_READING_XBEE_SETTINGS, all);
		
		// Read the settings.
		String error = readSettings(device, settings, listener, true);
		if (error != null) {
			// Show error message.
			XBeeAddon.openError(ERROR_TITLE_READ_PARAMETERS, error);
			allSettingsRead = false;
		}
		
		// Finish the progress.
		listener.finishProgress();
		
		return allSettingsRead;
	}
	
	/**
	 * Reads the configuration of the provided device.
	 * 
	 * @param device The device to read its configuration.
	 * @param settings The settings to be read from the device.
	 * @param listener A {@code IOperationProgressListener} to monitor the read progress.
	 * @param finishMonitor {@code true} to close the IOperationProgressListener dialog when the operation finishes.
	 * 
	 * @return {@code null} if the settings were read properly, the error message otherwise.
	 */
	public static String readSettings(XBeeDevice device, ArrayList<AbstractXBeeSetting> settings, IOperationProgressListener listener, boolean finishMonitor) {
		// Flags are cleared at the start so an early return reports no changes. typeChanged is
		// reset here but not in syncrhonizeReadInfo.
		portConfigChanged = false;
		modeChanged = false;
		nameChanged = false;
		fwChanged = false;
		encryptionChanged = false;
		typeChanged = false;
		ArrayList<AbstractXBeeSetting> readSettings = new ArrayList<AbstractXBeeSetting>();
		
		String error = null;
		// The original mode and, for local devices, the port parameters are captured before any
		// recovery changes them, so every exit path can restore them.
		XBeeMode originalMode = device.getMode();
		XBeeSerialPortParameters params = null;
		
		// Only local devices have serial port parameters to save. The cast assumes a local
		// interface is an AbstractXBeeSerialPort.
		if (!device.isRemote())
			params = ((AbstractXBeeSerialPort)device.getXBeeInterface()).getPortParameters();
		
		// Remote devices only read settings with an AT command other than the public key.
		if (device.isRemote()) {
			// Entries are removed from the caller's own list, so after a remote read the caller's
			// list is shorter.
			Iterator<AbstractXBeeSetting> iterator = settings.listIterator();
			while (iterator.hasNext()) {
				AbstractXBeeSetting setting = iterator.next();
				if (setting.getATCommand() == null || setting.getATCommand().equals(PUBLIC_KEY_COMMAND))
					iterator.remove();
			}
		}

		// Connect the device.
		try {
			XBeeAddon.getXBeeConnectionsManager().connectDevice(device, getReadSettingsProcessId(device));
		} catch (final XBeeException e) {
			if (finishMonitor)
				setMonitorDone(listener);
			
			// The single-setting message names the first setting's AT command. More than one
			// setting gets the generic message.
			if (settings.size() > 1)
				return ERROR_READING_PARAMETERS_EXTENDED + e.getMessage();
			else
				return ERROR_READING_PARAMETER_EXTENDED.replace(TAG_PARAMETER, settings.get(0).getATCommand()) + e.getMessage();
		}

		boolean isInAtMode = deviceIsInATMode(device);

		if (isInAtMode) {
			// Enter AT command mode.
			beginMonitorSubTask(listener, SUBTASK_ENTERING_CMD_MODE);
			try {
				device.enterATCommandMode();
				logText(RESULT_OK);
			} catch (Exception e) {
				// We could not enter command mode. Try to read the parameters anyway.
				logText(RESULT_ERROR);
			}
			monitorWorked(listener, 1);
		}
		
		// Set NB mode to HEX.
		try {
			// setNumberBaseMode only acts on XTend and XTend DM devices. A failure here is ignored
			// and reading goes on.
			setNumberBaseMode(device, NumberBaseMode.UNSIGNED_HEX, listener, false);
		} catch (XBeeException e) {}
		
		// Read all the settings.
		for (final AbstractXBeeSetting setting : settings) {
			
			// If the user cancelled the operation, do not read anything.
			if (isMonitorCancelled(listener))
				break;

			// Settings without an AT command still count one progress unit, so the total set by
			// beginTask is reached.
			if (setting.getATCommand() == null) {
				monitorWorked(listener, 1);
				continue;
			}

			final ATCommand command = new ATCommand(setting.getATCommand());
			// readValue starts as an empty string, not null. Only an explicit null result keeps
			// the setting out of readSettings below.
			String readValue = "";
			
			try {
				beginMonitorSubTask(listener, SUBTASK_READING_PARAMETER + command.getCommand());
				readValue = device.readParameter(command.getCommand(), false);
				if (readValue == null) {
					logText(RESULT_ERROR);
					if (error == null)
						error = ERROR_READING_PARAMETERS;
					error += "    - " + command.getCommand() + ": " + "Error reading " + command.getCommand() + " parameter\n";  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
				} else
					logText(RESULT_OK);
				// Update setting.
				processReadParameter(device, setting, readValue);
			} catch (final XBeeException e) {
				logText(RESULT_ERROR);
				
				// For a remote device, error codes 14 and 15 make the local interface device open
				// a secure session to the remote 64-bit address, followed by one retry.
				if ((e.getErrorCode() == 14 || e.getErrorCode() == 15) && device.isRemote()) {
					boolean logged = ((XBeeDevice)device.getXBeeInterface()).getSecureSession(device.get64bitAddress()).openSecureSession();
					// This return skips setMonitorDone done at the end of the method.
					if (!logged) {
						XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, getReadSettingsProcessId(device), false);
						restoreDeviceMode(device, originalMode, params);
						return ERROR_READING_PARAMETERS_EXTENDED + ERROR_LOGIN;
					}
					
					try {
						beginMonitorSubTask(listener, SUBTASK_READING_PARAMETER + command.getCommand());
						readValue = device.readParameter(command.getCommand(), false);
						if (readValue == null) {
							logText(RESULT_ERROR);
							if (error == null)
								error = ERROR_READING_PARAMETERS;
							error += "    - " + command.getCommand() + ": " + "Error reading " + command.getCommand() + " parameter\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						} else
							logText(RESULT_OK);
						// Update setting.
						processReadParameter(device, setting, readValue);
						// continue skips the readSettings.add and monitorWorked at the bottom of
						// the loop, so this setting adds no progress unit.
						continue;
					} catch (Exception ex) {
						logText(RESULT_ERROR);
						XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, getReadSettingsProcessId(device), false);
						restoreDeviceMode(device, originalMode, params);
						return ERROR_READING_PARAMETERS_EXTENDED + ex.getMessage();
					}
				} else if (e.getErrorCode() == 3 || e.getErrorCode() == 13) {
					if (isMonitorCancelled(listener))
						break;
					
					// Programmable devices must be recovered (result 3) before retrying.
					if (device.isProgrammable() && new DeviceRecoverer(device, 2, listener).recoverDevice() != 3) {
						// Disconnect the device.
						XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, getReadSettingsProcessId(device), false);
						// Restore old properties as they were before the operation.
						restoreDeviceMode(device, originalMode, params);
						// Return.
						return ERROR_READING_PARAMETERS;
					}
					
					// Retry reading the current setting, but enter AT mode first.
					try {
						// Enter AT command mode.
						if (isInAtMode)
							device.enterATCommandMode();
						
						beginMonitorSubTask(listener, SUBTASK_READING_PARAMETER + command.getCommand());
						readValue = device.readParameter(command.getCommand(), false);
						logText(RESULT_OK);
						// Update setting.
						processReadParameter(device, setting, readValue);
					} catch (Exception ex) {
						logText(RESULT_ERROR);
						
						// Check if the user cancelled the operation.
						if (isMonitorCancelled(listener))
							break;
						
						// Try to recover the device.
						DeviceRecoverer recoverer = new DeviceRecoverer(device, listener);
						int result = recoverer.recoverDevice();
						
						// Only results 0 and 1 allow retrying.
						if (result != 0 && result != 1) {
							// Disconnect the device.
							XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, getReadSettingsProcessId(device), false);
							// Restore old properties as they were before the operation.
							restoreDeviceMode(device, originalMode, params);
							// Return.
							return ERROR_READING_PARAMETERS_EXTENDED + ex.getMessage();
						}
						
						// On an FTD2XX port the code waits out the device's own command-mode
						// timeout before restoring the original mode and port parameters.
						if (device.getXBeeInterface() instanceof XBeeJavaFTD2XXSerialPort) {
							// Wait for exit mode timeout...
							try {
								Thread.sleep(FTD2XX_EXIT_AT_TIMEOUT);
							} catch (InterruptedException ex1) {
							}
							// ...and restore previous mode.
							restoreDeviceMode(device, originalMode, params);
						}
						
						// Try re-reading the parameter.
						try {
							beginMonitorSubTask(listener, SUBTASK_READING_PARAMETER + command.getCommand());
							readValue = device.readParameter(command.getCommand(), false);
							logText(RESULT_OK);
							// Update setting.
							processReadParameter(device, setting, readValue);
						} catch (XBeeException ex1) {
							logText(RESULT_ERROR);
							// FTD2XX ports get no AT-mode fallback. The method returns without
							// disconnecting.
							if (device.getXBeeInterface() instanceof XBeeJavaFTD2XXSerialPort)
								return ERROR_READING_PARAMETERS_EXTENDED + ex1.getMessage();
							
							// Set the communication mode to AT and try to re-read 
							// the current parameter again.
							device.setMode(XBeeMode.AT);
							try {
								((AbstractXBeeSerialPort)device.getXBeeInterface()).setPortParameters(recoverer.getNewSerialPortParameters());
							} catch (XBeeException e1) {}
							try {
								beginMonitorSubTask(listener, SUBTASK_READING_PARAMETER + command.getCommand());
								readValue = device.readParameter(command.getCommand(), false);
								logText(RESULT_OK);
								// Update setting.
								processReadParameter(device, setting, readValue);
								// The device was switched to AT mode, so command mode must be
								// exited after the loop.
								isInAtMode = true;
							} catch (XBeeException ex2) {
								logText(RESULT_ERROR);
								// Not able to recover the current setting, give up operation.
								XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, getReadSettingsProcessId(device), false);
								// Restore old properties as they were before the operation.
								restoreDeviceMode(device, originalMode, params);
								return ERROR_READING_PARAMETERS_EXTENDED + ex2.getMessage();
							}
						}
					}
				} else {
					if (error == null)
						error = ERROR_READING_PARAMETERS;
					error += "    - " + command.getCommand() + ": " + e.getMessage() + "\n"; //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
				}
			}
			// Only settings kept here reach syncrhonizeReadInfo and can raise the changed flags.
			if (readValue != null)
				readSettings.add(setting);
			//If we do not care of the read value, it has been updated already.
			//Read unsuccessfully implies that the setting remains without updating.
			monitorWorked(listener, 1);
		}

		if (isInAtMode) {
			// One progress unit is counted only if leaving command mode succeeds.
			try {
				// Exit command mode.
				beginMonitorSubTask(listener, SUBTASK_EXITING_CMD_MODE);
				device.exitATCommandMode();
				logText(RESULT_OK);
				monitorWorked(listener, 1);
			} catch (Exception e) {
				logText(RESULT_ERROR);
			}
		}
		
		// Disconnect the device.
		XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, getReadSettingsProcessId(device), false);

		if (finishMonitor)
			// Tell the monitor the operation has finished.
			setMonitorDone(listener);
		// The device is already disconnected here. Synchronizing must come before
		// restoreDeviceMode, since deviceIsInATMode and the mode checks depend on the current
		// mode.
		syncrhonizeReadInfo(device, readSettings);
		// Restore old properties as they were before the operation.
		restoreDeviceMode(device, originalMode, params);
		return error;
	}
	
	/**
	 * Writes the provided setting to the given device.
	 * 
	 * @param device The XBee device to write the setting.
	 * @param setting The setting to write to the device.
	 * @param listener A {@code IOperationProgressListener} to monitor the read progress.
	 * 
	 * @return {@code null} if the operation completed successfully, the error message otherwise.
	 */
	public static String writeSetting(XBeeDevice device, AbstractXBeeSetting setting, IOperationProgressListener listener) {
		ArrayList<AbstractXBeeSetting> settings = new ArrayList<AbstractXBeeSetting>();
		settings.add(setting);
		return writeSettings(device, settings, listener);
	}
	
	/**
	 * Writes all the provided device settings to the given device.
	 * 
	 * @param device The XBee device to write the settings.
	 * @param settings The settings to write to the device.
	 * @param saveToFlash {@code true} to save the data in flash memory. 
	 *                    {@code false} to just write it on the device.
	 * @param silent {@code true} to not show the error dialog if any setting could not be written.
	 * @param listener A {@code IOperationProgressListener} to monitor the read progress.
	 * 
	 * @return {@code true} if all the settings were written properly, {@code false} otherwise.
	 */
	public static boolean writeSettings(XBeeDevice device, ArrayList<AbstractXBeeSetting> settings, boolean saveToFlash, boolean silent, IOperationProgressListener listener) {
		// This is set true first and cleared only when the write returns an error message. silent
		// suppresses only the dialog, not this result.
		allSettingsWritten = true;
		// Start the progress.
		listener.startProgress(TASK_WRITING_XBEE_SETTINGS, true);
		
		// Units are the settings, 1 when the mode is not AT (apply step), 1 for WR, 2 for command
		// mode, and 3 for the XTend CF read, set and restore. For example, 10 settings on a local
		// XTend in AT mode saved to flash give 10 + 1 + 2 + 3 = 16.
		int all = settings.size();
		if (device.getMode() != XBeeMode.AT)
			all += 1;
		
		if (saveToFlash) {
			all += 1;
		}
		
		if (deviceIsInATMode(device))
			all += 2;
		
		if (device.getXBeeProtocol() == XBeeProtocol.XTEND || (device.getXBeeProtocol() == XBeeProtocol.XTEND_DM && device.getHardwareVersion().getValue() == HardwareVersionEnum.XT09_XXX.getValue()))
			all += 3;
		
		// Start the dialog.
		listener.beginTask(TASK_WRITING_XBEE_SETTINGS, all);
		
		// Write the settings.
		String error = writeSettings(device, settings, listener, saveToFlash);
		if (error != null) {
			// Show error message.
			if (!silent)
				XBeeAddon.openError(ERROR_TITLE_WRITE_PARAMETERS, error);
			allSettingsWritten = false;
		}
		
		// Finish the progress.
		listener.finishProgress();
		
		return allSettingsWritten;
	}
	
	/**
	 * Writes all the provided device settings to the given device and saves the
	 * information in the device flash memory.
	 * 
	 * @param device The XBee device to write the settings.
	 * @param settings The settings to write to the device.
	 * @param listener A {@code IOperationProgressListener} to monitor the read progress.
	 * 
	 * @return {@code null} if the settings were read properly, the error message otherwise.
	 */
	public static String writeSettings(XBeeDevice device, ArrayList<AbstractXBeeSetting> settings, IOperationProgressListener listener) {
		return writeSettings(device, settings, listener, true);
	}
	
	/**
	 * Writes all the provided device settings to the given device and leaves
	 * the current network. It also saves the information in the device flash 
	 * memory.
	 * 
	 * @param device The XBee device to write the settings.
	 * @param settings The settings to write to the device.
	 * @param listener A {@code IOperationProgressListener} to monitor the read progress.
	 * 
	 * @return {@code null} if the settings were read properly, the error message otherwise.
	 */
	public static String writeSettingsAfterRestoringDefaults(XBeeDevice device, ArrayList<AbstractXBeeSetting> settings, IOperationProgressListener listener) {
		// leaveNetwork is static and is set back to false after the NR step inside
		// writeSettings runs, or once the write returns.
		leaveNetwork = true;
		String result = writeSettings(device, settings, listener, true);
		leaveNetwork = false;
		return result;
	}
	
	/**
	 * Writes all the provided device settings to the given device.
	 * 
	 * @param device The XBee device to write the settings.
	 * @param settings The settings to write to the device.
	 * @param listener A {@code IOperationProgressListener} to monitor the read progress.
	 * @param saveToFlash {@code true} to save the data in flash memory. 
	 *                    {@code false} to just write it on the device.
	 * 
	 * @return {@code null} if the settings were read properly, the error message otherwise.
	 */
	public static String writeSettings(XBeeDevice device, ArrayList<AbstractXBeeSetting> settings, IOperationProgressListener listener, boolean saveToFlash) {
		return writeSettings(device, settings, listener, saveToFlash, true);
	}
	
	/**
	 * Writes all the provided device settings to the given device.
	 * 
	 * @param device The XBee device to write the settings.
	 * @param settings The settings to write to the device.
	 * @param saveToFlash {@code true} to save the data in flash memory. 
	 *                    {@code false} to just write it on the device.
	 *                    
	 * @return {@code null} if the settings were read properly, the error message otherwise.
	 */
	public static String writeSettings(XBeeDevice device, ArrayList<AbstractXBeeSetting> settings, IOperationProgressListener listener, boolean saveToFlash, boolean finishMonitor) {
		// typeChanged is not cleared here. synchronizeWrittenInfo resets it at the end of a full
		// run.
		portConfigChanged = false;
		modeChanged = false;
		nameChanged = false;
		fwChanged = false;
		encryptionChanged = false;
		resetDevice = false;
		String error = null;
		ArrayList<AbstractXBeeSetting> writtenSettings = new ArrayList<AbstractXBeeSetting>();
		
		XBeeMode originalMode = device.getMode();
		XBeeSerialPortParameters params = null;
		boolean applyChanges = true;
		
		if (!device.isRemote())
			params = ((AbstractXBeeSerialPort)device.getXBeeInterface()).getPortParameters();
		
		// Connect the device.
		try {
			XBeeAddon.getXBeeConnectionsManager().connectDevice(device, getWriteSettingsProcessId(device));
		} catch (final XBeeException e) {
			if (finishMonitor)
				setMonitorDone(listener);
			
			if (settings.size() > 1)
				return ERROR_WRITING_PARAMETERS_EXTENDED + e.getMessage();
			else
				return ERROR_WRITING_PARAMETER_EXTENDED.replace(TAG_PARAMETER, settings.get(0).getATCommand()) + e.getMessage();
		}
		
		boolean isInAtMode = deviceIsInATMode(device);
		
		if (isInAtMode) {
			// Enter AT command mode.
			beginMonitorSubTask(listener, SUBTASK_ENTERING_CMD_MODE);
			try {
				device.enterATCommandMode();
				logText(RESULT_OK);
			} catch (Exception e) {
				logText(RESULT_ERROR);
			}
			monitorWorked(listener, 1);
		}
		
		// Get the number base mode to restore it after all settings are written.
		NumberBaseMode numberBaseMode = null;
		// The current CF is read before switching to HEX. If the read fails the value stays null,
		// and no restore is attempted later.
		try {
			numberBaseMode = getNumberBaseMode(device, listener);
		} catch (XBeeException e) {}
		
		// Set the number base mode to HEX to write all settings in that mode.
		try {
			setNumberBaseMode(device, NumberBaseMode.UNSIGNED_HEX, listener, false);
		} catch (XBeeException e) {}
		
		// Set (write) all the settings.
		for (AbstractXBeeSetting setting: settings) {
			
			// If the user cancelled the operation, do not read anything.
			if (isMonitorCancelled(listener))
				break;

			// Settings with no AT command or an empty current value are skipped, but still count
			// one progress unit.
			if (setting.getATCommand() == null || setting.getCurrentValue().length() == 0) {
				monitorWorked(listener, 1);
				continue;
			}
			
			boolean isAscii = false;
			
			// Without an owner firmware, network index 1 is used.
			int activeNetwork = 1;
			if (setting.getOwnerFirmware() != null)
				activeNetwork = setting.getOwnerFirmware().getActiveNetworkIndex();
			String settingValue = setting.getCurrentValue(activeNetwork);
			
			if (setting instanceof XBeeSettingText) {
				Format format = ((XBeeSettingText)setting).getFormat();
				settingValue = getXBeeValidValue(settingValue, format, isInAtMode);
				isAscii = format == Format.ASCII;
			} else if (setting instanceof XBeeSettingNumber) {
				//Clean up the number (whatever it is) to remove leading zeros.
				while (settingValue.length() > 1 && settingValue.startsWith("0")) //$NON-NLS-1$
					settingValue = settingValue.substring(1);
			}
			
			// A reset is flagged when AP moves into or out of bypass, that is, when either the new
			// value or the device's value is the bypass mode ID.
			if (setting.getATCommand().equals(MODE_COMMAND) && 
					(setting.getCurrentValue().equals(String.valueOf(XBeeMode.BYPASS.getID())) || 
					setting.getXBeeValue().equals(String.valueOf(XBeeMode.BYPASS.getID()))))
				resetDevice = true;
			
			final ATCommand command = new ATCommand(setting.getATCommand(), settingValue);
			
			ATCommandStatus status = null;
			
			try {
				beginMonitorSubTask(listener, SUBTASK_WRITING_PARAMETER + command.getCommand());
				status = device.setQueueParameter(command.getCommand(), command.getParameterString(), false);
				// A non-OK status is recorded but the loop goes on with the next setting.
				if (status != ATCommandStatus.OK) {
					logText(RESULT_ERROR);
					if (error == null)
						error = ERROR_WRITING_PARAMETERS;
					error += "    - " + command.getCommand() + ": " + status.getDescription() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				} else
					logText(RESULT_OK);
			} catch (XBeeException e) {
				logText(RESULT_ERROR);
				
				if ((e.getErrorCode() == 14 || e.getErrorCode() == 15) && device.isRemote()) {
					boolean logged = ((XBeeDevice)device.getXBeeInterface()).getSecureSession(device.get64bitAddress()).openSecureSession();
					if (!logged) {
						try {
							setNumberBaseMode(device, numberBaseMode, listener, false);
						} catch (XBeeException e1) {}
						XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, getWriteSettingsProcessId(device), false);
						restoreDeviceMode(device, originalMode, params);
						return ERROR_WRITING_PARAMETERS_EXTENDED + ERROR_LOGIN;
					}
					
					try {
						beginMonitorSubTask(listener, SUBTASK_WRITING_PARAMETER + command.getCommand());
						status = device.setQueueParameter(command.getCommand(), command.getParameterString(), false);
						if (status != ATCommandStatus.OK) {
							logText(RESULT_ERROR);
							if (error == null)
								error = ERROR_WRITING_PARAMETERS;
							error += "    - " + command.getCommand() + ": " + status.getDescription() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						} else
							logText(RESULT_OK);
						// continue skips marking the setting as written and the monitorWorked
						// call, even when the status is OK.
						continue;
					} catch (Exception ex) {
						logText(RESULT_ERROR);
						try {
							setNumberBaseMode(device, numberBaseMode, listener, false);
						} catch (XBeeException e1) {}
						XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, getWriteSettingsProcessId(device), false);
						restoreDeviceMode(device, originalMode, params);
						return ERROR_WRITING_PARAMETERS_EXTENDED + ex.getMessage();
					}
				} else if (e.getErrorCode() == 3 || e.getErrorCode() == 13) {
					if (isMonitorCancelled(listener))
						break;
					
					// Programmable devices must be recovered (result 3) before retrying.
					if (device.isProgrammable() && new DeviceRecoverer(device, 2, listener).recoverDevice() != 3) {
						// Disconnect the device.
						XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, getWriteSettingsProcessId(device), false);
						// Restore old properties as they were before the operation.
						restoreDeviceMode(device, originalMode, params);
						// Return.
						return ERROR_WRITING_PARAMETERS;
					}
					
					// Retry writing the current setting, but enter AT mode first.
					try {
						// Enter AT command mode.
						if (isInAtMode)
							device.enterATCommandMode();
						
						beginMonitorSubTask(listener, SUBTASK_WRITING_PARAMETER + command.getCommand());
						status = device.setQueueParameter(command.getCommand(), command.getParameterString(), false);
						logText(RESULT_OK);
					} catch (Exception ex) {
						logText(RESULT_ERROR);
						
						// Check if the user cancelled the operation.
						if (isMonitorCancelled(listener))
							break;
						
						// Try to recover the device.
						DeviceRecoverer recoverer = new DeviceRecoverer(device, listener);
						int result = recoverer.recoverDevice();
						
						// Only results 0 and 1 allow retrying.
						if (result != 0 && result != 1) {
							// Disconnect the device.
							XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, getWriteSettingsProcessId(device), false);
							// Restore old properties as they were before the operation.
							restoreDeviceMode(device, originalMode, params);
							// Return.
							return ERROR_WRITING_PARAMETERS_EXTENDED + ex.getMessage();
						}
						
						if (device.getXBeeInterface() instanceof XBeeJavaFTD2XXSerialPort) {
							// Wait for exit mode timeout...
							try {
								Thread.sleep(FTD2XX_EXIT_AT_TIMEOUT);
							} catch (InterruptedException ex1) {
							}
							// ...and restore previous mode.
							restoreDeviceMode(device, originalMode, params);
						}
						
						// Try re-writing the parameter.
						try {
							beginMonitorSubTask(listener, SUBTASK_WRITING_PARAMETER + command.getCommand());
							status = device.setQueueParameter(command.getCommand(), command.getParameterString(), false);
							logText(RESULT_OK);
						} catch (XBeeException ex1) {
							logText(RESULT_ERROR);
							if (device.getXBeeInterface() instanceof XBeeJavaFTD2XXSerialPort)
								return ERROR_WRITING_PARAMETERS_EXTENDED + ex1.getMessage();
							
							// Set the communication mode to AT.
							device.setMode(XBeeMode.AT);
							try {
								((AbstractXBeeSerialPort)device.getXBeeInterface()).setPortParameters(recoverer.getNewSerialPortParameters());
							} catch (XBeeException e1) {}
							
							// Try re-writing the parameter again.
							String newValue = setting.getCurrentValue(activeNetwork);
							
							// The device is now in AT mode, so the raw current value is sent. This
							// matches getXBeeValidValue's AT-mode branch, and only numbers are
							// trimmed of leading zeros.
							if (!isAscii && setting instanceof XBeeSettingNumber) {
								//Clean up the number (whatever it is) to remove leading zeros.
								while (newValue.length() > 1 && newValue.startsWith("0")) //$NON-NLS-1$
									newValue = newValue.substring(1);
							}
							
							// The command is reused with the new value, replacing the converted
							// one built before the loop.
							command.setParameter(newValue);
							
							try {
								beginMonitorSubTask(listener, SUBTASK_WRITING_PARAMETER + command.getCommand());
								status = device.setQueueParameter(command.getCommand(), command.getParameterString(), false);
								logText(RESULT_OK);
								isInAtMode = true;
							} catch (XBeeException ex2) {
								logText(RESULT_ERROR);
								// Not able to recover the current setting, give up operation.
								XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, getWriteSettingsProcessId(device), false);
								// Restore old properties as they were before the operation.
								restoreDeviceMode(device, originalMode, params);
								return ERROR_WRITING_PARAMETERS_EXTENDED + ex2.getMessage();
							}
						}
					}
				} else {
					if (error == null)
						error = ERROR_WRITING_PARAMETERS;
					error += "    - " + command.getCommand() + ": " + e.getMessage() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
			// Only an OK status copies the written value into the setting's XBee value and lists
			// it for synchronizeWrittenInfo.
			if (status != null && status == ATCommandStatus.OK) {
				setting.setXBeeValue(setting.getCurrentValue(activeNetwork), activeNetwork);
				writtenSettings.add(setting);
				// A Networking setting written on a Thread device switches the final apply step
				// from AC to AN.
				if (device.getXBeeProtocol() == XBeeProtocol.THREAD && setting.getParentCategory().getName().equals(CATEGORY_NETWORKING))
					applyChanges = false;
			}
			
			monitorWorked(listener, 1);
		}
		
		// Restore the number base mode after setting the parameters.
		try {
			// The original CF is restored before WR so the flash write sees that value and not the
			// temporary HEX one. A null mode, from an unsupported protocol or a failed read, makes
			// this a no-op.
			setNumberBaseMode(device, numberBaseMode, listener, false);
		} catch (XBeeException e) {}
		
		// Send a network reset command when the defaults have been restored.
		if (leaveNetwork) {
			// NR is sent after all settings and the number base restore, and before WR. An OK
			// status is logged, any other status is not, and an exception only logs an error.
			try {
				beginMonitorSubTask(listener, SUBTASK_LEAVING_NETWORK);
				ATCommandStatus newStatus = device.setQueueParameter(LEAVE_NETWORK_COMMAND, null, false);
				if (newStatus == ATCommandStatus.OK)
					logText(RESULT_OK);
			} catch (XBeeException e) {
				logText(RESULT_ERROR);
			}
			monitorWorked(listener, 1);
			leaveNetwork = false;
			// Leaving the network forces AC, overriding any switch to AN made for Thread
			// networking settings.
			applyChanges = true;
		}
		
		if (saveToFlash) {
			try {
				//Write the new settings to flash.
				beginMonitorSubTask(listener, SUBTASK_WRITING_FLASH);
				// A failed WR is appended to the error text, but the apply step and the disconnect
				// still run.
				ATCommandStatus newStatus = device.setQueueParameter(WRITE_COMMAND, null, false);
				if (newStatus != ATCommandStatus.OK) {
					logText(RESULT_ERROR);
					if (error == null)
						error = ERROR_WRITING_PARAMETERS;
					error += "    - " + WRITE_COMMAND + ": " + newStatus.getDescription() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				} else
					logText(RESULT_OK);
			} catch (XBeeException e) {
				logText(RESULT_ERROR);
				if (error == null)
					error = ERROR_WRITING_PARAMETERS;
				error += "    - " + WRITE_COMMAND + ": " + e.getMessage() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			
			monitorWorked(listener, 1);
		}

		// Only remote devices and devices in API or API-escape mode get the AC or AN step. For
		// devices in AT mode the command-mode exit below comes last.
		if (device.isRemote() || device.getMode() == XBeeMode.API || device.getMode() == XBeeMode.API_ESCAPE) {
			// Apply changes after writing the parameters if the device is remote 
			// or in API mode.
			try {
				beginMonitorSubTask(listener, SUBTASK_APPLYING_CHANGES);
				// The result is only logged and never added to the returned error text.
				ATCommandStatus newStatus = device.setQueueParameter(applyChanges ? APPLY_CHANGES_COMMAND : APPLY_NETWORK_COMMAND, null, false);
				if (newStatus == ATCommandStatus.OK)
					logText(RESULT_OK);
			} catch (XBeeException e) {
				logText(RESULT_ERROR);
			}
			monitorWorked(listener, 1);
		}
		
		if (isInAtMode) {
			try {
				// Exit command mode.
				beginMonitorSubTask(listener, SUBTASK_EXITING_CMD_MODE);
				// One unit is counted only if leaving command mode succeeds.
				device.exitATCommandMode();
				logText(RESULT_OK);
				monitorWorked(listener, 1);
			} catch (Exception e) {
				logText(RESULT_ERROR);
			}
		}
		
		// Disconnect the device.
		XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, getWriteSettingsProcessId(device), false);
		
		if (finishMonitor)
			setMonitorDone(listener);
		synchronizeWrittenInfo(device, writtenSettings);
		// Restore old properties as they were before the operation.
		restoreDeviceMode(device, originalMode, params);
		
		return error;
	}
	
	/**
	 * Returns the valid representation of the provided value for the given format.
	 * 
	 * @param value The value to process.
	 * @param format The format of the value.
	 * @param isInAtMode {@code true} if the device is in AT mode. {@code false} otherwise.
	 * 
	 * @return The value processed depending on the provided format.
	 */
	private static String getXBeeValidValue(String value, Format format, boolean isInAtMode) {
		// In AT mode the value goes to the device as typed, so none of the format conversions
		// below apply.
		if (isInAtMode)
			return value;
		byte[] valBytes = null;
		switch (format) {
		case NOFORMAT:
		case HEX:
			return value;
		case ASCII:
		case PHONE:
			// getBytes() uses the platform default charset. "AB" becomes the bytes 0x41, 0x42,
			// sent as their hex string.
			valBytes = value.getBytes();
			return HexUtils.byteArrayToHexString(valBytes);
		case IPV6:
			// A value with ':' is sent as the bytes of its hex groups. A value without one is passed
			// on unchanged, as if already hex.
			if (value.contains(":"))  //$NON-NLS-1$
				valBytes = HexUtils.hexStringToByteArray(value.replace(":", "")); //$NON-NLS-1$ //$NON-NLS-2$
			else
				return value;
			return HexUtils.byteArrayToHexString(valBytes);
		case IPV4:
			byte[] valByte = null;
			String[] parts = value.split("\\."); //$NON-NLS-1$
			valByte = new byte[parts.length];
			for (int i = 0; i < valByte.length; i++) {
				try {
					valByte[i] = (byte)Integer.parseInt(parts[i]);
				} catch (NumberFormatException e) {continue;}
			}
			return HexUtils.byteArrayToHexString(valByte);
		default:
			return HexUtils.byteArrayToHexString(value.getBytes());
		}
	}
	
	/**
	 * Syncrhonizes the information that has been written.
	 */
	private static void synchronizeWrittenInfo(XBeeDevice device, ArrayList<AbstractXBeeSetting> writtenSettings) {
		portConfigChanged = false;
		modeChanged = false;
		nameChanged = false;
		fwChanged = false;
		encryptionChanged = false;
		typeChanged = false;
		
		for (AbstractXBeeSetting setting : writtenSettings) {
			// Each written setting raises at most one flag, checked in this order. Writes never
			// set fwChanged.
			if (PORT_CONFIG_COMMANDS.contains(setting.getATCommand().toUpperCase()))
				portConfigChanged = true;
			else if (setting.getATCommand().toUpperCase().equals(MODE_COMMAND))
				modeChanged = true;
			else if (setting.getATCommand().toUpperCase().equals(NODE_ID_COMMAND))
				nameChanged = true;
			else if (setting.getATCommand().toUpperCase().equals(ENCRYPTION_COMMAND))
				encryptionChanged = true;
			else if (setting.getATCommand().toUpperCase().equals(COORDINATOR_ENABLED_COMMAND) || setting.getATCommand().toUpperCase().equals(SLEEP_STATUS_COMMAND))
				typeChanged = true;
		}
	}
	
	/**
	 * Synchronizes the read information.
	 */
	private static void syncrhonizeReadInfo(XBeeDevice device, ArrayList<AbstractXBeeSetting> readSettings) {
		portConfigChanged = false;
		modeChanged = false;
		nameChanged = false;
		fwChanged = false;
		encryptionChanged = false;
		// Any CE or SS setting that was read sets typeChanged, whatever its value.
		for (AbstractXBeeSetting setting : readSettings) {
			if (PORT_CONFIG_COMMANDS.contains(setting.getATCommand().toUpperCase()))
				portConfigChanged = true;
			
			// nameChanged compares with the node identifier the device object holds, and does not
			// update it. The firmware version is updated below.
			if (setting.getATCommand().toUpperCase().equals(NODE_ID_COMMAND) && !device.getNodeIdentifier().equals(setting.getCurrentValue())) {
				nameChanged = true;
			} else if (setting.getATCommand().toUpperCase().equals(FW_VERSION_COMMAND) && !device.getFirmwareVersion().equals(setting.getCurrentValue())) {
				device.setFirmwareVersion(setting.getCurrentValue());
				fwChanged = true;
			} else if (setting.getATCommand().toUpperCase().equals(ENCRYPTION_COMMAND)) {
				boolean enabled = false;
				String current = setting.getCurrentValue();
				try {
					// "1" means enabled. Any other number, or text that does not parse, counts as
					// disabled.
					enabled = Integer.parseInt(current) == 1;
				} catch (NumberFormatException e) {}
				if(device.isEncryptionEnabled() != enabled) {
					device.setEncryptionEnabled(enabled);
					encryptionChanged = true;
				}
			} else if (setting.getATCommand().toUpperCase().equals(COORDINATOR_ENABLED_COMMAND) || setting.getATCommand().toUpperCase().equals(SLEEP_STATUS_COMMAND))
				typeChanged = true;
		}
	}
	
	/**
	 * Returns whether the port configuration has changed in the last 
	 * read/write operation.
	 * 
	 * @return {@code true} if the port configuration has been modified, 
	 *         {@code false} otherwise.
	 */
	public static boolean portConfigChanged() {
		return portConfigChanged;
	}
	
	/**
	 * Returns whether the communication mode has changed in the last
	 * read/write operation.
	 * 
	 * @return {@code true} if the communication mode has been modified,
	 *         {@code false} otherwise.
	 */
	public static boolean modeChanged() {
		return modeChanged;
	}
	
	/**
	 * Returns whether the node identifier has changed in the last
	 * read/write operation.
	 * 
	 * @return {@code true} if the node identifier has been modified,
	 *         {@code false} otherwise.
	 */
	public static boolean nameChanged() {
		return nameChanged;
	}
	
	/**
	 * Returns whether the device type has changed in the last
	 * read/write operation.
	 * 
	 * @return {@code true} if the device type has been modified,
	 *         {@code false} otherwise.
	 */
	public static boolean deviceTypeChanged() {
		return typeChanged;
	}
	
	/**
	 * Returns whether the firmware version has changed in the last 
	 * read/write operation.
	 * 
	 * @return {@code true} if the firmware version has been modified,
	 *         {@code false} otherwise.
	 */
	public static boolean fwVersionChanged() {
		return fwChanged;
	}
	
	/**
	 * Returns whether the encryption setting has beenn changed in the last
	 * read/write operation.
	 * 
	 * @return {@code true} if the encryption setting has been changed,
	 *         {@code false} otherwise.
	 */
	public static boolean encryptionChanged() {
		return encryptionChanged;
	}
	
	/**
	 * Returns whether the device has to reset.
	 * 
	 * @return {@code true} if the device needs to reboot, {@code false} otherwise.
	 */
	public static boolean resetDevice() {
		return resetDevice;
	}
	
	/**
	 * Process the value read from the remote setting.
	 * 
	 * @param device The device the value was read from.
	 * @param setting The setting where the read value is set.
	 * @param readValue The read value from the remote device.
	 */
	private static void processReadParameter(XBeeDevice device, AbstractXBeeSetting setting, String readValue) {
		// Prepare the value.
		if (readValue == null)
			readValue = "";  //$NON-NLS-1$
		
		// Formats that travel as hex-encoded text (ASCII, IPv4, IPv6, phone) count as ASCII here.
		// This keeps their leading "0" characters, which are data rather than padding.
		boolean isAscii = setting instanceof XBeeSettingNoControl 
				&& (((XBeeSettingNoControl)setting).getFormat() == Format.ASCII 
						|| ((XBeeSettingNoControl)setting).getFormat() == Format.IPV4 
						|| ((XBeeSettingNoControl)setting).getFormat() == Format.IPV6
						|| ((XBeeSettingNoControl)setting).getFormat() == Format.PHONE);
		boolean isText = setting instanceof XBeeSettingText;
		
		// Numeric readings lose leading zeros but keep at least one digit. "0012" becomes "12" and
		// "000" becomes "0".
		if (!isText && !isAscii)
			while (readValue.startsWith("0") && readValue.length() > 1) //$NON-NLS-1$
				readValue = readValue.substring(1);
		
		String value = readValue;
		boolean inAtMode = deviceIsInATMode(device);
		if (setting instanceof XBeeSettingText) {
			XBeeSettingText textSetting = (XBeeSettingText)setting;
			value = getHumanReadableValue(readValue, textSetting.getFormat(), inAtMode);
		} else if (setting instanceof XBeeSettingNoControl) {
			XBeeSettingNoControl noControlSetting = (XBeeSettingNoControl)setting;
			Format format = noControlSetting.getFormat();
			if (format == null)
				format = Format.NOFORMAT;
			value = getHumanReadableValue(readValue, format, inAtMode);
		}
		
		// An empty text result, including a null read turned into "", leaves the setting
		// untouched. The previous value is kept.
		if (value != null && value.isEmpty() && isText)
			return;
		
		// The XBee value and the current value are set to the same text, so the setting shows as
		// unmodified. Settings owned by firmware store it in the active network's slot.
		if (setting.getOwnerFirmware() != null) {
			int activeNetwork = setting.getOwnerFirmware().getActiveNetworkIndex();
			setting.setXBeeValue(value, activeNetwork);
			setting.setCurrentValue(value, activeNetwork);
		} else {
			setting.setXBeeValue(value);
			setting.setCurrentValue(value);
		}
	}

	/**
	 * Returns the human readable value for the provided format.
	 * 
	 * @param value The value to process.
	 * @param format The format of the value.
	 * @param inAtMode {@code true} if the device is in AT mode. {@code false} otherwise.
	 * 
	 * @return The value processed depending on the provided format.
	 */
	private static String getHumanReadableValue(String value, Format format, boolean inAtMode) {
		// In AT mode the device answers in readable text, so no hex decoding is done.
		if (inAtMode)
			return value;
		byte[] valBytes = null;
		switch (format) {
		case NOFORMAT:
		case HEX:
			return value;
		case ASCII:
		case PHONE:
			valBytes = HexUtils.hexStringToByteArray(value);
			for (int i = 0; i < valBytes.length; i++) {
				if (valBytes[i] == '\r')
					valBytes[i] = ' ';
			}
			return new String(valBytes);
		case IPV6:
			valBytes = HexUtils.hexStringToByteArray(value);
			StringBuffer strVal = new StringBuffer(); 
			for (int i = 0; i < valBytes.length; i++) {
				// Each pass consumes two bytes, because i is also advanced inside the loop. This
				// gives one four-digit group per byte pair, joined by ':', so 16 bytes make 8
				// groups.
				strVal.append(HexUtils.byteToHexString(valBytes[i]));
				strVal.append(HexUtils.byteToHexString(valBytes[++i]));
				if ((i + 1) < valBytes.length)
					strVal.append(":"); //$NON-NLS-1$
			}
			return strVal.toString();
		case IPV4:
			valBytes = HexUtils.hexStringToByteArray(value);
			strVal = new StringBuffer(); 
			for (int i = 0; i < valBytes.length; i++) {
				// Going through the two-digit hex string and parsing base 16 gives the unsigned
				// value 0 to 255. For example, byte 0xC0 prints as 192, not -64.
				strVal.append(Integer.parseInt(HexUtils.byteToHexString(valBytes[i]), 16));
				if ((i + 1) < valBytes.length)
					strVal.append("."); //$NON-NLS-1$
			}
			return strVal.toString();
		default:
			return new String(HexUtils.hexStringToByteArray(value)).replace("\r", " "); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	/**
	 * Restores the XBee device to the provided mode and port parameters.
	 * 
	 * @param device The XBee device to restore.
	 * @param mode The mode to restore.
	 * @param params The serial port parameters to restore.
	 */
	private static void restoreDeviceMode(XBeeDevice device, XBeeMode mode, XBeeSerialPortParameters params) {
		// Restore old communication mode.
		if (device.getMode() != mode)
			device.setMode(mode);
		
		// Remote devices have no serial port of their own, so only the mode is restored.
		if (device.isRemote())
			return;
		
		// Restore old port parameters.
		try {
			((AbstractXBeeSerialPort)device.getXBeeInterface()).setPortParameters(params);
		} catch (XBeeException e) {}
	}
	
	/**
	 * Sends an AT command to the given device and updates it if the operation 
	 * has been completed successfully.
	 * 
	 * @param device The devive to send the AT command.
	 * @param atCommand The AT command to send.
	 * @param listener A {@code IOperationProgressListener} to monitor the read progress.
	 * 
	 * @return The AT command response received from the device.
	 * 
	 * @throws XBeeException if there is any error sending the AT command.
	 */
	public static ATCommandResponse sendATCommand(XBeeDevice device, ATCommand atCommand, IOperationProgressListener listener) throws XBeeException {
		return sendATCommand(device, atCommand, true, listener);
	}
	
	/**
	 * Sends an AT command to the given device and updates it if the operation 
	 * has been completed successfully.
	 * 
	 * @param device The device to send the AT command.
	 * @param atCommand The AT command to send.
	 * @param applyChanges Whether to apply the new configuration.
	 * @param listener A {@code IOperationProgressListener} to monitor the read progress.
	 * 
	 * @return The AT command response received from the device.
	 * 
	 * @throws XBeeException if there is any error sending the AT command.
	 */
	public static ATCommandResponse sendATCommand(XBeeDevice device, ATCommand atCommand, boolean applyChanges, IOperationProgressListener listener) throws XBeeException {
		// Connect the device.
		XBeeAddon.getXBeeConnectionsManager().connectDevice(device, getSendAtCommandProcessId(atCommand.getCommand(), device));
		
		ATCommandResponse response = null;
		XBeeMode originalMode = device.getMode();
		XBeeSerialPortParameters params = null;
		
		if (!device.isRemote())
			params = ((AbstractXBeeSerialPort)device.getXBeeInterface()).getPortParameters();
		
		try {
			// Send the AT command.
			response = device.sendATCommand(atCommand, applyChanges);
		} catch (XBeeException e) {
			// Initialize device recoverer.
			DeviceRecoverer recoverer = null;
			// Programmable devices use the recoverer built with 2, and the result 3 also allows a
			// retry below.
			if (device.isProgrammable()) {
				recoverer = new DeviceRecoverer(device, 2, listener);
			} else {
				recoverer = new DeviceRecoverer(device, listener);
			}
			
			// Try to recover the device.
			int result = recoverer.recoverDevice();
			
			// Results 0, 1 and 3 allow retrying.
			if (result == 0 || result == 1 || result == 3) {
				// Try re-sending the AT command.
				try {
					// A second failure on FTD2XX only waits for the timeout. No third attempt is
					// made, and the response stays null.
					response = device.sendATCommand(atCommand, applyChanges);
				} catch (XBeeException ex) {
					if (device.getXBeeInterface() instanceof XBeeJavaFTD2XXSerialPort) {
						// Wait for exit mode timeout.
						try {
							Thread.sleep(FTD2XX_EXIT_AT_TIMEOUT);
						} catch (InterruptedException ex1) {
						}
					} else {
						// Set the communication mode to AT and try to re-send
						// the AT command again.
						device.setMode(XBeeMode.AT);
						try {
							((AbstractXBeeSerialPort)device.getXBeeInterface()).setPortParameters(recoverer.getNewSerialPortParameters());
						} catch (XBeeException e1) {}
						// Try re-sending the AT command.
						try {
							// The last attempt runs in AT mode without applying changes. Any
							// exception is swallowed, so the method returns null instead of
							// throwing.
							response = device.sendATCommand(atCommand, false);
							device.exitATCommandMode();
						} catch (Exception ex1) { }
					}					
				}
			}
		}
		
		// Disconnect the device.
		XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, getSendAtCommandProcessId(atCommand.getCommand(), device), false);
		// Restore old properties as they were before the operation.
		restoreDeviceMode(device, originalMode, params);
		
		// This is null when every attempt failed. Only connectDevice failures propagate as
		// exceptions.
		return response;
	}
	
	/**
	 * Sends an AT command to the given device and updates it asynchronously
	 * if the operation has been completed successfully.
	 * 
	 * @param device The devive to send the AT command.
	 * @param atCommand The AT command to send.
	 * @param queued {@code true} to queue the AT command, {@code false} otherwise.
	 * 
	 * @throws XBeeException if there is any error sending the AT command.
	 */
	public static void sendATCommandAsync(XBeeDevice device, ATCommand atCommand, boolean queued) throws XBeeException {
		// Connect the device.
		XBeeAddon.getXBeeConnectionsManager().connectDevice(device, getSendAtCommandProcessId(atCommand.getCommand(), device));
		
		try {
			device.sendATCommandAsync(atCommand, queued);
		} finally {
			// Disconnect the device.
			XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, getSendAtCommandProcessId(atCommand.getCommand(), device), false);
		}
	}
	
	/**
	 * Reads the value of the provided parameter from the given device.
	 * 
	 * @param device The device to read its parameter.
	 * @param parameter The parameter to read from the device.
	 * @param listener A {@code IOperationProgressListener} to monitor the read progress.
	 * 
	 * @return The read parameter from device as a hex string, {@code null} if
	 *         the read operation fails.
	 * 
	 * @throws XBeeException if there is any error reading the parameter.
	 */
	public static String readParameter(XBeeDevice device, String parameter, IOperationProgressListener listener) throws XBeeException {
		return readParameter(device, parameter, true, listener);
	}
	
	/**
	 * Reads the value of the provided parameter from the given device.
	 * 
	 * @param device The device to read its parameter.
	 * @param parameter The parameter to read from the device.
	 * @param applyChanges Whether to apply the changes in the device.
	 * @param listener A {@code IOperationProgressListener} to monitor the read progress.
	 * 
	 * @return The read parameter from device as a hex string, {@code null} if
	 *         the read operation fails.
	 * 
	 * @throws XBeeException if there is any error reading the parameter.
	 */
	public static String readParameter(XBeeDevice device, String parameter, boolean applyChanges, IOperationProgressListener listener) throws XBeeException {
		// Connect the device.		
		XBeeAddon.getXBeeConnectionsManager().connectDevice(device, getReadParameterProcessId(parameter, device));
		
		String readValue = null;
		// Initialize with null, it will be set only when we modify to mode or params and need to restore them.
		XBeeMode originalMode = null;
		XBeeSerialPortParameters params = null;
		
		// Set NB mode to HEX.
		try {
			// HEX mode is set before the port parameters are captured. The previous CF is not
			// restored afterwards.
			setNumberBaseMode(device, NumberBaseMode.UNSIGNED_HEX, null, applyChanges);
		} catch (XBeeException e) {}
		
		if (!device.isRemote())
			params = ((AbstractXBeeSerialPort)device.getXBeeInterface()).getPortParameters();
		
		try {
			readValue = device.readParameter(parameter, applyChanges);
		} catch (XBeeException e) {
			if ((e.getErrorCode() == 14 || e.getErrorCode() == 15) && device.isRemote()) {
				boolean logged = ((XBeeDevice)device.getXBeeInterface()).getSecureSession(device.get64bitAddress()).openSecureSession();
				if (!logged)
					throw new XBeeException(14, ERROR_LOGIN);
			}
			// Every first failure gets one plain retry. For codes 14 and 15 on remote devices, the
			// retry comes after a secure session was opened.
			try {
				readValue = device.readParameter(parameter, applyChanges);
			} catch (XBeeException ex) {
				// The mode is recorded only once recovery starts, so the restore at the end
				// happens only then.
				originalMode = device.getMode();
				
				// Initialize device recoverer.
				DeviceRecoverer recoverer = new DeviceRecoverer(device, listener);
				
				// Try to recover the device.
				int result = recoverer.recoverDevice();
				
				// Results 0 and 1 allow retrying.
				if (result == 0 || result == 1) {
					// Try to re-read the parameter.
					try {
						readValue = device.readParameter(parameter, applyChanges);
					} catch (XBeeException ex1) {
						if (device.getXBeeInterface() instanceof XBeeJavaFTD2XXSerialPort) {
							// Wait for exit mode timeout.
							try {
								Thread.sleep(FTD2XX_EXIT_AT_TIMEOUT);
							} catch (InterruptedException ex2) {
							}
						} else {
							// Set the communication mode to AT and try to re-read 
							// the current parameter again,
							device.setMode(XBeeMode.AT);
							try {
								((AbstractXBeeSerialPort)device.getXBeeInterface()).setPortParameters(recoverer.getNewSerialPortParameters());
							} catch (XBeeException e1) {}
							// Now try to re-read.
							try {
								// The AT-mode read uses applyChanges false. Exceptions are
								// swallowed and readValue may stay null.
								readValue = device.readParameter(parameter, false);
								device.exitATCommandMode();
							} catch (Exception e2) { }
						}
					}
				}
			}
		}
		
		// Disconnect the device.
		XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, getReadParameterProcessId(parameter, device), false);
		// Restore old properties as they were before the operation if the mode was modified.
		if (originalMode != null)
			restoreDeviceMode(device, originalMode, params);
		return readValue;
	}
	
	/**
	 * Sets the provided parameter to the given XBee device, applying the
	 * changes.
	 * 
	 * @param device The device to set the parameter.
	 * @param atCommand The AT command of the parameter.
	 * @param parameter The parameter to be set.
	 * @param listener A {@code IOperationProgressListener} to monitor the read progress.
	 * 
	 * @return The command status received from the device after setting the parameter.
	 * 
	 * @throws XBeeException if there is any problem with the device interface.
	 */
	public static ATCommandStatus setParameter(XBeeDevice device, String atCommand, String parameter, IOperationProgressListener listener) throws XBeeException {
		return setParameter(device, atCommand, parameter, true, listener);
	}
	
	/**
	 * Sets the provided parameter to the given XBee device.
	 * 
	 * @param device The device to set the parameter.
	 * @param atCommand The AT command of the parameter.
	 * @param parameter The parameter to be set.
	 * @param applyChanges Whether to apply the changes in the device.
	 * @param listener A {@code IOperationProgressListener} to monitor the read progress.
	 * 
	 * @return The command status received from the device after setting the parameter.
	 * 
	 * @throws XBeeException if there is any problem with the device interface.
	 */
	public static ATCommandStatus setParameter(XBeeDevice device, String atCommand, String parameter, boolean applyChanges, IOperationProgressListener listener) throws XBeeException {
		// Connect the device.		
		XBeeAddon.getXBeeConnectionsManager().connectDevice(device, getSetParameterProcessId(atCommand, device));
		
		ATCommandStatus status = null;
		// Store the original mode.
		XBeeMode originalMode = device.getMode();
		XBeeSerialPortParameters params = null;
		NumberBaseMode numberBaseMode = null;
		
		// Get NB to restore it later then set HEX mode.
		try {
			// The current CF is kept so it can be restored after the write. For protocols other
			// than XTend it stays null and nothing is restored.
			numberBaseMode = getNumberBaseMode(device, null);
		} catch (XBeeException e) {}
		
		// Set the NB mode to HEX to set every parameter in that mode.
		try {
			setNumberBaseMode(device, NumberBaseMode.UNSIGNED_HEX, null, applyChanges);
		} catch (XBeeException e) {}
		
		if (!device.isRemote())
			params = ((AbstractXBeeSerialPort)device.getXBeeInterface()).getPortParameters();
		
		try {
			status = device.setParameter(atCommand, parameter, applyChanges);
		} catch (XBeeException e) {
			if ((e.getErrorCode() == 14 || e.getErrorCode() == 15) && device.isRemote()) {
				boolean logged = ((XBeeDevice)device.getXBeeInterface()).getSecureSession(device.get64bitAddress()).openSecureSession();
				if (!logged)
					throw new XBeeException(14, ERROR_LOGIN);
			}
			try {
				status = device.setParameter(atCommand, parameter, applyChanges);
			} catch (XBeeException ex) {
				// Initialize device recoverer.
				DeviceRecoverer recoverer = null;
				if (device.isProgrammable()) {
					recoverer = new DeviceRecoverer(device, 2, listener);
				} else {
					recoverer = new DeviceRecoverer(device, listener);
				}
				
				// Try to recover the device.
				int result = recoverer.recoverDevice();
				
				// Results 0, 1 and 3 allow retrying.
				if (result == 0 || result == 1 || result == 3) {
					// Try to re-set the parameter.
					try {
						status = device.setParameter(atCommand, parameter, applyChanges);
					} catch (Exception ex1) {
						if (device.getXBeeInterface() instanceof XBeeJavaFTD2XXSerialPort) {
							// Wait for exit mode timeout.
							try {
								Thread.sleep(FTD2XX_EXIT_AT_TIMEOUT);
							} catch (InterruptedException ex2) {
							}
						} else {
							// Set the communication mode to AT and try to re-write
							// the current parameter again.
							device.setMode(XBeeMode.AT);
							try {
								((AbstractXBeeSerialPort)device.getXBeeInterface()).setPortParameters(recoverer.getNewSerialPortParameters());
							} catch (XBeeException e1) {}
							// Try re-setting the parameter.
							try {
								status = device.setParameter(atCommand, parameter, false);
								device.exitATCommandMode();
							} catch (Exception e2) { }
						}
					}
				}
			}
		}
		
		// Set the original number base mode.
		try {
			// CF is restored before disconnecting, on success and failure alike.
			setNumberBaseMode(device, numberBaseMode, null, applyChanges);
		} catch (XBeeException e) {}
		
		// Disconnect the device.
		XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, getSetParameterProcessId(atCommand, device), false);
		// Restore old properties as they were before the operation.
		restoreDeviceMode(device, originalMode, params);
		// This is null if every attempt failed without throwing.
		return status;
	}
	
	/**
	 * Returns whether the provided device is in AT mode or needs to be in
	 * AT mode to perform any operation.
	 * 
	 * @param device The XBee device to check.
	 * 
	 * @return {@code true} if the device is in AT mode, {@code false} otherwise.
	 */
	private static boolean deviceIsInATMode(XBeeDevice device) {
		// Local XTend devices, and XTend DM devices with XT09 hardware, are handled as AT-mode
		// devices whatever mode is set. Remote devices never are.
		if (!device.isRemote() && (device.getMode() == XBeeMode.AT 
				|| device.getXBeeProtocol() == XBeeProtocol.XTEND 
				|| (device.getXBeeProtocol() == XBeeProtocol.XTEND_DM 
					&& device.getHardwareVersion().getValue() == HardwareVersionEnum.XT09_XXX.getValue())))
			return true;
		return false;
	}
	
	/**
	 * Sets the provided number base mode to the given device and optionally
	 * updates the progress monitor.
	 * 
	 * @param device The XBee device to set the number base mode.
	 * @param numberBaseMode The number base mode to set.
	 * @param listener The progress monitor to set the progress, or {@code null} 
	 *                 if there is no monitor.
	 * @param applyChanges Whether to apply the changes in the device.
	 * 
	 * @throws XBeeException if there is any problem with the device interface.
	 */
	private static void setNumberBaseMode(XBeeDevice device, NumberBaseMode numberBaseMode, IOperationProgressListener listener, boolean applyChanges) throws XBeeException {
		// XTend DM devices without XT09 hardware still get CF here, although the progress totals
		// only count it for XT09.
		if ((device.getXBeeProtocol() != XBeeProtocol.XTEND && device.getXBeeProtocol() != XBeeProtocol.XTEND_DM) || numberBaseMode == null)
			return;
		
		beginMonitorSubTask(listener, SUBTASK_SETTING_NUMBER_BASE_MODE);
		ATCommand command = new ATCommand(NUMBER_BASE_MODE_COMMAND, String.valueOf(numberBaseMode.getID()));
		// Set the parameter.
		ATCommandStatus status = device.setQueueParameter(command.getCommand(), command.getParameterString(), applyChanges);
		if (status != ATCommandStatus.OK) {
			logText(RESULT_ERROR);
			// A non-OK status is thrown with code 99. No progress unit is counted.
			throw new XBeeException(XBeeException.GENERIC_ERROR, status.getDescription());
		} else
			logText(RESULT_OK);
		monitorWorked(listener, 1);
	}
	
	/**
	 * Obtains the number base mode of the given device, updating the progress
	 * monitor.
	 * 
	 * @param device The XBee device to obtain its number base mode.
	 * @param listener The progress monitor to set the progress, or {@code null} 
	 *                 if there is no monitor.
	 * 
	 * @return The obtained number base mode, {@code null} if it is not supported.
	 * 
	 * @throws XBeeException if there is any problem with the device interface.
	 */
	private static NumberBaseMode getNumberBaseMode(XBeeDevice device, IOperationProgressListener listener) throws XBeeException {
		if (device.getXBeeProtocol() != XBeeProtocol.XTEND && device.getXBeeProtocol() != XBeeProtocol.XTEND_DM)
			return null;
		
		beginMonitorSubTask(listener, SUBTASK_READING_NUMBER_BASE_MODE);
		final ATCommand command = new ATCommand(NUMBER_BASE_MODE_COMMAND);
		String readValue = device.readParameter(command.getCommand(), false);
		if (readValue == null) {
			logText(RESULT_ERROR);
			throw new XBeeException(XBeeException.GENERIC_ERROR, ERROR_INVALID_CF_VALUE);
		} else
			logText(RESULT_OK);
		NumberBaseMode mode = null;
		try {
			// A value that is not numeric, or that NumberBaseMode.get does not map, throws with
			// code 99.
			int value = Integer.parseInt(readValue);
			mode = NumberBaseMode.get(value);
		} catch (NumberFormatException e) {
			throw new XBeeException(XBeeException.GENERIC_ERROR, ERROR_INVALID_CF_VALUE);
		}
		if (mode == null)
			throw new XBeeException(XBeeException.GENERIC_ERROR, ERROR_INVALID_CF_VALUE);
		monitorWorked(listener, 1);
		return mode;
	}
	
	/**
	 * Returns whether the dual-stack mode is enabled in the XBee 3 device.
	 * 
	 * @param device The XBee 3 to configure.
	 * 
	 * @return {@code true} if the dual-stack mode is enabled, {@code false} otherwise.
	 * 
	 * @throws XBeeException If there is any error getting the dual-stack mode from the XBee device.
	 */
	public static boolean isDualStackModeEnabled(XBeeDevice device) throws XBeeException {
		final String value = device.readParameter(DEVICE_CONFIGURATION_COMMAND, false);
		if (value == null)
			throw new XBeeException(XBeeException.GENERIC_ERROR, "Could not read device configuration command."); //$NON-NLS-1$
		
		// Bit 6 of the device configuration flags the dual-stack mode.
		return ByteUtils.isBitEnabled(ByteUtils.byteArrayToInt(HexUtils.hexStringToByteArray(value)), 6);
	}
	
	/**
	 * Enables/disables the dual-stack mode in the provided XBee 3 device.
	 * 
	 * @param device The XBee 3 to configure.
	 * @param enable {@code true} to enable the dual-stack mode, {@code false} to disable it.
	 * @param listener A {@code IOperationProgressListener} to monitor the read progress.
	 * 
	 * @throws XBeeException If there is any error setting the dual-stack mode from the XBee device.
	 */
	public static void enableDualStackMode(XBeeDevice device, final boolean enable, IOperationProgressListener listener) throws XBeeException {
		final String value = device.readParameter(DEVICE_CONFIGURATION_COMMAND, false);
		if (value == null)
			throw new XBeeException(XBeeException.GENERIC_ERROR, "Could not read device configuration command."); //$NON-NLS-1$
		
		int intValue = ByteUtils.byteArrayToInt(HexUtils.hexStringToByteArray(value));
		// Bit 6 is 0x40. This is a read-modify-write, so other bits keep their values. For
		// example, enabling from 0x25 writes 0x65.
		if (enable)
			intValue |= 0x40;
		else
			intValue &= ~0x40;
		ATCommandStatus status = setParameter(device, DEVICE_CONFIGURATION_COMMAND, HexUtils.byteArrayToHexString(ByteUtils.intToByteArray(intValue)), listener);
		if (status != ATCommandStatus.OK)
			throw new XBeeException(XBeeException.GENERIC_ERROR, "Could not set device configuration sommand > " + status.getDescription()); //$NON-NLS-1$
	}
	
	/**
	 * Returns the index of the enabled network in the XBee 3 device.
	 * 
	 * <p>Returns 2 if the second network is enabled, 1 otherwise.</p>
	 * 
	 * @param device The XBee 3 to configure.
	 * 
	 * @return The index of the enabled network.
	 * 
	 * @throws XBeeException If there is any error getting the enabled network from the XBee device.
	 * @see com.pelviza.xctung.firmware.models.XBeeFirmware
	 */
	public static int getEnabledNetworkIndex(XBeeDevice device) throws XBeeException {
		final String value = device.readParameter(DEVICE_CONFIGURATION_COMMAND, false);
		if (value == null)
			throw new XBeeException(XBeeException.GENERIC_ERROR, "Could not read device configuration command."); //$NON-NLS-1$
		
		// Bit 5 of the device configuration selects the second network.
		if (ByteUtils.isBitEnabled(ByteUtils.byteArrayToInt(HexUtils.hexStringToByteArray(value)), 5))
			return 2;
		return 1;
	}
	
	/**
	 * Sets the active network index in the provided XBee 3 device.
	 * 
	 * <p>0 or 1 select the first network, 2 selects the second one.</p>
	 * 
	 * @param device The XBee 3 to configure.
	 * @param firmware The {@code XBeeFirmware} to set its active network list index.
	 * @param networkId The index of the network to activate.
	 * @param listener A {@code IOperationProgressListener} to monitor the read progress.
	 * 
	 * @throws XBeeException If there is any error setting the active network in the XBee device.
	 * @see com.pelviza.xctung.firmware.models.XBeeFirmware
	 */
	public static void setDualStackModeActiveNetwork(XBeeDevice device, XBeeFirmware firmware, int networkId, IOperationProgressListener listener) throws XBeeException {
		final String value = device.readParameter(DEVICE_CONFIGURATION_COMMAND, false);
		if (value == null)
			throw new XBeeException(XBeeException.GENERIC_ERROR, "Could not read device configuration command."); //$NON-NLS-1$
		
		int intValue = ByteUtils.byteArrayToInt(HexUtils.hexStringToByteArray(value));
		// Values other than 0, 1 or 2 leave the bits as read. The value is still written back and
		// stored in the firmware.
		switch (networkId) {
		case 0:
		case 1:
			intValue &= ~0x20;
			break;
		case 2:
			intValue |= 0x20;
			break;
		}
		ATCommandStatus status = setParameter(device, DEVICE_CONFIGURATION_COMMAND, HexUtils.byteArrayToHexString(ByteUtils.intToByteArray(intValue)), listener);
		if (status != ATCommandStatus.OK)
			throw new XBeeException(XBeeException.GENERIC_ERROR, "Could not set device configuration command > " + status.getDescription()); //$NON-NLS-1$
		// The firmware index changes only after the device accepted the new configuration.
		if (firmware != null)
			firmware.setActiveNetworkIndex(networkId);
	}
	
	/**
	 * Begins a monitor subtask.
	 * 
	 * @param listener The {@code IOperationProgressListener} to set the subtask, or {@code null} 
	 *                 to set the message to the console.
	 * @param subTask The name of the subtask to initialize.
	 */
	private static void beginMonitorSubTask(IOperationProgressListener listener, String subTask) {
		// Without a listener, subtask names go to the headless log. Together with the result text
		// that follows, this gives lines like "- Reading AT parameter: NI... [OK]".
		if (listener != null)
			listener.subTask(subTask);
		else
			logText("- " + subTask + "... "); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Indicates the monitor that some work of the current task has been done.
	 * 
	 * @param listener The {@code IOperationProgressListener} to set the work, or {@code null} 
	 *                 if there is no monitor.
	 * @param worked The number of work units that have been done since the last call.
	 */
	private static void monitorWorked(IOperationProgressListener listener, int worked) {
		if (listener != null)
			listener.worked(worked);
	}
	
	/**
	 * Returns whether the user has cancelled the operation or not.
	 * 
	 * @param listener The progress monitor to get the canceled status, or {@code null}
	 *                 if there is no monitor.
	 * 
	 * @return {@code true} if the user cancelled the operation, {@code false} otherwise.
	 */
	private static boolean isMonitorCancelled(IOperationProgressListener listener) {
		if (listener != null)
			return listener.isCanceled();
		return false;
	}
	
	/**
	 * Notifies the monitor that the operation just finished.
	 * 
	 * @param listener The {@code IOperationProgressListener} to set the current task as done, or 
	 *                 {@code null} if there is no monitor.
	 */
	private static void setMonitorDone(IOperationProgressListener listener) {
		if (listener != null)
			listener.done();
	}
	
	/**
	 * Logs the given text.
	 * 
	 * @param text The text to be logged.
	 */
	private static void logText(String text) {
		// Text is dropped when no headless logger is set.
		if (XBeeAddon.getHeadlessLogger() != null)
			XBeeAddon.getHeadlessLogger().logText(text);
	}
}
