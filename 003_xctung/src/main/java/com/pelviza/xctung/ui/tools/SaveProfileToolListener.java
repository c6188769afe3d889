package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Save button of the profile editor: its arrow opens the save menu, the button itself saves the
 * loaded profile (or a new one if none was loaded).
 */
final class SaveProfileToolListener extends SelectionAdapter {

	private ProfileEditorDialog dialog;

	SaveProfileToolListener(ProfileEditorDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		if (e.detail == SWT.ARROW) {
			ToolItem item = (ToolItem)e.widget;
			Rectangle bounds = item.getBounds();
			Point location = item.getParent().toDisplay(bounds.x, bounds.y + bounds.height);
			dialog.contextMenu.setLocation(location);
			dialog.contextMenu.setVisible(true);
			return;
		}
		dialog.saveProfile(dialog.currentProfile != null);
	}
}
