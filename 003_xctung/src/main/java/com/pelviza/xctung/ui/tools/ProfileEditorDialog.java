package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.tools.MXIProfileParser;
import com.pelviza.xctung.firmware.tools.XMLProfileParser;
import com.pelviza.xctung.firmware.tools.ZIPProfileParser;
import com.pelviza.xctung.firmware.utils.FileUtils;
import com.pelviza.xctung.ui.configuration.CustomScriptControl;
import com.pelviza.xctung.ui.configuration.CustomScriptControlValidateListener;
import com.pelviza.xctung.ui.configuration.FileSystemControl;
import com.pelviza.xctung.ui.configuration.FileSystemControlValidateListener;
import com.pelviza.xctung.ui.configuration.FirmwaresListControl;
import com.pelviza.xctung.ui.configuration.FirmwaresListControlValidateListener;
import com.pelviza.xctung.ui.configuration.ProfileDescriptionControl;
import com.pelviza.xctung.ui.configuration.ProfileDescriptionControlValidateListener;
import com.pelviza.xctung.ui.configuration.XBeeSettingControlChangeListener;
import com.pelviza.xctung.ui.firmwareexplorer.FirmwareExplorerConfigurationControl;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.customization.ApplicationCustomization;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.wizards.CreateProfileWizard;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * This tool dialog allows to create, load and edit XBee profiles.
 * 
 */
public final class ProfileEditorDialog extends AbstractToolDialog
		implements CustomScriptControlValidateListener,
		FileSystemControlValidateListener, FirmwaresListControlValidateListener,
		ProfileDescriptionControlValidateListener, XBeeSettingControlChangeListener,
		ApplicationCustomization {
	
	// Variables.
	boolean hasUnsavedChanges;
	/**
	 * While true, updateValidation returns at once. It stays true from the constructor until
	 * createDialogArea has built every control, so listeners fired during construction never touch
	 * half-built widgets.
	 */
	private boolean initializing;
	/**
	 * Set once the profile's stored AT settings have been applied to the explorer. Until then
	 * xbeeSettingControlChanged ignores changes, so applying the saved settings does not count as
	 * an unsaved edit.
	 */
	private boolean settingsApplied;
	/**
	 * Forces loadFirmwareIntoExplorer to reload even when the explorer already holds an equal
	 * firmware. It is set back to true on every reset, so each newly loaded profile starts from a
	 * fresh explorer.
	 */
	private boolean firmwareNeedsReload;
	
	XBeeProfile currentProfile;
	
	XBeeProfile initialProfile;
	
	// Firmware of the loaded profile and the firmware currently selected.
	private XBeeFirmware originalFirmware;
	private XBeeFirmware firmware;
	
	TabItem placeholderTab;
	
	// Variables of the content panel.
	private Composite contentLayoutComposite;
	
	private StackLayout contentLayout;
	
	private Label profileLabel;
	TabFolder tabFolder;
	private TabItem configurationTab;
	TabItem firmwareSettingsTab;
	
	ToolItem saveItem;
	
	ProfileDescriptionControl profileDescriptionControl;
	
	FirmwaresListControl firmwaresControl;
	
	FirmwareExplorerConfigurationControl firmwareExplorerControl;
	
	FileSystemControl fileSystemControl;
	
	CustomScriptControl preScriptControl;
	CustomScriptControl postScriptControl;
	
	ToolBar toolBar;
	
	Menu contextMenu; 
	
	/**
	 * Class constructor.
	 * 
	 * Initializes a new dialog with no profile.
	 * 
	 * @param shell The parent shell.
	 */
	public ProfileEditorDialog(Shell shell) {
		// Same as passing a null profile.
		this(shell, null);
	}
	
	/**
	 * Class constructor.
	 * 
	 * Initializes a new dialog for the specified profile.
	 * 
	 * @param shell The parent shell.
	 * @param profile The initial profile.
	 */
	public ProfileEditorDialog(Shell shell, XBeeProfile profile) {
		super(shell, "Profile Editor", "This tool allows you to create new profiles or load and edit existing ones.");
		
		// Initialize values.
		this.hasUnsavedChanges = false;
		// Set to false only at the end of createDialogArea.
		this.initializing = true;
		this.settingsApplied = false;
		// The first firmware load always reaches the explorer.
		this.firmwareNeedsReload = true;
		this.currentProfile = null;
		// Kept as given; the constructor does not load it.
		this.initialProfile = profile;
		this.originalFirmware = null;
		this.firmware = null;
		this.placeholderTab = null;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected final Control createDialogArea(Composite parent) {
		// Initialize the area.
		Composite area = (Composite)super.createDialogArea(parent);
		// Get the layout of the area.
		GridLayout layout = (GridLayout)area.getLayout();
		// Zero margins and spacing let the white header panel and the separator reach the dialog
		// edges.
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		area.setLayout(layout);
		area.layout();
		
		// Set the header image of the dialog.
		setHeaderImage(ImagesPalette.HEADER_TOOLS_PROFILE_EDITOR.getImage());
		
		// Header panel.
		Composite headerPanel = new Composite(area, SWT.NONE);
		GridLayout headerPanelLayout = new GridLayout(1, false);
		headerPanelLayout.marginHeight = 10;
		headerPanelLayout.marginWidth = 10;
		headerPanel.setLayout(headerPanelLayout);
		headerPanel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		headerPanel.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		// Children inherit the white background unless they set their own.
		headerPanel.setBackgroundMode(SWT.INHERIT_DEFAULT);
		
		// Create the header separator.
		Label headerSeparator = new Label(area, SWT.SEPARATOR | SWT.HORIZONTAL);
		headerSeparator.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		// Content panel.
		Composite contentPanel = new Composite(area, SWT.NONE);
		GridLayout contentPanelLayout = new GridLayout(1, false);
		contentPanelLayout.marginHeight = 10;
		contentPanelLayout.marginWidth = 10;
		contentPanel.setLayout(contentPanelLayout);
		contentPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Tool bar panels.
		Composite toolBarPanel = new Composite(headerPanel, SWT.NONE);
		GridLayout toolbaLayout = new GridLayout(4, false);
		toolbaLayout.marginHeight = 0;
		toolBarPanel.setLayout(toolbaLayout);
		toolBarPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		toolBarPanel.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		
		// Toolbar.
		toolBar = new ToolBar(toolBarPanel, SWT.FLAT | SWT.WRAP);
		// Sized to its items; the toolbar panel has room for four columns.
		GridData toolBarData = new GridData(SWT.FILL, SWT.FILL, false, false);
		toolBar.setLayoutData(toolBarData);
		toolBar.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		toolBar.setFont(FontsPalette.FONT_STANDARD.getFont());
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
			toolBar.setFont(FontsPalette.FONT_7.getFont());
		
		// Create profile button.
		ToolItem createItem = new ToolItem(toolBar, SWT.PUSH | SWT.CENTER | SWT.BOTTOM);
		createItem.setToolTipText("Create a new profile");
		if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
			createItem.setText("Create");
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference()) {
			createItem.setImage(ImagesPalette.TOOL_32_CREATE_PROFILE.getImage());
			createItem.setDisabledImage(ImagesPalette.TOOL_32_CREATE_PROFILE_DISABLED.getImage());
		} else {
			createItem.setImage(ImagesPalette.TOOL_48_CREATE_PROFILE.getImage());
			createItem.setDisabledImage(ImagesPalette.TOOL_48_CREATE_PROFILE_DISABLED.getImage());
		}
		createItem.addSelectionListener(new CreateProfileToolListener(this));
		
		// Separator.
		new ToolItem(toolBar, SWT.SEPARATOR);
		
		// Load profile button.
		ToolItem loadItem = new ToolItem(toolBar, SWT.PUSH | SWT.CENTER | SWT.BOTTOM);
		loadItem.setToolTipText("Load a profile to inspect and edit it");
		if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
			loadItem.setText("Load");
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference()) {
			loadItem.setImage(ImagesPalette.TOOL_32_LOAD.getImage());
			loadItem.setDisabledImage(ImagesPalette.TOOL_32_LOAD_DISABLED.getImage());
		} else {
			loadItem.setImage(ImagesPalette.TOOL_48_LOAD.getImage());
			loadItem.setDisabledImage(ImagesPalette.TOOL_48_LOAD_DISABLED.getImage());
		}
		loadItem.addSelectionListener(new LoadProfileToolListener(this));
		
		// Create the save button.
		saveItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		saveItem.setToolTipText("Save profile");
		if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
			saveItem.setText("Save");
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference()) {
			saveItem.setImage(ImagesPalette.TOOL_32_SAVE.getImage());
			saveItem.setDisabledImage(ImagesPalette.TOOL_32_SAVE_DISABLED.getImage());
		} else {
			saveItem.setImage(ImagesPalette.TOOL_48_SAVE.getImage());
			saveItem.setDisabledImage(ImagesPalette.TOOL_48_SAVE_DISABLED.getImage());
		}
		saveItem.addSelectionListener(new SaveProfileToolListener(this));
		
		// Since there is no profile loaded, disable initially the save button.
		saveItem.setEnabled(false);
		
		// Create the menu.
		contextMenu = new Menu(headerPanel.getShell(), SWT.POP_UP);
		// Save.
		MenuItem save = new MenuItem(contextMenu, SWT.PUSH | SWT.CENTER | SWT.BOTTOM);
		save.setToolTipText("Save current profile");
		save.setText("Save profile");
		save.setImage(ImagesPalette.TOOL_24_SAVE_PROFILE.getImage());
		save.addSelectionListener(new SaveProfileMenuListener(this));
		// Save as.
		MenuItem saveAs = new MenuItem(contextMenu, SWT.PUSH | SWT.CENTER | SWT.BOTTOM);
		saveAs.setToolTipText("Save a new profile");
		saveAs.setText("Save as new profile...");
		saveAs.setImage(ImagesPalette.TOOL_24_SAVE_PROFILE.getImage());
		saveAs.addSelectionListener(new SaveAsNewProfileMenuListener(this));
		
		toolBarPanel.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());

		// Create the profile info label.
		Composite profileInfoPanel = new Composite(headerPanel, SWT.NONE);
		GridLayout profileInfoLayout = new GridLayout(2, false);
		profileInfoLayout.marginWidth = 0;
		profileInfoPanel.setLayout(profileInfoLayout);
		profileInfoPanel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Label profileLabelTitle = new Label(profileInfoPanel, SWT.NONE);
		profileLabelTitle.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		profileLabelTitle.setText("Profile loaded: ");
		profileLabelTitle.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		
		profileLabel = new Label(profileInfoPanel, SWT.NONE);
		GridData profileLabelData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		profileLabel.setLayoutData(profileLabelData);
		profileLabel.setText("-");
		profileLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		// Create the content layout.
		contentLayoutComposite = new Composite(contentPanel, SWT.NONE);
		// The stack shows either the empty-profile image or the tab folder. loadProfile switches
		// it to the tab folder once a profile is loaded.
		contentLayout = new StackLayout();
		contentLayout.marginHeight = 0;
		contentLayout.marginWidth = 0;
		contentLayoutComposite.setLayout(contentLayout);
		contentLayoutComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Content tab folder.
		tabFolder = new TabFolder(contentLayoutComposite, SWT.NONE);
		tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout tabFolderLayout = new GridLayout(1, false);
		tabFolder.setLayout(tabFolderLayout);
		tabFolder.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		// Content tabs //
		
		// >>>>> Configuration tab.
		
		configurationTab = new TabItem(tabFolder, SWT.NONE);
		configurationTab.setText("Configuration");
		Composite configurationArea = new Composite(tabFolder, SWT.NONE);
		configurationArea.setLayout(new GridLayout(1, false));
		
		// Profile description.
		profileDescriptionControl = new ProfileDescriptionControl(configurationArea);
		profileDescriptionControl.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		profileDescriptionControl.addValidationListener(this);
		
		// Configuration tab.
		configurationTab.setControl(configurationArea);
		
		// >>>>> XBee firmware tab.
		
		TabItem firmwareTab = new TabItem(tabFolder, SWT.NONE);
		firmwareTab.setText("XBee firmware");
		Composite content = new Composite(tabFolder, SWT.NONE);
		content.setLayout(new GridLayout(1, false));
		
		// Firmwares list control.
		firmwaresControl = new ConfigurableFirmwaresListControl(this, content, null, false,
				true, true);
		// Values are filled in before this dialog registers as a listener, so the initial
		// population cannot reach firmwaresListControlValidated.
		firmwaresControl.initializeValues();
		firmwaresControl.addValidationListener(this);
		firmwaresControl.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		// Forces the white background onto every child of the firmwares list control.
		firmwaresControl.setBackgroundMode(SWT.INHERIT_FORCE);
		
		// XBee firmware tab.
		firmwareTab.setControl(content);
		
		// >>>>> XBee settings tab.
		
		firmwareSettingsTab = new TabItem(tabFolder, SWT.NONE);
		firmwareSettingsTab.setText("Firmware settings");
		Composite firmwareSettingContainer = new Composite(tabFolder, SWT.NONE);
		GridLayout firmwareSettingsContainerLayout = new GridLayout(1, false);
		firmwareSettingContainer.setLayout(firmwareSettingsContainerLayout);
		
		// Firmware explorer control.
		firmwareExplorerControl = new FirmwareExplorerConfigurationControl(firmwareSettingContainer, null, true);
		firmwareExplorerControl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		firmwareExplorerControl.enableToolBarControls(true);
		firmwareExplorerControl.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		// Explorer edits arrive at xbeeSettingControlChanged.
		firmwareExplorerControl.addChangeListener(this);
		
		// Firmware settings tab.
		firmwareSettingsTab.setControl(firmwareSettingContainer);
		
		// >>>>> File system tab.
		
		TabItem fileSystemTab = new TabItem(tabFolder, SWT.NONE);
		fileSystemTab.setText("File system");
		Composite vfsContainer = new Composite(tabFolder, SWT.NONE);
		vfsContainer.setLayout(new GridLayout(1, false));
		
		// File System control.
		fileSystemControl = new FileSystemControl(vfsContainer);
		fileSystemControl.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		fileSystemControl.addValidationListener(this);
		
		// File system tab.
		fileSystemTab.setControl(vfsContainer);
		
		// >>>>> Custom scripts tab.
		
		TabItem scriptTab = new TabItem(tabFolder, SWT.NONE);
		scriptTab.setText("Custom scripts");
		Composite scriptContainer = new Composite(tabFolder, SWT.NONE);
		scriptContainer.setLayout(new GridLayout(1, false));
		
		// Pre-scripts.
		preScriptControl = new CustomScriptControl(scriptContainer, false);
		preScriptControl.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		preScriptControl.addValidationListener(this);
		
		// Post-scripts.
		postScriptControl = new CustomScriptControl(scriptContainer, true);
		GridData postScriptControlData = new GridData(SWT.FILL, SWT.FILL, true, true);
		postScriptControlData.verticalIndent = 20;
		postScriptControl.setLayoutData(postScriptControlData);
		postScriptControl.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		postScriptControl.addValidationListener(this);
		
		// Script tab.
		scriptTab.setControl(scriptContainer);
		
		// End of content tabs //
		
		// Select the configuration tab by default.
		tabFolder.setSelection(configurationTab);
		tabFolder.forceFocus();
		// Disable the tab folder until the user loads or create a profile.
		tabFolder.setEnabled(false);
		// Tab changes are handled by TabSelectionListener.
		tabFolder.addSelectionListener(new TabSelectionListener(this));
		
		// Default image.
		Label statusImage = new Label(contentLayoutComposite, SWT.NONE);
		statusImage.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
		statusImage.setImage(ImagesPalette.IMAGE_PROFILE_EMPTY.getImage());
		statusImage.setAlignment(SWT.CENTER);
		// With no profile, only the placeholder image is visible.
		contentLayout.topControl = statusImage;
		contentLayoutComposite.layout();
		
		// Show an empty profile.
		resetProfileState();
		
		// From here on, listener callbacks run the full validation.
		initializing = false;
		
		// Set the minimum dialog size.
		getShell().setMinimumSize(600, 700);
		
		return parent;
	}
	
	/**
	 * Loads the specified profile.
	 * 
	 * @param profilePath The path to the profile file.
	 */
	final void loadProfile(String profilePath) {
		// Check if there are unsaved changes.
		if (hasUnsavedChanges) {
			// Declining keeps the current profile and its edits.
			if (!XctungPlugin.openQuestion("Unsaved changes", "There are changes in the profile that " +
					"have not been saved. If you load a new profile they will be lost.\n\nDo you want to " +
					"load a new profile anyway?"))
				return;
		}
		
		// Prompt user to select a profile file if needed and parse it.
		XBeeProfile myProfile = promptAndParseProfile(profilePath);
		// Null covers both a cancelled file dialog and a parse error; the error has already been
		// shown.
		if (myProfile == null)
			return;
		
		// Check that the firmware specified in the profile is installed.
		if (!XctungPlugin.getDefault().getXBeeFirmwaresManager().checkFirmwareInstalled(myProfile))
			return;
		
		// Reset profile state before loading the new profile.
		resetProfileState();
		
		// Save the profile as the current one.
		currentProfile = myProfile;
		
		// Set the profile firmware.
		if (XctungPlugin.getDefault().getXBeeFirmwaresManager().getXBeeFirmware(myProfile.getFirmwareFile()) != null)
			try {
				// Clone the profile firmware.
				firmware = XctungPlugin.getDefault().getXBeeFirmwaresManager().
						getXBeeFirmware(myProfile.getFirmwareFile()).cloneFirmware();
				// Save the original firmware as well.
				originalFirmware = firmware;
			} catch (CloneNotSupportedException e) {
				XctungPlugin.openError("Load profile error", "Could not load the profile firmware > " + e.getMessage());
				// The reset above has already cleared the controls, so a failed clone leaves the
				// editor empty.
				currentProfile = null;
				return;
			}
		
		// Set the profile description.
		if (myProfile.getDescription() != null)
			profileDescriptionControl.setProfileDescription(myProfile.getDescription());
		// Set the flash radio firmware action.
		profileDescriptionControl.setFlashPolicy(myProfile.getFlashRadioFirmwareAction());
		// Set the reset settings to defaults action.
		profileDescriptionControl.setResetToDefaults(myProfile.shouldResetSettings());
		// Enable the file system flash option if needed.
		if (myProfile.hasFileSystem())
			profileDescriptionControl.setFlashFileSystem(true);
		// Enable the custom script option if needed.
		if (myProfile.hasPreScriptCommand() || myProfile.hasPostScriptCommand())
			profileDescriptionControl.setUseCustomScripts(true);
		
		// Select the firmware in the firmwares list control.
		firmwaresControl.selectFirmware(firmware);
		// If there is a cellular modem attached, flag it.
		if (myProfile.hasCellularModemFirmware())
			firmwaresControl.setAttachModemFirmware(true);
		
		// Load the profile firmware into the firmware explorer control.
		if (firmwaresControl.getSelectedFirmware() != null)
			loadFirmwareIntoExplorer();
		
		// Specify the file system path to the profile file system files.
		if (myProfile.hasFileSystem())
			fileSystemControl.setFileSystemFolderPath(myProfile.getAttachedFileSystemPath());
		
		// Specify the pre-processing script.
		if (myProfile.hasPreScriptCommand()) {
			preScriptControl.setScriptCommand(myProfile.getPreScriptCommand());
			preScriptControl.setScriptTimeout(myProfile.getPreScriptTimeout());
		}
		// Specify the post-processing script.
		if (myProfile.hasPostScriptCommand()) {
			postScriptControl.setScriptCommand(myProfile.getPostScriptCommand());
			postScriptControl.setScriptTimeout(myProfile.getPostScriptTimeout());
		}
		
		// Set the pre/post script folder paths if needed.
		if (myProfile.hasPreScript())
			preScriptControl.setScriptFolderPath(myProfile.getAttachedPreScriptPath());
		if (myProfile.hasPostScript())
			postScriptControl.setScriptFolderPath(myProfile.getAttachedPostScriptPath());
		
		// Enable certain controls now that the profile is loaded.
		profileDescriptionControl.enableControl(true);
		fileSystemControl.enableControls(true);
		preScriptControl.enableControls(true);
		postScriptControl.enableControls(true);
		// Now that firmware and settings are loaded, enable the tab folder.
		tabFolder.setEnabled(true);
		// Select configuration tab.
		tabFolder.setSelection(configurationTab);
		
		// Update profile label.
		profileLabel.setText(myProfile.getProfileFilePath());
		
		// Since the profile was just loaded, there are no unsaved changes.
		hasUnsavedChanges = false;
		
		// Validate the profile.
		updateValidation();
		
		// Select proper layout.
		contentLayout.topControl = tabFolder;
		contentLayoutComposite.layout();
	}
	
	/**
	 * Resets the profile state to put the tool in a clean state.
	 */
	private void resetProfileState() {
		// Reset variables.
		currentProfile = null;
		originalFirmware = null;
		firmware = null;
		settingsApplied = false;
		firmwareNeedsReload = true;
		
		// Reset certain controls.
		profileDescriptionControl.enableControl(false);
		profileDescriptionControl.resetControl();
		// Clears the firmware selection, which also keeps the explorer from being reloaded until a
		// new firmware is chosen.
		firmwaresControl.selectFirmware(null);
		tabFolder.setEnabled(false);
		tabFolder.setSelection(configurationTab);
		fileSystemControl.setFileSystemFolderPath(null);
		preScriptControl.enableControls(false);
		postScriptControl.enableControls(false);
		preScriptControl.setScriptFolderPath(null);
		postScriptControl.setScriptFolderPath(null);
		profileLabel.setText("-");
		
		// Cleared last on purpose: the control resets above can fire this dialog's listeners,
		// which set hasUnsavedChanges to true, so this line must come after them to leave a clean
		// state.
		hasUnsavedChanges = false;
	}
	
	/**
	 * Prompts the user to select a profile file and parses it.
	 * 
	 * @param profilePath The path to the profile file to load.
	 *                    {@code null} if the user wants to manually select the profile to load.
	 * 
	 * @return The parsed profile, {@code null} if there was any error parsing
	 *         the profile.
	 * 
	 * @see XBeeProfile
	 */
	public static XBeeProfile promptAndParseProfile(String profilePath) {
		// If the profile path has not been specified, prompt user to select
		// the profile to load.
		if (profilePath == null) {
			FileDialog dialog = new FileDialog(XctungPlugin.getStandardDisplay().getActiveShell());
			dialog.setText("Select the radio profile to load.");
			// These are the same three extensions the parser dispatch below accepts.
			dialog.setFilterExtensions(new String [] {"*.xpro", "*.xml", "*.pro"});
			profilePath = dialog.open();
			if (profilePath == null)
				return null;
		}
		
		// Delete temporal directory.
		FileUtils.delete(XBeeProfile.PROFILE_TEMP_DIR_LOAD);
		
		String errorMessage = null;
		XBeeProfile newProfile = null;
		try {
			// The parser is chosen from the extension, ignoring case, so "A.XPRO" is read as a ZIP
			// profile. Any other extension is rejected without parsing.
			if (profilePath.toLowerCase().endsWith(".pro"))
				newProfile = MXIProfileParser.parseProfile(profilePath);
			else if (profilePath.toLowerCase().endsWith(".xml"))
				newProfile = XMLProfileParser.parseProfile(profilePath);
			else if (profilePath.toLowerCase().endsWith(".xpro"))
				newProfile = ZIPProfileParser.parseProfile(profilePath);
			else 
				errorMessage = "The specified file is not a profile file.";
		} catch (ParsingException e) {
			errorMessage = "Could not load the specified profile > " + e.getMessage();
		}
		
		// Covers a parser that returns null without throwing.
		if (newProfile == null && errorMessage == null)
			errorMessage = "Could not load the specified profile > Error parsing the file.";
		
		if (errorMessage != null) {
			// Show error message.
			XctungPlugin.openError("Load profile error", errorMessage);
			return null;
		}
		return newProfile;
	}
	
	/**
	 * Updates the validation of the dialog.
	 */
	private void updateValidation() {
		if (initializing)
			return;
		
		String errorMessage = null;
		
		// Check validation from the sub-controls.
		if ((errorMessage = profileDescriptionControl.getValidationError()) == null)
			errorMessage = firmwaresControl.getValidationError();
		if (errorMessage == null)
			errorMessage = fileSystemControl.getValidationError();
		if (errorMessage == null)
			errorMessage = preScriptControl.getValidationError();
		if (errorMessage == null)
			errorMessage = postScriptControl.getValidationError();
		
		// Within this block each failing check overwrites the previous message, so the last one
		// wins. For example, with no firmware selected and file system flashing enabled but no
		// folder, the file system message is the one shown.
		if (errorMessage == null) {
			if (firmwaresControl.getSelectedFirmware() == null)
				errorMessage = "You must specify a firmware version.";
			if (profileDescriptionControl.getFlashFileSystem())
				if (fileSystemControl.getFileSystemFolderPath() == null)
					errorMessage = "You must specify a file system.";
			if (profileDescriptionControl.getUseCustomScripts()) {
				String preScriptCommand = preScriptControl.getScriptCommand();
				String postScriptCommand = postScriptControl.getScriptCommand();
				if ((preScriptCommand == null || preScriptCommand.isEmpty()) &&
						(postScriptCommand == null || postScriptCommand.isEmpty()))
					errorMessage = "You must specify either a pre or a post-processing script, or both.";
				String preScriptPath = preScriptControl.getScriptFolderPath();
				String postScriptPath = postScriptControl.getScriptFolderPath();
				String preScriptTimeout = preScriptControl.getScriptTimeout();
				String postScriptTimeout = postScriptControl.getScriptTimeout();
				boolean preScriptCommandEmpty = preScriptCommand == null || preScriptCommand.isEmpty();
				boolean preScriptPathEmpty = preScriptPath == null || preScriptPath.isEmpty();
				boolean preTimeoutEmtpy = preScriptTimeout == null || preScriptTimeout.isEmpty();
				// && binds tighter than ||, so the pre-script is invalid when a path has no
				// command, or when a command has no timeout.
				if (preScriptCommandEmpty && !preScriptPathEmpty || 
						!preScriptCommandEmpty && preTimeoutEmtpy) {
					// Invalid pre-script.
					errorMessage = "You must specify a command for the inputted pre-processing script path.";
				}
				boolean postScriptCommandEmpty = postScriptCommand == null || postScriptCommand.isEmpty();
				boolean postScriptPathEmpty = postScriptPath == null || postScriptPath.isEmpty();
				boolean postTimeoutEmtpy = postScriptTimeout == null || postScriptTimeout.isEmpty();
				if (postScriptCommandEmpty && !postScriptPathEmpty || 
						!postScriptCommandEmpty && postTimeoutEmtpy) {
					// Invalid post-script.
					errorMessage = "You must specify a command for the inputted post-processing script path.";
				}
			}
		}
		
		// If the file system flash option is not enabled disable the controls as well.
		if (!profileDescriptionControl.getFlashFileSystem())
			fileSystemControl.enableControls(false);
		else
			fileSystemControl.enableControls(true);
			
		// Same with custom scripts.
		if (!profileDescriptionControl.getUseCustomScripts()) {
			preScriptControl.enableControls(false);
			postScriptControl.enableControls(false);
		} else {
			preScriptControl.enableControls(true);
			postScriptControl.enableControls(true);
		}
		
		// Save is enabled only when there is no error and something has changed since the last
		// load or save.
		if (errorMessage == null) {
			setError(null);
			if (hasUnsavedChanges)
				saveItem.setEnabled(true);
			else
				saveItem.setEnabled(false);
		} else {
			setError(errorMessage);
			saveItem.setEnabled(false);
		}
	}
	
	/**
	 * Loads the currently selected firmware into the firmware explorer control.
	 */
	final void loadFirmwareIntoExplorer() {
		// The explorer is reloaded when it is empty, when it holds a firmware not equal to the
		// selected one, or when a reload was forced.
		if (firmwareExplorerControl.getXBeeFirmware() == null ||
				!firmwareExplorerControl.getXBeeFirmware().equals(firmware) ||
				firmwareNeedsReload) {
			firmwareExplorerControl.loadFirmware(firmware, null);
			firmwareExplorerControl.layout();
			firmwareNeedsReload = false;
		}
		// If there are firmware settings stored with the profile, apply them.
		// This is only done while the selected firmware is the profile's original one.
		if (firmware != null && originalFirmware != null && firmware.equals(originalFirmware) && !settingsApplied) {
			try {
				// Apply the settings.
				firmwareExplorerControl.applyAndSelectSettings(XBeeProfile.getATSettingsFromProfile(currentProfile, firmware));
			} catch (ParsingException e) {
				XctungPlugin.openError("Load profile error", "Could not load the profile settings > " + e.getMessage());
			}
			// Set even when parsing failed, so the error is shown only once per load, and from
			// here on explorer changes count as unsaved edits.
			settingsApplied = true;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected final void createButtonsForButtonBar(Composite parent) {
		// Create the close button.
		Button closeButton = createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, false);
		closeButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		closeButton.addSelectionListener(new CloseSelectionListener(this));
		
		// Start the background tasks thread.
		BackgroundTaskThread backgroundThread = new BackgroundTaskThread(this);
		// The thread is started once, when the button bar is created.
		backgroundThread.start();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelviza.xctung.ui.tools.AbstractToolDialog#getDialogMode()
	 */
	@Override
	protected final int getDialogMode() {
		return 2;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelviza.xctung.ui.tools.AbstractToolDialog#getDialogWidth()
	 */
	@Override
	protected final int getDialogWidth() {
		// Same as the minimum width set in createDialogArea.
		return 600;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelviza.xctung.ui.tools.AbstractToolDialog#getDialogHeight()
	 */
	@Override
	protected final int getDialogHeight() {
		// Same as the minimum height set in createDialogArea.
		return 700;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelviza.xctung.ui.configuration.FileSystemControlValidateListener#fileSystemControlValidated(java.lang.String)
	 */
	@Override
	public final void fileSystemControlValidated(String errorMessage)  {
		// Any file system validation event is treated as an edit.
		hasUnsavedChanges = true;
		updateValidation();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelviza.xctung.ui.configuration.CustomScriptControlValidateListener#customScriptControlValidated(java.lang.String, boolean)
	 */
	@Override
	public final void customScriptControlValidated(String errorMessage, boolean postScript) {
		// Any script validation event is treated as an edit, for both pre- and post-scripts.
		hasUnsavedChanges = true;
		updateValidation();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelviza.xctung.ui.configuration.ProfileDescriptionControlValidateListener#descriptionControlChanged()
	 */
	@Override
	public final void descriptionControlChanged() {
		// A description change marks the profile as changed before it is validated.
		hasUnsavedChanges = true;
		updateValidation();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelviza.xctung.ui.configuration.ProfileDescriptionControlValidateListener#descriptionControlValidated(java.lang.String)
	 */
	@Override
	public final void descriptionControlValidated(String errorMessage) {
		// Unlike descriptionControlChanged, validation alone does not mark the profile as changed.
		updateValidation();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelviza.xctung.ui.configuration.FirmwaresListControlValidateListener#firmwaresListControlValidated(java.lang.String)
	 */
	@Override
	public final void firmwaresListControlValidated(String errorMessage) {
		hasUnsavedChanges = true;
		updateValidation();
		// The firmware is re-cloned only when the selection is valid. updateValidation has already
		// run and does not read this field.
		if (errorMessage == null) {
			try {
				firmware = firmwaresControl.getSelectedFirmware().cloneFirmware();
			} catch (CloneNotSupportedException e) {
				XctungPlugin.openError("Load profile error", "Could not load the profile firmware > " + e.getMessage());
				return;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#close()
	 */
	@Override
	public final boolean close() {
		// Check if there are unsaved changes.
		if (hasUnsavedChanges) {
			// Returning false keeps the dialog open along with its edits.
			if (!XctungPlugin.openQuestion("Unsaved changes", "There are changes in the profile that " +
					"have not been saved. If you close the editor they will be lost.\n\nDo you want to " +
					"close it anyway?"))
				return false;
		}
			
		// Delete temporal directory.
		FileUtils.delete(XBeeProfile.PROFILE_TEMP_DIR_LOAD);
		
		return super.close();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelviza.xctung.ui.configuration.XBeeSettingControlChangeListener#xbeeSettingControlChanged()
	 */
	@Override
	public final void xbeeSettingControlChanged() {
		// Changes fired before the profile's settings are applied, including those caused by
		// applying them, are not counted as edits.
		if (!settingsApplied)
			return;
		hasUnsavedChanges = true;
		updateValidation();
	}
	
	/**
	 * Opens the wizard to create a new profile and loads the created profile.
	 */
	void openCreateProfileWizard() {
		CreateProfileWizard wizard = new CreateProfileWizard(null, null);
		WizardDialog wizardDialog = new CreateProfileWizardDialog(this,
				XctungPlugin.getStandardDisplay().getActiveShell(), wizard);
		wizardDialog.open();
		// Load the created profile, if any.
		String createdProfilePath = CreateProfileWizard.getCreatedProfilePath();
		if (createdProfilePath != null)
			loadProfile(createdProfilePath);
	}
	
	/**
	 * Saves the current profile.
	 * 
	 * @param overwrite {@code true} to overwrite the loaded profile file,
	 *                  {@code false} to save it as a new profile.
	 */
	void saveProfile(boolean overwrite) {
		// overwrite = true needs a loaded profile, because it reads the current profile's file
		// path.
		CreateProfileWizard.profileCreated = CreateProfileWizard.createProfile(
				profileDescriptionControl.getProfileDescription(),
				fileSystemControl.getFileSystemFolderPath(),
				preScriptControl.getScriptCommand(), postScriptControl.getScriptCommand(),
				preScriptControl.getScriptTimeout(), postScriptControl.getScriptTimeout(),
				preScriptControl.getScriptFolderPath(), postScriptControl.getScriptFolderPath(),
				profileDescriptionControl.getResetToDefaults(), firmwaresControl.getAttachModemFirmware(),
				firmwaresControl.getSelectedFirmware(), profileDescriptionControl.getFlashFWPolicy(),
				firmwareExplorerControl.getSelectedSettings(),
				overwrite ? currentProfile.getProfileFilePath() : null);
		if (!CreateProfileWizard.profileCreated) {
			// After a firmware download error, the attach-modem option is turned off before
			// returning. The profile stays unsaved and the save button keeps its state.
			if (CreateProfileWizard.downloadFirmwareError)
				firmwaresControl.setAttachModemFirmware(false);
			return;
		}
		// Cleared before loadProfile so that loading the saved copy does not ask about unsaved
		// changes.
		hasUnsavedChanges = false;
		saveItem.setEnabled(false);
		// Load the newly created profile.
		if (!overwrite)
			loadProfile(CreateProfileWizard.getCreatedProfilePath());
	}
}
