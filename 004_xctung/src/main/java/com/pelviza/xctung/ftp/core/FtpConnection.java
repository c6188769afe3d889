package com.pelviza.xctung.ftp.core;

import com.pelviza.xctung.ftp.FTPAddon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class FtpConnection {
	//Some constants
	public static String ANONYMOUS_USER	= "anonymous";
	public static String FTP_USER		= "ftp";
	
	//FTP commands
	private static String USER	= "USER";
	private static String PASS	= "PASS";
	private static String QUIT	= "QUIT";
	private static String CWD	= "CWD";
	private static String RNFR	= "RNFR";
	private static String RNTO	= "RNTO";
	private static String MKD	= "MKD";
	private static String RMD	= "RMD";
	private static String CDUP	= "CDUP";
	private static String DELE	= "DELE";
	private static String PWD	= "PWD";
	private static String SYST	= "SYST";
	private static String MDTM	= "MDTM";
	private static String SIZE	= "SIZE";
	private static String RETR	= "RETR";
	private static String STOR	= "STOR";
	private static String NLST	= "NLST";
	private static String LIST	= "LIST";
	private static String TYPE	= "TYPE";
	private static String REST	= "REST";
	private static String PORT	= "PORT";
	private static String PASV	= "PASV";
	
	
	private static boolean PRINT_DEBUG_INFO = FTPAddon.isDebugging();
	public boolean[] abortTransfer = new boolean[1];
	
	
	public static final String CONNECTION_TIMEOUT_MESSAGE = "Connection timeout";
	
	private String lastReply;
	
	private Socket connectionSocket = null;
	private PrintStream outputStream = null;
	private BufferedReader inputStream = null;
	private long restartPoint = 0;
	private long currFileSize = 0;
	private boolean loggedIn = false;
	public String lineTerm = "\n";
	private static int BLOCK_SIZE = 4098;
	
	/*
	 * Define the callback class to be notified while downloading/uploading
	 * a file, downloading a directory or getting file list recursively.
	 */
	public static interface CallBack {
		public int GET = 0;
		public int PUT = 1;
		public int GET_DIR = 2;
		public int PUT_DIR = 3;
		public int LIST = 4;
		
		public void init(int type, String remoteFile, String localFile, long totalBytes);
		public void update(long bytesTransferred);
		public void end(int type, boolean correct);
	}
	
	
	CallBack callback = null;
	
	
	/**
	 * Create a new FtpConnection object.
	 */
	public FtpConnection(){
		
	}
	
	public FtpConnection(boolean debug){
		PRINT_DEBUG_INFO = debug;
	}
	
	/**
	 * Print a debug message if print debug mode is enabled
	 * 
	 * @param message Debug message to be printed
	 */
	private void debugPrint(String message){
		if (PRINT_DEBUG_INFO)
			System.out.println(message);
	}
	
	/**
	 * Sets the CallBack object where the class calls when an action occurs. CallBack
	 * should be set in order to get updates from the FtpConnection class.
	 * 
	 * @param callBack Defined CallBack object that will be notified to retrieve
	 * 					data transfer updates 
	 */
	public void setUpdateCallBack(CallBack callBack){
		callback = callBack;
	}
	
	/**
	 * Opens a connection to the specified server. Uses the default
	 * FTP port (21).
	 * 
	 * @param host Server host name or IP address
	 * @param connectionTimeout Connection timeout value in milliseconds
	 * @param readTimeout Connection read timeout value in milliseconds
	 * @return true if the connection has been successfully opened
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	public boolean connect(final String host, final int connectionTimeout, final int readTimeout) throws UnknownHostException, IOException{
		return this.connect(host, 21, connectionTimeout, readTimeout);
	}
	
	/**
	 * Opens a connection to the specified server.
	 * 
	 * @param host Server host name or IP address
	 * @param port Server port number
	 * @param connectionTimeout Connection timeout value in milliseconds
	 * @param readTimeout Connection read timeout value in milliseconds
	 * @return true if the connection has been successfully opened
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	public boolean connect(final String host, final int port, final int connectionTimeout, final int readTimeout) throws UnknownHostException, IOException{
		Boolean connected = false;
		abortTransfer[0] = false;
		lastReply = null;
		
		try{
	    	/*
	    	 * The socket setup runs in a privileged block.
	    	 * 
	    	 * This run: 
	    	 * 			- opens a connection socket, 
	    	 * 			- sets socket's time out option, 
	    	 * 			- creates output/input streams.
	    	 * 
	    	 * Any exception is caught below (not re-thrown) and the reason
	    	 * is stored in lastReply.
	    	 */
	    	connected = (Boolean)AccessController.doPrivileged(new PrivilegedExceptionAction()
	    	{
	    		public Object run() throws IOException
	    		{
	    			//Create the socket
	    			connectionSocket = new Socket();
	    			//Connect to the host on the given port
	    			connectionSocket.connect(new InetSocketAddress(host, port), connectionTimeout);
	    			//Set the read timeout
	    			connectionSocket.setSoTimeout(readTimeout);
	    			//Create the input and output streams
	    			outputStream = new PrintStream(connectionSocket.getOutputStream());
	    			inputStream = new BufferedReader(new InputStreamReader(connectionSocket.getInputStream()));
	    			return new Boolean(true);
	    		}
	    	});
		}catch(Exception e){
			//The try-catch block is used to prevent the unnecessary stack trace from
			//printing when an exception occurs. Instead, a message is stored in lastReply
			//that can be gotten later on with getLastFullServerReply method.
			if (e.getCause() instanceof UnknownHostException)
				lastReply = "The server name or address (" + host + ") could not be resolved";
			else if (e.getCause() instanceof SocketTimeoutException)
				lastReply = CONNECTION_TIMEOUT_MESSAGE;
			else if (e.getCause() instanceof IOException)
				lastReply = e.getCause().getMessage();
			
			if (PRINT_DEBUG_INFO)
				e.printStackTrace();
		}

		//Check the server reply
		if (!connected || !this.isPositiveCompleteResponse(this.getServerReply())){
			this.disconnect();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Closes the connection to the server
	 */
	public void disconnect(){
		//Close the connection
		if (outputStream != null){
			try
			{
				try {
					if (loggedIn)
						logout();
				} catch (IOException e) {}
				
				//Close streams and socket
				outputStream.close();
				if (inputStream != null) inputStream.close();
				if (connectionSocket != null) connectionSocket.close();
			}catch (IOException e){}
			
			//Clear objects
			outputStream = null;
			inputStream = null;
			connectionSocket = null;
		}
	}
	
	/**
	 * Logs in the server using the provided user and password
	 * 
	 * @param user
	 * @param password
	 * @return true if log in was successful
	 * @throws IOException
	 */
	public boolean login(String user, String password) throws IOException{
		debugPrint(USER + " " + user);
		int reply = executeCommand(USER + " " + user);
		if (reply == 220)
			reply = this.getServerReply();
		
		//Check for acceptable reply
		if (!this.isPositiveIntermediateResponse(reply))
			return false;
		debugPrint(PASS + " ****");
		loggedIn = this.isPositiveCompleteResponse(executeCommand(PASS + " " + password));
		return loggedIn;
	}
	
	/**
	 * Logs out from the server
	 * 
	 * @return true if logged out successfully
	 * @throws IOException
	 */
	public boolean logout() throws IOException{
		debugPrint(QUIT);
		loggedIn = !this.isPositiveCompleteResponse(executeCommand(QUIT));
		return !loggedIn;
	}
	
	/**
	 * Changes the current directory to the passed one
	 * 
	 * @param path Directory path
	 * @return true if successful
	 * @throws IOException
	 */
	public boolean changeDirectory(String path) throws IOException{
		debugPrint(CWD + " " + path);
		return this.isPositiveCompleteResponse(executeCommand(CWD + " " + path));
	}
	
	/**
	 * Renames a file from the server
	 * 
	 * @param fromFilePath Path of the file to be renamed
	 * @param toFilePath New path for the file
	 * @return true if the file was successfully renamed
	 * @throws IOException
	 */
	public boolean renameFile(String fromFilePath, String toFilePath) throws IOException{
		debugPrint(RNFR + " " + fromFilePath);
		if (!this.isPositiveIntermediateResponse(executeCommand(RNFR + " " + fromFilePath)))
			return false;
		debugPrint(RNTO + " " + toFilePath);
		return this.isPositiveCompleteResponse(executeCommand(RNTO + " " + toFilePath));
	}
	
	/**
	 * Creates the specified directory
	 * 
	 * @param dirPath Directory path to be created
	 * @return true if the directory was successfully created
	 * @throws IOException
	 */
	public boolean makeDirectory(String dirPath) throws IOException{
		debugPrint(MKD + " " + dirPath);
		return this.isPositiveCompleteResponse(executeCommand(MKD + " " + dirPath));
	}
	
	/**
	 * Removes the specified directory. Does not remove the
	 * files inside the directory.
	 * 
	 * @param dirPath Path of the directory to be removed
	 * @return true if succeeded
	 * @throws IOException
	 */
	public boolean removeDirectory(String dirPath) throws IOException{
		debugPrint(RMD + " " + dirPath);
		return this.isPositiveCompleteResponse(executeCommand(RMD + " " + dirPath));
	}
	
	/**
	 * Changes the current directory to its parent
	 * 
	 * @return true if successful
	 * @throws IOException
	 */
	public boolean parentDirectory() throws IOException{
		debugPrint(CDUP);
		return this.isPositiveCompleteResponse(executeCommand(CDUP));
	}
	/**
	 * Removes the specified file from the server
	 * 
	 * @param fileName Name of the file to be removed
	 * @return true if successful
	 * @throws IOException
	 */
	public boolean deleteFile(String fileName) throws IOException{
		debugPrint(DELE + " " + fileName);
		return this.isPositiveCompleteResponse(executeCommand(DELE + " " + fileName));
	}
	
	/**
	 * Removes an empty directory from the server
	 * 
	 * @param dirPath
	 * @return true if successful
	 * @throws IOException
	 */
	public boolean deleteEmptyDirectory(String dirPath) throws IOException{
		debugPrint(RMD + " " + dirPath);
		return this.isPositiveCompleteResponse(executeCommand(RMD + " " + dirPath));
	}
	
	
	/**
	 * Removes a directory and its contents from the server
	 * 
	 * @param dirPath
	 * @return true if successful
	 * @throws IOException
	 */
	public boolean deleteDirectory(String dirPath) throws IOException{
		String cwd = new File(dirPath).getParent();
		
		ArrayList<String> remoteFiles = new ArrayList<String>();
		ArrayList<String> remoteDirs = new ArrayList<String>();
		getRemoteFileDirsList(dirPath, "", cwd, remoteFiles, remoteDirs);
		
		//First remove all files
		for(int i=0;i<remoteFiles.size();i++)
		{
			if (!deleteFile(remoteFiles.get(i)))
				return false;
		}
		
		//Second delete all directories under (directories must be empty now!)
		for(int i=remoteDirs.size()-1;i>=0;i--)
		{
			if (!deleteEmptyDirectory(remoteDirs.get(i)))
				return false;
		}
		return deleteEmptyDirectory(dirPath);
	}
	
	/**
	 * Gets the current directory from the server
	 * 
	 * @return Current directory
	 * @throws IOException
	 */
	public String getCurrentDirectory() throws IOException{
		debugPrint(PWD);
		String reply = this.getExecutionResponse(PWD);
		int firstQuote = reply.indexOf('\"');
		int lastQuote = reply.lastIndexOf('\"');
		if (firstQuote > -1 && lastQuote > firstQuote)
			return reply.substring(firstQuote + 1, lastQuote);
		StringTokenizer st = new StringTokenizer(reply);
		if (st.countTokens() < 2)
			return null;
		
		//Remove the code and the "
		String currDir = st.nextToken();
		currDir = st.nextToken();
		int currLength = currDir.length();
		if (currLength == 0)
			return null;
		if (currDir.charAt(0) == '\"'){
			currDir = currDir.substring(1);
			currLength--;
		}
		if (currDir.charAt(currLength - 1) == '\"')
			currDir = currDir.substring(0, currLength - 1);
		return currDir;
	}
	
	/**
	 * Gets the information about the system
	 * 
	 * @return System information
	 * @throws IOException
	 */
	public String getSystemType() throws IOException{
		debugPrint(SYST);
		return excludeCode(this.getExecutionResponse(SYST));
	}
	
	/**
	 * Gets the modification time of the specified file/directory
	 * 
	 * @param fileName File/directory path
	 * @return Modification time
	 * @throws IOException
	 */
	public long getModificationTime(String fileName) throws IOException{
		debugPrint(MDTM + " " + fileName);
		String reply = excludeCode(this.getExecutionResponse(MDTM + " " + fileName));
		try{
			return Long.parseLong(reply);
		}catch(Exception e){
			return -1;
		}
	}
	
	/**
	 * Gets the size of the specified file in bytes
	 * 
	 * @param fileName File path
	 * @return Size in bytes
	 * @throws IOException
	 */
	public long getFileSize(String fileName) throws IOException{
		debugPrint(SIZE + " " + fileName);
		String reply = excludeCode(this.getExecutionResponse(SIZE + " " + fileName));
		try{
			return Long.parseLong(reply);
		}catch(Exception e){
			return -1;
		}
	}
	
	/**
	 * Downloads the specified file to the specified local path.
	 * 
	 * @param fileServerPath Path of the file to be downloaded
	 * @param localPathAndName Local path of the file
	 * @return The saved file if transfer was successful, null otherwise
	 * @throws IOException
	 */
	public File downloadFile(FtpFile fileServerPath, String localPathAndName) throws IOException{
		final String fServerPath;
		final String fLocalPath;
		Boolean status = null;
		File downloadedFile = null;
		
		debugPrint(RETR + " " + fileServerPath.getPath());
		
		fServerPath = fileServerPath.getPath();
		fLocalPath = localPathAndName;
		
		//Create the local directory if needed
		File locFile = new File(localPathAndName);
		File locFileDir = locFile.getParentFile();
		if (!locFileDir.exists() && !locFileDir.mkdirs()){
			notifyEnd(CallBack.GET, false);
			return downloadedFile;
		}
		
		this.currFileSize = fileServerPath.length();
		this.notifyInit(CallBack.GET, fServerPath, localPathAndName, this.currFileSize);

		try{
			status = (Boolean)AccessController.doPrivileged(new PrivilegedExceptionAction(){
				public Object run() throws IOException{
					return readDataToFile(RETR + " " + fServerPath, fLocalPath);
				}
			});
		}catch(PrivilegedActionException e){
			notifyEnd(CallBack.GET, false);
			throw (IOException)e.getException();
		}
		
		notifyEnd(CallBack.GET, status);
		
		if (status)
			downloadedFile = new File(localPathAndName);
		
		return downloadedFile;
	}
	
	/**
	 * Downloads the specified file to the same path locally.
	 * 
	 * @param fileServerPath Path of the file to be downloaded
	 * @return true if transfer was successful
	 * @throws IOException
	 */
	public boolean downloadFile(String fileServerPath) throws IOException{
		return downloadFile(fileServerPath, fileServerPath);
	}
	
	/**
	 * Downloads the specified file to the specified local path.
	 * 
	 * @param fileServerPath Path of the file to be downloaded
	 * @param localPathAndName Local path of the file
	 * @return true if transfer was successful
	 * @throws IOException
	 */
	public boolean downloadFile(String fileServerPath, String localPathAndName) throws IOException{
		final String fServerPath;
		final String fLocalPath;
		Boolean status = null;
		
		debugPrint(RETR + " " + fileServerPath);
		
		fServerPath = fileServerPath;
		fLocalPath = localPathAndName;
		
		this.currFileSize = getFileSize(fileServerPath);
		this.notifyInit(CallBack.GET, fileServerPath, localPathAndName, this.currFileSize);
		
		try{
			status = (Boolean)AccessController.doPrivileged(new PrivilegedExceptionAction(){
				public Object run() throws IOException{
					return readDataToFile(RETR + " " + fServerPath, fLocalPath);
				}
			});
		}catch(PrivilegedActionException e){
			notifyEnd(CallBack.GET, false);
			throw (IOException)e.getException();
		}
		
		notifyEnd(CallBack.GET, status);
		
		return status;
	}
	
	
	private void getRemoteFileDirsList(String remoteDir, String localDir, String root, ArrayList<String> remoteFiles, ArrayList<String> remoteDirs) throws IOException {
		localDir = FTPAddon.completePath(localDir);

		StringBuffer remoteFilesBuf = new StringBuffer();
		StringBuffer remoteDirsBuf = new StringBuffer();
		StringBuffer remoteLinksBuf = new StringBuffer();
		
		if (!getAndParseDirList(remoteDir, remoteFilesBuf, remoteDirsBuf, remoteLinksBuf))
			return;

		StringTokenizer st = new StringTokenizer(remoteFilesBuf.toString(), lineTerm);
		while (st.hasMoreTokens()) {
			String file = st.nextToken();
			// Check if the name is relative or global
			if (!file.startsWith(root))
				file = FTPAddon.completePath(remoteDir) + file;
			remoteFiles.add(file);
		}

		// Add the links if they are proved to be files
		StringTokenizer stl = new StringTokenizer(remoteLinksBuf.toString(), lineTerm);
		while (stl.hasMoreTokens()) {
			String file1 = stl.nextToken();
			String file2 = stl.nextToken();
			// Check if the name is relative or global
			if (!file2.startsWith("/") || file2.startsWith("./"))
				file2 = new File(file1).getParent() + "/" + file2;
			boolean gotFile = false;
			// Try to get file list from parent dir
			File linkedFile = new File(file2);
			String[] dirFiles = listFiles(linkedFile.getParent()).split(lineTerm);
			for (int i = 0; i < dirFiles.length; i++) {
				if (dirFiles[i].equals(file2)) {
					remoteFiles.add(file1);
					gotFile = true;
					break;
				}
			}
			if (!gotFile) {
				// try to get dir list from parent dir
				String[] dirDirs = listSubdirectories(linkedFile.getParent()).split(lineTerm);
				boolean gotDir = false;
				String file2Robust = FTPAddon.completePath(file2);
				for (int i = 0; i < dirDirs.length; i++) {
					dirDirs[i] = FTPAddon.completePath(dirDirs[i]);
					if (dirDirs[i].equals(file2Robust)) {
						gotDir = true;
						break;
					}
				}
				if (gotDir) {
					remoteDirsBuf.append(file1 + lineTerm);
				} else {
					// If neither file nor dir, just ignore
				}
			}
		}

		st = new StringTokenizer(remoteDirsBuf.toString(), lineTerm);
		while (st.hasMoreTokens()) {
			String dir = st.nextToken();
			if (!dir.startsWith(root))
				dir = FTPAddon.completePath(remoteDir) + dir;
			if (!remoteDirs.contains(dir))
				remoteDirs.add(dir);
		}

		st = new StringTokenizer(remoteDirsBuf.toString(), lineTerm);
		while (st.hasMoreTokens()) {
			String dir = st.nextToken();
			// Check if the name is relative or global
			if (!dir.startsWith(root))
				dir = FTPAddon.completePath(remoteDir) + dir;
			getRemoteFileDirsList(dir, localDir, root, remoteFiles, remoteDirs);
		}
	}
	
	public boolean downloadDirectory(String parentPath, String dirNameFromRoot, String localDirPath) throws IOException{
		localDirPath = FTPAddon.completePath(localDirPath);
		String downRemoteDirPath = FTPAddon.completePath(FTPAddon.completePath(parentPath) + dirNameFromRoot);
		String downLocPathRoot = localDirPath.substring(0, localDirPath.lastIndexOf(dirNameFromRoot));
		
		ArrayList<String> remoteFiles = new ArrayList<String>();
		ArrayList<String> remoteDirs = new ArrayList<String>();
		
		//Get the directory details
		getRemoteFileDirsList(downRemoteDirPath, localDirPath, parentPath, remoteFiles, remoteDirs);
		
		//Calculate the progress total
		long dirTotal = remoteDirs.size();
		for(String file : remoteFiles)
			dirTotal += getFileSize(file);
		notifyInit(CallBack.GET_DIR, downRemoteDirPath, localDirPath, dirTotal);
		
		//First create all the dirs
		for(int i=0;i<remoteDirs.size();i++)
		{
			String remoteFile = remoteDirs.get(i);
			if (remoteFile.startsWith(parentPath))
				remoteFile = remoteFile.substring(parentPath.length());
			File locdir = new File(downLocPathRoot + remoteFile);
			if (!isInsideFolder(new File(localDirPath), locdir) || (!locdir.isDirectory() && !locdir.mkdirs())){
				notifyEnd(CallBack.GET_DIR, false);
				return false;
			}
			notifyUpdate(1);
		}
		
		//Download all the files
		for(int i=0;i<remoteFiles.size();i++)
		{
			File file = new File(remoteFiles.get(i));
			String locFilePath = localDirPath + file.getPath().substring(file.getPath().indexOf(downRemoteDirPath) + downRemoteDirPath.length());
			if (!isInsideFolder(new File(localDirPath), new File(locFilePath)) || !downloadFile(file.getPath(), locFilePath) || abortTransfer[0]){
				notifyEnd(CallBack.GET_DIR, false);
				return false;
			}
		}
		
		notifyEnd(CallBack.GET_DIR, true);
		return true;
	}
	
	private HashMap<File, String> downloadDirectory(FtpFile fileDownDir, String locPathRoot, ArrayList<String> excludeFiles, boolean createBinFolder) throws IOException{
		HashMap<File, String> nonDownFiles = new HashMap<File, String>();
		
		if (!fileDownDir.isDirectory())
			return nonDownFiles;
		
		//Calculate the progress total
		long dirTotal = fileDownDir.length();
		notifyInit(CallBack.GET_DIR, fileDownDir.getPath(), locPathRoot, dirTotal);
		
		File locFileDownPath = null;
		
		if (createBinFolder)
			locFileDownPath = new File(locPathRoot, fileDownDir.getName());
		else
			locFileDownPath = new File(locPathRoot);
		
		if (!isInsideFolder(new File(locPathRoot), locFileDownPath)){
			nonDownFiles.put(locFileDownPath, "Error downloading '" + fileDownDir.getName() + "', invalid directory name");
			notifyEnd(CallBack.GET_DIR, false);
			return nonDownFiles;
		}
		
		//Download all the files
		for (FtpFile file : fileDownDir.listFiles()){
			
			//Check if the transfer is aborted
			if (this.abortTransfer[0]){
				notifyEnd(CallBack.GET_DIR, false);
				return nonDownFiles;
			}
			
			if (file.isFile()){
				String fileName = file.getName();
				int extDotIndex = fileName.lastIndexOf('.');
				if (extDotIndex > -1)
					fileName = fileName.substring(0, extDotIndex);
				
				if ((excludeFiles != null) && (!excludeFiles.contains(fileName.toLowerCase()))){
					if (!isInsideFolder(locFileDownPath, new File(locFileDownPath, file.getName()))){
						nonDownFiles.put(new File(locFileDownPath, file.getName()), "Error downloading '" + file.getName() + "', invalid file name");
						continue;
					}
					File downloadedFile = downloadFile(file, new File(locFileDownPath, file.getName()).getPath());
					if (downloadedFile == null)
						nonDownFiles.put(new File(locFileDownPath, file.getName()), "Error downloading '" + file.getName() + "', " + getLastFullServerReply());
					else
						nonDownFiles.put(downloadedFile, null);
				}
			}else if (file.isDirectory()){
				HashMap<File, String> failedFiles = downloadDirectory(file, locFileDownPath.getPath(), excludeFiles, createBinFolder);
				
				if ((failedFiles != null) && (failedFiles.size() > 0)){
					for (File key : failedFiles.keySet()){
						nonDownFiles.put(key, failedFiles.get(key));
					}
				}
			}
		}
		
		notifyEnd(CallBack.GET_DIR, true);
		
		return nonDownFiles;
	}
	
	
	
	/**
	 * Downloads the file or directory, skipping the files whose names (without
	 * extension, in lower case) are in excludeFiles. No file is downloaded when
	 * excludeFiles is null.
	 * 
	 * @param ftpFileDownload FtpFile reference to the file or dir one wants to download
	 * @param localPathRoot Local path as root for downloading the files and folders
	 * @param excludeFiles ArrayList of files to exclude (not download) if available in the FTP file list
	 * @param createBinFolder true to create a folder named as the downloaded directory, false not to create it.
	 * 
	 * @return Map of the local files with an error message for the files that failed to download,
	 * 			or an empty map if no file or local path is specified.
	 */
	public HashMap<File, String> download(FtpFile ftpFileDownload, String localPathRoot, ArrayList<String> excludeFiles, boolean createBinFolder) throws IOException{
		HashMap<File, String> nonDownFiles = new HashMap<File, String>();
		
		//Check if there is any file specified to download
		if ((ftpFileDownload == null) || (localPathRoot == null))
			return nonDownFiles;
		
		localPathRoot = FTPAddon.completePath(localPathRoot);
		abortTransfer[0] = false;
		
		if (ftpFileDownload.isDirectory()){
			//Get the file list if it was not loaded yet
			if (ftpFileDownload.list().size() == 0)
				getFileList(ftpFileDownload, true);
			//Download the folder contents
			HashMap<File, String> failedFiles = downloadDirectory(ftpFileDownload, localPathRoot, excludeFiles, createBinFolder);
			
			//Check if there are some files that failed to download
			if ((failedFiles != null) && (failedFiles.size() > 0)){
				for (File key : failedFiles.keySet())
					nonDownFiles.put(key, failedFiles.get(key));
			}
		}else if (ftpFileDownload.isFile()){
			String fileName = ftpFileDownload.getName();
			int extDotIndex = fileName.lastIndexOf('.');
			if (extDotIndex > -1)
				fileName = fileName.substring(0, extDotIndex);
			if ((excludeFiles != null) && (!excludeFiles.contains(fileName.toLowerCase()))){
				if (!isInsideFolder(new File(localPathRoot), new File(localPathRoot, ftpFileDownload.getName()))){
					nonDownFiles.put(new File(localPathRoot, ftpFileDownload.getName()), "Error downloading '" + ftpFileDownload.getName() + "', invalid file name");
					return nonDownFiles;
				}
				File downloadedFile = downloadFile(ftpFileDownload, new File(localPathRoot, ftpFileDownload.getName()).getPath());
				if (downloadedFile == null){
					nonDownFiles.put(new File(localPathRoot, ftpFileDownload.getName()), "Error downloading '" + ftpFileDownload.getName() + "', " + getLastFullServerReply());
				}else
					nonDownFiles.put(downloadedFile, null);
			}
		}
		
		return nonDownFiles;
	}
	
	
	private static boolean isInsideFolder(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (targetPath.equals(basePath))
			return true;
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}
	
	private void getLocalFileDirList(String remoteDir, String locDirPath, String locDirPathRoot, ArrayList<String> localFiles, ArrayList<String> localDirs, int bObjIdentifier) throws IOException {
		String locRoot = FTPAddon.completePath(locDirPathRoot);
		
		File locDir = new File(locDirPath);

		StringBuffer localDirsBuf = new StringBuffer();
		File[] localFilesObjs = locDir.listFiles();
		String filePath = "";

		if (localFilesObjs == null)
			return;

		// Add the files and dirs in the present folder
		for (int i = 0; i < localFilesObjs.length; i++) {
			
			
			filePath = localFilesObjs[i].getAbsolutePath().substring(locRoot.length());
			
			if (localFilesObjs[i].isDirectory() && !localDirs.contains(filePath)) {
				localDirs.add(filePath);
				localDirsBuf.append(filePath + lineTerm);
			} else if (localFilesObjs[i].isFile() && !localFiles.contains(filePath)) {
				localFiles.add(filePath);
			} else {
				// just ignore unhandled file types
			}
		}

		StringTokenizer st = new StringTokenizer(localDirsBuf.toString(), lineTerm);
		while (st.hasMoreTokens()) {
			getLocalFileDirList(remoteDir, locRoot + st.nextToken(), locRoot, localFiles, localDirs, 0);
		}
	}

	public boolean uploadDirectory(String parentPath, String dirNameFromRoot, String locDirPathAndName) throws IOException{
		
		File locFile = new File(locDirPathAndName);
		
		ArrayList<String> localFiles = new ArrayList<String>();
		ArrayList<String> localDirs = new ArrayList<String>();
		
		localDirs.add(locDirPathAndName.substring(locFile.getParent().length()));
		
		getLocalFileDirList(FTPAddon.completePath(parentPath) + dirNameFromRoot, locDirPathAndName, locFile.getParent(), localFiles, localDirs, 1);
		
		for(int i=0;i<localDirs.size();i++)
		{
			if (!makeDirectory(parentPath + localDirs.get(i)))
				return false;
		}
		
		for(int i=0;i<localFiles.size();i++)
		{
			if (!uploadFile(parentPath + localFiles.get(i), FTPAddon.completePath(locFile.getParent()) + localFiles.get(i)))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Uploads a file to the server. 
	 * 
	 * @param fileLocalPathAndName Local file path
	 * @return true if the upload was successful
	 * @throws IOException
	 */
	public boolean uploadFile(String fileLocalPathAndName) throws IOException{
		final String fFileName;
		
		Boolean status = null;
		
		debugPrint(STOR + " " + fileLocalPathAndName);
		
		fFileName = fileLocalPathAndName;
		this.abortTransfer[0] = false;
		
		try{
			status = (Boolean)AccessController.doPrivileged(new PrivilegedExceptionAction(){
				public Object run() throws IOException{
					String name = fFileName.substring(Math.max(fFileName.lastIndexOf("\\"), fFileName.lastIndexOf("/"))+1);
					return writeDataFromFile(STOR + " ", name, fFileName);
				}
			});
		}catch(PrivilegedActionException e){
			throw (IOException)e.getException();
		}
		return status;
	}
	
	/**
	 * Uploads a file to the server. 
	 * 
	 * @param fileServerPathAndName Server file path name to be used
	 * @param fileLocalPathAndName Local file path
	 * @return true if the upload was successful
	 * @throws IOException
	 */
	public boolean uploadFile(String fileServerPathAndName, String fileLocalPathAndName) throws IOException{
		final String fServerPathAndName;
		final String fLocalPathAndName;
		
		Boolean status = null;
		
		debugPrint(STOR + " " +fileServerPathAndName + " " + fileLocalPathAndName);
		
		fServerPathAndName = fileServerPathAndName;
		fLocalPathAndName = fileLocalPathAndName;
		this.abortTransfer[0] = false;
		
		try{
			status = (Boolean)AccessController.doPrivileged(new PrivilegedExceptionAction(){
				public Object run() throws IOException{
					return writeDataFromFile(STOR + " ", fServerPathAndName, fLocalPathAndName);
				}
			});
		}catch(PrivilegedActionException e){
			throw (IOException)e.getException();
		}
		return status;
	}
	
	/**
	 * Used for restarting a stopped FTP transfer
	 * 
	 * @param restart Restart point in bytes in the file to be transferred
	 */
	public void setRestartPoint(int restart){
		this.restartPoint = restart;
		debugPrint("Restart noted");
	}
	
	/**
	 * Gets the server reply as a numeric value
	 * 
	 * @return Server reply numeric value
	 * @throws IOException
	 */
	private int getServerReply() throws IOException{
		//Get the full server reply
		String fullReply = getFullServerReply();
		if (fullReply == null)
			return 0;
		//Return only the three digits corresponding to the code
		return Integer.parseInt(fullReply.substring(0, 3));
	}
	
	private int getServerReply(String replyString) throws IOException{
		if (replyString == null)
			return 0;
		return Integer.parseInt(replyString.substring(0,3));
	}


	/**
	 * Reads the full server reply and stores it as the last reply.
	 * 
	 * @return Server reply
	 * @throws IOException
	 */
	private String getFullServerReply() throws IOException{
		String line = null;
		
		if(inputStream != null) {
			do
			{
				line = inputStream.readLine();
				debugPrint(line);
			} 
			while(line != null && !(line.length() >= 4 && Character.isDigit(line.charAt(0)) && Character.isDigit(line.charAt(1)) && Character.isDigit(line.charAt(2)) && line.charAt(3) == ' '));
			lastReply = line;
		}
		return line;
	}
	
	/**
	 * Gets the last full server reply. Used for error management.
	 */
	public String getLastFullServerReply(){
		return this.lastReply;
	}
	
	
	
	protected String getFullServerReply(StringBuffer result) throws IOException
	{
		String line = null;
		
		result.setLength(0);
		do
		{
			line = inputStream.readLine();
			debugPrint(line);
			result.append(line + lineTerm);
		} 
		while(line != null && !(Character.isDigit(line.charAt(0)) && Character.isDigit(line.charAt(1)) && Character.isDigit(line.charAt(2)) && line.charAt(3) == ' '));
		//Remove the last line terminator
		if (result.length() > 0)
			result.setLength(result.length()-lineTerm.length());
		return line;
	}
	
	/**
	 * Executes the command to get the list of files in the current
	 * directory.
	 * 
	 * @return List of files in the directory in one String
	 * @throws IOException
	 */
	public String listFiles() throws IOException{
		return listFiles("");
	}
	
	/**
	 * Executes the command to get the list of files in the specified
	 * directory.
	 * 
	 * @param dirPath Directory to obtain the list of files. Use an empty string to get the current dir files.
	 * @return List of files in the directory in one String
	 * @throws IOException
	 */
	public String listFiles(String dirPath) throws IOException{
		StringBuffer dirData = new StringBuffer();
		StringBuffer fileData = new StringBuffer();
		StringBuffer linkData = new StringBuffer();
		
		if (!getAndParseDirList(dirPath, dirData, fileData, linkData))
			debugPrint("Error getting file list");
		
		return dirData.toString();
	}
	
	/**
	 * Executes the command to get the list of links in the server.
	 * 
	 * @return List of links in the current dir
	 * @throws IOException
	 */
	public String listLinks() throws IOException{
		return listLinks("");
	}
	
	
	/**
	 * Executes the command to get the list of links in the specified 
	 * server directory.
	 * 
	 * @param dirPath Directory to obtain the list of links. Use an empty string to get the current dir links.
	 * @return List of links in the directory
	 * @throws IOException
	 */
	public String listLinks(String dirPath) throws IOException{
		StringBuffer dirData = new StringBuffer();
		StringBuffer fileData = new StringBuffer();
		StringBuffer linkData = new StringBuffer();
		
		//Invoke the method
		if (!getAndParseDirList(dirPath, dirData, fileData, linkData))
			debugPrint("Error getting file list");
		
		return linkData.toString();
	}
	
	/**
	 * Executes the command to get the list of sub-directories
	 * of the current directory.
	 * 
	 * @return List of sub-directories of the current dir
	 * @throws IOException
	 */
	public String listSubdirectories() throws IOException{
		return listSubdirectories("");
	}
	
	 /**
	 * Executes the command to get the list of sub-directories
	 * of the specified directory.
	 * 
	 * @param dirPath Directory to obtain the list of sub-directories. Use an empty string to get the current dir sub-directories.
	 * 
	 * @return List of sub-directories of the directory
	 * @throws IOException
	 */
	public String listSubdirectories(String dirPath) throws IOException{
		StringBuffer dirData = new StringBuffer();
		StringBuffer fileData = new StringBuffer();
		
		if (!getAndParseDirList(dirPath, fileData, dirData, new StringBuffer()))
			debugPrint("Error getting dir list");
		
		return dirData.toString();
	}
	
	/**
	 * Gets the details of a file
	 * 
	 * @param dirPath Path of the directory where the file is located
	 * @param fileName File Name
	 * @return File details
	 * @throws IOException
	 */
	public String getFileDetails(String dirPath, String fileName) throws IOException{
		String fileDetails = null;
		
		debugPrint(LIST + " " + dirPath);
		String result = processFileListCommand(LIST + " " + dirPath);
		
		StringTokenizer st = new StringTokenizer(result, "\n");
		while (st.hasMoreTokens()){
			String fileAttr = st.nextToken().trim();
			if (fileAttr.endsWith(fileName)){
				fileDetails = fileAttr;
				break;
			}
		}
		
		return fileDetails;
	}
	
	private String processFileListCommand(String command) throws IOException{
		StringBuffer data = new StringBuffer();
		if (!executeDataCommand(command, data))
			return "";
		final String gottenStr = data.toString();
		return (data.length() > 0) ? gottenStr.substring(0, data.length()-1) : gottenStr;
	}
	
	/**
	 * Gets the list of file details (attributes) of the given directory
	 * and adds them as FtpFile entries of it.
	 * 
	 * @param parentDir File object containing the parent directory.
	 * @param recursive true if the sub-directories should be scanned recursively
	 * 
	 * @return true
	 * @throws IOException
	 */
	public boolean getFileList(FtpFile parentDir, boolean recursive) throws IOException{
		String line;
		
		debugPrint(LIST + " " + parentDir.getPath());
		
		notifyInit(CallBack.LIST, parentDir.getPath(), "", 0);
		
		String result = processFileListCommand(LIST + " " + parentDir.getPath());
		
		StringTokenizer st = new StringTokenizer(result, "\n");
		while (st.hasMoreTokens()){
			//Skip the current dir and dir up entries
			line = st.nextToken();
			while (((line.trim().endsWith(" .."))||(line.trim().endsWith(" ."))) && st.hasMoreTokens()){
				line = st.nextToken();
			}
			if (line.length() <= 0)
				continue;
			if ((line.trim().endsWith(" ..")) || (line.trim().endsWith(" ."))){
				continue;
			}
			
			//Check if the file is a directory and if so use recursion to list the contents
			FtpFile file = new FtpFile(parentDir, line);
			if (recursive && file.isDirectory() && !abortTransfer[0])
				getFileList(file, recursive);
		}
		
		notifyEnd(CallBack.LIST, true);
		
		return true;
	}
	
	/**
	 * Gets the file name/directory list and calls the listing implementation
	 * 
	 * @param folder Folder to get list of file names/directories
	 * @param dirFileList Buffer where the directory file list is returned
	 * @param dirList Buffer where the directory list is returned
	 * @param linkList Buffer where the link list is returned
	 * @return true if the listing was successful
	 * @throws IOException
	 */
	private boolean getAndParseDirList(String folder, StringBuffer dirFileList, StringBuffer dirList, StringBuffer linkList) throws IOException{
		
		dirFileList.setLength(0);
		dirList.setLength(0);
		linkList.setLength(0);
		
		//Get the file name list
		debugPrint(NLST + " " + folder);
		String tempFileNames = processFileListCommand(NLST + " " + folder);
		
		//Get the file attributes list
		debugPrint(LIST + " " + folder);
		String tempFileAttrs = processFileListCommand(LIST + " " + folder);
		
		//Process both lists and create the file list and dir list
		StringTokenizer stFileNames = new StringTokenizer(tempFileNames, "\n");
		StringTokenizer stFileAttrs = new StringTokenizer(tempFileAttrs, "\n");
		
		String line, fileName, fileAttrs;
		while (stFileNames.hasMoreTokens() && stFileAttrs.hasMoreTokens()){
			
			fileName = stFileNames.nextToken();
			//Skip the current dir and dir up entries
			fileAttrs = stFileAttrs.nextToken();
			while ((fileAttrs.trim().endsWith(" .."))||(fileAttrs.trim().endsWith(" .")))
				fileAttrs = stFileAttrs.nextToken();
			if (fileAttrs.length() > 0){
				if (fileAttrs.startsWith("d")){
					dirList.append(fileName.trim() + lineTerm);
					debugPrint("Dir: " + fileName);
				}else if(fileAttrs.startsWith("-")){
					dirFileList.append(fileName.trim() + lineTerm);
					debugPrint("File: " + fileName);
				}else if (fileAttrs.startsWith("l")){
					linkList.append(fileName.trim() + lineTerm);
					debugPrint("Link: " + fileName);
					line = fileAttrs.trim().substring(fileAttrs.lastIndexOf(" ")).trim();
					debugPrint(line);
					linkList.append(line + lineTerm);
				}else
					debugPrint("Unknown: " + fileAttrs);
			}else
				return true;
		}
		return true;
	}
	
	/**
	 * Executes the command specified in the parameter (excluding return data)
	 * 
	 * @param cmd Command to be executed 
	 * @return Server reply after the command execution
	 * @throws IOException
	 */
	public int executeCommand(String cmd) throws IOException{
		sendCommandLine(cmd);
		return getServerReply();
	}
	
	/**
	 * Sends the command to the server
	 * 
	 * @param cmd Command to be executed
	 */
	private void sendCommandLine(String cmd){
		//Give carriage return and new line at the end of the command
		outputStream.print(cmd + (char)13 + (char)10);
	}
	
	/**
	 * Executes the command specified in the parameter (excluding return data)
	 * 
	 * @param cmd Command to be executed 
	 * @return Full server reply after the command execution
	 * @throws IOException
	 */
	public String getExecutionResponse(String cmd) throws IOException{
		sendCommandLine(cmd);
		return getFullServerReply();
	}
	
	/**
	 * Reads data from the server while transferring to the file
	 * 
	 * @param command Command to be executed
	 * @param fileName File Name to be created
	 * @return true if the transfer was successful
	 * @throws IOException
	 */
	public boolean readDataToFile(String command, String fileName) throws IOException{
		
		RandomAccessFile outFile = new RandomAccessFile(fileName, "rw");
		
		//Jump to desired position
		if (restartPoint != 0){
			debugPrint("Seeking to " + restartPoint);
			outFile.seek(restartPoint);
		}
		
		boolean result;
		try{
			result = executeDataCommand(command, new FileOutputStream(outFile.getFD()));
			if (result)
				outFile.setLength(outFile.getFilePointer());
		
		}finally{
			outFile.close();
		}
		
		return result;
	}
	
	/**
	 * Sends the data of the local file to the server
	 * 
	 * @param command Command to be executed
	 * @param fileName File Name to be used in the server
	 * @param fileLocalPath Local file path
	 * @return true if the transfer was successful
	 * @throws IOException
	 */
	public boolean writeDataFromFile(String command, String fileName, String fileLocalPath) throws IOException{
		command = command + fileName;
		
		RandomAccessFile inFile = new RandomAccessFile(fileLocalPath, "r");
		this.currFileSize = inFile.length();
		this.notifyInit(CallBack.PUT, fileName, fileLocalPath, this.currFileSize);
		
		//Jump to desired position
		if (restartPoint != 0){
			debugPrint("Seeking to " + restartPoint);
			inFile.seek(restartPoint);
		}
		
		boolean result;
		try{
			result = executeDataCommand(command, new FileInputStream(inFile.getFD()));
		
			this.notifyEnd(CallBack.PUT, result);
		
		}finally{
			inFile.close();
		}
		
		return result;
	}
	
	/**
	 * Executes the command passed as a parameter and gets the data while calling the
	 * callback while transferring. The passive transfer mode is attempted first, in
	 * case this is not possible active mode is used.
	 * 
	 * @param command Command to be executed
	 * @param dataStream Output stream to write the received data in
	 * @return true if the transfer was successful
	 * @throws IOException
	 */
	public boolean executeDataCommand(String command, OutputStream dataStream) throws IOException{
		Socket dataSocket = null;
		ServerSocket dataPort = null;
		InputStream inputStream;
		boolean success = false;
		
		dataSocket = new Socket();
		dataSocket.setSoTimeout(FTPAddon.getFTPFwReadTimeout());
		
		//Setup the data port
		success = this.setupPassiveDataPort(command, dataSocket);
		
		if (!success){
			dataSocket.close();
			//Create the server socket
			dataPort = new ServerSocket(0);
			//Set the data port
			success = this.setupActiveDataPort(command, dataPort);
			if (success){
				//Listen for connection
				dataSocket = dataPort.accept();
			}else{
				dataPort.close();
				return false;//No port was opened
			}
		}
		
		try{
			//Set the input stream
			inputStream = dataSocket.getInputStream();
			
			//Transfer the data
			this.transferData(inputStream, dataStream);
			
			inputStream.close();
		}finally{
			//Close the sockets
			dataSocket.close();
			if (dataPort != null)
				dataPort.close();
		}
		
		//Return true only if last server response is positive completion (200 - 299)
		return (this.isPositiveCompleteResponse(this.getServerReply()));
		
	}
	
	/**
	 * Executes the command passed as a parameter and sends the data while calling the
	 * callback while transferring. The passive transfer mode is attempted first, in
	 * case this is not possible active mode is used.
	 * 
	 * @param command Command to be executed
	 * @param dataStream Input stream where the data to be sent to the server is
	 * @return true if the transfer was successful
	 * @throws IOException
	 */
	public boolean executeDataCommand(String command, InputStream dataStream) throws IOException{
		Socket dataSocket = null;
		ServerSocket dataPort = null;
		OutputStream outputStream;
		boolean success = false;
		
		dataSocket = new Socket();
		//Setup the data port
		success = this.setupPassiveDataPort(command, dataSocket);
		
		if (!success){
			dataSocket.close();
			//Create the server socket
			dataPort = new ServerSocket(0);
			//Set the data port
			success = this.setupActiveDataPort(command, dataPort);
			if (success){
				//Listen for connection
				dataSocket = dataPort.accept();
			}else{
				dataPort.close();
				return false;//No port was opened
			}
		}
		
		try{
			//Set the output stream
			outputStream = dataSocket.getOutputStream();
			
			//Transfer the data
			this.transferData(dataStream, outputStream);
			
			outputStream.close();
		}finally{
			//Close the sockets
			dataSocket.close();
			if (dataPort != null)
				dataPort.close();
		}
		
		//Return true only if last server response is positive completion (200 - 299)
		return (this.isPositiveCompleteResponse(this.getServerReply()));
		
	}
	
	/**
	 * Executes the command passed as a parameter and gets the data while calling the
	 * callback while transferring. The passive transfer mode is attempted first, in
	 * case this is not possible active mode is used.
	 * 
	 * @param command Command to be executed
	 * @param dataOut Output buffer to write the received data in
	 * @return true if the transfer was successful
	 * @throws IOException
	 */
	public boolean executeDataCommand(String command, StringBuffer dataOut) throws IOException{
		Socket dataSocket = null;
		ServerSocket dataPort = null;
		InputStream inputStream;
		boolean success = false;
		
		dataSocket = new Socket();
		//Setup the data port
		success = this.setupPassiveDataPort(command, dataSocket);
		
		if (!success){
			dataSocket.close();
			//Create the server socket
			dataPort = new ServerSocket(0);
			//Set the data port
			success = this.setupActiveDataPort(command, dataPort);
			if (success){
				//Listen for connection
				dataSocket = dataPort.accept();
			}else{
				dataPort.close();
				return false;//No port was opened
			}
		}
		
		try{
			//Set the input stream
			inputStream = dataSocket.getInputStream();
			
			//Transfer the data
			this.transferData(inputStream, dataOut);
			
			inputStream.close();
		}finally{
			//Close the sockets
			dataSocket.close();
			if (dataPort != null)
				dataPort.close();
		}
		
		//Return true only if last server response is positive completion (200 - 299)
		return (this.isPositiveCompleteResponse(this.getServerReply()));
		
	}
	
	private void transferData(InputStream dataIn, OutputStream dataOut) throws IOException{
		int bytesRead = 0;
		byte[] dataRead = new byte[BLOCK_SIZE];

		while ((bytesRead = dataIn.read(dataRead)) > 0 && !this.abortTransfer[0]){

			dataOut.write(dataRead, 0, bytesRead);
			
			notifyUpdate(bytesRead);
		}
	}
	
	private void transferData(InputStream dataIn, StringBuffer result) throws IOException{
		int bytesRead = 0;
		byte[] dataRead = new byte[BLOCK_SIZE];

		while ((bytesRead = dataIn.read(dataRead)) > 0 && !this.abortTransfer[0]){

			//Copy the read data to the result string
			result.append(new String(dataRead, 0, bytesRead));
			
			notifyUpdate(bytesRead);
		}
	}
	
	private boolean setupActiveDataPort(String command, ServerSocket dataPort) throws IOException{
		
		//Set the binary transfer type
		debugPrint(TYPE + " i");
		this.sendCommandLine(TYPE + " i");
		if (!this.isPositiveCompleteResponse(this.getServerReply())){
			debugPrint("Could not set transfer type");
			return false;
		}
		
		//Send actual port
		if (!this.openPort(dataPort))
			return false;
		
		//Send the restart point if needed
		if (restartPoint != 0){
			this.sendCommandLine(REST + " " + restartPoint);
			debugPrint(REST + " " + restartPoint);
			restartPoint = 0;
			this.getServerReply();
		}
				
		//Send the command
		this.sendCommandLine(command);
		debugPrint(command);
		return this.isPositivePreliminaryResponse(this.getServerReply());
	}
	
	private boolean setupPassiveDataPort(String command, Socket dataSocket) throws IOException{

		//Set the binary transfer type
		debugPrint(TYPE + " i");
		this.sendCommandLine(TYPE + " i");
		if (!this.isPositiveCompleteResponse(this.getServerReply())){
			debugPrint("Could not set transfer type");
			return false;
		}
				
		if (!this.openPasvPort(dataSocket))
			return false;
		
		//Send the restart point if needed
		if (restartPoint != 0){
			this.sendCommandLine(REST + " " + restartPoint);
			debugPrint(REST + " " + restartPoint);
			restartPoint = 0;
			this.getServerReply();
		}
		
		//Send the command
		this.sendCommandLine(command);
		debugPrint(command);
		return this.isPositivePreliminaryResponse(this.getServerReply());
	}
	
	private boolean openPort(ServerSocket assignedSocket) throws IOException{
		
		int port = assignedSocket.getLocalPort();
		InetAddress localHost;
		
		try{
			//Get this host IP address
			localHost = InetAddress.getLocalHost();
		}catch(UnknownHostException uhe){
			debugPrint("Can't get local host");
			return false;
		}
		
		byte[] address = localHost.getAddress();
		short[] fixedAddress = new short[4];
		
		for(int i=0;i<=3;i++){
			//This for loop is used to convert the signed byte into an unsigned byte
			fixedAddress[i] = address[i];
			if (fixedAddress[i] < 0)//Account for negative values (bytes greater than 127)
				fixedAddress[i] += 256;
		}
		
		debugPrint(PORT + " " + fixedAddress[0] + "," + fixedAddress[1] + "," + fixedAddress[2] + "," + fixedAddress[3] + "," + ((port & 0x0000ff00) >> 8) + "," + (port & 0x000000ff));
		
		sendCommandLine(PORT + " " + fixedAddress[0] + "," + fixedAddress[1] + "," + fixedAddress[2] + "," + fixedAddress[3] + "," + ((port & 0x0000ff00) >> 8) + "," + (port & 0x000000ff));
		
		//Return true only if last server response is positive completion (200 - 299)
		return (this.isPositiveCompleteResponse(this.getServerReply()));
	}
	
	private boolean openPasvPort(final Socket f_clientSock) throws IOException{
		String reply;
		
		sendCommandLine(PASV);
		debugPrint(PASV);
		
		reply = getFullServerReply();

		if(isPositiveCompleteResponse(getServerReply(reply))) {
			// everything seems normal
			int pos1 = reply.indexOf('(');
			int pos2 = reply.indexOf(')', pos1);
			if(pos1 > -1 && pos2 > -1) {
				String replyInner = reply.substring(pos1+1, pos2);
				String parts[] = replyInner.split("\\,");
				if(parts.length < 6) {
					return false;
				} else {
					final String f_host = parts[0] + "." + parts[1] + "." + parts[2] + "." + parts[3];
					final int f_port = Integer.parseInt(parts[4]) * 256 + Integer.parseInt(parts[5]);
					
					Boolean retValue = false;
					
					try{
						retValue = (Boolean)AccessController.doPrivileged(new PrivilegedExceptionAction(){
											public Object run()throws IOException	{
												f_clientSock.connect(new InetSocketAddress(f_host, f_port));
												return new Boolean(true);
											}
										});
					}catch (Exception e){
						retValue = false;
					}
					
					return retValue;
				}
			} else {
				debugPrint("Invalid server response to PASV.");
				return false;
			}
		} else {
			debugPrint("Can't set passive mode.");
			return false;
		}
	}
	
	private boolean isPositivePreliminaryResponse(int responseCode){
		return (responseCode >= 100 && responseCode < 200);
	}
	
	private boolean isPositiveIntermediateResponse(int responseCode){
		return (responseCode >= 300 && responseCode < 400);
	}
	
	private boolean isPositiveCompleteResponse(int responseCode){
		return (responseCode >= 200 && responseCode < 300);
	}
	
	protected boolean isTransientNegativeResponse(int responseCode){
		return (responseCode >= 400 && responseCode < 500);
	}
	
	protected boolean isPermanentNegativeResponse(int responseCode){
		return (responseCode >= 500 && responseCode < 600);
	}
	
	private String excludeCode(String reply){
		if (reply.length() < 5)
			return reply;
		return reply.substring(4);
	}
	
	private void notifyInit(int actionType, String fileName, String path, long size){
		if (callback != null)
			callback.init(actionType, fileName, path, size);
	}
	
	private void notifyUpdate(long bytesReadWriten){
		if (callback != null)
			callback.update(bytesReadWriten);
	}
	
	private void notifyEnd(int actionType, boolean correct){
		if (callback != null)
			callback.end(actionType, correct);
	}
}
