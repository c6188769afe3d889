package com.pelviza.xctung.perspectives;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * This class represents the XBee consoles perspective.
 */
public class ConsolesPerspective implements IPerspectiveFactory {

	/**
	 * The ID of the perspective
	 */
	public static final String ID = "com.pelviza.xctung.perspectives.consolesPerspective";

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.ui.IPerspectiveFactory#createInitialLayout(org.eclipse.ui
	 * .IPageLayout)
	 */
	@Override
	public void createInitialLayout(IPageLayout layout) {

		// Hide the editor area
		layout.setEditorAreaVisible(false);
	}
}
