/*
 * Modify listener on the dialog's timeout field: each edit parses the field into transmitTimeout,
 * then revalidates the dialog.
 */
package com.pelviza.xctung.ui.chart;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

final class HomeFieldModifyListener implements ModifyListener {

	private ThroughputPayloadDialog panel;

	/**
	 * Creates a HomeFieldModifyListener.
	 * 
	 * @param panel
	 */
	HomeFieldModifyListener(ThroughputPayloadDialog panel) {
		this.panel = panel;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
	 */
	@Override
	public final void modifyText(ModifyEvent e) {
		// Empty text keeps the previous value, e.g. clearing "250" leaves 250 in transmitTimeout.
		if (panel.timeoutText.getText().length() != 0)
			panel.transmitTimeout = Integer.valueOf(panel.timeoutText.getText());
		panel.validate();
	}

}
