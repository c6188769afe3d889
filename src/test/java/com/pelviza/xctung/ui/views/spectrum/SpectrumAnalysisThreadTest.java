package com.pelviza.xctung.ui.views.spectrum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.pelviza.xctung.ui.spectrum.SampleCollection;
import com.pelviza.xctung.ui.spectrum.SpectrumAnalysisListener;
import com.pelviza.xctung.ui.tools.ToolFixture;

/**
 * The spectrum analyzer's scan against the radio stand-in: the module's channels fill the scan
 * plan and each sweep's ED answer reaches the listener as one RSSI per channel.
 */
class SpectrumAnalysisThreadTest {

	private ToolFixture fixture;

	@BeforeEach
	void start() throws Exception {
		fixture = new ToolFixture(1);
	}

	@AfterEach
	void stop() {
		fixture.stop();
	}

	@Test
	void twoSweepsReadEveryChannel() {
		final List<String> events = new CopyOnWriteArrayList<String>();
		final Map<Integer, Integer> rssi = new ConcurrentHashMap<Integer, Integer>();
		SampleCollection plan = new SampleCollection("Channels", "dBm");
		SpectrumAnalysisThread analysis = new SpectrumAnalysisThread(fixture.local, plan, 100, false, 2);
		analysis.addListener(new SpectrumAnalysisListener() {
			public void spectrumAnalysisFinished() { events.add("finished"); }
			public void spectrumAnalysisError(String message) { events.add("error " + message); }
			public void sampleRead() { events.add("sample"); }
			public void channelRSSIRead(int channel, int value) { rssi.put(channel, value); }
		});
		analysis.start();
		fixture.runUntilDone(analysis, 30);

		assertEquals("[sample, sample, finished]", events.toString());
		assertFalse(analysis.isRunning());
		// 16 channels from 0x0B; the remote shares the module's channel 0x0C, the others hear noise.
		assertEquals(16, plan.getSampleCount());
		assertEquals(16, rssi.size());
		assertEquals(-50, rssi.get(1));
		assertEquals(-100, rssi.get(0));
	}
}
