package com.pelviza.xctung.network.ui.preferences;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.network.NetworkAddon;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.uicomponents.providers.IControlHoverContentProvider;
import com.pelviza.xctung.uicomponents.widgets.TextHover;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This {@code PreferencePage} class is used to set up the XCTU Network preferences.
 * 
 */
public class NetworkPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/**
	 * The ID of the network preference page.
	 */
	public static final String ID = "com.pelviza.xctung.network.NetworkPreferencePage"; //$NON-NLS-1$
	
	// Constants.
	private static final int MAXIMUM_SCAN = 10000;
	private static final int MINIMUM_SCAN = 0;
	private static final int MAXIMUM_TIME_BT_SCANS = 300;
	private static final int MINIMUM_TIME_BT_SCANS = 0;
	private static final int MAXIMUM_DISCOVERY_TIMEOUT = 2400;
	private static final int MINIMUM_DISCOVERY_TIMEOUT = 5;
	private static final int MAXIMUM_DISCOVERY_TIMEOUT_ZIGBEE = 1800;
	private static final int MINIMUM_DISCOVERY_TIMEOUT_ZIGBEE = 5;
	private static final int MAXIMUM_TIME_BT_NODES = 300;
	private static final int MINIMUM_TIME_BT_NODES = 0;
	
	private static final String CLEAR_TEXT = "Always clear the Network view before starting"; //$NON-NLS-1$
	private static final String REMOVE_NODES_TEXT = "Remove nodes if they were not discovered in the last performed scan"; //$NON-NLS-1$
	private static final String INITIALIZE_REMOTES_TEXT = "Read remote nodes basic information after the network scan"; //$NON-NLS-1$
	private static final String SECONDS_TEXT = "seconds"; //$NON-NLS-1$
	private static final String STOP_AT_SCAN_TEXT = "Stop after scan:"; //$NON-NLS-1$
	private static final String TIME_BETWEEN_SCANS_TEXT = "Time between scans:"; //$NON-NLS-1$
	private static final String DISCOVERY_TIMEOUT_TEXT = "Neighbor discovery timeout:"; //$NON-NLS-1$
	private static final String TIME_BETWEEN_NODES_TEXT = "Time between requests:"; //$NON-NLS-1$
	private static final String DISCOVERY_MODE_TEXT = "Neighbor discovery mode"; //$NON-NLS-1$
	private static final String DISCOVERY_MODE_SHORT_TEXT = "Discovery mode:"; //$NON-NLS-1$
	private static final String RAW_802_15_4_GROUP_TEXT = "802.15.4 network"; //$NON-NLS-1$
	/**
	 * Package-visible group titles, unlike the other private texts.
	 */
	static final String DIGIMESH_GROUP_TEXT = "DigiMesh/SX network"; //$NON-NLS-1$
	static final String ZIGBEE_GROUP_TEXT = "Zigbee network"; //$NON-NLS-1$
	private static final String FLOOD_MODE_NAME = "Flood"; //$NON-NLS-1$
	private static final String CASCADE_MODE_NAME = "Cascade"; //$NON-NLS-1$
	private static final String INFO_TOOLTIP = "Show description"; //$NON-NLS-1$
	/**
	 * Built from INFO_TOOLTIP so the hint names the info button by its own tooltip text.
	 */
	private static final String GENERAL_TOOLTIP = "Hover the '" + INFO_TOOLTIP + "' button to know more"; //$NON-NLS-1$ //$NON-NLS-2$
	
	/**
	 * 0 is inside the spinner range and means no automatic stop.
	 */
	private static final String STOP_AT_SCAN_TOOLTIP = "<p><b>Number of scans to perform before automatically stopping</b> the discovery process.</p><br/>" + //$NON-NLS-1$
				"<p><b>0</b> means the process <b>will not</b> be automatically stopped.</p>"; //$NON-NLS-1$
	private static final String TIME_BETWEEN_SCANS_TOOLTIP = "<p><b>Time to wait before starting a new network scan</b>." + //$NON-NLS-1$
				"</p><br/><p>It must be between <b>{0}</b> and <b>{1}</b> seconds ({2} minutes) inclusive.</p>"; //$NON-NLS-1$
	private static final String DISCOVERY_TIMEOUT_TOOLTIP = "<p><b>Maximum duration in seconds</b> of the discovery process used <b>to find neighbors of a radio module</b> in the Network working mode.</p><br/>" + //$NON-NLS-1$
				"<p>It must be between <b>{0}</b> and <b>{1}</b> seconds ({2} minutes) inclusive.</p><br/>" + //$NON-NLS-1$
				"<p>This timeout is highly dependent on the nature of the network:</p>" + //$NON-NLS-1$
				"<ul><li>It should be <b>greater than the highest NT</b> (Node Discovery Timeout) of your network</li>" + //$NON-NLS-1$
				"<li>and include <b>enough time to let the message propagate</b> depending on the sleep cycle of your devices.</li></ul>"; //$NON-NLS-1$
	private static final String DISCOVERY_TIMEOUT_ZIGBEE_TOOLTIP = "<p><b>Maximum duration in seconds</b> of the discovery process used <b>to find neighbors of a radio module</b> " + //$NON-NLS-1$
				"in the Network working mode.</p><br/>" + //$NON-NLS-1$
				"<p>It must be between <b>{0}</b> and <b>{1}</b> seconds ({2} minutes) inclusive.</p><br/>" + //$NON-NLS-1$
				"<p>This timeout is highly dependent on the nature of the network, " + //$NON-NLS-1$
				"it should include <b>enough time to let the message propagate</b>.</p>"; //$NON-NLS-1$
	private static final String TIME_BETWEEN_NODES_TOOLTIP = "<p><b>Time to wait between node neighbors requests</b>.</p><br/>" + //$NON-NLS-1$
				"<p>It must be between <b>{0}</b> and <b>{1}</b> seconds ({2} minutes) inclusive.</p><br/>" + //$NON-NLS-1$
				"<p>You can use this setting not to saturate your network:</p>" + //$NON-NLS-1$
				"<ul><li>For <b>Cascade</b> will be the number of seconds to wait after completion of the neighbor discovery process of the previous node.</li>" + //$NON-NLS-1$
				"<li>For <b>Flood</b> will be the minimum time to wait between each radio module's neighbor requests.</li></ul>"; //$NON-NLS-1$
	/**
	 * Placeholders: {0} and {1} are the two mode names, {2} is the selected mode's name, and {3}
	 * is its HTML description.
	 */
	private static final String MODE_DESCRIPTION = "<p>Select the neighbor discovery mode, that is, the way the network discovery process will be performed: <b>{0}</b> or <b>{1}</b>." + //$NON-NLS-1$
				"</p><br/><p><b>{2}</b> discovery mode.</p><br/>{3}"; //$NON-NLS-1$
	private static final String FLOOD_MODE_DESCRIPTION = "<p>The neighbor discovery process will be performed for every node at the moment they were found, " + //$NON-NLS-1$
				"that is, several discovery processes might be running at the same time.</p>" + //$NON-NLS-1$
				"<p>This might be a faster method, but <b>it generates a lot of traffic and might saturate the network</b>.</p>" + //$NON-NLS-1$
				"<p>For large networks 'Cascade' is the recommended option.</p>"; //$NON-NLS-1$
	private static final String CASCADE_MODE_DESCRIPTION = "<p>The neighbor discovery process will be performed for every node once the previous discovery process finishes, " + //$NON-NLS-1$
				"that is, just one discovery process will be running at the same time.</p>" + //$NON-NLS-1$
				"<p>This discovery method is <b>recommended for large networks</b>, it might be a slower method, but it generates less traffic than 'Flood'.</p>"; //$NON-NLS-1$
	/**
	 * The last argument is the maximum shown in minutes, written out by hand: 300 / 60 = 5. It has
	 * to be changed whenever MAXIMUM_TIME_BT_SCANS changes.
	 */
	private static final String TIME_BETWEEN_SCANS_FULL_TOOLTIP = NLS.bind(TIME_BETWEEN_SCANS_TOOLTIP, new Object[] {MINIMUM_TIME_BT_SCANS, MAXIMUM_TIME_BT_SCANS, 5});
	/**
	 * The hand-written minutes value is 2400 / 60 = 40. It must follow MAXIMUM_DISCOVERY_TIMEOUT.
	 */
	private static final String DISCOVERY_TIMEOUT_FULL_TOOLTIP = NLS.bind(DISCOVERY_TIMEOUT_TOOLTIP, new Object[] {MINIMUM_DISCOVERY_TIMEOUT, MAXIMUM_DISCOVERY_TIMEOUT, 40});
	/**
	 * The hand-written minutes value is 1800 / 60 = 30. It must follow
	 * MAXIMUM_DISCOVERY_TIMEOUT_ZIGBEE.
	 */
	private static final String DISCOVERY_TIMEOUT_ZIGBEE_FULL_TOOLTIP = NLS.bind(DISCOVERY_TIMEOUT_ZIGBEE_TOOLTIP, new Object[] {MINIMUM_DISCOVERY_TIMEOUT_ZIGBEE, MAXIMUM_DISCOVERY_TIMEOUT_ZIGBEE, 30});
	/**
	 * The hand-written minutes value is 300 / 60 = 5. It must follow MAXIMUM_TIME_BT_NODES.
	 */
	private static final String TIME_BETWEEN_NODES_FULL_TOOLTIP = NLS.bind(TIME_BETWEEN_NODES_TOOLTIP, new Object[] {MINIMUM_TIME_BT_NODES, MAXIMUM_TIME_BT_NODES, 5});
	
	private static final String ERROR_UNSPECIFIED_VALUE = "{0} must be specified."; //$NON-NLS-1$
	/**
	 * Drops the trailing colon of the field label, so the message reads "Stop after scan must be
	 * between {0} and {1} inclusive."
	 */
	private static final String ERROR_STOP_AT_SCAN = STOP_AT_SCAN_TEXT.substring(0, STOP_AT_SCAN_TEXT.length() - 1) + " must be between {0} and {1} inclusive."; //$NON-NLS-1$
	/**
	 * Same colon trimming as above, giving "Time between scans must be greater than {0} and less
	 * than {1} inclusive."
	 */
	private static final String ERROR_TIME_BETWEEN_SCANS = TIME_BETWEEN_SCANS_TEXT.substring(0, TIME_BETWEEN_SCANS_TEXT.length() - 1) + " must be greater than {0} and less than {1} inclusive."; //$NON-NLS-1$
	private static final String ERROR_DISCOVERY_TIMEOUT = "Timeout must be between {0} and {1} inclusive."; //$NON-NLS-1$
	private static final String ERROR_TIME_BETWEEN_NODES = "Timeout must be between {0} and {1} inclusive."; //$NON-NLS-1$
	
	// Variables.
	private Button clearButton;
	private Button removeNodesButton;
	private Button initializeRemotesButton;
	private Spinner scanSpinner;
	private Spinner timeScansSpinner;
	private Spinner rawTimeoutSpinner;
	private Spinner digiMeshTimeoutSpinner;
	private Spinner digiMeshTimeNodesSpinner;
	private Combo digiMeshModeCombo;
	private Spinner zigbeeTimeoutSpinner;
	private Spinner zigbeeTimeNodesSpinner;
	private Combo zigbeeModeCombo;
	
	private IInformationControl fIC;
	
	/**
	 * Create the {@code KeyAdapter} that will be used for all the **Spinner** instances in the 
	 * {@code NetworkPreferencePage}.
	 */
	KeyAdapter spinnerKeyAdapter = new KeyAdapter() {
		/*
		 * (non-Javadoc)
		 * @see org.eclipse.swt.events.KeyAdapter#keyPressed(org.eclipse.swt.events.KeyEvent)
		 */
		@Override
		public void keyPressed(KeyEvent event){
			// Block every key except DEL, BACKSPACE, HOME, END, left/right arrows and digits.
			event.doit = event.keyCode == SWT.DEL || event.keyCode == SWT.BS ||
					event.keyCode == SWT.HOME || event.keyCode == SWT.END || 
					event.keyCode == SWT.ARROW_RIGHT || event.keyCode == SWT.ARROW_LEFT || 
					"0123456789".indexOf(event.character) != -1; //$NON-NLS-1$
		}
	};
	
	/**
	 * {@code NetworkPreferencePage} mode enumeration.
	 * 
	 */
	enum DiscoveryMode {
		
		/**
		 * The name is both the combo item text and the key under which the constant is stored in
		 * the combo. The description fills the last placeholder of MODE_DESCRIPTION.
		 */
		FLOOD(0, FLOOD_MODE_NAME, FLOOD_MODE_DESCRIPTION),
		CASCADE(1, CASCADE_MODE_NAME, CASCADE_MODE_DESCRIPTION);
		
		private int id;
		private String name;
		private String description;
		
		/**
		 * Creates a new discovery mode.
		 * 
		 * @param id The mode identifier.
		 * @param name The mode's name.
		 * @param description The mode's description.
		 */
		private DiscoveryMode(int id, String name, String description){
			this.id = id;
			this.name = name;
			this.description = description;
		}
		
		/**
		 * Returns the mode's name.
		 * 
		 * @return The mode's name.
		 */
		String getName(){
			return name;
		}
		
		/**
		 * Returns the mode's description
		 * 
		 * @return The mode's description.
		 */
		String getDescription(){
			return description;
		}
		
		/**
		 * Returns the mode identifier.
		 * 
		 * @return The mode identifier.
		 */
		int getId() {
			return id;
		}
	}
	
	/**
	 * Creates a new {@code NetworkPreferencePage} instance.
	 */
	public NetworkPreferencePage() {
	}

	/**
	 * Creates a new {@code NetworkPreferencePage} instance.
	 * 
	 * @param title The title of the preference page.
	 * 
	 * @see PreferencePage#PreferencePage(String)
	 */
	public NetworkPreferencePage(String title) {
		super(title);
	}
	
	/**
	 * Creates a new {@code NetworkPreferencePage} instance.
	 * 
	 * @param title The title of the preference page.
	 * @param image The image to display.
	 * 
	 * @see PreferencePage#PreferencePage(String, ImageDescriptor)
	 */
	public NetworkPreferencePage(String title, ImageDescriptor image) {
		super(title, image);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	@Override
	public void init(IWorkbench workbench) {
		// Nothing to do.
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(
	 * org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createContents(Composite parent) {
		// Must run before any addInfoLabel call, because each info label registers its hover on
		// fIC. Called later, fIC would still be null when the labels are created.
		createTextHover();
		final Composite panel = new Composite(parent, SWT.NONE);
		// Every row in this panel and in each group is built to fill exactly these four columns.
		GridLayout gl_panel = new GridLayout(4, false);
		gl_panel.marginHeight = 0;
		gl_panel.marginWidth = 0;
		panel.setLayout(gl_panel);
		
		createClearField(panel);
		createRemoveNodesField(panel);
		createInitializeRemotesField(panel);		
		createStopAfterScanField(panel);
		createTimeBetweenScansField(panel);
		// This empty label spans all four columns and acts as vertical spacing between sections.
		new Label(panel, SWT.LEFT)
				.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		create802Fields(panel);
		new Label(panel, SWT.LEFT)
				.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		createDigiMeshFields(panel);
		new Label(panel, SWT.LEFT)
				.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		createZigbeeFields(panel);
		
		// Runs only after every widget exists, since it fills them and then validates the whole
		// page.
		initialize();
		
		Dialog.applyDialogFont(panel);
		return panel;
	}
	
	/**
	 * Creates the **Clear** field.
	 * 
	 * @param panel The parent composite.
	 */
	private void createClearField(final Composite panel) {
		clearButton = new Button(panel, SWT.CHECK);
		clearButton.setText(CLEAR_TEXT);
		clearButton.setToolTipText(CLEAR_TEXT);
		clearButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		clearButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		clearButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Checkbox changes cannot make the page invalid by themselves. They still
				// revalidate so the page state and message stay current.
				setValid(validatePage());
			}
		});
	}
	
	/**
	 * Creates the **Remove not discovered nodes** field.
	 * 
	 * @param panel The parent composite.
	 */
	private void createRemoveNodesField(final Composite panel) {
		removeNodesButton = new Button(panel, SWT.CHECK);
		removeNodesButton.setText(REMOVE_NODES_TEXT);
		removeNodesButton.setToolTipText(REMOVE_NODES_TEXT);
		removeNodesButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		removeNodesButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		removeNodesButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setValid(validatePage());
			}
		});
	}
	
	/**
	 * Creates the **Initialize remotes** field.
	 * 
	 * @param panel The parent composite.
	 */
	private void createInitializeRemotesField(final Composite panel) {
		initializeRemotesButton = new Button(panel, SWT.CHECK);
		initializeRemotesButton.setText(INITIALIZE_REMOTES_TEXT);
		initializeRemotesButton.setToolTipText(INITIALIZE_REMOTES_TEXT);
		initializeRemotesButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		initializeRemotesButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		initializeRemotesButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setValid(validatePage());
			}
		});
	}	
	
	/**
	 * Creates the **Stop after Scan** field.
	 * 
	 * @param panel The parent composite.
	 */
	private void createStopAfterScanField(Composite panel){
		addInfoLabel(panel, STOP_AT_SCAN_TOOLTIP);
		scanSpinner = createTimeSpinner(panel, STOP_AT_SCAN_TEXT, GENERAL_TOOLTIP,
				null, MINIMUM_SCAN, MAXIMUM_SCAN, 5);
		scanSpinner.setFont(FontsPalette.FONT_STANDARD.getFont());
	}
	
	/**
	 * Creates the **Time between Scans** field.
	 * 
	 * @param panel The parent composite.
	 */
	private void createTimeBetweenScansField(Composite panel){
		addInfoLabel(panel, TIME_BETWEEN_SCANS_FULL_TOOLTIP);
		timeScansSpinner = createTimeSpinner(panel, TIME_BETWEEN_SCANS_TEXT, GENERAL_TOOLTIP,
				SECONDS_TEXT + ".", MINIMUM_TIME_BT_SCANS, MAXIMUM_TIME_BT_SCANS, 5); //$NON-NLS-1$
		timeScansSpinner.setFont(FontsPalette.FONT_STANDARD.getFont());
	}
	
	/**
	 * Creates the **802.15.4** *Discovery timeout* field.
	 * 
	 * @param panel The parent composite.
	 */
	private void create802Fields(Composite panel){
		final Group rawGroup = new Group(panel, SWT.NONE);
		rawGroup.setText(RAW_802_15_4_GROUP_TEXT);
		rawGroup.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		rawGroup.setLayout(new GridLayout(4, false));
		rawGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		
		addInfoLabel(rawGroup, DISCOVERY_TIMEOUT_FULL_TOOLTIP);
		rawTimeoutSpinner = createTimeSpinner(rawGroup, DISCOVERY_TIMEOUT_TEXT, GENERAL_TOOLTIP, 
				SECONDS_TEXT + ".", MINIMUM_DISCOVERY_TIMEOUT, MAXIMUM_DISCOVERY_TIMEOUT, 4); //$NON-NLS-1$
		rawTimeoutSpinner.setFont(FontsPalette.FONT_STANDARD.getFont());
	}
	
	/**
	 * Creates the **DigiMesh/SX** *Discovery timeout*, *Discovery mode*, and *Time between 
	 * requests* fields.
	 * 
	 * @param panel The parent composite.
	 */
	private void createDigiMeshFields(final Composite panel){
		final Group dmGroup = new Group(panel, SWT.NONE);
		dmGroup.setText(DIGIMESH_GROUP_TEXT);
		dmGroup.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		dmGroup.setLayout(new GridLayout(4, false));
		dmGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		
		// Neighbor discovery mode.
		final Label modeHelpLabel = addInfoLabel(dmGroup, ""); //$NON-NLS-1$
		Label label = new Label(dmGroup, SWT.LEFT);
		label.setText(DISCOVERY_MODE_SHORT_TEXT);
		label.setToolTipText(GENERAL_TOOLTIP);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		label.setFont(FontsPalette.FONT_STANDARD.getFont());
		digiMeshModeCombo = new Combo(dmGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		digiMeshModeCombo.setToolTipText(GENERAL_TOOLTIP);
		digiMeshModeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// Attaches the help label to the combo so initializeDigiMeshSettings can reach it and set
		// its first text. This unkeyed slot is separate from the per-name keyed data added there.
		digiMeshModeCombo.setData(modeHelpLabel);
		digiMeshModeCombo.setFont(FontsPalette.FONT_STANDARD.getFont());
		digiMeshModeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Turns the selected item text back into its enum through the keyed data
				// registered in initializeDigiMeshSettings.
				DiscoveryMode mode = (DiscoveryMode)digiMeshModeCombo.getData(digiMeshModeCombo.getText());
				modeHelpLabel.setData(NLS.bind(MODE_DESCRIPTION, new Object[] {
						FLOOD_MODE_NAME, CASCADE_MODE_NAME, mode.getName(), mode.getDescription()}));
				setValid(validatePage());
			}
		});
				
		addInfoLabel(dmGroup, DISCOVERY_TIMEOUT_FULL_TOOLTIP);
		digiMeshTimeoutSpinner = createTimeSpinner(dmGroup, DISCOVERY_TIMEOUT_TEXT, GENERAL_TOOLTIP, 
				SECONDS_TEXT + ".", MINIMUM_DISCOVERY_TIMEOUT, MAXIMUM_DISCOVERY_TIMEOUT, 4); //$NON-NLS-1$
		digiMeshTimeoutSpinner.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		addInfoLabel(dmGroup, TIME_BETWEEN_NODES_FULL_TOOLTIP);
		digiMeshTimeNodesSpinner = createTimeSpinner(dmGroup, TIME_BETWEEN_NODES_TEXT, GENERAL_TOOLTIP, 
				SECONDS_TEXT + ".", MINIMUM_TIME_BT_NODES, MAXIMUM_TIME_BT_NODES, 3); //$NON-NLS-1$
		digiMeshTimeNodesSpinner.setFont(FontsPalette.FONT_STANDARD.getFont());
	}
	
	/**
	 * Creates the **ZigBee** *Discovery timeout*, *Discovery mode*, and *Time between 
	 * requests* fields.
	 * 
	 * @param panel The parent composite.
	 */
	private void createZigbeeFields(final Composite panel){
		final Group zigbeeGroup = new Group(panel, SWT.NONE);
		zigbeeGroup.setText(ZIGBEE_GROUP_TEXT);
		zigbeeGroup.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		zigbeeGroup.setLayout(new GridLayout(4, false));
		zigbeeGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		
		// Neighbor discovery mode.
		final Label modeHelpLabel = addInfoLabel(zigbeeGroup, ""); //$NON-NLS-1$
		Label label = new Label(zigbeeGroup, SWT.LEFT);
		label.setText(DISCOVERY_MODE_SHORT_TEXT);
		label.setToolTipText(GENERAL_TOOLTIP);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		label.setFont(FontsPalette.FONT_STANDARD.getFont());
		zigbeeModeCombo = new Combo(zigbeeGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		zigbeeModeCombo.setToolTipText(GENERAL_TOOLTIP);
		zigbeeModeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// Attaches the help label to the combo so initializeZigbeeSettings can reach it; keep this
		// slot for the label only.
		zigbeeModeCombo.setData(modeHelpLabel);
		zigbeeModeCombo.setFont(FontsPalette.FONT_STANDARD.getFont());
		zigbeeModeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DiscoveryMode mode = (DiscoveryMode)zigbeeModeCombo.getData(zigbeeModeCombo.getText());
				modeHelpLabel.setData(NLS.bind(MODE_DESCRIPTION, new Object[] {
						FLOOD_MODE_NAME, CASCADE_MODE_NAME, mode.getName(), mode.getDescription()}));
				setValid(validatePage());
			}
		});
		
		addInfoLabel(zigbeeGroup, DISCOVERY_TIMEOUT_ZIGBEE_FULL_TOOLTIP);
		zigbeeTimeoutSpinner = createTimeSpinner(zigbeeGroup, DISCOVERY_TIMEOUT_TEXT, GENERAL_TOOLTIP, 
				SECONDS_TEXT + ".", MINIMUM_DISCOVERY_TIMEOUT_ZIGBEE, MAXIMUM_DISCOVERY_TIMEOUT_ZIGBEE, 4); //$NON-NLS-1$
		zigbeeTimeoutSpinner.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		addInfoLabel(zigbeeGroup, TIME_BETWEEN_NODES_FULL_TOOLTIP);
		zigbeeTimeNodesSpinner = createTimeSpinner(zigbeeGroup, TIME_BETWEEN_NODES_TEXT, GENERAL_TOOLTIP, 
				SECONDS_TEXT + ".", MINIMUM_TIME_BT_NODES, MAXIMUM_TIME_BT_NODES, 3); //$NON-NLS-1$
		zigbeeTimeNodesSpinner.setFont(FontsPalette.FONT_STANDARD.getFont());
	}

	/**
	 * Creates a help icon label that shows the given text in a hover.
	 * 
	 * @param parent The parent composite.
	 * @param tooltip The text to show when hovering the label.
	 * 
	 * @return The created label.
	 */
	private Label addInfoLabel(Composite parent, String tooltip){
		final Label infoLabel = new Label(parent, SWT.NONE);
		infoLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		infoLabel.setData(tooltip);
		infoLabel.setImage(ImagesPalette.OBJ_16_HELP.getImage());
		infoLabel.setCursor(XctungPlugin.getDefault().getHandCursor());
		infoLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		TextHover.addHoverListenerToControl(fIC, infoLabel, 
				new IControlHoverContentProvider() {
			@Override
			public String getHoverContent(Control hoveredControl) {
				// The text is read from the label's data on each hover, not captured once. A later
				// setData, such as the mode description, therefore shows without registering the
				// hover again.
				return (String)infoLabel.getData();
			}
		}, 2);
		return infoLabel;
	}
	
	/**
	 * Creates a time spinner with the provided parameters.
	 * 
	 * @param panel The parent composite.
	 * @param label The *Spinner* label.
	 * @param hint The tooltip to show in the *Spinner*.
	 * @param labelPostfix The postfix to show in a label next to the **Spinner**. If {@code null} 
	 *        or empty then nothing will be added.
	 * @param min The spinner's minimum value.
	 * @param max The spinner's maximum value.
	 * @param textLimit The spinner text's limit
	 * 
	 * @return The created *Spinner*.
	 */
	private Spinner createTimeSpinner(Composite panel, String label, String hint, 
			String labelPostfix, int min, int max, int textLimit){
		Label l = new Label(panel, SWT.LEFT);
		l.setText(label);
		l.setToolTipText(hint);
		l.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		l.setFont(FontsPalette.FONT_STANDARD.getFont());
		// A postfix that is null, empty or only whitespace counts as absent.
		boolean showLabel = !(labelPostfix == null || labelPostfix.trim().length() == 0);
		Spinner spinner = new Spinner(panel, SWT.BORDER); 
		spinner.setToolTipText(hint);
		spinner.setMaximum(max);
		spinner.setMinimum(min);
		spinner.setIncrement(1);
		// Each limit matches the digit count of its maximum: 5 for 10000, 4 for 2400 and 1800, and
		// 3 for 300.
		spinner.setTextLimit(textLimit);
		spinner.setFont(FontsPalette.FONT_STANDARD.getFont());
		int span = 1;
		// With no postfix label the spinner spans two cells so every row still fills the four grid
		// columns: info icon, label, spinner and postfix, or info icon, label and a two-cell
		// spinner.
		if (!showLabel)
			span++;
		GridData gd_spinner = new GridData(SWT.LEFT, SWT.CENTER, false, false, span, 1);
		// Fixed at five characters wide, enough for the longest allowed value, 10000.
		gd_spinner.widthHint = convertWidthInCharsToPixels(5);
		spinner.setLayoutData(gd_spinner);
		spinner.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Every text change, including typing and arrow steps, revalidates the whole page,
				// not just this spinner.
				setValid(validatePage());
			}
		});
		spinner.addKeyListener(spinnerKeyAdapter);
		
		if (showLabel) {
			l = new Label(panel, SWT.LEFT);
			l.setText(labelPostfix);
			l.setToolTipText(hint);
			l.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			l.setFont(FontsPalette.FONT_STANDARD.getFont());
		}
		return spinner;
	}
	
	/**
	 * Creates the text hover.
	 */
	protected void createTextHover() {
		// Uses the page shell as the hover's parent, so this can run only after the page has a
		// shell.
		fIC = TextHover.getInformationControlCreator().createInformationControl(getShell());
		fIC.setSizeConstraints(450, 600);
		fIC.setForegroundColor(ColorsPalette.COLOR_BLACK.getColor());
	}
	
	/**
	 * Initializes the fields with the values from XCTU's preferences.
	 */
	private void initialize(){
		// The null checks let initialization skip any field that has not been created.
		if (clearButton != null)
			clearButton.setSelection(NetworkAddon.getNetworkPreferences().getClearBeforeStartPreference());
		if (removeNodesButton != null)
			removeNodesButton.setSelection(NetworkAddon.getNetworkPreferences().getRemovedNotDiscoveredNodesPreference());
		if (initializeRemotesButton != null)
			initializeRemotesButton.setSelection(NetworkAddon.getNetworkPreferences().getInitializeRemoteNodesPreference());
		if (scanSpinner != null)
			scanSpinner.setSelection(NetworkAddon.getNetworkPreferences().getStopAtScanPreference());
		if (timeScansSpinner != null)
			timeScansSpinner.setSelection(NetworkAddon.getNetworkPreferences().getTimeBetweenScansPreference());
		initializeRaw802Settings();
		initializeDigiMeshSettings();
		initializeZigbeeSettings();
		// Sets the starting valid state and error message from the loaded values before the user
		// edits anything.
		setValid(validatePage());
	}
	
	/**
	 * Initializes the **802.15.4** fields with the values from XCTU's preferences.
	 */
	private void initializeRaw802Settings(){
		if (rawTimeoutSpinner != null)
			rawTimeoutSpinner.setSelection(NetworkAddon.getNetworkPreferences().getDiscoveryTimeoutPreference(
					"raw802.15.4")); //$NON-NLS-1$
	}
	
	/**
	 * Initializes the **DigiMesh/SX** fields with the values from XCTU's preferences.
	 */
	private void initializeDigiMeshSettings(){
		if (digiMeshTimeoutSpinner != null)
			digiMeshTimeoutSpinner.setSelection(NetworkAddon.getNetworkPreferences().getDiscoveryTimeoutPreference(
					"digimesh")); //$NON-NLS-1$
		if (digiMeshTimeNodesSpinner != null)
			digiMeshTimeNodesSpinner.setSelection(NetworkAddon.getNetworkPreferences().getTimeBetweenNodesPreference(
					"digimesh")); //$NON-NLS-1$
		if(digiMeshModeCombo != null) {
			// Items are added in enum declaration order, so a combo index equals the enum's
			// position. The stored mode preference is that index (see performOk), so reordering
			// the enum constants changes the meaning of saved values.
			for(DiscoveryMode mode: DiscoveryMode.values()){
				digiMeshModeCombo.add(mode.getName());
				// Keyed data maps each visible item name to its enum constant. The selection
				// listeners and the code below rely on this to go from getText() back to a
				// DiscoveryMode, so mode names must stay distinct.
				digiMeshModeCombo.setData(mode.getName(), mode);
			}
			digiMeshModeCombo.select(NetworkAddon.getNetworkPreferences().getDiscoveryModePreference(
					"digimesh")); //$NON-NLS-1$
			// The stored index has to match an existing item; otherwise no text is selected and no
			// mode is found for it.
			DiscoveryMode mode = (DiscoveryMode)digiMeshModeCombo.getData(digiMeshModeCombo.getText());
			((Label)digiMeshModeCombo.getData()).setData(NLS.bind(MODE_DESCRIPTION, new Object[] {
					FLOOD_MODE_NAME, CASCADE_MODE_NAME, mode.getName(), mode.getDescription()}));
		}
	}
	
	/**
	 * Initializes the **Zigbee** fields with the values from XCTU's preferences.
	 */
	private void initializeZigbeeSettings(){
		if (zigbeeTimeoutSpinner != null)
			zigbeeTimeoutSpinner.setSelection(NetworkAddon.getNetworkPreferences().getDiscoveryTimeoutPreference(
					"zigbee")); //$NON-NLS-1$
		if (zigbeeTimeNodesSpinner != null)
			zigbeeTimeNodesSpinner.setSelection(NetworkAddon.getNetworkPreferences().getTimeBetweenNodesPreference(
					"zigbee")); //$NON-NLS-1$
		if(zigbeeModeCombo != null) {
			for(DiscoveryMode mode: DiscoveryMode.values()){
				zigbeeModeCombo.add(mode.getName());
				zigbeeModeCombo.setData(mode.getName(), mode);
			}
			zigbeeModeCombo.select(NetworkAddon.getNetworkPreferences().getDiscoveryModePreference(
					"zigbee")); //$NON-NLS-1$
			// Same lookup as the DigiMesh block: the item text is the key to the mode, and the
			// unkeyed data is the help label whose hover text is set here.
			DiscoveryMode mode = (DiscoveryMode)zigbeeModeCombo.getData(zigbeeModeCombo.getText());
			((Label)zigbeeModeCombo.getData()).setData(NLS.bind(MODE_DESCRIPTION, new Object[] {
					FLOOD_MODE_NAME, CASCADE_MODE_NAME, mode.getName(), mode.getDescription()}));
		}
	}
	
	/**
	 * Verifies that the different values set in this {@code NetworkPreferencePage} are valid 
	 * by calling the different validation methods.
	 * 
	 * @return {@code true} if all values are valid, {@code false} otherwise.
	 * 
	 * @see #validateRaw802()
	 * @see #validateDigiMesh()
	 * @see #validateZigBee()
	 */
	private boolean validatePage() {
		// Checks run in a fixed order and stop at the first failure, so only one error message is
		// shown at a time. The final setErrorMessage(null) is reached only when every field
		// passes.
		String result = validateTimeSpinner(scanSpinner,
				ERROR_STOP_AT_SCAN, null);
		if (result != null) {
			setErrorMessage(result);
			return false;
		}
		result = validateTimeSpinner(timeScansSpinner,
				ERROR_TIME_BETWEEN_SCANS, SECONDS_TEXT);
		if (result != null) {
			setErrorMessage(result);
			return false;
		}
		if(!validateRaw802())
			return false;
		if(!validateDigiMesh())
			return false;
		if(!validateZigBee())
			return false;
		setErrorMessage(null);
		return true;
	}
	
	/**
	 * Verifies that all the existing values set for the **802.15.4** networks are valid.
	 * 
	 * @return {@code true} if all values are valid, {@code false} otherwise.
	 */
	private boolean validateRaw802(){
		String result = validateTimeSpinner(rawTimeoutSpinner,
				ERROR_DISCOVERY_TIMEOUT, SECONDS_TEXT);
		if (result != null) {
			setErrorMessage(result);
			return false;
		}
		return true;
	}
	
	/**
	 * Verifies that all the existing values set for the **DigiMesh/SX** networks are valid.
	 * 
	 * @return {@code true} if all values are valid, {@code false} otherwise.
	 */
	private boolean validateDigiMesh() {
		// Check Timeout.
		String result = validateTimeSpinner(digiMeshTimeoutSpinner, 
				ERROR_DISCOVERY_TIMEOUT, SECONDS_TEXT);
		if (result != null) {
			setErrorMessage(result);
			return false;
		}
		// Validate Time between requests. 
		result = validateTimeSpinner(digiMeshTimeNodesSpinner,
			ERROR_TIME_BETWEEN_NODES, SECONDS_TEXT);
		if (result != null) {
			setErrorMessage(result);
			return false;
		}
		// Validate mode.
		if(digiMeshModeCombo.getSelectionIndex() == -1) {
			setErrorMessage(NLS.bind(ERROR_UNSPECIFIED_VALUE, DISCOVERY_MODE_TEXT));
			return false;
		}
		return true;
	}
	
	/**
	 * Verifies that all the existing values set for the **Zigbee** networks are valid.
	 * 
	 * @return {@code true} if all values are valid, {@code false} otherwise.
	 */
	private boolean validateZigBee() {
		// Check Timeout.
		String result = validateTimeSpinner(zigbeeTimeoutSpinner,
				ERROR_DISCOVERY_TIMEOUT, SECONDS_TEXT);
		if (result != null) {
			setErrorMessage(result);
			return false;
		}
		// Validate Time between requests. 
		result = validateTimeSpinner(zigbeeTimeNodesSpinner,
			ERROR_TIME_BETWEEN_NODES, SECONDS_TEXT);
		if (result != null) {
			setErrorMessage(result);
			return false;
		}
		// Validate mode.
		if(zigbeeModeCombo.getSelectionIndex() == -1) {
			setErrorMessage(NLS.bind(ERROR_UNSPECIFIED_VALUE, DISCOVERY_MODE_TEXT));
			return false;
		}
		return true;
	}
	
	/**
	 * Verifies that the given {@code Spinner} value is valid (not empty and within the allowed 
	 * minimum and maximum values).
	 * 
	 * @param spinner The {@code Spinner} instance to verify
	 * @param errorMessage The error message to show in case of invalid value
	 * @param unit The unit of the spinner. It can be {@code null}.
	 * 
	 * @return The error message or {@code null} if there is no error.
	 */
	protected String validateTimeSpinner(Spinner spinner, String errorMessage, String unit) {
		String timeStr = spinner.getText();
		// Empty text gives the same range message as an out-of-range value.
		if (timeStr == null || timeStr.trim().length() == 0) 
			return NLS.bind(errorMessage, 
					spinner.getMinimum() + (unit == null ? "" : " " + unit), //$NON-NLS-1$ //$NON-NLS-2$
					spinner.getMaximum() + (unit == null ? "" //$NON-NLS-1$
							: " " + unit + " (" + spinner.getMaximum() / 60 + " minutes)")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// -1 stays when the text is not a number. Every minimum here is at least 0, so such text
		// fails the range check below.
		int value = -1;
		try {
			value = Integer.parseInt(timeStr);
		} catch (NumberFormatException e) {}
		if (value >= spinner.getMinimum() && value <= spinner.getMaximum())
			return null;
		// Example for timeScansSpinner with unit "seconds" and range 0 to 300: "Time between scans
		// must be greater than 0 seconds and less than 300 seconds (5 minutes) inclusive." With a
		// null unit, as for the scan count, neither the unit nor the minutes part is added. The
		// minutes use integer division, so a maximum of 90 shows 1 minute.
		return NLS.bind(errorMessage, 
				spinner.getMinimum() + (unit == null ? "" : " " + unit), //$NON-NLS-1$ //$NON-NLS-2$
				spinner.getMaximum() + (unit == null ? "" //$NON-NLS-1$
						: " " + unit + " (" + spinner.getMaximum() / 60 + " minutes)")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
	 */
	@Override
	protected void performDefaults() {
		// Resets every field from the preference defaults. The combo default is an index with the
		// same ordering rule as the saved value.
		super.performDefaults();
		clearButton.setSelection(NetworkAddon.getNetworkPreferences().getDefaultClearBeforeStartPreference());
		removeNodesButton.setSelection(NetworkAddon.getNetworkPreferences().getDefaultRemovedNotDiscoveredNodesPreference());
		initializeRemotesButton.setSelection(NetworkAddon.getNetworkPreferences().getDefaultInitializeRemoteNodesPreference());
		scanSpinner.setSelection(NetworkAddon.getNetworkPreferences().getDefaultStopAtScanPreference());
		timeScansSpinner.setSelection(NetworkAddon.getNetworkPreferences().getDefaultTimeBetweenScansPreference());
		rawTimeoutSpinner.setSelection(NetworkAddon.getNetworkPreferences().
				getDefaultDiscoveryTimeoutPreference("raw802.15.4")); //$NON-NLS-1$
		digiMeshTimeoutSpinner.setSelection(NetworkAddon.getNetworkPreferences().
				getDefaultDiscoveryTimeoutPreference("digimesh")); //$NON-NLS-1$
		digiMeshTimeNodesSpinner.setSelection(NetworkAddon.getNetworkPreferences().
				getDefaultTimeBetweenNodesPreference("digimesh")); //$NON-NLS-1$
		digiMeshModeCombo.select(NetworkAddon.getNetworkPreferences().
				getDefaultDiscoveryModePreference("digimesh")); //$NON-NLS-1$
		digiMeshModeCombo.notifyListeners(SWT.Selection, new Event());
		zigbeeTimeoutSpinner.setSelection(NetworkAddon.getNetworkPreferences().
				getDefaultDiscoveryTimeoutPreference("zigbee")); //$NON-NLS-1$
		zigbeeTimeNodesSpinner.setSelection(NetworkAddon.getNetworkPreferences().
				getDefaultTimeBetweenNodesPreference("zigbee")); //$NON-NLS-1$
		zigbeeModeCombo.select(NetworkAddon.getNetworkPreferences().
				getDefaultDiscoveryModePreference("zigbee")); //$NON-NLS-1$
		zigbeeModeCombo.notifyListeners(SWT.Selection, new Event());
		setValid(validatePage());
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IDialogPage#performOk()
	 */
	@Override
	public boolean performOk() {
		// Each spinner value is saved as its selection. Discovery modes are saved as combo
		// indexes, which follow the DiscoveryMode declaration order.
		NetworkAddon.getNetworkPreferences().setClearBeforeStartPreference(clearButton.getSelection());
		NetworkAddon.getNetworkPreferences().setRemovedNotDiscoveredNodesPreference(removeNodesButton.getSelection());
		NetworkAddon.getNetworkPreferences().setInitializeRemoteNodesPreference(initializeRemotesButton.getSelection());
		NetworkAddon.getNetworkPreferences().setTimeBetweenScansPreference(timeScansSpinner.getSelection());
		NetworkAddon.getNetworkPreferences().setStopAtScanPreference(scanSpinner.getSelection());
		NetworkAddon.getNetworkPreferences().setDiscoveryTimeoutPreference("raw802.15.4",  //$NON-NLS-1$
				rawTimeoutSpinner.getSelection());
		NetworkAddon.getNetworkPreferences().setDiscoveryTimeoutPreference("digimesh",  //$NON-NLS-1$
				digiMeshTimeoutSpinner.getSelection());
		NetworkAddon.getNetworkPreferences().setTimeBetweenNodesPreference("digimesh",  //$NON-NLS-1$
				digiMeshTimeNodesSpinner.getSelection());
		NetworkAddon.getNetworkPreferences().setDiscoveryModePreference("digimesh",  //$NON-NLS-1$
				digiMeshModeCombo.getSelectionIndex());
		NetworkAddon.getNetworkPreferences().setDiscoveryTimeoutPreference("zigbee",  //$NON-NLS-1$
				zigbeeTimeoutSpinner.getSelection());
		NetworkAddon.getNetworkPreferences().setTimeBetweenNodesPreference("zigbee",  //$NON-NLS-1$
				zigbeeTimeNodesSpinner.getSelection());
		NetworkAddon.getNetworkPreferences().setDiscoveryModePreference("zigbee",  //$NON-NLS-1$
				zigbeeModeCombo.getSelectionIndex());
		return true;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#dispose()
	 */
	@Override
	public void dispose() {
		// fIC exists only once createContents has run; it is cleared after disposal so the page no
		// longer holds the disposed control.
		if (fIC != null)
			fIC.dispose();
		fIC = null;
		super.dispose();
	}
}
