/*
 * Builds the base SWT panel that shows an XBee firmware's settings: a main composite holding a
 * toolbar area (filled in by subclasses) above a scrollable holder for an XBeeSettingsComposite.
 * loadFirmware recreates that settings composite on the UI thread, runs the subclass's load
 * runnable inside a progress dialog, and marks the firmware as loaded three seconds later from a
 * background thread. Profile loading parses a .pro or .xml file, lets the subclass accept or
 * reject the profile, then copies its values onto the matching firmware settings by AT command;
 * profile saving writes the current values to an XML file. The search field, the expand/collapse
 * buttons and the profile and reset handlers all work on the shared xbeeSettingsContainer field,
 * which initializeSettingsComposite creates and replaces.
 */
package com.pelviza.xctung.ui.configuration;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.models.XBeeProfileSetting;
import com.pelviza.xctung.firmware.models.XBeeSettingButton;
import com.pelviza.xctung.firmware.models.XBeeSettingNoControl;
import com.pelviza.xctung.firmware.tools.MXIProfileParser;
import com.pelviza.xctung.firmware.tools.XMLProfileParser;
import com.pelviza.xctung.firmware.tools.XMLProfileWriter;
import com.pelviza.xctung.managers.XBeeFirmwaresManager;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Base composite that shows the XBee settings of a firmware together with
 * search, expand/collapse and profile tools.
 * 
 */
public abstract class AbstractConfigurationControl extends Composite {

	protected static final String TASK_LOADING_FIRMWARE = "Updating user interface...";

	protected final static String TOOLTIP_RESET_SETTINGS = "Load default firmware settings";
	protected final static String TOOLTIP_PROFILE = "Configuration profiles";
	protected final static String TOOLTIP_EXPAND_SECTIONS = "Expand all settings sections";
	protected final static String TOOLTIP_COLLAPSE_SECTIONS = "Collapse all settings sections";

	protected final static String TEXT_LOAD_PROFILE = "Load configuration profile";
	protected final static String TEXT_SAVE_PROFILE = "Save configuration profile";
	protected final static String TEXT_SELECT_PROFILE_DEST = "Select the destination profile file.";
	protected final static String TEXT_SELECT_PROFILE_SOURCE = "Select the radio profile to load.";
	protected final static String TEXT_PARAMETER = "Parameter";

	protected final static String ERROR_TITLE_SAVE_PROFILE = "Save profile error";
	protected final static String ERROR_TITLE_LOAD_PROFILE = "Load profile error";
	protected final static String ERROR_TITLE_LOAD_FIRMWARE = "Firmware not found";
	protected final static String ERROR_SAVE_PROFILE_INVALID_DESCRIPTION_FILE = "The current firmware does not have a valid description file.";
	protected final static String ERROR_SAVE_PROFILE_COULD_NOT_SAVE = "Could not save the profile > ";
	protected final static String ERROR_LOAD_PROFILE_NOT_PROFILE_FILE = "The specified file is not a profile file.";
	protected final static String ERROR_LOAD_FIRMWARE_NOT_FOUND = "Could not find any firmware for the selected device.";
	protected final static String ERROR_LOAD_PROFILE_COULD_NOT_LOAD = "Could not load the specified profile > ";
	/**
	 * Built on the generic load prefix; shown when a parser returns null without throwing.
	 */
	protected final static String ERROR_LOAD_PROFILE_ERROR_PARSING = ERROR_LOAD_PROFILE_COULD_NOT_LOAD
			+ "Error parsing the file.";
	protected final static String ERROR_LOAD_PROFILE_FW_NOT_EXIST = "The firmware required by the profile does not exist in the XCTU installation.";

	protected static final String PREFIX_PROFILE = "profile_";

	/**
	 * Both filters are offered when loading a profile; saving offers only the XML filter.
	 */
	protected static final String FILTER_PRO = "*.pro";
	protected static final String FILTER_XML = "*.xml";

	// Reference to the table where the XBee settings are shown.
	public XBeeSettingsComposite xbeeSettingsContainer;

	// Firmware lists.
	protected FirmwaresListControl firmwareListControl;

	// Composite that holds the settings composite and allows scroll.
	protected ScrolledComposite settingsCompositeHolder;

	// General composites.
	protected Composite mainComposite;

	// Toolbars
	public ToolBar configurationToolbar;
	protected ToolItem resetSettingsItem;
	protected ToolItem profileItem;
	protected ToolItem expandCategoriesItem;
	protected ToolItem collapseCategoriesItem;

	// Menu for profile options.
	public Menu profileMenu;

	// Search text field.
	protected Text searchText;

	// Boolean to know whether we can load firmware or not.
	protected boolean canLoadFirmware;

	/**
	 * Passed to every settings composite that initializeSettingsComposite creates; nothing in this
	 * class changes it.
	 */
	protected boolean readOnly = false;

	/**
	 * Filled lazily by getXBeeFirmwaresManager; read it through that method rather than directly.
	 */
	protected XBeeFirmwaresManager xbeeFirmwaresManager;

	/**
	 * Parent: the parent widget (composite).
	 */
	public AbstractConfigurationControl(Composite parent) {
		super(parent, SWT.NONE);

		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		setLayout(layout);

		// Grabs extra space in both directions, fills horizontally and centres vertically within
		// its parent's grid cell.
		setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		// INHERIT_FORCE makes child widgets take this composite's background, even those that
		// would otherwise draw their own.
		setBackgroundMode(SWT.INHERIT_FORCE);

		// Runs from the constructor, so a subclass's createToolBar executes before that subclass's
		// own field initializers and constructor body have run.
		drawControl();
	}

	/**
	 * The creation order sets the visual order: the single-column GridLayout stacks children as
	 * they are created, so the toolbar built by createToolBar sits above the scrollable settings
	 * holder.
	 */
	protected void drawControl() {

		// ****************** MAIN COMPOSITE ******************//
		// Create the main composite
		mainComposite = new Composite(this, SWT.NO_BACKGROUND);
		mainComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		GridLayout layout = new GridLayout(1, false);
		mainComposite.setLayout(layout);

		// ****** TOOLBAR COMPOSITE ******//
		// Create the toolbar.
		createToolBar();

		// ************************************************************//
		// ****************** XBEE SETTINGS COMPOSITE ******************//
		// ************************************************************//
		// Create the scrollable holder of the settings composite.
		settingsCompositeHolder = new ScrolledComposite(mainComposite,
				SWT.H_SCROLL | SWT.V_SCROLL);
		settingsCompositeHolder.setBackgroundMode(SWT.INHERIT_DEFAULT);
		// Each click on a vertical scroll arrow moves the content by 10 pixels.
		settingsCompositeHolder.getVerticalBar().setIncrement(10);
		settingsCompositeHolder.setBackground(ColorsPalette.COLOR_WHITE
				.getColor());

		GridLayout xbeeSettingsLayout = new GridLayout(1, false);
		xbeeSettingsLayout.verticalSpacing = 0;
		xbeeSettingsLayout.horizontalSpacing = 0;
		xbeeSettingsLayout.marginWidth = 0;
		xbeeSettingsLayout.marginHeight = 0;
		settingsCompositeHolder.setLayout(xbeeSettingsLayout);
		settingsCompositeHolder.setLayoutData(new GridData(GridData.FILL_BOTH));

		// With both expand flags set, the content is stretched to at least the holder's client
		// area; the minimum sizes set in initializeSettingsComposite decide when scrolling is
		// needed.
		settingsCompositeHolder.setExpandHorizontal(true);
		settingsCompositeHolder.setExpandVertical(true);
	}

	protected abstract void createToolBar();

	/**
	 * Builds the search box plus the expand and collapse buttons inside the toolbar composite a
	 * subclass supplies; with a null composite nothing is created and searchText and both category
	 * items stay null.
	 */
	protected void createToolBarUtilitiesControls(Composite toolBarComposite) {
		if (toolBarComposite == null)
			return;

		Composite utilitiesComposite = new Composite(toolBarComposite, SWT.NONE);
		// Two columns: the loupe icon on the left, the search text on the right.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 3;
		utilitiesComposite.setLayout(layout);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd.heightHint = 42;
		gd.widthHint = 118;
		utilitiesComposite.setLayoutData(gd);
		utilitiesComposite.setBackground(ColorsPalette.COLOR_LIGHT_GRAY
				.getColor());

		Label loupe = new Label(utilitiesComposite, SWT.NONE);
		GridData gdLabel = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		gdLabel.verticalIndent = 6;
		loupe.setLayoutData(gdLabel);
		loupe.setImage(ImagesPalette.TOOL_24_SEARCH.getImage());

		searchText = new Text(utilitiesComposite, SWT.BORDER | SWT.SEARCH);
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd.verticalIndent = 6;
		searchText.setLayoutData(gd);
		// At most two characters can be typed into the search field.
		searchText.setTextLimit(2);
		searchText.setMessage(TEXT_PARAMETER);
		searchText.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		searchText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				// highlightSetting also runs on empty text; its result colours the field yellow
				// when a setting matches, red when none does, and white once the text is empty.
				boolean exist = xbeeSettingsContainer.highlightSetting(searchText.getText());
				if(searchText.getText().length() != 0) {
					if(exist)
						searchText.setBackground(ColorsPalette.COLOR_LIGHT_YELLOW.getColor());
					else
						searchText.setBackground(ColorsPalette.COLOR_LIGHT_RED.getColor());
				} else
					searchText.setBackground(ColorsPalette.COLOR_WHITE.getColor());
			}
		});

		// Leaving the field clears every highlight; coming back re-applies the highlight for
		// whatever text is still in the field.
		searchText.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				xbeeSettingsContainer.unHighlightSettings();
			}

			@Override
			public void focusGained(FocusEvent e) {
				xbeeSettingsContainer.highlightSetting(searchText.getText());
			}
		});

		// Added to the toolbar composite after the search composite and aligned to the end of its
		// cell.
		ToolBar utilitiesToolBar = new ToolBar(toolBarComposite, SWT.FLAT);
		utilitiesToolBar.setLayoutData(new GridData(SWT.END, SWT.CENTER,
				false, false));
		utilitiesToolBar.setBackground(ColorsPalette.COLOR_LIGHT_GRAY
				.getColor());

		expandCategoriesItem = new ToolItem(utilitiesToolBar, SWT.NONE);
		expandCategoriesItem.setImage(ImagesPalette.TOOL_24_EXPAND.getImage());
		expandCategoriesItem.setDisabledImage(ImagesPalette.TOOL_24_EXPAND_DISABLED.getImage());
		expandCategoriesItem.setToolTipText(TOOLTIP_EXPAND_SECTIONS);
		expandCategoriesItem.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// true opens every settings category; the collapse item below passes false.
				xbeeSettingsContainer.expandCategories(true);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		collapseCategoriesItem = new ToolItem(utilitiesToolBar, SWT.NONE);
		collapseCategoriesItem.setImage(ImagesPalette.TOOL_24_COLLAPSE
				.getImage());
		collapseCategoriesItem.setDisabledImage(ImagesPalette.TOOL_24_COLLAPSE_DISABLED.getImage());
		collapseCategoriesItem.setToolTipText(TOOLTIP_COLLAPSE_SECTIONS);
		collapseCategoriesItem.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				xbeeSettingsContainer.expandCategories(false);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
	}

	/**
	 * Creates the XBee settings composite and redraws it.
	 */
	public void initializeSettingsComposite() {
		// The previous composite is disposed first so the holder never keeps an old settings table
		// as an extra child.
		if (xbeeSettingsContainer != null)
			xbeeSettingsContainer.dispose();
		xbeeSettingsContainer = new XBeeSettingsComposite(
				settingsCompositeHolder, null, readOnly);
		// The scrolled holder shows only the composite set as its content, so the new table must
		// be registered here.
		settingsCompositeHolder.setContent(xbeeSettingsContainer);
		settingsCompositeHolder.setMinHeight(0);
		settingsCompositeHolder.setMinWidth(0);
	}

	protected abstract IRunnableWithProgress declareLoadFirmwareRunnable(
			final XBeeFirmware xbeeFirmware,
			final GenericXBeeProgressDialog progress);

	/**
	 * Runs the given runnable with the given progress dialog in the UI thread.
	 * 
	 * @param runnable
	 *            The runnable to run.
	 * @param progress
	 *            The progress dialog.
	 * @param cancellable
	 *            {@code true} if the task can be cancelled, {@code false}
	 *            otherwise.
	 */
	protected void runWithProgress(final IRunnableWithProgress runnable,
			final GenericXBeeProgressDialog progress,
			final boolean cancellable) {
		// syncExec blocks the caller until the dialog's run returns. Both checked exceptions are
		// printed and swallowed, so callers cannot see a failure this way; loadFirmware relies on
		// its own flag instead.
		XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
			public void run() {
				try {
					progress.run(true, cancellable, runnable);
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Launches a progress dialog that shows the progress of the configuration
	 * settings loading.
	 * 
	 * @param firmware
	 *            The XBee firmware for which loading the settings.
	 * @param progress
	 *            The progress dialog or {@code null} to create a new one.
	 */
	public void loadFirmware(final XBeeFirmware firmware,
			GenericXBeeProgressDialog progress) {
		// Reset on every call. The UI runnable clears it when no firmware was given, and because
		// syncExec waits for that runnable, the check below sees the updated value.
		canLoadFirmware = true;
		xbeeSettingsContainer.setFirmwareLoaded(false);
		XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				initializeSettingsComposite();
				if (firmware == null) {
					XctungPlugin.openError(ERROR_TITLE_LOAD_FIRMWARE,
							ERROR_LOAD_FIRMWARE_NOT_FOUND);
					canLoadFirmware = false;
				}
			}
		});

		if (!canLoadFirmware)
			return;

		// When no dialog is supplied, one is created with the active shell as its parent.
		if (progress == null) {
			progress = new GenericXBeeProgressDialog(XctungPlugin
					.getStandardDisplay().getActiveShell(),
					TASK_LOADING_FIRMWARE, 3);
		}

		// A one-element array lets the anonymous runnable write the result. It stays true if the
		// subclass runnable throws, because the flag is cleared only after run returns normally,
		// and runWithProgress swallows the exception.
		final boolean[] loadFailed = { true };
		final IRunnableWithProgress loadRunnable = declareLoadFirmwareRunnable(firmware, progress);
		runWithProgress(new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				loadRunnable.run(monitor);
				loadFailed[0] = false;
			}
		}, progress, false);
		if (loadFailed[0])
			return;

		// Mark the firmware as loaded after a short delay.
		final XBeeSettingsComposite container = xbeeSettingsContainer;
		Thread t = new Thread() {
			public void run() {
				try {
					// Waits 3000 ms; if the thread is interrupted, the wait simply ends early and
					// the flag is still set.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
				// Widget access must happen on the UI thread, so the update is posted with
				// asyncExec rather than run on this thread.
				XctungPlugin.getStandardDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						if (!container.isDisposed())
							container.setFirmwareLoaded(true);
					}
				});
			}
		};
		t.start();
	}

	/**
	 * Opens a file dialog to select a profile to load.
	 */
	public void handleLoadProfilePressed() {
		// show a new file dialog
		FileDialog dialog = new FileDialog(XctungPlugin.getStandardDisplay()
				.getActiveShell());
		dialog.setText(TEXT_SELECT_PROFILE_SOURCE);

		dialog.setFilterExtensions(new String[] { FILTER_XML, FILTER_PRO });
		// A null path means the user cancelled the dialog, and nothing else happens.
		String loadFilePath = dialog.open();
		if (loadFilePath == null) {
			return;
		}

		XBeeProfile newProfile = null;
		String errorText = null;

		try {
			// The extension check ignores case, so "Radio.PRO" goes to the MXI parser and
			// "radio.Xml" to the XML parser; any other extension produces the not-a-profile error.
			if (loadFilePath.toLowerCase().endsWith(".pro"))
				newProfile = MXIProfileParser.parseProfile(loadFilePath);
			else if (loadFilePath.toLowerCase().endsWith(".xml"))
				newProfile = XMLProfileParser.parseProfile(loadFilePath);
			else
				errorText = ERROR_LOAD_PROFILE_NOT_PROFILE_FILE;
		} catch (ParsingException e) {
			errorText = ERROR_LOAD_PROFILE_COULD_NOT_LOAD + e.getMessage();
		}

		// A parser that returns null without throwing still produces an error dialog, using the
		// parsing message.
		if(newProfile == null && errorText == null)
			errorText = ERROR_LOAD_PROFILE_ERROR_PARSING;
		if (errorText != null) {
			// show error dialog
			XctungPlugin.openError(ERROR_TITLE_LOAD_PROFILE, errorText);
			return;
		}
		// The subclass decides whether the profile fits; settings are copied only when it returns
		// true.
		if(loadProfile(newProfile))
			loadSettingsFromProfile(newProfile);
	}

	protected abstract boolean loadProfile(XBeeProfile newProfile);

	/**
	 * Loads the intended profile.
	 * 
	 * @param newProfile
	 *            The profile that will be loaded.
	 */
	public void loadSettingsFromProfile(XBeeProfile newProfile) {
		// Each profile entry is matched to a firmware setting by its AT command. Entries the
		// firmware does not know are skipped silently, and firmware settings missing from the
		// profile keep their values.
		XBeeFirmware firmware = xbeeSettingsContainer.getXBeeFirmware();
		for (XBeeProfileSetting profileSetting : (ArrayList<XBeeProfileSetting>) (ArrayList) newProfile.getATSettings()) {
			AbstractXBeeSetting setting = firmware.getAtSetting(profileSetting
					.getATCommand());
			if (setting != null) {
				setting.setCurrentValue(profileSetting.getValue());
				setting.setCustomDefault(profileSetting.isCustomDevault());
			}
		}
		// Values were changed on the model objects only; this refreshes the table so they appear
		// on screen.
		xbeeSettingsContainer.updateSettings();
	}

	/**
	 * Opens a file dialog to select a profile to save.
	 */
	public void handleSaveProfilePressed() {
		// The firmware comes from the current table and is used below without a null check.
		final XBeeFirmware firmware = xbeeSettingsContainer.getXBeeFirmware();

		FileDialog dialog = new FileDialog(XctungPlugin.getStandardDisplay()
				.getActiveShell(), SWT.SAVE);
		// With overwrite set, the dialog asks the user to confirm before an existing file is
		// replaced.
		dialog.setOverwrite(true);
		dialog.setText(TEXT_SELECT_PROFILE_DEST);
		dialog.setFilterExtensions(new String[] { FILTER_XML });
		dialog.setFileName(PREFIX_PROFILE + firmware.getFirmwareVersion()
				+ ".xml");
		String saveFilePath = dialog.open();
		if (saveFilePath == null)
			return;

		String definitionFileLocation = firmware.getDefinitionFileLocation();
		String descriptionFileName = null;
		// Takes the text after the last '/'. For example "defs/fw.xml" yields "fw.xml", while a
		// path with no '/' or one ending in '/' leaves the name null and triggers the error below.
		// Backslashes are not treated as separators.
		if (definitionFileLocation.lastIndexOf("/") != -1
				&& definitionFileLocation.lastIndexOf("/") != definitionFileLocation
						.length() - 1) {
			descriptionFileName = definitionFileLocation
					.substring(definitionFileLocation.lastIndexOf("/") + 1);
		}
		if (descriptionFileName == null) {
			XctungPlugin.openError(ERROR_TITLE_SAVE_PROFILE,
					ERROR_SAVE_PROFILE_INVALID_DESCRIPTION_FILE);
			return;
		}

		XBeeProfile newProfile = new XBeeProfile(descriptionFileName);
		for (AbstractXBeeSetting setting : (ArrayList<AbstractXBeeSetting>) (ArrayList) firmware.getAtSettings()) {
			// Button and no-control settings are left out of the saved profile; every other
			// setting is written with its current value and custom-default flag.
			if (setting instanceof XBeeSettingButton
					|| setting instanceof XBeeSettingNoControl)
				continue;

			newProfile.addATSetting(new XBeeProfileSetting(setting
					.getATCommand(), setting.getCurrentValue(), setting
					.isCustomDefault()));
		}

		// A write failure is reported in a dialog with the exception message appended.
		try {
			XMLProfileWriter.writeXMLProfile(newProfile, new File(saveFilePath));
		} catch (IOException e) {
			XctungPlugin.openError(ERROR_TITLE_SAVE_PROFILE,
					ERROR_SAVE_PROFILE_COULD_NOT_SAVE + e.getMessage());
		}
	}

	/**
	 * Resets the shown firmware's settings to their defaults, and returns quietly when there is no
	 * table or no firmware yet.
	 */
	public void handleLoadDefaultSettingsPressed() {
		if (xbeeSettingsContainer == null)
			return;

		XBeeFirmware firmware = xbeeSettingsContainer.getXBeeFirmware();
		if (firmware == null)
			return;

		for (AbstractXBeeSetting setting : (ArrayList<AbstractXBeeSetting>) (ArrayList) firmware.getAtSettings()) {
			// Settings of type 2 keep their current value.
			if (setting.getType() == 2)
				continue;
			// Only the current value is reset; the custom-default flag of each setting is left as
			// it was.
			setting.setCurrentValue(setting.getDefaultValue());
		}
		// Redraws the table with the default values just applied.
		xbeeSettingsContainer.updateSettings();
	}

	public XBeeSettingsComposite getXBeeSettingsContainer() {
		return xbeeSettingsContainer;
	}

	public ScrolledComposite getSettingsCompositeHolder() {
		return settingsCompositeHolder;
	}

	/**
	 * resetSettingsItem and profileItem come from the subclass's createToolBar, and the other
	 * three from createToolBarUtilitiesControls, so all five must exist before this is called.
	 */
	protected void enableToolBars(boolean value) {
		resetSettingsItem.setEnabled(value);
		profileItem.setEnabled(value);
		searchText.setEnabled(value);
		expandCategoriesItem.setEnabled(value);
		collapseCategoriesItem.setEnabled(value);
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	protected XBeeFirmwaresManager getXBeeFirmwaresManager() {
		// Fetched from the plugin on first use and cached in the field afterwards.
		if (xbeeFirmwaresManager == null)
			xbeeFirmwaresManager = XctungPlugin.getDefault().getXBeeFirmwaresManager();

		return xbeeFirmwaresManager;
	}
}
