package com.pelviza.xbee.exceptions;

/**
 * Error of a file system operation on a device.
 */
public class FileSystemException extends XBeeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Class constructor. Instantiates a new {@code FileSystemException}.
	 *
	 * @param message Error message.
	 */
	public FileSystemException(String message) {
		super(GENERIC_ERROR, message);
	}
}
