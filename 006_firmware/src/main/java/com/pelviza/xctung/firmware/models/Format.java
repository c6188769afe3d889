package com.pelviza.xctung.firmware.models;

import java.util.HashMap;

/**
 * Enumeration class that represents a valid format type for a field's value.
 * <p>Valid formats are:
 * <ul>
 * <li>{@code HEX}</li>
 * <li>{@code ASCII}</li>
 * <li>{@code IPV4}</li>
 * <li>{@code IPV6}</li>
 * <li>{@code PHONE}</li>
 * <li>{@code NOFORMAT}</li>
 * </ul>
 * </p>
 * 
 *
 */
public enum Format {
	
	// CONSTANTS.
	HEX ("HEX", "hexadecimal"),
	ASCII ("ASCII", "ASCII"),
	IPV4 ("IPV4", "IPv4"),
	IPV6 ("IPV6", "IPv6"),
	PHONE ("PHONE", "phone"),
	/**
	 * Identifiers are the lookup keys and what toString returns, so each must be unique.
	 */
	NOFORMAT ("", "No format");
	
	// VARIABLES.
	private String identifier;
	private String description;
	
	/**
	 * Keyed by identifier, not constant name, because get maps identifier text to a Format.
	 */
	private static HashMap<String, Format> lookupTable = new HashMap<String, Format>();
	
	static {
	    for (Format format : Format.values()) {
	        lookupTable.put(format.getIdentifier(), format);
	    }
	}

	/**
	 * Class constructor. Instantiates a new {@code Format} with the given parameters.
	 * 
	 * @param identifier - the type identifier.
	 * @param description - the description of the type.
	 */
	private Format(String identifier, String description) {
		this.identifier = identifier;
		this.description = description;
	}
	
	/**
	 * Returns this {@code Format} identifier.
	 * 
	 * @return This {@code Format} identifier.
	 */
	public String getIdentifier() {
		return identifier;
	}
	
	/**
	 * Returns this {@code Format} description.
	 * 
	 * @return This {@code Format} description.
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Returns the {@code Format} that corresponds to the given identifier.
	 * 
	 * @param identifier - the identifier to retrieve its equivalent {@code Format}.
	 * @return The {@code Format} that corresponds to the given identifier.
	 */
	public static Format get(String identifier) {
		// Returns null for identifiers that are not in the table, including null.
		if (lookupTable.get(identifier) == null)
			return null;
		return lookupTable.get(identifier);
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Enum#toString()
	 */
	@Override
	public String toString() {
		// Returns the identifier, not the enum name, so getAllValues lists identifiers.
		return getIdentifier();
	}
	
	/**
	 * Gets the string for all values.
	 * @return a {@code String} containing all enum values separated by '|'.
	 */
	public static String getAllValues() {
		// Separators go only between entries, so n formats give n-1 bars.
		StringBuilder sb = new StringBuilder();
		Format[] values = Format.values();
		for (int i = 0; i < values.length; i++) {
			sb.append(values[i].toString());
			if (i + 1 < values.length)
				sb.append("|");
		}
		return sb.toString();
	}
}
