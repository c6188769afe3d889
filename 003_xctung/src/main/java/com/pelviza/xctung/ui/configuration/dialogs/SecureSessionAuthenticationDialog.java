package com.pelviza.xctung.ui.configuration.dialogs;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import org.eclipse.swt.widgets.Shell;

/**
 * Dialog that shows the fields necessary to configure the 
 * Secure Session authentication settings.
 * 
 */
public class SecureSessionAuthenticationDialog extends AbstractSRPAuthenticationDialog{

	// Constants.
	private final static String AT_SR_SALT = "*S";
	/**
	 * The verifier is split across four AT commands, *V through *Y; the salt has its own command,
	 * *S.
	 */
	private final static String AT_SR_VERIFIER1 = "*V";
	private final static String AT_SR_VERIFIER2 = "*W";
	private final static String AT_SR_VERIFIER3 = "*X";
	private final static String AT_SR_VERIFIER4 = "*Y";

	/**
	 * Fixed SRP username returned by getSRPUsername; the user only supplies a password.
	 */
	private static final String SR_USERNAME = "xbee";
	
	/**
	 * Instantiates a SecureSessionAuthenticationDialog.
	 * 
	 * @param parentShell {@link Shell} Parent shell for this dialog..
	 * @param xbeeDevice {@link XBeeDevice} with the device to configure.
	 * @param xbeeFirmware {@link XBeeFirmware} containing the device firmware information.
	 */
	public SecureSessionAuthenticationDialog(Shell parentShell, XBeeDevice xbeeDevice, XBeeFirmware xbeeFirmware){
		super(parentShell, xbeeDevice, xbeeFirmware,
				"Configure Secure Session Authentication",
				"The Secure Session is based on the Secure Remote Password protocol. " +
				"To configure the authentication, you can either enter a password, " +
				"so the SRP salt and verifier will be computed automatically, " +
				"or enter them manually (only for advanced users)." ,
				ImagesPalette.IMAGE_SECURE_SESSION.getImage());
		// Assigned after super(), so any values the base constructor set are overwritten.
		this.textWarning = "Note that you must know the password which originated this verifier. " +
				"Opening a Secure Session requires the known password.";
		this.tooltipPassword = "A secure password. It will be asked when you open a Secure Session";
	}

	@Override
	protected String getSaltATCommand(){
		return AT_SR_SALT;
	}
	
	@Override
	protected String getVerifier1ATCommand(){
		return AT_SR_VERIFIER1;
	}

	@Override
	protected String getVerifier2ATCommand(){
		return AT_SR_VERIFIER2;
	}

	@Override
	protected String getVerifier3ATCommand(){
		return AT_SR_VERIFIER3;
	}
	
	@Override
	protected String getVerifier4ATCommand(){
		return AT_SR_VERIFIER4;
	}
	
	@Override
	protected String getSRPUsername(){
		return SR_USERNAME;
	}
}
