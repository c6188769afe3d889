/*
 * Stand-in for Zest (graph viewer and layouts), which no package registry serves. Written for
 * this project: only the members its network view calls, drawing on the served draw2d and SWT.
 */
package org.eclipse.zest.layouts;

/**
 * Style bits of the layout algorithms.
 */
public interface LayoutStyles {

	/** No style. */
	int NONE = 0;
	/** The layout does not resize the nodes (it never does here). */
	int NO_LAYOUT_NODE_RESIZING = 1;
	/** The layout keeps the nodes inside the layout area. */
	int ENFORCE_BOUNDS = 2;
}
