package com.pelviza.xctung.xbee.models;

import com.pelviza.xbee.DigiMeshDevice;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.ZigBeeDevice;
import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.models.ATCommand;
import com.pelviza.xbee.models.ATCommandResponse;
import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xbee.models.BootloaderMessageType;
import com.pelviza.xbee.models.HardwareVersion;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBeeDeviceType;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.packet.common.ExplicitAddressingPacket;
import com.pelviza.xbee.packet.common.TransmitPacket;
import com.pelviza.xbee.packet.digimesh.RouteInformationPacket;
import com.pelviza.xbee.packet.zigbee.ZigBeeOverTheAirFirmwareUpdateStatusPacket;
import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Drives one over-the-air firmware update: choose an updater node, save and change AO, NO, DH and
 * DL, put the remote in programming mode, send the initialization command, the pages and the
 * finish commands, then restore the saved values. Most public steps clear the previous message,
 * report failure by returning false or null and leave the reason in getErrorMessage. The receive
 * listeners and the waiting methods share otaLock and the answer fields, so only one exchange may
 * be outstanding at a time.
 */
@SuppressWarnings("deprecation")
public class OTAManager {

	// Constants.
	private static final String PARAMETER_DH = "DH";
	private static final String PARAMETER_DL = "DL";
	private static final String PARAMETER_AO = "AO";
	private static final String PARAMETER_NO = "NO";
	
	private static final String PARAMETER_HV = "HV";
	private static final String PARAMETER_MP = "MP";
	
	/**
	 * Sent to the updater node, with a single zero byte by clearRecoveryMode and with the remote
	 * 64-bit address by setRecoveryMode.
	 */
	private static final String COMMAND_RECOVER = "%U";
	private static final String COMMAND_PROGRAMMING_MODE = "%P";
	
	// Error messages.
	private static final String ERROR_UPDATER_NULL = "Updater node has not been determined.";
	private static final String ERROR_COULD_NOT_FIND_NEIGHBOR = "Could not find a good neighbor to be configured as updater node.";
	private static final String ERROR_INITIALIZE_NO_ANSWER = "OTA answer not received.";
	private static final String ERROR_INITIALIZE_INVALID_ANSWER = "OTA answer received is not valid.";
	private static final String ERROR_SEND_PAGE_EXTENDED = "Could not send firmware page. > ";
	private static final String ERROR_SEND_PAGE_TIMEOUT = "Timeout while waiting for OTA firmware answer.";
	private static final String ERROR_SEND_PAGE_NO_ACK = "Didn't receive the acknowledge of the sent page.";
	private static final String ERROR_OTA_NOT_RECEVIDED = "Timeout waiting for OTA firmware update answer.";
	private static final String ERROR_OTA_INVALID_ANSWER = "Invalid OTA firmware update answer.";
	private static final String ERROR_OTA_NO_REMOTE_RESPONSE = "No response received from remote device. Device may be disconnected, not accessible or joined to another network."; 
	private static final String ERROR_ANSWER_NOT_RECEIVED = "Answer not received.";
	private static final String ERROR_COULD_NOT_FIND_PARENT = "Could not find the parent node of the end device.";
	private static final String ERROR_INVALID_PARENT = "An S2C device can only be updated from another S2C device.";
	
	// Constants.
	private static final int ENDPOINT_DATA = 0xE8;  
	
	private static final int BROADCAST_RADIUS_MAXIMUM = 0x00;
	/**
	 * remoteHasParents treats only parent addresses below this value as a real parent.
	 */
	private static final int NETWORK_ADDRESS_NO_PARENTS = 0xFFFE;
	
	/**
	 * Total attempts per page, not extra tries after the first: at most 5 sends.
	 */
	private static final int SEND_PAGE_RETRIES = 5;
	
	// Constants.
	private static final byte[] PROFILE_DIGI = new byte[] {(byte)0xC1, 0x05};
	/**
	 * The cluster is chosen per packet: LOCAL when the local device is itself the updater, REMOTE
	 * otherwise.
	 */
	private static final byte[] CLUSTER_OTA_FW_UPDATE_REMOTE_UPDATER = new byte[] {(byte)0x71, (byte)0xFF};
	private static final byte[] CLUSTER_OTA_FW_UPDATE_LOCAL_UPDATER = new byte[] {(byte)0x71, (byte)0xFE};
	
	/**
	 * Passed as the %P parameter in putRemoteInProgrammingMode; on 802.15.4 it goes out as its hex
	 * string instead of raw bytes.
	 */
	private static final byte[] PRESERVE_NW_SETTINGS_DATA = new byte[] {0x54, 0x41};
	private static final byte[] INITIALIZATION_DATA = new byte[] {0x01, 0x51};
	private static final byte[] END_OF_FILE_DATA = new byte[] {0x01, 0x04};

	/**
	 * An S2C target may only be updated through an S2C updater; membership is checked in isS2C.
	 */
	private static final List<HardwareVersionEnum> S2C_HW_VERSIONS = new ArrayList<HardwareVersionEnum>();
	static {
		S2C_HW_VERSIONS.add(HardwareVersionEnum.XBP24C);
		S2C_HW_VERSIONS.add(HardwareVersionEnum.XB24C);
		S2C_HW_VERSIONS.add(HardwareVersionEnum.XBP24C_S2C_SMT);
		S2C_HW_VERSIONS.add(HardwareVersionEnum.XBP24C_TH_DIP);
		S2C_HW_VERSIONS.add(HardwareVersionEnum.XB24C_TH_DIP);
		S2C_HW_VERSIONS.add(HardwareVersionEnum.S2C_P5_2021_REFRESH);
	}
	
	// Parameters
	
	/* XBee local device where the firmware update wizard has been opened. */
	private XBeeDevice localXBeeDevice;
	/* XBee device used as updater node. */
	private XBeeDevice updaterXBeeDevice;
	/* XBee remote device that is going to be updated. */
	private XBeeDevice remoteXBeeDevice;
	/* XBee remote neighbor used in Digi Mesh when updating a non-neighbor node. */
	private XBeeDevice selectedNeighbor;
	/* List that contains all the discovered nodes in the network. */
	private ArrayList<XBeeDevice> discoveredNodes;

	/* Object used as exclusive lock for synchronization purposes. */
	private Object otaLock = new Object();
	
	/* Bootloader reply to the last reception of OTA packet. */
	private BootloaderMessageType otaMessageType;
	/* Whether an OTA packet has been received. */
	private boolean otaPacketReceived;
	/* Whether the Trace Route has finished. */
	private boolean traceRouteFinished;
	/* Whether the target device is in the route trace. */
	private boolean targetInRoute;
	
	/* Whether the update process has started, so the timeout will be longer while waiting for the OTA answer. */
	private boolean updateStarted;
	
	/* Operation error message. */
	private String errorMessage = null;
	
	// Old values, we need to restore them.
	private String oldDHValue;
	/**
	 * These hold values exactly as read and are written back unchanged, so each save call must
	 * come before the matching set call or the restore writes whatever was stored before.
	 */
	private String oldDLValue;
	private String oldAOValue;
	private String oldNOValue;
	
	// The block count extracted from a received packet.
	private int otaBlockCount;
	// The expected block count.
	private int expectedOTABlockCount;
	// Used timeout.
	private int timeout;
	
	// Firmware update wizard progress listener.
	private IOperationProgressListener listener;
	
	/**
	 * Accepts only the first OTA status packet that fits the current wait. Type and block are
	 * stored even when the block does not match, but then the wait is not released, so
	 * getOTAFWResponse times out yet returns that packet's type.
	 */
	public XBeePacketReceiveListener OTAPacketReceiveListener = new XBeePacketReceiveListener() {
		@Override
		public void packetReceived(XBeePacket packet) {
			if (!(packet instanceof ZigBeeOverTheAirFirmwareUpdateStatusPacket)) {
				return;
			}
			
			if (otaPacketReceived) {
				return;
			}
			
			// We got the answer.
			otaMessageType = ((ZigBeeOverTheAirFirmwareUpdateStatusPacket)packet).getBootloaderMessageType();
			otaBlockCount = ((ZigBeeOverTheAirFirmwareUpdateStatusPacket)packet).getBlockNumber();
			
			// If block count is not the expected one, let the timer run out to terminate the operation.
			if (expectedOTABlockCount != -1) {
				// An expected count of -1 accepts any block; getOTAFWResponse() uses it for the
				// initialization answer.
				if (otaBlockCount != expectedOTABlockCount)
					return;
				
				otaPacketReceived = true;
			} else
				otaPacketReceived = true;
			
			// Removing itself before notifying keeps later packets from overwriting the answer
			// being read by the waiting thread.
			localXBeeDevice.removePacketReceiveListener(this);
			// We have the packet answer, resume the thread.
			synchronized (otaLock) {
				otaLock.notify();
			}
		}
	};
	
	/**
	 * Ends the route trace when the hop reaches selectedNeighbor or when the remote device answers
	 * as a responder; targetInRoute stays true once set.
	 */
	public XBeePacketReceiveListener traceRoutePacketReceiveListener = new XBeePacketReceiveListener() {
		@Override
		public void packetReceived(XBeePacket packet) {
			if (!(packet instanceof RouteInformationPacket)) {
				return;
			}
			
			if (traceRouteFinished) {
				return;
			}
			
			RouteInformationPacket rrPacket = (RouteInformationPacket)packet;

			// Check if the destination device is in the trace route.
			if (rrPacket.getResponderAddress().equals(remoteXBeeDevice.get64bitAddress()))
				targetInRoute = true;
			
			// selectedNeighbor must be assigned before this listener is registered;
			// getBestNeighborS2CDM sets it before each probe.
			if (rrPacket.getReceiverAddress().equals(selectedNeighbor.get64bitAddress()) || targetInRoute) {
				traceRouteFinished = true;
				// We have the packet answer, resume the thread.
				synchronized (otaLock) {
					otaLock.notify();
				}
			}
		}
	};
	
	/**
	 * Class constructor. Instantiates a new {@link OTAManager}
	 * object with the given local {@link XBeeDevice} and the
	 * given remote {@link XBeeDevice} to be updated.
	 * 
	 * @param localXBeeDevice Local device where the firmware
	 *        update wizard has been opened.
	 * @param remoteXBeeDevice Remote device that is going to
	 *        be updated.
	 * @param discoveredNodes List that contains all the discovered
	 *        nodes in the network.
	 * @param timeout Timeout for OTA commands.
	 * @param listener Progress listener.
	 */
	public OTAManager(XBeeDevice localXBeeDevice, XBeeDevice remoteXBeeDevice,
			ArrayList<XBeeDevice> discoveredNodes, int timeout,
			IOperationProgressListener listener) {
		// timeout is in milliseconds, as it goes straight to Object.wait; with 0 a wait after the
		// update has started blocks until an answer arrives.
		this.localXBeeDevice = localXBeeDevice;
		this.remoteXBeeDevice = remoteXBeeDevice;
		this.discoveredNodes = discoveredNodes;
		this.timeout = timeout;
		this.listener = listener;
	}

	/**
	 * Reads the value of local AO parameter and stores it.
	 * 
	 * @return {@code true} if the AO parameter was read successfully, 
	 *         {@code false} otherwise.
	 *         
	 * @see #restoreAOParameter()
	 */
	public boolean saveAOFromLocal() {
		this.clearErrorMessage();
		try {
			// Must run before setAOParameter, since restoreAOParameter writes back this stored
			// value.
			oldAOValue = XBeeConfiguration.readParameter(localXBeeDevice, PARAMETER_AO, listener);
		} catch (XBeeException e) {
			this.errorMessage = e.getMessage();
			return false;
		}
		return true;
	}
	
	/**
	 * Reads the value of local NO parameter and stores it.
	 * 
	 * @return {@code true} if the NO parameter was read successfully, 
	 *         {@code false} otherwise.
	 */
	public boolean saveNOFromLocal() {
		this.clearErrorMessage();
		try {
			oldNOValue = XBeeConfiguration.readParameter(localXBeeDevice, PARAMETER_NO, listener);
		} catch (XBeeException e) {
			this.errorMessage = e.getMessage();
			return false;
		}
		return true;
	}
	
	/**
	 * Reads the value of the DH and DL parameter of the updater 
	 * node and stores them.
	 * 
	 * @return {@code true} if DH and DL where read successfully, 
	 *         {@code false} otherwise.
	 *         
	 * @see #restoreDHDLParameters()
	 */
	public boolean saveDHDLFromUpdater() {
		this.clearErrorMessage();
		if (updaterXBeeDevice == null) {
			this.errorMessage = ERROR_UPDATER_NULL;
			return false;
		}
		
		try {
			// Read the value of DH parameter from updater device.
			oldDHValue = XBeeConfiguration.readParameter(updaterXBeeDevice, PARAMETER_DH, listener);
			// Read the value of DL parameter from updater device.
			oldDLValue = XBeeConfiguration.readParameter(updaterXBeeDevice, PARAMETER_DL, listener);
		} catch (XBeeException e) {
			this.errorMessage = e.getMessage();
			return false;
		}
		return true;
	}
	
	/**
	 * Writes the value 0 to the local AO parameter.
	 * 
	 * @return {@code true} if the operation was successful, 
	 *         {@code false} otherwise.
	 *         
	 * @see #restoreAOParameter()
	 */
	public boolean setAOParameter() {
		this.clearErrorMessage();
		
		try {
			ATCommandStatus status = XBeeConfiguration.setParameter(localXBeeDevice, PARAMETER_AO, "0", listener);
			
			if (status != null && status == ATCommandStatus.OK)
				return true;
			
			// Error setting the AO parameter to 0.
			this.errorMessage = status == null ? ERROR_ANSWER_NOT_RECEIVED : status.getDescription();
			return false;
		} catch (XBeeException e) {
			this.errorMessage = e.getMessage();
			return false;
		}
	}
	
	/**
	 * Writes the 64-bit address of the remote device to the DH and DL
	 * parameters of the updater node and applies the changes. 
	 * 
	 * @return {@code true} if the operation was successful, 
	 *         {@code false} otherwise.
	 *         
	 * @see #restoreDHDLParameters()
	 */
	public boolean setDHDLParameters() {
		this.clearErrorMessage();
		
		if (updaterXBeeDevice == null) {
			this.errorMessage = ERROR_UPDATER_NULL;
			return false;
		}
		
		// Extract high and low parts of the remote 64-bit Address.
		String highAddress = remoteXBeeDevice.get64bitAddress().toString().substring(0, 8);
		// The address string is split as 16 hex digits, e.g. 1122334455667788 gives DH 11223344
		// and DL 55667788.
		String lowAddress = remoteXBeeDevice.get64bitAddress().toString().substring(8);
		
		// Steps run in order DH, DL, then AC to apply; the first failure stops the sequence and
		// earlier writes are not undone here.
		try {
			// Set DH on the updater com port device.
			ATCommandStatus status = XBeeConfiguration.setParameter(updaterXBeeDevice, PARAMETER_DH, highAddress, listener);
			
			if (status != null && status == ATCommandStatus.OK) {
				// DH command correctly sent to updater, send DL now.
				status = XBeeConfiguration.setParameter(updaterXBeeDevice, PARAMETER_DL, lowAddress, listener);
			} else {
				// Error setting the DH parameter on the updater node.
				this.errorMessage = status == null ? ERROR_ANSWER_NOT_RECEIVED : status.getDescription();
				return false;
			}
			
			if (status != null && status == ATCommandStatus.OK) {
				// Everything correctly set.
				// Apply changes.
				status = XBeeConfiguration.setParameter(updaterXBeeDevice, "AC", null, listener);
			} else {
				// Error setting the DL parameter on the updater node.
				this.errorMessage = status == null ? ERROR_ANSWER_NOT_RECEIVED : status.getDescription();
				return false;
			}
			
			if (status != null && status == ATCommandStatus.OK) {
				// Everything correctly sent. Return true.
				return true;
			} else {
				// Error applying the changes.
				this.errorMessage = status == null ? ERROR_ANSWER_NOT_RECEIVED : status.getDescription();
				return false;
			}
			
		} catch (XBeeException e) {
			this.errorMessage = e.getMessage();
			return false;
		}
	}
	
	/**
	 * Writes the given value to the NO parameter.
	 * 
	 * @param value Value to write.
	 * 
	 * @return {@code true} if the operation was successful, 
	 *         {@code false} otherwise.
	 */
	public boolean setNOParameter(String value) {
		this.clearErrorMessage();
		
		try {
			// Set the NO parameter.
			ATCommandStatus status = XBeeConfiguration.setParameter(localXBeeDevice, PARAMETER_NO, value, listener);
			
			if (status != null && status == ATCommandStatus.OK) {
				return true;
			}
			// Error setting the NO parameter.
			this.errorMessage = status == null ? ERROR_ANSWER_NOT_RECEIVED : status.getDescription();
			return false;
		} catch (XBeeException e) {
			this.errorMessage = e.getMessage();
			return false;
		}
	}
	
	/**
	 * Restores the AO parameter to its original value.
	 * 
	 * @return {@code true} if the operation was successful, 
	 *         {@code false} otherwise.
	 * 
	 * @see #saveAOFromLocal()
	 */
	public boolean restoreAOParameter() {
		this.clearErrorMessage();
		try {
			// Restore original AO value of the local device.
			ATCommandStatus status = XBeeConfiguration.setParameter(localXBeeDevice, PARAMETER_AO, oldAOValue, listener);
			
			if (status != null && status == ATCommandStatus.OK) {
				// Everything correctly restored. Return true.
				return true;
			}
			// Error restoring the AO parameter.
			this.errorMessage = status == null ? ERROR_ANSWER_NOT_RECEIVED : status.getDescription();
			return false;
			
		} catch (XBeeException e) {
			this.errorMessage = e.getMessage();
			return false;
		}
	}
	
	/**
	 * Restores the DH and DL parameters to their original values.
	 * 
	 * @return {@code true} if the operation was successful, 
	 *         {@code false} otherwise.
	 *         
	 * @see #saveDHDLFromUpdater()
	 */
	public boolean restoreDHDLParameters() {
		this.clearErrorMessage();
		
		if (updaterXBeeDevice == null) {
			this.errorMessage = ERROR_UPDATER_NULL;
			return false;
		}
		
		try {
			// Restore original DH value of the updater com port device.
			ATCommandStatus status = XBeeConfiguration.setParameter(updaterXBeeDevice, PARAMETER_DH, oldDHValue, listener);
			
			if (status != null && status == ATCommandStatus.OK) {
				// DH command correctly sent to updater, send DL now.
				status = XBeeConfiguration.setParameter(updaterXBeeDevice, PARAMETER_DL, oldDLValue, listener);
			} else {
				// Error restoring the DH parameter.
				this.errorMessage = status == null ? ERROR_ANSWER_NOT_RECEIVED : status.getDescription();
				return false;
			}
			
			if (status != null && status == ATCommandStatus.OK) {
				// Everything correctly restored. Return true.
				return true;
			}
			// Error restoring the DL parameter.
			this.errorMessage = status == null ? ERROR_ANSWER_NOT_RECEIVED : status.getDescription();
			return false;
			
		} catch (XBeeException e) {
			this.errorMessage = e.getMessage();
			return false;
		}
	}
	
	/**
	 * Clears recovery mode on the updater node by sending the AT command "%U".
	 * 
	 * @return {@code true} if the recovery mode was successfully cleared, 
	 *         {@code false} otherwise.
	 * 
	 * @see #setRecoveryMode()
	 */
	public boolean clearRecoveryMode() {
		this.clearErrorMessage();
		
		if (updaterXBeeDevice == null) {
			this.errorMessage = ERROR_UPDATER_NULL;
			return false;
		}
		
		updaterXBeeDevice.setCurrentFrameID(3);
		
		// Up to 3 attempts with a 1 s pause after every failure, the last one included, so a total
		// failure takes at least 3 s. Interrupts during the pause are ignored.
		int retries = 3;
		boolean success = false;
		
		while (!success && retries > 0) {
			try {
				// Send AT command "%U" to the updater device. Address does not matter.
				ATCommand recoverCmd = new ATCommand(COMMAND_RECOVER, new byte[1]);
				// Attempt to set the %U command in the module.
				ATCommandResponse response = XBeeConfiguration.sendATCommand(updaterXBeeDevice, recoverCmd, listener);
				
				if (response == null || response.getResponseStatus() != ATCommandStatus.OK) {
					this.errorMessage = response == null ? ERROR_ANSWER_NOT_RECEIVED : response.getResponseStatus().getDescription();
					retries--;
					// Wait 1 second before trying again.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
					continue;
				}
				success = true;
				
			} catch (XBeeException e) {
				this.errorMessage = e.getMessage();
				retries--;
				// Wait 1 second before trying again.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {}
			}
		}
		
		if (!success)
			return false;
		
		// Clears messages left by failed earlier attempts, so a success never reports an error.
		this.clearErrorMessage();
		return true;
	}
	
	/**
	 * Sets the Recovery Mode on the updater node by sending the AT 
	 * command "%U" with the remote XBee 64-bit address as parameter.
	 * 
	 * @return {@code true} if the recovery mode set correctly, 
	 *         {@code false} otherwise.
	 *         
	 * @see #clearRecoveryMode()
	 */
	public boolean setRecoveryMode() {
		this.clearErrorMessage();
		
		if (updaterXBeeDevice == null) {
			this.errorMessage = ERROR_UPDATER_NULL;
			return false;
		}
		
		updaterXBeeDevice.setCurrentFrameID(3);
		// The updater answers the recovery command with a query response, which the caller
		// waits for with getOTAFWResponse().
		resetOTAAnswer(-1);
		
		// The parameter is the 8 raw bytes of the remote 64-bit address, not its hex string.
		try {
			// Send AT command "%U" to the updater device. The parameter must be the remote XBee 64-bit address.
			ATCommand recoverCmd = new ATCommand(COMMAND_RECOVER, remoteXBeeDevice.get64bitAddress().getValue());
			// Attempt to set the %U command in the module.
			ATCommandResponse response = XBeeConfiguration.sendATCommand(updaterXBeeDevice, recoverCmd, listener);
			
			if (response != null && response.getResponseStatus() == ATCommandStatus.OK)
				return true;
			
			this.errorMessage = response == null ? ERROR_ANSWER_NOT_RECEIVED : response.getResponseStatus().getDescription();
			return false;
		} catch (XBeeException e) {
			this.errorMessage = e.getMessage();
			return false;
		}
	}
	
	/**
	 * Puts the remote device in programming mode by sending 
	 * the AT command "%P" with the preserve network settings 
	 * data as parameter.
	 * 
	 * @return {@code true} if the remote device is in programming
	 *         mode, {@code false} otherwise.
	 */
	public boolean putRemoteInProgrammingMode() {
		this.clearErrorMessage();
		if (updaterXBeeDevice == null) {
			this.errorMessage = ERROR_UPDATER_NULL;
			return false;
		}
		
		updaterXBeeDevice.setCurrentFrameID(3);
		
		try {
			// %P goes to the remote device, not the updater, although the updater must already be
			// set.
			ATCommand progModeCmd = new ATCommand(COMMAND_PROGRAMMING_MODE, PRESERVE_NW_SETTINGS_DATA);
			
			ATCommandStatus status = null;
			ATCommandResponse response = null;
			
			// On 802.15.4 the command is written as a parameter with a hex string value and only a
			// status comes back; other protocols send the raw command, so a missing response can
			// be reported as an unreachable remote.
			if (localXBeeDevice.getXBeeProtocol() == XBeeProtocol.RAW_802_15_4)
				status = XBeeConfiguration.setParameter(remoteXBeeDevice, 
						progModeCmd.getCommand(), 
						HexUtils.byteArrayToHexString(progModeCmd.getParameter()), 
						listener);
			else {
				// Attempt to set the %P command in the module.
				response = XBeeConfiguration.sendATCommand(remoteXBeeDevice, progModeCmd, listener);
				
				if (response == null) {
					this.errorMessage = ERROR_OTA_NO_REMOTE_RESPONSE;
					return false;
				}
				
				status = response.getResponseStatus();
			}
			
			if (status == ATCommandStatus.OK)
				return true;
			
			this.errorMessage = status == null ? ERROR_ANSWER_NOT_RECEIVED : status.getDescription(); 
			return false;
		} catch (XBeeException e) {
			this.errorMessage = e.getMessage();
			return false;
		}
	}
	
	/**
	 * Sends the Transfer initialization command (0151) to
	 * the updater node.
	 * 
	 * @return {@code true} if the OTA answer is valid,
	 *         {@code false} otherwise.
	 *         
	 * @see #sendFirmwarePage(byte[])
	 * @see #sendFinishCommand()
	 */
	public boolean sendTransferInitializationCommand() {
		this.clearErrorMessage();
		
		if (updaterXBeeDevice == null) {
			this.errorMessage = ERROR_UPDATER_NULL;
			return false;
		}
		
		// Use the local updater cluster if the local device is the updater, the remote one otherwise.
		byte[] cluster = CLUSTER_OTA_FW_UPDATE_REMOTE_UPDATER;
		// The updater is compared with equals against the local device, so passing the local
		// device to setUpdaterNode selects the local cluster.
		if (localXBeeDevice.equals(updaterXBeeDevice))
			cluster = CLUSTER_OTA_FW_UPDATE_LOCAL_UPDATER;
		
		// Create Firmware Update packet to be sent to the updater device.
		ExplicitAddressingPacket packet = new ExplicitAddressingPacket(
				0,
				updaterXBeeDevice.get64bitAddress(),
				updaterXBeeDevice.get16bitAddress(),
				ENDPOINT_DATA, ENDPOINT_DATA,
				cluster, PROFILE_DIGI, 
				BROADCAST_RADIUS_MAXIMUM, 64,
				INITIALIZATION_DATA);
		// Registered before sending; removed again on a send failure so it does not linger for a
		// later exchange.
		resetOTAAnswer(-1);
		localXBeeDevice.addPacketReceiveListener(OTAPacketReceiveListener);
		
		// Send Explicit packet Async.
		try {
			localXBeeDevice.sendXBeePacketAsync(packet);
		} catch (InvalidModeException e) {
			localXBeeDevice.removePacketReceiveListener(OTAPacketReceiveListener);
			this.errorMessage = e.getMessage();
			return false;
		} catch (XBeeException e) {
			localXBeeDevice.removePacketReceiveListener(OTAPacketReceiveListener);
			this.errorMessage = e.getMessage();
			return false;
		}
		
		// Read the response.
		getOTAFWResponse();
		// getOTAFWResponse() waits for an answer with any block number.
		if (otaMessageType == null) {
			this.errorMessage = ERROR_INITIALIZE_NO_ANSWER;
			return false;
		}
			
		if (otaMessageType != BootloaderMessageType.MESSAGE_QUERY_RESPONSE) {
			this.errorMessage = ERROR_INITIALIZE_INVALID_ANSWER + " - " + otaMessageType.getDescription();
			return false;
		}
		
		// We have initiated the transfer, the update has started.
		updateStarted = true;
		// updateStarted stays set on this instance from here on and shortens every later wait to
		// plain timeout.
		return true;
	}
	
	/**
	 * Waits until an OTA message is received, checks if timeout expired or
	 * until an error occurs.
	 * 
	 * @return The Bootloader message type received as a response to the 
	 *         last Firmware update sent packet.
	 * 
	 * @see #getOTAFWResponse(int)
	 */
	public BootloaderMessageType getOTAFWResponse() {
		return getOTAFWResponse(-1);
	}
	
	/**
	 * Waits until an OTA message is received, checks if timeout expired or
	 * until an error occurs.
	 * 
	 * @param block The expected block count.
	 * 
	 * @return The Bootloader message type received as a response to the 
	 *         last Firmware update sent packet.
	 *         
	 * @see #getOTAFWResponse()
	 */
	public BootloaderMessageType getOTAFWResponse(int block) {
		this.clearErrorMessage();
		
		// The answer fields are reset by the sender before the listener is registered, so an
		// answer that arrives before this point is kept.
		expectedOTABlockCount = block;
		
		// Wait for the answer unless it has already arrived.
		synchronized (otaLock) {
			try {
				// Before the first successful initialization the wait is the larger of timeout and
				// the remote default, e.g. 2000 and 4000 ms give 4000; afterwards it is timeout
				// alone. The wait is not looped, so an interrupt also ends it and the flags below
				// decide the result.
				if (!otaPacketReceived)
					otaLock.wait(updateStarted ? timeout : Math.max(timeout, remoteXBeeDevice.getDefaultTimeout()));
			} catch (InterruptedException e) {}
		}
		
		// Covers the timeout case; on a matching answer the listener has already removed itself.
		localXBeeDevice.removePacketReceiveListener(OTAPacketReceiveListener);
		
		// A non-null type returned together with this error means a packet with another block
		// number arrived.
		if (!otaPacketReceived)
			this.errorMessage = ERROR_OTA_NOT_RECEVIDED;
		else if (otaMessageType == null)
			this.errorMessage = ERROR_OTA_INVALID_ANSWER;
		
		return otaMessageType;
	}
	
	/**
	 * Resets the last received answer and sets the expected block count.
	 * 
	 * @param block The expected block count.
	 */
	private void resetOTAAnswer(int block) {
		otaMessageType = null;
		otaBlockCount = -1;
		otaPacketReceived = false;
		expectedOTABlockCount = block;
	}
	
	/**
	 * Sends the given firmware page to the updater node.
	 * 
	 * @param data Data to be sent.
	 * 
	 * @return The result of the operation. {@code True} if the operation
	 *         was successful, {@code false} otherwise.
	 */
	public boolean sendFirmwarePage(byte[] data) {
		this.clearErrorMessage();
		
		if (updaterXBeeDevice == null) {
			this.errorMessage = ERROR_UPDATER_NULL;
			return false;
		}
		
		// data must hold at least 2 bytes; data[1] is read as an unsigned block number, e.g. 0xFF
		// gives 255.
		boolean success = false;
		// Get the block number from the data file.
		int block = data[1] & 0xFF;
		// The retries.
		int retry = 0;
		
		// Each attempt resends the same page with frame ID block + 2 (block 3 gives 5). A send
		// exception ends the method at once without retrying, while a timeout, a non-ACK or a
		// wrong block is retried.
		while (!success && retry < SEND_PAGE_RETRIES) {
			// Use the local updater cluster if the local device is the updater, the remote one otherwise.
			byte[] cluster = CLUSTER_OTA_FW_UPDATE_REMOTE_UPDATER;
			if (localXBeeDevice.equals(updaterXBeeDevice))
				cluster = CLUSTER_OTA_FW_UPDATE_LOCAL_UPDATER;
			
			// Create Firmware Update packet to be sent through the local device.
			ExplicitAddressingPacket packet = new ExplicitAddressingPacket(
					block + 2,
					updaterXBeeDevice.get64bitAddress(),
					updaterXBeeDevice.get16bitAddress(),
					ENDPOINT_DATA, ENDPOINT_DATA,
					cluster, PROFILE_DIGI, 
					BROADCAST_RADIUS_MAXIMUM, 64, data);
			resetOTAAnswer(block);
			localXBeeDevice.addPacketReceiveListener(OTAPacketReceiveListener);
			
			// Send Explicit packet Async.
			try {
				localXBeeDevice.sendXBeePacketAsync(packet);
			} catch (InvalidModeException e) {
				localXBeeDevice.removePacketReceiveListener(OTAPacketReceiveListener);
				this.errorMessage = ERROR_SEND_PAGE_EXTENDED + e.getMessage();
				return false;
			} catch (XBeeException e) {
				localXBeeDevice.removePacketReceiveListener(OTAPacketReceiveListener);
				this.errorMessage = ERROR_SEND_PAGE_EXTENDED + e.getMessage();
				return false;
			}
			
			// Get the response.
			BootloaderMessageType message = getOTAFWResponse(block);
			// An ACK counts only when its block number equals the page's block.
			if (message == null)
				this.errorMessage = ERROR_SEND_PAGE_TIMEOUT;
			else if (message != BootloaderMessageType.MESSAGE_ACK || block != otaBlockCount)
				this.errorMessage = ERROR_SEND_PAGE_NO_ACK;
			else
				success = true;
		
			retry++;
			
			// If not success, wait 500 ms before next retry.
			try {
				// The pause follows every failed attempt, the last one too, so five failures cost
				// about 2.5 s of sleeping on top of the waits.
				if (!success)
					Thread.sleep(500);
			} catch (InterruptedException e2) {}
		}
		
		if (!success)
			return false;
		
		return true;
	}
	
	/**
	 * Sends the initialization (0151) and finish (0104) commands to the
	 * updater node.
	 * 
	 * @return {@code true} if both commands were sent,
	 *         {@code false} otherwise.
	 *         
	 * @see #sendFirmwarePage(byte[])
	 * @see #sendTransferInitializationCommand()
	 */
	public boolean sendFinishCommand() {
		this.clearErrorMessage();
		
		if (updaterXBeeDevice == null) {
			this.errorMessage = ERROR_UPDATER_NULL;
			return false;
		}
		
		// Use the local updater cluster if the local device is the updater, the remote one otherwise.
		byte[] cluster = CLUSTER_OTA_FW_UPDATE_REMOTE_UPDATER;
		if (localXBeeDevice.equals(updaterXBeeDevice))
			cluster = CLUSTER_OTA_FW_UPDATE_LOCAL_UPDATER;
		
		// Create the 0151 packet to be sent through the local device.
		ExplicitAddressingPacket initializationPacket = new ExplicitAddressingPacket(
				5,
				updaterXBeeDevice.get64bitAddress(),
				updaterXBeeDevice.get16bitAddress(),
				ENDPOINT_DATA, ENDPOINT_DATA,
				cluster, PROFILE_DIGI, 
				BROADCAST_RADIUS_MAXIMUM, 64,
				INITIALIZATION_DATA);
		
		// Create the 0104 packet to be sent through the local device.
		ExplicitAddressingPacket endOfFilePacket = new ExplicitAddressingPacket(
				5,
				updaterXBeeDevice.get64bitAddress(),
				updaterXBeeDevice.get16bitAddress(),
				ENDPOINT_DATA, ENDPOINT_DATA,
				cluster, PROFILE_DIGI, 
				BROADCAST_RADIUS_MAXIMUM, 64,
				END_OF_FILE_DATA);
		
		// Neither command waits for an answer; both use frame ID 5 and each is followed by a fixed
		// 2 s pause, so this always takes about 4 s.
		boolean success = true;
		
		try {
			// A failed first send does not skip the second one; the message left is from the last
			// failing send.
			localXBeeDevice.sendXBeePacketAsync(initializationPacket);
		} catch (InvalidModeException e) {
			this.errorMessage = ERROR_SEND_PAGE_EXTENDED + e.getMessage();
			success = false;
		} catch (XBeeException e) {
			this.errorMessage = ERROR_SEND_PAGE_EXTENDED + e.getMessage();
			success = false;
		}
		
		// Wait before sending next packet.
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e2) {}
		
		try {
			localXBeeDevice.sendXBeePacketAsync(endOfFilePacket);
		} catch (InvalidModeException e) {
			this.errorMessage = ERROR_SEND_PAGE_EXTENDED + e.getMessage();
			success = false;
		} catch (XBeeException e) {
			this.errorMessage = ERROR_SEND_PAGE_EXTENDED + e.getMessage();
			success = false;
		}
		
		// Wait before finishing.
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e2) {}
		
		if (!success)
			return false;
		
		return true;
	}
	
	/**
	 * Gets the best neighbor to be configured as updater node.
	 * 
	 * @return The best neighbor to be configured as updater node.
	 *         Possible cases:
	 *         <ul>
	 *         <li>The local device if the remote device has a parent
	 *         and that parent is the local device</li>
	 *         <li>One of the discovered nodes if the remote device has
	 *         a parent and that parent has been discovered</li>
	 *         <li>The parent found among the neighbors of the remote
	 *         device if the remote device has a parent</li>
	 *         <li>The neighbor with the best signal that passes a
	 *         loopback test if the remote device has no parent</li>
	 *         </ul>
	 *         This is {@code null} if an error occurs.
	 */
	public XBeeDevice getBestNeighbor() {
		// Preference order: local device as parent, a discovered node as parent, a neighbor of the
		// remote as parent, then, without a parent, the first router neighbor that is local or
		// passes a loopback test. The remote device is cast to ZigBeeDevice, so this path is for
		// Zigbee targets only.
		XBeeDevice bestNeighbor = null;
		
		// Check if the remote device is an S2C device. Then the updater must also be an S2C device.
		boolean isRemoteS2CDevice = isS2C(remoteXBeeDevice);
		
		// Clear the error message.
		this.clearErrorMessage();
		
		// Check if remote device has a parent.
		if (remoteHasParents()) {
			// Get parent 16-bit address.
			XBee16BitAddress pAddr = ((ZigBeeDevice)remoteXBeeDevice).getParentAddress();
			
			// Remote device has a parent. If our device is the parent we can update the remote device. 
			if (pAddr.equals(localXBeeDevice.get16bitAddress())) {
				// A parent that is not S2C ends the search with an error instead of trying other
				// nodes.
				if (isRemoteS2CDevice) {
					// Check if the local device is an S2C device too.
					if (!isS2C(localXBeeDevice)) {
						// Local device is not S2C, return error. This is unsupported.
						this.errorMessage = ERROR_INVALID_PARENT;
						return null;
					}
				}
				// The local parent is returned without a loopback test.
				return localXBeeDevice;
			}

			// Check if network discovery list contains the parent node.
			for (XBeeDevice node : discoveredNodes) {
				// Parents are matched by 16-bit address only.
				if (pAddr.equals(node.get16bitAddress())) {
					if (isRemoteS2CDevice) {
						// Check if the discovered node device is an S2C device.
						if (!isS2C(node)) {
							// Discovered node device is not S2C, return error. This is unsupported.
							this.errorMessage = ERROR_INVALID_PARENT;
							return null;
						}
					}
					
					bestNeighbor = node;
					return bestNeighbor;
				}
			}
			
			// Neighbor is not in the network discovery, so get the neighbors of the remote device.
			List<XBeeDevice> neighbors = getNeighbors();
			// getNeighbors has already set the error message.
			if (neighbors == null)
				return null;
			for (XBeeDevice neighbor : neighbors) {
				if (pAddr.equals(neighbor.get16bitAddress())) {
					if (isRemoteS2CDevice) {
						// Check if the neighbor device is an S2C device.
						if (!isS2C(neighbor)) {
							// Neighbor device is not S2C, return error. This is unsupported.
							this.errorMessage = ERROR_INVALID_PARENT;
							return null;
						}
					}
					
					bestNeighbor = neighbor;
					return bestNeighbor;
				}
			}
			
			// We could not find the neighbor. Return error.
			this.errorMessage = ERROR_COULD_NOT_FIND_PARENT;
			return null;
			
		} else {
			// The remote device has no parents. We must select the neighbor with the best RSSI.
			
			// Get neighbors of the remote device.
			List<XBeeDevice> neighbors = getNeighbors();
			if (neighbors == null)
				return null;
			
			for (XBeeDevice neighbor : neighbors) {
				// Neighbors are cast to ZigBeeDevice here; end devices are never chosen in this
				// branch.
				if (((ZigBeeDevice)neighbor).getDeviceType() == XBeeDeviceType.END_DEVICE) {
					continue;
				}
				
				// Skip the remote device itself.
				if (neighbor.equals(remoteXBeeDevice))
					continue;
				
				// Check if the remote device is an S2C. If it is, the neighbor must also be an S2C device to test it.
				if (isRemoteS2CDevice) {
					if (!isS2C(neighbor))
						continue;
				}
				
				// If the neighbor is the local, then skip the loopback test.
				if (neighbor.equals(localXBeeDevice)) {
					// Neighbors come sorted with the highest signal value first, so the first
					// local or loopback-passing candidate wins.
					bestNeighbor = localXBeeDevice;
					break;
				}
				
				// Perform a loopback test.
				LoopbackTester lbTest = new LoopbackTester(localXBeeDevice, neighbor, listener);
				boolean success = lbTest.doLoopbackTest();
				if (success) {
					bestNeighbor = neighbor;
					break;
				}
			}
		}
		
		if (bestNeighbor == null)
			this.errorMessage = ERROR_COULD_NOT_FIND_NEIGHBOR;
		
		return bestNeighbor;
	}
	
	/**
	 * Sorts the given neighbors by quality and returns them as a list.
	 * 
	 * @param list Set of neighbors to be sorted by quality.
	 * 
	 * @return The sorted by quality neighbors {@code ArrayList}.
	 */
	private ArrayList<XBeeDevice> sortNeighborsByQuality(Set<XBeeDevice> list) {
		// Create array list of neighbors from the given set, so it can be ordered.
		ArrayList<XBeeDevice> neighbors = new ArrayList<XBeeDevice>(list);
		
		// Descending by getSignalStrength, e.g. values 70, 40, 55 sort as 70, 55, 40; on equal
		// values the local device goes first.
		Collections.sort(neighbors, new Comparator<XBeeDevice>() {
			@Override
			public int compare(XBeeDevice left, XBeeDevice right) {
				int leftRSSI = ((ZigBeeDevice)left).getSignalStrength();
				int rightRSSI = ((ZigBeeDevice)right).getSignalStrength();
				
				if (leftRSSI < rightRSSI)
					return 1;
				if (leftRSSI > rightRSSI)
					return -1;
				if (left.equals(localXBeeDevice))
					return -1;
				if (right.equals(localXBeeDevice))
					return 1;
				
				return 0;
			}
		});
		
		return neighbors;
	}
	
	/**
	 * Gets the best neighbor (gateway node) to be configured as updater node of the
	 * remote device belonging to a DigiMesh network.
	 * 
	 * @return The best neighbor to be configured as updater node. {@code Null} if an error occurs.
	 */
	public XBeeDevice getBestNeighborS2CDM() {
		// Clear the error message.
		this.clearErrorMessage();
		
		// Clear the other global parameters.
		this.traceRouteFinished = false;
		this.targetInRoute = false;
		this.selectedNeighbor = null;
		
		// 1- Save the value of NO so it can be restored later.
		if (!saveNOFromLocal())
			return null;

		// 2- Change NO parameter to 7. This will discover all neighbor nodes.
		if (!setNOParameter("7"))
			return null;
		
		// 3- Find the neighbors of the remote device.
		List<XBeeDevice> neighbors;
		// NO is saved, set to 7 for discovery and restored in finally even when discovery throws;
		// the result of the restore is not checked. If saving NO fails, NO is left untouched.
		try {
			neighbors = ((DigiMeshDevice)remoteXBeeDevice).findNeighbors();
		} catch (InvalidModeException e) {
			this.errorMessage = e.getMessage();
			return null;
		} catch (XBeeException e) {
			this.errorMessage = e.getMessage();
			return null;
		} finally {
			// Restore the NO (node discover options) parameter.
			String error = this.errorMessage;
			setNOParameter(oldNOValue);
			if (error != null)
				this.errorMessage = error;
		}
		
		// Sort the neighbors list by RSSI quality.
		Collections.sort(neighbors, new Comparator<XBeeDevice>() {
			@Override
			public int compare(XBeeDevice xbeeD1, XBeeDevice xbeeD2) {
				
				DigiMeshDevice dmD1 = (DigiMeshDevice)xbeeD1;
				DigiMeshDevice dmD2 = (DigiMeshDevice)xbeeD2;
				
				int dm1RSSI = dmD1.getSignalStrength();
				int dm2RSSI = dmD2.getSignalStrength();
				
				// Ascending by getSignalStrength, the opposite order of sortNeighborsByQuality:
				// values 70, 40, 55 sort as 40, 55, 70.
				if (dm1RSSI == dm2RSSI)
					return 0;
				else if (dm1RSSI < dm2RSSI)
					return -1;
				else
					return  1;
			}
		});
		
		// Select best neighbor.
		for (XBeeDevice neighbor : neighbors) {
			// This neighbor could be the 1-hop intermediate node,
			// use additional tests to validate it before choosing
			// as updater.
			selectedNeighbor = neighbor;
			
			// Only S2C neighbors can be used as updater.
			if (!isS2C(neighbor))
				continue;
			
			// If the neighbor is the local, then skip the loopback test.
			if (neighbor.equals(localXBeeDevice))
				return localXBeeDevice;

			// Create the packet to be sent through the local device.
			TransmitPacket txPacket = new TransmitPacket(
					1,
					neighbor.get64bitAddress(), neighbor.get16bitAddress(),
					0, 0x08, new byte[1]);
			
			// selectedNeighbor is assigned before the S2C check and before this registration, so
			// the route listener compares against the node being probed.
			this.traceRouteFinished = false;
			this.targetInRoute = false;
			localXBeeDevice.addPacketReceiveListener(traceRoutePacketReceiveListener);
			
			// Send the packet Async. A Route Information packet
			// should be received.
			try {
				localXBeeDevice.sendXBeePacketAsync(txPacket);
				synchronized (otaLock) {
					try {
						// One wait per neighbor of up to max(timeout, remote default); it ends
						// early when the route listener notifies, and is skipped if it already did.
						if (!traceRouteFinished)
							otaLock.wait(Math.max(timeout, remoteXBeeDevice.getDefaultTimeout()));
					} catch (InterruptedException e) {}
				}
			} catch (InvalidModeException e) {
				this.errorMessage = e.getMessage();
				return null;
			} catch (XBeeException e) {
				this.errorMessage = e.getMessage();
				return null;
			} finally {
				// Removed after each probe, whether the send failed or not.
				localXBeeDevice.removePacketReceiveListener(traceRoutePacketReceiveListener);
			}
			
			// Check if the neighbor has been selected to update the target device.
			if (!targetInRoute) {
				// It has been selected, run the additional tests now with the selected node.
				LoopbackTester lbTest = new LoopbackTester(localXBeeDevice, neighbor, listener);
				// A neighbor is loopback-tested only when the remote did not appear as a responder
				// in the trace.
				boolean success = lbTest.doLoopbackTest();
				if (success)
					return neighbor;
			}
		}
		
		this.errorMessage = ERROR_COULD_NOT_FIND_NEIGHBOR;
		return null;
	}
	
	/**
	 * Indicates whether remote device has parents or not.
	 * 
	 * <p>There are a couple of situations when a device has parents:<p>
	 * 
	 * <ul>
	 * <li>An end device joined to this coordinator (be aware here, the
	 * device could be joined to another coordinator never discovered).</li>
	 * <li>An end device joined to any router.</li>
	 * </ul>
	 * 
	 * @return {@code True} if remote device has parents, {@code false}
	 *         otherwise.
	 */
	private boolean remoteHasParents() {
		// When no parent address is cached, MP is read from the remote; a read failure or a
		// missing value counts as no parent, not as an error.
		XBee16BitAddress pAddr = ((ZigBeeDevice)remoteXBeeDevice).getParentAddress();
		if (pAddr == null) {
			// Determine the end device still belongs to this network.
			try {
				String pAddrHex = XBeeConfiguration.readParameter(remoteXBeeDevice, PARAMETER_MP, null);
				
				// No MP value, so no parent.
				if (pAddrHex == null)
					return false;
				
				// MP is parsed as a hex 16-bit address; a parent value such as 0x1234 counts as a
				// parent, while 0xFFFE does not.
				pAddr = new XBee16BitAddress(pAddrHex);
				
			} catch (XBeeException e) {
				return false;
			}
		}
		
		// A parent address of 0xFFFE means it has no parents.
		if (ByteUtils.byteArrayToInt(pAddr.getValue()) < NETWORK_ADDRESS_NO_PARENTS)
			return true;

		return false;
	}
	
	/**
	 * Sets the updater node. It can be either the local or remote device.
	 * 
	 * @param updater the node to be the updater node.
	 */
	public void setUpdaterNode(XBeeDevice updater) {
		this.updaterXBeeDevice = updater;
	}
	
	/**
	 * Cleans the last error message that has occured with the OTA operations.
	 */
	public void clearErrorMessage() {
		this.errorMessage = null;
	}
	
	/**
	 * Returns the last error message that has ocurred with the OTA operations.
	 * 
	 * @return The last OTA operation error message. {@code Null} if there is no error message.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	
	/**
	 * Gets if the given device is S2C device.
	 * 
	 * @param device The device to check if it is S2C.
	 * 
	 * @return {@code True} if the given device is S2C, {@code false} otherwise.
	 */
	private boolean isS2C(XBeeDevice device) {
		HardwareVersion hwVer = device.getHardwareVersion(); 
		if (hwVer == null) {
			String value = null;
			// Try to get the value by hand.
			try {
				value = XBeeConfiguration.readParameter(device, PARAMETER_HV, null);
				
				if (value == null)
					return false;
				
				// Only the first two hex digits of HV are compared, e.g. "1A2B" becomes "1A",
				// value 26.
				if (value.length() > 2)
					value = value.substring(0, 2);
				
				// A read failure or a non-hex HV makes the device count as non-S2C.
				hwVer = HardwareVersion.get(Integer.parseInt(value, 16));
			} catch (XBeeException e) {
				return false;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		
		// Compared by numeric value, so any HardwareVersion carrying an S2C value matches.
		for (HardwareVersionEnum hwVerS2C : S2C_HW_VERSIONS) {
			if (hwVerS2C.getValue() == hwVer.getValue())
				return true;
		}
		
		return false;
	}
	
	/**
	 * Gets the neighbors of the remote node.
	 * 
	 * @return A {@code List<XBeeDevice>} containing the neighbors of the 
	 *         remote node, {@code null} if it goes wrong.
	 */
	private List<XBeeDevice> getNeighbors() {
		// Get the neighbors.
		HashMap<XBeeDevice, Integer> discoveredNeighbors = null;
		try {
			// Any exception, runtime ones included, becomes a null result with its message kept;
			// the table is returned sorted by sortNeighborsByQuality.
			discoveredNeighbors = ((ZigBeeDevice)remoteXBeeDevice).getNeighborTable(22000, false, true);
		} catch (Exception e) {
			this.errorMessage = e.getMessage();
			return null;
		}
		
		// Sort the neighbors list by RSSI quality.
		return sortNeighborsByQuality(discoveredNeighbors.keySet());
	}
}
