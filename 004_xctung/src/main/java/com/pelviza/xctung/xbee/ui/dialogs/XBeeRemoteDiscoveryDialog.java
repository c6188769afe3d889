package com.pelviza.xctung.xbee.ui.dialogs;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.widgets.RoundedComposite;
import com.pelviza.xctung.xbee.ui.XBeePluginUI;
import com.pelviza.xctung.xbee.ui.utils.TextUtils;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

public class XBeeRemoteDiscoveryDialog extends GenericXBeeProgressDialog{
	
	// Constants.
	private final static String DIALOG_TITLE = "Discovering remote devices...";
	
	private final static String TITLE_CONFIRM_STOP = "Confirmation dialog";
	private final static String TEXT_CONFIRM_STOP_DIGIMESH = "The device performing the remote discovery is a DigiMesh/DigiPoint device. These devices are blocked until the discovery time configured in the 'NT' setting has elapsed. ";
	private final static String TEXT_CONFIRM_STOP_DIGIMESH_TIME_NOT_PASSED = "\n\nThe 'NT' time configured in your device (@@@ seconds) has not yet passed and your device will become unresponsible until that time is elapsed.\n\nAre you sure you want to stop the process now?";
	private final static String TEXT_CONFIRM_STOP_DIGIMESH_TIME_UNKNOWN = "Cancelling the process now may leave your device unresponsible until 'NT' time is elapsed. You should ensure that the 'NT' time has passed before stopping the process.\n\nDo you want to stop the process now?";
	
	private final static String TEXT_ADD_DEVICES = "Add selected devices";
	private final static String TEXT_DEVICES_DISCOVERED = "New remote devices discovered:";
	private final static String TEXT_SEARCH_FINISHED = "Search finished. ";
	private final static String TEXT_SEARCH_FINISHED_NOT_FOUND = "Search finished. No devices found.";
	private final static String TEXT_DEVICES_FOUND = " new device(s) found";
	private final static String TEXT_SELECT_ALL = "Select all";
	private final static String TEXT_DESELECT_ALL = "Unselect all";
	
	private final static String LABEL_NAME = "Name: ";
	private final static String LABEL_MAC = "MAC Address:";
	private final static String LABEL_IMEI = "IMEI Address:";
	
	private final static int INIT_PIXELS_DEVICE_HEIGHT = 60;
	private final static int PIXELS_DEVICE_MARGIN = 5;
	
	// Variables.
	private Composite devicesComposite;
	private ScrolledComposite devicesCompositeHolder;
	
	private Button closeButton;
	private Button addDevicesButton;
	private Button selectAllButton;
	private Button deselectAllButton;
	
	private boolean finished = false;
	private boolean cancelled = false;
	
	private int ntTime;
	private long startTime;
	
	private ArrayList<XBeeDevice> xbeeDevices = null;
	private XBeeDevice xbeeDevice;
	
	/**
	 * Remote devices selection dialog constructor.
	 * 
	 * @param parentShell Parent shell.
	 * @param xbeeDevice Local XBee device used to discover remote XBee devices.
	 * @param ntTime 'NT' time of the local device (to check whether device is blocked or not).
	 */
	public XBeeRemoteDiscoveryDialog(Shell parentShell, XBeeDevice xbeeDevice, int ntTime) {
		super(parentShell,DIALOG_TITLE,SWT.NONE,true);
		
		this.xbeeDevice = xbeeDevice;
		this.ntTime = ntTime;
		// The start of the NT wait is measured from dialog construction, not from when the
		// discovery itself starts.
		this.startTime = System.currentTimeMillis();
		
		setShellStyle(getShellStyle() | SWT.BORDER | SWT.TITLE | SWT.RESIZE);
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		super.createDialogArea(parent);
		
		// Separator.
		Label sep = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		sep.setLayoutData(gd);
		
		// Main frame.
		Composite mainFrame = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(2,false);
		gl.marginWidth = 0;
		mainFrame.setLayout(gl);
		gd = new GridData(SWT.FILL,SWT.FILL,true,true);
		mainFrame.setLayoutData(gd);
		
		// New found devices label.
		Label newDevicesLabel = new Label(mainFrame, SWT.NONE);
		newDevicesLabel.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		newDevicesLabel.setLayoutData(gd);
		newDevicesLabel.setText(TEXT_DEVICES_DISCOVERED);
		
		// Empty toolbar for filling up space.
		ToolBar tb = new ToolBar(mainFrame, SWT.FLAT | SWT.RIGHT);
		gd = new GridData(SWT.RIGHT,SWT.CENTER,true,false);
		tb.setLayoutData(gd);
		
		// Devices composite holder (with scrollable).
		devicesCompositeHolder = new ScrolledComposite(mainFrame, 
							SWT.V_SCROLL);
		gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth =0;
		devicesCompositeHolder.setLayout(gl);
		gd = new GridData(SWT.FILL,SWT.FILL,true,true,2,1);
		// This fixes the starting height of the list. Rows beyond it scroll.
		gd.heightHint = 260;
		devicesCompositeHolder.setLayoutData(gd);
		devicesCompositeHolder.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		devicesCompositeHolder.setExpandHorizontal(true);
		devicesCompositeHolder.setExpandVertical(true);
		// Devices composite.
		devicesComposite = new Composite(devicesCompositeHolder,SWT.NONE);
		gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth =0;
		gl.verticalSpacing = PIXELS_DEVICE_MARGIN;
		devicesComposite.setLayout(gl);
		gd = new GridData(SWT.FILL,SWT.FILL,true,true);
		devicesComposite.setLayoutData(gd);
		devicesCompositeHolder.setContent(devicesComposite);
		
		// Buttons panel.
		Composite buttonsPanel = new Composite(mainFrame, SWT.NONE);
		buttonsPanel.setLayout(new GridLayout(2, false));
		buttonsPanel.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 2, 1));
		
		// Select all button.
		selectAllButton = new Button(buttonsPanel, SWT.NONE);
		setButtonLayoutData(selectAllButton);
		selectAllButton.setText(TEXT_SELECT_ALL);
		// The selection buttons stay disabled until the first device arrives.
		selectAllButton.setEnabled(false);
		selectAllButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		selectAllButton.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (devicesComposite.getChildren().length == 0) return;
				for (Control object:devicesComposite.getChildren()) {
					if (object instanceof RemoteDeviceControl) {
						RemoteDeviceControl rdc = ((RemoteDeviceControl)object);
						// Setting the selection from code does not fire a selection event in SWT,
						// so the list update is called explicitly.
						rdc.setSelected(true);
						rdc.handleAddDeviceChecked();
					}
				}
			}
		});
		
		// Unselect all button.
		deselectAllButton = new Button(buttonsPanel, SWT.NONE);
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
				if (devicesComposite.getChildren().length == 0) return;
				for (Control object:devicesComposite.getChildren()) {
					if (object instanceof RemoteDeviceControl) {
						RemoteDeviceControl rdc = ((RemoteDeviceControl)object);
						// The handler is called explicitly because setSelection sends no event.
						rdc.setSelected(false);
						rdc.handleAddDeviceUnChecked();
					}
				}
			}
		});
		
		// Separator.
		sep = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		sep.setLayoutData(gd);
		
		// The counter starts at zero and is updated as each device is added.
		informationLabel.setText("0" + TEXT_DEVICES_FOUND);
		
		return parent;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Customize the button bar.
		((GridLayout)parent.getLayout()).marginWidth = 10;
		((GridLayout)parent.getLayout()).marginHeight = 5;
		((GridLayout)parent.getLayout()).numColumns+=2;
		
		// Cancel button.
		closeButton = new Button(parent,SWT.PUSH);
		closeButton.setText(IDialogConstants.CANCEL_LABEL);
		setButtonLayoutData(closeButton);
		closeButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		closeButton.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				// If process has not been cancelled, do not allow to
				// stop until the NT time has passed.
				if (!isFinished()) {
					if (confirmStop())
						setFinished();
					else 
						return;
				}
				
				// Clear the devices if have been discovered.
				if (xbeeDevices!=null) 
					xbeeDevices.clear();
				
				close();
				// A thread waiting on this dialog's monitor is woken once the dialog has closed.
				// notify must be called while holding the monitor, otherwise it throws
				// IllegalMonitorStateException.
				synchronized (XBeeRemoteDiscoveryDialog.this) {
					XBeeRemoteDiscoveryDialog.this.notify();
				}
			}
		});
		
		// Add devices button.
		addDevicesButton = new Button(parent,SWT.PUSH);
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
			public void widgetSelected(SelectionEvent e) {
				// If process has not been cancelled, do not allow to
				// stop until the NT time has passed.
				if (!isFinished()) {
					if (confirmStop())
						setFinished();
					else 
						return;
				}
				
				// The list is left as it is, so the caller receives exactly the checked devices.
				close();
				synchronized (XBeeRemoteDiscoveryDialog.this) {
					XBeeRemoteDiscoveryDialog.this.notify();
				}
			}
		});
	}
	
	/**
	 * Adds a new device to the list of devices, unless it is already in the list.
	 * 
	 * @param xbeeDevice New device to be added.
	 */
	public void addDeviceToList(XBeeDevice xbeeDevice) {
		// Initializes the devices list.
		if (xbeeDevices == null) 
			xbeeDevices = new ArrayList<XBeeDevice>();
		
		// Check if device already exists.
		for (XBeeDevice rd:xbeeDevices) {
			// A device already present is ignored, so no second control or count increase is made
			// for it.
			if (rd.equals(xbeeDevice))
				return;
		}
		// If not, add to the list.
		xbeeDevices.add(xbeeDevice);
		
		// Add the new device to the GUI.
		int counter = devicesComposite.getChildren().length + 1;
		// devicesComposite must already exist, so this method may only be called after the dialog
		// area has been created.
		RemoteDeviceControl rdc = new RemoteDeviceControl(devicesComposite,xbeeDevice);
		// Recompute the size dinamically.
		devicesCompositeHolder.setMinHeight( (devicesComposite.getChildren().length
			*(rdc.getCurrentHeight() + PIXELS_DEVICE_MARGIN)) );
		rdc.layout();
		devicesCompositeHolder.getParent().layout(true, true);
		
		// A device was found, so right now it is possible to select devices.
		if (!selectAllButton.getEnabled()) 	{
			selectAllButton.setEnabled(true);
			deselectAllButton.setEnabled(true);
		}
		
		informationLabel.setText(counter + TEXT_DEVICES_FOUND);
		addDevicesButton.setEnabled(true);
	}
	
	/**
	 * Sets discovery finished.
	 */
	public void setFinished(){
		finished = true;
		// Marking the monitor canceled is how the end of the discovery is signalled.
		getProgressMonitor().setCanceled(true);
		// These widgets may already be disposed when this is called after the dialog closed, so
		// each one is checked first.
		if (!progressIndicator.isDisposed())
			progressIndicator.done();
		animationImage.stopAnimation();
		if (!cancel.isDisposed())
			cancel.setEnabled(false);
		if (!subTaskLabel.isDisposed())
			subTaskLabel.setText("");
		if (!devicesComposite.isDisposed()) {
			// The count shown is the number of controls, which includes unchecked devices.
			if (devicesComposite.getChildren().length > 0) {
				getProgressMonitor().beginTask(TEXT_SEARCH_FINISHED+devicesComposite.getChildren().length + TEXT_DEVICES_FOUND, 0);
				// If any children exist, addDeviceToList has already created xbeeDevices, so it is
				// not null here.
				if (xbeeDevices.size() > 0) 
					addDevicesButton.setEnabled(true);
			} else {
				getProgressMonitor().beginTask(TEXT_SEARCH_FINISHED_NOT_FOUND, 0);
			}
		}
		getProgressMonitor().subTask("");
		if(!closeButton.isDisposed())
			closeButton.setEnabled(true);
	}
	
	/**
	 * Return if the discovery has finished. 
	 * 
	 * @return True if the discovery has finished, false otherwise.
	 */
	public boolean isFinished()
	{
		return finished;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#cancelPressed()
	 */
	@Override
	protected void cancelPressed()
	{
		// If process has not been cancelled, do not allow to
		// stop until the NT time has passed.
		if (confirmStop()) {
			// Only this path marks the discovery as cancelled. The Cancel and Add buttons in the
			// button bar finish it without setting this flag.
			cancelled = true;
			setFinished();
		} else 
			return;

		synchronized (this) {
			XBeeRemoteDiscoveryDialog.this.notify();
		}
	}
	
	/**
	 * Returns the selected devices list.
	 * 
	 * @return The selected devices list.
	 */
	public ArrayList<XBeeDevice> getSelectedDevices() {
		// This list holds every discovered device that is still checked. New devices are added
		// already checked. The list is null if no device was ever discovered, and empty after the
		// Cancel button is used.
		return xbeeDevices;
	}
	
	/**
	 * Checks if the discovery was cancelled.
	 */
	public boolean isCancelled() {
		return cancelled;
	}
	
	/**
	 * Remote device control embedded in the devices panel. Contains remote information.
	 */
	private class RemoteDeviceControl extends Composite {
		// Variables.
		private XBeeDevice xbeeDevice;
		private Button selectXBeeButton;
		
		/**
		 * Constructs the object.
		 * 
		 * @param parent Parent of the item.
		 * @param xbeeDevice XBee device to generate the control.
		 */
		public RemoteDeviceControl(Composite parent, XBeeDevice xbeeDevice) {
			super(parent, SWT.NONE);
			this.xbeeDevice = xbeeDevice;
			init(parent);
			drawControl();
		}
		
		/**
		 * Initializes the object.
		 */
		private void init(Composite parent) {
			// Layout.
			GridLayout gl = new GridLayout(1,false);
			gl.marginWidth = 0;
			gl.marginHeight= 0;
			setLayout(gl);
			// Layout data.
			setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false));
			// Background.
			if (parent instanceof RoundedComposite) 
				setBackground(((RoundedComposite)parent).getBackgroundColor());
			else
				setBackground(parent.getBackground());
			// INHERIT_FORCE makes the child widgets paint this background too.
			setBackgroundMode(SWT.INHERIT_FORCE);
		}
		
		/**
		 * Draws the control.
		 */
		private void drawControl() {
			// Draw the control content.
			final Composite compositeContent = new Composite(this, SWT.NONE);
			compositeContent.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
			compositeContent.setLayout(new GridLayout(3, false));
			compositeContent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			compositeContent.setBackgroundMode(SWT.INHERIT_FORCE);
			compositeContent.setBackground(ColorsPalette.DEVICE_TEXTS_PANEL.getColor());
			
			// Select remote device.
			selectXBeeButton = new Button(compositeContent,SWT.CHECK);
			GridData gd = new GridData(SWT.FILL, SWT.CENTER,false, true);
			gd.horizontalIndent = 5;
			selectXBeeButton.setLayoutData(gd);
			// Each device starts checked, which matches addDeviceToList putting it in the list
			// straight away.
			selectXBeeButton.setSelection(true);
			// The device is stored on the checkbox, and the check handlers read it back from
			// there.
			selectXBeeButton.setData(xbeeDevice);
			selectXBeeButton.setBackground(ColorsPalette.DEVICE_TEXTS_PANEL.getColor());
			selectXBeeButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (selectXBeeButton.getSelection()) 
						handleAddDeviceChecked();
					else
						handleAddDeviceUnChecked();
				}
			});
			
			// Remote XBee icon.
			final Label labelIcon = new Label(compositeContent, SWT.NONE);
			gd = new GridData(SWT.FILL, SWT.CENTER, false, true);
			gd.horizontalIndent = 5;
			labelIcon.setLayoutData(gd);
			labelIcon.setImage(XBeePluginUI.getDefault().
					getXBeeDeviceImageDecorated48(xbeeDevice, false));
			labelIcon.setBackground(ColorsPalette.DEVICE_TEXTS_PANEL.getColor());
			
			// Info
			final Composite compositeInfo = new Composite(compositeContent, SWT.NONE);
			GridLayout gl = new GridLayout(2,false);
			gl.marginHeight = 0;
			gl.marginWidth = 0;
			compositeInfo.setLayout(gl);
			gd = new GridData(SWT.FILL, SWT.CENTER, true, true);
			gd.horizontalIndent = 10;
			compositeInfo.setLayoutData(gd);
			compositeInfo.setBackground(ColorsPalette.DEVICE_TEXTS_PANEL.getColor());
			compositeInfo.setBackgroundMode(SWT.INHERIT_FORCE);
			// Name.
			Label labelName = new Label(compositeInfo, SWT.RIGHT);
			labelName.setLayoutData(new GridData(SWT.FILL,SWT.FILL,false,false));
			labelName.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
			labelName.setText(LABEL_NAME);
			CLabel labelNameV = new CLabel(compositeInfo, SWT.NONE);
			labelNameV.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));
			// A null node identifier or the text "ERROR" leaves the name blank.
			if ((xbeeDevice.getNodeIdentifier() != null) && !xbeeDevice.getNodeIdentifier().equals("ERROR"))
				labelNameV.setText(TextUtils.escapeAmpersands(xbeeDevice.getNodeIdentifier()));
			labelNameV.setMargins(0, 0, 0, 0);
			labelNameV.setFont(FontsPalette.FONT_STANDARD.getFont());
			// Address.
			Label labelMAC = new Label(compositeInfo, SWT.RIGHT);
			labelMAC.setLayoutData(new GridData(SWT.FILL,SWT.FILL,false,false));
			labelMAC.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
			labelMAC.setText(LABEL_MAC);
			
			// Cellular devices show their address under an IMEI caption instead of MAC.
			if (xbeeDevice.getXBeeProtocol() == XBeeProtocol.CELLULAR)
				labelMAC.setText(LABEL_IMEI);
			
			Label labelMACV = new Label(compositeInfo, SWT.NONE);
			labelMACV.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));
			labelMACV.setText(xbeeDevice.getAddressString());
			labelMACV.setFont(FontsPalette.FONT_STANDARD.getFont());
		}
		
		/**
		 * Enables/disables selection of the device.
		 * 
		 * @param selection True to select, false to not.
		 */
		public void setSelected(boolean selection) {
			selectXBeeButton.setSelection(selection);
		}
		
		/**
		 * Handles the check event when user selects the check button.
		 */
		public void handleAddDeviceChecked() {
			boolean found = false;
			for (XBeeDevice d:xbeeDevices) {
				if (d.equals((XBeeDevice)selectXBeeButton.getData())) {
					found = true;
					break;
				}
			}
			// The found check keeps "Select all" from adding a device twice when its box was
			// already checked.
			if (!found)
				xbeeDevices.add((XBeeDevice)selectXBeeButton.getData());
			if (xbeeDevices.size()==0)
				addDevicesButton.setEnabled(false);
			else
				addDevicesButton.setEnabled(true);
		}
		
		/**
		 * Handles the uncheck event when user de-selects the check button.
		 */
		public void handleAddDeviceUnChecked() {
			for (XBeeDevice d:xbeeDevices) {
				if (d.equals((XBeeDevice)selectXBeeButton.getData())) {
					// The loop breaks straight after the remove. Going on iterating the modified
					// list would throw ConcurrentModificationException.
					xbeeDevices.remove(d);
					break;
				}
			}
			if (xbeeDevices.size()==0)
				addDevicesButton.setEnabled(false);
			else
				addDevicesButton.setEnabled(true);
		}
		
		/**
		 * Return the current height of the control.
		 */
		int getCurrentHeight(){
			// Called when composite needs to know minimal heigth necessary to paint.
			int height = computeSize(SWT.DEFAULT,SWT.DEFAULT).y;
			// If not visible, we will use a standar value for height (height will be != 0)
			if (height > 0)
				return height;
			else
				// Return the standard control height.
				return INIT_PIXELS_DEVICE_HEIGHT;
		}
		
	}
	
	/**
	 * Return whether discovery process should be confirmed as stopped or not based on 'NT' 
	 * value if protocol is DigiMesh.
	 * 
	 * @return True if process should be confirmed as stopped, false if not.
	 */
	private boolean confirmStop() {
		// Only these mesh-type protocols need confirmation. For any other protocol the method
		// returns true without asking.
		if (xbeeDevice.getXBeeProtocol() == XBeeProtocol.DIGI_MESH || 
				xbeeDevice.getXBeeProtocol() == XBeeProtocol.XTEND_DM ||
				xbeeDevice.getXBeeProtocol() == XBeeProtocol.DIGI_POINT ||
				xbeeDevice.getXBeeProtocol() == XBeeProtocol.XLR ||
				xbeeDevice.getXBeeProtocol() == XBeeProtocol.XLR_DM ||
				xbeeDevice.getXBeeProtocol() == XBeeProtocol.SX ||
				xbeeDevice.getXBeeProtocol() == XBeeProtocol.XLR_MODULE) {
			if (ntTime != 0) {
				// ntTime is in milliseconds, measured from when the dialog was built. Once that
				// much time has passed, the stop goes ahead with no question. With ntTime 0 this
				// check is skipped and the user is always asked.
				if (System.currentTimeMillis() > startTime + ntTime)
					return true;	
			}
			boolean response;
			if (ntTime != 0) {
				response = MessageDialog.openQuestion(
						XBeePluginUI.getStandardDisplay().getActiveShell(), 
						TITLE_CONFIRM_STOP, 
						TEXT_CONFIRM_STOP_DIGIMESH + TEXT_CONFIRM_STOP_DIGIMESH_TIME_NOT_PASSED.replace("@@@", String.valueOf(ntTime/1000)));
			} else {
				response = MessageDialog.openQuestion(
						XBeePluginUI.getStandardDisplay().getActiveShell(),
						TITLE_CONFIRM_STOP, 
						TEXT_CONFIRM_STOP_DIGIMESH+TEXT_CONFIRM_STOP_DIGIMESH_TIME_UNKNOWN);
			}
			if (!response) 
				return false;
		}
		return true;
	}
}
