package com.pelviza.xctung.ui.rangetest.models;

import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.Ellipse2D;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;

/**
 * Colours, fonts and strokes of the range test chart.
 */
public final class RangeTestChartTheme {

	// Constants.
	private static final BasicStroke SERIES_STROKE = new BasicStroke(1.5f);

	private RangeTestChartTheme() {
	}

	/**
	 * Applies the theme to the whole chart.
	 * 
	 * @param chart The range test chart.
	 */
	public static void setChartTheme(JFreeChart chart) {
		chart.setBackgroundPaint(Color.WHITE);
		chart.getPlot().setBackgroundPaint(Color.WHITE);
		if (chart.getTitle() != null)
			chart.getTitle().setFont(FontsPalette.FONT_10_BOLD.getAWTFont());
	}

	/**
	 * Applies the theme to a value axis.
	 * 
	 * @param axis The axis.
	 * @param darkTheme {@code true} for dark labels on a light chart, {@code false} for grey ones.
	 */
	public static void setYAxisTheme(NumberAxis axis, boolean darkTheme) {
		Color color = darkTheme ? Color.BLACK : ColorsPalette.COLOR_VERY_DARK_GRAY.getAWTColor();
		axis.setLabelFont(FontsPalette.FONT_STANDARD.getAWTFont());
		axis.setTickLabelFont(FontsPalette.FONT_STANDARD.getAWTFont());
		axis.setLabelPaint(color);
		axis.setTickLabelPaint(color);
		axis.setAxisLinePaint(color);
		axis.setAutoRangeIncludesZero(false);
	}

	/**
	 * Shows the series of the given data with its colour.
	 * 
	 * @param renderer The renderer of the series.
	 * @param data The data series.
	 */
	public static void setSeriesTheme(XYLineAndShapeRenderer renderer, DataSeries data) {
		Color color = data.getColor() == null ? Color.BLACK
				: new Color(data.getColor().getRed(), data.getColor().getGreen(), data.getColor().getBlue());
		renderer.setSeriesPaint(0, color);
		renderer.setSeriesStroke(0, SERIES_STROKE);
		renderer.setSeriesShape(0, new Ellipse2D.Double(-2, -2, 4, 4));
		renderer.setSeriesLinesVisible(0, true);
		renderer.setSeriesShapesVisible(0, true);
	}

	/**
	 * Hides the series of the given data.
	 * 
	 * @param renderer The renderer of the series.
	 * @param data The data series.
	 */
	public static void setSeriesNullTheme(XYLineAndShapeRenderer renderer, DataSeries data) {
		renderer.setSeriesLinesVisible(0, false);
		renderer.setSeriesShapesVisible(0, false);
	}
}
