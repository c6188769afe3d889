package com.pelviza.xctung.xbee.operations;

import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.models.FirmwareUpdaterTexts;

/**
 * This class provides a skeleton for the XBee firmware updaters. <br>
 * It contains the common methods to all updaters.
 */
public abstract class AbstractFirmwareUpdater implements FirmwareUpdaterTexts {
	
	// Constants.
	/** The transfer mode for the XModem traansference. */
	public static final int TRANSFER_MODE_XMODEM = 0;
	/** The transfer mode for the Propietary transference. */
	public static final int TRANSFER_MODE_PROPRIETARY = 1;
	/** The transfer mode for the Extende Propietary transference. */
	public static final int TRANSFER_MODE_PROPRIETARY_EXTENDED = 2;
	
	public static final int SECOND_MS = 1000;
	
	/** A simple progress bar. */
	public static final String HEADLESS_PROGRESS_BAR = "\n0%                     50%                     100%" +
														 "\n|-----------------------|------------------------|";
	
	/**
	 * Three bytes long, the only length compareBootloaderVersions accepts.
	 */
	public static final byte[] DESTRUCTIVE_BOOTLOADER_VERSION = new byte [] { (byte) 0x01, (byte) 0x01, (byte) 0x08};
	
	protected static final int TRANSFER_DELTA = 2;
	
	protected IOperationProgressListener listener;
	
	/**
	 * Stays null until a subclass reads it from the device.
	 */
	protected byte[] deviceBootloaderVersion = null; 
		
	// Constructor.
	/**
	 * Class constructor. Instantiates a new
	 * <code>AbstractFirmwareUpdater</code> object with the given parameters.
	 * 
	 * @param listener the listener for the progress of the updater
	 */
	public AbstractFirmwareUpdater(IOperationProgressListener listener) {
		this.listener = listener;
	}
		
    // Public Methods.
	/**
	 * Starts a new monitor task with the given name and maximum value.
	 * 
	 * @param name the name to show in the task
	 * @param max the maximum value of the task
	 * @param monitorConsole whether to print the text into the console or not
	 * 
	 * @see #beginMonitorSubTask(String, boolean)
	 */
	public void beginMonitorTask(String name, int max, boolean monitorConsole) {
		if (listener != null)
			listener.beginTask(name, max);
		if (monitorConsole)
			addLogText("- " + name + ".. ");
	}
	
	/**
	 * Starts a new monitor subtask with the given name for the current task 
	 * defined with {@code beginMonitorTask(String, int, boolean)}.
	 * 
	 * @param name the name to show in the subtask
	 * @param monitorConsole whether to print the text into the console or not
	 */
	public void beginMonitorSubTask(String name, boolean monitorConsole) {
		if (listener != null)
			listener.subTask(name);
		if (monitorConsole)
			addLogText("- " + name + ".. ");
	}
	
	/**
	 * Notifies the progress monitor of increment of work.
	 * 
	 * @param amount the amount of work done
	 */
	public void monitorWorked(int amount) {
		if (listener == null)
			return;
		listener.worked(amount);
	}
	
	/**
	 * Adds a new text line to the output of the updater GUI.
	 * 
	 * @param msg the message to add
	 */
	public void addLogLine(String msg) {
		// The listener takes precedence over the headless logger; with neither, the message is
		// dropped.
		if (listener != null)
			listener.addLogLine(msg);
		else if (XBeeAddon.getHeadlessLogger() != null)
			XBeeAddon.getHeadlessLogger().logLine(msg);
	}
	
	/**
	 * Adds text to the output of the updater GUI, without changing row.
	 * 
	 * @param msg the message to add
	 */
	public void addLogText(String msg) {
		if (listener != null)
			listener.addLogText(msg);
		else if (XBeeAddon.getHeadlessLogger() != null)
			XBeeAddon.getHeadlessLogger().logText(msg);
	}
	

	/**
	 * Throws a new error in the text console. It is used
	 * to indicate an error during firmware updating.
	 * 
	 * @param msg the error msg to show.
	 * @param continueWithOperation to whether continue or not with the operation.
	 * 
	 * @see #throwError(String, boolean, boolean)
	 */
	public void throwError(String msg, boolean continueWithOperation) {
		throwError(msg, continueWithOperation, true);
	}

	/**
	 * Throws a new error in the text console. It is used
	 * to indicate an error during firmware updating.
	 * 
	 * @param msg the error msg to show.
	 * @param continueWithOperation to whether continue or not with the operation.
	 * 
	 * @see #throwError(String, boolean)
	 */
	public void throwError(String msg, boolean continueWithOperation, boolean showErrorMsg) {
		addLogLine("[ERROR]");
		addLogLine("        " + msg);
		if (showErrorMsg)
			XBeeAddon.openError("Error updating the radio firmware", msg);
		// A stopping error replaces the task with an unbounded one (max -1) and ends the update.
		if (!continueWithOperation) {
			beginMonitorTask("Error updating the radio firmware: " + msg, -1, false);
			setFinished(false);
		}
	}
	
	public void throwErrorText(String msg) {
		addLogLine("[ERROR]");
		addLogLine("        " + msg);
		XBeeAddon.openError("Error updating the radio firmware", msg);
	}

	/**
	 * Only the listener is notified; isOk does not change what happens.
	 */
	protected void setFinished(boolean isOk) {
		if (listener == null)
			return;
		listener.finishUpdate();
		if (isOk)
			return;
	}
	
	/**
	 * Prints the header for a transfer of Program or Verify into the log screen.
	 */
	public void printTransferHeader() {
		// Only headless mode gets the header bar that printTransferProgress fills with '#'.
		if (XBeeAddon.isHeadless())
			addLogLine(HEADLESS_PROGRESS_BAR);
	}

	/**
	 * Returns the new start index for the next call. In headless mode one '#' is printed per
	 * TRANSFER_DELTA percent, so 100% fills the bar with 50 marks. Example: startIndex 10 and
	 * progress 15 print two marks and return 14, carrying the odd percent to the next call.
	 * Otherwise a '+' is printed per block with a new row every 32 blocks, and progress is
	 * returned as is.
	 */
	public int printTransferProgress(int startIndex, int progress, int blocksSent) {
		if (!XBeeAddon.isHeadless()) {
			if ((blocksSent % 32) == 0)
				addLogText("\n        +");
			else
				addLogText("+");
			return progress;
		}
		int progressToPrint = progress - startIndex;
		if (progressToPrint < TRANSFER_DELTA)
			return startIndex;
		progressToPrint /= TRANSFER_DELTA;
		for (int i = 0; i < progressToPrint; i++)
			addLogText("#");
		// The shift multiplies by 2, so it matches TRANSFER_DELTA only while that constant is 2.
		startIndex += (progressToPrint<<1);
		return startIndex;
	}
	
	// Public Static Methods.
	/**
	 * Compares the two given bootloader versions.
	 * 
	 * @param v1 the first bootloader version.
	 * @param v2 the second bootloader version.
	 * 
	 * @return - -1 if any of the given bootloader versions is incorrect.<br>
	 *         - 0 if {@code v1 == v2}.<br>
	 *         - 1 if {@code v1 > v2}.<br>
	 *         - 2 if {@code v1 < v2}.
	 */
	public static int compareBootloaderVersions(byte[] v1, byte[] v2) {
		// Check parameters.
		if (v1 == null || v1.length != 3 || v2 == null || v2.length != 3)
			return -1;
		// Check pos 0.
		if ((int)v1[0] > (int)v2[0])
			return 1;
		else if ((int)v1[0] < (int)v2[0])
			return 2;
		// Check pos 1.
		if ((int)v1[1] > (int)v2[1])
			return 1;
		else if ((int)v1[1] < (int)v2[1])
			return 2;
		// Check pos 2.
		if ((int)v1[2] > (int)v2[2])
			return 1;
		else if ((int)v1[2] < (int)v2[2])
			return 2;
		
		return 0;
	}
	
	/**
	 * Time is in milliseconds and only whole seconds are waited, so 2500 gives two sleeps and two
	 * work units. An interrupt is ignored and the wait goes on.
	 */
	protected void waitForReset(long time) {
		beginMonitorTask("Updating XBee radio firmware...", (int)time / SECOND_MS, false);
		beginMonitorSubTask("Waiting for module to reset.", true);
		for (long i = 0; i < time / SECOND_MS; i++) {
			try {
				Thread.sleep(SECOND_MS);
			} catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
			monitorWorked(1);
		}
	}
}
