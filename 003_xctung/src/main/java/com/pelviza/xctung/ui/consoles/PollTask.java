/*
 * Timer task that, on every tick, posts a runnable to the UI thread. The runnable compares each
 * sampled line state of its ConsoleStatusControl with the state last drawn and swaps the icon only
 * for the lines that changed.
 */
package com.pelviza.xctung.ui.consoles;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import java.util.TimerTask;

class PollTask extends TimerTask {
		
	ConsoleStatusControl owner;
	
	PollTask(ConsoleStatusControl parent) {
		super();
		owner = parent;
	}
	
	@Override
	public void run() {
		// The line images must be updated from the UI thread.
		XctungPlugin.getStandardDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				// Skips the tick while no port is connected, and once the labels are disposed,
				// since SWT rejects setImage on a disposed widget.
				if (owner.serialPort == null || !owner.serialPort.isConnected()) return;
				if (owner.ctsLabel.isDisposed()) return;
				
				// Example: cts true with lastCts false sets the ON image and lastCts to true.
				// Later ticks with cts still true change nothing until the line drops. The other
				// five lines follow the same pattern.
				if (owner.lastCts != owner.cts) {
					owner.lastCts = owner.cts;
					if (owner.cts)
						owner.ctsLabel.setImage(ImagesPalette.CONSOLE_LINE_CTS_ON.getImage());
					else
						owner.ctsLabel.setImage(ImagesPalette.CONSOLE_LINE_CTS_OFF.getImage());
				}
				
				if (owner.lastCd != owner.cd) {
					owner.lastCd = owner.cd;
					if (owner.cd)
						owner.cdLabel.setImage(ImagesPalette.CONSOLE_LINE_CD_ON.getImage());
					else
						owner.cdLabel.setImage(ImagesPalette.CONSOLE_LINE_CD_OFF.getImage());
				}
				
				if (owner.lastDsr != owner.dsr) {
					owner.lastDsr = owner.dsr;
					if (owner.dsr)
						owner.dsrLabel.setImage(ImagesPalette.CONSOLE_LINE_DSR_ON.getImage());
					else
						owner.dsrLabel.setImage(ImagesPalette.CONSOLE_LINE_DSR_OFF.getImage());
				}
				
				if (owner.lastDtr != owner.dtr) {
					owner.lastDtr = owner.dtr;
					if (owner.dtr)
						owner.dtrIcon.setImage(ImagesPalette.CONSOLE_LINE_RADIO_ON.getImage());
					else
						owner.dtrIcon.setImage(ImagesPalette.CONSOLE_LINE_RADIO_OFF.getImage());
				}
				
				if (owner.lastRts != owner.rts) {
					owner.lastRts = owner.rts;
					if (owner.rts)
						owner.rtsIcon.setImage(ImagesPalette.CONSOLE_LINE_RADIO_ON.getImage());
					else
						owner.rtsIcon.setImage(ImagesPalette.CONSOLE_LINE_RADIO_OFF.getImage());
				}
				
				if (owner.lastBreak != owner.breakState) {
					owner.lastBreak = owner.breakState;
					if (owner.breakState)
						owner.breakIcon.setImage(ImagesPalette.CONSOLE_LINE_RADIO_ON.getImage());
					else
						owner.breakIcon.setImage(ImagesPalette.CONSOLE_LINE_RADIO_OFF.getImage());
				}
			}
		});
	}
}
