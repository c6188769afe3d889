/*
 * Stand-in for Zest (graph viewer and layouts), which no package registry serves. Written for
 * this project: only the members its network view calls, drawing on the served draw2d and SWT.
 */
package org.eclipse.zest.layouts.algorithms;

import org.eclipse.zest.layouts.LayoutEntity;

/**
 * Radial layout: the first entity in the center and each tree level on a
 * circle around it.
 */
public class RadialLayoutAlgorithm extends AbstractLayoutAlgorithm {

	/**
	 * Creates the algorithm with the given style.
	 * 
	 * @param style The style bits.
	 */
	public RadialLayoutAlgorithm(int style) {
		super(style);
	}

	@Override
	protected void layout(LayoutEntity[] entities, int[][] relationships, double[][] positions, double width,
			double height) {
		int[] level = levels(entities.length, relationships);
		int levels = 0;
		for (int l : level)
			levels = Math.max(levels, l + 1);
		int[] perLevel = new int[levels];
		for (int l : level)
			perLevel[l]++;
		double[] size = maxSize(entities);
		double step = Math.max(size[0], size[1]) + SPACING * 2;
		// A level with many nodes gets a circle wide enough to hold them side by side.
		double[] radius = new double[levels];
		for (int l = 1; l < levels; l++)
			radius[l] = Math.max(radius[l - 1] + step, perLevel[l] * step / (2 * Math.PI));
		double outer = levels > 0 ? radius[levels - 1] : 0;
		double centerX = Math.max(width / 2, outer + size[0]);
		double centerY = Math.max(height / 2, outer + size[1]);
		int[] placed = new int[levels];
		for (int i = 0; i < entities.length; i++) {
			int l = level[i];
			double angle = 2 * Math.PI * placed[l]++ / Math.max(1, perLevel[l]);
			positions[i][0] = centerX + radius[l] * Math.cos(angle) - entities[i].width / 2;
			positions[i][1] = centerY + radius[l] * Math.sin(angle) - entities[i].height / 2;
		}
	}
}
