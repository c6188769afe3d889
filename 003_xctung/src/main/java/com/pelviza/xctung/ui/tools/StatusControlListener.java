package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;

/**
 * Keeps the scroll range of the range test status area in step with its content when it resizes.
 */
final class StatusControlListener extends ControlAdapter {

	private RangeTestDialog dialog;
	private ScrolledComposite statusComposite;

	StatusControlListener(RangeTestDialog dialog, ScrolledComposite statusComposite) {
		this.dialog = dialog;
		this.statusComposite = statusComposite;
	}

	@Override
	public void controlResized(ControlEvent e) {
		if (statusComposite.getContent() != null)
			statusComposite.setMinSize(statusComposite.getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}
}
