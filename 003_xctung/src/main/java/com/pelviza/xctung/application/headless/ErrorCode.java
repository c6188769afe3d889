package com.pelviza.xctung.application.headless;

import java.util.HashMap;

/**
 * Enumerates the valid error codes return by the application.
 */
public enum ErrorCode {
	/**
	 * IDs must stay unique: get() looks them up by ID, and a duplicate would leave only the last
	 * declared constant reachable.
	 */
	SUCCESS(0x0, "Success"),
	
	/** General syntax error codes. */
	COMMAND_SYNTAX_ERROR(0x10, "Command syntax error"),
	
	/** File related error codes. */
	FILE_NOT_FOUND(0x20, "File not found"),
	INVALID_FILE(0x21, "Invalid file"),
	
	/** Hardware related error codes. */
	DEVICE_NOT_FOUND(0x30, "Could not find radio device"),
	COULDNT_CONNECT(0x31, "Could not connect with the device."),
	COULDNT_CHANGE_MODE(0x32, "Could not change device's operating mode."),
	COULDNT_ENTER_BYPASS_MODE(0x33, "Could not enter in bypass mode."),
	
	/** Profile related error codes. */
	PROFILE_PARSING_ERROR(0x40, "Error parsing profile"),
	INVALID_PROFILE_FILE(0x41, "Invalid profile file"),
	FIRMWARE_NOT_INSTALLED(0x42, "Firmware required by the profile is not installed."),
	COULDNT_INSTALL_FW(0x43, "Could not install firmware from the profile."),
	
	/** Firmware related error codes. */
	FW_PARSING_ERROR(0x50, "Error parsing firmware"),
	FW_INCOMPATIBLE(0x51, "Incompatible firmware"),
	FW_MISMATCH(0x52, "Firmware mismatch"),
	/**
	 * FW_UPDATE_ERROR uses 0x60, outside the 0x5x range of the other firmware codes.
	 */
	FW_UPDATE_ERROR(0x60, "Firmware update error"),
	
	/** Profile loading error codes. */
	LOAD_PROFILE_ERROR(0x70, "Load profile error"),
	
	/** File system error codes */
	FLASH_FILE_SYSTEM_ERROR(0x80, "Flash file system error"),
	FORMAT_FILE_SYSTEM_ERROR(0x81, "Format file system error");
	
	/** The error code. */
	private int code;
	
	/** The description of the error code. */
	private String description;
	
	/** 
	 * The map with all the available error codes associated to its corresponding 
	 * identifier. It is used to access the enum values from its identifier. 
	 */
	private static HashMap codeMap = new HashMap();
	
	/**
	 * Fills the source map from the enum value. 
	 */
	static {
		// Enum constants are created before this block runs, so values() is complete here.
		for(ErrorCode code : ErrorCode.values())
			codeMap.put(code.getID(), code);
	}
	
	/**
	 * Class constructor. Instantiates a new <code>ErrorCode</code> with 
	 * the given information.
	 * 
	 * @param code The error code.
	 * @param description The description of the error code.
	 */
	ErrorCode(int code, String description) {
		this.code = code;
		this.description = description;
	}
	
	/**
	 * Returns the error code.
	 * 
	 * @return The error code.
	 */
	public final int getID() {
		return code;
	}
	
	/**
	 * Returns the error code description.
	 * 
	 * @return The error code description.
	 */
	public final String getDescription() {
		return description;
	}
	
	/**
	 * Returns the <code>ErrorCode</code> associated with the given ID.
	 * 
	 * @param id The ID of the error code to look for.
	 *  
	 * @return The <code>ErrorCode</code> associated with the given ID or {@code null} if it is not found.
	 */
	public static ErrorCode get(int id) {
		// Unknown IDs return null; the int is boxed to Integer to match the keys stored above.
		return (ErrorCode)codeMap.get(id);
	}
	
	/**
	 * Prints IDs in decimal, right-aligned to three characters: 0x21 prints as " 33", 0x0 as "
	 * 0", and 0x81 as "129".
	 */
	public static void printErrorTable() {
		System.out.println("Error Codes");
		System.out.println("--------------------------------");
		for(ErrorCode code : ErrorCode.values()) {
			String idString = String.valueOf(code.getID());
			if(idString.length() < 3) {
				int padding = 3 - idString.length();
				for(int count = 0; count < padding; count++) {
					idString = " " + idString;
				}
			}
			System.out.println(idString + "  -  " + code.getDescription());
		}
	}
}
