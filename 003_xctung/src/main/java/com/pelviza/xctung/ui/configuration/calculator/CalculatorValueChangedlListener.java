package com.pelviza.xctung.ui.configuration.calculator;

/**
 * Receives the hex value computed by a calculator.
 */
public interface CalculatorValueChangedlListener {

	/**
	 * Called when the calculator computes a new value.
	 * 
	 * @param value The new value, in hex.
	 */
	public void valueChanged(String value);
}
