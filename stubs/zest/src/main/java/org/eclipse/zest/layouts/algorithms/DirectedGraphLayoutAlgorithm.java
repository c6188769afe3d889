/*
 * Stand-in for Zest (graph viewer and layouts), which no package registry serves. Written for
 * this project: only the members its network view calls, drawing on the served draw2d and SWT.
 */
package org.eclipse.zest.layouts.algorithms;

import org.eclipse.zest.layouts.LayoutEntity;

/**
 * Layered layout of a directed graph: each entity one layer below the
 * entity it is first reached from.
 */
public class DirectedGraphLayoutAlgorithm extends AbstractLayoutAlgorithm {

	/**
	 * Creates the algorithm with the given style.
	 * 
	 * @param style The style bits.
	 */
	public DirectedGraphLayoutAlgorithm(int style) {
		super(style);
	}

	@Override
	protected void layout(LayoutEntity[] entities, int[][] relationships, double[][] positions, double width,
			double height) {
		TreeLayoutAlgorithm.layoutTree(entities, relationships, positions, width, false);
	}
}
