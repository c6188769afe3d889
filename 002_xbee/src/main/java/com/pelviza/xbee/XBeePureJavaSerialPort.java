package com.pelviza.xbee;

import com.fazecast.jSerialComm.SerialPort;

/**
 * Serial port back end named after the pure Java serial library. That
 * library is served, but it needs JNA 4 while the program uses JNA 5, so this
 * back end runs on the served jSerialComm package like the others.
 */
public class XBeePureJavaSerialPort extends AbstractXBeeSerialPort {

	/**
	 * Class constructor. Instantiates a new {@code XBeePureJavaSerialPort}.
	 *
	 * @param port Port name.
	 * @param parameters Port parameters.
	 */
	public XBeePureJavaSerialPort(String port, XBeeSerialPortParameters parameters) {
		super(port, parameters);
	}

	/**
	 * Returns the names (paths) of the serial ports of the system.
	 *
	 * @return The port names.
	 */
	public static String[] listSerialPorts() {
		SerialPort[] ports = SerialPort.getCommPorts();
		String[] names = new String[ports.length];
		for (int i = 0; i < ports.length; i++)
			names[i] = ports[i].getSystemPortPath();
		return names;
	}
}
