package com.pelviza.xctung.ui.analysis;

import com.pelviza.xctung.ui.spectrum.Sample;

import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.data.category.CategoryDataset;

/**
 * A generator for channel tool tips.
 */
final class ChannelTooltipGenerator implements CategoryToolTipGenerator {
	
	private SpectrumChart owner;
	
	// Constructors.
	
	/**
	 * Class constructor, used to save a reference to the owner of the generator.
	 * 
	 * @param owner
	 * 		The owner of the generator.
	 */
	ChannelTooltipGenerator(final SpectrumChart owner) {
		this.owner = owner;
	}

	// Functions.
	
	@Override
	public final String generateToolTip(final CategoryDataset dataset, final int row, final int column) {
		
		StringBuilder tooltip = new StringBuilder();
		// The column key's text is used as the channel name for the model lookup.
		String channelKey = dataset.getColumnKey(column).toString();
		// Every column key of the dataset is expected to have a channel in the model; the result
		// is used without a check.
		Sample channel = owner.model.getSampleByName(channelKey);
		
		// The row is ignored, so every series in a column shows the same multi-line tooltip.
		tooltip.append("[" + channel.getName() + "]\n");
		tooltip.append("Current: " + channel.getCurrentValue() + " dbm\n");
		tooltip.append("Maximum: " + channel.getMaximumValue() + " dbm\n");
		tooltip.append("Minimum: " + channel.getCurrent() + " dbm\n");
		tooltip.append("Average: " + channel.getMaximum() + " dbm\n");
		
		return tooltip.toString();
	}
	
}
