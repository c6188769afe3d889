package com.pelviza.xctung.firmware.models;

/**
 * XBee3 gateway profile class.
 * <p>Contains Gateway profile information.</p>
 */
public class GatewayProfile extends Profile {
	
	/**
	 * The constructor assigns this to profileVersion, which replaces the -1 default from Profile.
	 */
	public static final int LATEST_PROFILE_VERSION = 0;
	
	private String deviceType;
	private String vendorId;
	private String firmwareVersion;
	/**
	 * Starts as true for every new profile and changes only through setIsBackup.
	 */
	private boolean isBackup = true;

	/**
	 * Stays null until setAttachedBackupPath is called.
	 */
	private String attachedBackupPath;

	/**
	 * Class constructor.
	 *
	 * @param deviceType - String representing the XBee device type
	 * @param vendorId - String representing vendor id 
	 * @param firmwareVersion - String representing the version of the XBee
	 */
	public GatewayProfile(String deviceType, String vendorId, String firmwareVersion) {
		this.deviceType = deviceType;
		this.vendorId = vendorId;
		this.firmwareVersion = firmwareVersion;
		this.profileVersion = LATEST_PROFILE_VERSION;
	}

	public String getDeviceType() {
		return deviceType;
	}
	
	public String getVendorId() {
		return vendorId;
	}
	
	public String getFirmwareVersion() {
		return firmwareVersion;
	}	
	
	public boolean isBackup() {
		return isBackup;
	}
	
	public void setIsBackup(boolean b) {
		this.isBackup = b;
	}	
	
	public String getAttachedBackupPath() {
		return attachedBackupPath;
	}
	
	public void setAttachedBackupPath(String s) {
		attachedBackupPath = s;
	}
}
