package com.pelviza.xctung.xbee.models;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.models.XBeeTransmitStatus;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.packet.common.ExplicitAddressingPacket;
import com.pelviza.xbee.packet.common.ExplicitRxIndicatorPacket;
import com.pelviza.xbee.packet.common.TransmitStatusPacket;
import com.pelviza.xbee.utils.ByteUtils;

import java.util.Arrays;

/**
 * This class manages the GPM protocol in the radio module. It provides methods 
 * to send the necessary packets to transfer and verify a flash image and it 
 * handles the received packets.
 */
public class GPMManager {
	
	// Constants.
	private static final byte COMMAND_GPM_INFO_REQUEST = 0;
	/**
	 * Each response code is its request code with the top bit set. For example, erase request 0x01
	 * is answered by 0x81, stored as the signed byte -127.
	 */
	private static final byte COMMAND_GPM_INFO_RESPONSE = -128;
	private static final byte COMMAND_GPM_ERASE_REQUEST = 1;
	private static final byte COMMAND_GPM_ERASE_RESPONSE = -127;
	private static final byte COMMAND_GPM_WRITE_REQUEST = 2;
	private static final byte COMMAND_GPM_WRITE_RESPONSE = -126;
	private static final byte COMMAND_GPM_VERIFY_REQUEST = 5;
	private static final byte COMMAND_GPM_VERIFY_RESPONSE = -123;
	private static final byte COMMAND_GPM_VERIFY_INSTALL_REQUEST = 6;
	private static final byte COMMAND_GPM_VERIFY_INSTALL_RESPONSE = -122;

	/**
	 * Used as both source and destination endpoint. The listener drops answers whose endpoints
	 * differ from it.
	 */
	private static final int ENDPOINT_DIGI_DEVICE = 0xE6;
	private static final int BROADCAST_RADIUS_MAXIMUM = 0x00;
	private static final int TRANSMIT_OPTIONS_NONE = 0x00;
	/**
	 * Shared by every request and only ever copied from. Writing into it would change the header
	 * of all later requests.
	 */
	private static final byte[] ZERO_SHORT_VALUE = new byte[] {0x00, 0x00};
	/**
	 * Compared byte for byte with incoming frames, so the order of the two bytes matters.
	 */
	private static final byte[] CLUSTER_GPM = new byte[] {0x00, 0x23};
	private static final byte[] PROFILE_DIGI = new byte[] {(byte)0xC1, 0x05};

	// Messages.
	public static final String ERROR_TX_STATUS = "Transmit status was not received.";
	public static final String ERROR_RX_TIMEOUT = "Timeout waiting for GPM response.";
	public static final String ERROR_SEND_PACKET_EXTENDED = "Could not send GPM " +
			"packet > ";
	public static final String ERROR_INVALID_ANSWER = "Invalid GPM packet answer";
	public static final String ERROR_ERASE_ERROR_PROCESS = "An error occurred in " +
			"the erase process.";
	public static final String ERROR_WRITE_DATA_PROCESS = "An error occurred writing" +
			" data in the radio module.";
	public static final String ERROR_VERIFY_INSTALL_ERROR_PROCESS = "Image " +
			"transferred in the remote device is not valid.";
	public static final String ERROR_PLATFORM_INFO_ERROR_PROCESS = "An error occurred " +
			"getting the platform information.";
	
	// Variables,
	private XBeeDevice localXBeeDevice;
	private XBeeDevice remoteXBeeDevice;

	private Object gpmLock = new Object();
	/**
	 * Written by the receive listener and read after the wait. An answer counts only when both
	 * flags are set.
	 */
	private boolean gpmPacketSent = false;
	private boolean gpmPacketReceived = false;
	private boolean gpmTxFailed = false;
	private byte[] gpmAnswerPayload;

	/**
	 * Zero until getPlatformInfo succeeds. A failed call leaves the previous values in place.
	 */
	private int gpmBlocks;
	private int gpmBytesPerBlock;
	private int timeout;

	private String errorMessage = null;
	
	private String binaryFilePath = null;

	/**
	 * This constructor will create the new {@code GPMManager} with the desired 
	 * communication configuration.
	 * <p>
	 * This manager will wait at least the provided timeout (or the default 
	 * timeout of the remote device, whichever is greater) to know if the 
	 * answer has been received or not.
	 * </p>
	 * 
	 * @param localXBeeDevice The local XBee device.
	 * @param remoteXBeeDevice The remote XBee device.
	 * @param timeout The receive timeout in milliseconds.
	 * 
	 */
	public GPMManager(XBeeDevice localXBeeDevice, XBeeDevice remoteXBeeDevice, int timeout) {
		this.localXBeeDevice = localXBeeDevice;
		this.remoteXBeeDevice = remoteXBeeDevice;
		this.timeout = timeout;
	}
	
	/**
	 * Retrieves the platform information and validates the received information 
	 * packet.
	 *
	 * @return {@code true} if there was no error getting the platform 
	 * 		   information, {@code false} otherwise.
	 */
	public boolean getPlatformInfo() {
		// Cleared so a failure from an earlier call is not reported after this one succeeds.
		errorMessage = null;
		// Every GPM request starts with this 8-byte header: command, options, then 2-byte fields
		// for length, block range and a reserved value.
		byte[] payload = new byte[8];
		payload[0] = COMMAND_GPM_INFO_REQUEST;
		payload[1] = 0x00; // Must be set to 0.
		System.arraycopy(ZERO_SHORT_VALUE, 0, payload, 2, 2); // Length.
		System.arraycopy(ZERO_SHORT_VALUE, 0, payload, 4, 2); // Block range.
		System.arraycopy(ZERO_SHORT_VALUE, 0, payload, 6, 2); // Reserved (must be set to 0x00).

		// Send the packet.
		String errorExecution = null;
		// Frame ID 1 is non-zero, so the local module emits a transmit status frame. With ID 0
		// none would arrive, and every request would fail with ERROR_TX_STATUS.
		errorExecution = sendGPMAPIPacket(new ExplicitAddressingPacket(1, 
				remoteXBeeDevice.get64bitAddress(), remoteXBeeDevice.get16bitAddress(), 
					ENDPOINT_DIGI_DEVICE, ENDPOINT_DIGI_DEVICE, CLUSTER_GPM, PROFILE_DIGI, 
					BROADCAST_RADIUS_MAXIMUM, TRANSMIT_OPTIONS_NONE, payload), timeout);
		// Error sending the packet.
		if (errorExecution != null) {
			// Send failures get the "Could not send GPM packet > " prefix. An answer with bit 0 of
			// byte 1 set gets a process message without the prefix; the other bits of that byte
			// are ignored.
			errorExecution = ERROR_SEND_PACKET_EXTENDED + errorExecution;
		} else {
			// Answer is not long enough.
			if (gpmAnswerPayload.length < 8)
				errorExecution = ERROR_SEND_PACKET_EXTENDED + ERROR_INVALID_ANSWER;
			// Response command is wrong.
			else if (gpmAnswerPayload[0] != COMMAND_GPM_INFO_RESPONSE)
				errorExecution = ERROR_SEND_PACKET_EXTENDED + ERROR_INVALID_ANSWER;
			// Return value reported an error.
			else if ((gpmAnswerPayload[1] & 0x01)  == 0x01)
				errorExecution = ERROR_PLATFORM_INFO_ERROR_PROCESS;
		}
		
		// Check for errors.
		if (errorExecution != null) {
			errorMessage = errorExecution;
			return false;
		}

		// Reached only with an answer of at least 8 bytes, command 0x80 and error bit clear, so
		// bytes 2 to 5 exist. Bytes 2-3 hold the block count and bytes 4-5 the bytes per block,
		// most significant first: 0x01 0x00 gives 256.
		byte[] gpmBlocksArray = new byte[2];
		System.arraycopy(gpmAnswerPayload, 2, gpmBlocksArray, 0, 2);
		gpmBlocks = ByteUtils.byteArrayToInt(gpmBlocksArray);
		byte[] gpmBytesPerBlockArray = new byte[2];
		System.arraycopy(gpmAnswerPayload, 4, gpmBytesPerBlockArray, 0, 2);
		gpmBytesPerBlock = ByteUtils.byteArrayToInt(gpmBytesPerBlockArray);
		return true;
	}
	
	/**
	 * Erases the flash memory of the remote device and validates the received 
	 * erase response packet.
	 *
	 * @return {@code true} if there was no error erasing the remote module, 
	 * 		   {@code false} otherwise.
	 */
	public boolean eraseFlash() {
		errorMessage = null;
		byte[] payload = new byte[8];
		payload[0] = COMMAND_GPM_ERASE_REQUEST;
		payload[1] = 0x00; // Must be set to 0.
		System.arraycopy(ZERO_SHORT_VALUE, 0, payload, 2, 2); // Length (must be set to 0x00).
		System.arraycopy(ZERO_SHORT_VALUE, 0, payload, 4, 2); // Block range (must be set to 0x00). All blocks must be deleted.
		System.arraycopy(ZERO_SHORT_VALUE, 0, payload, 6, 2); // Reserved (must be set to 0x00).

		String errorExecution = null;
		errorExecution = sendGPMAPIPacket(new ExplicitAddressingPacket(1, 
				remoteXBeeDevice.get64bitAddress(), remoteXBeeDevice.get16bitAddress(), 
					ENDPOINT_DIGI_DEVICE, ENDPOINT_DIGI_DEVICE, CLUSTER_GPM, PROFILE_DIGI, 
					BROADCAST_RADIUS_MAXIMUM, TRANSMIT_OPTIONS_NONE, payload), timeout);
		if (errorExecution != null) {
			errorExecution = ERROR_SEND_PACKET_EXTENDED + errorExecution;
		} else {
			// Answer is not long enough.
			if (gpmAnswerPayload.length < 8)
				errorExecution = ERROR_SEND_PACKET_EXTENDED + ERROR_INVALID_ANSWER;
			// Response command is wrong.
			else if (gpmAnswerPayload[0] != COMMAND_GPM_ERASE_RESPONSE)
				errorExecution = ERROR_SEND_PACKET_EXTENDED + ERROR_INVALID_ANSWER;
			// Return value reported an error.
			else if ((gpmAnswerPayload[1] & 0x01)  == 0x01)
				errorExecution = ERROR_ERASE_ERROR_PROCESS;
		}
		
		if (errorExecution != null) {
			errorMessage = errorExecution;
			return false;
		}
		
		return true;
	}
	
	/**
	 * Writes a block of data to the remote device.
	 * <p>
	 * The write request is sent again until it succeeds or the given number 
	 * of attempts is exhausted.
	 * </p>
	 * 
	 * @param length Length to transfer.
	 * @param rangeBlock First block to write.
	 * @param data Data to write.
	 * @param retries Maximum number of attempts.
	 * 
	 * @return {@code true} if the data was successfully written in the remote 
	 * 		   module, {@code false} otherwise.
	 */
	public boolean writeData(int length, int rangeBlock, byte[] data, int retries) {
		errorMessage = null;
		// Only the low 16 bits of each value are sent. A length of 70000 (0x11170) goes out as
		// 0x1170, that is 4464.
		byte[] lengthArray = ByteUtils.shortToByteArray((short)length);
		byte[] rangeBlockArray = ByteUtils.shortToByteArray((short)rangeBlock);
		byte[] dataLengthArray = ByteUtils.shortToByteArray((short)data.length);
		// Header plus data. Bytes 6-7 carry data.length, which can differ from length.
		byte[] payload = new byte[8 + data.length];
		
		payload[0] = COMMAND_GPM_WRITE_REQUEST;
		payload[1] = 0x00; // Must be set to 0.
		System.arraycopy(lengthArray, 0, payload, 2, 2); // Length.
		System.arraycopy(rangeBlockArray, 0, payload, 4, 2); // First GPM block to write.
		System.arraycopy(dataLengthArray, 0, payload, 6, 2); // Length to write.
		for (int i = 0; i < data.length; i++)
			payload[8 + i] = data[i];

		// Built once and resent unchanged on every attempt, with the same frame ID.
		ExplicitAddressingPacket packet = new ExplicitAddressingPacket(1, 
				remoteXBeeDevice.get64bitAddress(), remoteXBeeDevice.get16bitAddress(), 
					ENDPOINT_DIGI_DEVICE, ENDPOINT_DIGI_DEVICE, CLUSTER_GPM, PROFILE_DIGI, 
					BROADCAST_RADIUS_MAXIMUM, TRANSMIT_OPTIONS_NONE, payload);
		String errorExecution = null;
		while (retries > 0) {
			errorExecution = sendGPMAPIPacket(packet, timeout);
			if (errorExecution != null) {
				errorExecution = ERROR_SEND_PACKET_EXTENDED + errorExecution;
			} else {
				// Answer is not long enough.
				if (gpmAnswerPayload.length < 8)
					errorExecution = ERROR_SEND_PACKET_EXTENDED + ERROR_INVALID_ANSWER;
				// Response command is wrong.
				else if (gpmAnswerPayload[0] != COMMAND_GPM_WRITE_RESPONSE)
					errorExecution = ERROR_SEND_PACKET_EXTENDED + ERROR_INVALID_ANSWER;
				// Return value reported an error.
				else if ((gpmAnswerPayload[1] & 0x01)  == 0x01)
					errorExecution = ERROR_WRITE_DATA_PROCESS;
			}
			
			if (errorExecution == null)
				break;
			// Each failed attempt costs one retry, whether it was a send failure or a rejected
			// answer. Only the last attempt's error is kept.
			retries--;
		}
		
		if (errorExecution != null) {
			errorMessage = errorExecution;
			return false;
		}
		
		return true;
	}
	
	/**
	 * Verifies the integrity of the flash image transferred to the remote 
	 * device. The image will not be installed.
	 * 
	 * @return {@code true} if the image integrity verification was successful, 
	 * 		   {@code false} otherwise.
	 */
	public boolean verifyFlashImage() {
		errorMessage = null;
		byte[] payload = new byte[8];
		payload[0] = COMMAND_GPM_VERIFY_REQUEST;
		payload[1] = 0x00; // Must be set to 0.
		System.arraycopy(ZERO_SHORT_VALUE, 0, payload, 2, 2); // Length (must be set to 0x00).
		System.arraycopy(ZERO_SHORT_VALUE, 0, payload, 4, 2); // Block range (must be set to 0x00). All blocks must be verified.
		System.arraycopy(ZERO_SHORT_VALUE, 0, payload, 6, 2); // Reserved (must be set to 0x00).

		String errorExecution = null;
		errorExecution = sendGPMAPIPacket(new ExplicitAddressingPacket(1, 
				remoteXBeeDevice.get64bitAddress(), remoteXBeeDevice.get16bitAddress(), 
					ENDPOINT_DIGI_DEVICE, ENDPOINT_DIGI_DEVICE, CLUSTER_GPM, PROFILE_DIGI, 
					BROADCAST_RADIUS_MAXIMUM, TRANSMIT_OPTIONS_NONE, payload), timeout);
		if (errorExecution != null) {
			errorExecution = ERROR_SEND_PACKET_EXTENDED + errorExecution;
		} else {
			// Answer is not long enough.
			if (gpmAnswerPayload.length < 8)
				errorExecution = ERROR_SEND_PACKET_EXTENDED + ERROR_INVALID_ANSWER;
			// Response command is wrong.
			else if (gpmAnswerPayload[0] != COMMAND_GPM_VERIFY_RESPONSE)
				errorExecution = ERROR_SEND_PACKET_EXTENDED + ERROR_INVALID_ANSWER;
			// Return value reported an error.
			else if ((gpmAnswerPayload[1] & 0x01)  == 0x01)
				errorExecution = ERROR_VERIFY_INSTALL_ERROR_PROCESS;
		}
		
		if (errorExecution != null) {
			errorMessage = errorExecution;
			return false;
		}
		
		return true;
	}
	
	/**
	 * Verifies the integrity of the flash image transferred to the remote 
	 * device and installs the image in the remote module.
	 * 
	 * @return {@code true} if the image integrity verification and the 
	 * 		   installation were successful, {@code false} otherwise.
	 */
	public boolean verifyAndInstallFlashImage() {
		errorMessage = null;
		byte[] payload = new byte[8];
		payload[0] = COMMAND_GPM_VERIFY_INSTALL_REQUEST;
		payload[1] = 0x00; // Must be set to 0.
		System.arraycopy(ZERO_SHORT_VALUE, 0, payload, 2, 2); // Length (must be set to 0x00).
		System.arraycopy(ZERO_SHORT_VALUE, 0, payload, 4, 2); // Block range (must be set to 0x00). All blocks must be verified.
		System.arraycopy(ZERO_SHORT_VALUE, 0, payload, 6, 2); // Reserved (must be set to 0x00).

		String errorExecution = null;
		errorExecution = sendGPMAPIPacket(new ExplicitAddressingPacket(1, 
				remoteXBeeDevice.get64bitAddress(), remoteXBeeDevice.get16bitAddress(), 
					ENDPOINT_DIGI_DEVICE, ENDPOINT_DIGI_DEVICE, CLUSTER_GPM, PROFILE_DIGI, 
					BROADCAST_RADIUS_MAXIMUM, TRANSMIT_OPTIONS_NONE, payload), timeout);
		if (errorExecution != null) {
			errorExecution = ERROR_SEND_PACKET_EXTENDED + errorExecution;
		} else {
			// Answer is not long enough.
			if (gpmAnswerPayload.length < 8)
				errorExecution = ERROR_SEND_PACKET_EXTENDED + ERROR_INVALID_ANSWER;
			// Response command is wrong.
			else if (gpmAnswerPayload[0] != COMMAND_GPM_VERIFY_INSTALL_RESPONSE)
				errorExecution = ERROR_SEND_PACKET_EXTENDED + ERROR_INVALID_ANSWER;
			// Return value reported an error.
			else if ((gpmAnswerPayload[1] & 0x01)  == 0x01)
				errorExecution = ERROR_VERIFY_INSTALL_ERROR_PROCESS;
		}
		
		if (errorExecution != null) {
			errorMessage = errorExecution;
			return false;
		}
		
		return true;
	}

	/**
	 * Sends an XBee API packet and waits for an answer. It adds a valid 
	 * {@code XBeePacketReceiveListener} with the purpose of analyzing the 
	 * responses.
	 * 
	 * @param packetToSend The packet to send.
	 * @param timeoutValue The timeout to wait in ms.
	 * @return {@code null} if there is no error, the error message otherwise.
	 */
	private String sendGPMAPIPacket(XBeePacket packetToSend, int timeoutValue) {

		String errorExecution = null;
		// Reset on every send so flags and payload from an earlier request can never satisfy this
		// one.
		gpmPacketSent = false;
		gpmPacketReceived = false;
		gpmTxFailed = false;
		gpmAnswerPayload = null;
		// Registered before sending so an answer that comes back quickly is not missed.
		localXBeeDevice.addPacketReceiveListener(GPMPacketReceiveListener);

		try {
			localXBeeDevice.sendXBeePacketAsync(packetToSend);
			synchronized (gpmLock) {
				try {
					// The flags below decide the result, not the way the wait ended, so an
					// interrupt or an early notify only changes how long this blocks. The wait is
					// the larger of the two timeouts: 1000 ms given and a 3000 ms default wait
					// 3000 ms.
					long deadline = System.currentTimeMillis() + Math.max(timeoutValue, 
							remoteXBeeDevice.getDefaultTimeout());
					long remaining;
					while (!gpmTxFailed && !(gpmPacketSent && gpmPacketReceived)
							&& (remaining = deadline - System.currentTimeMillis()) > 0)
						gpmLock.wait(remaining);
				} catch (InterruptedException e) { }
			}
			// A missing transmit status is reported before a missing answer, even when an answer
			// was already stored.
			if (!gpmPacketSent)
				errorExecution = ERROR_TX_STATUS;
			else if (!gpmPacketReceived)
				errorExecution = ERROR_RX_TIMEOUT;
		} catch (InvalidModeException e) {
			// The finally block still removes the listener on these early returns.
			return e.getMessage();
		} catch (XBeeException e) {
			return e.getMessage();
		} finally {
			localXBeeDevice.removePacketReceiveListener(GPMPacketReceiveListener);
		}
		
		return errorExecution;
	}

	/**
	 * The {@code XBeePacketReceiveListener} used to handle the received GPM 
	 * packets.
	 */
	private XBeePacketReceiveListener GPMPacketReceiveListener = new XBeePacketReceiveListener() {
		@Override
		public void packetReceived(XBeePacket receivedPacket) {
			if (receivedPacket instanceof TransmitStatusPacket) {
				if (((TransmitStatusPacket) receivedPacket).getDeliveryStatus() == XBeeTransmitStatus.SUCCESS) {
					gpmPacketSent = true;
					// The answer can arrive before the transmit status. Whichever of the two comes
					// second removes the listener and wakes the sender.
					if (gpmPacketReceived) {
						localXBeeDevice.removePacketReceiveListener(this);
						synchronized (gpmLock) {
							gpmLock.notify();
						}
					}
				} else {
					// A failed delivery status ends the wait at once and discards any answer
					// already stored, so sendGPMAPIPacket reports ERROR_TX_STATUS rather than a
					// success.
					localXBeeDevice.removePacketReceiveListener(this);
					if (gpmPacketReceived) {
						gpmPacketReceived = false;
						gpmAnswerPayload = null;
					}
					synchronized (gpmLock) {
						gpmTxFailed = true;
						gpmLock.notify();
					}
				}
			} else if (receivedPacket instanceof ExplicitRxIndicatorPacket) {
				// Only the first matching answer per request is kept. Later ones are ignored until
				// the next send resets the flag.
				if (gpmPacketReceived)
					return;
				
				ExplicitRxIndicatorPacket rxPacket = (ExplicitRxIndicatorPacket)receivedPacket;
				// The packet must come from the remote device.
				if (!rxPacket.get64bitSourceAddress().equals(remoteXBeeDevice.get64bitAddress()))
					return;
				// Profile ID must be Digi's.
				if (!Arrays.equals(rxPacket.getProfileID(), PROFILE_DIGI))
					return;
				// Cluster must be GPM.
				if (!Arrays.equals(rxPacket.getClusterID(), CLUSTER_GPM))
					return;
				// Source and destination endpoints must be Digi Devices.
				if (rxPacket.getSourceEndpoint() != ENDPOINT_DIGI_DEVICE)
					return;
				if (rxPacket.getDestinationEndpoint() != ENDPOINT_DIGI_DEVICE)
					return;
				// Stored before the flag is raised. Callers read the payload only when the flag is
				// set.
				gpmAnswerPayload = rxPacket.getReceivedData();
				gpmPacketReceived = true;
				
				// If the transmit status has not come yet, the status branch does the notify when
				// it arrives.
				if (gpmPacketSent) {
					// Finish the GPM process.
					localXBeeDevice.removePacketReceiveListener(this);
					synchronized (gpmLock) {
						gpmLock.notify();
					}
				}
			}
		}
	};
	
	/**
	 * Returns the error message.
	 * 
	 * @return The error message.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
	
	
	/**
	 * Returns the GPM blocks value got from the last Get platform info command.
	 * 
	 * @return The GPM blocks value.
	 */
	public int getGPMBlocks() {
		return gpmBlocks;
	}
	
	/**
	 * Returns the GPM bytes per block value got from the last Get platform info 
	 * command.
	 * 
	 * @return The GPM bytes per block value.
	 */
	public int getGPMBytesPerBlock() {
		return gpmBytesPerBlock;
	}
	
	/**
	 * Sets the binary file path to be upgraded.
	 * 
	 * @param binaryFilePath The binary file path.
	 */
	public void setBinaryFilePath(String binaryFilePath) {
		this.binaryFilePath = binaryFilePath;
	}
	
	/**
	 * Retrieves the binary file path used for the firmware upgrade.
	 * 
	 * @return The binary file path.
	 */
	public String getBinaryFilePath() {
		return binaryFilePath;
	}
}
