/*
 * Applies the time window chosen in the combo to the chart of the dialog this listener was built
 * for; each dialog looks the combo text up in its own static map.
 */
package com.pelviza.xctung.ui.tools;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Changes the time shown by the range test or throughput chart.
 */
final class TimeWindowSelectionListener extends SelectionAdapter {

	private RangeTestDialog dialog;
	private ThroughputDialog throughputDialog;

	TimeWindowSelectionListener(RangeTestDialog dialog) {
		this.dialog = dialog;
	}

	TimeWindowSelectionListener(ThroughputDialog dialog) {
		this.throughputDialog = dialog;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		if (throughputDialog != null) {
			throughputDialog.chart.setVisibleRange((Integer)ThroughputDialog.timeWindows.get(throughputDialog.timeWindowCombo.getText()));
			return;
		}
		// The range test chart takes the value through setVisibleTime, and updateXAxis then
		// redraws the axis for the new window.
		dialog.chart.setVisibleTime((Integer)RangeTestDialog.timeWindowMillis.get(dialog.timeWindowCombo.getText()));
		dialog.chart.updateXAxis();
	}
}
