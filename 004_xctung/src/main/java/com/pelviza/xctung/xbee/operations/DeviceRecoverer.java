package com.pelviza.xctung.xbee.operations;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbee.models.SerialPortInterface;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.listeners.IPreferencesListener;
import com.pelviza.xctung.xbee.models.serial.Baudrate;
import com.pelviza.xctung.xbee.models.serial.DataBits;
import com.pelviza.xctung.xbee.models.serial.FlowControl;
import com.pelviza.xctung.xbee.models.port.Parity;
import com.pelviza.xctung.xbee.models.serial.StopBits;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;

/**
 * XBee device recovery.
 * 
 * <p>This class can be used to recover two types of problems. The first consist in 
 * recover a local device that has the Bootloader enabled. This is necessary because 
 * if the Bootloader is active, some operations with the device are no allowed.</p>
 * 
 * <p>The second possible recovery consist in recover a local device that has enabled
 * the Bypass/Passthrough AT or API commands (Programmable models only).</p>
 * 
 */
public class DeviceRecoverer {
	
	// Constants.
	/** 
	 * Operation mode: recover Bootloader.
	 */
	public static final int MODE_RECOVER = 0;
	
	/** 
	 * Operation mode: leave Bootloader.
	 */
	public static final int MODE_BOOTLOADER = 1;

	/** 
	 * Operation mode: leave Bypass.
	 */
	public static final int MODE_BYPASS = 2;
	
	/**
	 * Return code: device can be opened if the AT command mode is re-checked.
	 */
	public static final int RETURN_CODE_RECHECK_AT = 0;
	
	/**
	 * Return code: device can be opened if the API command mode is re-checked.
	 */
	public static final int RETURN_CODE_RECHECK_API = 1;
	
	/**
	 * Return code: device is in Bootloader mode.
	 */
	public static final int RETURN_CODE_BOOTLOADER_ACTIVE = 2;
	
	/**
	 * Return code: Bypass/Passthrough AT/API commands disabled successfully.
	 */
	public static final int RETURN_CODE_BYPASS_SET = 3;
	
	/**
	 * Return code: recover operation was canceled.
	 */
	public static final int RETURN_CODE_CANCELED = 4;
	
	/**
	 * Return code: error in the recover operation.
	 */
	public static final int RETURN_CODE_ERROR = 5;

	public static final String TITLE_FINISHING_RECOVERY = "Finishing module recovery";
	public static final String TASK_FINISHING_RECOVERY = "Finishing module recovery process...";
	
	/**
	 * Prompts are found with contains on the accumulated text, so they may span several reads.
	 */
	private static final String PROMPT_EMBER_BOOTLOADER = "BL >";
	private static final String PROMPT_PROGRAMMABLE_BOOTLOADER = "B-Bypass";
	
	public static final String TEXT_RESET_HEADLESS = "\r\n[ACTION_REQUIRED] Reset your radio module within next 10 seconds... ";
	public static final String RESULT_ERROR = "[ERROR]\r\n";
	public static final String RESULT_OK = "[OK]\r\n";

	private static final byte[] BYTE_ENTER = { 0x0D };
	
	// Time to wait for the accomplished reset. Reflects the amount of time from break on to break off.
	// New devices support short times and older devices need long times, these values are fixed.
	public static final int TIMEOUT_RESET_SHORT = 8000;
	/**
	 * 20000 + 1000 = 21000 ms, the 21 s figure in recoverDevice.
	 */
	public static final int TIMEOUT_RESET_LONG = 20000 + 1000;
	
	private XBeeDevice xbeeDevice;
	private AbstractXBeeSerialPort serialPort;
	
	private XBeeSerialPortParameters oldParameters;
	private XBeeSerialPortParameters newParameters;
	
	private IOperationProgressListener progressListener;
	private IPreferencesListener preferencesListener;
	
	private boolean wasConnected = false;
	private volatile boolean threadRunning = true;
	private boolean connectionRestored = false;
	private boolean recoverFinished = false;
	private String serialPortName;
	private String errorMessage = "";
	
	private int mode;
	private int readTimeout; // Original timeout.
	private volatile int returnCode;
	
	// Reset timeout. Reflects the amount of time from break on to break off.
	private int resetTimeout;
	
	private RecoverThread recoverThread;
	private BootloaderThread bootloaderThread;
	private BypassThread bypassThread;
	
	private PrintStream outStream = System.out;
	/**
	 * Headless runs send System.out here so the library's prints are discarded. outStream keeps
	 * the stream captured when this object was built and is restored before printing.
	 */
	private PrintStream nullStream = new PrintStream(new ByteArrayOutputStream());
	
	private Object waitForResetToStartLock =  new Object();
	private Object resetLock = new Object();
	
	private boolean wasReset = false;
	private boolean isResettable = true;
	private boolean resetProcessRunning = false;
	private boolean isBreakLineSet = false;
	private boolean wasNotified = false;
	private Thread breakThread = null;
	
	/**
	 * This map includes byte values used by the different XBee devices to indicate 
	 * that they support a particular baud rate.
	 */
	private static HashMap<Byte, Integer> baudRateMap = new HashMap<Byte, Integer>();
	static {
		// The first byte a device sends after reset selects the baud rate used to reopen it. Two
		// keys may map to the same rate. Keys here also decide AT or API at line 1149.
		baudRateMap.put((byte)0x4F, Baudrate.BD_38400.getValue());
		baudRateMap.put((byte)0xFE, Baudrate.BD_19200.getValue());
		baudRateMap.put((byte)0xF8, Baudrate.BD_9600.getValue());
		
		baudRateMap.put((byte)0x7E, Baudrate.BD_38400.getValue());
		baudRateMap.put((byte)0x63, Baudrate.BD_115200.getValue());
		
		baudRateMap.put((byte)0x80, Baudrate.BD_9600.getValue());
		baudRateMap.put((byte)0x2F, Baudrate.BD_57600.getValue());
	}
	
	/**
	 * Class constructor. Instantiates a new Device Recoverer with the selected 
	 * XBee device and progress listener.
	 * 
	 * @param xbeeDevice XBee device that needs the recovering process.
	 * @param progressListener Listener to monitor operation progress.
	 */
	public DeviceRecoverer(XBeeDevice xbeeDevice, IOperationProgressListener progressListener) {
		this(xbeeDevice, MODE_RECOVER, progressListener);
	}
	
	/**
	 * Class constructor. Instantiates a new Device Recoverer with the selected 
	 * XBee device, recovery mode and progress listener.
	 * 
	 * @param xbeeDevice XBee device that needs the recovering process.
	 * @param mode Operation mode.
	 * @param progressListener Listener to monitor operation progress.
	 */
	public DeviceRecoverer(XBeeDevice xbeeDevice, int mode, IOperationProgressListener progressListener) {
		this.xbeeDevice = xbeeDevice;
		this.mode = mode;
		this.progressListener = progressListener;
		
		preferencesListener = XBeeAddon.getPreferencesListener();
	}
	
	/**
	 * Class constructor. Instantiates a new Device Recoverer with the selected 
	 * serial port and progress listener.
	 * 
	 * @param serialPort Serial port of the device that needs the recovering process.
	 * @param progressListener Listener to monitor operation progress.
	 */
	public DeviceRecoverer(AbstractXBeeSerialPort serialPort, IOperationProgressListener progressListener) {
		this(serialPort, MODE_RECOVER, null, progressListener);
	}
	
	/**
	 * Class constructor. Instantiates a new Device Recoverer with the selected 
	 * serial port, recovery mode and progress listener.
	 * 
	 * @param serialPort Serial port of the device that needs the recovering process.
	 * @param mode Operation mode.
	 * @param progressListener Listener to monitor operation progress.
	 */
	public DeviceRecoverer(AbstractXBeeSerialPort serialPort, int mode, IOperationProgressListener progressListener) {
		this(serialPort, mode, null, progressListener);
	}
	
	/**
	 * Class constructor. Instantiates a new Device Recoverer with the selected 
	 * serial port, recovery mode, old serial port parameters and progress listener.
	 * 
	 * @param serialPort Serial port of the device that needs the recovering process.
	 * @param mode Operation mode.
	 * @param oldParameters Original serial port parameters to recover when operation finishes.
	 * @param progressListener Listener to monitor operation progress.
	 */
	public DeviceRecoverer(AbstractXBeeSerialPort serialPort, int mode, XBeeSerialPortParameters oldParameters, IOperationProgressListener progressListener) {
		this.serialPort = serialPort;
		this.mode = mode;
		this.oldParameters = oldParameters;
		this.progressListener = progressListener;
		
		preferencesListener = XBeeAddon.getPreferencesListener();
	}
	
	/**
	 * Class constructor. Instantiates a new Device Recoverer with the selected 
	 * serial port name and progress listener.
	 * 
	 * @param serialPortName Serial port name of the device that needs the recovering process.
	 * @param progressListener Listener to monitor operation progress.
	 */
	public DeviceRecoverer(String serialPortName, IOperationProgressListener progressListener) {
		this(serialPortName, MODE_RECOVER, null, progressListener);
	}
	
	/**
	 * Class constructor. Instantiates a new Device Recoverer with the selected 
	 * serial port name, recovery mode and progress listener.
	 * 
	 * @param serialPortName Serial port name of the device that needs the recovering process.
	 * @param mode Operation mode.
	 * @param progressListener Listener to monitor operation progress.
	 */
	public DeviceRecoverer(String serialPortName, int mode, IOperationProgressListener progressListener) {
		this(serialPortName, mode, null, progressListener);
	}
	
	/**
	 * Class constructor. Instantiates a new Device Recoverer with the selected 
	 * serial port name, recovery mode, old serial port parameters and progress 
	 * listener.
	 * 
	 * @param serialPortName Serial port name of the device that needs the recovering process.
	 * @param mode Operation mode.
	 * @param oldParameters Original serial port parameters to recover when operation finishes.
	 * @param progressListener Listener to monitor operation progress.
	 */
	public DeviceRecoverer(String serialPortName, int mode, XBeeSerialPortParameters oldParameters, IOperationProgressListener progressListener) {
		this.serialPortName = serialPortName;
		this.mode = mode;
		this.oldParameters = oldParameters;
		this.progressListener = progressListener;
		
		preferencesListener = XBeeAddon.getPreferencesListener();
	}
	
	/**
	 * Recovers the device according to the indicated mode and launches the 
	 * progress dialog to monitorize and finish the process.
	 * 
	 * @return Return code depending on the result of the operation.
	 * @see #finishRecovery()
	 * @see #RETURN_CODE_BOOTLOADER_ACTIVE
	 * @see #RETURN_CODE_BYPASS_SET
	 * @see #RETURN_CODE_CANCELED
	 * @see #RETURN_CODE_ERROR
	 * @see #RETURN_CODE_RECHECK_AT
	 * @see #RETURN_CODE_RECHECK_API
	 */
	public int recoverDevice() {
		clearErrorMessage();
		// -1 means the operation is still in progress. Every loop and wait below polls for it, so
		// it must not collide with a public return code.
		returnCode = -1;
		wasNotified = false;
		
		// Do not process if the device is remote.
		if (xbeeDevice != null && xbeeDevice.isRemote())
			return RETURN_CODE_CANCELED;
		
		// Do not process if XLR device.
		if (xbeeDevice != null && (xbeeDevice.getXBeeProtocol() == XBeeProtocol.XLR || xbeeDevice.getXBeeProtocol() == XBeeProtocol.XLR_DM))
			return RETURN_CODE_CANCELED;
		
		if (XBeeAddon.isHeadless())
			enablePrint(false);
		
		saveConnection();
		
		// Set parameters for Bootloader or Bypass modes.
		// Baudrate:		38400
		// Data bits:		8
		// Stop bits:		1
		// Parity:			None
		// Flow Control:	None
		newParameters = new XBeeSerialPortParameters(Baudrate.BD_38400.getValue(), DataBits.DATA_8.getValue(), 
				StopBits.SB_1.getValue(), Parity.NONE.getValue(), FlowControl.NONE.getValue());
		
		// Set serial port parameters.
		try {
			// With the D2XX interface the port is opened before its parameters are set; other
			// interfaces are configured first. restoreConnection mirrors this order.
			if (XBee.getDefaultInterface() == SerialPortInterface.JAVAFTD2XX) {
				serialPort.connect();
				serialPort.setPortParameters(newParameters);
			} else {
				serialPort.setPortParameters(newParameters);
				serialPort.connect(1);
			}
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			if (oldParameters != null) {
				// Try to restore original parameters.
				try { serialPort.setPortParameters(oldParameters); } catch(XBeeException dummy) { }
			}
			restoreConnection();
			if (XBeeAddon.isHeadless())
				enablePrint(true);
			return RETURN_CODE_ERROR;
		}
		
		// Get the serial port resettable status,
		// also verifying if it supports reset with Break.
		identifyDeviceResettable();
		// Check if it is destructive operation (21 s. timeout) or not (short 8 s. timeout).
		identifyResetTimeout();
		// Set read timeout to very low values so we can call readData/readDataBlocking invoking it one after the other.
		serialPort.setReadTimeout(10);
		
		switch(mode) {
			case MODE_BOOTLOADER:
				bootloaderThread = new BootloaderThread();
				bootloaderThread.start();
				break;
			case MODE_BYPASS:
				// Bypass is first tried synchronously. On success the code returns
				// RETURN_CODE_BYPASS_SET with no thread and no progress dialog; otherwise
				// BypassThread keeps retrying.
				if (preConfigureBypassMode()) {
					if (enterBypassMode()) {
						// If we were able to disable Bypass mode correctly then return.
						if (XBeeAddon.isHeadless())
							enablePrint(true);
						return returnCode;
					}
				}
				bypassThread = new BypassThread();
				bypassThread.start();
				break;
			default:
				recoverThread = new RecoverThread();
				recoverThread.start();
				break;
		}
		
		// The 10 s loop, polled every 200 ms, matches the time promised in TEXT_RESET_HEADLESS. If
		// no thread has finished by then, the call reports cancellation.
		if (XBeeAddon.isHeadless()) { // headless mode
			enablePrint(true);
			System.out.print(TEXT_RESET_HEADLESS);
			Long timeout = System.currentTimeMillis() + 10000;
			while (returnCode == -1 && timeout > System.currentTimeMillis()) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) { }
			}
			if (returnCode == -1) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) { }
			}
			if (returnCode == -1) {
				System.out.print(RESULT_ERROR);
				returnCode = RETURN_CODE_CANCELED;
			} else
				System.out.print(RESULT_OK);
		} else { // gui mode
			progressListener.startAction(this, 4);
			// The dialog is opened only if a thread has not already set a result.
			if (returnCode == -1)
				progressListener.startProgress(TITLE_FINISHING_RECOVERY, true);
		}
		// Since we don't know actual break status, reset is only allowed if thread is recover.
		if (supportsBreakReset() && recoverThread != null && wasReset() && !wasNotified) {
			synchronized (resetLock) {
				try {
					resetLock.wait(resetTimeout);
				} catch (InterruptedException e) { }
			}
		}
		return returnCode;
	}
	
	/**
	 * Finishes the recover operation and restores the serial port connection.
	 * 
	 * <p>This method must be called if the user interrupts the operation, for example by
	 * closing the progress dialog.</p>
	 */
	public void finishRecovery() {
		// Repeated calls are ignored. The threads get 5 s to finish on their own. After that they
		// are stopped through threadRunning and polled until they exit, and only then is the port
		// restored, so two threads never use it at once.
		if (recoverFinished)
			return;
		recoverFinished = true;
		progressListener.beginTask(TASK_FINISHING_RECOVERY, -1); // Unknown amount of work.
		Long timeout = System.currentTimeMillis() + 5000;
		while (returnCode == -1 && timeout > System.currentTimeMillis()) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) { }
		}
		if (returnCode == -1) {
			threadRunning = false;
			if (recoverThread != null) {
				while (recoverThread.isAlive()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) { }
				}
			}
			if (bootloaderThread != null) {
				while (bootloaderThread.isAlive()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) { }
				}
			}
			if (bypassThread != null) {
				while (bypassThread.isAlive()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) { }
				}
			}
			restoreConnection();
			returnCode = RETURN_CODE_CANCELED;
		}
		progressListener.finishProgress();
	}
	
	/**
	 * This waits for any previous break thread to release the line before starting a new one.
	 * sendBreak holds the break for resetTimeout ms unless stopResetWithBreakAsync turns it off
	 * early.
	 */
	private void startResetWithBreakAsync() {
		if (!isResettable())
			return;
		
		setWasReset(false);
		waitForBreakLineRestore();
		
		breakThread = new Thread() {
			public void run() {
				setBreakLine(true); // Mark that break line is being processed.
				serialPort.sendBreak(resetTimeout); // Execute blocking reset. Allows parameters change and only needs 1 Thread.
				setBreakLine(false); // Mark that break line was processed.
				if (isResetProcessRunning()) // Reset process is cancelled if status was not changed in another breakThread.
					setResetProcessRunning(false);
			};
		};
		if (!wasReset()) { // Prevents restart reset on exception and ensures that break line cannot be processed in both threads.
			setResetProcessRunning(true); // Ensures that thread execution will not be in collision with reset.
			breakThread.start(); // Starts the reset.
		}
	}
	
	/**
	 * This changes nothing unless a break thread is currently holding the line. Setting wasReset
	 * makes the thread loops skip their own break pulses from here on.
	 */
	private void stopResetWithBreakAsync() {
		if (!isBreakLineSet() || !isResettable() || !isResetProcessRunning())
			return; // No reset was executed.
		
		// Stop execution in order to normalize break status.
		setWasReset(true); // Marks for activation flags in event of exception.
		setResetProcessRunning(false); // Stops the reset.
		serialPort.setBreak(false); // Completes the reset set break to off.
		breakThread = null;
	}
	
	/**
	 * Checks if the XBee device connected to the serial port where the DeviceRecoverer is 
	 * operating supports reset of the module with Break. If an ongoing object exist, its 
	 * status is also marked.
	 */
	private void identifyDeviceResettable() {
		setResettable(true);
		
		// Check cases that don't support Break.
		if (xbeeDevice != null && xbeeDevice.isRemote()) {
			setResettable(false);
			return;
		}
		
		if (xbeeDevice != null && (xbeeDevice.getHardwareVersion().getValue() == HardwareVersionEnum.XB24_BXIX_XXX.getValue() ||
				xbeeDevice.getHardwareVersion().getValue() == HardwareVersionEnum.XBP24_BXIX_XXX.getValue() ||
				xbeeDevice.getHardwareVersion().getValue() == HardwareVersionEnum.XBP24B.getValue())) {
			setResettable(false);
			return;
		}
	}
	
	/**
	 * Checks if the XBee device connected to the serial port where the DeviceRecoverer is 
	 * operating is destructive operated in order to properly set the device timeout.
	 */
	private void identifyResetTimeout() {
		// TIMEOUT_RESET_LONG is used for devices that cannot be reset with Break or are given only
		// by port. Known resettable devices get the short timeout, except the XBee3 hardware
		// below.
		setDeviceResetTimeout(TIMEOUT_RESET_LONG); // default.
		if (!isResettable() || xbeeDevice == null)
			return;
		setDeviceResetTimeout(TIMEOUT_RESET_SHORT);
		
		byte[] bootloader = xbeeDevice.getBootloaderVersion();
		if ((xbeeDevice.getHardwareVersion().getValue() == HardwareVersionEnum.XBEE3_MICRO_SMT.getValue() || 
				xbeeDevice.getHardwareVersion().getValue() == HardwareVersionEnum.XBEE3_TH.getValue() ||
				xbeeDevice.getHardwareVersion().getValue() == HardwareVersionEnum.XBEE3_RESERVED.getValue()) &&
				bootloader != null) {
			// The long timeout applies when the bootloader comparison result is below 2.
			if (AbstractFirmwareUpdater.compareBootloaderVersions(AbstractFirmwareUpdater.DESTRUCTIVE_BOOTLOADER_VERSION,
					AbstractFirmwareUpdater.toBootloaderVersion(bootloader)) < 2) {
				setDeviceResetTimeout(TIMEOUT_RESET_LONG);
			}
		}
	}
	
	/**
	 * Returns the reset timeout for device reset with Break. Reflects the amount of time 
	 * from break on to break off. Calculated based on device protocol.
	 * 
	 * @return The timeout for reset with Break, in milliseconds.
	 */
	public int getDeviceResetTimeout() {
		return resetTimeout;
	}
	
	/**
	 * Sets the reset timeout for device reset with Break. Reflects the amount of time 
	 * from break on to break off. Calculated based on device protocol.
	 * 
	 * @param resetTimeout The timeout for the reset with Break, in milliseconds.
	 * 
	 * @see DeviceRecoverer#TIMEOUT_RESET_LONG
	 * @see DeviceRecoverer#TIMEOUT_RESET_SHORT
	 */
	public void setDeviceResetTimeout(int resetTimeout) {
		this.resetTimeout = resetTimeout;
	}
	
	/**
	 * Retrieves whether the module was reset or not.
	 * 
	 * @return True if reset, false otherwise.
	 * 
	 */
	public boolean wasReset() {
		return wasReset;
	}
	
	/**
	 * Sets the reset status. Only thread execution can set this flag.
	 * 
	 * @param wasReset True if it was reset, false otherwise.
	 */
	public void setWasReset(boolean wasReset) {
		this.wasReset = wasReset;
	}
	
	/**
	 * Retrieves whether the serial port is resettable or not.
	 * 
	 * @return True if resettable, false otherwise.
	 * @see #identifyDeviceResettable()
	 */
	public boolean isResettable() {
		return isResettable;
	}
	
	/**
	 * Sets whether device is resettable by reset with Break or not.
	 * 
	 * @param isResettable True to set as resettable, false otherwise.
	 */
	public void setResettable(boolean isResettable) {
		this.isResettable = isResettable;
	}
	
	/**
	 * Retrieves whether the reset with Break process is running or not.
	 * 
	 * @return True if the reset process is running, false otherwise.
	 */
	public boolean isResetProcessRunning() {
		return resetProcessRunning;
	}
	
	/**
	 * Sets the status of reset execution.
	 * 
	 * <p>When the reset process changes to running, {@link #waitForResetToStart()}
	 * is notified in case that method had been called before the change of status.</p>
	 * 
	 * @param resetProcessRunning True to specify that reset is running, false otherwise.
	 */
	public void setResetProcessRunning(boolean resetProcessRunning) {
		this.resetProcessRunning = resetProcessRunning;
		
		// Only a transition to running wakes the waiter. waitForResetToStart checks the flag
		// before waiting, so a notify sent earlier is not needed.
		if (this.resetProcessRunning && isResettable) {
			synchronized (waitForResetToStartLock) {
				waitForResetToStartLock.notify();				
			}
		}
	}

	/**
	 * Retrieves the status of the Break line.
	 * 
	 * @return True if the Break line is being processed, false otherwise.
	 */
	public boolean isBreakLineSet() {
		return isBreakLineSet;
	}

	/**
	 * Sets the status of the Break line.
	 * 
	 * @param isBreakLineSet True to specify that reset is processing the Break line, false otherwise.
	 */
	public void setBreakLine(boolean isBreakLineSet) {
		this.isBreakLineSet = isBreakLineSet;
	}
	
	/**
	 * Blocks until the ongoing reset sequence finishes.
	 */
	private void waitForBreakLineRestore() {
		while (isBreakLineSet()) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) { }
		}
	}
	
	/**
	 * Blocks the execution until the reset process starts.
	 * 
	 * <p>If any reset process has started prior to the call, this method
	 * will return immediately.</p>
	 */
	public void waitForResetToStart() {
		synchronized (waitForResetToStartLock) {
			try {
				// The loop re-checks the flag after each wake-up. An interrupt ends the wait even
				// if no reset has started.
				while (! isResetProcessRunning()) {
					waitForResetToStartLock.wait();
				}
			} catch (InterruptedException e) { }
		}
	}
	
	/**
	 * Saves the current serial port connection and configuration.
	 */
	private void saveConnection() {
		if (xbeeDevice != null) {
			if (xbeeDevice.isConnected()) {
				wasConnected = true;
				xbeeDevice.disconnect();
			}
			// The device is disconnected first so that this class has sole use of its port. The
			// cast requires the device to use a serial interface.
			serialPort = (AbstractXBeeSerialPort)xbeeDevice.getXBeeInterface();
			oldParameters = serialPort.getPortParameters();
		} else if (serialPort != null) {
			if (serialPort.isConnected()) {
				wasConnected = true;
				serialPort.disconnect();
			}
			oldParameters = serialPort.getPortParameters();
		} else {
			// Only a port name was given. The port is created at 38400, wasConnected stays false
			// and oldParameters stays unless passed in, so restoreConnection neither reconnects it
			// nor restores a prior state it never read.
			serialPort = (AbstractXBeeSerialPort)XBee.getPortInterface(serialPortName, Baudrate.BD_38400.getValue());
		}
		readTimeout = serialPort.getReadTimeout();
	}
	
	/**
	 * Restores the original serial port connection and configuration.
	 */
	private void restoreConnection() {
		// Many paths call this: every thread exit, error handling and finishRecovery. Only the
		// first call has any effect.
		if (connectionRestored)
			return;
		connectionRestored = true;
		
		// Restore original serial port configuration.
		try {
			if (XBee.getDefaultInterface() == SerialPortInterface.JAVAFTD2XX && !serialPort.isConnected()) {
				serialPort.connect();
			}
			serialPort.setReadTimeout(readTimeout);
			serialPort.setBreak(false); // Ensures that break line was properly restored.
			// The port is closed before the old parameters are reapplied, except on D2XX, where it
			// is closed afterwards, matching the open order in recoverDevice.
			if (XBee.getDefaultInterface() != SerialPortInterface.JAVAFTD2XX) {
				serialPort.disconnect();
			}
			if (oldParameters != null) {
				serialPort.setPortParameters(oldParameters);
			}
			if (XBee.getDefaultInterface() == SerialPortInterface.JAVAFTD2XX) {
				serialPort.disconnect();
			}
		} catch (XBeeException e) {
			e.printStackTrace();
		}
		
		// If an XBee device was given, connect it again and if there was any
		// mode problem detected, also run the specific AT or API command.
		if (xbeeDevice != null) {
			if (returnCode == RETURN_CODE_RECHECK_API) {
				// A separate port on the same name is opened with newParameters, which carry the
				// baud rate detected at line 1147. It writes a fixed frame and is always closed
				// before the device reconnects.
				AbstractXBeeSerialPort aux = (AbstractXBeeSerialPort)XBee.getPortInterface(serialPort.getPort(), newParameters);
				try {
					aux.connect();
					aux.writeData(HexUtils.hexStringToByteArray("7E00040801415065"));
				} catch (XBeeException e) {
				} catch (IOException e) {
				} finally {
					aux.disconnect();
				}
			}
			try {
				if (wasConnected)
					xbeeDevice.connect();
			} catch (XBeeException e) {
				e.printStackTrace();
			}
		} else if (serialPortName == null) {
			try {
				if (wasConnected)
					serialPort.connect();
			} catch (XBeeException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Changes the serial port baud rate.
	 * 
	 * @param baudrate The new baud rate.
	 * @throws XBeeException
	 */
	private void changeSerialPortBaudRate(int baudrate) throws XBeeException {
		XBeeSerialPortParameters params = serialPort.getPortParameters();
		// The rate is changed on the object returned by getPortParameters, which is then applied
		// back to the port.
		params.baudrate = baudrate;
		serialPort.setPortParameters(params);
	}
	
	/**
	 * Clears the saved error message.
	 */
	private void clearErrorMessage() {
		errorMessage = "";
	}
	
	/**
	 * Returns the saved error message.
	 * 
	 * @return The saved error message, empty string if not set.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * Returns the new serial port parameters for the selected mode.
	 * 
	 * @return The new serial port parameters for the selected mode.
	 * 
	 * @see #getSerialPort()
	 */
	public XBeeSerialPortParameters getNewSerialPortParameters() {
		return newParameters;
	}
	
	/**
	 * Enables or disables the system print.
	 * 
	 * @param enabled True to enable, false to disable.
	 */
	private void enablePrint(boolean enabled) {
		if (enabled) {
			System.out.flush();
			System.setOut(outStream);
		} else {
			nullStream.flush();
			System.setOut(nullStream);
		}
	}
	
	/**
	 * Returns the selected serial port. Its settings can be selected from
	 * the retrieved {@link XBeeSerialPortParameters} instance.
	 * 
	 * @return The selected serial port for the given mode.
	 * 
	 * @see #getNewSerialPortParameters()
	 */
	public AbstractXBeeSerialPort getSerialPort() {
		return serialPort;
	}
	
	/**
	 * Returns whether the mode supports reset with Break or not. If using preferences, restriction of the feature will be applied.
	 * 
	 * @return True if it supports reset with Break, false otherwise.
	 * 
	 * @see IPreferencesListener
	 */
	public boolean supportsBreakReset() {
		// Break reset requires a preferences listener, Windows, no programmable device and a mode
		// other than Bypass. Only then does the user preference decide.
		if (preferencesListener != null && XBeeAddon.isWindows() && 
				((xbeeDevice == null || !xbeeDevice.isProgrammable()) && 
						mode != MODE_BYPASS))
			return preferencesListener.getXBeeAutoResetPreference();
		else
			return false;
	}
	
	/**
	 * Performs all required configuration needed and checks to enter Bypass mode.
	 * 
	 * @return True if bypass mode can be used, false otherwise.
	 */
	private boolean preConfigureBypassMode() {
		serialPort.setReadTimeout(10); // Read timeout needs to be kept low.
		try {
			changeSerialPortBaudRate(Baudrate.BD_9600.getValue());
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			restoreConnection();
			returnCode = RETURN_CODE_ERROR;
			return false;
		}
		return true;
	}
	
	/**
	 * Attempts to leave Bypass mode.
	 * 
	 * @return true if Bypass mode was left properly, false if there are other reasons of mismatching/error.
	 */
	private boolean enterBypassMode() {
		returnCode = -1;
		int read = 0;
		String received = "";
		byte[] data = new byte[1024];
		try {
			// Three carriage returns are sent 50 ms apart.
			for (int i = 0; i < 3; i++) { // Send 3 ENTER.
				serialPort.writeData(BYTE_ENTER);
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) { }
			}
			// Break is asserted here only when no break thread owns the line and no reset has been
			// recorded.
			if (!isResetProcessRunning() && !wasReset())
				serialPort.setBreak(true); // Break to prevent normal operation.
			read = serialPort.readDataBlocking(data);
		} catch (IOException e ) {
			errorMessage = e.getMessage();
			restoreConnection();
			returnCode = RETURN_CODE_ERROR;
			return false;
		}
		// Non-zero bytes are added to received across reads until the prompt appears or a read
		// returns nothing within the short read timeout.
		while(read > 0) {
			for(int i = 0; i < read; i++)
				if (data[i] != 0)
					received += new String(new byte[]{data[i]});
			if (received.contains(PROMPT_PROGRAMMABLE_BOOTLOADER)) {
				stopResetWithBreakAsync();
				// Found Bypass therefore this mode is active.
				// Send character 'B' to exit from Bypass.
				try {
					serialPort.setBreak(false); // Break must be disabled before any write operation.
					serialPort.readDataBlocking(data); // Retrieve any remaining text.
					serialPort.writeData("B".getBytes());
					int retries = 5;
					// 'B' is resent every 100 ms, up to 5 more times, while CTS is not asserted.
					// The code carries on whether or not CTS comes up.
					while(!serialPort.isCTS() && retries > 0) {
						try {
							Thread.sleep(100); // Wait to ensure response was sent
						} catch (InterruptedException e) { }
						serialPort.writeData("B".getBytes());
						retries--;
					}
				} catch (IOException e ) {
					errorMessage = e.getMessage();
					restoreConnection();
					returnCode = RETURN_CODE_ERROR;
					return false;
				}
				serialPort.purge();
				restoreConnection();
				returnCode = RETURN_CODE_BYPASS_SET;
				return true;
			}
			read = 0;
			// Reads after the first one use a 256-byte buffer; the first used 1024.
			data = new byte[256];
			try {
				read = serialPort.readDataBlocking(data);
			} catch (IOException e) {
				errorMessage = e.getMessage();
				restoreConnection();
				returnCode = RETURN_CODE_ERROR;
				return false;
			}
		}
		// When no prompt is seen, returnCode stays -1, so BypassThread tries again.
		return false;
	}
	
	/**
	 * Bootloader recover thread-factored method.
	 */
	private class BootloaderThread extends Thread {
		
		@Override
		public void run() {
			returnCode = -1;
			serialPort.setRTS(false);
			
			if (supportsBreakReset()) {
				startResetWithBreakAsync();
			}

			int read = 0;
			byte[] data = new byte[256];
			// Method to recover Bootloader
			while(threadRunning) {
				// Set DTR and RST low (deassert) and set break.
				if (!isResetProcessRunning() && !wasReset()) {
					if (XBee.getDefaultInterface() != SerialPortInterface.JAVAFTD2XX) 
						serialPort.setDTR(true);
					serialPort.setRTS(false);
					serialPort.setBreak(true);
					
					try {
						Thread.sleep(750);
					} catch (InterruptedException e) { }
					
					serialPort.setBreak(false);
				}
				
				read = 0;
				data = new byte[256];
				
				// Send 'M' to enter Ember BL
				try {
					serialPort.writeData("M".getBytes());
					read = serialPort.readData(data, 1);
					if (! isResetProcessRunning()) {
						serialPort.setRTS(false);
						serialPort.setBreak(true);
					}
				} catch (IOException e ) {
					errorMessage = e.getMessage();
					restoreConnection();
					returnCode = RETURN_CODE_ERROR;
					break;
				}
				
				// Check if we have entered EBL.
				if (read > 0 && (data[0] == 0x55 || data[0] == 0x11)) {
					stopResetWithBreakAsync();
					// newParameters is updated here so the caller can read the settings through
					// getNewSerialPortParameters.
					newParameters.baudrate = Baudrate.BD_38400.getValue();
					newParameters.flowControl = FlowControl.HARDWARE.getValue();
					restoreConnection();
					returnCode = RETURN_CODE_BOOTLOADER_ACTIVE;
					break;
				}
				
				// If we cannot enter EBL, we might be in PBL so send ENTER.
				read = 0;
				data = new byte[256];
				
				// The ENTER probe runs at 115200. The rate is not switched while a break thread
				// holds the line.
				if (!isResetProcessRunning()) {
					try {
						changeSerialPortBaudRate(Baudrate.BD_115200.getValue());
					} catch (XBeeException e) {
						errorMessage = e.getMessage();
						restoreConnection();
						returnCode = RETURN_CODE_ERROR;
						break;
					}
				}
				
				try {
					if (!isResetProcessRunning()) {
						serialPort.setBreak(false);
					}
					
					serialPort.writeData(BYTE_ENTER); // Send ENTER.
					read = serialPort.readDataBlocking(data); // Check response.
					
					if (!isResetProcessRunning()) {
						// Restore set break/reset when data analysis is performed.
						serialPort.setRTS(false);
						serialPort.setBreak(true);
					}
				} catch (IOException e ) {
					errorMessage = e.getMessage();
					restoreConnection();
					returnCode = RETURN_CODE_ERROR;
					break;
				}
				
				String received = "";
				if (read > 0 && isResetProcessRunning()) {
					stopResetWithBreakAsync();
					
					// Resend ENTER to stabilize the communication.
					try {
						changeSerialPortBaudRate(Baudrate.BD_115200.getValue());
					} catch (XBeeException e) {
						errorMessage = e.getMessage();
						restoreConnection();
						returnCode = RETURN_CODE_ERROR;
						break;
					}
					
					for(int i = 0; i < 2; i++) {
						serialPort.purge();
						try {
							serialPort.writeData(BYTE_ENTER);
							read = serialPort.readDataBlocking(data);
						} catch (IOException e ) {
							errorMessage = e.getMessage();
							restoreConnection();
							returnCode = RETURN_CODE_ERROR;
							break;
						}
					}
					if (returnCode != -1)
						break;
				}
				while(read > 0) {
					for(int i = 0; i < read; i++)
						if (data[i] != 0)
							received += new String(new byte[]{data[i]});
					if (received.contains(PROMPT_EMBER_BOOTLOADER)) {
						serialPort.purge();
						restoreConnection();
						returnCode = RETURN_CODE_BOOTLOADER_ACTIVE;
						break;
					}
					read = 0;
					data = new byte[256];
					try {
						read = serialPort.readDataBlocking(data);
					} catch (IOException e) {
						errorMessage = e.getMessage();
						restoreConnection();
						returnCode = RETURN_CODE_ERROR;
						break;
					}
				}
				
				// The breaks inside the inner loops only leave those loops. This check exits the
				// main loop once any path has set a return code.
				if (returnCode != -1)
					break;
				
				// The rate goes back to 38400 so the next 'M' is sent at the rate the first probe
				// uses.
				if (!isResetProcessRunning()) {
					// Restore project original baudrate.
					try {
						changeSerialPortBaudRate(Baudrate.BD_38400.getValue());
					} catch (XBeeException e) {
						errorMessage = e.getMessage();
						restoreConnection();
						returnCode = RETURN_CODE_ERROR;
						break;
					}
				}
				
				// Check cancelation.
				if (progressListener != null && progressListener.isCanceled()) {
					restoreConnection();
					returnCode = RETURN_CODE_CANCELED;
					break;
				}
			}
			// finishAction is called on every exit path, including errors and cancellation.
			if (progressListener != null)
				progressListener.finishAction();
		}
		
	}
	
	/**
	 * Bypass recover thread-factored method.
	 */
	private class BypassThread extends Thread {
		
		@Override
		public void run() {
			if (supportsBreakReset())
				startResetWithBreakAsync();
			
			// This repeats the 9600 baud and 10 ms read timeout set up, because a synchronous
			// attempt may have changed them.
			preConfigureBypassMode();
			
			while(threadRunning) {
				// Set DTR and RST low (deassert) and set break.
				if (!isResetProcessRunning() && !wasReset()) {
					if (XBee.getDefaultInterface() != SerialPortInterface.JAVAFTD2XX) 
						serialPort.setDTR(true);
					serialPort.setRTS(false);
					serialPort.setBreak(true);

					try {
						// The Bypass loop pulses break for 600 ms.
						Thread.sleep(600);
					} catch (InterruptedException e) { }
					
					serialPort.setBreak(false);
				}
				
				enterBypassMode();
				if (returnCode != -1)
					break;
				
				// Check cancelation.
				if (progressListener != null && progressListener.isCanceled()) {
					restoreConnection();
					returnCode = RETURN_CODE_CANCELED;
					break;
				}
			}
			
			if (progressListener != null)
				progressListener.finishAction();
		}
		
	}
	
	/**
	 * Normal recover thread-factored method.
	 */
	private class RecoverThread extends Thread {
		
		@Override
		public void run() {
			returnCode = -1;
			serialPort.purge();
			
			if (supportsBreakReset())
				startResetWithBreakAsync();
			
			int read = 0;
			// Only data[0] of this buffer is examined.
			byte[] data = new byte[24];
			while(threadRunning) {
				read = 0;
				data = new byte[24];
				
				// Wait for data that might be from AT or API mode. The first byte
				// identifies the baud rate the device is using, so the device can
				// be reopened with those parameters.
				try {
					read = serialPort.readDataBlocking(data);
				} catch (IOException e) {
					errorMessage = e.getMessage();
					returnCode = RETURN_CODE_ERROR;
					restoreConnection();
					break;
				}
				if (read > 0) {
					boolean done = false;
					// The map keys are stored as Byte through explicit casts, so the autoboxed
					// data[0] matches them. Only the first byte received is examined; a byte that
					// is not in the map leaves the loop running.
					if (baudRateMap.containsKey(data[0])) {
						newParameters.baudrate = baudRateMap.get(data[0]);
						serialPort.purge();
						// The first three keys of baudRateMap (lines 149 to 151) mean the device
						// answered in AT mode; every other key means API mode. Keep this list in
						// step with the map, or a new key will be reported as API.
						if (data[0] == 0x4F || data[0] == (byte)0xFE || data[0] == (byte)0xF8)
							returnCode = RETURN_CODE_RECHECK_AT;
						else
							returnCode = RETURN_CODE_RECHECK_API;
						restoreConnection();
						done = true;
					} else {
						// An unrecognised byte after a reset clears wasReset, so the manual break
						// pulse at line 1166 resumes.
						if (wasReset())
							setWasReset(false);
					}
					
					if (done) {
						stopResetWithBreakAsync();
						break;
					}
				}

				// A 500 ms break pulse is used only while no break thread is holding the line.
				if (!isResetProcessRunning() && !wasReset()) {
					serialPort.purge();
					serialPort.setBreak(true);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) { }
					
					serialPort.setBreak(false);
				}
				
				// Check cancelation.
				if (progressListener != null && progressListener.isCanceled()) {
					restoreConnection();
					returnCode = RETURN_CODE_CANCELED;
					break;
				}
			}
			// See if there is a blocked process waiting for reset to finish, notify it.
			if (wasReset()) {
				synchronized (resetLock) {
					resetLock.notify();
					wasNotified = true;
				}
			}
			
			if (progressListener != null)
				progressListener.finishAction();
			
		}
		
	}

}
