/*
 * Stand-in for Zest (graph viewer and layouts), which no package registry serves. Written for
 * this project: only the members its network view calls, drawing on the served draw2d and SWT.
 */
package org.eclipse.zest.core.viewers;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * Content provider of a graph viewer whose connections are model objects.
 */
public interface IGraphEntityRelationshipContentProvider extends IStructuredContentProvider {

	/**
	 * Returns the connections from the given source to the given destination.
	 * 
	 * @param source The source element.
	 * @param dest The destination element.
	 * 
	 * @return The connection objects, {@code null} if there are none.
	 */
	Object[] getRelationships(Object source, Object dest);
}
