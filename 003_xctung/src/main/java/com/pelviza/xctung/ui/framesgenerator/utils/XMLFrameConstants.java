/*
 * String constants grouped by frame and by parameter. As interface fields they are implicitly
 * public, static and final, so the modifiers below add nothing. Any class that implements or
 * refers to this interface shares these values, and changing one changes the name used everywhere
 * it is read.
 */
package com.pelviza.xctung.ui.framesgenerator.utils;

/**
 * This interface contains the tag and attribute names of the API frame definition files
 * ({@code xml_frames/*.xml}).
 */
public interface XMLFrameConstants {

	// Frame.
	public final static String XML_FRAME = "frame";
	public final static String XML_ATTRIBUTE_NAME = "name";
	public final static String XML_FRAME_TYPE = "frame_type";
	public final static String XML_EXCLUSIONS = "exclusions";
	public final static String XML_PROTOCOLS = "protocols";
	public final static String XML_PROTOCOL = "protocol";
	public final static String XML_PARAMETERS = "parameters";
	public final static String XML_PARAMETER = "parameter";

	// Parameter.
	public final static String XML_DESCRIPTION = "description";
	public final static String XML_CONTROL_TYPE = "control_type";
	public final static String XML_DEFAULT_VALUE = "default_value";
	public final static String XML_OPTIONAL = "optional";
	public final static String XML_ENABLED = "enabled";
	/**
	 * The bytes attributes are named here only as strings, so turning their values into numbers is
	 * up to whatever reads them.
	 */
	public final static String XML_BYTES_MIN = "bytes_min";
	public final static String XML_BYTES_MAX = "bytes_max";
	public final static String XML_BYTES_LENGTH = "bytes_length";
	public final static String XML_ITEMS = "items";
	public final static String XML_ITEM = "item";
	public final static String XML_APPLIES_TO = "applies_to";
	public final static String XML_HW_VERSION = "hw_version";
}
