package com.pelviza.xctung.firmware.models;

import com.pelviza.xctung.firmware.FirmwareAddon;
import com.pelviza.xctung.firmware.utils.ParsingUtils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text-valued setting: adds character-count limits, a value Format and an exception value to the
 * base setting, and validates the current value of each network against them.
 */
public class XBeeSettingText extends AbstractXBeeSetting {
	
	// Constants.
	private static final String KY_SETTING = "KY";
	private static final String HEXADECIMAL_PREFIX_UPPER = "0X";
	private static final String HEXADECIMAL_PREFIX_LOWER = "0x";
	public static final String IP_V4_PATTERN = "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])";
	/**
	 * Accepts 32 or 16 bare hex digits, or 8 or 4 colon-separated groups of exactly four digits.
	 * The alternatives are unanchored, so matches() is needed to reject partial matches.
	 */
	public static final String IP_V6_PATTERN = "([0-9a-fA-F]){32}|([0-9a-fA-F]{4}:){7}([0-9a-fA-F]){4}|([0-9a-fA-F]){16}|([0-9a-fA-F]{4}:){3}([0-9a-fA-F]){4}";
	public static final String PHONE_PATTERN = "^\\+?[0-9]+$";
	
	private int minChars;
	private int maxChars;
	
	private Format format = Format.ASCII;
	
	private String exceptionValue;

	/**
	 * Class constructor. Instantiates a new {@code XBeeSettingText} object
	 * with the given parameters.
	 *  
	 * <p>Instantiates a {@code XBeeSettingText} without parent category, 
	 * and with only one network.</p>
	 * 
	 * @param atCommand the {@code AT Command} to identify this setting.
	 * @param name The setting name.
	 * @param description The setting description.
	 * @param category The setting category.
	 * @param firmware The firmware this setting belongs to.
	 * 
	 * @see com.pelviza.xctung.firmware.models.AbstractXBeeSetting
	 * @see com.pelviza.xctung.firmware.models.XBeeCategory
	 * @see com.pelviza.xctung.firmware.models.XBeeFirmware
	 */
	public XBeeSettingText(String atCommand, String name, String description, XBeeCategory category, XBeeFirmware firmware) {
		this(atCommand, name, description, category, firmware, 1);
	}
	
	/**
	 * Class constructor. Instantiates a new {@code XBeeSettingText} object
	 * with the given parameters.
	 * 
	 * @param atCommand the {@code AT Command} to identify this setting.
	 * @param name The setting name.
	 * @param description The setting description.
	 * @param category The setting category.
	 * @param firmware The firmware this setting belongs to.
	 * @param networks The number of networks to add the current setting.
	 * 
	 * @see com.pelviza.xctung.firmware.models.AbstractXBeeSetting
	 * @see com.pelviza.xctung.firmware.models.XBeeCategory
	 * @see com.pelviza.xctung.firmware.models.XBeeFirmware
	 */
	public XBeeSettingText(String atCommand, String name, String description, XBeeCategory category, XBeeFirmware firmware, int networks) {
		super(atCommand, name, description, category, firmware, networks);
		// The other constructor without a parent category chains here, so every such instance gets
		// this type code.
		type = 3;
	}
	
	/**
	 * Class constructor. Instantiates a new {@code XBeeSettingText} object
	 * with the given parameters.
	 * 
	 * <p>Instantiates a {@code XBeeSettingText} with parent category, 
	 * and with only one network.</p>
	 * 
	 * @param atCommand the {@code AT Command} to identify this setting.
	 * @param name The setting name.
	 * @param description The setting description.
	 * @param parentCategoryName The setting parent category name.
	 * @param category The setting category.
	 * @param firmware The firmware this setting belongs to. 
	 * 
	 * @see com.pelviza.xctung.firmware.models.AbstractXBeeSetting
	 * @see com.pelviza.xctung.firmware.models.XBeeCategory
	 * @see com.pelviza.xctung.firmware.models.XBeeFirmware
	 */
	public XBeeSettingText(String atCommand, String name, String description, String parentCategoryName, XBeeCategory category, XBeeFirmware firmware) {
		this(atCommand, name, description, parentCategoryName, category, firmware, 1);
	}	
	
	/**
	 * Class constructor. Instantiates a new {@code XBeeSettingText} object
	 * with the given parameters.
	 * 
	 * @param atCommand the {@code AT Command} to identify this setting.
	 * @param name The setting name.
	 * @param description The setting description.
	 * @param parentCategoryName The setting parent category name.
	 * @param category The setting category.
	 * @param firmware The firmware this setting belongs to.
	 * @param networks The number of networks to add the current setting.
	 * 
	 * @see com.pelviza.xctung.firmware.models.AbstractXBeeSetting
	 * @see com.pelviza.xctung.firmware.models.XBeeCategory
	 * @see com.pelviza.xctung.firmware.models.XBeeFirmware
	 */
	public XBeeSettingText(String atCommand, String name, String description, String parentCategoryName, XBeeCategory category, XBeeFirmware firmware, int networks) {
		super(atCommand, name, description, parentCategoryName, category, firmware, networks);
		// The other constructor with a parent category chains here, so every such instance gets
		// this type code.
		type = 3;
	}

	/**
	 * Modifies the default value taking into account the {@code Format} of
	 * the setting (because the default value of a text setting is saved in
	 * hexadecimal format).
	 * 
	 * <p>This method modifies the default value and all the current and 
	 * XBee values taking into account the setting {@code Format}.</p>
	 * 
	 * @see Format
	 */
	private void reFormatDefaultValue() {
		// A null or empty default is left unchanged, and current and XBee values are not touched.
		if (defaultValue == null || defaultValue.length() == 0) return;
		String newHexValue;
		String[] split;
		// Remove the 0x header in case it has.
		if (defaultValue.contains(HEXADECIMAL_PREFIX_UPPER)) 
			split = defaultValue.split(HEXADECIMAL_PREFIX_UPPER);
		else if (defaultValue.contains(HEXADECIMAL_PREFIX_LOWER)) 
			split = defaultValue.split(HEXADECIMAL_PREFIX_LOWER);
		else split = new String[] {defaultValue};
		
		// Only the upper-case prefix is split on if both prefixes occur. A leading prefix yields
		// an empty first piece, which the loop skips.
		newHexValue = "";
		
		for (int i = 0; i < split.length; i++) {
			if (split[i].length() == 0) continue;
			switch (format) {
			case ASCII:
				try {
					// Each prefixed piece is read as one hex number and cast to a single char. For
					// example, 0x480x49 gives pieces 48 and 49, which become 'H' and 'I', so the
					// result is "HI".
					int ascii = Integer.parseInt(split[i], 16);
					char argument = (char)ascii;
					newHexValue += argument;
				} catch (NumberFormatException nE) {
					// A piece that is not valid hex, or too long for an int, is kept as literal
					// text.
					newHexValue += split[i];
				}
				break;
			default:
				// Other formats only lose their prefixes, e.g. 0x0A0x0B becomes "0A0B".
				newHexValue += split[i];
			}
		}
		defaultValue = newHexValue;
		// Update the current and XBee values.
		for (int i = 0; i < numNetworks; i++) {
			// This overwrites any value already set for every network. It expects one entry per
			// network to exist in both lists.
			currentValues.set(i, defaultValue);
		}
		for (int i = 0; i < numNetworks; i++) {
			xbeeValues.set(i, defaultValue);
		}
	}
	
	/**
	 * Returns the minimum number of characters the setting value must have.
	 * 
	 * @return The minimum number of characters the setting value must have.
	 */
	public int getMinChars() {
		return minChars;
	}

	/**
	 * Sets the minimum number of characters the setting value must have.
	 * 
	 * @param minChars The minimum number of characters the setting value must have.
	 */
	public void setMinChars(int minChars) {
		this.minChars = minChars;
	}

	/**
	 * Returns the maximum number of characters the setting value can have.
	 * 
	 * @return The maximum number of characters the setting value can have.
	 */
	public int getMaxChars() {
		return maxChars;
	}

	/**
	 * Sets the maximum number of characters the setting value can have.
	 * 
	 * @param maxChars The maximum number of characters the setting value can have.
	 */
	public void setMaxChars(int maxChars) {
		this.maxChars = maxChars;
	}
	
	/**
	 * Returns the {@code Format} of the setting.
	 * 
	 * @return The setting {@code Format}.
	 * 
	 * @see Format
	 */
	public Format getFormat() {
		return format;
	}
	
	/**
	 * Sets the given format as the setting format and reformats the
	 * default value accordingly.
	 * 
	 * @param format {@code Format} format for the setting.
	 * 
	 * @see Format
	 */
	public void setFormat(Format format) {
		this.format = format;
		// The format must be assigned first, because the reformatting reads it.
		reFormatDefaultValue();
	}
	
	/**
	 * Returns the exception value of the text setting.
	 * 
	 * <p>If the text setting value is equal to the exception value the
	 * string representation of the setting must be displayed rather than 
	 * its value.</p>
	 * 
	 * @return {@code String} with the exception value of the setting.
	 */
	public String getExceptionValue() {
		return this.exceptionValue;
	}
	
	/**
	 * Sets the exception value of the text setting.
	 * 
	 * <p>If the text setting value is equal to the exception value the
	 * string representation of the setting must be displayed rather than 
	 * its value.</p>
	 * 
	 * @param exceptionValue {@code String} exception value of the text setting.
	 */
	public void setExceptionValue(String exceptionValue) {
		this.exceptionValue = exceptionValue;
	}
	
	/**
	 * Validates the setting checking the fulfillment of the
	 * setting restrictions.
	 * 
	 * <p>The use of this method is equivalent to
	 * {@code validateSetting(1)}.</p>
	 * 
	 * @return {@code True} if the setting is valid, {@code false} otherwise.
	 * 
	 */
	@Override
	public boolean validateSetting() {
		return this.validateSetting(1);
	}
	
	/**
	 * Validates the setting checking the fulfillment of the
	 * setting restrictions.
	 * 
	 * @param network Network number [network > 0].
	 * 
	 * @return {@code True} if the setting is valid, {@code false} otherwise.
	 */
	@Override
	public boolean validateSetting(int network) {
		// If the user selects the option in the settings of the plugin to
		// skip the validation of settings with empty default values and
		// the default and current values are empty, skip the validation.
		if (FirmwareAddon.isValidateDefaultEmptySettingsEnabled() &&
				(this.getDefaultValue() == null || this.getDefaultValue().length() == 0) &&
				(this.getCurrentValue(network) == null || this.getCurrentValue(network).length() == 0))
			return true;
		// KY accepts a trimmed "0" or "1" before any length or format rule applies. Like the
		// empty-default skip above, it returns without clearing validationErrorMessage.
		if (atCommand.equalsIgnoreCase(KY_SETTING) && 
				this.getCurrentValue(network) != null && 
				this.getCurrentValue(network).length() > 0 && 
				(this.getCurrentValue(network).trim().equals("0") || 
				this.getCurrentValue(network).trim().equals("1")))
			return true;
		
		// Null always fails, whatever minChars is.
		if (getCurrentValue(network) == null) {
			validationErrorMessage = "Value cannot be empty.";
			return false;
		} else if (getCurrentValue(network).length() == 0 && minChars == 0) {
			validationErrorMessage = null;
			return true;
		} else if (minChars == maxChars) {
			if (getCurrentValue(network).length() != minChars) {
				validationErrorMessage = "Value must have " + minChars + " characters.";
				return false;
			}
		} else if (getCurrentValue(network).length() < minChars) {
			validationErrorMessage = "Value must have at least " + minChars + " characters.";
			return false;
		} else if (getCurrentValue(network).length() > maxChars) {
			// The limit is inclusive: with maxChars 20, 20 characters pass and the message says
			// "less than 21".
			validationErrorMessage = "Value must have less than " + (maxChars + 1) + " characters.";
			return false;
		} 
		// Content is checked only after the length rules pass. ASCII has no content check.
		if (format == Format.HEX) {
			if (!ParsingUtils.isHexadecimal(getCurrentValue(network))) {
				validationErrorMessage = "Value can only contain hexadecimal characters";
				return false;
			}
		} else if (format == Format.IPV4) {
			Pattern pattern = Pattern.compile(IP_V4_PATTERN);
			Matcher matcher = pattern.matcher(getCurrentValue(network));
			if (!matcher.matches()) {
				validationErrorMessage = "Value must follow the IPv4 format: x.x.x.x " +
										 "(where x must be a decimal value between 0 and 255).";
				return false;
			}
		} else if (format == Format.IPV6) {
			Pattern pattern = Pattern.compile(IP_V6_PATTERN);
			Matcher matcher = pattern.matcher(getCurrentValue(network));
			if (!matcher.matches()) {
				validationErrorMessage = "Value must follow the IPv6 format: 'xxxx:xxxx:xxxx:xxxx:xxxx:" +
						"xxxx:xxxx:xxxx' or 'xxxx:xxxx:xxxx:xxxx' (or without ':'), " +
						"where x must be an hexadecimal value.";
				return false;
			}
		} else if (format == Format.PHONE) {
			Pattern pattern = Pattern.compile(PHONE_PATTERN);
			Matcher matcher = pattern.matcher(getCurrentValue(network));
			if (!matcher.matches()) {
				validationErrorMessage = "Value can only contain numeric characters (0-9) and plus sign '+' prefix.";
				return false;
			}
		}
		// Cleared on success so an earlier error does not outlive a now-valid value.
		validationErrorMessage = null;
		return true;
	}
	
	/**
	 * An enumeration containing the different supported {@code Format}s
	 * for the {@code XBeeSettingText}. It also provides a static method 
	 * to get enum values from a string identifier.
	 * 
	 * @see {@code Format}
	 */
	public static enum SupportedFormat {
		/** Hex memory format. */
		HEX(Format.HEX),
		/** ASCII memory format. */
		ASCII(Format.ASCII),
		/** IPv4 format. */
		IPV4(Format.IPV4),
		/** IPv6 format. */
		IPV6(Format.IPV6),
		/** Phone format. */
		PHONE(Format.PHONE);
		
		/* Map to identify every supported format enum using formats
		 * identifiers as keys. */
		private static HashMap<String, SupportedFormat> lookupTable = new HashMap<String, SupportedFormat>();
		static {
			// Put every supported format in the look up map.
			for (SupportedFormat format: SupportedFormat.values())
				lookupTable.put(format.getFormat().getIdentifier(), format);
		}
		
		private Format format;
		
		/**
		 * Constructor. Associates the given model to every enum value.
		 * 
		 * @param format Model to associate to the enum value.
		 */
		private SupportedFormat(Format format) {
			this.format = format;
		}
		
		/**
		 * Returns the format associated with this enumeration.
		 * 
		 * @return The format associated with this enumeration.
		 * 
		 * @see {@code Format}
		 */
		public Format getFormat() {
			return format;
		}
		
		/**
		 * Returns the identifier of the format associated to this enumeration.
		 * 
		 * @return The identifier of the format associated to this enumeration.
		 */
		public String getIdentifier() {
			return format.getIdentifier();
		}
		
		/**
		 * Returns the description of the format associated to this enumeration.
		 * 
		 * @return The description of the format associated to this enumeration.
		 */
		public String getDescription() {
			return format.getDescription();
		}
		
		/**
		 * Returns the {@code SupportedFormat} associated to the given identifier.
		 * 
		 * @param identifier the identifier of the type to get.
		 *  
		 * @return The {@code SupportedFormat} associated to the given identifier
		 *         if exists in the look up map, {@code null} otherwise.
		 */
		public static SupportedFormat get(String identifier) {
			// If the identifier does not match any supported format return null.
			if (lookupTable.get(identifier) == null) return null;
			
			// A null or unknown identifier gives null. If two formats share an identifier, the one
			// declared last wins.
			return lookupTable.get(identifier);
		}
		
		@Override
		public String toString() {
			// getAllValues lists these strings, not the identifiers used by get().
			return format.toString();
		}
		
		/**
		 * Returns the string representations of all the supported formats
		 * separated by the character '|'.
		 * 
		 * @return The supported formats separated by '|'.
		 */
		public static String getAllValues() {
			StringBuilder sb = new StringBuilder();
			SupportedFormat[] formats = SupportedFormat.values();
			for (int i = 0; i < formats.length; i++) {
				// Do not add NoFormat.
				if (formats[i].getFormat() == Format.NOFORMAT) continue;
				sb.append(formats[i].toString());
				// Add '|' if it is not the last element.
				if (i + 1 < formats.length)
					sb.append('|');
			}
			return sb.toString();
		}
	}
	
}
