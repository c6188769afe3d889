package com.pelviza.xctung.xbee.operations;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.HardwareVersion;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xctung.xbee.listeners.IFileSystemListener;
import com.pelviza.xctung.xbee.models.FileSystemElement;
import com.pelviza.xctung.xbee.models.FileSystemFunctionEnum;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jermit.protocol.SerialFileTransferSession;
import jermit.protocol.ymodem.YmodemReceiver;
import jermit.protocol.ymodem.YmodemSender;
import jermit.protocol.ymodem.YmodemSession;

/**
 * Serial port wrapper to manage File System operations through AT commands.
 * 
 */
public class FileSystemManagerAT extends AbstractFileSystemManager {

	// Constants.
	private static final String CMD_AT = "AT\r"; //$NON-NLS-1$
	private static final String CMD_FS = "ATFS\r"; //$NON-NLS-1$
	private static final String CMD_FS_ARG = "ATFS %s\r"; //$NON-NLS-1$
	private static final String CMD_EXIT_AT = "ATCN\r"; //$NON-NLS-1$
	private static final String CMD_FW_VERSION = "ATVR\r"; //$NON-NLS-1$
	private static final String CMD_HW_VERSION = "ATHV\r"; //$NON-NLS-1$
	private static final String CMD_SW_COMPATIBILITY = "AT%C\r"; //$NON-NLS-1$
	
	private static final String ANSWER_ATFS = "ATFS"; //$NON-NLS-1$
	private static final String ANSWER_OK = "OK"; //$NON-NLS-1$
	private static final String ANSWER_SHA256 = "sha256"; //$NON-NLS-1$
	
	private static final String TRANSFER_PROMPT = "C"; //$NON-NLS-1$
	
	private static final String TEXT_CANCELLING_TRANSFER = "Cancelling transfer..."; //$NON-NLS-1$
	
	private static final String ERROR_PORT_ALREADY_OPEN = "Port is already open."; //$NON-NLS-1$
	private static final String ERROR_PORT_CLOSED = "Port is closed."; //$NON-NLS-1$
	private static final String ERROR_ENTER_CMD_MODE = "Could not enter AT command mode."; //$NON-NLS-1$
	private static final String ERROR_CDM_MODE_NOT_ACTIVE = "AT command mode is not active."; //$NON-NLS-1$
	private static final String ERROR_EXIT_CMD_MODE = "Could not exit AT command mode."; //$NON-NLS-1$
	private static final String ERROR_READ_TIMEOUT = "Timeout reading data."; //$NON-NLS-1$
	private static final String ERROR_PWD = "Error getting current directory"; //$NON-NLS-1$
	private static final String ERROR_CD = "Error changing to directory '%s'"; //$NON-NLS-1$
	private static final String ERROR_MD = "Error creating directory '%s'"; //$NON-NLS-1$
	private static final String ERROR_LS = "Error listing directory '%s'"; //$NON-NLS-1$
	private static final String ERROR_PUT = "Error transferring file '%s'"; //$NON-NLS-1$
	private static final String ERROR_GET = "Error receiving file '%s'"; //$NON-NLS-1$
	private static final String ERROR_MV = "Error moving element '%s' to '%s'"; //$NON-NLS-1$
	private static final String ERROR_RM = "Error removing element '%s'"; //$NON-NLS-1$
	private static final String ERROR_HASH = "Error getting the SHA256 hash of '%s'"; //$NON-NLS-1$
	private static final String ERROR_INFO = "Error getting the file system info"; //$NON-NLS-1$
	private static final String ERROR_FORMAT = "Error formatting file system"; //$NON-NLS-1$
	
	private static final String PATTERN_DIR = "^<DIR> (.+)/$"; //$NON-NLS-1$
	private static final String PATTERN_FILE = "^([0-9]+) (.+)$"; //$NON-NLS-1$
	/**
	 * An answer counts as an error only if the whole text matches. The error code is a token
	 * starting with 'E' followed by uppercase letters or digits, and it sits at the start or after
	 * whitespace. Because '.' does not cross '\r', at most one line may come before it. For
	 * example, "ENOENT no such file\r" gives group 2 "ENOENT" and group 3 " no such file".
	 */
	private static final String PATTERN_ERROR = "^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$"; //$NON-NLS-1$
	
	private static final int READ_TIMEOUT = 1000; // Milliseconds.
	private static final int TRANSFER_TIMEOUT = 5000; // Milliseconds
	private static final int WAIT_FOR_NAK_TIMEOUT = 10000; // Milliseconds
	private static final int TRANSFER_READS = 6; // 6 x TRANSFER_TIMEOUT = 30s.
	
	/**
	 * Values are compared with HardwareVersion.getValue(), so every entry must use the same
	 * numbering.
	 */
	private static final List <Integer> SUPPORTED_HW = new ArrayList<Integer>();

	private static final Map<XBeeProtocol, Integer> MIN_FW_FS_SUPPORT;
	
	public final static int MIN_FW_FS_AT_SUPPORT_ZB = 0x1006;
	public final static int MIN_FW_FS_AT_SUPPORT_DM = 0x3002;
	public final static int MIN_FW_FS_AT_SUPPORT_802 = 0x2003;
	/**
	 * The cellular minimum applies only to the last two hex digits of the firmware version. The
	 * other minimums apply to the full version.
	 */
	public final static int MIN_FW_FS_AT_SUPPORT_CELLULAR = 0x0B;
	
	static {
		// Initialize the supported hardware versions for File System API.
		SUPPORTED_HW.add(HardwareVersionEnum.XBEE3_TH.getValue());
		SUPPORTED_HW.add(HardwareVersionEnum.XBEE3_MICRO_SMT.getValue());
		SUPPORTED_HW.add(HardwareVersionEnum.XBEE3_96K.getValue());
		SUPPORTED_HW.add(HardwareVersionEnum.XBEE_RR_TH.getValue());
		SUPPORTED_HW.add(HardwareVersionEnum.CELLULAR_3_CAT1_LTE_ATT.getValue());
		SUPPORTED_HW.add(HardwareVersionEnum.CELLULAR_3_LTE_M_ATT.getValue());
		SUPPORTED_HW.add(HardwareVersionEnum.CELLULAR_3_CAT1_LTE_VERIZON.getValue());
		SUPPORTED_HW.add(HardwareVersionEnum.CELLULAR_3_LTE_M_TELIT.getValue());
		SUPPORTED_HW.add(HardwareVersionEnum.CELLULAR_3_CAT1_GLOBAL.getValue());
		SUPPORTED_HW.add(HardwareVersionEnum.CELLULAR_3_CAT1_NA.getValue());
		SUPPORTED_HW.add(HardwareVersionEnum.CELLULAR_3_LTE_M_LOW_POWER.getValue());
		SUPPORTED_HW.add(HardwareVersionEnum.CELLULAR_3_CAT4_GLOBAL.getValue());
		SUPPORTED_HW.add(HardwareVersionEnum.CELLULAR_3_CAT4_NA.getValue());

		// Initialize the minimum firmware version that supports File System API.
		MIN_FW_FS_SUPPORT = new HashMap<>();
		MIN_FW_FS_SUPPORT.put(XBeeProtocol.ZIGBEE, MIN_FW_FS_AT_SUPPORT_ZB);
		MIN_FW_FS_SUPPORT.put(XBeeProtocol.RAW_802_15_4, MIN_FW_FS_AT_SUPPORT_802);
		MIN_FW_FS_SUPPORT.put(XBeeProtocol.DIGI_MESH, MIN_FW_FS_AT_SUPPORT_DM);
		MIN_FW_FS_SUPPORT.put(XBeeProtocol.CELLULAR, MIN_FW_FS_AT_SUPPORT_CELLULAR);
	}
	
	// Variables.
	private AbstractXBeeSerialPort serialPort;

	private YmodemSender sender;
	private YmodemReceiver receiver;
	
	/**
	 * Class constructor. Instantiates a new {@code FileSystemManagerAT} with
	 * the given parameters.
	 * 
	 * @param portName String containing the port name.
	 * @param parameters {@code XBeeSerialPortParameters} with the serial port parameters.
	 * 
	 * @see com.pelviza.xbee.XBeeSerialPortParameters
	 */
	public FileSystemManagerAT(String portName, XBeeSerialPortParameters parameters) {
		this((AbstractXBeeSerialPort) XBee.getPortInterface(portName, parameters));
	}
	
	/**
	 * Class constructor. Instantiates a new {@code FileSystemManagerAT} with
	 * the given port interface.
	 * 
	 * @param serialPort Serial port to use in this {@code FileSystemManagerAT}.
	 * 
	 * @see com.pelviza.xbee.AbstractXBeeSerialPort
	 */
	public FileSystemManagerAT(AbstractXBeeSerialPort serialPort) {
		super();
		// This list stays empty until supportsFS() parses the device's ATFS answer.
		supportedFunctions = new ArrayList<>();
		this.serialPort = serialPort;
	}
	
	/**
	 * Sets the XBee serial port parameters to the given ones.
	 * 
	 * @param parameters {@code XBeeSerialPortParameters} with the serial port parameters.
	 * 
	 * @return {@code true} if port parameters were successfully set, {@code false} otherwise.
	 * 
	 * @see com.pelviza.xbee.XBeeSerialPortParameters
	 */
	public boolean setPortParameters(XBeeSerialPortParameters parameters) {
		clearErrorMessage();
		try {
			serialPort.setPortParameters(parameters);
			return true;
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}

	/**
	 * Retrieves the XBee serial port parameters configured in this
	 * {@code FileSystemManagerAT}.
	 * 
	 * @return {@code XBeeSerialPortParameters} object with the serial port
	 *         parameters.
	 * 
	 * @see com.pelviza.xbee.XBeeSerialPortParameters
	 */
	public XBeeSerialPortParameters getPortParameters(){
		return serialPort.getPortParameters();
	}
	
	@Override
	public boolean open() {
		clearErrorMessage();
		if (isOpen()) {
			errorMessage = ERROR_PORT_ALREADY_OPEN;
			return false;
		}
		try {
			serialPort.connect();
			// readDataBlocking returns after at most 100 ms. This lets the read loops check their
			// own deadlines.
			serialPort.setReadTimeout(100);
			return true;
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}

	@Override
	public void close() {
		if (!isOpen())
			return;
		exitATCMDMode();
		serialPort.disconnect();
	}

	@Override
	public boolean isOpen() {
		// A null port counts as closed, so close() does nothing.
		return serialPort != null ? serialPort.isConnected() : false;
	}
	
	/**
	 * Enters in AT command mode in the XBee connected in this port.
	 * 
	 * @return {@code true} if AT command mode was successfully entered,
	 *         {@code false} otherwise.
	 */
	public boolean enterATCMDMode() {
		clearErrorMessage();
		String cmd = XBee.getCommandModeChar();
		
		// The OK only arrives after a guard time of silence following the three characters. So the
		// wait is the guard time plus READ_TIMEOUT.
		int timeout = XBee.getGuardTime() + READ_TIMEOUT;
		
		try {
			// Send the command mode character 3 times.
			for (int i = 0; i < 3; i++)
				serialPort.writeData(cmd.getBytes());
			
			if (!readDataAndFind(ANSWER_OK, timeout)) {
				errorMessage = ERROR_ENTER_CMD_MODE;
				return false;
			}

			return true;
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}
	
	/**
	 * Checks whether the XBee connected in this port is in AT command mode.
	 * 
	 * @return {@code true} if AT command mode is active, {@code false} otherwise.
	 */
	public boolean isInATCMDMode() {
		clearErrorMessage();
		try {
			// Write the command.
			serialPort.writeData(CMD_AT.getBytes());
			// An OK within READ_TIMEOUT means command mode is already active, so checkATCMDMode
			// skips the entry sequence.
			if (readDataAndFind(ANSWER_OK, READ_TIMEOUT))
				return true;
			
			errorMessage = ERROR_CDM_MODE_NOT_ACTIVE;
			return false;
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}
	
	/**
	 * Exits from the AT command mode in the XBee connected in this port.
	 * 
	 * @return {@code true} if AT command mode was successfully exited,
	 *         {@code false} otherwise.
	 */
	public boolean exitATCMDMode() {
		// An error message left by an earlier failure is kept. This way close() after a failed
		// operation does not wipe the reason.
		if (errorMessage == null || errorMessage.isEmpty())
			clearErrorMessage();
		try {
			// Write the command.
			serialPort.writeData(CMD_EXIT_AT.getBytes());
			// Check the answer.
			if (readDataAndFind(ANSWER_OK, READ_TIMEOUT))
				return true;

			errorMessage = ERROR_EXIT_CMD_MODE;
							
			return false;
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return false;
		} finally {
			// The guard time is always waited, even on failure, so that a following command-mode
			// entry sees the required silence.
			try { Thread.sleep(XBee.getGuardTime()); } catch (InterruptedException e) { }
		}
	}
	
	/**
	 * Puts the XBee connected to the serial port in AT command mode to be able 
	 * to perform file system operations.
	 * 
	 * @return {@code true} if AT command mode is active, {@code false} otherwise.
	 * 
	 * @see #enterATCMDMode()
	 */
	private boolean checkATCMDMode() {
		if (!isOpen()) {
			errorMessage = ERROR_PORT_CLOSED;
			return false;
		}

		// The AT probe just written must be followed by a guard time of silence. Otherwise the
		// command mode characters are not accepted as an escape sequence.
		if (!isInATCMDMode()) {
			// Wait for the guard time.
			try { Thread.sleep(XBee.getGuardTime()); } catch (InterruptedException e) { }
			// Enter in AT command mode.
			if (!enterATCMDMode()) {
				errorMessage = ERROR_ENTER_CMD_MODE;
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Reads the port data with the default response timeout of {@value #READ_TIMEOUT}
	 * milliseconds.
	 * 
	 * @return String containing the read data, {@code null} if the timeout is reached.
	 * 
	 * @see #READ_TIMEOUT
	 */
	private String readData() {
		return readData(READ_TIMEOUT);
	}
	
	/**
	 * Reads the serial port data.
	 * 
	 * @param timeout Maximum time to wait for the data (milliseconds).
	 * 
	 * @return String containing the read data, {@code null} if the timeout is reached.
	 */
	private String readData(int timeout) {
		clearErrorMessage();
		// Read the answer.
		String answer = "";
		byte[] readBuffer = new byte[256];
		long timeInitRead = System.currentTimeMillis();
		int readbytes;
		try {
			readbytes = serialPort.readDataBlocking(readBuffer);
			// The loop keeps reading while bytes arrive, and waits up to the timeout only while
			// nothing has been received yet. After data has arrived, the first empty read ends it.
			// With the 100 ms port read timeout set in open(), a reply that pauses for longer than
			// that comes back cut short.
			while (readbytes > 0 || (answer.length() == 0 && timeInitRead + timeout > System.currentTimeMillis())) {
				answer += new String(readBuffer, 0, readbytes);
				readbytes = serialPort.readDataBlocking(readBuffer);
			}
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return null;
		}
		
		return answer.length() > 0 ? answer : null;
	}
	
	/**
	 * Reads data from the serial port until the specified value has been found
	 * in the response. The timeout to complete the operation is specified as
	 * argument.
	 * 
	 * @param expected String containing the value that has to be found in the
	 *                 response.
	 * @param timeout Response timeout in milliseconds.
	 * 
	 * @return {@code True} if the expected value has been read, {@code false}
	 *         otherwise.
	 */
	private boolean readDataAndFind(String expected, int timeout) {
		// Read the answer.
		byte[] readBuffer = new byte[256];
		long timeInitRead = System.currentTimeMillis();
		int readbytes;
		String totalString = "";
		// Read errors are ignored, and polling continues until the expected text appears anywhere
		// in the accumulated data or the timeout passes. This method never changes errorMessage.
		while (timeInitRead + timeout > System.currentTimeMillis()) {
			try {
				readbytes = serialPort.readDataBlocking(readBuffer);
				if (readbytes > 0)
					totalString += new String(readBuffer, 0, readbytes);
				if (totalString.contains(expected))
					return true;
			} catch (IOException e) {
			}
		}
		return false;
	}

	@Override
	public boolean supportsFS() {
		if (!checkATCMDMode())
			return false;
		
		try {
			// Write the command.
			serialPort.writeData(CMD_FS.getBytes());
			// Read the answer.
			String answer = readData();
			if (answer == null) {
				errorMessage = ERROR_READ_TIMEOUT;
				return false;
			}

			// Parse the supported functions.
			parseSupportedFunctions(answer);

			// Supported functions are parsed from any answer. The method reports support only when
			// the reply begins with "ATFS".
			return answer.startsWith(ANSWER_ATFS);
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}
	
	@Override
	public String getWorkingDirectory() {
		if (!checkATCMDMode() || !isFunctionSupported(FileSystemFunctionEnum.PWD))
			return null;
		
		try {
			// Write the command.
			serialPort.writeData(String.format(CMD_FS_ARG, FileSystemFunctionEnum.PWD.getCommand()).getBytes());
			// Read the answer.
			String answer = readData();
			if (answer == null) {
				errorMessage = ERROR_READ_TIMEOUT;
				return null;
			}

			// Parse the result.
			if (!Pattern.matches(PATTERN_ERROR, answer))
				return answer.replace("\r", ""); //$NON-NLS-1$ //$NON-NLS-2$
			
			errorMessage = getErrorMessage(ERROR_PWD, answer);
			return null;
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return null;
		}
	}
	
	@Override
	public String changeDirectory(String directory) {
		if (!checkATCMDMode() || !isFunctionSupported(FileSystemFunctionEnum.CD))
			return null;
		
		try {
			// Write the command.
			serialPort.writeData(String.format(CMD_FS_ARG, String.format(FileSystemFunctionEnum.CD.getCommand(), directory)).getBytes());
			// Read the answer.
			String answer = readData();
			if (answer == null) {
				errorMessage = ERROR_READ_TIMEOUT;
				return null;
			}

			// Parse the result.
			if (!Pattern.matches(PATTERN_ERROR, answer))
				return answer.replace("\r", ""); //$NON-NLS-1$ //$NON-NLS-2$
				
			errorMessage = getErrorMessage(String.format(ERROR_CD, directory), answer);
			return null;
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return null;
		}
	}
	
	@Override
	public boolean makeDirectory(String directory) {
		if (!checkATCMDMode() || !isFunctionSupported(FileSystemFunctionEnum.MD))
			return false;
		
		try {
			// Write the command.
			serialPort.writeData(String.format(CMD_FS_ARG, String.format(FileSystemFunctionEnum.MD.getCommand(), directory)).getBytes());
			// Read the answer.
			String answer = readData();
			if (answer == null) {
				errorMessage = ERROR_READ_TIMEOUT;
				return false;
			}
			
			// Parse the result.
			if (!Pattern.matches(PATTERN_ERROR, answer))
				return true;
					
			errorMessage = getErrorMessage(String.format(ERROR_MD, directory), answer);
			return false;
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}
	
	@Override
	public List<FileSystemElement> listDirectory(String directory) {
		if (!checkATCMDMode() || !isFunctionSupported(FileSystemFunctionEnum.LS))
			return null;

		List<FileSystemElement> ret = new ArrayList<FileSystemElement>();
		String answer;
		
		try {
			// Write the command.
			if (directory == null)
				serialPort.writeData(String.format(CMD_FS_ARG, FileSystemFunctionEnum.LS.getCommand()).getBytes());
			else
				serialPort.writeData(String.format(CMD_FS_ARG, String.format(FileSystemFunctionEnum.LS_DIR.getCommand(), directory)).getBytes());
			
			// Read the answer.
			answer = readData();
			if (answer == null) {
				errorMessage = ERROR_READ_TIMEOUT;
				return null;
			}

			// Parse the result.
			if (Pattern.matches(PATTERN_ERROR, answer)) {
				errorMessage = getErrorMessage(String.format(ERROR_LS, directory), answer);
				return null;
			}
			
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return null;
		}
		
		String path = directory == null ? getWorkingDirectory() : directory;
		// Without a known working directory, element paths are given relative to it.
		if (path == null)
			path = ""; //$NON-NLS-1$
		
		// The separator is added except at the root or an empty path. For example, "/" and "a"
		// give "/a", while "/flash" and "a" give "/flash/a".
		if (!path.isEmpty() && !path.equals("/")) //$NON-NLS-1$
			path += "/"; //$NON-NLS-1$
		
		Pattern patternDir = Pattern.compile(PATTERN_DIR);
		Pattern patternFile = Pattern.compile(PATTERN_FILE);
		
		// Each line is trimmed before matching. A line like "<DIR> lib/" becomes directory "lib",
		// and "1024 data.txt" becomes a 1024-byte file. Lines matching neither pattern, such as
		// blank lines or "OK", are dropped.
		String[] lines = answer.split("\r"); //$NON-NLS-1$
		for (String line : lines) {
			Matcher m = patternDir.matcher(line.trim());
			if (m.matches()) {
				// Directory.
				String name = m.group(1);
				// Directories have no size in the listing, so 0 is stored.
				ret.add(new FileSystemElement(true, name, path + name, 0L));
			} else {
				m = patternFile.matcher(line.trim());
				if (m.matches()) {
					// File.
					String name = m.group(2);
					ret.add(new FileSystemElement(false, name, path + name, Long.valueOf(m.group(1))));
				}
			}
		}
		
		return ret;
	}
	
	@Override
	public boolean putFile(String localFilePath, String remoteFilePath, boolean useXput, IFileSystemListener listener) {
		if (!checkATCMDMode())
			return false;
		if (useXput && !isFunctionSupported(FileSystemFunctionEnum.XPUT))
			return false;
		else if (!useXput && !isFunctionSupported(FileSystemFunctionEnum.PUT))
			return false;
		// Without MV support, an existing file with the remote file's name is removed from the
		// remote parent directory before the put. The backslashes replaced below come from
		// File.getParent on Windows. A null parent lists the working directory.
		if (!isFunctionSupported(FileSystemFunctionEnum.MV)) {
			String path = new File(remoteFilePath).getParent();
			if (path != null)
				path = path.replace("\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$
			List<FileSystemElement> existingFiles = listDirectory(path);
			if (existingFiles != null) {
				String fileName = new File(remoteFilePath).getName();
				for (FileSystemElement elem : existingFiles) {
					if (!elem.isDirectory() && elem.getName().equals(fileName)) {
						// The file we are trying to put already exists, remove it.
						removeElement(elem.getPath());
						break;
					}
				}
			}
		}
			
		try {
			String cmd = useXput ? FileSystemFunctionEnum.XPUT.getCommand() : FileSystemFunctionEnum.PUT.getCommand();
			// Write the command.
			serialPort.writeData(String.format(CMD_FS_ARG, String.format(cmd, remoteFilePath)).getBytes());

			// Wait for the 'C' character to start the transfer.
			long timeout = System.currentTimeMillis() + TRANSFER_TIMEOUT;
			String response = readData(TRANSFER_TIMEOUT);
			if (response == null)
				response = "";
			// The device must end its output with the 'C' prompt before YMODEM starts. Partial
			// reads are appended until the text ends with 'C' or TRANSFER_TIMEOUT passes.
			while (!response.endsWith(TRANSFER_PROMPT) && System.currentTimeMillis() < timeout) {
				String inc = readData(TRANSFER_TIMEOUT);
				if (inc != null)
					response += inc;
			}
			
			if (!response.endsWith(TRANSFER_PROMPT)) {
				errorMessage = getErrorMessage(String.format(ERROR_PUT, localFilePath), response);
				return false;
			}
			
			// Start the YMODEM sender.
			sender = new YmodemSender(serialPort.getInputStream(), serialPort.getOutputStream(), localFilePath);
			
			YmodemSession session = sender.getSession();
			// The state is captured before the thread starts, so the first transition away from it
			// is reported to the listener.
			SerialFileTransferSession.State state = sender.getSession().getState();
			
			new Thread() {
				@Override
				public void run() {
					sender.run();
				}
			}.start();
			
			// This blocks the calling thread until the session reaches END or ABORT. It has no
			// timeout of its own. The YMODEM thread must be started before this call, or the state
			// never changes.
			notifyTransferProgress(listener, state, session, true);
			
			// Wait for the result.
			String answer = readData();
			
			// After a cancel, the device gets up to TRANSFER_READS more reads, TRANSFER_TIMEOUT
			// apart (30 s in all), to send its final answer.
			if (listener != null && listener.isCanceled()) {
				int intents = 0;
				while (intents < TRANSFER_READS && (answer == null || (!answer.contains(ANSWER_OK) 
						&& !Pattern.matches(PATTERN_ERROR, answer)))) {
					Thread.sleep(TRANSFER_TIMEOUT);
					answer = readData();
					intents++;
				}
			}
			
			if (answer == null) {
				errorMessage = ERROR_READ_TIMEOUT;
				return false;
			}

			// Parse the result.
			if (!Pattern.matches(PATTERN_ERROR, answer))
				return true;

			errorMessage = getErrorMessage(String.format(ERROR_PUT, localFilePath), answer);
			return false;
		} catch (IOException | InterruptedException e) {
			errorMessage = e.getMessage();
			return false;
		} finally {
			// This is cleared on every exit. notifyTransferProgress cancels the sender before the
			// receiver, so a leftover sender would make a later getFile cancel the wrong transfer.
			sender = null;
		}
	}
	
	@Override
	public boolean getFile(String remoteFilePath, String localFilePath, IFileSystemListener listener) {
		if (!checkATCMDMode() || !isFunctionSupported(FileSystemFunctionEnum.GET))
			return false;
		
		try {
			// Write the command.
			serialPort.writeData(String.format(CMD_FS_ARG, String.format(FileSystemFunctionEnum.GET.getCommand(), remoteFilePath)).getBytes());

			// Wait for the 'NAK' character to start the receive.
			boolean nakReceived = false;
			long timeout = System.currentTimeMillis() + WAIT_FOR_NAK_TIMEOUT;
			String response = "";
			while (!nakReceived && System.currentTimeMillis() < timeout) {
				response = readData(TRANSFER_TIMEOUT);
				if (response == null)
					continue;
				byte[] b = response.getBytes();
				// The receive starts only when the last byte of a read is NAK (0x15). Reads that
				// return nothing are skipped. Each read may take up to TRANSFER_TIMEOUT, so the
				// wait can run past WAIT_FOR_NAK_TIMEOUT by up to 5 s.
				if (ByteUtils.byteToInt(b[b.length - 1]) == 0x15) // NAK character.
					nakReceived = true;
			}
			
			if (!nakReceived) {
				// response may be null here when the last read timed out. getErrorMessage accepts
				// null and then returns only the base message.
				errorMessage = getErrorMessage(String.format(ERROR_GET, remoteFilePath), response);
				return false;
			}
			
			// Start the YMODEM receiver.
			receiver = new YmodemReceiver(YmodemSession.YFlavor.VANILLA, serialPort.getInputStream(), serialPort.getOutputStream(), localFilePath, true);
			
			YmodemSession session = receiver.getSession();
			SerialFileTransferSession.State state = receiver.getSession().getState();
			
			new Thread() {
				@Override
				public void run() {
					receiver.run();
				}
			}.start();
			
			notifyTransferProgress(listener, state, session, false);
			
			// Wait for the result.
			String answer = readData();
			
			// After a cancel, the device gets up to TRANSFER_READS more reads, TRANSFER_TIMEOUT
			// apart, to send its final answer.
			if (listener != null && listener.isCanceled()) {
				int intents = 0;
				while (intents < TRANSFER_READS && (answer == null || (!answer.contains(ANSWER_OK) 
						&& !Pattern.matches(PATTERN_ERROR, answer)))) {
					Thread.sleep(TRANSFER_TIMEOUT);
					answer = readData();
					intents++;
				}
			}
			
			if (answer == null) {
				errorMessage = ERROR_READ_TIMEOUT;
				return false;
			}

			// Parse the result.
			if (!Pattern.matches(PATTERN_ERROR, answer))
				return true;
			
			errorMessage = getErrorMessage(String.format(ERROR_GET, remoteFilePath), answer);
			return false;
		} catch (IOException | InterruptedException e) {
			errorMessage = e.getMessage();
			return false;
		} finally {
			// This is cleared on every exit, so a later transfer never cancels this finished
			// receiver.
			receiver = null;
		}
	}
	
	@Override
	public boolean moveElement(String oldPath, String newPath) {
		if (!checkATCMDMode() || !isFunctionSupported(FileSystemFunctionEnum.MV))
			return false;
		
		try {
			// Write the command.
			serialPort.writeData(String.format(CMD_FS_ARG, String.format(FileSystemFunctionEnum.MV.getCommand(), oldPath, newPath)).getBytes());
			// Read the answer.
			String answer = readData();
			if (answer == null) {
				errorMessage = ERROR_READ_TIMEOUT;
				return false;
			}

			// Parse the result.
			if (!Pattern.matches(PATTERN_ERROR, answer))
				return true;
					
			errorMessage = getErrorMessage(String.format(ERROR_MV, oldPath, newPath), answer);
			return false;
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}
	
	@Override
	public boolean removeElement(String elementPath) {
		if (!checkATCMDMode() || !isFunctionSupported(FileSystemFunctionEnum.RM))
			return false;
		
		try {
			// Write the command.
			serialPort.writeData(String.format(CMD_FS_ARG, String.format(FileSystemFunctionEnum.RM.getCommand(), elementPath)).getBytes());
			// Read the answer.
			String answer = readData();
			if (answer == null) {
				errorMessage = ERROR_READ_TIMEOUT;
				return false;
			}

			// Parse the result.
			if (!Pattern.matches(PATTERN_ERROR, answer))
				return true;
					
			errorMessage = getErrorMessage(String.format(ERROR_RM, elementPath), answer);
			return false;
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}
	
	@Override
	public String getHash(String filePath) {
		if (!checkATCMDMode() || !isFunctionSupported(FileSystemFunctionEnum.HASH))
			return null;
		
		try {
			// Write the command.
			serialPort.writeData(String.format(CMD_FS_ARG, String.format(FileSystemFunctionEnum.HASH.getCommand(), filePath)).getBytes());
			// Read the answer.
			String answer = readData();
			if (answer == null) {
				errorMessage = ERROR_READ_TIMEOUT;
				return null;
			}

			// Parse the result.
			if (!Pattern.matches(PATTERN_ERROR, answer)) {
				// The hash is the text after the first "sha256" marker, trimmed. For example,
				// "sha256 ab12…\r" gives "ab12…". Without the marker, null is returned and no
				// error message is set.
				String[] split = answer.split(ANSWER_SHA256);
				if (split.length > 1)
					return split[1].trim();
				return null;
			}
			
			errorMessage = getErrorMessage(String.format(ERROR_HASH, filePath), answer);
			return null;
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return null;
		}
	}
	
	@Override
	public String getInfo() {
		if (!checkATCMDMode() || !isFunctionSupported(FileSystemFunctionEnum.INFO))
			return null;
		
		try {
			// Write the command.
			serialPort.writeData(String.format(CMD_FS_ARG, FileSystemFunctionEnum.INFO.getCommand()).getBytes());
			// Read the answer.
			String answer = readData();
			if (answer == null) {
				errorMessage = ERROR_READ_TIMEOUT;
				return null;
			}

			// Parse the result.
			if (!Pattern.matches(PATTERN_ERROR, answer))
				return answer;

			errorMessage = getErrorMessage(ERROR_INFO, answer);
			return null;
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return null;
		}
	}
	
	@Override
	public boolean formatFS(int timeout, IFileSystemListener listener) {
		if (!checkATCMDMode())
			return false;
		
		if (listener != null)
			listener.formatStarted();

		try {
			long endTime = System.currentTimeMillis() + timeout;
			// Write the command.
			serialPort.writeData(String.format(CMD_FS_ARG, FileSystemFunctionEnum.FORMAT.getCommand()).getBytes());
			String answer = readData();
			long initTime = System.currentTimeMillis();
			long currentTime = initTime;
			
			// Reads are accumulated every 100 ms until the answer holds OK or matches an error, or
			// the deadline passes. Progress is elapsed time over the timeout: 3000 ms of a 30000
			// ms timeout reports 10. A timeout of zero or less never enters the loop, so the
			// division is never reached.
			while ((answer == null || (!answer.contains(ANSWER_OK) && !Pattern.matches(PATTERN_ERROR, answer)))
					&& endTime > currentTime) {
				// Try to read again.
				Thread.sleep(100);
				String inc = readData();
				if (answer == null)
					answer = inc;
				else if (inc != null)
					answer += inc;
				
				currentTime = System.currentTimeMillis();
				if (listener != null) {
					listener.updateFormatProgress((int)((currentTime - initTime)*100/timeout));
				}
			}
			// If neither OK nor an error code arrived by the deadline, it is reported as a read
			// timeout.
			if (answer == null || (!answer.contains(ANSWER_OK)
					&& !Pattern.matches(PATTERN_ERROR, answer))) {
				errorMessage = ERROR_READ_TIMEOUT;
				if (listener != null)
					listener.formatFailed(errorMessage);
				return false;
			}

			// Parse the result.
			if (Pattern.matches(PATTERN_ERROR, answer)) {
				errorMessage = getErrorMessage(ERROR_FORMAT, answer);
				if (listener != null)
					listener.formatFailed(errorMessage);
				return false;
			}

		} catch (IOException e) {
			errorMessage = e.getMessage();
			if (listener != null)
				listener.formatFailed(errorMessage);
			return false;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			errorMessage = getErrorMessage(ERROR_FORMAT, null);
			if (listener != null)
				listener.formatFailed(errorMessage);
			return false;
		}
		
		if (listener != null) {
			listener.updateFormatProgress(100);
			listener.formatFinished();
		}
		return true;
	}
	
	/**
	 * Retrieves the XBee firmware version.
	 * 
	 * @return The firmware version of the XBee, {@code null} if there was an
	 *         error during the operation.
	 */
	public String getFirmwareVersion() {
		if (!checkATCMDMode())
			return null;

		try {
			// Write the command.
			serialPort.writeData(CMD_FW_VERSION.getBytes());
			// Read the answer.
			String answer = readData();
			if (answer == null) {
				errorMessage = ERROR_READ_TIMEOUT;
				return null;
			}

			// Parse the result.
			if (!Pattern.matches(PATTERN_ERROR, answer))
				return answer.trim();

			errorMessage = getErrorMessage(ERROR_INFO, answer);
			return null;
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return null;
		}
	}
	
	/**
	 * Retrieves the XBee hardware version.
	 * 
	 * @return The hardware version of the XBee, {@code null} if there was an
	 *         error during the operation.
	 */
	public String getHardwareVersion() {
		if (!checkATCMDMode())
			return null;

		try {
			// Write the command.
			serialPort.writeData(CMD_HW_VERSION.getBytes());
			// Read the answer.
			String answer = readData();
			if (answer == null) {
				errorMessage = ERROR_READ_TIMEOUT;
				return null;
			}

			// Parse the result.
			if (!Pattern.matches(PATTERN_ERROR, answer))
				return answer.trim();

			errorMessage = getErrorMessage(ERROR_INFO, answer);
			return null;
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return null;
		}
	}
	
	/**
	 * Retrieves the XBee software compatibility code or number.
	 * 
	 * @return The software compatibility code or number of the XBee,
	 *         {@code null} if there was an error during the operation.
	 */
	public String getSoftwareCompatibility() {
		if (!checkATCMDMode())
			return null;

		try {
			// Write the command.
			serialPort.writeData(CMD_SW_COMPATIBILITY.getBytes());
			// Read the answer.
			String answer = readData();
			if (answer == null) {
				errorMessage = ERROR_READ_TIMEOUT;
				return null;
			}

			// Parse the result.
			if (!Pattern.matches(PATTERN_ERROR, answer))
				return answer.trim();

			errorMessage = getErrorMessage(ERROR_INFO, answer);
			return null;
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return null;
		}
	}
	
	private void notifyTransferProgress(IFileSystemListener listener,
			SerialFileTransferSession.State initState, YmodemSession session, boolean sending) {
		SerialFileTransferSession.State currentState = initState;
		boolean transfering = false;
		boolean finished = false;
		int lastProgress = -1;
		while (!finished) {
			// The listener hears about every state change seen at this 50 ms poll. States passed
			// through between two polls are not reported.
			if (session.getState() != currentState) {
				currentState = session.getState();
				if (listener != null)
					listener.stateChanged(currentState);
				switch (currentState) {
				case TRANSFER:
					transfering = true;
					if (listener != null)
						listener.transferStarted(sending);
					break;
				case ABORT:
					if (listener != null)
						listener.transferFailed(session.getCurrentStatus());
					finished = true;
					break;
				case END:
					if (listener != null) {
						listener.updateProgress(100);
						listener.transferFinished();
					}
					finished = true;
					break;
				default:
					break;
				}
			}
			if (finished)
				break;
			if (listener != null && transfering) {
				int progress = (int) session.getPercentComplete();
				// Progress is reported only when it increases, so the listener never sees repeats
				// or a step backwards.
				if (progress > lastProgress) {
					lastProgress = progress;
					listener.updateProgress(lastProgress);
				}
			}
			// While the listener stays cancelled, the cancel request is repeated on every poll
			// until the session reports ABORT or END. The sender takes precedence over the
			// receiver.
			if (listener != null && listener.isCanceled()) {
				listener.subTask(TEXT_CANCELLING_TRANSFER);
				if (sender != null)
					sender.cancelTransfer(false);
				else if (receiver != null)
					receiver.cancelTransfer(false);
			}
			
			// The 50 ms sleep between polls keeps progress updates frequent without a busy loop.
			try { Thread.sleep(50); } catch (InterruptedException e) { }
		}
	}
	
	/**
	 * Returns the error message with the corresponding details.
	 * 
	 * @param baseMessage String containing the base error message.
	 * @param answer String containing the error details.
	 * 
	 * @return String containing the formatted error description.
	 */
	private String getErrorMessage(String baseMessage, String answer) {
		// The result always ends with a period. It has the code and details only when the answer
		// matches PATTERN_ERROR. For example, ERROR_RM with "ENOENT no such file\r" becomes "Error
		// removing element 'x': ENOENT no such file.". A null or non-matching answer gives just
		// the base message plus ".".
		String errorMessage = baseMessage;
		if (answer != null) {
			Pattern p = Pattern.compile(PATTERN_ERROR);
			Matcher m = p.matcher(answer);
			if (m.matches()) {
				errorMessage += ": " + m.group(2); //$NON-NLS-1$
				if (m.group(3) != null)
					errorMessage += m.group(3);
			}
		}
		
		return errorMessage + "."; //$NON-NLS-1$
	}
	
	/**
	 * Returns whether or not the provided XBee device supports the File 
	 * System API.
	 * 
	 * @param device The XBee device to check.
	 * 
	 * @return {@code true} if the XBee supports File System API, {@code false}
	 *         otherwise.
	 */
	public static boolean supportsFS(XBeeDevice device) {
		return supportsFS(device, true);
	}
	
	/**
	 * Returns whether or not the provided XBee device supports the File 
	 * System API.
	 * 
	 * @param device The XBee device to check.
	 * @param readParams Whether or not to read parameter values from the XBee
	 *                   when they are not known yet.
	 * 
	 * @return {@code true} if the XBee supports File System API, {@code false}
	 *         otherwise.
	 */
	public static boolean supportsFS(XBeeDevice device, boolean readParams) {
		HardwareVersion hv = device.getHardwareVersion();
		String fv = device.getFirmwareVersion();
		XBeeProtocol p = device.getXBeeProtocol();
		// Device parameters are read only when something is missing and readParams is set. A
		// failed read is printed and ignored. The protocol is not read again, so a still unknown
		// protocol ends in false below.
		if (readParams && (hv == null || fv == null || p == null)) {
			try {
				device.initializeParameters();
			} catch (XBeeException e) {
				e.printStackTrace();
			}
			hv = device.getHardwareVersion();
			fv = device.getFirmwareVersion();
		}
		// When the versions remain unknown, the device is treated as supporting the file system.
		if (hv == null || fv == null) {
			// Cannot determine if FS is suported on the XBee device, consider it is supported.
			return true;
		}
		
		int hvv = hv.getValue();
		// The firmware string is parsed as hexadecimal. For example, Zigbee "1009" gives 0x1009,
		// which passes the 0x1006 minimum.
		int fvv = Integer.parseInt(device.getFirmwareVersion(), 16);
		
		// Cellular firmware compares only its last two hex digits. For example, a version ending
		// in "0C" gives 0x0C, which passes the 0x0B minimum.
		if (p == XBeeProtocol.CELLULAR)
			fvv = Integer.parseInt(device.getFirmwareVersion().substring(device.getFirmwareVersion().length() - 2), 16);
		
		// The hardware check comes first, so a listed protocol and firmware still fail on unlisted
		// hardware.
		if (!SUPPORTED_HW.contains(hvv))
			return false;
		
		// A protocol missing from the table, or a null protocol, never supports the file system.
		if (MIN_FW_FS_SUPPORT.get(p) == null)
			return false;
		
		if (fvv >= MIN_FW_FS_SUPPORT.get(p))
			return true;
		
		return false;
	}
}
