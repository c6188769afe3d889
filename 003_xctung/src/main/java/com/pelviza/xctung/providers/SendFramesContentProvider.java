package com.pelviza.xctung.providers;

import java.util.Collection;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content provider of the API console frames list. The input is the list of {@code FramesListFrame}s.
 */
public class SendFramesContentProvider implements IStructuredContentProvider {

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
