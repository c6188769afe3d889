package com.pelviza.xctung.ui.configuration.functions;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.ui.configuration.XBeeSettingsComposite;
import com.pelviza.xctung.ui.configuration.dialogs.DiscoverSSIDsDialog;
import com.pelviza.xctung.xbee.ui.operations.XBeeWiFiUI;

import java.util.ArrayList;

/**
 * Special function to scan for Wi-Fi access points in the vicinity.
 * 
 */
public class WifiDiscoverSpecialFunction extends AbstractSpecialFunction {

	// Constants.
	public static final String FUNCTION_NAME = "Active Scan";
	public static final String FUNCTION_DESCRIPTION = "Scans for access points in the vicinity.";

	public static final String BUTTON_CAPTION = "Active Scan";

	
	/**
	 * Class constructor. Instantiates a new {@code WifiDiscoverSpecialFunction} object.
	 */
	public WifiDiscoverSpecialFunction() {
		super(FUNCTION_NAME, FUNCTION_DESCRIPTION);
	}

	@Override
	public String getButtonCaption() {
		return BUTTON_CAPTION;
	}

	@Override
	public void runFunction(XBeeDevice device, XBeeFirmware firmware) {
		// Run the scan AP.
		ArrayList discoveredAPList = XBeeWiFiUI.discoverSSIDs(device);
		// A null list ends the function without opening the dialog.
		if (discoveredAPList == null)
			return;

		// Show dialog with available SSIDs.
		DiscoverSSIDsDialog dialog = new DiscoverSSIDsDialog(XctungPlugin.getStandardDisplay().getActiveShell(), device, discoveredAPList);
		dialog.open();

		// Update settings if any of them changed, i.e. connection has been established to an AP.
		if (dialog.settingsWritten()) {
			// Get the XBee configuration page of the perspective.
			XBeeDevice selectedXBeeDevice = XctungPlugin.getDefault().getXBeeDevicesManager().getSelectedXBeeDevice();
			// Only the device selected for configuration has settings composites to refresh; other
			// devices are left alone.
			if (selectedXBeeDevice != null && selectedXBeeDevice.equals(device)) {
				// Update the settings composites if the device is selected for configuration.
				ArrayList<XBeeSettingsComposite> xbeeSettingContainers = XctungPlugin.getDefault().getConfigurationPerspectiveManager()
						.getXBeeConfigurationView().getXBeeSettingsContainers();
				// Each composite rereads its values, so the view shows what the dialog wrote to
				// the device.
				for (XBeeSettingsComposite composite : xbeeSettingContainers)
					composite.updateSettings();
				
				// If device is already selected for configuration and the view is visible, refresh it.
				if(XctungPlugin.getActivePerspectiveID().startsWith("com.pelviza.xctung.perspectives.configurationPerspective"))
				{
					// Refresh the view.
					XctungPlugin.getDefault().getConfigurationPerspectiveManager().
					getXBeeConfigurationView().readSettings();
				}
			}
			
			// Show successful connection message.
			if (dialog.isConnected())
				XctungPlugin.openInformation("Connection successful", "XBee Wi-Fi device connected successfully to the '%%SSID_NAME%%' access point."
						.replace("%%SSID_NAME%%", dialog.getSelectedSSIDName()));
		}
	}

	@Override
	public boolean worksInFirmwareExplorer() {
		// Needs a live device to scan for access points.
		return false;
	}

}
