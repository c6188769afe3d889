package com.pelviza.xctung.network.ui;

import com.pelviza.xctung.network.core.INetworkOperationProgressListener;
import com.pelviza.xctung.network.core.model.NetworkDiscoveryJob;
import com.pelviza.xctung.xbee.ui.XBeePluginUI;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;
import com.pelviza.xctung.xbee.ui.operations.OperationProgressHandler;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * {@link OperationProgressHandler} extension to show a network-specific
 * operation progress dialog.
 * 
 */
public class NetworkOperationProgressHandler extends OperationProgressHandler
		implements INetworkOperationProgressListener {
	
	private boolean result;

	/**
	 * Class constructor. Instantiates a new {@code NetworkOperationProgressHandler}
	 * object with the provided progress monitor.
	 *
	 * @param monitor the monitor to be used to report progress during the
	 *                network operation.
	 */
	public NetworkOperationProgressHandler(IProgressMonitor monitor) {
		super(monitor);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.network.core.INetworkOperationProgressListener#stopDiscovery(com.pelviza.xctung.network.core.model.NetworkDiscoveryJob, java.lang.String, boolean)
	 */
	@Override
	public boolean stopDiscovery(final NetworkDiscoveryJob job, String title, boolean cancelable) {
		
		// Reset first, so that if the dialog run fails, the result is false and not the value left
		// by an earlier call.
		this.result = false;

		final IRunnableWithProgress progress = new IRunnableWithProgress() {

			@Override
			public void run(IProgressMonitor newMonitor) throws InvocationTargetException, InterruptedException {
				// Progress reported while stopping goes to the dialog's monitor. The field keeps
				// this monitor after the call returns.
				NetworkOperationProgressHandler.this.monitor = newMonitor;
				result = job.stopProgress();
			}
		};

		// Run the progress dialog in the UI thread; the active shell can only be read there (the job
		// that ends by itself stops the discovery from its own thread).
		XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {

			@Override
			public void run() {
				try {
					new GenericXBeeProgressDialog(NetworkPluginUI.getStandardDisplay().getActiveShell(), title, 3, cancelable)
							.run(true, cancelable, progress);
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});

		// syncExec waits for the runnable to finish, so the result is final here. It stays false
		// if the run threw.
		return result;
	}
}
