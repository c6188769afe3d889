/*
 * Stand-in for Zest (graph viewer and layouts), which no package registry serves. Written for
 * this project: only the members its network view calls, drawing on the served draw2d and SWT.
 */
package org.eclipse.zest.layouts.algorithms;

import org.eclipse.zest.layouts.LayoutEntity;

/**
 * Grid layout: the entities in rows and columns of equal cells.
 */
public class GridLayoutAlgorithm extends AbstractLayoutAlgorithm {

	/**
	 * Creates the algorithm with the given style.
	 * 
	 * @param style The style bits.
	 */
	public GridLayoutAlgorithm(int style) {
		super(style);
	}

	@Override
	protected void layout(LayoutEntity[] entities, int[][] relationships, double[][] positions, double width,
			double height) {
		int columns = (int) Math.ceil(Math.sqrt(entities.length));
		double[] size = maxSize(entities);
		for (int i = 0; i < entities.length; i++) {
			positions[i][0] = SPACING + (i % columns) * (size[0] + SPACING * 2);
			positions[i][1] = SPACING + (i / columns) * (size[1] + SPACING * 2);
		}
	}
}
