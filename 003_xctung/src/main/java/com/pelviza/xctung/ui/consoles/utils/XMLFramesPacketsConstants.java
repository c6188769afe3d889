package com.pelviza.xctung.ui.consoles.utils;

/**
 * This interface contains all constants related to the XML file containing
 * a set of API frames and packets.
 *
 */
public interface XMLFramesPacketsConstants {
	
	// Items.
	public final static String ITEM_DATA = "data";
	public final static String ITEM_FRAMES_LIST = "frames_list";
	public final static String ITEM_FRAME = "frame";
	/**
	 * Frames and packets share the element name "payload"; only the enclosing frame or packet
	 * element tells them apart.
	 */
	public final static String ITEM_FRAME_PAYLOAD = "payload";
	public final static String ITEM_LOOP = "loop";
	public final static String ITEM_REPEAT_TIMES = "repeat_times";
	public final static String ITEM_REPEAT_PERIOD = "repeat_period";
	public final static String ITEM_PACKETS_LIST = "packets_list";
	public final static String ITEM_PACKET = "packet";
	public final static String ITEM_PACKET_PAYLOAD = "payload";
	
	// Attributes.
	public final static String ATTRIBUTE_NAME = "name";

}
