package com.pelviza.xbee.models;

/**
 * Response of a device to an AT command.
 */
public class ATCommandResponse {

	// Variables.
	private final ATCommand command;
	private final byte[] response;
	private final ATCommandStatus status;

	/**
	 * Class constructor. Instantiates a new {@code ATCommandResponse}.
	 *
	 * @param command The command answered.
	 * @param response The response value, {@code null} for none.
	 * @param status The response status.
	 */
	public ATCommandResponse(ATCommand command, byte[] response, ATCommandStatus status) {
		this.command = command;
		this.response = response;
		this.status = status;
	}

	/**
	 * Returns the command answered.
	 *
	 * @return The command.
	 */
	public ATCommand getCommand() {
		return command;
	}

	/**
	 * Returns the response value (in AT command mode, the bytes of the
	 * answered text).
	 *
	 * @return The response value, {@code null} for none.
	 */
	public byte[] getResponse() {
		return response;
	}

	/**
	 * Returns the response status.
	 *
	 * @return The status.
	 */
	public ATCommandStatus getResponseStatus() {
		return status;
	}
}
