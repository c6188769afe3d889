/*
 * Brings the start button and options of a range test or spectrum analyzer dialog in line with
 * whether its session is running. Each constructor sets only one of the two dialog fields, and run
 * picks its branch by which one is non-null.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.uicomponents.images.ImagesPalette;

/**
 * Updates the range test or spectrum analyzer dialog for a session that starts or finishes: the
 * start button toggles between start and stop, and the range test options are locked while the
 * session runs.
 */
final class SetRunningRunnable implements Runnable {

	private RangeTestDialog dialog;
	private SpectrumAnalyzerToolDialog spectrumDialog;
	private final boolean finished;

	SetRunningRunnable(RangeTestDialog dialog, boolean finished) {
		this.dialog = dialog;
		this.finished = finished;
	}

	SetRunningRunnable(SpectrumAnalyzerToolDialog dialog, boolean finished) {
		this.spectrumDialog = dialog;
		this.finished = finished;
	}

	@Override
	public void run() {
		// The spectrum branch must return before the range test code below, because the range test
		// dialog field is null when this constructor was used.
		if (spectrumDialog != null) {
			// The dialog may have closed before this ran, and SWT throws when a disposed widget is
			// touched.
			if (spectrumDialog.startButton.isDisposed())
				return;
			// finished true means the session is over, so the button offers to start again; false
			// means it is running, so the button offers to stop.
			spectrumDialog.startButton.setText(finished ? "Start spectrum analysis" : "Stop spectrum analysis");
			spectrumDialog.startButton.setToolTipText(spectrumDialog.startButton.getText());
			spectrumDialog.startButton.setImage(finished ? ImagesPalette.OBJ_16_PLAY.getImage() : ImagesPalette.OBJ_16_STOP.getImage());
			// Enabled in both states, because the button is disabled while a stop is pending.
			spectrumDialog.startButton.setEnabled(true);
			// Laid out again because the new label can change the button's width.
			spectrumDialog.startButton.getParent().layout();
			return;
		}
		if (dialog.startButton.isDisposed())
			return;
		dialog.startButton.setText(finished ? "Start Range Test" : "Stop Range Test");
		dialog.startButton.setToolTipText(dialog.startButton.getText());
		dialog.startButton.setImage(finished ? ImagesPalette.OBJ_16_PLAY.getImage() : ImagesPalette.OBJ_16_STOP.getImage());
		dialog.startButton.setEnabled(true);
		dialog.deviceSelection.setControlsEnabled(finished);
		dialog.rangeTestTypeCombo.setEnabled(finished);
		dialog.configurePayloadButton.setEnabled(finished);
		dialog.rxTimeoutSpinner.setEnabled(finished);
		dialog.txIntervalSpinner.setEnabled(finished);
		dialog.numberOfPacketsButton.setEnabled(finished);
		dialog.loopInfinitelyButton.setEnabled(finished);
		// The packet count text is editable only when idle and when the fixed packet count option
		// is selected.
		dialog.numberOfPacketsText.setEnabled(finished && dialog.numberOfPacketsButton.getSelection());
		dialog.startButton.getParent().layout();
	}
}
