package com.pelviza.xctung.firmware.exceptions;

/**
 * Exception indicating there is a problem parsing some source data (XML file).
 *
 */
public class ParsingException extends RuntimeException {

	/**
	 * Fixed serial version; keep it unchanged while the class stays serialization-compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Class constructor. Instantiates a new 
	 * {@code ParsingException} with the cause of
	 * the error.
	 * 
	 * @param e - the error cause of the problem.
	 */
	public ParsingException(Throwable e) {
		// With only a cause, Throwable takes the message from the cause's toString when the cause
		// is non-null.
		super(e);
	}

	/**
	 * Class constructor. Instantiates a new 
	 * {@code ParsingException} with a custom error
	 * message. 
	 * 
	 * <p>Use {@link #ParsingException(Throwable, String)} when there is some underlying error.
	 * 
	 * @param s - custom error message.
	 */
	public ParsingException(String s) {
		super(s);
	}

	/**
	 * Class constructor. Instantiates a new 
	 * {@code ParsingException} with a custom error
	 * message and the cause of the error.
	 * 
	 * @param s - custom error message.
	 * @param e - the error cause of the problem.
	 */
	public ParsingException(Throwable e, String s) {
		// The argument order is reversed relative to Exception(String, Throwable).
		super(s, e);
	}
}
