/*
 * Builds the right-click popup menu for a node figure in the topology graph, with one item that
 * opens the device configuration and one that starts a range test. Each item's listener calls back
 * into the NodeFigure the menu was built for. setVisible refreshes whether the range test is
 * enabled and moves the menu to the mouse pointer before showing it.
 */
package com.pelviza.xctung.network.ui.internal.topology.figures;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import java.awt.MouseInfo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Decorations;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class NodeFigureMenu extends Menu {
	private static final String ITEM_CONFIGURE = "Configure device";
	private static final String ITEM_RANGE_TEST = "Perform a Range Test";

	private NodeFigure nodeFigure;

	private MenuItem configureItem;
	private MenuItem rangeTestItem;

	public NodeFigureMenu(Decorations parent, int style, NodeFigure nodeFigure) {
		super(parent, style);
		this.nodeFigure = nodeFigure;
		createElements();
	}

	/**
	 * Creates the menu elements
	 */
	private void createElements() {
		configureItem = new MenuItem(this, SWT.PUSH);
		configureItem.setText(ITEM_CONFIGURE);
		configureItem.setImage(ImagesPalette.OBJ_24_EDIT.getImage());

		configureItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				nodeFigure.openDeviceConfiguration();
			}
		});

		rangeTestItem = new MenuItem(this, SWT.PUSH);
		rangeTestItem.setText(ITEM_RANGE_TEST);
		rangeTestItem.setImage(ImagesPalette.TOOL_24_RANGE_TEST.getImage());

		rangeTestItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				XBee64BitAddress xbee64BitAddress = null;
				XBee16BitAddress xbee16BitAddress = null;

				// When the figure cannot resolve a node device, both addresses stay null and the
				// range test is opened with null addresses.
				XBeeDevice remote = nodeFigure.getNodeDevice();
				if (remote != null) {
					xbee64BitAddress = remote.get64bitAddress();
					xbee16BitAddress = remote.get16bitAddress();
				}

				XctungPlugin.getDefault().getToolsManager().openRangeTestBlocking(nodeFigure.getLocalNodeDevice(),
						xbee64BitAddress, xbee16BitAddress);
			}
		});
	}

	/**
	 * @see org.eclipse.swt.widgets.Menu#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean visible) {
		// Configures the menu and places it at the mouse pointer before
		// display.
		if (visible) {
			// Enablement is recomputed on every show, so a device found after an earlier click is
			// taken into account.
			configureMenu();
			// The position comes from the AWT pointer location, which is in screen coordinates, as
			// Menu.setLocation expects.
			this.setLocation(MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
		}
		super.setVisible(visible);
	}

	/**
	 * Configures the menu depending on conditions.
	 */
	private void configureMenu() {
		// Enable/disable range test.
		XBeeDevice localDevice = nodeFigure.getLocalNodeDevice();
		XBeeDevice nodeDevice = nodeFigure.getNodeDevice();

		// The node device must exist and differ from the local device.
		boolean canSetupRangeTest = nodeDevice != null && !localDevice.equals(nodeDevice);

		// The range test is disabled when no node device is known, or when the node device equals
		// the local device, since the test needs a separate remote.
		rangeTestItem.setEnabled(canSetupRangeTest);
	}

	/**
	 * SWT rejects subclasses of its widgets unless checkSubclass is overridden, so this empty body
	 * is what lets this class extend Menu.
	 */
	@Override
	protected void checkSubclass() {
		// Empty, the subclassing command should work.
	}

}
