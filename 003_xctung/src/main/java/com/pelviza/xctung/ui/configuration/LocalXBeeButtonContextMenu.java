package com.pelviza.xctung.ui.configuration;

import com.pelviza.xbee.models.XBeeProtocol;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MenuItem;

/**
 * This class represents the context menu items associated with the XBee's
 * selection button which is located in the XBee configuration perspective.
 * 
 */
public class LocalXBeeButtonContextMenu extends AbstractButtonContextMenu {

	// Constants.
	protected final static String TEXT_ITEM_COPY_PORT = "Copy port information";
	
	// Variables.
	LocalXBeeButton button;
	
	private MenuItem portInfoItem;

	/**
	 * Class constructor. Instantiates a new {@code LocalXBeeButtonContextMenu} 
	 * object with the given parameters.
	 * 
	 * @param control Control onto which the menu will be instantiated.
	 * @param button LocalXBeeButton associated.
	 */
	public LocalXBeeButtonContextMenu(Control control, LocalXBeeButton button) {
		super(control);
		this.button = button;
		// This is called only after button is assigned, because createMenuItems reads button for
		// the port item and the IMEI label check.
		createMenuItems();
	}

	@Override
	protected void createMenuItems() {
		// The base items are created first, since copyMACItem must exist before it can be
		// relabelled below.
		super.createMenuItems();
		portInfoItem = new MenuItem(this, SWT.NONE);
		portInfoItem.setText(TEXT_ITEM_COPY_PORT);
		portInfoItem.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Copy port information to the clipboard.
				clipBoard.setContents(new Object[] {button.getPortInfo()}, new Transfer[] {textTransfer});
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Do nothing.
			}
		});
		
		// If this local XBee is a for CELLULAR protocol, we want IMEI instead of MAC address.
		if (button.getXBeeDevice().getXBeeProtocol() == XBeeProtocol.CELLULAR)
			copyMACItem.setText("Copy IMEI address");
	}
	
	@Override
	protected void copyMAC() {
		clipBoard.setContents(new Object[] {
				button.getMAC()
		}, new Transfer[] {textTransfer});
	}

	@Override
	protected void copyName() {
		clipBoard.setContents(new Object[] {
				button.getDeviceName()
		}, new Transfer[] {textTransfer});	
	}
	
	@Override
	protected void copyFunction() {
		clipBoard.setContents(new Object[] {
				button.getFunction()
		}, new Transfer[] {textTransfer});
	}
}
