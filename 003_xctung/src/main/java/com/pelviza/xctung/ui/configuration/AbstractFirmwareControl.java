package com.pelviza.xctung.ui.configuration;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.models.XBeeProfileSetting;
import com.pelviza.xctung.firmware.utils.FileUtils;
import com.pelviza.xctung.managers.ToolsManager;
import com.pelviza.xctung.managers.UpdateFirmwareManager;
import com.pelviza.xctung.managers.XBeeDevicesManager;
import com.pelviza.xctung.managers.XBeeFirmwaresManager;
import com.pelviza.xctung.ui.tools.ProfileEditorDialog;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.customization.ApplicationCustomization;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.wizards.CreateProfileWizard;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * This class represents the base control used to configure the firmware settings.
 * 
 */
public abstract class AbstractFirmwareControl extends Composite implements ApplicationCustomization {
	
	// Constants: Runnable tasks.
	protected static final String TASK_LOADING_FIRMWARE =			"Updating user interface...";
	protected static final String TASK_LOADING_FILE_SYSTEM =		"Flashing file system...";
	protected static final String TASK_TRANSFERRING_FILE_SYSTEM =	"Transferring file system...";
	protected static final String TASK_FORMATTING_FILE_SYSTEM =		"Formatting file system...";
	
	// Constants: Tooltips.
	protected static final String TOOLTIP_RESET_SETTINGS = "Load default firmware settings";
	protected static final String TOOLTIP_PROFILE = "Configuration profiles";
	protected static final String TOOLTIP_EXPAND_SECTIONS = "Expand all settings sections";
	protected static final String TOOLTIP_COLLAPSE_SECTIONS = "Collapse all settings sections";
	
	// Constants: Texts.
	protected static final String TEXT_RESET_SETTINGS = "Default";
	protected static final String TEXT_PROFILE = "Profile";
	protected static final String TEXT_LOAD_PROFILE = "Apply configuration profile";
	protected static final String TEXT_SAVE_PROFILE = "Create configuration profile";
	protected static final String TEXT_PARAMETER = "Parameter";
	
	// Constants: Error text.
	protected static final String ERROR_TITLE_DEVICE_DISPOSED = "Device does not exist.";
	protected static final String ERROR_TITLE_SAVE_PROFILE = "Save profile error";
	protected static final String ERROR_TITLE_LOAD_PROFILE = "Load profile error";
	protected static final String ERROR_TITLE_LOAD_FIRMWARE = "Firmware not found";
	protected static final String ERROR_SAVE_PROFILE_INVALID_DESCRIPTION_FILE = "The current firmware does not have a valid description file.";
	
	protected static final String QUESTION_TITLE_RESET_DEFAULTS = "Reset to defaults"; 
	
	protected static final String ERROR_DEVICE_DISPOSED = "The selected radio module was disposed.";
	protected static final String ERROR_SAVE_PROFILE_COULD_NOT_SAVE = "Could not save the profile > ";
	protected static final String ERROR_LOAD_PROFILE_NOT_PROFILE_FILE = "The specified file is not a profile file.";
	
	protected static final String ERROR_LOAD_FIRMWARE_NOT_FOUND = "Could not find any firmware for the selected device.";
	
	protected static final String ERROR_LOAD_PROFILE_COULD_NOT_LOAD = "Could not load the specified profile > ";
	/**
	 * Both messages start with the could-not-load prefix, followed by the specific cause.
	 */
	protected static final String ERROR_LOAD_PROFILE_ERROR_PARSING = ERROR_LOAD_PROFILE_COULD_NOT_LOAD + "Error parsing the file.";
	protected static final String ERROR_LOAD_PROFILE_INVALID = ERROR_LOAD_PROFILE_COULD_NOT_LOAD + "Invalid firmware file.";
	/**
	 * APPLICATION_NAME is inherited through ApplicationCustomization.
	 */
	protected static final String ERROR_LOAD_PROFILE_FW_NOT_EXIST = "The firmware required by the profile does not exist in the " + APPLICATION_NAME + " installation.";
	protected static final String ERROR_LOAD_PROFILE_REMOTE_UPDATE_NOT_SUPPORTED = "Remote firmware update is not supported in the selected module.";
	
	// Constants: Questions text.
	protected static final String QUESTION_RESET_DEFAULTS = "Are you sure you want to reset all the firmware settings to their default value?"+"\n\n"+"Changes will not take effect until a write operation is performed.";
	
	protected static final String PREFIX_NETWORK = "Network ";
	
	// Variables.
	private ToolBar configurationToolBar;
	
	// Tool items.
	protected ToolItem resetSettingsItem;
	protected ToolItem profileItem;
	protected ToolItem expandCategoriesItem;
	protected ToolItem collapseCategoriesItem;
	
	// Menus.
	protected Menu profileMenu;
	protected MenuItem loadProfileMenuItem;
	protected MenuItem saveProfileMenuItem;
	
	// Search components.
	public Text searchText;
	
	protected boolean canLoadFirmware;
	/**
	 * These defaults match the one-argument constructor, which passes true for both.
	 */
	protected boolean canEditSettings = true;
	protected boolean canWriteSettings = true;	
	/**
	 * Set by a completed reset to defaults and cleared after a profile load attempt.
	 */
	protected boolean restoringDefaults = false;
	
	/**
	 * Managers are filled lazily by their getters. Read them through the getters, never directly.
	 */
	private XBeeFirmwaresManager xbeeFirmwaresManager;
	private XBeeDevicesManager xbeeDevicesManager;
	private UpdateFirmwareManager updateFirmwareManager;
	private ToolsManager toolsManager;
	
	protected XBeeFirmware xbeeFirmware;
	
	/**
	 * Class constructor. Instantiates a new {@code AbstractFirmwareControl} object with the given
	 * parent.
	 * 
	 * @param parent The parent {@code Composite} for this {@code AbstractFirmwareControl}.
	 */
	public AbstractFirmwareControl(Composite parent) {
		this(parent, true, true);
	}
	
	/**
	 * Class constructor. Instantiates a new {@code AbstractFirmwareControl} object with the given
	 * values.
	 * 
	 * @param parent The parent {@code Composite} for this {@code AbstractFirmwareControl}.
	 * @param canEditSettings The parameter to know if the current firmware control can edit the settings.
	 * @param canWriteSettings The parameter to know if the current firmware control can write the settings.
	 * 
	 * @see #canEditSettings()
	 */
	public AbstractFirmwareControl(Composite parent, boolean canEditSettings, boolean canWriteSettings) {
		super(parent, SWT.NONE);
		// Both flags must be assigned before drawControl runs, because drawControl and the tool
		// items it creates read them.
		this.canEditSettings = canEditSettings;
		this.canWriteSettings = canWriteSettings;
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 5;
		layout.verticalSpacing = 5;
		setLayout(layout);
		// GridData assumes the parent uses GridLayout. Any other layout would fail to cast it when
		// laying out.
		setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		// INHERIT_FORCE makes children inherit this background, including widgets that would draw
		// their own.
		setBackgroundMode(SWT.INHERIT_FORCE);
		// drawControl runs inside the constructor, so subclass implementations of
		// createMainToolbarControls, createExtraControls and createHolder run before the
		// subclass's own field initializers and constructor body.
		drawControl();
	}
	
	/**
	 * Draws the Firmware Control.
	 */
	protected void drawControl() {
		// The control uses a one-column GridLayout, so children stack in creation order. Editable
		// controls put the toolbar above the extra controls, read-only controls put the extra
		// controls above the toolbar, and the settings holder is always last.
		if (canEditSettings) {
			buildToolBarSection();
			createExtraControls();
		} else {
			createExtraControls();
			buildToolBarSection();
		}
		createHolder();
	}
	
	/**
	 * Creates and arranges the panel section that contains the configuration tool bar and extra components.
	 */
	private void buildToolBarSection() {
		// Section composite.
		Composite panelSection = new Composite(this, SWT.NONE);
		GridLayout panelLayout = new GridLayout(3, false);
		// The three columns hold the configuration toolbar, the search section and the
		// more-options toolbar, in creation order.
		panelLayout.marginHeight = 0;
		panelLayout.verticalSpacing = 0;
		panelSection.setLayout(panelLayout);
		panelSection.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		panelSection.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());

		// Configuration tool bar.
		configurationToolBar = new ToolBar(panelSection, SWT.FLAT | SWT.WRAP);
		// The main toolbar takes the extra horizontal space, which pushes search and more-options
		// to the right.
		GridData toolbarGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		configurationToolBar.setLayoutData(toolbarGD);
		configurationToolBar.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		configurationToolBar.setFont(FontsPalette.FONT_STANDARD.getFont());
		// Configure the tool bar.
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
			configurationToolBar.setFont(FontsPalette.FONT_7.getFont());
		// Create the main toolbar controls.
		createMainToolbarControls(configurationToolBar);

		// Search/More options section.
		createToolBarUtilitiesControls(panelSection);
	}

	/**
	 * Creates and arranges the main toolbar's items/controls.
	 * 
	 * @param mainToolBar The main configuration tool bar.
	 * 
	 * @see ToolBar
	 */
	protected abstract void createMainToolbarControls(ToolBar mainToolBar);

	/**
	 * Creates and arranges the 'Reset Settings' tool bar item.
	 * 
	 * @param configurationToolBar The main configuration tool bar.
	 * 
	 * @see ToolBar
	 */
	protected void createResetItem(ToolBar configurationToolBar) {
		resetSettingsItem = new ToolItem(configurationToolBar, SWT.PUSH | SWT.CENTER | SWT.BOTTOM);
		// Icon.
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference()) {
			resetSettingsItem.setImage(ImagesPalette.TOOL_32_RESET_SETTINGS.getImage());
			resetSettingsItem.setDisabledImage(ImagesPalette.TOOL_32_RESET_SETTINGS_DISABLED.getImage());
		} else {
			resetSettingsItem.setImage(ImagesPalette.TOOL_48_RESET_SETTINGS.getImage());
			resetSettingsItem.setDisabledImage(ImagesPalette.TOOL_48_RESET_SETTINGS_DISABLED.getImage());
		}
		// Tooltip.
		resetSettingsItem.setToolTipText(TOOLTIP_RESET_SETTINGS);
		// Text.
		if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
			resetSettingsItem.setText(TEXT_RESET_SETTINGS);
		// Initial state.
		resetSettingsItem.setEnabled(false);
		// Listener.
		resetSettingsItem.addSelectionListener(new SelectionListener() {
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleLoadDefaultSettingsPressed();
			}

			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Do nothing.
			}
		});
	}
	
	/**
	 * Creates and arranges the 'Profile' tool bar item.
	 * 
	 * @param configurationToolBar The main configuration tool bar.
	 * 
	 * @see ToolBar
	 */
	protected void createProfileItem(ToolBar configurationToolBar) {
		profileItem = new ToolItem(configurationToolBar, SWT.DROP_DOWN | SWT.CENTER | SWT.BOTTOM);
		// Icon.
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference()) {
			profileItem.setImage(ImagesPalette.TOOL_32_PROFILE.getImage());
			profileItem.setDisabledImage(ImagesPalette.TOOL_32_PROFILE_DISABLED.getImage());
		} else {
			profileItem.setImage(ImagesPalette.TOOL_48_PROFILE.getImage());
			profileItem.setDisabledImage(ImagesPalette.TOOL_48_PROFILE_DISABLED.getImage());
		}
		// Tooltip.
		profileItem.setToolTipText(TOOLTIP_PROFILE);
		// Text.
		if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
			profileItem.setText(TEXT_PROFILE);
		// Initial state.
		profileItem.setEnabled(false);
		// Listener.
		profileItem.addSelectionListener(new SelectionListener() {
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				Point menuPos;
				// A click on the drop-down arrow reports the click point in toolbar coordinates. A
				// click on the button itself opens the menu under the item's bounds. For example,
				// x=40, y=0, height=48 gives (40, 48).
				if (e.detail == SWT.ARROW)
					menuPos = new Point(e.x, e.y);
				else
					menuPos = new Point(((ToolItem)e.getSource()).getBounds().x, ((ToolItem)e.getSource()).getBounds().y + ((ToolItem)e.getSource()).getBounds().height);
				// Mapping from the toolbar to null converts toolbar coordinates into display
				// coordinates, which Menu.setLocation expects.
				menuPos = XctungPlugin.getStandardDisplay().map(getConfigurationToolBar(), null, menuPos);
				profileMenu.setLocation(menuPos);
				profileMenu.setVisible(true);
			}

			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Do nothing.
			}
		});				
		
		// Menu.
		profileMenu = new Menu(configurationToolBar.getShell(), SWT.POP_UP);
		// Load profile.
		loadProfileMenuItem = new MenuItem(profileMenu, SWT.PUSH);
		loadProfileMenuItem.setImage(ImagesPalette.TOOL_24_LOAD_PROFILE.getImage());
		loadProfileMenuItem.setText(TEXT_LOAD_PROFILE);
		loadProfileMenuItem.addSelectionListener(new SelectionListener() {
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleLoadProfilePressed();
			}

			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Do nothing.
			}
		});
		
		// Save profile.
		saveProfileMenuItem = new MenuItem(profileMenu, SWT.PUSH);
		saveProfileMenuItem.setImage(ImagesPalette.TOOL_24_SAVE_PROFILE.getImage());
		saveProfileMenuItem.setText(TEXT_SAVE_PROFILE);
		saveProfileMenuItem.addSelectionListener(new SelectionListener() {
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleSaveProfilePressed();
			}

			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Do nothing.
			}
		});
	}

	/**
	 * Creates and arranges the 'Search' and 'More Options' tool bar in the main panel section.
	 * 
	 * @param panelSection The main panel section/parent.
	 * 
	 * @see Composite
	 * @see ToolBar
	 */
	protected void createToolBarUtilitiesControls(Composite panelSection) {
		if (panelSection == null)
			return;
		
		// Search section.
		Composite searchSection = new Composite(panelSection, SWT.NONE);
		// The two columns hold the search icon and the text field.
		GridLayout searchLayout = new GridLayout(2, false);
		searchSection.setLayout(searchLayout);
		GridData searchLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		searchLayoutData.widthHint = 118;
		searchSection.setLayoutData(searchLayoutData);
		searchSection.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		
		// Search label.
		Label searchLabel = new Label(searchSection, SWT.NONE);
		GridData labelLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1);
		searchLabel.setLayoutData(labelLayoutData);
		searchLabel.setImage(ImagesPalette.TOOL_24_SEARCH.getImage());
		
		// Search text control.
		searchText = new Text(searchSection, SWT.BORDER | SWT.SEARCH);
		GridData searchTextLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1);
		searchText.setLayoutData(searchTextLayoutData);
		// The search field accepts at most two characters, so highlightSetting always receives a
		// string of zero to two characters.
		searchText.setTextLimit(2);
		searchText.setMessage(TEXT_PARAMETER);
		searchText.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		
		// Search text modify listener.
		searchText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Highlighting runs even for empty text. The background is white when the field is
				// empty, the highlight color on a match, and light red otherwise.
				XBeeSettingsComposite container = getCurrentXBeeSettingsContainer();
				boolean foundSetting = container != null && container.highlightSetting(searchText.getText());
				if (searchText.getText().length() == 0) {
					searchText.setBackground(ColorsPalette.COLOR_WHITE.getColor());
				} else {
					if(foundSetting) {
						searchText.setBackground(ColorsPalette.DEVICE_HIGHLIGHT_TEXTS_PANEL.getColor());
					} else {
						searchText.setBackground(ColorsPalette.COLOR_LIGHT_RED.getColor());
					}
				}
			}
		});
		
		// Search text focus listener to clean up the category.
		searchText.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent evt) {
				// The container can be null here, so focus changes only touch it when it exists.
				if (getCurrentXBeeSettingsContainer() != null)
					getCurrentXBeeSettingsContainer().unHighlightSettings();
			}
			
			@Override
			public void focusGained(FocusEvent evt) {
				// Regaining focus re-applies the highlight for the text still in the field, which
				// focusLost had cleared.
				if (getCurrentXBeeSettingsContainer() != null)
					getCurrentXBeeSettingsContainer().highlightSetting(searchText.getText());
			}
		});
		

		
		// More options tool bar.
		ToolBar moreOptionsToolBar = new ToolBar(panelSection, SWT.FLAT);
		// This toolbar keeps its preferred size and stays right-aligned in the third column.
		GridData toolbarGD2 = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		moreOptionsToolBar.setLayoutData(toolbarGD2);
		moreOptionsToolBar.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		
		// Expand settings tool item.
		expandCategoriesItem = new ToolItem(moreOptionsToolBar, SWT.NONE);
		expandCategoriesItem.setImage(ImagesPalette.TOOL_24_EXPAND.getImage());
		expandCategoriesItem.setDisabledImage(ImagesPalette.TOOL_24_EXPAND_DISABLED.getImage());
		expandCategoriesItem.setToolTipText(TOOLTIP_EXPAND_SECTIONS);
		// Selection listener of expand settings tool item.
		expandCategoriesItem.addSelectionListener(new SelectionListener() {
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent event) {
				getCurrentXBeeSettingsContainer().expandCategories(true);
			}

			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				// Do nothing.
			}
		});

		// Collapse settings tool item.
		collapseCategoriesItem = new ToolItem(moreOptionsToolBar, SWT.NONE);
		collapseCategoriesItem.setImage(ImagesPalette.TOOL_24_COLLAPSE.getImage());
		collapseCategoriesItem.setDisabledImage(ImagesPalette.TOOL_24_COLLAPSE_DISABLED.getImage());
		collapseCategoriesItem.setToolTipText(TOOLTIP_COLLAPSE_SECTIONS);
		// Selection listener of collapse settings tool item.
		collapseCategoriesItem.addSelectionListener(new SelectionListener() {
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent event) {
				getCurrentXBeeSettingsContainer().expandCategories(false);
			}

			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				// Do nothing.
			}
		});

		// layout(true) discards cached sizes, so the newly added search section and toolbar are
		// measured before display.
		panelSection.getParent().layout(true);
	}
	
	/**
	 * Creates the extra controls of this firmware control.
	 */
	protected abstract void createExtraControls();
	
	/**
	 * Creates the holder for the specific settings composites.
	 */
	protected abstract void createHolder();
	
	/**
	 * Creates the {@code Composite} objects and arranges its {@code Widget} objects in
	 * order to configure the specific settings of the selected <b>XBee</b>.
	 * 
	 * @see Composite
	 */
	public abstract void createContents();
	
	/**
	 * Returns a list of the settings currently edited by the user and pending to be written.
	 * 
	 * @return The settings pending to be written.
	 * 
	 * @see AbstractXBeeSetting
	 */
	public abstract ArrayList getDirtySettings();

	/**
	 * Returns a list of the currently selected settings within the firmware control.
	 * 
	 * @return The selected settings.
	 * 
	 * @see AbstractXBeeSetting
	 */
	public abstract ArrayList getSelectedSettings();
	
	/**
	 * Returns the runnable to load a firmware into the UI.
	 * 
	 * @param firmware The {@code XBeeFirmware} to load into the UI.
	 * @param progressDialog A progress dialog with the task progress information.
	 */
	protected abstract IRunnableWithProgress declareLoadFirmwareRunnable(XBeeFirmware firmware, GenericXBeeProgressDialog progressDialog);
	
	/**
	 * Runs the given procedure in a separate thread within the given progress dialog.
	 * 
	 * @param progress The task progress manager.
	 * @param dialog The progress dialog.
	 * @param cancelable Whether the process can be cancelled.
	 */
	protected void runWithProgress(final IRunnableWithProgress progress, final GenericXBeeProgressDialog dialog, final boolean cancelable) {
		// syncExec blocks the calling thread until the dialog closes. With fork set to true, the
		// runnable runs on another thread while the dialog keeps the UI responsive.
		XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
			/*
			 * (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			@Override
			public void run() {
				try {
					dialog.run(true, cancelable, progress);
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Loads the created {@code XBeeFirmware} into the UI.
	 * 
	 * @param xbeeFirmware The {@code XBeeFirmware} which will be loaded into the UI.
	 * @param progressDialog A progress dialog with the task progress information.
	 */
	public void loadFirmware(final XBeeFirmware xbeeFirmware, GenericXBeeProgressDialog progressDialog) {
		// The flag is set before syncExec because the UI runnable may clear it. syncExec blocks
		// until that runnable finishes, so the check below sees its result.
		canLoadFirmware = true;
		this.xbeeFirmware = xbeeFirmware;
		// Every container is marked as not loaded before the rebuild. The second pass below marks
		// them loaded again only if loading went ahead.
		for (XBeeSettingsComposite container : (ArrayList<XBeeSettingsComposite>) getXBeeSettingsContainers())
			container.setFirmwareLoaded(false);
		XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
			/*
			 * (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			@Override
			public void run() {
				// Contents are rebuilt even when no firmware was found, so the panel is refreshed
				// before the error is shown and the method returns.
				createContents();

				if (xbeeFirmware == null) {
					XctungPlugin.openError(ERROR_TITLE_LOAD_FIRMWARE, ERROR_LOAD_FIRMWARE_NOT_FOUND);
					canLoadFirmware = false;
				}
			}
		});
		
		if (!canLoadFirmware)
			return;

		if (progressDialog == null)
			progressDialog = new GenericXBeeProgressDialog(XctungPlugin.getStandardDisplay().getActiveShell(), TASK_LOADING_FIRMWARE, 3);
		final boolean[] loadFailed = new boolean[1];
		final IRunnableWithProgress loadRunnable = declareLoadFirmwareRunnable(this.xbeeFirmware, progressDialog);
		runWithProgress(new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				try {
					loadRunnable.run(monitor);
				} catch (InvocationTargetException e) {
					loadFailed[0] = true;
					throw e;
				} catch (RuntimeException e) {
					loadFailed[0] = true;
					throw e;
				}
			}
		}, progressDialog, false);
		if (loadFailed[0])
			return;
		
		// The loaded flag is restored on a separate, non-UI thread about 3000 ms after
		// runWithProgress returns, on the containers of this load only. An interrupt only shortens
		// the wait, because the flags are set either way.
		final ArrayList<XBeeSettingsComposite> containers = new ArrayList<XBeeSettingsComposite>(getXBeeSettingsContainers());
		Thread t = new Thread() {
			/*
			 * (non-Javadoc)
			 * @see java.lang.Thread#run()
			 */
			@Override
			public void run() {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
				// This runs off the UI thread, so setFirmwareLoaded is called from a background
				// thread.
				for (XBeeSettingsComposite container : containers)
					container.setFirmwareLoaded(true);
			}
		};
		t.start();
	}

	/**
	 * Handles the 'Load Profile' button pressed.
	 */
	protected void handleLoadProfilePressed() {
		// Check if the XBee is still alive.
		if (getXBeeDevicesManager().getSelectedXBeeDevice() == null) {
			XctungPlugin.openError(ERROR_TITLE_DEVICE_DISPOSED, ERROR_DEVICE_DISPOSED);
			return;
		}

		// Open file chooser.
		XBeeProfile profile = ProfileEditorDialog.promptAndParseProfile(null);
		if (profile == null)
			return;

		// Load profile.
		if (loadProfile(profile))
			XctungPlugin.openInformation("Load profile success", String.format("Profile '%s' was successfully applied to the XBee device.", profile.getProfileFilePath()));

		// The temporary load directory is deleted and the reset flag cleared whether the profile
		// was applied, failed or rejected by loadProfile.
		FileUtils.delete(XBeeProfile.PROFILE_TEMP_DIR_LOAD);
		restoringDefaults = false;
	}

	/**
	 * Checks if the profile can be loaded and loads it to the device.
	 * 
	 * @param profile The profile to load.
	 * 
	 * @return {@code true} if the profile was loaded successfully, {@code false} otherwise.
	 * 
	 * @see XBeeProfile
	 */
	protected abstract boolean loadProfile(XBeeProfile profile);

	/**
	 * Loads the profile settings into the UI.
	 * 
	 * @param profile The {@code XBeeProfile} which will be used to load the settings into the UI.
	 */
	public void loadSettingsFromProfile(XBeeProfile profile) {
		// The double cast lets the raw list be iterated as XBeeProfileSetting. A different element
		// type would fail with ClassCastException during the loop.
		for (XBeeProfileSetting profileAtSetting : (ArrayList<XBeeProfileSetting>) (ArrayList) profile.getATSettings()) {
			// Profile commands that the loaded firmware does not know are skipped silently.
			AbstractXBeeSetting atSetting = xbeeFirmware.getAtSetting(profileAtSetting.getATCommand());
			if (atSetting != null) {
				// Network values are 1-based. With two networks, getValue(1) and getValue(2) are
				// read. Null values leave the current value unchanged.
				for (int netID = 0; netID < profileAtSetting.getNumberOfNetworks(); netID++) {
					if (profileAtSetting.getValue(netID + 1) != null)
						atSetting.setCurrentValue(profileAtSetting.getValue(netID + 1), netID + 1);
				}
				// The custom-default flag is copied even when no network values were set.
				atSetting.setCustomDefault(profileAtSetting.isCustomDevault());
			}
		}
		// The model is updated first, then every container is refreshed so the UI shows the new
		// values.
		for (XBeeSettingsComposite container : (ArrayList<XBeeSettingsComposite>) getXBeeSettingsContainers())
			container.updateSettings();
	}

	/**
	 * Handles the 'Save Profile' button pressed.
	 */
	protected void handleSaveProfilePressed() {
		// Check if the XBee is still alive.
		if (getXBeeDevicesManager().getSelectedXBeeDevice() == null) {
			XctungPlugin.openError(ERROR_TITLE_DEVICE_DISPOSED, ERROR_DEVICE_DISPOSED);
			return;
		}

		// The wizard gets the settings that were dirty when the dialog opened, not any edited
		// later.
		WizardDialog profileDialog = new WizardDialog(XctungPlugin.getStandardDisplay().getActiveShell(), new CreateProfileWizard(xbeeFirmware, getDirtySettings())) {
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.jface.wizard.WizardDialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
			 */
			@Override
			protected void createButtonsForButtonBar(Composite parent) {
				super.createButtonsForButtonBar(parent);
				// The Finish button exists only after super.createButtonsForButtonBar, so it can
				// be relabeled only after that call.
				getButton(IDialogConstants.FINISH_ID).setText("Create profile");
			}
			
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.jface.wizard.WizardDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
			 */
			@Override
			protected Control createDialogArea(Composite parent) {
				Control area = super.createDialogArea(parent);
				// Hide progress monitor.
				getProgressMonitor();
				return area;
			}
			
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.jface.wizard.WizardDialog#getProgressMonitor()
			 */
			@Override
			protected IProgressMonitor getProgressMonitor() {
				ProgressMonitorPart pm = (ProgressMonitorPart)super.getProgressMonitor();
				GridData gd = new GridData(GridData.FILL_HORIZONTAL);
				// With exclude set, GridLayout gives the hidden part no space, so the dialog does
				// not leave an empty band.
				gd.exclude = true;
				pm.setLayoutData(gd);
				pm.setVisible(false);
				return pm;
			}
		};
		// Both outcomes end here. The wizard itself handles what Finish does.
		if (profileDialog.open() == ProgressMonitorDialog.CANCEL)
			return;
	}

	/**
	 * Handles the 'Reset Settings' button selected.
	 */
	protected void handleLoadDefaultSettingsPressed() {
		handleLoadDefaultSettingsPressed(false);
	}

	/**
	 * Handles the 'Reset Settings' button selected.
	 * 
	 * @param skipConfirmation Whether the confirmation question is skipped.
	 */
	protected void handleLoadDefaultSettingsPressed(boolean skipConfirmation) {
		// Check if the XBee is still alive.
		if (canWriteSettings && getXBeeDevicesManager().getSelectedXBeeDevice() == null) {
			XctungPlugin.openError(ERROR_TITLE_DEVICE_DISPOSED, ERROR_DEVICE_DISPOSED);
			return;
		}

		if (!skipConfirmation && canWriteSettings && !XctungPlugin.openQuestion(QUESTION_TITLE_RESET_DEFAULTS, QUESTION_RESET_DEFAULTS))
			return;
		
		// The firmware is checked after the confirmation, so the user may confirm and then nothing
		// happens.
		if (xbeeFirmware == null)
			return;

		for (AbstractXBeeSetting setting : xbeeFirmware.getAtSettings()) {
			// Settings of type 2 keep their current value.
			if (setting.getType() == 2)
				continue;
			// Defaults are applied only to the network shown by the current container. Values for
			// other networks keep their current state.
			setting.setCurrentValue(setting.getDefaultValue(), getCurrentXBeeSettingsContainer().getNetworkID());
		}
		for (XBeeSettingsComposite container : (ArrayList<XBeeSettingsComposite>) getXBeeSettingsContainers())
			container.updateSettings();
		
		// This is reached only after a reset actually ran. handleLoadProfilePressed clears it
		// again.
		restoringDefaults = true;
	}
	
	/**
	 * Returns the current {@code XBeeSettingComposite} container.
	 * 
	 * @return The {@code XBeeSettingComposite} container.
	 * 
	 * @see XBeeSettingsComposite
	 */
	public abstract XBeeSettingsComposite getCurrentXBeeSettingsContainer();
	
	/**
	 * Returns the available {@code XBeeSettingComposite} found in this control.
	 * 
	 * @return The {@code XBeeSettingComposite} container.
	 * 
	 * @see XBeeSettingsComposite
	 * @see ArrayList
	 */
	public abstract ArrayList getXBeeSettingsContainers();
	
	/**
	 * Returns the settings holder.
	 * 
	 * @return The settings holder.
	 * 
	 * @see Control
	 */
	public abstract Control getSettingsCompositeHolder();
	
	/**
	 * Enables or disables the tool bar items.
	 * 
	 * @param enabled {@code true} to enable the tool bar items, {@code false} to disable.
	 */
	public void enableToolBarControls(boolean enabled) {
		enableMainToolbarControls(enabled);
		searchText.setEnabled(enabled);
		expandCategoriesItem.setEnabled(enabled);
		collapseCategoriesItem.setEnabled(enabled);
		// profileItem and resetSettingsItem are null unless the subclass created them. searchText
		// and the expand and collapse items are always created by buildToolBarSection.
		if (profileItem != null) {
			// When settings are written to a device, loading a profile stays enabled whatever the
			// argument. Saving always follows the argument.
			if (canWriteSettings) {
				loadProfileMenuItem.setEnabled(true);
				profileItem.setEnabled(true);
			} else {
				loadProfileMenuItem.setEnabled(enabled);
				profileItem.setEnabled(enabled);
			}
			saveProfileMenuItem.setEnabled(enabled);
		}
		if (resetSettingsItem != null)
			resetSettingsItem.setEnabled(enabled);
	}
	
	/**
	 * Enables or disables the main tool bar items.
	 * 
	 * @param enabled {@code true} to enable the tool bar items, {@code false} to disable.
	 * 
	 * @see ToolBar
	 */
	protected abstract void enableMainToolbarControls(boolean enabled);
	
	/**
	 * Returns whether the settings can be edited.
	 * 
	 * @return {@code true} if the settings can be edited, {@code false} otherwise.
	 */
	public boolean canEditSettings() {
		return canEditSettings;
	}
	
	/**
	 * Returns the configuration tool bar.
	 * 
	 * @return The configuration toolbar.
	 * 
	 * @see ToolBar
	 */
	protected ToolBar getConfigurationToolBar() {
		return configurationToolBar;
	}
	
	/**
	 * Returns the instance of {@code XBeeFirmwaresManager}. If it is not instantiated, the method instantiates
	 * it and returns the new instance.
	 * 
	 * @return The instance of {@code XBeeFirmwaresManager}.
	 * 
	 * @see XBeeFirmwaresManager
	 */
	protected XBeeFirmwaresManager getXBeeFirmwaresManager() {
		// Fetched once from the plugin on first use and reused after that.
		if (xbeeFirmwaresManager == null)
			xbeeFirmwaresManager = XctungPlugin.getDefault().getXBeeFirmwaresManager();
		return xbeeFirmwaresManager;
	}
	
	/**
	 * Returns the instance of {@code XBeeDevicesManager}. If it is not instantiated, the method instantiates
	 * it and returns the new instance.
	 * 
	 * @return The instance of {@code XBeeDevicesManager}.
	 * 
	 * @see XBeeDevicesManager
	 */
	protected XBeeDevicesManager getXBeeDevicesManager() {
		if (xbeeDevicesManager == null)
			xbeeDevicesManager = XctungPlugin.getDefault().getXBeeDevicesManager();
		return xbeeDevicesManager;
	}
	
	/**
	 * Returns the instance of {@code UpdateFirmwareManager}. If it is not instantiated, the method instantiates
	 * it and returns the new instance.
	 * 
	 * @return The instance of {@code UpdateFirmwareManager}.
	 * 
	 * @see UpdateFirmwareManager
	 */
	protected UpdateFirmwareManager getUpdateFirmwareManager() {
		if (updateFirmwareManager == null)
			updateFirmwareManager = XctungPlugin.getDefault().getUpdateFirmwareManager();
		return updateFirmwareManager;
	}
		
	/**
	 * Returns the instance of {@code ToolsManager}. If it is not instantiated, the method instantiates
	 * it and returns the new instance.
	 * 
	 * @return The instance {@code ToolsManager}.
	 * 
	 * @see ToolsManager
	 */
	protected ToolsManager getToolsManager() {
		if (toolsManager == null)
			toolsManager = XctungPlugin.getDefault().getToolsManager();
		return toolsManager;
	}
	
	/**
	 * Returns the firmware that is being used in the UI.
	 * 
	 * @return The {@code XBeeFirmware} being used.
	 * 
	 * @see XBeeFirmware
	 */
	public XBeeFirmware getXBeeFirmware() {
		return xbeeFirmware;
	}
	
	/**
	 * Applies the given settings to the panel and directly selects them in the settings composites.
	 * 
	 * @param profile The settings to apply.
	 * 
	 * @see List
	 */
	public void applyAndSelectSettings(List profile) {
		for (XBeeSettingsComposite container : (ArrayList<XBeeSettingsComposite>) getXBeeSettingsContainers())
			container.applyAndSelectSettings(profile);
	}
}
