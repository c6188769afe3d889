package com.pelviza.xctung.ui.preferences;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.models.SerialPortInterface;
import com.pelviza.xctung.XctungPlugin;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * General preference page: AT command mode guard time and character, the
 * serial library and the local directory of the file system manager.
 */
public class GeneralPreferencesPage extends AbstractPreferencePage implements IWorkbenchPreferencePage {

	// Constants.
	private static final String ERROR_GUARD_TIME = "The guard time must be a positive number of milliseconds.";
	private static final String ERROR_COMMAND_CHAR = "The command mode character must be a single character.";

	// Variables.
	private GeneralPreferencesManager preferencesManager;

	private Text guardTimeText;
	private Text commandCharText;
	private Combo serialLibraryCombo;
	private Text filesystemPathText;

	private String guardTime;
	private String commandChar;
	private String serialLibrary;
	private String filesystemPath;

	/**
	 * Class constructor. Instantiates a new {@code GeneralPreferencesPage}.
	 */
	public GeneralPreferencesPage() {
		super();
		preferencesManager = XctungPlugin.getDefault().getGeneralPreferencesManager();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	@Override
	public void init(IWorkbench workbench) {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(3, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		ModifyListener validator = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				setValid(checkState());
			}
		};

		createLabel(composite, "Guard time (ms):");
		guardTimeText = createTextField(composite);
		guardTimeText.addModifyListener(validator);
		createSpace(composite);

		createLabel(composite, "Command mode character:");
		commandCharText = createTextField(composite);
		commandCharText.setTextLimit(1);
		commandCharText.addModifyListener(validator);
		createSpace(composite);

		createLabel(composite, "Serial library:");
		serialLibraryCombo = createCombo(composite, SWT.READ_ONLY);
		for (SerialPortInterface serialInterface : SerialPortInterface.values())
			serialLibraryCombo.add(serialInterface.getName());
		createSpace(composite);

		createLabel(composite, "File system local directory:");
		filesystemPathText = createTextField(composite);
		createBrowseButton(composite, "Select the local directory of the file system manager", filesystemPathText);

		initSavedValues();
		loadPageValues();
		return composite;
	}

	@Override
	protected void initDefaults() {
		guardTime = String.valueOf(preferencesManager.getDefaultGeneralGuardTimePreference());
		commandChar = preferencesManager.getDefaultGeneralCommandModeCharPreference();
		serialLibrary = preferencesManager.getDefaultGeneralSerialInterfacePreference();
		filesystemPath = preferencesManager.getDefaultGeneralFilesystemPathPreference();
	}

	@Override
	protected void initSavedValues() {
		guardTime = String.valueOf(preferencesManager.getGeneralGuardTimePreference());
		commandChar = preferencesManager.getGeneralCommandModeCharPreference();
		serialLibrary = preferencesManager.getGeneralSerialInterfacePreference();
		filesystemPath = preferencesManager.getGeneralFilesystemPathPreference();
	}

	@Override
	protected void loadPageValues() {
		guardTimeText.setText(guardTime);
		commandCharText.setText(commandChar);
		serialLibraryCombo.setText(serialLibrary);
		filesystemPathText.setText(filesystemPath);
	}

	/**
	 * Checks that the guard time is a positive number and that the command
	 * mode character is a single character, showing the error otherwise.
	 * 
	 * @return {@code true} if the page values are valid.
	 */
	@Override
	public boolean checkState() {
		String error = validate(guardTimeText.getText(), commandCharText.getText());
		setErrorMessage(error);
		return error == null;
	}

	/**
	 * Returns the error of the given guard time and command mode character.
	 * 
	 * @param guardTime The guard time text, in milliseconds.
	 * @param commandChar The command mode character text.
	 * @return The error message, {@code null} if both are valid.
	 */
	public static String validate(String guardTime, String commandChar) {
		try {
			if (Integer.parseInt(guardTime.trim()) <= 0)
				return ERROR_GUARD_TIME;
		} catch (NumberFormatException e) {
			return ERROR_GUARD_TIME;
		}
		if (commandChar.length() != 1)
			return ERROR_COMMAND_CHAR;
		return null;
	}

	/**
	 * Saves the page values and applies the guard time and the command mode
	 * character to the radio library.
	 */
	@Override
	protected void performApply() {
		if (!checkState())
			return;
		int guardTimeValue = Integer.parseInt(guardTimeText.getText().trim());
		preferencesManager.setGeneralGuardTimePreference(guardTimeValue);
		preferencesManager.setGeneralCommandModeCharPreference(commandCharText.getText());
		preferencesManager.setGeneralSerialInterfacePreference(serialLibraryCombo.getText());
		preferencesManager.setGeneralFilesystemPath(filesystemPathText.getText());
		XBee.setGuardTime(guardTimeValue);
		XBee.setCommandModeChar(commandCharText.getText());
	}
}
