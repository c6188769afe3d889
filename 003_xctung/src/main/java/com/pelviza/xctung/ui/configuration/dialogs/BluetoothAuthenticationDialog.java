package com.pelviza.xctung.ui.configuration.dialogs;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import org.eclipse.swt.widgets.Shell;

/**
 * Dialog to configure the XBee Bluetooth authentication parameters (using the SRP protocol).
 */
public class BluetoothAuthenticationDialog extends AbstractSRPAuthenticationDialog {

	/**
	 * Constructor.
	 * 
	 * @param parentShell {@link Shell} The parent shell for the dialog.
	 * @param xbeeDevice {@link XBeeDevice} The XBee device.
	 * @param firmware {@link XBeeFirmware} The XBee firmware.
	 */
	public BluetoothAuthenticationDialog(Shell parentShell, XBeeDevice xbeeDevice, XBeeFirmware firmware) {
		// The base dialog gets the title, the SRP explanation and the Bluetooth image; only the
		// Bluetooth-specific texts and commands are supplied below.
		super(parentShell, xbeeDevice, firmware, "Configure Bluetooth Authentication", 
				"The XBee BLE security is based on the Secure Remote Password protocol. To configure the " +
						"authentication, you can either enter a password, so the SRP salt and verifier will " +
						"be computed automatically, or enter them manually (only for advanced users).",
						ImagesPalette.IMAGE_XBEE_BLUETOOTH.getImage());

		// Assigned after super(), so these replace whatever the base constructor left in the
		// inherited fields.
		this.textWarning = "Note that you must know the password which originated this verifier. Connecting to " +
				"the XBee via BLE requires the known password.";
		this.tooltipPassword = "A secure password. It will be asked when you connect to the XBee via BLE";
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.ui.configuration.dialogs.AbstractSRPAuthenticationDialog#getSRPUsername()
	 */
	@Override
	protected String getSRPUsername() {
		// SRP derives the verifier from username, salt and password, so changing this string
		// changes every verifier computed from a password.
		return "apiservice";
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.ui.configuration.dialogs.AbstractSRPAuthenticationDialog#getSaltATCommand()
	 */
	@Override
	protected String getSaltATCommand() {
		return "$S";
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.ui.configuration.dialogs.AbstractSRPAuthenticationDialog#getVerifier1ATCommand()
	 */
	@Override
	protected String getVerifier1ATCommand() {
		// The four verifier getters return distinct commands, one per verifier part; keep them in
		// this 1-to-4 order.
		return "$V";
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.ui.configuration.dialogs.AbstractSRPAuthenticationDialog#getVerifier2ATCommand()
	 */
	@Override
	protected String getVerifier2ATCommand() {
		return "$W";
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.ui.configuration.dialogs.AbstractSRPAuthenticationDialog#getVerifier3ATCommand()
	 */
	@Override
	protected String getVerifier3ATCommand() {
		return "$X";
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.ui.configuration.dialogs.AbstractSRPAuthenticationDialog#getVerifier4ATCommand()
	 */
	@Override
	protected String getVerifier4ATCommand() {
		return "$Y";
	}

}
