package com.pelviza.xctung.ui.configuration.dialogs;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.utils.ECDSAUtils;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.ui.operations.XBeeConfigurationUI;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog to view or configure the file system public key setting (FK) with
 * the public key of a PEM file.
 */
public class FileSystemPublicKeyConfigDialog extends Dialog {

	// Constants.
	public static final String AT_COMMAND_PUBLIC_KEY = "FK";

	private static final String TITLE = "File System Public Key Configuration";
	private static final String ERROR_TITLE_INVALID_KEY = "Invalid public key";

	// Variables.
	private XBeeDevice device;
	private XBeeFirmware firmware;
	private boolean readOnlyMode;

	private String initialValue;
	private String publicKey;

	private Text publicKeyText;

	/**
	 * Creates the dialog for the FK setting of the given firmware.
	 * 
	 * @param parentShell The parent shell.
	 * @param device The device whose setting is configured ({@code null} in the firmware explorer).
	 * @param firmware The firmware holding the FK setting.
	 * @param readOnlyMode {@code true} to only show the key.
	 */
	public FileSystemPublicKeyConfigDialog(Shell parentShell, XBeeDevice device, XBeeFirmware firmware, boolean readOnlyMode) {
		super(parentShell);
		this.device = device;
		this.firmware = firmware;
		this.readOnlyMode = readOnlyMode;
		initialValue = getSetting().getCurrentValue();
		publicKey = initialValue;
	}

	/**
	 * Returns the FK setting of the firmware.
	 */
	private AbstractXBeeSetting getSetting() {
		return firmware.getAtSetting(AT_COMMAND_PUBLIC_KEY);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(TITLE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new GridLayout(2, false));
		Label label = new Label(composite, SWT.NONE);
		label.setText(readOnlyMode ? "File system public key:" : "Select the PEM file with the file system public key:");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		publicKeyText = new Text(composite, SWT.BORDER | SWT.READ_ONLY | SWT.MULTI | SWT.WRAP);
		GridData textData = new GridData(SWT.FILL, SWT.FILL, true, true);
		textData.widthHint = 400;
		textData.heightHint = 60;
		publicKeyText.setLayoutData(textData);
		publicKeyText.setText(publicKey == null ? "" : publicKey);
		Button browseButton = new Button(composite, SWT.PUSH);
		browseButton.setText("Browse...");
		browseButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		browseButton.setEnabled(!readOnlyMode);
		browseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
				fileDialog.setFilterExtensions(new String[] { ECDSAUtils.FILTER_PEM });
				String path = fileDialog.open();
				if (path == null)
					return;
				String key = readPublicKey(new File(path));
				if (key == null) {
					XctungPlugin.openError(ERROR_TITLE_INVALID_KEY, "The file does not hold a valid public key.");
					return;
				}
				publicKey = key;
				publicKeyText.setText(key);
			}
		});
		return composite;
	}

	/**
	 * Reads the public key of the given PEM file as the hex value of the FK
	 * setting.
	 * 
	 * @param file The PEM file.
	 * @return The key in hex, {@code null} if the file holds no valid key.
	 */
	public static String readPublicKey(File file) {
		try {
			return ECDSAUtils.getPublicKeyInHex(ECDSAUtils.getPublicKeyFromFile(file));
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	@Override
	protected void okPressed() {
		if (!readOnlyMode && publicKey != null) {
			ArrayList<AbstractXBeeSetting> settings = new ArrayList<AbstractXBeeSetting>();
			settings.add(getSetting());
			getSetting().setCurrentValue(publicKey);
			// As the other special functions, the key is written to the device at once; with no
			// device only the firmware setting changes. The dialog stays open if the write fails.
			if (device != null && !XBeeConfigurationUI.writeSettings(device, settings, true, false)) {
				getSetting().setCurrentValue(initialValue);
				return;
			}
		}
		super.okPressed();
	}

	/**
	 * Returns whether the dialog changed the FK setting.
	 * 
	 * @return {@code true} if the setting has a new value.
	 */
	public boolean settingChanged() {
		String current = getSetting().getCurrentValue();
		return current != null && !current.equals(initialValue);
	}

	/**
	 * Reads the file system public key of the given remote device through
	 * its local device.
	 * 
	 * @param device The remote device.
	 * @return The key in hex, {@code null} if it could not be read.
	 */
	public static String readRemotePublicKey(XBeeDevice device) {
		XBeeDevice localDevice = (XBeeDevice) device.getXBeeInterface();
		// The local device is opened for the read only, as the other remote operations do.
		String connectionID = String.format("Read public key of %s", device.get64bitAddress());
		try {
			XBeeAddon.getXBeeConnectionsManager().connectDevice(localDevice, connectionID);
			return localDevice.readRemoteParameter(AT_COMMAND_PUBLIC_KEY, device.get64bitAddress());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			XBeeAddon.getXBeeConnectionsManager().disconnectDevice(localDevice, connectionID, false);
		}
	}
}
