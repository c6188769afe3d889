package com.pelviza.xctung.xbee.ui;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.HardwareVersion;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbee.models.XBeeDeviceType;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.uicomponents.dialogs.ActionRequiredDialog;
import com.pelviza.xctung.uicomponents.dialogs.ModemVersionDialog;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImageUtils;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.uicomponents.listeners.IOpenXctuDialogListener;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IDialogListener;
import com.pelviza.xctung.xbee.listeners.IPreferencesListener;
import com.pelviza.xctung.xbee.models.HeadlessLoggerInterface;
import com.pelviza.xctung.xbee.ui.dialogs.DontShowAgainDialog;
import com.pelviza.xctung.xbee.ui.preferences.FirmwareUpdatePreferencesManager;
import com.pelviza.xctung.xbee.ui.preferences.XBeePreferencesManager;

import java.awt.Desktop;
import java.net.URI;
import java.util.HashMap;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Activates the XBee devices handling UI bundle and gives access to its 
 * shared instance.
 *
 * @see AbstractUIPlugin
 */
public class XBeePluginUI extends AbstractUIPlugin {

	/* Constants */
	public static final String PLUGIN_ID = "com.pelviza.xctung.xbee.ui";

	/* Variables */
	private static XBeePluginUI plugin;
	/**
	 * Cache of composed overlay images shared by both decorated-image methods. The size in each
	 * key ("64" or "48") keeps the two sizes apart. Entries are never removed here, and every
	 * caller receives the same Image instance, so callers must not dispose what they get.
	 */
	private HashMap<String, Image> decoratedImages = new HashMap<String, Image>();
	private XBeePreferencesManager xbeePreferencesManager;
	private FirmwareUpdatePreferencesManager firmwareUpdatePreferencesManager;

	private static IOpenXctuDialogListener openXctuDialogListener = null;

	/**
	 * Only setHeadlessLogger assigns this, and only to true, so once headless the class stays
	 * headless. Every dialog method checks it first and returns a fixed answer without touching
	 * SWT.
	 */
	private static boolean isHeadless = false;

	/**
	 * Start the plug-in
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// This must be set before the listeners are installed and before setDebugging below, which
		// reads the instance back through getDefault().
		plugin = this;

		System.getProperties();

		// XBeeAddon raises its dialogs through this bridge. Each callback forwards to the static
		// open* methods, which move onto the UI thread and honour the headless flag.
		XBeeAddon.setDialogListener(new IDialogListener() {
			
			@Override
			public int showDialog(String title, String message, String linkedPageAddress, 
					int dialogKind, String[] buttonLabels, int defaultIndex) {
				return openDialog(title, message, linkedPageAddress, dialogKind, buttonLabels, defaultIndex);
			}
			
			@Override
			public int[] showDialogWithCheckbox(String title, String message, String linkedPageAddress, 
					String checkboxText, int dialogKind, String[] buttonLabels, int defaultIndex) {
				return openDialogWithCheckbox(title, message, linkedPageAddress, checkboxText, 
						dialogKind, buttonLabels, defaultIndex);
			}

			@Override
			public boolean showQuestion(String title, String question){
				return openQuestion(title, question);
			}
			
			@Override
			public boolean showQuestion(String title, String question, boolean warning) {
				return openQuestion(title, question, warning);
			}

			@Override
			public void showInformation(String title, String information) {
				openInformation(title, information);
			}

			@Override
			public void showError(String title, String error) {
				openError(title, error);
			}

			@Override
			public boolean[] showDontShowAgainQuestion(String title, String question) {
				return openDontShowAgainQuestion(title, question);
			}

			@Override
			public boolean showModemUpdateUsbDialog(boolean includeIntro) {
				return openModemUpdateUsbDialog(includeIntro);
			}

		});
		
		// Preference reads and writes from XBeeAddon go to the lazily created managers, so nothing
		// is built over the preference store until a value is first needed.
		XBeeAddon.setPreferencesListener(new IPreferencesListener() {
			@Override
			public int getDefaultRemoteFWUpdateTimeoutPreference() {
				return getFirmwareUpdatePreferencesManager().getDefaultRemoteFWUpdateTimeoutPreference();
			}
			@Override
			public int getRemoteFWUpdateTimeoutPreference() {
				return getFirmwareUpdatePreferencesManager().getRemoteFWUpdateTimeoutPreference();
			}
			@Override
			public void setRemoteFWUpdateTimeoutPreference(int timeout) {
				getFirmwareUpdatePreferencesManager().setRemoteFWUpdateTimeoutPreference(timeout);
			}
			@Override
			public int getDefaultModemFWUpdateTimeoutPreference() {
				return getFirmwareUpdatePreferencesManager().getDefaultModemFWUpdateTimeoutPreference();
			}
			@Override
			public int getModemFWUpdateTimeoutPreference() {
				return getFirmwareUpdatePreferencesManager().getModemFWUpdateTimeoutPreference();
			}
			@Override
			public void setModemFWUpdateTimeoutPreference(int timeout) {
				getFirmwareUpdatePreferencesManager().setModemFWUpdateTimeoutPreference(timeout);
			}
			@Override
			public boolean getDefaultShowWarningModemFWUpdatePreference() {
				return getFirmwareUpdatePreferencesManager().getDefaultShowWarningModemFWUpdatePreference();
			}
			@Override
			public boolean getShowWarningModemFWUpdatePreference() {
				return getFirmwareUpdatePreferencesManager().getShowWarningModemFWUpdatePreference();
			}
			@Override
			public void setShowWarningModemFWUpdatePreference(boolean value) {
				getFirmwareUpdatePreferencesManager().setShowWarningModemFWUpdatePreference(value);
			}
			@Override
			public int getDefaultModemInitPreference() {
				return getFirmwareUpdatePreferencesManager().getDefaultModemInitPreference();
			}
			@Override
			public int getModemInitTimePreference() {
				return getFirmwareUpdatePreferencesManager().getModemInitTimePreference();
			}
			@Override
			public void setModemInitTimePreference(int time) {
				getFirmwareUpdatePreferencesManager().setModemInitTimePreference(time);
			}
			@Override
			public int getModemUsbDriversTimeout() {
				// The drivers come up while the modem initializes.
				return getFirmwareUpdatePreferencesManager().getModemInitTimePreference();
			}
			@Override
			public boolean getXBeeAutoResetPreference() {
				return getXBeePreferencesManager().getXBeeAutoResetPreference();
			}
		});
		
		// Calling the getter builds the XBeePreferencesManager now, during start, instead of on
		// first use from a callback.
		getXBeePreferencesManager().getXBeeAutoResetPreference();
		XBeeAddon.setDebugging(getDefault().isDebugging());
	}

	/**
	 * Stops the plug-in.
	 */
	public void stop(BundleContext context) throws Exception {
		// From here on getDefault() returns null.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the current display.
	 * 
	 * @return The current display.
	 */
	public static Display getStandardDisplay() {
		Display display;
		// getCurrent() is null on any thread that is not a UI thread. The default display is then
		// used, so callers on worker threads still get a display to syncExec on.
		display = Display.getCurrent();
		if (display == null)
			display = Display.getDefault();
		return display;
	}

	/**
	 * Returns the shared instance.
	 * 
	 * @return The shared instance.
	 */
	public static XBeePluginUI getDefault() {
		return plugin;
	}

	/**
	 * Returns the corresponding 64x64 image for the provided XBee device 
	 * depending on its protocol and hardware version.
	 * 
	 * @param device An {@code XBeeDevice}.
	 * 
	 * @return The 64x64 image for the given XBee device. Can be null if {@code 
	 *         device} is null.
	 */
	public Image getXBeeDeviceImage64(XBeeDevice device) {
		if (device == null)
			return null;
		return getXBeeDeviceImage64(device.getXBeeProtocol(), device.getHardwareVersion());
	}
	
	/**
	 * Returns the corresponding 64x64 image for the provided XBee device 
	 * protocol and hardware version.
	 * 
	 * @param protocol The {@code XBeeProtocol} of the device.
	 * @param hardwareVersion The {@code HardwareVersion} of the device.
	 * 
	 * @return The 64x64 image for the given XBee device; the generic image if 
	 *         {@code protocol} is null.
	 */
	public Image getXBeeDeviceImage64(XBeeProtocol protocol, HardwareVersion hardwareVersion) {
		// The switch below would throw on a null protocol, hence the generic image here.
		if (protocol == null)
			return ImagesPalette.DEVICE_64_GENERIC.getImage();
		
		switch (protocol) {
		case ZIGBEE:
			// Only XBee 3 hardware gets the XB3 images. XBEE3_TH selects the plain XB3 image and
			// every other XBee 3 hardware value selects the SMT one. A null hardware version falls
			// back to the classic image.
			if (hardwareVersion != null && XBeeAddon.isXBee3Device(hardwareVersion.getValue())) {
				if (HardwareVersionEnum.get(hardwareVersion.getValue()) == HardwareVersionEnum.XBEE3_TH)
					return ImagesPalette.DEVICE_64_XB3_ZIGBEE.getImage();
				return ImagesPalette.DEVICE_64_XB3_SMT_ZIGBEE.getImage();
			}
			return ImagesPalette.DEVICE_64_ZIGBEE.getImage();
		case RAW_802_15_4:
			if (hardwareVersion != null && XBeeAddon.isXBee3Device(hardwareVersion.getValue())) {
				if (HardwareVersionEnum.get(hardwareVersion.getValue()) == HardwareVersionEnum.XBEE3_TH)
					return ImagesPalette.DEVICE_64_XB3_802_15_4.getImage();
				return ImagesPalette.DEVICE_64_XB3_SMT_802_15_4.getImage();
			}
			return ImagesPalette.DEVICE_64_802_15_4.getImage();
		case XBEE_WIFI:
			return ImagesPalette.DEVICE_64_WIFI.getImage();
		case DIGI_MESH:
			if (hardwareVersion != null && XBeeAddon.isXBee3Device(hardwareVersion.getValue())) {
				if (HardwareVersionEnum.get(hardwareVersion.getValue()) == HardwareVersionEnum.XBEE3_TH)
					return ImagesPalette.DEVICE_64_XB3_DIGIMESH.getImage();
				return ImagesPalette.DEVICE_64_XB3_SMT_DIGIMESH.getImage();
			}
			return ImagesPalette.DEVICE_64_DIGIMESH.getImage();
		case XTEND:
			return ImagesPalette.DEVICE_64_XTEND.getImage();
		case XTEND_DM:
			return ImagesPalette.DEVICE_64_XTEND_DIGIMESH.getImage();
		case SMART_ENERGY:
			return ImagesPalette.DEVICE_64_SMARTENERGY.getImage();
		case DIGI_POINT:
			return ImagesPalette.DEVICE_64_DIGIPOINT.getImage();
		case ZNET:
			return ImagesPalette.DEVICE_64_ZNET.getImage(); 
		case XC:
			return ImagesPalette.DEVICE_64_XC.getImage();
		case XLR:
		// XLR and XLR_DM share one image.
		case XLR_DM:
			return ImagesPalette.DEVICE_64_XLR.getImage();
		case SX:
			return ImagesPalette.DEVICE_64_SX_SX.getImage();
		case XLR_MODULE: 
			return ImagesPalette.DEVICE_64_XLR_MODULE.getImage();
		case CELLULAR:
			// Cellular has a single XB3 image, with no XBEE3_TH split.
			if (hardwareVersion != null && XBeeAddon.isXBee3Device(hardwareVersion.getValue())) 
				return ImagesPalette.DEVICE_64_XB3_CELLULAR.getImage();
			return ImagesPalette.DEVICE_64_CELLULAR.getImage();
		case THREAD:
			return ImagesPalette.DEVICE_64_THREAD.getImage();
		// Any protocol not listed above gets the generic image.
		default:
			return ImagesPalette.DEVICE_64_GENERIC.getImage();
		}
	}

	/**
	 * Returns the decorated 64x64 image for the provided XBee device depending 
	 * on its type and working mode.
	 * 
	 * @param device An {@code XBeeDevice}.
	 * @param dual Whether or not to add the dual overlay.
	 * 
	 * @return The decorated 64x64 image for the given XBee device; {@code null} 
	 *         if {@code device} is {@code null}.
	 */
	public Image getXBeeDeviceImageDecorated64(XBeeDevice device, boolean dual) {
		if (device == null)
			return null;

		// The key covers every input that changes the result: protocol name, type name, size, dual
		// flag, hardware version string, and the numeric hardware version, which is -1 when there
		// is none. The device must have a protocol and a device type, because name() and getName()
		// are called on them directly.
		String hashKey = device.getXBeeProtocol().name() + " - " 
				+ device.getDeviceType().getName() + " - 64 - "
				+ dual + device.getHardwareVersionString() + " - "
				+ (device.getHardwareVersion() == null ? -1 : device.getHardwareVersion().getValue());

		if (!decoratedImages.containsKey(hashKey)) {
			Image baseImage = getXBeeDeviceImage64(device);
			// A null base image is not cached, so the next call looks it up again.
			if (baseImage == null)
				return null;

			Image typeImage = null;
			// The 64 px image takes the 32 px type overlays. Types other than the three below pass
			// a null overlay to decorateImage.
			switch(device.getDeviceType()) {
			case COORDINATOR:
				typeImage = ImagesPalette.OVER_32_COORDINATOR.getImage();
				break;
			case ROUTER:
				typeImage = ImagesPalette.OVER_32_ROUTER.getImage();
				break;
			case END_DEVICE:
				typeImage = ImagesPalette.OVER_32_END_DEVICE.getImage();
				break;
			default:
				typeImage = null;
				break;
			}
			Image decoratedImage = ImageUtils.decorateImage(baseImage, typeImage, 3);
			// The dual overlay is composed onto the already decorated image, so it is drawn over
			// the type overlay.
			if (dual)
				decoratedImage = ImageUtils.decorateImage(decoratedImage, ImagesPalette.OBJ_24_DUAL.getImage(), 2);
			
			decoratedImages.put(hashKey, decoratedImage);
		}
		// The result is always read from the cache, so the first call and later calls return the
		// same instance.
		return decoratedImages.get(hashKey);
	}

	/**
	 * Returns the corresponding 48x48 image for the provided XBee device 
	 * depending on its protocol and hardware version.
	 * 
	 * @param device An {@code XBeeDevice}.
	 * 
	 * @return The 48x48 image for the given device or {@code null} if {@code device} is {@code null}.
	 */
	public Image getXBeeDeviceImage48(XBeeDevice device) {
		if (device == null)
			return null;
		return getXBeeDeviceImage48(device.getXBeeProtocol(), device.getHardwareVersion());
	}

	/**
	 * Returns the corresponding 48x48 image for the provided XBee device protocol and 
	 * hardware version.
	 * 
	 * @param protocol The {@code XBeeProtocol} of the device.
	 * @param hardwareVersion The {@code HardwareVersion} of the device.
	 * 
	 * @return The 48x48 image for the given XBee device; the generic image if 
	 *         {@code protocol} is null.
	 */
	public Image getXBeeDeviceImage48(XBeeProtocol protocol, HardwareVersion hardwareVersion) {
		if (protocol == null)
			return ImagesPalette.DEVICE_48_GENERIC.getImage();
		
		switch (protocol) {
		case ZIGBEE:
			if (hardwareVersion != null && XBeeAddon.isXBee3Device(hardwareVersion.getValue())) {
				if (HardwareVersionEnum.get(hardwareVersion.getValue()) == HardwareVersionEnum.XBEE3_TH)
					return ImagesPalette.DEVICE_48_XB3_ZIGBEE.getImage();
				return ImagesPalette.DEVICE_48_XB3_SMT_ZIGBEE.getImage();
			}
			return ImagesPalette.DEVICE_48_ZIGBEE.getImage();
		case RAW_802_15_4:
			if (hardwareVersion != null && XBeeAddon.isXBee3Device(hardwareVersion.getValue())) {
				if (HardwareVersionEnum.get(hardwareVersion.getValue()) == HardwareVersionEnum.XBEE3_TH)
					return ImagesPalette.DEVICE_48_XB3_802_15_4.getImage();
				return ImagesPalette.DEVICE_48_XB3_SMT_802_15_4.getImage();
			}
			return ImagesPalette.DEVICE_48_802_15_4.getImage();
		case XBEE_WIFI:
			return ImagesPalette.DEVICE_48_WIFI.getImage();
		case DIGI_MESH:
			if (hardwareVersion != null && XBeeAddon.isXBee3Device(hardwareVersion.getValue())) {
				if (HardwareVersionEnum.get(hardwareVersion.getValue()) == HardwareVersionEnum.XBEE3_TH)
					return ImagesPalette.DEVICE_48_XB3_DIGIMESH.getImage();
				return ImagesPalette.DEVICE_48_XB3_SMT_DIGIMESH.getImage();
			}
			return ImagesPalette.DEVICE_48_DIGIMESH.getImage();
		case XTEND:
			return ImagesPalette.DEVICE_48_XTEND.getImage();
		case XTEND_DM:
			return ImagesPalette.DEVICE_48_XTEND_DIGIMESH.getImage();
		case SMART_ENERGY:
			return ImagesPalette.DEVICE_48_SMARTENERGY.getImage();
		case DIGI_POINT:
			return ImagesPalette.DEVICE_48_DIGIPOINT.getImage();
		case ZNET:
			return ImagesPalette.DEVICE_48_ZNET.getImage();
		case XC:
			return ImagesPalette.DEVICE_48_XC.getImage();
		case XLR:
		case XLR_DM:
			return ImagesPalette.DEVICE_48_XLR.getImage();
		case SX:
			return ImagesPalette.DEVICE_48_SX_SX.getImage();
		case XLR_MODULE:
			return ImagesPalette.DEVICE_48_XLR_MODULE.getImage();
		case CELLULAR:
			if (hardwareVersion != null && XBeeAddon.isXBee3Device(hardwareVersion.getValue())) 
				return ImagesPalette.DEVICE_48_XB3_CELLULAR.getImage();
			return ImagesPalette.DEVICE_48_CELLULAR.getImage();
		case THREAD:
			return ImagesPalette.DEVICE_48_THREAD.getImage();
		default:
			return ImagesPalette.DEVICE_48_GENERIC.getImage();
		}
	}

	/**
	 * Returns the device type 24x24 image of the given device.
	 * 
	 * @param device An {@code XBeeDevice}.
	 * @param unknown {@code true} to return an unknown 24x24 image if the 
	 *        device type is unknown, {@code false} to return {@code null}.
	 * 
	 * @return The device type 24x24 image of the given device, {@code null} if 
	 *         {@code device} is {@code null}, or if its type is unknown and 
	 *         {@code unknown} is {@code false}.
	 */
	public Image getXBeeDeviceTypeImage24(XBeeDevice device, boolean unknown) {
		if (device == null)
			return null;
		
		switch (device.getDeviceType()) {
		case COORDINATOR:
			return ImagesPalette.OVER_24_COORDINATOR.getImage();
		case ROUTER:
			return ImagesPalette.OVER_24_ROUTER.getImage();
		case END_DEVICE:
			return ImagesPalette.OVER_24_END_DEVICE.getImage();
		case UNKNOWN:
			// With unknown false this falls through to default and returns null. The missing break
			// is what produces that result.
			if (unknown)
				return ImagesPalette.OVER_24_UNKNOWN_DEVICE.getImage();
		default:
			return null;
		}
	}
	
	/**
	 * Returns the given device's network 24x24 image of the given 
	 * device.
	 * 
	 * @param device An {@code XBeeDevice}.
	 * @param unknown {@code true} to return an unknown 24x24 image if the 
	 *        device type is unknown, {@code false} to return {@code null}.
	 * 
	 * @return The given device's network 24x24 image of the given device, {@code 
	 *         null} if {@code device} is {@code null}, or if its type is 
	 *         unknown and {@code unknown} is {@code false}.
	 */
	public Image getXBeeNetworkDeviceTypeImage24(XBeeDevice device, boolean unknown) {
		if (device == null)
			return null;
		
		return getXBeeNetworkDeviceTypeImage24(device.getDeviceType(), unknown);
	}
	
	/**
	 * Returns the given device type's network 24x24 image of the given 
	 * device.
	 * 
	 * @param deviceType An {@code XBeeDeviceType}.
	 * @param unknown {@code true} to return an unknown 24x24 image if 
	 *        {@code deviceType} is unknown, {@code false} to return {@code null}.
	 * 
	 * @return The given device type's network 24x24 image of the given device, 
	 *         {@code null} if {@code deviceType} is {@code null}, or if it is 
	 *         unknown and {@code unknown} is {@code false}.
	 */
	public Image getXBeeNetworkDeviceTypeImage24(XBeeDeviceType deviceType, boolean unknown) {
		if (deviceType == null)
			return null;

		switch(deviceType) {
		case COORDINATOR:
			return ImagesPalette.OVER_24_NETWORK_COORDINATOR.getImage();
		case ROUTER:
			return ImagesPalette.OVER_24_NETWORK_ROUTER.getImage();
		case END_DEVICE:
			return ImagesPalette.OVER_24_NETWORK_END_DEVICE.getImage();
		case UNKNOWN:
			// Same fall-through as in getXBeeDeviceTypeImage24: UNKNOWN without the flag yields
			// null.
			if (unknown)
				return ImagesPalette.OVER_24_NETWORK_UNKNOWN_DEVICE.getImage();
		default:
			return null;
		}
	}

	/**
	 * Returns the decorated 48x48 image for the provided XBee device depending 
	 * on its type and working mode.
	 * 
	 * @param device An {@code XBeeDevice}.
	 * @param dual Whether or not to add the dual overlay.
	 * 
	 * @return The decorated 48x48 image for the given XBee device; {@code null} 
	 *         if {@code device} is {@code null}.
	 */
	public Image getXBeeDeviceImageDecorated48(XBeeDevice device, boolean dual) {
		if (device == null)
			return null;

		// Same key scheme with "48" as the size. For example, a device with no hardware version
		// and dual false gives a key ending in " - 48 - false - -1".
		String hashKey = device.getXBeeProtocol().name() + " - " 
				+ device.getDeviceType().getName() + " - 48 - " 
				+ dual + " - " 
				+ (device.getHardwareVersion() == null ? -1 : device.getHardwareVersion().getValue());

		if (!decoratedImages.containsKey(hashKey)) {
			Image baseImage = getXBeeDeviceImage48(device);
			if (baseImage == null)
				return null;
			
			// The overlay is requested with unknown false, so UNKNOWN and any other type give a
			// null overlay.
			Image decoratedImage = ImageUtils.decorateImage(baseImage, 
					getXBeeDeviceTypeImage24(device, false), 
					3);
			
			if (dual)
				decoratedImage = ImageUtils.decorateImage(decoratedImage, 
						ImagesPalette.OBJ_16_DUAL.getImage(), 
						2);
				
			decoratedImages.put(hashKey, decoratedImage);
		}
		return decoratedImages.get(hashKey);
	}

	/**
	 * Returns the XBeeUI bundle's preferences.
	 *
	 * @return The preferences.
	 */
	public XBeePreferencesManager getXBeePreferencesManager() {
		// Created on first call and reused afterwards. It wraps the bundle's preference store.
		if(xbeePreferencesManager == null)
			xbeePreferencesManager = new XBeePreferencesManager(getPreferenceStore());

		return xbeePreferencesManager;
	}

	/**
	 * Returns the XBeeUI bundle's preferences for the firmware update process.
	 *
	 * @return The firmware update preferences.
	 */
	public FirmwareUpdatePreferencesManager getFirmwareUpdatePreferencesManager() {
		if(firmwareUpdatePreferencesManager == null)
			firmwareUpdatePreferencesManager = new FirmwareUpdatePreferencesManager(getPreferenceStore());

		return firmwareUpdatePreferencesManager;
	}
	
	/**
	 * Sets the {@code IOpenXctuDialogListener}.
	 * 
	 * @param listener The new {@code IOpenXctuDialogListener}.
	 */
	public static void setOpenPreferencePageListener(IOpenXctuDialogListener listener) {
		openXctuDialogListener = listener;
	}
	
	/**
	 * Opens the 'Device not found' dialog.
	 * 
	 * @param deviceName The device name.
	 */
	public static void openDeviceNotFoundDialog(String deviceName) {
		if (openXctuDialogListener != null)
			openXctuDialogListener.openDeviceNotFoundDialog(deviceName);
	}
	
	/**
	 * Opens a dialog with the provided title, text, link address, kind, 
	 * buttons and default index.
	 * 
	 * @param dialogTitle the dialog's title
	 * @param dialogMessage the dialog's message
	 * @param linkAddress the clickable link address
	 * @param dialogKind the dialog's kind
	 * @param dialogButtons the dialog's buttons
	 * @param dialogDefaultButtonIndex the dialog's button default index
	 * 
	 * @return The index of the selected button, or -1 if the dialog was closed 
	 *         with the escape key or the application is headless.
	 */
	public static int openDialog(final String dialogTitle, final String dialogMessage,
			final String linkAddress, final int dialogKind, final String [] dialogButtons, 
			final int dialogDefaultButtonIndex){
		// Headless runs get -1, the same value as closing the dialog with Escape, so callers
		// cannot tell the two apart.
		if (isHeadless)
			return -1;
		// syncExec blocks the calling thread until the dialog is closed, so result[0] holds
		// this dialog's answer when it is read below. Called on the UI thread itself, the runnable
		// runs directly.
		final int[] result = new int[1];
		getStandardDisplay().syncExec(new Runnable() {
			public void run() {
				// The active shell can be null when no window of the application is active. The
				// dialog then has no parent.
				Shell shell = getStandardDisplay().getActiveShell();
				CustomDialog dialog = new CustomDialog(shell, dialogTitle, null, 
						dialogMessage, null, 
						linkAddress, dialogKind, dialogButtons, dialogDefaultButtonIndex);
				result[0] = dialog.open();
			}
		});
		return result[0];
	}

	/**
	 * Opens a dialog with the provided title, text, link address, checkbox, 
	 * kind, buttons and default index.
	 * 
	 * @param dialogTitle the dialog's title
	 * @param dialogMessage the dialog's message
	 * @param linkAddress the clickable link address
	 * @param checkboxText the checkbox's text
	 * @param dialogKind the dialog's kind
	 * @param dialogButtons the dialog's buttons
	 * @param dialogDefaultButtonIndex the dialog's button default index
	 * 
	 * @return An array of two values. The first value is the index of the 
	 *         selected button, or -1 if the dialog was closed with the escape 
	 *         key. The second value indicates whether or not the checkbox was 
	 *         checked (1) or not (0). Both values are -1 if the application 
	 *         is headless.
	 */
	public static int[] openDialogWithCheckbox(final String dialogTitle, final String dialogMessage,
			final String linkAddress, final String checkboxText, final int dialogKind, 
			final String[] dialogButtons, final int dialogDefaultButtonIndex){
		// Headless runs get -1 for both the button index and the checkbox value.
		if (isHeadless) 
			return new int[] {-1, -1};
		final int[] result = new int[2];
		getStandardDisplay().syncExec(new Runnable() {	        
			public void run() {
				Shell shell = getStandardDisplay().getActiveShell();
				CustomDialog dialog = new CustomDialog(shell, dialogTitle, null, 
						dialogMessage, checkboxText,
						linkAddress, dialogKind, dialogButtons, dialogDefaultButtonIndex);
				result[0] = dialog.open();
				// isChecked stays false unless the user toggles the box. When checkboxText is null
				// there is no box at all, so the second value is then 0.
				result[1] = dialog.isChecked() ? 1 : 0;
			}
		});
		return result;
	}

	/**
	 * Opens the standard error dialog.
	 * 
	 * @param errorTitle the error title
	 * @param errorMessage the error message
	 */
	public static void openError(final String errorTitle, 
			final String errorMessage) {
		if (isHeadless)
			return;
		getStandardDisplay().syncExec(new Runnable() {	        
			public void run() {
				Shell shell = getStandardDisplay().getActiveShell();
				MessageDialog.openError(shell, errorTitle, errorMessage);
			}
		});
	}

	/**
	 * Opens the standard information dialog.
	 * 
	 * @param informationTitle the information title
	 * @param informationMessage the information message
	 */
	public static void openInformation(final String informationTitle, 
			final String informationMessage) {
		if (isHeadless)
			return;
		getStandardDisplay().syncExec(new Runnable() {	        
			public void run() {
				Shell shell = getStandardDisplay().getActiveShell();
				MessageDialog.openInformation(shell, informationTitle, informationMessage);
			}
		});
	}
	
	/**
	 * Opens a question dialog.
	 * 
	 * @param questionTitle the question title
	 * @param questionMessage the question message
	 * 
	 * @return A boolean indicating true if yes was chosen, false otherwise.
	 */
	public static boolean openQuestion(String questionTitle, String questionMessage) {
		return openQuestion(questionTitle, questionMessage, false);
	}
	
	/**
	 * Opens a question dialog with a warning.
	 * 
	 * @param questionTitle The question title.
	 * @param questionMessage The question message.
	 * @param warning {@code true} display warning image, {@code false} otherwise.
	 * 
	 * @return A boolean indicating true if yes was chosen, false otherwise.
	 */
	public static boolean openQuestion(final String questionTitle, final String questionMessage, final boolean warning) {
		// Headless runs answer yes to every question.
		if (isHeadless)
			return true;
		final boolean[] answer = new boolean[1];
		getStandardDisplay().syncExec(new Runnable() {	        
			public void run() {
				int imageKind = MessageDialog.QUESTION;
				if (warning)
					imageKind = MessageDialog.WARNING;

				Shell shell = getStandardDisplay().getActiveShell();
				String[] buttonLabels = new String[] {"Yes", "No"};
				MessageDialog questionDialog = new MessageDialog(shell, questionTitle, null, questionMessage, 
						imageKind, buttonLabels, 0);

				int returnCode = questionDialog.open();
				// Index 0 is "Yes". "No", Escape and closing the window (-1) all count as no.
				answer[0] = returnCode == 0;
			}
		});
		return answer[0];
	}

	/**
	 * Opens a question dialog with a 'Don't show it again' option.
	 * 
	 * @param questionTitle The dialog's title.
	 * @param questionMessage The dialog's question.
	 * 
	 * @return An array of {@code boolean} of size two where the first value 
	 *         indicates whether or not 'Yes' was chosen and the second one 
	 *         indicates whether or not the 'Don't show it again' option was 
	 *         checked.
	 */
	public static boolean[] openDontShowAgainQuestion(final String questionTitle, final String questionMessage) {
		// Headless runs answer yes, with the option not checked.
		if (isHeadless)
			return new boolean[] {true, false};
		final boolean[] answer = new boolean[2];
		getStandardDisplay().syncExec(new Runnable() {
			public void run() {
				Shell shell = getStandardDisplay().getActiveShell();
				String[] buttonLabels = new String[] {"Yes", "No"};
				DontShowAgainDialog questionDialog = new DontShowAgainDialog(shell, questionTitle, null,
						questionMessage, MessageDialog.QUESTION, buttonLabels, 0);

				int returnCode = questionDialog.open();
				answer[0] = returnCode == 0;

				// Get the return value
				answer[1] = questionDialog.isChecked();
			}
		});
		return answer;
	}

	/**
	 * Opens the cellular modem USB update dialog, unless it has been disabled 
	 * in the preferences.
	 * 
	 * @param includeIntro Selects which variant of the dialog is shown.
	 * @return {@code true} if the user accepted the dialog or the dialog was 
	 * not shown, {@code false} otherwise.
	 */
	public static boolean openModemUpdateUsbDialog(boolean includeIntro) {
		// This is built from getDefault() before the headless check, so the bundle must be started
		// even in headless mode.
		final FirmwareUpdatePreferencesManager prefsManager = 
				new FirmwareUpdatePreferencesManager(getDefault().getPreferenceStore());
		// The dialog is shown only when not headless and the preference still allows it. Otherwise
		// it counts as accepted.
		if(!isHeadless && prefsManager.getShowDialogCellUsbUpdatePreference()) {
			final boolean withIntro = includeIntro;
			final boolean[] answer = new boolean[1];
			getStandardDisplay().syncExec(new Runnable() {	        
				public void run() {
					Shell shell = getStandardDisplay().getActiveShell();
					ActionRequiredDialog actionDialog = new ActionRequiredDialog(shell, 
							withIntro ? 6 : 5);
					int returnCode = actionDialog.open();
					answer[0] = returnCode == 0;
					// The preference is cleared whichever button closed the dialog.
					if(actionDialog.doNotShowAgain())
						prefsManager.setShowDialogCellUsbUpdatePreference(false);
				}
			});
			return answer[0];
		}
		else
			return true;
	}

	/**
	 * Opens the dialog to choose the cellular modem version to install.
	 * 
	 * @param firmware The firmware to install.
	 * @param device The device to update.
	 * @return The selected modem version, {@code null} if the dialog was 
	 * canceled or the application is headless.
	 */
	public static String openModemVersionDialog(final XBeeFirmware firmware, final XBeeDevice device) {
		if (isHeadless)
			return null;
		final String[] selectedVersion = new String[1];
		getStandardDisplay().syncExec(new Runnable() {
			public void run() {
				Shell shell = getStandardDisplay().getActiveShell();
				ModemVersionDialog versionDialog = new ModemVersionDialog(shell, firmware, device);
				if (versionDialog.open() == Window.OK)
					selectedVersion[0] = versionDialog.getSelectedModemVersion();
			}
		});
		return selectedVersion[0];
	}
	
	/**
	 * Sets the given {@code HeadlessLoggerInterface}.
	 * 
	 * @param logger The {@code HeadlessLoggerInterface} to set.
	 */
	public static void setHeadlessLogger(HeadlessLoggerInterface logger) {
		// The flag is set before the logger is handed on, and there is no way back to interactive
		// mode.
		isHeadless = true;
		XBeeAddon.setHeadlessLogger(logger);
	}

	/**
	 * A MessageDialog whose message is an SWT Link, so anchor tags in the text become clickable,
	 * plus an optional checkbox in the custom area.
	 */
	static class CustomDialog extends MessageDialog {

		/* Variables */
		String linkAddr;
		private String checkboxText;
		Button checkboxButton;
		boolean isChecked = false;

		/**
		 * Constructor. It creates a message dialog with a clickable message 
		 * and an optional checkbox.
		 * 
		 */
		public CustomDialog(Shell shell, String dialogTitle, Image dialogTitleImage,
				String dialogMessage, String checkboxText, String linkAddress,
				int dialogImageType, String[] dialogButtonLabels,
				int defaultIndex) {

			super(shell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType, dialogButtonLabels, defaultIndex);
			this.linkAddr = linkAddress;
			this.checkboxText = checkboxText;
		}


		/**
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.dialogs.MessageDialog#createMessageArea(org.eclipse.swt.widgets.Composite)
		 */
		protected Control createMessageArea(Composite composite) {
			// create image
			Image image = getImage();
			if (image != null) {
				imageLabel = new Label(composite, SWT.NULL);
				// The image background is matched to the label, so transparent areas blend with
				// the dialog.
				image.setBackground(imageLabel.getBackground());
				imageLabel.setImage(image);
				GridDataFactory.fillDefaults()
				.align(SWT.CENTER, SWT.BEGINNING).applyTo(imageLabel);
			}
			// create clickable message
			if (message != null) {
				// A Link is used instead of the usual Label. Every anchor in the message opens the
				// same linkAddr.
				Link link = new Link(composite, getMessageLabelStyle());
				link.setFont(FontsPalette.FONT_STANDARD.getFont());
				link.setText(message);

				link.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						// The click does nothing if the desktop API is unavailable, if linkAddr is
						// null, or if it is not a valid URI. Any exception is dropped.
						if (Desktop.isDesktopSupported()) {
							try {
								Desktop.getDesktop().browse(new URI(linkAddr));
							} catch (Exception e) {}
						}
					}
				});

				// The 300-DLU width hint makes long messages wrap instead of widening the dialog.
				GridDataFactory.fillDefaults()
				.align(SWT.FILL, SWT.BEGINNING).grab(true, false)
				.hint(convertHorizontalDLUsToPixels(300),
						SWT.DEFAULT).applyTo(link);
			}
			return composite;
		}
		
		@Override
		protected Control createCustomArea(Composite parent) {
			// Without checkbox text no checkbox is created, and isChecked stays false.
			if (checkboxText == null)
				return super.createCustomArea(parent);
			
			checkboxButton = new Button(parent, SWT.CHECK);
			GridData gridData = new GridData(SWT.FILL, GridData.CENTER, false, false);
			// These indents, and the bottom margin set on the parent below, space the checkbox
			// from the message. The parent must use a GridLayout, or the cast throws.
			gridData.verticalIndent = 10;
			gridData.horizontalIndent = 5;
			((GridLayout)parent.getLayout()).marginBottom = 10;
			checkboxButton.setLayoutData(gridData);
			checkboxButton.setText(checkboxText);
			checkboxButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The state is copied on every toggle because the button is disposed once the
					// dialog closes, so isChecked() can still be read after open() returns.
					isChecked = checkboxButton.getSelection();
				}
			});
			// Focus goes to the parent composite rather than to the new checkbox.
			parent.forceFocus();
			return checkboxButton;
		}

		/**
		 * Indicates if the checkbox was checked by the user.
		 * 
		 * @return {@code true} if the checkbox was selected, {@code false} otherwise.
		 */
		public boolean isChecked() {
			return isChecked;
		}
	}
}
