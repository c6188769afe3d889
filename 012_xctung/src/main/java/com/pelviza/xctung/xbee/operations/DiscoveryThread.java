/*
 * Runs one discovery pass on its own thread and passes the listener to runDiscovery, so results
 * arrive only through callbacks.
 */
package com.pelviza.xctung.xbee.operations;

class DiscoveryThread extends Thread {
	private XBeeDeviceDiscovery discovery;

	DiscoveryThread(XBeeDeviceDiscovery discovery, IXBeeDeviceDiscoveryListener listener) {
		this.discovery = discovery;
		this.listener = listener; 
	}
	
	private final IXBeeDeviceDiscoveryListener listener;

	@Override
	public void run() {
		this.discovery.runDiscovery(this.listener);
	}
}
