/*
 * Toggles the spectrum analysis from one button; stop or start is chosen by whether the dialog's
 * analysis exists and is running.
 */
package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Starts the spectrum analysis, or stops the running one.
 */
final class StartButtonListener extends SelectionAdapter {

	private SpectrumAnalyzerToolDialog dialog;

	StartButtonListener(SpectrumAnalyzerToolDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		if (dialog.analysis != null && dialog.analysis.isRunning()) {
			// Disabled so repeated clicks send no further stops while the analysis winds down.
			dialog.startButton.setEnabled(false);
			dialog.analysis.stopAnalysis();
		} else
			SpectrumAnalyzerToolDialog.launchAnalysis(dialog);
	}
}
