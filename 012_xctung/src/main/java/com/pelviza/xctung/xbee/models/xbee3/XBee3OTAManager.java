package com.pelviza.xctung.xbee.models.xbee3;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.models.ATCommand;
import com.pelviza.xbee.models.ATCommandResponse;
import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xbee.models.HardwareVersion;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.models.XBeeTransmitStatus;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.packet.common.ExplicitAddressingPacket;
import com.pelviza.xbee.packet.common.ExplicitRxIndicatorPacket;
import com.pelviza.xbee.packet.common.TransmitStatusPacket;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.utils.ParsingUtils;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.models.OTAFile;
import com.pelviza.xctung.xbee.models.serial.Baudrate;
import com.pelviza.xctung.xbee.models.xbee3.firmware.XBee3OTAStatusEnum;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;

import java.util.Arrays;

public class XBee3OTAManager {
	
	// Constants.
	private static final String PARAMETER_AO = "AO";
	private static final String PARAMETER_BD = "BD";
	private static final String PARAMETER_RR = "RR";
	private static final String PARAMETER_MY = "MY";
	private static final String PARAMETER_VH = "VH";

	private static final String ERROR_TX_STATUS = "Transmit status was not received.";
	private static final String ERROR_RX_TIMEOUT = "Timeout waiting for 'Query Next Image Response'.";
	private static final String ERROR_SEND_IMG_NOTIFY_EXTENDED = "Could not send 'Image Notify' packet > ";
	private static final String ERROR_SEND_QUERY_NEXT_IMG = "Could not send 'Query Next Image Response' packet.";
	private static final String ERROR_SEND_QUERY_NEXT_IMG_EXTENDED = "Could not send 'Query Next Image Response' packet. > ";
	private static final String ERROR_SEND_BLOCK = "Could not send firmware block with offset '%s'.";
	private static final String ERROR_SEND_BLOCK_EXTENDED = "Could not send firmware block with offset '%s'. > ";	
	private static final String ERROR_SEND_UPGRADE_END = "Could not send 'Upgrade End Response'.";
	private static final String ERROR_SEND_UPGRADE_END_EXTENDED = "Could not send 'Upgrade End Response'. > ";
	private static final String ERROR_INVALID_OTA_IMAGE = "OTA file verification error: ";
	
	public static final String DEFAULT_RESPONSE_UNKNOWN_ERROR = "Unknown Error";

	public static final String ZB_LIMIT_FULL_OTA = "100A";

	public static final String RAW802_LIMIT_FULL_OTA = "200A";

	public static final String DM_LIMIT_FULL_OTA = "300A";

	public static final int ENDPOINT_DATA = 0xE8;
	
	private static final int BROADCAST_RADIUS_MAXIMUM = 0;
	// helper constants
	private static final int DAYS_1970_TO_2000 = 10957;
	private static final int SECONDS_1970_TO_2000 = 946684800;
	
	private static final int SEND_BLOCK_RETRIES = 3;
	private static final int DEFAULT_SEQUENCE_NUMBER = 1;
	private static final int DEFAULT_QUERY_JITTER = 100;
	
	// OTA dual cluster id definitions
	public final static byte[] PROFILE_DIGI = new byte[]{(byte)0xC1, (byte)0x05};
	/** Cluster id for the OTA upgrade cluster */
	public final static byte[] CLUSTER_ID= new byte[]{(byte) 0x00, (byte)0x19};;

	// Constants to create explicit packets for MESH parameter configuration.
	private static final int RR_COMMAND_VALUE_6 = 6;

	private static final String DM3_ERROR_UPGRADE_FW = "3004";
	private static final String ZB3_ERROR_UPGRADE_FW = "1009";
	
	private static final int PAYLOAD_DECREMENT = 1;

	private XBeeDevice localXBeeDevice;
	private XBeeDevice remoteXBeeDevice;
	private Object otaLock = new Object();
	
	private boolean imgNotifyPacketSent = false;
	private boolean imgReqReceived = false;
	
	private int queryNextImageSequenceNumber;
	
	private boolean updateBaudRate = false;

	private String targetFwVersion;
	private String oldAOValue;
	private String oldBDValue;
	private String oldRRValue;
	private String oldMYValue;
	private OTAFile otaFile;
	private int timeout;
	private int supportedBlockSize = -1;
	private boolean isOldOTAProcess = false;
	private boolean isOldOTAFormat = false;
	private int oldBaudRate;
	
	private IOperationProgressListener listener;

	private String errorMessage = null;
	
	/**
	 * Instantiates a new OTA manager for XBee3 devices.
	 *
	 * @param localXBeeDevice
	 *            XBee device to perform the OTA process.
	 * @param remoteXBeeDevice
	 *            Remote XBee device to get the local device and the data for the
	 *            OTA Update.
	 * @param targetFwVersion
	 *            Firmware version the local device to which the remote device
	 *            will update.
	 * @param otaFilePath
	 *            The path of the OTA firmware
	 * @param timeout
	 *            Timeout for the sending tasks in the OTA process.
	 * @param listener
	 *            to listen the event that occur when progressing the update.
	 */
	public XBee3OTAManager(XBeeDevice localXBeeDevice, XBeeDevice remoteXBeeDevice, String targetFwVersion,
			String otaFilePath, int timeout, IOperationProgressListener listener) {
		this.localXBeeDevice = localXBeeDevice;
		this.remoteXBeeDevice = remoteXBeeDevice;
		this.targetFwVersion = targetFwVersion;
		this.otaFile = new OTAFile(otaFilePath);
		this.timeout = timeout;
		this.listener = listener;
	}

	public boolean verifyOTAFile() throws ParsingException {
		// First clear existing error.
		clearErrorMessage();

		// Get the OTA Type process we are going to launch.
		prepareOTAProcess();

		// Get the information required from the OTA file.
		try {
			// parseFile depends on isOldOTAFormat, so prepareOTAProcess must run first. It also
			// sets isOldOTAProcess, which getImageBlock uses for every block later.
			this.otaFile.parseFile(this.isOldOTAFormat);
		} catch (ParsingException e) {
			this.errorMessage = ERROR_INVALID_OTA_IMAGE + e.getMessage();
			return false;
		}
		return true;
	}

	/**
	 * Prepares the OTA process, checks if is an old OTA process or a new one.
	 */
	private void prepareOTAProcess() {
		// Firmware version strings are read as hex. A null or non-hex version throws
		// NumberFormatException, and verifyOTAFile does not catch that.
		this.isOldOTAProcess = isOldOTAProcess(Integer.parseInt(remoteXBeeDevice.getFirmwareVersion(), 16),
				remoteXBeeDevice.getHardwareVersion().getValue());

		// Old format means the target is below the protocol's limit, e.g. "1009" (4105) < 0x100A
		// (4106). Protocols without a limit return -1, so they are never old. With no target
		// version the previous flag value stays.
		if (targetFwVersion != null)
			this.isOldOTAFormat = (Integer.parseInt(targetFwVersion, 16) < getLimitOTAFwVersion(remoteXBeeDevice.getXBeeProtocol()));
	}

	/**
	 * Saves locally the AO parameter value of the
	 * connected remote XBee to update.
	 *
	 * @return {@code true} if the parameter was successfully saved, {@code false}
	 *         if there was any error.
	 */
	public boolean saveAOFromLocal() {
		clearErrorMessage();
		try {
			this.oldAOValue = XBeeConfiguration.readParameter(localXBeeDevice, PARAMETER_AO, listener);
		} catch (XBeeException e) {
			this.errorMessage = e.getMessage();
			return false;
		}
		return true;
	}

	/**
	 * Sets the AO parameter to '1' to be able to receive the Explicit packages.
	 *
	 * @return {@code true} if the parameter was successfully set, {@code false} if
	 *         there was any error.
	 */
	public boolean setAOParameter() {
		// If saveAOFromLocal never succeeded there is no value to restore, so AO is left untouched
		// here and in restoreAOParameter.
		if (oldAOValue == null)
			return true;

		clearErrorMessage();

		try {
			ATCommandStatus status = XBeeConfiguration.setParameter(localXBeeDevice, PARAMETER_AO, "1", listener);
			if (!status.equals(ATCommandStatus.OK)) {
				this.errorMessage = status.getDescription();
				return false;
			}
		} catch (XBeeException e) {
			this.errorMessage = e.getMessage();
			return false;
		}
		return true;
	}

	/**
	 * Restores the previous AO parameter value.
	 *
	 * @return {@code true} if the parameter was successfully restored, {@code false}
	 *         if there was any error.
	 */
	public boolean restoreAOParameter() {
		if (oldAOValue == null)
			return true;

		clearErrorMessage();

		try {
			ATCommandStatus status = XBeeConfiguration.setParameter(localXBeeDevice, PARAMETER_AO, oldAOValue,
					listener);
			if (!status.equals(ATCommandStatus.OK)) {
				this.errorMessage = status.getDescription();
				return false;
			}
		} catch (XBeeException e) {
			this.errorMessage = e.getMessage();
			return false;
		}
		return true;
	}


	/**
	 * Saves the BD parameter value of the local XBee device,
	 * 
	 * @return {@code true} if the parameter was successfully readed, {@code false}
	 *         if there was any error.
	 */
	public boolean saveBDFromLocal() {
		clearErrorMessage();
		try {
			this.oldBDValue = XBeeConfiguration.readParameter(localXBeeDevice, PARAMETER_BD, listener);
			// oldBaudRate is the host port speed. It is recorded only for serial interfaces and is
			// needed by restoreBDParameter, so this must run before setBDParameter.
			if(localXBeeDevice.getXBeeInterface() instanceof AbstractXBeeSerialPort) {
				oldBaudRate = ((AbstractXBeeSerialPort)localXBeeDevice.getXBeeInterface()).getPortParameters().baudrate;
			}
		} catch (XBeeException e) {
			this.errorMessage = e.getMessage();
			return false;
		}
		return true;
	}
	
	/**
	 * Sets the BD parameter to the highest possible value for the local XBee Device to update.
	 *
	 * @return {@code true} if the parameter was successfully set, {@code false} if
	 *         there was any error.
	 */
	public boolean setBDParameter() {
		updateBaudRate = false;
		clearErrorMessage();
		
		if(!(localXBeeDevice.getXBeeInterface() instanceof AbstractXBeeSerialPort)) {
			return true;
		}
		
		int rate = 0;
		// The baud rate is raised only on a serial interface running below 230400. updateBaudRate
		// is set before the write is tried, so restoreBDParameter writes oldBDValue back even if
		// this method then fails.
		if(((AbstractXBeeSerialPort)localXBeeDevice.getXBeeInterface()).getPortParameters().baudrate < Baudrate.BD_230400.getValue()) {
			updateBaudRate = true;
			
			rate = Baudrate.BD_230400.getValue();
			try {
				ATCommandStatus status = XBeeConfiguration.setParameter(localXBeeDevice, PARAMETER_BD, Integer.toHexString(Baudrate.BD_230400.getIndex()),
						listener);
				if (!status.equals(ATCommandStatus.OK)) {
					// If the device rejects 230400, 115200 is tried. rate must follow whichever
					// value the device accepted.
					rate = Baudrate.BD_115200.getValue();
					
					status = XBeeConfiguration.setParameter(localXBeeDevice, PARAMETER_BD, Integer.toHexString(Baudrate.BD_115200.getIndex()),
							listener);
					
					if (!status.equals(ATCommandStatus.OK)) {
						this.errorMessage = status.getDescription();
						return false;
					}
				}
				
				// The host port is switched only after the device has accepted the new rate, so
				// both ends match for the next frames.
				AbstractXBeeSerialPort sp = (AbstractXBeeSerialPort) localXBeeDevice.getXBeeInterface();
				XBeeSerialPortParameters params = sp.getPortParameters();
				params.baudrate = rate;
				sp.setPortParameters(params);
				
				
			} catch (XBeeException e) {
				this.errorMessage = e.getMessage();
				return false;
			}
		}
		
		return true;
	}
	

	/**
	 * Saves locally the RR parameter value of the local XBee device.
	 *
	 * @return {@code true} if the parameter was successfully saved, {@code false}
	 *         if there was any error.
	 */
	public boolean saveRRFromLocal() {
		clearErrorMessage();
		try {
			this.oldRRValue = XBeeConfiguration.readParameter(localXBeeDevice, PARAMETER_RR, listener);
		} catch (XBeeException e) {
			this.errorMessage = e.getMessage();
			return false;
		}
		return true;
	}

	/**
	 * Set the RR parameter of the local XBee device. It sets the RR to 6.
	 *
	 * @return {@code true} if the parameter was successfully set, {@code false} if
	 *         there was any error.
	 */
	public boolean setRRParameter() {
		clearErrorMessage();
		try {
			ATCommandStatus status = XBeeConfiguration.setParameter(localXBeeDevice, PARAMETER_RR,
					String.valueOf(RR_COMMAND_VALUE_6), listener);
			if (!status.equals(ATCommandStatus.OK)) {
				this.errorMessage = status.getDescription();
				return false;
			}
		} catch (XBeeException e) {
			this.errorMessage = e.getMessage();
			return false;
		}
		return true;
	}

	/**
	 * Restore the RR parameter of the local XBee device.
	 *
	 * @return {@code true} if the parameter was successfully set, {@code false} if
	 *         there was any error.
	 */
	public boolean restoreRRParameter() {
		clearErrorMessage();
		try {
			ATCommandStatus status = XBeeConfiguration.setParameter(localXBeeDevice, PARAMETER_RR, oldRRValue, listener);
			if (!status.equals(ATCommandStatus.OK)) {
				this.errorMessage = status.getDescription();
				return false;
			}
		} catch (XBeeException e) {
			this.errorMessage = e.getMessage();
			return false;
		}
		return true;
	}

	/**
	 * Saves the MY parameter value of the local XBee device.
	 * 
	 * @return {@code true} if the parameter was successfully readed, {@code false}
	 *         if there was any error.
	 */
	public boolean saveMYFromLocal() {
		clearErrorMessage();
		try {
			this.oldMYValue = XBeeConfiguration.readParameter(localXBeeDevice, PARAMETER_MY, listener);
		} catch (XBeeException e) {
			this.errorMessage = e.getMessage();
			return false;
		}
		return true;
	}

	/**
	 * Sets the MY parameter to (0xFFFF).
	 *
	 * @return {@code true} if the parameter was successfully set, {@code false} if
	 *         there was any error.
	 */
	public boolean setMYParameter() {
		clearErrorMessage();
		try {
			ATCommandStatus status = XBeeConfiguration.setParameter(localXBeeDevice, PARAMETER_MY, "0xFFFF",
					listener);
			if (!status.equals(ATCommandStatus.OK)) {
				this.errorMessage = status.getDescription();
				return false;
			}
		} catch (XBeeException e) {
			this.errorMessage = e.getMessage();
			return false;
		}
		return true;
	}

	/**
	 * Restores the previous MY parameter value.
	 *
	 * @return {@code true} if the parameter was successfully restored, {@code false}
	 *         if there was any error.
	 */
	public boolean restoreMYParameter() {
		clearErrorMessage();
		try {
			ATCommandStatus status = XBeeConfiguration.setParameter(localXBeeDevice, PARAMETER_MY, oldMYValue,
					listener);
			if (!status.equals(ATCommandStatus.OK)) {
				this.errorMessage = status.getDescription();
				return false;
			}
		} catch (XBeeException e) {
			this.errorMessage = e.getMessage();
			return false;
		}
		return true;
	}

	
	/**
	 * Restores the previous BD parameter value.
	 *
	 * @return {@code true} if the parameter was successfully restored, {@code false}
	 *         if there was any error.
	 */
	public boolean restoreBDParameter() {
		clearErrorMessage();
		
		// Nothing is restored unless setBDParameter decided to change the rate.
		if(!updateBaudRate)
			return true;
			
		try {
			// The device is restored first, while the host still runs at the raised rate. The host
			// port returns to oldBaudRate only after the device accepts.
			ATCommandStatus status = XBeeConfiguration.setParameter(localXBeeDevice, PARAMETER_BD, oldBDValue, listener);
			
			if (!status.equals(ATCommandStatus.OK)) {
				this.errorMessage = status.getDescription();
				return false;
			}
			
			if(localXBeeDevice.getXBeeInterface() instanceof AbstractXBeeSerialPort) {
				AbstractXBeeSerialPort sp = (AbstractXBeeSerialPort) localXBeeDevice.getXBeeInterface();
				XBeeSerialPortParameters params = sp.getPortParameters();
				params.baudrate = oldBaudRate;
				sp.setPortParameters(params);
			}
		} catch (XBeeException e) {
			this.errorMessage = e.getMessage();
			return false;
		}
		
		return true;
	}
	
	public boolean isBlockRequestPacket(ExplicitRxIndicatorPacket packetReceived) {
		boolean blockRequest = false;

		try {
			// A packet is classed only by whether its payload parses as this request type. No
			// address, endpoint or cluster check is made here.
			ImageBlockReqZCL.parsePayload(packetReceived.getReceivedData());
			blockRequest = true;
		} catch (ParsingException e) {
			blockRequest = false;
		}

		return blockRequest;
	}

	public boolean isUpgradeEndRequestPacket(ExplicitRxIndicatorPacket packetReceived) {
		boolean endRequest = false;

		try {
			UpgradeEndReqZCL.parsePayload(packetReceived.getReceivedData());
			endRequest = true;
		} catch (ParsingException e) {
			endRequest = false;
		}

		return endRequest;
	}

	public boolean isDefaultResponsePacket(ExplicitRxIndicatorPacket packetReceived) {
		boolean defaultResp = false;

		try {
			DefaultResponseZCL.parsePayload(packetReceived.getReceivedData());
			defaultResp = true;
		} catch (ParsingException e) {
			defaultResp = false;
		}

		return defaultResp;
	}

	/**
	 * ---------------------------------------------------
	 * 
	 * PRIVATE AUXILIARY METHODS
	 * 
	 * ---------------------------------------------------
	 */


	private ExplicitAddressingPacket createImageNotifyPacket() {
		// Create the 'Image Notify Request' payload.
		ImageNotifyReqZCL imageNotifyPayload = new ImageNotifyReqZCL(
				DEFAULT_SEQUENCE_NUMBER, 
				3,
				DEFAULT_QUERY_JITTER, 
				otaFile.getManufacturerCode(),
				otaFile.getImageType(), 
				otaFile.getFileVersion());

		return createExplicitFrame(imageNotifyPayload.toByteArray());
	}

	private ExplicitAddressingPacket createQueryNextImgRespPacket(int sequenceNumber) {

		int fileSize = otaFile.getTotalImageSize(remoteXBeeDevice);

		// Create the 'Image Notify Response' payload.
		QueryNextImageRespZCL queryNextImgResp = new QueryNextImageRespZCL(
				sequenceNumber, 
				XBee3OTAStatusEnum.SUCCESS.getValue(),
				otaFile.getManufacturerCode(), 
				otaFile.getImageType(),
				otaFile.getFileVersion(), fileSize);

		return createExplicitFrame(queryNextImgResp.toByteArray());
	}

	private ExplicitAddressingPacket createImageBlockResponsePacket(int sequenceNumber, 
			int offset, int blockSize) {

		final byte[] imageBlock = otaFile.getImageBlock(offset, blockSize, isOldOTAProcess);

		// Create the 'Image Block Response' payload.
		ImageBlockRespZCL imgBlockResp = new ImageBlockRespZCL(
				sequenceNumber, XBee3OTAStatusEnum.SUCCESS.getValue(),
				otaFile.getManufacturerCode(), 
				otaFile.getImageType(), otaFile.getFileVersion(), 
				offset, 
				imageBlock);

		return createExplicitFrame(imgBlockResp.toByteArray());
	}

	private ExplicitAddressingPacket createUpgradeEndResponsePacket(int sequenceNumber) {

		// Seconds since the year-2000 epoch, e.g. Unix time 946688400 gives 3600. The same value
		// fills both time fields of the response.
		int builtTime = (int) ((System.currentTimeMillis() / 1000) - SECONDS_1970_TO_2000);

		// Create the 'Upgrade End Response' payload.
		UpgradeEndRespZCL upgradeEndResp = new UpgradeEndRespZCL(
				sequenceNumber, 
				otaFile.getManufacturerCode(), 
				otaFile.getImageType(),
				otaFile.getFileVersion(), 
				builtTime, 
				builtTime);

		return createExplicitFrame(upgradeEndResp.toByteArray());
	}

	/**
	 * Creates an {@link ExplicitAddressingPacket} for the remote XBee device
	 * with the given payload.
	 *
	 * @param payload
	 *            The frame payload.
	 *
	 * @return The created {@link ExplicitAddressingPacket}.
	 */
	private ExplicitAddressingPacket createExplicitFrame(final byte[] payload) {

		// Source and destination endpoint are both ENDPOINT_DATA, and the listener checks for the
		// same pair, cluster and profile on incoming frames.
		return new ExplicitAddressingPacket(
				localXBeeDevice.getNextFrameID(), 
				remoteXBeeDevice.get64bitAddress(),
				remoteXBeeDevice.get16bitAddress(), 
				ENDPOINT_DATA, 
				ENDPOINT_DATA,
				CLUSTER_ID, 
				PROFILE_DIGI, 
				BROADCAST_RADIUS_MAXIMUM, 
				64, 
				payload);
	}

	/**
	 * ---------------------------------------------------
	 *
	 * METHODS USED STEP BY STEP
	 *
	 * ---------------------------------------------------
	 */

	public boolean startOTAProcess() {
		// First clear existing error.
		clearErrorMessage();
		
		// Build 'Image Notify Request' packet.
		queryNextImageSequenceNumber = 0;
		// The sequence number is reset so that getNextImageSequenceNumber returns 0 when no
		// request was parsed.
		String errorNotify = sendImageNotify(createImageNotifyPacket(), this.timeout);

		if (errorNotify != null) {
			errorMessage = ERROR_SEND_IMG_NOTIFY_EXTENDED + errorNotify;
			return false;
		}

		return true;
	}

	/**
	 * It sends the 'Query Next Image Response'.
	 * 
	 * @param sequenceNumber
	 *            Sequence number of packet received in 'Query Next Image
	 *            Request'.
	 *
	 * @return {@code true} if 'Query Next Image Response' was sent successfully,
	 *         {@code false} if 'Query Next Image Response' could not be sent.
	 */
	public boolean sendQueryNextImgResponse(int sequenceNumber) {
		
		clearErrorMessage();
		
		ExplicitAddressingPacket pkt = createQueryNextImgRespPacket(sequenceNumber);

		XBeePacket queryResponseRcv = null;
		boolean responseSent = false;
		// Only a non-SUCCESS or missing transmit status is retried, up to three sends one second
		// apart. An exception fails at once.
		int attempts = SEND_BLOCK_RETRIES;
		while (!responseSent && attempts > 0) {
			try {
				queryResponseRcv = localXBeeDevice.sendXBeePacket(pkt, this.timeout);

				boolean txStatusOk = (queryResponseRcv instanceof TransmitStatusPacket
						&& ((TransmitStatusPacket) queryResponseRcv).getDeliveryStatus() == XBeeTransmitStatus.SUCCESS);

				if (!txStatusOk) {
					attempts--;
					sleep(1000);
					continue;
				}

				responseSent = true;

			} catch (InvalidModeException | XBeeException e) {
				errorMessage = ERROR_SEND_QUERY_NEXT_IMG_EXTENDED + e.getMessage();
				return false;
			}
		}

		if (!responseSent) {
			errorMessage = ERROR_SEND_QUERY_NEXT_IMG;
			return false;
		}

		return true;
	}

	/**
	 * Sends the 'Image Notify Request' packet and waits for the firmware
	 * 'Query Next Image Request'.
	 *
	 * @param imageNotifyPacket
	 *            The 'Image Notify Request'.
	 * @param timeout
	 *            Time to wait for the transmit status and the request.
	 * @return {@code null} if the 'Image Notify Request' was sent and the
	 *         request was received, the error message otherwise.
	 */
	private String sendImageNotify(final ExplicitAddressingPacket imageNotifyPacket, int timeout) {
		// Success needs two events that can arrive in either order: a successful transmit status
		// for the notify, and a parsable 'Query Next Image Request'. The listener wakes this wait
		// only once both have arrived, or at once on a failed status. The wait lasts at least the
		// remote device's default timeout, even when a shorter timeout is given.
		final XBeePacketReceiveListener packetReceivedListener;
		// Reset the process flags.
		imgNotifyPacketSent = false;
		imgReqReceived = false;

		packetReceivedListener = ImageRequestPacketListener;

		// First add packet listener.
		localXBeeDevice.addPacketReceiveListener(packetReceivedListener);
		try {
			localXBeeDevice.sendXBeePacketAsync(imageNotifyPacket);
			try {
				synchronized (otaLock) {
					// An interrupt or timeout ends the wait early, and the flags below decide the
					// result. If the status never came, ERROR_TX_STATUS wins even when a request
					// did arrive.
					otaLock.wait(Math.max(timeout, remoteXBeeDevice.getDefaultTimeout()));
				}
			} catch (InterruptedException e) {

			}
			if (!imgNotifyPacketSent)
				return ERROR_TX_STATUS;
			else if (!imgReqReceived)
				return ERROR_RX_TIMEOUT;
		} catch (final InvalidModeException e) {
			return e.getMessage();
		} catch (final XBeeException e) {
			return e.getMessage();
		} finally {
			// The listener may already have removed itself. Removing it here as well covers the
			// timeout and exception paths.
			localXBeeDevice.removePacketReceiveListener(packetReceivedListener);
		}

		return null;
	}

	private XBeePacketReceiveListener ImageRequestPacketListener = new XBeePacketReceiveListener() {

		@Override
		public void packetReceived(final XBeePacket xbeePacket) {

			if (xbeePacket instanceof TransmitStatusPacket) {
				if (((TransmitStatusPacket) xbeePacket).getDeliveryStatus() == XBeeTransmitStatus.SUCCESS) {
					imgNotifyPacketSent = true;
					// if we received the request packet too
					if (imgReqReceived) {
						localXBeeDevice.removePacketReceiveListener(this);
						synchronized (otaLock) {
							otaLock.notify();
						}
					}
				} else {
					// A failed delivery status wakes the waiter at once. imgNotifyPacketSent stays
					// false, so the caller reports ERROR_TX_STATUS.
					localXBeeDevice.removePacketReceiveListener(this);
					if (imgReqReceived)
						imgReqReceived = false;
					// Notify the OTA process to continue.
					synchronized (otaLock) {
						otaLock.notify();
					}
				}

			} else if (xbeePacket instanceof ExplicitRxIndicatorPacket) {
				final ExplicitRxIndicatorPacket pkt = (ExplicitRxIndicatorPacket) xbeePacket;

				if (!(pkt.getSourceEndpoint() == ENDPOINT_DATA && pkt.getDestinationEndpoint() == ENDPOINT_DATA
						&& Arrays.equals(pkt.getClusterID(), CLUSTER_ID)
						&& Arrays.equals(pkt.getProfileID(), PROFILE_DIGI)))
					return;

				// Only the first valid request counts, so its sequence number is the one kept for
				// getNextImageSequenceNumber.
				if (imgReqReceived)
					return;

				try {
					QueryNextImageReqZCL queryNextImageRequest = QueryNextImageReqZCL
							.parsePayload(pkt.getReceivedData());
					imgReqReceived = true;
					queryNextImageSequenceNumber = queryNextImageRequest.getSequenceNumber();
					// the request packet may arrive before the transmit status
					if (imgNotifyPacketSent) {
						localXBeeDevice.removePacketReceiveListener(this);
						synchronized (otaLock) {
							otaLock.notify();
						}
					}

				} catch (final ParsingException e) {
					// Do nothing.
				}
			}
		}
	};

	/**
	 * supportedBlockSize persists across calls. The first call seeds it from defaultBlocksize, and
	 * it only ever shrinks. Each packet carries min(defaultBlocksize, supportedBlockSize) bytes.
	 */
	public synchronized boolean sendBlock(int sequenceNumber, int offset, int defaultBlocksize) {
		
		clearErrorMessage();
		
		int attempts = SEND_BLOCK_RETRIES;
		boolean blockSent = false;
		byte[] imgBlockResponse = null;

		if (this.supportedBlockSize == -1)
			this.supportedBlockSize = defaultBlocksize;

		XBeePacket txStatus;
		XBeeTransmitStatus status;

		while (!blockSent && attempts > 0) {

			// Shrinking stops at a block of 1 byte or less. The block then counts as not sent.
			if (this.supportedBlockSize <= 1)
				break;

			// Build 'Image Block Response' packet.
			ExplicitAddressingPacket pkt = createImageBlockResponsePacket(sequenceNumber, offset,
					Math.min(defaultBlocksize, supportedBlockSize));

			try {
				txStatus = localXBeeDevice.sendXBeePacket(pkt, this.timeout);

				if (txStatus instanceof TransmitStatusPacket) {

					status = ((TransmitStatusPacket) txStatus).getDeliveryStatus();

					// Check if the payload size is correct.
					if (status == XBeeTransmitStatus.PAYLOAD_TOO_LARGE) {
						// PAYLOAD_TOO_LARGE uses no attempt. The block is rebuilt one byte smaller
						// and sent again, e.g. 64, 63, 62 until accepted. Other bad statuses and
						// non-status replies use one of the three attempts, with no pause between
						// them.
						this.supportedBlockSize -= PAYLOAD_DECREMENT;
					} else if (status != XBeeTransmitStatus.SUCCESS) {
						attempts--;
					} else
						blockSent = true;
				}
				else
					attempts--;
			} catch (InvalidModeException | XBeeException e) {
				// An exception aborts at once, with no retry.
				errorMessage = String.format(ERROR_SEND_BLOCK_EXTENDED, offset) + e.getMessage();
				return false;
			}
		}

		// Any exit from the loop without a sent block fails, including the size dropping to 1.
		if (imgBlockResponse == null && !blockSent) {
			errorMessage = String.format(ERROR_SEND_BLOCK, offset);
			return false;
		}

		return true;
	}

	/**
	 * The response is sent up to three times, with a one-second pause after each failed status.
	 * Unlike the other send loops, an exception here uses an attempt instead of aborting, and its
	 * message is kept for the final error text.
	 */
	public boolean finishOTAProcess(int sequenceNumber) {
		
		clearErrorMessage();
		
		String error = null;

		// Build 'Upgrade End Response' packet.
		ExplicitAddressingPacket pkt = createUpgradeEndResponsePacket(sequenceNumber);

		XBeePacket upgradeEndStatusRcv = null;
		boolean sent = false;
		int attempts = SEND_BLOCK_RETRIES;
		while (!sent && attempts > 0) {
			try {

				upgradeEndStatusRcv = localXBeeDevice.sendXBeePacket(pkt, this.timeout);

				// DigiMesh and DigiPoint firmware up to 3004 may report NO ACK for the
				// end message; it is taken as sent.
				boolean dm_error = (this.remoteXBeeDevice.getXBeeProtocol() == XBeeProtocol.DIGI_MESH
						|| this.remoteXBeeDevice.getXBeeProtocol() == XBeeProtocol.DIGI_POINT)
						&& upgradeEndStatusRcv instanceof TransmitStatusPacket
						&& ((TransmitStatusPacket) upgradeEndStatusRcv).getDeliveryStatus() == XBeeTransmitStatus.NO_ACK
						&& ParsingUtils.hexStringToInt(remoteXBeeDevice.getFirmwareVersion()) <= ParsingUtils
								.hexStringToInt(DM3_ERROR_UPGRADE_FW);

				// Zigbee firmware up to 1009 may report ADDRESS_NOT_FOUND for the end message.
				// Like the DigiMesh case above, this counts as sent.
				boolean zb_error = this.remoteXBeeDevice.getXBeeProtocol() == XBeeProtocol.ZIGBEE
						&& upgradeEndStatusRcv instanceof TransmitStatusPacket
						&& ((TransmitStatusPacket) upgradeEndStatusRcv)
								.getDeliveryStatus() == XBeeTransmitStatus.ADDRESS_NOT_FOUND
						&& ParsingUtils.hexStringToInt(remoteXBeeDevice.getFirmwareVersion()) <= ParsingUtils
								.hexStringToInt(ZB3_ERROR_UPGRADE_FW);
				
				
				boolean txStatusOk = (upgradeEndStatusRcv instanceof TransmitStatusPacket
						&& ((TransmitStatusPacket) upgradeEndStatusRcv)
								.getDeliveryStatus() == XBeeTransmitStatus.SUCCESS);

				if (!txStatusOk && !dm_error && !zb_error) {
					attempts--;
					sleep(1000);
					continue;
				}

				error = null;
				sent = true;

				// Accepted end-message errors finish without the final wait.
				if (!txStatusOk)
					break;

			} catch (InvalidModeException | XBeeException e) {
				error = e.getMessage();
				attempts--;
			}

			// After a plain SUCCESS the loop still pauses one second before returning.
			sleep(1000);

		}

		if (!sent) {
			// error holds the last exception message, if any, even when later attempts failed only
			// on status.
			errorMessage = error == null ? ERROR_SEND_UPGRADE_END : ERROR_SEND_UPGRADE_END_EXTENDED + error; 
			return false;
		}

		return true;
	}
	
	/**
	 * ---------------------------------------------------
	 *
	 * GETTERS AND SETTERS
	 *
	 * ---------------------------------------------------
	 */

	public String getOTAFilePath() {
		// null when the OTAFile holds no file.
		if (otaFile.getOTAFile() == null)
			return null;

		return otaFile.getOTAFile().getPath();
	}

	public void setOTAFilePath(String fileAbsolutePath) {
		// The new file is unparsed. verifyOTAFile must run again before blocks are sent from it.
		otaFile = new OTAFile(fileAbsolutePath);
	}

	public OTAFile getOTAFile() {
		return otaFile;
	}
	
	public int getCurrentBlockSize() {
		// -1 until the first sendBlock call.
		return this.supportedBlockSize;
	}
	
	private void clearErrorMessage() {
		this.errorMessage = null;
	}
	
	public String getErrorMessage() {
		return this.errorMessage;
	}

	////////////////////////////////////////////////////////////////
	//                      BOOTLOADER VERSION                    //
	////////////////////////////////////////////////////////////////
	public int[] getRemoteBootloaderVersion() {
		int[] bootloaderVersion = new int[3];
		
		clearErrorMessage();
		try {
			ATCommandResponse response = XBeeConfiguration.sendATCommand(remoteXBeeDevice, new ATCommand(PARAMETER_VH), listener);
			
			if (response == null || response.getResponseStatus() != ATCommandStatus.OK || response.getResponse() == null) {
				bootloaderVersion = null;
			} else {
				// Two bytes hold the version as nibbles: 0x01 0x23 gives 1.2.3. With four bytes
				// the first byte is skipped. Any other length is treated as no answer.
				if (response.getResponse().length == 2) {
					bootloaderVersion[0] = response.getResponse()[0] & 0x0F;
					bootloaderVersion[1] = (response.getResponse()[1] & 0xFF) >> 4;
					bootloaderVersion[2] = response.getResponse()[1] & 0x0F;
				} else if (response.getResponse().length == 3) {
					bootloaderVersion[0] = response.getResponse()[0] & 0xFF;
					bootloaderVersion[1] = response.getResponse()[1] & 0xFF;
					bootloaderVersion[2] = response.getResponse()[2] & 0xFF;	
				} else if (response.getResponse().length == 4) {
					bootloaderVersion[0] = response.getResponse()[1] & 0xFF;
					bootloaderVersion[1] = response.getResponse()[2] & 0xFF;
					bootloaderVersion[2] = response.getResponse()[3] & 0xFF;	
				} else {
					bootloaderVersion = null;
				}
				
			}
		} catch (XBeeException e) {
			bootloaderVersion = null;
			this.errorMessage = e.getMessage();
		}
		
		// On any failure the device's cached bootloader version is used if present. errorMessage
		// can then be set even though a version is returned.
		if (bootloaderVersion == null && remoteXBeeDevice.getBootloaderVersion() != null) {
			bootloaderVersion = remoteXBeeDevice.getBootloaderVersion();
		}
		
		return bootloaderVersion;
	}
	
	public int getNextImageSequenceNumber() {
		return queryNextImageSequenceNumber;
	}
	
	public void sleep(long time) {
		try {
			// An interrupt is swallowed here and the thread's interrupt status is not set again.
			Thread.sleep(time);
		} catch (InterruptedException e) {

		}
	}
	
	public static boolean isOldOTAProcess(int firmwareVersion, int hardwareVersion) {
		// Non-XBee3 hardware never uses the old OTA process.
		if (!XBeeAddon.isXBee3Device(hardwareVersion))
			return false;

		if (firmwareVersion < getLimitOTAFwVersion(
				XBeeProtocol.determineProtocol(HardwareVersion.get(hardwareVersion),
						Integer.toHexString(firmwareVersion)))) {
			return true;
		}
		return false;
	}

	public static int getLimitOTAFwVersion(XBeeProtocol xbeeProtocol) {
		
		switch (xbeeProtocol) {
		case ZIGBEE:
			// Limits are hex firmware versions, e.g. "100A" = 4106.
			return Integer.parseInt(ZB_LIMIT_FULL_OTA, 16);
		case RAW_802_15_4:
			return Integer.parseInt(RAW802_LIMIT_FULL_OTA, 16);
		case DIGI_MESH:
			return Integer.parseInt(DM_LIMIT_FULL_OTA, 16);
		default:
			return -1;
		}
	}

}
