package com.pelviza.xctung.application.headless;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.ui.operations.FirmwareUpdaterUI;
import com.pelviza.xctung.xbee.ui.operations.RemoteFirmwareUpdaterUI;
import com.pelviza.xctung.xbee.ui.operations.XBeeConfigurationUI;

import java.util.ArrayList;

import org.eclipse.osgi.util.NLS;

/**
 * This class is used to perform the firmware update process in headless mode.
 */
public class UpdateFirmwareProcess {
	
	// Variables.
	private XBeeDevice device;
	private String firmwarePath;
	private XBeeFirmware firmware;
	
	public UpdateFirmwareProcess(XBeeDevice device, String firmwarePath, XBeeFirmware firmware) {
		this.device = device;
		this.firmwarePath = firmwarePath;
		this.firmware = firmware;
	}
	
	/**
	 * Updates the firmware on the XBee device and disconnects it after the update finish.
	 * 
	 * @param zigbee Flag passed to the local firmware updater.
	 * 
	 * @throws HeadlessProcessException if an error is found during the process.
	 */
	public void updateFirmware(boolean zigbee) throws HeadlessProcessException {
		boolean result;
		RemoteFirmwareUpdaterUI remoteFirmwareUpdater;
		
		// Check the protocol of the device.
		if (device != null && (device.getXBeeProtocol() == XBeeProtocol.XLR || device.getXBeeProtocol() == XBeeProtocol.XLR_DM)) {
			// Connect with the device.
			try {
				XBeeAddon.getXBeeConnectionsManager().connectDevice(device, NLS.bind("Firmware Update for {0}", device.getAddressString()));
			} catch (Exception e) {
				throw new HeadlessProcessException(ErrorCode.COULDNT_CONNECT, e.getMessage());
			}
			XBeeMode originalMode = device.getMode();
			// AT-mode modules are switched to API via the AP parameter before the remote update
			// and set back to AT after a successful one.
			if (originalMode == XBeeMode.AT) {
				// Change operating mode to API.
				try {
					ATCommandStatus status = XBeeConfigurationUI.setParameter(device, "AP", String.valueOf(XBeeMode.API.getID()));
					if (status != ATCommandStatus.OK) {
						throw new HeadlessProcessException(ErrorCode.COULDNT_CHANGE_MODE, "Could not change module's operating mode - " + status.getDescription());
					}
				} catch (Exception e) {
					XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, NLS.bind("Firmware Update for {0}", device.getAddressString()), false);
					throw new HeadlessProcessException(ErrorCode.COULDNT_CHANGE_MODE, "Could not change module's operating mode - " + e.getMessage());
				}
				device.setMode(XBeeMode.API);
			}
			remoteFirmwareUpdater = new RemoteFirmwareUpdaterUI(device, device, device, new ArrayList(0), firmware, null);
			result = remoteFirmwareUpdater.updateRemoteFirmware();
			if (result) {
				if (originalMode == XBeeMode.AT) {
					device.setMode(originalMode);
				}
				// Disconnects with the same label text used by connectDevice above.
				XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, NLS.bind("Firmware Update for {0}", device.getAddressString()), false);
			} else {
				// Best-effort restore of the original mode; its failure is ignored so
				// FW_UPDATE_ERROR is what gets reported.
				try {
					// Try to reset firmware mode.
					XBeeConfigurationUI.setParameter(device, "AP", String.valueOf(originalMode.getID()));
					device.setMode(originalMode);
				} catch (Exception e) {
				}
				XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, NLS.bind("Firmware Update for {0}", device.getAddressString()), false);
				throw new HeadlessProcessException(ErrorCode.FW_UPDATE_ERROR);
			}
		} else {
			// Create firmware updater and update the firmware.
			FirmwareUpdaterUI firmwareUpdater = new FirmwareUpdaterUI(device, firmwarePath, firmware, null);
			result = firmwareUpdater.updateLocalFirmware(zigbee);
			// On success the port is closed here; a failure is reported as FW_UPDATE_ERROR with an
			// empty description.
			if (result) {
				//Close the XBee device port.
				firmwareUpdater.closePort();
			} else {
				throw new HeadlessProcessException(ErrorCode.FW_UPDATE_ERROR);
			}
		}
	}
}
