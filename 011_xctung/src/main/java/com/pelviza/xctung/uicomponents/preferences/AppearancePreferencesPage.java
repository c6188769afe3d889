/*
 * Builds a workbench preference page for appearance settings: a text size spinner and three
 * checkboxes for the top menu, toolbar texts and small toolbars. The four settings live in page
 * fields. They are filled from the preference manager's saved or default values, and
 * loadPageValues copies them into the widgets. Widget listeners copy edits back into the fields
 * and revalidate through checkState. On apply or OK the fields are written to the manager; if any
 * field differed from its stored value, the user is asked to restart, which saves the store and
 * restarts the workbench. createContents must create the widgets before any values are loaded into
 * them.
 */
package com.pelviza.xctung.uicomponents.preferences;

import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import java.io.IOException;

import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class AppearancePreferencesPage extends AbstractPreferencePage implements IWorkbenchPreferencePage {

	private static final String PAGE_TITLE = "Appearance";
	private static final String PAGE_DESCRIPTION = "Set appearance configuration:";

	private static final String TEXT_RESTART = "You must restart the application for the changes to take effect.";
	private static final String TEXT_GENERAL = "General";
	private static final String TEXT_FONTS_SIZE = "Font size percentage (%s - %s):";
	private static final String TEXT_TEXTS_ON_TOOLBARS = "Show text on toolbar actions";
	private static final String TEXT_SMALL_TOOLBARS = "Use reduced toolbars size";
	private static final String TEXT_SHOW_MENU = "Show top bar menu";

	private static final String QUESTION_TITLE = "Restart application?";
	private static final String QUESTION_TEXT = "In order to make the appearance changes to take effect it is "
			+ "necessary to restart the application.\n\nDo you want to restart it now?";

	private static final String ERROR_TEXT_SIZE_OUT_OF_RANGE = "Text size percentage is out of range ("
			+ "%s - %s)";

	/**
	 * Inclusive bounds for the text size percentage, used by the label text, the spinner limits
	 * and the range test in checkState; with these values 50 and 120 are accepted while 49 and 121
	 * are rejected.
	 */
	private static final int SIZE_DEFAULT = 100;
	private static final int SIZE_MIN = 50;
	private static final int SIZE_MAX = 120;

	/**
	 * Wraps the plugin's preference store: its getters supply the stored values that
	 * settingsChanged compares against, and its setters receive the page fields in performApply.
	 */
	private AppearancePreferencesManager preferencesManager;
	// Variables.
	private int textsSizeValue;
	private boolean showTextsOnToolbarsValue;
	private boolean smallToolbarsValue;
	private boolean showMenuValue;
	// UI.
	private Spinner textsSizeSpinner;
	private Button showTextsOnToolbarsButton;
	private Button smallToolbarsButton;
	private Button showMenuButton;

	public AppearancePreferencesPage() {
		this.setDescription(PAGE_DESCRIPTION);
		// The manager is bound to the plugin's store here, and init points the page at that same
		// store, so the page and the manager work on one set of preferences.
		preferencesManager = new AppearancePreferencesManager(UIComponentsPlugin.getDefault().getPreferenceStore());
	}

	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(UIComponentsPlugin.getDefault().getPreferenceStore());
	}

	@Override
	protected void initDefaults() {
		textsSizeValue = preferencesManager.getDefaultTextSizePreference();
		showTextsOnToolbarsValue = preferencesManager.getDefaultShowTextsOnToolbarsPreference();
		smallToolbarsValue = preferencesManager.getDefaultMakeToolbarsSmallPreference();
		showMenuValue = preferencesManager.getDefaultShowMenuPreference();
	}

	@Override
	protected void initSavedValues() {
		textsSizeValue = preferencesManager.getTextSizePreference();
		showTextsOnToolbarsValue = preferencesManager.getShowTextsOnToolbarsPreference();
		smallToolbarsValue = preferencesManager.getMakeToolbarsSmallPreference();
		showMenuValue = preferencesManager.getShowMenuPreference();
	}

	@Override
	protected void loadPageValues() {
		textsSizeSpinner.setSelection(textsSizeValue);
		showTextsOnToolbarsButton.setSelection(showTextsOnToolbarsValue);
		smallToolbarsButton.setSelection(smallToolbarsValue);
		showMenuButton.setSelection(showMenuValue);
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite mainComposite = new Composite(parent, SWT.NONE);
		mainComposite.setLayout(new GridLayout(1, false));
		mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Draw general group.
		drawGeneralPreferencesGroup(mainComposite);

		// Load the page values.
		initSavedValues();
		// Must follow drawGeneralPreferencesGroup, because loadPageValues writes into the widgets
		// it creates; called earlier, the widget fields would still be null.
		loadPageValues();

		// Update page valid status.
		setValid(checkState());

		return mainComposite;
	}

	/**
	 * Draws the general preferences group in the given parent composite.
	 * 
	 * @param parent Parent composite.
	 */
	private void drawGeneralPreferencesGroup(Composite parent) {
		Group generalGroup = new Group(parent, SWT.NONE);
		generalGroup.setLayout(new GridLayout(2, false));
		generalGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		generalGroup.setText(TEXT_GENERAL);
		generalGroup.setFont(FontsPalette.FONT_STANDARD.getFont());

		// Draw the text size preference components.
		Label textSizeLabel = new Label(generalGroup, SWT.NONE);
		textSizeLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		textSizeLabel.setText(String.format(TEXT_FONTS_SIZE, SIZE_MIN, SIZE_MAX));
		textSizeLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

		textsSizeSpinner = new Spinner(generalGroup, SWT.BORDER);
		GridData sizeSpinnerData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		textsSizeSpinner.setLayoutData(sizeSpinnerData);
		textsSizeSpinner.setMaximum(SIZE_MAX);
		textsSizeSpinner.setMinimum(SIZE_MIN);
		textsSizeSpinner.setSelection(SIZE_DEFAULT);
		textsSizeSpinner.setIncrement(1);
		// The five-character limit still lets values such as 99999 be typed; the modify listener
		// stores them in textsSizeValue, and checkState then marks the page invalid.
		textsSizeSpinner.setTextLimit(5);
		textsSizeSpinner.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		textsSizeSpinner.setFont(FontsPalette.FONT_STANDARD.getFont());
		textsSizeSpinner.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Empty or non-numeric text makes Integer.valueOf throw; the fallback -1 lies
				// below SIZE_MIN, so text such as "ab" yields -1, shows the out-of-range error and
				// makes the page invalid instead of keeping the previous size.
				try {
					textsSizeValue = Integer.valueOf(textsSizeSpinner.getText());
				} catch (Exception ex) {
					textsSizeValue = -1;
				}
				// Update page valid status.
				setValid(checkState());
			}
		});

		// Show menu.
		showMenuButton = new Button(generalGroup, SWT.CHECK);
		// Spanning both grid columns gives each checkbox a full row beneath the label and spinner
		// pair.
		GridData menuButtonData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		showMenuButton.setLayoutData(menuButtonData);
		showMenuButton.setText(TEXT_SHOW_MENU);
		showMenuButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		showMenuButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showMenuValue = showMenuButton.getSelection();
				// Update page valid status.
				setValid(checkState());
			}
		});

		// Show texts on toolbars.
		showTextsOnToolbarsButton = new Button(generalGroup, SWT.CHECK);
		GridData showTextsButtonData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		showTextsOnToolbarsButton.setLayoutData(showTextsButtonData);
		showTextsOnToolbarsButton.setText(TEXT_TEXTS_ON_TOOLBARS);
		showTextsOnToolbarsButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		showTextsOnToolbarsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showTextsOnToolbarsValue = showTextsOnToolbarsButton.getSelection();
				// Update page valid status.
				setValid(checkState());
			}
		});

		// Use small toolbars.
		smallToolbarsButton = new Button(generalGroup, SWT.CHECK);
		GridData smallToolbarsButtonData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		smallToolbarsButton.setLayoutData(smallToolbarsButtonData);
		smallToolbarsButton.setText(TEXT_SMALL_TOOLBARS);
		smallToolbarsButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		smallToolbarsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				smallToolbarsValue = smallToolbarsButton.getSelection();
				// Update page valid status.
				setValid(checkState());
			}
		});

		// Draw warning message.
		Composite warningComposite = new Composite(generalGroup, SWT.NONE);
		GridLayout warningLayout = new GridLayout(1, false);
		warningLayout.marginWidth = 0;
		warningComposite.setLayout(warningLayout);
		warningComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 4, 1));
		drawWarningMessage(warningComposite);
	}

	/**
	 * Draws the warning message.
	 * 
	 * @param composite Parent composite.
	 */
	private void drawWarningMessage(Composite composite) {
		// Main composite.
		Composite mainComposite = new Composite(composite, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		mainComposite.setLayout(layout);
		mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		Label warningIcon = new Label(mainComposite, SWT.NONE);
		warningIcon.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));
		warningIcon.setImage(ImagesPalette.OBJ_16_WARNING.getImage());

		Label messageLabel = new Label(mainComposite, SWT.WRAP);
		messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		messageLabel.setText(TEXT_RESTART);
		messageLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
	}

	@Override
	public boolean checkState() {
		// Only the text size can fail validation; the checkbox listeners still call this method so
		// that the page message and valid state are refreshed after every edit.
		if (textsSizeValue < SIZE_MIN || textsSizeValue > SIZE_MAX) {
			setErrorMessage(String.format(ERROR_TEXT_SIZE_OUT_OF_RANGE, SIZE_MIN, SIZE_MAX));
			return false;
		}

		setErrorMessage(null);
		// On success the error is cleared and the page title is shown as the normal message.
		setMessage(PAGE_TITLE);

		return true;
	}

	@Override
	protected void performDefaults() {
		// Restores default values into the fields and widgets only; nothing is passed to the
		// preference manager until performApply runs.
		initDefaults();
		loadPageValues();
		setValid(checkState());
		super.performDefaults();
	}

	@Override
	public boolean performOk() {
		// Applies first, so the restart question and a possible workbench restart can happen
		// before the superclass completes OK.
		performApply();
		return super.performOk();
	}

	@Override
	protected void performApply() {
		// Check if settings have been changed.
		boolean restart = settingsChanged();

		// Save the preferences.
		preferencesManager.setTextSizePreference(textsSizeValue);
		preferencesManager.setShowTextsOnToolbarsPreference(showTextsOnToolbarsValue);
		preferencesManager.setMakeToolbarsSmallPreference(smallToolbarsValue);
		preferencesManager.setShowMenuPreference(showMenuValue);

		// restart was computed by settingsChanged before the four setters above ran, so it
		// compares the fields with the values held before this apply.
		if (!restart)
			return;

		// Ask for restart application.
		boolean confirmed = UIComponentsPlugin.openQuestion(QUESTION_TITLE, QUESTION_TEXT);
		// Declining the question leaves the new values set in the manager, but skips the explicit
		// save and the restart below.
		if (confirmed) {
			// Save all preferences.
			try {
				((IPersistentPreferenceStore) preferencesManager.getPreferenceStore()).save();
			} catch (IOException e) {
				// A failed save is only printed, and the workbench restart still goes ahead.
				e.printStackTrace();
			}
			// Restart application.
			PlatformUI.getWorkbench().restart();
		}
	}

	/**
	 * Returns true at the first of the four settings whose field differs from the manager's
	 * current value; for example, a stored size of 100 against a field of 110 returns true without
	 * checking the checkboxes.
	 */
	private boolean settingsChanged() {
		if (preferencesManager.getTextSizePreference() != textsSizeValue)
			return true;
		if (preferencesManager.getShowTextsOnToolbarsPreference() != showTextsOnToolbarsValue)
			return true;
		if (preferencesManager.getMakeToolbarsSmallPreference() != smallToolbarsValue)
			return true;
		if (preferencesManager.getShowMenuPreference() != showMenuValue)
			return true;
		return false;
	}

}
