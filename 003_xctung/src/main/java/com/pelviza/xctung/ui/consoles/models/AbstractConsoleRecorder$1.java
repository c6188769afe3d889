package com.pelviza.xctung.ui.consoles.models;

import java.util.TimerTask;

/**
 * Represents the task that flushes the log buffer of the recorder to its file.
 * 
 *
 */
class AbstractConsoleRecorder$1 extends TimerTask {
	// Variables
	private AbstractConsoleRecorder recorder;
	
	/**
	 * Class constructor. Instantiates a new {@code AbstractConsoleRecorder$1} with the given parameters.
	 * 
	 * @param recorder The recorder using the task.
	 */
	AbstractConsoleRecorder$1(AbstractConsoleRecorder recorder) {
		this.recorder = recorder;
	}

	@Override
	public void run() {
		
		// Runs on the Timer's background thread, not the UI thread, which is why flushLogBuffer()
		// locks the buffer.
		recorder.flushLogBuffer();
		
	}
}
