/*
 * Stand-in for Zest (graph viewer and layouts), which no package registry serves. Written for
 * this project: only the members its network view calls, drawing on the served draw2d and SWT.
 */
package org.eclipse.zest.layouts.algorithms;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.zest.layouts.LayoutAlgorithm;
import org.eclipse.zest.layouts.LayoutEntity;
import org.eclipse.zest.layouts.LayoutStyles;

/**
 * Base of the layout algorithms: the style bits, the tree levels of a graph
 * and the moving of the entities that are not fixed.
 */
public abstract class AbstractLayoutAlgorithm implements LayoutAlgorithm {

	/** Space between two nodes. */
	protected static final double SPACING = 30;

	// Variables.
	protected int style;

	/**
	 * Creates the algorithm with the given style.
	 * 
	 * @param style The style bits, see {@link LayoutStyles}.
	 */
	protected AbstractLayoutAlgorithm(int style) {
		this.style = style;
	}

	@Override
	public void applyLayout(LayoutEntity[] entities, int[][] relationships, double width, double height) {
		if (entities.length == 0)
			return;
		double[][] positions = new double[entities.length][];
		for (int i = 0; i < entities.length; i++)
			positions[i] = new double[] {entities[i].x, entities[i].y};
		layout(entities, relationships, positions, width, height);
		for (int i = 0; i < entities.length; i++) {
			if (entities[i].fixed)
				continue;
			double x = positions[i][0];
			double y = positions[i][1];
			if ((style & LayoutStyles.ENFORCE_BOUNDS) != 0) {
				x = Math.max(0, Math.min(x, width - entities[i].width));
				y = Math.max(0, Math.min(y, height - entities[i].height));
			}
			entities[i].x = x;
			entities[i].y = y;
		}
	}

	/**
	 * Computes the new locations of the entities.
	 * 
	 * @param entities The entities.
	 * @param relationships The connections as pairs of entity indexes.
	 * @param positions The current locations, to be replaced by the new ones.
	 * @param width The width of the layout area.
	 * @param height The height of the layout area.
	 */
	protected abstract void layout(LayoutEntity[] entities, int[][] relationships, double[][] positions,
			double width, double height);

	/**
	 * Returns the tree level of each entity: breadth-first from the first
	 * entity over the connections in both directions; each part not reached
	 * starts again at level 0 from its first entity.
	 * 
	 * @param count The number of entities.
	 * @param relationships The connections as pairs of entity indexes.
	 * 
	 * @return The level of each entity.
	 */
	protected static int[] levels(int count, int[][] relationships) {
		List<List<Integer>> neighbors = new ArrayList<List<Integer>>(count);
		for (int i = 0; i < count; i++)
			neighbors.add(new ArrayList<Integer>());
		for (int[] rel : relationships) {
			neighbors.get(rel[0]).add(rel[1]);
			neighbors.get(rel[1]).add(rel[0]);
		}
		int[] level = new int[count];
		Arrays.fill(level, -1);
		for (int root = 0; root < count; root++) {
			if (level[root] != -1)
				continue;
			level[root] = 0;
			ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
			queue.add(root);
			while (!queue.isEmpty()) {
				int current = queue.poll();
				for (int next : neighbors.get(current)) {
					if (level[next] == -1) {
						level[next] = level[current] + 1;
						queue.add(next);
					}
				}
			}
		}
		return level;
	}

	/**
	 * Returns the largest width and height of the entities.
	 * 
	 * @param entities The entities.
	 * 
	 * @return The largest width and the largest height.
	 */
	protected static double[] maxSize(LayoutEntity[] entities) {
		double[] size = new double[2];
		for (LayoutEntity entity : entities) {
			size[0] = Math.max(size[0], entity.width);
			size[1] = Math.max(size[1], entity.height);
		}
		return size;
	}
}
