/*
 * Stand-in for Zest (graph viewer and layouts), which no package registry serves. Written for
 * this project: only the members its network view calls, drawing on the served draw2d and SWT.
 */
package org.eclipse.zest.core.viewers;

/**
 * A connection between two elements of a graph viewer that has no model
 * object of its own.
 */
public final class EntityConnectionData {

	/** The source element. */
	public final Object source;
	/** The destination element. */
	public final Object dest;

	/**
	 * Creates the data of a connection.
	 * 
	 * @param source The source element.
	 * @param dest The destination element.
	 */
	public EntityConnectionData(Object source, Object dest) {
		this.source = source;
		this.dest = dest;
	}
}
