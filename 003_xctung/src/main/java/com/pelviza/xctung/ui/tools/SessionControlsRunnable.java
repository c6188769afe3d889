package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.uicomponents.images.ImagesPalette;

/**
 * Updates the throughput dialog for a session that starts or finishes: the start button toggles between start and stop, and the options are locked while it runs.
 */
final class SessionControlsRunnable implements Runnable {

	private ThroughputDialog dialog;
	private final boolean idle;

	SessionControlsRunnable(ThroughputDialog dialog, boolean idle) {
		this.dialog = dialog;
		this.idle = idle;
	}

	@Override
	public void run() {
		if (dialog.startButton.isDisposed())
			return;
		dialog.running = !idle;
		dialog.startButton.setText(idle ? "Start Throughput" : "Stop Throughput");
		dialog.startButton.setToolTipText(dialog.startButton.getText());
		dialog.startButton.setImage(idle ? ImagesPalette.OBJ_16_PLAY.getImage() : ImagesPalette.OBJ_16_STOP.getImage());
		dialog.startButton.setEnabled(true);
		dialog.deviceSelection.setControlsEnabled(idle);
		dialog.typeCombo.setEnabled(idle);
		dialog.configureButton.setEnabled(idle);
		dialog.timeRadio.setEnabled(idle);
		dialog.packetsRadio.setEnabled(idle);
		dialog.loopButton.setEnabled(idle);
		dialog.durationSpinner.setEnabled(idle && dialog.timeRadio.getSelection());
		dialog.packetsSpinner.setEnabled(idle && dialog.packetsRadio.getSelection());
		dialog.startButton.getParent().layout();
	}
}
