/*
 * Runs one over-the-air update of a remote module: with 1 passed to RadioModule.start, node
 * discovery finds a remote on firmware 2012, and the test sends it an OTA file carrying firmware
 * 2014. The OTA file is built by hand in the temporary folder, beside the copied description and
 * named after it. The local module is registered with the connections manager for the length of
 * the update and released afterwards under the same name. Success is the updater returning true
 * and the remote reporting 2014 for VR.
 */
package com.pelviza.xctung.xbee.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.tools.XMLFirmwareParser;
import com.pelviza.xctung.xbee.RadioModule;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.ui.operations.OperationProgressHandler;

/**
 * Updating the firmware of a remote module of the radio stand-in (stubs/radio-module) over the
 * air: Image Notify, Query Next Image, the image blocks and Upgrade End on the OTA cluster.
 */
class RemoteFirmwareUpdaterTest {

	@TempDir
	Path tmp;

	private Process radio;
	private String port;

	@BeforeEach
	void startRadio() throws Exception {
		port = tmp.resolve("ttyRADIO").toString();
		radio = RadioModule.start(port, 1);
	}

	@AfterEach
	void stopRadio() {
		radio.destroy();
	}

	@Test
	@Timeout(60)
	void theRemoteRunsTheImageSentOverTheAir() throws Exception {
		// The description with an OTA file beside it (header, then the image of firmware 2014).
		Path description = tmp.resolve("XB3-24_2012.xml");
		Files.copy(Paths.get("006_firmware/src/main/resources/radio_firmwares/XB3-24/XB3-24_2012.xml"), description);
		byte[] image = Files.readString(description).replace("fw_version=\"2012\"", "fw_version=\"2014\"")
				.getBytes(StandardCharsets.UTF_8);
		// 62 bytes come before the image: a 56-byte header written by the first ten puts, then a
		// 2-byte tag and a 4-byte length; every multi-byte field is written little-endian.
		ByteBuffer ota = ByteBuffer.allocate(62 + image.length).order(ByteOrder.LITTLE_ENDIAN);
		// The header's length field is 56, its total size field is 62 plus the image length, and
		// its file version field is 0x2014, matching the version put into the image.
		ota.putInt(0x0BEEF11E).putShort((short) 0x100).putShort((short) 56).putShort((short) 0).putShort((short) 0x1234)
				.putShort((short) 0).putInt(0x2014).putShort((short) 2).put(new byte[32]).putInt(62 + image.length)
				.putShort((short) 0).putInt(image.length).put(image);
		Files.write(tmp.resolve("XB3-24_2012.ota"), ota.array());
		XBeeFirmware firmware = XMLFirmwareParser.getFirmwareFromFile(description.toFile());

		XBeeDevice local = XBee.getXBeeDevice(port, new int[] {9600}, new int[] {8}, new int[] {0}, new int[] {1}, new int[] {0});
		// The test takes the first remote that node discovery returns.
		ArrayList<XBeeDevice> remotes = local.nodeDiscover(2000, true);
		XBeeDevice remote = remotes.get(0);
		// Checked before the update, so the later 2014 shows that the version changed.
		assertEquals("2012", remote.getFirmwareVersion());
		// The configuration view offers the update only when the remote's bootloader (VH) allows it.
		assertTrue(XBeeAddon.isFirmwareUpdateSupported(remote));
		// The same name is passed to disconnectDevice at the end.
		XBeeAddon.getXBeeConnectionsManager().connectDevice(local, "Remote firmware update");

		// NullProgressMonitor discards progress, so only the return value reports the outcome.
		RemoteFirmwareUpdater updater = new RemoteFirmwareUpdater(local, remote, remote, remotes, firmware, 5000,
				new OperationProgressHandler(new NullProgressMonitor()));

		assertTrue(updater.updateRemoteFirmware());
		assertEquals("2014", remote.readParameter("VR"));
		XBeeAddon.getXBeeConnectionsManager().disconnectDevice(local, "Remote firmware update");
	}
}
