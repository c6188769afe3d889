/*
 * Gathers the constants for network discovery preferences: the preference keys, their default
 * values, the text format for quality ranges, and per-protocol defaults for ZigBee, DigiMesh and
 * 802.15.4. A quality range is stored as text written with QUALITY_RANGE_FORMAT, matched back with
 * QUALITY_RANGE_PATTERN, and several ranges in one value are joined with QUALITY_RANGE_SEPARATOR.
 */
package com.pelviza.xctung.network;

import com.pelviza.xctung.network.core.QualityRange;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;

import org.eclipse.swt.graphics.RGB;

/**
 * Static class used to hold constants related with network preferences.
 * <p>
 * Contains the preference keys, range pattern and format and some default values.
 */
@SuppressWarnings("nls")
public class PreferenceConstants {

	// PREFERENCE KEYS
	public final static String PREF_CLEAR_BEFORE_START = "clearBeforStart";
	public final static String PREF_REMOVED_NOT_DISCOVERED_NODES = "removeNotDiscoveredNodes";
	public final static String PREF_INITIALIZE_REMOTE_NODES = "initializeRemoteNodes";
	public final static String PREF_SHOW_CONNECTON_COLORS = "showConnectionColors";
	public final static String PREF_STOP_AT_SCAN = "stopAtScan";
	public final static String PREF_TIME_BETWEEN_SCANS = "timeBetweenScans";
	public final static String PREF_DISCOVERY_TIMEOUT = "discoveryTimeout";
	public final static String PREF_DISCOVERY_MODE = "discoveryMode";
	public final static String PREF_TIME_BETWEEN_NODES = "timeBetweenNodes";
	public final static String PREF_DEFAULT_CONNECTION_COLOR = "defaultConColor";

	// Quality ranges keys
	public final static String PREF_QUALITY_RANGES = "qaRange";
	
	// Quality range preference pattern, format and separator.
	public final static String QUALITY_RANGE_PATTERN = "\\[([\\S ]+),(-?\\d+),(-?\\d+),\\((\\d+),(\\d+),(\\d+)\\)+\\]";
	public final static String QUALITY_RANGE_SEPARATOR = ";";
	/**
	 * Placeholders are the name, lower bound, upper bound and the three colour components; for
	 * example the ZigBee weak range becomes "[Weak,0,65,(231,0,0)]", which the pattern reads back
	 * as name "Weak", bounds 0 and 65 and colour (231,0,0).
	 */
	public final static String QUALITY_RANGE_FORMAT = "[{0},{1},{2},({3},{4},{5})]";

	// Protocol prefixes
	public final static String RAW_802_15_4 = "raw802.15.4";
	public final static String DIGIMESH = "digimesh";
	public final static String ZIGBEE = "zigbee";
	
	// Discovery modes.
	public final static int FLOOD_DISCOVERY_MODE = 0;
	/**
	 * Discovery modes are stored as ints, so these two values must stay distinct;
	 * DEFAULT_DISCOVERY_MODE and the ZigBee defaults use flood, while 802.15.4 and DigiMesh use
	 * cascade.
	 */
	public final static int CASCADE_DISCOVERY_MODE = 1;
	
	// DEFAULT VALUES

	// Discovery options
	public final static boolean DEFAULT_CLEAR_BEFORE_START = true;
	public final static boolean DEFAULT_REMOVED_NOT_DISCOVERED_NODES = false;
	public final static boolean DEFAULT_INITIALIZE_REMOTE_NODES = false;
	public final static boolean DEFAULT_SHOW_CONNECTON_COLORS = true;
	public final static int DEFAULT_STOP_AT_SCAN = 0;
	public final static int DEFAULT_TIME_BETWEEN_SCANS = 5;
	public final static int DEFAULT_DISCOVERY_TIMEOUT = 30;
	public final static int DEFAULT_DISCOVERY_MODE = FLOOD_DISCOVERY_MODE;
	public final static int DEFAULT_TIME_BETWEEN_NODES = 1;
	/**
	 * Read from the palette once, when the class is initialised.
	 */
	public final static RGB DEFAULT_CONNECTION_COLOR = ColorsPalette.APPLICATION_PANELS_FRONT.getColor().getRGB();
	
	// ZIGBEE
	public final static QualityRange ZIGBEE_WEAK_RANGE = new QualityRange("Weak", 
			0, 65, new RGB(231, 0, 0),
			"LQI", 0);
	/**
	 * ZigBee ranges are measured in LQI and chain end to end, each upper bound being the next
	 * lower bound: 0, 65, 130, 195, up to 256. The last argument is the range's position, 0 to 3.
	 */
	public final static QualityRange ZIGBEE_MODERATE_RANGE = new QualityRange("Moderate", 
			65, 130, new RGB(212, 105, 0),
			"LQI", 1);
	public final static QualityRange ZIGBEE_STRONG_RANGE = new QualityRange("Strong", 
			130, 195, new RGB(12, 150, 159),
			"LQI", 2);
	public final static QualityRange ZIGBEE_VERY_STRONG_RANGE = new QualityRange("Very strong", 
			195, 256, new RGB(0, 125, 0),
			"LQI", 3);
	
	// DIGIMESH
	public final static QualityRange DIGIMESH_WEAK_RANGE = new QualityRange("Weak", 
			-100, -90, new RGB(231, 0, 0),
			"dBm", 0);
	/**
	 * DigiMesh ranges are in dBm and run from -100 to 0 in steps of 10, with the last range
	 * spanning -70 to 0.
	 */
	public final static QualityRange DIGIMESH_MODERATE_RANGE = new QualityRange("Moderate", 
			-90, -80, new RGB(212, 105, 0),
			"dBm", 1);
	public final static QualityRange DIGIMESH_STRONG_RANGE = new QualityRange("Strong", 
			-80, -70, new RGB(12, 150, 159),
			"dBm", 2);
	public final static QualityRange DIGIMESH_VERY_STRONG_RANGE = new QualityRange("Very strong", 
			-70, 0, new RGB(0, 125, 0),
			"dBm", 3);
	
	/**
	 * Enumerated with the different defaults for the defined wireless protocols.
	 */
	@SuppressWarnings("javadoc")
	public static enum DefaultNetworkPreferences {
		
		/**
		 * Arguments are the protocol prefix, discovery timeout, time between nodes and discovery
		 * mode; 802.15.4 uses 0 as its time between nodes.
		 */
		RAW_802_15_4_DEFAULTS(RAW_802_15_4, 30, 0, CASCADE_DISCOVERY_MODE),
		DIGIMESH_DEFAULTS(DIGIMESH, 30, 5, CASCADE_DISCOVERY_MODE),
		ZIGBEE_DEFAULTS(ZIGBEE, 30, 3, FLOOD_DISCOVERY_MODE);
		
		/**
		 * Package-visible fields, set only by the constructor.
		 */
		String prefix;
		int discoveryTimeout;
		int timeBetweenNodes;
		int discoveryMode;
		
		private DefaultNetworkPreferences(String prefix, int discoveryTimeout, 
				int timeBetweenNodes, int discoveryMode) {
			this.prefix = prefix;
			this.discoveryTimeout = discoveryTimeout;
			this.timeBetweenNodes = timeBetweenNodes;
			this.discoveryMode = discoveryMode;
		}
		
		public String getPrefix() {
			return prefix;
		}
		
		public int getDiscoveryTimeout() {
			return discoveryTimeout;
		}
		
		public int getTimeBetweenNodes() {
			return timeBetweenNodes;
		}
		
		public int getDiscoveryMode() {
			return discoveryMode;
		}
	}
}
