package com.pelviza.xctung.network;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xctung.IPerspectiveListener;
import com.pelviza.xctung.IXBeeDevicesListener;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.managers.XBeeDevicesManager;
import com.pelviza.xctung.network.core.model.Network;
import com.pelviza.xctung.network.ui.views.NetworkView;
import com.pelviza.xctung.xbee.IXBeeConnectionListener;
import com.pelviza.xctung.xbee.XBeePlugin;

import java.util.HashMap;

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
 * The {@code NetworkPerspectiveManager} is used to handle the network perspective by managing the 
 * network parts of the local XBee devices.
 */
public class NetworkPerspectiveManager implements IXBeeDevicesListener, IXBeeConnectionListener, IPerspectiveListener {
	
	/**
	 * Each device's part id is this prefix, a dot and the device address string. getXBeeDevice and
	 * selectNetwork depend on that shape.
	 */
	public static final String ID = "com.pelviza.xctung.network.part.network"; //$NON-NLS-1$
	
	public static final String TAG_NO_MOVE = "NoMove"; //$NON-NLS-1$
	public static final String TAG_NO_CLOSE = "NoClose"; //$NON-NLS-1$
	public static final String PARTSTACK_NETWORKS = "com.pelviza.xctung.network.partstack.networks"; //$NON-NLS-1$
	
	public static final String NETWORK_URI_CONTRIBUTION = "bundleclass://com.pelviza.xctung.network/com.pelviza.xctung.network.ui.views.NetworkView";  //$NON-NLS-1$
	private static final String NETWORK_URI_ICON = "platform:/plugin/com.pelviza.xctung.uicomponents/icons/obj24/network.png"; //$NON-NLS-1$
	
	private static final String ERROR_TITLE_NON_SUPPORTED_NETWORK = "Could not open network"; //$NON-NLS-1$
	private static final String ERROR_INVALID_DEVICE = "Invalid radio module."; //$NON-NLS-1$
	private static final String ERROR_NON_SUPPORTED_NETWORK_AT = "Radio modules in Transparent mode do not support the network discovery process.\n\nChange the operation mode to API to be able to discovered the radio module network."; //$NON-NLS-1$
	private static final String ERROR_NON_SUPPORTED_NETWORK_PROTOCOL = "{0} radio modules do not support the network discovery process."; //$NON-NLS-1$
	
	/**
	 * Both maps are keyed by XBeeDevice equality. If a device's Network could not be created, its
	 * part stays here with no entry in networkList, so getNetwork can return null for a device
	 * that has a part.
	 */
	private HashMap<XBeeDevice, MPart> networkPartsList = new HashMap<XBeeDevice, MPart>();
	private HashMap<XBeeDevice, Network> networkList = new HashMap<XBeeDevice, Network>();
	
	/**
	 * Constructor to instantiate the Network Perspective Manager.
	 */
	public NetworkPerspectiveManager() {
		XBeePlugin.getDefault().getXBeeConnectionsManager().addXBeeDevicesListener(this);
	}
	
	/**
	 * Retrieves the XBee device associated with the given part.
	 * 
	 * @param part The part.
	 * @return The XBee device, {@code null} if not found.
	 */
	public XBeeDevice getXBeeDevice(MPart part) {
		// Matches on element id rather than on the part instance. Returns the first device whose
		// part id is equal, or null when there is none.
		for (XBeeDevice device: networkPartsList.keySet()) {
			MPart networkPart = networkPartsList.get(device);
			if (networkPart.getElementId().equals(part.getElementId()))
				return device;
		}
		return null;
	}
	
	/**
	 * Retrieves the network registered for the specified XBee device.
	 * 
	 * @param device XBee device.
	 * @return The network.
	 */
	public Network getNetwork(XBeeDevice device) {
		return networkList.get(device);
	}
	
	/**
	 * Force to refresh all network views
	 */
	public void refreshNetworkViews() {
		for (XBeeDevice localDevice : networkPartsList.keySet()) {
			MPart networkPart = networkPartsList.get(localDevice);
			if (networkPart == null || networkPart.getObject() == null)
				continue; 
			((NetworkView)networkPart.getObject()).refresh();
		}
	}
	
	/**
	 * Stop all network jobs/processes
	 */
	void stopAllNetworkJobs() {
		
		if (networkList == null || networkList.size() == 0)
			return;
		
		for (XBeeDevice localDevice : networkList.keySet()) {
			
			Network network = networkList.get(localDevice);
			if (network == null)
				continue;
			
			// Blocks the calling thread. Each discovery is told to stop and then polled every 100
			// ms until it reports it is no longer running. Interrupts are swallowed, so the wait
			// ends only when the discovery stops.
			network.discover(false, false);
			while (network.discoveryRunning()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					//ignored
				}
			}
		}
	}

	/**
	 * Adds a new network to the Network Perspective.
	 *
	 * @param device Local XBee device to which the network is associated.
	 */
	private void addNetwork(XBeeDevice device) {
		
		//Check if module is supporting the network perspective
		if (!isSupportedMesh(device))
			return;
		
		// Check whether the device is not already added to the network list.
		for (XBeeDevice localDevice: networkPartsList.keySet())
			if (localDevice.equals(device))
				return;
		
		// Create a new part.
		MPart part = MBasicFactory.INSTANCE.createPart();
		
		// Modify the part.
		part.setElementId(ID+"."+device.getAddressString()); //$NON-NLS-1$
		// Same label format as refreshNetworkLabel; keep the two in sync.
		part.setLabel(device.getNodeIdentifier()+" - "+device.getAddressString()); //$NON-NLS-1$
		part.setCloseable(false);
		part.getTags().add(TAG_NO_CLOSE);
		part.getTags().add(TAG_NO_MOVE);
		// With this tag, the forced hide in removeNetwork removes the part from the application
		// model instead of leaving it hidden.
		part.getTags().add(EPartService.REMOVE_ON_HIDE_TAG);
		part.setIconURI(NETWORK_URI_ICON);
		part.setContributionURI(NETWORK_URI_CONTRIBUTION);
		part.setToBeRendered(true);
		part.setParent(getNetworksPartStack());
		
		// Add the part to the network parts list.
		networkPartsList.put(device, part);
		
		// A failed Network creation shows an error but leaves the part registered in
		// networkPartsList.
		try {
			// Add new network to networks list to manage new device's discovery
			// processes   
			networkList.put(device, new Network(device));
		} catch (XBeeException e) {
			XctungPlugin.openError(ERROR_TITLE_NON_SUPPORTED_NETWORK, ERROR_INVALID_DEVICE);
		}
		
		// Refresh the perspective only if is the selected.
		if (XctungPlugin.getActivePerspectiveID().equals("com.pelviza.xctung.network.perspectives.networkPerspective")) //$NON-NLS-1$
			refreshPerspective();
	}
	
	@SuppressWarnings("unchecked")
	private MElementContainer<MUIElement> getNetworksPartStack() {
		// Both services come from the active workbench window, which is null off the UI thread.
		EModelService modelService = (EModelService) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(EModelService.class);
		MApplication application = (MApplication) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(MApplication.class);
		return (MElementContainer<MUIElement>) modelService.find(PARTSTACK_NETWORKS, application);
	}
	
	/**
	 * Removes the given local device from the network list.
	 * 
	 * @param device Local {@code XBeeDevice} to remove.
	 * 
	 * @see XBeeDevice
	 */
	private void removeNetwork(XBeeDevice device) {
		
		MPart networkPart = getNetworkPart(device);
		if (networkPart == null)
			return; 
		
		if (networkPart.getObject() != null)
			((NetworkView)networkPart.getObject()).connect(false);
		
		// The part is unrendered and activated before the forced hide. Outside the network
		// perspective it is also made invisible.
		EPartService partService = (EPartService) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(EPartService.class);
		networkPart.setToBeRendered(false);
		partService.showPart(networkPart, EPartService.PartState.ACTIVATE);
		if (!XctungPlugin.getActivePerspectiveID().equals("com.pelviza.xctung.network.perspectives.networkPerspective")) //$NON-NLS-1$
			networkPart.setVisible(false);
		// Hide it.
		partService.hidePart(networkPart, true);

		// Update the parts lists.
		networkPartsList.remove(device);
		// The maps are cleared only after the hide, so getNetworkPart still finds the part while
		// it is being hidden.
		networkList.remove(device);
	}
	
	private MPart getNetworkPart(XBeeDevice device) {
		for (XBeeDevice currentDevice: networkPartsList.keySet())
			if (currentDevice.equals(device))
				return networkPartsList.get(currentDevice);
		return null;
	}
	
	private void refreshNetworkLabel(XBeeDevice device) {
		MPart networkPart = getNetworkPart(device);
		if (networkPart == null)
			return; 
		networkPart.setLabel(device.getNodeIdentifier()+" - "+device.getAddressString()); //$NON-NLS-1$
	}

	/**
	 * Selects the part that corresponds to the specified XBee device.
	 * 
	 * @param device The XBee device to select the network.
	 */
	private void selectNetwork(XBeeDevice device) {
		
		MPart networkPart = getNetworkPart(device);
		if (networkPart == null)
			return;
		
		// A detached view lives in its own window. Its shell, the widget two containers up, is
		// activated, and the part stack selection is skipped.
		boolean activeShell = true;
		if (networkPart.getObject() != null && !((NetworkView)networkPart.getObject()).isAttached()) {
			activeShell = false;
			((Shell)networkPart.getParent().getParent().getWidget()).setActive();
		}
		
		if (activeShell) {
			MElementContainer<MUIElement> networkPartStack = getNetworksPartStack();
			if (networkPartStack == null)
				return; 

			for (MUIElement part : networkPartStack.getChildren())
				if (((MPart)part).getElementId().endsWith(device.getAddressString())) {
					networkPartStack.setSelectedElement(part);
					break;
				}
		}
	}
	
	@SuppressWarnings({ "rawtypes" })
	private void refreshPerspective() {
		
		// Create and show the first part if it has not been rendered yet.
		if (XctungPlugin.getActivePerspectiveID().equals("com.pelviza.xctung.network.perspectives.networkPerspective")) { //$NON-NLS-1$
			MElementContainer partStack =  getNetworksPartStack();
			// Only the first part in the stack is created and shown, and only while it has no
			// rendered object yet.
			if (partStack.getChildren().size() > 0) {
				MPart part = (MPart)partStack.getChildren().get(0);
				if (part.getObject() == null) {
					EPartService partService = (EPartService) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(EPartService.class);
					partService.showPart(part, EPartService.PartState.CREATE);
					partService.showPart(part, EPartService.PartState.VISIBLE);
				}
			}
		}

		XBeeDevice selectedDevice = getXBeeDevicesManager().getSelectedXBeeDevice();
		if (selectedDevice == null)
			return;
		
		//Check if local selected device is supporting the network perspective
		if (selectedDevice.isRemote())
			selectedDevice = getXBeeDevicesManager().getLocalXbeeDevice(selectedDevice);
		if (!isSupportedMesh(selectedDevice)) {
			XctungPlugin.openError(ERROR_TITLE_NON_SUPPORTED_NETWORK, getNotSupportedError(selectedDevice));
			return;
		}
		
		selectNetwork(selectedDevice);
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
	
	private boolean isSupportedMesh(XBeeDevice device) {

		if (device == null)
			return false;
		// A device in Transparent (AT) mode never supports discovery, whatever its protocol.
		if (device.getMode() == XBeeMode.AT)
			return false;
		
		// Keep this list equal to the one in getNotSupportedError, which returns null exactly for
		// these protocols.
		switch (device.getXBeeProtocol()) {
		case ZIGBEE:
		case RAW_802_15_4:
		case DIGI_MESH:
		case ZNET:
		case DIGI_POINT:
		case XTEND_DM:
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
	 * Gives the reason isSupportedMesh rejected the device, or null for a supported one.
	 */
	private String getNotSupportedError(XBeeDevice device) {

		if (device == null)
			return ERROR_INVALID_DEVICE;
		if (device.getMode() == XBeeMode.AT)
			return ERROR_NON_SUPPORTED_NETWORK_AT;
		
		switch (device.getXBeeProtocol()) {
		case ZIGBEE:
		case RAW_802_15_4:
		case DIGI_MESH:
		case ZNET:
		case DIGI_POINT:
		case XTEND_DM:
		case XLR:
		case XLR_DM:
		case SX:
			return null;
		case XLR_MODULE:
			return null;
		default:
			return NLS.bind(ERROR_NON_SUPPORTED_NETWORK_PROTOCOL, device.getXBeeProtocol().getDescription());
		}
	}
	
	@Override
	public void processStarted(final String process, final XBeeDevice currentXBeeDevice) {
		//Nothing to do
	}
	
	@Override
	public void processStopped(final String process, final XBeeDevice currentXBeeDevice) {
		
		if (process == null)
			return; 

		// Only this device's discovery process, named "Network discovery for <address>", counts.
		// Its end is handled like a disconnect, which disconnects the view.
		if (process.equals(NLS.bind("Network discovery for {0}", currentXBeeDevice!=null?currentXBeeDevice.getAddressString():"null"))) //$NON-NLS-1$ //$NON-NLS-2$
			deviceDisconnected(currentXBeeDevice, process);
	}

	@Override
	public void deviceAboutToDisconnect(final XBeeDevice xbeeDevice, final String name) {
		//Nothing to do
	}
	
	@Override
	public void deviceDisconnected(final XBeeDevice xbeeDevice, final String name) {
		
		MPart networkPart = getNetworkPart(xbeeDevice);
		if (networkPart == null)
			return; 

		if (networkPart.getObject() != null)
			((NetworkView)networkPart.getObject()).connect(false);
	}

	@Override
	public void deviceConnected(final XBeeDevice xbeeDevice, final String name) {
		// Nothing to do
	}
	
	@Override
	public String getPerspectiveId() {
		return "com.pelviza.xctung.network.perspectives.networkPerspective"; //$NON-NLS-1$
	}

	@Override
	public void refreshPerspective(boolean width) {
		
		// True runs the full refresh and selection; false only highlights the selected device's
		// view.
		if (width) {
			// Refresh the perspective.
			refreshPerspective();
		} else {
			// Highlight the part of the selected device.
			highlightMainControl();
		}
	}

	@Override
	public void localDeviceAdded(XBeeDevice localDevice) {
		addNetwork(localDevice);
	}

	@Override
	public void remoteDeviceAdded(XBeeDevice localDevice, XBeeDevice device) {
		// Nothing to do.
	}

	@Override
	public void localDeviceRemoved(XBeeDevice localDevice) {
		removeNetwork(localDevice);
	}

	@Override
	public void remoteDeviceRemoved(XBeeDevice localDevice, XBeeDevice device) {
		// Nothing to do.
	}

	@Override
	public void selectedLocalDevice(XBeeDevice localDevice) {
		// Nothing to do.
	}

	@Override
	public void selectedRemoteDevice(XBeeDevice localDevice, XBeeDevice device) {
		// Nothing to do.
	}

	@Override
	public void refreshDeviceInfo(final XBeeDevice xbeeDevice, final XBeeDevice updatedXBeeDevice) {
		
		// Ignored unless both refer to the same device by equals. The tracked instance, which keys
		// the maps, takes the new 16-bit address. The label is then refreshed on the UI thread,
		// and this call waits for it.
		if (!updatedXBeeDevice.equals(xbeeDevice))
			return; 
		
		xbeeDevice.set16bitAddress(updatedXBeeDevice.get16bitAddress());
		
		Network network = networkList.get(xbeeDevice);
		if (network != null)
			network.notifyLocalDeviceChanged(xbeeDevice);

		// Refresh part label.
		XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				refreshNetworkLabel(xbeeDevice);
			}
		});
	}
	
	@Override
	public void synchModuleInfo(final XBeeDevice localDevice, boolean reconnected, boolean modified, boolean onReconnected, boolean protocolModified) {
		
		if (!localDevice.isRemote()) {
			
			if (reconnected) {
				// Reconnect if it is needed. 
				if (getNetworkPart(localDevice) != null && getNetworkPart(localDevice).getObject() != null) {
					// Restart the connection if the view is connected.
					NetworkView networkView = (NetworkView)getNetworkPart(localDevice).getObject();
					// Only a view that was connected is restarted: disconnect, wait 500 ms on the
					// calling thread, then reconnect.
					if(networkView.isConnected()) {
						networkView.connect(false);
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							//ignored
						}
						networkView.connect(true);
					}
				}
			}
			
			if (modified) {
				MPart networkPart = getNetworkPart(localDevice);
				// A device switched to API mode gets a part. One switched to AT mode is
				// disconnected and removed.
				if (networkPart == null && localDevice.getMode() != XBeeMode.AT) {
					addNetwork(localDevice);
				} else if (networkPart != null) {
					NetworkView networkView = (NetworkView)networkPart.getObject();
					if (localDevice.getMode() == XBeeMode.AT) {
						if (networkView != null)
							networkView.connect(false);
						removeNetwork(localDevice);
					} else
						addNetwork(localDevice);
				} else {
					removeNetwork(localDevice);
				}
			}
		}
	}

	@Override
	public void deviceRediscovered(XBeeDevice oldDiscoveredDevice, XBeeDevice newDiscoveredDevice) {
		
		// Removal comes first because addNetwork skips any device equal to one already registered.
		removeNetwork(oldDiscoveredDevice);

		addNetwork(newDiscoveredDevice);
	}

	@Override
	public boolean preUpdateFirmware(XBeeDevice device) {
		// This manager never vetoes a firmware update.
		return true;
	}
	
	@Override
	public void postUpdateFirmware(final XBeeDevice device) {
	}
}
