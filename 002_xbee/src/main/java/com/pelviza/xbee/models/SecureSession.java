package com.pelviza.xbee.models;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.listeners.ISecureSessionListener;
import com.pelviza.xbee.listeners.XBeeSecurePasswordListener;
import com.pelviza.xbee.packet.XBeePacket;

/**
 * Secure session of a local device with a remote device: it is opened with
 * the password of the remote device (asked to the secure session listener of
 * the library) through a secure session control frame.
 */
public class SecureSession {

	// Constants.
	private static final int FRAME_SECURE_SESSION_CONTROL = 0x2E;
	private static final int FRAME_SECURE_SESSION_RESPONSE = 0xAE;
	private static final int OPTION_LOGIN = 0x00;
	private static final int SESSION_TIMEOUT = 0x0000;

	// Variables.
	private final XBeeDevice localDevice;
	private final XBee64BitAddress remoteAddress;
	private volatile boolean active;

	/**
	 * Class constructor. Instantiates a new {@code SecureSession}.
	 *
	 * @param localDevice Local device.
	 * @param remoteAddress 64-bit address of the remote device.
	 */
	public SecureSession(XBeeDevice localDevice, XBee64BitAddress remoteAddress) {
		this.localDevice = localDevice;
		this.remoteAddress = remoteAddress;
	}

	/**
	 * Opens the secure session, asking the password of the remote device.
	 *
	 * @return {@code true} if the session is open.
	 */
	public boolean openSecureSession() {
		ISecureSessionListener listener = XBee.getSecureSessionListener();
		XBeeSecurePasswordListener passwordListener = XBee.getSecurePasswordListener();
		String password = null;
		if (listener != null)
			password = listener.getPassword(remoteAddress, "Enter the password of the remote device " + remoteAddress + ":");
		else if (passwordListener != null)
			password = passwordListener.getNewPassword(localDevice.getDefaultTimeout());
		if (password == null)
			return false;
		int id = localDevice.getNextFrameID();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(FRAME_SECURE_SESSION_CONTROL);
		data.write(id);
		data.writeBytes(remoteAddress.getValue());
		data.write(OPTION_LOGIN);
		data.write(SESSION_TIMEOUT >> 8);
		data.write(SESSION_TIMEOUT);
		data.writeBytes(password.getBytes(StandardCharsets.UTF_8));
		try {
			XBeePacket answer = localDevice.sendXBeePacket(XBeePacket.generateAPIPacket(data.toByteArray(), XBeeMode.API));
			byte[] answerData = answer.getPacketData();
			active = (answerData[0] & 0xFF) == FRAME_SECURE_SESSION_RESPONSE && answerData[answerData.length - 1] == 0;
		} catch (XBeeException | com.pelviza.xbee.exceptions.InvalidModeException e) {
			if (listener != null)
				listener.secureSessionError(e.getMessage());
			return false;
		}
		if (listener != null) {
			if (active)
				listener.secureSessionStarted("Secure session with " + remoteAddress + " started.");
			else
				listener.secureSessionError("Could not start a secure session with " + remoteAddress + ".");
		}
		return active;
	}

	/**
	 * Returns whether the session is open.
	 *
	 * @return {@code true} if it is open.
	 */
	public boolean isActive() {
		return active;
	}
}
