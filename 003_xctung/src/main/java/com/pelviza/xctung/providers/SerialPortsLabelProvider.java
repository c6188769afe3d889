package com.pelviza.xctung.providers;

import com.pelviza.xbee.XBee;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Label provider of the serial ports tables: the check box column, the port
 * name with its icon and the port description.
 */
public class SerialPortsLabelProvider extends LabelProvider implements ITableLabelProvider {

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		if (columnIndex == 1 && element instanceof XBee.PortInfo)
			return ImagesPalette.OBJ_16_PORT_SERIAL.getImage();
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		if (!(element instanceof XBee.PortInfo))
			return null;
		XBee.PortInfo port = (XBee.PortInfo)element;
		switch (columnIndex) {
		case 1:
			return port.getPortName();
		case 2:
			return port.getPortDescription();
		default:
			return null;
		}
	}
}
