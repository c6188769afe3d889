package com.pelviza.xctung.providers;

import org.eclipse.jface.viewers.ArrayContentProvider;

/**
 * Content provider of the API console frames log. The input is the list of sent and received {@code XBeeConsoleFrame}s.
 */
public class FramesRxTxContentProvider extends ArrayContentProvider {
}
