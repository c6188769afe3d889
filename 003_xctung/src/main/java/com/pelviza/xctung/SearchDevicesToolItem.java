/*
 * A toolbar push button that opens a popup search box and highlights the matching radio-module
 * buttons in the devices view. The constructor builds the popup and registers the item with the
 * devices manager. Local-device add and remove events then enable the item, and disable it once
 * the manager reports no local devices. The popup's search control calls back through
 * highlightNodes and unHighlightNodes. Each search first clears old highlights, then walks every
 * local button and its remote buttons, scrolls to the first match and sets a success or error
 * icon. The view's button composite is looked up lazily from the workbench model and cached.
 */
package com.pelviza.xctung;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.managers.XBeeDevicesManager;
import com.pelviza.xctung.ui.configuration.LocalXBeeButton;
import com.pelviza.xctung.ui.configuration.LocalXBeeButtonsComposite;
import com.pelviza.xctung.ui.configuration.RemoteXBeeButton;
import com.pelviza.xctung.ui.views.XBeeDevicesView;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.customization.ApplicationCustomization;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.uicomponents.widgets.PopupComposite;
import com.pelviza.xctung.uicomponents.widgets.searchnodes.SearchFilter;
import com.pelviza.xctung.uicomponents.widgets.searchnodes.SearchNodesControl;
import com.pelviza.xctung.uicomponents.widgets.searchnodes.SearchNodesInterface;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;

public class SearchDevicesToolItem extends ToolItem implements IXBeeDevicesListener, ApplicationCustomization, SearchNodesInterface {
	
/*--------------------------------------------------------------------------------------------
 * CLASS ATTRIBUTES
 *--------------------------------------------------------------------------------------------*/

	private XBeeDevicesManager devicesManager;
	
	/**
	 * Filled on the first successful lookup in getLocalButtonsComposite. It stays null, and the
	 * lookup is retried, while the devices part cannot be found in the model.
	 */
	private LocalXBeeButtonsComposite localButtonsComposite;
	
	ToolBar toolBar;
	
	SearchNodesControl searchNodesControl;
	
	/**
	 * Replaced whenever createPopup runs; the selection listener rebuilds it if the current one
	 * has been disposed.
	 */
	PopupComposite popup;
	
	/**
	 * Snapshot of the search text taken in unHighlightNodes, so a rebuilt popup can start with the
	 * last query instead of an empty box.
	 */
	String searchText = "";
	
/*--------------------------------------------------------------------------------------------
 * CONSTRUCTOR METHODS
 *--------------------------------------------------------------------------------------------*/
	public SearchDevicesToolItem(ToolBar toolBar) {
		super(toolBar, SWT.PUSH | SWT.CENTER);
		
		this.toolBar = toolBar;
		
		final SearchDevicesToolItem item = this;
		
		item.setImage(ImagesPalette.TOOL_24_FIND_DEVICES.getImage());
		item.setToolTipText("Find radio modules");
		// Starts disabled; localDeviceAdded enables it when the first local device appears.
		item.setEnabled(false);
		item.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Anchor is the item's bottom-left corner in toolbar coordinates, e.g. bounds
				// x=10, y=0, height=24 give (10, 24). Mapping with a null target converts it to
				// display coordinates, so the popup opens just under the icon.
				Point selectedPoint = new Point(((ToolItem)event.getSource()).getBounds().x, ((ToolItem)event.getSource()).getBounds().y + ((ToolItem)event.getSource()).getBounds().height);
				Point relativeSelectedPoint = XctungPlugin.getStandardDisplay().map(toolBar, null, selectedPoint);
				if (popup == null || popup.isDisposed()) {
					createPopup(toolBar.getParent());
					// A freshly built popup has an empty search control, so the saved text is
					// restored into it.
					searchNodesControl.setSearchText(searchText);
				}
				popup.show(relativeSelectedPoint);
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {}
		});
		
		// Built up front so searchNodesControl exists before unHighlightNodes reads its text.
		createPopup(toolBar.getParent());
		getDevicesManager().addXBeeDevicesListener(this);
		// The manager outlives the toolbar, so a disposed item leaves it.
		addDisposeListener(e -> getDevicesManager().removeXBeeDevicesListener(this));
	}

	
/*--------------------------------------------------------------------------------------------
 * LISTENERS METHODS
 *--------------------------------------------------------------------------------------------*/
	
@Override
	public void localDeviceAdded(XBeeDevice xbeeDevice) {
		setEnabled(true);
	}

	@Override
	public void localDeviceRemoved(XBeeDevice xbeeDevice) {
		// Only an empty local-device list disables the item; removing one of several devices keeps
		// it enabled.
		if (getDevicesManager().getLocalXbeeDevices().size() == 0)
			setEnabled(false);
	}

	@Override
	public void remoteDeviceAdded(XBeeDevice localDevice, XBeeDevice remoteDevice) {}
	
	@Override
	public void remoteDeviceRemoved(XBeeDevice localDevice, XBeeDevice remoteDevice) {}

	@Override
	public void selectedLocalDevice(XBeeDevice xbeeDevice) {}

	@Override
	public void selectedRemoteDevice(XBeeDevice localXbeeDevice, XBeeDevice remoteXbeeDevice) {}

	@Override
	public void refreshDeviceInfo(XBeeDevice localXbeeDevice, XBeeDevice remoteXbeeDevice) {}
	
	@Override
	public void synchModuleInfo(XBeeDevice mainDevice, boolean atCommands, boolean firmwareUpdate, boolean ios, boolean connectionType, boolean flowControl) {}

	@Override
	public void deviceRediscovered(XBeeDevice mainDevice, XBeeDevice remoteDevice) {}
	
	/**
	 * Always answers true; the item has nothing to check before a firmware update.
	 */
	@Override
	public boolean preUpdateFirmware(XBeeDevice xbeeDevice) {return true;}
	
	@Override
	public void postUpdateFirmware(XBeeDevice xbeeDevice) {}

/*--------------------------------------------------------------------------------------------
 * COMPONENTS METHODS
 *--------------------------------------------------------------------------------------------*/
	
	final void createPopup(Composite parent) {
		
		// The popup belongs to the parent's shell rather than to the toolbar.
		popup = new PopupComposite(parent.getShell());

		Composite composite = new Composite(popup, SWT.NONE);
		// Two columns: the label spans both, then the search control and the clear-text toolbar
		// sit side by side on the next row.
		GridLayout gl = new GridLayout(2, false);
		gl.verticalSpacing = 0;
		composite.setLayout(gl);
		composite.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, true));
		composite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		composite.setBackgroundMode(SWT.INHERIT_FORCE); // Inherit all parent colors
		
		Label searchLabel = new Label(composite, SWT.NONE);
		searchLabel.setText("Find radio modules");
		searchLabel.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		searchLabel.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 2, 1));
		searchLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		// Passing this as the SearchNodesInterface routes the control's searches to highlightNodes
		// and unHighlightNodes here.
		searchNodesControl = new SearchNodesControl(composite, this, false);
		searchNodesControl.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		
		// Clear text tool item.
		ToolBar toolBar = new ToolBar(composite, SWT.FLAT | SWT.HORIZONTAL);
		ToolItem resetToolItem = new ToolItem(toolBar, SWT.PUSH);
		resetToolItem.setImage(ImagesPalette.IMAGE_CLEAR_TEXT.getImage());
		resetToolItem.setToolTipText("Clear text");
		resetToolItem.setEnabled(true);
		resetToolItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				searchNodesControl.clearText();
			}
		});
		
		// Fixed pixel size, wide and tall enough for the label row and the search row.
		popup.setSize(195, 65);
		popup.setBackground(ColorsPalette.COLOR_WHITE.getColor());
	}

	
	/**
	 * Returns true if the filter-selected text of any local or remote device matches the pattern.
	 * The first match, in local-then-remote order, is scrolled into view; every match is
	 * highlighted. The tool icon shows the result.
	 */
	@Override
	public boolean highlightNodes(Pattern pattern, SearchFilter filter) {
		
		// Un-highlight previous nodes.
		unHighlightNodes();
		
		// Because unHighlightNodes has already reset the icon, a null pattern leaves the neutral
		// icon rather than the error one.
		if (pattern == null)
			return false;
		
		final SearchFilter filterInternal = filter;
		final Pattern patternInternal = pattern;
		
		final SearchDevicesToolItem item = this;
		// Besides being the return value, this flag makes scrolling happen once: only the first
		// hit scrolls, later hits are only highlighted.
		boolean match = false;
		// Iterate over local ZigBee nodes.
		for (LocalXBeeButton local : (ArrayList<LocalXBeeButton>) getLocalButtonsComposite().getLocalXBeeButtons()) {
			// Check if local node matches search filter.
			XBeeDevice localTag = local.getXBeeDevice();
			if (filterInternal.stringMatches(textForFilter(localTag, filterInternal), patternInternal)) {
				if (!match) {
					getLocalButtonsComposite().getScrolledComposite().showControl(local);
					match = true;
				}
				// Highlight match.
				local.highlightButton();
			}
			// Iterate over remote ZigBee nodes.
			for (final RemoteXBeeButton remote : local.getRemoteButtons()) {
				// Check if remote node matches search filter.
				XBeeDevice remoteTag = remote.getXBeeDevice();
				if (filterInternal.stringMatches(textForFilter(remoteTag, filterInternal), patternInternal)) {
					if (!match) {
						// Expand local ZigBee if remote ZigBee device matches the search criteria.
						if (!local.isExpanded()) {
							// A collapsed parent is expanded first. The scroll runs two seconds
							// later on the UI thread via syncExec, and the sleep happens on a
							// separate thread so the UI thread is not blocked.
							local.expandRemoteButtonsComposite();
							new Thread(){
								@Override
								public void run(){
									// An interrupt only cuts the delay short; the scroll still
									// runs.
									try {Thread.sleep(2000);} catch (InterruptedException ignored) {}
									XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
										
										@Override
										public void run() {
											getLocalButtonsComposite().getScrolledComposite().showControl(remote);
										}
									});
									
								}
							}.start();
						} else {
							// Scroll to found node. Just once regardless of the number of coincidences.
							getLocalButtonsComposite().getScrolledComposite().showControl(remote);
						}	
						match = true;
					}
					// Highlight match.
					remote.highlightButton();
				}
			}
		}

		// The icon keeps this result until the next unHighlightNodes resets it.
		if (match)
			item.setImage(ImagesPalette.TOOL_24_FIND_DEVICES_SUCCESS.getImage());
		else item.setImage(ImagesPalette.TOOL_24_FIND_DEVICES_ERROR.getImage());

		return match;
	}

	/**
	 * Resets the icon and saves the current search text. It then clears the highlight on every
	 * local button and each of its remote buttons. highlightNodes calls it before every search.
	 */
	@Override
	public void unHighlightNodes() {
		
		setImage(ImagesPalette.TOOL_24_FIND_DEVICES.getImage());
		// Reads from searchNodesControl, so this relies on createPopup having run.
		searchText = searchNodesControl.getSearchText();
		
		// Iterate over local ZigBee nodes.
		for (LocalXBeeButton local : (ArrayList<LocalXBeeButton>) getLocalButtonsComposite().getLocalXBeeButtons()) {
			// Un-highlight local ZigBee nodes.
			local.unHighlightButton();
			// Iterate over remote ZigBee nodes.
			for (RemoteXBeeButton remote : local.getRemoteButtons()) {
				// Un-highlight match.
				remote.unHighlightButton();
			}
		}
	}
	
	/**
	 * Returns the corresponding text to analyze depending on the specified
	 * filter.
	 * 
	 * @param device
	 *            The device that contains the information to analyze.
	 * @param filter
	 *            The filter to apply for the extracting the text.
	 * 
	 * @return The corresponding text depending on the applied filter.
	 * 
	 * @see SearchFilter#NI
	 * @see SearchFilter#MAC
	 * @see SearchFilter#SH
	 * @see SearchFilter#SL
	 * @see SearchFilter#MY
	 */
	private static String textForFilter(final XBeeDevice device, final SearchFilter filter) {
		// Stays empty for an IMEI filter on a device without an IMEI address, and for any filter
		// value not listed below.
		String result = "";
		switch (filter) {
		case MAC:	result = device.get64bitAddress().toString();
			break;
		// SH takes the first half of the 64-bit address string and SL the rest. A 16-character
		// string splits at index 8 into two 8-character halves; with an odd length, SL gets the
		// extra character.
		case SH:	result = device.get64bitAddress().toString().substring(0, device.get64bitAddress().toString().length() / 2);
			break;
		case SL:	result = device.get64bitAddress().toString().substring(device.get64bitAddress().toString().length() / 2);
			break;
		case NI:	result = device.getNodeIdentifier();
			break;
		// MY and NA both search the 16-bit address text.
		case MY:
		case NA:	result = device.get16bitAddress().toString();
			break;
		case IMEI:	
			if (device.getIMEIAddress() != null)
				result = device.getIMEIAddress().toString();
			break;
		}
		return result;
	}

/*--------------------------------------------------------------------------------------------
 * INTERNAL CLASS METHODS
 *--------------------------------------------------------------------------------------------*/

	@Override
	protected void checkSubclass () {}
	
/*--------------------------------------------------------------------------------------------
 * GETTER/SETTER/ADDER/CHECKER/RETRIEVER METHODS
 *--------------------------------------------------------------------------------------------*/
	
	private XBeeDevicesManager getDevicesManager(){
		// Fetched from the plugin on first use and cached; later calls reuse the same manager.
		if (devicesManager == null)
			devicesManager = XctungPlugin.getDefault().getXBeeDevicesManager();
		return devicesManager;
	}
	
	final LocalXBeeButtonsComposite getLocalButtonsComposite() {
		MPart part;
		if (localButtonsComposite == null) {
			// The view part is found by its id in the application model. A null result is returned
			// without caching, so a later call tries again.
			part = (MPart)PlatformUI.getWorkbench().getService(EModelService.class).find(
					"com.pelviza.xctung.part.xbeedevices", 
					PlatformUI.getWorkbench().getService(MApplication.class));
			
			if (part == null)
				return null;
			// The part's object is expected to be an XBeeDevicesView; the cast fails otherwise.
			XBeeDevicesView devicesView = (XBeeDevicesView)part.getObject();
			localButtonsComposite = devicesView.getLocalButtonsComposite();
		}
		return localButtonsComposite;
	}

}
