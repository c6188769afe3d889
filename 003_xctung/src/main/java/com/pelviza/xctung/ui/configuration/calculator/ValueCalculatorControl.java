package com.pelviza.xctung.ui.configuration.calculator;

import com.pelviza.xctung.uicomponents.colors.ColorsPalette;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Calculator of a setting whose units are a multiple of a measure (for
 * example "x 10 ms"): converts between the number of units and the hex value.
 */
public class ValueCalculatorControl extends AbstractCalculatorControl {

	// Constants.
	private static final String VALUE_CALCULATOR_TITLE = "Value calculator";
	private static final String TEXT_VALUE = "%s (%s): "; //$NON-NLS-1$

	// Variables.
	private Text valueText;
	private int multiplier;
	private String measure;
	private String unit;

	/**
	 * Creates the calculator.
	 * 
	 * @param parent Parent composite.
	 * @param multiplier Units each step of the value stands for.
	 * @param measure What the units measure ({@code null} for time).
	 * @param unit The unit.
	 * @param valueChangeListener Listener told of every new hex value.
	 */
	public ValueCalculatorControl(Composite parent, int multiplier, String measure, String unit, CalculatorValueChangedlListener valueChangeListener) {
		super(parent);
		this.multiplier = multiplier;
		this.measure = measure != null ? measure : "Time";
		this.unit = unit;
		this.valueChangedListener = valueChangeListener;
		drawControl();
	}

	@Override
	protected void drawSpecificControls(Composite parent) {
		Label valueTitle = new Label(parent, SWT.NONE);
		valueTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		valueTitle.setText(String.format(TEXT_VALUE, measure, unit));
		valueText = new Text(parent, SWT.BORDER);
		GridData textData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		textData.widthHint = 60;
		valueText.setLayoutData(textData);
		valueText.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		valueText.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				// Only decimal digits can be typed.
				e.doit = e.text.matches("[0-9]*");
			}
		});
		valueText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (refreshing)
					return;
				String calculated = CalculatorUtils.calculateHexValue(valueText.getText(), multiplier);
				refreshing = true;
				hexValueText.setText(calculated);
				valueChangedListener.valueChanged(calculated);
				refreshing = false;
			}
		});
	}

	@Override
	protected void hexTextFieldChanged(String hexVal) {
		if (hexVal == null || hexVal.length() == 0)
			return;
		refreshing = true;
		valueText.setText(CalculatorUtils.calculateValue(hexVal, multiplier));
		refreshing = false;
	}

	@Override
	public void setValue(String value) {
		hexTextFieldChanged(value);
		refreshing = true;
		hexValueText.setText(value);
		refreshing = false;
		valueText.setSelection(valueText.getText().length());
	}

	@Override
	protected void setTitle(Label titleLabel) {
		titleLabel.setText(VALUE_CALCULATOR_TITLE);
	}
}
