package com.pelviza.xctung.firmware.models;

import java.util.HashMap;

/**
 * Class defining an AT setting for a particular category, which has a String
 * value.
 *
 * This class does not have any control, it is just a label where the value
 * is displayed. This setting does not allow to modify its value.
 */
public class XBeeSettingNoControl extends AbstractXBeeSetting {

	/**
	 * Settings show their value unformatted until setFormat is called.
	 */
	private Format format = Format.NOFORMAT;

	/**
	 * Class constructor. Instantiates a new XBee setting without control with
	 * the given arguments.
	 *
	 * @param atCommand
	 *            Parameter AT command for this setting. Useful for some places
	 *            where getters do not use label, but AT commands.
	 * @param label
	 *            Label or name of this setting.
	 * @param defaultValue
	 *            Default value this setting should have.
	 * @param category
	 *            Category to which this setting belongs.
	 * @param ownerFirmware
	 *            The firmware for which this setting is applicable.
	 */
	public XBeeSettingNoControl(String atCommand, String label, String defaultValue,
			XBeeCategory category, XBeeFirmware ownerFirmware) {
		this(atCommand, label, defaultValue, category, ownerFirmware, 1);
	}

	/**
	 * Class constructor. Instantiates a new XBee setting without control with
	 * the given arguments.
	 *
	 * @param atCommand
	 *            Parameter AT command for this setting. Useful for some places
	 *            where getters do not use label, but AT commands.
	 * @param label
	 *            Label or name of this setting.
	 * @param defaultValue
	 *            Default value this setting should have.
	 * @param category
	 *            Category to which this setting belongs.
	 * @param ownerFirmware
	 *            The firmware for which this setting is applicable.
	 * @param numNetworks
	 * 			  Number of networks that this setting has to hold and handle.
	 */
	public XBeeSettingNoControl(String atCommand, String label, String defaultValue,
			XBeeCategory category, XBeeFirmware ownerFirmware, int numNetworks) {
		super(atCommand, label, defaultValue, category, ownerFirmware, numNetworks);

		// The type code 2 marks a no-control setting.
		type = 2;
	}

	/**
	 * Class constructor. Instantiates a new XBee setting without control with
	 * the given arguments.
	 *
	 * @param id
	 *            ID of this setting (unique for the whole firmware).
	 * @param label
	 *            Label or name of this setting.
	 * @param defaultValue
	 *            Default value this setting should have.
	 * @param description
	 *            Full description for this setting.
	 * @param category
	 *            Category to which this setting belongs.
	 * @param ownerFirmware
	 *            The firmware for which this setting is applicable.
	 */
	public XBeeSettingNoControl(String id, String label, String defaultValue, String description,
			XBeeCategory category, XBeeFirmware ownerFirmware) {
		this(id, label, defaultValue, description, category, ownerFirmware, 1);
	}

	/**
	 * Class constructor. Instantiates a new XBee setting without control with
	 * the given arguments.
	 *
	 * @param id
	 *            ID of this setting (unique for the whole firmware).
	 * @param label
	 *            Label or name of this setting.
	 * @param defaultValue
	 *            Default value this setting should have.
	 * @param description
	 *            Full description for this setting.
	 * @param category
	 *            Category to which this setting belongs.
	 * @param ownerFirmware
	 *            The firmware for which this setting is applicable.
	 * @param numNetworks
	 * 			  Number of networks that this setting has to hold and handle.
	 */
	public XBeeSettingNoControl(String id, String label, String defaultValue, String description,
			XBeeCategory category, XBeeFirmware ownerFirmware, int numNetworks) {
		super(id, label, defaultValue, description, category, ownerFirmware, numNetworks);

		type = 2;
	}

	/**
	 * Returns the format for this setting.
	 *
	 * @return the format for this setting.
	 */
	public Format getFormat() {
		return format;
	}

	/**
	 * Sets the format for this setting.
	 *
	 * @param format the format to set.
	 */
	public void setFormat(Format format) {
		this.format = format;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.firmware.models.AbstractXBeeSetting#validateSetting()
	 */
	@Override
	public boolean validateSetting() {
		return validateSetting(1);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.firmware.models.AbstractXBeeSetting#validateSetting(int)
	 */
	@Override
	public boolean validateSetting(int network) {
		// Default value is always valid.
		validationErrorMessage = null;
		// The value cannot be edited here, so any value, including null, passes for every network.
		return true;
	}

	/**
	 * This maps each Format onto an enum constant so that a format can be looked up by its
	 * identifier string.
	 */
	public enum SupportedFormat {
		/** No format. */
		NOFORMAT(Format.NOFORMAT),
		/** ASCII format. */
		ASCII(Format.ASCII),
		/** IPv4 format. */
		IPV4(Format.IPV4),
		/** IPv6 format. */
		IPV6(Format.IPV6),
		/** Phone. */
		PHONE(Format.PHONE);

		private Format format;

		/** Lookup table to store the format based on the identifier. */
		private static HashMap<String, SupportedFormat> lookupTable = new HashMap<String, SupportedFormat>();

		static {
			// The static block runs after all constants are built. Keys are Format identifiers,
			// and if two formats shared an identifier, the later constant would replace the
			// earlier one.
			for (SupportedFormat value : SupportedFormat.values()) {
				lookupTable.put(value.getFormat().getIdentifier(), value);
			}
		}

		private SupportedFormat(Format format) {
			this.format = format;
		}

		/**
		 * Retrieves the format.
		 *
		 * @return Selected format.
		 */
		public Format getFormat() {
			return format;
		}

		/**
		 * Returns the format identifier.
		 *
		 * @return The format identifier.
		 */
		public String getIdentifier() {
			return format.getIdentifier();
		}

		/**
		 * Returns the format description.
		 *
		 * @return The format description.
		 */
		public String getDescription() {
			return format.getDescription();
		}

		/**
		 * Returns the {@code SupportedFormat} with the given value.
		 *
		 * @return The {@code SupportedFormat} with the given value.
		 */
		public static SupportedFormat get(String value) {
			// An unknown or null identifier gives null. HashMap.get already returns null for a
			// missing key, so this matches a single lookup.
			if (lookupTable.get(value) == null) return null;
			return lookupTable.get(value);
		}

		@Override
		public String toString() {
			// The text comes from Format.toString, and getAllValues joins that same text.
			return format.toString();
		}

		/**
		 * Returns a string with all the name/values pair exception
		 * {@code Format#NOFORMAT}.
		 *
		 * @return Name/values in a string.
		 */
		public static String getAllValues() {
			// Entries are joined with "|" in declaration order, and NOFORMAT is left out. With the
			// current constants, that gives four entries and three separators.
			StringBuilder builder = new StringBuilder();
			SupportedFormat[] values = SupportedFormat.values();
			for (int i = 0; i < values.length; i++) {
				if (values[i].getFormat() != Format.NOFORMAT) {
					builder.append(values[i].toString());
					// The separator depends on position in values(), not on whether a later entry
					// gets printed. This only works because NOFORMAT is declared first.
					if (i + 1 < values.length)
						builder.append("|");
				}
			}
			return builder.toString();
		}
	}
}
