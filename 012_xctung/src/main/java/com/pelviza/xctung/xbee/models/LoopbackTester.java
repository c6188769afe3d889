package com.pelviza.xctung.xbee.models;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.models.XBeeTransmitStatus;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.packet.common.ExplicitAddressingPacket;
import com.pelviza.xbee.packet.common.ExplicitRxIndicatorPacket;
import com.pelviza.xbee.packet.common.TransmitStatusPacket;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;

/**
 * This class performs a loopback test in a remote device.
 * 
 *
 */
public class LoopbackTester {
	
	//Class Constants.
	private static final String PARAMETER_AO = "AO";
	private static final String LOOPBACK_DATA = "Use the force, Luke ";
	
	//Constants.
	private static final String ERROR_READ_AO_EXTENDED = "Could not read AO value > ";
	private static final String ERROR_SET_AO = "Could not set AO value.";
	private static final String ERROR_SET_AO_EXTENDED = "Could not set AO value > ";
	private static final String ERROR_RESTORE_AO = "Could not restore AO parameter.";
	private static final String ERROR_MAX_ITERATIONS_FAILED_REACHED = "More than %%FRAME%% frame(s) were lost during the loopback test.";
	private static final String TAG_FRAME = "%%FRAME%%";
	private static final int ENDPOINT_DATA = 0xE8;
	private static final int BROADCAST_RADIUS_MAXIMUM = 0;
	private static final int TRANSMIT_OPTIONS_NONE = 0;
	private static final byte[] PROFILE_DIGI = {(byte)0xC1, 0x05};
	private static final byte[] CLUSTER_LOOPBACK = {0x00, 0x12};
	private static final int LOOPBACK_ITERATIONS = 10;
	private static final int MAX_ITERATIONS_FAILED_ALLOWED = 1;
	private static final int LOOPBACK_TIMEOUT = 2 * 1000;
	//Attributes.
	private String errorMessage;
	private String oldAOValue;	
	
	private XBeeDevice localXBeeDevice;
	private XBeeDevice remoteXBeeDevice;
	
	private boolean loopbackPacketSent;
	private boolean loopbackPacketReceived;
	/**
	 * Starts at 1, wraps back to 1 after 255 and is never reset. A second doLoopbackTest call continues from where the
	 * previous one stopped.
	 */
	private int loopbackFrameID = 1;
	private int numIterations;
	private int maxIterationsFailedAllowed;
	
	private Object loopbackLock = new Object();
	private IOperationProgressListener listener;
	   
    /**
     * Receive listener that handles the loopback packets.
     */
	private XBeePacketReceiveListener LoopbackReceiveListener = new XBeePacketReceiveListener() {

		// Called for every packet the remote device reports while this listener is registered.
		// Only packets tied to the current loopbackFrameID count toward the iteration.
		@Override
		public void packetReceived(XBeePacket xbeePacket) {
			//Received packet is TransmitStatusPacket
			if (xbeePacket instanceof TransmitStatusPacket) {
				TransmitStatusPacket packet = (TransmitStatusPacket) xbeePacket;
				//Check packet frame ID.
				if(packet.getFrameID() != loopbackFrameID) //Ignore it.
					return;
				//Check packet Status.
				if(packet.getDeliveryStatus() != XBeeTransmitStatus.SUCCESS) {
					// A failed delivery wakes the waiting test early. loopbackPacketSent stays
					// false, so the iteration is counted as failed.
					synchronized(loopbackLock) {
                       loopbackLock.notify();
					}
					return;
				}
				// A successful status only sets the flag. It does not notify, so the test keeps
				// waiting for the echoed data or the timeout.
				loopbackPacketSent = true;
				return;
			}
			//Received packet is ExplicitRxIndicatorPacket
			if (xbeePacket instanceof ExplicitRxIndicatorPacket) {
				// Once an echo has been accepted, further explicit packets only wake the waiter
				// again and change no flags.
				if(loopbackPacketReceived) {
					//Only process one loopback packet.
					synchronized(loopbackLock) {
                       loopbackLock.notify();
					}
					return;			
				}
				//Check packet.
				ExplicitRxIndicatorPacket packet = (ExplicitRxIndicatorPacket) xbeePacket;
				byte[] data = packet.getReceivedData();
				if(data == null || data.length < 2) //Ignore it.
					return;
				//Check loopback data.
				String loopbackData = new String(data);
				// Matching on the text plus the frame ID rejects late echoes from earlier
				// iterations. For example, frame 3 expects the constant text ending in "3".
				if(!loopbackData.equals(LOOPBACK_DATA + loopbackFrameID)) { //Ignore it.
					return;
				}
				loopbackPacketReceived = true;
				synchronized(loopbackLock) {
                   loopbackLock.notify();
				}
			}
		}		
	};
	
	/**
	 * Creates a new instance of this class.
	 * @param localXBeeDevice XBee device to do the loopback test from.
	 * @param remoteXBeeDevice XBee device to do the loopback test to.
	 * @param listener listener to get the operation progress.
	 */
	public LoopbackTester(XBeeDevice localXBeeDevice, XBeeDevice remoteXBeeDevice, IOperationProgressListener listener) {		
		// Defaults to 10 iterations with at most 1 failed iteration tolerated.
		this(localXBeeDevice, remoteXBeeDevice, 
				LOOPBACK_ITERATIONS, MAX_ITERATIONS_FAILED_ALLOWED, listener);
	}
	
	/**
	 * Creates a new instance of this class.
	 * @param localXBeeDevice XBee device to do the loopback test from.
	 * @param remoteXBeeDevice XBee device to do the loopback test to.
     * @param iterations Number of iterations to perform in loopack test.
     * @param maxIterationsFailed Max number of iterations allowed to fail in loopack test.
	 * @param listener listener to get the operation progress.
	 */
	public LoopbackTester(XBeeDevice localXBeeDevice, XBeeDevice remoteXBeeDevice, int iterations, int maxIterationsFailed, IOperationProgressListener listener) {
		this.localXBeeDevice = localXBeeDevice;
		this.remoteXBeeDevice = remoteXBeeDevice;
		this.numIterations = iterations;
		this.maxIterationsFailedAllowed = maxIterationsFailed;		
		this.listener = listener;
	}
	
	/**
	 * Saves the AO (Asynchronous outputs) parameter of local XBee module.
	 * 
	 * @return <code>true</code> if the AO parameter has been read, <code>false</code> otherwise.
	 */
	private boolean saveAOParameter() {
		clearErrorMessage();
		try {
			// Kept so that restoreAOParameter can put the original value back after the test.
			oldAOValue = XBeeConfiguration.readParameter(localXBeeDevice, PARAMETER_AO, listener);
		} catch (XBeeException e) {
			errorMessage = ERROR_READ_AO_EXTENDED + e.getMessage();
			return false;
		}
		return true;
	}

	/**
	 * Sets AO (Asynchronous outputs) parameter of local XBee module.
	 * 
	 * @param param value to set the parameter to.
	 * @return <code>true</code> if the AO parameter has been set, <code>false</code> otherwise
	 */
	private boolean setAOParameter(String param) {
		clearErrorMessage();
		try {
			ATCommandStatus status = XBeeConfiguration.setParameter(localXBeeDevice, PARAMETER_AO, param, listener);
			if (status == null || status != ATCommandStatus.OK) {
				// A null status gets the generic message. Any other non-OK status adds its
				// description.
				errorMessage = status == null ? ERROR_SET_AO : ERROR_SET_AO_EXTENDED + status.getDescription();
				return false;
			}
		} catch (XBeeException e) {
			errorMessage = ERROR_SET_AO_EXTENDED + e.getMessage();
			return false;
		}
		return true;
	}
	
	/**
	 * Restores the AO (Asynchronous outputs) parameter of local XBee module.
	 * 
	 * @return <code>true</code> if the AO parameter has been restored, <code>false</code> otherwise.
	 */
	private boolean restoreAOParameter() {
		clearErrorMessage();
		
		// Replaces the detailed message set by setAOParameter with the generic restore error.
		if (!setAOParameter(oldAOValue)) {
			errorMessage = ERROR_RESTORE_AO;
			return false;
		}
		
		return true;
	}
	
	/**
	 * Performs the loopback operation.
	 * @return <code>true</code> if loopback test has been successfully performed.
	 */
	@SuppressWarnings("deprecation")
	public boolean doLoopbackTest() {
		clearErrorMessage();
		
		int failIterations = 0;
		
		// Save AO parameter
		if (!saveAOParameter())			
			return false;
		
		// Set AO parameter
		if (!setAOParameter("1"))
			return false;

		// AO has been switched to 1 at this point. If saving or setting it failed, the method
		// returned without trying to restore it.
		for(int i = 0; i < numIterations; i++) {
			
			boolean iterationFailed = false;
			
			// Prepare parameters to perform the loopback test.
			loopbackPacketSent = false;
			// Reset on every iteration so a previous iteration's result cannot count for this one.
			loopbackPacketReceived = false;
			
			// Prepare remote loopback packet (transmit options 0x40 for Zigbee devices).
			ExplicitAddressingPacket loopbackPacket = 
					new ExplicitAddressingPacket(loopbackFrameID, remoteXBeeDevice.get64bitAddress(),
							remoteXBeeDevice.get16bitAddress(), ENDPOINT_DATA, ENDPOINT_DATA,
							CLUSTER_LOOPBACK, PROFILE_DIGI, BROADCAST_RADIUS_MAXIMUM, remoteXBeeDevice.getXBeeProtocol() == XBeeProtocol.ZIGBEE ? 
									64 : TRANSMIT_OPTIONS_NONE, 
							(LOOPBACK_DATA + loopbackFrameID).getBytes());
			
			// Add packet receive listener.
			localXBeeDevice.addPacketReceiveListener(LoopbackReceiveListener);
			
			// Send loopback remote packet.
			try {    			
				// The listener is already registered, so a status or echo that arrives right after
				// sending is not missed.
				localXBeeDevice.sendXBeePacketAsync(loopbackPacket);

				// Wait for transmit and receive loopback packets before
				// continue the test.
				synchronized (loopbackLock) {
					try {
						// Waits at most 2 s. A failed status or an accepted echo ends the wait
						// early. An interrupt ends it, fails the iteration and keeps the interrupt status.
						loopbackLock.wait(LOOPBACK_TIMEOUT);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						iterationFailed = true;
					}
				}	
			} catch (InvalidModeException e) {
				iterationFailed = true;
			} catch (XBeeException e) {
				iterationFailed = true;
			} finally {
				// Remove loopback receive listener.
				localXBeeDevice.removePacketReceiveListener(LoopbackReceiveListener);					
			}

			//Check test result
			if(!loopbackPacketSent || !loopbackPacketReceived) {
				// Both a successful transmit status and a matching echo are required. A timeout
				// with either one missing is a failure.
				iterationFailed = true;
			}

			//Check iteration result
			if(iterationFailed) {
				failIterations++;
				//Check failed iterations
				if(failIterations > maxIterationsFailedAllowed) {	
					// Stops once failures exceed the allowance. With the default of 1, the second
					// failure ends the loop.
					break; //Stop loopback
				}
			}
		
			// Advanced after failed iterations too, so packets from older frames are ignored. The
			// break above skips this increment.
			loopbackFrameID = loopbackFrameID % 255 + 1;
		}
		
		//Restore AO parameter (an AT command fails while the interrupt status is set, so it is set again after)
		boolean interrupted = Thread.interrupted();
		boolean restored = restoreAOParameter();
		if (interrupted)
			Thread.currentThread().interrupt();
		if (!restored) {
			// AO is restored even when the loop failed. A restore error is reported in place of
			// the loop result.
			return false;
		}
		
		//Check result
		if(failIterations > maxIterationsFailedAllowed) {
			// With an allowance of 1 this reads "More than 1 frame(s) were lost during the
			// loopback test."
			errorMessage = ERROR_MAX_ITERATIONS_FAILED_REACHED.replace(TAG_FRAME, maxIterationsFailedAllowed+"");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Clears the error message string.
	 */
	public void clearErrorMessage() {
		errorMessage = null;
	}

	/**
	 * Retrieves the error message string.
	 * 
	 * @return Error message string.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
}
