/*
 * Stand-in for Zest (graph viewer and layouts), which no package registry serves. Written for
 * this project: only the members its network view calls, drawing on the served draw2d and SWT.
 */
package org.eclipse.zest.core.viewers;

import org.eclipse.draw2d.IFigure;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.swt.graphics.Color;

/**
 * Label provider that styles the graph connections.
 */
public interface IConnectionStyleProvider extends IBaseLabelProvider {

	/**
	 * Returns the style of the connection of the given element.
	 * 
	 * @param rel The connection element.
	 * 
	 * @return The style bits, see {@code ZestStyles}.
	 */
	int getConnectionStyle(Object rel);

	/**
	 * Returns the line color of the connection of the given element.
	 * 
	 * @param rel The connection element.
	 * 
	 * @return The line color.
	 */
	Color getColor(Object rel);

	/**
	 * Returns the highlighted line color of the connection of the given element.
	 * 
	 * @param rel The connection element.
	 * 
	 * @return The highlight color.
	 */
	Color getHighlightColor(Object rel);

	/**
	 * Returns the line width of the connection of the given element.
	 * 
	 * @param rel The connection element.
	 * 
	 * @return The line width.
	 */
	int getLineWidth(Object rel);

	/**
	 * Returns the tooltip of the connection of the given element.
	 * 
	 * @param entity The connection element.
	 * 
	 * @return The tooltip figure, {@code null} for none.
	 */
	IFigure getTooltip(Object entity);
}
