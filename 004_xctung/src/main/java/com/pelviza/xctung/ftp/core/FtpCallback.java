/*
 * Converts byte counts reported by an FtpConnection transfer into progress-monitor updates on an
 * IFTPProgressListener. The connection calls init to select the operation code and reset counters,
 * then update repeatedly with byte counts, then end to stop counting. The running totals are
 * shared across files, so the overall work reported stays proportional to totalSize.
 */
package com.pelviza.xctung.ftp.core;

import com.pelviza.xctung.ftp.listeners.IFTPProgressListener;

import java.io.File;

/**
 * Manage the callback for download notifications on the progress listener.
 *
 */
public class FtpCallback implements FtpConnection.CallBack {
	
	///The progress listener for informing the core addon of the status update
	private IFTPProgressListener listener;
	
	private long currentFileSize = 0l;
	private long currentFileCount = 0l;
	
	private long totalSize = 0l;
	private long currentTotalSize = 0l;
	
	private long incrementalCount = 0l;
	private double downloadWeight ;
	private int action = -1;
	private File fileDownloading = null;
	private String mainTaskMessage;
	
	//The ftp to cancel when required 
	private FtpConnection ftp;

	///The general constructor for it
	public FtpCallback(IFTPProgressListener listener, double downloadWeight, String mainTaskMessage, FtpConnection ftp) {
		this.listener = listener;
		this.downloadWeight = downloadWeight;
		this.mainTaskMessage = mainTaskMessage;
		this.ftp = ftp;
	}
	
	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	@Override
	public void update(long count) {
		
		// Check if the process must be canceled
		if (listener.isCanceled()){
			// Only raises the connection's abort flag; the rest of this update still runs.
			this.ftp.abortTransfer[0]=true;
		}
		
		
		switch(action) {
		// Transfer operations
		case 0:
		case 2:
			
			incrementalCount += count;
			currentFileCount += count;
			currentTotalSize += count;
			
			double percentageFile = currentFileCount*100.0/currentFileSize;
			
			listener.subTask("Downloading " + fileDownloading.getName() + "... " + (int)percentageFile + "% ("+ currentFileCount+" of "+currentFileSize+" bytes)");
			
			double overallPercentage = (currentTotalSize*100.0)/totalSize;
						
			// Work units are scaled by downloadWeight/totalSize. For example, with weight 100,
			// total 1000 and 25 pending bytes the value is 2.5, so worked(2) is reported and the
			// 0.5 remainder is carried back as 0.5*1000/100 = 5 bytes.
			double currentMonitorWork = (incrementalCount*downloadWeight)/totalSize;
			
			if((int)currentMonitorWork>0){
				listener.worked((int)currentMonitorWork);
				incrementalCount = (long)(((currentMonitorWork-(int)currentMonitorWork)*totalSize)/downloadWeight);
			}
			break;
			
		// Message operation: one unit of work every 10 updates
		case 4:
			incrementalCount += 1;
			if(incrementalCount==10l){
				// Lowering the weight here also shrinks the scale that later transfer updates use.
				downloadWeight--;
				listener.worked(1);
				incrementalCount=0l;
			} 
			break;
		}
	}

	@Override
	public void init(int op, String src, String dest, long max) {
		action = op;
		switch(action) {
		case 0:
			currentFileCount = 0l;
			currentFileSize = max;
			fileDownloading = new File(src);
			listener.subTask("Downloading " + fileDownloading.getName() + "...");
			break;
		case 2:
			// A total already set through setTotalSize takes priority over max.
			if(totalSize==0)
				totalSize = max;
			break;
		case 4:
			incrementalCount = 0l;
			listener.subTask(mainTaskMessage);
			break;
		}
	}

	@Override
	public void end(int op, boolean success) {
		// With action at -1, later updates match no case and only check cancellation.
		action = -1;
	}

}
