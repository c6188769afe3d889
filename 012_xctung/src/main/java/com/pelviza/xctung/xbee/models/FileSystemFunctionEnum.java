package com.pelviza.xctung.xbee.models;

import java.util.HashMap;

/**
 * Enum class that contains the functions that can be performed on the file system of the module.
 */
public enum FileSystemFunctionEnum {
	PWD(0, "PWD", "pwd"),
	/**
	 * The %s placeholders are filled with String.format style arguments; MV takes two, the others
	 * with %s take one.
	 */
	CD(1, "CD", "cd %s"),
	MD(2, "MD", "md %s"),
	LS(3, "LS", "ls"),
	/**
	 * LS_DIR shares the name "LS" with LS, so get(String) on "ls" always returns LS, the earlier
	 * constant.
	 */
	LS_DIR(4, "LS", "ls %s"),
	PUT(5, "PUT", "put %s"),
	XPUT(6, "XPUT", "xput %s"),
	GET(7, "GET", "get %s"),
	MV(8, "MV", "mv %s %s"),
	RM(9, "RM", "rm %s"),
	HASH(10, "HASH", "hash %s"),
	INFO(11, "INFO", "info"),
	FORMAT(12, "FORMAT", "format confirm");
	
	private int id;
	private String name;
	private String command;

	/**
	 * Raw map keyed by autoboxed Integer ids; ids must be unique, or a later constant replaces an
	 * earlier one.
	 */
	private static HashMap byId = new HashMap();

	static {
		for (FileSystemFunctionEnum fsfe : values())
			byId.put(fsfe.getId(), fsfe);
	}

	/**
	 * Constructor.
	 * <p>Constructs a <code>FileSystemFunctionEnum</code>.
	 * 
	 * @param id Function ID.
	 * @param name Function name.
	 * @param command Function command, to send to the XBee device.
	 */
	private FileSystemFunctionEnum(int id, String name, String command) {
		this.id = id;
		this.name = name;
		this.command = command;
	}

	/**
	 * Returns the id of this function.
	 * 
	 * @return Function id.
	 */
	public final int getId() {
		return this.id;
	}

	/**
	 * Returns the name of this function.
	 * 
	 * @return Function name.
	 */
	public final String getName() {
		return this.name;
	}

	/**
	 * Returns the command of this function.
	 * 
	 * @return Function command.
	 */
	public final String getCommand() {
		return this.command;
	}

	/**
	 * Returns the function matching given id.
	 * 
	 * @param id Function id.
	 * 
	 * @return Function with specified id, {@code null} if there is no function matching id.
	 */
	public static FileSystemFunctionEnum get(int id) {
		// Returns null for any id outside 0 to 12.
		return (FileSystemFunctionEnum) byId.get(id);
	}

	/**
	 * Returns the function matching given name.
	 * 
	 * @param name Function name.
	 * 
	 * @return Function with specified name, {@code null} if there is no function matching name.
	 */
	public static FileSystemFunctionEnum get(String name) {
		for (FileSystemFunctionEnum fsfe : values()) {
			// Matching ignores case, and a null name matches nothing, so null is returned.
			if (fsfe.getName().equalsIgnoreCase(name))
				return fsfe;
		}
		return null;
	}

	/**
	 * Returns a string representation of this element.
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString() {
		return getName();
	}
}
