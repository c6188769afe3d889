package com.pelviza.xctung.network.ui.internal.table;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.network.core.model.Network;
import com.pelviza.xctung.network.core.model.Node;
import com.pelviza.xctung.network.ui.internal.table.viewer.ColumnSorter;
import com.pelviza.xctung.network.ui.internal.table.viewer.NetworkTableContentProvider;
import com.pelviza.xctung.network.ui.internal.table.viewer.NetworkTableLabelProvider;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.FocusCellOwnerDrawHighlighter;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.TreeViewerEditor;
import org.eclipse.jface.viewers.TreeViewerFocusCellManager;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * This is an abstract class that represents a network composite from which other
 * network composites can be built.
 */
@SuppressWarnings("restriction")
public abstract class AbstractTreeComposite extends Composite {

	// Constants.
	/**
	 * "Show connections" column header text.
	 */
	public static final String SHOW_CONNECTIONS = "Show connections";

	/**
	 * "Role" column header text.
	 */
	public static final String ROLE_COLUMN_NAME = "Role";

	/**
	 * "MAC" column header text.
	 */
	public static final String MAC_COLUMN_NAME = "MAC";

	/**
	 * "Node Identifier" column header text.
	 */
	public static final String NI_COLUMN_NAME = "Node Identifier";

	/**
	 * "Network Address" column header text.
	 */
	public static final String NA_COLUMN_NAME = "Network Address";

	/**
	 * "Last scan" column header text.
	 */
	public static final String LAST_SCAN_COLUMN_NAME = "Last scan";

	/**
	 * Connections column header text.
	 */
	public static final String CONNECTIONS_COLUMN_NAME = "Connections";

	/**
	 * Gap in pixels between a connections cell's content and the expand image drawn after it.
	 */
	private static final int IMAGE_MARGIN = 2;

	protected TreeViewer viewer;
	protected NetworkTableLabelProvider labelProvider;
	protected NetworkTableContentProvider contentProvider;
	protected ColumnSorter viewerComparator;

	private Menu headerMenu;

	/**
	 * Constructor. Creates a composite from which other network composites can
	 * be built, a tree with its related tree columns and a set of defaults for
	 * them.
	 *
	 * @param network The {@code Network}.
	 * @param parent  The composite's parent component.
	 * @param style   The composite's style.
	 */
	public AbstractTreeComposite(Network network, Composite parent, int style) {
		super(parent, style);
		this.setLayout(new TreeColumnLayout());
		this.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		// INHERIT_FORCE makes every child, the tree included, take the white background.
		this.setBackgroundMode(SWT.INHERIT_FORCE);

		viewer = new TreeViewer(this, SWT.MULTI | SWT.FULL_SELECTION);
		viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.getTree().setHeaderVisible(true);
		viewer.getTree().setLinesVisible(true);

		// The menu belongs to the shell, not to this composite, so it is disposed by the tree's
		// Dispose listener further down.
		headerMenu = new Menu(getShell(), SWT.POP_UP);

		TreeViewerFocusCellManager focusCellManager = new TreeViewerFocusCellManager(viewer,
				new FocusCellOwnerDrawHighlighter(viewer));

		ColumnViewerEditorActivationStrategy actSupport = new ColumnViewerEditorActivationStrategy(viewer) {
			@Override
			protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
				Object source = event.getSource();
				// Editors open on traversal, a double click, Enter or a programmatic request. The
				// last column also opens on a single click.
				boolean isDoubleClick = event.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION;
				// The connections column editor also opens with a single click.
				if (source instanceof ViewerCell
						&& ((ViewerCell) source).getColumnIndex() == getColumnNames().length - 1)
					isDoubleClick = isDoubleClick || event.eventType == ColumnViewerEditorActivationEvent.MOUSE_CLICK_SELECTION;

				return event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL
						|| isDoubleClick
						|| (event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && event.keyCode == SWT.CR)
						|| event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC;
			}
		};
		// Tab moves between cells in a row and wraps to the neighbouring row.
		TreeViewerEditor.create(viewer, focusCellManager, actSupport, ColumnViewerEditor.TABBING_HORIZONTAL
				| ColumnViewerEditor.TABBING_MOVE_TO_ROW_NEIGHBOR | ColumnViewerEditor.TABBING_VERTICAL
				| ColumnViewerEditor.KEYBOARD_ACTIVATION);

		ConnectionCellEditor connectionsEditor = new ConnectionCellEditor(viewer.getTree());
		TextCellEditor textEditor = new TextCellEditor(viewer.getTree(), SWT.SINGLE | SWT.READ_ONLY);
		// This runs inside the constructor, before subclass fields are set, so the abstract column
		// methods must not depend on subclass instance state. Every column array must have at
		// least getColumnNames().length entries.
		TreeViewerColumn[] viewerColumns = new TreeViewerColumn[getColumnNames().length];
		for (int i = 0; i < getColumnNames().length; i++) {
			viewerColumns[i] = new TreeViewerColumn(viewer, SWT.NONE);
			viewerColumns[i].getColumn().setText(getColumnNames()[i]);
			viewerColumns[i].getColumn().setMoveable(true);
			viewerColumns[i].getColumn().setAlignment(getColumnAlignments()[i]);
			((TreeColumnLayout) this.getLayout())
					.setColumnData(viewerColumns[i].getColumn(), new ColumnWeightData(getColumnWeights()[i],
							getColumnWidths()[i], getColumnResizable()[i]));
			// The connections editor is tied to the last column here, while the expand image
			// follows getConnectionsColumnIndex(). The two only match when that method returns the
			// last index. Other columns share one read-only text editor, so their text can be
			// selected but not changed.
			if (i == getColumnNames().length - 1)
				addEditingSupport(viewerColumns[i], connectionsEditor, true, i);
			else
				addEditingSupport(viewerColumns[i], textEditor, true, i);

			// Menu item i is created with column i, and setCurrentColumnResizable() relies on that
			// index match.
			createMenuItem(headerMenu, viewerColumns[i].getColumn(), i);
		}

		viewer.getTree().addListener(SWT.MenuDetect, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// The event position is in display coordinates. It is mapped to the tree so it can
				// be compared with the header band at the top of the client area. Right-clicks on
				// rows get no menu.
				Point pt = XctungPlugin.getStandardDisplay().map(null, viewer.getTree(), event.x, event.y);
				Rectangle clientArea = viewer.getTree().getClientArea();
				boolean header = clientArea.y <= pt.y
						&& pt.y < (clientArea.y + viewer.getTree().getHeaderHeight());
				viewer.getTree().setMenu(header ? headerMenu : null);
			}
		});

		// Add listeners to measure and draw the expand image.
		viewer.getTree().addListener(SWT.MeasureItem, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Every row is measured 26 pixels high, whatever the column.
				event.height = 26;
				if (event.index != getConnectionsColumnIndex())
					return;
				Image image = ImagesPalette.OBJ_24_EXPAND.getImage();
				// Widens only the connections cell so the image painted in PaintItem fits. For
				// example, 80 pixels of content with an image 24 wide gives 106.
				event.width += image.getBounds().width + IMAGE_MARGIN;
			}
		});
		viewer.getTree().addListener(SWT.PaintItem, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (event.index != getConnectionsColumnIndex())
					return;
				Image image = ImagesPalette.OBJ_24_EXPAND.getImage();
				// The image is placed past the content and centred vertically. A row 26 high with
				// an image 24 high gives a top offset of 1.
				int x = event.x + event.width + IMAGE_MARGIN;
				int rowHeight = viewer.getTree().getItemHeight();
				int y = event.y + (rowHeight - image.getBounds().height) / 2;
				event.gc.drawImage(image, x, y);
			}
		});

		viewer.setContentProvider(getContentProvider());
		viewer.setLabelProvider(getLabelProvider());
		viewer.setComparator(getComparator());

		// Change the way the selection is drawn.
		viewer.getTree().addListener(SWT.EraseItem, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Clearing HOT stops the hover highlight. The fill covers the whole client width
				// so a selected row is coloured across every column. The GC colours are restored
				// afterwards for the later drawing steps.
				event.detail &= ~SWT.HOT;
				final GC gc = event.gc;
				Color fillColor = null;
				if ((event.detail & SWT.SELECTED) != 0)
					fillColor = ColorsPalette.DEVICE_SELECTED.getColor();
				else if ((event.detail & SWT.BACKGROUND) != 0)
					fillColor = gc.getBackground();
				else
					return;
				int clientWidth = ((Tree) event.widget).getClientArea().width;
				Color oldForeground = gc.getForeground();
				Color oldBackground = gc.getBackground();
				gc.setBackground(fillColor);
				gc.fillRectangle(0, event.y, clientWidth, event.height);
				gc.setForeground(oldForeground);
				gc.setBackground(oldBackground);
				event.detail &= ~SWT.SELECTED;
			}
		});

		// The initial selection is applied before the listener below is added, so it does not call
		// network.initializeSelection().
		getTreeViewer().setSelection(new StructuredSelection(network.getSelectedNodes()));

		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				if (!(event.getSelection() instanceof IStructuredSelection))
					return;
				List<Node> nodeList = new ArrayList<Node>(0);
				for (Object object : ((IStructuredSelection) event.getSelection()).toList())
					if (object instanceof Node)
						nodeList.add((Node) object);

				// The selection has changed.
				network.initializeSelection();
				// The second argument is true only when exactly one node is selected.
				for (int i = 0; i < nodeList.size(); i++)
					nodeList.get(i).setSelected(true, nodeList.size() == 1);

				// Update the nodes based on the new selection status.
				Network input = (Network) viewer.getInput();
				// Every node of the input is refreshed, not just the selected ones, so rows that
				// lost the selection are redrawn too.
				for (Node node : (List<Node>) (List<?>) input.getNodeList())
					viewer.update(node, null);
			}

		});

		viewer.getTree().addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event event) {
				headerMenu.dispose();
			}
		});
	}

	/**
	 * Adds editing support to the given {@code TreeViewerColumn}.
	 *
	 * @param column     The column to add editing support.
	 * @param cellEditor The cell editor to associate with the column.
	 * @param canEdit    Whether the column can be edited.
	 * @param columnIndex The index of the column to add editing support in the
	 *                    tree.
	 */
	private void addEditingSupport(TreeViewerColumn column, CellEditor cellEditor, boolean canEdit,
			int columnIndex) {

		column.setEditingSupport(new EditingSupport(viewer) {
			/**
			 * {@inheritDoc}
			 */
			@Override
			protected boolean canEdit(Object element) {
				// Every call site passes true, so every column is editable.
				return canEdit;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			protected CellEditor getCellEditor(Object element) {
				return cellEditor;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			protected Object getValue(Object element) {
				// The connections editor receives the element itself. Other columns receive the
				// label text.
				if (columnIndex == getColumnNames().length - 1)
					return element;
				return getLabelProvider().getColumnText(element, columnIndex);
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			protected void setValue(Object element, Object value) {
				// The value is never stored. Only the row is refreshed, so edits leave the model
				// unchanged.
				viewer.update(element, null);
			}
		});
	}

	/**
	 * Creates a {@code MenuItem} to show or hide the column represented by the
	 * given {@code TreeColumn}.
	 *
	 * @param menu   The {@code Menu} where the {@code MenuItem} is added.
	 * @param column The {@code TreeColumn} where the {@code MenuItem} will
	 *               represent show or hide.
	 * @param index  The position of the menu item inside the menu
	 *               {@code Menu}.
	 */
	private void createMenuItem(Menu menu, final TreeColumn column, final int index) {
		final MenuItem columnMenuItem = new MenuItem(menu, SWT.CHECK);
		columnMenuItem.setText(column.getText());
		// The resizable flag also serves as the column's visible state: a hidden column has width
		// 0 and cannot be resized.
		columnMenuItem.setSelection(column.getResizable());
		columnMenuItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (columnMenuItem.getSelection()) {
					// Restores the width saved when the column was hidden. If nothing was saved,
					// or the saved width is 0, the subclass default is used instead.
					int width = getColumnWidths()[index];
					Object oldWidth = column.getData("oldWidth");
					if (oldWidth != null)
						width = (Integer) oldWidth;
					if (width == 0)
						width = getColumnWidths()[index];
					column.setWidth(width);
					column.setResizable(true);
				} else {
					// Saves the current width so that showing the column again restores it.
					column.setData("oldWidth", new Integer(column.getWidth()));
					column.setWidth(0);
					column.setResizable(false);
				}
			}
		});
	}

	/**
	 * Retrieves the current column order of the table layout.
	 *
	 * @return The current column order of the table layout, {@code null} if
	 * there is no tree viewer.
	 *
	 * @see #setColumnOrder(int[])
	 */
	int[] getColumnOrder() {
		if (viewer == null)
			return null;

		return viewer.getTree().getColumnOrder();

	}

	/**
	 * Retrieves the current column widths of the table layout.
	 *
	 * @return The current column widths of the table layout, {@code null} if
	 * there is no tree viewer.
	 *
	 * @see #setCurrentColumnWidths(int[])
	 */
	int[] getCurrentColumnWidths() {
		if (viewer == null)
			return null;

		int[] result = new int[viewer.getTree().getColumnCount()];
		for (int i = 0; i < result.length; i++)
			result[i] = viewer.getTree().getColumn(i).getWidth();

		return result;
	}

	/**
	 * Retrieves the current column resizable booleans of the table layout.
	 *
	 * @return The current column resizable booleans of the table layout,
	 * {@code null} if there is no tree viewer.
	 *
	 * @see #setCurrentColumnResizable(boolean[])
	 */
	boolean[] getCurrentColumnResizable() {
		if (viewer == null)
			return null;

		boolean[] result = new boolean[viewer.getTree().getColumnCount()];
		for (int i = 0; i < result.length; i++)
			result[i] = viewer.getTree().getColumn(i).getResizable();

		return result;
	}

	/**
	 * Retrieves the name of the column used to sort the table layout.
	 *
	 * @return The name of the column used to sort the table layout.
	 *
	 * @see #setSortData(String, int)
	 */
	String getSortColumn() {
		// Reports the header text of the sorted column, which setSortData() uses to find it again.
		if (viewerComparator == null || viewerComparator.getSelectedColumn() == null)
			return null;

		return viewerComparator.getSelectedColumn().getText();
	}

	/**
	 * Retrieves the direction of the table layout, with the column returned by
	 * {@link #getSortColumn()}.
	 *
	 * @return The direction of the table layout, with the column returned by
	 * {@link #getSortColumn()}.
	 *
	 * @see #setSortData(String, int)
	 */
	int getSortDirection() {
		// Returns -2 when there is no comparator, a value outside the 1 and -1 that setSortData()
		// accepts.
		if (viewerComparator == null)
			return -2;

		return viewerComparator.getDirection();
	}

	/**
	 * Sets the current column order on the table layout.
	 *
	 * @param order The new column order to set.
	 *
	 * @see #getColumnOrder()
	 */
	void setColumnOrder(int[] order) {
		// An order whose length differs from the column count is ignored, since SWT rejects it.
		if (viewer == null || order == null || order.length != viewer.getTree().getColumnCount())
			return;

		viewer.getTree().setColumnOrder(order);

	}

	/**
	 * Sets the current column widths on the table layout.
	 *
	 * @param widths The new column widths to set.
	 *
	 * @see #getCurrentColumnWidths()
	 */
	void setCurrentColumnWidths(int[] widths) {
		if (viewer == null || widths == null)
			return;

		// Applies only up to the shorter of the two lengths. Extra widths or columns are left
		// alone.
		for (int i = 0; i < viewer.getTree().getColumnCount() && widths.length > i; i++)
			viewer.getTree().getColumn(i).setWidth(widths[i]);

	}

	/**
	 * Sets the current column resizable booleans on the table layout.
	 *
	 * @param resizable The new column resizable booleans to set.
	 *
	 * @see #getCurrentColumnResizable()
	 */
	void setCurrentColumnResizable(boolean[] resizable) {
		if (viewer == null || resizable == null)
			return;

		for (int i = 0; i < viewer.getTree().getColumnCount() && resizable.length > i; i++) {
			viewer.getTree().getColumn(i).setResizable(resizable[i]);
			// Menu items follow column creation order, not display order, so index i matches
			// column i.
			if (headerMenu != null)
				headerMenu.getItem(i).setSelection(resizable[i]);
		}
	}

	/**
	 * Sets the column sorting data on the table layout, specifying the name of
	 * the column to use to sort the nodes and the direction of the sorting.
	 * <br>
	 * <br>The direction must be one of the following: 1 or -1.
	 *
	 * @param column    The column name to use to sort the nodes in the table.
	 * @param direction The direction of the sorting. It must be one of
	 *                  the following: {@code 1} or {@code -1}.
	 *
	 * @see #getSortColumn()
	 * @see #getSortDirection()
	 */
	void setSortData(String column, int direction) {
		if (viewer == null || column == null || viewerComparator == null)
			return;
		// Only 1 and -1 are accepted. Any other direction leaves the sorting unchanged.
		if (direction < -1 || direction > 1 || direction == 0)
			return;

		// Columns are matched by header text and the first match wins. If no column matches, the
		// sorting is unchanged.
		for (TreeColumn tc : viewer.getTree().getColumns())
			if (tc.getText().equals(column)) {
				viewerComparator.setColumn(tc, direction);
				break;
			}
	}

	/**
	 * Returns the tree viewer associated to this {@code AbstractTreeComposite}.
	 *
	 * @return the associated tree viewer.
	 */
	public TreeViewer getTreeViewer() {
		return viewer;
	}

	/**
	 * Creates a {@link NetworkTableContentProvider} to use it as a content
	 * provider in the tree viewer.
	 *
	 * @return A new instance of {@link NetworkTableContentProvider} to use it in
	 *         the tree viewer.
	 */
	protected NetworkTableContentProvider getContentProvider() {
		if (contentProvider == null)
			contentProvider = new NetworkTableContentProvider();
		return contentProvider;
	}

	/**
	 * Creates a {@link NetworkTableLabelProvider} to use it as a label provider
	 * in the tree viewer.
	 *
	 * @return A new instance of {@link NetworkTableLabelProvider} to use it as a
	 *         label provider in the tree viewer.
	 */
	protected NetworkTableLabelProvider getLabelProvider() {
		if (labelProvider == null)
			labelProvider = new NetworkTableLabelProvider(viewer);
		return labelProvider;
	}

	/**
	 * Creates a {@link ColumnSorter} to use it with the tree viewer.
	 *
	 * @return A new instance of {@link ColumnSorter} to use it with the tree
	 *         viewer.
	 */
	protected ViewerComparator getComparator() {
		// Created lazily so that the field and the comparator set on the viewer are the same
		// instance.
		if (viewerComparator == null)
			viewerComparator = new ColumnSorter(getTreeViewer());
		return viewerComparator;
	}

	/**
	 * Returns the index of the connections column.
	 *
	 * @return The index of the connections column.
	 */
	protected abstract int getConnectionsColumnIndex();

	/**
	 * Returns an array that contains the names of the columns.
	 *
	 * @return An array that contains the names of the columns.
	 */
	protected abstract String[] getColumnNames();

	/**
	 * Returns an array that contains the alignments for all columns: 
	 * {@code SWT.RIGHT}, {@code SWT.LEFT}, {@code SWT.CENTER}
	 *
	 * @return An array that contains the alignments for all columns.
	 */
	protected abstract int[] getColumnAlignments();

	/**
	 * Returns an array that contains the weights of the columns.
	 *
	 * @return An array that contains the weights of the columns.
	 */
	protected abstract int[] getColumnWeights();

	/**
	 * Returns an array that contains the widths of the columns.
	 *
	 * @return An array that contains the widths of the columns.
	 */
	protected abstract int[] getColumnWidths();

	/**
	 * Returns an array that contains the resizable property of the columns.
	 *
	 * @return An array that contains the resizable property of the columns.
	 */
	protected abstract boolean[] getColumnResizable();
}
