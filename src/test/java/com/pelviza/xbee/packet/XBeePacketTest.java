/*
 * Builds API frames of many types, turns each into plain and escaped bytes, parses those back, and
 * expects the same class, parameters and plain bytes. It also feeds the parser broken or
 * mismatched frames and expects XBeeException.INVALID_PACKET each time. A valid frame of a type
 * without its own class comes back as an UnknownXBeePacket that keeps its bytes.
 */
package com.pelviza.xbee.packet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.Inet6Address;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.HTTPMethodEnum;
import com.pelviza.xbee.models.NetworkProtocol;
import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.packet.cellular.CellularFWUpdatePacket;
import com.pelviza.xbee.packet.common.ATCommandPacket;
import com.pelviza.xbee.packet.common.ATCommandQueuePacket;
import com.pelviza.xbee.packet.common.ATCommandResponsePacket;
import com.pelviza.xbee.packet.common.ExplicitAddressingPacket;
import com.pelviza.xbee.packet.common.ModemStatusPacket;
import com.pelviza.xbee.packet.common.TransmitPacket;
import com.pelviza.xbee.packet.raw.TX16Packet;
import com.pelviza.xbee.packet.raw.TX64Packet;
import com.pelviza.xbee.packet.thread.CoAPTxRequestPacket;
import com.pelviza.xbee.packet.thread.TxIPv6Packet;
import com.pelviza.xbee.utils.HexUtils;

/**
 * API frames the program builds, sent as bytes and read back (plain and
 * escaped), and frames the API console and frames tools must refuse.
 */
class XBeePacketTest {

	private static final XBee64BitAddress DEST64 = new XBee64BitAddress("0013A2004105B17E");
	private static final XBee16BitAddress DEST16 = new XBee16BitAddress("7D11");
	/**
	 * 0x7E, 0x7D, 0x11 and 0x13 are the bytes that API escape mode must escape, so DATA, DEST16
	 * and some frame IDs below force escaping in the escaped round trip.
	 */
	private static final byte[] DATA = {0x7E, 0x7D, 0x11, 0x13, 'h', 'i'};

	@Test
	void generatedFramesReadBackWithTheSameFields() throws Exception {
		Inet6Address ip = (Inet6Address) InetAddress.getByName("fd00::7e:1");
		XBeeAPIPacket[] packets = {
				new ExplicitAddressingPacket(1, DEST64, DEST16, 0xE8, 0xE8, new byte[] {0, 0x12},
						new byte[] {(byte) 0xC1, 0x05}, 0, 16, DATA),
				new TransmitPacket(0x7E, DEST64, DEST16, 0, 0, DATA),
				new TX16Packet(3, DEST16, 0, DATA),
				new TX64Packet(4, DEST64, 0, DATA),
				new TxIPv6Packet(5, ip, 0x2616, 0x2617, NetworkProtocol.UDP, DATA),
				new CoAPTxRequestPacket(6, ip, 0, HTTPMethodEnum.PUT, "XB/TX", DATA),
				new CellularFWUpdatePacket(9, 0, 1, DATA),
				new ATCommandPacket(0x11, "NI", DATA),
				new ATCommandQueuePacket(7, "ID", new byte[0]),
				new ATCommandResponsePacket(8, "SH", 0, new byte[] {0x00, 0x13, (byte) 0xA2, 0x00}),
				new ModemStatusPacket(0x06)};
		for (XBeeAPIPacket packet : packets) {
			// parsePacket takes the plain frame as bytes here and the escaped frame as hex text on
			// the next line, so both of its inputs are covered.
			XBeePacket plain = XBeePacket.parsePacket(packet.generateByteArray(), XBeeMode.API);
			XBeePacket escaped = XBeePacket.parsePacket(
					HexUtils.byteArrayToHexString(packet.generateByteArrayEscaped()), XBeeMode.API_ESCAPE);
			for (XBeePacket read : new XBeePacket[] {plain, escaped}) {
				assertEquals(packet.getClass(), read.getClass());
				assertEquals(packet.getParameters(), read.getParameters());
				// Rebuilding from the parsed packet has to give the original plain bytes, so
				// fields that the parameter map leaves out are checked as well.
				assertArrayEquals(packet.generateByteArray(), read.generateByteArray());
			}
		}
	}

	@Test
	void badFramesAreRefusedAsInvalidPackets() {
		byte[] frame = new TX64Packet(4, DEST64, 0, DATA).generateByteArray();
		byte[] badChecksum = frame.clone();
		// The last byte of a frame is its checksum, so one more makes the sum wrong while the
		// length still fits.
		badChecksum[frame.length - 1]++;
		byte[] badLength = frame.clone();
		// Index 2 is the low byte of the length field; lowering it makes the stated length one
		// byte shorter than the frame's content.
		badLength[2]--;
		String[] refused = {
				HexUtils.byteArrayToHexString(badChecksum),
				HexUtils.byteArrayToHexString(badLength),
				// A Transmit Status frame without its status bytes.
				"7E 00 04 8B 01 FF FE 76",
				// Escaped frames are not plain ones.
				HexUtils.byteArrayToHexString(new TX64Packet(4, DEST64, 0, DATA).generateByteArrayEscaped()),
				"7E 00 01", "", "7E 00 02 XY 00"};
		for (String text : refused) {
			XBeeException e = assertThrows(XBeeException.class, () -> XBeePacket.parsePacket(text, XBeeMode.API), text);
			assertEquals(XBeeException.INVALID_PACKET, e.getErrorCode());
		}
		// A valid frame of a type without known fields is kept as it is.
		XBeePacket unknown = XBeePacket.parsePacket("7E 00 04 2D 01 4E 49 3A", XBeeMode.API);
		assertInstanceOf(UnknownXBeePacket.class, unknown);
		// toString gives the whole frame back as upper-case hex with no spaces.
		assertEquals("7E00042D014E493A", unknown.toString());
		assertEquals(XBeeAPIType.USER_DATA_RELAY, ((XBeeAPIPacket) unknown).getAPIID());
	}
}
