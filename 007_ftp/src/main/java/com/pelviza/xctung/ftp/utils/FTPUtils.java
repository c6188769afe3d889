package com.pelviza.xctung.ftp.utils;

import com.pelviza.xctung.ftp.core.FTPTransferCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;

public class FTPUtils {
	
	/* Constants */
	private static final String ERROR_NO_DIR = "Remote path '%s' is not a directory.";
	private static final String ERROR_NO_FILE = "Remote path '%s' is not a file.";
	private static final String ERROR_DOWNLOAD_FILE = "Error downloading '%s': %s";
	private static final String ERROR_FILE_NOT_EXIST = "Remote path '%s' does not exist.";
	
	/**
	 * Returns the given name without its extension.
	 * 
	 * @return The FTP file name without the extension.
	 */
	public static String getNameWithoutExtension(String name) {
		String tmpName = name;
		int index = tmpName.lastIndexOf('.');
		if (index > -1)
			tmpName = tmpName.substring(0, index);
		return tmpName;
	}
	
	/**
	 * Generates and returns the full FTP path (including the file name) using
	 * the provided parent path and file name.
	 * 
	 * @param parentPath Parent path of the file.
	 * @param filename File name.
	 * @return The complete FTP path for file name {@code filename} located in
	 *         {@code parentPath}.
	 */
	public static String generateFTPPath(String parentPath, String filename) {
		return String.format("/%s/%s", parentPath, filename).replace("//", "/");
	}
	
	/**
	 * Lists all the remote files contained in the given remote path recursively 
	 * (if {@code recursive} is {@code true}).
	 * 
	 * <p>Remote files are returned in a {@code <file_path, FTPFile>} 
	 * mapped collection.
	 * 
	 * @param client The remote FTPS client.
	 * @param remotePath The remote path to look for files.
	 * @param recursive {@code true} to list files in subdirectories, {@code
	 *                  false} otherwise.
	 * @return A map of entries <em>file_path</em> - {@code FTPFile} with all 
	 *         the remote files located in the remote directory and in its 
	 *         subdirectories (if {@code recursive} is {@code true}).
	 * @throws IOException if there is any problem getting the remote files or 
	 *                     obtaining the package contents.
	 * @see #listDirectory(FTPClient, String, boolean)
	 * @see #listDirectory(FTPClient, String, String, boolean)
	 */
	public static Map<String, FTPFile> listDirectory(FTPClient client, String remotePath, boolean recursive) throws IOException {
		return FTPUtils.listDirectory(client, remotePath, "", recursive);
	}
	
	/**
	 * Lists all the remote files contained in the given remote path recursively 
	 * (if {@code recursive} is {@code true}).
	 * 
	 * <p>Remote files are returned in a {@code <file_path, FTPFile>} 
	 * mapped collection.
	 * 
	 * @param client The remote FTPS client.
	 * @param remotePath The remote path to look for files.
	 * @param recursive {@code true} to list files in subdirectories, {@code
	 *                  false} otherwise.
	 * @param subdir Subdirectory of {@code remotePath} where the search will
	 *               start.
	 * @return A map of entries <em>file_path</em> - {@code FTPFile} with all 
	 *         the remote files located in the remote directory and in its 
	 *         subdirectories (if {@code recursive} is {@code true}).
	 * @throws IOException if there is any problem getting the remote files or 
	 *                     obtaining the package contents.
	 * @see #listDirectory(FTPClient, String, boolean)
	 * @see #listDirectory(FTPClient, String, String, boolean)
	 */
	public static Map<String, FTPFile> listDirectory(FTPClient client, String remotePath, String subdir, boolean recursive) throws IOException {
		Map<String, FTPFile> ftpFiles = new LinkedHashMap<String, FTPFile>();
		
		String currentPath = remotePath;
		if (!subdir.equals(""))
			currentPath += "/" + subdir;
		
		// List all files located at the remote path.
		FTPFile[] files = client.listFiles(currentPath);
		if (files == null || files.length <= 0)
			return ftpFiles;
		
		for (FTPFile file : files) {
			String fileName = file.getName();
			String filePath = FTPUtils.generateFTPPath(currentPath, fileName);
			// Filter current (./) and parent (../) directories.
			if (fileName.equals(".") || fileName.equals(".."))
				continue;
			
			ftpFiles.put(filePath, file);
			// If the remote file is a directory look for nested files if the
			// recursive flag is enabled.
			if (file.isDirectory() && recursive)
				ftpFiles.putAll(FTPUtils.listDirectory(client, currentPath, fileName, recursive));
		}
		
		return ftpFiles;
	}
	
	/**
	 * Downloads the directory contents of {@code remoteDir} in the local path 
	 * {@code localDir}.
	 * 
	 * @param client The remote FTPS client.
	 * @param remoteDir The remote directory to download.
	 * @param localDir Local path where the files will be stored.
	 * @param excludes List of names of files that will be excluded from the 
	 *                 download. File names are expected to be in lowercase and 
	 *                 without extension. 
	 * @param recursive {@code true} to download all files and subdirectories, 
	 *                  {@code false} to only download files inside the remote 
	 *                  directory and no subdirectories.
	 * @param removeHierarchy {@code true} to keep the remote path below the 
	 *                        parent of {@code remoteDir} in the local paths.
	 * @param callback An {@code FTPTransferCallback} to be notified about the 
	 *                 current status of the downloads.
	 * @return A map including the downloaded files as keys and, as value, the 
	 *         error message if something went wrong.
	 * @throws IOException if the remote directory does not exist or is not a 
	 *                     directory.
	 */
	public static Map<File, String> downloadDirectory(FTPClient client, String remoteDir, 
			String localDir, List<String> excludes, boolean recursive, boolean removeHierarchy, 
			FTPTransferCallback callback) throws IOException {
		Map<File, String> downloadedFiles = new LinkedHashMap<File, String>();
		
		FTPFile ftpFile = client.mlistFile(remoteDir);
		if (ftpFile == null || !ftpFile.isDirectory()) {
			throw new IOException(String.format(ERROR_NO_DIR, remoteDir));
		}
		File targetFile = new File(localDir, ftpFile.getName());
		targetFile.mkdirs();
		
		Map<String, FTPFile> ftpFiles = listDirectory(client, remoteDir, recursive);
		Map<String, FTPFile> filteredFiles = new LinkedHashMap<String, FTPFile>();
		
		// Filter the remote files.
		for (String remotePath : ftpFiles.keySet()) {
			FTPFile file = ftpFiles.get(remotePath);
			
			// Exclude filtered names.
			if (excludes != null 
					&& (excludes.contains(FTPUtils.getNameWithoutExtension(file.getName().toLowerCase()))))
				continue;
			
			filteredFiles.put(remotePath, file);
		}
		
		// Notify the monitor that the file download will start.
		long totalSize = 0;
		if (callback != null) {
			client.setCopyStreamListener(callback);
			
			for (FTPFile file : filteredFiles.values()) {
				if (!file.isDirectory())
					totalSize += file.getSize();
			}
						
			callback.downloadStarted(FTPTransferCallback.GET_DIR, null, totalSize);
		}
		
		String folderStartingPoint = remoteDir.substring(0, remoteDir.lastIndexOf(ftpFile.getName()));
		try {
			// Download all remote files.
			for (String remotePath : filteredFiles.keySet()) {
				if (callback != null && callback.transferCanceled()) {
					return downloadedFiles;
				}
				FTPFile remoteFile = ftpFiles.get(remotePath);
				
				// Create downloaded file local path.
				File localFile = new File(localDir, remoteFile.getName());
				if (removeHierarchy) {										
					localFile = new File(localDir, remotePath.replace(folderStartingPoint, ""));
				}
				
				// Skip folders.
				if (remoteFile.isDirectory()) 
					continue;
				
				File tempFile = null;
				String errorMessage = null;
				try {
					if (callback != null) {
						callback.downloadStarted(FTPTransferCallback.GET_FILE, remoteFile.getName(), remoteFile.getSize());
					}
					tempFile = FTPUtils.getFTPFile(client, remotePath, localFile.getPath(), callback);
				} catch (IOException e) {
					localFile = new File(localFile.getPath());
					tempFile = localFile;
					errorMessage = String.format(ERROR_DOWNLOAD_FILE, localFile.getName(), e.getMessage());
				}
				downloadedFiles.put(tempFile, errorMessage);
			}
		} finally {
			if (callback != null) {
				callback.downloadFinished();
			}
		}
		return downloadedFiles;
	}
	
	/**
	 * Downloads the files located in {@code remoteDir}, whose paths are 
	 * included in {@code remoteFiles}, to the local path {@code localDir}.
	 * 
	 * @param client The remote FTPS client.
	 * @param remoteDir The remote directory where the files to download are 
	 *                  located.
	 * @param localDir Local path where the files will be stored.
	 * @param remoteFiles A map of entries <em>file_path</em> - {@code FTPFile} 
	 *               with all the files to download.
	 * @param excludes List of names of files that will be excluded from the 
	 *                 download. File names are expected to be in lowercase and 
	 *                 without extension. 
	 * @param callback An {@code FTPTransferCallback} to be notified about the 
	 *                 current status of the downloads.
	 * @return A map including the downloaded files as keys and, as value, the 
	 *         error message if something went wrong.
	 * @throws IOException if there is any problem during the download.
	 */
	public static Map<File, String> downloadFiles(FTPClient client, String remoteDir, 
			String localDir, Map<String, FTPFile> remoteFiles, List<String> excludes, 
			boolean removeHierarchy, FTPTransferCallback callback) throws IOException {
		Map<File, String> downloadedFiles = new HashMap<File, String>();
		
		Map<String, FTPFile> filteredFiles = new HashMap<String, FTPFile>();
		
		// Filter the remote files.
		for (String remotePath : remoteFiles.keySet()) {
			FTPFile remoteFile = remoteFiles.get(remotePath);
			
			// Exclude directories, files outside the remote parent directory 
			// and finally excluded names.
			if (remoteFile.isDirectory() 
					|| !remotePath.startsWith(remoteDir)
					|| (excludes != null 
						&& excludes.contains(FTPUtils.getNameWithoutExtension(remoteFile.getName()).toLowerCase())))
				continue;
			
			filteredFiles.put(remotePath, remoteFile);
		}
		
		// Notify the monitor that the file download will start.
		if (callback != null) {
			client.setCopyStreamListener(callback);
			
			long totalSize = 0;
			for (FTPFile file : filteredFiles.values())
				totalSize += file.getSize();
			
			callback.downloadStarted(FTPTransferCallback.GET_DIR, null, totalSize);
		}
		
		try {
			// Download all remote files.
			for (String remotePath : filteredFiles.keySet()) {
				if (callback != null && callback.transferCanceled()) {
					return downloadedFiles;
				}
				FTPFile remoteFile = filteredFiles.get(remotePath);
				
				// Create downloaded file local path.
				File localFile = new File(localDir, remoteFile.getName());
				if (removeHierarchy) {
					int fileHierarchyStartIndex = remoteDir.lastIndexOf("/");
					String folderStartingPoint = remoteDir.substring(fileHierarchyStartIndex);
					localFile = new File(localDir, remotePath.substring(remoteDir.lastIndexOf(folderStartingPoint)));
				}
				File tempFile = null;
				String errorMessage = null;
				try {
					if (callback != null) {
						callback.downloadStarted(FTPTransferCallback.GET_FILE, remoteFile.getName(), remoteFile.getSize());
					}
					tempFile = FTPUtils.getFTPFile(client, remotePath, localFile.getPath(), callback);
				} catch (IOException e) {
					localFile = new File(localFile.getPath());
					tempFile = localFile;
					errorMessage = String.format(ERROR_DOWNLOAD_FILE, localFile.getName(), e.getMessage());
				}
				downloadedFiles.put(tempFile, errorMessage);
			}
		} finally {
			if (callback != null) {
				callback.downloadFinished();
			}
		}
		return downloadedFiles;
	}
	
	/**
	 * Downloads the file located at {@code remotePath} to the local path 
	 * {@code localPath}.
	 * 
	 * @param client The remote FTPS client.
	 * @param remotePath The remote FTPS file path to download.
	 * @param localPath Local path where the file will be stored.
	 * @return The file stored on disk after the download.
	 * @throws IOException if the remote file does not exist or is a 
	 *                     directory or if there is any other error during the download.
	 */
	public static File downloadFile(FTPSClient client, String remotePath, String localPath) throws IOException {
		return downloadFile(client, remotePath, localPath, null);
	}
	
	/**
	 * Downloads the file located at {@code remotePath} to the local path 
	 * {@code localPath}.
	 * 
	 * @param client The remote FTPS client.
	 * @param remotePath The remote FTPS file path to download.
	 * @param localPath Local path where the file will be stored.
	 * @param callback An {@code FTPTransferCallback} to be notified about the 
	 *                 current status of the download.
	 * @return The file stored on disk after the download.
	 * @throws IOException if the remote file does not exist or is a 
	 *                     directory or if there is any other error during the download.
	 */
	public static File downloadFile(FTPClient client, String remotePath, String localPath, FTPTransferCallback callback) throws IOException {
		FTPFile[] files = client.listFiles(remotePath);
		// It should be only 1 result.
		if (files == null || files.length == 0)
			throw new IOException(String.format(ERROR_FILE_NOT_EXIST, remotePath));
		FTPFile file = files[0];
		
		if (file.isDirectory())
			throw new IOException(String.format(ERROR_NO_FILE, remotePath));
		
		// Notify the monitor that the file download will start.
		if (callback != null) {
			client.setCopyStreamListener(callback);
			callback.downloadStarted(FTPTransferCallback.GET_FILE, localPath, file.getSize());
		}
		
		File downloadedFile = null;
		try {
			downloadedFile = FTPUtils.getFTPFile(client, remotePath, localPath, callback); 
		} finally {
			if (callback != null)
				callback.downloadFinished();
		}
		return downloadedFile;
	}
	
	/**
	 * Downloads the file located at {@code remotePath} to the local path 
	 * {@code localPath}.
	 * 
	 * @param client The remote FTPS client.
	 * @param remotePath The remote FTPS file path to download.
	 * @param localPath Local path where the file will be stored.
	 * @param callback An {@code FTPTransferCallback} used to check whether the 
	 *                 transfer was canceled.
	 * @return The file stored on disk after the download.
	 * @throws IOException if there is any problem while downloading the file.
	 */
	private static File getFTPFile(FTPClient client, String remotePath, String localPath, FTPTransferCallback callback) throws IOException {
		File file = new File(localPath);
		File parentFile = file.getParentFile();
		if (!parentFile.exists()) {
			parentFile.mkdirs();
		}
		if (!file.exists()) {
			file.createNewFile();
		}
		
		FileOutputStream out = new FileOutputStream(file);
		
		try {
			client.retrieveFile(remotePath, out);
		} catch (IOException e) {
			if (callback != null && callback.transferCanceled()) {
				// Transfer was canceled. Avoid error.
				return file;
			} else {
				throw e;
			}
		} finally {
			out.close();
		}
		return file;
	}
}
