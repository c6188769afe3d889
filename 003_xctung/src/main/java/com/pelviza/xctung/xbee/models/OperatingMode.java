package com.pelviza.xctung.xbee.models;

/**
 * This is an enumerator class with the operating modes an XBee device 
 * might have.
 *   
 */
public enum OperatingMode {
	
	//USB direct mode
	USB("USB direct"),
	
	//API mode
	FOAT("API frames");
	    	        
    private String description;
    
	/**
	 * Enum constructors are implicitly private; each constant supplies its own display text.
	 */
	OperatingMode(String description) {
		this.description = description;
	}
}
