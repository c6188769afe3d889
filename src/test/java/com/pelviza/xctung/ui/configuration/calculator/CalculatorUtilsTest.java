package com.pelviza.xctung.ui.configuration.calculator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Conversions of the setting calculators.
 */
class CalculatorUtilsTest {

	@Test
	void unitsAndHexValuesConvertBothWays() {
		// A setting of "x 10 ms": 0x1F4 steps are 5000 ms, and 5009 ms round down to 0x1F4.
		assertEquals("5000", CalculatorUtils.calculateValue("1F4", 10));
		assertEquals("1F4", CalculatorUtils.calculateHexValue("5009", 10));
		assertEquals("0", CalculatorUtils.calculateHexValue("9", 10));
	}

	@Test
	void bitsAreReadPerByte() {
		assertEquals("10100101", CalculatorUtils.getBitsFromByte("3A5", 0));
		assertEquals("00000011", CalculatorUtils.getBitsFromByte("3A5", 1));
		assertEquals("00000000", CalculatorUtils.getBitsFromByte("3A5", 2));
		assertEquals(1, CalculatorUtils.getNumBytes("FF"));
		assertEquals(2, CalculatorUtils.getNumBytes("100"));
		assertEquals(1, CalculatorUtils.getNumBytes("0"));
	}

	@Test
	void invalidInputGivesNoValue() {
		assertEquals("", CalculatorUtils.calculateValue("XYZ", 10));
		assertEquals("", CalculatorUtils.calculateValue("", 10));
		assertEquals("", CalculatorUtils.calculateHexValue("-5", 10));
		assertEquals("", CalculatorUtils.calculateHexValue("12a", 10));
		assertEquals("", CalculatorUtils.getBitsFromByte("G1", 0));
		assertEquals(0, CalculatorUtils.getNumBytes(null));
	}
}
