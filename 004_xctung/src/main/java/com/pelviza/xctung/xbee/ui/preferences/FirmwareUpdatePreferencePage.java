package com.pelviza.xctung.xbee.ui.preferences;

import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.xbee.ui.XBeePluginUI;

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
 * Firmware update preference page.
 */
public class FirmwareUpdatePreferencePage extends 
		PropertyPage implements IWorkbenchPreferencePage {

	// ------------------------------------------------------------------------
	// Constants
	// ------------------------------------------------------------------------
	
	private static final String PAGE_DESCRIPTION =
			"Set firmware update configuration:";
	
	private static final String TEXT_REMOTE_FW_UPDATE = 
			"Remote Firmware Updates";
	
	private static final String TEXT_REMOTE_FW_UPDATE_TIMEOUT = 
			"Remote firmware update timeout: ";
	
	private static final String TEXT_MODEM_FW_UPDATE = 
			"Cellular Modem Firmware Updates";
	
	private static final String TEXT_MODEM_FW_UPDATE_TIMEOUT = 
			"Cellular modem firmware update timeout: ";
	
	private static final String TEXT_MODEM_FW_UPDATE_INITIALIZATION = 
			"Time to wait for the modem initialization: ";
	
	private static final String TEXT_MS = "ms";

	/**
	 * Inclusive bounds in milliseconds shared by all three fields: 500 ms up to 240000 ms (4
	 * minutes). The units labels repeat these numbers as literal text, so they must be changed
	 * together.
	 */
	private static final int FW_UPDATE_TIMEOUT_MIN = 500;
	private static final int FW_UPDATE_TIMEOUT_MAX = 240000;

	private static final String ERROR_SPECIFY_REMOTE_FW_UPDATE_TIMEOUT =
			"You must specify a timeout for the remote firmware update.";
	
	private static final String ERROR_INVALID_REMOTE_FW_UPDATE_TIMEOUT =
			"Specified timeout for the remote firwmare update is not valid.";
	
	/**
	 * Built from the constant at compile time, giving "Remote firmware update timeout cannot be
	 * greater than 240000."
	 */
	private static final String ERROR_REMOTE_FW_UPDATE_TIMEOUT_BIG =
			"Remote firmware update timeout cannot be greater than " + 
					FW_UPDATE_TIMEOUT_MAX + ".";
	
	private static final String ERROR_REMOTE_FW_UPDATE_TIMEOUT_SMALL =
			"Remote firmware update timeout cannot be lesser than " + 
					FW_UPDATE_TIMEOUT_MIN + ".";
	
	private static final String ERROR_SPECIFY_MODEM_FW_UPDATE_TIMEOUT =
			"You must specify a timeout for the cellular modem firmware update.";
	
	private static final String ERROR_INVALID_MODEM_FW_UPDATE_TIMEOUT =
			"Specified timeout for the cellular modem firwmare update is not valid.";
	
	private static final String ERROR_MODEM_FW_UPDATE_TIMEOUT_BIG =
			"Cellular modem firmware update timeout cannot be greater than " + 
					FW_UPDATE_TIMEOUT_MAX + ".";
	
	private static final String ERROR_MODEM_FW_UPDATE_TIMEOUT_SMALL =
			"Cellular modem firmware update timeout cannot be less than " + 
					FW_UPDATE_TIMEOUT_MIN + ".";
	
	private static final String ERROR_SPECIFY_MODEM_INIT_TIME =
			"You must specify a time to wait for the modem initialization.";
	
	private static final String ERROR_INVALID_MODEM_INIT_TIME =
			"Specified time to wait for the modem initialization is not valid.";
	
	private static final String ERROR_MODEM_INIT_TIME_BIG =
			"Cellular modem initialization time cannot be greater than " + 
					FW_UPDATE_TIMEOUT_MAX + ".";
	
	private static final String ERROR_MODEM_INIT_TIME_SMALL =
			"Cellular modem initialization time cannot be less than " + 
					FW_UPDATE_TIMEOUT_MIN + ".";
	
	// ------------------------------------------------------------------------
	// Variables
	// ------------------------------------------------------------------------
	
	// The remote firmware update timeout text.
	private Text remoteFWUpdateTimeoutText;
	
	// The cellular modem firmware update timeout text.
	private Text modemFWUpdateTimeoutText;
	
	// The cellular modem initialization time text.
	private Text modemInitTimeText;
	
	// The remote firmware update timeout value.
	private String remoteFWUpdateTimeoutValue;
	
	// The cellular modem firmware update timeout value.
	private String modemFWUpdateTimeoutValue;
	
	// The cellular modem initialization time value.
	private String modemInitTimeValue;
	
	// The firmware update preferences manager.
	private FirmwareUpdatePreferencesManager preferencesManager;
	
	// ------------------------------------------------------------------------
	// Constructors
	// ------------------------------------------------------------------------
	
	/**
	 * Class constructor. Instantiates a new {@code FirmwareUpdatePreferencePage}.
	 */
	public FirmwareUpdatePreferencePage() {
		setDescription(PAGE_DESCRIPTION);
		// The manager is taken in the constructor so it is ready when createContents reads the
		// saved values.
		preferencesManager = XBeePluginUI.getDefault().getFirmwareUpdatePreferencesManager();
	}
	
	// ------------------------------------------------------------------------
	// IWorkbenchPreferencePage methods
	// ------------------------------------------------------------------------
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	@Override
	public void init(IWorkbench workbench) {
		// Sets the page's own preference store; the values on this page are read and written
		// through preferencesManager instead.
		setPreferenceStore(XBeePluginUI.getDefault().getPreferenceStore());
	}

	// ------------------------------------------------------------------------
	// Local methods
	// ------------------------------------------------------------------------
	
	/*
	 * Method to initialize all page values with the default ones of the 
	 * preferences store.
	 */
	protected void initDefaults() {
		// Values are kept as text to match what the fields hold; an int of 20000 becomes "20000".
		remoteFWUpdateTimeoutValue = 
				String.valueOf(preferencesManager.getDefaultRemoteFWUpdateTimeoutPreference());
		modemFWUpdateTimeoutValue = 
				String.valueOf(preferencesManager.getDefaultModemFWUpdateTimeoutPreference());
		modemInitTimeValue =
				String.valueOf(preferencesManager.getDefaultModemInitPreference());
	}
	
	/*
	 * Method to initialize all page values with the ones saved in the 
	 * preferences store.
	 */
	protected void initSavedValues() {
		remoteFWUpdateTimeoutValue = 
				String.valueOf(preferencesManager.getRemoteFWUpdateTimeoutPreference());
		modemFWUpdateTimeoutValue = 
				String.valueOf(preferencesManager.getModemFWUpdateTimeoutPreference());
		modemInitTimeValue =
				String.valueOf(preferencesManager.getModemInitTimePreference());
	}
	
	/* 
	 * Method to load all previous page values in order to keep them after being
	 * the values modified (for example to navigate between pages).
	 */
	protected void loadPageValues() {
		// Each setText fires that field's ModifyListener, which copies the text back into its
		// value field and re-runs checkState. The value fields must be non-null here, because SWT
		// Text.setText rejects null.
		remoteFWUpdateTimeoutText.setText(remoteFWUpdateTimeoutValue);
		modemFWUpdateTimeoutText.setText(modemFWUpdateTimeoutValue);
		modemInitTimeText.setText(modemInitTimeValue);
	}
	
	/*
	 * Validates the page values, showing the corresponding error message if
	 * any of them is not valid.
	 */
	public boolean checkState() {
		
		// Order of checks: the three emptiness tests run first, then parse and range for each
		// field in turn. Only the first failure's message is shown, and later fields are not
		// examined.
		if (remoteFWUpdateTimeoutValue == null || remoteFWUpdateTimeoutValue.length() == 0) {
			setErrorMessage(ERROR_SPECIFY_REMOTE_FW_UPDATE_TIMEOUT);
			return false;
		} else if (modemFWUpdateTimeoutValue == null || modemFWUpdateTimeoutValue.length() == 0) {
			setErrorMessage(ERROR_SPECIFY_MODEM_FW_UPDATE_TIMEOUT);
			return false;
		} else if (modemInitTimeValue == null || modemInitTimeValue.length() == 0) {
			setErrorMessage(ERROR_SPECIFY_MODEM_INIT_TIME);
			return false;
		} else {
			
			// Reused for all three fields; each block overwrites it before its range checks.
			int value;
			try {
				// parseInt fails on spaces, decimals or numbers outside the int range, such as "
				// 500" or "1.5". These give the "not valid" message rather than a range message.
				value = Integer.parseInt(remoteFWUpdateTimeoutValue);
			} catch (NumberFormatException e) {
				setErrorMessage(ERROR_INVALID_REMOTE_FW_UPDATE_TIMEOUT);
				return false;
			}
			
			// Check max and min values.
			if (value > FW_UPDATE_TIMEOUT_MAX) {
				setErrorMessage(ERROR_REMOTE_FW_UPDATE_TIMEOUT_BIG);
			    return false;
			}
			
			// Both bounds are inclusive: 500 and 240000 pass, while 499 and 240001 fail.
			if (value < FW_UPDATE_TIMEOUT_MIN) {
				setErrorMessage(ERROR_REMOTE_FW_UPDATE_TIMEOUT_SMALL);
			    return false;
			}
			
			try {
				value = Integer.parseInt(modemFWUpdateTimeoutValue);
			} catch (NumberFormatException e) {
				setErrorMessage(ERROR_INVALID_MODEM_FW_UPDATE_TIMEOUT);
				return false;
			}
			
			// Check max and min values.
			if (value > FW_UPDATE_TIMEOUT_MAX) {
				setErrorMessage(ERROR_MODEM_FW_UPDATE_TIMEOUT_BIG);
			    return false;
			}
			
			if (value < FW_UPDATE_TIMEOUT_MIN) {
				setErrorMessage(ERROR_MODEM_FW_UPDATE_TIMEOUT_SMALL);
			    return false;
			}
			
			try {
				value = Integer.parseInt(modemInitTimeValue);
			} catch (NumberFormatException e) {
				setErrorMessage(ERROR_INVALID_MODEM_INIT_TIME);
				return false;
			}
			
			// Check max and min values.
			if (value > FW_UPDATE_TIMEOUT_MAX) {
				setErrorMessage(ERROR_MODEM_INIT_TIME_BIG);
			    return false;
			}
			
			if (value < FW_UPDATE_TIMEOUT_MIN) {
				setErrorMessage(ERROR_MODEM_INIT_TIME_SMALL);
			    return false;
			}
			
			// Reached only when all three values are present, parse, and lie within range; this
			// clears any earlier error.
			setErrorMessage(null);
			setMessage("Firmware Update Configuration");
			return true;
		}

	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createContents(Composite parent) {
		// The two groups must be drawn before initSavedValues and loadPageValues, because loading
		// writes into the Text widgets they create.
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		composite.setLayout(layout);
		GridData data = new GridData(GridData.FILL, GridData.FILL, true, true);
		composite.setLayoutData(data);

		// Draw remote firmware update preferences group.
		drawRemoteFWUpdatePreferencesGroup(composite);
		
		// Separation label.
		Label separationLabel = new Label(composite, SWT.LEFT);
		separationLabel.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
		
		// Draw modem firmware update preferences group.
		drawModemFWUpdatePreferencesGroup(composite);
		
		// Initialize saved values.
		initSavedValues();
		
		// Load page values.
		loadPageValues();
		
		// Validate the page.
		setValid(checkState());
		
		return composite;
	}
	
	/*
	 * Draws the remote firmware update preferences group.
	 * 
	 * @param parent The parent composite.
	 */
	private void drawRemoteFWUpdatePreferencesGroup(Composite parent) {
		
		// Create remote firmware update preferences group.
		Group remoteFWUpdatePreferencesGroup = new Group(parent, SWT.NONE);
		// Four equal columns: the label spans two, and the text field and the units label take one
		// each.
		GridLayout remoteFWUpdatePreferencesGroupLayout = new GridLayout(4, true);
		remoteFWUpdatePreferencesGroup.setLayout(remoteFWUpdatePreferencesGroupLayout);
		GridData remoteFWUpdatePreferencesGroupLayoutData = new GridData(GridData.FILL, GridData.FILL, true, false);
		remoteFWUpdatePreferencesGroup.setLayoutData(remoteFWUpdatePreferencesGroupLayoutData);
		remoteFWUpdatePreferencesGroup.setText(TEXT_REMOTE_FW_UPDATE);
		remoteFWUpdatePreferencesGroup.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		// Create remote firmware update timeout text widgets.
		// Create remote firmware update timeout text label.
		Label remoteFWUpdateTimeoutLabel = new Label(remoteFWUpdatePreferencesGroup, SWT.LEFT);
		remoteFWUpdateTimeoutLabel.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1));
		remoteFWUpdateTimeoutLabel.setText(TEXT_REMOTE_FW_UPDATE_TIMEOUT);
		remoteFWUpdateTimeoutLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

		remoteFWUpdateTimeoutText = new Text(remoteFWUpdatePreferencesGroup, SWT.BORDER);
		GridData remoteFWUpdateTimeoutLayoutData = new GridData(GridData.FILL, GridData.CENTER, true, false);
		remoteFWUpdateTimeoutText.setLayoutData(remoteFWUpdateTimeoutLayoutData);
		remoteFWUpdateTimeoutText.setFont(FontsPalette.FONT_STANDARD.getFont());
		// Keeps remoteFWUpdateTimeoutValue equal to the typed text and re-validates on every
		// change, so the page's valid state always follows the current text.
		remoteFWUpdateTimeoutText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent event) {
				// Update internal value.
				remoteFWUpdateTimeoutValue = remoteFWUpdateTimeoutText.getText();
				// Validate the page.
				setValid(checkState());
			}
		});
		
		// Create units label.
		Label remoteFWUpdateTimeoutLabelUnits = new Label(remoteFWUpdatePreferencesGroup, SWT.LEFT);
		remoteFWUpdateTimeoutLabelUnits.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		// Literal copy of FW_UPDATE_TIMEOUT_MIN and FW_UPDATE_TIMEOUT_MAX; it is not built from
		// those constants.
		remoteFWUpdateTimeoutLabelUnits.setText("(500 - 240000 " + TEXT_MS + ")");
		remoteFWUpdateTimeoutLabelUnits.setFont(FontsPalette.FONT_STANDARD.getFont());
	}
	
	/*
	 * Draws the modem firmware update preferences group.
	 * 
	 * @param parent The parent composite.
	 */
	private void drawModemFWUpdatePreferencesGroup(Composite parent) {
		
		// Create modem firmware update preferences group.
		Group modemFWUpdatePreferencesGroup = new Group(parent, SWT.NONE);
		// Same four-column grid as the remote group; each of the two rows holds a label (2
		// columns), a text field (1) and a units label (1).
		GridLayout modemFWUpdatePreferencesGroupLayout = new GridLayout(4, true);
		modemFWUpdatePreferencesGroup.setLayout(modemFWUpdatePreferencesGroupLayout);
		GridData modemFWUpdatePreferencesGroupLayoutData = new GridData(GridData.FILL, GridData.FILL, true, false);
		modemFWUpdatePreferencesGroup.setLayoutData(modemFWUpdatePreferencesGroupLayoutData);
		modemFWUpdatePreferencesGroup.setText(TEXT_MODEM_FW_UPDATE);
		modemFWUpdatePreferencesGroup.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		// Create modem firmware update timeout text widgets.
		// Create modem firmware update timeout text label.
		Label modemFWUpdateTimeoutLabel = new Label(modemFWUpdatePreferencesGroup, SWT.LEFT);
		modemFWUpdateTimeoutLabel.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1));
		modemFWUpdateTimeoutLabel.setText(TEXT_MODEM_FW_UPDATE_TIMEOUT);
		modemFWUpdateTimeoutLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

		modemFWUpdateTimeoutText = new Text(modemFWUpdatePreferencesGroup, SWT.BORDER);
		GridData modemFWUpdateTimeoutLayoutData = new GridData(GridData.FILL, GridData.CENTER, true, false);
		modemFWUpdateTimeoutText.setLayoutData(modemFWUpdateTimeoutLayoutData);
		modemFWUpdateTimeoutText.setFont(FontsPalette.FONT_STANDARD.getFont());
		// Same copy-and-validate listener as the remote timeout field.
		modemFWUpdateTimeoutText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent event) {
				// Update internal value.
				modemFWUpdateTimeoutValue = modemFWUpdateTimeoutText.getText();
				// Validate the page.
				setValid(checkState());
			}
		});
		
		// Create units label.
		Label modemFWUpdateTimeoutLabelUnits = new Label(modemFWUpdatePreferencesGroup, SWT.LEFT);
		modemFWUpdateTimeoutLabelUnits.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		// Same literal range text as the remote units label.
		modemFWUpdateTimeoutLabelUnits.setText("(500 - 240000 " + TEXT_MS + ")");
		modemFWUpdateTimeoutLabelUnits.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		// Create modem initialization time text widgets.
		// Create modem initialization time text label.
		Label modemInitTimeLabel = new Label(modemFWUpdatePreferencesGroup, SWT.LEFT);
		modemInitTimeLabel.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1));
		modemInitTimeLabel.setText(TEXT_MODEM_FW_UPDATE_INITIALIZATION);
		modemInitTimeLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

		modemInitTimeText = new Text(modemFWUpdatePreferencesGroup, SWT.BORDER);
		GridData modemInitTimeLayoutData = new GridData(GridData.FILL, GridData.CENTER, true, false);
		modemInitTimeText.setLayoutData(modemInitTimeLayoutData);
		modemInitTimeText.setFont(FontsPalette.FONT_STANDARD.getFont());
		// Same copy-and-validate listener as the other two fields.
		modemInitTimeText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent event) {
				// Update internal value.
				modemInitTimeValue = modemInitTimeText.getText();
				// Validate the page.
				setValid(checkState());
			}
		});
		
		// Create units label.
		Label modemInitTimeLabelUnits = new Label(modemFWUpdatePreferencesGroup, SWT.LEFT);
		modemInitTimeLabelUnits.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		// Same literal range text as the remote units label.
		modemInitTimeLabelUnits.setText("(500 - 240000 " + TEXT_MS + ")");
		modemInitTimeLabelUnits.setFont(FontsPalette.FONT_STANDARD.getFont());
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
	 */
	@Override
	protected void performDefaults() {
		
		// Initialize internal values with default parameters.
		initDefaults();
		// Load page values with internal values.
		loadPageValues();
		// Validate the page.
		setValid(checkState());
		
		// Called only after the fields hold the defaults and the page has been validated.
		super.performDefaults();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#performOk()
	 */
	@Override
	public boolean performOk() {
		// Execute the apply operation.
		performApply();
		// performApply writes the three values to the store before the superclass handles OK.
		return super.performOk();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#performApply()
	 */
	@Override
	protected void performApply() {

		// Store the parameters in their respective preferences.
		int remoteTimeout = Integer.parseInt(remoteFWUpdateTimeoutValue);
		// These parses have no catch, so text that checkState rejects as unparseable would throw
		// NumberFormatException here. They rely on the page having been valid, and the values are
		// stored without a further range check.
		int modemTimeout = Integer.parseInt(modemFWUpdateTimeoutValue);
		int initTime = Integer.parseInt(modemInitTimeValue);
		
		preferencesManager.setRemoteFWUpdateTimeoutPreference(remoteTimeout);
		preferencesManager.setModemFWUpdateTimeoutPreference(modemTimeout);
		preferencesManager.setModemInitTimePreference(initTime);
	}

}
