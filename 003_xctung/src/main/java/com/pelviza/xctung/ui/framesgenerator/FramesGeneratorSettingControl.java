package com.pelviza.xctung.ui.framesgenerator;

import com.pelviza.xctung.firmware.utils.ParsingUtils;
import com.pelviza.xctung.ui.framesgenerator.models.FramesGeneratorAPIParameter;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * One editable field of a frame in the Frames Generator: the parameter name, its value (hex
 * bytes, a combo of values, a text, a phone number or an IP address, as the parameter's control
 * type says) and its status (byte count or validation error).
 * 
 * <p>Every change validates the value and asks the frames generator control to build the frame
 * again.</p>
 */
public class FramesGeneratorSettingControl extends Composite {

	// Constants.
	private static final int NAME_WIDTH = 170;
	private static final int STATUS_WIDTH = 210;

	// Variables.
	private FramesGeneratorAPIParameter parameter;
	private FramesGeneratorControl generatorControl;

	private Text valueText;
	private Combo valueCombo;
	private Label statusLabel;

	private int maxBytes;
	private boolean valid = true;
	private boolean updating = false;
	private String validationErrorMessage;
	private byte[] parameterBytes = new byte[0];

	/**
	 * Class constructor.
	 * 
	 * @param parent The composite holding the frame parameters.
	 * @param parameter The frame parameter this control edits.
	 * @param generatorControl The frames generator control to notify of changes.
	 */
	public FramesGeneratorSettingControl(Composite parent, FramesGeneratorAPIParameter parameter,
			FramesGeneratorControl generatorControl) {
		super(parent, SWT.NONE);
		this.parameter = parameter;
		this.generatorControl = generatorControl;
		this.maxBytes = parameter.getBytesMax();

		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 2;
		setLayout(layout);
		setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		setBackground(ColorsPalette.COLOR_WHITE.getColor());
		setBackgroundMode(SWT.INHERIT_FORCE);
		String tooltip = parameter.getDescription() == null ? null : parameter.getDescription().replace("<br>", "\n");

		Label nameLabel = new Label(this, SWT.NONE);
		GridData nameData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		nameData.widthHint = NAME_WIDTH;
		nameLabel.setLayoutData(nameData);
		nameLabel.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		nameLabel.setText(parameter.getName() + (parameter.isOptional() ? " (optional)" : ""));
		nameLabel.setToolTipText(tooltip);

		ModifyListener modifyListener = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if (updating)
					return;
				validateParameter();
				FramesGeneratorSettingControl.this.generatorControl.generateFrame();
			}
		};
		if (parameter.getControlType() == FramesGeneratorAPIParameter.CONTROL_COMBO && parameter.getItems() != null) {
			valueCombo = new Combo(this, SWT.READ_ONLY);
			valueCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			valueCombo.setFont(FontsPalette.FONT_STANDARD.getFont());
			for (Object item : parameter.getItems())
				valueCombo.add(item.toString());
			valueCombo.select(0);
			valueCombo.setToolTipText(tooltip);
			valueCombo.setEnabled(parameter.isEnabled());
			valueCombo.addModifyListener(modifyListener);
		} else {
			valueText = new Text(this, SWT.BORDER);
			valueText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			valueText.setFont(isHexControl() ? FontsPalette.FONT_STANDARD_MONO.getFont() : FontsPalette.FONT_STANDARD.getFont());
			valueText.setToolTipText(tooltip);
			valueText.setEditable(parameter.isEnabled());
			if (!parameter.isEnabled())
				valueText.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
			if (parameter.getDefaultValue() != null)
				valueText.setText(isHexControl() ? formatHex(parameter.getDefaultValue()) : parameter.getDefaultValue());
			valueText.addModifyListener(modifyListener);
		}

		statusLabel = new Label(this, SWT.NONE);
		GridData statusData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		statusData.widthHint = STATUS_WIDTH;
		statusLabel.setLayoutData(statusData);
		statusLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

		if (!parameter.isEnabled())
			parameterBytes = parseHex(valueCombo != null ? getText().split(" ")[0] : getText());
	}

	/**
	 * Returns whether the value is typed as hex bytes.
	 * 
	 * @return {@code true} for byte fields, {@code false} for text and address fields.
	 */
	private boolean isHexControl() {
		switch (parameter.getControlType()) {
		case FramesGeneratorAPIParameter.CONTROL_TEXT:
		case FramesGeneratorAPIParameter.CONTROL_TEXT_NULL_TERMINATED:
		case FramesGeneratorAPIParameter.CONTROL_PHONE_NUMBER:
		case FramesGeneratorAPIParameter.CONTROL_IP_V4:
		case FramesGeneratorAPIParameter.CONTROL_IP_V6:
			return false;
		default:
			return true;
		}
	}

	/**
	 * Returns the text of the value as the user sees it.
	 * 
	 * @return The value text.
	 */
	public String getText() {
		if (valueCombo != null)
			return valueCombo.getText();
		return valueText.getText();
	}

	/**
	 * Validates the value and computes its bytes.
	 * 
	 * @return {@code true} if the value is valid, {@code false} otherwise.
	 */
	public boolean validateParameter() {
		validationErrorMessage = null;
		// Fields filled by the generator (delimiter, length, frame type, checksum) are not typed.
		if (!parameter.isEnabled()) {
			parameterBytes = parseHex(valueCombo != null ? getText().split(" ")[0] : getText());
			valid = true;
			updateStatusDisplay(true);
			return true;
		}
		try {
			parameterBytes = toBytes(getText().trim());
		} catch (IllegalArgumentException e) {
			parameterBytes = new byte[0];
			validationErrorMessage = e.getMessage();
		}
		if (validationErrorMessage == null) {
			int min = parameter.getBytesMin() >= 0 ? parameter.getBytesMin() : (parameter.isOptional() ? 0 : 1);
			if (parameter.isOptional() && parameterBytes.length == 0)
				min = 0;
			if (parameterBytes.length < min)
				validationErrorMessage = min == maxBytes ? String.format("It must have %d byte(s).", min)
						: String.format("It must have at least %d byte(s).", min);
			else if (parameterBytes.length > maxBytes)
				validationErrorMessage = String.format("It cannot have more than %d byte(s).", maxBytes);
		}
		valid = validationErrorMessage == null;
		updateStatusDisplay(valid);
		return valid;
	}

	/**
	 * Returns the bytes of the given value text according to the control type.
	 * 
	 * @param value The value text.
	 * 
	 * @return The bytes of the value.
	 * 
	 * @throws IllegalArgumentException if the text is not a valid value.
	 */
	private byte[] toBytes(String value) {
		switch (parameter.getControlType()) {
		case FramesGeneratorAPIParameter.CONTROL_COMBO:
			// Combo items start with the hex value, for example "00 - Unicast".
			return parseHex(value.split(" ")[0]);
		case FramesGeneratorAPIParameter.CONTROL_TEXT:
			return value.getBytes(StandardCharsets.ISO_8859_1);
		case FramesGeneratorAPIParameter.CONTROL_TEXT_NULL_TERMINATED:
			byte[] text = value.getBytes(StandardCharsets.ISO_8859_1);
			byte[] terminated = new byte[text.length + 1];
			System.arraycopy(text, 0, terminated, 0, text.length);
			return terminated;
		case FramesGeneratorAPIParameter.CONTROL_PHONE_NUMBER:
			if (!value.matches("\\+?[0-9]*"))
				throw new IllegalArgumentException("Invalid phone number.");
			// The number fills the whole field, padded with zeros.
			byte[] phone = new byte[Math.max(maxBytes, value.length())];
			System.arraycopy(value.getBytes(StandardCharsets.ISO_8859_1), 0, phone, 0, value.length());
			return phone;
		case FramesGeneratorAPIParameter.CONTROL_IP_V4:
		case FramesGeneratorAPIParameter.CONTROL_IP_V6:
			boolean v4 = parameter.getControlType() == FramesGeneratorAPIParameter.CONTROL_IP_V4;
			if (value.isEmpty() || !(v4 ? value.matches("[0-9.]+") : value.matches("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")))
				throw new IllegalArgumentException("Invalid IP address.");
			try {
				byte[] address = InetAddress.getByName(value).getAddress();
				if (address.length != (v4 ? 4 : 16))
					throw new IllegalArgumentException("Invalid IP address.");
				return address;
			} catch (java.net.UnknownHostException e) {
				throw new IllegalArgumentException("Invalid IP address.");
			}
		default:
			String hex = value.replace(" ", "");
			if (!hex.matches("[0-9a-fA-F]*"))
				throw new IllegalArgumentException("Only hexadecimal values are allowed.");
			if (hex.length() % 2 != 0)
				throw new IllegalArgumentException("Incomplete byte.");
			return parseHex(hex);
		}
	}

	/**
	 * Parses the given hex text, spaces allowed.
	 * 
	 * @param hex The hex text.
	 * 
	 * @return The bytes, empty for an empty text.
	 */
	private static byte[] parseHex(String hex) {
		String data = hex.replace(" ", "");
		if (data.isEmpty())
			return new byte[0];
		return ParsingUtils.hexStringToByteArray(data);
	}

	/**
	 * Returns the given hex text with a space between bytes.
	 * 
	 * @param hex The hex text.
	 * 
	 * @return The spaced hex text.
	 */
	private static String formatHex(String hex) {
		String data = hex.replace(" ", "").toUpperCase();
		if (data.length() % 2 != 0)
			data = "0" + data;
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < data.length(); i += 2) {
			if (i > 0)
				result.append(' ');
			result.append(data, i, i + 2);
		}
		return result.toString();
	}

	/**
	 * Shows whether the value is valid: the byte count, or the validation error in red.
	 * 
	 * @param valid {@code true} if the value is valid, {@code false} otherwise.
	 */
	public void updateStatusDisplay(boolean valid) {
		if (statusLabel.isDisposed())
			return;
		if (valid) {
			statusLabel.setForeground(ColorsPalette.COLOR_BLACK.getColor());
			statusLabel.setText(String.format("%d byte(s)", getParameterByteArray() == null ? 0 : getParameterByteArray().length));
		} else {
			statusLabel.setForeground(ColorsPalette.COLOR_DARK_RED.getColor());
			statusLabel.setText(getValidationErrorMessage() == null ? "Invalid value." : getValidationErrorMessage());
		}
		statusLabel.setToolTipText(statusLabel.getText());
	}

	/**
	 * Returns the last validation error.
	 * 
	 * @return The validation error, {@code null} if the value is valid.
	 */
	protected String getValidationErrorMessage() {
		return validationErrorMessage;
	}

	/**
	 * Sets the validation error to show.
	 * 
	 * @param message The validation error, {@code null} for none.
	 */
	public void setValidationErrorMessage(String message) {
		validationErrorMessage = message;
		if (message != null)
			updateStatusDisplay(false);
	}

	/**
	 * Returns whether the last validation succeeded.
	 * 
	 * @return {@code true} if the value is valid, {@code false} otherwise.
	 */
	public boolean isValidParameter() {
		return valid;
	}

	/**
	 * Returns the bytes of the value.
	 * 
	 * @return The bytes of the value.
	 */
	public byte[] getParameterByteArray() {
		return parameterBytes;
	}

	/**
	 * Returns the frame parameter of this control.
	 * 
	 * @return The frame parameter.
	 */
	public FramesGeneratorAPIParameter getParameter() {
		return parameter;
	}

	/**
	 * Sets the value from the given hex bytes. Only a typed field (not one the generator fills)
	 * makes the frames generator generate the frame again.
	 * 
	 * @param hexValue The value as hex bytes.
	 */
	public void updateValue(String hexValue) {
		if (hexValue == null)
			hexValue = "";
		updating = true;
		try {
			if (valueCombo != null) {
				String value = formatHex(hexValue);
				for (int i = 0; i < valueCombo.getItemCount(); i++) {
					if (valueCombo.getItem(i).toUpperCase().startsWith(value)) {
						valueCombo.select(i);
						break;
					}
				}
			} else if (isHexControl() || hexValue.isEmpty()) {
				valueText.setText(formatHex(hexValue));
			} else if (parameter.getControlType() == FramesGeneratorAPIParameter.CONTROL_IP_V4
					|| parameter.getControlType() == FramesGeneratorAPIParameter.CONTROL_IP_V6) {
				try {
					valueText.setText(InetAddress.getByAddress(parseHex(hexValue)).getHostAddress());
				} catch (java.net.UnknownHostException e) {
					valueText.setText("");
				}
			} else {
				// Texts drop their zero bytes (terminator or padding).
				valueText.setText(new String(parseHex(hexValue), StandardCharsets.ISO_8859_1).replace("\0", ""));
			}
		} finally {
			updating = false;
		}
		validateParameter();
		if (parameter.isEnabled())
			generatorControl.generateFrame();
	}

	/**
	 * Sets the maximum number of bytes of the value and validates it again.
	 * 
	 * @param maxBytes The maximum number of bytes.
	 */
	public void updateMaxBytes(int maxBytes) {
		this.maxBytes = maxBytes;
		validateParameter();
	}

	/**
	 * Returns the height of this control.
	 * 
	 * @return The height in pixels.
	 */
	public int getHeight() {
		return computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
	}

}
