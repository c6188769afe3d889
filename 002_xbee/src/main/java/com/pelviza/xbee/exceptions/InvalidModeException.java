package com.pelviza.xbee.exceptions;

/**
 * The device does not work in the operating mode an operation needs (for
 * example, an API frame sent to a device in transparent mode).
 */
public class InvalidModeException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Class constructor. Instantiates a new {@code InvalidModeException}.
	 *
	 * @param message Error message.
	 */
	public InvalidModeException(String message) {
		super(message);
	}
}
