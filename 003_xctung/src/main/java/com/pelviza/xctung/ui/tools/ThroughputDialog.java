/*
 * Implements a JFace tool dialog that measures how fast data moves from a local XBee device to a
 * chosen destination and charts the result live. createDialogArea and createButtonsForButtonBar
 * build the widgets, and the start button stays disabled until validateConfiguration, which runs
 * as the device-selection callback, finds no error. startSession reads the widgets, picks the
 * destination (remote device, 16-bit, IPv6 or 64-bit address) and starts a ThroughputThread. The
 * thread reports back through the ThroughputListener methods, which add to the shared byte and
 * packet counters and queue records for the chart. Closing asks for confirmation while a session
 * runs, then stops the thread and detaches this listener.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import java.net.Inet6Address;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

/**
 * The Throughput dialog.
 */
public class ThroughputDialog extends AbstractToolDialog implements 
		com.pelviza.xctung.ui.chart.throughput.ThroughputListener, 
		com.pelviza.xctung.ui.tools.devices.DeviceSelectionCallback {
	
	// Constants.
	private static final String CLOSE_BUTTON_TEXT = "Close";
	private static final String START_BUTTON_TEXT = "Start Throughput";
	
	// Throughput types.
	private static final int THROUGHPUT_TYPE_UNIDIRECTIONAL = 0;
	/**
	 * These integer codes are what startSession passes to ThroughputThread, and what
	 * updateDeviceMode and validateConfiguration switch on; getSelectedThroughputType maps the
	 * combo text to them.
	 */
	private static final int THROUGHPUT_TYPE_0x12 = 1;
	private static final int THROUGHPUT_TYPE_LOOPBACK = 2;
	private static final int THROUGHPUT_TYPE_COAP_SRC = 3;
	private static final int THROUGHPUT_TYPE_COAP_DST = 4;
	private static final int THROUGHPUT_TYPE_COAP_LOOPBACK_SRC = 5;
	private static final int THROUGHPUT_TYPE_COAP_LOOPBACK_DST = 6;
	
	// Variables.
	Combo typeCombo;
	
	Combo timeWindowCombo;
	
	Spinner durationSpinner;
	
	Spinner packetsSpinner;
	
	Button configureButton;
	
	private Button closeButton;
	Button startButton;
	
	Button timeRadio;
	Button packetsRadio;
	Button loopButton;
	
	Composite mainComposite;
	SashForm sashForm;
	
	com.pelviza.xctung.ui.chart.ChartPanel chart;
	
	com.pelviza.xctung.ui.tools.devices.DeviceSelectionPanel deviceSelection;
	
	com.pelviza.xctung.ui.chart.TransferRatioPanel resultsPanel;
	com.pelviza.xctung.ui.chart.TransferStatsPanel counters;
	
	boolean running = false;
	
	boolean loaded = false;
	
	com.pelviza.xctung.ui.rangetest.models.DataSeries transferSeries;
	com.pelviza.xctung.ui.rangetest.models.DataSeries avgSeries;
	
	// Timer variables.
	Timer refreshTimer = null;
	Timer timer = null;
	
	TimerTask refreshTask;
	TimerTask scrollTask;
	
	com.pelviza.xctung.ui.chart.throughput.ThroughputThread currentTask;
	
	int throughputType = THROUGHPUT_TYPE_UNIDIRECTIONAL;
	
	long byteCount;
	long packetCount;
	
	/**
	 * Bounded to 250 records: newRecordGenerated uses add, which throws IllegalStateException when
	 * the queue is full instead of blocking, so another consumer must drain it while a session
	 * runs; startSession empties it before each run.
	 */
	LinkedBlockingQueue records = new LinkedBlockingQueue<com.pelviza.xctung.ui.chart.throughput.ThroughputRecord>(250);
	
	com.pelviza.xctung.ui.chart.ThroughputPayloadDialog payloadDialog;
	
	private static final String ONE_MINUTE_TEXT = "One minute";
	private static final String ONE_HOUR_TEXT = "One hour";
	private static final String ALL_TEXT = "Show all";
	
	/**
	 * Maps each time-window label to a span in milliseconds: 60 * 1000 = 60000 for one minute, 60
	 * * 60 * 1000 = 3600000 for one hour, and 0 for showing everything. The keys also fill the
	 * time-window combo, so the visible order follows HashMap iteration order, not insertion
	 * order.
	 */
	static final HashMap timeWindows = new HashMap();
	static {
		timeWindows.put(ONE_MINUTE_TEXT, 60 * 1000);
		timeWindows.put(ONE_HOUR_TEXT, 60 * 60 * 1000);
		timeWindows.put(ALL_TEXT, 0);
	}
	
    /**
     * Class constructor. Creates the chart series and the payload dialog.
     * 
     * @param parent Parent {@code Shell}.
     */
    public ThroughputDialog(Shell parent) {
		// The two series are built here, before createDialogArea runs, because that method adds
		// them to the chart; the payload dialog takes whatever shell is active when this
		// constructor runs as its parent.
		super(parent, "Throughput ",
				"This tool allows you to test the transfer ratio from a radio module to another module in the same network. Before starting the Throughput session you need to specify the 2 devices that will be used in the process.");
		// Initialize the series.
		transferSeries = new com.pelviza.xctung.ui.rangetest.models.DataSeries("Transfer ratio", " Kbps");
		transferSeries.setColor(ColorsPalette.COLOR_PLOT_LIGHT_BLUE.getColor());
		avgSeries = new com.pelviza.xctung.ui.rangetest.models.DataSeries("Avg. transfer ratio", " Kbps");
		avgSeries.setColor(ColorsPalette.COLOR_DARK_BLUE.getColor());
		payloadDialog = new com.pelviza.xctung.ui.chart.ThroughputPayloadDialog(XctungPlugin.getStandardDisplay().getActiveShell());
	}
    
    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
	protected Control createDialogArea(Composite parent) {
    	// The parent class creates the area; its GridLayout margins are changed in place below,
    	// then the layout is set again and re-run so the new margins take effect.
    	Composite area = (Composite)super.createDialogArea(parent);
    	area.setBackground(ColorsPalette.COLOR_WHITE.getColor());
    	area.setBackgroundMode(SWT.INHERIT_DEFAULT);
		((GridLayout)area.getLayout()).marginBottom = 0;
		((GridLayout)area.getLayout()).marginHeight = 0;
		area.setLayout(area.getLayout());
		area.layout();
		
		setHeaderImage(ImagesPalette.HEADER_TOOLS_THROGHPUT.getImage());
    	
    	//**************************
    	//******** COMPOSITE *******
    	//**************************
    	mainComposite = new Composite(area, SWT.NONE);
    	mainComposite.setLayout(new GridLayout(1, false));
    	((GridLayout)mainComposite.getLayout()).marginTop = 0;
    	mainComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
    	mainComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
    	mainComposite.setBackgroundMode(SWT.INHERIT_DEFAULT);
    	
    	//*********************************
    	//******** DEVICE SELECTOR ********
    	//*********************************
    	ExpandableComposite expandableComposite = new ExpandableComposite(mainComposite, SWT.NONE, ExpandableComposite.TWISTIE | ExpandableComposite.NO_TITLE_FOCUS_BOX);
		expandableComposite.setFont(FontsPalette.FONT_10_BOLD.getFont());
		// The section starts collapsed while its client is still missing and is expanded only once
		// the device-selection panel has been attached as its client.
		expandableComposite.setExpanded(false);
		expandableComposite.setLayoutData(new GridData(SWT.FILL, SWT.END, true, false));
		expandableComposite.addExpansionListener(new DeviceSelectionExpansionListener(this));
		
		//************************************
    	//******** LOCAL/REMOTE SELECT *******
    	//************************************	
		deviceSelection = new com.pelviza.xctung.ui.tools.devices.DeviceSelectionPanel(expandableComposite, this, 1, false, false);
		expandableComposite.setClient(deviceSelection);
		expandableComposite.setText("Device selection");
		expandableComposite.setExpanded(true);
		
		//************************************
    	//******** TYPE DEFINITION PANEL *****
    	//************************************
		Label typeLabel = new Label(mainComposite, SWT.NONE);
		typeLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		typeLabel.setText("Throughput");
		typeLabel.setFont(FontsPalette.FONT_10_BOLD.getFont());
		typeLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		
		
		Composite gridComposite = new Composite(mainComposite, SWT.NONE);
		gridComposite.setLayout(new GridLayout(1, false));
		gridComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		gridComposite.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		
		//************************************
    	//******** SPLITTER FORMS ************
    	//************************************
		sashForm = new SashForm(gridComposite, SWT.VERTICAL | SWT.SMOOTH);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		sashForm.setBackgroundMode(SWT.INHERIT_FORCE);
		sashForm.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		sashForm.setVisible(true);
		
		// Horizontal split inside the top half of the vertical sash: the chart goes on the left
		// and the scrollable configuration panel on the right.
		SashForm configSash = new SashForm(sashForm, SWT.HORIZONTAL | SWT.SMOOTH);
		configSash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		configSash.setBackgroundMode(SWT.INHERIT_FORCE);
		configSash.setBackground(sashForm.getBackground());
		configSash.setVisible(true);
						
		Composite composite = new Composite(configSash, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		((GridLayout)composite.getLayout()).marginWidth = 0;
		((GridLayout)composite.getLayout()).marginHeight = 0;
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		composite.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		
		//************************************
    	//******** CHART **********************
    	//************************************
		chart = new com.pelviza.xctung.ui.chart.ChartPanel(composite, SWT.NONE, null, 1000, 0);
		chart.setLegendVisible(false);
		chart.addSeries(transferSeries);
		chart.addSeries(avgSeries);
		
		//************************************
    	//******** SCROLL ********************
    	//************************************
		final ScrolledComposite scroll  = new ScrolledComposite(configSash, SWT.H_SCROLL | SWT.V_SCROLL);
		GridLayout scrollLayout = new GridLayout(1, false);
		scrollLayout.verticalSpacing = 0;
		scrollLayout.horizontalSpacing = 0;
		scrollLayout.marginWidth = 0;
		scrollLayout.marginHeight = 0;
		scroll.setLayout(scrollLayout);
		scroll.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		scroll.setExpandHorizontal(true);
		scroll.setExpandVertical(true);
		
		Composite configComposite = new Composite(scroll, SWT.NONE);	
		configComposite.setLayout(new GridLayout(2, false));
		((GridLayout)configComposite.getLayout()).marginWidth = 8;
		configComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		((GridData)configComposite.getLayoutData()).heightHint = 225;
		configComposite.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		
		Label configLabel = new Label(configComposite, SWT.NONE);
    	configLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    	configLabel.setText("Configuration");
    	configLabel.setFont(FontsPalette.FONT_10_BOLD.getFont());
    	configLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
    	configLabel.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
    	
		Label throughputLabel = new Label(configComposite, SWT.NONE);
		throughputLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		throughputLabel.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		throughputLabel.setText("Throughput type:");
		throughputLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		typeCombo = new Combo(configComposite, SWT.READ_ONLY);
		typeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Fills the combo with the non-Thread item list and resets throughputType to
		// unidirectional; localDeviceSelected calls it again once the local device's protocol is
		// known.
		populateTypes(false);
		typeCombo.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		typeCombo.setFont(FontsPalette.FONT_STANDARD.getFont());
		// Changing the combo goes through the listener helper class, which works on this dialog's
		// state.
		typeCombo.addSelectionListener(new ThroughputTypeSelectionListener(this));
		
		addSpacer(configComposite, 5);
		
		Label packetLabel = new Label(configComposite, SWT.NONE);
		packetLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		packetLabel.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		packetLabel.setText("Packet payload: ");
		packetLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		configureButton  = new Button(configComposite, SWT.PUSH);
		configureButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		configureButton.setText("Configure payload... ");
		configureButton.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		// Payload configuration needs a local device, so the button stays disabled until
		// localDeviceSelected receives a non-null device.
		configureButton.setEnabled(false);
		configureButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		configureButton.addSelectionListener(new ConfigurePayloadSelectionListener(this));
		
		addSpacer(configComposite, 5);
		
		Label durationLabel = new Label(configComposite, SWT.NONE);
		durationLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		durationLabel.setText("Duration:");
		durationLabel.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		durationLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		//******** Duration controls ********
		timeRadio = new Button(configComposite, SWT.RADIO);
		timeRadio.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		((GridData)timeRadio.getLayoutData()).horizontalIndent = 10;
		timeRadio.setText("Time (s):");
		// Time is the default duration mode; the three radio buttons share one parent, so SWT
		// keeps exactly one of time, packets and loop selected.
		timeRadio.setSelection(true);
		timeRadio.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		timeRadio.setFont(FontsPalette.FONT_STANDARD.getFont());
		timeRadio.addSelectionListener(new TimeRadioSelectionListener(this));
		
		durationSpinner = new Spinner(configComposite, SWT.NONE);
		durationSpinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Seconds run from 1 to 10000 with a default of 10; the text limit of 5 matches the five
		// digits of the 10000 maximum.
		durationSpinner.setMaximum(10000);
		durationSpinner.setMinimum(1);
		durationSpinner.setSelection(10);
		durationSpinner.setIncrement(1);
		durationSpinner.setTextLimit(5);
		durationSpinner.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		durationSpinner.setFont(FontsPalette.FONT_STANDARD.getFont());
		// The modify listener lets the dialog react as the duration value is typed or stepped.
		durationSpinner.addModifyListener(new DurationModifyListener(this));
		
		packetsRadio = new Button(configComposite, SWT.RADIO);
		packetsRadio.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		((GridData)packetsRadio.getLayoutData()).horizontalIndent = 10;
		packetsRadio.setText("Packets:");
		packetsRadio.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		packetsRadio.setFont(FontsPalette.FONT_STANDARD.getFont());
		packetsRadio.addSelectionListener(new PacketsRadioSelectionListener(this));
		
		packetsSpinner = new Spinner(configComposite, SWT.NONE);
		packetsSpinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Packet count runs from 1 to 10000 with a default of 1; this spinner starts disabled
		// through refreshControls because the time radio is the default selection.
		packetsSpinner.setMaximum(10000);
		packetsSpinner.setMinimum(1);
		packetsSpinner.setSelection(1);
		packetsSpinner.setIncrement(1);
		packetsSpinner.setTextLimit(5);
		packetsSpinner.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		packetsSpinner.setFont(FontsPalette.FONT_STANDARD.getFont());
		packetsSpinner.addModifyListener(new PacketsModifyListener(this));
		
		// Loop mode has no spinner; when it is selected startSession leaves both duration and
		// packet limit at -1 and passes the loop flag to the thread instead.
		loopButton = new Button(configComposite, SWT.RADIO);
		loopButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		((GridData)loopButton.getLayoutData()).horizontalIndent = 10;
		loopButton.setText("Loop infinitely");
		loopButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		loopButton.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		
		addSpacer(configComposite, 5);
		
		Label timeWindowLabel = new Label(configComposite, SWT.NONE);
    	timeWindowLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
    	timeWindowLabel.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
    	timeWindowLabel.setText("Time window: ");
    	timeWindowLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
    	
    	timeWindowCombo = new Combo(configComposite, SWT.READ_ONLY);
    	timeWindowCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    	// The combo items come from the timeWindows keys, so a new window size only needs a new
    	// map entry.
    	timeWindowCombo.setItems((String[])timeWindows.keySet().toArray(new String[timeWindows.size()]));
    	// Show all, whose value in the map is 0, is the initial window.
    	timeWindowCombo.setText(ALL_TEXT);
    	timeWindowCombo.setBackground(ColorsPalette.COLOR_WHITE.getColor());
    	timeWindowCombo.setFont(FontsPalette.FONT_STANDARD.getFont());
    	timeWindowCombo.addSelectionListener(new TimeWindowSelectionListener(this));		
    	
    	scroll.setContent(configComposite);
    	// The minimum size is computed only after every configuration control exists; computed
    	// earlier, it would be too small and the scrollbars would not appear when needed.
    	scroll.setMinSize(configComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    	// Gives the chart three fifths of the width and the configuration two fifths; on a
    	// 750-pixel-wide sash that is about 450 and 300 pixels.
    	configSash.setWeights(new int[] {3, 2});
    	
    	//************************************
    	//******** RESULTS SCROLL ************
    	//************************************
    	final ScrolledComposite resultsScroll = new ScrolledComposite(sashForm, SWT.H_SCROLL | SWT.V_SCROLL);
		GridLayout resultsScrollLayout = new GridLayout(1, false);
		resultsScrollLayout.verticalSpacing = 0;
		resultsScrollLayout.horizontalSpacing = 0;
		resultsScrollLayout.marginHeight = 0;
		resultsScroll.setLayout(resultsScrollLayout);
		resultsScroll.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		resultsScroll.setExpandHorizontal(true);
		resultsScroll.setExpandVertical(true);
		// The listener helper receives the scrolled composite so it can adjust the results area
		// when the control is resized.
		resultsScroll.addControlListener(new ResultsScrollControlListener(this, resultsScroll));

		//************************************
    	//******** RESULTS PANELS ************
    	//************************************
		sashForm.addControlListener(new SashFormControlListener(this, resultsScroll));
		Composite resultComposite = new Composite(resultsScroll, SWT.NONE);
		resultComposite.setLayout(new GridLayout(2, false));
		((GridLayout)resultComposite.getLayout()).marginWidth = 0;
		resultComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		resultsPanel = new com.pelviza.xctung.ui.chart.TransferRatioPanel(resultComposite);
		counters = new com.pelviza.xctung.ui.chart.TransferStatsPanel(resultComposite);
		
  
		resultsScroll.setContent(resultComposite);
		// As with the configuration panel, the minimum size is taken after both result panels
		// exist so the area scrolls rather than clips.
		resultsScroll.setMinSize(resultComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		
		// Clears the series and result panels and enables only the spinner that matches the
		// selected duration radio before the dialog is first shown.
		refreshControls();
		
		// Set the minimum dialog size.
    	getShell().setMinimumSize(760, 750);
		
		// Loading the local devices last lets the selection callbacks find every widget, including
		// the type combo and configure button, already created.
		deviceSelection.refreshLocalDevices();
    	
		return parent;
	}    
    
    /**
     * Adds an empty row that spans all columns of a GridLayout parent, used as vertical spacing
     * between configuration groups. On the two-column configuration panel with hint 5 it yields a
     * 2-column-wide, 5-pixel-high label; parents with any other layout are left unchanged.
     */
    private static void addSpacer(Composite composite, int hint) {
    	if (!(composite.getLayout() instanceof GridLayout))
    		return;
    	
    	Label spacer = new Label(composite, SWT.NONE);
    	spacer.setLayoutData(new GridData((SWT.FILL), SWT.FILL, true, false, ((GridLayout)composite.getLayout()).numColumns, 1));
    	((GridData)spacer.getLayoutData()).heightHint = hint;
    	spacer.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
    }
    
    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
     */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		((GridLayout)parent.getLayout()).numColumns = ((GridLayout)parent.getLayout()).numColumns + 1;

		// The button bar's GridLayout needs one column per button, so the column count is raised
		// by one before each button is added; otherwise the buttons would wrap onto a new row.
		closeButton = new Button(parent, SWT.PUSH);
		GridData data = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		closeButton.setLayoutData(data);
		closeButton.setAlignment(SWT.LEFT);
		closeButton.setImage(ImagesPalette.OBJ_16_ERROR.getImage());
		closeButton.setText(CLOSE_BUTTON_TEXT);
		closeButton.setEnabled(true);
		closeButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		closeButton.addSelectionListener(new CloseSelectionListener(this));
		
		((GridLayout)parent.getLayout()).numColumns = ((GridLayout)parent.getLayout()).numColumns + 1;
		
		startButton = new Button(parent, SWT.PUSH);
		GridData data1 = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		startButton.setLayoutData(data1);
		startButton.setAlignment(SWT.LEFT);
		startButton.setImage(ImagesPalette.OBJ_16_PLAY.getImage());
		startButton.setText(START_BUTTON_TEXT);
		startButton.setToolTipText("Start throughput");
		// Start stays disabled until setValidationError receives null, which only happens after
		// validateConfiguration passes.
		startButton.setEnabled(false);
		startButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		startButton.addSelectionListener(new StartSelectionListener(this));
		
		// The startup thread is launched after both buttons exist, so any work it does against
		// them finds them created.
		DialogStartupThread startupThread = new DialogStartupThread(this);
		startupThread.start();
	}
    
	/**
	 * Ends a session: first the stop runnable runs on the UI thread and the caller waits for it,
	 * then the controls return to the idle state, then the worker thread is asked to stop. It
	 * reads currentTask directly, so it must only be called after startSession has created a
	 * thread.
	 */
	final void stopSession() {
		XctungPlugin.getStandardDisplay().syncExec(new StopSessionRunnable(this));
		setRunning(true);
		
		currentTask.requestStop();
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#handleShellCloseEvent()
	 */
	@Override
	protected void handleShellCloseEvent() {
		// Closing the window frame goes through the same confirmation as the cancel button,
		// instead of closing at once.
		confirmClose();
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		// Cancel is intercepted so an active session can be confirmed first; every other button id
		// keeps the parent behaviour.
		if (IDialogConstants.CANCEL_ID == buttonId) {
			confirmClose();
		} else {
			super.buttonPressed(buttonId);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#close()
	 */
	@Override
	public boolean close() {
		// Before the shell is disposed, a running thread is asked to stop and this dialog is
		// removed as its listener, so no callback reaches disposed widgets.
		if (currentTask != null) {
			if (currentTask.isRunning())
				currentTask.requestStop();
			currentTask.removeListener(this);
		}
		
		return super.close();
	}
	
	/**
	 * Confirms whether the dialog can be closed or not depending on the throughput session status.
	 */
	final void confirmClose() {
		// If the session is active, display a confirm message.
		if (currentTask != null && currentTask.isRunning()) {
			// Returning here keeps the dialog open when the user declines; cancelPressed is called
			// on the parent class, so the cancel override above is not entered again.
			if (!(MessageDialog.openQuestion(XctungPlugin.getStandardDisplay().getActiveShell(),
					"Throughput session active", "There is an active Throughput session.\n\nAre you sure you want to close the dialog?")))
				return;
		}
		
		// Close the dialog.
		super.cancelPressed();
	}
	
	/**
	 * Updates the session UI in the UI thread.
	 * 
	 * @param idle {@code true} when no session is running, {@code false} when a session starts.
	 */
	final void setRunning(boolean idle) {
		// syncExec blocks the calling thread, often the worker's, until the controls are updated;
		// when called from the UI thread the runnable runs straight away.
		XctungPlugin.getStandardDisplay().syncExec(new SessionControlsRunnable(this, idle));
	}
	
	/**
	 * Configure the controls and buttons with default values.
	 */
	final void refreshControls() {
	    // Reset the series.
		transferSeries.clearAllData();
		avgSeries.clearAllData();
		
		// Reset the graphs.
		chart.redrawChart();
	    
	    // Enable the spinners according to the selected duration mode.
		durationSpinner.setEnabled(timeRadio.getSelection());
		// Only the spinner whose radio is selected is enabled; with loop selected both are
		// disabled.
		packetsSpinner.setEnabled(packetsRadio.getSelection());
		
		// Reset the results.
		resultsPanel.reset();
		counters.reset();
	}

	/**
	 * Passes a mode value to the device panel from the throughput type and the local device.
	 * Unidirectional and the two CoAP unidirectional types use 2 when the local device is in AT
	 * mode and 1 otherwise (or with no local device); every bidirectional type always uses 1.
	 */
	final void updateDeviceMode() {
		XBeeDevice selected = deviceSelection.getLocalDevice();
		
		switch (throughputType) {
		case THROUGHPUT_TYPE_UNIDIRECTIONAL:
		case THROUGHPUT_TYPE_COAP_SRC:
		case THROUGHPUT_TYPE_COAP_DST:
			if (deviceSelection.getLocalDevice() != null)
				if (selected.getMode() == XBeeMode.AT)
					deviceSelection.setMode(2);
				else
					deviceSelection.setMode(1);
			else
				deviceSelection.setMode(1);
			break;
		case THROUGHPUT_TYPE_0x12:
		case THROUGHPUT_TYPE_LOOPBACK:
		case THROUGHPUT_TYPE_COAP_LOOPBACK_SRC:
		case THROUGHPUT_TYPE_COAP_LOOPBACK_DST:
			deviceSelection.setMode(1);
			break;
		}

	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.ui.tools.AbstractToolDialog#getDialogMode()
	 */
	@Override
	protected int getDialogMode() {
		return 3;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.ui.tools.AbstractToolDialog#getDialogWidth()
	 */
	@Override
	protected int getDialogWidth() {
		return 760;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.ui.tools.AbstractToolDialog#getDialogHeight()
	 */
	@Override
	protected int getDialogHeight() {
		return 750;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.ui.tools.devices.DeviceSelectionCallback#isDeviceSupported(com.pelviza.xbee.XBeeDevice)
	 */
	@Override
	public boolean isDeviceSupported(XBeeDevice device) {
		// Only the listed protocols are offered for selection; null and any other protocol are
		// rejected.
		if (device == null)
			return false;
		
		XBeeProtocol protocol = device.getXBeeProtocol();
		if (protocol == XBeeProtocol.ZIGBEE || 
				protocol == XBeeProtocol.DIGI_MESH || 
				protocol == XBeeProtocol.XTEND_DM || 
				protocol == XBeeProtocol.RAW_802_15_4 || 
				protocol == XBeeProtocol.ZNET || 
				protocol == XBeeProtocol.DIGI_POINT || 
				protocol == XBeeProtocol.XLR || 
				protocol == XBeeProtocol.XLR_DM || 
				protocol == XBeeProtocol.XTEND || 
				protocol == XBeeProtocol.XC || 
				protocol == XBeeProtocol.SX || 
				protocol == XBeeProtocol.XLR_MODULE || 
				protocol == XBeeProtocol.THREAD) {
			return true;
		}
		
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.ui.tools.devices.DeviceSelectionCallback#validateConfiguration()
	 */
	@Override
	public void validateConfiguration() {
		// Checks the chosen devices against the selected throughput type and reports the first
		// problem through setValidationError; if nothing fails the error is cleared and Start is
		// enabled. With no local device it returns without changing the current error or button
		// state.
		XBeeDevice local = deviceSelection.getLocalDevice();
		XBeeDevice other = deviceSelection.getRemoteDevice();
		
		if (local == null)
			return;
		
		// Validate Cluster ID case.
		switch (throughputType) {
		// Cluster ID 0x12 is refused outright for 802.15.4 and XTEND; for other protocols it is
		// refused only when the local device is in AT mode and its firmware definition has no CI
		// setting.
		case THROUGHPUT_TYPE_0x12:
			switch (local.getXBeeProtocol()) {
			case RAW_802_15_4:
			case XTEND:
				setValidationError(String.format("%s protocol does not support Cluster ID 0x12 Throughput type. Use loopback instead.", local.getXBeeProtocol().getDescription()));
				return;
			default:
				// Check the Firmware support for this function.
				if (local.getMode() == XBeeMode.AT && XctungPlugin.getDefault().getXBeeFirmwaresManager()
						.getXBeeFirmware(local).getAtSetting("CI") == null) {
					setValidationError(String.format("This version of the %s protocol does not support Cluster ID 0x12 Throughput type if local device is in AT (transparent) mode. Use loopback instead.", local.getXBeeProtocol().getDescription()));
					return;
				}
				break;
			}
			break;
		case THROUGHPUT_TYPE_LOOPBACK:
			// Loopback needs a discovered remote device in DEFAULT or AT mode; a remote in any
			// other mode is rejected, while an address typed by hand is not checked here.
			if (deviceSelection.isDiscoveredDeviceSelected() && other.getMode() != XBeeMode.DEFAULT && other.getMode() != XBeeMode.AT) {
				setValidationError("In order to perform a loopback throughput, the remote device must be configured in AT (transparent) mode.");
				return;
			}
			break;
		// All four CoAP and UDP types share one rule: the local device must use the Thread
		// protocol.
		case THROUGHPUT_TYPE_COAP_SRC: // Fall-through;
		case THROUGHPUT_TYPE_COAP_DST: // Fall-through;
		case THROUGHPUT_TYPE_COAP_LOOPBACK_SRC: // Fall-through;
		case THROUGHPUT_TYPE_COAP_LOOPBACK_DST:
			if (local.getXBeeProtocol() != XBeeProtocol.THREAD) {
				setValidationError("This throughput type is only supported in Thread protocol");
				return;
			}
			break;
		}
		
		// A further rule applies to every type on 802.15.4 after the per-type checks: any type
		// other than unidirectional needs a discovered destination in DEFAULT or AT mode.
		if (local.getXBeeProtocol() == XBeeProtocol.RAW_802_15_4) {
			if (deviceSelection.isDiscoveredDeviceSelected() && other.getMode() != XBeeMode.DEFAULT && other.getMode() != XBeeMode.AT) {
				if (throughputType != THROUGHPUT_TYPE_UNIDIRECTIONAL) {
					setValidationError("In 802.15.4 protocol the destination device must be running in AT (transparent) mode.");
					return;
				}
			}
		}
		
		setValidationError(null);
	}

	@Override
	public void setValidationError(String errorMessage) {
		// The same message drives both the dialog's error display and the Start button, so a null
		// message both clears the error and enables Start.
		setError(errorMessage);
		
		if (errorMessage == null)
			startButton.setEnabled(true);
		else
			startButton.setEnabled(false);
	}
	
	@Override
	public void localDeviceSelected(XBeeDevice local) {
		// A null selection only disables payload configuration; the type list and current type are
		// left as they were.
		if(local == null) {
			configureButton.setEnabled(false);
		} else {
			configureButton.setEnabled(true);
			payloadDialog.setDevice(local);
			XBeeProtocol protocol = local.getXBeeProtocol();
			// Repopulating the combo also resets throughputType to the first item of the new list,
			// so switching between Thread and non-Thread devices discards the earlier choice.
			populateTypes(protocol == XBeeProtocol.THREAD);
		}
		// The mode update and the remote-device hand-off run for null selections too, so the
		// device panel and payload dialog follow every change.
		updateDeviceMode();
		payloadDialog.setRemoteDevice(deviceSelection.getRemoteDevice());
	}

	@Override
	public void throughputError(final String msg) {
		// Errors reported by the worker go straight to an error dialog; the session state is left
		// unchanged here.
		XctungPlugin.openError("Throughput error", msg);
	}

	@Override
	public void throughputStarted() {
		// A new updater thread is started for every session, and the counters panel starts timing
		// at the same moment.
		ThroughputUpdateThread updater = new ThroughputUpdateThread(this);
		updater.start();
		
		counters.start();
	}

	@Override
	public void throughputFinished() {
		// Stops the session through the usual path, then detaches this dialog so the finished
		// thread sends no further callbacks.
		stopSession();
		currentTask.removeListener(this);
	}

	@Override
	public void packetSent() {
		// Each sent packet adds the thread's payload length to the byte total; 100 packets of 64
		// bytes give packetCount 100 and byteCount 6400. Both totals are reset in startSession.
		packetCount++;
		byteCount = byteCount + currentTask.getPayloadLength();
	}

	@Override
	public void newRecordGenerated(com.pelviza.xctung.ui.chart.throughput.ThroughputRecord record) {
		// Records queue up for the UI side to consume; see the queue field for what happens at
		// capacity.
		records.add(record);
	}
	
	/**
	 * Configures the source dialog for the specified throughput type.
	 * 
	 * @param thread Indicates whether the items for Thread connections should be used or not.
	 */
	private void populateTypes(boolean thread) {
		// Thread devices get the UDP and CoAP items; the first one, "Unidirectional (UDP)", maps
		// to THROUGHPUT_TYPE_COAP_SRC, matching getSelectedThroughputType. Other devices get the
		// three plain items and start at unidirectional.
		if (thread) {
			// Populate the types with the corresponding items.
			typeCombo.setItems(new String[] {
					"Unidirectional (UDP)",
					"Unidirectional (CoAP)",
					"Bidi - Loopback (UDP)",
					"Bidi - Loopback (CoAP)" });
			typeCombo.setText("Unidirectional (UDP)");
			throughputType = THROUGHPUT_TYPE_COAP_SRC;
		} else {
			// Populate the types with the corresponding items.
			typeCombo.setItems(new String[] {
					"Unidirectional",
					"Bidi - Cluster ID 0x12",
					"Bidi - Loopback" });
			typeCombo.setText("Unidirectional");
			throughputType = THROUGHPUT_TYPE_UNIDIRECTIONAL;
		}
	}
	
	/**
	 * Schedules an asynchronous refresh in the UI thread.
	 */
	void refreshAsync() {
		// asyncExec queues the refresh and returns without waiting, so a worker thread can call
		// this without blocking.
		XctungPlugin.getStandardDisplay().asyncExec(new AsyncRefreshRunnable(this));
	}
	
	/**
	 * A fresh task is created on each call because a java.util.TimerTask can be scheduled only
	 * once; scheduling it again throws IllegalStateException.
	 */
	TimerTask createRefreshTask() {
		return new RefreshTimerTask(this);
	}
	
	/**
	 * Returns the throughput type that matches the selected item of the type combo.
	 * 
	 * @return The selected throughput type.
	 */
	int getSelectedThroughputType() {
		// Matches the exact combo labels from populateTypes. Any text not listed, which covers
		// "Bidi - Loopback (CoAP)", falls through to THROUGHPUT_TYPE_COAP_LOOPBACK_DST, so
		// renaming a label in populateTypes requires the same change here.
		if (typeCombo.getText().equals("Unidirectional"))
			return THROUGHPUT_TYPE_UNIDIRECTIONAL;
		if (typeCombo.getText().equals("Unidirectional (UDP)"))
			return THROUGHPUT_TYPE_COAP_SRC;
		if (typeCombo.getText().equals("Unidirectional (CoAP)"))
			return THROUGHPUT_TYPE_COAP_DST;
		if (typeCombo.getText().equals("Bidi - Cluster ID 0x12"))
			return THROUGHPUT_TYPE_0x12;
		if (typeCombo.getText().equals("Bidi - Loopback"))
			return THROUGHPUT_TYPE_LOOPBACK;
		if (typeCombo.getText().equals("Bidi - Loopback (UDP)"))
			return THROUGHPUT_TYPE_COAP_LOOPBACK_SRC;
		return THROUGHPUT_TYPE_COAP_LOOPBACK_DST;
	}
	
	/**
	 * Opens the payload dialog and reverts its changes if it was not accepted.
	 */
	void openPayloadDialog() {
		// Closing the payload dialog any way other than OK restores the values it had saved, so
		// cancelled edits never reach the next session.
		if (payloadDialog.open() != Window.OK)
			payloadDialog.restoreSavedValues();
	}
	
	/**
	 * Like the refresh task, each call returns a new task so it can be scheduled again on a timer.
	 */
	TimerTask createStatisticsTask() {
		return new StatisticsTimerTask(this);
	}
	
	TimerTask createScrollTask() {
		return new ScrollTimerTask(this);
	}
	
	/**
	 * Resets the controls and starts a new throughput session with the current configuration.
	 */
	void startSession() {
		// The start runnable runs on the UI thread first; the rest of this method also reads
		// widgets directly, which SWT allows only on the display thread, so startSession must
		// itself run there.
		XctungPlugin.getStandardDisplay().syncExec(new SessionStartRunnable(this));
		// Records from the previous session are dropped before anything new can be queued.
		records.clear();
		refreshControls();
		setRunning(false);
		
		// -1 means no limit for that criteria.
		int duration = -1;
		int packets = -1;
		byteCount = 0L;
		packetCount = 0L;
		if (timeRadio.getSelection())
			duration = durationSpinner.getSelection();
		if (packetsRadio.getSelection())
			packets = packetsSpinner.getSelection();
		
		// The destination is chosen in a fixed order. An AT-mode local device running a
		// unidirectional type sends to the remote device object. Otherwise a typed 16-bit address
		// is used first, then a typed IPv6 address, and finally a 64-bit address, typed or taken
		// from the remote device.
		if (deviceSelection.getLocalDevice().getMode() == XBeeMode.AT
				&& (typeCombo.getText().equals("Unidirectional")
						|| typeCombo.getText().equals("Unidirectional (UDP)")
						|| typeCombo.getText().equals("Unidirectional (CoAP)"))) {
			currentTask = new com.pelviza.xctung.ui.chart.throughput.ThroughputThread(throughputType, deviceSelection.getLocalDevice(),
					deviceSelection.getRemoteDevice(), duration, packets, loopButton.getSelection(), payloadDialog);
		} else if (deviceSelection.isSpecify16BitSelected()) {
			currentTask = new com.pelviza.xctung.ui.chart.throughput.ThroughputThread(throughputType, deviceSelection.getLocalDevice(),
					new XBee16BitAddress(deviceSelection.get16BitAddress()), duration, packets, loopButton.getSelection(), payloadDialog);
		} else if (deviceSelection.isSpecifyIpv6Selected()) {
			try {
				// getByName may resolve to a non-IPv6 address; the cast then throws
				// ClassCastException, which is handled the same way as an unknown host.
				currentTask = new com.pelviza.xctung.ui.chart.throughput.ThroughputThread(throughputType, deviceSelection.getLocalDevice(),
						(Inet6Address) Inet6Address.getByName(deviceSelection.getIpv6Address()), duration, packets,
						loopButton.getSelection(), payloadDialog);
			} catch (UnknownHostException | ClassCastException e) {
				// On a bad IPv6 address the controls return to idle and the validation error
				// disables Start, so no thread is created for this attempt.
				setRunning(true);
				setValidationError("Wrong IPv6 address, please fix it.");
				return;
			}
		} else {
			// A typed 64-bit address is trimmed and its colons removed before parsing, so both
			// colon-separated and plain hexadecimal forms are accepted.
			XBee64BitAddress address;
			if (deviceSelection.isSpecify64BitSelected())
				address = new XBee64BitAddress(deviceSelection.get64BitAddress().trim().replace(":", ""));
			else
				address = deviceSelection.getRemoteDevice().get64bitAddress();
			currentTask = new com.pelviza.xctung.ui.chart.throughput.ThroughputThread(throughputType, deviceSelection.getLocalDevice(),
					address, duration, packets, loopButton.getSelection(), payloadDialog);
		}
		// The listener is registered before the thread starts so no early callback, such as
		// throughputStarted, is missed.
		currentTask.addListener(this);
		currentTask.start();
	}
}
