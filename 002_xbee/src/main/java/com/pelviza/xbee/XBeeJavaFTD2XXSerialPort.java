package com.pelviza.xbee;

/**
 * Stand-in for the serial port back end on the FTDI D2XX driver
 * ({@code JAVAFTD2XX}): no served package offers that driver, so this port
 * runs on the served jSerialComm package like the others. The program keeps
 * its D2XX handling (it opens the port before setting its parameters and
 * waits for the driver after a reset).
 */
public class XBeeJavaFTD2XXSerialPort extends AbstractXBeeSerialPort {

	/**
	 * Class constructor. Instantiates a new {@code XBeeJavaFTD2XXSerialPort}.
	 *
	 * @param port Port name.
	 * @param parameters Port parameters.
	 */
	public XBeeJavaFTD2XXSerialPort(String port, XBeeSerialPortParameters parameters) {
		super(port, parameters);
	}
}
