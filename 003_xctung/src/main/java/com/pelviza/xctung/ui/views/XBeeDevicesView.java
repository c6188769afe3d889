/*
 * Builds an Eclipse 4 part that shows the local radio modules as a scrollable list of buttons, or
 * an image prompting the user to add one. createComposite lays out an optional toolbar whose items
 * run workbench commands by id. It then builds a stack holding the list and the prompt, and
 * finally registers the view as a listener on the shared devices manager; dispose removes that
 * registration. Of the manager callbacks, only the local add and remove ones act: they toggle the
 * clear item and, on removal, ask the workbench to re-evaluate enablement. Which stack child is
 * visible is switched through showAddDevicesMessage.
 */
package com.pelviza.xctung.ui.views;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.IXBeeDevicesListener;
import com.pelviza.xctung.SearchDevicesToolItem;
import com.pelviza.xctung.SortDevicesToolItem;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.managers.XBeeDevicesManager;
import com.pelviza.xctung.ui.configuration.LocalXBeeButtonsComposite;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.customization.ApplicationCustomization;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class XBeeDevicesView implements IXBeeDevicesListener, ApplicationCustomization {

	public static final String ID = "com.pelviza.xctung.part.xbeedevices";
	
	// Internal variables.
	private LocalXBeeButtonsComposite localButtonsComposite;
	/**
	 * Image prompt that takes the list's place in the stack when shown.
	 */
	private Composite addDevicesMessageComposite;
	private ScrolledComposite buttonsScrolledComposite;
	/**
	 * Parent with a StackLayout, so only its topControl child, either the prompt or the scrolled
	 * list, is visible at a time.
	 */
	private Composite contentStack;
	/**
	 * Stays null when ENABLE_DEVICES_TOOLBAR is false, which is why the listener callbacks test it
	 * before use.
	 */
	private ToolItem clearDevicesItem;

	/**
	 * Injected before the PostConstruct method runs; used by localDeviceRemoved to publish an
	 * enablement-update request.
	 */
	@Inject protected IEventBroker broker;
	
	private XBeeDevicesManager devicesManager;
	
	/**
	 * Called by the DI container with the part's parent. The listener is registered only at the
	 * very end, after contentStack and clearDevicesItem are assigned, so no callback can arrive
	 * while they are still unset.
	 */
	@PostConstruct
	public void createComposite(Composite parent) {
		
		parent.setBackground(ColorsPalette.APPLICATION_TABS.getColor());
		
		Composite mainComposite = new Composite(parent, SWT.NONE);
		GridLayout mainCompositeGridLayout = new GridLayout();
		mainCompositeGridLayout.marginHeight = 0;
		mainCompositeGridLayout.marginWidth = 0;
		mainComposite.setLayout(mainCompositeGridLayout);
		mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		mainComposite.setBackground(ColorsPalette.APPLICATION_TABS.getColor());
		
		// The toolbar is a grid in which the left toolbar grabs extra width and the right one is
		// aligned to the end, keeping search, sort and clear at the right edge.
		if (ENABLE_DEVICES_TOOLBAR) {
			Composite toolbarComposite = new Composite(mainComposite, SWT.NONE);
			GridLayout toolbarCompositeGridLayout = new GridLayout(3, false);
			toolbarCompositeGridLayout.marginHeight = 0;
			toolbarCompositeGridLayout.verticalSpacing = 0;
			toolbarComposite.setLayout(toolbarCompositeGridLayout);
			GridData toolbarCompositeGridData = new GridData(SWT.FILL, SWT.TOP, true, false);
			toolbarCompositeGridData.verticalIndent = 5;
			toolbarComposite.setLayoutData(toolbarCompositeGridData);
			toolbarComposite.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
			
			// Add items and discover items in the first toolbar.
			ToolBar addDiscoverToolbar = new ToolBar(toolbarComposite, SWT.FLAT | SWT.WRAP);
			addDiscoverToolbar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
			addDiscoverToolbar.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
			// The standard font is set first and replaced by FONT_7 when the small-toolbar
			// preference is on; the same preference picks the smaller icon for each push item
			// below.
			addDiscoverToolbar.setFont(FontsPalette.FONT_STANDARD.getFont());
			if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
				addDiscoverToolbar.setFont(FontsPalette.FONT_7.getFont());
			
			// Add item.
			ToolItem addToolItem = new ToolItem(addDiscoverToolbar, SWT.PUSH | SWT.CENTER | SWT.BOTTOM);
			if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
				addToolItem.setImage(ImagesPalette.TOOL_32_ADD_DEVICE_TOOLBAR.getImage());
			else
				addToolItem.setImage(ImagesPalette.TOOL_48_ADD_DEVICE_TOOLBAR.getImage());
			addToolItem.setToolTipText("Add a radio module specifying the port settings");
			if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference()) addToolItem.setText("Add");
			// Each push item only forwards to a workbench command by id, so the action itself is
			// whatever that command does; default selection is ignored.
			addToolItem.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					XctungPlugin.executeCommand("com.pelviza.xctung.commands.addDeviceCommand");
				}
				@Override
				public void widgetDefaultSelected(SelectionEvent arg0) { /* Nothing to do. */ }
			});
			
			// Discover XBee devices item.
			ToolItem discoverToolItem = new ToolItem(addDiscoverToolbar, SWT.PUSH | SWT.CENTER | SWT.BOTTOM);
			if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
				discoverToolItem.setImage(ImagesPalette.TOOL_32_DISCOVER_DEVICES_TOOLBAR.getImage());
			else
				discoverToolItem.setImage(ImagesPalette.TOOL_48_DISCOVER_DEVICES_TOOLBAR.getImage());
			discoverToolItem.setToolTipText("Discover radio modules connected to your machine");
			if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference()) discoverToolItem.setText("Discover");
			discoverToolItem.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					XctungPlugin.executeCommand("com.pelviza.xctung.commands.discoverDevicesCommand");
				}
				@Override
				public void widgetDefaultSelected(SelectionEvent arg0) { /* Nothing to do. */ }
			});
			
			// Create search, sort and clear items in the second toolbar.
			ToolBar refreshClearToolbar = new ToolBar(toolbarComposite, SWT.FLAT | SWT.WRAP);
			refreshClearToolbar.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, true));
			refreshClearToolbar.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
			refreshClearToolbar.setFont(FontsPalette.FONT_STANDARD.getFont());
			if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
				refreshClearToolbar.setFont(FontsPalette.FONT_7.getFont());
			
			// Search and sort items.
			new SearchDevicesToolItem(refreshClearToolbar);
			new SortDevicesToolItem(refreshClearToolbar);
			
			// Uses the same icon whatever the small-toolbar preference and never gets a text
			// label; it starts disabled and is enabled by localDeviceAdded.
			clearDevicesItem = new ToolItem(refreshClearToolbar, SWT.PUSH | SWT.CENTER | SWT.BOTTOM);
			clearDevicesItem.setImage(ImagesPalette.TOOL_24_CLEAR_DEVICES.getImage());
			clearDevicesItem.setToolTipText("Clear radio module list");
			clearDevicesItem.setEnabled(false);
			clearDevicesItem.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					XctungPlugin.executeCommand("com.pelviza.xctung.commands.clearDevicesCommand");
				}
				@Override
				public void widgetDefaultSelected(SelectionEvent arg0) { /* Nothing to do. */ }
			});
		}
		
		// Create a stack for the message to show when no devices are present and the list.
		contentStack = new Composite(mainComposite, SWT.NONE);
		// Zero margins let the visible child fill the whole stack area.
		StackLayout stackLayout = new StackLayout();
		stackLayout.marginHeight = 0;
		stackLayout.marginWidth = 0;
		contentStack.setLayout(stackLayout);
		contentStack.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		contentStack.setBackground(ColorsPalette.APPLICATION_TABS.getColor());
		
		buttonsScrolledComposite = new ScrolledComposite(contentStack, SWT.H_SCROLL | SWT.V_SCROLL);
		// INHERIT_DEFAULT lets children that set no background of their own take this one, so the
		// device buttons match the tab colour.
		buttonsScrolledComposite.setBackgroundMode(SWT.INHERIT_DEFAULT);
		buttonsScrolledComposite.setBackground(ColorsPalette.APPLICATION_TABS.getColor());
		// Each arrow click on the vertical scrollbar moves the content by 10 pixels.
		buttonsScrolledComposite.getVerticalBar().setIncrement(10);
		GridLayout buttonsScrolledCompositeGridLayout = new GridLayout(1, false);
		buttonsScrolledCompositeGridLayout.verticalSpacing = 0;
		buttonsScrolledCompositeGridLayout.horizontalSpacing = 0;
		buttonsScrolledCompositeGridLayout.marginWidth = 0;
		buttonsScrolledCompositeGridLayout.marginHeight = 0;
		buttonsScrolledComposite.setLayout(buttonsScrolledCompositeGridLayout);
		buttonsScrolledComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		// setContent on the next line is what makes the ScrolledComposite size and scroll this
		// composite.
		localButtonsComposite = new LocalXBeeButtonsComposite(buttonsScrolledComposite);
		buttonsScrolledComposite.setContent(localButtonsComposite);
		// With horizontal expansion on, the content is stretched to the viewport width but never
		// below 260 pixels; a narrower view shows a horizontal scrollbar instead.
		buttonsScrolledComposite.setMinWidth(260);
		buttonsScrolledComposite.setExpandHorizontal(true);
		buttonsScrolledComposite.setExpandVertical(true);
		
		addDevicesMessageComposite = new Composite(contentStack, SWT.NONE);
		GridLayout addCompositeGriLayout = new GridLayout(1, true);
		addDevicesMessageComposite.setLayout(addCompositeGriLayout);
		GridData addDevicesMessageCompositeGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		addDevicesMessageComposite.setLayoutData(addDevicesMessageCompositeGridData);
		
		Label addDeviceImageLabel = new Label(addDevicesMessageComposite, SWT.NONE);
		addDeviceImageLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));
		addDeviceImageLabel.setImage(ImagesPalette.MESSAGE_ADD_DEVICES.getImage());
		
		// Makes the prompt the first topControl; until then the stack has none and shows nothing.
		showAddDevicesMessage(true);
		
		// Subscribe to local XBee devices events.
		getDevicesManager().addXBeeDevicesListener(this);
	}
	
	/**
	 * Unsubscribes from the devices manager, which outlives the part; createComposite subscribes
	 * a part that is created again.
	 */
	@PreDestroy
	public void dispose() {
		getDevicesManager().removeXBeeDevicesListener(this);
	}
	
	public LocalXBeeButtonsComposite getLocalButtonsComposite() {
		return localButtonsComposite;
	}
	
	/**
	 * Passing true shows the prompt and false shows the scrolled list. topControl is reassigned
	 * only when it differs, so calling false twice changes it only the first time. It must not be
	 * called before createComposite, since contentStack is still null then.
	 */
	public void showAddDevicesMessage(boolean showAddMessage) {
		if (showAddMessage && (((StackLayout)contentStack.getLayout()).topControl == null
				|| !((StackLayout)contentStack.getLayout()).topControl.equals(addDevicesMessageComposite)))
			((StackLayout)contentStack.getLayout()).topControl = addDevicesMessageComposite;
		else if (!showAddMessage && (((StackLayout)contentStack.getLayout()).topControl == null
				|| !((StackLayout)contentStack.getLayout()).topControl.equals(buttonsScrolledComposite)))
			((StackLayout)contentStack.getLayout()).topControl = buttonsScrolledComposite;
		// StackLayout shows a new topControl only after a layout pass, so this runs on every call.
		contentStack.layout();
	}

	/**
	 * The framework calls this when the part is activated; it is empty, as is setFocus, so neither
	 * moves focus.
	 */
	@Focus
	public void onFocus() {
	}
	
	public void setFocus() {
		
	}
	
	/**
	 * Gives keyboard focus to the scrolled list.
	 */
	public void focusButtonsScroll() {
		buttonsScrolledComposite.setFocus();
	}
	
	/**
	 * Returns the XBee devices manager.
	 * 
	 * @return XBee devices manager.
	 */
	private XBeeDevicesManager getDevicesManager() {
		// The first call fetches the manager from the plugin singleton and later calls return the
		// cached reference, so createComposite and dispose reach the same instance.
		if (devicesManager == null)
			devicesManager = XctungPlugin.getDefault().getXBeeDevicesManager();
		return devicesManager;
	}

	@Override
	public void localDeviceRemoved(XBeeDevice xbeeDevice) {
		// Disables clearing only once the manager's list is empty; removing one of two devices
		// leaves it enabled. The null check covers a view built without the toolbar.
		if (getDevicesManager().getLocalXbeeDevices().size() == 0 && clearDevicesItem != null) 
			clearDevicesItem.setEnabled(false);
		// Sent on every removal with ALL_ELEMENT_ID, asking the workbench to re-evaluate
		// enablement of all UI elements; send delivers synchronously, unlike post.
		broker.send(UIEvents.REQUEST_ENABLEMENT_UPDATE_TOPIC, UIEvents.ALL_ELEMENT_ID);
	}

	@Override
	public void localDeviceAdded(XBeeDevice xbeeDevice) {
		// Any addition enables clearing; unlike removal, no enablement update is published.
		if (clearDevicesItem != null)
			clearDevicesItem.setEnabled(true);
	}

	@Override
	public void remoteDeviceRemoved(XBeeDevice localXBeeDevice, XBeeDevice remoteXBeeDevice) {
		// Nothing to do.
	}

	@Override
	public void remoteDeviceAdded(XBeeDevice localXBeeDevice, XBeeDevice remoteXBeeDevice) {
		// Nothing to do.
	}

	@Override
	public void selectedLocalDevice(XBeeDevice xbeeDevice) {
		// Nothing to do.
	}

	@Override
	public void selectedRemoteDevice(XBeeDevice localXBeeDevice, XBeeDevice remoteXBeeDevice) {
		// Nothing to do.
	}

	@Override
	public void refreshDeviceInfo(XBeeDevice localXBeeDevice, XBeeDevice remoteXBeeDevice) {
		// Nothing to do.
	}
	
	@Override
	public boolean preUpdateFirmware(XBeeDevice xbeeDevice) {
		return true;
	}
	
	@Override
	public void postUpdateFirmware(XBeeDevice xbeeDevice) {
		// Nothing to do.
	}

	@Override
	public void synchModuleInfo(XBeeDevice xbeeDevice, boolean syncModel, boolean syncFirmware,
			boolean syncDeviceType, boolean syncRemoteDevicesSettings, boolean syncAllRemoteDevices) {
		// Nothing to do.
	}

	@Override
	public void deviceRediscovered(XBeeDevice localXBeeDevice, XBeeDevice remoteXBeeDevice) {
		// Nothing to do.
	}
}
