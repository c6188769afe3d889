package com.pelviza.xctung.ui.consoles;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeInterface;
import com.pelviza.xbee.listeners.XBeeRawSendListener;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.ui.consoles.dialogs.PortConfigurationDialog;
import com.pelviza.xctung.ui.consoles.models.ATConsoleRecorder;
import com.pelviza.xctung.ui.consoles.models.SerialPortReader;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import java.io.IOException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Console control bound to one serial port, taken either from the selected local device or from
 * the port configuration dialog. It also acts as the raw send listener, so every byte array
 * written by sendData comes back through dataSent to the packets viewer.
 */
public class XBeeSerialConsoleControl extends AbstractPacketsConsoleControl implements XBeeRawSendListener {
	
	// Variables.
	private ToolItem configureItem;
	private PortConfigurationDialog configDialog;
	private AbstractXBeeSerialPort serialPort;
	private SerialPortReader serialPortReader;

	// Labels
	private Label descriptionLabel;
	
	/**
	 * Class constructor.
	 * 
	 * @param parent Parent composite.
	 */
	public XBeeSerialConsoleControl(Composite parent) {
		super(parent, null, null);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.ui.consoles.AbstractPacketsConsoleControl#connect()
	 * 
	 * Overriden to display the port configuration dialog if there is not any local device selected.
	 * 
	 */
	@Override
	public void connect() {
		// The port is resolved only while it is still null. Later connects reuse the same port
		// even if the selected device changes, and only the Configure tool item can replace it.
		if (serialPort == null) {
			XBeeDevice device = XctungPlugin.getDefault().getXBeeDevicesManager().getSelectedXBeeDevice();
			// If there is a selected device, use its configuration. Otherwise, let the user configure a
			// new custom port connection.
			if (device != null && !device.isRemote()) {
				// Only a local device's interface is reused, and the cast assumes it is a serial
				// port. Remote devices and an empty selection fall through to the dialog.
				serialPort = (AbstractXBeeSerialPort)device.getXBeeInterface();
				// Update the description with the com port parameters.
				updateDescription();
			} else configurePort(); // Let the user configure a new custom port connection.
		}
		
		// If there is still not a configured serial port it means that the user canceled the
		// configure port dialog.
		if (serialPort == null) return;
		
		// Connect to the serial port.
		super.connect();
		
		// serialPortReader is only created in openConnection, so the viewer is registered on it only
		// once the connection is reported as up.
		if (isConnected()) {
			serialPortReader.addRawReceiveListener(frameViewer);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.ui.consoles.AbstractPacketsConsoleControl#disconnect()
	 */
	@Override
	public void disconnect() {
		super.disconnect();
		
		if (!isConnected()) {
			serialPortReader.removeRawReceiveListener(frameViewer);
		}
	}
	
	/**
	 * Opens the port configuration dialog to let the user configure a new port interface.
	 */
	final void configurePort() {
		// A new dialog is built on every call. On cancel, serialPort keeps its previous value,
		// which is null on a first connect, so connect then returns without opening anything.
		configDialog = new PortConfigurationDialog(XctungPlugin.getStandardDisplay().getActiveShell());
		if (configDialog.open() == Dialog.OK) {
			serialPort = (AbstractXBeeSerialPort) XBee.getPortInterface(configDialog.getSerialPort(), configDialog.getSerialPortParameters());
			updateDescription();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.ui.consoles.AbstractPacketsConsoleControl#addConsoleHeader(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	final void addConsoleHeader(Composite parent) {
		// Create the basic composite that is going to hold the serial port icon and the description.
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout lay = new GridLayout(2, false);
		lay.marginHeight = 0;
		composite.setLayout(lay);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		composite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		composite.setBackgroundMode(SWT.INHERIT_DEFAULT);
		
		// Create the source icon label.
		Label iconLabel = new Label(composite, SWT.NONE);
		iconLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		iconLabel.setImage(ImagesPalette.OBJ_16_PORT_SERIAL.getImage());
		
		// Create the description label.
		descriptionLabel = new Label(composite, SWT.NONE);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		descriptionLabel.setLayoutData(layoutData);
		descriptionLabel.setText("Configure the port before opening the console.");
		descriptionLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
	}
	
	/**
	 * Updates the description message.
	 */
	private void updateDescription() {
		// Requires addConsoleHeader to have run and serialPort to be non-null; both callers set
		// serialPort just before calling this.
		descriptionLabel.setText(serialPort.toString());
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.ui.consoles.AbstractPacketsConsoleControl#addToolBarExtras(org.eclipse.swt.widgets.ToolBar)
	 */
	@Override
	final void addToolBarExtras(ToolBar toolBar) {
		configureItem = new ToolItem(toolBar, 16778248);
		configureItem.setToolTipText("Configure the serial connection");
		if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
			configureItem.setText("Configure");
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference()) {
			configureItem.setImage(ImagesPalette.TOOL_32_TOOLS_CONSOLE.getImage());
			configureItem.setDisabledImage(ImagesPalette.TOOL_32_TOOLS_CONSOLE_DISABLED.getImage());
		} else {
			configureItem.setImage(ImagesPalette.TOOL_48_TOOLS.getImage());
			configureItem.setDisabledImage(ImagesPalette.TOOL_48_TOOLS_DISABLED.getImage());
		}
		
		configureItem.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				configurePort();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {}
		});
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.ui.consoles.AbstractPacketsConsoleControl#supportsDetach()
	 */
	@Override
	final boolean supportsDetach() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.ui.consoles.AbstractPacketsConsoleControl#createStatusControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	final ConsoleStatusControl createStatusControl(Composite parent) {
		// serialPort can still be null at this point; openConnection hands the opened port to the
		// status control again.
		return new ConsoleStatusControl(parent, serialPort);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.ui.consoles.AbstractPacketsConsoleControl#openConnection()
	 */
	@Override
	final void openConnection() {
		// Open connection with the port.
		serialPort.connect();
		// Configuration stays disabled while the port is open, so the port cannot be swapped under
		// the running reader; closeConnection enables it again.
		configureItem.setEnabled(false);
		
		// Set the serial port in the status control.
		statusControl.setSerialPort(serialPort);
		
		// Set the character reader running.
		serialPortReader = new SerialPortReader(serialPort);
		// Each open starts a fresh reader bound to this port instance; closeConnection stops it.
		serialPortReader.start();
		
		// Create the console recorder.
		consoleRecorder = new ATConsoleRecorder(serialPort);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.ui.consoles.AbstractPacketsConsoleControl#closeConnection()
	 */
	@Override
	final void closeConnection() {
		// Close connection with the port.
		serialPort.disconnect();
		configureItem.setEnabled(true);
		
		// Stop reading data from the serial port.
		serialPortReader.stopReading();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.ui.consoles.AbstractPacketsConsoleControl#createPeriodicDataWriter()
	 */
	@Override
	final PeriodicDataWriter createPeriodicDataWriter() {
		return new PeriodicDataWriter(serialPort, dataList, sendPeriod, sendLoop, repeatTimes, this);
	}
	
	@Override
	public void sendData(byte[] data) {
		// Checks run in order: no port, closed connection, null data. Each failure only shows an
		// error dialog and returns; nothing is thrown to the caller.
		if (serialPort == null) {
			XctungPlugin.openError("Error sending packet", "There is not any radio module selected or it has been disposed.");
			return;
		}
		
		if (!isConnected()) {
			XctungPlugin.openError("Error sending packet", "Connection with the device is closed.");
			return;
		}
		
		if (data != null) {
			try {
				// Passing this as the send listener routes the written bytes to dataSent. A write
				// failure is reported with the exception message.
				serialPort.writeToOutputStream(data, serialPort.getOutputStream(), null, this);
			} catch (IOException e) {
				XctungPlugin.openError("Error sending packet", e.getMessage());
			}
		} else {
			XctungPlugin.openError("Error sending packet", "Invalid packet.");
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.ui.consoles.AbstractPacketsConsoleControl#forceFocus()
	 */
	@Override
	public boolean forceFocus() {
		return frameViewer.forceFocus();
	}

	@Override
	final XBeeInterface getXBeeInterface() {
		return serialPort;
	}

	/**
	 * Passes the sent data to the packets viewer.
	 * 
	 * @param data The sent data.
	 */
	public void dataSent(byte[] data) {
		frameViewer.dataSent(data);
	}
}
