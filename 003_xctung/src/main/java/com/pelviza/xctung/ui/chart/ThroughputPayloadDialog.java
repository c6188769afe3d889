/*
 * Modal dialog that edits the throughput test payload: a random payload of a typed size, the
 * protocol maximum (offered only outside AT mode), or custom bytes entered in linked ASCII and HEX
 * tabs. Callers must call setDevice, plus setRemoteDevice or setAsciiMode as needed, before
 * opening, since building the area reads the device mode. Current values live in package-visible
 * fields that the listener classes read and write, and each has a saved twin that loadValues
 * snapshots and restoreSavedValues copies back. validate rebuilds payload from the hex text and
 * enables Apply only when every check passes.
 */
package com.pelviza.xctung.ui.chart;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.uicomponents.providers.IControlHoverContentProvider;
import com.pelviza.xctung.uicomponents.widgets.TextHover;
import com.pelviza.xctung.ui.chart.throughput.ThroughputThread;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * Fields without the private modifier are read and written directly by the listener classes of
 * this package, so changing their meaning affects those classes. As the hover content provider,
 * the dialog supplies the timeout help text.
 */
public final class ThroughputPayloadDialog extends Dialog implements IControlHoverContentProvider {
	// Variables.
	private Composite contentPane;

	/**
	 * Pages of the payload folder: on macOS they are AsciiPane and HexPane instances, elsewhere
	 * plain composites.
	 */
	private Composite asciiComposite;
	private Composite hexComposite;

	/**
	 * validate swaps this between the instruction text and the current error, and swaps iconLabel
	 * between the info and error images to match.
	 */
	private CLabel messageLabel;
	private Label iconLabel;
	/**
	 * Shows the byte count of the hex text, as N bytes in AT mode or as used/max bytes otherwise.
	 */
	private Label byteCountLabel;

	/**
	 * Created disabled in createButtonsForButtonBar and enabled only by validate, so validate must
	 * not run before the button bar exists.
	 */
	private Button applyButton;

	/**
	 * Left null when the device is in AT mode, because createDialogArea skips creating it;
	 * refreshControls checks for that.
	 */
	Button useMaxPayloadButton;
	Button customPayloadButton;
	Button randomPayloadButton;

	/**
	 * hexText is the text that validate parses into payload; ASCII edits are converted to hex and
	 * written into it.
	 */
	Text hexText;
	Text asciiText;

	Text sizeText;
	Text timeoutText;

	private TabFolder payloadTabs;

	/**
	 * Bytes parsed from the hex text when a custom payload is valid; validate sets it to null
	 * whenever the custom option is not selected.
	 */
	byte[] payload;
	byte[] savedPayload;

	/**
	 * Set while one text rewrites the other, so modify events raised during that write return
	 * early instead of syncing back.
	 */
	boolean syncing = false;
	boolean pendingSync = false;

	/**
	 * Each current value below has a saved twin: loadValues copies current into saved,
	 * restoreSavedValues copies saved into current, and setDevice resets both.
	 */
	boolean customPayloadSelected = false;
	boolean savedCustomPayloadSelected = false;

	boolean useMaxPayload = false;
	boolean savedUseMaxPayload = false;

	boolean randomPayloadSelected = false;
	boolean savedRandomPayloadSelected = false;

	boolean extraFlag = false;
	boolean savedExtraFlag = false;

	/**
	 * While false, selection handlers such as CustomPayloadSelectionListener ignore events;
	 * createButtonsForButtonBar clears it.
	 */
	boolean listenersEnabled = false;

	/**
	 * Passed to every payload size calculation in this class; setAsciiMode changes it.
	 */
	private boolean asciiMode = false;

	/**
	 * In milliseconds; validate rejects values below 100.
	 */
	int transmitTimeout = 5000;
	int savedTransmitTimeout = 5000;
	/**
	 * Random payload size in bytes; outside AT mode, setDevice replaces it with the protocol
	 * maximum.
	 */
	int payloadSize = 1000;
	int savedPayloadSize = 1000;

	/**
	 * The poll interval is only carried through save, restore and reset in this class.
	 */
	int pollInterval = 250;
	int savedPollInterval = 250;

	/**
	 * Either "Long" or, in API mode, the maximum payload size as text; it is attached to sizeText
	 * with setData only when the dialog area is built.
	 */
	private String sizeDataType = "Long";

	/**
	 * Must be set through setDevice before the dialog opens, because createDialogArea and validate
	 * read its mode without a null check.
	 */
	private XBeeDevice device;
	private XBeeDevice remoteDevice;

	// Text hovers.
	IInformationControl hoverControl;

	// Verifies the numeric input of the size and timeout texts.
	private VerifyListener digitsOnlyListener = new NumericVerifyListener(this);

	/**
	 * Constructor.
	 * 
	 * @param parentShell Shell - the dialog parent shell.
	 */
	public ThroughputPayloadDialog(Shell parentShell) {
		super(parentShell);	
	}

	@Override
	protected void configureShell(final Shell shell) {
		super.configureShell(shell);
		// Centers the new shell over the active shell of the standard display.
		UIComponentsPlugin.centerDialog(XctungPlugin.getStandardDisplay().getActiveShell(), shell);

		shell.setText("Edit Throughput Payload");
	}

	/**
	 * Builds the header, the payload size group with its options and the ASCII/HEX tabs, then the
	 * timeout group with a help hover. The controls start empty and the tabs start disabled until
	 * loadValues and refreshControls fill and enable them.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		final ThroughputPayloadDialog dialog = this;

		// Create the main composite.
		final Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 8;
		gridLayout.marginHeight = 8;
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.addPaintListener(new EmptyPaintListener(this));

		// Create the composite for the icon and title.
		contentPane = new Composite(composite, SWT.NONE);
		gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		contentPane.setLayout(gridLayout);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		contentPane.setLayoutData(gridData);

		// Add the icon.
		iconLabel = new Label(contentPane, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.CENTER, false, true);
		gridData.heightHint = 20;
		iconLabel.setLayoutData(gridData);
		iconLabel.setImage(ImagesPalette.OBJ_16_INFO.getImage());

		// Add the title message label.
		messageLabel = new CLabel(contentPane, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, true);
		gridData.verticalIndent = 2;
		messageLabel.setLayoutData(gridData);
		messageLabel.setMargins(0, 0, 0, 0);
		messageLabel.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		messageLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		messageLabel.setText("Configure the new Throughput packet payload:");

		// Add a group for the payload size.
		Group group = new Group(composite, SWT.NONE);
		group.setLayout(new GridLayout());
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		group.setText("Payload size");
		group.setFont(FontsPalette.FONT_STANDARD.getFont());

		Composite composite1 = new Composite(group, SWT.NONE);
		gridLayout = new GridLayout(3, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		composite1.setLayout(gridLayout);
		composite1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// Add the option for using protocol max payload size if the device is not in AT mode.
		if (dialog.device.getMode() != XBeeMode.AT) {
			useMaxPayloadButton = new Button(composite1, SWT.RADIO);
			gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
			useMaxPayloadButton.setLayoutData(gridData);
			useMaxPayloadButton.setText(String.format("Use protocol maximum allowed (%s bytes)",
					ThroughputThread.calculatePayloadSize(device, remoteDevice, asciiMode)));
			useMaxPayloadButton.setFont(FontsPalette.FONT_STANDARD.getFont());
			useMaxPayloadButton.addSelectionListener(new ForceEnableListener(this));
		}

		randomPayloadButton = new Button(composite1, SWT.RADIO);
		gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		randomPayloadButton.setLayoutData(gridData);
		randomPayloadButton.setText("Random payload of ");
		randomPayloadButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		randomPayloadButton.addSelectionListener(new RandomPayloadListener(this));

		sizeText = new Text(composite1, SWT.BORDER);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		sizeText.setLayoutData(gridData);
		sizeText.addVerifyListener(digitsOnlyListener);
		// Tags the field with the current sizeDataType value; later changes to sizeDataType do not
		// reach this control.
		sizeText.setData(sizeDataType);
		sizeText.setFont(FontsPalette.FONT_STANDARD.getFont());
		sizeText.addModifyListener(new ValueInputListener(this));

		Label label = new Label(composite1, SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		label.setText(" bytes");
		label.setFont(FontsPalette.FONT_STANDARD.getFont());

		customPayloadButton = new Button(composite1, SWT.RADIO);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		customPayloadButton.setLayoutData(gridData);
		customPayloadButton.setText("Custom payload");
		customPayloadButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		customPayloadButton.addSelectionListener(new CustomPayloadSelectionListener(this));

		// Create the tab folder to add the ASCII editor and the 
		// hexadecimal editor.
		payloadTabs = new TabFolder(composite1, SWT.NONE);
		gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 5;
		gridLayout.marginWidth = 5;
		payloadTabs.setLayout(gridLayout);
		// Spans all three columns and is indented under the Custom payload radio.
		gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		gridData.widthHint = 300;
		gridData.heightHint = 150;
		gridData.horizontalIndent = 15;
		payloadTabs.setLayoutData(gridData);

		// Tab item for the ASCII editor.
		TabItem item = new TabItem(payloadTabs, SWT.NONE);
		item.setText("ASCII");
		// On macOS the pages are AsciiPane and HexPane, bordered composites whose four-argument
		// setBounds does nothing.
		if(XctungPlugin.isMACOS())
			asciiComposite = new AsciiPane(this, payloadTabs, SWT.BORDER);
		else
			asciiComposite = new Composite(payloadTabs, SWT.NONE);
		gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 5;
		gridLayout.marginWidth = 5;
		asciiComposite.setLayout(gridLayout);
		asciiComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		asciiComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		// INHERIT_FORCE makes child controls draw with this background, so the colors set by
		// setPayloadTabsEnabled show through the text area.
		asciiComposite.setBackgroundMode(SWT.INHERIT_FORCE);

		asciiText = new Text(asciiComposite, SWT.V_SCROLL | SWT.MULTI | SWT.WRAP);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		asciiText.setLayoutData(gridData);
		asciiText.setFont(FontsPalette.FONT_STANDARD.getFont());
		// Each ASCII edit rewrites hexText and runs validate through AsciiSyncListener.
		asciiText.addModifyListener(new AsciiSyncListener(this));
		item.setControl(asciiComposite);

		// Tab item for the hexadecimal editor.
		item = new TabItem(payloadTabs, SWT.NONE);
		item.setText("HEX");
		if(XctungPlugin.isMACOS())
			hexComposite = new HexPane(this, payloadTabs, SWT.BORDER);
		else
			hexComposite = new Composite(payloadTabs, SWT.NONE);

		gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 5;
		gridLayout.marginWidth = 5;
		hexComposite.setLayout(gridLayout);
		hexComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		hexComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		hexComposite.setBackgroundMode(SWT.INHERIT_FORCE);

		hexText = new Text(hexComposite, SWT.V_SCROLL | SWT.MULTI | SWT.WRAP);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		hexText.setLayoutData(gridData);
		hexText.setFont(FontsPalette.FONT_STANDARD.getFont());
		hexText.addModifyListener(new HexTextModifyListener(this));
		item.setControl(hexComposite);

		// Label with the byte count.
		byteCountLabel = new Label(composite1, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gridData.horizontalIndent = 15;
		byteCountLabel.setLayoutData(gridData);
		byteCountLabel.setFont(FontsPalette.FONT_10_BOLD.getFont());
		byteCountLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());

		// Disable the payload tabs.
		setPayloadTabsEnabled(false);

		// Group for the timeout.
		group = new Group(composite, SWT.NONE);
		group.setLayout(new GridLayout(3, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		group.setText("Payload timeout");
		group.setFont(FontsPalette.FONT_STANDARD.getFont());

		label = new Label(group, SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));
		label.setText("Transmit timeout (ms): ");
		label.setFont(FontsPalette.FONT_STANDARD.getFont());

		timeoutText = new Text(group, SWT.BORDER);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, true);
		timeoutText.setLayoutData(gridData);
		timeoutText.addVerifyListener(digitsOnlyListener);
		// Tags the timeout field with "Int", while sizeText gets sizeDataType; both fields share
		// digitsOnlyListener.
		timeoutText.setData("Int");
		timeoutText.setFont(FontsPalette.FONT_STANDARD.getFont());
		timeoutText.addModifyListener(new HomeFieldModifyListener(this));

		label = new Label(group, SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));
		label.setImage(ImagesPalette.OBJ_16_HELP.getImage());
		label.setCursor(XctungPlugin.getDefault().getHandCursor());
		label.addDisposeListener(new HoverDisposeListener(this));

		// Hover for the help icon.
		hoverControl = TextHover.getInformationControlCreator().createInformationControl(group.getShell());
		hoverControl.setSizeConstraints(180, 600);
		hoverControl.setForegroundColor(ColorsPalette.COLOR_BLACK.getColor());
		// The hover text comes from getHoverContent, since this dialog is passed as the content
		// provider.
		TextHover.addHoverListenerToControl(hoverControl, label, this, 1);

		// Disable the payload tabs.
		setPayloadTabsEnabled(false);

		// Finished.
		parent.pack();
		return composite;
	}

	/**
	 * Returns the packet payload.
	 * 
	 * @return The packet payload.
	 */
	public final byte[] getPayload() {
		// Return the payload.
		return payload;
	}

	/**
	 * Returns the transmit timeout.
	 * 
	 * @return The transmit timeout in milliseconds.
	 */
	public final int getTransmitTimeout() {
		// Return the timeout.
		return transmitTimeout;
	}

	/**
	 * Returns whether the max protocol packet is used in the test or not.
	 * 
	 * @return True if the max protocol packet is used, false otherwise.
	 */
	public final boolean isUseMaxPayload() {
		// Return the max payload flag.
		return useMaxPayload;
	}

	/**
	 * Returns the payload size.
	 * 
	 * @return The payload size.
	 */
	public final int getPayloadSize() {
		// Return the payload size.
		return payloadSize;
	}

	/**
	 * Validates the information inserted by the user and enables or disabled
	 * the 'apply' button accordingly.
	 */
	final void validate() {

		// Runs after edits and reloads. It recomputes the byte count and payload, then reports the
		// first failing rule in the header.
		final ThroughputPayloadDialog dialog = this;

		String message = null;

		// The limit depends on device, remoteDevice and asciiMode, and it caps the custom payload
		// only outside AT mode.
		int maximumPayloadSize = ThroughputThread.calculatePayloadSize(device, remoteDevice, asciiMode);
		int remainingBytes = 0;

		if (dialog.device.getMode() == XBeeMode.AT) {
			// Bytes are counted as space-separated tokens, so "41 42 43" counts 3. Splitting an
			// empty string still yields one empty token, hence the reset to 0 below.
			String[] hexArray = dialog.hexText.getText().trim().split(" ");
			remainingBytes = hexArray.length;

			if (dialog.hexText.getText().trim().length() == 0)
				remainingBytes = 0;

			dialog.byteCountLabel.setText(remainingBytes + " bytes");
		} else {
			// Outside AT mode the label shows used/max. With a maximum of 100 and hex "41 42 43",
			// remainingBytes is 97 and the label reads 3/100 bytes in gray; it turns green at
			// exactly 100 and red above.
			remainingBytes = maximumPayloadSize;
			if (dialog.hexText.getText().length() > 0)
				remainingBytes -= dialog.hexText.getText().trim().split(" ").length;

			dialog.byteCountLabel.setText(
					(maximumPayloadSize - remainingBytes) + "/" + maximumPayloadSize + " bytes");
			if (remainingBytes < 0)
				dialog.byteCountLabel.setForeground(ColorsPalette.COLOR_DARK_RED.getColor());
			else if (remainingBytes == 0)
				dialog.byteCountLabel.setForeground(ColorsPalette.COLOR_DARK_GREEN.getColor());
			else
				dialog.byteCountLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		}

		// Custom payload.
		if (!dialog.customPayloadButton.getSelection()) {
			// No custom bytes are kept when another option is chosen. The typed size is checked
			// only in AT mode, where the maximum option does not exist.
			dialog.payload = null;

			if (dialog.device.getMode() == XBeeMode.AT) {
				if (dialog.sizeText.getText().length() == 0)
					message = "Specify a payload size.";
				else if (dialog.payloadSize == 0)
					message = "Payload size must be greater than 0.";
			}

		} else {
			if (dialog.hexText.getText().trim().length() == 0)
				message = "Payload cannot be empty.";
			else {
				// A one-character last token means a byte is still being typed, as in "41 4".
				String cleanHex = dialog.hexText.getText().trim();
				String[] hexArray = cleanHex.split(" ");
				if (hexArray[hexArray.length - 1].length() == 1)
					message = "Latest byte is not complete; please complete it.";
				else if (hexArray.length > maximumPayloadSize && dialog.device.getMode() != XBeeMode.AT)
					message = String.format("Packet payload is too long, limit is %s bytes.",
							maximumPayloadSize);
				else {
					// Each token is parsed as base 16 and the cast keeps the low eight bits, so
					// "0A FF" becomes {0x0A, -1}.
					dialog.payload = new byte[hexArray.length];
					for (int i = 0; i < hexArray.length; i++)
						dialog.payload[i] = (byte)Integer.parseInt(hexArray[i], 16);
				}
			}
		}

		// Transmit timeout.
		if (message == null) {
			// The timeout is checked only when the payload passed, so only one message shows at a
			// time.
			if (timeoutText.getText().length() == 0)
				message = "Specify the transmit timeout.";
			else if (transmitTimeout < 100)
				message = String.format("Transmit timeout must be greater than %sms.", 100);
		}

		if (message != null) {
			applyButton.setEnabled(false);

			// Display the error.
			iconLabel.setImage(ImagesPalette.OBJ_16_ERROR.getImage());
			messageLabel.setForeground(ColorsPalette.COLOR_DARK_RED.getColor());
			messageLabel.setText(message);
		} else {

			// Display information.
			iconLabel.setImage(ImagesPalette.OBJ_16_INFO.getImage());
			messageLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
			messageLabel.setText("Configure the new Throughput packet payload:");

			// We are ready to go, enable dialog accept button.
			applyButton.setEnabled(true);
		}

		// Layout the content pane.
		contentPane.layout();
	}

	/**
	 * JFace builds the button bar after the dialog area, so applyButton exists from here on.
	 * listenersEnabled is cleared so the selection handlers ignore events until it is set again.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		listenersEnabled = false;

		// Create the Apply and Cancel buttons.
		applyButton = createButton(parent, IDialogConstants.OK_ID, "Apply changes", true);
		// Stays disabled until validate passes.
		applyButton.setEnabled(false);
		applyButton.setFont(FontsPalette.FONT_STANDARD.getFont());

		Button cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		cancelButton.setFont(FontsPalette.FONT_STANDARD.getFont());

		// Start the background thread.
		RedrawOwner redraw = new RedrawOwner(this);
		redraw.start();
	}

	/**
	 * Returns the text equivalent of the given hex string.
	 * 
	 * @param hexString String - the hex.
	 * 
	 * @return The text equivalent.
	 */
	static String hexToText(String hexString) {
		// Adds an LF after each CR because textToHex drops LF bytes: the text a, CR, LF, b encodes
		// as 61 0D 62 and decodes back with the LF restored.
		hexString = hexString.replace("0D", "0D 0A");
		String aux = "";

		for (String s: hexString.split(" ")) {
			// Empty tokens from repeated spaces are skipped.
			if (s.length() == 0 || s == " ")
				continue;

			try {
				// ISO-8859-1 maps each byte to exactly one character. Every Java platform must
				// support it, so the default-charset fallback is not expected to run.
				aux += new String(HexUtils.hexStringToByteArray(s), "ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				aux += new String(HexUtils.hexStringToByteArray(s), Charset.defaultCharset());
			}
		}
		return aux;
	}

	/**
	 * Returns the hex equivalent of the given text.
	 * 
	 * @param text String - the text.
	 * 
	 * @return The hex equivalent.
	 */
	static String textToHex(String text) {
		// Produces upper-case, space-separated byte pairs with no trailing space; for example, Hi
		// followed by a newline gives 48 69.
		String hex = "";
		byte[] bytes;

		try {
			// Characters outside ISO-8859-1 cannot be encoded and become the replacement byte 3F.
			bytes = text.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			bytes = text.getBytes(Charset.defaultCharset());
		}
		for (byte b: bytes) {

			// LF bytes are omitted; hexToText adds them back after each 0D.
			if (b == '\n')
				continue;
			hex += HexUtils.byteArrayToHexString(new byte[] {b}) + " ";
		}

		return hex.toUpperCase().trim();
	}

	/**
	 * Restores the saved values into the current values.
	 */
	public final void restoreSavedValues() {
		// Only the fields are rolled back; the controls keep what was typed until loadValues fills
		// them again. The saved payload array is reused, not copied.
		transmitTimeout = savedTransmitTimeout;
		payloadSize = savedPayloadSize;
		pollInterval = savedPollInterval;

		this.useMaxPayload = savedUseMaxPayload;
		randomPayloadSelected = savedRandomPayloadSelected;
		customPayloadSelected = savedCustomPayloadSelected;

		extraFlag = savedExtraFlag;

		payload = savedPayload;
	}

	/**
	 * Enables or disables the payload tabs.
	 * 
	 * @param enabled Boolean - true to enable, false otherwise.
	 */
	private void setPayloadTabsEnabled(boolean enabled) {
		// Besides enabling or disabling the folder, repaints each page, text and folder child
		// white when enabled or very light gray when disabled, so the state is visible.
		payloadTabs.setEnabled(enabled);

		if (enabled) {
			payloadTabs.setBackground(ColorsPalette.COLOR_WHITE.getColor());
			hexText.setBackground(ColorsPalette.COLOR_WHITE.getColor());
			asciiText.setBackground(ColorsPalette.COLOR_WHITE.getColor());
			asciiComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
			hexComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());

			for (Control tabItemControl: payloadTabs.getChildren())
				tabItemControl.setBackground(ColorsPalette.COLOR_WHITE.getColor());

		} else {
			payloadTabs.setBackground(ColorsPalette.COLOR_VERY_LIGHT_GRAY.getColor());
			hexText.setBackground(ColorsPalette.COLOR_VERY_LIGHT_GRAY.getColor());
			asciiText.setBackground(ColorsPalette.COLOR_VERY_LIGHT_GRAY.getColor());
			asciiComposite.setBackground(ColorsPalette.COLOR_VERY_LIGHT_GRAY.getColor());
			hexComposite.setBackground(ColorsPalette.COLOR_VERY_LIGHT_GRAY.getColor());

			for (Control tabItemControl: payloadTabs.getChildren())
				tabItemControl.setBackground(ColorsPalette.COLOR_VERY_LIGHT_GRAY.getColor());
		}
	}

	/**
	 * Sets the device.
	 * 
	 * @param device XBeeDevice - the device.
	 */
	public final void setDevice(XBeeDevice device) {
		// The device must be non-null, since its mode is read at once. In API mode the size type
		// string becomes the two-argument maximum payload size.
		this.device = device;

		if (device.getMode() == XBeeMode.API)
			sizeDataType = ThroughputThread.calculatePayloadSize(device, asciiMode) + "";
		else
			sizeDataType = "Long";

		// Reset the dialog.
		payload = null;
		savedPayload = null;

		transmitTimeout = 5000;
		savedTransmitTimeout = 5000;

		useMaxPayload = false;
		savedUseMaxPayload = false;

		customPayloadSelected = false;
		randomPayloadSelected = false;

		savedRandomPayloadSelected = false;
		savedCustomPayloadSelected = false;
		// AT mode defaults to a random 1000-byte payload. Other modes default to the protocol
		// maximum, computed with whatever remoteDevice is set at this moment.
		if (this.device.getMode() == XBeeMode.AT) {
			randomPayloadSelected = true;
			savedRandomPayloadSelected = true;
			payloadSize = 1000;
			savedPayloadSize = 1000;
		} else {
			useMaxPayload = true;
			savedUseMaxPayload = true;
			payloadSize = ThroughputThread.calculatePayloadSize(this.device, remoteDevice, asciiMode);
			savedPayloadSize = payloadSize;
		}

		pollInterval = 250;
		savedPollInterval = 250;

		extraFlag = false;
		savedExtraFlag = false;
	}

	/**
	 * Sets the ASCII mode flag.
	 * 
	 * @param asciiMode Boolean - true for ASCII mode, false otherwise.
	 */
	public final void setAsciiMode(boolean asciiMode) {
		this.asciiMode = asciiMode;

		// Resize the custom payload up to this maximum payload size.
		int maxPayloadSize = ThroughputThread.calculatePayloadSize(device, asciiMode);
		if (payload != null && payload.length > maxPayloadSize) {
			byte[] aux = new byte[maxPayloadSize];
			System.arraycopy(payload, 0, aux, 0, maxPayloadSize);
			payload = aux;
		}

		// Change data type of the size text.
		if (device != null && device.getMode() == XBeeMode.API)
			sizeDataType = ThroughputThread.calculatePayloadSize(device, asciiMode) + "";
		else
			sizeDataType = "Long";
	}

	/**
	 * Sets the remote device.
	 * 
	 * @param remoteDevice XBeeDevice - the remote device.
	 */
	public final void setRemoteDevice(XBeeDevice remoteDevice) {
		this.remoteDevice = remoteDevice;
	}

	@Override
	public String getHoverContent(Control hoverArea) {

		if (device.getMode() == XBeeMode.AT)
			return "Maximum time in milliseconds to wait for the response of the data sent. The bigger the payload is, the greater this time must be.";
		else
			return "Maximum time in milliseconds to wait for the packet transmission acknowledge.";
	}

	/**
	 * Refreshes the state of the controls.
	 */
	final void refreshControls() {
		// Pushes the three option flags onto the radio buttons, enables the tabs only for custom
		// and the size field only for random. The null and disposed checks cover the absent
		// maximum button in AT mode and controls that are already disposed.
		setPayloadTabsEnabled(customPayloadSelected);
		if (randomPayloadButton != null && !randomPayloadButton.isDisposed())
			randomPayloadButton.setSelection(randomPayloadSelected);
		if (useMaxPayloadButton != null && !useMaxPayloadButton.isDisposed())
			useMaxPayloadButton.setSelection(useMaxPayload);
		if (customPayloadButton != null && !customPayloadButton.isDisposed())
			customPayloadButton.setSelection(customPayloadSelected);
		if (sizeText != null && !sizeText.isDisposed())
			sizeText.setEnabled(randomPayloadSelected);
	}

	/**
	 * Saves the current values, fills the controls with them and validates
	 * the dialog.
	 */
	void loadValues() {
		// Snapshots the current values as the saved ones, so a later restoreSavedValues returns to
		// this point.
		savedTransmitTimeout = transmitTimeout;
		savedPayloadSize = payloadSize;
		savedPollInterval = pollInterval;

		savedUseMaxPayload = useMaxPayload;
		savedRandomPayloadSelected = randomPayloadSelected;
		savedCustomPayloadSelected = customPayloadSelected;

		savedExtraFlag = extraFlag;

		savedPayload = payload;

		// When there is no payload, the editors keep whatever text they already hold.
		if (payload != null) {
			// Keep the original payload, setting the ASCII text validates and may replace it.
			byte[] originalPayload = payload;
			// The bytes go to hex, are formatted by prettyHexString, then turned into text.
			// Setting asciiText also rewrites hexText through AsciiSyncListener before the exact
			// hex is set again below.
			asciiText.setText(hexToText(HexUtils.prettyHexString(HexUtils.byteArrayToHexString(payload))));
			hexText.setText(HexUtils.prettyHexString(HexUtils.byteArrayToHexString(originalPayload)));
			// Focus and caret go to the end of the ASCII text.
			asciiText.setFocus();
			asciiText.setSelection(asciiText.getText().length());
		}
		timeoutText.setText(transmitTimeout + "");
		if (sizeText != null && !sizeText.isDisposed())
			sizeText.setText(payloadSize + "");

		// refreshControls runs first so that validate reads a customPayloadButton selection
		// matching the restored flags.
		refreshControls();
		validate();
	}
}
