/*
 * Supplies the four-column tree table layout (MAC, node identifier, last scan, connections) that
 * the table control uses when the device protocol is missing or not matched.
 */
package com.pelviza.xctung.network.ui.internal.table;

import com.pelviza.xctung.network.core.model.Network;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class SimpleTreeComposite extends AbstractTreeComposite{
	//Static Fields
	private static final String[] COLUMN_NAMES = { "MAC", "Node Identifier", "Last scan", "Connections"};
	private static final int[] COLUMN_WIDTHS = {150, 200, 80, 150};
	/**
	 * Each weight is the width divided by ten, for example 200 gives 20.
	 */
	private static final int[] COLUMN_WEIGHTS = {15, 20, 8, 15};//Columns sizes are proportional between them
	private static final int[] COLUMN_ALIGNMENTS = {SWT.LEFT, SWT.LEFT, SWT.LEFT, SWT.LEFT};
	private static final boolean[] COLUMN_RESIZABLE = {true, true, true, true};
	/**
	 * Constructor.
	 * @param network
	 * @param parent
	 * @param style
	 */
	public SimpleTreeComposite(Network network, Composite parent, int style) {
		super(network, parent, style);
	}
	@Override
	protected int getConnectionsColumnIndex() {
		// Index 3 is the Connections column in COLUMN_NAMES.
		return 3;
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
	protected boolean[] getColumnResizable() {
		return COLUMN_RESIZABLE;
	}
}
