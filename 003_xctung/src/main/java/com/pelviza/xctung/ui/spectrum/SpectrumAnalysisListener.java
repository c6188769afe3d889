/*
 * Callbacks for a spectrum analysis run: finish, error, each sample read, and per-channel RSSI
 * reads.
 */
package com.pelviza.xctung.ui.spectrum;

public interface SpectrumAnalysisListener 
{

	public void spectrumAnalysisFinished();
	
	public void spectrumAnalysisError(final String message);
	
	public void sampleRead();
	
	public void channelRSSIRead(int output, int channel);
	
}
