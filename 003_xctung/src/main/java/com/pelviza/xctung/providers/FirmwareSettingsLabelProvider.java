package com.pelviza.xctung.providers;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Label provider of the firmware selection lists: each element is shown as
 * its text.
 */
public class FirmwareSettingsLabelProvider extends LabelProvider {

	@Override
	public String getText(Object element) {
		return element == null ? "" : element.toString();
	}
}
