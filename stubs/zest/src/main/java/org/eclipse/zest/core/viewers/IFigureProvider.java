/*
 * Stand-in for Zest (graph viewer and layouts), which no package registry serves. Written for
 * this project: only the members its network view calls, drawing on the served draw2d and SWT.
 */
package org.eclipse.zest.core.viewers;

import org.eclipse.draw2d.IFigure;

/**
 * Label provider that supplies the figures of the graph nodes.
 */
public interface IFigureProvider {

	/**
	 * Returns the figure of the given element.
	 * 
	 * @param element The element.
	 * 
	 * @return The figure, {@code null} for a plain node.
	 */
	IFigure getFigure(Object element);
}
