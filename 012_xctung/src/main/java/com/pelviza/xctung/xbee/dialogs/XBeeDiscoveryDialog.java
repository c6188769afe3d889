/*
 * Shows devices found by a background search as a scrollable list of checkable rows, with Select
 * all and Deselect all buttons, a not-found link and Close and Add buttons. The search thread
 * calls deviceDiscovered and discoveryFinished, and both hand their work to the UI thread through
 * syncExec. The runnables there append a LocalDeviceControl row and update the count label, or run
 * setFinished at most once. The xbeeDevices list is shared by the dialog, the rows and the
 * listeners, and holds the checked devices. Each new row starts checked and is added to the list.
 * The Close and Add buttons stay disabled until the search ends.
 */
package com.pelviza.xctung.xbee.dialogs;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.widgets.RoundedComposite;
import com.pelviza.xctung.xbee.XBeePlugin;
import com.pelviza.xctung.xbee.operations.XBeeDeviceDiscovery;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * {@code XBee} discovery dialog that lets the user choose which discovered
 * {@code XBee} devices to add.
 */
public class XBeeDiscoveryDialog extends AbstractSearchXBeeDevicesDialog {
	
	// Constants.
	private static final String cancelLabel = IDialogConstants.CANCEL_LABEL;

	// Variables.
	Composite devicesComposite;
	/**
	 * DeviceDiscoveredRunnable sets its minimum height to rows × (preferred height + 5), where 5
	 * matches the list's vertical spacing; with 65-pixel rows, three rows give 3 × 70 = 210, which
	 * equals the height hint, so a fourth row brings up the scrollbar.
	 */
	ScrolledComposite scrolledComposite;

	/**
	 * Starts disabled and is enabled only by setFinished or cancelPressed; once devices have been
	 * found it is relabelled with the cancel label.
	 */
	private Button closeButton;
	/**
	 * These buttons are package-visible because the listeners and runnables in this package enable
	 * them and read their state directly.
	 */
	Button addDevicesButton;
	Button selectAllButton;
	Button deselectAllButton;

	/**
	 * Class constructor. Instantiates a new {@code XBeeDiscoveryDialog}
	 * with the given parameters.
	 * 
	 * @param parentShell {@code Shell} Parent of this dialog.
	 * @param xbeeDeviceConfigurator {@code XBeeDeviceDiscovery} Device discovery operation.
	 */
	public XBeeDiscoveryDialog(Shell parentShell, XBeeDeviceDiscovery xbeeDeviceConfigurator) {
		super(parentShell, xbeeDeviceConfigurator, true);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// The inherited area is built first, so the separator and grid below are added after it in
		// the same parent.
		super.createDialogArea(parent);
		
		// Create horizontal separator.
		Label separator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	
		// The two columns pair the not-found label with its link on one row, while the scrolled
		// list, the buttons and the second separator span both columns.
		Composite area = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		area.setLayout(layout);
		area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label devicesDiscoveredLabel = new Label(area, SWT.NONE);
		devicesDiscoveredLabel.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		devicesDiscoveredLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		devicesDiscoveredLabel.setText("Devices discovered:");

		// It scrolls only vertically; expanding in both directions together with the minimum
		// height set per row decides when the scrollbar appears.
		scrolledComposite = new ScrolledComposite(area, SWT.V_SCROLL);
		GridLayout scrolledLayout = new GridLayout(1, false);
		scrolledLayout.marginHeight = 0;
		scrolledLayout.marginWidth = 0;
		scrolledComposite.setLayout(scrolledLayout);
		GridData scrolledData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		scrolledData.heightHint = 210;
		scrolledComposite.setLayoutData(scrolledData);
		scrolledComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		
		// Its children are the device rows, and their count is read elsewhere as the number of
		// devices found.
		devicesComposite = new Composite(scrolledComposite, SWT.NONE);
		GridLayout groupLayout = new GridLayout(1, false);
		groupLayout.marginHeight = 0;
		groupLayout.marginWidth = 0;
		groupLayout.verticalSpacing = 5;
		devicesComposite.setLayout(groupLayout);
		GridData groupData = new GridData(SWT.FILL, SWT.FILL, true, true);
		devicesComposite.setLayoutData(groupData);

		// Without setContent the scrolled composite would neither size nor scroll the device list.
		scrolledComposite.setContent(devicesComposite);
		
		Composite buttonsComposite = new Composite(area, SWT.NONE);
		buttonsComposite.setLayout(new GridLayout(2, false));
		buttonsComposite.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 2, 1));
		
		// Select all and Deselect all start disabled, and DeviceDiscoveredRunnable enables both
		// when the first row arrives.
		selectAllButton = new Button(buttonsComposite, SWT.NONE);
		setButtonLayoutData(selectAllButton);
		selectAllButton.setText("Select all");
		selectAllButton.setEnabled(false);
		selectAllButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		selectAllButton.addSelectionListener(new SelectAllListener(this));
		
		deselectAllButton = new Button(buttonsComposite, SWT.NONE);
		setButtonLayoutData(deselectAllButton);
		deselectAllButton.setText("Deselect all");
		deselectAllButton.setEnabled(false);
		deselectAllButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		deselectAllButton.addSelectionListener(new DeselectAllListener(this));

		Label separator2 = new Label(area, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		
		Label deviceNotFoundLabel = new Label(area, SWT.NONE);
		deviceNotFoundLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		deviceNotFoundLabel.setText("Your device was not found? ");
		deviceNotFoundLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		// The link's href is empty; clicking it always opens the device-not-found dialog through
		// its listener.
		Link deviceNotFoundLink = new Link(area, SWT.NONE);
		deviceNotFoundLink.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		deviceNotFoundLink.setText("<a href=\"\">Click here</a>");
		deviceNotFoundLink.setFont(FontsPalette.FONT_STANDARD.getFont());
		deviceNotFoundLink.addSelectionListener(new DeviceNotFoundListener(this));
		
		// Set information label text.
		informationLabel.setText("0 device(s) found");
		
		// Returns the parent composite rather than the inner grid, so callers receive the whole
		// dialog area.
		return parent;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Define as many columns as buttons using layouts.
		((GridLayout)parent.getLayout()).marginWidth = 10;
		((GridLayout)parent.getLayout()).marginHeight = 5;
		((GridLayout)parent.getLayout()).numColumns += 2;
		
		// Adding 2 to the button bar's column count places Close and Add side by side.
		closeButton = new Button(parent, SWT.PUSH);
		closeButton.setText("Close");
		setButtonLayoutData(closeButton);
		// It stays disabled while the search runs, so the dialog can't be closed through this
		// button mid-search.
		closeButton.setEnabled(false);
		closeButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		closeButton.addSelectionListener(new CloseListener(this));
		
		addDevicesButton = new Button(parent, SWT.PUSH);
		addDevicesButton.setText("Add selected devices");
		setButtonLayoutData(addDevicesButton);
		// Enabled by setFinished or by the row handlers, and only after the search has finished.
		addDevicesButton.setEnabled(false);
		addDevicesButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		addDevicesButton.addSelectionListener(new AddDevicesListener(this));
	
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.dialogs.AbstractSearchXBeeDevicesDialog#setFinished()
	 */
	@Override
	protected void setFinished() {
		// Calls the inherited setFinished first, then reports the result; for example, two rows
		// give "Search finished. 2 device(s) found".
		super.setFinished();
		
		if (devicesComposite.getChildren().length > 0) {
			getProgressMonitor().beginTask("Search finished. " + devicesComposite.getChildren().length + " device(s) found", 0);
			// Rows can exist while xbeeDevices is empty if the user unchecked them all before the
			// search ended, and in that case Add stays disabled.
			if (xbeeDevices.size() > 0)
				addDevicesButton.setEnabled(true);
			closeButton.setText(cancelLabel);
		} else {
			getProgressMonitor().beginTask("Search finished. No devices found.", 0);
		}
		// Clears any leftover subtask text from the search.
		getProgressMonitor().subTask("");
		closeButton.setEnabled(true);
	}

	/* 
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#cancelPressed()
	 */
	@Override
	protected void cancelPressed(){
		// Stops the search and animation, enables Close, finishes the dialog on the UI thread and
		// then waits for the discovery process to end.
		deviceDiscovery.stopProcess();
		animationImage.stopAnimation();
		closeButton.setEnabled(true);
		
		// syncExec runs setFinished on the UI thread and returns only when it is done.
		XBeePlugin.getStandardDisplay().syncExec(new SetFinishedRunnable(this));
			
		// Wait until the discovery process finishes.
		waitDiscoverToFinish();
		
	}
	
	// Adds the discovered device to the dialog in the UI thread.
	@Override
	public void deviceDiscovered(XBeeDevice discoveredDevice) {
		// syncExec blocks the search thread until the row exists, so rows appear in the order the
		// devices were reported.
		XBeePlugin.getStandardDisplay().syncExec(new DeviceDiscoveredRunnable(this, discoveredDevice));
	}
	
	@Override
	public void discoveryFinished() {
		// DiscoveryFinishedRunnable returns early if the dialog is already finished, so
		// setFinished is not repeated after a cancel.
		XBeePlugin.getStandardDisplay().syncExec(new DiscoveryFinishedRunnable(this));
	}
	
	/**
	 * Local class representing a {@code XBee} device UI control on the 
	 * discovery dialog.
	 * 
	 */
	class LocalDeviceControl extends Composite {
		
		/**
		 * Package-visible for CheckBoxListener; its data slot holds this row's device, and the add
		 * and remove handlers compare against it.
		 */
		Button checkBox;
		private XBeeDevice device;

		/**
		 * Class constructor. Instantiates a new {@code LocalDeviceControl} with 
		 * the given parameters.
		 * 
		 * @param parent The parent composite of the control.
		 * @param device The {@code XBee} device associated with this control.
		 */
		public LocalDeviceControl(final Composite parent, final XBeeDevice device) {
			super(parent, SWT.NONE);
			this.device = device;
			GridLayout layout = new GridLayout(1, false);
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			setLayout(layout);
			setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			// A RoundedComposite parent supplies its own background colour; any other parent gives
			// its plain background.
			if (parent instanceof RoundedComposite) {
				setBackground(((RoundedComposite)parent).getBackgroundColor());
			} else {
				setBackground(parent.getBackground());
			}
			this.setBackgroundMode(SWT.INHERIT_FORCE);

			Composite deviceComposite = new Composite(this, SWT.NONE);
			deviceComposite.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
			deviceComposite.setLayout(new GridLayout(3, false));
			deviceComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			deviceComposite.setBackgroundMode(SWT.INHERIT_FORCE);
			deviceComposite.setBackground(ColorsPalette.DEVICE_TEXTS_PANEL.getColor());

			// Create button and set selection index.
			checkBox = new Button(deviceComposite, SWT.CHECK);
			GridData checkData = new GridData(SWT.FILL, SWT.CENTER, false, true);
			checkData.horizontalIndent = 5;
			checkBox.setLayoutData(checkData);
			// Each row starts checked, which matches DeviceDiscoveredRunnable adding the device to
			// xbeeDevices before creating the row.
			checkBox.setSelection(true);
			
			// Set device as data associated.
			checkBox.setData(this.device);
			
			checkBox.setBackground(ColorsPalette.DEVICE_TEXTS_PANEL.getColor());
			checkBox.addSelectionListener(new CheckBoxListener (this));

			// Create a label with the device image.
			Label deviceIconLabel = new Label(deviceComposite, SWT.NONE);
			GridData iconData = new GridData(SWT.FILL, SWT.CENTER, false, true);
			iconData.horizontalIndent = 5;
			deviceIconLabel.setLayoutData(iconData);
			
			deviceIconLabel.setImage(XBeePlugin.getDefault().getXBeeDeviceImageDecorated48(this.device, false));
			deviceIconLabel.setBackground(ColorsPalette.DEVICE_TEXTS_PANEL.getColor());
			
			// Create composite for detailed information about the device.
			Composite infoComposite = new Composite(deviceComposite, SWT.NULL);

			GridLayout infoCompositeLayout = new GridLayout(2, false);
			infoCompositeLayout.marginHeight = 0;
			infoCompositeLayout.marginWidth = 0;
			infoComposite.setLayout(infoCompositeLayout);

			GridData infoCompositeData = new GridData(SWT.FILL, SWT.FILL, true, false);
			infoCompositeData.horizontalIndent = 10;
			infoComposite.setLayoutData(infoCompositeData);
			infoComposite.setBackground(ColorsPalette.DEVICE_TEXTS_PANEL.getColor());
			infoComposite.setBackgroundMode(SWT.INHERIT_FORCE);
			
			// Port info.
			Label portLabel = new Label(infoComposite, SWT.RIGHT);
			portLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));
			portLabel.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
			portLabel.setText("Port: ");
			CLabel portText = new CLabel(infoComposite, SWT.NONE);
			portText.setMargins(0, 0, 0, 0);
			portText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
			// Shows the interface text and mode name joined by " - ".
			portText.setText(this.device.getXBeeInterface().toString() + " - " + this.device.getMode().getName());
			portText.setFont(FontsPalette.FONT_STANDARD.getFont());
			
			// Node id info.
			Label nodeIDLabel = new Label(infoComposite, SWT.RIGHT);
			nodeIDLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));
			nodeIDLabel.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
			nodeIDLabel.setText("Name: ");
			CLabel nodeIDText = new CLabel(infoComposite, SWT.NONE);
			nodeIDText.setMargins(0, 0, 0, 0);
			nodeIDText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
			// The name is left blank when the identifier is null or equals "ERROR".
			if (this.device.getNodeIdentifier() != null
					&& !this.device.getNodeIdentifier().equals("ERROR"))
				nodeIDText.setText(this.device.getNodeIdentifier());
			nodeIDText.setFont(FontsPalette.FONT_STANDARD.getFont());
			
			// MAC address.
			Label macLabel = new Label(infoComposite, SWT.RIGHT);
			macLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));
			macLabel.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
			macLabel.setText("MAC Address:");
			CLabel macText = new CLabel(infoComposite, SWT.NONE);
			macText.setMargins(0, 0, 0, 0);
			macText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
			// Concatenating with an empty string turns the address into text, and a null address
			// would show as "null".
			macText.setText(this.device.get64bitAddress() + "");
			macText.setFont(FontsPalette.FONT_STANDARD.getFont());
		}
		
		/**
		 * Sets the selection index of this control with the given value.
		 * 
		 * @param selection Selection index to set.
		 */
		public void setSelected(boolean selection) {
			// In SWT, setting the selection in code fires no selection event, so the select-all
			// listeners call the add or remove handlers themselves.
			checkBox.setSelection(selection);
		}

		/**
		 * Handles the controls actions when the device is checked.
		 */
		public void handleAddDeviceChecked() {
			// The equality scan stops duplicates, for example when Select all runs over rows that
			// are already checked.
			boolean exists = false;
			for (XBeeDevice device : xbeeDevices) {
				// If already exists we should not add him.
				if (device.equals((XBeeDevice)checkBox.getData())) {
					exists = true;
					break;
				}
			}
			// Add him to the list of devices to add.
			if (!exists)
				xbeeDevices.add((XBeeDevice) checkBox.getData());
			
			// Update enabled status of the button.
			if (xbeeDevices.size() == 0)
				addDevicesButton.setEnabled(false);
			else {
				// Add becomes enabled only once the search has finished, even if devices are
				// checked earlier.
				if (XBeeDiscoveryDialog.this.isFinished())
					addDevicesButton.setEnabled(true);
			}
		}
		
		/**
		 * Handles the controls actions when the device is unchecked.
		 */
		public void handleAddDeviceUnChecked() {
			// Removes only the first equal entry and breaks at once, so the for-each loop never
			// continues over the list it has just changed.
			for (XBeeDevice device : xbeeDevices) {
				// If it exists we must delete him because it has been unchecked.
				if (device.equals((XBeeDevice)checkBox.getData())) {
					xbeeDevices.remove(device);
					break;
				}
			}
			
			// Update enabled status of the button.
			if (xbeeDevices.size() == 0)
				addDevicesButton.setEnabled(false);
			else {
				if (XBeeDiscoveryDialog.this.isFinished())
					addDevicesButton.setEnabled(true);
			}
		}

		// Returns the computed height of the control, or 65 if it is not positive.
		final int getPreferredHeight() {
			// The computed height is used when it is positive; otherwise 65 is returned, and the
			// scroll height is derived from that value.
			int height = computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
			if (height > 0)
				return height;
			return 65;
		}
	}
}
