package com.pelviza.xctung.ui.analysis;

import com.pelviza.xctung.ui.spectrum.Sample;

import org.eclipse.jface.viewers.StructuredSelection;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.entity.CategoryItemEntity;

/**
 * The mouse listener for the main chart, used to detect when a channel trace is clicked.
 */
final class ChartClickListener implements ChartMouseListener {
	
	// Contents.

	private SpectrumChart owner;
	
	// Constructors.
	
	/**
	 * Class constructor.
	 * 
	 * @param owner
	 * 		The owner of the mouse listener.
	 */
	ChartClickListener(final SpectrumChart owner) {
		this.owner = owner;
	}
	
	// Callback functions.
	
	public final void chartMouseClicked(final ChartMouseEvent event) {
		
		// A click on anything other than a category item clears the marker and leaves the viewer
		// selection as it is.
		if (!(event.getEntity() instanceof CategoryItemEntity)) {
			owner.clearSelectionMarker();
			return;
		}

		CategoryItemEntity item = (CategoryItemEntity)event.getEntity();
		Sample channel;
		
		// The column key's text is the channel name. Keys with no matching channel are ignored,
		// and the marker is left as it is.
		if ((channel = owner.model.getSampleByName(item.getColumnKey().toString())) == null)
			return;
		
		// Passing true also scrolls the viewer to reveal the selected channel.
		owner.channelViewer.setSelection(new StructuredSelection(channel), true);
	}
	
	/**
	 * Only clicks matter; mouse movement is ignored.
	 */
	public final void chartMouseMoved(final ChartMouseEvent event) { }
	
}
