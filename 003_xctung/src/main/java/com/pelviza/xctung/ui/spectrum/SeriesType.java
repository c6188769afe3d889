/*
 * Names the chart series a SampleCollection writes; getLabel and toString both return the display
 * label.
 */
package com.pelviza.xctung.ui.spectrum;

import java.util.HashMap;

public enum SeriesType
{
	
	MAXIMUM(0, "Maximum"),
	CURRENT(1, "Current"),
	MINIMUM(2, "Minimum");
	private final int code;
	private final String label;
	
	SeriesType(final int code, final String label) 
	{
		this.code = code;
		this.label = label;
	}
	
	public final String getLabel()
	{
		return this.label;
	}

	@Override
	public final String toString()
	{
		return this.label;
	}

    /**
     * Maps each constant's code, autoboxed to Integer, to the constant; it is filled once when the
     * enum class initializes.
     */
    private static HashMap lookup;
    
    static 
    {
        lookup = new HashMap();
        for (SeriesType t : SeriesType.values())
            lookup.put(t.code, t);
    }

}
