/*
 * Stand-in for Zest (graph viewer and layouts), which no package registry serves. Written for
 * this project: only the members its network view calls, drawing on the served draw2d and SWT.
 */
package org.eclipse.zest.core.viewers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.IFigure;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.zest.core.viewers.internal.ZoomManager;
import org.eclipse.zest.core.widgets.CGraphNode;
import org.eclipse.zest.core.widgets.ConstraintAdapter;
import org.eclipse.zest.core.widgets.Graph;
import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.core.widgets.GraphNode;
import org.eclipse.zest.layouts.LayoutAlgorithm;

/**
 * Viewer that shows its input as a {@link Graph}: one node for each element
 * of the content provider and one connection for each relationship between
 * two elements. Each refresh adds and removes items to match the content and
 * styles every item again through the label provider.
 */
public class GraphViewer extends AbstractZoomableViewer {

	// Variables.
	private Graph graph;
	private Map<Object, GraphNode> nodesMap = new HashMap<Object, GraphNode>();
	private Map<Object, GraphConnection> connectionsMap = new HashMap<Object, GraphConnection>();

	/**
	 * Creates a graph viewer.
	 * 
	 * @param composite The parent composite.
	 * @param style The style of the graph control.
	 */
	public GraphViewer(Composite composite, int style) {
		graph = new Graph(composite, style);
		hookControl(graph);
		graph.addListener(SWT.Selection, event -> {
			SelectionEvent selectionEvent = new SelectionEvent(event);
			handleSelect(selectionEvent);
			handlePostSelect(selectionEvent);
		});
	}

	/**
	 * Returns the graph control of the viewer.
	 * 
	 * @return The graph.
	 */
	public Graph getGraphControl() {
		return graph;
	}

	@Override
	public Control getControl() {
		return graph;
	}

	/**
	 * Adds an adapter that fills the layout constraints of the nodes.
	 * 
	 * @param constraintAdapter The constraint adapter.
	 */
	public void addConstraintAdapter(ConstraintAdapter constraintAdapter) {
		graph.addConstraintAdapter(constraintAdapter);
	}

	/**
	 * Sets the layout algorithm of the graph.
	 * 
	 * @param algorithm The layout algorithm.
	 * @param run {@code true} to lay the graph out now.
	 */
	public void setLayoutAlgorithm(LayoutAlgorithm algorithm, boolean run) {
		graph.setLayoutAlgorithm(algorithm, run);
	}

	/**
	 * Lays the graph out with its layout algorithm.
	 */
	public void applyLayout() {
		graph.applyLayout();
	}

	/**
	 * Returns the zoom manager of the graph.
	 * 
	 * @return The zoom manager.
	 */
	public ZoomManager getZoomManager() {
		return graph.getZoomManager();
	}

	@Override
	protected Widget doFindInputItem(Object element) {
		return null;
	}

	@Override
	protected Widget doFindItem(Object element) {
		Widget item = nodesMap.get(element);
		return item != null ? item : connectionsMap.get(element);
	}

	@Override
	protected void doUpdateItem(Widget item, Object element, boolean fullMap) {
		if (item instanceof GraphNode)
			styleNode((GraphNode) item, element);
		else if (item instanceof GraphConnection)
			styleConnection((GraphConnection) item, element);
	}

	@Override
	protected List<Object> getSelectionFromWidget() {
		List<Object> list = new ArrayList<Object>();
		for (GraphNode node : graph.getSelection())
			list.add(node.getData());
		return list;
	}

	@Override
	protected void setSelectionToWidget(@SuppressWarnings("rawtypes") List list, boolean reveal) {
		List<GraphNode> items = new ArrayList<GraphNode>();
		if (list != null) {
			for (Object element : list) {
				GraphNode node = nodesMap.get(element);
				if (node != null)
					items.add(node);
			}
		}
		graph.setSelection(items);
	}

	@Override
	public void reveal(Object element) {
		Widget item = doFindItem(element);
		if (item instanceof GraphNode)
			graph.scrollSmoothTo(((GraphNode) item).getLocation().x, ((GraphNode) item).getLocation().y);
	}

	@Override
	protected void internalRefresh(Object element) {
		if (graph.isDisposed() || getContentProvider() == null)
			return;
		Object[] elements = ((IStructuredContentProvider) getContentProvider()).getElements(getInput());
		IBaseLabelProvider labelProvider = getLabelProvider();

		// Nodes.
		Set<Object> current = new HashSet<Object>();
		for (Object e : elements) {
			current.add(e);
			GraphNode node = nodesMap.get(e);
			if (node == null) {
				IFigure figure = labelProvider instanceof IFigureProvider ? ((IFigureProvider) labelProvider).getFigure(e) : null;
				if (figure != null)
					node = new CGraphNode(graph, SWT.NONE, figure);
				else
					node = new GraphNode(graph, SWT.NONE, labelProvider instanceof ILabelProvider ? ((ILabelProvider) labelProvider).getText(e) : String.valueOf(e));
				nodesMap.put(e, node);
			}
			node.setData(e);
		}
		Iterator<Map.Entry<Object, GraphNode>> nodes = nodesMap.entrySet().iterator();
		while (nodes.hasNext()) {
			Map.Entry<Object, GraphNode> entry = nodes.next();
			if (!current.contains(entry.getKey())) {
				nodes.remove();
				removeConnectionsOf(entry.getValue());
				entry.getValue().dispose();
			}
		}

		// Connections.
		Set<Object> relationships = new HashSet<Object>();
		if (getContentProvider() instanceof IGraphEntityRelationshipContentProvider) {
			IGraphEntityRelationshipContentProvider provider = (IGraphEntityRelationshipContentProvider) getContentProvider();
			for (Object source : elements) {
				for (Object dest : elements) {
					if (source == dest)
						continue;
					Object[] rels = provider.getRelationships(source, dest);
					if (rels == null)
						continue;
					for (Object rel : rels) {
						relationships.add(rel);
						GraphConnection connection = connectionsMap.get(rel);
						if (connection != null && (connection.getSource() != nodesMap.get(source)
								|| connection.getDestination() != nodesMap.get(dest))) {
							connectionsMap.remove(rel);
							connection.dispose();
							connection = null;
						}
						if (connection == null) {
							connection = new GraphConnection(graph, SWT.NONE, nodesMap.get(source), nodesMap.get(dest));
							connectionsMap.put(rel, connection);
						}
						connection.setData(rel);
					}
				}
			}
		}
		Iterator<Map.Entry<Object, GraphConnection>> connections = connectionsMap.entrySet().iterator();
		while (connections.hasNext()) {
			Map.Entry<Object, GraphConnection> entry = connections.next();
			if (!relationships.contains(entry.getKey())) {
				connections.remove();
				entry.getValue().dispose();
			}
		}

		// Styles.
		for (GraphConnection connection : connectionsMap.values())
			styleConnection(connection, connection.getData());
		for (GraphNode node : nodesMap.values())
			styleNode(node, node.getData());
	}

	/*
	 * Disposes the connections that start or end in the given node.
	 */
	private void removeConnectionsOf(GraphNode node) {
		Iterator<Map.Entry<Object, GraphConnection>> connections = connectionsMap.entrySet().iterator();
		while (connections.hasNext()) {
			GraphConnection connection = connections.next().getValue();
			if (connection.getSource() == node || connection.getDestination() == node) {
				connections.remove();
				connection.dispose();
			}
		}
	}

	/*
	 * Styles the given node through the label provider.
	 */
	private void styleNode(GraphNode node, Object element) {
		if (getLabelProvider() instanceof ISelfStyleProvider)
			((ISelfStyleProvider) getLabelProvider()).selfStyleNode(element, node);
	}

	/*
	 * Styles the given connection through the label provider.
	 */
	private void styleConnection(GraphConnection connection, Object element) {
		IBaseLabelProvider labelProvider = getLabelProvider();
		if (labelProvider instanceof IConnectionStyleProvider) {
			IConnectionStyleProvider provider = (IConnectionStyleProvider) labelProvider;
			connection.setConnectionStyle(provider.getConnectionStyle(element));
			Color color = provider.getColor(element);
			if (color != null)
				connection.setLineColor(color);
			Color highlightColor = provider.getHighlightColor(element);
			if (highlightColor != null)
				connection.setHighlightColor(highlightColor);
			connection.setLineWidth(provider.getLineWidth(element));
			connection.setTooltip(provider.getTooltip(element));
		}
		if (labelProvider instanceof ILabelProvider)
			connection.setText(((ILabelProvider) labelProvider).getText(element));
		if (labelProvider instanceof ISelfStyleProvider)
			((ISelfStyleProvider) labelProvider).selfStyleConnection(element, connection);
	}
}
