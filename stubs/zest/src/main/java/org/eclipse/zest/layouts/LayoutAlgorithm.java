/*
 * Stand-in for Zest (graph viewer and layouts), which no package registry serves. Written for
 * this project: only the members its network view calls, drawing on the served draw2d and SWT.
 */
package org.eclipse.zest.layouts;

/**
 * An algorithm that places the nodes of a graph.
 */
public interface LayoutAlgorithm {

	/**
	 * Places the given entities inside the given area. Entities marked fixed
	 * keep their location.
	 * 
	 * @param entities The nodes; their locations are changed.
	 * @param relationships The connections, as pairs of entity indexes (source, destination).
	 * @param width The width of the layout area.
	 * @param height The height of the layout area.
	 */
	void applyLayout(LayoutEntity[] entities, int[][] relationships, double width, double height);
}
