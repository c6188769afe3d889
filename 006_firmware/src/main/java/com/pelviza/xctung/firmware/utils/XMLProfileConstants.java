package com.pelviza.xctung.firmware.utils;

/**
 * This interface stores all the constants for the use of the XML Profile file parser and writer.
 *
 */
public interface XMLProfileConstants {

	/** Profile XML tags. */
	String ITEM_DATA = "data";
	String ITEM_PROFILE = "profile";
	String ITEM_DESC_FILE = "description_file";
	/**
	 * ZIPProfileWriter implements this interface. These names collide with XMLFirmwareConstants,
	 * so a class implementing both needs qualified references.
	 */
	String ITEM_SETTINGS = "settings";
	String ITEM_SETTING = "setting";
	String ITEM_NETWORK = "network";
	String ITEM_VERSION = "profile_version";
	String ITEM_FLASH_ACTION = "flash_fw_action";
	String ITEM_DESCRIPTION = "description";
	String ITEM_RESET_SETTINGS = "reset_settings";
	String ITEM_PRE_COMMAND = "pre_command";
	String ITEM_POST_COMMAND = "post_command";
	String ITEM_PRE_TIMEOUT = "pre_timeout";
	String ITEM_POST_TIMEOUT = "post_timeout";

	/** Profile XML attributes. */
	String ATTRIBUTE_COMMAND = "command";
	String ATTRIBUTE_CUSTOM_DEFAULT = "custom_default";
	String ATTRIBUTE_INDEX = "index";

}
