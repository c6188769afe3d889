/*
 * Stand-in for the jermit serial file transfer library, which no registry
 * serves: the members the project calls, written from its callers.
 */
package jermit.protocol.ymodem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jermit.protocol.SerialFileTransferSession;

/**
 * One YMODEM batch transfer over a pair of streams: the blocks, their CRC and
 * the timed reads that the sender and the receiver share.
 */
public class YmodemSession extends SerialFileTransferSession {

	/**
	 * YMODEM flavors. Only the plain one, where every block is acknowledged,
	 * is spoken here.
	 */
	public enum YFlavor {
		/**
		 * Plain YMODEM.
		 */
		VANILLA
	}

	// Constants.
	static final int SOH = 0x01;
	static final int STX = 0x02;
	static final int EOT = 0x04;
	static final int ACK = 0x06;
	static final int NAK = 0x15;
	static final int CAN = 0x18;
	static final int CRC_REQUEST = 'C';
	static final byte PAD = 0x1A;

	static final int TIMEOUT = 10000;
	static final int RETRIES = 10;

	// Variables.
	private final InputStream input;
	private final OutputStream output;
	private volatile boolean cancelRequested = false;

	/**
	 * Creates a session over the given streams.
	 * 
	 * @param input The stream from the other side.
	 * @param output The stream to the other side.
	 */
	YmodemSession(InputStream input, OutputStream output) {
		this.input = input;
		this.output = output;
	}

	/**
	 * Asks the running transfer to stop.
	 */
	void requestCancel() {
		cancelRequested = true;
	}

	/**
	 * Tells whether a cancel was asked for; if so, sends the cancel bytes and
	 * aborts the session.
	 * 
	 * @return {@code true} if the transfer must stop.
	 */
	boolean checkCancel() {
		if (!cancelRequested)
			return false;
		try {
			write(new byte[] {CAN, CAN, CAN});
		} catch (IOException e) {
			// The session aborts anyway.
		}
		abort("Transfer cancelled");
		return true;
	}

	/**
	 * Aborts the session with the given reason.
	 * 
	 * @param reason The reason.
	 */
	void abort(String reason) {
		setState(State.ABORT, reason);
	}

	/**
	 * Reads one byte, waiting at most the given time.
	 * 
	 * @param timeout The time to wait in milliseconds.
	 * 
	 * @return The byte, or -1 if none came in time.
	 * 
	 * @throws IOException If the stream fails.
	 */
	int readByte(long timeout) throws IOException {
		long deadline = System.currentTimeMillis() + timeout;
		while (System.currentTimeMillis() < deadline) {
			if (input.available() > 0)
				return input.read() & 0xFF;
			if (cancelRequested)
				return -1;
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Drops the bytes already received, such as repeated 'C' requests.
	 * 
	 * @throws IOException If the stream fails.
	 */
	void drain() throws IOException {
		while (input.available() > 0)
			input.read();
	}

	/**
	 * Writes the given bytes.
	 * 
	 * @param data The bytes.
	 * 
	 * @throws IOException If the stream fails.
	 */
	void write(byte[] data) throws IOException {
		output.write(data);
		output.flush();
	}

	/**
	 * Writes one byte.
	 * 
	 * @param value The byte.
	 * 
	 * @throws IOException If the stream fails.
	 */
	void write(int value) throws IOException {
		write(new byte[] {(byte) value});
	}

	/**
	 * Builds a block: header, sequence, its complement, data and CRC.
	 * 
	 * @param sequence The block number.
	 * @param data The block data, 128 or 1024 bytes.
	 * 
	 * @return The block bytes.
	 */
	static byte[] buildBlock(int sequence, byte[] data) {
		byte[] block = new byte[data.length + 5];
		block[0] = (byte) (data.length == 1024 ? STX : SOH);
		block[1] = (byte) sequence;
		block[2] = (byte) (0xFF - (sequence & 0xFF));
		System.arraycopy(data, 0, block, 3, data.length);
		int crc = crc16(data, 0, data.length);
		block[block.length - 2] = (byte) (crc >> 8);
		block[block.length - 1] = (byte) crc;
		return block;
	}

	/**
	 * Reads the rest of a block whose header byte has been read.
	 * 
	 * @param header The header byte, {@code SOH} or {@code STX}.
	 * 
	 * @return The sequence number followed by the data, or {@code null} if the
	 *         block is incomplete or corrupt.
	 * 
	 * @throws IOException If the stream fails.
	 */
	byte[] readBlock(int header) throws IOException {
		int size = header == STX ? 1024 : 128;
		byte[] raw = new byte[size + 4];
		for (int i = 0; i < raw.length; i++) {
			int b = readByte(1000);
			if (b < 0)
				return null;
			raw[i] = (byte) b;
		}
		if (((raw[0] ^ raw[1]) & 0xFF) != 0xFF)
			return null;
		int crc = ((raw[size + 2] & 0xFF) << 8) | (raw[size + 3] & 0xFF);
		if (crc != crc16(raw, 2, size))
			return null;
		byte[] result = new byte[size + 1];
		result[0] = raw[0];
		System.arraycopy(raw, 2, result, 1, size);
		return result;
	}

	/**
	 * Calculates the CRC-16 (polynomial 0x1021, initial value 0) of YMODEM
	 * blocks.
	 * 
	 * @param data The bytes.
	 * @param offset The first byte.
	 * @param length The number of bytes.
	 * 
	 * @return The CRC.
	 */
	static int crc16(byte[] data, int offset, int length) {
		int crc = 0;
		for (int i = offset; i < offset + length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
		}
		return crc & 0xFFFF;
	}

	/**
	 * Moves the session to the data transfer.
	 * 
	 * @param size The size of the file.
	 */
	void startTransfer(long size) {
		setBytesTotal(size);
		setBytesTransferred(0);
		setState(State.TRANSFER, "Transferring");
	}

	/**
	 * Updates the bytes transferred.
	 * 
	 * @param bytes The bytes transferred.
	 */
	void transferred(long bytes) {
		setBytesTransferred(bytes);
	}

	/**
	 * Ends the session successfully.
	 */
	void finish() {
		setState(State.END, "Transfer complete");
	}
}
