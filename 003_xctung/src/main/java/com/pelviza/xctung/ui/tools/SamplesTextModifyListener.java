/*
 * Runs on each edit of the samples field. An invalid count sets the error and disables the start
 * button; otherwise the device panel validates.
 */
package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

/**
 * Checks the number of samples of the spectrum analysis: a whole number from 1 to 9999.
 */
final class SamplesTextModifyListener implements ModifyListener {

	private SpectrumAnalyzerToolDialog dialog;

	SamplesTextModifyListener(SpectrumAnalyzerToolDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void modifyText(ModifyEvent e) {
		String text = dialog.samplesText.getText().trim();
		// Checked only while the samples toggle is selected. "[0-9]{1,4}" plus the zero test
		// admits 1..9999, so "0", "10000" and "12a" all fail.
		if (dialog.samplesToggle.getSelection() && (!text.matches("[0-9]{1,4}") || Integer.parseInt(text) == 0)) {
			dialog.setValidationError("The number of samples must be a number between 1 and 9999.");
			dialog.startButton.setEnabled(false);
			return;
		}
		dialog.devicePanel.validateSelection();
	}
}
