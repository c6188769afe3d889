package com.pelviza.xctung.xbee.ui.dialogs;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.xbee.ui.operations.XBeeDeviceDiscoveryUI;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * This class represents a dialog whose main goal is to show the progress of the
 * discovery process of local XBee devices and collect the discovered XBee
 * devices.
 * 
 */
public class AddXBeeDeviceDialog extends AbstractSearchXBeeDevicesDialog {

	// Constants.
	private static final String TEXT_CANCEL = "Cancel";

	/**
	 * Class constructor. Instantiates a new {@code AddXBeeDeviceDialog} with the
	 * given parent shell and discovery properties.
	 * 
	 * @param parentShell The parent shell or {@code null} to create a top-level 
	 * 		  shell.
	 * @param deviceDiscovery The XBee Device Discovery object.
	 */
	public AddXBeeDeviceDialog(Shell parentShell, XBeeDeviceDiscoveryUI deviceDiscovery) {
		// Passing false lets the worker return as soon as polling ends, so the dialog never waits
		// for a notify.
		super(parentShell, deviceDiscovery, false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
        cancel.setText(TEXT_CANCEL);
		return container;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Do not create any button, just the progress indicator of the superclass.
	}
	
	/**
	 * Action to execute when the 'Cancel' button is pressed. It notifies the 
	 * discovery thread to stop.
	 */
	@Override
	protected void cancelPressed() {
		// Order matters here. First request the stop, then clear the add flag so callers ignore
		// partial results, then block until the discovery has really finished.
		super.cancelPressed();
		
		deviceDiscovery.stopProcess();
		addDevices = false;
		this.animationImage.stopAnimation();
		// Wait for the discovery thread to finish.
		waitDiscoverToFinish();
	}

	@Override
	public void deviceDiscovered(XBeeDevice device) {
		// The list is created lazily, so getSelectedDevices stays null when no device was found.
		if (xbeeDevices == null) 
			xbeeDevices = new ArrayList<XBeeDevice>();
		
		xbeeDevices.add(device);
		addDevices = true;
	}
	
	@Override 
	public void discoveryFinished() {
		// Nothing to do.
	}
}
