package com.pelviza.xctung;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.listeners.ISecureSessionListener;
import com.pelviza.xbee.listeners.XBeeSecurePasswordListener;
import com.pelviza.xbee.models.SerialPortInterface;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xctung.application.headless.HeadlessLogger;
import com.pelviza.xctung.firmware.FirmwareAddon;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.ftp.FTPAddon;
import com.pelviza.xctung.managers.ConfigurationPerspectiveManager;
import com.pelviza.xctung.managers.ConsolesPerspectiveManager;
import com.pelviza.xctung.managers.FramesGeneratorAPIFramesManager;
import com.pelviza.xctung.managers.RatingManager;
import com.pelviza.xctung.managers.ToolsManager;
import com.pelviza.xctung.managers.UpdateFirmwareManager;
import com.pelviza.xctung.managers.UsageSurveyManager;
import com.pelviza.xctung.managers.XBeeDevicesManager;
import com.pelviza.xctung.managers.XBeeFirmwaresManager;
import com.pelviza.xctung.ui.configuration.dialogs.DeviceNotFoundDialog;
import com.pelviza.xctung.ui.preferences.GeneralPreferencesManager;
import com.pelviza.xctung.ui.preferences.GeneralPreferencesPage;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.customization.ApplicationCustomization;
import com.pelviza.xctung.uicomponents.listeners.IOpenXctuDialogListener;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.ISerialErrorPreferenceListener;
import com.pelviza.xctung.xbee.ui.XBeePluginUI;
import com.pelviza.xctung.xbee.ui.dialogs.DontShowAgainDialog;
import com.pelviza.xctung.xbee.ui.dialogs.PasswordInputDialog;
import com.pelviza.xctung.xbee.ui.dialogs.SecureSessionPasswordInputDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.regex.Pattern;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.IParameter;
import org.eclipse.core.commands.Parameterization;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.commands.common.CommandException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.services.IServiceLocator;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class XctungPlugin extends AbstractUIPlugin implements ApplicationCustomization {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.pelviza.xctung"; //$NON-NLS-1$
	
	public static final String FEATURE_ID = "com.pelviza.xctung.feature"; //$NON-NLS-1$
	
	public static final String DATA_PLUGIN_ID = "com.pelviza.xctung.data"; //$NON-NLS-1$
	
	public static final String DOC_PLUGIN_ID = "com.pelviza.xctung.doc"; //$NON-NLS-1$

	public static final String FOLDER_FIRMWARES = "radio_firmwares"; //$NON-NLS-1$
	
	public static final String FOLDER_FRAMES = "xml_frames"; //$NON-NLS-1$
	
	public static final String FILE_CHANGE_LOG = "change_log/change_log.html"; //$NON-NLS-1$
	
	public static final String FILE_ETHERIOS_LANDING_PAGE = "landing_page/landing_page.html"; //$NON-NLS-1$
	
	public static final String FILE_VERSION = "version.txt"; //$NON-NLS-1$
	
	public static final String COMMAND_HELP = "org.eclipse.ui.help.helpContents"; //$NON-NLS-1$
		
	public static final String COMMAND_FW_LIB_UPDATE = "com.pelviza.xctung.p2.update.commands.fwinstall"; //$NON-NLS-1$
		
	public static final String COMMAND_LEGACY_FW_UPDATE = "com.pelviza.xctung.p2.update.commands.legacyfwinstall"; //$NON-NLS-1$
	
	public static final String COMMAND_UPDATE = "com.pelviza.xctung.p2.update.commands.update"; //$NON-NLS-1$
	
	public static final String COMMAND_ABOUT = "com.pelviza.xctung.commands.aboutXCTU"; //$NON-NLS-1$
	
	public static final String COMMAND_NAME_PERSPECTIVE_SWITCH = "com.pelviza.xctung.commands.switchPerspectiveCommand"; //$NON-NLS-1$
	
	/**
	 * Same value as PARAMETER_SWITCH_PERSPECTIVE.
	 */
	public static final String COMMAND_PARAM_NAME_PERSPECTIVE_ID = "com.pelviza.xctung.commandParameters.perspectiveIDParameter"; //$NON-NLS-1$
	
	public static final String COMMAND_HELP_CONTENTS = "com.pelviza.xctung.commands.helpContents";
	
	public static final String COMMAND_CHANGE_LOG = "com.pelviza.xctung.commands.changeLog";
	
	/**
	 * Same value as COMMAND_NAME_PERSPECTIVE_SWITCH, so both constants name one command.
	 */
	public static final String COMMAND_SWITCH_PERSPECTIVE = "com.pelviza.xctung.commands.switchPerspectiveCommand";
	
	public static final String COMMAND_SURVEY = "com.pelviza.xctung.commands.usageSurvey";
	
	/**
	 * Parameter identifying the perspective to switch to.
	 */
	public static final String PARAMETER_SWITCH_PERSPECTIVE = "com.pelviza.xctung.commandParameters.perspectiveIDParameter";
	
	/**
	 * Constant defining the version comparator return state as equal.
	 * 
	 * @see XctungPlugin#compareVersions(String, String)
	 */
	public static final int VERSION_COMP_EQUAL = 0;
	
	/**
	 * Constant defining the version comparator return state as greater.
	 * 
	 * @see XctungPlugin#compareVersions(String, String)
	 */	
	public static final int VERSION_COMP_GREAT = 1;

	/**
	 * Constant defining the version comparator return state as less.
	 * 
	 * @see XctungPlugin#compareVersions(String, String)
	 */
	public static final int VERSION_COMP_LESS = 2;
	
	/** Java property for operating system name */
	public static final String PROPERTY_NAME = "os.name"; //$NON-NLS-1$
	
	/**
	 * APPLICATION_NAME is inherited from ApplicationCustomization. This title is given to the
	 * external browser in openURLInExternalBrowser.
	 */
	private static final String helpTitle = APPLICATION_NAME + " Help";
	
	/**
	 * ISO-8859-1 maps each of the 256 byte values to exactly one char, so bytes survive a round
	 * trip through a String.
	 */
	public static final String DEFAULT_XCTU_CHARSET = "ISO-8859-1";
	
	// The shared instance
	private static XctungPlugin instance;
			
	// The perspective listeners
	private ListenerList perspectiveListeners;
	private XBeeSecurePasswordListener securePasswordListener;
	private ISecureSessionListener secureSessionListener;
	private ISerialErrorPreferenceListener serialErrorPreferenceListener;
	private IOpenXctuDialogListener openXctuDialogListener;	

	private XBeeDevicesManager xBeeDevicesManager;
	private ConfigurationPerspectiveManager configurationPerspectiveManager;
	private XBeeFirmwaresManager xBeeFirmwaresManager;
	private UpdateFirmwareManager updateFirmwareManager;
	private FramesGeneratorAPIFramesManager framesGeneratorAPIFramesManager;
	/**
	 * Created in start, together with the configuration perspective manager, so both listen to
	 * the XBee devices manager from the first device on.
	 */
	private ConsolesPerspectiveManager consolesPerspectiveManager;
	private ToolsManager toolsManager; 
	private GeneralPreferencesManager generalPreferencesManager;	
	private RatingManager ratingManager;
	private UsageSurveyManager usageSurveyManager;
	private KeepAliveThread keepAliveThread;
	
	private Cursor handCursor;
	
	/** Answer to the last issued question. */
	static boolean questionAnswer;
	
	/**
	 * Has the last DontShowAgainDialog been marked as "Don't show me this
	 * dialog again"?
	 */
	static boolean dontShowAgainChecked = false;
	
	/** Indicates whether the application is executing in headless mode. */
	private static boolean headless = false;
	
	/** The headless application logger. */
	private static HeadlessLogger headlessLogger;
	
	private boolean notificationDisplayed = false;
	
	private boolean statusBarShowing = false;
	/**
	 * Holds each status-bar listener at most once, in registration order.
	 */
	private ArrayList<IStatusBarListener> statusBarListeners = new ArrayList<IStatusBarListener>();
	
	/** Response to last dialog (used in synchronization). */
	static int dialogResult;

	/** Response to last input (used in synchronization). */
	static String inputResult = null;
	/**
	 * Returns the current {@code Display}.
	 * 
	 * <p>When the current thread has no {@code Display} assigned, the default
	 * {@code Display} is returned.</p>
	 * 
	 * @return The current {@code Display}.
	 * 
	 * @see Display#Display
	 */
	public static Display getStandardDisplay() {
		// Display.getCurrent is null on threads without a display. Display.getDefault then gives
		// the default display, creating it if needed.
		Display d = Display.getCurrent();
		if (d == null) 
			d = Display.getDefault();
		return d;
	}
	
	/**
	 * The constructor
	 */
	public XctungPlugin() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set first because the rest of start, and the lazy getters it triggers, reach this object
		// through getDefault(). For example, getGeneralPreferencesManager reads the preference
		// store of getDefault().
		XctungPlugin.instance = this;
		
		// The perspective managers register themselves as XBee devices listeners.
		getConsolesPerspectiveManager();
		getConfigurationPerspectiveManager();
		
		// Secure remote sessions ask for their password through these listeners.
		XBee.setSecureSessionListener(getSecureSessionListener());
		XBee.setSecurePasswordListener(getSecurePasswordListener());
		
		// Started on every start and stopped in stop.
		this.keepAliveThread = new KeepAliveThread();
		this.keepAliveThread.start();
		
		// Headless only when the eclipse.application property equals the headless application ID,
		// ignoring case. Otherwise the static flag keeps false.
		if (System.getProperties().containsKey("eclipse.application"))
			headless = System.getProperties().getProperty("eclipse.application").equalsIgnoreCase("com.pelviza.xctung.headless");
		
		if (headless) {
			// The headless logger exists only in headless mode, so getHeadlessLogger returns null
			// otherwise.
			headlessLogger = new HeadlessLogger();
			XBeePluginUI.setHeadlessLogger(headlessLogger);
		}
		
		//set the ftp debugging for FTP debugging from add-on to the state of the plugin debugging
		FTPAddon.setDebugging(getDefault().isDebugging());
		
		//set the serial port error preference listener in the xbee plug-in
		final XctungPlugin plugin = XctungPlugin.getDefault();
		final GeneralPreferencesManager preferencesManager = getDefault().getGeneralPreferencesManager();
		// Created once per plug-in object. It reads and writes the serial-error preference through
		// the preferencesManager captured above.
		if (plugin.serialErrorPreferenceListener == null)
			plugin.serialErrorPreferenceListener = new ISerialErrorPreferenceListener() {
				@Override
				public boolean getDefaultSerialErrorOccurredPreference() {
					return preferencesManager.getDefaultSerialErrorOcurredPreference();
				}

				@Override
				public boolean getSerialErrorOccurredPreference() {
					return preferencesManager.getSerialErrorOcurredPreference();
				}

				@Override
				public void setSerialErrorOccurredPreference(boolean serialErrorPreference) {
					preferencesManager.setSerialErrorOcurredPreference(serialErrorPreference);
				}
		};
		
		XBeeAddon.setSerialErrorPreferenceListener(plugin.serialErrorPreferenceListener);

		//set the listener used to open XCTU dialogs
		if (getDefault().openXctuDialogListener == null)
			getDefault().openXctuDialogListener = new IOpenXctuDialogListener() {
				@Override
				public void openDeviceNotFoundDialog(String targetName) {
					DeviceNotFoundDialog devNotFoundDialog = new DeviceNotFoundDialog(XBeePluginUI.getStandardDisplay().getActiveShell(), targetName);
					devNotFoundDialog.open();
				}
		};
		XBeePluginUI.setOpenPreferencePageListener(getDefault().openXctuDialogListener);
		
		// Get the serial library from the context arguments if any.
		String[] args = Platform.getCommandLineArgs();
		for (String arg: args) {
			if (arg.startsWith("-serialLib")) {
				String[] argPair = arg.split("=");
				// Only the form "-serialLib=<name>" splits into exactly two parts. No value, or a
				// second '=', gives another count and falls through to the preference below. So
				// does a name that SerialPortInterface.get does not recognise.
				if (argPair.length == 2) {
					SerialPortInterface serialLib = SerialPortInterface.get(argPair[1]);
					if (serialLib != null) {
						XBee.setDefaultInterface(serialLib);
						// A valid command-line serial library ends start here, so the
						// preference-based default below is skipped.
						return;
					}
				}
				// Parsing failed: do nothing.
				break;
			}
		}
		// Set the default serial library loading the one loaded in the general preference page.
		XBee.setDefaultInterface(SerialPortInterface.get(getDefault().getGeneralPreferencesManager().getGeneralSerialInterfacePreference()));
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Checks the field and not the getter, so stopping does not create a devices manager just
		// to unregister listeners from it.
		if (xBeeDevicesManager != null) {
			// Remove the consoles update action as an XBee devices listener.
			if (consolesPerspectiveManager != null)
				getXBeeDevicesManager().removeXBeeDevicesListener(consolesPerspectiveManager);
			
			// Remove the configurations perspective as an XBee devices listener.
			if (configurationPerspectiveManager != null) 
				getXBeeDevicesManager().removeXBeeDevicesListener(configurationPerspectiveManager);
		}
		
		if (this.keepAliveThread != null) {
			this.keepAliveThread.stopThread();
		}
		
		// Only managers that were created (started at start-up) have a time left to store.
		if (ratingManager != null)
			ratingManager.stop();
		if (usageSurveyManager != null)
			usageSurveyManager.stop();
		
		// Cleared before super.stop. Static helpers that go through getDefault() fail from this
		// point on.
		XctungPlugin.instance = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * @return the shared instance
	 */
	public static XctungPlugin getDefault() {
		return XctungPlugin.instance;
	}
	
	/**
	 * Returns the hand cursor instance.
	 * @return The hand cursor instance.
	 */
	public Cursor getHandCursor() {
		// Created once, on the standard display, at first use.
		if (handCursor == null)
			handCursor = new Cursor(XctungPlugin.getStandardDisplay(), SWT.CURSOR_HAND);

		return handCursor;
	}
	
	/**
	 * Returns the XBee devices manager.
	 * 
	 * <p>This method should be used to get the XBee devices manager, if the returned
	 * value is {@code null} the method will create a new instance of the
	 * {@code XBeeDevicesManager}.</p>
	 * 
	 * @return The XBee devices manager.
	 * 
	 * @see XctungPlugin#getXBeeDevicesManager()
	 * @see XBeeDevicesManager#XBeeDevicesManager()
	 */
	public XBeeDevicesManager getXBeeDevicesManager() {
		if (xBeeDevicesManager == null)
			xBeeDevicesManager = new XBeeDevicesManager();
		return xBeeDevicesManager;
	}
	
	/**
	 * Returns the Configuration perspective manager.
	 * 
	 * <p>This method should be used to get the Configuration perspective 
	 * manager, if the returned value is {@code null} the method will create  
	 * a new instance of the {@code ConfigurationPerspectiveManager}.</p>
	 * 
	 * @return The configuration perspective manager.
	 * 
	 * @see XctungPlugin#getConfigurationPerspectiveManager()
	 * @see ConfigurationPerspectiveManager#ConfigurationPerspectiveManager()
	 */
	public ConfigurationPerspectiveManager getConfigurationPerspectiveManager() {
		// Registration as a devices listener and a perspective listener happens only once, on
		// first creation. stop removes the devices-listener registration.
		if (configurationPerspectiveManager == null) {
			configurationPerspectiveManager = new ConfigurationPerspectiveManager();
			// Add the plug-in as an XBee devices listener.
			if (getXBeeDevicesManager() != null)
				getXBeeDevicesManager().addXBeeDevicesListener(configurationPerspectiveManager);
			addPerspectiveListener(configurationPerspectiveManager);
		}
		return configurationPerspectiveManager;
	}
	
	/**
	 * Returns the XBee firmwares manager.
	 * 
	 * <p>This method should be used to get the XBee firmwares manager, if the 
	 * returned value is {@code null} the method will create a new instance of the
	 * {@code XBeeFirmwaresManager}.</p>
	 * 
	 * @return The XBee firmwares manager.
	 * 
	 * @see XctungPlugin#getXBeeFirmwaresManager()
	 * @see XBeeFirmwaresManager#XBeeFirmwaresManager()
	 */
	public XBeeFirmwaresManager getXBeeFirmwaresManager() {
		if (xBeeFirmwaresManager == null)
			xBeeFirmwaresManager = new XBeeFirmwaresManager();
		return xBeeFirmwaresManager;
	}
	
	/**
	 * Created on first call and reused afterwards.
	 */
	public UpdateFirmwareManager getUpdateFirmwareManager() {
		if (updateFirmwareManager == null) 
			updateFirmwareManager = new UpdateFirmwareManager();
		return updateFirmwareManager;
	}
	
	/**
	 * Returns the Frames Generator API frames manager.
	 * 
	 * @return The Frames Generator API frames manager.
	 * 
	 * @see FramesGeneratorAPIFramesManager#FramesGeneratorAPIFramesManager()
	 */
	public FramesGeneratorAPIFramesManager getFramesGeneratorAPIFramesManager() {
		if (framesGeneratorAPIFramesManager == null)
			framesGeneratorAPIFramesManager = new FramesGeneratorAPIFramesManager();
		return framesGeneratorAPIFramesManager;
	}
	
	/**
	 * Returns the Consoles perspective manager.
	 * 
	 * <p>This method should be used to get the Consoles perspective manager, if 
	 * the returned value is {@code null} the method will create a new instance 
	 * of the {@code ConsolesPerspectiveManager}.</p>
	 * 
	 * @return The Consoles perspective manager.
	 * 
	 * @see XctungPlugin#getConsolesPerspectiveManager()
	 * @see ConsolesPerspectiveManager#ConsolesPerspectiveManager()
	 */
	public ConsolesPerspectiveManager getConsolesPerspectiveManager() {
		if (consolesPerspectiveManager == null) {
			consolesPerspectiveManager = new ConsolesPerspectiveManager();
			// Add the plug-in as an XBee devices listener.
			if (getXBeeDevicesManager() != null)
				getXBeeDevicesManager().addXBeeDevicesListener(consolesPerspectiveManager);
			addPerspectiveListener(consolesPerspectiveManager);
		}
		return consolesPerspectiveManager;
	}
	
	/**
	 * Returns the tools manager.
	 * 
	 * <p>This method should be used to get the tools manager, if the returned
	 * value is {@code null} the method will create a new instance of the
	 * {@code ToolsManager}.</p>
	 * 
	 * @return The tools manager.
	 * 
	 * @see XctungPlugin#getToolsManager()
	 * @see ToolsManager#ToolsManager()
	 */
	public ToolsManager getToolsManager() {
		if (toolsManager == null)
			toolsManager = new ToolsManager();
		return toolsManager;
	}
	
	/**
	 * Returns the General Preferences manager.
	 * 
	 * <p>This method should be used to get the general preferences manager, if 
	 * the returned value is {@code null} the method will create a new instance 
	 * of the {@code GeneralPreferencesManager}.</p>
	 * 
	 * @return The General Preferences manager.
	 * 
	 * @see XctungPlugin#getGeneralPreferencesManager()
	 * @see GeneralPreferencesManager#GeneralPreferencesManager(org.eclipse.jface.preference.IPreferenceStore)
	 */
	public GeneralPreferencesManager getGeneralPreferencesManager() {
		if (generalPreferencesManager == null)
			generalPreferencesManager = new GeneralPreferencesManager(getDefault().getPreferenceStore());
		return generalPreferencesManager;
	}
	
	/**
	 * Returns the Rating Manager.
	 * 
	 * <p>This method should be used to get the rating manager, if the returned
	 * value is {@code null} the method will create a new instance of the
	 * {@code RatingManager}.</p>
	 * 
	 * @return The Rating manager.
	 * 
	 * @see XctungPlugin#getRatingManager()
	 * @see RatingManager#RatingManager()
	 */
	public RatingManager getRatingManager() {
		if (ratingManager == null)
			ratingManager = new RatingManager();
		return ratingManager;
	}
	
	/**
	 * Returns the Usage Survey Manager.
	 * 
	 * @return The  UsageSurveyManager
	 */
	public UsageSurveyManager getUsageSurveyManager() {
		if (usageSurveyManager == null)
			usageSurveyManager = new UsageSurveyManager();
		return usageSurveyManager;
	}
	
	/**
	 * Before start there is no thread, and the answer is CAN_SLEEP. The field is not cleared in
	 * stop, so afterwards the status comes from the stopped thread.
	 */
	public KeepAliveThread.KeepAliveStatus getKeepAliveStatus() {
		if (this.keepAliveThread == null)
			return KeepAliveThread.KeepAliveStatus.CAN_SLEEP;
		return this.keepAliveThread.getCurrentStatus();
	}
	
	/**
	 * Returns the perspective listeners.
	 * 
	 * <p>This method should be used to get the plugin perspective listeners.</p>
	 * 
	 * @return The perspective listeners, never {@code null}.
	 * 
	 * @see XctungPlugin#getPerspectiveListeners()
	 */
	private ListenerList getPerspectiveListeners() {
		if (perspectiveListeners == null)
			perspectiveListeners = new ListenerList(0);
		return perspectiveListeners;
	}
	
	/**
	 * Returns the Secure Password Listener.
	 * 
	 * @return The Secure Password Listener.
	 * 
	 * @see XBeeSecurePasswordListener
	 */
	public XBeeSecurePasswordListener getSecurePasswordListener() {
		// Both overloads show the same prompt. The second pre-fills the last password. Under
		// headless mode, openPasswordInput makes both return null.
		if (securePasswordListener == null)
			securePasswordListener = new XBeeSecurePasswordListener() {
				@Override
				public String getNewPassword(int timeout) {
					return openPasswordInput("Password required", "Enter the password to proceed with the secure remote communication:", timeout);
				}

				@Override
				public String getNewPassword(int timeout, String lastPassword) {
					return openPasswordInput("Password required", "Enter the password to proceed with the secure remote communication:", lastPassword, timeout);
				}
			};
		return securePasswordListener;
	}
	
	/**
	 * Returns the Secure Session Listener.
	 * 
	 * @return The Secure Session Listener.
	 * 
	 * @see ISecureSessionListener
	 */
	public ISecureSessionListener getSecureSessionListener() {
		if (secureSessionListener == null)
			secureSessionListener = new SecureSessionListener();
		return secureSessionListener;
	}
	
	/**
	 * Gets the COM ports. This is the method we should use whenever we want
	 * to get the different COM ports.
	 * 
	 * @return A list with the available COM ports.
	 * 
	 * @see XctungPlugin#isLinux()
	 * @see XctungPlugin#isMACOS()
	 * @see XctungPlugin#isWindows()
	 * @see ArrayList
	 * @see XBee#listSerialPortsInfo()
	 */
	public ArrayList getCOMPorts() {
		
		GeneralPreferencesManager preferencesManager = getDefault().getGeneralPreferencesManager();
		// The serial-error preference is true only while the ports are scanned and is set back to
		// false afterwards.
		preferencesManager.setSerialErrorOcurredPreference(true);
		ArrayList ports = null;
		
		if (isLinux()){
			ports = XBeeAddon.getLinuxPorts();
		} else {
			ports = XBee.listSerialPortsInfo();
		}

		preferencesManager.setSerialErrorOcurredPreference(false);
		
		return ports;
	}
	
	/**
	 * Adds the given listener to the listeners list.
	 * 
	 * @param listener The perspective listener to be added.
	 * 
	 * @see IPerspectiveListener
	 * @see XctungPlugin#addPerspectiveListener(IPerspectiveListener)
	 */
	public void addPerspectiveListener(IPerspectiveListener listener) {
		getPerspectiveListeners().add(listener);
	}
	
	/**
	 * Removes the given listener from the listeners list.
	 * 
	 * @param listener The perspective listener to be removed.
	 * 
	 * @see IPerspectiveListener
	 * @see XctungPlugin#removePerspectiveListener(IPerspectiveListener)
	 */
	public void removePerspectiveListener(IPerspectiveListener listener) {
		getPerspectiveListeners().remove(listener);
	}
	
	/**
	 * Loads XBee firmwares from the given directory.
	 * 
	 * @param dir The directory to load the XBee firmwares from.
	 * @param includeSubdirectories {@code true} to include subdirectories in search, {@code false} otherwise.
	 * 
	 * @return The list of newly loaded firmwares.
	 * 
	 * @see XctungPlugin#getExecutionPath()
	 * @see XctungPlugin#getFirmwaresDirPath()
	 * @see XctungPlugin#loadXBeeFirmwares(String, boolean, IProgressMonitor)
	 */
	public ArrayList loadXBeeFirmwares(String dir, boolean includeSubdirectories) {
		return loadXBeeFirmwares(dir, includeSubdirectories, null);
	}
	
	/**
	 * Loads XBee firmwares from the given directory.
	 * 
	 * @param dir The directory to load the XBee firmwares from.
	 * @param includeSubdirectories {@code true} to include subdirectories in search, {@code false} otherwise.
	 * @param monitor The progress monitor.
	 * 
	 * @return The list of newly loaded firmwares.
	 * 
	 * @see XctungPlugin#getExecutionPath()
	 * @see XctungPlugin#getFirmwaresDirPath()
	 * @see XctungPlugin#loadXBeeFirmwares(String, boolean)
	 */
	public ArrayList loadXBeeFirmwares(String dir, boolean includeSubdirectories, IProgressMonitor monitor) {
		// Store a copy of the old firmwares.
		ArrayList oldXBeeFirmwares = (ArrayList)getXBeeFirmwaresManager().getXBeeFirmwareTemplates().clone();
		// Read the XBee firmwares of the given directory.
		getXBeeFirmwaresManager().readXBeeFirmwareTemplates(dir, includeSubdirectories, monitor);
		// Build the list with the difference (new firmwares).
		ArrayList<XBeeFirmware> newXBeeFirmwares = new ArrayList<XBeeFirmware>();
		// A firmware counts as new when the snapshot taken before the read does not contain it,
		// compared with equals.
		for (XBeeFirmware firmware : getXBeeFirmwaresManager().getXBeeFirmwareTemplates()) {
			if (oldXBeeFirmwares != null && !oldXBeeFirmwares.contains(firmware))
				newXBeeFirmwares.add(firmware);
		}
		for (XBeeFirmware firmware : newXBeeFirmwares) {
			debugPrint(firmware.getFunction() + " - " + firmware.getDefinitionFileLocation());
		}
		return newXBeeFirmwares;
	}
	
	/**
	 * Reads the API Frames templates from the frames directory.
	 * 
	 * @param dir The directory to read the API frames templates from.
	 * @param monitor The progress monitor.
	 */
	public void readAPIFrames(String dir, IProgressMonitor monitor) {
		getFramesGeneratorAPIFramesManager().readAPIFrames(dir, monitor);
	}
	
	/**
	 * Opens an error message dialog with the given title and message.
	 * 
	 * @param title The title of the dialog.
	 * @param message The message to be displayed.
	 * 
	 * @see MessageDialog#openError(org.eclipse.swt.widgets.Shell, String, String)
	 */
	public static void openError(final String title, final String message) {
		//If headless, do nothing.
		if(isHeadless()) return;
		// syncExec blocks the caller until the dialog is closed. Called from a non-UI thread, it
		// uses the default display.
		getStandardDisplay().syncExec(new Runnable() {
			/*
			 * (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			public void run() {
				MessageDialog.openError(XctungPlugin.getStandardDisplay().getActiveShell(), title, message);
			}
		});		
	}
	
	/**
	 * Opens a warning message dialog with the given title and message.
	 * 
	 * @param title The title of the dialog.
	 * @param message The message to be displayed.
	 * 
	 * @see MessageDialog#openWarning(org.eclipse.swt.widgets.Shell, String, String)
	 */
	public static void openWarning(final String title, final String message) {
		//If headless, do nothing.
		if(isHeadless()) return;
		getStandardDisplay().syncExec(new Runnable() {
			/*
			 * (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			public void run() {
				MessageDialog.openWarning(XctungPlugin.getStandardDisplay().getActiveShell(), title, message);
			}
		});
	}
	
	/**
	 * Opens a modal question dialog with the given title and message.
	 * 
	 * The dialog is synchronized so a response comes back
	 * before returning from this method.
	 * 
	 * @param title The title of the dialog.
	 * @param message The message to be displayed.
	 * 
	 * @return {@code true} if the user answered yes (or in headless mode), {@code false} otherwise.
	 * 
	 * @see MessageDialog#openQuestion(org.eclipse.swt.widgets.Shell, String, String)
	 */
	public static boolean openQuestion(final String title, final String message) {
		return openQuestion(title, message, true);
	}

	/**
	 * Opens a modal question dialog with the given title and message.
	 * 
	 * The dialog is synchronized so a response comes back
	 * before returning from this method.
	 * 
	 * @param title The title of the dialog.
	 * @param message The message to be displayed.
	 * @param defaultAnswer The default answer used whenever the user
	 *                      presses enter. TRUE yes, FALSE no.
	 * 
	 * @return {@code true} if the user answered yes (or in headless mode), {@code false} otherwise.
	 * 
	 * @see MessageDialog#openQuestion(org.eclipse.swt.widgets.Shell, String, String)
	 */
	public static boolean openQuestion(final String title, final String message, final boolean defaultAnswer) {
		//If headless, do nothing.
		if(isHeadless()) return true;
		// Headless callers get true without a prompt. syncExec runs the dialog on the UI thread
		// and waits, so answer holds this call's answer when it is read below. The answer
		// travels through a one-element array because the runnable cannot assign a local, so
		// concurrent calls from several threads do not share it.
		final boolean[] answer = new boolean[1];
		getStandardDisplay().syncExec(new Runnable() {
			/*
			 * (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			public void run() {
				// The default button is index 0 (Yes) when defaultAnswer is true, otherwise index
				// 1 (No).
				MessageDialog dialog =  new MessageDialog(XctungPlugin.getStandardDisplay().getActiveShell(), title, null,
						message, MessageDialog.QUESTION,
						new String[] {"Yes", "No"}, 
						defaultAnswer ? 0 : 1);
				int value = dialog.open();
				// Only button 0 counts as yes. No, Escape and closing the window all count as no.
				if (value == 0)
					questionAnswer = true;
				else
					questionAnswer = false;
				answer[0] = questionAnswer;
			}
		});
		
		return answer[0];		
	}

	/**
	 * Opens a modal <b>don't show dialog</b> with the given title and message.
	 * 
	 * @param title The title of the dialog.
	 * @param message The message to be displayed.
	 * @param toggleMessage The message associated with the <i>"Don't show me this
	 *                      dialog again"</i> toggle button.
	 * 
	 * @return An array of {@code boolean} where the 1<SUP>st</SUP> element 
	 *         is the answer to the dialog <i>(true yes, false no)</i> and
	 *         the 2<SUP>nd</SUP> element indicates whether the user has 
	 *         selected <i>"Don't show me this dialog again"</i> 
	 *         <i>(true yes, false no)</i>.
	 * 
	 * @see MessageDialog#openQuestion(org.eclipse.swt.widgets.Shell, String, String)
	 */
	public static boolean[] openDontShowAgainQuestion(final String title, final String message, final String toggleMessage) {
		//If headless, answer yes without asking.
		if(headless) return new boolean[]{true, false};
		// Headless answers {yes, not checked} without a prompt.
		final boolean[] answer = new boolean[2];
		getStandardDisplay().syncExec(new Runnable() {
			/*
			 * (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			public void run() {
				DontShowAgainDialog dialog =  new DontShowAgainDialog(XctungPlugin.getStandardDisplay().getActiveShell(), title, null,
						message, toggleMessage, MessageDialog.QUESTION,
						new String[] {"Yes", "No"}, 
						0);
				int value = dialog.open();
				if (value == 0)
					questionAnswer = true;
				else
					questionAnswer = false;
				// The checkbox is read after the dialog closes, whichever button was pressed.
				dontShowAgainChecked = dialog.isChecked();
				answer[0] = questionAnswer;
				answer[1] = dontShowAgainChecked;
			}
		});
		
		return answer;		
	}

	/**
	 * Opens a modal information dialog with the given title and message.
	 * 
	 * @param title The title of the dialog.
	 * @param message The message to be displayed.
	 * 
	 * @see MessageDialog#openInformation(org.eclipse.swt.widgets.Shell, String, String)
	 */
	public static void openInformation(final String title, final String message) {
		//If headless, do nothing.
		if(isHeadless()) return;
		getStandardDisplay().syncExec(new Runnable() {
			/*
			 * (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			public void run() {
				MessageDialog.openInformation(XctungPlugin.getStandardDisplay().getActiveShell(), title, message);
			}
		});
	}
	
	/**
	 * Opens an information dialog with the given title and message
	 * without waiting for it.
	 * 
	 * @param title The title of the dialog.
	 * @param message The message to be displayed.
	 * 
	 * @see MessageDialog#openInformation(org.eclipse.swt.widgets.Shell, String, String)
	 */
	public static void openInformationAsync(final String title, final String message) {
		//If headless, do nothing.
		if(isHeadless()) return;
		// asyncExec returns at once, and the dialog opens later on the UI thread.
		getStandardDisplay().asyncExec(new Runnable() {
			/*
			 * (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			public void run() {
				MessageDialog.openInformation(XctungPlugin.getStandardDisplay().getActiveShell(), title, message);
			}
		});
	}
	
	/**
	 * Opens a modal input dialog with the given title and message. If 
	 * the user presses the cancel button or escape the return value 
	 * will be {@code null}.
	 *
	 * This is a wrapper around InputDialog, opened synchronously
	 * on the display thread.
	 * 
	 * @param title The title of the dialog.
	 * @param message The message to be displayed.
	 * 
	 * @return input The string typed in the text field of the dialog,
	 *               or null in case of cancel.
	 * 
	 * @see InputDialog
	 */
	public static String openInput(final String title, final String message) {
		return openInput(title, message, null);
	}
	
	/**
	 * Opens a modal input dialog with the given title and message. If 
	 * the user presses the cancel button or escape the return value 
	 * will be {@code null}.
	 *
	 * This is a wrapper around InputDialog, opened synchronously
	 * on the display thread.
	 * 
	 * @param title 		The title of the dialog.
	 * @param message 		The message to be displayed.
	 * @param initialValue  Initial value of the input field.
	 * 
	 * @return input The string typed in the text field of the dialog,
	 *               or null in case of cancel.
	 * 
	 * @see InputDialog
	 */
	public static String openInput(final String title, final String message, final String initialValue) {
		//If headless, do nothing.
		if(isHeadless()) return null;
		// getValue is null when the dialog is cancelled. Headless mode also returns null, so null
		// does not by itself mean the user cancelled.
		final String[] result = new String[1];
		getStandardDisplay().syncExec(new Runnable() {
			/*
			 * (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			public void run() {
				InputDialog dialog = new InputDialog(XctungPlugin.getStandardDisplay().getActiveShell(),
						title, message, initialValue, null);
				dialog.open();
				inputResult = dialog.getValue();
				result[0] = inputResult;
			}
		});
		
		return result[0];
	}
	
	/**
	 * Opens a modal password input dialog with the given title and message.
	 *
	 * This is a wrapper around PasswordInputDialog, opened synchronously
	 * on the display thread.
	 * 
	 * @param title The title of the dialog.
	 * @param message The message to be displayed.
	 * @param timeout Time to wait for the user input.
	 * 
	 * @return The password the user typed in the text field of the dialog.
	 * 
	 * @see PasswordInputDialog
	 */
	public static String openPasswordInput(final String title, final String message, final int timeout) {
		return openPasswordInput(title, message, null, timeout);
	}
	
	/**
	 * Opens a modal password input dialog with the given title and message.
	 *
	 * This is a wrapper around PasswordInputDialog, opened synchronously
	 * on the display thread.
	 * 
	 * @param title The title of the dialog.
	 * @param message The message to be displayed.
	 * @param initialValue Initial value of the input field.
	 * @param timeout Time to wait for the user input.
	 * 
	 * @return The password the user typed in the text field of the dialog.
	 * 
	 * @see PasswordInputDialog
	 */
	public static String openPasswordInput(final String title, final String message, final String initialValue, final int timeout) {
		//If headless, do nothing.
		if(isHeadless()) return null;
		// The timeout goes to the dialog unchanged. Headless mode returns null without a prompt.
		final String[] result = new String[1];
		getStandardDisplay().syncExec(new Runnable() {
			/*
			 * (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			public void run() {
				PasswordInputDialog dialog = new PasswordInputDialog(XctungPlugin.getStandardDisplay().getActiveShell(), title, 
						message, initialValue, timeout);
				dialog.open();
				inputResult = dialog.getPassword();
				result[0] = inputResult;
			}
		});

		
		return result[0];
	}
	
	/**
	 * Opens the secure password input dialog.
	 * 
	 * @param address Address of the remote device to authenticate against.
	 * @param lastPassword The last used password to prefill the field with it.
	 *
	 * @return Entered password.
	 * 
	 * @see SecureSessionPasswordInputDialog
	 */
	public static String openSecureSessionPasswordInput(final XBee64BitAddress address, final String lastPassword) {
		//If headless, do nothing.
		if(isHeadless()) return null;
		// Headless mode returns null, and the last password only pre-fills the field.
		final String[] result = new String[1];
		getStandardDisplay().syncExec(new Runnable() {
			/*
			 * (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			public void run() {
				SecureSessionPasswordInputDialog dialog = new SecureSessionPasswordInputDialog(getStandardDisplay().getActiveShell(), address, lastPassword);
				dialog.open();
				inputResult = dialog.getPassword();
				result[0] = inputResult;
			}
		});

		return result[0];
	}
	
	/**
	 * Opens a modal dialog with the given title and message and the given 
	 * dialog properties.
	 * 
	 * Both the creation of the dialog and the retrieval of the response
	 * code are done synchronously on the display thread.
	 * 
	 * @param title The title of the dialog.
	 * @param message The message to be displayed.
	 * @param messageType The message properties.
	 * @param buttons The dialog buttons.
	 * @param defaultIndex The index for the default button.
	 * 
	 * @return The result of the operation, -1 in headless mode.
	 * 
	 * @see MessageDialog#MessageDialog(org.eclipse.swt.widgets.Shell,
	 *      String, org.eclipse.swt.graphics.Image, String, int, String[], int)
	 * @see MessageDialog#open()
	 */
	public static int openDialog(final String title, final String message, final int messageType, 
			final String[] buttons, final int defaultIndex) {
		//If headless, do nothing.
		if(isHeadless()) return -1;
		// Returns the index of the pressed button as given by MessageDialog.open, or -1 in
		// headless mode.
		final int[] result = new int[1];
		getStandardDisplay().syncExec(new Runnable() {
			/*
			 * (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			public void run() {
				MessageDialog dialog =  new MessageDialog(XctungPlugin.getStandardDisplay().getActiveShell(), title, null,
						message, messageType, buttons, defaultIndex);
				dialogResult = dialog.open();
				result[0] = dialogResult;
			}
		});	
		
		return result[0];		
	}	
	
	/**
	 * Retrieves whether the underlying platform is a Windows platform or not.
	 * 
	 * @return {@code true} if the platform is a Windows platform, {@code false} otherwise.
	 * 
	 * @see XctungPlugin#PROPERTY_NAME
	 * @see System#getProperty(String)
	 */
	public static boolean isWindows() {
		// Substring test on the upper-cased os.name, so "Windows 10" matches "WINDOWS".
		if(System.getProperty(PROPERTY_NAME).toUpperCase().indexOf("WINDOWS")!=-1)
			return true;
		else 
			return false;		
	}

	/**
	 * Retrieves whether the underlying platform is a Linux platform or not.
	 * 
	 * @return {@code true} is the platform is Linux, {@code false} otherwise.
	 * 
	 * @see XctungPlugin#PROPERTY_NAME
	 * @see System#getProperty(String)
	 */
	public static boolean isLinux() {
		if (System.getProperty(PROPERTY_NAME).toUpperCase().indexOf("LINUX")!= -1)
			return true;
		else
			return false;
	}
	
	/**
	 * Retrieves whether the underlying platform is a MAC platform or not.
	 * 
	 * @return {@code true} is the platform is MAC, {@code false} otherwise.
	 * 
	 * @see XctungPlugin#PROPERTY_NAME
	 * @see System#getProperty(String)
	 */
	public static boolean isMACOS() {
		// "Mac OS X" upper-cased contains "MAC OS".
		if (System.getProperty(PROPERTY_NAME).toUpperCase().indexOf("MAC OS") != -1)
			return true;
		else
			return false;
	}
	
	/**
	 * Makes sure the path ends with the file.separator character.
	 * 
	 * @param path The string to be completed.
	 * 
	 * @return				The properly completed path.
	 */
	public static String completePath(String path) {
		String separator = System.getProperty("file.separator", "/");
		
		// Null and empty paths come back unchanged. A path already ending in the separator is not
		// doubled. "/opt/xctu" becomes "/opt/xctu/" where the separator is '/'.
		if (path != null && path.length() > 0)
			if (!path.endsWith(separator))
				path = path + separator;
				
		return path;
	}
	
	/**
	 * Retrieves the execution path, using the install location.
	 * 
	 * @return The path to the installation directory.
	 * 
	 * @see Platform#getInstallLocation()
	 */
	public static String getExecutionPath() {
		
		String execPath = Platform.getInstallLocation().getURL().getPath();
		
		execPath = execPath.replace("\\", "/");
		
		
		if (isWindows()) {
			File f = new File(execPath);
			execPath = f.getAbsolutePath();
			execPath = execPath.replace("\\", "/");
	
			// When the path begins with a drive letter and not '/', the letter is upper-cased:
			// "c:/xctu" becomes "C:/xctu".
			if (!execPath.startsWith("/")) {
				execPath = execPath.substring(0, 1).toUpperCase() + execPath.substring(1);
			}
		}
		
		// Execution path must end with the file separator.
		execPath = completePath(execPath);
		// completePath appends the platform separator, which is '\' on Windows. Converting again
		// keeps the result all '/' and ending in '/'.
		execPath = execPath.replace("\\", "/");
	
		return execPath;
	}
	
	/**
	 * Retrieves the directory path for the table of XBee firmwares.
	 * 
	 * @return The path to the XBee firmwares table directory.
	 * 
	 * @see XctungPlugin#getExecutionPath()
	 * @see File#File(String, String)
	 * @see File#getAbsolutePath()
	 */
	public static String getFirmwaresDirPath() {
		String executionPath = getExecutionPath();
		File f = new File(executionPath, FOLDER_FIRMWARES);
		// Unlike getExecutionPath, this absolute path keeps the platform separator, '\' on
		// Windows, and completePath ends it with that same separator.
		String s = f.getAbsolutePath();
		return completePath(s);
	}
	
	/**
	 * Returns the absolute path to the Cell bootloaders folder.
	 * 
	 * @return The absolute path to the Cell bootloaders folder.
	 */
	public static String getCellBootloadersDirPath() {
		// The result has no trailing separator, unlike getFirmwaresDirPath.
		return new File(getFirmwaresDirPath(), "XB3-boot-cell").getPath();
	}
	
	/**
	 * Returns the absolute path to the RF bootloaders folder.
	 * 
	 * @return The absolute path to the RF bootloaders folder.
	 */
	public static String getRFBootloadersDirPath() {
		return new File(getFirmwaresDirPath(), "XB3-boot-rf").getPath();
	}
	
	/**
	 * Retrieves the path to the XML API frames directory.
	 * 
	 * @return The path to the XML frames directory, or {@code null} if the location could not be found.
	 * 
	 * @see XctungPlugin#DATA_PLUGIN_ID
	 * @see XctungPlugin#FOLDER_FRAMES
	 * @see org.eclipse.core.runtime.Path
	 */
	public static String getFramesDirPath() {
		URL url = null;
		Bundle b = Platform.getBundle(XctungPlugin.DATA_PLUGIN_ID);
		if (b != null) {
			url = FileLocator.find(b, new org.eclipse.core.runtime.Path(XctungPlugin.FOLDER_FRAMES), null);
			try {
				// toFileURL gives a file: URL and extracts the folder to a local copy when the
				// bundle is packed. The method returns a plain file-system path. It returns null
				// when the data bundle is absent or the conversion fails.
				url = FileLocator.toFileURL(url);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		
			return url.getFile();
		}
		
		return null;
	}
	
	/**
	 * Copies the given text to the system clipboard.
	 * 
	 * @param text The text to copy.
	 * 
	 * @see String#trim()
	 * @see Clipboard
	 * @see TextTransfer
	 */
	public static void copyToClipboard(String text) {
		Clipboard cb = new Clipboard(getStandardDisplay());
		TextTransfer transfer = TextTransfer.getInstance();
		// The text is trimmed before copying. Null text throws NullPointerException.
		try {
			cb.setContents(new Object[]{text.trim()},new Transfer[]{transfer});
		} finally {
			cb.dispose();
		}
	}
	
	/**
	 * Returns the currently used version of XCTU. 
	 * 
	 * @return				The currently used version of XCTU.
	 */
	public static String getProductVersion() {
		return readAboutProperty(1);
	}
	
	/**
	 * Returns the build ID of XCTU. 
	 * 
	 * @return				The build ID of XCTU.
	 */
	public static String getProductBuildID() {
		return readAboutProperty(0);
	}
	
	/**
	 * Returns the copyright of XCTU. 
	 * 
	 * @return				The copyright of XCTU.
	 */
	public static String getProductCopyright() {
		return readAboutProperty(2);
	}
	
	/**
	 * Reads XCTU's about properties
	 * 
	 * @param key			Type of the property to read
	 * 
	 * @return				The corresponding property value.
	 */
	private static String readAboutProperty(int key){
		//read in the text for the about dialog from about.mappings
		URL urlObject = FileLocator.find(Platform.getProduct().getDefiningBundle(), new Path("$nl$/about.mappings"), null);
		PropertyResourceBundle properties = null;
		if (urlObject != null) {
			InputStream inputStream = null;
			try {
				inputStream = urlObject.openStream();
				properties = new PropertyResourceBundle(inputStream);
			} catch (IOException ioe) {
				properties = null;
			} finally {
				if (inputStream != null)
					try {
						// Closed in finally so the stream is released whether or not parsing
						// succeeded.
						inputStream.close();
					} catch (IOException notNeeded) {
						//ignore
					}
			}
		}
		if (properties != null) {
			try {
				return properties.getString(Integer.toString(key));
			} catch (MissingResourceException ex) {
			}
		}
		
		return null;
	}
	
	/**
	 * Logs an error message into the <i>Error Log</i> view of the Eclipse
	 * development kit.
	 * 
	 * @param type The type of log.
	 * @param pluginID The plugin identifier.
	 * @param msg The message to be logged.
	 * @param throwable The throwable object.
	 * 
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#getLog()
	 * @see XctungPlugin#logError(String, String, Throwable)
	 * @see IStatus#ERROR
	 * @see IStatus#INFO
	 */
	public static void log(int type, String pluginID, String msg, Throwable throwable) {
		// A null or empty plug-in ID falls back to PLUGIN_ID.
		if (pluginID == null || pluginID.length() == 0)
			pluginID = PLUGIN_ID;
		
		// getDefault() is null before start and after stop, so logging at those times throws
		// NullPointerException.
		getDefault().getLog().log(newStatus(type, pluginID, msg, throwable));
	}
	
	/**
	 * Logs an error message into the <i>Error Log</i> view of the Eclipse
	 * development kit.
	 * 
	 * @param pluginID The plugin identifier.
	 * @param msg The message to be logged.
	 * @param throwable The throwable object.
	 * 
	 * @see XctungPlugin#log(int, String, String, Throwable)
	 * @see IStatus#ERROR
	 */
	public static void logError(String pluginID, String msg, Throwable throwable) {
		log(IStatus.ERROR, pluginID, msg, throwable);
	}
	
	/**
	 * Logs an information message into the <i>Error Log</i> view of the Eclipse
	 * development kit.
	 * 
	 * @param pluginID The plugin identifier.
	 * @param msg The message to be logged.
	 * @param throwable The throwable object.
	 * 
	 * @see XctungPlugin#log(int, String, String, Throwable)
	 * @see IStatus#INFO
	 */
	public static void logInfo(String pluginID, String msg, Throwable throwable) {
		log(IStatus.INFO, pluginID, msg, throwable);
	}
	
	/**
	 * Logs a warning message into the <i>Error Log</i> view of the Eclipse
	 * development kit.
	 * 
	 * @param pluginID The plugin identifier.
	 * @param msg The message to be logged.
	 * @param throwable The throwable object.
	 * 
	 * @see XctungPlugin#log(int, String, String, Throwable)
	 * @see IStatus#WARNING
	 */
	public static void logWarning(String pluginID, String msg, Throwable throwable) {
		log(IStatus.WARNING, pluginID, msg, throwable);
	}
	
	/**
	 * Creates a new status object with the given parameters.
	 * 
	 * @param type The type of log.
	 * @param pluginID The plugin identifier.
	 * @param msg The message to be logged.
	 * @param throwable The throwable object.
	 * 
	 * @return IStatus object.
	 *
	 * @see IStatus#ERROR
	 * @see IStatus#INFO
	 * @see IStatus#WARNING
	 * @see Status#Status(int, String, int, String, Throwable)
	 * @see XctungPlugin#PLUGIN_ID
	 */
	public static IStatus newStatus(int type, String pluginID, String msg, Throwable throwable){
		
		// Make sure there is a message.
		if (msg == null || msg.trim().length() == 0) {
			// A blank message is replaced by the throwable's message, or by its toString when that
			// message is null. With neither a message nor a throwable, IllegalArgumentException is
			// thrown.
			if (throwable == null)
				throw new IllegalArgumentException();
			msg = throwable.getMessage() == null ? throwable.toString() : throwable.getMessage();
		}
		// The severity is also passed as the status code.
		return new Status(type, pluginID, type, msg, throwable);
	}

	/**
	 * Prints the given string when the plug-in is debugging.
	 * 
	 * @param debugString The string to be displayed for debugging.
	 */
	public static void debugPrint(String debugString) {
		// Prints to standard output only when the plug-in's debug option is on. Like log, it needs
		// the plug-in started.
		if (getDefault().isDebugging())
			System.out.println(debugString);
	}
	
	/**
	 * Returns the identifier of the active perspective.
	 * 
	 * @return The identifier of the active perspective.
	 * 
	 * @see MPerspective#getElementId
	 */
	public static String getActivePerspectiveID() {
		// Uses the first workbench window and the first child window of the application model.
		// With no open window, the array or list index throws.
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].
				getService(EModelService.class).getActivePerspective(
				PlatformUI.getWorkbench().getWorkbenchWindows()[0].
				getService(MApplication.class).getChildren().get(0)).getElementId();
	}
	
	/**
	 * Refreshes the current active perspective and all of its elements.
	 * 
	 * @see XctungPlugin#refreshCurrentPerspective(boolean)
	 */
	public void refreshCurrentPerspective() {
		refreshCurrentPerspective(true);
	}
	
	/**
	 * Refreshes the current active perspective and all of its elements.
	 * 
	 * @param showInformation Indicates whether the perspective must show the its own information or the Devices view.
	 * 
	 * @see XctungPlugin#refreshCurrentPerspective()
	 * @see XctungPlugin#getActivePerspectiveID()
	 * @see IPerspectiveListener
	 */
	public void refreshCurrentPerspective(boolean showInformation) {
		
		String perspectiveID = getActivePerspectiveID();
		
		// Go through each listener and refresh the active perspective.
		Object[] listeners = getPerspectiveListeners().getListeners();
		// This is a prefix match. A listener for "a.b" is also refreshed when the active ID is
		// "a.b.c", or even "a.bc".
		for (int i=0; i<listeners.length; i++){
			// Check if the listener listens to the active perspective ID.
			if (perspectiveID.startsWith(((IPerspectiveListener)listeners[i]).getPerspectiveId()))
				((IPerspectiveListener)listeners[i]).refreshPerspective(showInformation);
		}
	}
	
	/**
	 * Highlights the given widget by flashing its borders in green.
	 *
	 * @param widget The widget to flash.
	 * 
	 * @see XctungPlugin#highlightWidget(Widget)
	 * @see Rectangle
	 */
	public static void highlightWidget(Widget widget) {
		// Return if the widget is null or it is disposed.
		if (widget == null || widget.isDisposed())
			return;
		
		// Only a Control has bounds and a shell to attach the flash to; other widgets are ignored.
		if (!(widget instanceof Control))
			return;
		
		final Rectangle widgetBounds = ((Control)widget).getBounds();
		final int widgetX = ((Control)widget).toDisplay(1, 1).x;
		final int widgetY = ((Control)widget).toDisplay(1, 1).y;

		if (widgetBounds == null)
			return;
		
		// The bounds and display coordinates above are read on the calling thread, so this method
		// must be called from the UI thread, since SWT rejects widget access from other threads.
		// The worker thread only posts the flash with syncExec, so the caller returns at once
		// while the UI thread carries out the blink.
		Thread t = new Thread() {
			public void run() {
				getStandardDisplay().syncExec(new Runnable() {
					public void run() {
						final Shell parent = ((Control)widget).getShell();
						final Shell flashShell = new Shell(parent, SWT.NO_TRIM);
						flashShell.setBackground(ColorsPalette.COLOR_GREEN_CORPORATIVE.getColor());
						final Region r = new Region();
						// The region keeps only a 4-pixel frame of the shell, so the green shell
						// shows as a border and the widget stays visible through it. For a 100x20
						// widget the shell is 108x28: the left strip is 4x28 at (0,0), the top
						// strip 108x4 at (0,0), the right strip starts at x=104 and the bottom
						// strip at y=24.
						r.add(0,0, 4, widgetBounds.height + 8);
						r.add(0,0, widgetBounds.width + 8, 4);
						r.add(widgetBounds.width + 4,0, 4, widgetBounds.height + 8);
						r.add(0,widgetBounds.height + 4,widgetBounds.width + 8, 4);
						flashShell.setRegion(r);

						// The shell is placed 4 pixels up and left of the widget so the frame
						// surrounds it. widgetX and widgetY come from toDisplay(1, 1), the display
						// point one pixel inside the widget's top-left corner.
						flashShell.setBounds(widgetX - 4, widgetY - 4, widgetBounds.width + 8, widgetBounds.height + 8);
						flashShell.setEnabled(false);
						flashShell.setVisible(true);
						// Three cycles of 80 ms shown and 80 ms hidden. This runs inside syncExec,
						// so the UI thread sleeps for about 480 ms in all, and the last cycle
						// leaves the shell hidden before it is disposed.
						for (int i = 0; i < 3; i++) {
							try {Thread.sleep(80);} catch (InterruptedException e) {}
							flashShell.setVisible(true);
							try {Thread.sleep(80);} catch (InterruptedException e) {}
							flashShell.setVisible(false);
						}
						r.dispose();
						flashShell.dispose();
					}
				});
			}
		};
		t.start();
	}

	/**
	 * Compares the two given dot-separated versions.
	 * 
	 * @param version1 The first version to compare.
	 * @param version2 The second version to compare.
	 * 
	 * @return -1 if any of the strings is not a version, 0 if both versions are equal, 
	 *  1 if the first version is greater, and 2 if the first version is smaller.
	 * 
	 * @see XctungPlugin#VERSION_COMP_EQUAL
	 * @see XctungPlugin#VERSION_COMP_GREAT
	 * @see XctungPlugin#VERSION_COMP_LESS
	 */
	public static int compareVersions(String version1, String version2) {
		
		// Both strings must match isVersionString. -1 is separate from the VERSION_COMP_* codes.
		// "Less" is 2, not a negative number, so callers must compare against the constants and
		// not test the sign.
		if (!isVersionString(version1) || !isVersionString(version2))
			return -1;
		
		String[] s1 = version1.split("\\.");
		String[] s2 = version2.split("\\.");
		
		// Missing components count as 0 and each component compares as a number. So "1.2" equals
		// "1.2.0", "1.10" is greater than "1.9", and "1.2" is less than "1.2.1".
		int max = Math.max(s1.length, s2.length);
		int[] n1 = new int[max];
		int[] n2 = new int[max];
		
		// Initialize both arrays to zero.
		for (int i = 0; i < max; i++) {
			n1[i] = 0;
			n2[i] = 0;
		}
		
		// A component above Integer.MAX_VALUE passes the pattern check but makes parseInt throw
		// NumberFormatException.
		for (int i = 0; i < s1.length; i++)
			n1[i] = Integer.parseInt(s1[i]);
		for (int i = 0; i < s2.length; i++)
			n2[i] = Integer.parseInt(s2[i]);

		for (int i = 0; i < max; i++) {
			if (n1[i] > n2[i])
				return VERSION_COMP_GREAT;
			else if (n1[i] < n2[i])
				return VERSION_COMP_LESS;
		}
		
		return VERSION_COMP_EQUAL;
	}
	
	/**
	 * Compares the given XBee hexadecimal versions.
	 * 
	 * @param version1 The first string version to compare.
	 * @param version2 The second string version to compare.
	 * 
	 * @return 1 if the first version is greater than the second, 2 if the first
	 *         version is smaller than the second, and 0 if both are equal.
	 *         -1 if an error occurred.
	 *         
	 * @see XctungPlugin#VERSION_COMP_EQUAL
	 * @see XctungPlugin#VERSION_COMP_GREAT
	 * @see XctungPlugin#VERSION_COMP_LESS
	 */
	public static int compareHexVersions(String version1, String version2) {		
		int v1 = 0;
		int v2 = 0;
		// Example: "1009" against "100A" is 4105 against 4106, so the answer is LESS. A null,
		// empty or non-hex string, or a value above 7FFFFFFF, makes parseInt throw, and the answer
		// is -1.
		try {
			v1 = Integer.parseInt(version1, 16);
			v2 = Integer.parseInt(version2, 16);
		} catch (NumberFormatException e) {
			// Not a valid hexadecimal version.
			return -1;
		}
		
		if (v1 > v2) return VERSION_COMP_GREAT;
		else if (v1 < v2) return VERSION_COMP_LESS;
		else return VERSION_COMP_EQUAL;
	}
	
	/**
	 * Determines whether the given string is a version made of at least
	 * two dot-separated numbers, such as "1.2" or "1.2.3".
	 * 
	 * @param version				The string to be tested.
	 * 
	 * @return				true if the string is a version, false otherwise.
	 * 
	 */
	public static boolean isVersionString(String version){
		// Digits with at least one dot: "1.2" and "1.2.3" pass, while "1", "1.", "v1.2" and
		// "1.2-beta" fail. A null string throws NullPointerException.
		return (Pattern.matches("([0-9]+)(\\.[0-9]+)+", version));
	}
	
	/**
	 * Retrieves the URL path to the change log HTML file.
	 * 
	 * @return The URL path to the change log HTML file.
	 * 
	 * @see XctungPlugin#DOC_PLUGIN_ID
	 * @see XctungPlugin#FILE_CHANGE_LOG
	 * @see FileLocator#find(Bundle, IPath, java.util.Map)
	 * @see FileLocator#toFileURL(URL)
	 * @see IOException
	 */
	public static String getChangeLogURL() {
		URL url = null;
		Bundle b = Platform.getBundle(XctungPlugin.DOC_PLUGIN_ID);
		if (b != null) {
			url = FileLocator.find(b, new org.eclipse.core.runtime.Path(XctungPlugin.FILE_CHANGE_LOG), null);
			try {
				url = FileLocator.toFileURL(url);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		
			// Returns the whole file: URL as a string, suitable for a browser, and not a plain
			// path.
			return url.toString();
		}
		
		return null;
	}	
	
	/**
	 * Same lookup as getChangeLogURL, for the landing page. Null when the doc bundle is absent or
	 * the conversion fails.
	 */
	public static String getEtheriosLandingPageURL() {
		URL url = null;
		Bundle b = Platform.getBundle(XctungPlugin.DOC_PLUGIN_ID);
		if (b != null) {
			url = FileLocator.find(b, new org.eclipse.core.runtime.Path(XctungPlugin.FILE_ETHERIOS_LANDING_PAGE), null);
			try {
				url = FileLocator.toFileURL(url);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		
			return url.toString();
		}
		
		return null;
	}
	
	/**
	 * Retrieves the version.txt file.
	 * 
	 * @return The version.txt file stored at the execution path.
	 * 
	 * @see XctungPlugin#getExecutionPath()
	 * @see XctungPlugin#FILE_VERSION
	 */
	public static File getVersionFile() {
		String path = getExecutionPath();
		File version = new File(path, FILE_VERSION);
		
		return version;
	}

	/**
	 * Executes a command with the given id if it exists, logs an error if the 
	 * command could not be executed.
	 * 
	 * @param id The command ID.
	 * 
	 * @see IHandlerService
	 * @see IHandlerService#executeCommand(String, org.eclipse.swt.widgets.Event)
	 */
	public static void executeCommand(String id) {
		IWorkbench wb = PlatformUI.getWorkbench();
		if (wb == null)
			return;

		IHandlerService handlerService = wb.getService(IHandlerService.class);

		try {
			// Undefined, disabled and unhandled commands, as well as failing handlers, all raise
			// CommandException subtypes. Every such failure is logged here and none reaches the
			// caller.
			handlerService.executeCommand(id, null);
		} catch (CommandException ex) {
			logError(XctungPlugin.PLUGIN_ID, "Command not found: " + id, ex);
		}
	}
	
	/**
	 * Executes the given command, with the given parameter and parameter value.
	 * 
	 * <p>If the command does not define the given parameter, nothing is
	 * executed.</p>
	 * 
	 * @param commandID          The id of the command to execute. {@code null} 
	 *                           is not a valid parameter.
	 * @param commandParameter   The parameter ID of the command to send to the 
	 *                           listener, if any.
	 * @param parameterValue     The parameter value to send to the listener.
	 * 
	 * @return {@code true} if the command was executed correctly, {@code false} otherwise.
	 * 
	 * @throws NullPointerException If {@code commandID == null}.
	 */
	public static boolean executeCommand(String commandID, String commandParameter, String parameterValue) {
		
		if (commandID == null)
			throw new NullPointerException("Command id cannot be null");
		 
		// The active window's services reach the window's context (EPartService of the handlers).
		IServiceLocator serviceLocator = PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null ? PlatformUI.getWorkbench().getActiveWorkbenchWindow() : PlatformUI.getWorkbench();
	    ICommandService cmdService = serviceLocator.getService(ICommandService.class);
	    IHandlerService hserv = serviceLocator.getService(IHandlerService.class);

	    // If either service is missing, nothing runs and false is returned.
	    if (cmdService != null && hserv != null) {
	    	try {
		    	Command cmd = cmdService.getCommand(commandID);
		    	// An unknown parameter ID gives null here, and the method returns false without
		    	// executing. For an undefined command ID, getCommand still returns a handle, and
		    	// getParameter then throws NotDefinedException. That exception is a
		    	// CommandException, so it is caught and logged below.
		    	IParameter param = cmd.getParameter(commandParameter);
		    	if (param == null)
		    		return false;
		    	
		        Parameterization parm = new Parameterization(param, parameterValue);
		        ParameterizedCommand pCmd = new ParameterizedCommand(cmd, new Parameterization[]{parm});
		        	
		        hserv.executeCommand(pCmd, null);
		        return true;
		    } catch (CommandException e) {
		    	logError(XctungPlugin.PLUGIN_ID, NLS.bind("Error executing command {0}[{1} - {2}]: {3}", 
		    			new String[] {commandID, commandParameter, parameterValue, e.getMessage()}), e);
		    	if (XctungPlugin.getDefault().isDebugging())
		    		e.printStackTrace();
		    }
	    }
	    return false;
	}
	
	/**
	 * Attempts to open the given URL in an external browser.
	 * 
	 * @param url The URL to open.
	 * 
	 * @see URL
	 * @see org.eclipse.ui.help.IWorkbenchHelpSystem#resolve(String, boolean)
	 */
	public void openURLInExternalBrowser(String url) {
		URL wikiResolvedURL;
		// The help system resolves the href first. Only spaces are then escaped, as %20; other
		// characters pass through as resolved.
		String wikiResolvedStringURL = PlatformUI.getWorkbench().getHelpSystem().resolve(url, false).toString();

		wikiResolvedStringURL = wikiResolvedStringURL.replace(" ", "%20");
		
		IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();
		try {
			// Browser creation failures and malformed URLs are only printed, and nothing is
			// opened.
			IWebBrowser browser = support.createBrowser(IWorkbenchBrowserSupport.AS_EXTERNAL, 
					"org.eclipse.ui.browser", helpTitle, wikiResolvedStringURL); //$NON-NLS-1$

			if (browser == null)
				return;

			wikiResolvedURL = new URL(wikiResolvedStringURL);
			browser.openURL(wikiResolvedURL);
		} catch (PartInitException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates the search pattern for the given string. Depending on the given 
	 * parameters a different pattern must be generated.
	 * 
	 * @param text The text whose search pattern will be generated.
	 * @param isRegex {@code true} if the text is a regular expression, {@code false} otherwise.
	 * @param caseSensitive {@code true} is the text is case sensitive, {@code false} otherwise.
	 * @param wholeWord {@code true} if the text is whole word, {@code false} otherwise.
	 * 
	 * @return The compiled pattern for the text.
	 * 
	 * @see Pattern
	 * @see XctungPlugin#appendAsRegEx(String, StringBuffer)
	 */
	public static Pattern createPattern(final String text, final boolean isRegex, final boolean caseSensitive, final boolean wholeWord) {
		
		// Null or empty text gives null and not a pattern, so callers must handle null.
		if (text == null || text.length() == 0)
			return null;
		
		String txt = "";
		
		if (isRegex) {
			// The group keeps the boundaries around the whole expression: "a|bc" becomes
			// "\b(?:a|bc)\b" and not "\ba|bc\b".
			if (wholeWord) {
				StringBuffer b = new StringBuffer(text.length() + 10);
				b.append("\\b(?:").append(text).append(")\\b"); //$NON-NLS-1$ //$NON-NLS-2$
				txt = b.toString();
			}
			else
				txt = text;
		}
		else {
			int length = text.length();
			// A word boundary is added only next to a letter or digit. Beside a non-word
			// character, "\b" would demand a word character outside the match, so a whole-word
			// search for "-x" still finds " -x".
			StringBuffer b = new StringBuffer(length + 10);

			// add word boundary at beginning?
			if (wholeWord && length > 0 && Character.isLetterOrDigit(text.charAt(0)))
				b.append("\\b"); //$NON-NLS-1$

			// Turn the text pattern into a valid regular expression.
			appendAsRegEx(text, b);

			// add word boundary at the end?
			if (wholeWord && length > 0 && Character.isLetterOrDigit(text.charAt(length-1)))
				b.append("\\b"); //$NON-NLS-1$
			txt = b.toString();
		}

		// MULTILINE makes ^ and $ match at each line break. UNICODE_CASE extends case-insensitive
		// matching beyond ASCII.
		int flags = Pattern.MULTILINE;
		if (!caseSensitive) 
			flags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;

		return Pattern.compile(txt, flags);
	}

	/**
	 * Turns the given wildcard string into a regex that can be compiled 
	 * by the Pattern class by converting unescaped '*' and '?' characters 
	 * to their Java regex equivalent sequence and escaping all other 
	 * characters that have special meaning in regexes.
	 * 
	 * @param regexString The string to be converted.
	 * @param buf The buffer to add the new string to.
	 * 
	 * @see Pattern
	 */
	public static void appendAsRegEx(String regexString, StringBuffer buf) {
		// escapeState 1 means the previous character was an unpaired backslash. A backslash
		// escapes only '*' and '?'. Before any other character, or at the end, it is emitted as a
		// literal backslash. Examples: "a*b?" gives "a.*b.", "a\*" gives "a\*" matching a real
		// star, "1.5" gives "1\.5", and "C:\dir" gives "C:\\dir", which matches one backslash.
		int escapeState = 0;

		//This loop implements a state machine that recognizes asterisk (*) and matchOne (?) 
		//characters as long as they are not preceded by an odd number of escape characters (\).
		for (int j = 0; j < regexString.length(); j++) {
			char c = regexString.charAt(j);
			switch (c) {
			case '[':
			case ']':
			case '(':
			case ')':
			case '{':
			case '}':
			case '+':
			case '$':
			case '^':
			case '|':
			case '.':
				{
					// A pending backslash is first emitted as a literal backslash, then the
					// metacharacter is escaped on its own. So "\." matches a backslash followed by
					// a dot.
					if (escapeState == 1) {
						buf.append("\\\\"); //$NON-NLS-1$
						escapeState = 0;
					}
					buf.append('\\');
					buf.append(c);
				}
				break;
			case '\\':
				{
					// Two backslashes in a row make one literal backslash and reset the state, so
					// "\\*" matches a backslash followed by any text.
					if (escapeState == 1) {
						buf.append("\\\\"); //$NON-NLS-1$
						escapeState = 0;
					}
					else
						escapeState = 1;
				}
				break;
			case '*':
				{
					if (escapeState == 0)
						buf.append(".*"); //$NON-NLS-1$
					else {
						buf.append('\\');
						buf.append(c);
						escapeState = 0;
					}
				}
				break;
			case '?':
				{
					if (escapeState == 0)
						buf.append('.');
					else {
						buf.append('\\');
						buf.append(c);
						escapeState = 0;
					}
				}
				break;
			default:
				{
					if (escapeState == 1) {
						buf.append("\\\\"); //$NON-NLS-1$
						escapeState = 0;
					}
					buf.append(c);
				}
				break;
			}
		}
		// A trailing lone backslash becomes a literal backslash, so the pattern never ends in a
		// dangling escape.
		if (escapeState == 1)
			buf.append("\\\\"); //$NON-NLS-1$
	}
	
	/**
	 * Returns whether the application is executing in headless mode.
	 * 
	 * @return {@code true} in headless mode, {@code false} otherwise.
	 */
	public static boolean isHeadless(){
		return headless;
	}
	
	/**
	 * Returns the headless application logger.
	 * 
	 * @return The headless logger, {@code null} if not in headless mode.
	 */
	public static HeadlessLogger getHeadlessLogger(){
		return headlessLogger;
	}
	
	public static String getLocalTableFileName() {
		return FirmwareAddon.getLocalTableFileName();
	}

	/**
	 * Opens a standalone preference dialog that holds only the general page. With no active window
	 * the shell is null, and the dialog has no parent.
	 */
	public static void openGeneralPreferencePageDialog(){
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		Shell shell = null;
		if (window != null)
			shell = window.getShell();
		PreferenceManager manager = new PreferenceManager();
		IPreferencePage generalPreferencesPage = new GeneralPreferencesPage();
		generalPreferencesPage.setTitle("General Preferences");
		manager.addToRoot(new PreferenceNode("com.pelviza.xctung.preferencepages.general", generalPreferencesPage));
		PreferenceDialog dialog = new PreferenceDialog(shell, manager);
		// This node ID must equal the one given to the node added above, or no page is selected.
		dialog.setSelectedNode("com.pelviza.xctung.preferencepages.general");
		dialog.open();
	}

	public boolean isStatusBarShowing(){
		return statusBarShowing;
	}
	
	/**
	 * Every registered listener is told the new state, even when it did not change. Listeners must
	 * not register or unregister from inside the callback, or the iterator throws
	 * ConcurrentModificationException.
	 */
	public void setStatusBarShowing(boolean isShown){
		statusBarShowing = isShown;
		Iterator<IStatusBarListener> iterator = statusBarListeners.iterator();
		while (iterator.hasNext()){
			IStatusBarListener statusBarListener = iterator.next();
			if (statusBarShowing)
				statusBarListener.statusBarShown();
			else
				statusBarListener.statusBarHidden();
		}
	}
	
	/**
	 * A listener already present, by equals, is not added twice, so each one is notified once per
	 * change.
	 */
	public void registerStatusBarListener(IStatusBarListener listener){
		if (!statusBarListeners.contains(listener)){
			statusBarListeners.add(listener);
		}
	}
	
	public void unregisterStatusBarListener(IStatusBarListener listener){
		statusBarListeners.remove(listener);
	}
	
	public boolean isNoficationDisplayed(){
		return notificationDisplayed;
	}
	
	public void setNotifiactionDisplayed(boolean displayed){
		notificationDisplayed = displayed;
	}
}
