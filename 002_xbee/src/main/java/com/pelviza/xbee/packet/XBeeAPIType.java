package com.pelviza.xbee.packet;

/**
 * Frame types (API IDs) of the API frames: the first byte of the frame
 * data.
 */
public enum XBeeAPIType {

	TX_64(0x00, "TX (Transmit) Request 64-bit address"),
	TX_16(0x01, "TX (Transmit) Request 16-bit address"),
	AT_COMMAND(0x08, "AT Command"),
	AT_COMMAND_QUEUE(0x09, "AT Command Queue"),
	TRANSMIT_REQUEST(0x10, "Transmit Request"),
	EXPLICIT_ADDRESSING_COMMAND_FRAME(0x11, "Explicit Addressing Command Frame"),
	REMOTE_AT_COMMAND_REQUEST(0x17, "Remote AT Command Request"),
	SECURED_REMOTE_AT_COMMAND_REQUEST(0x18, "Secure Remote AT Command Request"),
	TX_IPV6(0x1A, "TX Request IPv6"),
	COAP_TX_REQUEST(0x1C, "CoAP TX Request"),
	COAP_PASSTHRU_TX_REQUEST(0x1D, "CoAP Passthru TX Request"),
	COAP_PASSTHRU_TX_RESPONSE(0x1E, "CoAP Passthru TX Response"),
	TX_IPV4(0x20, "TX Request IPv4"),
	CREATE_SOURCE_ROUTE(0x21, "Create Source Route"),
	ZIGBEE_REGISTER_JOINING_DEVICE(0x24, "Register Joining Device"),
	SEND_DATA_REQUEST(0x28, "Send Data Request"),
	DEVICE_RESPONSE(0x2A, "Device Response"),
	CELLULAR_FW_UPDATE(0x2B, "Cellular Firmware Update"),
	USER_DATA_RELAY(0x2D, "User Data Relay"),
	SECURE_SESSION_CONTROL(0x2E, "Secure Session Control"),
	META_FRAME_TX(0x2F, "Meta Frame TX"),
	RX_64(0x80, "RX (Receive) Packet 64-bit Address"),
	RX_16(0x81, "RX (Receive) Packet 16-bit Address"),
	RX_IO_64(0x82, "IO Data Sample RX 64-bit Address Indicator"),
	RX_IO_16(0x83, "IO Data Sample RX 16-bit Address Indicator"),
	AT_COMMAND_RESPONSE(0x88, "AT Command Response"),
	TX_STATUS(0x89, "TX (Transmit) Status"),
	MODEM_STATUS(0x8A, "Modem Status"),
	TRANSMIT_STATUS(0x8B, "Transmit Status"),
	DIGIMESH_ROUTE_INFORMATION(0x8D, "Route Information Packet"),
	WIFI_IO_DATA_SAMPLE_RX_INDICATOR(0x8F, "IO Data Sample RX Indicator (Wi-Fi)"),
	RECEIVE_PACKET(0x90, "Receive Packet"),
	EXPLICIT_RX_INDICATOR(0x91, "Explicit RX Indicator"),
	ZIGBEE_IO_DATA_SAMPLE_RX_INDICATOR(0x92, "IO Data Sample RX Indicator"),
	XBEE_SENSOR_READ_INDICATOR(0x94, "Sensor Read Indicator"),
	NODE_IDENTIFICATION_INDICATOR(0x95, "Node Identification Indicator"),
	REMOTE_COMMAND_RESPONSE(0x97, "Remote Command Response"),
	RX_IPV6(0x9A, "RX IPv6 Indicator"),
	COAP_RX_RESPONSE(0x9C, "CoAP RX Response"),
	COAP_PASSTHRU_RX_REQUEST(0x9D, "CoAP Passthru RX Request"),
	COAP_PASSTHRU_RX_RESPONSE(0x9E, "CoAP Passthru RX Response"),
	OVER_THE_AIR_FIRMWARE_UPDATE_STATUS(0xA0, "Over-the-Air Firmware Update Status"),
	ROUTE_RECORD_INDICATOR(0xA1, "Route Record Indicator"),
	ZIGBEE_DEVICE_AUTHENTICATED_INDICATOR(0xA2, "Device Authenticated Indicator"),
	MANY_TO_ONE_ROUTE_REQUEST_INDICATOR(0xA3, "Many-to-One Route Request Indicator"),
	ZIGBEE_REGISTER_JOINING_DEVICE_STATUS(0xA4, "Register Joining Device Status"),
	ZIGBEE_JOIN_NOTIFICATION_STATUS(0xA5, "Join Notification Status"),
	CELLULAR_FW_UPDATE_RESPONSE(0xAB, "Cellular Firmware Update Response"),
	USER_DATA_RELAY_OUTPUT(0xAD, "User Data Relay Output"),
	SECURE_SESSION_RESPONSE(0xAE, "Secure Session Response"),
	META_FRAME_RX(0xAF, "Meta Frame RX"),
	RX_IPV4(0xB0, "RX IPv4"),
	SEND_DATA_RESPONSE(0xB8, "Send Data Response"),
	DEVICE_REQUEST(0xB9, "Device Request"),
	DEVICE_RESPONSE_STATUS(0xBA, "Device Response Status"),
	FRAME_ERROR(0xFE, "Frame Error"),
	INVALID(-1, "Invalid frame");

	// Variables.
	private final int value;
	private final String name;

	XBeeAPIType(int value, String name) {
		this.value = value;
		this.name = name;
	}

	/**
	 * Returns the frame type value (the first byte of the frame data).
	 *
	 * @return The frame type value, -1 for {@code INVALID}.
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Returns the name of the frame type.
	 *
	 * @return The frame type name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the frame type with the given value.
	 *
	 * @param value Frame type value.
	 *
	 * @return The frame type, {@code null} if the value is not a known type.
	 */
	public static XBeeAPIType get(int value) {
		for (XBeeAPIType type : values())
			if (type.value == value)
				return type;
		return null;
	}

	@Override
	public String toString() {
		return name;
	}
}
