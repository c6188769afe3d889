package com.pelviza.xctung;

/**
 * Listener notified when the status bar is shown or hidden.
 */
public interface IStatusBarListener {

	/**
	 * Invoked when the status bar becomes visible; statusBarHidden is its counterpart.
	 */
	public void statusBarShown();

	public void statusBarHidden();
}
