package com.pelviza.xctung.ui.configuration;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.Format;
import com.pelviza.xctung.firmware.models.Range;
import com.pelviza.xctung.firmware.models.XBeeSettingButton;
import com.pelviza.xctung.firmware.models.XBeeSettingCombo;
import com.pelviza.xctung.firmware.models.XBeeSettingNoControl;
import com.pelviza.xctung.firmware.models.XBeeSettingNumber;
import com.pelviza.xctung.firmware.models.XBeeSettingText;
import com.pelviza.xctung.firmware.utils.ParsingUtils;
import com.pelviza.xctung.managers.XBeeDevicesManager;
import com.pelviza.xctung.ui.configuration.calculator.BitfieldCalculatorControl;
import com.pelviza.xctung.ui.configuration.calculator.CalculatorUtils;
import com.pelviza.xctung.ui.configuration.calculator.CalculatorValueChangedlListener;
import com.pelviza.xctung.ui.configuration.calculator.ValueCalculatorControl;
import com.pelviza.xctung.ui.configuration.functions.AbstractSpecialFunction;
import com.pelviza.xctung.ui.configuration.functions.BluetoothAuthenticationSpecialFunction;
import com.pelviza.xctung.ui.configuration.functions.FileSystemPublicKeyConfigSpecialFunction;
import com.pelviza.xctung.ui.configuration.functions.SecureSessionAuthenticationSpecialFunction;
import com.pelviza.xctung.ui.configuration.functions.XctuSpecialFunction;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.uicomponents.providers.IControlHoverContentProvider;
import com.pelviza.xctung.uicomponents.widgets.PopupComposite;
import com.pelviza.xctung.uicomponents.widgets.TextHover;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;
import com.pelviza.xctung.xbee.ui.operations.XBeeConfigurationUI;
import com.pelviza.xctung.utils.BluetoothUtils;
import com.pelviza.xctung.ui.util.TextUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.IInformationControl;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.forms.widgets.Section;
import org.pushingpixels.trident.Timeline;
import org.pushingpixels.trident.Timeline.TimelineState;
import org.pushingpixels.trident.callback.TimelineCallback;
import org.pushingpixels.trident.ease.Spline;

/**
 *  The Class XBeeSettingControl.
 */
public class XBeeSettingControl extends Composite implements CalculatorValueChangedlListener, IControlHoverContentProvider {
	
	// Constants and enumerations
	public static final Color COLOR_DEFAULT = ColorsPalette.SETTING.getColor();
	/**
	 * Red background for a setting whose value fails validation; setBackground hides the change
	 * indicator while this color is shown.
	 */
	public static final Color COLOR_ERROR = ColorsPalette.SETTING_ERROR.getColor();
	/**
	 * Used when the current value has not been written yet.
	 */
	public static final Color COLOR_CHANGED = ColorsPalette.SETTING_NOT_DEFAULT_NOT_WRITTEN.getColor();
	public static final Color COLOR_HIGHLIGHT = ColorsPalette.SETTING_HIGHLIGHT.getColor();
	public static final Color COLOR_NOT_CHANGED_NOT_DEFAULT = ColorsPalette.SETTING_NOT_DEFAULT.getColor();
	public static final Color COLOR_SELECTED = ColorsPalette.COLOR_VERY_LIGHT_GREEN.getColor();
	
	// Variables
	// The buttons:
	private ToolItem writeItem;
	/**
	 * Refresh and write exist only outside read-only mode and reset only inside it, so up to two
	 * of these stay null.
	 */
	private ToolItem refreshItem;
	private ToolItem resetItem;
	// The labels:
	ToolItem infoItem;
	// The compositess and controls:
	private Composite rowComposite;				// The composite that holds the setting column and its controls.
	private Composite labelComposite;				// The composite that holds the label, description button and name label.
	private Composite valueComposite;				// The composite that holds the value widget.
	private Composite indicatorComposite;			// The composite that holds the change indicator.
	Composite descriptionComposite;			// The composite that holds the description control.
	XBeeSettingInformationControl descriptionControl;
	// The widgets:
	Text valueText;
	private Combo valueCombo;
	private Label changedIndicator;
	// The setting:
	AbstractXBeeSetting xbeeSetting;
	// The description expanded flag:
	boolean descriptionExpanded = false;
	// The number formatting flag:
	boolean formatting = false;
	// The flag set when the description was expanded automatically because of an error:
	private boolean pendingExpand = false;
	// The hover object:
	IInformationControl hoverInfo;
	// The xbee devices manager object:
	XBeeDevicesManager devicesManager;
	// Expand timeline:
	Timeline expandTimeline;
	// Collapse timeline:
	Timeline collapseTimeline;
	// The parent composite object:
	XBeeSettingsComposite settingsComposite;
	// The network index of the setting.
	int networkIndex = 1;
	// The value calculator multiplier:
	int multiplier = 1;
	// The value calculator type (0: value, 1: bitfield):
	int calculatorType = 0;
	// The value calculator units:
	String calculatorUnit = "";
	// The value calculator measure:
	String calculatorMeasure = "";
	// The popup for the calculators:
	PopupComposite calculatorPopup;
	// Information tray label (the one that holds the signal image)
	private CLabel signalLabel;
	// Always visible flag:
	private boolean alwaysVisible = false;
	// The select checkbox
	Button selectCheckbox;
	// Offer value calculator flag:
	private boolean offerCalculator = false;
	// The loading flag:
	boolean loading = false;
	
	/**
	 * The Constructor.
	 *
	 * @param parent the parent
	 * @param setting the setting
	 * @param settingsComposite the settings composite
	 */
	public XBeeSettingControl(Composite parent, AbstractXBeeSetting setting, XBeeSettingsComposite settingsComposite) {
		// Network index 1, and the select checkbox and spacer label are hidden.
		this(parent, setting, settingsComposite, 1, false);
	}
	
	/**
	 * The Constructor.
	 *
	 * @param parent the parent
	 * @param setting the setting
	 * @param settingsComposite the settings composite
	 */
	public XBeeSettingControl(Composite parent, AbstractXBeeSetting setting, XBeeSettingsComposite settingsComposite, int networkIndex, boolean alwaysVisible) {
		super(parent, SWT.NONE);
		
		this.xbeeSetting = setting;
		this.settingsComposite = settingsComposite;
		this.networkIndex = networkIndex;
		this.alwaysVisible = alwaysVisible;
		// Devices manager from the plug-in singleton; the selected device is looked up on each
		// use, never cached here.
		this.devicesManager = XctungPlugin.getDefault().getXBeeDevicesManager();
		
		// Set the data of the composite to the setting.
		setData(setting);
		
		GridLayout layout;
		GridData controlData;
		
		// Layout definition --------------------------------------------------------
		layout = new GridLayout(4, false);
		// Four columns. Row one holds the checkbox, row composite, change indicator and toolbar.
		// Row two holds a spacer label under the checkbox and the description under the row
		// composite.
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		setLayout(layout);
		controlData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		// An excluded GridData takes no space in the parent grid, so settings that are not visible
		// leave no gap.
		controlData.exclude = !xbeeSetting.isVisible();
		setLayoutData(controlData);
		setBackgroundMode(SWT.INHERIT_DEFAULT);
		layout();
		// Composite listeners ------------------------------------------------------
		// Dispose
		addDisposeListener(new DisposeListener() {
			// Only the hover and the calculator popup are released by hand; every widget created
			// with this composite as parent is disposed with it.
			@Override
			public void widgetDisposed(DisposeEvent e) {
				// Dispose the hover information.
				if (hoverInfo != null)
					hoverInfo.dispose();
				// Dispose the popup composite if it was created.
				if (calculatorPopup != null)
					calculatorPopup.dispose();
			}
		});
		// Check if the setting is a number setting with calculator units.
		if (xbeeSetting instanceof XBeeSettingNumber) {
			String units = ((XBeeSettingNumber)xbeeSetting).getUnits();
			if (units != null && units.length() != 0) {
				// Check if the setting contains a special bitfield units string.
				Pattern pattern = Pattern.compile(" ?(Bitfield)|(bitfield)");
				Matcher matcher = pattern.matcher(units.trim());
				if (matcher.matches()) {
					// Bitfield calculator.
					offerCalculator = true;
					calculatorType = 1;
				}
				// Check if it contains a multiplier and time unit.
				pattern = Pattern.compile(" ?(\\*|x|X) ?([0-9]+) ?(.*)"); 
				matcher = pattern.matcher(units.trim());
				if (matcher.matches()) {
					// Value calculator.
					offerCalculator = true;
					calculatorType = 0;
					multiplier = Integer.valueOf(matcher.group(2));
					calculatorUnit = matcher.group(3);
				}
				// The measure is stored whenever units are present, even when neither pattern
				// matched and no calculator is offered.
				calculatorMeasure = ((XBeeSettingNumber)xbeeSetting).getMeasure();
			}
		}
		
		// Create the text hover:
		createTextHover(this);
		
		// Select checkbox definition -----------------------------------------------
		selectCheckbox = new Button(this, SWT.CHECK);
		GridData checkboxData = new GridData(SWT.BEGINNING, SWT.CENTER, false, true);
		// A zero width hint plus invisibility makes the hidden checkbox take no room. The spacer
		// label in row two follows the same rule, so the description stays under the row
		// composite.
		if (!alwaysVisible) {
			// Disable it
			checkboxData.widthHint = 0;
			selectCheckbox.setVisible(false);
		}
		selectCheckbox.setLayoutData(checkboxData);
		selectCheckbox.setText(" ");
		selectCheckbox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setSelected(selectCheckbox.getSelection());
			}
		});
		// Checkbox hidden for read-only parameters and for buttons other than the three special
		// functions. While it is hidden, isSelected() is always false and setSelected() does
		// nothing.
		if (xbeeSetting instanceof XBeeSettingNoControl || 
		   (xbeeSetting instanceof XBeeSettingButton && 
		   (((XBeeSettingButton)xbeeSetting).getFunctionNumber() != XctuSpecialFunction.FUNCTION_BLUETOOTH_AUTHENTICATION.getID()) && 
		   ((XBeeSettingButton)xbeeSetting).getFunctionNumber() != XctuSpecialFunction.FUNCTION_FILE_SYSTEM_PUB_KEY_CONFIG.getID() &&
		   ((XBeeSettingButton)xbeeSetting).getFunctionNumber() != XctuSpecialFunction.FUNCTION_SECURE_SESSION_AUTHENTICATION.getID()))
				selectCheckbox.setVisible(false);
		
		// Row composite definition -------------------------------------------------
		rowComposite = new Composite(this, SWT.NONE);
		// The settings composite's mouse listener is added to every passive part of the row, so a
		// click anywhere on it reaches that listener.
		rowComposite.addMouseListener(settingsComposite.getMouseListener());
		layout = new GridLayout(2, true);
		layout.marginHeight = 3;
		rowComposite.setLayout(layout);
		controlData = new GridData(SWT.FILL, SWT.FILL, true, true);
		controlData.grabExcessHorizontalSpace = true;
		rowComposite.setLayoutData(controlData);
		rowComposite.setBackground(COLOR_DEFAULT);
		
		// Label composite definition -----------------------------------------------
		labelComposite = new Composite(rowComposite, SWT.NONE);
		labelComposite.setBackgroundMode(SWT.INHERIT_NONE);
		labelComposite.addMouseListener(settingsComposite.getMouseListener());
		layout = new GridLayout(3, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		labelComposite.setLayout(layout);
		controlData = new GridData(SWT.FILL, SWT.FILL, true, true);
		labelComposite.setLayoutData(controlData);
		
		// Value composite definition -----------------------------------------------
		valueComposite = new Composite(rowComposite, SWT.NONE);
		valueComposite.setBackgroundMode(SWT.INHERIT_NONE);
		valueComposite.addMouseListener(settingsComposite.getMouseListener());
		layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginTop = 1;
		valueComposite.setLayout(layout);
		controlData = new GridData(SWT.FILL, SWT.FILL, true, true);
		valueComposite.setLayoutData(controlData);
		
		// Indicator composite definition -------------------------------------------
		indicatorComposite = new Composite(this, SWT.NONE);
		indicatorComposite.addMouseListener(settingsComposite.getMouseListener());
		layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		indicatorComposite.setLayout(layout);
		controlData = new GridData(SWT.FILL, SWT.FILL, false, true);
		// Column as wide as the change image, so rows with and without an indicator keep the same
		// width.
		controlData.widthHint = ImagesPalette.SETTING_CHANGED.getImage().getImageData().width;
		indicatorComposite.setLayoutData(controlData);
		indicatorComposite.setBackground(COLOR_DEFAULT);
		
		// Changed indicator definition ---------------------------------------------
		changedIndicator = new Label(indicatorComposite, SWT.NONE);
		changedIndicator.addMouseListener(settingsComposite.getMouseListener());
		controlData = new GridData(SWT.FILL, SWT.BOTTOM, true, true);
		controlData.widthHint = ImagesPalette.SETTING_CHANGED.getImage().getImageData().width;
		changedIndicator.setLayoutData(controlData);

		// Value control definition -------------------------------------------------
		// Toolbar definition
		ToolBar bar = new ToolBar(this, SWT.FLAT);
		controlData = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		controlData.horizontalIndent = 5;
		// In read-only mode the toolbar is collapsed unless the control is always visible.
		if (settingsComposite.isReadOnly() && !alwaysVisible) {
			controlData.widthHint = 0;
			bar.setVisible(false);
		}
		bar.setLayoutData(controlData);
		
		// Constraints depending on the setting type
		if (settingsComposite.isReadOnly()) {
			// Reset button
			if (xbeeSetting instanceof XBeeSettingNoControl || xbeeSetting instanceof XBeeSettingButton)
				addSpacerItem(bar, 31);
			else {
				resetItem = new ToolItem(bar, SWT.NO_BACKGROUND);
				resetItem.setImage(ImagesPalette.TOOL_24_RESET.getImage());
				resetItem.setToolTipText("Load the default setting value");
				resetItem.addSelectionListener(new SelectionListener() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Resets only the value of this control's network index. updateValue()
						// then refreshes the widget, marks the setting selected and re-validates
						// it.
						xbeeSetting.setCurrentValue(xbeeSetting.getDefaultValue(), networkIndex);
						updateValue();
					}

					@Override
					public void widgetDefaultSelected(SelectionEvent e) {
						// Nothing to do.
					}
				});
			}
		} else {
			// Refresh button
			if (xbeeSetting instanceof XBeeSettingButton)
				addSpacerItem(bar, 31);
			else {
				refreshItem = new ToolItem(bar, SWT.NO_BACKGROUND);
				refreshItem.setImage(ImagesPalette.TOOL_24_REFRESH.getImage());
				refreshItem.setToolTipText("Refresh the setting value from the radio module");
				refreshItem.addSelectionListener(new SelectionListener() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// With no device selected the button does nothing.
						final XBeeDevice selectedXBeeDevice = devicesManager.getSelectedXBeeDevice();
						if (selectedXBeeDevice == null)
							return;
						
						GenericXBeeProgressDialog progressDialog = new GenericXBeeProgressDialog(XctungPlugin.getStandardDisplay().getActiveShell(), "Reading XBee setting", 1);
						// The read finishes, and the module information is synchronized, before
						// the widget is updated. The value shown is therefore the one just read.
						XctungPlugin.getStandardDisplay().syncExec(new ProgressDialogRunnable(XBeeSettingControl.this, progressDialog, new ReadSettingRunnable(XBeeSettingControl.this, selectedXBeeDevice, xbeeSetting)));	
						XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
							@Override
							public void run() {
								XctungPlugin.getDefault().getXBeeDevicesManager().synchronizeModuleInformation(selectedXBeeDevice, XBeeConfigurationUI.portConfigChanged(), XBeeConfigurationUI.modeChanged(), XBeeConfigurationUI.nameChanged(), XBeeConfigurationUI.fwVersionChanged(), XBeeConfigurationUI.deviceTypeChanged(), XBeeConfigurationUI.encryptionChanged());
							}
						});
						
						// The control may already be disposed by now, so only a live widget is
						// updated.
						if (!isDisposed()) {
							updateValue();
							validateSetting();
						}
					}

					@Override
					public void widgetDefaultSelected(SelectionEvent e) {
						// Nothing to do.
					}
				});
			}
			// Write button
			if (xbeeSetting instanceof XBeeSettingNoControl || xbeeSetting instanceof XBeeSettingButton)
				addSpacerItem(bar, 31);
			else {
				writeItem = new ToolItem(bar, SWT.NO_BACKGROUND);
				writeItem.setImage(ImagesPalette.TOOL_24_WRITE.getImage());
				writeItem.setToolTipText("Write the setting to the radio module");
				writeItem.addSelectionListener(new SelectionListener() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						final XBeeDevice selectedXBeeDevice = devicesManager.getSelectedXBeeDevice();
						if (selectedXBeeDevice == null)
							return;
						// If the setting has invalid value:
						if (!xbeeSetting.validateSetting(networkIndex) && !XctungPlugin.openQuestion("Invalid setting", "The setting is configured with an invalid value.\n\n Do you want to continue writing it anyway?"))
							return;
						
						if (xbeeSetting.getCurrentValue().length() == 0) {
							XctungPlugin.openInformation("Empty setting", "Cannot write the setting, it has an empty value.");
							return;
						}
						
						GenericXBeeProgressDialog progressDialog = new GenericXBeeProgressDialog(XctungPlugin.getStandardDisplay().getActiveShell(), "Writing XBee setting", 2);
						XctungPlugin.getStandardDisplay().syncExec(new ProgressDialogRunnable(XBeeSettingControl.this, progressDialog, new WriteSettingRunnable(XBeeSettingControl.this, selectedXBeeDevice, xbeeSetting)));
						// Synchronize the module information.
						XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
							@Override
							public void run() {
								// Same synchronization as after a read, plus the device-reset
								// flag.
								XctungPlugin.getDefault().getXBeeDevicesManager().synchronizeModuleInformation(selectedXBeeDevice, XBeeConfigurationUI.portConfigChanged(), XBeeConfigurationUI.modeChanged(), XBeeConfigurationUI.nameChanged(), XBeeConfigurationUI.fwVersionChanged(), XBeeConfigurationUI.deviceTypeChanged(), XBeeConfigurationUI.encryptionChanged(), XBeeConfigurationUI.resetDevice());
							}
						});
						// The updated setting will have changed its color. Re-validate it.
						updateValue();
						validateSetting();
						// If writing a setting which changes the authentication settings.
						if (BluetoothUtils.isEnablingBluetooth(xbeeSetting))
							BluetoothUtils.checkAuthentication(selectedXBeeDevice);
					}

					@Override
					public void widgetDefaultSelected(SelectionEvent e) {
						// Nothing to do.
					}
				});
			}
			layout(true, true);
		}
		
		// Label parts definition ---------------------------------------------------
		// Number of label spans:
		int labelSpan = 2;
		
		// Tool bar definition ------------------------------------------------------
		ToolBar bar0 = new ToolBar(labelComposite, SWT.FLAT);
		infoItem = new ToolItem(bar0, SWT.FLAT);
		infoItem.setImage(ImagesPalette.OBJ_16_INFO.getImage());
		// Multi-network settings show the dual icon; validateSetting() restores this same choice
		// whenever the setting is not in error.
		if (xbeeSetting.supportsMultipleNetworks())
			infoItem.setImage(ImagesPalette.OBJ_16_DUAL.getImage());
		infoItem.setToolTipText("Show parameter description");
		infoItem.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (descriptionExpanded)
					collapseDescription();
				else
					expandDescription();
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		
		// AT command and name definition
		if (xbeeSetting.getATCommand() != null) {
			// The label composite has three columns: info toolbar, AT label and name. Without an
			// AT command, the name spans two columns to fill the row.
			labelSpan = 1;
			Label atLabel = new Label(labelComposite, SWT.NONE);
			atLabel.addMouseListener(settingsComposite.getMouseListener());
			atLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));
			atLabel.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
			atLabel.setText(xbeeSetting.getATCommand());
		}
		CLabel nameLabel = new CLabel(labelComposite, SWT.NONE);
		nameLabel.addMouseListener(settingsComposite.getMouseListener());
		nameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, labelSpan, 1));
		nameLabel.setText(xbeeSetting.getName());
		nameLabel.setMargins(0, 0, 0, 0);
		nameLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		// Value widget definition --------------------------------------------------
		// Combo
		if (xbeeSetting instanceof XBeeSettingCombo) {
			valueCombo = new Combo(valueComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
			valueCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
			valueCombo.setItems(((XBeeSettingCombo)xbeeSetting).getItems().toArray(new String[((XBeeSettingCombo)xbeeSetting).getItems().size()]));
			// Select the default selection
			valueCombo.select(((XBeeSettingCombo)xbeeSetting).getDefaultSelectedIndex());
			valueCombo.setFont(FontsPalette.FONT_STANDARD.getFont());
			valueCombo.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					Combo combo = ((Combo)e.getSource());
					
					// Remove starting zeros
					String value = ParsingUtils.integerToHexString(combo.getSelectionIndex(), 1);
					while (value.length() > 1 && value.startsWith("0"))
						value = value.substring(1);
					
					xbeeSetting.setCurrentValue(value, networkIndex);
					// Mark the setting as selected.
					if (!loading) setSelected(true);
					validateSetting();										
					settingsComposite.notifySettingChanged();
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					// Do nothing.
				}
			});
			
		}
		// Text
		else if (xbeeSetting instanceof XBeeSettingText) {
			valueText = new Text(valueComposite, SWT.BORDER);
			valueText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
			// The default text is set before the modify listener is attached, so it does not write
			// back into the setting or mark it as selected.
			valueText.setText(xbeeSetting.getDefaultValue());
			valueText.setFont(FontsPalette.FONT_STANDARD.getFont());
			valueText.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					xbeeSetting.setCurrentValue(((Text)e.getSource()).getText(), networkIndex);
					// Mark the setting as selected.
					if (!loading) setSelected(true);
					validateSetting();
					settingsComposite.notifySettingChanged();
				}
			});
			// Whe the mouse wheel is moved over the text, the main composite will take the focus.
			valueText.addMouseWheelListener(new MouseWheelListener() {
				@Override
				public void mouseScrolled(MouseEvent e) {
					settingsComposite.setFocus();
				}
			});
			// Tag read by getHoverContent() to pick the hover text.
			valueText.setData("TEXT");
			TextHover.addHoverListenerToControl(hoverInfo, valueText, this, 1);
		}
		// Number
		else if (xbeeSetting instanceof XBeeSettingNumber) {
			XBeeSettingNumber numberSetting = (XBeeSettingNumber) xbeeSetting;
			// Create a group to hold both the text and the units label.
			Composite group = new Composite(valueComposite, SWT.NONE);
			GridLayout layout2 = new GridLayout(2, true);
			layout2.marginHeight = 0;
			layout2.marginWidth = 0;
			layout2.verticalSpacing = 0;
			group.setLayout(layout2);
			group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			
			// Number of grid columns the text spans. Without units it fills both group columns;
			// with units it leaves the second column for the units label.
			int condition = 2;
			if (numberSetting.getUnits() != null && numberSetting.getUnits().trim().length() > 0)
				condition = 1;
			
			valueText = new Text(group, SWT.BORDER);
			GridData textData = new GridData(SWT.FILL, SWT.CENTER, true, false, condition, 1);
			textData.minimumWidth = 40;
			valueText.setLayoutData(textData);
			valueText.setText(xbeeSetting.getDefaultValue());
			valueText.setFont(FontsPalette.FONT_STANDARD.getFont());
			valueText.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					// formatText() may change the text, which fires this listener again. The
					// nested call returns here, and the outer call goes on to store the formatted
					// text.
					if (formatting)
						return;
					// Avoid re-entering this listener while the text is being formatted.
					formatting = true;
					// Format the text field
					TextUtils.formatText(valueText, true);
					formatting = false;
					// Set the current value of the setting and the content of the information.
					xbeeSetting.setCurrentValue(((Text)e.getSource()).getText(), networkIndex);
					// The hover is rebuilt on every edit because it shows the calculated value of
					// the current text.
					hoverInfo.setInformation(getHoverContent(valueText));
					// Mark the setting as selected.
					if (!loading) setSelected(true);
					validateSetting();
					settingsComposite.notifySettingChanged();
				}
			});
			// Whe the mouse wheel is moved over the text, the main composite will take the focus.
			valueText.addMouseWheelListener(new MouseWheelListener() {
				@Override
				public void mouseScrolled(MouseEvent e) {
					settingsComposite.setFocus();
				}
			});
			// Tag read by getHoverContent() to pick the hover text.
			valueText.setData("NUMBER");
			TextHover.addHoverListenerToControl(hoverInfo, valueText, this, 1);
			// Only if the setting has units, create the units label and the calculators.
			if (condition == 1) {
				if (offerCalculator) {
					// Create a new composite for the bottom elements.
					Composite subGroup = new Composite(group, SWT.NONE);
					subGroup.addMouseListener(settingsComposite.getMouseListener());
					GridLayout layout3 = new GridLayout(2, false);
					layout3.marginHeight = 0;
					layout3.marginWidth = 0;
					subGroup.setLayout(layout3);
					subGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
					CLabel units = new CLabel(subGroup, SWT.NONE);
					units.addMouseListener(settingsComposite.getMouseListener());
					units.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
					units.setText(numberSetting.getUnits());
					units.setFont(FontsPalette.FONT_STANDARD.getFont());
					units.setMargins(0, 0, 0, 0);
					// Calculator toolbar definition
					final Composite popupParent = subGroup;
					final ToolBar bar2 = new ToolBar(popupParent, SWT.HORIZONTAL);
					ToolItem calculator = new ToolItem(bar2, SWT.FLAT);
					calculator.setImage(ImagesPalette.OBJ_16_CALCULATOR.getImage());
					calculator.setToolTipText("Value calculator helper");
					calculator.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							// Determine position.
							Point pos = new Point(((ToolItem)e.getSource()).getBounds().x, ((ToolItem)e.getSource()).getBounds().y + ((ToolItem)e.getSource()).getBounds().height);
							pos = XctungPlugin.getStandardDisplay().map(bar2, null, pos);
							// Create the pop-up dialog:
							calculatorPopup = new PopupComposite(popupParent.getShell());
							
							// The colors
							calculatorPopup.setBackground(ColorsPalette.COLOR_WHITE.getColor());
							
							// Calculator definition
							Composite calculator = new Composite(calculatorPopup, SWT.NONE);
							GridLayout layout = new GridLayout(2, false);
							layout.verticalSpacing = 0;
							calculator.setLayout(layout);
							calculator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
			    			calculator.setBackground(ColorsPalette.COLOR_WHITE.getColor());
			    			calculator.setBackgroundMode(SWT.INHERIT_DEFAULT);
			    			// Depending on the type put a different calculator.
			    			switch (calculatorType)
			    			{
			    			// Any unknown type falls back to the value calculator.
			    			default:
			    			case 0:
			    				// The calculators report back through valueChanged(), which stores
			    				// the value and refreshes this control.
			    				new ValueCalculatorControl(calculator, multiplier, calculatorMeasure, calculatorUnit, XBeeSettingControl.this).setValue(valueText.getText());
			    				break;
							case 1:
			    				// The bitfield calculator is sized by the widest range maximum, as
			    				// in the hover text.
			    				new BitfieldCalculatorControl(calculator, getMaxNumBytes(), XBeeSettingControl.this).setValue(valueText.getText());
			    				break;
							}
			    			
			    			// Size and locate calculator composite
			    			calculatorPopup.pack();
			    			calculatorPopup.show(pos);
						}
					});
				} else {
					CLabel units = new CLabel(group, SWT.NONE);
					units.addMouseListener(settingsComposite.getMouseListener());
					units.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
					units.setText(numberSetting.getUnits());
					units.setFont(FontsPalette.FONT_STANDARD.getFont());
					units.setMargins(0, 0, 0, 0);
				}
			}
		}
		// No control
		else if (xbeeSetting instanceof XBeeSettingNoControl) {
			// If it is the RSSI indicator, add an icon to the left.
			boolean isRssi = false;
			// The signal icon is added only for the DB command, and only when a cellular device
			// was selected at construction time.
			if (devicesManager.getSelectedXBeeDevice() != null) {
				if (devicesManager.getSelectedXBeeDevice().getXBeeProtocol() == XBeeProtocol.CELLULAR) {	
					if (xbeeSetting.getATCommand().equals("DB"))
						isRssi = true;
				}
			}
			// Create a group to hold both the text and the icon.
			Composite group = new Composite(valueComposite, SWT.NONE);
			GridLayout layout2 = new GridLayout(isRssi ? 2 : 1, true);
			layout2.marginHeight = 0;
			layout2.marginWidth = 0;
			layout2.verticalSpacing = 0;
			group.setLayout(layout2);
			group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
			
			// Read-only text keeps the row color; applyBackgroundRecursive() leaves it that way
			// for read-only parameters.
			valueText = new Text(group, SWT.READ_ONLY);
			GridData textData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			textData.minimumWidth = 10;
			valueText.setLayoutData(textData);
			valueText.setText(xbeeSetting.getDefaultValue());
			valueText.setBackground(COLOR_DEFAULT);
			valueText.setFont(FontsPalette.FONT_STANDARD.getFont());
			// Whe the mouse wheel is moved over the text, the main composite will take the focus.
			valueText.addMouseWheelListener(new MouseWheelListener() {
				@Override
				public void mouseScrolled(MouseEvent e) {
					settingsComposite.setFocus();
				}
			});
			
			if (isRssi) {
				// Signal strength indicator.
				signalLabel = new CLabel(group, SWT.NONE);
				GridData imageData = new GridData(SWT.RIGHT, SWT.CENTER, true, true);
				signalLabel.setLayoutData(imageData);
				signalLabel.setImage(ImagesPalette.OBJ_16_SIGNAL_0.getImage());
				signalLabel.setMargins(0, 0, 0, 0);
			}
		}
		// Button
		else if (xbeeSetting instanceof XBeeSettingButton) {
			// Margins:
			((GridLayout)valueComposite.getLayout()).marginTop = 0;
			((GridLayout)valueComposite.getLayout()).marginBottom = 0;
			final AbstractSpecialFunction function = XctuSpecialFunction.get(((XBeeSettingButton)xbeeSetting).getFunctionNumber());
			if (function != null) {
				final Button button = new Button(valueComposite, SWT.PUSH);
				button.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, true));
				if (function instanceof FileSystemPublicKeyConfigSpecialFunction) {
					// The public key configuration is made read-only when the selected device is
					// remote.
					final XBeeDevice localXBee = devicesManager.getSelectedXBeeDevice();
					((FileSystemPublicKeyConfigSpecialFunction)function).setReadOnlyMode(localXBee != null && localXBee.isRemote());
				}
				button.setText(function.getButtonCaption());
				button.setFont(FontsPalette.FONT_STANDARD.getFont());
				// If the function does not work in offline mode, disable the button if the setting is read-only.
				if (settingsComposite.isReadOnly() && !function.worksInFirmwareExplorer())
					button.setEnabled(false);
				button.addSelectionListener(new SelectionListener() {
					
					@Override
					public void widgetSelected(SelectionEvent e) {
						// In read-only mode no device is passed, and the function works on the
						// firmware alone.
						function.runFunction(settingsComposite.isReadOnly() ? null : devicesManager.getSelectedXBeeDevice(), settingsComposite.getXBeeFirmware());
						// Only these three functions report changes; only then is the setting
						// marked selected and the change announced.
						if ((function instanceof BluetoothAuthenticationSpecialFunction && ((BluetoothAuthenticationSpecialFunction)function).settingsChanged()) || 
						   (function instanceof FileSystemPublicKeyConfigSpecialFunction && ((FileSystemPublicKeyConfigSpecialFunction)function).settingChanged()) ||
						   (function instanceof SecureSessionAuthenticationSpecialFunction && ((SecureSessionAuthenticationSpecialFunction)function).settingsChanged())) {
							if (!loading) setSelected(true);
							settingsComposite.notifySettingChanged();
						}
					}
					
					@Override
					public void widgetDefaultSelected(SelectionEvent e) {}
				});
			}
		}
		
		// Description definition ---------------------------------------------------
		// Line between label and description
		Label laberl = new Label(this, SWT.NONE);
		controlData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		controlData.heightHint = 0;
		if (!alwaysVisible) {
			// Disable it
			controlData.widthHint = 0;
			laberl.setVisible(false);
		}
		laberl.setLayoutData(controlData);

		// Composite definition
		descriptionComposite = new Composite(this, SWT.NONE);
		layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		descriptionComposite.setLayout(layout);
		controlData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		descriptionComposite.setLayoutData(controlData);
		// Control definition
		descriptionControl = new XBeeSettingInformationControl(descriptionComposite, xbeeSetting.supportsMultipleNetworks());
		controlData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		descriptionControl.setLayoutData(controlData);
		// Button settings without their own description fall back to the function's description.
		String descriptionString = xbeeSetting.getDescription();
		if (xbeeSetting instanceof XBeeSettingButton) {
			AbstractSpecialFunction function = XctuSpecialFunction.get(((XBeeSettingButton)xbeeSetting).getFunctionNumber());
			if (function != null && (descriptionString == null || descriptionString.isEmpty()))
				descriptionString = function.getDescription();
		}
		descriptionControl.setDescriptionText(descriptionString);
		
		// Set the title:
		String string = "";
		if (xbeeSetting instanceof XBeeSettingNoControl)
			string = "Read-only parameter";
		else if (xbeeSetting instanceof XBeeSettingNumber) {
			// The title is plain text, so the bold tags of the hover version are removed. Example:
			// "Range: [0 - FF] (Default: 3)".
			string = getRangeDescription().replace("<b>", "").replace("</b>", "");
			string += " (Default: " + xbeeSetting.getDefaultValue() + ")";
		} else if (xbeeSetting instanceof XBeeSettingText) {
			XBeeSettingText textSetting = (XBeeSettingText)xbeeSetting;
			// Example: "0 - 20 <format description> characters. (Default: 'abc')".
			string = String.valueOf(textSetting.getMinChars()) + " - " + textSetting.getMaxChars();
			string = String.format("%s %s characters.", string, textSetting.getFormat().getDescription());
			string += " (Default: '" + xbeeSetting.getDefaultValue() + "')";
		} else if (xbeeSetting instanceof XBeeSettingCombo) {
			string = "Default: " + xbeeSetting.getDefaultValue();
		} else if (xbeeSetting instanceof XBeeSettingButton) {
			AbstractSpecialFunction function = XctuSpecialFunction.get(((XBeeSettingButton)xbeeSetting).getFunctionNumber());
			if (function != null)
				string = function.getName();
		} else {
			string = String.format("%s parameter", xbeeSetting.getATCommand());
		}
		descriptionControl.setTitle(string);
		// Applies the default colors to the row parts; the override below never recolors this
		// composite itself.
		setBackground(COLOR_DEFAULT);
	}
	
	/**
	 * Adds a 31px spacer item to the toolbar.
	 * 
	 * @param parent The parent toolbar.
	 */
	private static void addSpacerItem(ToolBar parent, int width) {
		// A label-backed separator fills the slot of a missing button, so the toolbars of all rows
		// have equal width.
		ToolItem spacer = new ToolItem(parent, SWT.SEPARATOR);
		spacer.setControl(new Label(parent, SWT.NONE));
		spacer.setWidth(31);
	}

	/**
	 * Sets the background color of the control and children.
	 *
	 * @param color the new background color
	 */
	@Override
	public void setBackground(Color color) {
		// Recolors only the row parts, and needs the widgets the constructor creates. The
		// description and this composite keep their own background.
		rowComposite.setBackground(color);
		indicatorComposite.setBackground(color);
		applyBackgroundRecursive(labelComposite, color);
		applyBackgroundRecursive(valueComposite, color);
		// The change indicator is hidden while the row shows the error color.
		if (color.equals(ColorsPalette.SETTING_ERROR.getColor()))
			changedIndicator.setVisible(false);
		else
			changedIndicator.setVisible(true);
	}
	
	/**
	 * Gets the background color of the row composite of the control.
	 *
	 * @return The control and children minor parts background color.
	 */
	@Override
	public Color getBackground() {
		return rowComposite.getBackground();
	}
	
	/**
	 * Applies the given background color to children controls recursively.
	 *
	 * @param control the control
	 * @param color the color
	 */
	private void applyBackgroundRecursive(Control control, Color color) {
		// Editable text fields and combos stay white on any row color; only the read-only
		// parameter text takes the row color.
		if ((control instanceof Text && !(xbeeSetting instanceof XBeeSettingNoControl)) || control instanceof Combo)
			control.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		else
			control.setBackground(color);
		if (control instanceof Composite && ((Composite)control).getChildren().length > 0)
			for (Control control2:((Composite)control).getChildren())
				applyBackgroundRecursive(control2, color);
	}
	
	/**
	 * Check if the setting is valid and set the color.
	 */
	public void validateSetting() {
		// The previous error is cleared first, so a valid value never shows a stale message.
		descriptionControl.setError(null);
		// Read-only and button settings.
		if (xbeeSetting instanceof XBeeSettingNoControl || xbeeSetting instanceof XBeeSettingButton) {
			infoItem.setImage(ImagesPalette.OBJ_16_INFO.getImage());
			if (xbeeSetting.supportsMultipleNetworks())
				infoItem.setImage(ImagesPalette.OBJ_16_DUAL.getImage());
			// Background:
			setBackground(COLOR_DEFAULT);
			// Indicator:
			changedIndicator.setImage(null);
			hoverInfo.setBackgroundColor(ColorsPalette.COLOR_WHITE.getColor());
			hoverInfo.setForegroundColor(ColorsPalette.COLOR_BLACK.getColor());
			updateSignalStrengthImage();
			return;
		}
		// Re-validate the settings that depend on this one.
		ArrayList<String> dependants = xbeeSetting.getOwnerFirmware().getDependencies(xbeeSetting.getATCommand());
		for (String command:dependants)
			for (Control control2:settingsComposite.getChildren()) {
				Section section;
				if (control2 instanceof Section) {
					section = (Section)control2;
					if (section.getClient() != null && section.getClient() instanceof Composite)
						for (Control control3:((Composite)section.getClient()).getChildren()) {
							XBeeSettingControl control;
							if (control3 instanceof XBeeSettingControl) {
								control = (XBeeSettingControl)control3;
								if (control != null && control.getXBeeSetting().getATCommand().equals(command))
									control.validateSetting();
							}
						}
				}
			}
		// Check if the setting is valid. If not, show a red color.
		if (!xbeeSetting.validateSetting(networkIndex)) {
			infoItem.setImage(ImagesPalette.OBJ_16_ERROR.getImage());
			hoverInfo.setBackgroundColor(ColorsPalette.SETTING_ERROR_DESCRIPTION.getColor());
			hoverInfo.setForegroundColor(ColorsPalette.COLOR_DARK_RED.getColor());
			// Background:
			setBackground(COLOR_ERROR);
			// Description:
			descriptionControl.setError(xbeeSetting.getValidationErrorMessage());
			// If the description is collapsed, expand it:
			if (!descriptionExpanded) {
				pendingExpand = true;
				expandDescription();
			}
		}
		// The setting is valid. Set the colors depending on the setting state:
		else {
			String current = xbeeSetting.getCurrentValue(networkIndex);
			// With no current value, nothing is recolored and no layout is done.
			if (current == null)
				return;
			String xbee = xbeeSetting.getXBeeValue(networkIndex);
			String f = xbeeSetting.getDefaultValue();
			// Number values that are all hex are compared as numbers, so spellings differing only
			// in leading zeros or letter case do not count as a change.
			if (xbeeSetting instanceof XBeeSettingNumber && current != null && current.length() > 0 && ParsingUtils.isHexadecimal(current) && xbee != null && xbee.length() > 0 && ParsingUtils.isHexadecimal(xbee) && f != null && f.length() > 0 && ParsingUtils.isHexadecimal(f)) {
				current = ParsingUtils.getBigInt(current).toString();
				xbee = ParsingUtils.getBigInt(xbee).toString();
				f = ParsingUtils.getBigInt(f).toString();
			} else if (xbeeSetting instanceof XBeeSettingText)
				if (((XBeeSettingText)xbeeSetting).getFormat() == Format.IPV6) {
					current = current.toLowerCase();
					xbee = xbee != null ? xbee.toLowerCase() : null;
					f = f.toLowerCase();
				}
			infoItem.setImage(ImagesPalette.OBJ_16_INFO.getImage());
			if (xbeeSetting.supportsMultipleNetworks())
				infoItem.setImage(ImagesPalette.OBJ_16_DUAL.getImage());
			hoverInfo.setBackgroundColor(ColorsPalette.COLOR_WHITE.getColor());
			hoverInfo.setForegroundColor(ColorsPalette.COLOR_BLACK.getColor());
			// Depending on the operating mode, set the color accordingly.
			if (settingsComposite.isReadOnly()) {
				if (xbeeSetting.isSelected())
					setBackground(COLOR_SELECTED);
				else
					setBackground(COLOR_DEFAULT);
				// Only marc as edited if the values are different from the default value:
				if (current.equals(f))
					changedIndicator.setImage(null);
				else
					changedIndicator.setImage(ImagesPalette.SETTING_CHANGED.getImage());
				// Collapse the description if it was expanded because of an error:
				if (pendingExpand) {
					pendingExpand = false;
					collapseDescription();
				}
				return;
			}
			// Online, a value equal to the device's shows the written mark if it is not the
			// default. A value not yet written always shows the changed mark.
			if (current.equals(xbee)) {
				if (xbeeSetting.isSelected())
					setBackground(COLOR_SELECTED);
				else
					setBackground(COLOR_DEFAULT);
				// Only marc as edited if the values are different from the default value:
				if (current.equals(f))
					changedIndicator.setImage(null);
				else
					changedIndicator.setImage(ImagesPalette.SETTING_WRITTEN.getImage());
			} else {
				if (xbeeSetting.isSelected())
					setBackground(COLOR_SELECTED);
				else
					setBackground(COLOR_DEFAULT);
				changedIndicator.setImage(ImagesPalette.SETTING_CHANGED.getImage());
			}
			// Collapse the description if it was expanded because of an error:
			if (pendingExpand) {
				pendingExpand = false;
				collapseDescription();
			}
		}
		// The indicator image may have changed, so its column is laid out again.
		changedIndicator.getParent().layout();
	}
	
	/**
	 * Updates the signal strength indicator image.
	 */
	public void updateSignalStrengthImage() {
		if (signalLabel == null)
			return;
		if (xbeeSetting.getATCommand().equals("DB")) {
			try {
				// Get and parse value:
				int dbValue = Integer.parseInt(xbeeSetting.getCurrentValue(), 16);
				if (dbValue < 65) {
					signalLabel.setImage(ImagesPalette.OBJ_16_SIGNAL_5.getImage());
				} else if (dbValue >= 65 && dbValue < 73) {
					signalLabel.setImage(ImagesPalette.OBJ_16_SIGNAL_4.getImage());
				} else if (dbValue >= 73 && dbValue < 83) {
					signalLabel.setImage(ImagesPalette.OBJ_16_SIGNAL_3.getImage());
				} else if (dbValue >= 83 && dbValue < 93) {
					signalLabel.setImage(ImagesPalette.OBJ_16_SIGNAL_2.getImage());
				} else if (dbValue >= 93 && dbValue < 105) {
					signalLabel.setImage(ImagesPalette.OBJ_16_SIGNAL_1.getImage());
				} else {
					signalLabel.setImage(ImagesPalette.OBJ_16_SIGNAL_0.getImage());
				}
			} catch (NumberFormatException e) {
				signalLabel.setImage(ImagesPalette.OBJ_16_SIGNAL_0.getImage());
			}
		}
	}
	
	/**
	 * Creates the text hover.
	 *
	 * @param parent the parent
	 */
	protected void createTextHover(Control parent) {
		// One hover per control, limited to 300 x 600 and disposed with the control.
		hoverInfo = TextHover.getInformationControlCreator().createInformationControl(parent.getShell());
		hoverInfo.setSizeConstraints(300, 600);
	}
	
	/**
	 * Gets the hover content depending on the given control.
	 *
	 * @param control the control
	 * @return the hover content
	 */
	public String getHoverContent(Control control) {
		// Controls without a String tag get no hover text.
		if (control.getData() == null || !(control.getData() instanceof String))
			return "";
		String type = (String)control.getData();
		if (type.equals("NUMBER")) {
			String result = getRangeDescription();
			// If no calculator present in the setting, just return the range.
			if (!offerCalculator)
				return result;
			switch (calculatorType)
			{
			case 1:
				int nBytes = getMaxNumBytes();
				String name;
				// One line per byte, highest first. With two bytes: "Bits 15-08: …" then "Bits
				// 07-00: …"; single-digit bit numbers get a leading zero.
				for (int i = nBytes - 1; i >= 0; i--) {
					name = String.valueOf((i << 3) + 7);
					if (name.length() == 1)
						name = "0" + name;
					result += "<br/>";
					result += "Bits " + name + "-";
					name = String.valueOf(i << 3);
					if (name.length() == 1)
						name = "0" + name;
					result += name + ": ";
					result += "<b>" + CalculatorUtils.getBitsFromByte(valueText.getText(), i) + "</b>";
				}
				break;
			case 0:
			default:
				result += "<br/>";
				// "Time" is used as the measure when the setting defines none.
				result += String.format("%s (%s): ", calculatorMeasure != null ? calculatorMeasure : "Time", calculatorUnit);
				result += "<b>" + CalculatorUtils.calculateValue(valueText.getText(), multiplier) + "</b>";
				break;
			
			}
			return result;
		}
		else if (type.equals("TEXT")) {
			String result = "";
			XBeeSettingText textSetting = (XBeeSettingText)xbeeSetting;
			result = "<b>" + textSetting.getMinChars() + "</b> - <b>" + textSetting.getMaxChars() + "</b> ";
			result = String.format("%s %s characters.", result, String.format("<b>%s</b>", textSetting.getFormat().getDescription()));
			return result;
		}
		return "";
	}
	
	/**
	 * Gets the xbee setting.
	 *
	 * @return the associated XBee setting.
	 */
	public AbstractXBeeSetting getXBeeSetting() {
		return xbeeSetting;
	}

	/**
	 * Updates the value of the setting.
	 */
	public void updateValue() {
		// Copies the model value into the widget. A widget already showing the value, or a combo
		// value with no matching index, is only re-validated and is not marked selected.
		String value = xbeeSetting.getCurrentValue(networkIndex);
		// Nothing to update if the setting has no value.
		if (value == null)
			return;
		if (xbeeSetting instanceof XBeeSettingCombo) {
			if (valueCombo == null) {
				validateSetting();
				return;
			}
			int temp = -1;
			try {temp = ParsingUtils.hexStringToInt(value);}
			catch (NumberFormatException e) {temp = -1;}
			if (temp < 0 || temp >= valueCombo.getItemCount()) {
				validateSetting();
				return;
			}
			// Combo.select() fires no event, so marking and validation happen below. setText() on
			// the text fields also runs their modify listeners.
			if (temp != valueCombo.getSelectionIndex())
				valueCombo.select(temp);
			else {
				validateSetting();
				return;
			}
		}
		else if (xbeeSetting instanceof XBeeSettingText || xbeeSetting instanceof XBeeSettingNumber) {
			if (valueText == null || valueText.getText().equals(value)) {
				validateSetting();
				return;
			}
			valueText.setText(value);
		}
		else if (xbeeSetting instanceof XBeeSettingNoControl) {
			if (valueText == null || valueText.getText().equals(value)) {
				validateSetting();
				return;
			}
			valueText.setText(value);
		}
		// Mark the setting as selected, unless loading settings.
		if (!loading)
			// Mark the setting as selected.
			setSelected(true);
		// Revalidate the setting to update its UI.
		validateSetting();
	}
	
	/**
	 * Expands the setting description control.
	 */
	final void expandDescription() {
		descriptionExpanded = true;
		// Relies on the nesting control > section client > Section > XBeeSettingsComposite; any
		// other hierarchy fails this cast.
		final XBeeSettingsComposite parent = (XBeeSettingsComposite) getParent().getParent().getParent();
		// Disable the information button while animating.
		infoItem.setEnabled(false);
		// Calculate the height at which the control must be resized.
		final int actualHeight = descriptionControl.getActualHeight();
		// Resize the parent's size doing layout to account for the needed scrollbars on resize:
		int previousHeight = parent.getSize().y;
		// The parent grows by the full height first, so scrollbars are computed for the final size
		// before the animation starts.
		parent.setSize(new Point(parent.getSize().x, previousHeight + actualHeight));
		// Do layout in the parent:
		((GridData)descriptionComposite.getLayoutData()).heightHint = actualHeight;
		parent.layout(true);
		// The expand animation timeline:
		expandTimeline = new Timeline(descriptionControl);
		// Trident drives the "height" property through descriptionControl's setter, from 0 to the
		// full height.
		expandTimeline.addPropertyToInterpolate("height", 0, actualHeight);
		expandTimeline.setDuration(500);
		expandTimeline.setEase(new Spline(1.0f));
		// 250 ms delay, then 500 ms of growth.
		expandTimeline.setInitialDelay(250);
		expandTimeline.addCallback(new TimelineCallback() {
			@Override
			public void onTimelineStateChanged(TimelineState oldState, TimelineState state, float durationFraction, float timelinePosition) {
				// Timeline callbacks are not on the UI thread, so the final size and button state
				// are applied through asyncExec.
				if (oldState == TimelineState.PLAYING_FORWARD && state == TimelineState.DONE) {
					// If a collapse started meanwhile, this timeline is aborted.
					if (!descriptionExpanded && expandTimeline != null)
						expandTimeline.abort();
					XctungPlugin.getStandardDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							descriptionControl.setHeight(actualHeight);
							if (!isDisposed()) {
								layout(true, true);
								infoItem.setToolTipText("Hide parameter description");
								infoItem.setEnabled(true);
								// The description is scrolled into view only once a firmware is
								// loaded.
								if (parent.getFirmwareLoaded())
									parent.getScrolledComposite().showControl(descriptionControl);
							}
						}
					});
				}
			}
			@Override
			public void onTimelinePulse(final float durationFraction, float timelinePosition) {
				if (!descriptionExpanded && expandTimeline != null)
					expandTimeline.abort();
				// Execute in the UI thread.
				XctungPlugin.getStandardDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						if (!isDisposed())
							layout(true, true);
					}
				});
			}
		});
		expandTimeline.play();
	}
	
	/**
	 * Collapses the setting description control.
	 */
	final void collapseDescription() {
		descriptionExpanded = false;
		final XBeeSettingsComposite parent = (XBeeSettingsComposite) getParent().getParent().getParent();
		// Disable the information button while animating.
		infoItem.setEnabled(false);
		// Determine the height of the description.
		final int actualHeight = descriptionControl.getActualHeight();
		// The animation timeline:
		collapseTimeline = new Timeline(descriptionControl);
		// The animation starts at the current height, which can be partial if an expansion was
		// still running.
		collapseTimeline.addPropertyToInterpolate("height", descriptionControl.getHeight(), 0);
		collapseTimeline.setDuration(500);
		collapseTimeline.setEase(new Spline(1));
		// The shrink uses the parent height captured now, minus the full description height, not
		// the size at the end.
		final int previousHeight = parent.getSize().y;
		collapseTimeline.addCallback(new TimelineCallback() {
			
			@Override
			public void onTimelineStateChanged(TimelineState oldState, TimelineState state, float durationFraction, float timelinePosition) {
				if (oldState == TimelineState.PLAYING_FORWARD && state == TimelineState.DONE) {
					// If an expansion started meanwhile, this timeline is aborted.
					if (descriptionExpanded && collapseTimeline != null)
						collapseTimeline.abort();
					XctungPlugin.getStandardDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							if (!isDisposed()) {
								descriptionControl.setHeight(0);
								infoItem.setToolTipText("Show parameter description");
								infoItem.setEnabled(true);
								layout(true, true);
								// Shrink the parent back to its previous size:
								parent.setSize(new Point(parent.getSize().x, previousHeight - actualHeight));
								// Do layout in the parent:
								((GridData)descriptionComposite.getLayoutData()).heightHint = 0;
								parent.layout(true);
							}
						}
					});
				}
			}
			@Override
			public void onTimelinePulse(float durationFraction, float timelinePosition) {
				if (descriptionExpanded && collapseTimeline != null)
					collapseTimeline.abort();
				// Execute in the UI thread.
				XctungPlugin.getStandardDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						if (!isDisposed())
							layout(true, true);
					}
				});
			}
		});
		collapseTimeline.play();
	}

	@Override
	public void valueChanged(String value) {
		// Called by the calculators with the value they computed; updateValue() then shows it and
		// marks the setting selected.
		xbeeSetting.setCurrentValue(value, networkIndex);
		updateValue();
	}
	
	/**
	 * Gets the range description html text.
	 *
	 * @return The range description text.
	 */
	private String getRangeDescription() {
		// Example with ranges 0–FF and 100–200 and the extra value FFFF: "Range: [<b>0</b> -
		// <b>FF</b>], [<b>100</b> - <b>200</b>], <b>FFFF</b>".
		String string = "Range: ";
		for (Range range:((XBeeSettingNumber)xbeeSetting).getRanges())
			string += String.format("[<b>%s</b> - <b>%s</b>], ", range.getRangeMin(), range.getRangeMax());
		// Drops the trailing ", ". With no ranges it cuts "Range: " to "Range".
		string = string.substring(0, string.length() - 2);
		for (String value:((XBeeSettingNumber)xbeeSetting).getAdditionalValues())
			string += ", <b>" + value + "</b>";
		return string;
	}
	
	/**
	 * Returns the number of bytes of the setting.
	 *
	 * @return the number of bytes of the value.
	 */
	final int getMaxNumBytes() {
		// The widest range maximum decides; 0 when there are no ranges.
		int result = 0;
		int possible = 0;
		for (Range range:((XBeeSettingNumber)xbeeSetting).getRanges()) {
			possible = CalculatorUtils.getNumBytes(range.getRangeMax());
			if (possible > result)
				result = possible;
		}
		return result;
	}

	/**
	 * @return the selected
	 */
	public boolean isSelected() {
		// True only when the checkbox is shown and both the checkbox and the model are selected.
		if (selectCheckbox.getVisible())
			return selectCheckbox.getSelection() && xbeeSetting.isSelected();
		else
			return false;
	}

	/**
	 * @param selected the selected to set
	 */
	public void setSelected(boolean selected) {
		// Nothing happens while the checkbox is hidden. Otherwise the model, checkbox and color
		// are updated and the composite is notified, even if the state did not change.
		if (selectCheckbox.getVisible()) {
			xbeeSetting.setSelected(selected);
			// setSelection() fires no selection event, so the checkbox listener is not re-entered.
			if (selectCheckbox.getSelection() != selected)
				selectCheckbox.setSelection(selected);
			// Update background color:
			if (selected)
				setBackground(COLOR_SELECTED);
			else
				setBackground(COLOR_DEFAULT);
			// Notify settings composite:
			settingsComposite.notifySettingChanged();
		}
	}
	
	/**
	 * While true, edits and value updates do not mark the setting as selected.
	 */
	public void setLoading(boolean loading) {
		this.loading = loading;
	}
}
