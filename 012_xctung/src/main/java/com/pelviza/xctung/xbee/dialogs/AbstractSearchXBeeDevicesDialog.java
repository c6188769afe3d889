package com.pelviza.xctung.xbee.dialogs;

import com.pelviza.xctung.xbee.XBeePlugin;
import com.pelviza.xctung.xbee.operations.XBeeDeviceDiscovery;
import com.pelviza.xctung.xbee.operations.XBeeDeviceDiscovery.IDeviceDiscoveryListener;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

/**
 * A generic dialog to search XBee devices.
 * 
 */
public abstract class AbstractSearchXBeeDevicesDialog extends GenericXBeeProgressDialog 
							implements IDeviceDiscoveryListener {

	// Constant.
	/** Discovering radio modules connected to your machine... */
	public static final String TASK_DISCOVERING_LOCAL = "Discovering radio modules connected to your machine...";
	/** Checking if device is programmable... */
	public static final String TASK_CHECKING_PROGRAMMABLE = "Checking if device is programmable...";

	/**
	 * Defaults to replacing the module list instead of adding to it.
	 */
	protected boolean addDevices = false;
	
	protected boolean finished = false;
	protected boolean maintainDialogOpen = false;
	
	// Variables.
	protected ArrayList xbeeDevices;
	
	protected XBeeDeviceDiscovery deviceDiscovery;

	/**
	 * Stays empty until discoveryError is called.
	 */
	protected String errorMessage = "";
	
	/**
	 * Search XBee devices dialog constructor.
	 * 
	 * @param parent The parent shell.
	 */
	public AbstractSearchXBeeDevicesDialog(Shell parent, XBeeDeviceDiscovery deviceDiscovery, 
						boolean maintainDialogOpen) {
		super(parent, "Discovering radio modules...", 0);
		// Save the device discovery object.
		this.deviceDiscovery = deviceDiscovery;
		// Set whether the dialog must be closed after the discovery is
		// finished or waits for user confirmation.
		this.maintainDialogOpen = maintainDialogOpen;
		// Configure the dialog.
		setShellStyle(getShellStyle() | SWT.BORDER | SWT.TITLE | SWT.RESIZE);
	}
	
	/**
	 * Sets the add/replace radio modules behavior.
	 * 
	 * @param addDevices {@code true} to add devices, {@code false} otherwise.
	 */
	public void setAddDevices(boolean addDevices) {
		this.addDevices = addDevices;
	}
	
	/**
	 * Returns whether or not to add discovered modules to the list of modules.
	 * 
	 * @return {boolean} {@code true} if the device must be added, {@code false} 
	 * otherwise.
	 */
	public boolean getAddDevices() {
		return addDevices;
	}
	
	/**
	 * Sets the discovery process finished.
	 */
	protected void setFinished() {
		// Mark finished first, then stop the progress UI and disable Cancel so it cannot be
		// pressed after completion.
		this.finished = true;
		// Tell the progress indicator to finish.
		progressIndicator.done();
		// Stop the animation.
		animationImage.stopAnimation();
		// Disable the "Cancel" button.
		cancel.setEnabled(false);
	}
	
	public boolean isFinished() {
		return finished;
	}
	
	/**
	 * Returns the devices selected in the discovery process.
	 * 
	 * @return {@code ArrayList} list of XBee devices selected.
	 */
	public ArrayList getSelectedDevices(){
		// May be null if the discovery failed.
		return xbeeDevices;
	}
	
	public void startDiscovery() {
		// Cancelling throws before the wait below, so the wait only follows a search that was not
		// cancelled.
		try {
			run(true, true, new IRunnableWithProgress() {
						public void run(IProgressMonitor pm) {
							if (pm == null) 
								return;
							
							// Let the device discovery fill the progress monitor.
							deviceDiscovery.discoverDevices(pm);
							
							// Check if the search has been canceled by the user.
							if (pm.isCanceled()) {
								// Cancel the operation.
								throw new OperationCanceledException();
							} else {
								// Write the dispose string on the progress bar 
								// to indicate that we are done and close the dialog.
								XBeePlugin.getStandardDisplay().syncExec(new Runnable() {
									public void run() {
										progressIndicator.done();
									}
								});
							}
							// Wait until the discovery is finished.
							waitDiscoverToFinish();
						}
					});
		} catch (InvocationTargetException e) {
			// The discovery failed, so there are no devices.
			xbeeDevices = null;
			// After a failure, getSelectedDevices returns null.
			e.printStackTrace();
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
	}
	
	/**
	 * Calculates and returns the number of work ticks needed by the progress 
	 * monitor to complete its work according to the serial port parameters 
	 * to test (baud rates, data bits, parities, stop bits and flow controls).
	 * 
	 * @return The number of work ticks needed by the progress monitor to 
	 * complete its work.
	 */
	protected int calculateWorkTicks() {
		// One pass per combination of the serial parameters, times four, plus two extra steps, all
		// scaled by ten. Example: 3 baud rates and single-entry arrays give (3 * 4 + 2) * 10 =
		// 140. An empty array gives (0 + 2) * 10 = 20.
		int workTicks = deviceDiscovery.getBaudRates().length * deviceDiscovery.getDataBits().length * 
						deviceDiscovery.getParities().length * deviceDiscovery.getStopBits().length * 
						deviceDiscovery.getFlowControls().length;
		workTicks *= 4;
		
		// Add two extra steps.
		workTicks += 1;
		workTicks += 1;
		
		return workTicks * 10;
	}
	
	/**
	 * Calculates and returns the remaining time to finish the process in mm:ss format.
	 * 
	 * @param workTicks The number of work ticks needed to finish the process.
	 * 
	 * @return The remaining time in minutes and seconds as string.
	 */
	protected String calculateRemainingTime(int workTicks) {
		String remainingTime;
		int seconds, minutes;
		
		// Each tick counts as 100 ms, so seconds equal ticks / 10. Example: 1000 ticks give 100 s,
		// formatted as "01:40".
		seconds = (100 * workTicks) / 1000;
		
		minutes = seconds / 60;
		seconds = seconds % 60;
		
		// A negative tick count gives a negative remainder, which is shown as 00 seconds.
		if (seconds < 0) seconds = 0;
		
		String minutesString = new Integer(minutes).toString();
		String secondsString = String.valueOf(seconds);
		
		// Pad to two digits. Minutes above 99 keep all their digits.
		if (minutesString.length() == 1)
			minutesString = "0" + minutesString;
		if (secondsString.length() == 1)
			secondsString = "0" + secondsString;
		
		remainingTime = minutesString + ":" + secondsString;
		
		return remainingTime;
	}
	
	/**
	 * Waits until the device discovery process finishes.
	 */
	protected void waitDiscoverToFinish() {
		if (deviceDiscovery.hasFinished()) 
			return;
		
		// Blocks the calling thread while the UI thread pumps events, so the dialog keeps
		// repainting until the discovery ends.
		XBeePlugin.getStandardDisplay().syncExec(new Runnable() {
			public void run() {
				// Exits only once the discovery has finished and its command has been sent.
				do {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						// Ignore.
					}
					// Sleep only when no event is pending and the discovery is still running or
					// its command is not yet sent.
					if (!XBeePlugin.getStandardDisplay().readAndDispatch() && 
							(!deviceDiscovery.hasFinished() || !deviceDiscovery.commandSent()))
						XBeePlugin.getStandardDisplay().sleep();
				} while (!deviceDiscovery.hasFinished() || !deviceDiscovery.commandSent());
			}
		});
	}

	/**
	 * Returns the last error message reported by the device discovery.
	 * 
	 * @return The last error message.
	 */
	public String getLastErrorMessage() {
		return errorMessage;
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.XBeeDeviceDiscovery.IDeviceDiscoveryListener#discoveryError(java.lang.String)
	 */
	@Override
	public void discoveryError(String errorMessage) {
		// Store the message before showing it, so getLastErrorMessage returns it while the error
		// box is open.
		this.errorMessage = errorMessage;
		XBeePlugin.openError("Error discovering device", errorMessage);
	}
}
