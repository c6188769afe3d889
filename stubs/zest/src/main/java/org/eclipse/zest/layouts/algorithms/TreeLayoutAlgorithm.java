/*
 * Stand-in for Zest (graph viewer and layouts), which no package registry serves. Written for
 * this project: only the members its network view calls, drawing on the served draw2d and SWT.
 */
package org.eclipse.zest.layouts.algorithms;

import org.eclipse.zest.layouts.LayoutEntity;

/**
 * Tree layout: one row per tree level, from the top down.
 */
public class TreeLayoutAlgorithm extends AbstractLayoutAlgorithm {

	/**
	 * Creates the algorithm with the given style.
	 * 
	 * @param style The style bits.
	 */
	public TreeLayoutAlgorithm(int style) {
		super(style);
	}

	@Override
	protected void layout(LayoutEntity[] entities, int[][] relationships, double[][] positions, double width,
			double height) {
		layoutTree(entities, relationships, positions, width, false);
	}

	/**
	 * Places each tree level in a row (or, horizontally, in a column), the
	 * entities of a level side by side and centered.
	 * 
	 * @param entities The entities.
	 * @param relationships The connections.
	 * @param positions The locations to fill.
	 * @param width The width (or, horizontally, the height) of the area.
	 * @param horizontal {@code true} to grow from left to right.
	 */
	static void layoutTree(LayoutEntity[] entities, int[][] relationships, double[][] positions, double width,
			boolean horizontal) {
		int[] level = levels(entities.length, relationships);
		int levels = 0;
		for (int l : level)
			levels = Math.max(levels, l + 1);
		int[] perLevel = new int[levels];
		for (int l : level)
			perLevel[l]++;
		double[] size = maxSize(entities);
		double along = (horizontal ? size[1] : size[0]) + SPACING;
		double across = (horizontal ? size[0] : size[1]) + SPACING * 2;
		int[] placed = new int[levels];
		for (int i = 0; i < entities.length; i++) {
			int l = level[i];
			double start = Math.max(SPACING, (width - perLevel[l] * along) / 2);
			double a = start + placed[l]++ * along;
			double b = SPACING + l * across;
			positions[i][0] = horizontal ? b : a;
			positions[i][1] = horizontal ? a : b;
		}
	}
}
