/*
 * Stand-in for the serial settings of the TM terminal serial connector
 * (org.eclipse.tm.terminal.connector.serial), which no registry here serves. Only the members
 * the program calls are here.
 */
package org.eclipse.tm.terminal.connector.serial.connector;

import org.eclipse.tm.internal.terminal.provisional.api.ISettingsStore;

/**
 * Serial port settings of the terminal connector: port name and the numeric values of the serial
 * port parameters, as strings.
 */
@SuppressWarnings("restriction")
public class SerialSettings {

	// Constants.
	private static final String KEY_PORT = "SerialPort";
	private static final String KEY_BAUD_RATE = "BaudRate";
	private static final String KEY_DATA_BITS = "DataBits";
	private static final String KEY_STOP_BITS = "StopBits";
	private static final String KEY_PARITY = "Parity";
	private static final String KEY_FLOW_CONTROL = "FlowControl";

	// Variables.
	private String serialPort;
	private String baudRate = "9600";
	private String dataBits = "8";
	private String stopBits = "1";
	private String parity = "0";
	private String flowControl = "0";

	public void setSerialPort(String serialPort) {
		this.serialPort = serialPort;
	}

	public void setBaudRate(String baudRate) {
		this.baudRate = baudRate;
	}

	public void setDataBits(String dataBits) {
		this.dataBits = dataBits;
	}

	public void setStopBits(String stopBits) {
		this.stopBits = stopBits;
	}

	public void setParity(String parity) {
		this.parity = parity;
	}

	public void setFlowControl(String flowControl) {
		this.flowControl = flowControl;
	}

	public String getSerialPort() {
		return serialPort;
	}

	/**
	 * Returns the numeric settings in the order of the serial port parameters: baud rate, data
	 * bits, stop bits, parity and flow control.
	 * 
	 * @return The numeric settings.
	 */
	public int[] getParameters() {
		return new int[] {Integer.parseInt(baudRate), Integer.parseInt(dataBits), Integer.parseInt(stopBits),
				Integer.parseInt(parity), Integer.parseInt(flowControl)};
	}

	/**
	 * Writes these settings to the given store.
	 * 
	 * @param store The settings store.
	 */
	public void save(ISettingsStore store) {
		store.put(KEY_PORT, serialPort);
		store.put(KEY_BAUD_RATE, baudRate);
		store.put(KEY_DATA_BITS, dataBits);
		store.put(KEY_STOP_BITS, stopBits);
		store.put(KEY_PARITY, parity);
		store.put(KEY_FLOW_CONTROL, flowControl);
	}

	/**
	 * Reads these settings from the given store.
	 * 
	 * @param store The settings store.
	 */
	public void load(ISettingsStore store) {
		serialPort = store.get(KEY_PORT, serialPort);
		baudRate = store.get(KEY_BAUD_RATE, baudRate);
		dataBits = store.get(KEY_DATA_BITS, dataBits);
		stopBits = store.get(KEY_STOP_BITS, stopBits);
		parity = store.get(KEY_PARITY, parity);
		flowControl = store.get(KEY_FLOW_CONTROL, flowControl);
	}
}
