package com.pelviza.xctung.ui.spectrum;

/**
 * Receives the Sample the user chose as the selected channel.
 */
public interface SampleSelectionListener 
{

	// notification that the given sample has been selected.
	public void channelSelected(Sample sample);
	
}
