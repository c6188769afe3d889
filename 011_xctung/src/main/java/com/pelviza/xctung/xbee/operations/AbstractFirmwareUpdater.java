package com.pelviza.xctung.xbee.operations;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.HardwareVersion;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.models.FirmwareUpdaterTexts;

/**
 * Abstract class with some common functionalities for firmware updaters.
 * <p>This class must be extended by firmware updater classes.</p>
 */
public abstract class AbstractFirmwareUpdater implements FirmwareUpdaterTexts{

	// Constants

	// Transfer mode XModem
	public static final int TRANSFER_MODE_XMODEM = 0;
	// Transfer mode proprietary
	public static final int TRANSFER_MODE_PROPRIETARY = 1;
	// Transfer mode Proprietary Extended
	public static final int TRANSFER_MODE_PROPRIETARY_EXTENDED = 2;

	/**
	 * In headless mode printTransferProgress prints one '#' for every TRANSFER_DELTA units of
	 * progress.
	 */
	protected static final int TRANSFER_DELTA = 2;
	public static final int SECOND_MS = 1000;
	/**
	 * Scale printed once by printTransferHeader in headless mode; the '#' marks from
	 * printTransferProgress then run beneath it.
	 */
	public static final String HEADLESS_PROGRESS_BAR = "\n0%                     50%                     100%\n|" +
			"-----------------------|------------------------|";

	/* Bootloader version that erases non-volatile memory when updating firmware. */
	public static final int[] DESTRUCTIVE_BOOTLOADER_VERSION = {0x01, 0x01, 0x08};

	// Listener to get update progress
	protected IOperationProgressListener listener;

	// Version of the bootloader of the device to be updated
	protected int[] deviceBootloaderVersion = null;

	// Whether the last update flashed the radio firmware
	protected boolean firmwareUpdated = false;
	
	// Constructors.

	/**
	 * Instantiates the firmware updater with the provided progress listener.
	 *
	 * @param listener Operation progress listener.
	 */
	public AbstractFirmwareUpdater(IOperationProgressListener listener){
		this.listener = listener;
	}

	/**
	 * Initializes the context to monitor an internal task using the listener and logs.
	 * <p>It should be invoked at the beginning of every internal task (when a phase begins).</p>
	 *
	 * @param taskName Name of the task that began.
	 * @param work Amount of monitor work of the task.
	 * @param logText {@code true} to log the task name, {@code false} otherwise.
	 */
	public void beginMonitorTask(String taskName, int work, boolean logText) {
		// The listener is optional; without one only the log output happens.
		if (listener != null)
			listener.beginTask(taskName, work);
		if (logText)
			addLogText("- " + taskName + ".. ");
	}

	/**
	 * Initializes the context to monitor an internal subtask using the listener and logs.
	 * <p>It should be invoked at the beginning of every internal subtask (when an internal task begins).</p>
	 *
	 * @param subTaskName Name of the subtask that began.
	 * @param logText {@code true} to log the subtask name, {@code false} otherwise.
	 */
	public void beginMonitorSubTask(String subTaskName, boolean logText) {
		if (listener != null)
			listener.subTask(subTaskName);
		if (logText)
			addLogText("- " + subTaskName + ".. ");
	}

	/**
	 * Increases the worked amount of the monitor.
	 *
	 * @param work Amount to increase on the monitor.
	 */
	public void monitorWorked(int work) {
		if (listener == null)
			return;

		listener.worked(work);
	}

	/**
	 * Logs the provided string through the listener or the headless logger, followed by a line separator.
	 *
	 * @param line String to log.
	 */
	public void addLogLine(String line) {
		// Output goes to the listener if set, else to the headless logger, and is dropped when
		// neither exists.
		if (listener != null)
			listener.addLogLine(line);
		else if (XBeeAddon.getHeadlessLogger() != null)
			XBeeAddon.getHeadlessLogger().logLine(line);
	}

	/**
	 * Logs the provided string through the listener or the headless logger. It does not log a line separator.
	 *
	 * @param text String to log.
	 */
	public void addLogText(String text) {
		if (listener != null)
			listener.addLogText(text);
		else if (XBeeAddon.getHeadlessLogger() != null)
			XBeeAddon.getHeadlessLogger().logText(text);
	}

	/**
	 * Logs the provided error and opens an error window with it.
	 *
	 * @param errorText Error string to log.
	 * @param finished {@code false} to create a new error task on the monitor and finish the update,
	 *                 {@code true} to do nothing else.
	 */
	public void throwError(String errorText, boolean finished) {
		// Shortcut that always opens the error window.
		throwError(errorText, finished, true);
	}

	/**
	 * Logs the provided error and optionally opens an error window with it.
	 *
	 * @param errorText Error string to log.
	 * @param finished {@code false} to create a new error task on the monitor and finish the update,
	 *                 {@code true} to do nothing else.
	 * @param openDialog {@code true} to open an error window, {@code false} otherwise.
	 */
	public void throwError(String errorText, boolean finished, boolean openDialog) {
		addLogLine("[ERROR]");
		addLogLine("        " + errorText);

		// In case of failure, prompt the error dialog if required.
		if (openDialog) {
			if (listener != null)
				listener.openError("Error updating the radio firmware", errorText);
			else 
				XBeeAddon.openError("Error updating the radio firmware", errorText);
		}

		// Create a new task on the monitor and finish the update.
		if (!finished) {
			// Shows the error as a new monitor task before finishing it; the work value of -1 is
			// passed to the listener as is.
			beginMonitorTask("Error updating the radio firmware" + ": " + errorText, -1, false);
			setFinished(false);
		}
	}

	/**
	 * Logs the provided error and opens an error window with it.
	 * <p>DOES NOT Finish the monitor.</p>
	 *
	 * @param errorText Error string to log.
	 */
	public void throwErrorText(String errorText) {
		// Logs and shows the error like throwError, but never starts an error task or calls
		// setFinished, so the monitor is left open.
		addLogLine("[ERROR]");
		addLogLine("        " + errorText);

		// In case of failure, prompt the error dialog.
		if (listener != null)
			listener.openError("Error updating the radio firmware", errorText);
		else 
			XBeeAddon.openError("Error updating the radio firmware", errorText);
	}
	
	/**
	 * Notifies the listener that the update has finished.
	 *
	 * @param finished Whether the update finished cleanly.
	 */
	protected void setFinished(boolean finished) {
		if (listener == null)
			return;

		listener.finishUpdate();
		if (finished)
			return;
	}

	/** 
	 * Prints part of the header of the transfer progress info  
	 */
	public void printTransferHeader() {
		if(XBeeAddon.isHeadless())
			addLogLine(HEADLESS_PROGRESS_BAR);
	}
	
	/** 
	 * Prints transfer progress info 
	 * @param prevCount previous byte count transferred
	 * @param byteCount current byte count transferred
	 * @param packCount current packet being sent
	 * @return the byte count to use as previous count in the next call
	 */
	public int printTransferProgress(int prevCount, int byteCount, int packCount) {
		if (!XBeeAddon.isHeadless()) {
			// Outside headless mode one '+' is printed per packet, and a new indented row starts
			// every 32 packets, beginning with packet 0.
			if (packCount % 32 == 0)
				addLogText("\n        +");
			else
				addLogText("+");
			return byteCount; // ignore prevCount;
		}
		// else headless mode print points etc.
		int delta = byteCount - prevCount;
		// Only whole steps are drawn and the remainder carries over: prevCount 10 and byteCount 15
		// print two '#' and return 14, so the leftover unit counts in the next call.
		if (delta >= TRANSFER_DELTA) {
			delta = delta / TRANSFER_DELTA;
			for (int i = 0; i < delta; i++)
				addLogText("#");
			prevCount = prevCount + delta * TRANSFER_DELTA;
		}
		return prevCount;
	}

	/**
	 * Compare the two bootloader versions.
	 * The provided arrays must have the length of 3 (major, minor, build)
	 * 
	 * @param bootloaderVersion1 - first bootloader version to check
	 * @param bootloaderVersion2 - second bootloader version to check
	 * 
	 * @return 1 if bootloaderVersion1 is greater than bootloaderVersion2, 
	 * 2 if bootloaderVersion1 is less than bootloaderVersion2 or
	 * 0 if both are equal; -1 in case of any error
	 */
	public static int compareBootloaderVersions(int[] bootloaderVersion1, int[] bootloaderVersion2) {

		// A null argument or one whose length is not 3 gives -1.
		if(bootloaderVersion1 == null || bootloaderVersion1.length != 3 ||
			bootloaderVersion2 == null || bootloaderVersion2.length != 3) 
			return -1;

		// Compare major, minor and build versions
		for(int i = 0; i < 3; i++) {
			// The first differing component decides, major before minor before build: {1,1,8}
			// against {1,2,0} gives 2. A result of 2, not -1, means "less".
			if(bootloaderVersion1[i] > bootloaderVersion2[i]) {
				return 1;
			}
			if (bootloaderVersion1[i] < bootloaderVersion2[i]) {
				return 2;
			}
		}
		return 0;
	}
		
	/**
	 * Returns whether the radio firmware of a profile must be flashed, as the
	 * profile's flash firmware action says.
	 * 
	 * @param profile - profile to apply
	 * @param firmware - firmware of the profile
	 * @param deviceFirmwareVersion - firmware version the device runs
	 * 
	 * @return {@code true} if the firmware must be flashed, {@code false} otherwise.
	 */
	protected boolean isFlashRequired(XBeeProfile profile, XBeeFirmware firmware, String deviceFirmwareVersion) {
		boolean sameVersion = firmware.getFirmwareVersion().equalsIgnoreCase(deviceFirmwareVersion);
		switch (profile.getFlashRadioFirmwareAction()) {
		case FLASH_ALWAYS:
			// Same version and profile version 0: no flash needed.
			return !(sameVersion && profile.getProfileVersion() == 0);
		case FLASH_DIFFERENT:
			return !sameVersion;
		default:
			return false;
		}
	}

	/**
	 * Returns whether the device can be updated directly to the given firmware,
	 * that is, it does not run a version older than the firmware's gating
	 * version.
	 * 
	 * @param firmware - firmware to flash
	 * @param device - device to update
	 * 
	 * @return {@code true} if the device can be updated directly, {@code false} otherwise.
	 */
	protected boolean isDeviceUpgradeable(XBeeFirmware firmware, XBeeDevice device) {
		if (firmware.getGatingVersion() == null)
			return true;
		try {
			return Integer.parseInt(firmware.getGatingVersion(), 16) <= Integer.parseInt(device.getFirmwareVersion(), 16);
		} catch (NumberFormatException e) {
			// Not a valid hexadecimal version.
			return true;
		}
	}

	/**
	 * Returns the XBee protocol of the given firmware.
	 * 
	 * @param firmware - firmware to get its protocol
	 * 
	 * @return The XBee protocol of the firmware.
	 */
	protected XBeeProtocol getXBeeProtocol(XBeeFirmware firmware) {
		HardwareVersion hv = HardwareVersion.get(ByteUtils.byteArrayToInt(HexUtils.hexStringToByteArray(firmware.getHardwareVersion())));
		return XBeeProtocol.determineProtocol(hv, firmware.getFirmwareVersion());
	}

	/**
	 * Returns the given bootloader version bytes, as a device reports them, in
	 * the form {@link #compareBootloaderVersions(int[], int[])} takes.
	 * 
	 * @param bootloaderVersion - bootloader version bytes (major, minor, build)
	 * 
	 * @return The unsigned values of the bytes, {@code null} if the given
	 * version is {@code null}.
	 */
	public static int[] toBootloaderVersion(byte[] bootloaderVersion) {
		if (bootloaderVersion == null)
			return null;
		int[] version = new int[bootloaderVersion.length];
		for (int i = 0; i < version.length; i++)
			version[i] = bootloaderVersion[i] & 0xFF;
		return version;
	}

	/**
	 * Waits for a reset with the provided timeout.
	 *
	 * @param timeout Timeout in milliseconds.
	 */
	protected void waitForReset(long timeout){
		// Work is the timeout in whole seconds: 2500 ms gives 2 units and two one-second waits,
		// and the remaining 500 ms is dropped. Under 1000 ms nothing is waited.
		beginMonitorTask("Updating XBee radio firmware...", (int)timeout / SECOND_MS, false);
		beginMonitorSubTask("Waiting for module to reset.", true);
	
		// Wait one second per iteration, updating the monitor.
		for (long i = 0; i < timeout / SECOND_MS; i++) {
			try {
				// An interrupt ends the wait and the thread's interrupt flag is set again.
				Thread.sleep(SECOND_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			monitorWorked(1);
		}

	}

}
