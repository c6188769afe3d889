package com.pelviza.xctung.firmware;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.eclipse.core.runtime.Platform;

/**
 * Suppresses the compiler's restricted-access warnings for the whole class.
 */
@SuppressWarnings("restriction")
public class FirmwareAddon {
	
	// Constants.
	public static final String PLUGIN_ID = "com.pelviza.xctung.firmware"; //$NON-NLS-1$
	/**
	 * Matched exactly and case-sensitively against each command-line argument.
	 */
	private static final String PROPERTY_DONT_VALIDATE_DEFAULT_EMPTY_SETTINGS = "-dontValidateDefaultEmptySettings";
	private static final String LOCAL_FORCE_UPDATES_TABLE = "force_updates_table.xml";
	
	// Variables.
	private static FirmwareAddon plugin;
	
	/**
	 * Activates the plugin addon.
	 */
	@PostConstruct
	public void init(){
		// Static handle set on activation, so getDefault returns null before init and after
		// destroy.
		plugin = this;
	}
	
	/**
	 * Deactivates the plugin addon.
	 */
	@PreDestroy
	public void destroy(){
		plugin = null;
	}
	
	/**
	 * Returns the default plugin activator.
	 * 
	 * @return The default plugin activator.
	 */
	public static FirmwareAddon getDefault(){
		return plugin;
	}
	
	/**
	 * Decides if the settings validation is allowed.
	 * 
	 * @return {@code false} if the property to not validate the default empty settings is added to the application,
	 * 			{@code true} otherwise.
	 */
	public static boolean isValidateDefaultEmptySettingsEnabled() {
		// Only the presence of the flag matters, so its position among the arguments and any
		// repeats are ignored.
		String[] args = Platform.getCommandLineArgs();

		for (int i = 0; i < args.length; i++) {
			if (args[i].equals(PROPERTY_DONT_VALIDATE_DEFAULT_EMPTY_SETTINGS))
				return false; // Skip.
		}

		return true;
	}
	
	/**
	 * Returns the local file name of the device table that contains the firmware update list.
	 * 
	 * @return The local file name.
	 */
	public static String getLocalTableFileName() {
		return LOCAL_FORCE_UPDATES_TABLE;
	}
}
