package com.pelviza.xctung.xbee.models;

import com.pelviza.xctung.ftp.listeners.IFTPProgressListener;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;

/**
 * This class is only used to redirect the progress of the wrapped listener
 * to the parent class.
 */
final class ProgressListenerAdapter implements IFTPProgressListener {

	/**
	 * Cellular Firmware Installer instance to get certain values from the installer.
	 * */
	private ModemFirmwareInstaller owner;
	
	/**
	 * May be null. Then worked and subTask do nothing and isCanceled returns false, so progress
	 * reporting is optional.
	 */
	private final IOperationProgressListener listener;
	
	/**
	 * Creates a new instance of this class 
	 */
	ProgressListenerAdapter(ModemFirmwareInstaller owner, IOperationProgressListener listener) {
		this.owner = owner;
		this.listener = listener;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.ftp.listeners.IFTPProgressListener#worked(int)
	 */
	@Override
	public final void worked(int work) {
		if (listener != null) {
			// Work units are passed on unchanged, with no scaling between FTP and operation
			// progress.
			listener.worked(work);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.ftp.listeners.IFTPProgressListener#subTask(java.lang.String)
	 */
	@Override
	public final void subTask(String name) {
		if (listener != null) {
			listener.subTask(name);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.ftp.listeners.IFTPProgressListener#isCanceled()
	 */
	@Override
	public final boolean isCanceled() {
		if (listener != null) {
			return listener.isCanceled();
		}
		return false;		
	}
	
}
