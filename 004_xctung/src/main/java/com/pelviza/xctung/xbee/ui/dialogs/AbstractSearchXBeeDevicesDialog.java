package com.pelviza.xctung.xbee.ui.dialogs;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.xbee.operations.XBeeDeviceDiscovery;
import com.pelviza.xctung.xbee.ui.XBeePluginUI;
import com.pelviza.xctung.xbee.ui.operations.XBeeDeviceDiscoveryUI;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

/**
 * This class represents an abstract dialog whose main goal is to show the
 * progress of the discovery process of the XBee devices.
 * 
 */
public abstract class AbstractSearchXBeeDevicesDialog extends GenericXBeeProgressDialog implements XBeeDeviceDiscovery.IDeviceDiscoveryListener {

	// Constants.
	private static final String TITLE_DIALOG = "Discovering radio modules...";

	private static final String TEXT_TITLE_FINISHING = "Finishing discovery";
	private static final String TEXT_FINISHING = "Finishing the discovery process...";
	private static final String TEXT_REMAINING_TIME = "Estimated remaining time: ";

	public static final String TASK_DISCOVERING_LOCAL = "Discovering radio modules connected to your machine...";
	public static final String TASK_CHECKING_PROGRAMMABLE = "Checking if device is programmable...";
	
	private static final String ERROR_TITLE_DISCOVER = "Error discovering device";
	
	private static final int SECOND = 1000;
	private static final int PROGRESS_BAR_RESOLUTION = 10;
	private static final int LOCAL_DISCOVER_TICK_TIMEOUT = 4;
	private static final int LOCAL_DISCOVER_FOUND_OVERHEAD = 2;
	
	// Variables.
	protected boolean addDevices = false;
	protected boolean finished = false;
	protected boolean maintainDialogOpen = false;
	
	protected String errorMessage = "";

	protected ArrayList<XBeeDevice> xbeeDevices;
	
	protected XBeeDeviceDiscoveryUI deviceDiscovery;

	/**
	 * Class constructor. Instantiates a new {@code AbstractSearchXBeeDevicesDialog}
	 * with the given parent shell and discovery properties.
	 * 
	 * @param parentShell The parent shell or {@code null} to create a top-level 
	 * 		  shell.
	 * @param deviceDiscovery The XBee Device Discovery object.
	 * @param maintainDialogOpen {@code true} to maintain the dialog open after
	 * 		  the discovery process has finished, {@code false} otherwise.
	 */
	public AbstractSearchXBeeDevicesDialog(Shell parentShell, XBeeDeviceDiscoveryUI deviceDiscovery, boolean maintainDialogOpen) {
		// Animation style 0 is passed straight to the progress dialog, and the Stop button is
		// shown.
		super(parentShell, TITLE_DIALOG, 0);

		this.deviceDiscovery = deviceDiscovery;
		this.maintainDialogOpen = maintainDialogOpen;

		// Make the dialog resizable.
		this.setShellStyle(this.getShellStyle() | SWT.BORDER | SWT.TITLE | SWT.RESIZE);
	}

	public void setAddDevices(boolean addDevices) {
		this.addDevices = addDevices;
	}
	
	public boolean getAddDevices() {
		return addDevices;
	}

	/**
	 * Sets the finished state of the discovery process.
	 */
	protected void setFinished() {
		// Setting this flag makes the polling loop in startDiscovery stop at its next check. The
		// calls below touch SWT controls, so this must run on the UI thread.
		this.finished = true;
		// Call the done method of the Progress Indicator.
		progressIndicator.done();
		animationImage.stopAnimation();
		cancel.setEnabled(false);
	}
	
	/**
	 * Returns if the discovery process has finished or not.
	 * 
	 * @return {@code true} if the discovery process has finished, {@code false}
	 * 		   otherwise.
	 */
	public boolean isFinished() {
		return finished;
	}

	/**
	 * Returns the list of the selected XBee devices from the discovery process.
	 * 
	 * @return The list of the selected XBee devices. 
	 */
	public ArrayList<XBeeDevice> getSelectedDevices() {
		// Null until a device is reported. It is also reset to null at the start of every run and
		// when a run fails.
		return xbeeDevices;
	}
	
	/**
	 * Starts the discovery process.
	 */
	public void startDiscovery() {
		try {
			this.run(true, true, new IRunnableWithProgress() {
				@Override
				public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					// Clear the previous run's results so a repeated discovery never returns old
					// devices or errors.
					xbeeDevices = null;
					errorMessage = "";
					
					// Obtain the total number of ticks for the discover process.
					int totalTicks = calculateWorkTicks();
					// Starting at 1 makes the first poll update the remaining-time label. After
					// that it updates every PROGRESS_BAR_RESOLUTION polls, about once a second at
					// 100 ms each.
					int currentTick = 1;
					int restTicks = totalTicks;
					// Stays true for devices that are not programmable, so discovery runs. If
					// checkBypass returns false, discovery is skipped but the monitor is still
					// marked done.
					boolean finishedProcess = true;
					
					// Check if the device is programmable.
					if (deviceDiscovery.isProgrammable()) {
						monitor.beginTask(TASK_CHECKING_PROGRAMMABLE, IProgressMonitor.UNKNOWN);
						finishedProcess = deviceDiscovery.checkBypass(AbstractSearchXBeeDevicesDialog.this);
					}
					
					// If we can proceed with the discovery process, start it.
					if (finishedProcess) {
						monitor.beginTask(TASK_DISCOVERING_LOCAL, totalTicks);
						
						deviceDiscovery.discoverDevices(AbstractSearchXBeeDevicesDialog.this);
						
						// Wait 100 milliseconds before polling the discovery state.
						Thread.sleep(100);
						
						while (deviceDiscovery.isRunning()) {
							// Interrupts are swallowed, so the loop ends only when discovery stops
							// running or setFinished is called.
							try { Thread.sleep(100); } catch (InterruptedException e) {}
							
							if (isFinished())
								break;

							// The runnable is forked onto a worker thread, so monitor updates are
							// handed to the display thread synchronously.
							XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
								@Override
								public void run() {
									monitor.worked(1);
								}
							});
							
							currentTick--;
							restTicks--;
							if (currentTick == 0) {
								currentTick = PROGRESS_BAR_RESOLUTION;
								
								// Update the remaining time label.
								final String remainingTime = calculateRemainingTime(restTicks);
								XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
									@Override
									public void run() {
										monitor.subTask(TEXT_REMAINING_TIME + remainingTime);
									}
								});
							}
						}
					}
					monitor.done();
					
					// Keep the dialog open if requested.
					if (maintainDialogOpen) {
						// Blocks the worker thread, and with it the progress run, until notify or
						// notifyAll is called on this dialog instance.
						synchronized (AbstractSearchXBeeDevicesDialog.this) { 
							AbstractSearchXBeeDevicesDialog.this.wait(); 
						}
					}
				}
			});
		} catch (InvocationTargetException e) {
			// A failed run leaves getSelectedDevices returning null.
			xbeeDevices = null;
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the total number of work ticks for this discovery process.
	 * 
	 * @return The total number of work ticks for this discovery process.
	 */
	protected int calculateWorkTicks() {
		// Each combination of serial settings costs 4 units, plus a fixed 2, times 10 polls.
		// Example: 3 baud rates and one value for every other setting give (4*3 + 2) * 10 = 140
		// ticks, about 14 s at 100 ms per poll. Any empty array drops the total to (0 + 2) * 10 =
		// 20.
		return 
				(
					LOCAL_DISCOVER_TICK_TIMEOUT * deviceDiscovery.getBaudRates().length *
					deviceDiscovery.getDataBits().length * deviceDiscovery.getParities().length *
					deviceDiscovery.getStopBits().length * deviceDiscovery.getFlowControls().length +
					LOCAL_DISCOVER_FOUND_OVERHEAD
				) * PROGRESS_BAR_RESOLUTION;
	}
	
	
	/**
	 * Calculates and returns the remaining time of the discover process in the
	 * format 00:00 for minutes:seconds.
	 * 
	 * @param restTicks The remaining ticks of the discovery process.
	 * 
	 * @return The remaining time of the discovery process.
	 */
	protected String calculateRemainingTime(int restTicks) {
		String result = "";
		String minutes;
		String seconds;
		// Each tick lasts 100 milliseconds.
		int restSeconds = (restTicks*100)/SECOND;
		minutes = "" + (restSeconds/60);
		seconds = "" + (restSeconds % 60);
		
		if (Integer.parseInt(seconds) < 0)
			seconds = "0";
		
		if (minutes.length() == 1)
			minutes = "0" + minutes;
		
		if (seconds.length() == 1)
			seconds = "0" + seconds;
		
		result = minutes + ":" + seconds;
		return result;
	}
	
	/**
	 * Waits for the discovery process to finish.
	 */
	protected void waitDiscoverToFinish() {
		// Check if the discovery has finished before showing a progress monitor.
		if (deviceDiscovery.hasFinished())
			return;
		
		// Show a progress monitor indicating the user that the discovery process is still running.
		XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				try {
					new GenericXBeeProgressDialog(
							XBeePluginUI.getStandardDisplay().getActiveShell(),
							TEXT_TITLE_FINISHING,
							3,
							false).run(true, true, new IRunnableWithProgress() {
						
						@Override
						public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
							monitor.beginTask(TEXT_FINISHING, IProgressMonitor.UNKNOWN);
							while (!deviceDiscovery.hasFinished()) {
								try { Thread.sleep(100); } catch (InterruptedException e) { }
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
	
	/**
	 * Returns the last error message from the discovery tool.
	 * 
	 * @return The last error message from the discovery tool.
	 */
	public String getLastErrorMessage() {
		return errorMessage;
	}

	@Override
	public void discoveryError(String errorMessage) {
		this.errorMessage = errorMessage;
		// The message is stored before it is shown, so getLastErrorMessage returns it afterwards.
		XBeePluginUI.openError(ERROR_TITLE_DISCOVER, errorMessage);
	}

}
