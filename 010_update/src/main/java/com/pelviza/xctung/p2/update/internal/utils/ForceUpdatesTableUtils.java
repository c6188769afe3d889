package com.pelviza.xctung.p2.update.internal.utils;

import com.pelviza.xctung.p2.update.internal.core.ForceUpdate;
import com.pelviza.xctung.p2.update.internal.core.ForceUpdateAction;
import com.pelviza.xctung.p2.update.internal.core.ForceUpdatesTable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class ForceUpdatesTableUtils implements XMLForceUpdatesTableConstants {

	/**
	 * Groups: 1 is the firmware path, 2 the version, 3 the action (alternatives taken from
	 * ForceUpdateAction.getAllValues()), 5 the optional quoted message text. Group 4 only wraps
	 * the optional message part.
	 */
	private static final String FORCE_UPDATE_PATTERN = String.format("^(.+),(.+), ?(%s) ?(, ?\"(.*)\" ?)?$", ForceUpdateAction.getAllValues());
	/* ^(.*\/) - this means that we match (save as a group) any number of characters followed by and including the '/' character.
	 * The group in parentheses means that it will be saved and obtained later.
	 * (.*) - any characters, followed by...
	 * \* - ...'*' character.
	 * $ - end of the line.
	 */
	public static final String PREFIX_WILDCARD_PATTERN = "^(.*\\/)(.*)\\*$";
	/* ^(.*\/) - the same as above, any number of characters followed by and including the '/' character.
	 * (.+-|.+_)? - group that contains at least 1 character followed by '-' or '_' characters. Optional.
	 * ([0-9a-fA-F]{3,5}) - version number. Must be a hexadecimal of at least 3 and up to 5 digits.
	 * \+ - '+' character
	 * $ - end of the line.
	 */
	public static final String VERSION_WILDCARD_PATTERN = "^(.*\\/)(.+-|.+_)?([0-9a-fA-F]{3,5})\\+$";
	/* (.+-|.+_)? - the same as above.
	 * ([0-9a-fA-F]{3,5}) - version number. Must be a hexadecimal of at least 3 and up to 5 digits.
	 * (_.*|-.*)? - group that starts with a '_' or a '-', followed by any number of characters. Optional.
	 * \.zip - file type.
	 */
	public static final String VERSION_FILE_PATTERN = "^(.*\\/)(.+-|.+_)?([0-9a-fA-F]{3,5})(_.*|-.*)?\\.zip$";


	/**
	 * Parses the plain-text table, one rule per line. Paths ending in "*" or in a hex version with
	 * "+" become wildcards, and all others become exact force updates. Read errors are swallowed,
	 * so the result is never null.
	 */
	public static ForceUpdatesTable generateRemoteTable(final long timestamp,
			final long size,
			final File tableFile) {

		final ForceUpdatesTable forceUpdatesTable = new ForceUpdatesTable(timestamp, size);
		BufferedReader br = null;

		try {
			String line = null;

			br = new BufferedReader(new FileReader(tableFile));
			while ((line = br.readLine()) != null) {
				Matcher matcher = Pattern.compile(FORCE_UPDATE_PATTERN).matcher(line);
				// Lines that do not fit the format, such as blank ones, are skipped.
				if (matcher.matches()) {
					// Get item values.
					String firmwarePath = matcher.group(1).trim();
					String xctuVersion = matcher.group(2).trim();
					ForceUpdateAction action =
							ForceUpdateAction.valueOf(matcher.group(3).trim().toUpperCase());
					if (action == null)
						continue;
					// Defaults to an empty string, so the message is never null when written to
					// XML.
					String message = "";
					if (matcher.group(5) != null)
						message = matcher.group(5).trim();
					// Check if it is a wildcard rule.
					if (Pattern.compile(PREFIX_WILDCARD_PATTERN).matcher(firmwarePath).matches()) {
						// Wildcard prefix.
						forceUpdatesTable.addWildcard(new ForceUpdate(firmwarePath, xctuVersion, action, message));
					} else if (Pattern.compile(VERSION_WILDCARD_PATTERN).matcher(firmwarePath).matches()) {
						// Wildcard prefix with version.
						forceUpdatesTable.addWildcard(new ForceUpdate(firmwarePath, xctuVersion, action, message));
					} else {
						// No wildcard character. Just add force update.
						forceUpdatesTable.addForceUpdate(new ForceUpdate(firmwarePath, xctuVersion, action, message));
					}
				}
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			// Closed in finally so the file is released even when reading fails.
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
			}
		}
		// After a read error, the lines parsed before it are kept.
		return forceUpdatesTable;
	}



	/**
	 * Returns null when the file is missing or unparseable, the root is not "table", or size or
	 * timestamp is missing or not numeric. Entries lacking a mandatory child are skipped instead
	 * of failing the whole table.
	 */
	@SuppressWarnings("unchecked")
	public static ForceUpdatesTable readXMLTable(final File xmlFile) {

		if (!xmlFile.exists())
			return null;

		Document document = null;
		List<Element> elementList = null;
		SAXReader reader = new SAXReader();
		// Do not resolve external entities.
		try {
			// If the parser rejects these features, the SAXException is ignored and reading
			// continues with its defaults.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
		}

		try {
			document = reader.read(xmlFile);
			Element rootElement = document.getRootElement();

			// Make sure root element exists.
			if (rootElement == null || !rootElement.getName().equals(ITEM_TABLE))
				return null;

			// Make sure mandatory elements exist and create a new table with them.
			if (rootElement.element(ITEM_SIZE) == null || rootElement.element(ITEM_TIMESTAMP) == null)
				return null;
			// Parsed before the table is built, so bad numbers give null rather than a partial
			// table.
			long size = 0, timestamp = 0;
			try {
				size = Long.parseLong(rootElement.element(ITEM_SIZE).getTextTrim());
				timestamp = Long.parseLong(rootElement.element(ITEM_TIMESTAMP).getTextTrim());
			} catch (NumberFormatException e) {
				// Size and timestamp are not numeric values.
				return null;
			}
			ForceUpdatesTable forceUpdatesTable = new ForceUpdatesTable(timestamp, size);

			// Read wildcards.
			Element wildcardsElement = rootElement.element(ITEM_WILDCARDS);
			if (wildcardsElement != null) {
				elementList = wildcardsElement.elements(ITEM_WILDCARD);
				for (Element element : elementList) {
					if (element.element(ITEM_FIRMWARE_PATH) == null
							|| element.element(ITEM_MIN_XCTU_VERSION) == null
							|| element.element(ITEM_ACTION) == null
							|| element.element(ITEM_MESSAGE) == null)
						// The element does not have all the mandatory items, ignore it.
						continue;
					String firmwarePath = element.element(ITEM_FIRMWARE_PATH).getTextTrim();
					String minXCTUVersion = element.element(ITEM_MIN_XCTU_VERSION).getTextTrim();
					String message = element.element(ITEM_MESSAGE).getTextTrim();
					ForceUpdateAction action =
							ForceUpdateAction.valueOf(element.element(ITEM_ACTION).getTextTrim().toUpperCase());
					if (action == null)
						// Unknown action found, ignore this item.
						continue;
					forceUpdatesTable.addWildcard(new ForceUpdate(firmwarePath, minXCTUVersion, action, message));
				}
			}

			// Read force updates.
			Element forceUpdatesElement = rootElement.element(ITEM_FORCE_UPDATES);
			// A missing force_updates section is not an error; the table then holds only
			// wildcards.
			if (forceUpdatesElement == null)
				return forceUpdatesTable;
			elementList = forceUpdatesElement.elements(ITEM_FORCE_UPDATE);
			for (Element element : elementList) {
				if (element.element(ITEM_FIRMWARE_PATH) == null
						|| element.element(ITEM_MIN_XCTU_VERSION) == null
						|| element.element(ITEM_ACTION) == null
						|| element.element(ITEM_MESSAGE) == null)
					// The element does not have all the mandatory items, ignore it.
					continue;
				String firmwarePath = element.element(ITEM_FIRMWARE_PATH).getTextTrim();
				String minXCTUVersion = element.element(ITEM_MIN_XCTU_VERSION).getTextTrim();
				String message = element.element(ITEM_MESSAGE).getTextTrim();
				ForceUpdateAction action =
						ForceUpdateAction.valueOf(element.element(ITEM_ACTION).getTextTrim().toUpperCase());
				if (action == null)
					// Unknown action found, ignore this item.
					continue;
				ForceUpdate forceUpdate = new ForceUpdate(firmwarePath, minXCTUVersion, action, message);
				// Optional elements; when absent, the ForceUpdate defaults stay. Any text other
				// than "true" in any case parses as false.
				if (element.element(ITEM_FROM_WILDCARD) != null)
					forceUpdate.setGeneratedFromWildcard(Boolean.parseBoolean(element.element(ITEM_FROM_WILDCARD).getTextTrim()));
				if (element.element(ITEM_DONE) != null)
					forceUpdate.setDone(Boolean.parseBoolean(element.element(ITEM_DONE).getTextTrim()));
				forceUpdatesTable.addForceUpdate(forceUpdate);
			}

			return forceUpdatesTable;

		} catch (DocumentException e) {
			return null;
		}
	}



	/**
	 * Writes the layout that readXMLTable reads back; only force updates carry from_wildcard and
	 * done. Errors are printed, not thrown, so callers cannot tell whether the write succeeded.
	 */
	public static void writeXMLTable(final ForceUpdatesTable forceUpdatesTable,
			final File xmlFile) {

		Document document = DocumentFactory.getInstance().createDocument();
		Element rootElement = document.addElement(ITEM_TABLE);

		rootElement.addElement(ITEM_TIMESTAMP).addText(String.valueOf(forceUpdatesTable.getTimestamp()));
		rootElement.addElement(ITEM_SIZE).addText(String.valueOf(forceUpdatesTable.getSize()));

		Element wildcardsElement = rootElement.addElement(ITEM_WILDCARDS);
		for (ForceUpdate forceUpdate : forceUpdatesTable.getWildcards()) {
			Element element = wildcardsElement.addElement(ITEM_WILDCARD);
			element.addElement(ITEM_FIRMWARE_PATH).addText(forceUpdate.getFirmwarePath());
			element.addElement(ITEM_MIN_XCTU_VERSION).addText(forceUpdate.getXCTUVersion());
			element.addElement(ITEM_ACTION).addText(forceUpdate.getAction().name());
			element.addElement(ITEM_MESSAGE).addText(forceUpdate.getMessage());
		}

		Element forceUpdatesElement = rootElement.addElement(ITEM_FORCE_UPDATES);
		for (ForceUpdate forceUpdate : forceUpdatesTable.getForceUpdates()) {
			Element element = forceUpdatesElement.addElement(ITEM_FORCE_UPDATE);
			element.addElement(ITEM_FIRMWARE_PATH).addText(forceUpdate.getFirmwarePath());
			element.addElement(ITEM_MIN_XCTU_VERSION).addText(forceUpdate.getXCTUVersion());
			element.addElement(ITEM_ACTION).addText(forceUpdate.getAction().name());
			element.addElement(ITEM_MESSAGE).addText(forceUpdate.getMessage());
			element.addElement(ITEM_FROM_WILDCARD).addText(forceUpdate.isGeneratedFromWildcard() + "");
			element.addElement(ITEM_DONE).addText(forceUpdate.isDone() + "");
		}

		FileOutputStream fos = null;
		XMLWriter writer = null;

		try {
			if(!xmlFile.exists()) {
				xmlFile.createNewFile();
			}
			fos = new FileOutputStream(xmlFile);
			OutputFormat format = OutputFormat.createPrettyPrint();
			writer = new XMLWriter(fos, format);
			writer.write(document);
			// Flushes here because the finally block closes the stream before the writer.
			writer.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}



	/**
	 * Merges into the old table and returns that same object, so the done and from-wildcard state
	 * of kept entries survives. A null new table gives null, and a null old table returns the new
	 * one as is. Size and timestamp always come from the new table.
	 */
	public static ForceUpdatesTable mergeTables(ForceUpdatesTable oldForceUpdatesTable,
			ForceUpdatesTable newForceUpdatesTable) {

		if (newForceUpdatesTable == null)
			return null;
		if (oldForceUpdatesTable == null)
			return newForceUpdatesTable;

		// Copy size and timestamp.
		oldForceUpdatesTable.setSize(newForceUpdatesTable.getSize());
		oldForceUpdatesTable.setTimestamp(newForceUpdatesTable.getTimestamp());

		// WILDCARDS
		// Add new wildcards to old table.
		for (ForceUpdate forceUpdate : newForceUpdatesTable.getWildcards()) {
			if (!oldForceUpdatesTable.getWildcards().contains(forceUpdate))
				oldForceUpdatesTable.addWildcard(forceUpdate);
		}
		// Remove from the old table the wildcards that are no longer in the new table.
		Iterator<ForceUpdate> it = oldForceUpdatesTable.getWildcards().iterator();
		// Removal goes through the iterator so this loop over the wildcards can continue.
		while (it.hasNext()) {
			ForceUpdate forceUpdate = it.next();
			if (newForceUpdatesTable.getWildcards().contains(forceUpdate))
				continue;
			Matcher matcher = null;
			// Example: "fw/xbee*" gives groups "fw/" and "xbee", so the prefix "fw/xbee" is
			// removed. For "fw/xbee_1A2+" in the version branch, the groups are "fw/", "xbee_" and
			// "1A2". A wildcard matching neither pattern is still dropped, without touching any
			// force update.
			if( (matcher = Pattern.compile(PREFIX_WILDCARD_PATTERN).matcher(forceUpdate.getFirmwarePath())).matches()) {
				// Parse prefix wildcard. Remove the force updates in the old table that start with the prefix.
				oldForceUpdatesTable.removeForceUpdatesWithPrefix(matcher.group(1) + matcher.group(2));
			} else if ((matcher = Pattern.compile(VERSION_WILDCARD_PATTERN).matcher(forceUpdate.getFirmwarePath())).matches()) {
				// Parse prefix + version wildcard. Remove the force updates in the old table that match the prefix and the version.
				oldForceUpdatesTable.removeForceUpdatesWithPrefixAndVersion(matcher.group(1) + (matcher.group(2) != null ? matcher.group(2) : ""), matcher.group(3));
			}
			// Also remove the wildcard.
			it.remove();
		}

		// UPDATES
		// Add new force updates to old table. These are those that are not in the old table as force updates not generated from wildcard.
		LinkedList<ForceUpdate> listToAdd = new LinkedList<ForceUpdate>();
		// Additions are collected and applied after this loop, so the old table's list is not
		// changed while it is iterated. Removals below do the same.
		for (ForceUpdate newForceUpdate : newForceUpdatesTable.getForceUpdates()) {
			boolean found = false;
			for (ForceUpdate oldForceUpdate : oldForceUpdatesTable.getForceUpdates()) {
				// Only explicit entries count as a match, so a rule equal to one generated from a
				// wildcard is still added.
				if (!oldForceUpdate.isGeneratedFromWildcard() && oldForceUpdate.equals(newForceUpdate)) {
					found = true;
					break;
				}
			}
			if (!found) listToAdd.add(newForceUpdate);
		}
		for (ForceUpdate forceUpdate : listToAdd)
			oldForceUpdatesTable.addForceUpdate(forceUpdate);

		// Remove old force updates. All these are those that are not generated from wildcard and are not on the new table, which means that they have been removed.
		LinkedList<ForceUpdate> listToRemove = new LinkedList<ForceUpdate>();
		// Entries generated from wildcards are skipped here; they go away only through the
		// wildcard removal above. Adds run before removals, and every added entry equals one in
		// the new table, so this pass keeps them.
		for (ForceUpdate oldForceUpdate : oldForceUpdatesTable.getForceUpdates()) {
			boolean found = false;
			if (oldForceUpdate.isGeneratedFromWildcard())
				continue;
			for (ForceUpdate newForceUpdate : newForceUpdatesTable.getForceUpdates()) {
				if (newForceUpdate.equals(oldForceUpdate)) {
					found = true;
					break;
				}
			}
			if (!found) listToRemove.add(oldForceUpdate);
		}
		for (ForceUpdate forceUpdate : listToRemove)
			oldForceUpdatesTable.removeForceUpdate(forceUpdate);

		return oldForceUpdatesTable;
	}

}
