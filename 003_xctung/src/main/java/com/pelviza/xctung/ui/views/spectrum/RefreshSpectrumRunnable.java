package com.pelviza.xctung.ui.views.spectrum;

/**
 * Loads the channels of the device into the scan plan, on the display thread that shows them.
 */
final class RefreshSpectrumRunnable implements Runnable {

	private SpectrumAnalysisThread thread;

	RefreshSpectrumRunnable(SpectrumAnalysisThread thread) {
		this.thread = thread;
	}

	@Override
	public void run() {
		SpectrumAnalysisThread.loadChannels(thread);
	}
}
