/*
 * Runs the recovery loop of a DeviceRecoverer on its own thread, working only through the
 * recoverer's fields and methods. It reads from the serial port until a first byte listed in
 * baudRateByCode arrives, stores the matching baud rate and a return code, and otherwise keeps
 * pulsing a break signal. A read error gives code 5 and a cancel gives code 4. Afterwards it wakes
 * a waiter on waitLock if the device was reset and tells the listener the action has ended.
 */
package com.pelviza.xctung.xbee.operations;

import java.io.IOException;

/**
 * Thread used to perform the reset process of a {@link DeviceRecoverer}.
 */
class ResetReplyThread extends Thread {

	private DeviceRecoverer recoverer;

	private ResetReplyThread(DeviceRecoverer recoverer) {
		this.recoverer = recoverer;
	}

	// Constructor reachable from the enclosing recoverer; the extra argument is only a marker.
	ResetReplyThread(DeviceRecoverer recoverer, byte marker) {
		this(recoverer);
	}

	@Override
	public void run() {
		// -1 remains the result if keepRunning turns false before any reply arrives.
		recoverer.returnCode = -1;
		recoverer.serialPort.purge();

		if (recoverer.supportsBreakReset())
			recoverer.startBreakReset();
		
		while (recoverer.keepRunning) {
			boolean resetFrameReceived = false;
			// Only the first byte of each read is examined.
			byte[] readData = new byte[24];
			int readBytes = 0;
			try {
				readBytes = recoverer.serialPort.readDataBlocking(readData);
			} catch (IOException e) {
				recoverer.errorMessage = e.getMessage();
				recoverer.returnCode = 5;
				recoverer.restorePort();
				break;
			}
			if (readBytes > 0) {
				if (DeviceRecoverer.baudRateByCode.containsKey(readData[0])) {
					recoverer.newSerialPortParameters.baudrate = DeviceRecoverer.baudRateByCode.get(readData[0]);
					recoverer.serialPort.purge();
					// Bytes 79, -2 and -8 give return code 0; any other known code gives 1.
					if (readData[0] == 79 
							|| readData[0] == -2
							|| readData[0] == -8)
						recoverer.returnCode = 0;
					else
						recoverer.returnCode = 1;
					resetFrameReceived = true;
					recoverer.restorePort();
				} else if (recoverer.wasReset()) {
					recoverer.setWasReset(false);
				}	
				
				if (resetFrameReceived) {
					recoverer.completeBreakReset();
					break;
				}
			}

			// With no reset process running and no reset flagged, the break is held for 500 ms and
			// then released.
			if (!recoverer.isResetProcessRunning() && !recoverer.wasReset()) {
				recoverer.serialPort.purge();
				recoverer.serialPort.setBreak(true);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// Do nothing
				}
				recoverer.serialPort.setBreak(false);
			}

			if (recoverer.listener != null && recoverer.listener.isCanceled()) {
				recoverer.restorePort();
				recoverer.returnCode = 4;
				break;
			}
		}

		// Waking the waiter and restoring the default configuration both happen while holding
		// waitLock.
		if (recoverer.wasReset()) {
			synchronized (recoverer.waitLock) {
				recoverer.waitLock.notify();
				recoverer.restoreDefaultConfiguration(true);
			}
		}

		if (recoverer.listener != null)
			recoverer.listener.finishAction();
	}
}
