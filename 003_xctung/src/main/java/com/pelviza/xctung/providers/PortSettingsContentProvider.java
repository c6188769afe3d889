package com.pelviza.xctung.providers;

import org.eclipse.jface.viewers.ArrayContentProvider;

/**
 * Content provider of the serial settings lists of the discovery wizard. The input is a list of {@code String}s.
 */
public class PortSettingsContentProvider extends ArrayContentProvider {
}
