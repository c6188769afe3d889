package com.pelviza.xctung.ui.configuration;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeCategory;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeSettingButton;
import com.pelviza.xctung.firmware.models.XBeeSettingNoControl;
import com.pelviza.xctung.firmware.models.XBeeSettingNumber;
import com.pelviza.xctung.firmware.utils.ParsingUtils;
import com.pelviza.xctung.ui.configuration.functions.XctuSpecialFunction;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.xbee.ui.utils.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TypedListener;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Container that lists the {@code XBeeSetting} for the associated {@code XBeeFirmware}.
 * 
 */
public class XBeeSettingsComposite extends Composite {

	// Constants.
	private static final int TIMER_RESIZE = 400;

	// Variables.
	ScrolledComposite scrolledComposite;

	private Label productFamilyLabel;
	private CLabel productFamilyValueLabel;

	private Label functionSetLabel;
	private CLabel functionSetValueLabel;

	private Label firmwareVersionLabel;
	private CLabel firmwareVersionValueLabel;

	// Flag to indicate if the panel is being resized.
	boolean resizing = false;
	/**
	 * Set before a section is expanded or collapsed, and cleared by the next resize event. While
	 * it is true, setBounds(Rectangle) is ignored and the resize listener sizes the composite
	 * immediately instead of through the timer.
	 */
	boolean expanding = false;
	private boolean readOnly = false;
	private boolean firmwareLoaded = false;
	private boolean compactView = false;

	XBeeFirmware firmware = null;

	private FormToolkit formToolkit;

	// Timer used to retard the effect of the component resizing.
	Timer resizeTimer = null;
	/**
	 * The pending debounced resize. It is replaced on each resize event and is only meaningful
	 * once resizeTimer exists.
	 */
	TimerTask resizeTask;
	/**
	 * 1 is used unless the five-argument constructor supplies another network. It selects which
	 * network's values are read and compared.
	 */
	private int networkId = 1;

	private List changeListeners = new ArrayList();
	private MouseListener mouseListener = new MouseFocusListener(this);

	/**
	 * Moves keyboard focus to this composite when the mouse is released over a section or a
	 * settings container.
	 */
	private static class MouseFocusListener implements MouseListener {
		private XBeeSettingsComposite owner;

		MouseFocusListener(XBeeSettingsComposite composite) {
			owner = composite;
		}

		@Override
		public void mouseUp(MouseEvent event) {
			owner.setFocus();
		}

		@Override
		public void mouseDown(MouseEvent event) {
		}

		@Override
		public void mouseDoubleClick(MouseEvent event) {
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param parent
	 *            Parent ScrolledComposite for this container.
	 * @param firmware
	 *            <code>XBeeFirmware</code> associated to this container.
	 * @param readOnly
	 *            Indicates whether this composite is just informative or has
	 *            any widget/control to configure the associated firmware
	 *            settings.
	 */
	public XBeeSettingsComposite(final ScrolledComposite parent, XBeeFirmware firmware, boolean readOnly) {
		this(parent, firmware, readOnly, 1, false);
	}

	/**
	 * Constructor.
	 * 
	 * @param parent
	 *            Parent ScrolledComposite for this container.
	 * @param firmware
	 *            <code>XBeeFirmware</code> associated to this container.
	 * @param readOnly
	 *            Indicates whether this composite is just informative or has any widget/control to configure the associated firmware settings.
	 * @param networkId
	 *            Will specify which network to use.
	 * @param compactView
	 *            Indicates whether the setting controls are shown in a
	 *            compact view.
	 */
	public XBeeSettingsComposite(final ScrolledComposite parent,
			XBeeFirmware firmware, boolean readOnly, int 
			networkId, boolean compactView) {
		// The composite is configured before any content is built; a null firmware builds nothing.
		super(parent, 16);
		scrolledComposite = parent;
		this.firmware = firmware;
		this.readOnly = readOnly;
		this.networkId = networkId;
		this.compactView = compactView;
		XBeeSettingsComposite outer = this;
		// Configure the composite.
		outer.setBackground(ColorsPalette.APPLICATION_TABS.getColor());
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		outer.setLayout(layout);

		// On resize -> Adjust panel size.
		outer.addControlListener(new ControlResizeListener(outer));

		formToolkit = new FormToolkit(XctungPlugin.getStandardDisplay());
		outer.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent event) {
				formToolkit.dispose();
				if (resizeTimer != null) {
					resizeTimer.cancel();
				}
			}
		});

		if (firmware != null) {

			// The header with product, function set and version is shown only in editable mode.
			// Read-only mode lists just the categories.
			if (!readOnly) {
				// Create the header with product information and configured profile.
				createHeaderPanel();
				// Populate the firmware settings and draw them on screen.
				populateCategories();
			} else {
				populateCategories();
			}
		}
	}

	/**
	 * Sets the new <code>XBeeFirmware</code> for this panel.
	 * 
	 * @param firmware
	 *            The new <code>XBeeFirmware</code>.
	 */
	public void setXBeeFirmware(XBeeFirmware firmware) {

		// A null firmware is stored but builds nothing. A non-null one builds the same content as
		// the constructor does.
		this.firmware = firmware;

		if (firmware != null) {
			if (!readOnly) {
				// Create the header with product information and configured profile.
				createHeaderPanel();
				// Populate the firmware settings and draw them on screen.
				populateCategories();
			} else {
				populateCategories();
			}
		}
	}

	/**
	 * Creates the header panel with the product family, function set and
	 * firmware version.
	 * 
	 */
	private void createHeaderPanel() {
		// Create main container for the header panel.
		Composite headerPanel = new Composite(this, SWT.NONE);
		GridLayout headerPanelLayout = new GridLayout(1, false);
		headerPanelLayout.marginWidth = 0;
		headerPanelLayout.marginHeight = 0;
		headerPanel.setLayout(headerPanelLayout);
		GridData headerPanelData = new GridData(GridData.FILL, GridData.FILL, true, false);
		headerPanel.setLayoutData(headerPanelData);

		// Create the main container that will store all the information about the firmware.
		Composite infoCompositeValues = new Composite(headerPanel, SWT.NONE);
		// Three equal-width columns: product family, function set and firmware version.
		GridLayout infoLayout = new GridLayout(3, true);
		infoLayout.marginHeight = 0;
		infoLayout.marginWidth = 0;
		infoCompositeValues.setLayout(infoLayout);
		GridData infoData = new GridData(GridData.FILL, GridData.FILL, true, false);
		infoCompositeValues.setLayoutData(infoData);
		// Background color.
		infoCompositeValues.setBackground(ColorsPalette.APPLICATION_TABS.getColor());
		infoCompositeValues.setBackgroundMode(SWT.INHERIT_FORCE);

		Composite productFamilyComposite = new Composite(infoCompositeValues, SWT.NONE);
		GridLayout productFamilyCompositeLayout = new GridLayout(2, false);
		productFamilyCompositeLayout.marginHeight = 0;
		productFamilyCompositeLayout.marginWidth = 0;
		productFamilyComposite.setLayout(productFamilyCompositeLayout);
		GridData productFamilyCompositeData = new GridData(GridData.FILL, GridData.FILL, true, false);
		productFamilyCompositeData.verticalIndent = 6;
		productFamilyComposite.setLayoutData(productFamilyCompositeData);
		// Background color.
		productFamilyComposite.setBackground(ColorsPalette.APPLICATION_TABS.getColor());
		productFamilyComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		// Create a label indicating the product family name.
		productFamilyLabel = new Label(productFamilyComposite, SWT.NONE);
		GridData productFamilyLabelGridData = new GridData(GridData.FILL, GridData.CENTER, false, false);
		productFamilyLabel.setLayoutData(productFamilyLabelGridData);
		productFamilyLabel.setText("Product family: ");
		productFamilyLabel.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		// Create a label indicating the product family name value.
		productFamilyValueLabel = new CLabel(productFamilyComposite, SWT.NONE);
		GridData productFamilyValueLabelGridData = new GridData(GridData.FILL, GridData.CENTER, true, false);
		productFamilyValueLabel.setLayoutData(productFamilyValueLabelGridData);
		// Ampersands are escaped because SWT labels treat a single '&' as a mnemonic marker.
		productFamilyValueLabel.setText(TextUtils.escapeAmpersands(firmware.getProductName()));
		productFamilyValueLabel.setMargins(0, 0, 0, 0);
		productFamilyValueLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

		Composite functionSetComposite = new Composite(infoCompositeValues, SWT.NONE);
		GridLayout functionSetCompositeLayout = new GridLayout(2, false);
		functionSetCompositeLayout.marginHeight = 0;
		functionSetCompositeLayout.marginWidth = 0;
		functionSetComposite.setLayout(functionSetCompositeLayout);
		GridData functionSetCompositeData = new GridData(GridData.FILL, GridData.FILL, true, false);
		functionSetCompositeData.verticalIndent = 6;
		functionSetComposite.setLayoutData(functionSetCompositeData);
		// Background color.
		functionSetComposite.setBackground(ColorsPalette.APPLICATION_TABS.getColor());
		functionSetComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		// Create a label indicating the function set name.
		functionSetLabel = new Label(functionSetComposite, SWT.NONE);
		GridData functionSetLabelGridData = new GridData(GridData.FILL, GridData.CENTER, false, false);
		functionSetLabel.setLayoutData(functionSetLabelGridData);
		functionSetLabel.setText("Function set: ");
		functionSetLabel.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		// Create a label indicating the function set name value.
		functionSetValueLabel = new CLabel(functionSetComposite, SWT.NONE);
		GridData functionSetValueLabelGridData = new GridData(GridData.FILL, GridData.CENTER, true, false);
		functionSetValueLabel.setLayoutData(functionSetValueLabelGridData);
		functionSetValueLabel.setText(TextUtils.escapeAmpersands(firmware.getFunction()));
		functionSetValueLabel.setMargins(0, 0, 0, 0);
		functionSetValueLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

		Composite firmwareComposite = new Composite(infoCompositeValues, SWT.NONE);
		GridLayout firmwareCompositeLayout = new GridLayout(2, false);
		firmwareCompositeLayout.marginHeight = 0;
		firmwareCompositeLayout.marginWidth = 0;
		firmwareComposite.setLayout(firmwareCompositeLayout);
		GridData firmwateCompositeData = new GridData(GridData.FILL, GridData.FILL, true, false);
		firmwateCompositeData.verticalIndent = 6;
		firmwareComposite.setLayoutData(firmwateCompositeData);
		// Background color.
		firmwareComposite.setBackground(ColorsPalette.APPLICATION_TABS.getColor());
		firmwareComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		// Create a label indicating the firmware version.
		firmwareVersionLabel = new Label(firmwareComposite, SWT.NONE);
		GridData firmwareVersionLabelGridData = new GridData(GridData.FILL, GridData.CENTER, false, false);
		firmwareVersionLabelGridData.horizontalIndent = 10;
		firmwareVersionLabel.setLayoutData(firmwareVersionLabelGridData);
		firmwareVersionLabel.setText("Firmware version: ");
		firmwareVersionLabel.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		// Create a label indicating the firmware version value.
		firmwareVersionValueLabel = new CLabel(firmwareComposite, SWT.NONE);
		GridData firmwareVersionValueLabelGridData = new GridData(GridData.FILL, GridData.CENTER, true, false);
		firmwareVersionValueLabel.setLayoutData(firmwareVersionValueLabelGridData);
		firmwareVersionValueLabel.setText(firmware.getFirmwareVersion());
		firmwareVersionValueLabel.setMargins(0, 0, 0, 0);
		firmwareVersionValueLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

		// Add a separator.
		Label label = new Label(headerPanel, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData labelGridData = new GridData(GridData.FILL, GridData.FILL, true, false);
		labelGridData.verticalIndent = 5;
		label.setLayoutData(labelGridData);
		label.setBackground(ColorsPalette.APPLICATION_TABS.getColor());
	}

	/**
	 * Retrieves all categories belonging to the <code>XBeeFirmware</code>, creates a section for each one of them and adds the associated settings.
	 * 
	 */
	private void populateCategories() {

		// Initialize the depth of the sections.
		int depth = (firmware.supportsMultipleNetworks()) ? 1 : 0;

		// Create the sections for each category and their settings.
		ArrayList categories = firmware.getCategories();
		// Top-level sections start one indent level deeper when the firmware supports multiple
		// networks.
		for (Iterator iterator = categories.iterator(); iterator.hasNext(); ) {
			final XBeeCategory category = (XBeeCategory) iterator.next();
			// Each category section is built later on the UI event loop, one runnable per
			// top-level category, in list order. The sections therefore do not exist yet when the
			// constructor or setXBeeFirmware returns.
			XctungPlugin.getStandardDisplay().asyncExec(new CategorySectionTask(this, depth, category));
		}

		// Refresh the UI.
		this.getParent().layout(true);
		// This runs before the queued sections are created, so it sizes the composite to the
		// viewport's client area. The real content height is set later by the resize listeners.
		this.setBounds(0, 0, scrolledComposite.getClientArea().width, scrolledComposite.getClientArea().height);
	}

	private static class CategorySectionTask implements Runnable {
		private XBeeSettingsComposite owner;
		private final int depth;
		private final XBeeCategory category;

		CategorySectionTask(XBeeSettingsComposite composite, int 
				sectionDepth, XBeeCategory categoryItem) {
			owner = composite;
			depth = sectionDepth;
			category = categoryItem;
		}

		@Override
		public void run() {
			owner.addCategorySection(owner, depth, category);
		}
	}

	/**
	 * Adds a new section for the <code>XBeeCategory</code>, the section is added to the passed parent.
	 * 
	 * @param parent
	 *            Parent of the section.
	 * @param depth
	 *            Depth of the section.
	 * @param category
	 *            Category to add the new section.
	 */
	private void addCategorySection(Composite parent, int depth, XBeeCategory category) {
		// Create a section for the category.
		int sectionStyle = Section.DESCRIPTION | Section.COMPACT | Section.CLIENT_INDENT | Section.FOCUS_TITLE | Section.TWISTIE;
		if (category.isExpanded()) {
			sectionStyle = sectionStyle | Section.EXPANDED;
		}
		
		Section section = formToolkit.createSection(parent, sectionStyle);
		section.addMouseListener(mouseListener);
		GridData sectionGridData = new GridData(GridData.FILL, GridData.CENTER, true, false);
		// Each level is indented by 20 px. With depth 1, a top section sits at 20, its subsections
		// at 40, and theirs at 60.
		sectionGridData.horizontalIndent = depth * 20;
		sectionGridData.verticalIndent = 4;
		// exclude only removes the section from the grid layout's size and position computation.
		sectionGridData.exclude = !category.isVisible();
		// The incremented depth applies to the subsections created below, not to this section.
		depth++;
		section.setData(category);
		section.setLayoutData(sectionGridData);
		section.setDescription(category.getDescription());
		section.setText(category.getName());
		section.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		section.setBackground(ColorsPalette.APPLICATION_TABS.getColor());
		section.setForeground(ColorsPalette.COLOR_GRAY_CORPORATIVE.getColor());
		section.getDescriptionControl().setFont(FontsPalette.FONT_STANDARD.getFont());
		WheelFocusListener wheelFocusListener = new WheelFocusListener(this);
		section.getDescriptionControl().addMouseWheelListener(wheelFocusListener);

		// Create a container for all the settings.
		Composite container = new Composite(section, SWT.NONE);
		container.addMouseListener(mouseListener);
		GridLayout containerLayout = new GridLayout(1, false);
		containerLayout.verticalSpacing = 1;
		container.setLayout(containerLayout);
		GridData containerGridData = new GridData(GridData.FILL, GridData.CENTER, true, false);
		container.setLayoutData(containerGridData);
		container.setBackground(ColorsPalette.APPLICATION_TABS.getColor());

		// For each setting create the setting control and add it to the container.
		ArrayList settings = category.getSettings();
		
		for (Iterator iterator = settings.iterator(); iterator.hasNext(); ) {
			AbstractXBeeSetting setting = (AbstractXBeeSetting) iterator.next();
			XBeeSettingControl settingControl = new XBeeSettingControl(container, setting, this, networkId, compactView);
			settingControl.setData(setting);
			// The loading flag is set only around this first updateValue and is cleared straight
			// after it.
			settingControl.setLoading(true);
			settingControl.updateValue();
			settingControl.setLoading(false);
		}

		// For each subcategory, create a subsection to this category.
		ArrayList subCategories = category.getCategories();
		for (Iterator iterator = subCategories.iterator(); iterator.hasNext(); ) {
			XBeeCategory subCategory = (XBeeCategory) iterator.next();
			// Subcategories are created as children of the same parent, not of this section's
			// container, so they end up as siblings of the top-level sections in this composite.
			// Each parent section is created before its subsections, and nesting is shown only
			// through the indent.
			addCategorySection(parent, depth, subCategory);
		}

		// Set the client for the section.
		section.setClient(container);
		// The listener is added only after the client is set. Initial expansion comes from the
		// EXPANDED style, not from a state change.
		section.addExpansionListener(new CategoryExpansionListener(this));
	}

	/**
	 * Scrolling the wheel over a section description gives focus back to this composite.
	 */
	private static class WheelFocusListener implements MouseWheelListener {
		private XBeeSettingsComposite owner;

		WheelFocusListener(XBeeSettingsComposite composite) {
			owner = composite;
		}

		@Override
		public void mouseScrolled(MouseEvent event) {
			owner.setFocus();
		}
	}

	/**
	 * Wraps each user toggle. Redraw is turned off and the expanding flag set while the section
	 * changes. Afterwards a synthetic resize applies the new height before drawing is re-enabled,
	 * so the new layout is painted once.
	 */
	private static class CategoryExpansionListener extends ExpansionAdapter {
		private XBeeSettingsComposite owner;

		CategoryExpansionListener(XBeeSettingsComposite composite) {
			owner = composite;
		}

		@Override
		public void expansionStateChanged(ExpansionEvent event) {

			// Once the expansion is finished, fire the event telling that the resize is finished.
			owner.fireResize();

			// Enable drawing.
			owner.setRedraw(true);

			//the expansion data is kept in the XBeeCategory
			if (event.getSource() instanceof Section) {
				// The expanded state is stored in the category, so sections rebuilt from the same
				// firmware come back with the same expansion, as read by addCategorySection.
				if (((Section) event.getSource()).getData() != null) {
					if (((Section) event.getSource()).getData() instanceof XBeeCategory) {
						((XBeeCategory) ((Section) event.getSource()).getData()).setExpanded(((Section) event.getSource()).isExpanded());
					}
				}
			}
		}

		@Override
		public void expansionStateChanging(ExpansionEvent event) {
			// The flag makes the resize that follows the expansion take the immediate path instead
			// of the debounce timer.
			owner.expanding = true;

			// Disable drawing.
			owner.setRedraw(false);
		}
	}

	/**
	 * Expands or contracts all categories and their respective
	 * subcategories/settings.
	 * 
	 * @param expand
	 *            Indicates if the categories are going to be expanded or not.
	 */
	public void expandCategories(boolean expand) {
		// syncExec blocks the caller until every section has been processed on the UI thread. If
		// the caller is already the UI thread, it runs directly.
		XctungPlugin.getStandardDisplay().syncExec(new ExpandCategoriesTask(this, expand));
	}

	private static class ExpandCategoriesTask implements Runnable {
		private XBeeSettingsComposite owner;
		private final boolean expand;

		ExpandCategoriesTask(XBeeSettingsComposite composite, boolean expandSections) {
			owner = composite;
			expand = expandSections;
		}

		@Override
		public void run() {
			// Redraw stays off for the whole batch, and a single synthetic resize is sent at the
			// end rather than one per section.
			owner.setRedraw(false);
			Control[] children = owner.getChildren();
			for (int i = 0; i < children.length; i++) {
				Control control = children[i];
				if (control instanceof Section) {
					owner.expandCategory((Section) control, expand);
				}
			}
			owner.fireResize();
			owner.setRedraw(true);
		}
	}

	/**
	 * Expands or contracts the section {@code Section} and its respective
	 * subcategories/settings.
	 * 
	 * @param section
	 *            Section to expand or contract.
	 * @param expand
	 *            Indicates whether the section will be expanded or not.
	 *            
	 */
	public void expandCategory(Section section, boolean expand) {
		// Expand the category.
		if ((section.isExpanded() && !expand)
				|| (!section.isExpanded() && expand)) {
			// Flag the panel as expanding to not do a recalculation.
			expanding = true;
			// The expanding flag is set only when the state actually changes, so sections already
			// in the requested state trigger no expansion handling.
			section.setExpanded(expand);
			// The category model is updated here as well, matching what the expansion listener
			// records for user toggles.
			if (section.getData() != null) {
				if (section.getData() instanceof XBeeCategory) {
					((XBeeCategory) section.getData()).setExpanded(expand);
				}
			}
		}

		// Process the sections found in the client of this section.
		if (section.getClient() != null && section.getClient() instanceof Composite) {
			// Retrieve all the children under this section.
			Control[] curControls = ((Composite) section.getClient()).getChildren();
			// For each one of them, if it is a category, expand it.
			for (int i = 0; i < curControls.length; i++) {
				Control curControl = curControls[i];
				if (curControl instanceof Section) {
					expandCategory(section, expand);
				}
			}
		}
	}

	/**
	 * Highlights the setting that starts with the given AT command and expands the category if needed, this action may fire a resize only when the category where the setting is found is not expanded.
	 * 
	 * @param atCommand
	 *            The AT Command to highlight.
	 *            
	 * @return {@code true} if the given AT Command was found and highlighted, {@code false} in any other case.
	 */
	public boolean highlightSetting(String atCommand) {

		// Unhighlight all the settings.
		unHighlightSettings();

		// Check whether the command is not set.
		if (atCommand == null || atCommand.length() == 0 || atCommand.length() > 2) {
			// Only 1- or 2-character commands are searched. Null, empty or longer input returns
			// false after all highlights have been cleared.
			return false;
		}

		// Run through all the children to do the highlighting.
		Control[] controls = getChildren();
		for (int i = 0; i < controls.length; i++) {
			Control control = controls[i];
			if (control instanceof Section) {
				Section curSection = (Section) control;
				boolean success = highlightSettingIn(curSection, atCommand);
				if (success) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Looks for setting that starts with the given AT Command, if found, highlights it and expands the section if needed.
	 * 
	 * This method works recursively for all sections found.
	 * 
	 * @param section
	 *            Section to operate into.
	 * @param atCommand
	 *            AT Command to look for.
	 *            
	 * @return {@code true} if setting was found, {@code false} otherwise.
	 */
	private boolean highlightSettingIn(Section section, String atCommand) {
		boolean success = false;

		if (section.getClient() != null && section.getClient() instanceof Composite) {
			// Retrieve all the children under this section.
			Control[] curControls = ((Composite) section.getClient()).getChildren();

			// For each one of them, if it is a setting control, highlight it;
			// if it is a section, call highlight settings for it.
			for (int i = 0; i < curControls.length; i++) {
				Control curControl = curControls[i];

				// A match found in a nested section is reported at the next loop step, or by the
				// return after the loop if it was the last child.
				if (success) {
					return true;
				}

				if (curControl instanceof XBeeSettingControl) {
					XBeeSettingControl settingControl = (XBeeSettingControl) curControl;
					AbstractXBeeSetting setting = settingControl.getXBeeSetting();

					// Case-insensitive prefix match, so "d" matches the first setting whose
					// command starts with "D". Only the first match in child order is highlighted.
					if (setting != null && setting.getATCommand() != null && setting.getATCommand().toLowerCase().startsWith(atCommand.toLowerCase())) {
						// The highlight is only a background color. unHighlightSettings recognises
						// highlighted controls by this exact color.
						settingControl.setBackground(XBeeSettingControl.COLOR_HIGHLIGHT);

						//if the category is not expanded, let's expand it
						if (!section.isExpanded()) {
							// Flag the panel as expanding.
							this.expanding = true;

							// Disable drawing during the transition.
							this.setRedraw(false);

							// Force the expansion.
							section.setExpanded(true);

							// Enable back painting and fire the resize event.
							this.setRedraw(true);
							// The expanding flag was set above, so this synthetic resize is
							// handled immediately by the resize listener, which then clears the
							// flag.
							fireResize();
						}

						//enforce the scroll to the new position
						if (!scrolledComposite.isDisposed()) {
							// Scrolls so the matched control is visible, unless the scrolled area
							// has already been disposed.
							scrolledComposite.showControl(curControl);
						}

						return true;
					}
				} else if (curControl instanceof Section) {
					success = highlightSettingIn((Section) curControl, atCommand);
				}
			}
		}

		return success;
	}

	/**
	 * Removes the highlighting of all settings that are highlighted
	 * (backgroundColor = XBeeSettingControl.COLOR_HIGHLIGHT)
	 */
	public void unHighlightSettings() {

		Control[] controls = getChildren();
		for (int i = 0; i < controls.length; i++) {
			Control control = controls[i];
			if (control instanceof Section) {
				Section curSection = (Section) control;
				unHighlightSettings(curSection);
			}
		}
	}

	/**
	 * Removes the highlight of the setting control which was previously highlighted, performing the operation in the given section and its nested sections if any.
	 * 
	 * This method works recursively for all sections found.
	 * 
	 * @param section
	 *            Section to operate into.
	 */
	public void unHighlightSettings(Section section) {

		if (section.getClient() != null && section.getClient() instanceof Composite) {
			// Retrieve all the children under this section.
			Control[] curControls = ((Composite) section.getClient()).getChildren();

			// For each one of them, if it is a setting control, remove its highlight;
			// if it is a section, call this method for it.
			for (int i = 0; i < curControls.length; i++) {
				Control curControl = curControls[i];
				if (curControl instanceof XBeeSettingControl) {
					XBeeSettingControl settingControl = (XBeeSettingControl) curControl;

					// The highlight is not reset here. validateSetting is left to restore the
					// control's normal or error appearance.
					if (settingControl.getBackground().equals(XBeeSettingControl.COLOR_HIGHLIGHT)) {
						//force invalidation of the setting, to return to it's standard
						//or error behavior.
						settingControl.validateSetting();
					}
				} else if (curControl instanceof Section) {
					unHighlightSettings((Section) curControl);
				}
			}
		}
	}

	/**
	 * Returns the list of <code>AbstractXBeeSetting</code> that have a new value set.
	 * 
	 * @return List of <code>AbstractXBeeSetting</code> that have a new value set or empty list if there were no modifications.
	 */
	public ArrayList getChangedSettings() {
		ArrayList settings = new ArrayList();
		// The list is filled on the UI thread and is complete when syncExec returns, so this can
		// be called from any thread.
		XctungPlugin.getStandardDisplay().syncExec(new ChangedSettingsTask(this, settings));
		return settings;
	}

	private static class ChangedSettingsTask implements Runnable {
		private XBeeSettingsComposite owner;
		private final ArrayList settings;

		ChangedSettingsTask(XBeeSettingsComposite composite, ArrayList list) {
			owner = composite;
			settings = list;
		}

		@Override
		public void run() {
			Control[] controls = owner.getChildren();
			for (int i = 0; i < controls.length; i++) {
				Control control = controls[i];
				if (control instanceof Section) {
					owner.collectChangedSettings((Section) control, settings, false);
				}
			}
		}
	}

	/**
	 * Returns the list of <code>AbstractXBeeSetting</code> that have a new value set or whose
	 * value differs from the default one.
	 * 
	 * @return List of <code>AbstractXBeeSetting</code> that have a new value set or differ from
	 *         the default value, or empty list if there were no modifications.
	 */
	public ArrayList getModifiedSettings() {
		ArrayList settings = new ArrayList();
		// Same as getChangedSettings, but a setting also counts when its device value differs from
		// its default.
		XctungPlugin.getStandardDisplay().syncExec(new ModifiedSettingsTask(this, settings));
		return settings;
	}

	private static class ModifiedSettingsTask implements Runnable {
		private XBeeSettingsComposite owner;
		private final ArrayList settings;

		ModifiedSettingsTask(XBeeSettingsComposite composite, ArrayList list) {
			owner = composite;
			settings = list;
		}

		@Override
		public void run() {
			Control[] controls = owner.getChildren();
			for (int i = 0; i < controls.length; i++) {
				Control control = controls[i];
				if (control instanceof Section) {
					owner.collectChangedSettings((Section) control, settings, true);
				}
			}
		}
	}

	/**
	 * Looks for <code>AbstractXBeeSetting</code> that have a new value set and adds them to the given list.
	 * 
	 * <p>
	 * This method works recursively for all sections found.
	 * </p>
	 * 
	 * @param section
	 *            Section to operate into.
	 * @param settings
	 *            List of <code>AbstractXBeeSetting</code> to add settings to.
	 * @param checkDefault
	 *            <code>true</code> to also compare with default value, <code>false</code> to compare only with the previously read value.
	 */
	private void collectChangedSettings(Section section, ArrayList settings, boolean checkDefault) {

		if (section.getClient() != null && section.getClient() instanceof Composite) {
			// Retrieve all the children under this section.
			Control[] curControls = ((Composite) section.getClient()).getChildren();
			// For each one of them, if it is a setting control, check changes;
			// if it is a section, call this method for it.
			for (int i = 0; i < curControls.length; i++) {
				Control curControl = curControls[i];
				if (curControl instanceof XBeeSettingControl) {
					XBeeSettingControl settingControl = (XBeeSettingControl) curControl;
					AbstractXBeeSetting setting = settingControl.getXBeeSetting();
					// Settings without a control and button settings are never reported as
					// changed.
					if (setting != null && !(setting instanceof XBeeSettingNoControl) && !(setting instanceof XBeeSettingButton)) {
						// The current value is compared with the value read from the device for
						// this network id. With checkDefault, the device value is also compared
						// with the default.
						String val1 = setting.getCurrentValue(networkId);
						String val2 = setting.getXBeeValue(networkId);
						String defVal = setting.getDefaultValue();
						if (setting instanceof XBeeSettingNumber) {
							// Numeric values are normalised through getBigInt so that different
							// textual forms of the same number compare equal. This happens only
							// when all three values are non-empty; otherwise the raw strings are
							// compared.
							if (val1 != null && val1.length() > 0 && val2 != null && val2.length() > 0 && defVal != null && defVal.length() > 0) {
								val1 = ParsingUtils.getBigInt(val1).toString();
								val2 = ParsingUtils.getBigInt(val2).toString();
								defVal = ParsingUtils.getBigInt(defVal).toString();
							}
						}
						// Consider changed setting if values are not equal.
						boolean settingChanged = !val1.equals(val2) || (checkDefault && !val2.equals(defVal));
						if (settingChanged) {
							settings.add(setting);
						}
					}
				} else if (curControl instanceof Section) {
					collectChangedSettings((Section) curControl, settings,
							checkDefault);
				}
			}
		}
	}

	/**
	 * Returns the list of <code>AbstractXBeeSetting</code> that belong to a setting that has its checkbox
	 * selected.
	 * 
	 * @return List of <code>AbstractXBeeSetting</code> that belong to a setting that has its checkbox
	 *         selected.
	 */
	public ArrayList getSelectedSettings() {
		ArrayList settings = new ArrayList();
		XctungPlugin.getStandardDisplay().syncExec(new SelectedSettingsTask(this, settings));
		return settings;
	}

	private static class SelectedSettingsTask implements Runnable {
		private XBeeSettingsComposite owner;
		private final ArrayList settings;

		SelectedSettingsTask(XBeeSettingsComposite composite, ArrayList list) {
			owner = composite;
			settings = list;
		}

		@Override
		public void run() {
			// Retrieve all the children of the composite.
			Control[] controls = owner.getChildren();
			for (int i = 0; i < controls.length; i++) {
				Control control = controls[i];
				if (control instanceof Section) {
					Section section = (Section) control;
					if (section.getClient() == null || !(section.getClient() instanceof Composite)) {
						continue;
					}
					// Retrieve all the children under this section.
					Control[] curControls = ((Composite) section.getClient()).getChildren();
					// For each one of them, if it is a selected setting control, add its settings;
					// if it is a section, collect its changed settings.
					for (int j = 0; j < curControls.length; j++) {
						Control curControl = curControls[j];
						if (curControl instanceof XBeeSettingControl) {
							XBeeSettingControl settingControl = (XBeeSettingControl) curControl;
							AbstractXBeeSetting setting = settingControl.getXBeeSetting();
							boolean isBluetoothFunction = false;
							if (setting instanceof XBeeSettingButton) {
								isBluetoothFunction = ((XBeeSettingButton) setting).getFunctionNumber() == XctuSpecialFunction.FUNCTION_BLUETOOTH_AUTHENTICATION.getID();
							}
							boolean isFkFunction = false;
							if (setting instanceof XBeeSettingButton) {
								isFkFunction = ((XBeeSettingButton) setting).getFunctionNumber() == XctuSpecialFunction.FUNCTION_FILE_SYSTEM_PUB_KEY_CONFIG.getID();
							}
							boolean isSecureFunction = false;
							if (setting instanceof XBeeSettingButton) {
								isSecureFunction = ((XBeeSettingButton) setting).getFunctionNumber() == XctuSpecialFunction.FUNCTION_SECURE_SESSION_AUTHENTICATION.getID();
							}
							// Buttons are included only for the three special functions, and only
							// when selected. Every other setting must have a control, not be a
							// button, and be selected.
							if (setting != null && !(setting instanceof XBeeSettingNoControl) && (!(setting instanceof XBeeSettingButton) || isBluetoothFunction || isFkFunction || isSecureFunction) && setting
									.isSelected()) {
								if (isBluetoothFunction) {
									// A selected special-function button does not add itself. It
									// adds its group of firmware AT settings, each at most once,
									// so several buttons or repeats cannot duplicate entries.
									if (!settings.contains(owner.firmware.getAtSetting("$S"))) {
										settings.add(owner.firmware.getAtSetting("$S"));
									}
									if (!settings.contains(owner.firmware.getAtSetting("$V"))) {
										settings.add(owner.firmware.getAtSetting("$V"));
									}
									if (!settings.contains(owner.firmware.getAtSetting("$W"))) {
										settings.add(owner.firmware.getAtSetting("$W"));
									}
									if (!settings.contains(owner.firmware.getAtSetting("$X"))) {
										settings.add(owner.firmware.getAtSetting("$X"));
									}
									if (!settings.contains(owner.firmware.getAtSetting("$Y"))) {
										settings.add(owner.firmware.getAtSetting("$Y"));
									}
								} else if (isSecureFunction) {
									if (!settings.contains(owner.firmware.getAtSetting("*S"))) {
										settings.add(owner.firmware.getAtSetting("*S"));
									}
									if (!settings.contains(owner.firmware.getAtSetting("*V"))) {
										settings.add(owner.firmware.getAtSetting("*V"));
									}
									if (!settings.contains(owner.firmware.getAtSetting("*W"))) {
										settings.add(owner.firmware.getAtSetting("*W"));
									}
									if (!settings.contains(owner.firmware.getAtSetting("*X"))) {
										settings.add(owner.firmware.getAtSetting("*X"));
									}
									if (!settings.contains(owner.firmware.getAtSetting("*Y"))) {
										settings.add(owner.firmware.getAtSetting("*Y"));
									}
								} else if (isFkFunction) {
									if (!settings.contains(owner.firmware.getAtSetting("FK"))) {
										settings.add(owner.firmware.getAtSetting("FK"));
									}
								} else if (!settings.contains(setting) && !setting.getATCommand().equalsIgnoreCase("$S") && !setting.getATCommand().equalsIgnoreCase("$V") && !setting.getATCommand().equalsIgnoreCase("$W") && !setting.getATCommand().equalsIgnoreCase("$X") && !setting.getATCommand().equalsIgnoreCase("$Y") && !setting.getATCommand().equalsIgnoreCase("FK") && !setting
										.getATCommand().equalsIgnoreCase("*S")
										&& !setting.getATCommand().equalsIgnoreCase("*V") && !setting.getATCommand().equalsIgnoreCase("*W") && !setting.getATCommand().equalsIgnoreCase("*X") && !setting.getATCommand().equalsIgnoreCase("*Y")) {
									// Settings whose command belongs to one of the button groups
									// are never added on their own. They enter the list only
									// through their button.
									settings.add(setting);
								}
							}
						} else if (curControl instanceof Section) {
							// Sections nested inside a client contribute changed settings, not
							// selected ones.
							owner.collectChangedSettings((Section) curControl, settings, false);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns a list with all the <code>XBeeSetting</code> that have an editable control.
	 *             
	 * @return List with all the <code>XBeeSetting</code> that have an editable
	 *         control.
	 */
	public ArrayList getWritableSettings() {
		ArrayList settings = new ArrayList();
		XctungPlugin.getStandardDisplay().syncExec(new WritableSettingsTask(this, settings));
		return settings;
	}

	private static class WritableSettingsTask implements Runnable {
		private XBeeSettingsComposite owner;
		private final ArrayList settings;

		WritableSettingsTask(XBeeSettingsComposite composite, ArrayList list) {
			owner = composite;
			settings = list;
		}

		@Override
		public void run() {
			// Retrieve all the children of the composite and collect the
			// writable settings of each section.
			Control[] controls = owner.getChildren();
			for (int i = 0; i < controls.length; i++) {
				Control control = controls[i];
				if (control instanceof Section) {
					owner.collectWritableSettings((Section) control, settings);
				}
			}
		}
	}

	/**
	 * Looks for <code>AbstractXBeeSetting</code> that have an accessible control and adds them to the given list.
	 * 
	 * <p>
	 * This method works recursively for all sections found.
	 * </p>
	 * 
	 * @param section
	 *            Section to operate into.
	 * @param settings
	 *            List of <code>AbstractXBeeSetting</code> to add settings to.
	 */
	private void collectWritableSettings(Section section, ArrayList settings) {
		if (section.getClient() != null && section.getClient() instanceof Composite) {
			// Retrieve all the children under this section.
			Control[] curControls = ((Composite) section.getClient()).getChildren();
			// For each one of them, if it is a setting control, add its setting;
			// if it is a section, call this method for it.
			for (int i = 0; i < curControls.length; i++) {
				Control curControl = curControls[i];
				if (curControl instanceof XBeeSettingControl) {
					XBeeSettingControl settingControl = (XBeeSettingControl) curControl;
					AbstractXBeeSetting setting = settingControl.getXBeeSetting();
					// Every setting with an editable control is collected, whether or not its
					// value changed.
					if (setting != null && !(setting instanceof XBeeSettingNoControl) && !(setting instanceof XBeeSettingButton)) {
						settings.add(setting);
					}
				} else if (curControl instanceof Section) {
					collectWritableSettings((Section) curControl, settings);
				}
			}
		}
	}

	/**
	 * Returns the <code>XBeeFirmware</code> associated to this settings composite.
	 * 
	 * @return The <code>XBeeFirmware</code> associated to this settings composite or <code>null</code> if there is no firmware associated.
	 */
	public XBeeFirmware getXBeeFirmware() {
		return this.firmware;
	}

	/**
	 * Updates the controls of the <code>XBeeSetting</code> with the values of the associated <code>XBeeFirmware</code>.
	 * 
	 * <p>
	 * Traverses all the categories and updates the controls of their <code>XBeeSetting</code>.
	 * </p>
	 */
	public void updateSettings() {
		XctungPlugin.getStandardDisplay().syncExec(new UpdateSettingsTask(this));
	}

	private static class UpdateSettingsTask implements Runnable {
		private XBeeSettingsComposite owner;

		UpdateSettingsTask(XBeeSettingsComposite composite) {
			owner = composite;
		}

		@Override
		public void run() {
			// Retrieve all the children of the composite and refresh each section.
			Control[] controls = owner.getChildren();
			for (int i = 0; i < controls.length; i++) {
				Control control = controls[i];
				if (control instanceof Section) {
					owner.refreshSettingValues((Section) control);
				}
			}
		}
	}

	/**
	 * Refreshes the values of the settings graphics in the UI. Recursive method.
	 * 
	 * @param section
	 *            The section or sub-section to refresh.
	 */
	final void refreshSettingValues(Section section) {
		// Settings are refreshed in child order. Nested sections are handled by recursion.
		if (section.getClient() != null && section.getClient() instanceof Composite) {
			// Retrieve all the children under this section.
			Control[] curControls = ((Composite) section.getClient()).getChildren();
			// For each one of them, if it is a setting control update it;
			// if it is a section, call this method for it.
			for (int i = 0; i < curControls.length; i++) {
				Control curControl = curControls[i];
				if (curControl instanceof XBeeSettingControl) {
					XBeeSettingControl settingControl = (XBeeSettingControl) curControl;
					settingControl.updateValue();
				} else if (curControl instanceof Section) {
					refreshSettingValues((Section) curControl);
				}
			}
		}
	}

	/**
	 * Returns if the panel is being resized or not.
	 * 
	 * @return <code>true</code> if the panel is being resized, <code>
	 * false</code> otherwise.
	 */
	public boolean isResizing() {
		return resizing;
	}

	/**
	 * Sets the resizing of the panel.
	 * 
	 * @param resizing
	 *            <code>true</code> to indicate that the panel is being resized, <code>false</code> otherwise.
	 */
	public void setResizing(boolean resizing) {
		this.resizing = resizing;
	}

	/**
	 * Sets the expansion of the panel.
	 * 
	 * @param expanding
	 *            <code>true</code> to indicate that the panel is expanding, <code>false</code> otherwise.
	 */
	public void setExpanding(boolean expanding) {
		this.expanding = expanding;
	}

	/**
	 * The rectangle passed in is never applied. While a debounced resize or a section expansion is
	 * in progress the call is ignored; otherwise it becomes a synthetic resize, and the listeners
	 * compute the real bounds from the content.
	 */
	@Override
	public void setBounds(Rectangle rect) {

		// If the panel is being resized (control listener) previous listeners
		// will take care of the bounding.
		if (resizing) {
			return;
		}

		// If expanding, do nothing, the resize is controlled by the expansion
		// event.
		if (expanding) {
			return;
		}

		// The bounds are not applied here; the resize listeners take care of it.
		fireResize();
	}

	/**
	 * Notify all listeners about a resize.
	 */
	final void fireResize() {
		// This does not change any bounds. It builds a synthetic Resize event and calls the
		// listeners directly on the current thread, so the resize logic runs before this method
		// returns.
		Event resizeEvent = new Event();
		resizeEvent.type = SWT.Resize;
		resizeEvent.widget = this;
		Listener[] listeners = getListeners(SWT.Resize);
		for (int i = 0; i < listeners.length; i++) {
			// Only typed listeners are called. The ControlResizeListener registered with
			// addControlListener is wrapped in a TypedListener, so it is always reached. Untyped
			// listeners added with addListener(SWT.Resize, ...) are skipped.
			if (listeners[i] instanceof TypedListener) {
				listeners[i].handleEvent(resizeEvent);
			}
		}
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public ScrolledComposite getScrolledComposite() {
		return scrolledComposite;
	}
	/**
	 * Indicates to the container that the firmware is loaded.
	 * 
	 */
	public void setFirmwareLoaded(boolean firmwareLoaded){
		this.firmwareLoaded = firmwareLoaded;
	}
	/**
	 * Returns whether the firmware is loaded in this container.
	 */
	public boolean getFirmwareLoaded(){
		return this.firmwareLoaded;
	}

	/**
	 * Gets the id of the network to use.
	 * 
	 * @return networkID
	 */
	public int getNetworkID() {
		return this.networkId;
	}

	public MouseListener getMouseListener() {
		return mouseListener;
	}

	/**
	 * Selects and applies the settings of the given list.
	 * 
	 * @param settingsList
	 *            The {@code AbstractXBeeSetting} list.
	 */
	public void applyAndSelectSettings(List settingsList) {
		XctungPlugin.getStandardDisplay().syncExec(new ApplySettingsTask(this, settingsList));
	}

	private static class ApplySettingsTask implements Runnable {
		private XBeeSettingsComposite owner;
		private final List settings;

		ApplySettingsTask(XBeeSettingsComposite composite, List list) {
			owner = composite;
			settings = list;
		}

		@Override
		public void run() {
			// Retrieve all the children of the composite and apply the
			// settings to each section.
			Control[] children = owner.getChildren();
			for (int i = 0; i < children.length; i++) {
				Control control = children[i];
				if (control instanceof Section) {
					owner.selectAndApplySettings((Section) control, settings);
				}
			}
		}
	}

	/**
	 * Selects and applies the settings of the given list.
	 * 
	 * @param section
	 *            The section to operate into.
	 * @param settingsList
	 *            List of <code>AbstractXBeeSetting</code> to apply.
	 */
	private void selectAndApplySettings(Section section, List settingsList) {
		// A section without a composite client has nothing to apply.
		if (section.getClient() == null || !(section.getClient() instanceof Composite)) {
			return;
		}

		// Retrieve all the children under this section.
		Control[] controls = ((Composite) section.getClient()).getChildren();

		// For each one of them, if it is a setting control, apply the new value;
		// if it is a section, call this method for it.
		for (int i = 0; i < controls.length; i++) {
			Control control = controls[i];

			if (control instanceof XBeeSettingControl) {
				XBeeSettingControl cSetting = (XBeeSettingControl) control;
				AbstractXBeeSetting s = cSetting.getXBeeSetting();
				// Search for the correspondent new setting.
				Iterator iterator = settingsList.iterator();
				while (iterator.hasNext()) {
					// For special-function buttons the whole list is scanned without stopping,
					// because several commands feed one button. Each matching value is written
					// into the firmware's setting for that command, and the button is marked
					// selected.
					AbstractXBeeSetting mSetting = (AbstractXBeeSetting) iterator.next();
					// Special cases for the function buttons.
					if (s instanceof XBeeSettingButton && ((XBeeSettingButton) s).getFunctionNumber() == XctuSpecialFunction.FUNCTION_BLUETOOTH_AUTHENTICATION.getID()) {
						if (mSetting.getATCommand() != null && (mSetting.getATCommand().equals("$S") || mSetting.getATCommand().equals("$V") || mSetting.getATCommand().equals("$W") || mSetting.getATCommand().equals("$X") || mSetting
								.getATCommand().equals("$Y"))) {
							firmware.getAtSetting(mSetting.getATCommand()).setCurrentValue(mSetting.getCurrentValue());
							// Make sure the setting is selected.
							if (!cSetting.isSelected()) {
								cSetting.setSelected(true);
							}
						}
					} else if (s instanceof XBeeSettingButton && ((XBeeSettingButton) s).
							getFunctionNumber() == XctuSpecialFunction.FUNCTION_SECURE_SESSION_AUTHENTICATION.getID()) {
						if (mSetting.getATCommand() != null && (mSetting.getATCommand().equals("*S") || mSetting.getATCommand().equals("*V") || mSetting.getATCommand()
								.equals("*W") || mSetting.getATCommand().equals("*X") || mSetting.getATCommand().equals("*Y"))) {
							firmware.getAtSetting(mSetting.getATCommand()).setCurrentValue(mSetting.getCurrentValue());
							// Make sure the setting is selected.
							if (!cSetting.isSelected()) {
								cSetting.setSelected(true);
							}
						}
					} else if (s instanceof XBeeSettingButton && ((XBeeSettingButton) s).getFunctionNumber() == XctuSpecialFunction.FUNCTION_FILE_SYSTEM_PUB_KEY_CONFIG.getID()) {
						if (mSetting.getATCommand() != null && mSetting.getATCommand().equals("FK")) {
							firmware.getAtSetting(mSetting.getATCommand()).setCurrentValue(mSetting.getCurrentValue());
							// Make sure the setting is selected.
							if (!cSetting.isSelected()) {
								cSetting.setSelected(true);
							}
						}
					} else {
						// An ordinary setting takes the value of the first list entry with exactly
						// the same command (case-sensitive), is selected and redrawn, and the
						// search stops.
						if (s.getATCommand() != null && mSetting.getATCommand() != null && s.getATCommand().equals(mSetting.getATCommand())) {
							s.setCurrentValue(mSetting.getCurrentValue());
							cSetting.setSelected(true);
							// Update the value.
							cSetting.updateValue();
							break;
						}
					}
				}
			} else if (control instanceof Section) {
				selectAndApplySettings((Section) control, settingsList);
			}
		}
	}

	public void notifySettingChanged() {
		// Listeners are called in registration order, on the calling thread.
		for (Iterator iterator = changeListeners.iterator(); iterator.hasNext(); ) {
			XBeeSettingControlChangeListener listener = (XBeeSettingControlChangeListener) iterator.next();
			listener.xbeeSettingControlChanged();
		}
	}

	public void addChangeListener(XBeeSettingControlChangeListener listener) {
		// Adding and removing are synchronized on the list, and each listener is registered at
		// most once.
		synchronized (changeListeners) {
			if (!changeListeners.contains(listener)) {
				changeListeners.add(listener);
			}
		}
	}

	public void removeChangeListener(XBeeSettingControlChangeListener listener) {
		synchronized (changeListeners) {
			if (changeListeners.contains(listener)) {
				changeListeners.remove(listener);
			}
		}
	}

	/**
	 * Applies a new size straight away while a section is expanding, and debounces every other
	 * resize through the timer.
	 */
	private static class ControlResizeListener implements ControlListener {
		private XBeeSettingsComposite owner;

		ControlResizeListener(XBeeSettingsComposite composite) {
			owner = composite;
		}

		@Override
		public void controlResized(ControlEvent event) {

			// If is expanding, set the size and bounds immediately as is
			// changing a section expanded state.
			if (owner.expanding) {

				//get the container width
				int width = owner.isDisposed() ? 0 : owner.getSize().x;
				// Same sizing as ResizeTimerRunnable, but done synchronously because an expand or
				// collapse needs the new height at once.
				if (width != 0) {

					//calculate de height of the container based on the content
					int height = owner.computeSize(width, -1).y;

					//adjust scrolledComposite to correct location
					owner.scrolledComposite.setMinHeight(height);

					//ensure to reset the resize flag
					owner.resizing = false;

					//now calculate de location of this container
					int x = owner.getBounds().x;
					int y = owner.getBounds().y;
					int bottom = y + owner.getSize().y;

					if (bottom < owner.scrolledComposite.getClientArea().height) {
						//if the bottom edge of the container is inside the scrolledComposite area
						//move to the bounds that will show the full container content.
						y = -(owner.getSize().y - owner.scrolledComposite.getClientArea().height);
					}
					if (owner.getSize().y < owner.scrolledComposite.getClientArea().height) {
						//container height is smaller than the scrolledComposite area
						//move to the top
						y = 0;
					}

					//width the same as the scrolledComposite area
					width = owner.scrolledComposite.getClientArea().width;
					//height based on the content
					height = owner.scrolledComposite.getMinHeight();

					owner.setBounds(x, y, width, height);
				}
				// The expanding flag is cleared even when the width is 0, so one expansion
				// consumes exactly one resize event.
				owner.expanding = false;

				//not resizing, return
				return;
			}

			//if is resizing the use the timer to be friendly
			// Immediately after beginning of the resize, we will have a lot of
			// these events. So, we are going to apply a timer mechanism that
			// makes that the resize is applied after some milliseconds after the
			// user has finished resizing.
			owner.resizing = true;
			// Debounce: every resize event that is not part of an expansion cancels the pending
			// task and schedules a new one TIMER_RESIZE (400) ms later. Only the last event of a
			// burst is acted on. The Timer and its thread are created on the first such event and
			// reused afterwards.
			if (owner.resizeTimer == null) {
				owner.resizeTimer = new Timer();
			} else {
				// resizeTask is never null here, because it is assigned in the same call that
				// first creates resizeTimer. purge drops the cancelled task from the timer queue.
				owner.resizeTask.cancel();
				owner.resizeTimer.purge();
			}

			owner.resizeTask = new ResizeTimerTask(owner);
			owner.resizeTimer.schedule(owner.resizeTask, TIMER_RESIZE);
		}

		@Override
		public void controlMoved(ControlEvent event) {
			//not supported
		}
	}

	/**
	 * Runs on the Timer thread and only forwards to the UI thread.
	 */
	private static class ResizeTimerTask extends TimerTask {
		XBeeSettingsComposite owner = null;

		ResizeTimerTask(XBeeSettingsComposite composite) {
			owner = composite;
		}

		@Override
		public void run() {
			// This runs on the Timer thread, so the widget work is handed to the UI thread with
			// asyncExec rather than done here.
			XctungPlugin.getStandardDisplay().asyncExec(new ResizeTimerRunnable(this));
		}
	}

	private static class ResizeTimerRunnable implements Runnable {
		private ResizeTimerTask task;

		ResizeTimerRunnable(ResizeTimerTask timerTask) {
			task = timerTask;
		}

		@Override
		public void run() {
			XBeeSettingsComposite owner = task.owner;

			// By the time the queued runnable runs, the composite may already have been disposed.
			if (owner.isDisposed()) {
				return;
			}

			//get the container width
			int width = owner.getSize().x;
			// A zero width means the composite has not been laid out yet, so there is nothing to
			// size against. The resizing flag stays set in that case.
			if (width == 0) {
				return;
			}

			//calculate de height of the container based on the content
			int height = owner.computeSize(width, -1).y;

			//adjust scrolledComposite to correct location
			owner.scrolledComposite.setMinHeight(height);

			//ensure to reset the resize flag
			owner.resizing = false;

			//now calculate de location of this container
			int x = owner.getBounds().x;
			int y = owner.getBounds().y;
			int bottom = y + owner.getSize().y;

			// Keeps the bottom of the content flush with the bottom of the viewport. For example,
			// with a client area 500 high, content 800 high and y = -400, bottom is 400 < 500, so
			// y becomes -(800 - 500) = -300.
			if (bottom < owner.scrolledComposite.getClientArea().height) {
				//if the bottom edge of the container is inside the scrolledComposite area
				//move to the bounds that will show the full container content.
				y = -(owner.getSize().y - owner.scrolledComposite.getClientArea().height);
			}
			// Content shorter than the viewport is always pinned at the top, overriding the
			// previous adjustment.
			if (owner.getSize().y < owner.scrolledComposite.getClientArea().height) {
				//container height is smaller than the scrolledComposite area
				//move to the top
				y = 0;
			}

			//width the same as the scrolledComposite area
			width = owner.scrolledComposite.getClientArea().width;
			//height based on the content
			height = owner.scrolledComposite.getMinHeight();

			//finally set the new location
			owner.setBounds(x, y, width, height);
		}
	}
}
