package com.pelviza.xctung.xbee.models;

public class FileSystemElement {

	private boolean directory = false;
	private boolean secure = false;
	private String name = "";
	private String path = "";
	private long size = 0;

	/**
	 * Constructor.
	 * <p>Build an instance of {@code FileSystemElement} with all the necessary attributes.
	 * <p>A trailing '#' in the name marks the element as secure and is removed from the name.
	 * 
	 * @param directory whether the element is a directory
	 * @param name the name of the element
	 * @param path the path of the element
	 * @param size the size of the element
	 */
	public FileSystemElement(boolean directory, String name, String path, long size) {
		super();
		this.directory = directory;
		this.name = name;
		this.path = path;
		this.size = size;
		// A null name throws NullPointerException here. Example: name "config#" is stored as
		// "config" with secure set, while path is stored unchanged.
		if (name.endsWith("#")) {
			this.name = name.substring(0, name.length() - 1);
			this.secure = true;
		}
	}

	/**
	 * Returns whether this element is a directory or not.
	 * 
	 * @return the directory
	 */
	public boolean isDirectory() {
		return directory;
	}

	/**
	 * Sets whether this element is a directory or not.
	 * 
	 * @param directory the directory to set
	 */
	public void setIsDirectory(boolean directory) {
		this.directory = directory;
	}

	/**
	 * Returns whether this element is a secure directory or not.
	 * 
	 * @return the secure
	 */
	public boolean isSecure() {
		return secure;
	}

	/**
	 * Sets whether this element is a secure directory or not.
	 * 
	 * @param secure the secure to set
	 */
	public void setIsSecure(boolean secure) {
		this.secure = secure;
	}

	/**
	 * Returns the name of this element.
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of this element.
	 * 
	 * @param name the name to set
	 */
	public void setName(String name) {
		// setName neither strips a trailing '#' nor changes secure; only the constructor does
		// that.
		this.name = name;
	}

	/**
	 * Returns the path of this element.
	 * 
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Sets the path of this element.
	 * 
	 * @param path the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Returns the size of this element.
	 * <p><b>Note:</b> if this element is a directory, 0 is returned.
	 * 
	 * @return the size
	 */
	public long getSize() {
		// The stored size is kept for directories, so setIsDirectory(false) makes it visible
		// again.
		if (isDirectory())
			return 0;
		return size;
	}

	/**
	 * Sets the size of this element.
	 * 
	 * @param size the size to set
	 */
	public void setSize(long size) {
		this.size = size;
	}
}
