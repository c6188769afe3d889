package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Asks the spectrum analyzer dialog to close, which confirms first if an analysis is running.
 */
final class SpectrumCloseButtonListener extends SelectionAdapter {

	private SpectrumAnalyzerToolDialog dialog;

	SpectrumCloseButtonListener(SpectrumAnalyzerToolDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		dialog.requestClose();
	}
}
