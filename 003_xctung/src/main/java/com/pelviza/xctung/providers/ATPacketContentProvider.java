package com.pelviza.xctung.providers;

import org.eclipse.jface.viewers.ArrayContentProvider;

/**
 * Content provider of the AT console packets list. The input is the list of {@code ATPacket}s.
 */
public class ATPacketContentProvider extends ArrayContentProvider {
}
