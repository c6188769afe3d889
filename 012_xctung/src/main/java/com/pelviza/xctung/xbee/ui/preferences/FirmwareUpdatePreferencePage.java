package com.pelviza.xctung.xbee.ui.preferences;

import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.xbee.XBeePlugin;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Represents the firmware update panel of the preferences dialog. This page
 * enables you to set the XBee remote firmware update timeout.
 * 
 */
public class FirmwareUpdatePreferencePage extends PropertyPage implements IWorkbenchPreferencePage {

	/**
	 * The XBee timeout text control.
	 */
	Text timeoutText;

	/**
	 * The XBee timeout configuration value to set.
	 */
	String timeoutValue;

	/**
	 * The preferences manager.
	 */
	private FirmwareUpdatePreferencesManager preferencesManager;

	/**
	 * Creates the Firmware update preference page.
	 */
	public FirmwareUpdatePreferencePage() {
		super();

		setDescription("Set firmware update configuration:"); //$NON-NLS-1$

		preferencesManager = new FirmwareUpdatePreferencesManager(XBeePlugin.getDefault().getPreferenceStore());
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
		// Uses the same store the preferences manager was built on in the constructor.
		setPreferenceStore(XBeePlugin.getDefault().getPreferenceStore());
	}

	/**
	 * Initializes the page with the default values.
	 */
	protected void initDefaults() {
		timeoutValue = String.valueOf(preferencesManager.getDefaultRemoteFWUpdateTimeoutPreference());
	}

	/**
	 * Initializes the page with the previously saved values.
	 */
	protected void initSavedValues() {
		timeoutValue = String.valueOf(preferencesManager.getRemoteFWUpdateTimeoutPreference());
	}

	/**
	 * Loads in the UI the page values.
	 */
	protected void loadPageValues() {
		// Setting the text fires the modify listener, which copies it back into timeoutValue and
		// revalidates the page.
		timeoutText.setText(timeoutValue);
	}

	/**
	 * Checks if the given values are valid.
	 * 
	 * @return <code>true</code> if the values are valid, <code>false</code>
	 *         otherwise.
	 */
	public boolean checkState() {
		// Accepted range is 500 to 240000 inclusive: "499" fails, while "500" and "240000" pass.
		// Text that is not an integer, or is beyond the int range, fails parsing before the range
		// checks.
		int timeout = 0;

		// Check if text value is empty.
		if (timeoutValue == null || timeoutValue.length() == 0) {
			setErrorMessage("You must specify a bytes limit for the AT console."); //$NON-NLS-1$
			return false;
		}

		// Check if text value is valid.
		try {
			timeout = Integer.parseInt(timeoutValue);
		} catch (NumberFormatException nfe) {
			setErrorMessage("Specified bytes limit for the AT console is not valid."); //$NON-NLS-1$
			return false;
		}

		// Check if text value is greater than the maximum value.
		if (timeout > 240000) {
			setErrorMessage("Remote firmware update timeout cannot be greater than 240000."); //$NON-NLS-1$
			return false;
		}

		// Check if text value is lesser than the minimum value.
		if (timeout < 500) {
			setErrorMessage("Remote firmware update timeout cannot be lesser than 500."); //$NON-NLS-1$
			return false;
		}

		// Clearing the error lets the normal page message show again.
		setErrorMessage(null);
		setMessage("Firmware Update Configuration");

		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createContents(Composite parent) {
		Composite mainComposite;
		Group timeoutGroup;
		Label timeoutLabel;
		Label timeoutUnitLabel;
		GridData gridData;

		mainComposite = new Composite(parent, SWT.NULL);
		mainComposite.setLayout(new GridLayout(1, false));
		mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Create the timeout group.
		timeoutGroup = new Group(mainComposite, SWT.NONE);
		// Four equal columns: the label spans two, and the text field and unit label take one
		// each.
		timeoutGroup.setLayout(new GridLayout(4, true));
		timeoutGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		timeoutGroup.setText("Remote Firmware Updates");
		timeoutGroup.setFont(FontsPalette.FONT_STANDARD.getFont());

		// Timeout label.
		timeoutLabel = new Label(timeoutGroup, SWT.NONE);
		timeoutLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		timeoutLabel.setText("Remote firmware update timeout: "); //$NON-NLS-1$
		timeoutLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

		// Timeout text field.
		timeoutText = new Text(timeoutGroup, SWT.BORDER);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		timeoutText.setLayoutData(gridData);
		timeoutText.setFont(FontsPalette.FONT_STANDARD.getFont());
		timeoutText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				timeoutValue = timeoutText.getText();
				// Revalidates on every keystroke, so the page's valid state always follows the
				// current text.
				setValid(checkState());
			}
		});

		// Timeout measuring unit label.
		timeoutUnitLabel = new Label(timeoutGroup, SWT.NONE);
		timeoutUnitLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		timeoutUnitLabel.setText("(500 - 240000 ms)");
		timeoutUnitLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

		// Initialize the values.
		initSavedValues();

		// Load the values into the UI.
		loadPageValues();

		// Called to update the message text and page completion state.
		setValid(checkState());

		return mainComposite;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
	 */
	@Override
	protected void performDefaults() {
		// Defaults go into timeoutValue first; loading them into the field then revalidates
		// through the modify listener.
		initDefaults();
		loadPageValues();
		setValid(checkState());
		super.performDefaults();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#performOk()
	 */
	@Override
	public boolean performOk() {
		// Saves the timeout to the preference store before the default OK handling runs.
		performApply();
		return super.performOk();
	}

	/**
	 * Applies the changes.
	 */
	protected void performApply() {
		// Parses the value last copied by the modify listener; checkState marks the page invalid
		// while that value is not an integer from 500 to 240000.
		int timeout = Integer.parseInt(timeoutValue);
		preferencesManager.setRemoteFWUpdateTimeoutPreference(timeout);
	}
}
