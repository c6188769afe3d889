/*
 * Drives the recoverer into bypass mode from a background thread. When break reset is supported
 * and the device is resettable, it first waits for any earlier break to end, then starts a
 * BreakThread that holds the line for the reset timeout. It then switches the port to 9600 baud
 * and repeatedly pulses break and calls detectBypass until a return code is set or the listener
 * cancels, then tells the listener the action finished.
 */
package com.pelviza.xctung.xbee.operations;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.models.SerialPortInterface;

class BypassThread extends Thread {
    private DeviceRecoverer recoverer;

    BypassThread(DeviceRecoverer recoverer) {
        this.recoverer = recoverer;
    }

    public void run() {
        if (this.recoverer.supportsBreakReset()) {
            if (this.recoverer.isResettable()) {
                this.recoverer.setWasReset(false);
                // Wait until the previous break reset is complete.
                while (this.recoverer.isBreakLineSet())
                    try {
                        sleep(20L);
                    } catch (InterruptedException e) {
                    }
                this.recoverer.breakThread = new BreakThread(this.recoverer);
                if (!this.recoverer.wasReset()) {
                    this.recoverer.setResetProcessRunning(true);
                    this.recoverer.breakThread.start();
                }
            }
        }
        this.recoverer.switchTo9600();
        while (this.recoverer.keepRunning) {
            // A manual break pulse is skipped while a BreakThread holds the line or once a reset
            // was seen.
            if ((!this.recoverer.isResetProcessRunning()) && (!this.recoverer.wasReset())) {
                if (XBee.getDefaultInterface() != SerialPortInterface.JAVAFTD2XX)
                    this.recoverer.serialPort.setDTR(true);
                this.recoverer.serialPort.setRTS(false);
                this.recoverer.serialPort.setBreak(true);
                try {
                    Thread.sleep(600L);
                } catch (InterruptedException e) {
                }
                this.recoverer.serialPort.setBreak(false);
            }
            this.recoverer.detectBypass();
            // detectBypass leaves -1 while undecided and restores the port before setting any
            // other code.
            if (this.recoverer.returnCode != -1)
                break;
            if ((this.recoverer.listener != null) && (this.recoverer.listener.isCanceled())) {
                this.recoverer.restorePort();
                this.recoverer.returnCode = 4;
                break;
            }
        }
        if (this.recoverer.listener != null)
            this.recoverer.listener.finishAction();
    }
}
