package com.pelviza.xctung.firmware.models;

import java.util.HashMap;

/**
 * This enumerator contains all the XBee3 bootloader types.
 */
public enum XBee3BootloaderType {
	CELL	("C",	"xb3-boot-cell_",	"XB3-boot-cell"),
	RF		("RF",	"xb3-boot-rf_",		"XB3-boot-rf"),
	RR		("RR",	"xb3-boot-rr_",		"XB3-boot-rr"),
	WS		("RR",	"xb3-boot-wisun_",	"XB3-boot-wisun"),
	/**
	 * LR and XR have empty file prefixes and folders.
	 */
	LR		("LR",	"",	""),
	XR		("XR",	"",	"");

	public static final String BOOTLOADER_PREFIX = "xb3-boot";
	
	private String id;
	private String filePrefix;
	private String folder;

	// Map to lookup bootloader types from strings.
	private static HashMap<String, XBee3BootloaderType> lookupTable = new HashMap<String, XBee3BootloaderType>();

	static {
		for (XBee3BootloaderType item : XBee3BootloaderType.values()) {
			lookupTable.put(item.getId(), item);
		}
	}
	
	private XBee3BootloaderType(String id, String filePrefix, String folder) {
		this.id = id;
		this.filePrefix = filePrefix;
		this.folder = folder;
	}
	
	/**
	 * Returns the ID of the bootloader type.
	 * 
	 * @return ID of the bootloader type.
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * Returns the file prefix of the bootloader type.
	 * 
	 * @return File prefix.
	 */
	public String getFilePrefix() {
		return filePrefix;
	}
	
	/**
	 * Returns the folder of the bootloader type.
	 * 
	 * @return Folder name.
	 */
	public String getFolder() {
		return folder;
	}
	
	@Override
	public String toString() {
		// String conversion yields the short id rather than the constant name, for example "RF"
		// for RF.
		return getId();
	}
	
	/**
	 * Returns an or expression as string containing all bootloader types.
	 * 
	 * @return Regex expression.
	 */
	public static String getOrExpression() {
		// Appends each id followed by a bar, then removes the last bar. For ids C and RF alone,
		// this would build "(C|RF)".
		String expr = "(";
		for (XBee3BootloaderType type : values())
			expr += type.getId() + "|";
		return (expr.length() == 1 ? expr : expr.substring(0, expr.length() - 1)) + ")";
	}
}
