/*
 * Runnable that gives the file system manager's connect toolbar item its disconnect image and
 * close tooltip. The image is sized by the small-toolbar preference.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

/**
 * Shows the connect button of the file system manager as a close button.
 */
final class ConnectionOpenedRunnable implements Runnable {

	private FileSystemManagerDialog dialog;

	ConnectionOpenedRunnable(FileSystemManagerDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		boolean small = UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference();
		dialog.connectItem.setImage(small ? ImagesPalette.TOOL_32_DISCONNECT.getImage() : ImagesPalette.TOOL_48_DISCONNECT.getImage());
		dialog.connectItem.setToolTipText("Close the serial connection with the radio module");
		// The text is set only when toolbar texts are enabled. There is no disposed check here, so
		// this must run while the item still exists.
		if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
			dialog.connectItem.setText("Close");
	}
}
