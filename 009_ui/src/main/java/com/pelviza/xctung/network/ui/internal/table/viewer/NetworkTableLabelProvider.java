package com.pelviza.xctung.network.ui.internal.table.viewer;

import com.pelviza.xctung.network.core.model.Node;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * A label provider for the table that show a XBee network.
 * 
 */
public class NetworkTableLabelProvider implements ILabelProvider, ITableLabelProvider,
ITableColorProvider, ITableFontProvider {

	protected TreeViewer viewer;

	/**
	 * Creates a new TableLabelProvider, initialized with the
	 * given viewer.
	 * @param viewer The TreeViewer
	 */
	public NetworkTableLabelProvider(TreeViewer viewer) {

		this.viewer = viewer;
	}

	@Override
	public Image getColumnImage(Object element, int columnIndex) {

		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {

		// Non-Node elements get null text, which ColumnSorter compares as empty text.
		if (element == null || !(element instanceof Node))
			return null;

		switch (columnIndex){
		case 0: return ((Node) element).getAddress();
		case 1: return ((Node) element).getNodeId();
		// The scan counter is rendered as decimal text so a numeric column sort can parse it.
		case 2: return ((Node) element).getScanCounter() + "";
		case 3: return "Show connections";
		default: return null;
		}
	}

	@Override
	public void addListener(ILabelProviderListener listener) {

		// Do nothing here.
	}

	@Override
	public void dispose() {

		// Do nothing here.
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {

		// Do nothing here.
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {

		// Do nothing here.
	}

	@Override
	public Image getImage(Object element) {

		// Do nothing here.
		return null;
	}

	@Override
	public String getText(Object element) {

		// Do nothing here.
		return null;
	}

	@Override
	public Color getForeground(Object element, int columnIndex) {
		// The element must be a Node with a network, since it is cast without a check. Text turns
		// gray when the node missed the network's latest scan.
		if(((Node) element).getNetwork().getScanCounter() != ((Node) element).getScanCounter())
			return ColorsPalette.COLOR_GRAY_CORPORATIVE.getColor();
		return null;
	}

	@Override
	public Color getBackground(Object element, int columnIndex) {

		if(!(element instanceof Node))
			return null;

		// The checks are in priority order (found, selected, unreachable, local), and the first
		// match decides the color.
		if (((Node) element).isFound())
			return ColorsPalette.DEVICE_HIGHLIGHT.getColor();

		if (((Node) element).isSelected())
			return ColorsPalette.DEVICE_SELECTED.getColor();

		if (!((Node) element).isReachable())
			return ColorsPalette.COLOR_LIGHT_RED.getColor();

		if(((Node)element).isLocalNode())
			return ColorsPalette.COLOR_GREEN_CORPORATIVE.getColor();

		return null;
	}

	@Override
	public Font getFont(Object element, int columnIndex) {

		// The connections column is always italic. This check runs before the Node cast, so that
		// column needs no Node.
		if (columnIndex == getConnectionsColumnIndex())
			return FontsPalette.FONT_STANDARD_ITALIC.getFont();

		// First we check if we are in new scan and we have not got this node
		if(((Node) element).getNetwork().getScanCounter() != ((Node) element).getScanCounter())
			return FontsPalette.FONT_STANDARD_ITALIC.getFont();

		return FontsPalette.FONT_STANDARD.getFont();
	}

	/**
	 * Returns the left-most column index where the connections list has to be 
	 * displayed.
	 * 
	 * @return The left-most column index where the connections list has to be 
	 * displayed.
	 */
	protected int getConnectionsColumnIndex() {
		
		// This must stay equal to the index returning "Show connections" in getColumnText (3).
		return 3;
	}
}
