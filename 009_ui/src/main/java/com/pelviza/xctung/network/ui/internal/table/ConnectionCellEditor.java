package com.pelviza.xctung.network.ui.internal.table;

import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.network.core.model.Connection;
import com.pelviza.xctung.network.core.model.Node;
import com.pelviza.xctung.network.ui.NetworkPluginUI;
import com.pelviza.xctung.network.ui.utils.NetworkGraphicsManager;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;

import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Editor for a node's connections cell: it shows no inline widget, only a borderless pop-up table
 * listing the node's descendant connections and then its ancestor connections.
 */
public class ConnectionCellEditor extends CellEditor {

	// CONSTANTS.
	/* Maximum number of items displayed without scrolling. */
	private static final int VISIBLE_ITEMS = 10;
	/* Percentage of the available width used by the table. */
	private static final int TABLE_WIDTH_PERCENTAGE = 100;

	/* Names of the columns when no specific XBee API protocol associated. */
	private static final String[] DEFAULT_COLUMN_NAMES = {
			"", //$NON-NLS-1$
			"Role", //$NON-NLS-1$
			"NI", //$NON-NLS-1$
			"MAC", //$NON-NLS-1$
			"Status" //$NON-NLS-1$
	};

	/* Names of the columns when DigiMesh, XTend DM, XLR DM or SX XBee API protocol. */
	private static final String[] DIGIMESH_COLUMN_NAMES = {
			"", //$NON-NLS-1$
			"Role", //$NON-NLS-1$
			"NI", //$NON-NLS-1$
			"MAC", //$NON-NLS-1$
			"RSSI (dBm)", //$NON-NLS-1$
			"Status" //$NON-NLS-1$
	};

	/* Names of the columns when ZigBee XBee API protocol. */
	private static final String[] ZIGBEE_COLUMN_NAMES = {
			"", //$NON-NLS-1$
			"Role", //$NON-NLS-1$
			"Net Addr", //$NON-NLS-1$
			"MAC", //$NON-NLS-1$
			"LQI", //$NON-NLS-1$
			"Status" //$NON-NLS-1$
	};

	// VARIABLES.
	/* Object controls the selection of the editor. */
	private Composite editor;

	/* Contains the connections table. */
	private Shell popup;
	/* Table with all the connections of the selected node. */
	private Table table;

	private Object value = null;

	private FocusListener focusListener;

	// CONSTRUCTORS.

	/**
	 * Constructor.
	 *
	 * @param parent The parent composite.
	 */
	public ConnectionCellEditor(Composite parent) {
		super(parent);
	}

	// METHODS.

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.CellEditor#createControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createControl(Composite parent) {
		Font font = parent.getFont();
		Color bg = parent.getBackground();

		// This composite draws nothing itself; its size and screen position are used later to size
		// and place the pop-up.
		editor = new Composite(parent, getStyle());
		editor.setFont(font);
		editor.setBackground(bg);

		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		editor.setLayout(layout);

		// Each time the editor gains focus, a new pop-up Shell and Table are built, so closePopup
		// must dispose the previous ones.
		editor.addFocusListener(getFocusListener());

		// No validator is used, so the value is always reported as valid.
		setValueValid(true);

		return editor;
	}

	/**
	 * Returns the focus listener used for this cell editor. This method will
	 * check whether the focus listener was already initialized and repeatedly
	 * calling this method will always return the same focus listener instance.
	 *
	 * @return The focus listener to be used for this cell editor.
	 */
	private FocusListener getFocusListener() {
		if (focusListener == null) {
			focusListener = new FocusListener() {
				@Override
				public void focusLost(FocusEvent e) {
					// Do nothing.
				}
				@Override
				public void focusGained(FocusEvent e) {
					createConnectionsTable(editor);
				}
			};
		}
		return focusListener;
	}

	/**
	 * Creates and shows the pop up with the connections table of the current
	 * node, placed next to the given control.
	 *
	 * @param control The control whose shell is the parent of the pop up.
	 *
	 * @return An empty string.
	 */
	protected Object createConnectionsTable(Control control) {

		// Create pop up shell with focus listeners to handle user actions.
		popup = new Shell(control.getShell(), SWT.NO_TRIM | SWT.ON_TOP);

		// Create the table with the connections information depending on the node protocol.
		table = new Table(popup, SWT.FULL_SELECTION);
		table.setFont(FontsPalette.FONT_9_MONO.getFont());

		Listener tableListener = new Listener() {
			@Override
			public void handleEvent(final Event event) {
				switch (event.type) {
				// MacOS specific events.
				case SWT.MouseDown:
					// This listener is also registered as a display-wide MouseDown filter, so it
					// sees every click; only macOS uses it, and clicks on the pop-up or table
					// themselves keep it open.
					if(!XctungPlugin.isMACOS()) return;
					if (event.widget.equals(popup) || event.widget.equals(table)) return;
					closePopup();
					// The filter is also removed whenever the pop-up is disposed.
					NetworkPluginUI.getStandardDisplay().removeFilter(SWT.MouseDown, this);
					break;
				// Remove the display-wide filter when the pop up is disposed.
				case SWT.Dispose:
					NetworkPluginUI.getStandardDisplay().removeFilter(SWT.MouseDown, this);
					break;
				// Non MacOS: close the pop up when the table loses the focus.
				case SWT.FocusOut:
					// Outside macOS, the pop-up closes as soon as the table loses focus.
					if (!XctungPlugin.isMACOS() && event.widget.equals(table))
						closePopup();
					break;
				// Hide the pop up when help is requested on it.
				case SWT.Help:
					if (event.widget.equals(popup) && popup.isVisible())
						popup.setVisible(false);
					break;
				case SWT.Paint:
					if (!event.widget.equals(popup)) return;
					Rectangle area = table.getBounds();

					// Draw a border for the pop up.
					event.gc.setForeground(ColorsPalette.DEVICE_SELECTED.getColor());
					// The table sits at (1,1) and the pop-up is two pixels larger than it, so this
					// rectangle fills that one-pixel margin. For a 200x150 table the pop-up is
					// 202x152 and the rectangle spans 0..201 by 0..151.
					event.gc.drawRectangle(0, 0, area.width + 1, area.height + 1);
					break;
				}
			}
		};

		int[] popupEvents = new int[]{
				SWT.Paint,
				SWT.Help,
				SWT.Dispose};
		for (int i = 0; i < popupEvents.length; i++) {
			popup.addListener(popupEvents[i], tableListener);
		}

		table.addListener(SWT.FocusOut, tableListener);

		NetworkPluginUI.getStandardDisplay().addFilter(SWT.MouseDown, tableListener);

		// Create the table columns.
		createTableColumns();

		// Draw pop up in a suitable position, size, etc.
		createPopup();

		// Callers here ignore this return value.
		return ""; //$NON-NLS-1$
	}

	private void createTableColumns() {
		table.setLinesVisible(false);
		table.setHeaderVisible(true);

		// Create the table column depending on the node protocol.
		Node node = (Node)value;
		// If the value is not a Node, no columns or rows are created; createPopup then adds a
		// placeholder column.
		if (value == null || !(value instanceof Node))
			return;

		String[] columnNames = getColumnNames(node.getProtocol());
		// Create the columns in the table.
		for (int i = 0; i < columnNames.length; i++) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(columnNames[i]);
			column.setResizable(true);
			column.setMoveable(true);
		}

		// Populate the table with the node connections information. Take descendents and ancestors.
		int index = 1;
		// First, the descendents.
		List<Connection> connections = node.getConnectionsList();
		int scanCounter = node.getNetwork().getScanCounter();
		// Row numbers continue from descendants into ancestors: with 3 descendants, the first
		// ancestor is numbered 4.
		for (Connection connection : connections) {
			TableItem item = new TableItem(table, SWT.NONE);
			// Rows are greyed when the node missed the latest network scan or the link was not
			// seen in the current scan.
			if (scanCounter != node.getScanCounter() || !connection.discoveredInCurrentScan())
				item.setForeground(ColorsPalette.COLOR_GRAY_CORPORATIVE.getColor());

			switch (node.getProtocol()) {
			case ZIGBEE:
			case DIGI_MESH:
			case XTEND_DM:
			case XLR_DM:
			case SX:
				// This choice matches the headers: ZigBee shows the 16-bit address under "Net
				// Addr", while the DigiMesh family shows the node identifier under "NI".
				boolean useNodeId = node.getProtocol() == XBeeProtocol.DIGI_MESH ||
				node.getProtocol() == XBeeProtocol.XTEND_DM
				|| node.getProtocol() == XBeeProtocol.XLR_DM
				|| node.getProtocol() == XBeeProtocol.SX;
				item.setText(new String[]{
						new StringBuilder().append(index).toString(),
						connection.getDestination().getDeviceRole().getName(),
						new StringBuilder("[").append(useNodeId ? connection.getDestination().getNodeId() : connection.getDestination().get16bitAddress()).append("]").toString(), //$NON-NLS-1$ //$NON-NLS-2$
						connection.getDestination().getAddress(),
						connection.getLQISourceDestination(),
						connection.getStatusSourceDestination().getName()
				});
				// Only column 0 (the index) and column 4 (LQI or RSSI) are coloured by link
				// quality.
				Color color = NetworkGraphicsManager.getColorForQuality(node.getProtocol(), connection.getLQISourceDestinationValue());
				item.setForeground(0, color);
				item.setForeground(4, color);
				break;
			default:
				item.setText(new String[]{
						new StringBuilder().append(index).toString(),
						connection.getDestination().getDeviceRole().getName(),
						new StringBuilder("[").append(connection.getDestination().getNodeId()).append("]").toString(), //$NON-NLS-1$ //$NON-NLS-2$
						connection.getDestination().getAddress(),
						connection.getStatusSourceDestination().getName()
				});
				break;
			}
			index++;
		}
		// Add also reversed connections (ancestors).
		connections = node.getConnectedTo();
		// Ancestor rows read source-side fields and the destination-to-source quality and status,
		// the reverse of the descendant rows.
		for (Connection connection : connections) {
			TableItem item = new TableItem(table, SWT.NONE);
			// Stale ancestor rows use a darker grey than stale descendant rows.
			if (scanCounter != node.getScanCounter() || !connection.discoveredInCurrentScan())
				item.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());

			switch (node.getProtocol()) {
			case ZIGBEE:
			case DIGI_MESH:
			case XTEND_DM:
			case XLR_DM:
			case SX:
				boolean useNodeId = node.getProtocol() == XBeeProtocol.DIGI_MESH
				|| node.getProtocol() == XBeeProtocol.XTEND_DM
				|| node.getProtocol() == XBeeProtocol.XLR_DM
				|| node.getProtocol() == XBeeProtocol.SX;
				item.setText(new String[]{
						new StringBuilder().append(index).toString(),
						connection.getSource().getDeviceRole().getName(),
						new StringBuilder("[").append(useNodeId ? connection.getSource().getNodeId() : connection.getSource().get16bitAddress()).append("]").toString(), //$NON-NLS-1$ //$NON-NLS-2$
						connection.getSource().getAddress(),
						connection.getLQIDestinationSource(),
						connection.getStatusDestinationSource().getName()
				});
				Color color = NetworkGraphicsManager.getColorForQuality(node.getProtocol(), connection.getLQIDestinationSourceValue());
				item.setForeground(0, color);
				item.setForeground(4, color);
				break;
			default:
				item.setText(new String[]{
						new StringBuilder().append(index).toString(),
						connection.getSource().getDeviceRole().getName(),
						new StringBuilder("[").append(connection.getSource().getNodeId()).append("]").toString(), //$NON-NLS-1$ //$NON-NLS-2$
						connection.getSource().getAddress(),
						connection.getStatusDestinationSource().getName()
				});
				break;
			}
			index++;
		}
	}

	/**
	 * Returns the column names depending on the provided XBee protocol.
	 *
	 * <p><b>Note:</b><br>
	 * If {@code null}, returns the default column names regardless the protocol.</p>
	 *
	 * @param protocol The XBee protocol to get the column names of.
	 *
	 * @return The column names depending on the provided XBee protocol.
	 *
	 * @see XBeeProtocol
	 * @see #DEFAULT_COLUMN_NAMES
	 * @see #DIGIMESH_COLUMN_NAMES
	 * @see #ZIGBEE_COLUMN_NAMES
	 */
	private String[] getColumnNames(XBeeProtocol protocol) {
		if (protocol == null)
			return DEFAULT_COLUMN_NAMES;
		String[] columnNames;
		switch (protocol) {
		case ZIGBEE:
			columnNames = ZIGBEE_COLUMN_NAMES;
			break;
		case DIGI_MESH:
		case XTEND_DM:
		case XLR_DM:
		case SX:
			columnNames = DIGIMESH_COLUMN_NAMES;
			break;
		case CELLULAR:
		case RAW_802_15_4:
		case DIGI_POINT:
		case XCITE:
		default:
			columnNames = DEFAULT_COLUMN_NAMES;
		}
		return columnNames;
	}

	private void createPopup() {

		// Depending on the number of elements in the table, use a fixed or dynamic height.
		Point comboSize = editor.getSize();
		int tableRowsCount = table.getItemCount();
		// An empty table is still sized for VISIBLE_ITEMS rows; otherwise it shows at most 10
		// rows. With 3 rows of 18 px the height is 54, plus 1 because the count is 10 or less.
		int visibleItems = tableRowsCount == 0 ? VISIBLE_ITEMS : Math.min(VISIBLE_ITEMS, tableRowsCount);
		int itemHeight = table.getItemHeight() * visibleItems;

		if (table.getItemCount() <= VISIBLE_ITEMS)
			itemHeight++;

		// Outside Linux, space reserved for a hidden horizontal bar is taken back off the height.
		if (visibleItems <= VISIBLE_ITEMS && table.getHorizontalBar() != null && !table.getHorizontalBar().isVisible() && !XctungPlugin.isLinux())
			itemHeight -= table.getHorizontalBar().getSize().y;

		if (table.getHeaderVisible())
			itemHeight = itemHeight + table.getHeaderHeight();

		TableColumn[] itemColumns = table.getColumns();
		int cCount = itemColumns == null ? 0 : itemColumns.length;
		// This guarantees at least one column, so the packing loop and the last-column widening
		// below always have a column to index.
		if (table.getColumnCount() == 0) {
			new TableColumn(table, SWT.NONE);
			cCount = 1;
			itemColumns = table.getColumns();
		}
		int resColumnssWidths = 0;

		// Pack columns.
		for (int i = 0; i < cCount; i++) {
			itemColumns[i].pack();
			resColumnssWidths += itemColumns[i].getWidth();
		}
		Point tableSize = table.computeSize(SWT.DEFAULT, itemHeight, false);
		// The width is at least the editor width minus the 2 border pixels. With the factor
		// 100/100 = 1.0, an editor 300 wide and a packed table 250 wide give 298.
		int tableWidth = (int)(Math.max(comboSize.x - 2, tableSize.x) * (TABLE_WIDTH_PERCENTAGE * 1.0 / 100));
		int tableHeight = tableSize.y;
		table.setBounds(1, 1, tableWidth, tableHeight);
		if (!table.getVerticalBar().getVisible()) {
			// The width is reduced by the scrollbar width only if the natural width still fills
			// the editor after that reduction.
			if (tableSize.x - table.getVerticalBar().getSize().x >=  comboSize.x - 2) {
				tableWidth -= table.getVerticalBar().getSize().x;
				table.setBounds(1, 1, tableWidth, tableHeight);
			}
		}
		autoAdjustColumnWidthsIfNeeded(itemColumns, tableWidth, resColumnssWidths);

		// The table scrolls so that any selected row is visible.
		if (table.getSelectionIndex() != -1)
			table.setTopIndex(table.getSelectionIndex());

		Display display = editor.getDisplay();
		Rectangle tableBounds = table.getBounds();
		Rectangle rect = display.map(editor.getParent(), null, editor.getBounds());
		Point comboSize2 = editor.getSize();
		Rectangle displayRect = editor.getMonitor().getClientArea();
		int width = Math.max(comboSize2.x, tableBounds.width + 2);
		int height = tableBounds.height + 2;
		int x = rect.x;
		int y = rect.y;
		// If the pop-up would run past the bottom of the monitor's client area, it opens above the
		// editor instead of below it.
		if (y + height > displayRect.y + displayRect.height)
			y = rect.y - height;
		// The pop-up is shifted left so the table's right edge meets the client area's right edge.
		if (x + width > displayRect.x + displayRect.width)
			x = displayRect.x + displayRect.width - tableBounds.width;

		popup.setBounds(x, y, width, height);
		popup.setVisible(true);
		table.setFocus();
	}

	/**
	 * Widens the last column so that the columns fill the whole table width.
	 *
	 * @param itemColumns The columns of the table.
	 * @param tableWidth The width of the table.
	 * @param resColumnssWidths The sum of the packed column widths.
	 */
	private void autoAdjustColumnWidthsIfNeeded(TableColumn[] itemColumns, int tableWidth, int resColumnssWidths) {
		int vertical = 0;
		int cCount = itemColumns == null ? 0 : itemColumns.length;
		if (table.getVerticalBar().getVisible())
			vertical = table.getVerticalBar() == null ? 0 : table.getVerticalBar().getSize().x;

		// Any leftover width goes to the last column. Example: table 298, packed sum 250, no
		// vertical bar gives 48 extra pixels. Callers must pass at least one column.
		if (tableWidth > resColumnssWidths + vertical) {
			int width = tableWidth - resColumnssWidths - vertical;

			// Modify column size only if needed.
			if (width > 0)
				itemColumns[cCount - 1].setWidth(itemColumns[cCount - 1].getWidth() + width);
		}
	}

	/**
	 * Fields are nulled so that repeated calls, and dispose, skip widgets that are already gone.
	 */
	private void closePopup() {
		if (table != null) {
			table.dispose();
			table = null;
		}
		if (popup != null) {
			popup.close();
			popup.dispose();
			popup = null;
		}

		// This ends the edit through CellEditor. fireApplyEditorValue is overridden to do nothing,
		// so no value is applied.
		focusLost();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.CellEditor#doGetValue()
	 */
	@Override
	protected Object doGetValue() {
		return value;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.CellEditor#doSetValue(java.lang.Object)
	 */
	@Override
	protected void doSetValue(Object value) {
		this.value = value;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.CellEditor#dependsOnExternalFocusListener()
	 */
	@Override
	protected boolean dependsOnExternalFocusListener() {
		// Returning false means the viewer adds no focus listener of its own; editing ends only
		// through closePopup.
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.CellEditor#doSetFocus()
	 */
	@Override
	protected void doSetFocus() {
		editor.setFocus();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.CellEditor#dispose()
	 */
	@Override
	public void dispose() {
		if (table != null)
			table.dispose();
		if (popup != null)
			popup.dispose();
		super.dispose();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.CellEditor#fireApplyEditorValue()
	 */
	@Override
	protected void fireApplyEditorValue() {
		// Does nothing.
	}
}
