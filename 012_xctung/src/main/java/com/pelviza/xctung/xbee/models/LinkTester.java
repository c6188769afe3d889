package com.pelviza.xctung.xbee.models;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.packet.common.ExplicitAddressingPacket;
import com.pelviza.xbee.packet.common.ExplicitRxIndicatorPacket;
import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;

/**
 * This class tests the link between an updater device and a target device by 
 * requesting a loopback test through a source (local XBee) device.
 */
public class LinkTester {

	// Private static final fields.
	private static final String PARAMETER_AO = "AO";

	private static final String ERROR_SOURCE_NULL = "Source device cannot be null.";
	private static final String ERROR_UPDATER_NULL = "Updater device cannot be null.";
	private static final String ERROR_TARGET_NULL = "Target device cannot be null.";
	private static final String ERROR_READ_AO_EXTENDED = "Could not read AO value > ";
	private static final String ERROR_SET_AO_EXTENDED = "Could not set AO value > ";
	private static final String ERROR_RESTORE_AO = "Could not restore AO parameter.";
	private static final String ERROR_EXECUTE_LINK = "There was an error executing the link " +
			"test > ";
	private static final String ERROR_MAX_ITERATIONS_FAILED_REACHED = "More than %s frame(s) " +
			"were lost during the loopback test.";
	
	private static final int ENDPOINT = 0xE6;
	private static final int BROADCAST_RADIUS_MAXIMUM = 0x00;
	private static final int TRANSMIT_OPTIONS_NONE    = 0x00;
	private static final byte[] CLUSTER_LINK  = new byte[] {0x00, 0x14};
	private static final byte[] PROFILE_DIGI  = new byte[] {(byte)0xC1, 0x05};
	/**
	 * 10 loops of 16 bytes each. More than 1 lost loop fails the test: 8 returned loops give 2
	 * lost and an error.
	 */
	private static final int LINK_TEST_LOOPS = 10;
	private static final int LINK_TEST_BYTES = 16;
	private static final int MAX_ITERATIONS_FAILED_ALLOWED = 1;
	private static final int LINK_TEST_TIMEOUT = 2000;
	/**
	 * Length of the only response frame the listener accepts.
	 */
	private static final int LINK_TEST_PAYLOAD_LENGTH = 21;
	
	// Private fields.
	private String errorMessage;
	/**
	 * Holds the AO value read by saveAOParameter until restoreAOParameter writes it back.
	 */
	private String oldAOValue;
	private boolean linkTestSuccess = false;
	private int loopsFailed = 0;
	private Object linkLock = new Object();
	private XBeeDevice sourceDevice;
	private XBeeDevice updaterDevice;
	private XBeeDevice targetDevice;
	private IOperationProgressListener listener;
	
	/**
	 * Constructor.
	 * 
	 * @param sourceDevice The sourceDevice device.
	 * @param updaterDevice The updaterDevice device.
	 * @param targetDevice The targetDevice device.
	 * @param listener The callback listener for progress information.
	 * 
	 * @throws NullPointerException if {@code sourceDevice == null} or 
	 * 		   if {@code updaterDevice == null} or
	 *         if {@code targetDevice == null}
	 */
	public LinkTester(XBeeDevice sourceDevice, XBeeDevice updaterDevice, XBeeDevice targetDevice, IOperationProgressListener listener) {
		if (sourceDevice == null)
			throw new NullPointerException(ERROR_SOURCE_NULL);
		if (updaterDevice == null)
			throw new NullPointerException(ERROR_UPDATER_NULL);
		if (targetDevice == null)
			throw new NullPointerException(ERROR_TARGET_NULL);
		this.sourceDevice = sourceDevice;
		this.updaterDevice = updaterDevice;
		this.targetDevice = targetDevice;
		this.listener = listener;
	}
	
	/**
	 * Retrieve and saves the current {@code LinkTester#PARAMETER_AO} value.
	 *
	 * @return {@code true} if AO value retrieved correctly, {@code false} 
	 * 		   otherwise.
	 */
	private boolean saveAOParameter() {
		clearErrorMessage();
		
		try {
			oldAOValue = XBeeConfiguration.readParameter(sourceDevice, PARAMETER_AO, listener);
		} catch (XBeeException e) {
			errorMessage = LinkTester.ERROR_READ_AO_EXTENDED + e.getMessage();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Sets a new value for the {@code LinkTester#PARAMETER_AO} parameter.
	 *
	 * @param value The new value for the AO parameter.
	 * @return {@code true} if AO parameter value modified, {@code false} otherwise.
	 */
	private boolean setAOParameter(String value) {
		clearErrorMessage();
		
		try {
			ATCommandStatus status = XBeeConfiguration.setParameter(sourceDevice, PARAMETER_AO, value, listener);
			// A non-OK status fails the same way as an exception.
			if (status != ATCommandStatus.OK) {
				errorMessage = LinkTester.ERROR_SET_AO_EXTENDED + status.getDescription();
				return false;
			}
		} catch (XBeeException e) {
			errorMessage = LinkTester.ERROR_SET_AO_EXTENDED + e.getMessage();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Restore the old saved {@code LinkTester#PARAMETER_AO} value.
	 *
	 * @return {@code true} if AO value restored correctly, {@code false} 
	 * 		   otherwise.
	 */
	private boolean restoreAOParameter() {
		clearErrorMessage();
		
		// The specific text from setAOParameter is replaced by the generic restore message.
		if (!setAOParameter(oldAOValue)) {
			errorMessage = LinkTester.ERROR_RESTORE_AO;
			return false;
		}
		
		return true;
	}
	
	/**
	 * Performs the link test.
	 *
	 * @return {@code true} if the test was successful, {@code false} otherwise.
	 */
	public boolean doLinkTest() {
		clearErrorMessage();
		
		String errorExecution = "";
		// Reset so results from an earlier run cannot carry over into this one.
		loopsFailed = 0;
		linkTestSuccess = false;
		
		// Save old AO value.
		if (!saveAOParameter())
			return false;
		
		// Configure needed value for link test (AO=1).
		if (!setAOParameter("1"))
			return false;

		// Create payload.
		byte[] payload = new byte[LINK_TEST_PAYLOAD_LENGTH-9];
		// The request is 12 bytes (21 - 9): the 8-byte target address, then the bytes per loop and
		// the loop count as 2-byte fields.
		byte[] byteArrayBytes = ByteUtils.shortToByteArray((short)LINK_TEST_BYTES);
		byte[] byteArrayLoops = ByteUtils.shortToByteArray((short)LINK_TEST_LOOPS);
		System.arraycopy(targetDevice.get64bitAddress().getValue(), 0, payload, 0, 8); // Target MAC.
		System.arraycopy(byteArrayBytes, 0, payload, 8, 2); // Bytes.
		System.arraycopy(byteArrayLoops, 0, payload, 10, 2); // Loops
		
		ExplicitAddressingPacket packet = new ExplicitAddressingPacket(1, 
				updaterDevice.get64bitAddress(), updaterDevice.get16bitAddress(), 
					ENDPOINT, ENDPOINT, CLUSTER_LINK, PROFILE_DIGI, 
					BROADCAST_RADIUS_MAXIMUM, TRANSMIT_OPTIONS_NONE, payload);
		// The listener handles only ExplicitRxIndicatorPacket frames, which the source module
		// emits once AO is 1. It is registered before the send so a fast answer is not missed.
		sourceDevice.addPacketReceiveListener(linkTestReceiveListener);
		try {
			sourceDevice.sendXBeePacketAsync(packet);
			synchronized (linkLock) {
				try {
					// On timeout, linkTestSuccess stays false and errorExecution stays empty, so
					// the message is only the prefix.
					linkLock.wait(LINK_TEST_TIMEOUT);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		} catch (InvalidModeException e) {
			linkTestSuccess = false;
			errorExecution = e.getMessage();
		} catch (XBeeException e) {
			linkTestSuccess = false;
			errorExecution = e.getMessage();
		} finally {
			// The listener is removed before AO is restored. AO is restored whether or not the
			// test succeeded, and a restore failure is reported in place of the test result.
			sourceDevice.removePacketReceiveListener(linkTestReceiveListener);
		}
		
		// Restore old AO value (an AT command fails while the interrupt status is set, so it is set again after).
		boolean interrupted = Thread.interrupted();
		boolean restored = restoreAOParameter();
		if (interrupted)
			Thread.currentThread().interrupt();
		if (!restored)
			return false;
		
		// Check for errors.
		if (!linkTestSuccess) {
			errorMessage = LinkTester.ERROR_EXECUTE_LINK + errorExecution;
			return false;
		}
		
		if (loopsFailed > MAX_ITERATIONS_FAILED_ALLOWED) {
			// The message states the allowed count, giving "More than 1 frame(s) were lost...".
			errorMessage = String.format(ERROR_MAX_ITERATIONS_FAILED_REACHED, 
					MAX_ITERATIONS_FAILED_ALLOWED);
			return false;
		}
		
		return true;
	}
	
	/**
	 * {@code XBeePacketReceiveListener} used to receive link test data.
	 */
	public XBeePacketReceiveListener linkTestReceiveListener = new XBeePacketReceiveListener() {
		@Override
		public void packetReceived(XBeePacket receivedPacket) {
			if (receivedPacket instanceof ExplicitRxIndicatorPacket) {
				byte[] payload = ((ExplicitRxIndicatorPacket)receivedPacket).getReceivedData();
				// Check that payload has the app specified length.
				if (payload.length != LINK_TEST_PAYLOAD_LENGTH)
					return;
				
				// Byte 16 (21 - 5) is the test status. Only a zero marks the test as successful.
				linkTestSuccess = payload[LINK_TEST_PAYLOAD_LENGTH-5] == 0;
				byte[] loops = new byte[2];
				loops[0] = payload[LINK_TEST_PAYLOAD_LENGTH-9];
				loops[1] = payload[LINK_TEST_PAYLOAD_LENGTH-8];
				// Bytes 12-13 (21 - 9 and 21 - 8) count the loops that came back. A count of 9
				// means 1 of the 10 loops was lost, which is still allowed.
				loopsFailed = LINK_TEST_LOOPS - ByteUtils.byteArrayToInt(loops);
				
				synchronized (linkLock) {
					linkLock.notify();
				}
			}
		}
	};
	
	/**
	 * Empties error message.
	 */
	public void clearErrorMessage() {
		errorMessage = null;
	}
	
	/**
	 * Returns the error message from the last executed operation.
	 * 
	 * @return The last operation error message.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
}
