package com.pelviza.xbee;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.listeners.XBeeRawSendListener;

/**
 * Serial port a local device is connected through. The port is driven with
 * the served jSerialComm package; the back ends below differ only in the
 * driver name the program selects.
 */
public abstract class AbstractXBeeSerialPort implements XBeeInterface {

	// Constants.
	private static final int DEFAULT_READ_TIMEOUT = 100;
	private static final int LONG_BREAK_TIME = 2000;

	// Variables.
	private final String port;
	private XBeeSerialPortParameters parameters;
	private int readTimeout = DEFAULT_READ_TIMEOUT;
	private SerialPort serialPort;
	private InputStream inputStream;
	private OutputStream outputStream;
	private boolean dtr;
	private boolean rts;
	private boolean breakEnabled;

	/**
	 * Class constructor. Instantiates a new serial port with the given
	 * parameters.
	 *
	 * @param port Port name.
	 * @param parameters Port parameters.
	 */
	protected AbstractXBeeSerialPort(String port, XBeeSerialPortParameters parameters) {
		this.port = port;
		this.parameters = parameters;
	}

	/**
	 * Class constructor. Instantiates a new serial port with the given baud
	 * rate, 8 data bits, 1 stop bit, no parity and no flow control.
	 *
	 * @param port Port name.
	 * @param baudrate Baud rate.
	 */
	protected AbstractXBeeSerialPort(String port, int baudrate) {
		this(port, new XBeeSerialPortParameters(baudrate, 8, 1, 0, 0));
	}

	@Override
	public synchronized void connect() {
		if (isConnected())
			return;
		SerialPort sp;
		try {
			sp = SerialPort.getCommPort(port);
		} catch (SerialPortInvalidPortException e) {
			throw new XBeeException(XBeeException.PORT_ERROR, XBeeException.getTypeString(XBeeException.PORT_ERROR)
					+ " > Port " + port + " does not exist.", e);
		}
		if (!sp.openPort())
			throw new XBeeException(XBeeException.PORT_ERROR, XBeeException.getTypeString(XBeeException.PORT_ERROR)
					+ " > Could not open port " + port + ".");
		serialPort = sp;
		inputStream = sp.getInputStream();
		outputStream = sp.getOutputStream();
		try {
			applyParameters();
		} catch (XBeeException e) {
			disconnect();
			throw e;
		}
		applyReadTimeout();
		setDTR(true);
		setRTS(true);
	}

	/**
	 * Opens the port, trying the given number of times (one second apart).
	 *
	 * @param attempts Number of attempts.
	 */
	public void connect(int attempts) {
		for (int i = 1;; i++) {
			try {
				connect();
				return;
			} catch (XBeeException e) {
				if (i >= attempts)
					throw e;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public synchronized void disconnect() {
		if (serialPort != null)
			serialPort.closePort();
		serialPort = null;
		inputStream = null;
		outputStream = null;
	}

	@Override
	public boolean isConnected() {
		SerialPort sp = serialPort;
		return sp != null && sp.isOpen();
	}

	@Override
	public InputStream getInputStream() {
		return inputStream;
	}

	@Override
	public OutputStream getOutputStream() {
		return outputStream;
	}

	/**
	 * Returns the port name.
	 *
	 * @return The port name.
	 */
	public String getPort() {
		return port;
	}

	/**
	 * Returns the port parameters.
	 *
	 * @return The port parameters.
	 */
	public XBeeSerialPortParameters getPortParameters() {
		return parameters;
	}

	/**
	 * Sets the port parameters; they are applied at once if the port is open.
	 *
	 * @param parameters The port parameters.
	 */
	public void setPortParameters(XBeeSerialPortParameters parameters) {
		this.parameters = parameters;
		if (isConnected())
			applyParameters();
	}

	/**
	 * Returns the read timeout.
	 *
	 * @return The read timeout in milliseconds.
	 */
	public int getReadTimeout() {
		return readTimeout;
	}

	/**
	 * Sets the time the read methods wait for data.
	 *
	 * @param readTimeout The read timeout in milliseconds (0 does not wait).
	 */
	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
		if (isConnected())
			applyReadTimeout();
	}

	/**
	 * Reads up to the given number of bytes, waiting up to the read timeout
	 * for the first one.
	 *
	 * @param buffer Buffer to read into.
	 * @param length Maximum number of bytes to read.
	 *
	 * @return The number of bytes read.
	 *
	 * @throws IOException if the port is not open.
	 */
	public int readData(byte[] buffer, int length) throws IOException {
		int read = openPort().readBytes(buffer, Math.min(length, buffer.length));
		return Math.max(read, 0);
	}

	/**
	 * Reads until the buffer is full or the read timeout passes.
	 *
	 * @param buffer Buffer to read into.
	 *
	 * @return The number of bytes read.
	 *
	 * @throws IOException if the port is not open.
	 */
	public int readDataBlocking(byte[] buffer) throws IOException {
		SerialPort sp = openPort();
		if (readTimeout <= 0)
			return Math.max(sp.readBytes(buffer, buffer.length), 0);
		sp.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, readTimeout, 0);
		try {
			return Math.max(sp.readBytes(buffer, buffer.length), 0);
		} finally {
			applyReadTimeout();
		}
	}

	/**
	 * Writes the given data.
	 *
	 * @param data Data to write.
	 *
	 * @throws IOException if the port is not open or the data cannot be
	 *                     written.
	 */
	public void writeData(byte[] data) throws IOException {
		if (openPort().writeBytes(data, data.length) != data.length)
			throw new IOException("Could not write to port " + port + ".");
	}

	/**
	 * Writes the given data to the given stream and notifies the listener.
	 *
	 * @param data Data to write.
	 * @param outputStream Stream to write to.
	 * @param lock Object to synchronize the write on, {@code null} for none.
	 * @param listener Listener to notify, {@code null} for none.
	 *
	 * @throws IOException if the data cannot be written.
	 */
	public void writeToOutputStream(byte[] data, OutputStream outputStream, Object lock, XBeeRawSendListener listener) throws IOException {
		if (outputStream == null)
			throw new IOException("Port " + port + " is not open.");
		synchronized (lock != null ? lock : this) {
			outputStream.write(data);
			outputStream.flush();
		}
		if (listener != null)
			listener.dataSent(data);
	}

	/**
	 * Discards the data pending in the port buffers.
	 */
	public void purge() {
		SerialPort sp = serialPort;
		if (sp != null)
			sp.flushIOBuffers();
	}

	/**
	 * Sets the DTR line.
	 *
	 * @param enable {@code true} to assert it.
	 */
	public void setDTR(boolean enable) {
		dtr = enable;
		SerialPort sp = serialPort;
		if (sp != null) {
			if (enable)
				sp.setDTR();
			else
				sp.clearDTR();
		}
	}

	/**
	 * Sets the RTS line.
	 *
	 * @param enable {@code true} to assert it.
	 */
	public void setRTS(boolean enable) {
		rts = enable;
		SerialPort sp = serialPort;
		if (sp != null) {
			if (enable)
				sp.setRTS();
			else
				sp.clearRTS();
		}
	}

	/**
	 * Sets or clears the break condition of the transmit line.
	 *
	 * @param enable {@code true} to set it.
	 */
	public void setBreak(boolean enable) {
		breakEnabled = enable;
		SerialPort sp = serialPort;
		if (sp != null) {
			if (enable)
				sp.setBreak();
			else
				sp.clearBreak();
		}
	}

	/**
	 * Sets a break for a long time (as the console's break button), or clears
	 * it.
	 *
	 * @param enable {@code true} to send the long break.
	 */
	public void setBreakLong(boolean enable) {
		if (enable)
			sendBreak(LONG_BREAK_TIME);
		else
			setBreak(false);
	}

	/**
	 * Sets the break condition for the given time.
	 *
	 * @param time Break time in milliseconds.
	 */
	public void sendBreak(int time) {
		setBreak(true);
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			setBreak(false);
		}
	}

	/**
	 * Returns the state of the CTS line.
	 *
	 * @return {@code true} if it is asserted.
	 */
	public boolean isCTS() {
		SerialPort sp = serialPort;
		return sp != null && sp.getCTS();
	}

	/**
	 * Returns the state of the DSR line.
	 *
	 * @return {@code true} if it is asserted.
	 */
	public boolean isDSR() {
		SerialPort sp = serialPort;
		return sp != null && sp.getDSR();
	}

	/**
	 * Returns the state of the CD line.
	 *
	 * @return {@code true} if it is asserted.
	 */
	public boolean isCD() {
		SerialPort sp = serialPort;
		return sp != null && sp.getDCD();
	}

	/**
	 * Returns the state of the DTR line.
	 *
	 * @return {@code true} if it is asserted.
	 */
	public boolean isDTR() {
		return dtr;
	}

	/**
	 * Returns the state of the RTS line.
	 *
	 * @return {@code true} if it is asserted.
	 */
	public boolean isRTS() {
		return rts;
	}

	/**
	 * Returns whether the break condition is set.
	 *
	 * @return {@code true} if it is set.
	 */
	public boolean isBreak() {
		return breakEnabled;
	}

	@Override
	public String toString() {
		return port;
	}

	/**
	 * Returns the open port.
	 *
	 * @return The open port.
	 *
	 * @throws IOException if the port is not open.
	 */
	SerialPort openPort() throws IOException {
		SerialPort sp = serialPort;
		if (sp == null || !sp.isOpen())
			throw new IOException("Port " + port + " is not open.");
		return sp;
	}

	/**
	 * Applies the port parameters to the open port.
	 */
	private void applyParameters() {
		int stopBits = parameters.stopBits == 2 ? SerialPort.TWO_STOP_BITS
				: parameters.stopBits == 3 ? SerialPort.ONE_POINT_FIVE_STOP_BITS : SerialPort.ONE_STOP_BIT;
		int flow = SerialPort.FLOW_CONTROL_DISABLED;
		if (parameters.flowControl == 3)
			flow = SerialPort.FLOW_CONTROL_RTS_ENABLED | SerialPort.FLOW_CONTROL_CTS_ENABLED;
		else if (parameters.flowControl == 12)
			flow = SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED | SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;
		if (!serialPort.setComPortParameters(parameters.baudrate, parameters.dataBits, stopBits, parameters.parity)
				| !serialPort.setFlowControl(flow))
			throw new XBeeException(XBeeException.PORT_ERROR, XBeeException.getTypeString(XBeeException.PORT_ERROR)
					+ " > Could not configure port " + port + " (" + parameters + ").");
	}

	/**
	 * Applies the read timeout to the open port.
	 */
	private void applyReadTimeout() {
		if (readTimeout <= 0)
			serialPort.setComPortTimeouts(SerialPort.TIMEOUT_NONBLOCKING, 0, 0);
		else
			serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, readTimeout, 0);
	}
}
