package com.pelviza.xctung.network.core;

/**
 * A named range of connection quality values (LQI for ZigBee, RSSI in dBm
 * for DigiMesh) with the color its connections are drawn with.
 * 
 * <p>The minimum is inclusive and the maximum exclusive. Ranges keep the
 * identity of {@code Object}, because they are map keys while their color
 * changes.</p>
 */
public class QualityRange {

	// Constants.
	private static final String UNITS_DBM = "dBm";

	// Variables.
	private String name;
	private int minimum;
	private int maximum;
	private int[] rgb;
	private String units;
	private int index;

	/**
	 * Class constructor. Instantiates a new {@code QualityRange}.
	 * 
	 * @param name The name of the range.
	 * @param minimum The minimum value (inclusive).
	 * @param maximum The maximum value (exclusive).
	 * @param rgb The red, green and blue components of the range color.
	 * @param units The units of the values, "LQI" or "dBm".
	 * @param index The position of the range in its list.
	 */
	public QualityRange(String name, int minimum, int maximum, int[] rgb, String units, int index) {
		this.name = name;
		this.minimum = minimum;
		this.maximum = maximum;
		this.rgb = rgb;
		this.units = units;
		this.index = index;
	}

	/**
	 * Returns whether the given quality value falls in this range.
	 * 
	 * <p>RSSI ranges are negative, while callers may pass the RSSI as a
	 * positive magnitude (85 for -85 dBm); such a value is compared negated.</p>
	 * 
	 * @param value The quality value.
	 * 
	 * @return {@code true} if {@code minimum <= value < maximum}.
	 */
	public boolean includeInRange(int value) {
		if (UNITS_DBM.equals(units) && value > 0)
			value = -value;
		return value >= minimum && value < maximum;
	}

	/**
	 * Returns the name of the range.
	 * 
	 * @return The name of the range.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the minimum value of the range.
	 * 
	 * @return The minimum value (inclusive).
	 */
	public int getMinimum() {
		return minimum;
	}

	/**
	 * Returns the maximum value of the range.
	 * 
	 * @return The maximum value (exclusive).
	 */
	public int getMaximum() {
		return maximum;
	}

	/**
	 * Sets the minimum value of the range.
	 * 
	 * @param minimum The new minimum value.
	 */
	public void setMin(int minimum) {
		this.minimum = minimum;
	}

	/**
	 * Sets the maximum value of the range.
	 * 
	 * @param maximum The new maximum value.
	 */
	public void setMax(int maximum) {
		this.maximum = maximum;
	}

	/**
	 * Returns the color of the range.
	 * 
	 * @return The red, green and blue components of the color.
	 */
	public int[] getRGB() {
		return rgb;
	}

	/**
	 * Sets the color of the range.
	 * 
	 * @param rgb The red, green and blue components of the color.
	 */
	public void setRGB(int[] rgb) {
		this.rgb = rgb;
	}

	/**
	 * Returns the units of the range values.
	 * 
	 * @return "LQI" or "dBm".
	 */
	public String getUnits() {
		return units;
	}

	/**
	 * Returns the position of the range in its list.
	 * 
	 * @return The index of the range.
	 */
	public int getIndex() {
		return index;
	}
}
