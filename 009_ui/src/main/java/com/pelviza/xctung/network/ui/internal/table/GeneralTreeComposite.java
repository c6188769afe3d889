package com.pelviza.xctung.network.ui.internal.table;

import com.pelviza.xctung.network.core.model.Network;
import com.pelviza.xctung.network.core.model.Node;
import com.pelviza.xctung.network.ui.internal.table.viewer.NetworkTableLabelProvider;
import com.pelviza.xctung.network.ui.utils.NetworkGraphicsManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * The implementation of a {@code AbstractTreeComposite} for the general Tree node composite.
 *
 * @see AbstractTreeComposite
 */
public class GeneralTreeComposite extends AbstractTreeComposite {

	// CONSTANTS.
	/* The column names to be displayed in the network table. */
	private static final String[] COLUMN_NAMES = new String[] {
		"Role",//$NON-NLS-1$
		"MAC",//$NON-NLS-1$
		"Node Identifier",//$NON-NLS-1$
		"Last scan",//$NON-NLS-1$
		"Connections"//$NON-NLS-1$
	};

	/* The column widths to be displayed in the network table. */
	private static final int[] COLUMN_WIDTHS = new int[] {
		100, 150, 200, 80, 150
	};

	/* The relative weights of the columns to be displayed in the network table. */
	private static final int[] COLUMN_WEIGHTS = new int[] {
		10, 15, 20, 8, 15
	};

	/* The alignments of the columns to be displayed in the network table. */
	private static final int[] COLUMN_ALIGNMENTS = new int[] {
		SWT.LEFT, SWT.LEFT, SWT.LEFT, SWT.LEFT, SWT.LEFT
	};

	/* The resizability of the columns to be displayed in the network table. */
	private static final boolean[] COLUMN_RESIZABLE = new boolean[] {
		true, true, true, true, true
	};

	// CONSTRUCTORS.
	/**
	 * Class constructor. Instantiates a new {@code GeneralTreeComposite} object with
	 * the provided information.
	 *
	 * @param network The network corresponding to this tree.
	 * @param parent The parent composite.
	 * @param style The style.
	 *
	 * @see Network
	 * @see Composite
	 * @see SWT
	 */
	public GeneralTreeComposite(Network network, Composite parent, int style) {
		// COLUMN_NAMES, COLUMN_WIDTHS, COLUMN_WEIGHTS, COLUMN_ALIGNMENTS and COLUMN_RESIZABLE are
		// parallel arrays of five entries; changing one means changing them all in the same order.
		super(network, parent, style);
	}

	// METHODS.
	/* (non-Javadoc)
	 * @see com.pelviza.xctung.network.ui.internal.table.AbstractTreeComposite#getLabelProvider()
	 */
	@Override
	protected NetworkTableLabelProvider getLabelProvider() {
		// The label provider is created lazily once and then reused.
		if (labelProvider == null)
			labelProvider = new NetworkTableLabelProvider(viewer) {

				@Override
				public Image getColumnImage(Object element, int columnIndex) {
					// Elements that are not a Node get no image and no text.
					if (element == null || !(element instanceof Node))
						return null;
					switch (columnIndex) {
					case 0:
						return NetworkGraphicsManager.getRoleImage((Node)element);
					default:
						return null;
					}
				}

				@Override
				public String getColumnText(Object element, int columnIndex) {
					if (element == null || !(element instanceof Node))
						return null;
					switch (columnIndex) {
					case 0:
						String text = ((Node)element).getDeviceRole().getName();
						// If the node has children in the content provider, the role text gets the
						// child count appended, for example "<role> (3)".
						Object[] children = GeneralTreeComposite.this.getContentProvider().getChildren(element);
						if (children != null && children.length > 0)
							text = new StringBuilder(String.valueOf(text)).append(" (").append(children.length).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$
						return text;
					case 1:
						return ((Node)element).getAddress();
					case 2:
						return ((Node)element).getNodeId();
					case 3:
						// The last-scan column shows the node's scan counter as a decimal string.
						return new StringBuilder().append(((Node)element).getScanCounter()).toString();
					case 4:
						// Every node shows the same fixed text in the connections column.
						return "Show connections"; //$NON-NLS-1$
					default:
						return null;
					}
				}

				@Override
				protected int getConnectionsColumnIndex() {
					// This delegates to the composite, so the provider and the table always agree
					// on which column holds connections.
					return GeneralTreeComposite.this.getConnectionsColumnIndex();
				}
			};
		return labelProvider;
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.network.ui.internal.table.AbstractTreeComposite#getConnectionsColumnIndex()
	 */
	@Override
	protected int getConnectionsColumnIndex() {
		// This must stay equal to the position of "Connections" in COLUMN_NAMES.
		return 4;
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.network.ui.internal.table.AbstractTreeComposite#getColumnNames()
	 */
	@Override
	protected String[] getColumnNames() {
		return COLUMN_NAMES;
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.network.ui.internal.table.AbstractTreeComposite#getColumnAlignments()
	 */
	@Override
	protected int[] getColumnAlignments() {
		return COLUMN_ALIGNMENTS;
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.network.ui.internal.table.AbstractTreeComposite#getColumnWeights()
	 */
	@Override
	protected int[] getColumnWeights() {
		return COLUMN_WEIGHTS;
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.network.ui.internal.table.AbstractTreeComposite#getColumnWidths()
	 */
	@Override
	protected int[] getColumnWidths() {
		return COLUMN_WIDTHS;
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.network.ui.internal.table.AbstractTreeComposite#getColumnResizable()
	 */
	@Override
	protected boolean[] getColumnResizable() {
		return COLUMN_RESIZABLE;
	}
}
