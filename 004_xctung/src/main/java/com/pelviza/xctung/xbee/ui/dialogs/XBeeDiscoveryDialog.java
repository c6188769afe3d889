/*
 * Shows a dialog that lists XBee devices as a discovery process reports them, and lets the user
 * choose which ones to keep. Discovery callbacks arrive through deviceDiscovered and
 * discoveryFinished, and each is run on the display thread with syncExec. addDeviceToList adds
 * every reported device to the inherited xbeeDevices list, already checked, and builds one
 * LocalDeviceControl row for it. The row checkboxes and the Select all and Deselect all buttons
 * keep that list in step with what is checked. setFinished enables the bottom buttons. Close and
 * Add both notify whatever thread waits on the dialog's monitor and then close the dialog, and Add
 * also sets addDevices first.
 */
package com.pelviza.xctung.xbee.ui.dialogs;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.widgets.RoundedComposite;
import com.pelviza.xctung.xbee.ui.XBeePluginUI;
import com.pelviza.xctung.xbee.ui.operations.XBeeDeviceDiscoveryUI;
import com.pelviza.xctung.xbee.ui.utils.TextUtils;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * Custom dialog used to show the devices found during the discovery XBee
 * devices process.
 */
public class XBeeDiscoveryDialog extends AbstractSearchXBeeDevicesDialog {

	// Constants.
	private static final String TEXT_CLOSE = "Close";
	/**
	 * Once a search finishes with at least one row, setFinished relabels the Close button with
	 * this text.
	 */
	private static final String TEXT_DISCARD_DEVICES = IDialogConstants.CANCEL_LABEL;
	private static final String TEXT_ADD_DEVICES = "Add selected devices";
	private static final String TEXT_DEVICES_DISCOVERED = "Devices discovered:";
	private static final String TEXT_SEARCH_FINISHED = "Search finished. ";
	/**
	 * Gives "Search finished. No devices found." and is used only when no rows were created.
	 */
	private static final String TEXT_SEARCH_FINISHED_NOT_FOUND = TEXT_SEARCH_FINISHED + "No devices found.";
	private static final String TEXT_DEVICES_FOUND = " device(s) found";
	private static final String TEXT_YOUR_DEVICE_WAS_NOT_FOUND = "Your device was not found? ";
	/**
	 * The href is empty because the Link handler ignores the link target and always opens the
	 * device-not-found dialog.
	 */
	private static final String TEXT_CLICK_HERE = "<a href=\"\">Click here</a>";
	private static final String TEXT_SELECT_ALL = "Select all";
	private static final String TEXT_DESELECT_ALL = "Deselect all";
	private static final String LABEL_PORT = "Port: ";
	private static final String LABEL_NAME = "Name: ";
	private static final String LABEL_MAC = "MAC Address:";
	private static final String LABEL_IMEI = "IMEI Address:";
	
	/**
	 * Row height used by getCurrentHeight when computeSize reports zero or a negative height.
	 */
	private static final int INIT_PIXELS_DEVICE_HEIGHT = 65;
	/**
	 * Vertical spacing between rows in devicesComposite, also added to each row's height when the
	 * scroll minimum height is computed.
	 */
	private static final int PIXELS_DEVICE_MARGIN = 5;

	// Widgets.
	private Composite devicesComposite;
	/**
	 * Scrolls devicesComposite vertically; addDeviceToList recomputes its minimum height each time
	 * a row is added.
	 */
	private ScrolledComposite devicesCompositeHolder;
	/**
	 * Starts disabled and is enabled only by setFinished or cancelPressed.
	 */
	private Button closeButton;
	/**
	 * Enabled only when the search is finished and at least one device is checked.
	 */
	private Button addDevicesButton;
	/**
	 * Select all and Deselect all stay disabled until the first device row is added.
	 */
	private Button selectAllButton;
	private Button deselectAllButton;
	
	/**
	 * One row per discovered device, with a checkbox, the device image, and port, name and address
	 * text. Its checkbox handlers add the device to or remove it from the dialog's shared
	 * xbeeDevices list, then refresh addDevicesButton.
	 */
	private class LocalDeviceControl extends Composite {

		/**
		 * Device shown by this row; it is also attached to the checkbox as widget data.
		 */
		private XBeeDevice xbeeDevice;
		private Button selectXBeeButton;
		
		/**
		 * Constructs a new object of {@code LocalDeviceControl}.
		 * 
		 * @param parent {@code Composite} parent of this object.
		 * @param xbeeDevice {@code XBeeDevice} of the device.
		 */
		public LocalDeviceControl(Composite parent, XBeeDevice xbeeDevice) {
			// The device must be stored before drawControl runs, because drawControl reads it to
			// fill the row.
			super(parent, SWT.NONE);
			this.xbeeDevice = xbeeDevice;
			// init sets the row's layout and background before drawControl creates the children
			// that inherit them.
			init(parent);
			drawControl();
		}
		
		/**
		 * Initializes the content of the control.
		 *
		 * @param parent {@code Composite} parent of this object.
		 */
		private void init(Composite parent) {
			GridLayout gridLayout = new GridLayout(1, false);
			gridLayout.marginWidth = 0;
			gridLayout.marginHeight = 0;
			setLayout(gridLayout);
			setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			// A RoundedComposite parent supplies its color through getBackgroundColor; any other
			// parent supplies it through getBackground.
			if (parent instanceof RoundedComposite)
				setBackground(((RoundedComposite)parent).getBackgroundColor());
			else
				setBackground(parent.getBackground());
			// INHERIT_FORCE makes every child widget draw with this background.
			setBackgroundMode(SWT.INHERIT_FORCE);
		}
		
		/**
		 * Draws the content of the control.
		 */
		private void drawControl() {
			Composite textPanel = new Composite(this, SWT.NONE);
			textPanel.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
			// Three columns hold, in order, the checkbox, the device image and the key/value
			// details panel.
			textPanel.setLayout(new GridLayout(3, false));
			textPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			textPanel.setBackgroundMode(SWT.INHERIT_FORCE);
			textPanel.setBackground(ColorsPalette.DEVICE_TEXTS_PANEL.getColor());
			
			selectXBeeButton = new Button(textPanel, SWT.CHECK);
			GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, true);
			gridData.horizontalIndent = 5;
			selectXBeeButton.setLayoutData(gridData);
			// Starts checked because addDeviceToList has already put this device into xbeeDevices
			// before the row is built.
			selectXBeeButton.setSelection(true);
			// The handlers read the device back from the button's data, not from the xbeeDevice
			// field.
			selectXBeeButton.setData(xbeeDevice);
			selectXBeeButton.setBackground(ColorsPalette.DEVICE_TEXTS_PANEL.getColor());
			selectXBeeButton.addSelectionListener(new SelectionAdapter() {

				/*
				 * (non-Javadoc)
				 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
				 */
				@Override
				public void widgetSelected(SelectionEvent e) {
					// When widgetSelected fires, getSelection already holds the new checked state.
					if (selectXBeeButton.getSelection())
						handleAddDeviceChecked();
					else
						handleAddDeviceUnChecked();
				}
			});
			
			Label statusLabel = new Label(textPanel, SWT.NONE);
			gridData = new GridData(SWT.FILL, SWT.CENTER, false, true);
			gridData.horizontalIndent = 5;
			statusLabel.setLayoutData(gridData);
			statusLabel.setImage(XBeePluginUI.getDefault().getXBeeDeviceImageDecorated48(xbeeDevice, false));
			statusLabel.setBackground(ColorsPalette.DEVICE_TEXTS_PANEL.getColor());
			
			Composite panel = new Composite(textPanel, SWT.NONE);
			// Two columns: a bold right-aligned key label and its value label.
			GridLayout gridLayout = new GridLayout(2, false);
			gridLayout.marginHeight = 0;
			gridLayout.marginWidth = 0;
			panel.setLayout(gridLayout);
			GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			layoutData.horizontalIndent = 10;
			panel.setLayoutData(layoutData);
			panel.setBackground(ColorsPalette.DEVICE_TEXTS_PANEL.getColor());
			panel.setBackgroundMode(SWT.INHERIT_FORCE);
			
			Label label = new Label(panel, SWT.RIGHT);
			label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));
			label.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
			label.setText(LABEL_PORT);
			
			CLabel portLabel = new CLabel(panel, SWT.NONE);
			portLabel.setMargins(0, 0, 0, 0);
			portLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
			// Shows the interface's toString and the mode name joined by " - ".
			portLabel.setText(xbeeDevice.getXBeeInterface().toString() + " - " + xbeeDevice.getMode().getName());
			portLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
			
			label = new Label(panel, SWT.RIGHT);
			label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));
			label.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
			label.setText(LABEL_NAME);
			
			CLabel macLabel = new CLabel(panel, SWT.NONE);
			macLabel.setMargins(0, 0, 0, 0);
			macLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
			// The name value stays empty when the node identifier is null or equal to "ERROR".
			if (xbeeDevice.getNodeIdentifier() != null && !xbeeDevice.getNodeIdentifier().equals("ERROR"))
				macLabel.setText(TextUtils.escapeAmpersands(xbeeDevice.getNodeIdentifier()));
			macLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
			
			label = new Label(panel, SWT.RIGHT);
			label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));
			label.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
			label.setText(LABEL_MAC);
			// Only the key text changes for cellular devices; the value below still comes from
			// getAddressString.
			if (xbeeDevice.getXBeeProtocol() == XBeeProtocol.CELLULAR)
				label.setText(LABEL_IMEI);
			
			macLabel = new CLabel(panel, SWT.NONE);
			macLabel.setMargins(0, 0, 0, 0);
			macLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
			macLabel.setText(xbeeDevice.getAddressString());
			macLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		}

		/**
		 * Sets the control as selected.
		 *
		 * @param selected Device is selected.
		 */
		public void setSelected(boolean selected) {
			// SWT does not fire a selection event when setSelection is called from code, so
			// callers must also call handleAddDeviceChecked or handleAddDeviceUnChecked.
			this.selectXBeeButton.setSelection(selected);
		}
		
		/**
		 * Handles the event when a device is selected to be added to the list.
		 */
		public void handleAddDeviceChecked() {

			// The linear equals() scan prevents duplicates, so pressing Select all on rows that
			// are already checked does not add their devices twice.
			boolean found = false;
			for (XBeeDevice device : xbeeDevices) {
				if (device.equals((XBeeDevice)this.selectXBeeButton.getData())) {
					found = true;
					break;
				}
			}
			if (!found)
				xbeeDevices.add((XBeeDevice)this.selectXBeeButton.getData());
			
			// Activate / deactivate the Add devices button depending
			// on the number of checked devices and the search process.
			if (xbeeDevices.size() == 0) {
				addDevicesButton.setEnabled(false);
			} else {
				if (isFinished())
					addDevicesButton.setEnabled(true);
			}
		}
		
		/**
		 * Handles the event when a device is unselected to be added to the
		 * list.
		 */
		public void handleAddDeviceUnChecked() {
			// Removes the first entry equal to this row's device. The break right after remove
			// keeps the for-each loop from going on over a changed list, which would throw
			// ConcurrentModificationException.
			for (XBeeDevice device : xbeeDevices) {
				if (device.equals((XBeeDevice)this.selectXBeeButton.getData())) {
					xbeeDevices.remove(device);						
					break;
				}
			}
			
			// Activate / deactivate the Add devices button depending
			// on the number of checked devices and the search process.
			if (xbeeDevices.size() == 0) {
				addDevicesButton.setEnabled(false);
			} else {
				if (isFinished())
					addDevicesButton.setEnabled(true);
			}
		}

		/**
		 * Calculate the current height of the control.
		 * 
		 * @return The height or the default height.
		 */
		int getCurrentHeight(){
			// computeSize with DEFAULT hints returns the row's preferred size for its current
			// contents.
			int defaultHeight = computeSize (SWT.DEFAULT, SWT.DEFAULT).y;
			if (defaultHeight > 0)
				return defaultHeight;
			else
				return INIT_PIXELS_DEVICE_HEIGHT;
		}
	}

	/**
	 * Constructs a new object of {@code XBeeDiscoveryDialog}.
	 * 
	 * @param parent {@code Shell} parent of this object.
	 * @param deviceDiscovery Object in charge of performing the
	 *        discovery process.
	 */
	public XBeeDiscoveryDialog(Shell parent, XBeeDeviceDiscoveryUI deviceDiscovery) {
		super(parent, deviceDiscovery, true);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		super.createDialogArea(parent);
		
		Label separator = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 0;
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label devicesLabel = new Label(composite, SWT.NONE);
		devicesLabel.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		devicesLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		devicesLabel.setText(TEXT_DEVICES_DISCOVERED);

		// Only a vertical scrollbar is requested; rows are stretched to the width instead.
		devicesCompositeHolder = new ScrolledComposite(composite, SWT.V_SCROLL);
		GridLayout scrolledLayout = new GridLayout (1, false);
		scrolledLayout.marginHeight = 0;
		scrolledLayout.marginWidth = 0;
		devicesCompositeHolder.setLayout(scrolledLayout);
		
		GridData scrolledCompositeData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		// With rows at the fallback height of 65 plus the 5-pixel margin, 210 pixels shows exactly
		// three rows before scrolling starts.
		scrolledCompositeData.heightHint = 210;
		devicesCompositeHolder.setLayoutData(scrolledCompositeData);
		devicesCompositeHolder.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		
		// With both expand flags set, the content fills the holder, and setMinHeight alone decides
		// when the vertical scrollbar appears.
		devicesCompositeHolder.setExpandHorizontal(true);
		devicesCompositeHolder.setExpandVertical(true);
		
		devicesComposite = new Composite(devicesCompositeHolder, SWT.NONE);
		GridLayout subLayout = new GridLayout (1, false);
		subLayout.marginHeight = 0;
		subLayout.marginWidth = 0;
		subLayout.verticalSpacing = PIXELS_DEVICE_MARGIN;
		devicesComposite.setLayout(subLayout);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		devicesComposite.setLayoutData(layoutData);
		
		// The holder shows devicesComposite as its single scrolled content.
		devicesCompositeHolder.setContent(devicesComposite);

		Composite buttonPanel = new Composite(composite, SWT.NONE);
		buttonPanel.setLayout(new GridLayout(2, false));
		// Spans both columns of the parent grid and is left-aligned under the list.
		buttonPanel.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 2, 1));
		
		selectAllButton = new Button(buttonPanel, SWT.NONE);
		setButtonLayoutData(selectAllButton);
		selectAllButton.setText(TEXT_SELECT_ALL);
		selectAllButton.setEnabled(false);
		selectAllButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		selectAllButton.addSelectionListener(new SelectionAdapter() {
			
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				// Does nothing when no rows exist yet.
				if (devicesComposite.getChildren().length == 0)
					return;
				
				for (Control control : devicesComposite.getChildren()) {
					if (control instanceof LocalDeviceControl) {
						LocalDeviceControl deviceControl = (LocalDeviceControl)control;
						deviceControl.setSelected(true);
						// Called directly because setSelected does not fire the checkbox listener.
						deviceControl.handleAddDeviceChecked();
					}
				}
			}
		});
		
		deselectAllButton = new Button(buttonPanel, SWT.NONE);
		setButtonLayoutData(deselectAllButton);
		deselectAllButton.setText(TEXT_DESELECT_ALL);
		deselectAllButton.setEnabled(false);
		deselectAllButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		deselectAllButton.addSelectionListener(new SelectionAdapter() {
			
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				if (devicesComposite.getChildren().length == 0)
					return;
				
				for (Control control : devicesComposite.getChildren()) {
					if (control instanceof LocalDeviceControl) {
						LocalDeviceControl deviceControl = (LocalDeviceControl)control;
						deviceControl.setSelected(false);
						// Called directly for the same reason: setSelected(false) fires no event.
						deviceControl.handleAddDeviceUnChecked();
					}
				}
			}
		});
		
		Label separatorLabel = new Label(composite, SWT.HORIZONTAL | SWT.SEPARATOR);
		separatorLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		
		Label notFoundLabel = new Label(composite, SWT.NONE);
		notFoundLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		notFoundLabel.setText(TEXT_YOUR_DEVICE_WAS_NOT_FOUND);
		notFoundLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		Link notFoundLink = new Link(composite, SWT.NONE);
		notFoundLink.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		notFoundLink.setText(TEXT_CLICK_HERE);
		notFoundLink.setFont(FontsPalette.FONT_STANDARD.getFont());
		notFoundLink.addSelectionListener(new SelectionAdapter() {
			
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Opens the device-not-found help dialog with a null argument.
				XBeePluginUI.openDeviceNotFoundDialog(null);
			}
		});
		
		// Sets the starting count text to "0 device(s) found"; addDeviceToList updates it as
		// devices arrive.
		informationLabel.setText("0" + TEXT_DEVICES_FOUND);

		// Returns the given parent rather than the composite built here.
		return parent;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		((GridLayout)parent.getLayout()).marginWidth = 10;
		((GridLayout)parent.getLayout()).marginHeight = 5;
		((GridLayout)parent.getLayout()).numColumns = ((GridLayout)parent.getLayout()).numColumns + 2;
		
		closeButton = new Button(parent, SWT.PUSH);
		closeButton.setText(TEXT_CLOSE);
		setButtonLayoutData(closeButton);
		closeButton.setEnabled(false);
		closeButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		closeButton.addSelectionListener(new SelectionAdapter() {
			
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Stops discovery, then wakes any thread waiting on this dialog's monitor. notify
				// needs that monitor held, which is why the synchronized block is used.
				deviceDiscovery.stopProcess();
				synchronized(XBeeDiscoveryDialog.this) {
					XBeeDiscoveryDialog.this.notify();
				}
				close();
			}
		});
		
		addDevicesButton = new Button(parent, SWT.PUSH);
		addDevicesButton.setText(TEXT_ADD_DEVICES);
		setButtonLayoutData(addDevicesButton);
		addDevicesButton.setEnabled(false);
		addDevicesButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		addDevicesButton.addSelectionListener(new SelectionAdapter() {
			
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// The flag is set before notify so the woken thread sees that the user chose to
				// add devices.
				addDevices = true;
				synchronized(XBeeDiscoveryDialog.this) {
					XBeeDiscoveryDialog.this.notify();
				}
				close();
			}
		});
	}
	
	/**
	 * Adds the provided XBee device to the list.
	 * 
	 * @param xbeeDevice The XBee device to add to the list.
	 */
	private void addDeviceToList(XBeeDevice xbeeDevice) {
		
		// Add the device to the device list.
		if (xbeeDevices == null)
			xbeeDevices = new ArrayList<XBeeDevice>();
		// Each reported device is added without a duplicate check and starts out checked.
		xbeeDevices.add(xbeeDevice);
		
		// Create the composite.
		int devicesFound = devicesComposite.getChildren().length + 1;
		LocalDeviceControl localComposite = new LocalDeviceControl(devicesComposite, xbeeDevice);

		// Minimum height is the row count, now including the new row, times row height plus
		// margin. For example, 4 rows of 65 pixels give 4 * 70 = 280, which is above the 210-pixel
		// hint, so the scrollbar appears.
		devicesCompositeHolder.setMinHeight(devicesComposite.getChildren().length * (localComposite.getCurrentHeight() + PIXELS_DEVICE_MARGIN));
		localComposite.layout();
		// A deep relayout of the holder's parent makes the new row and the new minimum height take
		// effect at once.
		devicesCompositeHolder.getParent().layout(true, true);
		
		// The select buttons are enabled on the first device and left alone after that.
		if (!selectAllButton.getEnabled()) {
			selectAllButton.setEnabled(true);
			deselectAllButton.setEnabled(true);
		}
		
		informationLabel.setText(devicesFound + TEXT_DEVICES_FOUND);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.ui.dialogs.AbstractSearchXBeeDevicesDialog#setFinished()
	 */
	@Override
	protected void setFinished() {
		// The base class updates its own finished state first; the text and buttons are then
		// updated here.
		super.setFinished();
		
		if (devicesComposite.getChildren().length > 0) {

			int devicesFound = devicesComposite.getChildren().length;

			// A total of 0 lets beginTask show a message such as "Search finished. 3 device(s)
			// found" without a progress amount.
			getProgressMonitor().beginTask(TEXT_SEARCH_FINISHED + devicesFound + TEXT_DEVICES_FOUND, 0);

			// Enable the Add devices button
			if (xbeeDevices.size() > 0)
				addDevicesButton.setEnabled(true);

			// Once devices were found, the Close button is relabeled with the Cancel label.
			closeButton.setText(TEXT_DISCARD_DEVICES);

		} else {
			getProgressMonitor().beginTask(TEXT_SEARCH_FINISHED_NOT_FOUND, 0);
		}
			
		// Clears any sub-task text left from the search.
		getProgressMonitor().subTask("");
		closeButton.setEnabled(true);
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#cancelPressed()
	 */
	@Override
	protected void cancelPressed() {
		
		// Stops discovery and the animation, then marks the search finished right away so the
		// Close button becomes usable.
		deviceDiscovery.stopProcess();
		animationImage.stopAnimation();
		
		closeButton.setEnabled(true);
		
		// Force the finish discovery thread to execute immediately.
		// This enables the dialog to have the closeButton enabled immediately.
		XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				setFinished();
			}
		});
		
		// Called only after the finished state and buttons are updated by setFinished.
		waitDiscoverToFinish();
	}

	@Override
	public void deviceDiscovered(final XBeeDevice xbeeDevice) {
		// Called from the discovery side; syncExec moves the widget changes onto the display
		// thread and blocks until the row is added.
		XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				addDeviceToList(xbeeDevice);
			}
		});
	}
	
	@Override
	public void discoveryFinished() {
		XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				try {
					// The isFinished check skips setFinished when cancelPressed has already run
					// it.
					if (!isFinished())
						setFinished();
				} catch (Exception e) {
					// Do nothing
				}
			}
		});
	}
}
