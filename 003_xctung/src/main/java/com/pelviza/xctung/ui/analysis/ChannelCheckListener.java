/*
 * Copies a channel row's check state onto its Sample: checking or unchecking a row in the channel
 * list sets that sample's enabled flag to match.
 */
package com.pelviza.xctung.ui.analysis;

import com.pelviza.xctung.ui.spectrum.Sample;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;

final class ChannelCheckListener implements ICheckStateListener {
	
	private SpectrumChart owner;
	
	ChannelCheckListener(SpectrumChart owner) {
		this.owner = owner;
	}
	
	@Override
	public final void checkStateChanged(CheckStateChangedEvent event) {
		// Events for anything other than a Sample are ignored.
		if (event.getElement() == null || !(event.getElement() instanceof Sample)) {
			return;
		}
		Sample sample = (Sample) event.getElement();
		if (event.getChecked()) {
			sample.setEnabled(true);
		} else {
			sample.setEnabled(false);
		}
	}
	
}
