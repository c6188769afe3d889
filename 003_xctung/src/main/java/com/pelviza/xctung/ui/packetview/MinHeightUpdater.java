/*
 * Runnable that recomputes the minimum height of the packet viewer's scrolled composite from the
 * current heights of its content widgets.
 */
package com.pelviza.xctung.ui.packetview;

import org.eclipse.swt.layout.GridLayout;

final class MinHeightUpdater implements Runnable {

	private RefreshTask owner;
	
	MinHeightUpdater(RefreshTask owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		// Calculate the new minimum size.
		int minHeight = 0;
		// Each of six widget heights adds one vertical spacing, plus 10. For example, heights 20,
		// 60, 15, 200, 2 and 30 with spacing 5 give 10 + 327 + 30 = 367. Once clear has disposed
		// the header, the minimum stays 0.
		if (!owner.owner.headerLabel.isDisposed())
			minHeight =	10 + owner.owner.headerLabel.getBounds().height + ((GridLayout)owner.owner.contentComposite.getLayout()).verticalSpacing +
						owner.owner.prettyText.getBounds().height + ((GridLayout)owner.owner.contentComposite.getLayout()).verticalSpacing +
						owner.owner.spacerLabel.getBounds().height + ((GridLayout)owner.owner.contentComposite.getLayout()).verticalSpacing +
						owner.owner.parametersComposite.getBounds().height + ((GridLayout)owner.owner.contentComposite.getLayout()).verticalSpacing +
						owner.owner.separator.getBounds().height + ((GridLayout)owner.owner.contentComposite.getLayout()).verticalSpacing +
						owner.owner.copyButton.getBounds().height + ((GridLayout)owner.owner.contentComposite.getLayout()).verticalSpacing;
		
		// Update the minimum size of the scrolled composite.
		owner.owner.scroll.setMinHeight(minHeight);
	}

}
