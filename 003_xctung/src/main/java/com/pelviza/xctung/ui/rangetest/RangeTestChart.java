/*
 * Shows time series in a JFreeChart inside an SWT panel, with a chart on top, a horizontal slider
 * for scrolling through time, and a row of checkboxes acting as a legend. Series are kept in
 * seriesMap by name and each is bound to a dataset slot: slots 0 and up use the RSSI axis, and
 * slot 99 uses the percentage axis on the right. Every add or remove recomputes the slider through
 * updateXAxis and then rebuilds the legend. The slider selection, interval and visibleTime
 * together set the time window that updateDomainRange applies. updateXAxis and checkScrollToEnd do
 * their work through syncExec on the plugin display, while the other methods touch widgets
 * directly and need the UI thread.
 */
package com.pelviza.xctung.ui.rangetest;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.ui.rangetest.models.DataSeries;
import com.pelviza.xctung.ui.rangetest.models.RangeTestChartTheme;
import com.pelviza.xctung.ui.rangetest.models.SamplingXYLineAndShapeRenderer;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Slider;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.Range;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.experimental.chart.swt.ChartComposite;
import org.jfree.ui.RectangleEdge;

public class RangeTestChart{

	public static final String AXIS_RSSI_NAME = "RSSI [dBm]";

	public static final String AXIS_PERCENTAGE_NAME = "Success [%]";

	Composite mainComposite;

	Composite parentComposite;

	private String title;

	JFreeChart chart;

	ChartComposite chartComposite;

	private Composite legendComposite;

	Slider scrollBar;

	Button lockScrollButton;

	/**
	 * Keyed by series name and holding the plotted DataSeries. It is used to refuse duplicate
	 * names, to find free dataset slots and to find the lowest and highest sample times.
	 */
	HashMap seriesMap = new HashMap();

	/**
	 * Milliseconds the time window moves per slider step. updateXAxis divides by it, so it must be
	 * nonzero once visibleTime is nonzero and series exist.
	 */
	int interval;

	/**
	 * Non-percentage series take slots 0 to maxSeries-1, so with 2 a third such series is refused.
	 */
	private int maxSeries = 2;

	/**
	 * Width of the visible time window in milliseconds. Zero switches the axis to plain auto range
	 * and hides the slider.
	 */
	int visibleTime;

	private boolean darkTheme;

	// If true the scrollbar is not moved as new data is added
	boolean scrollLocked = false;

	/**
	 * Runs on each resize of the chart composite and wakes any thread waiting on the plot's
	 * monitor.
	 */
	private Listener plotListener = new Listener() {

		@Override
		public void handleEvent(Event event) {
			if (chart == null) {
				return;
			}

			XYPlot plot = chart.getXYPlot();

			// notifyAll needs the plot's monitor to be held, otherwise it throws
			// IllegalMonitorStateException.
			synchronized (plot) {
				plot.notifyAll();
			}

		}

	};

	private ControlAdapter resizeListener = new ControlAdapter() {
		@Override
		public void controlResized(ControlEvent e) {
			super.controlResized(e);

		}
	};

	/**
	 * Moving the slider redraws the window from the new selection.
	 */
	private SelectionAdapter scrollListener = new SelectionAdapter() {
		public void widgetSelected(SelectionEvent e) {
			updateDomainRange();
		}

	};

	/**
	 * Adds the chart, then the slider, then the legend row to mainComposite, and that order sets
	 * their vertical placement in the one-column grid. The slider starts hidden with maximum 0
	 * until updateXAxis finds more data than visibleTime.
	 */
	public RangeTestChart(Composite parent, int style, String title, int interval, int visibleTime, boolean darkTheme) {
		this.parentComposite = parent;
		this.interval = interval;
		this.visibleTime = visibleTime;
		this.title = title;
		this.darkTheme = darkTheme;

		mainComposite = new Composite(parent, SWT.NONE);
		GridLayout gl_mainComposite = new GridLayout(1, false);
		gl_mainComposite.marginRight = 8;
		mainComposite.setLayout(gl_mainComposite);
		mainComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		mainComposite.addControlListener(resizeListener);
		mainComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());

		// Create plot
		String xLabel = "";

		String yLabel = AXIS_RSSI_NAME;

		// create X axis
		ValueAxis xAxis = new DateAxis(xLabel);
		xAxis.setLowerMargin(0.02);
		xAxis.setUpperMargin(0.02);
		xAxis.setLabelFont(FontsPalette.FONT_STANDARD.getAWTFont());
		xAxis.setTickLabelFont(FontsPalette.FONT_STANDARD.getAWTFont());

		// create Y axis
		NumberAxis yAxis = new NumberAxis(yLabel);
		RangeTestChartTheme.setYAxisTheme(yAxis, darkTheme);

		// Create Plot
		XYPlot plot = new XYPlot(null, xAxis, yAxis, null);
		plot.setOutlineVisible(false);
		plot.setDomainGridlinesVisible(true);
		plot.setDomainGridlinePaint(Color.black);
		plot.setRangeGridlinesVisible(true);
		plot.setRangeGridlinePaint(Color.black);

		// Index 99 is the slot that every percentage-related call in this class uses for this axis
		// and its dataset.
		NumberAxis yAxisSecond = new NumberAxis(AXIS_PERCENTAGE_NAME);

		RangeTestChartTheme.setYAxisTheme(yAxisSecond, darkTheme);
		yAxisSecond.setLabelAngle(Math.PI);
		plot.setRangeAxis(99, yAxisSecond);
		plot.setRangeAxisLocation(99, AxisLocation.BOTTOM_OR_RIGHT);

		// false asks JFreeChart for no default legend, and the LegendTitle added below takes its
		// place.
		chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, false);

		XYPlot mainPlot = chart.getXYPlot();
		mainPlot.setDomainPannable(true);
		mainPlot.setRangePannable(true);

		ValueAxis domainAxis = mainPlot.getDomainAxis();
		// A fixed auto range keeps only the last visibleTime milliseconds in view until
		// updateDomainRange sets an explicit range.
		domainAxis.setAutoRange(true);
		domainAxis.setFixedAutoRange(visibleTime);

		// Create legend
		LegendTitle legend = new LegendTitle(mainPlot);
		legend.setPosition(RectangleEdge.RIGHT);
		chart.addSubtitle(legend);
		legend.setBorder(1.0, 1.0, 1.0, 1.0);
		legend.setVisible(true);

		RangeTestChartTheme.setChartTheme(chart);

		// Plot into panel

		chartComposite = new ChartComposite(mainComposite, SWT.NONE, chart, 0,
				0, 1, 1, 2000, 2000, false, false, true, false, false, true);
		chartComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Zooming is off, while panning stays enabled on the plot above.
		chartComposite.setDomainZoomable(false);
		chartComposite.setRangeZoomable(false);
		chartComposite.addListener(SWT.Resize, plotListener);

		scrollBar = new Slider(mainComposite, SWT.HORIZONTAL);

		scrollBar.setIncrement(1);
		scrollBar.setPageIncrement(1);
		scrollBar.setMinimum(0);
		scrollBar.setMaximum(0);

		scrollBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		scrollBar.setVisible(false);
		scrollBar.addSelectionListener(scrollListener);

		legendComposite = new Composite(mainComposite, SWT.NONE);
		legendComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		legendComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		legendComposite.setBackgroundMode(SWT.INHERIT_FORCE);

	}

	/**
	 * A series named "Percentage" always goes to slot 99. Any other series takes the lowest slot
	 * in 0 to maxSeries-1 held by no mapped series. For example, with slots 0 and 1 taken,
	 * indexToAdd stays -1 and addSeries returns false.
	 */
	public boolean addDataSeriesToChart(DataSeries data) {
		if (data.getName().equals("Percentage")) {
			return addSeries(data, 99);
		} else {
			int indexToAdd = -1;
			for (int i = 0; i < maxSeries; i++) {
				boolean indexTaken = false;
				for (DataSeries series : (Collection<DataSeries>) seriesMap.values()) {
					if (series.getIndex() == i) {
						indexTaken = true;
					}
				}
				if (!indexTaken) {
					indexToAdd = i;
					break;
				}
			}
			return addSeries(data, indexToAdd);
		}
	}

	/**
	 * Returns false and changes nothing for a null map, a duplicate name or slot -1. Otherwise it
	 * binds the data to the slot, maps it to an axis, gives it a renderer, records it, and
	 * refreshes the slider and legend.
	 */
	private boolean addSeries(DataSeries data, int indexToAdd) {
		if (seriesMap == null) {
			return false;
		}
		if (seriesMap.containsKey(data.getName())) {
			return false;
		}

		if (indexToAdd == -1) {
			// Chart has too many series
			return false;
		}

		TimeSeriesCollection timeDataSeries = new TimeSeriesCollection(data.getDataseet());

		XYPlot plot = chart.getXYPlot();

		// Add data series to chart
		plot.setDataset(indexToAdd, timeDataSeries);

		// Set plot
		if (data.getName().equals("Percentage")) {
			// Only the percentage series is drawn against the right-hand axis, and all others use
			// the RSSI axis at 0.
			plot.mapDatasetToRangeAxis(indexToAdd, 99);
		} else {
			plot.mapDatasetToRangeAxis(indexToAdd, 0);
		}

		data.setVisible(true);

		SamplingXYLineAndShapeRenderer renderer = new SamplingXYLineAndShapeRenderer();
		RangeTestChartTheme.setSeriesTheme(renderer, data);
		plot.setRenderer(indexToAdd, renderer);

		// Add series to map
		seriesMap.put(data.getName(), data);
		// The stored index is what removal, the legend order and the checkbox renderer swaps read
		// later.
		data.setIndex(indexToAdd);
		updateXAxis();
		rebuildLegend();

		return true;

	}

	/**
	 * Names not in the map are ignored. Clearing the dataset at the series' slot removes its line,
	 * and dropping it from the map frees that slot for the next add.
	 */
	public void removeDataSeriesFromChart(DataSeries series) {
		if (!seriesMap.containsKey(series.getName())) {
			return;
		}

		XYPlot plot = chart.getXYPlot();

		// Remove series from chart
		plot.setDataset(series.getIndex(), null);
		// 9999 matches no slot used in this class.
		series.setIndex(9999);

		seriesMap.remove(series.getName());
		updateXAxis();
		rebuildLegend();

	}

	/**
	 * Adds or removes the lock button according to the current scroll bar state. Updates legend with the current series
	 */
	private void rebuildLegend() {

		// Disposes every child, including the old lock button, so each rebuild starts from an
		// empty row.
		for (Control widget : legendComposite.getChildren()) {
			widget.dispose();
		}
		// for the lock button
		GridLayout gl_legendComposite = new GridLayout(seriesMap.size() + 1, false);
		gl_legendComposite.marginLeft = 20;
		legendComposite.setLayout(gl_legendComposite);

		ArrayList list = new ArrayList(seriesMap.values());

		// Orders entries by slot, so with slots 0, 1 and 99 the percentage entry comes last. The
		// indices are small, so subtracting them cannot overflow.
		Collections.sort(list, new Comparator<DataSeries>() {
			@Override
			public int compare(DataSeries o1, DataSeries o2) {
				return o1.getIndex() - o2.getIndex();
			}
		});

		// Write legend
		for (DataSeries series : (ArrayList<DataSeries>) list) {
			addLegendEntry(series);
		}

		// Added last so that the extra grid column holds it at the end of the row.
		addLockButton();

		legendComposite.layout();
		mainComposite.layout(true);
	}

	/**
	 * Each entry is a colour swatch plus a checkbox named after the series. Unchecking swaps in a
	 * renderer themed by setSeriesNullTheme but keeps the dataset, and checking restores the
	 * normal theme. For the percentage series it also hides or shows axis 99.
	 */
	private void addLegendEntry(DataSeries data) {
		Composite composite = new Composite(legendComposite, SWT.NONE);
		GridLayout gl_composite = new GridLayout(2, false);
		gl_composite.marginWidth = 0;
		gl_composite.marginHeight = 0;
		composite.setLayout(gl_composite);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		// Legend color text
		Composite cmpColor = new Composite(composite, SWT.NONE);
		GridData cmpColorGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		cmpColorGridData.heightHint = 10;
		cmpColorGridData.widthHint = 20;
		cmpColor.setLayoutData(cmpColorGridData);
		cmpColor.setBackground(data.getColor());

		// Legend checkbox
		final Button cmdVisible = new Button(composite, SWT.CHECK);
		cmdVisible.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		cmdVisible.setText(data.getName());
		cmdVisible.setSelection(data.isVisible());
		cmdVisible.setData(data);
		cmdVisible.setFont(FontsPalette.FONT_STANDARD.getFont());
		// Listener
		cmdVisible.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// The series is read from the widget data and its slot from getIndex at click
				// time.
				DataSeries data = (DataSeries) event.widget.getData();
				XYPlot plot = chart.getXYPlot();

				if (((Button) event.widget).getSelection()) {
					// button is checked
					SamplingXYLineAndShapeRenderer renderer = new SamplingXYLineAndShapeRenderer();
					RangeTestChartTheme.setSeriesTheme(renderer, data);
					plot.setRenderer(data.getIndex(), renderer);
					data.setVisible(true);

					if (data.getName().equals("Percentage")) {
						plot.getRangeAxis(99).setVisible(true);
					}
				} else {
					// button is unchecked
					SamplingXYLineAndShapeRenderer renderer = new SamplingXYLineAndShapeRenderer();
					RangeTestChartTheme.setSeriesNullTheme(renderer, data);
					plot.setRenderer(data.getIndex(), renderer);
					data.setVisible(false);
					if (data.getName().equals("Percentage")) {
						plot.getRangeAxis(99).setVisible(false);

					}
				}
			}
		});
	}

	/**
	 * The button is recreated on every rebuild, so its checked state is restored from
	 * scrollLocked. It is shown only while the slider is visible, since locking matters only then.
	 */
	private void addLockButton() {
		lockScrollButton = new Button(legendComposite, SWT.CHECK);
		lockScrollButton.setText("Lock scroll");
		lockScrollButton.setLayoutData(new GridData(SWT.END, SWT.FILL, true, false));
		lockScrollButton.setSelection(scrollLocked);
		lockScrollButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		if (scrollBar != null && scrollBar.isVisible()) {
			lockScrollButton.setVisible(true);
		} else {
			lockScrollButton.setVisible(false);
		}
		// Listener
		lockScrollButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				scrollLocked = lockScrollButton.getSelection();

			}
		});
	}

	public JFreeChart getChart() {
		return chart;
	}

	public Composite getMainComposite() {
		return mainComposite;
	}

	public Composite getParentComposite() {
		return parentComposite;
	}

	/**
	 * After this, chart is null, so showLegend, setChartTitle and updateDomainRange must not be
	 * called. Disposing mainComposite also disposes the chart and legend widgets.
	 */
	public void dispose() {
		// Listeners
		resizeListener = null;
		scrollListener = null;
		plotListener = null;
		chart = null;

		// Components
		scrollBar.dispose();
		mainComposite.dispose();
	}

	public void refresh() {
		layoutRecursively(mainComposite);
	}

	public void showLegend(boolean visible) {
		chart.getLegend().setVisible(visible);
	}

	/**
	 * Returns at once if the chart widget is gone. Otherwise it sets the slider range on the
	 * display thread and then shows or hides the slider and the lock button to match.
	 */
	public void updateXAxis() {

		if (chartComposite.isDisposed()) {
			return;
		}

		XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				// After dispose, chart is null, so only the parent is laid out again.
				if (chart == null || chart.getXYPlot() == null) {
					layoutRecursively(parentComposite);
					return;
				}

				XYPlot plot = chart.getXYPlot();
				if (visibleTime != 0) {
					plot.getDomainAxis().setFixedAutoRange(visibleTime);
					// Update scroll bar
					if (!seriesMap.isEmpty()) {
						long highestSample = 0;
						// Determine highest sample
						for (DataSeries series : (Collection<DataSeries>) seriesMap.values()) {
							if (highestSample == 0) {
								highestSample = series.getHighestMillisecond();
								continue;
							}
							if (series.getHighestMillisecond() > highestSample) {
								highestSample = series.getHighestMillisecond();
							}
						}

						// The number of steps past the first window is (span - visibleTime) /
						// interval, with the difference cast to int before dividing. For example,
						// a span of 60000, visibleTime of 30000 and interval of 1000 give 30.
						int maximum = (int) ((highestSample - lowestMillisecond()) - visibleTime) / interval;

						if (maximum <= 0) {
							maximum = 0;
							scrollBar.setVisible(false);
						} else {
							scrollBar.setVisible(true);
						}
						// An SWT slider's selection reaches at most maximum minus thumb, so adding
						// the thumb lets the selection run from 0 to maximum.
						scrollBar.setMaximum(maximum + scrollBar.getThumb());
					}
				} else {
					plot.getDomainAxis().setFixedAutoRange(0);
					plot.getDomainAxis().setAutoRange(true);
					if (!scrollBar.isDisposed()) {
						scrollBar.setVisible(false);
					}
				}
				// Keeps the slider directly under the chart in the grid order.
				scrollBar.moveBelow(chartComposite);
				if (scrollBar.isVisible()) {
					// Reapplies the window for the current selection against the new lowest time.
					updateDomainRange();
					if (lockScrollButton != null && !lockScrollButton.isDisposed()) {
						lockScrollButton.setVisible(true);
					}

				} else {
					if (lockScrollButton != null && !lockScrollButton.isDisposed()) {
						lockScrollButton.setVisible(false);
					}
				}

				layoutRecursively(mainComposite);

				layoutRecursively(parentComposite);
			}
		});

	}



	/**
	 * Sets the scroll position to the last part of the data, if scroll has not been locked by the user
	 */
	public void checkScrollToEnd() {
		// Only moves the slider when it is visible, has room to scroll and the user has not locked
		// it. Otherwise it turns auto range back on so the fixed-width window follows new data.
		XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				if (scrollBar.isDisposed()) {
					return;
				}
				if (scrollBar.isVisible() && scrollBar.getMaximum() > 0) {
					if (!scrollLocked) {
						scrollBar.setSelection(scrollBar.getMaximum());
						updateDomainRange();
					}
				} else {
					XYPlot plot = chart.getXYPlot();
					plot.getDomainAxis().setAutoRange(true);
				}
			}
		});
	}

	/**
	 * Sets the scroll location to its maximum, forcing the most recent data points to be visible
	 */
	public void setScrollToMaximum() {
		// Ignores the lock setting, and because it calls widgets directly it must run on the UI
		// thread.
		scrollBar.setSelection(scrollBar.getMaximum());
		updateDomainRange();
	}

	/**
	 * Resets the scroll bar maximum to zero
	 */
	public void resetScroll() {
		// Leaves the selection and the slider's visibility as they are, and the next updateXAxis
		// sets the maximum again.
		scrollBar.setMaximum(0);
	}

	public Composite getChartComposite() {
		return chartComposite;
	}

	public void setChartTitle(String title) {
		chart.setTitle(title);

	}

	/**
	 * Gets the lowest millisecond value of all plotted series.
	 */
	final long lowestMillisecond() {
		long lowestSample = 0;

		if (seriesMap.isEmpty()) {
			return 0;
		}

		for (DataSeries series : (Collection<DataSeries>) seriesMap.values()) {
			if (lowestSample == 0) {
				lowestSample = series.getLowestMillisecond();
				continue;
			}
			if (series.getLowestMillisecond() < lowestSample) {
				lowestSample = series.getLowestMillisecond();
			}
		}
		return lowestSample;
	}

	/**
	 * Skips null or disposed composites. It lays out the composite, update flushes any pending
	 * paint, and redraw then repaints it.
	 */
	private static void layoutRecursively(Composite rc) {
		if (rc == null || rc.isDisposed()) {
			return;
		}

		rc.layout();
		rc.update();
		rc.redraw();
	}

	final void updateDomainRange() {
		// For example, a lowest time L, selection 5, interval 1000 and visibleTime 30000 give the
		// window [L+5000, L+35000].
		long lowestValue = lowestMillisecond() + (scrollBar.getSelection() * interval);
		long highestMs = lowestValue + visibleTime;

		Range r = new Range(lowestValue, highestMs);

		// Setting an explicit range switches off the axis auto range until something turns it back
		// on.
		chart.getXYPlot().getDomainAxis().setRange(r);
	}

	public void setInterval(int interval) {
		// Does not recompute the slider, so the new step size shows only after the next
		// updateXAxis.
		this.interval = interval;
	}

	public int getInterval() {
		return interval;
	}

	public void setVisibleTime(int visibleTime) {
		this.visibleTime = visibleTime;
		// Recomputes the slider maximum and window at once for the new width.
		updateXAxis();
	}

	public int getVisibletime() {
		return visibleTime;
	}

}
