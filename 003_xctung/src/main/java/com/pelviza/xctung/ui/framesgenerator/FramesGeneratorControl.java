/*
 * Builds XBee API frames from user input in an SWT panel: the user picks a protocol, an output
 * mode and a frame type, and one setting control is created per frame parameter from the
 * definitions supplied by the frames manager, filtered against the attached device's hardware and
 * protocol. Selection flows strictly protocol, then frame type, then buildParameterControls, which
 * ends by calling generateFrame. generateFrame concatenates the frame type byte and every
 * parameter's bytes, builds the packet, writes back the length and checksum, shows the hex text
 * and tells listeners whether the fields were valid. The panel can start from an existing packet,
 * parsing its bytes back into the controls, or from the device's own protocol and mode.
 */
package com.pelviza.xctung.ui.framesgenerator;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbee.models.TLV;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.packet.XBeeAPIType;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.packet.common.SecuredRemoteATCommandPacket;
import com.pelviza.xbee.packet.devicecloud.DeviceRequestPacket;
import com.pelviza.xbee.packet.devicecloud.SendDataRequestPacket;
import com.pelviza.xbee.packet.thread.CoAPPassthruRxRequestPacket;
import com.pelviza.xbee.packet.thread.CoAPPassthruRxResponsePacket;
import com.pelviza.xbee.packet.thread.CoAPPassthruTxRequestPacket;
import com.pelviza.xbee.packet.thread.CoAPPassthruTxResponsePacket;
import com.pelviza.xbee.packet.thread.CoAPTxRequestPacket;
import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.utils.ParsingUtils;
import com.pelviza.xctung.managers.FramesGeneratorAPIFramesManager;
import com.pelviza.xctung.ui.framesgenerator.models.FramesGeneratorAPIFrame;
import com.pelviza.xctung.ui.framesgenerator.models.FramesGeneratorAPIParameter;
import com.pelviza.xctung.ui.util.TextUtils;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.widgets.RoundedComposite;
import com.pelviza.xctung.xbee.XBeeAddon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * settingControls holds only the frame-specific parameter controls, in display and byte order. The
 * start delimiter, length, frame type and checksum controls are kept in their own fields and never
 * enter that list, so loops over settingControls see only the frame data after the frame type
 * byte.
 */
public class FramesGeneratorControl extends Composite {

	// Constants.
	public static final String PROTOCOL_ALL = "All"; //$NON-NLS-1$

	// Variables.
	private ArrayList<FramesGeneratorSettingControl> settingControls = new ArrayList<FramesGeneratorSettingControl>();

	/**
	 * Frames offered for the selected protocol, in the same order as the frame type combo items.
	 * Frames are matched back to the combo by comparing toString with the item text.
	 */
	private ArrayList<FramesGeneratorAPIFrame> protocolFrames;

	private Combo protocolCombo;
	/**
	 * Each item's text is also the key under which its XBeeMode is stored with setData, so the
	 * selected mode is recovered from the combo text.
	 */
	Combo modeCombo;
	private Combo frameTypeCombo;

	private Label byteCountLabel;
	private Composite settingsComposite;
	private ScrolledComposite scrollComposite;

	private FramesGeneratorAPIFramesManager framesManager;
	private FramesGeneratorAPIFrame selectedFrame;
	/**
	 * These four fixed parameters appear in every frame. They are disabled, so their values are
	 * only written by code: the delimiter by its default, and the length, frame type and checksum
	 * during build and generation.
	 */
	private FramesGeneratorAPIParameter delimiterParameter;
	FramesGeneratorAPIParameter lengthParameter;
	private FramesGeneratorAPIParameter frameTypeParameter;
	private FramesGeneratorAPIParameter checksumParameter;

	/**
	 * Packet whose bytes are parsed into the controls at the end of the constructor. When null,
	 * the initial protocol comes from the device, if there is one, or stays on the first protocol
	 * in the list.
	 */
	private XBeePacket framePacket;

	/**
	 * Texts of the last protocol and frame type acted on. They let onProtocolSelected and
	 * onFrameTypeSelected skip the clear-and-rebuild when the same item is selected again.
	 */
	private String selectedProtocol, selectedFrameName;
	/**
	 * Stays null if the constructor returns early because no protocols exist. Otherwise it starts
	 * as API and is later replaced by the device mode or the mode combo selection.
	 */
	XBeeMode currentMode;

	/**
	 * Last generated frame in the chosen mode. It is replaced with an empty array whenever
	 * validation or packet generation fails, so callers get no stale frame after a failure.
	 */
	private byte[] packetBytes = new byte[0];

	// Parameter generators.
	private FramesGeneratorSettingControl delimiterSetting;
	/**
	 * The length, frame type and checksum controls are rebuilt together with the other controls on
	 * each frame change. generateFrame uses a null or disposed checksumSetting to detect that
	 * nothing has been built yet.
	 */
	private FramesGeneratorSettingControl lengthSetting;
	private FramesGeneratorSettingControl frameTypeSetting;
	private FramesGeneratorSettingControl checksumSetting;

	private Text generatedFrameText;

	/**
	 * May be null. When it is, parameter filtering uses only the selected protocol, and the
	 * constructor makes no attempt to preselect a protocol.
	 */
	private XBeeDevice device;

	/**
	 * Every listener is told the outcome of each generateFrame run through fieldsValidated.
	 */
	private ArrayList<FramesGeneratorListener> listeners = new ArrayList<FramesGeneratorListener>();

	/**
	 * Only read in the constructor, where it enables or disables the mode combo. The mode can
	 * still be changed in code from the device.
	 */
	private boolean modeSelectable;

	/**
	 * Creates a new XBee API Packet composite to generate XBee frames.
	 * 
	 * @param parent
	 *            the parent composite.
	 * @param modeSelectable
	 *            {@code true} to make the mode selectable, {@code false} otherwise.
	 */
	public FramesGeneratorControl(Composite parent, XBeePacket framePacket, XBeeDevice device, boolean modeSelectable) {
		super(parent, SWT.NONE);

		final FramesGeneratorControl self = this;

		this.device = device;
		this.framePacket = framePacket;
		this.modeSelectable = modeSelectable;

		// Get the API Frames Manager.
		framesManager = XctungPlugin.getDefault().getFramesGeneratorAPIFramesManager();

		// Initialize XBee packet parameters shown in all frames.
		delimiterParameter = new FramesGeneratorAPIParameter("Start delimiter", //$NON-NLS-1$
				0, "Start delimiter of the XBee API frame. Always set to 7E."); //$NON-NLS-1$
		// The delimiter is fixed at exactly one byte with the value 7E. It is not counted in the
		// length field or in the checksum.
		delimiterParameter.setBytesMax(1);
		delimiterParameter.setBytesMin(1);
		delimiterParameter.setDefaultValue("7E"); //$NON-NLS-1$
		delimiterParameter.setEnabled(false);

		// The length field has no default value. generateFrame fills it with two bytes computed
		// from the frame data, and the anonymous control below validates it.
		lengthParameter = new FramesGeneratorAPIParameter("Length", //$NON-NLS-1$
				0, "Number of bytes between length and checksum fields."); //$NON-NLS-1$
		lengthParameter.setBytesMax(2);
		lengthParameter.setBytesMin(2);
		lengthParameter.setEnabled(false);

		frameTypeParameter = new FramesGeneratorAPIParameter("Frame type", //$NON-NLS-1$
				0, "Indicates the frame type (API) of the XBee API frame."); //$NON-NLS-1$
		frameTypeParameter.setBytesMax(1);
		frameTypeParameter.setBytesMin(1);
		frameTypeParameter.setEnabled(false);

		checksumParameter = new FramesGeneratorAPIParameter("Checksum", //$NON-NLS-1$
				0, "FF minus 8-bit sum of bytes between the length and checksum fields."); //$NON-NLS-1$
		checksumParameter.setBytesMax(1);
		checksumParameter.setBytesMin(1);
		checksumParameter.setEnabled(false);

		GridLayout packetLayout = new GridLayout(1, false);
		packetLayout.marginWidth = 0;
		packetLayout.marginHeight = 0;
		self.setLayout(packetLayout);
		self.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// A RoundedComposite parent exposes its fill colour through getBackgroundColor, so that
		// colour is used instead of the widget background. This keeps the panel matching the
		// rounded area it sits in.
		if (parent instanceof RoundedComposite)
			self.setBackground(((RoundedComposite) parent).getBackgroundColor());
		else
			self.setBackground(parent.getBackground());
		// INHERIT_FORCE makes every child control paint with this composite's background unless it
		// sets its own colour. This is why several inner composites explicitly set white.
		self.setBackgroundMode(SWT.INHERIT_FORCE);

		Composite controlsComposite = new Composite(this, SWT.NONE);
		// There are four columns: protocol label and combo, then mode label and combo, on one row.
		// Later rows span all four columns, or three for the frame type combo next to its label.
		GridLayout controlsLayout = new GridLayout(4, false);
		controlsLayout.marginHeight = 0;
		controlsLayout.marginWidth = 0;
		controlsComposite.setLayout(controlsLayout);
		controlsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		controlsComposite.setBackgroundMode(SWT.INHERIT_FORCE);

		// Protocol combo.
		Label protocolLabel = new Label(controlsComposite, SWT.NONE);
		protocolLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		protocolLabel.setText("Protocol:"); //$NON-NLS-1$
		protocolLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		protocolCombo = new Combo(controlsComposite, SWT.READ_ONLY);
		GridData protocolGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		protocolCombo.setLayoutData(protocolGD);
		protocolCombo.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		protocolCombo.setFont(FontsPalette.FONT_STANDARD.getFont());
		protocolCombo.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				self.onProtocolSelected();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {}
		});

		// Mode label.
		Label modeLabel = new Label(controlsComposite, SWT.NONE);
		modeLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		modeLabel.setText("Mode:"); //$NON-NLS-1$
		modeLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		modeCombo = new Combo(controlsComposite, SWT.READ_ONLY);
		GridData packetGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		modeCombo.setLayoutData(packetGD);
		modeCombo.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		modeCombo.setFont(FontsPalette.FONT_STANDARD.getFont());
		modeCombo.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// The mode stored under the selected text via setData is read back, for example
				// XBeeMode.API_ESCAPE for the API_ESCAPE item.
				XBeeMode tmpMode = (XBeeMode) modeCombo.getData(modeCombo.getText());
				// The frame is rebuilt only when the mode actually changes. Reselecting the
				// current mode does nothing, since the mode affects only how the bytes are
				// serialized.
				if (currentMode == null || currentMode != tmpMode) {
					currentMode = tmpMode;
					generateFrame();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {}
		});

		// Frame type combo.
		Label frameTypeLabel = new Label(controlsComposite, SWT.NONE);
		frameTypeLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		frameTypeLabel.setText("Frame type:"); //$NON-NLS-1$
		frameTypeLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		frameTypeCombo = new Combo(controlsComposite, SWT.READ_ONLY);
		GridData frameTypeGD = new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1);
		frameTypeCombo.setLayoutData(frameTypeGD);
		frameTypeCombo.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		frameTypeCombo.setVisibleItemCount(25);
		frameTypeCombo.setFont(FontsPalette.FONT_STANDARD.getFont());
		frameTypeCombo.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				self.onFrameTypeSelected();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {}
		});

		// Frame parameters title.
		Label frameParametersLabel = new Label(controlsComposite, SWT.NONE);
		frameParametersLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 4, 1));
		frameParametersLabel.setText("Frame parameters:"); //$NON-NLS-1$
		frameParametersLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

		// Frame parameters composite and parameters.
		Composite frameParametersComposite = new Composite(controlsComposite, SWT.NONE);
		GridLayout frameParamsLayout = new GridLayout(1, false);
		frameParamsLayout.marginTop = 5;
		frameParametersComposite.setLayout(frameParamsLayout);
		frameParametersComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		frameParametersComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());

		scrollComposite = new ScrolledComposite(frameParametersComposite,
				SWT.H_SCROLL | SWT.V_SCROLL);
		GridLayout scrollLayout = new GridLayout(1, false);
		scrollLayout.marginHeight = 0;
		scrollLayout.marginWidth = 0;
		scrollComposite.setLayout(scrollLayout);
		GridData gdSettingsComposite = new GridData(SWT.FILL, SWT.FILL, true, true);
		scrollComposite.setLayoutData(gdSettingsComposite);
		scrollComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		// With both expand flags set, the content fills the viewport. Scrollbars appear only once
		// the viewport is smaller than the minimum height that updateControlHeight sets.
		scrollComposite.setExpandHorizontal(true);
		scrollComposite.setExpandVertical(true);

		settingsComposite = new Composite(scrollComposite, SWT.NONE);
		GridLayout settingsLayout = new GridLayout(1, false);
		settingsLayout.marginHeight = 0;
		settingsLayout.marginWidth = 0;
		settingsComposite.setLayout(settingsLayout);
		GridData gdSC = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The parameter build that follows returns at once here, because no frame is selected yet.
		// The real controls are created later through onProtocolSelected.
		settingsComposite.setLayoutData(gdSC);

		// Set the composite inside the scrolled composite.
		scrollComposite.setContent(settingsComposite);

		// Build the parameter controls.
		buildParameterControls();

		// Generated frame title.
		Label generatedFrameLabel = new Label(controlsComposite, SWT.NONE);
		generatedFrameLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 4, 1));
		generatedFrameLabel.setText("Generated frame:"); //$NON-NLS-1$
		generatedFrameLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

		// Generated frame.
		Composite packetComposite = new Composite(controlsComposite, SWT.NONE);
		GridLayout packetCLayout = new GridLayout(1, false);
		packetCLayout.marginRight = 0;
		packetComposite.setLayout(packetCLayout);
		GridData gdPC = new GridData(SWT.FILL, SWT.FILL, true, false, 4, 1);
		// The generated frame area keeps a fixed 72 pixel height. Long frames wrap and scroll
		// vertically inside it instead of growing the panel.
		gdPC.minimumHeight = 72;
		gdPC.heightHint = 72;
		packetComposite.setLayoutData(gdPC);
		packetComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		generatedFrameText = new Text(packetComposite, SWT.WRAP | SWT.V_SCROLL);
		GridData generatedGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		generatedFrameText.setLayoutData(generatedGD);
		generatedFrameText.setEditable(false);
		generatedFrameText.setFont(FontsPalette.FONT_STANDARD_MONO.getFont());
		generatedFrameText.setBackground(ColorsPalette.COLOR_WHITE.getColor());

		// Byte count.
		byteCountLabel = new Label(controlsComposite, SWT.LEFT);
		GridData bcGD = new GridData(SWT.RIGHT, SWT.FILL, true, false, 4, 1);
		byteCountLabel.setLayoutData(bcGD);
		byteCountLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

		// With no protocols the panel stays empty: the mode combo gets no items, currentMode stays
		// null and no frame is ever built.
		ArrayList<String> protocols = framesManager.getProtocols();
		if (protocols == null || protocols.size() == 0)
			return;

		// The text and data pairs here are what findModeIndex and the mode listener rely on. API
		// is at index 0, which is also findModeIndex's fallback.
		modeCombo.add(XBeeMode.API.toString());
		modeCombo.setData(XBeeMode.API.toString(), XBeeMode.API);
		modeCombo.add(XBeeMode.API_ESCAPE.toString());
		modeCombo.setData(XBeeMode.API_ESCAPE.toString(), XBeeMode.API_ESCAPE);
		modeCombo.select(0);
		currentMode = XBeeMode.API;

		modeCombo.setEnabled(modeSelectable);

		// Sort the protocols.
		Collections.sort(protocols);
		// After the alphabetical sort, "All" is moved to the front. For example, ["Zigbee", "All",
		// "802.15.4"] sorts to ["802.15.4", "All", "Zigbee"] and ends as ["All", "802.15.4",
		// "Zigbee"].
		if (protocols.contains(PROTOCOL_ALL)) {
			protocols.remove(PROTOCOL_ALL);
			protocols.add(0, PROTOCOL_ALL);
		}

		protocolCombo.setItems(protocols.toArray(new String[protocols.size()]));
		protocolCombo.select(0);
		// A programmatic select does not fire SWT selection listeners, so the handler is called
		// directly. This fills the frame types and builds the first frame.
		onProtocolSelected();

		// Loading from a packet reads device.getMode(), so a non-null framePacket is expected to
		// come with a non-null device.
		if (this.framePacket != null)
			selectFromPacket();
		else {
			if (this.device != null)
				selectProtocolFromDevice();
		}
	}

	/**
	 * Builds the different parameter controls and adds them to their sub-composite
	 * inside each 'Frame parameter' widget.
	 */
	private void buildParameterControls() {
		// This is the case for the call made from the constructor, before any frame exists.
		// Controls are only built once onFrameTypeSelected has set selectedFrame.
		if (selectedFrame == null)
			return;

		// Delimiter.
		delimiterSetting = new FramesGeneratorSettingControl(settingsComposite, delimiterParameter, this);

		// Length.
		lengthSetting = new FramesGeneratorSettingControl(settingsComposite, lengthParameter, this) {

			// Variables.
			private boolean valid = true;
			// parsedBytes keeps the bytes from the last non-empty text, and stays null until then.
			// An empty text is accepted without touching it.
			private String errorMessage;
			private byte[] parsedBytes;

			@Override
			public boolean validateParameter() {
				valid = true;
				// Reset error message.
				errorMessage = null;

				String value = getText().trim();

				// Check if the value is size is zero.
				if (value.length() == 0) {
					// An empty length is treated as valid and skips updateStatusDisplay.
					// generateFrame clears the field this way whenever the other parameters are
					// invalid.
					valid = true;
					return true;
				}

				// Update parsed bytes.
				String[] byteStrings = value.split(" ");
				parsedBytes = new byte[byteStrings.length];
				for (int i = 0; i < byteStrings.length; i++) {
					// Tokens are read as hex separated by single spaces, so "00 0B" gives {0x00,
					// 0x0B}. A non-hex token, or an empty token produced by two adjacent spaces,
					// makes parseInt throw a NumberFormatException, which is not caught here.
					parsedBytes[i] = (byte) Integer.parseInt(byteStrings[i], 16);
				}

				// The ceiling is an all-0xFF array as long as getBytesMax, two bytes for the
				// length. The error message shows it both as an integer and in its hex form.
				byte[] byteArray = new byte[lengthParameter.getBytesMax()];
				for (int i = 0; i < byteArray.length; i++) {
					byteArray[i] = (byte) 0xFF;
				}

				// Check if the length is bigger than the maximum allowed.
				int maxLength = ParsingUtils.byteArrayToInt(byteArray);
				int length = ParsingUtils.byteArrayToInt(parsedBytes);
				if (length > maxLength) {
					errorMessage = "The length cannot be more than " + maxLength + " (" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							+ ParsingUtils.byteArrayToHexString(byteArray) + ").";
					valid = false;
				}

				updateStatusDisplay(valid);

				return valid;
			}

			@Override
			protected String getValidationErrorMessage() {
				return errorMessage;
			}

			@Override
			public boolean isValidParameter() {
				return valid;
			}

			@Override
			public byte[] getParameterByteArray() {
				return parsedBytes;
			}
		};

		// Frame type.
		frameTypeSetting = new FramesGeneratorSettingControl(settingsComposite, frameTypeParameter, this);

		// Other frame parameters.
		ArrayList<FramesGeneratorAPIParameter> parameters = new ArrayList<FramesGeneratorAPIParameter>(
				selectedFrame.getParameters());

		// Auxiliary list to avoid duplicated parameters.
		ArrayList<FramesGeneratorAPIParameter> tmpParams = new ArrayList<FramesGeneratorAPIParameter>();

		// Filter parameters according to device model and protocol.
		Iterator<FramesGeneratorAPIParameter> it = parameters.iterator();
		// Parameters that do not apply are removed from the working copy. Those that do apply and
		// carry hardware or protocol restrictions are also collected in tmpParams, so that only
		// one variant per name survives.
		while (it.hasNext()) {
			FramesGeneratorAPIParameter parameter = it.next();

			// Parameters without applicable hardware versions and protocols are always kept.
			ArrayList<HardwareVersionEnum> applicableHardwareVersions = parameter.getApplicableHwVersions();
			ArrayList<String> applicableProtocols = parameter.getApplicableProtocols();

			// Unrestricted parameters stay in the list but are not added to tmpParams. They can
			// still be dropped by the same-name cleanup below if a restricted variant with their
			// name was chosen.
			if (applicableHardwareVersions == null && applicableProtocols == null)
				continue;

			// Without a device, no hardware check is possible. Any parameter limited to hardware
			// versions is dropped, and a protocol-limited one is kept only when its list contains
			// the selected protocol text.
			if (device == null) {
				if (applicableHardwareVersions == null && (applicableProtocols == null
						|| applicableProtocols.contains(protocolCombo.getText()))) {
					FramesGeneratorControl.addApplicableParameter(tmpParams, parameter);
				} else {
					it.remove();
				}
				continue;
			}

			boolean isXB3 = false;
			if (device.getHardwareVersion() != null)
				isXB3 = XBeeAddon.isXBee3Device(device.getHardwareVersion().getValue());
			boolean isZ3 = false;
			if (device.getXBeeProtocol().equals(XBeeProtocol.ZIGBEE) && isXB3)
				isZ3 = true;

			// An XBee3 module running Zigbee is reported as "Zigbee 3.0". Any other device uses
			// its protocol description, which is then compared, ignoring case, with the selected
			// protocol.
			String deviceProtocol = isZ3 ? "Zigbee 3.0" : device.getXBeeProtocol().getDescription(); //$NON-NLS-1$
			boolean compatibleProtocol = protocolCombo.getText().equalsIgnoreCase(deviceProtocol);

			// When the selected protocol is the device's own, a parameter is kept if either its
			// hardware list contains the device hardware or its protocol list contains the
			// protocol. A match on one list is enough.
			if (compatibleProtocol) {
				// Only add the parameter if its applicable hardware versions contain the device
				// hardware or its applicable protocols contain the selected protocol.
				boolean applicable = applicableHardwareVersions != null && device.getHardwareVersion() != null
						&& applicableHardwareVersions.contains(
						HardwareVersionEnum.get(device.getHardwareVersion().getValue()));
				applicable = applicable
						|| applicableProtocols != null && applicableProtocols.contains(protocolCombo.getText());

				if (applicable)
					FramesGeneratorControl.addApplicableParameter(tmpParams, parameter);
				else
					it.remove();
			} else {
				// Remove the parameter if the applicable hardware versions or protocols do not
				// contain the device hardware or the selected protocol.
				if ((applicableHardwareVersions != null && (device.getHardwareVersion() == null
						|| !applicableHardwareVersions.contains(
						HardwareVersionEnum.get(device.getHardwareVersion().getValue()))))
						|| (applicableProtocols != null && !applicableProtocols.contains(protocolCombo.getText()))) {
					// Reached for a protocol other than the device's own. Here the parameter is
					// dropped as soon as a present hardware list misses the device hardware, or a
					// present protocol list misses the selected protocol, so both lists must
					// agree.
					it.remove();
				} else {
					FramesGeneratorControl.addApplicableParameter(tmpParams, parameter);
				}
			}
		}

		// Clean with same name but different models/protocols.
		for (FramesGeneratorAPIParameter param : tmpParams) {
			// For every chosen restricted variant, all other parameters with the same name but not
			// equal to it are removed. This leaves one entry per name, for example one "RF data"
			// definition instead of one per hardware version.
			it = parameters.iterator();
			while (it.hasNext()) {
				FramesGeneratorAPIParameter fgaparam = it.next();
				if (!fgaparam.getName().equals(param.getName()))
					continue;
				if (!fgaparam.equals(param))
					it.remove();
			}
		}

		// Creation order sets both the on-screen order and the order in which generateFrame copies
		// the bytes into the frame. That order is the order of the frame definition.
		for (FramesGeneratorAPIParameter parameter : parameters) {
			settingControls.add(new FramesGeneratorSettingControl(settingsComposite, parameter, this));
		}

		// Checksum.
		checksumSetting = new FramesGeneratorSettingControl(settingsComposite, checksumParameter, this);

		// The frame type is written as one hex byte, for example 16 becomes "10".
		frameTypeSetting.updateValue(HexUtils.integerToHexString(selectedFrame.getFrameType(), 1));

		// Each parameter is validated before the first generation, so that isValidParameter
		// reflects the default values.
		for (FramesGeneratorSettingControl control : settingControls) {
			control.validateParameter();
		}

		updateControlHeight();

		// Create the packet.
		generateFrame();
	}

	/**
	 * The minimum height of the scrolled content is computed as the sum of each setting control's
	 * height plus the layout's vertical spacing. This makes the scrollbars appear once the
	 * parameters no longer fit.
	 */
	public void updateControlHeight() {
		int heightAll = 0;
		try {
			// Delimiter.
			heightAll += delimiterSetting.getHeight()
					+ ((GridLayout) settingsComposite.getLayout()).verticalSpacing;
			// Length.
			heightAll += lengthSetting.getHeight() + ((GridLayout) settingsComposite.getLayout()).verticalSpacing;
			// Frame type.
			heightAll += frameTypeSetting.getHeight() + ((GridLayout) settingsComposite.getLayout()).verticalSpacing;
			// Other parameters.
			for (FramesGeneratorSettingControl control : settingControls) {
				heightAll += control.getHeight()
						+ ((GridLayout) settingsComposite.getLayout()).verticalSpacing;
			}
			// Checksum.
			heightAll += checksumSetting.getHeight()
					+ ((GridLayout) settingsComposite.getLayout()).verticalSpacing;
		} catch (Exception e) {
			// Any failure, such as a setting field still null before the first build, leaves the
			// previous minimum height untouched.
			return;
		}

		scrollComposite.setMinHeight(heightAll);
		settingsComposite.layout();
	}

	/**
	 * Called when the protocol selection has changed to select the corresponding
	 * frame types.
	 */
	final void onProtocolSelected() {
		// Clear frame type combo if the protocol has changed.
		if (selectedProtocol == null || !selectedProtocol.equals(protocolCombo.getText())) {
			// Clear data.
			selectedProtocol = protocolCombo.getText();
			frameTypeCombo.removeAll();
			// Clearing the remembered frame name stops onFrameTypeSelected from skipping the
			// rebuild when the new protocol's first frame has the same label.
			selectedFrameName = null;
			selectedFrame = null;
			// The device is passed along, so the manager decides which frames the selected
			// protocol offers for it.
			protocolFrames = framesManager.getProtocolFrames(selectedProtocol, device);

			// Check if there are any frames for the protocol.
			if (protocolFrames != null && protocolFrames.size() > 0) {
				// Fill frame types combo.
				String[] items = new String[protocolFrames.size()];
				for (int i = 0; i < items.length; i++)
					items[i] = protocolFrames.get(i).toString();
				frameTypeCombo.setItems(items);
				// The first frame type is selected and its handler is called directly, because
				// select fires no event.
				frameTypeCombo.select(0);
				onFrameTypeSelected();
			}

			updateRfDataMaxBytes();
		}
	}

	/**
	 * Called when the frame type selection has changed to update all parameter
	 * controls.
	 */
	final void onFrameTypeSelected() {
		// No need to rebuild parameters controls if the frame type is the same.
		if (selectedFrameName != null && selectedFrameName.equals(frameTypeCombo.getText()))
			return;
		selectedFrameName = frameTypeCombo.getText();

		// All children of the settings area are disposed, including the fixed delimiter, length,
		// frame type and checksum controls. buildParameterControls recreates every one of them.
		settingControls.clear();

		// Clear all parameter settings controls.
		for (Control control : settingsComposite.getChildren())
			control.dispose();

		if (protocolFrames == null || protocolFrames.size() == 0)
			return;

		// The frame is found by its label. With no match, nothing is rebuilt and the settings area
		// stays empty.
		for (FramesGeneratorAPIFrame frame : protocolFrames) {
			if (frame.toString().equals(selectedFrameName)) {
				selectedFrame = frame;
				buildParameterControls();
				break;
			}
		}
		updateRfDataMaxBytes();
	}

	/**
	 * The frame's maximum "RF data" size is taken from the frame type and the selected protocol,
	 * then pushed to every setting control with that name. Frame types not listed below leave the
	 * limits unchanged.
	 */
	private void updateRfDataMaxBytes() {
		FramesGeneratorAPIFrame selectedframe = null;
		for (FramesGeneratorAPIFrame frame : protocolFrames) {
			if (frame.toString().equalsIgnoreCase(selectedFrameName)) {
				selectedframe = frame;
				break;
			}
		}
		if (selectedframe == null)
			return;
		int bytes = -1;
		// For example, a TX_64 frame with the XTend protocol selected gets 2048 bytes, the same
		// frame with XLR gets 1600, and any other protocol gets 256.
		if (selectedframe.getFrameType() == XBeeAPIType.TX_16.getValue()
				|| selectedframe.getFrameType() == XBeeAPIType.TX_64.getValue()) {
			// 256 bytes for all protocols except XTend where the value is 2048 and XLR
			// where the value is 1600.
			bytes = 256;
			if (selectedProtocol.equalsIgnoreCase(XBeeProtocol.XTEND.getDescription())
					|| selectedProtocol.equalsIgnoreCase(XBeeProtocol.XTEND_DM.getDescription()))
				bytes = 2048;
			else if (selectedProtocol.equalsIgnoreCase(XBeeProtocol.XLR.getDescription())
					|| selectedProtocol.equalsIgnoreCase(XBeeProtocol.XLR_MODULE.getDescription()))
				bytes = 1600;
		} else if (selectedframe.getFrameType() == XBeeAPIType.TX_IPV4.getValue()
				|| selectedframe.getFrameType() == XBeeAPIType.RX_IPV4.getValue()) {
			// 1400 bytes for all protocols except cellular where the value is 1500.
			bytes = 1400;
			if (selectedProtocol.equalsIgnoreCase(XBeeProtocol.CELLULAR.getDescription()))
				bytes = 1500;
		} else if (selectedframe.getFrameType() == XBeeAPIType.USER_DATA_RELAY.getValue()
				|| selectedframe.getFrameType() == XBeeAPIType.USER_DATA_RELAY_OUTPUT.getValue()) {
			// 255 bytes for all protocols except cellular where the value is 1500 and mesh
			// which is 184
			bytes = 255;
			if (selectedProtocol.equalsIgnoreCase(XBeeProtocol.DIGI_MESH.getDescription()))
				bytes = 184;
			else if (selectedProtocol.equalsIgnoreCase(XBeeProtocol.CELLULAR.getDescription()))
				bytes = 1500;
		}

		if (bytes < 0)
			return;

		// Only direct children of the settings area are inspected, which is where every setting
		// control is created. Names are compared ignoring case.
		for (Control control : settingsComposite.getChildren()) {
			if (control instanceof FramesGeneratorSettingControl) {
				FramesGeneratorSettingControl setting = (FramesGeneratorSettingControl) control;
				if (setting.getParameter().getName().equalsIgnoreCase("RF data")) //$NON-NLS-1$
					setting.updateMaxBytes(bytes);
			}
		}
	}

	/**
	 * Generates the XBee frame as the user changes the different frame parameters.
	 */
	public void generateFrame() {
		// Nothing to generate if the parameter controls are not built or are disposed.
		if (checksumSetting == null || checksumSetting.isDisposed())
			return;

		// Check all parameters are valid, and have data inside them.
		boolean valid = true;
		// Checking stops at the first invalid control. The paired length fields below are checked
		// only for the frame types that carry them.
		for (FramesGeneratorSettingControl control : settingControls) {
			if (!control.isValidParameter()) {
				valid = false;
				break;
			}

			// Check special fields associated with a field length.
			boolean lengthField = true;
			if (selectedFrame.getFrameType() == XBeeAPIType.CREATE_SOURCE_ROUTE.getValue()
					|| selectedFrame.getFrameType() == XBeeAPIType.ROUTE_RECORD_INDICATOR.getValue()) {
				if (control.getParameter().getName().equals("Addresses")) { //$NON-NLS-1$
					// Each address takes two bytes, so the "Number of addresses" value fixes the
					// size of the "Addresses" field. For example, a count of 03 requires exactly 6
					// address bytes.
					int addrNum = 0;
					// Get the field of the number of addresses.
					for (FramesGeneratorSettingControl ctrl : settingControls) {
						if (ctrl.getParameter().getName().equals("Number of addresses")) { //$NON-NLS-1$
							addrNum = ByteUtils.byteArrayToInt(ctrl.getParameterByteArray());
							break;
						}
					}
					// Only 2 bytes per address are admitted.
					if (addrNum << 1 != control.getParameterByteArray().length) {
						control.updateStatusDisplay(false);
						control.setValidationErrorMessage(
								String.format("Invalid number of addresses, it should be %d.", addrNum)); //$NON-NLS-1$
						lengthField = false;
					} else {
						control.updateStatusDisplay(true);
						control.setValidationErrorMessage(null);
					}
				}
			} else if (selectedFrame.getFrameType() == XBeeAPIType.SECURED_REMOTE_AT_COMMAND_REQUEST.getValue()) {
				if (control.getParameter().getName().equals("Password")) { //$NON-NLS-1$
					// The "Password" field must be exactly as long as the value in the "Password
					// length" field. For example, a length of 04 requires 4 password bytes.
					int pwdLen = 0;
					// Get the field of the password length.
					for (FramesGeneratorSettingControl ctrl : settingControls) {
						if (ctrl.getParameter().getName().equals("Password length")) { //$NON-NLS-1$
							pwdLen = ByteUtils.byteArrayToInt(ctrl.getParameterByteArray());
							break;
						}
					}
					if (pwdLen != control.getParameterByteArray().length) {
						control.updateStatusDisplay(false);
						control.setValidationErrorMessage(
								String.format("Invalid password length, it should be %d.", pwdLen)); //$NON-NLS-1$
						lengthField = false;
					} else {
						control.updateStatusDisplay(true);
						control.setValidationErrorMessage(null);
					}
				}
			}

			if (!lengthField) {
				valid = false;
				break;
			}
		}
		// On any invalid field, the derived length, checksum and frame text are cleared and
		// packetBytes is emptied. Listeners are then told the fields are not valid.
		if (!valid) {
			lengthSetting.updateValue(""); //$NON-NLS-1$
			checksumSetting.updateValue(""); //$NON-NLS-1$
			generatedFrameText.setText(""); //$NON-NLS-1$
			packetBytes = new byte[0];

			for (FramesGeneratorListener listener : listeners)
				listener.fieldsValidated(false);

			return;
		}

		// Create the frame packet. Start with 1 byte for the frame type.
		int bytes = 1;
		// The length counts the frame type byte plus every parameter's bytes, and excludes the
		// delimiter, the length field itself and the checksum. A null array counts as zero here.
		for (FramesGeneratorSettingControl control : settingControls) {
			if (control.getParameterByteArray() != null)
				bytes += control.getParameterByteArray().length;
		}
		// The displayed total adds 4 bytes for the delimiter, the two length bytes and the
		// checksum. For example, 10 parameter bytes give a length of 11 (000B) and a byte count of
		// 15.
		byteCountLabel.setText(String.format("Byte count: %d", bytes + 4)); //$NON-NLS-1$
		byteCountLabel.getParent().layout();

		// Set the length.
		lengthSetting.updateValue(HexUtils.integerToHexString(bytes, 2));

		// The length just written goes through the length control's own validation. If it is
		// rejected, the frame is abandoned the same way as for invalid parameters.
		if (!lengthSetting.isValidParameter()) {
			checksumSetting.updateValue(""); //$NON-NLS-1$
			generatedFrameText.setText(""); //$NON-NLS-1$
			packetBytes = new byte[0];

			for (FramesGeneratorListener listener : listeners)
				listener.fieldsValidated(false);

			return;
		}

		int index = 0;
		// The frame data starts with the frame type byte, followed by each parameter's bytes in
		// the order of settingControls. Its size matches the length computed above.
		byte[] frameBytes = new byte[bytes];

		// Frame type.
		frameBytes[index++] = (byte) selectedFrame.getFrameType();

		// Add all parameters values.
		for (FramesGeneratorSettingControl control : settingControls) {
			// Every control is expected to supply a non-null array at this point, because its
			// length is read to advance the write index.
			System.arraycopy(control.getParameterByteArray(), 0, frameBytes, index,
					control.getParameterByteArray().length);
			index += control.getParameterByteArray().length;
		}

		XBeePacket packet;
		// The packet is always built from the unescaped bytes with XBeeMode.API. Escaping is
		// applied only when the bytes are serialized below.
		try {
			// Generate the XBee API frame.
			packet = XBeePacket.generateAPIPacket(frameBytes, XBeeMode.API);
		} catch (XBeeException ignored) {
			lengthSetting.updateValue(""); //$NON-NLS-1$
			checksumSetting.updateValue(""); //$NON-NLS-1$
			generatedFrameText.setText(""); //$NON-NLS-1$
			packetBytes = new byte[0];

			for (FramesGeneratorListener listener : listeners)
				listener.fieldsValidated(false);

			return;
		}

		// Only the serialized bytes depend on the mode. The checksum and length come from the same
		// packet either way; per the checksum parameter's description it is FF minus the 8-bit sum
		// of the frame data, for example 08 01 4E 49 sums to A0 and gives 5F.
		if (packet != null) {
			switch (currentMode) {
			case API:
				packetBytes = packet.generateByteArray();
				break;
			case API_ESCAPE:
				packetBytes = packet.generateByteArrayEscaped();
				break;
			default:
				break;
			}
		}

		// Update the checksum.
		checksumSetting.updateValue(HexUtils.integerToHexString(packet.getChecksum(), 1));

		// Update the length.
		lengthSetting.updateValue(HexUtils.integerToHexString(packet.getPacketLength(), 2));

		// Set the packet in the UI.
		generatedFrameText.setText(HexUtils.byteArrayToHexString(packetBytes));

		// The hex string is passed through TextUtils.normalizeText before it is shown.
		// getPacketString builds its own text from packetBytes instead of reading this field.
		generatedFrameText.setText(TextUtils.normalizeText(generatedFrameText.getText()));

		// Listeners hear about success only once packetBytes, the length, the checksum and the
		// text have all been updated.
		for (FramesGeneratorListener listener : listeners)
			listener.fieldsValidated(true);
	}

	/**
	 * Returns the byte array representation of the generated frame.
	 * 
	 * @return The byte array representation of the generated frame.
	 */
	public byte[] getPacketByteArray() {
		// The array is the live field: an empty array after a failed generation, otherwise the
		// frame serialized for the current mode.
		return packetBytes;
	}

	/**
	 * Returns the string representation of the generated frame.
	 * 
	 * @return The string representation of the generated frame.
	 */
	public String getPacketString() {
		// The text is built freshly from packetBytes, not read from the text field.
		return HexUtils.prettyHexString(HexUtils.byteArrayToHexString(packetBytes));
	}

	/**
	 * The existing packet is loaded into the panel. The first protocol whose frame list has a
	 * label for the packet's frame type is selected, then the remaining data bytes are cut into
	 * fields, one per setting control, and written into the controls.
	 */
	private void selectFromPacket() {
		currentMode = device.getMode();
		modeCombo.select(findModeIndex(currentMode));
		byte[] packetData = framePacket.getPacketData();
		// The label prefix is built from the first data byte. A frame type byte of 0x10, for
		// example, looks for a label starting with "0x10".
		String frameTypeStr = "0x" + ParsingUtils.byteArrayToHexString(new byte[] { packetData[0] }); //$NON-NLS-1$
		boolean found = false;
		// Each protocol is selected in turn, rebuilding its frame list, until one offers the frame
		// type. That frame is then selected, which rebuilds its parameter controls.
		for (int protocolidx = 0; protocolidx < protocolCombo.getItemCount() && !found; protocolidx++) {
			protocolCombo.select(protocolidx);
			onProtocolSelected();
			for (int frameidx = 0; frameidx < frameTypeCombo.getItemCount(); frameidx++) {
				if (frameTypeCombo.getItem(frameidx).startsWith(frameTypeStr)) {
					found = true;
					frameTypeCombo.select(frameidx);
					onFrameTypeSelected();
					break;
				}
			}
		}
		// Without a matching frame type, the panel falls back to the first protocol and, if there
		// is a device, to the device's protocol. No fields are filled.
		if (!found) {
			protocolCombo.select(0);
			onProtocolSelected();
			if (this.device != null)
				selectProtocolFromDevice();
			return;
		}

		// Index 0 holds the frame type, so parameters start at index 1.
		int byteIndex = 1;
		for (FramesGeneratorSettingControl settingControl : settingControls) {
			int fieldLength;
			// Control type 1 uses an explicit length, the rest the maximum number of bytes.
			if (settingControl.getParameter().getControlType() == 1) {
				fieldLength = settingControl.getParameter().getBytesLength();
			} else {
				fieldLength = settingControl.getParameter().getBytesMax();
			}
			int maxIndex = byteIndex + fieldLength;
			// A field running past the data is cut at its end. For example, with 10 data bytes, a
			// field at index 8 with a maximum of 20 gets 2 bytes.
			if (maxIndex > packetData.length) {
				maxIndex = packetData.length;
				fieldLength = packetData.length - byteIndex;
			}
			// For text fields (control types 3 and 5) search up to \0
			if (settingControl.getParameter().getControlType() == 3
					|| settingControl.getParameter().getControlType() == 5) {
				int terminator;
				int maxSearch = maxIndex;
				// Text fields of types 3 and 5 end at the first zero byte within their allowed
				// range. If none is found, the full range is used.
				for (terminator = byteIndex; terminator < maxSearch; terminator++) {
					if (packetData[terminator] == 0) {
						break;
					}
				}
				// For data 41 42 00 43 starting at index 1, the zero is at index 3. Type 3 takes
				// 41 42 00 and the next field starts at 4. Type 5 takes only 41 42.
				if (terminator < maxSearch) {
					if (settingControl.getParameter().getControlType() == 3) {
						terminator++; // consume the terminator also
					}
					fieldLength = terminator - byteIndex;
					maxIndex = terminator;
				}
			}
			// A value other than -1 means the parsed packet object gave the real length of this
			// field, which then replaces the computed one.
			int paramlen = -1;

			// Specific length parsing cases
			if (selectedFrame.getFrameType() == XBeeAPIType.SEND_DATA_REQUEST.getValue()) {
				// Each cast relies on framePacket being the packet class for the frame type that
				// was matched by label. String lengths are counted in characters.
				SendDataRequestPacket pkt = (SendDataRequestPacket) framePacket;
				if (settingControl.getParameter().getName().equalsIgnoreCase("Path")) { //$NON-NLS-1$
					paramlen = pkt.getPath().length();
				} else if (settingControl.getParameter().getName().equalsIgnoreCase("Content type")) { //$NON-NLS-1$
					paramlen = pkt.getContentType().length();
				}
			} else if (selectedFrame.getFrameType() == XBeeAPIType.DEVICE_REQUEST.getValue()) {
				DeviceRequestPacket pkt = (DeviceRequestPacket) framePacket;
				if (settingControl.getParameter().getName().equalsIgnoreCase("Target string")) { //$NON-NLS-1$
					paramlen = pkt.getRequestTarget().length();
				}
			} else if (selectedFrame.getFrameType() == XBeeAPIType.COAP_TX_REQUEST.getValue()) {
				CoAPTxRequestPacket pkt = (CoAPTxRequestPacket) framePacket;
				if (settingControl.getParameter().getName().equalsIgnoreCase("URI")) { //$NON-NLS-1$
					paramlen = pkt.getURI().length();
				}
			} else if (selectedFrame.getFrameType() == XBeeAPIType.COAP_PASSTHRU_TX_REQUEST.getValue()) {
				CoAPPassthruTxRequestPacket pkt = (CoAPPassthruTxRequestPacket) framePacket;
				if (settingControl.getParameter().getName().equalsIgnoreCase("URI")) { //$NON-NLS-1$
					paramlen = pkt.getURI().length();
				} else if (settingControl.getParameter().getName().equalsIgnoreCase("Options")) { //$NON-NLS-1$
					int optionLen = 0;
					// The options field length is the total of each TLV option's serialized byte
					// length.
					for (TLV t : pkt.getOptions()) {
						optionLen += t.toByteArray().length;
					}
					paramlen = optionLen;
				}
			} else if (selectedFrame.getFrameType() == XBeeAPIType.COAP_PASSTHRU_TX_RESPONSE.getValue()) {
				CoAPPassthruTxResponsePacket pkt = (CoAPPassthruTxResponsePacket) framePacket;
				if (settingControl.getParameter().getName().equalsIgnoreCase("Token")) { //$NON-NLS-1$
					paramlen = pkt.getToken().length;
				} else if (settingControl.getParameter().getName().equalsIgnoreCase("Options")) { //$NON-NLS-1$
					int optionLen = 0;
					for (TLV t : pkt.getOptions()) {
						optionLen += t.toByteArray().length;
					}
					paramlen = optionLen;
				}
			} else if (selectedFrame.getFrameType() == XBeeAPIType.COAP_PASSTHRU_RX_REQUEST.getValue()) {
				CoAPPassthruRxRequestPacket pkt = (CoAPPassthruRxRequestPacket) framePacket;
				if (settingControl.getParameter().getName().equalsIgnoreCase("Token")) { //$NON-NLS-1$
					paramlen = pkt.getToken().length;
				} else if (settingControl.getParameter().getName().equalsIgnoreCase("URI")) { //$NON-NLS-1$
					paramlen = pkt.getURI().length();
				} else if (settingControl.getParameter().getName().equalsIgnoreCase("Options")) { //$NON-NLS-1$
					int optionLen = 0;
					for (TLV t : pkt.getOptions()) {
						optionLen += t.toByteArray().length;
					}
					paramlen = optionLen;
				}
			} else if (selectedFrame.getFrameType() == XBeeAPIType.COAP_PASSTHRU_RX_RESPONSE.getValue()) {
				CoAPPassthruRxResponsePacket pkt = (CoAPPassthruRxResponsePacket) framePacket;
				if (settingControl.getParameter().getName().equalsIgnoreCase("Options")) { //$NON-NLS-1$
					int optionLen = 0;
					for (TLV t : pkt.getOptions()) {
						optionLen += t.toByteArray().length;
					}
					paramlen = optionLen;
				}
			} else if (selectedFrame.getFrameType() == XBeeAPIType.SECURED_REMOTE_AT_COMMAND_REQUEST.getValue()) {
				SecuredRemoteATCommandPacket pkt = (SecuredRemoteATCommandPacket) framePacket;
				if (settingControl.getParameter().getName().equalsIgnoreCase("Password")) { //$NON-NLS-1$
					paramlen = pkt.getPassword().length();
				}
			}

			// An explicit length also moves the end of the field, so the next field starts right
			// after it.
			if (paramlen != -1) {
				fieldLength = paramlen;
				maxIndex = byteIndex + paramlen;
			}

			settingControl.updateValue(ParsingUtils.byteArrayToHexString(packetData, byteIndex, fieldLength));
			// A type 5 field always advances by its full maximum size, even when its text ended
			// earlier at a zero byte. Every other field advances to its own end.
			if (settingControl.getParameter().getControlType() == 5) {
				byteIndex += settingControl.getParameter().getBytesMax();
			} else {
				byteIndex = maxIndex;
			}
		}
	}

	/**
	 * The device's protocol is selected in the combo and the device's mode in the mode combo. The
	 * mode is set first, so that the frame built through onProtocolSelected already uses it.
	 */
	private void selectProtocolFromDevice() {
		if (device == null || protocolCombo.getItemCount() == 0) {
			return;
		}
		boolean isXB3 = false;
		if (device.getHardwareVersion() != null)
			isXB3 = XBeeAddon.isXBee3Device(device.getHardwareVersion().getValue());
		boolean isZ3 = false;
		if (device.getXBeeProtocol().equals(XBeeProtocol.ZIGBEE) && isXB3)
			isZ3 = true;
		// "Zigbee 3.0" is used for XBee3 hardware running Zigbee, the same naming that
		// buildParameterControls applies when comparing protocols.
		String protocolName = isZ3 ? "Zigbee 3.0" : device.getXBeeProtocol().getDescription(); //$NON-NLS-1$
		int protocolidx = 0;
		for (int i = 0; i < protocolCombo.getItemCount(); i++) {
			// The first item starting with the protocol name wins. Without a match the index stays
			// 0, which is the "All" entry when that protocol exists.
			if (protocolCombo.getItem(i).startsWith(protocolName)) {
				protocolidx = i;
				break;
			}
		}
		currentMode = device.getMode();
		modeCombo.select(findModeIndex(currentMode));
		protocolCombo.select(protocolidx);
		onProtocolSelected();
	}

	/**
	 * The list lock keeps concurrent add and remove calls from adding the same listener twice. A
	 * listener that is already registered is ignored.
	 */
	public void addFramesGeneratorListener(FramesGeneratorListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	public void removeFramesGeneratorListener(FramesGeneratorListener listener) {
		synchronized (listeners) {
			if (listeners.contains(listener))
				listeners.remove(listener);
		}
	}

	/**
	 * Returns 0 (the first mode) when no item matches. {@code mode} must be non-null.
	 */
	private int findModeIndex(XBeeMode mode) {
		int modeIndex = 0;
		for (int i = 0; i < modeCombo.getItemCount(); i++) {
			String item = modeCombo.getItem(i);
			// The mode's toString is compared with each item's text, which is exactly the text the
			// constructor used when it added the mode.
			if (mode.toString().equals(item)) {
				modeIndex = i;
				break;
			}
		}
		return modeIndex;
	}

	public String getSelectedProtocol() {
		return protocolCombo.getText();
	}

	// Utility method to avoid duplicating parameters when several applicable
	// protocols or hardware versions affect a parameter.
	@SuppressWarnings("rawtypes")
	private static void addApplicableParameter(ArrayList list, FramesGeneratorAPIParameter param) {
		// A parameter is added to the list of chosen variants unless a same-named entry already
		// there should win. Any same-named entry that loses is removed from the list.
		boolean add = true;
		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			FramesGeneratorAPIParameter fgaparam = (FramesGeneratorAPIParameter) iterator.next();
			if (fgaparam.getName().equals(param.getName())) {
				boolean fgaparamp = fgaparam.getApplicableProtocols() != null;
				boolean fgaparamhw = fgaparam.getApplicableHwVersions() != null;
				boolean paramp = param.getApplicableProtocols() != null;
				boolean paramhw = param.getApplicableHwVersions() != null;
				// An existing entry with hardware versions only is kept unless the new one also
				// has hardware versions. One with both lists is kept unless the new one has both
				// too. One without hardware versions is always replaced. For example, an existing
				// protocol-only entry is replaced by a hardware-only one.
				if (fgaparamhw && (fgaparamp || !paramhw) && (!fgaparamp || !paramhw || !paramp)) {
					add = false;
				} else {
					iterator.remove();
				}
			}
		}
		// The parameter is added only if no same-named entry was kept above. A replaced entry has
		// already been removed from the list.
		if (add)
			list.add(param);
	}

}
