package com.pelviza.xctung.xbee.listeners;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.operations.DeviceRecoverer;

/**
 * This interface provides notification methods related with operation progress.
 */
public interface IOperationProgressListener {
	/**
	 * Pass as totalWork to beginTask when the amount of work is not known in advance.
	 */
	public static final int UNKNOWN_WORK = -1;

	/**
	 * Action codes passed as the type argument of startAction; each value must stay distinct.
	 */
	public static final int ACTION_PUT_JUMPER = 0;
	public static final int ACTION_PUT_JUMPER_AT = 1;
	public static final int ACTION_REMOVE_JUMPER = 2;
	public static final int ACTION_RESET_DEVICE = 3;
	public static final int ACTION_RESET_DEVICE_ONLY_CANCEL = 4;

	public void startProgress(String title, boolean cancellable);
	public void finishProgress();

	public void startAction(DeviceRecoverer action, int type);
	public void finishAction();

	public void startUpdate();
	public void finishUpdate();

	public void beginTask(String name, int totalWork);
	public void subTask(String name);
	public boolean isCanceled();
	public void worked(int work);
	public void done();

	public void addLogLine(String message);
	public void addLogText(String text);

	/**
	 * Adds the given work to the progress, as {@link #worked(int)} does.
	 * 
	 * @param work The work done.
	 */
	public void monitorWorked(int work);

	/**
	 * Shows an error to the user.
	 * 
	 * @param title The title of the error.
	 * @param message The error message.
	 */
	public void openError(String title, String message);

	/**
	 * Asks the user to prepare the cellular modem USB update.
	 * 
	 * @param includeIntro Selects which variant of the dialog is shown.
	 * 
	 * @return {@code true} if the user accepted, {@code false} otherwise.
	 */
	public boolean openModemUpdateUsbDialog(boolean includeIntro);

	/**
	 * Asks the user for the cellular modem version to install.
	 * 
	 * @param firmware The firmware to install.
	 * @param device The device to update.
	 * 
	 * @return The selected modem version, {@code null} if the user canceled.
	 */
	public String openModemVersionDialog(XBeeFirmware firmware, XBeeDevice device);
}
