/*
 * Records the first OTA firmware update status packet that matches the updater's expected block
 * into the OtaUpdater's shared fields. It then marks the status as received, unregisters itself
 * and wakes the thread blocked on the updater's lock in waitForAnswer.
 */
package com.pelviza.xctung.xbee.models;

import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.packet.zigbee.ZigBeeOverTheAirFirmwareUpdateStatusPacket;

final class OtaStatusListener implements XBeePacketReceiveListener{
	
	private OtaUpdater firmwareUpdater;
	
	OtaStatusListener(OtaUpdater updaterNode) {
		firmwareUpdater = updaterNode;
	}

	@Override
	public void packetReceived(XBeePacket packet) {
		
		if (!(packet instanceof ZigBeeOverTheAirFirmwareUpdateStatusPacket))
			return;
		
		// Only the first accepted answer counts, until the next send resets statusReceived.
		if (firmwareUpdater.statusReceived)
			return;
		
		firmwareUpdater.lastMessageType = ((ZigBeeOverTheAirFirmwareUpdateStatusPacket)packet).getBootloaderMessageType();
		firmwareUpdater.receivedBlockNumber = ((ZigBeeOverTheAirFirmwareUpdateStatusPacket)packet).getBlockNumber();
		
		// An expected block of -1 accepts any block. A mismatched packet still overwrites both
		// recorded fields, but the listener keeps waiting.
		if (firmwareUpdater.expectedBlockNumber != -1 && firmwareUpdater.receivedBlockNumber != firmwareUpdater.expectedBlockNumber) 
			return; 
		
		// This is set before notify, so waitForAnswer can tell a real answer from a timeout.
		firmwareUpdater.statusReceived = true;
		
		firmwareUpdater.localDevice.removePacketReceiveListener(this);
		
		synchronized (firmwareUpdater.lock) {
			firmwareUpdater.lock.notify();
		}
	}
}
