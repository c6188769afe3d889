package com.pelviza.xctung.firmware.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for files.
 *
 */
public class FileUtils {


	private static final DecimalFormat FORMAT = new DecimalFormat("#.##");
	private static final long MIB = 1024 * 1024;
    private static final long KIB = 1024;
    

    /**
	 * Deletes recursively the received file,
	 *
	 * @param file File to delete
	 */
	public static void delete(File file) {
		if (file == null) return;
		
		if (file.isFile()) {
			file.delete();
			return;
		}

		// Children go first because File.delete only removes empty directories. A path that is
		// neither a file nor a directory is left alone.
		if (file.isDirectory()) {
			// Delete all children first.
			File[] children = file.listFiles();
			for (int i = 0; i < children.length; i++) {
				delete(children[i]);
			}
			file.delete();
		}
	}
	 
	
	/**
	 * List recursively all files contained within the received root file with 
	 * or without the specified suffix.
	 * 
	 * @param file Root file to search in
	 * @param suffix Suffix of the files to include
	 * @return file The list of files included in the file condition
	 * 
	 */
	public static ArrayList<File> listFiles(File file, String suffix) {
		ArrayList<File> list = new ArrayList<File>();
		
		if (file == null) return list;
		
		if (file.isDirectory()){
			File[] children = file.listFiles();
			for (File child : children) {
				// Get all files in the directory.
				if (child.isFile()) {
					// A null or empty suffix includes every file.
					if (suffix != null && suffix.length() > 0 ) {
						// Only include those files ending by the suffix.
						if (child.getName().endsWith(suffix) && !list.contains(child)) {
							list.add(child);
						}
					} else if (!list.contains(child)) {
						// Include all files.
						list.add(child);
					}
					
				} else if (child.isDirectory()){
					// If a directory is found, call recursively.
					list.addAll(listFiles(child, suffix));
				}
			}
		}
		
		return list;
	}


	/**
	 * Copy recursively all the files contained within the received file
	 * to the received destination.
	 * 
	 * @param sourceDir Root file to search in
	 * @param destDir Destination file
	 * @throws IOException If a file cannot be copied
	 * 
	 */
	public static void copyDirectory(final File sourceDir, final File destDir) throws IOException {
		// A source that is not a directory copies nothing and throws nothing.
		if (!sourceDir.isDirectory())
			return;
		if (!destDir.exists())
			destDir.mkdirs();
		for (final File sourceChild : sourceDir.listFiles())
		{
			if (sourceChild.isFile()) {
				final File destChild = new File(destDir, sourceChild.getName());
				// REPLACE_EXISTING overwrites files already in the destination. Without it,
				// Files.copy throws FileAlreadyExistsException.
				Files.copy(sourceChild.toPath(), destChild.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} else
				copyDirectory(sourceChild, new File(destDir, sourceChild.getName()));
		}
	}
	
	
	/**
	 * Returns the size of the received file as a String and formatted to 
	 * Bytes, KiB or MiB depending on its size.
	 * 
	 * @param file The file to get the size
	 * @return size of file formatted
	 * 
	 */
	public static String getFileSizeString(File file) {
		if (file.isFile()) {
			double bytes = file.length();
			// Thresholds are strict, so exactly 1024 bytes prints "1024 B" and 1048576 bytes
			// prints "1024 KiB". "#.##" keeps at most two decimals, so 1536 bytes gives "1.5 KiB".
			if (bytes > MIB) 
				return FORMAT.format(bytes / MIB) + " MiB";
			else if (bytes > KIB) 
				return FORMAT.format(bytes / KIB) + " KiB";
			else 
				return FORMAT.format(bytes) + " B";
		}
		
		return "";
	}

	
	/**
	 * Returns a String containing the total size formatted of all the files 
	 * contained in the list received as argument.
	 * 
	 * @param files List of files to get its size
	 * @return total size of the files
	 * 
	 */
	public static String getFilesSizeString(List<File> files) {
		// An empty list returns early. A list holding only directories also ends up as "0 B".
		if (files.size() <= 0) return "0 B";
		
		double bytes = 0;
		for (File file: files) {
			// Directory entries add nothing to the total.
			if (file.isDirectory()) continue;
			bytes += file.length();
		}
		
		if (bytes > MIB) 
			return FORMAT.format(bytes / MIB) + " MiB";
		else if (bytes > KIB) 
			return FORMAT.format(bytes / KIB) + " KiB";
		else 
			return FORMAT.format(bytes) + " B";
	}
}
