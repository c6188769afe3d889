package com.pelviza.xctung.firmware.models;

import java.util.HashMap;

/**
 * Enumeration class that represents the 'Flash firmware' action.
 * <p>This class contains all possible level actions related to the update of a given XBee:
 * <ul>
 * <li>Flash always.</li>
 * <li>Flash if the firmware to flash is different from the current module firmware.</li>
 * <li>Do not flash the firmware.</li>
 * </ul>
 * </p>
 *
 */
public enum FlashFirmwareAction {
	
	// CONSTANTS.
	FLASH_ALWAYS (0, "Flash always"),
	/**
	 * IDs must stay unique because get(int) looks them up through lookupTable.
	 */
	FLASH_DIFFERENT (1, "Flash if firmware is different"),
	DONT_FLASH (2, "Do not flash firmware");

	// VARIABLES.
	private int id;
	private String description;
	
	/**
	 * Keyed by ID and filled once when the enum class is initialised.
	 */
	private static HashMap<Integer, FlashFirmwareAction> lookupTable = new HashMap<Integer, FlashFirmwareAction>();
	
	static {
	    for (FlashFirmwareAction action : FlashFirmwareAction.values()) {
	        lookupTable.put(action.getID(), action);
	    }
	}

	/**
	 * Class constructor. Instantiates a new {@code FlashFirmwareAction} with the given parameters.
	 * 
	 * @param id - the identifier of the flash firmware action,
	 * @param description - the {@code String} description of the action.
	 */
	FlashFirmwareAction(int id, String description) {
		this.id = id;
		this.description = description;
	}
	
	/**
	 * Returns the flash firmware action ID.
	 * 
	 * @return The flash firmware action ID.
	 */
	public int getID() {
		return id;
	}
	
	/**
	 * Returns the flash firmware action description.
	 * 
	 * @return The flash firmware action description.
	 */
	public String getDescription() {
		return this.description;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Enum#toString()
	 */
	@Override
	public String toString() {
		// Returns the human-readable description rather than the constant name, so UI lists show
		// the text directly.
		return description;
	}
	
	/**
	 * Returns the {@code FlashFirmwareAction} that corresponds to the given ID.
	 * 
	 * @param id - the ID to retrieve its equivalent flash firmware action.
	 *  
	 * @return The flash firmware action that corresponds to the given ID
	 */
	public static FlashFirmwareAction get(int id) {
		// Returns null for any ID that has no action; autoboxing turns the int into the map key.
		return lookupTable.get(id);
	}
	
	/**
	 * Returns the {@code FlashFirmwareAction} that corresponds to the given description.
	 * 
	 * @param description - the description to retrieve its equivalent flash firmware action.
	 *  
	 * @return The flash firmware action that corresponds to the given description
	 */
	public static FlashFirmwareAction get(String description) {
		// Linear search by exact, case-sensitive description. Returns null when no action matches.
		for (FlashFirmwareAction action : values())
			if (action.getDescription().equals(description))
				return action;
		return null;
	}
}
