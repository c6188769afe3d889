/*
 * Stand-in for the jermit serial file transfer library, which no registry
 * serves: the members the project calls, written from its callers.
 */
package jermit.protocol.ymodem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Receives one file by YMODEM into a folder (with the name the sender gives)
 * or into a file.
 */
public class YmodemReceiver implements Runnable {

	// Variables.
	private final YmodemSession session;
	private final File target;
	private final boolean overwrite;

	/**
	 * Creates a receiver.
	 * 
	 * @param flavor The YMODEM flavor.
	 * @param input The stream from the sender.
	 * @param output The stream to the sender.
	 * @param path The folder or file to write.
	 * @param overwrite {@code true} to replace an existing file.
	 */
	public YmodemReceiver(YmodemSession.YFlavor flavor, InputStream input, OutputStream output,
			String path, boolean overwrite) {
		this.session = new YmodemSession(input, output);
		this.target = new File(path);
		this.overwrite = overwrite;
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
	 * @param keepPartial {@code true} to keep the part received.
	 */
	public void cancelTransfer(boolean keepPartial) {
		session.requestCancel();
	}

	@Override
	public void run() {
		executeReceive();
	}

	/**
	 * Receives the file; the session ends in {@code END} or {@code ABORT}.
	 */
	public void executeReceive() {
		try {
			byte[] header = readHeader();
			if (header == null)
				return;
			String[] info = new String(header, 1, header.length - 1, StandardCharsets.US_ASCII).split("\0");
			if (info.length == 0 || info[0].isEmpty()) {
				// An empty header means there is no file to receive.
				session.write(YmodemSession.ACK);
				session.finish();
				return;
			}
			long size = -1;
			if (info.length > 1 && !info[1].trim().isEmpty())
				size = Long.parseLong(info[1].trim().split(" ")[0]);
			File file = target.isDirectory() ? new File(target, new File(info[0]).getName()) : target;
			if (file.exists() && !overwrite) {
				session.write(new byte[] {YmodemSession.CAN, YmodemSession.CAN});
				session.abort("File exists");
				return;
			}
			try (FileOutputStream out = new FileOutputStream(file)) {
				session.write(YmodemSession.ACK);
				session.write(YmodemSession.CRC_REQUEST);
				session.startTransfer(size);
				if (!receiveData(out, size))
					return;
			}
			// The empty header that closes the batch.
			session.write(YmodemSession.CRC_REQUEST);
			int b = session.readByte(YmodemSession.TIMEOUT);
			if (b == YmodemSession.SOH || b == YmodemSession.STX)
				session.readBlock(b);
			session.write(YmodemSession.ACK);
			session.finish();
		} catch (IOException | NumberFormatException e) {
			session.abort(e.getMessage());
		}
	}

	/**
	 * Asks for the header block until it comes.
	 * 
	 * @return The header block, or {@code null} if the session aborted.
	 * 
	 * @throws IOException If the stream fails.
	 */
	private byte[] readHeader() throws IOException {
		for (int i = 0; i < YmodemSession.RETRIES; i++) {
			if (session.checkCancel())
				return null;
			session.write(YmodemSession.CRC_REQUEST);
			int b = session.readByte(1000);
			if (b == YmodemSession.SOH || b == YmodemSession.STX) {
				byte[] block = session.readBlock(b);
				if (block != null && block[0] == 0)
					return block;
			} else if (b == YmodemSession.CAN) {
				session.abort("Transfer cancelled by the sender");
				return null;
			}
		}
		session.abort("No header received");
		return null;
	}

	/**
	 * Receives the data blocks up to the end of file.
	 * 
	 * @param out The file to write.
	 * @param size The size the sender gave, -1 if unknown.
	 * 
	 * @return {@code true} if the whole file came, {@code false} if the
	 *         session aborted.
	 * 
	 * @throws IOException If the stream or the file fails.
	 */
	private boolean receiveData(FileOutputStream out, long size) throws IOException {
		int expected = 1;
		long received = 0;
		int errors = 0;
		boolean endOfFileSeen = false;
		while (errors < YmodemSession.RETRIES) {
			if (session.checkCancel())
				return false;
			int b = session.readByte(YmodemSession.TIMEOUT);
			if (b == YmodemSession.SOH || b == YmodemSession.STX) {
				byte[] block = session.readBlock(b);
				if (block == null) {
					errors++;
					session.write(YmodemSession.NAK);
				} else if ((block[0] & 0xFF) == expected) {
					int length = block.length - 1;
					if (size >= 0)
						length = (int) Math.min(length, size - received);
					out.write(block, 1, length);
					received += length;
					session.transferred(received);
					expected = (expected + 1) & 0xFF;
					errors = 0;
					session.write(YmodemSession.ACK);
				} else {
					// A repeated block whose acknowledgement was lost.
					session.write(YmodemSession.ACK);
				}
			} else if (b == YmodemSession.EOT) {
				// The first end of file is answered with NAK to confirm it.
				if (!endOfFileSeen) {
					endOfFileSeen = true;
					session.write(YmodemSession.NAK);
				} else {
					session.write(YmodemSession.ACK);
					return true;
				}
			} else if (b == YmodemSession.CAN) {
				session.abort("Transfer cancelled by the sender");
				return false;
			} else {
				errors++;
				session.write(YmodemSession.NAK);
			}
		}
		session.abort("Too many errors");
		return false;
	}
}
