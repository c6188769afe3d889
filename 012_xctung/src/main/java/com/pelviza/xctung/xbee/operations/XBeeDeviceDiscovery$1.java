package com.pelviza.xctung.xbee.operations;

class XBeeDeviceDiscovery$1 extends Thread {
	private XBeeDeviceDiscovery discovery;

	XBeeDeviceDiscovery$1(XBeeDeviceDiscovery discovery, XBeeDeviceDiscovery$IDeviceDiscoveryListener listener) {
		this.discovery = discovery;
		this.listener = listener; 
	}
	
	private final XBeeDeviceDiscovery$IDeviceDiscoveryListener listener;

	@Override
	public void run() {
		// Discovery runs on this thread, so discoverDevices(listener) returns at once. Results
		// arrive only through the listener.
		this.discovery.runDiscovery(this.listener);
	}
}
