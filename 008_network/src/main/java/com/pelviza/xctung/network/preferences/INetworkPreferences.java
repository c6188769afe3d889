package com.pelviza.xctung.network.preferences;

import com.pelviza.xctung.network.core.QualityRange;

/**
 * This interface declares the methods of network preferences.
 * 
 */
public interface INetworkPreferences 
{
    /**
     * Returns the default value of the network clear before start preference.
     *
     * <p>This is <b>true</b> by default.</p>
     *
     * @return The default value of the network clear before start preference.
     */
    boolean getDefaultClearBeforeStartPreference();

    /**
     * Retrieves the value of the network clear before start preference. 
     *
     * @return The value of the network clear before start preference.
     */
    boolean getClearBeforeStartPreference();

    /**
     * Sets the value of the network clear before start preference. 
     *
     * @param clearBeforeStart The new value of the network clear before start preference. 
     */
    void setClearBeforeStartPreference(boolean clearBeforeStart);

    /**
     * Returns the default value of the network removed not discovered nodes preference.
     *
     * <p>This is <b>false</b> by default.</p>
     *
     * @return The default value of the network removed not discovered nodes preference.
     */
    boolean getDefaultRemovedNotDiscoveredNodesPreference();

    /**
     * Retrieves the value of the network removed not discovered nodes preference. 
     *
     * @return The value of the network removed not discovered nodes preference.
     */
    boolean getRemovedNotDiscoveredNodesPreference();

    /**
     * Sets the value of the network removed not discovered nodes preference. 
     *
     * @param removedNotDiscoveredNodes The new value of the network removed not discovered nodes preference. 
     */
    void setRemovedNotDiscoveredNodesPreference(boolean removedNotDiscoveredNodes);

    /**
     * Returns the default value of the network initialize remote nodes preference.
     *
     * <p>This is <b>false</b> by default.</p>
     *
     * @return The default value of the network initialize remote nodes preference.
     */
    boolean getDefaultInitializeRemoteNodesPreference();

    /**
     * Retrieves the value of the network initialize remote nodes preference. 
     *
     * @return The value of the network initialize remote nodes preference.
     */
    boolean getInitializeRemoteNodesPreference();

    /**
     * Sets the value of the network initialize remote nodes preference. 
     *
     * @param initializeRemoteNodes The new value of the network initialize remote nodes preference. 
     */
    void setInitializeRemoteNodesPreference(boolean initializeRemoteNodes);

    /**
     * Returns the default value of the network show connection colors preference.
     *
     * <p>This is <b>true</b> by default.</p>
     *
     * @return The default value of the network show connection colors preference.
     */
    boolean getDefaultShowConnectionColorsPreference();

    /**
     * Retrieves the value of the network show connection colors preference. 
     *
     * @return The value of the network show connection colors preference.
     */
    boolean getShowConnectionColorsPreference();

    /**
     * Sets the value of the network show connection colors preference. 
     *
     * @param showConnectionColors The new value of the network show connection colors preference. 
     */
    void setShowConnectionColorsPreference(boolean showConnectionColors);

    /**
     * Returns the default value of the network stop at scan preference.
     *
     * <p>This is <b>0</b> by default.</p>
     *
     * @return The default value of the network stop at scan preference.
     */
    int getDefaultStopAtScanPreference();

    /**
     * Retrieves the value of the network stop at scan preference. 
     *
     * @return The value of the network stop at scan preference.
     */
    int getStopAtScanPreference();

    /**
     * Sets the value of the network stop at scan preference. 
     *
     * @param stopAtScan The new value of the network stop at scan preference. 
     */
    void setStopAtScanPreference(int stopAtScan);

    /**
     * Returns the default value of the network time between scans preference.
     *
     * <p>This is <b>5</b> by default.</p>
     *
     * @return The default value of the network time between scans preference.
     */
    int getDefaultTimeBetweenScansPreference();

    /**
     * Retrieves the value of the network time between scans preference. 
     *
     * @return The value of the network time between scans preference.
     */
    int getTimeBetweenScansPreference();

    /**
     * Sets the value of the network time between scans preference. 
     *
     * @param timeBetweenScans The new value of the network time between scans preference. 
     */
    void setTimeBetweenScansPreference(int timeBetweenScans);

    /**
     * Returns the default value of the network discovery timeout preference
     * for a given child preference prefix.
     *
     * @param prefix Topology specific preferences prefix.
     *
     * @return The default value of the network discovery timeout preference.
     *
     * @see com.pelviza.xctung.network.preferences.NetworkPreferenceConstants.DefaultNetworkPreferences
     */
    int getDefaultDiscoveryTimeoutPreference(String prefix);

    /**
     * Retrieves the value of the network discovery timeout preference
     * for a given child preference prefix. 
     *
     * @param prefix Topology specific preferences prefix.
     *
     * @return The value of the network discovery timeout preference.
     */
    int getDiscoveryTimeoutPreference(String prefix);

    /**
     * Sets the value of the network discovery timeout preference
     * for a given child preference prefix. 
     *
     * @param prefix Topology specific preferences prefix.
     * @param discoveryTimeout The new value of the network discovery timeout preference. 
     */
    void setDiscoveryTimeoutPreference(String prefix, int discoveryTimeout);

    /**
     * Returns the default value of the network discovery mode preference
     * for a given child preference prefix.
     *
     * @param prefix Topology specific preferences prefix.
     *
     * @return The default value of the network discovery mode preference.
     *
     * @see com.pelviza.xctung.network.preferences.NetworkPreferenceConstants.DefaultNetworkPreferences
     */
    int getDefaultDiscoveryModePreference(String prefix);

    /**
     * Retrieves the value of the network discovery mode preference
     * for a given child preference prefix. 
     *
     * @param prefix Topology specific preferences prefix.
     *
     * @return The value of the network discovery mode preference.
     */
    int getDiscoveryModePreference(String prefix);

    /**
     * Sets the value of the network discovery mode preference
     * for a given child preference prefix. 
     *
     * @param prefix Topology specific preferences prefix.
     * @param discoveryMode The new value of the network discovery mode preference.
     */
    void setDiscoveryModePreference(String prefix, int discoveryMode);

    /**
     * Returns the default value of the network time between nodes preference
     * for a given child preference prefix.
     *
     * @param prefix Topology specific preferences prefix.
     *
     * @return The default value of the network time between nodes preference.
     *
     * @see com.pelviza.xctung.network.preferences.NetworkPreferenceConstants.DefaultNetworkPreferences
     */
    int getDefaultTimeBetweenNodesPreference(String prefix);

    /**
     * Retrieves the value of the network time between nodes preference
     * for a given child preference prefix. 
     *
     * @param prefix Topology specific preferences prefix.
     *
     * @return The value of the network time between nodes preference.
     */
    int getTimeBetweenNodesPreference(String prefix);

    /**
     * Sets the value of the network time between nodes preference
     * for a given child preference prefix. 
     *
     * @param prefix Topology specific preferences prefix.
     * @param timeBetweenNodes The new value of the network time between nodes preference. 
     */
    void setTimeBetweenNodesPreference(String prefix, int timeBetweenNodes);

    /**
     * Returns the default value of the network quality ranges preference
     * for a given child preference prefix.
     *
     * @param prefix Topology specific preferences prefix.
     *
     * @return The default value of the network quality ranges preference.
     *
     * @see com.pelviza.xctung.network.preferences.NetworkPreferenceConstants.DefaultNetworkPreferences
     */
    QualityRange[] getDefaultQualityRangesPreference(String prefix);

    /**
     * Retrieves the value of the network quality ranges preference
     * for a given child preference prefix. 
     *
     * @param prefix Topology specific preferences prefix.
     *
     * @return The value of the network quality ranges preference.
     */
    QualityRange[] getQualityRangesPreference(String prefix);

    /**
     * Sets the value of the network quality ranges preference
     * for a given child preference prefix. 
     *
     * @param prefix Topology specific preferences prefix.
     * @param qualityRanges The new value of the network quality ranges preference. 
     */
    void setQualityRangesPreference(String prefix, QualityRange[] qualityRanges);
}
