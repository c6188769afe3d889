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
import com.pelviza.xctung.xbee.models.xbee3.UpgradeEndReqZCL;
import com.pelviza.xctung.xbee.models.xbee3.XBee3OTAManager;
import com.pelviza.xctung.xbee.models.xbee3.filesystem.ImageNotifyStatusEnumFs;
import com.pelviza.xctung.xbee.models.xbee3.filesystem.NextImageStatusEnumFs;
import com.pelviza.xctung.xbee.models.xbee3.filesystem.XBee3OTAStatusEnumFs;
import com.pelviza.xctung.xbee.models.xbee3.firmware.ImageBlockStatusEnumFw;
import com.pelviza.xctung.xbee.models.xbee3.firmware.NextImageStatusEnumFw;
import com.pelviza.xctung.xbee.models.xbee3.firmware.UpgradeEndStatusEnumFw;
import com.pelviza.xctung.xbee.models.xbee3.firmware.XBee3OTAStatusEnum;
import com.pelviza.xctung.xbee.models.xbee3.firmware.XBee3ZigbeeOTAStatusEnum;

import java.io.File;
import java.util.ArrayList;

/**
 * This class provides the capability to update the firmware of a remote XBee
 * device or the file system of a remote XBee3 device.
 * 
 */
public class RemoteFirmwareUpdater extends AbstractFirmwareUpdater {

	private static final int GPM_WRITE_RETRIES = 3;
	private static final int RECOVER_RETRIES = 4;
	private static final int SEND_BLOCK_XB3_RETRIES = 5;
	private static final int RESET_TIMEOUT = 10000;

	// Devices.
	private XBeeDevice localXBeeDevice;
	private XBeeDevice remoteXBeeDevice;
	private XBeeDevice updaterXBeeDevice;
	private ArrayList<XBeeDevice> discoveredNodes;

	// XBee firmware.
	private XBeeFirmware xbeeFirmware;
	private File fileSystemImage;

	// GPM manager.
	private GPMManager gpmManager;

	// OTA manager.
	private OTAManager otaManager;

	// XBee3 OTA manager.
	private XBee3OTAManager xb3Manager;

	// True when at least one page has been sent to the radio, false
	// otherwise.
	private boolean anyPageSent = false;
	// True when the transfer has been started, false otherwise.
	private boolean transferStarted = false;

	// Remote firmware update timeout.
	private int remoteUpdateTimeout;

	// XBee3 image update variables.
	private Object xb3Lock = new Object();
	/**
	 * -1 until the first block request, then the index of the block last requested. Written by the
	 * listener thread and read by the sending thread.
	 */
	private volatile int xb3Index = -1;
	private int sequenceNumber = 0;
	private int expectedBlockIndex = 0;
	/**
	 * Any of these three becoming non-null ends the send loop.
	 */
	private XBee3OTAStatusEnum xb3Status = null;
	private XBee3OTAStatusEnumFs xb3StatusFs = null;
	private String responseStatus = null;

	// XBee3 packet listener.
	public XBeePacketReceiveListener xb3PacketReceiveListener = new XBeePacketReceiveListener() {
		@Override
		public void packetReceived(XBeePacket receivedPacket) {
			// Runs on the thread that delivers received packets, not the one running the update.
			// It only records state and wakes the waiter on xb3Lock.
			if (!(receivedPacket instanceof ExplicitRxIndicatorPacket))
				return;

			if (xb3Manager.isBlockRequestPacket((ExplicitRxIndicatorPacket) receivedPacket)) {
				ImageBlockReqZCL parsedData = null;
				try {
					parsedData = ImageBlockReqZCL.parsePayload(
							((ExplicitRxIndicatorPacket) receivedPacket).getReceivedData()
					);

					// Check and update file block size.
					if (parsedData.getMaxDataSize() != OTAFile.getBlockSize()) {
						OTAFile.setBlockSize(parsedData.getMaxDataSize());
						xb3Manager.generateOTAFileBlocks();
					}

					// Check if the requested block is the expected one.
					if (parsedData.getFileOffset() / OTAFile.getBlockSize() != expectedBlockIndex)
						return;

					// Update the expected block index.
					expectedBlockIndex++;
					// xb3Index is written before the notify so the sender sees the new block when
					// it wakes. A change in xb3Index is how sendOTAFileXB3 knows the previous
					// block was taken.
					synchronized(xb3Lock) {
						xb3Index = parsedData.getFileOffset() / OTAFile.getBlockSize();
						sequenceNumber = parsedData.getSequenceNumber();
						xb3Lock.notify();
					}
				} catch (ParsingException e) {
					// No need to do anything here, not a valid packet.
					return;
				}
			} else if (xb3Manager.isUpgradeEndRequestPacket((ExplicitRxIndicatorPacket) receivedPacket)) {
				UpgradeEndReqZCL parsedData = null;
				try {
					parsedData = UpgradeEndReqZCL.parsePayload(
						((ExplicitRxIndicatorPacket) receivedPacket).getReceivedData()
					);

					// Save the new status and notify the lock.
					if (xbeeFirmware != null) {
						xb3Status = XBee3OTAStatusEnum.get(parsedData.getStatus());
					} else {
						xb3StatusFs = XBee3OTAStatusEnumFs.get(parsedData.getStatus());

						if (xb3StatusFs == null)
							xb3Status = XBee3OTAStatusEnum.get(parsedData.getStatus());
					}

					// finishUpdateXB3 answers with this sequence number.
					sequenceNumber = parsedData.getSequenceNumber();
					synchronized(xb3Lock) {
						xb3Lock.notify();
					}
				} catch (ParsingException e) {
					// No need to do anything here, not a valid packet.
					return;
				}
			} else if (xb3Manager.isDefaultResponsePacket((ExplicitRxIndicatorPacket) receivedPacket)) {
				try {
					DefaultResponseZCL parsedData = DefaultResponseZCL.parsePayload(
							((ExplicitRxIndicatorPacket) receivedPacket).getReceivedData()
					);
					int commandIdentifierRcv = parsedData.getZCLOTACommand();

					// Save the new status and notify the lock.
					if (xbeeFirmware != null) {
						if (localXBeeDevice.getXBeeProtocol() == XBeeProtocol.ZIGBEE) {
							XBee3ZigbeeOTAStatusEnum statusZb = XBee3ZigbeeOTAStatusEnum.get(parsedData.getStatus());
							responseStatus = statusZb != null ? statusZb.getDescription() : "Unknown Error";
						} else if (commandIdentifierRcv == 0x02) {
							NextImageStatusEnumFw status = NextImageStatusEnumFw.get(parsedData.getStatus());
							responseStatus = status != null ? status.getDescription() : "Unknown Error";
						} else if (commandIdentifierRcv == 0x05) {
							ImageBlockStatusEnumFw status = ImageBlockStatusEnumFw.get(parsedData.getStatus());
							responseStatus = status != null ? status.getDescription() : "Unknown Error";
						} else if (commandIdentifierRcv == 0x07) {
							UpgradeEndStatusEnumFw status = UpgradeEndStatusEnumFw.get(parsedData.getStatus());
							responseStatus = status != null ? status.getDescription() : "Unknown Error";
						} else
							responseStatus = "Unknown Error";
					} else {
						if (commandIdentifierRcv == 0x00) {
							ImageNotifyStatusEnumFs status = ImageNotifyStatusEnumFs.get(parsedData.getStatus());
							responseStatus = status != null ? status.getDescription() : "Unknown Error";
						} else if (commandIdentifierRcv == 0x02) {
							NextImageStatusEnumFs status = NextImageStatusEnumFs.get(parsedData.getStatus());
							responseStatus = status != null ? status.getDescription() : "Unknown Error";
						} else
							responseStatus = "Unknown Error";
					}

					synchronized(xb3Lock) {
						xb3Lock.notify();
					}
				} catch (ParsingException e) {
					// No need to do anything here, not a valid packet.
					return;
				}
			}
		}
	};

	/**
	 * Class constructor. Instantiates a new object of the
	 * {@code RemoteFirmwareUpdater} class with the given parameters.
	 * 
	 * @param localXBeeDevice The local XBee device.
	 * @param remoteXBeeDevice The remote XBee device.
	 * @param updaterXBeeDevice The updater node.
	 * @param discoveredNodes The list of neighbors of the local device.
	 * @param xbeeFirmware The {@code XBeeFirmware} that will be used to
	 *                     update the radio firmware.
	 * @param remoteUpdateTimeout The remote update timeout.
	 * @param listener The listener that will handle all progress
	 *                 notifications during the firmware update process.
	 * 
	 */
	public RemoteFirmwareUpdater(
			XBeeDevice localXBeeDevice,
			XBeeDevice remoteXBeeDevice,
			XBeeDevice updaterXBeeDevice,
			ArrayList<XBeeDevice> discoveredNodes,
			XBeeFirmware xbeeFirmware,
			int remoteUpdateTimeout,
			IOperationProgressListener listener) {
		super(listener);
		this.localXBeeDevice = localXBeeDevice;
		this.remoteXBeeDevice = remoteXBeeDevice;
		this.updaterXBeeDevice = updaterXBeeDevice;
		this.discoveredNodes = discoveredNodes;
		this.xbeeFirmware = xbeeFirmware;
		this.remoteUpdateTimeout = remoteUpdateTimeout;
	}

	/**
	 * Class constructor. Instantiates a new object of the
	 * {@code RemoteFirmwareUpdater} class with the given parameters.
	 *
	 * @param localXBeeDevice The local XBee device.
	 * @param remoteXBeeDevice The remote XBee device.
	 * @param fileSystemImage The file system image file that will be used
	 *						  to update the remote XBee file system.
	 * @param remoteUpdateTimeout The remote update timeout.
	 * @param listener The listener that will handle all progress
	 *                 notifications during the firmware update process.
	 *
	 */
	public RemoteFirmwareUpdater(
			XBeeDevice localXBeeDevice,
			XBeeDevice remoteXBeeDevice,
			File fileSystemImage,
			int remoteUpdateTimeout,
			IOperationProgressListener listener) {
		super(listener);
		this.localXBeeDevice = localXBeeDevice;
		this.remoteXBeeDevice = remoteXBeeDevice;
		// xbeeFirmware stays null here. The listener and sendOTAFileXB3 take that as file system
		// mode for status codes and messages.
		this.fileSystemImage = fileSystemImage;
		this.remoteUpdateTimeout = remoteUpdateTimeout;
	}

	/**
	 * Starts the radio firmware update process. The {@code XBeeFirmware}
	 * is defined in the constructor.
	 * 
	 * @return {@code true} if the firmware update was successful,
	 *         {@code false} otherwise.
	 */
	public boolean updateRemoteFirmware() {
		// Set the monitor task and start it.
		beginMonitorTask("Updating XBee radio firmware...", -1, false);

		// The hardware version is checked first, so an XBee3 always takes the XBee3 OTA path
		// whatever its protocol. Otherwise a Zigbee local device, an 802.15.4 remote or an S1B
		// DigiMesh remote uses OTA through an updater node. Everything else uses GPM.
		if (isRemoteDeviceXBee3())
			return updateRemoteFirmwareXBee3();

		if (localXBeeDevice.getXBeeProtocol() == XBeeProtocol.ZIGBEE ||
				isRemoteDeviceRaw802() || isRemoteDeviceS1BDM())
			return updateRemoteFirmwareZigBee();
		else
			return updateRemoteFirmwareNoZigBee();
	}

	/**
	 * Starts the file system image update process. The file system image
	 * is defined in the constructor.
	 *
	 * @return {@code true} if the file system image update was successful,
	 *         {@code false} otherwise.
	 */
	public boolean updateRemoteFileSystem() {
		// Set the monitor task and start it.
		beginMonitorTask("Updating XBee file system...", -1, false);

		// The manager is built before the existence check; getAbsolutePath doesn't need the file
		// to exist.
		xb3Manager = new XBee3OTAManager(
				localXBeeDevice,
				remoteXBeeDevice,
				fileSystemImage.getAbsolutePath(),
				remoteUpdateTimeout,
				listener
		);

		// Check that the file system image exists.
		if (!fileSystemImageExists())
			return false;
		// Verify that the file system image is valid.
		if (!verifyOTAFileXB3())
			return false;
		// Configure the updater node.
		if (!configureUpdaterNodeXB3())
			return false;
		// Start the remote firmware update process.
		if (!startUpdateXB3())
			return false;
		// Send the file system image.
		if (!sendOTAFileXB3())
			return false;
		// Finish the firmware update process.
		if (!finishUpdateXB3())
			return false;
		// Restore the updater node and finish the firmware update process.
		restoreUpdaterAndFinishXB3(true);

		// No reset wait follows here, unlike the XBee3 firmware path.
		return true;
	}

	/**
	 * Updates the radio firmware with number of pages supported by using
	 * GPM. The firmware is defined in the constructor.
	 * 
	 * @return {@code true} if the firmware update was successful,
	 *         {@code false} otherwise.
	 */
	private boolean updateRemoteFirmwareNoZigBee() {
		gpmManager = new GPMManager(localXBeeDevice, remoteXBeeDevice, remoteUpdateTimeout);

		// Check if the firmware file exists.
		if (!firmwareExists())
			return false;

		// Get platform information.
		if (!getPlatformInfoGPM())
			return false;

		// Calculate chunk size.
		int chunkSize = calculateGPMPageSize(localXBeeDevice);
		// calculateGPMPageSize caps the chunk at the GPM bytes per block, known only after
		// getPlatformInfoGPM. Keep that order.
		if (chunkSize == -1)
			return false;

		// Erase flash.
		if (!eraseFlashGPM())
			return false;

		// Send firmware to remote device.
		if (!sendFirmwareGPM(chunkSize))
			return false;

		// Verify the transferred data.
		if (!verifyFlashGPM())
			return false;

		return true;
	}

	/**
	 * Updates the radio firmware with OTA. The firmware is defined in the
	 * constructor.
	 * 
	 * @return {@code true} if the firmware update was successful,
	 *         {@code false} otherwise.
	 */
	private boolean updateRemoteFirmwareZigBee() {
		otaManager = new OTAManager(
				localXBeeDevice,
				remoteXBeeDevice,
				discoveredNodes,
				remoteUpdateTimeout,
				listener
			);

		// Check if the firmware file exists.
		if (!firmwareExists())
			return false;

		// Determine updater node.
		if (!determineUpdaterNodeOTA())
			return false;

		// Configure updater node.
		if (!configureUpdaterNodeOTA())
			return false;

		// Test communication with remote node.
		if (!testConnectivityOTA())
			return false;

		// Enter programming mode.
		if (!enterProgrammingModeOTA())
			return false;

		// Send firmware to remote device.
		if (!sendFirmwareOTA())
			return false;

		// Finish update.
		if (!finishUpdateOTA())
			return false;

		// Restore updater and finish update.
		restoreUpdaterAndFinishOTA(true);

		// Wait for remote device to reset.
		waitForResetOTA();

		return true;
	}

	/**
	 * Starts the firmware update process using XBee3 OTA.
	 *
	 * @return {@code true} if the firmware update was successful,
	 *         {@code false} otherwise.
	 */
	private boolean updateRemoteFirmwareXBee3() {
		// The manager starts with the .ota path and firmwareExists may switch it to .otb. The
		// manager must therefore exist before that call.
		xb3Manager = new XBee3OTAManager(
				localXBeeDevice,
				remoteXBeeDevice,
				xbeeFirmware.getBinaryFilePath() + ".ota",
				remoteUpdateTimeout,
				listener
			);

		// Check if the firmware file exists.
		if (!firmwareExists())
			return false;

		// An .otb path means firmwareExists chose a bootloader update. If the user declines it and
		// then confirms the skip, the plain .ota file is used instead. Declining the update but
		// not confirming the skip keeps the .otb file.
		if (xb3Manager.getOTAFilePath() != null && xb3Manager.getOTAFilePath().toLowerCase().endsWith(".otb")) {
			if (!XBeeAddon.openQuestion(
				"Remote bootloader update available",
				String.format(
					"The target firmware selected is associated to a different bootloader version than" +
					" the one running in the remote device. It is highly recommended to update the" +
					" bootloader to the one required by the target firmware for a better stability in the" +
					" module.\n\n%s",
					"Do you want to update the bootloader?"
				)
			)) {
				if (XBeeAddon.openQuestion(
					"Skip bootloader update?",
					String.format(
						"In some cases, the bootloader update is required in order to update the firmware" +
						" of the module. Skipping this step could result in errors during the firmware" +
						" update process leaving the module in an inconsistent state.\n\nHowever, after a" +
						" bootloader upgrade, a downgrade of the bootloader will not be possible. For further" +
						" information please see Bootloader v%s Release Notes in the Digi website.\n\n" +
						"Are you sure you want to skip the bootloader update step?\n\n",
						xbeeFirmware.getBootloaderVersion()
					),
					true
				)) {
					String otaFilePath = xbeeFirmware.getBinaryFilePath() + ".ota";
					xb3Manager.setOTAFilePath(otaFilePath);

					// The .ota file wasn't checked when .otb was chosen, so it is checked here.
					File otaFile = new File(otaFilePath);
					if (!otaFile.exists()) {
						String error = "File '%%FILE%%' does not exist.".replace("%%FILE%%", otaFile.getName());
						addLogLine("        " + error);
						XBeeAddon.openError("Error updating the radio firmware", error);
						return false;
					}
				}
			}
		}

		// Verify that the OTA file is valid.
		if (!verifyOTAFileXB3())
			return false;
		// Configure the updater node.
		if (!configureUpdaterNodeXB3())
			return false;
		// Start the remote firmware update process.
		if (!startUpdateXB3())
			return false;
		// Send the OTA file.
		if (!sendOTAFileXB3())
			return false;
		// Finish the firmware update process.
		if (!finishUpdateXB3())
			return false;
		// Restore the updater node and finish the firmware update process.
		restoreUpdaterAndFinishXB3(true);
		// Wait for the module reset.
		waitForResetOTA();

		return true;
	}

	/**
	 * Verifies that the firmware file exists.
	 * 
	 * @return {@code true} if the firmware file exists, {@code false}
	 *         otherwise.
	 */
	private boolean firmwareExists() {
		// Set the monitor subtask and start it.
		beginMonitorSubTask("Verifying that the firmware binary exists.", true);

		String fileExtension = null;
		// XBee3 uses .ota, or .otb when isBootloaderUpdateRequired holds and that file exists.
		// Otherwise Zigbee remotes use .ehx2 and the rest .ebin.
		if (isRemoteDeviceXBee3()) {
			fileExtension = xbeeFirmware.getBinaryFilePath() + ".ota";
			if (isBootloaderUpdateRequired()) {
				File file = new File(xbeeFirmware.getBinaryFilePath() + ".otb");
				if (file.isFile()) {
					fileExtension = xbeeFirmware.getBinaryFilePath() + ".otb";
					xb3Manager.setOTAFilePath(fileExtension);
				}
			}
		} else {
			if (remoteXBeeDevice.getXBeeProtocol() == XBeeProtocol.ZIGBEE)
				fileExtension = xbeeFirmware.getBinaryFilePath() + ".ehx2";
			else
				fileExtension = xbeeFirmware.getBinaryFilePath() + ".ebin";
		}

		File file = new File(fileExtension);
		boolean fileExists = file.exists();

		// Fall back to the .ehx2 file for non ZigBee devices other than XBee3.
		if (!fileExists && remoteXBeeDevice.getXBeeProtocol() != XBeeProtocol.ZIGBEE && !isRemoteDeviceXBee3()) {
			file = new File(xbeeFirmware.getBinaryFilePath() + ".ehx2");
			fileExists = file.exists();
		}

		if (!fileExists) {
			throwError("File '%%FILE%%' does not exist.".replace("%%FILE%%", file.getName()), true);
			return false;
		} else {
			addLogLine("[OK]");
		}

		return true;
	}

	/**
	 * Verifies that the file system image file exists.
	 *
	 * @return {@code true} if the file system image file exists, {@code false}
	 * 		   otherwise.
	 */
	private boolean fileSystemImageExists() {
		// Set the monitor subtask and start it.
		beginMonitorSubTask("Verifying that the file system image exists.", true);

		if (fileSystemImage.exists() && fileSystemImage.isFile()) {
			addLogLine("[OK]");
		} else {
			throwError("File '%%FILE%%' does not exist.".replace("%%FILE%%", fileSystemImage.getName()), true);
			return false;
		}

		return true;
	}

	/**
	 * Gets the platform information from the remote device.
	 * 
	 * @return {@code true} if the platform information was successfully
	 *         retrieved, {@code false} otherwise.
	 */
	private boolean getPlatformInfoGPM() {
		// Set the monitor subtask and start it.
		beginMonitorSubTask("Getting platform information.", true);

		if (!gpmManager.getPlatformInfo()) {
			String error = "Error getting platform information. > " +
					gpmManager.getErrorMessage() + "\n\n";
			String reason = null;

			if ((localXBeeDevice.getXBeeProtocol() == XBeeProtocol.XLR ||
				localXBeeDevice.getXBeeProtocol() == XBeeProtocol.XLR_DM) &&
				localXBeeDevice.equals(remoteXBeeDevice))
				reason = "Make sure your device supports firmware update.";
			else
				reason = "Make sure your device supports remote firmware update.";

			throwError(error + reason, false);
			return false;
		}

		addLogLine("[OK]");
		return true;
	}

	/**
	 * Erases the flash memory of the remote device. This flash is where the
	 * new firmware will be stored.
	 * 
	 * @return {@code true} if the flash was successfully erased,
	 *         {@code false} otherwise.
	 */
	private boolean eraseFlashGPM() {
		// Set the monitor subtask and start it.
		beginMonitorSubTask("Erasing flash.", true);

		if(!gpmManager.eraseFlash()) {
			throwError("Could not erase flash. > " +	gpmManager.getErrorMessage(),	false);
			return false;
		}

		addLogLine("[OK]");
		return true;
	}

	/**
	 * Sends the firmware image to the remote device.
	 * 
	 * @param chunkSize Size of the chunks used to send the firmware.
	 *
	 * @return {@code true} if the firmware image was successfully sent,
	 *         {@code false} otherwise.
	 */
	private boolean sendFirmwareGPM(int chunkSize) {
		addLogText("- Transferring OTA file...");

		// Print OTA file transfer header.
		printTransferHeader();

		// Get the .ebin file path.
		String filePath = xbeeFirmware.getBinaryFilePath();
		String xbeeFilePath = filePath + ".ebin";

		// Get the list of memory pages.
		FirmwareFile firmwareFile = new FirmwareFile(
				xbeeFilePath,
				false,
				false,
				chunkSize,
				2
		);

		ArrayList<MemPage> memPages = null;

		try {
			memPages = firmwareFile.getMemPages();
		} catch (FirmwareUpdateException e) {
			throwError("Could not read the firmware binary. > " + e.getMessage(), false);
			return false;
		}

		// Update number of work units of the monitor subtask.
		beginMonitorTask("Updating XBee radio firmware...", memPages.size(), false);

		// index is the byte offset inside GPM block pageIndex, and data holds bytes carried from
		// the previous page. With chunkSize 128 and 200-byte pages in a large block, page 0 writes
		// 128 and carries 72. Page 1 then writes 72 carried plus 56 new, then 128, and carries 16.
		int index = 0;
		int oldProgress = 0;
		int pageIndex = 0;
		int storage = 0;
		byte[] data = new byte[0];

		// Transfer data to the remote device:
		for (int cp = 0; cp < memPages.size(); cp++) {
			// Example: cp 3 of 8 pages gives (4 * 100) / 8 = 50 percent.
			int newProgress = ((cp + 1) * 100) / memPages.size();

			beginMonitorSubTask("Programming module:    %%PERCENT%%%".replace(
					"%%PERCENT%%",
					String.valueOf(newProgress)),
					false
			);

			byte[] chunkData = memPages.get(cp).getPageBytes();
			int offset = 0;

			while (offset < chunkData.length) {
				byte[] block;
				// Three cases. If the bytes left would run past the current GPM block, only enough
				// to fill it is written, capped at chunkSize. If fewer than chunkSize bytes remain
				// and more pages follow, they are carried over. Otherwise up to chunkSize bytes
				// are written.
				if (index + data.length + chunkData.length - offset > gpmManager.getGPMBytesPerBlock()) {
					block = new byte[Math.min(gpmManager.getGPMBytesPerBlock() - index, chunkSize)];
				} else if (data.length + chunkData.length - offset < chunkSize && cp < memPages.size() - 1) {
					// Keep the remaining bytes to be sent along with the next page.
					int l = data.length + chunkData.length - offset;
					byte[] newData = new byte[l];
					System.arraycopy(data, 0, newData, 0, data.length);
					System.arraycopy(chunkData, offset, newData, data.length, chunkData.length - offset);
					data = newData;
					break;
				} else {
					block = new byte[Math.min(data.length + chunkData.length - offset, chunkSize)];
				}

				// Carried bytes go first, so the device gets the file bytes in order across page
				// boundaries.
				System.arraycopy(data, 0, block, 0, data.length);
				System.arraycopy(chunkData, offset, block, data.length, block.length - data.length);

				if (!gpmManager.writeData(pageIndex, index, block, GPM_WRITE_RETRIES)) {
					throwError("Could not write page data. > " + gpmManager.getErrorMessage(), false);
					return false;
				}

				// Only the bytes taken from this page move offset; the carried bytes were counted
				// on the previous page.
				offset += (block.length - data.length);
				data = new byte[0];
				index += block.length;

				// Once a GPM block is full, writing moves to offset 0 of the next block.
				if (index >= gpmManager.getGPMBytesPerBlock()) {
					index = 0;
					pageIndex++;
				}

				if (pageIndex >= gpmManager.getGPMBlocks())
					break;
			}

			monitorWorked(1);
			oldProgress = printTransferProgress(oldProgress, newProgress, storage);
			storage++;
		}

		// Update number of work units of the monitor subtask.
		beginMonitorTask("Updating XBee radio firmware...", -1, false);

		if (!XBeeAddon.isHeadless())
			addLogLine("[OK]");

		return true;
	}

	/**
	 * Verifies the flash memory of the remote device and, if valid,
	 * installs the new firmware.
	 * 
	 * @return {@code true} if the flash was successfully verified and the
	 *         firmware installed, {@code false} otherwise.
	 */
	private boolean verifyFlashGPM() {
		// Set the monitor subtask and start it.
		beginMonitorSubTask("Verifying transferred image.", true);

		if (!gpmManager.verifyFlashImage()) {
			throwError("Error verifying the transferred image. > " +
					gpmManager.getErrorMessage(), false);
			return false;
		}
		addLogLine("[OK]");

		beginMonitorTask("Updating XBee radio firmware...", -1, false);
		// Set the monitor subtask and start it.
		beginMonitorSubTask("Installing new firmware.", true);

		// Install the new firmware.
		gpmManager.verifyAndInstallFlashImage();

		// Wait until the update is finished.
		long waitTime = 10;

		if (localXBeeDevice.getXBeeProtocol() == XBeeProtocol.XLR ||
				localXBeeDevice.getXBeeProtocol() == XBeeProtocol.XLR_DM) {
			waitTime = 50;
		}

		// waitTime counts one-second sleeps: 10, or 50 for XLR. A dot is logged each second, with
		// a new line at 0 and 30. An interrupt only cuts one sleep short.
		for (int cont = 0; cont < waitTime; cont++) {

			try { Thread.sleep(1000); } catch (InterruptedException e1) {}

			if (cont % 30 == 0) {
				addLogText("\n        .");
			} else {
				addLogText(" .");
			}
		}

		addLogLine("[OK]");
		return true;
	}

	
    /**
     * Calculate GPM page size.
     * 
     * @param xbeeDevice Device to calculate size.
     * @return int value of page size.
     */
    private int calculateGPMPageSize(XBeeDevice xbeeDevice) {
        // 128 is kept unless the device is Wi-Fi (1024) or XLR, where NP decides. A failed read or
        // parse falls back to 128 with a warning.
        int result = 128;
        String errorMessage = null;
        beginMonitorSubTask("Calculating chunk size.", true);

        if (xbeeDevice.getXBeeProtocol() == XBeeProtocol.XBEE_WIFI) {
            result = 1024;
        } else if (xbeeDevice.getXBeeProtocol() == XBeeProtocol.XLR ||
                xbeeDevice.getXBeeProtocol() == XBeeProtocol.XLR_DM) {

            try {
                // Get the proper value for the NP AT parameter.
                String value = XBeeConfiguration.readParameter(xbeeDevice, "NP", listener);

                try {
                    // NP is read as hex, 8 is subtracted, and the result is capped at the GPM
                    // block size. Example: NP "100" gives 256 - 8 = 248.
                    result = Integer.parseInt(value, 16) - 8;
                    result = Math.min(result, gpmManager.getGPMBytesPerBlock());
                } catch (NumberFormatException e) {
                    // Continue with the default value.
                    result = 128;
                    errorMessage = String.format("Could not properly calculate chunk size, using %d.\n  This" +
                            " may cause the process to be slower.", result);
                }
            } catch (XBeeException e) {
                result = 128;
                errorMessage = String.format("Could not properly calculate chunk size, using %d.\n  This" +
                        " may cause the process to be slower.", result);
            }
        }
         
        // Print chunk size on log window.
        addLogLine("" + result);
        if (errorMessage != null) {
            addLogLine("   [WARNING]" + errorMessage);
        }

        return result;
    }

	/**
	 * Determines the updater node based on the current server address and
	 * the neighbors of the remote device. In some cases the user can select
	 * the updater node.
	 * 
	 * @return {@code true} if a valid updater node was found, {@code false}
	 *         otherwise.
	 */
	private boolean determineUpdaterNodeOTA() {
		// An 802.15.4 remote is updated through the local device itself, so no neighbor search
		// runs.
		if (isRemoteDeviceRaw802()) {
			updaterXBeeDevice = localXBeeDevice;
			otaManager.setUpdaterNode(updaterXBeeDevice);
			return true;
		}

		beginMonitorTask("Getting updater node...", -1, false);

		// Set the monitor subtask and start it.
		beginMonitorSubTask("Finding a good updater neighbor.", true);

		// A preset updater is only checked against the remote. Otherwise the best neighbor is
		// searched, with a separate search for S1B DigiMesh remotes.
		if (updaterXBeeDevice != null) {
			if (updaterXBeeDevice.equals(remoteXBeeDevice)) {
				throwError("Updater node and remote node cannot be the same.", false);
				return false;
			}
		} else {
			// Look for the best neighbor to be updater.
			if (isRemoteDeviceS1BDM()) {
				updaterXBeeDevice = otaManager.getBestNeighborS1BDM();
			} else {
				updaterXBeeDevice = otaManager.getBestNeighbor();
			}
			if (updaterXBeeDevice == null) {
				throwError("Could not find an updater node. > " +
						otaManager.getErrorMessage(), false);
				return false;
			}
		}
		otaManager.setUpdaterNode(updaterXBeeDevice);

		addLogLine("[OK]");
		addLogLine("        " + "Using node '%%DEVICE%%' as updater.".replace(
				"%%DEVICE%%",
				updaterXBeeDevice.getAddressString()));
		
		return true;
	}

	/**
	 * Configures the updater node and saves the old parameter values to be
	 * restored once the update finishes.
	 * 
	 * @return {@code true} if the updater node was successfully configured,
	 *         {@code false} otherwise.
	 */
	private boolean configureUpdaterNodeOTA() {
		// Set the monitor subtask and start it.
		beginMonitorSubTask("Configuring the updater node.", true);

		// Old values are saved before anything is set so restoreUpdaterAndFinishOTA can put them
		// back. AO is skipped for 802.15.4 remotes both here and on restore.
		if (!isRemoteDeviceRaw802() &&
				!otaManager.saveAOFromLocal()) {
			throwError("Could not configure the updater node. > " +
					otaManager.getErrorMessage(), false);
			return false;
		}

		if (!otaManager.saveDHDLFromUpdater()) {
			throwError("Could not configure the updater node. > " +
					otaManager.getErrorMessage(), false);
			return false;
		}

		if (!isRemoteDeviceRaw802() && !otaManager.setAOParameter()) {
			throwError("Could not configure the updater node. > " + otaManager.getErrorMessage(),
					false);
			return false;
		}

		if (!otaManager.setDHDLParameters()) {
			throwError("Could not configure the updater node. > " + otaManager.getErrorMessage(),
					false);
			return false;
		}

		addLogLine("[OK]");
		return true;
	}

	/**
	 * Tests the communication with the remote node.
	 * 
	 * @return {@code true} if the test was successful, {@code false}
	 *         otherwise.
	 */
	private boolean testConnectivityOTA() {
		if (isRemoteDeviceRaw802())
			return true;

		beginMonitorTask("Testing communication with remote node...", -1, false);

		String errorMessage = "";

		// Set the monitor subtask and start it.
		beginMonitorSubTask("Executing a loopback communication test with remote node.", true);

		boolean result = false;

		// Test direct communication with the remote node.
		if (isRemoteDeviceS1BDM()) {
			LinkTester tester = new LinkTester(
					localXBeeDevice,
					updaterXBeeDevice,
					remoteXBeeDevice,
					listener
			);
			result = tester.doLinkTest();
			errorMessage = tester.getErrorMessage();
		} else {
			LoopbackTester tester = new LoopbackTester(localXBeeDevice, remoteXBeeDevice, listener);
			result = tester.doLoopbackTest();
			errorMessage = tester.getErrorMessage();
		}

		if (!result) {
			// A failure whose message contains "More than" lets the user go on despite the
			// warning. Any other failure restores the updater and stops.
			if (errorMessage.contains("More than")) {
				if (XBeeAddon.openQuestion(
						"Communication issues",
						new StringBuilder(errorMessage)
						.append(" This may cause the firmware update process to be")
						.append(" slower because more retries will be required for")
						.append(" each packet.\n\nDo you want to continue?")
						.toString()
				)) {
					addLogLine("[OK]");
					return true;
				} else {
					throwError(
						"Communication test with the remote module failed. > " + errorMessage,
						true,
						false
					);
					restoreUpdaterAndFinishOTA(false);
					return false;
				}
			}

			throwError(
				"Communication test with the remote module failed. > " + errorMessage,
				true,
				true
			);
			restoreUpdaterAndFinishOTA(false);
			return false;
		}

		addLogLine("[OK]");
		return true;
	}
	
	/**
	 * Puts the remote device in programming mode.
	 * 
	 * @return {@code true} if the operation was executed successfully,
	 *         {@code false} otherwise.
	 */
	private boolean enterProgrammingModeOTA() {
		beginMonitorTask("Entering programming mode...", -1, false);

		// Set the monitor subtask and start it.
		beginMonitorSubTask("Clearing recovery mode in the updater node.", true);

		otaManager.clearRecoveryMode();

		addLogLine("[OK]");

		// Set the monitor subtask and start it.
		beginMonitorSubTask("Resetting remote node.", true);

		otaManager.putRemoteInProgrammingMode();

		// Set once the remote has been reset into programming mode. Only this OTA path sets it,
		// and getTransferStarted reports it.
		transferStarted = true;

		// Gives the remote 5 seconds before the bootloader is queried.
		try { Thread.sleep(5000); } catch (InterruptedException e1) {}

		addLogLine("[OK]");
		
		return true;
	}

	/**
	 * Sends the firmware image to the remote device.
	 * 
	 * @return {@code true} if the firmware image was successfully sent,
	 *         {@code false} otherwise.
	 */
	private boolean sendFirmwareOTA() {
		beginMonitorTask("Updating XBee radio firmware...", -1, false);

		// Get the .ehx2 file path.
		String filePath = xbeeFirmware.getBinaryFilePath();
		String xbeeFilePath = filePath + ".ehx2";
		
		// Get the list of memory pages.
		FirmwareFile firmwareFile =	new FirmwareFile(
				xbeeFilePath,
				true,
				false,
				64,
				0
		);

		ArrayList<MemPage> memPages = null;
		
		try {
			memPages = firmwareFile.getMemPages();
		} catch (FirmwareUpdateException e) {
			throwError("Could not read the firmware binary. > " +
					e.getMessage(), false);
			return false;
		}

		// Send the initialization commands to the remote device.
		boolean transferIsInitialized = false;
		// Repeats until a full transfer succeeds. After a failed transfer the node is recovered
		// and the transfer restarts from the first page. The number of rounds has no limit; it
		// ends only on success or when initialization or recovery fails.
		while (!transferIsInitialized) {
			// Set the monitor subtask and start it.
			beginMonitorSubTask("Getting bootloader query response.", true);
			
			int attempts = 0;
			boolean success = false;
			
			// The initialization command gets two tries, 2 seconds apart.
			while (attempts < 2 && !success) {
				success = otaManager.sendTransferInitializationCommand();
				attempts++;
				
				if (!success && attempts < 2) {
					try { Thread.sleep(2000); } catch (InterruptedException e1) {}
				}
			}
			
			if (!success) {
				throwError("Could not initialize the transfer process. > " +
						otaManager.getErrorMessage(), true, true);
				restoreUpdaterAndFinishOTA(false);
				return false;
			}

			addLogLine("[OK]");

			transferIsInitialized = transferFirmwareFileOTA(memPages);

			if (!transferIsInitialized) {
				addLogLine("[ERROR]");
				addLogLine("        " + otaManager.getErrorMessage());

				// Let the user know that we are going to try to recover the node.
				addLogLine("\n- Remote update failed, attempting to recover the node.");

				beginMonitorTask("Updating XBee radio firmware...", -1, false);

				// If this attempt wrote pages, the remote module gets 6 seconds to reset before
				// recovery starts.
				if (anyPageSent) {
					beginMonitorSubTask("Waiting for remote module to reset.", true);
					
					try { Thread.sleep(6000); } catch (InterruptedException e) {}
					
					addLogLine("[OK]");
				}
				
				// Set the monitor subtask and start it.
				beginMonitorSubTask("Setting updater node in recovery mode.", true);

				// Set the updater node in recovery mode.
				boolean isInRecoveryMode = false;
				int retries = RECOVER_RETRIES;
				
				// Recovery is tried up to RECOVER_RETRIES times, each waiting for a bootloader
				// query response. A failure to set recovery mode aborts at once.
				while (retries > 0 && !isInRecoveryMode) {
					if (!otaManager.setRecoveryMode()) {
						throwError("Could not transfer the OTA file. > Could not put" +
								" the module in recovery mode. > " +
								otaManager.getErrorMessage(), true, true);
						restoreUpdaterAndFinishOTA(false);
						return false;
					}
					// Listen for the bootloader response.
					localXBeeDevice.addPacketReceiveListener(otaManager.OTAPacketReceiveListener);
					
					BootloaderMessageType type = otaManager.getOTAFWResponse();
					
					if (type != null && type == BootloaderMessageType.MESSAGE_QUERY_RESPONSE) {
						isInRecoveryMode = true;
					}
					
					retries--;
				}
				
				if (!isInRecoveryMode) {
					throwError("Could not transfer the OTA file. > Could not put" +
							" the module in recovery mode. > " +
							otaManager.getErrorMessage(), true, true);
					otaManager.clearRecoveryMode();
					restoreUpdaterAndFinishOTA(false);
					return false;
				}

				addLogLine("[OK]");
			}
		}

		// Update number of work units of the monitor subtask.
		beginMonitorTask("Updating XBee radio firmware...", -1, false);

		addLogLine("[OK]");
		
		return true;
	}

	/**
	 * Transfers the image file to the remote device.
	 * 
	 * @param pages List of memory pages of the file.
	 *
	 * @return {@code true} if the firmware file was successfully
	 *         transferred, {@code false} otherwise.
	 */
	private boolean transferFirmwareFileOTA(ArrayList<MemPage> pages) {
		// Reset per attempt, so sendFirmwareOTA waits for a reset only when this attempt wrote
		// something.
		anyPageSent = false;

		addLogText("- Transferring OTA file...");

		// Print OTA file transfer header.
		printTransferHeader();

		int oldProgress = 0;
		int storage = 0;
		
		beginMonitorTask("Updating XBee radio firmware...", pages.size(), false);
		
		// Transfer data to the remote device:
		for (int cp = 0; cp < pages.size(); cp++) {
			int newProgress = ((cp + 1) * 100) / pages.size();

			beginMonitorSubTask("Programming module:    %%PERCENT%%%".replace(
					"%%PERCENT%%",
					String.valueOf(newProgress)),
					false
			);

			// Send the data to the remote device: 2 header bytes followed by the page.
			byte[] pageBytes = pages.get(cp).getPageBytes();
			// 66 bytes: 0x01, a page counter, then the page bytes. A page shorter than 64 bytes
			// leaves trailing zeros. A longer one makes arraycopy throw
			// ArrayIndexOutOfBoundsException.
			byte[] data = new byte[66];
			data[0] = (byte)0x01;
			// The counter starts at 1 and is cut to one byte, so the 256th page is sent as 0x00.
			data[1] = (byte)(cp + 1);
			System.arraycopy(pageBytes, 0, data, 2, pageBytes.length);

			// Wait for remote device.
			if (!otaManager.sendFirmwarePage(data)) {
				return false;
			}

			anyPageSent = true;

			monitorWorked(1);
			oldProgress = printTransferProgress(oldProgress, newProgress, storage);
			storage++;
		}

		return true;
	}
	
	/**
	 * Sends the commands to the remote device to finish the update process.
	 * 
	 * @return {@code true} if the finish commands were successfully sent,
	 *          {@code false} otherwise.
	 */
	private boolean finishUpdateOTA() {
		beginMonitorTask("Updating XBee radio firmware...", -1, false);

		// Set the monitor subtask and start it.
		beginMonitorSubTask("Sending finish commands.", true);

		// Send reset and apply changes commands.
		if (!otaManager.sendFinishCommand()) {
			throwError("Could not Send the finish commands. > " +
					otaManager.getErrorMessage(), false);
			restoreUpdaterAndFinishOTA(false);
			return false;
		}

		addLogLine("[OK]");
		return true;
	}

	
	/**
	 * Waits for reset.
	 */
	private void waitForResetOTA() {
		// Wait until the remote device is reset.
		long timeout = xbeeFirmware.getUpdateTimeout() == -1 ? RESET_TIMEOUT : xbeeFirmware.getUpdateTimeout();
		// An update timeout of -1 selects RESET_TIMEOUT.
		waitForReset(timeout);
		
		addLogLine("[OK]");
	}

	/**
	 * Restore the parameters of the updater node.
	 * 
	 * @param updateResult {@code true} if the firmware update was
	 *                     successfully performed, {@code false} otherwise.
	 */
	private void restoreUpdaterAndFinishOTA(boolean updateResult) {
		addLogText("- Restoring updater node configuration... ");

		// If AO can't be restored, DH/DL aren't restored either. setFinished(false) is called only
		// when the update failed.
		if (!isRemoteDeviceRaw802() &&
				!otaManager.restoreAOParameter()) {
			throwError("Could not restore the updater node configuration. > " +
					otaManager.getErrorMessage(), false);

			if (!updateResult)
				setFinished(false);

			return;
		}

		if (!otaManager.restoreDHDLParameters()) {
			throwError("Could not restore the updater node configuration. > " +
					otaManager.getErrorMessage(), false);
		} else {
			addLogLine("[OK]");
		}

		if (!updateResult)
			setFinished(false);
	}

	/**
	 * Ensures that the selected OTA file is valid.
	 *
	 * @return {@code true} if the OTA file is valid, {@code false}
	 *         otherwise.
	 */
	private boolean verifyOTAFileXB3() {
		// Set the monitor subtask and start it.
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
	 * Configures the updater node in order to be able to perform a
	 * firmware update.
	 *
	 * @return {@code true} if the updater node was successfully configured,
	 *         {@code false} otherwise.
	 */
	public boolean configureUpdaterNodeXB3() {
		// Set the monitor subtask and start it.
		beginMonitorSubTask("Configuring the updater node.", true);

		// Save the AO parameter value of the local device.
		if (!xb3Manager.saveAOFromLocal()) {
			throwError("Could not configure the updater node. > " +
					xb3Manager.getErrorMessage(), true);
			return false;
		}

		// Save the BD parameter value of the local device.
		if (!xb3Manager.saveBDFromLocal()) {
			throwError("Could not configure the updater node. > " +
					xb3Manager.getErrorMessage(), true);
			return false;
		}

		// Set the updater node AO parameter.
		if (!xb3Manager.setAOParameter()) {
			throwError("Could not configure the updater node. > " +
					xb3Manager.getErrorMessage(), true);
			return false;
		}

		// Set the updater node BD parameter.
		if (!xb3Manager.setBDParameter()) {
			throwError("Could not configure the updater node. > " +
					xb3Manager.getErrorMessage(), true);
			return false;
		}

		// RR only for DigiMesh and MY only for 802.15.4, matching restoreUpdaterAndFinishXB3.
		if (localXBeeDevice.getXBeeProtocol() == XBeeProtocol.DIGI_MESH) {
			// Save the RR parameter value of the local device.
			if (!xb3Manager.saveRRFromLocal()) {
				throwError("Could not configure the updater node. > " +
						xb3Manager.getErrorMessage(), true);
				return false;
			}

			// Set the updater node RR parameter.
			if (!xb3Manager.setRRParameter()) {
				throwError("Could not configure the updater node. > " +
						xb3Manager.getErrorMessage(), true);
				return false;
			}
		} else if (localXBeeDevice.getXBeeProtocol() == XBeeProtocol.RAW_802_15_4) {
			// Save the MY parameter value of the local device.
			if (!xb3Manager.saveMYFromLocal()) {
				throwError("Could not configure the updater node. > " +
						xb3Manager.getErrorMessage(), true);
				return false;
			}

			// Set the updater node MY parameter.
			if (!xb3Manager.setMYParameter()) {
				throwError("Could not configure the updater node. > " +
						xb3Manager.getErrorMessage(), true);
				return false;
			}
		}

		addLogLine("[OK]");
		return true;
	}

	/**
	 * Starts the remote firmware update process sending a 'Query Next Image
	 * Request' message.
	 *
	 * @return {@code true} if the process was successfully started,
	 *         {@code false} otherwise.
	 */
	private boolean startUpdateXB3() {
		// Set the monitor subtask and start it.
		beginMonitorSubTask("Starting the update process.", true);

		if (!xb3Manager.startOTAProcess()) {
			throwError("Error starting the update process. > " +
					xb3Manager.getErrorMessage() + "\n\n", true);
			restoreUpdaterAndFinishXB3(false);
			return false;
		}

		addLogLine("[OK]");
		return true;
	}

	/**
	 * Sends the firmware OTA file to the remote device.
	 *
	 * @return {@code true} if the firmware OTA file was successfully sent,
	 *         {@code false} otherwise.
	 */
	private boolean sendOTAFileXB3() {
		// State left by an earlier run is cleared before the listener is registered; a leftover
		// status would end the send loop at once.
		xb3Status = null;
		xb3StatusFs = null;
		responseStatus = null;
		xb3Index = -1;
		expectedBlockIndex = 0;
		// tmpIndex starts at -1 so the first requested block counts as new and resets the retry
		// count.
		int tmpIndex = xb3Index;
		int tmpSequence = 0;
		int retriesLeft = SEND_BLOCK_XB3_RETRIES;

		addLogText("- Transferring OTA file...");

		// Print OTA file transfer header.
		printTransferHeader();
		int blockSize = OTAFile.getBlockSize();
		int totalBlocks = xb3Manager.getOTAFileBlocks().size();

		// Register the XBee3 packet listener.
		localXBeeDevice.addPacketReceiveListener(xb3PacketReceiveListener);

		// Start receiving the OTA file blocks.
		if (!xb3Manager.sendQueryNextImgResponse(xb3Manager.getNextImageSequenceNumber())) {
			throwError("Could not transfer the OTA file. > " +
					xb3Manager.getErrorMessage(), true, true);
			localXBeeDevice.removePacketReceiveListener(xb3PacketReceiveListener);
			restoreUpdaterAndFinishXB3(false);
			return false;
		}

		// Wait for response.
		synchronized(xb3Lock) {
			if (xb3Index == -1) {
				try { xb3Lock.wait(remoteUpdateTimeout); } catch (InterruptedException e) {}
			}
		}

		// In case the OTA file block size has changed.
		if (blockSize != OTAFile.getBlockSize()) {
			totalBlocks = xb3Manager.getOTAFileBlocks().size();
		}

		beginMonitorTask(
			xbeeFirmware != null ? "Updating XBee radio firmware..." : "Updating XBee file system...",
			totalBlocks,
			false
		);

		// Send the blocks while the OTA process is not finished or something went wrong.
		while (xb3Index != -1 && xb3Status == null &&
				xb3StatusFs == null && responseStatus == null && retriesLeft > 0) {
			// If the file block index has been updated, the block was sent successfully.
			if (xb3Index != tmpIndex) {
				synchronized(xb3Lock) {
					tmpIndex = xb3Index;
					tmpSequence = sequenceNumber;
				}
				retriesLeft = SEND_BLOCK_XB3_RETRIES;
			} else {
				retriesLeft--;
			}

			// A request beyond the last block of the file ends the update with an error instead of
			// a send.
			if (xb3Index >= totalBlocks) {
				throwError(
					String.format("Requested block #%s does not exist.", tmpIndex),
					true,
					true
				);
	
				localXBeeDevice.removePacketReceiveListener(xb3PacketReceiveListener);
				restoreUpdaterAndFinishXB3(false);
				return false;
			}

			// Example: 10 blocks and block 3 give 30 to 40 percent.
			int oldProgress = (xb3Index * 100) / xb3Manager.getOTAFileBlocks().size();
			int newProgress = (xb3Index + 1) * 100 / xb3Manager.getOTAFileBlocks().size();
	
			beginMonitorSubTask("Programming module:    %%PERCENT%%%".replace(
					"%%PERCENT%%",
					String.valueOf(newProgress)),
					false
			);

			// Sends the block last requested with that request's sequence number, so a resend
			// reuses the same number.
			if (!xb3Manager.sendBlock(tmpIndex, tmpSequence)) {
				throwError("Could not transfer the OTA file. > " +
						xb3Manager.getErrorMessage(), true, true);
				localXBeeDevice.removePacketReceiveListener(xb3PacketReceiveListener);
				restoreUpdaterAndFinishXB3(false);
				return false;
			}
	
			// Wait for response.
			synchronized(xb3Lock) {
				if (xb3Index == tmpIndex) {
					try { xb3Lock.wait(remoteUpdateTimeout); } catch (InterruptedException e) {}
				}
			}

			// Progress moves only when the device has asked for another block, meaning this one
			// was taken.
			if (xb3Index != tmpIndex) {
				monitorWorked(1);
				printTransferProgress(oldProgress, newProgress, tmpIndex);
			}
		}

		// Unregister the packet receive listener.
		localXBeeDevice.removePacketReceiveListener(xb3PacketReceiveListener);

		// Check that the last block has been received.
		if (xb3Status == null && xb3StatusFs == null && responseStatus == null) {
			// All statuses null means the retries ran out or no request came. The message names
			// the packet awaited: after the last block it is the Upgrade End Request.
			if (tmpIndex + 1 == totalBlocks) {
				throwError("Timeout waiting for 'Upgrade End Request' packet.", true, true);
			} else {
				throwError("Timeout waiting for next 'Image Block Request' packet.", true, true);
			}

			restoreUpdaterAndFinishXB3(false);
			return false;
		}

		// Check that there have been no errors.
		if ((xb3Status != null && xb3Status != XBee3OTAStatusEnum.SUCCESS) || xb3StatusFs != null) {
			throwError("Could not transfer the OTA file. > " +
					(xb3Status != null ? xb3Status.getDescription() :
					xb3StatusFs.getDescription()), true, true);
			restoreUpdaterAndFinishXB3(false);
			return false;
		}
		if (responseStatus != null) {
			throwError("Could not transfer the OTA file. > "
				+ responseStatus,true,true);
			restoreUpdaterAndFinishXB3(false);
			return false;
		}

		addLogLine("[OK]");
		return true;
	}

	/**
	 * Finishes the update process with the remote device by sending a
	 * 'Upgrade End Request' message.
	 *
	 * @return {@code true} if the process was finished successfully,
	 *         {@code false} otherwise.
	 */
	private boolean finishUpdateXB3() {
		// Set the monitor subtask and start it.
		beginMonitorSubTask("Finishing the update process.", true);

		// Send the last response.
		if (!xb3Manager.finishOTAProcess(sequenceNumber)) {
			throwError("Error finishing the update process. > " +
					xb3Manager.getErrorMessage() + "\n\n", true);
			restoreUpdaterAndFinishXB3(false);
			return false;
		}

		addLogLine("[OK]");
		return true;
	}

	/**
	 * Restores the parameters of the updater node.
	 *
	 * @param updateResult {@code true} if the firmware update was
	 *                     successfully performed, {@code false} otherwise.
	 */
	private void restoreUpdaterAndFinishXB3(boolean updateResult) {
		addLogText("- Restoring updater node configuration... ");

		// Restored in order AO, then RR or MY, then BD; a failure stops before the later ones.
		// setFinished(false) is called only when the update failed.
		if (!xb3Manager.restoreAOParameter()) {
			throwError("Could not restore the updater node configuration. > " +
					xb3Manager.getErrorMessage(), true);
			if (!updateResult)
				setFinished(false);
			return;
		}

		boolean result = true;
		if (localXBeeDevice.getXBeeProtocol() == XBeeProtocol.DIGI_MESH) {
			result = xb3Manager.restoreRRParameter();
		} else if (localXBeeDevice.getXBeeProtocol() == XBeeProtocol.RAW_802_15_4) {
			result = xb3Manager.restoreMYParameter();
		}

		if (!result) {
			throwError("Could not restore the updater node configuration. > " +
					xb3Manager.getErrorMessage(), true);
			if (!updateResult)
				setFinished(false);
			return;
		}

		if (!xb3Manager.restoreBDParameter()) {
			throwError("Could not restore the updater node configuration. > " +
					xb3Manager.getErrorMessage(), true);
		} else {
			addLogLine("[OK]");
		}

		if (!updateResult)
			setFinished(false);
	}

	/**
	 * Returns whether the transfer has been started or not.
	 *
	 * @return {@code true} if the transfer has been started, {@code false}
	 *         otherwise.
	 */
	public boolean getTransferStarted() {
		return transferStarted;
	}
	
	/**
	 * Returns whether the protocol of the remote XBee device is RAW_802_15_4.
	 * 
	 * @return {@code true} if the protocol of the remote XBee device is
	 *         RAW_802_15_4, {@code false} otherwise.
	 */
	private boolean isRemoteDeviceRaw802() {
		if (remoteXBeeDevice.getXBeeProtocol() == XBeeProtocol.RAW_802_15_4)
			return true;
		
		return false;
	}
	
	/**
	 * Determines if the remote device is an S1B DigiMesh device.
	 * 
	 * @return {@code true} if it is S1BDM, {@code false} if it is not.
	 */
	private boolean isRemoteDeviceS1BDM() {
		if ((remoteXBeeDevice.getXBeeProtocol() == XBeeProtocol.DIGI_MESH)
				&& (remoteXBeeDevice.getFirmwareVersion().startsWith("9")))
			return true;

		return false;
	}

	/**
	 * Determines if the remote device is an XBee3 device.
	 *
	 * @return {@code true} if it is an XBee3 device, {@code false} otherwise.
	 */
	private boolean isRemoteDeviceXBee3() {
		// Any of these three hardware versions counts as XBee3.
		if (HardwareVersionEnum.get(remoteXBeeDevice.getHardwareVersion().getValue()) != HardwareVersionEnum.XBEE3_MICRO_SMT &&
				HardwareVersionEnum.get(remoteXBeeDevice.getHardwareVersion().getValue()) != HardwareVersionEnum.XBEE3_TH &&
				HardwareVersionEnum.get(remoteXBeeDevice.getHardwareVersion().getValue()) != HardwareVersionEnum.XBEE3_RESERVED)
			return false;

		return true;
	}

	/**
	 * Determines whether the bootloader needs to be updated or not.
	 *
	 * @return {@code true} if the bootloader needs to be updated,
	 *         {@code false} otherwise.
	 */
	private boolean isBootloaderUpdateRequired() {
		int[] targetBootloader = xbeeFirmware.getBootloaderVersionBytes();
		int[] deviceBootloader = toBootloaderVersion(xb3Manager.getRemoteBootloaderVersion());
		// Also stores the remote version in deviceBootloaderVersion as a side effect.
		this.deviceBootloaderVersion = deviceBootloader;
		// Compare device bootloader to the target bootloader.
		if (targetBootloader != null && deviceBootloader != null) {
			// Only a comparison result of 2 requires the update; a missing version on either side
			// never does.
			if (compareBootloaderVersions(deviceBootloader, targetBootloader) == 2) {
				return true;
			}
		}

		return false;
	}
}
