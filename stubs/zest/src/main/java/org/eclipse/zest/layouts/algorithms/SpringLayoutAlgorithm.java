/*
 * Stand-in for Zest (graph viewer and layouts), which no package registry serves. Written for
 * this project: only the members its network view calls, drawing on the served draw2d and SWT.
 */
package org.eclipse.zest.layouts.algorithms;

import org.eclipse.zest.layouts.LayoutEntity;

/**
 * Spring layout: connected entities attract, all entities repel each other,
 * and gravity pulls them to the center, for a fixed number of steps.
 */
public class SpringLayoutAlgorithm extends AbstractLayoutAlgorithm {

	// Constants.
	private static final int ITERATIONS = 200;

	// Variables.
	private double springMove = 1.0;
	private double springStrain = 1.0;
	private double springGravitation = 1.0;
	private double springLength = 1.0;

	/**
	 * Creates the algorithm with the given style.
	 * 
	 * @param style The style bits.
	 */
	public SpringLayoutAlgorithm(int style) {
		super(style);
	}

	/**
	 * Sets the factor of each move.
	 * 
	 * @param move The move factor.
	 */
	public void setSpringMove(double move) {
		springMove = move;
	}

	/**
	 * Sets the strength of the springs.
	 * 
	 * @param strain The spring strength factor.
	 */
	public void setSpringStrain(double strain) {
		springStrain = strain;
	}

	/**
	 * Sets the strength of the pull to the center.
	 * 
	 * @param gravitation The gravitation factor.
	 */
	public void setSpringGravitation(double gravitation) {
		springGravitation = gravitation;
	}

	/**
	 * Sets the rest length of the springs.
	 * 
	 * @param length The length factor.
	 */
	public void setSpringLength(double length) {
		springLength = length;
	}

	@Override
	protected void layout(LayoutEntity[] entities, int[][] relationships, double[][] positions, double width,
			double height) {
		int n = entities.length;
		double[] size = maxSize(entities);
		double length = (Math.max(size[0], size[1]) + SPACING * 2) * springLength;
		double centerX = width / 2;
		double centerY = height / 2;
		// Entities on one spot are first spread on a circle, so the forces have a direction.
		for (int i = 0; i < n; i++) {
			if (entities[i].fixed) {
				positions[i][0] += entities[i].width / 2;
				positions[i][1] += entities[i].height / 2;
				continue;
			}
			double angle = 2 * Math.PI * i / n;
			positions[i][0] = centerX + length * Math.cos(angle) + positions[i][0] * 0.001;
			positions[i][1] = centerY + length * Math.sin(angle) + positions[i][1] * 0.001;
		}
		double temperature = length;
		for (int iteration = 0; iteration < ITERATIONS; iteration++) {
			double[][] force = new double[n][2];
			for (int i = 0; i < n; i++) {
				for (int j = i + 1; j < n; j++) {
					double dx = positions[i][0] - positions[j][0];
					double dy = positions[i][1] - positions[j][1];
					double d = Math.max(1, Math.hypot(dx, dy));
					double repulsion = length * length / d;
					force[i][0] += dx / d * repulsion;
					force[i][1] += dy / d * repulsion;
					force[j][0] -= dx / d * repulsion;
					force[j][1] -= dy / d * repulsion;
				}
			}
			for (int[] rel : relationships) {
				double dx = positions[rel[0]][0] - positions[rel[1]][0];
				double dy = positions[rel[0]][1] - positions[rel[1]][1];
				double d = Math.max(1, Math.hypot(dx, dy));
				double attraction = d * d / length * springStrain;
				force[rel[0]][0] -= dx / d * attraction;
				force[rel[0]][1] -= dy / d * attraction;
				force[rel[1]][0] += dx / d * attraction;
				force[rel[1]][1] += dy / d * attraction;
			}
			for (int i = 0; i < n; i++) {
				if (entities[i].fixed)
					continue;
				force[i][0] += (centerX - positions[i][0]) * 0.05 * springGravitation;
				force[i][1] += (centerY - positions[i][1]) * 0.05 * springGravitation;
				double f = Math.max(1e-9, Math.hypot(force[i][0], force[i][1]));
				double move = Math.min(f, temperature) * springMove;
				positions[i][0] += force[i][0] / f * move;
				positions[i][1] += force[i][1] / f * move;
			}
			temperature *= 0.97;
		}
		for (int i = 0; i < n; i++) {
			positions[i][0] -= entities[i].width / 2;
			positions[i][1] -= entities[i].height / 2;
		}
	}
}
