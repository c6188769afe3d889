package com.pelviza.xctung.xbee.exceptions;

/**
 * Exception to throw when an error occurs during a firmware update.
 */
public class FirmwareUpdateException extends Exception {
	public FirmwareUpdateException(Throwable cause) {
		super(cause);
	}

	public FirmwareUpdateException(String message) {
		super(message);
	}

	/**
	 * Unlike the superclass, this takes the cause first and the message second.
	 */
	public FirmwareUpdateException(Throwable cause, String message) {
		super(message, cause);
	}
}
