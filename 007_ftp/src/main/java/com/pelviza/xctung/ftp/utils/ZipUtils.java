package com.pelviza.xctung.ftp.utils;

import com.pelviza.xctung.ftp.FTPAddon;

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

/**
 * Utility class to manage zip files.
 * 
 */
public class ZipUtils {
	
	public static final String ZIP_EXTENSION = ".zip";
	
	/**
	 * Checks if the zip file contains no file.
	 * 
	 * @param zipFile The zip file to check.
	 * @return {@code false} if the zip file contains any file, {@code true} otherwise.
	 *         Method will also return {@code true} when there is any error or the file 
	 *         is not a zip file.
	 */
	public static boolean isZipFileEmpty(File zipFile) {
		ZipFile zipObject = null;
		try {
			zipObject = new ZipFile(zipFile);
			Enumeration<? extends ZipEntry> entries = zipObject.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (!entry.isDirectory()) {
					return false;
				}
		    }
		} catch (IOException e1) {
			return true;
		} finally {
			try {
				if (zipObject != null) {
					zipObject.close();
				}
			} catch (IOException e) {
				FTPAddon.debugPrint("Error while checking if zip file is empty " + zipFile.getAbsolutePath());
			}
		}
		return true;
	}
	
	/**
	 * Decompresses a zip file.
	 * 
	 * @param zip Target zip file to decompress.
	 * @param destDir Destination directory for the decompressed files.
	 * @return {@code ArrayList} with the decompressed files. {@code null} if 
	 *                           there is any error.
	 * @see File
	 */
	public static ArrayList<File> unZip(File zip, File destDir) {
		ArrayList<File> decompressedFiles = new ArrayList<File>();
		ArrayList<ZipEntry> zipEntries = null;
		ZipFile theZip = null;
		try {
			zipEntries = new ArrayList<ZipEntry>(0);
			theZip = new ZipFile(zip);
			Enumeration<? extends ZipEntry> entries = theZip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File dst = new File(destDir, entry.getName());
				if (!isInsideDirectory(destDir, dst))
					throw new IOException("Entry '" + entry.getName() + "' is outside the destination directory");
	
				// Create directory if it is a directory.
				if (entry.isDirectory()) {
					dst.mkdirs();
				} else {
					// Add the entry to the zip entries array.
					zipEntries.add(entry);
					if (!dst.getParentFile().exists()) {
						dst.getParentFile().mkdirs();
					}
					copyInputStream(theZip.getInputStream(entry), new BufferedOutputStream(new FileOutputStream(dst)));
					decompressedFiles.add(dst);
					FTPAddon.debugPrint("File '" + zip.getAbsolutePath() + "' decompressed to '" + dst.getAbsolutePath() + "'");
				}
		    }
		} catch (IOException e) {
			// Remove any previously unzipped files.
			removeDecompressedFiles(zipEntries, destDir, decompressedFiles);
			FTPAddon.debugPrint("Error while unzipping file " + zip.getAbsolutePath());
			if (FTPAddon.isDebugging()) e.printStackTrace();
			decompressedFiles = null;
		} finally {
			try {
				if (theZip != null) {
					theZip.close();
				}
			} catch (IOException e) {
				FTPAddon.debugPrint("Error while unzipping file " + zip.getAbsolutePath());
				if (FTPAddon.isDebugging()) e.printStackTrace();
			}
		}
		return decompressedFiles;
	}
	
	/*
	 * Checks whether the given file is located inside the given directory.
	 * 
	 * @param dir The base directory.
	 * @param file The file to check.
	 * @return {@code true} if the file is the directory or is located inside it,
	 *         {@code false} otherwise.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		return filePath.equals(dirPath) || filePath.startsWith(prefix);
	}
	
	/*
	 * Removes decompressed directories and files.
	 * 
	 * @param zipEntries Zip entries for the files we want to delete.
	 * @param destDir The destination directory.
	 * @param decompressedFiles {@link ArrayList} with the decompressed files.
	 */
	private final static void removeDecompressedFiles(ArrayList<ZipEntry> zipEntries, File destDir, ArrayList<File> decompressedFiles) {
		if (zipEntries == null) return;
		
		for (ZipEntry zipEntry : zipEntries) {
			File decompressedFile = new File(destDir, zipEntry.getName());
			if (!decompressedFile.isDirectory())
				decompressedFiles.remove(decompressedFile);
			if (!delete(decompressedFile, true))
				FTPAddon.debugPrint("Could not delete '" + decompressedFile.getAbsolutePath() + "'");
		}
		
		for (File decompressedFile : decompressedFiles) {
			if (!delete(decompressedFile, true))
				FTPAddon.debugPrint("Could not delete '" + decompressedFile.getAbsolutePath() + "'");
		}
	}
	
	/*
	 * Removes a file or folder.
	 * 
	 * @param target The file or directory to remove.
	 * @param recursive {@code true} if the removal of the file or directory is recursive,
	 *                  {@code false} otherwise.
	 * @return {@code true} if the file or directory does not exist anymore, 
	 *         {@code false} otherwise.
	 */
	private static boolean delete(File target, boolean recursive) {
		if (!target.exists()) return true;
		if (recursive && target.isDirectory()) {
			File[] children = target.listFiles();
			for (File child : children) {
				if (!delete(child, true)) return false;
			}
			return target.delete();
		} else {
			return target.delete();
		}
	}
	
	/*
	 * Copy data from an {@link java.io.InputStream} to an {@link java.io.OutputStream}. 
	 * 
	 * @param is {@link java.io.InputStream} to read data from.
	 * @param os {@link java.io.OutputStream} to write data to.
	 */
	private static final void copyInputStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[1024];
		int len;
	
		try {
			while ((len = is.read(buffer)) >= 0) {
				os.write(buffer, 0, len);
			}
		}
		finally {
			is.close();
			os.close();
		}
	}
	
	/**
	 * Creates a zip file including the files included inside the specified 
	 * directory.
	 * 
	 * @param srcFolder Target directory path.
	 * @param destZipFile Location of the zip file to create.
	 * @param excludes List of relative path files (to {@code srcFolder}) to exclude
	 *                 from the generation of the zip file.
	 * @throws Exception if there is any error creating the zip file.
	 * @see File
	 */
	public static void zipFolder(String srcFolder, String destZipFile, String[] excludes) throws Exception {
		ZipOutputStream zip = null; 
		try {
			FileOutputStream fileWriter = new FileOutputStream(destZipFile); 
			zip = new ZipOutputStream(fileWriter); 
			addFolderToZip("", srcFolder, zip, excludes); 
			zip.flush(); 
		} finally {
			if (zip != null) {
				zip.close();
			}
		}
	}
	
	/*
	 * Adds a file to a zip stream.
	 * 
	 * @param path Path to store the file inside the zip file.
	 * @param srcFile The file to add to the zip file.
	 * @param zip The output stream to write the file to.
	 * @param excludes List of relative path files (to {@code srcFolder}) to exclude
	 *                 from the generation of the zip file.
	 */
	public static void addFileToZip(String path, String srcFile, ZipOutputStream zip, String[] excludes) throws Exception { 
		File folder = new File(srcFile); 
		if (folder.isDirectory()) { 
			addFolderToZip(path, srcFile, zip, excludes); 
		} else { 
			byte[] buf = new byte[1024]; 
			int len; 
			FileInputStream in = null;
			try {
				in = new FileInputStream(srcFile); 
				zip.putNextEntry(new ZipEntry(path + "/" + folder.getName())); 
				while ((len = in.read(buf)) > 0) { 
					zip.write(buf, 0, len); 
				}
			} finally {
				if (in != null) {
					in.close();
				}
			}
		} 
	} 
	
	/*
	 * Adds the files included inside a folder to a zip stream.
	 * 
	 * @param path Path to store the file inside the zip file.
	 * @param srcFolder The folder whose files are to add to the zip file.
	 * @param zip The output stream to write the files to.
	 * @param excludes List of relative path files (to {@code srcFolder}) to exclude
	 *                 from the generation of the zip file.
	 */
	public static void addFolderToZip(String path, String srcFolder, ZipOutputStream zip, String[] excludes) throws Exception { 
		File folder = new File(srcFolder); 
		for (String fileName : folder.list()) { 
			// Check if this path name must be excluded from the generation of the zip file.
			boolean exclude = true;
			for (int i = 0; i < excludes.length; i++) {
				if (excludes[i].equals(path + "/" + fileName)) {
					exclude = false;
					break;
				}
			}
			if (exclude && path.equals("")) {
				addFileToZip(folder.getName(), srcFolder + "/" + fileName, zip, excludes); 
			} else if (exclude) {
				addFileToZip(path + "/" + folder.getName(), srcFolder + "/" + fileName, zip, excludes); 
			}
		}
	}
	
	/**
	 * Adds the given files to the root level of the specified zip file.
	 * 
	 * @param zipFile The target zip file.
	 * @param files Array with the files to add to the zip file. Directories are
	 *              also accepted.
	 * @param path Path to store the file inside the zip file.
	 * @throws Exception if there is any error updating the zip file.
	 * @see File
	 */
	public static void addFilesToExistingZip(File zipFile, File[] files, String path) throws Exception {
		// Create a temporal zip file with a random name.
		File tempFile = File.createTempFile(zipFile.getName(), null);
		tempFile.delete();
		// Rename the original zip file to the new temporal name.
		boolean renamed = zipFile.renameTo(tempFile);
		if (!renamed) {
			throw new RuntimeException("Could not rename the file " + zipFile.getAbsolutePath() + " to " + tempFile.getAbsolutePath());
		}
		byte[] buf = new byte[1024];
		ZipInputStream zin = null;
		ZipOutputStream out = null;
		try {
			zin = new ZipInputStream(new FileInputStream(tempFile));
			out = new ZipOutputStream(new FileOutputStream(zipFile));
			ZipEntry entry = zin.getNextEntry();
			// Write all the files except the ones we want to overwrite.
			while (entry != null) {
				String name = entry.getName();
				boolean overwrite = false;
				// Check if we need to overwrite this file.
				for (File overwriteFile : files) {
					String target = overwriteFile.isDirectory()
							? (path.equals("") ? "" : path + "/") + overwriteFile.getName() + "/"
							: path + "/" + overwriteFile.getName();
					if (overwriteFile.isDirectory() ? name.startsWith(target) : target.equals(name)) {
						overwrite = true;
						break;
					}
				}
				if (!overwrite) {
					// Add ZIP entry to output stream.
					out.putNextEntry(new ZipEntry(name));
					// Transfer bytes from the ZIP file to the output file
					int len;
					while ((len = zin.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				}
				entry = zin.getNextEntry();
			}
			// Write the files we wanted to overwrite.
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					addFolderToZip(path, files[i].toString(), out, new String[0]);
				} else {
					addFileToZip(path, files[i].toString(), out, new String[0]); 
				}
				out.closeEntry();
			}
			tempFile.delete();
		} catch (Exception e) {
			// Put the original zip file back in place.
			try {
				if (zin != null) zin.close();
			} catch (IOException ignored) {
			}
			try {
				if (out != null) out.close();
			} catch (IOException ignored) {
			}
			zin = null;
			out = null;
			zipFile.delete();
			tempFile.renameTo(zipFile);
			throw e;
		} finally {
			if (zin != null) zin.close();
			if (out != null) out.closeEntry();
			if (out != null) out.close();
		}
	}
}
