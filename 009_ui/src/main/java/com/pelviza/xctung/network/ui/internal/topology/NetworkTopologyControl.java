package com.pelviza.xctung.network.ui.internal.topology;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.network.NetworkAddon;
import com.pelviza.xctung.network.core.NetworkEvent;
import com.pelviza.xctung.network.core.model.Node;
import com.pelviza.xctung.network.ui.NetworkPluginUI;
import com.pelviza.xctung.network.ui.internal.AbstractNetworkControl;
import com.pelviza.xctung.network.ui.internal.NetworkControlStatus;
import com.pelviza.xctung.network.ui.internal.topology.viewer.TopologyContentProvider;
import com.pelviza.xctung.network.ui.internal.topology.viewer.TopologyGraphViewer;
import com.pelviza.xctung.network.ui.internal.topology.viewer.TopologyLabelProvider;
import com.pelviza.xctung.network.ui.views.NetworkView;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;

import java.util.List;

import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.zest.core.viewers.AbstractZoomableViewer;
import org.eclipse.zest.core.viewers.IZoomableWorkbenchPart;
import org.eclipse.zest.core.widgets.Graph;

/**
 * This is the panel that will host all the elements that have anything
 * to do with the Topology discovery.
 * <p>
 * For instance this is where the topology will be drawn, where the different
 * style and layout panes are etc..
 * <p>
 * Most of the implementation is done in {@link AbstractNetworkControl}, so
 * this class is just overriding and adding the needed things.
 * 
 */
public class NetworkTopologyControl extends AbstractNetworkControl implements IZoomableWorkbenchPart{

	private TopologyLabelProvider labelProvider;
	private TopologyContentProvider contentProvider;

	private SelectLayoutToolItem layoutSelectionGroup;
	private QualityRangeFiltersToolItem qualityRangeFiltersGroup;
	private ToolItem zoomScaleItem;
	private ZoomScale zoomScale;

	public NetworkTopologyControl(Composite parent, ToolBar toolbar, 
			XBeeDevice localXBee, NetworkView view) {
		super(parent, toolbar, localXBee, view);
	}

	@Override
	protected void createToolBar(Composite parent) {

		// The tools of this control are added in "addUtilityTools".
	}

	@Override
	protected StructuredViewer createViewer(Composite parent) {

		// The graph fills all the remaining space in both directions.
		TopologyGraphViewer graphViewer = new TopologyGraphViewer(getNetwork(), parent, SWT.NONE);
		graphViewer.getGraphControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		graphViewer.getGraphControl().setBackground(ColorsPalette.COLOR_WHITE.getColor());

		labelProvider = new TopologyLabelProvider();
		contentProvider = new TopologyContentProvider();
		
		graphViewer.setLabelProvider(labelProvider);
		graphViewer.setContentProvider(contentProvider);

		return graphViewer;
	}

	@Override
	protected void addUtilityTools(ToolBar toolBar) {

		// Create the layout states toolbar items.
		layoutSelectionGroup = new SelectLayoutToolItem(toolBar, getGraphViewer(), 
				getXBeeDevice().getXBeeProtocol());

		qualityRangeFiltersGroup = new QualityRangeFiltersToolItem(toolBar, getNetwork().getQualityRangeFiltersConfig(), getGraphViewer());

		// Add a tool item to toolbar with control and create the zoom scale box.
		zoomScaleItem = new ToolItem(toolBar, SWT.SEPARATOR);
		Composite controls = new Composite(toolBar, SWT.NONE);
		controls.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout(1, false);
		// Zero spacing and side margins let the zoom scale fill the tool item.
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginRight = 0;
		layout.marginLeft = 0;
		controls.setLayout(layout);
		zoomScale = new ZoomScale(controls, getGraphViewer(), false);
		zoomScale.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		zoomScaleItem.setWidth(zoomScale.computeSize(SWT.DEFAULT, zoomScale.getSize().y).x + 10);
		zoomScaleItem.setControl(controls);
		controls.layout();
	}

	@Override
	public void setInput(Object input) {

		// Content is set and refreshed before applyLayout, because the layout can only place nodes
		// that already exist. refresh(false) does not update labels of elements that already
		// exist.
		getGraphViewer().setInput(input);
		getGraphViewer().refresh(false);
		getGraphViewer().applyLayout();
	}

	@Override
	public void dispose() {

		// The composite hosted by the tool item is disposed before the item itself.
		// super.dispose() runs last, after every part this class created.
		if (zoomScaleItem != null && !zoomScaleItem.isDisposed()){
			if (zoomScaleItem.getControl() != null)
				zoomScaleItem.getControl().dispose();
			zoomScaleItem.dispose();
		}
		if (zoomScale != null)
			zoomScale.dispose();
		if (layoutSelectionGroup != null)
			layoutSelectionGroup.dispose();

		if (qualityRangeFiltersGroup != null)
			qualityRangeFiltersGroup.dispose();

		super.dispose();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.network.ui.internal.AbstractNetworkControl#initialize()
	 */
	@Override
	protected void initialize() {
		// The graph is filled and laid out before the base initialization runs.
		getGraphViewer().refresh();
		getGraphViewer().applyLayout();
		super.initialize();
	}

	@Override
	public boolean captureScreenshot(String path) {
		
		// This assumes the viewer's control is a Zest Graph.
		Graph graph = (Graph) getGraphViewer().getControl();

		// Use the Graph's content and viewport information to ensure they are the same size
		Rectangle initialContentsBounds = graph.getContents().getBounds();
		// The image is sized to the whole contents, not the visible viewport, so nodes scrolled
		// out of view are included.
		Point contentsSize = new Point(graph.getContents().getSize().width, graph
				.getContents().getSize().height);
		Point viewLocation = graph.getViewport().getViewLocation();

		// Create an image to be used for the screenshot
		org.eclipse.swt.graphics.Image img = new org.eclipse.swt.graphics.Image(null,
				contentsSize.x, contentsSize.y);

		// Set the destination location on the image
		GC gc = new GC(img);
		SWTGraphics swtGraphics = new SWTGraphics(gc);

		// Ensure the entire graph shows up, and not move items around
		swtGraphics.translate(-1 * initialContentsBounds.x + viewLocation.x, -1
				* initialContentsBounds.y + viewLocation.y);
		
		// Paint the graph on the image
		graph.getViewport().paint(swtGraphics);
		gc.copyArea(img, 0, 0);
		
		// Save the image and return true if graph is saved successfully
		return super.captureScreenshot(path, gc, img);
	}

	@Override
	protected boolean highlightNodes(List<Node> nodesToHighlight) {

		// For null or empty input nothing is highlighted and the method returns false.
		if(nodesToHighlight == null || nodesToHighlight.size() == 0)
			return false;

		for (Node node : nodesToHighlight)
			getGraphViewer().highlight(node);

		// Only a single highlighted node is scrolled into view. With several nodes, none is
		// revealed.
		if(nodesToHighlight.size() == 1)
			getGraphViewer().reveal(nodesToHighlight.get(0));

		return true;
	}

	@Override
	public void unHighlightNodes() {

		for (Node node : (List<Node>) (List) getNetwork().getNodeList())
			getGraphViewer().unHighlight(node);
	}

	@Override
	public void discoverNetwork(boolean guiCall) {

		super.discoverNetwork(guiCall);
		// The base discovery runs first. Positions are reset only for user-started discovery with
		// the clear-before-start preference on. The false argument means the layout is not applied
		// right away.
		if(guiCall && NetworkAddon.getNetworkPreferences().getClearBeforeStartPreference()){

			// We use here the same layout algorithm to invalidate the current positions
			getGraphViewer().setLayoutAlgorithm(getGraphViewer().getGraphControl().
					getLayoutAlgorithm(), false);
		}
	}

	@Override
	public void refresh() {
		// refresh(false) skips label updates of existing elements and, unlike setInput, does not
		// rerun the layout.
		getGraphViewer().refresh(false);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.network.ui.internal.AbstractNetworkControl#getStatus(com.pelviza.xctung.network.ui.internal.NetworkControlStatus)
	 */
	@Override
	public NetworkControlStatus getStatus(NetworkControlStatus status){
		
		// Store the common parameters
		NetworkControlStatus localStatus = super.getStatus(status);
		
		// Obtain the extra parameters from this class.
		
		// Obtain the zoom level
		if(zoomScale != null)
			localStatus.setZoom(zoomScale.getZoom());
		// Obtain the layout
		if(layoutSelectionGroup != null)
			localStatus.setLayout(layoutSelectionGroup.getSelectedLayout());
		// Obtain the moved nodes
		if(getGraphViewer() != null)
			localStatus.setMovedNodes(getGraphViewer().getStaticNodes());
		
		return localStatus;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.network.ui.internal.AbstractNetworkControl#applyStatus(com.pelviza.xctung.network.ui.internal.NetworkControlStatus)
	 */
	@Override
	public void applyStatus(NetworkControlStatus status){
		
		// A null status is ignored entirely, including the common parameters.
		if(status == null)
			return;
		
		// Apply the common parameters.
		super.applyStatus(status);
		
		// Apply the extra parameters assigned to this class.

		// Apply the zoom level
		if(zoomScale != null)
			zoomScale.setZoom(status.getZoom());
		// Apply the layout
		if(layoutSelectionGroup != null)
			layoutSelectionGroup.setSelectedLayout(status.getLayout());
		// Apply the moved nodes
		if(getGraphViewer() != null)
			getGraphViewer().setStaticNodes(status.getMovedNodes());
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.zest.core.viewers.IZoomableWorkbenchPart#getZoomableViewer()
	 */
	@Override
	public AbstractZoomableViewer getZoomableViewer() {
		return getGraphViewer();
	}

	/**
	 * Returns the viewer for showing the topology diagram.
	 * @return The viewer for showing the topology diagram.
	 */
	private TopologyGraphViewer getGraphViewer(){
		return ((TopologyGraphViewer) getViewer());
	}
	
	@Override
	public void networkChanged(NetworkEvent event) {
		// syncExec runs the update on the display's UI thread and blocks the caller until it
		// finishes.
		NetworkPluginUI.getStandardDisplay().syncExec(new Runnable() {
			public void run() {

				// Update the toolbar label
				updateNetworkInfoLabel(null);
				
				// Update the control with the extra information
				updateExtraNetworkInformation();
			}
		});
	}
}
