package com.pelviza.xctung.application;

import com.pelviza.xctung.uicomponents.customization.ApplicationCustomization;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * WorkbenchWindowAdvisor for the XCTUng application.
 */
public class XctungAppWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor implements ApplicationCustomization {

	//Constants.
	private static final String windowTitle = APPLICATION_NAME;
	
	/**
	 * Minimum shell size; the initial size must not be smaller, e.g. 1024x768 against 800x600.
	 */
	public static final int MINIMUM_SIZE_HEIGHT = 600;
	public static final int MINIMUM_SIZE_WIDTH = 800;
	public static final int SIZE_HEIGHT = 768;
	public static final int SIZE_WIDTH = 1024;
	
	public XctungAppWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}
	
	/**
	 * @see WorkbenchWindowAdvisor#createActionBarAdvisor(IActionBarConfigurer)
	 */
	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
		return new XctungAppActionBarAdvisor(configurer);
	}

	/**
	 * @see WorkbenchWindowAdvisor#preWindowOpen()
	 */
	public void preWindowOpen() {	
		
		// Get the workbench window configurer.
		IWorkbenchWindowConfigurer windowConfigurer = getWindowConfigurer();
		
		// Get the shell.
		Shell currentShell = getWindowConfigurer().getWindow().getShell();
		
		// Set the minimum and initial sizes of the application.
		currentShell.setMinimumSize(MINIMUM_SIZE_WIDTH, MINIMUM_SIZE_HEIGHT);
		// Set in preWindowOpen, before the shell is shown, so the window opens at 1024x768.
		windowConfigurer.setInitialSize(new Point(SIZE_WIDTH, SIZE_HEIGHT));
		
		// Define whether or not to show the coolbar, perspective bar or progress indicator.
		windowConfigurer.setShowCoolBar(true);
		// The perspective bar is hidden, so it offers no perspective switching; the coolbar and
		// progress indicator stay visible.
		windowConfigurer.setShowPerspectiveBar(false);
		windowConfigurer.setShowProgressIndicator(true);
		
		// Set the application title.
		windowConfigurer.setTitle(windowTitle);
	}	
}
