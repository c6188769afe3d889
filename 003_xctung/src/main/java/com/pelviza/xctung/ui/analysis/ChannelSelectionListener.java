/*
 * Highlights the channel picked in the list on the chart. It removes the previous highlight,
 * places a translucent yellow band over the chosen sample's category, and passes the sample to the
 * selection handler if one is registered.
 */
package com.pelviza.xctung.ui.analysis;

import com.pelviza.xctung.ui.spectrum.Sample;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.jfree.chart.plot.CategoryMarker;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.ui.Layer;

final class ChannelSelectionListener implements ISelectionChangedListener {
	
	private SpectrumChart owner;
	
	ChannelSelectionListener(SpectrumChart owner) {
		this.owner = owner;
	}
	
	public final void selectionChanged(SelectionChangedEvent event) {
		// An empty selection or a non-Sample element leaves the current highlight in place.
		if (((IStructuredSelection) event.getSelection()).getFirstElement() == null || !(((IStructuredSelection) event.getSelection()).getFirstElement() instanceof Sample)) {
			return;
		}
		Sample sample = (Sample) ((IStructuredSelection) event.getSelection()).getFirstElement();
		owner.clearSelectionMarker();
		String ch = sample.getName();
		// The marker is keyed by the sample's name, so it only shows when that name equals a
		// category key in the plot's datasets.
		owner.selectionMarker = new CategoryMarker(ch);
		owner.selectionMarker.setPaint(new java.awt.Color(255, 255, 0));
		owner.selectionMarker.setAlpha(0.4f);
		CategoryPlot plot = (CategoryPlot) owner.chart.getPlot();
		plot.addDomainMarker(owner.selectionMarker, Layer.FOREGROUND);
		if (owner.selectionHandler != null) {
			owner.selectionHandler.channelSelected(sample);
		}
	}
}
