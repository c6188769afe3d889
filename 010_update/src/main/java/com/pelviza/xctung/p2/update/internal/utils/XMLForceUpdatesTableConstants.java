/*
 * Holds the XML element names of a saved force-updates table; ForceUpdatesTableUtils reads and
 * writes with these same names, so a table it writes can be read back.
 */
package com.pelviza.xctung.p2.update.internal.utils;

public interface XMLForceUpdatesTableConstants {
	
	// Table items.
	public static final String ITEM_TABLE = "table";
	public static final String ITEM_FORCE_UPDATES = "force_updates";
	public static final String ITEM_FORCE_UPDATE = "force_update";
	/**
	 * The reader returns null if size or timestamp is missing or not a whole number.
	 */
	public static final String ITEM_SIZE = "size";
	public static final String ITEM_TIMESTAMP = "timestamp";
	public static final String ITEM_FIRMWARE_PATH = "firmware_path";
	public static final String ITEM_MIN_XCTU_VERSION = "min_xctu_version";
	public static final String ITEM_ACTION = "action";
	public static final String ITEM_DONE = "done";
	public static final String ITEM_MESSAGE = "message";
	/**
	 * Written for each force_update entry only; the reader treats this and done as optional.
	 */
	public static final String ITEM_FROM_WILDCARD = "from_wildcard";
	public static final String ITEM_WILDCARDS = "wildcards";
	public static final String ITEM_WILDCARD = "wildcard";
	
}
