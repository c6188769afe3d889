/*
 * Supplies the icons and text for a table of AT console packets: column 0 holds only a red arrow
 * icon, and columns 1 and 2 hold the packet name and its data as ASCII; any other column, or any
 * element that is not an ATPacket, gets null.
 */
package com.pelviza.xctung.providers;

import com.pelviza.xctung.ui.consoles.models.ATPacket;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Label provider of the AT console packets list: an icon, the packet name and its data.
 */
public class ATPacketLabelProvider extends LabelProvider implements ITableLabelProvider {

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		if (columnIndex == 0 && element instanceof ATPacket)
			return ImagesPalette.OBJ_16_RED_ARROW.getImage();
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		if (!(element instanceof ATPacket))
			return null;
		ATPacket packet = (ATPacket)element;
		// Column 0 falls to the default case, since that column shows only the icon.
		switch (columnIndex) {
		case 1:
			return packet.getPacketName();
		case 2:
			return packet.getPacketDataASCII();
		default:
			return null;
		}
	}
}
