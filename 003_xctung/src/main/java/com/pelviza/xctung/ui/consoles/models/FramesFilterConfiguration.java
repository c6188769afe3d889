package com.pelviza.xctung.ui.consoles.models;

import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.XBeeAPIType;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.ui.framesgenerator.models.FramesGeneratorAPIFrame;

import java.util.ArrayList;

/**
 * XBee Frames filter configuration.
 * 
 */
public class FramesFilterConfiguration {
	
	// Private variables.
	private ArrayList frameTypes = new ArrayList();
	private ArrayList sourceAddresses = new ArrayList();
	private ArrayList destinationAddresses = new ArrayList();
	
	private boolean filterReceived;
	private boolean filterAllReceived;
	private boolean filterSent;
	private boolean filterAllSent;
	
	/**
	 * Class constructor.
	 */
	public FramesFilterConfiguration() {
		// A new configuration starts in the same state that setDefaults restores, so both
		// constructors and resets give identical filters.
		super();
		setDefaults();
	}
	
	public void setFilterReceived(boolean received) {
		filterReceived = received;
	}
	
	public boolean getFilterReceived() {
		return filterReceived;
	}

	public void setFilterAllReceived(boolean received) {
		filterAllReceived = received;
	}

	public boolean getFilterAllReceived() {
		return filterAllReceived;
	}
	
	public void setFilterSent(boolean sent) {
		filterSent = sent;
	}
	
	public boolean getFilterSent() {
		return filterSent;
	}

	public void setFilterAllSent(boolean sent) {
		filterAllSent = sent;
	}
	
	public boolean getFilterAllSent() {
		return filterAllSent;
	}
	
	/**
	 * Sets the source addresses list.
	 * 
	 * @param sources

	 */
	public void setSourceAddresses(ArrayList sources) {
		if(sources == null) {
			sourceAddresses.clear();
			return;
		}
		
		// The given list is stored itself, not copied, so later add and remove calls change the
		// caller's list. A null argument empties the current list instead, so this field is never
		// null.
		sourceAddresses = sources;
	}
	
	/**
	 * Returns the list of source addresses filters.
	 * 
	 * @return The source addresses list.
	 * 
	 * @see XBee64BitAddress
	 */
	public ArrayList<XBee64BitAddress> getSourceAddresses() {
		// This returns the live list, so changes made through it change this filter.
		return sourceAddresses;
	}
	
	/**
	 * Adds an specific 64-bit address to the source address 
	 * list of the filter.
	 * 
	 * @param address 
	 */
	public void addSourceAddress(XBee64BitAddress address) {
		if(address == null)
			return;
		// Duplicates are skipped, so each address appears once. Null is ignored.
		if(!sourceAddresses.contains(address)) {
			sourceAddresses.add(address);
		}
	}
	
	/**
	 * Removes an address from the list.
	 * 
	 * @param address
	 * 
	 * @see XBee64BitAddress
	 */
	public void removeSourceAddress(XBee64BitAddress address) {
		if(address == null)
			return;
		// Matching uses equals, so any equal address instance is removed.
		if(sourceAddresses.contains(address)) {
			sourceAddresses.remove(address);
		}
	}
	
	/**
	 * Removes all the addresses from the source address list.
	 */
	public void clearSourceAddresses() {
		sourceAddresses.clear();
	}

	
	/**
	 * Sets the destination addresses list.
	 * 
	 * @param destinations

	 */
	public void setDestinationAddresses(ArrayList destinations) {
		if(destinations == null) {
			destinationAddresses.clear();
			return;
		}
		
		// Same rule as the source list: the list is stored without copying, and null only empties
		// the current list.
		destinationAddresses = destinations;
	}
	
	/**
	 * Returns the list of destination addresses filters.
	 * 
	 * @return The destination addresses list.
	 * 
	 * @see XBee64BitAddress
	 */
	public ArrayList<XBee64BitAddress> getDestinationAddresses() {
		return destinationAddresses;
	}
	
	/**
	 * Adds an specific 64-bit address to the destination address 
	 * list of the filter.
	 * 
	 * @param address 
	 */
	public void addDestinationAddress(XBee64BitAddress address) {
		if(address == null)
			return;
		if(!destinationAddresses.contains(address)) {
			destinationAddresses.add(address);
		}
	}
	
	/**
	 * Removes an address from the list.
	 * 
	 * @param address
	 * 
	 * @see XBee64BitAddress
	 */
	public void removeDestinationAddress(XBee64BitAddress address) {
		if(address == null)
			return;
		if(destinationAddresses.contains(address)) {
			destinationAddresses.remove(address);
		}
	}
	
	/**
	 * Removes all the addresses from the destinations address list.
	 */
	public void clearDestinationAddresses() {
		destinationAddresses.clear();
	}
	
	
	/**
	 * Sets the frame types list.
	 * 
	 * @param types

	 */
	public void setFrameTypes(ArrayList types) {
		if(types == null) {
			frameTypes.clear();
			return;
		}
		
		// Same rule as the address lists: the list is stored without copying, and null only
		// empties the current list.
		frameTypes = types;
	}
	
	/**
	 * Returns the list of frame types.
	 * 
	 * @return The frame types list.
	 * 
	 */
	public ArrayList<XBeeAPIType> getFrameTypes() {
		return frameTypes;
	}
	
	/**
	 * Adds an specific Frame Type to the frame types 
	 * list of the filter.
	 * 
	 * @param frameType 
	 */
	public void addFrameType(XBeeAPIType frameType) {
		if(frameType == null)
			return;
		if(!frameTypes.contains(frameType)) {
			frameTypes.add(frameType);
		}
	}
	
	/**
	 * Removes an specific Frame Type from the frame types list.
	 * 
	 * @param type
	 * 
	 */
	public void removeFrameType(XBeeAPIType type) {
		if(type == null)
			return;
		if(frameTypes.contains(type)) {
			frameTypes.remove(type);
		}
	}
	
	/**
	 * Removes all the frame types from the frame types list.
	 */
	public void clearFrameTypes() {
		frameTypes.clear();
	}

	/**
	 * Resets all four flags to true and empties both address lists. It then rebuilds the frame
	 * types from the frames generator.
	 */
	public void setDefaults() {
		// All received
		filterReceived = true;
		filterAllReceived = true;
		
		// All sent
		filterSent = true;
		filterAllSent = true;
		
		// Clear source and destination addresses
		clearSourceAddresses();
		clearDestinationAddresses();
		
		// All default frame types
		clearFrameTypes();
		// Types are added directly, bypassing addFrameType, so no duplicate or null check applies
		// to this list.
		ArrayList<FramesGeneratorAPIFrame> frames = XctungPlugin.getDefault()
				.getFramesGeneratorAPIFramesManager().getProtocolFrames("All");
		for (FramesGeneratorAPIFrame frame : frames)
			frameTypes.add(XBeeAPIType.get(frame.getFrameType()));
	}
}
