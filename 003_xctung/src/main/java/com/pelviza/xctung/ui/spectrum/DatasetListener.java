/*
 * Callbacks a SampleCollection fires after sample values change or after reindexing.
 */
package com.pelviza.xctung.ui.spectrum;

public interface DatasetListener 
{

	public void onValueUpdated();
	
	public void onReindexed();
	
}
