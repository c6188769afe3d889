/*
 * Builds the wizard page where the user ticks which baud rate, data bits, parity, stop bits and
 * flow control values to try when discovering modules. Each setting pairs a check-list viewer over
 * a fixed static list of strings with a package-visible list of the values currently ticked. The
 * listener classes in this package edit those lists and viewers directly, then call validatePage
 * and updateEstimate. createControl builds the widgets first, then loads the saved selections from
 * the preferences manager and ticks them, and saveValues writes the lists back. The page is
 * complete only while every setting has at least one value, and the estimate grows with the
 * product of the five selection counts.
 */
package com.pelviza.xctung.wizards.pages;

import com.pelviza.xctung.providers.PortSettingsLabelProvider;
import com.pelviza.xctung.ui.preferences.DiscoverModulesPreferencesManager;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.xbee.models.port.BaudRate;
import com.pelviza.xctung.xbee.models.port.DataBits;
import com.pelviza.xctung.xbee.models.port.FlowControl;
import com.pelviza.xctung.xbee.models.port.Parity;
import com.pelviza.xctung.xbee.models.port.StopBits;

import java.util.ArrayList;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Wizard page for selecting parameters for XBee discover process.
 * <p>Allow the user to select the desired values for the Baud Rate, Data Bits, Parity, Stop Bits
 * and Flow Control of the serial/USB port used in communication with the module to detect.</p>
 * 
 */
public class PortSettingsPage extends WizardPage {
	
	// Constants.
	/**
	 * Constant identifier for universal discovery.
	 */
	public static final int DISCOVERY_TYPE_UNIVERSAL = 0;
	
	/**
	 * Constant identifier for select discovery.
	 */
	public static final int DISCOVERY_TYPE_SELECT = 1;
	
	/**
	 * Every selectable baud rate as the strings from toElement, in the order added here; this list
	 * is the viewer input, so that order is the display order.
	 */
	public static final ArrayList<String> BAUD_RATES;
	static {
		BAUD_RATES = new ArrayList<String>();
		BAUD_RATES.add(BaudRate.BD_1200.toElement());
		BAUD_RATES.add(BaudRate.BD_2400.toElement());
		BAUD_RATES.add(BaudRate.BD_4800.toElement());
		BAUD_RATES.add(BaudRate.BD_9600.toElement());
		BAUD_RATES.add(BaudRate.BD_19200.toElement());
		BAUD_RATES.add(BaudRate.BD_38400.toElement());
		BAUD_RATES.add(BaudRate.BD_57600.toElement());
		BAUD_RATES.add(BaudRate.BD_115200.toElement());
		BAUD_RATES.add(BaudRate.BD_230400.toElement());
		BAUD_RATES.add(BaudRate.BD_460800.toElement());
		BAUD_RATES.add(BaudRate.BD_921600.toElement());
	}
	
	/**
	 * The subset ticked by the Set defaults button; its strings must equal entries of BAUD_RATES,
	 * because the viewer matches checked elements to its input items by equality.
	 */
	public static final ArrayList<String> BAUD_RATES_DEFAULT;
	static {
		BAUD_RATES_DEFAULT = new ArrayList<String>();
		BAUD_RATES_DEFAULT.add(BaudRate.BD_9600.toElement());
		BAUD_RATES_DEFAULT.add(BaudRate.BD_115200.toElement());
	}
	
	/**
	 * Data-bits choices shown in the data-bits viewer; DATA_BITS_DEFAULT below holds the one
	 * ticked by Set defaults.
	 */
	public static final ArrayList<String> DATA_BITS;
	static {
		DATA_BITS = new ArrayList<String>();
		DATA_BITS.add(DataBits.DATA_7.toElement());
		DATA_BITS.add(DataBits.DATA_8.toElement());
	}
	
	public static final ArrayList<String> DATA_BITS_DEFAULT;
	static {
		DATA_BITS_DEFAULT = new ArrayList<String>();
		DATA_BITS_DEFAULT.add(DataBits.DATA_8.toElement());
	}
	
	/**
	 * Parity choices listed in the parity viewer in this order; PARITY_DEFAULT holds the single
	 * default.
	 */
	public static final ArrayList<String> PARITY;
	static {
		PARITY = new ArrayList<String>();
		PARITY.add(Parity.NONE.toElement());
		PARITY.add(Parity.EVEN.toElement());
		PARITY.add(Parity.MARK.toElement());
		PARITY.add(Parity.ODD.toElement());
		PARITY.add(Parity.SPACE.toElement());
	}
	
	public static final ArrayList<String> PARITY_DEFAULT;
	static {
		PARITY_DEFAULT = new ArrayList<String>();
		PARITY_DEFAULT.add(Parity.NONE.toElement());
	}
	
	/**
	 * Stop-bits choices for the stop-bits viewer, with STOP_BITS_DEFAULT holding the one default.
	 */
	public static final ArrayList<String> STOP_BITS;
	static {
		STOP_BITS = new ArrayList<String>();
		STOP_BITS.add(StopBits.SB_1.toElement());
		STOP_BITS.add(StopBits.SB_2.toElement());
	}
	
	public static final ArrayList<String> STOP_BITS_DEFAULT;
	static {
		STOP_BITS_DEFAULT = new ArrayList<String>();
		STOP_BITS_DEFAULT.add(StopBits.SB_1.toElement());
	}
	
	/**
	 * Flow-control choices for the flow-control viewer, with FLOW_CONTROL_DEFAULT holding the one
	 * default.
	 */
	public static final ArrayList<String> FLOW_CONTROL;
	static {
		FLOW_CONTROL = new ArrayList<String>();
		FLOW_CONTROL.add(FlowControl.NONE.toElement());
		FLOW_CONTROL.add(FlowControl.HARDWARE.toElement());
		FLOW_CONTROL.add(FlowControl.SOFTWARE.toElement());
	}
	
	public static final ArrayList<String> FLOW_CONTROL_DEFAULT;
	static {
		FLOW_CONTROL_DEFAULT = new ArrayList<String>();
		FLOW_CONTROL_DEFAULT.add(FlowControl.NONE.toElement());
	}
	
	// Variables.
	ArrayList<String> baudRateValues = new ArrayList<String>();
	/**
	 * These lists and baudRateValues above are package-visible so the listener classes can edit
	 * them. initSavedValues replaces them with the lists returned by preferences, so a reference
	 * obtained from a getter before that call no longer follows later ticks.
	 */
	ArrayList<String> dataBitsValues = new ArrayList<String>();
	ArrayList<String> stopBitsValues = new ArrayList<String>();
	ArrayList<String> parityValues = new ArrayList<String>();
	ArrayList<String> flowControlValues = new ArrayList<String>();
	
	private Label baudRateLabel;
	private Label dataBitsLabel;
	private Label stopBitsLabel;
	private Label parityLabel;
	private Label flowControlLabel;
	private Label estimateLabel;
	
	private Button setDefaultsButton;
	private Button selectAllButton;
	private Button deselectAllButton;
	
	/**
	 * Package-visible so the select, deselect and default listeners can change check marks; they
	 * stay null until createControl runs.
	 */
	CheckboxTableViewer baudRateViewer;
	CheckboxTableViewer dataBitsViewer;
	CheckboxTableViewer stopBitsViewer;
	CheckboxTableViewer parityViewer;
	CheckboxTableViewer flowControlViewer;
	
	/**
	 * Source of the saved selections read by initSavedValues and target of saveValues.
	 */
	private DiscoverModulesPreferencesManager preferences;
	
	/**
	 * Constructor.
	 * 
	 * @param pageName The name of this wizard page.
	 * @param preferences Discover module preferences manager.
	 */
	public PortSettingsPage(String pageName, DiscoverModulesPreferencesManager preferences) {
		// The constructor only stores preferences; nothing is read from it until createControl
		// calls initSavedValues.
		super(pageName);
		this.preferences = preferences;
		setTitle("Set port parameters");
		setDescription("Configure the Serial/USB port parameters to discover radio modules.");
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		
		// Create root panel.
		Composite rootPanel = new Composite(parent, SWT.FILL);
		GridData rootPanelData = new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.FILL_BOTH);
		rootPanel.setLayoutData(rootPanelData);
		// Three equal columns: baud rate, data bits and parity fill the first row; stop bits, flow
		// control and the buttons fill the second; the estimate panel spans the third.
		GridLayout rootLayout = new GridLayout(3, true);
		rootPanel.setLayout(rootLayout);
		
		// Each settings column is a panel with a heading label above a check-list viewer; the five
		// blocks differ only in their fields, listener class, input list and row count.
		Composite baudRatePanel = new Composite(rootPanel, SWT.FILL);
		baudRatePanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout baudRateLayout = new GridLayout(1, false);
		baudRatePanel.setLayout(baudRateLayout);
		baudRateLabel = new Label(baudRatePanel, SWT.NONE);
		baudRateLabel.setText("Baud Rate:");
		baudRateLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		baudRateViewer = CheckboxTableViewer.newCheckList(baudRatePanel, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
		baudRateViewer.getTable().setFont(parent.getFont());
		GridData baudRateViewerData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		// Sizes the table to six rows of its item height; the stop-bits and flow-control tables
		// below use five.
		baudRateViewerData.heightHint = baudRateViewer.getTable().getItemHeight() * 6;
		baudRateViewer.getTable().setLayoutData(baudRateViewerData);
		baudRateViewer.getTable().setBackground(baudRateViewer.getTable().getBackground());
		baudRateViewer.setContentProvider(ArrayContentProvider.getInstance());
		baudRateViewer.setLabelProvider(new PortSettingsLabelProvider());
		baudRateViewer.getTable().setFont(FontsPalette.FONT_STANDARD.getFont());
		baudRateViewer.addCheckStateListener(new BaudRateCheckStateListener(this));
		// The input is set last, once the content and label providers exist, since the viewer
		// needs both to build its rows.
		baudRateViewer.setInput(BAUD_RATES);
		
		Composite dataBitsPanel = new Composite(rootPanel, SWT.FILL);
		dataBitsPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout dataBitsLayout = new GridLayout(1, false);
		dataBitsPanel.setLayout(dataBitsLayout);
		dataBitsLabel = new Label(dataBitsPanel, SWT.NONE);
		dataBitsLabel.setText("Data Bits:");
		dataBitsLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		dataBitsViewer = CheckboxTableViewer.newCheckList(dataBitsPanel, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
		dataBitsViewer.getTable().setFont(parent.getFont());
		GridData dataBitsViewerData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		dataBitsViewerData.heightHint = dataBitsViewer.getTable().getItemHeight() * 6;
		dataBitsViewer.getTable().setLayoutData(dataBitsViewerData);
		dataBitsViewer.getTable().setBackground(dataBitsViewer.getTable().getBackground());
		dataBitsViewer.setContentProvider(ArrayContentProvider.getInstance());
		dataBitsViewer.setLabelProvider(new PortSettingsLabelProvider());
		dataBitsViewer.getTable().setFont(FontsPalette.FONT_STANDARD.getFont());
		dataBitsViewer.addCheckStateListener(new DataBitsCheckStateListener(this));
		dataBitsViewer.setInput(DATA_BITS);
		
		Composite parityPanel = new Composite(rootPanel, SWT.FILL);
		parityPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout parityLayout = new GridLayout(1, false);
		parityPanel.setLayout(parityLayout);
		parityLabel = new Label(parityPanel, SWT.NONE);
		parityLabel.setText("Parity:");
		parityLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		parityViewer = CheckboxTableViewer.newCheckList(parityPanel, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
		parityViewer.getTable().setFont(parent.getFont());
		GridData parityViewerData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		parityViewerData.heightHint = parityViewer.getTable().getItemHeight() * 6;
		parityViewer.getTable().setLayoutData(parityViewerData);
		parityViewer.getTable().setBackground(parityViewer.getTable().getBackground());
		parityViewer.setContentProvider(ArrayContentProvider.getInstance());
		parityViewer.setLabelProvider(new PortSettingsLabelProvider());
		parityViewer.getTable().setFont(FontsPalette.FONT_STANDARD.getFont());
		parityViewer.addCheckStateListener(new ParityCheckStateListener(this));
		parityViewer.setInput(PARITY);
		
		Composite stopBitsPanel = new Composite(rootPanel, SWT.FILL);
		stopBitsPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout stopBitsLayout = new GridLayout(1, false);
		stopBitsPanel.setLayout(stopBitsLayout);
		stopBitsLabel = new Label(stopBitsPanel, SWT.NONE);
		stopBitsLabel.setText("Stop Bits:");
		stopBitsLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		stopBitsViewer = CheckboxTableViewer.newCheckList(stopBitsPanel, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
		stopBitsViewer.getTable().setFont(parent.getFont());
		GridData stopBitsViewerData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		stopBitsViewerData.heightHint = stopBitsViewer.getTable().getItemHeight() * 5;
		stopBitsViewer.getTable().setLayoutData(stopBitsViewerData);
		stopBitsViewer.getTable().setBackground(stopBitsViewer.getTable().getBackground());
		stopBitsViewer.setContentProvider(ArrayContentProvider.getInstance());
		stopBitsViewer.setLabelProvider(new PortSettingsLabelProvider());
		stopBitsViewer.getTable().setFont(FontsPalette.FONT_STANDARD.getFont());
		stopBitsViewer.addCheckStateListener(new StopBitsCheckStateListener(this));
		stopBitsViewer.setInput(STOP_BITS);
		
		Composite flowControlPanel = new Composite(rootPanel, SWT.FILL);
		flowControlPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout flowControlLayout = new GridLayout(1, false);
		flowControlPanel.setLayout(flowControlLayout);
		flowControlLabel = new Label(flowControlPanel, SWT.NONE);
		flowControlLabel.setText("Flow Control:");
		flowControlLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		flowControlViewer = CheckboxTableViewer.newCheckList(flowControlPanel, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
		flowControlViewer.getTable().setFont(parent.getFont());
		GridData flowControlViewerData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		flowControlViewerData.heightHint = flowControlViewer.getTable().getItemHeight() * 5;
		flowControlViewer.getTable().setLayoutData(flowControlViewerData);
		flowControlViewer.getTable().setBackground(flowControlViewer.getTable().getBackground());
		flowControlViewer.setContentProvider(ArrayContentProvider.getInstance());
		flowControlViewer.setLabelProvider(new PortSettingsLabelProvider());
		flowControlViewer.getTable().setFont(FontsPalette.FONT_STANDARD.getFont());
		flowControlViewer.addCheckStateListener(new FlowControlCheckStateListener(this));
		flowControlViewer.setInput(FLOW_CONTROL);
		
		Composite actionsPanel = new Composite(rootPanel, SWT.FILL);
		actionsPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout actionsLayout = new GridLayout(1, false);
		actionsPanel.setLayout(actionsLayout);
		// The empty label takes the heading slot in the buttons column, so the buttons line up
		// with the check lists rather than with the headings.
		Label empty = new Label(actionsPanel, SWT.NONE);
		selectAllButton = new Button(actionsPanel, SWT.NONE);
		selectAllButton.setText("Select all");
		selectAllButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		selectAllButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		// Each of the three buttons rewrites all five lists and viewers together through its
		// listener.
		selectAllButton.addSelectionListener(new SelectAllSettingsListener(this));
		deselectAllButton = new Button(actionsPanel, SWT.NONE);
		deselectAllButton.setText("Deselect all");
		deselectAllButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		deselectAllButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		deselectAllButton.addSelectionListener(new DeselectAllSettingsListener(this));
		setDefaultsButton = new Button(actionsPanel, SWT.NONE);
		setDefaultsButton.setText("Set defaults");
		setDefaultsButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		setDefaultsButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		setDefaultsButton.addSelectionListener(new SetDefaultSettingsListener(this));
		
		Composite estimatePanel = new Composite(rootPanel, SWT.FILL);
		// Spans all three root columns, so the estimate gets its own row beneath the panels.
		estimatePanel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		GridLayout estimateLayout = new GridLayout(1, false);
		estimatePanel.setLayout(estimateLayout);
		estimateLabel = new Label(estimatePanel, SWT.NONE);
		estimateLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		setControl(rootPanel);
		// The page starts incomplete; validatePage first runs when setVisible(true) is called or a
		// listener fires.
		setPageComplete(false);
		
		// The saved lists are loaded before the ticks are applied because the ticks are copied
		// from them. A saved value with no matching viewer item stays in its list and still counts
		// toward validation and the estimate.
		initSavedValues();
		
		baudRateViewer.setCheckedElements(baudRateValues.toArray(new String[baudRateValues.size()]));
		dataBitsViewer.setCheckedElements(dataBitsValues.toArray(new String[dataBitsValues.size()]));
		parityViewer.setCheckedElements(parityValues.toArray(new String[parityValues.size()]));
		stopBitsViewer.setCheckedElements(stopBitsValues.toArray(new String[stopBitsValues.size()]));
		flowControlViewer.setCheckedElements(flowControlValues.toArray(new String[flowControlValues.size()]));
		
		// estimateLabel exists now, so this call actually writes the estimate for the loaded
		// selection.
		updateEstimate();
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.wizard.WizardPage#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Hiding the page marks it incomplete; showing it recomputes the completion flag and error
		// message from the current lists.
		if (visible == false) {
			setPageComplete(false);
		} else {
			validatePage();
		}
	}

	/**
	 * Returns the selected Baud Rate values.
	 * 
	 * @return Array list containing the selected Baud Rate values.
	 */
	public ArrayList getBaudRates() {
		// Returns the live list, not a copy, so later ticks by the user show up in it and a
		// caller's edits change the page state; the other getters behave the same way.
		return baudRateValues;
	}
	
	/**
	 * Returns the selected Data Bits values.
	 * 
	 * @return Array list containing the selected Data Bits values.
	 */
	public ArrayList getDataBits() {
		return dataBitsValues;
	}
	
	/**
	 * Returns the selected Parity values.
	 * 
	 * @return Array list containing the selected Parity values.
	 */
	public ArrayList getParities() {
		return parityValues;
	}
	
	/**
	 * Returns the selected Stop Bits values.
	 * 
	 * @return Array list containing the selected Stop Bits values.
	 */
	public ArrayList getStopBits() {
		return stopBitsValues;
	}
	
	/**
	 * Returns the selected Flow Control values.
	 * 
	 * @return Array list containing the selected Flow Control values.
	 */
	public ArrayList getFlowControls() {
		return flowControlValues;
	}
	
	/**
	 * Initializes this wizard page's values with the ones stored in preferences.
	 */
	public void initSavedValues() {
		// Replaces each list reference with what preferences returns rather than copying into the
		// existing lists; the listeners read the fields on each event, so they act on the new
		// lists.
		baudRateValues = preferences.getBaudRates();
		dataBitsValues = preferences.getDataBits();
		parityValues = preferences.getParity();
		stopBitsValues = preferences.getStopBits();
		flowControlValues = preferences.getFlowControl();
	}
	
	/**
	 * Saves the page settings to the preferences.
	 */
	public void saveValues() {
		// Writes the current lists, as edited by the listeners and buttons, back to preferences.
		preferences.setBaudRates(baudRateValues);
		preferences.setDataBits(dataBitsValues);
		preferences.setParity(parityValues);
		preferences.setStopBits(stopBitsValues);
		preferences.setFlowControl(flowControlValues);
	}
	
	/**
	 * Validates this wizard page.
	 */
	final void validatePage() {
		
		// Verify Baud Rate values.
		if (baudRateValues.size() == 0) {
			// The checks run in a fixed order and stop at the first empty list, so only one error
			// shows at a time. For example, with no baud rate and no parity ticked, only the
			// baud-rate message appears.
			setErrorMessage("You must select at least one Baud Rate value.");
			setPageComplete(false);
			return;
		}
		
		// Verify Data Bits values.
		if (dataBitsValues.size() == 0) {
			setErrorMessage("You must select at least one Data Bits value.");
			setPageComplete(false);
			return;
		}
		
		// Verify Parity values.
		if (parityValues.size() == 0) {
			setErrorMessage("You must select at least one Parity value.");
			setPageComplete(false);
			return;
		}
		
		// Verify Stop Bits values.
		if (stopBitsValues.size() == 0) {
			setErrorMessage("You must select at least one Stop Bits value.");
			setPageComplete(false);
			return;
		}
		
		// Verify Flow Control values.
		if (flowControlValues.size() == 0) {
			setErrorMessage("You must select at least one Flow Control value.");
			setPageComplete(false);
			return;
		}
		
		// Reached only when all five lists are non-empty; the null message removes any error left
		// by an earlier failed check.
		setErrorMessage(null);
		setPageComplete(true);
	}
	
	/**
	 * Estimates the discovery time.
	 * <p>Currently estimation is based on all the settings provided and does
	 * not take into consideration the selection of the discovery mode.</p>
	 * 
	 * @return Formated string containing the discover time estimation.
	 */
	private String estimateDiscoveryTime() {
		
		// An empty list would make the product zero, and the formula would still give 2 minutes
		// ("00:02"); returning 00:00 here shows zero instead.
		if (baudRateValues.size() == 0)
			return "00:00";
		if (dataBitsValues.size() == 0)
			return "00:00";
		if (parityValues.size() == 0)
			return "00:00";
		if (stopBitsValues.size() == 0)
			return "00:00";
		if (flowControlValues.size() == 0)
			return "00:00";

		// A fixed cost for each combination of settings plus a constant overhead.
		int minutes = (4 * (baudRateValues.size() * dataBitsValues.size() * parityValues.size() * stopBitsValues.size() * flowControlValues.size()) + 2);
		
		// Format the time as two zero-padded fields separated by a colon.
		String hours = new Integer(minutes / 60).toString();
		// Worked numbers for the formula above. With the defaults, 2 baud rates and one value
		// elsewhere give 4*2+2 = 10 minutes, shown as 00:10. With every item ticked, 11*2*5*2*3 =
		// 660 combinations give 2642 minutes, so hours = 44 and remainder = 2, shown as 44:02.
		int remainder = minutes % 60;
		// A negative remainder can arise only from negative minutes; it is shown as 00.
		if (remainder < 0)
			remainder = 0;
		String mins = String.valueOf(remainder);
		// Only single digits are padded, so hours of 100 or more keep all their digits.
		if (hours.length() == 1)
			hours = "0" + hours;
		if (mins.length() == 1)
			mins = "0" + mins;
		return hours + ":" + mins;
	}
	
	/**
	 * Updates the estimated discovery time label.
	 */
	final void updateEstimate() {
		// Calls made before createControl has built the label do nothing.
		if (estimateLabel != null)
			estimateLabel.setText("Estimated discovery time: " + estimateDiscoveryTime());
	}
}
