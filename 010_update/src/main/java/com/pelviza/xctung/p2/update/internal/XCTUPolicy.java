package com.pelviza.xctung.p2.update.internal;

import com.pelviza.xctung.p2.update.UpdateActivator;

import org.eclipse.equinox.p2.engine.query.UserVisibleRootQuery;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.ui.Policy;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.Point;

/**
 * The default policy for the Provisioning UI in XCTU. This implementation is based
 * on the preference values of the plugin.
 *
 */
@SuppressWarnings("restriction")
public class XCTUPolicy extends Policy {

	/**
	 * Construct a new default provisioning policy.
	 */
	public XCTUPolicy() {
		// Repositories stay hidden until updateForPreferences applies the stored value.
		super();
		// Disable repository visibility.
		setRepositoriesVisible(false);
	}

	/**
	 * Updates the default values to the current ones in the plugin preference store.
	 */
	public void updateForPreferences() {
		// Requires a started activator, because getDefault returns null otherwise.
		IPreferenceStore store = UpdateActivator.getDefault().getPreferenceStore();
		// Change the default policy values to the values selected in 
		// the preferences.
		
		setRepositoriesVisible(store.getBoolean("repositoriesVisible"));
		setRestartPolicy(store.getInt("restartPolicy"));
		setShowLatestVersionsOnly(store.getBoolean("showLatestVersionOnly"));
		setGroupByCategory(store.getBoolean("groupByCategory"));
		setShowDrilldownRequirements(store.getBoolean("showDrilldownRequirements"));
		setFilterOnEnv(store.getBoolean("filterOnEnv"));
		setUpdateWizardStyle(store.getInt("updateWizardStyle"));
		
		// Both values default to -1, giving Point(-1, -1) unless the user changed them.
		int width = store.getInt("updateDetailsWidth");
		int height = store.getInt("updateDetailsHeight");
		setUpdateDetailsPreferredSize(new Point(width, height));
		
		// Filter out non visible bundles. -- Don't show all bundles
		if (store.getBoolean("showAllBundlesAvailable")) {
			// ALL_UNITS shows every available unit. The group query shows only group units, such
			// as features.
			setVisibleAvailableIUQuery(QueryUtil.ALL_UNITS);
		} else {
			setVisibleAvailableIUQuery(QueryUtil.createIUGroupQuery());
		}

		if (store.getBoolean("showAllBundlesInstalled")) {
			setVisibleInstalledIUQuery(QueryUtil.ALL_UNITS);
		} else {
			// UserVisibleRootQuery limits the installed view to roots marked as user visible.
			setVisibleInstalledIUQuery(new UserVisibleRootQuery());
		}
	}
}
