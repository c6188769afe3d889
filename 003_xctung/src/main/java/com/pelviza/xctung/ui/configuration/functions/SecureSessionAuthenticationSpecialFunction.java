package com.pelviza.xctung.ui.configuration.functions;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.ui.configuration.dialogs.SecureSessionAuthenticationDialog;

import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Special function to configure the Secure Session authentication settings.
 * 
 */
public class SecureSessionAuthenticationSpecialFunction extends AbstractSpecialFunction{

	// Constants.
	public static final String FUNCTION_NAME = "Secure Session Authentication";
	public static final String FUNCTION_DESCRIPTION = "Configures the Secure Session authentication settings with a password or a salt/verifier combination.";
	
	public static final String BUTTON_CAPTION = "Configure";

	// Variables.
	private SecureSessionAuthenticationDialog dialog;
	
	/**
	 * Class constructor. Instantiates a new {@code SecureSessionAuthenticationSpecialFunction} object.
	 */
	public SecureSessionAuthenticationSpecialFunction() {
		super(FUNCTION_NAME, FUNCTION_DESCRIPTION);
	}
	
	@Override
	public String getButtonCaption() {
		return BUTTON_CAPTION;
	}

	@Override
	public void runFunction(XBeeDevice device, XBeeFirmware firmware) {
		// A new dialog on every run, so settingsChanged reflects only the most recent run.
		dialog = new SecureSessionAuthenticationDialog(XctungPlugin.getStandardDisplay().getActiveShell(), device, firmware);
		dialog.open();
	}

	@Override
	public boolean worksInFirmwareExplorer() {
		return true;
	}
	
	/**
	 * Returns whether any of the settings changed.
	 * 
	 * @return {@code true} if any of the setting have been modified, {@code false}
	 *         otherwise.
	 */
	public boolean settingsChanged() {
		// null before the first run; any return code but OK, including cancel, reports no change.
		if (dialog == null || dialog.getReturnCode() != MessageDialog.OK)
			return false;
		return dialog.settingsChanged();
	}
	
}
