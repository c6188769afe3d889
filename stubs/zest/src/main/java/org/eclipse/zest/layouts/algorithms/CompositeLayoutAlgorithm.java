/*
 * Stand-in for Zest (graph viewer and layouts), which no package registry serves. Written for
 * this project: only the members its network view calls, drawing on the served draw2d and SWT.
 */
package org.eclipse.zest.layouts.algorithms;

import org.eclipse.zest.layouts.LayoutAlgorithm;
import org.eclipse.zest.layouts.LayoutEntity;

/**
 * Runs several layout algorithms one after the other.
 */
public class CompositeLayoutAlgorithm implements LayoutAlgorithm {

	// Variables.
	private LayoutAlgorithm[] algorithms;

	/**
	 * Creates the algorithm.
	 * 
	 * @param style The style bits.
	 * @param algorithms The algorithms to run, in order.
	 */
	public CompositeLayoutAlgorithm(int style, LayoutAlgorithm[] algorithms) {
		this.algorithms = algorithms;
	}

	@Override
	public void applyLayout(LayoutEntity[] entities, int[][] relationships, double width, double height) {
		for (LayoutAlgorithm algorithm : algorithms)
			algorithm.applyLayout(entities, relationships, width, height);
	}
}
