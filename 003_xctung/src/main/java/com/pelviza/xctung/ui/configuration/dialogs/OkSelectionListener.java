/*
 * Handles the OK button. It writes the salt and the verifier, cut into four 64-character pieces,
 * into the matching firmware settings and collects them in a list. If a device is set, it sends
 * the list to the device through XBeeConfigurationUI and closes the dialog only when that write
 * reports success; without a device it closes right away.
 */
package com.pelviza.xctung.ui.configuration.dialogs;

import java.util.ArrayList;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.xbee.ui.operations.XBeeConfigurationUI;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

/**
 * SelectionListener of the OK button.
 */
class OkSelectionListener implements SelectionListener {
	private AbstractSRPAuthenticationDialog dialog;
	
	/**
	 * Constructor.
	 */
	OkSelectionListener(AbstractSRPAuthenticationDialog fd) {
		dialog = fd;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override
	public void widgetSelected(SelectionEvent event) {
		// Checks for missing firmware before any setting is looked up, shows an error and leaves
		// the dialog open.
		if (dialog.firmware == null) {
			XctungPlugin.openError("Firmware not found", 
					"Could not find any firmware for the radio module.");
			return;
		}
		
		// Collects the five settings in verifier order so they can be written to the device in one
		// call.
		ArrayList<AbstractXBeeSetting> settings = new ArrayList<AbstractXBeeSetting>();
		
		// Salt.
		AbstractXBeeSetting setting = dialog.firmware.getAtSetting(dialog.getSaltATCommand());
		// The firmware model is updated in place before any device write, so settingsChanged sees
		// the new values even if the device write fails.
		setting.setCurrentValue(dialog.saltText.getText());
		settings.add(setting);
		
		// Verifier part 1.
		setting = dialog.firmware.getAtSetting(dialog.getVerifier1ATCommand());
		// The substring ranges assume exactly 256 characters. Advanced mode enforces this through
		// the OK rule, and basic mode through the zero padding PasswordModifyListener adds. For
		// example, characters 0 to 63 form part 1 and characters 192 to 255 form part 4.
		setting.setCurrentValue(dialog.verifierText.getText().substring(0, 64));
		settings.add(setting);
		
		// Verifier part 2.
		setting = dialog.firmware.getAtSetting(dialog.getVerifier2ATCommand());
		setting.setCurrentValue(dialog.verifierText.getText().substring(64, 128));
		settings.add(setting);
		
		// Verifier part 3.
		setting = dialog.firmware.getAtSetting(dialog.getVerifier3ATCommand());
		setting.setCurrentValue(dialog.verifierText.getText().substring(128, 192));
		settings.add(setting);
		
		// Verifier part 4.
		setting = dialog.firmware.getAtSetting(dialog.getVerifier4ATCommand());
		setting.setCurrentValue(dialog.verifierText.getText().substring(192, 256));
		settings.add(setting);
		
		// A null device means only the firmware model is being edited.
		if (dialog.device != null) {
			// If writeSettings returns false, the dialog stays open so the user can try again or
			// cancel.
			if (XBeeConfigurationUI.writeSettings(dialog.device, settings, 
					true, false)) {
				dialog.close();
			}
		} else {
			// With no device, the dialog closes right after the firmware settings are updated.
			dialog.close();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override
	public void widgetDefaultSelected(SelectionEvent arg0) {
	}
	
}
