package com.pelviza.xctung.wizards.pages;

/**
 * Executed through syncExec by AddXBeeDevicePage$1, so the error message is set on the display
 * thread.
 */
class AddXBeeDevicePage$1$1 implements Runnable {

	/**
	 * Default constructor.
	 * 
	 * @param outer The thread that shows the error message.
	 * @param errorMessage The error message to show.
	 */
	AddXBeeDevicePage$1$1(AddXBeeDevicePage$1 outer, String errorMessage) {
		super();
		this.outer = outer;
		this.message = errorMessage;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		outer.page.setErrorMessage(message);
	}

	//Attributes.
	private AddXBeeDevicePage$1 outer;
	private final String message;
}
