/*
 * Shows an XBee network as a tree table inside the network view, choosing the column layout by the
 * local device's protocol. createViewer builds the tree composite, and the rest of the class
 * reaches its viewer through getViewer, cast to a TreeViewer. getStatus and applyStatus save and
 * restore expansion, column order, widths, resizability and sort settings, but only once the
 * composite exists. Highlighting sets a node's found flag and relabels it, and networkChanged runs
 * its refresh on the UI thread.
 */
package com.pelviza.xctung.network.ui.internal.table;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.network.core.NetworkEvent;
import com.pelviza.xctung.network.core.model.Node;
import com.pelviza.xctung.network.ui.NetworkPluginUI;
import com.pelviza.xctung.network.ui.internal.AbstractNetworkControl;
import com.pelviza.xctung.network.ui.internal.NetworkControlStatus;
import com.pelviza.xctung.network.ui.views.NetworkView;

import java.util.List;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

public class NetworkTableControl extends AbstractNetworkControl{
	//Fields
	private AbstractTreeComposite treeComposite;
	/**
	 * Constructor.
	 * @param parent
	 * @param toolBar
	 * @param xbeeDevice
	 * @param networkView
	 */
	public NetworkTableControl(Composite parent, ToolBar toolBar,
			XBeeDevice xbeeDevice, NetworkView networkView) {
		super(parent, toolBar, xbeeDevice, networkView);
	}
	@Override
	public NetworkControlStatus getStatus(NetworkControlStatus status) {
		// Starts from the superclass state and adds the tree's expansion, column and sort settings
		// on top.
		NetworkControlStatus status_ = super.getStatus(status);
		if(treeComposite != null){
			status_.setExpandedNodes(treeComposite.getTreeViewer().getExpandedTreePaths());
			status_.setColumnOrder(treeComposite.getColumnOrder());
			status_.setColumnWidths(treeComposite.getCurrentColumnWidths());
			status_.setColumnResizable(treeComposite.getCurrentColumnResizable());
			status_.setSortColumnName(treeComposite.getSortColumn());
			status_.setSortDirection(treeComposite.getSortDirection());
		}
		return status_;
	}
	@Override
	public void applyStatus(NetworkControlStatus status){
		// A null status is ignored before the superclass sees it, leaving the control unchanged.
		if(status == null) return;
		super.applyStatus(status);
		if(treeComposite != null){
			treeComposite.getTreeViewer().setExpandedTreePaths(status.getExpandedNodes());
			treeComposite.setColumnOrder(status.getColumnOrder());
			treeComposite.setCurrentColumnWidths(status.getColumnWidths());
			treeComposite.setCurrentColumnResizable(status.getColumnResizable());
			treeComposite.setSortData(status.getSortColumnName(), status.getSortDirection());
		}
	}
	@Override
	protected void createToolBar(Composite parent) {}
	@Override
	protected StructuredViewer createViewer(Composite parent) {
		// With no device or no protocol the simple layout is used; ZigBee gets its role layout,
		// the listed protocols share the general one, and any other protocol falls back to the
		// simple one.
		if(getXBeeDevice() == null || getXBeeDevice().getXBeeProtocol() == null)
			treeComposite = new SimpleTreeComposite(getNetwork(), parent, SWT.NONE);
		else{
			switch(getXBeeDevice().getXBeeProtocol()){
			case ZIGBEE:
				treeComposite = new ZigBeeTreeComposite(getNetwork(), parent, SWT.NONE);
				break;
			case RAW_802_15_4:
			case DIGI_MESH:
			case XTEND_DM:
			case DIGI_POINT:
			case ZNET:
			case XLR:
			case XLR_DM:
			case SX:
			case XLR_MODULE:
				treeComposite = new GeneralTreeComposite(getNetwork(), parent, SWT.NONE);
				break;
			default:
				treeComposite = new SimpleTreeComposite(getNetwork(), parent, SWT.NONE);
			}
		}
		treeComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		return treeComposite.getTreeViewer();
	}
	@Override
	protected void addUtilityTools(ToolBar toolBar) {}
	@Override
	public void setInput(Object input) {
		getTreeViewer().setInput(input);
		// Passing false refreshes the structure without forcing label updates of existing items.
		getTreeViewer().refresh(false);
	}
	@Override
	public boolean captureScreenshot(String path) {
		// The image takes its size from the control's bounds, while the pixels are copied from the
		// parent's graphics context starting at its origin.
		Rectangle rect =  getViewer().getControl().getBounds();
		GC gc = new GC(getViewer().getControl().getParent());
		Image image = new Image(null, rect.width, rect.height);
		gc.copyArea(image, 0, 0);
		return super.captureScreenshot(path, gc, image);
	}
	@SuppressWarnings("unchecked")
	@Override
	protected boolean highlightNodes(List<Node> nodes) {
		// Returns false for a null or empty list so the caller knows nothing was highlighted.
		if(nodes == null || nodes.size() == 0)
			return false;
		for(Node node:nodes){
			node.setFound(true);
			getViewer().update(node, null);
		}
		// Only a single match is scrolled into view; with several matches the tree keeps its
		// position.
		if(nodes.size() == 1)
			getTreeViewer().reveal(nodes.get(0));
		return true;
	}
	@Override
	public void unHighlightNodes() {
		// Clears the found flag on every node of the network, not just those highlighted earlier.
		for(Node nodeToUnHighlight:getNetwork().getNodeList()){
			nodeToUnHighlight.setFound(false);
			getViewer().update(nodeToUnHighlight, null);
		}
	}
	public void refresh(){
		getTreeViewer().refresh(false);
	}
	protected void initialize() {
		getTreeViewer().refresh();
		super.initialize();
	}
	//Utils
	private TreeViewer getTreeViewer(){return (TreeViewer)getViewer();}
	public void networkChanged(NetworkEvent event) {
		// syncExec blocks the calling thread until the UI thread has run the refresh, so events
		// from other threads can update widgets.
		NetworkPluginUI.getStandardDisplay().syncExec(new Runnable(){
			@Override
			public void run() {
				// The tree may already be disposed when the event arrives; true also updates
				// labels of existing items.
				if(getTreeViewer() != null && !getTreeViewer().getTree().isDisposed())
					getTreeViewer().refresh(true);
				updateNetworkInfoLabel(null);
				updateExtraNetworkInformation();
			}
		});
	}
}
