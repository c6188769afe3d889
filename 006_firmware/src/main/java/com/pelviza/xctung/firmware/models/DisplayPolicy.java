package com.pelviza.xctung.firmware.models;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Enumeration class that represents the way in which we can display a version note. 
 * <p>Valid version notes display policies are:
 * <ul>
 * <li>{@code ALWAYS}</li>
 * <li>{@code UPGRADE}</li>
 * <li>{@code DOWNGRADE}</li>
 * </ul>
 * </p>
 * 
 *
 */
public enum DisplayPolicy {
	
	// CONSTANTS.
	ALWAYS(0, "always"),
	/**
	 * IDs are the keys of lookupTable, so each must be unique or a later constant replaces an
	 * earlier one.
	 */
	UPGRADE(1, "upgrade"),
	DOWNGRADE(2, "downgrade");
	
	// VARIABLES.
	private int id;
	private String description;
	
	/**
	 * Filled once in the static block, after every constant has been constructed.
	 */
	private static HashMap<Integer, DisplayPolicy> lookupTable = new HashMap<Integer, DisplayPolicy>();
	
	static {
	    for (DisplayPolicy policy : DisplayPolicy.values()) {
	        lookupTable.put(policy.getID(), policy);
	    }
	}
	
	/**
	 * Class constructor. Instantiates a new {@code DisplayPolicy} with the given parameters.
	 * 
	 * @param id - the display policy ID.
	 * @param description - the description of the display policy.
	 */
	private DisplayPolicy(int id, String description) {
		this.id = id;
		this.description = description;
	}
	
	/**
	 * Returns this {@code DisplayPolicy} ID.
	 * 
	 * @return This {@code DisplayPolicy} {@code ID}.
	 */
	public int getID() {
		return id;
	}
	
	/**
	 * Returns this {@code DisplayPolicy} description.
	 * 
	 * @return This {@code DisplayPolicy} description.
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Returns the {@code DisplayPolicy} that corresponds to the given description.
	 * 
	 * @param description - the description to retrieve its equivalent {@code DisplayPolicy}.
	 * @return The {@code DisplayPolicy} that corresponds to the given description.
	 */
	public static DisplayPolicy get(String description) {
	    // Scans all values because the table is keyed by ID, not description. Descriptions are
	    // unique, so the HashMap's order does not matter.
	    final Iterator<DisplayPolicy> iter = lookupTable.values().iterator();
	    while (iter.hasNext()) {
	    	DisplayPolicy policy = iter.next();
	    	// Case-sensitive match. Unknown or null descriptions return null.
	    	if (policy.getDescription().equals(description))
	    		return policy;
	    }
	    return null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Enum#toString()
	 */
	@Override
	public String toString() {
		return getDescription();
	}
}
