package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;

/**
 * Keeps the status area of the range test at its natural height when the splitter resizes; the
 * chart takes the rest.
 */
final class SplitterControlListener extends ControlAdapter {

	private RangeTestDialog dialog;
	private ScrolledComposite statusComposite;

	SplitterControlListener(RangeTestDialog dialog, ScrolledComposite statusComposite) {
		this.dialog = dialog;
		this.statusComposite = statusComposite;
	}

	@Override
	public void controlResized(ControlEvent e) {
		int total = dialog.splitter.getClientArea().height;
		int status = statusComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
		if (total > status)
			dialog.splitter.setWeights(new int[] {total - status, status});
	}
}
