package com.pelviza.xctung.ui.configuration.functions;

import java.util.HashMap;

/**
 * Enum class with the available commands for setting XCTU special functions.
 * 
 *
 */
public enum XctuSpecialFunction {
	
	FUNCTION_WIFI_DISCOVER				(0x00),
	FUNCTION_BLUETOOTH_AUTHENTICATION	(0x01),
	FUNCTION_FILE_SYSTEM_PUB_KEY_CONFIG	(0x02),
	FUNCTION_SECURE_SESSION_AUTHENTICATION (0x03),
	FUNCTION_CLEAN_SHUTDOWN				(0x04);
	
	private int id;
	
	private AbstractSpecialFunction specialFunction;
	
	private static HashMap functionsById = new HashMap();
	
	/**
	 * Class constructor. Instances a new object of {@code XctuSpecialFunction} with the given ID.
	 * 
	 * @param id ID of the {@code XctuSpecialFunction} to create.
	 */
	private XctuSpecialFunction(int id){
		this.id = id;
		// Ids 0 to 4 each map to one handler; any other id leaves the handler null, so
		// getSpecialFunction() can return null.
		switch (id) {
			case 0:
				this.specialFunction = new WifiDiscoverSpecialFunction();
				break;
				
			case 1:
				this.specialFunction = new BluetoothAuthenticationSpecialFunction();
				break;
				
			case 2:
				this.specialFunction = new FileSystemPublicKeyConfigSpecialFunction();
				break;
				
			case 3: 
				this.specialFunction = new SecureSessionAuthenticationSpecialFunction();
				break;
				
			case 4:
				this.specialFunction = new CleanShutdownSpecialFunction();
				break;
				
			default:
				this.specialFunction = null;
				break;
		}
	}
	
	/**
	 * Retrieves the ID of this {@code XctuSpecialFunction} object.
	 * 
	 * @return The ID of this {@code XctuSpecialFunction}.
	 */
	public final int getID(){
		return id;
	}
	
	/**
	 * Retrieves the special function from this {@code XctuSpecialFunction} object.
	 * 
	 * @return The special function from this {@code XctuSpecialFunction}.
	 */
	public final AbstractSpecialFunction getSpecialFunction(){
		return specialFunction;
	}
	
	/**
	 * Retrieves the {@code AbstractSpecialFunction} associated with the given ID.
	 * 
	 * @param id ID of the special function to get.
	 * 
	 * @return The special function associated with the given ID, {@code null} if there is no special function
	 *         for the given ID.
	 */
	public static AbstractSpecialFunction get(int id){
		// The int id is boxed to Integer to match the keys stored below, so an id with no constant
		// returns null here.
		if(!functionsById.containsKey(id))
			return null;
		else{
			XctuSpecialFunction f = (XctuSpecialFunction)functionsById.get(id);
			return f.getSpecialFunction();
		}
	}
	
	static{
		// Enum constants are built before static initializers run, so the map must be filled here,
		// not in the constructor. If two constants shared an id, the later one would replace the
		// earlier.
		for(XctuSpecialFunction function : XctuSpecialFunction.values())
			functionsById.put(function.getID(), function);
	}
}
