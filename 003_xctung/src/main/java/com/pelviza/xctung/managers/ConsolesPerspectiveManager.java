/*
 * Keeps one console part per local XBee device in the consoles part stack, with the device-to-part
 * links held in partsByDevice. The constructor subscribes to the connections manager, whose device
 * events then drive the map. Local additions and rediscoveries create parts, and removals drop
 * them. Firmware or mode synchronisation may tear a part down and rebuild it. refreshPerspective
 * and highlightMainControl act on the device the devices manager reports as selected. Label and
 * icon changes reach the UI thread through the small updater runnables passed to syncExec.
 */
package com.pelviza.xctung.managers;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xctung.IPerspectiveListener;
import com.pelviza.xctung.IXBeeDevicesListener;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.ui.consoles.XBeeATConsoleControl;
import com.pelviza.xctung.ui.views.XBeeConsoleView;
import com.pelviza.xctung.xbee.IXBeeConnectionListener;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.ui.utils.TextUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class ConsolesPerspectiveManager
		implements IPerspectiveListener, IXBeeDevicesListener, IXBeeConnectionListener {
	/**
	 * These values match the literal tag names and contribution URI that addConsolePart sets on
	 * each part.
	 */
	public static final String TAG_NO_MOVE = "NoMove";
	public static final String TAG_NO_CLOSE = "NoClose";
	public static final String CONSOLE_URI_CONTRIBUTION = "bundleclass://com.pelviza.xctung/com.pelviza.xctung.ui.views.XBeeConsoleView";

	/**
	 * Every lookup below scans the keys with equals. addConsolePart keeps at most one entry per
	 * equal device.
	 */
	private HashMap<XBeeDevice, MPart> partsByDevice = new HashMap();

	/**
	 * Once registered, device events can reach this object as soon as it is constructed.
	 */
	public ConsolesPerspectiveManager() {
		XBeeAddon.getXBeeConnectionsManager().addXBeeDevicesListener(this);
	}

	/**
	 * Adds an XBee console part to the console container for the given device. If
	 * the part already exists, it is not created.
	 * 
	 * @param xbeeDevice XBee device to add its XBee console.
	 */
	private void addConsolePart(XBeeDevice xbeeDevice) {
		// Returns without any change when an equal device already has a part, so repeated add
		// events don't create duplicate consoles.
		Iterator<XBeeDevice> i = partsByDevice.keySet().iterator();
		XBeeDevice dev;
		while (i.hasNext()) {
			dev = i.next();
			if (dev.equals(xbeeDevice)) {
				return;
			}
		}

		MPart consolePart = MBasicFactory.INSTANCE.createPart();
		// The element ID ends with the device address. refreshPerspective selects parts by that
		// suffix, and getXBeeDevice matches on the whole ID.
		consolePart.setElementId("com.pelviza.xctung.part.xbeeconsole." + xbeeDevice.getAddressString());
		// With firmware data, the label is "<node id> - <address>" when the firmware defines an NI
		// setting; otherwise it is just " - <address>".
		if (XctungPlugin.getDefault().getXBeeFirmwaresManager().getXBeeFirmware(xbeeDevice) != null) {
			if (XctungPlugin.getDefault().getXBeeFirmwaresManager().getXBeeFirmware(xbeeDevice)
					.getAtSetting("NI") != null)
				consolePart.setLabel(TextUtils.escapeAmpersands(xbeeDevice.getNodeIdentifier()) + " - "
						+ xbeeDevice.getAddressString());
			else
				consolePart.setLabel(" - " + xbeeDevice.getAddressString());
		} else {
			// Without firmware data, the node identifier itself decides: the value "ERROR" counts
			// as no usable identifier, so only the address is shown.
			if (!xbeeDevice.getNodeIdentifier().equals("ERROR"))
				consolePart.setLabel(TextUtils.escapeAmpersands(xbeeDevice.getNodeIdentifier()) + " - "
						+ xbeeDevice.getAddressString());
			else
				consolePart.setLabel(" - " + xbeeDevice.getAddressString());
		}
		// Users cannot close or move the console. It leaves the stack through removeConsolePart
		// when its device is removed, rediscovered or rebuilt.
		consolePart.setCloseable(false);
		consolePart.getTags().add("NoClose");
		consolePart.getTags().add("NoMove");
		consolePart.getTags().add("removeOnHide");
		consolePart.setIconURI("platform:/plugin/com.pelviza.xctung.uicomponents/icons/obj24/console.png");

		// The workbench creates XBeeConsoleView from this URI when the part is rendered. Until
		// then getObject() is null, which is why later methods check it before casting.
		consolePart.setContributionURI("bundleclass://com.pelviza.xctung/com.pelviza.xctung.ui.views.XBeeConsoleView");
		consolePart.setToBeRendered(true);
		consolePart.setParent(getConsolesContainer());

		// The part is registered before refreshPerspective runs, so the selection step can find
		// it.
		partsByDevice.put(xbeeDevice, consolePart);
		// Refreshes only when the active perspective ID starts with the consoles perspective ID;
		// otherwise the new part simply waits in the stack.
		if (XctungPlugin.getActivePerspectiveID()
				.startsWith("com.pelviza.xctung.perspectives.consolesPerspective")) {
			refreshPerspective();
		}
	}

	/**
	 * Returns the consoles container. All consoles parts are part of this
	 * container.
	 * 
	 * @return Consoles container.
	 */
	private static MElementContainer getConsolesContainer() {
		// Finds the part stack with ID com.pelviza.xctung.partstack.consoles in the active
		// window's application model; EModelService.find yields null when no such element exists.
		EModelService modelService = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getService(EModelService.class);
		MApplication app = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getService(MApplication.class);
		MElementContainer<MUIElement> container = (MElementContainer) modelService
				.find("com.pelviza.xctung.partstack.consoles", app);
		return container;
	}

	/**
	 * Removes the console part corresponding to the given XBee device.
	 * 
	 * @param xbeeDevice XBee device the console part to be removed is associated
	 *                   with.
	 */
	private void removeConsolePart(XBeeDevice xbeeDevice) {
		// A device with no console part returns before anything changes.
		MPart consolePart = getConsolePart(xbeeDevice);
		if (consolePart == null) {
			return;
		}
		// A rendered view is disconnected first, so its connection is closed before the part
		// leaves the model.
		if (consolePart.getObject() != null) {
			XBeeConsoleView console = (XBeeConsoleView) consolePart.getObject();
			console.disconnect();
		}
		MElementContainer<MUIElement> mainContainer = getConsolesContainer();
		// Removes the part from the container's children through the iterator, stopping at the
		// first equal element.
		Iterator<MUIElement> init = mainContainer.getChildren().iterator();
		MUIElement consolePartElem;
		while (init.hasNext()) {
			consolePartElem = init.next();
			if (consolePartElem.equals(consolePart)) {
				init.remove();
				break;
			}
		}
		// The map entry goes last. Until it is removed, addConsolePart treats the device as still
		// present.
		partsByDevice.remove(xbeeDevice);
	}

	/**
	 * Returns the XBee device associated with the given part.
	 * 
	 * @param part Part whose XBee device is requested.
	 * @return The associated XBee device, {@code null} if not found.
	 */
	public XBeeDevice getXBeeDevice(MPart part) {
		XBeeDevice xbeeDevice;

		// Matches by element ID rather than by part instance, so any MPart with the same ID
		// resolves to the device. Returns null when no part matches.
		Iterator<XBeeDevice> i = partsByDevice.keySet().iterator();
		while (i.hasNext()) {
			xbeeDevice = i.next();
			if (partsByDevice.get(xbeeDevice).getElementId().equals(part.getElementId())) {
				return xbeeDevice;
			}
		}
		return null;
	}

	/**
	 * Returns the console part associated with the given XBee device.
	 * 
	 * @param xbeeDevice XBee device the console part is requested.
	 * @return The console part associated with the given XBee device.
	 */
	public MPart getConsolePart(XBeeDevice xbeeDevice) {
		// A linear scan comparing keys with equals. It returns null when the device has no console
		// part.
		Iterator<XBeeDevice> i = partsByDevice.keySet().iterator();

		XBeeDevice device;
		while (i.hasNext()) {
			device = i.next();
			if (device.equals(xbeeDevice)) {
				return partsByDevice.get(device);
			}
		}
		return null;
	}

	/**
	 * Shows/selects the XBee console associated with the selected module in the
	 * console view.
	 */
	public void refreshPerspective() {
		// In the consoles perspective, a first console whose view has not been created yet is
		// created and then made visible, so the stack shows a rendered view.
		if (XctungPlugin.getActivePerspectiveID()
				.startsWith("com.pelviza.xctung.perspectives.consolesPerspective")) {
			MElementContainer<MUIElement> mainContainer = getConsolesContainer();
			if ((mainContainer.getChildren().size() > 0)
					&& (((MPart) mainContainer.getChildren().get(0)).getObject() == null)) {
				EPartService partService = PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getService(EPartService.class);
				// CREATE instantiates the view object, and VISIBLE then brings it on screen.
				partService.showPart((MPart) mainContainer.getChildren().get(0),
						EPartService.PartState.CREATE);
				partService.showPart((MPart) mainContainer.getChildren().get(0),
						EPartService.PartState.VISIBLE);
			}
		}

		// Selection handling runs in any perspective and stops when nothing is selected.
		XBeeDevice selectedDevice = XctungPlugin.getDefault().getXBeeDevicesManager()
				.getSelectedXBeeDevice();
		if (selectedDevice == null) {
			return;
		}
		// Remote modules never get a console part, so selecting one shows an error dialog instead.
		if (selectedDevice.isRemote()) {
			XctungPlugin.openError("Could not open console",
					"Remote discovered radio module does not have a communication console to be displayed.");
			return;
		}
		MPart consolePart = getConsolePart(selectedDevice);
		if (consolePart == null) {
			return;
		}
		// sub stays true unless the view exists and is detached. A detached console is raised by
		// activating the shell two levels above the part instead of changing the stack selection.
		boolean sub = true;
		if (consolePart.getObject() != null) {
			XBeeConsoleView console = (XBeeConsoleView) consolePart.getObject();
			if (!console.isAttached()) {
				sub = false;

				((Shell) consolePart.getParent().getParent().getWidget()).setActive();
			}
		}
		// Selects the first child whose element ID ends with the selected device's address, i.e.
		// "com.pelviza.xctung.part.xbeeconsole.<address>".
		if (sub) {
			MElementContainer<MUIElement> consolesContainer = getConsolesContainer();
			// Stops when the stack is not in the model.
			if (consolesContainer == null) {
				return;
			}
			MUIElement consolePartElem;
			Iterator<MUIElement> i = consolesContainer.getChildren().iterator();
			while (i.hasNext()) {
				consolePartElem = i.next();
				if (((MPart) consolePartElem).getElementId()
						.endsWith(selectedDevice.getAddressString())) {
					consolesContainer.setSelectedElement(consolePartElem);
					break;
				}
			}
		}
	}

	/**
	 * Highlights the main control in the XBee console associated with the selected
	 * XBee device (if available).
	 */
	public void highlightMainControl() {
		// Acts only on the selected device. No selection, no part, or a view that is not rendered
		// yet each end without effect.
		XBeeDevice sel = XctungPlugin.getDefault().getXBeeDevicesManager().getSelectedXBeeDevice();
		if (sel == null) {
			return;
		}
		MPart part = getConsolePart(sel);
		if (part == null) {
			return;
		}
		// Only a rendered console view is highlighted; getObject() is null until then.
		XBeeConsoleView console = (XBeeConsoleView) part.getObject();
		if (console == null) {
			return;
		}
		// The highlighted widget is the parent of the console control.
		XctungPlugin.highlightWidget(console.getConsoleControl().getParent());
	}

	/**
	 * Disconnects the view's console only; the part stays in the stack and in the map.
	 */
	public void deviceDisconnected(XBeeDevice device, String message) {
		MPart consolePart = getConsolePart(device);
		if (consolePart == null) {
			return;
		}
		if (consolePart.getObject() != null) {
			XBeeConsoleView console = (XBeeConsoleView) consolePart.getObject();
			console.disconnect();
		}
	}

	/**
	 * Local device add and remove events map directly onto part creation and removal. The
	 * remote-device and selection callbacks below do nothing.
	 */
	@Override
	public void localDeviceAdded(XBeeDevice xbeeDevice) {
		addConsolePart(xbeeDevice);
	}

	@Override
	public void localDeviceRemoved(XBeeDevice xbeeDevice) {
		removeConsolePart(xbeeDevice);
	}

	@Override
	public void remoteDeviceAdded(XBeeDevice parentDevice, XBeeDevice remoteDevice) { }

	@Override
	public void remoteDeviceRemoved(XBeeDevice parentDevice, XBeeDevice remoteDevice) { }

	@Override
	public void selectedLocalDevice(XBeeDevice xbeeDevice) { }

	@Override
	public void selectedRemoteDevice(XBeeDevice parentDevice, XBeeDevice remoteDevice) { }

	/**
	 * Only a refresh of the currently selected device relabels its console. syncExec blocks the
	 * caller until the UI thread has applied the change.
	 */
	@Override
	public void refreshDeviceInfo(XBeeDevice selectedDevice, XBeeDevice refreshedDevice) {
		if (!refreshedDevice.equals(selectedDevice)) {
			return;
		}
		XctungPlugin.getStandardDisplay().syncExec(new ConsoleLabelUpdater(this, refreshedDevice));
	}

	@Override
	public void synchModuleInfo(XBeeDevice xbeeDevice, boolean verify, boolean advanced, boolean wifi,
			boolean lookFor, boolean sucess) {
		// With verify set on a local device whose view exists, a connected console is reconnected
		// by disconnecting and then connecting. A disconnected console is left alone.
		if ((!xbeeDevice.isRemote()) && (verify) && (getConsolePart(xbeeDevice).getObject() != null)) {
			XBeeConsoleView console = (XBeeConsoleView) getConsolePart(xbeeDevice).getObject();
			if (console.getConsoleControl().isConnected()) {
				console.disconnect();
				console.connect();
			}
		}
		if (!xbeeDevice.isRemote()) {
			// With advanced set, the console is rebuilt when its control type no longer fits the
			// device mode: AT mode needs an XBeeATConsoleControl, and any other mode must not have
			// one. A part with no rendered view is rebuilt as well.
			if (advanced) {
				boolean restartConsole = false;
				if (getConsolePart(xbeeDevice).getObject() != null) {
					XBeeConsoleView console = (XBeeConsoleView) getConsolePart(xbeeDevice).getObject();
					boolean atModeActive = (console.getConsoleControl() instanceof XBeeATConsoleControl);
					if (xbeeDevice.getMode() == XBeeMode.AT) {
						if (!atModeActive) {
							restartConsole = true;
							console.disconnect();
						}
					} else if (atModeActive) {
						restartConsole = true;
						console.disconnect();
					}
				} else {
					restartConsole = true;
				}
				// The rebuild order matters. The device is disconnected and the old part removed,
				// which clears its map entry, so addConsolePart passes its duplicate check and
				// creates a fresh part.
				if (restartConsole) {
					xbeeDevice.disconnect();
					removeConsolePart(xbeeDevice);
					addConsolePart(xbeeDevice);
				}
			}
		}
	}

	@Override
	public String getPerspectiveId() {
		return "com.pelviza.xctung.perspectives.consolesPerspective";
	}

	/**
	 * With force set, the selected console is shown and selected; otherwise only its main control
	 * is highlighted.
	 */
	@Override
	public void refreshPerspective(boolean force) {
		if (force) {
			refreshPerspective();
		} else {
			highlightMainControl();
		}
	}

	/**
	 * The old part is removed before the new device gets its own part, with an ID built from its
	 * address.
	 */
	@Override
	public void deviceRediscovered(XBeeDevice oldDevice, XBeeDevice newDevice) {
		removeConsolePart(oldDevice);
		addConsolePart(newDevice);
	}

	/**
	 * Never vetoes a firmware update.
	 */
	@Override
	public boolean preUpdateFirmware(XBeeDevice xbeeDevice) {
		return true;
	}

	@Override
	public void postUpdateFirmware(XBeeDevice xbeeDevice) { }

	public void processStopped(String processStopped, XBeeDevice xbeeDevice) { }

	public void processStarted(String processStopped, XBeeDevice xbeeDevice) { }

	public void deviceAboutToDisconnect(XBeeDevice xbeeDevice, String disconnectMessage) { }

	public void deviceConnected(XBeeDevice xbeeDevice, String message) { }

	/**
	 * Each icon setter hands its updater to the display's syncExec, so the model change runs on
	 * the UI thread and the caller waits for it.
	 */
	public void setConsoleIconConnected(XBeeDevice xbeeDevice, boolean connected) {
		XctungPlugin.getStandardDisplay().syncExec(new ConsoleConnectedIconUpdater(this, xbeeDevice, connected));
	}

	public void setConsoleIconSent(XBeeDevice xbeeDevice) {
		XctungPlugin.getStandardDisplay().syncExec(new ConsoleSentIconUpdater(this, xbeeDevice));
	}

	public void setConsoleIconReceived(XBeeDevice xbeeDevice) {
		XctungPlugin.getStandardDisplay().syncExec(new ConsoleReceivedIconUpdater(this, xbeeDevice));
	}
}
