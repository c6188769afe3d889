package com.pelviza.xctung.xbee.ui.operations;

import java.util.ArrayList;

import com.pelviza.xctung.xbee.operations.XBeeDeviceDiscovery;
import com.pelviza.xctung.xbee.operations.XBeeDeviceDiscovery.IDeviceDiscoveryListener;

/**
 * This class represents the implementation of UI for discovering local XBee
 * devices in the serial ports. The recovering steps of the bypass check report
 * their progress in a {@link DeviceRecovererHandler}.
 */
public class XBeeDeviceDiscoveryUI {

	// Variables.
	private XBeeDeviceDiscovery deviceDiscovery;

	/**
	 * Class constructor. Instantiates a new {@code XBeeDeviceDiscoveryUI} to
	 * search one port with the given serial settings.
	 * 
	 * @param port The name of the serial port.
	 * @param baud The baud rate.
	 * @param dataBits The data bits.
	 * @param parity The parity label.
	 * @param stopBits The stop bits label.
	 * @param flowControl The flow control label.
	 * @param isProgrammable {@code true} if the device is a programmable one.
	 */
	public XBeeDeviceDiscoveryUI(String port, String baud, String dataBits, String parity,
			String stopBits, String flowControl, boolean isProgrammable) {
		deviceDiscovery = new XBeeDeviceDiscovery(port, baud, dataBits, parity, stopBits,
				flowControl, isProgrammable, new DeviceRecovererHandler());
	}

	/**
	 * Class constructor. Instantiates a new {@code XBeeDeviceDiscoveryUI} to
	 * search one port with the given serial values.
	 * 
	 * @param port The name of the serial port.
	 * @param baud The baud rate.
	 * @param dataBits The data bits value.
	 * @param parity The parity value.
	 * @param stopBits The stop bits value.
	 * @param flowControl The flow control value.
	 * @param isProgrammable {@code true} if the device is a programmable one.
	 */
	public XBeeDeviceDiscoveryUI(String port, int baud, int dataBits, int parity,
			int stopBits, int flowControl, boolean isProgrammable) {
		deviceDiscovery = new XBeeDeviceDiscovery(port, baud, dataBits, parity, stopBits,
				flowControl, isProgrammable, new DeviceRecovererHandler());
	}

	/**
	 * Class constructor. Instantiates a new {@code XBeeDeviceDiscoveryUI} to
	 * search every given port with every combination of the given settings.
	 * 
	 * @param ports The names of the serial ports.
	 * @param baudRates The baud rates.
	 * @param dataBits The data bits.
	 * @param parities The parity labels.
	 * @param stopBits The stop bits labels.
	 * @param flowControls The flow control labels.
	 */
	public XBeeDeviceDiscoveryUI(ArrayList<String> ports, ArrayList<String> baudRates,
			ArrayList<String> dataBits, ArrayList<String> parities, ArrayList<String> stopBits,
			ArrayList<String> flowControls) {
		deviceDiscovery = new XBeeDeviceDiscovery(ports, baudRates, dataBits, parities, stopBits,
				flowControls, new DeviceRecovererHandler());
	}

	/**
	 * Launches the discovery in asynchronous mode.
	 * 
	 * @param listener The listener that receives the discovered devices.
	 */
	public void discoverDevices(IDeviceDiscoveryListener listener) {
		deviceDiscovery.discoverDevices(listener);
	}

	/**
	 * Checks if the device is in bypass mode.
	 * 
	 * @param listener The listener to notify recovery errors to.
	 * 
	 * @return {@code true} if the device is in bypass mode, {@code false} otherwise.
	 */
	public boolean checkBypass(IDeviceDiscoveryListener listener) {
		return deviceDiscovery.checkBypass(listener);
	}

	/**
	 * Aborts the device discovery.
	 */
	public void stopProcess() {
		deviceDiscovery.stopProcess();
	}

	/**
	 * Returns whether the discovery is running.
	 * 
	 * @return {@code true} if the discovery is running, {@code false} otherwise.
	 */
	public boolean isRunning() {
		return deviceDiscovery.isRunning();
	}

	/**
	 * Returns whether the discovery has finished.
	 * 
	 * @return {@code true} if the discovery has finished, {@code false} otherwise.
	 */
	public boolean hasFinished() {
		return deviceDiscovery.hasFinished();
	}

	/**
	 * Returns whether the searched device is a programmable one.
	 * 
	 * @return {@code true} if the device is programmable, {@code false} otherwise.
	 */
	public boolean isProgrammable() {
		return deviceDiscovery.isProgrammable();
	}

	/**
	 * Returns the baud rates to try.
	 * 
	 * @return The baud rates.
	 */
	public int[] getBaudRates() {
		return deviceDiscovery.getBaudRates();
	}

	/**
	 * Returns the data bits values to try.
	 * 
	 * @return The data bits values.
	 */
	public int[] getDataBits() {
		return deviceDiscovery.getDataBits();
	}

	/**
	 * Returns the parity values to try.
	 * 
	 * @return The parity values.
	 */
	public int[] getParities() {
		return deviceDiscovery.getParities();
	}

	/**
	 * Returns the stop bits values to try.
	 * 
	 * @return The stop bits values.
	 */
	public int[] getStopBits() {
		return deviceDiscovery.getStopBits();
	}

	/**
	 * Returns the flow control values to try.
	 * 
	 * @return The flow control values.
	 */
	public int[] getFlowControls() {
		return deviceDiscovery.getFlowControls();
	}
}
