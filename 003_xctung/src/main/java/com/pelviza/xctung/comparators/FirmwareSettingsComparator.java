package com.pelviza.xctung.comparators;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.model.WorkbenchViewerComparator;

/**
 * Label firmware settings comparator.
 */
public class FirmwareSettingsComparator extends WorkbenchViewerComparator {

	private boolean ascending;
	
	/**
	 * Constructor for ascending comparator.
	 */
	public FirmwareSettingsComparator() {
		this(true);
	}

	/**
	 * Constructor for a comparator specifying the order.
	 * 
	 * @param ascending true for ascending, false for descending.
	 */
	public FirmwareSettingsComparator(boolean ascending) {
		this.ascending = ascending;
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		int sort = super.compare(viewer, e1, e2);
		// Descending maps the workbench result to exactly -1, 0 or 1 instead of negating it, so
		// equal elements stay equal and negation can never overflow.
		if (ascending)
			return sort;
		
		// Descending.
		if (sort > 0)
			return -1;
		else if (sort < 0)
			return 1;
		else
			return 0;
	}
}
