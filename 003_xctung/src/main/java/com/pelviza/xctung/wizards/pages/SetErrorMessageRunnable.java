package com.pelviza.xctung.wizards.pages;

/**
 * Executed through syncExec by DelayedErrorMessageThread, so the error message is set on the
 * display thread.
 */
class SetErrorMessageRunnable implements Runnable {

	/**
	 * Default constructor.
	 * 
	 * @param outer The thread that shows the error message.
	 * @param errorMessage The error message to show.
	 */
	SetErrorMessageRunnable(DelayedErrorMessageThread outer, String errorMessage) {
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
	private DelayedErrorMessageThread outer;
	private final String message;
}
