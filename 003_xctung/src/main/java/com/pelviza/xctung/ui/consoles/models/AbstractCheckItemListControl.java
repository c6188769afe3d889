package com.pelviza.xctung.ui.consoles.models;

import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;

import java.util.ArrayList;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * This class represents a reusable SWT composite which includes a set of checkable elements in a list represented
 * as a table, a select-all button and an unselect-all button.
 * 
 *
 */
public abstract class AbstractCheckItemListControl extends Composite {
	
	public static final int BUTTONS_POSITION_RIGHT = 0;
	public static final int BUTTONS_POSITION_BOTTOM = 1;
	public static final int BUTTONS_POSITION_TOP = 2;
	
	// Widgets
	private Button selectAllButton;
	private Button deselectAllButton;
	private CheckboxTableViewer checkTableViewer;
	
	// Variables
	private ArrayList items;
	ArrayList checkedItems;
	ItemCheckListListener itemCheckListener;
	private int buttonsPosition;
	
	/**
	 * Class constructor. Instantiate a new {@code AbstractCheckItemListControl} with the given parent.
	 * 
	 * @param parent The composite parent of this widget.
	 */
	public AbstractCheckItemListControl(Composite parent) {
        // Position 0 is BUTTONS_POSITION_RIGHT.
        this(parent, 0);
	}
	
	/**
	 * Class constructor. Instantiate a new {@code AbstractCheckItemListControl} with the given parent and buttons position.
	 * 
	 * @param parent The composite parent of this widget.
	 * @param buttonsPosition The position of the buttons: in the right side, in the bottom or in the top.
	 */
	public AbstractCheckItemListControl(Composite parent, int buttonsPosition) {
		// Call super constructor.
		super(parent, SWT.NONE);
		// Initialize position + items.
		this.buttonsPosition = buttonsPosition;
		// getSourceItems() and getLabelProvider() run inside this constructor, before a subclass's
		// own field initializers and constructor body, so implementations must not depend on
		// subclass fields. A null result becomes an empty list.
		checkedItems = new ArrayList();
		items = getSourceItems();
		if (items == null)
			items = new ArrayList();
		// Initialize layout.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 5;
		this.setLayout(layout);
		this.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		this.setBackground(getParent().getBackground());
		// Build panel.
		if (this.buttonsPosition == BUTTONS_POSITION_TOP) {
			createSelectionButtons();
			createCheckTable();
		} else {
			createCheckTable();
			createSelectionButtons();
		}
	}
	
	/**
	 * Creates the elements table.
	 */
	private void createCheckTable() {
		// Instantiate the viewer with all the table properties required.
		checkTableViewer = CheckboxTableViewer.newCheckList(this,
				SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
		// Set the table font.
		checkTableViewer.getTable().setFont(getParent().getFont());
		
		// Set table layout data.
		GridData tableData;
		// With the buttons on the right, the table takes the first of the two grid columns. For
		// any other position it spans both columns and the buttons get their own row.
		if (buttonsPosition == BUTTONS_POSITION_RIGHT)
			tableData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		else
			tableData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		// Sizes the table to show six rows; for example, an item height of 20 gives 120 pixels.
		tableData.heightHint = checkTableViewer.getTable().getItemHeight() * 6;
		checkTableViewer.getTable().setLayoutData(tableData);

		// Set the table background color.
		checkTableViewer.getTable().setBackground(checkTableViewer.getTable().getBackground());
		
		// Provide the input to the viewer.
		checkTableViewer.setContentProvider(new CheckItemListContentProvider(this));
		// Set the label provider.
		checkTableViewer.setLabelProvider(getLabelProvider());
		// Set the table font.
		checkTableViewer.getTable().setFont(FontsPalette.FONT_STANDARD.getFont());
		
		// Listen as soon as the checked state of a checkbox element is changed using the creation of a ICheckStateListener.
		checkTableViewer.addCheckStateListener(new ItemCheckStateListener(this));
		
		// Assign table content.
		checkTableViewer.setInput(items);
	}
	
	/**
	 * Creates the buttons panel.
	 */
	private void createSelectionButtons() {
		// Make a composite.
		Composite buttonsComposite = new Composite(AbstractCheckItemListControl.this, 4);
		GridData layoutData;
		// On the right, the button panel fills its own column. Otherwise it spans both columns and
		// is pushed to the end of the row.
		if (buttonsPosition == BUTTONS_POSITION_RIGHT)
			layoutData = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		else
			layoutData = new GridData(SWT.END, SWT.FILL, false, false, 2, 1);
		buttonsComposite.setLayoutData(layoutData);
		GridLayout buttonsLayout;
		// On the right, one column stacks the buttons vertically with no top or bottom margin.
		// Otherwise two columns place them side by side with no side margins.
		if (buttonsPosition == BUTTONS_POSITION_RIGHT) {
			buttonsLayout = new GridLayout(1, false);
			buttonsLayout.marginHeight = 0;
		} else {
			buttonsLayout = new GridLayout(2, false);
			buttonsLayout.marginWidth = 0;
		}
		buttonsComposite.setLayout(buttonsLayout);
		
		// Place the selection buttons, starting with "Select all" button.
		selectAllButton = new Button(buttonsComposite, SWT.NONE);
		selectAllButton.setText("Select all");
		// Set the button font.
		selectAllButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		GridData selectAllData;
		if (buttonsPosition == BUTTONS_POSITION_RIGHT)
			selectAllData = new GridData(SWT.FILL, SWT.FILL, true, false);
		else
			selectAllData = new GridData(SWT.END, SWT.FILL, false, false);
		// Both buttons get the same 100 pixel width hint so they line up.
		selectAllData.widthHint = 100;
		selectAllButton.setLayoutData(selectAllData);
		// Add a SelectionListener to the button for checking all items.
		selectAllButton.addSelectionListener(new CheckAllListener(this));
		
		// Create "Deselect all" button.
		deselectAllButton = new Button(buttonsComposite, SWT.NONE);
		deselectAllButton.setText("Deselect all");
		// Set the button font.
		deselectAllButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		GridData deselectAllData;
		if (buttonsPosition == BUTTONS_POSITION_RIGHT)
			deselectAllData = new GridData(SWT.FILL, SWT.FILL, true, false);
		else
			deselectAllData = new GridData(SWT.END, SWT.FILL, false, false);
		deselectAllData.widthHint = 100;
		deselectAllButton.setLayoutData(deselectAllData);
		// Add a SelectionListener to the button for unchecking all items.
		deselectAllButton.addSelectionListener(new UncheckAllListener(this));
	}
	
	/**
	 * Returns the list of elements for the table.
	 * 
	 * @return The list of elements for the table.
	 */
	public ArrayList getItems() {
		return this.items;
	}
	
	/**
	 * Sets the list of elements for the table. This method sets the content to the viewer.
	 * 
	 * @param items The list of elements for the table.
	 */
	public void setItems(ArrayList items) {
		// The list is used as given, not copied, so later changes to it show only after setInput
		// or refresh.
		this.items = items;
		checkedItems.clear();
		
		checkTableViewer.setInput(this.items);
		checkTableViewer.refresh();
	}
	
	/**
	 * Returns the currently checked items.
	 * 
	 * @return The currently checked items.
	 */
	public ArrayList getCheckedItems() {
		return checkedItems;
	}

	/**
	 * Checks the given item.
	 * 
	 * @param item The item to be checked.
	 */
	public void checkItem(Object item) {
		// Does not notify the item check listener; only user clicks and the select-all and
		// deselect-all actions do.
		if (item == null)
			return;
		if (!checkedItems.contains(item))
			checkedItems.add(item);
		
		checkTableViewer.setChecked(item, true);
	}
	
	/**
	 * Unchecks the given item.
	 * 
	 * @param item The item to be unchecked.
	 */
	public void uncheckItem(Object item) {
		if (item == null)
			return;
		// Items not tracked in checkedItems are left untouched in the viewer too.
		if (!checkedItems.contains(item))
			return;
		
		checkedItems.remove(item);
		
		checkTableViewer.setChecked(item, false);
	}
	
	/**
	 * Selects all the elements in the list.
	 */
	public void checkAll() {
		// checkedItems is rebuilt from what the viewer reports as checked, so it matches the table
		// afterwards.
		checkedItems.clear();
		
		checkTableViewer.setAllChecked(true);
		for (Object item : checkTableViewer.getCheckedElements())
			checkedItems.add(item);
		// Listeners get one allItemsChecked call, never an itemChecked call per item.
		if (itemCheckListener != null)
			itemCheckListener.allItemsChecked();
	}
	
	/**
	 * Unselects all the elements in the list.
	 */
	public void uncheckAll() {
		
		checkedItems.clear();
		
		checkTableViewer.setAllChecked(false);
		if (itemCheckListener != null)
			itemCheckListener.allItemsUnchecked();
	}
	
	/**
	 * Sets the given {@code ItemCheckListListener} listener.
	 * 
	 * @param listener The listener to set to this viewer.
	 */
	public void setItemCheckListListener(ItemCheckListListener listener) {
		itemCheckListener = listener;
	}
	
	/**
	 * Removes item check listener. If there is a listener previously set, it will be removed.
	 */
	public void removeItemCheckListListener() {
		itemCheckListener = null;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The table and the buttons are children, so each is enabled or disabled explicitly.
        checkTableViewer.getTable().setEnabled(enabled);
        if (enabled) {
        	// The background is swapped so a disabled table is visibly greyed out against the
        	// panels.
        	checkTableViewer.getTable().setBackground(ColorsPalette.COLOR_WHITE.getColor());
        } else {
        	checkTableViewer.getTable().setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
        }
        selectAllButton.setEnabled(enabled);
        deselectAllButton.setEnabled(enabled);
	}
	
	/**
	 * Returns the label provider of the check list.
	 * 
	 * @return The label provider of the check list.
	 */
	protected abstract IBaseLabelProvider getLabelProvider();
	
	/**
	 * Returns the source list of items to be checked in the list.
	 * 
	 * @return The source list of items to be checked in the list.
	 */
	protected abstract ArrayList getSourceItems();
	
}
