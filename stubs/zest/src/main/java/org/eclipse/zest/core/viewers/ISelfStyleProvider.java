/*
 * Stand-in for Zest (graph viewer and layouts), which no package registry serves. Written for
 * this project: only the members its network view calls, drawing on the served draw2d and SWT.
 */
package org.eclipse.zest.core.viewers;

import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.core.widgets.GraphNode;

/**
 * Label provider that styles the graph items itself after each refresh.
 */
public interface ISelfStyleProvider {

	/**
	 * Styles the given connection.
	 * 
	 * @param element The connection element.
	 * @param connection The graph connection.
	 */
	void selfStyleConnection(Object element, GraphConnection connection);

	/**
	 * Styles the given node.
	 * 
	 * @param element The node element.
	 * @param node The graph node.
	 */
	void selfStyleNode(Object element, GraphNode node);
}
