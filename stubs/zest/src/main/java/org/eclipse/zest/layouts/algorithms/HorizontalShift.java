/*
 * Stand-in for Zest (graph viewer and layouts), which no package registry serves. Written for
 * this project: only the members its network view calls, drawing on the served draw2d and SWT.
 */
package org.eclipse.zest.layouts.algorithms;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.zest.layouts.LayoutEntity;

/**
 * Moves the entities of each row to the right until none overlaps the
 * previous one.
 */
public class HorizontalShift extends AbstractLayoutAlgorithm {

	/**
	 * Creates the algorithm with the given style.
	 * 
	 * @param style The style bits.
	 */
	public HorizontalShift(int style) {
		super(style);
	}

	@Override
	protected void layout(LayoutEntity[] entities, int[][] relationships, final double[][] positions,
			double width, double height) {
		Integer[] order = new Integer[entities.length];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		Arrays.sort(order, Comparator.comparingDouble((Integer i) -> positions[i][1]).thenComparingDouble(i -> positions[i][0]));
		for (int k = 1; k < order.length; k++) {
			int previous = order[k - 1];
			int current = order[k];
			boolean sameRow = positions[current][1] < positions[previous][1] + entities[previous].height;
			double minX = positions[previous][0] + entities[previous].width + SPACING;
			if (sameRow && positions[current][0] < minX)
				positions[current][0] = minX;
		}
	}
}
