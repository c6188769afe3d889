/*
 * Stand-in for the TM terminal serial connector (org.eclipse.tm.terminal.connector.serial),
 * which no registry here serves. It opens the port through the radio library's serial port and
 * pumps its bytes into the served terminal control; only the members the program calls are here.
 * It is registered as the terminal connector "org.eclipse.tm.terminal.connector.serial.SerialConnector"
 * (extension point org.eclipse.tm.terminal.control.connectors).
 */
package org.eclipse.tm.terminal.connector.serial.connector;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeSerialPortParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import org.eclipse.tm.internal.terminal.provisional.api.ISettingsStore;
import org.eclipse.tm.internal.terminal.provisional.api.ITerminalControl;
import org.eclipse.tm.internal.terminal.provisional.api.TerminalState;
import org.eclipse.tm.internal.terminal.provisional.api.provider.TerminalConnectorImpl;

/**
 * Terminal connector for a serial port.
 */
@SuppressWarnings("restriction")
public class SerialConnector extends TerminalConnectorImpl {

	// Variables.
	private final SerialSettings settings = new SerialSettings();
	private AbstractXBeeSerialPort serialPort;
	private Thread readerThread;

	@Override
	public void connect(ITerminalControl control) {
		super.connect(control);
		control.setState(TerminalState.CONNECTING);
		try {
			int[] parameters = settings.getParameters();
			serialPort = (AbstractXBeeSerialPort)XBee.getPortInterface(settings.getSerialPort(),
					new XBeeSerialPortParameters(parameters[0], parameters[1], parameters[2], parameters[3], parameters[4]));
			serialPort.connect();
		} catch (RuntimeException e) {
			serialPort = null;
			control.displayTextInTerminal(e.getMessage());
			control.setState(TerminalState.CLOSED);
			return;
		}
		control.setState(TerminalState.CONNECTED);
		readerThread = new Thread("Serial terminal reader " + settings.getSerialPort()) {
			@Override
			public void run() {
				byte[] buffer = new byte[1024];
				try {
					InputStream input = serialPort.getInputStream();
					OutputStream terminalOutput = fControl.getRemoteToTerminalOutputStream();
					while (!isInterrupted()) {
						int count;
						try {
							count = input.read(buffer);
						} catch (InterruptedIOException e) {
							// Nothing came within the port's read timeout.
							continue;
						}
						if (count < 0)
							break;
						if (count > 0) {
							terminalOutput.write(buffer, 0, count);
							terminalOutput.flush();
						}
					}
				} catch (IOException | RuntimeException e) {
					// The port was closed.
				}
			}
		};
		readerThread.setDaemon(true);
		readerThread.start();
	}

	@Override
	protected void doDisconnect() {
		if (readerThread != null)
			readerThread.interrupt();
		if (serialPort != null)
			serialPort.disconnect();
		fControl.setState(TerminalState.CLOSED);
	}

	/**
	 * Returns the serial port of this connector.
	 * 
	 * @return The serial port, {@code null} if not connected.
	 */
	public AbstractXBeeSerialPort getSerialPort() {
		return serialPort;
	}

	@Override
	public OutputStream getTerminalToRemoteStream() {
		return serialPort == null ? null : serialPort.getOutputStream();
	}

	@Override
	public String getSettingsSummary() {
		return settings.getSerialPort();
	}

	@Override
	public void load(ISettingsStore store) {
		settings.load(store);
	}

	@Override
	public void save(ISettingsStore store) {
		settings.save(store);
	}
}
