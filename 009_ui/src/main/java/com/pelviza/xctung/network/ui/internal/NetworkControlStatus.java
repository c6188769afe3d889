package com.pelviza.xctung.network.ui.internal;

import com.pelviza.xbee.models.XBeeDeviceType;
import com.pelviza.xctung.network.core.model.Node;
import com.pelviza.xctung.network.ui.internal.AbstractNetworkControl.NodeTypeInfo;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.eclipse.jface.viewers.TreePath;

/**
 * This class represents all data used by a {@code NetworkControl} instance that
 * can be persisted, allowing to restore the same state the {@code
 * NetworkControl} instance had when created.
 */
public class NetworkControlStatus {

	// Variables.
	private Vector<Node> selectedNodes = new Vector<Node>(0);
	/**
	 * Holds one NodeTypeInfo per XBeeDeviceType, so each device type keeps at most one entry.
	 */
	private Hashtable<XBeeDeviceType, NodeTypeInfo> nodeInfoTable = new Hashtable<XBeeDeviceType, NodeTypeInfo>(0);
	private boolean extraInfoExpanded = false;

	private Vector<TreePath> expandedNodes = new Vector<TreePath>(0);
	private int[] columnOrder = new int[0];
	private int[] columnWidths = new int[0];
	private boolean[] columnResizable = new boolean[0];
	private String sortColumn = null;
	private int sortDirection = 0;

	private String layout = null;
	/**
	 * Starts at -1 and keeps that value until setZoom is called.
	 */
	private int zoom = -1;
	private Hashtable<Node, org.eclipse.draw2d.geometry.Point> movedNodes = new Hashtable<Node, org.eclipse.draw2d.geometry.Point>(0);

	/**
	 * Package-private, so only classes in this package can create an instance.
	 */
	NetworkControlStatus() {
		// Nothing to do.
	}

	/**
	 * Clears and dispose this {@code NetworkControlStatus} instance.
	 */
	public void clear() {
		// Clear all collections and nullify the variables.
		selectedNodes.clear();
		nodeInfoTable.clear();
		expandedNodes.clear();
		movedNodes.clear();
		// After clear() every collection and column array is null, so getters return null and
		// getExpandedNodes() throws NullPointerException until the matching setter is called
		// again. The sort, layout, zoom and pane fields keep their values.
		selectedNodes = null;
		nodeInfoTable = null;
		expandedNodes = null;
		movedNodes = null;
		columnOrder = null;
		columnWidths = null;
		columnResizable = null;
	}

	/**
	 * Retrieves the currently selected {@code Nodes} list.
	 *
	 * @return The list of selected {@code Nodes}.
	 */
	public List<Node> getSelectedNodes() {
		// Returns the stored vector itself, so changes the caller makes to the list change the
		// stored selection.
		return selectedNodes;
	}

	/**
	 * Sets the list of currently selected {@code Nodes}.
	 *
	 * @param selectedNodes The new list of selected {@code Nodes} to set.
	 */
	public void setSelectedNodes(List<Node> selectedNodes) {
		// Copies the given list, so later changes to the caller's list are not seen here. A null
		// argument throws NullPointerException.
		this.selectedNodes = new Vector<Node>(selectedNodes);
	}

	/**
	 * Retrieves the set of {@code NodeTypeInfo} for each {@code XBeeDeviceType}
	 * supported by the {@code NetworkControl} plugin.
	 *
	 * @return The set of {@code NodeTypeInfo} for each {@code XBeeDeviceType}
	 *         supported by the {@code NetworkControl} plugin.
	 */
	public Hashtable<XBeeDeviceType, NodeTypeInfo> getNodeTypeInfos() {
		return nodeInfoTable;
	}

	/**
	 * Sets the set of {@code NodeTypeInfo} for each {@code XBeeDeviceType}
	 * supported by the {@code NetworkControl} plugin.
	 *
	 * @param info The set of {@code NodeTypeInfo} for each {@code
	 *             XBeeDeviceType} supported by the {@code NetworkControl}
	 *             plugin to set.
	 */
	public void setNodeTypeInfos(Hashtable<XBeeDeviceType, NodeTypeInfo> info) {
		// Copies the table into a new Hashtable, so the caller's table can change afterwards
		// without affecting this one. A null argument throws NullPointerException.
		nodeInfoTable = new Hashtable<XBeeDeviceType, NodeTypeInfo>(info);
	}

	/**
	 * Indicates whether the extra info panel is expanded.
	 *
	 * @return {@code true} if the extra info panel is expanded, {@code false}
	 *         otherwise.
	 */
	public boolean isExtraInfoPaneExpanded() {
		return extraInfoExpanded;
	}

	/**
	 * Sets whether the extra info panel is expanded.
	 *
	 * @param expandExtraInfo {@code true} if the extra info panel is expanded,
	 *                        {@code false} otherwise to set.
	 */
	public void setExtraInfoPaneExpanded(boolean expandExtraInfo) {
		extraInfoExpanded = expandExtraInfo;
	}

	/**
	 * Retrieves the list of expanded tree nodes for the graph layout.
	 *
	 * @return The list of expanded tree nodes for the graph layout.
	 */
	public TreePath[] getExpandedNodes() {
		// Builds a new array on each call, so writing into it does not change the stored paths.
		return expandedNodes.toArray(new TreePath[expandedNodes.size()]);
	}

	/**
	 * Sets the list of expanded tree nodes for the graph layout.
	 *
	 * @param expandedNodes The list of expanded tree nodes for the graph layout
	 *                      to set.
	 */
	public void setExpandedNodes(TreePath[] expandedNodes) {
		// A null array throws NullPointerException when its length is read.
		this.expandedNodes = new Vector<TreePath>(expandedNodes.length);
		for (TreePath treePath : expandedNodes)
			this.expandedNodes.add(treePath);
	}

	/**
	 * Retrieves the column order of the table layout.
	 *
	 * @return The column order of the table layout.
	 */
	public int[] getColumnOrder() {
		return columnOrder;
	}

	/**
	 * Sets the column order for the table layout.
	 *
	 * @param order The column order for the table layout to set.
	 */
	public void setColumnOrder(int[] order) {
		// The array is stored as given, not copied, so later writes into it by the caller show up
		// here. The same holds for the width and resizable arrays.
		columnOrder = order;
	}

	/**
	 * Retrieves the column widths of the table layout.
	 *
	 * @return The column widths of the table layout.
	 */
	public int[] getColumnWidths() {
		return columnWidths;
	}

	/**
	 * Sets the column widths for the table layout.
	 *
	 * @param widths The column widths for the table layout to set.
	 */
	public void setColumnWidths(int[] widths) {
		columnWidths = widths;
	}

	/**
	 * Retrieves the column resizable booleans of the table layout.
	 *
	 * @return The column resizable booleans of the table layout.
	 */
	public boolean[] getColumnResizable() {
		return columnResizable;
	}

	/**
	 * Sets the column resizable booleans for the table layout.
	 *
	 * @param resizable The column resizable booleans for the table layout to
	 *                  set.
	 */
	public void setColumnResizable(boolean[] resizable) {
		columnResizable = resizable;
	}

	/**
	 * Retrieves the name of the column used to sort the table layout.
	 *
	 * @return The name of the column used to sort the table layout.
	 */
	public String getSortColumnName() {
		return sortColumn;
	}

	/**
	 * Sets the name of the column used to sort the table layout.
	 *
	 * @param columnName The name of the column used to sort the table layout.
	 */
	public void setSortColumnName(String columnName) {
		sortColumn = columnName;
	}

	/**
	 * Retrieves the direction of the table layout, with the column returned by
	 * {@link #getSortColumnName()}.
	 *
	 * @return The direction of the table layout, with the column returned by
	 *         {@link #getSortColumnName()}.
	 */
	public int getSortDirection() {
		return sortDirection;
	}

	/**
	 * Sets the direction of the table layout, with the column returned by
	 * {@link #getSortColumnName()}.
	 *
	 * @param direction The direction of the table layout, with the column
	 *                  returned by {@link #getSortColumnName()} to set.
	 */
	public void setSortDirection(int direction) {
		sortDirection = direction;
	}

	/**
	 * Retrieves the layout algorithm used in the graph layout.
	 *
	 * @return The layout algorithm used in the graph layout.
	 */
	public String getLayout() {
		return layout;
	}

	/**
	 * Sets the layout algorithm used in the graph layout.
	 *
	 * @param layout The layout algorithm used in the graph layout to set.
	 */
	public void setLayout(String layout) {
		this.layout = layout;
	}

	/**
	 * Retrieves the zoom level used in the graph layout.
	 *
	 * @return The zoom level used in the graph layout.
	 */
	public int getZoom() {
		return zoom;
	}

	/**
	 * Sets the zoom level used in the graph layout.
	 *
	 * @param zoom The zoom level used in the graph layout to set.
	 */
	public void setZoom(int zoom) {
		this.zoom = zoom;
	}

	/**
	 * Retrieves the stored coordinates for moved nodes in the graph layout.
	 *
	 * @return The stored coordinates for moved nodes in the graph layout.
	 */
	public Hashtable<Node, org.eclipse.draw2d.geometry.Point> getMovedNodes() {
		return movedNodes;
	}

	/**
	 * Sets the stored coordinates for moved nodes in the graph layout.
	 *
	 * @param movedNodes The stored coordinates for moved nodes in the graph
	 *                   layout to set.
	 */
	public void setMovedNodes(Hashtable<Node, org.eclipse.draw2d.geometry.Point> movedNodes) {
		// Copies the table but shares the Point values, so moving one of those points in place
		// still changes the stored coordinates.
		this.movedNodes = new Hashtable<Node, org.eclipse.draw2d.geometry.Point>(movedNodes);
	}

}
