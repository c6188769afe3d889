/*
 * Collects, as public string constants, the IDs that Java code uses to reach elements of the
 * Eclipse application model: trim bars, toolbars, tool controls, tool items, parts, a part stack,
 * perspectives, menus, menu items and key bindings. Each value has to match the ID given to the
 * element in the model, since a lookup with any other string does not reach that element. The
 * prefixes are not uniform: some IDs carry a network or p2.update segment, and the bindings use
 * another root. An ID therefore cannot be rebuilt from a shared prefix and has to be copied whole.
 */
package com.pelviza.xctung.ui.util;

/**
 * The class holds only static final String fields set from literals, so each one is a compile-time
 * constant that Java inlines into every class using it. Code compiled against an older value keeps
 * that value until it is recompiled.
 */
public class UIElementsIDs {

	// Trimbars and toolbars.
	public static final String TRIMBAR_TOP = "org.eclipse.ui.main.toolbar";
	/**
	 * There is one toolbar per perspective, in the same order as the three PERSPECTIVE_ constants
	 * below.
	 */
	public static final String TOOLBAR_PERSPECTIVE_CONFIG = "com.pelviza.xctung.toolbars.perspectiveConfig";
	public static final String TOOLBAR_PERSPECTIVE_CONSOLES = "com.pelviza.xctung.toolbars.perspectiveConsoles";
	public static final String TOOLBAR_PERSPECTIVE_NETWORK = "com.pelviza.xctung.toolbars.perspectiveNetwork";
	/**
	 * The value ends in xbeemodules, not in a devices segment, and the model must use the value
	 * whatever the constant name says.
	 */
	public static final String TOOLBAR_DEVICES_MANAGEMENT = "com.pelviza.xctung.toolbars.xbeemodules"; 
	public static final String TOOLBAR_ADD_DEVICES = "com.pelviza.xctung.toolbars.addDevices"; 
	public static final String TOOLBAR_SECONDARY = "com.pelviza.xctung.toolbars.tools"; 
	
	// ToolControls
	public static final String TOOLCONTROL_SEARCH = "com.pelviza.xctung.toolcontrols.searchToolControl";
	/**
	 * Of the four perspective separators, the second middle one and the right one carry an extra
	 * network segment after the root.
	 */
	public static final String TOOLCONTROL_PERSPECTIVE_MIDDLE_SEPARATOR_1 = "com.pelviza.xctung.toolcontrols.middleSeparator1";
	public static final String TOOLCONTROL_PERSPECTIVE_MIDDLE_SEPARATOR_2 = "com.pelviza.xctung.network.toolcontrols.middleSeparator2";
	public static final String TOOLCONTROL_PERSPECTIVE_LEFT_SEPARATOR = "com.pelviza.xctung.toolcontrols.leftSeparator";
	public static final String TOOLCONTROL_PERSPECTIVE_RIGHT_SEPARATOR = "com.pelviza.xctung.network.toolcontrols.rightSeparator";
	public static final String TOOLCONTROL_ADD_DEVICES_LEFT = "com.pelviza.xctung.toolcontrols.addXBeeDeviceLeft"; 
	public static final String TOOLCONTROL_ADD_DEVICES_RIGHT = "com.pelviza.xctung.toolcontrols.addXBeeDeviceRight";
	/**
	 * These two use the singular toolcontrol segment, unlike the toolcontrols IDs above them.
	 */
	public static final String TOOLCONTROL_SECONDARY_TOOLS = "com.pelviza.xctung.toolcontrol.toolsdropdown";
	public static final String TOOLCONTROL_SECONDARY_HELP = "com.pelviza.xctung.toolcontrol.helpdropdown";
	
	// ToolItems.
	public static final String TOOLITEM_PERSPECTIVE_CONFIG = "com.pelviza.xctung.handledtoolitems.configurationPerspectiveToolItem";
	public static final String TOOLITEM_PERSPECTIVE_CONSOLES = "com.pelviza.xctung.handledtoolitems.consolesPerspectiveToolItem";
	/**
	 * Only this perspective tool item has the network segment in its ID.
	 */
	public static final String TOOLITEM_PERSPECTIVE_NETWORK = "com.pelviza.xctung.network.handledtoolitems.networkPerspectiveToolItem";
	public static final String TOOLITEM_ADD_DEVICE = "com.pelviza.xctung.handledtoolitems.addXBeeDeviceToolItem"; 
	public static final String TOOLITEM_DISCOVER_DEVICES = "com.pelviza.xctung.handledtoolitems.discoverXBeeDevicesToolItem"; 
	/**
	 * These use the singular handledtoolitem segment, while the items above use the plural
	 * handledtoolitems.
	 */
	public static final String TOOLITEM_SECONDARY_PREFERENCES = "com.pelviza.xctung.handledtoolitem.preferences"; 
	public static final String TOOLITEM_SECONDARY_FEEDBACK = "com.pelviza.xctung.handledtoolitem.feedback"; 
	
	// Views. 
	public static final String VIEW_XBEE_DEVICES = "com.pelviza.xctung.part.xbeedevices";
	/**
	 * Equal to XBeeConfigurationView.ID; the two strings are kept separately, so a change must be
	 * made to both.
	 */
	public static final String VIEW_XBEE_CONFIGURATION = "com.pelviza.xctung.part.xbeeconfiguration";
	/**
	 * Equal to XBeeConsoleView.ID, so both have to change together.
	 */
	public static final String VIEW_XBEE_CONSOLE = "com.pelviza.xctung.part.xbeeconsole";
	public static final String VIEW_XBEE_NETWORK = "com.pelviza.xctung.network.part.network";	

	// Eclipse's Views
	public static final String VIEW_PROGRESS = "org.eclipse.ui.views.ProgressView";
	
	// PartStacks.
	public static final String PARTSTACK_CONSOLES = "com.pelviza.xctung.partstack.consoles";
	
	// Perspectives.
	public static final String PERSPECTIVE_CONFIGURATION = "com.pelviza.xctung.perspectives.configurationPerspective";
	public static final String PERSPECTIVE_CONSOLES = "com.pelviza.xctung.perspectives.consolesPerspective";
	/**
	 * Like the network view and the network tool item, the network perspective ID has the network
	 * segment.
	 */
	public static final String PERSPECTIVE_NETWORK = "com.pelviza.xctung.network.perspectives.networkPerspective";
	
	
	// Trimbars.
	public static final String TRIMBAR_STATUS = "com.pelviza.xctung.trimbar.bottom";
	
	// Generic.
	public static final String WINDOW = "IDEWindow";
	
	// Menus
	public static final String MENU_MAIN = "com.pelviza.xctung.menus.mainMenu";
	public static final String MENU_FILE = "com.pelviza.xctung.menus.fileMenu";
	/**
	 * The constant says module but the value ends in addDevice; the same holds for the discover
	 * entry below.
	 */
	public static final String MENU_FILE_ADD_MODULE = "com.pelviza.xctung.handledmenuitems.addDevice"; 
	public static final String MENU_FILE_DISCOVER_MODULE = "com.pelviza.xctung.handledmenuitems.discoverDevices"; 
	public static final String MENU_FILE_EXIT = "com.pelviza.xctung.handledmenuitems.exit"; 
	public static final String MENU_TOOLS = "com.pelviza.xctung.menus.toolsMenu";
	/**
	 * Ten Tools menu items run from here to MENU_TOOLS_MICROPYTHON, and the ten BINDING_TOOL_
	 * constants further down follow the same order.
	 */
	public static final String MENU_TOOLS_FRAMES_GENERATOR = "com.pelviza.xctung.handledmenuitem.toolFramesGenerator";
	public static final String MENU_TOOLS_FRAMES_INTERPRETER = "com.pelviza.xctung.handledmenuitem.toolFramesInterpreter";
	public static final String MENU_TOOLS_XBEE_RECOVERY = "com.pelviza.xctung.handledmenuitem.toolXBeeRecovery";
	public static final String MENU_TOOLS_LOAD_SESSION = "com.pelviza.xctung.handledmenuitem.toolLoadSession";
	public static final String MENU_TOOLS_RANGE_TEST = "com.pelviza.xctung.handledmenuitem.toolRangeTest";
	public static final String MENU_TOOLS_FIRMWARE_EXPLORER = "com.pelviza.xctung.handledmenuitem.toolFirmwareExplorer";
	public static final String MENU_TOOLS_SERIAL_CONSOLE = "com.pelviza.xctung.handledmenuitem.toolSerialConsole";
	public static final String MENU_TOOLS_SPECTRUM_ANALYZER = "com.pelviza.xctung.handledmenuitem.toolSpectrumAnalyzer";
	public static final String MENU_TOOLS_THROUGHPUT = "com.pelviza.xctung.handledmenuitem.toolThroughput";
	public static final String MENU_TOOLS_MICROPYTHON = "com.pelviza.xctung.handledmenuitem.toolMicroPython";
	/**
	 * The View and Help menus use the singular menu segment, while the main, File and Tools menus
	 * use menus.
	 */
	public static final String MENU_VIEW = "com.pelviza.xctung.menu.viewMenu";
	public static final String MENU_VIEW_CONFIGURATION = "com.pelviza.xctung.handledmenuitem.viewConfiguration";
	public static final String MENU_VIEW_CONSOLES = "com.pelviza.xctung.handledmenuitem.viewConsoles";
	/**
	 * The network view item again carries the network segment.
	 */
	public static final String MENU_VIEW_NETWORK = "com.pelviza.xctung.network.handledmenuitem.viewNetwork";
	public static final String MENU_HELP = "com.pelviza.xctung.menu.helpMenu";
	public static final String MENU_HELP_HELP_CONTENTS = "com.pelviza.xctung.handledmenuitems.helpContents"; 
	public static final String MENU_HELP_CHANGE_LOG = "com.pelviza.xctung.handledmenuitems.changeLog"; 
	/**
	 * The three update items carry a p2.update segment before a singular handledmenuitem segment,
	 * unlike the other Help items, which use handledmenuitems.
	 */
	public static final String MENU_HELP_UPDATE_TOOL = "com.pelviza.xctung.p2.update.handledmenuitem.update";
	public static final String MENU_HELP_UPDATE_FW_LIBRARY = "com.pelviza.xctung.p2.update.handledmenuitem.fwinstall";
	public static final String MENU_HELP_UPDATE_LEGACY_FW = "com.pelviza.xctung.p2.update.handledmenuitem.legacyfwinstall";
	public static final String MENU_HELP_ABOUT = "com.pelviza.xctung.handledmenuitems.about"; 
	public static final String MENU_HELP_SURVEY = "com.pelviza.xctung.handledmenuitems.usageSurvey"; 

	// Menu bindings.


	public static final String BINDING_ADD_DEVICE = "com.pelviza.xctu.bindings.addDevice"; 
	/**
	 * Unlike the preferences, feedback, quit and help bindings, these two and the tool and mode
	 * groups have no NON-NLS marker, so Eclipse string externalization does not skip them.
	 */
	public static final String BINDING_DISCOVER_DEVICES = "com.pelviza.xctu.bindings.discoverDevices"; 
	/**
	 * All binding IDs use the com.pelviza.xctu prefix, not com.pelviza.xctung like the rest. The NON-NLS
	 * markers only tell Eclipse string externalization to skip these literals.
	 */
	public static final String BINDING_PREFERENCES = "com.pelviza.xctu.bindings.prferences"; //$NON-NLS-1$
	public static final String BINDING_FEEDBACK = "com.pelviza.xctu.bindings.feedback"; //$NON-NLS-1$
	public static final String BINDING_QUIT = "com.pelviza.xctu.bindings.quit"; //$NON-NLS-1$

	public static final String BINDING_TOOL_FRAMES_GENERATOR = "com.pelviza.xctu.bindings.toolFramesGenerator";
	public static final String BINDING_TOOL_FRAMES_INTERPRETER = "com.pelviza.xctu.bindings.toolFramesInterpreter";
	public static final String BINDING_TOOL_RECOVERY = "com.pelviza.xctu.bindings.toolRecovery";
	public static final String BINDING_TOOL_LOAD_SESSION = "com.pelviza.xctu.bindings.toolLoadSession";
	public static final String BINDING_TOOL_RANGE_TEST = "com.pelviza.xctu.bindings.toolRangeTest";
	public static final String BINDING_TOOL_FIRMWARE_EXPLORER = "com.pelviza.xctu.bindings.toolFirmwareExplorer";
	public static final String BINDING_TOOL_SERIAL_CONSOLE = "com.pelviza.xctu.bindings.toolSerialConsole";
	public static final String BINDING_TOOL_SPECTRUM_ANALYZER = "com.pelviza.xctu.bindings.toolSpectrumAnalyzer";
	public static final String BINDING_TOOL_THROUGHPUT = "com.pelviza.xctu.bindings.toolThroughput";
	public static final String BINDING_TOOL_MICROPYTHON = "com.pelviza.xctu.bindings.toolMicroPython";

	/**
	 * Three mode bindings, one per perspective, in the same configuration, consoles, network order
	 * as the perspective constants.
	 */
	public static final String BINDING_MODE_CONFIGURATION = "com.pelviza.xctu.bindings.modeConfiguration";
	public static final String BINDING_MODE_CONSOLES = "com.pelviza.xctu.bindings.modeConsoles";
	public static final String BINDING_MODE_NETWORK = "com.pelviza.xctu.bindings.modeNetwork";

	/**
	 * Seven help bindings match the seven MENU_HELP_ items above one for one and in order; the
	 * three update entries are named for application, firmware library and legacy firmware
	 * updates.
	 */
	public static final String BINDING_HELP_CONTENTS = "com.pelviza.xctu.bindings.helpContents"; //$NON-NLS-1$
	public static final String BINDING_CHANGE_LOG = "com.pelviza.xctu.bindings.changeLog"; //$NON-NLS-1$
	public static final String BINDING_APPLICATION_UPDATES = "com.pelviza.xctu.bindings.applicationUpdates"; //$NON-NLS-1$
	public static final String BINDING_FIRMWARE_LIBRARY_UPDATES = "com.pelviza.xctu.bindings.firmwareLibraryUpdates"; //$NON-NLS-1$
	/**
	 * The value says installLegacyFirmware while the constant name says updates.
	 */
	public static final String BINDING_LEGACY_FIRMWARE_UPDATES = "com.pelviza.xctu.bindings.installLegacyFirmware"; //$NON-NLS-1$
	public static final String BINDING_ABOUT = "com.pelviza.xctu.bindings.about"; //$NON-NLS-1$
	public static final String BINDING_SURVEY = "com.pelviza.xctu.bindings.usageSurvey"; //$NON-NLS-1$
}
