/*
 * Reacts to the loop toggle of the spectrum analysis. The samples field can be edited only while
 * looping is off. The sample count is then checked again before the device panel validates the
 * selection.
 */
package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Disables the number of samples when the analysis loops infinitely.
 */
final class LoopToggleListener extends SelectionAdapter {

	private SpectrumAnalyzerToolDialog dialog;

	LoopToggleListener(SpectrumAnalyzerToolDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		dialog.samplesText.setEnabled(!dialog.loopToggle.getSelection());
		String text = dialog.samplesText.getText().trim();
		// The pattern allows one to four digits, so "0" to "9999", and the zero test narrows this
		// to 1..9999, so parseInt cannot overflow. The count is checked only while the samples
		// toggle is selected.
		if (dialog.samplesToggle.getSelection() && (!text.matches("[0-9]{1,4}") || Integer.parseInt(text) == 0)) {
			dialog.setValidationError("The number of samples must be a number between 1 and 9999.");
			dialog.startButton.setEnabled(false);
			return;
		}
		dialog.devicePanel.validateSelection();
	}
}
