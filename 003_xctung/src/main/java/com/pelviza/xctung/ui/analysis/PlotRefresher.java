package com.pelviza.xctung.ui.analysis;

/**
 * A helper class that synchronizes the execution of the refreshing of the plot controls.
 */
final class PlotRefresher implements Runnable {

	// Private variables.

	private SpectrumChart owner;

	// Constructors.

	/**
	 * Class constructor.
	 * 
	 * @param owner
	 * 		The owner panel to refresh.
	 */
	PlotRefresher(final SpectrumChart owner) {
		this.owner = owner;
	}

	// Override.

	@Override
	public final void run() {
		
		// The thread that runs this runnable is the thread that runs refreshPlot, so the display
		// that executes it decides which thread that is.
		owner.refreshPlot();
	}

}
