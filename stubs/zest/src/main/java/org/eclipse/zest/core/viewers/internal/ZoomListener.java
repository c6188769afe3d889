/*
 * Stand-in for Zest (graph viewer and layouts), which no package registry serves. Written for
 * this project: only the members its network view calls, drawing on the served draw2d and SWT.
 */
package org.eclipse.zest.core.viewers.internal;

/**
 * Listener of zoom changes.
 */
public interface ZoomListener {

	/**
	 * Notifies a new zoom.
	 * 
	 * @param zoom The new zoom.
	 */
	void zoomChanged(double zoom);
}
