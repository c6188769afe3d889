package com.pelviza.xctung.ui.configuration;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Base of the context menus of the device buttons: copies the MAC, the name
 * or the function of the button's device to the clipboard.
 */
public abstract class AbstractButtonContextMenu extends Menu {

	// Constants.
	protected final static String TEXT_ITEM_COPY_MAC = "Copy MAC address";
	protected final static String TEXT_ITEM_COPY_NAME = "Copy name";
	protected final static String TEXT_ITEM_COPY_FUNCTION = "Copy function";

	// Variables.
	protected Clipboard clipBoard;
	protected TextTransfer textTransfer = TextTransfer.getInstance();

	protected MenuItem copyMACItem;

	/**
	 * Class constructor. Instantiates a new pop-up menu on the given control.
	 * Subclasses call {@link #createMenuItems()} once their fields are set.
	 * 
	 * @param control Control onto which the menu will be instantiated.
	 */
	public AbstractButtonContextMenu(Control control) {
		super(control);
		clipBoard = new Clipboard(control.getDisplay());
	}

	/**
	 * Creates the copy MAC, copy name and copy function items.
	 */
	protected void createMenuItems() {
		copyMACItem = new MenuItem(this, SWT.NONE);
		copyMACItem.setText(TEXT_ITEM_COPY_MAC);
		copyMACItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				copyMAC();
			}
		});
		MenuItem nameItem = new MenuItem(this, SWT.NONE);
		nameItem.setText(TEXT_ITEM_COPY_NAME);
		nameItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				copyName();
			}
		});
		MenuItem functionItem = new MenuItem(this, SWT.NONE);
		functionItem.setText(TEXT_ITEM_COPY_FUNCTION);
		functionItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				copyFunction();
			}
		});
	}

	/**
	 * Copies the MAC address of the button's device to the clipboard.
	 */
	protected abstract void copyMAC();

	/**
	 * Copies the name of the button's device to the clipboard.
	 */
	protected abstract void copyName();

	/**
	 * Copies the function of the button's device to the clipboard.
	 */
	protected abstract void copyFunction();

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.widgets.Widget#dispose()
	 */
	@Override
	public void dispose() {
		clipBoard.dispose();
		super.dispose();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.widgets.Menu#checkSubclass()
	 */
	@Override
	protected void checkSubclass() {
		// Subclassing of the menu is allowed.
	}
}
