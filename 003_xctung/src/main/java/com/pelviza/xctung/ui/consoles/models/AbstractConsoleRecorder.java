package com.pelviza.xctung.ui.consoles.models;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeInterface;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.managers.XBeeFirmwaresManager;
import com.pelviza.xctung.ui.consoles.utils.ConsoleSessionConstants;
import com.pelviza.xctung.utils.DateUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;

/**
 * Represents a generic console recorder.
 * 
 */
public abstract class AbstractConsoleRecorder implements ConsoleSessionConstants {

	// Constants.
	protected static final String END_LINE           = "\r\n";
	protected static final String TEXT_SELECT_RECORD_FILE_DEST = "Select the destination session file.";
	protected static final String TEXT_UNKNOWN       = "UNKNOWN";
	
	protected static final String LOG_EXTENSION   = ".log";
	protected static final String FILTER_LOG      = "*" + LOG_EXTENSION;
	
	protected static final String DATE_FORMAT = "MM-dd-yyyy HH:mm:ss.SSS";
	
	/**
	 * Period in milliseconds between runs of the write task.
	 */
	protected static final int WRITE_PERIOD = 2000; // 2 seconds.
	
	// Variables.
	protected StringBuilder logBuffer;
	
	protected boolean running = false;
	
	private TimerTask writeTask;
	private Timer timer = null;
	
	protected File destinationFile;
	
	protected XBeeInterface xbeeInterface;
	
	private XBeeFirmwaresManager firmwaresManager;

	/**
	 * Class constructor. Instantiates a new {@code AbstractConsoleRecorder} with the given parameters.
	 * 
	 * @param xbeeInterface The interface this console is attached to.
	 */
	public AbstractConsoleRecorder(XBeeInterface xbeeInterface) {
		this.xbeeInterface = xbeeInterface;
	}
	
	/**
	 * Starts recording.
	 * 
	 * @return {@code true} if the recorder successfully started, {@code false} otherwise.
	 */
	public boolean startRecording() {
		// Check if already running.
		if (running)
			return false;
		
		// Ask for the destination file if none is set.
		if (destinationFile == null) {
			// A chosen file is kept until stopRecording() clears it, so the dialog appears only
			// when none is set.
			String filePath = getDestinationFilePath();
			if (filePath == null)
				return false;
			destinationFile = new File(filePath);
		}
		
		// Generate the session header.
		String header = generateSessionHeader();
		
		BufferedWriter writer = null;
		
		try {
			// Create the file with the header.
			if (!destinationFile.exists())
				destinationFile.createNewFile();
			
			// Opens without append, so an existing file is truncated and the header always starts
			// the file.
			writer = new BufferedWriter(new FileWriter(destinationFile));
			// Write the header and an empty line to separate it from the contents.
			writeConsoleLine(header, writer);
			// The blank line after the header is skipped by the reader when it looks for the
			// header.
			writeConsoleLine("", writer);
			
		} catch (IOException e) {
			e.printStackTrace();
			return false;
			
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) { /* Ignore exception. */ }
			}
		}
		
		// Schedule timer to run the writing task.
		if (timer == null)
			timer = new Timer();
		writeTask = new LogBufferFlushTask(this);
		timer.schedule(writeTask, WRITE_PERIOD, WRITE_PERIOD);
		
		// Initialize the buffer to store here all the log entries until we dump all data to the disk.
		logBuffer = new StringBuilder();
		running = true;
		
		return true;
	}
	
	/**
	 * Stops recording.
	 */
	public void stopRecording() {
		// Check if already stopped.
		if (!running)
			return;
		
		// Cancel the write timer.
		writeTask.cancel();
		timer.cancel();
		timer = null;
		
		// Flush the current log buffer to the file.
		flushLogBuffer();
		
		// Mark the recorder as stopped.
		running = false;
		
		// Cleared so the next startRecording() asks for a destination again.
		destinationFile = null;
	}
	
	/**
	 * Returns whether or not data is being logged to file.
	 * 
	 * @return {@code true} if data is being streamed to file, {@code false} otherwise.
	 */
	public boolean isRecording() {
		return running;
	}
	
	/**
	 * Flushes the current log buffer to the corresponding log file.
	 */
	final void flushLogBuffer() {
		BufferedWriter writer = null;
		
		// Locks the buffer so the timer thread's flush and the reset of the buffer happen as one
		// step.
		synchronized (logBuffer) {
			try {
				if (!destinationFile.exists())
					destinationFile.createNewFile();
				// Appends, keeping the header written by startRecording().
				writer = new BufferedWriter(new FileWriter(destinationFile, true));
				writer.write(logBuffer.toString());
				writer.flush();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) { /* Ignore exception. */ }
				}
			}
			// The buffer is emptied even when the write failed, so that text is not written again.
			logBuffer.setLength(0);
		}
	}
	
	/**
	 * Pops-up a file dialog to choose where to save the data and returns the full path of 
	 * the selected file.
	 * 
	 * @return Full path of the file where to store the session data.
	 */
	protected String getDestinationFilePath() {
		FileDialog fileDialog = new FileDialog(XctungPlugin.getStandardDisplay().getActiveShell(), SWT.SAVE);
		// SWT asks the user to confirm before replacing an existing file.
		fileDialog.setOverwrite(true);
		fileDialog.setText(TEXT_SELECT_RECORD_FILE_DEST);
		fileDialog.setFilterExtensions(new String[]{FILTER_LOG});
		fileDialog.setFileName(getFilePrefix() + DateUtils.getDateNow() + LOG_EXTENSION);
		// Null when the user cancels the dialog, which makes startRecording() return false.
		return fileDialog.open();
	}

	/**
	 * Returns the prefix of the filename.
	 * 
	 * @return Prefix of the filename.
	 */
	protected abstract String getFilePrefix();
	
	/**
	 * Generates the header for the console session log file.
	 * 
	 * @return Header for the console session log file.
	 */
	protected String generateSessionHeader() {
		String timestamp = new SimpleDateFormat(DATE_FORMAT).format(new Date());
		String result = "";
		if (xbeeInterface instanceof XBeeDevice) {
			
			XBeeDevice xbee = (XBeeDevice)xbeeInterface;
			// Function.
			String function = TEXT_UNKNOWN;
			AbstractConsoleRecorder self = this;
			if (self.firmwaresManager == null)
				self.firmwaresManager = XctungPlugin.getDefault().getXBeeFirmwaresManager();
			XBeeFirmware firmware = self.firmwaresManager.getXBeeFirmware(xbee);
			if (firmware != null)
				function = firmware.getFunction();
			// Generate the device description.
			String generatorHeader = String.format("%s,%s,%s,%s,%s,%s,%s", xbee.getNodeIdentifier(), 
					xbee.getAddressString(), function, xbee.getFirmwareVersion(), 
					xbee.getXBeeInterface().toString(), xbee.getXBeeProtocol().getID(), String.valueOf(xbee.getHardwareVersion().getValue()));
			
			// The labels AT, API and API2 are mapped back to modes by
			// AbstractConsoleReader.getMode(). Every mode not listed is recorded as API.
			switch (xbee.getMode()) {
			case AT:
				result = String.format("%s,-,%s,\"%s\"", timestamp, "AT", generatorHeader);
				break;
			case API:
			default:
				result = String.format("%s,-,%s,\"%s\"", timestamp, "API", generatorHeader);
				break;
			case API_ESCAPE:
				result = String.format("%s,-,%s,\"%s\"", timestamp, "API2", generatorHeader);
				break;
			}
		} else
			result = String.format("%s,-,%s,\"%s\"", timestamp, "SERIAL", xbeeInterface.toString());
		return result;
	}
	
	/**
	 * Appends a new line with the given text to the writer.
	 * 
	 * @param text The text to append at the end of the current line in the writer.
	 * @param writer The {@code BufferedWriter} used to write the line.
	 * 
	 * @throws IOException if an error occurs while writing the text in the writer.
	 */
	protected void writeConsoleLine(String text, BufferedWriter writer) throws IOException {
		// A null writer is ignored and writes nothing.
		if (writer == null)
			return;
		writer.write(text + END_LINE);
		// Flushed per line so the header is on disk before the writer is closed.
		writer.flush();
	}
	
}
