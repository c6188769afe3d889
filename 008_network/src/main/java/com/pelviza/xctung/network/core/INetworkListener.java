package com.pelviza.xctung.network.core;

/**
 * Listener of the changes of a {@code Network} and of its discovery.
 */
public interface INetworkListener {

	/**
	 * Notifies that nodes or connections of the network were added, changed
	 * or removed.
	 * 
	 * @param networkEvent The event with the affected nodes.
	 */
	void networkChanged(NetworkEvent networkEvent);

	/**
	 * Notifies that the network information (PAN ID, channel) was updated.
	 */
	void updateNetworkInfo();

	/**
	 * Notifies the remaining time of the current scan.
	 * 
	 * @param scanRemainingTime The remaining time of the scan in milliseconds.
	 */
	void updateScanInfo(Long scanRemainingTime);

	/**
	 * Notifies a new status of the network discovery.
	 * 
	 * @param status The discovery status.
	 */
	void updateNetworkDiscoveryStatus(String status);
}
