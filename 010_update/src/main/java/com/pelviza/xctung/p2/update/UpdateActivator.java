package com.pelviza.xctung.p2.update;

import com.pelviza.xctung.p2.update.internal.XCTUPolicy;
import com.pelviza.xctung.p2.update.internal.core.InstallFirmwaresTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.ui.Policy;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Plugin activator that holds the shared instance, the firmware staging directories and the
 * firmware auto-download preference.
 */
public class UpdateActivator extends AbstractUIPlugin {

	// The plugin ID
	public static final String	PLUGIN_ID						= "com.pelviza.xctung.p2.update";		//$NON-NLS-1$

	// The temporal directory from which firmware binaries will be installed.
	public static final File	TEMP_DIR						= new File(System.getProperty("java.io.tmpdir"), "xctung/temp");	//$NON-NLS-1$ //$NON-NLS-2$
	// The temporal directory from which firmware binaries will be forced to install even if the same version is already installed.
	public static final File	FORCE_TEMP_DIR					= new File(System.getProperty("java.io.tmpdir"), "xctung/force_temp"); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Staging directory for legacy firmware binaries, kept apart from TEMP_DIR and FORCE_TEMP_DIR.
	 */
	public static final File	LEGACY_TEMP_DIR					= new File(System.getProperty("java.io.tmpdir"), "xctung/legacy_temp"); //$NON-NLS-1$ //$NON-NLS-2$
	// The name of the file to exclude modem firmware updates.
	public static final String	FW_EXCLUDE_FILE					= "fw.exclude";
	/**
	 * Name of the legacy firmware exclusion list, looked up in the same radio_firmwares folder as
	 * FW_EXCLUDE_FILE.
	 */
	public static final String	FW_EXCLUDE_LEGACY_FILE					= "legacy-fw.exclude";

	// The shared plugin activator instance.
	private static UpdateActivator plugin;

	// The P2 policy and its service registration.
	private ServiceRegistration		policyRegistration;
	private XCTUPolicy				policy;

	// Listener to changes in the plugin's preference store.
	private IPropertyChangeListener	preferenceListener;

	/**
	 * Called when the plugin is started.
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The shared instance is set only after super.start, so getDefault returns null before
		// start and again after stop.
		plugin = this;
		registerP2Policy(context);
		// Any change in this plugin's preference store makes the provisioning policy reload its
		// settings.
		getPreferenceStore().addPropertyChangeListener(getPreferenceListener());
	}

	/**
	 * Called when the plugin is stopped.
	 */
	public void stop(BundleContext context) throws Exception {
		// Cancel and wait for the completion of specific firmware installer jobs.
		Job.getJobManager().cancel(InstallFirmwaresTask.FAMILY);
		// Waiting for the installer jobs before super.stop keeps them from running against a
		// stopped plugin. The null monitor means the join cannot be cancelled.
		Job.getJobManager().join(InstallFirmwaresTask.FAMILY, null);
		getPreferenceStore().removePropertyChangeListener(getPreferenceListener());
		policyRegistration.unregister();
		super.stop(context);
		plugin = null;
	}

	/**
	 * Returns the shared instance.
	 *
	 * @return The shared instance.
	 */
	public static UpdateActivator getDefault() {
		return plugin;
	}

	/**
	 * Returns the file containing the list of firmware files to exclude from updates.
	 *
	 * @return The file containing the list of firmware files to exclude from updates,
	 *         or {@code null} if it cannot be located.
	 */
	public static File getExcludeFwFile() throws FileNotFoundException, IOException {
		// Returns null when the data bundle is not installed.
		Bundle data = Platform.getBundle("com.pelviza.xctung.data");
		if (data == null)
			return null;
		URL firmwaresURL = FileLocator.find(data, new org.eclipse.core.runtime.Path("radio_firmwares"), null); //$NON-NLS-1$
		URL fileURL = null;
		try {
			// toFileURL turns the bundle URL into a file URL, so a File can be built from its
			// path.
			fileURL = FileLocator.toFileURL(firmwaresURL);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// The exclusion file is not checked for existence, so callers must handle a missing file.
		return new File(fileURL.getFile(), FW_EXCLUDE_FILE);
	}

	/**
	 * Returns the file containing the list of legacy firmware files to exclude from updates.
	 *
	 * @return The file containing the list of legacy firmware files to exclude from updates,
	 *         or {@code null} if it cannot be located.
	 */
	public static File getExcludeLegacyFwFile() throws FileNotFoundException, IOException {
		// Same lookup as getExcludeFwFile. Only the file name differs.
		Bundle data = Platform.getBundle("com.pelviza.xctung.data");
		if (data == null)
			return null;
		URL firmwaresURL = FileLocator.find(data, new org.eclipse.core.runtime.Path("radio_firmwares"), null); //$NON-NLS-1$
		URL fileURL = null;
		try {
			fileURL = FileLocator.toFileURL(firmwaresURL);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return new File(fileURL.getFile(), FW_EXCLUDE_LEGACY_FILE);
	}

	/**
	 * Prints the given debug message if the plugin is in DEBUG mode.
	 * 
	 * @param message The message to print.
	 */
	public static void debugPrint(String message) {
		// Prints only when the plugin runs with debug tracing enabled.
		if (UpdateActivator.getDefault().isDebugging()) {
			System.out.println(message);
		}
	}

	/**
	 * Returns the preference listener for the plugins.
	 *
	 * @return The preference listener for the plugins.
	 */
	private IPropertyChangeListener getPreferenceListener() {
		// Created once and reused, so every call returns the same listener instance.
		if (preferenceListener == null) {
			preferenceListener = new IPropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent event) {
					// Assumes the default provisioning UI policy is an XCTUPolicy. Any other
					// Policy makes this cast throw ClassCastException.
					XCTUPolicy policy = (XCTUPolicy) ProvisioningUI.getDefaultUI().getPolicy();
					policy.updateForPreferences();
				}
			};
		}
		return preferenceListener;
	}

	/**
	 * Registers the default P2 update policy.
	 * 
	 * @param context The bundle context.
	 */
	private void registerP2Policy(BundleContext context) {
		policy = new XCTUPolicy();
		// Preferences are applied before registering, so the registered policy already reflects
		// them.
		policy.updateForPreferences();
		policyRegistration = context.registerService(Policy.class.getName(), policy, null);
	}

	/**
	 * The key "fwDownloadEnabled" must match the default set in PreferenceInitializer.
	 */
	public boolean getDefaultAutoFwDownloadPreference() {
		return getPreferenceStore().getDefaultBoolean("fwDownloadEnabled");
	}

	public boolean getAutoFwDownloadPreference() {
		return getPreferenceStore().getBoolean("fwDownloadEnabled");
	}

	public void setAutoFwDownloadPreference(boolean enabled) {
		getPreferenceStore().setValue("fwDownloadEnabled", enabled);
	}
}
