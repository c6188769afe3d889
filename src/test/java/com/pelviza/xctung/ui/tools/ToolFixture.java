package com.pelviza.xctung.ui.tools;

import java.io.File;
import java.lang.reflect.Field;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.managers.XBeeDevicesManager;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.xbee.RadioModule;

/**
 * What the tools need of the running program, for their tests: the radio stand-in
 * (stubs/radio-module) on a port, its module added to the devices list (with its remotes when
 * asked) and a display thread that clicks OK in the dialogs the tools open.
 */
public class ToolFixture {

	// Variables.
	private Process radio;
	private Display display;

	/** The local module of the stand-in, in the devices list. */
	public XBeeDevice local;

	/**
	 * Starts the stand-in and adds its module, and the remotes it discovers, to the devices list.
	 *
	 * @param remotes The number of simulated remote modules.
	 *
	 * @throws Exception If the stand-in or the module cannot be reached.
	 */
	public ToolFixture(int remotes) throws Exception {
		// The tools run their dialogs on the display of this (the test's) thread.
		display = Display.getDefault();
		File dir = new File(System.getProperty("java.io.tmpdir"), "tools-test-" + System.nanoTime());
		dir.mkdirs();
		String port = new File(dir, "ttyRADIO").getPath();
		radio = RadioModule.start(port, remotes);
		// The plug-ins are not started here: their instances only hand out the managers and fonts.
		Field instance = XctungPlugin.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, new XctungPlugin());
		instance = UIComponentsPlugin.class.getDeclaredField("plugin");
		instance.setAccessible(true);
		final PreferenceStore preferences = new PreferenceStore();
		preferences.setValue("fonts_size", 100);
		instance.set(null, new UIComponentsPlugin() {
			@Override
			public IPreferenceStore getPreferenceStore() {
				return preferences;
			}
		});
		XctungPlugin.getDefault().getXBeeFirmwaresManager().readXBeeFirmwareTemplates("006_firmware/src/main/resources/radio_firmwares", false, null);
		XBeeDevicesManager manager = XctungPlugin.getDefault().getXBeeDevicesManager();
		local = XBee.getXBeeDevice(port, new int[] {9600}, new int[] {8}, new int[] {0}, new int[] {1}, new int[] {0});
		manager.addLocalXBeeDevice(local);
		if (remotes == 0)
			return;
		if (!local.isConnected())
			local.connect();
		for (XBeeDevice remote : local.nodeDiscover(5000, true))
			manager.addRemoteXBeeDevice(local, remote);
		// Idle devices of the list are closed; each job opens them through the connections manager.
		local.disconnect();
	}

	/**
	 * Runs the display's event loop until the given tool thread ends, pressing the default button
	 * of every dialog that opens meanwhile.
	 *
	 * @param tool The started tool thread.
	 * @param seconds The time it may take.
	 *
	 * @return The number of dialogs answered.
	 */
	public int runUntilDone(Thread tool, int seconds) {
		final int[] answered = {0};
		Runnable clicker = new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					Button button = shell.getDefaultButton();
					if (shell.getData() instanceof Dialog && button != null && !shell.isDisposed()) {
						answered[0]++;
						button.notifyListeners(SWT.Selection, new Event());
					}
				}
				display.timerExec(200, this);
			}
		};
		display.timerExec(200, clicker);
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (tool.isAlive() && System.currentTimeMillis() < end)
			if (!display.readAndDispatch())
				display.sleep();
		display.timerExec(-1, clicker);
		return answered[0];
	}

	/**
	 * Disconnects the module and stops the stand-in.
	 */
	public void stop() {
		if (local != null && local.isConnected())
			local.disconnect();
		radio.destroy();
	}
}
