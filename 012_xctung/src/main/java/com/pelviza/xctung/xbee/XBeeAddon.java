package com.pelviza.xctung.xbee;

import com.pelviza.xbee.XBee.PortInfo;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.HardwareVersion;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.listeners.IDialogListener;
import com.pelviza.xctung.xbee.listeners.IPreferencesListener;
import com.pelviza.xctung.xbee.listeners.ISerialErrorPreferenceListener;
import com.pelviza.xctung.xbee.models.HeadlessLoggerInterface;
import com.pelviza.xctung.xbee.operations.AbstractFirmwareUpdater;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;

/**
 * This class controls the activation of the bundle and creates
 * the one and only singleton object of the addon
 * 
 */
public class XBeeAddon {
	
	public static final String ADDON_ID = "com.pelviza.xctung.xbee";
	
	public static final String LINUX_DEV_DIR = "/dev/";
	/**
	 * Group 2 is the bare port name, e.g. a line "usb 1-1: ... attached to ttyUSB0" gives
	 * "ttyUSB0". Because group 1 is greedy, only the last tty name on a line is captured.
	 */
	public static final String LINUX_PORT_PATTERN = "(.*)(ttyUSB[0-9]+|ttyS[0-9]+|ttyACM[0-9]+)(.*)";
	public static final String LINUX_PORTS_COMMAND = "dmesg";
	public static final ArrayList<String> LINUX_PORTS_COMMAND_ARGS = new ArrayList<String>();
	static {
		LINUX_PORTS_COMMAND_ARGS.add("|");
		LINUX_PORTS_COMMAND_ARGS.add("grep");
		LINUX_PORTS_COMMAND_ARGS.add("tty");
	}
	
	public static final int DEFAULT_PREF_MODEM_INIT_TIMEOUT
		= 60000;
	public static final int DEFAULT_PREF_MODEM_FW_UPDATE_TIMEOUT
		= 120000;
	public static final boolean DEFAULT_PREF_SHOW_WARNING_MODEM_USB_DRIVER
		= false;
	
	// The shared instance
	private static XBeeAddon instance;
	
	// Logger instance for XCTU Headless.
	private static HeadlessLoggerInterface headlessLogger = null;
	
	// Listener for dialogs interaction
	private static IDialogListener dialogListener = null;
	
	// Listener for the serial error dialog preference
	private static ISerialErrorPreferenceListener serialErrorPreferenceListener = null;
	
	private static XBeeConnectionsManager connectionsManager = null;
	
	private static boolean debugging = false;
	
	/**
	 * The constructor
	 */
	public XBeeAddon() {}

	/**
	 * Initializes the addon and stores it as the shared instance.
	 */
	public void init() {
		// The shared instance is set only here, so getDefault() returns null until init() has run
		// and again after destroy().
		instance = this;

		System.getProperties();
	}

	/**
	 * Shuts down the connections manager, if any, and clears the shared instance.
	 */
	public void destroy() {
		// Forces disconnection of every tracked device and clears all connection listeners before
		// the shared instance is dropped.
		if (connectionsManager != null)
			connectionsManager.shutdown(true);
		instance = null;
	}

	/**
	 * Returns the shared instance.
	 *
	 * @return The shared instance.
	 */
	public static XBeeAddon getDefault() {
		return instance;
	}
	
	/**
	 * Set the dialog listener to show dialogs.
	 *
	 * @param listener The IDialogListener object.
	 */
	public static void setDialogListener(IDialogListener listener) {
		dialogListener = listener;
	}
	
	/**
	 * Returns the shared {@code XBeeConnectionsManager} instance. This is a hub
	 * that is used to be aware of the {@code XBee} devices connected to the
	 * computer.
	 * 
	 * @return The shared {@code XBeeConnectionsManager} instance.
	 */
	public static XBeeConnectionsManager getXBeeConnectionsManager() {
		// Created on first request and kept until the class is unloaded; destroy() shuts it down
		// but does not clear this reference.
		if (connectionsManager == null)
			connectionsManager = new XBeeConnectionsManager();
		
		return connectionsManager;
	}
	
	/**
	 * Open a user question dialog.
	 *
	 * @param title The dialog title.
	 * @param message The dialog message.
	 * @param details Additional information about the message.
	 * @param dialogType The dialog type (information, question, error).
	 * @param buttonLabels The list of button labels.
	 * @param defaultButtonId The default button's identifier.
	 * @return The id of the button that was pressed to close the dialog.
	 *
	 * @see #setDialogListener(IDialogListener).
	 */
	public static int openDialog(final String title, final String message, final String details, final int dialogType, final String[] buttonLabels, final int defaultButtonId) {
		// If running in headless mode, return the default button.
		if (XBeeAddon.isHeadless())
			return defaultButtonId;
		
		// Open the dialog.
		if (dialogListener != null)
			return dialogListener.showDialog(title, message, details, dialogType, buttonLabels, defaultButtonId);
		
		// Without a dialog listener no dialog is shown and -1 is returned, a value no button
		// identifier is expected to use.
		return -1;
	}
	
	/**
	 * Open a user question dialog with checkbox.
	 * 
	 * @param title The dialog title.
	 * @param message The dialog message.
	 * @param details Additional information about the message.
	 * @param checkboxText The check box text.
	 * @param dialogType The dialog type (information, question, error).
	 * @param buttonLabels The list of button labels.
	 * @param defaultButtonId The default button's identifier.
	 * @return The id of the button that was pressed to close the dialog.
	 *
	 * @see #setDialogListener(IDialogListener).
	 */
	public static int[] openDialogWithCheckbox(final String title, final String message, final String details, final String checkboxText, final int dialogType, final String[] buttonLabels, final int defaultButtonId) {
		// If running in headless mode, return the default button.
		if (XBeeAddon.isHeadless())
			return new int[]{defaultButtonId, -1};
		
		// Open the dialog.
		if (dialogListener != null)
			return dialogListener.showDialogWithCheckbox(title, message, details, checkboxText, dialogType, buttonLabels, defaultButtonId);
		
		// Without a dialog listener both the button and the checkbox result are reported as -1.
		return new int[]{-1, -1};
	}

	/**
	 * Open a user error dialog.
	 *
	 * @param title The dialog title.
	 * @param message The dialog message.
	 *
	 * @see #setDialogListener(IDialogListener).
	 */
	public static void openError(final String title, final String message) {
		// If running in headless mode, exit.
		if (XBeeAddon.isHeadless())
			return;
		
		// Open the dialog.
		if (dialogListener != null)
			dialogListener.showError(title, message);
	}

	/**
	 * Open a user information dialog.
	 *
	 * @param title The dialog title.
	 * @param message The dialog message.
	 *
	 * @see #setDialogListener(IDialogListener).
	 */
	public static void openInformation(final String title, final String message) {
		// If running in headless mode, exit.
		if (XBeeAddon.isHeadless())
			return;
		
		// Open the dialog.
		if (dialogListener != null)
			dialogListener.showInformation(title, message);
	}
	
	/**
	 * Open a yes/no user question dialog.
	 *
	 * @param title The dialog title.
	 * @param message The dialog message.
	 * @return {@code true} if the user pressed Yes button, {@code false} if 
	 *         the user pressed No button.
	 *
	 * @see #openQuestion(String, String, boolean).
	 */
	public static boolean openQuestion(final String title, final String message) {
		return XBeeAddon.openQuestion(title, message, false);
	}
	
	/**
	 * Open a yes/no user question dialog.
	 *
	 * @param title The dialog title.
	 * @param message The dialog message.
	 * @param showDonNotShowAgainCheckbox Flag to indicate whether or not the show the checkbox to 
	 *                 allow the user to avoid showing again the dialog.
	 * @return {@code true} if the user pressed Yes button, {@code false} if 
	 *         the user pressed No button.
	 *
	 * @see #setDialogListener(IDialogListener).
	 */
	public static boolean openQuestion(final String title, final String message, final boolean showDonNotShowAgainCheckbox) {
		// If running in headless mode, answer Yes.
		if (XBeeAddon.isHeadless())
			return true;
		
		// Open the dialog.
		if (dialogListener != null)
			return dialogListener.showQuestion(title, message, showDonNotShowAgainCheckbox);
		// With no dialog listener the question is answered Yes, the same as in headless mode.
		return true;
	}
	
	/**
	 * Opens a yes/no question dialog.
	 * 
	 * @param title The dialog title.
	 * @param message The dialog message.
	 * 
	 * @return Results of the dialog if the user checked the 'Don't ask me again' option 
	 *         and if the pressed answer is Yes. The first position of the array 
	 *         stores whether the user pressed 'Yes' or 'No', and the second position 
	 *         whether the user set automatic updating preferences.
	 */
	public static boolean[] openDontShowAgainQuestion(String title, String message) {
		// If running in headless mode, answer Yes.
		if (XBeeAddon.isHeadless())
			return new boolean[]{true, false};
				
		// Open the dialog.
		if (dialogListener != null)
			return dialogListener.showDontShowAgainQuestion(title, message);
		
		// With no dialog listener the answer is Yes with the "don't ask again" flag unset, the
		// same as in headless mode.
		return new boolean[]{true, false};
	}

	/**
	 * Opens a dialog asking, before performing an update through USB, to 
	 * verify that the XBee is connected through USB and to activate the 
	 * bootloader mode.
	 * 
	 * @return {@code true}, if the user checked the 'Don't ask me again' option 
	 *         and pressed the 'OK' button. {@code false}, otherwise.
	 */
	public static boolean openModemUpdateUsbDialog(boolean showDonNotShowAgainCheckbox) {
		// Unlike the other dialog helpers, this does not check headless mode, so a registered
		// listener is asked even when a headless logger is set. Without a listener it returns
		// true.
		if (dialogListener != null)
			return dialogListener.showModemUpdateUsbDialog(showDonNotShowAgainCheckbox);
		
		return true;
	}
	
	/**
	 * Returns whether or not User is working on Linux platform.
	 * 
	 * @return {@code true} if User is working on Linux, {@code false} otherwise.
	 */
	public static boolean isLinux() {
		// Case-insensitive substring test on "os.name", e.g. "Linux" becomes "LINUX" and matches.
		if (System.getProperty("os.name").toUpperCase().indexOf("LINUX") != -1)
			return true;
		return false;
	}
	
	/**
	 * Returns whether or not User is working on MacOS platform.
	 * 
	 * @return {@code true} if User is working on MacOS, {@code false} otherwise.
	 */
	public static boolean isMACOS() {
		// Matches names such as "Mac OS X" after upper-casing.
		if (System.getProperty("os.name").toUpperCase().indexOf("MAC OS") != -1)
			return true;
		return false;
	}

	/**
	 * Returns whether or not User is working on Windows platform.
	 * 
	 * @return {@code true} if User is working on Windows, {@code false} otherwise.
	 */
	public static boolean isWindows() {
		if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1)
			return true;
		return false;
	}
	
	/**
	 * Sets whether or not the debugging mode is enabled.
	 * 
	 * @param enabled {@code true} to set the debugging mode as enabled, {@code false} to disable it.
	 */
	public static void setDebugging(final boolean enabled) {
		debugging = enabled;
	}
	
	/**
	 * Returns whether or not the debugging mode is enabled.
	 * 
	 * @return {@code true} if the debugging mode is enabled, {@code false} otherwise.
	 */
	public static boolean isDebugging() {
		return debugging;
	}
	
	/**
	 * Prints the given message only if the debugging mode is enabled.
	 * 
	 * <p>Normally this message is printed in the console.</p>
	 * 
	 * @param message The message to print.
	 */
	public static void debugPrint(final String message) {
		if (debugging)
			System.out.println(message);
	}
	
	/**
	 * Returns whether or not XCTU is running in headless mode.
	 *  
	 * @return {@code true} if XCTU is running in headless mode, {@code false} otherwise.
	 */
	public static boolean isHeadless() {
		// Headless mode is defined only by a logger being set; passing null to setHeadlessLogger()
		// turns it off again.
		if (headlessLogger != null)
			return true;
		return false;
	}
	
	/**
	 * Sets the logger to use when XCTU runs as headless; which means without User interface.
	 * 
	 * @param logger The logger to use with headless XCTU.
	 */
	public static void setHeadlessLogger(HeadlessLoggerInterface logger) {
		headlessLogger = logger;
	}
	
	/**
	 * Returns the logger to use when XCTU runs as headless; which means without User interface.
	 * 
	 * @return The logger to use with headless XCTU.
	 */
	public static HeadlessLoggerInterface getHeadlessLogger() {
		return headlessLogger;
	}
	
	/**
	 * Returns the names of the Linux ports available.
	 * 
	 * @return ArrayList with the names of the Linux ports available.
	 */
	public static ArrayList<PortInfo> getLinuxPorts() {
		// Never returns null. On platforms other than Linux the list is always empty.
		ArrayList<PortInfo> linuxPorts = new ArrayList<PortInfo>();
		if (!isLinux())
			return linuxPorts;

		Process process = null;
		try {
			String[] commandArgs = LINUX_PORTS_COMMAND_ARGS.toArray(new String[LINUX_PORTS_COMMAND_ARGS.size()]);
			process = Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", LINUX_PORTS_COMMAND + " " + String.join(" ", commandArgs)});
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			Matcher portNameMatcher;
			Pattern portNamePattern = Pattern.compile(LINUX_PORT_PATTERN);

			String result;
			while((result = reader.readLine()) != null) {
				// matches() must cover the whole line; the leading and trailing (.*) let the port
				// name appear anywhere in it.
				if ((portNameMatcher = portNamePattern.matcher(result)).matches()) {
					// Kernel logs repeat the same port for every attach event, so each /dev path
					// is added only once.
					if (!isPortListed(LINUX_DEV_DIR + portNameMatcher.group(2), linuxPorts)) {
						File fileDev = new File(LINUX_DEV_DIR + portNameMatcher.group(2));
						PortInfo port;
						// Log history also names ports that are no longer present, so only ports
						// whose /dev node exists now are listed.
						if (fileDev.exists()) {
							port = new PortInfo(LINUX_DEV_DIR + portNameMatcher.group(2));
							linuxPorts.add(port);
						}
					}
				}
			}
			reader.close();
		} catch (IOException e) { e.printStackTrace(); }
		finally { if (process != null) process.destroy(); }
		
		// The /dev directory scan below runs only when the log output produced no existing
		// port.
		if (linuxPorts.size() > 0)
			return linuxPorts;

		// If dmesg command fails to list the ports, then try it in an alternative way.
		File devDir = new File(LINUX_DEV_DIR);
		if (!devDir.exists())
			return linuxPorts;
		
		String[] devFiles = devDir.list();
		for (int i = 0; i < devFiles.length; i++) {
			// Directory entries are bare names such as "ttyS0", so groups 1 and 3 match empty.
			// No existence check is needed because the entry was just listed.
			if (Pattern.compile(LINUX_PORT_PATTERN).matcher(devFiles[i] ).matches()) {
				if (!isPortListed(LINUX_DEV_DIR + devFiles[i], linuxPorts)) {
					PortInfo port = new PortInfo(LINUX_DEV_DIR + devFiles[i]);
					linuxPorts.add(port);
				}
			}
		}

		return linuxPorts;
	}
	
	/**
	 * Verifies whether or not a port is listed 
	 *  
	 * @param port The name of the port to look for.
	 * @param portList The list of ports to search.
	 * @return {@code true} if the port is listed, {@code false} otherwise.
	 */
	private static boolean isPortListed(String port, ArrayList<PortInfo> portList) {
		for (PortInfo portInfo: portList) {
			if (portInfo.getPortName().equals(port))
				return true;
		}
		return false;
	}
	
	/**
	 * Verifies whether or not the given firmware is cellular.
	 * 
	 * @param firmware The firmware to verify.
	 * @return {@code true} if the given firmware is cellular, {@code false} otherwise.
	 */
	public static boolean isCellularFirmware(final XBeeFirmware firmware) {
		if (firmware == null)
			return false;
		String hardwareVersion = firmware.getHardwareVersion();
		// The hardware version is read as hex with an optional "0x" or "0X" prefix, e.g. "0x1A"
		// becomes "1A", which gives 26. A value that is not hex throws NumberFormatException to
		// the caller.
		if (hardwareVersion.toLowerCase().startsWith("0x"))
			hardwareVersion = hardwareVersion.substring(2);
		HardwareVersion hwVersion = HardwareVersion.get(Integer.parseInt(hardwareVersion, 16));
		XBeeProtocol protocol = XBeeProtocol.determineProtocol(hwVersion, firmware.getFirmwareVersion());
		if (protocol == XBeeProtocol.CELLULAR)
			return true;
		return false;
	}
	
	/**
	 * Checks if the hardware version belongs to an XBee 3 device.
	 * 
	 * @return {@code true} if the hardware version is an XBee 3 device, {@code false} otherwise.
	 */
	public static boolean isXBee3Device(final int hardwareVersion) {
		// Hardware versions in this list, including the cellular variants, are all treated as XBee
		// 3 by the update checks below.
		if (hardwareVersion == HardwareVersionEnum.XBEE3_MICRO_SMT.getValue() 
				|| hardwareVersion == HardwareVersionEnum.XBEE3_TH.getValue()
				|| hardwareVersion == HardwareVersionEnum.XBEE3_RESERVED.getValue()
				|| hardwareVersion == HardwareVersionEnum.CELLULAR_3_CAT1_LTE_ATT.getValue()
				|| hardwareVersion == HardwareVersionEnum.CELLULAR_3_LTE_M_ATT.getValue()
				|| hardwareVersion == HardwareVersionEnum.CELLULAR_3_CAT1_LTE_VERIZON.getValue())
			return true;
		return false;
	}
	
	/**
	 * Determines if the application is running within XCTU or not.
	 * 
	 * @return {@code true} if the application is running within XCTU, {@code false} otherwise.
	 *
	 */
	public static boolean isXCTU() {
		IProduct product = Platform.getProduct();
		// True only when the running Eclipse product has exactly this identifier; there is no
		// product when none is defined.
		if (product != null && product.getId().equals("com.pelviza.xctung.product"))
			return true;
		else
			return false;
	}
	
	/**
	 * Sets the listener of the serial error option.
	 * 
	 * @param listener The listener of the serial error option.
	 * 
	 * @see ISerialErrorPreferenceListener
	 */
	public static void setSerialErrorPreferenceListener(ISerialErrorPreferenceListener listener) {
		serialErrorPreferenceListener = listener;
	}
	
	/**
	 * Requests the listener to set the serial error preference.
	 * 
	 * @param enabled {@code true} to enable the serial error preference, {@code false} to disable it.
	 */
	public static void setSerialErrorPreference(boolean enabled) {
		if (serialErrorPreferenceListener != null)
			serialErrorPreferenceListener.setSerialErrorOccurredPreference(enabled);
	}

	

	/**
	 * Verifies whether or not a firmware update is supported for the given device.
	 * 
	 * <p>Firmware updates of remote devices are not supported if the protocol of 
	 * the local and the remote device differ, or if their hardware versions do not 
	 * allow it.</p>
	 * 
	 * @param device The device to check.
	 * @return {@code true} if the firmware update is supported, {@code false} otherwise.
	 */
	public static boolean isFirmwareUpdateSupported(XBeeDevice device) {
		// Local devices are always updatable; every restriction below applies only to remote
		// devices.
		if (!device.isRemote())
			return true;

		// A remote device is reached through its local interface device, so that device's mode,
		// protocol and hardware decide the update path.
		XBeeDevice coordinator = (XBeeDevice)device.getXBeeInterface();
		// Check that remote can be updated (must be in API/ESCAPED mode).
		if (coordinator.getMode() == XBeeMode.AT)
			return false;
		
		// Check that both local and remote use same protocol and hw/fw values are valid.
		XBeeProtocol protocol = device.getXBeeProtocol();
		XBeeProtocol localProtocol = coordinator.getXBeeProtocol();
		// Updates over the air need the local and remote devices to run the same protocol.
		if (localProtocol != protocol)
			return false;
		if (coordinator.getHardwareVersion() == null || device.getHardwareVersion() == null)
			return false;

		int localHardwareVersion = coordinator.getHardwareVersion().getValue();
		int hardwareVersion = device.getHardwareVersion().getValue();
		// Check required firmware to update.
		int firmwareVersionHex;
		try {
			String firmwareVersion = device.getFirmwareVersion();
			// The firmware version is parsed as hex, e.g. "3001" gives 0x3001 (12289). A null or
			// non-hex value makes the device not updatable.
			firmwareVersionHex = Integer.parseInt(firmwareVersion, 16);
		} catch(NumberFormatException e) {
			return false;
		}

		byte[] bootloaderVersion = device.getBootloaderVersion();
		byte[] destructiveBootloaderVersion = AbstractFirmwareUpdater.DESTRUCTIVE_BOOTLOADER_VERSION;

		switch (localProtocol) {
			case ZIGBEE:
				// ZigBee: an XBee 3 remote needs a firmware value above 0, and an XBee 3 local
				// device can only update XBee 3 remotes.
				if ((isXBee3Device(hardwareVersion) && firmwareVersionHex <= 0) || (isXBee3Device(localHardwareVersion) && !isXBee3Device(hardwareVersion)))
					return false;
				break;
			case DIGI_MESH:
				// && binds tighter than ||, so the bootloader test combines only with the XBee 3
				// remote check. A null bootloader version skips that test, and the listed hardware
				// versions are rejected on either side regardless.
				if (localHardwareVersion == HardwareVersionEnum.XB24_AXX_XX.getValue()
						|| localHardwareVersion == HardwareVersionEnum.XBP24_AXX_XX.getValue()
						|| localHardwareVersion == HardwareVersionEnum.XBP09_DXIX_XXX.getValue()
						|| hardwareVersion == HardwareVersionEnum.XB24_AXX_XX.getValue()
						|| hardwareVersion == HardwareVersionEnum.XBP24_AXX_XX.getValue()
						|| hardwareVersion == HardwareVersionEnum.XBP09_DXIX_XXX.getValue()
						|| isXBee3Device(hardwareVersion)
						&& bootloaderVersion != null && AbstractFirmwareUpdater.compareBootloaderVersions(destructiveBootloaderVersion, bootloaderVersion) < 2)
					return false;
				// An XBee 3 DigiMesh remote needs firmware above 0x3000, e.g. 0x3001 passes and
				// 0x3000 fails.
				if (isXBee3Device(hardwareVersion) && firmwareVersionHex <= 0x3000)
					return false;
				break;
			case RAW_802_15_4:
				// Same precedence as the DigiMesh case: the bootloader test applies only to XBee 3
				// remotes with a known bootloader version.
				if (localHardwareVersion == HardwareVersionEnum.XB24_AXX_XX.getValue()
						|| localHardwareVersion == HardwareVersionEnum.XBP24_AXX_XX.getValue()
						|| hardwareVersion == HardwareVersionEnum.XB24_AXX_XX.getValue()
						|| hardwareVersion == HardwareVersionEnum.XBP24_AXX_XX.getValue()
						|| isXBee3Device(hardwareVersion)
						&& bootloaderVersion != null && AbstractFirmwareUpdater.compareBootloaderVersions(destructiveBootloaderVersion, bootloaderVersion) < 2)
					return false;
				// An XBee 3 802.15.4 remote needs firmware above 0x2001, e.g. 0x2002 passes and
				// 0x2001 fails.
				if (isXBee3Device(hardwareVersion) && firmwareVersionHex <= 0x2001)
					return false;
				break;
			case XTEND:
			case XTEND_DM:
				// For XTend only the local device's hardware is checked.
				if (localHardwareVersion == HardwareVersionEnum.XT09_XXX.getValue() || localHardwareVersion == HardwareVersionEnum.XT09B_XXX.getValue())
					return false;
				break;
			// Other protocols have no restriction beyond the mode, protocol and version checks
			// above.
			default:
				break;
		}
		return true;
	}
	
	private static IPreferencesListener preferencesListener;
	
	public static void setPreferencesListener(final IPreferencesListener listener) {
		preferencesListener = listener;
	}
	
	public static IPreferencesListener getPreferencesListener() {
		return preferencesListener;
	}
}
