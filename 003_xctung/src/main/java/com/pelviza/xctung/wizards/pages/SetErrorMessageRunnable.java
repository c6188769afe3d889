package com.pelviza.xctung.wizards.pages;

/**
 * Executed through syncExec by DelayedErrorMessageThread, so the error message is set on the
 * display thread.
 */
class SetErrorMessageRunnable implements Runnable {

	/**
	 * Default constructor.
	 * 
	 * @param thread The thread that shows the error message.
	 * @param errorMessage The error message to show.
	 */
	SetErrorMessageRunnable(DelayedErrorMessageThread thread, String errorMessage) {
		super();
		this.thread = thread;
		this.message = errorMessage;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		thread.page.setErrorMessage(message);
	}

	//Attributes.
	private DelayedErrorMessageThread thread;
	private final String message;
}
