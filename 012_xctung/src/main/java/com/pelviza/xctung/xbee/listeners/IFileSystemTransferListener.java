package com.pelviza.xctung.xbee.listeners;

import jermit.protocol.SerialFileTransferSession.State;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * IFileSystemTransferListener is a listener for file system transfers.
 *
 */
public interface IFileSystemTransferListener {
    
    /**
     * Called when transfer started.
     * 
     * @param isUpload true if it is upload operation or false if it is download operation.
     */
    public void transferStarted(boolean isUpload);
    
    /**
     * Called when update progress of specific file transfer.
     * 
     * @param progress updated progress.
     */
    public void updateProgress(int progress);
    
    /**
     * Called when transfer finished.
     */
    public void transferFinished();
    
    /**
     * Called when file transfer state changed.
     * 
     * @param state updated state for uploading/downloading of file.
     */
    public void stateChanged(State state);
    
    /**
     * Called when transfer failed.
     * 
     * @param message transfer failed message.
     */
    public void transferFailed(String message);
    
    /**
     * Getting progress monitor of the transfer.
     * 
     * @return progress monitor of transfer.
     */
    public IProgressMonitor getMonitor();
}
