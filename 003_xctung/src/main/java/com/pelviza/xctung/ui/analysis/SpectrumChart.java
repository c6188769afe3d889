/*
 * Builds a two-column panel: a JFreeChart category chart, a checkable channel list beside it, and
 * a row of dataset toggles under the chart. setModel attaches the SampleCollection's four datasets
 * to plot indexes 0 to 3, gives each one a renderer, fills the list, and then registers this
 * object as the model's listener. Model callbacks refresh the chart on the display thread. The
 * listener classes in this package read and write package-private fields such as chart,
 * selectionMarker and selectionHandler.
 */
package com.pelviza.xctung.ui.analysis;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.ui.spectrum.DatasetListener;
import com.pelviza.xctung.ui.spectrum.Sample;
import com.pelviza.xctung.ui.spectrum.SampleCollection;
import com.pelviza.xctung.ui.spectrum.SampleContentProvider;
import com.pelviza.xctung.ui.spectrum.SampleLabelProvider;
import com.pelviza.xctung.ui.spectrum.SampleSelectionListener;
import com.pelviza.xctung.ui.util.AutoResizeTableLayout;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.ArrayList;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableColumn;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryMarker;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LevelRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.experimental.chart.swt.ChartComposite;
import org.jfree.ui.Layer;

/**
 * Shows per-channel dBm values as a chart, with a checkable channel list and checkboxes that show
 * or hide each dataset. It is told about model changes through DatasetListener.
 */
public final class SpectrumChart implements DatasetListener {

	private Composite container;
	private Composite parent;
	private ChartComposite chartComposite;
	private Composite channelPanel;
	private Composite summaryPanel;
	/**
	 * Package-private so the listener classes can reach the list; its rows are the model's Sample
	 * objects.
	 */
	CheckboxTableViewer channelViewer;
	
	private String title;
	
	/**
	 * Created once in the constructor; the listener classes read it directly.
	 */
	JFreeChart chart;
	
	/**
	 * Null until setModel succeeds; populateChannels needs it to be set.
	 */
	SampleCollection model;
	
	private boolean initialized;
	
	/**
	 * One generator instance is shared by series 0 to 2 of the bar renderer.
	 */
	private CategoryToolTipGenerator tooltipGenerator = new ChannelTooltipGenerator(this);
	
	private ControlAdapter resizeListener = new ChartResizeListener(this);
	
	private Listener chartNotifier = new PlotNotifyListener(this);
	
	/**
	 * Null until the first channel is selected; each selection replaces it with a new marker.
	 */
	CategoryMarker selectionMarker;
	
	/**
	 * Optional; ChannelSelectionListener skips the callback while this is null.
	 */
	SampleSelectionListener selectionHandler;
	
	public SpectrumChart(Composite parent, int style, String title, boolean fullscreen) {
		this.parent = parent; 
		// The chart is created without a title; the given title is not used
		this.title = null;
		initialized = false;
		// Create layout for the panel
		container = new Composite(parent, SWT.NONE);
		// Two columns: the chart fills the first cell and the channel panel spans two rows of the
		// second column, so the summary panel created last wraps to row two, column one, under the
		// chart.
		GridLayout spectrumLayout = new GridLayout(2, false);
		spectrumLayout.marginRight = 8;
		container.setLayout(spectrumLayout);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		container.addControlListener(resizeListener);
		container.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		// Create the chart and set it into the panel
		this.chart = createChart();
		// The final argument turns tooltips on, which the generator registered in setModel needs.
		chartComposite = new ChartComposite(container, SWT.NONE, chart, 0, 0, 1, 1, 2000, 2000, false, false, true, false, false, true);
		chartComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		chartComposite.setDomainZoomable(false);
		chartComposite.setRangeZoomable(false);
		// Every resize of the chart composite goes to PlotNotifyListener, which wakes the threads
		// waiting on the plot.
		chartComposite.addListener(SWT.Resize, chartNotifier);
		chartComposite.addChartMouseListener(new ChartClickListener(this));
		// Create the channel list panel
		channelPanel = new Composite(container, SWT.NONE);
		channelPanel.setLayout(new GridLayout(1, false));
		// Spans one column and two rows with a 170-pixel width hint, so the list sits beside both
		// the chart and the legend row.
		GridData legendLayoutData = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 2);
		legendLayoutData.widthHint = 170;
		channelPanel.setLayoutData(legendLayoutData);
		channelPanel.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		Label channelsTitleLabel = new Label(channelPanel, SWT.NONE);
		channelsTitleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		String ch = "Channels";
		channelsTitleLabel.setText(ch);
		channelsTitleLabel.setFont(FontsPalette.FONT_10_BOLD.getFont());
		channelsTitleLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		// Create the table
		channelViewer = CheckboxTableViewer.newCheckList(channelPanel, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		channelViewer.getTable().setFont(channelPanel.getFont());
		GridData tableLayout = new GridData(SWT.FILL, SWT.FILL, true, true);
		channelViewer.getTable().setLayoutData(tableLayout);
		channelViewer.getTable().setBackground(channelViewer.getTable().getBackground());
		channelViewer.setContentProvider(new SampleContentProvider());
		channelViewer.setLabelProvider(new SampleLabelProvider());
		channelViewer.getTable().setFont(FontsPalette.FONT_STANDARD.getFont());
		// Checking a row changes its sample's enabled flag; selecting a row moves the chart
		// highlight.
		channelViewer.addCheckStateListener(new ChannelCheckListener(this));
		channelViewer.addSelectionChangedListener(new ChannelSelectionListener(this));
		channelViewer.getTable().setHeaderVisible(false);
		// Three columns, matched in order by the three column data entries below.
		new TableColumn(channelViewer.getTable(), SWT.CENTER);
		new TableColumn(channelViewer.getTable(), SWT.LEFT);
		new TableColumn(channelViewer.getTable(), SWT.LEFT);
		AutoResizeTableLayout layout = new AutoResizeTableLayout(channelViewer.getTable());
        // Weights 15, 42 and 43 add up to 100, so they act as percentage shares of the table
        // width. The second value is each column's minimum width in pixels, and false stops the
        // user from resizing it.
        layout.addColumnData(new ColumnWeightData(15, 22, false));
        layout.addColumnData(new ColumnWeightData(42, 45, false));
        layout.addColumnData(new ColumnWeightData(43, 40, false));
        
        // Create the summary/legend panel
 		summaryPanel = new Composite(container, SWT.NONE);
 		// Four columns keep all four legend entries on one row.
 		summaryPanel.setLayout(new GridLayout(4, false));
 		GridData summaryLayout = new GridData(SWT.RIGHT, SWT.FILL, true, false);
 		summaryPanel.setLayoutData(summaryLayout);  			
 		summaryPanel.setBackground(ColorsPalette.COLOR_WHITE.getColor());
 		// The last argument is the plot dataset index tied to the entry's checkbox. The colours
 		// match the renderers set in setModel: 0 is a light-blue bar, 1 a blue line, 2 a green
 		// level and 3 a red level.
 		addLegendEntry(summaryPanel, "Current value", ColorsPalette.COLOR_PLOT_LIGHT_BLUE.getColor(), 0);
 		addLegendEntry(summaryPanel, "Max value", ColorsPalette.COLOR_PLOT_GREEN.getColor(), 2);
 		addLegendEntry(summaryPanel, "Min value", ColorsPalette.COLOR_PLOT_RED.getColor(), 3);
 		addLegendEntry(summaryPanel, "Average value", ColorsPalette.COLOR_PLOT_BLUE.getColor(), 1);
	}
	
	/**
	 * Returns a vertical stacked bar chart with no dataset yet; setModel supplies the data.
	 * ChartFactory's last three flags turn the legend off, tooltips on and URLs off.
	 */
	private JFreeChart createChart() {
		JFreeChart newChart = ChartFactory.createStackedBarChart(title, "Channels", "dBm", null,
				PlotOrientation.VERTICAL, false, true, false);
		CategoryPlot plot = newChart.getCategoryPlot();
		plot.setOutlineVisible(false);
		plot.setDomainGridlinesVisible(false);
		plot.setRangeGridlinesVisible(true);
		plot.setRangeGridlinePaint(Color.black);
		plot.setBackgroundPaint(Color.white);
		plot.setRangePannable(false);
		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		// Ticks fall only on whole dBm values.
		rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		rangeAxis.setUpperMargin(0.05);
		// A fixed range of -115 to -30 dBm, 85 dBm tall. Setting an explicit range turns auto
		// ranging off, so the axis does not rescale for values outside it.
		rangeAxis.setRange(-115.0, -30.0);
		rangeAxis.setLabelFont(FontsPalette.FONT_STANDARD.getAWTFont());
		rangeAxis.setTickLabelFont(FontsPalette.FONT_STANDARD.getAWTFont());
		CategoryAxis domainAxis = plot.getDomainAxis();
		domainAxis.setCategoryLabelPositions(CategoryLabelPositions.STANDARD);
		// One percent of the axis length stays empty at each end of the category axis.
		domainAxis.setLowerMargin(0.01);
		domainAxis.setUpperMargin(0.01);
		domainAxis.setLabelFont(FontsPalette.FONT_STANDARD.getAWTFont());
		domainAxis.setTickLabelFont(FontsPalette.FONT_STANDARD.getAWTFont());
		return newChart;
	}
	
	/**
	 * Adds a colour swatch and a checkbox labelled with text, which starts checked, in a
	 * zero-margin two-column cell. The checkbox hands the dataset index to a
	 * TraceVisibilityListener.
	 */
	private void addLegendEntry(Composite parent, String text, org.eclipse.swt.graphics.Color color, int dataset) {
		Composite composite = new Composite(parent, SWT.NONE);
 		GridLayout layout = new GridLayout(2, false);
 		layout.marginWidth = 0;
 		layout.marginHeight = 0;
 		composite.setLayout(layout);
 		composite.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false));
 		Composite color1 = new Composite(composite, SWT.NONE);

 		GridData cl = new GridData(SWT.FILL, SWT.FILL, false, false);
 		// A 20 by 10 pixel block painted in the series colour serves as the swatch.
 		cl.heightHint = 10;
 		cl.widthHint = 20;
 		color1.setLayoutData(cl);
 		color1.setBackground(color);
		Button button = new Button(composite, SWT.CHECK);
		button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		button.setText(text);
		button.setSelection(true);
		button.setFont(FontsPalette.FONT_STANDARD.getFont());
		button.addSelectionListener(new TraceVisibilityListener(this, dataset));
	}
	
	public final void setSelectionHandler(SampleSelectionListener listener) {
		selectionHandler = listener;
	}

	/**
	 * Takes the current marker off the foreground layer, the same layer it was added on. The field
	 * keeps the old marker, and ChannelSelectionListener replaces it right after calling this.
	 */
	final void clearSelectionMarker() {
		if (selectionMarker != null) {
			CategoryPlot plot = (CategoryPlot) chart.getPlot();
			plot.removeDomainMarker(selectionMarker, Layer.FOREGROUND);
		}
	}
	
	/**
	 * Returns false for null and keeps the previous model; otherwise attaches the model and
	 * returns true. Calling it again replaces the datasets and renderers at the same indexes.
	 */
	public final boolean setModel(SampleCollection model) {
		if (model == null) {
			return false;
		}
		this.model = model;
		CategoryPlot plot = chart.getCategoryPlot();
		// Index 0 takes the RSSI dataset, which the chart's own stacked bar renderer draws.
		plot.setDataset(model.getRssiDataset());
		plot.setDataset(1, model.getMeanDataset());
		plot.setDataset(2, model.getMaximumDataset());
		plot.setDataset(3, model.getAverageDataset());
		model.setDirty(true);
		// The factory's stacked renderer is a BarRenderer, so the cast holds; StandardBarPainter
		// gives flat bars.
		BarRenderer renderer = (BarRenderer) plot.getRenderer();
		renderer.setShadowVisible(false);
		renderer.setBarPainter(new StandardBarPainter());
		// Series 0 is fully transparent (alpha 0), so in each stack only series 1 shows, resting
		// on an invisible first segment.
		renderer.setSeriesPaint(0, new java.awt.Color(0, 0, 0, 0));
		renderer.setSeriesPaint(1, ColorsPalette.COLOR_PLOT_LIGHT_BLUE.getAWTColor());
		renderer.setSeriesToolTipGenerator(0, tooltipGenerator);
		renderer.setSeriesToolTipGenerator(1, tooltipGenerator);
		renderer.setSeriesToolTipGenerator(2, tooltipGenerator);

		// Dataset 1 is drawn as a line with no point shapes.
		LineAndShapeRenderer renderer2 = new LineAndShapeRenderer();
		renderer2.setSeriesPaint(0, ColorsPalette.COLOR_PLOT_BLUE.getAWTColor());
		renderer2.setBaseStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		renderer2.setSeriesShapesVisible(0, false);
		plot.setRenderer(1, renderer2);
		// Puts dataset 1 on the same dBm axis as the bars.
		plot.mapDatasetToRangeAxis(1, 0);
		// FORWARD draws dataset 0 first and dataset 3 last, so the line and the level marks appear
		// over the bars.
		plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);

		// LevelRenderer draws each value as a short horizontal line across its category; datasets
		// 2 and 3 get one each, green and red.
		CategoryItemRenderer renderer3 = new LevelRenderer();
		renderer3.setSeriesStroke(0, new BasicStroke(2f));
		renderer3.setSeriesPaint(0, ColorsPalette.COLOR_PLOT_GREEN.getAWTColor());
		plot.setRenderer(2, renderer3);
		CategoryItemRenderer renderer4 = new LevelRenderer();
		renderer4.setSeriesStroke(0, new BasicStroke(2f));
		renderer4.setSeriesPaint(0, ColorsPalette.COLOR_PLOT_RED.getAWTColor());
		plot.setRenderer(3, renderer4);
		// The list is filled before the listener is registered, so callbacks only arrive once the
		// datasets, renderers and rows are all in place.
		populateChannels();
		model.setListener(this);	
		return true;
	}
	
	/**
	 * Fills the list with the model's samples and sets each row's check box from that sample's
	 * getAverage() flag. The input must be set first, because setChecked only affects elements
	 * already in the table.
	 */
	final void populateChannels() {
		channelViewer.setInput(model.getSamples());
		for (Sample sample : (ArrayList<Sample>) model.getSamples()) {
			channelViewer.setChecked(sample, sample.getAverage());
		}
	}
	
	/**
	 * Empties the list and removes the chart highlight; the model and its datasets stay attached.
	 */
	public final void clearChannels() {
		channelViewer.setInput(null);
		channelViewer.refresh();
		clearSelectionMarker();
	}
	
	/**
	 * With false, the chart stops sending change events, so updates do not redraw it; setting true
	 * again fires one change event.
	 */
	public final void setChartNotify(boolean notify) {
		chart.setNotify(notify);
	}

	/**
	 * May be called off the UI thread; syncExec runs a PlotRefresher on the display thread and
	 * blocks the caller until it finishes.
	 */
	@Override
	public final void onValueUpdated() {
		Display display = XctungPlugin.getStandardDisplay();
		PlotRefresher pr = new PlotRefresher(this);
		display.syncExec(pr);
	}
	
	/**
	 * Rebuilds the rows and their check states from the model's current sample list.
	 */
	@Override
	public final void onReindexed() {
		// The list may have been cleared (no input) since the model was set.
		populateChannels();
	}

	/**
	 * Redraws the chart and the channel list with the current values of the model.
	 */
	final void refreshPlot() {
		// fireChartChanged notifies the chart's listeners, including the ChartComposite that
		// repaints; refresh re-reads each row's labels.
		chart.fireChartChanged();
		channelViewer.refresh();
	}

	/**
	 * Sets whether the user can select and check channels in the list.
	 * 
	 * @param selectable {@code true} to let the user select channels.
	 */
	public final void setSelectable(boolean selectable) {
		channelViewer.getTable().setEnabled(selectable);
	}
}
