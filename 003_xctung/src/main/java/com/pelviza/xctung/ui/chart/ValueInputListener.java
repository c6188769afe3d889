package com.pelviza.xctung.ui.chart;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

final class ValueInputListener implements ModifyListener {
	private ThroughputPayloadDialog owner;
	
	ValueInputListener(ThroughputPayloadDialog owner) {
		this.owner = owner;
	}
	
	/**
	 * On each edit, copies the size field into payloadSize when it is non-empty, then always calls
	 * validate; an emptied field leaves payloadSize unchanged.
	 */
	public final void modifyText(ModifyEvent event) {
		if (owner.sizeText.getText().length() != 0) {
			owner.payloadSize = Integer.valueOf(owner.sizeText.getText());
		}
		owner.validate();
	}
}
