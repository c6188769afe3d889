package com.pelviza.xbee;

/**
 * Parameters of a serial port: baud rate, data bits, stop bits (1, 2, or 3
 * for 1.5), parity (0 none, 1 odd, 2 even, 3 mark, 4 space) and flow control
 * (0 none, 3 hardware, 12 Xon/Xoff).
 */
public class XBeeSerialPortParameters {

	// Variables.
	/** Baud rate. */
	public int baudrate;
	/** Data bits. */
	public int dataBits;
	/** Stop bits. */
	public int stopBits;
	/** Parity. */
	public int parity;
	/** Flow control. */
	public int flowControl;

	/**
	 * Class constructor. Instantiates a new {@code XBeeSerialPortParameters}.
	 *
	 * @param baudrate Baud rate.
	 * @param dataBits Data bits.
	 * @param stopBits Stop bits.
	 * @param parity Parity.
	 * @param flowControl Flow control.
	 */
	public XBeeSerialPortParameters(int baudrate, int dataBits, int stopBits, int parity, int flowControl) {
		this.baudrate = baudrate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
		this.flowControl = flowControl;
	}

	@Override
	public String toString() {
		return String.format("%d/%d/%d/%d/%d", baudrate, dataBits, parity, stopBits, flowControl);
	}
}
