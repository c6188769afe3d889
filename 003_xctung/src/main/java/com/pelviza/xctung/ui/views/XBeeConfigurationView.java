package com.pelviza.xctung.ui.views;

import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.ui.configuration.AbstractFirmwareConfigControl;
import com.pelviza.xctung.ui.configuration.FirmwareConfigurationControl;
import com.pelviza.xctung.ui.configuration.XBeeSettingsComposite;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;

import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.eclipse.e4.ui.di.Focus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * View part whose container stacks three pages: the firmware configuration control, the
 * open-perspectives message and the select-device message. Only the StackLayout top control is
 * visible at a time.
 */
public class XBeeConfigurationView {

	// Constants.
	public static final String ID = "com.pelviza.xctung.part.xbeeconfiguration"; //$NON-NLS-1$

	// Variables.
	private Composite container;

	private Composite openPerspectivesComposite;
	private Composite selectDeviceComposite;
	private AbstractFirmwareConfigControl configurationControl;
	
	/**
	 * Create contents of the view part.
	 * @param parent
	 */
	@PostConstruct
	public void createComposite(Composite parent) {
		
		parent.setBackground(ColorsPalette.APPLICATION_TABS.getColor());
		parent.setLayout(new GridLayout(1, false));

		container = new Composite(parent, SWT.NONE);		
		final StackLayout stackLayout = new StackLayout();
		stackLayout.marginHeight = 0;
		stackLayout.marginWidth = 0;
		container.setLayout(stackLayout);
		GridData containerGridData =  new GridData(SWT.FILL, SWT.FILL, true, true);
		container.setLayoutData(containerGridData);
		
		// Created as a child of the stack container, so it becomes one of the stack pages. Its own
		// GridLayout with zero margins lays out its contents.
		configurationControl = new FirmwareConfigurationControl(container, this, true);
		GridLayout configurationLayout = new GridLayout(1, false);
		configurationLayout.marginWidth = 0;
		configurationLayout.marginHeight = 0;
		configurationControl.setLayout(configurationLayout);
		GridData configurationData = new GridData(SWT.FILL, SWT.FILL, true, true);
		configurationControl.setLayoutData(configurationData);
		
		// Create open perspectives message composite.
		openPerspectivesComposite = new Composite(container, SWT.NONE);
		GridLayout selectDeviceLayout = new GridLayout(1, true);
		openPerspectivesComposite.setLayout(selectDeviceLayout);
		GridData selectDeviceData = new GridData(SWT.FILL, SWT.FILL, true, true);
		openPerspectivesComposite.setLayoutData(selectDeviceData);
		Label closedPathImage = new Label(openPerspectivesComposite, SWT.NONE);
		// The open-perspectives image is anchored top-right, while the select-device image below
		// is anchored top-left.
		closedPathImage.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, true, true));
		closedPathImage.setImage(ImagesPalette.MESSAGE_OPEN_PERSPECTIVES.getImage());

		// Create select device message composite.
		selectDeviceComposite = new Composite(container, SWT.NONE);
		GridLayout layout = new GridLayout(1, true);
		selectDeviceComposite.setLayout(layout);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		selectDeviceComposite.setLayoutData(data);
		Label pathImage = new Label(selectDeviceComposite, SWT.NONE);
		pathImage.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, true));
		pathImage.setImage(ImagesPalette.MESSAGE_SELECT_DEVICE.getImage());
		
		// The view starts with the open-perspectives message on top. The configuration control
		// stays hidden until a show method is called with false.
		showOpenPerspectivesMessage(true);
	}
	
	public void setFocus() { }
	
	/**
	 * Focus method handler.
	 */
	@Focus
	public void onFocus() {
		
	}
	
	/**
	 * Shows the open perspectives message or the configuration control.
	 * 
	 * @param show {@code true} to show the message, {@code false} to show the configuration control.
	 */
	public void showOpenPerspectivesMessage(boolean show) {
		// Toggle visibility of setting controls.
		if (show && (((StackLayout)container.getLayout()).topControl == null || 
				!((StackLayout)container.getLayout()).topControl.equals(openPerspectivesComposite))) {
			((StackLayout)container.getLayout()).topControl = openPerspectivesComposite;
		} else if (!show && (((StackLayout)container.getLayout()).topControl == null || 
				!((StackLayout)container.getLayout()).topControl.equals(configurationControl))) {
			((StackLayout)container.getLayout()).topControl = configurationControl;
		}
		
		// Without layout() the StackLayout keeps painting the previous page. Passing false
		// switches to the configuration control even when the select-device message was on top.
		container.layout();
	}
	
	/**
	 * Shows the select XBee device message or the configuration control.
	 * 
	 * @param show {@code true} to show the message, {@code false} to show the configuration control.
	 */
	public void showSelectDeviceMessage(boolean show) {
		// Toggle visibility of setting controls.
		if (show && (((StackLayout)container.getLayout()).topControl == null || 
				!((StackLayout)container.getLayout()).topControl.equals(selectDeviceComposite))) {
			((StackLayout)container.getLayout()).topControl = selectDeviceComposite;
		} else if (!show && (((StackLayout)container.getLayout()).topControl == null || 
				!((StackLayout)container.getLayout()).topControl.equals(configurationControl))) {
			((StackLayout)container.getLayout()).topControl = configurationControl;
		}
		
		// Same rule as above: false hides whichever message page is showing, not only the
		// select-device one.
		container.layout();
	}

	/**
	 * Initializes the XBee settings control.
	 */
	public void initializeSettingsComposite() {
		configurationControl.createContents();
	}

	/**
	 * Loads the given firmware in the configuration control.
	 * 
	 * @param firmware The XBee firmware to load.
	 * @param showSettings Flag passed to the configuration control.
	 * @param originDialog The progress dialog passed to the configuration control.
	 */
	public void loadFirmware(XBeeFirmware firmware, boolean showSettings, GenericXBeeProgressDialog originDialog) {
		configurationControl.loadFirmware(firmware, showSettings, originDialog);
	}
	
	/**
	 * Loads the given firmware in the configuration control.
	 * 
	 * @param firmware The XBee firmware to load.
	 * @param forceSettingsRead Flag passed to the configuration control.
	 * @param showSettings Flag passed to the configuration control.
	 * @param originDialog The progress dialog passed to the configuration control.
	 */
	public void loadFirmware(XBeeFirmware firmware, boolean forceSettingsRead, boolean showSettings, GenericXBeeProgressDialog originDialog) {
		configurationControl.loadFirmware(firmware, forceSettingsRead, showSettings, originDialog);
	}
	
	/**
	 * Returns the current settings composite container.
	 * 
	 * @return The current settings container.
	 */
	public XBeeSettingsComposite getCurrentXBeeSettingsContainer() {
		return configurationControl.getCurrentXBeeSettingsContainer();
	}
	
	/**
	 * Returns a list with all settings containers.
	 * 
	 * @return The list of XBee containers.
	 */
	public ArrayList getXBeeSettingsContainers() {
		return configurationControl.getXBeeSettingsContainers();
	}

	public void focusSettingsScroll() {
		// The settings holder can be null, and then focusing is skipped.
		if (configurationControl.getSettingsCompositeHolder() != null)
			configurationControl.getSettingsCompositeHolder().setFocus();
	}
	
	public Composite getMainComposite() {
		// Returns the parent given to createComposite, not the stack container.
		return container.getParent();
	}

	public void readSettings() {
		configurationControl.handleRefreshSettingsPressed(true);
	}

	/**
	 * Identity comparison against the stack top. This is false right after creation, because the
	 * open-perspectives page is on top.
	 */
	public boolean isConfigurationControlOnTop() {
		if (((StackLayout)container.getLayout()).topControl == configurationControl)
			return true;
		else
			return false;
	}
}
