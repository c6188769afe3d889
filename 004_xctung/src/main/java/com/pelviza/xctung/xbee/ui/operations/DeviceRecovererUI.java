package com.pelviza.xctung.xbee.ui.operations;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xctung.xbee.operations.DeviceRecoverer;

/**
 * This class represents an implementation of a recover operation for an XBee device, 
 * using the supported recovering methods, such as serial breaks, bootloader mode, etc.
 */
@SuppressWarnings("deprecation")
public class DeviceRecovererUI {

	// Variables.
	private DeviceRecoverer deviceRecoverer;
	
	/**
	 * Creates a new {@code DeviceRecovererUI} with the provided {@code XBeeDevice}.
	 * This constructor detects the recovering method to be used.
	 * 
	 * @param xbeeDevice The device to be recovered.
	 */
	public DeviceRecovererUI(XBeeDevice xbeeDevice) {
		// Every constructor builds its own handler, so dialog and progress state is never shared
		// between recoverer instances.
		deviceRecoverer = new DeviceRecoverer(xbeeDevice, new DeviceRecovererHandler());
	}

	/**
	 * Creates a new {@code DeviceRecovererUI} with the provided {@code XBeeDevice} and the 
	 * recovering method to be used.
	 * 
	 * @param xbeeDevice - The device to be recovered.
	 * @param recovererAction - The recovering action to be executed.
	 */
	public DeviceRecovererUI(XBeeDevice xbeeDevice, int recovererAction) {
		// recovererAction is passed through unchanged. Choosing and checking the action is left to
		// DeviceRecoverer.
		deviceRecoverer = new DeviceRecoverer(xbeeDevice, recovererAction, new DeviceRecovererHandler());
	}

	/**
	 * Creates a new {@code DeviceRecovererUI} with the provided {@code AbstractXBeeSerialPort}.
	 * This constructor detects the recovering method to be used.
	 * 
	 * @param xbeeSerialPort - The serial port where the device to be recovered is connected to.
	 */
	public DeviceRecovererUI(AbstractXBeeSerialPort xbeeSerialPort) {
		deviceRecoverer = new DeviceRecoverer(xbeeSerialPort, new DeviceRecovererHandler());
	}

	/**
	 * Creates a new {@code DeviceRecovererUI} with the provided {@code AbstractXBeeSerialPort} and the 
	 * recovering method to be used.
	 * 
	 * @param xbeeSerialPort - The serial port where the device to be recovered is connected to.
	 * @param recovererAction - The recovering action to be executed.
	 */
	public DeviceRecovererUI(AbstractXBeeSerialPort xbeeSerialPort, int recovererAction) {
		deviceRecoverer = new DeviceRecoverer(xbeeSerialPort, recovererAction, new DeviceRecovererHandler());
	}

	/**
	 * Creates a new {@code DeviceRecovererUI} with the provided {@code AbstractXBeeSerialPort} and the 
	 * recovering method to be used.
	 * 
	 * @param xbeeSerialPort - The serial port where the device to be recovered is connected to.
	 * @param recovererAction - The recovering action to be executed.
	 * @param xbeeSerialPortParameters - The serial port parameters for the new serial port to connect to. It could be {@code null}.
	 */
	public DeviceRecovererUI(AbstractXBeeSerialPort xbeeSerialPort, int recovererAction, XBeeSerialPortParameters xbeeSerialPortParameters) {
		// The parameters may be null, as documented, and are forwarded as given.
		deviceRecoverer = new DeviceRecoverer(xbeeSerialPort, recovererAction, xbeeSerialPortParameters, new DeviceRecovererHandler());
	}
	
	/**
	 * Creates a new {@code DeviceRecovererUI} with the provided name of the port to be used.
	 * This constructor detects the recovering method to be used.
	 * 
	 * @param xbeeSerialPortName - The name of the serial port.
	 */
	public DeviceRecovererUI(String xbeeSerialPortName) {
		// The port is given only by name here. Opening it is left to DeviceRecoverer.
		deviceRecoverer = new DeviceRecoverer(xbeeSerialPortName, new DeviceRecovererHandler());
	}

	/**
	 * Creates a new {@code DeviceRecovererUI} with the provided name of the port to be used and the 
	 * recovering method to be used.
	 * 
	 * @param xbeeSerialPortName - The name of the serial port.
	 * @param recovererAction - The recovering action to be executed.
	 */
	public DeviceRecovererUI(String xbeeSerialPortName, int recovererAction) {
		deviceRecoverer = new DeviceRecoverer(xbeeSerialPortName, recovererAction, new DeviceRecovererHandler());
	}

	/**
	 * Creates a new {@code DeviceRecovererUI} with the provided name of the port to be used and the 
	 * recovering method to be used.
	 * 
	 * @param xbeeSerialPortName - The name of the serial port.
	 * @param recovererAction - The recovering action to be executed.
	 * @param xbeeSerialPortParameters - The serial port parameters for the new serial port to connect to. It could be {@code null}.
	 */
	public DeviceRecovererUI(String xbeeSerialPortName, int recovererAction, XBeeSerialPortParameters xbeeSerialPortParameters) {
		deviceRecoverer = new DeviceRecoverer(xbeeSerialPortName, recovererAction, xbeeSerialPortParameters, new DeviceRecovererHandler());
	}
	
	/**
	 * Tries to recover the XBee device.
	 * 
	 * @return The status code of the recover operation.
	 */
	public int recoverDevice() {
		// All work runs on the single recoverer built in the constructor. Its handler runs dialogs
		// through syncExec, so this call may block while they are shown.
		return deviceRecoverer.recoverDevice();
	}

	/**
	 * Returns the error message obtained during the recovering process when
	 * the recovering operation failed.
	 * 
	 * @return The error message obtained during the process.
	 */
	public String getErrorMessage() {
		// This is meaningful only after recoverDevice has reported a failure.
		return deviceRecoverer.getErrorMessage();
	}

	/**
	 * Returns the new serial port parameters to open the port with the new baud rate
	 * in case there has been a baud rate change.
	 * 
	 * @return New serial port parameters.
	 * 
	 * @see #recoverDevice()
	 */
	public XBeeSerialPortParameters getNewSerialPortParameters() {
		// Read this after recoverDevice, since it reflects a baud rate change made during
		// recovery.
		return deviceRecoverer.getNewSerialPortParameters();
	}
}
