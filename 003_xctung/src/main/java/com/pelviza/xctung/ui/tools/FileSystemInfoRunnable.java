/*
 * Fills the dialog's message label with the used, free and total sizes from the dialog's shared
 * file system info map, then lays out the label's parent so the new text fits.
 */
package com.pelviza.xctung.ui.tools;

/**
 * Shows the used and free space of the module file system.
 */
final class FileSystemInfoRunnable implements Runnable {

	private FileSystemManagerDialog dialog;

	FileSystemInfoRunnable(FileSystemManagerDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		Object used = dialog.fileSystemInfo.get("used");
		Object free = dialog.fileSystemInfo.get("free");
		Object total = dialog.fileSystemInfo.get("total");
		// A key missing from the map shows as a dash instead of a size.
		dialog.messageLabel.setText(String.format("Used: %s   Free: %s   Total: %s",
				used == null ? "-" : FileSystemManagerDialog.formatSizeString(dialog, (Long)used),
				free == null ? "-" : FileSystemManagerDialog.formatSizeString(dialog, (Long)free),
				total == null ? "-" : FileSystemManagerDialog.formatSizeString(dialog, (Long)total)));
		dialog.messageLabel.getParent().layout();
	}
}
