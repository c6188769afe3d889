package com.pelviza.xctung.xbee.operations;

import com.pelviza.xctung.xbee.listeners.IFileSystemListener;
import com.pelviza.xctung.xbee.models.FileSystemElement;
import com.pelviza.xctung.xbee.models.FileSystemFunctionEnum;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An AbstractFileSystemManager implements the basic functionality of a file 
 * system manager. This class is abstract since it is XBee protocol dependent. 
 * 
 * <p>This class works using absolute paths to refer to files and folders. The 
 * supported features of the AbstractFileSystemManager class are:</p>
 * <ul>
 * <li>Create new folders on the remote XBee device.
 * <li>Remove folders or files from the remote XBee device.
 * <li>List the elements of a given folder on the remote XBee device.
 * <li>Request the hash of a given file on the remote XBee device.
 * <li>Retrieve information about the remote XBee device file system.
 * <li>Change the working directory on the remote XBee device.
 * <li>Format the XBee file system.
 * <li>Get the current working directory on the remote XBee device.
 * <li>Get a file from the remote XBee device.
 * <li>Move folders or files on the remote XBee device.
 * <li>Upload a file to the remote XBee device.
 * </ul>
 */
public abstract class AbstractFileSystemManager {
	
	// Constants.
	/** 
	 * Represents the current path and folder.
	 */
	public static final String CURRENT_DIR = ".";

	/** 
	 * Represents the previous path and folder.
	 */
	public static final String PREVIOUS_DIR = "..";

	/** 
	 * Represents the path separator.
	 */
	public static final String PATH_SEPARATOR = "/";
	
	/** 
	 * Represents the free/available space or memory.
	 */
	public static final String USAGE_FREE = "free";
	
	/** 
	 * Represents the total space or memory.
	 */
	public static final String USAGE_TOTAL = "total";

	/** 
	 * Represents the bad/corrupted space or memory.
	 */
	public static final String USAGE_BAD = "bad";
	
	/** 
	 * Represents the used space or memory.
	 */
	public static final String USAGE_USED = "used";
	
	/**
	 * Represents an error when a file system format is required.
	 */
	public static final String ERROR_FORMAT_REQUIRED = "format required";
	
	/**
	 * Represents the valid pattern for a file system resource name.
	 */
	public static final String PATTERN_VALID_NAME = "[a-zA-Z\\d\\.\\-\\_]{1,64}";
	
	// Private constants.
	private static final String PATTERN_FUNCTIONS = "^.*ATFS commands: (.*)$";
	
	/**
	 * isFunctionSupported fills %s with the function name from FileSystemFunctionEnum.getName().
	 */
	private static final String ERROR_OPERATION_NOT_SUPPORTED = "Operation not supported: %s";
	
	/**
	 * Represents the default formatting timeout in milliseconds.
	 */
	private static final int FORMAT_TIMEOUT = 120000;

	// Variables.
	/**
	 * The error message if some operation fails. '{@code null}' by default.
	 */
	protected String errorMessage;
	
	/**
	 * Represents the list of file system commands supported by the remote XBee device. 
	 */
	protected List<String> supportedFunctions;
	
	// Abstract methods.
	/**
	 * Opens the file system connection with the master node.
	 * 
	 * @return {@code true} if the file system connection was successfully 
	 *         opened, {@code false} otherwise.
	 */
	public abstract boolean open();
	
	/**
	 * Closes the opened file system connection.
	 */
	public abstract void close();

	/**
	 * Retrieves whether the connection to the remote XBee device file system 
	 * is open.
	 * 
	 * @return {@code true} if the connection is open, {@code false} otherwise.
	 */
	public abstract boolean isOpen();
	
	/**
	 * Retrieves whether the remote XBee device file system is supported or not.
	 *
	 * @return {@code true} if the file system is supported by the connected XBee device, 
	 *         {@code false} otherwise.
	 */
	public abstract boolean supportsFS();
	
	/**
	 * Retrieves the current working directory of the remote XBee device.
	 * 
	 * <p>This directory is used as the default directory when using certain
	 * operations of the {@code AbstractFileSystemManager} class. For example, in 
	 * {@code getHash("test.txt")} operation, the current working directory is used 
	 * for retrieving the file.</p>
	 * 
	 * @return The current working directory of the remote XBee device file system.
	 * 
	 * @throws NullPointerException if the connection is not opened.
	 */
	public abstract String getWorkingDirectory();

	/**
	 * Changes the current working directory of the remote XBee device.
	 * 
	 * <p>Use this method with {@link #CURRENT_DIR} or {@link #PREVIOUS_DIR} 
	 * to move from the current working directory, or with a new absolute 
	 * path.</p>
	 * 
	 * @param path The absolute path of the file system element in Unix-style 
	 *             (for example, {@code /int/test/element}).
	 * 
	 * @return The new working directory, or {@code null} if there was an 
	 *         error changing the working directory.
	 * 
	 * @throws IllegalStateException if the file system functionality 
	 *                               "Change working directory" is not supported.
	 * @throws NullPointerException if the connection is not opened or 
	 *                              {@code path} is {@code null}.
	 */
	public abstract String changeDirectory(String path);

	/**
	 * Creates the folder identified by this absolute path in the remote XBee 
	 * file system.
	 * 
	 * <p>This method will also create all non-existent intermediate folders.
	 * For example, if the folder with path '/temp/default' does not exist, 
	 * executing {@code makeDirectory("/temp/default")} will create both 
	 * folders, '/temp' and '/temp/default'.</p>
	 * 
	 * @param path The absolute path of the file system element to create 
	 *             in Unix-style (for example, {@code /int/test}).
	 * 
	 * @return {@code true} if the folder has been created successfully, 
	 *         {@code false} otherwise.
	 * 
	 * @throws IllegalStateException if the file system functionality 
	 *                               "Create directory" is not supported.
	 * @throws NullPointerException if the connection is not opened or 
	 *                              {@code path} is {@code null}.
	 * @throws RuntimeException if the folder already exists.
	 */
	public abstract boolean makeDirectory(String path);
	
	/**
	 * Retrieves the list of elements on the working directory of the remote XBee 
	 * device file system.
	 * 
	 * @return The result of the 'list' operation.
	 *
	 * @throws IllegalStateException if the file system functionality 
	 *                               "List directory" is not supported.
	 * @throws NullPointerException if the connection is not opened.
	 * 
	 * @see #CURRENT_DIR
	 * @see #getWorkingDirectory()
	 * @see #PREVIOUS_DIR
	 */
	public List<FileSystemElement> listDirectory() {
		// Null stands for the working directory here, so implementations of listDirectory(String)
		// must treat a null path that way.
		return listDirectory(null);
	}
	
	/**
	 * Retrieves the list of elements on the folder from the given absolute 
	 * path of the remote XBee device file system.
	 * 
	 * @param path The absolute path of the file system element to list the 
	 *             elements in Unix-style (for example, {@code /int/test}).
	 * 
	 * @return The result of the 'list' operation.
	 * 
	 * @throws IllegalStateException if the file system functionality 
	 *                               "List directory" is not supported.
	 * @throws NullPointerException if the connection is not opened or 
	 *                              {@code path} is {@code null}.
	 * 
	 * @see #CURRENT_DIR
	 * @see #PREVIOUS_DIR
	 * @see #PATH_SEPARATOR
	 * @see #getWorkingDirectory()
	 * @see #listDirectory()
	 */
	public abstract List<FileSystemElement> listDirectory(String path);
	
	/**
	 * Uploads the file from the given local absolute path to the given 
	 * remote absolute path in the XBee file system. The destination directories 
	 * are created if they do not exist.
	 * 
	 * <p>This method will block until the operation completes, updating the 
	 * current status of the process.</p>
	 * 
	 * <p>Use {@link #getErrorMessage()} to retrieve the error information if 
	 * this operation fails.</p>
	 * 
	 * @param source The source absolute path of the local file in Unix-style 
	 *               (for example, {@code C:/local/path/file.txt} or 
	 *               {@code /local/path/file.txt}).
	 * @param destination The destination absolute path of the file to upload 
	 *                    on the remote XBee device, in Unix-style 
	 *                    (for example, {@code /int/files/file.txt}).
	 * 
	 * @return {@code True} if the operation has finished successfully, 
	 *         {@code false} otherwise.
	 * 
	 * @throws NullPointerException if the connection is not opened, 
	 *                              {@code source} is {@code null}, or 
	 *                              {@code destination} is {@code null}.
	 * 
	 * @see #getErrorMessage()
	 */
	public boolean putFile(String source, String destination) {
		// A bare null resolves to the listener overload, because null cannot convert to boolean.
		// That overload then passes overwrite as false.
		return putFile(source, destination, null);
	}

	/**
	 * Uploads the file from the given local absolute path to the given 
	 * remote absolute path in the XBee file system. The destination directories 
	 * are created if they do not exist.
	 * 
	 * <p>This method will block until the operation completes, updating the 
	 * current status of the process.</p>
	 * 
	 * <p>Use {@link #getErrorMessage()} to retrieve the error information if 
	 * this operation fails.</p>
	 * 
	 * @param source The source absolute path of the local file in Unix-style 
	 *               (for example, {@code C:/local/path/file.txt} or 
	 *               {@code /local/path/file.txt}).
	 * @param destination The destination absolute path of the file to upload 
	 *                    on the remote XBee device, in Unix-style 
	 *                    (for example, {@code /int/files/file.txt}).
	 * @param overwrite Whether the destination file must be overwritten if it 
	 *                  already exists.
	 *
	 * @return {@code True} if the operation has finished successfully, 
	 *         {@code false} otherwise.
	 * 
	 * @throws NullPointerException if the connection is not opened, 
	 *                              {@code source} is {@code null}, or 
	 *                              {@code destination} is {@code null}.
	 * 
	 * @see #getErrorMessage()
	 */
	public boolean putFile(String source, String destination, boolean overwrite) {
		// This passes a null listener to the four-argument abstract method, so implementations
		// must accept a null listener.
		return putFile(source, destination, overwrite, null);
	}
	
	/**
	 * Uploads the file from the given local absolute path to the given 
	 * remote absolute path in the XBee file system. The destination directories 
	 * are created if they do not exist.
	 * 
	 * <p>This method will block until the operation completes, updating the 
	 * current status of the process in the given listener.</p>
	 * 
	 * <p>Use {@link #getErrorMessage()} to retrieve the error information if 
	 * this operation fails.</p>
	 * 
	 * @param source The source absolute path of the local file in Unix-style 
	 *               (for example, {@code C:/local/path/file.txt} or 
	 *               {@code /local/path/file.txt}).
	 * @param destination The destination absolute path of the file to upload 
	 *                    on the remote XBee device, in Unix-style 
	 *                    (for example, {@code /int/files/file.txt}).
	 * @param listener The listener that will receive information about the 
	 *                 status of the operation.
	 * 
	 * @return {@code True} if the operation has finished successfully, 
	 *         {@code false} otherwise.
	 * 
	 * @throws NullPointerException if the connection is not opened, 
	 *                              {@code source} is {@code null}, or 
	 *                              {@code destination} is {@code null}.
	 * 
	 * @see #getErrorMessage()
	 */
	public boolean putFile(String source, String destination, 
	                       IFileSystemListener listener) {
		// overwrite defaults to false, so every shorter putFile overload asks not to replace an
		// existing destination file.
		return putFile(source, destination, false, listener);
	}
	
	/**
	 * Uploads the file from the given local absolute path to the given 
	 * remote absolute path in the XBee file system. The destination directories 
	 * are created if they do not exist.
	 * 
	 * <p>This method will block until the operation completes, updating the 
	 * current status of the process in the given listener.</p>
	 * 
	 * <p>Use {@link #getErrorMessage()} to retrieve the error information if 
	 * this operation fails.</p>
	 * 
	 * @param source The source absolute path of the local file in Unix-style 
	 *               (for example, {@code C:/local/path/file.txt} or 
	 *               {@code /local/path/file.txt}).
	 * @param destination The destination absolute path of the file to upload 
	 *                    on the remote XBee device, in Unix-style 
	 *                    (for example, {@code /int/files/file.txt}).
	 * @param overwrite Whether the destination file must be overwritten if it 
	 *                  already exists.
	 * @param listener The listener that will receive information about the 
	 *                 status of the operation.
	 * 
	 * @return {@code True} if the operation has finished successfully, 
	 *         {@code false} otherwise.
	 * 
	 * @throws NullPointerException if the connection is not opened, 
	 *                              {@code source} is {@code null}, or 
	 *                              {@code destination} is {@code null}.
	 * 
	 * @see #getErrorMessage()
	 */
	public abstract boolean putFile(String source, String destination, 
	                                boolean overwrite, IFileSystemListener listener);
	
	/**
	 * Retrieves the file from the given absolute path of the file system from 
	 * the remote XBee device and stores it in the given local path.
	 * 
	 * <p>If no local directories from the destination local path exist, they 
	 * are created automatically.</p>
	 * 
	 * <p>This method will block until the operation completes, updating the 
	 * current status of the process.</p>
	 * 
	 * @param source The source absolute path of the file system element to 
	 *               retrieve from the XBee file system in Unix-style 
	 *               (for example, {@code /int/test/data}).
	 * @param destination The local destination absolute path in Unix-style 
	 *                    (for example, {@code C:/local/path/file.txt} or 
	 *                    {@code /local/path/file.txt}).
	 * 
	 * @return {@code true} if the operation has finished successfully, 
	 *         {@code false} otherwise.
	 * 
	 * @throws NullPointerException if the connection is not opened, 
	 *                              {@code source} is {@code null}, or 
	 *                              {@code destination} is {@code null}.
	 * 
	 * @see #CURRENT_DIR
	 * @see #PATH_SEPARATOR
	 * @see #PREVIOUS_DIR
	 * @see #getErrorMessage()
	 * @see #getWorkingDirectory()
	 */
	public boolean getFile(String source, String destination) {
		return getFile(source, destination, null);
	}

	/**
	 * Retrieves the file from the given absolute path of the file system from 
	 * the remote XBee device and stores it in the given local path.
	 * 
	 * <p>If no local directories from the destination local path exist, 
	 * they are created automatically.</p>
	 * 
	 * <p>This method will block until the operation completes, updating the 
	 * current status of the process in the given listener.</p>
	 * 
	 * @param source The source absolute path of the file system element to 
	 *               retrieve from the XBee file system in Unix-style 
	 *               (for example, {@code /int/test/data}).
	 * @param destination The local destination absolute path in Unix-style 
	 *                    (for example, {@code C:/local/path/file.txt} or 
	 *                    {@code /local/path/file.txt}).
	 * @param listener The listener that will receive information about the 
	 *                 status of the operation.
	 * 
	 * @return {@code true} if the operation has finished successfully, 
	 *         {@code false} otherwise.
	 * 
	 * @throws NullPointerException if the connection is not opened, 
	 *                              {@code source} is {@code null}, or 
	 *                              {@code destination} is {@code null}.
	 * 
	 * @see #CURRENT_DIR
	 * @see #PATH_SEPARATOR
	 * @see #PREVIOUS_DIR
	 * @see #getErrorMessage()
	 * @see #getWorkingDirectory()
	 */
	public abstract boolean getFile(String source, String destination, 
	                                IFileSystemListener listener);
	
	/**
	 * Moves the element from the first given absolute path to the second 
	 * given absolute path in the XBee file system.
	 * 
	 * @param actualPath The actual absolute path of the file system element 
	 *                   to move in the XBee file system in Unix-style 
	 *                   (for example, {@code /int/test/old/element}).
	 * @param newPath The destination absolute path of the file system element 
	 *                to move in Unix-style 
	 *                (for example, {@code /int/test/new/element}).
	 * 
	 * @return {@code true} if the element has been moved successfully, 
	 *         {@code false} otherwise.
	 * 
	 * @throws IllegalStateException if the file system functionality 
	 *                               "Move file or directory" is not supported.
	 * @throws NullPointerException if the connection is not opened, 
	 *                              {@code actualPath} is {@code null}, or 
	 *                              {@code newPath} is {@code null}.
	 */
	public abstract boolean moveElement(String actualPath, String newPath);

	/**
	 * Removes the element from the given absolute path in the XBee file system.
	 * 
	 * @param path The absolute path of the file system element to remove in 
	 *             Unix-style (for example, {@code /int/test/remove}).
	 * 
	 * @return {@code true} if :
	 *         <ul>
	 *         <li><i>path</i> exists and has been removed successfully</li>
	 *         <li><i>path</i> doesn't exist</li>
	 *         </ul>
	 *         {@code false} otherwise.
	 * 
	 * @throws IllegalStateException if the file system functionality 
	 *                               "Remove file or directory" is not supported.
	 * @throws NullPointerException if the connection is not opened or 
	 *                              {@code path} is {@code null}.
	 */
	public abstract boolean removeElement(String path);
	
	/**
	 * Retrieves the hash of the file from the given absolute path in the 
	 * XBee file system.
	 * 
	 * @param path The absolute path of the file system element to retrieve 
	 *             the hash in Unix-style (for example, {@code /int/test/file.txt}).
	 * 
	 * @return The hash of the file, or {@code null} if there was an error.
	 * 
	 * @throws IllegalStateException if the file system functionality 
	 *                               "Get file hash" is not supported.
	 * @throws NullPointerException if the connection is not opened or 
	 *                              {@code path} is {@code null}.
	 */
	public abstract String getHash(String path);
	
	/**
	 * Retrieves the information of the remote XBee file system.
	 * 
	 * @return The file system information, or {@code null} if there was an error.
	 * 
	 * @throws IllegalStateException if the file system functionality 
	 *                               "Get file system information" is 
	 *                               not supported.
	 * @throws NullPointerException if the connection is not opened.
	 * 
	 * @see #ERROR_FORMAT_REQUIRED
	 */
	public abstract String getInfo();

	/**
	 * Formats the XBee file system deleting all existing files. 
	 * The formatting has a default timeout of two minutes.
	 * 
	 * <p>This method will block until the operation completes, updating the 
	 * current status of the process.</p>
	 * 
	 * @return {@code true} if the operation has finished successfully, 
	 *         {@code false} otherwise.
	 * 
	 * @throws IllegalStateException if the file system functionality 
	 *                               "Format file system" is not supported.
	 * @throws NullPointerException if the connection is not opened.
	 * @throws RuntimeException if other error occurs.
	 * 
	 * @see #getErrorMessage()
	 */
	public boolean formatFS() {
		// FORMAT_TIMEOUT is 120000 ms, the two minutes stated in the documentation. Because it is
		// an int, this call resolves to formatFS(int).
		return formatFS(FORMAT_TIMEOUT);
	}

	/**
	 * Formats the XBee file system deleting all existing files with the given 
	 * timeout. The operation will fail if this timeout is reached.
	 * 
	 * <p>This method will block until the operation completes, updating the 
	 * current status of the process.</p>
	 * 
	 * @param timeout Timeout for format operation in milliseconds.
	 * 
	 * @return {@code true} if the operation has finished successfully, 
	 *         {@code false} otherwise.
	 * 
	 * @throws IllegalStateException if the file system functionality "Format 
	 *                               file system" is not supported.
	 * @throws NullPointerException if the connection is not opened.
	 * @throws RuntimeException if other error occurs.
	 * 
	 * @see #getErrorMessage()
	 */
	public boolean formatFS(int timeout) {
		// The timeout is in milliseconds and is passed through unchanged. No range check is made
		// here, so zero or negative values reach the implementation as given. The listener is
		// null, so formatFS(int, IFileSystemListener) must accept a null listener.
		return formatFS(timeout, null);
	}

	/**
	 * Formats the XBee file system deleting all existing files and notifying 
	 * the listener. The format has a default timeout of two minutes.
	 * 
	 * <p>This method will block until the operation completes, updating the 
	 * current status of the process in the given listener.</p>
	 * 
	 * @param listener The listener that will receive information about the 
	 *                 status of the operation.
	 * 
	 * @return {@code true} if the operation has finished successfully, 
	 *         {@code false} otherwise.
	 * 
	 * @throws IllegalStateException if the file system functionality 
	 *                               "Format file system" is not supported.
	 * @throws NullPointerException if the connection is not opened.
	 * @throws RuntimeException if other error occurs.
	 * 
	 * @see #getErrorMessage()
	 */
	public boolean formatFS(IFileSystemListener listener) {
		// This uses the same two-minute default as formatFS(), but reports progress to the given
		// listener.
		return formatFS(FORMAT_TIMEOUT, listener);
	}

	/**
	 * Formats the XBee file system deleting all existing files and notifying 
	 * the listener with the given timeout. The operation will fail if this 
	 * timeout is reached.
	 * 
	 * <p>This method will block until the operation completes, updating the 
	 * current status of the process in the given listener.</p>
	 * 
	 * @param timeout Timeout for format operation in milliseconds.
	 * @param listener The listener that will receive information about the 
	 *                 status of the operation.
	 * 
	 * @return {@code true} if the operation has finished successfully, 
	 *         {@code false} otherwise.
	 * 
	 * @throws IllegalStateException if the file system functionality 
	 *                               "Format file system" is not supported.
	 * @throws NullPointerException if the connection is not opened.
	 * @throws RuntimeException if other error occurs.
	 * 
	 * 
	 * @see #getErrorMessage()
	 */
	public abstract boolean formatFS(int timeout, IFileSystemListener listener);
	
	/**
	 * Retrieves the error message of the last operation.
	 * 
	 * @return The error message, or {@code null} if there was no error message.
	 * 
	 * @see #getWorkingDirectory()
	 * @see #getFile(String, String)
	 * @see #getFile(String, String, IFileSystemListener)
	 * @see #putFile(String, String)
	 * @see #putFile(String, String, boolean)
	 * @see #putFile(String, String, IFileSystemListener)
	 * @see #putFile(String, String, boolean, IFileSystemListener)
	 * @see #getHash(String)
	 * @see #makeDirectory(String)
	 * @see #removeElement(String)
	 * @see #moveElement(String, String)
	 * @see #changeDirectory(String)
	 * @see #listDirectory(String)
	 * @see #getInfo()
	 * @see #formatFS()
	 * @see #formatFS(IFileSystemListener)
	 * @see #formatFS(int)
	 * @see #formatFS(int, IFileSystemListener)
	 */
	public String getErrorMessage() {
		// clearErrorMessage sets an empty string, so after a clear this returns "" rather than
		// null; treat both as no error. A failed isFunctionSupported overwrites the message, while
		// a successful one leaves the old message in place.
		return errorMessage;
	}
	
	/**
	 * Retrieves whether or not the given file system function is supported.
	 *
	 * <p>Use this method to check if certain file system functions are 
	 * supported by the remote XBee device.</p>
	 *
	 * @param fileSystemFunction The file system function you want to know if 
	 *                           it is supported.
	 *
	 * @return {@code true} if the file system function is supported, 
	 *         {@code false} otherwise
	 *
	 * @see FileSystemFunctionEnum
	 */
	public boolean isFunctionSupported(FileSystemFunctionEnum fileSystemFunction) {
		// Precondition: parseSupportedFunctions must already have set supportedFunctions, because
		// a null list throws NullPointerException here. The match uses equals on getName(), so it
		// is exact and case-sensitive.
		if (!supportedFunctions.contains(fileSystemFunction.getName())) {
			// This overwrites any earlier message, so the caller sees the name of the latest
			// unsupported function.
			errorMessage = String.format(ERROR_OPERATION_NOT_SUPPORTED, 
					fileSystemFunction.getName());
			return false;
		}
		// A supported function does not clear errorMessage; any earlier message remains.
		return true;
	}
	
	/**
	 * Parses the supported functions from the "help" response.
	 * 
	 * @param response "help" response String.
	 * 
	 * @see #isFunctionSupported(FileSystemFunctionEnum)
	 */
    protected void parseSupportedFunctions(String response) {
    	// DOTALL lets ".*" cross line breaks, so the "help" text may span many lines before the
    	// marker. The leading ".*" is greedy and matches() must cover the whole string, so the
    	// last "ATFS commands: " wins. Group 1 then takes everything after it up to the end,
    	// including any later lines.
    	Matcher matcher = Pattern.compile(PATTERN_FUNCTIONS, 
				Pattern.DOTALL).matcher(response);
		// A response without the marker leaves supportedFunctions unchanged, and it may still be
		// null.
		if (!matcher.matches())
			return;
		// Example: a reply ending "ATFS commands: ls md rm\r\n" gives the list [ls, md, rm],
		// because trim drops the trailing line break. Splitting on a single space means two
		// adjacent spaces yield an empty entry. Arrays.asList returns a fixed-size list, so adding
		// or removing entries later throws UnsupportedOperationException.
		supportedFunctions = Arrays.asList(matcher.group(1).trim().split(" "));
    }
    
	/**
	 * Clears the error message information.
	 * 
	 * @see #supportsFS()
	 */
    protected void clearErrorMessage() {
    	// This sets an empty string, not null, so getErrorMessage returns "" after a clear.
    	errorMessage = "";
    }
    
	/**
	 * Returns the absolute path to the parent folder of the given child path.
	 * 
	 * @param childPath The absolute path to the child node in Unix-style 
	 *                  (for example, {@code /int/test/file.txt}).
	 * 
	 * @return The parent folder of the given child path.
	 *
	 * @see #PATH_SEPARATOR
	 */
    public static String getParentPath(String childPath) {
		// Examples: "/" returns "/", "/int" returns "/", and "/int/test/file.txt" returns
		// "/int/test". A null path throws NullPointerException here.
		if (childPath.equals(PATH_SEPARATOR))
			return childPath;
		// A single separator at index 0 means the parent is the root. Without this check the
		// substring below would cut at 0 and return an empty string.
		if (childPath.lastIndexOf(PATH_SEPARATOR) == 0)
			return PATH_SEPARATOR;
		// An absolute path is required: a name without a separator makes lastIndexOf return -1,
		// and substring then throws StringIndexOutOfBoundsException. A trailing separator is the
		// only thing removed from "/int/test/", which returns "/int/test".
		return childPath.substring(0, childPath.lastIndexOf(PATH_SEPARATOR));
	}
}
