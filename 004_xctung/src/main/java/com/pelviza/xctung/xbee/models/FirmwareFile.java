package com.pelviza.xctung.xbee.models;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

import com.pelviza.xctung.firmware.utils.ParsingUtils;
import com.pelviza.xctung.xbee.exceptions.FirmwareUpdateException;

/**
 * Firmware image to be transferred to a module, split in memory pages of the
 * flash page size.
 * <p>A hex file (Intel HEX or S-record lines) places each data byte at the
 * address of its record, so the page index is the flash page number. A binary
 * file ({@code .gbl}, {@code .ebin}) is split from its first byte. Bytes that
 * the file does not set keep the erased value {@code 0xFF}. An XMODEM transfer
 * (mode 0) carries at most 128 bytes a page, whatever the flash page size.</p>
 */
public class FirmwareFile {

	// Constants.
	private static final String ERROR_READING_FILE = "Could not read the firmware file '%s'. > %s";
	private static final String ERROR_INVALID_LINE = "Invalid record in line %d of the firmware file '%s'.";

	private static final String HEX_HEADER = ":";
	private static final String SREC_HEADER = "S";

	private static final byte EMPTY_BYTE = (byte) 0xFF;

	private static final int XMODEM_MODE = 0;
	private static final int XMODEM_BLOCK_SIZE = 128;

	// Variables.
	private String filePath;

	private boolean hexFile;
	private boolean encrypt;

	private int pageSize;
	private int transferMode;

	private ArrayList<MemPage> memPages;

	/**
	 * Class constructor. Instantiates a new {@code FirmwareFile} with the given
	 * parameters. The file is read the first time its pages are requested.
	 * 
	 * @param filePath The path of the firmware file.
	 * @param hexFile {@code true} if the file holds hex records, {@code false}
	 *                if it is a binary image.
	 * @param encrypt {@code true} if the pages are scrambled for the legacy
	 *                bootloader, {@code false} otherwise.
	 * @param pageSize The flash page size in bytes.
	 * @param transferMode The transfer mode (page index and verification type).
	 */
	public FirmwareFile(String filePath, boolean hexFile, boolean encrypt, int pageSize, int transferMode) {
		this.filePath = filePath;
		this.hexFile = hexFile;
		this.encrypt = encrypt;
		this.pageSize = transferMode == XMODEM_MODE ? Math.min(pageSize, XMODEM_BLOCK_SIZE) : pageSize;
		this.transferMode = transferMode;
	}

	/**
	 * Returns all the memory pages of the firmware, from the first to the last
	 * page the file sets.
	 * 
	 * @return The memory pages.
	 * 
	 * @throws FirmwareUpdateException If the file cannot be read or parsed.
	 */
	public ArrayList<MemPage> getMemPages() throws FirmwareUpdateException {
		if (memPages == null)
			memPages = readPages();
		return memPages;
	}

	/**
	 * Returns the memory pages of the firmware that hold any byte other than
	 * {@code 0xFF}.
	 * 
	 * @return The not empty memory pages.
	 * 
	 * @throws FirmwareUpdateException If the file cannot be read or parsed.
	 */
	public ArrayList<MemPage> getNotEmptyMemPages() throws FirmwareUpdateException {
		ArrayList<MemPage> notEmptyPages = new ArrayList<MemPage>();
		for (MemPage memPage : getMemPages()) {
			if (!memPage.isEmpty())
				notEmptyPages.add(memPage);
		}
		return notEmptyPages;
	}

	/**
	 * Reads the file and builds its memory pages.
	 * 
	 * @return The memory pages.
	 * 
	 * @throws FirmwareUpdateException If the file cannot be read or parsed.
	 */
	private ArrayList<MemPage> readPages() throws FirmwareUpdateException {
		TreeMap<Integer, byte[]> pages = new TreeMap<Integer, byte[]>();
		try {
			if (hexFile)
				readHexFile(pages);
			else
				readBinaryFile(pages);
		} catch (IOException e) {
			throw new FirmwareUpdateException(String.format(ERROR_READING_FILE, filePath, e.getMessage()));
		}
		ArrayList<MemPage> result = new ArrayList<MemPage>();
		if (pages.isEmpty())
			return result;
		// Gaps between the first and the last page are sent as erased pages.
		for (int index = pages.firstKey(); index <= pages.lastKey(); index++) {
			byte[] data = pages.get(index);
			if (data == null)
				data = newEmptyPage();
			result.add(new MemPage(data, index, encrypt, transferMode));
		}
		return result;
	}

	/**
	 * Splits a binary file in pages from its first byte.
	 * 
	 * @param pages The map of pages to fill.
	 * 
	 * @throws IOException If the file cannot be read.
	 */
	private void readBinaryFile(TreeMap<Integer, byte[]> pages) throws IOException {
		byte[] content = Files.readAllBytes(new File(filePath).toPath());
		for (int offset = 0; offset < content.length; offset += pageSize) {
			byte[] data = newEmptyPage();
			System.arraycopy(content, offset, data, 0, Math.min(pageSize, content.length - offset));
			pages.put(offset / pageSize, data);
		}
	}

	/**
	 * Places the data of every Intel HEX or S-record line at its address.
	 * 
	 * @param pages The map of pages to fill.
	 * 
	 * @throws IOException If the file cannot be read.
	 * @throws FirmwareUpdateException If a line is not a valid record.
	 */
	private void readHexFile(TreeMap<Integer, byte[]> pages) throws IOException, FirmwareUpdateException {
		int baseAddress = 0;
		int lineNumber = 0;
		try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
			String line;
			while ((line = reader.readLine()) != null) {
				lineNumber++;
				line = line.trim();
				if (line.isEmpty())
					continue;
				try {
					if (line.startsWith(HEX_HEADER)) {
						HEXRecord record = new HEXRecord(line);
						switch (record.getRecordType()) {
						case HEXRecord.HEX_DATA:
							putData(pages, baseAddress + record.getAddressInt(), record.getDataBytes());
							break;
						case HEXRecord.HEX_END_OF_FILE:
							return;
						case HEXRecord.HEX_EXTENDED_SEGMENT_ADDRESS:
							baseAddress = ParsingUtils.byteArrayToInt(record.getDataBytes()) << 4;
							break;
						case HEXRecord.HEX_EXTENDED_LINEAR_ADDRESS:
							baseAddress = ParsingUtils.byteArrayToInt(record.getDataBytes()) << 16;
							break;
						default:
							break;
						}
					} else if (line.startsWith(SREC_HEADER)) {
						SRecRecord record = new SRecRecord(line);
						int type = record.getRecordType();
						if (type == SRecRecord.SREC_DATA_SEQUENCE_2 || type == SRecRecord.SREC_DATA_SEQUENCE_3
								|| type == SRecRecord.SREC_DATA_SEQUENCE_4)
							putData(pages, record.getAddressInt(), record.getDataBytes());
					} else {
						throw new FirmwareUpdateException(String.format(ERROR_INVALID_LINE, lineNumber, filePath));
					}
				} catch (RuntimeException e) {
					throw new FirmwareUpdateException(String.format(ERROR_INVALID_LINE, lineNumber, filePath));
				}
			}
		}
	}

	/**
	 * Writes the given data bytes in the pages, starting at the given address.
	 * 
	 * @param pages The map of pages to fill.
	 * @param address The absolute address of the first byte.
	 * @param data The data bytes.
	 */
	private void putData(TreeMap<Integer, byte[]> pages, int address, byte[] data) {
		for (int i = 0; i < data.length; i++) {
			long absolute = (address & 0xFFFFFFFFL) + i;
			int index = (int) (absolute / pageSize);
			byte[] page = pages.get(index);
			if (page == null) {
				page = newEmptyPage();
				pages.put(index, page);
			}
			page[(int) (absolute % pageSize)] = data[i];
		}
	}

	/**
	 * Returns a new page with all its bytes erased.
	 * 
	 * @return The new page.
	 */
	private byte[] newEmptyPage() {
		byte[] page = new byte[pageSize];
		Arrays.fill(page, EMPTY_BYTE);
		return page;
	}
}
