package com.pelviza.xctung.providers;

import org.eclipse.jface.viewers.ArrayContentProvider;

/**
 * Content provider of the local devices table of the tools. The input is the list of local {@code XBeeDevice}s.
 */
public class LocalDevicesContentProvider extends ArrayContentProvider {
}
