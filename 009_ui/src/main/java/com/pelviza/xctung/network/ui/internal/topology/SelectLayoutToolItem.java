package com.pelviza.xctung.network.ui.internal.topology;

import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.network.ui.internal.topology.viewer.TopologyGraphViewer;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.customization.ApplicationCustomization;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.zest.layouts.LayoutAlgorithm;
import org.eclipse.zest.layouts.LayoutStyles;
import org.eclipse.zest.layouts.algorithms.CompositeLayoutAlgorithm;
import org.eclipse.zest.layouts.algorithms.DirectedGraphLayoutAlgorithm;
import org.eclipse.zest.layouts.algorithms.GridLayoutAlgorithm;
import org.eclipse.zest.layouts.algorithms.HorizontalShift;
import org.eclipse.zest.layouts.algorithms.HorizontalTreeLayoutAlgorithm;
import org.eclipse.zest.layouts.algorithms.RadialLayoutAlgorithm;
import org.eclipse.zest.layouts.algorithms.SpringLayoutAlgorithm;
import org.eclipse.zest.layouts.algorithms.TreeLayoutAlgorithm;

/**
 * Network topology layout selection toolbar item.
 * It will allow the user to choose the layout used to represent the topology graph.
 */
public class SelectLayoutToolItem implements ApplicationCustomization {

	// Constants.
	private static final String COMPOSITE_LAYOUT_NAME = "Composite";
	private static final String VERTICAL_TREE_LAYOUT_NAME = "Vertical tree";
	private static final String HORIZONTAL_TREE_LAYOUT_NAME = "Horizontal tree";
	private static final String RADIAL_LAYOUT_NAME = "Radial";
	private static final String GRID_LAYOUT_NAME = "Grid";
	private static final String SPRING_LAYOUT_NAME = "Spring";

	private static final String TEXT_LAYOUT = "Layout";

	private static final String TOOLTIP_SET_LAYOUT = "Set layout [%s]";

	/**
	 * Enumerates the different types of available layouts.
	 */
	private enum LayoutAlg {

		/**
		 * Each constant builds its algorithm once, when the enum is initialized, so every
		 * SelectLayoutToolItem shares the same algorithm objects. The small-toolbar preference is
		 * also read only then, and changing it later does not switch between the TOOL_32 and
		 * TOOL_48 images.
		 */
		COMPOSITE(COMPOSITE_LAYOUT_NAME, 
				new CompositeLayoutAlgorithm(LayoutStyles.NO_LAYOUT_NODE_RESIZING, new LayoutAlgorithm[] { 
						new DirectedGraphLayoutAlgorithm(LayoutStyles.NO_LAYOUT_NODE_RESIZING), 
						new HorizontalShift(LayoutStyles.NO_LAYOUT_NODE_RESIZING) }), 
				ImagesPalette.TOOL_24_LAYOUT_COMPOSITE, 
				UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference()
						? ImagesPalette.TOOL_32_LAYOUT_COMPOSITE 
						: ImagesPalette.TOOL_48_LAYOUT_COMPOSITE), 
		/**
		 * SPRING is the only layout that also passes ENFORCE_BOUNDS.
		 */
		SPRING(SPRING_LAYOUT_NAME, new CustomSpringLayoutAlgorithm(LayoutStyles.NO_LAYOUT_NODE_RESIZING | LayoutStyles.ENFORCE_BOUNDS), 
				ImagesPalette.TOOL_24_LAYOUT_SPREAD, 
				UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference()
						? ImagesPalette.TOOL_32_LAYOUT_SPREAD
						: ImagesPalette.TOOL_48_LAYOUT_SPREAD),
		VERTICAL_TREE(VERTICAL_TREE_LAYOUT_NAME, new TreeLayoutAlgorithm(LayoutStyles.NO_LAYOUT_NODE_RESIZING), 
				ImagesPalette.TOOL_24_LAYOUT_VTREE, 
				UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference()
						? ImagesPalette.TOOL_32_LAYOUT_VTREE
						: ImagesPalette.TOOL_48_LAYOUT_VTREE),
		HORIZONTAL_TREE(HORIZONTAL_TREE_LAYOUT_NAME, new HorizontalTreeLayoutAlgorithm(LayoutStyles.NO_LAYOUT_NODE_RESIZING), 
				ImagesPalette.TOOL_24_LAYOUT_HTREE, 
				UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference()
						? ImagesPalette.TOOL_32_LAYOUT_HTREE
						: ImagesPalette.TOOL_48_LAYOUT_HTREE),
		GRID(GRID_LAYOUT_NAME, new GridLayoutAlgorithm(LayoutStyles.NO_LAYOUT_NODE_RESIZING), 
				ImagesPalette.TOOL_24_LAYOUT_GRID, 
				UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference()
						? ImagesPalette.TOOL_32_LAYOUT_GRID
						: ImagesPalette.TOOL_48_LAYOUT_GRID),
		RADIAL(RADIAL_LAYOUT_NAME, new RadialLayoutAlgorithm(LayoutStyles.NO_LAYOUT_NODE_RESIZING), 
				ImagesPalette.TOOL_24_LAYOUT_RADIAL, 
				UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference()
						? ImagesPalette.TOOL_32_LAYOUT_RADIAL
						: ImagesPalette.TOOL_48_LAYOUT_RADIAL);

		// Variables.
		private String name;
		private LayoutAlgorithm algorithm;

		private ImagesPalette imagePalette;
		private ImagesPalette bigImagePalette;

		/**
		 * Layout algorithm enum constructor.
		 *
		 * @param name The name of the layout.
		 * @param algorithm The layout algorithm.
		 * @param imagePalette The small image of the layout.
		 * @param bigImagePalette The big image of the layout.
		 */
		private LayoutAlg(String name, LayoutAlgorithm algorithm, ImagesPalette imagePalette, ImagesPalette bigImagePalette) {
			this.name = name;
			this.algorithm = algorithm;
			this.imagePalette = imagePalette;
			this.bigImagePalette = bigImagePalette;
		}

		/**
		 * Returns the name of the layout.
		 * 
		 * @return The name of the layout.
		 */
		String getName() {
			return name;
		}

		/**
		 * Returns the layout algorithm.
		 * 
		 * @return The layout algorithm.
		 */
		LayoutAlgorithm getAlgorithm(){
			return algorithm;
		}

		/**
		 * Returns the small image of the layout.
		 * 
		 * @return The small image of the layout.
		 */
		Image getImage() {
			return imagePalette.getImage();
		}

		/**
		 * Returns the big image of the layout.
		 * 
		 * @return The big image of the layout.
		 */
		Image getBigImage() {
			return bigImagePalette.getImage();
		}
	}

	// Variables.
	private TopologyGraphViewer viewer;

	private ToolItem mainItem;

	private Menu layoutMenu;
	private ArrayList<MenuItem> layoutItems;

	private LayoutAlg selectedLayout;

	/**
	 * Fallback for a null or unlisted protocol. The constructor reads this initial value through
	 * getDefaultLayout before overwriting the field.
	 */
	private LayoutAlg defaultLayout = LayoutAlg.VERTICAL_TREE;

	/**
	 * Select layout toolbar item constructor.
	 * 
	 * @param parent The toolbar parent.
	 * @param viewer The graph viewer.
	 * @param protocol To choose the default layout depending on the XBee protocol.
	 */
	public SelectLayoutToolItem(ToolBar parent, TopologyGraphViewer viewer, XBeeProtocol protocol) {
		this.viewer = viewer;

		defaultLayout = getDefaultLayout(protocol);

		// Order matters here. createMenuItems builds the menu on the shell of mainItem's parent
		// and applies the default layout, which sets mainItem's tooltip and image, so the tool
		// item must exist first.
		createSelectLayoutItem(parent);
		createMenuItems();
	}

	/**
	 * Returns the selected layout algorithm.
	 * 
	 * @return The selected layout algorithm.
	 */
	public String getSelectedLayout() {
		// Returns the enum constant name, for example "VERTICAL_TREE", not the display name
		// "Vertical tree". This is the form setSelectedLayout accepts.
		return selectedLayout != null ? selectedLayout.toString() : defaultLayout.toString();
	}

	/**
	 * Sets the layout given layout.
	 * 
	 * @param layout The name of the layout.
	 */
	public void setSelectedLayout(String layout) {
		// valueOf accepts only constant names such as those returned by getSelectedLayout. Any
		// other string throws IllegalArgumentException, and null throws NullPointerException.
		LayoutAlg lay = LayoutAlg.valueOf(layout);
		if (lay == null)
			return;

		applyLayout(lay);
	}

	/**
	 * Returns the default layout depending on the XBee protocol.
	 * 
	 * @param protocol The selected XBee protocol.
	 * 
	 * @return The default layout depending on the XBee protocol.
	 * 
	 * @see XBeeProtocol
	 */
	private LayoutAlg getDefaultLayout(XBeeProtocol protocol) {
		if (protocol == null)
			return defaultLayout;
		switch (protocol) {
		case ZIGBEE:
		case DIGI_MESH:
		case XTEND_DM:
		case XLR_DM:
		case SX:
			return LayoutAlg.GRID;
		case RAW_802_15_4:
		case DIGI_POINT:
		case ZNET:
		case XLR:
		case XLR_MODULE:
			return LayoutAlg.RADIAL;
		default:
			return defaultLayout;
		}
	}

	/**
	 * Creates the layout selection item for the given toolbar.
	 * 
	 * @param parent The toolbar parent.
	 */
	private void createSelectLayoutItem(final ToolBar parent) {
		mainItem = new ToolItem(parent, SWT.DROP_DOWN | SWT.DOWN | SWT.CENTER);
		if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
			mainItem.setText(TEXT_LAYOUT);
		mainItem.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				// ARROW means the drop-down arrow was clicked. The event position is mapped from
				// toolbar coordinates to display coordinates so the menu opens under the item.
				if (event.detail == SWT.ARROW) {
					layoutMenu.setLocation(XctungPlugin.getStandardDisplay().map(mainItem.getParent(), null, event.x, event.y));
					layoutMenu.setVisible(true);
				} else {
					// A click on the item body reruns the current layout on the graph.
					// selectedLayout is set by then, because construction always applies the
					// default layout.
					applyLayout(selectedLayout);
				}
			}
		});
	}

	/**
	 * Creates the menu items for the different available layouts.
	 */
	private void createMenuItems() {
		layoutMenu = new Menu(mainItem.getParent().getShell(), SWT.POP_UP);

		layoutItems = new ArrayList<MenuItem>();
		for (int i = 0; i < LayoutAlg.values().length; i++) {
			// Radio items: SWT keeps only one selected within the menu.
			MenuItem item = new MenuItem(layoutMenu, SWT.RADIO);
			item.setImage(LayoutAlg.values()[i].getImage());
			item.setText(LayoutAlg.values()[i].getName());
			item.setData(LayoutAlg.values()[i]);
			item.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent event) {
					applyLayout((LayoutAlg)event.widget.getData());
				}
			});

			// Only the default item is checked. Applying it here sets the initial tooltip, toolbar
			// image and graph layout.
			if (LayoutAlg.values()[i] == defaultLayout) {
				item.setSelection(true);
				applyLayout(defaultLayout);
			}

			layoutItems.add(item);
		}
	}

	/**
	 * Applies the given layout over the graph.
	 * 
	 * @param alg The layout algorithm.
	 */
	private void applyLayout(LayoutAlg alg) {
		selectedLayout = alg;

		// For GRID the tooltip reads "Set layout [Grid]".
		mainItem.setToolTipText(String.format(TOOLTIP_SET_LAYOUT, selectedLayout.getName()));
		mainItem.setImage(selectedLayout.getBigImage());

		// Without a viewer, only the toolbar item and the recorded selection change.
		if (viewer == null)
			return;
		viewer.setLayoutAlgorithm(alg.getAlgorithm(), true);
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.uicomponents.customization.ApplicationCustomization#dispose()
	 */
	public void dispose() {
		if (layoutItems != null) {
			for (MenuItem item:layoutItems) {
				if (item != null)
					item.dispose();
			}
		}

		if (layoutMenu != null)
			layoutMenu.dispose();

		if (mainItem != null)
			mainItem.dispose();
	}

	/**
	 * Custom spring layout algorithm implementation that sets the required weights.
	 */
	private static class CustomSpringLayoutAlgorithm extends SpringLayoutAlgorithm {

		/**
		 * Default constructor.
		 * 
		 * @param style The layout algorithm style.
		 * 
		 * @see LayoutStyles
		 */
		CustomSpringLayoutAlgorithm(int style) {
			super(style);
			// All four spring parameters are fixed at 1.0 for every use of this layout.
			setSpringMove(1.0);
			setSpringStrain(1.0);
			setSpringGravitation(1.0);
			setSpringLength(1.0);
		}
	}
}
