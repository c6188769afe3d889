package com.pelviza.xctung.providers;

import java.util.Collection;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content provider of the serial ports tables. The input is the list of {@code XBee.PortInfo}s.
 */
public class SerialPortsContentProvider implements IStructuredContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof Collection)
			return ((Collection<?>)inputElement).toArray();
		return new Object[0];
	}

	@Override
	public void dispose() {
		// Do nothing.
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Do nothing.
	}
}
