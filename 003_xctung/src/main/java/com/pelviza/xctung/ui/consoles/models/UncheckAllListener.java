package com.pelviza.xctung.ui.consoles.models;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * This class represents the listener for the "uncheck all" button.
 * 
 *
 */
class UncheckAllListener extends SelectionAdapter {
	// Variables.
	private AbstractCheckItemListControl control;
	
	/**
	 * Class constructor. Instantiates a new {@code UncheckAllListener} with 
	 * the given parameters.
	 * 
	 * @param control The control model to get items from.
	 */
	UncheckAllListener(AbstractCheckItemListControl control) {
		this.control = control;
	}

	/**
	 * Runs uncheckAll(), so listeners receive allItemsUnchecked rather than one itemUnchecked per
	 * item.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		control.uncheckAll();		
	}
}
