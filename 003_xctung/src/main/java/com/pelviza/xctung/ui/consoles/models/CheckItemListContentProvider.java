package com.pelviza.xctung.ui.consoles.models;

import java.util.ArrayList;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * This class represents the content provider for the {@code AbstractCheckItemListControl} class.
 * 
 */
class CheckItemListContentProvider implements IStructuredContentProvider {

	// Variables.
	private AbstractCheckItemListControl control;
	
	/**
	 * Class constructor. Instantiates a new {@code CheckItemListContentProvider} with 
	 * the given parameters.
	 * 
	 * @param control The control model to get items from.
	 */
	CheckItemListContentProvider(AbstractCheckItemListControl control) {
		this.control = control;
	}

	@Override
	public void dispose() { /* no implementation needed */ }

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { /* no implementation needed */ }

	/**
	 * The viewer input is the items list passed to setInput.
	 */
	@Override
	public Object[] getElements(Object elementArray) {
		// Get the contents of the array list and return it
		if (!(elementArray instanceof ArrayList)) {
			return null;
		}
		// Returns a new array, so later edits to the list are seen only after the viewer refreshes
		// or gets new input.
		return ((ArrayList<?>)elementArray).toArray(new Object[((ArrayList<?>)elementArray).size()]);
	}
}
