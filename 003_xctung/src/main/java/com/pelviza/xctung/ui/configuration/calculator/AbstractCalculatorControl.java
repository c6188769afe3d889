package com.pelviza.xctung.ui.configuration.calculator;

import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;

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
 * Base of the setting calculators. Draws, in a parent with a two column
 * grid, a title, the controls of the calculator and the hex value field, and
 * keeps both sides in step: a hex value typed by the user is handed to
 * {@link #hexTextFieldChanged(String)} and to the value changed listener.
 */
public abstract class AbstractCalculatorControl {

	// Constants.
	public static final String TEXT_HEX_VALUE = "Hex value: "; //$NON-NLS-1$

	// Variables.
	protected Composite parent;
	protected Text hexValueText;
	protected CalculatorValueChangedlListener valueChangedListener;

	/**
	 * Set while one field writes into the other, so the change that causes is
	 * not converted back again.
	 */
	protected boolean refreshing = false;

	/**
	 * Creates a calculator in the given parent. Subclasses call
	 * {@link #drawControl()} once their fields are set.
	 * 
	 * @param parent Parent composite, with a two column grid layout.
	 */
	protected AbstractCalculatorControl(Composite parent) {
		this.parent = parent;
	}

	/**
	 * Draws the title, the specific controls and the hex value field.
	 */
	protected void drawControl() {
		Label titleLabel = new Label(parent, SWT.NONE);
		titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		titleLabel.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		setTitle(titleLabel);

		drawSpecificControls(parent);

		Label hexLabel = new Label(parent, SWT.NONE);
		hexLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		hexLabel.setText(TEXT_HEX_VALUE);
		hexValueText = new Text(parent, SWT.BORDER);
		GridData textData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		textData.widthHint = 60;
		hexValueText.setLayoutData(textData);
		hexValueText.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		hexValueText.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				// Only hex digits can be typed.
				e.doit = e.text.matches("[0-9a-fA-F]*");
			}
		});
		hexValueText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (refreshing)
					return;
				hexTextFieldChanged(hexValueText.getText());
				valueChangedListener.valueChanged(hexValueText.getText());
			}
		});
	}

	/**
	 * Draws the controls of the specific calculator.
	 * 
	 * @param parent Parent composite.
	 */
	protected abstract void drawSpecificControls(Composite parent);

	/**
	 * Tells the specific controls that the hex value field has changed.
	 * 
	 * @param hexVal New hex value.
	 */
	protected abstract void hexTextFieldChanged(String hexVal);

	/**
	 * Sets the title of the calculator.
	 * 
	 * @param titleLabel The title label.
	 */
	protected abstract void setTitle(Label titleLabel);

	/**
	 * Shows the given hex value in the calculator.
	 * 
	 * @param value The hex value.
	 */
	public abstract void setValue(String value);
}
