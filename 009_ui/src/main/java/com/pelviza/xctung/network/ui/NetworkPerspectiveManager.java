/*
 * Keeps one Network part and one Network model for each local radio module that can run network
 * discovery, and keeps the workbench's networks part stack in step with the device list. The
 * constructor registers the manager as a devices listener. Device callbacks (added, removed,
 * rediscovered, module info synchronized) call addNetwork and removeNetwork, which fill and clear
 * both maps together, so a device has either both entries or neither. Perspective refreshes select
 * the part of the selected device, using its local device when it is remote, or show an error when
 * that module cannot discover networks. Connection callbacks only tell an open view to disconnect.
 */
package com.pelviza.xctung.network.ui;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.IPerspectiveListener;
import com.pelviza.xctung.IXBeeDevicesListener;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.managers.XBeeDevicesManager;
import com.pelviza.xctung.network.core.model.Network;
import com.pelviza.xctung.network.core.model.NetworkDiscoveryJob;
import com.pelviza.xctung.network.ui.views.NetworkView;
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
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Class to manage the Network perspective.
 */
public class NetworkPerspectiveManager implements IXBeeDevicesListener, IXBeeConnectionListener, IPerspectiveListener {

	public static final String ID = "com.pelviza.xctung.network.part.network"; //$NON-NLS-1$
	public static final String TAG_NO_MOVE = "NoMove"; //$NON-NLS-1$
	public static final String TAG_NO_CLOSE = "NoClose"; //$NON-NLS-1$

	/**
	 * Element ID of the part stack that getNetworksPartStack looks up; every network part is
	 * attached to it and removed from it.
	 */
	public static final String PARTSTACK_NETWORKS = "com.pelviza.xctung.network.partstack.networks"; //$NON-NLS-1$
	/**
	 * Set as the contribution URI of each part, so rendering a part instantiates a NetworkView as
	 * its object, which the casts below rely on.
	 */
	public static final String NETWORK_URI_CONTRIBUTION = "bundleclass://com.pelviza.xctung.network.ui/com.pelviza.xctung.network.ui.views.NetworkView";
	private static final String NETWORK_URI_ICON = "platform:/plugin/com.pelviza.xctung.uicomponents/icons/obj24/network.png";

	private static final String ERROR_TITLE_NON_SUPPORTED_NETWORK = "Could not open network";
	private static final String ERROR_INVALID_DEVICE = "Invalid radio module.";
	private static final String ERROR_NON_SUPPORTED_NETWORK_AT = "Radio modules in Transparent mode do not support the network discovery process.\n\nChange the operation mode to API to be able to discovered the radio module network.";
	/**
	 * The {0} placeholder is filled with the protocol description through NLS.bind in
	 * getNotSupportedError.
	 */
	private static final String ERROR_NON_SUPPORTED_NETWORK_PROTOCOL = "{0} radio modules do not support the network discovery process.";

	/**
	 * Local device to its network part; lookups walk the keys with equals instead of calling get
	 * directly.
	 */
	private HashMap<XBeeDevice, MPart> networkPartsList = new HashMap<XBeeDevice, MPart>();
	/**
	 * Local device to its Network model; same keys as networkPartsList because addNetwork and
	 * removeNetwork change both maps.
	 */
	private HashMap<XBeeDevice, Network> networkList = new HashMap<>();

	/**
	 *  Class constructor. Instantiates a new {@link NetworkPerspectiveManager} object.
	 */
	public NetworkPerspectiveManager() {
		// Registers for device events so that localDeviceAdded, localDeviceRemoved and the other
		// device callbacks reach this manager.
		XBeeAddon.getXBeeConnectionsManager().addXBeeDevicesListener(this);
	}

	/**
	 * Returns the {@link XBeeDevice} associated to the provided part.
	 * 
	 * @return The {@link XBeeDevice} associated to the provided part.
	 */
	public XBeeDevice getXBeeDevice(MPart part) {
		// Matches on element ID, not on identity, so any part with the same ID (built from the
		// address in addNetwork) resolves to the device; returns null when none matches.
		for (XBeeDevice device: networkPartsList.keySet()) {
			if (networkPartsList.get(device).getElementId().equals(part.getElementId()))
				return device;
		}

		return null;
	}

	/**
	 * Returns the {@code Network} associated to the given {@code XBeeDevice}.
	 *  
	 * @param device The device to get its network.
	 * @return The network of the given device. 
	 */
	public Network getNetwork(XBeeDevice device) {
		// Null when the device was never added, for example because it runs in AT mode or uses a
		// protocol without discovery.
		return networkList.get(device);
	}

	/**
	 * Refreshes all the opened Network views.
	 */
	public void refreshNetworkViews() {
		for (XBeeDevice device: networkPartsList.keySet()) {
			MPart part = networkPartsList.get(device);

			// The part's object stays null until the workbench renders it, so parts never shown
			// are skipped instead of cast.
			if (part == null)
				continue;

			final Object obj = part.getObject();
			if (obj == null)
				continue;

			((NetworkView)part.getObject()).refresh();
		}
	}

	/**
	 * Stops all the active discovery processes in the network.
	 */
	void stopAllNetworkJobs() {
		if (networkList == null || networkList.size() == 0)
			return;

		for (XBeeDevice device: networkList.keySet()) {
			Network network = networkList.get(device);
			if (network == null)
				continue;

			// Asks each network to stop discovering, then polls every 100 ms until
			// discoveryRunning is false, so networks are stopped one after another; an interrupt
			// is ignored and the wait continues.
			network.discover(false, false);
			while (network.discoveryRunning()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					//continue
				}
			}
		}
	}

	/* Private methods  */

	private void addNetwork(XBeeDevice device) {
		// Null devices, AT mode and protocols outside the list in isSupportedMesh get no part and
		// no model.
		if (!isSupportedMesh(device))
			return;

		// A device already present makes the call a no-op, so repeated calls from synchModuleInfo
		// never create a second part.
		for (XBeeDevice xbee: networkPartsList.keySet()) {
			if (xbee.equals(device))
				return;
		}

		MPart newPart = MBasicFactory.INSTANCE.createPart();
		// The ID ends with the address string; selectNetwork finds the part by that suffix, and
		// getXBeeDevice by the whole ID.
		newPart.setElementId("com.pelviza.xctung.network.part.network." + device.getAddressString()); //NON-NLS-1
		// Ampersands in the node identifier are escaped because SWT reads a single ampersand in a
		// label as a mnemonic marker.
		newPart.setLabel(TextUtils.escapeAmpersands(device.getNodeIdentifier()) + " - " + device.getAddressString());
		newPart.setCloseable(false);
		newPart.getTags().add(TAG_NO_CLOSE);
		newPart.getTags().add(TAG_NO_MOVE);
		newPart.getTags().add("removeOnHide");
		newPart.setIconURI(NETWORK_URI_ICON);
		newPart.setContributionURI(NETWORK_URI_CONTRIBUTION);
		newPart.setToBeRendered(true);
		// Setting the parent adds the part to the children of the networks stack, where
		// removeNetwork and selectNetwork look for it.
		newPart.setParent(getNetworksPartStack());

		networkPartsList.put(device, newPart);
		// The progress handler starts with a null monitor; its stopDiscovery replaces the monitor
		// with the one of its own progress dialog.
		networkList.put(device, new Network(device, new NetworkOperationProgressHandler(null), new NodeEventHandler()));

		// Only refreshes when the network perspective is active, so adding a device elsewhere
		// selects nothing.
		if (XctungPlugin.getActivePerspectiveID().startsWith("com.pelviza.xctung.network.perspectives.networkPerspective"))
			refreshPerspective();
	}

	@SuppressWarnings("unchecked")
	private MElementContainer<MUIElement> getNetworksPartStack() {
		EModelService modelService = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(EModelService.class);
		// Searches the application model of the active workbench window for the stack by its ID.
		return (MElementContainer<MUIElement>) modelService.find(PARTSTACK_NETWORKS,
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(MApplication.class));
	}

	private void removeNetwork(XBeeDevice device) {
		MPart networkPart = getNetworkPart(device);
		if (networkPart == null)
			return;

		// Disconnect the network view if it is open.
		if (networkPart.getObject() != null)
			((NetworkView)networkPart.getObject()).connect(false);

		// Remove part.
		MElementContainer<MUIElement> mstack = getNetworksPartStack();
		// Removes the first child equal to the part and stops, since addNetwork never attaches two
		// parts for one device.
		Iterator<MUIElement> it = mstack.getChildren().iterator();
		while (it.hasNext()) {
			MUIElement curElem = it.next();
			if (curElem.equals(networkPart)) {
				it.remove();
				break;
			}
		}

		// Both maps are cleared together, so getNetwork returns null for the device afterwards.
		networkPartsList.remove(device);
		networkList.remove(device);
	}

	private MPart getNetworkPart(XBeeDevice device) {
		for (XBeeDevice xbee: networkPartsList.keySet()) {
			if (xbee.equals(device))
				return networkPartsList.get(xbee);
		}
		return null;
	}

	private void refreshNetworkLabel(XBeeDevice device) {
		MPart networkPart = getNetworkPart(device);
		if (networkPart == null)
			return;

		networkPart.setLabel(TextUtils.escapeAmpersands(device.getNodeIdentifier()) + " - " + device.getAddressString());
	}

	private void selectNetwork(XBeeDevice device) {
		MPart networkPart = getNetworkPart(device);
		if (networkPart == null)
			return;

		// A detached view lives in its own window, so its shell is activated instead of selecting
		// the part in the stack.
		boolean selectNetwork = true;
		// Check if network part was detached.
		if (networkPart.getObject() != null) {
			final NetworkView view = (NetworkView)networkPart.getObject();
			if (!view.isAttached()) {
				selectNetwork = false;
				// For a detached part the grandparent's widget is that window's Shell.
				Object partWindow = networkPart.getParent().getParent().getWidget();
				((Shell)partWindow).setActive();
			}
		}

		if (selectNetwork) {
			MElementContainer<MUIElement> mstack = getNetworksPartStack();
			if (mstack == null)
				return;

			// Select part.
			Iterator<MUIElement> it = mstack.getChildren().iterator();
			while (it.hasNext()) {
				MUIElement curElem = it.next();

				// The element ID was built as prefix plus address, so the address suffix
				// identifies the device's part.
				if (((MPart)curElem).getElementId().endsWith(device.getAddressString())) {
					mstack.setSelectedElement(curElem);
					break;
				}
			}
		}
	}

	private void refreshPerspective() {

		// Forces the first part of the stack to be created and made visible if it has not been
		// rendered yet, so the perspective never opens empty.
		if (XctungPlugin.getActivePerspectiveID().startsWith("com.pelviza.xctung.network.perspectives.networkPerspective")) {
			// Make sure the first Network view is created.
			MElementContainer<MUIElement> mstack = getNetworksPartStack();
			if (mstack.getChildren().size() > 0) {
				MPart part = (MPart) mstack.getChildren().get(0);
				if (part.getObject() == null) {
					// Part is not being rendered, create the corresponding view.
					final EPartService partService =
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(EPartService.class);
					partService.showPart(part, EPartService.PartState.CREATE);
					partService.showPart(part, EPartService.PartState.VISIBLE);
				}
			}
		}

		// A remote selection is mapped to its local device, because network parts exist only for
		// local devices.
		XBeeDevicesManager devicesManager = getXBeeDevicesManager();
		XBeeDevice device = devicesManager.getSelectedXBeeDevice();
		if (device == null)
			return;

		// If the device is remote, use its local device.
		if (device.isRemote())
			device = devicesManager.getLocalXbeeDevice(device);

		// Only do this if the firmware supports networking.
		if (!isSupportedMesh(device)) {
			// Mode is checked before protocol, so a module in AT mode gets the AT message whatever
			// its protocol.
			XctungPlugin.openError(ERROR_TITLE_NON_SUPPORTED_NETWORK, getNotSupportedError(device));
			return;
		}

		selectNetwork(device);
	}

	private void highlightMainControl() {
		XBeeDevice selectedDevice = getXBeeDevicesManager().getSelectedXBeeDevice();
		if (selectedDevice == null)
			return;

		MPart networkPart = getNetworkPart(selectedDevice);
		if (networkPart == null || networkPart.getObject() == null)
			return;

		((NetworkView)networkPart.getObject()).highlight();
	}

	private XBeeDevicesManager getXBeeDevicesManager() {
		return XctungPlugin.getDefault().getXBeeDevicesManager();
	}

	/**
	 * The accepted protocols must match the list in getNotSupportedError, or the error message
	 * would be null for a rejected device.
	 */
	private boolean isSupportedMesh(XBeeDevice device) {
		if (device == null)
			return false;

		// AT mode does not support networking.
		if (device.getMode() == XBeeMode.AT)
			return false;

		XBeeProtocol protocol = device.getXBeeProtocol();
		switch (protocol) {
		case ZIGBEE:
		case RAW_802_15_4:
		case DIGI_MESH:
		case XTEND_DM:
		case DIGI_POINT:
		case ZNET:
		case XLR:
		case XLR_DM:
		case SX:
		case XLR_MODULE:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Returns null for a supported device; refreshPerspective calls it only after isSupportedMesh
	 * has returned false.
	 */
	private String getNotSupportedError(XBeeDevice device) {
		String error = null;
		if (device == null)
			return ERROR_INVALID_DEVICE;

		// Check the mode first.
		if (device.getMode() == XBeeMode.AT)
			return ERROR_NON_SUPPORTED_NETWORK_AT;

		XBeeProtocol protocol = device.getXBeeProtocol();
		switch (protocol) {
		case ZIGBEE:
		case RAW_802_15_4:
		case DIGI_MESH:
		case XTEND_DM:
		case DIGI_POINT:
		case ZNET:
		case XLR:
		case XLR_DM:
		case SX:
		case XLR_MODULE:
			break;
		default:
			error = NLS.bind(ERROR_NON_SUPPORTED_NETWORK_PROTOCOL, protocol.getDescription());
			break;
		}
		return error;
	}

	/* 
	 *  IXBeeConnectionListener
	 */

	@Override
	public void processStopped(String processID, XBeeDevice localXBeeDevice) {
		if (processID == null)
			return;

		// Only the end of the network discovery process is treated as a disconnection; other
		// process IDs are ignored.
		if (processID.equals(NetworkDiscoveryJob.PROCESS_ID_NETWORK_DISCOVERY))
			deviceDisconnected(localXBeeDevice, processID);
	}

	@Override
	public void processStarted(String processID, XBeeDevice localXBeeDevice) {
	}

	@Override
	public void deviceAboutToDisconnect(XBeeDevice localXBeeDevice, String processID) {
	}

	@Override
	public void deviceDisconnected(XBeeDevice localXBeeDevice, String processID) {
		// Only disconnects the open view; the part and Network stay registered.
		final MPart networkPart = getNetworkPart(localXBeeDevice);
		if (networkPart == null)
			return;

		// Disconnect the network view if it is open.
		if (networkPart.getObject() != null) {
			final NetworkView view = (NetworkView)networkPart.getObject();
			view.connect(false);
		}
	}

	@Override
	public void deviceConnected(XBeeDevice localXBeeDevice, String processID) {
	}

	/*
	 *  IPerspectiveListener.
	 */

	@Override
	public String getPerspectiveId() {
		// Also used as the prefix in the startsWith checks of addNetwork and refreshPerspective.
		return "com.pelviza.xctung.network.perspectives.networkPerspective";
	}

	@Override
	public void refreshPerspective(boolean checked) {
		// A true flag runs the full refresh and selection; false only highlights the selected
		// device's view.
		if (checked) {
			refreshPerspective();
		} else {
			highlightMainControl();
		}
	}

	/*
	 * IXBeeDevicesListener
	 */

	@Override
	public void localDeviceAdded(XBeeDevice xbeeDevice) {
		addNetwork(xbeeDevice);
	}

	@Override
	public void localDeviceRemoved(XBeeDevice xbeeDevice) {
		removeNetwork(xbeeDevice);
	}

	@Override
	public void remoteDeviceAdded(XBeeDevice localXBeeDevice, XBeeDevice remoteXBeeDevice) {
	}

	@Override
	public void remoteDeviceRemoved(XBeeDevice localXBeeDevice, XBeeDevice remoteXBeeDevice) {
	}

	@Override
	public void selectedLocalDevice(XBeeDevice localXBeeDevice) {
	}

	@Override
	public void selectedRemoteDevice(XBeeDevice localXBeeDevice, XBeeDevice remoteXBeeDevice) {
	}

	@Override
	public void refreshDeviceInfo(final XBeeDevice xbeeDevice, XBeeDevice newDeviceInfo) {
		// Ignores info for another device; the 16-bit address is copied into the existing instance
		// because it is the key of both maps.
		if (!newDeviceInfo.equals(xbeeDevice))
			return;
		xbeeDevice.set16bitAddress(newDeviceInfo.get16bitAddress());

		final Network network = networkList.get(xbeeDevice);
		if (network != null)
			network.notifyLocalDeviceChanged(xbeeDevice);

		// The label is changed on the UI thread, and syncExec blocks until it is done.
		XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				refreshNetworkLabel(xbeeDevice);
			}
		});
	}

	@Override
	public void synchModuleInfo(XBeeDevice xbeeDevice, boolean includeComPort, boolean includeDeviceInfo, boolean includeStreams, boolean waitForAvailability, boolean notify) {
		// On a COM port change, an open and connected view is disconnected, given 500 ms, and
		// reconnected.
		if (!xbeeDevice.isRemote() && includeComPort) {
			if (getNetworkPart(xbeeDevice) != null && getNetworkPart(xbeeDevice).getObject() != null) {
				final NetworkView view = (NetworkView)getNetworkPart(xbeeDevice).getObject();
				if (view.isConnected()) {
					// Disconnect the module.
					view.connect(/*connect*/false);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {}
					// Connect the module.
					view.connect(/*connect*/true);
				}
			}
		}

		if (!xbeeDevice.isRemote() && includeDeviceInfo) {
			MPart networkPart = getNetworkPart(xbeeDevice);
			// Example: a module switched from API to AT has a part, so it is disconnected and
			// removed; switched back, it has no part and is added. With a part and a mode other
			// than AT, addNetwork finds the device present and changes nothing.
			if (networkPart == null && xbeeDevice.getMode() != XBeeMode.AT) {
				// Add the network part.
				addNetwork(xbeeDevice);
			} else if (networkPart != null){
				final NetworkView view = (NetworkView)networkPart.getObject();
				// Remove network part if active mode is AT.
				if (xbeeDevice.getMode() == XBeeMode.AT) {
					// Disconnect the module.
					if (view != null)
						view.connect(/*connect*/false);

					removeNetwork(xbeeDevice);
				} else {
					addNetwork(xbeeDevice);
				}
			} else {
				// Remove all possible components.
				removeNetwork(xbeeDevice);
			}
		}
	}

	@Override
	public void deviceRediscovered(XBeeDevice oldDevice, XBeeDevice newDevice) {
		// The old instance is removed before the new one is added, so the new device is not
		// treated as a duplicate.
		removeNetwork(oldDevice);
		addNetwork(newDevice);
	}

	@Override
	public boolean preUpdateFirmware(XBeeDevice localXBeeDevice) {
		// Never blocks a firmware update.
		return true;
	}

	@Override
	public void postUpdateFirmware(XBeeDevice updatedLocalXbeeDevice) {
	}
}
