package com.pelviza.xctung.ui.configuration;

import com.pelviza.xctung.ui.views.XBeeConfigurationView;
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

/**
 * Extension of the {@link AbstractFirmwareConfigControl} class which includes a 
 * {@link CTabFolder} to display the available networks of a firmware.
 * 
 */
public class FirmwareConfigurationControl extends AbstractFirmwareConfigControl {
	
	CTabFolder tabFolder;
	/**
	 * These three lists are kept index-aligned with the tabs. Entry i of settingsContainers,
	 * scrolledComposites and tabItems belongs to tab i, so a tab selection index picks from any of
	 * them.
	 */
	ArrayList settingsContainers = new ArrayList();
	ArrayList scrolledComposites = new ArrayList();

	private ArrayList tabItems = new ArrayList();
	
	/**
	 * Listeners are kept here so that containers built later in createContents receive the same
	 * listeners.
	 */
	private List changeListeners = new ArrayList();

	/**
	 * Class constructor. Instantiates a new {@code FirmwareConfigurationControl}
	 * object with the given parameters.
	 * 
	 * @param parent Composite that owns this configuration control.
	 * @param configView Parent {@code XBeeConfigurationView}.
	 * @param canWrite Whether this configuration container allows to write the settings 
	 * in the XBee device associated or not.
	 */
	public FirmwareConfigurationControl(Composite parent, XBeeConfigurationView configView, boolean canWrite) {
		super(parent, configView, canWrite);
	}

	@Override
	protected void createHolder() {
		tabFolder = new CTabFolder(this, SWT.FLAT);
		tabFolder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		tabFolder.setUnselectedImageVisible(true);
		tabFolder.setUnselectedCloseVisible(false);
		tabFolder.setMinimizeVisible(false);
		tabFolder.setMaximizeVisible(false);
		tabFolder.setSimple(true);		
		tabFolder.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		tabFolder.setSelectionBackground(ColorsPalette.COLOR_WHITE.getColor());
		applyTabStyle(false);
		tabFolder.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (scrolledComposites.size() > 0) {
					ScrolledComposite curPage = (ScrolledComposite) scrolledComposites.get(tabFolder.getSelectionIndex());
					curPage.setFocus();
				}
				if (settingsContainers.size() > 0) {
					((XBeeSettingsComposite)settingsContainers.get(tabFolder.getSelectionIndex())).updateSettings();
					//Re - highlight the setting for new visible group container
					if (searchText.getText().length()>0)
						((XBeeSettingsComposite)settingsContainers.get(tabFolder.getSelectionIndex())).highlightSetting(searchText.getText());
				}			
			}
		});
		// The folder stays hidden until createContents finds a firmware.
		tabFolder.setVisible(false);
	}

	@Override
	public void createContents() {
		// Clear the previous settings.
		for(CTabItem tabItem:(ArrayList<CTabItem>)tabItems){
			// Old tabs, containers and scrolled pages are all disposed so that repeated calls do
			// not stack extra pages in the folder.
			tabItem.dispose();
		}
		tabItems.clear();
		for(XBeeSettingsComposite comp : (ArrayList<XBeeSettingsComposite>)settingsContainers)
		{
			comp.dispose();
		}
		settingsContainers.clear();
		for(ScrolledComposite comp : (ArrayList<ScrolledComposite>)scrolledComposites)
		{
			comp.dispose();
		}
		scrolledComposites.clear();
		
		// Collapses the tab strip before rebuilding. This does nothing while xbeeFirmware is null.
		applyTabStyle(false);

		// Verify if there is a selected firmware, if not hide the tab folder.
		if(xbeeFirmware == null) {
			tabFolder.setVisible(false);
			return;
		}
		
		tabFolder.setVisible(true);
		for(int i = 0; i < xbeeFirmware.getNumberOfNetworks(); i++)
		{
			// Previous settings cleared, now create settings tree components and add them to its tabs.
			CTabItem tabItem = new CTabItem (tabFolder, SWT.NONE);
			tabItem.setText("Network " + (i+1));
			tabItem.setImage(ImagesPalette.OBJ_16_NETWORK.getImage());
			// Only origin changes requested through setOrigin(Point) are applied.
			ScrolledComposite comp = new ScrolledComposite(tabFolder, SWT.V_SCROLL | SWT.H_SCROLL){
				private boolean originPending = false;
				@Override
				public void setOrigin(int x, int y) {
					if(originPending) {
						super.setOrigin(x,y); 
						originPending = false;
					}
				}
				@Override
				public void setOrigin(Point p) { 
					originPending = true; 
					super.setOrigin(p);
				}
			};
			comp.setBackgroundMode(SWT.INHERIT_DEFAULT);
			comp.getVerticalBar().setIncrement(10);
			comp.setBackground(ColorsPalette.COLOR_WHITE.getColor());
			GridLayout layout = new GridLayout(1, false);
			layout.verticalSpacing = 0;
			layout.horizontalSpacing = 0;
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			comp.setLayout(layout);
			comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			comp.setExpandHorizontal(true);
			comp.setExpandVertical(true);

			// To workaround origin management, all settings are created in the firmware tabs.
			// The first one is selected and set as current.
			tabFolder.setSelection(i);
			
			// The container is read-only when writing is not allowed. The network number passed is
			// 1-based.
			XBeeSettingsComposite settingsContainer = new XBeeSettingsComposite(comp, null, !canWriteSettings, i+1, false);
			// Attach the listeners to the new container
			for(XBeeSettingControlChangeListener listener:(List<XBeeSettingControlChangeListener>)changeListeners){
				settingsContainer.addChangeListener(listener);
			}
			
			comp.setContent(settingsContainer);
			// With expand on and minimum size 0, the page fills the viewport and its minimum size
			// never forces scroll bars.
			comp.setMinHeight(0);	
			comp.setMinWidth(0);
			tabItem.setControl(comp);
			settingsContainers.add(settingsContainer);
			scrolledComposites.add(comp);
			tabItems.add(tabItem);
		}
		// The loop left the last tab selected, so the first one is selected again here.
		tabFolder.setSelection(0);
		((ScrolledComposite) scrolledComposites.get(0)).setFocus();
		// The tab strip is shown only for firmware with multiple networks.
		applyTabStyle(xbeeFirmware.supportsMultipleNetworks());

		// Show the open perspectives message if the list of local devices is empty, otherwise the select device message.
		if(getXBeeDevicesManager().getLocalXbeeDevices() != null && getXBeeDevicesManager().getLocalXbeeDevices().size() <= 0)
			configurationView.showOpenPerspectivesMessage(true);
		else
			configurationView.showSelectDeviceMessage(true);
	}
	
	@Override
	public XBeeSettingsComposite getCurrentXBeeSettingsContainer() {
		if(settingsContainers.size() > 0)
			return (XBeeSettingsComposite) settingsContainers.get(tabFolder.getSelectionIndex());
		else 
			return null;
	}

	@Override
	public ArrayList getXBeeSettingsContainers(){
		return settingsContainers;
	}
	
	@Override
	public Control getSettingsCompositeHolder() {
		if(scrolledComposites.size() > 0)
			return (Control) scrolledComposites.get(tabFolder.getSelectionIndex() == -1 ? 0 : tabFolder.getSelectionIndex());
		else
			return null;
	}
	
	/**
	 * Shows or hides the network tabs of the tab folder.
	 */
	private void applyTabStyle(boolean visible){
		// Tab height 0 with single mode hides the strip while the pages can still be switched by
		// setSelection.
		if(xbeeFirmware == null)
			return;
		if(visible){
			tabFolder.setTabHeight(25);
			tabFolder.setSingle(false);
			tabFolder.setBorderVisible(true);
		}else{
			tabFolder.setTabHeight(0);
			tabFolder.setSingle(true);
			tabFolder.setBorderVisible(false);
		}
		tabFolder.layout(true);
	}

	/**
	 * Returns all the settings of the target XBee with modifications that were written
	 * or not written into it. All other possible settings are empty.
	 * 
	 * @return ArrayList with the dirty settings (modified settings that were no written into 
	 * the target XBee).
	 */
	@Override
	public ArrayList getDirtySettings(){
		// Only the container of the selected tab is consulted. The result is null when no
		// containers exist.
		if (getCurrentXBeeSettingsContainer() != null)
			return getCurrentXBeeSettingsContainer().getModifiedSettings();
		else
			return null;
	}
	
	/**
	 * Returns the selected settings of the target XBee. This method is useful when 
	 * the user wants to refresh the values just from a single group or a single setting. 
	 
	 * @return ArrayList with the selected settings.
	 */
	@Override
	public ArrayList getSelectedSettings(){
		if (getCurrentXBeeSettingsContainer() != null)
			return getCurrentXBeeSettingsContainer().getSelectedSettings();
		else
			return null;
	}
	
	/**
	 * Adds a {@link XBeeSettingControlChangeListener listener} to this settings composite.
	 * 
	 * @param listener The new {@link XBeeSettingControlChangeListener listener} to be added 
	 *                 to the settings composite.
	 */
	public void addChangeListener(XBeeSettingControlChangeListener listener){
		synchronized (changeListeners) {
			// Duplicates are not stored again, but the listener is still forwarded to every
			// existing container.
			if (!changeListeners.contains(listener))
			changeListeners.add(listener);
		}

		for(XBeeSettingsComposite comp:(ArrayList<XBeeSettingsComposite>)settingsContainers){
			comp.addChangeListener(listener);
		}
	}

	/**
	 * Removes the given {@link XBeeSettingControlChangeListener listener} from this 
	 * settings composite.
	 * 
	 * @param listener The {@link XBeeSettingControlChangeListener listener} to be removed 
	 *                 from the settings composite.
	 */
	public void removeChangeListener(XBeeSettingControlChangeListener listener){
		synchronized (changeListeners) {
			// The listener is removed from every existing container even if it was not stored
			// here.
			if (changeListeners.contains(listener))
			changeListeners.remove(listener);
		}

		for(XBeeSettingsComposite comp:(ArrayList<XBeeSettingsComposite>)settingsContainers){
			comp.removeChangeListener(listener);
		}
	}	
}
