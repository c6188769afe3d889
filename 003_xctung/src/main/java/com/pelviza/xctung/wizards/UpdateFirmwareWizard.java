/*
 * Runs a one-page JFace wizard that updates the radio firmware of one XBeeDevice, using the
 * firmware and plugin-wide device managers fetched in the constructor. addPages builds the page,
 * sizes the already-existing shell and attaches a ShellRepackListener. The listener resizes the
 * shell to its preferred size each time it is activated. performFinish reads the choices on the
 * page and may collect the current AT settings. It then passes the work to the update manager: a
 * direct update for a local device, or an update through its local device for a remote one.
 */
package com.pelviza.xctung.wizards;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeSettingButton;
import com.pelviza.xctung.firmware.models.XBeeSettingNoControl;
import com.pelviza.xctung.managers.UpdateFirmwareManager;
import com.pelviza.xctung.managers.XBeeFirmwaresManager;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.wizards.pages.UpdateFirmwarePage;

import java.util.ArrayList;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard to update the firmware of an XBee device.
 */
public class UpdateFirmwareWizard extends Wizard implements INewWizard {

	/** Wizard identifier */
	public static final String WIZARD_ID = "com.pelviza.xctung.wizards.updateFirmwareWizard";
	
	/** Wizard title */
	public static final String WIZARD_TITLE = "Update firmware";
	
	/**
	 * Created in addPages, so performFinish must not run before the pages have been added.
	 */
	private UpdateFirmwarePage firmwarePage;
	
	// Update firmware manager
	private UpdateFirmwareManager updateManager;
	
	// Device to update
	private XBeeDevice device;
	
	// XBee firmwares manager
	private XBeeFirmwaresManager firmwaresManager;
	
	/**
	 * Constructor.
	 * 
	 * @param device Device to update.
	 */
	public UpdateFirmwareWizard(XBeeDevice device) {
		this.device = device;
		// The progress monitor is requested before the dialog is built, because the wizard
		// container reads this flag when it lays itself out.
		this.setNeedsProgressMonitor(true);
		this.setWindowTitle(WIZARD_TITLE);
		
		// Both managers come from the plugin singleton, so this wizard shares their state with the
		// rest of the plugin rather than owning it.
		this.firmwaresManager = XctungPlugin.getDefault().getXBeeFirmwaresManager();
		this.updateManager = XctungPlugin.getDefault().getUpdateFirmwareManager();
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	@Override
	public void addPages() {
		super.addPages();
		
		// Register the firmware page.
		firmwarePage = new UpdateFirmwarePage("Update firmware page", device);
		// The only page; the wizard can finish once this page reports complete.
		this.addPage(firmwarePage);
		
		final Shell shell = getShell();
		// The dialog is centred on the workbench's active shell at 550x480.
		UIComponentsPlugin.centerAndResizeDialog(XctungPlugin.getStandardDisplay().getActiveShell(),
				shell, 550, 480);
		
		// The minimum size equals the initial size, so the user can enlarge the dialog but never
		// shrink it below 550x480.
		shell.setMinimumSize(550, 480);
		// On every activation the listener sets the shell to its computed preferred size, so the
		// layout adapts when page content changes size.
		shell.addShellListener(new ShellRepackListener(this, shell));
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.INewWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
	 */
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// Do nothing.
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	@Override
	public boolean performFinish() {
		
		// Firmware currently known for the device; its AT settings are the source for any settings
		// carried over.
		XBeeFirmware currentXBeeFirmware = firmwaresManager.getXBeeFirmware(device);
		// Clone the selected firmware.
		XBeeFirmware selectedFirmware = null; 
		try {
			// If cloning throws, selectedFirmware stays null and the method returns false, which
			// keeps the wizard open. The clone is used only to filter settings; both update calls
			// receive the page's own firmware object.
			selectedFirmware = firmwarePage.getSelectedFirmware().cloneFirmware();
		} catch (CloneNotSupportedException e1) {
			// Do nothing.
		}
		if(selectedFirmware == null) {
			return false;
		}

		// Check if AT settings has to be written. Only the settings included in the selected firmware
		// are added.
		ArrayList<AbstractXBeeSetting> settingsList = null;
		// When the option is off, settingsList stays null and null is what the manager receives.
		if(firmwarePage.getWriteATSettings()) {
			settingsList = new ArrayList<AbstractXBeeSetting>();
			//Just add the new AT settings, not the commands.
			for (AbstractXBeeSetting setting: currentXBeeFirmware.getAtSettings()) {
				if(selectedFirmware.getAtSettings().contains(setting)) {
					// A setting is kept only if the selected firmware also contains it (by its
					// equals) and it is neither a no-control nor a button setting. For example,
					// with current {A, B(button), C} and a selected firmware that holds A and B,
					// only A is kept.
					if(!(setting instanceof XBeeSettingNoControl) && !(setting instanceof XBeeSettingButton)) {
						settingsList.add(setting);
					}
				}
			}
		} 
		
		// Only the local path passes the force-modem-update flag; the remote call takes no such
		// argument.
		if(!device.isRemote()) {
			updateManager.updateFirmware(device, null,
										 firmwarePage.getSelectedFirmware(), 
										 "Updating radio firmware", 
										 settingsList, 
										 firmwarePage.getForceModemUpdate());
		}
		else {
			// The local device tied to this remote one is looked up and passed first, with the
			// remote device as the target.
			XBeeDevice coordinator = XctungPlugin.getDefault().getXBeeDevicesManager().getLocalXbeeDevice(device);
			updateManager.updateRemoteFirmware(coordinator, 
					 						   device, null,
					 						   firmwarePage.getSelectedFirmware(), 
					 						   "Updating remote radio firmware", 
					 						   settingsList);
		}
		
		// True is returned once the update call is made, which closes the wizard whatever the
		// update's later outcome.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#getDefaultPageImage()
	 */
	@Override
	public Image getDefaultPageImage() {
		return ImagesPalette.HEADER_FIRMWARE_UPDATE.getImage();
	}
}
