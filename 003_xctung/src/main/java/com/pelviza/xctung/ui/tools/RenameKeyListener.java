/*
 * Key handler of the inline editor placed over a table item. Escape or Enter disposes the editor.
 * Enter with a new, non-empty name renames a local file through java.io.File, or a module element
 * through the file system manager, and then relists the table.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.xbee.models.FileSystemElement;
import java.io.File;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Renames a local or module item when Enter is pressed in its name editor; Escape cancels.
 */
final class RenameKeyListener extends KeyAdapter {

	private FileSystemManagerDialog dialog;
	private final Text text;
	private final boolean isLocal;
	private final TableItem item;

	RenameKeyListener(FileSystemManagerDialog dialog, Text text, boolean isLocal, TableItem item) {
		this.dialog = dialog;
		this.text = text;
		this.isLocal = isLocal;
		this.item = item;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (e.keyCode == SWT.ESC) {
			text.dispose();
			return;
		}
		if (e.keyCode != SWT.CR && e.keyCode != SWT.KEYPAD_CR)
			return;
		// The name is read before dispose, because a disposed Text can no longer be read.
		String name = text.getText().trim();
		text.dispose();
		// An empty name, or one equal to the first-column text, leaves the item unchanged and
		// skips the refresh.
		if (name.isEmpty() || name.equals(item.getText(0)))
			return;
		if (isLocal) {
			File file = (File)item.getData("file");
			// The renamed file stays in the same parent directory; on failure, the error shows the
			// old absolute path.
			if (!file.renameTo(new File(file.getParentFile(), name)))
				XctungPlugin.openError("Error renaming item", String.format("Could not rename '%s'.", file.getAbsolutePath()));
		} else {
			FileSystemElement element = (FileSystemElement)item.getData("element");
			String parent = FileSystemManagerDialog.getParentPath(dialog, element.getPath());
			// Joins parent and name with exactly one slash: parent "/" with name "a.txt" gives
			// "/a.txt", and parent "/flash" gives "/flash/a.txt".
			if (!dialog.fileSystemManager.moveElement(element.getPath(), (parent.endsWith("/") ? parent : parent + "/") + name))
				XctungPlugin.openError("Error renaming item", dialog.fileSystemManager.getErrorMessage());
		}
		// The table is relisted even after a failed rename.
		FileSystemManagerDialog.refreshTable(dialog, isLocal);
	}
}
