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
import com.pelviza.xbee.models.SecureSession;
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
import java.util.List;

/**
 * This class contains the necessary functionality to read and write device
 * settings.
 *
 * It also contains all the logic when performing read/write operations.
 */
public class XBeeConfiguration {

  // Constants.
  public static final String WRITE_COMMAND = "WR";
  public static final String APPLY_CHANGES_COMMAND = "AC";
  public static final String NODE_ID_COMMAND = "NI";
  public static final String MODE_COMMAND = "AP";
  public static final String FW_VERSION_COMMAND = "VR";
  public static final String ENCRYPTION_COMMAND = "EE";
  public static final String COORDINATOR_ENABLED_COMMAND = "CE";
  public static final String SLEEP_STATUS_COMMAND = "SS";
  public static final String NUMBER_BASE_MODE_COMMAND = "CF";
  public static final String DEVICE_CONFIGURATION_COMMAND = "DC";
  public static final String APPLY_NETWORK_COMMAND = "AN";
  public static final String LEAVE_NETWORK_COMMAND = "NR";
  public static final String PUBLIC_KEY_COMMAND = "FK";

  /**
   * Settings with these commands set portConfigChanged when read or written. Matching upper-cases
   * the setting's command first.
   */
  public static final ArrayList<String> PORT_CONFIG_COMMANDS;

  static {
    PORT_CONFIG_COMMANDS = new ArrayList<String>();

    PORT_CONFIG_COMMANDS.add("BD");
    PORT_CONFIG_COMMANDS.add("NB");
    PORT_CONFIG_COMMANDS.add("SB");
    PORT_CONFIG_COMMANDS.add("D7");
  }

  public static final String TASK_WRITING_XBEE_SETTINGS = "Writing radio settings";
  public static final String TASK_READING_XBEE_SETTINGS = "Reading radio settings";

  public static final String ERROR_READING_PARAMETERS = "Error reading the following AT parameters:\n\n";
  public static final String ERROR_WRITING_PARAMETERS = "Error writing the following AT parameters:\n\n";

  // Variables.
  private static boolean portConfigChangedFlag = false;
  private static boolean modeChangedFlag = false;
  private static boolean nameChangedFlag = false;
  private static boolean fwVersionChangedFlag = false;
  private static boolean encryptionChangedFlag = false;
  private static boolean deviceTypeChangedFlag = false;

  /**
   * Set by writeSettingsAfterRestoringDefaults and cleared only after the leave step runs. If
   * connecting fails first, it carries over to the next write.
   */
  private static boolean leaveNetworkPending = false;
  /**
   * Reset at the start of every write. It becomes true only when a write involves the bypass mode
   * value.
   */
  private static boolean resetRequired = false;

  /**
   * Returns the string that identifies the device on the
   * read settings operation.
   *
   * @param xbee The XBee device to read from.
   *
   * @return The path of the device on the read settings operation.
   */
  public static String getReadSettingsProcessId(XBeeDevice xbee) {
    // The connections manager pairs connect and disconnect by this id. Both calls must therefore
    // build the same string for the same device.
    return String.format("Read settings from %s", xbee.getAddressString());
  }

  /**
   * Returns the string that identifies the device on the
   * write settings operation.
   *
   * @param xbee The XBee device to write to.
   *
   * @return The path of the device on the write settings operation.
   */
  public static String getWriteSettingsProcessId(XBeeDevice xbee) {
    return String.format("Write settings to %s", xbee.getAddressString());
  }

  /**
   * Returns the string that identifies the device on the
   * send AT command operation.
   *
   * @param command The AT command to write.
   * @param xbee The XBee device to write to.
   *
   * @return The path of the device on the send AT command operation.
   */
  public static String getSendAtCommandProcessId(String command, XBeeDevice xbee) {
    return String.format("Sending AT command %s to %s", command, xbee.getAddressString());
  }

  /**
   * Returns the string that identifies the device to read on the
   * read parameter operation.
   *
   * @param parameter The AT command to read.
   * @param xbee The XBee device to read from.
   *
   * @return The path of the device on the read parameter operation.
   */
  public static String getReadParameterProcessId(String parameter, XBeeDevice xbee) {
    return String.format("Read parameter %s from %s", parameter, xbee.getAddressString());
  }

  /**
   * Returns the string that identifies the device on the
   * set parameter operation.
   *
   * @param parameter The AT command to set.
   * @param xbee The XBee device to set to.
   *
   * @return The path of the device on the set parameter operation.
   */
  public static String getSetParameterProcessId(String parameter, XBeeDevice xbee) {
    return String.format("Set parameter %s to %s", parameter, xbee.getAddressString());
  }

  /**
   * Reads the value from the specified setting in the given XBee module.
   *
   * @param xbee The XBee device to read from.
   * @param setting The setting to read.
   * @param progressListener The progress listener to use.
   *
   * @return <code>null</code> if the operation was successful, an error message
   *         otherwise.
   */
  public static String readSetting(XBeeDevice xbee, AbstractXBeeSetting setting, IOperationProgressListener progressListener) {
    ArrayList<AbstractXBeeSetting> settings = new ArrayList<AbstractXBeeSetting>();
    settings.add(setting);

    return readSettings(xbee, settings, progressListener, true);
  }

  /**
   * Reads the values from the specified settings in the given XBee module.
   *
   * @param xbee The XBee device to read from.
   * @param settings The list of settings to read.
   * @param progressListener The progress listener to use.
   *
   * @return <code>true</code> if the operation was successful,
   *         <code>false</code> otherwise.
   */
  public static boolean readSettings(XBeeDevice xbee, ArrayList<AbstractXBeeSetting> settings, IOperationProgressListener progressListener) {
    // The read result is local to this call.
    boolean readSucceeded = true;

    // Indicate the operation started and the total amount of work to do.
    progressListener.startProgress(TASK_READING_XBEE_SETTINGS, true);
    // There is one tick per setting, plus enter and exit of command mode. XTend adds one more for
    // the number base change done by the inner read. Example: 5 settings on a local XTend in AT
    // mode give 5 + 2 + 1 = 8.
    int workTicks = settings.size();
    if (isCommandModeNeeded(xbee))
      workTicks += 2;

    if (xbee.getXBeeProtocol() == XBeeProtocol.XTEND || (xbee.getXBeeProtocol() == XBeeProtocol.XTEND_DM && xbee.getHardwareVersion().getValue() == HardwareVersionEnum.XT09_XXX.getValue()))
      workTicks++;
    progressListener.beginTask(TASK_READING_XBEE_SETTINGS, workTicks);

    String error = null;
    // The inner read already calls done on the listener; finishProgress below then closes the
    // overall task.
    if ((error = readSettings(xbee, settings, progressListener, true)) != null) {
      XBeeAddon.openError("Error reading AT parameters", error);
      readSucceeded = false;
    }

    progressListener.finishProgress();

    return readSucceeded;
  }

  /**
   * Reads the value from the specified settings in the given XBee module and
   * reports the result to the given progress listener.
   *
   * @param xbee The XBee device to read from.
   * @param settings The list of settings to read.
   * @param progressListener The progress listener to use.
   * @param closeProgress Flag to decide if the progress should be closed.
   *
   * @return <code>null</code> if the operation was successful, an error message
   *         otherwise.
   */
  public static String readSettings(XBeeDevice xbee, ArrayList<AbstractXBeeSetting> settings, IOperationProgressListener progressListener, boolean closeProgress) {
    // Reset change flags.
    portConfigChangedFlag = false;
    // All change flags, device type included, start false. They are set only from the settings
    // actually read in this run.
    modeChangedFlag = false;
    nameChangedFlag = false;
    fwVersionChangedFlag = false;
    encryptionChangedFlag = false;
    deviceTypeChangedFlag = false;

    // Save the read settings
    ArrayList<AbstractXBeeSetting> readSettings = new ArrayList<AbstractXBeeSetting>();

    String errorMessage = null;

    // Store initial parameters to restore them finally.
    XBeeMode initialMode = xbee.getMode();
    // Port parameters exist only for local devices. For remote devices they stay null and
    // restoreDeviceState never uses them.
    XBeeSerialPortParameters initialPortParameters = null;
    if (!xbee.isRemote())
      initialPortParameters = ((AbstractXBeeSerialPort) xbee.getXBeeInterface()).getPortParameters();

    // Some settings cannot be read remotely.
    if (xbee.isRemote()) {
      // This removes entries from the caller's own list. Settings with no AT command, and the FK
      // public key, are never read remotely.
      Iterator<AbstractXBeeSetting> it = settings.listIterator();
      while (it.hasNext()) {
        AbstractXBeeSetting setting = it.next();
        if (setting.getATCommand() == null || setting.getATCommand().equals(PUBLIC_KEY_COMMAND))
          it.remove();
      }
    }

    // Try to open the connection with remote device. If impossible, check if
    // open.
    try {
      XBeeAddon.getXBeeConnectionsManager().connectDevice(xbee, getReadSettingsProcessId(xbee));
    } catch (XBeeException e) {
      // Finish progress in case of failure.
      if (closeProgress)
        finishProgress(progressListener);
      // With a single setting, the message names that setting's command.
      if (settings.size() > 1)
        return "Error reading AT parameters > " + e.getMessage();
      else
        return "Error reading '%%PARAM%%' parameter > ".replace("%%PARAM%%", settings.get(0).getATCommand()) + e.getMessage();
    }

    // Put the XBee node into AT command mode if necessary.
    boolean commandMode = isCommandModeNeeded(xbee);
    // Failing to enter command mode is only logged. Reading still goes on, and each read reports
    // its own error.
    if (commandMode) {
      showStepProgress(progressListener, "Entering command mode");
      try {
        xbee.enterATCommandMode();
        // Show success message.
        logToHeadless("[OK]\r\n");
      } catch (Exception e) {
        logToHeadless("[ERROR]\r\n");
      }
      advanceProgress(progressListener, 1);
    }

    // If the device is XTend or XTend DM it is necessary to change the number
    // base mode temporarily to be able to read negative number parameters successfully.
    try {
      // Only XTend and XTend DM devices are affected; setNumberBaseMode returns at once for other
      // protocols. A failure here is ignored and reading continues.
      setNumberBaseMode(xbee, NumberBaseMode.UNSIGNED_HEX, progressListener, false);
    } catch (XBeeException e) {
    }

    for (AbstractXBeeSetting setting : settings) {
      // Cancelling stops reading further settings. The command mode exit, disconnect and state
      // restore below still run.
      if (isProgressCanceled(progressListener))
        break;

      // If the setting is not an AT command (password is an example).
      if (setting.getATCommand() == null) {
        // Settings without an AT command still count one tick so the progress total matches.
        advanceProgress(progressListener, 1);
        continue;
      }

      ATCommand command = new ATCommand(setting.getATCommand());
      String value = "";

      try {
        showStepProgress(progressListener, "Reading AT parameter: " + command.getCommand());

        // Ignore returned error values. If parameter cannot be read, return
        // an empty string.
        value = xbee.readParameter(command.getCommand(), false);
        // A null value is added to the error list, but reading goes on with the next setting.
        if (value == null) {
          // Show error message.
          logToHeadless("[ERROR]\r\n");

          if (errorMessage == null)
            errorMessage = ERROR_READING_PARAMETERS;

          errorMessage += "    - " + command.getCommand() + ": " + "Error reading " + command.getCommand() + " parameter" + "\n";
        } else {
          // Show success message.
          logToHeadless("[OK]\r\n");
        }
        // Store the read value.
        storeReadValue(xbee, setting, value);
      } catch (XBeeException e) {
        // Show error message.
        logToHeadless("[ERROR]\r\n");

        // For a remote device, access or permission errors (codes 14 and 15) open a secure session
        // through the local device and retry the read once. If login fails, the whole read is
        // aborted.
        if ((e.getErrorCode() == 14 || e.getErrorCode() == 15) && xbee.isRemote()) {
          // The error is the usual ACCESS ERROR or PERMISSION ERROR -> try to log in and read again.
          XBeeDevice remote = (XBeeDevice)xbee.getXBeeInterface();
          SecureSession session = remote.getSecureSession(xbee.get64bitAddress());
          if (session.openSecureSession()) {
            try {
              showStepProgress(progressListener, "Reading AT parameter: " + command.getCommand());

              // Ignore returned error values. If parameter cannot be read, return
              // an empty string.
              value = xbee.readParameter(command.getCommand(), false);
              if (value == null) {
                // Show error message.
                logToHeadless("[ERROR]\r\n");

                if (errorMessage == null)
                  errorMessage = ERROR_READING_PARAMETERS;

                errorMessage += "    - " + command.getCommand() + ": " + "Error reading " + command.getCommand() + " parameter" + "\n";
              } else {
                // Show success message.
                logToHeadless("[OK]\r\n");
              }
              // Store the read value.
              storeReadValue(xbee, setting, value);

              // Skip the rest of the code to continue reading other parameters.
              continue;
            } catch (Exception e1) {
              // Show error message.
              logToHeadless("[ERROR]\r\n");

              // Show error message.
              XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbee, getReadSettingsProcessId(xbee), false);
              restoreDeviceState(xbee, initialMode, initialPortParameters);
              if (closeProgress)
                finishProgress(progressListener);
              return "Error reading AT parameters > " + e1.getMessage();
            }
          } else {
            XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbee, getReadSettingsProcessId(xbee), false);
            restoreDeviceState(xbee, initialMode, initialPortParameters);
            if (closeProgress)
              finishProgress(progressListener);
            return "Error reading AT parameters > " + "Could not log in with remote device.";
          }
        } else {
          // Codes 3 and 13 go to device recovery. Any other code is added to the error list and
          // the loop continues.
          if (e.getErrorCode() == 3 || e.getErrorCode() == 13) {
            // The error may be due to a wrong serial port configuration (logic channel, word size, stop bits...).

            if (isProgressCanceled(progressListener))
              break;

            // Programmable devices are recovered with a specific mode; stop if it fails.
            if (xbee.isProgrammable() && new DeviceRecoverer(xbee, 2, progressListener).recoverDevice() != 3) {
              XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbee, getReadSettingsProcessId(xbee), false);
              restoreDeviceState(xbee, initialMode, initialPortParameters);
              return ERROR_READING_PARAMETERS;
            }

            // The device has _maybe_ a different COM port now.
            try {
              // The AT command mode may be lost when the device is reset.
              if (commandMode)
                xbee.enterATCommandMode();

              // Recovery may have reset the device, so command mode is entered again before the
              // retry.
              showStepProgress(progressListener, "Reading AT parameter: " + command.getCommand());

              // Ignore returned error values. If parameter cannot be read, return an empty string.
              value = xbee.readParameter(command.getCommand(), false);
              // Show success message.
              logToHeadless("[OK]\r\n");

              // Store the read value.
              storeReadValue(xbee, setting, value);
            } catch (Exception e1) {
              // Show error message.
              logToHeadless("[ERROR]\r\n");

              if (isProgressCanceled(progressListener))
                break;

              // This is the plain recoverer. Only results 0 and 1 allow further retries; anything
              // else disconnects, restores and aborts.
              DeviceRecoverer recoverer = new DeviceRecoverer(xbee, progressListener);
              int result = recoverer.recoverDevice();
              if (result != 0 && result != 1) {
                XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbee, getReadSettingsProcessId(xbee), false);
                restoreDeviceState(xbee, initialMode, initialPortParameters);
                return "Error reading AT parameters > " + e1.getMessage();
              }

              // If the device uses the FTDI D2XX driver, it is necessary to reopen the port.
              if (xbee.getXBeeInterface() instanceof XBeeJavaFTD2XXSerialPort) {
                // Wait until the FTDI driver finishes the reboot process and frees the COM port.
                try {
                  // The read waits ten seconds. An interruption cuts the wait short and is
                  // otherwise ignored.
                  Thread.sleep(10000);
                } catch (InterruptedException e2) {
                }
                // Restore the device state in order to re-open the FTDI COM port.
                restoreDeviceState(xbee, initialMode, initialPortParameters);
              }
              try {
                showStepProgress(progressListener, "Reading AT parameter: " + command.getCommand());

                // Ignore returned error values. If parameter cannot be read, return an empty string.
                value = xbee.readParameter(command.getCommand(), false);
                // Show success message.
                logToHeadless("[OK]\r\n");

                // Store the read value.
                storeReadValue(xbee, setting, value);
              } catch (XBeeException e2) {
                // Show error message.
                logToHeadless("[ERROR]\r\n");

                // After recovery, a second failure on an FTDI D2XX port aborts with no further
                // retry.
                if (xbee.getXBeeInterface() instanceof XBeeJavaFTD2XXSerialPort) {
                  errorMessage = "Error reading AT parameters > " + e2.getMessage();
                  XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbee, getReadSettingsProcessId(xbee), false);
                  restoreDeviceState(xbee, initialMode, initialPortParameters);
                  return errorMessage;
                } else {
                  // The last fallback switches to AT mode with the port parameters the recoverer
                  // found. On success commandMode becomes true, so the exit step below runs.
                  xbee.setMode(XBeeMode.AT);
                  // Assure COM port parameters are now valid.
                  try {
                    ((AbstractXBeeSerialPort) xbee.getXBeeInterface()).setPortParameters(recoverer.getNewSerialPortParameters());
                  } catch (XBeeException e3) {
                  }
                  try {
                    showStepProgress(progressListener, "Reading AT parameter: " + command.getCommand());

                    // Ignore returned error values. If parameter cannot be read, return an empty string.
                    value = xbee.readParameter(command.getCommand(), false);
                    // Show success message.
                    logToHeadless("[OK]\r\n");

                    // Store the read value.
                    storeReadValue(xbee, setting, value);

                    // The device is now in AT command mode.
                    commandMode = true;
                  } catch (XBeeException e3) {
                    // Show error message.
                    logToHeadless("[ERROR]\r\n");

                    // Stop if error occurs again.
                    XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbee, getReadSettingsProcessId(xbee), false);
                    restoreDeviceState(xbee, initialMode, initialPortParameters);
                    return "Error reading AT parameters > " + e3.getMessage();
                  }
                }
              }
            }
          } else {
            // Add the error message to the list and continue reading settings.
            if (errorMessage == null)
              errorMessage = ERROR_READING_PARAMETERS;

            errorMessage += "    - " + command.getCommand() + ": " + e.getMessage() + "\n";
            value = null;
          }
        }
      }

      if (value != null)
        // If parameter was read successfully, add it to the list of read parameters.
        readSettings.add(setting);

      advanceProgress(progressListener, 1);
    }

    if (commandMode) {
      try {
        showStepProgress(progressListener, "Exiting command mode");
        // Leave AT command mode in order to return to the configuration mode the device was.
        xbee.exitATCommandMode();
        // Show success message.
        logToHeadless("[OK]\r\n");

        advanceProgress(progressListener, 1);
      } catch (Exception e) {
        // Show error message.
        logToHeadless("[ERROR]\r\n");
      }
    }

    // Disconnect the device.
    XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbee, getReadSettingsProcessId(xbee), false);

    // Close the progress if requested.
    if (closeProgress)
      finishProgress(progressListener);

    // Check if important parameters changed during the read.
    refreshChangeFlags(xbee, readSettings);

    // Restore the old state.
    restoreDeviceState(xbee, initialMode, initialPortParameters);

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

    if (device != null) {
      boolean atMode = (device.getMode() != XBeeMode.API && device.getMode() != XBeeMode.API_ESCAPE);
      // We will enter and exit from the AT Command mode.
      if (atMode)
        work += 2;

      // If not write action (read) we will apply changes if the device is an API device (or remote).
      if (!writeAction)
        work += (atMode) ? 1 : 2;
      // If it is XTend module we will read number base mode (1) and set number base mode (1)
      // and exit AT mode (1).
      if (device.getXBeeProtocol() == XBeeProtocol.XTEND)
        work += (writeAction) ? 1 : 3;
    }
    return work;
  }

  /**
   * Writes the value of the specified setting to the given XBee device.
   *
   * @param xbee The XBee device to write to.
   * @param setting The XBee setting to write.
   * @param progressListener The progress listener to use.
   *
   * @return <code>null</code> if the operation was successful, <code>error</code>
   *         message otherwise.
   */
  public static String writeSetting(XBeeDevice xbee, AbstractXBeeSetting setting, IOperationProgressListener progressListener) {
    ArrayList<AbstractXBeeSetting> settings = new ArrayList<AbstractXBeeSetting>();
    settings.add(setting);

    return writeSettings(xbee, settings, progressListener);
  }

  /**
   * Writes the values of the specified settings to the given XBee device.
   *
   * @param xbee The XBee device to write to.
   * @param settings The list of XBee settings to write.
   * @param writeToFlash Whether or not to write settings to flash memory. If
   *                     no written into flash, settings values reset on the
   *                     following module boot (reset).
   * @param reportErrors Boolean flag; the error dialog is only opened when
   *                     it is <code>false</code>.
   * @param progressListener The progress listener to use.
   *
   * @return <code>true</code> if the operation was successful,
   *         <code>false</code> otherwise.
   */
  public static boolean writeSettings(XBeeDevice xbee, ArrayList<AbstractXBeeSetting> settings, boolean writeToFlash, boolean reportErrors, IOperationProgressListener progressListener) {
    // The write result is local to this call.
    boolean writeSucceeded = true;

    // Indicate the operation started and the total amount of work to do.
    progressListener.startProgress(TASK_WRITING_XBEE_SETTINGS, true);
    // Besides one tick per setting, an extra tick is counted unless the device is in AT mode, for
    // the apply-changes step. One more is counted when writing to flash. Example: 4 settings,
    // local API mode, flash on give 4 + 1 + 1 = 6.
    int workTicks = settings.size() + (xbee.getMode() == XBeeMode.AT ? 0 : 1);
    if (writeToFlash)
      workTicks++;

    if (isCommandModeNeeded(xbee))
      workTicks += 2;

    // On XTend there are three extra ticks: read, set and restore of the number base mode.
    if (xbee.getXBeeProtocol() == XBeeProtocol.XTEND || (xbee.getXBeeProtocol() == XBeeProtocol.XTEND_DM && xbee.getHardwareVersion().getValue() == HardwareVersionEnum.XT09_XXX.getValue()))
      workTicks += 3;
    progressListener.beginTask(TASK_WRITING_XBEE_SETTINGS, workTicks);

    String error = null;
    if ((error = writeSettings(xbee, settings, progressListener, writeToFlash)) != null) {
      if (!reportErrors)
        XBeeAddon.openError("Error writing AT parameters", error);
      writeSucceeded = false;
    }

    progressListener.finishProgress();

    return writeSucceeded;
  }

  /**
   * Writes the values of the specified XBee Settings to the given XBee module
   * and reports progress to the given progress listener. It also writes the
   * values to flash memory using the WR command to be persistent in module
   * reboots.
   *
   * @param xbee The XBee device to write to.
   * @param settings The list of XBee settings to write.
   * @param progressListener The progress listener to use.
   *
   * @return <code>null</code> if the operation was successful, <code>error</code>
   *         message otherwise.
   */
  public static String writeSettings(XBeeDevice xbee, ArrayList<AbstractXBeeSetting> settings, IOperationProgressListener progressListener) {
    return writeSettings(xbee, settings, progressListener, true);
  }

  /**
   * Writes the values of the specified XBee settings to the given XBee device.
   *
   * @param xbee The XBee device to write to.
   * @param settings The list of XBee settings to write.
   * @param writeToFlash Whether or not to write settings to flash memory. If
   *                     no written into flash, settings values reset on the
   *                     following module boot (reset).
   * @param progressListener The progress listener to use.
   *
   * @return <code>null</code> if the operation was successful, <code>error</code>
   *         message otherwise.
   *
   * @see #writeSettings(XBeeDevice, ArrayList, IOperationProgressListener)
   * @see #writeSettingsAfterRestoringDefaults(XBeeDevice, ArrayList,
   *                                           IOperationProgressListener)
   */
  public static String writeSettings(XBeeDevice xbee, ArrayList<AbstractXBeeSetting> settings, IOperationProgressListener progressListener, boolean writeToFlash) {
    return writeSettings(xbee, settings, progressListener, writeToFlash, true);
  }

  /**
   * Writes the values of the specified settings and restores module defaults
   * in the given XBee module.
   *
   * @param xbee The XBee device to write to.
   * @param settings The list of settings to write and reset to defaults.
   * @param progressListener The progress listener to use.
   *
   * @return <code>null</code> if the operation was successful, <code>error</code>
   *         message otherwise.
   *
   * @see #writeSettings(XBeeDevice, ArrayList, IOperationProgressListener)
   */
  public static String writeSettingsAfterRestoringDefaults(XBeeDevice xbee, ArrayList<AbstractXBeeSetting> settings, IOperationProgressListener progressListener) {
    // This makes the next write send the leave-network command before saving to flash and applying
    // changes.
    leaveNetworkPending = true;

    String result = writeSettings(xbee, settings, progressListener, true);
    leaveNetworkPending = false;
    return result;
  }

  /**
   * Writes the values of the specified settings to the given XBee module and
   * reports progress to the given listener. It also writes the values to flash
   * memory using the WR command to be persistent in module reboots.
   *
   * @param xbee The XBee device to write to.
   * @param settings The list of settings to write.
   * @param progressListener The progress listener to use.
   * @param writeToFlash Whether or not to write settings to flash memory. If
   *                     no written into flash, settings values reset on the
   *                     following module boot (reset).
   * @param closeProgress Flag to decide if the progress should be closed.
   *
   * @return <code>null</code> if the operation was successful, <code>error</code>
   *         message otherwise.
   */
  public static String writeSettings(XBeeDevice xbee, ArrayList<AbstractXBeeSetting> settings, IOperationProgressListener progressListener, boolean writeToFlash, boolean closeProgress) {
    // Reset modified parameter flags.
    portConfigChangedFlag = false;
    modeChangedFlag = false;
    nameChangedFlag = false;
    fwVersionChangedFlag = false;
    encryptionChangedFlag = false;
    // The device type flag is not reset here; updateChangeFlags resets it after the write.
    resetRequired = false;

    // Save the written settings
    ArrayList<AbstractXBeeSetting> writtenSettings = new ArrayList<AbstractXBeeSetting>();

    String errorMessage = null;

    // Store initial parameters to restore them finally.
    boolean applyChanges = true;
    XBeeMode initialMode = xbee.getMode();
    XBeeSerialPortParameters initialPortParameters = null;
    if (!xbee.isRemote())
      initialPortParameters = ((AbstractXBeeSerialPort) xbee.getXBeeInterface()).getPortParameters();

    // Try to open the connection with remote device. If impossible, check if
    // open.
    try {
      XBeeAddon.getXBeeConnectionsManager().connectDevice(xbee, getWriteSettingsProcessId(xbee));
    } catch (XBeeException e) {
      // Finish progress in case of failure.
      if (closeProgress)
        finishProgress(progressListener);
      // With a single setting, the message names that setting's command.
      if (settings.size() > 1)
        return "Error writing AT parameters > " + e.getMessage();
      else
        return "Error writing %%PARAM%% parameter > ".replace("%%PARAM%%", settings.get(0).getATCommand()) + e.getMessage();
    }

    // Put the XBee node into AT command mode.
    boolean commandMode = isCommandModeNeeded(xbee);
    if (commandMode) {
      showStepProgress(progressListener, "Entering command mode");
      try {
        xbee.enterATCommandMode();

        // Show success message.
        logToHeadless("[OK]\r\n");
      } catch (Exception e) {
        // Show error message.
        logToHeadless("[ERROR]\r\n");
      }

      advanceProgress(progressListener, 1);
    }

    // If the device is XTend or XTend DM it is necessary to change the number
    // base mode temporarily to be able to write negative number parameters successfully.
    NumberBaseMode prevNumberBaseMode = null;
    // The current number base is read before it is changed so it can be restored after the loop.
    // If the read fails, or the device is not XTend, it stays null and the restore is a no-op.
    try {
      prevNumberBaseMode = readNumberBaseMode(xbee, progressListener);
    } catch (XBeeException e) {
    }
    try {
      setNumberBaseMode(xbee, NumberBaseMode.UNSIGNED_HEX, progressListener, false);
    } catch (XBeeException e) {
    }

    for (AbstractXBeeSetting setting : settings) {
      if (isProgressCanceled(progressListener))
        break;

      // Settings without an AT command or with an empty current value are never written. They
      // still count one tick.
      if (setting.getATCommand() == null || setting.getCurrentValue().length() == 0) {
        advanceProgress(progressListener, 1);
        continue;
      }

      boolean isHex = false;
      // Settings without an owner firmware use network 1. Otherwise the firmware's active network
      // picks which stored value is written and updated.
      int networkIndex = 1; // 1 is the default network index.
      if (setting.getOwnerFirmware() != null)
        networkIndex = setting.getOwnerFirmware().getActiveNetworkIndex();

      String value = setting.getCurrentValue(networkIndex);
      // Text settings are converted to device form, and for ASCII text isHex is set. Numbers lose
      // leading zeros, so "007" is sent as "7".
      if (setting instanceof XBeeSettingText) {
        Format textFormat = ((XBeeSettingText)setting).getFormat();
        value = toDeviceValue(value, textFormat, commandMode);
        isHex = textFormat == Format.ASCII;
      } else if (setting instanceof XBeeSettingNumber) {
        // Remove zeros at the beginning.
        while (value.length() > 1 && value.startsWith("0"))
          value = value.substring(1);
      }

      // If the setting to write is the mode and the value is bypass, then
      // a device reset is needed.
      if (setting.getATCommand().equals(MODE_COMMAND) && (setting.getCurrentValue().equals(String.valueOf(XBeeMode.BYPASS.getID())) || setting.getXBeeValue().equals(String.valueOf(XBeeMode.BYPASS.getID()))))
        resetRequired = true;

      // The bypass check above compares the raw current value or the device value with the bypass
      // id. Switching into or out of bypass therefore sets resetRequired.
      ATCommand command = new ATCommand(setting.getATCommand(), value);
      ATCommandStatus status = null;

      try {
        showStepProgress(progressListener, "Writing AT parameter: " + command.getCommand());
        // A non-OK status does not stop the loop; it is added to the error list with the status
        // description.
        status = xbee.setQueueParameter(command.getCommand(), command.getParameterString(), false);
        if (status != ATCommandStatus.OK) {
          // Show error message.
          logToHeadless("[ERROR]\r\n");

          if (errorMessage == null)
            errorMessage = ERROR_WRITING_PARAMETERS;

          errorMessage += "    - " + command.getCommand() + ": " + status.getDescription() + "\n";
        } else {
          // Show success message.
          logToHeadless("[OK]\r\n");
        }
      } catch (XBeeException e) {
        // Show error message.
        logToHeadless("[ERROR]\r\n");

        // For a remote device, access or permission errors (codes 14 and 15) open a secure session
        // and retry the write once. If login fails, the whole write is aborted.
        if ((e.getErrorCode() == 14 || e.getErrorCode() == 15) && xbee.isRemote()) {
          // The error is the usual ACCESS ERROR or PERMISSION ERROR -> try to log in and write again.
          XBeeDevice remote = (XBeeDevice)xbee.getXBeeInterface();
          SecureSession session = remote.getSecureSession(xbee.get64bitAddress());
          if (session.openSecureSession()) {
            try {
              showStepProgress(progressListener, "Writing AT parameter: " + command.getCommand());

              status = xbee.setQueueParameter(command.getCommand(), command.getParameterString(), false);
              if (status != ATCommandStatus.OK) {
                // Show error message.
                logToHeadless("[ERROR]\r\n");

                if (errorMessage == null)
                  errorMessage = ERROR_WRITING_PARAMETERS;

                errorMessage += "    - " + command.getCommand() + ": " + status.getDescription() + "\n";
              } else {
                // Show success message.
                logToHeadless("[OK]\r\n");
              }

              // Skip the rest of the code to continue writing other parameters.
              continue;
            } catch (Exception e1) {
              // Show error message.
              logToHeadless("[ERROR]\r\n");

              // Show error message.
              XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbee, getWriteSettingsProcessId(xbee), false);
              restoreDeviceState(xbee, initialMode, initialPortParameters);
              return "Error reading AT parameters > " + e1.getMessage();
            }
          } else {
            XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbee, getWriteSettingsProcessId(xbee), false);
            restoreDeviceState(xbee, initialMode, initialPortParameters);
            return "Error writing AT parameters > " + "Could not log in with remote device.";
          }
        } else {
          // Codes 3 and 13 go to device recovery. Any other code is added to the error list and
          // the loop continues.
          if (e.getErrorCode() == 3 || e.getErrorCode() == 13) {
            // The error may be due to a wrong serial port configuration (logic channel, word size, stop bits...).

            if (isProgressCanceled(progressListener))
              break;

            // Programmable devices are recovered with a specific mode; stop if it fails.
            if (xbee.isProgrammable() && new DeviceRecoverer(xbee, 2, progressListener).recoverDevice() != 3) {
              // Programmable devices must report 3 from their recovery mode. Otherwise the write
              // stops after disconnecting and restoring state.
              XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbee, getWriteSettingsProcessId(xbee), false);
              restoreDeviceState(xbee, initialMode, initialPortParameters);
              return ERROR_WRITING_PARAMETERS;
            }

            // The device has _maybe_ a different COM port now.
            try {
              // The AT command mode may be lost when the device is reset.
              if (commandMode)
                xbee.enterATCommandMode();
              showStepProgress(progressListener, "Writing AT parameter: " + command.getCommand());

              status = xbee.setQueueParameter(command.getCommand(), command.getParameterString(), false);
              // Show success message.
              logToHeadless("[OK]\r\n");
            } catch (Exception e1) {
              // Show error message.
              logToHeadless("[ERROR]\r\n");

              if (isProgressCanceled(progressListener))
                break;

              DeviceRecoverer recoverer = new DeviceRecoverer(xbee, progressListener);
              int result = recoverer.recoverDevice();
              // With the plain recoverer, only results 0 and 1 allow further retries.
              if (result != 0 && result != 1) {
                XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbee, getWriteSettingsProcessId(xbee), false);
                restoreDeviceState(xbee, initialMode, initialPortParameters);
                return "Error writing AT parameters > " + e1.getMessage();
              }

              // If the device uses the FTDI D2XX driver, it is necessary to reopen the port.
              if (xbee.getXBeeInterface() instanceof XBeeJavaFTD2XXSerialPort) {
                // Wait until the FTDI driver finishes the reboot process and frees the COM port.
                try {
                  // The write waits ten seconds so the port can be opened again through
                  // restoreDeviceState.
                  Thread.sleep(10000);
                } catch (InterruptedException e2) {
                }
                // Restore the device state in order to re-open the FTDI COM port.
                restoreDeviceState(xbee, initialMode, initialPortParameters);
              }
              try {
                showStepProgress(progressListener, "Writing AT parameter: " + command.getCommand());

                status = xbee.setQueueParameter(command.getCommand(), command.getParameterString(), false);
                // Show success message.
                logToHeadless("[OK]\r\n");
              } catch (XBeeException e2) {
                // Show error message.
                logToHeadless("[ERROR]\r\n");

                // Stop if error occurs again.
                if (xbee.getXBeeInterface() instanceof XBeeJavaFTD2XXSerialPort) {
                  errorMessage = "Error writing AT parameters > " + e2.getMessage();
                  XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbee, getWriteSettingsProcessId(xbee), false);
                  restoreDeviceState(xbee, initialMode, initialPortParameters);
                  return errorMessage;
                } else {
                  // The final fallback uses AT mode with the recovered port parameters. In AT
                  // command mode no hex conversion applies, so the raw current value is sent.
                  xbee.setMode(XBeeMode.AT);
                  // Assure COM port parameters are now valid.
                  try {
                    ((AbstractXBeeSerialPort) xbee.getXBeeInterface()).setPortParameters(recoverer.getNewSerialPortParameters());
                  } catch (XBeeException e3) {
                  }

                  // Take the raw value again, as the device is now in AT command mode.
                  value = setting.getCurrentValue(networkIndex);
                  // Leading zeros are stripped again in the same way as the first attempt, "0010"
                  // giving "10".
                  if (!isHex && setting instanceof XBeeSettingNumber) {
                    // Remove zeros at the beginning.
                    while (value.length() > 1 && value.startsWith("0"))
                      value = value.substring(1);
                  }

                  // The retried command must carry the refreshed raw value, not the one converted
                  // for API mode.
                  command.setParameter(value);
                  try {
                    showStepProgress(progressListener, "Writing AT parameter: " + command.getCommand());

                    status = xbee.setQueueParameter(command.getCommand(), command.getParameterString(), false);
                    // Show success message.
                    logToHeadless("[OK]\r\n");

                    // The device is now in AT command mode.
                    commandMode = true;
                  } catch (XBeeException e3) {
                    // Show error message.
                    logToHeadless("[ERROR]\r\n");

                    // Stop if error occurs again.
                    XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbee, getWriteSettingsProcessId(xbee), false);
                    restoreDeviceState(xbee, initialMode, initialPortParameters);
                    return "Error writing AT parameters > " + e3.getMessage();
                  }
                }
              }
            }
          } else {
            // Add the error message to the list and continue writing settings.
            if (errorMessage == null)
              errorMessage = ERROR_WRITING_PARAMETERS;

            errorMessage += "    - " + command.getCommand() + ": " + e.getMessage() + "\n";
          }
        }
      }
      // Only an OK status copies the current value into the device value and marks the setting as
      // written. A Thread networking setting switches the final apply step to AN instead of AC.
      if (status != null && status == ATCommandStatus.OK) {
        // If parameter was written successfully, change the XBee value.
        setting.setXBeeValue(setting.getCurrentValue(networkIndex), networkIndex);
        // Add to the list of written parameters.
        writtenSettings.add(setting);

        // Changing networking settings in Thread protocol require a different apply changes command.
        if (xbee.getXBeeProtocol() == XBeeProtocol.THREAD &&
            setting.getParentCategory().getName().equals("Networking"))
          applyChanges = false;
      }

      advanceProgress(progressListener, 1);
    }

    // Restore initial Number Base mode on XBee devices.
    try {
      // The number base is restored before the flash write, so flash keeps the previous base
      // rather than the temporary unsigned hex one.
      setNumberBaseMode(xbee, prevNumberBaseMode, progressListener, false);
    } catch (XBeeException e) {
      // Fail to restore Number Base mode.
    }

    // Leaving the network happens after all parameters are queued and before they are saved and
    // applied.
    if (leaveNetworkPending) {
      // Leave current network.
      try {
        showStepProgress(progressListener, "Leaving current network");

        // Ignore returned error values. If command cannot be sent, do nothing.
        ATCommandStatus status = xbee.setQueueParameter(LEAVE_NETWORK_COMMAND, null, false);
        if (status == ATCommandStatus.OK) {
          // Show success message.
          logToHeadless("[OK]\r\n");
        }
      } catch (XBeeException e) {
        // Show error message.
        logToHeadless("[ERROR]\r\n");
      }

      advanceProgress(progressListener, 1);

      leaveNetworkPending = false;
      // After leaving the network the normal AC apply is forced, even if a Thread networking
      // setting asked for AN.
      applyChanges = true;
    }

    // WR errors are added to the error list. Unlike apply and leave, a failed flash save makes the
    // write report failure.
    if (writeToFlash) {
      try {
        showStepProgress(progressListener, "Writing parameters in flash");

        ATCommandStatus status = xbee.setQueueParameter(WRITE_COMMAND, null, false);
        if (status != ATCommandStatus.OK) {
          // Show error message.
          logToHeadless("[ERROR]\r\n");

          if (errorMessage == null)
            errorMessage = ERROR_WRITING_PARAMETERS;

          errorMessage += "    - " + WRITE_COMMAND + ": " + status.getDescription() + "\n";
        } else {
          // Show success message.
          logToHeadless("[OK]\r\n");
        }
      } catch (XBeeException e) {
        // Show error message.
        logToHeadless("[ERROR]\r\n");

        if (errorMessage == null)
          errorMessage = ERROR_WRITING_PARAMETERS;

        errorMessage += "    - " + WRITE_COMMAND + ": " + e.getMessage() + "\n";
      }

      advanceProgress(progressListener, 1);
    }

    // Changes are applied only for remote devices or local API modes. Its result is logged only,
    // never added to the error list.
    if (xbee.isRemote() || xbee.getMode() == XBeeMode.API || xbee.getMode() == XBeeMode.API_ESCAPE) {
      try {
        showStepProgress(progressListener, "Applying changes in the module");

        // Ignore returned error values. If command cannot be sent, do nothing.
        ATCommandStatus status = xbee.setQueueParameter(applyChanges ? APPLY_CHANGES_COMMAND : APPLY_NETWORK_COMMAND, null, false);
        // Only success is logged here; a non-OK status is silently ignored.
        if (status == ATCommandStatus.OK) {
          // Show success message.
          logToHeadless("[OK]\r\n");
        }
      } catch (XBeeException e) {
        // Show error message.
        logToHeadless("[ERROR]\r\n");
      }

      advanceProgress(progressListener, 1);
    }

    // Command mode is exited after the flash write and apply. The device then returns to its
    // initial mode in restoreDeviceState.
    if (commandMode) {
      try {
        showStepProgress(progressListener, "Exiting command mode");
        // Leave AT command mode in order to return to the configuration mode the device was.
        xbee.exitATCommandMode();
        // Show success message.
        logToHeadless("[OK]\r\n");

        advanceProgress(progressListener, 1);
      } catch (Exception e) {
        // Show error message.
        logToHeadless("[ERROR]\r\n");
      }
    }

    // Disconnect the device.
    XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbee, getWriteSettingsProcessId(xbee), false);

    // Close the progress if requested.
    if (closeProgress)
      finishProgress(progressListener);

    // Check if important parameters changed during the write.
    updateChangeFlags(writtenSettings);

    // Restore previous state.
    restoreDeviceState(xbee, initialMode, initialPortParameters);

    // The error message is null when every step succeeded. Otherwise it starts with the write
    // error header and lists one line per failed command.
    return errorMessage;
  }

  /**
   * Translates the given value in application format to be understood by
   * the XBee device.
   *
   * @param value The value to transform.
   * @param format The format of the given value.
   * @param commandMode Whether the device is in AT command mode; if so, the
   *                    value is returned unchanged.
   *
   * @return The value understandable by the XBee device in hexadecimal
   *         format.
   */
  private static String toDeviceValue(String value, Format format, boolean commandMode) {
    // In AT command mode the value passes through unchanged. Otherwise it is turned into hex text
    // so it can go in a binary parameter.
    if (commandMode)
      return value;

    // Example: an ASCII or other default-format value "AB" becomes the bytes 0x41 0x42 in the
    // platform default charset, sent as "4142". HEX and NOFORMAT values are returned as they are.
    switch (format) {
    case NOFORMAT:
    case HEX:
      return value;
    case IPV4:
      byte[] ip4Bytes = new byte[value.split("\\.").length];
      for (int i = 0; i < ip4Bytes.length; i++)
        try {
          // An octet that fails to parse keeps its default of zero rather than aborting, so
          // "10.x.0.1" is sent as "0A000001".
          ip4Bytes[i] = (byte) Integer.parseInt(value.split("\\.")[i]);
        } catch (NumberFormatException e) {
          // Invalid octets are left as zero.
        }
      return HexUtils.byteArrayToHexString(ip4Bytes);
    case IPV6:
      // The colons only separate the hex groups, so they are dropped. Text without a colon is
      // assumed to be hex already and is sent unchanged.
      return value.replace(":", "");
    default:
      return HexUtils.byteArrayToHexString(value.getBytes());
    }
  }

  /**
   * Updates the change flags for the parameters that are relevant for the application
   * according to the given list of written settings.
   *
   * @param settings The list of settings written to device.
   */
  private static void updateChangeFlags(ArrayList<AbstractXBeeSetting> settings) {
    // Written settings are flagged just for being written, with no comparison to the old value.
    // Commands are compared in upper case.
    portConfigChangedFlag = false;
    modeChangedFlag = false;
    nameChangedFlag = false;
    fwVersionChangedFlag = false;
    encryptionChangedFlag = false;
    deviceTypeChangedFlag = false;

    for (AbstractXBeeSetting setting : settings) {
      if (PORT_CONFIG_COMMANDS.contains(setting.getATCommand().toUpperCase())) {
        portConfigChangedFlag = true;
      } else if (setting.getATCommand().toUpperCase().equals(MODE_COMMAND)) {
        modeChangedFlag = true;
      } else if (setting.getATCommand().toUpperCase().equals(NODE_ID_COMMAND)) {
        nameChangedFlag = true;
      } else if (setting.getATCommand().toUpperCase().equals(ENCRYPTION_COMMAND)) {
        encryptionChangedFlag = true;
      } else if (setting.getATCommand().toUpperCase().equals(COORDINATOR_ENABLED_COMMAND) ||
          setting.getATCommand().toUpperCase().equals(SLEEP_STATUS_COMMAND)) {
        deviceTypeChangedFlag = true;
      }
    }
  }

  /**
   * Refreshes the change flags for the parameters that are relevant for
   * the application according to the current XBeeDevice values.
   *
   * @param xbee The XBee device.
   * @param settings The list of settings read from device.
   */
  private static void refreshChangeFlags(XBeeDevice xbee, ArrayList<AbstractXBeeSetting> settings) {
    // Reset modified parameter flags.
    portConfigChangedFlag = false;
    // The device type flag is not cleared here; readSettings cleared it at the start.
    modeChangedFlag = false;
    nameChangedFlag = false;
    fwVersionChangedFlag = false;
    encryptionChangedFlag = false;

    for (AbstractXBeeSetting setting : settings) {
      // Reading any port configuration command sets the flag, whatever value came back.
      if (PORT_CONFIG_COMMANDS.contains(setting.getATCommand().toUpperCase()))
        portConfigChangedFlag = true;
      if (setting.getATCommand().toUpperCase().equals(NODE_ID_COMMAND)) {
        // NI and VR are compared with the values cached on the device. VR also updates that cache
        // when it differs.
        if (!xbee.getNodeIdentifier().equals(setting.getCurrentValue())) {
          nameChangedFlag = true;
        }
      } else if (setting.getATCommand().toUpperCase().equals(FW_VERSION_COMMAND)) {
        if (!xbee.getFirmwareVersion().equals(setting.getCurrentValue())) {
          xbee.setFirmwareVersion(setting.getCurrentValue());
          fwVersionChangedFlag = true;
        }
      } else if (setting.getATCommand().toUpperCase().equals(ENCRYPTION_COMMAND)) {
        String value = setting.getCurrentValue();
        boolean encryptionEnabled = false;
        try {
          // Only a value parsing to 1 means enabled. Non-numeric or empty text counts as disabled,
          // and the cached state is updated on any change.
          encryptionEnabled = (Integer.parseInt(value) == 1);
        } catch (NumberFormatException e) {
        }
        if (xbee.isEncryptionEnabled() != encryptionEnabled) {
          xbee.setEncryptionEnabled(encryptionEnabled);
          encryptionChangedFlag = true;
        }
      } else if (setting.getATCommand().toUpperCase().equals(COORDINATOR_ENABLED_COMMAND) ||
          setting.getATCommand().toUpperCase().equals(SLEEP_STATUS_COMMAND)) {
        // Reading CE or SS always marks the device type as changed.
        deviceTypeChangedFlag = true;
      }
    }
  }

  /**
   * Returns whether some port configuration parameter changed
   * (BD, NB, SB, D7) during the last read or write operation.
   *
   * @return <code>true</code> if port configuration parameters changed,
   *         <code>false</code> otherwise.
   */
  public static boolean portConfigChanged() {
    return portConfigChangedFlag;
  }

  /**
   * Returns whether the mode changed (AP) during the last
   * write operation.
   *
   * @return <code>true</code> if mode changed, <code>false</code>
   *         otherwise.
   */
  public static boolean modeChanged() {
    return modeChangedFlag;
  }

  /**
   * Returns whether the device identifier changed (NI) during the
   * last read or write operation.
   *
   * @return <code>true</code> if device identifier changed,
   *         <code>false</code> otherwise.
   */
  public static boolean nameChanged() {
    return nameChangedFlag;
  }

  /**
   * Returns whether the device type changed (CE or SS) during the
   * last read or write operation.
   *
   * @return <code>true</code> if device type changed,
   *         <code>false</code> otherwise.
   */
  public static boolean deviceTypeChanged() {
    return deviceTypeChangedFlag;
  }

  /**
   * Returns whether the firmware version changed (VR) during the
   * last read operation.
   *
   * @return <code>true</code> if firmware version changed,
   *         <code>false</code> otherwise.
   */
  public static boolean fwVersionChanged() {
    return fwVersionChangedFlag;
  }

  /**
   * Returns whether the encryption enable setting changed (EE) during
   * the last read or write operation.
   *
   * @return <code>true</code> if the encryption enable setting changed,
   *         <code>false</code> otherwise.
   */
  public static boolean encryptionChanged() {
    return encryptionChangedFlag;
  }

  /**
   * Returns whether a device reset is required.
   *
   * @return <code>true</code> if a device reset is required,
   *         <code>false</code> otherwise.
   */
  public static boolean resetDevice() {
    return resetRequired;
  }

  /**
   * Stores the read value for the corresponding setting after format and
   * engineering notation transformation.
   *
   * @param xbee The XBee device.
   * @param setting The XBee setting.
   * @param value The read value.
   */
  private static void storeReadValue(XBeeDevice xbee, AbstractXBeeSetting setting, String value) {
    // A value that could not be read is stored as an empty string, not null.
    if (value == null)
      value = "";

    // NoControl settings in ASCII, IPV4, IPV6 or PHONE format hold hex bytes, where a leading zero
    // is significant. For them, isHex keeps the leading zeros.
    boolean isHex = setting instanceof XBeeSettingNoControl &&
        (((XBeeSettingNoControl)setting).getFormat() == Format.ASCII ||
        ((XBeeSettingNoControl)setting).getFormat() == Format.IPV4 ||
        ((XBeeSettingNoControl)setting).getFormat() == Format.IPV6 ||
        ((XBeeSettingNoControl)setting).getFormat() == Format.PHONE);
    // Numeric values lose their leading zeros, so "0005" is stored as "5". A lone "0" is kept,
    // because the loop stops at one character.
    if (!(setting instanceof XBeeSettingText) && !isHex)
      // Remove zeros at the beginning.
      while (value.startsWith("0") && value.length() > 1)
        value = value.substring(1);
    String xbeeFormattedValue = value;

    boolean commandMode = isCommandModeNeeded(xbee);

    // Value is in hexadecimal str (2 chars/byte), convert before saving.
    if (setting instanceof XBeeSettingText)
      xbeeFormattedValue = fromDeviceValue(value, ((XBeeSettingText)setting).getFormat(), commandMode);
    else if (setting instanceof XBeeSettingNoControl) {
      Format format = ((XBeeSettingNoControl)setting).getFormat();
      // A missing format is treated as NOFORMAT, because a switch on a null enum would throw.
      if (format == null)
        format = Format.NOFORMAT;
      xbeeFormattedValue = fromDeviceValue(value, format, commandMode);
    }

    // An empty read of a text setting leaves the stored values untouched. Other setting kinds do
    // store the empty string.
    if (xbeeFormattedValue != null) {
      // Do not overwrite the current value if the read value is empty.
      if (xbeeFormattedValue.isEmpty() && (setting instanceof XBeeSettingText))
        return;
    }

    // Store it.
    if (setting.getOwnerFirmware() != null) {
      // When the setting belongs to a firmware, both the device value and the current value are
      // written for that firmware's active network only.
      int networkIndex = setting.getOwnerFirmware().getActiveNetworkIndex();
      setting.setXBeeValue(xbeeFormattedValue, networkIndex);
      setting.setCurrentValue(xbeeFormattedValue, networkIndex);
    } else {
      setting.setXBeeValue(xbeeFormattedValue);
      setting.setCurrentValue(xbeeFormattedValue);
    }
  }

  /**
   * Translates the given value read from the XBee device (hexadecimal) to
   * the application format.
   *
   * @param xbeeValue The value to transform.
   * @param format The format of the given value.
   * @param commandMode Whether the device is in AT command mode; if so, the
   *                    value is returned unchanged.
   *
   * @return The value in application format.
   */
  private static String fromDeviceValue(String xbeeValue, Format format, boolean commandMode) {
    // This mirrors toDeviceValue: in command mode the device answers in the shown form, so no
    // conversion is done.
    if (commandMode)
      return xbeeValue;

    String value = xbeeValue;
    switch (format) {
    default:
      // Any format not listed below, ASCII and PHONE included, is decoded from hex to text in the
      // platform charset. Carriage returns become spaces so the value stays on one line.
      byte[] bb = HexUtils.hexStringToByteArray(xbeeValue);
      value = new String(bb).replace("\r", " ");
      break;
    case IPV4:
      byte[] ip4 = HexUtils.hexStringToByteArray(xbeeValue);
      StringBuffer sb4 = new StringBuffer();
      for (int i = 0; i < ip4.length; i++) {
            sb4.append(Integer.parseInt(HexUtils.byteToHexString(ip4[i]), 16));
            if (i + 1 < ip4.length)
              sb4.append(".");

      }
      value = sb4.toString();
      break;
    case IPV6:
      // The loop takes two bytes per pass and joins them as one group of four hex digits. Sixteen
      // bytes therefore give eight colon-separated groups.
      byte[] ip6 = HexUtils.hexStringToByteArray(xbeeValue);
      StringBuffer sb6 = new StringBuffer();
      for (int i = 0; i < ip6.length; i++) {
        sb6.append(HexUtils.byteToHexString(ip6[i]));
        // The index moves forward here as well as in the loop header, so every pass consumes a
        // pair of bytes.
        i++;
        sb6.append(HexUtils.byteToHexString(ip6[i]));
        if (i + 1 < ip6.length)
          sb6.append(":");
      }
      value = sb6.toString();

      break;
    case HEX:
    case NOFORMAT:
      break;
    }
    return value;
  }

  /**
   * Restores the given XBee device to its initial configuration.
   *
   * @param xbee The XBee device to restore.
   * @param initialMode The mode the device must be restored.
   * @param initialPortParameters The port parameters the device must
   *                              set if local device.
   */
  private static void restoreDeviceState(XBeeDevice xbee, XBeeMode initialMode, XBeeSerialPortParameters initialPortParameters) {
    // Restore the old mode.
    if (xbee.getMode() != initialMode)
      xbee.setMode(initialMode);

    // Remote devices have no local port, so only the mode is restored for them.
    if (xbee.isRemote())
      return;

    // Errors while restoring port parameters are ignored so the operation still returns its
    // result.
    try {
      // Restore the old port parameters.
      ((AbstractXBeeSerialPort) xbee.getXBeeInterface()).setPortParameters(initialPortParameters);
    } catch (XBeeException e) {
      // Ignore the error.
    }
  }

  /**
   * Sends the given AT command to the given XBee device.
   *
   * @param xbee The XBee device to send the AT command to.
   * @param at The AT command to send.
   * @param progressListener The progress listener to use.
   *
   * @return The AT command response after the AT command was successfully
   *         sent.
   */
  public static ATCommandResponse sendATCommand(XBeeDevice xbee, ATCommand at, IOperationProgressListener progressListener) {
    return sendATCommand(xbee, at, true, progressListener);
  }

  /**
   * Sends the given AT command to the given XBee device.
   *
   * @param xbee The XBee device to send the AT command to.
   * @param at The AT command to send.
   * @param queued Indicates whether the AT command must be queued or not.
   * @param progressListener The progress listener to use.
   *
   * @return The AT command response after the AT command was successfully
   *         sent.
   */
  public static ATCommandResponse sendATCommand(XBeeDevice xbee, ATCommand at, boolean queued, IOperationProgressListener progressListener) {
    XBeeAddon.getXBeeConnectionsManager().connectDevice(xbee, getSendAtCommandProcessId(at.getCommand(), xbee));

    ATCommandResponse response = null;

    // Store initial parameters to restore them finally.
    XBeeMode initialMode = xbee.getMode();
    XBeeSerialPortParameters initialPortParameters = null;
    if (!xbee.isRemote())
      initialPortParameters = ((AbstractXBeeSerialPort) xbee.getXBeeInterface()).getPortParameters();

    try {
      // Send the AT command to the XBee device.
      response = xbee.sendATCommand(at, queued);
    } catch (XBeeException e) {
      DeviceRecoverer recoverer;
      if (xbee.isProgrammable())
        recoverer = new DeviceRecoverer(xbee, 2, progressListener);
      else
        recoverer = new DeviceRecoverer(xbee, progressListener);
      // Programmable devices use the two-argument recoverer. Results 0, 1 and 3 allow a retry.
      int result = recoverer.recoverDevice();
      // Retry only if the device could be recovered.
      if (result == 0 || result == 1 || result == 3) {
        // The device has _maybe_ a different COM port now.
        try {
          response = xbee.sendATCommand(at, queued);
        } catch (XBeeException e1) {
          // On a non-FTDI port the last attempt runs unqueued in AT mode with the recovered
          // parameters, then leaves command mode.
          if (!(xbee.getXBeeInterface() instanceof XBeeJavaFTD2XXSerialPort)) {
            // Switch to AT mode with the recovered port parameters.
            xbee.setMode(XBeeMode.AT);
            // Assure COM port parameters are now valid.
            try {
              ((AbstractXBeeSerialPort) xbee.getXBeeInterface()).setPortParameters(recoverer.getNewSerialPortParameters());
            } catch (XBeeException e2) {
            }
            try {
              response = xbee.sendATCommand(at, false);
              // Leave AT command mode.
              xbee.exitATCommandMode();
            } catch (Exception e2) {
            }
          } else {
            // Wait until the FTDI driver finishes the reboot process and frees the COM port.
            try {
              // On FTDI D2XX ports there is no further retry. The response stays null after the
              // ten-second wait.
              Thread.sleep(10000);
            } catch (InterruptedException e2) {
            }
          }
        }
      }
    }

    // Disconnect the device.
    XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbee, getSendAtCommandProcessId(at.getCommand(), xbee), false);

    // Restore previous state.
    restoreDeviceState(xbee, initialMode, initialPortParameters);
    // The response is null when every attempt failed.
    return response;
  }

  /**
   * Sends the given AT command asynchronously to the given XBee device.
   *
   * @param xbee The XBee device to send the AT command to.
   * @param at The AT command to send.
   * @param queued Indicates whether the AT command must be queued or not.
   */
  public static void sendATCommandAsync(XBeeDevice xbee, ATCommand at, boolean queued) {
    // The device is disconnected right after the send is issued, without waiting for any response.
    XBeeAddon.getXBeeConnectionsManager().connectDevice(xbee, getSendAtCommandProcessId(at.getCommand(), xbee));

    try {
      // Send the asynchronous AT command to the XBee device.
      xbee.sendATCommandAsync(at, queued);
    } finally {
      // Disconnect the device.
      XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbee, getSendAtCommandProcessId(at.getCommand(), xbee), false);
    }
  }

  /**
   * Reads the value of the given QUEUED parameter.
   *
   * @param xbee The XBee device to read the QUEUED parameter from.
   * @param param The String that identifies the AT parameter.
   * @param progressListener The progress listener to use.
   *
   * @return The queued parameter value in hexadecimal format.
   *
   * @see #readParameter(XBeeDevice, String, boolean, IOperationProgressListener)
   */
  public static String readParameter(XBeeDevice xbee, String param, IOperationProgressListener progressListener) {
    return readParameter(xbee, param, true, progressListener);
  }

  /**
   * Reads the value of the given AT parameter.
   *
   * @param xbee The XBee device to read the AT parameters from.
   * @param param The String that identifies the AT parameter.
   * @param queued Indicates whether the parameter must be queued or not.
   * @param progressListener The progress listener to use.
   *
   * @return The queued parameter value in hexadecimal format.
   */
  public static String readParameter(XBeeDevice xbee, String param, boolean queued, IOperationProgressListener progressListener) {
    XBeeAddon.getXBeeConnectionsManager().connectDevice(xbee, getReadParameterProcessId(param, xbee));

    String value = null;
    XBeeMode initialMode = null;
    XBeeSerialPortParameters initialPortParameters = null;

    // If the device is XTend or XTend DM it is necessary to change the number
    // base mode temporarily to be able to read negative number parameters successfully.
    try {
      // The number base is switched for XTend devices but not restored afterwards in this method.
      setNumberBaseMode(xbee, NumberBaseMode.UNSIGNED_HEX, null, queued);
    } catch (XBeeException e) {
    }

    // Store initial parameters to restore them finally.
    if (!xbee.isRemote())
      initialPortParameters = ((AbstractXBeeSerialPort) xbee.getXBeeInterface()).getPortParameters();

    try {
      // Read the AT parameter.
      value = xbee.readParameter(param, queued);
    } catch (XBeeException e) {
      // Every first failure gets one plain retry. For remote access or permission errors a secure
      // session is opened first, and code 14 is thrown if login fails.
      if ((e.getErrorCode() == 14 || e.getErrorCode() == 15) && xbee.isRemote()) {
        // The error is the usual ACCESS ERROR or PERMISSION ERROR' -> try to log in before reading again.
        XBeeDevice remote = (XBeeDevice)xbee.getXBeeInterface();
        SecureSession session = remote.getSecureSession(xbee.get64bitAddress());
        if (!session.openSecureSession()) {
          XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbee, getReadParameterProcessId(param, xbee), false);
          throw new XBeeException(14, "Could not log in with remote device.");
        }
      }
      try {
        // Try to read again.
        value = xbee.readParameter(param, queued);
      } catch (XBeeException e1) {
        // initialMode is captured only when recovery begins. The device state is therefore
        // restored at the end only if recovery was attempted.
        initialMode = xbee.getMode();

        DeviceRecoverer recoverer = new DeviceRecoverer(xbee, progressListener);

        // Only results 0 and 1 allow the retries that follow. Any other result returns null.
        int result = recoverer.recoverDevice();
        // Retry only if the device could be recovered.
        if (result == 0 || result == 1) {
          // The device has _maybe_ a different COM port now.
          try {
            value = xbee.readParameter(param, queued);
          } catch (XBeeException e2) {
            if (!(xbee.getXBeeInterface() instanceof XBeeJavaFTD2XXSerialPort)) {
              // Switch to AT mode with the recovered port parameters.
              xbee.setMode(XBeeMode.AT);
              // Assure COM port parameters are now valid.
              try {
                ((AbstractXBeeSerialPort) xbee.getXBeeInterface()).setPortParameters(recoverer.getNewSerialPortParameters());
              } catch (XBeeException e3) {
              }
              try {
                value = xbee.readParameter(param, false);
                // Leave AT command mode.
                xbee.exitATCommandMode();
              } catch (Exception e3) {
              }
            } else {
              // Wait until the FTDI driver finishes the reboot process and frees the COM port.
              try {
                Thread.sleep(10000);
              } catch (InterruptedException e3) {
              }
            }
          }
        }
      }
    }

    // Disconnect the device.
    XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbee, getReadParameterProcessId(param, xbee), false);

    // Restore previous state.
    if (initialMode != null)
      restoreDeviceState(xbee, initialMode, initialPortParameters);
    // The value is null when no attempt succeeded.
    return value;
  }

  /**
   * Sets the value to the given AT parameter in  the specified
   * XBee device.
   *
   * @param xbee The XBee device to read the AT parameters from.
   * @param param The String that identifies the AT parameter.
   * @param value The String that represents the AT parameter value.
   * @param progressListener The progress listener to use.
   *
   * @return <code>ATCommandStatus</code> representing the command
   *         completion status.
   *
   * @see #setParameter(XBeeDevice, String, String, boolean, IOperationProgressListener)
   */
  public static ATCommandStatus setParameter(XBeeDevice xbee, String param, String value, IOperationProgressListener progressListener) {
    return setParameter(xbee, param, value, true, progressListener);
  }

  /**
   * Sets the value to the given AT parameter in  the specified
   * XBee device.
   *
   * @param xbee The XBee device to read the AT parameters from.
   * @param param The String that identifies the AT parameter.
   * @param value The String that represents the AT parameter value.
   * @param queued Indicates whether the parameter must be queued or not.
   * @param progressListener The progress listener to use.
   *
   * @return <code>ATCommandStatus</code> representing the command
   *         completion status.
   *
   * @see #setParameter(XBeeDevice, String, String, IOperationProgressListener)
   */
  public static ATCommandStatus setParameter(XBeeDevice xbee, String param, String value, boolean queued, IOperationProgressListener progressListener) {
    XBeeAddon.getXBeeConnectionsManager().connectDevice(xbee, getSetParameterProcessId(param, xbee));

    ATCommandStatus status = null;
    XBeeMode initialMode = xbee.getMode();
    XBeeSerialPortParameters initialPortParameters = null;

    // If the device is XTend or XTend DM, change the number base mode
    // temporarily to be able to set the negative number parameters.
    NumberBaseMode prevNumberBaseMode = null;
    try {
      // The previous base is read before switching to unsigned hex so it can be restored after the
      // write. It is null for non-XTend devices or when the read fails.
      prevNumberBaseMode = readNumberBaseMode(xbee, null);
    } catch (XBeeException e) {
    }
    try {
      setNumberBaseMode(xbee, NumberBaseMode.UNSIGNED_HEX, null, queued);
    } catch (XBeeException e) {
    }

    // Store initial parameters to restore them finally.
    if (!xbee.isRemote())
      initialPortParameters = ((AbstractXBeeSerialPort) xbee.getXBeeInterface()).getPortParameters();

    try {
      // Set the AT parameter value.
      status = xbee.setParameter(param, value, queued);
    } catch (XBeeException e) {
      // Every first failure gets one plain retry. For remote access or permission errors a secure
      // session is opened first, and code 14 is thrown if login fails.
      if ((e.getErrorCode() == 14 || e.getErrorCode() == 15) && xbee.isRemote()) {
        // The error is the usual ACCESS ERROR or PERMISSION ERROR' -> try to log in before writing again.
        XBeeDevice remote = (XBeeDevice)xbee.getXBeeInterface();
        SecureSession session = remote.getSecureSession(xbee.get64bitAddress());
        if (!session.openSecureSession()) {
          XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbee, getSetParameterProcessId(param, xbee), false);
          throw new XBeeException(14, "Could not log in with remote device.");
        }
      }
      // Try to write again.
      try {
        status = xbee.setParameter(param, value, queued);
      } catch (XBeeException e1) {
        // Programmable devices use the two-argument recoverer. Results 0, 1 and 3 allow further
        // retries.
        DeviceRecoverer recoverer;
        if (xbee.isProgrammable())
          recoverer = new DeviceRecoverer(xbee, 2, progressListener);
        else
          recoverer = new DeviceRecoverer(xbee, progressListener);

        int result = recoverer.recoverDevice();
        // Retry only if the device could be recovered.
        if (result == 0 || result == 1 || result == 3) {
          // The device has _maybe_ a different COM port now.
          try {
            status = xbee.setParameter(param, value, queued);
          } catch (Exception e2) {
            if (!(xbee.getXBeeInterface() instanceof XBeeJavaFTD2XXSerialPort)) {
              // Switch to AT mode with the recovered port parameters.
              xbee.setMode(XBeeMode.AT);
              // Assure COM port parameters are now valid.
              try {
                ((AbstractXBeeSerialPort) xbee.getXBeeInterface()).setPortParameters(recoverer.getNewSerialPortParameters());
              } catch (XBeeException e3) {
              }
              try {
                status = xbee.setParameter(param, value, false);
                // Leave AT command mode.
                xbee.exitATCommandMode();
              } catch (Exception e3) {
              }
            } else {
              // Wait until the FTDI driver finishes the reboot process and frees the COM port.
              try {
                Thread.sleep(10000);
              } catch (InterruptedException e3) {
              }
            }
          }
        }
      }
    }

    // Restore initial Number Base mode on XBee devices.
    try {
      // This runs whether or not the write succeeded. A null previous base makes it a no-op.
      setNumberBaseMode(xbee, prevNumberBaseMode, null, queued);
    } catch (XBeeException e) {
      // Fail to restore Number Base mode.
    }

    // Disconnect the device.
    XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbee, getSetParameterProcessId(param, xbee), false);

    // Restore previous state.
    restoreDeviceState(xbee, initialMode, initialPortParameters);
    // The status is null when every attempt threw an exception.
    return status;

  }

  /**
   * Returns whether the device needs to be put on the command mode to read
   * or write a setting.
   *
   * The device needs to be put in command mode if the device is local and:
   *
   *  - It is on AT mode. 
   *  - It is an XTend module. 
   *  - It is an XTend DM module and has an old hardware version.
   *
   * @param xbee The XBee device
   *
   * @return <code>True</code> if the device needs to be set to command mode
   *         and <code>false</code> otherwise.
   *
   * @see #readSettings(XBeeDevice, ArrayList, IOperationProgressListener, boolean)
   * @see #writeSettings(XBeeDevice, ArrayList, IOperationProgressListener, boolean, boolean)
   */
  private static boolean isCommandModeNeeded(XBeeDevice xbee) {
    // Remote devices never need command mode. Local devices need it in AT mode, on XTend, or on
    // XTend DM with XT09 hardware.
    if (!xbee.isRemote() && (xbee.getMode() == XBeeMode.AT || xbee.getXBeeProtocol() == XBeeProtocol.XTEND ||
        (xbee.getXBeeProtocol() == XBeeProtocol.XTEND_DM && xbee.getHardwareVersion().getValue() == HardwareVersionEnum.XT09_XXX.getValue())))
      return true;
    return false;
  }

  /**
   * Sets the given <code>NumberBaseMode</code> to the specified XBee device.
   *
   * @param xbee The XBee to set the base mode.
   * @param mode The number base mode to set.
   * @param progressListener The progress listener to use.
   * @param queued Indicates whether the parameter must be queued or not.
   *
   * @throws XBeeException If there was an error setting the
   *                       Number Base mode.
   */
  private static void setNumberBaseMode(XBeeDevice xbee, NumberBaseMode mode, IOperationProgressListener progressListener, boolean queued) {
    // Only XTend and XTend DM support this. For other protocols, or a null mode, nothing is sent
    // and no tick is counted.
    if (xbee.getXBeeProtocol() != XBeeProtocol.XTEND && xbee.getXBeeProtocol() != XBeeProtocol.XTEND_DM)
      return;

    if (mode == null)
      return;

    showStepProgress(progressListener, "Changing Number Base mode");

    ATCommand command = new ATCommand(NUMBER_BASE_MODE_COMMAND, String.valueOf(mode.getID()));
    ATCommandStatus status = xbee.setQueueParameter(command.getCommand(), command.getParameterString(), queued);
    if (status != ATCommandStatus.OK) {
      // Show error message.
      logToHeadless("[ERROR]\r\n");
      // A non-OK status is thrown as code 99. The callers catch it and carry on.
      throw new XBeeException(XBeeException.GENERIC_ERROR, status.getDescription());
    }

    // Show success message.
    logToHeadless("[OK]\r\n");

    advanceProgress(progressListener, 1);
  }

  /**
   * Reads the current <code>NumberBaseMode</code> from the specified
   * XBee device.
   *
   * @param xbee The XBee device to read the base mode from.
   * @param progressListener The progress listener to use.
   *
   * @return The read XBee number base mode.
   *
   * @throws XBeeException If there was an error reading the
   *                       Number Base mode.
   */
  private static NumberBaseMode readNumberBaseMode(XBeeDevice xbee, IOperationProgressListener progressListener) throws XBeeException {
    if (xbee.getXBeeProtocol() != XBeeProtocol.XTEND && xbee.getXBeeProtocol() != XBeeProtocol.XTEND_DM)
      return null;

    showStepProgress(progressListener, "Reading Number Base mode");

    String numberBase = xbee.readParameter((new ATCommand(NUMBER_BASE_MODE_COMMAND)).getCommand(), false);
    // A missing value, a non-decimal value, or an id unknown to NumberBaseMode is thrown as code
    // 99. Callers then keep null, so nothing is restored.
    if (numberBase == null) {
      // Show error message.
      logToHeadless("[ERROR]\r\n");
      throw new XBeeException(XBeeException.GENERIC_ERROR, "Invalid number base read value.");
    }

    // Show success message.
    logToHeadless("[OK]\r\n");

    int modeId = -1;
    try {
      modeId = Integer.parseInt(numberBase);
    } catch (NumberFormatException e) {
      throw new XBeeException(XBeeException.GENERIC_ERROR, "Invalid number base read value.");
    }

    NumberBaseMode mode = NumberBaseMode.get(modeId);
    if (mode == null)
      throw new XBeeException(XBeeException.GENERIC_ERROR, "Invalid number base read value.");

    advanceProgress(progressListener, 1);

    return mode;
  }

  /**
   * Returns whether the dual stack mode is enabled in the specified XBee device.
   *
   * @param xbee The XBee device
   *
   * @return <code>true</code> if the dual stack mode is enabled, 
   *         <code>false</code> otherwise.
   */
  public static boolean isDualStackModeEnabled(XBeeDevice xbee) {
    // Read Device Configuration command (DC) value.
    String DC = xbee.readParameter(DEVICE_CONFIGURATION_COMMAND, false);
    if (DC == null)
      throw new XBeeException(XBeeException.GENERIC_ERROR, "Could not read device configuration command.");

    // Get the integer representation of the DC.
    int deviceConfigurationInt;
    // DC is read as hex bytes and packed into an int. Example: "60" gives 0x60, in which bits 6
    // and 5 are both set.
    deviceConfigurationInt = ByteUtils.byteArrayToInt(HexUtils.hexStringToByteArray(DC));

    // Check bit 6 of DC.
    return ByteUtils.isBitEnabled(deviceConfigurationInt, 6);
  }

  /**
   * Enables or disables the dual stack mode in the specified XBee device.
   * 
   * @param xbee The XBee device.
   * @param enable Whether or not to enable the dual stack mode.
   * @param progressListener The progress listener to use.
   */
  public static void enableDualStackMode(XBeeDevice xbee, boolean enable, IOperationProgressListener progressListener) {
    // Read Device Configuration command (DC) value.
    String DC = xbee.readParameter(DEVICE_CONFIGURATION_COMMAND, false);
    if (DC == null)
      throw new XBeeException(XBeeException.GENERIC_ERROR, "Could not read device configuration command.");

    // Get the integer representation of the DC.
    int deviceConfigurationInt;
    // Only bit 6 is changed; all other DC bits are written back as read. Example: 0x20 with enable
    // gives 0x60.
    deviceConfigurationInt = ByteUtils.byteArrayToInt(HexUtils.hexStringToByteArray(DC));

    if (enable)
      // Enable bit 6.
      deviceConfigurationInt |= 1 << 6;
    else
      // Disable bit 6.
      deviceConfigurationInt &= ~(1 << 6);

    // Write the new Device Configuration value.
    ATCommandStatus status = setParameter(xbee, DEVICE_CONFIGURATION_COMMAND, HexUtils.byteArrayToHexString(ByteUtils.intToByteArray(deviceConfigurationInt)), progressListener);
    if (status != ATCommandStatus.OK)
      throw new XBeeException(XBeeException.GENERIC_ERROR, "Could not set device configuration sommand > " + status.getDescription());
  }

  /**
   * Returns the currently enabled network index in a device with dual stack
   * mode enabled.
   * 
   * @param xbee The XBee device.
   * 
   * @return The active network index (1 or 2).
   */
  public static int getEnabledNetworkIndex(XBeeDevice xbee) {
    // Read Device Configuration command (DC) value.
    String DC = xbee.readParameter(DEVICE_CONFIGURATION_COMMAND, false);
    if (DC == null)
      throw new XBeeException(XBeeException.GENERIC_ERROR, "Could not read device configuration command.");

    // Get the integer representation of the DC.
    int deviceConfigurationInt;
    // Bit 5 picks the network. Example: DC "60" gives network 2, and "40" gives network 1.
    deviceConfigurationInt = ByteUtils.byteArrayToInt(HexUtils.hexStringToByteArray(DC));

    // Check bit 5 of DC.
    if (ByteUtils.isBitEnabled(deviceConfigurationInt, 5))
      return 2;

    return 1; // Default is network 1.
  }

  /**
   * Sets the active network in a XBee device with dual stack mode enabled.
   * 
   * @param xbee The XBee device.
   * @param xbeeFirmware The firmware whose active network index is updated,
   *                     or <code>null</code>.
   * @param networkIndex The network index to set as active.
   * @param progressListener The progress listener to use.
   */
  public static void setDualStackModeActiveNetwork(XBeeDevice xbee, XBeeFirmware xbeeFirmware, int networkIndex, IOperationProgressListener progressListener) {
    // Read Device Configuration command (DC) value.
    String DC = xbee.readParameter(DEVICE_CONFIGURATION_COMMAND, false);
    if (DC == null)
      throw new XBeeException(XBeeException.GENERIC_ERROR, "Could not read device configuration command.");

    // Get the integer representation of the DC.
    int deviceConfigurationInt;
    deviceConfigurationInt = ByteUtils.byteArrayToInt(HexUtils.hexStringToByteArray(DC));

    // Indexes 0 and 1 both clear bit 5. Any other value except 2 leaves DC unchanged, but DC is
    // still written and the firmware index is still set to that value.
    switch (networkIndex) {
    case 0:
    case 1:
      // Disable bit 5.
      deviceConfigurationInt &= ~(1 << 5);
      break;
    case 2:
      // Enable bit 5.
      deviceConfigurationInt |= 1 << 5;
      break;
    default:
      break;
    }

    // Write the new Device Configuration value.
    ATCommandStatus status = setParameter(xbee, DEVICE_CONFIGURATION_COMMAND, HexUtils.byteArrayToHexString(ByteUtils.intToByteArray(deviceConfigurationInt)), progressListener);
    if (status != ATCommandStatus.OK)
      throw new XBeeException(XBeeException.GENERIC_ERROR, "Could not set device configuration command > " + status.getDescription());
    
    // The firmware's active network index changes only after the device accepted the new DC.
    if (xbeeFirmware != null)
      xbeeFirmware.setActiveNetworkIndex(networkIndex);
  }

  /**
   * Shows the string on the corresponding step monitor.
   */
  private static void showStepProgress(IOperationProgressListener progressListener, String text) {
    // Without a listener, steps go to the headless log as "- text... ". The following "[OK]" or
    // "[ERROR]" completes that line.
    if (progressListener != null) {
      progressListener.subTask(text);
    } else {
      logToHeadless("- " + text + "... ");
    }
  }

  /**
   * Advances one unit of work on the corresponding progress monitor.
   */
  private static void advanceProgress(IOperationProgressListener progressListener, int amount) {
    if (progressListener != null)
      progressListener.worked(1);
  }

  /**
   * Returns whether the progress has been canceled by the user.
   */
  private static boolean isProgressCanceled(IOperationProgressListener progressListener) {
    // Without a listener, an operation can never be cancelled.
    if (progressListener != null)
      return progressListener.isCanceled();
    return false;
  }

  /**
   * Finishes the progress on the corresponding progress monitor.
   */
  private static void finishProgress(IOperationProgressListener progressListener) {
    if (progressListener != null)
      progressListener.done();
  }

  /**
   * Logs the given message on the headless console.
   */
  private static void logToHeadless(String message) {
    if (XBeeAddon.getHeadlessLogger() != null)
      XBeeAddon.getHeadlessLogger().logText(message);
  }
}
