package com.pelviza.xctung.ui.consoles.models;

import java.util.TimerTask;

/**
 * Represents the task that flushes the log buffer of the recorder to its file.
 * 
 *
 */
class LogBufferFlushTask extends TimerTask {
	// Variables
	private AbstractConsoleRecorder recorder;
	
	/**
	 * Class constructor. Instantiates a new {@code LogBufferFlushTask} with the given parameters.
	 * 
	 * @param recorder The recorder using the task.
	 */
	LogBufferFlushTask(AbstractConsoleRecorder recorder) {
		this.recorder = recorder;
	}

	@Override
	public void run() {
		
		// Runs on the Timer's background thread, not the UI thread, which is why flushLogBuffer()
		// locks the buffer.
		recorder.flushLogBuffer();
		
	}
}
