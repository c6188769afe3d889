package com.pelviza.xctung.ui.analysis;

/**
 * A helper class that synchronizes the execution of the function that refresh the sample count label.
 */
final class SampleCountRefresher implements Runnable {

	// Private variables.

	private SamplesReadPanel panel;

	// Constructors.

	/**
	 * Class constructor.
	 * 
	 * @param panel
	 * 		The samples read panel reference.
	 */
	SampleCountRefresher(final SamplesReadPanel panel) {
		this.panel = panel;
	}

	// Override.

	@Override
	public final void run() {
		// The count is read when this runs, not when it was created. The leading space matches the
		// text set in the panel constructor.
		panel.countLabel.setText(" " + panel.count);
	}

}
