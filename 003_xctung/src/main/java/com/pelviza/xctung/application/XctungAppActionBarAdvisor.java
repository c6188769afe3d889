/*
 * Supplies the action bar advisor for each workbench window; it creates no actions and leaves the
 * menu bar empty, so the windows show no menus.
 */
package com.pelviza.xctung.application;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * Application Action Bar Advisor of the XCTUng.
 */
public class XctungAppActionBarAdvisor extends ActionBarAdvisor {
	
	public XctungAppActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	/*
	 * @see ActionBarAdvisor#makeActions(IWorkbenchWindow)
	 */
	protected void makeActions(IWorkbenchWindow window) {
	}

	@Override
	protected void fillMenuBar(IMenuManager menuBar) {	
	}
}
