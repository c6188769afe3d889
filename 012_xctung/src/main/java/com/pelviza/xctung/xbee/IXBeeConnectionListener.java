package com.pelviza.xctung.xbee;

import com.pelviza.xbee.XBeeDevice;

/**
 * This interface defines all the event listeners of the XBee Connections Manager.
 * 
 * @see XBeeConnectionsManager
 *
 */
public interface IXBeeConnectionListener {

	/**
	 * This event is triggered when a new {@code XBeeDevice} is connected.
	 * 
	 * @param device The device that has been connected.
	 * @param processName Name of the process requesting the connect.
	 */
	public void deviceConnected(XBeeDevice device, String processName);

	/**
	 * This event is triggered when an {@code XBeeDevice} is about to be disconnected.
	 * 
	 * @param device The device that is about to disconnect.
	 * @param processName Name of the process requesting the disconnect.
	 */
	public void deviceAboutToDisconnect(XBeeDevice device, String processName);

	/**
	 * This event is triggered when an {@code XBeeDevice} is disconnected.
	 * 
	 * @param device The device that has been disconnected.
	 * @param processName Name of the process requesting the disconnect.
	 */
	public void deviceDisconnected(XBeeDevice device, String processName);
	
	/**
	 * This event is triggered when a process is started and connects an {@code XBeeDevice}.
	 * 
	 * @param processName Name of the process that started.
	 * @param device The {@code XBeeDevice} being used by the process.
	 */
	public void processStarted(String processName, XBeeDevice device);

	/**
	 * This event is triggered when a process is stopped and disconnects an {@code XBeeDevice}.
	 * 
	 * @param processName Name of the process that stopped.
	 * @param device The {@code XBeeDevice} being used by the process.
	 */
	public void processStopped(String processName, XBeeDevice device);
}
