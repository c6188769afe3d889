package com.pelviza.xctung.providers;

import org.eclipse.jface.viewers.ArrayContentProvider;

/**
 * Content provider of the firmware selection lists (product families, function sets and versions). The input is a list of {@code String}s.
 */
public class FirmwareSettingsContentProvider extends ArrayContentProvider {
}
