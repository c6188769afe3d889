package com.pelviza.xctung.ui.framesgenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.managers.ToolsManager;
import com.pelviza.xctung.ui.tools.FramesGeneratorDialog;
import com.pelviza.xctung.ui.tools.ToolFixture;

/**
 * The frames generator as the API console opens it for the module of the radio stand-in: the
 * typed fields make a frame with its length and checksum, and the frame, sent, is carried out; a
 * frame of the console opens split in its fields and comes back as it was.
 */
class FramesGeneratorControlTest {

	// Variables.
	private ToolFixture fixture;

	@BeforeEach
	void start() throws Exception {
		fixture = new ToolFixture(0);
		// What the program's start does (XctungStartup), from the definitions the main plug-in ships.
		XctungPlugin.getDefault().readAPIFrames("003_xctung/src/main/resources/xml_frames", null);
		fixture.local.connect();
	}

	@AfterEach
	void stop() {
		fixture.stop();
	}

	@Test
	void aGeneratedATCommandSetsTheModuleSetting() throws Exception {
		final ToolsManager tools = XctungPlugin.getDefault().getToolsManager();
		final int[] result = {-1};
		ToolFixture.whileOpen(() -> result[0] = tools.openFramesGeneratorBlocking(null, fixture.local, true),
				FramesGeneratorDialog.class, dialog -> {
			// The AT Command frame, listed for every protocol.
			choose(ToolFixture.controls(dialog.getShell()), "All");
			choose(ToolFixture.controls(dialog.getShell()), "0x08 - AT Command");
			// Frame ID 2A, AT command NI, parameter value "AB": typed in their fields.
			type(ToolFixture.controls(dialog.getShell()), "Frame ID", "2A");
			type(ToolFixture.controls(dialog.getShell()), "AT command", "NI");
			type(ToolFixture.controls(dialog.getShell()), "Parameter value", "41 42");
			dialog.getShell().getDefaultButton().notifyListeners(SWT.Selection, null);
		});

		assertEquals(0, result[0]);
		byte[] frame = tools.getFramesGeneratorDialog().getPacketByteArray();
		assertEquals("7E0006082A4E494142B3", HexUtils.byteArrayToHexString(frame).replace(" ", ""));
		// The console sends the frame as the module's mode reads it.
		XBeePacket answer = fixture.local.sendXBeePacket(XBeePacket.parsePacket(frame, fixture.local.getMode()));
		assertEquals("882A4E4900", HexUtils.byteArrayToHexString(answer.getPacketData()).replace(" ", ""));
		fixture.local.readDeviceInfo();
		assertEquals("AB", fixture.local.getNodeIdentifier());
	}

	@Test
	void aFrameOfTheConsoleOpensSplitInItsFields() throws Exception {
		final ToolsManager tools = XctungPlugin.getDefault().getToolsManager();
		final XBeePacket frame = XBeePacket.parsePacket("7E0006082A4E494142B3", fixture.local.getMode());
		final List<String> fields = new ArrayList<String>();
		ToolFixture.whileOpen(() -> tools.openFramesGeneratorBlocking(frame, fixture.local, true),
				FramesGeneratorDialog.class, dialog -> {
			for (Control control : ToolFixture.controls(dialog.getShell()))
				if (control instanceof FramesGeneratorSettingControl)
					fields.add(((FramesGeneratorSettingControl)control).getText());
			dialog.getShell().getDefaultButton().notifyListeners(SWT.Selection, null);
		});

		assertEquals("7E0006082A4E494142B3", HexUtils.byteArrayToHexString(tools.getFramesGeneratorDialog().getPacketByteArray()).replace(" ", ""));
		// Delimiter, length, frame type, frame ID, AT command, parameter value and checksum.
		assertEquals(List.of("7E", "00 06", "08", "2A", "NI", "41 42", "B3"), fields);
	}

	/**
	 * Chooses the given item in the combo that lists it.
	 */
	private static void choose(List<Control> controls, String item) {
		for (Control control : controls)
			if (control instanceof Combo && ((Combo)control).indexOf(item) >= 0) {
				((Combo)control).select(((Combo)control).indexOf(item));
				control.notifyListeners(SWT.Selection, null);
			}
	}

	/**
	 * Types the given value in the field of the given frame parameter.
	 */
	private static void type(List<Control> controls, String parameter, String value) {
		for (Control control : controls)
			if (control instanceof FramesGeneratorSettingControl
					&& ((FramesGeneratorSettingControl)control).getParameter().getName().equals(parameter))
				for (Control child : ((Composite)control).getChildren())
					if (child instanceof Text)
						((Text)child).setText(value);
	}
}
