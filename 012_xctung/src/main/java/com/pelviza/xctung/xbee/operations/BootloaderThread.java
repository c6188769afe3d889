/*
 * Runs one bootloader-entry attempt on the recoverer's serial port and leaves the result in the
 * recoverer's shared fields: returnCode, errorMessage and, when the one-byte probe succeeds,
 * newSerialPortParameters. It may first start a BreakThread to reset the device, then loops while
 * keepRunning. Each round probes with "M" at the current speed, switches to 115200, sends a
 * carriage return, scans the replies for the "BL >" prompt, and finally returns to 38400. Every
 * exit that sets a code restores the port first, a plain keepRunning stop does not, and the
 * listener is told the action has finished on every exit.
 */
package com.pelviza.xctung.xbee.operations;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.SerialPortInterface;
import com.pelviza.xctung.xbee.models.serial.BaudRate;
import com.pelviza.xctung.xbee.models.serial.FlowControl;

import java.io.IOException;

/**
 * Worker for bootloader mode. It repeats RecoverThread's bootloader probing until it gets a
 * result, the listener cancels, or keepRunning is cleared. RTS is held low throughout. Raw codes:
 * 2 BOOTLOADER_ACTIVE, 4 CANCELED, 5 ERROR.
 */
class BootloaderThread extends Thread {
    private DeviceRecoverer recoverer;

    BootloaderThread(DeviceRecoverer recoverer) {
        this.recoverer = recoverer;
    }

    public void run() {
        // -1 marks the attempt as undecided; only that value lets a round go on to the next one.
        this.recoverer.returnCode = -1;
        this.recoverer.serialPort.setRTS(false);
        // A break reset is tried only when the recoverer supports it and the device is resettable;
        // wasReset is cleared first so a reset from an earlier attempt does not count.
        if (this.recoverer.supportsBreakReset()) {
            if (this.recoverer.isResettable()) {
                this.recoverer.setWasReset(false);
                // Wait until the previous break reset is complete.
                while (this.recoverer.isBreakLineSet())
                    try {
                        // Polls every 20 ms until the earlier break line is released;
                        // interruptions are ignored, so only a cleared line ends the wait.
                        sleep(20L);
                    } catch (InterruptedException e) {
                    }
                this.recoverer.breakThread = new BreakThread(this.recoverer);
                if (!this.recoverer.wasReset()) {
                    // The running flag is raised before start so the loop below skips its own
                    // break and baud changes while the break thread owns the line. If a reset is
                    // already recorded, the thread object is stored but never started.
                    this.recoverer.setResetProcessRunning(true);
                    this.recoverer.breakThread.start();
                }
            }
        }
        while (this.recoverer.keepRunning) {
            // The break is driven here for 750 ms only when no break thread runs and no reset has
            // happened.
            if ((!this.recoverer.isResetProcessRunning()) && (!this.recoverer.wasReset())) {
                // DTR is asserted on every interface except JAVAFTD2XX.
                if (XBee.getDefaultInterface() != SerialPortInterface.JAVAFTD2XX)
                    this.recoverer.serialPort.setDTR(true);
                this.recoverer.serialPort.setRTS(false);
                this.recoverer.serialPort.setBreak(true);
                try {
                    Thread.sleep(750L);
                } catch (InterruptedException e) {
                }
                this.recoverer.serialPort.setBreak(false);
            }
            int bytesRead = 0;
            byte[] rawData = new byte[256];
            try {
                this.recoverer.serialPort.writeData("M".getBytes());
                // One-byte read. 0x55 ('U') or 0x11 in reply to "M" counts as a bootloader answer.
                bytesRead = this.recoverer.serialPort.readData(rawData, 1);
                if (!this.recoverer.isResetProcessRunning()) {
                    this.recoverer.serialPort.setRTS(false);
                    this.recoverer.serialPort.setBreak(true);
                }
            } catch (IOException e) {
                this.recoverer.errorMessage = e.getMessage();
                this.recoverer.restorePort();
                this.recoverer.returnCode = 5;
                break;
            }
            
            // Example: a first byte of 0x55 or 0x11 ends the attempt with code 2 and sets the
            // reconnect values; any other byte, or none, falls through to the prompt check at
            // 115200.
            if ((bytesRead > 0) && (rawData[0] == (byte) 0x55 || (rawData[0] == 0x11))) {
                this.recoverer.completeBreakReset();
                // The caller reconnects with these values through getNewSerialPortParameters.
                this.recoverer.newSerialPortParameters.baudrate = BaudRate.BD_38400.getValue();
                this.recoverer.newSerialPortParameters.flowControl = FlowControl.HARDWARE.getValue();
                this.recoverer.restorePort();
                this.recoverer.returnCode = 2;
                break;
            }
            byte[] response = new byte[256];
            if (!this.recoverer.isResetProcessRunning())
                try {
                    // Only when no break thread runs does the round switch to 115200; otherwise
                    // the current speed is kept.
                    this.recoverer.setBaudRate(BaudRate.BD_115200.getValue());
                } catch (XBeeException e) {
                    this.recoverer.errorMessage = e.getMessage();
                    this.recoverer.restorePort();
                    this.recoverer.returnCode = 5;
                    break;
                }
            try {
                if (!this.recoverer.isResetProcessRunning())
                    this.recoverer.serialPort.setBreak(false);
                this.recoverer.serialPort.writeData(DeviceRecoverer.carriageReturn);
                bytesRead = this.recoverer.serialPort.readDataBlocking(response);
                if (!this.recoverer.isResetProcessRunning()) {
                    this.recoverer.serialPort.setRTS(false);
                    this.recoverer.serialPort.setBreak(true);
                }
            } catch (IOException e) {
                this.recoverer.errorMessage = e.getMessage();
                this.recoverer.restorePort();
                this.recoverer.returnCode = 5;
                break;
            }
            // During a break reset, any answer ends the reset and two CRs are sent at 115200. A
            // break in the inner loop leaves only that loop, and code 5 then ends the outer loop
            // right after it.
            if ((bytesRead > 0) && (this.recoverer.isResetProcessRunning())) {
                this.recoverer.completeBreakReset();
                int k;
                try {
                    this.recoverer.setBaudRate(BaudRate.BD_115200.getValue());
                } catch (XBeeException e) {
                    this.recoverer.errorMessage = e.getMessage();
                    this.recoverer.restorePort();
                    this.recoverer.returnCode = 5;
                    break;
                }
                // Both exchanges purge stale input first, so the prompt scan below works on the
                // second reply only.
                for (k = 0; k < 2; k++) {
                    this.recoverer.serialPort.purge();
                    try {
                        this.recoverer.serialPort.writeData(DeviceRecoverer.carriageReturn);
                        bytesRead = this.recoverer.serialPort.readDataBlocking(response);
                    } catch (IOException e) {
                        this.recoverer.errorMessage = e.getMessage();
                        this.recoverer.restorePort();
                        this.recoverer.returnCode = 5;
                        break;
                    }
                }
                if (this.recoverer.returnCode == 5)
                    break;
            }
            String stringResponse = "";
            // Skip the zero bytes of the response.
            while (bytesRead > 0) {
                int k;
                // Text builds up across reads, so a prompt split over two reads still matches: B,
                // 0, L followed by space, > yields "BL >".
                for (k = 0; k < bytesRead; k++)
                    if (response[k] != 0)
                        stringResponse = stringResponse + new String(new byte[] { response[k] });
                if (stringResponse.contains("BL >")) {
                    this.recoverer.serialPort.purge();
                    this.recoverer.restorePort();
                    this.recoverer.returnCode = 2;
                    // This break leaves only the read loop; returnCode 2 then sends the outer loop
                    // to its final else branch.
                    break;
                }
                response = new byte[256];
                try {
                    // Reading goes on until a blocking read returns no bytes, which ends the scan
                    // with no result for this round.
                    bytesRead = this.recoverer.serialPort.readDataBlocking(response);
                } catch (IOException e) {
                    this.recoverer.errorMessage = e.getMessage();
                    this.recoverer.restorePort();
                    this.recoverer.returnCode = 5;
                    break;
                }
            }
            // -1 means still undecided: go back to 38400 and check for cancel before the next
            // round. Any other value ends the loop.
            if (this.recoverer.returnCode == -1) {
                if (!this.recoverer.isResetProcessRunning()) {
                    try {
                        // The port returns to 38400 before the next round's "M" probe.
                        this.recoverer.setBaudRate(BaudRate.BD_38400.getValue());
                    } catch (XBeeException e) {
                        this.recoverer.errorMessage = e.getMessage();
                        this.recoverer.restorePort();
                        this.recoverer.returnCode = 5;
                        break;
                    }
                }
                // Cancel is polled once per undecided round, after the speed reset, so a cancel
                // takes effect only at the end of a round.
                if ((this.recoverer.listener != null) && (this.recoverer.listener.isCanceled())) {
                    this.recoverer.restorePort();
                    this.recoverer.returnCode = 4;
                    break;
                }
            } else {
                break;
            }
        }
        // Called on every exit, whatever returnCode holds, including -1 when keepRunning was
        // cleared.
        if (this.recoverer.listener != null)
            this.recoverer.listener.finishAction();
    }
}
