package com.pelviza.xctung.network.internal.ui.table;

import com.pelviza.xctung.network.core.model.Network;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Simple implementation for the tree table view.
 * 
 * <p>
 * Basic tree table component that does not meet any criteria.
 * </p>
 * 
 * @see AbstractTreeComposite
 * @see GeneralTreeComposite
 * @see ZigBeeTreeComposite
 */
public class SimpleTreeComposite extends AbstractTreeComposite {
	
	// Constants.
	private static final String[] COLUMN_NAMES = new String[] { "MAC", "Node Identifier",
			"Last scan", "Connections" };
	
	/**
	 * Width, weight, alignment and resizable arrays are indexed in parallel with COLUMN_NAMES.
	 * Each must keep exactly four entries.
	 */
	private static final int[] COLUMN_WIDTHS = new int[] { 150, 200, 80, 150 };
	
	/**
	 * Each weight is its width divided by ten, for example 150 becomes 15.
	 */
	private static final int[] COLUMN_WEIGHTS = new int[] { 15, 20, 8, 15 };
	
	private static final int[] COLUMN_ALIGNMENTS = new int[] { SWT.LEFT, SWT.LEFT, SWT.LEFT, SWT.LEFT };
	
	private static final boolean[] COLUMN_RESIZABLE = new boolean[] { true, true, true, true };
	
	/**
	 * Class constructor. Instantiates a new {@link SimpleTreeComposite} with the given parameters. 
	 * 
	 * @param network The network of this tree composite.
	 * @param parent The parent composite container.
	 * @param style The style of this tree composite.
	 */
	public SimpleTreeComposite(Network network, Composite parent, int style) {
		super(network, parent, style);
	}
	
	/*
	 * (non-Javadoc)
	 * @see 
	 * com.pelviza.xctung.network.internal.ui.table.AbstractTreeComposite#getConnectionsColumnIndex()
	 */
	@Override
	protected int getConnectionsColumnIndex() {
		// Index of "Connections" in COLUMN_NAMES. It must follow that column if the names are
		// reordered.
		return 3;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.pelviza.xctung.network.internal.ui.table.AbstractTreeComposite#getColumnNames()
	 */
	@Override
	protected String[] getColumnNames() {
		// The same static array is returned to every instance.
		return COLUMN_NAMES;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.pelviza.xctung.network.internal.ui.table.AbstractTreeComposite#getColumnAlignments()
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
	 * com.pelviza.xctung.network.internal.ui.table.AbstractTreeComposite#getColumnWidths()
	 */
	@Override
	protected int[] getColumnWidths() {
		return COLUMN_WIDTHS;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.pelviza.xctung.network.internal.ui.table.AbstractTreeComposite#getColumnResizable()
	 */
	@Override
	protected boolean[] getColumnResizable() {
		return COLUMN_RESIZABLE;
	}
}
