package com.pelviza.xctung.xbee.models.xbee3.firmware;

import com.pelviza.xbee.utils.HexUtils;

import java.util.HashMap;

/**
 * This class represents each of the different 
 * upgrade end status errors that can occur in the
 * remote firmware when sending an UpgradeEndRsp message.
 */
public enum UpgradeEndStatusEnumFw {
	
	/**
	 * This is the only code recognised in an UpgradeEndRsp; any other status byte makes get return
	 * null.
	 */
	WRONG_FILE(135, "Wrong Upgrade File");
	
	private int value;
	private String description;
	private static HashMap<Integer, UpgradeEndStatusEnumFw> lookupTable = new HashMap<Integer, UpgradeEndStatusEnumFw>();

	static {
		// The table is filled in a static block rather than the constructor, because an enum
		// constructor may not read the enum's static fields. All constants are built before this
		// block runs.
		for (UpgradeEndStatusEnumFw xbee3UpgradeEndEnum : UpgradeEndStatusEnumFw.values())
			lookupTable.put(xbee3UpgradeEndEnum.getValue(), xbee3UpgradeEndEnum);
	}
	
	UpgradeEndStatusEnumFw(int value, String description){
		this.value = value;
		this.description = description;
	}
	
	/**
	 * @return The value associated with this message status sent by the remote firmawre.
	 */
	public int getValue() {
		return value;
	}
	
	/**
	 * @return The description associated with a rejected upgrade configuration 
	 * message sent by the remote firmawre.
	 */
	public String getDescription() {
		return description;
	}
	
    /**
     * @param i The code of the queried status
     * 
     * @return The ota status associated with the given value. 
     */
	public static UpgradeEndStatusEnumFw get(int i) {
		return lookupTable.get(i);
	};
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// 135 casts to the byte 0x87.
		sb.append(HexUtils.byteToHexString((byte)value));
		sb.append(": ");
		sb.append(description);
		return sb.toString();
	}
}
