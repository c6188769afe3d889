/*
 * XML element names, one attribute name and two values for saving a console session. The elements
 * cover a data element, the session, a frames list whose frame entries carry date, index, mode,
 * operating mode and payload, a styles list whose style entries carry start, length and mode, and
 * AT data.
 */
package com.pelviza.xctung.ui.consoles.utils;

public interface XMLConsoleSessionConstants {

	// XML standard.
	public final static String ITEM_DATA = "data";

	// Console session.
	public final static String ITEM_CONSOLE_SESSION = "console_session";
	
	// Frames list.
	public final static String ITEM_FRAMES_LIST = "frames_list";

	// Console frame.
	public final static String ITEM_FRAME = "frame";
	/**
	 * Each frame field name has the "frame_" prefix, and the operating mode is shortened to
	 * "frame_op_mode".
	 */
	public final static String ITEM_FRAME_DATE = "frame_date";
	public final static String ITEM_FRAME_INDEX = "frame_index";
	public final static String ITEM_FRAME_MODE = "frame_mode";
	public final static String ITEM_FRAME_OPERATING_MODE = "frame_op_mode";
	public final static String ITEM_FRAME_PAYLOAD = "frame_payload";

	// Styles list.
	public final static String ITEM_STYLES_LIST = "styles_list";

	// Console style.
	public final static String ITEM_STYLE = "style";
	/**
	 * The style fields hold a start and a length, both stored as text under these names.
	 */
	public final static String ITEM_STYLE_START = "style_start";
	public final static String ITEM_STYLE_LENGTH = "style_length";
	public final static String ITEM_STYLE_MODE = "style_mode";

	// Attributes.
	public final static String ATTRIBUTE_TYPE = "type";
	
	// AT data
	public final static String ITEM_AT_DATA = "at_data";
	
	// Values.
	public final static String DATA_MODE_SENT = "sent";
	/**
	 * These mode values are lower-case words, so they differ from the "SENT"/"RECV" tags in
	 * ConsoleSessionConstants and must not be mixed with them.
	 */
	public final static String DATA_MODE_RECEIVED = "received";

}
