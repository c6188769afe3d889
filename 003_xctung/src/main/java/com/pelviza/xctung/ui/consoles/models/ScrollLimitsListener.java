package com.pelviza.xctung.ui.consoles.models;

/**
 * Listener used to analyze scroll limits 
 * of the parent composite. 
 * 
 *
 */
public interface ScrollLimitsListener {

	/* Method used when the top scroll limit is reached. */
	public void topScrollLimitReached();
	
	/* Method used when the bottom scroll limit is reached. */
	public void bottomScrollLimitReached();
}
