package com.pelviza.xctung.ui.configuration.functions;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.ui.configuration.dialogs.FileSystemPublicKeyConfigDialog;

import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Special function to configure the file system public key setting.
 * 
 */
public class FileSystemPublicKeyConfigSpecialFunction extends AbstractSpecialFunction{
	// Constants.
	public static final String FUNCTION_NAME = "File System Public Key Configuration";
	public static final String FUNCTION_DESCRIPTION = "Configures the Public Key setting using the contents of a valid PEM file.";

	public static final String BUTTON_CAPTION_CONFIGURE = "Configure";
	public static final String BUTTON_CAPTION_VIEW = "View";

	// Variables.
	private FileSystemPublicKeyConfigDialog configDialog;
	/**
	 * null until setReadOnlyMode is called; there is no default caption.
	 */
	private String buttonCaption;
	/**
	 * Read when each dialog is created, so a change takes effect on the next run.
	 */
	private boolean readOnlyMode;

	/**
	 * Class constructor. Instantiates a new {@code FileSystemPublicKeyConfigSpecialFunction} object.
	 */
	public FileSystemPublicKeyConfigSpecialFunction() {
		super(FUNCTION_NAME, FUNCTION_DESCRIPTION);
	}

	@Override
	public String getButtonCaption() {
		return buttonCaption;
	}

	@Override
	public void runFunction(XBeeDevice device, XBeeFirmware firmware) {		
		configDialog = new FileSystemPublicKeyConfigDialog(XctungPlugin.getStandardDisplay().getActiveShell(), 
				device, firmware, readOnlyMode);
		configDialog.open();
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
	public boolean settingChanged() {
		// null before the first run; any return code but OK, including cancel, reports no change.
		if (configDialog == null || configDialog.getReturnCode() != MessageDialog.OK)
			return false;
		return configDialog.settingChanged();
	}

	/**
	 * Activates or deactivates the dialog read only mode.
	 * 
	 * @param readOnlyMode True to enable read only mode, false to disable it.
	 */
	public void setReadOnlyMode(boolean readOnlyMode) {
		this.readOnlyMode = readOnlyMode;
		// Mode and caption are set together, so the button label always matches the mode the
		// dialog opens in.
		this.buttonCaption = readOnlyMode ? BUTTON_CAPTION_VIEW : BUTTON_CAPTION_CONFIGURE;
	}
}
