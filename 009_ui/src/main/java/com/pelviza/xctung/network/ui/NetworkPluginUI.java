package com.pelviza.xctung.network.ui;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.managers.XBeeDevicesManager;
import com.pelviza.xctung.network.NetworkAddon;
import com.pelviza.xctung.network.core.QualityRange;
import com.pelviza.xctung.network.preferences.INetworkPreferences;
import com.pelviza.xctung.network.preferences.NetworkPreferenceConstants;
import com.pelviza.xctung.network.ui.utils.NetworkGraphicsManager;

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
 * This is the representation of the network plug-in for the
 * UI user interface mode.
 */
public class NetworkPluginUI extends AbstractUIPlugin {

	// CONSTANTS

	/** The id of this plug-in */
	public static final String PLUGIN_ID = "com.pelviza.xctung.network.ui"; //$NON-NLS-1$

	// VARIABLES

	// The only instance of the plug-in
	private static NetworkPluginUI plugin;

	/**
	 * Runs during construction, before start(). The field is still null here, so this always
	 * creates the manager and registers its listeners. XctungPlugin.getDefault() is dereferenced,
	 * so XctungPlugin must already be started when this plug-in is instantiated.
	 */
	private NetworkPerspectiveManager networksPerspectiveManager = getNetworksPerspectiveManager();

	/* Default connections color */
	private Color defConnectionColor;

	/* Default quality ranges */
	private HashMap<String, QualityRange[]> defaultQualityRanges = new HashMap<String, QualityRange[]>(0);
	private HashMap<String, QualityRange[]> qualityRanges = new HashMap<String, QualityRange[]>(0);

	private INetworkPreferences preferences = new INetworkPreferences() {

		@Override
		public boolean getDefaultClearBeforeStartPreference() {
			// Keys must match the names already stored. Renaming one loses previously saved
			// values.
			return getPreferenceStore().getDefaultBoolean("clearBeforStart");
		}

		@Override
		public boolean getClearBeforeStartPreference() {
			return getPreferenceStore().getBoolean("clearBeforStart");
		}

		@Override
		public void setClearBeforeStartPreference(boolean value) {
			getPreferenceStore().setValue("clearBeforStart", value);
		}

		@Override
		public boolean getDefaultRemovedNotDiscoveredNodesPreference() {
			return getPreferenceStore().getDefaultBoolean("removeNotDiscoveredNodes");
		}

		@Override
		public boolean getRemovedNotDiscoveredNodesPreference() {
			return getPreferenceStore().getBoolean("removeNotDiscoveredNodes");
		}

		@Override
		public void setRemovedNotDiscoveredNodesPreference(boolean value) {
			getPreferenceStore().setValue("removeNotDiscoveredNodes", value);
		}

		@Override
		public boolean getDefaultInitializeRemoteNodesPreference() {
			return getPreferenceStore().getDefaultBoolean("initializeRemoteNodes");
		}

		@Override
		public boolean getInitializeRemoteNodesPreference() {
			return getPreferenceStore().getBoolean("initializeRemoteNodes");
		}

		@Override
		public void setInitializeRemoteNodesPreference(boolean value) {
			getPreferenceStore().setValue("initializeRemoteNodes", value);
		}

		@Override
		public boolean getDefaultShowConnectionColorsPreference() {
			return getPreferenceStore().getDefaultBoolean("showConnectionColors");
		}

		@Override
		public boolean getShowConnectionColorsPreference() {
			return getPreferenceStore().getBoolean("showConnectionColors");
		}

		@Override
		public void setShowConnectionColorsPreference(boolean value) {
			getPreferenceStore().setValue("showConnectionColors", value);
		}

		@Override
		public int getDefaultStopAtScanPreference() {
			return getPreferenceStore().getDefaultInt("stopAtScan");
		}

		@Override
		public int getStopAtScanPreference() {
			return getPreferenceStore().getInt("stopAtScan");
		}

		@Override
		public void setStopAtScanPreference(int value) {
			getPreferenceStore().setValue("stopAtScan", value);
		}

		@Override
		public int getDefaultTimeBetweenScansPreference() {
			return getPreferenceStore().getDefaultInt("timeBetweenScans");
		}

		@Override
		public int getTimeBetweenScansPreference() {
			return getPreferenceStore().getInt("timeBetweenScans");
		}

		@Override
		public void setTimeBetweenScansPreference(int value) {
			getPreferenceStore().setValue("timeBetweenScans", value);
		}

		@Override
		public int getDefaultDiscoveryTimeoutPreference(String id) {
			// Per-network keys prefix the id, e.g. "zigbee" gives "zigbeediscoveryTimeout".
			return getPreferenceStore().getDefaultInt(id + "discoveryTimeout");
		}

		@Override
		public int getDiscoveryTimeoutPreference(String id) {
			return getPreferenceStore().getInt(id + "discoveryTimeout");
		}

		@Override
		public void setDiscoveryTimeoutPreference(String id, int value) {
			getPreferenceStore().setValue(id + "discoveryTimeout", value);
		}

		@Override
		public int getDefaultDiscoveryModePreference(String id) {
			return getPreferenceStore().getDefaultInt(id + "discoveryMode");
		}

		@Override
		public int getDiscoveryModePreference(String id) {
			return getPreferenceStore().getInt(id + "discoveryMode");
		}

		@Override
		public void setDiscoveryModePreference(String id, int value) {
			getPreferenceStore().setValue(id + "discoveryMode", value);
		}

		@Override
		public int getDefaultTimeBetweenNodesPreference(String id) {
			return getPreferenceStore().getDefaultInt(id + "timeBetweenNodes");
		}

		@Override
		public int getTimeBetweenNodesPreference(String id) {
			return getPreferenceStore().getInt(id + "timeBetweenNodes");
		}

		@Override
		public void setTimeBetweenNodesPreference(String id, int value) {
			getPreferenceStore().setValue(id + "timeBetweenNodes", value);
		}

		@Override
		public QualityRange[] getDefaultQualityRangesPreference(String id) {
			// We save default ranges for faster access later.
			QualityRange[] values = defaultQualityRanges.get(id);
			// A cache hit returns the same array instance to every caller. This cache is never
			// invalidated while the plug-in runs.
			if (values != null)
				return values;

			values = getQualityRanges(getPreferenceStore().getDefaultString(id + "qaRange"), id);
			defaultQualityRanges.put(id, values);

			return values;
		}

		@Override
		public QualityRange[] getQualityRangesPreference(String id) {
			// We save ranges for faster access later.
			QualityRange[] values = qualityRanges.get(id);
			if (values != null)
				return values;

			// A null result (unknown id with a malformed string) is stored but still misses on the
			// next get, so it is parsed again.
			values = getQualityRanges(getPreferenceStore().getString(id + "qaRange"), id);
			qualityRanges.put(id, values);

			return values;
		}

		@Override
		public void setQualityRangesPreference(String id, QualityRange[] value) {

			// Dispose color resource
			QualityRange[] oldRanges = qualityRanges.get(id);
			// Colors of the replaced ranges are disposed before the map drops its only reference
			// to them.
			if (oldRanges != null)
				for (QualityRange range : oldRanges)
					NetworkGraphicsManager.disposeColor(range);

			// The cache is updated first, so readers get the new array without reparsing the
			// store.
			qualityRanges.put(id, value);

			StringBuffer rangeString = new StringBuffer();
			for (int i = 0; i < value.length; i++) {
				QualityRange range = value[i];
				// Writes the format parsed by getQualityRanges. For example, name "Strong", min
				// -70, max -50 and RGB 0,255,0 give "[Strong,-70,-50,(0,255,0)]". A name
				// containing ";" would be split on reading, and the whole list would fall back to
				// defaults.
				rangeString.append(NLS.bind("[{0},{1},{2},({3},{4},{5})]", new String[]{
						range.getName(),
						range.getMinimum() + "",
						range.getMaximum() + "",
						range.getRGB()[0] + "",
						range.getRGB()[1] + "",
						range.getRGB()[2] + ""}));
				// The separator goes only between items, so there is no trailing ";".
				if (i < value.length - 1)
					rangeString.append(";");
			}
			getPreferenceStore().setValue(id + "qaRange",
					rangeString.toString());
		}
	};

	// METHODS

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);

		// Get the plug-in reference.
		plugin = this;

		// Set UI preferences interface for the network addon.
		NetworkAddon.setNetworkPreferences(preferences);
		// This relies on plugin having been assigned above. Before that assignment, getDefault()
		// returns null.
		NetworkAddon.setDebugging(getDefault().isDebugging());
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {

		// Stop network jobs and clear resources.
		shutdownManagers();

		// Runs after the network jobs are stopped. Clearing the caches makes later reads parse the
		// store again.
		disposeQualityRanges(defaultQualityRanges);
		disposeQualityRanges(qualityRanges);
		if (defConnectionColor != null) {
			defConnectionColor.dispose();
			defConnectionColor = null;
		}

		// Reset plug-in reference.
		plugin = null;

		// Stop the plug-in right now.
		super.stop(context);
	}

	/**
	 * Returns the shared instance of this plug-in.
	 * 
	 * @return The shared instance, or null if the plug-in is not started.
	 */
	public static NetworkPluginUI getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given path
	 * within this plug-in.
	 * 
	 * @param path The path of the image file.
	 * @return The image descriptor.
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	/**
	 * Returns the current display or, if null, the default display.
	 * 
	 * @return current or default <code>Display</code>
	 */
	public static Display getStandardDisplay() {
		// getCurrent() is non-null only on a UI thread. Other threads get the default display.
		Display current = Display.getCurrent();
		if (current == null)
			current = Display.getDefault();
		return current;
	}

	/**
	 * Gets the {@code NetworkPerspectiveManager} instance. If null, it creates 
	 * and retrieves a new instance.
	 * 
	 * @return An instance of the {@code NetworkPerspectiveManager}.
	 */
	public NetworkPerspectiveManager getNetworksPerspectiveManager() {
		if (networksPerspectiveManager == null) {
			networksPerspectiveManager = new NetworkPerspectiveManager();
			// If the devices manager is not available yet, the devices listener is never added. A
			// later call finds the manager already created and skips this step.
			XBeeDevicesManager xdm = XctungPlugin.getDefault().getXBeeDevicesManager();
			if (xdm != null)
				xdm.addXBeeDevicesListener(networksPerspectiveManager);
			XctungPlugin.getDefault().addPerspectiveListener(networksPerspectiveManager);
		}
		return networksPerspectiveManager;
	}

	/*
	 * Stops all network jobs and unregisters the perspective manager
	 * from the devices manager.
	 */
	private void shutdownManagers() {
		XBeeDevicesManager xdm = XctungPlugin.getDefault().getXBeeDevicesManager();
		// Without a devices manager, nothing is stopped or unregistered, including the network
		// jobs.
		if (xdm == null)
			return;
		if (networksPerspectiveManager != null) {
			// Stop all network jobs
			networksPerspectiveManager.stopAllNetworkJobs();
			// Remove listener
			xdm.removeXBeeDevicesListener(networksPerspectiveManager);
		}
	}

	/**
	 * Prints the given debug string to the standard output if the
	 * debug mode is enabled.
	 * 
	 * @param debugString The debug string to print.
	 */
	public static void debugPrint(String debugString) {
		// After stop(), getDefault() is null, so debug output is silently dropped.
		if (getDefault() != null && getDefault().isDebugging())
			System.out.println(debugString);
	}

	/**
	 * Returns the default RGB connection color.
	 * 
	 * @return The default RGB connection color.
	 */
	public RGB getDefaultConnectionColorPreference() {
		return PreferenceConverter.getDefaultColor(getPreferenceStore(),
				"defaultConColor");
	}

	/**
	 * Returns the connection color preference.
	 * 
	 * @return The connection color preference.
	 */
	public Color getConnectionColorPreference() {
		// The color is created once from the stored value. Changes made directly in the store are
		// not picked up.
		if (defConnectionColor == null)
			defConnectionColor = new Color(getStandardDisplay(), PreferenceConverter.getColor(
					getPreferenceStore(),
					"defaultConColor"));
		return defConnectionColor;
	}

	/**
	 * Sets the RGB connection color preference.
	 * 
	 * @param color The new RGB connection color.
	 */
	public void setConnectionColorPreference(RGB color) {
		// The old Color is disposed, so callers holding it must not draw with it afterwards.
		if (defConnectionColor != null)
			defConnectionColor.dispose();
		defConnectionColor = new Color(getStandardDisplay(), color);
		PreferenceConverter.setValue(getPreferenceStore(),
				"defaultConColor", color);
	}

	private void disposeQualityRanges(HashMap<String, QualityRange[]> currentRanges) {
		// Tolerates a null or empty map, null arrays and null entries, and always leaves the map
		// empty.
		if (currentRanges == null || currentRanges.size() == 0)
			return;

		for (String key : currentRanges.keySet()) {
			QualityRange[] ranges = currentRanges.get(key);
			if (ranges == null)
				continue;
			for (QualityRange range : ranges)
				if (range != null)
					NetworkGraphicsManager.disposeColor(range);
		}
		currentRanges.clear();
	}

	/*
	 * Parses the given ranges string; falls back to the default ranges
	 * of the given network type if the string is malformed.
	 */
	private QualityRange[] getQualityRanges(String rangesStr, String id) {
		// Each entry is one ";"-separated item. An empty preference string splits into a single
		// empty item, which fails the match, so the built-in defaults are used.
		String rangeStr[] = rangesStr.split(";");
		QualityRange range[] = new QualityRange[rangeStr.length];
		for (int i = 0; i < rangeStr.length; i++) {
			String item = rangeStr[i];
			// Matches items such as "[Weak,-90,-80,(255,0,0)]". Minimum and maximum may be
			// negative, and RGB parts must be non-negative digits. It must keep accepting what
			// setQualityRangesPreference writes.
			Pattern pattern = Pattern.compile("\\[([\\S ]+),(-?\\d+),(-?\\d+),\\((\\d+),(\\d+),(\\d+)\\)+\\]");
			Matcher matcher = pattern.matcher(item);
			if (matcher.matches()) {
				try {
					// The unit is "LQI" for zigbee and "dBm" for every other id. The index records
					// the item's position in the list.
					range[i] = new QualityRange(matcher.group(1),
							Integer.parseInt(matcher.group(2)),
							Integer.parseInt(matcher.group(3)),
							new int[]{Integer.parseInt(matcher.group(4)),
									Integer.parseInt(matcher.group(5)),
									Integer.parseInt(matcher.group(6))},
									id.equals("zigbee") ? "LQI" : "dBm",
											i);
				} catch (NumberFormatException nfe) {
					// Digits too long for an int, e.g. "99999999999", throw here. One bad item
					// discards the whole list, and the defaults replace it.
					range = null;
					break;
				}
			} else {
				range = null;
				break;
			}
		}
		if (range == null) {
			// Only "zigbee" and "digimesh" have fallback ranges. Any other id with a malformed
			// string gets null.
			if (id.equals("zigbee")) {
				range = new QualityRange[]{
						NetworkPreferenceConstants.ZIGBEE_VERY_STRONG_RANGE,
						NetworkPreferenceConstants.ZIGBEE_STRONG_RANGE,
						NetworkPreferenceConstants.ZIGBEE_MODERATE_RANGE,
						NetworkPreferenceConstants.ZIGBEE_WEAK_RANGE};
			} else if (id.equals("digimesh")) {
				range = new QualityRange[]{
						NetworkPreferenceConstants.DIGIMESH_VERY_STRONG_RANGE,
						NetworkPreferenceConstants.DIGIMESH_STRONG_RANGE,
						NetworkPreferenceConstants.DIGIMESH_MODERATE_RANGE,
						NetworkPreferenceConstants.DIGIMESH_WEAK_RANGE};
			}
		}
		return range;
	}
}
