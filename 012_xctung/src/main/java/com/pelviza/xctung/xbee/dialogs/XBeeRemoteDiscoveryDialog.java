/*
 * Shows the progress of a remote discovery run and collects the devices it finds into a scrollable
 * list of check-box rows the user can pick from. Each device passed to addDeviceToList is put in
 * selectedDevices and gets a RemoteDeviceControl row, ticked by default; the rows and the
 * select-all buttons keep that list in step with the check boxes. The run ends through
 * setFinished, reached from the add button or from cancelPressed, and both then notify on the
 * dialog's monitor, so a thread waiting on it can read isCancelled and getSelectedDevices.
 * Cancelling may first ask for confirmation through confirmCancel, based on the local device's
 * protocol and the time elapsed against timeout.
 */
package com.pelviza.xctung.xbee.dialogs;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.xbee.XBeePlugin;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Class containing the required information to perform a remote discovery
 * process and the source code needed for the requested actions during the 
 * discovery process.
 */
public class XBeeRemoteDiscoveryDialog extends GenericXBeeProgressDialog {

	/**
	 * One RemoteDeviceControl per device; the select-all handlers cast every child to that type.
	 */
	Composite deviceListComposite;

	private ScrolledComposite scrollComposite;

	private Button cancelButton;
	/**
	 * Package-visible so rows can enable or disable it as the selection changes.
	 */
	Button addButton;

	private Button selectAllButton, unselectAllButton;

	/**
	 * Set by setFinished and read through isFinished; nothing resets it.
	 */
	private boolean finished = false;
	/**
	 * True only after a confirmed cancel; the add button path sets it back to false.
	 */
	private boolean cancelled = false;
	/**
	 * Milliseconds; 0 turns off the elapsed-time check in confirmCancel and selects its message
	 * that shows no seconds.
	 */
	private int timeout;
	/**
	 * Taken at construction, so confirmCancel measures elapsed time from when the dialog was
	 * created.
	 */
	private long startTime;

	/**
	 * Raw list of XBeeDevice, null until addDeviceToList creates it for the first device.
	 */
	ArrayList selectedDevices = null;
	private XBeeDevice localDevice;

	/**
	 * Class constructor. Instantiates a new <code>XBeeRemoteDiscoveryDialog</code> 
	 * object with the given information.
	 * 
	 * @param parent parent object window shell.
	 * @param localDevice local XBee device performing the remote discovery process. 
	 * @param timeout the timeout, in milliseconds, to end the remote discovery process.
	 */
	public XBeeRemoteDiscoveryDialog(Shell parent, XBeeDevice localDevice, int timeout) {
		super(parent, "Discovering remote devices...", 0, true);
		this.localDevice = localDevice;
		this.timeout = timeout;
		this.startTime = System.currentTimeMillis();
		// Adds a border, a title bar and resizing to the inherited shell style.
		setShellStyle(getShellStyle() | SWT.BORDER | SWT.TITLE | SWT.RESIZE);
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

		Composite baseComposite = new Composite(parent, SWT.NONE);
		// Two columns: the title and toolbar share the first row, while the scroll area and button
		// row each span both columns.
		GridLayout baseCompositeLayout = new GridLayout(2, false);
		baseCompositeLayout.marginWidth = 0;
		baseComposite.setLayout(baseCompositeLayout);
		baseComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label deviceListTitle = new Label(baseComposite, SWT.NONE);
		deviceListTitle.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		deviceListTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		deviceListTitle.setText("New remote devices discovered:");

		ToolBar toolBar = new ToolBar(baseComposite, SWT.FLAT | SWT.RIGHT);
		toolBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));

		scrollComposite = new ScrolledComposite(baseComposite, SWT.V_SCROLL);
		GridLayout scrollCompositeLayout = new GridLayout(1, false);
		scrollCompositeLayout.marginHeight = 0;
		scrollCompositeLayout.marginWidth = 0;
		scrollComposite.setLayout(scrollCompositeLayout);
		GridData scrollCompositeLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		// Fixes the visible list height at 260 pixels; more rows than fit are reached by
		// scrolling.
		scrollCompositeLayoutData.heightHint = 260;
		scrollComposite.setLayoutData(scrollCompositeLayoutData);
		scrollComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		scrollComposite.setExpandHorizontal(true);
		// With both expand flags on, the content fills the viewport, and the setMinHeight value
		// from addDeviceToList decides when the vertical scrollbar appears.
		scrollComposite.setExpandVertical(true);

		deviceListComposite = new Composite(scrollComposite, SWT.NONE);
		GridLayout deviceListCompositeLayout = new GridLayout(1, false);
		deviceListCompositeLayout.marginHeight = 0;
		deviceListCompositeLayout.marginWidth = 0;
		// This 5-pixel spacing is the same 5 that addDeviceToList adds per row when computing the
		// scroll minimum height.
		deviceListCompositeLayout.verticalSpacing = 5;
		deviceListComposite.setLayout(deviceListCompositeLayout);
		GridData deviceListCompositeLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		deviceListComposite.setLayoutData(deviceListCompositeLayoutData);

		scrollComposite.setContent(deviceListComposite);

		Composite buttonComposite = new Composite(baseComposite, SWT.NONE);
		GridLayout buttonCompositeLayout = new GridLayout(2, false);
		buttonComposite.setLayout(buttonCompositeLayout);
		buttonComposite.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 2, 1 ));

		selectAllButton = new Button(buttonComposite, SWT.NONE);
		setButtonLayoutData(selectAllButton);
		selectAllButton.setText("Select all");
		// Stays disabled until addDeviceToList creates the first row.
		selectAllButton.setEnabled(false);
		selectAllButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		selectAllButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// setSelected fires no event, so handleAddDeviceChecked is called explicitly to
				// put each device back into selectedDevices.
				if (deviceListComposite.getChildren().length > 0)
					for (Control c:deviceListComposite.getChildren()){
						((RemoteDeviceControl)c).setSelected(true);
						((RemoteDeviceControl)c).handleAddDeviceChecked();
					}
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		unselectAllButton = new Button(buttonComposite, SWT.NONE);
		setButtonLayoutData(unselectAllButton);
		unselectAllButton.setText("Unselect all");
		unselectAllButton.setEnabled(false);
		unselectAllButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		unselectAllButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Clears every check box and removes each device, which ends with an empty list
				// and a disabled add button.
				if (deviceListComposite.getChildren().length > 0)
					for (Control c:deviceListComposite.getChildren()){
						((RemoteDeviceControl)c).setSelected(false);
						((RemoteDeviceControl)c).handleAddDeviceUnChecked();
					}
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		separator = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// Shows a zero count at first; addDeviceToList replaces it as rows arrive.
		informationLabel.setText("0 new device(s) found");

		// Returns the given parent instead of a new composite, so all widgets above sit directly
		// in it.
		return parent;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IconAndMessageDialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {

		GridLayout gl = (GridLayout)parent.getLayout();
		gl.marginWidth = 10;
		gl.marginHeight = 5;
		// These buttons are made with new Button rather than the dialog's createButton, so the
		// bar's grid is widened by two columns here to keep them on one row.
		gl.numColumns+=2;

		cancelButton = new Button(parent, SWT.PUSH);
		cancelButton.setText(IDialogConstants.CANCEL_LABEL);
		setButtonLayoutData(cancelButton);
		cancelButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		cancelButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Routed through cancelPressed so the confirmation in confirmCancel applies.
				cancelPressed();
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});


		addButton = new Button(parent, SWT.PUSH);
		addButton.setText("Add selected devices");
		setButtonLayoutData(addButton);
		// Enabled once a device is added or a row is ticked.
		addButton.setEnabled(false);
		addButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		addButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// With nothing selected the click is ignored and discovery keeps running.
				if (selectedDevices == null || selectedDevices.size() == 0){
					return;
				}
				// Clears any earlier cancel so isCancelled reports false for the caller.
				cancelled = false;
				setFinished();
				// notify requires holding the dialog's monitor, otherwise it throws
				// IllegalMonitorStateException; setFinished runs first so a woken thread sees the
				// finished state.
				synchronized (XBeeRemoteDiscoveryDialog.this) {
					XBeeRemoteDiscoveryDialog.this.notify();
				}
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
	}

	/**
	 * Adds the given remote device to the list of devices.
	 * 
	 * @param remoteDevice the XBee remote device to be added to the list of devices.
	 */
	public void addDeviceToList(XBeeDevice remoteDevice){
		// Created lazily on the first device, which is why getSelectedDevices can return null.
		if (selectedDevices == null)
			selectedDevices = new ArrayList<XBeeDevice>();

		boolean deviceAlreadySelected = false;
		// Duplicates are detected with equals against selectedDevices only.
		for (XBeeDevice d:(ArrayList<XBeeDevice>)selectedDevices){
			if (d.equals(remoteDevice)){
				deviceAlreadySelected = true;
				break;
			}
		}
		if (!deviceAlreadySelected){
			selectedDevices.add(remoteDevice);

			// Counted before the new row exists, so it equals the child count after the row is
			// added; with two rows shown, the third device gives 3.
			int currentNumber = deviceListComposite.getChildren().length + 1;
			RemoteDeviceControl xbeeDeviceTable = new RemoteDeviceControl(this, deviceListComposite, remoteDevice);
			// Minimum height is rows times (row height + 5 spacing); for example, 3 rows of 60
			// pixels give 3 × 65 = 195.
			scrollComposite.setMinHeight(deviceListComposite.getChildren().length * (xbeeDeviceTable.getPreferredHeight() + 5));
			xbeeDeviceTable.layout();
			// Re-lays out the scroll area's parent and all its descendants so the new row and
			// scroll range appear at once.
			scrollComposite.getParent().layout(true, true);
			// Both select buttons switch on together with the first row.
			if (!selectAllButton.getEnabled()){
				selectAllButton.setEnabled(true);
				unselectAllButton.setEnabled(true);
			}
			informationLabel.setText(currentNumber + " new device(s) found");
			// A new device is pre-selected, so the add button becomes usable at once.
			addButton.setEnabled(true);
		}
	}

	/**
	 * Sets the remote discovery process as finished.
	 */
	public void setFinished(){
		// Marks the run over; isFinished and the local rows' handlers read this flag.
		finished = true;
		// The monitor is marked canceled on every finish, including the add-button path.
		getProgressMonitor().setCanceled(true);
		// Disposal checks avoid the SWTException that SWT throws when a disposed widget is used.
		if (!progressIndicator.isDisposed())
			progressIndicator.done();
		animationImage.stopAnimation();
		if (!cancel.isDisposed())
			cancel.setEnabled(false);
		if (!subTaskLabel.isDisposed())
			subTaskLabel.setText("");

		// The final message uses the row count, not the size of selectedDevices, so unselected
		// rows still count as found.
		if (!deviceListComposite.isDisposed()){
			if (deviceListComposite.getChildren().length > 0){
				getProgressMonitor().beginTask("Search finished. " + 
						deviceListComposite.getChildren().length + " new device(s) found", 0);
				// Rows are created only after addDeviceToList has made selectedDevices, so the
				// list is non-null here.
				if (selectedDevices.size() > 0)
					addButton.setEnabled(true);
			}
			else
				getProgressMonitor().beginTask("Search finished. No devices found.", 0);
		}
		getProgressMonitor().subTask("");
		// The dialog's own cancel button is left enabled after finishing, while the inherited
		// cancel control above is disabled.
		if (!cancelButton.isDisposed())
			cancelButton.setEnabled(true);
	}

	/**
	 * Indicates if the remote discovery process is finished.
	 * 
	 * @return <code>true</code> if the remote discovery process is finished,
	 *         <code>false</code> otherwise.
	 */
	public boolean isFinished(){
		return finished;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IconAndMessageDialog#cancelPressed()
	 */
	@Override
	protected void cancelPressed() {
		// A refused confirmation returns at once, leaving discovery running and cancelled
		// unchanged.
		if (!confirmCancel())
			return;
		// Set before setFinished and notify so a woken waiter reads isCancelled as true.
		cancelled = true;
		setFinished();
		// Holds the monitor that notify requires, waking one thread waiting on this dialog.
		synchronized (this) {
			notify();
		}
	}

	/**
	 * Returns the array list containing all selected devices.
	 * 
	 * @return the array list containing all selected devices.
	 */
	public ArrayList getSelectedDevices() {
		// Returns the live list, so later row toggles change what the caller holds.
		return selectedDevices;
	}

	/**
	 * Indicates if the discovery process was cancelled.
	 * 
	 * @return <code>true</code> if discovery process was cancelled, 
	 *         <code>false</code> otherwise.
	 */
	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Asks for user confirmation when the discovery process is being 
	 * cancelled, if the protocol of the device being used (local device) 
	 * requires it and the configured discovery time has not yet elapsed.
	 * 
	 * @return <code>true</code> if discovery process can be finished,
	 *         <code>false</code> otherwise.
	 */
	final boolean confirmCancel() {

		// If the device is a DigiMesh device ask the user for confirmation.
		if (this.localDevice.getXBeeProtocol() == XBeeProtocol.DIGI_MESH ||
				this.localDevice.getXBeeProtocol() == XBeeProtocol.XTEND_DM ||
				this.localDevice.getXBeeProtocol() == XBeeProtocol.DIGI_POINT ||
				this.localDevice.getXBeeProtocol() == XBeeProtocol.XLR ||
				this.localDevice.getXBeeProtocol() == XBeeProtocol.XLR_DM ||
				this.localDevice.getXBeeProtocol() == XBeeProtocol.SX ||
				this.localDevice.getXBeeProtocol() == XBeeProtocol.XLR_MODULE) {
			// Once the timeout has passed, cancelling needs no question; for example, timeout
			// 13000 at 14000 ms after construction returns true.
			if (timeout != 0 && System.currentTimeMillis() > startTime + timeout) {
				return true;
			}
			boolean result = false;
			if (timeout != 0) {
				// "@@@" becomes the timeout in whole seconds by integer division, so 13500 ms
				// shows as 13.
				result = MessageDialog.openQuestion(XBeePlugin.getStandardDisplay().getActiveShell(), 
						"Confirmation dialog", 
						("The device performing the remote discovery is a DigiMesh/DigiPoint device. These devices are blocked until the discovery time configured in the 'NT' setting has elapsed. " +  
								"\n\nThe 'NT' time configured in your device (@@@ seconds) has not yet passed and your device will become unresponsible until that time is elapsed.\n\nAre you sure you want to stop the process now?").replace("@@@", timeout/1000 + ""));
			} else {
				// With timeout 0 no elapsed time can be checked, so a general warning without
				// seconds is shown.
				result = MessageDialog.openQuestion(XBeePlugin.getStandardDisplay().getActiveShell(), 
						"Confirmation dialog", 
						"The device performing the remote discovery is a DigiMesh/DigiPoint device. These devices are blocked until the discovery time configured in the 'NT' setting has elapsed. Cancelling the process now may leave your device unresponsible until 'NT' time is elapsed. You should ensure that the 'NT' time has passed before stopping the process.\n\nDo you want to stop the process now?");
			}
			if (result == false)
				return false;
		}

		// Protocols outside the checked set reach this line directly and cancel without any
		// question.
		return true;
	}
}
