package com.pelviza.xbee.packet;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;

import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.packet.cellular.CellularFWUpdatePacket;
import com.pelviza.xbee.packet.cellular.CellularFWUpdateResponsePacket;
import com.pelviza.xbee.packet.common.ATCommandPacket;
import com.pelviza.xbee.packet.common.ATCommandQueuePacket;
import com.pelviza.xbee.packet.common.ATCommandResponsePacket;
import com.pelviza.xbee.packet.common.ExplicitAddressingPacket;
import com.pelviza.xbee.packet.common.ExplicitRxIndicatorPacket;
import com.pelviza.xbee.packet.common.ModemStatusPacket;
import com.pelviza.xbee.packet.common.NodeIdentificationIndicatorPacket;
import com.pelviza.xbee.packet.common.ReceivePacket;
import com.pelviza.xbee.packet.common.RemoteATCommandPacket;
import com.pelviza.xbee.packet.common.RemoteATCommandResponsePacket;
import com.pelviza.xbee.packet.common.SecuredRemoteATCommandPacket;
import com.pelviza.xbee.packet.common.TransmitPacket;
import com.pelviza.xbee.packet.common.TransmitStatusPacket;
import com.pelviza.xbee.packet.devicecloud.DeviceRequestPacket;
import com.pelviza.xbee.packet.devicecloud.SendDataRequestPacket;
import com.pelviza.xbee.packet.digimesh.RouteInformationPacket;
import com.pelviza.xbee.packet.dual.MetaFrameRxPacket;
import com.pelviza.xbee.packet.dual.MetaFrameTxPacket;
import com.pelviza.xbee.packet.raw.RX16Packet;
import com.pelviza.xbee.packet.raw.RX64IOPacket;
import com.pelviza.xbee.packet.raw.RX64Packet;
import com.pelviza.xbee.packet.raw.TX16Packet;
import com.pelviza.xbee.packet.raw.TX64Packet;
import com.pelviza.xbee.packet.raw.TXStatusPacket;
import com.pelviza.xbee.packet.security.SecureSessionControlPacket;
import com.pelviza.xbee.packet.security.SecureSessionResponsePacket;
import com.pelviza.xbee.packet.thread.CoAPPassthruRxRequestPacket;
import com.pelviza.xbee.packet.thread.CoAPPassthruRxResponsePacket;
import com.pelviza.xbee.packet.thread.CoAPPassthruTxRequestPacket;
import com.pelviza.xbee.packet.thread.CoAPPassthruTxResponsePacket;
import com.pelviza.xbee.packet.thread.CoAPTxRequestPacket;
import com.pelviza.xbee.packet.thread.TxIPv6Packet;
import com.pelviza.xbee.packet.wifi.WiFiIODataSampleRxIndicatorPacket;
import com.pelviza.xbee.packet.zigbee.ZigBeeCreateSourceRoutePacket;
import com.pelviza.xbee.packet.zigbee.ZigBeeDeviceAuthenticatedIndictorPacket;
import com.pelviza.xbee.packet.zigbee.ZigBeeIODataSampleRxIndicatorPacket;
import com.pelviza.xbee.packet.zigbee.ZigBeeJoinNotificationStatusPacket;
import com.pelviza.xbee.packet.zigbee.ZigBeeManyToOneRouteRequestIndicatorPacket;
import com.pelviza.xbee.packet.zigbee.ZigBeeOverTheAirFirmwareUpdateStatusPacket;
import com.pelviza.xbee.packet.zigbee.ZigBeeRegisterJoiningDevicePacket;
import com.pelviza.xbee.packet.zigbee.ZigBeeRouteRecordIndicatorPacket;
import com.pelviza.xbee.packet.zigbee.ZigBeeSensorReadIndicatorPacket;
import com.pelviza.xbee.utils.HexUtils;

/**
 * An API frame: start delimiter (0x7E), 2-byte big endian length, the frame
 * data and a checksum (0xFF minus the low byte of the sum of the frame data).
 * In escaped mode every byte after the delimiter that is 0x7E, 0x7D, 0x11 or
 * 0x13 is sent as 0x7D followed by the byte XOR 0x20.
 */
public abstract class XBeePacket {

	// Constants.
	/** Start delimiter of every API frame. */
	public static final int START_DELIMITER = 0x7E;

	private static final int ESCAPE = 0x7D;
	private static final int XON = 0x11;
	private static final int XOFF = 0x13;
	private static final int ESCAPE_XOR = 0x20;

	/**
	 * Returns the frame data: the frame type byte followed by its fields.
	 *
	 * @return The frame data.
	 */
	public abstract byte[] getPacketData();

	/**
	 * Returns the frame fields after the delimiter and the length, in order,
	 * as name and displayed value.
	 *
	 * @return The frame fields, checksum excluded.
	 */
	protected abstract LinkedHashMap<String, String> getPacketParameters();

	/**
	 * Returns the length of the frame data.
	 *
	 * @return The value of the length field.
	 */
	public int getPacketLength() {
		return getPacketData().length;
	}

	/**
	 * Returns the checksum of the frame.
	 *
	 * @return The checksum: 0xFF minus the low byte of the frame data sum.
	 */
	public int getChecksum() {
		return checksum(getPacketData());
	}

	/**
	 * Returns the whole frame, not escaped.
	 *
	 * @return The frame bytes, from the delimiter to the checksum.
	 */
	public byte[] generateByteArray() {
		byte[] data = getPacketData();
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(START_DELIMITER);
		frame.write(data.length >> 8);
		frame.write(data.length);
		frame.writeBytes(data);
		frame.write(checksum(data));
		return frame.toByteArray();
	}

	/**
	 * Returns the whole frame with its special bytes escaped (API escaped
	 * mode).
	 *
	 * @return The escaped frame bytes.
	 */
	public byte[] generateByteArrayEscaped() {
		byte[] frame = generateByteArray();
		ByteArrayOutputStream escaped = new ByteArrayOutputStream();
		escaped.write(frame[0]);
		for (int i = 1; i < frame.length; i++) {
			int b = frame[i] & 0xFF;
			if (b == START_DELIMITER || b == ESCAPE || b == XON || b == XOFF) {
				escaped.write(ESCAPE);
				b ^= ESCAPE_XOR;
			}
			escaped.write(b);
		}
		return escaped.toByteArray();
	}

	/**
	 * Returns the fields of the whole frame in order, as name and displayed
	 * value.
	 *
	 * @return The ordered frame fields.
	 */
	public LinkedHashMap<String, String> getParameters() {
		LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();
		parameters.put("Start delimiter", HexUtils.integerToHexString(START_DELIMITER, 1));
		parameters.put("Length", HexUtils.prettyHexString(HexUtils.integerToHexString(getPacketLength(), 2))
				+ " (" + getPacketLength() + ")");
		parameters.putAll(getPacketParameters());
		parameters.put("Checksum", HexUtils.integerToHexString(getChecksum(), 1));
		return parameters;
	}

	/**
	 * Returns the frame (not escaped) as an hexadecimal string.
	 *
	 * @return The hexadecimal string of the frame.
	 */
	@Override
	public String toString() {
		return HexUtils.byteArrayToHexString(generateByteArray());
	}

	/**
	 * Parses a whole frame given as hexadecimal text (spaces are allowed).
	 *
	 * @param packet Hexadecimal text of the frame.
	 * @param mode Operating mode: {@code API_ESCAPE} if the frame is escaped.
	 *
	 * @return The parsed packet.
	 *
	 * @throws XBeeException with code {@code INVALID_PACKET} if the frame is
	 *                       not valid.
	 */
	public static XBeePacket parsePacket(String packet, XBeeMode mode) {
		String hex = packet == null ? "" : packet.replaceAll("\\s", "");
		if (hex.length() % 2 != 0 || !HexUtils.isHexString(hex))
			throw invalid("The frame is not a sequence of hexadecimal bytes.");
		return parsePacket(HexUtils.hexStringToByteArray(hex), mode);
	}

	/**
	 * Parses a whole frame, from its start delimiter to its checksum.
	 *
	 * @param packet Frame bytes.
	 * @param mode Operating mode: {@code API_ESCAPE} if the frame is escaped.
	 *
	 * @return The parsed packet.
	 *
	 * @throws XBeeException with code {@code INVALID_PACKET} if the frame is
	 *                       not valid.
	 */
	public static XBeePacket parsePacket(byte[] packet, XBeeMode mode) {
		if (packet == null || packet.length == 0 || (packet[0] & 0xFF) != START_DELIMITER)
			throw invalid("The frame does not start with 0x7E.");
		byte[] content = Arrays.copyOfRange(packet, 1, packet.length);
		if (mode == XBeeMode.API_ESCAPE)
			content = unescape(content);
		if (content.length < 4)
			throw invalid("The frame is too short.");
		int length = ((content[0] & 0xFF) << 8) | (content[1] & 0xFF);
		if (length != content.length - 3)
			throw invalid(String.format("The length field (%d) does not match the frame data length (%d).",
					length, content.length - 3));
		byte[] frameData = Arrays.copyOfRange(content, 2, content.length - 1);
		int checksum = content[content.length - 1] & 0xFF;
		if (checksum != checksum(frameData))
			throw invalid(String.format("Invalid checksum 0x%02X (expected 0x%02X).", checksum, checksum(frameData)));
		return generateAPIPacket(frameData, mode);
	}

	/**
	 * Creates the packet of the given frame data (frame type byte and
	 * fields, without delimiter, length or checksum).
	 *
	 * @param frameData Frame data.
	 * @param mode Operating mode the packet will be sent in.
	 *
	 * @return The packet, an {@code UnknownXBeePacket} for frame types
	 *         without fields known here.
	 *
	 * @throws XBeeException with code {@code INVALID_PACKET} if the fields do
	 *                       not fit the frame type.
	 */
	public static XBeePacket generateAPIPacket(byte[] frameData, XBeeMode mode) {
		if (frameData == null || frameData.length == 0)
			throw invalid("The frame data is empty.");
		int value = frameData[0] & 0xFF;
		XBeeAPIType type = XBeeAPIType.get(value);
		ByteBuffer data = ByteBuffer.wrap(frameData, 1, frameData.length - 1);
		XBeePacket packet;
		try {
			packet = createPacket(type, data);
		} catch (BufferUnderflowException e) {
			throw invalid("The frame data is too short for a " + type.getName() + " frame.");
		}
		if (packet == null)
			packet = new UnknownXBeePacket(value, Arrays.copyOfRange(frameData, 1, frameData.length));
		else if (data.hasRemaining())
			throw invalid("The frame data is too long for a " + type.getName() + " frame.");
		return packet;
	}

	/**
	 * Returns the packet of the given type read from the given fields.
	 *
	 * @param type Frame type, may be {@code null}.
	 * @param data Fields after the frame type.
	 *
	 * @return The packet, {@code null} if the type has no packet class.
	 */
	private static XBeePacket createPacket(XBeeAPIType type, ByteBuffer data) {
		if (type == null)
			return null;
		switch (type) {
		case TX_64: return TX64Packet.createPacket(data);
		case TX_16: return TX16Packet.createPacket(data);
		case AT_COMMAND: return ATCommandPacket.createPacket(data);
		case AT_COMMAND_QUEUE: return ATCommandQueuePacket.createPacket(data);
		case TRANSMIT_REQUEST: return TransmitPacket.createPacket(data);
		case EXPLICIT_ADDRESSING_COMMAND_FRAME: return ExplicitAddressingPacket.createPacket(data);
		case REMOTE_AT_COMMAND_REQUEST: return RemoteATCommandPacket.createPacket(data);
		case SECURED_REMOTE_AT_COMMAND_REQUEST: return SecuredRemoteATCommandPacket.createPacket(data);
		case TX_IPV6: return TxIPv6Packet.createPacket(data);
		case COAP_TX_REQUEST: return CoAPTxRequestPacket.createPacket(data);
		case COAP_PASSTHRU_TX_REQUEST: return CoAPPassthruTxRequestPacket.createPacket(data);
		case COAP_PASSTHRU_TX_RESPONSE: return CoAPPassthruTxResponsePacket.createPacket(data);
		case CREATE_SOURCE_ROUTE: return ZigBeeCreateSourceRoutePacket.createPacket(data);
		case ZIGBEE_REGISTER_JOINING_DEVICE: return ZigBeeRegisterJoiningDevicePacket.createPacket(data);
		case SEND_DATA_REQUEST: return SendDataRequestPacket.createPacket(data);
		case CELLULAR_FW_UPDATE: return CellularFWUpdatePacket.createPacket(data);
		case SECURE_SESSION_CONTROL: return SecureSessionControlPacket.createPacket(data);
		case META_FRAME_TX: return MetaFrameTxPacket.createPacket(data);
		case RX_64: return RX64Packet.createPacket(data);
		case RX_16: return RX16Packet.createPacket(data);
		case RX_IO_64: return RX64IOPacket.createPacket(data);
		case AT_COMMAND_RESPONSE: return ATCommandResponsePacket.createPacket(data);
		case TX_STATUS: return TXStatusPacket.createPacket(data);
		case MODEM_STATUS: return ModemStatusPacket.createPacket(data);
		case TRANSMIT_STATUS: return TransmitStatusPacket.createPacket(data);
		case DIGIMESH_ROUTE_INFORMATION: return RouteInformationPacket.createPacket(data);
		case WIFI_IO_DATA_SAMPLE_RX_INDICATOR: return WiFiIODataSampleRxIndicatorPacket.createPacket(data);
		case RECEIVE_PACKET: return ReceivePacket.createPacket(data);
		case EXPLICIT_RX_INDICATOR: return ExplicitRxIndicatorPacket.createPacket(data);
		case ZIGBEE_IO_DATA_SAMPLE_RX_INDICATOR: return ZigBeeIODataSampleRxIndicatorPacket.createPacket(data);
		case XBEE_SENSOR_READ_INDICATOR: return ZigBeeSensorReadIndicatorPacket.createPacket(data);
		case NODE_IDENTIFICATION_INDICATOR: return NodeIdentificationIndicatorPacket.createPacket(data);
		case REMOTE_COMMAND_RESPONSE: return RemoteATCommandResponsePacket.createPacket(data);
		case COAP_PASSTHRU_RX_REQUEST: return CoAPPassthruRxRequestPacket.createPacket(data);
		case COAP_PASSTHRU_RX_RESPONSE: return CoAPPassthruRxResponsePacket.createPacket(data);
		case OVER_THE_AIR_FIRMWARE_UPDATE_STATUS: return ZigBeeOverTheAirFirmwareUpdateStatusPacket.createPacket(data);
		case ROUTE_RECORD_INDICATOR: return ZigBeeRouteRecordIndicatorPacket.createPacket(data);
		case ZIGBEE_DEVICE_AUTHENTICATED_INDICATOR: return ZigBeeDeviceAuthenticatedIndictorPacket.createPacket(data);
		case MANY_TO_ONE_ROUTE_REQUEST_INDICATOR: return ZigBeeManyToOneRouteRequestIndicatorPacket.createPacket(data);
		case ZIGBEE_JOIN_NOTIFICATION_STATUS: return ZigBeeJoinNotificationStatusPacket.createPacket(data);
		case CELLULAR_FW_UPDATE_RESPONSE: return CellularFWUpdateResponsePacket.createPacket(data);
		case SECURE_SESSION_RESPONSE: return SecureSessionResponsePacket.createPacket(data);
		case META_FRAME_RX: return MetaFrameRxPacket.createPacket(data);
		case DEVICE_REQUEST: return DeviceRequestPacket.createPacket(data);
		default: return null;
		}
	}

	/**
	 * Returns the given frame content with its escaped bytes restored.
	 *
	 * @param content Frame content after the start delimiter.
	 *
	 * @return The unescaped content.
	 */
	private static byte[] unescape(byte[] content) {
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		for (int i = 0; i < content.length; i++) {
			if ((content[i] & 0xFF) != ESCAPE)
				plain.write(content[i]);
			else if (++i < content.length)
				plain.write(content[i] ^ ESCAPE_XOR);
			else
				throw invalid("The frame ends with an escape byte.");
		}
		return plain.toByteArray();
	}

	/**
	 * Returns the checksum of the given frame data.
	 *
	 * @param frameData Frame data.
	 *
	 * @return 0xFF minus the low byte of the sum of the frame data.
	 */
	private static int checksum(byte[] frameData) {
		int sum = 0;
		for (byte b : frameData)
			sum += b & 0xFF;
		return 0xFF - (sum & 0xFF);
	}

	/**
	 * Returns the exception for an invalid frame.
	 *
	 * @param message Error message.
	 *
	 * @return The exception with code {@code INVALID_PACKET}.
	 */
	private static XBeeException invalid(String message) {
		return new XBeeException(XBeeException.INVALID_PACKET, message);
	}
}
