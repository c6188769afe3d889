package com.pelviza.xctung.ui.configuration;

/**
 * Interface to define objects listening for changes 
 * in the XBee settings controls.
 *
 */
public interface XBeeSettingControlChangeListener {
	
	/**
	 * Notifies that one of the XBee settings controls
	 * have changed.
	 */
	public void xbeeSettingControlChanged();
}
