package com.pelviza.xctung.firmware.models;

/**
 * Class that contains the note related with a modem firmware version.
 * <p>The information in this class contains:
 * <ul>
 * <li>The note text.</li>
 * <li>The {@code DisplayPolicy} to decide if/when the note needs to be displayed.</li>
 * </ul>
 * </p>
 * 
 *
 */
public class ModemVersionNote {

	// VARIABLES.
	private final String text;
	
	/**
	 * Both fields are final, so a note's hash and equality stay fixed after construction.
	 */
	private final DisplayPolicy display;
	
	
	/**
	 * Class constructor. Instantiates a new {@code ModemVersionNote} with the given parameters.
	 * 
	 * @param text - the note text.
	 */
	public ModemVersionNote(String text) {
		// A note created without a policy is always displayed.
		this(text, DisplayPolicy.ALWAYS);
	}

	/**
	 * Class constructor. Instantiates a new {@code ModemVersionNote} with the given parameters.
	 * 
	 * @param text - the note text.
	 * @param display - the {@code DisplayPolicy} for the note.
	 */
	public ModemVersionNote(String text, DisplayPolicy display) {
		this.text = text;
		this.display = display;
	}

	/**
	 * Returns the text of the modem firmware version note.
	 * 
	 * @return The text of the modem firmware version note.
	 */
	public String getText() {
		return text;
	}

	/**
	 * Returns the {@code DisplayPolicy} of the modem firmware version note.
	 * 
	 * @return The {@code DisplayPolicy} of the modem firmware version note.
	 */
	public DisplayPolicy getDisplay() {
		return display;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Enum hashCode is identity-based, which is consistent with the reference comparison of
		// display in equals.
		result = prime * result + ((display == null) ? 0 : display.hashCode());
		result = prime * result + ((text == null) ? 0 : text.hashCode());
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
		ModemVersionNote other = (ModemVersionNote) obj;
		// Enum constants are singletons, so comparing references is enough; two null policies
		// count as equal.
		if (display != other.display)
			return false;
		// A null text equals only another null text.
		if (text == null) {
			if (other.text != null)
				return false;
		} else if (!text.equals(other.text))
			return false;
		return true;
	}
}
