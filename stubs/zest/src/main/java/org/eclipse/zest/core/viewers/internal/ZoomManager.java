/*
 * Stand-in for Zest (graph viewer and layouts), which no package registry serves. Written for
 * this project: only the members its network view calls, drawing on the served draw2d and SWT.
 */
package org.eclipse.zest.core.viewers.internal;

import org.eclipse.draw2d.ScalableFigure;

/**
 * Zooms a scalable figure through a list of zoom levels.
 */
public class ZoomManager {

	// Variables.
	private ScalableFigure pane;
	private double[] zoomLevels = {.5, .75, 1.0, 1.5, 2.0};
	private double zoom = 1.0;

	/**
	 * Creates the zoom manager of the given figure.
	 * 
	 * @param pane The figure to zoom.
	 */
	public ZoomManager(ScalableFigure pane) {
		this.pane = pane;
	}

	/**
	 * Sets the zoom levels, in increasing order.
	 * 
	 * @param zoomLevels The zoom levels.
	 */
	public void setZoomLevels(double[] zoomLevels) {
		this.zoomLevels = zoomLevels;
	}

	/**
	 * Returns the current zoom.
	 * 
	 * @return The zoom, 1.0 for the real size.
	 */
	public double getZoom() {
		return zoom;
	}

	/**
	 * Sets the zoom, kept between the lowest and the highest zoom level.
	 * 
	 * @param zoom The new zoom.
	 */
	public void setZoom(double zoom) {
		this.zoom = Math.max(getMinZoom(), Math.min(getMaxZoom(), zoom));
		pane.setScale(this.zoom);
	}

	/**
	 * Returns the factor between the zoom and the zoom shown to the user.
	 * 
	 * @return Always 1.
	 */
	public double getUIMultiplier() {
		return 1.0;
	}

	/**
	 * Returns the highest zoom level.
	 * 
	 * @return The highest zoom level.
	 */
	public double getMaxZoom() {
		return zoomLevels[zoomLevels.length - 1];
	}

	/**
	 * Returns the lowest zoom level.
	 * 
	 * @return The lowest zoom level.
	 */
	public double getMinZoom() {
		return zoomLevels[0];
	}

	/**
	 * Zooms to the next higher zoom level.
	 */
	public void zoomIn() {
		for (double level : zoomLevels) {
			if (level > zoom) {
				setZoom(level);
				return;
			}
		}
	}

	/**
	 * Zooms to the next lower zoom level.
	 */
	public void zoomOut() {
		for (int i = zoomLevels.length - 1; i >= 0; i--) {
			if (zoomLevels[i] < zoom) {
				setZoom(zoomLevels[i]);
				return;
			}
		}
	}
}
