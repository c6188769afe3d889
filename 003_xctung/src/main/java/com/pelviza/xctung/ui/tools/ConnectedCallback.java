/*
 * Runnable that switches the MicroPython dialog's open toolbar item to its disconnect look. The
 * image size follows the small-toolbar preference, and the "Close" text is set only when toolbar
 * texts are enabled.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

/**
 * Shows the open button of the MicroPython terminal as a close button once it is connected.
 */
final class ConnectedCallback implements Runnable {

	private MicroPythonConsoleDialog dialog;

	ConnectedCallback(MicroPythonConsoleDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		// The item may already be disposed if this runs after the dialog closed, and touching a
		// disposed SWT widget throws.
		if (dialog.openItem.isDisposed())
			return;
		boolean small = UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference();
		dialog.openItem.setImage(small ? ImagesPalette.TOOL_32_DISCONNECT.getImage() : ImagesPalette.TOOL_48_DISCONNECT.getImage());
		dialog.openItem.setToolTipText("Close the serial connection with the radio module");
		if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
			dialog.openItem.setText("Close");
	}
}
