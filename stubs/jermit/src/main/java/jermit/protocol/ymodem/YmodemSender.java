/*
 * Stand-in for the jermit serial file transfer library, which no registry
 * serves: the members the project calls, written from its callers.
 */
package jermit.protocol.ymodem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Sends one file by YMODEM: the header block with name and size, the data in
 * 1024-byte blocks (128 for the last small piece), the end of file and the
 * empty header that closes the batch.
 */
public class YmodemSender implements Runnable {

	// Variables.
	private final YmodemSession session;
	private final File file;

	/**
	 * Creates a sender of the given file.
	 * 
	 * @param input The stream from the receiver.
	 * @param output The stream to the receiver.
	 * @param filePath The path of the file to send.
	 */
	public YmodemSender(InputStream input, OutputStream output, String filePath) {
		this.session = new YmodemSession(input, output);
		this.file = new File(filePath);
	}

	/**
	 * Returns the session that tells the state and progress.
	 * 
	 * @return The session.
	 */
	public YmodemSession getSession() {
		return session;
	}

	/**
	 * Asks the transfer to stop.
	 * 
	 * @param keepPartial Unused by the sender.
	 */
	public void cancelTransfer(boolean keepPartial) {
		session.requestCancel();
	}

	@Override
	public void run() {
		executeSend();
	}

	/**
	 * Sends the file; the session ends in {@code END} or {@code ABORT}.
	 */
	public void executeSend() {
		try (FileInputStream in = new FileInputStream(file)) {
			long size = file.length();
			// The receiver asks for CRC blocks with 'C'. The caller may have read that prompt
			// already, so the header goes out anyway after the wait.
			waitFor(YmodemSession.CRC_REQUEST, YmodemSession.TIMEOUT);
			session.drain();
			byte[] header = new byte[128];
			byte[] info = (file.getName() + "\0" + size).getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(info, 0, header, 0, Math.min(info.length, header.length - 1));
			if (!sendBlock(YmodemSession.buildBlock(0, header)))
				return;
			waitFor(YmodemSession.CRC_REQUEST, YmodemSession.TIMEOUT);
			session.drain();
			session.startTransfer(size);

			long sent = 0;
			int sequence = 1;
			while (sent < size) {
				int length = size - sent > 128 ? 1024 : 128;
				byte[] data = new byte[length];
				java.util.Arrays.fill(data, YmodemSession.PAD);
				readFully(in, data, (int) Math.min(length, size - sent));
				if (!sendBlock(YmodemSession.buildBlock(sequence, data)))
					return;
				sent += Math.min(length, size - sent);
				sequence = (sequence + 1) & 0xFF;
				session.transferred(sent);
			}

			if (!sendEndOfFile())
				return;
			// An empty header closes the batch.
			waitFor(YmodemSession.CRC_REQUEST, YmodemSession.TIMEOUT);
			session.write(YmodemSession.buildBlock(0, new byte[128]));
			session.readByte(YmodemSession.TIMEOUT);
			session.finish();
		} catch (IOException e) {
			session.abort(e.getMessage());
		}
	}

	/**
	 * Sends a block until the receiver acknowledges it.
	 * 
	 * @param block The block.
	 * 
	 * @return {@code true} if acknowledged, {@code false} if the session
	 *         aborted.
	 * 
	 * @throws IOException If the stream fails.
	 */
	private boolean sendBlock(byte[] block) throws IOException {
		for (int i = 0; i < YmodemSession.RETRIES; i++) {
			if (session.checkCancel())
				return false;
			session.write(block);
			int answer = session.readByte(YmodemSession.TIMEOUT);
			if (answer == YmodemSession.ACK)
				return true;
			if (answer == YmodemSession.CAN) {
				session.abort("Transfer cancelled by the receiver");
				return false;
			}
		}
		session.abort("Too many retries");
		return false;
	}

	/**
	 * Sends the end of file until the receiver acknowledges it.
	 * 
	 * @return {@code true} if acknowledged, {@code false} if the session
	 *         aborted.
	 * 
	 * @throws IOException If the stream fails.
	 */
	private boolean sendEndOfFile() throws IOException {
		for (int i = 0; i < YmodemSession.RETRIES; i++) {
			session.write(YmodemSession.EOT);
			if (session.readByte(YmodemSession.TIMEOUT) == YmodemSession.ACK)
				return true;
		}
		session.abort("End of file not acknowledged");
		return false;
	}

	/**
	 * Waits for the given byte, skipping others.
	 * 
	 * @param expected The byte.
	 * @param timeout The time to wait in milliseconds.
	 * 
	 * @throws IOException If the stream fails.
	 */
	private void waitFor(int expected, long timeout) throws IOException {
		long deadline = System.currentTimeMillis() + timeout;
		while (System.currentTimeMillis() < deadline) {
			int b = session.readByte(deadline - System.currentTimeMillis());
			if (b == expected || b < 0)
				return;
		}
	}

	/**
	 * Reads the given number of bytes of the file.
	 * 
	 * @param in The file stream.
	 * @param data The buffer.
	 * @param length The number of bytes.
	 * 
	 * @throws IOException If the file cannot be read.
	 */
	private static void readFully(InputStream in, byte[] data, int length) throws IOException {
		int read = 0;
		while (read < length) {
			int n = in.read(data, read, length - read);
			if (n < 0)
				throw new IOException("Unexpected end of file");
			read += n;
		}
	}
}
