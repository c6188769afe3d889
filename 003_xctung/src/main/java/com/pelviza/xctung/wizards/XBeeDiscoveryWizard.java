package com.pelviza.xctung.wizards;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.ui.preferences.DiscoverModulesPreferencesManager;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.wizards.pages.PortSelectionPage;
import com.pelviza.xctung.wizards.pages.PortSettingsPage;
import com.pelviza.xctung.xbee.ui.dialogs.XBeeDiscoveryDialog;
import com.pelviza.xctung.xbee.ui.operations.XBeeDeviceDiscoveryUI;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Main wizard class, to discover new devices.
 */
public class XBeeDiscoveryWizard extends Wizard implements INewWizard {

	/** Wizard identifier */
	public static final String WIZARD_ID = "com.pelviza.xctung.wizards.XBeeDiscoveryWizard";
	
	/** Wizard title */
	public static final String WIZARD_TITLE = "Discover radio devices";
	
	/** Port selection page name. */
	public static final String PAGE_NAME_PORT = "Port selection page";
	
	/** Port settings page name. */
	public static final String PAGE_NAME_SETTINGS = "Port settings page";
	
	// Port selection page that allows the selection of available serial ports.
	private PortSelectionPage portSelectionPage;
	
	// Port settings page that allows the configuration of each selected serial port.
	private PortSettingsPage portSettingsPage;
	
	// Preferences manager
	private DiscoverModulesPreferencesManager preferencesManager;
	
	// Used to hold the devices that will be added to the workspace
    private ArrayList selectedDevices = null;
	
	
	/**
	 * Constructor.
	 */
	public XBeeDiscoveryWizard() {
		// The pages report progress through the wizard's progress monitor.
		this.setNeedsProgressMonitor(true);
		this.setWindowTitle(WIZARD_TITLE);
		
		// Both pages share this one preferences manager, so ports and serial settings are saved to
		// and read from the same preference store.
		preferencesManager = new DiscoverModulesPreferencesManager(
				XctungPlugin.getDefault().getPreferenceStore());
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	@Override
	public void addPages() {
		super.addPages();
		
		// Register the discover wizard pages.
		portSelectionPage = new PortSelectionPage(PAGE_NAME_PORT, preferencesManager);
		portSettingsPage = new PortSettingsPage(PAGE_NAME_SETTINGS, preferencesManager);
		
		// Order matters: PortSelectionPage.getNextPage relies on super.getNextPage to reach the
		// settings page added after it.
		this.addPage(portSelectionPage);
		this.addPage(portSettingsPage);
		
		UIComponentsPlugin.centerAndResizeDialog(XctungPlugin.getStandardDisplay().getActiveShell(),
				getShell(), 480, 550);
		
		// Width 480, height 550; the dialog cannot be shrunk below this.
		getShell().setMinimumSize(480, 550);
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.INewWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
	 */
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		//Do nothing.
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	@Override
	public boolean performFinish() {
		// Values are saved before discovery starts, so the chosen ports and settings are kept even
		// if no module is found.
		portSelectionPage.saveValues();
		portSettingsPage.saveValues();
        
		// Ports come from the selection page and serial parameters from the settings page. In
		// universal mode the settings page may never have been shown.
		XBeeDeviceDiscoveryUI discovery = new XBeeDeviceDiscoveryUI(portSelectionPage.getSelectedSerialPorts(),
                portSettingsPage.getBaudRates(), portSettingsPage.getDataBits(), portSettingsPage.getParities(), 
                portSettingsPage.getStopBits(), portSettingsPage.getFlowControls());
		
		XBeeDiscoveryDialog discoveryDiaog = new XBeeDiscoveryDialog(XctungPlugin.getStandardDisplay().getActiveShell(), discovery);
        // The selected devices are read right after startDiscovery returns.
        discoveryDiaog.startDiscovery();
        
        // null here means no module was found.
        selectedDevices = discoveryDiaog.getSelectedDevices();
        
        // Were any devices found?
        if (selectedDevices == null) {
            // Answering yes returns false, which keeps the wizard open to change ports or
            // settings. Answering no falls through and closes it.
            if (MessageDialog.openQuestion(
                            getShell(),
                            "Radio modules not found",
                "Could not find any radio module connected to the specified ports and settings.\n"
                        + "\nDo you want to try with a different configuration?")) {
            
                // Let the wizard continue working... 
                return false;
            }
        } else {
            // Did we press OK (add modules) or cancel (ignore)?
            if (discoveryDiaog.getAddDevices()) {
                // Add the selected devices to the workspace.
                for (int i = 0; i < selectedDevices.size(); i++)
                    XctungPlugin.getDefault().getXBeeDevicesManager().addLocalXBeeDevice((XBeeDevice)selectedDevices.get(i));
            }
        }
		
		// This is also reached when devices were found but the dialog was not confirmed; nothing
		// is added in that case.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#canFinish()
	 */
	@Override
	public boolean canFinish() {
		// The wizard finishes from the PortSelectionPage if Universal discovery.
		if (portSelectionPage.isPageComplete() && portSelectionPage.getDiscoveryType() == PortSelectionPage.DISCOVERY_TYPE_UNIVERSAL)
			return true;
		// Otherwise both pages must be complete.
		else if (portSelectionPage.isPageComplete() && portSettingsPage.isPageComplete())
			return true;
		else
			return false;
	}
	
    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.wizard.Wizard#performCancel()
     */
    @Override
    public boolean performCancel() {
        // Close the wizard always.
        super.performCancel();
        // Always true, so cancel closes the wizard whatever the superclass returned.
        return true;
    }
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#getDefaultPageImage()
	 */
	@Override
	public Image getDefaultPageImage() {
		return ImagesPalette.HEADER_SEARCH_DEVICE.getImage();
	}
}
