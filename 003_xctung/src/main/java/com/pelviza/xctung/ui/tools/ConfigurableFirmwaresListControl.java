package com.pelviza.xctung.ui.tools;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.ui.configuration.FirmwaresListControl;

import org.eclipse.swt.widgets.Composite;

/**
 * Firmwares list of the profile editor, where the firmware of the profile is chosen.
 */
public class ConfigurableFirmwaresListControl extends FirmwaresListControl {

	/**
	 * Class constructor.
	 * 
	 * @param editor The profile editor holding the list.
	 * @param parent The parent composite.
	 * @param device The device to match firmwares with, {@code null} for none.
	 * @param expandable {@code true} to show the list in an expandable section.
	 * @param fillVertically {@code true} to let the list fill the vertical space.
	 * @param showCellular {@code true} to show the cellular modem firmware option.
	 */
	public ConfigurableFirmwaresListControl(ProfileEditorDialog editor, Composite parent, XBeeDevice device,
			boolean expandable, boolean fillVertically, boolean showCellular) {
		super(parent, device, expandable, fillVertically, showCellular);
	}
}
