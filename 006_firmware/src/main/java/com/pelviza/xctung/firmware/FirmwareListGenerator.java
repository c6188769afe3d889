/*
 * Parses the firmware XML files in a fixed local folder, sorts them by hardware version and writes
 * one " ; "-separated line per firmware to a fixed text file. The comparator orders hardware
 * versions by the values ParsingUtils.hexStringToInt returns. Any parse or file-open failure exits
 * with status 1.
 */
package com.pelviza.xctung.firmware;

import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.tools.XMLFirmwareParser;
import com.pelviza.xctung.firmware.utils.ParsingUtils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Debug application that allows generating a list of the firmware stored locally.
 *
 */
public class FirmwareListGenerator {
	
	private static class FirmwareComparator implements Comparator<XBeeFirmware>{
		
		/*
		 * (non-Javadoc)
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare(XBeeFirmware f1, XBeeFirmware f2) {
			if (ParsingUtils.hexStringToInt(f1.getHardwareVersion()) > ParsingUtils.hexStringToInt(f2.getHardwareVersion())) {
				return 1;
			} else if (ParsingUtils.hexStringToInt(f1.getHardwareVersion()) < ParsingUtils.hexStringToInt(f2.getHardwareVersion())) {
				return -1;
			}

			// Equal hardware versions give 0, and Collections.sort is stable, so those entries
			// keep the parser's order.
			return 0;
		}

	}

	public static void main(String[] args) {
		ArrayList<XBeeFirmware> firmwares = null;
		try {
			firmwares = XMLFirmwareParser.parseXMLFiles("C:/Program Files/Digi/XCTU-NG/radio_firmwares", false, null);
		} catch (ParsingException e1) {
			e1.printStackTrace();
			// Exiting here keeps a null list from reaching the sort.
			System.exit(1);
		}
		
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter("C:/Users/exampleuser/Desktop/firmware.txt"));
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
		
		Collections.sort(firmwares, new FirmwareComparator());
		try {
			for (XBeeFirmware firmware : firmwares) {
				// Upper-casing first turns a "0x" prefix into "0X", so "0x1e" is written as "1E".
				writer.write(firmware.getHardwareVersion().toUpperCase().replace("0X", ""));
				writer.write(" ; ");
				writer.write(firmware.getFirmwareVersion().toUpperCase());
				writer.write(" ; ");
				writer.write(firmware.getProductName() + " - " + firmware.getFunction());
				writer.newLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// The writer is never null here because a failed open already exited.
				writer.close();
			} catch (IOException e) {
				// Nothing to do.
			}
		}
	}

}
