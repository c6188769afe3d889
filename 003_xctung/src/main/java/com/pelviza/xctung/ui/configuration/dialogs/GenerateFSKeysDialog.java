package com.pelviza.xctung.ui.configuration.dialogs;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.utils.ECDSAUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.KeyPair;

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
 * Dialog that generates a new ECDSA key pair for signing file system images
 * and saves it as two PEM files: the private key in the chosen file and the
 * public key beside it ({@code <name>_public.pem}).
 */
public class GenerateFSKeysDialog extends Dialog {

	// Constants.
	private static final String TITLE = "Generate file system keys";
	private static final String SUFFIX_PUBLIC = "_public";

	// Variables.
	private Text privateKeyText;
	private File privateKeyFile;

	/**
	 * Creates the dialog.
	 * 
	 * @param parentShell The parent shell.
	 */
	public GenerateFSKeysDialog(Shell parentShell) {
		super(parentShell);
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
		label.setText("Private key file (the public key is saved beside it):");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		privateKeyText = new Text(composite, SWT.BORDER);
		GridData textData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		textData.widthHint = 350;
		privateKeyText.setLayoutData(textData);
		Button browseButton = new Button(composite, SWT.PUSH);
		browseButton.setText("Browse...");
		browseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog fileDialog = new FileDialog(getShell(), SWT.SAVE);
				fileDialog.setFilterExtensions(new String[] { ECDSAUtils.FILTER_PEM });
				String path = fileDialog.open();
				if (path != null)
					privateKeyText.setText(path);
			}
		});
		return composite;
	}

	@Override
	protected void okPressed() {
		String path = privateKeyText.getText().trim();
		if (path.isEmpty()) {
			XctungPlugin.openError(TITLE, "Select the file where the private key is saved.");
			return;
		}
		File[] files = getKeyFiles(path);
		KeyPair keys = ECDSAUtils.generateKeys();
		try {
			ECDSAUtils.writePrivateKeyToPEMFile(keys.getPrivate(), files[0]);
			ECDSAUtils.writePublicKeyToPEMFile(keys.getPublic(), files[1]);
		} catch (FileNotFoundException e) {
			XctungPlugin.openError(TITLE, "Could not save the keys: " + e.getMessage());
			return;
		}
		privateKeyFile = files[0];
		super.okPressed();
	}

	/**
	 * Returns the private and the public key files for the given path.
	 * 
	 * @param path The path of the private key file, with or without extension.
	 * @return The private key file and the public key file.
	 */
	private static File[] getKeyFiles(String path) {
		String base = path.endsWith(ECDSAUtils.EXTENSION_PEM) ? path.substring(0, path.length() - ECDSAUtils.EXTENSION_PEM.length()) : path;
		return new File[] { new File(base + ECDSAUtils.EXTENSION_PEM), new File(base + SUFFIX_PUBLIC + ECDSAUtils.EXTENSION_PEM) };
	}

	/**
	 * Returns the PEM file of the generated private key.
	 * 
	 * @return The private key file, {@code null} if no keys were generated.
	 */
	public File getPrivateKeyPEMFile() {
		return privateKeyFile;
	}
}
