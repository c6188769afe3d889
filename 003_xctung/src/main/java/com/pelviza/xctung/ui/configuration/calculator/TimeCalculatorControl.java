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
 * Draws a component to calculate time values and to convert 
 * from or to hex values.
 * 
 */
public class TimeCalculatorControl extends AbstractCalculatorControl {
	
	private static String TIME_CALCULATOR_TITLE = "Time calculator";
	public static String TEXT_TIME = "Time (%s): "; //$NON-NLS-1$
	Text timeText;
	int ahead;
	private String name;

	/**
	 * Constructor.
	 * 
	 * @param parent
	 *            Parent control.
	 * @param ahead
	 *            Ahead value.
	 * @param name
	 *            Name.
	 * @param valueChangeListener
	 *            Listener that notifies clients that value has changed.
	 */
	public TimeCalculatorControl(Composite parent, int ahead, String name, CalculatorValueChangedlListener valueChangeListener) {
		super(parent);
		// Set these before drawControl(), since the label text and the conversions read them.
		this.ahead = ahead;
		this.name = name;
		this.valueChangedListener = valueChangeListener;
		drawControl();
	}

	/**
	 * Draws the calculator.
	 * 
	 * @param parent
	 *            Parent composite.
	 */
	protected void drawSpecificControls(Composite parent) {
		// Input text subtitle
		Label timeTitle = new Label(parent, SWT.NONE);
		GridData gd_timeTitle = new GridData(SWT.FILL, SWT.CENTER, false, false);
		timeTitle.setLayoutData(gd_timeTitle);
		String txtTime = String.format(TEXT_TIME, this.name);
		timeTitle.setText(txtTime);
		
		// Input text
		timeText = new Text(parent, SWT.BORDER);
		GridData textData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		textData.widthHint = 60;
		timeText.setLayoutData(textData);
		timeText.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		
		timeText.addVerifyListener(new VerifyListener() {
			
			public void verifyText(VerifyEvent e) {
				Text text = (Text)e.widget;
		        String oldS = text.getText();
		        // The text as it would read after this edit: the replaced range start..end is
		        // swapped for the typed or pasted text.
		        String newS = oldS.substring(0, e.start) + e.text + oldS.substring(e.end);
		        try {
		        	// Anything that is not a whole decimal number fitting an int is rejected here,
		        	// including a lone "-" and values above Integer.MAX_VALUE.
		        	int newInt = Integer.valueOf(newS);
		        	if (newInt >= 0)
		        		return;
		        	e.doit = false;
		        } catch (NumberFormatException numberEx) {
		        	// An empty field is allowed so the user can clear it; every other unparsable
		        	// value is blocked.
		        	if (!newS.equals("")) //$NON-NLS-1$
		        		// If there is an error parsing, prevent the new
						// value from being set in the text field. 
		        		e.doit = false;
		        }
			}
		});
		
		// Input text field modify listener
		timeText.addModifyListener(new ModifyListener() {
			
			public void modifyText(ModifyEvent e) {
				// The refreshing flag is held while one field writes into the other, so the change
				// that causes is not converted back again.
				if (refreshing)
					return;
				// Convert the current time value to hexadecimal string.
				String calculated = CalculatorUtils.calculateHexValue(timeText.getText(), ahead);
				// Set the new hex value to the hex text field.
				refreshing = true;
				hexValueText.setText(calculated);
				// The listener is called with no null check, so the constructor must receive a
				// non-null one.
				valueChangedListener.valueChanged(calculated);
				refreshing = false;
			}
		});
	}
	
	/**
	 * Tells the specific control that the hex value text field has changed.
	 * This method should be overwritten in order to set the proper value
	 * on the corresponding control and external controls.
	 * 
	 * @param hexVal New hex value.
	 */
	protected void hexTextFieldChanged(String hexVal) {
		// Ignore if current value is empty.
		if (hexVal == null || hexVal.length() == 0)
			return;
		
		// Convert hex value to time value and set it as text.
		refreshing = true;
		timeText.setText(CalculatorUtils.calculateTimeValue(hexVal, ahead));
		refreshing = false;
	}
	
	/**
	 * @see com.pelviza.xctung.ui.configuration.calculator.AbstractCalculatorControl#setValue(java.lang.String)
	 */
	public void setValue(String value) {
		// The time field is updated first; a null or empty value leaves it unchanged.
		hexTextFieldChanged(value);
		hexValueText.setText(value);
		// Put the caret at the end of both fields.
		hexValueText.setSelection(hexValueText.getText().length(), hexValueText.getText().length());
		timeText.setSelection(timeText.getText().length(), timeText.getText().length());
	}

	/**
	 * @see com.pelviza.xctung.ui.configuration.calculator.AbstractCalculatorControl#setTitle(org.eclipse.swt.widgets.Label)
	 */
	protected void setTitle(Label titleLabel) {
		titleLabel.setText(TIME_CALCULATOR_TITLE);
	}

}
