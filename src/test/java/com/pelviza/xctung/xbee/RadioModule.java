package com.pelviza.xctung.xbee;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Starts the radio module stand-in (stubs/radio-module) for a test.
 */
public class RadioModule {

	/**
	 * Starts the stand-in on the given device path and waits until it is ready.
	 * 
	 * @param port The device path to link to the stand-in.
	 * @param remotes The number of simulated remote modules.
	 * 
	 * @return The stand-in process; destroy it after the test.
	 * 
	 * @throws Exception If it cannot start.
	 */
	public static Process start(String port, int remotes) throws Exception {
		Process radio = new ProcessBuilder("python3", "stubs/radio-module/radio_module.py", "--link", port,
				"--remotes", String.valueOf(remotes)).redirectErrorStream(true).start();
		BufferedReader output = new BufferedReader(new InputStreamReader(radio.getInputStream()));
		String line;
		while ((line = output.readLine()) != null && !line.contains("stand-in on"))
			;
		return radio;
	}
}
