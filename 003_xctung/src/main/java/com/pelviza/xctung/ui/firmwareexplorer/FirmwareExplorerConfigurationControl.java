package com.pelviza.xctung.ui.firmwareexplorer;

import com.pelviza.xctung.ui.configuration.AbstractFirmwareExplorerControl;
import com.pelviza.xctung.ui.configuration.XBeeSettingControlChangeListener;
import com.pelviza.xctung.ui.configuration.XBeeSettingsComposite;
import com.pelviza.xctung.ui.tools.FirmwareExplorerDialog;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * This class is in charge of creating and holding the components required to
 * manage the XBee device configuration.
 * 
 */
public class FirmwareExplorerConfigurationControl extends AbstractFirmwareExplorerControl {

	// Variables.
	CTabFolder tabFolder;
	/**
	 * These three lists are kept index-aligned with the tabs, so the tab folder's selection index
	 * is used directly to look up each one.
	 */
	ArrayList settingsComposites = new ArrayList();
	ArrayList settingsHolders = new ArrayList();
	private ArrayList tabItems = new ArrayList();
	private List changeListeners = new ArrayList();

	/**
	 * Class constructor that only receives the reference to the parent 
	 * composite and the firmware explorer dialog.
	 * 
	 * @param parent The parent composite.
	 * @param explorer The parent firmware explorer dialog reference.
	 */
	public FirmwareExplorerConfigurationControl(Composite parent, 
			FirmwareExplorerDialog explorer) {
		super(parent, explorer, false);
	}

	/**
	 * Class constructor.
	 * 
	 * @param parent The parent composite.
	 * @param explorer The parent firmware explorer dialog reference.
	 * @param hierarchical Flag passed on to the parent control.
	 */
	public FirmwareExplorerConfigurationControl(Composite parent, 
			FirmwareExplorerDialog explorer, boolean hierarchical) {
		super(parent, explorer, hierarchical);
	}
	
	@Override
	protected void createHolder() {
		// Stays hidden until createContents finds a firmware to show.
		tabFolder = new CTabFolder(this, SWT.FLAT);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		tabFolder.setUnselectedImageVisible(true);
		tabFolder.setUnselectedCloseVisible(false);
		tabFolder.setMinimizeVisible(false);
		tabFolder.setMaximizeVisible(false);
		tabFolder.setSimple(true);
		tabFolder.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		tabFolder.setSelectionBackground(ColorsPalette.COLOR_WHITE.getColor());
		applyTabStyle(false);
		
		tabFolder.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				// Focuses the holder, refreshes the settings and reapplies any search highlight on
				// the newly selected network tab.
				if (settingsHolders.size() > 0)
					((ScrolledComposite)settingsHolders.get(tabFolder.getSelectionIndex())).setFocus();
				if (settingsComposites.size() > 0) {
					((XBeeSettingsComposite)settingsComposites.get(tabFolder.getSelectionIndex())).updateSettings();
					if (searchText.getText().length() > 0)
						((XBeeSettingsComposite)settingsComposites.get(tabFolder.getSelectionIndex())).highlightSetting(searchText.getText());
				}
			}
		});
		
		tabFolder.setVisible(false);
	}
	
	@Override
	public void createContents() {
		// Dispose old contents if required.
		for (XBeeSettingsComposite settingsComposite: (ArrayList<XBeeSettingsComposite>)settingsComposites)
			settingsComposite.dispose();
		settingsComposites.clear();
		for (ScrolledComposite settingsHolder: (ArrayList<ScrolledComposite>)settingsHolders)
			settingsHolder.dispose();
		settingsHolders.clear();
		for (CTabItem tabItem: (ArrayList<CTabItem>)tabItems)
			tabItem.dispose();
		tabItems.clear();
		// Hides the tab strip while rebuilding. It does nothing when there is no firmware.
		applyTabStyle(false);
		
		if (xbeeFirmware == null) {
			tabFolder.setVisible(false);
			return;
		}
		
		tabFolder.setVisible(true);
		
		// One tab per network; labels and network numbers are 1-based.
		for (int i = 0; i < xbeeFirmware.getNumberOfNetworks(); i++) {
			CTabItem item = new CTabItem(tabFolder, SWT.NONE);
			item.setText("Network "+(i+1));
			item.setImage(ImagesPalette.OBJ_16_NETWORK.getImage());
			
			// Only scrolls when the origin is set explicitly through a point.
			ScrolledComposite scrolledComposite = new ScrolledComposite(tabFolder, SWT.V_SCROLL | SWT.H_SCROLL) {
				private boolean originRequested = false;
				// Calls to this int version are dropped unless the Point version came just before.
				// The flag clears after one use, so each Point call allows exactly one scroll.
				// This relies on the Point version delegating to this one.
				@Override
				public void setOrigin(int x, int y) {
					if (originRequested) {
						super.setOrigin(x, y);
						originRequested = false;
					}
				}
				
				@Override
				public void setOrigin(Point origin) {
					originRequested = true;
					super.setOrigin(origin);
				}
			};
			scrolledComposite.setBackgroundMode(SWT.INHERIT_DEFAULT);
			
			ScrollBar verticalBar = scrolledComposite.getVerticalBar();
			verticalBar.setIncrement(10);
			scrolledComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
			GridLayout containerLayout = new GridLayout(1, false);
			containerLayout.verticalSpacing = 0;
			containerLayout.horizontalSpacing = 0;
			containerLayout.marginWidth = 0;
			containerLayout.marginHeight = 0;
			scrolledComposite.setLayout(containerLayout);
			scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			scrolledComposite.setExpandHorizontal(true);
			scrolledComposite.setExpandVertical(true);
			tabFolder.setSelection(i);
			
			// Read-only when settings cannot be written. The last flag is true only when settings
			// can be edited but not written.
			XBeeSettingsComposite settingsComposite = new XBeeSettingsComposite(scrolledComposite, null,
					!canWriteSettings, (i+1), (!canWriteSettings && canEditSettings));
			// Listeners added before this rebuild are attached to each new composite.
			// addChangeListener covers composites that already exist.
			for (XBeeSettingControlChangeListener listener: (List<XBeeSettingControlChangeListener>)changeListeners)
				settingsComposite.addChangeListener(listener);
			scrolledComposite.setContent(settingsComposite);
			// With expand enabled and a zero minimum, the content fills the visible area and has
			// no scroll range until a larger minimum is set.
			scrolledComposite.setMinHeight(0);
			scrolledComposite.setMinWidth(0);
			item.setControl(scrolledComposite);
			settingsComposites.add(settingsComposite);
			settingsHolders.add(scrolledComposite);
			tabItems.add(item);
		}
		
		tabFolder.setSelection(0);
		((ScrolledComposite)settingsHolders.get(0)).setFocus();
		// The tab strip shows only for firmware that supports multiple networks.
		applyTabStyle(xbeeFirmware.supportsMultipleNetworks());
	}

	@Override
	public XBeeSettingsComposite getCurrentXBeeSettingsContainer() {
		// Returns null when no tabs exist, that is, when no firmware is loaded.
		if (settingsComposites.size() > 0) 
			return (XBeeSettingsComposite)settingsComposites.get(tabFolder.getSelectionIndex());
		return null;
	}
	
	@Override
	public ArrayList getXBeeSettingsContainers() {
		// Returns the internal list itself, not a copy.
		return settingsComposites;
	}
	
	@Override
	public Control getSettingsCompositeHolder() {
		if (settingsHolders.size() > 0) 
			return (Control)settingsHolders.get(tabFolder.getSelectionIndex());
		return null;
	}
	
	/**
	 * Updates the style of the tab folder according to the given flag.
	 * 
	 * @param multiNetwork <code>true</code> to show the network tabs,
	 * 					   <code>false</code> otherwise.
	 */
	private void applyTabStyle(boolean multiNetwork) {
		if (xbeeFirmware == null)
			return;
		if (multiNetwork) {
			tabFolder.setTabHeight(25);
			tabFolder.setSingle(false);
			tabFolder.setBorderVisible(true);
		} else {
			// A zero tab height with single mode hides the header, so a lone network looks like
			// plain content.
			tabFolder.setTabHeight(0);
			tabFolder.setSingle(true);
			tabFolder.setBorderVisible(false);
		}
		tabFolder.layout(true);
	}

	@Override
	public ArrayList getDirtySettings() {
		// Returns null when there is no container, while getSelectedSettings returns an empty
		// list; callers must handle both.
		if (getCurrentXBeeSettingsContainer() != null)
			return getCurrentXBeeSettingsContainer().getModifiedSettings();
		return null;
	}
	
	@Override
	public ArrayList getSelectedSettings() {
		if (getCurrentXBeeSettingsContainer() != null)
			return getCurrentXBeeSettingsContainer().getSelectedSettings();
		return new ArrayList();
	}
	
	/**
	 * Adds the given {@code XBeeSettingControlChangeListener} to be notified
	 * when a change occurs in the settings composite.
	 * 
	 * @param listener The {@code XBeeSettingControlChangeListener} to add.
	 */
	public void addChangeListener(XBeeSettingControlChangeListener listener) {
		// Duplicates are not stored, so composites built later receive each listener once.
		synchronized (changeListeners) {
			if (!changeListeners.contains(listener))
				changeListeners.add(listener);
		}
		for (XBeeSettingsComposite composite: (ArrayList<XBeeSettingsComposite>) settingsComposites)
			composite.addChangeListener(listener);
	}
	
	/**
	 * Removes the given {@code XBeeSettingControlChangeListener} from the list
	 * of listeners notified when a change occurs in the settings composite.
	 * 
	 * @param listener The {@code XBeeSettingControlChangeListener} to remove.
	 */
	public void removeChangeListener(XBeeSettingControlChangeListener listener) {
		synchronized (changeListeners) {
			if (changeListeners.contains(listener))
				changeListeners.remove(listener);
		}
		for (XBeeSettingsComposite composite: (ArrayList<XBeeSettingsComposite>) settingsComposites)
			composite.removeChangeListener(listener);
	}
}
