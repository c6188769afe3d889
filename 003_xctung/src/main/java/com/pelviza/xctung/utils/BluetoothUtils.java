package com.pelviza.xctung.utils;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.ui.configuration.dialogs.BluetoothAuthenticationDialog;

import java.math.BigInteger;

import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Static class that provides some useful methods for the Bluetooth feature.
 */
public class BluetoothUtils {
	
	// Constants.
	public static final String AT_SALT = "$S";
	/**
	 * $V, $W, $X and $Y are joined in this order into one hex number, so $V supplies the most
	 * significant digits.
	 */
	public static final String AT_VERIFIER_1 = "$V";
	public static final String AT_VERIFIER_2 = "$W";
	public static final String AT_VERIFIER_3 = "$X";
	public static final String AT_VERIFIER_4 = "$Y";
	
	public static final String SRP_USERNAME = "apiservice";
	
	/**
	 * Checks if this setting enables the Bluetooth feature in the device.
	 * 
	 * @return {@code true} if the setting enables the Bluetooth feature in the device, {@code false} otherwise.
	 */
	public static boolean isEnablingBluetooth(AbstractXBeeSetting setting) {
		// Only the exact string "1" counts. Other values, including other non-zero text, return
		// false.
		if (setting.getATCommand().equals("BT") && setting.getCurrentValue().equals("1"))
			return true;
		return false;
	}
	
	/**
	 * Checks if the Bluetooth authentication is enabled in the connected device. If not enabled, a dialog
	 * asking the user to configure it is shown automatically.
	 * 
	 * @param xbeeDevice - The connected XBee device.
	 */
	public static void checkAuthentication(XBeeDevice xbeeDevice) {
		XBeeFirmware firmware = XctungPlugin.getDefault().getXBeeFirmwaresManager().getXBeeFirmware(xbeeDevice);
		
		AbstractXBeeSetting saltSetting = firmware.getAtSetting(AT_SALT);
		AbstractXBeeSetting verifierSetting1 = firmware.getAtSetting(AT_VERIFIER_1);
		AbstractXBeeSetting verifierSetting2 = firmware.getAtSetting(AT_VERIFIER_2);
		AbstractXBeeSetting verifierSetting3 = firmware.getAtSetting(AT_VERIFIER_3);
		AbstractXBeeSetting verifierSetting4 = firmware.getAtSetting(AT_VERIFIER_4);
		
		try {
			// Parsed as hex into a long. Non-hex text or more than 16 digits throws, which the
			// catch below reports without showing any dialog.
			long salt = Long.parseLong(saltSetting.getCurrentValue(), 16);
			String verifierValue = verifierSetting1.getCurrentValue() + verifierSetting2.getCurrentValue()
			+ verifierSetting3.getCurrentValue() + verifierSetting4.getCurrentValue();
			BigInteger verifier = new BigInteger(verifierValue, 16);

			// A non-zero salt or a non-zero verifier is enough to count as configured. The dialog
			// appears only when both are zero.
			if (salt != 0 || !verifier.equals(BigInteger.ZERO)) { 
				// Bluetooth is configured, nothing to do.
				return;
			}
			
			// Index 0 is the "Configure" button.
			if (XctungPlugin.openDialog("Bluetooth authentication not set", "The Bluetooth password must be set if you "
					+ "want to connect and configure the XBee device over the BLE interface.", MessageDialog.INFORMATION, 
					new String[] { "Configure", "Cancel" }, 0) == 0) {
				BluetoothAuthenticationDialog bluetoothDialog = new BluetoothAuthenticationDialog(
						XctungPlugin.getStandardDisplay().getActiveShell(), xbeeDevice, firmware);
				bluetoothDialog.open();
			}
		} catch (Exception e) {
			// Print the stack trace.
			e.printStackTrace();
		}
	}
}
