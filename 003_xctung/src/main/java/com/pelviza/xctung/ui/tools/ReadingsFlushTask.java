/*
 * Drains the dialog's shared list of channel readings, feeds each RSSI value to the sample of its
 * channel, and refreshes the chart's channel. As a timer task it starts on the timer thread and
 * re-runs itself on the display thread.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.ui.spectrum.Sample;
import java.util.ArrayList;
import java.util.TimerTask;
import org.eclipse.swt.widgets.Display;

/**
 * Adds the RSSI values read by the spectrum analysis to their channels, on the display thread that shows them.
 */
final class ReadingsFlushTask extends TimerTask implements Runnable {

	private SpectrumAnalyzerToolDialog dialog;

	ReadingsFlushTask(SpectrumAnalyzerToolDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		// Off the UI thread Display.getCurrent() is null, so the task re-enters through syncExec,
		// and the timer thread waits until that run is done.
		if (Display.getCurrent() == null) {
			XctungPlugin.getStandardDisplay().syncExec(this);
			return;
		}
		ArrayList<ChannelReading> readings;
		// The copy and clear happen under the list's lock, so readings added meanwhile are kept
		// for the next flush.
		synchronized (dialog.channelReadings) {
			readings = new ArrayList<ChannelReading>(dialog.channelReadings);
			dialog.channelReadings.clear();
		}
		for (ChannelReading reading : readings) {
			Sample sample = dialog.sampleModel.getSample(reading.channel);
			// Channels that have no sample in the model are skipped.
			if (sample != null)
				sample.addSample(reading.rssi);
		}
		if (dialog.chart.getChannel() != null)
			dialog.chart.setChannel(dialog.chart.getChannel());
	}
}
