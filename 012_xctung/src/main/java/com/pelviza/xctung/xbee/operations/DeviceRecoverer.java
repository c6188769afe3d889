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
import com.pelviza.xctung.xbee.models.serial.BaudRate;
import com.pelviza.xctung.xbee.models.serial.DataBits;
import com.pelviza.xctung.xbee.models.serial.FlowControl;
import com.pelviza.xctung.xbee.models.serial.Parity;
import com.pelviza.xctung.xbee.models.serial.StopBits;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;

/**
 * Puts a local XBee module that no longer answers normally back into a reachable state. It
 * reconfigures the port to 38400 8N1 without flow control and probes for an AT, API, bootloader or
 * bypass answer. The outcome is stored in returnCode. The probing runs on a worker thread chosen
 * by mode, and recoverDevice blocks for it only in headless mode or after a break reset.
 */
public class DeviceRecoverer {
	
	// Constant fields declaration.
	
	/** 
	 * Modes in which the device recoverer can be run:
	 *
	 *      - Recover mode: it detects whether the device is in API mode, or in BYPASS or in BOOTLOADER 
	 *                      mode and then recovers it.
	 *
	 *      - Bootloader mode: always accesses to BOOTLOADER mode and stays in it.
	 *      
	 *      - Bypass mode: always accesses to BYPASS mode and stays in it. 
	 */
	public static final int MODE_RECOVER = 0;
	public static final int MODE_BOOTLOADER = 1;
	public static final int MODE_BYPASS = 2;
	
	
	/**
	 * Values stored in returnCode. -1 means no worker has decided yet. The helper threads write
	 * the raw numbers 2, 4 and 5 for BOOTLOADER_ACTIVE, CANCELED and ERROR, so these values must
	 * stay as they are.
	 */
	public static final int RETURN_CODE_RECHECK_AT = 0x00;
	public static final int RETURN_CODE_RECHECK_API = 0x01;
	public static final int RETURN_CODE_BOOTLOADER_ACTIVE = 0x02;
	public static final int RETURN_CODE_BYPASS_SET = 0x03;
	public static final int RETURN_CODE_CANCELED = 0x04;
	public static final int RETURN_CODE_ERROR = 0x05;
	
	public static final String TITLE_FINISHING_RECOVERY = "Finishing module recovery";
	public static final String TASK_FINISHING_RECOVERY = "Finishing module recovery process...";

	/**
	 * The 10 seconds in this prompt match the 10000 ms wait in recoverDevice, so change both
	 * together.
	 */
	public static final String TEXT_RESET_HEADLESS = "\r\n[ACTION_REQUIRED] Reset your radio module within next 10 seconds... ";
	public static final String RESULT_ERROR = "[ERROR]\r\n";
	public static final String RESULT_OK = "[OK]\r\n";

	static final byte[] carriageReturn = {0x0D};
	
	/**
	 * Values in milliseconds. The short value applies to resettable devices. The long one is the
	 * default and also applies to XBee3 modules with an older bootloader. The chosen value is the
	 * break length passed to sendBreak and the longest wait in recoverDevice.
	 */
	public static final int TIMEOUT_RESET_SHORT = 8 * 1000;
	public static final int TIMEOUT_RESET_LONG = 21 * 1000;
	
	// Variables.
	private XBeeDevice xbeeDevice;
	/**
	 * Package-private so the helper thread classes can read and write it directly.
	 */
	AbstractXBeeSerialPort serialPort;
	
	private XBeeSerialPortParameters portParameters;
	XBeeSerialPortParameters newSerialPortParameters;
	
	IOperationProgressListener listener;
	private IPreferencesListener preferencesListener;
	
	private boolean wasConnected = false;
	
	/**
	 * Cleared by finishRecovery to stop the worker loops. Each loop checks it only at the top of a
	 * round, so the current round of reads still finishes.
	 */
	volatile boolean keepRunning = true;
	
	private boolean finalized = false;
	private boolean finishing = false;
	
	private String portName;
	
	String errorMessage = "";
	
	private int mode;
	
	volatile int returnCode;
	
	int resetTimeout;
	
	private RecoverThread recoverThread;
	private BootloaderThread bootloaderThread;
	private BypassThread bypassThread;
	
	/**
	 * Captured at construction, so redirectOutput(true) can restore the real stream even after
	 * silentOut has replaced it.
	 */
	private PrintStream originalOut = System.out;
	private PrintStream silentOut = new PrintStream(new ByteArrayOutputStream());
	
	/**
	 * Guards the hand-off between setResetProcessRunning and waitForResetToStart.
	 */
	private Object resetLock = new Object();
	/**
	 * recoverDevice waits on this after a break reset, for at most resetTimeout ms.
	 */
	Object waitLock = new Object();
	/**
	 * Flag to indicate if the devices has been reset. 
	 * It is a flag used for those devices in which the resetting is done by hand. 
	 */
	private boolean resetDone = false;
	
	/**
	 * Flag to indicate if the device is resettable. 
	 * The Resettable flag indicates that the reset process can be done automatically by sending UART BREAK.
	 * <p> Default is true. </p>
	 */
	private boolean resettable = true;

	/**
	 * True from the start of a break reset until completeBreakReset or the break thread ends it.
	 * While it is true, the probing loops leave the break line and baud rate alone.
	 */
	private boolean resetProcessRunning = false;
	
	/**
	 * Set by the break thread while sendBreak runs. A new break thread is only started once this
	 * is false again.
	 */
	private boolean breakLineSet = false;
	
	/**
	 * Reset to false at the start of every recoverDevice call. When true, recoverDevice skips the
	 * wait on waitLock.
	 */
	boolean skipWait = false;
	
	Thread breakThread = null;
	
	// Maps a received byte value to a baud rate.
	static HashMap<Byte, Integer> responseBaudRates;
	
	static {
		responseBaudRates = new HashMap<>();
		responseBaudRates.put((byte) 79, BaudRate.BD_38400.getValue());
		responseBaudRates.put((byte) -2, BaudRate.BD_19200.getValue());
		responseBaudRates.put((byte) -8, BaudRate.BD_9600.getValue());
		responseBaudRates.put((byte) 126, BaudRate.BD_38400.getValue());
		responseBaudRates.put((byte) 99, BaudRate.BD_115200.getValue());
		responseBaudRates.put((byte) -128, BaudRate.BD_9600.getValue());
		responseBaudRates.put((byte) 47, BaudRate.BD_57600.getValue());
	}
	
	// Constructor.
	
	/**
	 * Creates a new instance of this class with the given device.
	 * 
	 * The recover mode will be used by default.
	 * 
	 * @param xbeeDevice The XBee device to recover.
	 * @param listener The operation progress listener.
	 * 
	 * @see IOperationProgressListener
	 */
	public DeviceRecoverer(XBeeDevice xbeeDevice, IOperationProgressListener listener) {
		this(xbeeDevice, MODE_RECOVER, listener);
	}

	/**
	 * Creates a new instance of this class with the given device with the given mode.
	 * 
	 * @param xbeeDevice The XBee device to recover.
	 * @param mode Mode used for the device recoverer. See 'MODE_RECOVER', 'MODE_BOOTLOADER'
	 *             and 'MODE_BYPASS' constants.
	 * @param listener The operation progress listener.
	 * 
	 * @see IOperationProgressListener
	 */
	public DeviceRecoverer(XBeeDevice xbeeDevice, int mode, IOperationProgressListener listener) {
		this.xbeeDevice = xbeeDevice;
		this.mode = mode;
		this.listener = listener;
		// Can be null, in which case supportsBreakReset always returns false.
		preferencesListener = XBeeAddon.getPreferencesListener();
	}
	
	/**
	 * Creates a new instance of this class with the given serial port.
	 * 
	 * The recover mode will be used by default.
	 * 
	 * @param serialPort The XBee serial port to recover.
	 * @param listener The operation progress listener.
	 * 
	 * @see IOperationProgressListener
	 */
	public DeviceRecoverer(AbstractXBeeSerialPort serialPort, IOperationProgressListener listener) {
		this(serialPort, MODE_RECOVER, null, listener);
	}
	
	/**
	 * Creates a new instance of this class with the given serial port.
	 * 
	 * @param serialPort The XBee serial port to recover.
	 * @param mode The mode used for the recoverer. See 'MODE_RECOVER', 'MODE_BOOTLOADER'
	 *             and 'MODE_BYPASS' constants.
	 * @param listener The operation progress listener.
	 * 
	 * @see IOperationProgressListener
	 */
	public DeviceRecoverer(AbstractXBeeSerialPort serialPort, int mode, IOperationProgressListener listener) {
		this(serialPort, mode, null, listener);
	}
	
	/**
	 * Creates a new instance of this class with the given serial port with the
	 * given mode and the given port parameters.
	 * 
	 * @param serialPort The XBee serial port to recover.
	 * @param mode The mode used for the recoverer. See 'MODE_RECOVER', 'MODE_BOOTLOADER'
	 *             and 'MODE_BYPASS' constants.
	 * @param portParameters Serial port parameters.
	 * @param listener The operation progress listener.
	 * 
	 * @see IOperationProgressListener
	 */
	public DeviceRecoverer(AbstractXBeeSerialPort serialPort, int mode, 
			XBeeSerialPortParameters portParameters, IOperationProgressListener listener) {
		this.serialPort = serialPort;
		this.mode = mode;
		this.portParameters = portParameters;
		this.listener = listener;
		preferencesListener = XBeeAddon.getPreferencesListener();
	}
	
	/**
	 * Creates a new instance of this class with the given port name.
	 * 
	 * The recover mode will be used by default.
	 * 
	 * @param portName The communication port name.
	 * @param listener The operation progress listener.
	 * 
	 * @see IOperationProgressListener
	 */
	public DeviceRecoverer(String portName, IOperationProgressListener listener) {
		this(portName, MODE_RECOVER, null, listener);
	}
	
	/**
	 * Creates a new instance of this class with the given port name.
	 * 
	 * @param portName The communication port name.
	 * @param mode The mode used for the recoverer. See 'MODE_RECOVER', 'MODE_BOOTLOADER'
	 *             and 'MODE_BYPASS' constants.
	 * @param listener The operation progress listener.
	 * 
	 * @see IOperationProgressListener
	 */
	public DeviceRecoverer(String portName, int mode, IOperationProgressListener listener) {
		this(portName, mode, null, listener);
	}
	
	/**
	 * Creates a new instance of this class with the given communication port.
	 * 
	 * @param portName The communication port name where the device is connected.
	 * @param mode The mode used for the recoverer. See 'MODE_RECOVER', 'MODE_BOOTLOADER'
	 *             and 'MODE_BYPASS' constants.
	 * @param portParameters Serial port parameters to restore once the recovery finishes, 
	 *                       or null to leave them unchanged.
	 * @param listener The operation progress listener.
	 * 
	 * @see IOperationProgressListener
	 */
	public DeviceRecoverer(String portName, int mode, 
			XBeeSerialPortParameters portParameters, IOperationProgressListener listener) {
		this.portName = portName;
		this.mode = mode;
		this.portParameters = portParameters;
		this.listener = listener;
		preferencesListener = XBeeAddon.getPreferencesListener();
	}
	
	
	// Methods.
	
	public int recoverDevice() {
		// Starts recovery in the configured mode and returns a RETURN_CODE_* value. It returns -1
		// when the worker has not decided yet, which can happen in interactive mode without a
		// break-reset wait. Remote and XLR devices are never touched and give
		// RETURN_CODE_CANCELED.
		errorMessage = "";
		// -1 marks "no result yet". The polling loops here and in finishRecovery wait for it to
		// change.
		returnCode = -1;
		skipWait = false;
		// Check whether the device is remote.
		if (xbeeDevice != null && xbeeDevice.isRemote()) {
			return RETURN_CODE_CANCELED;
		}
		
		// Check whether the device is XLR.
		if (xbeeDevice != null && (xbeeDevice.getXBeeProtocol() == XBeeProtocol.XLR 
				|| xbeeDevice.getXBeeProtocol() == XBeeProtocol.XLR_DM)) {
			return RETURN_CODE_CANCELED;
		}
		
		// Library output is silenced until the worker is started, so only the reset prompt and the
		// result reach the console.
		if (XBeeAddon.isHeadless()) {
			// Redirect output.
			redirectOutput(false);
		}
		
		// Extract the serialport and save the current port configuration.
		if (xbeeDevice != null) {
			// Disconnecting frees the port for raw access. wasConnected lets restorePort reconnect
			// it afterwards.
			if (xbeeDevice.isConnected()) {
				wasConnected = true;
				xbeeDevice.disconnect();
			}
			serialPort = (AbstractXBeeSerialPort) xbeeDevice.getXBeeInterface();
			portParameters = serialPort.getPortParameters();
		} else if (serialPort != null) {
			if (serialPort.isConnected()) {
				wasConnected = true;
				serialPort.disconnect();
			}
			portParameters = serialPort.getPortParameters();
		} else {
			// With only a port name there are no earlier settings to read. portParameters stays as
			// passed to the constructor, and if that is null restorePort leaves the settings
			// unchanged.
			serialPort = (AbstractXBeeSerialPort) XBee.getPortInterface(portName, BaudRate.BD_38400.getValue());
		}
		
		// Probing always starts at 38400 8N1 without flow control. getNewSerialPortParameters
		// exposes this object, which is changed to hardware flow control when a bootloader
		// answers.
		newSerialPortParameters = new XBeeSerialPortParameters(BaudRate.BD_38400.getValue(), DataBits.DATA_8.getValue(), 
				StopBits.SB_1.getValue(),  Parity.NONE.getValue(), FlowControl.NONE.getValue());
		// Check if the port is in use and configure the port with the default parameters.
		try {
			// With the D2XX interface the port is opened before its parameters are set. Other
			// interfaces are configured first and opened afterwards. restorePort keeps the same
			// order.
			if (XBee.getDefaultInterface() == SerialPortInterface.JAVAFTD2XX) {
				serialPort.connect();
				serialPort.setPortParameters(newSerialPortParameters);
			} else {
				serialPort.setPortParameters(newSerialPortParameters);
				serialPort.connect(1);
			}
		} catch (XBeeException e) {
			// The port could not be configured, restore its parameters and cancel recovering.
			errorMessage = e.getMessage();
			// portParameters is null when only a port name and no parameters were given.
			if (portParameters != null) {
				try {
					serialPort.setPortParameters(portParameters);
				} catch(XBeeException e2) {}
			}
			restorePort();
			if (XBeeAddon.isHeadless())
				redirectOutput(true);
			return RETURN_CODE_ERROR;
		}
		
		// Recomputed on every call because an earlier run may have cleared it.
		setResettable(true);
		// Remote devices and some hardware versions do not support automatic reset.
		if ((xbeeDevice != null && xbeeDevice.isRemote())
				|| (xbeeDevice != null && 
				   (xbeeDevice.getHardwareVersion().getValue() == HardwareVersionEnum.XB24_BXIX_XXX.getValue()
					|| xbeeDevice.getHardwareVersion().getValue() == HardwareVersionEnum.XBP24_BXIX_XXX.getValue()
					|| xbeeDevice.getHardwareVersion().getValue() == HardwareVersionEnum.XBP24B.getValue()))) {
			// These hardware versions need a manual reset, so the long timeout applies.
			setResettable(false);
		}
		
		// The short timeout is used only for resettable, known devices. XBee3 variants keep the
		// long timeout when compareBootloaderVersions against DESTRUCTIVE_BOOTLOADER_VERSION
		// returns less than 2.
		setDeviceResetTimeout(TIMEOUT_RESET_LONG);
		if (isResettable() && xbeeDevice != null) {
			setDeviceResetTimeout(TIMEOUT_RESET_SHORT);
			byte[] bootloaderVersion = xbeeDevice.getBootloaderVersion();
			// Take a longer timeout in case the device has old bootloader.
			if ((xbeeDevice.getHardwareVersion().getValue() == HardwareVersionEnum.XBEE3_MICRO_SMT.getValue()
					|| xbeeDevice.getHardwareVersion().getValue() == HardwareVersionEnum.XBEE3_TH.getValue()
					|| xbeeDevice.getHardwareVersion().getValue() == HardwareVersionEnum.XBEE3_RESERVED.getValue())
					&& bootloaderVersion != null && AbstractFirmwareUpdater.compareBootloaderVersions(
							AbstractFirmwareUpdater.DESTRUCTIVE_BOOTLOADER_VERSION, bootloaderVersion) < 2) {
				setDeviceResetTimeout(TIMEOUT_RESET_LONG);
			}
		}
		
		// A short read timeout lets probing reads return when the module stays silent. restorePort
		// sets it back to 0.
		serialPort.setReadTimeout(10);
		
		switch (mode) {
		case MODE_BOOTLOADER:
			// Start bootloader recovering.
			bootloaderThread = new BootloaderThread(this);
			bootloaderThread.start();
			break;
		// Bypass mode first probes once on this thread at 9600. A detected bypass is returned
		// directly without starting a worker.
		case MODE_BYPASS:
			// Set the port speed to 9600.
			if (switchTo9600()) {
				// Detect Bypass.
				if (detectBypass()) {
					if (XBeeAddon.isHeadless())
						redirectOutput(true);
					return returnCode;
				}
			}

			// Start Bypass recover process.
			bypassThread = new BypassThread(this);
			bypassThread.start();
			break;
		default:
			// Start module recovery.
			recoverThread = new RecoverThread();
			recoverThread.start();
			break;
		}
		
		// In headless mode this polls every 200 ms for up to 10 s. If there is still no result
		// after a further 1 s, it is reported as RETURN_CODE_CANCELED.
		if (XBeeAddon.isHeadless()) {
			// Restore output.
			redirectOutput(true);
			
			System.out.print(TEXT_RESET_HEADLESS);
			
			Long time = System.currentTimeMillis() + 10000;
			// Wait for the recovery thread to set a result.
			while (returnCode == -1 && time > System.currentTimeMillis()) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {}
			}
			
			if (returnCode == -1) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {}
			}
			if (returnCode == -1) {
				System.out.print(RESULT_ERROR);
				returnCode = RETURN_CODE_CANCELED;
			} else {
				System.out.print(RESULT_OK);
			}
		} else {
			listener.startAction(this, RETURN_CODE_CANCELED);
			if (returnCode == -1)
				listener.startProgress(TITLE_FINISHING_RECOVERY, true);
		}
		
		// Only recover mode blocks here, and only after a break reset has completed, for at most
		// resetTimeout ms.
		if (supportsBreakReset() && recoverThread != null && wasReset() 
				&& !skipWait) {
			synchronized (waitLock) {
				try {
					waitLock.wait(resetTimeout);
				} catch (InterruptedException e1) {}
			}
		}
		
		// Can still be -1 in interactive mode. finishRecovery then waits for a result or forces
		// one.
		return returnCode;
	}

	/**
	 * Waits up to 5 s for a worker result. If none arrives, it clears keepRunning, waits for every
	 * worker to exit, restores the port and reports RETURN_CODE_CANCELED. A second call returns at
	 * once.
	 */
	public void finishRecovery() {
		if (finishing)
			return;
		finishing = true;
		listener.beginTask(TASK_FINISHING_RECOVERY, -1);
		Long time = System.currentTimeMillis() + 5000;
		while (returnCode == -1 && time > System.currentTimeMillis()) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {}
		}
		
		// If other thread is still waiting for the response try to leave properly.
		if (returnCode == -1) {
			// The workers see this flag only at the top of their loops, so the waits below last
			// until the current round of reads ends.
			keepRunning = false;
			
			// Wait for the threads to end and after that force the closing of ports.
			if (recoverThread != null) {
				while (recoverThread.isAlive()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {}
				}
			}
			if (bootloaderThread != null) {
				while (bootloaderThread.isAlive()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {}
				}
			}
			if (bypassThread != null) {
				while (bypassThread.isAlive()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {}
				}
			}
			
			// restore port settings.
			restorePort();
			returnCode = RETURN_CODE_CANCELED;
		}
		
		listener.finishProgress();
	}
	
	
	/**
	 * Ends a break reset early: marks the device as reset and releases the break line. It acts
	 * only while a break thread holds the line, the device is resettable and a reset process is
	 * running.
	 */
	final void completeBreakReset() {
		if (isBreakLineSet() && isResettable() && isResetProcessRunning()) {
			setWasReset(true);
			setResetProcessRunning(false);
			serialPort.setBreak(false);
			breakThread = null;
		}
	}

	public int getDeviceResetTimeout() {
		return resetTimeout;
	}

	public void setDeviceResetTimeout(int resetTimeout) {
		this.resetTimeout = resetTimeout;
	}

	/**
	 * Returns whether the device has been reset.
	 * 
	 * <p> It is used from the Updater in case the device has been reset by other means. </p>
	 * @return resetDone whether the module has been reset or not.
	 */
	public boolean wasReset() {
		return resetDone;
	}

	/**
	 * Sets whether the device has been reset.
	 * 
	 * <p> It is used from the Updater in case the device has been reset by other means. </p>
	 * @param resetDone whether the module has been reset or not.
	 */
	public void setWasReset(boolean resetDone) {
		this.resetDone = resetDone;
	}

	/**
	 * Returns whether this device is resettable.
	 * 
	 * <p> Allows or disallows the libraries to do the reset of the device automatically. </p>
	 * <p> If it is NOT resettable the user will have to reset the device manually. </p>
	 * @return The flag indicating if it is resettable automatically or not.
	 */
	public boolean isResettable() {
		return resettable;
	}

	/**
	 * Sets whether this device is resettable or not. 
	 * @param resettable the new value for the flag.
	 */
	public void setResettable(boolean resettable) {
		this.resettable = resettable;
	}
	
	public boolean isResetProcessRunning() {
		return resetProcessRunning;
	}
	
	public void setResetProcessRunning(boolean resetProcessRunning) {
		this.resetProcessRunning = resetProcessRunning;
		// Only the start of a reset on a resettable device wakes a waiter, and notify wakes just
		// one thread.
		if (this.resetProcessRunning && resettable) {
			// Wake up the threads waiting for the reset to start.
			synchronized (resetLock) {
				resetLock.notify();
			}
			return;
		}
	}
	
	public boolean isBreakLineSet() {
		return breakLineSet;
	}
	
	public void setBreakLine(boolean breakLine) {
		this.breakLineSet = breakLine;
	}
	
	/**
	 * Blocks until a reset process is running. An interrupt ends the wait early and the interrupt
	 * flag is not kept.
	 */
	public void waitForResetToStart() {
		synchronized (resetLock) {
			try {
				while (!isResetProcessRunning()) {
					resetLock.wait();
				}
			} catch (InterruptedException e) { }
		}
	}
	
	/**
	 * Returns the port to its original parameters and connection state. It runs once per instance,
	 * so later calls from other threads do nothing. D2XX ports stay open while parameters are set
	 * and are closed afterwards. Other interfaces are closed first.
	 */
	final void restorePort() {
		
		if (finalized)
			return;
		finalized = true;
		
		try {
			if (XBee.getDefaultInterface() == SerialPortInterface.JAVAFTD2XX && !serialPort.isConnected())
				serialPort.connect();
			serialPort.setReadTimeout(0);
			serialPort.setBreak(false);
			if (XBee.getDefaultInterface() != SerialPortInterface.JAVAFTD2XX)
				serialPort.disconnect();
			
			if (portParameters != null)
				serialPort.setPortParameters(portParameters);

			if (XBee.getDefaultInterface() == SerialPortInterface.JAVAFTD2XX)
				serialPort.disconnect();
		} catch (XBeeException e) {
			e.printStackTrace();
		}
		
		if (xbeeDevice != null) {
			// If the device answered in API mode, send it an API frame.
			if (returnCode == RETURN_CODE_RECHECK_API) {
				AbstractXBeeSerialPort portInterface = (AbstractXBeeSerialPort) XBee.getPortInterface(serialPort.getPort(), newSerialPortParameters);
				try {
					portInterface.connect();
					portInterface.writeData(HexUtils.hexStringToByteArray("7E00040801415065"));
				} catch (XBeeException e) {
				} catch (IOException e) {
				} finally {
					portInterface.disconnect();
				}
			}
			
			// Try to restore the connection of the xbee device
			try {
				if (wasConnected)
					xbeeDevice.connect();
			} catch (XBeeException e) {
				e.printStackTrace();
			}
		} else if (portName == null) { // Try to restore the connection of the serial port
			try {
				if (wasConnected)
					serialPort.connect();
			} catch (XBeeException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Changes only the baud rate and keeps the other current port settings.
	 */
	void setBaudRate(int value) throws XBeeException {
		XBeeSerialPortParameters portParameters = serialPort.getPortParameters();
		portParameters.baudrate = value;
		serialPort.setPortParameters(portParameters);
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public XBeeSerialPortParameters getNewSerialPortParameters() {
		return newSerialPortParameters;
	}
	
	/**
	 * restore=false swaps System.out for a stream that writes into an in-memory buffer, and
	 * restore=true puts the captured original back.
	 */
	private void redirectOutput(boolean restore) {
		if (restore) {
			System.out.flush();
			System.setOut(originalOut);
		} else {
			silentOut.flush();
			System.setOut(silentOut);
		}
	}
	
	/**
	 * Returns the serial port interface.
	 * 
	 * @return The port interface.
	 */
	public AbstractXBeeSerialPort getSerialPort() {
		return serialPort;
	}
	
	/**
	 * A break reset is possible only on Windows, with a preferences listener, outside bypass mode
	 * and for non-programmable devices. The user's auto-reset preference then decides.
	 */
	public boolean supportsBreakReset() {
		return (preferencesListener != null 
				&& XBeeAddon.isWindows() && (xbeeDevice == null || !xbeeDevice.isProgrammable())
				&& mode != DeviceRecoverer.
							MODE_BYPASS) ? preferencesListener.getXBeeAutoResetPreference() : false;
	}
	
	/**
	 * Switch the port speed to 9600.
	 * 
	 * @return True if port speed has been set to 9600, false otherwise.
	 */
	final boolean switchTo9600() {
		// On failure the port is restored and RETURN_CODE_ERROR is set before returning false.
		serialPort.setReadTimeout(10);
		try {
			setBaudRate(BaudRate.BD_9600.getValue());
		} catch (XBeeException e1) {
			errorMessage = e1.getMessage();
			restorePort();
			returnCode = RETURN_CODE_ERROR;
			return false;
		}
		return true;
	}
	
	/**
	 * Detects if the device is in Bypass mode.
	 * @return True if the device is in Bypass mode, false otherwise.
	 */
	final boolean detectBypass() {
		// Sends three CRs 50 ms apart, then reads until a read returns no data, looking for
		// "B-Bypass" with zero bytes dropped. On a match it answers "B" and resends it every 100
		// ms, up to 5 more times, until CTS is set. It then restores the port and sets
		// RETURN_CODE_BYPASS_SET. False means either no prompt (returnCode -1) or an I/O error
		// (RETURN_CODE_ERROR).
		returnCode = -1;
		byte[] rawData = new byte[1024];
		int bytesRead = 0;
		String stringResponse = "";
		
		try {
			for (int i = 0; i < 3; i++) {
				serialPort.writeData(carriageReturn);
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) { }
			}
			
			// The line is held in break during the read only when no reset is running and none has
			// happened.
			if (!isResetProcessRunning() && !wasReset())
				serialPort.setBreak(true);
			
			bytesRead = serialPort.readDataBlocking(rawData);
		} catch (IOException e) {
			errorMessage = e.getMessage();
			restorePort();
			returnCode = RETURN_CODE_ERROR;
			return false;
		}
		
		// The text builds up across reads, so a prompt split between two reads still matches.
		while (bytesRead > 0) {
			for (int i = 0; i < bytesRead; i++) {
				if (rawData[i] != 0)
					stringResponse += new String(new byte[]{rawData[i]});
			}
			if (stringResponse.contains("B-Bypass")) {
				// If it is being reset, complete the process.
				completeBreakReset();
				
				try {
					// Set to transparent mode.
					serialPort.setBreak(false);
					// Drops pending input after releasing break, before sending the answer.
					serialPort.readDataBlocking(rawData);
					serialPort.writeData("B".getBytes());
					int i = 5;
					while (!serialPort.isCTS() && i > 0) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {}
						serialPort.writeData("B".getBytes());
						i--;
					}
				} catch (IOException e1) {
					errorMessage = e1.getMessage();
					restorePort();
					returnCode = RETURN_CODE_ERROR;
					return false;
				}
				serialPort.purge();
				restorePort();
				returnCode = RETURN_CODE_BYPASS_SET;
				return true;
			}
			rawData = new byte[256];
			try {
				bytesRead = serialPort.readDataBlocking(rawData);
			} catch (IOException e1) {
				errorMessage = e1.getMessage();
				restorePort();
				returnCode = RETURN_CODE_ERROR;
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * Runs in three phases. First, up to 3 CR probes at 38400, where any answer means AT mode and,
	 * after a reset, an API frame is also tried. Second, an optional break reset. Third, up to 2
	 * rounds that send "M" for the bootloader and then CR at 115200 and 9600, looking for "BL >".
	 * Every path that sets a result restores the port first.
	 */
	class RecoverThread extends Thread {
		public void run() {
			returnCode = -1;
			
			// First check if scanning at 38400 already works.
			int tries = 0;
			int maxTries = 3;

			boolean recognized = false;
			while (!recognized && tries < maxTries) {
				tries++;
				byte[] rawData = new byte[100];
				int bytesRead = 0;
				
				try {
					// While a reset is pending or done, no CR is written, so the read only sees
					// what the module sends on its own.
					if (!wasReset() && !isResetProcessRunning())
						serialPort.writeData(carriageReturn);
					
					try {
						bytesRead = serialPort.readDataBlocking(rawData);
					} catch (IOException e) {
						if (returnCode != RETURN_CODE_CANCELED) {
							errorMessage = e.getMessage();
							restorePort();
							returnCode = RETURN_CODE_ERROR;
						}
						break;
					}
					
					// Any byte received at 38400 is taken as the module answering in AT mode.
					if (bytesRead > 0) {
						// If it is being reset, complete the process.
						completeBreakReset();
						
						restorePort();
						returnCode = RETURN_CODE_RECHECK_AT;
						break;
					} else if(wasReset()) {
						serialPort.purge();
						// Check whether the device answers an API frame.
						try {
							serialPort.writeData(HexUtils.hexStringToByteArray("7E00040801415065"));
							bytesRead = serialPort.readDataBlocking(rawData);
						} catch (IOException e) {
							if (returnCode != RETURN_CODE_CANCELED) {
								errorMessage = e.getMessage();
								restorePort();
								returnCode = RETURN_CODE_ERROR;
							}
							break;
						}
						
						// Byte 0 must be the 0x7E delimiter and byte 3, after two length bytes,
						// must be 0x88 or 0x8A. An empty read leaves zeros and falls through to AT
						// mode.
						if (rawData[0] == 0x7E && (rawData[3] == (byte) 0x88 || rawData[3] == (byte) 0x8A)) {
							// If it is being reset, complete the process.
							completeBreakReset();
							
							restorePort();
							returnCode = RETURN_CODE_RECHECK_API;
							break;
						}
						// Any other answer, including silence, still resolves to AT mode.
						completeBreakReset();
						
						serialPort.purge();
						restorePort();
						returnCode = RETURN_CODE_RECHECK_AT;
						break;
					}
					
					Thread.sleep(200);
				} catch (InterruptedException e) {
				} catch (IOException e) {
					if (returnCode != RETURN_CODE_CANCELED) {
						errorMessage = e.getMessage();
						restorePort();
						returnCode = RETURN_CODE_ERROR;
					}
				}
			}
			
			if (returnCode != -1)
				return;
			
			if (supportsBreakReset()) {
				if (isResettable()) {
					setWasReset(false);
					
					// Sleep until previous break reset is complete.
					while (isBreakLineSet()) {
						try {
							Thread.sleep(20);
						} catch (InterruptedException e2) { }
					}
					
					breakThread = new BreakThread(DeviceRecoverer.this);
					// Start the breaker thread only if the device was not reset yet.
					if (!wasReset()) {
						setResetProcessRunning(true);
						breakThread.start();
					}
				}
			}
			
			// Module didn't respond to RecheckAT, resent in transparent bypass mode.
			tries = 0;
			maxTries = 2;
			while ((keepRunning) && (tries < maxTries)) {
				tries++;
				byte[] rawData = new byte[100];
				int bytesRead = 0;
				String stringResponse = "";

				// Sending break will reset module into transparent mode we hope.
				if (!isResetProcessRunning() && !wasReset()) {
					// Set DTR high.
					if (XBee.getDefaultInterface() != SerialPortInterface.JAVAFTD2XX)
						serialPort.setDTR(true);
					// Break line.
					serialPort.setBreak(true);
					try {
						Thread.sleep(750);
					} catch (InterruptedException e) { }
					// Break line.
					serialPort.setBreak(false);
				}

				try {
					// Send M character to access the Bootloader.
					serialPort.writeData("M".getBytes());

					// If we are getting a bootloader response we can skip
					// reading a response on the break and get straight
					// into the bootloader.
					try {
						
						// One-byte read. 'U' or 0x11 in reply to "M" counts as a bootloader
						// answer.
						bytesRead = serialPort.readData(rawData, 1);
						
						if (!isResetProcessRunning()) {
							serialPort.setBreak(true);
						}
					} catch (IOException e) {
						if (returnCode != RETURN_CODE_CANCELED) {
							errorMessage = e.getMessage();
							restorePort();
							returnCode = RETURN_CODE_ERROR;
						}
						break;
					}
					
					if ((bytesRead > 0) && (rawData[0] == 'U' || rawData[0] == 0x11)) {
						// We can end up here in 2 ways: by 'wasReset' true 
						// (reset manually) or resetting though 'setBreak'. In any case, complete 
						// the process.
						completeBreakReset();
						
						// Switch to bootloader mode.
						newSerialPortParameters.baudrate = BaudRate.BD_38400.getValue();
						newSerialPortParameters.flowControl = FlowControl.HARDWARE.getValue();
						restorePort();
						returnCode = RETURN_CODE_BOOTLOADER_ACTIVE;
						break;
					}
					// Device did not take M for communication, send a carriage return to see
					// if the device was reset into transparent bypass mode.
					rawData = new byte[256];
					// The baud rate is switched only while no break reset is running.
					if (!isResetProcessRunning()) {
						try {
							setBaudRate(BaudRate.BD_115200.getValue());
						} catch (XBeeException e) {
							errorMessage = e.getMessage();
							restorePort();
							returnCode = RETURN_CODE_ERROR;
							break;
						}
					}

					try {
						// Send carriage return to see if we can get something.
						if (!isResetProcessRunning())
							serialPort.setBreak(false);
						serialPort.writeData(carriageReturn);
						bytesRead = serialPort.readDataBlocking(rawData);
						
						if (!isResetProcessRunning()) {
							serialPort.setBreak(true);
						}
					} catch (IOException e) {
						if (returnCode != RETURN_CODE_CANCELED) {
							errorMessage = e.getMessage();
							restorePort();
							returnCode = RETURN_CODE_ERROR;
						}
						break;
					}
					
					// After an answer at 115200, the port drops to 9600 and sends two CRs. Only
					// the last read is kept for the prompt search.
					if (bytesRead > 0) {
						// If it is being reset, complete the process.
						if (isResetProcessRunning())
							completeBreakReset();
						
						try {
							setBaudRate(BaudRate.BD_9600.getValue());
							
						} catch (XBeeException e) {
							errorMessage = e.getMessage();
							restorePort();
							returnCode = RETURN_CODE_ERROR;
							break;
						}
						for (int i = 0; i < 2; i++) {
							serialPort.purge();
							try {
								serialPort.writeData(carriageReturn);
								bytesRead = serialPort.readDataBlocking(rawData);
							} catch (IOException e) {
								errorMessage = e.getMessage();
								restorePort();
								returnCode = RETURN_CODE_ERROR;
								// This break leaves only the inner loop. The ERROR result is
								// caught by the returnCode check after the try block.
								break;
							}
						}
							
					}
					stringResponse = "";
					// Skip the zero bytes of the response.
					while (bytesRead > 0) {
						for (int i = 0; i < bytesRead; i++) {
							if (rawData[i] != 0)
								stringResponse += new String(new byte[]{rawData[i]});
						}
						if (stringResponse.contains("BL >")) {
							serialPort.purge();
							restorePort();
							returnCode = RETURN_CODE_BOOTLOADER_ACTIVE;
							return;
						}
						rawData = new byte[256];
						try {
							bytesRead = serialPort.readDataBlocking(rawData);
						} catch (IOException e) {
							errorMessage = e.getMessage();
							restorePort();
							returnCode = RETURN_CODE_ERROR;
							break;
						}
					}
				} catch (IOException e) {
					if (returnCode != RETURN_CODE_CANCELED) {
						errorMessage = e.getMessage();
						restorePort();
						returnCode = RETURN_CODE_ERROR;
					}
				}
				
				if (returnCode != -1)
					return;

				// A reset still in progress is completed here, and two CRs are then probed at
				// 115200.
				if (isResetProcessRunning()) {
					completeBreakReset();
					
					try {
						setBaudRate(BaudRate.BD_115200.getValue());
					} catch (XBeeException e1) {
						errorMessage = e1.getMessage();
						restorePort();
						returnCode = RETURN_CODE_ERROR;
						break;
					}
					int i = 0;
					while (i < 2) {
						serialPort.purge();
						try {
							serialPort.writeData(carriageReturn);
							bytesRead = serialPort.readDataBlocking(rawData);
							i++;
						} catch (IOException e) {
							errorMessage = e.getMessage();
							restorePort();
							returnCode = RETURN_CODE_ERROR;
							break;
						}
					}
				}
				stringResponse = "";
				// Skip the zero bytes of the response.
				while (bytesRead > 0) {
					for (int i = 0; i < bytesRead; i++) {
						if (rawData[i] != 0)
							stringResponse += new String(new byte[]{rawData[i]});
					}
					if (stringResponse.contains("BL >")) {
						serialPort.purge();
						restorePort();
						returnCode = RETURN_CODE_BOOTLOADER_ACTIVE;
						break;
					}
					
					rawData = new byte[256];
					try {
						bytesRead = serialPort.readDataBlocking(rawData);
					} catch (IOException e) {
						errorMessage = e.getMessage();
						restorePort();
						returnCode = RETURN_CODE_ERROR;
						break;
					}
				}

				if (returnCode != -1)
					return;
				
				// Back to 38400 for the next round, unless a break reset still runs.
				if (!isResetProcessRunning()) {
					try {
						setBaudRate(BaudRate.BD_38400.getValue());
					} catch (XBeeException e) {
						errorMessage = e.getMessage();
						restorePort();
						returnCode = RETURN_CODE_ERROR;
						break;
					}
				}
				
				// On a cancel request, restore the port and stop.
				if (listener != null && listener.isCanceled()) {
					restorePort();
					returnCode = RETURN_CODE_CANCELED;
					break;
				}
			}
			if (keepRunning && returnCode == -1) {
				restorePort();
				returnCode = RETURN_CODE_BOOTLOADER_ACTIVE;
			}
			if (listener != null)
				listener.finishAction();
		}
	}
}
