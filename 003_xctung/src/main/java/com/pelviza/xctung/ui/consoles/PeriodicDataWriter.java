/*
 * Sends a list of hex-string frames over and over on its own thread, pausing delay milliseconds
 * after each frame. An XBeeDevice receives raw bytes in AT mode and parsed packets in other modes.
 * Otherwise, when the console is an XBeeSerialConsoleControl, the bytes go through that console.
 * Once the send loop has begun, console.finishedPeriodicDataWrite is called from finally however
 * the run ends.
 */
package com.pelviza.xctung.ui.consoles;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeInterface;
import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.XctungPlugin;

import java.util.ArrayList;

public class PeriodicDataWriter extends Thread {
	
	private XBeeInterface device;
	private ArrayList packets;
	private int delay;
	private boolean continuous;
	private int repeatCount;
	private boolean stopped = false;
	private AbstractXBeeConsoleControl console;
	
	public PeriodicDataWriter(XBeeInterface device,
							  ArrayList packets,
							  int delay,
							  boolean continuous,
							  int repeatCount,
							  AbstractXBeeConsoleControl console) {
		
		this.device = device;
		this.packets = packets;
		this.delay = delay;
		this.continuous = continuous;
		this.repeatCount = repeatCount;
		this.console = console;
	}
	
	/**
	 * The interrupt wakes a thread blocked in sleep, so stopping does not wait out the delay; the
	 * resulting InterruptedException is swallowed.
	 */
	public void stopWriting() {
		stopped = true;
		this.interrupt();
	}
	
	@Override
	public void run() {
		// Returns before the try, so finishedPeriodicDataWrite is not called in this case.
		if (device == null) {
			XctungPlugin.openError("The device does not exist",
					"The radio module associated with this console does not longer exist.");
			return;
		}
		
		int count = 0;
		
		try {
			while (!stopped) {
				// Each element must be a String; any other type fails this cast with a
				// ClassCastException.
				for (String hexPacket : (ArrayList<String>)packets) {
					if (stopped) break;
					
					if (device instanceof XBeeDevice) {
						XBeeDevice xbeeDevice = (XBeeDevice)device;
						
						if (xbeeDevice.getMode() == XBeeMode.AT) {
							// In AT mode the data is sent raw; otherwise it is parsed as an API frame.
							xbeeDevice.sendRawDataAsync(HexUtils.hexStringToByteArray(hexPacket));
						} else {
							// A frame that parsePacket returns as null is skipped without an
							// error, and the delay still follows.
							XBeePacket packet = XBeePacket.parsePacket(hexPacket, xbeeDevice.getMode());
							if (packet != null)
								xbeeDevice.sendXBeePacketAsync(packet);
						}
					} else if (console instanceof XBeeSerialConsoleControl) {
						((XBeeSerialConsoleControl)console).sendData(HexUtils.hexStringToByteArray(hexPacket));
					}
					
					if (stopped) break;
					
					sleep(delay);
				}
				
				// count counts full passes over the list. With repeatCount 3 and two frames, six
				// frames are sent before stopping. A repeatCount of 0 or less never matches, so
				// only stopWriting ends a run that is not continuous.
				++count;
				
				if (!continuous && count == repeatCount)
					stopped = true;
			}
		} catch (XBeeException e) {
			// No dialog is shown when the failure came after stopWriting.
			if (!stopped) {
				if (device instanceof XBeeDevice) {
					if (((XBeeDevice)device).getMode() == XBeeMode.AT) {
						XctungPlugin.openError("Error sending frame", "Could not send data > " + e.getMessage());
					} else {
						XctungPlugin.openError("Error sending data", "Could not send the frame > " + e.getMessage());
					}
				} else {
					XctungPlugin.openError("Error sending frame", "Could not send data > " + e.getMessage());
				}
			}
			e.printStackTrace();
		} catch (InvalidModeException e) {
			if (device instanceof XBeeDevice) {
				if (((XBeeDevice)device).getMode() == XBeeMode.AT) {
					XctungPlugin.openError("Incorrect operating mode", "The radio module associated with this console is not operating in API mode.");
				} else {
					XctungPlugin.openError("Incorrect operating mode", "The radio module associated with this console is not operating in AT mode.");
				}
			}
			e.printStackTrace();
		} catch (InterruptedException e) {
		} finally {
			console.finishedPeriodicDataWrite();
		}
	}
	
}
