package com.pelviza.xctung.xbee.models;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xbee.models.XBeeTransmitStatus;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.packet.common.ExplicitAddressingPacket;
import com.pelviza.xbee.packet.common.ExplicitRxIndicatorPacket;
import com.pelviza.xbee.packet.common.TransmitStatusPacket;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;

import java.util.List;

/**
 * Helper class that is able to send the packets that compose a ZigBee 3.0 Firmware 
 * update. The procedure to update a device through OTA is as follows:
 * 
 * 1) Save the AO value from the local device.
 * 2) Set the AO value to 1.
 * 3) Save the BD value from the local device.
 * 4) Set the BD value to 7 (115200) if the current baud rate is lower. 
 * 5) Send 'Image Notify' packet and wait for 'Image Request'.
 * 6) Send 'Query Next Image Response'
 * 7) Send 'Image Block Response'
 * 8) Send 'Upgrade End Response'
 * 9) Restore the AO value to the local device. 
 * 10) Restore the BD value to the local device. 
 */
public class ZB3OTAManager {
	
	// Constants.
	private final static String PARAMETER_AO = "AO";
	private final static String PARAMETER_BD = "BD";
	
	private final static String ERROR_TX_STATUS = "Transmit status was not received.";
	private final static String ERROR_RX_TIMEOUT = "Timeout waiting for 'Query Next Image Response'.";
	private final static String ERROR_SEND_IMG_NOTIFY_EXTENDED = "Could not send 'Image Notify' packet > ";
	private final static String ERROR_SEND_QUERY_NEXT_IMG = "Could not send 'Query Next Image Response' packet.";
	private final static String ERROR_SEND_QUERY_NEXT_IMG_EXTENDED = "Could not send 'Query Next Image Response' packet. > ";
	private final static String ERROR_SEND_BLOCK = "Could not send firmware block.";
	private final static String ERROR_SEND_BLOCK_EXTENDED = "Could not send firmware block. > ";
	private final static String ERROR_SEND_UPGRADE_END = "Could not send 'Upgrade End Response'.";
	private final static String ERROR_SEND_UPGRADE_END_EXTENDED = "Could not send 'Upgrade End Response'. > ";
	private final static String ERROR_INVALID_OTA_IMAGE = "OTA file verification error: ";
	
	private static final int ENDPOINT_DATA = 0xE8;
	
	private static final byte[] PROFILE_DIGI = new byte[] { (byte) 0xC1, 0x05 };
	private static final byte[] CLUSTER_ID = new byte[] { 0x00, 0x19 };
	
	private static final int BROADCAST_RADIUS_MAXIMUM = 0;
	
	// Baud rate 115200 and the BD parameter value that corresponds to it.
	private static final int PARAMETER_BAUD_RATE_115200 = 115200;
	private static final int PARAMETER_BAUD_RATE_115200_NUM = 0x07;
	// Days since Jan 1st 00:00, 1970 until Jan 1st 00:00, 2000.
	private static final int DAYS_1970_TO_2000 = 10957;
	// Seconds since Jan 1st 00:00, 1970 until Jan 1st 00:00, 2000.
	private static final int SECONDS_1970_TO_2000 = DAYS_1970_TO_2000 * 86400; // 86400 seconds per day.
	// Number of retries for sending a firmware block.
	private static final int SEND_BLOCK_RETRIES = 3;
	
	/**
	 * Used for Image Notify, Query Next Image Response and Upgrade End Response. Block responses
	 * derive their number from the request instead.
	 */
	private static final int DEFAULT_SEQUENCE_NUMBER = 0x01;
	private static final int DEFAULT_QUERY_JITTER = 0x00;
	
	// Variables.
	private XBeeDevice localXBeeDevice;
	private XBeeDevice remoteXBeeDevice;
	
	/**
	 * This monitor is shared by the thread waiting in sendImageNotify and the listener callback
	 * that wakes it.
	 */
	private Object otaLock = new Object();
	
	// Variables.
	private boolean imgNotifyPacketSent = false;
	/**
	 * Written by the packet listener callback and read by the thread waiting in sendImageNotify.
	 */
	private boolean imgReqReceived = false;
	/**
	 * True only while BD has been raised by setBDParameter and not yet restored.
	 */
	private boolean updateBaudRate = false;
	
	private int timeout;
	
	// Variables to save parameters values for restoring purposes.
	private String oldAOValue;
	private String oldBDValue;
	private int oldBaudRate;
	
	private OTAFile otaFile;
	private List<byte[]> blocks;
	
	private IOperationProgressListener listener;
	
	/**
	 * Every public operation clears it first, so it describes only the latest call and is null
	 * after a success.
	 */
	private String errorMessage = null;
	
	/**
	 * Class constructor. Instantiates the manager to update the remote XBee device
	 * which implements a ZigBee 3.0 profile with the given ZigBee firmware.
	 * 
	 * @param localDevice The local XBee device to send the OTA firmware packets.
	 * @param remoteDevice The remote XBee device to be updated.
	 * @param otaFilePath The OTA file path.
	 * @param sendingTimeout The timeout to be used when sending the packets. In milliseconds.
	 * @param listener The progress listener to notify about OTA progress status.
	 */
	public ZB3OTAManager(XBeeDevice localDevice, XBeeDevice remoteDevice, String otaFilePath, 
			int sendingTimeout, IOperationProgressListener listener) {
		
		this.localXBeeDevice = localDevice;
		this.remoteXBeeDevice = remoteDevice;
		
		this.otaFile = new OTAFile(otaFilePath);
		this.timeout = sendingTimeout;
		this.listener = listener;
	}
	
	/**
	 * Verifies that the OTA Firmware file is valid.
	 * 
	 * @return {@code true} if the OTA Firmware file is valid, {@code false} otherwise.
	 */
	public boolean verifyOTAFile() throws ParsingException {
		
		clearErrorMessage();

		try {
			
			otaFile.parseFile();
			
			// blocks is assigned only when parsing succeeds. A failure leaves the previous list in
			// place and stores the parser's message with a prefix.
			blocks = otaFile.getBlocks();
			
			return true;
			
		} catch (ParsingException e) {
			
			errorMessage = ERROR_INVALID_OTA_IMAGE + e.getMessage();
			return false;
		}
	}
	
	/**
	 * Saves the initial AO value in order to later restore it.
	 * @return {@code true} if the value was successfully saved, {@code false} otherwise.
	 */
	public boolean saveAOFromLocal() {
		
		clearErrorMessage();

		try {
			
			oldAOValue = XBeeConfiguration.readParameter(localXBeeDevice, PARAMETER_AO, listener);
			
			return true;
			
		} catch (XBeeException e) {
			
			errorMessage = e.getMessage();
			return false;
		}
	}
	
	/**
	 * Sets the AO parameter to 1.
	 * @return {@code true} if the value was successfully modified, {@code false} otherwise.
	 */
	public boolean setAOParameter() {
		
		clearErrorMessage();

		try {
			
			ATCommandStatus cmdStatus = XBeeConfiguration.setParameter(localXBeeDevice, PARAMETER_AO, "1", listener);
			
			if (cmdStatus == ATCommandStatus.OK)
				return true;

			errorMessage = cmdStatus.getDescription();
			return false;
			
		} catch (XBeeException e) {
			
			errorMessage = e.getMessage();
			return false;
		}
	}
	
	/**
	 * Restores the old AO value.
	 * @return {@code true} if the value was successfully restored, {@code false} otherwise.
	 */
	public boolean restoreAOParameter() {
		
		clearErrorMessage();

		try {
			
			// saveAOFromLocal must have run first so that oldAOValue holds the saved value.
			ATCommandStatus cmdStatus = XBeeConfiguration.setParameter(localXBeeDevice, PARAMETER_AO, oldAOValue, listener);
			
			if (cmdStatus == ATCommandStatus.OK)
				return true;
			
			errorMessage = cmdStatus.getDescription();
			return false;
			
		} catch (XBeeException e) {
			
			errorMessage = e.getMessage();
			return false;
		}
	}
	
	/**
	 * Saves the initial local BD value for later restoration.
	 * @return {@code true} if the value was successfully read, {@code false} otherwise.
	 */
	public boolean saveBDFromLocal() {
		
		clearErrorMessage();

		try {
			
			oldBDValue = XBeeConfiguration.readParameter(localXBeeDevice, PARAMETER_BD, listener);
			// oldBaudRate is captured only for serial interfaces and stays 0 otherwise.
			// setBDParameter never raises the rate for those interfaces, so the 0 is never
			// applied.
			if (localXBeeDevice.getXBeeInterface() instanceof AbstractXBeeSerialPort) {
				AbstractXBeeSerialPort serialIface = (AbstractXBeeSerialPort) localXBeeDevice.getXBeeInterface();
				XBeeSerialPortParameters params = serialIface.getPortParameters();
				oldBaudRate = params.baudrate;
			}
			
			return true;
			
		} catch (XBeeException e) {
			
			errorMessage = e.getMessage();
			return false;
		}
	}
	
	/**
	 * Sets the BD value to 115200 (7) if it is lower in order to increase 
	 * update speed. Also modifies the port's baud rate.
	 * @return {@code true} if the value was successfully modified, {@code false} otherwise.
	 */
	public boolean setBDParameter() {
		
		// The flag is reset first so that restoreBDParameter rewrites BD only when this call chose
		// to raise it. On a non-serial interface, or at a rate already at or above 115200, nothing
		// is changed.
		updateBaudRate = false;
		clearErrorMessage();
		
		if (!(localXBeeDevice.getXBeeInterface() instanceof AbstractXBeeSerialPort))
			return true;
		
		AbstractXBeeSerialPort serialIface = (AbstractXBeeSerialPort) localXBeeDevice.getXBeeInterface();
		XBeeSerialPortParameters params = serialIface.getPortParameters();
		
		// Only write if baud rate is lower than the one we want.
		if (params.baudrate >= PARAMETER_BAUD_RATE_115200)
			return true;
		
		// This is set before the write is attempted, so even a rejected or failed write leads
		// restoreBDParameter to write the saved value back.
		updateBaudRate = true;
		
		try {
			// Write new BD value directly on the device (using API).
			ATCommandStatus cmdStatus = XBeeConfiguration.setParameter(localXBeeDevice, PARAMETER_BD, String.valueOf(PARAMETER_BAUD_RATE_115200_NUM), listener);
			
			if (cmdStatus == ATCommandStatus.OK) {
				// If BD was applied, update the port baud rate for the communication.
				params = serialIface.getPortParameters();
				// The host port is switched only after the module accepted the new BD, so both
				// ends move to 115200 together.
				params.baudrate = PARAMETER_BAUD_RATE_115200;
				
				serialIface.setPortParameters(params);
				
				return true;
			}
			
			errorMessage = cmdStatus.getDescription();
			return false;
			
		} catch (XBeeException e) {
			
			errorMessage = e.getMessage();
			return false;
		}
	}
	
	/**
	 * Resets the old BD value.
	 * @return {@code true} if the value was successfully reset, {@code false} otherwise.
	 */
	public boolean restoreBDParameter() {
		
		clearErrorMessage();
		
		// This relies on saveBDFromLocal having run first. Otherwise oldBDValue and oldBaudRate
		// are still unset.
		if (!updateBaudRate)
			return true;
		
		// BD is written while the port still runs at the raised rate, and only then is the host
		// port set back. The reverse order would send the command at a rate the module is not
		// using.
		try {
			// Write old BD value directly on the device (using API).
			ATCommandStatus cmdStatus = XBeeConfiguration.setParameter(localXBeeDevice, PARAMETER_BD, oldBDValue, listener);

			if (cmdStatus != ATCommandStatus.OK) {
				errorMessage = cmdStatus.getDescription();
				return false;
			}
			
			// Reset port's baud rate to its original value.
			if (localXBeeDevice.getXBeeInterface() instanceof AbstractXBeeSerialPort) {
				AbstractXBeeSerialPort serialIface = (AbstractXBeeSerialPort) localXBeeDevice.getXBeeInterface();
				XBeeSerialPortParameters params = serialIface.getPortParameters();
				params.baudrate = oldBaudRate;
				serialIface.setPortParameters(params);
			}
			
			return true;
			
		} catch (XBeeException e) {
			
			errorMessage = e.getMessage();
			return false;
		}
	}
	
	/**
	 * Indicates whether the given explicit packet contains data corresponding to an 'Image Block Request'.
	 * @param packet The explicit packet to check content.
	 * @return {@code true} if the packet contains an 'Image Block Request', {@code false} otherwise.
	 */
	public boolean isBlockRequestPacket(ExplicitRxIndicatorPacket packet) {
		
		try {
			
			// Whether the parse succeeds is the whole test. The parsed result is discarded.
			ImageBlockReqZCL.parsePayload(packet.getReceivedData());
			
		} catch (ParsingException e) {
			
			// Not an 'Image Block Request' packet, so just ignore the exception.
			return false;
		}
		
		return true;
	}
	
	/**
	 * Indicates whether the given explicit packet contains data corresponding to an 'Image Upgrade End Request'.
	 * @param packet The explicit packet to check content.
	 * @return {@code true} if the packet contains an 'Image Upgrade End Request', {@code false} otherwise.
	 */
	public boolean isUpgradeEndRequestPacket(ExplicitRxIndicatorPacket packet) {
		
		try {
			
			// As above, only parse success matters here.
			UpgradeEndReqZCL.parsePayload(packet.getReceivedData());
			
		} catch (ParsingException e) {
			
			// Not an 'Upgrade End Request' packet, so just ignore the exception.
			return false;
		}
		
		return true;
	}
	
	/**
	 * Creates the 'Image Notify' packet.
	 * 
	 * @return The explicit packet corresponding to an 'Image Notify' packet.
	 */
	private ExplicitAddressingPacket createImageNotifyPacket() {
		
		ImageNotifyReqZCL imageNotify = new ImageNotifyReqZCL(
				DEFAULT_SEQUENCE_NUMBER,
				// Payload type.
				3,
				DEFAULT_QUERY_JITTER,
				otaFile.getManufacturerCode(),
				otaFile.getImageType(), 
				otaFile.getFileVersion());
		
		return createExplicitFrame(imageNotify.toByteArray());
	}
	
	/**
	 * Creates the 'Query Next Image Response' packet.
	 * 
	 * @return The explicit packet corresponding to a 'Query Next Image Response' packet.
	 */
	private ExplicitAddressingPacket createQueryNextImgRespPacket() {
		
		QueryNextImageRespZCL queryResp = new QueryNextImageRespZCL(
				DEFAULT_SEQUENCE_NUMBER,
				ZB3OTAStatusEnum.SUCCESS.getValue(), 
				otaFile.getManufacturerCode(), 
				otaFile.getImageType(), 
				otaFile.getFileVersion(), 
				otaFile.getGBLSize());
		
		return createExplicitFrame(queryResp.toByteArray());
	}
	
	/**
	 * Creates the 'Image Block Response' packet.
	 * 
	 * @param blockIndex The block index from the OTA file blocks.
	 * @param sequenceNumber The sequence number to identify the response.
	 * 
	 * @return The explicit packet corresponding to a 'Image Block Response' packet.
	 */
	private ExplicitAddressingPacket createImageBlockResponsePacket(int blockIndex, int sequenceNumber) {
		
		// Get the response sequence number.
		int responseSeqNum = sequenceNumber + 1;
		// Reset the sequence number if it is the limit.
		if (responseSeqNum > 255)
			responseSeqNum = 0x00;
		
		// The response sequence number stays within one byte: a request numbered 10 is answered
		// with 11, and 255 wraps to 0. The file offset is blockIndex times the block size, so
		// block 0 starts at offset 0 and block 2 at twice the block size. blocks must already be
		// filled by verifyOTAFile or generateOTAFileBlocks, and blockIndex must lie within it, or
		// the list access fails.
		ImageBlockRespZCL imgBlockResp = new ImageBlockRespZCL(
				responseSeqNum,
				ZB3OTAStatusEnum.SUCCESS.getValue(), 
				otaFile.getManufacturerCode(), 
				otaFile.getImageType(),
				otaFile.getFileVersion(), 
				blockIndex * OTAFile.getBlockSize(),
				blocks.get(blockIndex));
		
		return createExplicitFrame(imgBlockResp.toByteArray());
	}
	
	/**
	 * Creates the 'Upgrade End Response' packet.
	 * 
	 * @return The explicit packet corresponding to a 'Upgrade End Response' packet.
	 */
	private ExplicitAddressingPacket createUpgradeEndResponsePacket() {
		
		UpgradeEndRespZCL upgradeEndResp = new UpgradeEndRespZCL(
				DEFAULT_SEQUENCE_NUMBER,
				otaFile.getManufacturerCode(), 
				otaFile.getImageType(), 
				otaFile.getFileVersion(),
				(int) (System.currentTimeMillis() / 1000) - SECONDS_1970_TO_2000, 
				// Apply no upgrade time. This could be also set to current time.
				0x00000000); 
		
		return createExplicitFrame(upgradeEndResp.toByteArray());
	}
	
	/**
	 * Generates a new explicit addressing packet with the given payload.
	 * 
	 * @param payload The body of the packet.
	 * 
	 * @return The explicit packet corresponding to the given payload.
	 */
	private ExplicitAddressingPacket createExplicitFrame(byte[] payload) {
		
		// Construct the explicit packet frame data.
		return new ExplicitAddressingPacket(localXBeeDevice.getNextFrameID(),
				remoteXBeeDevice.get64bitAddress(),
				remoteXBeeDevice.get16bitAddress(),
				ENDPOINT_DATA,
				ENDPOINT_DATA, 
				CLUSTER_ID,
				PROFILE_DIGI,
				BROADCAST_RADIUS_MAXIMUM,
				// Transmit options.
				0x40,
				payload);
	}
	
	/**
	 * 'Image notify' packet listener.
	 */
	private XBeePacketReceiveListener ImageRequestPacketListener = new XBeePacketReceiveListener() {
		
		// The Transmit Status and the Image Request must both arrive, in either order. Whichever
		// comes second removes this listener and wakes the waiter, so the waiter is woken only
		// when both flags are true or delivery failed.
		@Override
		public void packetReceived(XBeePacket packet) {

			if (packet instanceof TransmitStatusPacket) {
				
				// If the 'Image Notify' packet was not sent successfully there is no point
				// in waiting for more responses, so remove the packet listener.
				TransmitStatusPacket txStatusPacket = (TransmitStatusPacket) packet;
				
				if (txStatusPacket.getDeliveryStatus() == XBeeTransmitStatus.SUCCESS) {
					
					// Mark that 'Image Notify' packet was sent successfully.
					imgNotifyPacketSent = true;
					
					// Check if the Image Request response was received.
					if (imgReqReceived) {		
						// Remove the packet listener.
						localXBeeDevice.removePacketReceiveListener(this);
						// Notify that the Image Request was received.
						synchronized (otaLock) {
							otaLock.notify();
						}
					}
					
				} else {
					// Remove the packet listener.
					localXBeeDevice.removePacketReceiveListener(this);
					
					// After a failed delivery both flags end up false, so the waiter reports the
					// missing Transmit Status rather than the request timeout.
					if (imgReqReceived) 
						imgReqReceived = false;
					
					// Wake up the waiting thread.
					synchronized (otaLock) {
						otaLock.notify();
					}
				}
				
			} else if (packet instanceof ExplicitRxIndicatorPacket) {
				
				// Check if the 'Image Request' was already received.
				if (imgReqReceived)
					return;
				
				// Check if the packet is an 'Image Request' packet.
				try {
					
					// The parse only checks the packet type. Success marks the request as
					// received, and a ParsingException means some other packet, which is ignored.
					QueryNextImageReqZCL.parsePayload(((ExplicitRxIndicatorPacket) packet).getReceivedData());
					
					// Mark that the 'Image Request' was received.
					imgReqReceived = true;
					
				} catch (ParsingException e) {
					// If the packet is not an 'Image Request', just ignore it.
					return;
				}
				
				// Check if the transmit status for the 'Image Notify' was already received.
				if (imgNotifyPacketSent) {
					// Remove the packet listener.
					localXBeeDevice.removePacketReceiveListener(this);
					// Notify that the Image Request was received.
					synchronized (otaLock) {
						otaLock.notify();
					}
				}
			}
		}
	};
	
	/**
	 * Sends the 'Image Notify' packet to the remote device and waits for the
	 * 'Transmit Status' and the 'Image Request' packets or until the timeout
	 * has elapsed. If any of them is not received, an error is stored.
	 * 
	 * @return {@code true} if the packet was successfully sent, {@code false} otherwise.
	 */
	public boolean startOTAProcess() {
		
		clearErrorMessage();
		
		// Send the 'Image Notify' packet.
		ExplicitAddressingPacket packet = createImageNotifyPacket();
		
		// Send the packet.
		String error = sendImageNotify(packet, timeout);
		
		// Check if there were errors during the sending operation.
		if (error != null) {
			errorMessage = ERROR_SEND_IMG_NOTIFY_EXTENDED + error;
			return false;
		}
		
		return true;
	}
	
	/**
	 * Sends the 'Query Next Image Response' packet to the remote OTA device. 
	 * This operation is synchronous and will return once the 'Transmit Status'
	 * packet has been received or the given timeout has elapsed.
	 * 
	 * @return {@code true} if the packet was successfully sent, {@code false} otherwise.
	 */
	public boolean sendQueryNextImgResponse() {
		
		boolean finished = false;
		int retries = SEND_BLOCK_RETRIES;
		
		clearErrorMessage();
		
		// Create the 'Query Next Image Response' packet.
		ExplicitAddressingPacket queryNextImgRespPacket = createQueryNextImgRespPacket();
		
		// Send the packet. It is necessary to receive a transmit status packet with
		// the status success. We will try sending the packet max 3 times.
		while (!finished && retries > 0) {
			// The same packet, and so the same frame ID, is resent on each attempt, up to
			// SEND_BLOCK_RETRIES times. Only a missing or unsuccessful Transmit Status uses up an
			// attempt. An exception ends the method at once with no retry.
			try {
				// Send 'Query Next Image Response' packet.
				XBeePacket responsePacket = localXBeeDevice.sendXBeePacket(queryNextImgRespPacket, timeout);
				
				// If the transmit status is not success, we try sending the packet again until it is a success or run out of retries.
				if (!(responsePacket instanceof TransmitStatusPacket) || 
						((TransmitStatusPacket) responsePacket).getDeliveryStatus() != XBeeTransmitStatus.SUCCESS)
					retries--;
				else
					finished = true;
			} catch (InvalidModeException | XBeeException e) {
				
				// There was an error while trying to send the 'Query Next Image Response'.
				errorMessage = ERROR_SEND_QUERY_NEXT_IMG_EXTENDED + e.getMessage();
				return false;
			}
		}
		
		// Check if there were errors during the sending operation.
		if (!finished) {
			errorMessage = ERROR_SEND_QUERY_NEXT_IMG;
			return false;
		}
		
		return true;
	}
	
	/**
	 * Sends the 'Image Notify' packet to the remote device and waits for the 'Image Request'.
	 * This operation is synchronous and will return once the 'Transmit Status' AND the 
	 * 'Image Request' packets have been received or the given timeout has elapsed. If any
	 * of them is not received in a timeout an error will be returned.
	 * 
	 * @param notifyPacket The 'Image Notify' packet to send.
	 * @param timeout The time for the packets to be received. In milliseconds.
	 * 
	 * @return {@code null} if the operation has ended successfully, error description
	 *         if there was any problem.
	 */
	private String sendImageNotify(ExplicitAddressingPacket notifyPacket, int timeout) {
		
		// Both flags are cleared so that results left over from an earlier notify attempt cannot
		// satisfy this one.
		imgNotifyPacketSent = false;
		imgReqReceived = false;
		
		String error = null;
		
		// Add the packet listener.
		localXBeeDevice.addPacketReceiveListener(ImageRequestPacketListener);
		
		// The finally block removes the listener on every exit path, including timeouts and send
		// errors. It runs even when the listener has already removed itself.
		try {
			// Send the 'Image Notify' message to the device asynchronously.
			localXBeeDevice.sendXBeePacketAsync(notifyPacket);
			
			// Wait for 'Image Request'.
			synchronized (otaLock) {
				try {
					// The wait ends on the listener's notify or after the larger of the two
					// timeouts. The flags checked below decide the result, not the wakeup itself.
					// An interrupt is absorbed and handled the same as a timeout.
					otaLock.wait(Math.max(timeout, remoteXBeeDevice.getDefaultTimeout()));
				} catch (InterruptedException e) {}
			}
			
			// Check if the 'Transmit Status' was received.
			if (!imgNotifyPacketSent) {
				error = ERROR_TX_STATUS;
				return error;
			}
			
			// Check if the 'Image Request' was received.
			if (!imgReqReceived) {
				error = ERROR_RX_TIMEOUT;
				return error;
			}
			
		} catch (InvalidModeException e) {
			
			// There was an error while trying to send the 'Image Notify' packet.
			return e.getMessage();
			
		} catch (XBeeException e) {
			
			// There was an error while trying to send the 'Image Notify' packet.
			return e.getMessage();
			
		} finally {
			
			// Remove the packet listener.
			localXBeeDevice.removePacketReceiveListener(ImageRequestPacketListener);
		}
		
		return error;
	}
	
	/**
	 * Sends the given 'Image block' to the remote OTA device.
	 * This operation is synchronous and will return once the 'Transmit Status'
	 * packet has been received for the packet or the timeout has elapsed.
	 * 
	 * @param blockIndex The block index from the OTA file blocks.
	 * @param sequenceNumber The sequence number to identify the response.
	 * 
	 * @return {@code true} if the packet was successfully sent, {@code false} otherwise.
	 */
	public synchronized boolean sendBlock(int blockIndex, int sequenceNumber) {
		
		// Because the method is synchronized, one block's send and retries finish before another
		// caller on this manager can start.
		boolean finished = false;
		int retries = SEND_BLOCK_RETRIES;
		
		clearErrorMessage();
		
		// Create the corresponding 'Image Block Response' packet.
		ExplicitAddressingPacket imageBlockPacket = createImageBlockResponsePacket(blockIndex, sequenceNumber);
		
		// Send the packet. It is necessary to receive a transmit status packet with
		// the status success. We will try sending the packet max 3 times.
		while (!finished && retries > 0) {
			// Same retry rule as for the Query Next Image Response: at most SEND_BLOCK_RETRIES
			// attempts, and an exception aborts without retrying.
			try {
				// Send image block packet.
				XBeePacket responsePacket = localXBeeDevice.sendXBeePacket(imageBlockPacket, timeout);
				
				// If the transmit status is not success, we try sending the packet again until it is a success or run out of retries.
				if (!(responsePacket instanceof TransmitStatusPacket) || 
						((TransmitStatusPacket) responsePacket).getDeliveryStatus() != XBeeTransmitStatus.SUCCESS)
					retries--;
				else
					finished = true;
			} catch (InvalidModeException | XBeeException e) {
				
				// There was an error while trying to send the firmware block.
				errorMessage = ERROR_SEND_BLOCK_EXTENDED + e.getMessage();
				return false;
			}
		}
		
		// Check if there were errors during the sending operation.
		if (!finished) {
			errorMessage = ERROR_SEND_BLOCK;
			return false;
		}
		
		return true;
	}
	
	/**
	 * Sends the 'Upgrade End Response' packet to the remote OTA device. 
	 * This operation is synchronous and will return once the 'Transmit Status'
	 * packet has been received or the given timeout has elapsed.
	 * 
	 * @return {@code true} if the packet was successfully sent, {@code false} otherwise.
	 */
	public boolean finishOTAProcess() {
		
		boolean finished = false;
		int retries = SEND_BLOCK_RETRIES;
		
		clearErrorMessage();
		
		// Create the 'Upgrade End Response' packet.
		ExplicitAddressingPacket upgradeEndRespPacket = createUpgradeEndResponsePacket();
		
		// Send the packet. It is necessary to receive a transmit status packet with
		// the status success. We will try sending the packet max 3 times.
		while (!finished && retries > 0) {
			// Same retry rule again. The timestamp is computed once, so every retry carries the
			// same time.
			try {
				// Send 'Upgrade End Response' packet.
				XBeePacket responsePacket = localXBeeDevice.sendXBeePacket(upgradeEndRespPacket, timeout);
				
				// If the transmit status is not success, we try sending the packet again until it is a success or run out of retries.
				if (!(responsePacket instanceof TransmitStatusPacket) || 
						((TransmitStatusPacket) responsePacket).getDeliveryStatus() != XBeeTransmitStatus.SUCCESS)
					retries--;
				else
					finished = true;
			} catch (InvalidModeException | XBeeException e) {
				
				// There was an error while trying to send the 'Upgrade End Response' packet.
				errorMessage = ERROR_SEND_UPGRADE_END_EXTENDED + e.getMessage();
				return false;
			}
		}
		
		// Check if there were errors during the sending operation.
		if (!finished) {
			errorMessage = ERROR_SEND_UPGRADE_END;
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns the OTA file object.
	 * 
	 * @return The OTA file object.
	 */
	public OTAFile getOTAFile() {
		return otaFile;
	}
	
	/**
	 * Returns the list of blocks that compose the OTA file.
	 * 
	 * @return The list of OTA file blocks.
	 */
	public List<byte[]> getOTAFileBlocks() {
		return blocks;
	}
	
	/**
	 * Forces the creation of all the OTA file blocks needed to send the file.
	 * 
	 * @throws ParsingException if there is an error while generating the blocks.
	 */
	public void generateOTAFileBlocks() throws ParsingException {
		
		blocks = otaFile.getBlocks();
	}
	
	private void clearErrorMessage() {
		errorMessage = null;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
}
