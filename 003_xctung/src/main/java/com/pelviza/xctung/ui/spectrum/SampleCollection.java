/*
 * Keeps a list of Samples and mirrors their values into four JFreeChart category datasets, keyed
 * by each sample's name. Adding a sample registers the collection as that sample's listener. After
 * that, each value change updates the sample's entries in place and tells the DatasetListener.
 * Each enable toggle rebuilds all four datasets from the enabled samples. The rssi dataset carries
 * two series per sample: the raw current value under "Fake" and -115 minus that value under the
 * Current label.
 */
package com.pelviza.xctung.ui.spectrum;

import java.util.ArrayList;

import org.jfree.data.category.DefaultCategoryDataset;

public final class SampleCollection implements SampleListener 
{

	// reference to our collection aka the samples
	private ArrayList samples;
	
	// name of the dataset 
	private String name, title;
	
	// 'dirty' flag
	private boolean dirty = true; 
	
	// dataset handler.
	private DefaultCategoryDataset rssiDataset, maximumDataset, meanDataset, averageDataset;
	
	/**
	 * Single observer, told after value updates and after reindexing; enable toggles do not notify
	 * it.
	 */
	private DatasetListener listener;
	
	/**
	 * Constructor.
	 * 
	 * @param name Name of this dataset.
	 */
	public SampleCollection(String name, String title) 
	{
		this.name = name;
		this.title = title;
		
		rssiDataset = new DefaultCategoryDataset();
		meanDataset = new DefaultCategoryDataset();
		maximumDataset = new DefaultCategoryDataset();
		averageDataset = new DefaultCategoryDataset();
		this.samples = new ArrayList();
	}
	
	public final DefaultCategoryDataset getRssiDataset()
	{
		return rssiDataset;
	}
	
	public final DefaultCategoryDataset getMeanDataset()
	{
		return meanDataset;
	}
	
	public final DefaultCategoryDataset getMaximumDataset()
	{
		return maximumDataset;
	}
	
	public final DefaultCategoryDataset getAverageDataset()
	{
		return averageDataset;
	}
	
	/**
	 * Obtain the number of stored samples in this dataset.
	 * 
	 * @return Number of stored samples in this dataset.
	 *
	 */
	public final int getSampleCount()
	{
		return this.samples.size(); 
	}
	
	public final ArrayList getSamples()
	{
		return this.samples;
	}
	
	public final void addSample(Sample sample)
	{
		// Duplicates are detected by identity, because Sample does not override equals.
		if(!samples.contains(sample))
		{
			// A Sample holds one listener, so a sample added to a second collection reports only
			// to the latest one.
			sample.setListener(this);
			this.samples.add(sample);
			rssiDataset.addValue(sample.getCurrentValue(), "Fake", sample.getName());
			// Example: a current value of -80 stores -80 under "Fake" and -115 - (-80) = -35 under
			// Current.
			rssiDataset.addValue((-115 - sample.getCurrentValue()), SeriesType.CURRENT.getLabel(), sample.getName());
			// Through Sample's getters, meanDataset receives the average, maximumDataset the
			// maximum and averageDataset the minimum.
			meanDataset.addValue(sample.getMaximum(),"Average" ,sample.getName());
			maximumDataset.addValue(sample.getMaximumValue(), SeriesType.MAXIMUM.getLabel(), sample.getName());
			averageDataset.addValue(sample.getCurrent(),SeriesType.MINIMUM.getLabel(), sample.getName());
		}
	}
	
	public final void reindexSamples()
	{
		// Channels are renumbered 0, 1, 2 and so on in list order, so getSample(i) then finds the
		// i-th sample in the list.
		for (int i = 0; i < this.samples.size(); i++)
			((Sample)this.samples.get(i)).setChannel(i);
		
		// Reindex listener.
		if (this.listener != null)
			this.listener.onReindexed();
	}
	
	public final Sample getSample(int channel)
	{
		// Linear search that returns the first sample with that channel, or null when none has it.
		for (Sample sample : (ArrayList<Sample>) this.samples)
		{
			if (sample.getChannel() == channel)
				return sample;
		}
		
		return null;
	}
	
	public final Sample getSampleByName(String string)
	{
		for (Sample sample : (ArrayList<Sample>) this.samples)
		{
			// Names are compared without regard to case; a null argument simply matches nothing.
			if (sample.getName().equalsIgnoreCase(string))
				return sample;
		}
		return null;
	}
	
	public final void clear()
	{
		if (this.samples != null)
		{
			// Listeners are detached first so cleared samples stop calling back into this
			// collection.
			for (Sample sample : (ArrayList<Sample>) this.samples)
				sample.clearListener();
			
			this.samples.clear();
		}
		
		if(this.rssiDataset != null)
			try
			{
				// Any exception from clearing one dataset is swallowed so the remaining datasets
				// are still cleared.
				rssiDataset.clear();
			} catch(Exception e)
			{				
			}
		if(this.meanDataset != null)
			try
			{
				meanDataset.clear();
			} catch(Exception e)
			{				
			}
		if(this.maximumDataset != null)
			try
			{
				maximumDataset.clear();
			} catch(Exception e)
			{				
			}
		if(this.averageDataset != null)
			try
			{
				averageDataset.clear();
			} catch(Exception e)
			{				
			}
	}
	
	public final void setDirty(boolean dirty)
	{
		this.dirty = dirty;
	}
	
	public final void setListener(DatasetListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public final void valueChanged(Sample sample) 
	{
		// Events from samples that are no longer in the list are ignored.
		if (this.samples.contains(sample))
		{
			// getAverage returns the enabled flag, so a disabled sample keeps its old chart
			// values, yet the DatasetListener is still told.
			if(sample.getAverage())
			{	
				rssiDataset.setValue(sample.getCurrentValue(), "Fake", sample.getName());
				rssiDataset.setValue((-115 - sample.getCurrentValue()), SeriesType.CURRENT.getLabel(), sample.getName());
				meanDataset.setValue(sample.getMaximum(),"Average" ,sample.getName());
				maximumDataset.setValue(sample.getMaximumValue(), SeriesType.MAXIMUM.getLabel(), sample.getName());
				averageDataset.setValue(sample.getCurrent(),SeriesType.MINIMUM.getLabel(), sample.getName());
			}
			if (this.listener != null)
				this.listener.onValueUpdated();
		}
	}

	@Override
	public final void enabledChanged(Sample sample) 
	{
		// Rebuild the datasets from the enabled samples only.
		if (!this.samples.contains(sample))
			return;
		
		// All four datasets are cleared and refilled in list order, so disabled samples lose their
		// columns entirely instead of keeping stale values.
		rssiDataset.clear();
		meanDataset.clear();
		maximumDataset.clear();
		averageDataset.clear();
		for (Sample value : (ArrayList<Sample>) this.samples)
		{
			if(value.getAverage())
			{
				rssiDataset.addValue(value.getCurrentValue(), "Fake", value.getName());
				rssiDataset.addValue((-115 - value.getCurrentValue()), SeriesType.CURRENT.getLabel(), value.getName());
				meanDataset.addValue(value.getMaximum(),"Average",value.getName());
				maximumDataset.addValue(value.getMaximumValue(), SeriesType.MAXIMUM.getLabel(), value.getName());
				averageDataset.addValue(value.getCurrent(),SeriesType.MINIMUM.getLabel(), value.getName());
			}
		}
		
	}

}
