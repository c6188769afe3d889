/*
 * Stand-in for Zest (graph viewer and layouts), which no package registry serves. Written for
 * this project: only the members its network view calls, drawing on the served draw2d and SWT.
 */
package org.eclipse.zest.layouts.algorithms;

import org.eclipse.zest.layouts.LayoutEntity;

/**
 * Tree layout: one column per tree level, from left to right.
 */
public class HorizontalTreeLayoutAlgorithm extends AbstractLayoutAlgorithm {

	/**
	 * Creates the algorithm with the given style.
	 * 
	 * @param style The style bits.
	 */
	public HorizontalTreeLayoutAlgorithm(int style) {
		super(style);
	}

	@Override
	protected void layout(LayoutEntity[] entities, int[][] relationships, double[][] positions, double width,
			double height) {
		TreeLayoutAlgorithm.layoutTree(entities, relationships, positions, height, true);
	}
}
