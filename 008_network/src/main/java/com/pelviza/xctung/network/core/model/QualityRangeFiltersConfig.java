package com.pelviza.xctung.network.core.model;

import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.network.NetworkAddon;
import com.pelviza.xctung.network.core.QualityRange;
import com.pelviza.xctung.network.preferences.NetworkPreferenceConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Which quality ranges of a network are shown. The ranges are those of the
 * network preferences for the mesh of the network; every range is shown
 * until its filter is turned off.
 */
public class QualityRangeFiltersConfig {

	// Variables.
	private String mesh;
	private HashMap<String, Boolean> enabledFilters = new HashMap<String, Boolean>(0);

	/**
	 * Class constructor. Instantiates a new {@code QualityRangeFiltersConfig}
	 * for the given protocol.
	 * 
	 * @param protocol The protocol of the network.
	 */
	public QualityRangeFiltersConfig(XBeeProtocol protocol) {
		if (protocol == XBeeProtocol.ZIGBEE)
			mesh = NetworkPreferenceConstants.ZIGBEE;
		else if (protocol == XBeeProtocol.DIGI_MESH || protocol == XBeeProtocol.XTEND_DM
				|| protocol == XBeeProtocol.XLR_DM || protocol == XBeeProtocol.SX)
			mesh = NetworkPreferenceConstants.DIGIMESH;
		else
			mesh = NetworkPreferenceConstants.RAW_802_15_4;
	}

	/**
	 * Returns the preferences prefix of the mesh of the network.
	 * 
	 * @return "zigbee", "digimesh" or "raw802.15.4".
	 */
	public String getMesh() {
		return mesh;
	}

	/**
	 * Returns the names of the quality ranges of the network.
	 * 
	 * @return The names of the quality ranges, empty if the mesh has none.
	 */
	public List<String> getQualityRangeFilterNames() {
		List<String> names = new ArrayList<String>(0);
		for (QualityRange range : getQualityRanges())
			names.add(range.getName());
		return names;
	}

	/**
	 * Returns whether the connections of the given quality range are shown.
	 * 
	 * @param name The name of the quality range, {@code null} for no range.
	 * 
	 * @return {@code true} if the connections of the range are shown.
	 */
	public boolean isQualityRangeFilterEnabled(String name) {
		Boolean enabled = enabledFilters.get(name);
		return enabled == null || enabled;
	}

	/**
	 * Shows or hides the connections of the given quality range.
	 * 
	 * @param name The name of the quality range.
	 * @param enabled {@code true} to show the connections of the range.
	 */
	public void setQualityRangeFilterEnabled(String name, boolean enabled) {
		enabledFilters.put(name, enabled);
	}

	/**
	 * Returns the name of the quality range of the given connection: the
	 * weaker direction for LQI (ZigBee), the stronger one for RSSI (DigiMesh).
	 * 
	 * @param connection The connection.
	 * 
	 * @return The name of the range, {@code null} if a direction has no
	 *         reading or no range includes the quality.
	 */
	public String getQualityRangeName(Connection connection) {
		int lqiSD = connection.getLQISourceDestinationValue();
		int lqiDS = connection.getLQIDestinationSourceValue();
		if (lqiSD == -9999 || lqiDS == -9999)
			return null;

		int value = NetworkPreferenceConstants.ZIGBEE.equals(mesh) ? Math.min(lqiSD, lqiDS) : Math.max(lqiSD, lqiDS);
		for (QualityRange range : getQualityRanges())
			if (range.includeInRange(value))
				return range.getName();
		return null;
	}

	/**
	 * Returns the quality ranges of the network from the preferences.
	 * 
	 * @return The quality ranges, empty if there are none.
	 */
	private QualityRange[] getQualityRanges() {
		QualityRange[] ranges = null;
		if (NetworkAddon.getNetworkPreferences() != null)
			ranges = NetworkAddon.getNetworkPreferences().getQualityRangesPreference(mesh);
		return ranges == null ? new QualityRange[0] : ranges;
	}
}
