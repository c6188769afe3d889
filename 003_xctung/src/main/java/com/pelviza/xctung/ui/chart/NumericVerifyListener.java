/*
 * Verify listener for numeric Text fields: it builds the text as it would read after the edit and
 * vetoes the edit unless the result is empty or an integer in the range that the widget's data
 * string names.
 */
package com.pelviza.xctung.ui.chart;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

final class NumericVerifyListener implements VerifyListener {

	private ThroughputPayloadDialog panel;

	/**
	 * Creates a NumericVerifyListener.
	 * 
	 * @param panel
	 */
	NumericVerifyListener(ThroughputPayloadDialog panel) {
		this.panel = panel;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.VerifyListener#verifyText(org.eclipse.swt.events.VerifyEvent)
	 */
	@Override
	public final void verifyText(final VerifyEvent e) {
		String text = ((Text) e.widget).getText();
		String type = (String) ((Text) e.widget).getData();
		// Example: "12" with "3" typed at start = end = 2 becomes "123".
		text = text.substring(0, e.start) + e.text + text.substring(e.end);
		int parsedText;
		try { 
			parsedText = Integer.valueOf(text);
			if (type.equals("Long")) {
				if (parsedText < 0 || parsedText > 1000000)
					e.doit = false;
			} else if (type.equals("Int")) {
				if (parsedText < 0 || parsedText > 100000)
					e.doit = false;
			} else {
				// Any other data string gives the upper bound itself; one that fails to parse
				// leaves 100000.
				int maximum = 100000;
				try {
					maximum = Integer.parseInt(type);
				} catch (Exception e1) {
					// Do nothing.
				}
				if (parsedText < 0 || parsedText > maximum)
					e.doit = false;
			}
		} catch (NumberFormatException ex) {
			if (!text.equals(""))
				e.doit = false;
		}
	}

}
