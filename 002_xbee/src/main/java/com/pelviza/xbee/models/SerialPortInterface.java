package com.pelviza.xbee.models;

/**
 * Serial port back end the library opens local devices with.
 */
public enum SerialPortInterface {

	PUREJAVA("purejava"),
	SERIALIO("serialio"),
	JAVAFTD2XX("javaftd2xx");

	// Variables.
	private final String name;

	SerialPortInterface(String name) {
		this.name = name;
	}

	/**
	 * Returns the name of the back end.
	 *
	 * @return The name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the back end with the given name (case insensitive).
	 *
	 * @param name Back end name.
	 *
	 * @return The back end, {@code null} if none matches.
	 */
	public static SerialPortInterface get(String name) {
		for (SerialPortInterface value : values())
			if (value.name.equalsIgnoreCase(name) || value.name().equalsIgnoreCase(name))
				return value;
		return null;
	}
}
