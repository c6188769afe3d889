package com.pelviza.xctung.ui.chart.throughput;

/**
 * One sample of a throughput test: the transfer ratio of the last packet and the average one since
 * the test started, in Kbps.
 */
public final class ThroughputRecord {

	// Variables.
	private final float instantSpeed;
	private final float averageSpeed;

	/**
	 * Class constructor.
	 * 
	 * @param instantSpeed Transfer ratio of the last packet.
	 * @param averageSpeed Average transfer ratio since the test started.
	 */
	public ThroughputRecord(float instantSpeed, float averageSpeed) {
		this.instantSpeed = instantSpeed;
		this.averageSpeed = averageSpeed;
	}

	/**
	 * Returns the transfer ratio of the last packet.
	 * 
	 * @return The transfer ratio in Kbps.
	 */
	public float getInstantSpeed() {
		return instantSpeed;
	}

	/**
	 * Returns the average transfer ratio since the test started.
	 * 
	 * @return The transfer ratio in Kbps.
	 */
	public float getAverageSpeed() {
		return averageSpeed;
	}
}
