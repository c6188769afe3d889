package com.pelviza.xctung.xbee.operations;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.models.BootloaderMessageType;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.packet.common.ExplicitRxIndicatorPacket;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.exceptions.FirmwareUpdateException;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.models.FirmwareFile;
import com.pelviza.xctung.xbee.models.GPMManager;
import com.pelviza.xctung.xbee.models.LinkTester;
import com.pelviza.xctung.xbee.models.LoopbackTester;
import com.pelviza.xctung.xbee.models.MemPage;
import com.pelviza.xctung.xbee.models.OTAFile;
import com.pelviza.xctung.xbee.models.OTAManager;
import com.pelviza.xctung.xbee.models.xbee3.DefaultResponseZCL;
import com.pelviza.xctung.xbee.models.xbee3.ImageBlockReqZCL;
import com.pelviza.xctung.xbee.models.xbee3.ImageBlockStatusEnum;
import com.pelviza.xctung.xbee.models.xbee3.NextImageStatusEnum;
import com.pelviza.xctung.xbee.models.xbee3.UpgradeEndReqZCL;
import com.pelviza.xctung.xbee.models.xbee3.UpgradeEndStatusEnum;
import com.pelviza.xctung.xbee.models.xbee3.XBee3OTAManager;
import com.pelviza.xctung.xbee.models.xbee3.XBee3OTAStatusEnum;
import com.pelviza.xctung.xbee.models.xbee3.XBee3ZigbeeOTAStatusEnum;
import com.pelviza.xctung.xbee.models.xbee3.ZigBeeDeviceObject;

import java.io.File;
import java.util.ArrayList;

/**
 * One instance drives one update of one remote, choosing the GPM, OTA or XBee 3 path by remote
 * type. The XBee 3 fields are shared between the calling thread and the packet listener's thread.
 */
public class RemoteFirmwareUpdater extends AbstractFirmwareUpdater {

	// Constants.
	
	private final static int GPM_WRITE_RETRIES = 3;
	
	// Number of retries to put the updater node in recovery mode (for
	// ZigBee and S1B).
	private final static int RECOVER_RETRIES = 4;
	
	// Number of retries to send specific blocks in the ZigBee 3 firmware update process.
	private final static int SEND_BLOCK_ZB3_RETRIES = 5;

	/**
	 * Default reset wait when the firmware gives no update timeout.
	 */
	private final static int RESET_TIMEOUT = 10000;
	
	// Variables.
	
	private XBeeFirmware xbeeFirmware;
	
	private XBeeDevice localXBeeDevice;
	private XBeeDevice remoteXBeeDevice;
	
	private GPMManager gpmManager;
	private OTAManager otaManager;
	private XBee3OTAManager xb3Manager;
	
	/**
	 * May be null on entry, in which case determineUpdaterNodeOTA picks one.
	 */
	private XBeeDevice updaterXBeeDevice;
	private ArrayList<XBeeDevice> discoveredNodes;
	
	/**
	 * Also the longest wait for each packet during the XBee 3 transfer, in milliseconds as passed
	 * to Object.wait.
	 */
	private int remoteFWUpdateTimeout;
	
	// Used to know if the first page of the image file has been sent.
	private boolean anyPageSent = false;
	
	// Indicates if the transfer process started.
	private boolean transferStarted = false;
	
	// Lock and data to synchronize the ZigBee 3 OTA process.
	private Object z3bLock = new Object();
	/**
	 * -1 means no Image Block Request has been accepted yet.
	 */
	private volatile int zb3Index = -1;
	private int sequenceNumber = 0;
	private int expectedBlockIndex = 0;
	/**
	 * A non-null value in either of these two fields ends the XBee 3 transfer loop.
	 */
	private XBee3OTAStatusEnum zb3Status = null;
	private String responseStatus = null;
	
	// Listener to be notified of packets received from the remote XBee.
	public XBeePacketReceiveListener z3bPacketReceiveListener = new XBeePacketReceiveListener() {
		
		// Runs on the thread that delivers packets from the local device, and only while
		// sendFirmwareZB3 has it registered. Each recognised packet sets one shared field and
		// wakes the waiting sender. Other packets, and payloads that fail to parse, are ignored
		// and wake nothing.
		@Override
		public void packetReceived(XBeePacket packet) {
			if (!(packet instanceof ExplicitRxIndicatorPacket))
				return;
			
			// Check if the packet received is a 'Image Block Request'.
			if (xb3Manager.isBlockRequestPacket((ExplicitRxIndicatorPacket)packet)) {
				ImageBlockReqZCL frame = null;
				try {
					frame = ImageBlockReqZCL.parsePayload(((ExplicitRxIndicatorPacket)packet).getReceivedData());
					
					// Get the max data size.
					if (frame.getMaxDataSize() != OTAFile.getBlockSize()) {
						// The block size must be compatible with the receiver, so change the size of the 
						// OTA file blocks of the OTAFile object.
						OTAFile.setBlockSize(frame.getMaxDataSize());
						// Generate blocks again.
						xb3Manager.generateOTAFileBlocks();
					}
					
					// Block index is file offset divided by block size, e.g. offset 192 with
					// 64-byte blocks is block 3. Only the next expected index is accepted and
					// advances the counter. Any other index, including one already served, is
					// dropped without waking the sender, so the sender's wait runs until its
					// timeout.
					if (frame.getFileOffset()/OTAFile.getBlockSize() == expectedBlockIndex) {
						// We are expecting this block.
						expectedBlockIndex++;
					} else {
						// We are not expecting this block.
						return;
					}
					
					// Notify the lock that 'Image Block Request' packet has been received.
					synchronized (z3bLock) {
						// Get the index of the block being requested.
						zb3Index = frame.getFileOffset()/OTAFile.getBlockSize();
						// Get the sequence number of the block being requested.
						sequenceNumber = frame.getSequenceNumber();
						z3bLock.notify();
					}
				} catch (ParsingException e) {
					return;
				}
			} else if (xb3Manager.isUpgradeEndRequestPacket((ExplicitRxIndicatorPacket)packet)) {
				// Check if the packet received is an 'Upgrade End Request'.
				UpgradeEndReqZCL frame = null;
				try {
					// A non-null zb3Status ends the transfer loop; only SUCCESS lets the update go
					// on.
					frame = UpgradeEndReqZCL.parsePayload(((ExplicitRxIndicatorPacket)packet).getReceivedData());
					// Get the status of the process.
					zb3Status = XBee3OTAStatusEnum.get(frame.getStatus());
					// Notify the lock that 'Upgrade End Request' packet has been received.
					synchronized (z3bLock) {
						z3bLock.notify();
					}
				} catch (ParsingException e) {
					return;
				}
			} else if (xb3Manager.isDefaultResponsePacket((ExplicitRxIndicatorPacket)packet)) {
				DefaultResponseZCL frame = null;
				try {
					// Any Default Response leaves responseStatus non-null, and that alone ends the
					// transfer loop and counts as a failure. "Unknown Error" covers a status that
					// is missing from the matching table.
					frame = DefaultResponseZCL.parsePayload(((ExplicitRxIndicatorPacket)packet).getReceivedData());
					// Get the OTA response command ID.
					int zclOtaCommand = frame.getZCLOTACommand();
					
					// Get received status code.
					String defaultUnknownError = "Unknown Error"; 
					
					// Check if the local device is ZigBee.
					if (localXBeeDevice.getXBeeProtocol() == XBeeProtocol.ZIGBEE) {
						// With a ZigBee local device, one status table describes the response
						// whatever OTA command it answers. Otherwise the table is picked by
						// command ID.
						XBee3ZigbeeOTAStatusEnum statusEnum = XBee3ZigbeeOTAStatusEnum.get(frame.getStatus());
						responseStatus = statusEnum != null ? statusEnum.getDescription() : defaultUnknownError;
					} else if (zclOtaCommand == ZigBeeDeviceObject.COMMAND_ID_QUERY_NEXT_IMG_RESP) {
						NextImageStatusEnum statusEnum = NextImageStatusEnum.get(frame.getStatus());
						responseStatus = statusEnum != null ? statusEnum.getDescription() : defaultUnknownError;
					} else if (zclOtaCommand == ZigBeeDeviceObject.COMMAND_ID_IMG_BLOCK_RESP) {
						ImageBlockStatusEnum statusEnum = ImageBlockStatusEnum.get(frame.getStatus());
						responseStatus = statusEnum != null ? statusEnum.getDescription() : defaultUnknownError;
					} else if (zclOtaCommand == ZigBeeDeviceObject.COMMAND_ID_UPGRADE_END_RESP) {
						UpgradeEndStatusEnum statusEnum = UpgradeEndStatusEnum.get(frame.getStatus());
						responseStatus = statusEnum != null ? statusEnum.getDescription() : defaultUnknownError;
					} else {
						responseStatus = defaultUnknownError;
					}
					
					// Notify the lock that 'Default Response' packet has been received.
					synchronized (z3bLock) {
						z3bLock.notify();
					}
				} catch (ParsingException e) {
					return;
				}
			}
		}
	};
	
	public RemoteFirmwareUpdater(
			XBeeDevice localXBeeDevice,
			XBeeDevice remoteXBeeDevice,
			XBeeDevice updaterXBeeDevice,
			ArrayList<XBeeDevice> discoveredNodes,
			XBeeFirmware xbeeFirmware,
			int remoteFWUpdateTimeout,
			IOperationProgressListener listener){
		
		super(listener);
		
		this.localXBeeDevice = localXBeeDevice;
		this.remoteXBeeDevice = remoteXBeeDevice;
		this.updaterXBeeDevice = updaterXBeeDevice;
		this.discoveredNodes = discoveredNodes;
		this.xbeeFirmware = xbeeFirmware;
		this.remoteFWUpdateTimeout = remoteFWUpdateTimeout;

	}
	
	/**
	 * Updates the firmware of the remote XBee.
	 * 
	 * @return {@code true} if the firmware was successfully updated, {@code false} otherwise.
	 */
	public boolean updateRemoteFirmware() {
		//-------------------TASK: Updating XBee radio firmware...--------------------
		beginMonitorTask("Updating XBee radio firmware...", -1 ,false);
		
		// The XBee 3 check comes first, so an XBee 3 remote takes the XBee 3 path even with a
		// ZigBee local device.
		if (isRemoteDeviceXBee3()) {
			return updateRemoteFirmwareXBee3();
		} else if (localXBeeDevice.getXBeeProtocol() == XBeeProtocol.ZIGBEE
				|| isRemoteDeviceRaw802()
				|| isRemoteDeviceS1BDM()) {
			//---------------------------------------------------------------------------------
			//---------------------Firmware update process on ZigBee network-------------------
			//---------------------------------------------------------------------------------
			return updateRemoteFirmwareZigBee();
		} else {
			//---------------------------------------------------------------------------------
			//-To-update-the-firmware-no-changes-in-the-network-topology-are-required--
			//-----------------------------GPM-protocol-firmware-update-------------------------
			//---------------------------------------------------------------------------------
			return updateRemoteFirmwareNoZigBee();
		}
	}

	/**
	 * GPM and D base firmware update mechanism.
	 * 
	 * @return {@code true} if firmware update succeed, {@code false} otherwise.
	 */
	private boolean updateRemoteFirmwareNoZigBee() {
		// Create the gpm manager.
		gpmManager = new GPMManager(localXBeeDevice, remoteXBeeDevice, remoteFWUpdateTimeout);
		
		//---------------------------------------------------------
		//-----------------------Check files exist-----------------
		//---------------------------------------------------------
		if (!firmwareExists())
			return false;
		
		//---------------------------------------------------------
		//-----------------Get platform information----------------
		//---------------------------------------------------------
		if (!getPlatformInfoGPM())
			return false;

		// Get the chunk size.
		int pageSize = calculateGPMPageSize(localXBeeDevice);
		if (pageSize == -1)
			return false;

		// Erase flash.
		if (!eraseFlashGPM())
			return false;
		
		// Send firmware file.
		if (!sendFirmwareGPM(pageSize))
			return false;

		// Verify the flash and install the image on the module.
		if (!verifyFlashGPM())
			return false;	

		return true;
	}
	
	/**
	 * Remote firmware updating process (OTA) for ZigBee, 802.15.4 and S1B DigiMesh modules.
	 * 
	 * @return {@code true} if firmware update succeed, {@code false} otherwise.
	 */
	private boolean updateRemoteFirmwareZigBee() {
		// Create the OTA manager.
		otaManager = new OTAManager(localXBeeDevice, remoteXBeeDevice, discoveredNodes, remoteFWUpdateTimeout, listener);
		
		//---------------------------------------------------------
		//------------------------Check files exist----------------
		//---------------------------------------------------------
		if (!firmwareExists())
			return false;
		
		//---------------------------------------------------------
		//-----------------------Determine updater node--------------
		//----------------------- if needed --------------
		//---------------------------------------------------------
		if (!determineUpdaterNodeOTA())
			return false;
		
		//---------------------------------------------------------
		//-------------------Configure updater node----------------
		//---------------------------------------------------------
		if (!configureUpdaterNodeOTA())
			return false;	
	
		//---------------------------------------------------------
		//-----Test communication with radio using link test------
		//---------------------------------------------------------
		if (!testConnectivityOTA())
			return false;	

		//---------------------------------------------------------
		//-----------------------Enter in programming mode-----------
		//---------------------------------------------------------
		if (!enterProgrammingModeOTA())
			return false;
		
		//---------------------------------------------------------
		//-----------------------Send Firmware----------------
		//---------------------------------------------------------
		if (!sendFirmwareOTA())
			return false;	
		
		//---------------------------------------------------------
		//-------------------Finish update process-----------------
		//---------------------------------------------------------
		if (!finishUpdateOTA())
			return false;	
		
		//---------------------------------------------------------
		//----------------Restore node parameter------------
		//---------------------------------------------------------
		restoreUpdaterAndFinishOTA(true);	
		
		//---------------------------------------------------------
		//-------------------Wait for network reset------------
		//---------------------------------------------------------
		waitForResetOTA();		
		
		return true;
	}

	/**
	 * Firmware update process for XBee 3 modules.
	 * 
	 * @return {@code true} if update successful, {@code false} otherwise.
	 */
	private boolean updateRemoteFirmwareXBee3() {
		// Create the OTA manager for XBee 3.
		xb3Manager = new XBee3OTAManager(
				localXBeeDevice,
				remoteXBeeDevice,
				xbeeFirmware.getBinaryFilePath() + ".ota",
				remoteFWUpdateTimeout,
				listener);
		
		//---------------------------------------------------------
		//------------------------Check files exist----------------
		//---------------------------------------------------------
		if (!firmwareExists())
			return false;
		
		// Only a selected .otb file leads to the questions. If the user declines the bootloader
		// update and then confirms the skip, the transfer falls back to the .ota file, which must
		// exist. If the user declines the skip, the .otb file is kept.
		if (xb3Manager.getOTAFilePath() != null
				&& xb3Manager.getOTAFilePath().toLowerCase().endsWith(".otb")) {
			String question = "Remote bootloader update available";
			String message = String.format(
					"The target firmware selected is associated to a different bootloader version than the one running "
					+ "in the remote device. It is highly recommended to update the bootloader to the one required by "
					+ "the target firmware for a better stability in the module.\n\n"
					+ "%s",
					"Do you want to update the bootloader?");
			if (!XBeeAddon.openQuestion(question, message)) {
				question = "Skip bootloader update?";
				message = String.format(
						"In some cases, the bootloader update is required in order to update the firmware of the module. "
						+ "Skipping this step could result in errors during the firmware update process leaving the module "
						+ "in an inconsistent state.\n\n"
						+ "However, after a bootloader upgrade, a downgrade of the bootloader will not be possible. For "
						+ "further information please see Bootloader v%s Release Notes in the Digi website.\n\n"
						+ "Are you sure you want to skip the bootloader update step?\n\n", 
						xbeeFirmware.getBootloaderVersion());
				if (XBeeAddon.openQuestion(question, message, true)) {
					// Reset the bootloader OTA file path.
					String otaFilePath = xbeeFirmware.getBinaryFilePath() + ".ota";
					xb3Manager.setOTAFilePath(otaFilePath);
					File file = new File(otaFilePath); 
					if (!file.exists()) {
						message = "File '%%FILE%%' does not exist.";
						message = message.replace("%%FILE%%", file.getName());
						addLogLine("        " + message);
						
						// Show error dialog box.
						XBeeAddon.openError("Error updating the radio firmware", message);
						return false;
					}
				}
			}
		}
		
		//---------------------------------------------------------
		//------------------------Verify OTA file----------------
		//---------------------------------------------------------
		if (!verifyOTAFileZB3())
			return false;
				
		//---------------------------------------------------------
		//-------------------Configure updater node----------------
		//---------------------------------------------------------
		if (!configureUpdaterNodeZB3())
			return false;	
			
		//---------------------------------------------------------
		//-----------------------Start Update Process ---------------
		//---------------------------------------------------------
		if (!startUpdateZB3())
			return false;	
			
		//---------------------------------------------------------
		//-----------------------Send Firmware----------------
		//---------------------------------------------------------
		if (!sendFirmwareZB3())
			return false;	
				
		//---------------------------------------------------------
		//-------------------Finish update process-----------------
		//---------------------------------------------------------
		if (!finishUpdateZB3())
			return false;	
				
		//---------------------------------------------------------
		//----------------Restore node parameter------------
		//---------------------------------------------------------
		restoreUpdaterAndFinishZB3(true);	
				
		//---------------------------------------------------------
		//-------------------Wait for network reset------------
		//---------------------------------------------------------
		waitForResetOTA();		
				
		return true;
	}
	
	/**
	 * Checks if the needed firmware file for the update process exists.
	 * If the binary file needed does not exist, the progress monitor reports the error that occurred.
	 * 
	 * @return {@code true} if the file exists, {@code false} otherwise.
	 */
	private boolean firmwareExists() {
		beginMonitorSubTask("Verifying that the firmware binary exists.", true);
		String filePath = null;
		// XBee 3 uses the .ota file, or the .otb bootloader file when a bootloader update is
		// required and that file exists. xb3Manager must already exist here, as it is created
		// before this call.
		if (isRemoteDeviceXBee3()) {
			filePath = xbeeFirmware.getBinaryFilePath() + ".ota";
			if (isBootloaderUpdateRequired()) {
				if (new File(xbeeFirmware.getBinaryFilePath() + ".otb").isFile()) {
					// A bootloader update is required and its file is available,
					// so the binary file to check is the bootloader one.
					filePath = xbeeFirmware.getBinaryFilePath() + ".otb";
					xb3Manager.setOTAFilePath(filePath);
				}
			}
		} else if (remoteXBeeDevice.getXBeeProtocol() == XBeeProtocol.ZIGBEE) {
			filePath = xbeeFirmware.getBinaryFilePath() + ".ehx2";
		} else {
			filePath = xbeeFirmware.getBinaryFilePath() + ".ebin";
		}
		File file = new File(filePath);
		
		boolean result = true;
		// Check if the files exists.
		if(!file.exists()) {
			// Any remote whose protocol is not ZigBee, other than XBee 3, falls back to the .ehx2
			// file when the first file is missing. A ZigBee or XBee 3 remote has no fallback.
			if (remoteXBeeDevice.getXBeeProtocol() != XBeeProtocol.ZIGBEE && !isRemoteDeviceXBee3()) {
				// Check for an ehx2 file.
				filePath = xbeeFirmware.getBinaryFilePath() + ".ehx2";
				file = new File(filePath);
				if(!file.exists()) {
					result = false;
				}
			} else {
				result = false;
			}
		}
				
		if(!result) {
			String message = "File '%%FILE%%' does not exist.";
			message = message.replace("%%FILE%%", file.getName());
			// The message names the last file checked, which is the .ehx2 file after a fallback.
			throwError(message, true);
		} else {
			addLogLine("[OK]");
		}
			
		return result;
	}
	

	//#########################################################################  
	//#########################################################################
	//#########                                                            ####
	//#########                                                            ####
	//######### Firmware update process for GPM and D based XBee modules   ####
	//#########                                                            ####
	//#########                                                            ####
	//#########################################################################
	//#########################################################################
	
	/**
	 * Gets the platform information of the remote XBee.
	 * 
	 * It is needed to ensure the remote supports the firmware update process.
	 * If this step is skipped, the process may not perform properly.
	 * 
	 * @return {@code true} if the platform information was successfully read, {@code false} otherwise.
	 */
	private boolean getPlatformInfoGPM() {
		beginMonitorSubTask("Getting platform information.", true);
		
		// Get the platform information.
		if (!gpmManager.getPlatformInfo()) {
			String errorMessage = "Error getting platform information. > " + gpmManager.getErrorMessage() + "\n\n";
			// A local XLR updating itself gets the wording without "remote".
			if ((localXBeeDevice.getXBeeProtocol() == XBeeProtocol.XLR || localXBeeDevice.getXBeeProtocol() == XBeeProtocol.XLR_DM)
					&& localXBeeDevice.equals(remoteXBeeDevice))
				errorMessage += "Make sure your device supports firmware update.";
			else
				errorMessage += "Make sure your device supports remote firmware update.";
			
			throwError(errorMessage, false);
			return false;
		}
		
		addLogLine("[OK]");
		return true;
	}
	
	/**
	 * Erases the flash of the remote XBee.
	 * 
	 * @return {@code true} if the flash was successfully erased, {@code false} otherwise.
	 */
	private boolean eraseFlashGPM() {
		beginMonitorSubTask("Erasing flash.", true);
		
		if (!gpmManager.eraseFlash()) {
			throwError("Could not erase flash. > " + gpmManager.getErrorMessage(), false);
			return false;
		}

		addLogLine("[OK]");
		
		return true;
	}
	
	/**
	 * Sends the firmware file to the remote XBee.
	 * The file is cut into pieces or chunks and send to the remote XBee.
	 * 
	 * @param pageSize The page size of the file (in bytes).
	 * 
	 * @return {@code true} if the file was successfully transferred, {@code false} otherwise.
	 */
	private boolean sendFirmwareGPM(int pageSize) {
		// Send firmware. Alert user, this may take time.
		addLogText("- Transferring XBee radio firmware... ");
		printTransferHeader();
		
		// Open the firmware with the right firmware file for the protocol.
		ArrayList<MemPage> memPages = null;
		String filePath = xbeeFirmware.getBinaryFilePath();
		filePath += ".ebin";
		FirmwareFile firmwareFile = new FirmwareFile(filePath, false, false, pageSize, 2); 
		
		// Read the file and parse it 
		try {
			memPages = firmwareFile.getMemPages();
		} catch (FirmwareUpdateException e1) {
			throwError("Could not read the firmware binary. > " + e1.getMessage(), false);
			return false;
		}
		
		// Monitor task, to track the firmware transfer (GPM blocks progress).
		beginMonitorTask("Updating XBee radio firmware...", memPages.size(), false);
		
		// Counters to know what block and offset are we sending the data to.
		int block = 0; // Block Number LSB.
		int blockOffset = 0; // Block Offset LSB.
		int pageOffset = 0;
		// Value returned by the last transfer progress print.
		int printedProgress = 0;
		// Number of pages transferred.
		int progress = 0;

		// Temporal page data buffer, to know when to send a chunk.
		byte[] pageBuffer = new byte[0];
		
		for (int i = 0; i < memPages.size(); i++) {
			// Update the monitor task.
			int workDonePercentage = ((i + 1)*100)/memPages.size();
			String taskName = "Programming module:    %%PERCENT%%%";
			taskName = taskName.replace("%%PERCENT%%", "" + workDonePercentage);
			beginMonitorSubTask(taskName, false);

			byte[] pData = memPages.get(i).getPageBytes();
			
			// Page offset.
			pageOffset = 0;
			
			while (pageOffset < pData.length) {
				byte[] data = null;
				// Verify if we need to fill a block before sending the data.				
				if ((blockOffset + pageBuffer.length + pData.length - pageOffset) > gpmManager.getGPMBytesPerBlock()) {
					// We have enough chunk data to send, but block is full.
					data = new byte[Math.min(gpmManager.getGPMBytesPerBlock() - blockOffset, pageSize)];
				} else {
					// Short leftovers are held in pageBuffer until a full pageSize chunk builds
					// up. The last page is the exception: its remainder is written even if short,
					// so no bytes are left in the buffer at the end.
					if (((pageBuffer.length + pData.length - pageOffset) < pageSize) && i < memPages.size() - 1) {
						// There is not enough page data and this is not the last page to send.
						byte[] tempBuffer = new byte [pageBuffer.length + pData.length - pageOffset];
						System.arraycopy(pageBuffer, 0, tempBuffer, 0, pageBuffer.length);
						System.arraycopy(pData, pageOffset, tempBuffer, pageBuffer.length, pData.length - pageOffset);
						pageBuffer = tempBuffer;
						break;
					}
					// We have enough chunk data to send before filling the block.
					data = new byte[Math.min(pageBuffer.length + pData.length - pageOffset, pageSize)];
				}
				
				// Buffered bytes from earlier pages go first and the current page's bytes follow,
				// so the write keeps file order.
				System.arraycopy(pageBuffer, 0, data, 0, pageBuffer.length);
				System.arraycopy(pData, pageOffset, data, pageBuffer.length, data.length - pageBuffer.length);
				
				if (!gpmManager.writeData(block, blockOffset, data, GPM_WRITE_RETRIES)) {
					throwError("Could not write page data. > " + gpmManager.getErrorMessage(), false);
					return false;
				}
				
				// Only the bytes taken from this page move pageOffset forward. The buffered bytes
				// came from earlier pages, so the buffer is emptied here.
				pageOffset += (data.length - pageBuffer.length);
				pageBuffer = new byte[0];
				blockOffset += data.length;

				// A write that exactly fills the block moves on to offset 0 of the next block.
				if (blockOffset >= gpmManager.getGPMBytesPerBlock()) {
					blockOffset = 0;
					block++;
				}

				// Once the last GPM block has been filled, the rest of this page is not written.
				if (block >= gpmManager.getGPMBlocks())
					break;				
			}
			
			// Notify the task that we have completed a page and need to update the progress monitor.
			monitorWorked(1);

			// Print the transfer progress.
			printedProgress = printTransferProgress(printedProgress, workDonePercentage, progress);
			progress++;
		}
		
		beginMonitorTask("Updating XBee radio firmware...", -1, false);

		if (!XBeeAddon.isHeadless())
			addLogLine("[OK]");
		
		return true;
	}

	/**
	 * Verifies the flash of the target device and installs the new firmware image on the remote node. 
	 * This step is needed to allow the remote module to reset and install the new firmware to run.
	 * 
	 * Without this step, the module cannot identify if the new firmware image is ok, and cannot reboot 
	 * running the new firmware.
	 * 
	 * @return {@code true} if the flash was successfully verified, {@code false} otherwise.
	 */
	private boolean verifyFlashGPM() {
		beginMonitorSubTask("Verifying transferred image.", true);
		if (!gpmManager.verifyFlashImage()) {
			throwError("Error verifying the transferred image. > " + gpmManager.getErrorMessage(), false);
			return false;
		}
		
		addLogLine("[OK]");
		
		//------------------------------------TASK: Updating XBee firmware...-------------------------------------------
		beginMonitorTask("Updating XBee radio firmware...", -1 ,false);
		//----------------------------SUBTASK: Installing new firmware.--------------------------------------
		beginMonitorSubTask("Installing new firmware.", true);
		gpmManager.verifyAndInstallFlashImage();
		
		// Seconds to wait for the remote to install and reboot: 10, or 50 on XLR. A dot is logged
		// each second, with a new line at the first dot and every 30 after it.
		int sleepTime = 10;
		if (localXBeeDevice.getXBeeProtocol() == XBeeProtocol.XLR ||
				localXBeeDevice.getXBeeProtocol() == XBeeProtocol.XLR_DM)
			sleepTime = 50;
		
		for (int i = 0; i < sleepTime; i++) {
			try { Thread.sleep(1000); } catch (InterruptedException e) { /* Do nothing */ }
			if (i%30 == 0)
				addLogText("\n        .");
			else
				addLogText(" .");
		}
		addLogLine("[OK]");
		
		return true;
	}
	
	/** 
	 * Calculates the page size for the firmware update process.
	 * 
	 * This value is based on the setting: 'NP' (Maximum packet payload bytes).
	 * 
	 * @param localDevice The local XBee device used to update the firmware.
	 * 
	 * @return The max page size.
	 */
	private int calculateGPMPageSize(XBeeDevice localDevice) {
		beginMonitorSubTask("Calculating chunk size.", true);
		// 128 bytes for every protocol except Wi-Fi (1024) and XLR, where the size comes from NP.
		// A failed read or parse falls back to 128 with a warning.
		int pageSize = 128;
		String warningMessage = null;
		
		if (localDevice.getXBeeProtocol() == XBeeProtocol.XBEE_WIFI) {
			pageSize = 1024;
		} else if (localDevice.getXBeeProtocol() == XBeeProtocol.XLR || localDevice.getXBeeProtocol() == XBeeProtocol.XLR_DM) {
			try {
				String value = XBeeConfiguration.readParameter(localDevice, "NP", listener);
				try {
					// NP is read as hex, less 8 bytes, and capped at the GPM block size. For
					// example, NP "100" is 256, giving 248 unless the block is smaller. This runs
					// after the platform information has been read.
					pageSize = Math.min(Integer.parseInt(value, 16) - 8, gpmManager.getGPMBytesPerBlock());
				} catch (NumberFormatException e) {
					pageSize = 128;
					warningMessage = String.format("Could not properly calculate chunk size, using %d.\n", pageSize);
					warningMessage += "  This may cause the process to be slower.";
				}
			} catch (XBeeException e) {
				pageSize = 128;
				warningMessage = String.format("Could not properly calculate chunk size, using %d.\n", pageSize);
				warningMessage += "  This may cause the process to be slower.";
			}
		}
		
		addLogLine(pageSize + "");
		if (warningMessage != null)
			addLogLine("   [WARNING]" + warningMessage);
		
		return pageSize;
	}

	//#########################################################################  
	//#########################################################################
	//#########                                                            ####
	//#########                                                            ####
	//########   Firmware update process for XBee ZigBee based modules    ####
	//#########                     (OTA)                                ####
	//#########                                                            ####
	//#########                                                            ####
	//#########################################################################
	//#########################################################################	
	
	/**
	 * Determines the updater node.
	 * 
	 * @return {@code true} if the updater node was successfully determined, {@code false} otherwise.
	 */
	private boolean determineUpdaterNodeOTA() {
		// For 802.15.4 remote devices, the local device is the updater node.
		if (isRemoteDeviceRaw802()) {
			// For an 802.15.4 remote the local device is the updater. No neighbour search is done,
			// AO is never saved, set or restored, and the connectivity test is skipped.
			updaterXBeeDevice = localXBeeDevice;
			otaManager.setUpdaterNode(updaterXBeeDevice);
			return true;
		}
		
		//------------------------------------TASK: Getting updater node...-------------------------------------------
		beginMonitorTask("Getting updater node...", -1, false);
		//----------------------------SUBTASK: Finding best updater--------------------------------------
		beginMonitorSubTask("Finding a good updater neighbor.", true);
		// A given updater must differ from the remote. With none given, the best neighbour is
		// searched for, and the S1B DigiMesh search is used for S1B remotes.
		if (updaterXBeeDevice != null) {
			if (updaterXBeeDevice.equals(remoteXBeeDevice)) {
				throwError("Updater node and remote node cannot be the same.", false);
				return false;
			} 
		} else {
			if (isRemoteDeviceS1BDM()) {
				updaterXBeeDevice = otaManager.getBestNeighborS1BDM();
			} else {
				updaterXBeeDevice = otaManager.getBestNeighbor();
			}
			
			if (updaterXBeeDevice == null) {
				throwError("Could not find an updater node. > " + otaManager.getErrorMessage(), false);
				return false;
			}
		}
		otaManager.setUpdaterNode(updaterXBeeDevice);
		addLogLine("[OK]");
		addLogLine("        " + "Using node '%%DEVICE%%' as updater.".replace("%%DEVICE%%", updaterXBeeDevice.getAddressString()));
		
		return true;
	}
	
	/**
	 * Configures the updater node before sending the firmware.
	 * 
	 * @return {@code true} if the updater node was successfully configured, {@code false} otherwise.
	 */
	private boolean configureUpdaterNodeOTA() {
		//------------------------------------TASK: Configuring updater node...-------------------------------------------
		beginMonitorSubTask("Configuring the updater node.", true);
		// Current values are saved before any are changed, so restoreUpdaterAndFinishOTA can put
		// the originals back.
		if (!isRemoteDeviceRaw802() && !otaManager.saveAOFromLocal()) {
			throwError("Could not configure the updater node. > " + otaManager.getErrorMessage(), false);
			return false;
		}
		if (!otaManager.saveDHDLFromUpdater()) {
			throwError("Could not configure the updater node. > " + otaManager.getErrorMessage(), false);
			return false;
		}
		if (!isRemoteDeviceRaw802() && !otaManager.setAOParameter()) {
			throwError("Could not configure the updater node. > " + otaManager.getErrorMessage(), false);
			return false;
		}
		if (!otaManager.setDHDLParameters()) {
			throwError("Could not configure the updater node. > " + otaManager.getErrorMessage(), false);
			return false;
		}
		addLogLine("[OK]");
		
		return true;
	}
	
	/**
	 * Checks if a link test can be successfully run to remote node.
	 * If test fails, update process interrupts. 
	 * 
	 * @return {@code true} if the communication test succeeded or the user chose to continue, {@code false} otherwise.
	 */
	private boolean testConnectivityOTA() {
		if (isRemoteDeviceRaw802())
			return true;
		
		//------------------------------------TASK: Test OTA Communication-------------------------------------------
		int communicationRetries = 0;
		String remoteName = "";
		beginMonitorTask("Testing communication with remote node...", -1, false);
		//----------------------------SUBTASK: Testing communication--------------------------------------
		beginMonitorSubTask("Executing a loopback communication test with remote node.", true);
		
		boolean result = false;
		String errorMessage = "";
		// Create a communication manager.
		if (isRemoteDeviceS1BDM()) {
			LinkTester linkTester = new LinkTester(localXBeeDevice, updaterXBeeDevice, remoteXBeeDevice, listener);
			result = linkTester.doLinkTest();
			errorMessage = linkTester.getErrorMessage();
		} else {
			LoopbackTester loopbackTester = new LoopbackTester(localXBeeDevice, remoteXBeeDevice, listener);
			result = loopbackTester.doLoopbackTest();
			errorMessage = loopbackTester.getErrorMessage();
		}
		
		if (!result) {
			// Only a "More than" loopback result lets the user choose to continue. Any other
			// failure restores the updater and aborts.
			if (errorMessage.contains("More than")) {
				String question = errorMessage;
				question += " This may cause the firmware update process to be slower because more ";
				question += "retries will be required for each packet.\n\n";
				question += "Do you want to continue?";
				
				if (XBeeAddon.openQuestion("Communication issues", question)) {
					addLogLine("[OK]");
					return true;
				}
				
				throwError("Communication test with the remote module failed. > " + errorMessage, true, false);
				restoreUpdaterAndFinishOTA(false);
			} else {
				throwError("Communication test with the remote module failed. > " + errorMessage, true, true);
				restoreUpdaterAndFinishOTA(false);
			}
			return false;
		}
		
		addLogLine("[OK]");
		
		return true;
	}
	
	/**
	 * Enters the remote XBee in programming mode. 
	 * 
	 * @return {@code true} if the remote XBee entered in programming mode, {@code false} otherwise.
	 */
	private boolean enterProgrammingModeOTA() {
		//------------------------------------TASK: Put remote XBee in programming mode-------------------------------------------
		beginMonitorTask("Entering programming mode...", -1, false);
		//----------------------------SUBTASK: Clear updater from previous recovery mode execution (if any)--------------------------------------
		beginMonitorSubTask("Clearing recovery mode in the updater node.", true);
		otaManager.clearRecoveryMode();
		addLogLine("[OK]");
		//----------------------------SUBTASK: Put remote node in OTA programming mode--------------------------------------
		beginMonitorSubTask("Resetting remote node.", true);
		otaManager.putRemoteInProgrammingMode();
		// Set once the programming mode request is sent, whatever its outcome, and reported by
		// getTransferStarted.
		transferStarted = true;
		try { Thread.sleep(5000); } catch (InterruptedException e) { /* Do nothing */ }
		addLogLine("[OK]");
		
		return true;
	}
	
	/**
	 * Sends the firmware file to the remote XBee.
	 * The file is cut into pieces or chunks and send to the remote XBee.
	 * 
	 * @return {@code true} if the file was successfully transferred, {@code false} otherwise.
	 */
	private boolean sendFirmwareOTA() { 
		//------------------------------------TASK: Updating XBee radio firmware...-------------------------------------------
		beginMonitorTask("Updating XBee radio firmware...", -1, false);
		
		// Create the corresponding firmware file for the local device.
		ArrayList<MemPage> memPages = null;
		String filePath = xbeeFirmware.getBinaryFilePath();
		filePath += ".ehx2";
		
		FirmwareFile firmwareFile = new FirmwareFile(filePath, true, false, 64, 0); 
		
		// Read the firmware file and parse it. 
		try {
			memPages = firmwareFile.getMemPages();
		} catch (FirmwareUpdateException e1) {
			throwError("Could not read the firmware binary. > " + e1.getMessage(), false);
			return false;
		}

		// Send all the file.
		boolean transferSuccess = false;
		// The whole transfer restarts from initialization after each failure. It keeps doing so as
		// long as recovery mode succeeds, and it only gives up when initialization or recovery
		// fails.
		while (!transferSuccess) {
			//----------------------------SUBTASK: Initialize node to receive the firmware transfer--------------------------------------
			beginMonitorSubTask("Getting bootloader query response.", true);
			// Two attempts, with a 2 s pause only between them, not after the last one.
			int retries = 2;
			boolean sendResult = false;
			while (retries > 0 && !sendResult) {
				// Send query response.
				sendResult = otaManager.sendTransferInitializationCommand();
				retries--;
				
				if (!sendResult && retries > 0) {
					try { Thread.sleep(2000); } catch (InterruptedException e) { /* Do nothing */ }
				}
			}
			
			if (!sendResult) {
				throwError("Could not initialize the transfer process. > " + otaManager.getErrorMessage(), true, true);
				restoreUpdaterAndFinishOTA(false);
				return false;
			}
			
			addLogLine("[OK]");
			
			//----------------------------SUBTASK: Send firmware file to the node--------------------------------------
			transferSuccess = transferFirmwareFileOTA(memPages);
			
			// If transfer failed, we need to recover the node.
			if (!transferSuccess) {
				addLogLine("[ERROR]");
				addLogLine("        " + otaManager.getErrorMessage());
				addLogLine("\n- Remote update failed, attempting to recover the node."); 
				beginMonitorTask("Updating XBee radio firmware...", -1, false);
				// The wait for the remote to reset applies only when at least one page was
				// accepted in this attempt.
				if (anyPageSent) {
					// Wait a moment for the remote to reset.
					beginMonitorSubTask("Waiting for remote module to reset.", true);
					try { Thread.sleep(6000); } catch (InterruptedException e) { /* Do nothing */ }
					addLogLine("[OK]");
				}
				beginMonitorSubTask("Setting updater node in recovery mode.", true);
				// Try again to set the updater in recovery mode.
				boolean recoveredUpdate = false;
				int recoverRetries = RECOVER_RETRIES;
				// Up to 4 attempts to get a query response back. If setRecoveryMode itself fails,
				// the method returns at once without retrying.
				while (recoverRetries > 0 && !recoveredUpdate) {
					
					if (!otaManager.setRecoveryMode()) {
						throwError("Could not transfer the firmware file. > Could not put the module in recovery mode. > " + otaManager.getErrorMessage(), true, true);
						restoreUpdaterAndFinishOTA(false);
						return false;
					}
					
					// Add the packet receive listener to the local.
					localXBeeDevice.addPacketReceiveListener(otaManager.OTAPacketReceiveListener);
					BootloaderMessageType response = otaManager.getOTAFWResponse();
					
					// Only a query response counts as recovered. A null response or any other
					// message type uses up an attempt.
					if (response != null && response == BootloaderMessageType.MESSAGE_QUERY_RESPONSE)
						recoveredUpdate = true;
					
					recoverRetries--;
				}
				
				if (!recoveredUpdate) {
					throwError("Could not transfer the firmware file. > Could not put the module in recovery mode. > " + otaManager.getErrorMessage(), true, true);
					// Recovery mode is cleared only here. When setRecoveryMode itself fails, it is
					// left set.
					otaManager.clearRecoveryMode();
					restoreUpdaterAndFinishOTA(false);
					return false;
				}
				
				addLogLine("[OK]");
			}	
		}
		
		// Notify the task that we have finished it.
		beginMonitorTask("Updating XBee radio firmware...", -1 ,false);
		
		// Print the [OK] for the progress over the update task.
		addLogLine("[OK]");
		
		return true;
	}
	
	/**
	 * Transfers the firmware pages to the remote XBee.
	 * @param memPages The firmware file cut to blocks.
	 * 
	 * @return {@code true} if the firmware file was successfully transferred, {@code false} otherwise.
	 */
	private boolean transferFirmwareFileOTA(ArrayList<MemPage> memPages) {
		// Mark that we have not sent any page to the remote node, we need to protect the first page sent.
		anyPageSent = false;
		// Send firmware. Alert user that this may take time.
		addLogText("- Transferring XBee radio firmware... ");
		printTransferHeader();
		
		// Monitor task, to track the firmware transfer (GPM blocks and pages progress).
		beginMonitorTask("Updating XBee radio firmware...", memPages.size(), false);
		
		// Value returned by the last transfer progress print.
		int printedProgress = 0;
		// Number of pages transferred.
		int progress = 0;
		
		for (int i = 0; i < memPages.size(); i++) {
			// Update the monitor task.
			int workDonePercentage = ((i + 1)*100)/memPages.size();
			String taskName = "Programming module:    %%PERCENT%%%";
			taskName = taskName.replace("%%PERCENT%%", "" + workDonePercentage);
			beginMonitorSubTask(taskName, false);

			// Get the data of the page to send.
			MemPage page = memPages.get(i);
			byte[] data = page.getPageBytes();
			
			// Create the temporal buffer to store the page data and the data for the OTA programming.
			byte[] pageBuffer = new byte[66];
			
			// Fill the header of the packet.
			pageBuffer[0] = 1; // Bootloader command.
			// The page number is cast to a byte, so it wraps: the 256th page (i = 255) is sent as
			// 0.
			pageBuffer[1] = (byte)(i + 1); // Page number.
			
			// Copy the page data to the buffer.
			System.arraycopy(data, 0, pageBuffer, 2, data.length);
			
			boolean result = otaManager.sendFirmwarePage(pageBuffer);
			
			if (!result)
				return false;
			
			// Update the 'protector page transferred' variable.
			anyPageSent = true;
			
			// Notify the task that we have completed a firmware page.
			monitorWorked(1);

			// Print the transfer progress.
			printedProgress = printTransferProgress(printedProgress, workDonePercentage, progress);
			progress++;
		}
		
		return true;
	}
	
	/**
	 * Finishes the update process.
	 * 
	 * @return {@code true} if the update process was successfully finished, {@code false} otherwise.
	 */
	private boolean finishUpdateOTA() {
		beginMonitorTask("Updating XBee radio firmware...", -1, false);
		beginMonitorSubTask("Sending finish commands.", true);
		
		// Send the finish commands.
		boolean result = otaManager.sendFinishCommand();
		
		if (!result) {
			throwError("Could not Send the finish commands. > " + otaManager.getErrorMessage(), false);
			restoreUpdaterAndFinishOTA(false);
			return false;
		}
		
		addLogLine("[OK]");
		
		return true;
	}
	
	/**
	 * Wait for remote network to reset.
	 */
	private void waitForResetOTA() {
		
		// RESET_TIMEOUT is used unless the firmware gives its own update timeout; -1 means it
		// gives none.
		long waitTime = RESET_TIMEOUT;
		
		if (xbeeFirmware.getUpdateTimeout() != -1)
			waitTime = xbeeFirmware.getUpdateTimeout();
		
		waitForReset(waitTime);
		
		addLogLine("[OK]");
	}
	
	/**
	 * Restores the updater node to its previous state.
	 */
	private void restoreUpdaterAndFinishOTA(boolean success) {
		//----------------------------------TASK: Restoring updater node configuration...--------------------------------------
		addLogText("- Restoring updater node configuration... ");
		// If AO cannot be restored, DH/DL are not restored either. setFinished(false) is applied
		// only when called from a failure path.
		if(!isRemoteDeviceRaw802() && !otaManager.restoreAOParameter()) {
			throwError("Could not restore the updater node configuration. > " + otaManager.getErrorMessage(), false);
			
			if (!success)
				setFinished(false);
			
			return;
		}
		if (!otaManager.restoreDHDLParameters()) {
			throwError("Could not restore the updater node configuration. > " + otaManager.getErrorMessage(), false);
		} else {
			addLogLine("[OK]");
		}
		
		if (!success)
			setFinished(false);
	}
	
	//#########################################################################  
	//#########################################################################
	//#########                                                            ####
	//#########                                                            ####
	//########   Firmware update process for XBee 3 ZigBee based modules    ####
	//#########                     (OTA)                                  ####
	//#########                                                            ####
	//#########                                                            ####
	//#########################################################################
	//#########################################################################	
	
	/**
	 * Verifies that the OTA file passed is valid.
	 * 
	 * @return {@code true} if the OTA file is valid, {@code false} otherwise.
	 */
	private boolean verifyOTAFileZB3() {
		//------------------------------------TASK: Verifying OTA file-------------------------------------------
		beginMonitorSubTask("Verifying that the OTA file is valid.", true);
		
		try {
			xb3Manager.verifyOTAFile();
		} catch (ParsingException e) {
			throwError(xb3Manager.getErrorMessage(), true);
			return false;
		}
		
		addLogLine("[OK]");
		
		return true;
	}
	
	/**
	 * Configures the updater node before sending the firmware.
	 * 
	 * @return {@code true} if the updater node was successfully configured, {@code false} otherwise.
	 */
	public boolean configureUpdaterNodeZB3() {
		// ----------------------------TASK: Configuring updater node-----------------------------------
		beginMonitorSubTask("Configuring the updater node.", true);
		
		// Save and configure the AO and BD parameters.
		if (!xb3Manager.saveAOFromLocal()) {
			throwError("Could not configure the updater node. > " + xb3Manager.getErrorMessage(), true);
			return false;
		}
		if (!xb3Manager.saveBDFromLocal()) {
			throwError("Could not configure the updater node. > " + xb3Manager.getErrorMessage(), true);
			return false;
		}
		if (!xb3Manager.setAOParameter()) {
			throwError("Could not configure the updater node. > " + xb3Manager.getErrorMessage(), true);
			return false;
		}
		if (!xb3Manager.setBDParameter()) {
			throwError("Could not configure the updater node. > " + xb3Manager.getErrorMessage(), true);
			return false;
		}
		
		// RR is saved and set only for DigiMesh, and MY only for 802.15.4. Other protocols change
		// AO and BD alone.
		if (localXBeeDevice.getXBeeProtocol() == XBeeProtocol.DIGI_MESH) {
			// Save and configure the RR parameter.
			if (!xb3Manager.saveRRFromLocal()) {
				throwError("Could not configure the updater node. > " + xb3Manager.getErrorMessage(), true);
				return false;
			}
			if (!xb3Manager.setRRParameter()) {
				throwError("Could not configure the updater node. > " + xb3Manager.getErrorMessage(), true);
				return false;
			}
		} else if (localXBeeDevice.getXBeeProtocol() == XBeeProtocol.RAW_802_15_4) {
			// Save and configure the MY parameter.
			if (!xb3Manager.saveMYFromLocal()) {
				throwError("Could not configure the updater node. > " + xb3Manager.getErrorMessage(), true);
				return false;
			}
			if (!xb3Manager.setMYParameter()) {
				throwError("Could not configure the updater node. > " + xb3Manager.getErrorMessage(), true);
				return false;
			}
		}
		
		addLogLine("[OK]");
		
		return true;
	}
	
	/**
	 * Starts the update process.
	 * 
	 * @return {@code true} if the update process was successfully started, {@code false} otherwise.
	 */
	private boolean startUpdateZB3() {
		// ----------------------------TASK: Starting update process-----------------------------------
		beginMonitorSubTask("Starting the update process.", true);
		
		boolean result = xb3Manager.startOTAProcess();
		if (!result) {
			throwError("Error starting the update process. > " + xb3Manager.getErrorMessage() + "\n\n", true);
			restoreUpdaterAndFinishZB3(false);
			return false;
		}
		
		addLogLine("[OK]");
		return true;
	}
	
	/**
	 * Sends the firmware file to the remote XBee.
	 * The file is cut into pieces or chunks and send to the remote XBee. Requested blocks can be sent more than once.
	 * 
	 * @return {@code true} if the file was successfully transferred, {@code false} otherwise.
	 */
	private boolean sendFirmwareZB3() {
		// Reset the lock variables used in the process.
		zb3Status = null;
		responseStatus = null;
		zb3Index = -1;
		expectedBlockIndex = 0;
		
		int maxNumRetries = SEND_BLOCK_ZB3_RETRIES; // Max number of retries to send the current block requested.
		// Starts at -1, so the first block request is always treated as new and sets the retry
		// budget.
		int previousZB3Index = zb3Index;			// Index of the last sent block.
		int previousSequenceNumber = 0;				// Last sequence number received.
		
		//------------------------------------TASK: Updating XBee radio firmware...-------------------------------------------
		addLogText("- Transferring XBee radio firmware... ");
		printTransferHeader();
		
		int blockSize = OTAFile.getBlockSize();
		int numBlocks = xb3Manager.getOTAFileBlocks().size();
		
		// Add the packet receive listener to the local device.
		localXBeeDevice.addPacketReceiveListener(z3bPacketReceiveListener);
		
		// Send the command to the remote XBee to start the firmware transfer.
		boolean success = xb3Manager.sendQueryNextImgResponse();
		// Every failure exit removes the listener before restoring the updater, so no stale
		// listener keeps changing the shared fields.
		if (!success) {
			// Remove the packet receive listener from the local device.
			throwError("Could not transfer the firmware file. > " + xb3Manager.getErrorMessage(), true, true);
			localXBeeDevice.removePacketReceiveListener(z3bPacketReceiveListener);
			restoreUpdaterAndFinishZB3(false);
			return false;
		}
			
		// Wait for the remote device to respond with an image block request packet.
		synchronized (z3bLock) {
			// Wait because image request was not received while sending the firmware request.
			if (zb3Index == -1) {
				try {
					z3bLock.wait(remoteFWUpdateTimeout);
				} catch (InterruptedException e) { /* Do nothing */ }
			}
		}
		
		// Check if the block size changed due to a compatibility requirement with the target device.
		if (blockSize != OTAFile.getBlockSize()) {
			// The number of blocks changed, we need to update the monitor data.
			numBlocks = xb3Manager.getOTAFileBlocks().size();
		}
		// Start the task with the number of blocks.
		beginMonitorTask("Updating XBee radio firmware...", numBlocks, false);
		
		// Send all blocks, some of them can be sent more than once.
		while (zb3Index != -1 && zb3Status == null && responseStatus == null && maxNumRetries > 0) {
			// If a different block is requested, reset the number of retries.
			synchronized (z3bLock) {
				if (zb3Index != previousZB3Index) {
					previousZB3Index = zb3Index;
					previousSequenceNumber = sequenceNumber;
					maxNumRetries = SEND_BLOCK_ZB3_RETRIES;
				} else {
					maxNumRetries -= 1;
				}
			}
			
			// Check block index is in the range.
			if (zb3Index >= numBlocks) {
				String errorMessage = String.format("Requested block #%s does not exist.", previousZB3Index);
				throwError(errorMessage, true, true);
				// Remove the packet receive listener from the local device.
				localXBeeDevice.removePacketReceiveListener(z3bPacketReceiveListener);
				restoreUpdaterAndFinishZB3(false);
				return false;
			}
			
			// Progress before and after this block, e.g. block 9 of 40 gives 22% and 25%.
			int workDonePercentageBefore = ((zb3Index)*100)/xb3Manager.getOTAFileBlocks().size();
			int workDonePercentageAfter = ((zb3Index + 1)*100)/xb3Manager.getOTAFileBlocks().size();
			
			// Print the transfer progress.
			String taskName = "Programming module:    %%PERCENT%%%";
			taskName = taskName.replace("%%PERCENT%%", "" + workDonePercentageAfter);
			beginMonitorSubTask(taskName, false);
			
			// Send the data block requested to transfer (array of bytes to send).
			success = xb3Manager.sendBlock(previousZB3Index, previousSequenceNumber);
			if (!success) {
				// Remove the packet receive listener from the local device.
				throwError("Could not transfer the firmware file. > " + xb3Manager.getErrorMessage(), true, true);
				localXBeeDevice.removePacketReceiveListener(z3bPacketReceiveListener);
				restoreUpdaterAndFinishZB3(false);
				return false;
			}
			
			// Wait for the response from the remote device.
			synchronized (z3bLock) {
				// No new block request received yet, so wait for the next
				// 'Image Block Request', 'Upgrade End Request' or 'Default Response'.
				if (zb3Index == previousZB3Index) {
					try {
						z3bLock.wait(remoteFWUpdateTimeout);
					} catch (InterruptedException e) { /* Do nothing */ }
				}
			}
			
			// Check if a different block has been requested.
			if (zb3Index != previousZB3Index) {
				// Notify overall progress that we have sent a data block.
				monitorWorked(1);
				
				// Update the progress of the current data block.
				printTransferProgress(workDonePercentageBefore, workDonePercentageAfter, previousZB3Index);
			}
		}
		
		// Remove the packet receive listener from the local device.
		localXBeeDevice.removePacketReceiveListener(z3bPacketReceiveListener);
		
		success = false;
		// Check if a timeout happened.
		if (zb3Status == null && responseStatus == null) {
			if (previousZB3Index + 1 == numBlocks) {
				// OTA file blocks sent successfully, but we did not receive an 'Upgrade End Request'.
				throwError("Timeout waiting for 'Upgrade End Request' packet.", true, true);
			} else {
				// Waiting for an Image block request but it did not arrive.
				throwError("Timeout waiting for next 'Image Block Request' packet.", true, true);				
			}
		} else if (zb3Status != null && zb3Status != XBee3OTAStatusEnum.SUCCESS) {
			// Received an 'Upgrade End Request' but the status is not success. 
			throwError("Could not transfer the firmware file. > " + zb3Status.getDescription(), true, true);
		} else if (responseStatus != null) {
			// Received a 'Default Response' with an error.
			throwError("Could not transfer the firmware file. > " + responseStatus, true, true);
		} else {
			// Reached only when zb3Status is SUCCESS and no Default Response came in.
			addLogLine("[OK]");
			success = true;
		}
		
		if (!success) {
			restoreUpdaterAndFinishZB3(false);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Finishes the update process.
	 * 
	 * @return {@code true} if the update process was successfully finished, {@code false} otherwise.
	 */
	private boolean finishUpdateZB3() {
		// ----------------------------TASK: Finishing update process-----------------------------------
		beginMonitorSubTask("Finishing the update process.", true);
		
		boolean result = xb3Manager.finishOTAProcess();
		
		if (!result) {
			throwError("Error finishing the update process. > " + xb3Manager.getErrorMessage() + "\n\n", true);
			restoreUpdaterAndFinishZB3(false);
			return false;
		}
		
		addLogLine("[OK]");
		
		return true;
	}
	
	/**
	 * Restores the updater node to its previous state.
	 */
	private void restoreUpdaterAndFinishZB3(boolean success) {
		// ----------------------------TASK: Restoring updater node configuration-----------------------------------
		addLogText("- Restoring updater node configuration... ");
		
		// Restore order is AO, then RR or MY, then BD. A failure in either of the first two steps
		// stops the rest.
		if(!xb3Manager.restoreAOParameter()) {
			throwError("Could not restore the updater node configuration. > " + xb3Manager.getErrorMessage(), true);
			if (!success)
				setFinished(false);
			return;
		}
		
		boolean restoreResult = true;
		if (localXBeeDevice.getXBeeProtocol() == XBeeProtocol.DIGI_MESH) {
			restoreResult = xb3Manager.restoreRRParameter();
		} else if (localXBeeDevice.getXBeeProtocol() == XBeeProtocol.RAW_802_15_4) {
			restoreResult = xb3Manager.restoreMYParameter();
		}
		if (!restoreResult) {
			throwError("Could not restore the updater node configuration. > " + xb3Manager.getErrorMessage(), true);
			if (!success)
				setFinished(false);
			return;
		}
		
		if (!xb3Manager.restoreBDParameter()) {
			throwError("Could not restore the updater node configuration. > " + xb3Manager.getErrorMessage(), true);
		} else {
			addLogLine("[OK]");
		}
		
		if (!success)
			setFinished(false);
	}
	
	
	/**
	 * Returns whether the transfer process started.
	 * 
	 * @return {@code true} if the transfer process started, {@code false} otherwise.
	 */
	public boolean getTransferStarted() {
		return transferStarted;
	}
	
	
	// #################################################################
	// ###################	HELPERS										###
	// #################################################################	

	/**
	 * Verifies if the remote device is a raw 802.15.4 modules.
	 */
	private boolean isRemoteDeviceRaw802() {
		if (remoteXBeeDevice.getXBeeProtocol() == XBeeProtocol.RAW_802_15_4)
			return true;
		
		return false;
	}
	
	/**
	 * Verifies if the remote device is a S1B (Series 1B).
	 */
	private boolean isRemoteDeviceS1BDM() {
		// An S1B DigiMesh remote is told apart by a firmware version that starts with "9".
		if (remoteXBeeDevice.getXBeeProtocol() == XBeeProtocol.DIGI_MESH &&
				remoteXBeeDevice.getFirmwareVersion().startsWith("9"))
			return true;
	
		return false;
	}
	
	/**
	 * Verifies if the remote device is an XBee3 module.
	 */
	private boolean isRemoteDeviceXBee3() {
		// XBee 3 means one of the three hardware versions below.
		if (HardwareVersionEnum.get(remoteXBeeDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.HAWK_SMT
				|| HardwareVersionEnum.get(remoteXBeeDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.HAWK_TH
				|| HardwareVersionEnum.get(remoteXBeeDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.MINI_HAWK)
			return true;
		
		return false;
	}

	/**
	 * Checks if the bootloader update is required to be able to transfer the firmware.
	 * 
	 *  @return {@code true} if the remote bootloader version is not compatible with the
	 *  firmware provided, {@code false} otherwise.
	 */
	private boolean isBootloaderUpdateRequired() {
		//----------------------------------TASK: Checking for bootloader updates--------------------------------------
		beginMonitorSubTask("Checking for bootloader updates.", true);
		
		// Get the bootloader versions of the target firmware and of the remote device.
		byte[] newBootloaderVersion = xbeeFirmware.getBootloaderVersionBytes();
		byte[] currentBootloaderVersion = xb3Manager.getRemoteBootloaderVersion();
		// The device version is stored before the null check, so it is kept even when no
		// comparison can be made.
		deviceBootloaderVersion = currentBootloaderVersion;
		if (newBootloaderVersion == null || currentBootloaderVersion == null) {
			return false;
		}
		
		// If current bootloader version is less than the bootloader version provided, then
		// an update may be required to be able to transfer the target firmware.
		int result = compareBootloaderVersions(currentBootloaderVersion, newBootloaderVersion);
		// Only a result of 2 counts as needing an update. A missing version on either side means
		// no update.
		return result == 2;
	}
}
