package com.pelviza.xctung.ui.configuration;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.comparators.RemoteButtonByFunctionComparator;
import com.pelviza.xctung.comparators.RemoteButtonByMacComparator;
import com.pelviza.xctung.comparators.RemoteButtonByNameComparator;
import com.pelviza.xctung.managers.ConfigurationPerspectiveManager;
import com.pelviza.xctung.managers.XBeeDevicesManager;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import java.util.ArrayList;
import java.util.Collections;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Composite containing a list of {@link RemoteXBeeButton} illustrating each
 * one of the remote {@link XBeeDevice} associated to a {@link LocalXBeeButton}.
 */
public class RemoteXBeeButtonsComposite extends Composite {

	/** Height */
	private int height = 40;
	
	LocalXBeeButton localXBeeButton;
	
	/** Internal remote buttons list */
	private ArrayList remoteButtons = new ArrayList();	

	private Label countLabel;
	
	private boolean removing = false;
	
	private ToolItem removeItem;
	
	private ConfigurationPerspectiveManager perspectiveManager;
	
	private XBeeDevicesManager xBeeDevicesManager;
	
	
	
	
	/**
	 * Constructor of a new instance of {@code RemoteXBeeButtonsComposite} class.
	 * 
	 * @param parent Parent composite.
	 * @param localXBeeButton Local button the remote buttons belong to.
	 */
	RemoteXBeeButtonsComposite(Composite parent, LocalXBeeButton localXBeeButton) {
		super(parent, SWT.NONE);
		this.localXBeeButton = localXBeeButton;
		
		setBackgroundMode(SWT.INHERIT_DEFAULT);
		setBackground(ColorsPalette.APPLICATION_TABS.getColor());
		
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		setLayout(layout);
		
		GridData gridData = new GridData(SWT.BOTTOM, SWT.CENTER, true, false);
		setLayoutData(gridData);	

		//Create the title
		Composite mainPanel = new Composite(this, SWT.NONE);
		GridLayout mainPanelLayout = new GridLayout(1, false);
		mainPanelLayout.marginHeight = 1;
		mainPanelLayout.marginWidth = 0;
		mainPanel.setLayout(mainPanelLayout);
		
		GridData mainPanelData = new GridData(SWT.FILL, SWT.FILL, true, true);
		mainPanelData.heightHint = 40;
		mainPanel.setLayoutData(mainPanelData);
		
		Composite titlePanel = new Composite(mainPanel, SWT.NONE);
		GridLayout titlePanelLayout = new GridLayout(1, false);
		titlePanelLayout.marginHeight = 0;
		titlePanel.setLayout(titlePanelLayout);
		
		GridData titlePanelData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		titlePanelData.verticalIndent = 1;
		titlePanelData.heightHint = 37;
		titlePanel.setLayoutData(titlePanelData);
		titlePanel.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		
		Composite panel = new Composite(titlePanel, SWT.NONE);
		GridLayout infoLayout = new GridLayout(4, false);
		infoLayout.marginHeight = 0;
		infoLayout.marginWidth = 0;
		infoLayout.horizontalSpacing = 0;
		panel.setLayout(infoLayout);
		GridData infoData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		infoData.verticalIndent = 4;
		panel.setLayoutData(infoData);
		
		panel.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		panel.setBackgroundMode(SWT.INHERIT_FORCE);

		Label titleImage = new Label(panel, SWT.NONE);
		GridData imageData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		imageData.horizontalIndent = 5;
		titleImage.setLayoutData(imageData);
		titleImage.setImage(ImagesPalette.OBJ_24_SEARCH_NODES_LOGO.getImage());
		
		countLabel = new Label(panel, SWT.NONE);
		GridData countData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		countData.horizontalIndent = 5;
		countLabel.setLayoutData(countData);
		countLabel.setText(""+remoteButtons.size());
		countLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		Label infoLabel = new Label(panel, SWT.NONE);
		GridData labelData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		infoLabel.setLayoutData(labelData);
		infoLabel.setText(" remote modules");
		infoLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		
    	final ToolBar toolBar = new ToolBar(panel, SWT.FLAT);
        GridData toolBarData = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
        toolBar.setLayoutData(toolBarData);
        
        //Create a new remove button.
        removeItem = new ToolItem(toolBar, SWT.NONE);
        removeItem.setImage(ImagesPalette.OBJ_24_DELETE.getImage());
        removeItem.setToolTipText("Remove the list of remote modules");
        removeItem.addSelectionListener(new SelectionListener(){
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				//Collapse the remote buttons list.
				RemoteXBeeButtonsComposite.this.localXBeeButton.collapseRemoteButtonsComposite(true, false);
			}
        });
	}
	
	/**
	 * Increases the height of this composite.
	 * 
	 * @param increment Height increment.
	 */
	public void increaseHeight(int increment){
		height = height + increment;
	}
	
	/**
	 * Decreases the height of this composite.
	 * 
	 * @param decrement Height decrement.
	 */
	public void decreaseHeight(int decrement){
		height = height - decrement;
		if(height < 0){
			height = 0;
		}
	}
	
	/**
	 * Sets the height of this composite.
	 * 
	 * @param newHeight The new composite height.
	 */
	public void setHeight(int newHeight){
		height = newHeight;
	}
	
	/**
	 * Returns the height of this composite.
	 * 
	 * @return The current composite height
	 */
	public int getHeight(){
		return height;
	}
	
	/**
	 * Adds a new remote button for the provided remote device.
	 * 
	 * @param remoteXBeeDevice The remote device to be represented in the new button.
	 * @return {@code true} if the button was added, {@code false} if one already exists.
	 */
	public boolean addRemoteButton(XBeeDevice remoteXBeeDevice){

		//Avoid creating several remote buttons for the same remote device.
		Control[] childs = getChildren();
		for(int i=0;i<childs.length;i++){
			Control child = childs[i];
			if(child instanceof RemoteXBeeButton){
				if(((RemoteXBeeButton)child).getData().equals(remoteXBeeDevice)){
					return false;
				}
			}
		}

		RemoteXBeeButton remoteButton = new RemoteXBeeButton(this, localXBeeButton, remoteXBeeDevice);
		remoteButtons.add(remoteButton);
		countLabel.setText(""+remoteButtons.size());
		countLabel.pack();
		countLabel.getParent().layout(true);
		
		localXBeeButton.enableExpandCollapseButton(true);
		
		return true;
	}
	
	/**
	 * Removes the button of the given remote device from the list of remote buttons.
	 * 
	 * @param remoteXBeeDevice The remote device whose button is removed.
	 * @return {@code true} if a button was removed.
	 */
	public boolean removeRemoteButton(XBeeDevice remoteXBeeDevice){
		for(int i=0;i<remoteButtons.size();i++){
			if(((RemoteXBeeButton)remoteButtons.get(i)).getData().equals(remoteXBeeDevice)){
				((RemoteXBeeButton)remoteButtons.get(i)).dispose();
				remoteButtons.remove(i);

				countLabel.setText(""+remoteButtons.size());
				countLabel.pack();
				countLabel.getParent().layout(true);
				
				if(remoteButtons.size() == 0){
					localXBeeButton.enableExpandCollapseButton(false);
					localXBeeButton.collapseRemoteButtonsComposite(false, false);
				}
				layout();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Clears the remote buttons composite.
	 */
	public void clearRemoteButtons(){
		while(!remoteButtons.isEmpty()){
			((RemoteXBeeButton)remoteButtons.remove(0)).dispose();
		}

		countLabel.setText(""+remoteButtons.size());
		countLabel.pack();
		countLabel.getParent().layout(true);
		localXBeeButton.enableExpandCollapseButton(false);
	}
	
	/**
	 * Returns a list of remote buttons in this composite.
	 * 
	 * @return a list containing a {@link RemoteXBeeButton} for each remote device.
	 */
	public ArrayList getRemoteButtons(){
		ArrayList buttons = new ArrayList();
		Control[] childs = getChildren();
		for(int i=0;i<childs.length;i++){
			Control child = childs[i];
			if(child instanceof RemoteXBeeButton){
				buttons.add((RemoteXBeeButton)child);
			}
		}
		return buttons;		
	}
	
	/**
	 * Returns the internal list of remote buttons of this composite.
	 * 
	 * @return the internal list of {@link RemoteXBeeButton}.
	 */
	public ArrayList getRemoteXBeeButtons(){
		return remoteButtons;		
	}
	
	/**
	 * Returns the actual height this composite needs to display all
	 * the remote buttons it contains.
	 * 
	 * @return The needed height to display all the container remote buttons.
	 */
	public int getActualHeight(){
		int result = 0;
		ArrayList childs = remoteButtons;
		for(int i=0;i<childs.size();i++){
			RemoteXBeeButton child = (RemoteXBeeButton)childs.get(i);
			result += child.getHeight();
		}
		return result + 40;
	}
	
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		return super.computeSize(wHint, height, changed);
	}
	
	@Override
	public void setBounds(int x,int y,int width,int height){
		if(!removing)
			((GridLayout)getLayout()).marginTop = height - getActualHeight();
		super.setBounds(x,y,width,height);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.swt.widgets.Widget#dispose()
	 */
	@Override
	public void dispose() {
		clearRemoteButtons();
		
		super.dispose();
	}
	
	public void setRemovingButton(boolean removing){
		this.removing = removing;
	}
	
	public void enableRemoveButtons(boolean enabled){
		removeItem.setEnabled(enabled);
		ArrayList children = getRemoteButtons();
		for(int i=0;i<children.size();i++){
			RemoteXBeeButton remoteButton = (RemoteXBeeButton)children.get(i);
			remoteButton.enableRemoveButton(enabled);
		}
	}
	
	/**
	 * Sorts the remote XBee device buttons in the provided sorting.
	 * 
	 * @param sorting 0 (name), 1 (function), 2 (MAC), 3 keeps the current order.
	 */
	public void sortButtons(int sorting){
		if(remoteButtons.size() == 0)
			return;

		// The first button before sorting is the anchor for reordering.
		RemoteXBeeButton button1 = (RemoteXBeeButton)remoteButtons.get(0);
		switch(sorting){
			case 0:
				Collections.sort(remoteButtons, new RemoteButtonByNameComparator());
				break;
			case 1:
				Collections.sort(remoteButtons, new RemoteButtonByFunctionComparator());
				break;
			case 2:
				Collections.sort(remoteButtons, new RemoteButtonByMacComparator());
				break;
			case 3:
				break;
			default:
				Collections.sort(remoteButtons, new RemoteButtonByNameComparator());
				break;
		}
		((RemoteXBeeButton)remoteButtons.get(0)).moveAbove(button1);
		for(int i=1; i < remoteButtons.size(); i++){
			button1 = (RemoteXBeeButton)remoteButtons.get(i);
			button1.moveBelow((RemoteXBeeButton)remoteButtons.get(i-1));
		}
		refreshButtonList();
		this.layout();
	}
	
	/**
	 * Moves up the selected button.
	 */
	public void moveButtonUp(){
		
		if(remoteButtons.size() == 0)
			return;
		
		if(getXBeeDevicesManager().getSelectedXBeeDevice() == null)
			return;

		RemoteXBeeButton button = getPerspectiveManager().getRemoteButton(localXBeeButton.getXBeeDevice(),getXBeeDevicesManager().getSelectedXBeeDevice());
		if(button != null){
			if(!isFirstButton(button)){
				for (int i=0;i<remoteButtons.size();i++){
					if(((RemoteXBeeButton)remoteButtons.get(i)).equals(button)){
						((RemoteXBeeButton)remoteButtons.get(i)).moveAbove((RemoteXBeeButton)remoteButtons.get(i-1));
						break;
					}
				}
				refreshButtonList();
				this.layout();
				return;
			}
		}
	}
	
	
	/**
	 * Moves down the selected button
	 */
	public void moveButtonDown(){

		if(remoteButtons.size() == 0)
			return;
		
		if(getXBeeDevicesManager().getSelectedXBeeDevice() == null)
			return;
		
		RemoteXBeeButton button = getPerspectiveManager().getRemoteButton(localXBeeButton.getXBeeDevice(),getXBeeDevicesManager().getSelectedXBeeDevice());
		if(button == null)
			return;
		
		if(!isLastButton(button)){
			for (int i=0;i<remoteButtons.size();i++){
				if(((RemoteXBeeButton)remoteButtons.get(i)).equals(button)){
					((RemoteXBeeButton)remoteButtons.get(i)).moveBelow(((RemoteXBeeButton)remoteButtons.get(i+1)));
					break;
				}
			}
			refreshButtonList();
			this.layout();
			return;
		}
	}
	
	/**
	 * Returns {@code true} when button is the first one
	 * inside the buttons list.
	 * 
	 * @param button The button to check. 
	 * @return {@code true} if the button is the first one.
	 */
	public boolean isFirstButton(RemoteXBeeButton button){
		if(remoteButtons.size() < 2)
			return true;
		if(((RemoteXBeeButton)remoteButtons.get(0)).equals(button)){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns {@code true} if button is the last one
	 * inside the buttons list.
	 * 
	 * @param button the button to check.
	 * @return {@code true} if the button is the last one.
	 */
	public boolean isLastButton(RemoteXBeeButton button){
		if(remoteButtons.size() < 2)
			return true;
		if(((RemoteXBeeButton)remoteButtons.get(remoteButtons.size() - 1)).equals(button)){
			return true;
		}
		return false;
	}
	
	private void refreshButtonList(){
		remoteButtons.clear();
		Control[] childs = getChildren();
		for(int i = 0; i< childs.length; i++){
			Control child = childs[i];
			if(child instanceof RemoteXBeeButton){
				remoteButtons.add((RemoteXBeeButton)child);
			}
		}
	}
	
	private ConfigurationPerspectiveManager getPerspectiveManager(){
		if(perspectiveManager == null){
			perspectiveManager = XctungPlugin.getDefault().getConfigurationPerspectiveManager();
		}
		return perspectiveManager;
	}
	
	private XBeeDevicesManager getXBeeDevicesManager(){
		if(xBeeDevicesManager == null){
			xBeeDevicesManager = XctungPlugin.getDefault().getXBeeDevicesManager();
		}
		return xBeeDevicesManager;
	}
}
