package com.pelviza.xctung.network.internal.ui.table;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.network.NetworkActivator;
import com.pelviza.xctung.network.core.NetworkEvent;
import com.pelviza.xctung.network.core.model.Node;
import com.pelviza.xctung.network.internal.ui.AbstractNetworkControl;
import com.pelviza.xctung.network.internal.ui.NetworkControlStatus;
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

/**
 * Network table control that contains a network tree composite.
 */
public class NetworkTableControl extends AbstractNetworkControl {

	/**
	 * Set only by createViewer. While it is null, getStatus and applyStatus leave the
	 * tree-specific state (expansion, columns, sorting) alone.
	 */
	private AbstractTreeComposite treeComposite;
	
	/**
	 * Class constructor. Instantiate a new {@code NetworkTableControl} with the provided values.
	 * 
	 * @param parent
	 *            parent composite.
	 * @param toolbar
	 *            toolbar that will hold the actions associated with this control.
	 * @param device
	 *            local device associated with the network in this control.
	 * @param view
	 *            view that holds this control.
	 */
	public NetworkTableControl(Composite parent, ToolBar toolbar, XBeeDevice device, NetworkView view) {
		super(parent, toolbar, device, view);
	}

	@Override
	public NetworkControlStatus getStatus(NetworkControlStatus status) {
		// The base status is filled first, and the tree state is then written onto the same
		// object.
		status = super.getStatus(status);
		if (treeComposite != null) {
			status.setExpandedNodes(treeComposite.getTreeViewer().getExpandedTreePaths());
			status.setColumnOrder(treeComposite.getColumnOrder());
			status.setColumnWidths(treeComposite.getCurrentColumnWidths());
			status.setColumnResizable(treeComposite.getCurrentColumnResizable());
			status.setSortColumnName(treeComposite.getSortColumn());
			status.setSortDirection(treeComposite.getSortDirection());
		}
		return status;
	}

	@Override
	public void applyStatus(NetworkControlStatus status) {
		// A null status is ignored completely, including the state kept by the superclass.
		if (status == null)
			return;
		super.applyStatus(status);
		if (treeComposite != null) {
			treeComposite.getTreeViewer().setExpandedTreePaths(status.getExpandedNodes());
			treeComposite.setColumnOrder(status.getColumnOrder());
			treeComposite.setCurrentColumnWidths(status.getColumnWidths());
			treeComposite.setCurrentColumnResizable(status.getColumnResizable());
			treeComposite.setSortData(status.getSortColumnName(), status.getSortDirection());
		}
	}

	@Override
	protected void createToolBar(Composite parent) {
	}

	@Override
	protected StructuredViewer createViewer(Composite parent) {
		// Without a device or a known protocol, the plain four-column table is used. ZigBee gets
		// its own columns, the listed protocols share the general layout, and any other protocol
		// falls back to the simple one.
		if (getXBeeDevice() != null && getXBeeDevice().getXBeeProtocol() != null) {
			switch (getXBeeDevice().getXBeeProtocol()) {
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
				break;
			}
		} else {
			// The local device does not allow to determine the type of protocol.
			treeComposite = new SimpleTreeComposite(getNetwork(), parent, SWT.NONE);
		}
		treeComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Every branch builds a tree composite, so the viewer returned here is always a
		// TreeViewer, which getTreeViewer relies on.
		return treeComposite.getTreeViewer();
	}

	@Override
	protected void addUtilityTools(ToolBar toolbar) {
	}

	@Override
	public void setInput(Object input) {
		getTreeViewer().setInput(input);
		// false refreshes the structure for the new input without forcing label updates on
		// existing elements.
		getTreeViewer().refresh(false);
	}

	@Override
	public boolean captureScreenshot(String fileName) {
		// The image is sized to the viewer control and copied from the top-left of its parent.
		Rectangle r = getViewer().getControl().getBounds();
		GC gc = new GC(getViewer().getControl().getParent());
		Image image = new Image(null, r.width, r.height);
		gc.copyArea(image, 0, 0);
		return super.captureScreenshot(fileName, gc, image);
	}

	@Override
	protected boolean highlightNodes(List<Node> nodes) {
		// A null or empty list changes nothing and reports that no node was highlighted.
		if (nodes == null || nodes.size() == 0)
			return false;
		
		for (Node node : nodes) {
			// Mark the node as highlighted
			node.setFound(true);

			// Force the node update
			getViewer().update(node, null);
		}
		
		// Reveal the highlighted node if there is only one
		if (nodes.size() == 1)
			getTreeViewer().reveal(nodes.get(0));
		
		return true;
	}

	@Override
	public void unHighlightNodes() {
		// Clears the flag on every node in the network, not only the ones highlighted last time.
		for (Node node : getNetwork().getNodeList()) {
			node.setFound(false);
			getViewer().update(node, null);
		}
	}

	@Override
	public void refresh() {
		getTreeViewer().refresh(false);
	}

	@Override
	protected void initialize() {
		// A full refresh with label updates runs before the superclass initialization.
		getTreeViewer().refresh();
		super.initialize();
	}
	
	/**
	 * Returns the viewer in this network table component specifically casted to a tree viewer.
	 * 
	 * @return The viewer in this network component as a tree viewer.
	 */
	private TreeViewer getTreeViewer() {
		return (TreeViewer) getViewer();
	}
	
	@Override
	public void networkChanged(NetworkEvent event) {
		// syncExec runs on the UI thread and blocks the notifying thread until it finishes. The
		// disposal check covers events that arrive after the tree is gone. The labels are still
		// updated in that case.
		NetworkActivator.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				if (getTreeViewer() != null && !getTreeViewer().getTree().isDisposed())
					getTreeViewer().refresh(true);
				updateNetworkInfoLabel(null);
				updateExtraNetworkInformation();
			}
		});
	}
}
