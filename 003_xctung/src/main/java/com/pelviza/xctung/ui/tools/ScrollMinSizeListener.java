package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;

/**
 * Keeps the scroll range of the channel details in step with their content when they resize.
 */
final class ScrollMinSizeListener extends ControlAdapter {

	private SpectrumAnalyzerToolDialog dialog;
	private ScrolledComposite scrollComposite;

	ScrollMinSizeListener(SpectrumAnalyzerToolDialog dialog, ScrolledComposite scrollComposite) {
		this.dialog = dialog;
		this.scrollComposite = scrollComposite;
	}

	@Override
	public void controlResized(ControlEvent e) {
		if (scrollComposite.getContent() != null && !scrollComposite.isDisposed())
			scrollComposite.setMinSize(scrollComposite.getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}
}
