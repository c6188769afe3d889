package com.pelviza.xctung.ui.rangetest.models;

import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;

/**
 * Renderer of a range test series: the samples joined by lines, each sample marked by a shape.
 */
public class SamplingXYLineAndShapeRenderer extends XYLineAndShapeRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * Class constructor.
	 */
	public SamplingXYLineAndShapeRenderer() {
		super(true, true);
	}
}
