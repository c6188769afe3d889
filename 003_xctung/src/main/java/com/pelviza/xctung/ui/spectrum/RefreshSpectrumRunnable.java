/*
 * Runnable that makes its SpectrumAnalysis owner redraw its graph.
 */
package com.pelviza.xctung.ui.spectrum;

final class RefreshSpectrumRunnable implements Runnable
{
	private SpectrumAnalysis owner;
	
	RefreshSpectrumRunnable(SpectrumAnalysis owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.refreshGraph();
	}

}
