package com.pelviza.xctung.xbee.models;

public enum ModemUpdateProtocol {

	USB("USB direct"),
	FOAT("API frames");
	
	/**
	 * Display text. It differs from the built-in name(), which returns the constant identifier.
	 */
	private String name;

	private ModemUpdateProtocol(String name) {
		this.name = name;
	}
	
	/**
	 * Retrieves the name of this protocol.
	 * 
	 * @return Name of the protocol.
	 */
	public String getName() {
		return name;
	}
}
