package com.pelviza.xbee.exceptions;

/**
 * Error of an operation with an XBee device. It carries one of the error
 * codes below; callers test them to retry or recover.
 */
public class XBeeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	// Constants.
	/** The device is already connected or the connection failed. */
	public static final int CONNECTION_ERROR = 1;
	/** The interface is not open. */
	public static final int INTERFACE_NOT_OPEN = 2;
	/** No answer arrived in time. */
	public static final int TIMEOUT = 3;
	/** The device works in a mode the operation does not support. */
	public static final int INVALID_OPERATING_MODE = 4;
	/** A frame could not be parsed. */
	public static final int INVALID_PACKET = 5;
	/** The answer of the device is not the expected one. */
	public static final int INVALID_RESPONSE = 6;
	/** An AT command failed. */
	public static final int AT_COMMAND_ERROR = 7;
	/** An argument is not valid. */
	public static final int INVALID_ARGUMENT = 8;
	/** The operation is not supported by the device. */
	public static final int OPERATION_NOT_SUPPORTED = 9;
	/** The serial port cannot be opened. */
	public static final int PORT_ERROR = 10;
	/** A transmission failed. */
	public static final int TRANSMIT_ERROR = 12;
	/** The device does not answer. */
	public static final int DEVICE_NOT_RESPONDING = 13;
	/** The remote device requires a secure session. */
	public static final int SECURE_SESSION_REQUIRED = 14;
	/** The secure session could not be opened. */
	public static final int SECURE_SESSION_ERROR = 15;
	/** Any other error. */
	public static final int GENERIC_ERROR = 99;

	// Variables.
	private final int errorCode;

	/**
	 * Class constructor. Instantiates a new {@code XBeeException}.
	 *
	 * @param errorCode Error code.
	 * @param message Error message.
	 */
	public XBeeException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * Class constructor. Instantiates a new {@code XBeeException}.
	 *
	 * @param errorCode Error code.
	 * @param message Error message.
	 * @param cause Cause of the error.
	 */
	public XBeeException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	/**
	 * Class constructor. Instantiates a new generic {@code XBeeException}
	 * from the given cause (the code of an {@code XBeeException} cause is
	 * kept).
	 *
	 * @param cause Cause of the error.
	 */
	public XBeeException(Throwable cause) {
		super(cause.getMessage(), cause);
		this.errorCode = cause instanceof XBeeException ? ((XBeeException) cause).errorCode : GENERIC_ERROR;
	}

	/**
	 * Returns the error code.
	 *
	 * @return The error code.
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Returns the text of the given error code. Messages of the library
	 * start with it.
	 *
	 * @param errorCode Error code.
	 *
	 * @return The text of the error type.
	 */
	public static CharSequence getTypeString(int errorCode) {
		switch (errorCode) {
		case CONNECTION_ERROR:
			return "Connection error";
		case INTERFACE_NOT_OPEN:
			return "Interface not open";
		case TIMEOUT:
			return "Timeout";
		case INVALID_OPERATING_MODE:
			return "Invalid operating mode";
		case INVALID_PACKET:
			return "Invalid packet";
		case INVALID_RESPONSE:
			return "Invalid response";
		case AT_COMMAND_ERROR:
			return "AT command error";
		case INVALID_ARGUMENT:
			return "Invalid argument";
		case OPERATION_NOT_SUPPORTED:
			return "Operation not supported";
		case PORT_ERROR:
			return "Serial port not available";
		case TRANSMIT_ERROR:
			return "Transmit error";
		case DEVICE_NOT_RESPONDING:
			return "Device not responding";
		case SECURE_SESSION_REQUIRED:
			return "Secure session required";
		case SECURE_SESSION_ERROR:
			return "Secure session error";
		default:
			return "Generic error";
		}
	}
}
