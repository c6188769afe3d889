package com.pelviza.xbee.models;

import com.pelviza.xbee.utils.HexUtils;

/**
 * AT command: a two character command and an optional parameter. In API mode
 * the parameter is sent as the bytes of its hexadecimal text; in AT command
 * mode it is sent as the text itself.
 */
public class ATCommand {

	// Variables.
	private final String command;
	private String parameter;

	/**
	 * Class constructor. Instantiates a new {@code ATCommand} without
	 * parameter (a read or an execution).
	 *
	 * @param command AT command.
	 */
	public ATCommand(String command) {
		this(command, (String) null);
	}

	/**
	 * Class constructor. Instantiates a new {@code ATCommand}.
	 *
	 * @param command AT command.
	 * @param parameter Parameter text, {@code null} for none.
	 */
	public ATCommand(String command, String parameter) {
		this.command = command;
		this.parameter = parameter;
	}

	/**
	 * Class constructor. Instantiates a new {@code ATCommand}.
	 *
	 * @param command AT command.
	 * @param parameter Parameter bytes, {@code null} for none.
	 */
	public ATCommand(String command, byte[] parameter) {
		this(command, parameter == null ? null : HexUtils.byteArrayToHexString(parameter));
	}

	/**
	 * Returns the AT command.
	 *
	 * @return The command.
	 */
	public String getCommand() {
		return command;
	}

	/**
	 * Returns the parameter bytes (the parameter text read as hexadecimal, or
	 * its characters if it is not hexadecimal).
	 *
	 * @return The parameter bytes, {@code null} if there is no parameter.
	 */
	public byte[] getParameter() {
		if (parameter == null || parameter.isEmpty())
			return null;
		if (HexUtils.isHexString(parameter))
			return HexUtils.hexStringToByteArray(parameter);
		return parameter.getBytes();
	}

	/**
	 * Returns the parameter text.
	 *
	 * @return The parameter, {@code null} if there is none.
	 */
	public String getParameterString() {
		return parameter;
	}

	/**
	 * Sets the parameter text.
	 *
	 * @param parameter The parameter, {@code null} for none.
	 */
	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	@Override
	public String toString() {
		return command + (parameter != null ? " " + parameter : "");
	}
}
