package com.pelviza.xctung.application.headless;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.xbee.ui.operations.XBeeConfigurationUI;

import java.util.ArrayList;

public class FlashSettingsProcess {

	// Variables.
	private XBeeDevice device;
	private ArrayList settings;
	
	public FlashSettingsProcess(XBeeDevice device, ArrayList settings) {
		this.device = device;
		this.settings = settings;
	}
	
	/**
	 * Writes the current settings into the module.
	 *	 
	 * @throws HeadlessProcessException if the settings could not be written.
	 */
	public void flashSettings() throws HeadlessProcessException {
		// A non-null return is the error text and null means every setting was written; failures
		// are reported as LOAD_PROFILE_ERROR.
		String error = XBeeConfigurationUI.writeSettings(device, settings, null);
		
		if(error != null) 
			throw new HeadlessProcessException(ErrorCode.LOAD_PROFILE_ERROR, error);
	}
	
}
