/*
 * Stand-in for Zest (graph viewer and layouts), which no package registry serves. Written for
 * this project: only the members its network view calls, drawing on the served draw2d and SWT.
 */
package org.eclipse.zest.core.widgets.internal;

import org.eclipse.draw2d.PolylineConnection;

/**
 * Figure of a graph connection: a straight line between the two node figures.
 */
public class PolylineArcConnection extends PolylineConnection {
}
