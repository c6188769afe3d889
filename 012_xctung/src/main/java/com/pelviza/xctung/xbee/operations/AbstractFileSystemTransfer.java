package com.pelviza.xctung.xbee.operations;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.xbee.listeners.IFileSystemListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An AbstractFileSystemTransfer implements the basic functionality related to 
 * the transfer of files from a computer to a remote XBee device.
 * 
 * <p>This class does not provide any actual transfer method, use one of its 
 * specific implementations instead for that.</p>
 * 
 * <p>In order to perform a full transfer, following steps must be done:
 * <ol>
 * <li> Instance an object from a subclass of 
 * {@link AbstractFileSystemTransfer}, with a {@link XBeeDevice} object that 
 * will be used to perform the transfer.</li>
 * <li> Register a listener with {@link #addFileSystemListener(IFileSystemListener)}.</li>
 * <li> Call {@link #transferFileSystem()} or {@link #formatFileSystem()} to
 * perform the transfer or format.</li>
 * </ol></p>
 */
public abstract class AbstractFileSystemTransfer {
	
	// Constants.
	/** 
	 * Represents the path separator character.
	 */
	protected static final String PATH_SEPARATOR = "/";

	/**
	 * Error message for the error that the specified file system does 
	 * not exist or is not a folder.
	 */
	protected static final String ERROR_INVALID_FS = "The file system path '%s' does not exist or is not a valid folder.";
	
	/**
	 * Sub task message for the subtask of transferring files.
	 */
	protected static final String SUBTASK_TRANSFERRING_FILE = "Transferring file '%s'"; 
	
	// Variables.
	/**
	 * The absolute path of the file system to transfer in the XBee device.
	 */
	protected String fileSystemPath;
	
	/**
	 * The XBee device to perform the file system transfer.
	 */
	protected XBeeDevice xbeeDevice;
	
	/**
	 * The list that contains the names of the secure files of the file system 
	 * that will not be processed.
	 */
	protected List<String> secureFiles;
	
	/**
	 * Keeps track of the total length already transferred from the file 
	 * system.
	 */
	protected long transferredLength = 0;
	
	/**
	 * The length of the file that is currently being transferred.
	 */
	protected long currentFileLength = 0;
	
	/**
	 * The total length of the file system that will be transferred.
	 */
	protected long totalLength = 0;
	
	/**
	 * The error message if some operation fails. '{@code null}' by default.
	 */
	protected String errorMessage;

	/**
	 * The previous total status percentage of the file system that is being 
	 * transferred.
	 */
	protected int prevTotalPercentage = 0;

	/**
	 * The previous total status percentage of the file system that is being 
	 * formatted.
	 */
	protected int prevTotalFormatPercentage = 0;
	
	/**
	 * The total amount of files that will be transferred from the file system.
	 */
	protected int totalFiles = 0;
	
	/**
	 * The amount of files that have already been transferred from the file system.
	 */
	protected int transferredFiles = 0;
	
	/**
	 * Flag to indicate file system transfer has been canceled.
	 */
	protected boolean canceled = false;
	
	/**
	 * The list with the file system action listeners registered to this manager.
	 * 
	 * @see IFileSystemListener
	 */
	protected List<IFileSystemListener> fsActionListeners = new ArrayList<IFileSystemListener>();

	// Abstract methods.
	/**
	 * Initiates the file system transfer process according to the protocol used
	 * for the specific subclass.
	 * 
	 * @return {@code true} if the file system was successfully transferred, 
	 *         {@code false} otherwise.
	 */
	public abstract boolean transferFileSystem();

	/**
	 * Formats the file system of the connected XBee device.
	 * 
	 * @return {@code true} if the file system has been successfully 
	 *         formatted, {@code false} otherwise.
	 */
	public abstract boolean formatFileSystem();
	
	/**
	 * Retrieves whether or not the connected device supports the 
	 * file system.
	 *
	 * @return {@code true} if the file system is supported, 
	 *         {@code false} otherwise.
	 */
	public abstract boolean supportsFileSystem();
	
	/**
	 * Adds the given listener to the list of listeners to be notified about 
	 * the file system transfer status.
	 *
	 * @param listener The listener to be added.
	 */
	public void addFileSystemListener(IFileSystemListener listener) {
		// Each listener is registered only once, so it receives each notification once even if
		// added twice. contains uses equals, so two equal listeners count as one.
		if (!fsActionListeners.contains(listener))
			fsActionListeners.add(listener);
	}
	
	/**
	 * Removes the given listener from the list of listeners to be notified about 
	 * the file system transfer status.
	 *
	 * @param listener The listener to be removed.
	 */
	public void removeFileSystemListener(IFileSystemListener listener) {
		// remove drops only the first equal entry. Because add prevents duplicates, that first
		// entry is the only one.
		if (fsActionListeners.contains(listener))
			fsActionListeners.remove(listener);
	}
	
	/**
	 * Retrieves the error message of the last operation performed with this 
	 * file transfer handler.
	 * 
	 * @return The error message, or {@code null} if there was no error message.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * Gracefully cancels this file transfer process.
	 */
	public void cancelTransfer() {
		// This only sets a flag; the running transfer must poll canceled to stop. resetVariables
		// clears the flag, so a cancel made before a reset is lost.
		canceled = true;
	}
	
	/**
	 * Resets the class global variables prior to any other operations.
	 */
	protected void resetVariables() {
		// The device, path, secure files and listeners are kept; only per-operation state is
		// reset.
		errorMessage = null;
		prevTotalPercentage = 0;
		prevTotalFormatPercentage = 0;
		totalFiles = 0;
		transferredFiles = 0;
		transferredLength = 0;
		currentFileLength = 0;
		totalLength = 0;
		canceled = false;
	}
	
	/**
	 * Computes the total length and the amount of the given files to transfer.
	 * 
	 * @param files The files that will be transferred.
	 */
	protected void calculateTotalLength(List<File> files){
		// The total is reset first so that repeated calls do not add to an old total.
		totalLength = 0;
		totalFiles = files.size();
		
		// File.length() returns 0 for a missing file, so such a file still counts in totalFiles
		// but adds nothing to totalLength.
		for (File f : files) 
			totalLength += f.length();
	}
	
	/**
	 * Retrieves the total percentage corresponding to the given percentage of 
	 * the current file that is being transferred.
	 * 
	 * @param percentage Percentage of the current file that is being 
	 *                   transferred.
	 *                   
	 * @return The total transfer percentage.
	 */
	protected int getTotalPercentage(int percentage) {
		// Example: 600 bytes done, with a 400-byte current file at 50% and a total of 1000, gives
		// (600 + 200) / 1000 * 100 = 80. transferredLength must exclude the current file. The
		// result is truncated toward zero. When totalLength is 0, the double division gives NaN,
		// which casts to 0, or Infinity, which casts to Integer.MAX_VALUE.
		return (int)((transferredLength + ((currentFileLength*percentage)/100.0))/(double)totalLength*100);
	}
	
	/**
	 * Creates a new file transfer manager for the XBee device's file system.
	 * 
	 * @param xbeeDevice The XBee device to perform the transfer.
	 * @param fileSystemPath The absolute path of the file system to transfer 
	 *                       in the XBee device in Unix-style (for example, 
	 *                       {@code /int/test}).
	 */
	public AbstractFileSystemTransfer(XBeeDevice xbeeDevice, String fileSystemPath){
		this(xbeeDevice, fileSystemPath, null);
	}
	
	/**
	 * Creates a new file transfer manager for the XBee device's file system.
	 * 
	 * @param xbeeDevice The XBee device to perform the transfer.
	 * @param fileSystemPath The absolute path of the file system to transfer 
	 *                       in the XBee device in Unix-style (for example, 
	 *                       {@code /int/test}).
	 * @param secureFiles The list that contains the names of the secure files 
	 *                    of the file system that will not be processed.
	 */
	public AbstractFileSystemTransfer(XBeeDevice xbeeDevice, String fileSystemPath, 
			List<String> secureFiles){
		this.xbeeDevice = xbeeDevice;
		this.fileSystemPath = fileSystemPath;
		// The caller's list is stored as given, not copied, so later changes to it are seen here.
		// It is null when the two-argument constructor is used.
		this.secureFiles = secureFiles;
	}
}
