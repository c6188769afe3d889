package com.pelviza.xctung.xbee.models;

import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.packet.cellular.CellularFWUpdateResponsePacket;

/**
 * This class is only used to detect Cellular firmware update responses.
 * */
final class FirmwareUpdateResponseListener implements XBeePacketReceiveListener {
	
	/**
	 * Cellular Firmware Installer instance to get certain values from the installer.
	 * */
	private ModemFirmwareInstaller owner;
	
	/**
	 * Creates a new instance of this class with the given Cellular Firmware Installer.
	 * 
	 * @param installer Install Cellular firmware instance.
	 * */
	FirmwareUpdateResponseListener(ModemFirmwareInstaller installer) {
		owner = installer;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xbee.listeners.XBeePacketReceiveListener#packetReceived
	 */
	@Override
	public final void packetReceived(XBeePacket packet) {
		if (packet instanceof CellularFWUpdateResponsePacket) {
			if (owner.ignoreResponses == true)
				return;
			// Status and packet ID are stored for every firmware update response, even one whose
			// ID does not match fileIndex. Only a match, or a fileIndex of -1, ends the wait.
			owner.cellularStatus = ((CellularFWUpdateResponsePacket) packet).getStatus();
			owner.hardwareIndex = ((CellularFWUpdateResponsePacket) packet).getPacketID();
			// Check if this is the response to the expected packet.
			if (owner.fileIndex == -1 || owner.hardwareIndex == owner.fileIndex) {
				// Indicate the task has finished successfully and the packet id is the expected.
				owner.success(true);
				// Unsubscribe this object from being notified of packets from the Cellular module.
				owner.device.removePacketReceiveListener(this);
				// Wake up the thread waiting for this response.
				synchronized (owner.lock) {
					// notify must be called while holding owner.lock, or it throws
					// IllegalMonitorStateException. It wakes only one waiting thread.
					owner.lock.notify();
				}
			}
		}
	}
}
