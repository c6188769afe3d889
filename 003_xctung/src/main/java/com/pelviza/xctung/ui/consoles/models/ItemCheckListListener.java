package com.pelviza.xctung.ui.consoles.models;

/**
 * This interface represents a listener of a {@code AbstractCheckItemListControl} which notifies
 * when an item is checked or unchecked in the list.
 * 
 *
 */
public interface ItemCheckListListener {
	
	/**
	 * Called when an item has been checked.
	 * 
	 * @param item The checked item. 
	 */
	public void itemChecked(Object item);
	
	/**
	 * Called when an item has been unchecked.
	 * 
	 * @param item The unchecked item. 
	 */
	public void itemUnchecked(Object item);
	
	/**
	 * Called when all the items have been checked.
	 */
	public void allItemsChecked();
	
	/**
	 * Called when all the items have been unchecked.
	 */
	public void allItemsUnchecked();

}
