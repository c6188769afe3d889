/*
 * Callbacks a Sample sends to its single listener when a value is added or its enabled flag
 * changes.
 */
package com.pelviza.xctung.ui.spectrum;

public interface SampleListener 
{

	public void valueChanged(Sample sample);
	
	public void enabledChanged(Sample sample);
	
}
