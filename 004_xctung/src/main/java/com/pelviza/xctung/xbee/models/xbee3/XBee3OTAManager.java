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
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.models.XBeeTransmitStatus;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.packet.common.ExplicitAddressingPacket;
import com.pelviza.xbee.packet.common.ExplicitRxIndicatorPacket;
import com.pelviza.xbee.packet.common.TransmitStatusPacket;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.models.OTAFile;
import com.pelviza.xctung.xbee.models.serial.Baudrate;
import com.pelviza.xctung.xbee.models.xbee3.firmware.XBee3OTAStatusEnum;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;

import java.util.List;

/**
 * This class is used to provide firmware over-the-air methods to update the 
 * XBee 3 devices.
 */
public class XBee3OTAManager {
	
	/*
	 *******************************************************************************
	 * Constants
	 ******************************************************************************* 
	 */
	// AT command parameters used for the remote and local XBee device.
	private static final String PARAMETER_AO = "AO";
	private static final String PARAMETER_BD = "BD";
	private static final String PARAMETER_RR = "RR";
	private static final String PARAMETER_MY = "MY";
	/**
	 * VH is read from the remote device; the other parameters are read and written on the local
	 * device.
	 */
	private static final String PARAMETER_VH = "VH";
	
	// Error messages.
	private static final String ERROR_TX_STATUS = "Transmit status was not received.";
	private static final String ERROR_RX_TIMEOUT = "Timeout waiting for 'Query Next Image Response'.";
	/**
	 * Messages ending in "> " are followed by an exception's message.
	 */
	private static final String ERROR_SEND_IMG_NOTIFY_EXTENDED = "Could not send 'Image Notify' packet > ";
	private static final String ERROR_SEND_QUERY_NEXT_IMG = "Could not send 'Query Next Image Response' packet.";
	private static final String ERROR_SEND_QUERY_NEXT_IMG_EXTENDED = "Could not send 'Query Next Image Response' packet. > ";
	private static final String ERROR_SEND_BLOCK = "Could not send firmware block.";
	private static final String ERROR_SEND_BLOCK_EXTENDED = "Could not send firmware block. > ";
	private static final String ERROR_SEND_UPGRADE_END = "Could not send 'Upgrade End Response'.";
	private static final String ERROR_SEND_UPGRADE_END_EXTENDED = "Could not send 'Upgrade End Response'. > ";
	private static final String ERROR_INVALID_OTA_IMAGE = "OTA file verification error: ";
	
	/**
	 * The default message that will be shown when the status codes sent by the 
	 * device for unsuccessful status deliveries are not found. 
	 */
	public static final String DEFAULT_RESPONSE_UNKNOWN_ERROR = "Unknown Error";

	// Arguments used for the OTA process.
	private static final int ENDPOINT_DATA = 0xE8;
	/**
	 * In the XBee API, a broadcast radius of 0 means the maximum number of hops.
	 */
	private static final int BROADCAST_RADIUS_MAXIMUM = 0;
	private static final int DAYS_1970_TO_2000 = 10957;
	/**
	 * 10957 * 24 * 60 * 60 = 946,684,800, which fits in an int (max 2,147,483,647).
	 */
	private static final int SECONDS_1970_TO_2000 = DAYS_1970_TO_2000 * 24 * 60 * 60;
	private static final int SEND_BLOCK_RETRIES = 3;
	private static final int DEFAULT_SEQUENCE_NUMBER = 1;
	private static final int DEFAULT_QUERY_JITTER = 100;
	private static final int RR_COMMAND_VALUE_6 = 6;
	
	// Digi profile ID.
	private static final byte[] PROFILE_DIGI = new byte[]{(byte) 0xC1, 0x05};
	
	// Cluster ID to send/receive data.
	private static final byte[] CLUSTER_ID = new byte[]{ 0x00, 0x19 };
	
	// Limit to check if the firmware needs to be downloaded with the '.gbl' format.
	private static final String ZB3_LIMIT_FW_GBL = "1003";
	
	/*
	 *******************************************************************************
	 * Attributes
	 *******************************************************************************
	 */
	
	// Local XBee device (OTA coordinator)
	private XBeeDevice localXBeeDevice;
	
	// Remote XBee device (device that will be updated).
	private XBeeDevice remoteXBeeDevice;
	
	/**
	 * Monitor on which sendImageNotify waits and the packet listener notifies.
	 */
	private Object otaLock = new Object();
	
	// Flag to notify if the Image Notify packet was sent.
	private boolean imgNotifyPacketSent = false;
	
	// Flag indicating that the Query Next Image Request packet was received.
	private boolean imgReqReceived = false;
	
	/**
	 * True only when setBDParameter tried to raise the rate; restoreBDParameter does nothing
	 * otherwise.
	 */
	private boolean updateBaudRate = false;
	
	/**
	 * Each public operation clears this at its start, so it only describes the latest failure.
	 */
	private String errorMessage = null;
	
	/*
	 *******************************************************************************
	 * Other fields
	 ******************************************************************************* 
	 */
	
	// Old AO parameter value.
	private String oldAOValue;
	
	// Old BD parameter value.
	private String oldBDValue;
	
	// Old RR parameter value.
	private String oldRRValue;
	
	// Old MY parameter value.
	private String oldMYValue;
	
	// Operation timeout.
	private int timeout;
	
	// Old baud rate of the local serial port.
	private int oldBaudRate;
	
	// Sequence number of the received 'Query Next Image Request'.
	private int queryNextImageSequenceNumber;
	
	// OTA file.
	private OTAFile otaFile;
	
	// List with the OTA file blocks.
	private List<byte[]> blocks;
	
	// Listener for reports about the update progress.
	private IOperationProgressListener listener;
	
	/**
	 * Constructor to initialize the needed parameters to perform the OTA process.
	 * 
	 * @param localXBeeDevice The local XBee device (OTA coordinator).
	 * @param remoteXBeeDevice The remote XBee device (device that will be updated).
	 * @param otaFilePath Path where the OTA image is located.
	 * @param timeout Timeout for the OTA operations.
	 * @param listener The listener for reports about the update progress.
	 */
	public XBee3OTAManager(XBeeDevice localXBeeDevice, 
			XBeeDevice remoteXBeeDevice, 
			String otaFilePath,
			int timeout,
			IOperationProgressListener listener) {
		this.localXBeeDevice = localXBeeDevice;
		this.remoteXBeeDevice = remoteXBeeDevice;
		// The file is only wrapped here; blocks stay null until verifyOTAFile or
		// generateOTAFileBlocks runs.
		this.otaFile = new OTAFile(otaFilePath);
		this.timeout = timeout;
		this.listener = listener;
	}
	
	/*
	 *******************************************************************************
	 * Packet listener to listen and respond to Zigbee requests
	 *******************************************************************************
	 */
	/**
	 * Listener for transmit status and 'Query Next Image Request' packets.
	 */
	private XBeePacketReceiveListener imageRequestPacketListener = new XBeePacketReceiveListener() {
		@Override
		public void packetReceived(XBeePacket receivedPacket) {
			if (receivedPacket instanceof TransmitStatusPacket) {
		    	// Any delivery status counts, success or not. The waiter is woken only once both
		    	// the status and a valid request have arrived, and the listener removes itself
		    	// first so nothing touches the flags after the wake-up.
		    	if(((TransmitStatusPacket)receivedPacket).getDeliveryStatus() == XBeeTransmitStatus.SUCCESS) {
		    		imgNotifyPacketSent = true;
		    		if(imgReqReceived) {
		    			localXBeeDevice.removePacketReceiveListener(this);
		    			synchronized(otaLock) {
		    				otaLock.notify();
		    			}
		    		}
		    	} else {
		    		// 'Image Notify' not accepted by the target.
		    		localXBeeDevice.removePacketReceiveListener(this);
		    		if(imgReqReceived)
		    			imgReqReceived = false;
		    		synchronized(otaLock) {
	    				otaLock.notify();
	    			}
		    	}
			} else if (receivedPacket instanceof ExplicitRxIndicatorPacket) {
				// Only the first parsable request is kept, so a later one cannot overwrite the
				// saved sequence number.
				if(imgReqReceived)
	    			return;
				try {
					QueryNextImageReqZCL queryNextReq = QueryNextImageReqZCL.parsePayload(((ExplicitRxIndicatorPacket)receivedPacket).getReceivedData());
					imgReqReceived = true;
					// Save the sequence number to use it in the answer.
					queryNextImageSequenceNumber = queryNextReq.getSequenceNumber();
				} catch (ParsingException e) {
					// Payloads that do not parse as a 'Query Next Image Request' are ignored and
					// do not wake the waiter.
					return;
				}
	    		if(imgNotifyPacketSent) {
	    			localXBeeDevice.removePacketReceiveListener(this);
	    			synchronized(otaLock) {
	    				otaLock.notify();
	    			}
	    		}
			}
		}
	};

	/**
	 * Verifies if OTA file is valid.
	 * 
	 * @return {@code true} if the OTA file is valid, {@code false} otherwise.
	 * 
	 * @throws ParsingException Exception occurred when parsing the file.
	 */
	public boolean verifyOTAFile() throws ParsingException {
		clearErrorMessage();
		try {
			// The file is parsed before blocks are taken. If parsing fails, blocks keep their
			// previous value and the reason is put in errorMessage instead of being thrown.
			this.otaFile.parseFile();
			this.blocks = otaFile.getBlocks();	
		} catch (ParsingException e) {
			this.errorMessage = ERROR_INVALID_OTA_IMAGE + e.getMessage();
			return false;
		}
		return true;
	}

	/**
	 * Saves the AO value of the local XBee device.
	 * <p>This operation is useful if you need to connect with a different application.</p>
	 * 
	 * @return {@code true} if AO value was saved, {@code false} otherwise.
	 */
	public boolean saveAOFromLocal() {
		clearErrorMessage();
		try {
			oldAOValue = XBeeConfiguration.readParameter(this.localXBeeDevice, PARAMETER_AO, this.listener);
			return true;
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}

	/**
	 * Sets the AO parameter of the local XBee device.
	 * 
	 * @return {@code true} if operation completed successfully, {@code false} otherwise.
	 */
	public boolean setAOParameter() {
		// AO is only changed when saveAOFromLocal stored a value, so set and restore stay paired.
		// Without a saved value, both succeed without doing anything.
		if(oldAOValue == null)
			return true;
		clearErrorMessage();
		try {
			ATCommandStatus status = XBeeConfiguration.setParameter(this.localXBeeDevice, PARAMETER_AO, "1", this.listener);
			if (status == ATCommandStatus.OK)
				return true;
			errorMessage = status.getDescription();
			return false;
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}

	/**
	 * Restores the old AO value of the local XBee device.
	 * <p>This operation is useful if you need to connect with a different application.</p>
	 * 
	 * @return {@code true} if operation completed successfully, {@code false} otherwise.
	 */
	public boolean restoreAOParameter() {
		if(oldAOValue == null)
			return true;
		clearErrorMessage();
		try {
			ATCommandStatus status = XBeeConfiguration.setParameter(this.localXBeeDevice, PARAMETER_AO, oldAOValue, this.listener);
			if (status == ATCommandStatus.OK)
				return true;
			errorMessage = status.getDescription();
			return false;
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}

	/**
	 * Saves the BD value of the local XBee device.
	 * <p>This operation is useful if you need to change the BD value.</p>
	 * 
	 * @return {@code true} if operation completed successfully, {@code false} otherwise.
	 */
	public boolean saveBDFromLocal() {
		clearErrorMessage();
		try {
			oldBDValue = XBeeConfiguration.readParameter(this.localXBeeDevice, PARAMETER_BD, this.listener);
			if(this.localXBeeDevice.getXBeeInterface() instanceof AbstractXBeeSerialPort)
				oldBaudRate = ((AbstractXBeeSerialPort)this.localXBeeDevice.getXBeeInterface()).getPortParameters().baudrate;
			return true;
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}

	/**
	 * Sets the BD parameter of the local XBee device.
	 * 
	 * @return {@code true} if operation completed successfully, {@code false} otherwise.
	 */
	public boolean setBDParameter() {
		updateBaudRate = false;
		clearErrorMessage();
		if(this.localXBeeDevice.getXBeeInterface() instanceof AbstractXBeeSerialPort) {
			// The rate is only raised when the host port is below 230400. Otherwise nothing
			// changes, updateBaudRate stays false, and restoreBDParameter does nothing.
			if(((AbstractXBeeSerialPort)this.localXBeeDevice.getXBeeInterface()).getPortParameters().baudrate < Baudrate.BD_230400.getValue()) {
				// Set before the attempt, so restoreBDParameter writes the saved BD back even if
				// both settings below fail.
				updateBaudRate = true;
				try {
					Baudrate baudrate = Baudrate.BD_230400;
					// The AT value is the hex form of the rate index, not the rate itself.
					ATCommandStatus status = XBeeConfiguration.setParameter(this.localXBeeDevice, PARAMETER_BD, Integer.toHexString(baudrate.getIndex()), this.listener);
					if (status != ATCommandStatus.OK) {
						// Falls back to 115200 if the module rejects 230400.
						baudrate = Baudrate.BD_115200;
						status = XBeeConfiguration.setParameter(this.localXBeeDevice, PARAMETER_BD, Integer.toHexString(baudrate.getIndex()), this.listener);
						if (status != ATCommandStatus.OK) {
							errorMessage = status.getDescription();
							return false;
						}
					}
					// Change internal BD.
					AbstractXBeeSerialPort serialPort = (AbstractXBeeSerialPort)this.localXBeeDevice.getXBeeInterface();
					XBeeSerialPortParameters portParameters = serialPort.getPortParameters(); 
					portParameters.baudrate = baudrate.getValue();
					serialPort.setPortParameters(portParameters);
					return true;
				} catch (XBeeException e) {
					errorMessage = e.getMessage();
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Saves the RR value of the local XBee device.
	 * <p>This operation is useful if you need to change the RR value.</p>
	 * 
	 * @return {@code true} if operation completed successfully, {@code false} otherwise.
	 */
	public boolean saveRRFromLocal() {
		clearErrorMessage();
		try {
			oldRRValue = XBeeConfiguration.readParameter(this.localXBeeDevice, PARAMETER_RR, this.listener);
			return true;
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}

	/**
	 * Sets the RR parameter of the local XBee device.
	 * 
	 * @return {@code true} if operation completed successfully, {@code false} otherwise.
	 */
	public boolean setRRParameter() {
		clearErrorMessage();
		try {
			ATCommandStatus status = XBeeConfiguration.setParameter(this.localXBeeDevice, PARAMETER_RR, String.valueOf(RR_COMMAND_VALUE_6), this.listener);
			if (status == ATCommandStatus.OK)
				return true;
			errorMessage = status.getDescription();
			return false;
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}

	/**
	 * Restores the RR parameter of the local XBee device.
	 * <p>This operation is useful if you need to connect with a different application.</p>
	 * 
	 * @return {@code true} if operation completed successfully, {@code false} otherwise.
	 */
	public boolean restoreRRParameter() {
		clearErrorMessage();
		try {
			// Writes back the value saved by saveRRFromLocal. Unlike AO, there is no check that a
			// value was saved.
			ATCommandStatus status = XBeeConfiguration.setParameter(this.localXBeeDevice, PARAMETER_RR, oldRRValue, this.listener);
			if (status == ATCommandStatus.OK)
				return true;
			errorMessage = status.getDescription();
			return false;
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}

	/**
	 * Saves the MY value of the local XBee device.
	 * <p>This operation is useful if you need to change the MY value.</p>
	 * 
	 * @return {@code true} if operation completed successfully, {@code false} otherwise.
	 */
	public boolean saveMYFromLocal() {
		clearErrorMessage();
		try {
			oldMYValue = XBeeConfiguration.readParameter(this.localXBeeDevice, PARAMETER_MY, this.listener);
			return true;
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}

	/**
	 * Sets the MY parameter of the local XBee device.
	 * 
	 * @return {@code true} if operation completed successfully, {@code false} otherwise.
	 */
	public boolean setMYParameter() {
		clearErrorMessage();
		try {
			ATCommandStatus status = XBeeConfiguration.setParameter(this.localXBeeDevice, PARAMETER_MY, "0xFFFF", this.listener);
			if (status == ATCommandStatus.OK)
				return true;
			errorMessage = status.getDescription();
			return false;
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}

	/**
	 * Restores the MY parameter of the local XBee device.
	 * <p>This operation is useful if you need to connect with a different application.</p>
	 * 
	 * @return {@code true} if operation completed successfully, {@code false} otherwise.
	 */
	public boolean restoreMYParameter() {
		clearErrorMessage();
		try {
			// Writes back the value saved by saveMYFromLocal. Unlike AO, there is no check that a
			// value was saved.
			ATCommandStatus status = XBeeConfiguration.setParameter(this.localXBeeDevice, PARAMETER_MY, oldMYValue, this.listener);
			if (status == ATCommandStatus.OK)
				return true;
			errorMessage = status.getDescription();
			return false;
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}

	/**
	 * Restores the BD value of the local XBee device.
	 * 
	 * @return {@code true} if operation completed successfully, {@code false} otherwise.
	 */
	public boolean restoreBDParameter() {
		clearErrorMessage();
		if(!updateBaudRate)
			return true;
		try {
			// Needs saveBDFromLocal to have run first: oldBDValue and oldBaudRate are only set
			// there. The module is restored before the host port, while both still share the
			// raised rate.
			ATCommandStatus status = XBeeConfiguration.setParameter(this.localXBeeDevice, PARAMETER_BD, oldBDValue, this.listener);
			if (status == ATCommandStatus.OK) {
				// Change internal BD.
				if(this.localXBeeDevice.getXBeeInterface() instanceof AbstractXBeeSerialPort) {
					AbstractXBeeSerialPort serialPort = (AbstractXBeeSerialPort)this.localXBeeDevice.getXBeeInterface();
					XBeeSerialPortParameters portParameters = serialPort.getPortParameters(); 
					portParameters.baudrate = oldBaudRate;
					serialPort.setPortParameters(portParameters);
				}
				return true;
			}
			errorMessage = status.getDescription();
			return false;
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}
	
	/**
	 * Checks if the given packet is a block request.
	 * 
	 * @param packet The explicit packet to check.
	 * 
	 * @return {@code true} if the packet is a block request packet, {@code false} 
	 *         otherwise.
	 */
	public boolean isBlockRequestPacket(ExplicitRxIndicatorPacket packet) {
		// The packet type is decided by whether the payload parses; the parsed result is
		// discarded.
		try {
			ImageBlockReqZCL.parsePayload(packet.getReceivedData());
			return true;
		} catch (ParsingException e) {
			return false;
		}
	}
	/**
	 * Checks if the given packet is an upgrade end request.
	 * 
	 * @param packet The explicit packet to check.
	 * 
	 * @return {@code true} if the packet is an upgrade end request packet, {@code false} 
	 *         otherwise.
	 */
	public boolean isUpgradeEndRequestPacket(ExplicitRxIndicatorPacket packet) {
		try {
			UpgradeEndReqZCL.parsePayload(packet.getReceivedData());
			return true;
		} catch (ParsingException e) {
			return false;
		}
	}
	
	/**
	 * Checks if the given packet is a default response.
	 * 
	 * @param packet The explicit packet to check.
	 * 
	 * @return {@code true} if the packet is a default response packet, {@code false} 
	 *         otherwise.
	 */
	public boolean isDefaultResponsePacket(ExplicitRxIndicatorPacket packet) {
		try {
			DefaultResponseZCL.parsePayload(packet.getReceivedData());
			return true;
		} catch (ParsingException e) {
			return false;
		}
	}
	
	/**
	 * Creates an explicit data packet for the 'Image Notify Request'.
	 * 
	 * @return XBee explicit data packet.
	 */
	private ExplicitAddressingPacket createImageNotifyPacket() {
		ImageNotifyReqZCL imgNotify = new ImageNotifyReqZCL(
				DEFAULT_SEQUENCE_NUMBER, 
				3, 
				DEFAULT_QUERY_JITTER, 
				otaFile.getManufacturerCode(), 
				otaFile.getImageType(), 
				otaFile.getFileVersion());
		return createExplicitFrame(imgNotify.toByteArray());
	}
	
	/**
	 * Creates the packet with the response of the "Query Next Image Request".
	 * 
	 * @param sequenceNumber Sequence number of answer, which will be the same of the
	 * request.
	 * 
	 * @return XBee explicit data packet.
	 */
	private ExplicitAddressingPacket createQueryNextImgRespPacket(int sequenceNumber) {
		// Both sides of the firmware check are parsed as hex, so the limit "1003" is 4099. A
		// firmware string that is not hex throws NumberFormatException. The parse only runs when
		// the protocol and hardware checks pass first.
		int imageSize = otaFile.getTotalImageSize();
		// Detect if the '.gbl' image size should be used instead.
		if(remoteXBeeDevice.getXBeeProtocol() == XBeeProtocol.ZIGBEE && 
				(remoteXBeeDevice.getHardwareVersion().getValue() == HardwareVersionEnum.XBEE3_MICRO_SMT.getValue() ||
						remoteXBeeDevice.getHardwareVersion().getValue() == HardwareVersionEnum.XBEE3_TH.getValue() ||
						remoteXBeeDevice.getHardwareVersion().getValue() == HardwareVersionEnum.XBEE3_RESERVED.getValue()) &&
						Integer.parseInt(remoteXBeeDevice.getFirmwareVersion(), 16) <= Integer.parseInt(ZB3_LIMIT_FW_GBL, 16))
			imageSize = otaFile.getGBLSize();
		QueryNextImageRespZCL queryNextResp = new QueryNextImageRespZCL(
				sequenceNumber,
				XBee3OTAStatusEnum.SUCCESS.getValue(),
				otaFile.getManufacturerCode(),
				otaFile.getImageType(),
				otaFile.getFileVersion(),
				imageSize);
		return createExplicitFrame(queryNextResp.toByteArray());
	}
	
	/**
	 * Creates the packet with the block response of the "Image Block Request".
	 * 
	 * @param index Index of the block to be retrieved.
	 * @param sequenceNumber Sequence number of the Image Block Request.
	 * 
	 * @return XBee explicit data packet.
	 */
	private ExplicitAddressingPacket createImageBlockResponsePacket(int index, int sequenceNumber) {
		ImageBlockRespZCL imgBlockResp = new ImageBlockRespZCL(
				sequenceNumber, 
				XBee3OTAStatusEnum.SUCCESS.getValue(), 
				otaFile.getManufacturerCode(),
				otaFile.getImageType(),
				otaFile.getFileVersion(),
				index * OTAFile.getBlockSize(),
				blocks.get(index));
		return createExplicitFrame(imgBlockResp.toByteArray());
	}
	
	/**
	 * Creates the packet with the upgrade end response of the "Upgrade End Request".
	 * 
	 * @param sequenceNumber Sequence number of the Upgrade End Request.
	 * 
	 * @return XBee explicit data packet.
	 */
	private ExplicitAddressingPacket createUpgradeEndResponsePacket(int sequenceNumber) {
		// Converts Unix seconds to seconds counted from the later epoch. The offset is 10957 *
		// 86400 = 946,684,800. For example, 1,000,000,000 Unix seconds gives 53,315,200.
		int seconds = (int)((System.currentTimeMillis() / 1000) - SECONDS_1970_TO_2000);
		UpgradeEndRespZCL upgradeEndPacket = new UpgradeEndRespZCL(
				sequenceNumber, 
				otaFile.getManufacturerCode(),
				otaFile.getImageType(),
				otaFile.getFileVersion(),
				seconds, 
				0);
		return createExplicitFrame(upgradeEndPacket.toByteArray());
		
	}
	
	/**
	 * Creates an explicit packet with the given parameters.
	 * 
	 * @param data Data to be sent.
	 * 
	 * @return Explicit XBee packet.
	 */
	private ExplicitAddressingPacket createExplicitFrame(byte[] data) {
		// Uses the same endpoint as both source and destination. Each frame takes a new frame ID
		// from the local device.
		return new ExplicitAddressingPacket(
				localXBeeDevice.getNextFrameID(),		// Frame ID.
				remoteXBeeDevice.get64bitAddress(),		// 64-bit destination address.
				remoteXBeeDevice.get16bitAddress(),		// 16-bit destination address.
				ENDPOINT_DATA,							// Source endpoint.
				ENDPOINT_DATA,							// Destination endpoint.
				CLUSTER_ID,								// Cluster ID.
				PROFILE_DIGI,							// Profile ID.
				BROADCAST_RADIUS_MAXIMUM,				// Broadcast radius.
				0x40,									// Options.
				data);									// Data to be sent.
	}

	/**
	 * Starts the OTA process by sending the Image Notify packet and 
	 * waiting for the Query Next Image Request packet indicating that the OTA is 
	 * ready to begin.
	 * 
	 * @return {@code true} if the operation completed successfully, {@code false} 
	 * 			otherwise. 
	 * 
	 */
	public boolean startOTAProcess() {
		clearErrorMessage();
		// Reset so a stale number is not returned if no request arrives. On success,
		// getNextImageSequenceNumber gives the value to pass to sendQueryNextImgResponse.
		queryNextImageSequenceNumber = 0;
		// Send the 'Image Notify' packet and wait for 'Query Next Image Request'.
		String returnString  = sendImageNotify(createImageNotifyPacket(), timeout);
		if(returnString != null) {
			errorMessage = ERROR_SEND_IMG_NOTIFY_EXTENDED + returnString;
			return false;
		}
		return true;
	}
	
	/**
	 * Sends the 'Query Next Image Request' response packet with the sequence number 
	 * corresponding to the one received in the request, which indicates that a OTA 
	 * process begins.
	 * <p>This operation will be performed only if the QNIR is received.</p>
	 *  
	 * @param sequenceNumber The sequence number of the request to use it in the response.
	 * 
	 * @return {@code true} if the operation completed successfully, {@code false} 
	 * 			otherwise. 
	 * 
	 * @see XBee3OTAManager#startOTAProcess()
	 */
	public boolean sendQueryNextImgResponse(int sequenceNumber) {
		clearErrorMessage();
		boolean txSuccess = false;
		// Create the 'Query Next Image Response' packet.
		ExplicitAddressingPacket queryNextImgResp = createQueryNextImgRespPacket(sequenceNumber);
		int retries = SEND_BLOCK_RETRIES;
		// Up to SEND_BLOCK_RETRIES sends. Only a non-success delivery status is retried; an
		// exception ends the loop at once with that exception's message.
		while(!txSuccess && retries > 0) {
			try {
				XBeePacket status = localXBeeDevice.sendXBeePacket(queryNextImgResp, timeout);
				if(status instanceof TransmitStatusPacket && 
						((TransmitStatusPacket)status).getDeliveryStatus() == XBeeTransmitStatus.SUCCESS) {
					txSuccess = true;
				} else {
					retries--;
				}
			} catch (InvalidModeException | XBeeException e) {
				errorMessage = ERROR_SEND_QUERY_NEXT_IMG_EXTENDED + e.getMessage();
				return false;
			}
		}
		if(!txSuccess) {
			errorMessage = ERROR_SEND_QUERY_NEXT_IMG;
			return false;
		}
		return true;
	}
	
	/**
	 * Sends a Image Notify packet and waits for the Query Next Image Request reception.
	 * 
	 * @param notifyPacket Image Notify packet to sent
	 * @param timeout The milliseconds to wait.
	 * 
	 * @return String with an error message {@code null} if the packet was sent 
	 * 			successfully.
	 * 
	 */
	private String sendImageNotify(ExplicitAddressingPacket notifyPacket, int timeout) {
		String returnString = null;
		imgNotifyPacketSent = false;
		imgReqReceived = false;

		// The listener is registered before sending so a fast status or request cannot be missed.
		localXBeeDevice.addPacketReceiveListener(imageRequestPacketListener);
		try {
			localXBeeDevice.sendXBeePacketAsync(notifyPacket);
			synchronized (otaLock) {
				try {
					// Waits for at least the remote device's default timeout, even if a shorter
					// timeout is given. An interrupt ends the wait early; the flags below then
					// decide the result. No wait if both already arrived.
					if (!imgNotifyPacketSent || !imgReqReceived)
						otaLock.wait(Math.max(timeout, remoteXBeeDevice.getDefaultTimeout()));
				} catch (InterruptedException e1) { }
			}
			// The flags are checked after the wait, so events that arrived before the wait began
			// still count as success. A missing transmit status is reported ahead of a missing
			// request.
			if(!imgNotifyPacketSent)
				returnString =  ERROR_TX_STATUS;
			else if(!imgReqReceived)
				returnString = ERROR_RX_TIMEOUT;
		} catch (InvalidModeException e) {
			return e.getMessage();
		} catch (XBeeException e) {
			return e.getMessage();
		} finally {
			// Runs on every path. Removing a listener that already removed itself is harmless here
			// because the result no longer depends on it.
			localXBeeDevice.removePacketReceiveListener(imageRequestPacketListener);
		}
		return returnString;
	}

	/**
	 * Sends a OTA block with the index specified through the OTA interface.
	 * <p>This operation will be performed only if the QNIR is received and the OTA 
	 * process has started.</p>
	 * 
	 * <p>The block will be sent several times until one confirmation is received or until
	 * 3 retries are completed.</p>
	 * 
	 * @param blockIndex Index of the block to be retrieved.
	 * @param sequenceNumber The sequence number to use it in the response.
	 * 
	 * @return {@code true} if the operation completed successfully, {@code false} 
	 * 			otherwise.
	 * 
	 * @see XBee3OTAManager#sendQueryNextImgResponse(int)
	 * @see XBee3OTAManager#startOTAProcess()
	 */
	public synchronized boolean sendBlock(int blockIndex, int sequenceNumber) {
		// Synchronized, so concurrent calls on one manager send blocks one at a time and do not
		// overwrite each other's error message mid-send.
		clearErrorMessage();
		boolean txSuccess = false;
		// Create the block packet.
		ExplicitAddressingPacket blockExpPkt = createImageBlockResponsePacket(blockIndex, sequenceNumber);
		// Send several times until receive confirmation or number of retries is completed.
		int retries = SEND_BLOCK_RETRIES;
		// A non-success status is retried up to three times in total; an exception aborts without
		// retrying.
		while(!txSuccess && retries > 0) {
			try {		
				XBeePacket status = localXBeeDevice.sendXBeePacket(blockExpPkt, timeout);
				if(status instanceof TransmitStatusPacket && 
						((TransmitStatusPacket)status).getDeliveryStatus() == XBeeTransmitStatus.SUCCESS) {
					txSuccess = true;
				} else {
					retries--;
				}
			} catch (InvalidModeException | XBeeException e) {
				errorMessage = ERROR_SEND_BLOCK_EXTENDED + e.getMessage();
				return false;
			}
		}
		if(!txSuccess) {
			errorMessage = ERROR_SEND_BLOCK;
			return false;
		}
		return true;
	}
	
	/**
	 * Finish the OTA process for this image by sending the ' Upgrade End Response'
	 * with the same sequence number than the ' Upgrade End Request'.
	 * 
	 * 
	 * @param sequenceNumber The sequence number to use it in the packet.
	 * 
	 * @return {@code true} if the operation completed successfully, {@code false} 
	 * 			otherwise.
	 */
	public boolean finishOTAProcess(int sequenceNumber) {
		clearErrorMessage();
		boolean txSuccess = false;
		String errorMsg = null;
		// Unlike the other send loops, an exception also uses up a retry, and the last exception
		// message is kept for the error text.
		int retries = 3;
		// Create an explicit data frame.
		ExplicitAddressingPacket upgradeEndResp = createUpgradeEndResponsePacket(sequenceNumber);
		while(!txSuccess && retries > 0) {
			try {
				XBeePacket status = localXBeeDevice.sendXBeePacket(upgradeEndResp, timeout);
				if(status instanceof TransmitStatusPacket && 
						((TransmitStatusPacket)status).getDeliveryStatus() == XBeeTransmitStatus.SUCCESS) {
					txSuccess = true;
				} else {
					retries--;
				}
			} catch (InvalidModeException | XBeeException e) {
				errorMsg = e.getMessage();
				retries--;
			}
			try {
				// Runs after every attempt, including the successful one, so this method always
				// takes at least one second.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// Do nothing as this sleep does not need to be exact.
			}
		}
		if (!txSuccess) {
			// Check xbee exception message if this exists.
			if(errorMsg == null) {
				errorMessage = ERROR_SEND_UPGRADE_END;
			} else {
				errorMessage = ERROR_SEND_UPGRADE_END_EXTENDED + errorMsg;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the path of the OTA file being used.
	 * 
	 * @return String with the path where the OTA file is located.
	 */
	public String getOTAFilePath() {
		if(otaFile.getOTAFile() == null)
			return null;
		return otaFile.getOTAFile().getPath();
	}
	
	/**
	 * Sets the path of the OTA file to be used.
	 * 
	 * @param otaFilePath The new path to the OTA file.
	 */
	public void setOTAFilePath(String otaFilePath) {
		// Blocks are not regenerated. They still belong to the previous file until verifyOTAFile
		// or generateOTAFileBlocks is called.
		this.otaFile = new OTAFile(otaFilePath);
	}
	
	/**
	 * Returns the OTA file structure being used.
	 * 
	 * @return OTA file structure.
	 */
	public OTAFile getOTAFile() {
		return otaFile;
	}
	
	/**
	 * Returns the OTA file divided into blocks.
	 * 
	 * @return OTA file blocks are split.
	 */
	public List<byte[]> getOTAFileBlocks() {
		return blocks;
	}
	
	/**
	 * Generates the OTA file blocks array.
	 * 
	 * @throws ParsingException Exception occurred when parsing the file.
	 */
	public void generateOTAFileBlocks() throws ParsingException {
		this.blocks = otaFile.getBlocks();
	}
	
	private void clearErrorMessage() {
		errorMessage = null;
	}
	
	/**
	 * Returns null when the latest operation succeeded or set no message.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * @return {@code null} if bootloader version could not be read;
	 * 			Array of bytes {@code [HW_VER, FW_VER, CHIP_ID]} otherwise.
	 */
	public byte[] getRemoteBootloaderVersion() {
		byte[] bootloaderVersionBytes = new byte[3];
		ATCommandResponse atCommandResponse = null;
		clearErrorMessage();
		try {
			atCommandResponse = XBeeConfiguration.sendATCommand(this.remoteXBeeDevice, new ATCommand(PARAMETER_VH), this.listener);
			// Only a successful two-byte VH response is decoded; anything else falls back to the
			// value cached on the remote device.
			if(atCommandResponse == null || atCommandResponse.getResponseStatus() != ATCommandStatus.OK || atCommandResponse.getResponse() == null || atCommandResponse.getResponse().length != 2)
				bootloaderVersionBytes = null;
			else {
				bootloaderVersionBytes[0] = (byte) (atCommandResponse.getResponse()[0] & 0x0F);			// HW VER.
				// The & 0xFF stops sign extension before the shift. For example, a response of
				// {0x12, 0x34} gives {0x02, 0x03, 0x04}, and a second byte of 0xF4 gives FW 0x0F
				// rather than a negative value.
				bootloaderVersionBytes[1] = (byte) ((atCommandResponse.getResponse()[1] & 0xFF) >> 4);	// FW VER.
				bootloaderVersionBytes[2] = (byte) (atCommandResponse.getResponse()[1] & 0x0F);			// CHIP ID.
			}
		} catch (XBeeException e) {
			bootloaderVersionBytes = null;
			errorMessage = e.getMessage();
		}
		// When the fallback is used, errorMessage may still hold the exception text. Returns null
		// only if neither source has a version.
		if(bootloaderVersionBytes == null && this.remoteXBeeDevice.getBootloaderVersion() != null)
			bootloaderVersionBytes = this.remoteXBeeDevice.getBootloaderVersion();
		return bootloaderVersionBytes;
	}
	
	/**
	 * Returns the next image sequence number.
	 * 
	 * @return the next image sequence number.
	 */
	public int getNextImageSequenceNumber() {
		return this.queryNextImageSequenceNumber;
	}

}
