/*
 * Stand-in for Zest (graph viewer and layouts), which no package registry serves. Written for
 * this project: only the members its network view calls, drawing on the served draw2d and SWT.
 */
package org.eclipse.zest.core.widgets;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionLocator;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Item;
import org.eclipse.zest.core.widgets.internal.PolylineArcConnection;

/**
 * A connection of a {@link Graph} between two nodes, drawn as a line with a
 * text label in its middle.
 */
public class GraphConnection extends Item {

	// Variables.
	private Graph graph;
	private GraphNode source;
	private GraphNode destination;
	private PolylineArcConnection connectionFigure;
	private Label label;
	private int connectionStyle;
	private Color lineColor = ColorConstants.black;
	private Color highlightColor = ColorConstants.blue;
	private int lineWidth = 1;

	/**
	 * Creates a connection between the given nodes.
	 * 
	 * @param graph The graph.
	 * @param style The connection style, see {@link ZestStyles}.
	 * @param source The source node.
	 * @param destination The destination node.
	 */
	public GraphConnection(Graph graph, int style, GraphNode source, GraphNode destination) {
		super(graph, style);
		this.graph = graph;
		this.source = source;
		this.destination = destination;
		connectionFigure = new PolylineArcConnection();
		connectionFigure.setSourceAnchor(new ChopboxAnchor(source.getNodeFigure()));
		connectionFigure.setTargetAnchor(new ChopboxAnchor(destination.getNodeFigure()));
		label = new Label("");
		connectionFigure.add(label, new ConnectionLocator(connectionFigure, ConnectionLocator.MIDDLE));
		setConnectionStyle(style);
		graph.addConnection(this);
	}

	/**
	 * Returns the figure of the connection.
	 * 
	 * @return The connection figure.
	 */
	public org.eclipse.draw2d.Connection getConnectionFigure() {
		return connectionFigure;
	}

	/**
	 * Returns the source node.
	 * 
	 * @return The source node.
	 */
	public GraphNode getSource() {
		return source;
	}

	/**
	 * Returns the destination node.
	 * 
	 * @return The destination node.
	 */
	public GraphNode getDestination() {
		return destination;
	}

	/**
	 * Returns the style of the connection.
	 * 
	 * @return The style bits, see {@link ZestStyles}.
	 */
	public int getConnectionStyle() {
		return connectionStyle;
	}

	/**
	 * Sets the style of the connection: its line pattern and, when directed,
	 * an arrow at the destination.
	 * 
	 * @param style The style bits, see {@link ZestStyles}.
	 */
	public void setConnectionStyle(int style) {
		connectionStyle = style;
		int lineStyle = Graphics.LINE_SOLID;
		if ((style & ZestStyles.CONNECTIONS_DOT) != 0)
			lineStyle = Graphics.LINE_DOT;
		else if ((style & ZestStyles.CONNECTIONS_DASH) != 0)
			lineStyle = Graphics.LINE_DASH;
		else if ((style & ZestStyles.CONNECTIONS_DASH_DOT) != 0)
			lineStyle = Graphics.LINE_DASHDOT;
		connectionFigure.setLineStyle(lineStyle);
		connectionFigure.setTargetDecoration((style & ZestStyles.CONNECTIONS_DIRECTED) != 0 ? new PolygonDecoration() : null);
		connectionFigure.setSourceDecoration(null);
	}

	/**
	 * Returns the line color.
	 * 
	 * @return The line color.
	 */
	public Color getLineColor() {
		return lineColor;
	}

	/**
	 * Sets the line color.
	 * 
	 * @param color The line color.
	 */
	public void setLineColor(Color color) {
		lineColor = color;
		connectionFigure.setForegroundColor(color);
	}

	/**
	 * Sets the color of the highlighted line.
	 * 
	 * @param color The highlight color.
	 */
	public void setHighlightColor(Color color) {
		highlightColor = color;
	}

	/**
	 * Sets the line width.
	 * 
	 * @param width The line width.
	 */
	public void setLineWidth(int width) {
		lineWidth = width;
		connectionFigure.setLineWidth(width);
	}

	/**
	 * Sets the tooltip of the connection.
	 * 
	 * @param tooltip The tooltip figure.
	 */
	public void setTooltip(IFigure tooltip) {
		connectionFigure.setToolTip(tooltip);
	}

	@Override
	public void setText(String text) {
		super.setText(text == null ? "" : text);
		label.setText(getText());
	}

	/**
	 * Shows or hides the connection.
	 * 
	 * @param visible {@code true} to show the connection.
	 */
	public void setVisible(boolean visible) {
		connectionFigure.setVisible(visible);
	}

	/**
	 * Draws the connection in its highlight color and one pixel wider.
	 */
	public void highlight() {
		connectionFigure.setForegroundColor(highlightColor);
		connectionFigure.setLineWidth(lineWidth + 1);
	}

	/**
	 * Draws the connection as before {@link #highlight()}.
	 */
	public void unhighlight() {
		connectionFigure.setForegroundColor(lineColor);
		connectionFigure.setLineWidth(lineWidth);
	}

	@Override
	public void dispose() {
		graph.removeConnection(this);
		super.dispose();
	}

	@Override
	protected void checkSubclass() {
		// Graph items are widgets of this library.
	}
}
