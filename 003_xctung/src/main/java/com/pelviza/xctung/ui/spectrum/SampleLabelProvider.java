/*
 * Labels table cells for Sample rows: column 1 shows the name and column 2 the current value, with
 * no images and no listener support.
 */
package com.pelviza.xctung.ui.spectrum;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

public final class SampleLabelProvider implements ITableLabelProvider 
{

	public final void addListener(ILabelProviderListener listener) 
	{
	}

	public final void dispose() 
	{
	}

	public final boolean isLabelProperty(Object element, String property) 
	{
		return false;
	}

	public final void removeListener(ILabelProviderListener listener) 
	{
	}

	public final Image getColumnImage(Object element, int columnIndex) 
	{
		return null;
	}

	public final String getColumnText(Object element, int columnIndex) 
	{
		switch(columnIndex)
		{
		case 1:
			return ((Sample)element).getName();
		case 2:
			// String concatenation gives Java's double text, so -72.5 becomes "-72.5"; column 0
			// and any other index fall through to null.
			return ((Sample)element).getCurrentValue() + "";	
		}
		return null;
	}

}
