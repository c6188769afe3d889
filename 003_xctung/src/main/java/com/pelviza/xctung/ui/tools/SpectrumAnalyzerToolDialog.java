/*
 * Shows a dialog in which the user picks a local radio device, sets a sampling interval and either
 * a sample count or endless looping, and then runs a spectrum analysis whose per-channel results
 * fill a chart, a selected-channel panel and a sample counter. Device checks arrive through the
 * DeviceSelectionCallback methods: isDeviceSupported filters devices by protocol, hardware and
 * firmware, and validateConfiguration enables the start button. launchAnalysis clears earlier
 * results and starts a SpectrumAnalysisThread, which reports back through the
 * SpectrumAnalysisListener methods. Channel readings are buffered in channelReadings and handed to
 * a ReadingsFlushTask on a timer. Closing asks for confirmation while a session runs, then stops
 * the thread and the timer.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.ui.analysis.SpectrumChart;
import com.pelviza.xctung.ui.analysis.ChannelPanel;
import com.pelviza.xctung.ui.analysis.SamplesReadPanel;
import com.pelviza.xctung.ui.spectrum.Sample;
import com.pelviza.xctung.ui.spectrum.SampleCollection;
import com.pelviza.xctung.ui.spectrum.SampleSelectionListener;
import com.pelviza.xctung.ui.spectrum.SpectrumAnalysisListener;
import com.pelviza.xctung.ui.tools.devices.DeviceSelectionCallback;
import com.pelviza.xctung.ui.tools.devices.DeviceSelectionPanel;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.ui.views.spectrum.SpectrumAnalysisThread;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * The dialog that shows the Spectrum Analyzer tool.
 * 
 */
public class SpectrumAnalyzerToolDialog extends AbstractToolDialog
								implements SpectrumAnalysisListener, SampleSelectionListener, DeviceSelectionCallback {
	
	/**
	 * Firmware versions are hexadecimal strings, so these thresholds are parsed the same way:
	 * "4059" gives 16473 and "1000" gives 4096. isDeviceSupported compares them with the device's
	 * parsed firmware.
	 */
	private static final int XB_MIN_FIRMWARE = Integer.valueOf("4059", 16);
	private static final int XBEE3_MIN_FIRMWARE = Integer.valueOf("1000", 16);
	
	// Constants.
	public static final String TITLE_CHANNELS = "Channels";
	public static final String TITLE_PERCENTAGE = "Percentage";
	
	// Variables.
	SpectrumAnalysisThread analysis;
	
	private Composite panel;
	SashForm sashForm;
	ChannelPanel chart;
	SamplesReadPanel table;
	/**
	 * launchAnalysis reads these controls when a session starts and passes the spinner value, the
	 * loop toggle state and the parsed sample text to the analysis thread.
	 */
	Spinner samplingInterval;
	Button samplesToggle;
	Button loopToggle;
	Button startButton;
	private Button closeButton;
	Text samplesText;

	SpectrumChart channelList;
	boolean busy = false;
	boolean cancelled = false;
	
	/**
	 * Created once in the constructor and kept across sessions. The chart is bound to it, and
	 * launchAnalysis clears it and hands it to each new analysis thread.
	 */
	SampleCollection sampleModel;
	
	Timer sampleTimer = null;
	/**
	 * Replaced on every channel reading in channelRSSIRead, so at most one flush is pending at a
	 * time; close cancels it.
	 */
	private Timer refreshTimer = null;
	Timer flushTimer = null;
	TimerTask pollTask;
	private TimerTask flushTask;
	TimerTask idleTask;
	
	DeviceSelectionPanel devicePanel;
	
	/**
	 * Buffer of ChannelReading objects filled by channelRSSIRead. Additions synchronize on the
	 * list itself, and launchAnalysis empties it before each session.
	 */
	ArrayList channelReadings = new ArrayList<>();
	
	/**
	 * Class constructor. Instantiates a new {@code SpectrumAnalyzerToolDialog} with the given parent shell.
	 * 
	 * @param parentShell The parent shell of the dialog.
	 */
	public SpectrumAnalyzerToolDialog(Shell parentShell) {
		// The superclass receives the title and description. The model is built here, before
		// createDialogArea binds the chart to it.
		super(parentShell, 
				"Spectrum Analyzer",
				"This tool allows you to test and measure the spectrum of the selected radio band. " +
				"The analysis reports the noise level of each channel indicating its best, worst and " +
				"average measure. Before starting the spectrum analysis session you need to select " +
				"a local device.");
		
		// Initialize the spectrum model.
		sampleModel = new SampleCollection(TITLE_CHANNELS, "dBm");
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xctung.ui.tools.AbstractToolDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		
		// Retrieve the main dialog area.
		Composite dialogArea = (Composite)super.createDialogArea(parent);
		
		// INHERIT_DEFAULT lets child controls without a background of their own take this white.
		dialogArea.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		dialogArea.setBackgroundMode(SWT.INHERIT_DEFAULT);
		
		// Update the layout of the dialog area.
		GridLayout dialogLayout = (GridLayout)dialogArea.getLayout();
		// Removes the bottom and vertical margins of the inherited grid layout, then lays the area
		// out again.
		dialogLayout.marginBottom = 0;
		dialogLayout.marginHeight = 0;
		dialogArea.setLayout(dialogLayout);
		dialogArea.layout();
		
		// Set the header image.
		setHeaderImage(ImagesPalette.HEADER_TOOLS_SPECTRUM_ANALYZER.getImage());
		
		// Create the panel.
		panel = new Composite(dialogArea, SWT.NONE);
		// Two columns: the device selection panel on the left and the configuration box on the
		// right. The analysis label and the sash form below span both.
		GridLayout layout = new GridLayout(2, false);
		layout.marginTop = 0;
		panel.setLayout(layout);
		panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		panel.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		panel.setBackgroundMode(SWT.INHERIT_DEFAULT);
		
		// This dialog is passed as the callback, so device checks and validation results come back
		// to isDeviceSupported, validateConfiguration and setValidationError.
		devicePanel = new DeviceSelectionPanel(panel, this, SWT.NONE, false, true);
		
		Composite configComposite = new Composite(panel, SWT.NONE);
		configComposite.setLayout(new GridLayout(1, false));
		configComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		
		// Spectrum analyzer configuration.
		Label interrogationLabel = new Label(configComposite, SWT.NONE);
		interrogationLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		interrogationLabel.setText("Configuration");
		interrogationLabel.setFont(FontsPalette.FONT_10_BOLD.getFont());
		interrogationLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		
		Composite interrogationComposite = new Composite(configComposite, SWT.NONE);
		layout = new GridLayout(2, false);
		layout.marginWidth = 8;
		interrogationComposite.setLayout(layout);
		interrogationComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		interrogationComposite.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		
		addSpacer(interrogationComposite, 5);
		
		Label departureLabel = new Label(interrogationComposite, SWT.NONE);
		departureLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		departureLabel.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		departureLabel.setText("Sampling interval (ms): ");
		departureLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		samplingInterval = new Spinner(interrogationComposite, SWT.NONE);
		samplingInterval.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Allows 1000 to 60000 ms in 100 ms steps, starting at 1000. A text limit of 5 fits the
		// largest value, 60000.
		samplingInterval.setMaximum(60000);
		samplingInterval.setMinimum(1000);
		samplingInterval.setSelection(1000);
		samplingInterval.setIncrement(100);
		samplingInterval.setTextLimit(5);
		samplingInterval.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		samplingInterval.setFont(FontsPalette.FONT_STANDARD.getFont());
		samplingInterval.addModifyListener(new IntervalModifyListener(this));
		
		Composite loopComposite = new Composite(interrogationComposite, SWT.NONE);
		layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		loopComposite.setLayout(layout);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		data.horizontalIndent = 10;
		loopComposite.setLayoutData(data);
		loopComposite.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		loopComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		
		// Both radio buttons share loopComposite, so SWT keeps one of them selected; sample-count
		// mode is selected at start.
		samplesToggle = new Button(loopComposite, SWT.RADIO | SWT.RIGHT);
		data = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		samplesToggle.setLayoutData(data);
		samplesToggle.setText(" Number of samples: ");
		samplesToggle.setSelection(true);
		samplesToggle.setFont(FontsPalette.FONT_STANDARD.getFont());
		samplesToggle.addSelectionListener(new SamplesToggleListener(this));
		
		samplesText = new Text(loopComposite, SWT.BORDER);
		data = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		samplesText.setLayoutData(data);
		samplesText.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		// Defaults to 100 samples. The 4-character limit caps typed values at 9999.
		samplesText.setText("100");
		samplesText.setTextLimit(4);
		samplesText.setFont(FontsPalette.FONT_STANDARD.getFont());
		samplesText.addModifyListener(new SamplesTextModifyListener(this));
		
		loopToggle = new Button(loopComposite, SWT.RADIO);
		data = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		loopToggle.setLayoutData(data);
		loopToggle.setText("  Loop infinitely");
		loopToggle.setFont(FontsPalette.FONT_STANDARD.getFont());
		loopToggle.addSelectionListener(new LoopToggleListener(this));
		
		addSpacer(interrogationComposite, 5);
		
		// Match the height of the device selection area to the configuration panel.
		GridData gd = (GridData)devicePanel.getChildren()[1].getLayoutData();
		// Assumes the device panel has at least two children and that the second uses GridData;
		// otherwise the index or the cast fails here.
		gd.heightHint = interrogationComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
		
		// Spectrum analysis.
		Label analysisLabel = new Label(panel, SWT.NONE);
		analysisLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		analysisLabel.setText("Spectrum analysis");
		analysisLabel.setFont(FontsPalette.FONT_10_BOLD.getFont());
		analysisLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		
		// A vertical sash: the channel chart is on top and the scrollable detail area with the
		// channel panel and sample counter is below. The user can drag the divider between them.
		sashForm = new SashForm(panel, SWT.VERTICAL | SWT.SMOOTH);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		sashForm.setBackgroundMode(SWT.INHERIT_FORCE);
		sashForm.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		sashForm.setVisible(true);
		
		Composite leftCmp = new Composite(sashForm, SWT.NONE);
		leftCmp.setLayout(new GridLayout(1, false));
		leftCmp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		leftCmp.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		
		channelList = new SpectrumChart(leftCmp, SWT.NONE, null, false);
		channelList.setModel(sampleModel);
		channelList.setSelectionHandler(this);
		
		ScrolledComposite scrollComposite = new ScrolledComposite(sashForm, SWT.V_SCROLL | SWT.H_SCROLL);
		layout = new GridLayout(1, false);
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		layout.marginHeight = 0;
		scrollComposite.setLayout(layout);
		scrollComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		scrollComposite.setExpandHorizontal(true);
		scrollComposite.setExpandVertical(true);
		// Both listeners receive the scrolled composite and react to resizes, one of the composite
		// itself and one of the sash form.
		scrollComposite.addControlListener(new ScrollMinSizeListener(this, scrollComposite));
		sashForm.addControlListener(new ScrollResizeListener(this, scrollComposite));
		
		Composite rightCmp = new Composite(scrollComposite, SWT.NONE);
		layout = new GridLayout(2, false);
		layout.horizontalSpacing = 10;
		rightCmp.setLayout(layout);
		rightCmp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		rightCmp.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		
		chart = new ChannelPanel(rightCmp, SWT.NONE);
		table = new SamplesReadPanel(rightCmp, SWT.NONE);
		
		scrollComposite.setContent(rightCmp);
		// The minimum size is the content's preferred size, so scroll bars appear once the lower
		// pane is smaller than that.
		scrollComposite.setMinSize(rightCmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		
		// The scrolled area's preferred height, measured after its content is set, becomes the
		// height hint of both the channel panel and the table so the two match.
		int height = scrollComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
		chart.setHeightHint(height);
		table.setHeightHint(height);
		
		// Set dialog size.
		getShell().setMinimumSize(780, 750);	
		
		// Check current local devices in the combo.
		devicePanel.refreshLocalDevices();

		return parent;
	}
	
	/**
	 * Adds a spacer to the given container.
	 *
	 * @param parent The parent composite.
	 */
	private static void addSpacer(Composite parent, int size) {
		// The spacer spans every column of a GridLayout, so a parent with any other layout is left
		// unchanged.
		if (!(parent.getLayout() instanceof GridLayout))
			return;
		
		Label spacer = new Label(parent, SWT.NONE);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false, ((GridLayout)parent.getLayout()).numColumns, 1);
		data.heightHint = 5;
		spacer.setLayoutData(data);
		spacer.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		
		// Update the layout of the button bar.
		((GridLayout)parent.getLayout()).numColumns++;
		// The bar's column count is raised before each button so every added button gets its own
		// column in the bar's GridLayout.
		closeButton = new Button(parent, SWT.PUSH);
		GridData data = new GridData(SWT.FILL, SWT.FILL, false, false, 1,	1);
		closeButton.setLayoutData(data);
		closeButton.setAlignment(SWT.LEFT);
		closeButton.setImage(ImagesPalette.OBJ_16_ERROR.getImage());
		closeButton.setText("Close");
		closeButton.setEnabled(true);
		closeButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		closeButton.addSelectionListener(new SpectrumCloseButtonListener(this));
		
		// Update the layout of the button bar.
		((GridLayout)parent.getLayout()).numColumns++;
		startButton = new Button(parent, SWT.PUSH);
		data = new GridData(SWT.FILL, SWT.FILL, false, false, 1,	1);
		startButton.setLayoutData(data);
		startButton.setAlignment(SWT.LEFT);
		startButton.setImage(ImagesPalette.OBJ_16_PLAY.getImage());
		startButton.setText("Start spectrum analysis");
		startButton.setToolTipText("Start spectrum analysis");
		// Stays disabled until validateConfiguration enables it after a valid device selection.
		startButton.setEnabled(false);
		startButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		startButton.addSelectionListener(new StartButtonListener(this));
		
		// AnalysisThread is started once, as the button bar is built, with this dialog.
		new AnalysisThread(this).start();
	}
	
	
	/**
	 * Updates the user interface and stops the spectrum analysis.
	 */
	final void startAnalysis() {
		// syncExec runs ResetUiRunnable on the display thread and waits for it, so the widget
		// updates finish before setAnalysisRunning and stopAnalysis follow.
		// spectrumAnalysisFinished calls this when a session ends.
		XctungPlugin.getStandardDisplay().syncExec(
				new ResetUiRunnable(this));
		
		setAnalysisRunning(true);
		
		analysis.stopAnalysis();
	}
	
	
	/**
	 * Runs SetRunningRunnable synchronously on the display thread, so callers on other threads can
	 * use it. startAnalysis passes true and launchAnalysis passes false.
	 */
	final void setAnalysisRunning(boolean running) {
		XctungPlugin.getStandardDisplay().syncExec(
				new SetRunningRunnable(this, running));		
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xctung.ui.tools.AbstractToolDialog#getDialogMode()
	 */
	@Override
	protected int getDialogMode() {
		return 3;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xctung.ui.tools.AbstractToolDialog#getDialogWidth()
	 */
	@Override
	protected int getDialogWidth() {
		return 780;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xctung.ui.tools.AbstractToolDialog#getDialogHeight()
	 */
	@Override
	protected int getDialogHeight() {
		return 750;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#handleShellCloseEvent()
	 */
	protected void handleShellCloseEvent() {
		// Closing the window frame takes the same confirmation path as the cancel button.
		requestClose();
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		// Cancel is routed through requestClose for confirmation, and every other id gets the
		// JFace default handling.
		if (IDialogConstants.CANCEL_ID == buttonId) {
			requestClose();
		} else
			super.buttonPressed(buttonId);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#close()
	 */
	@Override
	public boolean close() {
		// Stops a running session and detaches this listener before super.close disposes the
		// widgets.
		if (analysis != null) {
			if (analysis.isRunning()) 
				analysis.stopAnalysis();
			
			analysis.removeListener(this);
		}
		
		// Cancelling refreshTimer drops any flush that is still pending.
		if (refreshTimer != null)
			refreshTimer.cancel();
		
		return super.close();
	}
		
	/**
	 * Performs basic checks and asks for confirmation from user to close the dialog.
	 */
	final void requestClose() {
		
		// Confirm if user really wants to close the dialog if there is an analysis running.
		if (analysis != null && analysis.isRunning()) {
			// The question is asked only when a thread exists and reports running. openQuestion
			// returns true for the affirmative answer; on a negative answer the method returns and
			// the dialog stays open.
			boolean cancel = MessageDialog.openQuestion(XctungPlugin.getStandardDisplay().getActiveShell(),
					"Spectrum analysis session active", 
					"There is an active spectrum analysis session.\n\n" +
					"Are you sure you want to close the dialog?");
			
			// If the user is sure, then continue.
			if (!cancel)
				return;
		}
		// Dialog.cancelPressed sets the CANCEL return code and calls close, which runs the cleanup
		// in the overridden close above.
		super.cancelPressed();
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xctung.ui.spectrum.SampleSelectionListener#sampleRead()
	 */
	@Override
	public void sampleRead() {
		// Reached through the selection handler registered on channelList; adds one to the count
		// shown by the table.
		table.incrementCount();
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xctung.ui.spectrum.SpectrumAnalysisListener#spectrumAnalysisError(java.lang.String)
	 */
	@Override
	public void spectrumAnalysisError(String msg) {
		XctungPlugin.openError("Spectrum analysis error", msg);
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.ui.spectrum.SpectrumAnalysisListener#spectrumAnalysisFinished()
	 */
	@Override
	public void spectrumAnalysisFinished() {
		
		// startAnalysis resets the UI and stops the thread. The listener is then removed so the
		// finished thread no longer notifies this dialog.
		startAnalysis();
		
		analysis.removeListener(this);
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.ui.spectrum.SpectrumAnalysisListener#channelRSSIRead(int, int)
	 */
	@Override
	public void channelRSSIRead(int channel, int rssi) {
		// The list is locked because readings arrive on the analysis side while the flush task, on
		// its timer thread, may also use the list.
		synchronized (channelReadings) {
			channelReadings.add(new ChannelReading(this, channel, rssi));
		}
		
		// The timer restarts on every reading: the old Timer and its pending flush are cancelled
		// and a fresh Timer schedules a new ReadingsFlushTask, so a burst of readings leads to one
		// flush.
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer.purge();
		}
		
		if (flushTask != null) 
			flushTask.cancel();			
		refreshTimer = new Timer();
		flushTask = new ReadingsFlushTask(this);
		// Flushes after 1 ms once the buffer holds at least the model's sample count, and
		// otherwise waits 200 ms for more. For example, with a count of 16, the 16th buffered
		// reading triggers an almost immediate flush, while each of the first 15 pushed the flush
		// back by 200 ms.
		if (channelReadings.size() >= sampleModel.getSampleCount()) {
			refreshTimer.schedule(flushTask, 1);
		} else {
			refreshTimer.schedule(flushTask, 200);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xctung.ui.tools.devices.DeviceSelectionCallback#isDeviceSupported(com.pelviza.xbee.XBeeDevice)
	 */
	@Override
	public boolean isDeviceSupported(XBeeDevice device) {
		// A null device is unsupported. Any protocol or hardware not matched below leaves res
		// false.
		if (device == null)
			return false;
		boolean res = false;
		
		switch (device.getXBeeProtocol()) {
		case ZIGBEE:
			// Zigbee firmware is parsed as hex. XBee 3 hardware needs at least 0x1000 and other
			// hardware at least 0x4059. For example, "4060" parses to 16480, which passes the
			// 16473 threshold. A firmware string that is not hex makes Integer.valueOf throw
			// NumberFormatException.
			int number = Integer.valueOf(device.getFirmwareVersion(), 16);
			if (device.getHardwareVersion().getValue() == HardwareVersionEnum.XBEE3_MICRO_SMT.getValue() 
					|| device.getHardwareVersion().getValue() == HardwareVersionEnum.XBEE3_TH.getValue()
					|| device.getHardwareVersion().getValue() == HardwareVersionEnum.XBEE3_RESERVED.getValue()) {
				if (number >= XBEE3_MIN_FIRMWARE)
					res = true;
			} else {
				if (number >= XB_MIN_FIRMWARE)
					res = true;
			}
			break;
		// 802.15.4 devices are accepted without further checks.
		case RAW_802_15_4:
			res = true;
			break;
		case DIGI_MESH:
			// DigiMesh accepts the listed hardware versions outright. XBP09_DXIX_XXX must pass a
			// firmware test and be in AT mode, and any other hardware is rejected.
			if (HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24_AXX_XX
				|| HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24_AXX_XX
				|| HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.XSC_GEN3
				|| HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24C_S2C_SMT
				|| HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24C
				|| HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24C_TH_DIP
				|| HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24C_TH_DIP
				|| HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.SRD_868_GEN3
				|| HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.XB8X
				|| HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_MICRO_SMT
				|| HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_TH
				|| HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_RESERVED) {
				res = true;
			} else 
				if (HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP09_DXIX_XXX) { 
					// && binds tighter than ||, so this reads as (starts with 8 and above 8220*4 =
					// 32880) or (starts with 1 and above 1052*4 = 4208), with the firmware read as
					// hex. For example, "8075" is 32885 and is accepted, while "1070" is exactly
					// 4208 and is rejected because the test is strictly greater.
					res = device.getFirmwareVersion().startsWith("8") && (Long.valueOf(device.getFirmwareVersion(), 16) > 8220 * 4) ||
							device.getFirmwareVersion().startsWith("1") && (Long.valueOf(device.getFirmwareVersion(), 16) > 1052 * 4);
					// The AT-mode requirement applies only to this hardware branch.
					res = res && device.getMode() == XBeeMode.AT;
				}
			break;
		// Both XTend protocols are accepted without checks.
		case XTEND:
		case XTEND_DM:
			res = true;
			break;
		case DIGI_POINT:
			// For DigiPoint, the two listed hardware versions need AT mode, XSC_GEN3 uses the same
			// firmware rule as above without a mode check, SRD_868_GEN3 is accepted, and any other
			// hardware is rejected.
			if (HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP09_DXIX_XXX ) { 
				res = (device.getMode() == XBeeMode.AT);
			} else if (HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP08_DXXX_XXX) {
				res = (device.getMode() == XBeeMode.AT);
			} else if (HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.XSC_GEN3) {
				res = device.getFirmwareVersion().startsWith("8") && (Long.valueOf(device.getFirmwareVersion(), 16) > 8220 * 4) ||
						device.getFirmwareVersion().startsWith("1") && (Long.valueOf(device.getFirmwareVersion(), 16) > 1052 * 4);
			} else if (HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.SRD_868_GEN3){
				res = true;
			}
			
			break;
		// SX and Thread devices are accepted without checks.
		case SX:
		case THREAD:
			res = true;
			break;
		default:
			break;
		}
		return res;
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.ui.tools.devices.DeviceSelectionCallback#validateConfiguration()
	 */
	@Override
	public void validateConfiguration() {
		// Relies on startButton, which is created in createButtonsForButtonBar.
		setError(null);
		startButton.setEnabled(true);
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.ui.tools.devices.DeviceSelectionCallback#setValidationError(java.lang.String)
	 */
	@Override
	public void setValidationError(String error) {
		setError(error);
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.ui.tools.devices.DeviceSelectionCallback#localDeviceSelected(com.pelviza.xbee.XBeeDevice)
	 */
	@Override
	public void localDeviceSelected(XBeeDevice device) {
		
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.ui.spectrum.SampleSelectionListener#channelSelected(com.pelviza.xctung.ui.analysis.spectrum.ChannelSample)
	 */
	@Override
	public void channelSelected(Sample sample) {
		// The chosen sample from the channel chart is shown in the detail panel.
		chart.setChannel(sample);
	}
	
	/**
	 * These factories build the poll and idle tasks, each bound to the given dialog.
	 */
	static TimerTask createPollTask(SpectrumAnalyzerToolDialog dialog) {
		return new SpectrumPollTask(dialog);
	}
	
	static TimerTask createIdleTask(SpectrumAnalyzerToolDialog dialog) {
		return new SpectrumIdleTask(dialog);
	}
	
	/**
	 * Clears the previous results and starts a new spectrum analysis session.
	 * 
	 * @param dialog The dialog that runs the analysis.
	 */
	static void launchAnalysis(SpectrumAnalyzerToolDialog dialog) {
		// StartUiRunnable runs synchronously on the display thread first, and then the running
		// state is set to false. All earlier results are cleared before the new thread is built,
		// so each session starts empty.
		XctungPlugin.getStandardDisplay().syncExec(new StartUiRunnable(dialog));
		dialog.setAnalysisRunning(false);
		
		dialog.sampleModel.clear();
		dialog.table.resetCount();
		dialog.chart.clearChannel();
		dialog.channelList.clearChannels();
		
		// Takes the device panel's local device, the spinner interval, the loop selection and the
		// trimmed sample text parsed as an int. Text that is not an integer, including empty text,
		// makes Integer.valueOf throw NumberFormatException before any thread is created.
		dialog.analysis = new SpectrumAnalysisThread(dialog.devicePanel.getLocalDevice(), dialog.sampleModel,
				dialog.samplingInterval.getSelection(), dialog.loopToggle.getSelection(),
				Integer.valueOf(dialog.samplesText.getText().trim()));
		// The listener is added before start so no callback from the new thread is missed. Channel
		// selection in the chart is turned off while the session runs.
		dialog.analysis.addListener(dialog);
		dialog.channelList.setSelectable(false);
		// Readings buffered during a previous session are discarded.
		dialog.channelReadings.clear();
		dialog.analysis.start();
	}

}
