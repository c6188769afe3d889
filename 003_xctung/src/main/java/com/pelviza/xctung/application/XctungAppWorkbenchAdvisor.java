/*
 * Workbench advisor passed to the platform at startup: it gives each new workbench window an
 * XctungAppWorkbenchWindowAdvisor and opens the first window in the configuration perspective.
 */
package com.pelviza.xctung.application;

import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * Application Workbench Advisor of the XCTUng.
 */
public class XctungAppWorkbenchAdvisor extends WorkbenchAdvisor {
	
	/*
	 * @see WorkbenchAdvisor#createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer)
	 */
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new XctungAppWorkbenchWindowAdvisor(configurer);
	}

	public String getInitialWindowPerspectiveId() {
		// The ID must match a perspective registered with the workbench, and the marker keeps this
		// string out of translation.
		return "com.pelviza.xctung.perspectives.configurationPerspective"; //$NON-NLS-1$
	}
}
