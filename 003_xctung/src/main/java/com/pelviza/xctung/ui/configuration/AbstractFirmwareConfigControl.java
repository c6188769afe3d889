package com.pelviza.xctung.ui.configuration;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.models.XBeeSettingNoControl;
import com.pelviza.xctung.firmware.tools.XMLFirmwareParser;
import com.pelviza.xctung.managers.UpdateFirmwareManager;
import com.pelviza.xctung.managers.XBeeDevicesManager;
import com.pelviza.xctung.ui.configuration.dialogs.FileSystemPublicKeyConfigDialog;
import com.pelviza.xctung.ui.preferences.GeneralPreferencesManager;
import com.pelviza.xctung.ui.views.XBeeConfigurationView;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.utils.BluetoothUtils;
import com.pelviza.xctung.utils.ECDSAUtils;
import com.pelviza.xctung.utils.FSOTAUtils;
import com.pelviza.xctung.wizards.UpdateFirmwareWizard;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IFileSystemListener;
import com.pelviza.xctung.xbee.operations.FileSystemTransfer;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;
import com.pelviza.xctung.xbee.ui.operations.XBeeConfigurationUI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jermit.protocol.SerialFileTransferSession;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Base control to read, write and update the firmware configuration of a radio module.
 */
@SuppressWarnings("restriction")
public abstract class AbstractFirmwareConfigControl extends
		AbstractFirmwareControl {

	// CONSTANTS.
	/** The Constant TOOLTIP_READ_SETTINGS. */
	protected static final String TOOLTIP_READ_SETTINGS = "Read radio settings";
	
	/** The Constant TOOLTIP_WRITE_SETTINGS. */
	protected static final String TOOLTIP_WRITE_SETTINGS = "Write radio settings";
	
	/** The Constant TOOLTIP_UPDATE_FW. */
	protected static final String TOOLTIP_UPDATE_FW = "Update firmware";
	
	/** The Constant TOOLTIP_UPDATE_FW_FS. */
	protected static final String TOOLTIP_UPDATE_FW_FS = "Firmware and file system update";
	
	/** The Constant TEXT_READ_SETTINGS. */
	protected static final String TEXT_READ_SETTINGS = "Read";
	
	/** The Constant TEXT_WRITE_SETTINGS. */
	protected static final String TEXT_WRITE_SETTINGS = "Write";
	
	/** The Constant TEXT_UPDATE_FW. */
	protected static final String TEXT_UPDATE_FW = "Update";
	
	/** The Constant TEXT_MENU_UPDATE_FIRMWARE. */
	protected static final String TEXT_MENU_UPDATE_FIRMWARE = "Update radio firmware";
	
	/** The Constant TEXT_MENU_UPDATE_FILESYSTEM. */
	protected static final String TEXT_MENU_UPDATE_FILESYSTEM = "Update file system";
	
	/** The Constant TEXT_SELECT_FILESYSTEM_OTA. */
	protected static final String TEXT_SELECT_FILESYSTEM_OTA = "Select the OTA File System image.";
	
	/** The Constant ERROR_TITLE_READ_PARAMETERS. */
	protected static final String ERROR_TITLE_READ_PARAMETERS = "Error reading parameters";
	
	/** The Constant ERROR_TITLE_WRITE_PARAMETERS. */
	protected static final String ERROR_TITLE_WRITE_PARAMETERS = "Error writing parameters";
	
	/** The Constant ERROR_TITLE_WRITE_PARAMETERS_NOT_CHANGED. */
	protected static final String ERROR_TITLE_WRITE_PARAMETERS_NOT_CHANGED = "Nothing to write";
	
	/** The Constant ERROR_LOAD_PROFILE_NOT_XBEE_SELECTED. */
	protected static final String ERROR_LOAD_PROFILE_NOT_XBEE_SELECTED = "There is not a radio module selected in the list.";
	
	/** The Constant ERROR_READING_PARAMETERS. */
	protected static final String ERROR_READING_PARAMETERS = "Error reading the following network %d AT parameters:\n\n";
	
	/** The Constant ERROR_FW_NOT_INSTALLED. */
	protected static final String ERROR_FW_NOT_INSTALLED = "XCTU cannot find the XBee firmware specified by the profile.";
	
	/** The Constant ERROR_TITLE_INVALID_FS_IMAGE. */
	protected static final String ERROR_TITLE_INVALID_FS_IMAGE = "File System image not valid";

	/** The Constant ERROR_INVALID_FS_IMAGE. */
	protected static final String ERROR_INVALID_FS_IMAGE = "The selected file system image was signed with a private key that does not match the configured public key in the target device. Do you want continue anyway?\n\nNote that this could leave the remote file system in an inconsistent state.";

	/** The Constant ERROR_TITLE_READ_PUBLIC_KEY. */
	protected static final String ERROR_TITLE_READ_PUBLIC_KEY = "Error reading file system public key";

	/** The Constant ERROR_READ_PUBLIC_KEY. */
	protected static final String ERROR_READ_PUBLIC_KEY = "Could not read the file system public key of the selected device. Please, ensure it is configured correctly and try again.";
	
	/** The Constant QUESTION_TITLE_INVALID_SETTING. */
	protected static final String QUESTION_TITLE_INVALID_SETTING = "Invalid settings";
	
	/** The Constant QUESTION_TITLE_LOAD_PROFILE_UPDATE_FIRMWARE. */
	protected static final String QUESTION_TITLE_LOAD_PROFILE_UPDATE_FIRMWARE = "Update radio module firmware?";

	/** The Constant ERROR_WRITE_PARAMETERS_NOT_CHANGED. */
	protected static final String ERROR_WRITE_PARAMETERS_NOT_CHANGED = "There are no changes to be written.";
	
	/** The Constant INFO_TITLE_EMPTY_SETTINGS. */
	protected static final String INFO_TITLE_EMPTY_SETTINGS = "Empty settings";
	
	/** The Constant QUESTION_LOAD_PROFILE_UPDATE_FIRMWARE. */
	protected static final String QUESTION_LOAD_PROFILE_UPDATE_FIRMWARE = "The firmware corresponding to the specified profile does not match with the firmware currently running in the selected radio module.\n\nDo you want to update the firmware of the radio module and load the profile settings?";
	
	/** The Constant QUESTION_LOAD_PROFILE_FORCE_UPDATE_FIRMWARE. */
	protected static final String QUESTION_LOAD_PROFILE_FORCE_UPDATE_FIRMWARE = "The firmware corresponding to the specified profile matches the firmware currently running in the selected radio module. However, profile is configured to always flash the radio firmware.\n\nDo you want to update the firmware of the radio module and load the profile settings?";
	
	/** The Constant QUESTION_LOAD_PROFILE_NOT_COMPATIBLE. */
	protected static final String QUESTION_LOAD_PROFILE_NOT_COMPATIBLE = "The firmware corresponding to the specified profile is not compatible with the selected radio module.\n\nDo you want to open it in the Profile Editor tool?";
	
	/** The Constant QUESTION_INVALID_SETTING. */
	protected static final String QUESTION_INVALID_SETTING = "There are one or more settings configured with an invalid value.\n\n Do you want to continue writing the settings anyway?";
	
	/** The Constant INFO_EMPTY_SETTINGS. */
	protected static final String INFO_EMPTY_SETTINGS = "Some settings have an empty value and will not be written.";
	
	/** The Constant TASK_READ_XBEE_SETTINGS. */
	protected static final String TASK_READ_XBEE_SETTINGS = "Reading radio module settings...";
	
	/** The Constant TASK_WRITE_XBEE_SETTINGS. */
	protected static final String TASK_WRITE_XBEE_SETTINGS = "Writing radio module settings...";
	
	/** The Constant LABEL_UPDATE_FW. */
	protected static final String LABEL_UPDATE_FW = "Update";
	
	/** The constant RESET_DEFAULTS_CMD */
	public static final String RESET_DEFAULTS_CMD = "RE";
	
	/** The Constant TITLE_APPLY_PROFILE_CONFIG. */
	protected static final String TITLE_APPLY_PROFILE_CONFIG = "Applying profile configuration";

	// VARIABLES.
	/** The read settings item. */
	private ToolItem readSettingsItem;
	
	/** The write settings item. */
	private ToolItem writeSettingsItem;
	
	/** The update firmware item. */
	private ToolItem updateFirmwareItem;
	
	/** The update firmware menu. */
	Menu updateFirmwareMenu;
	
	/** The update firmware menu item. */
	protected MenuItem updateFirmwareMenuItem;
	
	/** The update filesystem menu item. */
	protected MenuItem updateFilesystemMenuItem;
	
	/** The configuration view. */
	protected XBeeConfigurationView configurationView;
	
	/** The selected device. */
	XBeeDevice selectedDevice;
	
	/** The load error message. */
	String loadErrorMessage = null;
	
	/** The file system update supported. */
	boolean fileSystemUpdateSupported = false;
	
	/**
	 * Instantiates a new abstract firmware configuration control.
	 *
	 * @param parent the parent
	 * @param configurationView the configuration view
	 * @param editorMode the editor mode
	 */
	public AbstractFirmwareConfigControl(Composite parent,
			XBeeConfigurationView configurationView, boolean editorMode) {
		super(parent, editorMode, true);
		this.configurationView = configurationView;
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.ui.configuration.AbstractFirmwareControl#createMainToolbarControls(org.eclipse.swt.widgets.ToolBar)
	 */
	@Override
	protected void createMainToolbarControls(ToolBar configToolBar) {
		
		// Read settings item.
		this.readSettingsItem = new ToolItem(configToolBar, 16778248);
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference()) {
			this.readSettingsItem.setImage(ImagesPalette.TOOL_32_READ_SETTINGS.getImage());
			this.readSettingsItem.setDisabledImage(ImagesPalette.TOOL_32_READ_SETTINGS_DISABLED.getImage());
		} else {
			this.readSettingsItem.setImage(ImagesPalette.TOOL_48_READ_SETTINGS.getImage());
			this.readSettingsItem.setDisabledImage(ImagesPalette.TOOL_48_READ_SETTINGS_DISABLED.getImage());
		}
		this.readSettingsItem.setToolTipText(TOOLTIP_READ_SETTINGS);
		if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
			this.readSettingsItem.setText(TEXT_READ_SETTINGS);
		// Starts disabled. enableMainToolbarControls turns it on once firmware is loaded.
		this.readSettingsItem.setEnabled(false);
		this.readSettingsItem.addSelectionListener(new SelectionAdapter() {					
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleRefreshSettingsPressed(true);
			}
		});
		
		// Write settings item.
		this.writeSettingsItem = new ToolItem(configToolBar, 16778248);
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference()) {
			this.writeSettingsItem.setImage(ImagesPalette.TOOL_32_WRITE_SETTINGS.getImage());
			this.writeSettingsItem.setDisabledImage(ImagesPalette.TOOL_32_WRITE_SETTINGS_DISABLED.getImage());
		} else {
			this.writeSettingsItem.setImage(ImagesPalette.TOOL_48_WRITE_SETTINGS.getImage());
			this.writeSettingsItem.setDisabledImage(ImagesPalette.TOOL_48_WRITE_SETTINGS_DISABLED.getImage());
		}
		this.writeSettingsItem.setToolTipText(TOOLTIP_WRITE_SETTINGS);
		if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
			this.writeSettingsItem.setText(TEXT_WRITE_SETTINGS);
		this.writeSettingsItem.setEnabled(false);
		this.writeSettingsItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleWriteSettingsPressed();
			}
		});

		createResetItem(configToolBar);
		
		// Update firmware item.
		createUpdateItem(configToolBar);

		// Drop-down menu.
		updateFirmwareMenu = new Menu(configToolBar.getShell(), SWT.POP_UP);
		
		// Update firmware menu item.
		updateFirmwareMenuItem = new MenuItem(updateFirmwareMenu, SWT.PUSH);
		updateFirmwareMenuItem.setImage(ImagesPalette.TOOL_24_UPDATE_FIRMWARE.getImage());
		updateFirmwareMenuItem.setText(TEXT_MENU_UPDATE_FIRMWARE);
		updateFirmwareMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleUpdateFirmwarePressed();
			}
		});
		
		// Update file system menu item.
		updateFilesystemMenuItem = new MenuItem(updateFirmwareMenu, SWT.PUSH);
		updateFilesystemMenuItem.setImage(ImagesPalette.TOOL_24_FILESYSTEM_MANAGER.getImage());
		updateFilesystemMenuItem.setText(TEXT_MENU_UPDATE_FILESYSTEM);
		updateFilesystemMenuItem.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Update remote file system (ECDSA OTA file).
				XBeeDevice device = getXBeeDevicesManager().getSelectedXBeeDevice();
				if (device == null) {
					XctungPlugin.openError("Device does not exist.", "The selected radio module was disposed.");
					return;
				}
				
				FileDialog fileChooser = new FileDialog(XctungPlugin.getStandardDisplay().getActiveShell());
				fileChooser.setText(TEXT_SELECT_FILESYSTEM_OTA);
				fileChooser.setFilterExtensions(new String[] { "*.fs.ota" });
				String filePath = fileChooser.open();
				if (filePath != null) {
					File fs = new File(filePath);
					// The local device is the one through which the remote update is sent.
					XBeeDevice localDevice = XctungPlugin.getDefault().getXBeeDevicesManager().getLocalXbeeDevice(device);
					
					// Read the remote public key.
					XBeeFirmware firmware = XctungPlugin.getDefault().getXBeeFirmwaresManager().getXBeeFirmware(device);
					AbstractXBeeSetting fkSetting = firmware.getAtSetting("FK");
					String remotePublicKey = fkSetting.getCurrentValue();
					// The FK value is fetched from the device when the cached value is null, empty
					// or still the default. If that read fails, the update is abandoned.
					if (remotePublicKey == null || remotePublicKey.isEmpty() || remotePublicKey.equals(fkSetting.getDefaultValue())) {
						String key = FileSystemPublicKeyConfigDialog.readRemotePublicKey(device);
						if (key == null) {
							XctungPlugin.openError(ERROR_TITLE_READ_PUBLIC_KEY, ERROR_READ_PUBLIC_KEY);
							return;
						}
						remotePublicKey = key;
					}
					
					boolean signatureVerified = false;
					try {
						// Any exception while decoding the key or checking the image leaves
						// signatureVerified false, which leads to the confirmation prompt instead
						// of an abort.
						signatureVerified = FSOTAUtils.verifySignedImage(fs, ECDSAUtils.getPublicKeyFromFK(HexUtils.hexStringToByteArray(remotePublicKey)));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					
					if (!signatureVerified) {
						// The public key does not match => User will confirm to continue.
						if (XctungPlugin.openDialog(ERROR_TITLE_INVALID_FS_IMAGE, ERROR_INVALID_FS_IMAGE,
								1, new String[] {"Yes", "No"}, 1) == 1)
							return;
					}
					
					getUpdateFirmwareManager().updateRemoteFileSystem(localDevice, device, fs, "Updating remote file system");
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		// Profile item.
		createProfileItem(configToolBar);
	}


	/**
	 * Rebuilds the update item, because its style cannot change once it exists. A previous
	 * instance is disposed and the new one is inserted at the same index, so the toolbar order is
	 * kept. On the first call updateFirmwareItem is null, no item matches, and the index stays at
	 * the item count, so the new item is appended.
	 */
	private void createUpdateItem(ToolBar configToolBar) {
		// Replace the existing update item in its position, or append a new one.
		int index = configToolBar.getItemCount();
		// Update firmware item.
		for (int i = 0; i < configToolBar.getItemCount(); i++) {
			if (configToolBar.getItem(i).equals(this.updateFirmwareItem)) {
				this.updateFirmwareItem.dispose();
				index = i;
				break;
			}
		}
		
		// The item's style depends on fileSystemUpdateSupported, so that field must be set before
		// this call. On the first call it is still false, which gives a plain push item;
		// loadFirmware sets the field and rebuilds the item.
		this.updateFirmwareItem = new ToolItem(configToolBar, (fileSystemUpdateSupported ? SWT.DROP_DOWN : SWT.PUSH) | 0x1000000 | 0x400, index);
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference()) {
			this.updateFirmwareItem.setImage(ImagesPalette.TOOL_32_UPDATE_FW.getImage());
			this.updateFirmwareItem.setDisabledImage(ImagesPalette.TOOL_32_UPDATE_FW_DISABLED.getImage());
		} else {
			this.updateFirmwareItem.setImage(ImagesPalette.TOOL_48_UPDATE_FW.getImage());
			this.updateFirmwareItem.setDisabledImage(ImagesPalette.TOOL_48_UPDATE_FW_DISABLED.getImage());
		}
		this.updateFirmwareItem.setToolTipText((fileSystemUpdateSupported ? TOOLTIP_UPDATE_FW_FS : TOOLTIP_UPDATE_FW));
		if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
			this.updateFirmwareItem.setText(TEXT_UPDATE_FW);
		this.updateFirmwareItem.setEnabled(false);
		this.updateFirmwareItem.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				if (fileSystemUpdateSupported) {
					// Show menu.
					Point devLoc = null;
					// A click on the arrow gives its own coordinates. A click on the button opens
					// the menu below the item's bounds.
					if (event.detail == SWT.ARROW) {
						devLoc = new Point(event.x, event.y);
					} else {
						Rectangle rect = ((ToolItem) event.getSource()).getBounds();
						Point pt = new Point(rect.x, rect.y + rect.height);
						devLoc = pt;
					}					
					// Menu.setLocation expects display coordinates, so the point is mapped from
					// the toolbar's coordinates.
					devLoc = XctungPlugin.getStandardDisplay().map(getConfigurationToolBar(), null, devLoc);
					updateFirmwareMenu.setLocation(devLoc);
					updateFirmwareMenu.setVisible(true);
				} else {
					// Update firmware.
					handleUpdateFirmwarePressed();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			
		});
	}
	
	@Override
	protected void createExtraControls() {
		// Nothing to be performed.
	}
	
	/**
	 * Handle refresh settings pressed.
	 *
	 * @param multipleNetworks the multiple networks
	 */
	public void handleRefreshSettingsPressed(final boolean multipleNetworks) {
		handleRefreshSettingsPressed(null, multipleNetworks);
	}
	
	/**
	 * Handle refresh settings pressed.
	 * 
	 * @param progressDialog
	 *            the progress dialog to reuse
	 * @param multipleNetworks
	 *            read the settings of all networks (Dual stack)
	 */
	@SuppressWarnings("deprecation")
	public void handleRefreshSettingsPressed(final GenericXBeeProgressDialog progressDialog, final boolean multipleNetworks) {
		XBeeDevice device = getXBeeDevicesManager().getSelectedXBeeDevice();
		if (device == null) {
			XctungPlugin.openError("Device does not exist.", "The selected radio module was disposed.");
			return;
		}
		
		// A read clears restoringDefaults, so a following write uses the normal write path instead
		// of the post-restore one.
		restoringDefaults = false;

		GenericXBeeProgressDialog genProgressDialog = null;
		// A caller's dialog is reopened and reused, so one dialog can cover a firmware load and
		// the read that follows it.
		if (progressDialog != null) {
			genProgressDialog = progressDialog;
			progressDialog.open();
			progressDialog.setAnimation(1);
		} else {
			genProgressDialog = new GenericXBeeProgressDialog(
					XctungPlugin.getStandardDisplay().getActiveShell(),
					TASK_READ_XBEE_SETTINGS, 1);
		}

		runWithProgress(new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) {
				if (xbeeFirmware != null) {
					XBeeDevice device = getXBeeDevicesManager().getSelectedXBeeDevice();
					ArrayList<AbstractXBeeSetting> readSettings = xbeeFirmware.getCommonAtSettings();
					String errors = null;
					
					// Progress total for the read. Each common setting counts 1, AT mode adds 2
					// and XTend adds 1. With multiple networks, the dual settings and the same
					// extras count once per network. For example, 40 common and 15 dual settings
					// in AT mode over 2 networks give 40 + 2 + 15 * 2 + 2 * 2 = 76 units.
					int workUnits = readSettings.size();
					// Extra work units if device is in AT mode.
					if (device.getMode() == XBeeMode.AT) 
						workUnits = workUnits + 2;
					// Extra work unit if protocol is XTend.
					if (device.getXBeeProtocol() == XBeeProtocol.XTEND)
						workUnits = workUnits + 1;
					
					if (xbeeFirmware.supportsMultipleNetworks()) {
						int total = workUnits;
						if (multipleNetworks) {
							/** Read settings from all networks. */
							total += xbeeFirmware.getDualAtSettings().size() * xbeeFirmware.getNumberOfNetworks();
							if (device.getMode() == XBeeMode.AT) 
								total += (2 * xbeeFirmware.getNumberOfNetworks());
							if (device.getXBeeProtocol() == XBeeProtocol.XTEND)
								total += (1 * xbeeFirmware.getNumberOfNetworks());
						} else {
							/** Read settings just from the current selected network. */
							total += xbeeFirmware.getDualAtSettings().size();
							if (device.getMode() == XBeeMode.AT) 
								total += 2;
							if (device.getXBeeProtocol() == XBeeProtocol.XTEND)
								total += 1;
						}
						monitor.beginTask(TASK_READ_XBEE_SETTINGS, total);
						// The common settings are read with lastCall false because the per-network
						// dual reads still follow.
						errors = AbstractFirmwareConfigControl.this.readSettingsFromDevice(monitor, device, readSettings, false);
						
						// A value of 0 means the previous network is unknown, and the finally
						// blocks then skip the restore. If getEnabledNetworkIndex throws, it stays
						// 0.
						int prevNetwork = 0;
						try {
							prevNetwork = XBeeConfigurationUI.getEnabledNetworkIndex(device);
							
							ArrayList<AbstractXBeeSetting> dualSettings = xbeeFirmware.getDualAtSettings();						
							if (multipleNetworks) {
								/** Read settings from all networks. */
								for (int network = 0; network < xbeeFirmware.getNumberOfNetworks(); network++) {
									// Only the read for the final network passes lastCall true, so
									// the closing step of readSettings runs once.
									boolean isLast = (network == xbeeFirmware.getNumberOfNetworks() - 1);
									// Network numbers passed to the device are 1-based, while the
									// loop counter starts at 0.
									XBeeConfigurationUI.setDualStackModeActiveNetwork(device, xbeeFirmware, network + 1);
									String readErrors = readSettingsFromDevice(monitor, device, dualSettings, isLast);
									if (readErrors != null){
										// readSettings heads its message with the generic "Error
										// reading the following AT parameters:" text, and this
										// swaps that heading for one naming the 1-based network,
										// so the two reports can be told apart. If the heading
										// text ever differs, replace() changes nothing and the
										// generic heading stays.
										errors = (errors != null ? errors + "\n" : "")+ readErrors.replace("Error reading the following AT parameters:\n\n", String.format(ERROR_READING_PARAMETERS, network + 1));
									}
								}
							} else {
								/** Read settings just from the current selected network. */
								int selectedNetworkIndex = getCurrentXBeeSettingsContainer().getNetworkID(); 
								XBeeConfigurationUI.setDualStackModeActiveNetwork(device, xbeeFirmware, selectedNetworkIndex);
								String readErrors = readSettingsFromDevice(monitor, device, dualSettings, true);
								
								if (readErrors != null) {
									errors = (errors != null ? errors + "\n" : "") + readErrors.replace("Error reading the following AT parameters:\n\n", String.format(ERROR_READING_PARAMETERS, selectedNetworkIndex));
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							// On an exception its text is added to the errors shown, and the finally block
							// still tries to switch back to the previous network. Failures during
							// that restore are ignored.
							errors = (errors != null ? errors + "\n" : "") + e.toString();
						} finally {
							// Restore previous network.
							try {
								if (prevNetwork != 0) {
									XBeeConfigurationUI.setDualStackModeActiveNetwork(device, xbeeFirmware, prevNetwork);
								}
							} catch (Exception e) {}
						}
					} else {
						monitor.beginTask(TASK_READ_XBEE_SETTINGS, workUnits);
						errors = AbstractFirmwareConfigControl.this.readSettingsFromDevice(monitor, device, readSettings, true);
					}
					if (errors != null) {
						XctungPlugin.openError(ERROR_TITLE_READ_PARAMETERS, errors);
					}
				}
			}
			
		}, genProgressDialog, true);
		
		// Synchronize the module information.
		this.buildToolBarSection();

	}
	
	/**
	 * Read settings from the module.
	 * 
	 * @param monitor
	 *            The progress monitor.
	 * @param device
	 *            The selected XBee device.
	 * @param settings
	 *            The settings to be read.
	 * @param lastCall
	 *            Whether this is the last read of the operation.
	 * 
	 * @return Potential errors found during the process to be shown to the
	 *         user.
	 */
	final String readSettingsFromDevice(IProgressMonitor monitor, XBeeDevice device, ArrayList<AbstractXBeeSetting> settings, boolean lastCall) {
		// Read the given settings.
		String readErrors = XBeeConfigurationUI.readSettings(device, settings, monitor, lastCall);
		// Update all settings containers.
		for (XBeeSettingsComposite sc : (ArrayList<XBeeSettingsComposite>) getXBeeSettingsContainers()) {
			sc.updateSettings();
		}
		return readErrors;
	}
	
	/**
	 * Handle write settings pressed.
	 */
	public void handleWriteSettingsPressed() {
		XBeeDevice device = getXBeeDevicesManager().getSelectedXBeeDevice();
		if (device == null) {
			XctungPlugin.openError("Device does not exist.", "The selected radio module was disposed.");
			return;
		}
		
		// Taken on the UI thread before the write. The Bluetooth check at the end iterates this
		// list, not the list the runnable finally writes.
		final ArrayList<AbstractXBeeSetting> changedSettings = getCurrentXBeeSettingsContainer().getChangedSettings();
		GenericXBeeProgressDialog dialog = new GenericXBeeProgressDialog(XctungPlugin.getStandardDisplay().getActiveShell(), TASK_WRITE_XBEE_SETTINGS, 2);

		runWithProgress(new IRunnableWithProgress() {
			
			@Override
			public void run(IProgressMonitor monitor) {
				if (xbeeFirmware != null) {
					XBeeDevice device = getXBeeDevicesManager().getSelectedXBeeDevice();

					ArrayList<AbstractXBeeSetting> changedSettings = getCurrentXBeeSettingsContainer().getChangedSettings();
					if (changedSettings.size() == 0) {
						// A one-element array lets the syncExec runnable hand the button index
						// back. Index 0 ("OK") aborts, and "Force write" replaces the empty list
						// with every writable setting.
						final int[] result = new int[1];
						XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
							@Override
							public void run() {
								MessageDialog dialog = new MessageDialog(XctungPlugin.getStandardDisplay().getActiveShell(), ERROR_TITLE_WRITE_PARAMETERS_NOT_CHANGED, null, ERROR_WRITE_PARAMETERS_NOT_CHANGED, MessageDialog.INFORMATION, new String[] { "OK", "Force write" }, 0);
								result[0] = dialog.open();
							}
						});
						if (result[0] == 0)
							return;

						changedSettings = getCurrentXBeeSettingsContainer().getWritableSettings();
					}

					// Check invalid settings and ask the user whether to continue.
					for (AbstractXBeeSetting setting : changedSettings) {
						// One confirmation covers all invalid settings, because the loop stops at
						// the first one either way.
						if (!setting.validateSetting()) {
							if (!XctungPlugin.openQuestion(QUESTION_TITLE_INVALID_SETTING, QUESTION_INVALID_SETTING))
								return;
							break;
						}
					}

					// Check if there are empty values and warn the user.
					for (AbstractXBeeSetting setting : changedSettings) {
						// This only warns, once. The list is not filtered here, and
						// getCurrentValue() must not return null.
						if (setting.getCurrentValue().length() == 0) {
							XctungPlugin.openInformation(INFO_TITLE_EMPTY_SETTINGS, INFO_EMPTY_SETTINGS);
							break;
						}
					}

					monitor.beginTask(TASK_WRITE_XBEE_SETTINGS, countSettingsWorkUnits(device, changedSettings));

					String errors = null;
					if (xbeeFirmware.supportsMultipleNetworks()) {
						int prevNetwork = 0;
						try {
							prevNetwork = XBeeConfigurationUI.getEnabledNetworkIndex(device);
							// Makes the network shown in the current container the active one, so
							// dual-stack settings are written to it.
							XBeeConfigurationUI.setDualStackModeActiveNetwork(device, xbeeFirmware, getCurrentXBeeSettingsContainer().getNetworkID());
							// Thread devices coming from a defaults restore take the dedicated
							// write path. countSettingsWorkUnits adds 1 unit for the same case.
							if (device.getXBeeProtocol() == XBeeProtocol.THREAD && restoringDefaults)
								errors = XBeeConfigurationUI.writeSettingsAfterRestoringDefaults(device, changedSettings, monitor);
							else
								errors = XBeeConfigurationUI.writeSettings(device, changedSettings, monitor);
						} catch (Exception e) {
							e.printStackTrace();
							errors = (errors != null ? errors + "\n" : "") + e.toString();
						} finally {
							// Restore previous network.
							try {
								if (prevNetwork != 0) {
									XBeeConfigurationUI.setDualStackModeActiveNetwork(device, xbeeFirmware, prevNetwork);
								}
							} catch (Exception e) {}
						}
					} else if (device.getXBeeProtocol() == XBeeProtocol.THREAD && restoringDefaults) {
						errors = XBeeConfigurationUI.writeSettingsAfterRestoringDefaults(device, changedSettings, monitor);
					} else {
						errors = XBeeConfigurationUI.writeSettings(device, changedSettings, monitor);
					}

					for (XBeeSettingsComposite sc : (ArrayList<XBeeSettingsComposite>) getXBeeSettingsContainers()) {
						sc.updateSettings();
					}

					if (errors != null) {
						XctungPlugin.openError(ERROR_TITLE_WRITE_PARAMETERS, errors);
					}

					// Cleared after any write attempt, whether or not errors were reported.
					restoringDefaults = false;
				}
			}
			
		}, dialog, true);

		// Synchronize the module information.
		this.buildToolBarSection();

		// Runs once for every setting that enables Bluetooth, against the device selected after
		// the write.
		for (AbstractXBeeSetting setting : changedSettings) {
			if (BluetoothUtils.isEnablingBluetooth(setting)) {
				BluetoothUtils.checkAuthentication(getXBeeDevicesManager().getSelectedXBeeDevice());
			}
		}

	}
	
	/**
	 * Handle update firmware pressed.
	 */
	public void handleUpdateFirmwarePressed() {
		XBeeDevice device = getXBeeDevicesManager().getSelectedXBeeDevice();
		if (device == null) {
			XctungPlugin.openError("Device does not exist.", "The selected radio module was disposed.");
			return;
		}
		
		// Open update firmware wizard.
		UpdateFirmwareWizard updateFirmwareWizard = new UpdateFirmwareWizard(getXBeeDevicesManager().getSelectedXBeeDevice());
		// Instantiates a WizardDialog with the wizard.
		WizardDialog wizardDialog = new WizardDialog(XctungPlugin.getStandardDisplay().getActiveShell(), updateFirmwareWizard) {
				@Override
				protected void createButtonsForButtonBar(Composite parent) {
					super.createButtonsForButtonBar(parent);
					// Relabels the wizard's Finish button.
					getButton(IDialogConstants.FINISH_ID).setText(LABEL_UPDATE_FW);
				}
			};
		if (wizardDialog.open() == WizardDialog.CANCEL) {
			return;
		}
	}
	
	/**
	 * Loads the given profile into the selected XBee device, updating its
	 * firmware first if required.
	 *
	 * @param profile the profile
	 * @return true, if successful
	 */
	@Override
	protected boolean loadProfile(final XBeeProfile profile) {
		boolean sameVersion = false;
		boolean compatibleFirmware = false;
		boolean updateFirmware = false;
		
		// Both fields are shared with the runnables below. loadErrorMessage must start as null,
		// because every later check treats non-null as failure.
		selectedDevice = null;
		loadErrorMessage = null;
		
		// Get the selected XBee device.
		selectedDevice = getXBeeDevicesManager().getSelectedXBeeDevice();
		if (selectedDevice == null) {
			XctungPlugin.openError("Load profile error", ERROR_LOAD_PROFILE_NOT_XBEE_SELECTED);
			return false;
		}
		XBeeFirmware profileFirmware = getXBeeFirmwaresManager().getXBeeFirmware(profile.getFirmwareFile());
		XBeeSerialPortParameters portParameters = null;
		
		// The profile's firmware is not installed, so its definition is parsed from the profile's
		// extracted files and the first firmware found is used. Versions are then compared
		// case-insensitively.
		if (profileFirmware == null) {
			// As this is loaded from file we need to parse it.
			File file = new File(XBeeProfile.PROFILE_TEMP_DIR_LOAD, "radio_fw");
			try {
				file = new File(file, profile.getFirmwareFile());
				
				List<XBeeFirmware> firmwares = XMLFirmwareParser.parseFile(file, true);
				if (firmwares.size() == 0) {
					XctungPlugin.openError("Load profile error", "Could not load the specified profile > Invalid firmware file.");
					return false;
				}
				
				profileFirmware = firmwares.get(0);
			} catch (ParsingException e) {
				e.printStackTrace();
				XctungPlugin.openError("Load profile error", "Could not load the specified profile > Error parsing the file.");
				return false;
			}
			
			sameVersion = selectedDevice.getFirmwareVersion().equalsIgnoreCase(profileFirmware.getFirmwareVersion());
			compatibleFirmware = selectedDevice.getHardwareVersionString().equalsIgnoreCase(profileFirmware.getHardwareVersion());
		} else {
			// Check if the firmware of the selected XBee device is the same version specified by the profile.
			if (getXBeeFirmwaresManager().isSameFirmwareVersion(selectedDevice, profile))
				sameVersion = true;
			
			// Check if the firmware of the selected XBee device is compatible with the specified by the profile.
			if (getXBeeFirmwaresManager().isCompatibleFirmware(selectedDevice, profile))
				compatibleFirmware = true;	
		}
		
		// Decide whether the radio firmware must be flashed, depending on the profile's flash firmware action.
		switch(profile.getFlashRadioFirmwareAction()) {
			case FLASH_ALWAYS:
				// FLASH_ALWAYS skips flashing only when the version already matches and the
				// profile version is 0.
				if (sameVersion && profile.getProfileVersion() == 0) {
					// Same version and profile version 0: no flash needed.
					updateFirmware = false;
				} else {
					updateFirmware = true;
				}
				break;
			// updateFirmware stays false when the versions match.
			case FLASH_DIFFERENT:
				if (!sameVersion)
					updateFirmware = true;
				break;
			case DONT_FLASH:
				updateFirmware = false;
				break;
		}
		
		if (updateFirmware) {
			// Check if XCTU is compatible with the firmware indicated in the profile.
			try {
				// The rest of the load works on a copy. If cloning fails, the shared instance is
				// used instead.
				profileFirmware = profileFirmware.cloneFirmware();
			} catch (CloneNotSupportedException e) {}
			
			if(!getXBeeFirmwaresManager().checkFirmwareInstalled(profile)) {
				XctungPlugin.openError("Load profile error", ERROR_FW_NOT_INSTALLED);
				return false;
			}
			
			// Show an error and stop loading settings if the XBee hardware version is not supported by the firmware specified by the profile.
			if (!compatibleFirmware) {
				if (XctungPlugin.openQuestion("Load profile error", QUESTION_LOAD_PROFILE_NOT_COMPATIBLE)) {
					getToolsManager().openProfileEditorBlocking(profile);
				}
				return false;
			}
			
			if (!sameVersion) {
				if (!XctungPlugin.openQuestion(QUESTION_TITLE_LOAD_PROFILE_UPDATE_FIRMWARE, QUESTION_LOAD_PROFILE_UPDATE_FIRMWARE))
					return false;
			}
			if (sameVersion) {
				if (!XctungPlugin.openQuestion(QUESTION_TITLE_LOAD_PROFILE_UPDATE_FIRMWARE, QUESTION_LOAD_PROFILE_FORCE_UPDATE_FIRMWARE))
					return false;
			}

			// Update the XBee firmware.
			if (!selectedDevice.isRemote()) {
				// updateFirmware now holds the result of the flash, and false ends the load.
				updateFirmware = getUpdateFirmwareManager().updateFirmware(selectedDevice, null, profileFirmware, "Updating radio firmware", null, false, false);
			} else {
				// Check if firmware remote update is supported.
				if (!XBeeAddon.isFirmwareUpdateSupported(selectedDevice)) {
					XctungPlugin.openError("Load profile error", "Remote firmware update is not supported in the selected module.");
					return false;
				}
				XBeeDevice localDevice = getXBeeDevicesManager().getLocalXbeeDevice(selectedDevice);
				updateFirmware = getUpdateFirmwareManager().updateRemoteFirmware(localDevice, selectedDevice, null, profileFirmware, "Updating remote radio firmware", null, false, false);
			}
			
			// Get again the XBee device because it could have been deleted during the update process.
			selectedDevice = getXBeeDevicesManager().getSelectedXBeeDevice();
			
			if (!updateFirmware)
				return false;
			
			// Registers the profile firmware for the device fetched again after flashing.
			XctungPlugin.getDefault().getXBeeFirmwaresManager().setXBeeFirmware(selectedDevice, profileFirmware);
		}
		
		// Once the firmware has been loaded (if needed), let's apply the firmware settings.
		GenericXBeeProgressDialog progressDialog = new GenericXBeeProgressDialog(XctungPlugin.getStandardDisplay().getActiveShell(), TITLE_APPLY_PROFILE_CONFIG, 2);
		
		// On a matching version the firmware already loaded in this control is used, even if
		// FLASH_ALWAYS flashed again.
		final XBeeFirmware firmware = sameVersion ? xbeeFirmware : profileFirmware;
		runWithProgress(new IRunnableWithProgress() {
			
			@Override
			public void run(IProgressMonitor monitor) {
				// Get the list of AT settings to write from the profile to the selected XBee device.
				ArrayList<AbstractXBeeSetting> settingsToWrite;
				try {
					settingsToWrite = XBeeProfile.getATSettingsFromProfile(profile, firmware);
				} catch (ParsingException e) {
					loadErrorMessage = e.getMessage();
					return;
				}
				// If the profile is configured to reset settings before loading, then add that setting first.
				boolean containsCommPortSettings = false;
				if (profile.shouldResetSettings()) {
					// The reset command is inserted at index 0, so it is written before every
					// profile setting. It is given a one-space value instead of an empty one.
					AbstractXBeeSetting resetSettings = new XBeeSettingNoControl(RESET_DEFAULTS_CMD, "", "", "", null, null);
					resetSettings.setCurrentValue(" ");
					settingsToWrite.add(0, resetSettings);
				}
				// Check whether the settings to write contain port configuration settings.
				if (selectedDevice.getMode() == XBeeMode.AT) {
					for (AbstractXBeeSetting xBeeSetting : settingsToWrite) {
						if (XBeeConfiguration.PORT_CONFIG_COMMANDS.contains(xBeeSetting.getATCommand())) {
							containsCommPortSettings = true;
							break;
						}
					}
				}
				if (settingsToWrite.size() != 0) {
					// Write the setting to the XBee device.
					monitor.beginTask(TASK_WRITE_XBEE_SETTINGS, countSettingsWorkUnits(selectedDevice, settingsToWrite));
					// writeSettings returns null on success. Any text returned here fails the
					// whole load at the next check.
					loadErrorMessage = XBeeConfigurationUI.writeSettings(selectedDevice, settingsToWrite, monitor, true, false);
					
					// Wait to perform any other task to ensure that the first configuration was performed.
					try {
						// A fixed 2-second pause after the write, before the module information is
						// synchronized.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Synchronize the module information.
					buildToolBarSection();

					if (containsCommPortSettings) {
						// The device is connected only if it was not already, and disconnected in
						// finally only in that case, so its connection state ends as it started.
						// Failures here leave loadErrorMessage unchanged.
						boolean wasConnected = selectedDevice.isConnected();
						try {
							if (!wasConnected)
								selectedDevice.connect();
							selectedDevice.exitATCommandMode(true);
						} catch (XBeeException | InvalidModeException e) {
							return;
						} finally {
							if (!wasConnected)
								selectedDevice.disconnect();
						}
					}
				}
			}
		}, progressDialog, true);
		
		if (loadErrorMessage != null) {
			// 	Fail updating the profile settings.
			XctungPlugin.openError("Load profile error", loadErrorMessage);
			return false;
		}
		
		// If profile is configured to reset settings before loading.
		if (profile.shouldResetSettings()) {
			// Make sure the guard time is at least the default one while re-discovering the device.
			GeneralPreferencesManager generalPreferencesManager = XctungPlugin.getDefault().getGeneralPreferencesManager();
			// guardTime stays 0 unless the preference was below the default, and 0 means nothing
			// is restored later. For example, a preference of 500 with a default of 1000 is raised
			// to 1000 for rediscovery and set back to 500 afterwards.
			int guardTime = 0;
			if (generalPreferencesManager.getGeneralGuardTimePreference() < generalPreferencesManager.getDefaultGeneralGuardTimePreference()) {
				guardTime = generalPreferencesManager.getGeneralGuardTimePreference();
				generalPreferencesManager.setGeneralGuardTimePreference(generalPreferencesManager.getDefaultGeneralGuardTimePreference());
				XBee.setGuardTime(generalPreferencesManager.getDefaultGeneralGuardTimePreference());
			}
			// Re-discover the device.
			portParameters = ((AbstractXBeeSerialPort) selectedDevice.getXBeeInterface()).getPortParameters();
			XBeeDevice rediscoveredDevice = UpdateFirmwareManager.reDiscoverDevice(selectedDevice, portParameters, profileFirmware, progressDialog);
			
			if (rediscoveredDevice == null) {
				loadErrorMessage = "Could not re-discover the radio module.\n\nRadio module has been updated, but you must add it again.";
			}
			
			// Use back the original guard time after the operation and reset it in the XBee library.
			if (guardTime > 0) {
				generalPreferencesManager.setGeneralGuardTimePreference(guardTime);
				XBee.setGuardTime(guardTime);
			}
			
			// The selected device is fetched again only when rediscovery succeeded.
			if (loadErrorMessage == null)
				// Get the device again from the devices manager.
				selectedDevice = getXBeeDevicesManager().getSelectedXBeeDevice();
			
			if (loadErrorMessage != null) {
				// 	Fail updating the profile settings.
				XctungPlugin.openError("Load profile error", loadErrorMessage);
				return false;
			}
		}
		
		// Show the progress dialog while the user interface is updated.
		progressDialog.open();
		progressDialog.getProgressMonitor().beginTask("Updating user interface...", IProgressMonitor.UNKNOWN);
		progressDialog.getProgressMonitor().subTask("");
		progressDialog.setAnimation(3);
		
		XctungPlugin.getDefault().getConfigurationPerspectiveManager().refreshPerspective(progressDialog);
		
		// Update values found.
		for (XBeeSettingsComposite sc : (ArrayList<XBeeSettingsComposite>) getXBeeSettingsContainers()) {
			sc.updateSettings();
		}
		
		// Update selected XBee device information in the device table.
		getXBeeDevicesManager().refreshDeviceInfo(selectedDevice);
				
		// Transfer the profile's file system to the local device, if any.
		runWithProgress(new IRunnableWithProgress() {
			
			@Override
			public void run(IProgressMonitor monitor) {
				// check if the profile has a file system to be burnt
				if(profile.hasFileSystem() && !selectedDevice.isRemote()){
					// open the progress dialog again, this time for writing the file system
					XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
						@Override
						public void run() {
							progressDialog.open();
							progressDialog.getProgressMonitor().beginTask("Flashing file system...", IProgressMonitor.UNKNOWN);
							progressDialog.getProgressMonitor().subTask("");
							progressDialog.setAnimation(5);
						}
					});
					
					// Create the file system transfer.
					final FileSystemTransfer fileTransfer = new FileSystemTransfer(selectedDevice, profile.getAttachedFileSystemPath());
					// launch the GUI update listener
					// listen for difference in percentages so a bar can be incremented instead of redrawn each time
					fileTransfer.addFileSystemListener(new IFileSystemListener() {

						// The listener reports cumulative percentages, but worked() takes
						// increments, so the change since the last report is passed on. Formatting
						// and transfer each restart at 0 of 100, so they keep separate counters.
						private int lastProgress = 0;
						private int progressDelta = 0;
						// must supply separate state variables for formatting
						private int lastFormatProgress= 0;
						private int formatDelta = 0;
						
						@Override
						public void updateProgress(int totalProgress) {
							// increment the delta
							progressDelta = totalProgress - lastProgress;
							lastProgress = totalProgress;
							XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
								@Override
								public void run() {
									progressDialog.getProgressMonitor().worked(progressDelta);									
								}
							});
						}
						
						@Override
						public void transferStarted(boolean formatFirst) {
							XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
								@Override
								public void run() {
									// this is a transfer event, not a format event, so need to restart the percentage
									progressDialog.getProgressMonitor().beginTask("Transferring file system...", 100);									
								}
							});
						}
						
						@Override
						public void transferFinished() {}
						
						@Override
						public void transferFailed(String errorMessage){}
						
						@Override
						public void subTask(String subTaskText) {}
						
						@Override
						public void stateChanged(SerialFileTransferSession.State state) {}
						
						@Override
						public boolean isCanceled() {
							// The transfer can never be cancelled from this dialog.
							return false;
						}
						
						@Override
						public void formatStarted() {
							XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
								@Override
								public void run() {
									// this is a format event, so need to restart the percentage
									progressDialog.getProgressMonitor().beginTask("Formatting file system...", 100);									
								}
							});
						}
						
						@Override
						public void formatFinished() {}
						
						@Override
						public void formatFailed(String errorMessage) {}
						@Override
						public void updateFormatProgress(int i) {
							formatDelta = i - lastFormatProgress;
							lastFormatProgress = i;
							XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
								@Override
								public void run() {
									progressDialog.getProgressMonitor().worked(formatDelta);	
								}
							});
						}
						});
					
					// first format the file system
					if(!fileTransfer.formatFileSystem()){
						loadErrorMessage = fileTransfer.getErrorMessage();
					} else if (!fileTransfer.supportsFileSystem()) {
						loadErrorMessage = fileTransfer.getErrorMessage();
					} else if(!fileTransfer.transferFileSystem())
						loadErrorMessage = fileTransfer.getErrorMessage();
					
				}
				
			}
			
		}, progressDialog, true);
		
		if (loadErrorMessage != null) {
			// 	Fail updating the profile settings.
			XctungPlugin.openError("Load profile error", loadErrorMessage);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Loads the given firmware in the configuration control.
	 *
	 * @param firmware the firmware to load
	 * @param force whether to read the settings from the module after loading
	 * @param progressDialog the progress dialog to reuse
	 */
	@SuppressWarnings("deprecation")
	public void loadFirmware(XBeeFirmware firmware, boolean force, GenericXBeeProgressDialog progressDialog) {
		loadFirmware(firmware, force, false, progressDialog);
	}
	
	/**
	 * Loads the given firmware in the configuration control.
	 *
	 * @param firmware the firmware to load
	 * @param refreshSettings whether to read the settings from the module after loading
	 * @param forceReload whether to reload the firmware even if it is already loaded
	 * @param progressDialog the progress dialog to reuse
	 */
	public void loadFirmware(XBeeFirmware firmware, boolean refreshSettings, boolean forceReload, GenericXBeeProgressDialog progressDialog) {
		XBeeDevicesManager devicesManager = getXBeeDevicesManager();
		XBeeDevice device = devicesManager.getSelectedXBeeDevice();
		if (device == null)
			return;
		
		// Must be assigned before createUpdateItem, which reads it to choose between a drop-down
		// and a push item.
		fileSystemUpdateSupported = devicesManager.isRemoteFileSystemUpdateSupported(device);
		createUpdateItem(getConfigurationToolBar());
		
		// Loading is skipped only when no reload is forced, the firmware has the same hashCode as
		// the one already loaded, and the configuration control is on top. In that case only the
		// enabled state of the update item is refreshed.
		if (getXBeeFirmware() != null && !forceReload && getXBeeFirmware().hashCode() == firmware.hashCode() && configurationView.isConfigurationControlOnTop()) {
			// Same firmware already loaded: just update the state of the update item.
			updateFirmwareItem.setEnabled(XBeeAddon.isFirmwareUpdateSupported(device));
			return;
		}
		
		super.loadFirmware(firmware, progressDialog);
					
		if (refreshSettings) {
			// Read the settings from the module.
			handleRefreshSettingsPressed(progressDialog, true);
			
			// Check if XCTU is compatible with the firmware the first time it is read.
			if (firmware.isFirstTimeRead()) {
				getXBeeFirmwaresManager().checkXctuCompatible(firmware);
			}
			firmware.setFirstTimeRead(false);
		}
		updateFirmwareItem.setEnabled(XBeeAddon.isFirmwareUpdateSupported(device));
	}
	
	/**
	 * Declares the runnable to execute in the load firmware operation.
	 *
	 * @param firmware the XBee firmware
	 * @param progressDialog the progress dialog
	 * @return the runnable to execute in the load firmware operation
	 */
	@Override
	protected IRunnableWithProgress declareLoadFirmwareRunnable(final XBeeFirmware firmware, final GenericXBeeProgressDialog progressDialog) {
		return new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) {										
				monitor.beginTask("Updating user interface...", IProgressMonitor.UNKNOWN);
				
				// Now fill the GUI related to the firmware type.
				XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
					// Drawing of each container is suspended while its firmware is set, then
					// resumed.
					public void run() {
						for (XBeeSettingsComposite sc : (ArrayList<XBeeSettingsComposite>) getXBeeSettingsContainers()) {
							sc.setRedraw(false);
							sc.setXBeeFirmware(firmware);
							sc.setRedraw(true);
						}
						
						enableToolBarControls(true);
						configurationView.showOpenPerspectivesMessage(false);

						monitor.done();
					}
				});
			}
		};
	}
	
	@Override
	protected void enableMainToolbarControls(boolean enable) {
		readSettingsItem.setEnabled(enable);
		writeSettingsItem.setEnabled(enable);
		updateFirmwareItem.setEnabled(enable);
	}

	/**
	 * Gets the selected network index.
	 *
	 * @return the selected network index
	 */
	public int getSelectedNetworkIndex() {
		if (getCurrentXBeeSettingsContainer() != null)
			return getCurrentXBeeSettingsContainer().getNetworkID();
		// With no current container, network 1 is returned, the first of the 1-based network
		// numbers.
		return 1;
	}
	
	/**
	 * Computes the number of work units needed to write the given settings.
	 *
	 * @param device the XBee device
	 * @param settings the settings to write
	 * @return the number of work units
	 */
	final int countSettingsWorkUnits(XBeeDevice device, List<AbstractXBeeSetting> settings) {
		// Work units for a write: 1 per setting, plus 3 in AT mode or 2 otherwise, plus 3 for
		// XTend, plus 1 for Thread after a defaults restore. For example, 10 settings in AT mode
		// on XTend give 10 + 1 + 2 + 3 = 16, and 10 settings in another mode on another protocol
		// give 12.
		int workUnits = settings.size();
		// Extra work units depending on the operating mode.
		workUnits = (device.getMode() == XBeeMode.AT) ? workUnits + 1 : workUnits + 2;
		if (device.getMode() == XBeeMode.AT)
			workUnits = workUnits + 2;
		// Extra work units if protocol is XTend.
		if (device.getXBeeProtocol() == XBeeProtocol.XTEND)
			workUnits = workUnits + 3;
		if (device.getXBeeProtocol() == XBeeProtocol.THREAD && restoringDefaults)
			workUnits++;
		return workUnits;
	}
	
	/**
	 * Synchronizes the information of the selected module in the UI thread.
	 */
	final void buildToolBarSection() {
		XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				// Runs through syncExec because it is also called from runnables off the UI
				// thread. The change flags from XBeeConfigurationUI tell the manager what to
				// refresh.
				XctungPlugin.getDefault().getXBeeDevicesManager().synchronizeModuleInformation(getXBeeDevicesManager().getSelectedXBeeDevice(), XBeeConfigurationUI.portConfigChanged(), XBeeConfigurationUI.modeChanged(), XBeeConfigurationUI.nameChanged(), XBeeConfigurationUI.fwVersionChanged(), 
						XBeeConfigurationUI.deviceTypeChanged(), XBeeConfigurationUI.encryptionChanged(), XBeeConfigurationUI.resetDevice());
			}
		});
	}
}
