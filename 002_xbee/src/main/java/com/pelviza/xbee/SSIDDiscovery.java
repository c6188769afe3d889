package com.pelviza.xbee;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.WiFiSecurityProtocol;

/**
 * Scans the access points a Wi-Fi device hears ({@code AS}). Each answer
 * holds the answer version, the channel, the security, the signal strength
 * (magnitude of the dBm) and the SSID.
 */
public class SSIDDiscovery {

	// Constants.
	private static final int SCAN_TIME = 10000;

	private SSIDDiscovery() {
	}

	/**
	 * Scans the access points.
	 *
	 * @param device The Wi-Fi device.
	 *
	 * @return The access points found ({@link XBeeSSID} elements).
	 *
	 * @throws XBeeException with code 99 if an access point is already
	 *                       configured, or if the scan fails.
	 */
	public static ArrayList<XBeeSSID> discover(XBeeDevice device) {
		return discover(device, false);
	}

	/**
	 * Scans the access points.
	 *
	 * @param device The Wi-Fi device.
	 * @param clearAccessPoint {@code true} to clear the configured access
	 *                         point first.
	 *
	 * @return The access points found ({@link XBeeSSID} elements).
	 *
	 * @throws XBeeException with code 99 if an access point is configured and
	 *                       is not cleared, or if the scan fails.
	 */
	public static ArrayList<XBeeSSID> discover(XBeeDevice device, boolean clearAccessPoint) {
		if (clearAccessPoint) {
			device.setParameter("ID", "");
		} else {
			String ssid = device.readParameter("ID");
			if (ssid != null && !ssid.isEmpty())
				throw new XBeeException(XBeeException.GENERIC_ERROR, "An access point is already configured.");
		}
		ArrayList<XBeeSSID> ssids = new ArrayList<>();
		int id = device.getNextFrameID();
		byte[] data = new byte[] {XBeeDevice.FRAME_AT_COMMAND, (byte) id, 'A', 'S'};
		try {
			if (!device.getMode().isApi())
				throw new InvalidModeException("The operating mode of the device must be API or API escaped.");
			device.collect(data, frame -> (frame[0] & 0xFF) == XBeeDevice.FRAME_AT_COMMAND_RESPONSE && (frame[1] & 0xFF) == id,
					SCAN_TIME, new XBeeDevice.FrameCollector() {
						@Override
						public boolean frameCollected(byte[] frame) {
							// An answer without data ends the scan.
							if (frame.length < 10)
								return true;
							byte[] answer = Arrays.copyOfRange(frame, 5, frame.length);
							WiFiSecurityProtocol security = WiFiSecurityProtocol.get(answer[2] & 0xFF);
							ssids.add(new XBeeSSID(answer[0] & 0xFF, answer[1] & 0xFF,
									security != null ? security : WiFiSecurityProtocol.OPEN, -(answer[3] & 0xFF),
									new String(answer, 4, answer.length - 4, StandardCharsets.US_ASCII)));
							return false;
						}

						@Override
						public boolean isStopped() {
							return false;
						}
					});
		} catch (InvalidModeException e) {
			throw new XBeeException(XBeeException.INVALID_OPERATING_MODE, e.getMessage());
		}
		return ssids;
	}
}
