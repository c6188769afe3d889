/*
 * Static helpers for an XBee Wi-Fi module: one scans for access points, the other polls the AI
 * parameter until it reports association, fails or times out. Both drive the given progress
 * listener from start to finish and show errors in dialogs rather than throwing.
 */
package com.pelviza.xctung.xbee.operations;

import com.pelviza.xbee.SSIDDiscovery;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;

import java.util.ArrayList;

public class XBeeWiFi {
	
	public static final String TASK_DISCOVERING_SSIDS = "Scanning for access points in the vicinity...";
	public static final String TASK_CONNECTING_SSID = "Connecting to selected access point...";
	
	/**
	 * Shared by every caller and reset at the start of each isConnected call.
	 */
	private static boolean connected = false;
	
	private static ArrayList discoveredSsids = null;

	/**
	 * Discovers the access points visible to the given XBee Wi-Fi device.
	 * 
	 * <p>If an access point is already configured, the user is asked whether
	 * to clear it and discover again.</p>
	 */
	public static ArrayList discoverSSIDs(XBeeDevice device, final IOperationProgressListener listener) {
		listener.startProgress(TASK_DISCOVERING_SSIDS, true);
		listener.beginTask(TASK_DISCOVERING_SSIDS, -1);
		
		discoveredSsids = null;
		
		ArrayList ssids = null;
		try {
			// Returns null when discovery fails or the user declines to clear the configured
			// access point.
			ssids = SSIDDiscovery.discover(device);
		} catch (XBeeException e) {
			/* 99: an access point is already configured. */
			if (e.getErrorCode() == 99) {
				boolean result = XBeeAddon.openQuestion("Access point already configured", "The XBee Wi-Fi module already has an access point configured.\n\nDo you want to clear it and configure a new access point?");
				if (result) {
					try {
						ssids = SSIDDiscovery.discover(device, true);
					} catch (XBeeException e1) {
						XBeeAddon.openError("Error discovering SSIDs", "Error discovering SSIDs > " + e1.getMessage());
					}
				}
			} else {
				XBeeAddon.openError("Error discovering SSIDs", "Error discovering SSIDs > " + e.getMessage());
			}
		}
		
		listener.finishProgress();
		
		return ssids;
	}
	
	public static boolean isConnected(XBeeDevice device, final IOperationProgressListener listener) {
		listener.startProgress(TASK_CONNECTING_SSID, true);
		// The 600 units match the loop's limit of one unit per tick of about 100 ms.
		listener.beginTask(TASK_CONNECTING_SSID, 600);
		String error = null;
		connected = false;
		int counter = 0;
		while (!connected) {
			try {
				Thread.sleep(100);
				if (listener.isCanceled()) {
					// An empty error ends the loop but shows no dialog, because only non-empty
					// errors are displayed below.
					error = "";
					break;
				}
			} catch (InterruptedException e) {}
			
			++counter;
			listener.worked(1);
			
			// AI is read only on every tenth tick, about once a second; a null read waits for the
			// next tenth tick.
			if (counter % 10 != 0) continue;
			String aiValue = null;
			try {
				aiValue = XBeeConfiguration.readParameter(device, "AI", listener);
				if (aiValue == null) continue;
				// Leading zeros are stripped but one digit is kept, so "00" becomes "0" and "041"
				// becomes "41".
				while (aiValue.startsWith("0") && aiValue.length() > 1)
					aiValue = aiValue.substring(1);
				
				if (aiValue.equals("0")) {
					connected = true;
					listener.done();
				} else if (counter % 100 == 0 && aiValue.equalsIgnoreCase("FF")) {
					error = "Timeout waiting to connect to selected Access Point";
					break;
				} else if (counter % 500 == 0 && aiValue.equals("41")) {
					error = "Timeout waiting for DHCP to complete";
					break;
				} else if (counter % 600 == 0) {
					error = "Timeout waiting for association to complete";
					break;
				}
			} catch (XBeeException e) {
				error = e.getMessage();
				break;
			}
		}
		
		if (!connected && error == null)
			error = "Timeout waiting for association to complete";
		
		if (error != null && error.length() > 0) {
			XBeeAddon.openError("Error connecting to access point", "Error connecting to access point > " + error);
		}
		listener.finishProgress();
		
		return connected;
	}
	
}
