package com.pelviza.xctung.ui.util;

import java.util.ArrayList;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Table layout that sets itself on the given table and gives its columns new
 * widths every time the table is resized: fixed pixel columns keep their
 * width, and the rest of the client area is shared by weight (never below
 * each column's minimum width).
 */
public class AutoResizeTableLayout extends TableLayout implements ControlListener {

	// Variables.
	private final Table table;
	private final ArrayList<ColumnLayoutData> columns = new ArrayList<ColumnLayoutData>();

	/**
	 * Creates the layout of the given table.
	 * 
	 * @param table The table whose columns are resized.
	 */
	public AutoResizeTableLayout(Table table) {
		this.table = table;
		table.addControlListener(this);
		table.setLayout(this);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.TableLayout#addColumnData(org.eclipse.jface.viewers.ColumnLayoutData)
	 */
	@Override
	public void addColumnData(ColumnLayoutData data) {
		columns.add(data);
		super.addColumnData(data);
	}

	@Override
	public void controlMoved(ControlEvent e) {
	}

	@Override
	public void controlResized(ControlEvent e) {
		autoSizeColumns();
	}

	/**
	 * Gives the columns their widths for the current client area.
	 */
	private void autoSizeColumns() {
		int width = table.getClientArea().width;
		if (width <= 1)
			return;
		TableColumn[] tableColumns = table.getColumns();
		int count = Math.min(tableColumns.length, columns.size());
		int[] widths = new int[count];
		int fixedWidth = 0;
		int totalWeight = 0;
		for (int i = 0; i < count; i++) {
			ColumnLayoutData data = columns.get(i);
			if (data instanceof ColumnPixelData) {
				widths[i] = ((ColumnPixelData) data).width;
				fixedWidth += widths[i];
			} else if (data instanceof ColumnWeightData) {
				totalWeight += ((ColumnWeightData) data).weight;
			}
		}
		int rest = Math.max(0, width - fixedWidth);
		for (int i = 0; i < count; i++) {
			ColumnLayoutData data = columns.get(i);
			if (data instanceof ColumnWeightData) {
				ColumnWeightData weightData = (ColumnWeightData) data;
				int weighted = totalWeight == 0 ? 0 : rest * weightData.weight / totalWeight;
				widths[i] = Math.max(weightData.minimumWidth, weighted);
			}
			tableColumns[i].setWidth(widths[i]);
		}
	}
}
