package com.pelviza.xbee;

import com.pelviza.xbee.models.WiFiSecurityProtocol;

/**
 * An access point found by a Wi-Fi scan.
 */
public class XBeeSSID {

	// Variables.
	private final int version;
	private final int channel;
	private final WiFiSecurityProtocol security;
	private final int signalStrength;
	private final String ssidName;

	/**
	 * Class constructor. Instantiates a new {@code XBeeSSID}.
	 *
	 * @param version Version of the scan answer.
	 * @param channel Channel of the access point (version 2 answers).
	 * @param security Security of the access point.
	 * @param signalStrength Signal strength in dBm.
	 * @param ssidName SSID.
	 */
	public XBeeSSID(int version, int channel, WiFiSecurityProtocol security, int signalStrength, String ssidName) {
		this.version = version;
		this.channel = channel;
		this.security = security;
		this.signalStrength = signalStrength;
		this.ssidName = ssidName;
	}

	/**
	 * Returns the version of the scan answer.
	 *
	 * @return The version.
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * Returns the channel of the access point.
	 *
	 * @return The channel.
	 */
	public int getChannel() {
		return channel;
	}

	/**
	 * Returns the security of the access point.
	 *
	 * @return The security.
	 */
	public WiFiSecurityProtocol getSecurity() {
		return security;
	}

	/**
	 * Returns the signal strength.
	 *
	 * @return The signal strength in dBm.
	 */
	public int getSignalStrength() {
		return signalStrength;
	}

	/**
	 * Returns the link quality: 0% at -100 dBm and below, 100% at -50 dBm and
	 * above.
	 *
	 * @return The quality in percent.
	 */
	public int getQuality() {
		return Math.max(0, Math.min(100, 2 * (signalStrength + 100)));
	}

	/**
	 * Returns the SSID.
	 *
	 * @return The SSID.
	 */
	public String getSsiDName() {
		return ssidName;
	}
}
