package com.pelviza.xctung.providers;

import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.ui.consoles.models.FramesListFrame;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Label provider of the API console frames list: an icon, the frame name and its API type.
 */
public class SendFramesLabelProvider extends LabelProvider implements ITableLabelProvider {

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		if (columnIndex == 0 && element instanceof FramesListFrame)
			return ImagesPalette.OBJ_16_RED_ARROW.getImage();
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		if (!(element instanceof FramesListFrame))
			return null;
		FramesListFrame frame = (FramesListFrame)element;
		switch (columnIndex) {
		case 1:
			return frame.getName();
		case 2:
			return getTypeName(frame.getXBeePacket());
		default:
			return null;
		}
	}

	/**
	 * Returns the API type name of the given frame.
	 * 
	 * @param packet The frame.
	 * 
	 * @return The type name, its hex ID if the type is not known, or "Generic frame".
	 */
	static String getTypeName(Object packet) {
		if (!(packet instanceof XBeeAPIPacket))
			return "Generic frame";
		XBeeAPIPacket apiPacket = (XBeeAPIPacket)packet;
		if (apiPacket.getAPIID() != null)
			return apiPacket.getAPIID().getName();
		return "0x" + HexUtils.integerToHexString(apiPacket.getAPIIDValue(), 1);
	}
}
