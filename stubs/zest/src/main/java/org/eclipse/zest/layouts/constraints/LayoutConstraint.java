/*
 * Stand-in for Zest (graph viewer and layouts), which no package registry serves. Written for
 * this project: only the members its network view calls, drawing on the served draw2d and SWT.
 */
package org.eclipse.zest.layouts.constraints;

/**
 * A constraint of an entity for the layout algorithms.
 */
public interface LayoutConstraint {
}
