/*
 * Runnable that enables or disables all six labels of a ChannelPanel together. SWT widgets must be
 * changed on the UI thread, so it is meant for Display.syncExec or asyncExec.
 */
package com.pelviza.xctung.ui.analysis;

final class ControlsEnabler implements Runnable {

	private ChannelPanel owner;
	
	private final boolean enabled;
	
	ControlsEnabler(ChannelPanel owner, boolean enabled) {
		this.owner = owner;
		this.enabled = enabled;
	}
	
	@Override
	public final void run() {
		owner.channelLabel.setEnabled(enabled);
		owner.maximumLabel.setEnabled(enabled);
		owner.strengthLabel.setEnabled(enabled);
		owner.currentLabel.setEnabled(enabled);
		owner.minimumLabel.setEnabled(enabled);
		owner.averageLabel.setEnabled(enabled);
	}
}
