package com.pelviza.xctung.ui.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.fixtures.RunningPlatform;
import com.pelviza.xctung.managers.XBeeDevicesManager;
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
		RunningPlatform.set(XctungPlugin.class, null, "instance", new XctungPlugin());
		RunningPlatform.setComponentsPlugin();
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
	 * Opens a tool as its menu item does and runs the given checks on it from the tool's event
	 * loop, then closes it.
	 *
	 * @param opener What opens the tool (a {@code ToolsManager} call); it returns once the tool is closed.
	 * @param tool The type of the tool dialog.
	 * @param checks What to do with the open dialog.
	 *
	 * @throws Exception What the checks threw.
	 */
	public static <T extends Dialog> void whileOpen(Runnable opener, final Class<T> tool, final Consumer<T> checks) throws Exception {
		// The program's window, over which the tools open.
		final Display display = Display.getDefault();
		Shell window = new Shell(display);
		new Composite(window, SWT.NONE);
		window.open();
		final Throwable[] failure = {null};
		display.asyncExec(new Runnable() {
			public void run() {
				for (Shell shell : display.getShells())
					if (tool.isInstance(shell.getData())) {
						T dialog = tool.cast(shell.getData());
						try {
							checks.accept(dialog);
						} catch (Throwable e) {
							failure[0] = e;
						} finally {
							dialog.close();
						}
						return;
					}
				// Not open yet.
				display.timerExec(100, this);
			}
		});
		try {
			opener.run();
		} finally {
			window.dispose();
		}
		if (failure[0] instanceof Exception)
			throw (Exception)failure[0];
		if (failure[0] != null)
			throw (Error)failure[0];
	}

	/**
	 * Disconnects the module and stops the stand-in.
	 */
	public void stop() {
		if (local != null && local.isConnected())
			local.disconnect();
		radio.destroy();
	}

	/**
	 * Returns every control under the given one, in the order they were created.
	 */
	public static List<Control> controls(Control control) {
		List<Control> all = new ArrayList<Control>(Arrays.asList(control));
		if (control instanceof Composite)
			for (Control child : ((Composite)control).getChildren())
				all.addAll(controls(child));
		return all;
	}
}
