/*
 * Handles frames sent by the remote node during an over-the-air firmware update and passes what
 * they carry to the RemoteFirmwareUpdater given at construction. Packets that are not Explicit Rx
 * Indicator packets are ignored. The rest are sorted by OtaSession into block requests, bootloader
 * version replies and error frames, and any frame that fails to parse is dropped silently. Each
 * handled frame writes fields on the updater and then calls notify on updater.lock, which wakes
 * one thread waiting on that lock so it can read the new values.
 */
package com.pelviza.xctung.xbee.operations;

import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.packet.common.ExplicitRxIndicatorPacket;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.xbee.models.OtaFile;
import com.pelviza.xctung.xbee.models.ota.basic.BasicBootloaderVersion;
import com.pelviza.xctung.xbee.models.ota.ErrorFrame;
import com.pelviza.xctung.xbee.models.ota.extended.ExtendedType5Error;
import com.pelviza.xctung.xbee.models.ota.extended.ExtendedType2Error;
import com.pelviza.xctung.xbee.models.ota.extended.ExtendedBootloaderVersion;
import com.pelviza.xctung.xbee.models.ota.extended.ZigbeeError;
import com.pelviza.xctung.xbee.models.ota.BlockRequestFrame;
import com.pelviza.xctung.xbee.models.ota.BootloaderVersionFrame;
import com.pelviza.xctung.xbee.models.ota.OtaSession;

/**
 * Implementation of the explicit packet receive listener that will be in charge of receiving all the incoming frames
 * from the remote node.
 */
class OtaFrameListener implements XBeePacketReceiveListener {
	private RemoteFirmwareUpdater updater;
	OtaFrameListener(RemoteFirmwareUpdater updater) { this.updater = updater; }
	
	@Override
	public void packetReceived(XBeePacket packet) {
		// Check if the packet received is an Explicit Rx Indicator packet.
		ExplicitRxIndicatorPacket ZDPpacket;
		if (!(packet instanceof ExplicitRxIndicatorPacket))
			return;
		
		ZDPpacket = (ExplicitRxIndicatorPacket) packet;
		// Check if it is a block request.
		if (OtaSession.isBlockRequest(ZDPpacket)) {
			BlockRequestFrame bReq;
			// Parse the block request.
			try {
				bReq = BlockRequestFrame.parse(ZDPpacket.getReceivedData());
			} catch (ParsingException e) {
				return;
			}
			// The remote side's block size wins: the static OtaFile size is replaced and the
			// session recomputes its block count before the offset is turned into a block number.
			if (bReq.getBlockSize() != OtaFile.getBlockSize()) {
				OtaFile.setBlockSize(bReq.getBlockSize());
				this.updater.otaSession.updateBlockCount();
			}
			// Example: offset 512 with a block size of 64 gives block 8. Every request, including a
			// repeated or out-of-order one, sets the requested block and wakes the waiter.
			int blockNumber = (bReq.getFileOffset() / OtaFile.getBlockSize());
			// The block after the requested one becomes the expected next request.
			updater.expectedBlock = blockNumber + 1;
			updater.requestedBlock = blockNumber;
			// The sequence number of the latest frame is kept on the updater, overwriting any
			// earlier one.
			updater.sequenceNumber = bReq.getSequenceNumber();
			synchronized (updater.lock) {
				updater.lock.notify();
			}
		}
		// Check if it is a bootloader version request.
		else if (OtaSession.isBootloaderVersion(ZDPpacket)) {
			BootloaderVersionFrame bootVersionFrame;
			// Parse the bootloader version frame.
			try {
				bootVersionFrame = BootloaderVersionFrame.parse(ZDPpacket.getReceivedData());
			} catch (ParsingException e) {
				return;
			}
			// With a firmware file set, the version is read only as an extended bootloader
			// version.
			if (updater.firmwareFile != null)
				updater.extendedBootloaderVersion = ExtendedBootloaderVersion.fromValue(bootVersionFrame.getVersion());
			else {
				updater.basicBootloaderVersion = BasicBootloaderVersion.fromValue(bootVersionFrame.getVersion());
				// fromValue returns null for a value it does not know, so an unrecognised basic
				// version is retried as an extended one.
				if (updater.basicBootloaderVersion == null) updater.extendedBootloaderVersion = ExtendedBootloaderVersion.fromValue(bootVersionFrame.getVersion());
			}
			updater.sequenceNumber = bootVersionFrame.getSequenceNumber();
			synchronized (updater.lock) {
				updater.lock.notify();
			}
		}
		// Check if it is an error frame.
		else if (OtaSession.isError(ZDPpacket)) {
			ErrorFrame errorFrame;
			// Parse the error frame.
			try {
				errorFrame = ErrorFrame.parse(ZDPpacket.getReceivedData());
			} catch (ParsingException e) {
				return;
			}
			int zdpType = errorFrame.getZdpType();
			// The decoding table depends on whether a firmware file is set; with one, a Zigbee
			// remote always uses ZigbeeError whatever its ZDP type.
			if (updater.firmwareFile != null) {
				if (updater.remoteDevice.getXBeeProtocol() == XBeeProtocol.ZIGBEE) {
					ZigbeeError error = ZigbeeError.fromValue(errorFrame.getErrorCode());
					updater.errorMessage = (error != null) ? error.getMessage() : "Unknown Error";
				} else if (zdpType == 0x02) {
					ExtendedType2Error error = ExtendedType2Error.fromValue(errorFrame.getErrorCode());
					updater.errorMessage = (error != null) ? error.getMessage() : "Unknown Error";
				} else if (zdpType == 0x05) {
					ExtendedType5Error error = ExtendedType5Error.fromValue(errorFrame.getErrorCode());
					updater.errorMessage = (error != null) ? error.getMessage() : "Unknown Error";
				} else if (zdpType == 0x07) {
					com.pelviza.xctung.xbee.models.ota.extended.ExtendedType7Error error = com.pelviza.xctung.xbee.models.ota.extended.ExtendedType7Error.fromValue(errorFrame.getErrorCode());
					updater.errorMessage = (error != null) ? error.getMessage() : "Unknown Error";
				} else 
					updater.errorMessage = "Unknown Error";
			} else {
				// Without a firmware file, only ZDP types 0 and 2 have tables; any other type or
				// unmatched code gives "Unknown Error".
				if (zdpType == 0x00) {
					com.pelviza.xctung.xbee.models.ota.basic.BasicType0Error error = com.pelviza.xctung.xbee.models.ota.basic.BasicType0Error.fromValue(errorFrame.getErrorCode());
					updater.errorMessage = (error != null) ? error.getMessage() : "Unknown Error";
				} else if (zdpType == 0x02) {
					com.pelviza.xctung.xbee.models.ota.basic.BasicType2Error error = com.pelviza.xctung.xbee.models.ota.basic.BasicType2Error.fromValue(errorFrame.getErrorCode());
					updater.errorMessage = (error != null) ? error.getMessage() : "Unknown Error";
				} else
					updater.errorMessage = "Unknown Error";
			}
			// The waiter is woken for errors too, so it can read errorMessage instead of waiting
			// for a block request.
			synchronized (updater.lock) {
				updater.lock.notify();
			}
		}
	}
}
