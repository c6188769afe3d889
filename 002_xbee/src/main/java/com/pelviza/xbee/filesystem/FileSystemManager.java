package com.pelviza.xbee.filesystem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.FileSystemException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.filesystem.models.FileSystemEntry;
import com.pelviza.xbee.filesystem.models.IFileTransferListener;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.utils.ByteUtils;

/**
 * <p>Manages the file system of a local device in API mode with file system
 * request frames ({@code 0x3B}) and their responses ({@code 0xBB}).</p>
 *
 * <p>Request: frame type, frame ID, command, parameters. Response: frame
 * type, frame ID, command, status (0 = success; otherwise the rest of the
 * response is the error text), data. Paths are ASCII; numbers big
 * endian.</p>
 * <ul>
 * <li>{@code 0x01} open file: options (1: 0x01 create, 0x02 truncate,
 * 0x04 read, 0x08 write, 0x10 secure, 0x20 fail if it exists), path &rarr;
 * handle (2), size (4)</li>
 * <li>{@code 0x02} close file: handle (2)</li>
 * <li>{@code 0x03} read: handle (2), offset (4), length (2) &rarr; data</li>
 * <li>{@code 0x04} write: handle (2), offset (4), data</li>
 * <li>{@code 0x05} hash: path &rarr; SHA-256 (32)</li>
 * <li>{@code 0x10} create directory: options (1: 0x01 with parents), path</li>
 * <li>{@code 0x13} list directory: path &rarr; entries: flags (1: 0x80
 * directory, 0x40 secure), size (4), name, 0</li>
 * <li>{@code 0x21} rename: path, 0, new path</li>
 * <li>{@code 0x2F} delete: options (1: 0x01 recursive), path</li>
 * <li>{@code 0x40} volume information: path &rarr; used (4), free (4),
 * bad (4)</li>
 * <li>{@code 0x4F} format: option (1), path</li>
 * </ul>
 */
public class FileSystemManager {

	// Constants.
	private static final int FRAME_FS_REQUEST = 0x3B;
	private static final int FRAME_FS_RESPONSE = 0xBB;

	private static final int CMD_OPEN = 0x01;
	private static final int CMD_CLOSE = 0x02;
	private static final int CMD_READ = 0x03;
	private static final int CMD_WRITE = 0x04;
	private static final int CMD_HASH = 0x05;
	private static final int CMD_CREATE_DIR = 0x10;
	private static final int CMD_LIST_DIR = 0x13;
	private static final int CMD_RENAME = 0x21;
	private static final int CMD_DELETE = 0x2F;
	private static final int CMD_VOLUME_INFO = 0x40;
	private static final int CMD_FORMAT = 0x4F;

	private static final int OPEN_CREATE = 0x01;
	private static final int OPEN_TRUNCATE = 0x02;
	private static final int OPEN_READ = 0x04;
	private static final int OPEN_WRITE = 0x08;
	private static final int OPEN_SECURE = 0x10;
	private static final int OPEN_EXCLUSIVE = 0x20;

	private static final int BLOCK_SIZE = 64;
	private static final int FORMAT_TIMEOUT = 30000;

	// Variables.
	private final XBeeDevice device;

	/**
	 * Class constructor. Instantiates a new {@code FileSystemManager}.
	 *
	 * @param device Local device whose file system is managed.
	 */
	public FileSystemManager(XBeeDevice device) {
		this.device = device;
	}

	/**
	 * Returns whether the given device has a file system (XBee 3 and
	 * cellular hardware).
	 *
	 * @param device The device.
	 *
	 * @return {@code true} if it has one.
	 */
	public static boolean supportsFS(XBeeDevice device) {
		if (device.getXBeeProtocol() == XBeeProtocol.CELLULAR)
			return true;
		if (device.getHardwareVersion() == null)
			return false;
		HardwareVersionEnum hv = HardwareVersionEnum.get(device.getHardwareVersion().getValue());
		return hv != null && hv.name().startsWith("XBEE3");
	}

	/**
	 * Returns whether the given device has a file system.
	 *
	 * @param device The device.
	 * @param askDevice {@code true} to also ask the device for its volume
	 *                  information.
	 *
	 * @return {@code true} if it has one.
	 */
	public static boolean supportsFS(XBeeDevice device, boolean askDevice) {
		if (!supportsFS(device))
			return false;
		if (!askDevice)
			return true;
		try {
			new FileSystemManager(device).getVolumeInfo("/flash");
			return true;
		} catch (XBeeException e) {
			return false;
		}
	}

	/**
	 * Creates a directory.
	 *
	 * @param path Path of the directory.
	 * @param createParents {@code true} to create the missing parents too.
	 *
	 * @throws FileSystemException if it cannot be created.
	 */
	public void createDirectory(String path, boolean createParents) {
		command(CMD_CREATE_DIR, options(createParents ? 1 : 0, path), device.getDefaultTimeout());
	}

	/**
	 * Lists a directory.
	 *
	 * @param path Path of the directory.
	 *
	 * @return Its entries.
	 *
	 * @throws FileSystemException if it cannot be listed.
	 */
	public List<FileSystemEntry> listDirectory(String path) {
		byte[] data = command(CMD_LIST_DIR, path.getBytes(StandardCharsets.US_ASCII), device.getDefaultTimeout());
		List<FileSystemEntry> entries = new ArrayList<>();
		String parent = path.endsWith("/") ? path : path + "/";
		int index = 0;
		while (index + 5 < data.length) {
			int flags = data[index] & 0xFF;
			long size = ByteUtils.byteArrayToInt(Arrays.copyOfRange(data, index + 1, index + 5)) & 0xFFFFFFFFL;
			int end = index + 5;
			while (end < data.length && data[end] != 0)
				end++;
			String name = new String(data, index + 5, end - index - 5, StandardCharsets.US_ASCII);
			entries.add(new FileSystemEntry((flags & 0x80) != 0, (flags & 0x40) != 0, name, parent + name, size));
			index = end + 1;
		}
		return entries;
	}

	/**
	 * Uploads a file.
	 *
	 * @param localPath Path of the local file.
	 * @param remotePath Path of the file in the device.
	 * @param secure {@code true} to store it as a secure (unreadable) file.
	 * @param overwrite {@code true} to replace an existing file.
	 * @param verify {@code true} to compare the hash of the uploaded file.
	 * @param listener Listener of the progress, {@code null} for none.
	 *
	 * @throws FileSystemException if the file cannot be uploaded.
	 */
	public void putFile(String localPath, String remotePath, boolean secure, boolean overwrite, boolean verify,
			IFileTransferListener listener) {
		byte[] content;
		try {
			content = Files.readAllBytes(new File(localPath).toPath());
		} catch (IOException e) {
			throw new FileSystemException("Could not read " + localPath + " > " + e.getMessage());
		}
		int options = OPEN_CREATE | OPEN_WRITE | (overwrite ? OPEN_TRUNCATE : OPEN_EXCLUSIVE) | (secure ? OPEN_SECURE : 0);
		byte[] handle = Arrays.copyOf(command(CMD_OPEN, options(options, remotePath), device.getDefaultTimeout()), 2);
		try {
			for (int offset = 0; offset < content.length; offset += BLOCK_SIZE) {
				ByteArrayOutputStream block = new ByteArrayOutputStream();
				block.writeBytes(handle);
				block.writeBytes(ByteUtils.intToByteArray(offset));
				block.write(content, offset, Math.min(BLOCK_SIZE, content.length - offset));
				command(CMD_WRITE, block.toByteArray(), device.getDefaultTimeout());
				if (listener != null)
					listener.updateProgress(100f * Math.min(offset + BLOCK_SIZE, content.length) / content.length, localPath, remotePath);
			}
		} finally {
			command(CMD_CLOSE, handle, device.getDefaultTimeout());
		}
		if (verify && !secure && !Arrays.equals(sha256(content), getFileHash(remotePath)))
			throw new FileSystemException("The hash of " + remotePath + " does not match the one of " + localPath + ".");
		if (listener != null && content.length == 0)
			listener.updateProgress(100f, localPath, remotePath);
	}

	/**
	 * Downloads a file.
	 *
	 * @param remotePath Path of the file in the device.
	 * @param localPath Path of the local file.
	 * @param listener Listener of the progress, {@code null} for none.
	 *
	 * @throws FileSystemException if the file cannot be downloaded.
	 */
	public void getFile(String remotePath, String localPath, IFileTransferListener listener) {
		byte[] opened = command(CMD_OPEN, options(OPEN_READ, remotePath), device.getDefaultTimeout());
		byte[] handle = Arrays.copyOf(opened, 2);
		int size = ByteUtils.byteArrayToInt(Arrays.copyOfRange(opened, 2, 6));
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		try {
			while (content.size() < size) {
				ByteArrayOutputStream request = new ByteArrayOutputStream();
				request.writeBytes(handle);
				request.writeBytes(ByteUtils.intToByteArray(content.size()));
				request.writeBytes(ByteUtils.shortToByteArray((short) Math.min(BLOCK_SIZE, size - content.size())));
				byte[] block = command(CMD_READ, request.toByteArray(), device.getDefaultTimeout());
				if (block.length == 0)
					break;
				content.writeBytes(block);
				if (listener != null)
					listener.updateProgress(100f * content.size() / size, remotePath, localPath);
			}
		} finally {
			command(CMD_CLOSE, handle, device.getDefaultTimeout());
		}
		try {
			Files.write(new File(localPath).toPath(), content.toByteArray());
		} catch (IOException e) {
			throw new FileSystemException("Could not write " + localPath + " > " + e.getMessage());
		}
		if (listener != null && size == 0)
			listener.updateProgress(100f, remotePath, localPath);
	}

	/**
	 * Moves (renames) a file or directory.
	 *
	 * @param source Current path.
	 * @param destination New path.
	 *
	 * @throws FileSystemException if it cannot be moved.
	 */
	public void move(String source, String destination) {
		command(CMD_RENAME, (source + "\0" + destination).getBytes(StandardCharsets.US_ASCII), device.getDefaultTimeout());
	}

	/**
	 * Removes a file or directory.
	 *
	 * @param path Path to remove.
	 * @param recursive {@code true} to remove a directory with its content.
	 *
	 * @throws FileSystemException if it cannot be removed.
	 */
	public void remove(String path, boolean recursive) {
		command(CMD_DELETE, options(recursive ? 1 : 0, path), device.getDefaultTimeout());
	}

	/**
	 * Returns the SHA-256 hash of a file.
	 *
	 * @param path Path of the file.
	 *
	 * @return The hash.
	 *
	 * @throws FileSystemException if it cannot be calculated.
	 */
	public byte[] getFileHash(String path) {
		return command(CMD_HASH, path.getBytes(StandardCharsets.US_ASCII), device.getDefaultTimeout());
	}

	/**
	 * Returns the space information of a volume.
	 *
	 * @param path Path of the volume.
	 *
	 * @return The bytes used, free, bad and total, by name.
	 *
	 * @throws FileSystemException if it cannot be read.
	 */
	public Map<String, Long> getVolumeInfo(String path) {
		byte[] data = command(CMD_VOLUME_INFO, path.getBytes(StandardCharsets.US_ASCII), device.getDefaultTimeout());
		if (data.length < 12)
			throw new FileSystemException("Invalid volume information of " + path + ".");
		long used = ByteUtils.byteArrayToInt(Arrays.copyOfRange(data, 0, 4)) & 0xFFFFFFFFL;
		long free = ByteUtils.byteArrayToInt(Arrays.copyOfRange(data, 4, 8)) & 0xFFFFFFFFL;
		long bad = ByteUtils.byteArrayToInt(Arrays.copyOfRange(data, 8, 12)) & 0xFFFFFFFFL;
		Map<String, Long> info = new LinkedHashMap<>();
		info.put("Bytes used", used);
		info.put("Bytes free", free);
		info.put("Bytes bad", bad);
		info.put("Bytes total", used + free + bad);
		return info;
	}

	/**
	 * Formats a volume.
	 *
	 * @param path Path of the volume.
	 *
	 * @throws FileSystemException if it cannot be formatted.
	 */
	public void format(String path) {
		format(path, 0);
	}

	/**
	 * Formats a volume.
	 *
	 * @param path Path of the volume.
	 * @param option Format option.
	 *
	 * @throws FileSystemException if it cannot be formatted.
	 */
	public void format(String path, int option) {
		command(CMD_FORMAT, options(option, path), FORMAT_TIMEOUT);
	}

	private static byte[] options(int options, String path) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(options);
		data.writeBytes(path.getBytes(StandardCharsets.US_ASCII));
		return data.toByteArray();
	}

	/**
	 * Sends a file system command and returns the data of its successful
	 * response.
	 */
	private byte[] command(int command, byte[] parameters, int timeout) {
		if (device.isRemote())
			throw new FileSystemException("The file system of remote devices cannot be managed.");
		if (!device.getMode().isApi())
			throw new FileSystemException("The operating mode of the device must be API or API escaped.");
		int id = device.getNextFrameID();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(FRAME_FS_REQUEST);
		data.write(id);
		data.write(command);
		data.writeBytes(parameters);
		XBeePacket answer;
		try {
			answer = device.sendXBeePacket(XBeePacket.generateAPIPacket(data.toByteArray(), XBeeMode.API), timeout);
		} catch (com.pelviza.xbee.exceptions.InvalidModeException e) {
			throw new FileSystemException(e.getMessage());
		}
		byte[] response = answer.getPacketData();
		if ((response[0] & 0xFF) != FRAME_FS_RESPONSE || response.length < 4)
			throw new FileSystemException("Invalid file system response.");
		if (response[3] != 0)
			throw new FileSystemException(new String(response, 4, response.length - 4, StandardCharsets.US_ASCII));
		return Arrays.copyOfRange(response, 4, response.length);
	}

	private static byte[] sha256(byte[] content) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(content);
		} catch (NoSuchAlgorithmException e) {
			throw new FileSystemException(e.getMessage());
		}
	}
}
