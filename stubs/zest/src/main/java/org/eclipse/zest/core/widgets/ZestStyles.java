/*
 * Stand-in for Zest (graph viewer and layouts), which no package registry serves. Written for
 * this project: only the members its network view calls, drawing on the served draw2d and SWT.
 */
package org.eclipse.zest.core.widgets;

/**
 * Style bits of graph connections.
 */
public final class ZestStyles {

	/** Solid line. */
	public static final int CONNECTIONS_SOLID = 1;
	/** Dashed line. */
	public static final int CONNECTIONS_DASH = 2;
	/** Dotted line. */
	public static final int CONNECTIONS_DOT = 4;
	/** Dash-dot line. */
	public static final int CONNECTIONS_DASH_DOT = 8;
	/** Arrow at the destination end. */
	public static final int CONNECTIONS_DIRECTED = 16;

	private ZestStyles() {
	}
}
