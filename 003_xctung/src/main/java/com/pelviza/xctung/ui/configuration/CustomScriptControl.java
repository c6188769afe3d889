package com.pelviza.xctung.ui.configuration;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.ui.util.FileTreeContentProvider;
import com.pelviza.xctung.ui.util.FileTreeLabelProvider;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Control used to configure script files.
 */
public class CustomScriptControl extends Composite {

	/**
	 * Listeners are told of the current validation result after each edit, Browse, Clear or setter
	 * call. The add method keeps each listener at most once.
	 */
	List<CustomScriptControlValidateListener> validationListeners = new ArrayList<CustomScriptControlValidateListener>();
	
	/**
	 * Chooses the "Post-processing script" or "Pre-processing script" wording in labels and
	 * messages. It is also passed to every listener.
	 */
	boolean postScript = false;
	/**
	 * Both stay null until typed or set. The timeout is kept as raw text and is only parsed during
	 * validation.
	 */
	String scriptCommand, scriptTimeout;
	
	/**
	 * Null means no folder is chosen, which getValidationError treats as nothing to check.
	 */
	private File scriptFolder;
	
	Text commandText, timeoutText;
	private Text folderText;
	private Button browseButton;
	Button clearButton;
	private TreeViewer scriptTree;

	/**
	 * Constructor method.
	 * 
	 * @param parent Parent composite.
	 * @param postScript Whether this control is used to configure a post-script or not.
	 */
	public CustomScriptControl(Composite parent, boolean postScript) {
		super(parent, SWT.NONE);
		this.postScript = postScript;
		// Inside the anonymous listeners, "this" is the listener itself, so they reach the control
		// through this alias.
		final CustomScriptControl scriptControl = this;
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		this.setLayout(gridLayout);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		this.setLayoutData(gridData);
		this.setBackgroundMode(SWT.INHERIT_FORCE);
		
		Composite panelComposite = new Composite(scriptControl, SWT.SINGLE);
		panelComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		// Four columns: the command takes three and the timeout one, and the folder text takes
		// three with the buttons in the fourth.
		panelComposite.setLayout(new GridLayout(4, false));
		
		Label scriptCommandLabel = new Label(panelComposite, SWT.NONE);
		scriptCommandLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		scriptCommandLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		scriptCommandLabel.setText(String.format("%s command:", (scriptControl.postScript ? "Post-processing script" : "Pre-processing script")));
		
		Label scriptTimeoutLabel = new Label(panelComposite, SWT.NONE);
		scriptTimeoutLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		scriptTimeoutLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		scriptTimeoutLabel.setText("Script timeout (seconds):");
		
		commandText = new Text(panelComposite, SWT.BORDER);
		GridData textGridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		commandText.setLayoutData(textGridData);
		commandText.setFont(FontsPalette.FONT_STANDARD.getFont());
		if (scriptCommand != null)
			commandText.setText(scriptCommand);
		commandText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// The field follows the text on every keystroke, so getValidationError always sees
				// what is typed.
				scriptControl.scriptCommand = commandText.getText();
				String errorMessage = scriptControl.getValidationError();
				for (CustomScriptControlValidateListener listener : scriptControl.validationListeners)
					listener.customScriptControlValidated(errorMessage, scriptControl.postScript);
			}
		});
		
		timeoutText = new Text(panelComposite, SWT.BORDER);
		textGridData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		timeoutText.setLayoutData(textGridData);
		timeoutText.setFont(FontsPalette.FONT_STANDARD.getFont());
		if (scriptTimeout != null)
			timeoutText.setText(scriptTimeout);
		timeoutText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				scriptControl.scriptTimeout = timeoutText.getText();
				String errorMessage = scriptControl.getValidationError();
				for (CustomScriptControlValidateListener listener : scriptControl.validationListeners)
					listener.customScriptControlValidated(errorMessage, scriptControl.postScript);
			}
		});
		
		Label folderLabel = new Label(panelComposite, SWT.NONE);
		folderLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		folderLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		folderLabel.setText(String.format("%s folder:", (scriptControl.postScript ? "Post-processing script" : "Pre-processing script")));
		
		// Read-only, so the folder can only come from Browse or setScriptFolderPath.
		folderText = new Text(panelComposite, SWT.BORDER | SWT.READ_ONLY);
		textGridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		folderText.setFont(FontsPalette.FONT_STANDARD.getFont());
		folderText.setLayoutData(textGridData);
		
		Composite buttonComposite = new Composite(panelComposite, SWT.NONE);
		GridData buttonData = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		buttonData.verticalIndent = 0;
		buttonComposite.setLayoutData(buttonData);
		// Equal-width columns keep Browse and Clear the same size inside the fourth column.
		GridLayout buttonLayout = new GridLayout(2, true);
		buttonLayout.marginHeight = 0;
		buttonLayout.marginWidth = 0;
		buttonComposite.setLayout(buttonLayout);
		
		browseButton = new Button(buttonComposite, SWT.PUSH);
		GridData buttonGridData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		browseButton.setLayoutData(buttonGridData);
		browseButton.setText("Browse...");
		browseButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		browseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dd = new DirectoryDialog(XctungPlugin.getStandardDisplay().getActiveShell(), SWT.NONE | SWT.OPEN);
				dd.setText("Select the folders containing the scripts to load.");
				// The dialog returns null when cancelled, so the folder is kept.
				String selectedDirectory = dd.open();
				if (selectedDirectory != null)
					applyScriptFolder(selectedDirectory);
				clearButton.setEnabled(true);
			}
		});
		
		clearButton = new Button(buttonComposite, SWT.PUSH);
		buttonGridData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		clearButton.setLayoutData(buttonGridData);
		clearButton.setText("Clear");
		clearButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		clearButton.setEnabled(false);
		clearButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// clearScriptFolder does not notify listeners, so the result is sent here.
				clearScriptFolder();
				String errorMessage = scriptControl.getValidationError();
				for (CustomScriptControlValidateListener listener : scriptControl.validationListeners)
					listener.customScriptControlValidated(errorMessage, scriptControl.postScript);
				clearButton.setEnabled(false);
			}
		});
		
		scriptTree = new TreeViewer(panelComposite, SWT.BORDER | SWT.SINGLE);
		GridData treeGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1);
		// The height is in pixels, so the tree stays at least a few rows high when space is short.
		treeGridData.heightHint = 40;
		treeGridData.minimumHeight = 35;
		scriptTree.getTree().setLayoutData(treeGridData);
		scriptTree.setContentProvider(new FileTreeContentProvider());
		scriptTree.setLabelProvider(new FileTreeLabelProvider());
	}
	
	/**
	 * Sets the new selected folder and refreshes the view of its contents.
	 * 
	 * @param folderPath The new script folder path.
	 */
	final void applyScriptFolder(String folderPath) {
		// A null path or the current folder's path returns without refreshing or notifying.
		if (folderPath == null || (scriptFolder != null && folderPath.equals(scriptFolder.getPath())))
			return;
		scriptFolder = new File(folderPath);
		folderText.setText(folderPath);
		// The previous folder's items are dropped before any new input is set.
		scriptTree.getTree().clearAll(true);
		scriptTree.setInput(null);
		String errorMessage = getValidationError();
		// The tree is filled only for an existing directory, and not when the error is the
		// folder-invalid message, matched by its exact text. That text must match the wording in
		// getValidationError. Other errors, such as a missing command, still show the folder contents.
		if (scriptFolder.isDirectory() && (errorMessage == null
				|| (!errorMessage.equals(String.format("The specified %s folder is not valid.", "Pre-processing script")) && !errorMessage.equals(
						String.format("The specified %s folder is not valid.", "Post-processing script"))))) {
			scriptTree.setInput(scriptFolder);
		}
		// Listeners are notified even when the tree was left empty.
		for (CustomScriptControlValidateListener listener : validationListeners)
			listener.customScriptControlValidated(errorMessage, postScript);
		clearButton.setEnabled(true);
	}
	
	/**
	 * Checks if the data in this control is valid. If it is not, returns an
	 * error message with the appropriate information.
	 * 
	 * @return Null if the data is valid, or the error message if not.
	 */
	public String getValidationError() {
		String errorMessage = null;
		
		// if everything is null (no optional script) do not validate it
		if (scriptFolder == null && (scriptCommand == null || scriptCommand.isEmpty()))
			return null;
		
		// Later checks overwrite earlier ones, so the message shown is: missing command over
		// timeout, and timeout over folder. Example: with a file given as the folder and an empty
		// command, the command message wins.
		if (scriptFolder != null && !scriptFolder.isDirectory())
			errorMessage = String.format("The specified %s folder is not valid.", (postScript ? "Post-processing script" : "Pre-processing script"));
		// An empty command still has its timeout checked, but the command check below replaces
		// that message.
		if (scriptCommand != null) {
			if (scriptTimeout != null && scriptTimeout.length() != 0) {
				try {
					// parseInt rejects spaces, decimals and values beyond int range. For example,
					// "99999999999" reports "must be an integer", not the range message.
					int timeout = Integer.parseInt(scriptTimeout);
					
					// Valid range is 1 to 36000 seconds, which is 10 hours.
					if (timeout <= 0 || timeout > 36000)
						errorMessage = String.format("The specified %s timeout must be between %s and %s seconds.", (postScript ? "Post-processing script" : "Pre-processing script"), 1, 36000);
				} catch (NumberFormatException nfe) {
					errorMessage = String.format("The specified %s timeout must be an integer.", (postScript ? "Post-processing script" : "Pre-processing script"));
				}
			} else
				errorMessage = String.format("The specified %s timeout must not be empty.", (postScript ? "Post-processing script" : "Pre-processing script"));
		}
		if (scriptCommand == null || scriptCommand.length() == 0)
			errorMessage = String.format("A command to run the %s is required.", (postScript ? "Post-processing script" : "Pre-processing script"));
		return errorMessage;
	}
	
	/**
	 * Returns the script command.
	 * 
	 * @return The script command.
	 * 
	 * @see #setScriptCommand(String)
	 */
	public String getScriptCommand() {
		return scriptCommand;
	}
	
	/**
	 * Sets the new script command.
	 * 
	 * @param command The script command.
	 * 
	 * @see #getScriptCommand()
	 */
	public void setScriptCommand(String command) {
		commandText.setText(command == null ? "" : command);
		scriptCommand = command;
		String errorMessage = getValidationError();
		for (CustomScriptControlValidateListener listener : validationListeners)
			listener.customScriptControlValidated(errorMessage, postScript);
	}
	
	/**
	 * Returns the script timeout.
	 * 
	 * @return The script timeout.
	 * 
	 * @see #setScriptTimeout(String)
	 */
	public String getScriptTimeout() {
		return scriptTimeout;
	}
	
	/**
	 * Sets the new script timeout.
	 * 
	 * @param timeout The script timeout.
	 * 
	 * @see #getScriptTimeout()
	 */
	public void setScriptTimeout(String timeout) {
		// A null timeout leaves the timeout text unchanged while the field becomes null.
		scriptTimeout = timeout;
		if (timeout != null)
			timeoutText.setText(timeout);
		String errorMessage = getValidationError();
		for (CustomScriptControlValidateListener listener : validationListeners)
			listener.customScriptControlValidated(errorMessage, postScript);
	}
	
	/**
	 * Returns the path to the script folder.
	 * 
	 * @return The path to the script folder.
	 * 
	 * @see #setScriptFolderPath(String)
	 */
	public String getScriptFolderPath() {
		if (scriptFolder != null)
			return scriptFolder.getPath();
		else
			return null;
	}
	
	/**
	 * Sets the new script folder path.
	 * 
	 * @param path The new script folder path.
	 */
	public void setScriptFolderPath(String path) {
		// clear content of the tree
		scriptTree.getTree().clearAll(true);
		// The tree is emptied before the null check, so a null path also leaves it empty.
		scriptTree.setInput(null);
		
		if (path == null) {
			// just reset the selected path to null
			clearScriptFolder();
			clearButton.setEnabled(false);
			String errorMessage = getValidationError();
			for (CustomScriptControlValidateListener listener : validationListeners)
				listener.customScriptControlValidated(errorMessage, postScript);
			return;
		}

		// apply the specified script path and refresh its contents
		applyScriptFolder(path);
	}
	
	/**
	 * Returns whether this control is configuring a post-processing script or
	 * not.
	 * 
	 * @return True if the control is configuring a post-processing script, 
	 *         false otherwise.
	 */
	public boolean isPostScript() {
		return postScript;
	}
	
	/**
	 * Adds the given validation listener to this control.
	 * 
	 * @param listener The validation listener to add.
	 * 
	 * @see #removeValidationListener(CustomScriptControlValidateListener)
	 */
	public void addValidationListener(CustomScriptControlValidateListener listener) {
		synchronized (validationListeners) {
			// Adding a listener that is already present has no effect.
			if (!validationListeners.contains(listener))
				validationListeners.add(listener);
		}
	}
	
	/**
	 * Removes the given validation listener to this control.
	 * 
	 * @param listener The validation listener to remove.
	 * 
	 * @see #addValidationListener(CustomScriptControlValidateListener)
	 */
	public void removeValidationListener(CustomScriptControlValidateListener listener) {
		synchronized (validationListeners) {
			// Removing an unknown listener has no effect.
			if (validationListeners.contains(listener))
				validationListeners.remove(listener);
		}
	}
	
	/**
	 * Enables or disables this control and children controls.
	 * 
	 * @param enabled Whether this control must be enabled or not.
	 */
	public void enableControls(boolean enabled) {
		commandText.setEnabled(enabled);
		timeoutText.setEnabled(enabled);
		folderText.setEnabled(enabled);
		browseButton.setEnabled(enabled);
		scriptTree.getTree().setEnabled(enabled);
		// Disabling discards the command, timeout and folder. Enabling again does not bring them
		// back.
		if (!enabled) {
			resetControl();
			scriptFolder = null;
			scriptTree.setInput(null);
		}
	}
	
	/**
	 * Resets this control and children controls.
	 */
	public void resetControl() {
		clearScriptFolder();
		scriptCommand = "";
		// setText runs only when the text differs, because each setText fires the modify listener
		// and a notification.
		if (!commandText.getText().isEmpty())
			commandText.setText("");
		scriptTimeout = "";
		if (!timeoutText.getText().isEmpty())
			timeoutText.setText("");
	}
	
	/**
	 * Clears the scripts folder.
	 */
	final void clearScriptFolder() {
		// These guards skip setText and setInput when there is nothing to clear. No listener is
		// notified from here.
		if (!folderText.getText().isEmpty())
			folderText.setText("");
		scriptFolder = null;
		if (scriptTree.getInput() != null)
			scriptTree.setInput(null);
	}
}
