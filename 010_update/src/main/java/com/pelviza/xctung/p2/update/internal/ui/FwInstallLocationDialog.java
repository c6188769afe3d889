/*
 * Shows a modal dialog with three firmware-library update choices: fetch new firmware, install a
 * legacy package, or install a local zip file. The two radio listeners and the path field's modify
 * listener copy the user's choice into remoteLocationSelected, legacyLocationSelected and
 * localPath, then call validate. validate shows an error text and enables the OK button only when
 * the chosen action can run. After the dialog closes, callers read the result through the three
 * public getters.
 */
package com.pelviza.xctung.p2.update.internal.ui;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;

import java.io.File;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FwInstallLocationDialog extends Dialog {
	
	private static final String DIALOG_TITLE = "Update the Radio Firmware Library";

	private static final String LABEL_TEXT = "Select the firmware library update action to perform:";

	private static final String LATEST_TEXT = "&Look for and install new firmware";
	
	private static final String LEGACY_TEXT = "&Install legacy firmware package";
	
	private static final String LOCAL_TEXT = "&Install firmware from file";

	private static final String BROWSE_TEXT = "&Browse...";
	
	// Error message constants
	private static final String ERROR_LOCAL_FILE_UNSPECIFIED = "A local file path must be specified.";
	/**
	 * NLS.bind in validate puts the typed path in place of {0}.
	 */
	private static final String ERROR_FILE_DOES_NOT_EXIST = "{0} is not an existing file.";

	/**
	 * getLocalFilePath returns this marker instead of a path while the remote option is selected.
	 */
	protected static final String REMOTE_LOCATION = "REMOTE";
	
	private static final int DIALOG_WIDTH = 500;
	/**
	 * These set only the first size: shellActivated below resizes the shell to its preferred size
	 * each time it gains focus.
	 */
	private static final int DIALOG_HEIGHT = 240;
	
	// Widgets
	private Text fwFileField;
	private Button browseButton;
	private Button remoteButton;
	private Button legacyButton;
	
	private Text errorMessageText;
	
	// Variables
	private boolean remoteLocationSelected = true;

	/**
	 * Together with remoteLocationSelected this encodes the three choices, and both false means
	 * the local-file option. The field defaults select remote.
	 */
	private boolean legacyLocationSelected = false;

	/**
	 * Starts empty, so choosing the local option before typing makes validate report a missing
	 * path.
	 */
	private String localPath = ""; //$NON-NLS-1$
	
	/**
	 * Constructor.
	 * 
	 * @param parentShell the parent shell
	 */
	public FwInstallLocationDialog(Shell parentShell) {
		// Keeps the field defaults, so the remote option is preselected.
		super(parentShell);
	}

	/**
	 * Creates a new instance of {@code FwInstallLocationDialog}.
	 * 
	 * @param parentShell the parent shell
	 * @param selectLegacy {@code true} to pre-select the legacy option, {@code false}
	 *                     otherwise.
	 */
	public FwInstallLocationDialog(Shell parentShell, boolean selectLegacy) {
		super(parentShell);
		// One flag is always true and the other false after this, so this constructor preselects
		// either legacy or remote, never the local option.
		this.legacyLocationSelected = selectLegacy;
		remoteLocationSelected = !selectLegacy;
	}
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// Centres the dialog on the display's active shell at 500x240 pixels.
		UIComponentsPlugin.centerAndResizeDialog(XctungPlugin.getStandardDisplay().getActiveShell(), shell, DIALOG_WIDTH, DIALOG_HEIGHT);
		shell.setText(DIALOG_TITLE);
		setShellStyle(getShellStyle());
		shell.addShellListener(new ShellListener() {
			
			@Override
			public void shellIconified(ShellEvent e) {
				// Do nothing.
			}
			
			@Override
			public void shellDeiconified(ShellEvent e) {
				// Do nothing.
			}
			
			@Override
			public void shellDeactivated(ShellEvent e) {
				// Do nothing.
			}
			
			@Override
			public void shellClosed(ShellEvent e) {
				// Do nothing.
			}
			
			@Override
			public void shellActivated(ShellEvent e) {
				// Replaces the fixed size with the size the layout needs, so the shell follows its
				// contents.
				shell.setSize(shell.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			}
		});
	}
	
	/**
	 * Indicates whether the remote location of the firmware is selected.
	 * 
	 * @return {@code true} if remote location is selected, {@code false} otherwise.
	 */
	public boolean isRemoteLocationSelected() {
		return remoteLocationSelected;
	}

	public boolean isLegacyLocationSelected() {
		return legacyLocationSelected;
	}
	
	/**
	 * Returns the firmware file local path.
	 * 
	 * @return The local firmware file path or REMOTE LOCATION if the remote location is selected.
	 * 
	 * @see #REMOTE_LOCATION
	 */
	public String getLocalFilePath() {
		// Checks only the remote flag, so with legacy selected this still returns localPath.
		return isRemoteLocationSelected() ? REMOTE_LOCATION : localPath;
	}
	
	@Override
	protected boolean isResizable() {
		return false;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		
		// Composite
		Composite container = new Composite(parent, SWT.NONE);
		// Two columns: the path field and Browse share one row, and every other control spans both
		// columns.
		GridLayout containerLayout = new GridLayout(2, false);
		containerLayout.marginTop = 5;
		container.setLayout(containerLayout);
		GridData containerGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		container.setLayoutData(containerGD);
		
		Label headerLabel = new Label(container, SWT.LEFT);
		headerLabel.setText(LABEL_TEXT);
	    GridData headerLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
	    headerLayoutData.horizontalIndent = 5;
	    headerLabel.setLayoutData(headerLayoutData);
		
		// Remote radio button.
		remoteButton = new Button(container, SWT.RADIO);
		remoteButton.setText(LATEST_TEXT);
		GridData remoteButtonGD = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		remoteButtonGD.horizontalIndent = 10;
		remoteButtonGD.verticalIndent = 10;
		remoteButton.setLayoutData(remoteButtonGD);
		remoteButton.setSelection(remoteLocationSelected);
		remoteButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A radio change fires events on the button being unchecked and on the one being
				// checked, so both flags are read back from the widgets instead of being toggled.
				// The path controls are enabled only when neither flag is set, that is when the
				// local option is chosen. legacyButton is created below, but the listener runs
				// only after the dialog area exists.
				remoteLocationSelected = remoteButton.getSelection();
				legacyLocationSelected = legacyButton.getSelection();
				fwFileField.setEnabled(!remoteLocationSelected && !legacyLocationSelected);
				browseButton.setEnabled(!remoteLocationSelected && ! legacyLocationSelected);
				validate();
			}
		});

		// Legacy radio button.
		legacyButton = new Button(container, SWT.RADIO);
		legacyButton.setText(LEGACY_TEXT);
		GridData legacyButtonGD = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		legacyButtonGD.horizontalIndent = 10;
		legacyButtonGD.verticalIndent = 5;
		legacyButton.setLayoutData(legacyButtonGD);
		legacyButton.setSelection(legacyLocationSelected);
		legacyButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				remoteLocationSelected = remoteButton.getSelection();
				legacyLocationSelected = legacyButton.getSelection();
				fwFileField.setEnabled(!remoteLocationSelected && !legacyLocationSelected);
				browseButton.setEnabled(!remoteLocationSelected && ! legacyLocationSelected);
				validate();
			}
		});

		// Local file radio button.
		Button localButton = new Button(container, SWT.RADIO);
		localButton.setText(LOCAL_TEXT);
		GridData localButtonGD = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		localButtonGD.horizontalIndent = 10;
		localButtonGD.verticalIndent = 5;
		localButton.setLayoutData(localButtonGD);
		
		fwFileField = new Text(container, SWT.BORDER);
		GridData fwFileFieldGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
		fwFileFieldGD.horizontalIndent = 25;
		// About 65 average characters wide in the dialog font.
		fwFileFieldGD.widthHint = convertWidthInCharsToPixels(65);
		fwFileField.setLayoutData(fwFileFieldGD);
		fwFileField.setEnabled(!remoteLocationSelected && !legacyLocationSelected);
		fwFileField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Runs on every keystroke and also on setText from Browse, so localPath always
				// matches the field.
				localPath = fwFileField.getText();
				validate();
			}
		});
		
		browseButton = new Button(container, SWT.PUSH);
		browseButton.setText(BROWSE_TEXT);
		setButtonLayoutData(browseButton);
		browseButton.setEnabled(!remoteLocationSelected && ! legacyLocationSelected);
		browseButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				FileDialog fd = new FileDialog(Display.getDefault().getActiveShell(), SWT.OPEN | SWT.SHEET);
				fd.setText("Open");
				String[] filterExt = { "*.zip" };
				fd.setFilterExtensions(filterExt);
				String[] filterNames = { "Zip files (*.zip)" };
				fd.setFilterNames(filterNames);
				
				// Set the path
				String currentValue = fwFileField.getText();
				// Opens the chooser in the folder of the path already typed, if that parent exists
				// as a directory. For example, C:/fw/a.zip opens in C:/fw.
				if (currentValue != null && currentValue.length() > 0) {
					File fo = new File(currentValue);
					if (fo.getParentFile() != null && fo.getParentFile().isDirectory())
						fd.setFilterPath(fo.getParentFile().getAbsolutePath());
				}
				
				// Cancelling returns null, so localPath and the field keep their old values.
				String selectedPath = fd.open();
				if (selectedPath != null && selectedPath.length() != 0) {
					// On Windows backslashes become forward slashes, so C:\fw\a.zip is stored as
					// C:/fw/a.zip.
					if (XctungPlugin.isWindows())
						selectedPath = selectedPath.replace('\\', '/');
					localPath = selectedPath;
					// setText also fires the modify listener, which sets localPath and validates
					// again.
					fwFileField.setText(localPath);
				}
				// Also runs when the chooser is cancelled, which leaves the old path and error
				// state in place.
				validate();
			}
		});

		errorMessageText = new Text(container, SWT.READ_ONLY | SWT.WRAP);
    	GridData errorData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
    	errorData.horizontalIndent = 5;
    	errorData.verticalIndent = 10;
    	errorMessageText.setLayoutData(errorData);
    	errorMessageText.setForeground(ColorsPalette.COLOR_DARK_RED.getColor());
		
		applyDialogFont(container);
		// The separator goes into the parent below the container, above the button bar.
		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.END, true, false));
		// JFace creates the button bar after the dialog area, so getButton returns null here and
		// this first call updates only the error text.
		validate();
		return container;
	}
	
	private void validate() {
		
		String selectedFilePath = ""; //$NON-NLS-1$
		
		// Reads the radio widgets, not the flags. Remote or legacy clears the error. For the local
		// option, an empty field or a path that is not an existing regular file sets an error; a
		// directory counts as not a file.
		if (remoteButton.getSelection())
			setErrorMessage(null);
		else if (legacyButton.getSelection())
			setErrorMessage(null);
		else {
			if (fwFileField != null)
				selectedFilePath = fwFileField.getText();
			if (selectedFilePath == null || selectedFilePath.length() == 0)
				setErrorMessage(ERROR_LOCAL_FILE_UNSPECIFIED);
			else {
				File file = new File(selectedFilePath);
				if (!file.isFile())
					setErrorMessage(NLS.bind(ERROR_FILE_DOES_NOT_EXIST, selectedFilePath));
				else setErrorMessage(null);
			}
		}
	}
	
	private void setErrorMessage(String message) {
		// Returns without doing anything if the text control has not been created yet or has been
		// disposed.
		if (errorMessageText == null || errorMessageText.isDisposed())
			return;
		// null shows as space, newline, space. The control keeps two lines of height while hidden,
		// because its GridData does not exclude it from the layout.
		errorMessageText.setText(message == null ? " \n " : message); //$NON-NLS-1$
		// A message made only of whitespace counts as no text and stays hidden.
		boolean hasText = message != null && StringConverter.removeWhiteSpaces(message).length() > 0;
		errorMessageText.setEnabled(hasText);
		errorMessageText.setVisible(hasText);
		errorMessageText.getParent().update();
		// Enable the Install button if no error message.
		Button btnInstall = getButton(IDialogConstants.OK_ID);
		if (btnInstall != null) {
			// OK is enabled only for a null message, so even a whitespace-only message disables
			// it.
			btnInstall.setEnabled(message == null);
		}
	}
}
