package com.pelviza.xbee;

import java.io.IOException;

/**
 * Serial port back end on the native serial library ({@code SERIALIO}),
 * the served jSerialComm package.
 */
public class XBeeSerialIOSerialPort extends AbstractXBeeSerialPort {

	/**
	 * Class constructor. Instantiates a new {@code XBeeSerialIOSerialPort}.
	 *
	 * @param port Port name.
	 * @param parameters Port parameters.
	 */
	public XBeeSerialIOSerialPort(String port, XBeeSerialPortParameters parameters) {
		super(port, parameters);
	}

	/**
	 * Class constructor. Instantiates a new {@code XBeeSerialIOSerialPort}
	 * with 8 data bits, 1 stop bit, no parity and no flow control.
	 *
	 * @param port Port name.
	 * @param baudrate Baud rate.
	 */
	public XBeeSerialIOSerialPort(String port, int baudrate) {
		super(port, baudrate);
	}

	/**
	 * Reads up to the buffer size, waiting up to the read timeout for the
	 * first byte.
	 *
	 * @param buffer Buffer to read into.
	 *
	 * @return The number of bytes read.
	 *
	 * @throws IOException if the port is not open.
	 */
	public int readData(byte[] buffer) throws IOException {
		return readData(buffer, buffer.length);
	}

	/**
	 * Waits until the written data has been sent.
	 */
	public void flush() {
		try {
			getOutputStream().flush();
		} catch (IOException | NullPointerException e) {
			// Nothing to flush on a closed port.
		}
	}
}
