/*
 * Context menu for a remote device button whose copy actions put the button's MAC, name or
 * function on the clipboard as text. For cellular devices the MAC item is relabelled as an IMEI
 * item.
 */
package com.pelviza.xctung.ui.configuration;

import com.pelviza.xbee.models.XBeeProtocol;

import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Control;

/**
 * Context menu for a {@link RemoteXBeeButton}.
 */
public class RemoteXBeeButtonContextMenu extends AbstractButtonContextMenu {
	
	/** Remote button */
	private RemoteXBeeButton button;
	
	public RemoteXBeeButtonContextMenu(Control parent, RemoteXBeeButton button) {
		super(parent);
		this.button = button;
		
		// Items are built only after the button field is set, because the override reads the
		// button's device.
		createMenuItems();
	}
	
	@Override
	protected void createMenuItems() {
		super.createMenuItems();
		
		// Only the label changes here. copyMAC still copies getMAC().
		if (button.getXBeeDevice().getXBeeProtocol() == XBeeProtocol.CELLULAR) {
			copyMACItem.setText("Copy IMEI address");
		}
	}
	
	@Override
	protected void copyMAC() {
		clipBoard.setContents(new Object[] { button.getMAC() }, new Transfer[] { textTransfer }); 
	}
	
	@Override
	protected void copyName() {
		clipBoard.setContents(new Object[] { button.getDeviceName() }, new Transfer[] { textTransfer }); 
	}
	
	@Override
	protected void copyFunction() {
		clipBoard.setContents(new Object[] { button.getFunction() }, new Transfer[] { textTransfer }); 
	}
}
