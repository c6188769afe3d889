/*
 * Console for an XBee device in AT mode that supplies the connection handling, status control and
 * data sending used by AbstractPacketsConsoleControl. Connecting and disconnecting go through the
 * shared XBee connections manager, with a name built from the device address. While connected,
 * frameViewer is registered on the device for raw bytes sent and received. Outgoing data is sent
 * raw and asynchronously, and problems are shown in error dialogs instead of being thrown.
 */
package com.pelviza.xctung.ui.consoles;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeInterface;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.ui.consoles.models.ATConsoleRecorder;
import com.pelviza.xctung.ui.views.XBeeConsoleView;
import com.pelviza.xctung.xbee.XBeeAddon;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

public class XBeeATConsoleControl extends AbstractPacketsConsoleControl implements ConsoleAttachedListener {
	
	/**
	 * Constructor for a AT console control composite.
	 */
	public XBeeATConsoleControl(Composite parent, XBeeConsoleView xbeeConsoleView, XBeeDevice xbeeDevice) {
		super(parent, xbeeConsoleView, xbeeDevice);
		this.consoleRecorder = new ATConsoleRecorder(xbeeDevice);
		
	}
	
	/** 
	 * @see com.pelviza.xctung.ui.consoles.AbstractPacketsConsoleControl#connect()
	 */
	@Override
	public void connect() {
		super.connect();
		
		// The raw listeners are added only when super.connect() really left the console connected,
		// so a failed connect registers nothing.
		if (isConnected()) {
			xbeeDevice.addRawReceiveListener(frameViewer);
			xbeeDevice.addRawSendListener(frameViewer);
		}
		
	}
	
	/** 
	 * @see com.pelviza.xctung.ui.consoles.AbstractPacketsConsoleControl#disconnect()
	 */
	@Override
	public void disconnect() {
		super.disconnect();
		
		// The listeners are removed only once the base class reports the connection closed,
		// mirroring connect.
		if (!isConnected()) {
			xbeeDevice.removeRawReceiveListener(frameViewer);
			xbeeDevice.removeRawSendListener(frameViewer);
		}
		
	}
	
	/**
	 * This console has no header row and no extra toolbar items.
	 */
	@Override
	final void addConsoleHeader(Composite parent) {
		/* Nothing to do. */
	}
	
	@Override
	final void addToolBarExtras(ToolBar toolBar) {
		/* Nothing to do. */
	}
	
	@Override
	final ConsoleStatusControl createStatusControl(Composite parent) {
		// The cast needs the device's interface to be an AbstractXBeeSerialPort; any other
		// interface type throws ClassCastException here.
		return new ConsoleStatusControl(parent,
				(AbstractXBeeSerialPort)xbeeDevice.getXBeeInterface());
		
	}
	

 	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.ui.consoles.AbstractPacketsConsoleControl#supportsDetach()
 	 */
	@Override
	final boolean supportsDetach() {
		return  true;
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.ui.consoles.AbstractPacketsConsoleControl#openConnection()
	 */
	@Override
	final void openConnection() {
		// Throws an XBeeException before asking the manager for a connection when the console has
		// no device.
		if (xbeeDevice == null)
			throw new XBeeException(XBeeException.GENERIC_ERROR, "There is not any radio module associated to the console.");
		XBeeAddon.getXBeeConnectionsManager().connectDevice(xbeeDevice,
				NLS.bind("Console for {0}", xbeeDevice != null ? 
						xbeeDevice.getAddressString() : "null"));
	}
	
	@Override
	final XBeeInterface getXBeeInterface() {
		return xbeeDevice;
	}
	

	/* 
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.ui.consoles.AbstractPacketsConsoleControl#closeConnection()
	 */
	@Override
	final void closeConnection() {
		XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbeeDevice,
				NLS.bind("Console for {0}", xbeeDevice != null ? 
						xbeeDevice.getAddressString() : "null"), false);
	}
	
	@Override
	final PeriodicDataWriter createPeriodicDataWriter() {
		// The writer gets the device, the data list and the period, loop and repeat settings held
		// by the base class, plus this console.
		return new PeriodicDataWriter(xbeeDevice, dataList, sendPeriod, 
				sendLoop, repeatTimes,
				this);
	}

	/* 
	 * Sends the given raw data to the device.
	 */
	@Override
	public void sendData(byte[] rawData) {
		// Checks run in order: missing device, closed connection, then null data; each failed case
		// shows an error dialog and sends nothing, and a send failure is reported the same way.
		if (xbeeDevice == null) {
			XctungPlugin.openError("Error sending packet", 
				"There is not any radio module selected or it has been disposed.");
		} else if (!isConnected()) {
			XctungPlugin.openError("Error sending packet", 
					"Connection with the device is closed.");
		} else if (rawData != null) {
			try {
				xbeeDevice.sendRawDataAsync(rawData);
			} catch (XBeeException e) {
				XctungPlugin.openError("Error sending packet", e.getMessage());
			}
		} else XctungPlugin.openError("Error sending packet", "Invalid packet.");
		
	}

}
