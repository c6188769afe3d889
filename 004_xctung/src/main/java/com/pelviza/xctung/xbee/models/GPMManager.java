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
 * GPM protocol manager, which encapsulates the features of the GPM protocol.
 *
 */
public class GPMManager {

	// Constants.
	private static final byte COMMAND_GPM_INFO_REQUEST = 0x00;
	private static final byte COMMAND_GPM_INFO_RESPONSE = (byte)0x80;
	private static final byte COMMAND_GPM_ERASE_REQUEST = 0x01;
	private static final byte COMMAND_GPM_ERASE_RESPONSE = (byte)0x81;
	private static final byte COMMAND_GPM_WRITE_REQUEST = 0x02;
	private static final byte COMMAND_GPM_WRITE_RESPONSE = (byte)0x82;
	private static final byte COMMAND_GPM_VERIFY_REQUEST = 0x05;
	private static final byte COMMAND_GPM_VERIFY_RESPONSE = (byte)0x85;
	private static final byte COMMAND_GPM_VERIFY_INSTALL_REQUEST = 0x06;
	private static final byte COMMAND_GPM_VERIFY_INSTALL_RESPONSE = (byte)0x86;

	private static final int ENDPOINT_DIGI_DEVICE = 0xE6;
	private static final int BROADCAST_RADIUS_MAXIMUM = 0x00;
	private static final int TRANSMIT_OPTIONS_NONE = 0x00;

	private static final byte[] ZERO_SHORT_VALUE = new byte[] {(byte) 0x00, (byte)0x00};

	private static final byte[] CLUSTER_GPM = {(byte) 0x00, (byte)0x23};
	private static final byte[] PROFILE_DIGI = {(byte) 0xC1, (byte)0x05};

	// Variables.
	private XBeeDevice localXBeeDevice;
	private XBeeDevice remoteXBeeDevice;

	private int timeout;

	private Object gpmLock = new Object();

	/**
	 * These are shared between sendGPMAPIPacket and the receive listener. The listener sets them
	 * from its callback and the sender reads them after its wait. Every request resets them, so an
	 * instance can carry only one request at a time.
	 */
	private boolean gpmPacketSent;
	private boolean gpmPacketReceived;
	private boolean gpmTxFailed;
	private byte[] gpmAnswerPayload;

	/**
	 * Both stay zero until getPlatformInfo succeeds, and a failed call leaves the previous values.
	 */
	private int gpmBlocks;
	private int gpmBytesPerBlock;

	// Variables for error handling.
	public static final String ERROR_TX_STATUS = "Transmit status was not received.";
	public static final String ERROR_RX_TIMEOUT = "Timeout waiting for GPM response.";
	public static final String ERROR_SEND_PACKET_EXTENDED = "Could not send GPM packet > ";
	public static final String ERROR_INVALID_ANSWER = "Invalid GPM packet answer";
	public static final String ERROR_ERASE_ERROR_PROCESS = "An error occurred in the erase process.";
	public static final String ERROR_WRITE_DATA_PROCESS = "An error occurred writing data in the radio module.";
	public static final String ERROR_VERIFY_INSTALL_ERROR_PROCESS = "Image transferred in the remote device is not valid.";
	public static final String ERROR_PLATFORM_INFO_ERROR_PROCESS = "An error occurred getting the platform information.";
	/**
	 * Reset to null at the start of every public operation, so it only describes the latest call.
	 */
	private String errorMessage = null;

	/**
	 * Class constructor. Instantiates a new {@code 'GPMManager'} object with 
	 * the provided parameters.
	 * 
	 * @param localXBeeDevice The XBee device connected to the PC.
	 * @param remoteXBeeDevice The XBee device to which the firmware will be uploaded.
	 * @param timeout Timeout to wait a confirmation.
	 * 
	 */
	public GPMManager(XBeeDevice localXBeeDevice, XBeeDevice remoteXBeeDevice, int timeout) {
		this.localXBeeDevice = localXBeeDevice;
		this.remoteXBeeDevice = remoteXBeeDevice;
		this.timeout = timeout;
	}

	/**
	 * Gets the platform information.
	 * <ul>
	 * 	<li>{@code totalBlocks}: Number of blocks.</li>
	 * 	<li>{@code 'blockSize'}: Bytes per block.</li>
	 * </ul>
	 *
	 * @return {@code true} if the platform information was sent with success, 
	 * {@code false} otherwise.
	 */
	public boolean getPlatformInfo() {
		errorMessage = null;

		// Prepare the initial information packet fields.
		byte[] data = new byte[8];
		// Every request starts with the same 8-byte header: command, options, then three 16-bit
		// fields. This request leaves all three at zero.
		data[0] = COMMAND_GPM_INFO_REQUEST; // Operation type.
		data[1] = 0x00; // Options fields.
		System.arraycopy(ZERO_SHORT_VALUE, 0, data, 2, 2); // Starting block.
		System.arraycopy(ZERO_SHORT_VALUE, 0, data, 4, 2); // Number of blocks.
		System.arraycopy(ZERO_SHORT_VALUE, 0, data, 6, 2); // 'index'.

		String error = null;
		// Every request uses frame ID 1, and the listener takes any transmit status without
		// matching it against this ID.
		ExplicitAddressingPacket packet = new ExplicitAddressingPacket(1,
				remoteXBeeDevice.get64bitAddress(), remoteXBeeDevice.get16bitAddress(),
				ENDPOINT_DIGI_DEVICE, ENDPOINT_DIGI_DEVICE, CLUSTER_GPM, PROFILE_DIGI,
				BROADCAST_RADIUS_MAXIMUM, TRANSMIT_OPTIONS_NONE, data);

		// Send packet and get answer.
		error = sendGPMAPIPacket(packet, timeout);
		// Transport and timeout errors get the send prefix. An answer is rejected if it is shorter
		// than the 8-byte header or if its command is not the matching response, which is the
		// request code with the high bit set (0x00 becomes 0x80). Bit 0 of its options byte
		// reports a failure on the device.
		if (error != null)
			error = ERROR_SEND_PACKET_EXTENDED + error;
		else {
			// Check packet answer.
			if (gpmAnswerPayload.length < 8)
				error = ERROR_SEND_PACKET_EXTENDED + ERROR_INVALID_ANSWER;
			else if (gpmAnswerPayload[0] != COMMAND_GPM_INFO_RESPONSE)
				error = ERROR_SEND_PACKET_EXTENDED + ERROR_INVALID_ANSWER;
			else if ((gpmAnswerPayload[1] & 0x01) == 0x01)
				error = ERROR_PLATFORM_INFO_ERROR_PROCESS;
		}

		// In case of error return false.
		if (error != null) {
			errorMessage = error;
			return false;
		}

		// Otherwise update the block attributes.
		byte[] numBlocksBytes = new byte[2];
		// Bytes 2-3 of the answer hold the block count and bytes 4-5 the bytes per block.
		System.arraycopy(gpmAnswerPayload, 2, numBlocksBytes, 0, 2);
		gpmBlocks = ByteUtils.byteArrayToInt(numBlocksBytes);

		byte[] bytesBlockBytes = new byte[2];
		System.arraycopy(gpmAnswerPayload, 4, bytesBlockBytes, 0, 2);
		gpmBytesPerBlock = ByteUtils.byteArrayToInt(bytesBlockBytes);

		return true;
	}

	/**
	 * Erases the flash memory in the remote device.
	 *
	 * @return {@code true} if the flash memory was erased successfully, 
	 * {@code false} otherwise.
	 */
	public boolean eraseFlash() {
		errorMessage = null;

		// Prepare the erase packet fields.
		byte[] data = new byte[8];
		data[0] = COMMAND_GPM_ERASE_REQUEST; // Operation type.
		data[1] = 0x00; // Options field.
		System.arraycopy(ZERO_SHORT_VALUE, 0, data, 2, 2); // Starting block.
		System.arraycopy(ZERO_SHORT_VALUE, 0, data, 4, 2); // Number of blocks.
		System.arraycopy(ZERO_SHORT_VALUE, 0, data, 6, 2); // 'index'.

		String error = null;
		ExplicitAddressingPacket packet = new ExplicitAddressingPacket(1,
				remoteXBeeDevice.get64bitAddress(), remoteXBeeDevice.get16bitAddress(),
				ENDPOINT_DIGI_DEVICE, ENDPOINT_DIGI_DEVICE, CLUSTER_GPM, PROFILE_DIGI,
				BROADCAST_RADIUS_MAXIMUM, TRANSMIT_OPTIONS_NONE, data);

		// Send packet and get answer.
		error = sendGPMAPIPacket(packet, timeout);
		if (error != null)
			error = ERROR_SEND_PACKET_EXTENDED + error;
		else {
			// Check packet answer.
			if (gpmAnswerPayload.length < 8)
				error = ERROR_SEND_PACKET_EXTENDED + ERROR_INVALID_ANSWER;
			else if (gpmAnswerPayload[0] != COMMAND_GPM_ERASE_RESPONSE)
				error = ERROR_SEND_PACKET_EXTENDED + ERROR_INVALID_ANSWER;
			else if ((gpmAnswerPayload[1] & 0x01) == 0x01)
				error = ERROR_ERASE_ERROR_PROCESS;
		}

		// In case of error return false.
		if (error != null) {
			errorMessage = error;
			return false;
		}

		// Otherwise, return true.
		return true;
	}

	/**
	 * Writes the given data into the flash memory in the remote device.
	 *
	 * @param address The address of the block to write.
	 * @param offset The offset within the block to write.
	 * @param data The data to write.
	 * @param retries The number of retries if the response is an error.
	 *
	 * @return {@code true} if the flash memory was written successfully, 
	 * {@code false} otherwise.
	 */
	public boolean writeData(int address, int offset, byte[] data, int retries) {
		errorMessage = null;

		// Prepare the addresses.
		byte[] writeAddress = ByteUtils.shortToByteArray((short) address);
		byte[] writeOffset = ByteUtils.shortToByteArray((short) offset);
		byte[] writeSize = ByteUtils.shortToByteArray((short) data.length);

		// The frame is the 8-byte header followed by the payload, so 64 data bytes give a 72-byte
		// frame.
		byte[] writeData = new byte[8 + data.length];
		writeData[0] = COMMAND_GPM_WRITE_REQUEST; // Operation type.
		writeData[1] = 0x00; // Options field.
		System.arraycopy(writeAddress, 0, writeData, 2, 2); // Starting block.
		System.arraycopy(writeOffset, 0, writeData, 4, 2); // Offset within the block.
		System.arraycopy(writeSize, 0, writeData, 6, 2); // Write length.
		for (int i = 0; i < data.length; i++)
			writeData[i + 8] = data[i];

		String error = null;
		ExplicitAddressingPacket packet = new ExplicitAddressingPacket(1,
				remoteXBeeDevice.get64bitAddress(), remoteXBeeDevice.get16bitAddress(),
				ENDPOINT_DIGI_DEVICE, ENDPOINT_DIGI_DEVICE, CLUSTER_GPM, PROFILE_DIGI,
				BROADCAST_RADIUS_MAXIMUM, TRANSMIT_OPTIONS_NONE, writeData);

		// Send packet and get answer.
		while (retries > 0) {
			// retries is the total number of attempts. The same packet is resent after each
			// failure, including a rejected answer or a device error flag.
			error = sendGPMAPIPacket(packet, timeout);
			if (error != null)
				error = ERROR_SEND_PACKET_EXTENDED + error;
			else {
				// Check packet answer.
				if (gpmAnswerPayload.length < 8)
					error = ERROR_SEND_PACKET_EXTENDED + ERROR_INVALID_ANSWER;
				else if (gpmAnswerPayload[0] != COMMAND_GPM_WRITE_RESPONSE)
					error = ERROR_SEND_PACKET_EXTENDED + ERROR_INVALID_ANSWER;
				else if ((gpmAnswerPayload[1] & 0x01) == 0x01)
					error = ERROR_WRITE_DATA_PROCESS;
			}

			// Stop retrying on success.
			if (error == null)
				break;
			else
				retries--;
		}
		// Only the error from the last attempt is reported.
		if (error != null) {
			errorMessage = error;
			return false;
		}

		// Data was written successfully, return true.
		return true;
	}

	/**
	 * Verifies the image integrity in the remote device.
	 *
	 * @return {@code true} if the flash image was verified successfully, 
	 * {@code false} otherwise.
	 */
	public boolean verifyFlashImage() {
		errorMessage = null;

		// Prepare the verify image packet fields.
		byte[] data = new byte[8];
		data[0] = COMMAND_GPM_VERIFY_REQUEST; // Operation type.
		data[1] = 0x00; // Options field.
		System.arraycopy(ZERO_SHORT_VALUE, 0, data, 2, 2); // Starting block.
		System.arraycopy(ZERO_SHORT_VALUE, 0, data, 4, 2); // Number of blocks.
		System.arraycopy(ZERO_SHORT_VALUE, 0, data, 6, 2); // 'index'.

		String error = null;
		ExplicitAddressingPacket packet = new ExplicitAddressingPacket(1,
				remoteXBeeDevice.get64bitAddress(), remoteXBeeDevice.get16bitAddress(),
				ENDPOINT_DIGI_DEVICE, ENDPOINT_DIGI_DEVICE, CLUSTER_GPM, PROFILE_DIGI,
				BROADCAST_RADIUS_MAXIMUM, TRANSMIT_OPTIONS_NONE, data);

		// Send packet and get answer.
		error = sendGPMAPIPacket(packet, timeout);
		if (error != null)
			error = ERROR_SEND_PACKET_EXTENDED + error;
		else {
			// Check packet answer.
			if (gpmAnswerPayload.length < 8)
				error = ERROR_SEND_PACKET_EXTENDED + ERROR_INVALID_ANSWER;
			else if (gpmAnswerPayload[0] != COMMAND_GPM_VERIFY_RESPONSE)
				error = ERROR_SEND_PACKET_EXTENDED + ERROR_INVALID_ANSWER;
			else if ((gpmAnswerPayload[1] & 0x01) == 0x01)
				error = ERROR_VERIFY_INSTALL_ERROR_PROCESS;
		}

		// In case of error return false.
		if (error != null) {
			errorMessage = error;
			return false;
		}

		// Otherwise, return true.
		return true;
	}

	/**
	 * Verifies and installs the image in the remote device.
	 *
	 * @return {@code true} if the flash image was verified and installed successfully, 
	 * {@code false} otherwise.
	 */
	public boolean verifyAndInstallFlashImage() {
		errorMessage = null;

		// Prepare the verify and install image packet fields.
		byte[] data = new byte[8];
		data[0] = COMMAND_GPM_VERIFY_INSTALL_REQUEST; // Operation type.
		data[1] = 0x00; // Options field.
		System.arraycopy(ZERO_SHORT_VALUE, 0, data, 2, 2); // Starting block.
		System.arraycopy(ZERO_SHORT_VALUE, 0, data, 4, 2); // Number of blocks.
		System.arraycopy(ZERO_SHORT_VALUE, 0, data, 6, 2); // 'index'.

		String error = null;
		ExplicitAddressingPacket packet = new ExplicitAddressingPacket(1,
				remoteXBeeDevice.get64bitAddress(), remoteXBeeDevice.get16bitAddress(),
				ENDPOINT_DIGI_DEVICE, ENDPOINT_DIGI_DEVICE, CLUSTER_GPM, PROFILE_DIGI,
				BROADCAST_RADIUS_MAXIMUM, TRANSMIT_OPTIONS_NONE, data);

		// Send packet and get answer.
		error = sendGPMAPIPacket(packet, timeout);
		if (error != null)
			error = ERROR_SEND_PACKET_EXTENDED + error;
		else {
			// Check packet answer.
			if (gpmAnswerPayload.length < 8)
				error = ERROR_SEND_PACKET_EXTENDED + ERROR_INVALID_ANSWER;
			else if (gpmAnswerPayload[0] != COMMAND_GPM_VERIFY_INSTALL_RESPONSE)
				error = ERROR_SEND_PACKET_EXTENDED + ERROR_INVALID_ANSWER;
			else if ((gpmAnswerPayload[1] & 0x01) == 0x01)
				error = ERROR_VERIFY_INSTALL_ERROR_PROCESS;
		}

		// In case of error return false.
		if (error != null) {
			errorMessage = error;
			return false;
		}

		// Otherwise, return true.
		return true;
	}

	/**
	 * Sends the GPM packet and waits for the response till the timeout expires.
	 * 
	 * @param packet The GPM packet to send.
	 * @param timeoutMs The maximum time to wait.
	 * 
	 * @return {@code null} if the packet was sent successfully, the error 
	 * otherwise.
	 */
	private String sendGPMAPIPacket(XBeePacket packet, int timeoutMs) {
		// Cleared before the listener is registered, so a status or answer from an earlier request
		// cannot satisfy this one.
		gpmPacketSent = false;
		gpmPacketReceived = false;
		gpmTxFailed = false;
		gpmAnswerPayload = null;

		String error = null;
		// Registered before sending, so a status or answer that arrives quickly is not missed.
		localXBeeDevice.addPacketReceiveListener(GPMPacketReceiveListener);
		try {
			// Send packet.
			localXBeeDevice.sendXBeePacketAsync(packet);

			// Wait timeout.
			synchronized (gpmLock) {
				try {
					// Waits until the flags say done, for at least the remote device's default timeout. The listener
					// notifies only when both the transmit status and the answer have arrived, or
					// when delivery fails. An interrupt just ends the wait, and the flags decide
					// the result.
					long deadline = System.currentTimeMillis() + Math.max(timeoutMs, remoteXBeeDevice.getDefaultTimeout());
					long remaining;
					while (!gpmTxFailed && !(gpmPacketSent && gpmPacketReceived)
							&& (remaining = deadline - System.currentTimeMillis()) > 0)
						gpmLock.wait(remaining);
				} catch (InterruptedException e) {}
			}

			// The transmit status is checked first, so a failed or missing status is reported even
			// if an answer was stored.
			if (!gpmPacketSent)
				error = ERROR_TX_STATUS;
			else if (!gpmPacketReceived)
				error = ERROR_RX_TIMEOUT;
		} catch (InvalidModeException e) {
			error = e.getMessage();
		} catch (XBeeException e) {
			error = e.getMessage();
		} finally {
			localXBeeDevice.removePacketReceiveListener(GPMPacketReceiveListener);
		}
		return error;
	}

	/**
	 * XBee packet received listener.
	 */
	private XBeePacketReceiveListener GPMPacketReceiveListener = new XBeePacketReceiveListener() {

		@Override
		public void packetReceived(XBeePacket receivedPacket) {
			if (receivedPacket instanceof TransmitStatusPacket) {
				// The status and the answer may arrive in either order. Whichever comes second
				// removes the listener and wakes the sender.
				if (((TransmitStatusPacket)receivedPacket).getDeliveryStatus() == XBeeTransmitStatus.SUCCESS) {
					gpmPacketSent = true;
					if (gpmPacketReceived) {
						localXBeeDevice.removePacketReceiveListener(this);
						synchronized (gpmLock) {
							gpmLock.notify();
						}
					}
				} else {
					// A failed delivery ends the wait at once and discards any answer already
					// stored, so the sender reports ERROR_TX_STATUS.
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
				// The first matching answer is kept, and later ones are ignored until the next
				// request resets the flags.
				if (gpmPacketReceived) return;
				ExplicitRxIndicatorPacket expPacket = (ExplicitRxIndicatorPacket)receivedPacket;
				// Only answers from the remote's 64-bit address, on the same profile, cluster and
				// endpoints as the request, are accepted. Other traffic seen by the listener is
				// ignored.
				if (expPacket.get64bitSourceAddress().equals(remoteXBeeDevice.get64bitAddress()) &&
						Arrays.equals(expPacket.getProfileID(), PROFILE_DIGI) &&
						Arrays.equals(expPacket.getClusterID(), CLUSTER_GPM) &&
						expPacket.getSourceEndpoint() == ENDPOINT_DIGI_DEVICE &&
						expPacket.getDestinationEndpoint() == ENDPOINT_DIGI_DEVICE) {
					gpmAnswerPayload = expPacket.getReceivedData();
					gpmPacketReceived = true;
					if (gpmPacketSent) {
						localXBeeDevice.removePacketReceiveListener(this);
						synchronized (gpmLock) {
							gpmLock.notify();
						}
					}
				}
			}
		}
	};

	/**
	 * Returns the GPM error message.
	 * 
	 * @return the GPM error message, {@code null} if no error was received.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Returns the number of blocks obtained with the getPlatformInfo function.
	 * 
	 * @return the Number of blocks. 
	 */
	public int getGPMBlocks() {
		return gpmBlocks;
	}
	
	/**
	 * Returns the number of bytes per block obtained with the getPlatformInfo function.
	 * 
	 * @return Bytes per block.
	 */
	public int getGPMBytesPerBlock() {
		return gpmBytesPerBlock;
	}
}
