/*
 * Fills the API console frames log table: column 0 shows the direction of each frame as an arrow
 * icon, and columns 1 to 4 show the frame ID, its time, its packet length and its API type name,
 * the last taken from SendFramesLabelProvider.
 */
package com.pelviza.xctung.providers;

import com.pelviza.xctung.ui.consoles.models.XBeeConsoleFrame;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import java.text.SimpleDateFormat;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Label provider of the API console frames log: direction icon, ID, time, length and API type.
 */
public class FramesRxTxLabelProvider extends LabelProvider implements ITableLabelProvider {

	// Variables.
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		if (columnIndex != 0 || !(element instanceof XBeeConsoleFrame))
			return null;
		// Received frames get the blue arrow, sent frames the red one.
		if (((XBeeConsoleFrame)element).isReceivedPacket())
			return ImagesPalette.OBJ_16_BLUE_ARROW.getImage();
		return ImagesPalette.OBJ_16_RED_ARROW.getImage();
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		if (!(element instanceof XBeeConsoleFrame))
			return null;
		XBeeConsoleFrame frame = (XBeeConsoleFrame)element;
		switch (columnIndex) {
		case 1:
			return String.valueOf(frame.getId());
		case 2:
			// The time is formatted as hours, minutes, seconds and milliseconds, so a frame logged
			// at 14:05:09 and 42 ms shows as 14:05:09.042.
			return timeFormat.format(frame.getDate());
		case 3:
			// A frame that holds no packet shows an empty length, so the null packet is never
			// read.
			return frame.getXBeePacket() == null ? "" : String.valueOf(frame.getXBeePacket().getPacketLength());
		case 4:
			return SendFramesLabelProvider.getTypeName(frame.getXBeePacket());
		default:
			return null;
		}
	}
}
