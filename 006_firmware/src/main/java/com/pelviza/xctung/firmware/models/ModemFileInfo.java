package com.pelviza.xctung.firmware.models;

/**
 * Class that contains all the information related to a file that will be used to update
 * the firmware of a modem.
 * <p>This information is:
 * <ul>
 * <li>Path of the file.</li>
 * <li>Note of the modem version.</li>
 * <li>Compatibility number of the modem version.</li>
 * </ul>
 * </p>
 * 
 *
 */
public class ModemFileInfo {

	// CONSTANTS.
	public static final int COMPATIBILITY_ALL = 0;
	
	// VARIABLES.
	private final String fileName;
	
	/**
	 * The note and compatibility number are mutable and part of hashCode. Do not change them while
	 * this object is stored in a hash-based collection.
	 */
	private ModemVersionNote note;
	
	/**
	 * Defaults to COMPATIBILITY_ALL when only the file name is given.
	 */
	private int compatibilityNumber;		
	
	/**
	 * Class constructor. Instantiates a new {@code ModemFileInfo} with the given parameters.
	 * 
	 * @param fileName - the path of the modem firmware file.
	 */
	public ModemFileInfo(String fileName) {
		// Without a note, the file gets COMPATIBILITY_ALL.
		this(fileName, null, COMPATIBILITY_ALL);
	}
	
	/**
	 * Class constructor. Instantiates a new {@code ModemFileInfo} with the given parameters.
	 * 
	 * @param fileName - the path of the modem firmware file.
	 * @param note - the modem firmware version note.
	 * @param compatibilityNumber - the compatibility number of the modem firmware version.
	 */
	public ModemFileInfo(String fileName, ModemVersionNote note, int compatibilityNumber) {
		this.fileName = fileName;
		this.note = note;
		this.compatibilityNumber = compatibilityNumber;
	}
	
	/**
	 * Returns the modem firmware version note.
	 * 
	 * @return The modem firmware version note.
	 */
	public ModemVersionNote getNote() {
		return note;
	}

	/**
	 * Sets the modem firmware version note.
	 * 
	 * @param note - the modem firmware version note to set.
	 */
	public void setNote(ModemVersionNote note) {
		this.note = note;
	}

	/**
	 * Returns the compatibility number of the modem firmware version.
	 * 
	 * @return The compatibility number of the modem firmware version.
	 */
	public int getCompatibilityNumber() {
		return compatibilityNumber;
	}

	/**
	 * Sets the compatibility number of the modem firmware version.
	 * 
	 * @param compatibilityNumber - the compatibility number of the modem firmware version to set.
	 */
	public void setCompatibilityNumber(int compatibilityNumber) {
		this.compatibilityNumber = compatibilityNumber;
	}

	/**
	 * Returns the file name of the modem firmware.
	 * 
	 * @return The file name of the modem firmware.
	 */
	public String getFileName() {
		return fileName;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so objects that are equal have equal hashes; null
		// fields contribute 0.
		final int prime = 31;
		int result = 1;
		result = prime * result + compatibilityNumber;
		result = prime * result + ((fileName == null) ? 0 : fileName.hashCode());
		result = prime * result + ((note == null) ? 0 : note.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ModemFileInfo other = (ModemFileInfo) obj;
		// Two infos are equal only when the compatibility number, file name and note all match,
		// with null equal only to null.
		if (compatibilityNumber != other.compatibilityNumber) return false;
		if (fileName == null) {
			if (other.fileName != null)
				return false;
		} else if (!fileName.equals(other.fileName))
			return false;
		if (note == null) {
			if (other.note != null)
				return false;
		} else if (!note.equals(other.note))
			return false;
		return true;
	}
}
