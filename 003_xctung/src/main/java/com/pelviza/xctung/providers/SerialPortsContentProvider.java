package com.pelviza.xctung.providers;

import org.eclipse.jface.viewers.ArrayContentProvider;

/**
 * Content provider of the serial ports tables. The input is the list of {@code XBee.PortInfo}s.
 */
public class SerialPortsContentProvider extends ArrayContentProvider {
}
