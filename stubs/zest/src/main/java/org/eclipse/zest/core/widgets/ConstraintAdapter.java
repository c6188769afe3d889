/*
 * Stand-in for Zest (graph viewer and layouts), which no package registry serves. Written for
 * this project: only the members its network view calls, drawing on the served draw2d and SWT.
 */
package org.eclipse.zest.core.widgets;

import org.eclipse.zest.layouts.constraints.LayoutConstraint;

/**
 * Fills the layout constraints of the graph nodes before a layout runs.
 */
public interface ConstraintAdapter {

	/**
	 * Fills the given constraint of the given entity.
	 * 
	 * @param entity The graph node.
	 * @param constraint The constraint to fill.
	 */
	void populateConstraint(Object entity, LayoutConstraint constraint);
}
