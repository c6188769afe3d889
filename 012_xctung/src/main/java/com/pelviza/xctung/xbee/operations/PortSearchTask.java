/*
 * Probes one serial port for a device by trying the given lists of serial settings, then adds any
 * device found to a shared result list and reports it to an optional listener. It reads the owning
 * discovery's running flag, so work that finishes after a stop is dropped without notice. In the
 * finally block it closes any connection still open on the found device.
 */
package com.pelviza.xctung.xbee.operations;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xctung.xbee.XBeeAddon;

import java.util.ArrayList;

class PortSearchTask implements Runnable
{
  private XBeeDeviceDiscovery discovery;

  PortSearchTask(XBeeDeviceDiscovery discovery, String portName, int[] baudRates, int[] dataBits, int[] parities, int[] stopBits, int[] flowControls, ArrayList results, IXBeeDeviceDiscoveryListener listener) {
	  this.discovery = discovery;
	  this.portName = portName; 
	  this.baudRates = baudRates; 
	  this.dataBits = dataBits;
	  this.parities = parities; 
	  this.stopBits = stopBits; 
	  this.flowControls = flowControls; 
	  this.results = results; 
	  this.listener = listener; 
  }
  
  private final String portName;
  private final int[] baudRates;
  private final int[] dataBits;
  private final int[] parities;
  private final int[] stopBits;
  private final int[] flowControls;
  private final ArrayList results;
  private final IXBeeDeviceDiscoveryListener listener;

  @Override
  public void run()
  {
    XBeeAddon.debugPrint("Search Thread for " + this.portName + " STARTED.");
    XBeeDevice device = null;

    try
    {
      String port = this.portName;
      // Only the text before the first '<' names the port, so "COM3 <desc>" becomes "COM3"; log
      // and error messages still use the full name.
      if (port.contains("<")) {
        /* Strip everything from the first '<' on. */
        port = port.substring(0, port.indexOf("<"));
      }

      port = port.trim();

      device = XBee.getXBeeDevice(port, this.baudRates, this.dataBits, this.parities, this.stopBits, this.flowControls);
      // A null device counts as nothing found and ends the task without an error report.
      if (device == null) {
        return;
      }
      // Checked after the probe, which can take long, so a device found after stopProcess is
      // neither stored nor reported.
      if (!this.discovery.running) {
        return;
      }

      // Every port task adds to this same list, so each add is synchronized on it.
      synchronized (this.results) {
        this.results.add(device);
      }
      if (this.listener != null) this.listener.deviceDiscovered(device);
    }
    catch (XBeeException e) {
      if ((this.listener != null) && (this.discovery.running)) this.listener.discoveryError("Could not find any device in port %%PORT%% > ".replace("%%PORT%%", this.portName) + e.getMessage()); 
    } finally {
      // Stored devices are disconnected here too, so callers get devices that are no longer
      // connected.
      if ((device != null) && (device.isConnected())) device.disconnect();
      XBeeAddon.debugPrint("Search Thread for " + this.portName + " STOPPED.");
    }
  }
}
