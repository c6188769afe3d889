/*
 * Supplies the ZigBee tree table layout, with five columns starting at the node's device role, and
 * a label provider that draws the role image and text. The provider is built on the first request
 * and cached in the inherited labelProvider field. Its column indexes must follow the order of
 * COLUMN_NAMES.
 */
package com.pelviza.xctung.network.ui.internal.table;

import com.pelviza.xctung.network.core.model.Network;
import com.pelviza.xctung.network.core.model.Node;
import com.pelviza.xctung.network.ui.internal.table.viewer.NetworkTableLabelProvider;
import com.pelviza.xctung.network.ui.utils.NetworkGraphicsManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class ZigBeeTreeComposite extends AbstractTreeComposite{
	//Static Fields
	private static final String[] COLUMN_NAMES = {"Role", "MAC", "Network Address", "Last scan", "Connections"};
	private static final int[] COLUMN_WIDTHS = {100, 150, 80, 80,150};
	private static final int[] COLUMN_WEIGHTS = {10, 15, 8, 8, 15};//Columns sizes are proportional between them
	private static final int[] COLUMN_ALIGNMENTS = {SWT.LEFT, SWT.LEFT, SWT.LEFT, SWT.LEFT, SWT.LEFT};
	private static final boolean[] COLUMN_RESIZABLE = {true, true, true, true, true};
	/**
	 * Constructor.
	 * @param network
	 * @param parent
	 * @param style
	 */
	public ZigBeeTreeComposite(Network network, Composite parent, int style) {
		super(network, parent, style);
	}
	@Override
	protected int getConnectionsColumnIndex() {
		return 4;
	}
	@Override
	protected String[] getColumnNames() {
		return COLUMN_NAMES;
	}
	@Override
	protected int[] getColumnAlignments() {
		return COLUMN_ALIGNMENTS;
	}
	@Override
	protected int[] getColumnWeights() {
		return COLUMN_WEIGHTS;
	}
	@Override
	protected int[] getColumnWidths() {
		return COLUMN_WIDTHS;
	}
	@Override
	protected NetworkTableLabelProvider getLabelProvider() {
		// Created on the first call and reused on later calls.
		if(labelProvider == null){
			labelProvider = new NetworkTableLabelProvider(viewer){
				public Image getColumnImage(Object element, int columnIndex) {
					// Only column 0 gets an image, the role icon; other columns and non-node
					// elements get none.
					if(element != null && element instanceof Node)
						switch(columnIndex){
						case 0:
							return NetworkGraphicsManager.getRoleImage((Node)element);
						default:
							return null;
						}
					return null;
				}
				public String getColumnText(Object element, int columnIndex) {
					if(element != null && element instanceof Node){
						switch(columnIndex){
						case 0:
							// The content provider's child count is appended to the role name, so
							// three children give the name followed by " (3)"; with no children
							// the name stands alone.
							String role = ((Node)element).getDeviceRole().getName();
							Object[] children = ZigBeeTreeComposite.this.getContentProvider().getChildren(element);
							if(children != null && children.length > 0)
								role += " (" + children.length + ")";
							return role;
						case 1:
							return ((Node)element).getAddress();
						case 2:
							return((Node)element).get16bitAddress();
						case 3:
							// The scan counter is turned into text by string concatenation.
							return "" + ((Node)element).getScanCounter();
						case 4:
							// The connections column always shows this fixed text, not node data.
							return "Show connections";
						}
					}
					// Non-node elements and column indexes outside 0 to 4 produce no text.
					return null;
				}
				@Override
				protected int getConnectionsColumnIndex() {
					// Delegates to the composite so the provider and the composite agree on index
					// 4.
					return ZigBeeTreeComposite.this.getConnectionsColumnIndex();
				}
			};
		}
		return labelProvider;
	}
	
	@Override
	protected boolean[] getColumnResizable() {
		return COLUMN_RESIZABLE;
	}
}
