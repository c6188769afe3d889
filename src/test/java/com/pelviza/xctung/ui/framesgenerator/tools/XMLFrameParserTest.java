/*
 * Parses every frame definition in the shipped xml_frames directory and builds frame data from
 * each one. That data is the frame type byte followed by one value per parameter: the first combo
 * item's leading token, or else the default value. Text fields are written as ISO-8859-1 bytes and
 * other fields as hex. The data is wrapped in an API packet, its bytes are generated and parsed
 * again, and the parsed API ID must equal the definition's frame type. A hand-written definition
 * with no protocols element must raise ParsingException.
 */
package com.pelviza.xctung.ui.framesgenerator.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.utils.ParsingUtils;
import com.pelviza.xctung.ui.framesgenerator.models.FramesGeneratorAPIFrame;
import com.pelviza.xctung.ui.framesgenerator.models.FramesGeneratorAPIParameter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The frame definitions shipped for the frames generator parse, and their default field values
 * make API frames of their type; a definition without protocols is refused.
 */
class XMLFrameParserTest {

	@Test
	void shippedDefinitionsBuildFramesOfTheirType() {
		ArrayList<FramesGeneratorAPIFrame> frames = XMLFrameParser.parseXMLFiles("003_xctung/src/main/resources/xml_frames", null);
		assertNotNull(frames);
		assertFalse(frames.isEmpty());
		for (FramesGeneratorAPIFrame frame : frames) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			data.write(frame.getFrameType());
			for (Object item : frame.getParameters()) {
				FramesGeneratorAPIParameter parameter = (FramesGeneratorAPIParameter)item;
				// For a combo, only the text before the first space of the first item is used; an
				// item like "01 - Name" gives "01".
				String value = parameter.getControlType() == FramesGeneratorAPIParameter.CONTROL_COMBO
						? parameter.getItems().get(0).toString().split(" ")[0] : parameter.getDefaultValue();
				// Parameters with no value add no bytes at all.
				if (value == null)
					continue;
				// ISO-8859-1 turns each character into one byte, and spaces are removed from hex
				// values, so "41 42" becomes "4142" before conversion.
				data.writeBytes(parameter.getControlType() == FramesGeneratorAPIParameter.CONTROL_TEXT
						? value.getBytes(StandardCharsets.ISO_8859_1) : ParsingUtils.hexStringToByteArray(value.replace(" ", "")));
			}
			// Generating and then parsing the packet checks that the built data gives a frame the
			// parser accepts in API mode.
			XBeePacket packet = XBeePacket.generateAPIPacket(data.toByteArray(), XBeeMode.API);
			XBeePacket parsed = XBeePacket.parsePacket(packet.generateByteArray(), XBeeMode.API);
			assertInstanceOf(XBeeAPIPacket.class, parsed);
			// The definition's toString is the failure message, so a failing definition can be
			// identified.
			assertEquals(frame.getFrameType(), ((XBeeAPIPacket)parsed).getAPIIDValue(), frame.toString());
		}
	}

	@Test
	void definitionWithoutProtocolsIsRefused(@TempDir Path dir) throws Exception {
		// The definition has a name, a frame type and one parameter, but no protocols element.
		Files.writeString(dir.resolve("bad.xml"), "<frame name=\"Bad\"><frame_type>08</frame_type><parameters>"
				+ "<parameter name=\"Frame ID\"><description>ID</description><control_type>0</control_type></parameter>"
				+ "</parameters></frame>");
		assertThrows(ParsingException.class, () -> XMLFrameParser.parseXMLFiles(dir.toString(), null));
	}
}
