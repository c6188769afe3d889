package com.pelviza.xctung.ui.configuration;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.comparators.FirmwareSettingsComparator;
import com.pelviza.xctung.dialogs.ReleaseNotesViewerDialog;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.managers.XBeeFirmwaresManager;
import com.pelviza.xctung.providers.FirmwareSettingsLabelProvider;
import com.pelviza.xctung.ui.tools.FirmwareExplorerDialog;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.dialogs.HelpImageDialog;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.xbee.models.ModemFirmwareInstaller;
import com.pelviza.xctung.xbee.operations.FirmwareUpdater;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

/**
 * Composite that contains all necessary widgets to view and select a firmware
 * that will then be flashed on the device.
 * 
 */
public class FirmwaresListControl extends Composite {
	
	// Variables.
	private Label productFamilyLabel;
	private Label functionSetLabel;
	private Label firmwareVersionLabel;
	ListViewer productFamilyViewer;
	ListViewer functionSetViewer;
	ListViewer firmwareVersionViewer;
	private String currentProductFamily;
	private String currentFunctionSet;
	private String currentFirmwareVersion;
	/**
	 * Hold list item text; the version may carry " (Newest)". The current* fields hold the
	 * device's installed firmware, or what selectFirmware last set, and serve only as preselection
	 * targets.
	 */
	String selectedProductFamily;
	String selectedFunctionSet;
	String selectedFirmwareVersion;
	private boolean expandable;
	private boolean inExplorerDialog = false;
	private boolean fillVertically = false;
	private boolean showCellular = false;
	private Button releaseNotesButton;
	
	XBeeFirmwaresManager firmwaresManager;
	private XBeeDevice device = null;
	/**
	 * Firmwares offered in the lists; replaced on each initializeValues call.
	 */
	ArrayList candidateFirmwares = new ArrayList();
	
	private ArrayList validateListeners = new ArrayList();
	
	Button attachModemButton;
	/**
	 * Starts true. validatePage forces it false whenever no firmware is selected, the firmware is
	 * not cellular, or no modem firmware is available.
	 */
	boolean attachModemFirmware = true;
	
	
	/**
	 * Creates a new instance of {@code FirmwaresListControl}.
	 * 
	 * @param parent  Parent composite.
	 * @param device  XBee device to get the available firmwares for.
	 * 
	 * @see com.pelviza.xbee.XBeeDevice
	 * @see org.eclipse.swt.widgets.Composite
	 */
	public FirmwaresListControl(Composite parent, XBeeDevice device) {
		this(parent, device, false, false, false);
	}
	
	/**
	 * Creates a new instance of {@code FirmwaresListControl}.
	 * 
	 * @param parent  Parent composite.
	 * @param device  XBee device to get the available firmwares for.
	 * @param expandable  Indicates whether this component must be an expandable one.
	 * @param fillVertically  Indicates whether this component must fill the available vertical space.
	 * @param showCellular  Indicates whether the cellular firmware group is shown.
	 * 
	 * @see com.pelviza.xbee.XBeeDevice
	 * @see org.eclipse.swt.widgets.Composite
	 */
	public FirmwaresListControl(Composite parent, XBeeDevice device, boolean expandable, boolean fillVertically, boolean showCellular) {
		// The constructor builds the widgets but leaves all three lists empty; initializeValues
		// must be called to fill them.
		super(parent, SWT.NONE);
		
		Composite parentComposite = parent;
		final FirmwaresListControl thisControl = this;
		
		// Determine if we are or not trough the tools explorer page.
		Composite currentComposite = parentComposite;
		// Climbs the parent chain looking for a composite whose data is a FirmwareExplorerDialog.
		// The first match ends the search; reaching the top with none leaves inExplorerDialog
		// false.
		while (currentComposite != null) {
			if (currentComposite.getData() instanceof FirmwareExplorerDialog) {
				this.inExplorerDialog = true;
				break;
			}
			currentComposite = currentComposite.getParent();
		}
		
		this.expandable = expandable;
		this.device = device;
		this.fillVertically = fillVertically;
		this.showCellular = showCellular;
		firmwaresManager = XctungPlugin.getDefault().getXBeeFirmwaresManager();
		// Inside the firmware explorer there is no device to match, so every firmware template is
		// offered; elsewhere only firmwares compatible with the device are. initializeValues
		// repeats this choice, so the two lines must stay in step.
		candidateFirmwares = inExplorerDialog ? firmwaresManager.getXBeeFirmwareTemplates() : firmwaresManager.getCompatibleFirmwares(device);
		
		// Current firmware.
		XBeeFirmware currentFirmware = firmwaresManager.getXBeeFirmware(device);
		// With no known firmware on the device, the current* fields stay null and initializeValues
		// falls back to selecting the first family.
		if (currentFirmware != null) {
			currentProductFamily = currentFirmware.getProductName();
			currentFunctionSet = currentFirmware.getFunction();
			currentFirmwareVersion = currentFirmware.getFirmwareVersion();
		}
		
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		this.setLayout(layout);
		GridData data = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
		if (fillVertically) {
			data.verticalAlignment = SWT.FILL;
			data.grabExcessVerticalSpace = true;
		}
		this.setLayoutData(data);
		// Forces children to inherit this composite's background.
		this.setBackgroundMode(SWT.INHERIT_FORCE);
		
		// Create the content composite.
		Composite content;
		if (this.expandable) {
			// Create expandable composite with a section describing the firmware
			// selection.
			final ExpandableComposite expandableComposite = new ExpandableComposite(this, SWT.NONE, ExpandableComposite.TWISTIE | ExpandableComposite.NO_TITLE_FOCUS_BOX);
			expandableComposite.setFont(FontsPalette.FONT_STANDARD.getFont());
			expandableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			expandableComposite.addExpansionListener(new ExpansionAdapter() {
				public void expansionStateChanged(ExpansionEvent e) {
					// Lays out the grandparent again so surrounding widgets reflow when the
					// section collapses or expands.
					expandableComposite.getParent().getParent().layout();
				}
			});
			// Create the content.
			content = new Composite(expandableComposite, SWT.NONE);
			expandableComposite.setClient(content);
			expandableComposite.setText(getSelectFirmwareText());
			expandableComposite.setExpanded(true);
		} else {
			Label title = new Label(this, SWT.WRAP);
			title.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			title.setText(getSelectFirmwareText());
			title.setFont(FontsPalette.FONT_STANDARD.getFont());
			content = new Composite(this, SWT.NONE);
		}
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout gl_content = new GridLayout(3, false);
		gl_content.marginTop = 5;
		content.setLayout(gl_content);
		
		// Product Family list section. ----------------------------------------
		// --------------------------------------------------------------------
		Composite compositeProductFamily = new Composite(content, SWT.NONE);
		GridLayout gl_compositePF = new GridLayout(2, false);
		gl_compositePF.marginWidth = 0;
		gl_compositePF.marginHeight = 0;
		compositeProductFamily.setLayout(gl_compositePF);
		compositeProductFamily.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		ToolBar toolbar = new ToolBar(compositeProductFamily, SWT.FLAT);
		GridData gd_toolbar = new GridData(SWT.FILL, SWT.FILL, false, false);
		gd_toolbar.heightHint = 22;
		toolbar.setLayoutData(gd_toolbar);
		ToolItem item = new ToolItem(toolbar, SWT.NO_BACKGROUND);
		item.setImage(ImagesPalette.OBJ_16_HELP.getImage());
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				HelpImageDialog dialog = new HelpImageDialog(XctungPlugin.getStandardDisplay().getActiveShell(), 0);
				dialog.open();
			}
		});
		
		productFamilyLabel = new Label(compositeProductFamily, SWT.NONE);
		productFamilyLabel.setText("Product family");
		GridData gd_productFamily = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd_productFamily.heightHint = 22;
		gd_productFamily.verticalIndent = 3;
		productFamilyLabel.setLayoutData(gd_productFamily);
		productFamilyLabel.setFont(FontsPalette.FONT_8_BOLD.getFont());

		// Product Family viewer.
		productFamilyViewer = new ListViewer(compositeProductFamily, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE | SWT.FULL_SELECTION);
		productFamilyViewer.getList().setFont(parentComposite.getFont());
		GridData data1 = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		// Sizes the list to about seven rows; the other two lists use the same hint.
		data1.heightHint = productFamilyViewer.getList().getItemHeight() * 7;
		productFamilyViewer.getList().setLayoutData(data1);
		productFamilyViewer.getList().setBackground(productFamilyViewer.getList().getBackground());
		productFamilyViewer.setContentProvider(ArrayContentProvider.getInstance());
		productFamilyViewer.setLabelProvider(new FirmwareSettingsLabelProvider());
		productFamilyViewer.setComparator(new FirmwareSettingsComparator());
		productFamilyViewer.getList().setFont(FontsPalette.FONT_STANDARD.getFont());
		productFamilyViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent arg0) {
				
				// Retrieve the selected index. If it is <code>-1</code> means no selection was done.
				int index = productFamilyViewer.getList().getSelectionIndex();
				if (index == -1) {
					// Set product family to null and return.
					selectedProductFamily = null;
					return;
				}
				
				// Ignore the selection of the current selected product family.
				String selection = productFamilyViewer.getList().getItem(index);
				// Reselecting the same item returns early so the lists below are not cleared and
				// refilled.
				if (selection.equals(selectedProductFamily))
					return;
				
				// Product family changed.
				selectedProductFamily = productFamilyViewer.getList().getItem(index);
				
				// Reset function set and firmware version sections.
				selectedFunctionSet = null;
				functionSetViewer.getList().removeAll();
				functionSetViewer.getList().setSelection(-1);
				selectedFirmwareVersion = null;
				firmwareVersionViewer.getList().removeAll();
				firmwareVersionViewer.getList().setSelection(-1);
				
				if (selectedProductFamily != null) {
					ArrayList functionSets = firmwaresManager.getFunctionSets(candidateFirmwares, selectedProductFamily);
					functionSetViewer.setInput(functionSets);
				}
				
				selectedFirmwareVersion = null;
				firmwareVersionViewer.getList().removeAll();
				firmwareVersionViewer.getList().setSelection(-1);
				
				if (selectedProductFamily != null) {
					// selectedFunctionSet was reset to null just above, so this asks for versions
					// with no function set chosen.
					ArrayList firmwareVersions = firmwaresManager.getFirmwareVersions(candidateFirmwares, selectedProductFamily, selectedFunctionSet);
					if (firmwareVersions != null && firmwareVersions.size() > 0) {
						// Order firmware versions, newest first.
						Collections.sort(firmwareVersions, new Comparator<String>() {
							@Override
							public int compare(String v1, String v2) {
								int result = v1.compareTo(v2);
								if (result < 0) {
									return 1;
								} else if (result > 0) {
									return -1;
								} else {
									// versions are equal.
									return 0;
								}
							}
						});
						
						// Set the newest version of this function.
						firmwareVersions.set(0, firmwareVersions.get(0) + " (Newest)");
					}
					
					firmwareVersionViewer.setInput(firmwareVersions);
				}
				
				validatePage();
			}
		});
		
		// Function Set viewer. ------------------------------------------------
		// --------------------------------------------------------------------
		Composite compositeFunctionSet = new Composite(content, SWT.NONE);
		GridLayout gl_compositeFS = new GridLayout(2, false);
		gl_compositeFS.marginWidth = 0;
		gl_compositeFS.marginHeight = 0;
		compositeFunctionSet.setLayout(gl_compositeFS);
		compositeFunctionSet.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		functionSetLabel = new Label(compositeFunctionSet, SWT.NONE);
		functionSetLabel.setText("Function set");
		GridData gd_functionSetLabel = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_functionSetLabel.heightHint = 22;
		gd_functionSetLabel.verticalIndent = 3;
		functionSetLabel.setLayoutData(gd_functionSetLabel);
		functionSetLabel.setFont(FontsPalette.FONT_8_BOLD.getFont());
		
		functionSetViewer = new ListViewer(compositeFunctionSet, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE | SWT.FULL_SELECTION);
		functionSetViewer.getList().setFont(parentComposite.getFont());
		GridData data2 = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		data2.heightHint = functionSetViewer.getList().getItemHeight() * 7;
		functionSetViewer.getList().setLayoutData(data2);
		functionSetViewer.getList().setBackground(functionSetViewer.getList().getBackground());
		functionSetViewer.setContentProvider(ArrayContentProvider.getInstance());
		functionSetViewer.setLabelProvider(new FirmwareSettingsLabelProvider());
		functionSetViewer.setComparator(new FirmwareSettingsComparator());
		functionSetViewer.getList().setFont(FontsPalette.FONT_STANDARD.getFont());
		functionSetViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent arg0) {
				
				// Retrieve the selected index. If it is <code>-1</code> means no selection was done.
				int index = functionSetViewer.getList().getSelectionIndex();
				if (index == -1) {
					// Set function name to null and return.
					selectedFunctionSet = null;
					return;
				}
				
				// Ignore the selection of the current selected function set.
				String selection = functionSetViewer.getList().getItem(index);
				if (selection.equals(selectedFunctionSet))
					return;
				
				// Function set changed.
				selectedFunctionSet = functionSetViewer.getList().getItem(index);
				
				// Reset firmware version section.
				selectedFirmwareVersion = null;
				firmwareVersionViewer.getList().removeAll();
				firmwareVersionViewer.getList().setSelection(-1);
				
				if (selectedProductFamily != null) {
					ArrayList firmwareVersions = firmwaresManager.getFirmwareVersions(candidateFirmwares, selectedProductFamily, selectedFunctionSet);
					if (firmwareVersions != null && firmwareVersions.size() > 0) {
						// Order firmware versions, newest first.
						Collections.sort(firmwareVersions, new Comparator<String>() {
							@Override
							public int compare(String v1, String v2) {
								int result = v1.compareTo(v2);
								if (result < 0) {
									return 1;
								} else if (result > 0) {
									return -1;
								} else {
									// versions are equal.
									return 0;
								}
							}
						});
						
						// Set the newest version of this function.
						firmwareVersions.set(0, firmwareVersions.get(0) + " (Newest)");
					}
					
					firmwareVersionViewer.setInput(firmwareVersions);
				}
				
				validatePage();
			}
		});
		
		// Firmware Version viewer. --------------------------------------------
		// --------------------------------------------------------------------
		Composite compositeVersion = new Composite(content, SWT.NONE);
		GridLayout gl_compositeFV = new GridLayout(2, false);
		gl_compositeFV.marginWidth = 0;
		gl_compositeFV.marginHeight = 0;
		compositeVersion.setLayout(gl_compositeFV);
		compositeVersion.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		firmwareVersionLabel = new Label(compositeVersion, SWT.NONE);
		firmwareVersionLabel.setText("Firmware version");
		GridData gd_firmwareVersion = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_firmwareVersion.heightHint = 22;
		gd_firmwareVersion.verticalIndent = 3;
		firmwareVersionLabel.setLayoutData(gd_firmwareVersion);
		firmwareVersionLabel.setFont(FontsPalette.FONT_8_BOLD.getFont());
		
		firmwareVersionViewer = new ListViewer(compositeVersion, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE | SWT.FULL_SELECTION);
		firmwareVersionViewer.getList().setFont(parentComposite.getFont());
		GridData data3 = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		data3.heightHint = firmwareVersionViewer.getList().getItemHeight() * 7;
		firmwareVersionViewer.getList().setLayoutData(data3);
		firmwareVersionViewer.getList().setBackground(firmwareVersionViewer.getList().getBackground());
		firmwareVersionViewer.setContentProvider(ArrayContentProvider.getInstance());
		firmwareVersionViewer.setLabelProvider(new FirmwareSettingsLabelProvider());
		firmwareVersionViewer.setComparator(new FirmwareSettingsComparator(false));
		firmwareVersionViewer.getList().setFont(FontsPalette.FONT_STANDARD.getFont());
		firmwareVersionViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent arg0) {
				
				// Retrieve the selected index. If it is <code>-1</code> means no selection was done.
				int index = firmwareVersionViewer.getList().getSelectionIndex();
				if (index == -1) {
					// Set firmware version to null and return.
					selectedFirmwareVersion = null;
					return;
				}
				
				// Ignore the selection of the current selected firmware version.
				String selection = firmwareVersionViewer.getList().getItem(index);
				if (selection.equals(selectedFirmwareVersion))
					return;
				
				// Firmware version changed.
				selectedFirmwareVersion = firmwareVersionViewer.getList().getItem(index);
				
				validatePage();
			}
		});
		
		// Can't find firmware link. -------------------------------------------
		// --------------------------------------------------------------------
		Link link = new Link(content, SWT.NONE);
		link.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 2, 1));
		link.setText("Can't find your firmware? <a>Click here</a>");
		link.setFont(FontsPalette.FONT_STANDARD.getFont());
		link.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Closes the shell that holds this control before running the install command.
				thisControl.getShell().close();
				XctungPlugin.executeCommand("com.pelviza.xctung.p2.update.commands.fwinstall");
			}
		});
		
		releaseNotesButton = new Button(content, SWT.PUSH);
		releaseNotesButton.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, true, false, 1, 1));
		releaseNotesButton.setText("View Release Notes");
		releaseNotesButton.setEnabled(false);
		releaseNotesButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		releaseNotesButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Retrieve the release notes file location.
				String releaseNotesLocation = getSelectedFirmware().getReleaseNotesFilePath();
				// Only paths ending in txt or pdf are handled; any other path does nothing. A
				// failure to open the PDF is reported to the user.
				if (releaseNotesLocation.toLowerCase().endsWith("txt")){
					// We have a text file, show the viewer dialog.
					ReleaseNotesViewerDialog dialog = new ReleaseNotesViewerDialog(XctungPlugin.getStandardDisplay().getActiveShell(), getSelectedFirmware());
					dialog.open();
				} else if (releaseNotesLocation.toLowerCase().endsWith("pdf")) {
					// We have a pdf file, use the desktop to show it.
					try {
						Desktop.getDesktop().open(new File(releaseNotesLocation));
					} catch (IOException exception) {
						exception.printStackTrace();
						XctungPlugin.openError("Release Notes", "Could not open the release notes file: " + exception.getMessage());
					}
				}
			}
		});
		
		// Modem attachment group. ---------------------------------------------
		// --------------------------------------------------------------------
		Group grpCellularAttachment = new Group(content, SWT.NONE);
		grpCellularAttachment.setLayout(new GridLayout());
		GridData gd_grpCellular = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		// exclude keeps the group out of layout calculation unless showCellular is set.
		gd_grpCellular.exclude = true;
		if (this.showCellular) {
			gd_grpCellular.exclude = false;
		}
		grpCellularAttachment.setLayoutData(gd_grpCellular);
		grpCellularAttachment.setText("Cellular firmware");
		grpCellularAttachment.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		grpCellularAttachment.setBackgroundMode(SWT.INHERIT_FORCE);
		
		attachModemButton = new Button(grpCellularAttachment, SWT.CHECK);
		GridData gd_attachModemButton = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_attachModemButton.horizontalIndent = 10;
		attachModemButton.setLayoutData(gd_attachModemButton);
		attachModemButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		attachModemButton.setText(" Attach Cellular modem firmware");
		attachModemButton.setSelection(attachModemFirmware);
		attachModemButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				attachModemFirmware = attachModemButton.getSelection();
			}
		});
		
	}
	
	/**
	 * Rebuilds the three lists from scratch and preselects the entries matching the current*
	 * fields. Each level is filled only when the level above has a selection, and validatePage
	 * runs on every exit path.
	 */
	public void initializeValues() {
		selectedProductFamily = null;
		selectedFunctionSet = null;
		selectedFirmwareVersion = null;
		
		candidateFirmwares = inExplorerDialog ? firmwaresManager.getXBeeFirmwareTemplates() : firmwaresManager.getCompatibleFirmwares(device);
		
		// Populate the Product Family viewer.
		ArrayList productFamilies = firmwaresManager.getProductFamilies(candidateFirmwares);
		productFamilyViewer.setInput(productFamilies);
		
		// Select current product family.
		String itemText;
		for (int i = 0; i < productFamilyViewer.getList().getItemCount(); i++) {
			itemText = productFamilyViewer.getList().getItem(i);
			// With no current firmware, currentProductFamily is null and the first listed family
			// is selected.
			if (currentProductFamily == null || itemText.equalsIgnoreCase(currentProductFamily)) {
				productFamilyViewer.getList().setSelection(i);
				productFamilyViewer.getList().showSelection();
				selectedProductFamily = itemText;
				break;
			}
		}
		
		// If no product family has been selected the other viewers will not
		// be populated.
		if (selectedProductFamily == null) {
			// Clear the Function Set viewer.
			functionSetViewer.setInput(null);
			// Clear the Firmware Version viewer.
			firmwareVersionViewer.setInput(null);
			
			// Validate the page.
			validatePage();
			return;
		}
		
		ArrayList functionSets = firmwaresManager.getFunctionSets(candidateFirmwares, selectedProductFamily);
		functionSetViewer.setInput(functionSets);
		
		// Select current function set.
		for (int i = 0; i < functionSetViewer.getList().getItemCount(); i++) {
			itemText = functionSetViewer.getList().getItem(i);
			// equalsIgnoreCase(null) is false, so with no current function set nothing is selected
			// and the method returns before versions are listed.
			if (itemText.equalsIgnoreCase(currentFunctionSet)) {
				functionSetViewer.getList().setSelection(i);
				functionSetViewer.getList().showSelection();
				selectedFunctionSet = itemText;
				break;
			}
		}
		
		// Without a matching function set, the version list is cleared and left empty.
		if (selectedFunctionSet == null) {
			// Clear the Firmware Version viewer.
			firmwareVersionViewer.setInput(null);
			
			// Validate the page.
			validatePage();
			return;
		}
		
		ArrayList firmwareVersions = firmwaresManager.getFirmwareVersions(candidateFirmwares, selectedProductFamily, selectedFunctionSet);
		if (firmwareVersions != null && firmwareVersions.size() > 0) {
			// Order firmware versions, newest first.
			Collections.sort(firmwareVersions, new Comparator<String>() {
				@Override
				public int compare(String v1, String v2) {
					int result = v1.compareTo(v2);
					if (result < 0) {
						return 1;
					} else if (result > 0) {
						return -1;
					} else {
						// versions are equal.
						return 0;
					}
				}
			});
			
			// Set the newest version of this function.
			firmwareVersions.set(0, firmwareVersions.get(0) + " (Newest)");
		}
		
		// Populate the Firmware Version viewer.
		firmwareVersionViewer.setInput(firmwareVersions);
		
		// Select current firmware version.
		for (int i = 0; i < firmwareVersionViewer.getList().getItemCount(); i++) {
			itemText = firmwareVersionViewer.getList().getItem(i);
			// Compares without the suffix so the current version still matches when it is the
			// newest. It stores the suffixed text so the listener's equality check against the
			// list item keeps working.
			if (itemText.replace(" (Newest)", "").equalsIgnoreCase(currentFirmwareVersion)) {
				firmwareVersionViewer.getList().setSelection(i);
				firmwareVersionViewer.getList().showSelection();
				selectedFirmwareVersion = itemText;
				break;
			}
		}
		if (firmwareVersions.size() > 0) {
			// Scrolls back to the first row after showSelection so the newest version stays in
			// view.
			firmwareVersionViewer.getList().setTopIndex(0);
		}
		
		// Validate the page.
		validatePage();
		
	}

	/**
	 * Returns the selected product family.
	 * 
	 * @return The selected product family.
	 */
	public String getSelectedProductFamily() {
		return selectedProductFamily;
	}
	
	/**
	 * Returns the selected function set.
	 * 
	 * @return The selected function set.
	 */
	public String getSelectedFunctionSet() {
		return selectedFunctionSet;
	}

	/**
	 * Returns the selected firmware version.
	 * 
	 * @return The selected firmware version.
	 */
	public String getSelectedFirmwareVersion() {
		// Strips the display-only suffix so callers get the plain version string.
		if (selectedFirmwareVersion != null)
			return selectedFirmwareVersion.replace(" (Newest)", "");
		else
			return selectedFirmwareVersion;
	}
	
	/**
	 * Return the current module's product family.
	 * 
	 * @return Current module's product family.
	 */
	public String getCurrentProductFamily() {
		return currentProductFamily;
	}
	
	/**
	 * Return the current module's function set.
	 * 
	 * @return Current module's function set.
	 */
	public String getCurrentFunctionSet() {
		return currentFunctionSet;
	}

	
	/**
	 * Return the current module's firmware version.
	 * 
	 * @return Current module's firmware version.
	 */
	public String getCurrentFirmwareVersion() {
		if (currentFirmwareVersion != null)
			return currentFirmwareVersion.replace(" (Newest)", "");
		else
			return currentFirmwareVersion;
	}
	
	/**
	 * Returns the module's hardware version.
	 * 
	 * @return The module's hardware version
	 */
	public String getModuleHardwareVersion() {

		if (device == null)
			return null;

		return device.getHardwareVersionString();

	}
	
	/**
	 * Returns the firmware selected by the user.
	 * <p>The selected firmware is the one specified by the product family, function
	 * set, and version, and which module hardware version is the hardware version
	 * of the local module.</p>
	 * 
	 * @return The firmware selected by the user.
	 * 
	 * @see com.pelviza.xctung.firmware.models.XBeeFirmware
	 */
	public XBeeFirmware getSelectedFirmware() {
		
		String pf = getSelectedProductFamily();
		String fs = getSelectedFunctionSet();
		String fv = getSelectedFirmwareVersion();
		String mhv = getModuleHardwareVersion();
		
		// Returns null until all three choices are made. The hardware version may be null when
		// there is no device and is passed on as is.
		if (pf == null || fs == null || fv == null)
			return null;
		
		// Get the selected firmware.
		XBeeFirmwaresManager firmwaresManager = XctungPlugin.getDefault().getXBeeFirmwaresManager();
		XBeeFirmware firmware = firmwaresManager.getXBeeFirmware(pf, fs, fv, mhv);
		return firmware;
	}
	
	public void validatePage() {
		String errorMessage = getValidationError();
		// Every listener receives the current error message, or null when the selection is
		// complete.
		Iterator it = validateListeners.iterator();
		while (it.hasNext()) {
			((FirmwaresListControlValidateListener)it.next()).firmwaresListControlValidated(errorMessage);
		}
		
		// The button is enabled only when all three choices are made and the matching firmware has
		// a release notes path. The click handler relies on this to use getSelectedFirmware
		// without a null check.
		if (errorMessage == null && getSelectedFirmware() != null && getSelectedFirmware().getReleaseNotesFilePath() != null) {
			releaseNotesButton.setEnabled(true);
		} else {
			releaseNotesButton.setEnabled(false);
		}
		XBeeFirmware firmware = getSelectedFirmware();
		if (firmware == null) {
			attachModemFirmware = false;
			attachModemButton.setSelection(false);
			attachModemButton.setEnabled(false);
			return;
		}
		
		XBeeProtocol protocol = XctungPlugin.getDefault().getXBeeFirmwaresManager().getFirmwareProtocol(firmware);
		if (protocol == XBeeProtocol.CELLULAR){
			// The installer is built only to ask whether modem firmware is available locally or
			// remotely; only those two checks are called here.
			ModemFirmwareInstaller installer = new ModemFirmwareInstaller(firmware, null, new FirmwareUpdater(null, null, null, null), null);
			if (!installer.hasLocalFirmware() && !installer.isDownloadAvailable()) {
				attachModemFirmware = false;
				attachModemButton.setSelection(false);
				attachModemButton.setEnabled(false);
			} else {
				// Re-checks the box only when it was disabled. Moving from a firmware without
				// modem firmware to one with it therefore defaults to attaching, while a user's
				// unchecking survives later validations between cellular firmwares.
				if (!attachModemButton.isEnabled()){
					attachModemFirmware = true;
					attachModemButton.setSelection(true);
					attachModemButton.setEnabled(true);
				}
			}
		} else {
			attachModemFirmware = false;
			attachModemButton.setSelection(false);
			attachModemButton.setEnabled(false);
		}
	}

	public String getValidationError() {
		String errorMessage = null;
		
		// Checked in selection order, so the message names the first missing choice; null means
		// all three are set.
		if (selectedProductFamily == null || selectedProductFamily.length() == 0) {
			return "You must select one product family.";
		} else if (selectedFunctionSet == null || selectedFunctionSet.length() == 0) {
			return "You must select one function set.";
		} else if (selectedFirmwareVersion == null || selectedFirmwareVersion.length() == 0){
			return "You must select one firmware version.";
		}
		
		return errorMessage;
	}
	
	/**
	 * Adds the given validation listener to the listeners collection.
	 * 
	 * @param listener The new validation listener.
	 * 
	 * @see com.pelviza.xctung.ui.configuration.FirmwaresListControlValidateListener
	 */
	public void addValidationListener(FirmwaresListControlValidateListener listener){
		// Duplicate listeners are ignored, so each is notified once per validatePage call.
		synchronized (validateListeners) {
			if (!validateListeners.contains(listener))
				validateListeners.add(listener);
		}
	}
	
	/**
	 * Removes the given validation listener from the listeners collection.
	 * 
	 * @param listener The validation listener to remove.
	 * 
	 * @see com.pelviza.xctung.ui.configuration.FirmwaresListControlValidateListener
	 */
	public void removeValidationListener(FirmwaresListControlValidateListener listener){
		synchronized (validateListeners) {
			if (validateListeners.contains(listener))
				validateListeners.remove(listener);
		}
	}
	
	public void selectFirmware(XBeeFirmware firmware) {
		if (firmware == null) {
			if (productFamilyViewer.getList() != null && productFamilyViewer.getList().getItemCount() > 0)
				productFamilyViewer.getList().getItem(0);
			initializeValues();
			return;
		}
		// Makes the given firmware the preselection target, then rebuilds the lists. With null,
		// the previous targets are kept.
		currentProductFamily = firmware.getProductName();
		currentFunctionSet = firmware.getFunction();
		currentFirmwareVersion = firmware.getFirmwareVersion();
		initializeValues();
	}
	
	public String getSelectFirmwareText() {
		return "Select the product family of your device, the new function set and the firmware version to flash:";
	}
	
	public boolean getAttachModemFirmware() {
		return this.attachModemFirmware;
	}
	
	public void setAttachModemFirmware(boolean setAttachment){
		// Updates the checkbox and the flag together without validating; a later validatePage may
		// override both.
		this.attachModemButton.setSelection(setAttachment);
		this.attachModemFirmware = setAttachment;
	}
}
