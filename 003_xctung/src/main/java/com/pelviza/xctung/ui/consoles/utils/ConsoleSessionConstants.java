/*
 * Shared string constants for console sessions. They cover the session type names, a date pattern
 * with millisecond precision, a four-field comma-separated template for String.format, lower-case
 * module item keys, and the upper-case mode tags for sent and received entries.
 */
package com.pelviza.xctung.ui.consoles.utils;

/**
 * This interface contains all constants related to console sessions elements.
 *
 */
public interface ConsoleSessionConstants {

	// Types.
	public final static String TYPE_SERIAL = "SERIAL";
	public final static String TYPE_API = "API";
	/**
	 * The escaped API type is stored as "API2", so compare against this constant rather than a
	 * string built from its name.
	 */
	public final static String TYPE_API_ESCAPE = "API2";
	public final static String TYPE_AT = "AT";
	
	// Date format
	public final static String DATE_FORMAT = "MM-dd-yyyy HH:mm:ss.SSS";
	
	// Console entry.
	public final static String CONSOLE_ENTRY = "%s,%s,%s,%s";
	
	// Module items.
	public final static String ITEM_MODULE_MAC = "module_mac";
	/**
	 * Item keys are lower-case snake_case, unlike the upper-case type and mode values above.
	 */
	public final static String ITEM_MODULE_NAME = "module_name";
	public final static String ITEM_MODULE_FUNCTION = "module_function";
	public final static String ITEM_MODULE_PORT = "module_port";
	public final static String ITEM_MODULE_HW_VERSION = "module_hw_version";
	public final static String ITEM_MODULE_FW_VERSION = "module_fw_version";
	public final static String ITEM_MODULE_PROTOCOL = "module_protocol";
	
	// Console items.
	public final static String ITEM_DATE = "date";
	public final static String MODE_SENT = "SENT";
	/**
	 * The received tag is the abbreviation "RECV", not "RECEIVED".
	 */
	public final static String MODE_RECEIVED = "RECV";
}
