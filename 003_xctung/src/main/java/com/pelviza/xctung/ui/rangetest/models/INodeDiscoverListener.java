package com.pelviza.xctung.ui.rangetest.models;

import com.pelviza.xbee.XBeeDevice;

import java.util.ArrayList;

/**
 * 
 * Interface which contains the necessary list methods to be implemented
 * by the listeners of the node discover process.
 *
 */
public interface INodeDiscoverListener {

	/**
	 * Called when a node discover process starts.
	 * 
	 * @param localXbee the device used to do the node discover process.
	 */
	public void nodeDiscoveryStarted(XBeeDevice localXbee);
	
	/**
	 * Called when a node discover process finishes.
	 * 
	 * @param localXbee the device used to do the node discover process.
	 * @param devices the list of found devices.
	 */
	public void nodeDiscoveryFinished(XBeeDevice localXbee, ArrayList devices);
	
	
}
