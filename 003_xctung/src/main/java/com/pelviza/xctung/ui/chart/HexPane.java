/*
 * Bordered macOS tab page for the HEX editor; like AsciiPane, its four-argument setBounds ignores
 * every size passed to it.
 */
package com.pelviza.xctung.ui.chart;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

final class HexPane extends Composite {
	private ThroughputPayloadDialog dialog;

	HexPane(ThroughputPayloadDialog dialog, Composite parent, int style) {
		super(parent, SWT.BORDER);
		this.dialog = dialog;
	}
	@Override
	public final void setBounds(int x, int y, int width, int height) {}
}
