/*
 * Entry point of the Eclipse application. start creates the SWT display and runs the workbench
 * with XctungAppWorkbenchAdvisor until it closes. A restart request is mapped to EXIT_RESTART and
 * any other outcome to EXIT_OK. However the run ends, the display is disposed and the instance
 * location is released. stop closes a running workbench through syncExec, so the close runs on the
 * display's thread.
 */
package com.pelviza.xctung.application;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * Main XCTUng application.
 */
public class XctungApplication implements IApplication {
	
	/**
	 * @see IApplication#start(IApplicationContext)
	 */
	public Object start(IApplicationContext context) {
		Display display = PlatformUI.createDisplay();
		try {
			// Blocks until the workbench shuts down.
			int returnCode = PlatformUI.createAndRunWorkbench(display, new XctungAppWorkbenchAdvisor());
			if(returnCode == PlatformUI.RETURN_RESTART) {
				return IApplication.EXIT_RESTART;
			}
			return IApplication.EXIT_OK;
		} finally { // Dispose the Display.
			if(display != null) 
				display.dispose();
			// Release the resources of the instance location.
			final Location instanceLoc = Platform.getInstanceLocation();
			if(instanceLoc != null)
				instanceLoc.release();
		}
	}
	
	/**
	 * @see IApplication#stop()
	 */
	public void stop() {
		if(!PlatformUI.isWorkbenchRunning()) 
			return;
		final IWorkbench workbench = PlatformUI.getWorkbench();
		if(workbench == null)
			return;
		final Display display = workbench.getDisplay();
		display.syncExec(
				new Runnable() {
					public void run() {
						if(!display.isDisposed())
							workbench.close();
					}
				});
	}
}
