/*
 * Background sampler that, while owner.running stays true, reads six line states from the owner's
 * serial port into the owner's fields every 100 ms, for PollTask to draw.
 */
package com.pelviza.xctung.ui.consoles;

class RefreshLinesThread extends Thread {

	private ConsoleStatusControl owner;
	
	RefreshLinesThread(ConsoleStatusControl parent) {
		super();
		owner = parent;
	}
	
	@Override
	public void run() {
		owner.running = true;
		while (owner.running) {
			owner.cts = owner.serialPort.isCTS();
			if (!owner.running) break;
			owner.cd = owner.serialPort.isCD();
			owner.dsr = owner.serialPort.isDSR();
			owner.dtr = owner.serialPort.isDTR();
			owner.rts = owner.serialPort.isRTS();
			owner.breakState = owner.serialPort.isBreak();
			try {
				sleep(100);
			} catch (InterruptedException e) {}
		}
	}
}
