/*
 * Builds one row for a discovered remote XBee device in XBeeRemoteDiscoveryDialog: a check box,
 * the device's decorated image, and a two-column grid with the name and the MAC or IMEI address.
 * The dialog creates a row in addDeviceToList right after putting the device in selectedDevices,
 * which matches the check box starting ticked. Ticking or unticking calls handleAddDeviceChecked
 * or handleAddDeviceUnChecked, which keep selectedDevices in step and enable the dialog's
 * addButton whenever that list is non-empty. The dialog's select-all buttons drive the same
 * handlers, and its scroll area is sized from getPreferredHeight.
 */
package com.pelviza.xctung.xbee.dialogs;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.widgets.RoundedComposite;
import com.pelviza.xctung.xbee.XBeePlugin;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Class containing only remote device information. This class extends Composite.
 *
 */
class RemoteDeviceControl extends Composite {

	/**
	 * Device shown by this row; also stored as the check box's data, which the handlers read back.
	 */
	private XBeeDevice device;
	/**
	 * Package-visible check box; starts ticked.
	 */
	Button selectionButton;

	/**
	 * Owner whose selectedDevices list and addButton the handlers change directly.
	 */
	private XBeeRemoteDiscoveryDialog dialog;

	/**
	 * Class constructor. Instantiates a new <code>RemoteDeviceControl</code> 
	 * object with the given information.
	 * 
	 * @param dialog the <code>XBeeRemoteDiscoveryDialog</code> associated with this remote device.
	 * @param parent Composite parent component.
	 * @param device XBee device.
	 */
	public RemoteDeviceControl(XBeeRemoteDiscoveryDialog dialog, Composite parent, XBeeDevice device) {

		super(parent, SWT.NONE);

		this.dialog = dialog;
		this.device = device;

		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		setLayoutData(gridData);
		// A RoundedComposite parent supplies its painted colour through getBackgroundColor; any
		// other parent gives getBackground.
		if (parent instanceof RoundedComposite)
			setBackground(((RoundedComposite)parent).getBackgroundColor());
		else
			setBackground(parent.getBackground());
		setBackgroundMode(SWT.INHERIT_FORCE);

		Composite basicRemoteDevice = new Composite(this, SWT.NONE);
		basicRemoteDevice.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		basicRemoteDevice.setLayout(new GridLayout(3, false));
		basicRemoteDevice.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		basicRemoteDevice.setBackgroundMode(SWT.INHERIT_FORCE);
		basicRemoteDevice.setBackground(ColorsPalette.DEVICE_TEXTS_PANEL.getColor());

		selectionButton = new Button(basicRemoteDevice, SWT.CHECK);
		GridData selectionButtonLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, true);
		selectionButtonLayoutData.horizontalIndent = 5;
		selectionButton.setLayoutData(selectionButtonLayoutData);
		// Ticked from code before the listener exists, so no handler runs; addDeviceToList has
		// already put the device in selectedDevices.
		selectionButton.setSelection(true);
		// The handlers compare list entries with this stored device.
		selectionButton.setData(this.device);
		selectionButton.setBackground(ColorsPalette.DEVICE_TEXTS_PANEL.getColor());
		selectionButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// getSelection already holds the new state when the event arrives.
				if (!selectionButton.getSelection())
					handleAddDeviceUnChecked();
				else
					handleAddDeviceChecked();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		Label deviceImage = new Label(basicRemoteDevice, SWT.NONE);
		GridData deviceImageLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, true);
		deviceImageLayoutData.horizontalIndent = 5;
		deviceImage.setLayoutData(deviceImageLayoutData);
		deviceImage.setImage(XBeePlugin.getDefault().getXBeeDeviceImageDecorated48(this.device, false));
		deviceImage.setBackground(ColorsPalette.DEVICE_TEXTS_PANEL.getColor());

		Composite deviceNameAndNodeID = new Composite(basicRemoteDevice, SWT.NONE);
		GridLayout deviceNameAndNodeIDLayout = new GridLayout(2, false);
		deviceNameAndNodeIDLayout.marginHeight = 0;
		deviceNameAndNodeIDLayout.marginWidth = 0;
		deviceNameAndNodeID.setLayout(deviceNameAndNodeIDLayout);
		// Unlike the local row, the text grid is centred vertically and grabs extra height,
		// keeping the two text lines level with the image.
		GridData deviceNameAndNodeIDLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, true);
		deviceNameAndNodeIDLayoutData.horizontalIndent = 10;
		deviceNameAndNodeID.setLayoutData(deviceNameAndNodeIDLayoutData);
		deviceNameAndNodeID.setBackground(ColorsPalette.DEVICE_TEXTS_PANEL.getColor());
		deviceNameAndNodeID.setBackgroundMode(SWT.INHERIT_FORCE);

		Label deviceNodeIdentifier = new Label(deviceNameAndNodeID, SWT.RIGHT);
		deviceNodeIdentifier.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		deviceNodeIdentifier.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		deviceNodeIdentifier.setText("Name: ");

		CLabel deviceNodeIdentifierText = new CLabel(deviceNameAndNodeID, SWT.NONE);
		deviceNodeIdentifierText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// A null identifier or the literal "ERROR" leaves the name blank.
		if (this.device.getNodeIdentifier() != null 
				&& !this.device.getNodeIdentifier().equals("ERROR"))
			deviceNodeIdentifierText.setText(this.device.getNodeIdentifier());
		deviceNodeIdentifierText.setMargins(0, 0, 0, 0);
		deviceNodeIdentifierText.setFont(FontsPalette.FONT_STANDARD.getFont());

		Label macLabel = new Label(deviceNameAndNodeID, SWT.RIGHT);
		macLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		macLabel.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		macLabel.setText("MAC Address:");
		// Cellular devices label the address row as IMEI; the value is still getAddressString.
		if(this.device.getXBeeProtocol() == XBeeProtocol.CELLULAR)
			macLabel.setText("IMEI Address:");
		Label macAddress = new Label(deviceNameAndNodeID, SWT.NONE);
		macAddress.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		macAddress.setText(this.device.getAddressString());
		macAddress.setFont(FontsPalette.FONT_STANDARD.getFont());
	}

	/**
	 * Sets the value of the selection for the remote device composite.
	 * 
	 * @param selected <code>true</code> to mark the remote device as selected, 
	 *                 <code>false</code> to mark the remote device as unselected.
	 */
	public void setSelected(boolean selected){
		// Fires no selection event, so the select-all buttons follow it with the matching handler
		// call.
		selectionButton.setSelection(selected);
	}

	/**
	 * This action is performed when the add button of this remote device 
	 * is checked.
	 */
	public void handleAddDeviceChecked(){
		// Scans with equals so a device is listed once; re-ticking a listed device leaves the list
		// as it is.
		boolean deviceAlreadySelected = false;
		for (XBeeDevice d:(ArrayList<XBeeDevice>)dialog.selectedDevices){
			if (d.equals((XBeeDevice)selectionButton.getData())){
				deviceAlreadySelected = true;
				break;
			}
		}
		if (!deviceAlreadySelected)
			dialog.selectedDevices.add((XBeeDevice)selectionButton.getData());

		// After an add the list is non-empty, so ticking enables the add button, even while
		// discovery is still running.
		if (dialog.selectedDevices.size() == 0){
			dialog.addButton.setEnabled(false);
		}else
			dialog.addButton.setEnabled(true);
	}

	/**
	 * This action is performed when the add button of this remote device 
	 * is unchecked.
	 */
	public void handleAddDeviceUnChecked(){
		// Removes the first equal entry; breaking right after remove keeps the for-each from
		// advancing over the changed list.
		for (XBeeDevice d:(ArrayList<XBeeDevice>)dialog.selectedDevices){
			if (d.equals((XBeeDevice)selectionButton.getData())){
				dialog.selectedDevices.remove(d);
				break;
			}
		}

		// Unticking the last selected row disables the add button; any remaining selection keeps
		// it enabled.
		if (dialog.selectedDevices.size() == 0){
			dialog.addButton.setEnabled(false);
		}else
			dialog.addButton.setEnabled(true);
	}

	final int getPreferredHeight() {
		// Natural height with no constraint; a non-positive result falls back to 60 pixels.
		int prefHeight = computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
		return prefHeight > 0? prefHeight : 60;
	}
}
