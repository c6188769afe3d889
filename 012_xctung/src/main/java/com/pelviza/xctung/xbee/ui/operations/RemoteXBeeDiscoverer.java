package com.pelviza.xctung.xbee.ui.operations;

import com.pelviza.xbee.NodeDiscovery;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xctung.firmware.models.XBeeSettingNumber;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.XBeeConnectionsManager;
import com.pelviza.xctung.xbee.ui.XBeePluginUI;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;
import com.pelviza.xctung.xbee.ui.dialogs.XBeeRemoteDiscoveryDialog;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.osgi.util.NLS;

/**
 * Class to discover remote XBee devices in the same network via the given
 * connected local XBee module.
 */
public class RemoteXBeeDiscoverer implements NodeDiscovery.INodeDiscoveryListener {

	// Constants.
	private static final String DISCOVER_REMOTE_DEVICES_PROCESS_ID = "Discover remote devices for {0}";

	private static final String TASK_DISCOVERING_MODULES = "Discovering other radio modules in the network.";
	private static final String TASK_FINISHING = "Finishing the discovery process...";

	private static final String SUBTASK_ESTIMATED_TIME = "Waiting for remote devices to answer... ";

	private static final String TITLE_FINISHING = "Finishing discovery";

	private static final String ERROR_TITLE_ND_NOT_SUPPORTED = "Node discovery not supported";
	private static final String ERROR_TITLE_ERROR_DISCOVERING = "Error discovering devices";

	private static final String ERROR_ND_NOT_SUPPORTED = "The radio module does not support node discovery process.";
	private static final String ERROR_DISCOVERING_EXTENDED = "There was an error discovering devices > ";

	private static final int SECOND = 1000;
	private static final int PROGRESS_BAR_RESOLUTION = 10;
	private static final int REMOTE_DISCOVER_AT_FOUND_OVERHEAD = 11000;
	private static final int REMOTE_DISCOVER_API_FOUND_OVERHEAD = 6000;

	public static final int NO_TIMEOUT = -1;

	// Variables.
	private XBeeRemoteDiscoveryDialog progressDialog;

	private XBeeDevice xbeeDevice;
	private ArrayList<XBeeDevice> remoteDevices;

	private int timeout = 20000;
	/**
	 * This stays -1 when the timeout is NO_TIMEOUT. -1 equals IProgressMonitor.UNKNOWN, so
	 * beginTask then shows an indeterminate bar and the updater thread is never started.
	 */
	private int workTicks = -1;

	public RemoteXBeeDiscoverer(XBeeDevice localXBeeDevice) {
		// A null remote list means no discovered device is excluded. The default timeout is 20000
		// ms.
		this(localXBeeDevice, null, 20000);
	}

	public RemoteXBeeDiscoverer(XBeeDevice localXBeeDevice, ArrayList<XBeeDevice> remoteDevices) {
		this(localXBeeDevice, remoteDevices, 20000);
	}

	public RemoteXBeeDiscoverer(XBeeDevice localXBeeDevice, ArrayList<XBeeDevice> remoteDevices, int timeout) {
		this.xbeeDevice = localXBeeDevice;
		this.remoteDevices = remoteDevices;
		this.timeout = timeout;
	}

	/**
	 * Returns the unique process id.
	 * 
	 * @return The unique process id.
	 */
	public String getProcessId() {
		return NLS.bind(DISCOVER_REMOTE_DEVICES_PROCESS_ID, xbeeDevice.getAddressString());
	}

	/*
	 * Returns the XBeeConnectionsManager reference.
	 * 
	 * @return XBeeConnectionsManager reference.
	 */
	private XBeeConnectionsManager getXBeeConnectionsManager() {
		return XBeeAddon.getXBeeConnectionsManager();
	}

	/**
	 * Starts the device discovery process. This operation blocks the thread
	 * until the discovery process finished or the user cancels the process.
	 * 
	 * @return The remote XBee devices selected in the discovery dialog, or
	 *         {@code null} if node discovery is not supported or the local
	 *         device could not be connected.
	 */
	public ArrayList<XBeeDevice> discoverDevices() {

		// Firstly check if we can perform the node discovery process.
		if (!xbeeDevice.supportsNodeDiscover()) {
			XBeePluginUI.openError(ERROR_TITLE_ND_NOT_SUPPORTED, ERROR_ND_NOT_SUPPORTED);
			return null;
		}

		// Connect the local XBee device.
		try {
			// The connection is registered under the process id, and the same id is used to
			// disconnect after the dialog closes. If connecting fails, no dialog is shown and null
			// is returned.
			getXBeeConnectionsManager().connectDevice(xbeeDevice, getProcessId());
		} catch (XBeeException e) {
			XBeePluginUI.openError(ERROR_TITLE_ERROR_DISCOVERING, ERROR_DISCOVERING_EXTENDED + e.getMessage());
			return null;
		}

		// Calculate and initialize the work ticks for the progress bar.
		if (timeout != NO_TIMEOUT) {
			// The dialog timeout must be larger to avoid it finishes before the
			// discover thread.
			if (xbeeDevice.getMode() == XBeeMode.AT) {
				// The timeout field is changed in place, so each call to discoverDevices on the
				// same instance adds the overhead again.
				timeout += REMOTE_DISCOVER_AT_FOUND_OVERHEAD;
			} else {
				timeout += REMOTE_DISCOVER_API_FOUND_OVERHEAD;
			}
			// Each progress tick is 100 ms. With the default 20000 ms timeout, AT mode gives 31000
			// ms and 31000 / 100 = 310 ticks, while API mode gives 26000 ms and 260 ticks.
			workTicks = timeout / (SECOND / PROGRESS_BAR_RESOLUTION);
		}

		// Refresh the Node Timeout configuration parameter to show it in the
		// dialog.
		int ntDelay = 0;
		XBeeSettingNumber nt = new XBeeSettingNumber("NT", null, null, "0", null, null);
		XBeeConfigurationUI.readSetting(xbeeDevice, nt);
		if (nt.getCurrentValue() != null) {
			try {
				// The value is parsed as hexadecimal and multiplied by 100: "3C" gives 60 * 100 =
				// 6000. A null or unparsable value leaves the delay at 0.
				ntDelay = Integer.valueOf(nt.getCurrentValue(), 16) * (SECOND / PROGRESS_BAR_RESOLUTION);
			} catch (Exception e) {
			}
		}

		progressDialog = new XBeeRemoteDiscoveryDialog(XBeePluginUI.getStandardDisplay().getActiveShell(), xbeeDevice,
				ntDelay);

		// Configure the operation to run.
		final IRunnableWithProgress discoverRemoteDevicesOperation = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				monitor.beginTask(TASK_DISCOVERING_MODULES, workTicks);
				monitor.subTask(SUBTASK_ESTIMATED_TIME);

				final NodeDiscovery nodeDiscovery = new NodeDiscovery(xbeeDevice, 2, true, timeout);
				try {
					nodeDiscovery.discoverDevices(RemoteXBeeDiscoverer.this);
				} catch (XBeeException e) {
				}

				// Wait until the progress dialog finishes.
				synchronized (progressDialog) {
					// The operation thread blocks here until another thread notifies the dialog's
					// monitor, so the discovery keeps running while the dialog is open.
					progressDialog.wait();
				}

				// Stop is only requested here. showFinishingDialog then keeps the operation alive
				// until the discovery reports it has finished.
				nodeDiscovery.stop();

				showFinishingDialog(nodeDiscovery);

				// When the user cancelled and the dialog is also marked finished, the operation
				// waits for one more notification before returning.
				if (progressDialog.isCancelled() && progressDialog.isFinished()) {
					synchronized (progressDialog) {
						progressDialog.wait();
					}
				}
			}
		};

		// Create the thread that updates the progress bar.
		Thread updater = new Thread() {
			@Override
			public void run() {
				// c counts down the ten 100 ms ticks of each second so the remaining-time label
				// changes once per second. t counts the ticks left of the whole timeout.
				int c = 1;
				int t = workTicks;

				while (!progressDialog.getProgressMonitor().isCanceled()) {
					try {
						sleep(SECOND / PROGRESS_BAR_RESOLUTION);
					} catch (InterruptedException e) {
					}

					// Update the progress bar.
					c--;
					t--;

					// Update the remaining time once per second.
					if (c == 0) {
						c = PROGRESS_BAR_RESOLUTION;
						final String remainingTime = getRemainingTime(t);
						if (progressDialog != null && !progressDialog.getProgressMonitor().isCanceled()) {
							// Dialog widgets are only touched on the display thread, so every
							// update from this worker goes through syncExec.
							XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
								@Override
								public void run() {
									progressDialog.getProgressMonitor()
											.subTask(SUBTASK_ESTIMATED_TIME + remainingTime);
								}
							});
						}
					}
					// On the last tick the dialog is marked finished. The loop itself only ends
					// once the progress monitor is cancelled.
					if (t == 0) {
						XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
							@Override
							public void run() {
								progressDialog.setFinished();
							}
						});
					}
					XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
						@Override
						public void run() {
							progressDialog.getProgressMonitor().worked(1);
						}
					});
				}
			}
		};

		// Start the progress bar updater.
		if (timeout != NO_TIMEOUT) {
			updater.start();
		}

		// Run the operation within the UI thread.
		XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				try {
					progressDialog.run(true, true, discoverRemoteDevicesOperation);
				} catch (InvocationTargetException e1) {
					e1.printStackTrace();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		});

		// Disconnect the local XBee module.
		getXBeeConnectionsManager().disconnectDevice(xbeeDevice, getProcessId(), false);

		// Return the discovered devices.
		return progressDialog.getSelectedDevices();
	}

	/*
	 * This method waits until the node discovery process has finished.
	 */
	private void showFinishingDialog(final NodeDiscovery nodeDiscovery) {
		// This blocks the calling thread until nodeDiscovery.hasFinished() returns true, polling
		// every 100 ms inside a progress dialog.
		XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				try {
					GenericXBeeProgressDialog dialog = new GenericXBeeProgressDialog(
							XBeePluginUI.getStandardDisplay().getActiveShell(), TITLE_FINISHING,
							3, false);

					dialog.run(true, true, new IRunnableWithProgress() {
						@Override
						public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
							monitor.beginTask(TASK_FINISHING, IProgressMonitor.UNKNOWN);
							while (!nodeDiscovery.hasFinished()) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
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

	/*
	 * Calculates and returns a {@code String} representing the formated
	 * remaining time using the ticks in milliseconds.
	 */
	private static String getRemainingTime(int ticks) {
		String remainingTime = "";

		// Ticks are 100 ms each. 310 ticks give 31000 ms, shown as "00:31", and 905 ticks give
		// 90500 ms, shown as "01:30". Negative seconds are clamped to "0", and minutes of 100 or
		// more print three digits.
		int ms = ticks * (SECOND / PROGRESS_BAR_RESOLUTION);
		String sec = "" + ((ms / SECOND) % 60);
		String min = "" + ((ms / SECOND) / 60);

		/* Make sure to adjust some possible calculus errors. */
		if (Integer.valueOf(sec) < 0)
			sec = "0";

		/* Pre-pend zeros if the calculated values are one digit. */
		if (min.length() == 1)
			min = "0" + min;
		if (sec.length() == 1)
			sec = "0" + sec;

		// Update the remaining time.
		remainingTime = min + ":" + sec;

		return remainingTime;
	}

	/*
	 * This method adds the given device to the dialog if it does not exists in
	 * the remote devices list.
	 */
	private void addDeviceToDialog(XBeeDevice device) {
		if (device == null)
			return;

		// A null or empty list lets every discovered device through. Otherwise a device equal to
		// any entry of the list is not added.
		if (remoteDevices != null && remoteDevices.size() > 0) {
			Iterator<XBeeDevice> iterator = remoteDevices.iterator();
			while (iterator.hasNext()) {
				if (iterator.next().equals(device)) {
					return;
				}
			}
		}
		// This runs on the display thread and is reached through syncExec from deviceDiscovered.
		progressDialog.addDeviceToList(device);
	}

	@Override
	public void deviceDiscovered(XBeeDevice localXBee, final XBeeDevice discoveredDevice) {
		// Return if the user canceled the operation.
		if (progressDialog.getProgressMonitor().isCanceled())
			return;

		// Do not add our local XBee to the list of remote devices.
		if (discoveredDevice.equals(xbeeDevice))
			return;

		// Adding to the dialog list must happen on the display thread.
		XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				addDeviceToDialog(discoveredDevice);
			}
		});
	}

	@Override
	public void discoveryError(XBeeDevice localXBee, final String error) {
		// The monitor is cancelled first so the updater loop ends and later deviceDiscovered
		// callbacks are ignored. The dialog is then marked finished before the error is shown.
		progressDialog.getProgressMonitor().setCanceled(true);
		XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				progressDialog.setFinished();
			}
		});
		XBeePluginUI.openError(ERROR_TITLE_ERROR_DISCOVERING, ERROR_DISCOVERING_EXTENDED + error);
	}

	@Override
	public void discoveryFinished(XBeeDevice localXBee) {
		XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				progressDialog.setFinished();
			}
		});
	}
}
