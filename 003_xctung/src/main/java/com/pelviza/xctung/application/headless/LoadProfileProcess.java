package com.pelviza.xctung.application.headless;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.xbee.ui.operations.XBeeConfigurationUI;

import java.util.ArrayList;

/**
 * This class represents the action of loading a given profile in a device.
 * 
 */
public class LoadProfileProcess {

	// Variables.
	private XBeeDevice device;
	private ArrayList settings;

	/**
	 * Class constructor.
	 * 
	 * @param device
	 *            The {@code XBeeDevice} to load the profile to.
	 * @param settings
	 *            The profile settings to load.
	 */
	public LoadProfileProcess(XBeeDevice device, ArrayList settings) {
		// Save the information.
		this.device = device;
		this.settings = settings;
	}

	/**
	 * Writes every profile setting; a non-null error message from writeSettings becomes a
	 * HeadlessProcessException with LOAD_PROFILE_ERROR. Any throwable leaves unchanged and
	 * undeclared.
	 */
	public void loadProfileSettings() {
		try {
			String errorMessage = null;

			// Write all the profile settings.
			errorMessage = XBeeConfigurationUI.writeSettings(device, settings, null);
			if (errorMessage != null)
				throw new HeadlessProcessException(ErrorCode.LOAD_PROFILE_ERROR, errorMessage);
		} catch (Throwable t) {
			// T is inferred as RuntimeException, so checked throwables need no throws clause. The
			// throw happens inside sneakyThrow.
			throw LoadProfileProcess.<RuntimeException>sneakyThrow(t);
		}
	}

	/**
	 * Rethrows the given throwable without having to declare it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased at runtime, so the original throwable propagates as is.
		throw (T) thrown;
	}
}
