package com.pelviza.xctung.uicomponents.customization;

import com.pelviza.xctung.uicomponents.UIComponentsPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Reads customization parameters from a customization file.
 *
 */
public class CustomizationFileReader {
	
	/**
	 * Null until the first lookup. After that it always holds a Properties object, possibly empty,
	 * and is never reloaded.
	 */
	private static Properties configuration = null;
	/**
	 * Guards the one-time load, so concurrent first lookups read the file only once.
	 */
	private static Object myLock = new Object();
	
	/**
	 * Retrieves the parameter associated with the provided identifier from the customization file.
	 * 
	 * <p>If there is no parameter associated with the given identifier, returns the provided default
	 * parameter.</p>
	 * 
	 * @param id The parameter identifier.
	 * @param defaultParameter The default parameter.
	 * 
	 * @return The parameter associated with the provided identifier, or the default parameter if there
	 *         is no parameter associated.
	 */
	public static String getParameter(String id, String defaultParameter) {
		synchronized(myLock) {
			if (configuration == null)
				loadConfigurationFile(UIComponentsPlugin.getCustomizationFilePath());
			// An empty set, whether from a missing, unreadable or empty file, yields the default
			// for every key.
			if (configuration == null || configuration.size() == 0)
				return defaultParameter;
			String value = configuration.getProperty(id);
			
			return value != null ? value : defaultParameter;
		}
	}

	/**
	 * Retrieves the parameter associated with the provided identifier from the customization file.
	 * 
	 * <p>If there is no parameter associated with the given identifier, returns the provided default
	 * parameter.</p>
	 * 
	 * @param id The parameter identifier.
	 * @param defaultParameter The default parameter.
	 * 
	 * @return The parameter associated with the provided identifier, or the default parameter if there
	 *         is no parameter associated.
	 */
	public static boolean getParameter(String id, boolean defaultParameter) {
		return Boolean.valueOf(getParameter(id, String.valueOf(defaultParameter)));
	}

	/**
	 * Retrieves the parameter associated with the provided identifier from the customization file.
	 * 
	 * <p>If there is no parameter associated with the given identifier, returns the provided default
	 * parameter.</p>
	 * 
	 * @param id The parameter identifier.
	 * @param defaultParameter The default parameter.
	 * 
	 * @return The parameter associated with the provided identifier, or the default parameter if there
	 *         is no parameter associated.
	 */
	public static int getParameter(String id, int defaultParameter) {
		return Integer.valueOf(getParameter(id, String.valueOf(defaultParameter)));
	}
	
	// Loads the configuration file from the given path.
	private static void loadConfigurationFile(String path) {
		// Set before the file check, so a missing file still counts as loaded and is not retried.
		configuration = new Properties();
		// Without the data bundle there is no path, and the defaults apply as for a missing file.
		if (path == null)
			return;
		File file = new File(path);
		if(file.exists() && file.isFile()){
			FileInputStream fs = null;
			InputStreamReader insr = null;
			try {
				fs = new FileInputStream(file);
				// Read as UTF-8 rather than ISO 8859-1, which Properties uses for raw byte
				// streams.
				insr = new InputStreamReader(fs, "UTF-8"); //$NON-NLS-1$
				// On a read error, any entries parsed before it are kept.
				configuration.load(insr);
			} catch (FileNotFoundException e){
				e.printStackTrace();
			} catch (IOException e){
				e.printStackTrace();
			}finally {
				if(insr!=null){
					try {
						insr.close();
					} catch (IOException e) {
						// Ignores this exception.
					}
				}
				// Also closes the file when the reader could not be created.
				if(fs!=null){
					try {
						fs.close();
					} catch (IOException e) {
						// Ignores this exception.
					}
				}
			}
		}
	}
}
