package com.pelviza.xctung.wizards.pages;

import com.pelviza.xctung.XctungPlugin;

/**
 * Worker thread that waits 50 ms, then sets the page's error message on the display thread.
 */
class DelayedErrorMessageThread extends Thread {

	/**
	 * Default constructor.
	 * 
	 * @param page Parent {@code AddXBeeDevicePage}.
	 * @param errorMessage The error message to show.
	 */
	DelayedErrorMessageThread(AddXBeeDevicePage page, String errorMessage) {
		super();
		this.page = page;
		this.message = errorMessage;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		try {
			// An interrupt only shortens the wait; the message is still shown.
			Thread.sleep(50);
		} catch (InterruptedException e) {
			// Do nothing.
		}

		XctungPlugin.getStandardDisplay().syncExec(new SetErrorMessageRunnable(this, message));
	}
	
	//Attributes.
	private final String message;
	/**
	 * Package-visible so that SetErrorMessageRunnable can reach the page.
	 */
	AddXBeeDevicePage page;
}
