/*
 * Exercises the devices manager's list rules against a radio module that a Python script serves on
 * a temporary port. Before each test, the script starts with two remotes and the plug-in's static
 * instance is replaced with a new, unstarted object, so the managers come from it. Firmware
 * templates are then read, a Recorder listener is registered and the local device is looked up on
 * the port. The Recorder writes add, remove and sync notifications into the shared events list,
 * which the tests compare as strings. The tests cover duplicate adds, discovery and removal of
 * remotes, name sync after a write, listener vetoes of firmware updates, and notifications after
 * the devices part is disposed.
 */
package com.pelviza.xctung.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.IXBeeDevicesListener;
import com.pelviza.xctung.SearchDevicesToolItem;
import com.pelviza.xctung.SortDevicesToolItem;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.fixtures.RunningPlatform;
import com.pelviza.xctung.ui.views.XBeeDevicesView;
import com.pelviza.xctung.xbee.ui.operations.XBeeConfigurationUI;

/**
 * Adds the module of the radio stand-in (stubs/radio-module) found on its port, discovers its
 * remote modules and checks the rules of the devices list.
 */
class XBeeDevicesManagerTest {

	/**
	 * The script's process; its error output is merged into standard output, which is never read.
	 */
	private Process radio;
	/**
	 * Taken from the plug-in object installed in startRadio, after the static field has been
	 * replaced.
	 */
	private XBeeDevicesManager manager;
	/**
	 * May be null if no module answered on the port, which stopRadio allows for.
	 */
	private XBeeDevice local;
	/**
	 * JUnit makes a new test instance for each method, so each test starts with an empty list;
	 * every Recorder on the manager appends to it in notification order.
	 */
	private final List<String> events = new ArrayList<String>();

	@BeforeEach
	void startRadio() throws Exception {
		// A directory named after the nanosecond clock keeps the port files of successive tests
		// apart; the result of mkdirs is ignored.
		File dir = new File(System.getProperty("java.io.tmpdir"), "md-test-" + System.nanoTime());
		dir.mkdirs();
		String port = new File(dir, "ttyRADIO").getPath();
		// Two remotes are requested, which matches the two entries asserted after node discovery.
		radio = new ProcessBuilder("python3", "stubs/radio-module/radio_module.py", "--link", port, "--remotes", "2")
				.redirectErrorStream(true).start();
		// Waits at most 50 × 100 ms, about 5 s, for the script to create the port file; if it
		// never appears, the loop just ends and the device lookup fails later.
		for (int i = 0; i < 50 && !new File(port).exists(); i++)
			Thread.sleep(100);
		// The plug-in is not started here: its instance only hands out the managers.
		Field instance = XctungPlugin.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// getDefault now returns this new object, so managers and listeners from earlier tests are
		// not reused.
		instance.set(null, new XctungPlugin());
		// Templates must be loaded before any device is added, or no firmware description can be
		// found for it.
		XctungPlugin.getDefault().getXBeeFirmwaresManager().readXBeeFirmwareTemplates("006_firmware/src/main/resources/radio_firmwares", false, null);
		manager = XctungPlugin.getDefault().getXBeeDevicesManager();
		// Registered before any add, so the first "added" event is recorded.
		manager.addXBeeDevicesListener(new Recorder());
		local = XBee.getXBeeDevice(port, new int[] {9600}, new int[] {8}, new int[] {0}, new int[] {1}, new int[] {0});
	}

	@AfterEach
	void stopRadio() {
		// local is null when the lookup found nothing, and it may already be disconnected by the
		// test.
		if (local != null && local.isConnected())
			local.disconnect();
		// Runs even when a test fails, so the script does not keep serving the port.
		radio.destroy();
	}

	@Test
	void addLocalAndDiscoverRemotes() throws Exception {
		assertNotNull(local);
		manager.addLocalXBeeDevice(local);
		// The second add of the same object is ignored: the list size stays 1 and only one "added"
		// event appears.
		manager.addLocalXBeeDevice(local);
		assertEquals(1, manager.getLocalXbeeDevices().size());
		assertEquals("[added " + local.getAddressString() + "]", events.toString());
		// The stand-in's firmware description is bound to the device.
		assertNotNull(XctungPlugin.getDefault().getXBeeFirmwaresManager().getXBeeFirmware(local));
		// A lookup by the lowercased address string still returns the same object.
		assertSame(local, manager.getLocalXbeeDevice(local.getAddressString().toLowerCase()));

		// The device may be disconnected after being added, and discovery needs an open
		// connection.
		if (!local.isConnected())
			local.connect();
		for (XBeeDevice remote : local.nodeDiscover(5000, true))
			manager.addRemoteXBeeDevice(local, remote);
		// Both remotes the script was started with are listed under the local device.
		assertEquals(2, manager.getRemoteXBeeDevices(local).size());
		XBeeDevice remote = manager.getRemoteXBeeDevices(local).get(0);
		assertSame(remote, manager.getRemoteXbeeDevice(local, remote.get64bitAddress()));
		// A remote maps back to the local device it was added under.
		assertSame(local, manager.getLocalXbeeDevice(remote));

		manager.selectRemoteXBeeDevice(local, remote);
		assertSame(remote, manager.getSelectedXBeeDevice());
		manager.removeRemoteXBeeDevice(local, remote);
		// Removing the remote that is selected also clears the selection.
		assertNull(manager.getSelectedXBeeDevice());
		assertEquals(1, manager.getRemoteXBeeDevices(local).size());

		manager.selectLocalXBeeDevice(local);
		// Selecting the local device first shows that its removal clears the selection as well.
		manager.removeLocalXBeeDevice(local);
		assertTrue(manager.getLocalXbeeDevices().isEmpty());
		assertNull(manager.getSelectedXBeeDevice());
		// After the local device is removed, its remote list is gone entirely (null), not just
		// empty.
		assertNull(manager.getRemoteXBeeDevices(local));
		// Removal also disconnects the device.
		assertFalse(local.isConnected());
		// Only the last event is checked; earlier entries such as the "added" event are still in
		// the list.
		assertEquals("removed " + local.getAddressString(), events.get(events.size() - 1));
	}

	@Test
	void readWriteSettingsSynchronizesName() {
		manager.addLocalXBeeDevice(local);
		XBeeFirmware firmware = XctungPlugin.getDefault().getXBeeFirmwaresManager().getXBeeFirmware(local);
		ArrayList<AbstractXBeeSetting> settings = firmware.getCommonAtSettings();
		// readSettings returns null when every setting is read without error; after the read, NI
		// holds the name the module reports.
		assertNull(XBeeConfigurationUI.readSettings(local, settings, new NullProgressMonitor(), true));
		AbstractXBeeSetting ni = firmware.getAtSetting("NI");
		assertEquals("LOCAL", ni.getCurrentValue());

		ni.setCurrentValue("RENAMED");
		ArrayList<AbstractXBeeSetting> changed = new ArrayList<AbstractXBeeSetting>();
		changed.add(ni);
		// Only NI is written, so only the name flag should report a change.
		assertNull(XBeeConfigurationUI.writeSettings(local, changed, new NullProgressMonitor()));
		// The changed-flags are read from XBeeConfigurationUI after the write; with the name flag
		// set, the manager refreshes the node identifier and fires synchModuleInfo, which the
		// Recorder logs as "sync RENAMED".
		manager.synchronizeModuleInformation(local, XBeeConfigurationUI.portConfigChanged(), XBeeConfigurationUI.modeChanged(),
				XBeeConfigurationUI.nameChanged(), XBeeConfigurationUI.fwVersionChanged(), XBeeConfigurationUI.deviceTypeChanged(),
				XBeeConfigurationUI.encryptionChanged());
		assertEquals("RENAMED", local.getNodeIdentifier());
		assertEquals("sync RENAMED", events.get(events.size() - 1));
	}

	@Test
	void firmwareUpdateIsVetoedByAnyListener() {
		// With only the Recorder, whose preUpdateFirmware returns true, the update may go ahead.
		assertTrue(manager.prepareFirmwareUpdate(local));
		// One more listener that returns false is enough to make prepareFirmwareUpdate return
		// false, even though the first listener still agrees.
		manager.addXBeeDevicesListener(new Recorder() {
			@Override
			public boolean preUpdateFirmware(XBeeDevice device) {
				return false;
			}
		});
		assertFalse(manager.prepareFirmwareUpdate(local));
	}

	@Test
	void aClosedDevicesPartLeavesTheList() throws Exception {
		RunningPlatform.setComponentsPlugin();
		// The Radio Modules part as the workbench makes it, with the items of its toolbar.
		Shell window = new Shell(Display.getDefault());
		IEclipseContext context = EclipseContextFactory.create();
		context.set(Composite.class, window);
		final List<String> sent = new ArrayList<String>();
		// The broker is a dynamic proxy that logs each invoked method's name; each call returns
		// the boolean result of List.add.
		context.set(IEventBroker.class, (IEventBroker) Proxy.newProxyInstance(IEventBroker.class.getClassLoader(),
				new Class<?>[] {IEventBroker.class}, (proxy, method, args) -> sent.add(method.getName())));
		// Built through injection from the context, so the view gets the window as its parent and
		// the logging broker.
		ContextInjectionFactory.make(XBeeDevicesView.class, context);
		ToolBar toolBar = new ToolBar(window, SWT.NONE);
		new SortDevicesToolItem(toolBar);
		new SearchDevicesToolItem(toolBar);
		// The part is closed; the list goes on.
		context.dispose();
		// Disposing the shell also disposes its children, including the view's widgets and the
		// toolbar.
		window.dispose();

		manager.addLocalXBeeDevice(local);
		manager.removeLocalXBeeDevice(local);
		// The manager still notifies the Recorder in order after the part is gone.
		assertEquals("[added " + local.getAddressString() + ", removed " + local.getAddressString() + "]", events.toString());
		// Nor does the closed part ask the workbench for anything.
		assertTrue(sent.isEmpty());
	}

	/**
	 * Records the additions and removals of local devices.
	 */
	private class Recorder implements IXBeeDevicesListener {
		public void localDeviceAdded(XBeeDevice device) { events.add("added " + device.getAddressString()); }
		public void localDeviceRemoved(XBeeDevice device) { events.add("removed " + device.getAddressString()); }
		public void remoteDeviceAdded(XBeeDevice master, XBeeDevice remote) { }
		public void remoteDeviceRemoved(XBeeDevice master, XBeeDevice remote) { }
		public void selectedLocalDevice(XBeeDevice device) { }
		public void selectedRemoteDevice(XBeeDevice master, XBeeDevice remote) { }
		public void refreshDeviceInfo(XBeeDevice master, XBeeDevice remote) { }
		/**
		 * Records only the node identifier the device has when notified; the five flags are
		 * ignored.
		 */
		public void synchModuleInfo(XBeeDevice device, boolean a, boolean b, boolean c, boolean d, boolean e) { events.add("sync " + device.getNodeIdentifier()); }
		public void deviceRediscovered(XBeeDevice oldDevice, XBeeDevice newDevice) { }
		/**
		 * Always agrees, so an update is blocked only by another listener.
		 */
		public boolean preUpdateFirmware(XBeeDevice device) { return true; }
		public void postUpdateFirmware(XBeeDevice device) { }
	}
}
