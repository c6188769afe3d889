package com.pelviza.xctung.xbee.operations.usb;

import com.pelviza.xbee.XBeePureJavaSerialPort;
import com.pelviza.xbee.models.CellularAssociationIndication;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.models.CellularModemManager;
import com.pelviza.xctung.xbee.operations.FirmwareUpdater;
import com.pelviza.xctung.xbee.utils.WinRegistry;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

public abstract class AbstractUsbUpdater {

	/*
	 * ==============================
	 * CONSTANTS
	 * ==============================
	 */

	// Number of retries when transferring the USB firmware.
	protected static final int USB_UPDATE_RETRIES = 3;

	/**
	 * The %s takes a device group such as "VID_xxxx&PID_xxxx&MI_00". Paths here are relative to
	 * HKEY_LOCAL_MACHINE, which the callers pass as -2147483646.
	 */
	protected static final String REGISTRY_PATH_USB = "SYSTEM\\CurrentControlSet\\Enum\\USB\\%s\\";
	protected static final String REGISTRY_FRIENDLY_NAME = "FriendlyName";
	protected static final String REGISTRY_PROVIDER = "Provider";
	protected static final String REGISTRY_SERVICE = "Service";
	/**
	 * Matches a friendly name that ends with the port in parentheses. For example, "COM5" matches
	 * "USB Modem (COM5)". The port name goes into the regex unescaped, and the whole name must
	 * match.
	 */
	protected static final String REGISTRY_FRIENDLY_NAME_PATTERN = ".* \\(%s\\)";
	protected static final String REGISTRY_PATH_DRIVERS = "SYSTEM\\DriverDatabase\\DriverPackages\\";

	protected static final String TASK_WAITING_UPDATE_MODEM = "Waiting to update modem...";
	protected static final String TASK_CONFIGURING_USB_MODE = "Configuring USB mode...";
	protected static final String TASK_WAITING_MODEM_PORT = "Waiting for modem port...";

	public static final String ERROR_COULD_NOT_PROGRAM_MODEM = "Could not program the cellular modem firmware.";
	public static final String ERROR_COULD_NOT_FIND_DRIVERS = "Timeout waiting for modem USB ports.";

	// Error message pointing the user to the update log.
	public static final String ERROR_SEE_LOG = "Find the log file located at '%s' for more details.";

	protected static final String LOGS_DIR = "logs";

	/*
	 * ==============================
	 * ATTRIBUTES
	 * ==============================
	 */

	protected FirmwareUpdater firmwareUpdater;
	protected CellularModemManager modemManager;

	protected String errorMessage = null;

	public abstract boolean transferFile(File file);

	/**
	 * Creates a new instance of {@code AbstractUsbUpdater} with the given parameters.
	 *
	 * @param firmwareUpdater Parent firmware updater.
	 * @param modemManager Cellular modem manager.
	 */
	public AbstractUsbUpdater(FirmwareUpdater firmwareUpdater, CellularModemManager modemManager) {
		this.firmwareUpdater = firmwareUpdater;
		this.modemManager = modemManager;
	}

	/**
	 * Retrieves the value of the given parameter from the given path.
	 *
	 * @param path The location of the path.
	 * @param parameter The parameter name.
	 *
	 * @return The parameter value, {@code null} if there is no such parameter.
	 */
	protected String getKeyParameter(String path, String parameter) {
		// Any registry error is printed and turned into null. Callers therefore cannot tell a read
		// failure from a missing value.
		try {
			// -2147483646 is HKEY_LOCAL_MACHINE.
			return WinRegistry.readString(-2147483646, path, parameter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Retrieves a list with the drivers installed on the system.
	 *
	 * @return list of installed drivers.
	 */
	protected static List<String> getDriversList() {
		try {
			// -2147483646 is HKEY_LOCAL_MACHINE.
			return WinRegistry.readStringSubKeys(-2147483646, REGISTRY_PATH_DRIVERS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On failure this returns null, not an empty list.
		return null;
	}

	/**
	 * Returns the corresponding subkey of the cellular modem USB device type.
	 *
	 * @param portName The name of the modem's USB port.
	 * @param subgroup The USB device group to search in.
	 *
	 * @return The corresponding subkey for the given type of device and port.
	 */
	protected String getSubkey(String portName, String subgroup) {
		String registryKey = String.format(REGISTRY_PATH_USB, subgroup);
		// The first subkey whose friendly name matches wins. The result is null when nothing
		// matches, when the key has no subkeys, or on any error.
		try {
			// -2147483646 is HKEY_LOCAL_MACHINE.
			List<String> subKeys = WinRegistry
					.readStringSubKeys(-2147483646,
							registryKey);
			if (subKeys != null) {
				for (String key : subKeys) {
					String friendlyName = getKeyParameter(registryKey + key,
							REGISTRY_FRIENDLY_NAME);
					if (friendlyName != null
							&& Pattern.matches(
									String.format(REGISTRY_FRIENDLY_NAME_PATTERN,
											portName), friendlyName)) {
						return key;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Updates the modem with the vendor's updater program: the modem is set in
	 * direct USB mode and reset, and the program, given as firmware file, runs
	 * with the name of the new modem port as argument. The modem goes back to
	 * the normal mode afterwards.
	 *
	 * @param updaterFile The vendor's updater program.
	 *
	 * @return {@code true} if the program ended successfully, {@code false} otherwise.
	 */
	protected boolean runUpdaterProgram(File updaterFile) {
		try {
			firmwareUpdater.beginMonitorTask(TASK_CONFIGURING_USB_MODE, -1, false);
			List<String> previousPorts = Arrays.asList(XBeePureJavaSerialPort.listSerialPorts());
			modemManager.enableMode(CellularAssociationIndication.DIRECT_USB_MODE, true);
			modemManager.resetModule();

			firmwareUpdater.beginMonitorTask(TASK_WAITING_MODEM_PORT, -1, false);
			String modemPort = null;
			long limit = System.currentTimeMillis() + XBeeAddon.getPreferencesListener().getModemUsbDriversTimeout();
			while (modemPort == null && System.currentTimeMillis() < limit && !firmwareUpdater.isStopped()) {
				for (String port : XBeePureJavaSerialPort.listSerialPorts())
					if (!previousPorts.contains(port))
						modemPort = port;
				if (modemPort == null)
					sleep(500);
			}
			if (modemPort == null) {
				errorMessage = ERROR_COULD_NOT_FIND_DRIVERS;
				return false;
			}

			firmwareUpdater.beginMonitorTask("Updating cellular modem firmware over USB...", -1, false);
			Process process = new ProcessBuilder(updaterFile.getAbsolutePath(), modemPort)
					.redirectErrorStream(true).start();
			try (Scanner output = new Scanner(process.getInputStream())) {
				while (output.hasNextLine())
					firmwareUpdater.addLogLine(output.nextLine());
			}
			if (process.waitFor() != 0) {
				errorMessage = ERROR_COULD_NOT_PROGRAM_MODEM;
				return false;
			}
			return true;
		} catch (Exception e) {
			errorMessage = e.getMessage();
			return false;
		} finally {
			modemManager.enableMode(CellularAssociationIndication.DIRECT_USB_MODE, false);
		}
	}

	/**
	 * Performs the current thread sleep process.
	 *
	 * @param millis The number of millis to sleep the current thread.
	 */
	protected void sleep(long millis) {
		// An interrupt ends the sleep early and is not passed on to the caller.
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Do nothing
		}
	}

	/**
	 * Returns the error message after the update execution.
	 *
	 * @return The error message after the update execution.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Returns the execution directory.
	 *
	 * @return The execution directory.
	 */
	protected File getExecutionDir() {
		// Resolved from the JVM working directory each time it is called.
		return new File(System.getProperty("user.dir"));
	}
}
