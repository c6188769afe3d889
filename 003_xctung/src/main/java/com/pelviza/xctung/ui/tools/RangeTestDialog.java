/*
 * Runs the radio range test tool: a dialog that picks a local device and a remote address,
 * collects the test options, and then plots the results while a RangeTestSession runs.
 * createDialogArea builds the device panel, the chart with three data series, the options column
 * and the status bar. createButtonsForButtonBar then adds Close and Start and applies any device
 * passed to the constructor. The device panel calls back into isDeviceSupported,
 * localDeviceSelected and validateConfiguration, and setValidationError enables Start only when no
 * error is left. startSession builds the session from the widget values and registers the dialog
 * as its listener, so the listener callbacks update the counters, the signal bars and the chart
 * until stopTest, rangeTestFinished or close unregisters it.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.ui.rangetest.EditPayloadDialog;
import com.pelviza.xctung.ui.rangetest.PacketSummaryControl;
import com.pelviza.xctung.ui.rangetest.RangeTestChart;
import com.pelviza.xctung.ui.rangetest.SignalStrengthControl;
import com.pelviza.xctung.ui.rangetest.models.DataSeries;
import com.pelviza.xctung.ui.rangetest.models.IRangeTestListener;
import com.pelviza.xctung.ui.rangetest.models.RangeTestSession;
import com.pelviza.xctung.ui.tools.devices.DeviceSelectionCallback;
import com.pelviza.xctung.ui.tools.devices.DeviceSelectionPanel;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.jfree.data.time.Millisecond;

/**
 * This dialog contains the range test tool main GUI.
 */
public class RangeTestDialog extends AbstractToolDialog implements
		PacketSummaryControl.IPercentageListener, IRangeTestListener,
		DeviceSelectionCallback {
	// Constants.
	
	// Titles of the signal graphs.
	public static final String TITLE_REMOTE_RSSI = "Remote RSSI";
	/**
	 * The data series built in the constructor use the same literal names as these titles rather
	 * than the constants themselves.
	 */
	public static final String TITLE_LOCAL_RSSI  = "Local RSSI";
	public static final String TITLE_PERCENTAGE  = "Percentage";

	// Attributes
	
	// Session variables.
	RangeTestSession session;

	// Layout and composites.
	Composite contentComposite;
	/**
	 * Vertical sash whose top pane holds the chart and the options, and whose bottom pane holds
	 * the status bar; both panes get control listeners in createDialogArea.
	 */
	SashForm splitter;
	SignalStrengthControl localSignal;
	SignalStrengthControl remoteSignal;
	/**
	 * Counts sent, received and lost packets and transmit errors, and reports a success percentage
	 * back through percentageUpdated once startSession registers this dialog with it.
	 */
	PacketSummaryControl packetSummary;
	
	// Options.
	Combo timeWindowCombo;
	/**
	 * Index 0 is "Cluster ID 0x12" and index 1 is "Loopback". The selection index is passed
	 * straight to RangeTestSession and switched on in validateConfiguration, so the item order
	 * must not change.
	 */
	Combo rangeTestTypeCombo;
	/**
	 * Ranges from 0 to 60000 ms. localDeviceSelected raises the minimum to 4000 for AT-mode or
	 * XTEND locals and lowers it back to 0 for other devices.
	 */
	Spinner txIntervalSpinner;
	Spinner rxTimeoutSpinner;
	Button configurePayloadButton;
	Button numberOfPacketsButton;
	/**
	 * Forms a radio pair with numberOfPacketsButton because both share one parent composite. Its
	 * selection is passed to the session as the loop flag.
	 */
	Button loopInfinitelyButton;
	/**
	 * Enabled only while the selected local device is in AT mode or uses XTEND; otherwise
	 * localDeviceSelected forces it unchecked.
	 */
	Button skipRssiButton;
	Button startButton;
	private Button closeButton;
	/**
	 * Must hold a decimal integer whenever a session starts, because startSession parses it with
	 * Integer.valueOf even when looping infinitely is chosen.
	 */
	Text numberOfPacketsText;

	// Center area.
	RangeTestChart chart;

	// Device selection.
	DeviceSelectionPanel deviceSelection;

	// Other variables.
	
	// RangeTest options and config.
	boolean stopPending = false;
	boolean rssiSkipped = false;
	boolean canceled = false;
	
	// Data series for the chart.
	DataSeries localRssiSeries;
	/**
	 * Hidden from the chart by localDeviceSelected for AT-mode or XTEND locals, and added back for
	 * other devices.
	 */
	DataSeries remoteRssiSeries;
	DataSeries percentageSeries;
	
	// Payload array.
	byte[] payload = "I suggest a new strategy, R2: let the Wookiee win."
			.getBytes();
	
	Timer uiTimer = null; 
	Timer sessionTimer = null;
	
	TimerTask sessionTask;
	TimerTask uiUpdateTask;
	
	/**
	 * Preset target taken from the constructor; it is applied only in createButtonsForButtonBar,
	 * once the device panel exists.
	 */
	private XBeeDevice localDevice;
	private XBee16BitAddress remoteAddress16;
	private XBee64BitAddress remoteAddress64;
	
	// Static.
	static final HashMap timeWindowMillis;
	static {
		// Raw map from time window label to span in milliseconds, e.g. "One hour" is 60 × 60000 =
		// 3600000. Its keys fill the combo, and a HashMap does not keep insertion order, so the
		// combo order need not match these puts.
		timeWindowMillis = new HashMap();
		timeWindowMillis.put("One minute", 60000);
		timeWindowMillis.put("One hour", 3600000);
		timeWindowMillis.put("Show all", 0);
	}
	
	
	
	/**
	 * Constructor
	 * 
	 * @param parentShell The Shell to parent the dialog.
	 */
	public RangeTestDialog(Shell parentShell) {
		// Passing nulls leaves all preset fields unset, so no device is preselected.
		this(parentShell, null, null, null);
	}
	
	/**
	 * Constructor.
	 * @param parentShell The Shell to parent the dialog.
	 * @param localDevice The selected local XBee device.
	 * @param remoteAddress64 The 64-bit address of the remote XBee device.
	 * @param remoteAddress16 The 16-bit address of the remote XBee device.
	 */
	public RangeTestDialog(Shell parentShell, XBeeDevice localDevice, XBee64BitAddress remoteAddress64, XBee16BitAddress remoteAddress16) {
		// The description passed to the superclass tells the user that a local device and a remote
		// target must be chosen before starting.
		super(parentShell, "Radio Range Test",
				"This tool allows you to test the real RF range and link quality between two radio modules in the same network. Before starting the Range Test session you need to select a local device and a remote one or specify a remote destination address.");	
		// Create the data series.
		localRssiSeries = new DataSeries("Local RSSI", "dBm");
		// The series are created here, before any widget exists, so that createDialogArea can
		// attach them to the chart and the listener callbacks can fill them.
		localRssiSeries.setColor(ColorsPalette.COLOR_DARK_GREEN.getColor());
		
		remoteRssiSeries = new DataSeries("Remote RSSI", "dBm");
		remoteRssiSeries.setColor(ColorsPalette.COLOR_DARK_RED.getColor());
		
		percentageSeries = new DataSeries("Percentage", "%");
		percentageSeries.setColor(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		
		// A null argument leaves the field at its default of null, so these checks give the same
		// result as plain assignment.
		if (localDevice != null)
			this.localDevice = localDevice;
		if (remoteAddress64 != null)
			this.remoteAddress64 = remoteAddress64;
		if (remoteAddress16 != null)
			this.remoteAddress16 = remoteAddress16;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		// Reuses the area built by the superclass and trims its bottom and vertical margins so
		// that the content reaches the button bar.
		Composite area = (Composite) super.createDialogArea(parent);
		area.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		area.setBackgroundMode(SWT.INHERIT_DEFAULT);
		GridLayout areaLayout = (GridLayout) area.getLayout();
		areaLayout.marginBottom = 0;
		areaLayout.marginHeight = 0;
		// The layout is set again and the area laid out so the changed margins take effect at
		// once.
		area.setLayout(areaLayout);
		area.layout();

		setHeaderImage(ImagesPalette.HEADER_TOOLS_RANGE_TEST.getImage());
		
		// Main composite.
		contentComposite = new Composite(area, SWT.None);
		GridLayout layout = new GridLayout(1, false);
		layout.marginTop = 0;
		contentComposite.setLayout(layout);
		contentComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		contentComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		contentComposite.setBackgroundMode(SWT.INHERIT_DEFAULT);
		
		// Expandable composite with the device selector options.
		ExpandableComposite deviceExpandable = new ExpandableComposite(contentComposite, SWT.None,ExpandableComposite.TWISTIE | ExpandableComposite.CLIENT_INDENT); 
		deviceExpandable.setFont(FontsPalette.FONT_10_BOLD.getFont()); 
		// Kept collapsed while the listener and the client are attached, then expanded at the end
		// of this block once the panel is its client.
		deviceExpandable.setExpanded(false); 
		deviceExpandable.setLayoutData(new GridData(SWT.FILL, 16777224, true, false));
		
		deviceExpandable.addExpansionListener(new DeviceSelectionExpansionListener(this));
		
		// Gives the panel this dialog as its DeviceSelectionCallback, which lets the panel ask for
		// protocol support, report selections and trigger validation.
		deviceSelection = new DeviceSelectionPanel(deviceExpandable, this, 1, false, false);
		
		deviceExpandable.setClient(deviceSelection); 
		deviceExpandable.setText("Device selection"); 
		deviceExpandable.setExpanded(true);
		
		// Title.
		Label title = new Label(contentComposite, SWT.None);
		title.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));
		title.setText("Range Test");
		title.setFont(FontsPalette.FONT_10_BOLD.getFont());
		title.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		
		// Composite that will hold the splitter with the two compositas.
		final Composite splitterComposite = new Composite(contentComposite, SWT.None);
		splitterComposite.setLayout(new GridLayout(1, false));
		splitterComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		splitterComposite.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		
		// Main vertical splitter.
		splitter = new SashForm(splitterComposite, SWT.VERTICAL | SWT.SMOOTH);
		// The top pane holds chart and options side by side, and the bottom pane holds the status
		// bar.
		splitter.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		splitter.setBackgroundMode(SWT.INHERIT_FORCE);
		splitter.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		splitter.setVisible(true);
		
		// Top frame: horizontal splitter.
		final SashForm topSplitter = new SashForm(splitter, SWT.HORIZONTAL | SWT.SMOOTH);
		topSplitter.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		topSplitter.setBackgroundMode(SWT.INHERIT_FORCE);
		topSplitter.setBackground(splitter.getBackground());
		topSplitter.setVisible(true);
		
		// Left frame: range test chart.
		Composite chartComposite = new Composite(topSplitter, SWT.None);
		GridLayout chartCompositeLayout = new GridLayout(1, false);
		chartCompositeLayout.marginWidth = 0;
		chartCompositeLayout.marginHeight = 0;
		chartComposite.setLayout(chartCompositeLayout);
		chartComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		chartComposite.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		
		chart = new RangeTestChart(chartComposite, SWT.None, null, 1000, 0, false);
		// The legend is hidden; each series is told apart by the color it received in the
		// constructor.
		chart.showLegend(false);
		
		// Add data series to the graph.
		chart.addDataSeriesToChart(localRssiSeries);
		chart.addDataSeriesToChart(remoteRssiSeries);
		chart.addDataSeriesToChart(percentageSeries);
		
		// Right frame: range test options.
		final ScrolledComposite optionsScrolledComposite = new ScrolledComposite(topSplitter, SWT.H_SCROLL | SWT.V_SCROLL);
		GridLayout optionsScrolledCompositeLayout = new GridLayout(1, false);
		optionsScrolledCompositeLayout.verticalSpacing = 0;
		optionsScrolledCompositeLayout.horizontalSpacing = 0;
		optionsScrolledCompositeLayout.marginWidth = 0;
		optionsScrolledCompositeLayout.marginHeight = 0;
		optionsScrolledComposite.setLayout(optionsScrolledCompositeLayout);
		optionsScrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				true, true));
		// Expanding in both directions makes the options fill the pane, while the minimum size set
		// near the end of this method makes scrollbars appear once the pane is smaller.
		optionsScrolledComposite.setExpandHorizontal(true);
		optionsScrolledComposite.setExpandVertical(true);
		
		// Composite that will contain the options.
		Composite optionsComposite = new Composite(optionsScrolledComposite,
				SWT.None);
		// Two columns pair each label with its control, and widgets that span two columns take a
		// whole row.
		GridLayout optionsCompositeLayout = new GridLayout(2, false);
		optionsCompositeLayout.marginWidth = 8;
		optionsComposite.setLayout(optionsCompositeLayout);
		GridData optionsCompositeLayoutData = new GridData(SWT.FILL, SWT.FILL,
				false, false);
		// A fixed height hint keeps the options block at 225 pixels tall no matter how tall the
		// sash pane is.
		optionsCompositeLayoutData.heightHint = 225;
		optionsComposite.setLayoutData(optionsCompositeLayoutData);
		optionsComposite.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		
		// Settings title.
		Label settings = new Label(optionsComposite, SWT.None);
		settings.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				2, 1));
		settings.setText("Configuration");
		settings.setFont(FontsPalette.FONT_10_BOLD.getFont());
		settings.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		settings.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		
		// Range Test type option.
		Label rangeTestTypeLabel = new Label(optionsComposite, SWT.None);
		rangeTestTypeLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				false, false));
		rangeTestTypeLabel.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		rangeTestTypeLabel.setText("Range Test type:");
		rangeTestTypeLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		// Being read-only, the combo accepts only the two listed types.
		rangeTestTypeCombo = new Combo(optionsComposite, SWT.READ_ONLY);
		GridData rangeTestComboGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		rangeTestTypeCombo.setLayoutData(rangeTestComboGridData);
		rangeTestTypeCombo.setItems(new String[] {"Cluster ID 0x12", "Loopback"});
		rangeTestTypeCombo.setText("Cluster ID 0x12");
		rangeTestTypeCombo.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		rangeTestTypeCombo.setFont(FontsPalette.FONT_STANDARD.getFont());
		rangeTestTypeCombo.addSelectionListener(new RangeTestTypeSelectionListener(this));
		
		// Configure payload option.
		Label payloadLabel = new Label(optionsComposite, SWT.None);
		payloadLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false));
		payloadLabel.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		payloadLabel.setText("Packet payload: ");
		payloadLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		configurePayloadButton = new Button(optionsComposite, SWT.PUSH);
		GridData configurePayloadButtonData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		configurePayloadButton.setLayoutData(configurePayloadButtonData);
		configurePayloadButton.setText("Configure payload... ");
		configurePayloadButton.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		configurePayloadButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		configurePayloadButton.addSelectionListener(new ConfigurePayloadSelectionListener(this));
		
		// Add a spacer.
		addSpacer(optionsComposite, 5);
		
		// Rx timeout option.
		Label receptionTimeout = new Label(optionsComposite, SWT.None);
		receptionTimeout.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				false, false));
		receptionTimeout.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		receptionTimeout.setText("Rx timeout (ms):");
		receptionTimeout.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		rxTimeoutSpinner = new Spinner(optionsComposite, SWT.None);
		GridData receptionTimeoutSpinnerData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		rxTimeoutSpinner.setLayoutData(receptionTimeoutSpinnerData);
		// Ranges from 0 to 10000 ms in steps of 100 with a default of 1000; a text limit of 5 fits
		// the largest value, 10000.
		rxTimeoutSpinner.setMaximum(10000);
		rxTimeoutSpinner.setMinimum(0);
		rxTimeoutSpinner.setSelection(1000);
		rxTimeoutSpinner.setIncrement(100);
		rxTimeoutSpinner.setTextLimit(5);
		rxTimeoutSpinner.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		rxTimeoutSpinner.setFont(FontsPalette.FONT_STANDARD.getFont());
		rxTimeoutSpinner.addModifyListener(new RxTimeoutModifyListener(this));
		
		// Tx interval option.
		Label transmissionInterval = new Label(optionsComposite, SWT.None);
		transmissionInterval.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				false, false));
		transmissionInterval.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		transmissionInterval.setText("Tx interval (ms): ");
		transmissionInterval.setFont(FontsPalette.FONT_STANDARD.getFont());
	
		txIntervalSpinner = new Spinner(optionsComposite, SWT.None);
		GridData txIntervalSpinnerData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		txIntervalSpinner.setLayoutData(txIntervalSpinnerData);
		// Ranges from 0 to 60000 ms; its five digits also fit the text limit of 5.
		txIntervalSpinner.setMaximum(60000);
		txIntervalSpinner.setMinimum(0);
		txIntervalSpinner.setSelection(1000);
		txIntervalSpinner.setIncrement(100);
		txIntervalSpinner.setTextLimit(5);
		txIntervalSpinner.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		txIntervalSpinner.setFont(FontsPalette.FONT_STANDARD.getFont());
		txIntervalSpinner.addModifyListener(new TxIntervalModifyListener(this));
		
		// Number of packets option (contains two widgets).
		Composite numberOfPacketsComposite = new Composite(optionsComposite,
				SWT.None);
		// A separate composite groups the two radio buttons, since SWT makes radio buttons under
		// the same parent mutually exclusive.
		GridLayout numberOfPacketsCompositeLayout = new GridLayout(2, false);
		numberOfPacketsCompositeLayout.marginHeight = 0;
		numberOfPacketsCompositeLayout.marginWidth = 0;
		numberOfPacketsComposite.setLayout(numberOfPacketsCompositeLayout);
		GridData numberOfPacketsCompositeLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		numberOfPacketsCompositeLayoutData.horizontalIndent = 10;
		numberOfPacketsComposite.setLayoutData(numberOfPacketsCompositeLayoutData);
		numberOfPacketsComposite.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		numberOfPacketsComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		
		numberOfPacketsButton = new Button(numberOfPacketsComposite, SWT.RADIO | SWT.RIGHT);
		GridData numberOfPacketsButtonLayoutData = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		numberOfPacketsButton.setLayoutData(numberOfPacketsButtonLayoutData);
		numberOfPacketsButton.setText(" Number of packets: ");
		numberOfPacketsButton.setSelection(true);		
		numberOfPacketsButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		numberOfPacketsButton.addSelectionListener(new NumberOfPacketsSelectionListener(this));

		numberOfPacketsText = new Text(numberOfPacketsComposite, SWT.BORDER);
		GridData numberOfPacketsTextGridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		numberOfPacketsText.setLayoutData(numberOfPacketsTextGridData);
		numberOfPacketsText.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		numberOfPacketsText.setText("100");
		// Four characters cap the typed packet count at 9999.
		numberOfPacketsText.setTextLimit(4);
		numberOfPacketsText.setFont(FontsPalette.FONT_STANDARD.getFont());
		numberOfPacketsText.addModifyListener(new NumberOfPacketsModifyListener(this));
		
		loopInfinitelyButton = new Button(numberOfPacketsComposite, SWT.RADIO);
		// Spanning both columns puts the loop option on its own row under the count field.
		GridData loopInfinitelyButtonLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		loopInfinitelyButton.setLayoutData(loopInfinitelyButtonLayoutData);
		loopInfinitelyButton.setText("  Loop infinitely");
		loopInfinitelyButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		loopInfinitelyButton.addSelectionListener(new LoopInfinitelySelectionListener(this));
		
		// Add a spacer.
		addSpacer(optionsComposite, 5);
		
		// Skip RSSI option.
		skipRssiButton = new Button(optionsComposite, SWT.CHECK);
		GridData skipRssiButtonData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		skipRssiButton.setLayoutData(skipRssiButtonData);
		skipRssiButton.setText("Skip RSSI measurements");
		skipRssiButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		skipRssiButton.addSelectionListener(new SkipRssiSelectionListener(this));
		
		// Add a spacer.
		addSpacer(optionsComposite, 5);
		
		// Time window option.
		Label timeWindowLabel = new Label(optionsComposite, SWT.None);
		timeWindowLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		timeWindowLabel.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		timeWindowLabel.setText("Time window: ");
		timeWindowLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		timeWindowCombo = new Combo(optionsComposite, SWT.READ_ONLY);
		GridData timeWindowComboGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		timeWindowCombo.setLayoutData(timeWindowComboGridData);
		// Fills the combo from the map keys, whose order follows the HashMap iteration order.
		timeWindowCombo.setItems((String[])timeWindowMillis.keySet().toArray(new String[timeWindowMillis.size()]));
		// The default "Show all" maps to 0 in timeWindowMillis.
		timeWindowCombo.setText("Show all");
		timeWindowCombo.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		timeWindowCombo.setFont(FontsPalette.FONT_STANDARD.getFont());
		timeWindowCombo.addSelectionListener(new TimeWindowSelectionListener(this));

		// Components weights.
		optionsScrolledComposite.setContent(optionsComposite);
		// A size of -1 by -1 (SWT.DEFAULT) is the preferred size of the options, which becomes the
		// threshold for the scrollbars.
		optionsScrolledComposite.setMinSize(optionsComposite.computeSize(-1, -1));
		topSplitter.setWeights(new int[] {3, 2});

		// Bottom frame: signal bars and packet summary control.
		final ScrolledComposite statusComposite = new ScrolledComposite(splitter, SWT.H_SCROLL | SWT.V_SCROLL);
		GridLayout statusCompositeLayout = new GridLayout(1, false);
		statusCompositeLayout.verticalSpacing = 0;
		statusCompositeLayout.horizontalSpacing = 0;
		statusCompositeLayout.marginHeight = 0;
		statusComposite.setLayout(statusCompositeLayout);
		statusComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		statusComposite.setExpandHorizontal(true);
		statusComposite.setExpandVertical(true);

		// Both the status pane and the main splitter get control listeners that receive
		// statusComposite, so a resize of either one reaches the status area.
		statusComposite.addControlListener(new StatusControlListener(this, statusComposite));

		splitter.addControlListener(new SplitterControlListener(this, statusComposite));
		
		Composite statusData = new Composite(statusComposite, SWT.NONE);
		// Three equal columns hold the local signal, the remote signal and the packet summary.
		GridLayout statusDataLayout = new GridLayout(3, true);
		statusDataLayout.marginWidth = 0;
		statusDataLayout.horizontalSpacing = 10;
		statusData.setLayout(statusDataLayout);
		statusData.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		statusData.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		
		localSignal = new SignalStrengthControl(statusData, SWT.NONE, "Local: ");
		remoteSignal = new SignalStrengthControl(statusData, SWT.NONE, "Remote: ");
		packetSummary = new PacketSummaryControl(statusData, SWT.NONE);

		statusComposite.setContent(statusData);
		statusComposite.setMinSize(statusData.computeSize(-1, -1));
		
		// The preferred height of the status pane, measured after its content is set, is given to
		// all three controls so that they line up.
		int statusBarHeight = statusComposite.computeSize(-1, -1).y;
		localSignal.setHeight(statusBarHeight);
		remoteSignal.setHeight(statusBarHeight);
		packetSummary.setHeight(statusBarHeight);
		
		// Set minimum size of the dialog.
		getShell().setMinimumSize(760, 750);
		
		// Populate available local devices.
		deviceSelection.refreshLocalDevices();

		// Return result.
		return parent;
	}
	
	/**
	 * Adds a horizontal spacer (label with 5-pixel height) spanning all the
	 * columns of the provided composite.
	 * 
	 * @param composite The composite in which to add the spacer.
	 * @param numColumns Not used.
	 */
	private static void addSpacer(Composite composite, int numColumns) {
		// Does nothing unless the composite uses a GridLayout, because the span is read from that
		// layout's column count.
		if (!(composite.getLayout() instanceof GridLayout))
			return;
		Label spacer = new Label(composite, SWT.None);
		// Spans every column of the layout, e.g. two in the options composite, so the 5-pixel
		// label always takes a full row.
		GridData spacerLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false, ((GridLayout)composite.getLayout()).numColumns, 1);
		spacerLayoutData.heightHint = 5;
		spacer.setLayoutData(spacerLayoutData);
		spacer.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Increase the number of columns of the parent composite.
		((GridLayout)parent.getLayout()).numColumns = ((GridLayout)parent.getLayout()).numColumns + 1;
		
		// The grid was widened by one column just before this, so the button sits beside the
		// existing buttons instead of wrapping to a new row; the same is done before Start.
		closeButton = new Button(parent, SWT.PUSH);
		GridData closeButtonGridData = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		closeButton.setLayoutData(closeButtonGridData);
		closeButton.setAlignment(SWT.LEFT);
		closeButton.setImage(ImagesPalette.OBJ_16_ERROR.getImage());
		closeButton.setText("Close");
		closeButton.setEnabled(true);
		closeButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		closeButton.addSelectionListener(new CloseSelectionListener(this));
		
		// Increase the number of columns of the parent composite.
		((GridLayout)parent.getLayout()).numColumns = ((GridLayout)parent.getLayout()).numColumns + 1;

		startButton = new Button(parent, SWT.PUSH);
		GridData startButtonGridData = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		startButton.setLayoutData(startButtonGridData);
		startButton.setAlignment(SWT.LEFT);
		startButton.setImage(ImagesPalette.OBJ_16_PLAY.getImage());
		startButton.setText("Start Range Test");
		startButton.setToolTipText("Start Range Test");
		// Stays disabled until setValidationError receives null.
		startButton.setEnabled(false);
		startButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		startButton.addSelectionListener(new StartSelectionListener(this));
		
		// Launch preset loader thread.
		PresetLoaderThread loader = new PresetLoaderThread(this);
		// The preset loader runs on its own thread, so the dialog keeps opening while it works.
		loader.start();	
		
		// Only a constructor-supplied local device triggers preselection; the remote addresses are
		// applied after it so the panel already has a local device.
		if (localDevice != null) {
			deviceSelection.selectLocalDevice(localDevice);
			if (remoteAddress16 != null) deviceSelection.setAddress16(remoteAddress16);
			if (remoteAddress64 != null) deviceSelection.setAddress64(remoteAddress64);
			
			// Now we have all addresses set.
			switch (deviceSelection.getLocalDevice().getXBeeProtocol()) {
				// 802.15.4 and XTEND cannot run the Cluster ID type, so Loopback is chosen.
				// Validation is then run explicitly, since setting the combo text from code fires
				// no selection event.
				case RAW_802_15_4:
				case XTEND:
					rangeTestTypeCombo.setText("Loopback");
					deviceSelection.validateSelection();
					break;
				default:
					break;
			}
		}
	}
	
	/**
 	 * Stops the range test session.
 	 */	
	final void stopTest() {
		// The stop runnable runs on the UI thread and is finished before the controls are marked
		// finished and the session is told to stop, in that order.
		XctungPlugin.getStandardDisplay().syncExec(new StopSessionRunnable(this));
		
		// Stop range test.
		setRunning(true);
		session.stopSession();
	}
	
	/**
	 * Updates the controls of the dialog in the UI thread depending on the
	 * state of the range test session.
	 * 
	 * @param finished {@code true} if the session is finishing, 
	 *                 {@code false} if it is starting.
	 */
	final void setRunning(boolean finished) {
		// syncExec blocks the caller until the runnable has run on the UI thread, so the method
		// can be called from the session's threads.
		XctungPlugin.getStandardDisplay().syncExec(new SetRunningRunnable(this, finished));
	}
	
	@Override
	protected int getDialogMode() {
		return 3;
	}
	
	@Override
	protected int getDialogWidth() {
		return 760;
	}

	@Override
	protected int getDialogHeight() {
		return 750;
	}
	
	/**
	 * Closing the window goes through requestClose, so an active session asks for confirmation
	 * first.
	 */
	protected void handleShellCloseEvent() {
		requestClose();
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		// Cancel gets the same confirmation; every other button keeps the default handling.
		if (IDialogConstants.CANCEL_ID == buttonId) {
			requestClose();
		} else {
			super.buttonPressed(buttonId);
		}
	}
	
	@Override
	public boolean close() {
		// Stops a still-active session and unregisters the dialog from the session and from the
		// packet summary before the widgets go away, so that late callbacks do not reach them.
		if (session != null) {
			if (session.isActive())
				session.stopSession();
			session.removeRangeTestListener(this);
			packetSummary.removePercentageListener(this);
		}
		return super.close();
	}
	
	final void requestClose() {
		// Asks only when a session exists and is active; answering no returns without closing, and
		// otherwise cancelPressed goes on to close().
		if (session != null && session.isActive()) {
			if (!MessageDialog.openQuestion(XctungPlugin.getStandardDisplay().getActiveShell(), "Range Test session active", "There is an active Range Test session.\n\nAre you sure you want to close the dialog?"))
				return;
		}
		super.cancelPressed();
	}
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.ui.rangetest.models.IRangeTestListener#rangeTestError(java.lang.String)
	 */
	@Override
	public void rangeTestError(String errorMessage) {
		XctungPlugin.openError("Range Test error", errorMessage);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.ui.rangetest.models.IRangeTestListener#rangeTestFinished()
	 */
	@Override
	public void rangeTestFinished() {
		// Stops through stopTest, which updates the controls and calls stopSession, then
		// unregisters from both the session and the packet summary.
		stopTest();
		session.removeRangeTestListener(this);
		packetSummary.removePercentageListener(this);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.ui.rangetest.models.IRangeTestListener#packetSent()
	 */
	@Override
	public void packetSent() {
		// Each packet event from the session only bumps the matching counter in packetSummary,
		// which in turn may report a new percentage.
		packetSummary.increasePacketsSent();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.ui.rangetest.models.IRangeTestListener#packetReceived()
	 */
	@Override
	public void packetReceived() {
		packetSummary.increasePacketsReceived();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.ui.rangetest.models.IRangeTestListener#localRSSIRead(int)
	 */
	@Override
	public void localRSSIRead(int rssi) {
		localSignal.setDbm(rssi);
		
		// Each reading is stamped with the current time at millisecond resolution, and the axis is
		// then updated and scrolled to show the newest point; the remote and percentage handlers
		// do the same.
		localRssiSeries.addData(new Millisecond(new Date()), rssi);
		chart.updateXAxis();
		chart.checkScrollToEnd();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.ui.rangetest.models.IRangeTestListener#remoteRSSIRead(int)
	 */
	@Override
	public void remoteRSSIRead(int rssi) {
		remoteSignal.setDbm(rssi);
		
		remoteRssiSeries.addData(new Millisecond(new Date()), rssi);
		chart.updateXAxis();
		chart.checkScrollToEnd();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.ui.rangetest.models.IRangeTestListener#transmitError()
	 */
	@Override
	public void transmitError() {
		packetSummary.increaseTransmitErrors();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.ui.rangetest.models.IRangeTestListener#packetLost()
	 */
	@Override
	public void packetLost() {
		packetSummary.increasePacketsLost();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.ui.rangetest.PacketSummaryControl.IPercentageListener#percentageUpdated(double)
	 */
	@Override
	public void percentageUpdated(double percentage) {
		// Called by packetSummary, not by the session, once the dialog is registered as its
		// percentage listener in startSession.
		percentageSeries.addData(new Millisecond(new Date()), percentage);
		chart.updateXAxis();
		chart.checkScrollToEnd();
	}

	@Override
	public boolean isDeviceSupported(XBeeDevice device) {
		// A null device is rejected before its protocol is read.
		if (device == null)
			return false;

		// Only some protocols support the range test.
		XBeeProtocol protocol = device.getXBeeProtocol();
		// Accepts exactly these twelve protocols; any other protocol returns false.
		if ((protocol == XBeeProtocol.ZIGBEE) || (protocol == XBeeProtocol.DIGI_MESH) || 
			(protocol == XBeeProtocol.XTEND_DM) || (protocol == XBeeProtocol.RAW_802_15_4) ||
			(protocol == XBeeProtocol.ZNET) || (protocol == XBeeProtocol.DIGI_POINT) || 
			(protocol == XBeeProtocol.XLR) || (protocol == XBeeProtocol.XLR_DM) || 
			(protocol == XBeeProtocol.XTEND) || (protocol == XBeeProtocol.XC) ||
			(protocol == XBeeProtocol.SX) || (protocol == XBeeProtocol.XLR_MODULE))
			return true;
		return false;
	}

	@Override
	public void validateConfiguration() {
		// Reads the local device's protocol without a null check, so a local device must already
		// be selected. The remote device is read only after isDiscoveredDeviceSelected is true,
		// thanks to the && short-circuit.
		XBeeDevice local = deviceSelection.getLocalDevice();
		XBeeDevice remote = deviceSelection.getRemoteDevice();
		
		switch (rangeTestTypeCombo.getSelectionIndex()) {
			case 0:
				// With the Cluster ID type, an 802.15.4 local device fails at once. Any other
				// protocol fails only when the device is in AT mode and its firmware definition
				// has no "CI" setting.
				switch (local.getXBeeProtocol()) {
					case RAW_802_15_4:
					case XTEND:
						setValidationError(String.format("%s protocol does not support Cluster ID 0x12 Range Test type. Use loopback instead.", local.getXBeeProtocol().getDescription()));
						return;
					default:
						if (local.getMode() == XBeeMode.AT && XctungPlugin.getDefault().getXBeeFirmwaresManager()
								.getXBeeFirmware(local).getAtSetting("CI") == null) {
							setValidationError(String.format("This version of the %s protocol does not support Cluster ID 0x12 Range Test type if local device is in AT (transparent) mode. Use loopback instead.", local.getXBeeProtocol().getDescription()));
							return;
						}
						break;
				}
				break;
			case 1:
				// With Loopback, a discovered remote device must be in DEFAULT or AT mode; for
				// example, a remote in any other mode sets the error and returns.
				if (deviceSelection.isDiscoveredDeviceSelected() && (remote.getMode() != XBeeMode.DEFAULT && remote.getMode() != XBeeMode.AT)) {
					setValidationError("In order to perform a loopback Range Test, the remote device must be configured in AT (transparent) mode.");
					return;
				}
				break;
		};
		// Checked after the type-specific rules: a discovered remote device used with an 802.15.4
		// local device must be in DEFAULT or AT mode.
		if (local.getXBeeProtocol() == XBeeProtocol.RAW_802_15_4 && deviceSelection.isDiscoveredDeviceSelected() && (remote.getMode() != XBeeMode.DEFAULT && remote.getMode() != XBeeMode.AT)) {
			setValidationError("In 802.15.4 protocol the destination device must be running in AT (transparent) mode.");
			return;
		}
		
		// Reaching here clears the error, which enables Start.
		setValidationError(null);
	}

	@Override
	public void setValidationError(String validationError) {
		// The message is shown through setError, and Start is enabled only when there is no
		// message.
		setError(validationError);
		
		if (validationError == null) {
			startButton.setEnabled(true);
		} else {
			startButton.setEnabled(false);
		}
	}

	@Override
	public void localDeviceSelected(XBeeDevice device) {
		// A null selection is ignored and leaves the controls as they are.
		if (device == null)
			return;
		
		// For AT mode or XTEND, the remote bar is disabled, skipping RSSI is allowed, the remote
		// series and the transmit error count are hidden, and the Tx interval is held to at least
		// 4000 ms, e.g. a selection of 1000 becomes 4000.
		if (device.getMode() == XBeeMode.AT || device.getXBeeProtocol() == XBeeProtocol.XTEND) {
			remoteSignal.setEnabled(false);
			skipRssiButton.setEnabled(true);
			txIntervalSpinner.setMinimum(4000);
			if (txIntervalSpinner.getSelection() < txIntervalSpinner.getMinimum())
				txIntervalSpinner.setSelection(4000);
			
			chart.removeDataSeriesFromChart(remoteRssiSeries);
			packetSummary.setTransmitErrorsVisible(false);
		} else {
			remoteSignal.setEnabled(true);
			skipRssiButton.setSelection(false);
			// setSelection fires no event, so listeners are notified by hand to let the skip-RSSI
			// handler see that the box is unchecked.
			skipRssiButton.notifyListeners(SWT.Selection, new Event());
			skipRssiButton.setEnabled(false);
			txIntervalSpinner.setMinimum(0);
			// Re-adds the remote RSSI series that an earlier AT-mode or XTEND selection may have
			// removed.
			chart.addDataSeriesToChart(remoteRssiSeries);
			packetSummary.setTransmitErrorsVisible(true);
		}		
	}
	
	/**
	 * These static factories build timer tasks bound to the given dialog; the chart and UI update
	 * variants below follow the same pattern.
	 */
	static TimerTask createSessionTask(RangeTestDialog dialog) {
		return new SessionTimerTask(dialog);
	}
	
	/**
	 * Opens the payload editor and stores the new payload if the user accepts
	 * the dialog.
	 */
	static void configurePayload(RangeTestDialog dialog) {
		// The editor is seeded with the current payload, which is replaced only when the user
		// confirms with OK; cancelling keeps the old bytes.
		EditPayloadDialog payloadDialog = new EditPayloadDialog(XctungPlugin.getStandardDisplay().getActiveShell(), dialog.payload);
		if (payloadDialog.open() == Window.OK)
			dialog.payload = payloadDialog.getPayload();
	}
	
	static TimerTask createUiUpdateTask(RangeTestDialog dialog) {
		return new UiUpdateTimerTask(dialog);
	}
	
	static TimerTask createChartUpdateTask(RangeTestDialog dialog) {
		return new ChartUpdateTimerTask(dialog);
	}
	
	/**
	 * Resets the chart and the status controls and starts a new range test
	 * session with the configured options.
	 */
	static void startSession(RangeTestDialog dialog) {
		// The start runnable runs on the UI thread first, and then the controls are switched to
		// the running state.
		XctungPlugin.getStandardDisplay().syncExec(new StartSessionRunnable(dialog));
		dialog.setRunning(false);
		
		// Clear previous data.
		dialog.localRssiSeries.clearAllData();
		dialog.remoteRssiSeries.clearAllData();
		dialog.percentageSeries.clearAllData();
		dialog.chart.updateXAxis();
		dialog.packetSummary.reset();
		dialog.packetSummary.updatePercentage();
		dialog.localSignal.setDbm(0);
		dialog.remoteSignal.setDbm(0);
		
		// Three target modes: a typed 16-bit address, a typed 64-bit address, or the 64-bit
		// address of the selected remote device. Both constructor calls pass the same options and
		// differ only in the address.
		if (dialog.deviceSelection.isSpecify16BitSelected()) {
			dialog.session = new RangeTestSession(dialog.rangeTestTypeCombo.getSelectionIndex(), dialog.deviceSelection.getLocalDevice(),
					new XBee16BitAddress(dialog.deviceSelection.get16BitAddress()), dialog.txIntervalSpinner.getSelection(), dialog.loopInfinitelyButton.getSelection(),
					Integer.valueOf(dialog.numberOfPacketsText.getText().trim()).intValue(), dialog.payload, dialog.rxTimeoutSpinner.getSelection(),
					dialog.skipRssiButton.getSelection());
		} else {
			XBee64BitAddress address;
			if (dialog.deviceSelection.isSpecify64BitSelected())
				address = new XBee64BitAddress(dialog.deviceSelection.get64BitAddress().trim().replace(":", ""));
			else
				address = dialog.deviceSelection.getRemoteDevice().get64bitAddress();
			dialog.session = new RangeTestSession(dialog.rangeTestTypeCombo.getSelectionIndex(), dialog.deviceSelection.getLocalDevice(), address,
					dialog.txIntervalSpinner.getSelection(), dialog.loopInfinitelyButton.getSelection(),
					Integer.valueOf(dialog.numberOfPacketsText.getText().trim()).intValue(), dialog.payload, dialog.rxTimeoutSpinner.getSelection(),
					dialog.skipRssiButton.getSelection());
		}
		// Both listeners are registered before start, so the first events of the session are not
		// missed.
		dialog.session.addRangeTestListener(dialog);
		dialog.packetSummary.addPercentageListener(dialog);
		dialog.session.start();
	}
}
