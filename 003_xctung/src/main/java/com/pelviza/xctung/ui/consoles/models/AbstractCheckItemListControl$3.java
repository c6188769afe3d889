package com.pelviza.xctung.ui.consoles.models;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * This class represents the listener for the "uncheck all" button.
 * 
 *
 */
class AbstractCheckItemListControl$3 extends SelectionAdapter {
	// Variables.
	private AbstractCheckItemListControl control;
	
	/**
	 * Class constructor. Instantiates a new {@code AbstractCheckItemListControl$3} with 
	 * the given parameters.
	 * 
	 * @param control The control model to get items from.
	 */
	AbstractCheckItemListControl$3(AbstractCheckItemListControl control) {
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
