/*
 * Lists the actions a force update can ask for, each with a numeric id and a readable description.
 * A static table built when the class loads maps each id back to its constant, so an id read as a
 * number can be turned into an action.
 */
package com.pelviza.xctung.p2.update.internal.core;

import java.util.HashMap;

public enum ForceUpdateAction {
	REINSTALL(0,"Re-install firmware"),
	REMOVE(1,"Remove firmware");
	
	private final int id;
	private final String description;
	
	private static final HashMap<Integer,ForceUpdateAction> lookupTable = new HashMap<Integer,ForceUpdateAction>();
	
	static {
		for(ForceUpdateAction value : values())
			lookupTable.put(value.getID(), value);
	}
	
	ForceUpdateAction(int id, String description) {
		this.id = id;
		this.description = description;
	}
	
	public int getID(){
		return this.id;
	}
	
	public String getDescription(){
		return this.description;
	}
	
	/**
	 * Returns null for an id with no constant, such as get(2), instead of throwing.
	 */
	public static ForceUpdateAction get(int id){
		if(!lookupTable.containsKey(id))
			return null;
		return lookupTable.get(id);
	}
	
	/**
	 * Joins the constant names with "|", giving "REINSTALL|REMOVE" for the two constants, in
	 * declaration order.
	 */
	public static String getAllValues(){
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < values().length; i++){
			builder.append(ForceUpdateAction.values()[i].toString());
			if (i+1 < values().length) builder.append("|");
		}
		return builder.toString();
	}
}
