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
import com.pelviza.xbee.packet.common.ExplicitAddressingPacket;
import com.pelviza.xbee.packet.common.TransmitPacket;
import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * This class implements the behavior to update the XBee firmware Over the Air 
 * using the Over The Air bootloader.
 * 
 */
public final class OtaUpdater {

	// Variables.
	private static final byte[] bootloaderClusterId = { (byte)0xC1, (byte)0x05 };
	/**
	 * The broadcast variant replaces this payload whenever the local device is itself the updater
	 * node.
	 */
	private static final byte[] unicastPayload = { (byte)0x71, (byte)0xFF };
	private static final byte[] broadcastPayload = { (byte)0x71, (byte)0xFE };
	private static final byte[] apiPayload = { (byte)0x54, (byte)0x41 };
	private static final byte[] queryPayload = { (byte)0x01, (byte)0x51 };
	private static final byte[] rebootPayload = { (byte)0x01, (byte)0x04 };

	/**
	 * Each operation clears this first and sets it on failure, so it only describes the latest
	 * call.
	 */
	private String errorMessage = null;

	/**
	 * These are package-private so the listeners in this package can read and write the devices
	 * and control fields.
	 */
	XBeeDevice localDevice;
	XBeeDevice targetDevice;
	private XBeeDevice updaterNode;
	private ArrayList neighborList;

	private int timeout;

	private IOperationProgressListener progressListener;

	XBeeDevice currentNeighbor;
	
	// OTA Firmware Update Control variables.
	public XBeePacketReceiveListener otaPacketListener = new OtaStatusListener(this);
	/**
	 * This is the shared monitor. waitForAnswer and the neighbor probe wait on it, and the
	 * listeners notify it.
	 */
	Object lock = new Object();
	boolean statusReceived;
	/**
	 * Once the bootloader query succeeds, waits use only the configured timeout. Before that, the
	 * target's default timeout acts as a floor.
	 */
	private boolean updateStarted;
	BootloaderMessageType lastMessageType;
	int receivedBlockNumber;
	/**
	 * A value of -1 accepts an answer for any block.
	 */
	int expectedBlockNumber;

	// Memory variables.
	private String originalAo;
	private String originalNodeId;
	private String updaterDh;
	private String updaterDl;

	boolean nodeResponded;
	boolean responseReceived;
	private XBeePacketReceiveListener responseListener = new NeighborResponseListener(this);


	/**
	 * neighborList is only searched for the parent of the target. timeout is in milliseconds,
	 * since it is passed to Object.wait.
	 */
	public OtaUpdater(XBeeDevice localDevice, XBeeDevice targetDevice, ArrayList neighborList, int timeout, IOperationProgressListener progressListener) {

		this.localDevice = localDevice;
		this.targetDevice = targetDevice;
		this.neighborList = neighborList;
		this.timeout = timeout;
		this.progressListener = progressListener;
	}

	/**
	 * Reads and saves the value of the AO parameter of the local device.
	 * 
	 * @return {@code true} if the AO parameter was successfully read, {@code false} otherwise.
	 */
	public final boolean backupAo() {

		errorMessage = null;

		try {

			// This must run before disableAo, because restoreAo writes back whatever value was
			// last stored here.
			originalAo = XBeeConfiguration.readParameter(localDevice, "AO", progressListener);

			return true;

		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}

	private boolean backupNodeId() {

		errorMessage = null;

		try {

			originalNodeId = XBeeConfiguration.readParameter(localDevice, "NO", progressListener);

			return true;

		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}

	/**
	 * Reads and saves the DH and DL parameters of the updater node as a memory to be reset at the end of the update operation.
	 * 
	 * @return {@code true} if the parameters were successfully read, {@code false} otherwise.
	 * 
	 * @see #setUpdaterNode(XBeeDevice)
	 */
	public final boolean backupUpdaterAddress() {

		errorMessage = null;

		if (updaterNode == null) {
			errorMessage = "Updater node has not been determined.";
			return false;
		}

		try {

			// These must be read before setUpdaterAddress overwrites them, because
			// restoreUpdaterAddress writes back exactly these two strings.
			updaterDh = XBeeConfiguration.readParameter(updaterNode, "DH", progressListener);
			updaterDl = XBeeConfiguration.readParameter(updaterNode, "DL", progressListener);

			return true;

		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}

	/**
	 * Sets the AO parameter of the local device to {@code 0}.
	 * 
	 * @return {@code true} if the parameter was successfully set, {@code false} otherwise.
	 */
	public final boolean disableAo() {

		errorMessage = null;

		try {

			ATCommandStatus status = XBeeConfiguration.setParameter(localDevice, "AO", "0", progressListener);

			if (status != null && status == ATCommandStatus.OK)
				return true;
			else {
				if (status == null)
					errorMessage = "Answer not received.";
				else
					errorMessage = status.getDescription();
				return false;
			}

		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}

	/**
	 * Sets the destination address of the updater node (DH + DL) to the 64-bit address of the target device.
	 * 
	 * @return {@code true} if the parameters were successfully updated, {@code false} otherwise.
	 * 
	 * @see #backupUpdaterAddress()
	 */
	public final boolean setUpdaterAddress() {

		ATCommandStatus status;
		errorMessage = null;

		if (updaterNode == null) {
			errorMessage = "Updater node has not been determined.";
			return false;
		}

		// The 64-bit address string splits into its high and low halves. For example,
		// "1122334455667788" gives DH "11223344" and DL "55667788".
		String dh = targetDevice.get64bitAddress().toString().substring(0, 8);
		String dl = targetDevice.get64bitAddress().toString().substring(8);

		try {
			// DH is written first, and any failure stops the sequence, so DL and AC are not sent
			// if DH is rejected.
			status = XBeeConfiguration.setParameter(updaterNode, "DH", dh, progressListener);
			if (status == null || status != ATCommandStatus.OK) {
				if (status == null)
					errorMessage = "Answer not received.";
				else
					errorMessage = status.getDescription();
				return false;
			}

			status = XBeeConfiguration.setParameter(updaterNode, "DL", dl, progressListener);
			if (status == null || status != ATCommandStatus.OK) {
				if (status == null)
					errorMessage = "Answer not received.";
				else
					errorMessage = status.getDescription();
				return false;
			}


			// AC with no value applies the queued DH and DL changes.
			status = XBeeConfiguration.setParameter(updaterNode, "AC", null, progressListener);

			if (status != null && status == ATCommandStatus.OK)
				return true;
			else {
				if (status == null)
					errorMessage = "Answer not received.";
				else
					errorMessage = status.getDescription();
				return false;
			}

		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}

	private boolean setNodeId(String nodeId) {

		errorMessage = null;
		ATCommandStatus status;

		try {
			status = XBeeConfiguration.setParameter(localDevice, "NO", nodeId, progressListener);

			if (status != null && status == ATCommandStatus.OK)
				return true;
			else {
				if (status == null)
					errorMessage = "Answer not received.";
				else
					errorMessage = status.getDescription();
				return false;
			}

		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}

	/**
	 * Sets the AO parameter to the backup value.
	 * 
	 * @return {@code true} if the parameter was successfully set, {@code false} otherwise.
	 * 
	 * @see #backupAo()
	 */
	public final boolean restoreAo() {

		errorMessage = null;

		try {
			ATCommandStatus status = XBeeConfiguration.setParameter(localDevice, "AO", originalAo, progressListener);

			if (status != null && status == ATCommandStatus.OK)
				return true;
			else {
				if (status == null)
					errorMessage = "Answer not received.";
				else
					errorMessage = status.getDescription();
				return false;
			}

		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}

	/**
	 * Sets the DH and DL parameters of the updater node to their backup values.
	 * 
	 * @return {@code true} if the address was successfully restored, {@code false} otherwise.
	 * 
	 * @see #backupUpdaterAddress()
	 */
	public final boolean restoreUpdaterAddress() {

		errorMessage = null;

		if (updaterNode == null) {
			errorMessage = "Updater node has not been determined.";
			return false;
		}

		try {
			ATCommandStatus status;

			status = XBeeConfiguration.setParameter(updaterNode, "DH", updaterDh, progressListener);
			if (status == null || status != ATCommandStatus.OK){
				if (status == null)
					errorMessage = "Answer not received.";
				else
					errorMessage = status.getDescription();
				return false;
			}
			status = XBeeConfiguration.setParameter(updaterNode, "DL", updaterDl, progressListener);
			if (status != null && status == ATCommandStatus.OK)
				return true;
			else {
				if (status == null)
					errorMessage = "Answer not received.";
				else
					errorMessage = status.getDescription();
				return false;
			}

		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}

	/**
	 * Sends Over The Air command to ping updater node.
	 * 
	 * @return {@code true} if the updater node responded to the command, {@code false} otherwise.
	 */
	public final boolean pingUpdater() {

		errorMessage = null;

		if (updaterNode == null) {
			errorMessage = "Updater node has not been determined.";
			return false;
		}

		// Set the frame ID of the updater node to 3.
		updaterNode.setCurrentFrameID(3);
		boolean pingReceived = false;

		// The ping is tried up to 3 times, 1 second apart. A non-OK status counts as a failed
		// attempt, as does an exception.
		int counter = 3;

		while(!pingReceived && counter > 0) {
			try {
				// Here %U carries a one-byte zero parameter, while startUpdate sends the same
				// command with the target's 64-bit address.
				ATCommand cmd = new ATCommand("%U", new byte[1]);
				ATCommandResponse response = XBeeConfiguration.sendATCommand(updaterNode, cmd, progressListener);
				if (response != null && response.getResponseStatus() == ATCommandStatus.OK) 
					pingReceived = true;
				else {
					if (response == null)
						errorMessage = "Answer not received.";
					else
						errorMessage = response.getResponseStatus().getDescription(); 
					counter--;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
				}

			} catch (XBeeException e) {
				errorMessage = e.getMessage();

				counter--;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {}
			}
		}

		if (!pingReceived)
			return false;

		// This clears the messages left by earlier failed attempts once one attempt succeeds.
		errorMessage = null;
		return true;
	}

	/**
	 * Sends Over The Air command to start the firmware update process.
	 * 
	 * @return {@code true} if the updater node has received the command, {@code false} otherwise.
	 */
	public final boolean startUpdate() {

		errorMessage = null;

		if (updaterNode == null) {
			errorMessage = "Updater node has not been determined.";
			return false;
		}

		updaterNode.setCurrentFrameID(3);

		try {
			ATCommand cmd = new ATCommand("%U", targetDevice.get64bitAddress().getValue());
			ATCommandResponse response = XBeeConfiguration.sendATCommand(updaterNode, cmd, progressListener);

			if (response != null && response.getResponseStatus() == ATCommandStatus.OK) 
				return true;
			else {
				if (response == null)
					errorMessage = "Answer not received.";
				else
					errorMessage = response.getResponseStatus().getDescription();
				return false;
			}

		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}

	/**
	 * Sends the AT command to start the bootloader in the target device.
	 * 
	 * @return {@code true} if the target device has started. {@code false} otherwise.
	 */
	public final boolean sendProgramCommand() {

		XBeeDevice nodeToSend;
		ATCommandStatus status;
		ATCommandResponse response;

		errorMessage = null;


		if (updaterNode == null) {
			errorMessage = "Updater node has not been determined.";
			return false;
		}

		updaterNode.setCurrentFrameID(3);

		try {
			ATCommand cmd = new ATCommand("%P", apiPayload);

			// On 802.15.4, the command goes through setParameter as a hex string. Other protocols
			// send the AT command and read its status. Both branches address the target device.
			if (localDevice.getXBeeProtocol() == XBeeProtocol.RAW_802_15_4) {

				nodeToSend = targetDevice;
				status = XBeeConfiguration.setParameter(nodeToSend, cmd.getCommand(), HexUtils.byteArrayToHexString(cmd.getParameter()), progressListener);

			} else {

				nodeToSend = targetDevice;
				response = XBeeConfiguration.sendATCommand(nodeToSend, cmd, progressListener);

				if (response == null) {
					errorMessage = "No response received from remote device. Device may be disconnected, not accessible or joined to another network.";
					return false;
				}

				status = response.getResponseStatus();
			}

			if (status == ATCommandStatus.OK) 
				return true;
			else {
				if (status == null)
					errorMessage = "Answer not received.";
				else
					errorMessage = status.getDescription();
				return false;
			}
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}

	/**
	 * Sends the Over The Air query command to the updater node to determine if the device is listening to OTA updates.
	 * 
	 * @return {@code true} if the device is listening to OTA firmware updates, {@code false} otherwise.
	 */
	public final boolean queryBootloader() {

		BootloaderMessageType answer;
		ExplicitAddressingPacket querySession;
		errorMessage = null;

		if (updaterNode == null) {
			errorMessage = "Updater node has not been determined.";
			return false;
		}

		// The query goes to the updater node on the bootloader cluster. Only the payload differs
		// when the local device is the updater.
		byte[] dataPayload = unicastPayload;

		if (localDevice.equals(updaterNode))
			dataPayload = broadcastPayload;

		querySession = new ExplicitAddressingPacket(
				0,
				updaterNode.get64bitAddress(),
				updaterNode.get16bitAddress(),
				0xE8,
				0xE8,
				dataPayload,
				bootloaderClusterId,
				0,
				0x40,
				queryPayload
				);

		// The listener is registered before sending so a fast answer is not lost. Failure paths
		// remove it, and otherwise waitForAnswer removes it.
		resetAnswer(-1);
		localDevice.addPacketReceiveListener(otaPacketListener);
		try {
			localDevice.sendXBeePacketAsync(querySession);
		} catch (InvalidModeException e) {
			localDevice.removePacketReceiveListener(otaPacketListener);
			errorMessage = e.getMessage();
			return false;
		} catch (XBeeException e) {
			localDevice.removePacketReceiveListener(otaPacketListener);
			errorMessage = e.getMessage();
			return false;
		}

		answer = waitForAnswer(-1);

		if (answer == null) {
			errorMessage = "OTA answer not received.";
			return false;
		}

		if (answer != BootloaderMessageType.MESSAGE_QUERY_RESPONSE) {
			errorMessage = "OTA answer received is not valid. - " + answer.getDescription();
			return false;
		}

		// From here on, waitForAnswer uses only the configured timeout.
		updateStarted = true;
		return true;
	}

	/**
	 * Waits for an Over The Air bootloader answer for the specified block number. Waits until the timeout expires.
	 * 
	 * @param blockNumber the expected block number, or {@code -1} to accept any block.
	 * 
	 * @return the bootloader message type or {@code null} if the timeout expires.
	 */
	public final BootloaderMessageType waitForAnswer(int blockNumber) {

		// The answer fields are reset before the packet is sent, and the listener fills them in.
		errorMessage = null;

		expectedBlockNumber = blockNumber;

		synchronized (lock) {
			try {
				// This waits once, with no loop, and not at all if the answer already arrived. It
				// returns on the first notify, on timeout or on interruption, and statusReceived
				// tells which happened.
				if (!statusReceived)
					lock.wait(updateStarted ? timeout : Math.max(timeout, targetDevice.getDefaultTimeout()));
			} catch (InterruptedException e) {
			}
		}

		// The listener is removed whether or not an answer arrived, so each send must register it
		// again.
		localDevice.removePacketReceiveListener(otaPacketListener);

		if (!statusReceived) {
			errorMessage = "Timeout waiting for OTA firmware update answer.";
		} else if (lastMessageType == null)
			errorMessage = "Invalid OTA firmware update answer.";

		// null means either a timeout or an answer with no readable type, and errorMessage tells
		// the two apart.
		return lastMessageType;
	}

	private void resetAnswer(int blockNumber) {
		lastMessageType = null;
		receivedBlockNumber = -1;
		statusReceived = false;
		expectedBlockNumber = blockNumber;
	}

	/**
	 * Sends the block provided to the device.
	 * 
	 * @param page the block to send to the device
	 * 
	 * @return {@code true} if the block was successfully received, {@code false} otherwise.
	 */
	public final boolean sendPage(byte[] page) {

		boolean acknowledged = false;

		errorMessage = null;
		if (updaterNode == null) {
			errorMessage = "Updater node has not been determined.";
			return false;
		}

		int counter = 5;
		// The block number is the second byte of the page, read as unsigned, so 0xFF becomes 255,
		// not -1. The page must be at least 2 bytes long.
		int block = 0xFF & page[1];

		// There are up to 5 attempts, each re-registering the listener and waiting for an ACK,
		// with a 500 ms pause after each failed attempt.
		for (int i = 0; i < counter; i++) {

			byte[] dataPayload = unicastPayload;

			if (localDevice.equals(updaterNode))
				dataPayload = broadcastPayload;


			// The frame ID is 2 plus the block number, so block 10 is sent with frame ID 12.
			ExplicitAddressingPacket programmingPage = new ExplicitAddressingPacket(
					2 + block,
					updaterNode.get64bitAddress(),
					updaterNode.get16bitAddress(),
					0xE8,
					0xE8,
					dataPayload,
					bootloaderClusterId,
					0, 
					0x40,
					page
					);

			resetAnswer(block);
			localDevice.addPacketReceiveListener(otaPacketListener);

			try {
				localDevice.sendXBeePacketAsync(programmingPage);

			} catch (InvalidModeException e){
				localDevice.removePacketReceiveListener(otaPacketListener);
				errorMessage = "Could not send firmware page. > " + e.getMessage();
				return false;
			} catch (XBeeException e) {
				localDevice.removePacketReceiveListener(otaPacketListener);
				errorMessage = "Could not send firmware page. > " + e.getMessage();
				return false;
			}


			BootloaderMessageType messageType = waitForAnswer(block);


			if (messageType == null) {
				errorMessage = "Timeout while waiting for OTA firmware answer.";
			} else if (messageType == BootloaderMessageType.MESSAGE_ACK && block == receivedBlockNumber) {
				acknowledged = true;
				break;
			} else 
				errorMessage = "Didn't receive the acknowledge of the sent page.";

			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
			}
		}

		if (!acknowledged)
			return false;

		return true;
	}

	/**
	 * Sends Query and Reset commands which are used to finish the bootloading and reboot the device.
	 * 
	 * @return {@code true} if both commands were sent, {@code false} otherwise.
	 */
	public final boolean sendFinalize() {

		ExplicitAddressingPacket querySession;
		ExplicitAddressingPacket resetSession;

		// Both packets are always sent, even if the first one fails. result records any failure,
		// and errorMessage holds the last one.
		boolean result = true;

		errorMessage = null;

		if (updaterNode == null) {
			errorMessage = "Updater node has not been determined.";
			return false;
		}

		byte[] dataPayload = unicastPayload;

		if (localDevice.equals(updaterNode))
			dataPayload = broadcastPayload;

		querySession = new ExplicitAddressingPacket(
				5,
				updaterNode.get64bitAddress(),
				updaterNode.get16bitAddress(),
				0xE8,
				0xE8,
				dataPayload,
				bootloaderClusterId,
				0,
				0x40,
				queryPayload
				);

		// This uses the same frame ID and addressing as the query, and only the payload differs.
		resetSession = new ExplicitAddressingPacket(
				5,
				updaterNode.get64bitAddress(),
				updaterNode.get16bitAddress(),
				0xE8,
				0xE8,
				dataPayload,
				bootloaderClusterId,
				0,
				0x40,
				rebootPayload
				);


		// No listener is registered and no answer is awaited. The fixed 2-second pauses are the
		// only wait between and after the two commands.
		try{
			localDevice.sendXBeePacketAsync(querySession);
		}catch (InvalidModeException e) {
			errorMessage = "Could not send firmware page. > " + e.getMessage();
			result = false;
		} catch (XBeeException e) {
			errorMessage = "Could not send firmware page. > " + e.getMessage();
			result = false;
		}

		try {
			Thread.sleep(2000);
		} catch (InterruptedException e1) {
		}

		try{
			localDevice.sendXBeePacketAsync(resetSession);
		}catch (InvalidModeException e){
			errorMessage =  "Could not send firmware page. > " + e.getMessage();
			result = false;
		} catch (XBeeException e) {
			errorMessage = "Could not send firmware page. > " + e.getMessage();
			result = false;
		}

		try {
			Thread.sleep(2000);
		} catch (InterruptedException e1) {
		}

		if (result == false)
			return false;

		return true;

	}

	/**
	 * Finds a node in the current local device's network that is able to 
	 * communicate with an Over The Air firmware update in a sleeping device.
	 * 
	 * <p>This is required for sleeping devices to do the firmware update.
	 * 
	 * <p>A node is viable as updater node if it is a router or a coordinator.</p>
	 * 
	 * @return The first node found to act as updater node of the firmware update 
	 *         of sleeping devices or {@code null} if there is no a viable node for that.
	 */
	public final XBeeDevice findUpdaterNode() {

		errorMessage = null;

		// Check if the target device has a parent assigned.
		boolean hasParent = false;

		// The target must be a ZigBeeDevice. Any other type throws ClassCastException here.
		XBee16BitAddress parentAddress = ((ZigBeeDevice)targetDevice).getParentAddress();

		if (parentAddress != null){
			// The values 0xFFFE and 0xFFFF count as no parent, while an address like 0x1234 counts
			// as a parent.
			if (ByteUtils.byteArrayToInt(parentAddress.getValue()) < 0xFFFE)
				hasParent = true;
		}

		// If the device has a parent
		if (hasParent){

			// If the parent address is the local device's address, return the parent node (coordinator).
			if (((ZigBeeDevice)targetDevice).getParentAddress().equals(localDevice.get16bitAddress())){
				return localDevice;

			} else {
				// Only the constructor's list is searched for the parent. A parent not in that
				// list falls through to the neighbor-table search.
				for (Iterator it = neighborList.iterator(); it.hasNext();) {
					XBeeDevice remoteXBee = (XBeeDevice)it.next();
					// If the parent address is a node of the neighbor list, return it.
					if (((ZigBeeDevice)targetDevice).getParentAddress().equals(remoteXBee.get16bitAddress()))
						return remoteXBee;
				}
			}
		}

		HashMap neighborTable;

		try {
			// The neighbor table is queried with a 22000 ms timeout, and any failure ends the
			// search with null.
			neighborTable = ((ZigBeeDevice)targetDevice).getNeighborTable(22000, false, true);
		} catch (Exception e) {
			errorMessage = e.getMessage();
			return null;
		}
		Set neighborSet = neighborTable.keySet();
		// This local list shadows the field, so the loop below scans the discovered table, not the
		// constructor's list.
		ArrayList neighborList = new ArrayList(neighborSet);
		// Candidates are tried in comparator order, and the first valid one is returned.
		Collections.sort(neighborList, new ZigBeeNeighborComparator(this));

		for (Iterator it = neighborList.iterator(); it.hasNext();) {
			XBeeDevice remoteXBee = (XBeeDevice)it.next();
			// Only ZigBee routers or coordinators are valid.
			if (((ZigBeeDevice)remoteXBee).getDeviceType() != XBeeDeviceType.END_DEVICE) {
				// Also we must skip the target device.
				if (remoteXBee.equals(targetDevice))
					continue;
				// Finally, if the remote XBee is the local device, use it.
				if (remoteXBee.equals(localDevice))
					return localDevice;
				
				UpdaterNodeValidator neighborSetup = new UpdaterNodeValidator(localDevice, remoteXBee, progressListener);
				
				if (neighborSetup.validate())
					return remoteXBee;
			}	
		}
		
		errorMessage = "Could not find a good neighbor to be configured as updater node.";

		return null;
	}

	/**
	 * Finds a neighbor of the target device in a DigiMesh network that can 
	 * act as updater node.
	 * 
	 * @return The updater node or <code>null</code> if it could not be found.
	 */
	public final XBeeDevice findUpdaterNodeInNetwork() {

		errorMessage = null;
		nodeResponded = false;
		responseReceived = false;
		currentNeighbor = null;

		// Backup the local device's NO parameter.
		if (!backupNodeId())
			return null;

		// Set the local device's NO parameter to 7 while the neighbors are discovered.
		if (!setNodeId("7"))
			return null;

		ArrayList nodes;
		try {
			// The target must be a DigiMeshDevice. NO stays at 7 only during discovery, and the
			// finally block restores it even when discovery throws.
			nodes = ((DigiMeshDevice)targetDevice).findNeighbors();
		} catch (InvalidModeException e) {
			errorMessage = e.getMessage();
			return null;
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return null;
		} finally {
			String discoveryError = errorMessage;
			setNodeId(originalNodeId);
			if (discoveryError != null)
				errorMessage = discoveryError;
		}

		Collections.sort(nodes, new DigiMeshNeighborComparator(this));
		for (Iterator it = nodes.iterator(); it.hasNext();) {
			XBeeDevice remoteXBee = (XBeeDevice)it.next();

			currentNeighbor = remoteXBee;

			// Check if the remote node has the right hardware version.
			HardwareVersion hwVersion = remoteXBee.getHardwareVersion();

			// Nodes with an unknown hardware version, or one of the three listed versions, are
			// never chosen.
			if (hwVersion == null)
				continue;

			if (hwVersion.getValue() == HardwareVersionEnum.XB24_AXX_XX.getValue() || 
					hwVersion.getValue() == HardwareVersionEnum.XBP24_AXX_XX.getValue() || 
					hwVersion.getValue() == HardwareVersionEnum.XBP09_DXIX_XXX.getValue())
				continue;

			// The local device is accepted without the probe or validation.
			if (remoteXBee.equals(localDevice))
				return localDevice;

			// The probe is a one-byte transmit to the candidate. responseListener is registered
			// only around this send and wait.
			TransmitPacket packet = new TransmitPacket(1, remoteXBee.get64bitAddress(), remoteXBee.get16bitAddress(), 0, 0x08, new byte[1]);

			nodeResponded = false;
			responseReceived = false;
			localDevice.addPacketReceiveListener(responseListener);

			try {
				localDevice.sendXBeePacketAsync(packet);

				synchronized (lock) {
					try {
						// This waits at least the target's default timeout, whatever the value of
						// updateStarted.
						lock.wait(Math.max(timeout, targetDevice.getDefaultTimeout()));
					} catch (InterruptedException e) {
					}
				}

			} catch (InvalidModeException e) {
				errorMessage = e.getMessage();
				return null;
			} catch (XBeeException e) {
				errorMessage = e.getMessage();
				return null;
			} finally {
				// The listener is removed on every path, including send failures.
				localDevice.removePacketReceiveListener(responseListener);
			}

			// A candidate is validated only when responseReceived is still false after the wait.
			if (!responseReceived) {
				UpdaterNodeValidator neighborSetup = new UpdaterNodeValidator(localDevice, remoteXBee, progressListener);

				if (neighborSetup.validate())
					return remoteXBee;
			}
		}

		errorMessage = "Could not find a good neighbor to be configured as updater node.";

		return null;
	}

	/**
	 * Sets the given device as the updater node.
	 * 
	 * @param node the node used as updater
	 */
	public final void setUpdaterNode(XBeeDevice node) {
		// Every update step checks this first and fails with an error message while it is null.
		updaterNode = node;
	}

	/**
	 * Returns the error message of the last operation executed, useful when the operation fails.
	 * 
	 * @return the error message of the operation.
	 */
	public final String getErrorMessage() {
		return errorMessage;
	}
}
