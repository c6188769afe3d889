/*
 * Stand-in for Zest (graph viewer and layouts), which no package registry serves. Written for
 * this project: only the members its network view calls, drawing on the served draw2d and SWT.
 */
package org.eclipse.zest.core.widgets;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.widgets.Item;

/**
 * A node of a {@link Graph}, drawn by its figure.
 */
public class GraphNode extends Item {

	// Constants.
	private static final int MIN_SIZE = 80;

	// Variables.
	private Graph graph;
	private IFigure figure;

	/**
	 * Creates a node drawn as a label with the given text.
	 * 
	 * @param graph The graph.
	 * @param style The style bits.
	 * @param text The text of the node.
	 */
	public GraphNode(Graph graph, int style, String text) {
		this(graph, style, new Label(text == null ? "" : text));
		figure.setOpaque(true);
		figure.setBackgroundColor(ColorConstants.lightGray);
	}

	/**
	 * Creates a node drawn by the given figure.
	 * 
	 * @param graph The graph.
	 * @param style The style bits.
	 * @param figure The figure of the node.
	 */
	protected GraphNode(Graph graph, int style, IFigure figure) {
		super(graph, style);
		this.graph = graph;
		this.figure = figure;
		graph.addNode(this);
		// A figure without a size takes its preferred size (known once it has a parent and so a
		// font), at least the size of a node body.
		Dimension size = figure.getSize();
		if (size.width <= 0 || size.height <= 0) {
			Dimension preferred = figure.getPreferredSize();
			figure.setSize(Math.max(preferred.width, MIN_SIZE), Math.max(preferred.height, MIN_SIZE));
		}
	}

	/**
	 * Returns the figure of the node.
	 * 
	 * @return The node figure.
	 */
	public IFigure getNodeFigure() {
		return figure;
	}

	/**
	 * Returns the location of the node.
	 * 
	 * @return The top left corner of the node figure.
	 */
	public Point getLocation() {
		return figure.getBounds().getTopLeft();
	}

	/**
	 * Returns the size of the node.
	 * 
	 * @return The size of the node figure.
	 */
	public Dimension getSize() {
		return figure.getSize();
	}

	/**
	 * Moves the node.
	 * 
	 * @param x The new x coordinate.
	 * @param y The new y coordinate.
	 */
	public void setLocation(double x, double y) {
		figure.setLocation(new Point((int) x, (int) y));
	}

	/**
	 * Draws a frame around the node.
	 */
	public void highlight() {
		figure.setBorder(new LineBorder(ColorConstants.blue, 2));
	}

	/**
	 * Removes the frame drawn by {@link #highlight()}.
	 */
	public void unhighlight() {
		figure.setBorder(null);
	}

	@Override
	public void dispose() {
		graph.removeNode(this);
		super.dispose();
	}

	@Override
	protected void checkSubclass() {
		// Graph items are widgets of this library.
	}
}
