package com.pelviza.xctung.firmware.models;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class Profile {
	
	public static final String DATE_FORMAT_FILE = "MMddyy_HHmmss";
	/**
	 * Computed once when the class is loaded, so every profile in the same run shares one suffix:
	 * two-digit month, day and year, then hours, minutes and seconds.
	 */
	public static final String DATE_SUFFIX = new SimpleDateFormat(DATE_FORMAT_FILE).format(new Date()).toString();
	
    /**
     * Both folders are fixed when the class is loaded and live under xctung in the system temp
     * dir, with separate folders for load and save.
     */
    public static final File PROFILE_TEMP_DIR_LOAD = new File(System.getProperty("java.io.tmpdir"), "xctung/load_profile_"+Profile.DATE_SUFFIX);
    public static final File PROFILE_TEMP_DIR_SAVE = new File(System.getProperty("java.io.tmpdir"), "xctung/save_profile_"+Profile.DATE_SUFFIX);
	public static final String FILE_PROFILE_DEFINITION = "profile.xml";


	/**
	 * -1 means no version has been set yet. Subclasses such as GatewayProfile overwrite it in
	 * their constructors.
	 */
	protected int profileVersion = -1;
	protected String description;
	protected String profileFilePath;
	
	/**
	 * Empty rather than null until setUncompressedProfilePath is called.
	 */
	protected String uncompressedProfilePath = "";
	
	/**
	 * Gets the profile version.
	 * 
	 * @return The profile version.
	 */
	public int getProfileVersion() {
		return profileVersion;
	}	
	
	/**
	 * Sets the profile version.
	 * 
	 * @param prof_version The profile version to set.
	 */
	public void setProfileVersion(int prof_version) {
		this.profileVersion = prof_version;
	}	
	
	/**
	 * Gets the associated description, if any.
	 * 
	 * @return The profile description.
	 */	
	public String getDescription() {
		return description;
	}
	
	/**
	 * Sets a description for this profile.
	 * 
	 * @param desc - User profile description.
	 */
	public void setDescription(String desc) {
		this.description = desc;
	}
	
	/**
	 * Gets the associated profile filename.
	 * 
	 * @return The profile file path.
	 */
	public String getProfileFilePath() {
		return profileFilePath;
	}
	
	/**
	 * Sets profile filename.
	 * 
	 * @param file_path The profile file path to set.
	 */
	public void setProfileFilePath(String file_path) {
		this.profileFilePath = file_path;
	}
	
	/**
	 * Gets profile temporary directory.
	 * 
	 * @return profile temporary directory.
	 */
	public String getUncrompressedProfilePath() {
		return uncompressedProfilePath;
	}
	
	/**
	 * Sets profile temporary directory.
	 * 
	 * @param file_path - Folder file path.
	 */
	public void setUncompressedProfilePath(String file_path) {
		this.uncompressedProfilePath = file_path;
	}	
}
