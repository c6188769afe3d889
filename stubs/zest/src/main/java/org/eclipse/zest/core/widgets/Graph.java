/*
 * Stand-in for Zest (graph viewer and layouts), which no package registry serves. Written for
 * this project: only the members its network view calls, drawing on the served draw2d and SWT.
 */
package org.eclipse.zest.core.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ConnectionLayer;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformViewport;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ScalableFreeformLayeredPane;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.zest.core.viewers.internal.ZoomManager;
import org.eclipse.zest.layouts.LayoutAlgorithm;
import org.eclipse.zest.layouts.LayoutEntity;
import org.eclipse.zest.layouts.constraints.BasicEntityConstraint;

/**
 * Canvas that draws a graph: node figures above the lines of the
 * connections, in a scrollable and zoomable pane. A click selects a node
 * (with Ctrl or Shift it is added to the selection) and dragging moves the
 * selected nodes; each selection change is sent as an {@code SWT.Selection}
 * event.
 */
public class Graph extends FigureCanvas {

	// Constants.
	private static final int DEFAULT_WIDTH = 800;
	private static final int DEFAULT_HEIGHT = 600;

	// Variables.
	private ScalableFreeformLayeredPane rootLayer;
	private ConnectionLayer connectionLayer;
	private FreeformLayer nodeLayer;

	private List<GraphNode> nodes = new ArrayList<GraphNode>();
	private List<GraphConnection> connections = new ArrayList<GraphConnection>();
	private List<GraphNode> selection = new ArrayList<GraphNode>();
	private List<ConstraintAdapter> constraintAdapters = new ArrayList<ConstraintAdapter>();

	private LayoutAlgorithm layoutAlgorithm;
	private ZoomManager zoomManager;

	private org.eclipse.swt.graphics.Point dragPoint;

	/**
	 * Creates an empty graph.
	 * 
	 * @param parent The parent composite.
	 * @param style The style bits.
	 */
	public Graph(Composite parent, int style) {
		super(parent, style | SWT.DOUBLE_BUFFERED);
		setViewport(new FreeformViewport());
		rootLayer = new ScalableFreeformLayeredPane();
		connectionLayer = new ConnectionLayer();
		nodeLayer = new FreeformLayer();
		rootLayer.add(connectionLayer);
		rootLayer.add(nodeLayer);
		setContents(rootLayer);
		zoomManager = new ZoomManager(rootLayer);

		// The node figures may be shown again by another graph: they leave this one, and the
		// connections stop following them, before the canvas goes.
		addDisposeListener(e -> {
			for (GraphConnection connection : new ArrayList<GraphConnection>(connections))
				connectionLayer.remove(connection.getConnectionFigure());
			nodeLayer.removeAll();
		});
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				GraphNode node = getNodeAt(e.x, e.y);
				boolean add = (e.stateMask & (SWT.CTRL | SWT.SHIFT)) != 0;
				if (node == null) {
					if (!add && !selection.isEmpty()) {
						selection.clear();
						fireSelection();
					}
					return;
				}
				if (add) {
					if (!selection.remove(node))
						selection.add(node);
				} else if (!selection.contains(node)) {
					selection.clear();
					selection.add(node);
				}
				fireSelection();
				if (e.button == 1)
					dragPoint = new org.eclipse.swt.graphics.Point(e.x, e.y);
			}

			@Override
			public void mouseUp(MouseEvent e) {
				dragPoint = null;
			}
		});
		addMouseMoveListener(e -> {
			if (dragPoint == null || (e.stateMask & SWT.BUTTON1) == 0)
				return;
			double zoom = zoomManager.getZoom();
			int dx = (int) ((e.x - dragPoint.x) / zoom);
			int dy = (int) ((e.y - dragPoint.y) / zoom);
			if (dx == 0 && dy == 0)
				return;
			for (GraphNode node : selection)
				node.getNodeFigure().setLocation(node.getNodeFigure().getBounds().getLocation().translate(dx, dy));
			dragPoint = new org.eclipse.swt.graphics.Point(dragPoint.x + (int) (dx * zoom), dragPoint.y + (int) (dy * zoom));
		});
	}

	/**
	 * Returns the nodes of the graph.
	 * 
	 * @return The graph nodes.
	 */
	public List<GraphNode> getNodes() {
		return nodes;
	}

	/**
	 * Returns the connections of the graph.
	 * 
	 * @return The graph connections.
	 */
	public List<GraphConnection> getConnections() {
		return connections;
	}

	/**
	 * Returns the selected nodes.
	 * 
	 * @return The selected graph items.
	 */
	public List<GraphNode> getSelection() {
		return selection;
	}

	/**
	 * Selects the given nodes, without a selection event.
	 * 
	 * @param items The nodes to select.
	 */
	public void setSelection(List<GraphNode> items) {
		selection = new ArrayList<GraphNode>(items);
	}

	/**
	 * Returns the node or connection figure at the given location of the
	 * viewport client area.
	 * 
	 * @param x The x coordinate, scroll offset included.
	 * @param y The y coordinate, scroll offset included.
	 * 
	 * @return The figure of a node or a connection, {@code null} for the background.
	 */
	public IFigure getFigureAt(int x, int y) {
		Rectangle client = getViewport().getClientArea();
		IFigure figure = getLightweightSystem().getRootFigure().findFigureAt(x - client.x, y - client.y);
		while (figure != null && figure.getParent() != nodeLayer && figure.getParent() != connectionLayer)
			figure = figure.getParent();
		return figure;
	}

	/**
	 * Returns the layout algorithm of the graph.
	 * 
	 * @return The layout algorithm.
	 */
	public LayoutAlgorithm getLayoutAlgorithm() {
		return layoutAlgorithm;
	}

	/**
	 * Sets the layout algorithm of the graph.
	 * 
	 * @param algorithm The layout algorithm.
	 * @param applyLayout {@code true} to lay the graph out now.
	 */
	public void setLayoutAlgorithm(LayoutAlgorithm algorithm, boolean applyLayout) {
		layoutAlgorithm = algorithm;
		if (applyLayout)
			applyLayout();
	}

	/**
	 * Adds an adapter that fills the layout constraints of the nodes.
	 * 
	 * @param adapter The constraint adapter.
	 */
	public void addConstraintAdapter(ConstraintAdapter adapter) {
		constraintAdapters.add(adapter);
	}

	/**
	 * Places the nodes with the layout algorithm. Nodes whose constraint has
	 * a preferred location stay where they are.
	 */
	public void applyLayout() {
		if (layoutAlgorithm == null || nodes.isEmpty())
			return;
		LayoutEntity[] entities = new LayoutEntity[nodes.size()];
		for (int i = 0; i < entities.length; i++) {
			GraphNode node = nodes.get(i);
			BasicEntityConstraint constraint = new BasicEntityConstraint();
			for (ConstraintAdapter adapter : constraintAdapters)
				adapter.populateConstraint(node, constraint);
			Rectangle bounds = node.getNodeFigure().getBounds();
			entities[i] = new LayoutEntity(bounds.x, bounds.y, bounds.width, bounds.height, constraint.hasPreferredLocation);
		}
		List<int[]> relationships = new ArrayList<int[]>();
		for (GraphConnection connection : connections)
			relationships.add(new int[] {nodes.indexOf(connection.getSource()), nodes.indexOf(connection.getDestination())});
		org.eclipse.swt.graphics.Rectangle area = getClientArea();
		double width = area.width > 0 ? area.width / zoomManager.getZoom() : DEFAULT_WIDTH;
		double height = area.height > 0 ? area.height / zoomManager.getZoom() : DEFAULT_HEIGHT;
		layoutAlgorithm.applyLayout(entities, relationships.toArray(new int[0][]), width, height);
		for (int i = 0; i < entities.length; i++)
			if (!entities[i].fixed)
				nodes.get(i).setLocation(entities[i].x, entities[i].y);
	}

	/**
	 * Returns the zoom manager of the graph.
	 * 
	 * @return The zoom manager.
	 */
	public ZoomManager getZoomManager() {
		return zoomManager;
	}

	void addNode(GraphNode node) {
		nodes.add(node);
		nodeLayer.add(node.getNodeFigure());
	}

	void removeNode(GraphNode node) {
		nodes.remove(node);
		selection.remove(node);
		if (node.getNodeFigure().getParent() == nodeLayer)
			nodeLayer.remove(node.getNodeFigure());
	}

	void addConnection(GraphConnection connection) {
		connections.add(connection);
		connectionLayer.add(connection.getConnectionFigure());
	}

	void removeConnection(GraphConnection connection) {
		connections.remove(connection);
		connectionLayer.remove(connection.getConnectionFigure());
	}

	/*
	 * Returns the node whose figure is at the given canvas location.
	 */
	private GraphNode getNodeAt(int x, int y) {
		Rectangle client = getViewport().getClientArea();
		IFigure figure = getFigureAt(x + client.x, y + client.y);
		for (GraphNode node : nodes)
			if (node.getNodeFigure() == figure)
				return node;
		return null;
	}

	/*
	 * Sends a selection event to the listeners of the graph.
	 */
	private void fireSelection() {
		notifyListeners(SWT.Selection, new Event());
	}

	@Override
	protected void checkSubclass() {
		// The graph is a widget of this library.
	}
}
