package com.pelviza.xctung.application.headless;

/**
 * This class represents an Exception that can be thrown by any headless application process.
 */
@SuppressWarnings("serial")
public class HeadlessProcessException extends Exception {
	
	// Variables
	private ErrorCode errorCode;
	
	/**
	 * Creates a new instance of <code>HeadlessProcessException</code> with the given error code
	 * and cause.
	 * 
	 * @param errorCode The exception error code.
	 * @param throwable The exception throwable.
	 */
	public HeadlessProcessException(ErrorCode errorCode, Throwable throwable) {
		// The message comes from the cause's toString(), not from a separate description.
		super(throwable);
		this.errorCode = errorCode;
	}
	
	/**
	 * Creates a new instance of <code>HeadlessProcessException</code> with the given error code.
	 * 
	 * @param errorCode The exception error code.
	 */
	public HeadlessProcessException(ErrorCode errorCode) {
		// Uses an empty description, so getMessage() returns an empty string rather than null.
		this(errorCode, "");
	}
	
	/**
	 * Creates a new instance of <code>HeadlessProcessException</code> with the given error code 
	 * and description.
	 * 
	 * @param errorCode The exception error code.
	 * @param description The exception description.
	 */
	public HeadlessProcessException(ErrorCode errorCode, String description) {
		super(description);
		this.errorCode = errorCode;
	}
	
	/**
	 * Creates a new instance of <code>HeadlessProcessException</code> with the given error code, 
	 * cause and description.
	 * 
	 * @param errorCode The exception error code.
	 * @param throwable The exception throwable.
	 * @param description The exception description.
	 */
	public HeadlessProcessException(ErrorCode errorCode, Throwable throwable, String description) {
		super(description, throwable);
		this.errorCode = errorCode;
	}
	
	/**
	 * Returns the exception error code.
	 * 
	 * @return The exception error code.
	 */
	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
