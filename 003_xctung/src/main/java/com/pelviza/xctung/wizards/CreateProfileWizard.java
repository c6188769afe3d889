package com.pelviza.xctung.wizards;

import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.FlashFirmwareAction;
import com.pelviza.xctung.firmware.models.XBee3BootloaderType;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.models.XBeeProfileSetting;
import com.pelviza.xctung.firmware.models.XBeeSettingButton;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.wizards.pages.ProfileBasicInfoPage;
import com.pelviza.xctung.wizards.pages.ProfileFileSystemPage;
import com.pelviza.xctung.wizards.pages.ProfileFirmwareSelectorPage;
import com.pelviza.xctung.wizards.pages.ProfileScriptsPage;
import com.pelviza.xctung.wizards.pages.ProfileSettingsConfigurationPage;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.models.ModemFirmwareInstaller;
import com.pelviza.xctung.xbee.operations.FirmwareUpdater;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;
import com.pelviza.xctung.xbee.ui.operations.OperationProgressHandler;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard implementation for creating a new Xctung Profile object.<br>
 * 
 */
public class CreateProfileWizard extends Wizard implements INewWizard {

	public static final String WIZARD_ID = "com.pelviza.xctung.wizards.createProfileWizard";
	public static final String WIZARD_TITLE = "Create a profile";
	
	private ProfileBasicInfoPage basicInfoPage;
	private ProfileFirmwareSelectorPage firmwarePage;
	private ProfileSettingsConfigurationPage settingsPage;
	private ProfileFileSystemPage fileSystemPage;
	private ProfileScriptsPage scriptsPage;
	
	// If a profile gets created and this value should be used instead of showing a file chooser.
	static String profileFilePath;
	
	/**
	 * Static and shared by all callers. It is cleared before each save and read after the save
	 * operation; a non-null value makes createProfile report failure.
	 */
	static String saveError = null;
	
	private XBeeFirmware initialFirmware;
	private List settingsToApply;
	/**
	 * Static. downloadFirmware clears it before the download, and performFinish reads it to untick
	 * the modem firmware option after a failed run.
	 */
	public static boolean downloadFirmwareError = false;
	/**
	 * Static and shared by every wizard instance; getCreatedProfilePath uses it to decide whether
	 * profileFilePath holds a created profile.
	 */
	public static boolean profileCreated = false;
	
	/**
	 * Default class constructor. Initialize the wizards title.
	 * 
	 * @param xbeeFirmware The initial XBee firmware to be used.
	 * @param xbeeSettingsToApply The initial XBee settings to be applied. Can be {@code null}.
	 */
	public CreateProfileWizard(XBeeFirmware xbeeFirmware, List xbeeSettingsToApply) {
		setNeedsProgressMonitor(true);
		setWindowTitle(WIZARD_TITLE);
		
		initialFirmware = xbeeFirmware;
		settingsToApply = xbeeSettingsToApply;
		// Cleared so getCreatedProfilePath returns null until this wizard finishes successfully.
		profileCreated = false;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	public void addPages() {
		super.addPages();

		basicInfoPage = new ProfileBasicInfoPage("Profile info page");
		firmwarePage = new ProfileFirmwareSelectorPage("Profile firmware page", initialFirmware);
		settingsPage = new ProfileSettingsConfigurationPage("Profile settings page");
		fileSystemPage = new ProfileFileSystemPage("Profile file system");
		scriptsPage = new ProfileScriptsPage("Profile custom scripts");
		
		addPage(basicInfoPage);
		addPage(firmwarePage);
		addPage(settingsPage);
		addPage(fileSystemPage);
		addPage(scriptsPage);
		
		// Resize and center the wizard dialog.
		UIComponentsPlugin.centerAndResizeDialog(XctungPlugin.getStandardDisplay().getActiveShell(), getShell(), 550, 650);
		
		// Set minimum size if the dialog is resizable.
		getShell().setMinimumSize(550, 650);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWizard#init(
	 * org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// Nothing.
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	public boolean performFinish() {
		profileCreated = false;
		// The save path is passed as null, so the user always picks the destination from a file
		// dialog.
		profileCreated = createProfile(basicInfoPage.getProfileDescription(), fileSystemPage.getFileSystemFolderPath(), 
				scriptsPage.getPreScriptCommand(), scriptsPage.getPostScriptCommand(), 
				scriptsPage.getPreScriptTimeout(), scriptsPage.getPostScriptTimeout(),
				scriptsPage.getPreScriptFolderPath(), scriptsPage.getPostScriptFolderPath(),
				basicInfoPage.getResetToDefaults(), firmwarePage.getAttachModemFirmware(), 
				firmwarePage.getSelectedFirmware(), basicInfoPage.getFlashFWPolicy(), 
				settingsPage.getSelectedSettings(), null);
		
		// Check if an attempt to download the firmware files was unsuccessful
		// If so, unmark the attach modem firmware option in the firmware selector page
		// since we cannot bundle it if it cannot download it
		if (profileCreated == false && downloadFirmwareError == true)
			firmwarePage.setAttachModemFirmware(false);
		
		return profileCreated;
	}
	
	/**
	 * Creates an XBee profile with the given parameters.
	 * 
	 * <p>If <b>profileSavePath</b> is {@code null}, a file save explorer is launched so 
	 * the user can select/type a save location.</p>
	 * 
	 * @param profileDesc Profile description.
	 * @param fileSystemPath Directory path of the file system to attach.
	 * @param preScriptCommand Pre-command to write in the XCTU scripts file.
	 * @param postScriptCommand Post-command to write in the XCTU scripts file.
	 * @param preScriptTimeout Pre-script command timeout.
	 * @param postScriptTimeout Post-script command timeout.
	 * @param preScriptFolderPath The custom script folder path in the PC.
	 * @param postScriptFolderPath The custom script folder path in the PC.
	 * @param isReset Indicates whether XBee settings should be reset to default.
	 * @param inclModemFW Indicates whether cellular firmware files should be included.
	 * @param firmware The selected XBee firmware.
	 * @param flashFWOption The selected firmware flashing option.
	 * @param settings List of XBee settings to apply.
	 * @param profileSavePath Profile path in the PC, can be {@code null}.
	 * 
	 * @return {@code True} if the profile was created correctly, {@code false} otherwise.
	 */
	public static boolean createProfile(String profileDesc, String fileSystemPath, String preScriptCommand, String postScriptCommand,
			String preScriptTimeout, String postScriptTimeout, String preScriptFolderPath, String postScriptFolderPath, 
			boolean isReset, boolean inclModemFW, XBeeFirmware firmware, FlashFirmwareAction flashFWOption, List settings, String profileSavePath) {
		// See if need to launch file dialog for profile save location.
		profileFilePath = profileSavePath;
		// Records whether the user chose the path. It is used only to decide whether to show the
		// success message.
		boolean showDialog = false;
		if (profileFilePath == null) {
			showDialog = true;
		}
		
		if (profileFilePath == null) {
			// Launch the file explorer.
			final XBeeFirmware fw = firmware;
			FileDialog fileDialog = new FileDialog(XctungPlugin.getStandardDisplay().getActiveShell(), SWT.SAVE);
			fileDialog.setOverwrite(true);
			fileDialog.setText("Select the destination profile file.");
			fileDialog.setFilterExtensions(new String[] {"*.xpro"});
			// Needs a non-null firmware; for this wizard, canFinish guarantees one. Example:
			// version 1009 suggests "profile_1009.xpro".
			fileDialog.setFileName("profile_" + fw.getFirmwareVersion() + ".xpro");
			// open returns null when the user cancels, and the method then returns false before
			// anything is built.
			profileFilePath = fileDialog.open();
		}
		
		// Create profile if the file save path was selected.
		if (profileFilePath == null)
			return false;
		else {
			// Reset the save error string.
			saveError = null;
			
			// Create and handle progress dialog.
			GenericXBeeProgressDialog dialog = new GenericXBeeProgressDialog(
					XctungPlugin.getStandardDisplay().getActiveShell(),
					"Create profile", 3);
			OperationProgressHandler handler = new OperationProgressHandler(dialog.getProgressMonitor());
			
			// Grab the XBee device protocol of the given firmware.
			XBeeProtocol xbeeProt = XctungPlugin.getDefault().getXBeeFirmwaresManager().getFirmwareProtocol(firmware);
			// Only cellular firmware with the modem option set downloads missing modem files. A
			// failed download stops here, before any profile is built.
			if (xbeeProt == XBeeProtocol.CELLULAR) {
				if (inclModemFW) {
					ModemFirmwareInstaller mfInstaller = new ModemFirmwareInstaller(firmware, null, 
							new FirmwareUpdater(null, null, null, handler), handler);
					
					// If the firmware files for the specific modem are not locally available yet, download 
					// them so they can be included in the profile file.
					if (!mfInstaller.hasLocalFirmware()) {
						if (!downloadFirmware(dialog, mfInstaller))
							return false; // Do not create the profile when there is an issue downloading the files.
					}
				}
			}
			
			// Get the definition file location.
			String definitionLocation = firmware.getDefinitionFileLocation().replace("\\", "/");
			
			// Compute the definition file path relative to the firmwares directory.
			String firmwareRootDir = XctungPlugin.getFirmwaresDirPath().replace("\\", "/");
			// Every occurrence of the root is removed, not just a leading one. Example: root
			// "C:\fw" becomes "C:/fw", and "C:/fw/xb3/def.xml" gives "/xb3/def.xml". The location
			// is converted to forward slashes before the root is stripped.
			String defRelPath = definitionLocation.replace(firmwareRootDir, "");
			
			// The relative path must be non-empty and end in ".xml", in any letter case.
			if (defRelPath == null || defRelPath.length() == 0 || !defRelPath.toLowerCase().endsWith(".xml")) {
				XctungPlugin.openError("Save profile error", "The selected firmware does not have a valid description file.");
				return false;
			}
			
			// Create the profile using the relative definition file path.
			final XBeeProfile profile = new XBeeProfile(defRelPath);
			
			// Set the profile version and stuff
			profile.setProfileVersion(1);
			// Sets the should flash radio firmware action
			profile.setFlashRadioFirmwareAction(flashFWOption);
			
			profile.setShouldResetSettings(isReset);
			
			// Setup the attached firmware and bootloader paths and such as needed
			if (flashFWOption == FlashFirmwareAction.FLASH_ALWAYS || flashFWOption == FlashFirmwareAction.FLASH_DIFFERENT) {
				// Firmware binaries and the bootloader are attached only for FLASH_ALWAYS and
				// FLASH_DIFFERENT; other flash actions store neither. Example: "C:\fw\xb\a.gbl"
				// becomes "/xb/a.gbl".
				List fwPaths = new ArrayList();
				
				Iterator iter = firmware.getFirmwareBinariesPaths().iterator();
				while (iter.hasNext()) {
					String fwPath = (String )(iter.next());
					// Replace back slashes with forward slashes
					fwPath = fwPath.replace("\\", "/");
					
					fwPath = fwPath.replace(firmwareRootDir, "");
					
					fwPaths.add(fwPath);
				}
				
				// An empty list leaves the attached binaries unset instead of storing an empty
				// list.
				if (fwPaths.size() > 0)
					profile.setAttachedFirmwareBinariesPaths(fwPaths);
				
				// Set the bootloader path
				String bootloaderFileName = null;
				// The same bootloader type selects both the bootloader name and its path; the path
				// is read only when a name exists.
				XBee3BootloaderType flash = XBeeAddon.getBootloaderType(firmware);
				if (firmware.getBootloaderFileName(flash) != null)
					bootloaderFileName = firmware.getBootloaderFilePath(flash);
				if (bootloaderFileName != null) {
					// Store the file path relative to the firmwares directory path of the xctung
					// Replace back slashes with forward slashes
					String blPath = bootloaderFileName.replace("\\", "/");
					
					blPath = blPath.replace(firmwareRootDir, "");
					
					profile.setAttachedBootloaderPath(blPath);
				}
			}
			
			profile.setDescription(profileDesc);
			
			// Include the modem-specific firmware files if the flag is marked
			if (inclModemFW) {
				// This installer is used only to list files already present locally, so it gets no
				// updater or handler.
				ModemFirmwareInstaller mfInstaller = new ModemFirmwareInstaller(firmware, null, null, null);
				// Now obtain the paths to the files if they exist
				List frmFiles = mfInstaller.listFirmwareFiles();
				List bootFiles = mfInstaller.listBootloaderFiles();
				
				// Set the firmware and bootloader file paths
				List frmFilePaths = new ArrayList();
				
				for (Iterator it = frmFiles.iterator(); it.hasNext();) {
					String filePath = ((File )(it.next())).getPath();
					
					String relPath = filePath.replace("\\", "/");
					
					relPath = relPath.replace(firmwareRootDir, "");
					
					frmFilePaths.add(relPath);
				}
				
				List bootFilePaths = new ArrayList();
				
				for (Iterator it=bootFiles.iterator();it.hasNext();) {
					String filePath = ((File )(it.next())).getPath();
					
					String relPath = filePath.replace("\\", "/");
					
					relPath = relPath.replace(firmwareRootDir, "");
					
					bootFilePaths.add(relPath);
				}
				
				// Empty lists are not stored, so the profile keeps its unset modem paths.
				if (!frmFilePaths.isEmpty())
					profile.setAttachedModemFirmwarePaths(frmFilePaths);
				if (!bootFilePaths.isEmpty())
					profile.setAttachedModemBootloaderPaths(bootFilePaths);
			}
			
			profile.setAttachedFileSystemPath(fileSystemPath);
			
			profile.setPreScriptCommand(preScriptCommand);
			profile.setPostScriptCommand(postScriptCommand);
			profile.setPreScriptTimeout(preScriptTimeout);
			profile.setPostScriptTimeout(postScriptTimeout);
			profile.setAttachedPreScriptPath(preScriptFolderPath);
			profile.setAttachedPostScriptPath(postScriptFolderPath);
			
			if (settings != null) {
				Iterator iter = settings.iterator();
				
				while (iter.hasNext()) {
					Object tempObject = iter.next();
					// Button entries hold no value to save. Every other entry must be an
					// AbstractXBeeSetting, or the cast fails; the only no-control one is the FK
					// setting the file system public key button adds.
					if (tempObject instanceof XBeeSettingButton)
						continue;
					AbstractXBeeSetting setting = (AbstractXBeeSetting)(tempObject);
					
					XBeeProfileSetting pSetting = new XBeeProfileSetting(setting.getATCommand(), setting.isCustomDefault());
					
					// Network indexes start at 1; with two networks, values 1 and 2 are stored.
					for (int i=0;i<setting.getNumberOfNetworks();i++) {
						pSetting.setValue(setting.getCurrentValue(i+1), i+1);
					}
					profile.addATSetting(pSetting);
				}
			}
			
			// Finally save the profile file
			IRunnableWithProgress operation = new IRunnableWithProgress() {
				// Runs on the progress dialog's worker thread and reads the static path set above.
				public void run(IProgressMonitor monitor) {
					monitor.beginTask("Saving profile", IProgressMonitor.UNKNOWN);
					String profileFile = profileFilePath;
					saveError = XBeeProfile.saveProfile(profile, profileFile);
					monitor.done();
				}
			};
			
			try {
				// Forked and not cancelable. Exceptions are only printed, so the result is judged
				// only by saveError.
				dialog.run(true, false, operation);
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// Now ensure that the save error is not set
			if (saveError != null) {
				XctungPlugin.openError("Save profile error", "Could not save the profile > " + saveError);
				return false;
			}
			
			// If everything went fine and we showed the dialog, indicate the profile was created correctly.
			if (showDialog)
				XctungPlugin.openInformation("Profile generated", String.format("The profile has been saved successfully at '%s'.", profileFilePath));
			
			return true;
		}
	}
	
	public Image getDefaultPageImage() {
		return ImagesPalette.HEADER_ADD_PROFILE.getImage();
	}
	
	/**
	 * Finish needs a firmware, a file system folder when that option is set, and, with custom
	 * scripts on, a page without errors and valid script values.
	 */
	public boolean canFinish() {
		// Firmware is a mandatory selection.
		if (firmwarePage.getSelectedFirmware() == null)
			return false;
		// File system selection only mandatory if the option is marked.
		if (basicInfoPage.getFlashFileSystem() && fileSystemPage.getFileSystemFolderPath() == null)
			return false;
		if (basicInfoPage.getUseCustomScripts()) {
			if (scriptsPage.getErrorMessage() != null)
				return false;
			String preCmd = scriptsPage.getPreScriptCommand();
			String postCmd = scriptsPage.getPostScriptCommand();
			// With custom scripts on, at least one of the pre or post commands has to be
			// non-empty.
			if ((preCmd == null || preCmd.isEmpty()) && (postCmd == null || postCmd.isEmpty()))
				return false;
			String preCmdPath = scriptsPage.getPreScriptFolderPath();
			String postCmdPath = scriptsPage.getPostScriptFolderPath();
			String preCmdTimeout = scriptsPage.getPreScriptTimeout();
			String postCmdTimeout = scriptsPage.getPostScriptTimeout();
			// Verify pre-script values: a folder needs a command, a command needs a timeout.
			if (((preCmd == null || preCmd.isEmpty()) && !(preCmdPath == null || preCmdPath.isEmpty()))
					|| (!(preCmd == null || preCmd.isEmpty()) && (preCmdTimeout == null || preCmdTimeout.isEmpty())))
				return false;
			// Verify post-script values: a folder needs a command, a command needs a timeout.
			if (((postCmd == null || postCmd.isEmpty()) && !(postCmdPath == null || postCmdPath.isEmpty()))
					|| (!(postCmd == null || postCmd.isEmpty()) && (postCmdTimeout == null || postCmdTimeout.isEmpty())))
				return false;
		}
		return true;
	}

	/**
	 * Returns the custom scripts page to be able to show errors in the wizard container.
	 * 
	 * @return The wizard page.
	 */
	public IWizardPage getCustomScriptsPage() {
		return scriptsPage;
	}
	
	/**
	 * Reports its result through the static downloadFirmwareError flag; exceptions from the run
	 * are only printed.
	 */
	private static boolean downloadFirmware(GenericXBeeProgressDialog progressDialog, ModemFirmwareInstaller mfInstaller) {
		downloadFirmwareError = false;
		IRunnableWithProgress updateOperation = new IRunnableWithProgress(){
			public void run(IProgressMonitor monitor) {
				monitor.beginTask("Updating radio device firmware", IProgressMonitor.UNKNOWN);
				mfInstaller.download();
		    }
		};
		
		try {
			progressDialog.run(true, false, updateOperation);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if (downloadFirmwareError == true)
			return false;
		else
			return true;
	}

	public XBeeFirmware getInitialFirmware() {
		return initialFirmware;
	}
	
	/**
	 * Returns the firmware from the wizard page selector.
	 * 
	 * @return The wizard selected firmware.
	 */
	public XBeeFirmware getSelectedFirmware() {
		return firmwarePage.getSelectedFirmware();
	}

	public List getSettingsToApply() {
		return settingsToApply;
	}
	
	/**
	 * Returns whether file system should be flashed.
	 * 
	 * @return {@code True} if file system should be flashed, {@code false} otherwise.
	 */
	public boolean shouldFlashFileSystem() {
		// Consider always false to avoid a null access exception.
		if (basicInfoPage == null)
			return false;
		// basicInfoPage is null until addPages has run.
		return basicInfoPage.getFlashFileSystem();
	}
	
	/**
	 * Returns whether custom scripts option is selected.
	 * 
	 * @return {@code True} if custom scripts option is selected, {@code false} otherwise.
	 */
	public boolean shouldUseCustomScripts() {
		// Consider always false to avoid a null access exception.
		if (basicInfoPage == null)
			return false;
		return basicInfoPage.getUseCustomScripts();
	}
	
	/**
	 * Returns the path of the created XPRO file.
	 * 
	 * @return The created XPRO file path, {@code null} if no profiles have been created.
	 */
	public static String getCreatedProfilePath() {
		// Returns null until a run has succeeded. The path is whatever the last createProfile call
		// stored, even if it came from another caller.
		if (!profileCreated)
			return null;
		return profileFilePath;
	}
}
