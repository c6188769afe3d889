package com.pelviza.xctung.xbee.models.xbee3;

import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xctung.firmware.exceptions.ParsingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * This class represents the ZigBee Cluster Library (ZCL) command frame for
 * the command 'Upgrade End Response' in the ZigBee Over-The-Air Upgrade
 * cluster.
 */
public class UpgradeEndRespZCL extends ZigBeeDeviceObject {

	// Constants.
	private static final int PAYLOAD_SIZE = 19;
	private static final String INVALID_PAYLOAD = "Provided payload does not correspond to an 'Upgrade End Response'.";
	
	// Variables.
	private int currentTime;
	/**
	 * Like currentTime, this is unsigned 32-bit on the wire, so values above 0x7FFFFFFF are held
	 * as negative ints.
	 */
	private int upgradeTime;
	
	/**
	 * Creates a new {@code UpgradeEndRespZCL} object with the given 
	 * parameters.
	 * 
	 * @param frameId Identifier of the frame.
	 * @param manufacturerId File manufacturer identifier.
	 * @param imageType File image type identifier.
	 * @param fileVersion New firmware version.
	 * @param currentTime Current time (Coordinated Universal Time).
	 * @param upgradeTime Upgrade time (Coordinated Universal Time).
	 */
	public UpgradeEndRespZCL(int frameId, short manufacturerId, short imageType, int fileVersion, int currentTime, int upgradeTime) {
		// The frame identifier is payload[1]; parsePayload masks it to 0-255, so 0xFE gives 254
		// rather than -2.
		super(frameId);
		// Field order and sizes here mirror the wire layout written by getSpecificByteArray.
		this.manufacturerId = manufacturerId;						// 2 bytes.
		this.imageType = imageType;									// 2 bytes.
		this.fwFileVersion = fileVersion;							// 4 bytes.
		this.currentTime = currentTime;								// 4 bytes.
		this.upgradeTime = upgradeTime; 							// 4 bytes.
	}
	
	/**
	 * Parses the given payload and creates the corresponding
	 * {@link UpgradeEndRespZCL} object.
	 * 
	 * @param payload Payload of the command frame.
	 * 
	 * @return Parsed {@code UpgradeEndRespZCL} object.
	 * 
	 * @throws ParsingException if the provided payload does not correspond to
	 *         'Upgrade End Response' (length or information is wrong).
	 */
	public static UpgradeEndRespZCL parsePayload(byte[] payload) throws ParsingException {
		// Check payload: size, frame control and command identifier.
		if (payload.length != PAYLOAD_SIZE || payload[0] != 0x09 || payload[2] != 0x07)
			throw new ParsingException(INVALID_PAYLOAD);
		
		// Create and return the frame.
		return new UpgradeEndRespZCL(payload[1] & 0xFF, // Frame identifier.
				ByteUtils.byteArrayToShort(ByteUtils.swapByteArray(Arrays.copyOfRange(payload, 3, 5))), // Manufacturer identifier.
				ByteUtils.byteArrayToShort(ByteUtils.swapByteArray(Arrays.copyOfRange(payload, 5, 7))), // Image type.
				ByteUtils.byteArrayToInt(ByteUtils.swapByteArray(Arrays.copyOfRange(payload, 7, 11))), // File version.
				ByteUtils.byteArrayToInt(ByteUtils.swapByteArray(Arrays.copyOfRange(payload, 11, 15))), // Current time.
				ByteUtils.byteArrayToInt(ByteUtils.swapByteArray(Arrays.copyOfRange(payload, 15, 19))) // Upgrade time.
				);
	}
	
	/**
	 * Returns the current time (in coordinated Universal Time) in seconds.
	 * 
	 * @return The current time in seconds.
	 */
	public int getCurrentTime() {
		return currentTime;
	}

	/**
	 * Sets the current time (in coordinated Universal Time) in seconds.
	 * 
	 * @param currentTime The current time in seconds.
	 */
	public void setCurrentTime(int currentTime) {
		this.currentTime = currentTime;
	}

	/**
	 * Returns the upgrade time (in coordinated Universal Time) in seconds.
	 * 
	 * @return The upgrade time in seconds.
	 */
	public int getUpgradeTime() {
		return upgradeTime;
	}

	/**
	 * Sets the upgrade time (in coordinated Universal Time) in seconds.
	 * 
	 * @param upgradeTime The upgrade time in seconds.
	 */
	public void setUpgradeTime(int upgradeTime) {
		this.upgradeTime = upgradeTime;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.models.xbee3.ZigBeeDeviceObject#getFrameControl()
	 */
	@Override
	public int getFrameControl() {
		// 0b00001001: Cluster specific command frame and the command is received from the server to the client.
		return 0x09;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.models.xbee3.ZigBeeDeviceObject#getCommandID()
	 */
	@Override
	public int getCommandID() {
		// Must match the command identifier that parsePayload checks at payload[2].
		return 0x07;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.models.xbee3.ZigBeeDeviceObject#getSpecificByteArray()
	 */
	@Override
	public byte[] getSpecificByteArray() {
		// Builds the 16 bytes that follow the 3-byte ZCL header, in the same order parsePayload
		// reads offsets 3 to 18; 3 + 16 gives the PAYLOAD_SIZE of 19.
		ByteArrayOutputStream res = new ByteArrayOutputStream();
		// Each field is reversed from ByteUtils' big-endian order to little-endian, so a
		// manufacturerId of 0x101E goes out as 1E 10.
		try {
			// Add Manufacturer ID (2 bytes).
			res.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(manufacturerId)));
			
			// Add Image type (2 bytes).
			res.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(imageType)));
			
			// Add File version (4 bytes).
			res.write(ByteUtils.swapByteArray(ByteUtils.intToByteArray(fwFileVersion)));
			
			// Add Current time (4 bytes)
			res.write(ByteUtils.swapByteArray(ByteUtils.intToByteArray(currentTime)));
			
			// Add Upgrade time (4 bytes)
			res.write(ByteUtils.swapByteArray(ByteUtils.intToByteArray(upgradeTime)));
			
			
		} catch (IOException e) {
			// ByteArrayOutputStream writes only to memory; this branch exists because
			// OutputStream.write declares IOException.
			e.printStackTrace();
		}
		// Always 16 bytes, and never includes the frame control, frame identifier or command
		// identifier.
		return res.toByteArray();
	}
}
