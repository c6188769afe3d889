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
import java.util.Set;

/**
 * Drives an over-the-air firmware update of remoteXBeeDevice through an updater node chosen by
 * getBestNeighbor or getBestNeighborS1BDM and set with setUpdaterNode. Each public step clears
 * errorMessage first and signals failure by returning false or null with the reason in
 * errorMessage. The caller must read that message before the next step clears it.
 */
public class OTAManager {
	
	// Constants.
	private static final String PARAMETER_DH = "DH";
	private static final String PARAMETER_DL = "DL";
	private static final String PARAMETER_AO = "AO";
	private static final String PARAMETER_NO = "NO";
	
	private static final String COMMAND_RECOVER = "%U";
	private static final String COMMAND_PROGRAMMING_MODE = "%P";
	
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
	    
	private static final int ENDPOINT_DATA = 0xE8;
	/**
	 * A broadcast radius of zero lets the frame use the maximum number of hops.
	 */
	private static final int BROADCAST_RADIUS_MAXIMUM = 0x00;
	/**
	 * Only parent addresses below this value count as a parent in remoteHasParents.
	 */
	private static final int NETWORK_ADDRESS_NO_PARENTS = 0xFFFE;

	private static final int SEND_PAGE_RETRIES = 5;
		
	private static final byte[] PROFILE_DIGI = new byte[] { (byte) 0xC1, 0x05 };
	/**
	 * This cluster is used when the updater is another node. The FE cluster is used when the local
	 * device is itself the updater.
	 */
	private static final byte[] CLUSTER_OTA_FW_UPDATE_REMOTE_UPDATER = new byte[] { 0x71, (byte) 0xFF };
	private static final byte[] CLUSTER_OTA_FW_UPDATE_LOCAL_UPDATER = new byte[] { 0x71, (byte) 0xFE };
	private static final byte[] PRESERVE_NW_SETTINGS_DATA = new byte[] { 0x54, 0x41 };
	private static final byte[] INITIALIZATION_DATA = new byte[] { 0x01, 0x51 };
	private static final byte[] END_OF_FILE_DATA = new byte[] { 0x01, 0x04 };
	
	// Variables.
	private XBeeDevice localXBeeDevice = null;  				// Coordinator device.
	private XBeeDevice updaterXBeeDevice = null;  				// Interface device.
	private XBeeDevice remoteXBeeDevice = null; 				// Device to update.
	private XBeeDevice selectedNeighbor;						// Neighbor currently being tested.
	private ArrayList<XBeeDevice> discoveredNodes;				// Network devices.
	
	private Object otaLock = new Object();						// For thread synchronization.
	/**
	 * These fields are written by the listener threads and read by the waiting thread after
	 * otaLock is released.
	 */
	private BootloaderMessageType otaMessageType;				// Last received type of OTA message.
	private boolean otaPacketReceived;							// Indicates whether we received an OTA message.
	
	private boolean traceRouteFinished;
	private boolean targetInRoute;								// Indicates whether the target is already in the trace route.
	
	/**
	 * Once this is set, response waits stop using the remote's default timeout.
	 */
	private boolean updateStarted;								// Indicates whether the firmware update process started.
	
	private String errorMessage = null;
	
	private String oldDHValue;									// Old DH parameter value of the update device.
	private String oldDLValue;									// Old DL parameter value of the update device.
	private String oldAOValue;									// Old AO parameter value of the local XBee device.
	private String oldNOValue;									// Old NO parameter value of the local XBee device.
	
	/**
	 * This is -1 until a status packet is accepted.
	 */
	private int otaBlockCount;									// Current OTA block count.
	/**
	 * A value of -1 accepts a status packet for any block.
	 */
	private int expectedOTABlockCount;							// Expected OTA block count.
	
	private int timeout;
	
	private IOperationProgressListener listener;
	
	/**
	 * Class constructor.
	 * 
	 * @param localXBeeDevice The local XBee device.
	 * @param remoteXBeeDevice The remote XBee device.
	 * @param discoveredNodes The list of discovered nodes on the same network as 
	 * 			the local XBee device.
	 * @param timeout The default timeout that will be used to send the commands.
	 * @param listener The listener that will be used to report progress.
	 */
	public OTAManager(XBeeDevice localXBeeDevice, XBeeDevice remoteXBeeDevice, ArrayList<XBeeDevice> discoveredNodes, int timeout,  IOperationProgressListener listener) {
		this.localXBeeDevice = localXBeeDevice;
		this.remoteXBeeDevice = remoteXBeeDevice;
		// Only getBestNeighbor reads this list, to find the remote's parent.
		this.discoveredNodes = discoveredNodes;
		this.timeout = timeout;
		this.listener = listener;
	}
	
	/**
	 * Saves the AO parameter of the local XBee device.
	 * 
	 * @return <code>true</code> if the AO parameter value was successfully saved, <code>false</code> otherwise.
	 */
	public boolean saveAOFromLocal() {
		clearErrorMessage();
		try {
			oldAOValue = XBeeConfiguration.readParameter(localXBeeDevice, PARAMETER_AO, listener);
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		}
		return true;
	}
	
	/**
	 * Saves the NO parameter of the local XBee device.
	 * 
	 * @return <code>true</code> if the NO parameter value was successfully saved, <code>false</code> otherwise.
	 */
	public boolean saveNOFromLocal() {
		clearErrorMessage();
		try {
			oldNOValue = XBeeConfiguration.readParameter(localXBeeDevice, PARAMETER_NO, listener);
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		}
		return true;
	}
	
	/**
	 * Saves the DH and DL parameters of the updater XBee device.
	 * 
	 * @return <code>true</code> if the DH and DL parameters values were successfully saved, <code>false</code> otherwise.
	 */
	public boolean saveDHDLFromUpdater() {
		clearErrorMessage();
		if (updaterXBeeDevice == null) {
			errorMessage = ERROR_UPDATER_NULL;
			return false;
		}
		try {
			oldDHValue = XBeeConfiguration.readParameter(updaterXBeeDevice, PARAMETER_DH, listener);
			oldDLValue = XBeeConfiguration.readParameter(updaterXBeeDevice, PARAMETER_DL, listener);
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		}
		return true;
	}
	
	/**
	 * Sets the AO parameter of the local XBee device to 0.
	 * 
	 * @return <code>true</code> if the AO parameter value was successfully set, <code>false</code> otherwise.
	 */
	public boolean setAOParameter() {
		clearErrorMessage();
		try {
			ATCommandStatus status = XBeeConfiguration.setParameter(localXBeeDevice, PARAMETER_AO, "0", listener);
			if (status != null && status == ATCommandStatus.OK)
				return true;
			else {
				errorMessage = status == null ? ERROR_ANSWER_NOT_RECEIVED : status.getDescription();
				return false;
			}
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}
	
	/**
	 * Sets the DH and DL parameters of the updater XBee device.
	 * 
	 * @return <code>true</code> if the DH and DL parameters values were successfully set, <code>false</code> otherwise.
	 */
	public boolean setDHDLParameters() {
		clearErrorMessage();
		if (updaterXBeeDevice == null) {
			errorMessage = ERROR_UPDATER_NULL;
			return false;
		}
		// Take the 64-bit address from the remote device and copy it to the DH and DL of the updater device.
		String dh = remoteXBeeDevice.get64bitAddress().toString().substring(0, 8);
		// The address prints as 16 hex digits, e.g. 0013A20040A1B2C3 gives DH 0013A200 and DL
		// 40A1B2C3.
		String dl = remoteXBeeDevice.get64bitAddress().toString().substring(8);
		// Each step runs only if the previous status was OK, and AC applies the new values at the
		// end. A failure on DL leaves DH already written.
		try {
			ATCommandStatus status = XBeeConfiguration.setParameter(updaterXBeeDevice, PARAMETER_DH, dh, listener);
			if (status != null && status == ATCommandStatus.OK) {
				ATCommandStatus status2 = XBeeConfiguration.setParameter(updaterXBeeDevice, PARAMETER_DL, dl, listener);
				if (status2 != null && status2 == ATCommandStatus.OK) {
					// Also apply changes.
					ATCommandStatus status3 = XBeeConfiguration.setParameter(updaterXBeeDevice, "AC", null, listener);
					if (status3 != null && status3 == ATCommandStatus.OK)
						return true;
					else
						errorMessage = status3 == null ? ERROR_ANSWER_NOT_RECEIVED : status3.getDescription();
				}
				else
					errorMessage = status2 == null ? ERROR_ANSWER_NOT_RECEIVED : status2.getDescription();
			}
			else
				errorMessage = status == null ? ERROR_ANSWER_NOT_RECEIVED : status.getDescription();
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
		}
		return false;
	}
	
	/**
	 * Sets the NO parameter of the local XBee device.
	 * 
	 * @return <code>true</code> if the NO parameter value was successfully set, <code>false</code> otherwise.
	 */
	public boolean setNOParameter(String value) {
		clearErrorMessage();
		try {
			ATCommandStatus status = XBeeConfiguration.setParameter(localXBeeDevice, PARAMETER_NO, value, listener);
			if (status != null && status == ATCommandStatus.OK)
				return true;
			else {
				errorMessage = status == null ? ERROR_ANSWER_NOT_RECEIVED : status.getDescription();
				return false;
			}
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}
	
	/**
	 * Restores the AO parameter of the local XBee device to the old value.
	 * 
	 * @return <code>true</code> if the AO parameter value was successfully restored, <code>false</code> otherwise.
	 */
	public boolean restoreAOParameter() {
		clearErrorMessage();
		try {
			// This writes back the value saved by saveAOFromLocal, so that method must run first.
			ATCommandStatus status = XBeeConfiguration.setParameter(localXBeeDevice, PARAMETER_AO, oldAOValue, listener);
			if (status != null && status == ATCommandStatus.OK)
				return true;
			else {
				errorMessage = status == null ? ERROR_ANSWER_NOT_RECEIVED : status.getDescription();
				return false;
			}
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}
	
	/**
	 * Restores the DH and DL parameters of the updater XBee device to the old values.
	 * 
	 * @return <code>true</code> if the DH and DL parameters values were successfully restored, <code>false</code> otherwise.
	 */
	public boolean restoreDHDLParameters() {
		clearErrorMessage();
		if (updaterXBeeDevice == null) {
			errorMessage = ERROR_UPDATER_NULL;
			return false;
		}
		try {
			// This writes back the values saved by saveDHDLFromUpdater, so that method must run
			// first.
			ATCommandStatus status = XBeeConfiguration.setParameter(updaterXBeeDevice, PARAMETER_DH, oldDHValue, listener);
			if (status != null && status == ATCommandStatus.OK) {
				ATCommandStatus status2 = XBeeConfiguration.setParameter(updaterXBeeDevice, PARAMETER_DL, oldDLValue, listener);
				if (status2 != null && status2 == ATCommandStatus.OK)
					return true;
				else
					errorMessage = status2 == null ? ERROR_ANSWER_NOT_RECEIVED : status2.getDescription();
			} else
				errorMessage = status == null ? ERROR_ANSWER_NOT_RECEIVED : status.getDescription();
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
		}
		return false;
	}
	
	/**
	 * Clears the recovery mode of the updater node.
	 * 
	 * @return <code>true</code> if recovery mode was successfully cleared, <code>false</code> otherwise.
	 */
	public boolean clearRecoveryMode() {
		clearErrorMessage();
		if (updaterXBeeDevice == null) {
			errorMessage = ERROR_UPDATER_NULL;
			return false;
		}
		// Set the frame ID of the updater node.
		updaterXBeeDevice.setCurrentFrameID(3);
		ATCommand cmd;
		boolean success = false;
		// Up to three attempts are made, one second apart, and an exception counts as a failed
		// attempt.
		int retries = 3;
		while (!success && retries > 0) {
			try {
				// The parameter is a single zero byte, unlike setRecoveryMode, which passes the
				// remote's 64-bit address.
				cmd = new ATCommand(COMMAND_RECOVER, new byte[1]);
				ATCommandResponse resp = XBeeConfiguration.sendATCommand(updaterXBeeDevice, cmd, listener);
				if (resp != null && resp.getResponseStatus() == ATCommandStatus.OK)
					success = true;
				else
					errorMessage = resp == null ? ERROR_ANSWER_NOT_RECEIVED : resp.getResponseStatus().getDescription();
			} catch (XBeeException e) {
				errorMessage = e.getMessage();
			}
			if (!success) {
				// Wait 1 second before trying again.
				--retries;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) { }
			}
		}
		if (!success)
			return false;
		
		// This clears any error left by earlier failed attempts, so a successful call reports
		// none.
		clearErrorMessage();
		return success;
	}
	
	/**
	 * Sends the recovery command to the updater node for the remote device.
	 * 
	 * @return <code>true</code> if the recovery command was successfully 
	 * 			accepted, <code>false</code> otherwise.
	 */
	public boolean setRecoveryMode() {
		clearErrorMessage();
		if (updaterXBeeDevice == null) {
			errorMessage = ERROR_UPDATER_NULL;
			return false;
		}
		// Set the frame ID of the updater node.
		updaterXBeeDevice.setCurrentFrameID(3);
		try {
			// Send recovery command with the parameter being the 64 bit address of the target remote device.
			ATCommand cmd = new ATCommand(COMMAND_RECOVER, remoteXBeeDevice.get64bitAddress().getValue());
			ATCommandResponse resp = XBeeConfiguration.sendATCommand(updaterXBeeDevice, cmd, listener);
			if (resp != null && resp.getResponseStatus() == ATCommandStatus.OK)
				return true;
			else
				errorMessage = resp == null ? ERROR_ANSWER_NOT_RECEIVED : resp.getResponseStatus().getDescription();
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
		}
		return false;
	}
	
	/**
	 * Puts the remote device in programming mode.
	 * 
	 * @return <code>true</code> if the remote device was successfully put in 
	 * 			programming mode, <code>false</code> otherwise.
	 */
	public boolean putRemoteInProgrammingMode() {
		clearErrorMessage();
		if (updaterXBeeDevice == null) {
			errorMessage = ERROR_UPDATER_NULL;
			return false;
		}
		// Set the frame ID of the updater node.
		updaterXBeeDevice.setCurrentFrameID(3);
		ATCommandStatus status = null;
		try {
			ATCommand cmd = new ATCommand(COMMAND_PROGRAMMING_MODE, PRESERVE_NW_SETTINGS_DATA);
			// On 802.15.4 the command goes through setParameter as the hex string of its two-byte
			// parameter. On other protocols it is sent directly, and a null response is reported
			// as an unreachable remote. Either way it targets the remote device, not the updater.
			if (localXBeeDevice.getXBeeProtocol() == XBeeProtocol.RAW_802_15_4)
				status = XBeeConfiguration.setParameter(remoteXBeeDevice, cmd.getCommand(), HexUtils.byteArrayToHexString(cmd.getParameter()), listener);
			else {
				ATCommandResponse resp = XBeeConfiguration.sendATCommand(remoteXBeeDevice, cmd, listener);
				if (resp == null) {
					errorMessage = ERROR_OTA_NO_REMOTE_RESPONSE;
					return false;
				}
				status = resp.getResponseStatus();
			}
			if (status == ATCommandStatus.OK)
				return true;
			else
				errorMessage = status == null ? ERROR_ANSWER_NOT_RECEIVED : status.getDescription();
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
		}
		return false;
	}
	
	/**
	 * Initializes a firmware update.
	 * 
	 * @return <code>true</code> if the firmware update has been successfully initialized, <code>false</code> otherwise.
	 */
	public boolean sendTransferInitializationCommand() {
		clearErrorMessage();
		if (updaterXBeeDevice == null) {
			errorMessage = ERROR_UPDATER_NULL;
			return false;
		}
		byte[] cluster = CLUSTER_OTA_FW_UPDATE_REMOTE_UPDATER;
		if (localXBeeDevice.equals(updaterXBeeDevice))
			cluster = CLUSTER_OTA_FW_UPDATE_LOCAL_UPDATER;
		ExplicitAddressingPacket packet = new ExplicitAddressingPacket(0, updaterXBeeDevice.get64bitAddress(), updaterXBeeDevice.get16bitAddress(), ENDPOINT_DATA, ENDPOINT_DATA, cluster, PROFILE_DIGI, BROADCAST_RADIUS_MAXIMUM, 0x40, INITIALIZATION_DATA);
		// The listener is registered before sending so that a reply arriving right after the send
		// is not missed. Each failure path removes it so it does not linger.
		resetOTAResponse(-1);
		localXBeeDevice.addPacketReceiveListener(OTAPacketReceiveListener);
		try {
			localXBeeDevice.sendXBeePacketAsync(packet);
		} catch (InvalidModeException e) {
			localXBeeDevice.removePacketReceiveListener(OTAPacketReceiveListener);
			errorMessage = e.getMessage();
			return false;
		} catch (XBeeException e) {
			localXBeeDevice.removePacketReceiveListener(OTAPacketReceiveListener);
			errorMessage = e.getMessage();
			return false;
		}
		waitOTAFWResponse();
		if (otaMessageType == null) {
			errorMessage = ERROR_INITIALIZE_NO_ANSWER;
			return false;
		} else if (otaMessageType != BootloaderMessageType.MESSAGE_QUERY_RESPONSE) {
			errorMessage = ERROR_INITIALIZE_INVALID_ANSWER + " - " + otaMessageType.getDescription();
			return false;
		}
		// From here on, response waits use only timeout.
		updateStarted = true;
		return true;
	}
	
	/**
	 * Sends a firmware page.
	 * This method awaits for the remote device to send the acknowledge message.
	 * 
	 * @param data The firmware page.
	 * 
	 * @return <code>true</code> if the firmware page has been successfully sent 
	 * 			and the acknowledge received, <code>false</code> otherwise.
	 */
	public boolean sendFirmwarePage(byte[] data) {
		clearErrorMessage();
		if (updaterXBeeDevice == null) {
			errorMessage = ERROR_UPDATER_NULL;
			return false;
		}
		boolean success = false;
		// Take the second byte corresponding to the block counter.
		int blockCount = data[1] & 0xFF;
		for (int i = 0; !success && i < SEND_PAGE_RETRIES; i++) {
			byte[] cluster = CLUSTER_OTA_FW_UPDATE_REMOTE_UPDATER;
			if (localXBeeDevice.equals(updaterXBeeDevice))
				cluster = CLUSTER_OTA_FW_UPDATE_LOCAL_UPDATER;
			// The frame ID is the block number plus 2, e.g. block 10 is sent with frame ID 12.
			ExplicitAddressingPacket packet = new ExplicitAddressingPacket(blockCount + 2, updaterXBeeDevice.get64bitAddress(), updaterXBeeDevice.get16bitAddress(), ENDPOINT_DATA, ENDPOINT_DATA, cluster, PROFILE_DIGI, BROADCAST_RADIUS_MAXIMUM, 0x40, data);
			// The listener is added again on every attempt because waitOTAFWResponse removes it
			// after each wait.
			resetOTAResponse(blockCount);
			localXBeeDevice.addPacketReceiveListener(OTAPacketReceiveListener);
			try {
				localXBeeDevice.sendXBeePacketAsync(packet);
			} catch (InvalidModeException e) {
				localXBeeDevice.removePacketReceiveListener(OTAPacketReceiveListener);
				errorMessage = ERROR_SEND_PAGE_EXTENDED + e.getMessage();
				return false;
			} catch (XBeeException e) {
				localXBeeDevice.removePacketReceiveListener(OTAPacketReceiveListener);
				errorMessage = ERROR_SEND_PAGE_EXTENDED + e.getMessage();
				return false;
			}
			BootloaderMessageType resp = waitOTAFWResponse();
			if (resp == null)
				errorMessage = ERROR_SEND_PAGE_TIMEOUT;
			else if (resp != BootloaderMessageType.MESSAGE_ACK || blockCount != otaBlockCount) {
				errorMessage = ERROR_SEND_PAGE_NO_ACK;
			} else {
				success = true;
				break;
			}
			try { Thread.sleep(500);
			} catch (InterruptedException e) { }
		}
		if (!success)
			return false;
		
		return true;
	}
	
	/**
	 * Sends finalization firmware update commands.
	 * 
	 * @return <code>true</code> if both commands were successfully 
	 * 			sent, <code>false</code> otherwise.
	 */
	public boolean sendFinishCommand() {
		clearErrorMessage();
		if (updaterXBeeDevice == null) {
			errorMessage = ERROR_UPDATER_NULL;
			return false;
		}
		byte[] cluster = CLUSTER_OTA_FW_UPDATE_REMOTE_UPDATER;
		if (localXBeeDevice.equals(updaterXBeeDevice))
			cluster = CLUSTER_OTA_FW_UPDATE_LOCAL_UPDATER;
		// Both packets use frame ID 5 and the same cluster. The initialization payload is sent
		// again before the end-of-file payload.
		ExplicitAddressingPacket packet = new ExplicitAddressingPacket(5, updaterXBeeDevice.get64bitAddress(), updaterXBeeDevice.get16bitAddress(), ENDPOINT_DATA, ENDPOINT_DATA, cluster, PROFILE_DIGI, BROADCAST_RADIUS_MAXIMUM, 0x40, INITIALIZATION_DATA);
		ExplicitAddressingPacket packet2 = new ExplicitAddressingPacket(5, updaterXBeeDevice.get64bitAddress(), updaterXBeeDevice.get16bitAddress(), ENDPOINT_DATA, ENDPOINT_DATA, cluster, PROFILE_DIGI, BROADCAST_RADIUS_MAXIMUM, 0x40, END_OF_FILE_DATA);
		boolean success = true;
		// The second packet is sent even if the first fails, so errorMessage holds the last
		// failure. With both pauses, the call blocks about four seconds.
		try {
			localXBeeDevice.sendXBeePacketAsync(packet);
		} catch (InvalidModeException e) {
			errorMessage = ERROR_SEND_PAGE_EXTENDED + e.getMessage();
			success = false;
		} catch (XBeeException e) {
			errorMessage = ERROR_SEND_PAGE_EXTENDED + e.getMessage();
			success = false;
		}
		// Wait a couple of seconds before sending the second packet.
		try { Thread.sleep(2000);
		} catch (InterruptedException e) { }
		try {
			localXBeeDevice.sendXBeePacketAsync(packet2);
		} catch (InvalidModeException e) {
			errorMessage = ERROR_SEND_PAGE_EXTENDED + e.getMessage();
			success = false;
		} catch (XBeeException e) {
			errorMessage = ERROR_SEND_PAGE_EXTENDED + e.getMessage();
			success = false;
		}
		// Wait a couple of seconds to finish the activity.
		try { Thread.sleep(2000);
		} catch (InterruptedException e) { }
		if (success == false)
			return false;
		
		return true;
	}
	
	/**
	 * Retrieves the OTA firmware update response.
	 * 
	 * @return The received OTA firmware update response.
	 */
	public BootloaderMessageType getOTAFWResponse() {
		return getOTAFWResponse(-1);
	}
	
	/**
	 * Retrieves the OTA firmware update response.
	 * 
	 * @param expectedBlockCount The OTA block count that is expected to be received.
	 * 
	 * @return The received OTA firmware update response.
	 */
	public BootloaderMessageType getOTAFWResponse(int expectedBlockCount) {
		// These fields are reset before waiting so values from an earlier response are never
		// reused. The caller must already have registered OTAPacketReceiveListener, since this
		// method only removes it.
		resetOTAResponse(expectedBlockCount);
		return waitOTAFWResponse();
	}
	
	/**
	 * Resets the OTA response fields before the listener is registered.
	 * 
	 * @param expectedBlockCount The OTA block count that is expected to be received.
	 */
	private void resetOTAResponse(int expectedBlockCount) {
		otaMessageType = null;
		otaBlockCount = -1;
		otaPacketReceived = false;
		expectedOTABlockCount = expectedBlockCount;
	}
	
	/**
	 * Waits for the OTA firmware update response and removes the listener.
	 * 
	 * @return The received OTA firmware update response.
	 */
	private BootloaderMessageType waitOTAFWResponse() {
		clearErrorMessage();
		synchronized (otaLock) {
			try {
				// The wait lasts timeout once updateStarted is set, otherwise the larger of
				// timeout and the remote's default timeout. An interrupt ends the wait early and
				// is treated the same as a timeout, so otaMessageType stays null.
				if (!otaPacketReceived)
					otaLock.wait(updateStarted ? timeout : Math.max(timeout, remoteXBeeDevice.getDefaultTimeout()));
			} catch (InterruptedException e) { }
		}
		localXBeeDevice.removePacketReceiveListener(OTAPacketReceiveListener);
		if (!otaPacketReceived)
			errorMessage = ERROR_OTA_NOT_RECEVIDED;
		else if (otaMessageType == null)
			errorMessage = ERROR_OTA_INVALID_ANSWER;
		
		return otaMessageType;
	}
	
	/**
	 * Retrieves the XBee device that is best placed to announce the OTA 
	 * update for the remote node.
	 * 
	 * @return The XBee device that is best placed to announce the OTA update.
	 */
	public XBeeDevice getBestNeighbor() {
		clearErrorMessage();
		// The casts require the remote to be a ZigBee device. If it has a parent, that parent is
		// used, checking the local device before the discovered nodes. If the parent is not among
		// them, the neighbor table is searched instead.
		if (remoteHasParents()) {
			// If the local node is parent of the remote node, that's the best neighbor.
			if (((ZigBeeDevice)remoteXBeeDevice).getParentAddress().equals(localXBeeDevice.get16bitAddress()))
				return localXBeeDevice;
			for (XBeeDevice device: discoveredNodes) {
				if (((ZigBeeDevice)remoteXBeeDevice).getParentAddress().equals(device.get16bitAddress()))
					return device;
			}
		}
		// Find the best node to announce the update among the remote node's neighbors.
		HashMap<XBeeDevice, ?> map = null;
		try {
			// The neighbor table request waits up to 22000 ms.
			map = ((ZigBeeDevice)remoteXBeeDevice).getNeighborTable(22000, false, true);
		} catch (Exception e) {
			errorMessage = e.getMessage();
			return null;
		}
		// Candidates are tried strongest signal first.
		ArrayList<XBeeDevice> sortedList = sortNeighborsByQuality(map.keySet());
		for (XBeeDevice device: sortedList) {
			// End devices and the remote itself are never chosen.
			if (((ZigBeeDevice)device).getDeviceType() == XBeeDeviceType.END_DEVICE || device.equals(remoteXBeeDevice))
				continue;
			// Test local device loopback first.
			if (device.equals(localXBeeDevice))
				return localXBeeDevice;
			else {
				// Any candidate other than the local device must pass a loopback test through the
				// local device, and the first one that passes is returned.
				LoopbackTester lTester = new LoopbackTester(localXBeeDevice, device, listener);
				if (lTester.doLoopbackTest())
					return device;
			}
		}
		
		errorMessage = ERROR_COULD_NOT_FIND_NEIGHBOR;
		return null;
	}
	
	/**
	 * Sorts the given list of XBee devices for quality.
	 * 
	 * @param unorderedMap The list of XBee devices to sort for quality.
	 * 
	 * @return The list of XBee devices sorted for quality.
	 */
	private ArrayList<XBeeDevice> sortNeighborsByQuality(Set<XBeeDevice> unorderedMap) {
		ArrayList<XBeeDevice> list = new ArrayList<XBeeDevice>(unorderedMap);
		Collections.sort(list, new Comparator<XBeeDevice>() {
			@Override
			public int compare(XBeeDevice item1, XBeeDevice item2) {
				int signal1 = ((ZigBeeDevice)item1).getSignalStrength();
				int signal2 = ((ZigBeeDevice)item2).getSignalStrength();
				// The sort is descending by signal strength. On a tie, the local device sorts
				// first so it is preferred without a loopback test.
				if (signal1 < signal2)
					return 1;
				else if (signal1 > signal2)
					return -1;
				else {
					if (item1.equals(localXBeeDevice))
						return -1;
					else if (item2.equals(localXBeeDevice))
						return 1;
					return 0;
				}
			}
		});
		return list;
	}
	
	/**
	 * Retrieves the XBee device that is best placed to announce the OTA 
	 * update for the remote DigiMesh node.
	 * 
	 * @return The XBee device that is best placed to announce the OTA update.
	 */
	public XBeeDevice getBestNeighborS1BDM() {
		clearErrorMessage();
		traceRouteFinished = false;
		targetInRoute = false;
		selectedNeighbor = null;
		// Modify NO parameter to discover only neighbors.
		if (!saveNOFromLocal())
			return null;
		// NO is set to 7 only for the neighbor discovery. The finally block writes back the saved
		// value whether or not discovery succeeds.
		if (!setNOParameter("7"))
			return null;
		ArrayList<DigiMeshDevice> neighbors;
		try {
			// Discover the neighbors.
			neighbors = ((DigiMeshDevice)remoteXBeeDevice).findNeighbors();
		} catch (InvalidModeException e) {
			errorMessage = e.getMessage();
			return null;
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return null;
		} finally {
			String error = errorMessage;
			setNOParameter(oldNOValue);
			if (error != null)
				errorMessage = error;
		}
		// This sort is ascending, so the weakest signal is tried first.
		Collections.sort(neighbors, new Comparator<XBeeDevice>() {
			@Override
			public int compare(XBeeDevice item1, XBeeDevice item2) {
				int signal1 = ((DigiMeshDevice)item1).getSignalStrength();
				int signal2 = ((DigiMeshDevice)item2).getSignalStrength();
				if (signal1 == signal2) return 0;
				else if (signal1 < signal2) return -1;
				else return 1;
			}
		});
		for (XBeeDevice n: neighbors) {
			// The trace route listener reads this field to recognise the reply from this neighbor.
			selectedNeighbor = n;
			// Skip neighbors with unknown or unsupported hardware versions.
			HardwareVersion hv = n.getHardwareVersion();
			if (hv == null || hv.getValue() == HardwareVersionEnum.XB24_AXX_XX.getValue() || hv.getValue() == HardwareVersionEnum.XBP24_AXX_XX.getValue() || hv.getValue() == HardwareVersionEnum.XBP09_DXIX_XXX.getValue())
				continue;
			// Test local device loopback first.
			if (n.equals(localXBeeDevice))
				return localXBeeDevice;
			else {
				// Transmit options 8: request a trace route.
				TransmitPacket packet = new TransmitPacket(1, n.get64bitAddress(), n.get16bitAddress(), 0, 8, new byte[1]);
				traceRouteFinished = false;
				targetInRoute = false;
				// The listener is added before sending and removed in the finally block on every
				// path.
				localXBeeDevice.addPacketReceiveListener(traceRoutePacketReceiveListener);
				try {
					localXBeeDevice.sendXBeePacketAsync(packet);
					synchronized (otaLock) {
						try {
							// The wait ends when the trace route listener notifies or the timeout
							// expires, and is skipped if the route already arrived.
							if (!traceRouteFinished)
								otaLock.wait(Math.max(timeout, remoteXBeeDevice.getDefaultTimeout()));
						} catch (InterruptedException e) { }
					}
				} catch (InvalidModeException e) {
					errorMessage = e.getMessage();
					return null;
				} catch (XBeeException e) {
					errorMessage = e.getMessage();
					return null;
				} finally {
					localXBeeDevice.removePacketReceiveListener(traceRoutePacketReceiveListener);
				}
				// A neighbor whose route already passes through the remote is not used. Any other
				// neighbor must pass a loopback test.
				if (!targetInRoute) {
					LoopbackTester lTester = new LoopbackTester(localXBeeDevice, n, listener);
					if (lTester.doLoopbackTest())
						return n;
				}
			}
		}
		
		errorMessage = ERROR_COULD_NOT_FIND_NEIGHBOR;
		return null;
	}
	
	/**
	 * This method tells whether the remote node has parents (i.e. parent address 
	 * is less than 0xFFFE) or not.
	 * 
	 * @return true in case there are parents, false otherwise.
	 */
	private boolean remoteHasParents() {
		XBee16BitAddress address = ((ZigBeeDevice)remoteXBeeDevice).getParentAddress();
		if (address == null)
			return false;
		// A parent address of 0xFFFE means no parent. For example, a parent address of 0x0000
		// returns true, and a null address returns false.
		if (ByteUtils.byteArrayToInt(address.getValue()) < NETWORK_ADDRESS_NO_PARENTS)
			return true;
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * Receive listener for OTA packets.
	 */
	public XBeePacketReceiveListener OTAPacketReceiveListener = new XBeePacketReceiveListener() {
		@Override
		public void packetReceived(XBeePacket receivedPacket) {
			// Only OTA status packets are handled. The first accepted one wins until
			// getOTAFWResponse resets otaPacketReceived.
			if (receivedPacket instanceof ZigBeeOverTheAirFirmwareUpdateStatusPacket) {
				// Discard this packet if the OTA packet already arrived.
				if (otaPacketReceived)
					return;
				otaMessageType = ((ZigBeeOverTheAirFirmwareUpdateStatusPacket)receivedPacket).getBootloaderMessageType();
				otaBlockCount = ((ZigBeeOverTheAirFirmwareUpdateStatusPacket)receivedPacket).getBlockNumber();
				// When a block number is expected, status packets for other blocks are ignored and
				// the listener stays registered. Only a packet for the expected block, or any
				// packet when -1 is expected, wakes the waiter.
				if (expectedOTABlockCount != -1) {
					//Check that the OTA block count is the expected one.
					if (otaBlockCount != expectedOTABlockCount)
						return;
					otaPacketReceived = true;
				} else otaPacketReceived = true;
				localXBeeDevice.removePacketReceiveListener(OTAPacketReceiveListener);
				synchronized (otaLock) {
					otaLock.notify();
				}
			}
		}
	};
	
	/*
	 * (non-Javadoc)
	 * Receive listener for the trace route packets.
	 */
	public XBeePacketReceiveListener traceRoutePacketReceiveListener = new XBeePacketReceiveListener() {
		@Override
		public void packetReceived(XBeePacket receivedPacket) {
			if (receivedPacket instanceof RouteInformationPacket) {
				// Discard this packet if the answer packet already arrived.
				if (traceRouteFinished)
					return;
				RouteInformationPacket packet = (RouteInformationPacket)receivedPacket;
				if (packet.getResponderAddress().equals(remoteXBeeDevice.get64bitAddress()))
					targetInRoute = true;
				// The waiter wakes once the trace reaches the selected neighbor or the remote
				// appears as a responder in the route. Later route packets are ignored.
				if (packet.getReceiverAddress().equals(selectedNeighbor.get64bitAddress())  || targetInRoute) {
					traceRouteFinished = true;
					synchronized (otaLock) {
						otaLock.notify();
					}
				}
			}
		}
	};

	/**
	 * Sets the XBee device that will act as updater of the remote XBee device.
	 * 
	 * @param updaterDevice The XBee device that is updater of the remote XBee device.
	 */
	public void setUpdaterNode(XBeeDevice updaterDevice) {
		// This must be called before any method that needs the updater, or those methods fail with
		// ERROR_UPDATER_NULL.
		this.updaterXBeeDevice = updaterDevice;
	}
	
	/**
	 * Clears the latest error message.
	 */
	public void clearErrorMessage() {
		errorMessage = null;
	}
	
	/**
	 * Retrieves the latest error message.
	 * 
	 * @return The latest error message.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
}
