package com.pelviza.xctung.firmware.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	public static final String ZIP_EXTENSION = ".zip";
	
	/**
	 * Checks whether the given file is an empty ZIP file or not.
	 * 
	 * @param zipFile the zip file to check.
	 * @return <tt>true</tt> if the file is an empty ZIP file, <tt>false</tt> 
	 *         otherwise.
	 */
	public static boolean isZipFileEmpty(File zipFile) {
		ZipFile zip = null;
		try {
			zip = new ZipFile(zipFile);
			boolean hasNormalFiles = false;
			for(Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				if (!e.nextElement().isDirectory()) {
					hasNormalFiles = true;
					break;
				}
			}
			// An archive with no entries, or with only directory entries, counts as empty.
			return !(hasNormalFiles);
		} catch (IOException e) {
			// Any IOException, such as a missing, unreadable or non-ZIP file, is reported as
			// empty.
			return true;
		} finally {
			try { if (zip != null) zip.close(); } catch (IOException e) {}
		}
	}
	
	/**
	 * Unzip the given zipFile to the given destination folder returning the 
	 * list of decompressed files.
	 * 
	 * @param zipFile the zip file to unzip.
	 * @param destination the destination folder to decompress the zip file.
	 * @return A list of decompressed files, or <tt>null</tt> if the file 
	 *         could not be decompressed.
	 */
	public static ArrayList<File> unZip(File zipFile, File destination) {
		ZipFile zip = null;
		ArrayList<File> decompressedFiles = new ArrayList<File>();
		ArrayList<ZipEntry> zipEntries = new ArrayList<ZipEntry>(0);
		try {
			zip = new ZipFile(zipFile);
			// Both paths are canonical so that ".." segments and links resolve the same way before
			// they are compared.
			String destinationPath = destination.getCanonicalPath();
			for(Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry zipEntry = e.nextElement();	
				File targetFile = new File(destination, zipEntry.getName());
				// Reject entries that would be extracted outside the destination folder.
				String targetPath = targetFile.getCanonicalPath();
				// The separator is appended so that a sibling folder sharing the prefix is
				// refused. For example, with destination /a/dest, an entry resolving to /a/dest2/f
				// fails because the path must start with "/a/dest/".
				if (!targetPath.equals(destinationPath) 
						&& !targetPath.startsWith(destinationPath + File.separator)) {
					throw new IOException("Entry outside of the destination folder: " + zipEntry.getName());
				}
				if (zipEntry.isDirectory()) {
					targetFile.mkdirs();
				} else {
					// Only file entries are recorded, and this happens before streaming, so an
					// entry whose copy fails is still in the cleanup list.
					zipEntries.add(zipEntry);
					// Parent folders are created here because the archive may hold no directory
					// entry for them.
					if (!targetFile.getParentFile().exists()) {
						targetFile.getParentFile().mkdirs();
					}
					InputStream inputStream = zip.getInputStream(zipEntry);
					OutputStream dest = new BufferedOutputStream(new FileOutputStream(targetFile));
					// Both streams are closed inside the copy, so this method does not close them.
					copyInputStream(inputStream, dest);
					decompressedFiles.add(targetFile);
				}
			}
			return decompressedFiles;
		} catch (IOException e) {
			removeDecompressedFiles(zipEntries, destination, decompressedFiles);
		} finally {
			try { if (zip != null) zip.close(); } catch (IOException e) {}
		}
		// This is reached only after an IOException, so callers get null rather than a partial
		// list.
		return null;
	}

	/**
	 * Removes the files of the given decompressed entries from the list of 
	 * decompressed files.
	 * 
	 * @param zipEntries the list of decompressed entries.
	 * @param destination the destination folder.
	 * @param decompressedFiles the list of decompressed files.
	 */
	private static final void removeDecompressedFiles(ArrayList<ZipEntry> zipEntries, File destination, 
					ArrayList<File> decompressedFiles) {
		if (zipEntries == null) return;
		for (ZipEntry zipEntry : zipEntries) {
			File targetFile = new File(destination, zipEntry.getName());
			if (!targetFile.isDirectory()) {
				decompressedFiles.remove(targetFile);
			}
		}
		for (File file : decompressedFiles) {
		}
	}

	/**
	 * Deletes the given file element.
	 * 
	 * @param file the file element to delete.
	 * @param recurse whether to recursively delete it or not. Have effect
	 *        only if file is a directory.
	 * @return true if the file was deleted successfully, false otherwise.
	 */
	private static boolean delete(File file, boolean recurse) {
		// A file that does not exist counts as deleted.
		if (!file.exists()) {
			return true;
		}
		if (recurse && file.isDirectory()) {
			for (File f : file.listFiles()) {
				// Deletion stops at the first failure, leaving the remaining children in place.
				if (!delete(f, true)) {
					return false;
				}
			}
			return file.delete();
		} else {
			return file.delete();
		}
	}

	/**
	 * Copies the given inputStream to outputStream, closing both streams.
	 * 
	 * @param inputStream
	 * @param outputStream
	 * @throws IOException 
	 */
	private static final void copyInputStream(InputStream inputStream, OutputStream outputStream) 
	throws IOException {
		byte[] buffer = new byte[1024];
		int length;
		try {
			// read returns -1 at end of stream, so zero-length reads keep the loop going.
			while ((length = inputStream.read(buffer)) >= 0) {
				outputStream.write(buffer, 0, length);
			}
		} finally {
			inputStream.close();
			outputStream.close();
		}
	}
	
	/**
	 * Compresses the given folder and all of its sub-folders.
	 * 
	 * @param srcFolder - the folder to compress.
	 * @param destZipFile Zipped file
	 * @param ignoredElements
	 * @throws Exception
	 */
	public static void zipFolder(String srcFolder, String destZipFile, String[] ignoredElements) throws Exception {
		ZipOutputStream zip = null;
		FileOutputStream fileWriter = null;

		try {
			fileWriter = new FileOutputStream(destZipFile);
			zip = new ZipOutputStream(fileWriter);

			addFolderToZip("", srcFolder, zip, ignoredElements);
			zip.flush();
		} finally {
			if (zip != null) zip.close();
		}
	}

	/**
	 * Compresses the contents of the given folder.
	 * 
	 * @param srcFolder - the folder which contents will be compressed.
	 * @param destZipFile Zipped file
	 * @param ignoredElements
	 * @throws Exception
	 */
	public static void zipFolderContents(String srcFolder, String destZipFile, String[] ignoredElements) throws Exception {
		ZipOutputStream zip = null;
		FileOutputStream fileWriter = null;

		try {
			// check if the source exists.
			File srcFile = new File(srcFolder);
			// A missing source returns without creating the destination archive.
			if (!srcFile.exists()) return;
			
			fileWriter = new FileOutputStream(destZipFile);
			zip = new ZipOutputStream(fileWriter);

			for (File subFile : srcFile.listFiles()) {
				if (subFile.isDirectory()) {
					addFolderToZip("", subFile.getPath(), zip, ignoredElements);
				} else {
					addFileToZip("", subFile.getPath(), zip, ignoredElements);
				}
			}
			zip.flush();
		} finally {
			if (zip != null) zip.close();
		}
	}

	/**
	 * Adds the given file to the Zip stream.
	 * 
	 * @param zipFolderPath
	 * @param file
	 * @param zip Zipped file
	 * @param ignoredElements
	 * @throws Exception
	 */
	public static void addFileToZip(String zipFolderPath, String file, ZipOutputStream zip, String[] ignoredElements) throws Exception {
		File f = new File(file);

		// if this is a directory, parse through its elements, otherwise added it to the Zip stream.
		if (f.isDirectory()) {
			addFolderToZip(zipFolderPath, file, zip, ignoredElements);
		} else {
			byte[] buf = new byte[1024];
			int len;
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				// ZIP entry names always use "/", whatever the platform separator is.
				if (zipFolderPath.length() > 0) {
					zipFolderPath += "/";
				}
				zip.putNextEntry(new ZipEntry(zipFolderPath + f.getName()));

				while ((len = in.read(buf)) > 0) {
					zip.write(buf, 0, len);
				}
			}  finally {
				if (in != null) in.close();
			}
		}
	}

	/**
	 * Adds a folder to a ZIP stream.
	 * 
	 * @param zipFolderPath
	 * @param srcFolder
	 * @param zip Zipped file
	 * @param ignoredElements
	 * @throws Exception
	 */
	public static void addFolderToZip(String zipFolderPath, String srcFolder, ZipOutputStream zip, String[] ignoredElements) throws Exception
	{
		File folder = new File(srcFolder);
		for (String fileName : folder.list()) {
			boolean addFile = true;
			for (int i = 0; i < ignoredElements.length; i++) {
				// The ignore key is zipFolderPath + "/" + fileName. At the top level zipFolderPath
				// is "", so a child a.bin is matched by "/a.bin".
				if (ignoredElements[i].equals(zipFolderPath + "/" +fileName)) {
					addFile = false;
					break;
				}
			}
			// Each level prefixes the folder's own name. For example, zipFolder("fw", ...) stores
			// fw/a.bin as the entry "fw/a.bin".
			if ( addFile && zipFolderPath.equals("") ) {
				addFileToZip(folder.getName(), srcFolder + "/" + fileName, zip, ignoredElements);
			} else if (addFile) {
				addFileToZip(zipFolderPath + "/" + folder.getName(), srcFolder + "/" + fileName, zip, ignoredElements);
			}
		}
	}

	/**
	 * @param zipFile Existing zip file.
	 * @param files Array of files to add to the zip file.
	 * @param zipFolderPath Path within zip file to add the files.
	 * @throws Exception
	 */
	public static void addFilesToExistingZip(File zipFile, File[] files, String zipFolderPath)	
	throws Exception{
		// Call the zip file "temp"
		File tempFile = File.createTempFile(zipFile.getName(), null);
		// Delete temp file
		tempFile.delete();
		//Rename the zip file to "temp" file name
		boolean renameOK = zipFile.renameTo(tempFile);
		// The original archive now lives only at tempFile. The check throws before anything is
		// written to zipFile.
		if (!renameOK) {
			throw new RuntimeException("Could not rename the file " 
					+ zipFile.getAbsolutePath() + 
					" to " + tempFile.getAbsolutePath());
		}
		
		byte[] buf = new byte[1024];

		ZipInputStream zipIn = null;
		ZipOutputStream zipOut = null;
		try {
			// ZipInputStream to read "temp" zip file
			zipIn = new ZipInputStream(new FileInputStream(tempFile));
			
			// ZipOutputStream to write to the zip file
			zipOut = new ZipOutputStream(new FileOutputStream(zipFile));
			
			//Create ZipEntry to read from zip
			ZipEntry fileZipEntry = zipIn.getNextEntry(); 
			
			//While there are more files to copy
			while (fileZipEntry != null) {
				String entryName = fileZipEntry.getName();
				// Boolean to check if file name has already been copied.
				// Used to avoid duplicating files when adding files to 
				// an existing zip file.
				boolean newFile = true;
				// Check if file name is not in array of input files to add. If
				// it is not in array, then copy it to the zip file
				for (File f : files) {
					// This compares the entry name the file will be stored under with the full
					// entry name, so an existing entry at that path is replaced.
					String addedEntryName = zipFolderPath.length() > 0 
							? zipFolderPath + "/" + f.getName() : f.getName();
					if ( addedEntryName.equals(entryName) ) {
						newFile = false;
						break;
					}
				}
				
				if ( newFile ) {
					// Only the name is carried over into the new entry, not the rest of the source
					// entry's metadata.
					zipOut.putNextEntry(new ZipEntry(entryName));
					int len;
					// Copy zipEntry
					while ((len = zipIn.read(buf)) > 0) {
						zipOut.write(buf, 0, len);
					}
				}	
				
				// Read next zip entry
				fileZipEntry = zipIn.getNextEntry(); 

			}

			// New files are written after all kept entries, so replaced names appear once, at the
			// end.
			for ( int i = 0; i < files.length; i++ ) {
				if ( files[i].isDirectory() ) {
					addFolderToZip(zipFolderPath, files[i].toString(), zipOut, new String[0]);
				} else {
					addFileToZip(zipFolderPath, files[i].toString(), zipOut, new String[0]);
				}
				// Each added file's entry is closed before the next is added.
				zipOut.closeEntry();
			}

			// Delete temp file
			tempFile.delete();
		} catch ( Exception e ) {
			// On failure the original archive is put back in place from the temp file.
			try {
				if (zipIn != null) zipIn.close();
			} catch (IOException ignored) {
			}
			try {
				if (zipOut != null) zipOut.close();
			} catch (IOException ignored) {
			}
			zipIn = null;
			zipOut = null;
			zipFile.delete();
			tempFile.renameTo(zipFile);
			throw e;
		} finally {
			if (zipIn != null) {
				zipIn.close();
			}
			if (zipOut != null) {
				try {
					zipOut.closeEntry();
				} finally {
					zipOut.close();
				}
			}
		}
	} 
	
	/**
	 * Lists the files in zipFile.
	 * 
	 * @param zipFile
	 * @return List of file names in zipFile.
	 * @throws IOException
	 */
	public static ArrayList<String> listZipFiles(File zipFile) throws Exception {
		// Entry names include directories, in the archive's own order.
		ZipFile zf = null;
		ArrayList<String> zipFiles = new ArrayList<String>();
		try {
			zf = new ZipFile(zipFile);
			for(Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements();) {
				zipFiles.add(e.nextElement().getName());
			}
		} catch ( Exception e ) {
			throw e;
		} finally {
			try { 
				if (zf != null)
					zf.close();
			} catch (IOException e) {
			}
		}
		return zipFiles;	
	}
}
