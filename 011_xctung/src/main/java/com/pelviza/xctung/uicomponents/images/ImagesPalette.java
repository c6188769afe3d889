package com.pelviza.xctung.uicomponents.images;

import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.osgi.framework.Bundle;

/**
 * This class contains all the images used and/or generated in the tool.
 * <p>
 * All the possible images are defined in this class as an enum.
 * </p>
 * <p>
 * The naming convention for images is as follows:
 * </p>
 * <p><list type="bullet">
 * <li>Images located in the "/icons/images/" folder are named "IMAGE_..."</li>
 * <li>Images located in the "/icons/obj64/" folder are named "OBJ_64_..."</li>
 * <li>Images located in the "/icons/obj48/" folder are named "OBJ_48_..."</li>
 * <li>Images located in the "/icons/obj32/" folder are named "OBJ_32_..."</li>
 * <li>Images located in the "/icons/devices48/" folder are named "DEVICE_48..."</li>
 * <li>Images located in the "/icons/devices64/" folder are named "DEVICE_64..."</li>
 * <li>Images located in the "/icons/etool48/" folder are named "TOOL_48..."</li>
 * <li>Images located in the "/icons/etool32/" folder are named "TOOL_32..."</li>
 * <li>Images located in the "/icons/etool24/" folder are named "TOOL_24..."</li>
 * <li>Images located in the "/icons/over24/" folder are named "OVER_24..."</li>
 * <li>Images located in the "/icons/over32/" folder are named "OVER_32..."</li>
 * <li>Images located in the "/icons/animations/" folder are named "ANIMATION_..."</li>
 * <li>Images located in the "/icons/headers/" folder are named "HEADER_..."</li>
 * <li>Images located in the "/icons/console_lines/" folder are named "CONSOLE_LINE_..."</li> 
 * </list></p>
 */
public enum ImagesPalette implements ImageConstants {

	/** Serial port icon. */
	OBJ_16_PORT_SERIAL("icons/obj16/serial_port.png"),
	
	/** Help icon. */
	OBJ_16_HELP("icons/obj16/help.png"),
	
	/** Error icon. */
	OBJ_16_ERROR("icons/obj16/error.png"),
	
	/** OK icon. */
	OBJ_16_OK("icons/obj16/ok.png"),
	
	/** Info icon. */
	OBJ_16_INFO("icons/obj16/info.png"),
	
	/** Red arrow. */
	OBJ_16_RED_ARROW("icons/obj16/red_arrow.png"),
	
	/** Blue arrow. */
	OBJ_16_BLUE_ARROW("icons/obj16/blue_arrow.png"),
	
	/** File image. */
	OBJ_16_FILE("icons/obj16/file.png"),
	
	/** SSID icons. */
	OBJ_16_SSID("icons/obj16/ssid.png"),
	OBJ_16_SSID_LOCKED("icons/obj16/ssid_locked.png"),

	/** Feedback image. */
	OBJ_16_FEEDBACK("icons/obj16/feedback.png"),

	/** Idea image. */
	OBJ_16_IDEA("icons/obj16/idea.png"),

	/** Problem and enhancement icons. */
	OBJ_16_PROBLEM("icons/obj16/problem.png"),
	OBJ_16_ENHANCEMENT("icons/obj16/enhancement.png"),

	/** Warning icon. */
	OBJ_16_WARNING("icons/obj16/warning.png"),
	
	/** Devices icon. */
	OBJ_16_DEVICES("icons/obj16/devices.png"),
	
	/** Play icon. */
	OBJ_16_PLAY("icons/obj16/play_16.png"),
	
	/** Stop icon. */
	OBJ_16_STOP("icons/obj16/stop_16.png"),
	
	/** Refresh arrow icon. */
	OBJ_16_REFRESH("icons/obj16/refresh_16.png"),
	
	/** Search icon. */
	OBJ_16_SEARCH("icons/obj16/search_16.png"),
	
	/** Search node icon. */
	OBJ_16_SEARCH_NODES("icons/obj16/search_nodes_16.png"),
	
	/** Network icon. */
	OBJ_16_NETWORK("icons/obj16/network_16.png"),
	
	/** Two different arrows icon. */
	OBJ_16_DUAL("icons/obj16/dual_16.png"),

	/** Calculator icon. */
	OBJ_16_CALCULATOR("icons/obj16/calculator_16.png"),

	/** Signal strengths icons. */
	OBJ_16_SIGNAL_0("icons/obj16/signal_strength_0.png"),
	/**
	 * Levels rise with the numeric suffix, from 0 up to 5.
	 */
	OBJ_16_SIGNAL_1("icons/obj16/signal_strength_1.png"),
	OBJ_16_SIGNAL_2("icons/obj16/signal_strength_2.png"),
	OBJ_16_SIGNAL_3("icons/obj16/signal_strength_3.png"),
	OBJ_16_SIGNAL_4("icons/obj16/signal_strength_4.png"),
	OBJ_16_SIGNAL_5("icons/obj16/signal_strength_5.png"),
	
	/** Base folder and file images. */
	OBJ_16_FOLDER("icons/obj16/folder.png"),
	OBJ_16_FILE_PLAIN("icons/obj16/file_plain.png"),
	
	/** Lock image. */
	OBJ_16_LOCK("icons/obj16/lock.png"),

	/** New firmware available. */
	OBJ_16_NEW_FIRMWARE("icons/obj16/new_firmware.png"),

	/** Disabled new firmware icon. */
	OBJ_16_NEW_FIRMWARE_DISABLED("icons/obj16/new_firmware_disabled.png"),
	
	/** Clipboard icon. */
	OBJ_16_CLIPBOARD("icons/obj16/clipboard.png"), 
	
	/** Eye icon. */
	OBJ_16_EYE("icons/obj16/eye.png"),

	/** Save icon */
	OBJ_16_SAVE("icons/obj16/save.png"),
	
	/** Close icons */
	OBJ_16_CLOSE("icons/obj16/close.png"),
	OBJ_16_CLOSE_HOT("icons/obj16/close_hot.png"),
	
	/** Expand all icon. */
	OBJ_24_EXPAND("icons/obj24/expand.png"), 
	
	/** Collapse all icon. */
	OBJ_24_COLLAPSE("icons/obj24/collapse.png"), 
	
	/** Delete icons. */
	OBJ_24_DELETE("icons/obj24/delete.png"),
	OBJ_24_DELETE_INVERTED("icons/obj24/delete_inverted.png"),

	/** Icon to filter or find something. */
	OBJ_24_FIND("icons/obj24/find.png"),
	
	/** Up and down arrows. */
	OBJ_24_UP("icons/obj24/up.png"),
	OBJ_24_DOWN("icons/obj24/down.png"),
	
	/** Add and remove icons. */
	OBJ_24_ADD("icons/obj24/add.png"),
	OBJ_24_REMOVE("icons/obj24/remove.png"),
	
	/** Lock/padlock icons. */
	OBJ_24_LOCK("icons/obj24/lock.png"),
	OBJ_24_UNLOCK("icons/obj24/unlock.png"),
	
	/** Edit icon. */
	OBJ_24_EDIT("icons/obj24/edit.png"),
	
	/** Load icon. */
	OBJ_24_LOAD("icons/obj24/load.png"),

	/** Save icon */
	OBJ_24_SAVE("icons/obj24/save.png"),
	
	/** Play and stop icons. */
	OBJ_24_PLAY("icons/obj24/play.png"),
	OBJ_24_STOP("icons/obj24/stop.png"),

	/** Hexadecimal icon. */
	OBJ_24_HEX("icons/obj24/hex.png"),

	/** Network icons. */
	OBJ_24_SEARCH_NODES_LOGO("icons/obj24/search_nodes_logo.png"),
	OBJ_24_NETWORK("icons/obj24/network.png"),

	/** Console icons. */
	OBJ_24_CONSOLE("icons/obj24/console.png"),
	OBJ_24_CONSOLE_CONNECTED("icons/obj24/console_connected.png"),
	OBJ_24_CONSOLE_SEND("icons/obj24/console_send.png"),
	OBJ_24_CONSOLE_RECEIVE("icons/obj24/console_receive.png"),
	
	/** Filter icon */
	OBJ_24_FILTERS("icons/obj24/filters.png"),
	
	/** Two different arrows icon. */
	OBJ_24_DUAL("icons/obj24/dual_24.png"),

	/** Regenerate icon. */
	OBJ_24_REGENERATE("icons/obj24/regenerate.png"),

	/** Beta icon. */
	OBJ_32_BETA("icons/obj32/beta.png"),

	/** Frames generator icon. */
	OBJ_32_FRAMES_GENERATOR("icons/obj32/frames_generator.png"),
	
	/** Broken device icon. */
	OBJ_48_BROKEN_DEVICE("icons/obj48/broken_device.png"),

	/** Sleeping device icon. */
	OBJ_48_SLEEPING_DEVICE("icons/obj48/sleeping_device.png"),

	/** Not connected device icon. */
	OBJ_48_NOT_CONNECTED_DEVICE("icons/obj48/not_connected_device.png"),

	/** Programming device icon. */
	OBJ_48_PROGRAMMING_DEVICE("icons/obj48/programming_device.png"),

	/** Serial icon. */
	OBJ_48_SERIAL_ICON("icons/obj48/serial_icon.png"),

	/** Rating icons. */
	OBJ_48_RATING_5("icons/obj48/rating_5.png"),
	OBJ_48_RATING_4("icons/obj48/rating_4.png"),
	OBJ_48_RATING_3("icons/obj48/rating_3.png"),
	OBJ_48_RATING_2("icons/obj48/rating_2.png"),
	OBJ_48_RATING_1("icons/obj48/rating_1.png"),

	/** Warning icon. */
	OBJ_64_XBEE_MODULE_WARNING("icons/obj64/xbee_module_warning.png"), 

	/** Reset settings icon. */
	TOOL_48_RESET_SETTINGS("icons/etool48/reset_settings.png"),

	/** Disabled reset settings icon. */
	TOOL_48_RESET_SETTINGS_DISABLED("icons/etool48/reset_settings_disabled.png"),

	/** Read settings icon. */
	TOOL_48_READ_SETTINGS("icons/etool48/read_settings.png"),
	
	/** Disabled read settings icon. */
	TOOL_48_READ_SETTINGS_DISABLED("icons/etool48/read_settings_disabled.png"),

	/** Write settings icon. */
	TOOL_48_WRITE_SETTINGS("icons/etool48/write_settings.png"),

	/** Disabled write settings icon. */
	TOOL_48_WRITE_SETTINGS_DISABLED("icons/etool48/write_settings_disabled.png"),

	/** Update firmware icon. */
	TOOL_48_UPDATE_FW("icons/etool48/updatefw.png"),

	/** Disabled update firmware icon. */
	TOOL_48_UPDATE_FW_DISABLED("icons/etool48/updatefw_disabled.png"),

	/** Connect icon. */
	TOOL_48_CONNECT("icons/etool48/connect.png"),

	/** Disabled connect icon. */
	TOOL_48_CONNECT_DISABLED("icons/etool48/connect_disabled.png"),

	/** Disconnect icon. */
	TOOL_48_DISCONNECT("icons/etool48/disconnect.png"),

	/** Profile icon. */
	TOOL_48_PROFILE("icons/etool48/profile.png"),

	/** Disabled profile icon. */
	TOOL_48_PROFILE_DISABLED("icons/etool48/profile_disabled.png"),

	/** Config perspective icon. */
	TOOL_48_CONFIG_PERSPECTIVE("icons/etool48/config_perspective.png"),
	
	/** Config perspective icon when selected. */
	TOOL_48_CONFIG_PERSPECTIVE_SELECTED("icons/etool48/config_perspective_selected.png"),
	
	/** Configuration consoles perspective icon. */
	TOOL_48_CONSOLES_PERSPECTIVE("icons/etool48/console_perspective.png"),
	
	/** Configuration consoles perspective selected icon. */
	TOOL_48_CONSOLES_PERSPECTIVE_SELECTED("icons/etool48/console_perspective_selected.png"),
	
	/** Network perspective icon. */
	TOOL_48_NETWORK_PERSPECTIVE("icons/etool48/network_perspective.png"),
	
	/** Network perspective icon when selected. */
	TOOL_48_NETWORK_PERSPECTIVE_SELECTED("icons/etool48/network_perspective_selected.png"),
	
	/** Recovery icon. */
	TOOL_48_RECOVERY("icons/etool48/recovery.png"),

	/** Attach icon. */
	TOOL_48_ATTACH("icons/etool48/attach.png"),
	
	/** Detach icon. */
	TOOL_48_DETACH("icons/etool48/detach.png"),
	
	/** Frames generator create icon. */
	TOOL_48_FRAMES_GENERATOR_CREATE("icons/etool48/frames_generator_create.png"),

	/** Frames generator edit icon. */
	TOOL_48_FRAMES_GENERATOR_EDIT("icons/etool48/frames_generator_edit.png"),
	
	/** Composite layout icon. */
	TOOL_48_LAYOUT_COMPOSITE("icons/etool48/layout_composite_48.png"),
	
	/** Grid layout icon. */
	TOOL_48_LAYOUT_GRID("icons/etool48/layout_grid_48.png"),
	
	/** Htree layout icon. */
	TOOL_48_LAYOUT_HTREE("icons/etool48/layout_htree_48.png"),
	
	/** Radial layout icon. */
	TOOL_48_LAYOUT_RADIAL("icons/etool48/layout_radial_48.png"),
	
	/** Spread layout icon. */
	TOOL_48_LAYOUT_SPREAD("icons/etool48/layout_spread_48.png"),
	
	/** Vtree layout icon. */
	TOOL_48_LAYOUT_VTREE("icons/etool48/layout_vtree_48.png"),
	
	/** Network actions icon. */
	TOOL_48_NETWORK_ACTIONS("icons/etool48/network_actions.png"),
	
	/** Network start icon. */
	TOOL_48_NETWORK_START("icons/etool48/network_start.png"),
	
	/** Network stop icon. */
	TOOL_48_NETWORK_STOP("icons/etool48/network_stop.png"),
	
	/** Network style graph icon. */
	TOOL_48_NETWORK_STYLE_GRAPH("icons/etool48/network_style_graph_48.png"),
	
	/** Network style table icon. */
	TOOL_48_NETWORK_STYLE_TABLE("icons/etool48/network_style_table_48.png"),
	
	/** Console Record start. */
	TOOL_48_CONSOLE_RECORD_START("icons/etool48/console_record_start.png"),
	
	/** Console Record stop. */
	TOOL_48_CONSOLE_RECORD_STOP("icons/etool48/console_record_stop.png"),
	
	/** Console Record start disabled. */
	TOOL_48_CONSOLE_RECORD_START_DISBLED("icons/etool48/console_record_start_disabled.png"),
	
	/** Tools button for consoles. */
	TOOL_48_TOOLS("icons/etool48/tools_button.png"),
	
	/** Tools button for consoles when it is disabled. */
	TOOL_48_TOOLS_DISABLED("icons/etool48/tools_button_disabled.png"),
	
	/** Connection filter icon. */
	TOOL_48_CONNECTION_FILTER("icons/etool48/connection_filter.png"),
	
	/** Add device icon for toolbar. */
	TOOL_48_ADD_DEVICE_TOOLBAR("icons/etool48/add_toolbar.png"),
	
	/** Discover device icon for toolbar. */
	TOOL_48_DISCOVER_DEVICES_TOOLBAR("icons/etool48/search_toolbar.png"),
	
	/** Preferences icon. */
	TOOL_48_PREFERENCES("icons/etool48/preferences.png"),

	/** Disabled preferences icon. */
	TOOL_48_PREFERENCES_DISABLED("icons/etool48/preferences_disabled.png"),

	/** Format icon. */
	TOOL_48_FORMAT("icons/etool48/format.png"),

	/** Disabled format icon. */
	TOOL_48_FORMAT_DISABLED("icons/etool48/format_disabled.png"),
	
	/** Create profile icon. */
	TOOL_48_CREATE_PROFILE("icons/etool48/create_profile.png"),
	
	/** Disabled create profile icon. */
	TOOL_48_CREATE_PROFILE_DISABLED("icons/etool48/create_profile_disabled.png"),
	
	/** Save icon. */
	TOOL_48_SAVE("icons/etool48/save.png"),
	
	/** Disabled save icon. */
	TOOL_48_SAVE_DISABLED("icons/etool48/save_disabled.png"),
	
	/** Load icon. */
	TOOL_48_LOAD("icons/etool48/load.png"),
	
	/** Disabled load icon. */
	TOOL_48_LOAD_DISABLED("icons/etool48/load_disabled.png"),
	
	/** Security icon. */
	TOOL_48_SECURITY("icons/etool48/security.png"),
	
	/** Disabled security icon. */
	TOOL_48_SECURITY_DISABLED("icons/etool48/security_disabled.png"),

	/** File System Image icon. */
	TOOL_48_FS_IMAGE("icons/etool48/fs_image.png"),

	/** Disabled File System Image icon. */
	TOOL_48_FS_IMAGE_DISABLED("icons/etool48/fs_image_disabled.png"),

	/** Help icon. */
	TOOL_32_HELP("icons/etool32/help.png"),
	
	/** Tools general icon. */
	TOOL_32_TOOLS("icons/etool32/tools.png"),
	
	/** Reset settings icon. */
	TOOL_32_RESET_SETTINGS("icons/etool32/reset_settings.png"),

	/** Disabled reset settings icon. */
	TOOL_32_RESET_SETTINGS_DISABLED("icons/etool32/reset_settings_disabled.png"),

	/** Read settings icon. */
	TOOL_32_READ_SETTINGS("icons/etool32/read_settings.png"),
	
	/** Disabled read settings icon. */
	TOOL_32_READ_SETTINGS_DISABLED("icons/etool32/read_settings_disabled.png"),

	/** Write settings icon. */
	TOOL_32_WRITE_SETTINGS("icons/etool32/write_settings.png"),

	/** Disabled write settings icon. */
	TOOL_32_WRITE_SETTINGS_DISABLED("icons/etool32/write_settings_disabled.png"),

	/** Update firmware icon. */
	TOOL_32_UPDATE_FW("icons/etool32/updatefw.png"),

	/** Disabled update firmware icon. */
	TOOL_32_UPDATE_FW_DISABLED("icons/etool32/updatefw_disabled.png"),

	/** Connect icon. */
	TOOL_32_CONNECT("icons/etool32/connect.png"),

	/** Disabled connect icon. */
	TOOL_32_CONNECT_DISABLED("icons/etool32/connect_disabled.png"),

	/** Disconnect icon. */
	TOOL_32_DISCONNECT("icons/etool32/disconnect.png"),

	/** Profile icon. */
	TOOL_32_PROFILE("icons/etool32/profile.png"),

	/** Disabled profile icon. */
	TOOL_32_PROFILE_DISABLED("icons/etool32/profile_disabled.png"),

	/** Attach icon. */
	TOOL_32_ATTACH("icons/etool32/attach.png"),

	/** Detach icon. */
	TOOL_32_DETACH("icons/etool32/detach.png"),

	/** Composite layout icon. */
	TOOL_32_LAYOUT_COMPOSITE("icons/etool32/layout_composite_32.png"),
	
	/** Grid layout icon. */
	TOOL_32_LAYOUT_GRID("icons/etool32/layout_grid_32.png"),
	
	/** Htree layout icon. */
	TOOL_32_LAYOUT_HTREE("icons/etool32/layout_htree_32.png"),
	
	/** Radial layout icon. */
	TOOL_32_LAYOUT_RADIAL("icons/etool32/layout_radial_32.png"),
	
	/** Spread layout icon. */
	TOOL_32_LAYOUT_SPREAD("icons/etool32/layout_spread_32.png"),
	
	/** Vtree layout icon. */
	TOOL_32_LAYOUT_VTREE("icons/etool32/layout_vtree_32.png"),
	
	/** Network actions icon. */
	TOOL_32_NETWORK_ACTIONS("icons/etool32/network_actions.png"),
	
	/** Network start icon. */
	TOOL_32_NETWORK_START("icons/etool32/network_start.png"),
	
	/** Network stop icon. */
	TOOL_32_NETWORK_STOP("icons/etool32/network_stop.png"),
	
	/** Network style graph icon. */
	TOOL_32_NETWORK_STYLE_GRAPH("icons/etool32/network_style_graph_32.png"),
	
	/** Network style table icon. */
	TOOL_32_NETWORK_STYLE_TABLE("icons/etool32/network_style_table_32.png"),
	
	/** Console Record start. */
	TOOL_32_CONSOLE_RECORD_START("icons/etool32/console_record_start.png"),
	
	/** Console Record stop. */
	TOOL_32_CONSOLE_RECORD_STOP("icons/etool32/console_record_stop.png"),
	
	/** Console Record start disabled. */
	TOOL_32_CONSOLE_RECORD_START_DISBLED("icons/etool32/console_record_start_disabled.png"),
	
	/** Tools button for consoles. */
	TOOL_32_TOOLS_CONSOLE("icons/etool32/tools_button.png"),
	
	/** Tools button for consoles when it is disabled. */
	TOOL_32_TOOLS_CONSOLE_DISABLED("icons/etool32/tools_button_disabled.png"),
	
	/** Connection filter icon. */
	TOOL_32_CONNECTION_FILTER("icons/etool32/connection_filter.png"),
	
	/** Add device icon for toolbar. */
	TOOL_32_ADD_DEVICE_TOOLBAR("icons/etool32/add_toolbar.png"),
	
	/** Discover device icon for toolbar. */
	TOOL_32_DISCOVER_DEVICES_TOOLBAR("icons/etool32/search_toolbar.png"),
	
	/** Preferences icon. */
	TOOL_32_PREFERENCES("icons/etool32/preferences.png"),

	/** Disabled preferences icon. */
	TOOL_32_PREFERENCES_DISABLED("icons/etool32/preferences_disabled.png"),

	/** Format icon. */
	TOOL_32_FORMAT("icons/etool32/format.png"),

	/** Disabled format icon. */
	TOOL_32_FORMAT_DISABLED("icons/etool32/format_disabled.png"),
	
	/** Create profile icon. */
	TOOL_32_CREATE_PROFILE("icons/etool32/create_profile.png"),
	
	/** Disabled create profile icon. */
	TOOL_32_CREATE_PROFILE_DISABLED("icons/etool32/create_profile_disabled.png"),
	
	/** Save icon. */
	TOOL_32_SAVE("icons/etool32/save.png"),
	
	/** Disabled save icon. */
	TOOL_32_SAVE_DISABLED("icons/etool32/save_disabled.png"),
	
	/** Load icon. */
	TOOL_32_LOAD("icons/etool32/load.png"),
	
	/** Disabled load icon. */
	TOOL_32_LOAD_DISABLED("icons/etool32/load_disabled.png"),
	
	/** Security icon. */
	TOOL_32_SECURITY("icons/etool32/security.png"),
	
	/** Disabled security icon. */
	TOOL_32_SECURITY_DISABLED("icons/etool32/security_disabled.png"),

	/** File System Image icon. */
	TOOL_32_FS_IMAGE("icons/etool32/fs_image.png"),

	/** Disabled File System Image icon. */
	TOOL_32_FS_IMAGE_DISABLED("icons/etool32/fs_image_disabled.png"),

	/** Refresh icon. */
	TOOL_24_REFRESH("icons/etool24/refresh.png"),
	
	/** Write icon. */
	TOOL_24_WRITE("icons/etool24/write.png"),
	
	/** Reset icon. */
	TOOL_24_RESET("icons/etool24/reset.png"),
	
	/** Range test icon. */
	TOOL_24_RANGE_TEST("icons/etool24/range_test.png"),
	
	/** Save profile icon. */
	TOOL_24_SAVE_PROFILE("icons/etool24/save_profile.png"),

	/** Disabled save profile icon. */
	TOOL_24_SAVE_PROFILE_DISABLED("icons/etool24/save_profile_disabled.png"),

	/** Load profile icon. */
	TOOL_24_LOAD_PROFILE("icons/etool24/load_profile.png"),

	/** Disabled load profile icon. */
	TOOL_24_LOAD_PROFILE_DISABLED("icons/etool24/load_profile_disabled.png"),
	
	/** Frames generator icon. */
	TOOL_24_FRAMES_GENERATOR("icons/etool24/frames_generator.png"),
	
	/** Frames interpreter icon. */
	TOOL_24_FRAMES_INTERPRETER("icons/etool24/frames_interpreter.png"),

	/** Help contents icon. */
	TOOL_24_HELP_CONTENTS("icons/etool24/documentation.png"),
	
	/** Check for updates icon. */
	TOOL_24_CHECK_UPDATES("icons/etool24/updates_application.png"),

	/** Firmware downloads icon. */
	TOOL_24_FW_DOWNLOAD("icons/etool24/updates_firmware.png"),

	/** Legacy firmware downloads icon. */
	TOOL_24_LEGACY_FW_DOWNLOAD("icons/etool24/updates_legacy_firmware.png"),

	/** Recovery icon. */
	TOOL_24_RECOVERY("icons/etool24/recovery.png"),
	
	/** Expand network nodes icon. */
	TOOL_24_EXPAND("icons/etool24/expand.png"),
	
	/** Expand disabled network nodes icon. */
	TOOL_24_EXPAND_DISABLED("icons/etool24/expand_disabled.png"),
	
	/** Collapse network nodes icon. */
	TOOL_24_COLLAPSE("icons/etool24/collapse.png"),
	
	/** Collapse disabled network nodes icon. */
	TOOL_24_COLLAPSE_DISABLED("icons/etool24/collapse_disabled.png"),
	
	/** Search network devices icon. */
	TOOL_24_SEARCH("icons/etool24/search.png"),
	
	/** Load session icon. */
	TOOL_24_LOAD_SESSION("icons/etool24/load_session.png"),
	
	/** About icon. */
	TOOL_24_ABOUT("icons/etool24/about.png"),
	
	/** Change log icon. */
	TOOL_24_CHANGE_LOG("icons/etool24/change_log.png"),
	
	/** Add device icon. */
	TOOL_24_ADD_DEVICE("icons/etool24/add_module.png"),
	
	/** Discover devices icon. */
	TOOL_24_DISCOVER_DEVICES("icons/etool24/discover_modules.png"),
	
	/** Feedback icon. */
	TOOL_24_FEEDBACK("icons/etool24/feedback.png"),
	
	/** Exit icon. */
	TOOL_24_EXIT("icons/etool24/exit.png"),

	/** Firmware explorer icon. */
	TOOL_24_FIRMWARE_EXPLORER("icons/etool24/firmware_explorer.png"),
	
	/** Composite layout icon. */
	TOOL_24_LAYOUT_COMPOSITE("icons/etool24/layout_composite_24.png"),
	
	/** Grid layout icon. */
	TOOL_24_LAYOUT_GRID("icons/etool24/layout_grid_24.png"),
	
	/** Htree layout icon. */
	TOOL_24_LAYOUT_HTREE("icons/etool24/layout_htree_24.png"),
	
	/** Radial layout icon. */
	TOOL_24_LAYOUT_RADIAL("icons/etool24/layout_radial_24.png"),
	
	/** Spread layout icon. */
	TOOL_24_LAYOUT_SPREAD("icons/etool24/layout_spread_24.png"),
	
	/** Vtree layout icon. */
	TOOL_24_LAYOUT_VTREE("icons/etool24/layout_vtree_24.png"),
	
	/** Export table network icon. */
	TOOL_24_NETWORK_EXPORT_TABLE("icons/etool24/network_export_table_24.png"),
	
	/** Export screenshot network icon. */
	TOOL_24_NETWORK_SCREENSHOT("icons/etool24/network_screenshot_24.png"),
	
	/** Search network devices icon. */
	TOOL_24_NETWORK_SEARCH("icons/etool24/network_search.png"),
	
	/** Settings network icon. */
	TOOL_24_NETWORK_SETTINGS("icons/etool24/network_settings_24.png"),
	
	/** Style graph network icon. */
	TOOL_24_NETWORK_STYLE_GRAPH("icons/etool24/network_style_graph_24.png"),

	/** Style table network icon. */
	TOOL_24_NETWORK_STYLE_TABLE("icons/etool24/network_style_table_24.png"),

	/** Trace route network icon. */
	TOOL_24_NETWORK_TRACE_ROUTE("icons/etool24/network_trace_route_24.png"),
	
	/** Zoom network icon. */
	TOOL_24_NETWORK_ZOOM("icons/etool24/network_zoom.png"),
	
	/** Network - Clear devices icon. */
	TOOL_24_CLEAR_DEVICES("icons/etool24/clear_devices.png"),

	/** Network - Sort icon. */
	TOOL_24_SORT("icons/etool24/sort.png"),
	
	/** Raw console icon. */
	TOOL_24_RAW_CONSOLE("icons/etool24/raw_console.png"),
	
	/** Find devices icon. */
	TOOL_24_FIND_DEVICES("icons/etool24/find_devices.png"),

	/** Search devices with error icon. */
	TOOL_24_FIND_DEVICES_ERROR("icons/etool24/find_devices_error.png"),

	/** Search devices successful icon. */
	TOOL_24_FIND_DEVICES_SUCCESS("icons/etool24/find_devices_success.png"),

	/** Spectrum Analyzer icon. */
	TOOL_24_SPECTRUM_ANALYZER("icons/etool24/spectrum_analyzer.png"),
	
	/** Throughput icon. */
	TOOL_24_THROUGHPUT("icons/etool24/throughput.png"),
	
	/** MicroPython console icon. */
	TOOL_24_MICROPYTHON_CONSOLE("icons/etool24/micropython_console.png"),
	
	/** File system manager icon. */
	TOOL_24_FILESYSTEM_MANAGER("icons/etool24/filesystem_manager.png"),
	
	/** Profile editor icon. */
	TOOL_24_PROFILE_EDITOR("icons/etool24/profile_editor.png"),
	
	/** Update firmware and survey icons. */
	TOOL_24_UPDATE_FIRMWARE("icons/etool24/update_firmware.png"),
	TOOL_24_SURVEY("icons/etool24/survey.png"),

	/** Arrow up icon. */
	TOOL_16_ARROW_UP("icons/etool16/arrow_up_16.png"),
	
	/** Arrow down icon. */
	TOOL_16_ARROW_DOWN("icons/etool16/arrow_down_16.png"),

	/** Generic XBee device. */
	DEVICE_48_GENERIC("icons/devices48/xbee_generic_48.png"),
	
	/** XBee device with ZigBee firmware. */
	DEVICE_48_ZIGBEE("icons/devices48/xbee_zigbee_48.png"),
	
	/** XBee device with 802_15_4 firmware. */
	DEVICE_48_802_15_4("icons/devices48/xbee_802154_48.png"),
	
	/** XBee device with WiFi firmware. */
	DEVICE_48_WIFI("icons/devices48/xbee_wifi_48.png"),

	/** XBee device with DigiMesh firmware. */
	DEVICE_48_DIGIMESH("icons/devices48/xbee_digimesh_48.png"),
	
	/** XBee device with Smart Energy firmware. */
	DEVICE_48_SMARTENERGY("icons/devices48/xbee_smartenergy_48.png"),
	
	/** XBee device with DigiPoint firmware. */
	DEVICE_48_DIGIPOINT("icons/devices48/xbee_digipoint_48.png"),
	
	/** XTend device. */
	DEVICE_48_XTEND("icons/devices48/xtend_xt_48.png"),

	/** XTend digimesh device. */
	DEVICE_48_XTEND_DIGIMESH("icons/devices48/xtend_dm_48.png"),
	
	/** XBee ZNet device. */
	DEVICE_48_ZNET("icons/devices48/xbee_znet_48.png"),
	
	/** XBee device with XC firmware. */
	DEVICE_48_XC("icons/devices48/xbee_xc_48.png"),
	
	/** XLR device. */
	DEVICE_48_XLR("icons/devices48/xlr_xlr_48.png"),
	
	/** XLR XBee module image. */
	DEVICE_48_XLR_MODULE("icons/devices48/xlr_module_48.png"),
	
	/** Sx device with Sx firmware. */
	DEVICE_48_SX_SX("icons/devices48/sx_sx_48.png"),
	
	/** Sx device with DigiMesh firmware. */
	DEVICE_48_SX_DM("icons/devices48/sx_dm_48.png"),
	
	/** Sx device with XT firmware. */
	DEVICE_48_SX_XT("icons/devices48/sx_xt_48.png"),
	
	/** XBee device with cellular firmware. */
	DEVICE_48_CELLULAR("icons/devices48/xbee_cellular_48.png"),

	/** XBee device with Thread firmware. */
	DEVICE_48_THREAD("icons/devices48/xbee_thread_48.png"),
	
	/** XBee3 device with ZigBee firmware. */
	DEVICE_48_XB3_ZIGBEE("icons/devices48/xbee3_zigbee_48.png"),
	
	/** XBee3 device with 802_15_4 firmware. */
	DEVICE_48_XB3_802_15_4("icons/devices48/xbee3_802154_48.png"),

	/** XBee3 device with DigiMesh firmware. */
	DEVICE_48_XB3_DIGIMESH("icons/devices48/xbee3_digimesh_48.png"),
	
	/** XBee3 device with cellular firmware. */
	DEVICE_48_XB3_CELLULAR("icons/devices48/xbee3_cellular_48.png"),

	/** XBee3 device with ZigBee SMT firmware. */
	DEVICE_48_XB3_SMT_ZIGBEE("icons/devices48/xbee3_smt_zigbee_48.png"),

	/** XBee3 device with 802_15_4 SMT firmware. */
	DEVICE_48_XB3_SMT_802_15_4("icons/devices48/xbee3_smt_802154_48.png"),
	
	/** XBee3 device with DigiMesh SMT firmware. */
	DEVICE_48_XB3_SMT_DIGIMESH("icons/devices48/xbee3_smt_digimesh_48.png"),
	
	/** Generic XBee device. */
	DEVICE_64_GENERIC("icons/devices64/xbee_generic_64.png"),
	
	/** XBee device with ZigBee firmware. */
	DEVICE_64_ZIGBEE("icons/devices64/xbee_zigbee_64.png"),
	
	/** XBee device with 802_15_4 firmware. */
	DEVICE_64_802_15_4("icons/devices64/xbee_802154_64.png"),
	
	/** XBee device with WiFi firmware. */
	DEVICE_64_WIFI("icons/devices64/xbee_wifi_64.png"),

	/** XBee device with DigiMesh firmware. */
	DEVICE_64_DIGIMESH("icons/devices64/xbee_digimesh_64.png"),
	
	/** XBee device with Smart Energy firmware. */
	DEVICE_64_SMARTENERGY("icons/devices64/xbee_smartenergy_64.png"),
	
	/** XBee device with DigiPoint firmware. */
	DEVICE_64_DIGIPOINT("icons/devices64/xbee_digipoint_64.png"),
	
	/** XTend device. */
	DEVICE_64_XTEND("icons/devices64/xtend_xt_64.png"),

	/** XTend digimesh device. */
	DEVICE_64_XTEND_DIGIMESH("icons/devices64/xtend_dm_64.png"),
	
	/** XBee ZNet device. */
	DEVICE_64_ZNET("icons/devices64/xbee_znet_64.png"),
	
	/** XBee device with XC firmware. */
	DEVICE_64_XC("icons/devices64/xbee_xc_64.png"),
	
	/** XLR device. */
	DEVICE_64_XLR("icons/devices64/xlr_xlr_64.png"),
	
	/** XLR XBee module image. */
	DEVICE_64_XLR_MODULE("icons/devices64/xlr_module_64.png"),
	
	/** Sx device with Sx firmware. */
	DEVICE_64_SX_SX("icons/devices64/sx_sx_64.png"),
	
	/** Sx device with DigiMesh firmware. */
	DEVICE_64_SX_DM("icons/devices64/sx_dm_64.png"),
	
	/** Sx device with XT firmware. */
	DEVICE_64_SX_XT("icons/devices64/sx_xt_64.png"),
	
	/** XBee device with cellular firmware. */
	DEVICE_64_CELLULAR("icons/devices64/xbee_cellular_64.png"),

	/** XBee device with Thread firmware. */
	DEVICE_64_THREAD("icons/devices64/xbee_thread_64.png"),
	
	/** XBee3 device with ZigBee firmware. */
	DEVICE_64_XB3_ZIGBEE("icons/devices64/xbee3_zigbee_64.png"),
	
	/** XBee3 device with 802_15_4 firmware. */
	DEVICE_64_XB3_802_15_4("icons/devices64/xbee3_802154_64.png"),

	/** XBee3 device with DigiMesh firmware. */
	DEVICE_64_XB3_DIGIMESH("icons/devices64/xbee3_digimesh_64.png"),
	
	/** XBee3 device with cellular firmware. */
	DEVICE_64_XB3_CELLULAR("icons/devices64/xbee3_cellular_64.png"),

	/** XBee3 device with ZigBee SMT firmware. */
	DEVICE_64_XB3_SMT_ZIGBEE("icons/devices64/xbee3_smt_zigbee_64.png"),

	/** XBee3 device with 802_15_4 SMT firmware. */
	DEVICE_64_XB3_SMT_802_15_4("icons/devices64/xbee3_smt_802154_64.png"),
	
	/** XBee3 device with DigiMesh SMT firmware. */
	DEVICE_64_XB3_SMT_DIGIMESH("icons/devices64/xbee3_smt_digimesh_64.png"),
	
	/** Coordinator device icon. */
	OVER_24_COORDINATOR("icons/over24/coordinator.png"),
	
	/** Router device icon. */
	OVER_24_ROUTER("icons/over24/router.png"),

	/** End Device icon. */
	OVER_24_END_DEVICE("icons/over24/end_device.png"),

	/** Unknown device icon. */
	OVER_24_UNKNOWN_DEVICE("icons/over24/unknown_device.png"),
	
	/** Coordinator network icon. */
	OVER_24_NETWORK_COORDINATOR("icons/over24/network_coordinator.png"),
	
	/** Router network icon. */
	OVER_24_NETWORK_ROUTER("icons/over24/network_router.png"),

	/** End Device network icon. */
	OVER_24_NETWORK_END_DEVICE("icons/over24/network_end_device.png"),

	/** Unknown network icon. */
	OVER_24_NETWORK_UNKNOWN_DEVICE("icons/over24/network_unknown_device.png"),

	/** Coordinator device icon. */
	OVER_32_COORDINATOR("icons/over32/coordinator.png"),
	
	/** Router device icon. */
	OVER_32_ROUTER("icons/over32/router.png"),

	/** End Device icon. */
	OVER_32_END_DEVICE("icons/over32/end_device.png"),

	/** Unknown device icon. */
	OVER_32_UNKNOWN_DEVICE("icons/over32/unknown_device.png"),

	/** Product image. */
	PRODUCT_IMAGE_32("icons/xctung.png"),
	
	/** Message image for add devices. */
	MESSAGE_ADD_DEVICES("icons/messages/add_devices_message.png"),

	/** Message image for open perspectives. */
	MESSAGE_OPEN_PERSPECTIVES("icons/messages/open_perspectives_message.png"),

	/** Message image for select device. */
	MESSAGE_SELECT_DEVICE("icons/messages/select_device_message.png"),
	
	// Generated images.
	/**
	 * Not a real image, this constant can be used to get an image representing
	 * a left toolbar separator.
	 */
	IMAGE_TOOLBAR_SEPARATOR_LEFT(0),
	
	/**
	 * Not a real image, this constant can be used to get an image representing
	 * a right toolbar separator.
	 */
	IMAGE_TOOLBAR_SEPARATOR_RIGHT(5),

	/**
	 * Not a real image, this constant can be used to get an image representing
	 * a left flipped toolbar separator.
	 */
	IMAGE_TOOLBAR_SEPARATOR_LEFT_FLIP(1),
	
	/**
	 * Not a real image, this constant can be used to get an image representing
	 * a right flipped toolbar separator.
	 */
	IMAGE_TOOLBAR_SEPARATOR_RIGHT_FLIP(6),

	/**
	 * Not a real image, this constant can be used to get an image representing
	 * a toolbar end without separator.
	 */
	IMAGE_TOOLBAR_SEPARATOR_NONE(3),

	/**
	 * Not a real image, this constant can be used to get an image representing
	 * a narrow toolbar end without separator.
	 */
	IMAGE_TOOLBAR_SEPARATOR_NONE_NARROW(4),

	/**
	 * Not a real image, this constant can be used to get an image representing
	 * a narrow toolbar separator.
	 */
	IMAGE_TOOLBAR_SEPARATOR_NARROW(2),
	
	/** Signal strengths icons. */
	IMAGE_STRENGTH_0("icons/images/signal_strength0.png"),
	/**
	 * File names in this group have no underscore before the digit, unlike the OBJ_16_SIGNAL
	 * files.
	 */
	IMAGE_STRENGTH_1("icons/images/signal_strength1.png"),
	IMAGE_STRENGTH_2("icons/images/signal_strength2.png"),
	IMAGE_STRENGTH_3("icons/images/signal_strength3.png"),
	IMAGE_STRENGTH_4("icons/images/signal_strength4.png"),
	IMAGE_STRENGTH_5("icons/images/signal_strength5.png"),
	/**
	 * The unknown-level image sits outside the numbered 0..5 sequence.
	 */
	IMAGE_STRENGTH_UNKNOWN("icons/images/signal_strength_unknown.png"),

	/** Product family help image. */
	HELP_PRODUCT_FAMILY("icons/images/help_product_family.png"),
	
	/** DeviceCloud logo icon */
	IMAGE_DEVICE_CLOUD_48("icons/images/device_cloud_logo_48.png"),
	
	/** Clear text image. */
	IMAGE_CLEAR_TEXT("icons/images/clear_text.png"),
	
	/** XBee in Bluetooth image. */
	IMAGE_XBEE_BLUETOOTH("icons/images/xbee_bluetooth.png"),
	
	/** Image used when a profile has not xbee in it. */
	IMAGE_PROFILE_EMPTY("icons/images/empty_profile.png"),

	/** Image used in security configuration in xbee config. */
	IMAGE_SECURITY_CONFIG("icons/images/security_config.png"),
	
	/** Reset in progress image. */
	IMAGE_RESET_IN_PROGRESS("icons/images/reset_in_progress.png"),
	
	/** Wait for reset image. */
	IMAGE_WAIT_RESET("icons/images/wait_reset.png"),
	
	/** Secure session image. */
	IMAGE_SECURE_SESSION("icons/images/secure_session.png"),
	
	/** Action required image. */
	ACTION_REQUIRED("icons/images/action_required.png"),
	
	/** Reset action image. */
	ACTION_RESET("icons/images/action_reset.png"),
	
	/** Put jumper action image. */
	ACTION_PUT_JUMPER("icons/images/action_put_jumper.png"),
	
	/** Remove jumper action image. */
	ACTION_REMOVE_JUMPER("icons/images/action_remove_jumper.png"),

	/** Modem update over USB action image. */
	ACTION_MODEM_UPDATE_USB("icons/images/action_modem_update_usb.png"),
	
	/** Device search animation images. */
	ANIMATION_XBEE_SEARCH_1("icons/animations/xbee_search1.png"),
	/**
	 * Frames are numbered from 1, with the suffix matching the file name.
	 */
	ANIMATION_XBEE_SEARCH_2("icons/animations/xbee_search2.png"),
	ANIMATION_XBEE_SEARCH_3("icons/animations/xbee_search3.png"),
	ANIMATION_XBEE_SEARCH_4("icons/animations/xbee_search4.png"),
	ANIMATION_XBEE_SEARCH_5("icons/animations/xbee_search5.png"),
	ANIMATION_XBEE_SEARCH_6("icons/animations/xbee_search6.png"),
	ANIMATION_XBEE_SEARCH_7("icons/animations/xbee_search7.png"),
	
	/** Device read animation images. */
	ANIMATION_XBEE_READ_1("icons/animations/xbee_read1.png"),
	ANIMATION_XBEE_READ_2("icons/animations/xbee_read2.png"),
	ANIMATION_XBEE_READ_3("icons/animations/xbee_read3.png"),
	ANIMATION_XBEE_READ_4("icons/animations/xbee_read4.png"),
	ANIMATION_XBEE_READ_5("icons/animations/xbee_read5.png"),
	ANIMATION_XBEE_READ_6("icons/animations/xbee_read6.png"),
	ANIMATION_XBEE_READ_7("icons/animations/xbee_read7.png"),
	ANIMATION_XBEE_READ_8("icons/animations/xbee_read8.png"),
	ANIMATION_XBEE_READ_9("icons/animations/xbee_read9.png"),
	ANIMATION_XBEE_READ_10("icons/animations/xbee_read10.png"),
	
	/** Device write animation images. */
	ANIMATION_XBEE_WRITE_1("icons/animations/xbee_write1.png"),
	ANIMATION_XBEE_WRITE_2("icons/animations/xbee_write2.png"),
	ANIMATION_XBEE_WRITE_3("icons/animations/xbee_write3.png"),
	ANIMATION_XBEE_WRITE_4("icons/animations/xbee_write4.png"),
	ANIMATION_XBEE_WRITE_5("icons/animations/xbee_write5.png"),
	ANIMATION_XBEE_WRITE_6("icons/animations/xbee_write6.png"),
	ANIMATION_XBEE_WRITE_7("icons/animations/xbee_write7.png"),
	ANIMATION_XBEE_WRITE_8("icons/animations/xbee_write8.png"),
	ANIMATION_XBEE_WRITE_9("icons/animations/xbee_write9.png"),
	ANIMATION_XBEE_WRITE_10("icons/animations/xbee_write10.png"),
	ANIMATION_XBEE_WRITE_11("icons/animations/xbee_write11.png"),
	ANIMATION_XBEE_WRITE_12("icons/animations/xbee_write12.png"),

	/** Device loading animation images. */
	ANIMATION_XBEE_LOADING_1("icons/animations/xbee_loading1.png"),
	ANIMATION_XBEE_LOADING_2("icons/animations/xbee_loading2.png"),
	ANIMATION_XBEE_LOADING_3("icons/animations/xbee_loading3.png"),
	ANIMATION_XBEE_LOADING_4("icons/animations/xbee_loading4.png"),
	ANIMATION_XBEE_LOADING_5("icons/animations/xbee_loading5.png"),
	ANIMATION_XBEE_LOADING_6("icons/animations/xbee_loading6.png"),
	ANIMATION_XBEE_LOADING_7("icons/animations/xbee_loading7.png"),
	ANIMATION_XBEE_LOADING_8("icons/animations/xbee_loading8.png"),
	ANIMATION_XBEE_LOADING_9("icons/animations/xbee_loading9.png"),
	ANIMATION_XBEE_LOADING_10("icons/animations/xbee_loading10.png"),
	ANIMATION_XBEE_LOADING_11("icons/animations/xbee_loading11.png"),

	/** SSID search animation images. */
	ANIMATION_SSID_SEARCH_1("icons/animations/ssid_search1.png"),
	ANIMATION_SSID_SEARCH_2("icons/animations/ssid_search2.png"),
	ANIMATION_SSID_SEARCH_3("icons/animations/ssid_search3.png"),
	ANIMATION_SSID_SEARCH_4("icons/animations/ssid_search4.png"),
	ANIMATION_SSID_SEARCH_5("icons/animations/ssid_search5.png"),
	ANIMATION_SSID_SEARCH_6("icons/animations/ssid_search6.png"),
	ANIMATION_SSID_SEARCH_7("icons/animations/ssid_search7.png"),

	/** Firmware update animation images. */
	ANIMATION_FW_UPDATE_1("icons/animations/firmware_update1.png"),
	ANIMATION_FW_UPDATE_2("icons/animations/firmware_update2.png"),
	ANIMATION_FW_UPDATE_3("icons/animations/firmware_update3.png"),
	ANIMATION_FW_UPDATE_4("icons/animations/firmware_update4.png"),
	ANIMATION_FW_UPDATE_5("icons/animations/firmware_update5.png"),
	ANIMATION_FW_UPDATE_6("icons/animations/firmware_update6.png"),
	ANIMATION_FW_UPDATE_7("icons/animations/firmware_update7.png"),

	/** Reset animation images. */
	ANIMATION_RESET_1("icons/animations/reset1.png"),
	ANIMATION_RESET_2("icons/animations/reset2.png"),
	ANIMATION_RESET_3("icons/animations/reset3.png"),
	ANIMATION_RESET_4("icons/animations/reset4.png"),
	ANIMATION_RESET_5("icons/animations/reset5.png"),
	ANIMATION_RESET_6("icons/animations/reset6.png"),
	ANIMATION_RESET_7("icons/animations/reset7.png"),
	
	/** Generic 16x16 loading animation images. */
	ANIMATION_LOADING_16_1("icons/animations/loading_16_1.png"),
	/**
	 * Frames of the 16 px loading animation, numbered 1 to 8.
	 */
	ANIMATION_LOADING_16_2("icons/animations/loading_16_2.png"),
	ANIMATION_LOADING_16_3("icons/animations/loading_16_3.png"),
	ANIMATION_LOADING_16_4("icons/animations/loading_16_4.png"),
	ANIMATION_LOADING_16_5("icons/animations/loading_16_5.png"),
	ANIMATION_LOADING_16_6("icons/animations/loading_16_6.png"),
	ANIMATION_LOADING_16_7("icons/animations/loading_16_7.png"),
	ANIMATION_LOADING_16_8("icons/animations/loading_16_8.png"),

	/** Generic 64x64 loading animation images. */
	ANIMATION_LOADING_64_1("icons/animations/loading_64_1.png"),
	/**
	 * Frames of the 64 px loading animation, numbered 1 to 8.
	 */
	ANIMATION_LOADING_64_2("icons/animations/loading_64_2.png"),
	ANIMATION_LOADING_64_3("icons/animations/loading_64_3.png"),
	ANIMATION_LOADING_64_4("icons/animations/loading_64_4.png"),
	ANIMATION_LOADING_64_5("icons/animations/loading_64_5.png"),
	ANIMATION_LOADING_64_6("icons/animations/loading_64_6.png"),
	ANIMATION_LOADING_64_7("icons/animations/loading_64_7.png"),
	ANIMATION_LOADING_64_8("icons/animations/loading_64_8.png"),
	
	/** Header images. */
	HEADER_PROFILE("icons/headers/profile_header.png"),
	HEADER_TOOLS_BACKGROUND("icons/headers/tools_header_background.png"),
	HEADER_TOOLS_FIRMWARE_EXPLORER("icons/headers/tools_header_firmware_explorer.png"),
	HEADER_TOOLS_FRAMES_GENERATOR("icons/headers/tools_header_frames_generator.png"),
	HEADER_TOOLS_FRAMES_INTERPRETER("icons/headers/tools_header_frames_interpreter.png"),
	HEADER_TOOLS_LOAD_SESSION("icons/headers/tools_header_load_session.png"),
	HEADER_TOOLS_RANGE_TEST("icons/headers/tools_header_range_test.png"),
	HEADER_TOOLS_RECOVERY("icons/headers/tools_header_recovery.png"),
	HEADER_TOOLS_SERIAL_CONSOLE("icons/headers/tools_header_serial_console.png"),
	HEADER_TOOLS_SPECTRUM_ANALYZER("icons/headers/tools_header_spectrum_analyzer.png"),
	HEADER_TOOLS_THROGHPUT("icons/headers/tools_header_throughput.png"),
	HEADER_TOOLS_MICROPYTHON("icons/headers/tools_header_micropython.png"),
	HEADER_TOOLS_FILESYSTEM("icons/headers/tools_header_filesystem.png"),
	HEADER_TOOLS_PROFILE_EDITOR("icons/headers/tools_header_profile_editor.png"),
	HEADER_ADD_DEVICE("icons/headers/header_add_device.png"),
	HEADER_SEARCH_DEVICE("icons/headers/header_search_device.png"),
	HEADER_FIRMWARE_UPDATE("icons/headers/header_firmware_update.png"),
	HEADER_FEEDBACK_BACKGROUND("icons/headers/tools_header_feedback.png"),
	HEADER_FEEDBACK_WARNING("icons/headers/tools_header_warning.png"),
	HEADER_ADD_PROFILE("icons/headers/header_add_profile.png"),
	
	/** Console line status images. */
	CONSOLE_LINE_CTS_ON("icons/console_lines/console_line_cts_on.png"),
	/**
	 * Each console line has three states: on, off and disabled.
	 */
	CONSOLE_LINE_CTS_OFF("icons/console_lines/console_line_cts_off.png"),
	CONSOLE_LINE_CTS_DISABLED("icons/console_lines/console_line_cts_disabled.png"),
	CONSOLE_LINE_CD_ON("icons/console_lines/console_line_cd_on.png"),
	CONSOLE_LINE_CD_OFF("icons/console_lines/console_line_cd_off.png"),
	CONSOLE_LINE_CD_DISABLED("icons/console_lines/console_line_cd_disabled.png"),
	CONSOLE_LINE_DSR_ON("icons/console_lines/console_line_dsr_on.png"),
	CONSOLE_LINE_DSR_OFF("icons/console_lines/console_line_dsr_off.png"),
	CONSOLE_LINE_DSR_DISABLED("icons/console_lines/console_line_dsr_disabled.png"),
	CONSOLE_LINE_RADIO_ON("icons/console_lines/console_line_radio_on.png"),
	CONSOLE_LINE_RADIO_OFF("icons/console_lines/console_line_radio_off.png"),
	CONSOLE_LINE_RADIO_DISABLED("icons/console_lines/console_line_radio_disabled.png"),

	/**
	 * Not a real image, this is used to get a valid image when a 
	 * setting is written.
	 */
	SETTING_WRITTEN(7),
	
	/**
	 * Not a real image, this is used to get a valid image when a
	 * setting has changed.
	 */
	SETTING_CHANGED(8);
	
	/**
	 * image is the one instance handed to every caller and may be null when loading or generation
	 * did not happen. path is null for generated constants. fullPath stays null until a URL has
	 * been found.
	 */
	private Image image;
	private String path;
	private String fullPath;
	
	/**
	 * Constructor of this enum.
	 * 
	 * @param path Path of the file.
	 */
	private ImagesPalette(String path) {
		this.path = path;
		// Create the image.
		Bundle bundle = Platform.getBundle("com.pelviza.xctung.uicomponents");
		URL url = null;
		if (bundle != null) {
			// The path is resolved relative to the bundle root. FileLocator.find returns null when
			// no such entry exists, and fullPath is then left null.
			url = FileLocator.find(bundle, new Path(path), null);
			ImageDescriptor imageDescriptor = ImageDescriptor.createFromURL(url);
			image = imageDescriptor.createImage();
		}
		// fullPath is set only when the entry was found; getFullPath retries the lookup otherwise.
		if (url != null)
			this.fullPath = url.toString();
	}

	/**
	 * Constructor for generated images.
	 * 
	 * @param id Identifier of the image to generate.
	 */
	private ImagesPalette(int id) {
		// These numbers are keys for this switch, not ordinals, so the declaration order of the
		// constants does not matter. For example, IMAGE_TOOLBAR_SEPARATOR_RIGHT passes 5 and is
		// drawn by getToolbarRightImage. An id outside 0..8 leaves image null. path and fullPath
		// are never set by this constructor.
		switch (id) {
		case 0:
			image = getToolbarLeftImage();
			break;
		case 1:
			image = getToolbarLeftFlipImage();
			break;
		case 2:
			image = getToolbarNarrowImage();
			break;
		case 3:
			image = getToolbarNoneImage();
			break;
		case 4:
			image = getToolbarNoneNarrowImage();
			break;
		case 5:
			image = getToolbarRightImage();
			break;
		case 6:
			image = getToolbarRightFlipImage();
			break;
		case 7:
			image = getSettingWrittenImage();
			break;
		case 8:
			image = getSettingChangedImage();
			break;
		}
	}
	
	/**
	 * Retrieves this image.
	 * 
	 * @return This image.
	 */
	public Image getImage() {
		// Returns the same instance on every call, and the constant keeps it for the life of the
		// application. Disposing it affects every other user. May be null.
		return image;
	}

	/**
	 * Retrieves the path of this image.
	 * 
	 * @return This image's path.
	 */
	public String getPath() {
		// Always null for generated constants, which are built by the int constructor.
		return path;
	}

	/**
	 * Retrieves the full path of this image.
	 * 
	 * @return This image's full path.
	 */
	public String getFullPath() {
		// The lookup is retried on each call until it succeeds. On success it also creates a new
		// Image from the URL and replaces the cached one, so a caller holding the earlier instance
		// keeps a different Image.
		if (fullPath == null && path != null) {
			// Create the image.
			Bundle bundle = Platform.getBundle("com.pelviza.xctung.uicomponents");
			URL url = null;
			if (bundle != null) {
				url = FileLocator.find(bundle, new Path(path), null);
				if (url != null) {
					ImageDescriptor imageDescriptor = ImageDescriptor.createFromURL(url);
					image = imageDescriptor.createImage();
				}
			}
			if (url != null)
				this.fullPath = url.toString();
		}
		return fullPath;
	}
	
	/**
	 * Retrieves the file instance of this image.
	 * 
	 * @return The file instance of the image, {@code null} if there is any
	 *          problem with the file URL path.
	 */
	public File getImageFile() {
		// Forces the lookup before conversion. The second check is needed because the lookup can
		// still fail and leave fullPath null.
		if (fullPath == null)
			getFullPath();
		if (fullPath == null)
			return null;
		try {
			// FileLocator.toFileURL turns the bundle URL into a file: URL, extracting the entry to
			// a cache when the bundle is packed. getPath of that URL gives the local file path.
			return new File(FileLocator.toFileURL(new URL(fullPath)).getPath());
		} catch (MalformedURLException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	private Image getToolbarLeftImage() {
		Image image = generateBaseImage(24, 54);
		GC gc = new GC(image);
		gc.setBackground(ColorsPalette.APPLICATION_TABS.getColor());
		// Antialiasing is off so the polygon edges contain only the fill colour and the key
		// colour. Blended edge pixels would not match the key exactly and would remain as an
		// opaque fringe after applyAlpha.
		gc.setAntialias(SWT.OFF);
		int[] points = new int[8];
		// Polygon (12,54) → (12,12) → (24,0) → (24,54). It fills the right half, 12 px wide, whose
		// top edge slants from y=12 at x=12 up to y=0 at x=24. The left 12 px and the small
		// triangle above the slant stay key colour and end up transparent.
		points[0] = 12;
		points[1] = 54;
		points[2] = 12;
		points[3] = 12;
		points[4] = 24;
		points[5] = 0;
		points[6] = 24;
		points[7] = 54;
		gc.fillPolygon(points);
		// The GC is released before applyAlpha reads the pixel data, so the copied data holds the
		// finished drawing.
		gc.dispose();
		// Process the alpha, transform the ColorsPalette.COLOR_FOR_ALPHA color to alpha.
		return applyAlpha(image);
	}

	private Image getToolbarLeftFlipImage() {
		Image image = generateBaseImage(24, 54);
		GC gc = new GC(image);
		gc.setBackground(ColorsPalette.APPLICATION_TABS.getColor());
		gc.setAntialias(SWT.OFF);
		int[] points = new int[8];
		// Polygon (12,54) → (12,0) → (24,0) → (24,54) is a plain 12x54 rectangle on the right half
		// with no slant. The left half (x 0 to 12) ends up transparent.
		points[0] = 12;
		points[1] = 54;
		points[2] = 12;
		points[3] = 0;
		points[4] = 24;
		points[5] = 0;
		points[6] = 24;
		points[7] = 54;
		gc.fillPolygon(points);
		gc.dispose();
		// Process the alpha, transform the ColorsPalette.COLOR_FOR_ALPHA color to alpha.
		return applyAlpha(image);
	}

	private Image getToolbarNarrowImage() {
		// Unlike the others, this canvas is not prefilled with the key colour and is created with
		// a null device instead of the standard display. The fill below covers all 13x54 pixels,
		// so no pixel is transparent after applyAlpha unless APPLICATION_TABS equals
		// COLOR_FOR_ALPHA.
		Image image = new Image(null, 13, 54);
		GC gc = new GC(image);
		gc.setBackground(ColorsPalette.APPLICATION_TABS.getColor());
		gc.setAntialias(SWT.OFF);
		gc.fillRectangle(0, 0, 13, 54);
		gc.dispose();
		// Process the alpha, transform the ColorsPalette.COLOR_FOR_ALPHA color to alpha.
		return applyAlpha(image);
	}

	private Image getToolbarNoneImage() {
		// Nothing is drawn, so every pixel of the 24x54 canvas is the key colour and the result is
		// fully transparent.
		Image image = generateBaseImage(24, 54);
		// Process the alpha, transform the ColorsPalette.COLOR_FOR_ALPHA color to alpha.
		return applyAlpha(image);
	}

	private Image getToolbarNoneNarrowImage() {
		// As getToolbarNoneImage but 13 px wide: a fully transparent 13x54 image.
		Image image = generateBaseImage(13, 54);
		// Process the alpha, transform the ColorsPalette.COLOR_FOR_ALPHA color to alpha.
		return applyAlpha(image);
	}

	private Image getToolbarRightImage() {
		Image image = generateBaseImage(24, 54);
		GC gc = new GC(image);
		gc.setBackground(ColorsPalette.APPLICATION_TABS.getColor());
		gc.setAntialias(SWT.OFF);
		int[] points = new int[8];
		// Polygon (0,54) → (0,0) → (12,0) → (12,54) is a plain 12x54 rectangle on the left half.
		// The right half (x 12 to 24) ends up transparent.
		points[0] = 0;
		points[1] = 54;
		points[2] = 0;
		points[3] = 0;
		points[4] = 12;
		points[5] = 0;
		points[6] = 12;
		points[7] = 54;
		gc.fillPolygon(points);
		gc.dispose();
		// Process the alpha, transform the ColorsPalette.COLOR_FOR_ALPHA color to alpha.
		return applyAlpha(image);
	}

	private Image getToolbarRightFlipImage() {
		Image image = generateBaseImage(24, 54);
		GC gc = new GC(image);
		gc.setBackground(ColorsPalette.APPLICATION_TABS.getColor());
		gc.setAntialias(SWT.OFF);
		int[] points = new int[8];
		// Polygon (0,54) → (0,0) → (12,12) → (12,54). It fills the left half with a top edge
		// slanting from y=0 at x=0 down to y=12 at x=12. The triangle above the slant and the
		// whole right half end up transparent.
		points[0] = 0;
		points[1] = 54;
		points[2] = 0;
		points[3] = 0;
		points[4] = 12;
		points[5] = 12;
		points[6] = 12;
		points[7] = 54;
		gc.fillPolygon(points);
		gc.dispose();
		// Process the alpha, transform the ColorsPalette.COLOR_FOR_ALPHA color to alpha.
		return applyAlpha(image);
	}

	private Image getSettingChangedImage() {
		Image image = generateBaseImage(20, 20);
		GC gc = new GC(image);
		// This colour is the only difference from getSettingWrittenImage, which draws the same
		// triangle with SETTING_NOT_DEFAULT.
		gc.setBackground(ColorsPalette.SETTING_NOT_DEFAULT_NOT_WRITTEN.getColor());
		gc.setAntialias(SWT.OFF);
		int[] points = new int[6];
		// Triangle (20,0) → (20,20) → (0,20) covers the lower-right half of the 20x20 square, cut
		// along the diagonal from top right to bottom left. The upper-left half ends up
		// transparent.
		points[0] = 20;
		points[1] = 0;
		points[2] = 20;
		points[3] = 20;
		points[4] = 0;
		points[5] = 20;
		gc.fillPolygon(points);
		gc.dispose();
		// Process the alpha, transform the ColorsPalette.COLOR_FOR_ALPHA color to alpha.
		return applyAlpha(image);
	}

	private Image getSettingWrittenImage() {
		Image image = generateBaseImage(20, 20);
		GC gc = new GC(image);
		gc.setBackground(ColorsPalette.SETTING_NOT_DEFAULT.getColor());
		// Antialiasing is off for the same reason as in getToolbarLeftImage: a blended diagonal
		// would leave an opaque fringe.
		gc.setAntialias(SWT.OFF);
		int[] points = new int[6];
		// Same triangle as in getSettingChangedImage: (20,0) → (20,20) → (0,20), lower-right half
		// of the 20x20 square.
		points[0] = 20;
		points[1] = 0;
		points[2] = 20;
		points[3] = 20;
		points[4] = 0;
		points[5] = 20;
		gc.fillPolygon(points);
		gc.dispose();
		// Process the alpha, transform the ColorsPalette.COLOR_FOR_ALPHA color to alpha.
		return applyAlpha(image);
	}
	
	/**
	 * Every generated image except the narrow separator starts from this canvas. Whatever is later
	 * left undrawn keeps COLOR_FOR_ALPHA and becomes transparent in applyAlpha.
	 */
	private Image generateBaseImage(int width, int height) {
		// Generated constants are built when the enum class first initializes. The plugin's
		// standard display must therefore be usable at that moment.
		Image image = new Image(UIComponentsPlugin.getStandardDisplay(), width, height);
		GC gc = new GC(image);
		gc.setBackground(ColorsPalette.COLOR_FOR_ALPHA.getColor());
		// The fill covers the whole canvas, so the image starts fully transparent once applyAlpha
		// runs.
		gc.fillRectangle(0, 0, width, height);
		gc.dispose();
		return image;
	}

	/**
	 * Only pixels whose value exactly equals the COLOR_FOR_ALPHA pixel become transparent. Any
	 * other colour stays opaque, including near matches. The returned Image is a new one built
	 * from the edited data, and it is that new Image that the constant stores.
	 */
	private Image applyAlpha(Image image) {
		ImageData imageData = image.getImageData();
		// The key colour is looked up in this image's own palette because the pixel value for an
		// RGB depends on the image's depth and masks. transparentPixel holds a single value, so
		// only one colour can be keyed out per image.
		imageData.transparentPixel = imageData.palette.getPixel(ColorsPalette.COLOR_FOR_ALPHA.getColor().getRGB());
		image.dispose();
		return new Image(UIComponentsPlugin.getStandardDisplay(), imageData);
		
	}
}
