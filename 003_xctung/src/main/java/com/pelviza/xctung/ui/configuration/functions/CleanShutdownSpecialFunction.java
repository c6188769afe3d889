/*
 * Asks the user to confirm, then sends the SD AT command to the device inside a progress dialog
 * run through the display's syncExec, and afterwards shows a success or error message. The
 * progress task writes the shared shutdownSucceeded field, which runFunction reads only after
 * syncExec returns. The device is connected under an ID built from its 64-bit address and
 * disconnected in a finally block with that same ID.
 */
package com.pelviza.xctung.ui.configuration.functions;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.ATCommand;
import com.pelviza.xbee.models.ATCommandResponse;
import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.ui.XBeePluginUI;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Special function that allows the user to shut down 
 * the XBee Cellular device safely.
 * 
 */
public class CleanShutdownSpecialFunction extends AbstractSpecialFunction {

	// Constants.
	public static final String FUNCTION_NAME = "Clean Shutdown";
	public static final String FUNCTION_DESCRIPTION = "Safely shut down the XBee Cellular device before removing power.";

	public static final String BUTTON_CAPTION = "Shut down device";

	// Variables.
	boolean shutdownSucceeded = false;
	
	/**
	 * Class constructor. Instantiates a new {@code CleanShutdownSpecialFunction} object.
	 */
	public CleanShutdownSpecialFunction() {
		super(FUNCTION_NAME, FUNCTION_DESCRIPTION);
	}

	@Override
	public String getButtonCaption() {
		return BUTTON_CAPTION;
	}

	@Override
	public void runFunction(final XBeeDevice device, XBeeFirmware firmware) {
		// Request user confirmation.
		if (!XctungPlugin.openQuestion("Clean Shutdown",
				"Are you sure you want to shut down the Cellular device?" + "\n\n" + 
						"Only shut down the device before removing power from it."))
			return;
		
		// syncExec blocks until the runnable completes, so shutdownSucceeded is settled before the
		// result message below reads it.
		XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
			/**
			 * (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			public void run() {
				try {
					// Run progress monitor.
					GenericXBeeProgressDialog dialog = new GenericXBeeProgressDialog(
							XBeePluginUI.getStandardDisplay().getActiveShell(), FUNCTION_NAME,
							3, false);
					dialog.run(true, false, new IRunnableWithProgress() {
						/**
						 * (non-Javadoc)
						 * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
						 */
						@Override
						public void run(IProgressMonitor monitor) {
							// Start the operation.
							monitor.beginTask("Shutting down Cellular device...", IProgressMonitor.UNKNOWN);
							// The two-minute wait shown here matches the 120000 ms timeout passed
							// to sendATCommand below.
							monitor.subTask("Please wait while the device is shut down (up to 2 minutes).");
							
							// Shut down the device.
							shutdownSucceeded = false;
							// Built once so connectDevice and disconnectDevice receive the
							// identical ID.
							String connectionID = String.format("Clean shutdown for %s", device.get64bitAddress());
							try {
								XBeeAddon.getXBeeConnectionsManager().connectDevice(device, connectionID);
								ATCommandResponse response = device.sendATCommand(new ATCommand("SD"), 120000);
								// Success needs both a non-null response and an OK status; a null
								// response or any other status leaves the flag false.
								shutdownSucceeded = response != null && response.getResponseStatus() == ATCommandStatus.OK;
							} catch (XBeeException e) {
								// An XBeeException leaves the flag at the false set above, so the
								// error message is shown.
								e.printStackTrace();
							} finally {
								// Runs whether connecting or sending succeeded or threw, so the
								// connection opened above is always released.
								XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, connectionID, false);
							}
						}
					});
				} catch (InvocationTargetException e) {
					// These exceptions are only printed; the flag keeps its last value, which is
					// false unless the command already succeeded, and the message is chosen from
					// that value.
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		
		// Show successful shutdown message.
		if (shutdownSucceeded)
			XctungPlugin.openInformation("Clean Shutdown", "Device shut down successfully. You can remove power from the device now.");
		else
			XctungPlugin.openError("Clean Shutdown", "Could not shut down the device, please try again.");
	}

	@Override
	public boolean worksInFirmwareExplorer() {
		return false;
	}

}
