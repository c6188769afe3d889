package com.pelviza.xctung.perspectives;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * This class represents the XBee network perspective.
 */
public class NetworkPerspective implements IPerspectiveFactory {

	/**
	 * The ID of the perspective
	 */
	public static final String ID = "com.pelviza.xctung.network.perspectives.networkPerspective";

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
