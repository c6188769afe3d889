package com.pelviza.xctung.providers;

import org.eclipse.jface.viewers.ArrayContentProvider;

/**
 * Content provider of the access points table of the Wi-Fi scan. The input is the list of {@code XBeeSSID}s.
 */
public class SSIDsContentProvider extends ArrayContentProvider {
}
