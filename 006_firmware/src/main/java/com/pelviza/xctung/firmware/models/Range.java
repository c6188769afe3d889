package com.pelviza.xctung.firmware.models;

/**
 * Class defining a valid range of a numeric setting. Each limit is a
 * hexadecimal value with the "0x" prefix, or the name of another AT setting
 * whose current value gives the limit.
 */
public class Range {

	// Variables.
	private String rangeMin;
	private String rangeMax;

	/**
	 * Class constructor. Instantiates a new {@code Range} with the given limits.
	 * 
	 * @param rangeMin Minimum value of the range (inclusive).
	 * @param rangeMax Maximum value of the range (inclusive).
	 */
	public Range(String rangeMin, String rangeMax) {
		this.rangeMin = rangeMin;
		this.rangeMax = rangeMax;
	}

	/**
	 * Returns the minimum value of the range.
	 * 
	 * @return The minimum value of the range.
	 */
	public String getRangeMin() {
		return rangeMin;
	}

	/**
	 * Sets the minimum value of the range.
	 * 
	 * @param rangeMin The minimum value of the range.
	 */
	public void setRangeMin(String rangeMin) {
		this.rangeMin = rangeMin;
	}

	/**
	 * Returns the maximum value of the range.
	 * 
	 * @return The maximum value of the range.
	 */
	public String getRangeMax() {
		return rangeMax;
	}

	/**
	 * Sets the maximum value of the range.
	 * 
	 * @param rangeMax The maximum value of the range.
	 */
	public void setRangeMax(String rangeMax) {
		this.rangeMax = rangeMax;
	}
}
