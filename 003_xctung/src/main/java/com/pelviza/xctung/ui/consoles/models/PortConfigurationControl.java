package com.pelviza.xctung.ui.consoles.models;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.comparators.SerialPortsComparator;
import com.pelviza.xctung.providers.SerialPortsLabelProvider;
import com.pelviza.xctung.ui.preferences.AbstractPortPreferencesManager;
import com.pelviza.xctung.ui.preferences.AddModulePreferencesManager;
import com.pelviza.xctung.ui.preferences.SerialConsolePreferencesManager;
import com.pelviza.xctung.ui.util.AutoResizeTableLayout;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.xbee.models.port.BaudRate;
import com.pelviza.xctung.xbee.models.port.DataBits;
import com.pelviza.xctung.xbee.models.port.FlowControl;
import com.pelviza.xctung.xbee.models.port.Parity;
import com.pelviza.xctung.xbee.models.port.StopBits;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * Composite that lets the user choose a serial port (from the list of 
 * installed ports or by name) and configure its serial parameters.
 */
public class PortConfigurationControl extends Composite {

	// VARIABLES.
	private static final HashMap parityValues = new HashMap();
	static {
		// Map from numeric value to label, used to turn the chosen label back into the value for
		// XBeeSerialPortParameters. The other maps work the same way.
		parityValues.put(Parity.NONE.getValue(), Parity.NONE.getLabel());
		parityValues.put(Parity.ODD.getValue(), Parity.ODD.getLabel());
		parityValues.put(Parity.EVEN.getValue(), Parity.EVEN.getLabel());
		parityValues.put(Parity.MARK.getValue(), Parity.MARK.getLabel());
		parityValues.put(Parity.SPACE.getValue(), Parity.SPACE.getLabel());
	}

	private static final HashMap stopBitsValues = new HashMap();
	static {
		stopBitsValues.put(StopBits.SB_1.getBits(), StopBits.SB_1.getLabel());
		stopBitsValues.put(StopBits.SB_2.getBits(), StopBits.SB_2.getLabel());
	}

	private static final HashMap dataBitsValues = new HashMap();
	static {
		dataBitsValues.put(DataBits.DATA_7.getBits(), DataBits.DATA_7.getLabel());
		dataBitsValues.put(DataBits.DATA_8.getBits(), DataBits.DATA_8.getLabel());
	}
	private static final HashMap flowControlValues = new HashMap();
	static {
		flowControlValues.put(FlowControl.NONE.getValue(), FlowControl.NONE.getLabel());
		flowControlValues.put(FlowControl.HARDWARE.getValue(), FlowControl.HARDWARE.getLabel());
		flowControlValues.put(FlowControl.SOFTWARE.getValue(), FlowControl.SOFTWARE.getLabel());
	}
	public static final ArrayList BAUD_RATES = new ArrayList();
	static {
		BAUD_RATES.add(BaudRate.BD_1200.getLabel());
		BAUD_RATES.add(BaudRate.BD_2400.getLabel());
		BAUD_RATES.add(BaudRate.BD_4800.getLabel());
		BAUD_RATES.add(BaudRate.BD_9600.getLabel());
		BAUD_RATES.add(BaudRate.BD_19200.getLabel());
		BAUD_RATES.add(BaudRate.BD_38400.getLabel());
		BAUD_RATES.add(BaudRate.BD_57600.getLabel());
		BAUD_RATES.add(BaudRate.BD_115200.getLabel());
		BAUD_RATES.add(BaudRate.BD_230400.getLabel());
		BAUD_RATES.add(BaudRate.BD_460800.getLabel());
		BAUD_RATES.add(BaudRate.BD_921600.getLabel());
	}
	public static final String BAUD_RATE_DEFAULT = BaudRate.BD_9600.getLabel();
	public static final ArrayList DATA_BITS = new ArrayList();
	static {
		DATA_BITS.add(DataBits.DATA_7.getLabel());
		DATA_BITS.add(DataBits.DATA_8.getLabel());
	}
	public static final String DATA_BITS_DEFAULT = DataBits.DATA_8.getLabel();
	public static final ArrayList STOP_BITS = new ArrayList();
	static {
		STOP_BITS.add(StopBits.SB_1.getLabel());
		STOP_BITS.add(StopBits.SB_2.getLabel());
	}
	public static final String STOP_BITS_DEFAULT = StopBits.SB_1.getLabel();
	/**
	 * The order of this list is the order of the combo items. It is independent of the insertion
	 * order of parityValues.
	 */
	public static final ArrayList PARITY = new ArrayList();
	static {
		PARITY.add(Parity.NONE.getLabel());
		PARITY.add(Parity.EVEN.getLabel());
		PARITY.add(Parity.MARK.getLabel());
		PARITY.add(Parity.ODD.getLabel());
		PARITY.add(Parity.SPACE.getLabel());
	}
	public static final String PARITY_DEFAULT = Parity.NONE.getLabel();

	public static final ArrayList FLOW_CONTROL = new ArrayList();
	static {
		FLOW_CONTROL.add(FlowControl.NONE.getLabel());
		FLOW_CONTROL.add(FlowControl.HARDWARE.getLabel());
		FLOW_CONTROL.add(FlowControl.SOFTWARE.getLabel());
	}
	public static final String FLOW_CONTROL_DEFAULT = FlowControl.NONE.getLabel();

	String serialPort;				// Serial port name.
	String baudRate; 				// Serial port baud rate.
	String dataBits;				// Serial port data bits.
	String stopBits; 				// Serial port stop bits.
	String parity;					// Serial port parity.
	String flowControl;				// Serial port flow control.

	private boolean addModule = false;

	boolean programmable = false;   // Value that indicates if the radio module is programmable.

	boolean discoveryStarted = false;

	boolean addPortNameManually = false;

	// List
	ArrayList installedSerialPorts;  // List of serial ports installed in the system.

	// The manager that manages the preferences.
	private AbstractPortPreferencesManager preferencesManager;

	// UI components
	private Label baudRateLabel;
	private Label dataBitsLabel;
	private Label stopBitsLabel;
	private Label parityLabel;
	private Label flowControlLabel;

	TableViewer serialPortsViewer;         		// Viewer containing the list of serial ports with some info.

	Combo baudRateCombo;						// The baud rate combo.
	Combo dataBitsCombo; 						// The data bits combo.
	Combo parityCombo;							// The parity combo.
	Combo stopBitsCombo;						// The stop bits combo.
	Combo flowControlCombo;						// The flow control combo.

	Button programmableButton;

	private Button setDefaultsButton;          // Button for setting the default options.
	Button refreshPortsButton;				// Button for refreshing the list of serial ports.
	Button selectPortButton;				// Button for selecting the port to use.
	Button manualPortButton;				// Button for entering manually the port name.
	Text manualPortText;					// Text associated with the manually port button.

	ArrayList configurationListeners = new ArrayList();

	private Composite parentComposite;

	/**
	 * Creates the port configuration control. When <code>addModule</code> is 
	 * <code>true</code> the add module preferences are used and the 
	 * programmable option is shown.
	 */
	public PortConfigurationControl(Composite parent, final boolean addModule) {
		super(parent, SWT.NONE);

		parentComposite = parent;
		this.addModule = addModule;

		// addModule picks the manager class here. The casts to AddModulePreferencesManager later
		// rely on this choice.
		if (addModule)
			preferencesManager = new AddModulePreferencesManager(XctungPlugin.getDefault().getPreferenceStore());
		else
			preferencesManager = new SerialConsolePreferencesManager(XctungPlugin.getDefault().getPreferenceStore());

		// Create the composite.
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		this.setLayout(layout);
		this.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// Children inherit this control's background.
		this.setBackgroundMode(SWT.INHERIT_FORCE);

		// Composite 1: top-composite, contains the serial port settings 
		// (option, table with ports, serial port settings).
		Composite topComposite = new Composite(this, SWT.FILL);
		topComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Three equal columns. The two empty labels before the refresh button push it into the
		// third column.
		GridLayout topLayout = new GridLayout(3, true);
		topComposite.setLayout(topLayout);
		topComposite.addControlListener(new ControlListener() {

			@Override
			public void controlMoved(ControlEvent event) 
			{
			}

			public void controlResized(ControlEvent event) {
				// Discover the serial ports the first time the control is laid out.
				if (getInstalledSerialPorts() == null && !discoveryStarted) {
					discoveryStarted = true;
					discoverSerialPorts();
				}
			}
		});
		selectPortButton = new Button(topComposite, SWT.RADIO);
		selectPortButton.setText("Select the Serial/USB port:");
		GridData topGridData = new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1);
		selectPortButton.setLayoutData(topGridData);
		selectPortButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		selectPortButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				// Do nothing.
			}

			@Override
			public void widgetSelected(SelectionEvent event) {
				updatePortSource();
			}
		});
		serialPortsViewer = new TableViewer(topComposite, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.SINGLE);
		serialPortsViewer.getTable().setFont(parent.getFont());
		GridData serialPortsData = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		// The table is sized to show five rows.
		serialPortsData.heightHint = serialPortsViewer.getTable().getItemHeight() * 5;
		serialPortsData.horizontalIndent = 20;
		serialPortsViewer.getTable().setLayoutData(serialPortsData);
		serialPortsViewer.getTable().setBackground(serialPortsViewer.getTable().getBackground());
		serialPortsViewer.setContentProvider(ArrayContentProvider.getInstance());
		serialPortsViewer.setLabelProvider(new SerialPortsLabelProvider());
		serialPortsViewer.setComparator(new SerialPortsComparator());
		serialPortsViewer.getTable().setFont(FontsPalette.FONT_STANDARD.getFont());
		serialPortsViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Index -1 means no row is selected, so the port becomes null.
				if(serialPortsViewer.getTable().getSelectionIndex() != -1){
					serialPort = ((XBee.PortInfo)((IStructuredSelection)serialPortsViewer.getSelection()).getFirstElement()).getPortName();
				}else{
					serialPort = null;
				}
				validateConfiguration();

			}
		});
		serialPortsViewer.addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(DoubleClickEvent event) {
				// validateConfiguration first sends configurationModified. configurationFinished
				// follows only when the configuration is valid.
				if(validateConfiguration()){
					// Fire configuration finished.
					for(int i = 0; i < configurationListeners.size(); i++){
						PortConfigurationListener listener = (PortConfigurationListener)configurationListeners.get(i);
						listener.configurationFinished();
					}
				}

			}
		});

		serialPortsViewer.getTable().setHeaderVisible(false);

		// Create and associate the columns to the table viewer
		new TableColumn(serialPortsViewer.getTable(), SWT.CENTER);
		new TableColumn(serialPortsViewer.getTable(), SWT.LEFT);
		new TableColumn(serialPortsViewer.getTable(), SWT.LEFT);

		// Create the layout manager
		AutoResizeTableLayout layout1 = new AutoResizeTableLayout(serialPortsViewer.getTable());
		layout1.addColumnData(new ColumnWeightData(7, 15, false));
		// On Windows all three columns share the width. Elsewhere the second column takes almost
		// all of it and the third keeps a minimum of 1.
		if (XctungPlugin.isWindows()) {
			layout1.addColumnData(new ColumnWeightData(18, 50, false));
			layout1.addColumnData(new ColumnWeightData(75, 50, false));
		} else {
			layout1.addColumnData(new ColumnWeightData(92, 50, false));
			layout1.addColumnData(new ColumnWeightData(1, 1, false));
		}
		new Label(topComposite, SWT.NONE);
		new Label(topComposite, SWT.NONE);
		refreshPortsButton = new Button(topComposite, SWT.NONE);
		refreshPortsButton.setText("Refresh ports");
		GridData refreshPortsButtonData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		refreshPortsButton.setLayoutData(refreshPortsButtonData);
		refreshPortsButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		refreshPortsButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				// Do nothing.
			}

			public void widgetSelected(SelectionEvent event) {

				// Keep the name of the selected port before the table is cleared, so it can be
				// selected again if it is still installed.
				String currentSelectePort = null;
				if(serialPort != null){
					currentSelectePort = new String(serialPort);
				}

				serialPortsViewer.getTable().deselectAll();
				serialPortsViewer.getTable().clearAll();

				// An empty name means no port. If the old port is gone, the validation at the end
				// reports it.
				serialPort = "";

				// Relies on discovery having already produced a list. The list is cleared and then
				// replaced by a fresh one from getCOMPorts.
				if (installedSerialPorts != null) {
					installedSerialPorts.clear();
				}
				installedSerialPorts = XctungPlugin.getDefault().getCOMPorts();

				if (installedSerialPorts != null) {
					serialPortsViewer.setInput(installedSerialPorts);
					// Restore the previously selected port if it is still present.
					Iterator iterator = installedSerialPorts.iterator();
					while (iterator.hasNext()) {
						XBee.PortInfo pi = (XBee.PortInfo) iterator.next();
						if(pi.getPortName().equals(currentSelectePort)){
							// Setting the selection on the viewer fires selectionChanged, which
							// stores the port name and validates again.
							serialPortsViewer.setSelection(new StructuredSelection(pi));
							break;
						}
					}
				}

				// Validate configuration.
				validateConfiguration();
			}
		});
		manualPortButton = new Button(topComposite, SWT.RADIO);
		manualPortButton.setText("Provide a port name manually:");
		GridData manualPortButtonData = new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1);
		manualPortButton.setLayoutData(manualPortButtonData);
		manualPortButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		manualPortButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				// Do nothing.
			}

			@Override
			public void widgetSelected(SelectionEvent event) {
				updatePortSource();
			}
		});

		manualPortText = new Text(topComposite, SWT.BORDER);
		GridData manualPortTextData = new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1);
		manualPortTextData.horizontalIndent = 20;
		manualPortText.setLayoutData(manualPortTextData);
		manualPortText.setEnabled(false);
		manualPortText.setFont(FontsPalette.FONT_STANDARD.getFont());
		manualPortText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				serialPort = manualPortText.getText();
				validateConfiguration();
			}
		});

		// Composite 2: center-composite, contains the serial parameters.
		Composite centerComposite = new Composite(this, SWT.FILL);
		centerComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		GridLayout centerLayout = new GridLayout(2, false);
		centerComposite.setLayout(centerLayout);

		// BAUD RATE COMBO.
		baudRateLabel = new Label(centerComposite, SWT.NONE);
		baudRateLabel.setText("Baud Rate:");
		baudRateLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

		// If OS is windows, create de combo as editable.
		if (XctungPlugin.isWindows()) baudRateCombo = new Combo(centerComposite, SWT.NONE);
		else baudRateCombo = new Combo(centerComposite, SWT.READ_ONLY);
		GridData baudRateComboData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		baudRateCombo.setLayoutData(baudRateComboData);
		baudRateCombo.setItems((String[])BAUD_RATES.toArray(new String[BAUD_RATES.size()]));
		baudRateCombo.setFont(FontsPalette.FONT_STANDARD.getFont());
		baudRateCombo.addVerifyListener(new VerifyListener() {

			@Override
			public void verifyText(VerifyEvent event) {
				// Only digits and deletion keys pass. SWT reports character NULL for text set by
				// code, so setText with the default or a saved rate is not blocked. The combo is
				// only editable on Windows; elsewhere it is read-only and shows only the listed
				// rates.
				event.doit = event.character >= '0' && event.character <= '9'
						|| event.character == SWT.DEL
						|| event.character == SWT.BS
						|| event.character == SWT.NULL;
			}
		});
		baudRateCombo.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				if(e != null){
					baudRate = baudRateCombo.getText();
				}else{
					baudRate = null;
				}
				validateConfiguration();
			}
		});

		// DATA BITS COMBO
		dataBitsLabel = new Label(centerComposite, SWT.NONE);
		dataBitsLabel.setText("Data Bits:");
		dataBitsLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		dataBitsCombo = new Combo(centerComposite, SWT.READ_ONLY);
		GridData dataBitsComboData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		dataBitsCombo.setLayoutData(dataBitsComboData);
		dataBitsCombo.setItems((String[])DATA_BITS.toArray(new String[DATA_BITS.size()]));
		dataBitsCombo.setFont(FontsPalette.FONT_STANDARD.getFont());
		dataBitsCombo.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent event) {
				if(event != null){
					dataBits = dataBitsCombo.getText();
				}else{
					dataBits = null;
				}
			}
		});

		// PARITY COMBO
		parityLabel = new Label(centerComposite, SWT.NONE);
		parityLabel.setText("Parity:");
		parityLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		parityCombo = new Combo(centerComposite, SWT.READ_ONLY);
		GridData parityComboData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		parityCombo.setLayoutData(parityComboData);
		parityCombo.setItems((String[])PARITY.toArray(new String[PARITY.size()]));
		parityCombo.setFont(FontsPalette.FONT_STANDARD.getFont());
		parityCombo.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent event) {
				if(event != null){
					parity = parityCombo.getText();
				}else{
					parity = null;
				}
			}
		});

		// STOP BITS COMBO
		stopBitsLabel = new Label(centerComposite, SWT.NONE);
		stopBitsLabel.setText("Stop Bits:");
		stopBitsLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		stopBitsCombo = new Combo(centerComposite, SWT.READ_ONLY);
		GridData stopBitsComboData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		stopBitsCombo.setLayoutData(stopBitsComboData);
		stopBitsCombo.setItems((String[])STOP_BITS.toArray(new String[STOP_BITS.size()]));
		stopBitsCombo.setFont(FontsPalette.FONT_STANDARD.getFont());
		stopBitsCombo.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent event) {
				if(event != null){
					stopBits = stopBitsCombo.getText();
				}else{
					stopBits = null;
				}
			}
		});

		// FLOW CONTROL COMBO
		flowControlLabel = new Label(centerComposite, SWT.NONE);
		flowControlLabel.setText("Flow Control:");
		flowControlLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		flowControlCombo = new Combo(centerComposite, SWT.READ_ONLY);
		GridData flowControlComboData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		flowControlCombo.setLayoutData(flowControlComboData);
		flowControlCombo.setItems((String[])FLOW_CONTROL.toArray(new String[FLOW_CONTROL.size()]));
		flowControlCombo.setFont(FontsPalette.FONT_STANDARD.getFont());
		flowControlCombo.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent event){
				if(event != null){
					flowControl = flowControlCombo.getText();
				}else{
					flowControl = null;
				}
			}
		});

		// PROGRAMMABLE SETTING
		if (addModule) {
			new Label(centerComposite, SWT.NONE);
			programmableButton = new Button(centerComposite, SWT.CHECK);
			GridData programmableButtonData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			programmableButtonData.verticalIndent=5;
			programmableButton.setLayoutData(programmableButtonData);
			programmableButton.setText("The radio module is programmable.");
			programmableButton.setFont(FontsPalette.FONT_STANDARD.getFont());
			programmableButton.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					// Do nothing.
				}

				@Override
				public void widgetSelected(SelectionEvent e) {
					programmable = programmableButton.getSelection();
					validateConfiguration();
				}
			});
		}

		// Composite 3: bottom-composite, contains the serial default settings button.
		// Create the default button composite and its children.
		Composite bottomComposite = new Composite(this, SWT.FILL);
		bottomComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		GridLayout bottomLayout = new GridLayout(3, true);
		bottomComposite.setLayout(bottomLayout);
		new Label(bottomComposite, SWT.NONE);
		// This label and the one above fill the first two of the three columns, so the defaults
		// button sits in the third.
		new Label(bottomComposite, SWT.NONE); // Used to set the button at the right side.
		setDefaultsButton = new Button(bottomComposite, SWT.NONE);
		setDefaultsButton.setText("Set defaults");
		GridData serialRestoreButtonData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		setDefaultsButton.setLayoutData(serialRestoreButtonData);
		setDefaultsButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		setDefaultsButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				// Do nothing.
			}

			@Override
			public void widgetSelected(SelectionEvent event) {
				// Clean the saved value.
				serialPort = null;
				baudRate = null;
				dataBits = null;
				parity = null;
				stopBits = null;
				flowControl = null;
				addPortNameManually = false;

				// Deactivate the modify listeners of the baud rate combo temporarily.
				Listener[] listeners = baudRateCombo.getListeners(SWT.Modify);
				for (Listener listener : listeners) {
					baudRateCombo.removeListener(SWT.Modify, listener);
				}

				// GO THROUGH THE COMBOS AND RESET THEIR VALUE.
				selectPortButton.setSelection(true);
				manualPortButton.setSelection(false);
				serialPortsViewer.getTable().setEnabled(selectPortButton.getSelection());
				refreshPortsButton.setEnabled(selectPortButton.getSelection());
				manualPortText.setEnabled(manualPortButton.getSelection());
				serialPortsViewer.getTable().deselectAll();
				baudRateCombo.setText(BAUD_RATE_DEFAULT);
				dataBitsCombo.setText(DATA_BITS_DEFAULT);
				parityCombo.setText(PARITY_DEFAULT);
				stopBitsCombo.setText(STOP_BITS_DEFAULT);
				flowControlCombo.setText(FLOW_CONTROL_DEFAULT);

				// Save new config values.
				serialPort = null;
				// The fields are read back from the combos rather than from the default constants.
				// This way they hold exactly what a read-only combo accepted.
				baudRate = baudRateCombo.getText();
				dataBits = dataBitsCombo.getText();
				parity = parityCombo.getText();
				stopBits = stopBitsCombo.getText();
				flowControl = flowControlCombo.getText();

				// Re-add listeners.
				for (Listener listener : listeners) {
					baudRateCombo.addListener(SWT.Modify, listener);
				}

				// Validate configuration.
				validateConfiguration();
			}
		});
	}

	/**
	 * Adds the listener to the collection of listeners who will
	 * be notified when the configuration is modified, by sending
	 * it one of the messages defined in the <code>PortConfigurationListener</code>.
	 * 
	 * @param listener the listener which should be notified.
	 * 
	 * @see PortConfigurationListener
	 */
	public void addPortConfigurationListener(PortConfigurationListener listener) {
		// A listener that is already registered is not added again, so it is notified once per
		// event.
		if (!configurationListeners.contains(listener))
			configurationListeners.add(listener);
	}

	/**
	 * Removes the listener from the collection of listeners who will
	 * be notified when the configuration is modified.
	 * 
	 * @param listener the listener which should be removed.
	 */
	public void removePortConfigurationListener(PortConfigurationListener listener) {
		// Removing a listener that is not registered does nothing.
		if (configurationListeners.contains(listener))
			configurationListeners.remove(listener);
	}

	/**
	 * Updates the UI components of the port source selection area when one of 
	 * the options of port source is selected.
	 */
	final void updatePortSource() {
		// Update the UI components.
		serialPortsViewer.getTable().setEnabled(selectPortButton.getSelection());
		refreshPortsButton.setEnabled(selectPortButton.getSelection());
		manualPortText.setEnabled(manualPortButton.getSelection());
		addPortNameManually = manualPortButton.getSelection();

		// Update the serial port name.
		if (addPortNameManually) {
			serialPort = manualPortText.getText();
		} else {
			if(serialPortsViewer.getTable().getSelection().length > 0){
				serialPort = ((XBee.PortInfo)((IStructuredSelection)serialPortsViewer.getSelection()).getFirstElement()).getPortName();
			}else{
				serialPort = "";
			}
		}

		// Validate configuration.
		validateConfiguration();
	}

	/**
	 * Validates the configuration validity based on the information provided.
	 * 
	 * @return <code>true</code> if the configuration is valid, <code>false</code> otherwise.
	 */
	final boolean validateConfiguration() {
		String errorMessage = null;

		//check serial/usb port installed.
		if(selectPortButton.getSelection()){
			if (serialPort == null || serialPort.length() == 0){
				for (Object object : configurationListeners) {
					PortConfigurationListener listener = (PortConfigurationListener)object;
					listener.configurationModified("You must select one Serial/USB port.");
				}
				return false;
			}

		}else{
			if (serialPort == null || serialPort.length() == 0){
				for (Object object : configurationListeners) {
					PortConfigurationListener listener = (PortConfigurationListener)object;
					listener.configurationModified("You must specify the serial port.");
				}
				return false;
			}
		}

		// Baud Rate
		if (baudRate == null || baudRate.length() == 0){
			for (Object object : configurationListeners) {
				PortConfigurationListener listener = (PortConfigurationListener)object;
				listener.configurationModified("You must configure the Baud Rate setting.");
			}
			return false;
		}else{
			int baudRdInt = 0;
			try{
				// Numbers too large for an int, such as "9999999999", throw here and are reported
				// as not valid. "0" parses but is rejected below.
				baudRdInt = Integer.parseInt(baudRate);
			}catch(NumberFormatException nfex){
				for (Object object : configurationListeners) {
					PortConfigurationListener listener = (PortConfigurationListener)object;
					listener.configurationModified("The specified Baud Rate is not valid.");
				}
				return false;
			}
			if(baudRdInt <= 0){
				for (Object object : configurationListeners) {
					PortConfigurationListener listener = (PortConfigurationListener)object;
					listener.configurationModified("The specified Baud Rate is not valid.");
				}
				return false;
			}
		}

		// Data Bits
		if (dataBits == null || dataBits.length() == 0) {
			errorMessage = "You must configure the Data Bits setting.";
		}

		// Parity.
		else if (parity == null || parity.length() == 0) {
			errorMessage = "You must configure the Parity setting.";
		}

		// Stop Bits.
		else if (stopBits == null || stopBits.length() == 0) {
			errorMessage = "You must configure the Stop Bits setting.";
		}

		// Flow Control.
		else if (flowControl == null || flowControl.length() == 0) {
			errorMessage = "You must configure the Flow Control setting.";
		}

		// Notify listeners about the detected error.
		for (Object object : configurationListeners) {
			PortConfigurationListener listener = (PortConfigurationListener) object;
			listener.configurationModified(errorMessage);
		}

		// valid config
		return (errorMessage == null) ? true : false;

	}

	/**
	 * Returns the serial port the user selected.
	 * 
	 * @return serial port the user selected.
	 */
	public String getSerialPort() {
		return serialPort;
	}

	/**
	 * Returns the selected baud rate.
	 * 
	 * @return the selected baud rate.
	 */
	public String getBaudRate() {
		return baudRate;
	}

	/**
	 * Returns the selected data bits.
	 * 
	 * @return the selected data bits.
	 */
	public String getDataBits() {
		return dataBits;
	}

	/**
	 * Returns the selected parity.
	 * 
	 * @return the selected parity.
	 */
	public String getParity() {
		return parity;
	}

	/**
	 * Returns the selected stop bits.
	 * 
	 * @return the selected stop bits.
	 */
	public String getStopBits() {
		return stopBits;
	}

	/**
	 * Returns the selected flow control.
	 * 
	 * @return the selected flow control.
	 */
	public String getFlowControl() {
		return flowControl;
	}

	/**
	 * Returns the value that indicates if the model of the selected radio is programmable.
	 * 
	 * @return the value that indicates if the model of the selected radio is programmable.
	 * 
	 */
	public boolean isProgrammable() {
		return programmable;
	}

	/**
	 * Returns the serial ports installed.
	 * 
	 * @return serial ports installed.
	 */
	public ArrayList getInstalledSerialPorts() {
		return installedSerialPorts;
	}

	/**
	 * Discover serial/USB ports that are installed in the system.
	 */
	public void discoverSerialPorts() {
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(XctungPlugin.getStandardDisplay()
				.getActiveShell());

		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor)
			{
				monitor.beginTask("Getting the list of installed COM ports...", IProgressMonitor.UNKNOWN);

				installedSerialPorts = XctungPlugin.getDefault().getCOMPorts();
			}
		};

		try {
			// fork is true, so getCOMPorts runs off the UI thread and the runnable only assigns
			// the field. cancelable is false. run returns only after the runnable ends, so the
			// widget updates below see the new list.
			dialog.run(true, false, runnable);

			// Order matters. The viewer needs its input before updateControls searches the table
			// rows for the saved port. updatePortSource then reads the port from that selection or
			// from the manual text, and validates.
			serialPortsViewer.setInput(installedSerialPorts);
			initSavedValues();

			updateControls();

			// Update serial port source options.
			updatePortSource();

			// Validate configuration.
			validateConfiguration();
		} catch (InvocationTargetException e1) {
			// If discovery fails, the error is only printed. The viewer gets no input and the
			// saved values are not applied.
			e1.printStackTrace();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}

	/** 
	 * Applies the saved values.
	 */
	public void initSavedValues() 
	{
		serialPort     =  preferencesManager.getPortName();
		addPortNameManually = preferencesManager.getAddPortNameManually();
		baudRate = preferencesManager.getBaudRate();
		dataBits = preferencesManager.getDataBits();
		parity = preferencesManager.getParity();
		stopBits = preferencesManager.getStopBits();
		flowControl = preferencesManager.getFlowControl();

		// programmable is only stored by the add module manager. programmableButton also only
		// exists in that mode.
		if(addModule){
			programmable = ((AddModulePreferencesManager)preferencesManager).getIsProgrammable();
		}

	}

	/**
	 * Applies the saved values to the controls.
	 */
	private void updateControls()
	{
		selectPortButton.setSelection(!addPortNameManually);
		manualPortButton.setSelection(addPortNameManually);
		if(!addPortNameManually){
			boolean found = false;
			for (int i = 0; i < serialPortsViewer.getTable().getItemCount(); i++) {
				XBee.PortInfo pi = (XBee.PortInfo)serialPortsViewer.getTable().getItem(i).getData();
				if (pi.getPortName().equals(serialPort)) {
					serialPortsViewer.getTable().select(i);
					found = true;
					break;
				}
			}
			// A saved port that is not in the current list is cleared. Validation then reports
			// that a port must be selected instead of using a port that is absent.
			if (!found)  serialPort = "";
		}else{
			// This setText fires the manual text modify listener, which copies the text into
			// serialPort and validates. SWT text setters reject null, so the saved values must be
			// non-null.
			manualPortText.setText(serialPort);

		}

		// A read-only combo only shows a text that is one of its items. The field keeps the saved
		// string either way.
		baudRateCombo.setText(baudRate);

		dataBitsCombo.setText(dataBits);

		parityCombo.setText(parity);

		stopBitsCombo.setText(stopBits);

		flowControlCombo.setText(flowControl);

		if(addModule){
			programmableButton.setSelection(programmable);
		}

	}

	/**
	 * Saves the selected values using the preferences store.
	 */
	public void saveValues()
	{
		// The current field values are written as they are. Nothing is validated here.
		preferencesManager.setAddPortNameManually(addPortNameManually);
		preferencesManager.setPortName(serialPort);
		preferencesManager.setBaudRate(baudRate);
		preferencesManager.setDataBits(dataBits);
		preferencesManager.setParity(parity);
		preferencesManager.setStopBits(stopBits);
		preferencesManager.setFlowControl(flowControl);

		if(addModule){
			((AddModulePreferencesManager)preferencesManager).setIsProgrammable(programmable);
		}
	}

	/**
	 * Returns the porta ptarameters for a local serial XBee connection.
	 * 
	 * @return the porta ptarameters for a local serial XBee connection. 
	 */
	public XBeeSerialPortParameters getXBeeSerialPortParameters(){

		// Requires baudRate to be a decimal integer, which validateConfiguration checks before a
		// connection is built. Otherwise parseInt throws NumberFormatException. For example,
		// "115200" gives 115200.
		int baurRateConnection = Integer.parseInt(baudRate);

		int dataBitsConnection = 0;
		// Reverse lookup from the combo label to the numeric key stored in dataBitsValues. The
		// label must match exactly. If nothing matches, the value stays 0. The three loops below
		// follow the same rule for their own maps.
		Iterator iterator = dataBitsValues.keySet().iterator();  
		while (iterator.hasNext()) {  
			int presentDatabits = (Integer)iterator.next();  
			if(((String)dataBitsValues.get(presentDatabits)).equals(dataBits)){
				dataBitsConnection = presentDatabits;
				break;
			}
		}

		int parityConnection = 0;
		iterator = parityValues.keySet().iterator();  
		while (iterator.hasNext()) {  
			int presentParity = (Integer)iterator.next();  
			if(((String)parityValues.get(presentParity)).equals(parity)){
				parityConnection = presentParity;
				break;
			}
		}

		int stopBitsConnection = 0;
		iterator = stopBitsValues.keySet().iterator();  
		while (iterator.hasNext()) {  
			int presentStopBits = (Integer)iterator.next();  
			if(((String)stopBitsValues.get(presentStopBits)).equals(stopBits)){
				stopBitsConnection = presentStopBits;
				break;
			}
		}

		int flowControlConnection = 0;
		iterator = flowControlValues.keySet().iterator();  
		while (iterator.hasNext()) {  
			int presentFlowControl = (Integer)iterator.next();  
			if(((String)flowControlValues.get(presentFlowControl)).equals(flowControl)){
				flowControlConnection = presentFlowControl;
				break;
			}
		}

		return new XBeeSerialPortParameters(baurRateConnection, dataBitsConnection, 
				stopBitsConnection, parityConnection, 
				flowControlConnection );
	}

}
