/*
 * Sends a timed break on the recoverer's port on its own thread, flagging the break line
 * meanwhile.
 */
package com.pelviza.xctung.xbee.operations;

class BreakThread extends Thread {
    private DeviceRecoverer recoverer;

    BreakThread(DeviceRecoverer recoverer) {
        this.recoverer = recoverer;
    }

    public void run() {
        this.recoverer.setBreakLine(true);
        this.recoverer.serialPort.sendBreak(this.recoverer.resetTimeout);
        this.recoverer.setBreakLine(false);
        // The flag may already be false if completeBreakReset ended the reset first.
        if (this.recoverer.isResetProcessRunning())
            this.recoverer.setResetProcessRunning(false);
    }
}
