/*
 * Stand-in for Zest (graph viewer and layouts), which no package registry serves. Written for
 * this project: only the members its network view calls, drawing on the served draw2d and SWT.
 */
package org.eclipse.zest.layouts;

/**
 * A node as the layout algorithms see it: its bounds, which they change, and
 * whether it must stay where it is.
 */
public class LayoutEntity {

	/** Location and size of the node. */
	public double x, y, width, height;
	/** {@code true} if the node keeps its location. */
	public boolean fixed;

	/**
	 * Creates a layout entity.
	 * 
	 * @param x The x coordinate.
	 * @param y The y coordinate.
	 * @param width The width.
	 * @param height The height.
	 * @param fixed {@code true} if the node keeps its location.
	 */
	public LayoutEntity(double x, double y, double width, double height, boolean fixed) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.fixed = fixed;
	}
}
