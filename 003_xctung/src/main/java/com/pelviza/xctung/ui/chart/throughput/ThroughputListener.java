package com.pelviza.xctung.ui.chart.throughput;

/**
 * Receives the events of a throughput test.
 */
public interface ThroughputListener {

	/**
	 * The test has started sending.
	 */
	public void throughputStarted();

	/**
	 * The test has finished.
	 */
	public void throughputFinished();

	/**
	 * The test reports an error.
	 * 
	 * @param message The error message.
	 */
	public void throughputError(String message);

	/**
	 * A packet has been sent.
	 */
	public void packetSent();

	/**
	 * A new transfer ratio sample is available.
	 * 
	 * @param record The transfer ratio sample.
	 */
	public void newRecordGenerated(ThroughputRecord record);
}
