package com.pelviza.xctung.ui.consoles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.ui.consoles.models.ATPacket;
import com.pelviza.xctung.ui.consoles.models.XBeeConsoleFrame;
import com.pelviza.xctung.ui.views.XBeeConsoleView;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.xbee.RadioModule;

/**
 * The AT and API consoles on the module of the radio stand-in (stubs/radio-module), whose remote modules send back
 * what they hear. Each console is the program's control with its log viewer; only the panel of the send list is
 * left out (its context menu takes an image from the running workbench) and stands as the bare controls the console
 * enables and disables.
 */
class ConsolesTest {

	// Constants.
	/** Transmit Request (frame ID 1) of "hi" to every remote (broadcast). */
	private static final String TRANSMIT_HI = "7E00101001000000000000FFFFFFFE0000686922";
	/** The stand-in's first remote (its addresses are made from its link name, ttyXB). */
	private static final XBee64BitAddress REMOTE_1 = new XBee64BitAddress("0011223344B50D02");

	@TempDir
	Path dir;

	private Process radio;
	private XBeeDevice device;
	private Shell shell;
	private AbstractXBeeConsoleControl console;

	@BeforeEach
	void startPlugins() throws Exception {
		// The plug-ins are not started here: their instances hand out the managers and the preferences.
		final PreferenceStore preferences = new PreferenceStore();
		set(XctungPlugin.class, "instance", new XctungPlugin() {
			@Override
			public IPreferenceStore getPreferenceStore() {
				return preferences;
			}
		});
		set(UIComponentsPlugin.class, "plugin", new UIComponentsPlugin() {
			@Override
			public IPreferenceStore getPreferenceStore() {
				return preferences;
			}
		});
		shell = new Shell(Display.getDefault());
	}

	@AfterEach
	void stop() {
		if (console != null)
			console.disconnect();
		shell.dispose();
		if (radio != null)
			radio.destroy();
	}

	/**
	 * AT console, module in transparent mode with the first remote as destination: characters typed in the log are
	 * sent, the remote's answer is listed after them, the counters show both.
	 */
	@Test
	void typedDataIsAnsweredAndListed() throws Exception {
		Path state = Files.writeString(dir.resolve("state.json"), "{\"local\": {\"AP\": [0, 1], \"DL\": [1, 4]}, \"remotes\": []}");
		open(1, "--state", state.toString());
		// The console view opens the AT console for a module in AT mode.
		assertEquals(XBeeMode.AT, device.getMode());
		ATConsole at = new ATConsole(shell, device);
		console = at;
		console.connect();
		assertTrue(console.isConnected());

		// Each key is sent on a thread of its own: the next one waits until it is out, as a typist does.
		for (char c : "hi\r".toCharArray()) {
			Event key = new Event();
			key.character = c;
			long sent = at.frameViewer.txCount;
			at.frameViewer.asciiText.notifyListeners(SWT.KeyDown, key);
			waitFor(() -> at.frameViewer.txCount > sent);
		}
		waitFor(() -> "3".equals(at.rxValueLabel.getText()));
		StringBuilder sent = new StringBuilder(), received = new StringBuilder();
		for (Object packet : at.frameViewer.packetHistory)
			(((ATPacket) packet).isReceivedPacket() ? received : sent).append(((ATPacket) packet).getPacketDataASCII());
		assertEquals("hi\r", sent.toString());
		assertEquals("hi\r", received.toString());
		assertEquals("3", at.txValueLabel.getText());
		assertEquals(6, at.frameViewer.asciiText.getCharCount());
	}

	/**
	 * API console: a frame sent to every remote is answered (transmit status, one receive packet from each remote)
	 * and listed; a filter on the source address lists only the answer of that remote; selecting it shows its
	 * details with the received data.
	 */
	@Test
	void frameIsAnsweredListedFilteredAndShown() throws Exception {
		XctungPlugin.getDefault().readAPIFrames("003_xctung/src/main/resources/xml_frames", null);
		open(2);
		APIConsole api = new APIConsole(shell, device);
		console = api;
		console.connect();
		assertTrue(console.isConnected());

		device.sendXBeePacketAsync(XBeePacket.parsePacket(TRANSMIT_HI, XBeeMode.API));
		APIFramesViewerControl viewer = api.framesViewer;
		waitFor(() -> "3".equals(api.rxValueLabel.getText()));
		assertEquals("1", api.txValueLabel.getText());
		assertEquals(2, listed(viewer, XBeeAPIType.RECEIVE_PACKET).size());
		assertEquals(1, listed(viewer, XBeeAPIType.TRANSMIT_STATUS).size());

		viewer.filterConfiguration.setFilterAllReceived(false);
		viewer.filterConfiguration.addSourceAddress(REMOTE_1);
		viewer.applyFilters();
		List<XBeeConsoleFrame> answers = listed(viewer, XBeeAPIType.RECEIVE_PACKET);
		assertEquals(1, answers.size());
		assertEquals(0, listed(viewer, XBeeAPIType.TRANSMIT_STATUS).size());
		assertEquals(1, listed(viewer, XBeeAPIType.TRANSMIT_REQUEST).size());

		// A click on its row.
		Table table = viewer.tableViewer.getTable();
		for (int row = 0; row < table.getItemCount(); row++)
			if (table.getItem(row).getData() == answers.get(0)) {
				table.setSelection(row);
				Event click = new Event();
				click.item = table.getItem(row);
				table.notifyListeners(SWT.Selection, click);
			}
		assertNotNull(find(viewer.packetView, CLabel.class, "Receive Packet"));
		assertNotNull(find(viewer.packetView, Text.class, "hi"));
		assertNotNull(find(viewer.packetView, Text.class, "00 11 22 33 44 B5 0D 02"));
	}

	/**
	 * Starts the stand-in and finds its module as the Add dialog does.
	 */
	private void open(int remotes, String... options) throws Exception {
		String port = dir.resolve("ttyXB").toString();
		radio = RadioModule.start(port, remotes, options);
		device = XBee.getXBeeDevice(port, new int[] {9600}, new int[] {8}, new int[] {0}, new int[] {1}, new int[] {0});
		assertNotNull(device);
	}

	/**
	 * Runs the display (the consoles show what arrives through it) until the condition holds or 5 s have passed.
	 */
	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			if (!shell.getDisplay().readAndDispatch())
				Thread.sleep(20);
		shell.getDisplay().readAndDispatch();
	}

	/**
	 * Returns the frames of the given type the viewer lists (after its filter).
	 */
	private static List<XBeeConsoleFrame> listed(APIFramesViewerControl viewer, XBeeAPIType type) {
		viewer.refreshTable();
		List<XBeeConsoleFrame> frames = new ArrayList<XBeeConsoleFrame>();
		for (TableItem item : viewer.tableViewer.getTable().getItems()) {
			XBeeConsoleFrame frame = (XBeeConsoleFrame) item.getData();
			if (frame.getXBeePacket() instanceof XBeeAPIPacket && ((XBeeAPIPacket) frame.getXBeePacket()).getAPIID() == type)
				frames.add(frame);
		}
		return frames;
	}

	/**
	 * Returns the control of the given kind showing the given text, under the given one.
	 */
	private static Control find(Control control, Class<?> kind, String text) {
		if (kind.isInstance(control) && text.equals(control instanceof CLabel ? ((CLabel) control).getText() : ((Text) control).getText()))
			return control;
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren()) {
				Control found = find(child, kind, text);
				if (found != null)
					return found;
			}
		return null;
	}

	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * The AT console with its log viewer.
	 */
	private static class ATConsole extends XBeeATConsoleControl {
		ATConsole(Composite parent, XBeeDevice device) {
			super(parent, null, device);
		}

		@Override
		protected void drawControl() {
			drawConsoleToolBar(this);
			frameViewer = new ATPacketsViewerControl(this, this);
			ToolBar bar = new ToolBar(this, SWT.NONE);
			addToolItem = new ToolItem(bar, SWT.NONE);
			removeToolItem = new ToolItem(bar, SWT.NONE);
			removeAllToolItem = new ToolItem(bar, SWT.NONE);
			moveUpToolItem = new ToolItem(bar, SWT.NONE);
			moveDownToolItem = new ToolItem(bar, SWT.NONE);
			editToolItem = new ToolItem(bar, SWT.NONE);
			loadToolItem = new ToolItem(bar, SWT.NONE);
			saveToolItem = new ToolItem(bar, SWT.NONE);
			sendSelectedButton = new Button(this, SWT.PUSH);
			startSequenceButton = new Button(this, SWT.PUSH);
			packetsTableViewer = new TableViewer(this);
		}
	}

	/**
	 * The API console with its frames viewer and frame details.
	 */
	private static class APIConsole extends XBeeAPIConsoleControl {
		APIConsole(Composite parent, XBeeDevice device) {
			super(parent, new XBeeConsoleView(), device);
		}

		@Override
		protected void drawControl() {
			drawConsoleToolBar(this);
			framesViewer = new APIFramesViewerControl(this, this);
			ToolBar bar = new ToolBar(this, SWT.NONE);
			addItem = new ToolItem(bar, SWT.NONE);
			removeItem = new ToolItem(bar, SWT.NONE);
			removeAllItem = new ToolItem(bar, SWT.NONE);
			upItem = new ToolItem(bar, SWT.NONE);
			downItem = new ToolItem(bar, SWT.NONE);
			editItem = new ToolItem(bar, SWT.NONE);
			loadItem = new ToolItem(bar, SWT.NONE);
			saveItem = new ToolItem(bar, SWT.NONE);
			sendButton = new Button(this, SWT.PUSH);
			startButton = new Button(this, SWT.PUSH);
			tableViewer = new TableViewer(this);
		}
	}
}
