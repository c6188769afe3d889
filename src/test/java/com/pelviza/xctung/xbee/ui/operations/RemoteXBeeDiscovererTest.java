package com.pelviza.xctung.xbee.ui.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.fixtures.RunningPlatform;
import com.pelviza.xctung.managers.UpdateFirmwareManager;
import com.pelviza.xctung.managers.XBeeDevicesManager;
import com.pelviza.xctung.xbee.RadioModule;
import com.pelviza.xctung.xbee.ui.XBeePluginUI;
import com.pelviza.xctung.xbee.ui.dialogs.XBeeRemoteDiscoveryDialog;

/**
 * The remote discovery that the devices list runs for a local module: its dialog lists the remote
 * modules of the radio stand-in (stubs/radio-module) as the node discovery finds them, and "Add
 * selected devices" hands the checked ones back, read, as the devices list shows them; a module
 * found again on its port finds its remotes again.
 */
class RemoteXBeeDiscovererTest {

	@TempDir
	Path tmp;

	private final Display display = Display.getDefault();
	private final Runnable user = new Runnable() {
		public void run() {
			for (Shell shell : display.getShells())
				if (shell.getData() instanceof XBeeRemoteDiscoveryDialog && ((XBeeRemoteDiscoveryDialog) shell.getData()).isFinished()
						&& !press(shell.getChildren(), "Add selected devices"))
					press(shell.getChildren(), "Cancel");
			display.timerExec(200, this);
		}
	};
	private Process radio;
	private XBeeDevice local;

	@BeforeAll
	static void startPlatform() throws Exception {
		RunningPlatform.start();
		RunningPlatform.installImages();
	}

	@AfterAll
	static void stopPlatform() throws Exception {
		RunningPlatform.stop();
	}

	/** Presses the enabled button with the given text among the controls. */
	private static boolean press(Control[] controls, String text) {
		for (Control control : controls) {
			if (control instanceof Button && text.equals(((Button) control).getText()) && control.isEnabled()) {
				control.notifyListeners(SWT.Selection, new Event());
				return true;
			}
			if (control instanceof Composite && press(((Composite) control).getChildren(), text))
				return true;
		}
		return false;
	}

	@BeforeEach
	void addModule() throws Exception {
		radio = RadioModule.start(tmp.resolve("ttyRADIO").toString(), 2);
		// The program's window (its fonts are the dialogs' fonts); the plug-ins are not started
		// here: their instances hand out the managers, preferences, fonts and images.
		new Composite(new Shell(display), SWT.NONE);
		RunningPlatform.setPlugins().getXBeeFirmwaresManager().readXBeeFirmwareTemplates(
				"006_firmware/src/main/resources/radio_firmwares", false, null);
		local = XBee.getXBeeDevice(tmp.resolve("ttyRADIO").toString(), new int[] {9600}, new int[] {8},
				new int[] {0}, new int[] {1}, new int[] {0});
		// The user adds the devices once the search has finished, or cancels when there is none to add.
		display.timerExec(200, user);
	}

	@AfterEach
	void stopRadio() throws Exception {
		display.timerExec(-1, user);
		RunningPlatform.set(XBeePluginUI.class, null, "plugin", null);
		for (Shell shell : display.getShells())
			shell.dispose();
		radio.destroy();
	}

	@Test
	@Timeout(60)
	void theRemotesFoundComeBackFromTheDialog() throws Exception {
		// The dialog runs on this (the display) thread until the user adds the devices found.
		ArrayList<XBeeDevice> remotes = new RemoteXBeeDiscoverer(local, null).discoverDevices();
		List<String> found = new ArrayList<String>();
		for (XBeeDevice remote : remotes)
			found.add(remote.getNodeIdentifier() + " " + remote.getFirmwareVersion());
		assertEquals(List.of("REMOTE-1 2012", "REMOTE-2 2012"), found);

		// A second search on the same module (as the devices list runs it, with the remotes it
		// holds) offers no module it already lists.
		assertNull(new RemoteXBeeDiscoverer(local, remotes).discoverDevices());
	}

	@Test
	@Timeout(60)
	void aModuleFoundAgainFindsItsRemotesAgain() throws Exception {
		XBeeDevicesManager manager = XctungPlugin.getDefault().getXBeeDevicesManager();
		manager.addLocalXBeeDevice(local);
		local.connect();
		manager.addRemoteXBeeDevice(local, local.nodeDiscover(5000, true).get(0));
		local.disconnect();
		// Found again on its port, as after a firmware update or a profile that resets the settings.
		XBeeDevice found = UpdateFirmwareManager.reDiscoverDevice(local, ((AbstractXBeeSerialPort) local.getXBeeInterface()).getPortParameters(),
				XctungPlugin.getDefault().getXBeeFirmwaresManager().getXBeeFirmware(local), null);

		// The card's discover, with the remotes the manager holds for the module.
		assertEquals(2, new RemoteXBeeDiscoverer(found, manager.getRemoteXBeeDevices(found)).discoverDevices().size());
	}
}
