package com.pelviza.xbee;

import java.util.ArrayList;

import com.fazecast.jSerialComm.SerialPort;
import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.listeners.ISecureSessionListener;
import com.pelviza.xbee.listeners.XBeeSecurePasswordListener;
import com.pelviza.xbee.models.ATCommand;
import com.pelviza.xbee.models.ATCommandResponse;
import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xbee.models.SerialPortInterface;
import com.pelviza.xbee.models.XBeeMode;

/**
 * Entry point of the library: serial ports, the search of local devices and
 * the global settings of AT command mode.
 */
public class XBee {

	/**
	 * A serial port of the system.
	 */
	public static class PortInfo {

		// Variables.
		private final String portName;
		private final String portDescription;

		/**
		 * Class constructor. Instantiates a new {@code PortInfo} without
		 * description.
		 *
		 * @param portName Port name (path).
		 */
		public PortInfo(String portName) {
			this(portName, "");
		}

		/**
		 * Class constructor. Instantiates a new {@code PortInfo}.
		 *
		 * @param portName Port name (path).
		 * @param portDescription Description of the port given by the system.
		 */
		PortInfo(String portName, String portDescription) {
			this.portName = portName;
			this.portDescription = portDescription;
		}

		/**
		 * Returns the description of the port given by the system.
		 *
		 * @return The description, empty if it is not known.
		 */
		public String getPortDescription() {
			return portDescription;
		}

		/**
		 * Returns the port name.
		 *
		 * @return The port name.
		 */
		public String getPortName() {
			return portName;
		}

		@Override
		public String toString() {
			return portName;
		}
	}

	// Constants.
	private static final int DEFAULT_GUARD_TIME = 1000;
	private static final String DEFAULT_COMMAND_MODE_CHAR = "+";
	private static final int PROBE_TIMEOUT = 600;

	// Variables.
	private static SerialPortInterface defaultInterface = SerialPortInterface.SERIALIO;
	private static int guardTime = DEFAULT_GUARD_TIME;
	private static String commandModeChar = DEFAULT_COMMAND_MODE_CHAR;
	private static volatile int searchGeneration;
	private static XBeeConnectionsManager connectionsManager;
	private static ISecureSessionListener secureSessionListener;
	private static XBeeSecurePasswordListener securePasswordListener;

	private XBee() {
	}

	/**
	 * Returns the serial ports of the system.
	 *
	 * @return The ports ({@link PortInfo} elements).
	 */
	public static ArrayList<PortInfo> listSerialPortsInfo() {
		ArrayList<PortInfo> ports = new ArrayList<>();
		for (SerialPort port : SerialPort.getCommPorts())
			ports.add(new PortInfo(port.getSystemPortPath(), port.getPortDescription()));
		return ports;
	}

	/**
	 * Returns the serial port back end new ports are created with.
	 *
	 * @return The back end.
	 */
	public static SerialPortInterface getDefaultInterface() {
		return defaultInterface;
	}

	/**
	 * Sets the serial port back end new ports are created with.
	 *
	 * @param serialInterface The back end ({@code null} keeps the native
	 *                        serial library).
	 */
	public static void setDefaultInterface(SerialPortInterface serialInterface) {
		defaultInterface = serialInterface != null ? serialInterface : SerialPortInterface.SERIALIO;
	}

	/**
	 * Returns the guard time of AT command mode.
	 *
	 * @return The guard time in milliseconds.
	 */
	public static int getGuardTime() {
		return guardTime;
	}

	/**
	 * Sets the guard time of AT command mode (the {@code GT} setting of the
	 * devices).
	 *
	 * @param time The guard time in milliseconds.
	 */
	public static void setGuardTime(int time) {
		guardTime = time;
	}

	/**
	 * Returns the character that enters AT command mode.
	 *
	 * @return The command mode character.
	 */
	public static String getCommandModeChar() {
		return commandModeChar;
	}

	/**
	 * Sets the character that enters AT command mode (the {@code CC} setting
	 * of the devices).
	 *
	 * @param character The command mode character.
	 */
	public static void setCommandModeChar(String character) {
		commandModeChar = character;
	}

	/**
	 * Returns the connections manager of the library.
	 *
	 * @return The connections manager.
	 */
	public static synchronized XBeeConnectionsManager getXBeeConnectionsManager() {
		if (connectionsManager == null)
			connectionsManager = new XBeeConnectionsManager();
		return connectionsManager;
	}

	/**
	 * Returns the listener asked for the passwords of secure sessions.
	 *
	 * @return The listener, {@code null} if none is set.
	 */
	public static ISecureSessionListener getSecureSessionListener() {
		return secureSessionListener;
	}

	/**
	 * Sets the listener asked for the passwords of secure sessions.
	 *
	 * @param listener The listener.
	 */
	public static void setSecureSessionListener(ISecureSessionListener listener) {
		secureSessionListener = listener;
	}

	/**
	 * Returns the listener asked for new passwords of secure communications.
	 *
	 * @return The listener, {@code null} if none is set.
	 */
	public static XBeeSecurePasswordListener getSecurePasswordListener() {
		return securePasswordListener;
	}

	/**
	 * Sets the listener asked for new passwords of secure communications.
	 *
	 * @param listener The listener.
	 */
	public static void setSecurePasswordListener(XBeeSecurePasswordListener listener) {
		securePasswordListener = listener;
	}

	/**
	 * Returns a serial port of the default back end.
	 *
	 * @param port Port name.
	 * @param parameters Port parameters.
	 *
	 * @return The serial port (not open).
	 */
	public static XBeeInterface getPortInterface(String port, XBeeSerialPortParameters parameters) {
		switch (defaultInterface) {
		case JAVAFTD2XX:
			return new XBeeJavaFTD2XXSerialPort(port, parameters);
		case PUREJAVA:
			return new XBeePureJavaSerialPort(port, parameters);
		default:
			return new XBeeSerialIOSerialPort(port, parameters);
		}
	}

	/**
	 * Returns a serial port of the default back end with 8 data bits, 1 stop
	 * bit, no parity and no flow control.
	 *
	 * @param port Port name.
	 * @param baudrate Baud rate.
	 *
	 * @return The serial port (not open).
	 */
	public static XBeeInterface getPortInterface(String port, int baudrate) {
		return getPortInterface(port, new XBeeSerialPortParameters(baudrate, 8, 1, 0, 0));
	}

	/**
	 * Cancels the running searches of local devices.
	 */
	public static void cancelSearchProcess() {
		searchGeneration++;
	}

	/**
	 * Searches a local device on the given port, trying each combination of
	 * the given serial parameters: first an API frame, then AT command mode.
	 *
	 * @param port Port name.
	 * @param baudRates Baud rates to try.
	 * @param dataBits Data bits to try.
	 * @param parities Parities to try.
	 * @param stopBits Stop bits to try.
	 * @param flowControls Flow controls to try.
	 *
	 * @return The device found (connected, with its parameters read),
	 *         {@code null} if none answers or the search is canceled.
	 *
	 * @throws XBeeException if the port cannot be opened.
	 */
	public static XBeeDevice getXBeeDevice(String port, int[] baudRates, int[] dataBits, int[] parities, int[] stopBits, int[] flowControls) {
		int generation = searchGeneration;
		for (int baudrate : baudRates)
			for (int data : dataBits)
				for (int parity : parities)
					for (int stop : stopBits)
						for (int flow : flowControls) {
							if (generation != searchGeneration)
								return null;
							XBeeDevice device = probe(port, new XBeeSerialPortParameters(baudrate, data, stop, parity, flow));
							if (device != null)
								return device;
						}
		return null;
	}

	/**
	 * Looks for a device on the given port with the given parameters.
	 *
	 * @return The device, {@code null} if none answers.
	 */
	private static XBeeDevice probe(String port, XBeeSerialPortParameters parameters) {
		AbstractXBeeSerialPort serialPort = (AbstractXBeeSerialPort) getPortInterface(port, parameters);
		XBeeDevice probe = new XBeeDevice(serialPort, PROBE_TIMEOUT, false);
		probe.connect();
		boolean found = false;
		try {
			XBeeMode mode = detectMode(probe);
			if (mode == null)
				return null;
			probe.setMode(mode);
			probe.readDeviceInfo();
			if (mode == XBeeMode.AT)
				probe.exitATCommandMode();
			XBeeDevice device = XBeeDevice.createLocalXBeeDevice(serialPort, probe.getXBeeProtocol(), 0);
			device.adopt(probe);
			found = true;
			return device;
		} catch (XBeeException | InvalidModeException e) {
			return null;
		} finally {
			if (!found)
				probe.disconnect();
		}
	}

	/**
	 * Detects the mode of the device: API (the answer to {@code AP} tells
	 * whether escaped), else transparent if it enters AT command mode.
	 *
	 * @return The mode, {@code null} if the device does not answer.
	 */
	private static XBeeMode detectMode(XBeeDevice probe) {
		probe.setMode(XBeeMode.API);
		try {
			ATCommandResponse response = probe.sendATCommand(new ATCommand("AP"), PROBE_TIMEOUT);
			if (response.getResponseStatus() == ATCommandStatus.OK && response.getResponse() != null
					&& response.getResponse().length > 0 && response.getResponse()[response.getResponse().length - 1] == 2)
				return XBeeMode.API_ESCAPE;
			return XBeeMode.API;
		} catch (XBeeException e) {
			// No API answer: try transparent mode.
		}
		probe.setMode(XBeeMode.AT);
		try {
			probe.enterATCommandMode();
			return XBeeMode.AT;
		} catch (XBeeException | InvalidModeException e) {
			return null;
		}
	}
}
