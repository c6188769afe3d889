/*
 * Stand-in for the jermit serial file transfer library, which no registry
 * serves: the members the project calls, written from its callers.
 */
package jermit.protocol;

/**
 * State and progress of one serial file transfer, read by the thread that
 * watches the transfer while another thread runs it.
 */
public abstract class SerialFileTransferSession {

	/**
	 * Transfer states.
	 */
	public enum State {
		/**
		 * Created, waiting for the other side.
		 */
		INIT,
		/**
		 * Transferring file data.
		 */
		TRANSFER,
		/**
		 * Stopped by an error or a cancel.
		 */
		ABORT,
		/**
		 * Finished successfully.
		 */
		END
	}

	// Variables.
	private volatile State state = State.INIT;
	private volatile String currentStatus = "";
	private volatile long bytesTotal;
	private volatile long bytesTransferred;

	/**
	 * Returns the state of the transfer.
	 * 
	 * @return The state.
	 */
	public State getState() {
		return state;
	}

	/**
	 * Returns the last status message, the reason of the failure after an
	 * abort.
	 * 
	 * @return The status message.
	 */
	public String getCurrentStatus() {
		return currentStatus;
	}

	/**
	 * Returns the percentage of the file transferred.
	 * 
	 * @return The percentage, from 0 to 100.
	 */
	public double getPercentComplete() {
		if (bytesTotal <= 0)
			return state == State.END ? 100 : 0;
		return Math.min(100.0, bytesTransferred * 100.0 / bytesTotal);
	}

	/**
	 * Sets the state and the status message.
	 * 
	 * @param state The new state.
	 * @param status The status message.
	 */
	protected void setState(State state, String status) {
		this.currentStatus = status;
		this.state = state;
	}

	/**
	 * Sets the size of the file.
	 * 
	 * @param bytesTotal The size in bytes.
	 */
	protected void setBytesTotal(long bytesTotal) {
		this.bytesTotal = bytesTotal;
	}

	/**
	 * Sets the number of bytes transferred.
	 * 
	 * @param bytesTransferred The bytes transferred.
	 */
	protected void setBytesTransferred(long bytesTransferred) {
		this.bytesTransferred = bytesTransferred;
	}
}
