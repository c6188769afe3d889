/*
 * Lets the user pick a 64-bit address for a device, either from the remote devices registered for
 * a given local device or by typing it as hex. createDialogArea builds the radios, combo, text
 * field and a hidden error row. JFace then calls createButtonsForButtonBar, which creates the Add
 * button and sets the starting mode from how many remotes the manager reports. Each widget
 * listener runs the same check and updates the shared fields otherSelected, macValue and
 * selectedDevice. getMACAddress reads those fields once the dialog is done.
 */
package com.pelviza.xctung.dialogs;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.managers.XBeeDevicesManager;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class MACAddressDialog extends Dialog {

	Composite errorArea;
	Button addButton;
	
	Button remoteRadio;
	Button otherRadio;
	/**
	 * True means the typed address is used, false means the combo's device is used. Both radio
	 * listeners and createButtonsForButtonBar set it, and getMACAddress reads it.
	 */
	boolean otherSelected = true;
	
	Text macText;
	/**
	 * The typed text with every ':', ' ' and '-' removed, so "00:13:A2:00-40 0A 0B 0C" becomes
	 * "0013A200400A0B0C". It stays null until the text field is first modified.
	 */
	String macValue;
	CLabel errorMessage;
	private Label errorIcon;
	
	Combo remoteCombo;
	private XBeeDevice localDevice;
	/**
	 * The device stored as combo data under the selected entry's display string.
	 */
	XBeeDevice selectedDevice;
	
	private XBeeDevicesManager devicesManager;

	/**
	 * Class constructor. Instantiates a new {@code MACAddressDialog}.
	 * 
	 * @param shell The parent shell of the dialog.
	 * @param localDevice XBee local device. All registered remotes will be included in the list.
	 */
	public MACAddressDialog(Shell shell, XBeeDevice localDevice) {
		super(shell);
		this.localDevice = localDevice;
		// The manager is queried for the local device's remotes only in createButtonsForButtonBar,
		// once the widgets exist.
		this.devicesManager = XctungPlugin.getDefault().getXBeeDevicesManager();
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// Configure and center dialog in the screen.
		UIComponentsPlugin.centerAndResizeDialog(XctungPlugin.getStandardDisplay().getActiveShell(), shell, 400, 180);
		// Set dialog title.
		shell.setText("Add MAC address");
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// Main composite.
		Composite composite = new Composite(parent, SWT.NONE);
		// A single column stacks the prompt, the radio/input grid and the error row vertically.
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 8;
		gridLayout.marginHeight = 8;
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Text label.
		Label label = new Label(composite, SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		label.setText("Enter the MAC address value of the device");
		label.setFont(FontsPalette.FONT_STANDARD.getFont());

		// Radios composite.
		Composite radiosComposite = new Composite(composite, SWT.NONE);
		// Two columns pair each radio with its input: the remote radio with the combo, and the
		// other radio with the text field.
		GridLayout radiosLayout = new GridLayout(2, false);
		radiosLayout.marginHeight = 0;
		radiosLayout.marginWidth = 0;
		radiosComposite.setLayout(radiosLayout);
		radiosComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		remoteRadio = new Button(radiosComposite, SWT.RADIO);
		GridData remoteRadioData = new GridData(SWT.FILL, SWT.FILL, false, false);
		remoteRadio.setLayoutData(remoteRadioData);
		remoteRadio.setText("Use remote device");
		remoteRadio.setFont(FontsPalette.FONT_STANDARD.getFont());
		remoteRadio.addSelectionListener(new SelectionAdapter() {
			@SuppressWarnings("unused")
			public void widgetSelected(SelectionEvent e) {
				// Keeps the combo and text field enabled opposite to each other, and mirrors the
				// choice into otherSelected so getMACAddress follows the visible mode.
				remoteCombo.setEnabled(remoteRadio.getSelection());
				otherRadio.setSelection(!remoteRadio.getSelection());
				macText.setEnabled(!remoteRadio.getSelection());
				otherSelected = !remoteRadio.getSelection();
				// The address is checked only in typed mode. Switching to remote mode hides any
				// error and enables Add, whatever the text holds.
				if (otherRadio.getSelection()) {
					if (macValue == null || macValue.length() == 0 || macValue.trim().equals("")) {
						addButton.setEnabled(false);
						errorMessage.setText("The MAC address cannot be empty.");
						errorArea.setVisible(true);
						errorArea.layout();
						return;
					} else if (!Pattern.matches("[0-9a-fA-F]{16}", macValue)) {
						addButton.setEnabled(false);
						errorMessage.setText("The entered MAC address is not valid.");
						errorArea.setVisible(true);
						errorArea.layout();
						return;
					}
				}
				// Reached in remote mode or with a valid typed address. Calling layout lets the
				// composite redraw after its visibility changes.
				errorArea.setVisible(false);
				errorArea.layout();
				addButton.setEnabled(true);
			}
		});

		remoteCombo = new Combo(radiosComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData remoteComboData = new GridData(SWT.FILL, SWT.FILL, true, false);
		remoteCombo.setLayoutData(remoteComboData);
		remoteCombo.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		remoteCombo.setFont(FontsPalette.FONT_STANDARD.getFont());
		remoteCombo.addSelectionListener(new SelectionAdapter() {
			@SuppressWarnings("unused")
			public void widgetSelected(SelectionEvent e) {
				// Finds the device object through the display string used as the data key when the
				// combo was filled.
				selectedDevice = (XBeeDevice) remoteCombo.getData(remoteCombo.getText());
				if (otherRadio.getSelection()) {
					if (macValue == null || macValue.length() == 0 || macValue.trim().equals("")) {
						addButton.setEnabled(false);
						errorMessage.setText("The MAC address cannot be empty.");
						errorArea.setVisible(true);
						errorArea.layout();
						return;
					} else if (!Pattern.matches("[0-9a-fA-F]{16}", macValue)) {
						addButton.setEnabled(false);
						errorMessage.setText("The entered MAC address is not valid.");
						errorArea.setVisible(true);
						errorArea.layout();
						return;
					}
				}
				errorArea.setVisible(false);
				errorArea.layout();
				addButton.setEnabled(true);
			}
		});

		// "Other MAC address" radio.
		otherRadio = new Button(radiosComposite, SWT.RADIO);
		GridData otherRadioData = new GridData(SWT.FILL, SWT.FILL, false, false);
		otherRadio.setLayoutData(otherRadioData);
		otherRadio.setText("Other MAC address");
		otherRadio.setFont(FontsPalette.FONT_STANDARD.getFont());
		otherRadio.addSelectionListener(new SelectionAdapter() {
			@SuppressWarnings("unused")
			public void widgetSelected(SelectionEvent e) {
				// Mirror of the remote radio listener: selecting this radio clears the remote one
				// and swaps which input is enabled.
				remoteRadio.setSelection(!otherRadio.getSelection());
				remoteCombo.setEnabled(!otherRadio.getSelection());
				macText.setEnabled(otherRadio.getSelection());
				otherSelected = otherRadio.getSelection();
				if (otherRadio.getSelection()) {
					if (macValue == null || macValue.length() == 0 || macValue.trim().equals("")) {
						addButton.setEnabled(false);
						errorMessage.setText("The MAC address cannot be empty.");
						errorArea.setVisible(true);
						errorArea.layout();
						return;
					} else if (!Pattern.matches("[0-9a-fA-F]{16}", macValue)) {
						addButton.setEnabled(false);
						errorMessage.setText("The entered MAC address is not valid.");
						errorArea.setVisible(true);
						errorArea.layout();
						return;
					}
				}
				errorArea.setVisible(false);
				errorArea.layout();
				addButton.setEnabled(true);
			}
		});
		// MAC address text.
		macText = new Text(radiosComposite, SWT.BORDER);
		GridData macData = new GridData(SWT.FILL, SWT.FILL, true, false);
		macText.setLayoutData(macData);
		macText.setFont(FontsPalette.FONT_STANDARD.getFont());
		macText.addModifyListener(new ModifyListener() {
			@SuppressWarnings("unused")
			public void modifyText(ModifyEvent arg0) {
				// Normalizes before validating, so separators typed between byte pairs do not
				// count toward the 16-digit length.
				macValue = macText.getText().replace(":", "").replace(" ", "").replace("-", "");
				// The modify listener fires in both modes, but errors are reported only while
				// typed mode is selected.
				if (otherRadio.getSelection()) {
					if (macValue == null || macValue.length() == 0 || macValue.trim().equals("")) {
						addButton.setEnabled(false);
						errorMessage.setText("The MAC address cannot be empty.");
						errorArea.setVisible(true);
						errorArea.layout();
						return;
					} else if (!Pattern.matches("[0-9a-fA-F]{16}", macValue)) {
						addButton.setEnabled(false);
						errorMessage.setText("The entered MAC address is not valid.");
						errorArea.setVisible(true);
						errorArea.layout();
						return;
					}
				}
				errorArea.setVisible(false);
				errorArea.layout();
				addButton.setEnabled(true);
			}
		});
		
		// Error composite.
		errorArea = new Composite(composite, SWT.NONE);
		GridLayout errorLayout = new GridLayout(2, false);
		errorLayout.marginHeight = 0;
		errorLayout.marginWidth = 0;
		errorArea.setLayout(errorLayout);
		GridData errorData = new GridData(SWT.FILL, SWT.FILL, true, false);
		errorArea.setLayoutData(errorData);
		// The error row starts hidden. Only the listeners above show it, so no error appears until
		// the user edits or toggles something.
		errorArea.setVisible(false);
		
		errorIcon = new Label(errorArea, SWT.NONE);
		GridData iconData = new GridData(SWT.FILL, SWT.CENTER, false, true);
		iconData.heightHint = 20;
		errorIcon.setLayoutData(iconData);
		errorIcon.setImage(ImagesPalette.OBJ_16_ERROR.getImage());
		
		errorMessage = new CLabel(errorArea, SWT.NONE);
		GridData messageData = new GridData(SWT.FILL, SWT.CENTER, true, true);
		messageData.verticalIndent = 2;
		errorMessage.setLayoutData(messageData);
		errorMessage.setMargins(0, 0, 0, 0);
		errorMessage.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		errorMessage.setForeground(ColorsPalette.COLOR_DARK_RED.getColor());
		errorMessage.setText("");
		// This later setFont replaces the bold font set above, so the message is shown in the
		// standard font.
		errorMessage.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		return composite;
	}
	
	/**
	 * Returns the MAC address value of the selected or entered option.
	 * 
	 * @return The selected or entered MAC address, {@code null} if remote dialog selected and 
	 *         no remotes.
	 */
	public XBee64BitAddress getMACAddress() {
		// Reads only the stored fields, so it can be called after the dialog's widgets are gone.
		// It returns null in typed mode when nothing was ever typed, and in remote mode when no
		// device was selected. The typed value is not checked again here. Invalid input is held
		// back only by the disabled Add button.
		if (otherSelected && macValue != null)
			return new XBee64BitAddress(macValue);
		else if (!otherSelected && selectedDevice != null)
			return selectedDevice.get64bitAddress();
		
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The Add button is created here, after the dialog area, so the listeners there can use
		// addButton only on user events that come later.
		addButton = createButton(parent, IDialogConstants.OK_ID, "Add", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		// Update UI items.
		if (localDevice != null && 
				devicesManager.getRemoteXBeeDevices(localDevice) != null 
				&& devicesManager.getRemoteXBeeDevices(localDevice).size() > 0) {
			// Remote mode is the default only when the local device exists and has at least one
			// remote.
			remoteRadio.setSelection(true);
			otherRadio.setSelection(false);
			remoteCombo.setEnabled(true);
			macText.setEnabled(false);
			otherSelected = false;
			// Each remote is stored as combo data under its "address - node identifier" string, so
			// the selection listener can map text back to a device.
			for (XBeeDevice device : devicesManager.getRemoteXBeeDevices(localDevice)) {
				String deviceString = device.getAddressString() + " - " + device.getNodeIdentifier();
				remoteCombo.setData(deviceString, device);
				remoteCombo.add(deviceString);
			}
			// Selecting the first entry in code raises no selection event, so selectedDevice is
			// set directly here.
			remoteCombo.select(0);
			selectedDevice = (XBeeDevice) remoteCombo.getData(remoteCombo.getText());
		} else {
			// With no remotes, the remote radio is also disabled, which forces typed mode.
			remoteRadio.setSelection(false);
			remoteRadio.setEnabled(false);
			otherRadio.setSelection(true);
			remoteCombo.setEnabled(false);
			macText.setEnabled(true);
			otherSelected = true;
		}
		// Add starts enabled only in remote mode. In typed mode the text field starts empty, so
		// Add stays disabled until a valid address is typed.
		if (remoteRadio.getSelection())
			addButton.setEnabled(true);
		else
			addButton.setEnabled(false);
	}
}
