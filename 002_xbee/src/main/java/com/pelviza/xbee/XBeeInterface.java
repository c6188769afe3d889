package com.pelviza.xbee;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Connection interface a device communicates through (a serial port, or
 * another transport such as SSH).
 */
public interface XBeeInterface {

	/**
	 * Opens the connection.
	 */
	void connect();

	/**
	 * Closes the connection.
	 */
	void disconnect();

	/**
	 * Returns whether the connection is open.
	 *
	 * @return {@code true} if it is open.
	 */
	boolean isConnected();

	/**
	 * Returns the stream the connection's data is read from.
	 *
	 * @return The input stream, {@code null} if it is not open.
	 */
	InputStream getInputStream();

	/**
	 * Returns the stream data is written to the connection through.
	 *
	 * @return The output stream, {@code null} if it is not open.
	 */
	OutputStream getOutputStream();
}
