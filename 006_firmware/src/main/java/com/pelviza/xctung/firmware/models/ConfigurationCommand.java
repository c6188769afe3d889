package com.pelviza.xctung.firmware.models;

/**
 * Class that represents a Configuration Command in the XML version table.
 * 
 *
 */
public class ConfigurationCommand implements Cloneable {
	
	// CONSTANTS.
	public static final String COMMAND_SOFTWARE = "SOFTWARE_COMPATABLITY"; //$NON-NLS-1$
	/**
	 * This value and COMMAND_SOFTWARE are the known command names; the spelling of
	 * COMMAND_SOFTWARE must stay as it is to match.
	 */
	public static final String COMMAND_HARDWARE = "HARDWARE_VERSION"; //$NON-NLS-1$
	
	// VARIABLES.
	private String command;
	/**
	 * The byte fields use -1 when unset, as set by the short constructor.
	 */
	private String atCommand;
	private int byteIndex;
	private int bytesNumber;
	private int bytesReturned;
	private XBeeFirmware ownerFirmware;
	
	/**
	 * Class constructor. Instantiates a new {@code ConfigurationCommand} object with the
	 * given parameters.
	 * 
	 * @param command - the command {@code String}.
	 * @param ownerFirmware - the {@code XBeeFirmware} associated with the command.
	 */
	public ConfigurationCommand(String command, XBeeFirmware ownerFirmware) {
		// Only the command name is known here, so the AT command is null and every byte field is
		// -1.
		this(command, null, -1, -1, -1, ownerFirmware);
	}
	
	/**
	 * Class constructor. Instantiates a new {@code ConfigurationCommand} object with the
	 * given parameters.
	 * 
	 * @param command - the command {@code String}.
	 * @param atCommand - the representative AT command {@code String}.
	 * @param byteIndex - the index of the byte that contains the information.
	 * @param bytesNumber - the number of bytes that the returned command has.
	 * @param bytesReturned - the number of bytes that returns the command.
	 * @param ownerFirmware - the {@code XBeeFirmware} associated with the command.
	 */
	public ConfigurationCommand(String command, String atCommand, int byteIndex, int bytesNumber, int bytesReturned, XBeeFirmware ownerFirmware) {
		this.command = command;
		this.atCommand = atCommand;
		this.byteIndex = byteIndex;
		this.bytesNumber = bytesNumber;
		this.bytesReturned = bytesReturned;
		this.ownerFirmware = ownerFirmware;
	}

	/**
	 * Returns the command {@code String}.
	 * 
	 * @return The command {@code String}.
	 */
	public String getCommand() {
		return command;
	}
	
	/**
	 * Returns the representative AT command {@code String}.
	 * 
	 * @return The representative AT command {@code String}.
	 */
	public String getAtCommand() {
		return atCommand;
	}

	/**
	 * Sets the representative AT command {@code String}.
	 * 
	 * @param atCommand The representative AT command {@code String}.
	 */
	public void setAtCommand(String atCommand) {
		this.atCommand = atCommand;
	}

	/**
	 * Returns the index of the byte that contains the information.
	 * 
	 * @return The index of the byte that contains the information.
	 */
	public int getByteIndex() {
		return byteIndex;
	}

	/**
	 * Sets the index of the byte that contains the information.
	 * 
	 * @param byteIndex The index of the byte that contains the information.
	 */
	public void setByteIndex(int byteIndex) {
		this.byteIndex = byteIndex;
	}

	/**
	 * Returns the number of bytes that the returned command has.
	 * 
	 * @return The number of bytes that the returned command has.
	 */
	public int getBytesNumber() {
		return bytesNumber;
	}

	/**
	 * Sets the number of bytes that the returned command has.
	 * 
	 * @param bytesNumber The number of bytes that the returned command has.
	 */
	public void setBytesNumber(int bytesNumber) {
		this.bytesNumber = bytesNumber;
	}

	/**
	 * Returns the number of bytes that returns the command.
	 * 
	 * @return The number of bytes that returns the command.
	 */
	public int getBytesReturned() {
		return bytesReturned;
	}

	/**
	 * Sets the number of bytes that returns the command.
	 * 
	 * @param bytesReturned The number of bytes that returns the command.
	 */
	public void setBytesReturned(int bytesReturned) {
		this.bytesReturned = bytesReturned;
	}

	/**
	 * Returns the {@code XBeeFirmware} associated with the command.
	 * 
	 * @return The {@code XBeeFirmware} associated with the command.
	 */
	public XBeeFirmware getOwnerFirmware() {
		return ownerFirmware;
	}

	/**
	 * Sets the {@code XBeeFirmware} associated with the command.
	 * 
	 * @param ownerFirmware The {@code XBeeFirmware} associated with the command.
	 */
	public void setOwnerFirmware(XBeeFirmware ownerFirmware) {
		this.ownerFirmware = ownerFirmware;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ConfigurationCommand))
			return false;
		
		// Equality depends only on the command string, which toString returns; the AT command,
		// byte fields and owner are ignored.
		return command.equals(((ConfigurationCommand)o).toString());
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return command;
	}
	
	/**
	 * Creates a clone for the current configuration command with the given firmware as the owner of the command.
	 * 
	 * @param firmware The firmware that will be the owner of the command.
	 * @return The cloned configuration command.
	 * @throws CloneNotSupportedException if the configuration command can't be cloned.
	 */
	public ConfigurationCommand cloneConfigCommand(XBeeFirmware firmware) throws CloneNotSupportedException{
		// Object.clone gives a shallow copy, so the strings and ints are shared values and only
		// the owner is replaced below.
		ConfigurationCommand cloned = (ConfigurationCommand)clone();
		// The copy is reassigned to the new firmware, leaving the source command's owner
		// unchanged.
		cloned.setOwnerFirmware(firmware);
		return cloned;
	}
}
