package com.pelviza.xctung.network.preferences;

import com.pelviza.xctung.network.core.QualityRange;

/**
 * Constants used by the network preferences.
 *
 */
public class NetworkPreferenceConstants {
  
  // Common Network
  public static final String PREF_CLEAR_BEFORE_START = "clearBeforStart"; //$NON-NLS-1$
  public static final String PREF_REMOVED_NOT_DISCOVERED_NODES = "removeNotDiscoveredNodes"; //$NON-NLS-1$
  public static final String PREF_INITIALIZE_REMOTE_NODES = "initializeRemoteNodes"; //$NON-NLS-1$
  public static final String PREF_SHOW_CONNECTON_COLORS = "showConnectionColors"; //$NON-NLS-1$
  public static final String PREF_STOP_AT_SCAN = "stopAtScan"; //$NON-NLS-1$
  public static final String PREF_TIME_BETWEEN_SCANS = "timeBetweenScans"; //$NON-NLS-1$
  
  // Child Preferences (require prefix in get and set methods)
  public static final String PREF_DISCOVERY_TIMEOUT = "discoveryTimeout"; //$NON-NLS-1$
  /**
   * These keys are stored per topology, combined with one of the topology prefixes below.
   */
  public static final String PREF_DISCOVERY_MODE = "discoveryMode"; //$NON-NLS-1$
  public static final String PREF_TIME_BETWEEN_NODES = "timeBetweenNodes"; //$NON-NLS-1$
  public static final String PREF_DEFAULT_CONNECTION_COLOR = "defaultConColor"; //$NON-NLS-1$
  public static final String PREF_QUALITY_RANGES = "qaRange"; //$NON-NLS-1$
  
  // Quality Range Format
  public static final String QUALITY_RANGE_PATTERN = "\\[([\\S ]+),(-?\\d+),(-?\\d+),\\((\\d+),(\\d+),(\\d+)\\)+\\]"; //$NON-NLS-1$
  /**
   * Several ranges are joined with this separator when stored as one string.
   */
  public static final String QUALITY_RANGE_SEPARATOR = ";"; //$NON-NLS-1$
  /**
   * Placeholders {0} to {5} follow the capture groups of QUALITY_RANGE_PATTERN in order, so the
   * two must change together. ZIGBEE_WEAK_RANGE would read as "[Weak,0,65,(231,0,0)]", since 0xe7
   * is 231.
   */
  public static final String QUALITY_RANGE_FORMAT = "[{0},{1},{2},({3},{4},{5})]"; // [Description,start,end,(R,G,B)] //$NON-NLS-1$
  
  // Topology Prefixes
  public static final String RAW_802_15_4 = "raw802.15.4"; //$NON-NLS-1$
  public static final String DIGIMESH = "digimesh"; //$NON-NLS-1$
  public static final String ZIGBEE = "zigbee"; //$NON-NLS-1$
  
  // Discovery Modes
  public static final int FLOOD_DISCOVERY_MODE = 0;
  /**
   * These values are the discovery mode integers used in DefaultNetworkPreferences.
   */
  public static final int CASCADE_DISCOVERY_MODE = 1;
  
  //  Network Default Values
  public static final boolean DEFAULT_CLEAR_BEFORE_START = true;
  public static final boolean DEFAULT_REMOVED_NOT_DISCOVERED_NODES = false;
  public static final boolean DEFAULT_INITIALIZE_REMOTE_NODES = false;
  public static final boolean DEFAULT_SHOW_CONNECTON_COLORS = true;
  public static final int DEFAULT_STOP_AT_SCAN = 0;
  public static final int DEFAULT_TIME_BETWEEN_SCANS = 5;
  
  // Discovery Default Values
  public static final int DEFAULT_DISCOVERY_TIMEOUT = 30;
  /**
   * These generic defaults differ from some per-topology values in DefaultNetworkPreferences.
   */
  public static final int DEFAULT_DISCOVERY_MODE = 0;
  public static final int DEFAULT_TIME_BETWEEN_NODES = 1;
  
  // Default Quality ranges
  public static final QualityRange ZIGBEE_WEAK_RANGE;
  public static final QualityRange ZIGBEE_MODERATE_RANGE;
  public static final QualityRange ZIGBEE_STRONG_RANGE;
  public static final QualityRange ZIGBEE_VERY_STRONG_RANGE;
  public static final QualityRange DIGIMESH_WEAK_RANGE;
  public static final QualityRange DIGIMESH_MODERATE_RANGE;
  public static final QualityRange DIGIMESH_STRONG_RANGE;
  public static final QualityRange DIGIMESH_VERY_STRONG_RANGE;
  
  static {
    // Each range ends where the next begins, so ZigBee covers 0 to 256 and DigiMesh covers -100 to
    // 0 without gaps. The last argument counts 0 to 3 from weakest to strongest. Each quality
    // level uses the same color in both topologies.
    ZIGBEE_WEAK_RANGE = new QualityRange("Weak", 0, 65, new int[]{0xe7,0,0}, "LQI", 0); //$NON-NLS-1$ //$NON-NLS-2$
    ZIGBEE_MODERATE_RANGE = new QualityRange("Moderate", 65, 130, new int[]{0xd4,0x69,0}, "LQI", 1); //$NON-NLS-1$ //$NON-NLS-2$
    ZIGBEE_STRONG_RANGE = new QualityRange("Strong", 130, 195, new int[]{0xc,0x96,0x9f}, "LQI", 2); //$NON-NLS-1$ //$NON-NLS-2$
    ZIGBEE_VERY_STRONG_RANGE = new QualityRange("Very strong", 195, 256, new int[]{0,0x7d,0}, "LQI", 3); //$NON-NLS-1$ //$NON-NLS-2$
    
    DIGIMESH_WEAK_RANGE = new QualityRange("Weak", -100, -90, new int[]{0xe7,0,0}, "dBm", 0); //$NON-NLS-1$ //$NON-NLS-2$
    DIGIMESH_MODERATE_RANGE = new QualityRange("Moderate", -90, -80, new int[]{0xd4,0x69,0}, "dBm", 1); //$NON-NLS-1$ //$NON-NLS-2$
    DIGIMESH_STRONG_RANGE = new QualityRange("Strong", -80, -70, new int[]{0xc,0x96,0x9f}, "dBm", 2); //$NON-NLS-1$ //$NON-NLS-2$
    DIGIMESH_VERY_STRONG_RANGE = new QualityRange("Very strong", -70, 0, new int[]{0,0x7d,0}, "dBm", 3); //$NON-NLS-1$ //$NON-NLS-2$
  }
  
  /**
   * Enum to work easily with the default preferences.
   */
  public enum DefaultNetworkPreferences {
    /**
     * Arguments are prefix, discovery timeout, time between nodes, then discovery mode, so the
     * third number is not the mode. ZigBee alone uses mode 0 (flood); the others use mode 1
     * (cascade).
     */
    RAW_802_15_4_DEFAULTS(RAW_802_15_4, 30, 0, 1),
    DIGIMESH_DEFAULTS(DIGIMESH, 30, 5, 1),
    ZIGBEE_DEFAULTS(ZIGBEE, 30, 3, 0);
    
    String prefix;
    int discoveryTimeout;
    int timeBetweenNodes;
    int discoveryMode;
    
    private DefaultNetworkPreferences(String prefix, int discoveryTimeout, int timeBetweenNodes, int discoveryMode) {
      this.prefix = prefix;
      this.discoveryTimeout = discoveryTimeout;
      this.timeBetweenNodes = timeBetweenNodes;
      this.discoveryMode = discoveryMode;
    }
    
    /**
     * Returns the default preference prefix.
     * 
     * @return Default preference prefix.
     */
    public String getPrefix() {
      return prefix;
    }

    /**
     * Returns the default preference discovery timeout value.
     * 
     * @return Default preference discovery timeout value.
     */
    public int getDiscoveryTimeout() {
      return discoveryTimeout;
    }

    /**
     * Returns the default preference time between nodes value.
     * 
     * @return Default preference time between nodes value.
     */
    public int getTimeBetweenNodes() {
      return timeBetweenNodes;
    }
    
    /**
     * Returns the default preference discovery mode value.
     * 
     * @return Default preference discovery mode value.
     */
    public int getDiscoveryMode() {
      return discoveryMode;
    }
  }
}
