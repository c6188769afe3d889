package com.pelviza.xctung.network.ui.internal.topology;

import com.pelviza.xctung.network.core.model.QualityRangeFiltersConfig;
import com.pelviza.xctung.network.ui.internal.topology.viewer.TopologyGraphViewer;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.customization.ApplicationCustomization;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Network topology quality ranges filtering toolbar item.
 * It will allow the user to choose which quality ranges of the connections to show or hide.
 */
public class QualityRangeFiltersToolItem implements ApplicationCustomization {

	// Constants.
	private static final String TOOLTIP_FILTER = "Filter links by connection quality";
	private static final String TEXT_FILTER = "Filters";

	// Variables.
	private ToolItem mainItem;

	private Menu connectionFilterMenu;
	private ArrayList<MenuItem> connectionFilterItems;

	private TopologyGraphViewer viewer;

	private QualityRangeFiltersConfig qualityRangeFiltersConfig;

	/**
	 * Quality ranges filters toolbar item constructor.
	 * 
	 * @param parent The toolbar parent.
	 * @param qualityRangeFiltersConfig The quality ranges filters configuration instance to manage quality ranges
	 *                                  filtering.
	 * @param viewer The graph viewer.
	 */
	public QualityRangeFiltersToolItem(ToolBar parent, QualityRangeFiltersConfig qualityRangeFiltersConfig
			, TopologyGraphViewer viewer) {
		this.qualityRangeFiltersConfig = qualityRangeFiltersConfig;
		this.viewer = viewer;

		createSelectLayoutItem(parent);
	}

	/**
	 * Creates the quality ranges filters selection item for the given toolbar.
	 * 
	 * @param parent The toolbar parent.
	 */
	private void createSelectLayoutItem(final ToolBar parent) {
		// A plain push item with no drop-down, so every click opens the filters dialog.
		mainItem = new ToolItem(parent, SWT.NONE);
		// The tooltip is always set, so the item stays identifiable when the toolbar text
		// preference hides its label.
		mainItem.setToolTipText(TOOLTIP_FILTER);
		if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
			mainItem.setText(TEXT_FILTER);
		mainItem.setImage(ImagesPalette.TOOL_48_CONNECTION_FILTER.getImage());
		mainItem.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				Shell shell = null;

				// Get the workbench window to retrieve its shell.
				IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				if (workbenchWindow != null)
					shell = workbenchWindow.getShell();

				// Open the quality range filters dialog.
				new QualityRangeFiltersDialog(shell, qualityRangeFiltersConfig, viewer).open();
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.uicomponents.customization.ApplicationCustomization#dispose()
	 */
	public void dispose() {
		// Each field is null-checked so dispose can run whatever was created. Menu items go first,
		// then their menu, then the tool item.
		if (connectionFilterItems != null) {
			for (MenuItem item:connectionFilterItems) {
				if (item != null)
					item.dispose();
			}
		}

		if (connectionFilterMenu != null)
			connectionFilterMenu.dispose();

		if (mainItem != null)
			mainItem.dispose();
	}

}
