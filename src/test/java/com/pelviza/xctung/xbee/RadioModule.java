package com.pelviza.xctung.xbee;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the radio module stand-in (stubs/radio-module) for a test.
 */
public class RadioModule {

	/**
	 * Starts the stand-in on the given device path and waits until it is ready.
	 * 
	 * @param port The device path to link to the stand-in.
	 * @param remotes The number of simulated remote modules.
	 * @param options Further start options, e.g. {@code --firmware} and {@code --modem}.
	 * 
	 * @return The stand-in process; destroy it after the test.
	 * 
	 * @throws Exception If it cannot start.
	 */
	public static Process start(String port, int remotes, String... options) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/radio-module/radio_module.py", "--link", port,
				"--remotes", String.valueOf(remotes)));
		command.addAll(Arrays.asList(options));
		Process radio = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader output = new BufferedReader(new InputStreamReader(radio.getInputStream()));
		String line;
		while ((line = output.readLine()) != null && !line.contains("stand-in on"))
			;
		return radio;
	}
}
