/*
 * Fills the local devices table: column 0 gets a devices icon, and columns 1 to 4 show the node
 * identifier, the address string, the function and the serial port of each device.
 */
package com.pelviza.xctung.providers;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Label provider of the local devices table: an icon, the name, the address,
 * the function and the port of each device.
 */
public class LocalDevicesLabelProvider extends LabelProvider implements ITableLabelProvider {

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		if (columnIndex == 0 && element instanceof XBeeDevice)
			return ImagesPalette.OBJ_16_DEVICES.getImage();
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		if (!(element instanceof XBeeDevice))
			return null;
		XBeeDevice device = (XBeeDevice)element;
		switch (columnIndex) {
		case 1:
			return device.getNodeIdentifier();
		case 2:
			return device.getAddressString();
		case 3:
			// The function comes from the firmware definition that the plug-in's firmwares manager
			// has bound to the device; when none is bound, the device's firmware version is shown
			// instead.
			XBeeFirmware firmware = XctungPlugin.getDefault().getXBeeFirmwaresManager().getXBeeFirmware(device);
			return firmware != null ? firmware.getFunction() : device.getFirmwareVersion();
		case 4:
			// Only devices reached through a serial port have a port name; any other interface
			// leaves the cell empty.
			if (device.getXBeeInterface() instanceof AbstractXBeeSerialPort)
				return ((AbstractXBeeSerialPort)device.getXBeeInterface()).getPort();
			return "";
		default:
			return null;
		}
	}
}
