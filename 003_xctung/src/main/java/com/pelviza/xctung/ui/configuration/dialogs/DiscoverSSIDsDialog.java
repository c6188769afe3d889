/*
 * Shows the access points from a WiFi scan in a table, lets the user pick one and type a password
 * when it is secured, and on Connect writes the SSID, security and password settings to the XBee
 * device. Listeners on the table, password box and save checkbox keep the fields password,
 * selectedSSIDName and saveSettings current, and the Connect handler reads them. Connect succeeds
 * only when the settings are written and the device then reports a connection; only then does the
 * dialog close itself. After the dialog ends, the caller reads settingsWritten, isConnected and
 * getSelectedSSIDName.
 */
package com.pelviza.xctung.ui.configuration.dialogs;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSSID;
import com.pelviza.xbee.models.WiFiSecurityProtocol;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.providers.SSIDsLabelProvider;
import com.pelviza.xctung.ui.util.AutoResizeTableLayout;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.xbee.ui.operations.XBeeConfigurationUI;
import com.pelviza.xctung.xbee.ui.operations.XBeeWiFiUI;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog to discover SSIDs.
 */
public class DiscoverSSIDsDialog extends Dialog {

	/**
	 * Single-selection table whose rows are the XBeeSSID entries of ssids; getSelectedSSID reads
	 * its current selection.
	 */
	TableViewer ssidTableViewer;
	Button connectButton;
	private Button refreshButton;
	Text passwordText;
	/**
	 * Raw list of XBeeSSID scan results; the Refresh button replaces it with a new scan.
	 */
	ArrayList ssids;
	/**
	 * Picks the column set built in createDialogArea; it stays 1 unless the first scan entry
	 * reports another version.
	 */
	private int version = 1;
	XBeeDevice xbeeDevice;
	/**
	 * Copy of the password box text, updated on every keystroke; the table listener and the
	 * Connect handler read it.
	 */
	String password = "";
	/**
	 * Set only when a row is selected, so deselecting keeps the last chosen name; stays empty if
	 * nothing was ever selected.
	 */
	String selectedSSIDName = ""; //$NON-NLS-1$
	/**
	 * Starts true to match the checkbox, which is also checked at creation; passed to
	 * writeSettings as the save option.
	 */
	boolean saveSettings = true;
	/**
	 * Result of the last Connect write; it stays true even when the later connection check fails.
	 */
	boolean settingsWrittenFlag = false;
	boolean connected = false;
	Button saveConfigButton;

	/**
	 * Creates the discover SSIDs dialog.
	 * 
	 * @param parentShell
	 *            the parent shell.
	 * @param xbeeDevice
	 *            the current target xbee device.
	 * @param ssids
	 *            the list of AP SSIDs.
	 */
	public DiscoverSSIDsDialog(Shell parentShell, XBeeDevice xbeeDevice, ArrayList ssids) {
		super(parentShell);
		this.xbeeDevice = xbeeDevice;
		this.ssids = ssids;
		// An empty list keeps version 1. Because the columns are built only once, a later refresh
		// never changes the column set.
		if (ssids.size()>0)
			version = ((XBeeSSID)ssids.get(0)).getVersion();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// Centers the dialog over the active shell at 480 by 500 pixels.
		UIComponentsPlugin.centerAndResizeDialog(XctungPlugin.getStandardDisplay().getActiveShell(), newShell, 480, 500);
		newShell.setText("Active Scan results"); //$NON-NLS-1$
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		
		Composite tempComposite = new Composite(parent, SWT.NONE);
		GridLayout gl_Container = new GridLayout(1, false);
		tempComposite.setLayout(gl_Container);
		gl_Container.marginHeight = 10;
		gl_Container.marginWidth = 10;
		GridData gd_parentComposite = new GridData(SWT.FILL, SWT.FILL, true, true);
		tempComposite.setLayoutData(gd_parentComposite);

		Label endDeviceLabel = new Label(tempComposite, SWT.NONE);
		endDeviceLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				false));
		endDeviceLabel
		.setText("Select the access point to connect."); //$NON-NLS-1$

		ssidTableViewer = new TableViewer(tempComposite, SWT.SINGLE | SWT.BORDER
				| SWT.FULL_SELECTION | SWT.V_SCROLL);
		GridData gd_Filler = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		ssidTableViewer.getTable().setLayoutData(gd_Filler);
		ssidTableViewer.setContentProvider(ArrayContentProvider.getInstance());
		ssidTableViewer.setLabelProvider(new SSIDsLabelProvider());
		// Keeps the password box and Connect in step with the row. For example, picking a secured
		// AP while the password is empty disables Connect until the modify listener sees text.
		ssidTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				XBeeSSID currentSelection = getSelectedSSID();
				if (currentSelection == null) {
					passwordText.setEnabled(false);
					connectButton.setEnabled(false);
					return;
				}
				selectedSSIDName = currentSelection.getSsiDName();
				connectButton.setEnabled(true);
				// Open networks need no password, so Connect is enabled whatever the box holds.
				if (currentSelection.getSecurity() == WiFiSecurityProtocol.OPEN) {
					passwordText.setEnabled(false);
				} else {
					passwordText.setEnabled(true);
					// A password typed for an earlier row is kept, so Connect stays enabled when
					// another secured row is picked.
					if (password.length()==0)
						connectButton.setEnabled(false);
				}
			}
		});

		ssidTableViewer.getTable().setHeaderVisible(true);
		ssidTableViewer.getTable().setLinesVisible(false);
		ssidTableViewer.getTable().setBackground(ColorsPalette.COLOR_WHITE.getColor());
		// Filler column.
		new TableColumn(ssidTableViewer.getTable(), SWT.CENTER);

		// Version 1 shows four data columns. Other versions add a Channel column and show link
		// margin in place of RSSI.
		if (version == 1) {
			TableColumn nodeIdCol = new TableColumn(ssidTableViewer.getTable(),
					SWT.LEFT);
			nodeIdCol.setText("SSID name"); //$NON-NLS-1$
			TableColumn dbCol = new TableColumn(ssidTableViewer.getTable(),
					SWT.LEFT);
			dbCol.setText("RSSI (dBm)"); //$NON-NLS-1$
			TableColumn securityCol = new TableColumn(ssidTableViewer.getTable(),
					SWT.LEFT);
			securityCol.setText("Security"); //$NON-NLS-1$
			TableColumn qualityCol = new TableColumn(ssidTableViewer.getTable(),
					SWT.LEFT);
			qualityCol.setText("Quality"); //$NON-NLS-1$
			AutoResizeTableLayout mainTableLayout = new AutoResizeTableLayout(
					ssidTableViewer.getTable());
			// One weight per column, with the filler column first. Here the weights sum to
			// 7+47+15+15+15 = 99. The second argument is each column's minimum width.
			mainTableLayout.addColumnData(new ColumnWeightData(7, 10, false));
			mainTableLayout.addColumnData(new ColumnWeightData(47, 50, false));
			mainTableLayout.addColumnData(new ColumnWeightData(15, 10, false));
			mainTableLayout.addColumnData(new ColumnWeightData(15, 20, false));
			mainTableLayout.addColumnData(new ColumnWeightData(15, 10, false));
		} else  {
			TableColumn nodeIdCol = new TableColumn(ssidTableViewer.getTable(),
					SWT.LEFT);
			nodeIdCol.setText("SSID name"); //$NON-NLS-1$
			TableColumn dbCol = new TableColumn(ssidTableViewer.getTable(),
					SWT.LEFT);
			dbCol.setText("Link Margin (dBm)"); //$NON-NLS-1$
			TableColumn securityCol = new TableColumn(ssidTableViewer.getTable(),
					SWT.LEFT);
			securityCol.setText("Security"); //$NON-NLS-1$
			TableColumn channelCol = new TableColumn(ssidTableViewer.getTable(),
					SWT.LEFT);
			channelCol.setText("Channel"); //$NON-NLS-1$
			TableColumn qualityCol = new TableColumn(ssidTableViewer.getTable(),
					SWT.LEFT);
			qualityCol.setText("Quality"); //$NON-NLS-1$
			AutoResizeTableLayout mainTableLayout = new AutoResizeTableLayout(
					ssidTableViewer.getTable());
			// This set has six entries (filler plus five data columns), summing to
			// 7+33+15+15+15+15 = 100.
			mainTableLayout.addColumnData(new ColumnWeightData(7, 10, false));
			mainTableLayout.addColumnData(new ColumnWeightData(33, 50, false));
			mainTableLayout.addColumnData(new ColumnWeightData(15, 10, false));
			mainTableLayout.addColumnData(new ColumnWeightData(15, 20, false));
			mainTableLayout.addColumnData(new ColumnWeightData(15, 10, false));
			mainTableLayout.addColumnData(new ColumnWeightData(15, 10, false));
		}

		refreshButton = new Button(tempComposite, SWT.PUSH);
		refreshButton.setText("Refresh list"); //$NON-NLS-1$
		GridData gd_addButton = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
		refreshButton.setLayoutData(gd_addButton);
		refreshButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Rescans and shows the new list. The selection is cleared and the password box
				// and Connect are disabled, so a stale SSID can't be sent.
				ssids = XBeeWiFiUI.discoverSSIDs(xbeeDevice);
				ssidTableViewer.setInput(ssids);
				ssidTableViewer.refresh();
				ssidTableViewer.setSelection(null);
				passwordText.setEnabled(false);
				connectButton.setEnabled(false);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// ArrayContentProvider turns each element of ssids into a row.
		ssidTableViewer.setInput(ssids);

		Group accessPointGroup = new Group(tempComposite, SWT.NONE);
		accessPointGroup.setLayout(new GridLayout(1, false));
		accessPointGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		accessPointGroup.setText("Access Point settings"); //$NON-NLS-1$

		Label passwordLabel = new Label(accessPointGroup, SWT.NONE);
		passwordLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		passwordLabel.setText("Enter the password for the selected access point."); //$NON-NLS-1$

		passwordText = new Text(accessPointGroup, SWT.BORDER | SWT.PASSWORD);
		GridData gd_namePasswordText = new GridData(SWT.FILL, SWT.FILL, true, false);
		passwordText.setLayoutData(gd_namePasswordText);
		// Enabled only when a secured access point is selected.
		passwordText.setEnabled(false);
		passwordText.addModifyListener(new ModifyListener () {
			@Override
			public void modifyText(ModifyEvent e) {
				// Connect needs both a selected row and a non-empty password. Clearing the box
				// disables it again.
				password = passwordText.getText();
				if (getSelectedSSID() != null && password.length()>0)
					connectButton.setEnabled(true);
				else
					connectButton.setEnabled(false);
			}
		} );

		saveConfigButton = new Button(accessPointGroup, SWT.CHECK);
		GridData gd_saveConfigButton = new GridData(SWT.FILL, SWT.FILL, true, false);
		saveConfigButton.setLayoutData(gd_saveConfigButton);
		// Checked at start, matching the default saveSettings value.
		saveConfigButton.setSelection(true);
		saveConfigButton.setText("Save the SSID configuration in the module."); //$NON-NLS-1$
		saveConfigButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				saveSettings = saveConfigButton.getSelection();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		return tempComposite;
	}

	/**
	 * Returns null when no row is selected. The cast assumes every table element is an XBeeSSID.
	 */
	final XBeeSSID getSelectedSSID() {
		XBeeSSID selectedGroup = null;
		IStructuredSelection sel = (IStructuredSelection) ssidTableViewer.getSelection();
		if (ssidTableViewer.getSelection() != null && sel.getFirstElement() != null)
			selectedGroup = (XBeeSSID) sel.getFirstElement();
		return selectedGroup;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		((GridLayout) parent.getLayout()).marginHeight = 10;
		// Create connect button
		((GridLayout) parent.getLayout()).numColumns++;
		// Connect is created with new Button rather than createButton, so the column count of the
		// button bar is raised by hand above. Without that, Connect and Cancel would not share a
		// row.
		connectButton = new Button(parent, SWT.PUSH);
		GridData gd_addButton = new GridData(SWT.FILL, SWT.CENTER, false, false);
		connectButton.setLayoutData(gd_addButton);
		connectButton.setText("Connect"); //$NON-NLS-1$
		connectButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The firmware definition supplies the setting objects for ID, EE and PK. Without
				// it nothing can be written, so an error is shown and the dialog stays open.
				XBeeFirmware xbeeFirmware = XctungPlugin.getDefault().getXBeeFirmwaresManager().getXBeeFirmware(xbeeDevice);
				if (xbeeFirmware == null) {
					XctungPlugin.openError("Firmware not found", "Could not find any firmware for the radio module."); //$NON-NLS-1$ //$NON-NLS-2$
					return;
				}

				// Settings go in this order: PK (only for secured APs), then ID, then EE.
				ArrayList<AbstractXBeeSetting> settingsToWrite = new ArrayList<AbstractXBeeSetting>();
				// SSID name.
				AbstractXBeeSetting ssidName = xbeeFirmware.getAtSetting("ID"); //$NON-NLS-1$
				// Security protocol.
				AbstractXBeeSetting securityProtocol = xbeeFirmware.getAtSetting("EE"); //$NON-NLS-1$
				// Security password.
				AbstractXBeeSetting password = xbeeFirmware.getAtSetting("PK"); //$NON-NLS-1$
				// Open networks send only ID and EE; the password box is ignored for them.
				if (getSelectedSSID().getSecurity() != WiFiSecurityProtocol.OPEN) {
					password.setCurrentValue(DiscoverSSIDsDialog.this.password);
					settingsToWrite.add(password);
				}
				ssidName.setCurrentValue(getSelectedSSID().getSsiDName());
				settingsToWrite.add(ssidName);
				// EE receives the security protocol's numeric ID written as a decimal string.
				securityProtocol.setCurrentValue(String.valueOf(getSelectedSSID().getSecurity().getID()));
				settingsToWrite.add(securityProtocol);

				// The return value is kept for settingsWritten, whether or not the connection
				// check passes.
				settingsWrittenFlag = XBeeConfigurationUI.writeSettings(xbeeDevice, settingsToWrite, saveSettings, true);
				if (settingsWrittenFlag) {
					// The dialog closes only on a confirmed connection. Otherwise it stays open,
					// so the user can try another AP or password.
					connected = XBeeWiFiUI.isConnected(xbeeDevice);
					if (connected)
						close();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// Cancel is the only other button, so the dialog ends either by Cancel or after a
		// successful connect.
		createButton(parent, Dialog.CANCEL, IDialogConstants.CANCEL_LABEL, false);
		connectButton.forceFocus();
		// Stays disabled until a row is selected, plus a password for secured networks.
		connectButton.setEnabled(false);
	}

	/**
	 * Returns the flag telling if the settings where written.
	 * 
	 * @return {@code true} if the settings where written, {@code false} otherwise.
	 */
	public boolean settingsWritten() {
		// True if the last Connect attempt wrote the settings, even if the device did not then
		// connect.
		return settingsWrittenFlag;
	}
	
	/**
	 * Returns the flag telling if the XBee client mode was connected selected AP or not.
	 * 
	 * @return {@code true} if the XBee client mode was connected selected AP, {@code false} otherwise.
	 */
	public boolean isConnected() {
		// Set by the last Connect attempt whose write succeeded; stays false if nothing was
		// written.
		return connected;
	}

	/**
	 * Returns the selected SSID name.
	 * 
	 * @return The selected SSID name.
	 */
	public String getSelectedSSIDName() {
		// Name of the last row selected, which may differ from the AP last written if the
		// selection changed afterwards.
		return selectedSSIDName;
	}
	
}
