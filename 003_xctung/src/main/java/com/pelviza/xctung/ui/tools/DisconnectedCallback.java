/*
 * Runnable that switches the MicroPython dialog's open toolbar item back to its connect look. The
 * image size follows the small-toolbar preference, and the "Open" text is set only when toolbar
 * texts are enabled.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

/**
 * Shows the open button of the MicroPython terminal again once it is disconnected.
 */
final class DisconnectedCallback implements Runnable {

	private MicroPythonConsoleDialog dialog;

	DisconnectedCallback(MicroPythonConsoleDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		// The item may already be disposed when this runs after the dialog closed, and touching a
		// disposed SWT widget throws.
		if (dialog.openItem.isDisposed())
			return;
		boolean small = UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference();
		dialog.openItem.setImage(small ? ImagesPalette.TOOL_32_CONNECT.getImage() : ImagesPalette.TOOL_48_CONNECT.getImage());
		dialog.openItem.setToolTipText("Open the serial connection with the radio module");
		if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
			dialog.openItem.setText("Open");
	}
}
