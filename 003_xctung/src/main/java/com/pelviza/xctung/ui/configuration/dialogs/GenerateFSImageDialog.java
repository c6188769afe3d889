package com.pelviza.xctung.ui.configuration.dialogs;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.utils.ECDSAUtils;

import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog that prompts the user for the 
 * necessary parameters to generate a signed file system image.
 * 
 */
public class GenerateFSImageDialog extends MessageDialog{

	/**
	 * Appended to the default save name on non-Windows hosts, and used to strip a doubled suffix
	 * when Save is pressed.
	 */
	public static final String EXTENSION_FS_OTA = ".fs.ota";
	
	public static final String FILTER_FS_OTA = "*" + EXTENSION_FS_OTA;
	
	// Contains a valid private key object
	private PrivateKey privateKey;

	// Path to the resulting FS OTA image.
	String selectedOTAFilePath;

	//that contains the key to generate a signed filesystem image
	File keyFile;

	// Controls
	Text keyFileText;
	private Button browseButton;
	private Button saveButton;

	/**
	 * Instantiates a GenerateFSImageDialog.
	 * 
	 * @param parentShell {@link Shell} Parent shell for this dialog..
	 * @param dialogTitleImage {@link Image} to show on the dialog title.
	 * @param dialogType A constant value between MessageDialog.CONFIRM, MessageDialog.ERROR, 
	 * MessageDialog.INFORMATION, MessageDialog.NONE, MessageDialog.QUESTION,MessageDialog.QUESTION_WITH_CANCEL,
	 * MessageDialog.WARNING
	 * @param defaultButton The zero based index of the button that has to be selected by default.
	 */
	public GenerateFSImageDialog(Shell parentShell, Image dialogTitleImage, int dialogType, int defaultButton){
		// No stock button labels are given; the whole button bar is built by the
		// createButtonsForButtonBar override below.
		super(parentShell,
				"Generate a signed file system image",
				dialogTitleImage,
				"In order to generate a signed file system image, " +
						"you need to provide a valid private key to sign the image with.\n\n" +
						"Note that this image can only be used to update the file system of remote devices.",
						dialogType,
						defaultButton,
				new String[0]);
	}

	/**
	 * Creates the components of this dialog.
	 * 
	 * @param parent The parent {@link Composite} of this dialog.
	 * @return The parent {@link Composite} with every control added.
	 */
	protected Control createCustomArea(Composite parent) {

		//Panel with form displayed in Dialog's body
		Composite contentComposite = new Composite(parent, SWT.NONE);
		GridLayout compositeLayout = new GridLayout(1, false);
		compositeLayout.marginWidth = 20;
		compositeLayout.marginHeight = 10;
		contentComposite.setLayout(compositeLayout);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		contentComposite.setLayoutData(gridData);

		//header bar
		Composite headerContantComposite = new Composite(contentComposite, SWT.NONE);
		compositeLayout = new GridLayout(1, false);
		compositeLayout.marginWidth = 0;
		compositeLayout.marginHeight = 0;
		headerContantComposite.setLayout(compositeLayout);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		headerContantComposite.setLayoutData(gridData);

		Label lblSelectKey = new Label(headerContantComposite, SWT.NONE);
		lblSelectKey.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		lblSelectKey.setText("Private Key file:");

		//private key file subform
		Composite consoleSelectionComposite = new Composite(contentComposite, SWT.NONE);
		compositeLayout = new GridLayout(2, false);
		compositeLayout.marginHeight = 5;
		compositeLayout.marginWidth = 0;
		consoleSelectionComposite.setLayout(compositeLayout);
		consoleSelectionComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// Read-only, so the path only changes through Browse or the generate link, and both go
		// through refreshKeyFileState.
		keyFileText = new Text(consoleSelectionComposite, SWT.BORDER | SWT.READ_ONLY);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		keyFileText.setLayoutData(gridData);

		// Button to open file browser
		browseButton = new Button(consoleSelectionComposite, SWT.PUSH);
		browseButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		browseButton.setText("Browse...");
		browseButton.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			public void widgetSelected(SelectionEvent event) {
				FileDialog fdlg = new FileDialog(XctungPlugin.getStandardDisplay().getActiveShell());
				fdlg.setText("Select the private key (PEM) file to load.");
				fdlg.setFilterExtensions(new String[] { "*.pem" });
				String fn = fdlg.open();

				// User selected cancel
				if(fn == null)
					return;
				// Selected filename does not have the appropriate file extension
				if (!fn.endsWith(".pem")) {
					XctungPlugin.openError("Could not load PEM file contents", 
							"Selected file is not a valid PEM file.");
					return;
				}

				// refreshKeyFileState parses this file and clears the path field if no key can be
				// read from it.
				keyFile = new File(fn);

				refreshKeyFileState();

			}
		});

		Composite generateKeysComposite = new Composite(contentComposite, SWT.NONE);
		compositeLayout = new GridLayout(1, false);
		compositeLayout.marginWidth = 0;
		compositeLayout.marginHeight = 0;
		generateKeysComposite.setLayout(compositeLayout);
		generateKeysComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));	

		/*
		 * Link to optionally generate keys using the "Generate keys" dialog
		 */
		Link lnkGenerateNewKeys = new Link(generateKeysComposite,SWT.NONE);
		lnkGenerateNewKeys.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
		lnkGenerateNewKeys.setText("Don't have keys? <a>Generate them here</a>.");
		lnkGenerateNewKeys.setFont(FontsPalette.FONT_STANDARD.getFont());
		lnkGenerateNewKeys.addSelectionListener(new SelectionAdapter(){
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			public void widgetSelected(SelectionEvent event) {
				GenerateFSKeysDialog generateKeysDialog = new GenerateFSKeysDialog(XctungPlugin.getStandardDisplay().getActiveShell());
				// Only an OK result replaces keyFile; otherwise the previously chosen file, if
				// any, stays in place.
				if(generateKeysDialog.open() != OK)
					return;
				keyFile = generateKeysDialog.getPrivateKeyPEMFile();
				if(keyFile != null){
					// An empty path field means no key is loaded, so the new key goes in without
					// asking.
					boolean canLoad = keyFileText == null || keyFileText.getText().isEmpty();
					if(canLoad || 
							XctungPlugin.openQuestion("Private key will be replaced", 
									"The private key that you had previously loaded will be replaced by the new one you generated." +
											"\n\n" +
											"Do you want to replace it?"))
					refreshKeyFileState();
				}
			}
		});
		
		parent.forceFocus();

		return contentComposite;
	}

	/**
	 * Dialog.createButton adds its own grid column for Cancel, but Save is built directly, so its
	 * column is added by hand here.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		((GridLayout) parent.getLayout()).marginHeight = 10;
		((GridLayout) parent.getLayout()).numColumns++;

		saveButton = new Button(parent,SWT.PUSH);	
		saveButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		saveButton.setText("Save");
		saveButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		// Save stays disabled until refreshKeyFileState has a loaded key to show.
		saveButton.setEnabled(false);
		saveButton.addSelectionListener(new SelectionListener(){
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			public void widgetSelected(SelectionEvent e) {
				// A null path means the save dialog was cancelled; this dialog stays open.
				selectedOTAFilePath = getDestinationFilePath();
				if(selectedOTAFilePath == null){
					return;
				}
				// Selected filename does not have the appropriate file extension
				if (!selectedOTAFilePath.endsWith(EXTENSION_FS_OTA)) {
					XctungPlugin.openError("Could not save file system image to a file",  
							String.format("Selected file is not a valid OTA file system image file (%s).", EXTENSION_FS_OTA));
					selectedOTAFilePath = null;
					return;
				}
				// For example, "file_system_image.fs.ota.fs.ota" (31 chars) loses 7 chars and
				// becomes "file_system_image.fs.ota".
				if(selectedOTAFilePath.endsWith(EXTENSION_FS_OTA + EXTENSION_FS_OTA)){
					// Remove the duplicated extension, e.g. "file_system_image.fs.ota.fs.ota"
					selectedOTAFilePath = selectedOTAFilePath.substring(0, selectedOTAFilePath.length() - 
							EXTENSION_FS_OTA.length());
				}
				// Callers read getSelectedOTAFilePath and getPrivateKey once the dialog has
				// closed.
				close();
			}
		});
		//Allow to specify a text for cancel, special operation
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Returns the generated private key.
	 * 
	 * @return The generated private key.
	 */
	public PrivateKey getPrivateKey() {
		// null until a key file loads; a later failed load sets it back to null.
		return this.privateKey;
	}

	/**
	 * Returns the selected output path for file system image.
	 *
	 * @return The selected path for the file system image.
	 */
	public String getSelectedOTAFilePath() {
		// null if Save was never pressed or its file dialog was last cancelled.
		return this.selectedOTAFilePath;
	}

	/**
	 * Returns the chosen path, or null if the user cancels.
	 */
	protected String getDestinationFilePath(){
		//Let the user select a file to store the device "file system"
		FileDialog fdlg = new FileDialog(XctungPlugin.getStandardDisplay().getActiveShell(), SWT.SAVE);
		//Allow overwrite
		fdlg.setOverwrite(true);
		fdlg.setText("Select the destination file to store the file system image.");
		fdlg.setFilterExtensions(new String[] { FILTER_FS_OTA });
		if(XctungPlugin.isWindows()){
			// On Windows the default file name has no extension
			fdlg.setFileName("file_system_image");
		}
		else{
			fdlg.setFileName("file_system_image" + EXTENSION_FS_OTA);
		}	
		return fdlg.open();
	}

	/**
	 * Loads the selected key file and updates the key file text and the save button state.
	 */
	final void refreshKeyFileState() {
		// Must run before the text update: the path is shown only if this load produced a key.
		loadPrivateKey(this.keyFile);

		// Check the load key state
		if(privateKey == null || privateKey.equals(""))
			keyFileText.setText("");
		else {
			keyFileText.setText(this.keyFile.getAbsolutePath());
		}

		// Follows the text field, which is empty exactly when no key is loaded.
		saveButton.setEnabled(keyFileText != null && !keyFileText.getText().isEmpty());

	}

	/**
	 * Loads the content of a specified file as the private key PEM file
	 * 
	 * @param file {@link File} with the private key PEM file content.
	 */
	private void loadPrivateKey(File file){
		PrivateKey privKey = null;
		// An IOException is only logged and then falls through to the same error dialog as an
		// unreadable key.
		try {
			privKey = ECDSAUtils.getPrivateKeyFromFile(file);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (privKey == null || privKey.equals("")) {
			XctungPlugin.openError("Could not load private key", 
					"This is not a valid private key. Please, verify the contents of the selected PEM file are correct.");
			// A failed load discards any previously loaded key instead of keeping it.
			this.privateKey = null;
		}
		else this.privateKey = privKey;

	}
}
