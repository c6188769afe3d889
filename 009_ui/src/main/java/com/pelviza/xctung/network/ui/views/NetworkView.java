/*
 * Builds an Eclipse e4 part that shows a network of radio modules as either a graph or a table,
 * with toolbar actions to start and stop a scan, switch the display mode, capture a screenshot,
 * export a table, open settings, and detach the part into its own window. createControls builds
 * the toolbar row and an empty stack composite, then initialize fetches the device for this part
 * and calls showNetworkTopology. showNetworkTopology disposes the current viewer, creates a
 * NetworkTopologyControl or NetworkTableControl in the stack, and carries state across the swap
 * through a NetworkControlStatus. connect keeps the scanning flag and the start and stop
 * timestamps, and updates the scan button on the display thread.
 */
package com.pelviza.xctung.network.ui.views;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.network.ui.NetworkPerspectiveManager;
import com.pelviza.xctung.network.ui.NetworkPluginUI;
import com.pelviza.xctung.network.ui.internal.AbstractNetworkControl;
import com.pelviza.xctung.network.ui.internal.NetworkControlStatus;
import com.pelviza.xctung.network.ui.internal.table.NetworkTableControl;
import com.pelviza.xctung.network.ui.internal.topology.NetworkTopologyControl;
import com.pelviza.xctung.network.ui.preferences.NetworkAppearancePreferencePage;
import com.pelviza.xctung.network.ui.preferences.NetworkPreferencePage;
import com.pelviza.xctung.network.ui.utils.ImageFormatConverter;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.customization.ApplicationCustomization;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.uicomponents.widgets.TextHover;
import com.pelviza.xctung.uicomponents.widgets.searchnodes.SearchNodesControl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * <p>
 * This class is used to display the network radio modules graphically.
 * </p>
 */
public class NetworkView implements ApplicationCustomization{

	/** The view identifier. */
	public static final String ID = "com.pelviza.xctung.network.part.network";

	// *******************************************************************************
	//
	// Constants.
	//
	// *******************************************************************************

	private static final String TXT_EXTENSION = "*.txt";
	/**
	 * Used only by exportTable as its single file filter; TXT_EXTENSION.substring(1) yields
	 * ".txt", which is appended to names that lack it.
	 */
	private static final String TXT_TEXT      = "Plain text file";

	/**
	 * Labels for tool items and menu items. Tool item labels are set only when the
	 * show-texts-on-toolbars preference is on, while menu item labels are always set.
	 */
	private static final String TEXT_SHOW_TOPOLOGY  = "Graph";
	private static final String TEXT_SHOW_TABLE     = "Table";
	private static final String TEXT_CAPTURE_SCREENSHOT = "Screenshot";
	private static final String TEXT_PREFERENCES        = "Settings";
	private static final String TEXT_EXPORT_TABLE       = "Export table";
	/**
	 * connect swaps between these two labels on connectItem, and setAttached swaps between the
	 * Attach and Detach labels further down.
	 */
	private static final String TEXT_CONNECT     = "Scan";
	private static final String TEXT_DISCONNECT  = "Stop";
	private static final String TEXT_TOOLS = "Tools";
	private static final String TEXT_MODE  = "Mode";
	private static final String TEXT_ATTACH = "Attach";
	private static final String TEXT_DETACH = "Detach";

	/**
	 * The scan button tooltips are swapped by connect in step with the button image.
	 */
	private static final String TOOLTIP_CONNECT    = "Scan the radio module network";
	private static final String TOOLTIP_DISCONNECT = "Stop scanning the radio module network";
	private static final String TOOLTIP_TOOLS = "Tools";

	/**
	 * showNetworkTopology sets one of these two tooltips on displayItem, matching the mode being
	 * shown.
	 */
	private static final String TOOLTIP_DISPLAY_TOPOLOGY = "Show network graph";
	private static final String TOOLTIP_DISPLAY_TABLE    = "Show network table";
	private static final String TOOLTIP_ATTACH = "Attach view";
	private static final String TOOLTIP_DETACH = "Detach view";

	/**
	 * Injected by e4 and used only by detach to look up the networks part stack in the application
	 * model.
	 */
	@Inject
	private MApplication application;

	/**
	 * Provides the model operations detach relies on: find, detach and move.
	 */
	@Inject
	private EModelService modelService;

	/**
	 * The model element of this view. It is the key used to obtain the device from the perspective
	 * manager, and it is the element that detach moves in and out of a separate window.
	 */
	@Inject
	private MPart networkViewPart;

	// *******************************************************************************
	//
	// Variables.
	//
	// *******************************************************************************

	// Variables.
	/** The {@code XBeeDevice} linked to the view. */
	protected XBeeDevice xbeeDevice = null;
	
	/**
	 * True while scanning. Only connect changes it, and connect returns early when asked for the
	 * current state.
	 */
	private boolean connected = false;
	
	/**
	 * Starts true because the part opens inside its stack. detach flips it, and the detached
	 * window's close listener sets it back to true.
	 */
	private boolean attached = true;
	
	/**
	 * Both are -1 until the first scan. Starting a scan at time 1000 gives start=1000 and stop=-1,
	 * so stop < start means a scan is running. Stopping at 5000 gives stop=5000, which is greater
	 * than start.
	 */
	private long startDate, stopDate;

	// Composites.
	private Composite networktoolbarComposite;
	/**
	 * The viewer currently on top of the stack. It is null until initialize and after dispose, and
	 * showNetworkTopology replaces it with a new instance on every mode switch.
	 */
	private AbstractNetworkControl    networkViewerComposite;
	/**
	 * Its StackLayout shows only the current viewer as topControl.
	 */
	private Composite networkViewerStackComposite;
	
	// Toolbars.
	private ToolBar networkToolbar;
	/**
	 * Holds only the detach/attach item, in the third column of the toolbar row.
	 */
	private ToolBar extraToolbar;

	// Buttons for the toolbar.
	private ToolItem connectItem;
	private ToolItem toolsItem;
	private ToolItem displayItem;
	/**
	 * Its radio state decides graph or table mode whenever the viewer is rebuilt, including in the
	 * rebuilds done by detach.
	 */
	private MenuItem showTopologyMenuItem;
	private ToolItem detachItem;
	
	/**
	 * Both pop-up menus are parented on the toolbar's shell, and dispose releases them explicitly.
	 */
	private Menu toolsMenu;
	private Menu displayMenu;

	// Tooltip.
	private IInformationControl fIC;

	// Network viewer status. 
	private NetworkControlStatus networkControlStatus;

	/**
	 * The search field in the toolbar row. showNetworkTopology points it at each new viewer.
	 */
	private SearchNodesControl searchNodesControl;

	private ToolTip searchTooltip;

	// *******************************************************************************
	//
	// Lifecycle methods.
	//
	// *******************************************************************************

	/**
	 * Constructor
	 */
	@Inject
	public NetworkView() {
	}

	/**
	 * Creates the network view with all of its components.
	 * 
	 * @param parent
	 *            Parent composite.
	 */
	@PostConstruct
	public void createControls(Composite parent) {
		// A single column, so the toolbar row sits above the viewer stack.
		Composite main = new Composite(parent, SWT.NONE);
		GridLayout gl_main = new GridLayout(1, false);
		main.setLayout(gl_main);
		GridData gd_main = new GridData(GridData.FILL_BOTH);
		main.setLayoutData(gd_main);

		// Create the network view toolbar.
		createNetworkViewToolbar(main);
		
		// Create the network viewer.
		createNetworkViewer(main);
		
		// Order matters here. showNetworkTopology uses displayItem, networkToolbar,
		// searchNodesControl and the stack composite, so both builders must run before initialize.
		initialize(getNetworkManager().getXBeeDevice(networkViewPart));
	}
	
	private void initialize(XBeeDevice xbeeDevice) {
		this.xbeeDevice = xbeeDevice;
		// Marks the Graph radio so the menu matches the graph mode that the next line builds.
		if (showTopologyMenuItem != null) showTopologyMenuItem.setSelection(true);
		// Dates.
		startDate = -1;
		stopDate = -1;

		// networkViewerComposite is still null at this point, so the early return in
		// showNetworkTopology cannot apply and a graph control is always created.
		showNetworkTopology(true, false);
	}

	/**
	 * Creates the view toolbar.
	 * 
	 * @param parent
	 *            Parent composite.
	 */
	private void createNetworkViewToolbar(Composite parent) {
		// Three columns hold, in order, the main toolbar, the search field and the extra toolbar.
		networktoolbarComposite = new Composite(parent, SWT.NONE);
		GridLayout gl_toolbarComposite = new GridLayout(3, false);
		gl_toolbarComposite.marginHeight = 0;
		networktoolbarComposite.setLayout(gl_toolbarComposite);
		GridData gd_toolbarComposite = new GridData(GridData.FILL_HORIZONTAL);
		networktoolbarComposite.setLayoutData(gd_toolbarComposite);
		networktoolbarComposite.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());

		// Create the main toolbar.
		createMainToolbar(networktoolbarComposite);
		
		// Create the search nodes field.
		createSearchField(networktoolbarComposite);
		
		// Create the other actions toolbar.
		createExtraToolbar(networktoolbarComposite);
	}
	
	/**
	 * Creates the main toolbar.
	 * 
	 * @param parent Parent composite.
	 */
	private void createMainToolbar(Composite parent) {
		// The main toolbar grabs the spare horizontal space, which pushes the search field and the
		// detach item to the right.
		networkToolbar = new ToolBar(parent, SWT.FLAT | SWT.WRAP);
		networkToolbar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		networkToolbar.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		networkToolbar.setFont(FontsPalette.FONT_STANDARD.getFont());
		// The small-toolbars preference selects the 7-point font and the 32 image set. Otherwise
		// the standard font and the 48 image set are used, and every item built below follows the
		// same choice.
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
			networkToolbar.setFont(FontsPalette.FONT_7.getFont());
		
		// Connect/disconnect button.
		connectItem = new ToolItem(networkToolbar, SWT.PUSH | SWT.CENTER | SWT.BOTTOM);
		connectItem.setToolTipText(TOOLTIP_CONNECT);
		if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
			connectItem.setText(TEXT_CONNECT);
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
			connectItem.setImage(ImagesPalette.TOOL_32_NETWORK_START.getImage());
		else
			connectItem.setImage(ImagesPalette.TOOL_48_NETWORK_START.getImage());
		// The press is delegated to handleConnectPressed, which toggles scanning only when a
		// device is present.
		connectItem.addSelectionListener(new SelectionAdapter() {

			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleConnectPressed();
			}
		});

		
		// Display button.
		displayItem = new ToolItem(networkToolbar, SWT.DROP_DOWN | SWT.CENTER | SWT.BOTTOM);
		if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
			displayItem.setText(TEXT_MODE);
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
			displayItem.setImage(ImagesPalette.TOOL_32_NETWORK_STYLE_GRAPH.getImage());
		else
			displayItem.setImage(ImagesPalette.TOOL_48_NETWORK_STYLE_GRAPH.getImage());
		displayItem.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				Point toolbarLocation;
				// For an arrow click, SWT supplies e.x and e.y in toolbar coordinates. Otherwise
				// the item's bottom-left corner is used; bounds x=40, y=0, height=60 give (40,60).
				// The result is then mapped from toolbar to display coordinates because the menu
				// is positioned on screen.
				if (e.detail == SWT.ARROW)
					toolbarLocation = new Point(e.x, e.y); //Position given directly by the SWT.ARROW event.
				else 
					//Position of the bottom-left corner of the tool-item.
					toolbarLocation = new Point(((ToolItem)(e.getSource())).getBounds().x, ((ToolItem)(e.getSource())).getBounds().y + ((ToolItem)(e.getSource())).getBounds().height);
				Point menuLocation = XctungPlugin.getStandardDisplay().map(networkToolbar, null, toolbarLocation);
				displayMenu.setLocation(menuLocation);
				displayMenu.setVisible(true);
			}
		});
		// The menu is parented on the toolbar's shell, so it belongs to whichever window holds the
		// toolbar when it is created.
		displayMenu = new Menu(networkToolbar.getShell(), SWT.POP_UP);
		// The Graph and Table items form a radio group in the menu, so choosing one deselects the
		// other.
		showTopologyMenuItem = new MenuItem(displayMenu, SWT.RADIO);
		showTopologyMenuItem.setImage(ImagesPalette.TOOL_24_NETWORK_STYLE_GRAPH.getImage());
		showTopologyMenuItem.setText(TEXT_SHOW_TOPOLOGY);
		showTopologyMenuItem.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// SWT radio menu items also notify on deselection, so choosing Table fires this
				// listener with getSelection() false. That is what switches the view to table
				// mode.
				showNetworkTopology(showTopologyMenuItem.getSelection(), false);
			}
		});
		
		// Has no listener of its own; switching to table mode relies on the Graph item's
		// deselection event.
		MenuItem showTableMenuItem = new MenuItem(displayMenu, SWT.RADIO);
		showTableMenuItem.setImage(ImagesPalette.TOOL_24_NETWORK_STYLE_TABLE.getImage());
		showTableMenuItem.setText(TEXT_SHOW_TABLE);


		// Actions button.
		toolsItem = new ToolItem(networkToolbar, SWT.DROP_DOWN | SWT.CENTER | SWT.BOTTOM);
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
			toolsItem.setImage(ImagesPalette.TOOL_32_NETWORK_ACTIONS.getImage());
		else
			toolsItem.setImage(ImagesPalette.TOOL_48_NETWORK_ACTIONS.getImage());
		toolsItem.setToolTipText(TOOLTIP_TOOLS);
		if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
			toolsItem.setText(TEXT_TOOLS);
		toolsItem.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Same placement rule as the display menu: event coordinates for an arrow click,
				// otherwise the item's bottom-left corner, then mapped to the display.
				Point toolbarLocation;
				if (e.detail == SWT.ARROW)
					toolbarLocation = new Point(e.x, e.y); //Position given directly by the SWT.ARROW event.
				else 
					//Position of the bottom-left corner of the tool-item.
					toolbarLocation = new Point(
							((ToolItem)(e.getSource())).getBounds().x,
							((ToolItem)(e.getSource())).getBounds().y + ((ToolItem)(e.getSource())).getBounds().height
							);
				Point menuLocation = XctungPlugin.getStandardDisplay().map(networkToolbar, null, toolbarLocation);
				toolsMenu.setLocation(menuLocation);
				toolsMenu.setVisible(true);
			}
		});
		// Screenshot and export items come first, then a separator, then settings.
		toolsMenu = new Menu(networkToolbar.getShell(), SWT.POP_UP);
		MenuItem captureScreenshotMenuItem = new MenuItem(toolsMenu, SWT.PUSH);
		captureScreenshotMenuItem.setImage(ImagesPalette.TOOL_24_NETWORK_SCREENSHOT.getImage());
		captureScreenshotMenuItem.setText(TEXT_CAPTURE_SCREENSHOT);
		captureScreenshotMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				captureScreenshot();
			}
		});
		MenuItem exportTableMenuItem = new MenuItem(toolsMenu, SWT.PUSH);
		exportTableMenuItem.setImage(ImagesPalette.TOOL_24_NETWORK_EXPORT_TABLE.getImage());
		exportTableMenuItem.setText(TEXT_EXPORT_TABLE);
		exportTableMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				exportTable();
			}
		});

		new MenuItem(toolsMenu, SWT.SEPARATOR);
		
		MenuItem settingsMenuItem = new MenuItem(toolsMenu, SWT.PUSH);
		settingsMenuItem.setImage(ImagesPalette.TOOL_24_NETWORK_SETTINGS.getImage());
		settingsMenuItem.setText(TEXT_PREFERENCES);
		settingsMenuItem.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// When no workbench window is active, parentShell stays null and the dialog opens
				// without a parent.
				Shell parentShell = null;
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				if (window != null)
					parentShell = window.getShell();
				// Builds a standalone preference tree holding only the two network pages. The id
				// passed to setSelectedNode must equal the first node's id so that the dialog
				// opens on the Network page.
				PreferenceManager mgr = new PreferenceManager();
				IPreferencePage nwNode = new NetworkPreferencePage();
				nwNode.setTitle("Network");
				mgr.addToRoot(new PreferenceNode( "com.pelviza.xctung.network.NetworkPreferencePage", nwNode ));

				IPreferencePage nwAppearanceNode = new NetworkAppearancePreferencePage();
				nwAppearanceNode.setTitle("Appearance");
				mgr.addToRoot(new PreferenceNode( "com.pelviza.xctung.network.NetworkAppearancePreferencePage", nwAppearanceNode ));

				final PreferenceDialog dlg = new PreferenceDialog(parentShell, mgr);
				dlg.setSelectedNode("com.pelviza.xctung.network.NetworkPreferencePage");

				dlg.open();
			}
		});
		
		// Adds a trailing separator after the tools item.
		new ToolItem(networkToolbar, SWT.SEPARATOR);
	}
	
	private void createSearchField(Composite parent) {
		// The viewer field is still null during toolbar creation, so showNetworkTopology later
		// hands each new viewer to this control through setSearchNodesInterface.
		searchNodesControl = new SearchNodesControl(parent, networkViewerComposite);
		searchNodesControl.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
	}
	
	private void createExtraToolbar(Composite parent) {
		extraToolbar = new ToolBar(parent, SWT.FLAT | SWT.WRAP);
		// The extra toolbar does not grab horizontal space, so it keeps to its natural width at
		// the right end of the row.
		GridData gd_filterToolbar = new GridData(SWT.FILL, SWT.CENTER, false, true);
		extraToolbar.setLayoutData(gd_filterToolbar);
		extraToolbar.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		extraToolbar.setFont(FontsPalette.FONT_STANDARD.getFont());
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
			extraToolbar.setFont(FontsPalette.FONT_7.getFont());

		// Its image, tooltip and text are later swapped by setAttached according to the attached
		// state.
		detachItem = new ToolItem(extraToolbar, SWT.PUSH | SWT.CENTER | SWT.BOTTOM);
		detachItem.setToolTipText(TOOLTIP_DETACH);
		if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
			detachItem.setText(TEXT_DETACH);
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
			detachItem.setImage(ImagesPalette.TOOL_32_DETACH.getImage());
		else
			detachItem.setImage(ImagesPalette.TOOL_48_DETACH.getImage());
		detachItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				detach();
			}
		});
	}

	/**
	 * Creates the network viewer section.
	 * 
	 * @param parent Parent composite.
	 */
	private void createNetworkViewer(Composite parent) {
		networkViewerStackComposite = new Composite(parent, SWT.NONE);
		StackLayout stackLayout = new StackLayout();
		stackLayout.marginHeight = 0;
		stackLayout.marginWidth = 0;
		networkViewerStackComposite.setLayout(stackLayout);
		networkViewerStackComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
	}
	
	/**
	 * Configure information control.
	 */
	protected void createTextHover() {
		// Created on the toolbar's shell with text limited to 350 by 600 and a black foreground;
		// dispose releases it when set.
		fIC = TextHover.getInformationControlCreator().createInformationControl(networktoolbarComposite.getShell());
		fIC.setSizeConstraints(350, 600);
		fIC.setForegroundColor(ColorsPalette.COLOR_BLACK.getColor());
	}
	
	/**
	 * Sets the background of the toolbar composite.
	 * 
	 * @param color The color to set.
	 * 
	 * @see org.eclipse.swt.widgets.Control#setBackground(org.eclipse.swt.graphics.Color)
	 */
	protected void setToolbarBackground(Color color) {
		// Colours the composite and its direct children only, which are the two toolbars and the
		// search field. Deeper descendants are not reached.
		networktoolbarComposite.setBackground(color);
		for (Control c:networktoolbarComposite.getChildren())
			c.setBackground(color);
	}

	/**
	 * Connects/disconnect the XBee device to/from the radio modules network.
	 * 
	 * @param networkUp {@code true} to scan the network, {@code false} otherwise.
	 */
	public void connect(boolean networkUp) {
		// Asking for the current state does nothing, so the timestamps are not reset and discovery
		// is not restarted.
		if (connected == networkUp)
			return;
		connected = networkUp;
		if (connected) {
			// Starting records the start time and resets stop to -1; stopping only records the
			// stop time, so the last start time is kept.
			startDate = System.currentTimeMillis();
			stopDate = -1;
		} else
			stopDate = System.currentTimeMillis();
		// Discovery is started or stopped on the caller's thread. The button update that follows
		// runs through syncExec, so connect can be called from a non-UI thread and waits until the
		// button has been redrawn.
		networkViewerComposite.discoverNetwork(networkUp);
		NetworkPluginUI.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				if (connected) {
					if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
						connectItem.setImage(ImagesPalette.TOOL_32_NETWORK_STOP.getImage());
					else
						connectItem.setImage(ImagesPalette.TOOL_48_NETWORK_STOP.getImage());
					connectItem.setToolTipText(TOOLTIP_DISCONNECT);
					if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
						connectItem.setText(TEXT_DISCONNECT);
				} else {
					if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
						connectItem.setImage(ImagesPalette.TOOL_32_NETWORK_START.getImage());
					else
						connectItem.setImage(ImagesPalette.TOOL_48_NETWORK_START.getImage());
					connectItem.setToolTipText(TOOLTIP_CONNECT);
					if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
						connectItem.setText(TEXT_CONNECT);
				}
			}
		});
	}
	
	/**
	 * Returns whether the XBee device is scanning or not the radio modules network.
	 * 
	 * @return {@code true} if the XBee device is scanning the network.
	 */
	public boolean isConnected() {
		// Reflects the last value accepted by connect, not the device itself.
		return connected;
	}

	/**
	 * Returns the date when the scan process started.
	 * 
	 * @return The start date. {@code -1} if the scan process has never started.
	 */
	public long getStartDate() {
		// Milliseconds since the epoch, taken from System.currentTimeMillis in connect.
		return startDate;
	}

	/**
	 * Returns the date when the scan process stopped.
	 * 
	 * @return The stop date. If the returned value is smaller than the start
	 *         date ({@code getStopDate() < getStartDate()}), the scan process 
	 *         is in progress.
	 */
	public long getStopDate() {
		// This is -1 while a scan is running, since connect clears it on every start.
		return stopDate;
	}
	
	// *******************************************************************************
	//
	// Private methods for the button events.
	//
	// *******************************************************************************

	/**
	 * Handles the scan network button.
	 */
	private void handleConnectPressed() {
		// Presses are ignored until a device has been assigned, so no scan can start without one.
		if (xbeeDevice == null)
			return;
		connect(!connected);
	}
	
	/**
	 * Allow the user to capture an image of the current graph layout and save it as an image.
	 */
	private void captureScreenshot() {
		// Open a dialog in order to specify the destination file of the screenshot.
		FileDialog fd = new FileDialog(NetworkPluginUI.getStandardDisplay().getActiveShell(), SWT.SAVE);
		// Filter patterns and names come from ImageFormatConverter. Index 0 is preselected, and
		// the default file name is the current time in the form year-month-day_hour-minute-second.
		fd.setFilterExtensions(ImageFormatConverter.getSupportedExtensions());
		fd.setFilterNames(ImageFormatConverter.getSupportedFormatNames());
		fd.setOverwrite(true);
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		Date date = new Date();
		fd.setFilterIndex(0);
		fd.setFileName(dateFormat.format(date));

		String screenshotFileName = fd.open();
		// open returns null when the user cancels, and then nothing is captured.
		if (screenshotFileName == null)
			return;

		// Enforce a file extension corresponding to the selected file type to export.
		int fileType = fd.getFilterIndex();
		// An index of -1 or one past the filter list falls back to 0. substring(1) drops the
		// pattern's first character, as with "*.txt" becoming ".txt", and the result is appended
		// only when the name does not already end with it.
		if (fileType == -1 || (fileType >= ImageFormatConverter.getSupportedExtensions().length))  
			fileType = 0;
		String extension = ImageFormatConverter.getSupportedExtensions()[fileType].substring(1);
		if (!screenshotFileName.endsWith(extension)) 
			screenshotFileName += extension;

		// Take the screenshot, with a slight delay to ensure the FileDialog has time to disappear
		final String finalScreenshotFileName = screenshotFileName;
		// Waits 500 ms on a background thread so the file dialog has closed, then captures on the
		// UI thread through syncExec. An interruption only shortens the wait, and a false result
		// from the viewer opens an error dialog.
		new Thread() {
			@Override
			public void run() {
				try {Thread.sleep(500); }
				catch (InterruptedException e) {}
				NetworkPluginUI.getStandardDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						if (!networkViewerComposite.captureScreenshot(finalScreenshotFileName))
							XctungPlugin.openError(TEXT_CAPTURE_SCREENSHOT, "The screenshot could not be saved to " + finalScreenshotFileName + ".");
					}
				});
			}
		}.start();
	}

	/**
	 * Allow the user to export the current table.
	 */
	private void exportTable() {
		// Open a dialog in order to specify the destination file of the exported table.
		FileDialog fd = new FileDialog(NetworkPluginUI.getStandardDisplay().getActiveShell(), SWT.SAVE);
		// Offers only the plain-text filter, with a time-stamped default name as in
		// captureScreenshot.
		fd.setFilterExtensions(new String[] {TXT_EXTENSION});
		fd.setFilterNames(new String[] {TXT_TEXT});
		fd.setOverwrite(true);
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		Date date = new Date();
		fd.setFilterIndex(0);
		fd.setFileName(dateFormat.format(date));

		String tableFileName = fd.open();
		if (tableFileName == null)
			return;

		// Enforce a file extension corresponding to the selected file type to export.
		int fileType = fd.getFilterIndex();
		if (fileType == -1 || (fileType >= 1))  
			fileType = 0;
		// "*.txt" gives ".txt", so a chosen name "net" becomes "net.txt" while "net.txt" is left
		// unchanged.
		String extension = TXT_EXTENSION.substring(1);
		if (!tableFileName.endsWith(extension)) 
			tableFileName += extension;

		// The current viewer writes the file, so its content depends on whether the graph or table
		// control is active.
		networkViewerComposite.exportTable(tableFileName);
	}

	public boolean isAttached() {
		return attached;
	}

	/**
	 * Only records the flag and swaps the detach item's image, tooltip and text between the Attach
	 * and Detach forms. Moving the part is done by detach.
	 */
	public void setAttached(boolean attached) {
		this.attached = attached;
		if (attached) {
			if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
				detachItem.setImage(ImagesPalette.TOOL_32_DETACH.getImage());
			else
				detachItem.setImage(ImagesPalette.TOOL_48_DETACH.getImage());
			detachItem.setToolTipText(TOOLTIP_DETACH);
			if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
				detachItem.setText(TEXT_DETACH);
		} else {
			if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
				detachItem.setImage(ImagesPalette.TOOL_32_ATTACH.getImage());
			else
				detachItem.setImage(ImagesPalette.TOOL_48_ATTACH.getImage());
			detachItem.setToolTipText(TOOLTIP_ATTACH);
			if (UIComponentsPlugin.getDefault().getShowTextsOnToolbarsPreference())
				detachItem.setText(TEXT_ATTACH);
		}
	}

	public void detach() {
		// The networks part stack is looked up by id; the attach branch moves the part back into
		// it.
		MElementContainer stack = (MElementContainer)modelService.find("com.pelviza.xctung.network.partstack.networks", application);
		if (isAttached()) {
			// Opens the part in its own window at x=200, y=200 with a size of 900 by 700, then
			// tags the new parent container as NoClose and NoMove.
			modelService.detach(networkViewPart, 200, 200, 900, 700);
			networkViewPart.getParent().getTags().add("NoClose");
			networkViewPart.getParent().getTags().add("NoMove");

			// The part's grandparent widget is the detached window's Shell. Its existing Close
			// listeners are all removed, so closing that window runs only the handler added below.
			for (Listener l: ((Shell)networkViewPart.getParent().getParent().getWidget()).getListeners(SWT.Close)) {
				((Shell)networkViewPart.getParent().getParent().getWidget()).removeListener(SWT.Close, l);
			}
			((Shell)networkViewPart.getParent().getParent().getWidget()).addListener(SWT.Close, new Listener() {
				@Override
				public void handleEvent(Event event) {
					// If the view has already been attached again, the close is not intercepted
					// here.
					if (isAttached())
						return;
					MElementContainer stack = (MElementContainer)modelService.find("com.pelviza.xctung.network.partstack.networks", application);
					// Moving to index size() places the part last, so after the move the element
					// at size()-1 is the part and gets selected.
					modelService.move(networkViewPart, stack, stack.getChildren().size());
					stack.setSelectedElement((MUIElement)stack.getChildren().get(stack.getChildren().size() - 1));
					// As after the Attach button: the toolbar elements are built again, so their menus
					// do not stay with the closing window's shell.
					showNetworkTopology(showTopologyMenuItem.getSelection(), true);
					// Marks the view as attached before the detached window is closed.
					setAttached(true);
					((Shell)event.widget).close();
				}
			});
		} else {
			// Attach path: the part is moved back to the end of the networks stack and selected,
			// the same way as in the close listener.
			modelService.move(networkViewPart, stack, stack.getChildren().size());
			stack.setSelectedElement((MUIElement)stack.getChildren().get(stack.getChildren().size() - 1));
		}
		
		// Force to update the toolbar elements.
		showNetworkTopology(showTopologyMenuItem.getSelection(), true);
		
		// The detach branch ends with attached false and the attach branch with attached true.
		setAttached(!isAttached());
	}

	@PreDestroy
	public void dispose() {
		// Each resource is checked for null and most fields are reset to null, so a second call
		// skips what is already released.
		if (fIC != null) fIC.dispose();
		if (searchTooltip != null) {
			searchTooltip.dispose();
			searchTooltip = null;
		}
		if (networkViewerComposite != null) {
			networkViewerComposite.dispose();
			networkViewerComposite = null;
		}
		if (toolsMenu != null) {
			toolsMenu.dispose();
			toolsMenu = null;
		}
		if (displayMenu != null) {
			displayMenu.dispose();
			displayMenu = null;
		}
		// The status saved from earlier viewers is cleared, not disposed.
		if (networkControlStatus != null) networkControlStatus.clear();
	}

	/**
	 * The focus and persist hooks are intentionally empty.
	 */
	@Focus
	public void setFocus() {
		
	}

	@Persist
	public void save() {
		
	}

	public void highlight() {
		// Highlights the parent of the stack, which is the main composite holding both the toolbar
		// row and the viewer.
		XctungPlugin.highlightWidget(networkViewerStackComposite.getParent());
	}
	
	public void refresh() {
		// Delegates to the current viewer, which exists from initialize until dispose.
		networkViewerComposite.refresh();
	}
	
	/**
	 * Sets if the network must be shown as a graph or a table.
	 * 
	 * @param showTopology {@code true} to show the network as a graph, 
	 * 						{@code false} to show the network as a table.
	 * @param force {@code true} to force to switch the network view, {@code false}
	 * 				otherwise.
	 */
	private void showNetworkTopology(boolean showTopology, boolean force) {
		// Returns without rebuilding when the requested mode is already shown. force bypasses
		// this for both graph and table mode.
		if (!force && (showTopology && networkViewerComposite instanceof NetworkTopologyControl
				|| !showTopology && networkViewerComposite instanceof NetworkTableControl))
			return;
		
		// The display button icon and tooltip follow the mode being shown. The null checks cover
		// calls made before the toolbar exists.
		if (displayItem != null && showTopology) {
			if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
				displayItem.setImage(ImagesPalette.TOOL_32_NETWORK_STYLE_GRAPH.getImage());
			else 
				displayItem.setImage(ImagesPalette.TOOL_48_NETWORK_STYLE_GRAPH.getImage());
			displayItem.setToolTipText(TOOLTIP_DISPLAY_TOPOLOGY);
		} else if (displayItem != null) {
			if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
				displayItem.setImage(ImagesPalette.TOOL_32_NETWORK_STYLE_TABLE.getImage());
			else 
				displayItem.setImage(ImagesPalette.TOOL_48_NETWORK_STYLE_TABLE.getImage());
			displayItem.setToolTipText(TOOLTIP_DISPLAY_TABLE);
		}
		
		// The outgoing viewer's status is captured before it is disposed, so the new viewer can
		// take it over. getStatus receives the previous status object.
		if (networkViewerComposite != null) {
			networkControlStatus = networkViewerComposite.getStatus(networkControlStatus);
			networkViewerComposite.dispose();
		}

		// Both control types are built on the stack composite with the main toolbar, the device
		// and this view.
		if (showTopology) networkViewerComposite = new NetworkTopologyControl(networkViewerStackComposite, networkToolbar, xbeeDevice, this);
		else              networkViewerComposite = new NetworkTableControl(networkViewerStackComposite, networkToolbar, xbeeDevice, this);
		
		// The search field is pointed at the new viewer; otherwise it would still target the
		// disposed one.
		searchNodesControl.setSearchNodesInterface(networkViewerComposite);

		// Applied only when a status was captured; the first build in initialize has none.
		if (networkControlStatus != null) networkViewerComposite.applyStatus(networkControlStatus);
		networkViewerComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		((StackLayout)networkViewerStackComposite.getLayout()).topControl = networkViewerComposite;
		// The new control becomes the stack's top control, and layout() is needed for the stack to
		// show it.
		networkViewerStackComposite.layout();
	}

	/**
	 * The perspective manager comes from the plugin singleton and maps this part to its device.
	 */
	private NetworkPerspectiveManager getNetworkManager() {
		return NetworkPluginUI.getDefault().getNetworksPerspectiveManager();
	}


}
