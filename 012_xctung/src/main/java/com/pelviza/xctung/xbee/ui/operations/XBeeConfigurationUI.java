package com.pelviza.xctung.xbee.ui.operations;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.ATCommand;
import com.pelviza.xbee.models.ATCommandResponse;
import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;
import com.pelviza.xctung.xbee.ui.XBeePluginUI;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * This class is a UI-side layer over XBeeConfiguration. It either shows its own progress dialog or
 * adapts a caller's IProgressMonitor through OperationProgressHandler, and it passes a new
 * DeviceRecovererHandler to most single-parameter and AT command calls.
 */
public class XBeeConfigurationUI {

	/**
	 * Results leave the anonymous operations through one-element local arrays, because an inner
	 * class cannot assign a local variable of the enclosing method. The static fields below are
	 * shared by every caller of the class and are not used by the read or write operations.
	 */
	static boolean allSettingsRead = false;
	static boolean allSettingsWritten = false;

	/**
	 * Returns the read settings operation identifier for the given local XBee
	 * device.
	 * 
	 * @param localDevice
	 *            The local XBee device to retrieve the read settings operation
	 *            identifier.
	 * 
	 * @return The identifier of the read settings process.
	 */
	public static String getReadSettingsProcessId(XBeeDevice localDevice) {
		// Process ids come from XBeeConfiguration, so UI and core operations on the same device
		// build the same id.
		return XBeeConfiguration.getReadSettingsProcessId(localDevice);
	}

	/**
	 * Returns the write settings operation identifier for the given local XBee
	 * device.
	 * 
	 * @param localDevice
	 *            The local XBee device to retreive the write settings operation
	 *            identifier.
	 * 
	 * @return The identifier of the write settings process.
	 */
	public static String getWriteSettingsProcessId(XBeeDevice localDevice) {
		return XBeeConfiguration.getWriteSettingsProcessId(localDevice);
	}

	/**
	 * Returns the send AT command operation identifier for the given local
	 * XBee device.
	 * 
	 * @param command
	 *            The {@code String} AT command for which to retrieve the
	 *            operation identifier.
	 * @param localDevice
	 *            The local XBee device to retreive the send AT command
	 *            operation identifier.
	 * 
	 * @return The identifier of the specified AT command process.
	 */
	public static String getSendAtCommandProcessId(String command, XBeeDevice localDevice) {
		return XBeeConfiguration.getSendAtCommandProcessId(command, localDevice);
	}

	/**
	 * Returns the read parameter operation identifier for the given local XBee
	 * device.
	 * 
	 * @param parameter
	 *            The {@code String} parameter for which to retrieve the
	 *            operation identifier.
	 * @param localDevice
	 *            The local XBee device to retreive the read parameter operation
	 *            identifier.
	 * 
	 * @return The identifier of the read parameter process for the given
	 *         parameter.
	 */
	public static String getReadParameterProcessId(String parameter, XBeeDevice localDevice) {
		return XBeeConfiguration.getReadParameterProcessId(parameter, localDevice);
	}

	/**
	 * Returns the set parameter operation identifier for the given local XBee
	 * device.
	 * 
	 * @param parameter
	 *            The {@code String} parameter for which to retrieve the
	 *            operation identifier.
	 * @param localDevice
	 *            The local XBee device to retreive the set parameter operation
	 *            identifier.
	 * 
	 * @return The identifier of the set parameter process for the given
	 *         parameter.
	 */
	public static String getSetParameterProcessId(String parameter, XBeeDevice localDevice) {
		return XBeeConfiguration.getSetParameterProcessId(parameter, localDevice);
	}

	/**
	 * Reads the given setting from the module and updates it.
	 * 
	 * <p>
	 * If the connection with the device does not exist, it will be created and
	 * closed during this process.
	 * </p>
	 * 
	 * @param localDevice
	 *            The local XBee device to read the setting from.
	 * @param setting
	 *            The setting to read.
	 */
	public static void readSetting(XBeeDevice localDevice, AbstractXBeeSetting setting) {
		ArrayList<AbstractXBeeSetting> settings = new ArrayList<AbstractXBeeSetting>();
		// This wraps the setting in a one-element list. The boolean result of readSettings is
		// discarded, so a failed read is only visible through the setting itself, for example a
		// current value still null.
		settings.add(setting);
		readSettings(localDevice, settings);
	}

	/**
	 * Reads the given setting from the module asynchronously using the given
	 * monitor to provide user feedback.
	 * 
	 * <p>
	 * If the connection with the device does not exist, it will be created and
	 * needs to be closed manually within the caller.
	 * </p>
	 * 
	 * @param localDevice
	 *            The local XBee device to read the setting from.
	 * @param setting
	 *            The setting to read.
	 * @param monitor
	 *            The {@code IProgressMonitor} to notify progress.
	 * 
	 * @return A {@code String} with an error message, or {@code null} if the
	 *         operation was successful.
	 * 
	 * @see IProgressMonitor
	 */
	public static String readSetting(XBeeDevice localDevice, AbstractXBeeSetting setting, IProgressMonitor monitor) {
		ArrayList<AbstractXBeeSetting> settings = new ArrayList<AbstractXBeeSetting>();
		settings.add(setting);
		// The monitor variant always asks for the settings tree to be built.
		return readSettings(localDevice, settings, monitor, true);
	}

	/**
	 * Reads all the given settings from the module asynchronously and updates
	 * them.
	 * 
	 * <p>
	 * If the connection with the device does not exist, it will be created and
	 * closed during this process.
	 * </p>
	 * 
	 * @param xbeeDevice
	 *            The local XBee device to read the settings from.
	 * @param xbeeSettings
	 *            The {@code ArrayList} of settings to read.
	 * 
	 * @return {@code true} if all the settings were read, {@code false}
	 *         otherwise.
	 */
	public static boolean readSettings(final XBeeDevice xbeeDevice, final ArrayList<AbstractXBeeSetting> xbeeSettings) {
		// This is local to this call, and the operation replaces it with the actual result. If the
		// operation fails with an exception, it is set to false.
		final boolean[] settingsRead = {true};

		final GenericXBeeProgressDialog progressDialog = new GenericXBeeProgressDialog(
				XBeePluginUI.getStandardDisplay().getActiveShell(), "Reading radio settings", 1);

		final IRunnableWithProgress refreshXBeeSettingsOperation = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				// This is assigned on the dialog's worker thread and read on the calling thread
				// once syncExec returns.
				settingsRead[0] = XBeeConfiguration.readSettings(xbeeDevice, xbeeSettings, new OperationProgressHandler(monitor));
			}
		};

		// Show progress dialog to refresh settings.
		XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				try {
					// fork is true, so the read runs off the display thread. cancelable is false,
					// so the user cannot abort it. run returns only after the operation has ended,
					// which is why the result field can be read right after syncExec.
					progressDialog.run(true, false, refreshXBeeSettingsOperation);
				} catch (InvocationTargetException e) {
					settingsRead[0] = false;
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});

		// Holds the result of this call only.
		return settingsRead[0];
	}

	/**
	 * Reads all the given settings from the module asynchronously using the
	 * given monitor to provide user feedback.
	 * 
	 * <p>
	 * If the connection with the device does not exist, it will be created and
	 * needs to be closed manually within the caller.
	 * </p>
	 * 
	 * @param localDevice
	 *            The local XBee device to read the settings from.
	 * @param settings
	 *            The {@code ArrayList} of settings to read.
	 * @param monitor
	 *            The {@code IProgressMonitor} to notify progress.
	 * @param buildSettingsTree
	 *            Flag to indicate if the settings tree must be built (if not
	 *            created already).
	 * 
	 * @return A {@code String} with an error message, or {@code null} if the
	 *         operation was successful.
	 * 
	 * @see IProgressMonitor
	 */
	public static String readSettings(XBeeDevice localDevice, ArrayList<AbstractXBeeSetting> settings,
			IProgressMonitor monitor, boolean buildSettingsTree) {

		// The result is null on success and an error message otherwise, as returned by
		// XBeeConfiguration.
		return XBeeConfiguration.readSettings(localDevice, settings, new OperationProgressHandler(monitor), buildSettingsTree);
	}

	/**
	 * Writes the given setting to the module and updates it from it.
	 * 
	 * <p>
	 * If the connection with the device does not exist, it will be created and
	 * closed during this process.
	 * </p>
	 * 
	 * @param localDevice
	 *            The local XBee device to write the setting to.
	 * @param setting
	 *            The setting to write.
	 */
	public static void writeSetting(XBeeDevice localDevice, AbstractXBeeSetting setting) {
		ArrayList<AbstractXBeeSetting> settings = new ArrayList<AbstractXBeeSetting>();
		settings.add(setting);
		// The boolean result is discarded, and the default of persisting the settings applies.
		writeSettings(localDevice, settings);
	}

	/**
	 * Writes the given setting to the module and updates it from it, using the
	 * given monitor to provide user feedback.
	 * 
	 * <p>
	 * If the connection with the device does not exist, it will be created and
	 * needs to be closed manually within the caller.
	 * </p>
	 * 
	 * @param localDevice
	 *            The local XBee device to write the setting to.
	 * @param setting
	 *            The setting to write.
	 * @param monitor
	 *            The {@code IProgressMonitor} to notify progress.
	 * 
	 * @return A {@code String} with an error message, or {@code null} if the
	 *         operation was successful.
	 * 
	 * @see IProgressMonitor
	 */
	public static String writeSetting(XBeeDevice localDevice, AbstractXBeeSetting setting, IProgressMonitor monitor) {
		ArrayList<AbstractXBeeSetting> settings = new ArrayList<AbstractXBeeSetting>();
		settings.add(setting);
		// This goes through the three-argument overload, which takes no persist flag and leaves
		// persisting to XBeeConfiguration.
		return writeSettings(localDevice, settings, monitor);
	}

	/**
	 * Writes all the given settings to the module and updates them from it,
	 * persisting the configuration by default once the write process finishes.
	 * 
	 * <p>
	 * If the connection with the device does not exist, it will be created and
	 * closed during this process.
	 * </p>
	 * 
	 * @param localDevice
	 *            The local XBee device to write the settings to.
	 * @param settings
	 *            The {@code ArrayList} of settings to write.
	 * 
	 * @return {@code true} if all the settings were written, {@code false}
	 *         otherwise.
	 */
	public static boolean writeSettings(XBeeDevice localDevice, ArrayList<AbstractXBeeSetting> settings) {
		// By default the written settings are persisted (saveSettings true) and silent is false.
		return writeSettings(localDevice, settings, true, false);
	}

	/**
	 * Writes all the given settings to the module and updates them from it,
	 * showing a progress dialog to provide user feedback.
	 * 
	 * <p>
	 * If the connection with the device does not exist, it will be created and
	 * needs to be closed manually within the caller.
	 * </p>
	 * 
	 * @param xbeeDevice
	 *            The local XBee device to write the settings to.
	 * @param xbeeSettings
	 *            The {@code ArrayList} of settings to write.
	 * @param saveSettings
	 *            The flag indicating whether or not to persist the correct ones
	 *            in local XBee device.
	 * @param silent
	 *            The flag passed to the write operation to control its result
	 *            feedback.
	 * 
	 * @return {@code true} if all the settings were written, {@code false}
	 *         otherwise.
	 */
	public static boolean writeSettings(final XBeeDevice xbeeDevice, final ArrayList<AbstractXBeeSetting> xbeeSettings,
			final boolean saveSettings, final boolean silent) {
		// This uses the same result-passing scheme as readSettings, with its own local result.
		final boolean[] settingsWritten = {true};

		// Create progress dialog.
		final GenericXBeeProgressDialog progressDialog = new GenericXBeeProgressDialog(
				XBeePluginUI.getStandardDisplay().getActiveShell(), "Writing radio settings", 2);

		// Define operation that will be executed.
		final IRunnableWithProgress writeXBeeSettingsOperation = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				settingsWritten[0] = XBeeConfiguration.writeSettings(xbeeDevice, xbeeSettings, saveSettings, silent,
						new OperationProgressHandler(monitor));
			}
		};

		// Show progress dialog to write settings.
		XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				try {
					// As with the read, cancelable is false, so the write cannot be aborted from
					// the dialog.
					progressDialog.run(true, false, writeXBeeSettingsOperation);
				} catch (InvocationTargetException e) {
					settingsWritten[0] = false;
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});

		// Holds the result of this call only.
		return settingsWritten[0];
	}

	/**
	 * Writes all the given settings to the module and updates them from it,
	 * using the given monitor to provide user feedback.
	 * 
	 * <p>
	 * If the connection with the device does not exist, it will be created and
	 * needs to be closed manually within the caller.
	 * </p>
	 * 
	 * @param localDevice
	 *            The local XBee device to write the settings to.
	 * @param settings
	 *            The {@code ArrayList} of settings to write.
	 * @param monitor
	 *            The {@code IProgressMonitor} to notify progress.
	 * 
	 * @return A {@code String} with an error message, or {@code null} if the
	 *         operation was successful.
	 * 
	 * @see IProgressMonitor
	 */
	public static String writeSettings(XBeeDevice localDevice, ArrayList<AbstractXBeeSetting> settings,
			IProgressMonitor monitor) {

		// This overload leaves persisting and result feedback to the XBeeConfiguration defaults.
		return XBeeConfiguration.writeSettings(localDevice, settings, new OperationProgressHandler(monitor));
	}
	
	/**
	 * Writes all the given settings to the module asynchronously after
	 * restoring the firmware settings to factory defaults and updates them from
	 * it using the given monitor to provide user feedback. The configuration
	 * will be saved after the writing operation.
	 * 
	 * <p>
	 * If the connection with the device does not exist, it will be created and
	 * needs to be closed manually within the caller.
	 * </p>
	 * 
	 * @param localDevice
	 *            The local XBee device to write the settings to.
	 * @param settings
	 *            The {@code ArrayList} of settings to write.
	 * @param monitor
	 *            The {@code IProgressMonitor} to notify progress.
	 * @return A {@code String} with an error message, or {@code null} if the
	 *         operation was successful.
	 * 
	 * @see IProgressMonitor
	 */
	public static String writeSettingsAfterRestoringDefaults(XBeeDevice localDevice, ArrayList<AbstractXBeeSetting> settings,
			IProgressMonitor monitor) {

		return XBeeConfiguration.writeSettingsAfterRestoringDefaults(localDevice, settings, new OperationProgressHandler(monitor));
	}

	/**
	 * Writes all the given settings to the module asynchronously and updates
	 * them from it using the given monitor to provide user feedback. The
	 * configuration will not be saved unless the {@code persist} flag is
	 * {@code true}.
	 * 
	 * <p>
	 * If the connection with the device does not exist, it will be created and
	 * needs to be closed manually within the caller.
	 * </p>
	 * 
	 * @param localDevice
	 *            The local XBee device to write the settings to.
	 * @param settings
	 *            The {@code ArrayList} of settings to write.
	 * @param monitor
	 *            The {@code IProgressMonitor} to notify progress.
	 * @param persist
	 *            The flag indicating whether or not to persist the correct ones
	 *            in local XBee device.
	 * 
	 * @return A {@code String} with an error message, or {@code null} if the
	 *         operation was successful.
	 * 
	 * @see IProgressMonitor
	 */
	public static String writeSettings(XBeeDevice localDevice, ArrayList<AbstractXBeeSetting> settings,
			IProgressMonitor monitor, boolean persist) {
		// The result dialog is shown by default.
		return writeSettings(localDevice, settings, monitor, persist, true);
	}

	/**
	 * Writes all the given settings to the module asynchronously and updates
	 * them from it using the given monitor to provide user feedback. The
	 * configuration will not be saved unless the {@code persist} flag is
	 * {@code true}.
	 * 
	 * <p>
	 * If the connection with the device does not exist, it will be created and
	 * needs to be closed manually within the caller.
	 * </p>
	 * 
	 * @param localDevice
	 *            The local XBee device to write the settings to.
	 * @param settings
	 *            The {@code ArrayList} of settings to write.
	 * @param monitor
	 *            The {@code IProgressMonitor} to notify progress.
	 * @param persist
	 *            The flag indicating whether or not to persist the correct ones
	 *            in local XBee device.
	 * @param showResultDialog
	 *            The flag indicating whether or not to show the result dialog.
	 * 
	 * @return A {@code String} with an error message, or {@code null} if the
	 *         operation was successful.
	 * 
	 * @see IProgressMonitor
	 */
	public static String writeSettings(XBeeDevice localDevice, ArrayList<AbstractXBeeSetting> settings,
			IProgressMonitor monitor, boolean persist, boolean showResultDialog) {

		// A null monitor becomes a null handler instead of being wrapped. The other overloads wrap
		// whatever monitor they receive.
		return XBeeConfiguration.writeSettings(localDevice, settings, monitor == null ? null
				: new OperationProgressHandler(monitor), persist, showResultDialog);
	}

	/**
	 * Returns whether or not the XBee port configuration has changed in the
	 * local device.
	 * 
	 * @return {@code true} if the port configuration of the local device has
	 *         changed in the local device, {@code false} otherwise.
	 */
	public static boolean portConfigChanged() {
		return XBeeConfiguration.portConfigChanged();
	}

	/**
	 * Returns whether current mode of the local XBee device has changed.
	 * 
	 * @return {@code true} if current mode of the local XBee device has
	 *         changed, {@code false} otherwise.
	 */
	public static boolean modeChanged() {
		return XBeeConfiguration.modeChanged();
	}

	/**
	 * Checks if the module's Node Identifier has been changed.
	 * 
	 * @return {@code true} if the device's Node Identifier has changed,
	 *         {@code false} otherwise.
	 */
	public static boolean nameChanged() {
		return XBeeConfiguration.nameChanged();
	}

	/**
	 * Returns whether current device type of the local XBee device has changed.
	 * 
	 * @return {@code true} if current device type of the local XBee device has
	 *         changed, {@code false} otherwise.
	 */
	public static boolean deviceTypeChanged() {
		return XBeeConfiguration.deviceTypeChanged();
	}

	/**
	 * Returns whether the encryption of the local XBee device has changed.
	 * 
	 * @return {@code true} if the encryption of the local XBee device has
	 *         changed, {@code false} otherwise.
	 */
	public static boolean encryptionChanged() {
		return XBeeConfiguration.encryptionChanged();
	}

	/**
	 * Returns whether or not the local device firmware version has changed.
	 * 
	 * @return {@code true} if the firmware version has changed, {@code false}
	 *         otherwise.
	 */
	public static boolean fwVersionChanged() {
		return XBeeConfiguration.fwVersionChanged();
	}

	/**
	 * Returns whether or not the local device must be reset.
	 */
	public static boolean resetDevice() {
		return XBeeConfiguration.resetDevice();
	}

	/**
	 * Sends the given AT command to the given XBee device.
	 * 
	 * <p>
	 * If the connection with the device does not exist, it will be created and
	 * needs to be closed manually within the caller.
	 * </p>
	 * 
	 * @param localDevice
	 *            The local XBee device to send the AT command.
	 * @param command
	 *            The AT command to send.
	 * 
	 * @return The AT command response.
	 * 
	 * @throws XBeeException
	 *             if there is any issue sending the AT command.
	 */
	public static ATCommandResponse sendATCommand(XBeeDevice localDevice, ATCommand command) throws XBeeException {
		// Each call creates its own DeviceRecovererHandler, and none is kept between calls.
		return XBeeConfiguration.sendATCommand(localDevice, command, new DeviceRecovererHandler());
	}

	/**
	 * Sends the given AT command to the given XBee device.
	 * 
	 * <p>
	 * If the connection with the device does not exist, it will be created and
	 * closed during this process.
	 * </p>
	 * 
	 * @param localDevice
	 *            The local XBee device to send the AT command.
	 * @param command
	 *            The AT command to send.
	 * @param apply
	 *            Indicates whether or not to apply the command (WR)
	 * 
	 * @return The AT command response.
	 * 
	 * @throws XBeeException
	 *             if there is any issue sending the AT command.
	 */
	public static ATCommandResponse sendATCommand(XBeeDevice localDevice, ATCommand command, boolean apply)
			throws XBeeException {
		return XBeeConfiguration.sendATCommand(localDevice, command, apply, new DeviceRecovererHandler());
	}

	/**
	 * Reads the specified parameter from the given XBee device.
	 * 
	 * <p>
	 * If the connection with the device does not exist, it will be created and
	 * closed during this process.
	 * </p>
	 * 
	 * @param localDevice
	 *            The local XBee device to read the parameter from.
	 * @param parameter
	 *            The parameter to read.
	 * 
	 * @return The value of the parameter in hexadecimal.
	 * 
	 * @throws XBeeException
	 *             if there is any issue reading the parameter.
	 */
	public static String readParameter(XBeeDevice localDevice, String parameter) throws XBeeException {
		return XBeeConfiguration.readParameter(localDevice, parameter, new DeviceRecovererHandler());
	}

	/**
	 * Reads the specified parameter from the given XBee device.
	 * 
	 * <p>
	 * If the connection with the device does not exist, it will be created and
	 * closed during this process.
	 * </p>
	 * 
	 * @param localDevice
	 *            The local XBee device to read the parameter from.
	 * @param parameter
	 *            The parameter to read.
	 * @param apply
	 *            Indicates whether or not to apply the command (WR)
	 * 
	 * @return The value of the parameter in hexadecimal.
	 * 
	 * @throws XBeeException
	 *             if there is any issue reading the parameter.
	 */
	public static String readParameter(XBeeDevice localDevice, String parameter, boolean apply) throws XBeeException {
		return XBeeConfiguration.readParameter(localDevice, parameter, apply, new DeviceRecovererHandler());
	}

	/**
	 * Sets the specified parameter to the given XBee device.
	 * 
	 * <p>
	 * If the connection with the device does not exist, it will be created and
	 * closed during this process.
	 * </p>
	 * 
	 * @param localDevice
	 *            The local XBee device to set the parameter to.
	 * @param parameter
	 *            The parameter to set.
	 * @param value
	 *            The value of the parameter in hexadecimal.
	 * 
	 * @return The AT command status returned by the module as response to the
	 *         set of the parameter.
	 * @throws XBeeException
	 *             if there is any issue setting the parameter.
	 */
	public static ATCommandStatus setParameter(XBeeDevice localDevice, String parameter, String value)
			throws XBeeException {
		return XBeeConfiguration.setParameter(localDevice, parameter, value, new DeviceRecovererHandler());
	}

	/**
	 * Sets the specified parameter to the given XBee device.
	 * 
	 * <p>
	 * If the connection with the device does not exist, it will be created and
	 * closed during this process.
	 * </p>
	 * 
	 * @param localDevice
	 *            The local XBee device to set the parameter to.
	 * @param parameter
	 *            The parameter to set.
	 * @param value
	 *            The value of the parameter in hexadecimal.
	 * @param apply
	 *            Indicates whether or not to apply the command (WR)
	 * 
	 * @return The AT command status returned by the module as response to the
	 *         set of the parameter.
	 * @throws XBeeException
	 *             if there is any issue setting the parameter.
	 */
	public static ATCommandStatus setParameter(XBeeDevice localDevice, String parameter, String value, boolean apply)
			throws XBeeException {
		return XBeeConfiguration.setParameter(localDevice, parameter, value, apply, new DeviceRecovererHandler());
	}

	/**
	 * Returns whether the dual stack mode is enabled in the given XBee device.
	 * 
	 * <p>
	 * If the connection with the device does not exist, it will be created and
	 * closed during this process.
	 * </p>
	 * 
	 * @param localDevice
	 *            The local XBee device to check dual stack mode setting.
	 * 
	 * @return {@code true} if dual stack mode is enabled, {@code false}
	 *         otherwise.
	 * 
	 * @throws XBeeException
	 *             If there is any issue reading the dual stack setting.
	 */
	public static boolean isDualStackModeEnabled(XBeeDevice localDevice) throws XBeeException {
		// No DeviceRecovererHandler is passed for this read, unlike enableDualStackMode.
		return XBeeConfiguration.isDualStackModeEnabled(localDevice);
	}

	/**
	 * Enables or disables the dual stack mode in the given XBee device.
	 * 
	 * <p>
	 * If the connection with the device does not exist, it will be created and
	 * closed during this process.
	 * </p>
	 * 
	 * @param localDevice
	 *            The local XBee device to configure dual stack mode.
	 * @param enable
	 *            {@code true} if dual stack mode must be enabled,
	 *            {@code false} otherwise.
	 * 
	 * @throws XBeeException
	 *             If there is any issue setting the dual stack setting.
	 */
	public static void enableDualStackMode(XBeeDevice localDevice, boolean enable) throws XBeeException {
		XBeeConfiguration.enableDualStackMode(localDevice, enable, new DeviceRecovererHandler());
	}

	/**
	 * Returns the 1-based network index that is enabled in dual stack mode in
	 * the given XBee device.
	 * 
	 * <p>
	 * If the connection with the device does not exist, it will be created and
	 * closed during this process.
	 * </p>
	 * 
	 * @param localDevice
	 *            The local XBee device to get 1-based dual stack network index.
	 * 
	 * @return The 1-based network index that is enabled in dual stack mode, -1
	 *         if dual stack mode is not enabled.
	 * 
	 * @throws XBeeException
	 *             If there is any issue reading the dual stack network index.
	 */
	public static int getEnabledNetworkIndex(XBeeDevice localDevice) throws XBeeException {
		// The result is -1 when dual stack mode is disabled. Any other value is a 1-based index.
		return XBeeConfiguration.getEnabledNetworkIndex(localDevice);
	}

	/**
	 * Sets the given network index that is enabled in dual stack mode in the
	 * given XBee device.
	 * 
	 * <p>
	 * If the connection with the device does not exist, it will be created and
	 * closed during this process.
	 * </p>
	 * 
	 * @param localDevice
	 *            The local XBee device to set dual stack network index.
	 * @param xbeeFirmware
	 *            The local XBee firmware.
	 * @param index
	 *            The 1-based network index that is enabled in dual stack mode.
	 * 
	 * @throws XBeeException
	 *             If there is any issue setting the dual stack network index.
	 */
	public static void setDualStackModeActiveNetwork(XBeeDevice localDevice, XBeeFirmware xbeeFirmware, int index)
			throws XBeeException {
		// The index is 1-based, matching what getEnabledNetworkIndex returns.
		XBeeConfiguration.setDualStackModeActiveNetwork(localDevice, xbeeFirmware, index, new DeviceRecovererHandler());
	}
}
