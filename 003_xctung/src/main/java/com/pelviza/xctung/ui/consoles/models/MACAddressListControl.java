package com.pelviza.xctung.ui.consoles.models;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.dialogs.MACAddressDialog;
import com.pelviza.xctung.managers.XBeeDevicesManager;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;

/**
 * This class represents the 64 bit addresses list control.
 * 
 *
 */
public class MACAddressListControl extends AbstractItemListControl {

	/**
	 * These fields are package-private so the label provider can read them directly.
	 */
	XBeeDevice device;
	XBeeDevicesManager devicesManager;
	
	/**
	 * Class constructor.
	 * 
	 * @param parent Parent control.
	 */
	public MACAddressListControl(Composite parent) {
		// Without a device, the labels show only the address, with no node identifier.
		this(parent, null);
	}
	
	/**
	 * Class constructor.
	 * 
	 * @param parent Parent control.
	 * @param device Local module associated with frames filter.
	 */
	public MACAddressListControl(Composite parent, XBeeDevice device) {
		super(parent);
		this.device = device;
		this.devicesManager = XctungPlugin.getDefault().getXBeeDevicesManager();
	}

	/* (non-Javadoc)
	 * @see AbstractItemListControl#getLabelProvider()
	 */
	@Override
	protected IBaseLabelProvider getLabelProvider() {
		return new MACAddressListLabelProvider(this);
	}

	/* (non-Javadoc)
	 * @see AbstractItemListControl#handleAddItemPressed()
	 */
	@Override
	protected void handleAddItemPressed() {
		MACAddressDialog dialog = new MACAddressDialog(
				XctungPlugin.getStandardDisplay().getActiveShell(), device);
		// Only OK adds an address. Cancelling leaves the list unchanged.
		if (dialog.open() == Window.OK)
			addItem(dialog.getMACAddress());
	}
}
