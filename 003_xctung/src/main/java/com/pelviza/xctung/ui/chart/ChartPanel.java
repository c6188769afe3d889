/*
 * Builds an SWT panel holding a JFreeChart time-series area chart, a horizontal time slider and a
 * row of per-series checkboxes with a lock-scroll toggle. The constructor creates the container,
 * then the chart composite, the hidden slider and the series row, in that order. addSeries places
 * each DataSeries in a free plot slot, stores it in the series map by name and rebuilds the
 * checkbox row. Listener and task classes in this package hold this panel and reach into its
 * package-private fields (chart, timeSlider, series, visibleRange, lockScroll). Scrolling maps the
 * slider selection times sliderStep milliseconds onto an offset from the earliest sample of all
 * series.
 */
package com.pelviza.xctung.ui.chart;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.ui.rangetest.models.DataSeries;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;

import java.awt.BasicStroke;
import java.awt.Color;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Slider;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.Range;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.experimental.chart.swt.ChartComposite;

public final class ChartPanel {
	Composite panel;
	Composite parent;
	
	private String chartTitle;
	JFreeChart chart;
	ChartComposite chartComposite;
	private Composite seriesPanel;
	
	Slider timeSlider;
	Button lockScrollButton;
	
	/**
	 * Raw map from series name to DataSeries; names are unique, and each value's index records the
	 * plot dataset slot it occupies.
	 */
	HashMap series = new HashMap();
	/**
	 * Milliseconds the visible window moves per slider unit; the constructor sets 1000, so one
	 * slider step is one second.
	 */
	int sliderStep;
	
	/**
	 * Number of plot dataset slots addSeries can fill; slot 0 gets an area renderer and every
	 * other slot a line renderer.
	 */
	private int maxSeries = 2;
	
	/**
	 * Width of the visible time window in milliseconds, read by updateDomainRange; 0 until
	 * setVisibleRange is called.
	 */
	int visibleRange;
	/**
	 * Initial state of the lock-scroll checkbox each time the series row is rebuilt.
	 */
	boolean lockScroll = false;
	
	/**
	 * Each listener is built once per panel and given this instance so it can reach the panel's
	 * package-private state.
	 */
	private Listener chartListener = new PlotRepaintListener(this);
	private ControlAdapter resizeListener = new ControlResizeAdapter(this);
	private SelectionAdapter sliderListener = new SliderSelectionListener(this);
	
	
	public ChartPanel(Composite parentPanel, int position, String chartTitle, int layoutData, int layoutData2) {
		parent = parentPanel;
		sliderStep = 1000;
		visibleRange = 0;
		this.chartTitle = chartTitle;	
		
		// container panel
		panel = new Composite(parentPanel, SWT.NONE);
		GridLayout panelGrid = new GridLayout(1, false);
		panelGrid.marginRight = 8;
		panel.setLayout(panelGrid);
		panel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.FILL_BOTH));
		panel.addControlListener(resizeListener);
	
		panel.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		
		createGraph();
		
		this.timeSlider = new Slider(this.panel, SWT.HORIZONTAL);
		timeSlider.setIncrement(1);
		timeSlider.setPageIncrement(1);
		timeSlider.setMinimum(0);
		// Starts with an empty 0..0 range and hidden; rebuildSeriesButtons shows the lock-scroll
		// box only while the slider is visible.
		timeSlider.setMaximum(0);
		timeSlider.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		timeSlider.setVisible(false);
	
		
		timeSlider.addSelectionListener(sliderListener);

		/* Series control panel */
		
		seriesPanel = new Composite(panel, SWT.NONE);
		seriesPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		seriesPanel.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		// INHERIT_FORCE makes the entry panels and checkboxes created later take the white
		// background.
		seriesPanel.setBackgroundMode(SWT.INHERIT_FORCE);
		
	}
	
	private void createGraph() {
		// The arguments are the title, an empty x label, the y label, no dataset yet, vertical
		// orientation, legend and tooltips on, URLs off.
		chart = ChartFactory.createXYAreaChart(chartTitle,
				"", "Transfer ratio [Kbps]", null,
				PlotOrientation.VERTICAL, true, true, false);

		chart.setBackgroundPaint(Color.white);
		

		/* Configure plot */

		XYPlot xyPlot = (XYPlot) chart.getPlot();
		xyPlot.setOutlineVisible(false);
		xyPlot.setDomainGridlinesVisible(true);
		xyPlot.setRangeGridlinesVisible(true);
		xyPlot.setDomainGridlinePaint(Color.black);
		xyPlot.setRangeGridlinePaint(Color.black);
		xyPlot.setBackgroundPaint(Color.white);
		xyPlot.setDomainPannable(true);
		xyPlot.setForegroundAlpha(1f);
		
		NumberAxis output = (NumberAxis) xyPlot.getRangeAxis();
		output.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		output.setUpperMargin(0.05);
		
		output.setAutoRange(true);
		// Keeps zero in the auto range so the area in slot 0 stays anchored to a zero baseline.
		output.setAutoRangeIncludesZero(true);

		// A DateAxis replaces the default numeric axis so x values in milliseconds show as times.
		ValueAxis timeAxis = new DateAxis();
		timeAxis.setLowerMargin(0.02); // reduce the default margins
		timeAxis.setUpperMargin(0.02);
		xyPlot.setDomainAxis(timeAxis);
		
		// The drawing size is bounded between 1×1 and 2000×2000 pixels; among the flags, save and
		// tooltips are on.
		chartComposite = new ChartComposite(panel, 
								SWT.NONE, chart, 
								SWT.NONE, SWT.NONE, 
								1, 1, 2000, 2000, 
								false, false, 
								true, false, 
								false, true);
		chartComposite.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.FILL_BOTH));
		// Mouse zoom is off in both directions; the domain range is set in code by
		// updateDomainRange.
		chartComposite.setDomainZoomable(false);
		chartComposite.setRangeZoomable(false);
		chartComposite.addListener(SWT.Resize, chartListener);
		chartComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
	}
	
	
	/**
	 * Returns false with nothing changed when the name is already in the map or slots 0 to
	 * maxSeries-1 are all taken; otherwise fills the lowest free slot and returns true.
	 */
	public final boolean addSeries(DataSeries newSeries) {
		int slot = -1;
		int i;
		/* Find empty slot */
	
		for (i = 0; i < maxSeries; i++) {
			boolean free = true;
			
			for (Iterator j = series.values().iterator(); j.hasNext();) {
				DataSeries current =  (DataSeries)j.next();
				if (current.getIndex() == i) {
					free = false;
				}
			}
			
			if (free) {
				slot = i;
				break;
			}
		}
		
		/* Make sure slot is free and series name is unique */
		
		if (series == null) {
			return false;
		}
		if (series.containsKey(newSeries.getName())) {
			return false;
		}
		if (slot == -1) {
			return false;
		}
		
		/* Add series */
		
		TimeSeriesCollection dataSet = new TimeSeriesCollection(newSeries.getDataseet());
		XYPlot xyPlot = chart.getXYPlot();
		xyPlot.setDataset(slot, dataSet);
		// All slots share range axis 0, so every series is scaled on the same Kbps axis.
		xyPlot.mapDatasetToRangeAxis(slot, 0);
		newSeries.setVisible(true);

		/* Configure renderer for new series */
		
		XYItemRenderer renderer;
		// Slot 0 is filled with alpha 128, about half transparent, so lines drawn over it from
		// later slots stay visible.
		if (slot == 0) {
			renderer = new XYAreaRenderer();
			Color c = new Color(newSeries.getColor().getRed(), newSeries.getColor().getGreen(),
					newSeries.getColor().getBlue(), 128);

			((XYAreaRenderer) renderer).setSeriesPaint(0, c);
		} else {
			renderer = new XYLineAndShapeRenderer();
			((XYLineAndShapeRenderer) renderer).setSeriesShapesVisible(0, false);
			((XYLineAndShapeRenderer) renderer).setSeriesStroke(0, new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			renderer.setSeriesPaint(0, new Color(newSeries.getColor().getRed(), newSeries.getColor().getGreen(),
					newSeries.getColor().getBlue()));
		}		

		// {0} is the series name, {1} the x value as HH:mm:ss and {2} the y value with two
		// decimals.
		renderer.setBaseToolTipGenerator(new StandardXYToolTipGenerator("{0}: ({1}, {2})", 
				new SimpleDateFormat("HH:mm:ss"),
				new DecimalFormat("0.00")));
		
		/* Apply changes to graph */
		xyPlot.setRenderer(slot, renderer);
		
		/* Render datasets in index order */
		xyPlot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
		
		/* Put new series in hashmap */
		series.put(newSeries.getName(), newSeries);
		// The slot scan above and SeriesOrderComparator both read this index.
		newSeries.setIndex(slot);

		redrawChart();
		rebuildSeriesButtons();		
		return true;
	}
	
	/**
	 * Rebuilds the whole row each call: disposes old children, adds a colour swatch and checkbox
	 * per series in slot order, then the lock-scroll checkbox.
	 */
	private void rebuildSeriesButtons() {
		for (Control child : seriesPanel.getChildren()) {
			child.dispose();
		}
	
		// One column per series plus one for the lock-scroll box keeps everything in a single row;
		// two series give three columns.
		GridLayout seriesGrid = new GridLayout(series.size()+1, false);
		seriesGrid.marginLeft = 20;
	
		seriesPanel.setLayout(seriesGrid);

		/* Sort series on position */
		
		ArrayList keys = new ArrayList(series.values());
		Collections.sort(keys, new SeriesOrderComparator(this));
				
		for (Iterator i = keys.iterator(); i.hasNext();) {
			final DataSeries current =  (DataSeries)i.next();
			Composite seriesEntryPanel = new Composite(seriesPanel, SWT.NONE);
			GridLayout seriesEntryPanelGrid = new GridLayout(2, false);
			seriesEntryPanelGrid.marginWidth = 0;
			seriesEntryPanelGrid.marginHeight = 0;
			seriesEntryPanel.setLayout(seriesEntryPanelGrid);
			seriesEntryPanel.setLayoutData(new GridData(SWT.FILL,
					SWT.FILL,
					false, false));
		
			/* Create color rectangle */
			
			Composite colorSpace = new Composite(seriesEntryPanel, SWT.NONE);
			GridData colorSpaceGrid = new GridData(SWT.FILL,
					SWT.FILL,
					false, false);
			
			colorSpaceGrid.heightHint = 10;
			colorSpaceGrid.widthHint = 20;
			colorSpace.setLayoutData(colorSpaceGrid);
			colorSpace.setBackground(current.getColor());

			/* Create checkbox */
			
			Button checkBox = new Button(seriesEntryPanel, SWT.CHECK);
			checkBox.setLayoutData(new GridData(SWT.FILL,
					SWT.FILL,
					false, false));
			checkBox.setText(current.getName());
			checkBox.setSelection(current.isVisible());
			// Attaches the DataSeries as widget data, the link from this checkbox back to its
			// series.
			checkBox.setData(current);
			checkBox.setFont(FontsPalette.FONT_STANDARD.getFont());
			checkBox.addSelectionListener(new SeriesToggleListener(this));
		}		
		
		lockScrollButton = new Button(seriesPanel, SWT.CHECK);
		lockScrollButton.setText("Lock scroll");
		// Grabbing extra horizontal space with END alignment pushes the box to the far right.
		lockScrollButton.setLayoutData(new GridData(SWT.END,
				SWT.FILL,
				true, false));
		lockScrollButton.setSelection(lockScroll);
		lockScrollButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		if (timeSlider != null && timeSlider.isVisible()) {
			lockScrollButton.setVisible(true);
		} else {
			lockScrollButton.setVisible(false);
		}
		
		lockScrollButton.addSelectionListener(new ForceStateListener(this));
		
		seriesPanel.layout();
		// Passing true lays the panel out with the new children measured, not cached sizes.
		panel.layout(true);
	}
	
	public final void setLegendVisible(boolean visible) {
		// The chart was created with legend on, so getLegend returns a legend here.
		LegendTitle legend = chart.getLegend();
		legend.setVisible(visible);
	}
	
	/**
	 * Skips the update once the chart composite is disposed; syncExec blocks the caller until
	 * ChartUpdateTask has run on the display thread.
	 */
	public final void redrawChart() {
		if (chartComposite.isDisposed())
			return;
		XctungPlugin.getStandardDisplay().syncExec(new ChartUpdateTask(this));
	}
	
	public final void refreshLater() {
		// Also runs synchronously and blocks the caller, but without redrawChart's disposal check.
		XctungPlugin.getStandardDisplay().syncExec(new ChartRefreshTask(this));
	}
	
	/**
	 * Earliest millisecond across all series, 0 when there are none; 0 also means "not set", so
	 * the first series seeds it. Example: lows 5000 and 3000 give 3000.
	 */
	final long getMinTime() {
		long minTime = 0;
		if (series.isEmpty()) {
			return 0;
		}
	
		for (DataSeries current : (Collection<DataSeries>)series.values()) {
			if (minTime == 0) {
				minTime = current.getLowestMillisecond();
				continue;
			} else if (current.getLowestMillisecond() < minTime) {
				minTime = current.getLowestMillisecond();
			}
		}
		return minTime;
	}
	
	public final void setVisibleRange(int range) {
		visibleRange = range;
		redrawChart();
	}
	
	/* Moves the visible time window to the slider position */
	void updateDomainRange() {
		// Example: earliest sample 10000, selection 3, step 1000 give a start of 13000; with
		// visibleRange 60000 the window is 13000 to 73000.
		long startScroll = getMinTime() + (timeSlider.getSelection() * sliderStep);
		Range range = new Range(startScroll, startScroll + visibleRange);
		chart.getXYPlot().getDomainAxis().setRange(range);
	}
	
	/**
	 * Latest millisecond across all series, 0 when there are none; highs 8000 and 9000 give 9000.
	 */
	long getMaxTime() {
		long maxTime = 0;
		if (series.isEmpty()) {
			return 0;
		}
	
		for (DataSeries current : (Collection<DataSeries>)series.values()) {
			if (maxTime == 0) {
				maxTime = current.getHighestMillisecond();
				continue;
			} else if (current.getHighestMillisecond() > maxTime) {
				maxTime = current.getHighestMillisecond();
			}
		}
		return maxTime;
	}
	
	/**
	 * Does nothing for a null or disposed composite; otherwise lays out, flushes pending paints,
	 * then queues a full repaint.
	 */
	static void relayout(Composite composite) {
		if (composite != null && !composite.isDisposed()) {
			composite.layout();
			composite.update();
			composite.redraw();
		}
	}
}
