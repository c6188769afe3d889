package com.pelviza.xctung.xbee.operations.usb;

import com.pelviza.xbee.XBeePureJavaSerialPort;
import com.pelviza.xbee.XBeeSerialIOSerialPort;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.CellularAssociationIndication;
import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.models.CellularModemManager;
import com.pelviza.xctung.xbee.operations.FirmwareUpdater;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An updater that works with embedded Thales modems.
 */
public class ThalesUsbUpdater extends AbstractUsbUpdater {
	
	// Constants
	// Registry subkey prefix of the modem USB COM port 1.
	private static final String PLSX3_USB_COM1_PARENT = "VID_1E2D&PID_0069&MI_02";
	/**
	 * Each %s is filled with the device serial part, and the suffix matches the interface number
	 * (MI_00 to 0000, MI_02 to 0002, and so on).
	 */
	private static final String PLSX3_USB_MODEM 	= "VID_1E2D&PID_0069&MI_00\\%s0000";  // "Cinterion PLSx3 USB Modem"
	private static final String PLSX3_USB_COM1 		= "VID_1E2D&PID_0069&MI_02\\%s0002";  // Serial Interface
	private static final String PLSX3_USB_COM2 		= "VID_1E2D&PID_0069&MI_04\\%s0004";
	private static final String PLSX3_USB_COM3 		= "VID_1E2D&PID_0069&MI_06\\%s0006";

	
	private static final String ERROR_LOCK_NOT_ACQUIRED = "Could not start the cellular modem update process.";
	private static final String ERROR_PORT_NOT_FOUND = "Could not find the Cinterion PLSx3 USB Com Port 1.";
	
	private static final ReentrantLock LOCK = new ReentrantLock(true); // Fair lock, waiting updates are served in order.
	
	// Length of the block size.
	private static final int BLOCK_SIZE_LENGTH = 2;
	private static final int ACQUIRE_TIMEOUT_MIN = 15; // minutes
	
	// Module answers.
	private static final byte[] ANSWER_OK     = new byte[] { 0x01 };
	private static final byte[] ANSWER_RETRY  = new byte[] { 0x02 };
	private static final byte[] ANSWER_FATAL  = new byte[] { 0x03 };
	private static final byte[] ANSWER_BUSY   = new byte[] { 0x04 };
	private static final byte[] ANSWER_OK_STRING = "OK".getBytes(); // Response to AT commands
	
	// Commands.
	private static final byte[] CMD_AT            = "at\r".getBytes();
	private static final byte[] CMD_ECHO_VERBOSE  = "ATE1V1\r".getBytes();     // 1 - enable echo, 1 - enable status strings
	private static final byte[] CMD_START_UPDATE  = "AT^SFDL\r".getBytes();    // Start Firmware update
	
	private static final byte[] TEST_DATA         = "a".getBytes(); // Test data expected to be echoed by the modem
	
	// General error messages
	private static final String EXCEPTION_RETRY_DEFAULT = "Module has requested a retry of the previously sent record.";
	private static final String EXCEPTION_BUSY_DEFAULT = "Module is busy processing a record.";
	private static final String EXCEPTION_RECONNECT_DEFAULT = "Unable to reconnect.";
	private static final String EXCEPTION_TIMEOUT_DEFAULT = "Timeout reading value.";
	private static final String EXCEPTION_VALUE_DEFAULT = "Error reading value.";
	
	private static final String EXCEPTION_TIMEOUT_BUSY = "Couldn't leave busy state after %s seconds";
	private static final String EXCEPTION_TIMEOUT_NO_RESPONSE = "Timed out with no response.";
	private static final String EXCEPTION_TIMEOUT_FULL_RESPONSE = "Timed out trying to get full response.";
	private static final String EXCEPTION_VALUE_FATAL = "Read data error. Read data: %s";
	private static final String EXCEPTION_VALUE_NOT_READ = "Target data '%s' was not received.";
	private static final String EXCEPTION_RETRY_EXCEEDED = "Retry limit exceeded.";
	
	private static final String TEXT_UPDATE_FINISHED = "- Update Finished.";
	private static final String TEXT_RECORD_SENT = "- Record %s sent.";
	private static final String TEXT_ERROR_UPDATE = "Error executing the modem update process > %s";
	private static final String TEXT_CONNECTION_RECOVERED = "- Connection recovered.";
	private static final String TEXT_TIMEOUT_FULL_RESPONSE = "- Timeout reading the full response. Read data: %s";
	private static final String TEXT_CONNECTION_LOST = "- Detected an expected connection lost with the modem.";
	private static final String TEXT_RECOVER_CONNECTION = "- Attempting to recover the connection and continue...";
	private static final String TEXT_CHECK_RESPONSIVE = "- Checking if module is responsive...";
	private static final String TEXT_CHECK_TRY = "  - Check %s... ";
	private static final String TEXT_SEND_CMD_VERBOSE = "- Sending echo & verbose command... ";
	private static final String TEXT_SEND_CMD_UPDATE = "- Sending update command... ";
	private static final String TEXT_REBOOT_DETECT = "- Trying to detect a reboot...";
	private static final String TEXT_REBOOT_DETECTED = "- Reboot detected.";
	private static final String TEXT_REBOOT_NOT_DETECTED = "- Never detected a loss of connection.";
	private static final String TEXT_BUSY_RECEIVED = "- Received busy message. Waiting for a signal to resume...";
	private static final String TEXT_BUSY_FINISHED = "- Busy finished. Continuing with the update...";
	
	private static final int DEFAULT_TIMEOUT = 1000;
	private static final int DEFAULT_RETRY_LIMIT = 5;
	private static final int BAUD_RATE = 115200;
	
	/*
	 * Ports reserved by the updates in progress.
	 */
	private static ArrayList<String> CINTERION_PORTS_IN_USE = new ArrayList<String>();
	
	// Variables.
	private XBeeSerialIOSerialPort serialPort;
	private boolean connectionRecovered = false;
	private ByteArrayOutputStream moduleOutputStream;
	
	/**
	 * Creates a new instance of {@link ThalesUsbUpdater}.
	 * 
	 * @param firmwareUpdater The {@link FirmwareUpdater} which will use the firmware transferor.
	 * @param modemManager The cellular modem manager.
	 */
	public ThalesUsbUpdater(FirmwareUpdater firmwareUpdater, CellularModemManager modemManager) {
		super(firmwareUpdater, modemManager);
	}

	@Override
	public boolean transferFile(File binFile) {

		boolean updateFinished = false;

		String portFound = null;

		int retryLimit = 3;

		int retry = 0;
		firmwareUpdater.beginMonitorTask("Waiting to update modem...", -1, false);
		firmwareUpdater.beginMonitorSubTask("", false);
		while (!updateFinished && !firmwareUpdater.isStopped() && retry < retryLimit) {
			// retry counts attempts, so at most retryLimit (3) attempts run. The first attempt
			// logs no error.
			if (retry++ > 0) {
				firmwareUpdater.addLogLine("[ERROR]");
				firmwareUpdater.addLogLine("   - " + errorMessage);
				errorMessage = null;
				firmwareUpdater.addLogText(String.format("- Transferring cellular modem firmware... (retry #%s) ", retry));
			}
			
			int work = 0;
			try {
				
				try {
					
					if (!LOCK.tryLock(ACQUIRE_TIMEOUT_MIN, TimeUnit.MINUTES)) {
						errorMessage = ERROR_LOCK_NOT_ACQUIRED;
						// continue inside this try still runs the finally block below, so the lock
						// is released before the next attempt.
						continue;
					}
				} catch (InterruptedException ie) {
					errorMessage = ie.getMessage();
					ie.printStackTrace();
					Thread.currentThread().interrupt();
					continue;
				}
				
				firmwareUpdater.beginMonitorTask("Configuring USB mode...", -1, false);
				
				// Disable the Direct USB mode.
				modemManager.enableMode(CellularAssociationIndication.DIRECT_USB_MODE, false);
				
				// The port snapshot must be taken while Direct USB mode is off, so the modem's
				// ports are not yet listed and show up as new later.
				sleep(2000);
				
				// Get the port list before enabling USB mode, so the new port can be told apart.
				List<String> portListOnLastScan = Arrays.asList(XBeePureJavaSerialPort.listSerialPorts());
				
				modemManager.enableMode(CellularAssociationIndication.DIRECT_USB_MODE, true);
				
				// The reset makes the modem come back with its USB interfaces enabled, which is
				// what waitForCinterionDrivers waits for.
				modemManager.resetModule();
				
				if (!waitForCinterionDrivers(portListOnLastScan, XBeeAddon.getPreferencesListener().getModemUsbDriversTimeout())) {
					if (errorMessage == null) {
						errorMessage = XBeeAddon.isXCTUDerived() ? "Could not communicate with the Cellular modem over USB. Please make sure the latest USB drivers are installed and you are using either a Digi XBIB-CU-TH development board with the switches set to OFF or your own hardware that makes a USB port available to your PC." : "Timeout waiting for modem USB ports.";
						firmwareUpdater.addLogLine("");
					}
					continue;
				}				
			
				// Re-scan the port list, find the new one.
				
				firmwareUpdater.beginMonitorTask("Waiting for modem port...", -1, false);
				portFound = findCinterionPort(portListOnLastScan, 5000);
				
				if (portFound == null) {
					errorMessage = ERROR_PORT_NOT_FOUND;
					
					// Disable the modem mode if we couldn't get access to the final port.  It will need a re-try.
					modemManager.enableMode(CellularAssociationIndication.DIRECT_USB_MODE, false);
					
					continue;
				}
				
				// Add the port to our reserved port list.
				CINTERION_PORTS_IN_USE.add(portFound);
			} catch (Exception e) {
				e.printStackTrace();
				errorMessage = e.getMessage();
				modemManager.enableMode(CellularAssociationIndication.DIRECT_USB_MODE, false);
				continue;
			} finally {
				// Unlock only if held, since the tryLock timeout path reaches here without owning
				// the lock.
				if (LOCK.isHeldByCurrentThread()) {
					LOCK.unlock();
				}
			}
			
			try {
				// Prepare the buffer of module data.
				moduleOutputStream = new ByteArrayOutputStream();
				connectionRecovered = false;
				
				// Parse the input file.
				ArrayList<byte[]> blocks = getBlocks(binFile);
				
				int workSize = blocks.size();
				firmwareUpdater.beginMonitorTask("Updating cellular modem firmware over USB...", workSize, false);
				firmwareUpdater.addLogLine("");
				
				serialPort = new XBeeSerialIOSerialPort(portFound, BAUD_RATE);
				// The port is opened at 115200 baud, and the modem is given 5 seconds to settle
				// before the first command.
				serialPort.connect();

				// Give the modem time to settle after connecting.
				Thread.sleep(5000);
				
				// Check if the module is responsive. 
				checkModuleIsRresponsive();
				
				// Start update.
				startUpdate();
				
				int recordCount = 0;
				for (byte[] block : blocks) {
					recordCount++;
					// Each record gets 20 seconds for an answer and up to 5 resends on a retry
					// request.
					handleRecordTransmission(block, 20000, 5);
					
					firmwareUpdater.monitorWorked(1);
					// Progress is logged every 500 records to keep the log short.
					if (recordCount % 500 == 0)
						firmwareUpdater.addLogLine(String.format(TEXT_RECORD_SENT, recordCount));
				}			
				firmwareUpdater.addLogText(TEXT_UPDATE_FINISHED);
				updateFinished = true;
			} catch (Exception e) {
				errorMessage = String.format(TEXT_ERROR_UPDATE, e.getMessage());
				e.printStackTrace();
			} finally {
				if (moduleOutputStream != null)
					try {
						moduleOutputStream.close();
					} catch (IOException e) {
						// Do nothing.
					}
				if (serialPort != null) {
					serialPort.disconnect();
				}
				// Direct USB mode is turned off after every attempt, whether it succeeded or
				// failed.
				modemManager.enableMode(CellularAssociationIndication.DIRECT_USB_MODE, false);
				
				/*
				 * Remove our reservation of the port
				 */
				LOCK.lock();
				try {
					CINTERION_PORTS_IN_USE.remove(portFound);
				} finally {
					LOCK.unlock();
				}
				
				// Give the module a second to close its ports.
				sleep(1000);
			
			}
			
			firmwareUpdater.monitorWorked(-work);
		}
		
		return updateFinished;
	}

	/**
	 * 
	 * Private method to identify the new USB COM port 1 assigned to the
	 * modem, ignoring the ports present in the last scan and the ports
	 * already in use.
	 * 
	 * @param listOfPortsLastScan
	 * <p>
	 * A list of ports from a known re-scan that doesn't include the one
	 * we need to identify
	 * 
	 * @param timeout
	 * <p>
	 * Cutoff time for when we should give up
	 * 
	 * @return
	 * <p>
	 * The new port to be used for firmware transfer, {@code null} if not found
	 */
	private String findCinterionPort( List<String> listOfPortsLastScan, long timeout ) {
		
		long endTime = System.currentTimeMillis() + timeout;

		while (System.currentTimeMillis() < endTime) {
			
			String[] portsCurrentListing = XBeePureJavaSerialPort.listSerialPorts();
			for(String aPort: portsCurrentListing) {
				
				// Only a port that is new since the snapshot, not reserved by another update, and
				// under the COM port 1 parent key qualifies.
				if(!listOfPortsLastScan.contains(aPort) && !CINTERION_PORTS_IN_USE.contains(aPort) && getSubkey(aPort, PLSX3_USB_COM1_PARENT) != null) {
					return aPort;
				}				
			}			
			sleep(500);
		}
	   return null;
	}
	
	/**
	 * Returns the blocks of the given file.
	 * 
	 * @param file FW file to parse.
	 * 
	 * @return The FW blocks.
	 * 
	 * @throws IOException Potential IOException.
	 */
	public static ArrayList<byte[]> getBlocks(File file) throws IOException {
		ArrayList<byte[]> blocks = new ArrayList<byte[]>();
		InputStream is = null;
		byte[] aux = new byte[BLOCK_SIZE_LENGTH];
		int blockSize;
		byte[] block;
		try {
			is = new BufferedInputStream(new FileInputStream(file));
			// Each pass consumes one header and the payload it announces. An empty file yields an
			// empty list, so the transfer loop sends nothing.
			while (is.available() > 0) {
				is.read(aux, 0, aux.length);
				// The two header bytes are reversed before conversion, so the length is stored low
				// byte first. For example, header bytes 0x10 0x00 give a payload of 16 bytes and
				// an 18-byte block.
				blockSize = ByteUtils.byteArrayToInt(ByteUtils.swapByteArray(aux));
				// Each block keeps its two-byte length header, and the whole block is what gets
				// written to the modem as one record.
				block = new byte[aux.length + blockSize];
				System.arraycopy(aux, 0, block, 0, aux.length);
				is.read(block, aux.length, blockSize);
				blocks.add(block);
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// Do nothing.
				}
			}
		}
		return blocks;
	}
	
	/**
	 * Tries to reestablish the module connection.
	 * 
	 * <p>
	 * The module is expected to be rebooted at some points of the update process.
	 * </p> 
	 * 
	 * @param maxTime Number of milliseconds to wait in case of failure.
	 * 
	 * @throws CinterionModemUpdateException If the connection cannot be established.
	 */
	private void recoverConnection(int maxTime) throws CinterionModemUpdateException {
		
		if (serialPort.isConnected()) {
			serialPort.disconnect();
		}
		
		// The port is reopened every 500 ms until maxTime elapses. Only a successful connect sets
		// connectionRecovered.
		long endTime = System.currentTimeMillis() + maxTime;
		while (System.currentTimeMillis() < endTime) {
			try {
				serialPort.connect();
				connectionRecovered = true;
				break;
			} catch (XBeeException e) {
				// Wait a little and try again.
				try {
					Thread.sleep(500);
				} catch (InterruptedException ie) {
					// Do nothing.
				}
			}
		}
		
		if (!connectionRecovered)
			throw new CinterionModemUpdateException(CinterionModemUpdateExceptionType.TYPE_RECONNECT);
		else
			firmwareUpdater.addLogLine(TEXT_CONNECTION_RECOVERED);
	}
	
	/**
	 * Reads data from the module until the given sequence is read.
	 * 
	 * @param sequence The sequence to read.
	 * @param maxTime The max time to try getting the sequence.
	 * @param reconnect {@code true} to try reconnecting during the process, {@code false} otherwise.
	 * 
	 * @return Data read including the expected sequence.
	 * 
	 * @throws CinterionModemUpdateException If the sequence could not be read.
	 *                                   If a fatal error is received.
	 *                                   If 'retry' is received.
	 *                                   If the method times out.
	 *                                   If the module is busy.
	 *                                   If the reconnection fails.
	 * @throws IOException If an I/O error occurs while the data is read.
	 */
	private byte[] readDataUntil(byte[] sequence, int maxTime, boolean reconnect) 
			throws CinterionModemUpdateException, IOException {
		
		// This list's order sets priority within one pass. The first pattern in the list that
		// occurs anywhere in the buffer is taken, even if another pattern occurs earlier in the
		// data.
		List<byte[]> transversalData = Arrays.asList(sequence, ANSWER_FATAL, ANSWER_RETRY, ANSWER_BUSY);
		
		long endTime = System.currentTimeMillis() + maxTime;
		
		long startWait = -1;
		int available = 0;

		int index;
		byte[] buffer = new byte[256];
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		
		try {
			while (System.currentTimeMillis() < endTime) {
				
				// moduleOutputStream is shared by all calls, so bytes left over from an earlier
				// read are matched here first. detectReboot relies on this when it writes its
				// echoed data back.
				if (moduleOutputStream.size() > 0) {
					byte[] key = moduleOutputStream.toByteArray();
					for (byte[] dato : transversalData) {
						index = getDataIndex(key, dato);
						if (index != -1) {
							// Everything up to and including the match moves to output. Anything
							// after it stays buffered for the next call.
							output.write(key, 0, index);
							output.write(dato);
							moduleOutputStream.reset();
							
							// Keep the bytes after the match for the next pass.
							moduleOutputStream.write(key, index + dato.length, key.length - index - dato.length);
							break;
						}
					}
				}

				// The expected sequence wins over fatal, retry and busy when several are present
				// in what has been moved so far.
				if (output.size() > 0) {
					byte[] aux = output.toByteArray();
					index = getDataIndex(aux, sequence);
					if (index != -1) {
						return aux;
					}
					index = getDataIndex(aux, ANSWER_FATAL);
					if (index != -1) {
						throw new CinterionModemUpdateException(CinterionModemUpdateExceptionType.TYPE_VALUE, String.format(EXCEPTION_VALUE_FATAL, HexUtils.prettyHexString(HexUtils.byteArrayToHexString(output.toByteArray()))));
					} else {
						index = getDataIndex(aux, ANSWER_RETRY);
						if (index != -1)
							throw new CinterionModemUpdateException(CinterionModemUpdateExceptionType.TYPE_RETRY);
						else {
							index = getDataIndex(aux, ANSWER_BUSY);
							if (index != -1)
								throw new CinterionModemUpdateException(CinterionModemUpdateExceptionType.TYPE_BUSY);
						}
					}
				} else {
					// startWait is set only when bytes arrive. This check therefore measures
					// silence since the last received bytes while no pattern has matched yet.
					if (startWait != -1 && System.currentTimeMillis() - startWait > maxTime) {
						firmwareUpdater.addLogLine(String.format(TEXT_TIMEOUT_FULL_RESPONSE, HexUtils.prettyHexString(HexUtils.byteArrayToHexString(output.toByteArray()))));
						throw new CinterionModemUpdateException(CinterionModemUpdateExceptionType.TYPE_TIMEOUT, EXCEPTION_TIMEOUT_FULL_RESPONSE);
					}
				}

				try {
					available = serialPort.readData(buffer);
				} catch(IOException ioe) {
					if (reconnect) {
						firmwareUpdater.addLogLine(TEXT_CONNECTION_LOST);
						firmwareUpdater.addLogLine(TEXT_RECOVER_CONNECTION);
						recoverConnection(15000);
					} else {
						throw ioe;
					}
					// After a reconnect, the silence timer starts again from the next received
					// bytes.
					startWait = -1;
					available = 0;
				}
				
				if (available > 0) {
					startWait = System.currentTimeMillis();
					moduleOutputStream.write(buffer, 0, available);
				}
				
			}
			
			// The message reports the missing sequence only when some pattern was matched without
			// it. Otherwise nothing usable arrived before maxTime.
			throw new CinterionModemUpdateException(CinterionModemUpdateExceptionType.TYPE_TIMEOUT,
					output != null && output.size() != 0
					? String.format(EXCEPTION_VALUE_NOT_READ, HexUtils.prettyHexString(HexUtils.byteArrayToHexString(sequence)))
					: EXCEPTION_TIMEOUT_NO_RESPONSE);
		} finally {
			try {
				if (output != null)
					output.close();
			} catch (IOException ioe) {
				// Do nothing.
			}
		}
	}
	
	/**
	 * Returns the starting index of the desired data if it exists, {@code -1} otherwise.
	 * 
	 * @param data The data in which the desired data will be searched.
	 * @param dataToSearch The desired data to search.
	 * 
	 * @return The starting index of the desired data if it exists, {@code -1} otherwise.
	 */
	private int getDataIndex(byte[] data, byte[] dataToSearch) {
		// This is a plain byte-by-byte search that returns the first match. An empty pattern, or
		// data shorter than the pattern, gives -1.
		for (int i = 0; i < data.length; i++) {
			if (data.length - i < dataToSearch.length)
				return -1;
			for (int j = 0; j < dataToSearch.length; j++) {
				if (dataToSearch[j] != data[i + j])
					break;
				if (j == dataToSearch.length - 1)
					return i;
			}
		}
		return -1;
	}
	
	/**
	 * Checks if the module is responsive.
	 * 
	 * @throws IOException If an I/O error occurs while the command is sent.
	 * @throws CinterionModemUpdateException If the module doesn't answer the command in time. 
	 */
	private void checkModuleIsRresponsive() throws CinterionModemUpdateException, IOException {
		firmwareUpdater.addLogLine(TEXT_CHECK_RESPONSIVE);
		// Three successful AT round trips of up to 1 second each are required before the update
		// starts.
		for (int i = 0; i < 3; i++) {
			firmwareUpdater.addLogText(String.format(TEXT_CHECK_TRY, i + 1));
			serialPort.writeData(CMD_AT);
			readDataUntil(ANSWER_OK_STRING, 1000, false);
			firmwareUpdater.addLogLine("[OK]");
		}
		
		// Flush the buffer.
		serialPort.flush();
	}
	
	/**
	 * Enables module echo/verbose and starts the file update process.
	 * 
	 * <p>
	 * This method waits for the module to reboot.
	 * </p>
	 * 
	 * @throws IOException If an I/O error occurs while the command is sent.
	 * @throws CinterionModemUpdateException If the module doesn't answer the command in time or 'OK' in missing
	 *                          after the reboot.
	 */
	private void startUpdate() throws CinterionModemUpdateException, IOException {
		// Leftover AT output is flushed so the echo/verbose answer is not matched against older
		// data.
		serialPort.flush();
		// Enable command-response in firmware transfer mode.
		firmwareUpdater.addLogText(TEXT_SEND_CMD_VERBOSE);
		serialPort.writeData(CMD_ECHO_VERBOSE);
		readDataUntil(ANSWER_OK_STRING, 15000, false);
		firmwareUpdater.addLogLine("[OK]");
		
		// Start update process.
		firmwareUpdater.addLogText(TEXT_SEND_CMD_UPDATE);
		serialPort.writeData(CMD_START_UPDATE);
		// Reconnection is allowed here because the modem may drop the port after the firmware
		// download command.
		readDataUntil(ANSWER_OK_STRING, 45000, true);
		firmwareUpdater.addLogLine("[OK]");
		
		detectReboot(30000); // Detect the module reboot.
		
		// A retry request at this point is ignored.
		try {
			// After the reboot, the modem in download mode signals readiness with the single-byte
			// OK answer.
			readDataUntil(ANSWER_OK, 45000, true);
		} catch (CinterionModemUpdateException e) {
			if (e.getExceptionType() != CinterionModemUpdateExceptionType.TYPE_RETRY)
				throw e;
		}
	}
	
	/**
	 * Tries to detect the module to be rebooting.
	 * 
	 * @param maxTime Number of milliseconds to wait to detect the module rebooting.
	 * 
	 * @throws CinterionModemUpdateException If the connection cannot be recovered.
	 */
	private void detectReboot(int maxTime) throws CinterionModemUpdateException {
		// If the connection was already recovered while waiting for the command answer, the reboot
		// has already happened.
		if (connectionRecovered)
			return;
		
		firmwareUpdater.addLogLine(TEXT_REBOOT_DETECT);
		serialPort.flush();
		long endTime = System.currentTimeMillis() + maxTime;
		while (System.currentTimeMillis() < endTime) {
			try {
				// The test byte is echoed only while the modem is still in AT mode. A status byte
				// in the answer means it is already in download mode.
				serialPort.writeData(TEST_DATA);
				byte[] data = readDataUntil(TEST_DATA, 500, false);
				if (getDataIndex(data, ANSWER_OK) != -1 
						|| getDataIndex(data, ANSWER_RETRY) != -1
						|| getDataIndex(data, ANSWER_BUSY) != -1
						|| getDataIndex(data, ANSWER_FATAL) != -1) {
					connectionRecovered = true;
					// The status bytes are put back into the shared buffer so the next
					// readDataUntil in startUpdate still sees them.
					moduleOutputStream.write(data);
					break;
				}
			} catch (Exception e) {
				// Any failure here, such as a timeout or a lost port, is taken as the reboot, and
				// the connection is then reopened.
				firmwareUpdater.addLogLine(e.getMessage() == null ? TEXT_REBOOT_DETECTED : String.format("%s %s", TEXT_REBOOT_DETECTED, e.getMessage()));
				recoverConnection(15000);
				break;
			}
		}
		if (!connectionRecovered) {
			firmwareUpdater.addLogLine(TEXT_REBOOT_NOT_DETECTED);
		}
	}
	
	/**
	 * Handles record transmission.
	 * 
	 * @param record Record to transmit.
	 * @param maxTime Max time to wait for the module answer.
	 * @param maxRetries Max number of retries requested by the module.
	 * 
	 * @throws IOException If an I/O error occurs while the record is sent.
	 * @throws CinterionModemUpdateException If a fatal error is received or the module doesn't answer the record in time.
	 */
	private void handleRecordTransmission(byte[] record, int maxTime, int maxRetries) throws IOException, CinterionModemUpdateException {
		int retries = 0;
		
		while (true) {
			// Pending input is flushed so the answer read next belongs to this record.
			serialPort.flush();
			try {
				serialPort.writeData(record);
				readDataUntil(ANSWER_OK, maxTime, false);
				return;
			} catch (CinterionModemUpdateException e) {
				if (e.getExceptionType() == CinterionModemUpdateExceptionType.TYPE_RETRY) {
					// With maxRetries of 5, a record is written at most 6 times before giving up.
					if (retries < maxRetries) 
						retries++;
					else {
						throw new CinterionModemUpdateException(CinterionModemUpdateExceptionType.TYPE_RETRY, EXCEPTION_RETRY_EXCEEDED);
					}
				} else if (e.getExceptionType() == CinterionModemUpdateExceptionType.TYPE_BUSY) {
					firmwareUpdater.addLogLine(TEXT_BUSY_RECEIVED);
					serialPort.flush();
					long busyStamp = System.currentTimeMillis();
					long timeout = 30000;
					// While busy, the record is not resent. The OK that follows the busy state is
					// taken as the record's acceptance.
					while (true) {
						try {
							readDataUntil(ANSWER_OK, 10000, false);
							break;
						} catch (CinterionModemUpdateException e1) {
							if (e1.getExceptionType() != CinterionModemUpdateExceptionType.TYPE_BUSY)
								throw e1;
						}
						// The 30-second limit is checked only after another busy answer. A timeout
						// or other error from the read propagates directly.
						if (System.currentTimeMillis() - busyStamp > timeout)
							throw new CinterionModemUpdateException(CinterionModemUpdateExceptionType.TYPE_TIMEOUT, String.format(EXCEPTION_TIMEOUT_BUSY, timeout / 1000));
					}
					firmwareUpdater.addLogLine(TEXT_BUSY_FINISHED);
					return;
				} else
					throw e;
			}
		}
	}
	
	
	/**
	 * 
	 * Private method to determine if the modem has actually installed its drivers. The port may come online
	 * before the drivers are finished installing, so the "Service" and "FriendlyName" registry values of all
	 * the modem interfaces are checked.
	 * 
	 * @param listOfPortsLastScan
	 * <p>
	 * A list of ports from a known re-scan that doesn't include the one
	 * we need to kickoff the firmware transfer process.
	 * 
	 * @param timeout
	 * <p>
	 * Cutoff time for when we should give up looking.
	 * 
	 * @return
	 * <p>
	 * Either we found the drivers or not based on their status.
	 * 
	 */
	
	private boolean waitForCinterionDrivers( List<String> listOfPortsLastScan, long timeout ) {
	
		long endTime = System.currentTimeMillis() + timeout;
		
		while (System.currentTimeMillis() < endTime) {
			
			String[] portsCurrentListing = XBeePureJavaSerialPort.listSerialPorts();
			for(String aPort: portsCurrentListing) {
				
				if(!listOfPortsLastScan.contains(aPort)){
					String actualPortParentId;
					
					if((actualPortParentId = getSubkey(aPort, PLSX3_USB_COM1_PARENT))!= null) {
						
						
						//  Port ID will be last 4 digits, so back off the last 4 characters to get the actual device serial number.
						String deviceSerialNumberLongPortNumber = actualPortParentId.substring(0, actualPortParentId.length() - 4);
						
						String HK_LOCAL_MACHINE_DEV_MODEM 	= String.format("SYSTEM\\CurrentControlSet\\Enum\\USB\\%s\\", String.format(PLSX3_USB_MODEM, deviceSerialNumberLongPortNumber)); // "Cinterion PLSx3 USB Modem"
						String HK_LOCAL_MACHINE_DEV_COM_1 	= String.format("SYSTEM\\CurrentControlSet\\Enum\\USB\\%s\\", String.format(PLSX3_USB_COM1, deviceSerialNumberLongPortNumber));  // Serial Interface
						String HK_LOCAL_MACHINE_DEV_COM_2 	= String.format("SYSTEM\\CurrentControlSet\\Enum\\USB\\%s\\", String.format(PLSX3_USB_COM2, deviceSerialNumberLongPortNumber));
						String HK_LOCAL_MACHINE_DEV_COM_3 	= String.format("SYSTEM\\CurrentControlSet\\Enum\\USB\\%s\\", String.format(PLSX3_USB_COM3, deviceSerialNumberLongPortNumber));

						// Set once the drivers were found not ready, so they are given time to start.
						boolean newlyInstalled = false;
						
						// This inner wait uses the same overall deadline. Once one new PLSx3 port
						// is found, only its device is checked and no other port is considered.
						while (System.currentTimeMillis() < endTime) {
							
							boolean driversAreInstalled = false;
							
							/*
							 * Driver installed (Service) and a port has been assigned to it (FriendlyName).
							 */
							if (getKeyParameter(HK_LOCAL_MACHINE_DEV_MODEM, "Service") != null &&
								getKeyParameter(HK_LOCAL_MACHINE_DEV_COM_1, "Service") !=  null &&
								getKeyParameter(HK_LOCAL_MACHINE_DEV_COM_2, "Service") !=  null &&
								getKeyParameter(HK_LOCAL_MACHINE_DEV_COM_3, "Service") !=  null && 
								
								getKeyParameter(HK_LOCAL_MACHINE_DEV_MODEM, "FriendlyName") != null &&
								getKeyParameter(HK_LOCAL_MACHINE_DEV_COM_1, "FriendlyName") !=  null &&
								getKeyParameter(HK_LOCAL_MACHINE_DEV_COM_2, "FriendlyName") !=  null &&
								getKeyParameter(HK_LOCAL_MACHINE_DEV_COM_3, "FriendlyName") !=  null 
								){
								driversAreInstalled = true;
							}
							
							/*
							 * Newly installed drivers get some time to start up before proceeding
							 */
							if (driversAreInstalled) {
								if(newlyInstalled) {
									sleep(10000);
								}
								return true;
							}
							// This is set after the first failed check. The 10-second settling
							// delay therefore applies only when the drivers were not ready on
							// first sight.
							newlyInstalled = true;
							sleep(500);
						}
						
						/*
						 * Ran out of timeout
						 */
						return false;
								
					}			
				}				
			}
			sleep(500);
		}

		/*
		 * Ran out of timeout
		 */
		return false;
	}
	
	/**
	 * Exception type to represent modem updating exceptions.
	 */
	public enum CinterionModemUpdateExceptionType {
		TYPE_RECONNECT(0, EXCEPTION_RECONNECT_DEFAULT), 
		TYPE_TIMEOUT(1, EXCEPTION_TIMEOUT_DEFAULT),
		TYPE_BUSY(2, EXCEPTION_BUSY_DEFAULT),
		TYPE_RETRY(3, EXCEPTION_RETRY_DEFAULT),
		TYPE_VALUE(4, EXCEPTION_VALUE_DEFAULT);

		private int id;
		private String erroMessage;

		private CinterionModemUpdateExceptionType(int id, String errorMessage) {
			this.id = id;
			this.erroMessage = errorMessage;
		}

		public int getId() {
			return id;
		}

		public String getErrorMessage() {
			return erroMessage;
		}
	}
	
	/**
	 * Exception class to represent modem updating exceptions.
	 */
	public class CinterionModemUpdateException extends Exception {
		// Variables.
		private static final long serialVersionUID = 1L;
		public CinterionModemUpdateException(CinterionModemUpdateExceptionType exceptionType) {
			// A null type produces an empty message.
			this(exceptionType, exceptionType != null ? exceptionType.getErrorMessage() : "");
		}
		public CinterionModemUpdateException(CinterionModemUpdateExceptionType exceptionType, String message) {
			super(message);
			this.exceptionTye = exceptionType;
		}
		private CinterionModemUpdateExceptionType exceptionTye;
		public CinterionModemUpdateExceptionType getExceptionType() {
			return exceptionTye;
		}
	}
}
