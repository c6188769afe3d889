package com.pelviza.xctung.ui.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.fixtures.RunningPlatform;
import com.pelviza.xctung.ui.packetview.PacketView;

/**
 * The frames interpreter as the Tools menu opens it: a typed frame is decoded for the chosen API
 * mode and shown field by field, or the header tells why it is not a frame.
 */
class FramesInterpreterDialogTest {

	// Constants.
	/** Receive Packet from 0013A20040522BAA / 7D84 with the data "~Hi", escaped (7E, 7D and 13 inside). */
	private static final String ESCAPED_RX = "7E 00 0F 90 00 7D 33 A2 00 40 52 2B AA 7D 5D 84 01 7D 5E 48 69 22";

	// Variables.
	private Text frameText;
	private Combo modeCombo;
	private PacketView packetView;

	@BeforeEach
	void setPlugins() throws Exception {
		// The plug-ins are not started here: their instances only hand out the fonts.
		RunningPlatform.set(XctungPlugin.class, null, "instance", new XctungPlugin());
		RunningPlatform.setComponentsPlugin();
	}

	@Test
	void anEscapedFrameIsDecodedFieldByFieldInEscapedMode() throws Exception {
		interpret(dialog -> {
			frameText.setText(ESCAPED_RX);
			// Read as a plain API frame, the escape bytes make its length wrong.
			assertTrue(dialog.errorLabel.getText().startsWith("Invalid frame: The length field (15)"), dialog.errorLabel.getText());
			assertTrue(texts(packetView).isEmpty());

			modeCombo.select(1);
			modeCombo.notifyListeners(SWT.Selection, null);

			List<String> shown = texts(packetView);
			assertEquals("Receive Packet", shown.get(0));
			assertEquals(" (API escaped)", shown.get(1));
			// The frame as it travels, escaped, then its fields unescaped.
			assertEquals(ESCAPED_RX, shown.get(2));
			assertEquals(List.of("Start delimiter", "7E", "Length", "00 0F (15)", "Frame type", "90 (Receive Packet)",
					"64-bit source address", "00 13 A2 00 40 52 2B AA", "16-bit source address", "7D 84", "Receive options", "01 (1)",
					// The data in both tabs: ASCII, then hexadecimal.
					"RF data", "~Hi", "7E 48 69", "Checksum", "22"), shown.subList(3, shown.size()));
		});
	}

	@Test
	void whatIsNoFrameIsToldInTheHeader() throws Exception {
		interpret(dialog -> {
			frameText.setText("7E 00 04 08 01 4E 49 5");
			assertEquals("Incomplete frame: the last byte has only one digit.", dialog.errorLabel.getText());
			assertTrue(texts(packetView).isEmpty());

			frameText.setText("7E 00 04 08 01 4E 49 50");
			assertEquals("Invalid frame: Invalid checksum 0x50 (expected 0x5F).", dialog.errorLabel.getText());

			frameText.setText("7E 00 04 08 01 4E 49 5F");
			assertEquals("This tool allows you to decode an API frame and see its fields.", dialog.errorLabel.getText());
			assertEquals("AT Command", texts(packetView).get(0));
		});
	}

	/**
	 * Opens the tool as Tools > Frames interpreter does and runs the given checks on it.
	 */
	private void interpret(Consumer<FramesInterpreterDialog> checks) throws Exception {
		ToolFixture.whileOpen(() -> XctungPlugin.getDefault().getToolsManager().openFramesInterpreter(),
				FramesInterpreterDialog.class, dialog -> {
			for (Control control : controls(dialog.getShell())) {
				if (control instanceof Text && ((Text)control).getEditable())
					frameText = (Text)control;
				else if (control instanceof Combo)
					modeCombo = (Combo)control;
				else if (control instanceof PacketView)
					packetView = (PacketView)control;
			}
			checks.accept(dialog);
		});
	}

	/**
	 * Returns every control under the given one, in the order they were created.
	 */
	private static List<Control> controls(Control control) {
		List<Control> all = new ArrayList<Control>();
		all.add(control);
		if (control instanceof Composite)
			for (Control child : ((Composite)control).getChildren())
				all.addAll(controls(child));
		return all;
	}

	/**
	 * Returns the texts the given control shows, in the order they were created.
	 */
	private static List<String> texts(Control control) {
		List<String> texts = new ArrayList<String>();
		for (Control child : controls(control)) {
			if (child instanceof CLabel)
				texts.add(((CLabel)child).getText());
			else if (child instanceof Text && !((Text)child).getText().isEmpty())
				texts.add(((Text)child).getText());
		}
		return texts;
	}
}
