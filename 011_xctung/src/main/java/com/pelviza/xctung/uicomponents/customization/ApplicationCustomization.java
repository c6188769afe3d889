/*
 * Exposes each customization setting as an interface constant whose value is read once, when the
 * interface is first initialized, by calling CustomizationFileReader.getParameter with the
 * matching key and default from CustomizationConstants. The first lookup makes the reader load the
 * customization file into one shared Properties object under its lock. Every later lookup reads
 * that same object. Because the fields are final and set only during initialization, their values
 * stay fixed for the rest of the run. When the file is absent or has no entries, every field takes
 * its default. These initializers call methods, so the fields are not compile-time constants and
 * are not inlined into callers.
 */
package com.pelviza.xctung.uicomponents.customization;

/**
 * Provides the application customization details.
 */
public interface ApplicationCustomization extends CustomizationConstants {
	
	/**
	 * Reading the default here initializes CustomizationConstants, which asks the Eclipse platform
	 * for the product name. Every single quote is then removed from the configured or default
	 * name, so a value of My'App becomes MyApp; no other characters are changed.
	 */
	static final String APPLICATION_NAME = CustomizationFileReader.getParameter(PARAMETER_APPLICATION_NAME, DEFAULT_PARAMETER_APPLICATION_NAME).replace("'", "");
	/**
	 * The help address comes back exactly as written in the file, with no check of its form.
	 */
	static final String HELP_URL = CustomizationFileReader.getParameter(PARAMETER_HELP_PAGE , DEFAULT_PARAMETER_HELP_PAGE);
	
	/**
	 * Boolean fields go through the boolean overload. It turns the default into "true" or "false",
	 * looks the key up as text and parses the result with Boolean.valueOf. Only "true" in any
	 * letter case gives true, so a value such as "yes" or "1" gives false even where the default
	 * is true.
	 */
	static final boolean SMALL_TOOLBARS = CustomizationFileReader.getParameter(PARAMETER_SMALL_TOOLBARS, DEFAULT_PARAMETER_SMALL_TOOLBARS);
	static final boolean ENABLE_TOOLBAR_TEXTS = CustomizationFileReader.getParameter(PARAMETER_TOOLBARS_TEXTS, DEFAULT_PARAMETER_TOOLBARS_TEXTS);
	/**
	 * Like SMALL_TOOLBARS, this flag defaults to false, so the file must set it to true to switch
	 * it on.
	 */
	static final boolean ENABLE_DEVICES_TOOLBAR = CustomizationFileReader.getParameter(PARAMETER_DEVICES_TOOLBAR, DEFAULT_PARAMETER_DEVICES_TOOLBAR);
	static final boolean SHOW_MENU = CustomizationFileReader.getParameter(PARAMETER_SHOW_MENU, DEFAULT_PARAMETER_SHOW_MENU);
	/**
	 * The int overload parses the text with Integer.valueOf, so "120" gives 120 and a missing key
	 * gives the default 100. Text that is not a decimal integer, such as "12px", throws
	 * NumberFormatException while this interface initializes, and the JVM reports that as
	 * ExceptionInInitializerError.
	 */
	static final int FONTS_SIZE = CustomizationFileReader.getParameter(PARAMETER_FONTS_SIZE, DEFAULT_PARAMETER_FONTS_SIZE);
	
	/**
	 * The three perspective flags are separate keys, and nothing here combines them, so all three
	 * can be false at once.
	 */
	static final boolean ENABLE_CONFIGURATION_PERSPECTIVE = CustomizationFileReader.getParameter(PARAMETER_ENABLE_CONFIGURATION_PERSPECTIVE, DEFAULT_PARAMETER_ENABLE_CONFIGURATION_PERSPECTIVE);
	static final boolean ENABLE_CONSOLES_PERSPECTIVE = CustomizationFileReader.getParameter(PARAMETER_ENABLE_CONSOLES_PERSPECTIVE, DEFAULT_PARAMETER_ENABLE_CONSOLES_PERSPECTIVE);
	static final boolean ENABLE_NETWORK_PERSPECTIVE = CustomizationFileReader.getParameter(PARAMETER_ENABLE_NETWORK_PERSPECTIVE, DEFAULT_PARAMETER_ENABLE_NETWORK_PERSPECTIVE);
	
	/**
	 * ENABLE_TOOLS and the per-tool flags below are read independently. No code here makes a
	 * per-tool flag depend on ENABLE_TOOLS, so any combining must happen where they are used.
	 */
	static final boolean ENABLE_TOOLS = CustomizationFileReader.getParameter(PARAMETER_ENABLE_TOOLS, DEFAULT_PARAMETER_ENABLE_TOOLS);
	/**
	 * The key for each tool flag is spelled enable_tool_... in the singular, as set in
	 * CustomizationConstants, not after the field's ENABLE_TOOLS_ prefix.
	 */
	static final boolean ENABLE_TOOLS_FRAMES_GENERATOR = CustomizationFileReader.getParameter(PARAMETER_ENABLE_TOOLS_FRAMES_GENERATOR, DEFAULT_PARAMETER_ENABLE_TOOLS_FRAMES_GENERATOR);
	static final boolean ENABLE_TOOLS_FRAMES_INTERPRETER = CustomizationFileReader.getParameter(PARAMETER_ENABLE_TOOLS_FRAMES_INTERPRETER, DEFAULT_PARAMETER_ENABLE_TOOLS_FRAMES_INTERPRETER);
	static final boolean ENABLE_TOOLS_XBEE_RECOVERY = CustomizationFileReader.getParameter(PARAMETER_ENABLE_TOOLS_XBEE_RECOVERY, DEFAULT_PARAMETER_ENABLE_TOOLS_XBEE_RECOVERY);
	static final boolean ENABLE_TOOLS_LOAD_CONSOLE_SESSION = CustomizationFileReader.getParameter(PARAMETER_ENABLE_TOOLS_LOAD_CONSOLE_SESSION, DEFAULT_PARAMETER_ENABLE_TOOLS_LOAD_CONSOLE_SESSION);
	static final boolean ENABLE_TOOLS_RANGE_TEST = CustomizationFileReader.getParameter(PARAMETER_ENABLE_TOOLS_RANGE_TEST, DEFAULT_PARAMETER_ENABLE_TOOLS_RANGE_TEST);
	static final boolean ENABLE_TOOLS_FIRMWARE_EXPLORER = CustomizationFileReader.getParameter(PARAMETER_ENABLE_TOOLS_FIRMWARE_EXPLORER, DEFAULT_PARAMETER_ENABLE_TOOLS_FIRMWARE_EXPLORER);
	static final boolean ENABLE_TOOLS_SERIAL_CONSOLE = CustomizationFileReader.getParameter(PARAMETER_ENABLE_TOOLS_SERIAL_CONSOLE, DEFAULT_PARAMETER_ENABLE_TOOLS_SERIAL_CONSOLE);
	static final boolean ENABLE_TOOLS_SPECTRUM_ANALYZER = CustomizationFileReader.getParameter(PARAMETER_ENABLE_TOOLS_SPECTRUM_ANALYZER, DEFAULT_PARAMETER_ENABLE_TOOLS_SPECTRUM_ANALYZER);
	static final boolean ENABLE_TOOLS_THROUGHPUT = CustomizationFileReader.getParameter(PARAMETER_ENABLE_TOOLS_THROUGHPUT, DEFAULT_PARAMETER_ENABLE_TOOLS_THROUGHPUT);
	static final boolean ENABLE_TOOLS_MICROPYTHON_CONSOLE = CustomizationFileReader.getParameter(PARAMETER_ENABLE_TOOLS_MICROPYTHON_CONSOLE, DEFAULT_PARAMETER_ENABLE_TOOLS_MICROPYTHON_CONSOLE);
	static final boolean ENABLE_TOOLS_FILESYSTEM_MANAGER = CustomizationFileReader.getParameter(PARAMETER_ENABLE_TOOLS_FILESYSTEM_MANAGER, DEFAULT_PARAMETER_ENABLE_TOOLS_FILESYSTEM_MANAGER);
	static final boolean ENABLE_TOOLS_PROFILE_EDITOR = CustomizationFileReader.getParameter(PARAMETER_ENABLE_TOOLS_PROFILE_EDITOR, DEFAULT_PARAMETER_ENABLE_TOOLS_PROFILE_EDITOR);
	
	static final boolean ENABLE_PREFERENCES  = CustomizationFileReader.getParameter(PARAMETER_ENABLE_PREFERENCES, DEFAULT_PARAMETER_ENABLE_PREFERENCES);
	
	static final boolean ENABLE_FEEDBACK = CustomizationFileReader.getParameter(PARAMETER_ENABLE_FEEDBACK, DEFAULT_PARAMETER_ENABLE_FEEDBACK);
	
	/**
	 * As with the tools, the help flags below are separate lookups and do not depend on
	 * ENABLE_HELP here.
	 */
	static final boolean ENABLE_HELP = CustomizationFileReader.getParameter(PARAMETER_ENABLE_HELP, DEFAULT_PARAMETER_ENABLE_HELP);
	static final boolean ENABLE_HELP_HELP_CONTENTS = CustomizationFileReader.getParameter(PARAMETER_ENABLE_HELP_HELP_CONTENTS, DEFAULT_PARAMETER_ENABLE_HELP_HELP_CONTENTS);
	static final boolean ENABLE_HELP_CHANGE_LOG = CustomizationFileReader.getParameter(PARAMETER_ENABLE_HELP_CHANGE_LOG, DEFAULT_PARAMETER_ENABLE_HELP_CHANGE_LOG);
	static final boolean ENABLE_HELP_UPDATE_RADIO_FIRMWARE = CustomizationFileReader.getParameter(PARAMETER_ENABLE_HELP_UPDATE_RADIO_FIRMWARE, DEFAULT_PARAMETER_ENABLE_HELP_UPDATE_RADIO_FIRMWARE);
	static final boolean ENABLE_HELP_UPDATE_TOOL = CustomizationFileReader.getParameter(PARAMETER_ENABLE_HELP_UPDATE_TOOL, DEFAULT_PARAMETER_ENABLE_HELP_UPDATE_TOOL);
	static final boolean ENABLE_HELP_ABOUT = CustomizationFileReader.getParameter(PARAMETER_ENABLE_HELP_ABOUT, DEFAULT_PARAMETER_ENABLE_HELP_ABOUT);
	
	/**
	 * This flag is read from the enable_usage_survey key, not from a key named after the field.
	 */
	static final boolean ENABLE_HELP_SURVEY = CustomizationFileReader.getParameter(PARAMETER_ENABLE_HELP_SURVEY, DEFAULT_PARAMETER_ENABLE_HELP_SURVEY);
	
	/**
	 * Colours are kept as raw strings. The defaults are written as # followed by six hex digits,
	 * but a value from the file is passed on unchanged and unchecked, so its format is left to the
	 * code that parses it.
	 */
	static final String COLOR_APPLICATION_BACKGROUND = CustomizationFileReader.getParameter(PARAMETER_COLOR_APPLICATION_BACKGROUND, DEFAULT_PARAMETER_COLOR_APPLICATION_BACKGROUND);
	static final String COLOR_APPLICATION_TABS = CustomizationFileReader.getParameter(PARAMETER_COLOR_APPLICATION_TABS, DEFAULT_PARAMETER_COLOR_APPLICATION_TABS);
	static final String COLOR_APPLICATION_PANELS_BACK = CustomizationFileReader.getParameter(PARAMETER_COLOR_APPLICATION_PANELS_BACK, DEFAULT_PARAMETER_COLOR_APPLICATION_PANELS_BACK);
	static final String COLOR_APPLICATION_PANELS_FRONT = CustomizationFileReader.getParameter(PARAMETER_COLOR_APPLICATION_PANELS_FRONT, DEFAULT_PARAMETER_COLOR_APPLICATION_PANELS_FRONT);
	
	static final String COLOR_DEVICE = CustomizationFileReader.getParameter(PARAMETER_COLOR_DEVICE, DEFAULT_PARAMETER_COLOR_DEVICE);
	static final String COLOR_DEVICE_TEXTS_PANEL = CustomizationFileReader.getParameter(PARAMETER_COLOR_DEVICE_TEXTS_PANEL, DEFAULT_PARAMETER_COLOR_DEVICE_TEXTS_PANEL);
	static final String COLOR_DEVICE_SELECTED = CustomizationFileReader.getParameter(PARAMETER_COLOR_DEVICE_SELECTED, DEFAULT_PARAMETER_COLOR_DEVICE_SELECTED);
	static final String COLOR_DEVICE_SELECTED_TEXTS_PANEL = CustomizationFileReader.getParameter(PARAMETER_COLOR_DEVICE_SELECTED_TEXTS_PANEL, DEFAULT_PARAMETER_COLOR_DEVICE_SELECTED_TEXTS_PANEL);
	static final String COLOR_DEVICE_HIGHLIGHT = CustomizationFileReader.getParameter(PARAMETER_COLOR_DEVICE_HIGHLIGHT, DEFAULT_PARAMETER_COLOR_DEVICE_HIGHLIGHT);
	static final String COLOR_DEVICE_HIGHLIGHT_TEXTS_PANEL = CustomizationFileReader.getParameter(PARAMETER_COLOR_DEVICE_HIGHLIGHT_TEXTS_PANEL, DEFAULT_PARAMETER_COLOR_DEVICE_HIGHLIGHT_TEXTS_PANEL);
	
	static final String COLOR_SETTING = CustomizationFileReader.getParameter(PARAMETER_COLOR_SETTING, DEFAULT_PARAMETER_COLOR_SETTING);
	static final String COLOR_SETTING_NOT_DEFAULT = CustomizationFileReader.getParameter(PARAMETER_COLOR_SETTING_NOT_DEFAULT, DEFAULT_PARAMETER_COLOR_SETTING_NOT_DEFAULT);
	static final String COLOR_SETTING_NOT_DEFAULT_NOT_WRITTEN = CustomizationFileReader.getParameter(PARAMETER_COLOR_SETTING_NOT_DEFAULT_NOT_WRITTEN, DEFAULT_PARAMETER_COLOR_SETTING_NOT_DEFAULT_NOT_WRITTEN);
	static final String COLOR_SETTING_ERROR = CustomizationFileReader.getParameter(PARAMETER_COLOR_SETTING_ERROR, DEFAULT_PARAMETER_COLOR_SETTING_ERROR);
	static final String COLOR_SETTING_HIGHLIGHT = CustomizationFileReader.getParameter(PARAMETER_COLOR_SETTING_HIGHLIGHT, DEFAULT_PARAMETER_COLOR_SETTING_HIGHLIGHT);
	static final String COLOR_SETTING_DESCRIPTION = CustomizationFileReader.getParameter(PARAMETER_COLOR_SETTING_DESCRIPTION, DEFAULT_PARAMETER_COLOR_SETTING_DESCRIPTION);
	/**
	 * For every field here, a key present in the file with an empty value gives an empty string,
	 * not the default, because getParameter falls back only when the key is absent. For a boolean
	 * flag that empty string reads as false, and for FONTS_SIZE it throws.
	 */
	static final String COLOR_SETTING_ERROR_DESCRIPTION = CustomizationFileReader.getParameter(PARAMETER_COLOR_SETTING_ERROR_DESCRIPTION, DEFAULT_PARAMETER_COLOR_SETTING_ERROR_DESCRIPTION);
}
