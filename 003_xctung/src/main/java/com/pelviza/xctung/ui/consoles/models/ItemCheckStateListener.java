package com.pelviza.xctung.ui.consoles.models;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;

/**
 * This class represents the listener for check items of the item list.
 * 
 *
 */
class ItemCheckStateListener implements ICheckStateListener {
	// Variables.
	private AbstractCheckItemListControl control;
	
	/**
	 * Class constructor. Instantiates a new {@code ItemCheckStateListener} with 
	 * the given parameters.
	 * 
	 * @param control The control model to get items from.
	 */
	ItemCheckStateListener(AbstractCheckItemListControl control) {
		this.control = control;
	}

	/**
	 * Runs only for check changes made by the user in the table, not for setChecked calls made
	 * from code.
	 */
	@Override
	public void checkStateChanged(CheckStateChangedEvent event) {
		
		// Get the selected item.
		Object selectedItem = null;
		// Events without an element are ignored.
		if (event.getElement() == null)
			return;
		selectedItem = event.getElement();
		
		// Get the checked element.
		Object checkedElement = event.getElement();
		
		if (event.getChecked()) {
			// The listener is notified before checkedItems is updated, so getCheckedItems() inside
			// the callback does not yet reflect this change.
			if (control.itemCheckListener != null)
				control.itemCheckListener.itemChecked(checkedElement);
			// Check the item in the array list if required
			if (!control.checkedItems.contains(checkedElement))
				control.checkedItems.add(checkedElement);
		} else {
			if (control.itemCheckListener != null)
				control.itemCheckListener.itemUnchecked(checkedElement);
			// Uncheck the item in the array list if required.
			if (!event.getChecked() && control.checkedItems.contains(checkedElement))
				control.checkedItems.remove(checkedElement);
		}
	}
}
