/*
 * Tests two utilities of the forced updates table. The first writes a text table to a temporary
 * file and reads it with generateRemoteTable. The timestamp and size passed in come back
 * unchanged, and the lines are split into plain updates and wildcard entries. The second builds a
 * local and a server table in memory and merges them. The server's timestamp, size and wildcards
 * win. A local entry the server still lists keeps its local path and done state, a local entry the
 * server dropped disappears, and a new server entry is appended after the kept ones.
 */
package com.pelviza.xctung.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelviza.xctung.p2.update.internal.core.ForceUpdate;
import com.pelviza.xctung.p2.update.internal.core.ForceUpdateAction;
import com.pelviza.xctung.p2.update.internal.core.ForceUpdatesTable;
import com.pelviza.xctung.p2.update.internal.utils.ForceUpdatesTableUtils;

/**
 * The rules of the forced updates table: the server's text table read into updates and wildcards,
 * and merged into the local table the forced updates job keeps.
 */
class ForceUpdatesTableUtilsTest {

	@TempDir
	Path tmp;

	@Test
	void readsUpdatesAndWildcardsOfTheServerTable() throws Exception {
		File text = tmp.resolve("force_updates_table.txt").toFile();
		// The second line has a space before REMOVE and still reads as REMOVE. Lines without a
		// quoted message get an empty one, which describe prints as a trailing space. The UPGRADE
		// line ends up in neither list, and the trailing blank line adds nothing.
		Files.writeString(text.toPath(), "XB3-24/XB3-24_2014.zip,1.0.0,REINSTALL,\"Re-installed.\"\n"
				+ "XB3-24/XB3-24_2012.zip,1.0.0, REMOVE\n"
				+ "XB3-24/XB3*,2.0.0,REMOVE\n"
				+ "XB3-24/XB3-24_2010+,1.0.0,REINSTALL\n"
				+ "XB3-24/XB3-24_2009.zip,1.0.0,UPGRADE\n\n");
		// The 7 and 99 are the timestamp and size handed to the table as they are; they are not
		// read from the file.
		ForceUpdatesTable table = ForceUpdatesTableUtils.generateRemoteTable(7, 99, text);

		assertEquals(7, table.getTimestamp());
		assertEquals(99, table.getSize());
		assertEquals("[XB3-24/XB3-24_2014.zip REINSTALL Re-installed., XB3-24/XB3-24_2012.zip REMOVE ]", describe(table.getForceUpdates()));
		assertEquals("[XB3-24/XB3* REMOVE , XB3-24/XB3-24_2010+ REINSTALL ]", describe(table.getWildcards()));
	}

	@Test
	void mergeKeepsDoneUpdatesAndDropsWhatTheServerNoLongerLists() {
		// The local table has timestamp 1 and size 10. The merged table must carry the server's 2
		// and 20 instead.
		ForceUpdatesTable local = new ForceUpdatesTable(1, 10);
		local.addForceUpdate(new ForceUpdate("fw/a.zip", "1.0.0", ForceUpdateAction.REINSTALL, "", false, true));
		local.addForceUpdate(new ForceUpdate("fw/b.zip", "1.0.0", ForceUpdateAction.REINSTALL, ""));
		local.addWildcard(new ForceUpdate("fw/XB3-24_2010+", "1.0.0", ForceUpdateAction.REINSTALL, ""));
		local.addForceUpdate(new ForceUpdate("fw/XB3-24_2012.zip", "1.0.0", ForceUpdateAction.REINSTALL, "", true, true));
		local.addForceUpdate(new ForceUpdate("fw/XB3-24_200F.zip", "1.0.0", ForceUpdateAction.REINSTALL, "", true, false));
		ForceUpdatesTable server = new ForceUpdatesTable(2, 20);
		// This path differs from the local fw/a.zip only in letter case, yet the merge keeps a
		// single entry, the lower-case local one, still done. The local fw/b.zip has no server
		// counterpart and is gone from the result.
		server.addForceUpdate(new ForceUpdate("FW/A.zip", "1.0.0", ForceUpdateAction.REINSTALL, ""));
		server.addForceUpdate(new ForceUpdate("fw/c.zip", "1.0.0", ForceUpdateAction.REMOVE, ""));
		server.addWildcard(new ForceUpdate("fw/XB3*", "1.0.0", ForceUpdateAction.REMOVE, ""));

		ForceUpdatesTable merged = ForceUpdatesTableUtils.mergeTables(local, server);
		assertEquals(2, merged.getTimestamp());
		assertEquals(20, merged.getSize());
		// The updates made from the dropped wildcard go from its version up; below it they stay.
		assertEquals("[fw/a.zip REINSTALL , fw/XB3-24_200F.zip REINSTALL , fw/c.zip REMOVE ]", describe(merged.getForceUpdates()));
		// getFirst is the first kept entry, fw/a.zip, which still has the done state it had
		// locally.
		assertTrue(merged.getForceUpdates().getFirst().isDone());
		assertEquals("[fw/XB3* REMOVE ]", describe(merged.getWildcards()));
	}

	/**
	 * Renders each update as path, action and message joined by single spaces, in list order, for
	 * whole-list comparisons.
	 */
	private static String describe(List<ForceUpdate> updates) {
		List<String> lines = new ArrayList<String>();
		for (ForceUpdate update : updates)
			lines.add(update.getFirmwarePath() + " " + update.getAction() + " " + update.getMessage());
		return lines.toString();
	}
}
