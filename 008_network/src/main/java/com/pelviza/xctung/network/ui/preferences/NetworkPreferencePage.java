package com.pelviza.xctung.network.ui.preferences;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.network.NetworkActivator;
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
 * Provides a preference page to configure the Network view settings.
 */
public class NetworkPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {

	/*
	 * An enumeration holding the possible discovery modes, that is, the way
	 * the network discovery proceess will be performed.
	 */
	enum DiscoveryMode {
		/**
		 * The combo lists these constants in declaration order, and the selected combo index is
		 * what gets saved as the discovery mode preference. Reordering or inserting constants
		 * therefore changes the meaning of values that are already stored.
		 */
		FLOOD(0, FLOOD_MODE_NAME, FLOOD_MODE_DESCRIPTION),
		CASCADE(1, CASCADE_MODE_NAME, CASCADE_MODE_DESCRIPTION);

		private int id;
		private String name;
		private String description;

		private DiscoveryMode(int id, String name, String description) {
			this.id = id;
			this.name = name;
			this.description = description;
		}

		String getName() {
			return name;
		}

		String getDescription() {
			return description;
		}

		/**
		 * This id matches the declaration position, 0 and 1. Saving and loading use the combo
		 * index rather than this id, so the two must stay equal.
		 */
		int getId() {
			return id;
		}
	}

	// Constants.
	public static final String ID = "com.pelviza.xctung.network.NetworkPreferencePage";

	/**
	 * Every minimum below is zero or more. The keystroke filter, which has no minus sign, and the
	 * -1 fallback in validateTimeSpinner both depend on this.
	 */
	private static final int MAXIMUM_SCAN = 10000;
	private static final int MINIMUM_SCAN = 0;
	private static final int MAXIMUM_TIME_BT_SCANS = 300;
	private static final int MINIMUM_TIME_BT_SCANS = 0;
	private static final int MAXIMUM_DISCOVERY_TIMEOUT = 2400; // 40 minutes.
	private static final int MINIMUM_DISCOVERY_TIMEOUT = 5;
	private static final int MAXIMUM_DISCOVERY_TIMEOUT_ZIGBEE = 1800; // 30 minutes for ZigBee.
	private static final int MINIMUM_DISCOVERY_TIMEOUT_ZIGBEE = 5;
	private static final int MAXIMUM_TIME_BT_NODES = 300;
	private static final int MINIMUM_TIME_BT_NODES = 0;
	private static final String CLEAR_TEXT = "Always clear the Network view before starting";
	private static final String REMOVE_NODES_TEXT = "Remove nodes if they were not discovered in the last performed scan";
	private static final String INITIALIZE_REMOTES_TEXT = "Read remote nodes basic information after the network scan";
	private static final String SECONDS_TEXT = "seconds";
	private static final String STOP_AT_SCAN_TEXT = "Stop after scan:";
	private static final String TIME_BETWEEN_SCANS_TEXT = "Time between scans:";
	private static final String DISCOVERY_TIMEOUT_TEXT = "Neighbor discovery timeout:";
	private static final String TIME_BETWEEN_NODES_TEXT = "Time between requests:";
	private static final String DISCOVERY_MODE_TEXT = "Neighbor discovery mode";
	private static final String DISCOVERY_MODE_SHORT_TEXT = "Discovery mode:";
	private static final String RAW_802_15_4_GROUP_TEXT = "802.15.4 network";
	static final String DIGIMESH_GROUP_TEXT = "DigiMesh/SX network";
	static final String ZIGBEE_GROUP_TEXT = "ZigBee network";
	private static final String FLOOD_MODE_NAME = "Flood";
	private static final String CASCADE_MODE_NAME = "Cascade";	
	private static final String INFO_TOOLTIP = "Show description";
	private static final String GENERAL_TOOLTIP = "Hover the '" + INFO_TOOLTIP + "' button to know more";
	private static final String STOP_AT_SCAN_TOOLTIP = "<p><b>Number of scans to perform before automatically stopping</b> the discovery process.</p>" +
			                                           "<br/><p><b>0</b> means the process <b>will not</b> be automatically stopped.</p>";
	private static final String TIME_BETWEEN_SCANS_TOOLTIP = "<p><b>Time to wait before starting a new network scan</b>.</p><br/>" +
													         "<p>It must be between <b>{0}</b> and <b>{1}</b> seconds ({2} minutes) inclusive.</p>";
	private static final String DISCOVERY_TIMEOUT_TOOLTIP = "<p><b>Maximum duration in seconds</b> of the discovery process used <b>to find neighbors of a radio module</b> " +
														    "in the Network working mode.</p><br/>" +
															"<p>It must be between <b>{0}</b> and <b>{1}</b> seconds ({2} minutes) inclusive.</p><br/>" +
															"<p>This timeout is highly dependent on the nature of the network:</p>" +
															"<ul><li>It should be <b>greater than the highest NT</b> (Node Discovery Timeout) of your network</li>" +
															"<li>and include <b>enough time to let the message propagate</b> depending on the sleep cycle of your devices.</li></ul>";
	private static final String DISCOVERY_TIMEOUT_ZIGBEE_TOOLTIP = "<p><b>Maximum duration in seconds</b> of the discovery process used <b>to find neighbors of a radio module</b> " +
																   "in the Network working mode.</p><br/>" +
																   "<p>It must be between <b>{0}</b> and <b>{1}</b> seconds ({2} minutes) inclusive.</p><br/>" +
																   "<p>This timeout is highly dependent on the nature of the network, it should include <b>enough time to " +
																   "let the message propagate</b>.</p>" ;
	private static final String TIME_BETWEEN_NODES_TOOLTIP = "<p><b>Time to wait between node neighbors requests</b>.</p><br/>" +
															 "<p>It must be between <b>{0}</b> and <b>{1}</b> seconds ({2} minutes) inclusive.</p><br/>" +
															 "<p>You can use this setting not to saturate your network:</p>" +
															 "<ul><li>For <b>" + CASCADE_MODE_NAME + "</b> will be the number of " +
															 "seconds to wait after completion of the neighbor discovery process of the previous node.</li>" +
															 "<li>For <b>" + FLOOD_MODE_NAME + "</b> will be the minimum time to wait between each radio module's " +
															 "neighbor requests.</li></ul>";	
	/**
	 * The placeholders are {0} and {1} for the two mode names, {2} for the selected mode's name
	 * and {3} for its HTML description.
	 */
	private static final String MODE_DESCRIPTION = "<p>Select the neighbor discovery mode, that is, the way the network discovery process will be performed: <b>{0}</b> or <b>{1}</b>.</p><br/>" + 
												   "<p><b>{2}</b> discovery mode.</p><br/>{3}";
	private static final String FLOOD_MODE_DESCRIPTION = "<p>The neighbor discovery process will be performed for every node at the moment " +
													     "they were found, that is, several discovery processes might be running at the " + 
													     "same time.</p><p>This might be a faster method, but " +
													     "<b>it generates a lot of traffic and might saturate the network</b>.</p>" +
													     "<p>For large networks '" + CASCADE_MODE_NAME + "' is the recommended option.</p>";
	private static final String CASCADE_MODE_DESCRIPTION = "<p>The neighbor discovery process will be performed for every node once the " + 
													       "previous discovery process finishes, that is, just one discovery process " +
													       "will be running at the same time.</p><p>This discovery method is <b>recommended " +
													       "for large networks</b>, it might be a slower method, but it generates less " +
													       "traffic than '" + FLOOD_MODE_NAME + "'.</p>";
	/**
	 * The minutes figure uses integer division, so 300 / 60 gives "between 0 and 300 seconds (5
	 * minutes)". A maximum that is not a multiple of 60 would be rounded down.
	 */
	private static final String TIME_BETWEEN_SCANS_FULL_TOOLTIP = NLS.bind(TIME_BETWEEN_SCANS_TOOLTIP
																		   , new Object[] {MINIMUM_TIME_BT_SCANS, MAXIMUM_TIME_BT_SCANS, MAXIMUM_TIME_BT_SCANS/60});
	/**
	 * With the values above this gives "between 5 and 2400 seconds (40 minutes)".
	 */
	private static final String DISCOVERY_TIMEOUT_FULL_TOOLTIP = NLS.bind(DISCOVERY_TIMEOUT_TOOLTIP
																		  , new Object[] {MINIMUM_DISCOVERY_TIMEOUT, MAXIMUM_DISCOVERY_TIMEOUT,
																				          MAXIMUM_DISCOVERY_TIMEOUT/60});
	/**
	 * ZigBee has its own range, so this gives "between 5 and 1800 seconds (30 minutes)".
	 */
	private static final String DISCOVERY_TIMEOUT_ZIGBEE_FULL_TOOLTIP = NLS.bind(DISCOVERY_TIMEOUT_ZIGBEE_TOOLTIP
																				  , new Object[] {MINIMUM_DISCOVERY_TIMEOUT_ZIGBEE, MAXIMUM_DISCOVERY_TIMEOUT_ZIGBEE,
																						          MAXIMUM_DISCOVERY_TIMEOUT_ZIGBEE/60});
	private static final String TIME_BETWEEN_NODES_FULL_TOOLTIP = NLS.bind(TIME_BETWEEN_NODES_TOOLTIP
																		    , new Object[] {MINIMUM_TIME_BT_NODES, MAXIMUM_TIME_BT_NODES, MAXIMUM_TIME_BT_NODES/60});
	/**
	 * Bound with DISCOVERY_MODE_TEXT, this gives "Neighbor discovery mode must be specified."
	 */
	private static final String ERROR_UNSPECIFIED_VALUE = "{0} must be specified.";
	private static final String ERROR_STOP_AT_SCAN = "Stop after scan must be between {0} and {1} inclusive.";
	private static final String ERROR_TIME_BETWEEN_SCANS = "Time between scans must be greater than {0} and less than {1} inclusive.";
	private static final String ERROR_DISCOVERY_TIMEOUT = "Timeout must be between {0} and {1} inclusive.";
	private static final String ERROR_TIME_BETWEEN_NODES = "Timeout must be between {0} and {1} inclusive.";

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

	// The text hovers.
	private IInformationControl fIC;

	/* (non-Javadoc)
	 * Prevent spinners from accepting other characters besides numbers.
	 */
	KeyAdapter spinnerKeyAdapter = new KeyAdapter(){

		public void keyPressed(KeyEvent event) {
			// Only digits and the listed editing and navigation keys are let through. All spinner
			// minimums are non-negative, so no sign character is needed.
			event.doit = event.keyCode == SWT.DEL ||
						 event.keyCode == SWT.BS ||
						 event.keyCode == SWT.HOME ||
						 event.keyCode == SWT.END ||
						 event.keyCode == SWT.ARROW_RIGHT ||
						 event.keyCode == SWT.ARROW_LEFT ||
						 "0123456789".indexOf(event.character) != -1;
		}
	};

	/**
	 * Constructs a default Network preference page.
	 * 
	 */
	public NetworkPreferencePage() {
		super();
	}

	/**
	 * Constructs a Network preference page based on the given parameter.
	 * 
	 * @param title The title of the page.
	 * 
	 * @see {@link IDialogPage#getTitle()}.
	 */
	public NetworkPreferencePage(String title) {
		super(title);
	}

	/**
	 * Constructs a Network preference page based on the given parameters.
	 * 
	 * @param title The title of the page.
	 * @param image The image to be shown in the page.
	 * 
	 * @see {@link IDialogPage#getTitle()}.
	 * @see {@link IDialogPage#getImage()}
	 */
	public NetworkPreferencePage(String title, ImageDescriptor image) {
		super(title, image);
	}

	/**
	 * Called to initialize the preference page.
     *
	 * @param workbench the current workbench, this value may be ignored.
	 * 
	 * @see {@link IWorkbenchPreferencePage#init(IWorkbench)}
	 */
	public void init(IWorkbench workbench) {
		// Do nothing.
	}

	/**
	 * Creates the controls of the page.
	 * 
	 * @param parent The parent composite. Must not be {@code null}.
	 * 
	 * @see {@link PreferencePage#createContents(Composite)}
	 */
	@Override
	protected Control createContents(Composite parent) {

		// Create text hover.
		createTextHover();

		// createTextHover() has to run before any field is built, because addInfoLabel registers
		// each help label against fIC.
		Composite composite = new Composite(parent, SWT.NONE);
		// The page is a four-column grid. Each spinner row is help icon, label, spinner and unit;
		// without a unit, the spinner spans two columns. Check boxes, separators and groups span
		// all four.
		GridLayout gridLayout = new GridLayout(4, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		composite.setLayout(gridLayout);

		// Create fields.
		createClearField(composite);
		createRemoveNodesField(composite);
		createInitializeRemotesField(composite);
		createStopAfterScanField(composite);
		createTimeBetweenScansField(composite);
		// This empty label spans the whole row and only adds vertical space between sections.
		Label separator = new Label(composite, SWT.LEFT);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		create802Fields(composite);
		separator = new Label(composite, SWT.LEFT);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		createDigiMeshFields(composite);
		separator = new Label(composite, SWT.LEFT);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		// All fields must exist before initialize() runs. It fills the widgets from the stored
		// preferences and adds the mode combo items.
		createZigbeeFields(composite);

		// Initialize values from preferences.
		initialize();

		Dialog.applyDialogFont(composite);
		return composite;
	} 

	/**
	 * Creates the clear network view field.
	 * 
	 * <p>This field is used to enable or disable the capability of clear
	 * the Network view content before performing any action that will
	 * start a network scan process.</p>
	 * 
	 * @param composite The parent composite that will contain the field. It
	 *                  must not be {@code null}.
	 */
	private void createClearField(Composite composite) {

		clearButton = new Button(composite, SWT.CHECK);
		clearButton.setText(CLEAR_TEXT);
		clearButton.setToolTipText(CLEAR_TEXT);
		// The check box spans all four grid columns, so it takes a row of its own.
		clearButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		clearButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		// Add listener to validate the page.
		clearButton.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * @see {@link SelectionListener#widgetSelected(SelectionEvent)}
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Check box values are never range-checked. This only re-evaluates the whole page
				// so the validity and error message stay current.
				setValid(validatePage());
			}			
		});
	}

	/**
	 * Creates the remove not discovered nodes field.
	 * 
	 * <p>This field is used to enable or disable the capability of removing
	 * those nodes that were not discovered in the last performed scan.</p>
	 * 
	 * @param composite The parent composite that will contain the field. It
	 *                  must not be {@code null}.
	 */
	private void createRemoveNodesField(Composite composite) {

		removeNodesButton = new Button(composite, SWT.CHECK);
		removeNodesButton.setText(REMOVE_NODES_TEXT);
		removeNodesButton.setToolTipText(REMOVE_NODES_TEXT);
		removeNodesButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		removeNodesButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		// Add listener to validate the page.
		removeNodesButton.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * @see {@link SelectionListener#widgetSelected(SelectionEvent)}
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				setValid(validatePage());
			}			
		});
	}

	/**
	 * Creates the initialize remote nodes field.
	 * 
	 * <p>This field is used to enable or disable the capability of initializing
	 * the remote nodes by reading some of its device data.</p>
	 * 
	 * @param composite composite The parent composite that will contain the field. It
	 *                  must not be {@code null}.
	 */
	private void createInitializeRemotesField(Composite composite) {

		initializeRemotesButton = new Button(composite, SWT.CHECK);
		initializeRemotesButton.setText(INITIALIZE_REMOTES_TEXT);
		initializeRemotesButton.setToolTipText(INITIALIZE_REMOTES_TEXT);
		initializeRemotesButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		initializeRemotesButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		// Add listener to validate the page.
		initializeRemotesButton.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * @see {@link SelectionListener#widgetSelected(SelectionEvent)}
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				setValid(validatePage());
			}			
		});
	}

	/**
	 * Creates the stop after number of scans field.
	 * 
	 * <p>This field is used to modify the maximum number of scans to perform
	 * before automatically stopping the process.</p>
	 * 
	 * <p>If set to 0 it will not be stopped.</p>
	 * 
	 * @param composite The parent composite that will contain the field. It
	 *                  must not be {@code null}.
	 */
	private void createStopAfterScanField(Composite composite) {

		// Add help label.
		addInfoLabel(composite, STOP_AT_SCAN_TOOLTIP);

		// Add time spinner.
		scanSpinner = createTimeSpinner(composite, STOP_AT_SCAN_TEXT,
						                GENERAL_TOOLTIP, null, MINIMUM_SCAN,
						                MAXIMUM_SCAN, 5);
		scanSpinner.setFont(FontsPalette.FONT_STANDARD.getFont());
	}

	/**
	 * Creates the time to wait between scans field.
	 * 
	 * <p>This field is used to modify the time the network view must wait before
	 * starting a new network scan.</p>
	 *  
	 * @param composite The parent composite that will contain the field. It
	 *                  must not be {@code null}.
	 */
	private void createTimeBetweenScansField(Composite composite) {

		// Add help label.
		addInfoLabel(composite, TIME_BETWEEN_SCANS_FULL_TOOLTIP);

		// Add time spinner.
		timeScansSpinner = createTimeSpinner(composite, TIME_BETWEEN_SCANS_TEXT,
				                             GENERAL_TOOLTIP, SECONDS_TEXT + ".",
				                             MINIMUM_TIME_BT_SCANS, MAXIMUM_TIME_BT_SCANS, 5);
		timeScansSpinner.setFont(FontsPalette.FONT_STANDARD.getFont());
	}

	/**
	 * Creates the raw 802.15.4 network fields.
	 * 
	 * <p>These fields will be used to configure the discovery timeout that will
	 * be used to perform the discovery process when a raw 802.15.4 network is loaded
	 * in the Network view.</p>
	 * 
	 * @param composite The parent composite that will contain the fields. It
	 *                  must not be {@code null}.
	 */
	private void create802Fields(Composite composite) {

		// Create raw group.
		Group rawGroup = new Group(composite, SWT.NONE);
		rawGroup.setText(RAW_802_15_4_GROUP_TEXT);
		rawGroup.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		rawGroup.setLayout(new GridLayout(4, false));
		rawGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));

		// Add help label.
		addInfoLabel(rawGroup, DISCOVERY_TIMEOUT_FULL_TOOLTIP);

		// Add timeout spinner.
		rawTimeoutSpinner = createTimeSpinner(rawGroup, DISCOVERY_TIMEOUT_TEXT,
				                               GENERAL_TOOLTIP, SECONDS_TEXT + ".",
				                               MINIMUM_DISCOVERY_TIMEOUT,
				                               MAXIMUM_DISCOVERY_TIMEOUT, 4);
		rawTimeoutSpinner.setFont(FontsPalette.FONT_STANDARD.getFont());
	}

	/**
	 * Creates the DigiMesh/SX network fields.
	 * 
	 * <p>These fields will be used to configure the discovery timeout between nodes that 
	 * will be used to perform the discovery process when a DigiMesh/SX network is loaded
	 * in the Network view.</p>
	 * 
	 * @param composite The parent composite that will contain the fields. It
	 *                  must not be {@code null}.
	 */
	private void createDigiMeshFields(Composite composite) {

		// Create DigiMesh/SX group.
		Group rawGroup = new Group(composite, SWT.NONE);
		rawGroup.setText(DIGIMESH_GROUP_TEXT);
		rawGroup.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		rawGroup.setLayout(new GridLayout(4, false));
		rawGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));

		// Add help label.
		final Label modeHelpLabel = addInfoLabel(rawGroup, "");

		// Create discovery mode combo.
		Label modeLabel = new Label(rawGroup, SWT.LEFT);
		modeLabel.setText(DISCOVERY_MODE_SHORT_TEXT);
		modeLabel.setToolTipText(GENERAL_TOOLTIP);
		modeLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		modeLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

		// Because the combo is read-only, its text is either empty or one of the mode names added
		// in initializeDigiMeshSettings.
		digiMeshModeCombo = new Combo(rawGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		digiMeshModeCombo.setToolTipText(GENERAL_TOOLTIP);
		digiMeshModeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// The combo's untyped data slot holds its help label, and the keyed data slots hold the
		// modes by name. initializeDigiMeshSettings casts getData() back to Label, so this slot
		// must not be reused.
		digiMeshModeCombo.setData(modeHelpLabel);
		digiMeshModeCombo.setFont(FontsPalette.FONT_STANDARD.getFont());
		digiMeshModeCombo.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * @see {@link SelectionListener#widgetSelected(SelectionEvent)}
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The mode is looked up by its displayed name, so mode names must be unique.
				DiscoveryMode mode = (DiscoveryMode)digiMeshModeCombo.getData(digiMeshModeCombo.getText());
				// Only the label's data is replaced. The hover provider reads that data each time
				// it is shown, so the new description appears without registering the hover again.
				modeHelpLabel.setData(NLS.bind(MODE_DESCRIPTION, 
											   new Object[] {FLOOD_MODE_NAME, 
															 CASCADE_MODE_NAME,
															 mode.getName(),
															 mode.getDescription()}));
				setValid(validatePage());
			}			
		});

		// Add timeout spinner and help label.
		addInfoLabel(rawGroup, DISCOVERY_TIMEOUT_FULL_TOOLTIP);
		digiMeshTimeoutSpinner = createTimeSpinner(rawGroup, DISCOVERY_TIMEOUT_TEXT,
								                  GENERAL_TOOLTIP, SECONDS_TEXT + ".",
								                  MINIMUM_DISCOVERY_TIMEOUT,
								                  MAXIMUM_DISCOVERY_TIMEOUT,
								                  4);
		digiMeshTimeoutSpinner.setFont(FontsPalette.FONT_STANDARD.getFont());

		// Add time between nodes spinner and help label.
		addInfoLabel(rawGroup, TIME_BETWEEN_NODES_FULL_TOOLTIP);
		digiMeshTimeNodesSpinner = createTimeSpinner(rawGroup, TIME_BETWEEN_NODES_TEXT,
                                                     GENERAL_TOOLTIP, SECONDS_TEXT + ".",
                                                     MINIMUM_TIME_BT_NODES,
                                                     MAXIMUM_TIME_BT_NODES,
                                                     3);
		digiMeshTimeNodesSpinner.setFont(FontsPalette.FONT_STANDARD.getFont());
	}

	/**
	 * Creates the ZigBee network fields.
	 * 
	 * <p>These fields will be used to configure the discovery timeout between nodes that 
	 * will be used to perform the discovery process when a ZigBee network is loaded
	 * in the Network view.</p>
	 * 
	 * @param composite The parent composite that will contain the fields. It
	 *                  must not be {@code null}.
	 */
	private void createZigbeeFields(Composite composite) {

		// Create ZigBee group.
		Group zigbeeGroup = new Group(composite, SWT.NONE);
		zigbeeGroup.setText(ZIGBEE_GROUP_TEXT);
		zigbeeGroup.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		zigbeeGroup.setLayout(new GridLayout(4, false));
		zigbeeGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));

		// Add help label.
		final Label modeHelpLabel = addInfoLabel(zigbeeGroup, "");

		// Create discovery mode combo.
		Label modeLabel = new Label(zigbeeGroup, SWT.LEFT);
		modeLabel.setText(DISCOVERY_MODE_SHORT_TEXT);
		modeLabel.setToolTipText(GENERAL_TOOLTIP);
		modeLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		modeLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

		zigbeeModeCombo = new Combo(zigbeeGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		zigbeeModeCombo.setToolTipText(GENERAL_TOOLTIP);
		zigbeeModeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		zigbeeModeCombo.setData(modeHelpLabel);
		zigbeeModeCombo.setFont(FontsPalette.FONT_STANDARD.getFont());
		zigbeeModeCombo.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * @see {@link SelectionListener#widgetSelected(SelectionEvent)}
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				// This works the same way as the DigiMesh combo: the displayed name is the key to
				// the DiscoveryMode.
				DiscoveryMode mode = (DiscoveryMode)zigbeeModeCombo.getData(zigbeeModeCombo.getText());
				// This refreshes the text that the ZigBee mode help hover will show next.
				modeHelpLabel.setData(NLS.bind(MODE_DESCRIPTION, 
											   new Object[] {FLOOD_MODE_NAME, 
															 CASCADE_MODE_NAME,
															 mode.getName(),
															 mode.getDescription()}));
				setValid(validatePage());
			}			
		});

		// Add timeout spinner and help label.
		addInfoLabel(zigbeeGroup, DISCOVERY_TIMEOUT_ZIGBEE_FULL_TOOLTIP);
		zigbeeTimeoutSpinner = createTimeSpinner(zigbeeGroup, DISCOVERY_TIMEOUT_TEXT,
								                  GENERAL_TOOLTIP, SECONDS_TEXT + ".",
								                  MINIMUM_DISCOVERY_TIMEOUT_ZIGBEE,
								                  MAXIMUM_DISCOVERY_TIMEOUT_ZIGBEE,
								                  4);
		zigbeeTimeoutSpinner.setFont(FontsPalette.FONT_STANDARD.getFont());

		// Add time between nodes spinner and help label.
		addInfoLabel(zigbeeGroup, TIME_BETWEEN_NODES_FULL_TOOLTIP);
		zigbeeTimeNodesSpinner = createTimeSpinner(zigbeeGroup, TIME_BETWEEN_NODES_TEXT,
                                                     GENERAL_TOOLTIP, SECONDS_TEXT + ".",
                                                     MINIMUM_TIME_BT_NODES,
                                                     MAXIMUM_TIME_BT_NODES,
                                                     3);
		zigbeeTimeNodesSpinner.setFont(FontsPalette.FONT_STANDARD.getFont());
	}

	/**
	 * Creates a new label with the corresponding text hover over it.
	 * 
	 * @param parent The parent composite containing the label. It must not
	 *               be {@code null}.
	 * @param hoverContent The content of the text hover.
	 * 
	 * @return The created label.
	 */
	private Label addInfoLabel(final Composite parent,
			                   final String hoverContent) {

		// Create label.
		final Label helpLabel = new Label(parent, SWT.NONE);
		helpLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		// The hover content is kept in the label's data and read when the hover opens. The mode
		// help labels start as "" and are filled in during initialization.
		helpLabel.setData(hoverContent);
		helpLabel.setImage(ImagesPalette.OBJ_16_HELP.getImage());
		helpLabel.setCursor(XctungPlugin.getDefault().getHandCursor());
		helpLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

		// Add hover listener to the label.
		TextHover.addHoverListenerToControl(fIC, helpLabel, new IControlHoverContentProvider() {
			/*
			 * (non-Javadoc)
			 * @see {@link IControlHoverContentProvider#getHoverContent(Control)}
			 */
			@Override
			public String getHoverContent(Control control) {
				// The data must stay a String. Anything else stored here would fail this cast when
				// the hover opens.
				return (String)helpLabel.getData();
			}
		}, 2);

		return helpLabel;
	}

	/**
	 * Creates the time spinner component.
	 * 
	 * @param composite The parent composite to contain the time
	 *                  spinner component. It must not be {@code null}.
	 * @param text The label of the spinner.
	 * @param tooltip The tooltip text.
	 * @param unit The unit of the entry. May be {@code null}.
	 * @param minimum The minimum value for the time in the given units.
	 * @param maximum The maximum value for the time in the given units.
	 * @param textLimit Number of characters limit.
	 * 
	 * @return The created time spinner.
	 */
	private Spinner createTimeSpinner(Composite composite,
								      String text,
								      String tooltip,
								      String unit,
								      int minimum,
								      int maximum,
								      int textLimit) {
		// Create spinner label.
		Label label = new Label(composite, SWT.LEFT);
		label.setText(text);
		label.setToolTipText(tooltip);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		label.setFont(FontsPalette.FONT_STANDARD.getFont());

		// Verify if there is unit.
		boolean hasUnit = unit == null || unit.trim().length() == 0 ? false : true;

		// Create spinner.
		Spinner spinner = new Spinner(composite, SWT.BORDER);
		spinner.setToolTipText(tooltip);
		// SWT ignores a minimum that is not below the current maximum, so the maximum is set
		// first. Without this, a minimum above the default maximum would be dropped.
		spinner.setMaximum(maximum);
		spinner.setMinimum(minimum);
		spinner.setIncrement(1);
		// The limit should fit the widest allowed value. For example, MAXIMUM_SCAN of 10000 needs
		// 5 characters and 2400 needs 4.
		spinner.setTextLimit(textLimit);
		spinner.setFont(FontsPalette.FONT_STANDARD.getFont());
		// If there is no unit label, the spinner spans two columns so the row still fills four.
		int hspan = 1;
		if (!hasUnit)
			hspan++;
		GridData spinnerGD = new GridData(SWT.LEFT, SWT.CENTER, false, false, hspan, 1);
		spinnerGD.widthHint = convertWidthInCharsToPixels(5);
		spinner.setLayoutData(spinnerGD);
		spinner.addModifyListener(new ModifyListener() {
			/*
			 * (non-Javadoc)
			 * @see {@link ModifyListener#modifyText(ModifyEvent)}
			 */
			@Override
			public void modifyText(ModifyEvent e) {
				setValid(validatePage());
			}
		});
		// The same key adapter is shared by every spinner. This works because it keeps no state.
		spinner.addKeyListener(spinnerKeyAdapter);

		// Create unit label.
		if (hasUnit) {
			label = new Label(composite, SWT.LEFT);
			label.setText(unit);
			label.setToolTipText(tooltip);
			label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			label.setFont(FontsPalette.FONT_STANDARD.getFont());
		}

		return spinner;
	}

	/**
	 * Creates the hover TextControl.
	 */
	protected void createTextHover() {
		// This is called at the start of createContents, when the page's shell is available to
		// parent the hover.
		fIC = TextHover.getInformationControlCreator().createInformationControl(getShell());
		// The hover is limited to a maximum of 450 by 600.
		fIC.setSizeConstraints(450, 600);
		fIC.setForegroundColor(ColorsPalette.COLOR_BLACK.getColor());
	}

	/**
	 * Initializes the display values.
	 */
	private void initialize(){

		// Every widget is null-checked, so each initializer can run regardless of which fields
		// were created.
		if (clearButton != null)
			clearButton.setSelection(NetworkActivator.getDefault().getClearBeforeStartPreference());
		if (removeNodesButton != null)
			removeNodesButton.setSelection(NetworkActivator.getDefault().getRemovedNotDiscoverdNodesPreference());
		if (initializeRemotesButton != null)
			initializeRemotesButton.setSelection(NetworkActivator.getDefault().getInitializeRemoteNodesPreference());
		if (scanSpinner != null)
			scanSpinner.setSelection(NetworkActivator.getDefault().getStopAtScanPreference());
		if (timeScansSpinner != null)
			timeScansSpinner.setSelection(NetworkActivator.getDefault().getTimeBetweenScansPreference());

		initializeRaw802Settings();
		initializeDigiMeshSettings();
		initializeZigbeeSettings();

		setValid(validatePage());
	}

	/**
	 * Initializes the display values for the raw 802.15.4 network settings.
	 */
	private void initializeRaw802Settings() {

		// The network keys "raw802.15.4", "digimesh" and "zigbee" must match those used in
		// performDefaults and performOk.
		if (rawTimeoutSpinner != null)
			rawTimeoutSpinner.setSelection(NetworkActivator.getDefault().getDiscoveryTimeoutPreference("raw802.15.4"));
	}

	/**
	 * Initializes the display values for the DigiMesh/SX settings.
	 */
	private void initializeDigiMeshSettings() {

		if (digiMeshTimeoutSpinner != null)
			digiMeshTimeoutSpinner.setSelection(NetworkActivator.getDefault().getDiscoveryTimeoutPreference("digimesh"));
		if (digiMeshTimeNodesSpinner != null)
			digiMeshTimeNodesSpinner.setSelection(NetworkActivator.getDefault().getTimeBetweenNodesPreference("digimesh"));
		if (digiMeshModeCombo != null) {
			// Items are added only here, and initialize runs once, from createContents.
			// performDefaults only changes the selection.
			for (DiscoveryMode mode : DiscoveryMode.values()) {
				digiMeshModeCombo.add(mode.getName());
				// Each mode is stored under its display name so the selection listener can map the
				// combo text back to it.
				digiMeshModeCombo.setData(mode.getName(), mode);
			}
			// The stored preference is a combo index. It equals the enum position because the
			// items were just added in values() order.
			digiMeshModeCombo.select(NetworkActivator.getDefault().getDiscoveryModePreference("digimesh"));
			// The help text is set here so the hover is correct before the user changes the
			// selection.
			DiscoveryMode mode = (DiscoveryMode)digiMeshModeCombo.getData(digiMeshModeCombo.getText());
			((Label)digiMeshModeCombo.getData()).setData(NLS.bind(MODE_DESCRIPTION, 
													              new Object[] {FLOOD_MODE_NAME, 
																            CASCADE_MODE_NAME,
																            mode.getName(),
																            mode.getDescription()}));
		}
	}

	/**
	 * Initializes the display values for the ZigBee settings.
	 */
	private void initializeZigbeeSettings() {

		if (zigbeeTimeoutSpinner != null)
			zigbeeTimeoutSpinner.setSelection(NetworkActivator.getDefault().getDiscoveryTimeoutPreference("zigbee"));
		if (zigbeeTimeNodesSpinner != null)
			zigbeeTimeNodesSpinner.setSelection(NetworkActivator.getDefault().getTimeBetweenNodesPreference("zigbee"));
		if (zigbeeModeCombo != null) {
			for (DiscoveryMode mode : DiscoveryMode.values()) {
				zigbeeModeCombo.add(mode.getName());
				zigbeeModeCombo.setData(mode.getName(), mode);
			}
			zigbeeModeCombo.select(NetworkActivator.getDefault().getDiscoveryModePreference("zigbee"));
			DiscoveryMode mode = (DiscoveryMode)zigbeeModeCombo.getData(zigbeeModeCombo.getText());
			((Label)zigbeeModeCombo.getData()).setData(NLS.bind(MODE_DESCRIPTION, 
													            new Object[] {FLOOD_MODE_NAME, 
																          CASCADE_MODE_NAME,
																          mode.getName(),
																          mode.getDescription()}));
		}
	}

	/**
	 * Validates the preferences page.
	 * 
	 * @return <code>true</code> if the page has been successfully validated, 
	 *         <code>false</code> otherwise.
	 */
	private boolean validatePage() {

		// Checks run in page order and stop at the first failure. Only that field's message is
		// shown until it is corrected.
		String tempError = null;

		// Validate scans spinner.
		tempError = validateTimeSpinner(scanSpinner, ERROR_STOP_AT_SCAN, null);
		if (tempError != null) {
			setErrorMessage(tempError);
			return false;
		}
		// Validate time between scans spinner.
		tempError = validateTimeSpinner(timeScansSpinner, ERROR_TIME_BETWEEN_SCANS, SECONDS_TEXT);
		if (tempError != null) {
			setErrorMessage(tempError);
			return false;
		}
		// Validate raw 802.15.4.
		if (!validateRaw802())
			return false;
		// Validate DigiMesh/SX.
		if (!validateDigiMesh())
			return false;
		// Validate ZigBee.
		if (!validateZigBee())
			return false;

		// The error message is cleared only when every field passes.
		setErrorMessage(null);
		return true;
	}

	/**
	 * Validates the raw 802.15.4 network configuration fields.
	 * 
	 * @return {@code true} if the fields are valid, {@code false}
	 *         otherwise.
	 */
	private boolean validateRaw802() {

		String tempError = validateTimeSpinner(rawTimeoutSpinner, ERROR_DISCOVERY_TIMEOUT, SECONDS_TEXT);
		if (tempError != null) {
			setErrorMessage(tempError);
			return false;
		}
		return true;
	}

	/**
	 * Validates the DigiMesh/SX network configuration fields.
	 * 
	 * @return {@code true} if the fields are valid, {@code false}
	 *         otherwise.
	 */
	private boolean validateDigiMesh() {

		String tempError = validateTimeSpinner(digiMeshTimeoutSpinner, ERROR_DISCOVERY_TIMEOUT, SECONDS_TEXT);
		if (tempError != null) {
			setErrorMessage(tempError);
			return false;
		}
		tempError = validateTimeSpinner(digiMeshTimeNodesSpinner, ERROR_TIME_BETWEEN_NODES, SECONDS_TEXT);
		if (tempError != null) {
			setErrorMessage(tempError);
			return false;
		}
		// An index of -1 means no mode is selected. That index is what performOk stores, so the
		// page stays invalid until a mode is chosen.
		if (digiMeshModeCombo.getSelectionIndex() == -1) {
			setErrorMessage(NLS.bind(ERROR_UNSPECIFIED_VALUE, DISCOVERY_MODE_TEXT));
			return false;
		}
		return true;
	}

	/**
	 * Validates the ZigBee network configuration fields.
	 * 
	 * @return {@code true} if the fields are valid, {@code false}
	 *         otherwise.
	 */
	private boolean validateZigBee() {

		String tempError = validateTimeSpinner(zigbeeTimeoutSpinner, ERROR_DISCOVERY_TIMEOUT, SECONDS_TEXT);
		if (tempError != null) {
			setErrorMessage(tempError);
			return false;
		}
		tempError = validateTimeSpinner(zigbeeTimeNodesSpinner, ERROR_TIME_BETWEEN_NODES, SECONDS_TEXT);
		if (tempError != null) {
			setErrorMessage(tempError);
			return false;
		}
		// This is the same rule as for DigiMesh: with no selected mode, there is no index to
		// store.
		if (zigbeeModeCombo.getSelectionIndex() == -1) {
			setErrorMessage(NLS.bind(ERROR_UNSPECIFIED_VALUE, DISCOVERY_MODE_TEXT));
			return false;
		}
		return true;
	}

	/**
	 * Validates the given time spinner.
	 * 
	 * <p>The spinner will be considered valid if:</p>
	 * <ul>
	 *   <li>It has a no empty value.</li>
	 *   <li>It does not have a value less than the minimum for the given
	 *       time units.<li>
	 *   <li>It does not have a value greater than the maximum for the given
	 *       time units.<li>
	 * </ul>
	 * 
	 * @param spinner The spinner to validate.
	 * @param messageFormat The format of the message in case of an error.
	 * @param unit The associated time unit.
	 * 
	 * @return {@code null} if the spinner has a correct value, an error
	 *         message with the corresponding error otherwise.
	 */
	protected String validateTimeSpinner(Spinner spinner, String messageFormat, String unit) {

		// The text is empty when the user erases every digit. That case gets the range message
		// too.
		String value = spinner.getText();
		// For the DigiMesh timeout this gives "Timeout must be between 5 seconds and 2400 seconds
		// (40 minutes) inclusive." With a null unit, only the bare numbers are shown, for example
		// "between 0 and 10000".
		if (value == null || value.trim().length() == 0)
			return NLS.bind(messageFormat, new Object[] {spinner.getMinimum()+(unit == null?"":" "+unit),
					                                     spinner.getMaximum()+
					                                     (unit == null?"":" "+unit+" ("+spinner.getMaximum()/60+" minutes)")});
		// Validate the number.		
		int val = -1;
		// The -1 fallback fails the minimum check only because every minimum is zero or more.
		try {
			val = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			// Non-numeric text keeps -1 and is reported as out of range.
		}
		// The range comes from the spinner itself, so changing the limits in createTimeSpinner
		// also changes what is accepted and reported here.
		if (val < spinner.getMinimum() || val > spinner.getMaximum()) {
			return NLS.bind(messageFormat,
					new Object[] {spinner.getMinimum()+(unit == null ? "" : " "+unit),
					              spinner.getMaximum()+(unit == null ? "" : " "+unit+" ("+spinner.getMaximum()/60+" minutes)")});
		}

		return null;
	}

	/**
	 * Method called when the default button is pressed.
	 * 
	 * @see {@link PreferencePage#performDefaults()}.
	 */
	@Override
	protected void performDefaults() {
		super.performDefaults();

		// Unlike initialize, nothing here is null-checked. This assumes createContents has already
		// built every widget.
		clearButton.setSelection(NetworkActivator.getDefault().getDefaultClearBeforeStartPreference());
		removeNodesButton.setSelection(NetworkActivator.getDefault().getDefaultRemovedNotDiscoverdNodesPreference());
		initializeRemotesButton.setSelection(NetworkActivator.getDefault().getDefaultInitializeRemoteNodesPreference());
		scanSpinner.setSelection(NetworkActivator.getDefault().getDefaultStopAtScanPreference());
		timeScansSpinner.setSelection(NetworkActivator.getDefault().getDefaultTimeBetweenScansPreference());
		rawTimeoutSpinner.setSelection(NetworkActivator.getDefault().getDefaultDiscoveryTimeoutPreference("raw802.15.4"));
		digiMeshTimeoutSpinner.setSelection(NetworkActivator.getDefault().getDefaultDiscoveryTimeoutPreference("digimesh"));
		digiMeshTimeNodesSpinner.setSelection(NetworkActivator.getDefault().getDefaultTimeBetweenNodesPreference("digimesh"));
		digiMeshModeCombo.select(NetworkActivator.getDefault().getDefaultDiscoveryModePreference("digimesh"));
		digiMeshModeCombo.notifyListeners(SWT.Selection, new Event());
		zigbeeTimeoutSpinner.setSelection(NetworkActivator.getDefault().getDefaultDiscoveryTimeoutPreference("zigbee"));
		zigbeeTimeNodesSpinner.setSelection(NetworkActivator.getDefault().getDefaultTimeBetweenNodesPreference("zigbee"));
		zigbeeModeCombo.select(NetworkActivator.getDefault().getDefaultDiscoveryModePreference("zigbee"));
		zigbeeModeCombo.notifyListeners(SWT.Selection, new Event());

		setValid(validatePage());
	}

	/**
	 * Method declared on IPreferencePage.
	 * 
	 * @see {@link IPreferencePage#performOk()}.
	 */
	@Override
	public boolean performOk() {

		// Store values.
		NetworkActivator.getDefault().setClearBeforeStartPreference(clearButton.getSelection());
		// Nothing is re-validated before storing. This relies on setValid(false) having kept the
		// page from being accepted while any field was invalid.
		NetworkActivator.getDefault().setRemovedNotDiscoverdNodesPreference(removeNodesButton.getSelection());
		NetworkActivator.getDefault().setInitializeRemoteNodesPreference(initializeRemotesButton.getSelection());
		NetworkActivator.getDefault().setTimeBetweenScansPreference(timeScansSpinner.getSelection());
		NetworkActivator.getDefault().setStopAtScanPreference(scanSpinner.getSelection());
		NetworkActivator.getDefault().setDiscoveryTimeoutPreference("raw802.15.4", rawTimeoutSpinner.getSelection());
		NetworkActivator.getDefault().setDiscoveryTimeoutPreference("digimesh", digiMeshTimeoutSpinner.getSelection());
		NetworkActivator.getDefault().setTimeBetweenNodesPreference("digimesh", digiMeshTimeNodesSpinner.getSelection());
		// The combo index is stored, not DiscoveryMode.getId(). The two match only while the enum
		// order matches the order the items were added.
		NetworkActivator.getDefault().setDiscoveryModePreference("digimesh", digiMeshModeCombo.getSelectionIndex());
		NetworkActivator.getDefault().setDiscoveryTimeoutPreference("zigbee", zigbeeTimeoutSpinner.getSelection());
		NetworkActivator.getDefault().setTimeBetweenNodesPreference("zigbee", zigbeeTimeNodesSpinner.getSelection());
		NetworkActivator.getDefault().setDiscoveryModePreference("zigbee", zigbeeModeCombo.getSelectionIndex());

		return true;
	}

	/**
	 * Disposes the preference page.
	 * 
	 * @see {@link PreferencePage#dispose()}.
	 */
	@Override
	public void dispose() {

		// Dispose text hover.
		if (fIC != null)
			fIC.dispose();
		// Setting the field to null makes a second dispose harmless. fIC is null when
		// createContents never ran, so the check above is needed.
		fIC = null;

		// The hover is released before the superclass disposes the page's own resources.
		super.dispose();
	}

}
