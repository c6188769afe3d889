package com.pelviza.xctung.xbee;

import com.pelviza.xbee.XBee;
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

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;

/**
 * Holds the add-on state in static fields: the current instance, the listeners, the headless
 * logger and the connections manager. Every dialog helper returns a fixed answer, without asking,
 * when running headless or when no dialog listener is set.
 */
public class XBeeAddon {

	/*CONSTANTS*/
	/**
	 * The add-on ID.
	 */
	public static final String ADDON_ID						= "com.pelviza.xctung.xbee";
	private static final String XCTU_ID						= "com.pelviza.xctung.product";

	/**
	 * The platform names.
	 */
	private static final String PLATFORM_LINUX = "LINUX";
	private static final String PLATFORM_MACOS = "MAC OS";
	private static final String PLATFORM_WINDOWS = "WINDOWS";
	
	/**
	 * Property name.
	 */
	private static final String PROPERTY_NAME = "os.name";

	/**
	 * Linux ports command and pattern.
	 */
	public static final String LINUX_DEV_DIR = "/dev/";
	/**
	 * Group 2 is the device name, which is joined to LINUX_DEV_DIR to form the port path. For "usb
	 * 1-1: ttyUSB0 attached", group 2 is "ttyUSB0" and the path is "/dev/ttyUSB0". The leading
	 * (.*) is greedy, so if a line names two ports, only the last one is captured.
	 */
	public static final String LINUX_PORT_PATTERN = "(.*)(ttyUSB[0-9]+|ttyS[0-9]+|ttyACM[0-9]+)(.*)";
	public static final String LINUX_PORTS_COMMAND = "dmesg";
	public static final ArrayList<String> LINUX_PORTS_COMMAND_ARGS = new ArrayList<String>();
	
	/**
	 * Additional arguments passed along with the ports command.
	 */
	static {
		LINUX_PORTS_COMMAND_ARGS.add("|");
		LINUX_PORTS_COMMAND_ARGS.add("grep");
		LINUX_PORTS_COMMAND_ARGS.add("tty");
	}
	
	/**
	 * Minimum Over-The-Air version per protocol
	 */
	private static final int XB3_ZB_OTA_MIN_VERSION = 0x0000;
	/**
	 * A firmware passes only when it is strictly greater than its minimum, because the checks
	 * below reject targetFW <= minimum. For DigiMesh, 0x3000 is rejected and 0x3001 is accepted.
	 * For Zigbee, any non-zero firmware passes.
	 */
	private static final int XB3_DM_OTA_MIN_VERSION = 0x3000;
	private static final int XB3_802_OTA_MIN_VERSION = 0x2001;
		
	/**
	 * Modem initialization timeout default value (ms).
	 */
	public static final int DEFAULT_PREF_MODEM_INIT_TIMEOUT = 60000;
	
	/**
	 * Modem update firmware timeout default value (ms).
	 */
	public static final int DEFAULT_PREF_MODEM_FW_UPDATE_TIMEOUT = 120000;
	
	/**
	 * Show USB driver warning preference.
	 */
	public static final boolean DEFAULT_PREF_SHOW_WARNING_MODEM_USB_DRIVER = false;
	
	/*ATTRIBUTES*/
	private static XBeeAddon					addon						= null;
	private static HeadlessLoggerInterface		headlessLogger				= null;
	private static IDialogListener 				dialogListener 				= null;
	private static ISerialErrorPreferenceListener serialErrorPreferenceListener = null;
	private static XBeeConnectionsManager		xbeeConnectionsManager;
	private static IPreferencesListener			preferencesListener;

	private static boolean						isDebugging = false;
	
	@PostConstruct
	public void init() {
		// getDefault() returns null until this runs and again after destroy().
		addon = this;
		System.getProperties();
	}
	
	@PreDestroy
	public void destroy() {
		// The managers are shut down while the instance is still registered, and the reference is
		// cleared afterwards.
		this.shutdownManagers();
		addon = null;
	}
	
	/**
	 * Returns the default instance of the Add-On.
	 * 
	 * @return The default instance of the Add-On.
	 */
	public static XBeeAddon getDefault() {
		return addon;
	}
	
	/**
	 * Sets the dialog listener.
	 * 
	 * @param dialogListener Dialog listener.
	 */
	public static void setDialogListener(IDialogListener dialogListener) {
		XBeeAddon.dialogListener = dialogListener;
	}
	
	/**
	 * Returns the XBee connections manager.
	 * 
	 * @return XBee connections manager.
	 * 
	 */
	public static XBeeConnectionsManager getXBeeConnectionsManager() {
		// The manager is created on first use. shutdownManagers() only acts if it exists. After
		// destroy() the same instance is kept and returned again, with its listener list emptied.
		if (xbeeConnectionsManager == null)
			xbeeConnectionsManager = new XBeeConnectionsManager();
		return xbeeConnectionsManager;
	}
	
	/**
	 * Shuts down the manager.
	 * 
	 */
	private void shutdownManagers() {
		if (xbeeConnectionsManager != null)
			xbeeConnectionsManager.shutdown(true);
	}
	
	/**
	 * Opens a dialog via the dialog listener.
	 * 
	 * @param title Dialog title.
	 * @param message Dialog message.
	 * @param details Dialog detailed information message.
	 * @param dialogIconType Dialog icon type.
	 * @param buttonLabels Dialog buttons labels.
	 * @param defaultIndex Default index.
	 * 
	 * @return The position of the clicked button.
	 * 
	 * @see SWT
	 */
	public static int openDialog(final String title, final String message, final String details, final int dialogIconType, final String[] buttonLabels, final int defaultIndex) {
		// When headless, the caller receives defaultIndex as if it had been clicked. With no
		// listener, it receives -1.
		if (isHeadless()) {
			return defaultIndex;
		}
		
		if (dialogListener != null)
			return dialogListener.showDialog(title, message, details, dialogIconType, buttonLabels, defaultIndex);
		else
			return -1;
	}
	
	/**
	 * Opens a dialog with a checkbox via the dialog listener.
	 * 
	 * @param title Dialog title.
	 * @param message Dialog message.
	 * @param details Dialog detailed information message.
	 * @param checkboxMessage Checkbox message.
	 * @param dialogIconType Dialog icon type.
	 * @param buttonLabels Dialog buttons labels.
	 * @param defaultIndex Default button index.
	 * 
	 * @return A two-element array with the position of the clicked button in the first position
	 *         and the status of the checkbox in the second one (0-out of the position if the checkbox 
	 *         was not selected, or <> 0 if it was).
	 * 
	 * @see SWT
	 */
	public static int[] openDialogWithCheckbox(final String title, final String message, final String details, final String checkboxMessage, 
			final int dialogIconType, final String[] buttonLabels, final int defaultIndex) {
		// The second element is -1 both when headless and when no listener is set.
		if (isHeadless()) {
			return new int[]{defaultIndex,-1};
		}

		
		if (dialogListener != null)
			return dialogListener.showDialogWithCheckbox(title, message, details, checkboxMessage, dialogIconType, buttonLabels, defaultIndex);
		else
			return new int[]{-1,-1};
	}
	
	/**
	 * Displays an error dialog via the dialog listener.
	 * 
	 * @param title Dialog title.
	 * @param message Dialog message.
	 */
	public static void openError(final String title, final String message) {
		if (isHeadless()) {
			return;
		}
		
		if (dialogListener != null)
			dialogListener.showError(title, message);
	}
	
	/**
	 * Displays an information dialog via the dialog listener.
	 * 
	 * @param title Dialog title.
	 * @param message Dialog message.
	 */
	public static void openInformation(final String title, final String message) {
		if (isHeadless()) {
			return;
		}
		
		if (dialogListener != null)
			dialogListener.showInformation(title, message);
	}
	
	/**
	 * Displays a question dialog via the dialog listener.
	 * 
	 * @param title Dialog title.
	 * @param message Dialog message.
	 * 
	 * @return True if yes, false if no.
	 */
	public static boolean openQuestion(final String title, final String message) {
		return openQuestion(title, message, false);
	}
	
	/**
	 * Displays a question dialog via the dialog listener.
	 * 
	 * @param title Dialog title.
	 * @param message Dialog message.
	 * @param showCheckBox True to show check box. False otherwise.
	 * 
	 * @return True if yes, false if no.
	 */
	public static boolean openQuestion(final String title, final String message, final boolean showCheckBox) {
		// A question is answered "yes" when headless or when no listener is set.
		if (isHeadless()) {
			return true;
		}
		
		if (dialogListener != null)
			return dialogListener.showQuestion(title, message, showCheckBox);
		else
			return true;
	}
	
	/**
	 * Returns {answer, dontShowAgain}. When headless or with no listener, it answers yes with the
	 * box unchecked.
	 */
	public static boolean[] openDontShowAgainQuestion(final String title, final String message){
		if (isHeadless()) {
			return new boolean[]{true, false};
		}
		
		if (dialogListener != null)
			return dialogListener.showDontShowAgainQuestion(title, message);
		else
			return new boolean[]{true, false};
	}
	
	/**
	 * Opens the modem update USB dialog.
	 * 
	 * @param showWarning {@code true} to show a warning before opening the modem update dialog, {@code false} otherwise.
	 *  
	 * @return {@code true} if the modem update dialog was opened, {@code false} otherwise.
	 */
	public static boolean openModemUpdateUsbDialog(boolean showWarning){
		// This call has no headless check. Without a listener it reports true.
		if (dialogListener != null)
			return dialogListener.showModemUpdateUsbDialog(showWarning);
		else
			return true;
	}
	
	/**
	 * Determinates if the system platform is Linux or not. 
	 * 
	 * @return True if it is a Linux platform, false otherwise.
	 */
	public static boolean isLinux() {
		// The check is a substring match on the upper-cased os.name. For example, "Mac OS X"
		// contains "MAC OS", and "Windows 10" contains "WINDOWS".
		String property = System.getProperty(PROPERTY_NAME);
		if (property.toUpperCase().indexOf(PLATFORM_LINUX) != -1) 
			return true;
		else
			return false;
	}
	
	/**
	 * Determinates if the system platform is Mac OS or not.
	 * 
	 * @return True if it is a Mac OS platform, false otherwise.
	 */
	public static boolean isMACOS() {
		String property = System.getProperty(PROPERTY_NAME);
		if (property.toUpperCase().indexOf(PLATFORM_MACOS) != -1) 
			return true;
		else
			return false;
	}
	
	/**
	 * Determinates if the system platform is Windows or not.
	 * 
	 * @return True if it is a Windows platform, false otherwise.
	 */
	public static boolean isWindows() {
		String property = System.getProperty(PROPERTY_NAME);
		if (property.toUpperCase().indexOf(PLATFORM_WINDOWS) != -1) 
			return true;
		else
			return false;
	}

	/**
	 * Determines if the plug-in is running in debug mode or not.
	 * 
	 * @return True if the plug-in is running as debug, false otherwise.
	 */
	public static boolean isDebugging() {
		return isDebugging;
	}
	
	/**
	 * Sets the debugging mode.
	 * 
	 * @param isDebugging True if the plug-in is running as debugging mode, false otherwise.
	 */
	public static void setDebugging(boolean isDebugging) {
		XBeeAddon.isDebugging = isDebugging;
	}
	
	/**
	 * Prints the given message only if debugging mode is enabled.
	 * 
	 * @param message Message to print.
	 */
	public static void debugPrint(String message) {
		if (isDebugging)
			System.out.println(message);
	}
	
	/**
	 * Checks if XCTU is running in headless mode or not.
	 * 
	 * @return {@code true} if XCTU is running in headless mode, {@code false} otherwise.
	 */
	public static boolean isHeadless() {
		// Headless mode means exactly that a logger is set. Passing null to setHeadlessLogger
		// returns to interactive mode.
		if (headlessLogger != null) {
			return true;
		}
		
		return false;
	}
	
    /**
     * Set a headless logger.
     * 
     * @param headlessLogger the headless logger.
     */
    public static void setHeadlessLogger(HeadlessLoggerInterface headlessLogger) {
        XBeeAddon.headlessLogger = headlessLogger;
    }

    /**
     * Returns the headless logger.
     * 
     * @return The headless logger object.
     */
    public static HeadlessLoggerInterface getHeadlessLogger() {
        return headlessLogger;
    }
	
	/** 
	 * Return the available DMesg ports on a Linux platforms. 
	 * 
	 * @return Ports list.
	 */
	public static ArrayList<XBee.PortInfo> getLinuxPorts() {
		// Off Linux the result is always empty. On Linux, ports come first from the command
		// output. The /dev listing is read only if that pass found nothing.
		ArrayList<XBee.PortInfo> ports = new ArrayList<XBee.PortInfo>();
		
		if (!isLinux())
			return ports;
		
		String portName;
		Process process = null;
		try {
			String[] command = LINUX_PORTS_COMMAND_ARGS.toArray(new String[LINUX_PORTS_COMMAND_ARGS.size()]);
			
			// Read the DMesg command.
			process = Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", LINUX_PORTS_COMMAND + " " + String.join(" ", command)});
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			Pattern devicePattern = Pattern.compile(LINUX_PORT_PATTERN);
			String curLine = null;
			while ((curLine = bufferedReader.readLine()) != null) {
				Matcher m = devicePattern.matcher(curLine);
				
				if (m.matches()) { // Check if line contains a port name: found! 
					// A path already in the list is skipped, and one taken from the log is added
					// only if the device node exists now.
					if (!isLinuxPortContained(LINUX_DEV_DIR+m.group(2), ports)) {
						if (linuxPortExists(LINUX_DEV_DIR+m.group(2))) {
							portName = LINUX_DEV_DIR+m.group(2);
							ports.add(new XBee.PortInfo(portName));
						}
					}
				}
			}
			
			bufferedReader.close();
		} catch (IOException e) {
			// On an IOException, the /dev directory is still read below.
			e.printStackTrace();
		} finally {
			if (process != null)
				process.destroy();
		}
		
		// If no port was found, then read from the /dev/ directory
		if (ports.size() > 0)
			return ports;
		
		// In this fallback, entries are matched by name alone. They come from the directory
		// listing, so no existence check is made.
		File f = new File(LINUX_DEV_DIR);
		if (f.exists()) {
			String files[] = f.list();
			
			// Walk through the files and add the matched ports to the list.
			for(int i=0; i<files.length; i++) {
				Pattern p = Pattern.compile(LINUX_PORT_PATTERN); 
				Matcher m = p.matcher(files[i]);
				
				if (m.matches()) {// Check if line contains a port name: found! 
					if (!isLinuxPortContained(LINUX_DEV_DIR+files[i], ports)) {
						portName = LINUX_DEV_DIR+files[i];
						ports.add(new XBee.PortInfo(portName));
					}
				}
			}
		}

		return ports;
	}
	
	/** 
	 * Determines if the given port name is already contained 
	 * inside the ports list.
	 * 
	 * @param portName Port name.
	 * @param ports Ports list.
	 * @return True if it is contained. False otherwise.
	 */
	private static boolean isLinuxPortContained(String portName, ArrayList<XBee.PortInfo> ports) {
		for(XBee.PortInfo portInfo: ports) {
			if (portInfo.getPortName().equals(portName)) {
				return true;
			}
		}
		
		return false;
	}
	
	private static boolean linuxPortExists(String strPort){
		if (new File(strPort).exists()) {
			return true;
		}
		return false;
	}

	/** 
	 * Determines if the given XBeeFirmware has cellular protocol or not. 
	 * 
	 * @param xbeeFirmware XBeeFirmware to test.
	 * 
	 */
	public static boolean isCellularFirmware(XBeeFirmware xbeeFirmware) {
		if (xbeeFirmware == null)
			return false;
		
		// The hardware version is parsed as hex with an optional "0x" or "0X" prefix, so "0x1A"
		// and "1a" both give 26. A non-hex string makes Integer.parseInt throw
		// NumberFormatException, which is not caught here.
		String strHV = xbeeFirmware.getHardwareVersion();
		if(strHV.toLowerCase().startsWith("0x"))
			strHV = strHV.substring(2);
		if (XBeeProtocol.determineProtocol(HardwareVersion.get(Integer.parseInt(
				strHV, 16)), xbeeFirmware.getFirmwareVersion()) 
					== XBeeProtocol.CELLULAR)
			return true;
		
		return false;
	}
	
	/**
	 * Checks if the hardware version is a version corresponding to the XBee3 module or not.
	 * 
	 * @param hardwareVersion The hardware version to check.
	 * @return {@code true} if the hardware version corresponds to XBee3 module, {@code false} otherwise.
	 */
	public static boolean isXBee3Device(int hardwareVersion) {
		// The cellular 3 variants count as XBee3 as well, so the OTA limits below also apply to
		// them.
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
     * Returns the result of the check if the product that is being executed is XCTU or not.
     * @return {@code true} if XCTU is the current product, {@code false} otherwise
     */
    public static boolean isXCTU() {
    	IProduct product = Platform.getProduct();
        // Platform.getProduct() returns null when no product is defined, and that case counts as
        // not XCTU.
        if(product != null && product.getId().equals(XCTU_ID)){
            return true;
        }
        return false;
    }
	
	/**
	 * Sets the serial error preference listener.
	 * 
	 * @param serialErrorPreferenceListener Serial error preference listener.
	 * 
	 * @see ISerialErrorPreferenceListener
	 */
	public static void setSerialErrorPreferenceListener(ISerialErrorPreferenceListener serialErrorPreferenceListener) {
		XBeeAddon.serialErrorPreferenceListener = serialErrorPreferenceListener;
	}
	
	/**
	 * Sets the serial error preference to the given value.
	 * 
	 * @param serialErrorOccurred 'true' to indicate that a serial error 
	 *                            occurred. 'false' otherwise.
	 */
	public static void setSerialErrorPreference(boolean serialErrorOccurred) {
		if (serialErrorPreferenceListener != null)
			serialErrorPreferenceListener.setSerialErrorOccurredPreference(serialErrorOccurred);
	}
	
	/**
	 * Checks if the firmware update is supported for this 
	 * remote {@code XBeeDevice} through the connected interface device.
	 * 
	 * @param remoteDevice The remote {@code XBeeDevice} to check the support of.
	 * @return {@code true} if the firmware update is supported, {@code false} otherwise.
	 */
	public static boolean isFirmwareUpdateSupported(XBeeDevice remoteDevice) {
		// Local devices always report true. Only remote devices are checked against the local
		// interface that reaches them.
		if(remoteDevice.isRemote()){
			XBeeDevice interfaceDevice = (XBeeDevice) remoteDevice.getXBeeInterface();
			// No update is offered through an interface in AT mode.
			if(interfaceDevice.getMode() == XBeeMode.AT)
				return false;
			XBeeProtocol remoteProtocol = remoteDevice.getXBeeProtocol();
			XBeeProtocol interfaceProtocol = interfaceDevice.getXBeeProtocol();
			// Current protocol of device must match the interface protocol
			if(interfaceProtocol != remoteProtocol)
				return false;
			int modemHV = 0;
			int targetHV = 0;
			// Ensure hardware versions are not invalid
			if (interfaceDevice.getHardwareVersion() != null && remoteDevice.getHardwareVersion() != null){
				modemHV = interfaceDevice.getHardwareVersion().getValue();
				targetHV = remoteDevice.getHardwareVersion().getValue();
			}else
				return false;
			// Parse out FW version
			int targetFW;
			try{
				// The firmware version is a hex string. "3002" gives 0x3002, which is above the
				// DigiMesh minimum of 0x3000.
				targetFW = Integer.parseInt(remoteDevice.getFirmwareVersion(), 16);
			} catch (NumberFormatException e){
				return false;
			}
			
			byte[] targetBL = remoteDevice.getBootloaderVersion();
			
			byte[] BLVersion = AbstractFirmwareUpdater.DESTRUCTIVE_BOOTLOADER_VERSION;
			// Any protocol not listed here falls through to true. For XBee3 targets, a non-null
			// bootloader version is compared with DESTRUCTIVE_BOOTLOADER_VERSION, and a result
			// below 2 rejects the update. A null bootloader version skips that test.
			switch (interfaceProtocol) {
				case DIGI_MESH:
					if ( (modemHV == HardwareVersionEnum.XB24_AXX_XX.getValue() || modemHV == HardwareVersionEnum.XBP24_AXX_XX.getValue() || modemHV == HardwareVersionEnum.XBP09_DXIX_XXX.getValue())
							|| (targetHV == HardwareVersionEnum.XB24_AXX_XX.getValue() || targetHV == HardwareVersionEnum.XBP24_AXX_XX.getValue() || targetHV == HardwareVersionEnum.XBP09_DXIX_XXX.getValue())
							|| (isXBee3Device(targetHV) && targetBL != null && AbstractFirmwareUpdater.compareBootloaderVersions(BLVersion, targetBL) < 2)
							|| (isXBee3Device(targetHV) && targetFW <= XB3_DM_OTA_MIN_VERSION))
						return false;
					break;
				case XTEND:
				case XTEND_DM:
					if ( (modemHV == HardwareVersionEnum.XT09_XXX.getValue()) || (modemHV == HardwareVersionEnum.XT09B_XXX.getValue()))
						return false;
					break;
				case RAW_802_15_4:
					if ( (modemHV == HardwareVersionEnum.XB24_AXX_XX.getValue() || modemHV == HardwareVersionEnum.XBP24_AXX_XX.getValue())
							|| (targetHV == HardwareVersionEnum.XB24_AXX_XX.getValue() || targetHV == HardwareVersionEnum.XBP24_AXX_XX.getValue())
							|| (isXBee3Device(targetHV) && targetBL != null && AbstractFirmwareUpdater.compareBootloaderVersions(BLVersion, targetBL) < 2)
							|| (isXBee3Device(targetHV) && targetFW <= XB3_802_OTA_MIN_VERSION))
						return false;
					break;
				// An XBee3 interface cannot update a target that is not XBee3. The reverse is
				// allowed here.
				case ZIGBEE:
					if ( (isXBee3Device(targetHV) && targetFW <= XB3_ZB_OTA_MIN_VERSION) 
							||  (isXBee3Device(modemHV) && !isXBee3Device(targetHV)))
						return false;
					break;
				default:
			}
		}
				
		return true;
	}
	
	/**
	 * Sets the preferences listener.
	 * 
	 * @param preferencesListener The listener to set to the add-on.
	 */
	public static void setPreferencesListener(IPreferencesListener preferencesListener) {
		XBeeAddon.preferencesListener = preferencesListener;
	}
	
	/**
	 * Returns the preferences listener associated to this add-on.
	 * 
	 * @return The preferences listener, or {@code null} if none has been set.
	 * 
	 * @see #setPreferencesListener(IPreferencesListener)
	 */
	public static IPreferencesListener getPreferencesListener() {
		return preferencesListener;
	}
}
