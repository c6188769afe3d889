package com.pelviza.xctung.network.ui.internal.table.viewer;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Used for sorting tree elements
 */
public class ColumnSorter extends ViewerComparator {
	
	/** Constant that defines ASC sort direction */
	public static final int ASC = 1;
	/** Constant that defines NONE sort direction */
	public static final int NONE = 0;
	/** Constant that defines DESC sort direction */
	public static final int DESC = -1;

	/** Sort Direction */
	private int direction = 0;
	/** Selected column */
	private TreeColumn column = null;
	/** Column Index */
	private int columnIndex = 0;
	/** The Tree Viewer .. */
	private final TreeViewer viewer;
	/** Selection adapter */
	private final SelectionAdapter selectionHandler = new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Passing NONE makes a header click toggle the direction on the current column, or
			// start ascending on a newly clicked column.
			setColumn((TreeColumn) e.widget, NONE);
		}
	};

	/**
	 * Creates a new instance of this class.
	 * <p>
	 * Immediately after construction, sorting is active on the provided tree
	 * and columns.  By default they are sensitive to widgetSelected and call
	 * setColumn
	 * 
	 * @param viewer the underlying tree viewer
	 */
	public ColumnSorter(TreeViewer viewer) {
		this.viewer = viewer;
		viewer.setComparator(this);

		TreeColumn[] columns = viewer.getTree().getColumns();
		for (TreeColumn column : columns) {
			column.addSelectionListener(selectionHandler);
		}
	}

	/**
	 * Set the sorter TreeColumn and TableColumnm sort direction.
	 * <p>
	 * If column is currently selected, toggle sort direction.  If column is
	 * not the current selected one, this method sets up ascending sorting on
	 * the new column.  A direction other than NONE overrides this behavior.
	 *
	 * @param column the column
	 * @param direction can be ASC, DESC, or NONE to toggle sort direction
	 */
	public void setColumn(TreeColumn column, int direction) {
		// On the same column, ASC flips to DESC, and DESC or NONE flips to ASC.
		if (this.column == column) {
			switch(this.direction){
			case ASC:
				this.direction = DESC;
				break;

			default:
				this.direction = ASC;
			}
		} else {
			this.column = column;
			this.direction = ASC;
		}

		// An explicit ASC or DESC replaces whatever the toggle chose.
		if (direction != NONE) {
			this.direction = direction;
		}

		Tree tree = viewer.getTree();

		switch (this.direction){
		case DESC:
			tree.setSortColumn(column);
			tree.setSortDirection(SWT.DOWN);
			break;

		case ASC:
			tree.setSortColumn(column);
			tree.setSortDirection(SWT.UP);
			break;

		default:
			tree.setSortColumn(null);
			tree.setSortDirection(SWT.NONE);
			break;
		}

		// If this.column is not one of the tree's columns (for example null), columnIndex keeps
		// its previous value.
		TreeColumn[] columns = tree.getColumns();
		for (int i = 0; i < columns.length; i++) {
			if (columns[i] == this.column) {
				columnIndex = i;
				break;
			}
		}

		viewer.refresh();
	}

	/**
	 * Get the selected column
	 *
	 * @return the TreeColumn selected, or null if none
	 */
	public TreeColumn getSelectedColumn() {
		return column;
	}

	/**
	 * Get the sort direction
	 *
	 * @return ASC, DESC, or NONE
	 */
	public int getDirection() {
		return direction;
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		// Multiplying by direction reverses the order for DESC. With NONE, which is the initial
		// state, every pair compares equal, so the content order is kept.
		return direction * doCompare(viewer, e1, e2);
	}

	/**
	 * This does actual comparison.  Subclasses may override instead of {@link #compare(Viewer, Object, Object)}
	 *
	 * @param viewer the viewer
	 * @param e1 The first element to be compared
	 * @param e2 The second element to be compared
	 * @return See Comparable.compareTo()
	 */
	protected int doCompare(Viewer viewer, Object e1, Object e2) {

		// The viewer's label provider must implement ITableLabelProvider, or this cast throws
		// ClassCastException.
		ITableLabelProvider labelProvider = (ITableLabelProvider) this.viewer
				.getLabelProvider();
		String t1 = labelProvider.getColumnText(e1, columnIndex);
		String t2 = labelProvider.getColumnText(e2, columnIndex);

		// If is Last scan to compare by numbers
		if(this.viewer.getTree().getColumn(columnIndex).getText().equals("Last scan")){
			// Numeric parsing makes 10 sort after 9. Null or non-numeric text throws
			// NumberFormatException and falls back to text order.
			try {
				int t1i = Integer.parseInt(t1);
				int t2i = Integer.parseInt(t2);
				if (t1i == t2i) {
					return 0;
				} else {
					// An explicit comparison is used instead of t1i - t2i, which could overflow
					// for values of opposite sign.
					return t1i > t2i ? 1 : -1;
				}
			} catch (NumberFormatException e) {
				// Not numeric, fall back to text comparison
			}
		}
		
		// Null labels count as empty text, so they sort first when ascending.
		t1 = t1 == null ? "" : t1;
		t2 = t2 == null ? "" : t2;
		return t1.compareTo(t2);
	}
}
