/*
 * Supplies the rows for a JFace viewer whose input is an ArrayList of Samples.
 */
package com.pelviza.xctung.ui.spectrum;

import java.util.ArrayList;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public final class SampleContentProvider implements IStructuredContentProvider
{

	public final void dispose() 
	{
	}

	public final void inputChanged(Viewer v, Object oldInput, Object newInput) 
	{
	}

	public final Object[] getElements(Object inputElement) 
	{
		if (inputElement instanceof ArrayList)
		{
			ArrayList collection = (ArrayList)inputElement;
			// Copying into a Sample[] throws ArrayStoreException if any element is not a Sample;
			// any input that is not an ArrayList yields null.
			return collection.toArray(new Sample[collection.size()]);
		}
		
		return null;
	}

}
