/*
 * Supplies the ZigBee layout of the network tree table: five columns and a label provider that
 * fills them from each Node. The four constant arrays are parallel to COLUMN_NAMES and are read by
 * position, so column i takes its name, width, weight, alignment and resizable flag from entry i
 * of each. getConnectionsColumnIndex picks out the last column, and the label provider asks the
 * composite for that index instead of keeping its own copy. The label provider is built on first
 * request and then reused.
 */
package com.pelviza.xctung.network.internal.ui.table;

import com.pelviza.xctung.network.core.model.Network;
import com.pelviza.xctung.network.core.model.Node;
import com.pelviza.xctung.network.internal.ui.table.viewer.NetworkTableLabelProvider;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * ZigBee specific tree composite table view.
 * 
 * @see AbstractTreeComposite
 * @see SimpleTreeComposite
 * @see GeneralTreeComposite
 */
public class ZigBeeTreeComposite extends AbstractTreeComposite {

	// Constants.
	private static final String[] COLUMN_NAMES = new String[] { "Role", "MAC",
			"Network Address", "Last scan", "Connections" };
	
	/**
	 * Each of these arrays must keep five entries in the same order as COLUMN_NAMES, or a column
	 * gets another column's settings.
	 */
	private static final int[] COLUMN_WIDTHS = new int[] { 100, 150, 80, 80, 150 };
	
	private static final int[] COLUMN_WEIGHTS = new int[] { 10, 15, 8, 8, 15 };
	
	private static final int[] COLUMN_ALIGNMENTS = new int[] { SWT.LEFT, SWT.LEFT, SWT.LEFT, SWT.LEFT, SWT.LEFT };
	
	private static final boolean[] COLUMN_RESIZABLE = new boolean[] { true, true, true, true, true };

	/**
	 * Class constructor. Instantiates a new {@link ZigBeeTreeComposite} with the given parameters. 
	 * 
	 * @param network The network of this tree composite.
	 * @param parent The parent composite container.
	 * @param style The style of this tree composite.
	 */
	public ZigBeeTreeComposite(Network network, Composite parent, int style) {
		super(network, parent, style);
	}
	
	/*
	 * (non-Javadoc)
	 * @see 
	 * com.pelviza.xctung.network.internal.ui.table.AbstractTreeComposite#getConnectionsColumnIndex()
	 */
	@Override
	protected int getConnectionsColumnIndex() {
		// Index 4 is the "Connections" entry in COLUMN_NAMES; reordering or adding columns means
		// changing this value too.
		return 4;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelviza.xctung.network.internal.ui.table.AbstractTreeComposite#getLabelProvider()
	 */
	@Override
	protected NetworkTableLabelProvider getLabelProvider() {
		// Built on the first call from the inherited viewer and stored in the inherited
		// labelProvider field, so every later call returns that same instance.
		if (labelProvider == null)
			labelProvider = new NetworkTableLabelProvider(viewer) {
				
				/*
				 * (non-Javadoc)
				 * 
				 * @see 
				 * com.pelviza.xctung.network.internal.ui.table.viewer.NetworkTableLabelProvider#getColumnImage(java.lang.Object, int)
				 */
				@Override
				public Image getColumnImage(Object element, int columnIndex) {
					// The instanceof test is also false for null; only column 0 gets an image, the
					// node's role icon, and every other column or element gets none.
					if (element != null && element instanceof Node) {
						switch (columnIndex) {
						case 0:
							return ((Node) element).getRoleImage();
						default:
							return null;
						}
					}
					return null;
				}
				
				/*
				 * (non-Javadoc)
				 * @see com.pelviza.xctung.network.internal.ui.table.viewer.NetworkTableLabelProvider#getColumnText(java.lang.Object, int)
				 */
				@Override
				public String getColumnText(Object element, int columnIndex) {
					if (element != null && element instanceof Node) {
						switch (columnIndex) {
						case 0:
							// The count comes from the composite's own content provider, so it
							// matches the children the tree shows: a role named "R" with three
							// children reads "R (3)", and with no children it reads just "R".
							String roleText = ((Node) element).getDeviceRole().getName();
							Object[] childrenElements = ZigBeeTreeComposite.this.getContentProvider().getChildren(element);
							if (childrenElements != null && childrenElements.length > 0) {
								roleText += " (" + childrenElements.length + ")";
							}

							return roleText;
						case 1:
							return ((Node) element).getAddress();
						case 2:
							return ((Node) element).get16bitAddress();
						case 3:
							// Joining with "" turns the scan counter into its decimal text.
							return "" + ((Node) element).getScanCounter();
						case 4:
							// Every node shows this same text in the connections column, whatever
							// its connections are.
							return "Show connections";
						default:
							return null;
						}
					}
					return null;
				}
				
				/*
				 * (non-Javadoc)
				 * 
				 * @see
				 * com.pelviza.xctung.network.internal.ui.table.viewer.NetworkTableLabelProvider#getConnectionsColumnIndex()
				 */
				@Override
				protected int getConnectionsColumnIndex() {
					return ZigBeeTreeComposite.this.getConnectionsColumnIndex();
				}
			};
		return labelProvider;
	}
	
	/*
	 * (non-Javadoc)
	 * @see
	 *      com.pelviza.xctung.network.internal.ui.table.AbstractTreeComposite#getColumnNames()
	 */
	@Override
	protected String[] getColumnNames() {
		return COLUMN_NAMES;
	}
	
	/*
	 * (non-Javadoc)
	 * @see
	 *      com.pelviza.xctung.network.internal.ui.table.AbstractTreeComposite#getColumnAlignments()
	 */
	@Override
	protected int[] getColumnAlignments() {
		return COLUMN_ALIGNMENTS;
	}
	
	/*
	 * (non-Javadoc)
	 * @see
	 * com.pelviza.xctung.network.internal.ui.table.AbstractTreeComposite#getColumnWeights()
	 */
	@Override
	protected int[] getColumnWeights() {
		return COLUMN_WEIGHTS;
	}
	
	/*
	 * (non-Javadoc)
	 * @see
	 *      com.pelviza.xctung.network.internal.ui.table.AbstractTreeComposite#getColumnWidths()
	 */
	@Override
	protected int[] getColumnWidths() {
		return COLUMN_WIDTHS;
	}
	
	/*
	 * (non-Javadoc)
	 * @see
	 *      com.pelviza.xctung.network.internal.ui.table.AbstractTreeComposite#getColumnResizable()
	 */
	@Override
	protected boolean[] getColumnResizable() {
		return COLUMN_RESIZABLE;
	}
}
