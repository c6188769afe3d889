package com.pelviza.xctung.managers;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.IPerspectiveListener;
import com.pelviza.xctung.IXBeeDevicesListener;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.ui.configuration.LocalXBeeButton;
import com.pelviza.xctung.ui.configuration.LocalXBeeButtonsComposite;
import com.pelviza.xctung.ui.configuration.RemoteXBeeButton;
import com.pelviza.xctung.ui.configuration.XBeeSettingsComposite;
import com.pelviza.xctung.ui.views.XBeeConfigurationView;
import com.pelviza.xctung.ui.views.XBeeDevicesView;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;

import java.util.ArrayList;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Keeps the device buttons of the devices view and the configuration view in
 * step with the devices manager: one button per local device (and per remote
 * device under it), the selection, and the firmware settings of the selected
 * device.
 */
public class ConfigurationPerspectiveManager implements IPerspectiveListener, IXBeeDevicesListener {

	// Constants.
	public static final String PERSPECTIVE_ID = "com.pelviza.xctung.perspectives.configurationPerspective";

	/**
	 * Returns the object of the part with the given id, {@code null} if the
	 * part does not exist or was not rendered yet.
	 */
	private static Object getPartObject(String partId) {
		if (!PlatformUI.isWorkbenchRunning())
			return null;
		EModelService modelService = PlatformUI.getWorkbench().getService(EModelService.class);
		MApplication app = PlatformUI.getWorkbench().getService(MApplication.class);
		MPart part = (MPart) modelService.find(partId, app);
		return part == null ? null : part.getObject();
	}

	/**
	 * Returns the devices view, {@code null} if it is not rendered.
	 */
	private XBeeDevicesView getXBeeDevicesView() {
		return (XBeeDevicesView) getPartObject(XBeeDevicesView.ID);
	}

	/**
	 * Returns the configuration view, {@code null} if it is not rendered.
	 * 
	 * @return The configuration view.
	 */
	public XBeeConfigurationView getXBeeConfigurationView() {
		return (XBeeConfigurationView) getPartObject(XBeeConfigurationView.ID);
	}

	/**
	 * Returns the composite of the local buttons, {@code null} if the devices
	 * view is not rendered.
	 */
	private LocalXBeeButtonsComposite getLocalButtonsComposite() {
		XBeeDevicesView view = getXBeeDevicesView();
		return view == null ? null : view.getLocalButtonsComposite();
	}

	/**
	 * Returns the button of the given local device.
	 * 
	 * @param device The local device.
	 * @return The button, {@code null} if it has none.
	 */
	public LocalXBeeButton getLocalButton(XBeeDevice device) {
		LocalXBeeButtonsComposite composite = getLocalButtonsComposite();
		if (composite == null || device == null)
			return null;
		for (Object button : composite.getLocalXBeeButtons()) {
			if (device.equals(((LocalXBeeButton) button).getXBeeDevice()))
				return (LocalXBeeButton) button;
		}
		return null;
	}

	/**
	 * Returns the button of the given remote device of the given local device.
	 * 
	 * @param localDevice The local device.
	 * @param remoteDevice The remote device.
	 * @return The button, {@code null} if it has none.
	 */
	public RemoteXBeeButton getRemoteButton(XBeeDevice localDevice, XBeeDevice remoteDevice) {
		LocalXBeeButton localButton = getLocalButton(localDevice);
		if (localButton == null)
			return null;
		for (RemoteXBeeButton button : localButton.getRemoteButtons()) {
			if (button.getXBeeDevice().equals(remoteDevice))
				return button;
		}
		return null;
	}

	/**
	 * Gives the focus to the list of device buttons.
	 */
	public void focusButtonsScroll() {
		XBeeDevicesView view = getXBeeDevicesView();
		if (view != null)
			view.focusButtonsScroll();
	}

	/**
	 * Gives the focus to the settings of the configuration view.
	 */
	public void focusSettingsScroll() {
		XBeeConfigurationView view = getXBeeConfigurationView();
		if (view != null)
			view.focusSettingsScroll();
	}

	/**
	 * Highlights the first setting whose AT command starts with the given text.
	 * 
	 * @param atCommand The AT command (or its beginning).
	 * @return {@code true} if a setting was found.
	 */
	public boolean highlightSetting(String atCommand) {
		XBeeConfigurationView view = getXBeeConfigurationView();
		if (view == null || view.getCurrentXBeeSettingsContainer() == null)
			return false;
		return view.getCurrentXBeeSettingsContainer().highlightSetting(atCommand);
	}

	/**
	 * Removes the highlight of all settings.
	 */
	public void unHighlightSettings() {
		XBeeConfigurationView view = getXBeeConfigurationView();
		if (view == null)
			return;
		for (XBeeSettingsComposite composite : (ArrayList<XBeeSettingsComposite>) view.getXBeeSettingsContainers())
			composite.unHighlightSettings();
	}

	/**
	 * Shows the selected device in the configuration view: its firmware
	 * settings, read from the device.
	 */
	public void refreshPerspective() {
		loadSelectedDevice(true, false, null);
	}

	/**
	 * Reloads the firmware of the selected device in the configuration view,
	 * without reading its settings, using the given progress dialog.
	 * 
	 * @param dialog The progress dialog of the running operation.
	 */
	public void refreshPerspective(GenericXBeeProgressDialog dialog) {
		loadSelectedDevice(false, true, dialog);
	}

	/**
	 * Loads the firmware of the selected device in the configuration view, or
	 * shows the matching message when there is no device or no firmware.
	 */
	private void loadSelectedDevice(boolean readSettings, boolean forceReload, GenericXBeeProgressDialog dialog) {
		XBeeConfigurationView view = getXBeeConfigurationView();
		if (view == null)
			return;
		XBeeDevice device = XctungPlugin.getDefault().getXBeeDevicesManager().getSelectedXBeeDevice();
		if (XctungPlugin.getDefault().getXBeeDevicesManager().getLocalXbeeDevices().isEmpty()) {
			view.showOpenPerspectivesMessage(true);
			return;
		}
		XBeeFirmware firmware = device == null ? null : XctungPlugin.getDefault().getXBeeFirmwaresManager().getXBeeFirmware(device);
		if (firmware == null) {
			view.showSelectDeviceMessage(true);
			if (device != null)
				XctungPlugin.openError("Firmware not found", "The firmware of the selected radio module ("
						+ device.getFirmwareVersion() + ") is not in the firmware library.");
			return;
		}
		view.loadFirmware(firmware, readSettings, forceReload, dialog);
	}

	/**
	 * Marks the button of the selected device as selected and all others as
	 * not selected.
	 */
	private void updateSelection(XBeeDevice selected) {
		LocalXBeeButtonsComposite composite = getLocalButtonsComposite();
		if (composite == null)
			return;
		for (Object object : composite.getLocalXBeeButtons()) {
			LocalXBeeButton localButton = (LocalXBeeButton) object;
			localButton.setSelected(localButton.getXBeeDevice().equals(selected));
			for (RemoteXBeeButton remoteButton : localButton.getRemoteButtons())
				remoteButton.setSelected(remoteButton.getXBeeDevice().equals(selected));
		}
	}

	/**
	 * Shows the list of buttons, or the add devices message when it is empty.
	 */
	private void updateDevicesMessage() {
		XBeeDevicesView view = getXBeeDevicesView();
		if (view != null)
			view.showAddDevicesMessage(XctungPlugin.getDefault().getXBeeDevicesManager().getLocalXbeeDevices().isEmpty());
	}

	@Override
	public String getPerspectiveId() {
		return PERSPECTIVE_ID;
	}

	@Override
	public void refreshPerspective(boolean force) {
		if (force)
			refreshPerspective();
	}

	@Override
	public void localDeviceAdded(XBeeDevice device) {
		LocalXBeeButtonsComposite composite = getLocalButtonsComposite();
		if (composite == null)
			return;
		composite.addLocalButton(device);
		updateDevicesMessage();
		XBeeConfigurationView view = getXBeeConfigurationView();
		if (view != null && XctungPlugin.getDefault().getXBeeDevicesManager().getSelectedXBeeDevice() == null)
			view.showSelectDeviceMessage(true);
	}

	@Override
	public void localDeviceRemoved(XBeeDevice device) {
		LocalXBeeButtonsComposite composite = getLocalButtonsComposite();
		if (composite == null)
			return;
		composite.removeLocalButton(device);
		composite.setBounds(composite.getBounds());
		updateDevicesMessage();
		if (XctungPlugin.getDefault().getXBeeDevicesManager().getSelectedXBeeDevice() == null) {
			XBeeConfigurationView view = getXBeeConfigurationView();
			if (view != null) {
				if (XctungPlugin.getDefault().getXBeeDevicesManager().getLocalXbeeDevices().isEmpty())
					view.showOpenPerspectivesMessage(true);
				else
					view.showSelectDeviceMessage(true);
			}
		}
	}

	@Override
	public void remoteDeviceAdded(XBeeDevice master, XBeeDevice remote) {
		LocalXBeeButton localButton = getLocalButton(master);
		if (localButton == null)
			return;
		localButton.getRemoteXBeeButtonsComposite().addRemoteButton(remote);
		if (localButton.isExpanded())
			localButton.expandRemoteButtonsComposite();
	}

	@Override
	public void remoteDeviceRemoved(XBeeDevice master, XBeeDevice remote) {
		// The removed remote may be the one the configuration view shows.
		XBeeConfigurationView view = getXBeeConfigurationView();
		if (view != null && XctungPlugin.getDefault().getXBeeDevicesManager().getSelectedXBeeDevice() == null)
			view.showSelectDeviceMessage(true);
		LocalXBeeButton localButton = getLocalButton(master);
		if (localButton == null)
			return;
		localButton.getRemoteXBeeButtonsComposite().removeRemoteButton(remote);
		if (localButton.isExpanded())
			localButton.expandRemoteButtonsComposite();
	}

	@Override
	public void selectedLocalDevice(XBeeDevice device) {
		updateSelection(device);
		if (device != null && XctungPlugin.getActivePerspectiveID().startsWith(PERSPECTIVE_ID))
			refreshPerspective();
	}

	@Override
	public void selectedRemoteDevice(XBeeDevice master, XBeeDevice remote) {
		updateSelection(remote);
		if (remote != null && XctungPlugin.getActivePerspectiveID().startsWith(PERSPECTIVE_ID))
			refreshPerspective();
	}

	@Override
	public void refreshDeviceInfo(final XBeeDevice master, final XBeeDevice device) {
		if (device == null)
			return;
		// The update jobs refresh the modules from their own thread; the buttons change on the display's.
		if (Display.getCurrent() == null) {
			XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					refreshDeviceInfo(master, device);
				}
			});
			return;
		}
		if (!device.isRemote()) {
			LocalXBeeButton button = getLocalButton(device);
			if (button != null)
				button.refresh();
			return;
		}
		RemoteXBeeButton button = getRemoteButton(master, device);
		if (button == null)
			return;
		XBeeFirmware firmware = XctungPlugin.getDefault().getXBeeFirmwaresManager().getXBeeFirmware(device);
		button.setName(device.getNodeIdentifier());
		button.setFunction(firmware != null ? firmware.getFunction() : device.getFirmwareVersion() + RemoteXBeeButton.TEXT_FW_NOT_INSTALLED);
		button.setAddress(device.getAddressString());
	}

	@Override
	public void synchModuleInfo(XBeeDevice device, boolean portConfig, boolean mode, boolean name, boolean firmware, boolean encryption) {
		XBeeDevice master = device.isRemote() ? XctungPlugin.getDefault().getXBeeDevicesManager().getLocalXbeeDevice(device) : device;
		refreshDeviceInfo(master, device);
	}

	@Override
	public void deviceRediscovered(XBeeDevice oldDevice, XBeeDevice newDevice) {
		LocalXBeeButtonsComposite composite = getLocalButtonsComposite();
		if (composite == null)
			return;
		composite.removeLocalButton(oldDevice);
		composite.addLocalButton(newDevice);
		// The list keeps its height, so no resize lays the new button out.
		composite.layout();
		updateSelection(XctungPlugin.getDefault().getXBeeDevicesManager().getSelectedXBeeDevice());
	}

	@Override
	public boolean preUpdateFirmware(XBeeDevice device) {
		return true;
	}

	@Override
	public void postUpdateFirmware(XBeeDevice device) {
	}
}
