/*
 * Stand-in for Zest (graph viewer and layouts), which no package registry serves. Written for
 * this project: only the members its network view calls, drawing on the served draw2d and SWT.
 */
package org.eclipse.zest.core.viewers;

/**
 * A part that holds a zoomable viewer.
 */
public interface IZoomableWorkbenchPart {

	/**
	 * Returns the zoomable viewer of the part.
	 * 
	 * @return The zoomable viewer.
	 */
	AbstractZoomableViewer getZoomableViewer();
}
