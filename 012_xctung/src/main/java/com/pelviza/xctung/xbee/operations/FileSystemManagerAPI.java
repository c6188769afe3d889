/*
 * Gives file-system access on an API XBee device, with local state kept on the host. open()
 * registers the device with the add-on connection manager under PROCESS_ID and sets isOpen, and
 * close() undoes both. supportsFS() fills the inherited supportedFunctions list with thirteen
 * function names. Device operations pass checkOpen() and a supported-function test, call the
 * library FileSystemManager, and turn a FileSystemException into errorMessage plus a false or null
 * result. The working directory lives only in the directory field, and most remote paths are built
 * by prefixing it.
 */
package com.pelviza.xctung.xbee.operations;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.FileSystemException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.filesystem.FileSystemManager;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IFileSystemListener;
import com.pelviza.xctung.xbee.models.FileSystemElement;
import com.pelviza.xctung.xbee.models.FileSystemFunctionEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Class to handle operations with file systems of API XBee devices.
 */
public class FileSystemManagerAPI extends AbstractFileSystemManager {

	// Constants.
	private static final String PROCESS_ID = "FILESYSTEM_API";

	/**
	 * Set by open() when asked to open twice.
	 */
	private static final String ERROR_DEVICE_ALREADY_OPEN = "Device connection is already open.";
	/**
	 * Set by checkOpen() for any device operation attempted before open() succeeds.
	 */
	private static final String ERROR_DEVICE_CLOSED = "Device connection is closed.";

	// Variables.
	private XBeeDevice xbeeDevice;

	/**
	 * Created once per instance and bound to the same device, so every operation goes through the
	 * one library object.
	 */
	private FileSystemManager manager;

	/**
	 * Becomes true only after connectDevice returns without exception, so a failed open leaves the
	 * instance closed.
	 */
	private boolean isOpen;
	/**
	 * Host-side state only: changeDirectory edits it without contacting the device, and it starts
	 * at the flash volume root.
	 */
	private String directory = "/flash";

	/**
	 * Constructor.
	 *
	 * @param xbeeDevice The XBee device to manage.
	 */
	public FileSystemManagerAPI(XBeeDevice xbeeDevice) {
		this.xbeeDevice = xbeeDevice;
		manager = new FileSystemManager(this.xbeeDevice);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemManager#open()
	 */
	@Override
	public boolean open() {
		// Cleared first so a message from an earlier call is not reported for this one.
		clearErrorMessage();
		if (isOpen()) {
			errorMessage = ERROR_DEVICE_ALREADY_OPEN;
			return false;
		}
		try {
			// The same PROCESS_ID must be passed to disconnectDevice in close() to release this
			// registration.
			XBeeAddon.getXBeeConnectionsManager().connectDevice(xbeeDevice, PROCESS_ID);
			isOpen = true;
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemManager#close()
	 */
	@Override
	public void close() {
		// Closing an unopened instance does nothing, so no disconnect is issued for a registration
		// that was never made.
		if (!isOpen())
			return;
		XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbeeDevice, PROCESS_ID);
		isOpen = false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemManager#isOpen()
	 */
	@Override
	public boolean isOpen() {
		return isOpen;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemManager#supportsFS()
	 */
	@Override
	public boolean supportsFS() {
		if (FileSystemManager.supportsFS(xbeeDevice)) {
			// Built only when the library reports file-system support; otherwise the list is left
			// as it was and false is returned.
			supportedFunctions = new ArrayList<String>(Arrays.asList(FileSystemFunctionEnum.PWD.getName(),
					FileSystemFunctionEnum.CD.getName(),
					FileSystemFunctionEnum.MD.getName(),
					FileSystemFunctionEnum.LS.getName(),
					FileSystemFunctionEnum.LS_DIR.getName(),
					FileSystemFunctionEnum.PUT.getName(),
					FileSystemFunctionEnum.XPUT.getName(),
					FileSystemFunctionEnum.GET.getName(),
					FileSystemFunctionEnum.MV.getName(),
					FileSystemFunctionEnum.RM.getName(),
					FileSystemFunctionEnum.HASH.getName(),
					FileSystemFunctionEnum.INFO.getName(),
					FileSystemFunctionEnum.FORMAT.getName()));
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemManager#getWorkingDirectory()
	 */
	@Override
	public String getWorkingDirectory() {
		clearErrorMessage();
		// Needs no open connection because it only reads the local field.
		if (!isFunctionSupported(FileSystemFunctionEnum.PWD))
			return null;

		return directory;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemManager#changeDirectory(java.lang.String)
	 */
	@Override
	public String changeDirectory(String directory) {
		clearErrorMessage();
		if (!isFunctionSupported(FileSystemFunctionEnum.CD))
			return null;

		// Null or empty resets to "/", ".." asks getParentPath for the parent, and anything else
		// replaces the directory outright rather than being appended, so "lib" becomes "lib", not
		// "/flash/lib".
		if (directory == null || directory.isEmpty())
			this.directory = "/";
		else if (directory.equals(".."))
			this.directory = getParentPath(this.directory);
		else
			this.directory = directory;
			
		return this.directory;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemManager#makeDirectory(java.lang.String)
	 */
	@Override
	public boolean makeDirectory(String path) {
		if (!checkOpen() || !isFunctionSupported(FileSystemFunctionEnum.MD))
			return false;

		try {
			// The path is passed unchanged, unlike put, get, move, remove and hash, which prefix
			// the working directory.
			manager.createDirectory(path, true);
		} catch (FileSystemException e) {
			errorMessage = e.getMessage();
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemManager#listDirectory(java.lang.String)
	 */
	@Override
	public List<FileSystemElement> listDirectory(String path) {
		if (!checkOpen() || !isFunctionSupported(FileSystemFunctionEnum.LS))
			return null;

		try {
			List<FileSystemElement> list = new ArrayList<FileSystemElement>();
			// A ".." entry heads the list whenever the working directory is not "/", even when a
			// different path is being listed; it carries size 0 and the requested path.
			if (!"/".equals(directory))
				list.add(new FileSystemElement(true, "..", path, 0));
			// A null path lists the working directory.
			manager.listDirectory(path == null ? directory : path).forEach((element) -> {
				FileSystemElement fileElement = new FileSystemElement(element.isDirectory(), element.getName(), element.getPath(), element.getSize());
				// The secure flag is only ever set, never cleared, so elements default to whatever
				// FileSystemElement starts with.
				if (element.isSecure())
					fileElement.setIsSecure(true);
				list.add(fileElement);
			});
			return list;
		} catch (FileSystemException e) {
			errorMessage = e.getMessage();
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemManager#putFile(java.lang.String, java.lang.String, boolean, com.pelviza.xctung.xbee.listeners.IFileSystemListener)
	 */
	@Override
	public boolean putFile(String localPath, String fileName, boolean secure, IFileSystemListener listener) {
		if (!checkOpen())
			return false;

		// Secure and plain uploads are gated by different functions, XPUT and PUT.
		if (secure && !isFunctionSupported(FileSystemFunctionEnum.XPUT))
			return false;
		if (!secure && !isFunctionSupported(FileSystemFunctionEnum.PUT))
			return false;

		try {
			// With directory "/flash" and fileName "main.py" the remote target is
			// "/flash/main.py".
			manager.putFile(localPath, directory + "/" + fileName, secure, true, true,
					listener == null ? null : (progress, absoluteProgress, totalAbsoluteProgress) -> {
				// The float progress is truncated, so 42.9 is reported as 42; with no listener a
				// null callback is passed.
				listener.updateProgress((int) progress);
			});
		} catch (FileSystemException e) {
			errorMessage = e.getMessage();
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemManager#getFile(java.lang.String, java.lang.String, com.pelviza.xctung.xbee.listeners.IFileSystemListener)
	 */
	@Override
	public boolean getFile(String pathToFile, String localDirectoryPath, IFileSystemListener listener) {
		if (!checkOpen() || !isFunctionSupported(FileSystemFunctionEnum.GET))
			return false;

		try {
			// For pathToFile "lib/a.py", directory "/flash" and local folder "/tmp", the remote
			// source is "/flash/lib/a.py" and the local target "/tmp/a.py"; with no slash
			// lastIndexOf gives -1, so the whole name is kept.
			manager.getFile(directory + "/" + pathToFile,
					localDirectoryPath + "/" + pathToFile.substring(pathToFile.lastIndexOf("/") + 1),
					listener == null ? null : (progress, absoluteProgress, totalAbsoluteProgress) -> {
				listener.updateProgress((int) progress);
			});
		} catch (FileSystemException e) {
			errorMessage = e.getMessage();
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemManager#moveElement(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean moveElement(String elementPath, String destinationPath) {
		if (!checkOpen() || !isFunctionSupported(FileSystemFunctionEnum.MV))
			return false;

		try {
			// A plain string-prefix test: with directory "/flash", "/flash/b.py" is kept as is,
			// while "b.py" becomes "/flash/b.py".
			manager.move(directory + "/" + elementPath,
					destinationPath.startsWith(directory) ? destinationPath : directory + "/" + destinationPath);
		} catch (FileSystemException e) {
			errorMessage = e.getMessage();
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemManager#removeElement(java.lang.String)
	 */
	@Override
	public boolean removeElement(String elementPath) {
		if (!checkOpen() || !isFunctionSupported(FileSystemFunctionEnum.RM))
			return false;

		try {
			manager.remove(directory + "/" + elementPath, true);
		} catch (FileSystemException e) {
			errorMessage = e.getMessage();
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemManager#getHash(java.lang.String)
	 */
	@Override
	public String getHash(String path) {
		if (!checkOpen() || !isFunctionSupported(FileSystemFunctionEnum.HASH))
			return null;

		try {
			// The raw hash bytes are rendered as lowercase hex.
			return HexUtils.byteArrayToHexString(manager.getFileHash(directory + "/" + path)).toLowerCase();
		} catch (FileSystemException e) {
			errorMessage = e.getMessage();
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemManager#getInfo()
	 */
	@Override
	public String getInfo() {
		if (!checkOpen() || !isFunctionSupported(FileSystemFunctionEnum.INFO))
			return null;

		try {
			// Always queries the flash volume, whatever the working directory is.
			Map<String, ?> info = manager.getVolumeInfo("/flash");

			StringBuilder builder = new StringBuilder();
			for(String key : info.keySet()) {
				// Each entry becomes value, space, shortened label and a carriage return, so key
				// "Bytes free" with value 1024 yields "1024 free\r"; line order follows the map's
				// key iteration.
				builder.append(info.get(key) + " "
						+ key.replace("Bytes bad", "bad")
						.replace("Bytes free", "free")
						.replace("Bytes total", "total")
						.replace("Bytes used", "used") + "\r");
			}
			return builder.toString();
		} catch (FileSystemException e) {
			errorMessage = e.getMessage();
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemManager#formatFS(int, com.pelviza.xctung.xbee.listeners.IFileSystemListener)
	 */
	@Override
	public boolean formatFS(int formatOption, IFileSystemListener listener) {
		if (!checkOpen() || !isFunctionSupported(FileSystemFunctionEnum.FORMAT))
			return false;

		// Listeners see only start, then either failure or a jump straight to 100 followed by
		// finished, with no intermediate progress.
		if (listener != null)
			listener.formatStarted();
		try {
			// formatOption is forwarded unchanged to the library.
			manager.format("/flash", formatOption);
		} catch (FileSystemException e) {
			errorMessage = e.getMessage();
			if (listener != null)
				listener.formatFailed(e.getMessage());
			return false;
		}
		if (listener != null) {
			listener.updateFormatProgress(100);
			listener.formatFinished();
		}
		return true;
	}

	/**
	 * Checks if the {@code XBeeDevice} is open and adds the
	 * corresponding error message in case it is not.
	 *
	 * @return {@code true} if the {@code XBeeDevice} is open,
	 *         {@code false} otherwise.
	 */
	private boolean checkOpen() {
		// Used by every device-touching operation; getWorkingDirectory and changeDirectory skip it
		// because they work on local state.
		if (!isOpen()) {
			errorMessage = ERROR_DEVICE_CLOSED;
			return false;
		}
		return true;
	}

}
