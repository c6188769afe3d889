/*
 * Pairs each key that can appear in the customization file with the value used when the file does
 * not supply it. The PARAMETER_ strings are the exact property names the reader looks up.
 * ApplicationCustomization passes each DEFAULT_PARAMETER_ value to the reader together with the
 * key of the same suffix. All members are implicitly public, static and final. Every one except
 * DEFAULT_PARAMETER_APPLICATION_NAME is a compile-time constant, so referencing classes hold a
 * copy of the value and must be recompiled when it changes.
 */
package com.pelviza.xctung.uicomponents.customization;

import org.eclipse.core.runtime.Platform;

/**
 * Constants for customizable properties.
 */
public interface CustomizationConstants {
	
	// Parameters.
	@SuppressWarnings("javadoc")
	static final String PARAMETER_APPLICATION_NAME = "application_name"; //$NON-NLS-1$
	/**
	 * Each of these annotations only silences the missing-Javadoc warning for the constant below
	 * it and has no effect at run time.
	 */
	@SuppressWarnings("javadoc")
	static final String PARAMETER_HELP_PAGE = "help_page"; //$NON-NLS-1$
	
	/**
	 * java.util.Properties matches keys exactly and case-sensitively, so the file must spell them
	 * as these strings, not as the constant names.
	 */
	@SuppressWarnings("javadoc")
	static final String PARAMETER_SMALL_TOOLBARS = "small_toolbars"; //$NON-NLS-1$
	@SuppressWarnings("javadoc")
	static final String PARAMETER_TOOLBARS_TEXTS = "toolbars_texts"; //$NON-NLS-1$
	@SuppressWarnings("javadoc")
	static final String PARAMETER_DEVICES_TOOLBAR = "devices_toolbar"; //$NON-NLS-1$
	@SuppressWarnings("javadoc")
	static final String PARAMETER_SHOW_MENU = "show_menu"; //$NON-NLS-1$
	/**
	 * The value under this key must parse as a decimal int, because it is read through the int
	 * overload of getParameter.
	 */
	@SuppressWarnings("javadoc")
	static final String PARAMETER_FONTS_SIZE = "fonts_size"; //$NON-NLS-1$

	/**
	 * The perspective, tool, preferences, feedback and help keys from here on are all read as
	 * booleans.
	 */
	@SuppressWarnings("javadoc")
	static final String PARAMETER_ENABLE_CONFIGURATION_PERSPECTIVE = "enable_configuration_perspective";
	@SuppressWarnings("javadoc")
	static final String PARAMETER_ENABLE_CONSOLES_PERSPECTIVE = "enable_consoles_perspective";
	@SuppressWarnings("javadoc")
	static final String PARAMETER_ENABLE_NETWORK_PERSPECTIVE = "enable_network_perspective";
	
	@SuppressWarnings("javadoc")
	static final String PARAMETER_ENABLE_TOOLS = "enable_tools";
	/**
	 * From here the key strings say enable_tool_ in the singular while the constant names say
	 * TOOLS. A file entry written as enable_tools_frames_generator therefore does not match, and
	 * the default applies.
	 */
	@SuppressWarnings("javadoc")
	static final String PARAMETER_ENABLE_TOOLS_FRAMES_GENERATOR = "enable_tool_frames_generator";
	@SuppressWarnings("javadoc")
	static final String PARAMETER_ENABLE_TOOLS_FRAMES_INTERPRETER = "enable_tool_frames_interpreter";
	@SuppressWarnings("javadoc")
	static final String PARAMETER_ENABLE_TOOLS_XBEE_RECOVERY = "enable_tool_xbee_recovery";
	@SuppressWarnings("javadoc")
	static final String PARAMETER_ENABLE_TOOLS_LOAD_CONSOLE_SESSION = "enable_tool_load_console_session";
	@SuppressWarnings("javadoc")
	static final String PARAMETER_ENABLE_TOOLS_RANGE_TEST = "enable_tool_range_test";
	@SuppressWarnings("javadoc")
	static final String PARAMETER_ENABLE_TOOLS_FIRMWARE_EXPLORER = "enable_tool_firmware_explorer";
	@SuppressWarnings("javadoc")
	static final String PARAMETER_ENABLE_TOOLS_SERIAL_CONSOLE = "enable_tool_serial_console";
	@SuppressWarnings("javadoc")
	static final String PARAMETER_ENABLE_TOOLS_SPECTRUM_ANALYZER = "enable_tool_spectrum_analyzer";
	@SuppressWarnings("javadoc")
	static final String PARAMETER_ENABLE_TOOLS_THROUGHPUT = "enable_tool_throughput";
	@SuppressWarnings("javadoc")
	static final String PARAMETER_ENABLE_TOOLS_MICROPYTHON_CONSOLE = "enable_tool_micropython_console";
	@SuppressWarnings("javadoc")
	static final String PARAMETER_ENABLE_TOOLS_FILESYSTEM_MANAGER = "enable_tool_filesystem_manager";
	@SuppressWarnings("javadoc")
	static final String PARAMETER_ENABLE_TOOLS_PROFILE_EDITOR = "enable_tool_profile_editor";
	
	/**
	 * A single flag with no sub-keys. The same holds for feedback below.
	 */
	@SuppressWarnings("javadoc")
	static final String PARAMETER_ENABLE_PREFERENCES = "enable_preferences";
	
	@SuppressWarnings("javadoc")
	static final String PARAMETER_ENABLE_FEEDBACK = "enable_feedback";
	
	@SuppressWarnings("javadoc")
	static final String PARAMETER_ENABLE_HELP = "enable_help";
	@SuppressWarnings("javadoc")
	static final String PARAMETER_ENABLE_HELP_HELP_CONTENTS = "enable_help_help_contents";
	@SuppressWarnings("javadoc")
	static final String PARAMETER_ENABLE_HELP_CHANGE_LOG = "enable_help_change_log";
	@SuppressWarnings("javadoc")
	static final String PARAMETER_ENABLE_HELP_UPDATE_RADIO_FIRMWARE = "enable_help_update_radio_firmware";
	@SuppressWarnings("javadoc")
	static final String PARAMETER_ENABLE_HELP_UPDATE_TOOL = "enable_help_update_tool";
	@SuppressWarnings("javadoc")
	static final String PARAMETER_ENABLE_HELP_ABOUT = "enable_help_about";
	
	/**
	 * This key's text names a usage survey, so the file entry is enable_usage_survey even though
	 * the constant sits with the help keys.
	 */
	@SuppressWarnings("javadoc")
	static final String PARAMETER_ENABLE_HELP_SURVEY = "enable_usage_survey";
	
	/**
	 * Colour keys follow. The file supplies the colour text itself, and the reader returns it
	 * unchanged.
	 */
	@SuppressWarnings("javadoc")
	static final String PARAMETER_COLOR_APPLICATION_BACKGROUND = "color_application_background";
	@SuppressWarnings("javadoc")
	static final String PARAMETER_COLOR_APPLICATION_TABS = "color_application_tabs";
	@SuppressWarnings("javadoc")
	static final String PARAMETER_COLOR_APPLICATION_PANELS_BACK = "color_application_panels_back";
	@SuppressWarnings("javadoc")
	static final String PARAMETER_COLOR_APPLICATION_PANELS_FRONT = "color_application_panels_front";
	
	@SuppressWarnings("javadoc")
	static final String PARAMETER_COLOR_DEVICE = "color_device";
	@SuppressWarnings("javadoc")
	static final String PARAMETER_COLOR_DEVICE_TEXTS_PANEL = "color_device_texts_panel";
	@SuppressWarnings("javadoc")
	static final String PARAMETER_COLOR_DEVICE_SELECTED = "color_device_selected";
	@SuppressWarnings("javadoc")
	static final String PARAMETER_COLOR_DEVICE_SELECTED_TEXTS_PANEL = "color_device_selected_texts_panel";
	@SuppressWarnings("javadoc")
	static final String PARAMETER_COLOR_DEVICE_HIGHLIGHT = "color_device_highlight";
	@SuppressWarnings("javadoc")
	static final String PARAMETER_COLOR_DEVICE_HIGHLIGHT_TEXTS_PANEL = "color_device_highlight_texts_panel";
	
	@SuppressWarnings("javadoc")
	static final String PARAMETER_COLOR_SETTING = "color_setting";
	@SuppressWarnings("javadoc")
	static final String PARAMETER_COLOR_SETTING_NOT_DEFAULT = "color_setting_not_default";
	@SuppressWarnings("javadoc")
	static final String PARAMETER_COLOR_SETTING_NOT_DEFAULT_NOT_WRITTEN = "color_setting_not_default_not_written";
	@SuppressWarnings("javadoc")
	static final String PARAMETER_COLOR_SETTING_ERROR = "color_setting_error";
	@SuppressWarnings("javadoc")
	static final String PARAMETER_COLOR_SETTING_HIGHLIGHT = "color_setting_highlight";
	@SuppressWarnings("javadoc")
	static final String PARAMETER_COLOR_SETTING_DESCRIPTION = "color_setting_description";
	/**
	 * This is the last key; each key above has a DEFAULT_PARAMETER_ counterpart below with the
	 * same suffix.
	 */
	@SuppressWarnings("javadoc")
	static final String PARAMETER_COLOR_SETTING_ERROR_DESCRIPTION = "color_setting_error_description";
	
	// Default parameters.
	@SuppressWarnings("javadoc")
	static final String DEFAULT_APPLICATION_NAME = "XCTU"; //$NON-NLS-1$
	/**
	 * This value is worked out once, when this interface is initialized. Platform.getProduct()
	 * returns null when the running Eclipse application defines no product, and then the fixed
	 * DEFAULT_APPLICATION_NAME is used; otherwise the product's own name becomes the default.
	 */
	@SuppressWarnings("javadoc")
	static final String DEFAULT_PARAMETER_APPLICATION_NAME = Platform.getProduct() != null ? Platform.getProduct().getName() : DEFAULT_APPLICATION_NAME;
	/**
	 * Used as-is when help_page is absent from the file.
	 */
	@SuppressWarnings("javadoc")
	static final String DEFAULT_PARAMETER_HELP_PAGE = "http://docs.example/resources/documentation/html/user_guide.htm"; //$NON-NLS-1$
	
	/**
	 * Boolean defaults travel to the reader as text and are parsed back. For example, false
	 * becomes "false" and returns as false, so a default survives unchanged when its key is
	 * missing.
	 */
	@SuppressWarnings("javadoc")
	static final boolean DEFAULT_PARAMETER_SMALL_TOOLBARS = false;
	@SuppressWarnings("javadoc")
	static final boolean DEFAULT_PARAMETER_TOOLBARS_TEXTS = true;
	/**
	 * Like the small-toolbars default, this is false, unlike the other flags.
	 */
	@SuppressWarnings("javadoc")
	static final boolean DEFAULT_PARAMETER_DEVICES_TOOLBAR = false;
	@SuppressWarnings("javadoc")
	static final boolean DEFAULT_PARAMETER_SHOW_MENU = true;
	/**
	 * Passed to the reader as "100" and parsed back to 100 when fonts_size is absent.
	 */
	@SuppressWarnings("javadoc")
	static final int DEFAULT_PARAMETER_FONTS_SIZE = 100;
	
	@SuppressWarnings("javadoc")
	static final boolean DEFAULT_PARAMETER_ENABLE_CONFIGURATION_PERSPECTIVE = true;
	@SuppressWarnings("javadoc")
	static final boolean DEFAULT_PARAMETER_ENABLE_CONSOLES_PERSPECTIVE = true;
	@SuppressWarnings("javadoc")
	static final boolean DEFAULT_PARAMETER_ENABLE_NETWORK_PERSPECTIVE = true;
	
	/**
	 * All perspective, tool, preferences, feedback and help flags default to true. A customization
	 * file therefore only needs to list the features it turns off.
	 */
	@SuppressWarnings("javadoc")
	static final boolean DEFAULT_PARAMETER_ENABLE_TOOLS = true;
	@SuppressWarnings("javadoc")
	static final boolean DEFAULT_PARAMETER_ENABLE_TOOLS_FRAMES_GENERATOR = true;
	@SuppressWarnings("javadoc")
	static final boolean DEFAULT_PARAMETER_ENABLE_TOOLS_FRAMES_INTERPRETER = true;
	@SuppressWarnings("javadoc")
	static final boolean DEFAULT_PARAMETER_ENABLE_TOOLS_XBEE_RECOVERY = true;
	@SuppressWarnings("javadoc")
	static final boolean DEFAULT_PARAMETER_ENABLE_TOOLS_LOAD_CONSOLE_SESSION = true;
	@SuppressWarnings("javadoc")
	static final boolean DEFAULT_PARAMETER_ENABLE_TOOLS_RANGE_TEST = true;
	@SuppressWarnings("javadoc")
	static final boolean DEFAULT_PARAMETER_ENABLE_TOOLS_FIRMWARE_EXPLORER = true;
	@SuppressWarnings("javadoc")
	static final boolean DEFAULT_PARAMETER_ENABLE_TOOLS_SERIAL_CONSOLE = true;
	@SuppressWarnings("javadoc")
	static final boolean DEFAULT_PARAMETER_ENABLE_TOOLS_SPECTRUM_ANALYZER = true;
	@SuppressWarnings("javadoc")
	static final boolean DEFAULT_PARAMETER_ENABLE_TOOLS_THROUGHPUT = true;
	@SuppressWarnings("javadoc")
	static final boolean DEFAULT_PARAMETER_ENABLE_TOOLS_MICROPYTHON_CONSOLE = true;
	@SuppressWarnings("javadoc")
	static final boolean DEFAULT_PARAMETER_ENABLE_TOOLS_FILESYSTEM_MANAGER = true;
	@SuppressWarnings("javadoc")
	static final boolean DEFAULT_PARAMETER_ENABLE_TOOLS_PROFILE_EDITOR = true;
	
	@SuppressWarnings("javadoc")
	static final boolean DEFAULT_PARAMETER_ENABLE_PREFERENCES = true;
	
	@SuppressWarnings("javadoc")
	static final boolean DEFAULT_PARAMETER_ENABLE_FEEDBACK = true;
	
	/**
	 * If enable_help is missing, help is on even when the file sets the help sub-keys below.
	 */
	@SuppressWarnings("javadoc")
	static final boolean DEFAULT_PARAMETER_ENABLE_HELP = true;
	@SuppressWarnings("javadoc")
	static final boolean DEFAULT_PARAMETER_ENABLE_HELP_HELP_CONTENTS = true;
	@SuppressWarnings("javadoc")
	static final boolean DEFAULT_PARAMETER_ENABLE_HELP_CHANGE_LOG = true;
	@SuppressWarnings("javadoc")
	static final boolean DEFAULT_PARAMETER_ENABLE_HELP_UPDATE_RADIO_FIRMWARE = true;
	@SuppressWarnings("javadoc")
	static final boolean DEFAULT_PARAMETER_ENABLE_HELP_UPDATE_TOOL = true;
	@SuppressWarnings("javadoc")
	static final boolean DEFAULT_PARAMETER_ENABLE_HELP_ABOUT = true;
	
	@SuppressWarnings("javadoc")
	static final boolean DEFAULT_PARAMETER_ENABLE_HELP_SURVEY = true;
	
	/**
	 * Colour defaults are # followed by six hex digits, and the letter case varies between
	 * entries.
	 */
	@SuppressWarnings("javadoc")
	static final String DEFAULT_PARAMETER_COLOR_APPLICATION_BACKGROUND = "#84C361";
	@SuppressWarnings("javadoc")
	static final String DEFAULT_PARAMETER_COLOR_APPLICATION_TABS = "#FFFFFF";
	@SuppressWarnings("javadoc")
	static final String DEFAULT_PARAMETER_COLOR_APPLICATION_PANELS_BACK = "#cecece";
	@SuppressWarnings("javadoc")
	static final String DEFAULT_PARAMETER_COLOR_APPLICATION_PANELS_FRONT = "#a2a2a2";
	
	/**
	 * Shares its default text with DEFAULT_PARAMETER_COLOR_APPLICATION_PANELS_BACK, but they are
	 * separate keys, so overriding one in the file leaves the other at its default.
	 */
	@SuppressWarnings("javadoc")
	static final String DEFAULT_PARAMETER_COLOR_DEVICE = "#cecece";
	@SuppressWarnings("javadoc")
	static final String DEFAULT_PARAMETER_COLOR_DEVICE_TEXTS_PANEL = "#e8e8e8";
	@SuppressWarnings("javadoc")
	static final String DEFAULT_PARAMETER_COLOR_DEVICE_SELECTED = "#01b7ff";
	@SuppressWarnings("javadoc")
	static final String DEFAULT_PARAMETER_COLOR_DEVICE_SELECTED_TEXTS_PANEL = "#ade8ff";
	@SuppressWarnings("javadoc")
	static final String DEFAULT_PARAMETER_COLOR_DEVICE_HIGHLIGHT = "#ffea58";
	@SuppressWarnings("javadoc")
	static final String DEFAULT_PARAMETER_COLOR_DEVICE_HIGHLIGHT_TEXTS_PANEL = "#fff5b0";
	
	@SuppressWarnings("javadoc")
	static final String DEFAULT_PARAMETER_COLOR_SETTING = "#cfd2cc";
	/**
	 * Has the same default text as DEFAULT_PARAMETER_COLOR_DEVICE_SELECTED, yet each key is still
	 * read and overridden on its own.
	 */
	@SuppressWarnings("javadoc")
	static final String DEFAULT_PARAMETER_COLOR_SETTING_NOT_DEFAULT = "#01b7ff";
	/**
	 * Matches the application background default apart from letter case. Again, each is overridden
	 * independently.
	 */
	@SuppressWarnings("javadoc")
	static final String DEFAULT_PARAMETER_COLOR_SETTING_NOT_DEFAULT_NOT_WRITTEN = "#84c361";
	@SuppressWarnings("javadoc")
	static final String DEFAULT_PARAMETER_COLOR_SETTING_ERROR = "#ff7777";
	@SuppressWarnings("javadoc")
	static final String DEFAULT_PARAMETER_COLOR_SETTING_HIGHLIGHT = "#fff06c";
	@SuppressWarnings("javadoc")
	static final String DEFAULT_PARAMETER_COLOR_SETTING_DESCRIPTION = "#ebebeb";
	/**
	 * Used when color_setting_error_description is absent, or when the file is missing or empty.
	 */
	@SuppressWarnings("javadoc")
	static final String DEFAULT_PARAMETER_COLOR_SETTING_ERROR_DESCRIPTION = "#ffcdcd";
}
