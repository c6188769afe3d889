package com.pelviza.xctung.network.ui.internal.topology.viewer;

import com.pelviza.xctung.network.NetworkAddon;
import com.pelviza.xctung.network.core.INetworkListener;
import com.pelviza.xctung.network.core.NetworkEvent;
import com.pelviza.xctung.network.core.model.Connection;
import com.pelviza.xctung.network.core.model.Network;
import com.pelviza.xctung.network.core.model.Node;
import com.pelviza.xctung.network.ui.NetworkPluginUI;
import com.pelviza.xctung.network.ui.internal.topology.figures.NodeFigure;
import com.pelviza.xctung.network.ui.utils.ImageFormatConverter;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.SWTEventDispatcher;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.TreeSearch;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.DragDetectEvent;
import org.eclipse.swt.events.DragDetectListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.zest.core.viewers.EntityConnectionData;
import org.eclipse.zest.core.viewers.GraphViewer;
import org.eclipse.zest.core.viewers.internal.ZoomManager;
import org.eclipse.zest.core.widgets.CGraphNode;
import org.eclipse.zest.core.widgets.ConstraintAdapter;
import org.eclipse.zest.core.widgets.Graph;
import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.core.widgets.GraphNode;
import org.eclipse.zest.layouts.LayoutAlgorithm;
import org.eclipse.zest.layouts.constraints.BasicEntityConstraint;
import org.eclipse.zest.layouts.constraints.LayoutConstraint;

/**
 * Topology graph viewer.
 * <p>
 * It holds all the tools to interact (zoom, scroll, select, etc.) with
 * the graph elements.
 * <p>
 * <b>Note:</b> We avoid the <i>accessor</i> methods in the event listeners (of the 
 * graph viewer, of the graph and of the graph contents (nodes)).
 */
public class TopologyGraphViewer extends GraphViewer implements INetworkListener {

	/** Static nodes list. */
	private Vector<Node> staticNodes = new Vector<>();
	
	/** Network object for this graph viewer. */
	private Network network;

	// ----------------------------------------------------------------
	// GRAPH VIEWER LISTENERS
	// ----------------------------------------------------------------

    /** Constraint adapter for static nodes. */
    private ConstraintAdapter constraintAdapter = new ConstraintAdapter( ) { 
		@Override
		public void populateConstraint(Object entity, LayoutConstraint constraint) {
			if (constraint instanceof BasicEntityConstraint) {
				BasicEntityConstraint basicConstraint = (BasicEntityConstraint) constraint;
				Node node = (Node) ((GraphNode) entity).getData();
				// Nodes the user has dragged get a preferred location, so the layout keeps them
				// where they were dropped. All other nodes are placed freely.
				basicConstraint.hasPreferredLocation = isStaticNode(node);
			}
		}
	};

	/** Listener used to detect when we begin dragging a node. */
	private DragDetectListener dragDetectListener = new DragDetectListener() {
		/* (non-Javadoc)
		 * @see org.eclipse.swt.events.DragDetectListener#dragDetected(
		 * org.eclipse.swt.events.DragDetectEvent)
		 */
		@Override
		public void dragDetected(DragDetectEvent e) {
			// Every node selected when a drag starts becomes static, not only the one under the
			// cursor. Only CGraphNode items backed by a NodeFigure count.
			Iterator<?> iterator = ((Graph) e.getSource()).getSelection().iterator();
			while (iterator.hasNext()) {
				Object object = iterator.next();
				if ((object instanceof CGraphNode)) {
					IFigure iFigure = ((CGraphNode) object).getFigure();
					if (iFigure instanceof NodeFigure) {
						addStaticNode(((NodeFigure) iFigure).getNode());
					}
				}
			}
		}
	};
	
	/** Selection changed event listener. */
	private ISelectionChangedListener selectionChangedListener = 
			new ISelectionChangedListener() {
        @Override
       	public void selectionChanged(SelectionChangedEvent event) {
			List<Node> nodesList = new ArrayList<Node>(0);
			List<?> list = ((IStructuredSelection) event.getSelection()).toList();
            
            Iterator<?> iterator = list.iterator();
            while (iterator.hasNext()) {
            	Object obj = iterator.next();
            	// Only Node objects are kept, so connection entries in the selection never reach
            	// the model selection.
            	if (!(obj instanceof EntityConnectionData) && !(obj instanceof Connection)
            			&& (obj instanceof Node))
            		nodesList.add((Node) obj);
            }

            // Set selection for all nodes in network, in order to change their color.
            network.initializeSelection();
            // The second argument is true only when exactly one node is selected.
            for (int i = 0; i < nodesList.size(); i++)
            	nodesList.get(i).setSelected(true, nodesList.size() == 1);            	
            // The refresh repaints the nodes with their new selection colors.
            refresh();
       	}
    };

	// ----------------------------------------------------------------
	// MOUSE AND SCROLL EVENTS (SWT - DRAW2D)
	// ----------------------------------------------------------------

	/** Custom event dispatcher for SWT events. */
    private SWTEventDispatcher swtEventDispatcher = new SWTEventDispatcher() {
    	
    	/*
    	 * When the left button of the mouse is down, we are capturing the
    	 * mouse events (see super.dispatchMouseDoubleClicked/ReleasedEvent).
    	 * In that case, mouse over events will be captured and an error
    	 * will be launched if no 'pointed' node (see super.getCurrentEvent)
    	 * is found.
    	 */
    	@Override
    	public void dispatchMouseMoved(MouseEvent me) {
    		// Super runs first so that getCurrentEvent and the mouse target reflect this move.
    		super.dispatchMouseMoved(me);

    		if(getCurrentEvent() == null || getMouseTarget() != null)
    			return;
    		
    		// With no figure under the pointer, the root receives the event, so the handlers below
    		// never see a null target.
    		if(getMouseTarget() == null)
    			setMouseTarget(getRoot());
    		
    		// Holding any mouse button makes this a drag rather than a move.
    		if((me.stateMask & SWT.BUTTON_MASK) != 0)
    			getMouseTarget().handleMouseDragged(getCurrentEvent());
    		else
    			getMouseTarget().handleMouseMoved(getCurrentEvent());
    	}

    	@Override
		public void dispatchMouseDoubleClicked(MouseEvent me) {
			// Capture goes to the NodeFigure under the pointer, or to none, only while super
			// dispatches this event. It is released right after, so capture never outlasts a
			// single event. Figures that are not nodes are skipped, and no branch is pruned.
			setCapture(getRoot().findFigureAt(me.x, me.y, new TreeSearch() {
				@Override
				public boolean accept(IFigure figure){return figure instanceof NodeFigure;}				 
				@Override
				public boolean prune(IFigure figure) {return false;}
			}));
			super.dispatchMouseDoubleClicked(me);
			releaseCapture();
		}

		@Override
		public void dispatchMouseReleased(MouseEvent me) {
			// This uses the same node-only capture as a double click, for the duration of the
			// release.
			setCapture(getRoot().findFigureAt(me.x, me.y, new TreeSearch() {
				@Override
				public boolean accept(IFigure figure){return figure instanceof NodeFigure;}				 
				@Override
				public boolean prune(IFigure figure) {return false;}
			}));
			super.dispatchMouseReleased(me);
			releaseCapture();
		}
		
	};
	
	// ----------------------------------------------------------------
	// LISTENERS
	// ----------------------------------------------------------------
	
	/** Dispose listener to remove listeners when viewer is closed. */
	private DisposeListener disposeListener = new DisposeListener() {
		@Override
		public void widgetDisposed(DisposeEvent e) {
			// This undoes every registration made in the constructor, so later network events
			// cannot refresh a disposed control.
			network.removeNetworkListener(TopologyGraphViewer.this);			
			getGraphControl().removeDragDetectListener(dragDetectListener);
			removePostSelectionChangedListener(selectionChangedListener);
			selectionSupport.stop();
		}
	};
	
	// ----------------------------------------------------------------
	// OTHERS
	// ----------------------------------------------------------------
	
	/** Multiple nodes selection by rectangle support. */
    private MultipleSelectionSupport selectionSupport;
    
    // ----------------------------------------------------------------
	// METHODS
	// ----------------------------------------------------------------
	
    /**
	 * Viewer constructor.
	 * 
	 * @param network The {@link Network} associated with the graph viewer.
	 * @param composite The composite parent of this viewer.
	 * @param vStyle The style of the graph control.
	 * 
	 * @see com.pelviza.xctung.network.core.model.Network Network
     * @see #getGraphControl()
     */
	public TopologyGraphViewer(Network network, Composite composite, int vStyle) {
        super(composite, vStyle);

        this.network = network;
        
        // Graph viewer listeners and layouts
        addConstraintAdapter(constraintAdapter);										// Static constraints with the layout
        getGraphControl().addDragDetectListener(dragDetectListener);
        
        // The network's current selection is applied before the listener is added. This call
        // therefore does not run the listener, which would reset the network selection.
        setSelection(new StructuredSelection(network.getSelectedNodes()));
        addPostSelectionChangedListener(selectionChangedListener);
        selectionSupport = new MultipleSelectionSupport(getGraphControl());
        selectionSupport.start();
        
        network.addNetworkListener(this);
        getGraphControl().addDisposeListener(disposeListener);
        
        // The custom dispatcher replaces the default one for all mouse events on the graph.
        getGraphControl().getLightweightSystem().setEventDispatcher(swtEventDispatcher);
    }
    
    public void refreshGraph() {
		// The layout runs after the refresh, so new elements are positioned. Static nodes keep
		// their places through the constraint adapter.
		refresh(true);
		applyLayout();
    }


	@Override
	@SuppressWarnings("rawtypes")
	public void setLayoutAlgorithm(LayoutAlgorithm layoutAlgorithm, boolean async) {
		super.setLayoutAlgorithm(layoutAlgorithm, async);
		// A new algorithm forgets all dragged positions, so every node may move under the new
		// layout.
		staticNodes.clear();
	}
	
	@Override
	public ZoomManager getZoomManager() {
		return super.getZoomManager();
	}
	
	/**
	 * Highlights all the items linked to the specified one.
	 * 
	 * @param object Node or Connection
     * 
     * @see org.eclipse.zest.core.viewers.internal.ZoomManager ZoomManager
	 */
	@SuppressWarnings("rawtypes")
	public void highlight(Object object) {
		// A node is flagged as found in the model and its widget is not highlighted. For any other
		// object, only the matching GraphConnection items are highlighted.
		if (object instanceof Node) {
			((Node) object).setFound(true);
			return;
		}
		
		// Is not a Node, so it must be an Edge.
		Widget[] connections= findItems(object);
        for (int i = 0; i < connections.length; i++) {
        	Widget connection = connections[i];
			if (connection instanceof GraphConnection)
				((GraphConnection) connection).highlight();
        }
	}

	/**
	 * Marks as normal all the items linked to the specified one.
	 * <p>
	 * Note that we highlight only Connections (Node items have a specific color for
	 * the found element).
	 * 
	 * @param object Node or Connection
     * 
     * @see org.eclipse.zest.core.viewers.internal.ZoomManager ZoomManager
	 */
	public void unHighlight(Object object) {
		if (object instanceof Node) {
			((Node) object).setFound(false);
			return;
		}
		
		// Is not a Node, so it must be a Connection.
        Widget[] connections= findItems(object);
        for (int i= 0; i < connections.length; i++) {
        	Widget connection = connections[i];
			if (connection instanceof GraphConnection)
				((GraphConnection) connection).unhighlight();
        }
	}
	
	/**
	 * Reveal the specified node/connection.
	 * <p>
	 * Moves the graph viewport to place it on the specified node/connection.
     * 
     * @see org.eclipse.zest.core.viewers.internal.ZoomManager ZoomManager
	 */
	@SuppressWarnings("rawtypes")
	public void reveal(Object pointedElement) {
        Point topLeftDestinationCorner= null;
        Dimension destinationSize= null;
        
        // Pointed element can be a GraphNode or a GraphConnection.
		Widget[] items= findItems(pointedElement);				
        // Node items widen the top-left corner to the minimum of all node locations, while the
        // size comes from the last node seen. Connections widen the corner with both endpoints.
        for (int i = 0; i < items.length; i++) {
        	Widget item = items[i];
			if (item instanceof GraphNode) {
				GraphNode node = (GraphNode) item;
				node.highlight();
				
				destinationSize = node.getSize();
				topLeftDestinationCorner = getTopLeftBoundary(node.getLocation(), topLeftDestinationCorner);
			}
			else if (item instanceof GraphConnection) {
				GraphConnection connection = (GraphConnection) item;
				connection.highlight();
				
				Point bottomRightSourceCorner = getBottomRightBoundary(connection.getSource().getLocation(), null);
				Point bottomRightDestinationCorner = getBottomRightBoundary(connection.getDestination().getLocation(), bottomRightSourceCorner);
				Point topLeftConnectionCorner = getTopLeftBoundary(connection.getSource().getLocation(), connection.getDestination().getLocation());
				destinationSize = new Dimension(bottomRightDestinationCorner.x - topLeftConnectionCorner.x, bottomRightDestinationCorner.y - topLeftConnectionCorner.y);
				
				Point topLeftSourceCorner = getTopLeftBoundary(connection.getSource().getLocation(), topLeftDestinationCorner);
				topLeftDestinationCorner = getTopLeftBoundary(connection.getDestination().getLocation(), topLeftSourceCorner);
			}
        }
        
        // Now we can scroll to the element.
        if (topLeftDestinationCorner != null) {
        	// The element is only scrolled to when at least one matching item was found.
        	org.eclipse.swt.graphics.Rectangle rect = getGraphControl().getClientArea();
        	
        	if (destinationSize == null)
        		destinationSize = new Dimension(0,0);
        	
        	double zoomFactor = getZoomManager().getZoom();
        	
        	// This centers the element in the client area. For example, with x 200, zoom 1.5,
        	// client width 400 and element width 40, the result is 200*1.5 - 200 + 20*1.5 = 130.
        	// The halving is integer division, done before the zoom.
        	int scrollHorizontalValue = (int)(topLeftDestinationCorner.x * zoomFactor - rect.width / 2 + destinationSize.width/2 * zoomFactor);
        	int scrollVerticalValue = (int)(topLeftDestinationCorner.y * zoomFactor - rect.height / 2 + destinationSize.height/2 * zoomFactor);
        	
        	getGraphControl().scrollSmoothTo(scrollHorizontalValue, scrollVerticalValue);
        }
        
	}

	/**
	 * Marks as normal all the items linked to the specified one.
	 * <p>
	 * Note that we highlight only Connections (Node items have a specific color for
	 * the found element).
	 * 
	 * @param object Node or Connection
     * 
     * @see org.eclipse.zest.core.viewers.internal.ZoomManager ZoomManager
	 */
	@SuppressWarnings("rawtypes")
	public void unReveal(Object object) {
		
        Widget[] items= findItems(object);
        for (int i = 0; i < items.length; i++) {
        	Widget item = items[i];
			if (item instanceof GraphNode)
				((GraphNode) item).unhighlight();
	        else if (item instanceof GraphConnection)
	        	((GraphConnection) item).unhighlight();
        }
	}

	/**
	 * Returns the top left point of the location and the topleft of the bound point.
	 * 
	 * @param location The location of the node.
	 * @param topLeftBound
	 * 
	 * @return The top left location point.
	 */
	private Point getTopLeftBoundary(Point location, Point topLeftBound) {
		// A null bound means this is the first point, and it is returned unchanged.
		if (topLeftBound != null)
			return new Point(Math.min(location.x, topLeftBound.x), Math.min(location.y, topLeftBound.y));
		else
			return location;
	}
	
	/**
	 * Returns the bottom right point of the location and the bottom of the bound point.
	 * 
	 * @param location The location of the node.
	 * @param bottomRightBound The bottom right bound point.
	 * 
	 * @return The bottom right location point.
	 */
	private Point getBottomRightBoundary(Point location, Point bottomRightBound) {
		// A null bound means this is the first point, and it is returned unchanged.
		if (bottomRightBound != null)
			return new Point(Math.max(location.x, bottomRightBound.x), Math.max(location.y, bottomRightBound.y));
		else
			return location;
	}
	
	/**
	 * Save the current container content to an image.
	 * 
	 * @param imageLoc destination path for the image file
	 * 
	 * @see ImageFormatConverter
	 */
	public void saveImage_old(String imageLoc) { 	
		Graph outlineControl = (Graph) getControl();
		
		org.eclipse.draw2d.geometry.Rectangle contentsBounds = outlineControl.getContents().getBounds();
		// This point holds the size of the contents, so the image covers all contents rather than
		// only the visible viewport.
		Point contentsLocation = new Point(outlineControl.getContents().getSize().width, outlineControl.getContents().getSize().height);
		Point viewportLocation = outlineControl.getViewport().getViewLocation();
		
		final Image image = new Image(null, contentsLocation.x, contentsLocation.y);
		GC imgGc = new GC(image);
		SWTGraphics graphics = new SWTGraphics(imgGc);
		// The translation shifts painting so that the content origin, adjusted by the scroll
		// position, lands at the image origin.
		graphics.translate(-1 * contentsBounds.x + viewportLocation.x, -1 * contentsBounds.y + viewportLocation.y);
		outlineControl.getViewport().paint(graphics);
		imgGc.copyArea(image, 0, 0);
		graphics.dispose();
		imgGc.dispose();
		ImageLoader imgLoader = new ImageLoader();
		imgLoader.data = new ImageData[] { image.getImageData() };
		image.dispose();
		String extension = imageLoc.substring(imageLoc.lastIndexOf('.') + 1);
		int imageFormat = ImageFormatConverter.imageTypeOf(extension);
		imgLoader.save(imageLoc, imageFormat);
	}
	
	/**
	 * Save the current container content to an image.
	 * 
	 * @param imageLoc destination path for the image file
	 * 
	 * @see ImageFormatConverter
	 */
	public void saveImage(String imageLoc) {
		Image img = null;

		Display disp = getControl().getDisplay();
		org.eclipse.swt.graphics.Rectangle bounds = getControl().getBounds();
		// Bounds are mapped to display coordinates because the copy reads from a display GC. The
		// image is whatever is on screen in that area, including any window that covers it.
		org.eclipse.swt.graphics.Rectangle rect = disp.map(getControl().getParent(), null, bounds);

		GC gc = new GC(disp);

		File f = new File(imageLoc);
		File parent = f.getParentFile();
		// Missing parent directories are created first. A bare file name has no parent and is
		// written relative to the working directory.
		if (parent != null)
			parent.mkdirs();
		try {
			img = new Image(disp, rect.width, rect.height);
			gc.copyArea(img, rect.x, rect.y);
			ImageLoader imgLoader = new ImageLoader();
			imgLoader.data = new ImageData[] { img.getImageData() };
			// The format comes from the text after the last dot. For "graph.png" it is "png". A
			// name without a dot yields the whole name.
			String extension = imageLoc.substring(imageLoc.lastIndexOf('.') + 1);
			int imageFormat = ImageFormatConverter.imageTypeOf(extension);
			imgLoader.save(imageLoc, imageFormat);		
		}
		catch (Exception exc) {
			// On any failure, an existing file at the path is scheduled for deletion at JVM exit,
			// and the error goes on to the caller.
			File f2 = f.getAbsoluteFile();
		    if ( f2.exists() )
		      try {f2.deleteOnExit();} catch (Exception ignore) {}
			throw exc;
		}
		finally {
			// Release the rest of the gc and images
			gc.dispose();
			// The GC is always disposed. The image is disposed only if it was created.
			if (img != null) img.dispose();				
		}
	}
	
    /**
     * Marks this Item as found and repaints the item.
     * 
     * @param item The {@link GraphNode} or {@link NodeFigure}.
     * @param found <code>true</code> to mark the item as found,
     * 			<code>false</code> to mark it as not found.
     * 
     * @see com.pelviza.xctung.network.core.model.Node Node
     */
    void markAsFound(Object item, boolean found) {
        // Only items backed by a NodeFigure change the model. Anything else is ignored.
        NodeFigure figure = getNodeFigure(item);
        if (figure != null)
        	figure.getNode().setFound(found);
    }
	
	/**
     * Returns a figure from the provided <code>Widget</code>. Normally used to 
     * retrieve the matching figure from a <code>GraphNode</code>.
     * 
     * @param widget The graph object the figure will return.
     * @return The NodeFigure.
     * 
     * @see com.pelviza.xctung.network.ui.internal.topology.figures.NodeFigure NodeFigure
     */
    private NodeFigure getNodeFigure(Object widget) {
        if (widget == null)
            return null;
        
        if (widget instanceof GraphNode) {
            IFigure figure = ((GraphNode) widget).getNodeFigure();
            if (figure instanceof NodeFigure)
                return (NodeFigure) figure;
        } else if (widget instanceof NodeFigure) {
            return (NodeFigure) widget;
        }
        return null;
    }
    
    public Hashtable<Node, Point> getStaticNodes() {
    	// Each static node maps to its current widget location. Nodes without a GraphNode item are
    	// left out of the table.
    	Hashtable<Node, Point> staticNodesTable = new Hashtable<>(staticNodes.size());
		Iterator<Node> staticIterator = staticNodes.iterator();
		while (staticIterator.hasNext()) {
			Node node = staticIterator.next();
			Widget item = findItem(node);
			if (item != null && item instanceof GraphNode) {
				GraphNode graphNode = (GraphNode) item;
				staticNodesTable.put(node, graphNode.getLocation());
			}	
		}
		return staticNodesTable;
	}
	
	public void setStaticNodes(Hashtable<Node, Point> staticNodesTable) {
		// The table keys replace the static list. Nodes without a widget stay static but are not
		// moved. Hashtable allows no null values, so every location is non-null.
		staticNodes = new Vector<Node>(staticNodesTable.keySet());
		Iterator<Node> staticIterator = staticNodes.iterator();
		while (staticIterator.hasNext()) {
			Node node = staticIterator.next();
			Point nodeLocation = staticNodesTable.get(node);
			Widget item = findItem(node);
			if (item != null && item instanceof GraphNode) {
				((GraphNode) item).setLocation(nodeLocation.x, nodeLocation.y);
			}
		}
	}
    
    /**
	 * Determines if the specified node is used as static or not.
	 * 
	 * @param node The desired node.
	 * 
	 * @return <code>true</code> if the node is static, 
	 * 		<code>false</code> otherwise.
	 * 
	 * @see com.pelviza.xctung.network.core.model.Node Node
	 */
	private boolean isStaticNode(Node node) {
		if (node == null)
			return false;
		return staticNodes.contains(node);
	}
	
	/**
	 * Adds the specified node to nodes list.
	 * 
	 * @param node Node to add.
	 * 
	 * @see com.pelviza.xctung.network.core.model.Node Node
	 */
	private void addStaticNode(Node node) {
		// The duplicate check keeps the list free of repeats, so contains and remove behave as on
		// a set.
		if (node == null || staticNodes.contains(node))
			return;
		staticNodes.add(node);
	}

	/**
	 * Removes the specified node from nodes list.
	 * 
	 * @param node Node to remove.
	 * 
	 * @see com.pelviza.xctung.network.core.model.Node Node
	 */
	private void removeStaticNode(Node node) {
		if (node == null || !staticNodes.contains(node))
			return;
		staticNodes.remove(node);
	}
	
	// ----------------------------------------------------------------
	// EVENTS
	// ----------------------------------------------------------------

	@Override
	public void updateScanInfo(Long scanNodesCount) {
		// Nothing is done here.
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void networkChanged(NetworkEvent networkEvent) {
		// Update the static node list (remove invalid nodes - 'removedNotDiscovered')
		if (networkEvent.getForceRemove() || NetworkAddon.getNetworkPreferences().getRemovedNotDiscoveredNodesPreference()) {
			List<Node> allNodes = null;
			List<Boolean> nodesAddedStatus = null;
			if (networkEvent.getNodes() != null) {
				allNodes = networkEvent.getNodes();
			}
			if (networkEvent.getAddedStatus() != null) {
				nodesAddedStatus = networkEvent.getAddedStatus();
			}
			if ((allNodes != null) && (nodesAddedStatus != null)) {
				// This branch runs only when removal is forced or the removed-not-discovered
				// preference is on. Only indices present in both lists are checked, and each node
				// whose added status is false stops being static.
				int nodesSize = Math.min(allNodes.size(), nodesAddedStatus.size());
				for (int i = 0; i < nodesSize; i++) {
					if ((i == nodesAddedStatus.size()) || (i == allNodes.size()))
						break;
					if (nodesAddedStatus.get(i) == false)
						removeStaticNode(allNodes.get(i));
				}
			}
		}
		
		// syncExec blocks the caller until the UI thread has refreshed. The disposed check skips
		// the refresh if the viewer closed in the meantime.
		NetworkPluginUI.getStandardDisplay().syncExec(new Runnable(){
	        @Override
	        public void run() {
	            if(!getControl().isDisposed())
	            	refreshGraph();
	        }
	    });
	}
	
	@Override
	public void updateNetworkInfo() {
		// Nothing is done here.
	}
	
	@Override
	public void updateNetworkDiscoveryStatus(String status) {
		// Nothing is done here.
	}
	
	// ----------------------------------------------------------------
	// INTERNAL CLASSES
	// ----------------------------------------------------------------
	
	/**
	 * Semi transparent rounded rectangle figure.
	 */
	private class SemiTransparentRoundedRectangle extends RoundedRectangle {

		@Override
		protected void fillShape(Graphics graphics) {
			// Only the fill is drawn at alpha 50 out of 255. The previous alpha, and the line
			// style below, are restored so later painting with the same Graphics is unaffected.
			int alpha = graphics.getAlpha();
			graphics.setAlpha(50);
			super.fillShape(graphics);
			graphics.setAlpha(alpha);
		}

		@Override
		protected void outlineShape(Graphics graphics) {
			int lineStyle = graphics.getLineStyle();
			graphics.setLineStyle(Graphics.LINE_DOT);
			super.outlineShape(graphics);
			graphics.setLineStyle(lineStyle);
		}
	}
	
	/**
	 * Multiple nodes selection support.
	 * <p>
	 * Allows selecting multiple nodes of the graph by
	 * dragging a selection rectangle.
	 * 
	 * @see org.eclipse.zest.core.widgets Graph
	 */
	private class MultipleSelectionSupport {

		/** SWT Graph object. */
		private Graph graph;
		/** Selected nodes when an area is selected.*/
		private List<Node> multipleSelectionNodes = new LinkedList<Node>();
		/** Canvas rectangle to draw a selected area.*/
		private SemiTransparentRoundedRectangle selectionRectangle = null;
		/** Dragging flag.*/
		private boolean isDragging;
		/** Initial mouse X position.*/
		private int startX;
		/** Initial mouse Y position.*/
		private int startY;
		
		public MultipleSelectionSupport(Graph graph) {
			this.graph = graph;
		}

		public void start() {
			graph.addMouseMoveListener(mouseMoveListener);
			graph.addMouseListener(mouseListener);
		}
		
		public void stop() {
			graph.removeMouseMoveListener(mouseMoveListener);
			graph.removeMouseListener(mouseListener);
		}
		
		private MouseMoveListener mouseMoveListener = new MouseMoveListener() {
			@Override
			public void mouseMove(MouseEvent e) {
				// Moves outside a rubber-band drag are ignored.
				if(!isDragging)
					return;
				
				Graph sourceGraph = (Graph) e.getSource();

				Viewport viewport= sourceGraph.getViewport();
				org.eclipse.draw2d.geometry.Rectangle client = viewport.getClientArea();

				// Both drag ends are offset by the viewport's client origin, so they share one
				// coordinate space with the figure bounds tested below.
				final int mouseX = e.x + client.x;
				// This normalizes the rectangle so width and height are never negative. For
				// example, start (100,50) and mouse (40,80) give x 40, width 60, y 50 and height
				// 30.
				int x = startX < mouseX ? startX : mouseX;
		    	int width = startX < mouseX ? mouseX - startX : startX - mouseX;

				final int mouseY = e.y + client.y;
				int y = startY < mouseY ? startY : mouseY;
		    	int height = startY < mouseY ? mouseY - startY : startY - mouseY;

				final org.eclipse.draw2d.geometry.Rectangle selection = new org.eclipse.draw2d.geometry.Rectangle(x, y, width, height);
				
				// Deleting old rectangle
				if (selectionRectangle != null)
					viewport.remove(selectionRectangle);
				
				// Drawing the selection rectangle
				selectionRectangle = new SemiTransparentRoundedRectangle();
				selectionRectangle.setBackgroundColor(ColorsPalette.DEVICE_SELECTED.getColor());
				selectionRectangle.setBounds(selection);
				selectionRectangle.setParent(viewport);
		    	viewport.add(selectionRectangle);

				// Find all nodes touched by the selection rectangle
				network.initializeSelection();
				// The selection is rebuilt on every move, so nodes that leave the rectangle are
				// deselected again.
				multipleSelectionNodes.clear();
				
				@SuppressWarnings("rawtypes")
				Iterator iterator = sourceGraph.getNodes().iterator();
		        while (iterator.hasNext()) {
		        	Object object = iterator.next();
		        	if (!(object instanceof GraphNode))
		        		continue;
		        	
					GraphNode graphNode = (GraphNode) object;					
					IFigure figure = graphNode.getNodeFigure();					
					if (figure instanceof NodeFigure) {
						// Any overlap counts; a node need not lie fully inside the rectangle.
						if (((NodeFigure) figure).getBounds().touches(selection)) {
							// Only the first node touched is marked with the single-selection flag
							// set to true.
							multipleSelectionNodes.add((Node) graphNode.getData());
							((Node) graphNode.getData()).setSelected(true, multipleSelectionNodes.size() == 1);
						}
					}
				}
			}
		};
		
		private MouseListener mouseListener = new MouseListener() {
			@Override
	        public void mouseDoubleClick(MouseEvent me) {/*Do nothing*/}
			
			@Override
			public void mouseDown(MouseEvent e)
			{
				Graph sourceGraph = (Graph) e.getSource();
								
				org.eclipse.draw2d.geometry.Rectangle client = sourceGraph.getViewport().getClientArea();
				
				// (x, y) is the origin, (width, height) determined by mouse move
				int mouseX = e.x + client.x;
				int mouseY = e.y + client.y;
				
		    	// A press on any figure is left to normal handling. Only empty background starts a
		    	// rubber band.
		    	IFigure selectedFigure = sourceGraph.getFigureAt(mouseX, mouseY);

				// If there is no hovered figure, start the selected rectangle draw.
				if (selectedFigure == null)
				{
					isDragging = true;
					startX = mouseX;
					startY = mouseY;
				}
			}

			@Override
			public void mouseUp(MouseEvent e)
			{
				// A release that did not end a rubber-band drag is ignored.
				if(!isDragging)
					return;
				
				isDragging = false;
			
				Graph sourceGraph = (Graph) e.getSource();

				// Remove all the selection nodes from graph's selected list
				Iterator<Node> iterator = multipleSelectionNodes.iterator();
				// Model flags set during the drag are cleared here, and the final set of nodes is
				// then handed to the viewer selection.
				while (iterator.hasNext()) {
					Node node = iterator.next();
					node.setSelected(false, multipleSelectionNodes.size() == 1);
				}
				
				if (selectionRectangle != null) {
					sourceGraph.getViewport().remove(selectionRectangle);
					selectionRectangle.erase();
					selectionRectangle = null;
				}
				setSelection(new StructuredSelection(multipleSelectionNodes));
				multipleSelectionNodes.clear();
			}
			
		};

	}
	
}
