package com.pelviza.xbee.packet;

import java.io.ByteArrayOutputStream;
import java.net.Inet6Address;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.TLV;
import com.pelviza.xbee.utils.HexUtils;

/**
 * An API frame with a known layout: frame type, frame ID (for the types
 * that have one) and the fields of the type.
 */
public abstract class XBeeAPIPacket extends XBeePacket {

	// Constants.
	/** Frame ID of the packets whose type has none. */
	public static final int NO_FRAME_ID = -1;

	// Variables.
	private final int apiIDValue;
	private final int frameID;

	/**
	 * Class constructor for a frame type without frame ID.
	 *
	 * @param apiIDValue Frame type value.
	 */
	protected XBeeAPIPacket(int apiIDValue) {
		this(apiIDValue, NO_FRAME_ID);
	}

	/**
	 * Class constructor for a known frame type without frame ID.
	 *
	 * @param apiID Frame type.
	 */
	protected XBeeAPIPacket(XBeeAPIType apiID) {
		this(apiID.getValue(), NO_FRAME_ID);
	}

	/**
	 * Class constructor for a frame type with frame ID.
	 *
	 * @param apiID Frame type.
	 * @param frameID Frame ID (0-255), {@code NO_FRAME_ID} if the type has
	 *                none.
	 */
	protected XBeeAPIPacket(XBeeAPIType apiID, int frameID) {
		this(apiID.getValue(), frameID);
	}

	private XBeeAPIPacket(int apiIDValue, int frameID) {
		this.apiIDValue = apiIDValue;
		this.frameID = frameID == NO_FRAME_ID ? NO_FRAME_ID : frameID & 0xFF;
	}

	/**
	 * Returns the frame type.
	 *
	 * @return The frame type, {@code null} if its value is not a known type.
	 */
	public XBeeAPIType getAPIID() {
		return XBeeAPIType.get(apiIDValue);
	}

	/**
	 * Returns the frame type value.
	 *
	 * @return The first byte of the frame data.
	 */
	public int getAPIIDValue() {
		return apiIDValue;
	}

	/**
	 * Returns the frame ID that matches a request with its answer.
	 *
	 * @return The frame ID, {@code NO_FRAME_ID} if the type has none.
	 */
	public int getFrameID() {
		return frameID;
	}

	/**
	 * Returns the fields after the frame type and frame ID.
	 *
	 * @return The field bytes.
	 */
	protected abstract byte[] getAPIData();

	/**
	 * Returns the fields after the frame type and frame ID, in order, as
	 * name and displayed value.
	 *
	 * @return The ordered fields.
	 */
	protected abstract LinkedHashMap<String, String> getAPIDataParameters();

	@Override
	public byte[] getPacketData() {
		return bytes(apiIDValue, frameID == NO_FRAME_ID ? null : frameID, getAPIData());
	}

	@Override
	protected LinkedHashMap<String, String> getPacketParameters() {
		LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();
		XBeeAPIType type = getAPIID();
		parameters.put("Frame type", HexUtils.integerToHexString(apiIDValue, 1)
				+ (type == null ? "" : " (" + type.getName() + ")"));
		if (frameID != NO_FRAME_ID)
			parameters.put("Frame ID", number(frameID, 1));
		parameters.putAll(getAPIDataParameters());
		return parameters;
	}

	/**
	 * Joins the given fields into bytes: an {@code Integer} gives one byte, a
	 * {@code byte[]} its bytes, a {@code String} its ASCII bytes and
	 * {@code null} nothing.
	 *
	 * @param fields Fields to join.
	 *
	 * @return The joined bytes.
	 */
	protected static byte[] bytes(Object... fields) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object field : fields) {
			if (field instanceof Integer)
				out.write((Integer) field);
			else if (field instanceof byte[])
				out.writeBytes((byte[]) field);
			else if (field instanceof String)
				out.writeBytes(((String) field).getBytes(StandardCharsets.ISO_8859_1));
		}
		return out.toByteArray();
	}

	/**
	 * Returns the given value as 2 big endian bytes.
	 *
	 * @param value Value to convert.
	 *
	 * @return The 2 bytes.
	 */
	protected static byte[] twoBytes(int value) {
		return new byte[] {(byte) (value >> 8), (byte) value};
	}

	/**
	 * Builds an ordered parameter listing from name and value pairs.
	 *
	 * @param namesAndValues Names followed by their values.
	 *
	 * @return The ordered parameters.
	 */
	protected static LinkedHashMap<String, String> parameters(String... namesAndValues) {
		LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < namesAndValues.length; i += 2)
			parameters.put(namesAndValues[i], namesAndValues[i + 1]);
		return parameters;
	}

	/**
	 * Returns the given bytes as displayed in the parameters: hexadecimal
	 * bytes separated by spaces.
	 *
	 * @param value Bytes to display.
	 *
	 * @return The displayed value.
	 */
	protected static String hex(byte[] value) {
		return HexUtils.prettyHexString(HexUtils.byteArrayToHexString(value));
	}

	/**
	 * Returns the given number as displayed in the parameters: its bytes in
	 * hexadecimal and its decimal value.
	 *
	 * @param value Number to display.
	 * @param size Number of bytes of the field.
	 *
	 * @return The displayed value.
	 */
	protected static String number(int value, int size) {
		return HexUtils.prettyHexString(HexUtils.integerToHexString(value, size)) + " (" + value + ")";
	}

	/**
	 * Returns the given coded value as displayed in the parameters: its byte
	 * in hexadecimal and its meaning.
	 *
	 * @param value Coded value.
	 * @param description Meaning of the value.
	 *
	 * @return The displayed value.
	 */
	protected static String described(int value, String description) {
		return HexUtils.integerToHexString(value, 1) + " (" + description + ")";
	}

	/**
	 * Returns the given text as displayed in the parameters: its bytes in
	 * hexadecimal and the text.
	 *
	 * @param value Text to display.
	 *
	 * @return The displayed value.
	 */
	protected static String text(String value) {
		return hex(bytes(value)) + " (" + value + ")";
	}

	/**
	 * Reads the given number of bytes.
	 *
	 * @param data Fields being read.
	 * @param length Number of bytes to read.
	 *
	 * @return The bytes read.
	 */
	protected static byte[] read(ByteBuffer data, int length) {
		byte[] value = new byte[length];
		data.get(value);
		return value;
	}

	/**
	 * Reads the remaining bytes.
	 *
	 * @param data Fields being read.
	 *
	 * @return The bytes read.
	 */
	protected static byte[] readRest(ByteBuffer data) {
		return read(data, data.remaining());
	}

	/**
	 * Reads one unsigned byte.
	 *
	 * @param data Fields being read.
	 *
	 * @return The value (0-255).
	 */
	protected static int readByte(ByteBuffer data) {
		return data.get() & 0xFF;
	}

	/**
	 * Reads a 2-byte big endian unsigned value.
	 *
	 * @param data Fields being read.
	 *
	 * @return The value (0-65535).
	 */
	protected static int readShort(ByteBuffer data) {
		return data.getShort() & 0xFFFF;
	}

	/**
	 * Reads an ASCII text of the given length.
	 *
	 * @param data Fields being read.
	 * @param length Number of bytes of the text.
	 *
	 * @return The text.
	 */
	protected static String readString(ByteBuffer data, int length) {
		return new String(read(data, length), StandardCharsets.ISO_8859_1);
	}

	/**
	 * Returns the given coded value read from a frame, refusing the frame if
	 * the code is not known.
	 *
	 * @param value Value of the code, {@code null} if the code is not known.
	 * @param field Name of the field.
	 *
	 * @return The value.
	 *
	 * @throws XBeeException with code {@code INVALID_PACKET} if the value is
	 *                       {@code null}.
	 */
	protected static <T> T known(T value, String field) {
		if (value == null)
			throw new XBeeException(XBeeException.INVALID_PACKET, "Unknown " + field + " value.");
		return value;
	}

	/**
	 * Reads a 16-byte IPv6 address.
	 *
	 * @param data Fields being read.
	 *
	 * @return The address.
	 */
	protected static Inet6Address readIPv6Address(ByteBuffer data) {
		try {
			return Inet6Address.getByAddress(null, read(data, 16), -1);
		} catch (UnknownHostException e) {
			// Never thrown for 16 bytes.
			throw new XBeeException(XBeeException.INVALID_PACKET, "Invalid IPv6 address.", e);
		}
	}

	/**
	 * Reads CoAP options: a 1-byte length followed by that many bytes of
	 * options (type, length, value).
	 *
	 * @param data Fields being read.
	 *
	 * @return The options.
	 */
	protected static List<TLV> readOptions(ByteBuffer data) {
		ByteBuffer options = ByteBuffer.wrap(read(data, readByte(data)));
		List<TLV> list = new ArrayList<TLV>();
		while (options.hasRemaining())
			list.add(new TLV(readByte(options), read(options, readByte(options))));
		return list;
	}

	/**
	 * Returns the bytes of the given CoAP options.
	 *
	 * @param options Options.
	 *
	 * @return The joined bytes of the options.
	 */
	protected static byte[] optionsBytes(List<TLV> options) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (TLV option : options)
			out.writeBytes(option.toByteArray());
		return out.toByteArray();
	}
}
