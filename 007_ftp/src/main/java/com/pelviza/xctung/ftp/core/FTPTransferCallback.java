package com.pelviza.xctung.ftp.core;

import com.pelviza.xctung.ftp.listeners.IFTPProgressListener;

import java.io.File;
import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;

public class FTPTransferCallback implements CopyStreamListener {
	
	// Constants.
	public static final int GET_FILE = 0;
	public static final int GET_DIR = 1;
	
	private static final String MSG_DOWNLOADING = "Downloading '%s'...";
	private static final String MSG_DOWNLOADING_DETAILED = "Downloading %s... %s%% (%s of %s bytes)";
	private static final String MSG_DOWNLOAD_CANCELED = "Download canceled";
	
	// Variables
	private FTPClient ftpsClient;
	private long currentFileSize = 0;
	private long currentFileCount = 0;
	private long totalSize = 0;
	private long accumulatedTickBytes = 0;
	private long bytesPerTick = 0;
	private double downloadWeight;
	private int action;
	
	private IFTPProgressListener listener = null;
	
	private File fileDownloading = null;
	
	/**
	 * Constructor
	 * 
	 * @param downloadWeight
	 */
	public FTPTransferCallback(FTPClient ftpsClient, double downloadWeight, IFTPProgressListener listener) {
		this.ftpsClient = ftpsClient;
		this.downloadWeight = downloadWeight;
		this.listener = listener;
	}
	
	@Override
	public void bytesTransferred(CopyStreamEvent event) {}
	
	@Override
	public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
		
		if (listener.isCanceled()) {
			try {
				listener.subTask(MSG_DOWNLOAD_CANCELED);
				ftpsClient.abor();
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (action != GET_FILE && action != GET_DIR)
			return;

		accumulatedTickBytes += bytesTransferred;
		currentFileCount += bytesTransferred;
		
		// Update the sub-task in the UI.
		double percent = ((currentFileCount * 100) / (double)currentFileSize);
		if (fileDownloading != null)
			listener.subTask(String.format(MSG_DOWNLOADING_DETAILED, fileDownloading.getName(),
					((int)percent), currentFileCount, currentFileSize));
		
		// If the size of the currently downloading file is _too_ small
		// (ie: much smaller than the total size of the files) it can be 
		// indistinguishable in the progress bar. Therefore, we are distributing
		// the entire download size over the number of bytes. 
		if (bytesPerTick == 0)
			return;
		
		if (accumulatedTickBytes >= bytesPerTick) {
			int ticks = (int)(accumulatedTickBytes / bytesPerTick);
			accumulatedTickBytes %= bytesPerTick;
			this.listener.worked(ticks);
		}
	}
	
	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
		
		resetDownloadVars(); // This will compute the bytes per tick
	}

	/**
	 * Notify the monitor that a download started.
	 * 
	 * @param action
	 * @param filePath
	 * @param filesize
	 */
	public void downloadStarted(int action, String filePath, long filesize) {
		this.action = action;
		if (totalSize == 0)
			setTotalSize(filesize);
			
		if (action == GET_FILE) {
			currentFileCount = 0;
			currentFileSize = filesize;
			fileDownloading = new File(filePath);
			this.listener.subTask(String.format(MSG_DOWNLOADING, fileDownloading.getName()));
		}
	}
	
	/**
	 * Notify the monitor that a download finished.
	 * 
	 */
	public void downloadFinished() {
		this.action = -1;
	}

	/**
	 * Returns whether or not the transfer has been canceled.
	 * @return
	 */
	public boolean transferCanceled() {
		if (listener != null && listener.isCanceled()) {
			return true;
		} else {
			return false;
		}
	}

	// Private methods.
	
	private void resetDownloadVars() {
		currentFileSize = 0;
		currentFileCount = 0;
		accumulatedTickBytes = 0;
		bytesPerTick = (long)(totalSize/downloadWeight);
	}
}
