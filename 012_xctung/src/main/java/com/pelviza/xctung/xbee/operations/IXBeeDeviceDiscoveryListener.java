package com.pelviza.xctung.xbee.operations;

import com.pelviza.xbee.XBeeDevice;

/**
 * This interface defines the necessary methods to communicate
 * the discovered devices or the errors while discovering devices.
 * 
 */
public abstract interface IXBeeDeviceDiscoveryListener
{
  public abstract void deviceDiscovered(XBeeDevice device);

  /**
   * Called once per runDiscovery, after every port task has ended.
   */
  public abstract void discoveryFinished();

  /**
   * checkBypass also reports its recovery error through this method.
   */
  public abstract void discoveryError(String error);
}
