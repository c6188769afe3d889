/*
 * Stand-in for Zest (graph viewer and layouts), which no package registry serves. Written for
 * this project: only the members its network view calls, drawing on the served draw2d and SWT.
 */
package org.eclipse.zest.core.widgets;

import org.eclipse.draw2d.IFigure;

/**
 * A node drawn by a figure that its label provider supplies.
 */
public class CGraphNode extends GraphNode {

	/**
	 * Creates a node drawn by the given figure.
	 * 
	 * @param graph The graph.
	 * @param style The style bits.
	 * @param figure The figure of the node.
	 */
	public CGraphNode(Graph graph, int style, IFigure figure) {
		super(graph, style, figure);
	}

	/**
	 * Returns the figure of the node.
	 * 
	 * @return The node figure.
	 */
	public IFigure getFigure() {
		return getNodeFigure();
	}
}
