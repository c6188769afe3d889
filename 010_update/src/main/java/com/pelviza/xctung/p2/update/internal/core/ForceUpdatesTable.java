/*
 * Holds a force-update table's timestamp and size plus two lists: concrete force updates and the
 * wildcard entries they may be generated from. Callers add entries and remove them either by
 * equality or, for entries generated from a wildcard, by path prefix with an optional hex version
 * limit. Getters hand out the stored lists themselves, so edits through them change the table.
 */
package com.pelviza.xctung.p2.update.internal.core;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForceUpdatesTable {
	private long timestamp;
	private long size;
	private LinkedList<ForceUpdate> forceUpdates;
	private LinkedList<ForceUpdate> wildcards;
	
	/**
	 * Starts with two empty mutable lists so the add methods work at once.
	 */
	public ForceUpdatesTable(long timestamp, long size) {
		this(timestamp, size, new LinkedList<ForceUpdate>(), new LinkedList<ForceUpdate>());
	}
	
	/**
	 * The lists passed in are stored as given, so later changes through the caller's reference
	 * show up here too.
	 */
	public ForceUpdatesTable(long timestamp, long size, LinkedList<ForceUpdate> forceUpdates, LinkedList<ForceUpdate> wildcards) {
		this.timestamp = timestamp;
		this.size = size;
		this.forceUpdates = forceUpdates;
		this.wildcards = wildcards;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public LinkedList<ForceUpdate> getForceUpdates() {
		return forceUpdates;
	}

	public void setForceUpdates(LinkedList<ForceUpdate> forceUpdates) {
		this.forceUpdates = forceUpdates;
	}
	
	public LinkedList<ForceUpdate> getWildcards() {
		return this.wildcards;
	}
	
	public void setWildcards(LinkedList<ForceUpdate> wildcards) {
		this.wildcards = wildcards;
	}
	
	public void addForceUpdate(ForceUpdate forceUpdate) {
		this.forceUpdates.add(forceUpdate);
	}
	
	/**
	 * Removes every entry equal to the argument, so duplicates go together; equality ignores case
	 * in path, version and message.
	 */
	public void removeForceUpdate(ForceUpdate updateToRemove) {
		Iterator<ForceUpdate> it = this.forceUpdates.iterator();
		while (it.hasNext()) {
			ForceUpdate update = it.next();
			if (update.equals(updateToRemove)) it.remove();
		}
	}
	
	public void removeForceUpdatesWithPrefix(String pathPrefix) {
		this.removeForceUpdatesWithPrefixAndVersion(pathPrefix, null);
	}
	
	/**
	 * Only entries generated from a wildcard are candidates, and the path prefix is matched
	 * case-insensitively; with a null maxVersion every candidate under the prefix is removed.
	 */
	public void removeForceUpdatesWithPrefixAndVersion(String pathPrefix, String maxVersion) {
		Iterator<ForceUpdate> it = this.forceUpdates.iterator();
		while (it.hasNext()) {
			ForceUpdate update = it.next();
			if (!update.isGeneratedFromWildcard()) continue;
			if (update.getFirmwarePath().toLowerCase().startsWith(pathPrefix.toLowerCase())) {
				if (maxVersion == null) {
					it.remove();
				} else {
					// The version is the 3 to 5 hex digits just before the optional suffix and
					// ".zip". For "/fw/xb24_10ef.zip" it is "10ef" (4335), which is removed for
					// maxVersion "10e0" (4320). Paths that don't match are kept.
					Pattern pattern = Pattern.compile("^(.*\\/)(.+-|.+_)?([0-9a-fA-F]{3,5})(_.*|-.*)?\\.zip$", Pattern.CASE_INSENSITIVE);
					Matcher matcher = pattern.matcher(update.getFirmwarePath());
					if (!matcher.matches()) continue;

					String version = matcher.group(3);
					if (Integer.parseInt(version,16) >= Integer.parseInt(maxVersion,16))
						it.remove();
				}
			}
		}
	}
	
	public void addWildcard(ForceUpdate wildcard) {
		this.wildcards.add(wildcard);
	}
	
	/**
	 * Same as removeForceUpdate, applied to the wildcard list.
	 */
	public void removeWildcard(ForceUpdate wildcardToRemove) {
		Iterator<ForceUpdate> it = this.wildcards.iterator();
		while (it.hasNext()) {
			ForceUpdate wildcard = it.next();
			if (wildcard.equals(wildcardToRemove)) it.remove();
		}
	}
}
