package com.pelviza.xctung.xbee;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.HardwareVersion;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.firmware.models.ModemFileInfo;
import com.pelviza.xctung.firmware.models.XBee3BootloaderType;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.utils.FileUtils;
import com.pelviza.xctung.xbee.listeners.IDialogListener;
import com.pelviza.xctung.xbee.listeners.IPreferencesListener;
import com.pelviza.xctung.xbee.listeners.ISerialErrorPreferenceListener;
import com.pelviza.xctung.xbee.models.FtpConnectionManager;
import com.pelviza.xctung.xbee.models.HeadlessLoggerInterface;
import com.pelviza.xctung.xbee.operations.AbstractFirmwareUpdater;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;

/**
 * This class represents the XBee addon.
 * 
 */
public class XBeeAddon {
	/**
	 * Identifier of this addon.
	 */
	public static final String ADDON_ID = "com.pelviza.xctung.xbee";

	private static final String XCTU_ID = "com.pelviza.xctung.product";
	private static final String XBEE_STUDIO_ID = "com.pelviza.xstudio.app.product";

	private static final String PLATFORM_LINUX = "LINUX";
	private static final String PLATFORM_MACOS = "MAC OS";
	private static final String PLATFORM_WINDOWS = "WINDOWS";
	private static final String PROPERTY_NAME = "os.name";

	// Settings for finding Linux serial ports using the "dmesg" command.
	public static final String LINUX_DEV_DIR = "/dev/";
	/**
	 * Groups 1 and 3 absorb the text around the device name so matches() succeeds on a whole log
	 * line. Group 2 is the name, e.g. "ttyUSB0", which becomes "/dev/ttyUSB0".
	 */
	public static final String LINUX_PORT_PATTERN = "(.*)(ttyUSB[0-9]+|ttyS[0-9]+|ttyACM[0-9]+)(.*)";
	public static final String LINUX_PORTS_COMMAND = "dmesg";
	public static final ArrayList<String> LINUX_PORTS_COMMAND_ARGS = new ArrayList<>();

	// OTA support minimum hex versions.
	private static final int XB3_ZB_OTA_MIN_VERSION = 0x0000;
	/**
	 * The checks use "<=", so a firmware equal to the minimum is still rejected: for DigiMesh
	 * 0x3000 fails and 0x3001 passes.
	 */
	private static final int XB3_DM_OTA_MIN_VERSION = 0x3000;
	private static final int XB3_802_OTA_MIN_VERSION = 0x2001;

	// Default values for preferences.
	public static final int DEFAULT_PREF_MODEM_INIT_TIMEOUT               = 60000;  // 60 secs.
	/**
	 * Timeouts are in milliseconds.
	 */
	public static final int DEFAULT_PREF_MODEM_FW_UPDATE_TIMEOUT          = 120000; // 2 mins.
	public static final boolean DEFAULT_PREF_SHOW_WARNING_MODEM_USB_DRIVER = false;

	static {
		LINUX_PORTS_COMMAND_ARGS.add("|");
		LINUX_PORTS_COMMAND_ARGS.add("grep");
		LINUX_PORTS_COMMAND_ARGS.add("tty");
	}

	// Singleton instance.
	private static XBeeAddon addon;

	// XBee Connections Manager.
	private static XBeeConnectionsManager xbeeConnectionsManager;

	// FTP Connections Manager.
	private static FtpConnectionManager ftpConnectionManager;

	// Preferences listener.
	private static IPreferencesListener preferencesListener;

	private static HeadlessLoggerInterface headlessLogger = null;
	private static IDialogListener dialogListener = null;

	// Serial error preference listener.
	private static ISerialErrorPreferenceListener serialErrorPreferenceListener = null;

	/**
	 * Gates debugPrint output and the stack trace printed when the online repo connection fails.
	 */
	private static boolean isDebugging = false;	

	/**
	 * Respond to the component activation.
	 * This lifecycle method is called in the OSGi framework at activation time.
	 */
	@PostConstruct
	public void init() {
		// getDefault returns null before activation and after destroy.
		addon = this;

		System.getProperties();
	}

	/**
	 * Respond to the component disposal.
	 * This lifecycle method is called in the OSGi framework when the component
	 * is disposed and disconnected from the framework.
	 */
	@PreDestroy
	public void destroy() {
		// The XBee connections manager is shut down only if getXBeeConnectionsManager created it.
		shutdownManagers();

		addon = null;
	}

	/**
	 * Returns the default instance of this addon. 
	 * 
	 * @return The default instance of this addon.
	 */
	public static XBeeAddon getDefault(){
		return addon;
	}

	/**
	 * Sets the {@code IDialogListener} to handle events triggered by this addon.
	 *
	 * @param listener The {@code IDialogListener} to launch dialogs.
	 */
	public static void setDialogListener(IDialogListener listener) {
		XBeeAddon.dialogListener = listener;
	}

	/**
	 * Returns the XBee Connections Manager instance.
	 * 
	 * @return XBee Connections Manager instance.
	 */
	public static XBeeConnectionsManager getXBeeConnectionsManager() {
		// Created on first request and kept in a static field shared by all callers.
		if (xbeeConnectionsManager == null)
			xbeeConnectionsManager = new XBeeConnectionsManager();

		return xbeeConnectionsManager;
	}

	private void shutdownManagers() {
		if (xbeeConnectionsManager != null)
			xbeeConnectionsManager.shutdown(true);
	}

	/**
	 * Opens a dialog.
	 *
	 * @param title   The title for the dialog.
	 * @param message The message for the dialog.
	 * @param detail  The detail for the dialog.
	 * @param kind    The kind of dialog.
	 * @param buttons The buttons for the dialog.
	 * @param defaultOption The index of the default button.
	 * @return The button chosen by the user.
	 */
	public static int openDialog(String title, String message, String detail, int kind, String[] buttons, int defaultOption) {
		// Headless calls never block: the default option is returned as the user's answer. Without
		// a dialog listener, -1 signals that no choice was made.
		if (isHeadless())
			return defaultOption;

		if (dialogListener != null)
			return dialogListener.showDialog(title, message, detail, kind, buttons, defaultOption);

		return -1;
	}

	/**
	 * Opens a dialog with a checkbox.
	 *
	 * @param title           The title of the dialog.
	 * @param message         The message of the dialog.
	 * @param detail          The detail of the dialog.
	 * @param checkboxMessage The checkbox message.
	 * @param kind            The kind of dialog.
	 * @param buttons         The buttons for the dialog.
	 * @param defaultOption   The index of the default button.
	 * @return An array with the button chosen by the user ([0]) and the status of the checkbox ([1]).
	 *         Return {-1,-1} if there is no dialog listener.
	 */
	public static int[] openDialogWithCheckbox(String title, String message, String detail, String checkboxMessage,
			int kind, String[] buttons, int defaultOption) {
		// In headless mode the checkbox state is -1, since no box was shown.
		if (isHeadless())
			return new int[] {defaultOption, -1};

		if (dialogListener != null)
			return dialogListener.showDialogWithCheckbox(title, message, detail, checkboxMessage, kind, buttons, defaultOption);

		return new int[] {-1, -1};
	}

	/**
	 * Opens an error dialog.
	 * 
	 * @param title The title for the error dialog.
	 * @param message The message for the error dialog.
	 */
	public static void openError(String title, String message) {
		if (isHeadless())
			return;

		if (dialogListener != null)
			dialogListener.showError(title, message);
	}

	/**
	 * Opens an information dialog.
	 * 
	 * @param title The title for the information dialog.
	 * @param message The message for the information dialog.
	 */
	public static void openInformation(String title, String message) {
		if (isHeadless())
			return;

		if (dialogListener != null)
			dialogListener.showInformation(title, message);
	}

	/**
	 * Opens a question dialog.
	 *
	 * @param title The title for the question dialog.
	 * @param message The message for the question dialog.
	 *
	 * @return {@code true} if user answered yes, {@code false}
	 *         otherwise. In headless mode always returns {@code true}.
	 */
	public static boolean openQuestion(String title, String message) {
		return openQuestion(title, message, false);
	}

	/**
	 * Opens a question dialog.
	 *
	 * @param title The title for the question dialog.
	 * @param message The message for the question dialog.
	 * @param hasCancel Button cancel visibility indicator.
	 *
	 * @return {@code true} if user answered yes, {@code false}
	 *         otherwise. In headless mode always returns {@code true}.
	 */
	public static boolean openQuestion(String title, String message, boolean hasCancel) {
		// Headless mode and a missing listener both answer yes, so callers proceed without
		// confirmation.
		if (isHeadless())
			return true;

		if (dialogListener != null)
			return dialogListener.showQuestion(title, message, hasCancel);

		return true;
	}

	/**
	 * Opens a question dialog with a "do not show again option".
	 *
	 * @param title The title for the question dialog.
	 * @param message The message for the question dialog.
	 *
	 * @return A boolean array:
	 * 	        [0] - {@code true} if user answered yes, {@code false} otherwise.
	 * 	        [1] - {@code true} if the "do not show again" option was selected, {@code false} otherwise.
	 * 	    In headless mode always returns {@code true} for [0].
	 */
	public static boolean[] openDontShowAgainQuestion(String title, String message) {
		if (isHeadless())
			return new boolean[] {true, false};

		if (dialogListener != null)
			return dialogListener.showDontShowAgainQuestion(title, message);

		// Without a listener the answer is yes with "do not show again" unselected, matching
		// headless mode.
		return new boolean[] {true, false};
	}

	/**
	 * Answers whether the current platform is Linux.
	 * 
	 * @return {@code true} if the current platform is Linux, {@code false} otherwise.
	 */
	public static boolean isLinux() {
		// Substring match on the upper-cased os.name, e.g. "Mac OS X" contains "MAC OS" and
		// "Windows 10" contains "WINDOWS".
		if (System.getProperty(PROPERTY_NAME).toUpperCase().indexOf(PLATFORM_LINUX) != -1)
			return true;
		else
			return false;
	}
	
	/**
	 * Answers whether the current platform is MAC.
	 * 
	 * @return {@code true} if the current platform is MAC, {@code false} otherwise.
	 */
	public static boolean isMACOS() {
		if (System.getProperty(PROPERTY_NAME).toUpperCase().indexOf(PLATFORM_MACOS) != -1)
			return true;
		else
			return false;
	}

	/**
	 * Answers whether the current platform is Windows.
	 * 
	 * @return {@code true} if the current platform is Windows, {@code false} otherwise.
	 */
	public static boolean isWindows() {
		if (System.getProperty(PROPERTY_NAME).toUpperCase().indexOf(PLATFORM_WINDOWS) != -1)
			return true;
		else
			return false;
	}

	/**
	 * Sets whether or not the addon is in debug mode.
	 * 
	 * @param debugging Enable/disable debug mode.
	 */
	public static void setDebugging(boolean debugging) {
		isDebugging = debugging;
	}

	/**
	 * Returns wether the addon is in debug mode.
	 * 
	 * @return {@code true} if the addon is in debug mode, {@code false} otherwise.
	 */
	public static boolean isDebugging() {
		return isDebugging;
	}

	/**
	 * Prints the given message if the debugging mode is enabled.
	 * 
	 * @param message The message to print if debugging.
	 */
	public static void debugPrint(String message) {
		if (isDebugging)
			System.out.println(message);
	}

	/**
	 * Returns whether the addon is executing in headless mode.
	 * In headless mode, all dialogs are disabled and user is not
	 * queried.
	 * 
	 * @return {@code true} if the addon is executing in headless mode,
	 *         {@code false} otherwise.
	 */
	public static boolean isHeadless() {
		// A set headless logger is what turns headless mode on; setting it to null turns it off.
		if (headlessLogger != null)
			return true;

		// If none of the loggers is set, the addon is not headless.
		return false;
	}

	/**
	 * Sets the headless mode logger.
	 *
	 * @param headlessLogger The headless logger.
	 */
	public static void setHeadlessLogger(HeadlessLoggerInterface headlessLogger) {
		XBeeAddon.headlessLogger = headlessLogger;
	}

	/**
	 * Returns the headless mode logger.
	 *
	 * @return {@code HeadlessLoggerInterface} The headless logger.
	 */
	public static HeadlessLoggerInterface getHeadlessLogger() {
		return headlessLogger;
	}

	/**
	 * Returns a list of serial ports available in this OS.
	 * 
	 * @return A list with the serial ports available.
	 */
	public static ArrayList<XBee.PortInfo> getLinuxPorts() {
		ArrayList<XBee.PortInfo> result = new ArrayList<XBee.PortInfo>();

		// Off Linux the result is an empty list, never null.
		if (!isLinux())
			return result;

		try {
			String[] parameters = LINUX_PORTS_COMMAND_ARGS.toArray(new String[LINUX_PORTS_COMMAND_ARGS.size()]);
			Process process = Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", LINUX_PORTS_COMMAND + " " + String.join(" ", parameters)});
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));

			String input = null;
			Pattern pattern = Pattern.compile(LINUX_PORT_PATTERN);

			try {
				while ((input = in.readLine()) != null) {
					Matcher matcher = pattern.matcher(input);
					// Each port is taken once, and only if its node still exists under /dev, since the
					// kernel log can name devices that are gone.
					if (matcher.matches() && 
							!isLinuxPortContained(LINUX_DEV_DIR + matcher.group(2), result) &&
							linuxPortExists(LINUX_DEV_DIR + matcher.group(2)))
						result.add(new XBee.PortInfo(LINUX_DEV_DIR + matcher.group(2)));
				}
			} finally {
				in.close();
				process.destroy();
			}
		} catch (IOException e) {
			// On an I/O failure the /dev scan below still looks for ports.
			e.printStackTrace();
		}

		// The /dev scan is a fallback used only when the command yielded no port. Its names
		// come from the directory listing itself, so no existence check is made there.
		if (result.size() > 0)
			return result;

		File dir = new File(LINUX_DEV_DIR);
		if (dir.exists()) {
			String[] files = dir.list();

			for (int i = 0; i < files.length; i++) {
				Pattern pattern = Pattern.compile(LINUX_PORT_PATTERN);
				Matcher matcher = pattern.matcher(files[i]);

				if (matcher.matches() && !isLinuxPortContained(LINUX_DEV_DIR + files[i], result))
					result.add(new XBee.PortInfo(LINUX_DEV_DIR + files[i]));
			}
		}

		return result;
	}

	private static boolean isLinuxPortContained(String portName, ArrayList<XBee.PortInfo> portList) {
		for (XBee.PortInfo port : portList) {
			if (port.getPortName().equals(portName))
				return true;
		}

		return false;
	}

	private static boolean linuxPortExists(String portName) {
		File file = new File(portName);
		return file.exists();
	}

	/**
	 * Returns whether or not the given firmware is a Cellular local firmware.
	 *
	 * @param firmware The XBeeFirmware to check.
	 *
	 * @return {@code True} if it is a XBee Cellular local firmware, {@code false} otherwise.
	 */
	public static boolean isCellularFirmware(XBeeFirmware firmware) {
		if (firmware == null)
			return false;

		String hw = firmware.getHardwareVersion();
		// The hardware version is hex with an optional "0x"/"0X" prefix, e.g. "0x1F" and "1F" both
		// give 31. An unparseable value yields false.
		if (hw.toLowerCase().startsWith("0x"))
			hw = hw.substring(2);

		HardwareVersion hv = null;
		try {
			hv = HardwareVersion.get(Integer.parseInt(hw, 16));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return false;
		}
		XBeeProtocol protocol = XBeeProtocol.determineProtocol(hv, firmware.getFirmwareVersion());

		if (protocol == XBeeProtocol.CELLULAR)
			return true;

		return false;
	}

	/**
	 * Returns the XBee 3 bootloader type for the given firmware.
	 *
	 * @param firmware The XBeeFirmware.
	 *
	 * @return The XBee 3 bootloader type, {@code null} if the firmware is not
	 *         a XBee 3 device.
	 */
	public static XBee3BootloaderType getBootloaderType(XBeeFirmware firmware) {
		if (firmware == null)
			return null;

		String hv = firmware.getHardwareVersion();
		// Same hex parsing as isCellularFirmware. An unparseable value yields null.
		if (hv.toLowerCase().startsWith("0x"))
			hv = hv.substring(2);

		int hardwareVersion = 0;
		try {
			hardwareVersion = Integer.parseInt(hv, 16);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return null;
		}

		// Non-XBee 3 hardware returns null here, so every value reaching the checks below is in
		// the isXBee3Device list.
		if (!isXBee3Device(hardwareVersion))
			return null;

		// Cellular models are checked first and the RR pair next. Any other XBee 3 hardware, such
		// as the DigiMesh LR and XR models, falls through to RF.
		if (hardwareVersion == HardwareVersionEnum.CELLULAR_3_CAT1_LTE_ATT.getValue() ||
				hardwareVersion == HardwareVersionEnum.CELLULAR_3_LTE_M_ATT.getValue() ||
				hardwareVersion == HardwareVersionEnum.CELLULAR_3_CAT1_LTE_VERIZON.getValue() ||
				hardwareVersion == HardwareVersionEnum.CELLULAR_3_LTE_M_TELIT.getValue() ||
				hardwareVersion == HardwareVersionEnum.CELLULAR_3_CAT1_GLOBAL.getValue() ||
				hardwareVersion == HardwareVersionEnum.CELLULAR_3_CAT1_NA.getValue() ||
				hardwareVersion == HardwareVersionEnum.CELLULAR_3_LTE_M_LOW_POWER.getValue() ||
				hardwareVersion == HardwareVersionEnum.CELLULAR_3_CAT4_GLOBAL.getValue() ||
				hardwareVersion == HardwareVersionEnum.CELLULAR_3_CAT4_NA.getValue())
			return XBee3BootloaderType.CELL;

		if (hardwareVersion == HardwareVersionEnum.XBEE3_96K.getValue() ||
				hardwareVersion == HardwareVersionEnum.XBEE_RR_TH.getValue())
			return XBee3BootloaderType.RR;

		return XBee3BootloaderType.RF;
	}

	/**
	 * Returns whether the provided hardware version corresponds to any
	 * supported XBee 3 device.
	 * 
	 * @param hardwareVersion The hardware version to compare.
	 * 
	 * @return {@code true} if the hardware version matches one XBee 3
	 *         supported device, {@code false} otherwise.
	 */
	public static boolean isXBee3Device(int hardwareVersion) {
		// This list is the single XBee 3 gate in this class. New XBee 3 hardware must be added
		// here, and in getBootloaderType unless it is an RF type. Otherwise it is treated as
		// non-XBee 3 by the bootloader and firmware update checks too.
		if (hardwareVersion != HardwareVersionEnum.XBEE3_MICRO_SMT.getValue() &&
				hardwareVersion != HardwareVersionEnum.XBEE3_TH.getValue() &&
				hardwareVersion != HardwareVersionEnum.XBEE3_RESERVED.getValue() &&
				hardwareVersion != HardwareVersionEnum.CELLULAR_3_CAT1_LTE_ATT.getValue() &&
				hardwareVersion != HardwareVersionEnum.CELLULAR_3_LTE_M_ATT.getValue() &&
				hardwareVersion != HardwareVersionEnum.CELLULAR_3_CAT1_LTE_VERIZON.getValue() &&
				hardwareVersion != HardwareVersionEnum.CELLULAR_3_LTE_M_TELIT.getValue() &&
				hardwareVersion != HardwareVersionEnum.CELLULAR_3_CAT1_GLOBAL.getValue() &&
				hardwareVersion != HardwareVersionEnum.CELLULAR_3_CAT1_NA.getValue() &&
				hardwareVersion != HardwareVersionEnum.CELLULAR_3_LTE_M_LOW_POWER.getValue() &&
				hardwareVersion != HardwareVersionEnum.XBEE3_DM_LR.getValue() &&
				hardwareVersion != HardwareVersionEnum.XBEE3_DM_LR_868.getValue() &&
				hardwareVersion != HardwareVersionEnum.XBEE3_96K.getValue() &&
				hardwareVersion != HardwareVersionEnum.XBEE_RR_TH.getValue() &&
				hardwareVersion != HardwareVersionEnum.CELLULAR_3_CAT4_GLOBAL.getValue() &&
				hardwareVersion != HardwareVersionEnum.CELLULAR_3_CAT4_NA.getValue() &&
				hardwareVersion != HardwareVersionEnum.XBEE3_XR_900_TH.getValue() &&
				hardwareVersion != HardwareVersionEnum.XBEE3_XR_868_TH.getValue())
			return false;

		return true;
	}

	/**
	 * Returns whether or not the application is running from XCTU or XBee Studio.
	 * 
	 * @return {@code true} if the application is running from XCTU or XBee Studio,
	 *         {@code false} otherwise.
	 */
	public static boolean isXCTUDerived() {
		IProduct product = Platform.getProduct();
		// Platform.getProduct() can return null; that case counts as neither product.
		if (product != null && (product.getId().equals(XCTU_ID) || product.getId().equals(XBEE_STUDIO_ID)))
			return true;

		return false;
	}

	/**
	 * Returns whether or not the application is running from XBee Studio.
	 * 
	 * @return {@code true} if the application is running from XBee Studio,
	 *         {@code false} otherwise.
	 */
	public static boolean isXBeeStudioDerived() {
		IProduct product = Platform.getProduct();
		if (product != null && product.getId().equals(XBEE_STUDIO_ID))
			return true;

		return false;
	}

	/**
	 * Sets the application serial error preference listener.
	 *
	 * @param listener The serial error preference listener.
	 */
	public static void setSerialErrorPreferenceListener(ISerialErrorPreferenceListener listener) {
		serialErrorPreferenceListener = listener;
	}

	/**
	 * Sets the 'Serial error occurred' preference value.
	 *
	 * @param value {@code true} to set the preference to true, {@code false} to set it to false.
	 */
	public static void setSerialErrorPreference(boolean value) {
		// Without a listener the value is dropped.
		if (serialErrorPreferenceListener != null)
			serialErrorPreferenceListener.setSerialErrorOccurredPreference(value);
	}

	/**
	 * Returns whether firmware update is supported for the given {@code XBeeDevice}.
	 *
	 * @param device The {@code XBeeDevice} to check.
	 *
	 * @return {@code true} if firmware update is supported for the given {@code XBeeDevice},
	 *         {@code false} otherwise.
	 */
	public static boolean isFirmwareUpdateSupported(XBeeDevice device) {
		// Only check for the remote devices.
		if(device.isRemote()) {
			// Firmware update requires...
			//  - Local is not in AT mode.
			XBeeDevice module = (XBeeDevice)device.getXBeeInterface();
			if(module.getMode() == XBeeMode.AT)
				return false;

			//  - Remote and local have the same protocol.
			XBeeProtocol protocol = device.getXBeeProtocol();
			XBeeProtocol moduleProtocol = module.getXBeeProtocol();
			if (moduleProtocol != protocol)
				return false;

			//  - Hardware versions of both remote and local are known.
			if (module.getHardwareVersion() == null || device.getHardwareVersion() == null)
				return false;
			// hwMode is the local module's hardware version and rmHwMode the remote's. The cases
			// below test both, and XBee 3 checks apply to the remote only.
			int hwMode = module.getHardwareVersion().getValue();
			int rmHwMode = device.getHardwareVersion().getValue();

			int rmFirmwareVersion = 0;
			try {
				// The remote firmware version is read as hex, e.g. "3012" gives 0x3012 (12306). A
				// value that does not parse makes the update unsupported.
				rmFirmwareVersion = Integer.parseInt(device.getFirmwareVersion(), 16);
			} catch (NumberFormatException e) {
				return false;
			}

			int[] buildVersion = AbstractFirmwareUpdater.toBootloaderVersion(device.getBootloaderVersion());
			int[] destructiveBootloaderVersion = AbstractFirmwareUpdater.DESTRUCTIVE_BOOTLOADER_VERSION;

			// Both protocols are equal at this point, so switching on the local one also covers
			// the remote.
			switch (moduleProtocol) {
			case ZIGBEE:
				// ZigBee rejects only an XBee 3 remote whose firmware version parsed to zero or
				// below.
				if (isXBee3Device(rmHwMode) && rmFirmwareVersion <= 0)
					return false;

				break;
			case RAW_802_15_4:
				if (hwMode == HardwareVersionEnum.XB24_AXX_XX.getValue() || hwMode == HardwareVersionEnum.XBP24_AXX_XX.getValue() ||
				    rmHwMode == HardwareVersionEnum.XB24_AXX_XX.getValue() || rmHwMode == HardwareVersionEnum.XBP24_AXX_XX.getValue() ||
					(isXBee3Device(rmHwMode) && buildVersion != null && AbstractFirmwareUpdater.compareBootloaderVersions(destructiveBootloaderVersion, buildVersion) < 2) ||
					(isXBee3Device(rmHwMode) && rmFirmwareVersion <= XB3_802_OTA_MIN_VERSION)) {
					return false;
				}

				break;
			case DIGI_MESH:
				if (hwMode == HardwareVersionEnum.XB24_AXX_XX.getValue() || hwMode == HardwareVersionEnum.XBP24_AXX_XX.getValue() ||
				    hwMode == HardwareVersionEnum.XBP09_DXIX_XXX.getValue() ||
				    rmHwMode == HardwareVersionEnum.XB24_AXX_XX.getValue() || rmHwMode == HardwareVersionEnum.XBP24_AXX_XX.getValue() ||
				    rmHwMode == HardwareVersionEnum.XBP09_DXIX_XXX.getValue() ||
					(isXBee3Device(rmHwMode) && buildVersion != null && AbstractFirmwareUpdater.compareBootloaderVersions(destructiveBootloaderVersion, buildVersion) < 2) ||
					(isXBee3Device(rmHwMode) && rmFirmwareVersion <= XB3_DM_OTA_MIN_VERSION)) {
					return false;
				}

				break;
			case XTEND:
			case XTEND_DM:
				// XTend cases check only the local hardware.
				if (hwMode == HardwareVersionEnum.XT09_XXX.getValue() || hwMode == HardwareVersionEnum.XT09B_XXX.getValue())
					return false;

				break;
			default:
				break;
			}
		}

		// Local devices, and remotes that pass every check, are reported as supported.
		return true;
	}

	/**
	 * Sets the preferences listener used to get preferences values.
	 *
	 * @param listener The preferences listener.
	 */
	public static void setPreferencesListener(IPreferencesListener listener) {
		preferencesListener = listener;
	}

	/**
	 * Returns the preferences listener used to get preferences values.
	 *
	 * @return The preferences listener.
	 */
	public static IPreferencesListener getPreferencesListener() {
		return preferencesListener;
	}

	/**
	 * Returns the FTP connection manager to launch and handle FTP connections.
	 *
	 * @return The FTP connection manager.
	 */
	public static FtpConnectionManager getFtpConnectionManager() {
		// Created on first request and reused afterwards.
		if (ftpConnectionManager == null)
			ftpConnectionManager = new FtpConnectionManager();

		return ftpConnectionManager;
	}

	/**
	 * Returns the available cellular firmware versions for the given
	 * {@code XBeeFirmware} and optionally {@code XBeeDevice}.
	 * <p>
	 * This method will only check previously downloaded files in the firmware
	 * folder, or the online repo if its connection is already initialized. Use
	 * {@code getAvailableModemVersions(XBeeFirmware, XBeeDevice, boolean)}
	 * to initialize the online repo connection.
	 * </p>
	 *
	 * @param firmware The {@code XBeeFirmware} to retrieve available cellular firmware
	 *                 files for.
	 * @param device   The {@code XBeeDevice} to retrieve compatible cellular firmwares for.
	 *
	 * @return The list of cellular firmware versions available for {@code firmware}.
	 *
	 * @see #getAvailableModemVersions(XBeeFirmware, XBeeDevice, boolean)
	 */
	public static String[] getAvailableModemVersions(XBeeFirmware firmware, XBeeDevice device) {
		return getAvailableModemVersions(firmware, device, false);
	}

	/**
	 * Returns the available cellular firmware versions for the given
	 * {@code XBeeFirmware} and optionally {@code XBeeDevice}.
	 *
	 * @param firmware         The {@code XBeeFirmware} to retrieve available cellular firmware
	 *                         files for.
	 * @param device           The {@code XBeeDevice} to retrieve compatible cellular firmwares for.
	 * @param requestOnlineApi Whether or not to connect to the online repo to check for more
	 *                         files.
	 *
	 * @return The list of cellular firmware versions available for {@code firmware}.
	 *
	 * @see #getAvailableModemVersions(XBeeFirmware, XBeeDevice)
	 */
	public static String[] getAvailableModemVersions(XBeeFirmware firmware, XBeeDevice device, boolean requestOnlineApi) {
		List<String> versions = new ArrayList<>();

		// Validate firmware type.
		if (!isCellularFirmware(firmware))
			return sortModemVersions(versions);

		// Check already downloaded files.
		List<File> downloadedModemFirmwareFiles = getDownloadedModemFirmwareFiles(firmware);
		for (File modemFirmwareFile : downloadedModemFirmwareFiles) {
			// Keeps the text before the last dot and drops "fw_", e.g. "fw_1.2.3.bin" gives
			// "1.2.3".
			String modemVersion =  modemFirmwareFile.getName().substring(0,  modemFirmwareFile.getName().lastIndexOf("."));
			if(modemVersion.startsWith("fw_"))
				modemVersion = modemVersion.substring("fw_".length());

			// Duplicates are skipped. When a device is given, incompatible versions are skipped
			// too.
			if(!versions.contains(modemVersion) && isModemVersionCompatible(modemVersion, firmware, device))
				versions.add(modemVersion);
		}

		final FtpConnectionManager ftpConnectionManager = XBeeAddon.getFtpConnectionManager();
		// The online repo is consulted only if its connection already exists or requestOnlineApi
		// is set. A failed init returns just the local versions.
		if (!ftpConnectionManager.isConnectionInitialized(firmware)) {
			if (!requestOnlineApi)
				return sortModemVersions(versions);

			try {
				ftpConnectionManager.initConnection(firmware, null);
			} catch (Exception e) {
				if (XBeeAddon.isDebugging())
					e.printStackTrace();
				return sortModemVersions(versions);
			}
		}

		String[] firmwareVersionsAvailable = ftpConnectionManager.getFileNames(firmware);
		for (String fileName : firmwareVersionsAvailable) {
			// Repo names are compared and added as returned, without the "fw_" and extension
			// handling applied to local files.
			if (!versions.contains(fileName) && isModemVersionCompatible(fileName, firmware, device))
				versions.add(fileName);
		}

		return sortModemVersions(versions);
	}

	/**
	 * Returns the downloaded cellular firmware files for the given {@code XBeeFirmware}
	 * containing the Cellular Modem firmware.
	 *
	 * @param firmware The {@code XBeeFirmware} to retrieve downloaded cellular firmware
	 *                 files for.
	 *
	 * @return The downloaded cellular firmware files.
	 */
	private static List<File> getDownloadedModemFirmwareFiles(XBeeFirmware firmware) {
		List<File> downloadedModemFiles = new ArrayList<>();

		// Modem files are looked for in the folder holding the firmware's definition file.
		File definitionFile = new File(firmware.getDefinitionFileLocation());
		File modemFirmwareFolder = definitionFile.getParentFile();
		for (File file : FileUtils.listFiles(modemFirmwareFolder, null)) {
			if (file.isDirectory())
				continue;
			// Only files directly inside that folder count; entries from subfolders are skipped.
			if (!file.getParent().equals(modemFirmwareFolder.getPath()))
				continue;
			String fileName = file.getName();
			if (fileName.startsWith("fw_"))
				fileName = fileName.substring("fw_".length());
			if (fileName.lastIndexOf(".") < 0)
				continue;

			String version = fileName.substring(0, fileName.lastIndexOf("."));
			// Precedence groups this as (regex mode and regex match) or exact match, so an exact
			// string match is accepted in either mode. The tested name has had "fw_" and the text
			// from the last dot removed.
			if (firmware.isModemVersionInRegexFormat() && version.matches(firmware.getModemVersion())
					|| firmware.getModemVersion().equals(version))
				downloadedModemFiles.add(file);
		}
		return downloadedModemFiles;
	}

	/**
	 * Sorts the given list of modem versions, with the highest version number going
	 * first.
	 *
	 * @param versions The list of versions to sort.
	 *
	 * @return The array of versions sorted, or an empty array if the given list is
	 *         empty or {@code null}.
	 */
	private static String[] sortModemVersions(List<String> versions) {
		// Null or empty input gives an empty array, never null, so callers can iterate directly.
		if (versions == null || versions.isEmpty())
			return new String[0];

		// Numeric parts are compared as numbers, then the order is reversed, so the highest version
		// comes first, e.g. "2.10" before "2.9".
		Collections.sort(versions, new Comparator<String>() {
			@Override
			public int compare(String v1, String v2) {
				return compareVersions(v1, v2);
			}
		});
		Collections.reverse(versions);
		return versions.toArray(new String[versions.size()]);
	}

	private static int compareVersions(String v1, String v2) {
		String[] c1 = v1.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");
		String[] c2 = v2.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");
		for (int i = 0; i < c1.length && i < c2.length; i++) {
			int c = c1[i].matches("\\d+") && c2[i].matches("\\d+")
					? new BigInteger(c1[i]).compareTo(new BigInteger(c2[i])) : c1[i].compareTo(c2[i]);
			if (c != 0)
				return c;
		}
		return c1.length != c2.length ? Integer.compare(c1.length, c2.length) : v1.compareTo(v2);
	}

	/**
	 * Verifies the compatibility between the given modem firmware version and the
	 * given {@code XBeeFirmware} and {@code XBeeDevice}.
	 *
	 * @param version  The modem firmware version to check compatibility.
	 * @param firmware The {@code XBeeFirmware} containing the modem firmware.
	 * @param device   The {@code XBeeDevice} to check compatibility.
	 *
	 * @return {@code true} if the given modem firmware version is compatible with
	 *         {@code XBeeFirmware} and {@code XBeeDevice}, {@code false} otherwise.
	 */
	public static boolean isModemVersionCompatible(String version, XBeeFirmware firmware, XBeeDevice device) {
		// Without a device there is nothing to compare, so every version counts as compatible. A
		// version with no file info is also accepted.
		if (device == null)
			return true;
		for (ModemFileInfo modemFileInfo : firmware.getModemFileInfos()) {
			if (modemFileInfo.getFileName().equals(version)) {
				int compatibilityNumber = modemFileInfo.getCompatibilityNumber();
				// A compatibility number of 0 means the file sets no limit. Otherwise the device's
				// number must not exceed it, e.g. a file with 5 accepts a device with 3 and
				// rejects one with 6. Only the first entry with the matching name is checked.
				if (compatibilityNumber != 0)
					return device.getCompatibilityNumber() <= compatibilityNumber;
				break;
			}
		}
		return true;
	}
}
