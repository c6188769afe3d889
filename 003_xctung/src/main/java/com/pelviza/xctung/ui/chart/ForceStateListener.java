/*
 * Selection handler that copies the lock-scroll button's checked state into the ChartPanel's
 * lockScroll flag on each selection.
 */
package com.pelviza.xctung.ui.chart;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class ForceStateListener extends SelectionAdapter {

	private ChartPanel panel;

	/**
	 * Creates a ForceStateListener.
	 * 
	 * @param panel
	 */
	ForceStateListener(ChartPanel panel) {
		this.panel = panel;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override
	public final void widgetSelected(SelectionEvent e) {
		// The flag is read from the button, not toggled, so it keeps matching the button's state.
		panel.lockScroll = panel.lockScrollButton.getSelection();
	}

}
