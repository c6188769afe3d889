package com.pelviza.xctung.ui.consoles.models;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * This class represents the listener for the "check all" button.
 * 
 *
 */
class CheckAllListener extends SelectionAdapter {
	// Variables.
	private AbstractCheckItemListControl control;
	
	/**
	 * Class constructor. Instantiates a new {@code CheckAllListener} with 
	 * the given parameters.
	 * 
	 * @param control The control model to get items from.
	 */
	CheckAllListener(AbstractCheckItemListControl control) {
		this.control = control;
	}

	/**
	 * Runs checkAll(), so listeners receive allItemsChecked rather than one itemChecked per item.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		control.checkAll();
	}
}
