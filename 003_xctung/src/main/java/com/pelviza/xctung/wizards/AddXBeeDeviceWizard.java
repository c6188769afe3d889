package com.pelviza.xctung.wizards;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.ui.configuration.dialogs.DeviceNotFoundDialog;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.wizards.pages.AddXBeeDevicePage;
import com.pelviza.xctung.xbee.models.port.FlowControl;
import com.pelviza.xctung.xbee.ui.XBeePluginUI;
import com.pelviza.xctung.xbee.ui.dialogs.AddXBeeDeviceDialog;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;
import com.pelviza.xctung.xbee.ui.operations.DeviceRecovererUI;
import com.pelviza.xctung.xbee.ui.operations.XBeeDeviceDiscoveryUI;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard implementation for adding a new XBee device.
 * 
 */
public class AddXBeeDeviceWizard extends Wizard implements INewWizard {

	public static final String WIZARD_ID		= "com.pelviza.xctung.wizards.addDeviceWizard";
	public static final String WIZARD_TITLE		= "Add radio device";
	
	private AddXBeeDevicePage devicePage;
	
	private ArrayList selectedDevices = null;
	
	/**
	 * Default class constructor, initialize the wizard title. 
	 */
	public AddXBeeDeviceWizard() {
		super();
		setNeedsProgressMonitor(true);
		setWindowTitle(WIZARD_TITLE);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	public void addPages() {
		super.addPages();
		devicePage = new AddXBeeDevicePage("Configure port page");
		addPage(devicePage);
		
		// Resize and center the wizard dialog.
		UIComponentsPlugin.centerAndResizeDialog(XctungPlugin.getStandardDisplay().getActiveShell(), getShell(), 420, 650);
		
		// Set minimum size if the dialog is resizable.
		getShell().setMinimumSize(420, 650);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWizard#init(
	 * org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	public boolean performFinish() {
		
		/*
		 * Trigger the AddXBeeDeviceDialog to scan for available devices
		 */
		
		// Save the port configuration.
		devicePage.saveConfiguration();
		
		// Obtain and configure the XBee device discovery UI.
		XBeeDeviceDiscoveryUI discoveryUI = new XBeeDeviceDiscoveryUI(devicePage.getSerialPort(), devicePage.getBaudRate(), devicePage.getDataBits(), devicePage.getParity(), devicePage.getStopBits(), devicePage.getFlowControl(), devicePage.isProgrammable());
		
		// Launch the AddXBeeDeviceDialog to start scanning for available devices.
		AddXBeeDeviceDialog addDeviceDialog = new AddXBeeDeviceDialog(XctungPlugin.getStandardDisplay().getActiveShell(), discoveryUI);
		
		// The dialog runs the scan; a null selection afterwards means nothing was found or chosen,
		// and the two cases are told apart only by the dialog's progress monitor.
		addDeviceDialog.startDiscovery();
		
		selectedDevices = addDeviceDialog.getSelectedDevices();
		
		// If the returned device list is valid, add each XBee device to the device manager
		if (selectedDevices != null) {
			for (int i=0;i<selectedDevices.size();i++) {
				if (devicePage.isProgrammable()) {
					((XBeeDevice) selectedDevices.get(i)).setProgrammable(true);
				}
				XctungPlugin.getDefault().getXBeeDevicesManager().addLocalXBeeDevice(((XBeeDevice) selectedDevices.get(i)));
			}
			// A first-attempt success returns here, so the recovery steps below run only when the
			// first scan found nothing and was not canceled.
			return true;
		} else if (addDeviceDialog.getProgressMonitor().isCanceled()) {
			// If the user has canceled the operation, do not check for special cases.
			return false;
		} else {
			// A first or second attempt will be tried on special cases.
			
			// Only continue if the device is NOT a programmable one.
			if (!devicePage.isProgrammable()) {
				// Recovery is tried only for non-programmable devices; programmable ones go
				// straight to the final handling with the first dialog's error message.
				DeviceRecovererUI deviceRecovererUI = new DeviceRecovererUI(devicePage.getSerialPort());
				
					// FIRST ATTEMPT !
					// Launch the device recoverer to obtain the serial port parameters of the device.
					int devRecResult = deviceRecovererUI.recoverDevice();
					// These recovered parameters are changed in place: flow control follows the
					// page when its label matches hardware or software, otherwise the recovered
					// value stays.
					XBeeSerialPortParameters newSPParameters = deviceRecovererUI.getNewSerialPortParameters();
					
					// Update the flow control settings from the page selection.
					if (devicePage.getFlowControl().equals(FlowControl.HARDWARE.getLabel()))
						newSPParameters.flowControl = FlowControl.HARDWARE.getValue();
					else if (devicePage.getFlowControl().equals(FlowControl.SOFTWARE.getLabel()))
						newSPParameters.flowControl = FlowControl.SOFTWARE.getValue();
				
					// 0: API device, 1: non-API device.
					if (devRecResult == 0 
							|| devRecResult == 1) {
					
						// Non-API result: the port is opened with the recovered parameters and the
						// fixed packet is written. Connect or write failures are ignored, the port
						// is always disconnected, and the second scan still runs.
						if (devRecResult == 1) {
							
							// Try to remove the garbage characters received from the XBee module if a non-API device was found.
							String portName = devicePage.getSerialPort();
							AbstractXBeeSerialPort serialPort = (AbstractXBeeSerialPort) XBee.getPortInterface(portName, newSPParameters);
							try {
								serialPort.connect();
								
								byte[] packet = HexUtils.hexStringToByteArray("7E00040801415065");
								
								// Send this packet in order for the device to stop receiving garbage
								serialPort.writeData(packet);
							} catch (XBeeException xe) {
							} catch (IOException exc) {
							}
							finally {
								serialPort.disconnect();
							}
						}
						
						// Disable the role determination for the next discovery.
						XBeeDevice.SHOULD_DETERMINE_ROLE = false;
						// Launch the discovery dialog again but with the port specific parameters now.
						XBeeDeviceDiscoveryUI devDiscoverUI_2 = new XBeeDeviceDiscoveryUI(devicePage.getSerialPort(), 
								newSPParameters.baudrate, newSPParameters.dataBits, 
								newSPParameters.parity, newSPParameters.stopBits, 
								newSPParameters.flowControl, devicePage.isProgrammable());
						
						// Launch the AddXBeeDeviceDialog to start scanning for available devices.
						addDeviceDialog = new AddXBeeDeviceDialog(XctungPlugin.getStandardDisplay().getActiveShell(), devDiscoverUI_2);
						
						// Second scan with the recovered parameters. Role determination was
						// switched off just before through a static flag, and nothing in this
						// method switches it back on.
						addDeviceDialog.startDiscovery();
							
						selectedDevices = addDeviceDialog.getSelectedDevices();
							
						// If the second attempt at discovering the device is successful...
						if (selectedDevices != null) {
							for (int i=0;i<selectedDevices.size();i++) {
								// Initialize each found device with the recovered port parameters.
								final XBeeDevice device = ((XBeeDevice) selectedDevices.get(i));
								// syncExec blocks until the initialization has run on the UI
								// thread, so devices are initialized one after another.
								XBeePluginUI.getStandardDisplay().syncExec(new Runnable(){
									public void run() {
										// So the device can be initialized
										try {
											GenericXBeeProgressDialog progressDialog = 
													new GenericXBeeProgressDialog(XBeePluginUI.getStandardDisplay().getActiveShell(), "Device initialization", 3, false);
											progressDialog.run(true, false, new IRunnableWithProgress() {
												public void run( final IProgressMonitor monitor) {
													monitor.beginTask("Initializing XBee device", IProgressMonitor.UNKNOWN);
													// The original port params are to be restored if it has changed.
													XBeeSerialPortParameters port_params_to_restore;
													boolean restore_port_params = false;
													
													// Check to see if we should restore the port params
													port_params_to_restore = ((AbstractXBeeSerialPort )(device.getXBeeInterface())).getPortParameters();
													// If the device interface has other parameters, the
													// recovered ones are used only for this step and the
													// originals are put back at the end. A failed switch
													// still sets the restore flag.
													if (!port_params_to_restore.equals(newSPParameters)) {
														restore_port_params = true;
														try {
															((AbstractXBeeSerialPort )(device.getXBeeInterface())).setPortParameters(newSPParameters);
														} catch (XBeeException e) {
															e.printStackTrace();
														}
													}
													XBeeMode mode_to_restore = null;
													XBeeMode org_device_mode = device.getMode();
													boolean wasConnected = device.isConnected();
													
													// Put API devices in AT mode during the operation.
													if (org_device_mode.equals(XBeeMode.API) || org_device_mode.equals(XBeeMode.API_ESCAPE)) {
														// API and API_ESCAPE devices are switched to AT so
														// that exitATCommandMode is accepted; the original
														// mode is set again afterwards.
														mode_to_restore = org_device_mode;
														device.setMode(XBeeMode.AT);
													}
													
													try {
														// A device that was already connected is neither
														// connected nor disconnected here, so its existing
														// connection stays open.
														if (!wasConnected) 
															device.connect();
														// Make sure the device leaves the AT command mode.
														device.exitATCommandMode();
													} catch (XBeeException e) {
														e.printStackTrace();
													} catch (InvalidModeException e) {
														e.printStackTrace();
													} finally {
														if (!wasConnected)
															device.disconnect();
													}
													
													// Restore the original API mode.
													if (org_device_mode.equals(XBeeMode.API) || org_device_mode.equals(XBeeMode.API_ESCAPE))
														device.setMode(mode_to_restore);
													
													if (restore_port_params) {
														// Put the port parameters back
														try {
															((AbstractXBeeSerialPort )(device.getXBeeInterface())).setPortParameters(port_params_to_restore);
														} catch (XBeeException e) {
															e.printStackTrace();
														}
													}
												}
											});
										} catch (InvocationTargetException e) {
											e.printStackTrace();
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								});
							}
						}
						
						// Retry with the page parameters only for a non-API result whose
						// recovered-parameter scan found nothing. An API result skips this retry.
						if (selectedDevices == null && devRecResult == 1) {
							// Try a SECOND ATTEMPT 
							
							// The XBee device is a non-API device, launch the discovery dialog again
							// with the port parameters of the page.
							devDiscoverUI_2 = new XBeeDeviceDiscoveryUI(devicePage.getSerialPort(), 
									devicePage.getBaudRate(), devicePage.getDataBits(), 
									devicePage.getParity(), devicePage.getStopBits(), 
									devicePage.getFlowControl(), devicePage.isProgrammable());
							
							// Launch the AddXBeeDeviceDialog to start scanning for available devices.
							addDeviceDialog = new AddXBeeDeviceDialog(XctungPlugin.getStandardDisplay().getActiveShell(), devDiscoverUI_2);
							
							addDeviceDialog.startDiscovery();
								
							selectedDevices = addDeviceDialog.getSelectedDevices();
						}
					}
			}
		}
		
		// If the returned device list is valid, add each XBee device to the device manager
		if (selectedDevices != null) {
			// All paths meet here, so devices from any attempt are registered the same way and
			// marked programmable when the page asks for it.
			for (int i=0;i<selectedDevices.size();i++) {
				if (devicePage.isProgrammable()) {
					((XBeeDevice) selectedDevices.get(i)).setProgrammable(true);
				}
				XctungPlugin.getDefault().getXBeeDevicesManager().addLocalXBeeDevice(((XBeeDevice) selectedDevices.get(i)));
			}
			return true;
		} else {
			// Do not offer a retry for this error type.
			if (addDeviceDialog.getLastErrorMessage().contains(XBeeException.getTypeString(10))) {
				// This error type ends the wizard without offering a retry.
				return false;
			} else {
				// All attempts to discover this device were unsuccessful.
				// Prompt the user as to whether or not he/her wants to retry discovering the device.
				DeviceNotFoundDialog deviceNotFound = 
						new DeviceNotFoundDialog(XctungPlugin.getStandardDisplay().getActiveShell(), devicePage.getSerialPort());
				// Choosing OK calls performFinish again, which repeats every attempt from the
				// start. Each retry adds one call to the stack.
				int result = deviceNotFound.open();
				
				// If the user wants to attempt to automatically find this device again, 
				// call this method again to retry the search.
				if (result == Window.OK)
					return performFinish();
				else
					return false;
			}
		}
	}
	
	public Image getDefaultPageImage() {
		return ImagesPalette.HEADER_ADD_DEVICE.getImage();
	}
}
