package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;

/**
 * Keeps the scroll range of the throughput results in step with their content when they resize.
 */
final class ResultsScrollControlListener extends ControlAdapter {

	private ThroughputDialog dialog;
	private ScrolledComposite scroll;

	ResultsScrollControlListener(ThroughputDialog dialog, ScrolledComposite scroll) {
		this.dialog = dialog;
		this.scroll = scroll;
	}

	@Override
	public void controlResized(ControlEvent e) {
		if (!scroll.isDisposed() && scroll.getContent() != null)
			scroll.setMinSize(scroll.getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}
}
