package com.pelviza.xctung.xbee.operations.usb;

import com.pelviza.xctung.xbee.models.CellularModemManager;
import com.pelviza.xctung.xbee.operations.FirmwareUpdater;

import java.io.File;

/**
 * Updates the firmware of the CAT1 LTE cellular modems over their own USB port, with the
 * vendor's updater program that the firmware library provides.
 */
public class TelitUsbUpdater extends AbstractUsbUpdater {

	/**
	 * Creates a new instance of {@code TelitUsbUpdater} with the given parameters.
	 *
	 * @param firmwareUpdater Parent firmware updater.
	 * @param modemManager Cellular modem manager.
	 */
	public TelitUsbUpdater(FirmwareUpdater firmwareUpdater, CellularModemManager modemManager) {
		super(firmwareUpdater, modemManager);
	}

	@Override
	public boolean transferFile(File file) {
		for (int i = 0; i < USB_UPDATE_RETRIES && !firmwareUpdater.isStopped(); i++) {
			if (runUpdaterProgram(file))
				return true;
		}
		return false;
	}
}
