package com.pelviza.xctung.providers;

import com.pelviza.xbee.XBeeSSID;
import com.pelviza.xbee.models.WiFiSecurityProtocol;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Label provider of the access points table: an icon, then the SSID name,
 * the signal, the security and the quality (version 1 scans) or the SSID
 * name, the link margin, the security, the channel and the quality (other
 * versions).
 */
public class SSIDsLabelProvider extends LabelProvider implements ITableLabelProvider {

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		if (columnIndex != 0 || !(element instanceof XBeeSSID))
			return null;
		if (((XBeeSSID)element).getSecurity() == WiFiSecurityProtocol.OPEN)
			return ImagesPalette.OBJ_16_SSID.getImage();
		return ImagesPalette.OBJ_16_SSID_LOCKED.getImage();
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		if (!(element instanceof XBeeSSID))
			return null;
		XBeeSSID ssid = (XBeeSSID)element;
		// Version 1 scans have no channel column.
		if (ssid.getVersion() == 1 && columnIndex >= 4)
			columnIndex++;
		switch (columnIndex) {
		case 1:
			return ssid.getSsiDName();
		case 2:
			return String.valueOf(ssid.getSignalStrength());
		case 3:
			return ssid.getSecurity().getDescription();
		case 4:
			return String.valueOf(ssid.getChannel());
		case 5:
			return ssid.getQuality() + "%";
		default:
			return null;
		}
	}
}
