package com.pelviza.xctung.xbee.operations.usb;

import com.pelviza.xbee.XBeePureJavaSerialPort;
import com.pelviza.xbee.models.CellularAssociationIndication;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.models.CellularModemManager;
import com.pelviza.xctung.xbee.operations.FirmwareUpdater;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("restriction")
public class TelitTfiUsbUpdater extends AbstractUsbUpdater {

	/*
	 * ==============================
	 * CONSTANTS
	 * ==============================
	 */

	// The lock used to avoid simultaneous USB updates.
	private static final ReentrantLock LOCK = new ReentrantLock(true);

	private static final String ME310_DIAGNOSTICS_PARENT = "VID_1BC7&PID_110A&MI_00";
	private static final String ME310_DIAGNOSTICS = ME310_DIAGNOSTICS_PARENT + "\\%s0000";
	private static final String ME310_MODEM1 = "VID_1BC7&PID_110A&MI_01\\%s0001";
	private static final String ME310_MODEM2 = "VID_1BC7&PID_110A&MI_02\\%s0002";
	private static final String ME310_WWAN = "VID_1BC7&PID_110A&MI_03\\%s0003";

	private static final String TFI_MODEM_NOT_FOUND = "TRY TO POWER CYCLE MANUALLY";
	private static final String TFI_IMEI_PATTERN = "IMEI: (\\d{15})";
	private static final String TFI_PROCESS_TIME_PATTERN = "Global duration (\\d{2}):(\\d{2}):(\\d{2}).\\d{3}";
	private static final String TFI_DONE = ">>> Done - press any key to close the application";

	private static final String TFI_LOG_FILE_PATTERN = "%s_%s_\\d+\\.log";
	private static final String TFI_DBG_LOG_FILE_PATTERN = "dbgLog_%s_\\d+\\.log";
	private static final String TFI_LOG_DATE_FORMAT = "yyyyMMdd";
	private static final String TFI_LOG_SUCCESS = "PASS,0";
	private static final String ERROR_LOG_DATE_FORMAT = "yyyyMMddHHmmssSSS";
	private static final String ERROR_LOG_FILE = "log_%s_%s.log";

	private static final int UPDATE_TIMEOUT = 600000;

	/*
	 * ==============================
	 * ATTRIBUTES
	 * ==============================
	 */

	private static int AVERAGE_TIME_SECONDS = 90;
	private static int NUMBER_OF_UPDATES = 0;

	private int reportedTicks = 0;
	private int newPercent = 0;

	private String imei;

	private boolean updateSuccess = false;
	private boolean updateFail = false;

	public TelitTfiUsbUpdater(FirmwareUpdater firmwareUpdater, CellularModemManager modemManager) {
		super(firmwareUpdater, modemManager);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.usb.AbstractUsbUpdater#transferFile(java.io.File)
	 */
	@Override
	public boolean transferFile(File selectedFile) {

		boolean success = false;

		firmwareUpdater.beginMonitorTask(TASK_WAITING_UPDATE_MODEM, -1, false);
		firmwareUpdater.beginMonitorSubTask("", false);

		// This fair lock is static, so only one update runs at a time across all instances. It is
		// taken after the "waiting" task is shown, so queued callers display that text.
		LOCK.lock();
		try {

		int retries = 0;
		int tryNumber = 0;
		// The post-increment check allows at most USB_UPDATE_RETRIES (3) attempts.
		while (retries++ < USB_UPDATE_RETRIES && !success) {

			if (firmwareUpdater.isStopped())
				break;

			tryNumber++;
			if (tryNumber > 1) {
				firmwareUpdater.addLogLine("[ERROR]");
				firmwareUpdater
						.addLogText(String.format("- Transferring cellular modem firmware... (retry #%s) ",
								tryNumber));
			}
			reportedTicks = 0;
			newPercent = 0;
			boolean processTimeParsed = false;
			updateSuccess = false;
			updateFail = false;
			imei = "";

			try {
				// Set the USB physical layer.
				firmwareUpdater.beginMonitorTask(TASK_CONFIGURING_USB_MODE, -1, false);
				modemManager.enableMode(CellularAssociationIndication.DIRECT_USB_MODE, false);

				// Sleep two seconds with the USB mode disabled for the configuration to apply successfully.
				sleep(2000);

				// The port list is captured while USB mode is off. Any port missing from it
				// afterwards is treated as a modem port.
				List<String> preInstallPorts = Arrays.asList(XBeePureJavaSerialPort.listSerialPorts());

				// Now enable and reset the module.
				modemManager.enableMode(CellularAssociationIndication.DIRECT_USB_MODE, true);
				modemManager.resetModule();

				firmwareUpdater.beginMonitorTask(TASK_WAITING_MODEM_PORT, -1, false);

				// Now wait for the USB Telit drivers to wake up.
				if (!waitForTelitDrivers(preInstallPorts, XBeeAddon.getPreferencesListener()
						.getModemUsbDriversTimeout())) {
					errorMessage = XBeeAddon.isXCTUDerived()
							? "Could not communicate with the Cellular modem over USB. Please make sure the latest USB drivers are installed and you are using either a Digi XBIB-CU-TH development board with the switches set to OFF or your own hardware that makes a USB port available to your PC."
							: ERROR_COULD_NOT_FIND_DRIVERS;
					firmwareUpdater.addLogLine("");
					// This continue still runs the finally block, so USB mode is switched off and
					// TFI files are removed before the next try.
					continue;
				}

				Process process = new ProcessBuilder(selectedFile.getAbsolutePath()).start();
				long startTime = System.currentTimeMillis();

				// One tick per kilobyte of the firmware file.
				final int totalTicks = (int)(selectedFile.length() / 1024) + 1;

				BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
				Pattern pattern = Pattern.compile(TFI_PROCESS_TIME_PATTERN);
				Pattern imeiPattern = Pattern.compile(TFI_IMEI_PATTERN);
				Matcher matcher = null;

				// Date used in the names of the TFI log files.
				String date = new SimpleDateFormat(TFI_LOG_DATE_FORMAT).format(new Date());

				// Hard cap of 600000 ms, which is 10 minutes, after which the TFI process is
				// destroyed.
				long endTime = System.currentTimeMillis() + UPDATE_TIMEOUT;

				firmwareUpdater.beginMonitorTask("Updating cellular modem firmware over USB...", totalTicks,
						false);
				firmwareUpdater.addLogLine("\n");
				// This will run behind the TELIT process to update the process bar
				Thread progressThread = new Thread(new Runnable() {
					@Override
					public void run() {
						long endTime = System.currentTimeMillis() + AVERAGE_TIME_SECONDS * 1000;
						// Spreads the ticks over the learned average duration. For example, 501 /
						// 90 gives 5 ticks per second. When totalTicks is below
						// AVERAGE_TIME_SECONDS this is 0 and the bar does not move.
						int millis_ticks = totalTicks / AVERAGE_TIME_SECONDS;
						while (process.isAlive() && System.currentTimeMillis() < endTime) {
							newPercent = reportedTicks * 100 / totalTicks;
							reportedTicks += millis_ticks;
							firmwareUpdater.beginMonitorSubTask(
									String.format("Programming cellular modem:    %s%%", newPercent), false);
							firmwareUpdater.monitorWorked(millis_ticks);
							sleep(1000);
						}
					}
				});
				progressThread.start();

				// Read update log in the meantime
				StringBuilder partialLine = new StringBuilder();
				while (process.isAlive()) {
					// ready() keeps the read from blocking, so the log-file and timeout checks
					// below still run about once a second.
					while (stdout.ready()) {
						int c = stdout.read();
						if (c == -1) {
							break;
						}
						if (c != '\n') {
							partialLine.append((char) c);
							continue;
						}
						String line = partialLine.toString().replace("\r", "");
						partialLine.setLength(0);
						// If the line is null there is nothing else to read.
						if (line == null) {
							break;
						}
						firmwareUpdater.addLogLine(line);
						if (line.contains(TFI_MODEM_NOT_FOUND)) {
							// The modem was not found, stop the process.
							process.destroy();
							break;
						}
						Matcher imeiMatcher = imeiPattern.matcher(line);
						if (imeiMatcher.matches()) {
							imei = imeiMatcher.group(1);
						}
						matcher = pattern.matcher(line);
						if (matcher.matches()) {
							try {
								// For example, "Global duration 00:01:30.250" gives 90 seconds.
								int secs = Integer.parseInt(matcher.group(1)) * 3600
										+ Integer.parseInt(matcher.group(2)) * 60
										+ Integer.parseInt(matcher.group(3));
								addExecutionTime(secs);
								processTimeParsed = true;
							} catch (NumberFormatException ex) {
								// Ignore malformed durations.
							}
						}
						if (line.contains(TFI_DONE)) {
							updateSuccess = true;
						}
					}
					// The closing prompt may wait for its key without a line break.
					if (partialLine.indexOf(TFI_DONE) >= 0) {
						updateSuccess = true;
					}
					// This becomes true on either a PASS result log (which also sets
					// updateSuccess) or a debug log (which sets updateFail). In both cases the
					// process is destroyed.
					if (processFinished(date)) {
						if (updateSuccess && !processTimeParsed) {
							// The wall-clock duration is used only when TFI printed no duration of
							// its own.
							addExecutionTime((int)((System.currentTimeMillis() - startTime) / 1000));
						}
						// The TFI process wrote its result log, stop it.
						process.destroy();
					}
					if (System.currentTimeMillis() > endTime) {
						process.destroy();
					}

					sleep(1000);
				}

				progressThread.join();
				stdout.close();
				process.getOutputStream().close();
				process.getErrorStream().close();

				// A destroyed process usually has a non-zero exit value, so updateSuccess decides
				// the outcome in that case.
				if (process.exitValue() != 0 && !updateSuccess) {
					errorMessage = XBeeAddon.isXCTUDerived()
							? "Could not communicate with the Cellular modem over USB. Please make sure the latest USB drivers are installed and you are using either a Digi XBIB-CU-TH development board with the switches set to OFF or your own hardware that makes a USB port available to your PC."
							: ERROR_COULD_NOT_PROGRAM_MODEM;
					if (updateFail) {
						errorMessage += "\n\n" + String.format(ERROR_SEE_LOG, new File(getExecutionDir(), LOGS_DIR)
								.getAbsolutePath());
					}
					continue;
				}

				// In case the bar did not get to 100%
				firmwareUpdater.beginMonitorSubTask(String.format("Programming cellular modem:    %s%%", 100),
						false);
				// Adds whatever the progress thread left unreported, so the monitor receives
				// totalTicks in total.
				firmwareUpdater.monitorWorked(totalTicks - reportedTicks);
				success = true;

			} catch (Exception e) {
				errorMessage = e.getMessage();
				e.printStackTrace();
			} finally {
				// This runs after every attempt, including those left through continue.
				modemManager.enableMode(CellularAssociationIndication.DIRECT_USB_MODE, false);
				sleep(1000);
				removeTfiFiles();
			}
		}

		} finally {
			LOCK.unlock();
		}

		return success;
	}

	/**
	 * Waits until the Telit drivers are successfully installed.
	 *
	 * @param preInstallPorts The port names before installing Telit drivers.
	 * @param timeout The timeout to wait for the drivers to be installed.
	 *
	 * @return {@code true} if the Telit drivers are successfully installed, {@code false} otherwise.
	 */
	private boolean waitForTelitDrivers(List<String> preInstallPorts, long timeout) {
		long limit = System.currentTimeMillis() + timeout;

		while (System.currentTimeMillis() < limit) {
			// Look for a new port that belongs to the modem.
			String[] ports = XBeePureJavaSerialPort.listSerialPorts();
			for (String port : ports) {
				if (preInstallPorts.contains(port))
					continue;

				String groupKey = getSubkey(port, ME310_DIAGNOSTICS_PARENT);
				if (groupKey == null)
					continue;

				// Strips the 4-character "0000" suffix that ME310_DIAGNOSTICS appends. For
				// example, "ABC0000" becomes "ABC", from which the other interface keys such as
				// "...MI_01\ABC0001" are built.
				groupKey = groupKey.substring(0, groupKey.length() - 4);

				// Registry keys of every modem USB interface.
				String diagnosticsKey = String.format(REGISTRY_PATH_USB, String.format(ME310_DIAGNOSTICS, groupKey));
				String modem1Key = String.format(REGISTRY_PATH_USB, String.format(ME310_MODEM1, groupKey));
				String modem2Key = String.format(REGISTRY_PATH_USB, String.format(ME310_MODEM2, groupKey));
				String wwanKey = String.format(REGISTRY_PATH_USB, String.format(ME310_WWAN, groupKey));

				// The start flag is false only on the first pass. The extra 10-second delay
				// applies only when the keys appeared after some waiting.
				for (boolean start = false; System.currentTimeMillis() < limit; start = true) {
					// All of the above names should be present
					if (getKeyParameter(diagnosticsKey, REGISTRY_SERVICE) != null
							&& getKeyParameter(modem1Key, REGISTRY_SERVICE) != null
							&& getKeyParameter(modem2Key, REGISTRY_SERVICE) != null
							&& getKeyParameter(wwanKey, REGISTRY_SERVICE) != null
							&& getKeyParameter(diagnosticsKey, REGISTRY_FRIENDLY_NAME) != null
							&& getKeyParameter(modem1Key, REGISTRY_FRIENDLY_NAME) != null
							&& getKeyParameter(modem2Key, REGISTRY_FRIENDLY_NAME) != null
							&& getKeyParameter(wwanKey, REGISTRY_FRIENDLY_NAME) != null) {
						if (start) {
							// There is still a delay until the modem fully wakes up.
							sleep(10000);
						}
						return true;
					}

					// Keep waiting
					sleep(500);
				}
				// Only the first new port that maps to the diagnostics group is waited on. On
				// timeout this returns false without trying the other ports.
				return false;
			}
			sleep(500);
		}
		return false;
	}

	/**
	 * Removes the Telit tfi logs.
	 */
	private void removeTfiFiles() {
		File executionFolder = getExecutionDir();

		String imei = getImei();

		for (File child : executionFolder.listFiles()) {
			if (child.isFile()
					&& ((!imei.isEmpty() && child.getName().startsWith(imei))
							|| child.getName().startsWith("appcfg_bck") || child.getName().startsWith("dbgLog"))) {
				child.delete();
			}
		}
	}

	/**
	 * Returns {@code true} if the TFI process has finished, {@code false} otherwise.
	 *
	 * @param todaysDate The system today's date.
	 *
	 * @return {@code true} if the TFI process has finished, {@code false} otherwise.
	 */
	private boolean processFinished(String todaysDate) {
		String imei = getImei();

		// getImei falls back to the device IMEI or 64-bit address until TFI prints one, so the
		// expected name can change between polls.
		String logFile = String.format(TFI_LOG_FILE_PATTERN, imei, todaysDate);
		String debugLogFile = String.format(TFI_DBG_LOG_FILE_PATTERN, todaysDate);

		Scanner scanner = null;

		for (File child : getExecutionDir().listFiles()) {
			if (child.isFile()) {
				if (Pattern.matches(logFile, child.getName())) {
					// The TFI log file reports the update result.
					try {
						// open the file
						scanner = new Scanner(child);

						// read until a single line contains PASS, which means it was successful.
						while (scanner.hasNextLine()) {
							if (scanner.nextLine().contains(TFI_LOG_SUCCESS)) {
								updateSuccess = true;
								return true;
							}
						}
					} catch (FileNotFoundException ex) {
						// The file probably does not exist yet.
						// We will try again later.
						// Do nothing.
					} finally {
						if (scanner != null) {
							scanner.close();
						}
					}
				} else if (Pattern.matches(debugLogFile, child.getName())) {
					// Keep a copy of the debug log, the original is removed afterwards.
					updateFail = true;
					String now = new SimpleDateFormat(ERROR_LOG_DATE_FORMAT).format(new Date());
					File mErrorLog = new File(child.getParentFile(), String.format(ERROR_LOG_FILE, imei, now));
					try {
						Files.copy(child.toPath(), mErrorLog.toPath(), StandardCopyOption.REPLACE_EXISTING);
					} catch (IOException ex) {
						// Ignore copy errors.
					}
					// A debug log counts as finished even when the copy fails. The copy keeps it
					// after removeTfiFiles deletes "dbgLog" files.
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Performs the update time calculation.
	 *
	 * @param seconds The time of each update, in seconds.
	 */
	private void addExecutionTime(int seconds) {
		// This is an integer running mean shared by all instances. For example, with an average of
		// 90, 0 updates and a 120-second run, the average becomes 120; a later 60-second run gives
		// (120 + 60) / 2 = 90.
		AVERAGE_TIME_SECONDS = (AVERAGE_TIME_SECONDS * NUMBER_OF_UPDATES + seconds) / (NUMBER_OF_UPDATES + 1);
		NUMBER_OF_UPDATES++;
	}

	/**
	 * Returns the 15 digit cellular modem's IMEI.
	 *
	 * @return The 15 digit cellular modem's IMEI, or the device's 64-bit address if the IMEI is not known.
	 */
	private String getImei() {
		// This prefers the IMEI parsed from the TFI output. The field is reset to "" at the start
		// of each attempt.
		if (imei != null && !imei.isEmpty()) {
			return imei;
		}
		if (modemManager.getXBeeDevice().getIMEIAddress() != null) {
			return modemManager.getXBeeDevice().getIMEIAddress().toString();
		} else {
			// Fall back to the 64-bit address.
			return modemManager.getXBeeDevice().get64bitAddress().toString();
		}
	}

}
