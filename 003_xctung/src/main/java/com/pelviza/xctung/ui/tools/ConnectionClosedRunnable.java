/*
 * Runnable that gives the file system manager's connect toolbar item its connect image and its
 * open tooltip. The image is sized by the small-toolbar preference.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

/**
 * Shows the connect button of the file system manager as an open button.
 */
final class ConnectionClosedRunnable implements Runnable {

	private FileSystemManagerDialog dialog;

	ConnectionClosedRunnable(FileSystemManagerDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		boolean small = UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference();
		dialog.connectItem.setImage(small ? ImagesPalette.TOOL_32_CONNECT.getImage() : ImagesPalette.TOOL_48_CONNECT.getImage());
		dialog.connectItem.setToolTipText("Open the serial connection with the radio module");
		// The label changes only when toolbar texts are enabled. With texts hidden, the item keeps
		// the text it already had.
		if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
			dialog.connectItem.setText("Open");
	}
}
