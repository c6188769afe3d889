package com.pelviza.xctung.ui.configuration;

import com.pelviza.xctung.firmware.models.FlashFirmwareAction;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Composite that edits profile options. Each field mirrors a widget and is updated by its listener
 * or setter, and the getters return the fields rather than reading the widgets.
 */
public class ProfileDescriptionControl extends Composite {

	// Variables.
	private static final ArrayList invalidCharacters = new ArrayList();
	/**
	 * Drives the initial checkbox and radio selection and resetControl.
	 */
	private static final FlashFirmwareAction defaultPolicy = FlashFirmwareAction.FLASH_DIFFERENT;

	String profileDescription;
	FlashFirmwareAction flashPolicy;
	boolean resetToDefaults;
	boolean flashFileSystem;
	boolean useCustomScripts;

	/**
	 * Holds ProfileDescriptionControlValidateListener entries. Every option change calls
	 * descriptionControlChanged on each one.
	 */
	List validationListeners;

	Text descriptionText;
	Button flashFirmwareButton;
	Button flashAlwaysButton;
	Button flashDifferentButton;
	Button resetButton;
	Button flashFileSystemButton;
	Button customScriptsButton;

	/**
	 * Static block in order to add the list of invalid characters that cannot be included in the profile description.
	 */
	static {
		// Each entry is matched as a substring of the description.
		invalidCharacters.add(">");
		invalidCharacters.add("<");
		invalidCharacters.add("&");
	}

	/**
	 * Default constructor.
	 * 
	 * @param parent The parent composite.
	 */
	public ProfileDescriptionControl(Composite parent) {
		super(parent, SWT.NONE);

		// Initialize global variables.
		profileDescription = "";
		flashPolicy = defaultPolicy;
		resetToDefaults = false;
		flashFileSystem = false;
		useCustomScripts = false;

		validationListeners = new ArrayList();

		// Control properties.
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);

		GridData gd_control = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		setLayoutData(gd_control);

		setBackgroundMode(SWT.INHERIT_DEFAULT);

		// Profile configuration label.
		Label lblNewLabel = new Label(this, SWT.NONE);
		lblNewLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		lblNewLabel.setText("Profile configuration:");

		// Flash firmware.
		flashFirmwareButton = new Button(this, SWT.CHECK);
		GridData gd_flashFWButton = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_flashFWButton.horizontalIndent = 20;
		flashFirmwareButton.setLayoutData(gd_flashFWButton);
		flashFirmwareButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		flashFirmwareButton.setText("Flash radio firmware");
		// Checked unless the default is DONT_FLASH.
		flashFirmwareButton.setSelection(defaultPolicy != FlashFirmwareAction.DONT_FLASH);
		flashFirmwareButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// The radios are usable only while the flash checkbox is selected.
				flashAlwaysButton.setEnabled(flashFirmwareButton.getSelection());
				flashDifferentButton.setEnabled(flashFirmwareButton.getSelection());
				flashPolicy = getSelectedFlashPolicy();
				for (Iterator it = validationListeners.iterator(); it.hasNext();) {
					ProfileDescriptionControlValidateListener listener = (ProfileDescriptionControlValidateListener) it
							.next();
					listener.descriptionControlChanged();
				}
			}

		});

		// Radio button to flash only if different.
		flashDifferentButton = new Button(this, SWT.RADIO);
		GridData gd_flashDifferentButton = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_flashDifferentButton.horizontalIndent = 40;
		flashDifferentButton.setLayoutData(gd_flashDifferentButton);
		flashDifferentButton.setText(FlashFirmwareAction.FLASH_DIFFERENT.getDescription());
		// For the same reason, the "different" radio is selected when the default is DONT_FLASH.
		flashDifferentButton.setSelection(defaultPolicy == FlashFirmwareAction.FLASH_DIFFERENT
				|| defaultPolicy == FlashFirmwareAction.DONT_FLASH);
		flashDifferentButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		flashDifferentButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				flashPolicy = getSelectedFlashPolicy();
				for (Iterator it = validationListeners.iterator(); it.hasNext();) {
					ProfileDescriptionControlValidateListener listener = (ProfileDescriptionControlValidateListener) it
							.next();
					listener.descriptionControlChanged();
				}
			}

		});

		// Radio button to flash always.
		flashAlwaysButton = new Button(this, SWT.RADIO);
		GridData gd_flashAlwaysButton = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_flashAlwaysButton.horizontalIndent = 40;
		flashAlwaysButton.setLayoutData(gd_flashAlwaysButton);
		flashAlwaysButton.setText(FlashFirmwareAction.FLASH_ALWAYS.getDescription());
		flashAlwaysButton.setSelection(defaultPolicy == FlashFirmwareAction.FLASH_ALWAYS);
		flashAlwaysButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		flashAlwaysButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				flashPolicy = getSelectedFlashPolicy();
				for (Iterator it = validationListeners.iterator(); it.hasNext();) {
					ProfileDescriptionControlValidateListener listener = (ProfileDescriptionControlValidateListener) it
							.next();
					listener.descriptionControlChanged();
				}
			}

		});

		// Reset to factory defaults check button.
		resetButton = new Button(this, SWT.CHECK);
		GridData gd_resetButton = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_resetButton.horizontalIndent = 20;
		resetButton.setLayoutData(gd_resetButton);
		resetButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		resetButton.setText("Reset module to factory defaults before applying settings");
		resetButton.setSelection(resetToDefaults);
		resetButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				resetToDefaults = resetButton.getSelection();
				for (Iterator it = validationListeners.iterator(); it.hasNext();) {
					ProfileDescriptionControlValidateListener listener = (ProfileDescriptionControlValidateListener) it
							.next();
					listener.descriptionControlChanged();
				}
			}

		});

		// Flash file system check button.
		flashFileSystemButton = new Button(this, SWT.CHECK);
		GridData gd_flashFileSystemButton = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_flashFileSystemButton.horizontalIndent = 20;
		flashFileSystemButton.setLayoutData(gd_flashFileSystemButton);
		flashFileSystemButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		flashFileSystemButton.setText("Flash a file system");
		flashFileSystemButton.setSelection(flashFileSystem);
		flashFileSystemButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				flashFileSystem = flashFileSystemButton.getSelection();
				for (Iterator it = validationListeners.iterator(); it.hasNext();) {
					ProfileDescriptionControlValidateListener listener = (ProfileDescriptionControlValidateListener) it
							.next();
					listener.descriptionControlChanged();
				}
			}

		});

		// Use custom scripts check button.
		customScriptsButton = new Button(this, SWT.CHECK);
		GridData gd_customScriptsButton = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_customScriptsButton.horizontalIndent = 20;
		customScriptsButton.setLayoutData(gd_customScriptsButton);
		customScriptsButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		customScriptsButton.setText("Use custom scripts for XBee Multi Programmer");
		customScriptsButton.setSelection(useCustomScripts);
		customScriptsButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				useCustomScripts = customScriptsButton.getSelection();
				for (Iterator it = validationListeners.iterator(); it.hasNext();) {
					ProfileDescriptionControlValidateListener listener = (ProfileDescriptionControlValidateListener) it
							.next();
					listener.descriptionControlChanged();
				}
			}

		});

		// Profile description label.
		Label descriptionLabel = new Label(this, SWT.NONE);
		GridData gd_descriptionLabel = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_descriptionLabel.verticalIndent = 10;
		descriptionLabel.setLayoutData(gd_descriptionLabel);
		descriptionLabel.setText("Profile description:");

		// Profile description text.
		descriptionText = new Text(this, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
		GridData gd_descriptionText = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd_descriptionText.heightHint = 80;
		descriptionText.setLayoutData(gd_descriptionText);
		descriptionText.setFont(FontsPalette.FONT_STANDARD.getFont());
		descriptionText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent arg0) {

				// This also fires on descriptionText.setText, so setProfileDescription and
				// resetControl notify listeners too. Every listener gets the change first, then
				// the validation result.
				profileDescription = descriptionText.getText();

				for (Iterator it = validationListeners.iterator(); it.hasNext();) {
					ProfileDescriptionControlValidateListener listener = (ProfileDescriptionControlValidateListener) it
							.next();
					listener.descriptionControlChanged();
				}

				// Validation is reported only on text changes, never on button changes.
				String error = getValidationError();
				for (Iterator it = validationListeners.iterator(); it.hasNext();) {
					ProfileDescriptionControlValidateListener listener = (ProfileDescriptionControlValidateListener) it
							.next();
					listener.descriptionControlValidated(error);
				}
			}

		});
	}

	/**
	 * Validates descrption text and returns validation error if found.
	 * 
	 * @return <code>null</code> if validation is correct, validation error otherwise.
	 */
	public String getValidationError() {

		// A null or empty description gives null. "a<b" gives the error, and several invalid
		// characters give the same single message.
		String error = null;

		if (profileDescription != null && profileDescription.length() > 0)
			for (Iterator it = invalidCharacters.iterator(); it.hasNext();) {
				String chararacter = (String) it.next();
				if (profileDescription.contains(chararacter)) {
					error = "Description contains invalid characters.";
					continue;
				}
			}

		return error;
	}

	/**
	 * Returns current profile description.
	 * 
	 * @return Current profile description.
	 */
	public String getProfileDescription() {
		return profileDescription;
	}

	/**
	 * Sets new profile description.
	 * 
	 * @param description The new profile description.
	 */
	public void setProfileDescription(String description) {
		// The modify listener then reads the text back into this field.
		this.profileDescription = description;
		descriptionText.setText(description);
	}

	/**
	 * Returns current flash firmware policy.
	 * 
	 * @return Current flash firmware policy.
	 */
	public FlashFirmwareAction getFlashFWPolicy() {
		return flashPolicy;
	}

	/**
	 * Sets new flash firmware policy.
	 * 
	 * @param policy The new flash firmware policy.
	 */
	public void setFlashPolicy(FlashFirmwareAction policy) {

		// Button.setSelection sends no selection event, so no listener is notified. The radios are
		// enabled only while the flash checkbox is selected and enabled. A null policy throws
		// NullPointerException from the switch.
		switch (policy) {
		case FLASH_ALWAYS:
			flashFirmwareButton.setSelection(true);
			flashAlwaysButton.setSelection(true);
			flashDifferentButton.setSelection(false);
			break;
		case FLASH_DIFFERENT:
			flashFirmwareButton.setSelection(true);
			flashAlwaysButton.setSelection(false);
			flashDifferentButton.setSelection(true);
			break;
		// The "different" radio keeps the selection, so one radio is always selected when flashing
		// is turned back on.
		case DONT_FLASH:
			flashFirmwareButton.setSelection(false);
			flashAlwaysButton.setSelection(false);
			flashDifferentButton.setSelection(true);
			break;
		default:
			break;
		}


		boolean radiosEnabled = flashFirmwareButton.getSelection() && flashFirmwareButton.getEnabled();
		flashAlwaysButton.setEnabled(radiosEnabled);
		flashDifferentButton.setEnabled(radiosEnabled);

		flashPolicy = policy;
	}

	/**
	 * Returns current reset to defaults setting.
	 * 
	 * @return Current reset to defaults setting.
	 */
	public boolean getResetToDefaults() {
		return resetToDefaults;
	}

	/**
	 * Sets new reset to defaults setting.
	 * 
	 * @param reset The new reset to defaults setting.
	 */
	public void setResetToDefaults(boolean reset) {
		resetButton.setSelection(reset);
		resetToDefaults = reset;
	}

	/**
	 * Returns current flash file system setting.
	 * 
	 * @return Current flash file system setting.
	 */
	public boolean getFlashFileSystem() {
		return flashFileSystem;
	}

	/**
	 * Sets new flash file system setting.
	 * 
	 * @param flash The new flash file system setting.
	 */
	public void setFlashFileSystem(boolean flash) {
		flashFileSystemButton.setSelection(flash);
		flashFileSystem = flash;
	}

	/**
	 * Returns current use custom scripts setting.
	 * 
	 * @return Current use custom scripts setting.
	 */
	public boolean getUseCustomScripts() {
		return useCustomScripts;
	}

	/**
	 * Sets new use custom scripts setting.
	 * 
	 * @param use The new use custom scripts setting.
	 */
	public void setUseCustomScripts(boolean use) {
		customScriptsButton.setSelection(use);
		useCustomScripts = use;
	}

	/**
	 * Adds a desription control validation listener.
	 * 
	 * @param listener The listener to add.
	 */
	public void addValidationListener(ProfileDescriptionControlValidateListener listener) {
		// Duplicate listeners are ignored.
		synchronized (validationListeners) {
			if (!validationListeners.contains(listener))
				validationListeners.add(listener);
		}
	}

	/**
	 * Removes a given desription control validation listener.
	 * 
	 * @param listener The listener to remove.
	 */
	public void removeValidationListener(ProfileDescriptionControlValidateListener listener) {
		synchronized (validationListeners) {
			if (validationListeners.contains(listener))
				validationListeners.remove(listener);
		}
	}

	/**
	 * Enables or disables the control according to the given parameter.
	 * 
	 * @param enable {@code true} to enable the control, {@code false} to disable it.
	 */
	public void enableControl(boolean enable) {
		flashFirmwareButton.setEnabled(enable);

		// Enabling turns the radios back on only when the flash checkbox is selected. Disabling
		// always turns them off.
		if (enable && flashFirmwareButton.getSelection()) {
			flashAlwaysButton.setEnabled(enable);
			flashDifferentButton.setEnabled(enable);
		} else if (!enable) {
			flashAlwaysButton.setEnabled(enable);
			flashDifferentButton.setEnabled(enable);
		}

		resetButton.setEnabled(enable);
		flashFileSystemButton.setEnabled(enable);
		customScriptsButton.setEnabled(enable);
		descriptionText.setEnabled(enable);
	}

	/**
	 * Resets all controls on screen to their default selection.
	 */
	public void resetControl() {
		// Only the text reset at the end notifies listeners. setSelection on the buttons fires no
		// events.
		setFlashPolicy(defaultPolicy);

		resetButton.setSelection(false);
		resetToDefaults = false;

		flashFileSystemButton.setSelection(false);
		flashFileSystem = false;

		customScriptsButton.setSelection(false);
		useCustomScripts = false;

		// The modify listener already stores "" in profileDescription, and the next line stores it
		// again.
		descriptionText.setText("");
		profileDescription = "";
	}

	/**
	 * Derives the policy from the widgets. When the checkbox is set and "always" is not selected,
	 * the result is FLASH_DIFFERENT.
	 */
	private FlashFirmwareAction getSelectedFlashPolicy() {

		if (!flashFirmwareButton.getSelection())
			return FlashFirmwareAction.DONT_FLASH;
		else if (flashAlwaysButton.getSelection())
			return FlashFirmwareAction.FLASH_ALWAYS;
		else
			return FlashFirmwareAction.FLASH_DIFFERENT;
	}
}
