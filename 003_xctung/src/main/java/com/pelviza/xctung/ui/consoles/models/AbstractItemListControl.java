package com.pelviza.xctung.ui.consoles.models;

import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;

import java.util.ArrayList;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * This class represents a reusable SWT composite with a list of elements represented as a table,
 * an add button and a remove button. Sibling of {@link AbstractCheckItemListControl}.
 */
public abstract class AbstractItemListControl extends Composite {

	// Widgets.
	private TableViewer tableViewer;
	private Button addButton;
	private Button removeButton;

	// Variables.
	private ArrayList items = new ArrayList();

	/**
	 * Class constructor. Instantiates a new {@code AbstractItemListControl} with the given parent.
	 * 
	 * @param parent The composite parent of this widget.
	 */
	public AbstractItemListControl(Composite parent) {
		super(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 5;
		setLayout(layout);
		setBackground(parent.getBackground());

		// getLabelProvider() runs inside this constructor, before the subclass fields are set.
		tableViewer = new TableViewer(this, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
		GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tableData.heightHint = tableViewer.getTable().getItemHeight() * 4;
		tableViewer.getTable().setLayoutData(tableData);
		tableViewer.getTable().setFont(FontsPalette.FONT_STANDARD.getFont());
		tableViewer.setContentProvider(ArrayContentProvider.getInstance());
		tableViewer.setLabelProvider(getLabelProvider());
		tableViewer.setInput(items);

		Composite buttonsComposite = new Composite(this, SWT.NONE);
		buttonsComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
		GridLayout buttonsLayout = new GridLayout(1, false);
		buttonsLayout.marginHeight = 0;
		buttonsComposite.setLayout(buttonsLayout);

		addButton = new Button(buttonsComposite, SWT.NONE);
		addButton.setText("Add");
		addButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		GridData addData = new GridData(SWT.FILL, SWT.FILL, true, false);
		addData.widthHint = 80;
		addButton.setLayoutData(addData);
		addButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleAddItemPressed();
			}
		});

		removeButton = new Button(buttonsComposite, SWT.NONE);
		removeButton.setText("Remove");
		removeButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		removeButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		removeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Object selected = ((IStructuredSelection)tableViewer.getSelection()).getFirstElement();
				if (selected != null) {
					items.remove(selected);
					tableViewer.refresh();
				}
			}
		});
	}

	/**
	 * Adds the given item to the list, unless it is already there.
	 * 
	 * @param item The item to add.
	 */
	public void addItem(Object item) {
		if (item == null || items.contains(item))
			return;
		items.add(item);
		tableViewer.refresh();
	}

	/**
	 * Returns a copy of the items of the list.
	 * 
	 * @return The items of the list.
	 */
	public ArrayList getItems() {
		return new ArrayList(items);
	}

	/**
	 * Removes all the items of the list.
	 */
	public void clearList() {
		items.clear();
		tableViewer.refresh();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		tableViewer.getTable().setEnabled(enabled);
		tableViewer.getTable().setBackground(enabled ? ColorsPalette.COLOR_WHITE.getColor()
				: ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		addButton.setEnabled(enabled);
		removeButton.setEnabled(enabled);
	}

	/**
	 * Returns the label provider of the list.
	 * 
	 * @return The label provider of the list.
	 */
	protected abstract IBaseLabelProvider getLabelProvider();

	/**
	 * Called when the add button is pressed; implementations ask for an item and add it.
	 */
	protected abstract void handleAddItemPressed();
}
