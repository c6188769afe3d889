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
import com.pelviza.xctung.p2.update.internal.ui.FwInstallLocationDialog;
import com.pelviza.xctung.p2.update.internal.ui.FwSummaryDialog;
import com.pelviza.xctung.p2.update.models.LoadedSoftware;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;

@SuppressWarnings("restriction")
public class InstallFirmwaresTask extends AbstractFirmwareTask {

	private static final String MESSAGE_DIALOG_TITLE = "Update the Radio Firmware Library"; //$NON-NLS-1$
	private static final String ALREADY_RUNNING_TEXT = "The Radio Firmware Library update process is already running."; //$NON-NLS-1$
	private static final String ALREADY_INSTALLED_TITLE = "Firmware already installed"; //$NON-NLS-1$
	private static final String ALREADY_INSTALLED_QUESTION = "Firmware \"{0}\" is already installed. If you continue, it will be overwriten.\n\nDo you want to proceed anyway?"; //$NON-NLS-1$
	
	private static final String CHEKING_FOR_FW_LIB_UPDATES_JOB = "Checking for Radio Firmware Library updates"; //$NON-NLS-1$
	private static final String DOWNLOAD_FW_TASK = "Downloading Radio Firmware Library..."; //$NON-NLS-1$
	private static final String CHEKING_FOR_UPDATES_TASK  = "Checking for Firmware updates"; //$NON-NLS-1$
	private static final String DECOMPRESSING_LIB_TASK = "Decompressing Firmware Library files..."; //$NON-NLS-1$
	private static final String DECOMPRESSING_FILE_TASK = "Decompressing file... "; //$NON-NLS-1$
	private static final String LOADING_FW_LIB_TASK = "Loading Firmware Library..."; //$NON-NLS-1$
	
	private static final String ERROR_LISTING_FW_LIB = "Error while listing Firmware Library: {0}"; //$NON-NLS-1$
	private static final String ERROR_LISTING_BL_LIB = "Error while listing Bootloaders Library: {0}"; //$NON-NLS-1$
	private static final String ERROR_LISTING_RELEASE_NOTES = "Error while listing Release Notes: {0}"; //$NON-NLS-1$
	private static final String ERROR_DOWNLODING_FW_LIB = "Error while downloading Firmware Library: {0}"; //$NON-NLS-1$
	private static final String ERROR_DECOMPRESSING_FW_FILE = "Error while decompressing Firmware file: {0}"; //$NON-NLS-1$
	private static final String ERROR_INSTALLING_FW_LIB = "Error while installing Firmware Library: {0}"; //$NON-NLS-1$
	private static final String ERROR_LOADING_FW_LIB = "Error while loading Firmware Library: \"{0}\".";  //$NON-NLS-1$
	
	private static final String FW_ALREADY_INSTALLED_QUESTION_TITLE = "Reinstall legacy firmware?";  //$NON-NLS-1$
	private static final String FW_ALREADY_INSTALLED_QUESTION = "Legacy firmware is already installed in this XCTU instance.\n\nDo you want to install it again?";  //$NON-NLS-1$
	private static final String NO_NEW_FIRMWARE_INFO_TITLE = "No new firmware";  //$NON-NLS-1$
	private static final String NO_NEW_FIRMWARE_INFO = "Could not find any new radio firmware to install."; //$NON-NLS-1$
	
	private static final String EHX_EXTENSION = ".ehx"; //$NON-NLS-1$

	private double UNZIP_WORK_WEIGHT = 1;	
	private double LOAD_FW_WORK_WEIGHT = 1;

	private boolean onlyInstallAlreadyDownloaded = false;
	private boolean automatic = true;
	private boolean selectLegacyOption = false;
	
	private static DownloadFirmwaresJob downloadJob = null;
	private ArrayList<String> excludedFirmwares = null;
	private ArrayList<FtpFile> filesToDownload = null;
	private HashMap<String, String> releaseNotesToDownload = new HashMap<>();
	private File localRepoFile = null;
	private FtpFile bootloadersPath;
	private FtpFile pdfNotesPath;
	
	private boolean canceled = false;
	
	/**
	 * Configure parameters of the installer
	 * 
	 * @param automatic True if the process runs without user interaction, false to ask
	 * the user for the firmware location first
	 * 
	 * @param onlyInstallAlreadyDownloaded True if we want just to install already downloaded
	 * firmwares or false in other case
	 */
	public InstallFirmwaresTask(boolean automatic, boolean onlyInstallAlreadyDownloaded){
		this(automatic, onlyInstallAlreadyDownloaded, false);
	}
	
	/**
	 * Configure parameters of the installer
	 * 
	 * @param automatic True if the process runs without user interaction, false to ask
	 * the user for the firmware location first
	 * 
	 * @param onlyInstallAlreadyDownloaded True if we want just to install already downloaded
	 * firmwares or false in other case
	 * @param selectLegacyOption indicates whether the option to load legacy firmware should be selected on the firmware origin dialog
	 * 				or not
	 */
	public InstallFirmwaresTask(boolean automatic, boolean onlyInstallAlreadyDownloaded, boolean selectLegacyOption){
		super(LOADING_FW_LIB_TASK, ERROR_LOADING_FW_LIB);
		this.onlyInstallAlreadyDownloaded = onlyInstallAlreadyDownloaded;
		this.automatic = automatic;
		this.selectLegacyOption = selectLegacyOption;
		if(onlyInstallAlreadyDownloaded){
			UNZIP_WORK_WEIGHT = 70;
			LOAD_FW_WORK_WEIGHT = 30;
		}
	}
	
	/**
	 * @return True if some firmware is being downloaded or false in other case
	 */
	public boolean isRunning(){
		if(downloadJob != null && downloadJob.getState() != Job.NONE){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Useful for cancelling the download
	 * @return True if success or false in other case
	 */
	public boolean stop(){
		if(downloadJob != null && downloadJob.getState() != Job.NONE){
			return downloadJob.cancel();
		}else{
			return true;
		}
	}
	
	/**
	 * Starts the Check, Download and Install process
	 */
	public void start(){
		localRepoFile = null;
		if(!automatic && !showLocalRemoteDialog()){
			return;
		}
		
		// do not launch this task if it is already running
		if (isRunning()){
			// notify user that the process is running
			XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog.openInformation(XctungPlugin.getStandardDisplay().getActiveShell(), MESSAGE_DIALOG_TITLE, ALREADY_RUNNING_TEXT);
				}
			});
			return;
		}
		if(localRepoFile != null){
			UNZIP_WORK_WEIGHT = 70;
			LOAD_FW_WORK_WEIGHT = 30;
		}
		downloadJob = new DownloadFirmwaresJob();
		downloadJob.schedule();
	}
	
	private boolean showLocalRemoteDialog(){
		XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				FwInstallLocationDialog dialog = new FwInstallLocationDialog(XctungPlugin.getStandardDisplay().getActiveShell(), selectLegacyOption);
				canceled = dialog.open() != FwInstallLocationDialog.OK;
				if(!canceled && !dialog.isRemoteLocationSelected() && !dialog.isLegacyLocationSelected()){
					localRepoFile = new File(dialog.getLocalFilePath());
					final String newFileName = getFileName(localRepoFile).toLowerCase();
					boolean isAlreadyInstalled = getListOfLocalFirmwares().contains(newFileName);
					canceled = isAlreadyInstalled && !MessageDialog.openConfirm(
							XctungPlugin.getStandardDisplay().getActiveShell(), 
							ALREADY_INSTALLED_TITLE, 
							NLS.bind(ALREADY_INSTALLED_QUESTION, newFileName));
					if(canceled){
						localRepoFile = null;
					}
				}else if(!canceled && dialog.isRemoteLocationSelected()){
					new ForceUpdatesTask().start();
				}else if(!canceled && dialog.isLegacyLocationSelected()){
					boolean alreadyInstalled = UpdateActivator.getDefault().getPreferenceStore().getBoolean("legacyFWInstalled"); //$NON-NLS-1$
					if(!alreadyInstalled || (alreadyInstalled && XctungPlugin.openQuestion(FW_ALREADY_INSTALLED_QUESTION_TITLE, FW_ALREADY_INSTALLED_QUESTION))){
						new Thread(){
							@Override
							public void run() {
								new InstallLegacyFirmwareTask().start();
								super.run();
							}
						}.start();
					}
					canceled = true;
				}
			}
		});
		return !canceled;
	}
	
	/**
	 * Installs the files already downloaded into the temporary directory. The normal way to go
	 * is by using the start() method which downloads the files from the server and calls this
	 * method automatically
	 * 
	 * @param monitor Progress bar monitor
	 * 
	 * @return A new LoadedSoftware instance
	 * 
	 * @throws ParsingException If the installed firmware cannot be parsed
	 */
	private LoadedSoftware installAlreadyDownloadedFiles(IProgressMonitor monitor) throws ParsingException{
		LoadedSoftware loadedSoftware = new LoadedSoftware();
		if(!UpdateActivator.TEMP_DIR.isDirectory() || UpdateActivator.TEMP_DIR.list().length == 0){
			monitor.worked((int) (UNZIP_WORK_WEIGHT + LOAD_FW_WORK_WEIGHT));
			return loadedSoftware;
		}
		
		// first install the Release Notes, which are PDF files
		installDownloadedReleaseNotes();
		
		// install the rest of the zip files but the firmwares (they will be read and installed latter)
		ArrayList<File> zipFiles = FileUtils.listFiles(UpdateActivator.TEMP_DIR, ".zip"); //$NON-NLS-1$
		HashMap<File, String> lastVerions =  new HashMap<File, String>();
		for(File file: zipFiles){
			if(!file.getName().startsWith("93")){ //$NON-NLS-1$
				lastVerions.put(file, null);
			}
		}
		unZipDownloadedFiles(lastVerions, monitor);
		
		try {
			loadedSoftware = loadFirmwares(null, monitor);
		} finally{
			// replace the local exclude file with the downloaded one
			File newExcludeFile = new File(UpdateActivator.TEMP_DIR, "fw.exclude"); //$NON-NLS-1$
			if (newExcludeFile != null && newExcludeFile.exists() && newExcludeFile.isFile()) {
				try {
					File oldExcludeFile = UpdateActivator.getExcludeFwFile();
					if (oldExcludeFile != null) {
						Files.move(newExcludeFile.toPath(), oldExcludeFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				} catch (IOException e) {
					if (UpdateActivator.getDefault().isDebugging()) {
						e.printStackTrace();
					}
				}
			}
			
			// replace the local legacy exclude file with the downloaded one
			newExcludeFile = new File(UpdateActivator.TEMP_DIR, "legacy-fw.exclude"); //$NON-NLS-1$
			if (newExcludeFile != null && newExcludeFile.exists() && newExcludeFile.isFile()) {
				try {
					File oldExcludeFile = UpdateActivator.getExcludeLegacyFwFile();
					if (oldExcludeFile != null) {
						Files.move(newExcludeFile.toPath(), oldExcludeFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				} catch (IOException e) {
					if (UpdateActivator.getDefault().isDebugging()) {
						e.printStackTrace();
					}
				}
			}
			
			FileUtils.delete(UpdateActivator.TEMP_DIR);
		}
		
		return loadedSoftware;
	}

	private IStatus listFirmwares(IProgressMonitor monitor){
		monitor.subTask("Connecting to the server...");

		// Avoiding download firmwares previously installed
		excludedFirmwares = getExcludeFwFiles();
		excludedFirmwares.addAll(getListOfLocalFirmwares());
		excludedFirmwares.addAll(getListOfLocalBootloaders());
		excludedFirmwares.addAll(getListOfLocalPDFNotes());

		try {
			ftp.getFileList(root, true);
		} catch (SocketTimeoutException ste) {
			if(UpdateActivator.getDefault().isDebugging()){
				ste.printStackTrace();
			}
			return new Status(IStatus.ERROR, "com.pelviza.xctung.p2.update", NLS.bind(ERROR_LISTING_FW_LIB, //$NON-NLS-1$
					"Timeout while reading.\nThe following system properties can be used to adjust the connect and read timeouts (in ms):\n   com.pelviza.xctung.fw.connectionTimeout=<default:10000>\n   com.pelviza.xctung.fw.readTimeout=<default:60000>\n")); //$NON-NLS-1$
		} catch (IOException e) {
			if(UpdateActivator.getDefault().isDebugging()){
				e.printStackTrace();
			}
			return new Status(IStatus.ERROR, "com.pelviza.xctung.p2.update", NLS.bind(ERROR_LISTING_FW_LIB, e.getMessage())); //$NON-NLS-1$
		}
		bootloadersPath = new FtpFile(new File(DownloadFwMessages.DIR_PATH_TO_DOWNLOAD, DownloadFwMessages.DIR_NAME_BOOTLOADERS).getPath());
		try {
			ftp.getFileList(bootloadersPath, true);
		} catch (SocketTimeoutException ste) {
			if(UpdateActivator.getDefault().isDebugging()){
				ste.printStackTrace();
			}
			return new Status(IStatus.ERROR, "com.pelviza.xctung.p2.update", NLS.bind(ERROR_LISTING_BL_LIB, //$NON-NLS-1$
					"Timeout while reading.\nThe following system properties can be used to adjust the connect and read timeouts (in ms):\n   com.pelviza.xctung.fw.connectionTimeout=<default:10000>\n   com.pelviza.xctung.fw.readTimeout=<default:60000>\n")); //$NON-NLS-1$
		} catch (IOException e) {
			if(UpdateActivator.getDefault().isDebugging()){
				e.printStackTrace();
			}
			return new Status(IStatus.ERROR, "com.pelviza.xctung.p2.update", NLS.bind(ERROR_LISTING_BL_LIB, e.getMessage())); //$NON-NLS-1$
		}
		pdfNotesPath = new FtpFile(new File(DownloadFwMessages.DIR_PATH_TO_DOWNLOAD, DownloadFwMessages.DIR_NAME_RELEASE_NOTES).getPath());
		try {
			ftp.getFileList(pdfNotesPath, true);
		} catch (SocketTimeoutException ste) {
			if(UpdateActivator.getDefault().isDebugging()){
				ste.printStackTrace();
			}
			return new Status(IStatus.ERROR, "com.pelviza.xctung.p2.update", NLS.bind(ERROR_LISTING_RELEASE_NOTES, //$NON-NLS-1$
					"Timeout while reading.\nThe following system properties can be used to adjust the connect and read timeouts (in ms):\n   com.pelviza.xctung.fw.connectionTimeout=<default:10000>\n   com.pelviza.xctung.fw.readTimeout=<default:60000>\n")); //$NON-NLS-1$
		} catch (IOException e) {
			if(UpdateActivator.getDefault().isDebugging()){
				e.printStackTrace();
			}
			return new Status(IStatus.ERROR, "com.pelviza.xctung.p2.update", NLS.bind(ERROR_LISTING_RELEASE_NOTES, e.getMessage())); //$NON-NLS-1$
		}

		if(monitor.isCanceled()){
			return Status.OK_STATUS;
		}

		filesToDownload = getListOfDownloadableFiles(root, excludedFirmwares);
		filesToDownload.addAll(getListOfDownloadableFiles(bootloadersPath, excludedFirmwares));
		filesToDownload.addAll(getListOfDownloadableFiles(pdfNotesPath, excludedFirmwares));
		
		return Status.OK_STATUS;
	}
	
	private IStatus downloadFirmwares(IProgressMonitor monitor){
		monitor.beginTask(DOWNLOAD_FW_TASK, 100);
		IStatus installStatus = Status.OK_STATUS;
		if(monitor.isCanceled()){
			return Status.CANCEL_STATUS;
		}
		// Initializing the process of call back interface to show the correct size to download to the user
		long totalSize = 0;
		for(FtpFile ftpFile: filesToDownload){
			totalSize += ftpFile.length();
		}
		ftpCallBack.setTotalSize(totalSize);
		try {
			HashMap<File, String> lastVerions = ftp.download(root, UpdateActivator.TEMP_DIR.getAbsolutePath(), excludedFirmwares, false);
			if(bootloadersPath!= null){
				lastVerions.putAll(ftp.download(bootloadersPath, UpdateActivator.TEMP_DIR.getAbsolutePath(), excludedFirmwares, false));
			}
			if(pdfNotesPath!= null){
				lastVerions.putAll(ftp.download(pdfNotesPath, UpdateActivator.TEMP_DIR.getAbsolutePath(), excludedFirmwares, true));
			}
			// Collect the error messages of the files that could not be downloaded
			String notInstalledFiles = ""; //$NON-NLS-1$
			Set<File> fileSet= lastVerions.keySet();
			for(File file: fileSet){
				if(lastVerions.get(file) != null){
					notInstalledFiles +=  (lastVerions.get(file) + "\n"); //$NON-NLS-1$
				}
			}
			
			if(notInstalledFiles.length() > 0){
				installStatus = new Status(IStatus.ERROR, "com.pelviza.xctung.p2.update", NLS.bind(ERROR_DOWNLODING_FW_LIB, "\n" + notInstalledFiles)); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (UnknownHostException e) {
			if(UpdateActivator.getDefault().isDebugging()){
				e.printStackTrace();
			}
			return new Status(IStatus.ERROR, "com.pelviza.xctung.p2.update", NLS.bind(ERROR_DOWNLODING_FW_LIB, e.getMessage())); //$NON-NLS-1$
		} catch (SocketTimeoutException ste) {
			if(UpdateActivator.getDefault().isDebugging()){
				ste.printStackTrace();
			}
			return new Status(IStatus.ERROR, "com.pelviza.xctung.p2.update", NLS.bind(ERROR_DOWNLODING_FW_LIB, //$NON-NLS-1$
					"Timeout while reading.\nThe following system properties can be used to adjust the connect and read timeouts (in ms):\n   com.pelviza.xctung.fw.connectionTimeout=<default:10000>\n   com.pelviza.xctung.fw.readTimeout=<default:60000>\n")); //$NON-NLS-1$
		} catch (IOException e) {
			if(UpdateActivator.getDefault().isDebugging()){
				e.printStackTrace();
			}
			return new Status(IStatus.ERROR, "com.pelviza.xctung.p2.update", NLS.bind(ERROR_DOWNLODING_FW_LIB, e.getMessage())); //$NON-NLS-1$
		}finally{
			ftp.disconnect();
		}
		return installStatus;
	}
	
	private ArrayList<String> getListOfLocalFirmwares(){
		File fwRepoDir = new File(XctungPlugin.getFirmwaresDirPath());
		ArrayList<File> fileList = FileUtils.listFiles(fwRepoDir, null);
		ArrayList<String> firmwareList = new ArrayList<String>();
		for(File file: fileList){
			String fileName = file.getName();
			if(fileName.endsWith(".mxi") || fileName.endsWith(".xml")){ //$NON-NLS-1$ //$NON-NLS-2$
				// keep only mxi and xml files
				String currentfileName = getFileName(file).toLowerCase();
				if(!firmwareList.contains(currentfileName)){
					firmwareList.add(currentfileName);
				}
			}
		}
		
		return firmwareList;
	}
	
	private ArrayList<String> getListOfLocalBootloaders(){
		File rfBootloadersDir = new File(XctungPlugin.getRFBootloadersDirPath());
		File cellBootloadersDir = new File(XctungPlugin.getCellBootloadersDirPath());
		ArrayList<String> bootloadersList = new ArrayList<String>();
		ArrayList<File> fileList = new ArrayList<File>();
		fileList.addAll(FileUtils.listFiles(rfBootloadersDir, null));
		fileList.addAll(FileUtils.listFiles(cellBootloadersDir, null));
		for(File file: fileList){
			if(file.getName().endsWith(".gbl")){ //$NON-NLS-1$
				// keep only gbl files
				String currentfileName = getFileName(file).toLowerCase();
				if(!bootloadersList.contains(currentfileName)){
					bootloadersList.add(currentfileName);
				}
			}
		}
		
		return bootloadersList;
	}
	
	private ArrayList<String> getListOfLocalPDFNotes(){
		File fwRepoDir = new File(XctungPlugin.getFirmwaresDirPath());
		ArrayList<File> fileList = FileUtils.listFiles(fwRepoDir, "pdf"); //$NON-NLS-1$
		ArrayList<String> pdfNotesList = new ArrayList<String>();
		for(File file: fileList){
			// keep only the release notes (files that start by: 93)
			String currentfileName = getFileName(file).toLowerCase();
			if(currentfileName.startsWith("93") && !pdfNotesList.contains(currentfileName)){ //$NON-NLS-1$
				pdfNotesList.add(currentfileName);
			}
		}
		
		return pdfNotesList;
	}

	private ArrayList<FtpFile> getListOfDownloadableFiles(FtpFile node, ArrayList<String> excludedFiles){
		ArrayList<FtpFile> files = new ArrayList<FtpFile>();
		
		if(node == null){
			return files;
		}
		
		if(node.isDirectory()){
			checkLegacyReleaseNotesForDirectory(node);
			for(FtpFile child: node.listFiles()){
				files.addAll(getListOfDownloadableFiles(child, excludedFiles));
			}
		}else if(node.isFile()){
			if(node.getName().startsWith("93")){//only the PDF notes that starts by "93" //$NON-NLS-1$
				if(!node.getName().toLowerCase().endsWith("pdf")){ //$NON-NLS-1$
					// we do not want legacy release notes, they will be treated separately
					return files;
				}
				String fileName = getNameWithoutExtension(node.getName());
				if(excludedFiles == null || !excludedFiles.contains(fileName)){
					files.add(node);
				}
			}else{
				if(node.getName().equalsIgnoreCase("force_updates_table.txt")){ //$NON-NLS-1$
					// we do not want the file that contains the file to compare for forcing updates
					return files;
				}
				String fileName = getNameWithoutExtension(node.getName());
				if(excludedFiles == null || !excludedFiles.contains(fileName)){
					files.add(node);
				}
			}
		}
		
		return files;
	}
	
	/**
	 * Determines whether the legacy release notes file of the given directory should be downloaded or not
	 * 
	 *  the file is wanted if there is no file previously downloaded or if its size differs from the one available for download
	 * 
	 * @param parentFolder the folder that contains the legacy release notes file
	 */
	private void checkLegacyReleaseNotesForDirectory(FtpFile parentFolder){
		if(releaseNotesToDownload.containsValue(parentFolder.getName())){
			return;
		}
		FtpFile fileToDownload = getLegacyReleaseNotesFile(parentFolder);
		if(fileToDownload == null){
			return;
		}
		File localDownloadedFile = new File(new File(FIRMWARES_DIR, parentFolder.getName()), fileToDownload.getName());
		if(!localDownloadedFile.exists() || localDownloadedFile.length() != fileToDownload.length()){
			// if local file doesn't exist then download the one from server
			releaseNotesToDownload.put(fileToDownload.getName(), parentFolder.getName());
			addReleaseNotesToExclude(parentFolder, fileToDownload);
		}else{
			addReleaseNotesToExclude(parentFolder, null);
		}
	}
	
	/**
	 * Returns the legacy release notes file for the given directory (for released firmware)
	 * The legacy release notes file is considered the most recent legacy release notes file on the given FTP folder
	 * (which name begins with "93")
	 * 
	 * @param parentFolder the folder that contains the legacy release notes file
	 * @return the legacy release notes file for the given directory, null if such file doesn't exist
	 */
	private FtpFile getLegacyReleaseNotesFile(FtpFile parentFolder){
		if(!parentFolder.isDirectory()){
			return null;
		}
		ArrayList<FtpFile> lastVersions = new ArrayList<FtpFile>();
		for(FtpFile child: parentFolder.listFiles()){
			if(child.isFile() && child.getName().startsWith("93") && !child.getName().toLowerCase().endsWith("pdf") ){ //$NON-NLS-1$ //$NON-NLS-2$
				lastVersions.add(child);
			}
		}
		// check which one is newer
		if(lastVersions.size() == 0){
			return null;
		}
		FtpFile lastVersion = lastVersions.get(0);
		for(int i = 1; i < lastVersions.size() ; i++){
			String date1 = lastVersions.get(i).getModificationDate();
			String date2 = lastVersion.getModificationDate();
			if(compareDates(date1, date2) > 0){
				lastVersion = lastVersions.get(i);
			}
		}
		return lastVersion;
	}
	
	/**
	 * Adds every release note file that begins with "93" (both the ones not legacy and the legacy ones not fileToDownload), 
	 * except the file given, to excludedFirmwares list
	 * @param parentFolder
	 * @param fileToDownload
	 */
	private void addReleaseNotesToExclude(FtpFile parentFolder, FtpFile fileToDownload){
		for(FtpFile child: parentFolder.listFiles()){
			if(child.isFile() && child.getName().startsWith("93")){ //$NON-NLS-1$
				// add to exclude list
				if(child.getName().toLowerCase().endsWith("pdf") || (fileToDownload != null && child.getName().equalsIgnoreCase(fileToDownload.getName())) ){ //$NON-NLS-1$
					continue;
				}
				String fileName = getNameWithoutExtension(child.getName()).toLowerCase();
				excludedFirmwares.add(fileName);
			}
		}
	}
	
	/**
	 * Compares two dates with the format: <ul><li> MMM dd HH:mm </li><li> MMM dd yyyy </li></ul>
	 * @param date1 Date 1
	 * @param date2 Date 2
	 * @return 0 if date 1 and date 2 are the same, -1 if date 1 < date 2 , 1 is date1 > date 2
	 */
	private int compareDates(String date1, String date2){
		// example format: Apr 04 2017 or Apr 04 09:38
		String[] dateParts1 = date1.split(" "); //$NON-NLS-1$
		String[] dateParts2 = date2.split(" "); //$NON-NLS-1$
		int day1 = Integer.valueOf(dateParts1[1]);
		int day2 = Integer.valueOf(dateParts2[1]);
		int month1 = getMonthNumber(dateParts1[0].trim());
		int month2 = getMonthNumber(dateParts2[0].trim());
		int year1, year2 = 0;
		int hour1, hour2, minute1, minute2;
		if(dateParts1[2].contains(":") != dateParts2[2].contains(":")){ //$NON-NLS-1$ //$NON-NLS-2$
			// a time is only listed for recent files, a year for older ones
			return dateParts1[2].contains(":") ? 1 : -1; //$NON-NLS-1$
		}
		if(!dateParts1[2].contains(":")){ //$NON-NLS-1$
			//year
			year1 = Integer.valueOf(dateParts1[2]);
			year2 = Integer.valueOf(dateParts2[2]);
			if(year1 < year2){
				return -1;
			}else if(year1 > year2){
				return 1;
			}
		}
		
		// same year, check month
		if(month1 < month2){
			return -1;
		}else if(month1 > month2){
			return 1;
		}
		
		// same year and month, check the day
		if(day1 < day2){
			return -1;
		}else if(day1 > day2){
			return 1;
		}
		
		// same year, month and day, check the hour:minute
		if(dateParts1[2].contains(":")){ //$NON-NLS-1$
			String[] times = dateParts1[2].split(":"); //$NON-NLS-1$
			hour1 = Integer.valueOf(times[0]);
			minute1 = Integer.valueOf(times[1]);
			times = dateParts2[2].split(":"); //$NON-NLS-1$
			hour2 = Integer.valueOf(times[0]);
			minute2 = Integer.valueOf(times[1]);
			if(hour1 < hour2){
				return -1;
			}else if(hour1 > hour2){
				return 1;
			}
			if(minute1 < minute2){
				return -1;
			}else if(minute1 > minute2){
				return 1;
			}
		}
		
		// same date!
		return 0;
	}
	
	/**
	 * Gets the number of month from the text name
	 * @param monthName
	 * @return month number (1 to 12), 0 if unknown
	 */
	private int getMonthNumber(String monthName){
		if(monthName.toLowerCase().startsWith("jan")){
			return 1;
		}else if(monthName.toLowerCase().startsWith("feb")){
			return 2;
		}else if(monthName.toLowerCase().startsWith("mar")){
			return 3;
		}else if(monthName.toLowerCase().startsWith("apr")){
			return 4;
		}else if(monthName.toLowerCase().startsWith("may")){
			return 5;
		}else if(monthName.toLowerCase().startsWith("jun")){
			return 6;
		}else if(monthName.toLowerCase().startsWith("jul")){
			return 7;
		}else if(monthName.toLowerCase().startsWith("aug")){
			return 8;
		}else if(monthName.toLowerCase().startsWith("sep")){
			return 9;
		}else if(monthName.toLowerCase().startsWith("oct")){
			return 10;
		}else if(monthName.toLowerCase().startsWith("nov")){
			return 11;
		}else if(monthName.toLowerCase().startsWith("dec")){
			return 12;
		}
		
		return 0;
	}
	
	private ArrayList<File> unZipDownloadedFiles(HashMap<File,String> lastVersions, IProgressMonitor monitor) {
		if(lastVersions == null){
			return null;
		}
		// lastVersions maps each downloaded zip file to its error message, if any
		ArrayList<File> unZippedFiles = new ArrayList<File>();
		Set<File> fileSet = lastVersions.keySet();
		monitor.subTask(DECOMPRESSING_LIB_TASK);
		
		double totalProgress = 0;
		for(File file: fileSet){
			String msg =  lastVersions.get(file);
			if(msg != null && msg.length() > 0){
				UpdateActivator.debugPrint(msg);
			}else{
				monitor.subTask(DECOMPRESSING_FILE_TASK + file.getName());
				File destDir = new File(file.getParentFile(), file.getName().substring(0, file.getName().lastIndexOf("."))); //$NON-NLS-1$
				destDir.mkdir();
				ArrayList<File> list = ZipUtils.unZip(file, destDir);
				if(list == null){
					XctungPlugin.logError("com.pelviza.xctung.p2.update", NLS.bind(ERROR_DECOMPRESSING_FW_FILE, file.getAbsolutePath()), null); //$NON-NLS-1$
					UpdateActivator.debugPrint(NLS.bind(ERROR_DECOMPRESSING_FW_FILE, file.getAbsolutePath()));
				}else{
					unZippedFiles.addAll(list);
				}
			}
			// Unzipping finished, delete zip file
			file.delete();
			// Update the work amount for the progress bar
			totalProgress = totalProgress + 1;
			double workedLeft = (totalProgress*UNZIP_WORK_WEIGHT/ (double)fileSet.size());
			if((int)workedLeft > 0){
				// increase worked
				monitor.worked((int)workedLeft);
				// update total progress
				workedLeft = workedLeft - (int)workedLeft;
				totalProgress = (workedLeft*fileSet.size()) / UNZIP_WORK_WEIGHT;
			}
		}
		return unZippedFiles;
	}
	
	private LoadedSoftware loadFirmwares(ArrayList<File> filesToLoad, IProgressMonitor monitor) throws ParsingException{
		
		monitor.subTask(LOADING_FW_LIB_TASK);
		
		LoadedSoftware loadedSoftware = new LoadedSoftware();
		// Create a list to save all the files moved to the firmware directory
		ArrayList<File> customNameFiles = new ArrayList<File>(0);
		
		if(filesToLoad == null || filesToLoad.size() == 0){
			filesToLoad = FileUtils.listFiles(UpdateActivator.TEMP_DIR, null);
		}
		
		boolean containsMXI = false;
		for(File file: filesToLoad){
			if(file.isFile() && file.getName().endsWith(".mxi")){ //$NON-NLS-1$
				containsMXI = true;
				break;
			}
		}
		
		try{
			// MXI FILES
			// Convert them to XML files (parse them)
			if(containsMXI){
				UpdateActivator.debugPrint("---------------------------------------------------------------------");
				UpdateActivator.debugPrint("Parsing directory '" + FIRMWARES_DIR.getAbsolutePath() + "' to generate XML files..."); //$NON-NLS-1$ //$NON-NLS-2$
			
				// Generate XML files from mxi files
				MXIFirmwareParser.generateXMLFiles(UpdateActivator.TEMP_DIR.getAbsolutePath(), false);
			}
			
			monitor.worked((int)LOAD_FW_WORK_WEIGHT/3);
			
			// OTHER FILES
			UpdateActivator.debugPrint("Moving files..."); //$NON-NLS-1$
			// Push all remaining files to their folder
			ArrayList<File> allFiles = FileUtils.listFiles(UpdateActivator.TEMP_DIR, null);
			for(File file : allFiles){
				if(file.getName().equals("fw.exclude") || file.getName().equals("legacy-fw.exclude")){ //$NON-NLS-1$ //$NON-NLS-2$
					continue;
				}
				int index = file.getName().lastIndexOf('.');
				if(index > -1){
					String extension = file.getName().substring(index);
					if(extension.equalsIgnoreCase(".mxi") || extension.equalsIgnoreCase(EHX_EXTENSION)){ //$NON-NLS-1$
						continue;
					}
				}
				
				boolean saved = false;
				// check if it is a release note to rename
				for(String releaseNote: releaseNotesToDownload.keySet()){
					if(file.getName().toLowerCase().equals(releaseNote.toLowerCase())){
						String newName = releaseNotesToDownload.get(file.getName());
						File targetDir = new File(FIRMWARES_DIR, newName);
						saved = true;
						// unzip file directly to rename it later
						File unzippedFile;
						ArrayList<File> unzipped = ZipUtils.unZip(file, file.getParentFile());
						if(unzipped != null){
							unzippedFile = unzipped.get(0);
							targetDir.mkdirs();
							// create new file for txt file move
							File targetFile = new File(targetDir, newName + ".txt");
							if(!targetFile.exists() || unzippedFile.length() != targetFile.length()){
								try {
									Files.move (unzippedFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
									customNameFiles.add(targetFile);
									// create new file for zip file move
									targetFile = new File(targetDir, file.getName());
									Files.move (file.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
								} catch (IOException e) {
									if(UpdateActivator.getDefault().isDebugging()){
										e.printStackTrace();
									}
								}
							}
						}
						break;
					}
				}
				if(!saved){
					String newFileName = file.getAbsolutePath().substring(UpdateActivator.TEMP_DIR.getAbsolutePath().length());
					if(newFileName.startsWith(File.separator)){
						newFileName = newFileName.substring(1);
					}
					int separatorIndex = newFileName.indexOf(File.separator);
					if(separatorIndex == -1){
						continue;
					}
					String filePathToDownload = newFileName.substring(separatorIndex);
					File newFile = new File(FIRMWARES_DIR, filePathToDownload);
					newFile.getParentFile().mkdirs();
					try {
						Files.move (file.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
						customNameFiles.add(newFile);
					} catch (IOException e) {
						if(UpdateActivator.getDefault().isDebugging()){
							e.printStackTrace();
						}
					}
				}
			}
			
			monitor.worked((int)LOAD_FW_WORK_WEIGHT/3);
			
			UpdateActivator.debugPrint("Loading firmwares in directory '" + FIRMWARES_DIR.getAbsolutePath() + "'...");
			
			ArrayList<XBeeFirmware> loadedFirmwares = new ArrayList<>();
			ArrayList<String> bootloaders = new ArrayList<>();
			
			if(localRepoFile != null){
				ArrayList<File> allXML = customNameFiles;
				for(File xmlFile: allXML){
					if(xmlFile.getName().endsWith(".xml")){
						loadedFirmwares.addAll(XMLFirmwareParser.parseFile(xmlFile, false));
					}else if(xmlFile.getName().toLowerCase().contains("xb3-boot") && xmlFile.getName().toLowerCase().endsWith(".gbl")) {
						bootloaders.add(xmlFile.getName());
					}
				}
				for(XBeeFirmware current: loadedFirmwares){
					XctungPlugin.getDefault().getXBeeFirmwaresManager().addXBeeFirmwareTemplate(current);
				}
			} else{
				// reload the whole firmware library to avoid missing any
				loadedFirmwares = XctungPlugin.getDefault().loadXBeeFirmwares(FIRMWARES_DIR.getAbsolutePath(), false);
				for(File xmlFile: customNameFiles){
					if(xmlFile.getName().toLowerCase().contains("xb3-boot") && xmlFile.getName().toLowerCase().endsWith(".gbl")) {
						bootloaders.add(xmlFile.getName());
					}
				}
			}
			loadedSoftware.setLoadedFirmware(loadedFirmwares);
			loadedSoftware.setLoadedBootloaders(bootloaders);
			return loadedSoftware;
		} finally{
			monitor.worked((int)LOAD_FW_WORK_WEIGHT/3);
			UpdateActivator.debugPrint("---------------------------------------------------------------------");
		}
	}
	
	private ArrayList<String> getExcludeFwFiles(){
		ArrayList<String> firmwares = new ArrayList<String>();
		try {
			firmwares.addAll(readFwExcludeFile(UpdateActivator.getExcludeFwFile()));
			// read legacy firmwares
			firmwares.addAll(readFwExcludeFile(UpdateActivator.getExcludeLegacyFwFile()));
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return firmwares;
	}
	
	private ArrayList<String> readFwExcludeFile(File fwDir) throws FileNotFoundException, IOException{
		ArrayList<String> firmwares = new ArrayList<String>();
		if(fwDir == null || !fwDir.isFile()){
			return firmwares;
		}
		FileReader fileReader = null;
		BufferedReader bufferedReader =  null;
		try{
		fileReader = new FileReader(fwDir);
		bufferedReader = new BufferedReader(fileReader);
		String line = null;
		while((line = bufferedReader.readLine()) != null) {
			// ignore the empty line
			if(line.isEmpty()){
				continue;
			}
			// ignore the commented
			if(line.trim().startsWith("#")){
				continue;
			}
			firmwares.add(line.toLowerCase());
		}
		}catch (FileNotFoundException fe) {
			throw fe;
		} catch (IOException ie){
			throw ie;
		} finally {
			if(fileReader != null){
				fileReader.close();
			}
			if(bufferedReader != null){
				bufferedReader.close();
			}
		}
		return firmwares;
	}
	
	private String getFileName(File f) {
	    if (f == null) {
	      return null;
	    }
	    String fname = f.getName();
	    int index = fname.lastIndexOf('.');
	    if(index > -1) {
	      fname = fname.substring(0, index);
	    }
	    return fname;
	  }
	
	private String getNameWithoutExtension(String fullName){
		String name = fullName;
		int index = name.lastIndexOf('.');
	    if(index > -1) {
	      name = name.substring(0, index).toLowerCase();
	    }
	    return name;
	}
	
	private void installDownloadedReleaseNotes() {
		File releaseNotesDir = new File(UpdateActivator.TEMP_DIR, DownloadFwMessages.DIR_NAME_RELEASE_NOTES);
		if(!releaseNotesDir.exists()){
			return;
		}
		// all notes should be in PDF format
		for(File note: FileUtils.listFiles(releaseNotesDir, "pdf")) { //$NON-NLS-1$
			// calculate destination directory
			String folderPath = note.getPath().replace(releaseNotesDir.getPath(), ""); //$NON-NLS-1$
			if(folderPath.startsWith(File.separator)){
				folderPath = folderPath.substring(1);
			}
			folderPath = folderPath.replace(note.getName(), ""); //$NON-NLS-1$
			if(folderPath.endsWith(File.pathSeparator)){
				folderPath = folderPath.substring(0, folderPath.length() - 1);
			}
			// create folder if needed
			File destinyFolder = new File(XctungPlugin.getFirmwaresDirPath(), folderPath);
			if(!destinyFolder.exists()){
				destinyFolder.mkdirs();
			}
			// erase older release notes if present
			for(File currentNote: FileUtils.listFiles(destinyFolder, "pdf")) { //$NON-NLS-1$
				if(currentNote.getName().startsWith("93")){ //$NON-NLS-1$
					currentNote.delete();
				}
			}
			// move new file into the destiny folder
			try {
				Files.move (note.toPath(), (new File(destinyFolder, note.getName())).toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				if(UpdateActivator.getDefault().isDebugging()){
					e.printStackTrace();
				}
			}
		}
	}
	
	class DownloadFirmwaresJob extends Job {
		public DownloadFirmwaresJob() {
			super(CHEKING_FOR_FW_LIB_UPDATES_JOB);
			setRule(rule);
			setPriority(Job.LONG);
			setUser(!automatic);
			setSystem(false);
		}
		
		@Override
		public boolean belongsTo(Object family)  {
			if (family == FAMILY)
				return true;
			return false;
		}

		@SuppressWarnings("resource")
		protected IStatus run(IProgressMonitor monitor) {
			// Variables declaration
			long t1 = System.currentTimeMillis();
			int port;
			monitor.beginTask(CHEKING_FOR_UPDATES_TASK + "...", 100); //$NON-NLS-1$
			monitor.subTask("Connecting to the server..."); //$NON-NLS-1$
			
			root = new FtpFile(new File(DownloadFwMessages.DIR_PATH_TO_DOWNLOAD, DownloadFwMessages.DIR_NAME_TO_DOWNLOAD).getPath());
			ftp = new FtpConnection();
			
			IFTPProgressListener listener = new IFTPProgressListener() {

				@Override
				public void worked(int workedUnits) {
					monitor.worked(workedUnits);
				}

				@Override
				public void subTask(String message) {
					monitor.subTask(message);
				}

				@Override
				public boolean isCanceled() {
					return monitor.isCanceled();
				}
			};
			
			ftpCallBack = new FtpCallback(listener, DOWNLOAD_WORK_WEIGHT, mainTaskMessage, ftp);
			ftp.setUpdateCallBack(ftpCallBack);
			
			IStatus status = Status.OK_STATUS;
			
			try{
				// Load current XBee Firmwares
				XctungPlugin.getDefault().loadXBeeFirmwares(FIRMWARES_DIR.getAbsolutePath(), false);

				if (localRepoFile != null){
					// local file
					if(!UpdateActivator.TEMP_DIR.isDirectory()){
						UpdateActivator.TEMP_DIR.mkdirs();
					}
					try {
						java.nio.file.Files.copy(localRepoFile.toPath(), 
								(new File(UpdateActivator.TEMP_DIR, localRepoFile.getName().toLowerCase())).toPath(),
								StandardCopyOption.REPLACE_EXISTING);
					} catch (IOException e) {
						if(UpdateActivator.getDefault().isDebugging()){
							e.printStackTrace();
						}
						return new Status(IStatus.ERROR, "com.pelviza.xctung.p2.update", NLS.bind(ERROR_INSTALLING_FW_LIB, e.getMessage())); //$NON-NLS-1$
					}
				}
			
				// Obtaining already downloaded files and installing them
				LoadedSoftware loadedSoftware = installAlreadyDownloadedFiles(monitor);
					
				if(onlyInstallAlreadyDownloaded){
					// just send OK
					return status;
				}
				
				
				if (localRepoFile == null){
					// remote file
					// Obtaining FTP connection properties (FW server)
					try{
						port = Integer.parseInt(DownloadFwMessages.FTP_PORT);
					}catch(NumberFormatException nfe){
						port = 21;
					}
					String server = DownloadFwMessages.FTP_SERVER;
					if(FTPAddon.getCustomFirmwareFTPServer() != null && FTPAddon.getCustomFirmwareFTPServer().length() > 0){
						server = FTPAddon.getCustomFirmwareFTPServer();
					}
					status = connect(server, port, DownloadFwMessages.FTP_LOGIN, DownloadFwMessages.FTP_PASSWORD,
							FTPAddon.getFTPFwConnectionTimeout(), FTPAddon.getFTPFwReadTimeout(), monitor);
					if(!status.isOK()){
						return status;
					}
					
					// Verifying if operation is cancelled
					if(monitor.isCanceled()){
						return Status.CANCEL_STATUS;
					}
					
					// Obtaining the files from server I -> list of files
					status = listFirmwares(monitor);
					if(!status.isOK()){
						return status;
					}
					
					// Is there something to load?
					if((filesToDownload == null || filesToDownload.size() == 0) && (releaseNotesToDownload == null || releaseNotesToDownload.size() == 0)){
						// Nothing to do, already installed
						return Status.OK_STATUS;
					}
					
					if(!status.isOK()){
						return status;
					}
					
					// Obtaining the files from server II -> download files
					status = downloadFirmwares(new SubProgressMonitor(monitor, (int)DOWNLOAD_WORK_WEIGHT));
					if(!status.isOK()){
						return status;
					}
					
					// Verifying if operation is cancelled
					if(monitor.isCanceled()){
						return Status.CANCEL_STATUS;
					}
		
					// Obtaining just the downloaded files and installing them
					LoadedSoftware downloadedLS = installAlreadyDownloadedFiles(new SubProgressMonitor(monitor, (int)(UNZIP_WORK_WEIGHT+LOAD_FW_WORK_WEIGHT)));
					loadedSoftware.getLoadedFirmware().addAll(downloadedLS.getLoadedFirmware());
					loadedSoftware.getLoadedBootloaders().addAll(downloadedLS.getLoadedBootloaders());
					
					// Verifying if operation is cancelled
					if(monitor.isCanceled()){
						return Status.CANCEL_STATUS;
					}
					if(loadedSoftware.getLoadedFirmware().size() == 0 && loadedSoftware.getLoadedBootloaders().size() == 0){
						// show info only when not automatic since the user asked for new updates
						if(!automatic){
							XctungPlugin.openInformation(NO_NEW_FIRMWARE_INFO_TITLE, NO_NEW_FIRMWARE_INFO);
						}
						return Status.OK_STATUS;
					}
				}
				
				// Show dialog summary
				final LoadedSoftware finalLoadedSoftware = loadedSoftware;
				XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						new FwSummaryDialog(XctungPlugin.getStandardDisplay().getActiveShell(), finalLoadedSoftware).open();
					}
				});

				XctungPlugin.getDefault().getXBeeDevicesManager().refreshDevicesFirmware();
				
			} catch (UnknownHostException e) { 
				if(UpdateActivator.getDefault().isDebugging()){
					e.printStackTrace();
				}
				return new Status(IStatus.ERROR, "com.pelviza.xctung.p2.update", NLS.bind(ERROR_INSTALLING_FW_LIB, e.getMessage())); //$NON-NLS-1$
			}catch (SocketTimeoutException ste) {
				if(UpdateActivator.getDefault().isDebugging()){
					ste.printStackTrace();
				}
				return new Status(IStatus.ERROR, "com.pelviza.xctung.p2.update", NLS.bind(ERROR_INSTALLING_FW_LIB, //$NON-NLS-1$
						"Timeout while connecting to the server.\nThe following system properties can be used to adjust the connect and read timeouts (in ms):\n   com.pelviza.xctung.fw.connectionTimeout=<default:10000>\n   com.pelviza.xctung.fw.readTimeout=<default:60000>\n")); //$NON-NLS-1$
			} catch (IOException e) {
				if(UpdateActivator.getDefault().isDebugging()){
					e.printStackTrace();
				}
				return new Status(IStatus.ERROR, "com.pelviza.xctung.p2.update", NLS.bind(ERROR_INSTALLING_FW_LIB, e.getMessage())); //$NON-NLS-1$
			} catch (ParsingException e) {
				// Show alert to user
				XctungPlugin.logError("com.pelviza.xctung.p2.update", NLS.bind(ERROR_LOADING_FW_LIB, FIRMWARES_DIR.getAbsolutePath()) , e); //$NON-NLS-1$
				if(UpdateActivator.getDefault().isDebugging()){
					e.printStackTrace();
				}
				return new Status(IStatus.ERROR, "com.pelviza.xctung.p2.update", NLS.bind(ERROR_LOADING_FW_LIB, FIRMWARES_DIR.getAbsolutePath()) + " " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			}finally {
				ftp.disconnect();
				monitor.done();
				long t2 = System.currentTimeMillis();
				double elapsedTime = (t2-t1)/(1000.f);
				UpdateActivator.debugPrint(String.valueOf(round(elapsedTime,3)) + " seconds elapsed.");
			}
			return status;
		}
	}
    
    /**
	 * Mutex rule used to avoid more than one job editing 
	 * the installation at the same time
	 *
	 */
	static class MutexRule implements ISchedulingRule {
		public boolean isConflicting(ISchedulingRule rule) {
			return rule == this;
		}
		public boolean contains(ISchedulingRule rule) {
			return rule == this;
		}
	}
}
