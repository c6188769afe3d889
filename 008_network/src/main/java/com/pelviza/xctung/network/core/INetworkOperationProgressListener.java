package com.pelviza.xctung.network.core;

import com.pelviza.xctung.network.core.model.NetworkDiscoveryJob;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;

/**
 * Progress listener of the network operations.
 */
public interface INetworkOperationProgressListener extends IOperationProgressListener {

	/**
	 * Stops the given discovery job while showing its progress.
	 * 
	 * @param job The discovery job to stop.
	 * @param title The title of the progress.
	 * @param cancelable {@code true} if the user may cancel the operation.
	 * 
	 * @return {@code true} if the discovery was stopped, {@code false} otherwise.
	 */
	boolean stopDiscovery(NetworkDiscoveryJob job, String title, boolean cancelable);
}
