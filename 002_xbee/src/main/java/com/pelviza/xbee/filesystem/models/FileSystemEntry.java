package com.pelviza.xbee.filesystem.models;

/**
 * An entry (file or directory) of the file system of a device.
 */
public class FileSystemEntry {

	// Variables.
	private final boolean directory;
	private final boolean secure;
	private final String name;
	private final String path;
	private final long size;

	/**
	 * Class constructor. Instantiates a new {@code FileSystemEntry}.
	 *
	 * @param directory {@code true} for a directory.
	 * @param secure {@code true} for a secure (unreadable) file.
	 * @param name Name of the entry.
	 * @param path Path of the entry.
	 * @param size Size in bytes.
	 */
	public FileSystemEntry(boolean directory, boolean secure, String name, String path, long size) {
		this.directory = directory;
		this.secure = secure;
		this.name = name;
		this.path = path;
		this.size = size;
	}

	/**
	 * Returns whether the entry is a directory.
	 *
	 * @return {@code true} for a directory.
	 */
	public boolean isDirectory() {
		return directory;
	}

	/**
	 * Returns whether the entry is a secure file.
	 *
	 * @return {@code true} for a secure file.
	 */
	public boolean isSecure() {
		return secure;
	}

	/**
	 * Returns the name of the entry.
	 *
	 * @return The name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the path of the entry.
	 *
	 * @return The path.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Returns the size of the entry.
	 *
	 * @return The size in bytes.
	 */
	public long getSize() {
		return size;
	}
}
