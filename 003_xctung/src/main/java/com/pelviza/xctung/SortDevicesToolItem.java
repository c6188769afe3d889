package com.pelviza.xctung;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.managers.ConfigurationPerspectiveManager;
import com.pelviza.xctung.managers.XBeeDevicesManager;
import com.pelviza.xctung.ui.configuration.LocalXBeeButton;
import com.pelviza.xctung.ui.configuration.LocalXBeeButtonsComposite;
import com.pelviza.xctung.ui.configuration.RemoteXBeeButton;
import com.pelviza.xctung.ui.views.XBeeDevicesView;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;

/**
 * Toolbar item that opens a popup menu for sorting the local radio module buttons and moving the
 * selected button up or down. It starts disabled and is enabled once a local device is added.
 */
public class SortDevicesToolItem extends ToolItem implements IXBeeDevicesListener {
	
	
	// Variables.
	ToolBar toolBar;
	
	private MenuItem sortByNameItem;
	private MenuItem sortByFunctionItem;
	private MenuItem sortByPortItem;
	private MenuItem sortByMacItem;
	private MenuItem moveUpItem;
	private MenuItem moveDownItem;
	Menu popupMenu;
	
	private XBeeDevicesManager xbeeDevicesManager;
	private ConfigurationPerspectiveManager configurationPerspectiveManager;
	
	private LocalXBeeButtonsComposite localButtonsComposite;
	
	// Constructor.
	public SortDevicesToolItem(ToolBar parent) {
		super(parent, 16778244);
		this.toolBar = parent;
		
		ToolItem toolItem = this;
    	toolItem.setImage(ImagesPalette.TOOL_24_SORT.getImage());
    	toolItem.setToolTipText("Sort radio module list");
    	toolItem.setEnabled(false);
    	toolItem.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The anchor point is in toolbar coordinates. Clicking the drop-down arrow uses
				// the event position. Otherwise the menu opens at the item's bottom-left corner,
				// for example bounds x=40, y=2, height=24 give (40, 26).
				Point pt = null;
			    if (e.detail == SWT.ARROW) {
			           pt = new Point(e.x, e.y);
			    } else {
			          pt = new Point(((ToolItem)e.getSource()).getBounds().x, ((ToolItem)e.getSource()).getBounds().y+((ToolItem)e.getSource()).getBounds().height);
			    }
			    // Convert to display coordinates, because Menu.setLocation expects display
			    // coordinates rather than coordinates relative to the toolbar.
			    pt = XctungPlugin.getStandardDisplay().map(toolBar, null, pt);
			    popupMenu.setLocation(pt);
			    popupMenu.setVisible(true);
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
    	
		// The popup menu is created on the toolbar's shell, not on the tool item.
		popupMenu = new Menu(toolBar.getShell(), SWT.POP_UP);
		// Create the sort by name menu item.
		sortByNameItem = new MenuItem(popupMenu, SWT.RADIO);
		sortByNameItem.setText("Sort by Name");
		sortByNameItem.setEnabled(false);
		sortByNameItem.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Refresh with null so the move items are re-evaluated for the selected device at
				// its new position after sorting.
				getLocalButtonsComposite().sortButtons(0);
				updateMenuItems(null);
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		
		// Create the sort by function menu item.
		sortByFunctionItem = new MenuItem(popupMenu, SWT.RADIO);
		sortByFunctionItem.setText("Sort by Function");
		sortByFunctionItem.setEnabled(false);
		sortByFunctionItem.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				getLocalButtonsComposite().sortButtons(1);
				updateMenuItems(null);
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {}
		});
		
		// Create the sort by port menu item.
		sortByPortItem = new MenuItem(popupMenu, SWT.RADIO);
		sortByPortItem.setText("Sort by Port");
		sortByPortItem.setEnabled(false);
		sortByPortItem.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Port sorting passes 3 and MAC sorting passes 2, so the codes do not follow the
				// menu order.
				getLocalButtonsComposite().sortButtons(3);
				updateMenuItems(null);
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		
		// Create the sort by MAC address menu item.
		sortByMacItem = new MenuItem(popupMenu, SWT.RADIO);
		sortByMacItem.setText("Sort by MAC Address");
		sortByMacItem.setEnabled(false);
		sortByMacItem.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				getLocalButtonsComposite().sortButtons(2);
				updateMenuItems(null);
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		
		new MenuItem(popupMenu, SWT.SEPARATOR);
		
		// Create the Move UP button.
		moveUpItem = new MenuItem(popupMenu, SWT.PUSH);
		moveUpItem.setText("Move UP");
		moveUpItem.setImage(ImagesPalette.TOOL_16_ARROW_UP.getImage());
		moveUpItem.setEnabled(false);
		moveUpItem.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A remote device's button lives inside the remote composite of its local device's
				// button. That local device is reached through getXBeeInterface().
				if (getXBeeDevicesManager().getSelectedXBeeDevice().isRemote()) {
					XBeeDevice xbeeDevice = getXBeeDevicesManager().getSelectedXBeeDevice();
					XBeeDevice localDevice = (XBeeDevice)getXBeeDevicesManager().getSelectedXBeeDevice().getXBeeInterface();
					LocalXBeeButton localXBeeButton = getConfigurationPerspectiveManager().getLocalButton(localDevice);
					localXBeeButton.getRemoteXBeeButtonsComposite().moveButtonUp();
					// Pass the moved device so the move items reflect its new first/last position.
					updateMenuItems(xbeeDevice);
					
				} else {
					getLocalButtonsComposite().moveButtonUp();
					updateMenuItems(getXBeeDevicesManager().getSelectedXBeeDevice());
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		
		// Create the Move DOWN button.
		moveDownItem = new MenuItem(popupMenu, SWT.PUSH);
		moveDownItem.setText("Move DOWN");
		moveDownItem.setImage(ImagesPalette.TOOL_16_ARROW_DOWN.getImage());
		moveDownItem.setEnabled(false);
		moveDownItem.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (getXBeeDevicesManager().getSelectedXBeeDevice().isRemote()) {
					XBeeDevice xbeeDevice = getXBeeDevicesManager().getSelectedXBeeDevice();
					XBeeDevice localDevice = (XBeeDevice)getXBeeDevicesManager().getSelectedXBeeDevice().getXBeeInterface();
					LocalXBeeButton localXBeeButton = getConfigurationPerspectiveManager().getLocalButton(localDevice);
					localXBeeButton.getRemoteXBeeButtonsComposite().moveButtonDown();
					updateMenuItems(xbeeDevice);
					
				} else {
					getLocalButtonsComposite().moveButtonDown();
					updateMenuItems(getXBeeDevicesManager().getSelectedXBeeDevice());
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		
		// Registration comes last because listener callbacks call updateMenuItems, which touches
		// every menu item created above.
		getXBeeDevicesManager().addXBeeDevicesListener(this);
		// The manager outlives the toolbar, so a disposed item leaves it.
		addDisposeListener(e -> getXBeeDevicesManager().removeXBeeDevicesListener(this));
	}
	
	/**
	 * SWT widgets reject subclasses outside SWT by throwing from checkSubclass. This empty
	 * override lifts that check.
	 */
	protected void checkSubclass() {
		// This is needed to allow subclassing.
	}

	/**
	 * Updates the status of the menu items widgets depending on the state
	 * of the associated XBee device. If the given XBee device is null the
	 * function updates the widgets depending on the state of the selected
	 * XBee device in the configuration perspective.
	 * 
	 * @param xbeeDevice The XBee device to base the widgets state.
	 * 
	 * @see com.pelviza.xbee.XBeeDevice
	 */
	final void updateMenuItems(XBeeDevice xbeeDevice) {
		// First disable all items.
		sortByNameItem.setEnabled(false);
		// Everything is disabled first, so every early return below leaves the move items
		// disabled.
		sortByFunctionItem.setEnabled(false);
		sortByPortItem.setEnabled(false);
		sortByMacItem.setEnabled(false);
		moveUpItem.setEnabled(false);
		moveDownItem.setEnabled(false);
		
		// Check if there are local XBee devices on the configuration perspective.
		if (getXBeeDevicesManager().getLocalXbeeDevices().size() > 0) {
			// The sort items depend only on having at least one local device, not on any
			// selection.
			sortByNameItem.setEnabled(true);
			sortByFunctionItem.setEnabled(true);
			sortByPortItem.setEnabled(true);
			sortByMacItem.setEnabled(true);
			
			// Get the selected device if the given XBee device is null.
			XBeeDevice fXbeeDevice = xbeeDevice;
			if (xbeeDevice == null)
				fXbeeDevice = getXBeeDevicesManager().getSelectedXBeeDevice();
			
			// With no selection, the sort items stay enabled and both move items stay disabled.
			if (fXbeeDevice == null)
				return;
			
			// Move up and down buttons are enabled/disabled depending on if there is a
			// previous/next item on the XBee buttons composite to select.
			if (fXbeeDevice.isRemote()) {
				LocalXBeeButton xbeeButton = getConfigurationPerspectiveManager().getLocalButton((XBeeDevice)fXbeeDevice.getXBeeInterface());
				RemoteXBeeButton remoteXbeeButton = getConfigurationPerspectiveManager().getRemoteButton((XBeeDevice)fXbeeDevice.getXBeeInterface(), fXbeeDevice);
				
				// If either button is not found, both move items stay disabled.
				if (xbeeButton == null || remoteXbeeButton == null)
					return;
				
				// A button that is both first and last (the only one) enables neither move item.
				if (!xbeeButton.getRemoteXBeeButtonsComposite().isFirstButton(remoteXbeeButton))
					moveUpItem.setEnabled(true);
				if (!xbeeButton.getRemoteXBeeButtonsComposite().isLastButton(remoteXbeeButton))
					moveDownItem.setEnabled(true);
				
			} else {
				// Get the associated local button object for the local XBee device.
				LocalXBeeButton xbeeButton = getConfigurationPerspectiveManager().getLocalButton(fXbeeDevice);
				if (xbeeButton == null)
					return;
				
				if (!getLocalButtonsComposite().isFirstButton(xbeeButton))
					moveUpItem.setEnabled(true);
				if (!getLocalButtonsComposite().isLastButton(xbeeButton))
					moveDownItem.setEnabled(true);
			}
		}
	}
	
	/**
	 * Retrieves the {@code ConfigurationPerspectiveManager} singleton instance.
	 * 
	 * @return The {@code ConfigurationPerspectiveManager} singleton instance.
	 * 
	 * @see com.pelviza.xctung.managers.ConfigurationPerspectiveManager
	 */
	final ConfigurationPerspectiveManager getConfigurationPerspectiveManager() {
		// Looked up once and then cached in the field.
		if (configurationPerspectiveManager == null) {
			configurationPerspectiveManager = XctungPlugin.getDefault().getConfigurationPerspectiveManager();
		}
		return configurationPerspectiveManager;
	}
	
	/**
	 * Retrieves the {@code XBeeDevicesManager} singleton instance.
	 * 
	 * @return The {@code XBeeDevicesManager} singleton instance.
	 * 
	 * @see com.pelviza.xctung.managers.XBeeDevicesManager
	 */
	final XBeeDevicesManager getXBeeDevicesManager() {
		if (xbeeDevicesManager == null) {
			xbeeDevicesManager = XctungPlugin.getDefault().getXBeeDevicesManager();
		}
		return xbeeDevicesManager;
	}
	
	/**
	 * Retrieves the local XBee buttons composite.
	 * 
	 * @return The local XBee buttons composite.
	 * 
	 * @see com.pelviza.xctung.ui.configuration.LocalXBeeButtonsComposite
	 */
	final LocalXBeeButtonsComposite getLocalButtonsComposite() {
		// Find the reference to the XBee devices view.
		if (localButtonsComposite == null) {
			EModelService service = PlatformUI.getWorkbench().getService(EModelService.class);
			MApplication app = PlatformUI.getWorkbench().getService(MApplication.class);
			// The view is found in the e4 model by its part id. While the part is not found, null
			// is returned and nothing is cached, so the next call retries.
			MPart part = (MPart)service.find("com.pelviza.xctung.part.xbeedevices", app);
			if (part == null)
				return null;
			
			XBeeDevicesView xbeeDevicesView = (XBeeDevicesView)part.getObject();
			localButtonsComposite = xbeeDevicesView.getLocalButtonsComposite();
		}
		
		return localButtonsComposite;
	}
	
	/* ********************************************************
	 * ************                                          *
	 * ************     XBeeDevicesListener methods          *
	 * ************                                          *
	 * ********************************************************/

	@Override
	public void localDeviceAdded(XBeeDevice xbeeDevice) {
		// Adding any local device is enough to enable the tool item.
		setEnabled(true);
		updateMenuItems(null);
	}

	@Override
	public void localDeviceRemoved(XBeeDevice xbeeDevice) {
		// If there are no more local XBee devices the tool item is disabled.
		if (getXBeeDevicesManager().getLocalXbeeDevices().size() == 0) {
			// The tool item is disabled only when the last local device is gone. The menu refresh
			// below runs in either case.
			setEnabled(false);
		}
		
		updateMenuItems(null);
	}

	@Override
	public void remoteDeviceAdded(XBeeDevice localXBee, XBeeDevice xbeeDevice) {
		// Adding or removing a remote can change which remote button is first or last.
		updateMenuItems(null);
	}

	@Override
	public void remoteDeviceRemoved(XBeeDevice localXBee, XBeeDevice xbeeDevice) {
		updateMenuItems(null);
	}

	@Override
	public void refreshDeviceInfo(XBeeDevice localXBee,
			XBeeDevice remoteXBee) {
		// Not used.
	}

	@Override
	public void synchModuleInfo(XBeeDevice xbeeDevice, boolean update, boolean detail,
			boolean neighbor, boolean network, boolean ioInformation) {
		// Not used.
	}

	@Override
	public void selectedLocalDevice(XBeeDevice xbeeDevice) {
		updateMenuItems(xbeeDevice);
	}

	@Override
	public void selectedRemoteDevice(XBeeDevice localXBee, XBeeDevice remoteXBee) {
		updateMenuItems(remoteXBee);
	}

	@Override
	public void deviceRediscovered(XBeeDevice originalXBee,
			XBeeDevice newXBee) {
	}

	@Override
	public boolean preUpdateFirmware(XBeeDevice device) {
		return true;
	}

	@Override
	public void postUpdateFirmware(XBeeDevice device) {
	}

}
