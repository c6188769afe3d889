package com.pelviza.xctung.ui.configuration.calculator;

import java.math.BigInteger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Calculator of a bitfield setting: one check box per bit, eight to a row,
 * the most significant byte first.
 */
public class BitfieldCalculatorControl extends AbstractCalculatorControl {

	// Constants.
	private static final String BITFIELD_CALCULATOR_TITLE = "Bitfield calculator";

	// Variables.
	private int numBytes;
	private Button[] bitButtons;

	/**
	 * Creates the calculator.
	 * 
	 * @param parent Parent composite.
	 * @param numBytes Number of bytes of the setting.
	 * @param valueChangeListener Listener told of every new hex value.
	 */
	public BitfieldCalculatorControl(Composite parent, int numBytes, CalculatorValueChangedlListener valueChangeListener) {
		super(parent);
		this.numBytes = Math.max(1, numBytes);
		this.valueChangedListener = valueChangeListener;
		drawControl();
	}

	@Override
	protected void drawSpecificControls(Composite parent) {
		bitButtons = new Button[numBytes * 8];
		for (int i = numBytes - 1; i >= 0; i--) {
			Label byteLabel = new Label(parent, SWT.NONE);
			byteLabel.setText(String.format("Bits %02d-%02d: ", (i << 3) + 7, i << 3));
			Composite bits = new Composite(parent, SWT.NONE);
			GridLayout layout = new GridLayout(8, true);
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			bits.setLayout(layout);
			bits.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			for (int bit = 7; bit >= 0; bit--) {
				Button button = new Button(bits, SWT.CHECK);
				button.setToolTipText("Bit " + ((i << 3) + bit));
				button.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						bitsChanged();
					}
				});
				bitButtons[(i << 3) + bit] = button;
			}
		}
	}

	/**
	 * Computes the hex value of the checked bits and hands it on.
	 */
	private void bitsChanged() {
		BigInteger value = BigInteger.ZERO;
		for (int i = 0; i < bitButtons.length; i++) {
			if (bitButtons[i].getSelection())
				value = value.setBit(i);
		}
		String hex = value.toString(16).toUpperCase();
		refreshing = true;
		hexValueText.setText(hex);
		valueChangedListener.valueChanged(hex);
		refreshing = false;
	}

	@Override
	protected void hexTextFieldChanged(String hexVal) {
		for (int i = 0; i < numBytes; i++) {
			String bits = CalculatorUtils.getBitsFromByte(hexVal, i);
			for (int bit = 0; bit < 8; bit++)
				bitButtons[(i << 3) + bit].setSelection(bits.length() == 8 && bits.charAt(7 - bit) == '1');
		}
	}

	@Override
	public void setValue(String value) {
		hexTextFieldChanged(value);
		refreshing = true;
		hexValueText.setText(value);
		refreshing = false;
	}

	@Override
	protected void setTitle(Label titleLabel) {
		titleLabel.setText(BITFIELD_CALCULATOR_TITLE);
	}
}
