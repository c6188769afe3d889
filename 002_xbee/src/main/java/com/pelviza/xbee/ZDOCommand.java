package com.pelviza.xbee;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBee16BitAddress;

/**
 * A ZigBee Device Object (ZDO) request sent to a ZigBee device: explicit
 * addressing frames to endpoint 0 of profile 0, whose answers come in pages.
 * The request runs in its own thread.
 */
public abstract class ZDOCommand {

	// Constants.
	private static final int ZDO_ENDPOINT = 0x00;
	private static final int ZDO_PROFILE = 0x0000;
	private static final int ANSWER_CLUSTER = 0x8000;

	// Variables.
	protected final ZigBeeDevice device;
	protected final int timeout;
	private final int clusterID;
	private volatile boolean running;
	private volatile boolean stopped;
	private int sequence;

	/**
	 * Class constructor.
	 *
	 * @param device Device the request is sent to.
	 * @param clusterID Cluster of the request.
	 * @param timeout Timeout in milliseconds.
	 */
	protected ZDOCommand(ZigBeeDevice device, int clusterID, int timeout) {
		this.device = device;
		this.clusterID = clusterID;
		this.timeout = timeout;
	}

	/**
	 * Returns whether the request is running.
	 *
	 * @return {@code true} if it is running.
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * Stops the request.
	 */
	public void stop() {
		stopped = true;
	}

	/**
	 * Returns whether the request has been stopped.
	 *
	 * @return {@code true} if it has been stopped.
	 */
	protected boolean isStopped() {
		return stopped;
	}

	/**
	 * Starts the request in its own thread.
	 *
	 * @throws InvalidModeException if the local device is not in API mode.
	 */
	protected void start() throws InvalidModeException {
		XBeeDevice local = device.isRemote() ? device.getLocalDevice() : device;
		if (!local.isConnected())
			throw new XBeeException(XBeeException.INTERFACE_NOT_OPEN,
					XBeeException.getTypeString(XBeeException.INTERFACE_NOT_OPEN) + " > The local device is not connected.");
		if (!local.getMode().isApi())
			throw new InvalidModeException("The operating mode of the device must be API or API escaped.");
		running = true;
		stopped = false;
		Thread thread = new Thread(() -> {
			try {
				run();
			} finally {
				running = false;
			}
		}, getClass().getSimpleName());
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Runs the request and reports to its listener.
	 */
	protected abstract void run();

	/**
	 * Sends the request for the page starting at the given index and waits
	 * for its answer.
	 *
	 * @param startIndex Index of the first entry.
	 *
	 * @return The answer payload (sequence, status, total entries, start
	 *         index, count, entries).
	 *
	 * @throws XBeeException if the answer does not arrive in time or
	 *                       reports an error.
	 */
	protected byte[] requestPage(int startIndex) {
		XBeeDevice local = device.isRemote() ? device.getLocalDevice() : device;
		int seq = ++sequence & 0xFF;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(XBeeDevice.FRAME_EXPLICIT_ADDRESSING);
		data.write(local.getNextFrameID());
		data.writeBytes(device.get64bitAddress().getValue());
		XBee16BitAddress address16 = device.get16bitAddress();
		data.writeBytes(address16 != null ? address16.getValue() : XBee16BitAddress.BroadcastAddress().getValue());
		data.write(ZDO_ENDPOINT);
		data.write(ZDO_ENDPOINT);
		data.write(clusterID >> 8);
		data.write(clusterID);
		data.write(ZDO_PROFILE >> 8);
		data.write(ZDO_PROFILE);
		data.write(0);
		data.write(0);
		data.write(seq);
		data.write(startIndex);
		int answerCluster = clusterID | ANSWER_CLUSTER;
		byte[] answer = local.request(data.toByteArray(), frame -> (frame[0] & 0xFF) == XBeeDevice.FRAME_EXPLICIT_RX
				&& frame.length > 19 && ((frame[13] & 0xFF) << 8 | (frame[14] & 0xFF)) == answerCluster
				&& (frame[18] & 0xFF) == seq, timeout);
		if (answer == null)
			throw new XBeeException(XBeeException.TIMEOUT, XBeeException.getTypeString(XBeeException.TIMEOUT)
					+ " > " + device + " did not answer the ZDO request.");
		byte[] payload = Arrays.copyOfRange(answer, 18, answer.length);
		if (payload[1] != 0)
			throw new XBeeException(XBeeException.GENERIC_ERROR, "ZDO request failed with status " + (payload[1] & 0xFF) + ".");
		return payload;
	}
}
