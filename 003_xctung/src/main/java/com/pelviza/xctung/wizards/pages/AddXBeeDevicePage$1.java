package com.pelviza.xctung.wizards.pages;

import com.pelviza.xctung.XctungPlugin;

/**
 * Worker thread that waits 50 ms, then sets the page's error message on the display thread.
 */
class AddXBeeDevicePage$1 extends Thread {

	/**
	 * Default constructor.
	 * 
	 * @param page Parent {@code AddXBeeDevicePage}.
	 * @param errorMessage The error message to show.
	 */
	AddXBeeDevicePage$1(AddXBeeDevicePage page, String errorMessage) {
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

		XctungPlugin.getStandardDisplay().syncExec(new AddXBeeDevicePage$1$1(this, message));
	}
	
	//Attributes.
	private final String message;
	/**
	 * Package-visible so that AddXBeeDevicePage$1$1 can reach the page.
	 */
	AddXBeeDevicePage page;
}
