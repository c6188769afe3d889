/*
 * Builds one row for a local XBee device inside the discovery dialog: a check box, the device's
 * decorated image, and a two-column grid with the port, the name and the MAC or IMEI address. The
 * check box starts ticked and holds the device as its data. Toggling it calls
 * handleAddDeviceChecked or handleAddDeviceUnChecked, which add or remove that device in the
 * dialog's xbeeDevices list and then update the dialog's addButton. The row reads and writes those
 * dialog members directly, so it must be built with the dialog that owns them. getPreferredHeight
 * gives a container the row's measured height for sizing.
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
 * Class containing only local device information. This class extends Composite.
 *
 */
class LocalDeviceControl extends Composite {

	/**
	 * Device shown by this row; it is also stored as the check box's data, and the handlers read
	 * it back from there.
	 */
	private XBeeDevice device;
	/**
	 * Package-visible so the owning dialog can reach the check box directly.
	 */
	Button selectionButton;

	/**
	 * Owner whose xbeeDevices list, addButton and isFinished state the handlers use.
	 */
	private XBeeDiscoveryDialog dialog;

	/**
	 * Class constructor. Instantiates a new <code>LocalDeviceControl</code> 
	 * object with the given information.
	 * 
	 * @param dialog the <code>XBeeDiscoveryDialog</code> associated with this local device.
	 * @param parent Composite parent component.
	 * @param device XBee device.
	 */
	public LocalDeviceControl(XBeeDiscoveryDialog dialog, Composite parent, XBeeDevice device) {

		super(parent, SWT.NONE);

		this.dialog = dialog;
		this.device = device;

		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		setLayoutData(gridData);
		// A RoundedComposite parent is asked for getBackgroundColor instead of getBackground, so
		// the row matches the colour that parent paints.
		if (parent instanceof RoundedComposite)
			setBackground(((RoundedComposite)parent).getBackgroundColor());
		else
			setBackground(parent.getBackground());
		// INHERIT_FORCE makes child widgets draw with their parent's background instead of their
		// own default.
		setBackgroundMode(SWT.INHERIT_FORCE);

		Composite basicLocalDevice = new Composite(this, SWT.NONE);
		basicLocalDevice.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		// Three columns in order: check box, device image, text grid.
		basicLocalDevice.setLayout(new GridLayout(3, false));
		basicLocalDevice.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		basicLocalDevice.setBackgroundMode(SWT.INHERIT_FORCE);
		basicLocalDevice.setBackground(ColorsPalette.DEVICE_TEXTS_PANEL.getColor());

		selectionButton = new Button(basicLocalDevice, SWT.CHECK);
		GridData selectionButtonLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, true);
		selectionButtonLayoutData.horizontalIndent = 5;
		selectionButton.setLayoutData(selectionButtonLayoutData);
		// Setting the selection from code fires no selection event, and the listener is not
		// attached yet, so this initial tick does not add the device to the dialog's list.
		selectionButton.setSelection(true);
		selectionButton.setData(this.device);
		selectionButton.setBackground(ColorsPalette.DEVICE_TEXTS_PANEL.getColor());
		selectionButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// getSelection already returns the new state, so unticked means remove and ticked
				// means add.
				if (!selectionButton.getSelection())
					handleAddDeviceUnChecked();
				else
					handleAddDeviceChecked();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		Label deviceImage = new Label(basicLocalDevice, SWT.NONE);
		GridData deviceImageLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, true);
		deviceImageLayoutData.horizontalIndent = 5;
		deviceImage.setLayoutData(deviceImageLayoutData);
		deviceImage.setImage(XBeePlugin.getDefault().getXBeeDeviceImageDecorated48(this.device, false));
		deviceImage.setBackground(ColorsPalette.DEVICE_TEXTS_PANEL.getColor());

		Composite deviceNameAndNodeID = new Composite(basicLocalDevice, SWT.NONE);
		GridLayout deviceNameAndNodeIDLayout = new GridLayout(2, false);
		deviceNameAndNodeIDLayout.marginHeight = 0;
		deviceNameAndNodeIDLayout.marginWidth = 0;
		deviceNameAndNodeID.setLayout(deviceNameAndNodeIDLayout);
		GridData deviceNameAndNodeIDLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		deviceNameAndNodeIDLayoutData.horizontalIndent = 10;
		deviceNameAndNodeID.setLayoutData(deviceNameAndNodeIDLayoutData);
		deviceNameAndNodeID.setBackground(ColorsPalette.DEVICE_TEXTS_PANEL.getColor());
		deviceNameAndNodeID.setBackgroundMode(SWT.INHERIT_FORCE);

		Label portLabel = new Label(deviceNameAndNodeID, SWT.RIGHT);
		portLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));
		portLabel.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		portLabel.setText("Port: ");

		CLabel portName = new CLabel(deviceNameAndNodeID, SWT.NONE);
		portName.setMargins(0, 0, 0, 0);
		portName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		// Joins the interface's string form and the operating mode's name with " - ".
		portName.setText(this.device.getXBeeInterface().toString() + " - " + this.device.getMode().getName());
		portName.setFont(FontsPalette.FONT_STANDARD.getFont());

		Label deviceNodeIdentifier = new Label(deviceNameAndNodeID, SWT.RIGHT);
		deviceNodeIdentifier.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));
		deviceNodeIdentifier.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		deviceNodeIdentifier.setText("Name: ");

		CLabel deviceNodeIdentifierText = new CLabel(deviceNameAndNodeID, SWT.NONE);
		deviceNodeIdentifierText.setMargins(0, 0, 0, 0);
		deviceNodeIdentifierText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		// A null identifier or the literal "ERROR" leaves the name blank instead of showing that
		// text.
		if (this.device.getNodeIdentifier() != null 
				&& !this.device.getNodeIdentifier().equals("ERROR"))
			deviceNodeIdentifierText.setText(this.device.getNodeIdentifier());
		deviceNodeIdentifierText.setFont(FontsPalette.FONT_STANDARD.getFont());

		Label macLabel = new Label(deviceNameAndNodeID, SWT.RIGHT);
		macLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));
		macLabel.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		macLabel.setText("MAC Address:");
		// Cellular devices label the address row as IMEI; the value shown is still
		// getAddressString.
		if(this.device.getXBeeProtocol() == XBeeProtocol.CELLULAR)
			macLabel.setText("IMEI Address:");
		CLabel macAddress = new CLabel(deviceNameAndNodeID, SWT.NONE);
		macAddress.setMargins(0, 0, 0, 0);
		macAddress.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		macAddress.setText(this.device.getAddressString());
		macAddress.setFont(FontsPalette.FONT_STANDARD.getFont());
	}

	/**
	 * Sets the value of the selection for the local device composite.
	 * 
	 * @param selected <code>true</code> to mark the local device as selected, 
	 *                 <code>false</code> to mark the local device as unselected.
	 */
	public void setSelected(boolean selected){
		// Like any SWT setSelection this fires no selection event, so callers that need the
		// dialog's list updated must also call handleAddDeviceChecked or handleAddDeviceUnChecked.
		selectionButton.setSelection(selected);
	}

	/**
	 * This action is performed when the add button of this local device 
	 * is checked.
	 */
	public void handleAddDeviceChecked(){
		// A linear scan with equals keeps the list free of duplicates, so re-ticking a device that
		// is already listed changes nothing.
		boolean deviceAlreadySelected = false;
		for (XBeeDevice d:(ArrayList<XBeeDevice>)dialog.xbeeDevices){
			if (d.equals((XBeeDevice)selectionButton.getData())){
				deviceAlreadySelected = true;
				break;
			}
		}
		if (!deviceAlreadySelected)
			dialog.xbeeDevices.add((XBeeDevice)selectionButton.getData());

		// When devices are listed, the add button is enabled only once the dialog reports
		// isFinished; before that its current state is left untouched.
		if (dialog.xbeeDevices.size() == 0){
			dialog.addButton.setEnabled(false);
		}else if (dialog.isFinished())
			dialog.addButton.setEnabled(true);
	}

	/**
	 * This action is performed when the add button of this local device 
	 * is unchecked.
	 */
	public void handleAddDeviceUnChecked(){
		// Removes the first entry equal to this row's device; the break right after remove stops
		// the for-each before it advances over the changed list.
		for (XBeeDevice d:(ArrayList<XBeeDevice>)dialog.xbeeDevices){
			if (d.equals((XBeeDevice)selectionButton.getData())){
				dialog.xbeeDevices.remove(d);
				break;
			}
		}

		// An empty list always disables the add button; otherwise the same isFinished rule as for
		// ticking applies.
		if (dialog.xbeeDevices.size() == 0){
			dialog.addButton.setEnabled(false);
		}else if (dialog.isFinished())
			dialog.addButton.setEnabled(true);
	}

	final int getPreferredHeight() {
		// Natural height with no width or height constraint; a non-positive result falls back to
		// 65 pixels.
		int prefHeight = computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
		return prefHeight > 0? prefHeight : 65;
	}
}
