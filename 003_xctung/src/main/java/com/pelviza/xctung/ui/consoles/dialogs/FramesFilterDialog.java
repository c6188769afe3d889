/*
 * Builds a dialog that edits a frames-filter configuration: whether received and sent frames are
 * shown, whether that means all of them or only those tied to listed 64-bit addresses, and which
 * API frame types are checked. createDialogArea lays out three widget groups and then calls
 * populateFromConfiguration, which copies the configuration into them. From then on only the
 * widgets hold the user's edits. Selection listeners enable each radio pair and address list only
 * when its show checkbox allows it. OK writes every widget value back into the configuration
 * object that getFramesFilterConfiguration returns, the defaults button only resets widgets, and
 * Cancel leaves the object unchanged.
 */
package com.pelviza.xctung.ui.consoles.dialogs;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.XBeeAPIType;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.ui.consoles.models.FrameTypeCheckListControl;
import com.pelviza.xctung.ui.consoles.models.FramesFilterConfiguration;
import com.pelviza.xctung.ui.consoles.models.MACAddressListControl;
import com.pelviza.xctung.ui.tools.AbstractToolDialog;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class FramesFilterDialog extends AbstractToolDialog {
	
	// Variables.
	Button showSentButton;
	Button allSentButton;
	Button sentModulesButton;
	Button showReceivedButton;
	Button allReceivedButton;
	Button receivedModulesButton;
	
	/**
	 * Address lists for the received (source) and sent (destination) filters; their items are
	 * written to the configuration only on OK.
	 */
	MACAddressListControl receivedDeviceList;
	MACAddressListControl sentDeviceList;
	private FrameTypeCheckListControl frameTypeList;
	
	private XBeeDevice xbeeDevice;
	
	/**
	 * May be the caller's object, which OK then changes in place, or a new default created by
	 * populateFromConfiguration when the constructor got null.
	 */
	private FramesFilterConfiguration filterConfiguration;
	
	public FramesFilterDialog(final Shell parentShell, XBeeDevice device, FramesFilterConfiguration config) {
		super(parentShell, "Frames filtering configuration", "Configure the filters that will be applied to the frames log table.");
		xbeeDevice = device;
		filterConfiguration = config;
	}
	
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		
		// Same size as getDialogWidth and getDialogHeight return, so the shell can't be shrunk
		// below its nominal size.
		shell.setMinimumSize(700, 600);
		
		shell.addShellListener(new ShellListener() {
			@Override
			public void shellActivated(ShellEvent e) {
				// Runs on every activation, so each time the dialog regains focus the shell is set
				// back to its preferred size and any manual resize is undone.
				shell.setSize(shell.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			}
			@Override
			public void shellClosed(ShellEvent e) {}
			@Override
			public void shellDeactivated(ShellEvent e) {}
			@Override
			public void shellDeiconified(ShellEvent e) {}
			@Override
			public void shellIconified(ShellEvent e) {}
		});
	}
	
	protected Control createDialogArea(Composite parent) {
		
		Composite container = (Composite)super.createDialogArea(parent);
		
		// Child widgets inherit the container background, so the groups and buttons don't paint
		// their own.
		container.setBackgroundMode(SWT.INHERIT_DEFAULT);
		
		// Two equal-width columns. GridLayout fills cells left to right, so the received group
		// takes column 1 row 1, the frame-type group takes column 2, and the sent group drops to
		// column 1 row 2.
		final GridLayout gridLayout = new GridLayout(2, true);
		gridLayout.marginWidth = 8;
		gridLayout.marginHeight = 8;
		container.setLayout(gridLayout);
		container.layout();
		
		// RECEIVED FRAMES ############################################################
		final Group receivedGroup = new Group(container, SWT.NONE);
		final GridLayout receivedLayout = new GridLayout(1, false);
		receivedLayout.marginWidth = 0;
		receivedGroup.setLayout(receivedLayout);
		receivedGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		receivedGroup.setText("Received frames");
		receivedGroup.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		// The indents of 5, 15 and 30 pixels nest the show checkbox, its radio pair and the
		// address list visually under one another.
		showReceivedButton = new Button(receivedGroup, SWT.CHECK);
		GridData gdButton = new GridData(SWT.FILL, SWT.FILL, true, false);
		gdButton.horizontalIndent = 5;
		showReceivedButton.setLayoutData(gdButton);
		showReceivedButton.setText("Show received frames");
		showReceivedButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		showReceivedButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				allReceivedButton.setEnabled(showReceivedButton.getSelection());
				receivedModulesButton.setEnabled(showReceivedButton.getSelection());
				// The list is enabled only when frames are shown and the radio "all" is off; for
				// example, show checked with the module radio chosen enables it, and show
				// unchecked disables it whatever the radio holds.
				receivedDeviceList.setEnabled(showReceivedButton.getSelection() && !allReceivedButton.getSelection());
			}
		});
		
		allReceivedButton = new Button(receivedGroup, SWT.RADIO);
		gdButton = new GridData(SWT.FILL, SWT.FILL, true, false);
		gdButton.horizontalIndent = 15;
		allReceivedButton.setLayoutData(gdButton);
		allReceivedButton.setText("All received frames");
		allReceivedButton.setSelection(true);
		allReceivedButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		// SWT radio buttons sharing a parent are exclusive and fire a selection event on
		// deselection too, so this listener and the one on the module radio both run when the
		// choice flips.
		allReceivedButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				receivedDeviceList.setEnabled(!allReceivedButton.getSelection());
			}
		});
		
		receivedModulesButton = new Button(receivedGroup, SWT.RADIO);
		gdButton = new GridData(SWT.FILL, SWT.FILL, true, false);
		gdButton.horizontalIndent = 15;
		receivedModulesButton.setLayoutData(gdButton);
		receivedModulesButton.setText("Received from the following radio modules:");
		receivedModulesButton.setSelection(false);
		receivedModulesButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		receivedModulesButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				receivedDeviceList.setEnabled(receivedModulesButton.getSelection());
			}
		});
		
		// Built with the dialog's device, which the list control receives at creation.
		receivedDeviceList = new MACAddressListControl(receivedGroup, xbeeDevice);
		gdButton = new GridData(SWT.FILL, SWT.FILL, true, false);
		gdButton.horizontalIndent = 30;
		gdButton.heightHint = 110;
		receivedDeviceList.setLayoutData(gdButton);
		// Starts disabled to match the default "all" choice; populateFromConfiguration then sets
		// the real state.
		receivedDeviceList.setEnabled(false);
		
		// FRAME TYPES ################################################################
		Group framesGroup = new Group(container, SWT.NONE);
		final GridLayout frameTypesLayout = new GridLayout(1, false);
		frameTypesLayout.marginWidth = 0;
		framesGroup.setLayout(frameTypesLayout);
		// Vertical span of 2 makes the frame-type group fill column 2 beside both the received and
		// sent groups.
		framesGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
		framesGroup.setText("Frame types");
		framesGroup.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		frameTypeList = new FrameTypeCheckListControl(framesGroup, SWT.MULTI);
		frameTypeList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// SENT FRAMES ################################################################
		Group sentGroup = new Group(container, SWT.NONE);
		final GridLayout sentLayout = new GridLayout(1, false);
		sentLayout.marginWidth = 0;
		sentGroup.setLayout(sentLayout);
		sentGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		sentGroup.setText("Sent frames");
		sentGroup.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		// Mirrors the received group: same indents, same enabling rules, with allSentButton and
		// sentModulesButton driving sentDeviceList.
		showSentButton = new Button(sentGroup, SWT.CHECK);
		gdButton = new GridData(SWT.FILL, SWT.FILL, true, false);
		gdButton.horizontalIndent = 5;
		showSentButton.setLayoutData(gdButton);
		showSentButton.setText("Show sent frames");
		showSentButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		showSentButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				allSentButton.setEnabled(showSentButton.getSelection());
				sentModulesButton.setEnabled(showSentButton.getSelection());
				sentDeviceList.setEnabled(showSentButton.getSelection() && !allSentButton.getSelection());
			}
		});
		
		allSentButton = new Button(sentGroup, SWT.RADIO);
		gdButton = new GridData(SWT.FILL, SWT.FILL, true, false);
		gdButton.horizontalIndent = 15;
		allSentButton.setLayoutData(gdButton);
		allSentButton.setText("All sent frames");
		allSentButton.setSelection(true);
		allSentButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		allSentButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				sentDeviceList.setEnabled(!allSentButton.getSelection());
			}
		});
		
		sentModulesButton = new Button(sentGroup, SWT.RADIO);
		gdButton = new GridData(SWT.FILL, SWT.FILL, true, false);
		gdButton.horizontalIndent = 15;
		sentModulesButton.setLayoutData(gdButton);
		sentModulesButton.setText("Sent to the following radio modules:");
		sentModulesButton.setSelection(false);
		sentModulesButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		sentModulesButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				sentDeviceList.setEnabled(sentModulesButton.getSelection());
			}
		});
		
		sentDeviceList = new MACAddressListControl(sentGroup, xbeeDevice);
		gdButton = new GridData(SWT.FILL, SWT.FILL, true, false);
		gdButton.horizontalIndent = 30;
		gdButton.heightHint = 110;
		sentDeviceList.setLayoutData(gdButton);
		sentDeviceList.setEnabled(false);
		
		// Populate values.
		populateFromConfiguration();
		
		// populateFromConfiguration must run after all widgets exist, since it writes into each of
		// them.
		return parent;
	}
	
	/**
	 * Populates the dialog components with the values configured by the user.
	 */
	private void populateFromConfiguration() {
		
		// A null configuration becomes a default one here, so OK never writes into null.
		if (filterConfiguration == null)
			filterConfiguration = new FramesFilterConfiguration();
		
		// Received ======
		showReceivedButton.setSelection(filterConfiguration.getFilterReceived());
		// The two radios get opposite values from one flag, so exactly one is selected; both stay
		// disabled when received frames are hidden.
		allReceivedButton.setSelection(filterConfiguration.getFilterAllReceived());
		allReceivedButton.setEnabled(filterConfiguration.getFilterReceived());
		receivedModulesButton.setSelection(!filterConfiguration.getFilterAllReceived());
		receivedModulesButton.setEnabled(filterConfiguration.getFilterReceived());
		// Same rule as the show-checkbox listener: enabled only if received frames are shown and
		// not all of them are wanted.
		receivedDeviceList.setEnabled(!filterConfiguration.getFilterAllReceived() && filterConfiguration.getFilterReceived());
		// Addresses are appended, so the list starts with only the configured sources.
		for (XBee64BitAddress address: filterConfiguration.getSourceAddresses())
			receivedDeviceList.addItem(address);
		
		// Sent ======
		showSentButton.setSelection(filterConfiguration.getFilterSent());
		allSentButton.setSelection(filterConfiguration.getFilterAllSent());
		allSentButton.setEnabled(filterConfiguration.getFilterSent());
		sentModulesButton.setSelection(!filterConfiguration.getFilterAllSent());
		sentModulesButton.setEnabled(filterConfiguration.getFilterSent());
		sentDeviceList.setEnabled(!filterConfiguration.getFilterAllSent() && filterConfiguration.getFilterSent());
		// Sent addresses fill the sent list the same way; frame types named in the configuration
		// are then checked, others keep the list's initial state.
		for (XBee64BitAddress address: filterConfiguration.getDestinationAddresses())
			sentDeviceList.addItem(address);
		
		// Frame Types ======
		for (XBeeAPIType type: filterConfiguration.getFrameTypes())
			frameTypeList.checkItem(type);
	}
	
	/**
	 * Returns the frames filter configuration.
	 * 
	 * @return The configured frames filter configuration.
	 */
	public FramesFilterConfiguration getFramesFilterConfiguration() {
		// Holds the user's choices only after OK; before that it still holds the values passed in.
		return filterConfiguration;
	}
	
	/**
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	protected void createButtonsForButtonBar(Composite parent) { 
		// Create the "Load Defaults" button.
		final Button loadDefaultsButton = createButton(parent, 99, "Load Defaults", false);
		// 99 is the id passed to createButton for this button and the case buttonPressed matches
		// to restore defaults.
		loadDefaultsButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		// Create the "OK" button.
		final Button okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		okButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		// Create the "Cancel" button.
		final Button cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		cancelButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		// Lay out the dialog again shortly after the buttons are created,
		// performing the layout on a separate thread.
		Thread refresher = new Thread() {
			// The runnable is queued with syncExec so the layout call runs on the display thread;
			// this thread only waits until it has run.
			public void run() {
				// Get the standard SWT display and execute this in a thread safe manner.
				XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
					// The 50 ms sleep runs on the display thread itself, briefly pausing the UI
					// before the layout.
					public void run() {
						try {
							// An interrupt just cuts the wait short; the layout still happens.
							Thread.sleep(50);
						} catch (InterruptedException e) {}
						// Lay out the composite.
						((Composite)getDialogArea()).getParent().layout();
					}
				});
			}
		};
		// Start the thread.
		refresher.start();
	}
	
	/**
	 * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
	 */
	protected void buttonPressed(int buttonId) {
		// Only OK and the defaults id get special handling; Cancel falls through to the inherited
		// handling.
		switch (buttonId) {
		case IDialogConstants.OK_ID:
			// Save received frames configuration.
			filterConfiguration.setFilterReceived(showReceivedButton.getSelection());
			// The three received values are read straight from the widgets, so a disabled radio or
			// list keeps whatever it last held.
			filterConfiguration.setFilterAllReceived(allReceivedButton.getSelection());
			// The address list is saved even when "all" is selected, so addresses survive being
			// switched off.
			filterConfiguration.setSourceAddresses(receivedDeviceList.getItems());
			
			// Save sent frames configuration.
			filterConfiguration.setFilterSent(showSentButton.getSelection());
			filterConfiguration.setFilterAllSent(allSentButton.getSelection());
			filterConfiguration.setDestinationAddresses(sentDeviceList.getItems());
			
			// Save frame types configuration.
			filterConfiguration.setFrameTypes(frameTypeList.getCheckedItems());
			// The inherited handler then closes the dialog for OK, after this save.
			break;
		// Restores defaults in the widgets only; nothing reaches the configuration until OK, and
		// the dialog stays open.
		case 99:
			// Restore default received frames configuration.
			showReceivedButton.setSelection(true);
			// Default state: frames shown, "all" selected, radios enabled, list disabled and
			// emptied.
			allReceivedButton.setSelection(true);
			allReceivedButton.setEnabled(true);
			receivedModulesButton.setSelection(false);
			receivedModulesButton.setEnabled(true);
			receivedDeviceList.setEnabled(false);
			// The address list is emptied here, so pressing OK afterwards saves empty source and
			// destination lists.
			receivedDeviceList.clearList();
			
			// Restore default sent frames configuration.
			showSentButton.setSelection(true);
			allSentButton.setSelection(true);
			allSentButton.setEnabled(true);
			sentModulesButton.setSelection(false);
			sentModulesButton.setEnabled(true);
			sentDeviceList.setEnabled(false);
			sentDeviceList.clearList();
			
			// Restore default frame types configuration.
			frameTypeList.checkAll();
			// Every frame type is checked except INVALID, which is unchecked after checkAll.
			frameTypeList.uncheckItem(XBeeAPIType.INVALID);
			break;
		}
		
		// Called for every id so the inherited Dialog behaviour (close on OK or Cancel) still
		// applies.
		super.buttonPressed(buttonId);
	}
	
	@Override
	protected int getDialogMode() {
		// Width and height match the minimum shell size set in configureShell.
		return 1;
	}
	
	@Override
	protected int getDialogWidth() {
		return 700;
	}
	
	@Override
	protected int getDialogHeight() {
		return 600;
	}
}
