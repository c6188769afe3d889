package com.pelviza.xctung.ui.analysis;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.jfree.chart.plot.CategoryPlot;

/**
 * The selection listener for the check box buttons used to control the traces of the main chart.
 */
final class TraceVisibilityListener extends SelectionAdapter {
	
	// Contents.
	
	private SpectrumChart owner;
	/**
	 * Index of the renderer in the chart's CategoryPlot that this check box controls.
	 */
	private final int rendererIndex;
	
	// Constructors.
	
	/**
	 * Class constructor.
	 * 
	 * @param owner
	 * 		The owner of the listener.
	 * @param index
	 * 		The index of the trace.
	 */
	TraceVisibilityListener(final SpectrumChart owner, final int index) {
		this.owner = owner;
		this.rendererIndex = index;
	}
	
	// Callback functions.
	
	public final void widgetSelected(final SelectionEvent event) {
		
		// The check box state decides visibility, and only series 0 of the renderer is toggled.
		if (((Button)event.widget).getSelection()) {
			
			((CategoryPlot)owner.chart.getPlot()).getRenderer(rendererIndex).setSeriesVisible(0, Boolean.TRUE);
			
			// Renderer 0 carries a second series, and that series follows the same check box.
			if (rendererIndex == 0)
				((CategoryPlot)owner.chart.getPlot()).getRenderer(rendererIndex).setSeriesVisible(1, Boolean.TRUE);
			
		} else {
			
			((CategoryPlot)owner.chart.getPlot()).getRenderer(rendererIndex).setSeriesVisible(0, Boolean.FALSE);
			
			if (rendererIndex == 0)
				((CategoryPlot)owner.chart.getPlot()).getRenderer(rendererIndex).setSeriesVisible(1, Boolean.FALSE);
		}
		
	}
	
}
