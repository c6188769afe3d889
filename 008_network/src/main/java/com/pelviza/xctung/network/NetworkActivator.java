package com.pelviza.xctung.network;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.managers.XBeeDevicesManager;
import com.pelviza.xctung.network.core.QualityRange;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plugin life cycle.
 * <p>
 * This class is responsible of starting {@link NetworkPerspectiveManager}.
 */
public class NetworkActivator extends AbstractUIPlugin {

	// Constants.
	public static final String PLUGIN_ID = "com.pelviza.xctung.network"; //$NON-NLS-1$

	// Variables.
	private static NetworkActivator plugin;

	/**
	 * Runs during construction, before start(), so the manager is built and its listeners
	 * registered as soon as the activator exists. XctungPlugin.getDefault() must already be
	 * non-null here. The quality range maps below are not yet initialized at this point, so
	 * getNetworksPerspectiveManager() must not touch them.
	 */
	private NetworkPerspectiveManager networksPerspectiveManager = getNetworksPerspectiveManager();
	
	private Color defConnectionColor;
	
	/**
	 * Per-protocol caches of parsed ranges, kept apart for default and current values. A protocol
	 * whose parse gave null is cached as null and so is parsed again on every lookup.
	 */
	private HashMap<String, QualityRange[]> defaultQualityRanges = new HashMap<String, QualityRange[]>(0);
	private HashMap<String, QualityRange[]> qualityRanges = new HashMap<String, QualityRange[]>(0);
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		// The shared instance is published only after the base plug-in has started.
		super.start(context);
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Jobs are stopped and the listener removed while the shared instance is still set, then
		// cached ranges are disposed and the maps emptied.
		shutdownManagers();
		disposeQualityRanges(defaultQualityRanges);
		disposeQualityRanges(qualityRanges);
		if (defConnectionColor != null) {
			defConnectionColor.dispose();
			defConnectionColor = null;
		}
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 * 
	 * @return The shared instance.
	 */
	public static NetworkActivator getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
	
	/**
	 * Gets the standard display to be used.
	 */
	public static Display getStandardDisplay() {
		// Uses the display of the calling thread when it is a UI thread, otherwise the default
		// display.
		Display display = Display.getCurrent();
		if (display == null)
			display = Display.getDefault();
		return display;
	}
	
	/**
	 * Returns the instance of {@code NetworkPerspectiveManager}, creating a new one if necessary.
	 * 
	 * @return The {@code NetworkPerspectiveManager} instance.
	 */
	public NetworkPerspectiveManager getNetworksPerspectiveManager() {
		// Built and registered only once. Later calls return the same manager without adding
		// listeners again.
		if (networksPerspectiveManager == null) {
			networksPerspectiveManager = new NetworkPerspectiveManager();
			// Register devices manager listener.
			XBeeDevicesManager xDevMgr = XctungPlugin.getDefault().getXBeeDevicesManager();
			if (xDevMgr != null)
				xDevMgr.addXBeeDevicesListener(networksPerspectiveManager);

			// Register perspective listener.
			XctungPlugin.getDefault().addPerspectiveListener(networksPerspectiveManager);
		}
		return networksPerspectiveManager;
	}
	
	/**
	 * Stops all network jobs and unregisters the networks perspective manager from the devices manager.
	 */
	private void shutdownManagers() {
		// When no devices manager exists, this returns at once and network jobs are not stopped
		// here.
		XBeeDevicesManager xDevicesMgr = XctungPlugin.getDefault().getXBeeDevicesManager();
		if (xDevicesMgr == null)
			return;
		
		// Stop and disconnect all active networks task, if any.
		if (networksPerspectiveManager != null) {
			networksPerspectiveManager.stopAllNetworkJobs();
			xDevicesMgr.removeXBeeDevicesListener(networksPerspectiveManager);
		}
	}
	
	/**
	 * Debugs the given message in the console (in the System.out).
	 * <p>This method just works if the plug-in is in debug mode.</p>
	 *  
	 * @param message Message to debug in System.out.
	 */
	public static void debugPrint(String message) {
		// The shared instance may be null before start() or after stop(), so this checks it before
		// isDebugging().
		if (NetworkActivator.getDefault() != null && NetworkActivator.getDefault().isDebugging())
			System.out.println(message);
	}
	
	/**
	 * Returns the default clear before start preference.
	 * 
	 * @return The default clear before start preference.
	 * 
	 * @see #getClearBeforeStartPreference()
	 * @see #setClearBeforeStartPreference(boolean)
	 */
	public boolean getDefaultClearBeforeStartPreference() {
		// The key is spelled exactly as stored. Values saved under this key are only found while
		// the spelling is kept.
		return getPreferenceStore().getDefaultBoolean("clearBeforStart");
	}
	
	/**
	 * Returns the clear before start preference.
	 * 
	 * @return The clear before start preference.
	 * 
	 * @see #getDefaultClearBeforeStartPreference()
	 * @see #setClearBeforeStartPreference(boolean)
	 */
	public boolean getClearBeforeStartPreference() {
		return getPreferenceStore().getBoolean("clearBeforStart");
	}
	
	/**
	 * Sets the clear before start preference.
	 * 
	 * @param clearBeforeStart True if plug-in should clear nodes before start. False otherwise.
	 * 
	 * @see #getClearBeforeStartPreference()
	 * @see #getDefaultClearBeforeStartPreference()
	 */
	public void setClearBeforeStartPreference(boolean clearBeforeStart) {
		getPreferenceStore().setValue("clearBeforStart", clearBeforeStart);
	}
	
	/**
	 * Returns the default removed not discovered nodes preference.
	 * 
	 * @return The default removed not discovered nodes preference.
	 * 
	 * @see #getRemovedNotDiscoverdNodesPreference()
	 * @see #setRemovedNotDiscoverdNodesPreference(boolean)
	 */
	public boolean getDefaultRemovedNotDiscoverdNodesPreference() {
		return getPreferenceStore().getDefaultBoolean("removeNotDiscoveredNodes");
	}
	
	/**
	 * Returns the default initialize remote nodes preference.
	 *
	 * @return The default initialize remote nodes preference.
	 * 
	 * @see #getInitializeRemoteNodesPreference()
	 * @see #setInitializeRemoteNodesPreference(boolean)
	 */
	public boolean getDefaultInitializeRemoteNodesPreference() {
		return getPreferenceStore().getDefaultBoolean("initializeRemoteNodes");
	}
	
	/**
	 * Returns the removed not discovered nodes preference.
	 * 
	 * @return The removed not discovered nodes preference.
	 * 
	 * @see #getDefaultRemovedNotDiscoverdNodesPreference()
	 * @see #setRemovedNotDiscoverdNodesPreference(boolean)
	 */
	public boolean getRemovedNotDiscoverdNodesPreference() {
		return getPreferenceStore().getBoolean("removeNotDiscoveredNodes");
	}
	
	/**
	 * Returns the initialize remote nodes preference.
	 *
	 * @return The initialize remote nodes preference.
	 * 
	 * @see #getDefaultInitializeRemoteNodesPreference()
	 * @see #setInitializeRemoteNodesPreference(boolean)
	 */
	public boolean getInitializeRemoteNodesPreference() {
		return getPreferenceStore().getBoolean("initializeRemoteNodes");
	}
	
	/**
	 * Sets the removed not discovered nodes preference.
	 * 
	 * @param removeNotDiscoveredNodes True if nodes not discovered during the network scan process should be removed.
	 *                                 False otherwise. 
	 * 
	 * @see #getRemovedNotDiscoverdNodesPreference()
	 * @see #getDefaultRemovedNotDiscoverdNodesPreference() 
	 */
	public void setRemovedNotDiscoverdNodesPreference(boolean removeNotDiscoveredNodes) {
		getPreferenceStore().setValue("removeNotDiscoveredNodes", removeNotDiscoveredNodes);
	}
	
	/**
	 * Sets the initialize remote nodes preference.
	 * 
	 * @param initializeRemoteNodes True if remote nodes read during the network scan should be initialized. False 
	 *                              otherwise. 
	 * 
	 * @see #getDefaultInitializeRemoteNodesPreference()
	 * @see #getInitializeRemoteNodesPreference() 
	 */
	public void setInitializeRemoteNodesPreference(boolean initializeRemoteNodes) {
		getPreferenceStore().setValue("initializeRemoteNodes", initializeRemoteNodes);
	}
	
	/**
	 * Returns the default show connection colors preference.
	 * 
	 * @return The default show connection colors preference.
	 * 
	 * @see #getShowConnectionColorsPreference()
	 * @see #setShowConnectionColorsPreference(boolean)
	 */
	public boolean getDefaultShowConnectionColorsPreference() {
		return getPreferenceStore().getDefaultBoolean("showConnectionColors");
	}
	
	/**
	 * Returns the show connection colors preference.
	 * 
	 * @return The show connection colors preference.
	 * 
	 * @see #getDefaultShowConnectionColorsPreference()
	 * @see #setShowConnectionColorsPreference(boolean)
	 */
	public boolean getShowConnectionColorsPreference() {
		return getPreferenceStore().getBoolean("showConnectionColors");
	}
	
	/**
	 * Sets the show connection colors preference.
	 * 
	 *  @param showConnectionColors True to display connection colors in network graph. False otherwise.
	 *  
	 *  @see #getDefaultShowConnectionColorsPreference()
	 *  @see #getShowConnectionColorsPreference()
	 */
	public void setShowConnectionColorsPreference(boolean showConnectionColors) {
		getPreferenceStore().setValue("showConnectionColors", showConnectionColors);
	}
	
	/**
	 * Returns the default stop at scan preference.
	 * 
	 * @return The default stop at scan preference.
	 * 
	 * @see #getStopAtScanPreference()
	 * @see #setStopAtScanPreference(int)
	 */
	public int getDefaultStopAtScanPreference() {
		return getPreferenceStore().getDefaultInt("stopAtScan");
	}
	
	/**
	 * Returns the stop at scan preference.
	 * 
	 * @return The stop at scan preference.
	 * 
	 * @see #getDefaultStopAtScanPreference()
	 * @see #setStopAtScanPreference(int)
	 */
	public int getStopAtScanPreference() {
		return getPreferenceStore().getInt("stopAtScan");
	}
	
	/**
	 * Sets the stop at scan preference.
	 * 
	 * @param stopAtScan The stop at scan preference.
	 * 
	 * @see #getStopAtScanPreference()
	 * @see #getDefaultStopAtScanPreference() 
	 */
	public void setStopAtScanPreference(int stopAtScan) {
		getPreferenceStore().setValue("stopAtScan", stopAtScan);
	}
	
	/**
	 * Returns the default time between scans preference.
	 * 
	 * @return The default time between scans preference.
	 * 
	 * @see #getTimeBetweenScansPreference()
	 * @see #setTimeBetweenScansPreference(int)
	 */
	public int getDefaultTimeBetweenScansPreference() {
		return getPreferenceStore().getDefaultInt("timeBetweenScans");
	}
	
	/**
	 * Returns the time between scans preference.
	 * 
	 * @return The time between scans preference.
	 * 
	 * @see #getDefaultTimeBetweenScansPreference()
	 * @see #setTimeBetweenScansPreference(int)
	 */
	public int getTimeBetweenScansPreference() {
		return getPreferenceStore().getInt("timeBetweenScans");
	}
	
	/**
	 * Sets the time between scans preference.
	 * 
	 * @param timerBetweenScans The time between scans preference.
	 * 
	 * @see #getTimeBetweenScansPreference()
	 * @see #getDefaultTimeBetweenScansPreference()
	 */
	public void setTimeBetweenScansPreference(int timerBetweenScans) {
		getPreferenceStore().setValue("timeBetweenScans", timerBetweenScans);
	}
	
	/**
	 * Gets the default discovery timeout preference.
	 * 
	 * @param protocol The protocol to retrieve its default discovery timeout.
	 * 
	 * @return The default discovery timeout preference.
	 * 
	 * @see NetworkActivator
	 * @see #getDiscoveryTimeoutPreference(String)
	 * @see #setDiscoveryTimeoutPreference(String, int)
	 */
	public int getDefaultDiscoveryTimeoutPreference(String protocol) {
		// Keys are the protocol name prefixed to the suffix, e.g. "zigbee" gives
		// "zigbeediscoveryTimeout", so each protocol has its own value.
		return getPreferenceStore().getDefaultInt(protocol + "discoveryTimeout");
	}
	
	/**
	 * Getst the discovery timeout preference.
	 * 
	 * @param protocol The protocol to retrieve its discovery timeout.
	 * 
	 * @return The discovery timeout preference.
	 * 
	 * @see NetworkActivator
	 * @see #getDefaultDiscoveryTimeoutPreference(String)
	 * @see #setDiscoveryTimeoutPreference(String, int)
	 */
	public int getDiscoveryTimeoutPreference(String protocol) {
		return getPreferenceStore().getInt(protocol + "discoveryTimeout");
	}
	
	/**
	 * Sets the discovery timeout preference.
	 * 
	 * @param protocol The protocol to set its discovery timeout.
	 * @param discoveryTimeout The discovery timeout to set.
	 * 
	 * @see NetworkActivator
	 * @see #getDefaultDiscoveryTimeoutPreference(String)
	 * @see #getDiscoveryTimeoutPreference(String)
	 */
	public void setDiscoveryTimeoutPreference(String protocol, int discoveryTimeout) {
		getPreferenceStore().setValue(protocol + "discoveryTimeout", discoveryTimeout);
	}
	
	/**
	 * Gets the default discovery mode preference.
	 * 
	 * @param protocol The protocol to retrieve its default discovery mode.
	 * 
	 * @return The default discovery mode preference.
	 * 
	 * @see NetworkActivator
	 * @see #getDiscoveryModePreference(String)
	 * @see #setDiscoveryModePreference(String, int)
	 */
	public int getDefaultDiscoveryModePreference(String protocol) {
		return getPreferenceStore().getDefaultInt(protocol + "discoveryMode");
	}
	
	/**
	 * Getst the discovery mode preference.
	 * 
	 * @param protocol The protocol to retrieve its discovery mode.
	 * 
	 * @return The discovery mode preference.
	 * 
	 * @see NetworkActivator
	 * @see #getDefaultDiscoveryModePreference(String)
	 * @see #setDiscoveryModePreference(String, int)
	 */
	public int getDiscoveryModePreference(String protocol) {
		return getPreferenceStore().getInt(protocol + "discoveryMode");
	}
	
	/**
	 * Sets the discovery mode preference.
	 * 
	 * @param protocol The protocol to set its discovery mode.
	 * @param discoveryMode The discovery mode to set.
	 * 
	 * @see NetworkActivator
	 * @see #getDefaultDiscoveryModePreference(String)
	 * @see #getDiscoveryModePreference(String)
	 */
	public void setDiscoveryModePreference(String protocol, int discoveryMode) {
		getPreferenceStore().setValue(protocol + "discoveryMode", discoveryMode);
	}
	
	/**
	 * Gets the default time between nodes preference.
	 * 
	 * @param protocol The protocol to retrieve its default time between nodes.
	 * 
	 * @return The default time between nodes preference.
	 * 
	 * @see NetworkActivator
	 * @see #getTimeBetweenNodesPreference(String)
	 * @see #setTimeBetweenNodesPreference(String, int)
	 */
	public int getDefaultTimeBetweenNodesPreference(String protocol) {
		return getPreferenceStore().getDefaultInt(protocol + "timeBetweenNodes");
	}
	
	/**
	 * Getst the time between nodes preference.
	 * 
	 * @param protocol The protocol to retrieve its time between nodes.
	 * 
	 * @return The time between nodes preference.
	 * 
	 * @see NetworkActivator
	 * @see #getDefaultTimeBetweenNodesPreference(String)
	 * @see #setTimeBetweenNodesPreference(String, int)
	 */
	public int getTimeBetweenNodesPreference(String protocol) {
		return getPreferenceStore().getInt(protocol + "timeBetweenNodes");
	}
	
	/**
	 * Sets the time between nodes preference.
	 * 
	 * @param protocol The protocol to set its time between nodes.
	 * @param value The time between nodes to set.
	 * 
	 * @see NetworkActivator
	 * @see #getDefaultTimeBetweenNodesPreference(String)
	 * @see #getTimeBetweenNodesPreference(String)
	 */
	public void setTimeBetweenNodesPreference(String protocol, int value) {
		getPreferenceStore().setValue(protocol + "timeBetweenNodes", value);
	}
	
	/**
	 * Returns the default connection color preference.
	 * 
	 * @return The default connection color preference.
	 * 
	 * @see #getConnectionColorPreference()
	 * @see #setConnectionColorPreference(RGB)
	 */
	public RGB getDefaultConnectionColorPreference() {
		return PreferenceConverter.getDefaultColor(getPreferenceStore(), "defaultConColor");
	}
	
	/**
	 * Returns the connection color preference.
	 * 
	 * @return The connection color preference.
	 * 
	 * @see #getDefaultConnectionColorPreference()
	 * @see #setConnectionColorPreference(RGB)
	 */
	public Color getConnectionColorPreference() {
		// Created lazily and cached. Callers share this Color and must not dispose it. Store
		// changes made outside setConnectionColorPreference() are not seen once it exists.
		if (defConnectionColor == null)
			defConnectionColor = new Color(getStandardDisplay(), PreferenceConverter.getColor(getPreferenceStore(),
					"defaultConColor"));
		
		return defConnectionColor;
	}
	
	/**
	 * Sets the connection color preference.
	 * 
	 * @param rgba The connection color preference.
	 * 
	 * @see #getConnectionColorPreference()
	 * @see #getDefaultConnectionColorPreference() 
	 */
	public void setConnectionColorPreference(RGB rgba) {
		// The previous Color is disposed before being replaced, so anyone still holding it ends up
		// with a disposed resource.
		if (defConnectionColor != null)
			defConnectionColor.dispose();
		defConnectionColor = new Color(getStandardDisplay(), rgba);
		PreferenceConverter.setValue(getPreferenceStore(), "defaultConColor", rgba);
	}
	
	/**
	 * Returns the default quality ranges preference.
	 * 
	 * @param protocol The protocol to return its quality ranges preference.
	 * 
	 * @return The default quality ranges preference. {@code null} if no valid ranges are stored and the given
	 *         protocol is not "zigbee" or "digimesh".
	 * 
	 * @see NetworkActivator
	 * @see #getQualityRangesPreference(String)
	 * @see #setQualityRangesPreference(String, QualityRange[])
	 */
	public QualityRange[] getDefaultQualityRangesPreference(String protocol) {
		QualityRange[] qualityRanges = defaultQualityRanges.get(protocol);
		// A cached non-null array is returned as is. Otherwise the stored default string is parsed
		// and the result, possibly null, is cached.
		if (qualityRanges != null)
			return qualityRanges;
		
		qualityRanges = getQualityRanges(getPreferenceStore().getDefaultString(protocol + "qaRange"), protocol);
		defaultQualityRanges.put(protocol, qualityRanges);
		return qualityRanges;
	}
	
	/**
	 * Returns the quality ranges preference.
	 * 
	 * @param protocol The protocol to return its quality ranges preference.
	 * 
	 * @return The quality ranges preference. {@code null} if no valid ranges are stored and the given
	 *         protocol is not "zigbee" or "digimesh".
	 * 
	 * @see NetworkActivator
	 * @see #getDefaultQualityRangesPreference(String)
	 * @see #setQualityRangesPreference(String, QualityRange[])
	 */
	public QualityRange[] getQualityRangesPreference(String protocol) {
		QualityRange[] qualityRanges = this.qualityRanges.get(protocol);
		if (qualityRanges != null)
			return qualityRanges;
		
		qualityRanges = getQualityRanges(getPreferenceStore().getString(protocol + "qaRange"), protocol);
		this.qualityRanges.put(protocol, qualityRanges);
		return qualityRanges;
	}
	
	/**
	 * Sets the quality range preference.
	 * 
	 * @param protocol The protocol to store its quality ranges preference.
	 * @param ranges The quality range preferences.
	 * 
	 * @see NetworkActivator
	 * @see #getDefaultQualityRangesPreference(String)
	 * @see #getQualityRangesPreference(String)
	 */
	public void setQualityRangesPreference(String protocol, QualityRange[] ranges) {
		// The old cached array is disposed, except built-in ranges, and the given array becomes the cached one, owned here
		// until the next set or stop(). A null ranges array fails at ranges.length after it has
		// been cached.
		QualityRange[] oldRanges = qualityRanges.get(protocol);
		if (oldRanges != null) {
			for (QualityRange qr : oldRanges)
				if (!isBuiltInRange(qr)) qr.dispose();
		}
		
		qualityRanges.put(protocol, ranges);
		StringBuffer rangesBuffer = new StringBuffer();
		for (int i = 0; i < ranges.length; i++) {
			QualityRange qr = ranges[i];
			// Writes one entry in the format getQualityRanges() parses, e.g. name "Strong", -60,
			// -40, RGB(0,255,0) gives "[Strong,-60,-40,(0,255,0)]". Names may hold only
			// non-whitespace characters and spaces, and no ";". Otherwise the stored string no
			// longer parses and reading falls back to the built-in ranges.
			rangesBuffer.append(NLS.bind("[{0},{1},{2},({3},{4},{5})]", new String[] {qr.getName(), qr.getMinimum() + "", 
					qr.getMaximum() + "", qr.getRGB().red + "", qr.getRGB().green + "", qr.getRGB().blue + ""}));
			// The separator goes only between entries, since reading splits on ";".
			if (i < ranges.length - 1)
				rangesBuffer.append(";");
		}
		
		getPreferenceStore().setValue(protocol + "qaRange", rangesBuffer.toString());
	}
	
	/**
	 * Frees all resources allocated in the given list of quality ranges.
	 * 
	 * @param map List containing the {@code QualityRanges} with resources to dispose.
	 */
	private void disposeQualityRanges(HashMap<String, QualityRange[]> map) {
		// Null arrays, null elements and built-in ranges are skipped. The map is cleared so later lookups parse
		// again instead of returning disposed ranges.
		if (map == null || map.size() == 0)
			return;
		
		for (String key : map.keySet()) {
			QualityRange[] qrs = map.get(key);
			if (qrs == null) continue;
			for (QualityRange qr : qrs)
				if (qr != null && !isBuiltInRange(qr)) qr.dispose();
		}
		map.clear();
	}
	
	/**
	 * Tells whether the given range is one of the shared built-in ranges.
	 */
	private static boolean isBuiltInRange(QualityRange qr) {
		return qr == PreferenceConstants.ZIGBEE_VERY_STRONG_RANGE || qr == PreferenceConstants.ZIGBEE_STRONG_RANGE
				|| qr == PreferenceConstants.ZIGBEE_MODERATE_RANGE || qr == PreferenceConstants.ZIGBEE_WEAK_RANGE
				|| qr == PreferenceConstants.DIGIMESH_VERY_STRONG_RANGE || qr == PreferenceConstants.DIGIMESH_STRONG_RANGE
				|| qr == PreferenceConstants.DIGIMESH_MODERATE_RANGE || qr == PreferenceConstants.DIGIMESH_WEAK_RANGE;
	}
	
	/**
	 * Gets the quality ranges from the given string. 
	 *  
	 * @param qrStr String representing the quality ranges.
	 * @param protocol The protocol to get its quality ranges.
	 * 
	 * @return The quality ranges from the given string. If they cannot be extracted, the built-in ranges of the
	 *         "zigbee" or "digimesh" protocol, or {@code null} for any other protocol.
	 */
	private QualityRange[] getQualityRanges(String qrStr, String protocol) {
		QualityRange[] qrs;
		
		// Each ";"-separated piece must match in full. One bad piece, including a blank one,
		// discards the whole result instead of returning a partial array.
		String[] ranges = qrStr.split(";");
		qrs = new QualityRange[ranges.length];
		for (int i = 0; i < ranges.length; i++) {
			String range = ranges[i];
			// Matches "[name,min,max,(r,g,b)]". Minimum and maximum may be negative, as with dBm
			// values, while colour components are digits only.
			Pattern p = Pattern.compile("\\[([\\S ]+),(-?\\d+),(-?\\d+),\\((\\d+),(\\d+),(\\d+)\\)+\\]"); //$NON-NLS-1$
			Matcher m = p.matcher(range);
			if (!m.matches()) {
				qrs = null;
				break;
			}
			
			try {
				// The index i is passed as the range's position, so stored order is kept. The unit
				// is "LQI" for "zigbee" and "dBm" for every other protocol.
				qrs[i] = new QualityRange(m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
						new RGB(Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6))),
						protocol.equals("zigbee") ? "LQI" : "dBm", i);
			} catch (NumberFormatException e) {
				qrs = null;
				break;
			}
		}
		
		if (qrs != null)
			return qrs;
			
		// The fallback arrays are built from the PreferenceConstants ranges. A null protocol fails
		// here, or at line 651, with a NullPointerException.
		if (protocol.equals("zigbee"))
			return new QualityRange[] {PreferenceConstants.ZIGBEE_VERY_STRONG_RANGE,
									 PreferenceConstants.ZIGBEE_STRONG_RANGE,
									 PreferenceConstants.ZIGBEE_MODERATE_RANGE,
									 PreferenceConstants.ZIGBEE_WEAK_RANGE};
		else if (protocol.equals("digimesh"))
			return new QualityRange[] {PreferenceConstants.DIGIMESH_VERY_STRONG_RANGE,
									 PreferenceConstants.DIGIMESH_STRONG_RANGE,
									 PreferenceConstants.DIGIMESH_MODERATE_RANGE,
									 PreferenceConstants.DIGIMESH_WEAK_RANGE};
		
		return null;
	}
}
