package com.pelviza.xctung.ui.framesgenerator.models;

import com.pelviza.xctung.firmware.utils.ParsingUtils;

import java.util.ArrayList;

/**
 * Model class that represents an API frame.
 *
 */
public class FramesGeneratorAPIFrame {

	// Variables.
	private String name;
	private int frameType;
	/**
	 * These are raw lists, so their element types are held only by convention.
	 */
	private ArrayList protocols = new ArrayList(); // String items.
	private ArrayList exclusions = new ArrayList(); // HardwareVersionEnum items.
	private ArrayList parameters = new ArrayList(); // FramesGeneratorAPIParameter items.
	
	/**
	 * Class constructor.
	 * 
	 * @param name The frame name.
	 * @param protocols Applicable protocols.
	 * @param exclusions Hardware version exclusions.
	 * @param frameType The frame type.
	 */
	public FramesGeneratorAPIFrame(String name, ArrayList protocols, ArrayList exclusions, int frameType) {
		this.name = name;
		// The given lists are stored as they are, without a copy.
		this.protocols = protocols;
		this.exclusions = exclusions;
		this.frameType = frameType;
	}
	
	/**
	 * Returns the name of this API frame.
	 * 
	 * @return The name of this API frame.
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * Returns the protocols to which this API frame applies.
	 * 
	 * @return The protocols to which this API frame applies.
	 */
	public ArrayList getProtocols() {
		return this.protocols;
	}
	
	/**
	 * Returns the hardware version exclusions for this API frame.
	 * 
	 * @return The hardware version exclusions for this API frame.
	 */
	public ArrayList getExclusions() {
		return this.exclusions;
	}
	
	/**
	 * Returns the frame type of this API frame.
	 * 
	 * @return The frame type of this API frame.
	 */
	public int getFrameType() {
		return this.frameType;
	}
	
	/**
	 * Gets the parameters list of this API frame.
	 * 
	 * @return The parameters list of this API frame.
	 */
	public ArrayList getParameters() {
		// Returns the internal list, so a caller that changes it changes this frame.
		// EmbeddedFrameSettingControl casts it to a list of FramesGeneratorAPIParameter.
		return this.parameters;
	}
	
	/**
	 * Sets the parameters list for this API frame.
	 * 
	 * @param parameters The parameters list for this API frame.
	 */
	public void setParameters(ArrayList parameters) {
		this.parameters = parameters;
	}
	
	/**
	 * Adds the given parameter to the parameters list of this API frame.
	 * 
	 * @param parameter The parameter to add to this API frame.
	 */
	public void addParameter(FramesGeneratorAPIParameter parameter) {
		// A parameter equal to one already present is dropped. Equality here means the same name,
		// hardware versions and protocols.
		if (!this.parameters.contains(parameter)) {
			this.parameters.add(parameter);
		}
	}
	
	/**
	 * Clears the API frame parameters list.
	 */
	public void clearParameters() {
		this.parameters.clear();
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "0x" + ParsingUtils.integerToHexString(frameType, 1) + " - " + name; 
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof FramesGeneratorAPIFrame))
			return false;
		// Two frames are equal when their type and name strings match. Protocols, exclusions and
		// parameters are not compared.
		return ((FramesGeneratorAPIFrame)obj).toString().equals(toString());
	}
}
