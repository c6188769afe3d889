package com.pelviza.xctung.p2.update.internal.core;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.tools.MXIFirmwareParser;
import com.pelviza.xctung.firmware.tools.XMLFirmwareParser;
import com.pelviza.xctung.ftp.FTPAddon;
import com.pelviza.xctung.ftp.core.DownloadFwMessages;
import com.pelviza.xctung.ftp.core.FtpCallback;
import com.pelviza.xctung.ftp.core.FtpConnection;
import com.pelviza.xctung.ftp.core.FtpFile;
import com.pelviza.xctung.ftp.listeners.IFTPProgressListener;
import com.pelviza.xctung.firmware.utils.FileUtils;
import com.pelviza.xctung.ftp.utils.ZipUtils;
import com.pelviza.xctung.p2.update.UpdateActivator;
import com.pelviza.xctung.p2.update.internal.ui.FwSummaryDialog;
import com.pelviza.xctung.p2.update.internal.utils.ForceUpdatesTableUtils;
import com.pelviza.xctung.p2.update.models.LoadedSoftware;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;

public class ForceUpdatesTask extends AbstractFirmwareTask {
	
	private static final String DOWNLOAD_REMOTE_TABLE_TASK = "Downloading remote force updates table...";
	private static final String SYNCHRONIZING_TABLES_TASK = "Synchronizing force updates tables...";
	private static final String GETTING_NEW_FORCE_UPDATES_TASK = "Getting new force updates...";
	
	private static final String DOWNLOADING_AND_REINSTALLING = "Downloading and reinstalling firmware...";
	
	private static final String MESSAGE_DIALOG_TITLE = "Update the Radio Firmware Library";
	private static final String ALREADY_RUNNING_TEXT = "The force updates process is already running.";
	
	private static final String CHEKING_FOR_FORCE_UPDATES_UPDATES_JOB = "Checking for force updates updates";
	
	private static final String CONNECTING_TASK = "Connecting to the server...";
	
	private static final String LOOKING_FOR_FORCED_UPDATES_TASK = "Looking for forced firmware updates";
	private static final String GETTING_FORCE_UPDATES_TASK = "Getting forced firmware updates";
	
	private static final String LISTING_DOWNLOAD_FILES_TASK = "Listing files to download";
	
	private static final String ERROR_LISTING_FW_LIB = "Error while listing remote files: {0}";
	private static final String ERROR_NO_REMOTE_TABLE = "Could not find remote force updates table.";
	private static final String ERROR_DOWNLODING_FILE = "Error while downloading file: {0}";
	private static final String ERROR_DOWNLODING_FILE_NOT_EXIST = "Remote file {0} does not exist.";
	private static final String ERROR_DECOMPRESSING_FW_FILE = "Error while decompressing firmware file: {0}";
	private static final String ERROR_INSTALLING_FW = "Error while installing firmware file: {0}";
	private static final String ERROR_REMOVING_FW = "Error while removing firmware file: {0}";
	private static final String ERROR_PERFORMING_FORCE_UPDATES = "Error while performing force updates: {0}";
	
	
	private static final String EHX_EXTENSION = ".ehx";
	private static final String ZIP_EXTENSION = ".zip";
	private static final String TXT_EXTENSION = ".txt";
	private static final String XML_EXTENSION = ".xml";
	private static final String JSON_EXTENSION = ".json";
	
	private double SYNCHRONIZE_TABLES_WEIGHT = 10;
	
	private static final File LOCAL_FORCE_UPDATES_FILE = new File(XctungPlugin.getFirmwaresDirPath(), XctungPlugin.getLocalTableFileName());
	
	private static ForceUpdatesJob forceUpdatesJob = null;
	
	private ForceUpdatesTable remoteTable;
	private ForceUpdatesTable localTable;
	
	private ArrayList<String> filePathsToDownload = new ArrayList<String>();
	private ArrayList<XBeeFirmware> reInstalledFirmware = new ArrayList<XBeeFirmware>();

	/**
	 * Constructor
	 */
	public ForceUpdatesTask()
	{
		super(GETTING_FORCE_UPDATES_TASK, ERROR_PERFORMING_FORCE_UPDATES);
		DOWNLOAD_WORK_WEIGHT = 88;
	}
	
	public boolean isRunning()
	{
		if (forceUpdatesJob == null
				|| forceUpdatesJob.getState() == Job.NONE)
			return false;
		return true;
	}
	
	public boolean stop()
	{
		if (isRunning())
			return forceUpdatesJob.cancel();
		return true;
	}

	public void start() {
		
		if (isRunning())
		{
			XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog.openInformation(
							XctungPlugin.getStandardDisplay().getActiveShell(),
							MESSAGE_DIALOG_TITLE,
							ALREADY_RUNNING_TEXT);
				}
			});
			return;
		}
		
		forceUpdatesJob = new ForceUpdatesJob();
		forceUpdatesJob.schedule();
	}
	
	/**
	 * Synchronizes the remote/local tables.
	 * 
	 * @param monitor - the monitor.
	 * 
	 * @return the status.
	 */
	private IStatus synchronizeTables(IProgressMonitor monitor)
	{
		monitor.subTask(SYNCHRONIZING_TABLES_TASK);
		UpdateActivator.debugPrint(SYNCHRONIZING_TABLES_TASK);
		
		// List files in remote server's root directory
		FtpFile remoteTableFile = null;
		try {
			ftp.getFileList(root, false);
		} catch (IOException e) {
			if (UpdateActivator.getDefault().isDebugging())
				e.printStackTrace();
			return new Status(Status.ERROR, 
					"com.pelviza.xctung.p2.update", 
					NLS.bind(ERROR_LISTING_FW_LIB, e.getMessage()));
		}
		
		// Obtain the force updates file
		for (FtpFile file : root.listFiles())
			if (file.isFile() && file.getName().equalsIgnoreCase("force_updates_table.txt")) {
				remoteTableFile = file;
				break;
			}
		
		if (monitor.isCanceled())
			return Status.CANCEL_STATUS;
		
		// If no force updates file is found, print a debug message and finish
		if (remoteTableFile == null) {
			if (UpdateActivator.getDefault().isDebugging())
				System.out.println(ERROR_NO_REMOTE_TABLE);
			return Status.OK_STATUS;
		}
		
		// Get the force updates file size and its last modification timestamp in the server
		long remoteTableSize = remoteTableFile.length();
		long remoteTableTstamp = remoteTableFile.getModificationDateTimestamp();

		// If the local table does not exist or the remote table is different, we should download the remote table
		if (localTable == null 
				|| localTable.getSize() != remoteTableSize 
				|| localTable.getTimestamp() != remoteTableTstamp) {
			UpdateActivator.debugPrint(" - Remote table needs to be downloaded");
			monitor.subTask(DOWNLOAD_REMOTE_TABLE_TASK);
			
			File remoteTableFileLocal = null;
			try {
				remoteTableFileLocal = ftp.downloadFile(remoteTableFile, new File(UpdateActivator.FORCE_TEMP_DIR.getAbsolutePath(), remoteTableFile.getName()).getPath());
			} catch (IOException e) {
				if (UpdateActivator.getDefault().isDebugging())
					e.printStackTrace();
				return new Status(Status.ERROR, 
						"com.pelviza.xctung.p2.update", 
						NLS.bind(ERROR_DOWNLODING_FILE, e.getMessage()));
			}
			
			remoteTable = ForceUpdatesTableUtils.generateRemoteTable(remoteTableTstamp, remoteTableSize, remoteTableFileLocal);
			localTable = ForceUpdatesTableUtils.mergeTables(localTable, remoteTable);
		}
		
		return Status.OK_STATUS;
	}
	
	/**
	 * Saves the local force updates table to internal file.
	 */
	private void saveLocalTable()
	{
		if (localTable != null)
			ForceUpdatesTableUtils.writeXMLTable(localTable, LOCAL_FORCE_UPDATES_FILE);
	}
	
	/**
	 * Synchronizes force updates from wildcards.
	 * 
	 * @param monitor - the monitor.
	 *  
	 * @return the status.
	 */
	private IStatus synchronizeForceUpdatesFromWildcards(IProgressMonitor monitor)
	{
		monitor.subTask(GETTING_NEW_FORCE_UPDATES_TASK);
		UpdateActivator.debugPrint("Checking if new force updates from wildcards need to be added...");
		
		String directoryPath;
		String fileName;
		String startingHex;
		Matcher xbeeVersionMatcher;
		for (ForceUpdate forceUpdate : localTable.getWildcards())
		{
			// Get the directory path and file name without extension
			directoryPath = "";
			fileName = "";
			startingHex = null;
		
			xbeeVersionMatcher = Pattern.compile("^(.*\\/)(.*)\\*$").matcher(forceUpdate.getFirmwarePath());
			if (xbeeVersionMatcher.matches())
			{
				if (xbeeVersionMatcher.group(1) != null)
					directoryPath = xbeeVersionMatcher.group(1);
				fileName = xbeeVersionMatcher.group(2);
			}
			else
			{
				xbeeVersionMatcher = Pattern.compile("^(.*\\/)(.+-|.+_)?([0-9a-fA-F]{3,5})\\+$").matcher(forceUpdate.getFirmwarePath());
				if (xbeeVersionMatcher.matches())
				{
					if (xbeeVersionMatcher.group(1) != null)
						directoryPath = xbeeVersionMatcher.group(1);
					// The name prefix is optional in 'xxxx+' rules
					if (xbeeVersionMatcher.group(2) != null)
						fileName = xbeeVersionMatcher.group(2);
					startingHex = xbeeVersionMatcher.group(3);
				}
				else
					continue;
			}
			
			FtpFile remoteDir = new FtpFile(new File(root.getPath(), directoryPath).getPath());
		
			try {
				ftp.getFileList(remoteDir, true);
			} catch (IOException e) {
				if (UpdateActivator.getDefault().isDebugging())
					e.printStackTrace();
			}
			
			boolean repeated;
			for (FtpFile remoteFile : remoteDir.listFiles()) {
				if (!remoteFile.isDirectory() && remoteFile.getName().toLowerCase().startsWith(fileName.toLowerCase())
						&& !remoteFile.getName().startsWith("93")) {
					
					// If it is a 'xxxx+' rule, process the firmware version
					if (startingHex != null && startingHex.length() > 0)
					{
						// The pattern is: ^(.*\/)(.+-|.+_)?([0-9a-fA-F]{3,5})(_.*|-.*)?\.zip$
						Matcher firmwareNameMatcher = Pattern.compile(
								"^(.*\\/)(.+-|.+_)?([0-9a-fA-F]{3,5})(_.*|-.*)?\\.zip$", 
								Pattern.CASE_INSENSITIVE
								).matcher(remoteFile.getPath());
						if (!firmwareNameMatcher.matches())
							continue;
						
						String fwHexVersion = firmwareNameMatcher.group(3);
						
						int startingFwInt, newFwInt;
						try {
							startingFwInt = Integer.parseInt(startingHex, 16);
							newFwInt = Integer.parseInt(fwHexVersion, 16);
						} catch (NumberFormatException be) {
							continue;
						}
						
						if (newFwInt < startingFwInt)
							continue;
					}
					
					ForceUpdate newForceUpdate = new ForceUpdate(
							directoryPath + remoteFile.getName(), 
							forceUpdate.getXCTUVersion(), 
							forceUpdate.getAction(), 
							forceUpdate.getMessage());
					newForceUpdate.setGeneratedFromWildcard(true);
					
					// Check if the firmware is already in the local table
					repeated = false;
					for (ForceUpdate localForceUpdate : localTable.getForceUpdates())
						if (localForceUpdate.isGeneratedFromWildcard()
								&& localForceUpdate.equals(newForceUpdate)) {
							repeated = true;
							break;
						}
					
					if (repeated)
						continue;
					
					UpdateActivator.debugPrint(" - Adding new force update from wildcard to the table...");
					UpdateActivator.debugPrint("   - Firmware: " + newForceUpdate.getFirmwarePath());
					UpdateActivator.debugPrint("   - XCTU version: " + newForceUpdate.getXCTUVersion());
					UpdateActivator.debugPrint("   - Action: " + newForceUpdate.getAction().name());
					UpdateActivator.debugPrint("   - Message: " + newForceUpdate.getMessage());
					
					localTable.addForceUpdate(newForceUpdate);
				}
			}			
		}
		
		monitor.worked((int)SYNCHRONIZE_TABLES_WEIGHT);
		return Status.OK_STATUS;
	}
	
	/**
	 * Calculates the total download size of the files to download.
	 * 
	 * @param monitor - the monitor.
	 * 
	 * @return the status.
	 */
	private IStatus calculateDownloadSize(IProgressMonitor monitor)
	{
		monitor.subTask(LISTING_DOWNLOAD_FILES_TASK);
		UpdateActivator.debugPrint("Calculating the total bytes to download...");
		
		try {
			ftp.getFileList(root, true);
		} catch (SocketTimeoutException e) {
			if (UpdateActivator.getDefault().isDebugging())
				e.printStackTrace();
			return new Status(Status.ERROR, 
					"com.pelviza.xctung.p2.update", 
					NLS.bind(ERROR_LISTING_FW_LIB, 
							"Timeout while reading.\n"
							+ "The following system properties can be used to adjust the connect and read timeouts (in ms):\n"
							+ "   com.pelviza.xctung.fw.connectionTimeout=<default:10000>\n"
							+ "   com.pelviza.xctung.fw.readTimeout=<default:60000>\n"));
		} catch (IOException e) {
			if (UpdateActivator.getDefault().isDebugging())
				e.printStackTrace();
			return new Status(Status.ERROR, 
					"com.pelviza.xctung.p2.update", 
					NLS.bind(ERROR_LISTING_FW_LIB, e.getMessage()));
		}
		
		if (monitor.isCanceled())
			return Status.OK_STATUS;
		
		for (ForceUpdate forceUpdate : localTable.getForceUpdates()) {
			
			// If the force update is already done, ignore it
			if (forceUpdate.isDone())
				continue;
			
			// Check the XCTU version
			if (XctungPlugin.compareVersions(forceUpdate.getXCTUVersion(), XctungPlugin.getProductVersion()) == 1)
				continue;
			
			// If the action is 'remove', ignore it
			switch (forceUpdate.getAction()) {
				case REMOVE:
					break;
				default:
					filePathsToDownload.add(forceUpdate.getFirmwarePath());
					break;
			}
		}
		
		ArrayList<FtpFile> filesToDownload = getListOfDownloadableFiles(root);
				
		long sizeInBytes = 0;
		for (FtpFile file : filesToDownload)
			sizeInBytes += file.length();
		
		ftpCallBack.setTotalSize(sizeInBytes);
		
		return Status.OK_STATUS;
	}
	
	/**
	 * Returns the files below the given one whose paths are in the list of files to download.
	 * 
	 * @param dir - the directory.
	 * 
	 * @return the list of downloadable files.
	 */
	private ArrayList<FtpFile> getListOfDownloadableFiles(FtpFile dir)
	{
		ArrayList<FtpFile> fileList = new ArrayList<FtpFile>();
		
		if (dir == null)
			return fileList;
		
		if (dir.isDirectory()) {
			for (FtpFile f : dir.listFiles())
				if (f.isDirectory())
					fileList.addAll(getListOfDownloadableFiles(f));
				else if (f.isFile()) {
					String path = f.getPath();
					if (path.contains(root.getPath()) && path.length() > root.getPath().length())
						path = path.substring(root.getPath().length() + 1);
					if (filePathsToDownload.contains(path))
						fileList.add(f);
				}
			return fileList;
		}
		
		if (dir.isFile()) {
			String path = dir.getPath();
			if (path.contains(root.getPath()) && path.length() > root.getPath().length())
				path = path.substring(root.getPath().length() + 1);
			if (filePathsToDownload.contains(path))
				fileList.add(dir);
		}
		
		return fileList;
	}
	
	/**
	 * Executes the force updates.
	 * 
	 * @param monitor - the monitor.
	 * 
	 * @return the status.
	 */
	private IStatus executeForceUpdates(IProgressMonitor monitor)
	{
		monitor.setTaskName(DOWNLOADING_AND_REINSTALLING);
		UpdateActivator.debugPrint("Executing force updates...");
		
		if (filePathsToDownload.size() == 0)
			monitor.worked((int)DOWNLOAD_WORK_WEIGHT);
		
		// Execute the force updates
		for (ForceUpdate forceUpdate : localTable.getForceUpdates()) {
			
			if (monitor.isCanceled())
				return Status.OK_STATUS;
			
			// If the force update is already done, ignore it
			if (forceUpdate.isDone())
				continue;
			
			// Check the XCTU version
			if (XctungPlugin.compareVersions(forceUpdate.getXCTUVersion(), XctungPlugin.getProductVersion()) == 1)
				continue;
			
			// Check if the firmware is even installed
			if (!canExecuteForceUpdate(forceUpdate))
				continue;
			
			UpdateActivator.debugPrint("");
			UpdateActivator.debugPrint("---------------------------------------------------------------------");
			
			switch (forceUpdate.getAction()) {
				case REMOVE:
					removeFirmware(forceUpdate, monitor);
					break;
				default:
					reInstallFirmware(forceUpdate, monitor);
					break;
			}
			
			UpdateActivator.debugPrint("---------------------------------------------------------------------");
		}
		
		for (XBeeFirmware fw : reInstalledFirmware) {
			XctungPlugin.getDefault().getXBeeFirmwaresManager().removeXBeeFirmwareTemplate(fw);
			XctungPlugin.getDefault().getXBeeFirmwaresManager().addXBeeFirmwareTemplate(fw);
		}

		return Status.OK_STATUS;
	}
	
	/**
	 * Determines whether the force update can be executed.
	 * 
	 * @param forceUpdate - the force update.
	 * 
	 * @return {@code true} if the force update can be executed, {@code false} otherwise.
	 */
	private boolean canExecuteForceUpdate(ForceUpdate forceUpdate)
	{
		String xmlFileName = forceUpdate.getFirmwarePath();
		
		// If it is a zipped firmware, replace the '.zip' extension with '.xml'
		// to get the name of the installed firmware definition
		if (xmlFileName.toLowerCase().endsWith(ZIP_EXTENSION))
			xmlFileName = xmlFileName.substring(0, xmlFileName.length() - ZIP_EXTENSION.length()) + XML_EXTENSION;
		
		return XctungPlugin.getDefault().getXBeeFirmwaresManager().isFirmwareInstalled(xmlFileName);
	}
	
	/**
	 * Performs the actions needed to re-install the specified firmware.
	 * 
	 * @param forceUpdate - the force update.
	 * @param monitor - the monitor.
	 */
	private void reInstallFirmware(ForceUpdate forceUpdate, IProgressMonitor monitor)
	{
		// Empty force updates temp directory
		FileUtils.delete(UpdateActivator.FORCE_TEMP_DIR);
		
		monitor.subTask("Re-installing firmware '" + forceUpdate.getFirmwarePath() + "'...");
		UpdateActivator.debugPrint("Re-installing firmware '" + forceUpdate.getFirmwarePath() + "'...");
		
		// Obtain the file name
		String fileName = forceUpdate.getFirmwarePath();
		if (fileName.contains("/"))
			fileName = fileName.substring(fileName.lastIndexOf("/")+1);
		
		// Obtain the FTP path
		String ftpPath = root.getPath() + "/" + forceUpdate.getFirmwarePath();
		if (ftpPath.contains(fileName))
			ftpPath = ftpPath.substring(0, ftpPath.indexOf(fileName));
		
		// Download the firmware to the force updates temp directory
		UpdateActivator.debugPrint("Downloading file '" + ftpPath + "/" + fileName + "' in '" + UpdateActivator.FORCE_TEMP_DIR
				+ "' directory...");
		File downloadedFirmware= null;
		FtpFile fwFile = null;
		try {
			// Create the object using the FTP path and the file name
			fwFile = new FtpFile(ftpPath + "/" + fileName, ftp.getFileDetails(ftpPath, fileName));
			// Check whether the remote file name exists or not
			if (fwFile.getName() == null) {
				XctungPlugin.logError("com.pelviza.xctung.p2.update", NLS.bind(ERROR_DOWNLODING_FILE_NOT_EXIST, ftpPath + fileName), null);
				return;
			}
			// The file exists, download it
			else
				downloadedFirmware = ftp.downloadFile(fwFile, new File(UpdateActivator.FORCE_TEMP_DIR.getAbsolutePath(), fileName).getPath());
		} catch (IOException e) {
			if (UpdateActivator.getDefault().isDebugging())
				e.printStackTrace();
			XctungPlugin.logError("com.pelviza.xctung.p2.update", NLS.bind(ERROR_DOWNLODING_FILE, fwFile), null);
			return;
		}
		
		// Unzip the firmware
		UpdateActivator.debugPrint("Unzipping file '" + downloadedFirmware.getPath() + "' in '" + UpdateActivator.FORCE_TEMP_DIR + "' directory...");
		ArrayList<File> firmwareDir = ZipUtils.unZip(downloadedFirmware, downloadedFirmware.getParentFile());
		if (firmwareDir == null) {
			XctungPlugin.logError("com.pelviza.xctung.p2.update", NLS.bind(ERROR_DECOMPRESSING_FW_FILE, downloadedFirmware.getAbsolutePath()), null);
			UpdateActivator.debugPrint(NLS.bind(ERROR_DECOMPRESSING_FW_FILE, downloadedFirmware.getAbsolutePath()));
			return;
		}
		
		// Check for mxi files
		boolean containsMxiFiles = false;
		for (File file : FileUtils.listFiles(UpdateActivator.FORCE_TEMP_DIR, null))
			if (file.isFile() && file.getName().endsWith(".mxi")) {
				containsMxiFiles = true;
				break;
			}
		
		// Generate XML files if mxi files exist
		if (containsMxiFiles) {
			UpdateActivator.debugPrint("Parsing directory '" + UpdateActivator.FORCE_TEMP_DIR + "' to generate XML files...");
			try {
				MXIFirmwareParser.generateXMLFiles(UpdateActivator.FORCE_TEMP_DIR.getPath(), false);
			} catch (ParsingException e) {
				if (UpdateActivator.getDefault().isDebugging())
					e.printStackTrace();
				XctungPlugin.logError("com.pelviza.xctung.p2.update", 
						NLS.bind(ERROR_INSTALLING_FW, UpdateActivator.FORCE_TEMP_DIR.getAbsolutePath()), null);
				return;
			}
		}
		
		// Move the files to the firmware directory, ignoring exclude files and files *.mxi, *.ehx, *.zip, *.txt, *.json
		UpdateActivator.debugPrint("Moving files...");
		File oldLoc, newLoc;
		for (File file : FileUtils.listFiles(UpdateActivator.FORCE_TEMP_DIR, null)) {
			
			if (!file.isFile())
				continue;
			
			if (file.getName().equals("fw.exclude")
				|| file.getName().equals("legacy-fw.exclude"))
				continue;
			
			int extensionIndex = file.getName().lastIndexOf('.');
			if (extensionIndex > -1) {
				String extension = file.getName().substring(extensionIndex);
				if (extension.equalsIgnoreCase(".mxi")
						|| extension.equalsIgnoreCase(EHX_EXTENSION)
						|| extension.equalsIgnoreCase(ZIP_EXTENSION)
						|| extension.equalsIgnoreCase(TXT_EXTENSION)
						|| extension.equalsIgnoreCase(JSON_EXTENSION))
					continue;
			}
			
			String firmwarePath = file.getAbsolutePath().substring(UpdateActivator.FORCE_TEMP_DIR.getAbsolutePath().length());
			oldLoc = file;
			newLoc = new File(FIRMWARES_DIR, firmwarePath);
			
			// Create the parent directory
			newLoc.getParentFile().mkdirs();
			
			// Move the file
			try {
				Files.move(oldLoc.toPath(), newLoc.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				if (UpdateActivator.getDefault().isDebugging())
					e.printStackTrace();
				XctungPlugin.logError("com.pelviza.xctung.p2.update", NLS.bind(ERROR_INSTALLING_FW, oldLoc.getPath()), null);
				return;
			}
			
			// If it is an XML file, parse it
			if (oldLoc.getName().toLowerCase().endsWith(XML_EXTENSION.toLowerCase())) {
				UpdateActivator.debugPrint("Loading firmware '" + newLoc.getPath() + "'...");
				try {
					reInstalledFirmware.addAll(XMLFirmwareParser.parseFile(newLoc, false));
				} catch (ParsingException e) {
					if (UpdateActivator.getDefault().isDebugging())
						e.printStackTrace();
					XctungPlugin.logError("com.pelviza.xctung.p2.update", NLS.bind(ERROR_INSTALLING_FW, newLoc.getPath()), null);
					return;
				}
			}
		}
		
		// Mark force update as done
		forceUpdate.setDone(true);
	}
	
	/**
	 * Performs the actions needed to remove the specified firmware.
	 * 
	 * @param forceUpdate - the force update.
	 * @param monitor - the monitor.
	 */
	private void removeFirmware(ForceUpdate forceUpdate, IProgressMonitor monitor)
	{
		monitor.subTask("Removing firmware '" + forceUpdate.getFirmwarePath() + "'...");
		UpdateActivator.debugPrint("Removing firmware '" + forceUpdate.getFirmwarePath() + "'...");
		
		// Obtain the file name
		String fileName = forceUpdate.getFirmwarePath();
		if (fileName.contains("/"))
			fileName = fileName.substring(fileName.lastIndexOf("/")+1);
		// If the file name contains a dot, remove the extension
		if (fileName.contains("."))
			fileName = fileName.substring(0, fileName.lastIndexOf("."));
		
		// Add the file name to the exclude file
		UpdateActivator.debugPrint("Adding firmware to excludes file...");
		FileWriter fileWriter = null;
		File excludeFile = null;
		try {
			excludeFile = UpdateActivator.getExcludeFwFile(); 
			fileWriter = new FileWriter(excludeFile, true);
			fileWriter.append(fileName + "\r\n");
		} catch (FileNotFoundException e) {
			if (UpdateActivator.getDefault().isDebugging())
				e.printStackTrace();
			XctungPlugin.logError("com.pelviza.xctung.p2.update", NLS.bind(ERROR_REMOVING_FW, forceUpdate.getFirmwarePath()), null);
			return;
		} catch (IOException e) {
			if (UpdateActivator.getDefault().isDebugging())
				e.printStackTrace();
			XctungPlugin.logError("com.pelviza.xctung.p2.update", NLS.bind(ERROR_REMOVING_FW, forceUpdate.getFirmwarePath()), null);
			return;
		} finally {
			try {
				if (fileWriter != null)
					fileWriter.close();
			} catch (IOException e) {
				// Do nothing
			}
		}
		
		// Remove the firmware file from the directory
		UpdateActivator.debugPrint("Removing firmware from XCTU's fw library...");
		
		String relativePath = forceUpdate.getFirmwarePath();
		if (relativePath.contains("."))
			relativePath = relativePath.substring(0, relativePath.lastIndexOf("."));
		for (File file : FileUtils.listFiles(FIRMWARES_DIR, null))
		{
			String filePath = file.getAbsolutePath().substring(FIRMWARES_DIR.getAbsolutePath().length() + 1).replace("\\", "/");
			if (filePath.contains("."))
				filePath = filePath.substring(0, filePath.lastIndexOf("."));
			if (filePath.equalsIgnoreCase(relativePath))
				file.delete();
		}
		
		// Remove the firmware definition from the cache
		UpdateActivator.debugPrint("Removing cached firmware template...");
		String definitionFileLocation = 
				new StringBuilder(FIRMWARES_DIR.getAbsolutePath())
					.append("/")
					.append(relativePath)
					.append(".xml")
					.toString().replace("\\", "/");
		for (XBeeFirmware fw : XctungPlugin.getDefault().getXBeeFirmwaresManager().getXBeeFirmwareTemplates())
			if (fw.getDefinitionFileLocation().equalsIgnoreCase(definitionFileLocation)) {
				XctungPlugin.getDefault().getXBeeFirmwaresManager().removeXBeeFirmwareTemplate(fw);
				break;
			}
		
		// Show an information message to notify the removal and the removal message
		if (forceUpdate.getMessage() != null && forceUpdate.getMessage().length() > 0)
			XctungPlugin.openInformationAsync("Firmware removed", "Firmware '" + fileName + "' was removed from XCTU:\n\n" + forceUpdate.getMessage());
		
		// Mark force update as done
		forceUpdate.setDone(true);
	}
	
	/**
	 * Job to check the force updates updates.
	 * 
	 */
	class ForceUpdatesJob extends Job {
		
		/**
		 * Constructor
		 */
		public ForceUpdatesJob() {
			super(CHEKING_FOR_FORCE_UPDATES_UPDATES_JOB);
			setRule(rule);
			setPriority(LONG);
			setUser(false);
			setSystem(false);
		}
		
		@Override
		public boolean belongsTo(Object family) {
			if (family == FAMILY)
				return true;
			return false;
		}
		
		@Override
		protected IStatus run(final IProgressMonitor monitor) {
			// Read the local force updates table from XCTU's local table file
			localTable = ForceUpdatesTableUtils.readXMLTable(LOCAL_FORCE_UPDATES_FILE);
						
			long start = System.currentTimeMillis();			
			
			monitor.beginTask(LOOKING_FOR_FORCED_UPDATES_TASK + "...", 100);
			
			// Connect to the FTP server
			monitor.subTask(CONNECTING_TASK); 
			root = new FtpFile(new File(DownloadFwMessages.DIR_PATH_TO_DOWNLOAD,
					DownloadFwMessages.DIR_NAME_TO_DOWNLOAD).getPath());
			// Set the connection
			ftp = new FtpConnection();
			IFTPProgressListener progressListener = new IFTPProgressListener() {
				@Override
				public void worked(int workedUnits) {
					monitor.worked(workedUnits);
				}
				@Override
				public void subTask(String name) {
					monitor.subTask(name);
				}
				@Override
				public boolean isCanceled() {
					return monitor.isCanceled();
				}
			};
			ftpCallBack = new FtpCallback(progressListener, DOWNLOAD_WORK_WEIGHT, mainTaskMessage, ftp);
			ftp.setUpdateCallBack(ftpCallBack);
			IStatus status = Status.OK_STATUS;
			
			try {
				int port = 21;
				try {
					port = Integer.parseInt(DownloadFwMessages.FTP_PORT);
				} catch (NumberFormatException e1) {
					port = 21;
				}
				String server = DownloadFwMessages.FTP_SERVER;
				if (FTPAddon.getCustomFirmwareFTPServer() != null
						&& FTPAddon.getCustomFirmwareFTPServer().length() > 0)
					server = FTPAddon.getCustomFirmwareFTPServer();
				status = connect(server, port, DownloadFwMessages.FTP_LOGIN,
						DownloadFwMessages.FTP_PASSWORD,
						FTPAddon.getFTPFwConnectionTimeout(), FTPAddon.getFTPFwReadTimeout(), monitor);
				if (!status.isOK())
					return status;
				
				// Check for cancel
				if (monitor.isCanceled())
					return Status.CANCEL_STATUS;
				
				// Synchronize the tables
				status = synchronizeTables(monitor);
				// Save the changes
				saveLocalTable();
				
				if (!status.isOK() || localTable == null)
					return status;
				
				// Check for cancel
				if (monitor.isCanceled())
					return Status.CANCEL_STATUS;
				
				// Synchronize force updates from the wildcards
				status = synchronizeForceUpdatesFromWildcards(monitor);
				// Save the changes
				saveLocalTable();

				if (!status.isOK())
					return status;
				
				// Check for cancel
				if (monitor.isCanceled())
					return Status.CANCEL_STATUS;
				
				// Compute the list of files to download and their total size in bytes
				status = calculateDownloadSize(monitor);
				
				if (!status.isOK())
					return status;
				
				// Check for cancel
				if (monitor.isCanceled())
					return Status.CANCEL_STATUS;
				
				// Execute the forced updates
				status = executeForceUpdates(monitor);
				// Save the changes
				saveLocalTable();

				if (!status.isOK())
					return status;
				
				// Check for cancel
				if (monitor.isCanceled())
					return Status.CANCEL_STATUS;
				
				// If there is at least 1 firmware, show the firmware summary dialog
				if (reInstalledFirmware.size() > 0)
				{
					final LoadedSoftware loadedSoftware = new LoadedSoftware();
					loadedSoftware.setLoadedFirmware(reInstalledFirmware);
					XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
						@Override
						public void run() {
							new FwSummaryDialog(XctungPlugin.getStandardDisplay().getActiveShell(), loadedSoftware).open();
						}
					});
					
					// Refresh devices firmware
					XctungPlugin.getDefault().getXBeeDevicesManager().refreshDevicesFirmware();
				}
				
			} catch (UnknownHostException e) { 
				if (UpdateActivator.getDefault().isDebugging())
					e.printStackTrace();
				return new Status(Status.ERROR, 
						"com.pelviza.xctung.p2.update", 
						NLS.bind(ERROR_PERFORMING_FORCE_UPDATES, e.getMessage()));
			} catch (SocketTimeoutException e) {
				if (UpdateActivator.getDefault().isDebugging())
					e.printStackTrace();
				return new Status(Status.ERROR, 
						"com.pelviza.xctung.p2.update", 
						NLS.bind(ERROR_PERFORMING_FORCE_UPDATES, 
								"Timeout while connecting to the server.\n"
								+ "The following system properties can be used to adjust the connect and read timeouts (in ms):\n"
								+ "   com.pelviza.xctung.fw.connectionTimeout=<default:10000>\n"
								+ "   com.pelviza.xctung.fw.readTimeout=<default:60000>\n"));
			} catch (IOException e) {
				if (UpdateActivator.getDefault().isDebugging())
					e.printStackTrace();
				return new Status(Status.ERROR, 
						"com.pelviza.xctung.p2.update", 
						NLS.bind(ERROR_PERFORMING_FORCE_UPDATES, e.getMessage()));
			} finally {
				ftp.disconnect();
				monitor.done();

				double elapsedTimeSec = (System.currentTimeMillis() - start) / 1000.0f;
				UpdateActivator.debugPrint(round(elapsedTimeSec, 3) + " seconds elapsed.");
				
				// Empty force updates temp directory
				FileUtils.delete(UpdateActivator.FORCE_TEMP_DIR);
			}
			
			return status;
		}	
	}
	

}
