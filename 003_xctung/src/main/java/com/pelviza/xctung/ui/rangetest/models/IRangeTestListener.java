package com.pelviza.xctung.ui.rangetest.models;

/**
 * 
 * Interface which contains the necessary list methods to be implemented
 * by the listeners of the Range test process.
 *
 */
public interface IRangeTestListener {

	/**
	 * Called when a error ocurrs.
	 * 
	 * @param msg the error message.
	 */
	public void rangeTestError(final String msg);
	
	/**
	 * Called every time a packet is sent.
	 */
	public void packetSent();
	
	/**
	 * Called every time a packet is received.
	 */
	public void packetReceived();
	
	/**
	 * Called every time a Local RSSI reading is done.
	 * 
	 * @param value the new DBM value.
	 */
	public void localRSSIRead(int value);
	
	/**
	 * Called every time a remote RSSI reading is done.
	 * 
	 * @param value the new DBM value.
	 */
	public void remoteRSSIRead(int value);
	
	/**
	 * Called every time a packet is lost.
	 */
	public void packetLost();
	
	/**
	 * Called when the range test finishes.
	 */
	public void rangeTestFinished();
	
	/**
	 * Called when a transmission error occurs.
	 */
	public void transmitError();

	
	
}
