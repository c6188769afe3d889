/*
 * Stand-in for Zest (graph viewer and layouts), which no package registry serves. Written for
 * this project: only the members its network view calls, drawing on the served draw2d and SWT.
 */
package org.eclipse.zest.layouts.constraints;

/**
 * Basic constraint of an entity: whether it keeps its current location.
 */
public class BasicEntityConstraint implements LayoutConstraint {

	/** {@code true} if the layout must leave the entity where it is. */
	public boolean hasPreferredLocation = false;
}
