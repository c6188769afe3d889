/*
 * Declares the string names of the elements, attributes and setting types used when reading and
 * writing firmware XML descriptions. As interface fields they are implicitly public, static and
 * final, so a class can implement the interface and use them without qualification.
 */
package com.pelviza.xctung.firmware.utils;

/**
 * This interface stores all the constants for the use of the XML Firmware file parser and writer.
 *
 */
public interface XMLFirmwareConstants {

	/** Firmware XML tags.*/
	String ITEM_FIRMWARES = "firmwares";
	/**
	 * "firmware" names a single entry and "firmwares" names the enclosing list; the two differ by
	 * one letter, so check which one a lookup needs.
	 */
	String ITEM_FIRMWARE = "firmware";
	String ITEM_FAMILY = "family";
	String ITEM_PRODUCT_NAME = "product_name";
	String ITEM_HW_VERSION = "hw_version";
	String ITEM_REGION = "region";
	String ITEM_COMPATIBILITY_NUM = "compatibility_number";
	String ITEM_CONFIG_BUFFER_LOC = "config_buffer_loc";
	String ITEM_FLASH_PAGE_SIZE = "flash_page_size";
	String ITEM_CRC_BUFFER_LEN = "crc_buffer_len";
	String ITEM_FUNCTION = "function";

	/** Firmware XML elements. */
	String ITEM_SETTINGS = "settings";
	String ITEM_SETTING = "setting";
	String ITEM_BUFFER_SETTING = "buffer_setting";
	String ITEM_CATEGORIES = "categories";
	String ITEM_CATEGORY = "category";
	String ITEM_CONFIG_COMMANDS = "config_commands";
	String ITEM_CONFIG_COMMAND = "config_command";
	/**
	 * ITEM_NAME and ATTRIBUTE_NAME both hold "name"; one is matched as a child element and the
	 * other as an attribute of an element.
	 */
	String ITEM_NAME = "name";
	String ITEM_DESCRIPTION = "description";
	String ITEM_AT_COMMAND = "at_command";
	String ITEM_CONTROL_TYPE = "control_type";
	String ITEM_DEFAULT_VALUE = "default_value";
	String ITEM_RANGE_MIN = "range_min";
	String ITEM_RANGE_MAX = "range_max";
	String ITEM_UNITS = "units";
	String ITEM_EXCEPTION = "exception";
	String ITEM_MIN_CHARS = "min_chars";
	String ITEM_MAX_CHARS = "max_chars";
	String ITEM_FUNCTION_NUMBER = "function_number";
	String ITEM_BUFFER_LOCATION = "buffer_location";
	String ITEM_BYTES_NUMBER = "bytes_number";
	String ITEM_BYTE_INDEX = "byte_index";
	String ITEM_BYTES_RETURNED = "bytes_returned";
	String ITEM_FORMAT = "format";
	String ITEM_ITEMS = "items";
	String ITEM_ITEM = "item";
	String ITEM_ADDITIONAL_VALUES = "additional_values";
	/**
	 * Additional value entries use the plain tag "value", not a name built from the constant's own
	 * name.
	 */
	String ITEM_ADDITIONAL_VALUE = "value";
	String ITEM_NETWORKS = "networks";
	String ITEM_RANGES = "ranges";
	String ITEM_RANGE = "range";
	String ITEM_MODEM = "modem";
	String ITEM_MODEM_VERISON = "modem_version";
	String ITEM_MODEM_URL = "modem_url";
	String ITEM_BOOTLOADER = "bootloader_version";
	String ITEM_VISIBLE = "visible";
	String ITEM_UPDATE_TIMEOUT = "update_timeout_ms";
	String ITEM_GATING_VERSION = "gating_version";
	String ITEM_MIN_XCTU_VERSION = "min_xctu_version";
	String ITEM_SUPPORTS_PACKAGED_UPDATES = "supports_packaged_updates";
	String ITEM_MEASURE = "measure";
	String ITEM_MODEM_USB = "modem_usb";

	/** Firmware XML attributes. */
	String ATTRIBUTE_FW_VERSION = "fw_version";
	String ATTRIBUTE_NAME = "name";
	/**
	 * ITEM_SETTINGS, ITEM_SETTING, ITEM_DESCRIPTION and ATTRIBUTE_COMMAND also exist in
	 * XMLProfileConstants. A class implementing both interfaces gets an ambiguous-reference
	 * compile error on these simple names and must qualify them.
	 */
	String ATTRIBUTE_COMMAND = "command";

	/** XML setting types. */
	String SETTING_TYPE_TEXT = "text";
	String SETTING_TYPE_COMBO = "combo";
	String SETTING_TYPE_NUMBER = "number";
	String SETTING_TYPE_NONE = "none";
	String SETTING_TYPE_NON_EDITABLE_STRING = "nestring";
	String SETTING_TYPE_BUTTON = "button";

}
