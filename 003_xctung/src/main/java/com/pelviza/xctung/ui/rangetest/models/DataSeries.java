package com.pelviza.xctung.ui.rangetest.models;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;

import org.eclipse.swt.graphics.Color;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeSeries;

/**
 *  Class used to hold a single series of data. Using jfree charts
 *  for display.
 */
public class DataSeries {

	/**
	 * Sentinel for a series with no axis index assigned; it is the default value of index.
	 */
	public static final int NO_INDEX = 9999;
	/**
	 * The axis index of this series
	 */
	private int index=NO_INDEX;
	
	/**
	 * boolean to control when the axis & series are visible
	 */
	private boolean visible = true;
	
	/**
	 * Color to be used in the chart
	 */
	private Color color = ColorsPalette.COLOR_BLACK.getColor();
	
	/**
	 * The name of the series
	 */
	private String name;
	
	/**
	 * The units of the y axis of chart
	 */
	private String units;
	
	/**
	 * The dataset stored in time series
	 */
	TimeSeries timeSeries;

	/**
	 * holds the value of lowest value contained in series. Used for axis calculation
	 */
	double minY=Double.NaN;
	
	/**
	 * holds the value of largest value contained in series. Used for axis calculatioon
	 */
	double maxY=Double.NaN;

	/**
	 * Class constructor. Instantiate a new <code>DataSeries</code> object.
	 * 
	 * @param name of the data being measured.
	 * @param units of the data values measured.
	 */
	public DataSeries(String name, String units){
		this.name = name;
		this.units = units;
		timeSeries = new TimeSeries(name);
	}
	
	/**
	 * Return true if data exists in series.
	 */
	public boolean hasData(){
		if(timeSeries.isEmpty())
			return false;
		return true;
	}
	
	public long getLowestMillisecond() {
		// TimeSeries keeps its items in ascending time order, so index 0 holds the earliest
		// period. An empty series reports 0.
		if(!timeSeries.isEmpty())
			return timeSeries.getTimePeriod(0).getFirstMillisecond();
		
		return 0;
	}
	
	public long getHighestMillisecond() {
		// The last item holds the latest period because the series stays sorted by time.
		if(!timeSeries.isEmpty())
			return timeSeries.getTimePeriod(timeSeries.getItemCount()-1).getFirstMillisecond();
		
		return 0;
	}
	/**
	 * Adds or updates an observation with the specified period and value.
	 * If the specified period already exists, then the new value will over-write the existing value.
	 * This will trigger the chart to be updated. Do not update thousands of points this way
	 * or performance will degrade.
	 * @param millisecond - the time period of the value.
	 * @param value - the numeric value.
	 */
	public void addData(final Millisecond millisecond, final double value){
		// Runs on the UI thread and blocks the caller, since changing the series notifies the
		// chart. Any exception is swallowed.
		XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				try{
					timeSeries.addOrUpdate(millisecond, value);
					// The bounds are updated only after addOrUpdate succeeds, so a rejected value
					// never widens them. They only grow: removeData leaves them as they are,
					// clearAllData resets them to NaN, and they stay NaN until the first add.
					minY = minOf(minY, value);
					maxY = maxOf(maxY,value);

				} catch(Exception e) { }
			}
		});
	}
	
	/**
	 * Remove item from this series.
	 * @param sample of data that you want to remove -- 0 to size-1.
	 */
	public void removeData(int sample) {
		// Indices at or past the item count are ignored. delete is inclusive at both ends, so
		// exactly one item is removed.
		if(sample<timeSeries.getItemCount())
			timeSeries.delete(sample,sample);
	}
	
	/**
	 * Return dataset holding time, value time series.
	 */
	public TimeSeries getDataseet(){
		return timeSeries;
	}
	
	/**
	 * Get string name of series
	 */
	public String getName(){
		return name;
	}
	
	/**
	 * Get units of y axis as string
	 */
	public String getUnits(){
		return units;
	}
	
	/**
	 * Get number of samples taken
	 */
	public int getNumSamples(){
		return timeSeries.getItemCount();
	}
	
	/**
	 *  Get sample time of specific point in serie. If the sample point
	 *  is out of bounds, -1 is returned to calling method.
	 */
	public long getSampleTime(int sample){
		if(sample>=getNumSamples())
			return -1;
		return timeSeries.getTimePeriod(sample).getFirstMillisecond();
	}
	
	/**
	 *  Get sample value of specific point in serie. If the sample point
	 *  is out of bounds, -1 is returned to calling method.
	 */
	public double getSampleValue(int sample){
		if(sample>=getNumSamples())
			return -1;
		return timeSeries.getValue(sample).doubleValue();
	}
	
	/**
	 * Clear all data in this series.
	 */
	public void clearAllData() {
		if(timeSeries!=null){
			// Any exception from clear is ignored.
			try{timeSeries.clear();} catch(Exception e){/*swallow */}
			minY = Double.NaN;
			maxY = Double.NaN;
		}
	}
	
	/**
	 * Get lowest value of data in this series
	 * @return lowest value of data exists, NaN if no data
	 */
	public double getMinY(){
		return minY;
	}
	
	/**
	 * Get highest value of data in this series
	 * @return highest valued data exists, NaN if no data
	 */
	public double getMaxY(){
		return maxY;
	}
	
	/**
	 * Set the index of this data series for axis, if exists
	 */
	public void setIndex(int i ){
		index=i;
	}
	
	/**
	 * Get the index of this data series
	 */
	public int getIndex(){
		return index;
	}
	
	/**
	 * Set visable boolean for this series axis/series
	 */
	public void setVisible(boolean show){
		visible=show;
	}
	
	/**
	 * Get whether this series axis/series is visible
	 */
	public boolean isVisible(){
		return visible;
	}
	
	/**
	 * Set the color of this series
	 */
	public void setColor(Color c){
		color=c;
	}
	
	/**
	 * Get the color of this data series
	 */
	public Color getColor(){
		return color;
	}
	
    /**
     * Return the smaller of two values. If the first is Double.NaN, the
     * second is returned (a slightly different behaviour to Math.min()).
     *
     * @param a  the first value.
     * @param b  the second value.
     *
     * @return The minimum.
     */
    private double minOf(double a, double b) {

       // A NaN bound means no data yet, so the new value becomes the bound. A NaN value leaves the
       // existing bound unchanged.
       if (Double.isNaN(a)) {
           return b;
       }
       if (Double.isNaN(b)) {
           return a;
       }
       return Math.min(a, b);

    }

    /**
     * Return the larger of two values. If the first is Double.NaN, the
     * second is returned (a slightly different behaviour to Math.max()).
     *
     * @param a  the first value.
     * @param b  the second value.
     *
     * @return The maximum.
     */
    private double maxOf(double a, double b) {

        // Same NaN handling as minOf.
        if (Double.isNaN(a)) {
            return b;
        }
        if (Double.isNaN(b)) {
            return a;
        }
        return Math.max(a, b);

    }
	
}
