package com.pelviza.xctung.uicomponents.images;

/**
 * Constant paths to the images in the plug-in.
 */
public interface ImageConstants {

	// Directories

	/** Place for the images. */
	public static final String IMAGES_DIR = "icons/";

	/** Place for the 16x16 images. */
	public static final String OBJ_16 = "icons/obj16/";

	/** Place for the 24x24 images. */
	public static final String OBJ_24 = "icons/obj24/";

	/** Place for the 32x32 images. */
	public static final String OBJ_32 = "icons/obj32/";

	/** Place for the 48x48 images. */
	public static final String OBJ_48 = "icons/obj48/";
	
	/** Place for the 64x64 images. */
	public static final String OBJ_64 = "icons/obj64/";

	/** Place for the toolbar buttons (tool images). */
	public static final String ETOOL_16 = "icons/etool16/";

	/** Place for the toolbar buttons (tool images). */
	public static final String ETOOL_24 = "icons/etool24/";

	/** Place for the toolbar buttons (tool images). */
	public static final String ETOOL_32 = "icons/etool32/";

	/** Place for the toolbar buttons (tool images). */
	public static final String ETOOL_48 = "icons/etool48/";

	/** Place for the devices images. */
	public static final String DEVICES_48 = "icons/devices48/";

	/** Place for the devices images. */
	public static final String DEVICES_64 = "icons/devices64/";

	/** Place for the overlay buttons. */
	public static final String OVER_24 = "icons/over24/";

	/** Place for the images. */
	public static final String OVER_32 = "icons/over32/";

	/** Place for the messages images. */
	public static final String MESSAGES = "icons/messages/";

	/** Place for the images. */
	public static final String IMAGES = "icons/images/";

	/** Path to the animations directory. */
	public static final String ANIMATIONS = "icons/animations/";

	/** Path to the title bar images directory. */
	public static final String HEADERS = "icons/headers/";

	/** Path to the console lines images directory. */
	public static final String CONSOLE_LINES = "icons/console_lines/";

	// ---------------------------------------------------------------------
	// Toolbar separators
	// ---------------------------------------------------------------------

	/** The id for the left separator. */
	public static final int ID_TOOLBAR_SEPARATOR_LEFT = 0;

	/** The id for the left separator. */
	public static final int ID_TOOLBAR_SEPARATOR_LEFT_FLIP = 1;

	/** The id for the narrow separator. */
	public static final int ID_TOOLBAR_SEPARATOR_NARROW = 2;

	/** The id for the separator that fills the whole space. */
	public static final int ID_TOOLBAR_SEPARATOR_NONE = 3;

	/** The id for the separator that fills the whole space in a narrow toolbar. */
	public static final int ID_TOOLBAR_SEPARATOR_NONE_NARROW = 4;

	/** The id for the right separator. */
	public static final int ID_TOOLBAR_SEPARATOR_RIGHT = 5;

	/** The id for the right separator. */
	public static final int ID_TOOLBAR_SEPARATOR_RIGHT_FLIP = 6;

	/** Image corresponding to the confirm saved settings. */
	public static final int ID_SETTING_WRITTEN = 7;

	/** Image corresponding to the has-writable-data symbol. */
	public static final int ID_SETTING_CHANGED = 8;

}
