package com.pelviza.xctung.managers;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.HardwareVersion;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.models.XBeeRegion;
import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.XBeeCategory;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.tools.XMLFirmwareParser;
import com.pelviza.xctung.xbee.XBeeAddon;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Keeps the firmware template library and, per device, the firmware object bound to it. Device
 * entries are matched by XBeeDevice.equals. Nothing here is synchronised.
 */
public class XBeeFirmwaresManager {

	// Variables.
	private String errorMessage = "";
	
	/**
	 * List where all the XBee firmware templates are stored.
	 * 
	 * <p>An XBee firmware template is a single XBee firmware
	 * without any device bound. It is used as model to create 
	 * XBee devices firmware objects.</p>
	 * 
	 * <p>It is an <code>ArrayList</code> of {@link XBeeFirmware}.</p>
	 */
	private ArrayList templates = new ArrayList();
	
	/**
	 * Map where all the installed firmwares in the time of execution are
	 * stored.
	 * 
	 * <p>An installed XBee firmware is the result of assigning an 
	 * XBee firmware template to an XBee device object.</p>
	 * 
	 * <p>Each register of the map defines a link between a single XBee device
	 * and a single XBee firmware template.</p>
	 * 
	 * <p>It is a <code>HashMap</code> of <code><{@link XBeeDevice},
	 * {@link XBeeFirmware}></code>.</p>
	 */
	private HashMap installedFirmwares = new HashMap();
	
	/**
	 * Reads the XML files of the XBee firmwares in the default location 
	 * and stores them as templates in the controller. 
	 * @param sender Object which calls for the method.
	 */
	public void readXBeeFirmwares(String sender) {
		readXBeeFirmwareTemplates(sender, false);
	}
	
	/**
	 * Reads the XML files of the XBee firmwares in the default location 
	 * and stores them as templates in the controller.
	 * @param sender Object which calls for the method.
	 * @param sendNotification <code>true</code> if there is a listener and the 
	 * 		  XBee firmwares are being observed. <code>false</code> otherwise.
	 */
	public void readXBeeFirmwareTemplates (String sender, boolean sendNotification) {
		readXBeeFirmwareTemplates(sender, sendNotification, null);
	}
	
	/**
	 * Reads the XML files of the XBee firmwares in the default location 
	 * and stores them as templates in the controller.
	 * @param sender Object which calls for the method.
	 * @param sendNotification <code>true</code> if there is a listener and the 
	 * 		  XBee firmwares are being observed. <code>false</code> otherwise.
	 * @param monitor The progress monitor.
	 */
	public void readXBeeFirmwareTemplates (String sender, boolean sendNotification, IProgressMonitor monitor) {
		// A null parse result or a parsing error keeps the previous templates, and a non-null result replaces the
		// list object. References obtained earlier from getXBeeFirmwareTemplates then point to the
		// old list.
		ArrayList firmwares = null;
		try {
			firmwares = XMLFirmwareParser.parseXMLFiles(sender, sendNotification, monitor);
		} catch (ParsingException e) {
			e.printStackTrace();
		}
		if (firmwares != null)
			templates = firmwares;
	}
	
	/**
	 * Returns the list of XBee fimware templates of the controller.
	 * 
	 * @return The XBee fimware templates of the controller.
	 * 
	 * @see ArrayList
	 */
	public ArrayList<XBeeFirmware> getXBeeFirmwareTemplates() {
		// The live list is returned, so changes made by callers alter the controller's templates.
		return templates;
	}
	
	/**
	 * Clears the XBee fimware library.
	 */
	public void clearXBeeFirmwareTemplates() {
		templates.clear();
	}
	
	/**
	 * Deletes all saved configuration of devices.
	 */
	public void clearXBeeFirmwares() {
		installedFirmwares.clear();
	}
	
	/**
	 * Returns the XBee fimware template that is associated with the given XBee device.
	 * 
	 * @param xbee XBee device for which obtain the XBee firmware template.
	 * @return The XBee firmware template compatible with the given XBee device.
	 * @see XBeeDevice
	 * @see XBeeFirmware
	 * @see #getXBeeFirmware(XBeeDevice, boolean)
	 */
	public XBeeFirmware getXBeeFirmwareTemplate(XBeeDevice xbee) {
		Iterator i = templates.iterator();
		while (i.hasNext()) {
			XBeeFirmware template = (XBeeFirmware)i.next();
			// The first template whose firmware and hardware versions both match, ignoring case,
			// wins. Null is returned when none matches.
			if (template.getFirmwareVersion().equalsIgnoreCase(xbee.getFirmwareVersion()) &&
					template.getHardwareVersion().equalsIgnoreCase(xbee.getHardwareVersionString()))
				return template;
		}
		return null;
	}
	
	/**
	 * Returns the XBee fimware that is associated with the given XBee device.
	 * 
	 * @param xbee XBee device for which obtain the XBee firmware.
	 * @return The XBee firmware compatible with the given XBee device.
	 * @see XBeeDevice
	 * @see XBeeFirmware
	 * @see #getXBeeFirmwareTemplate(XBeeDevice)
	 */
	public XBeeFirmware getXBeeFirmware(XBeeDevice xbee) {
		return getXBeeFirmware(xbee, false);
	}
	
	/**
	 * Returns the XBee fimware that is associated with the given XBee device. 
	 * 
	 * <p>If the clone parameter is set to <code>true</code> a clone of the 
	 * corresponding XBee fimware template is returned.</p>
	 * 
	 * @param xbee XBee device for which obtain the XBee firmware.
	 * @param clone Must be <code>true</code> to obtain a clone of the 
	 * 		  firmware template compatible with the given XBee device. False otherwise.
	 * @return The XBee fimware compatible with the given XBee device.
	 * @see XBeeDevice
	 * @see XBeeFirmware
	 * @see #getXBeeFirmwareTemplate(XBeeDevice)
	 */
	public XBeeFirmware getXBeeFirmware(XBeeDevice xbee, boolean clone) {
		if (xbee == null)
			return null;
		XBeeFirmware template = getXBeeFirmwareTemplate(xbee);
		// With clone, a fresh copy of the template always replaces any existing entry for this
		// device. A clone failure returns null rather than the old entry. Without clone, only an
		// already installed entry is returned, never the template itself.
		if (clone && template != null) {
			try {
				template = template.cloneFirmware();
				installedFirmwares.put(xbee,template);
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return null;
			}
		}
		// Keys are matched with xbee.equals rather than a hash lookup, so a device equal to a
		// stored key matches even if its hash differs.
		Iterator i = installedFirmwares.keySet().iterator();
		while (i.hasNext()) {
			XBeeDevice rulesDevice = (XBeeDevice)i.next();
			if (xbee.equals(rulesDevice))
				return (XBeeFirmware)installedFirmwares.get(rulesDevice);
		}
		return null;
	}
	
	/**
	 * Adds the given XBee firmware template to the controller.
	 * <p>If the template already exists it is replaced with the new one.</p>
	 * 
	 * @param fw The XBee firmware template to add.
	 * @see XBeeFirmware
	 * @see #addXBeeFirmware(XBeeDevice)
	 * @see #removeXBeeFirmwareTemplate(XBeeFirmware)
	 */
	public void addXBeeFirmwareTemplate(XBeeFirmware fw) {
		// Replacement keeps the position of the template that compares equal. Both contains and
		// indexOf rely on XBeeFirmware.equals.
		if (!templates.contains(fw))
			templates.add(fw);
		else
			templates.set(templates.indexOf(fw), fw);
	}
	
	/**
	 * Adds the XBee firmware to the controller associated to the given XBee device.
	 * 
	 * <p>The firmware stored in the controller is a clone of the template 
	 * stored in the templates list that is associated to the device for 
	 * being stored in the 'installedFirmwares' list.</p>
	 * 
	 * @param xbee The XBee device to associate with the XBee firmware.
	 * @see XBeeDevice
	 * @see XBeeFirmware
	 * @see #addXBeeFirmwareTemplate(XBeeFirmware)
	 * @see #removeXBeeFirmware(XBeeDevice)
	 */
	public void addXBeeFirmware(XBeeDevice xbee) {
		XBeeFirmware fwTemplate = getXBeeFirmwareTemplate(xbee);
		try {
			if (fwTemplate != null) {
				boolean found = false;
				Iterator i = installedFirmwares.keySet().iterator();
				while (i.hasNext()) {
					XBeeDevice rulesDevice = (XBeeDevice)i.next();
					if (rulesDevice.equals(xbee)) {
						found = true;
						break;
					}
				}
				// An existing entry for the device is kept, so configuration stored through
				// setXBeeFirmware is not overwritten by a template clone. A device with no
				// matching template gets no entry.
				if (!found)
					installedFirmwares.put(xbee,fwTemplate.cloneFirmware());
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Sets the XBee firmware associated to the given XBee device to the given XBee firmware.
	 * 
	 * <p>Used to add the configuration of the device extracted from the XBee module,
	 * since it can be different than the one in the stored XBee firmware.</p>
	 * 
	 * @param xbee The XBee device to associate with the XBee firmware.
	 * @param firmware The XBee firmware to store.
	 * @see XBeeDevice
	 * @see XBeeFirmware
	 * @see #addXBeeFirmware(XBeeDevice)
	 */
	public void setXBeeFirmware(XBeeDevice xbee, XBeeFirmware firmware) {
		// Replaces any entry for the device unconditionally, including with a null firmware.
		installedFirmwares.put(xbee,firmware);
	}
	
	/**
	 * Removes the given XBee firmware template from the controller if found in the list.
	 * 
	 * @param fw The XBee firmware to remove.
	 * @see XBeeFirmware
	 * @see #addXBeeFirmwareTemplate(XBeeFirmware)
	 */
	public void removeXBeeFirmwareTemplate (XBeeFirmware fw){
		if (templates.contains(fw))
			templates.remove(fw);
	}
	
	/**
	 * Removes the XBee firmware associated to the given 
	 * XBee device from the controller if found in the list.
	 * 
	 * @param xbee The XBee device associated to the firmware to remove.
	 * @see XBeeDevice
	 * @see XBeeFirmware
	 * @see #addXBeeFirmware(XBeeDevice)
	 */
	public void removeXBeeFirmware (XBeeDevice xbee){
		Iterator i = installedFirmwares.keySet().iterator();
		while (i.hasNext()) {
			XBeeDevice rulesDevice = (XBeeDevice)i.next();
			if (rulesDevice.equals(xbee)) {
				// The loop stops right after removing through the map. Continuing the key-set
				// iterator after a direct map removal would throw ConcurrentModificationException.
				installedFirmwares.remove(rulesDevice);
				break;
			}
		}
	}
	
	/**
	 * Finds and returns the list of XBee firmware templates from the controller with the 
	 * given product name.
	 * 
	 * @param productname The product name to filter the match firmware templates.
	 * 
	 *  @return The list of XBee firmware templates from the controller with the product name
	 *  		equal to the given one.
	 *  
	 * @see ArrayList
	 */
	public ArrayList getXBeeFirmwareTemplatesByProductName(String productname) {
		ArrayList firmwares = new ArrayList();
		Iterator i = templates.iterator();
		while (i.hasNext()) {
			XBeeFirmware fw = (XBeeFirmware)i.next();
			// Unlike the other lookups, the product name comparison is case-sensitive here.
			if (fw.getProductName().equals(productname)) {
				firmwares.add(fw);
			}
		}
		return firmwares;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public ArrayList getCompatibleFirmwares(XBeeDevice xbee) {
		ArrayList compatibleFirmwares = new ArrayList();
		
		Iterator i = templates.iterator();
		while (i.hasNext()) {
			XBeeFirmware xbeeFW = (XBeeFirmware)i.next();
			// The null check runs per template, so a null device only filters out older cellular
			// firmwares and keeps every other template.
			if (xbee != null) {
				if (xbeeFW.getHardwareVersion().equalsIgnoreCase(xbee.getHardwareVersionString())) {
					
					// For XLR modules only accept firmwares with the same first version digit.
					if (xbee.getXBeeProtocol() == XBeeProtocol.XLR ||
							xbee.getXBeeProtocol() == XBeeProtocol.XLR_MODULE) {
						// For example, device version "2005" yields "2", so only firmwares whose
						// version starts with "2" are kept. This assumes the device firmware
						// version is non-empty.
						String fwMajor = xbee.getFirmwareVersion().substring(0, 1);
						if (!xbeeFW.getFirmwareVersion().startsWith(fwMajor))
							continue;
					}
					
					int xbeeCompNo = 0;
					try {
						xbeeCompNo = Integer.parseInt(xbeeFW.getCompatibilityNumber(), 16);
					} catch (NumberFormatException nfe) {
						// Do nothing.
					}
					// A device is accepted only if its compatibility number is at most the
					// firmware's, which is read as hex ("A" gives 10). An unparseable firmware
					// value stays 0, so only devices with number 0 pass.
					if (xbee.getCompatibilityNumber() <= xbeeCompNo) {
						// For modules with compatibility number greater than 1 check that the region of the module matches the one of the firmware.
						if (xbee.getCompatibilityNumber() > 1 &&
								xbee.getRegionLock() != XBeeRegion.ALL &&
								xbee.getRegionLock() != getRegionLock(xbeeFW))
							continue;
						
						compatibleFirmwares.add(xbeeFW);
					}
				}
			} else {
				// If module is unknown do not add Verizon Cellular firmwares with version below 1009.
				if (HardwareVersionEnum.get(Integer.parseInt(xbeeFW.getHardwareVersion().toLowerCase().replace("0x", ""), 16)) == HardwareVersionEnum.CELLULAR_CAT1_LTE_VERIZON &&
						Integer.parseInt(xbeeFW.getFirmwareVersion(), 16) < Integer.parseInt("1009", 16))
					continue;
				compatibleFirmwares.add(xbeeFW);
			}
		}
		
		return compatibleFirmwares;
	}
	
	/**
	 * Returns an ArrayList with all the product names of the stored templates. 
	 * @return An ArrayList with all the product names of the stored templates.
	 *
	 * @see #getFunctionSets(String)
	 * @see #getFirmwareVersions(String, String)
	 * @see #getXBeeFirmware(String, String, String)
	 */
	public ArrayList getProductFamilies() {
		return getProductFamilies(templates);
	}
	
	/**
	 * Returns an ArrayList with all the product names in the given ArrayList of XBee firmwares.
	 * 
	 * @return An ArrayList with all the product names in the given ArrayList of XBee firmwares.
	 *
	 * @see #getProductFamilies()
	 * @see #getFunctionSets(String)
	 * @see #getFirmwareVersions(String, String)
	 * @see #getXBeeFirmware(String, String, String)
	 */
	public ArrayList getProductFamilies(ArrayList firmwaresList) {
		ArrayList hlArrayList = new ArrayList();
		Iterator i = firmwaresList.iterator();
		while (i.hasNext()) {
			XBeeFirmware fw = (XBeeFirmware)i.next();
			// Names are de-duplicated case-sensitively and kept in first-seen order.
			if (!hlArrayList.contains(fw.getProductName()))
				hlArrayList.add(fw.getProductName());
		}
		return hlArrayList;
	}
	
	
	/**
	 * Returns an ArrayList with all the function sets of the given product name 
	 * from the stored templates.
	 * 
	 * @param productName The product name.
	 * @return An ArrayList with all the function sets of the given product name 
	 * from the stored templates.
	 * @see #getProductFamilies()
	 * @see #getFirmwareVersions(String, String)
	 * @see #getXBeeFirmware(String, String, String)
	 */
	public ArrayList getFunctionSets(String productName) {
		return getFunctionSets (templates, productName);
	}
	
	/**
	 * Returns an ArrayList with all the function sets of the given product name 
	 * in the given ArrayList of XBee firmwares.
	 * 
	 * @param fws The ArrayList of XBee firmwares.
	 * @param productName The product name.
	 * @return An ArrayList with all the function sets of the given product name 
	 * @see #getProductFamilies()
	 * @see #getFirmwareVersions(String, String)
	 * @see #getXBeeFirmware(String)
	 */
	public ArrayList getFunctionSets(ArrayList fws, String productName) {
		ArrayList functionsList = new ArrayList();
		Iterator i = fws.iterator();
		while (i.hasNext()) {
			XBeeFirmware fw = (XBeeFirmware)i.next();
			if (fw.getProductName().equalsIgnoreCase(productName)) {
				Iterator it = functionsList.iterator();
				boolean exist = false;
				while(it.hasNext()) {
					// Function sets are de-duplicated ignoring case, and the first spelling seen
					// is kept.
					if (((String)it.next()).equalsIgnoreCase(fw.getFunction())) {
						exist = true;
						break;
					}
				}
				if (!exist)
					functionsList.add(fw.getFunction());
			}
		}
		return functionsList;
	}
	
	/**
	 * Returns an ArrayList with all the firmware versions of the function sets with the 
	 * given product name and function set name from the stored templates.
	 * 
	 * @param productName The product name.
	 * @param functionSet The name of the function set.
	 * @return An ArrayList with the firmware versions of the function set with the 
	 * given product name and function sets from the stored templates.
	 * @see #getProductFamilies()
	 * @see #getFunctionSets(String)
	 * @see #getXBeeFirmware(String, String, String)
	 */
	public ArrayList getFirmwareVersions(String productName, String functionSet) {
		return getFirmwareVersions(templates, productName, functionSet);
	}
	
	/**
	 * Returns an ArrayList with all the firmware versions of the given product and function sets
	 * of the given ArrayList of XBee firmwares.
	 * 
	 * @param fws The ArrayList of XBee firmwares.
	 * @param productName The product name.
	 * @param functionSet The name of the function set.
	 * @return An ArrayList with the firmware versions of the given product name and function sets
	 * from the given ArrayList.
	 * @see #getProductFamilies()
	 * @see #getFunctionSets(String)
	 * @see #getXBeeFirmware(String)
	 */
	public ArrayList getFirmwareVersions(ArrayList fws, String productName, String functionSet) {
		ArrayList versionsList = new ArrayList();
		Iterator i = fws.iterator();
		while (i.hasNext()) {
			XBeeFirmware fw = (XBeeFirmware)i.next();
			if (fw.getProductName().equalsIgnoreCase(productName)) {
				if (fw.getFunction().equalsIgnoreCase(functionSet)) {
					Iterator it = versionsList.iterator();
					boolean exist = false;
					while(it.hasNext()) {
						// Versions are de-duplicated ignoring case, in first-seen order.
						if (((String)it.next()).equalsIgnoreCase(fw.getFirmwareVersion())) {
							exist = true;
							break;
						}
					}
					if (!exist)
						versionsList.add(fw.getFirmwareVersion());
				}
			}
		}
		return versionsList;
	}
	
	/**
	 * Returns the firmware object associated with the given product name, function set and
	 * firmware version from the stored templates.
	 * 
	 * @param productName The product name.
	 * @param functionSet The function set name.
	 * @param version The firmware version.
	 * @return The firmware object associated with the given parameters.
	 * @see #getProductFamilies()
	 * @see #getFunctionSets(String)
	 * @see #getFirmwareVersions(String, String)
	 */
	public XBeeFirmware getXBeeFirmware(String productName, String functionSet, String version) {
		return getXBeeFirmware(templates, productName, functionSet, version);
	}
	
	/**
	 * Returns the firmware object associated with the given product name, function set and
	 * firmware version from the stored templates.
	 * 
	 * @param productName The product name.
	 * @param functionSet The function set name.
	 * @param version The firmware version.
	 * @param hardwareVersion The hardware version.
	 * @return The firmware object associated with the given parameters.
	 * @see #getProductFamilies()
	 * @see #getFunctionSets(String)
	 * @see #getFirmwareVersions(String, String)
	 */
	public XBeeFirmware getXBeeFirmware(String productName, String functionSet, String version, String hardwareVersion) {
		return getXBeeFirmware(templates, productName, functionSet, version, hardwareVersion);
	}
	
	/**
	 * Returns the firmware object associated with the given product name, function set and
	 * firmware version starting the search in the given ArrayList of XBee firmwares.
	 * 
	 * @param listFW The ArrayList of XBee firmwares to seek the firmware object.
	 * @param productName The product name.
	 * @param functionSet The function set name.
	 * @param version The firmware version.
	 * @return The firmware object associated with the given parameters.
	 * @see #getProductFamilies()
	 * @see #getFunctionSets(String)
	 * @see #getFirmwareVersions(String, String)
	 */
	public XBeeFirmware getXBeeFirmware(ArrayList listFW, String productName, String functionSet, String version) {
		return getXBeeFirmware(listFW, productName, functionSet, version, null);
	}
	
	/**
	 * Returns the firmware object associated with the given product name, function set and
	 * firmware version starting the search in the given ArrayList of XBee firmwares.
	 * 
	 * @param listFW The ArrayList of XBee firmwares to seek the firmware object.
	 * @param productName The product name.
	 * @param functionSet The function set name.
	 * @param version The firmware version.
	 * @param hardwareVersion The hardware version.
	 * @return The firmware object associated with the given parameters.
	 * @see #getProductFamilies()
	 * @see #getFunctionSets(String)
	 * @see #getFirmwareVersions(String, String)
	 */
	public XBeeFirmware getXBeeFirmware(ArrayList listFW, String productName, String functionSet, String version, String hardwareVersion) {
		Iterator i = listFW.iterator();
		while (i.hasNext()) {
			XBeeFirmware fw = (XBeeFirmware)i.next();
			if (fw.getProductName().equalsIgnoreCase(productName)) {
				if (fw.getFunction().equalsIgnoreCase(functionSet)) {
					if (fw.getFirmwareVersion().equalsIgnoreCase(version)) {
						// A null hardware version matches any hardware. The first match in list
						// order is returned.
						if (hardwareVersion == null || fw.getHardwareVersion().equalsIgnoreCase(hardwareVersion)) {
							return fw;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the firmware object from the controller associated with the given 
	 * filepath of its definition file.
	 * 
	 * @param pathFile The filepath of the firmware definition file.
	 * @return The firmware object associated with the given filepath.
	 * @see #getProductFamilies()
	 * @see #getFunctionSets(String)
	 * @see #getFirmwareVersions(String, String)
	 */
	public XBeeFirmware getXBeeFirmware(String pathFile) {
		return getXBeeFirmware(templates, pathFile); 
	}
	
	/**
	 * Returns the firmware object from the given ArrayList of XBee firmwares associated with the given 
	 * filepath of its definition file or just the filename.
	 * 
	 * @param fws The ArrayList of XBee firmwares.
	 * @param filepath The filepath of the firmware definition file or just the filename.
	 * @return The firmware object associated with the given filepath.
	 * @see #getProductFamilies()
	 * @see #getFunctionSets(String)
	 * @see #getFirmwareVersions(String, String)
	 */
	public XBeeFirmware getXBeeFirmware(ArrayList fws, String filepath) {
		String path = filepath;
		// If the file does not contain '/' it may be just the filename, extract the path from the firmwares.
		if(!path.replace("\\", "/").contains("/")){ 
			Iterator i = fws.iterator();
			while (i.hasNext()) {
				XBeeFirmware fw = (XBeeFirmware)i.next();
				String fileFW = fw.getDefinitionFileLocation().replace("\\", "/");
				if (fileFW.lastIndexOf("/") != -1 && fileFW.lastIndexOf("/") != (fileFW.length() - 1))
					fileFW = fileFW.substring(fileFW.lastIndexOf("/") + 1);
				if (path.equalsIgnoreCase(fileFW))
					return fw;
			}
		} else {
			// A path is resolved against the firmwares directory and must exist on disk. A
			// template with the same normalised location wins. Otherwise the file is parsed on the
			// spot without being added to the templates, and a parse error yields null.
			File file = new File(XctungPlugin.getFirmwaresDirPath(), path);
			if (file.exists()) {
				path = file.getPath().replace("\\", "/");
				Iterator i = fws.iterator();
				while (i.hasNext()) {
					XBeeFirmware fw = (XBeeFirmware)i.next();
					if (fw.getDefinitionFileLocation().replace("\\", "/").equals(path)) 
						return fw;
				}
				try {
					return XMLFirmwareParser.getFirmwareFromFile(new File(path));
				} catch (ParsingException pe) {
					// Do nothing.
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns whether the firmware associated to the given XBee device from the controller and 
	 * the given firmware correspond to the same firmware.
	 * 
	 * @param xbee XBee device for which obtain the firmware to compare with.
	 * @param firmware The XBee firmware to compare with.
	 * @return <code>true</code> if the firmware associated to the given XBee device from the controller and 
	 * the given firmware correspond to the same firmware.
	 * @see #getXBeeFirmware(XBeeDevice)
	 * @see XBeeDevice
	 * @see XBeeFirmware
	 * @see #isSameFirmwareVersion(XBeeDevice, XBeeProfile)
	 */
	public boolean isSameFirmwareVersion(XBeeDevice xbee, XBeeFirmware firmware) {
		if (xbee == null || firmware == null)
			return false;
		XBeeFirmware cfw = getXBeeFirmware(xbee);
		if (cfw == null)
			return false;
		// Two firmwares count as the same only when their definition file locations match,
		// ignoring case.
		if (firmware.getDefinitionFileLocation().equalsIgnoreCase(cfw.getDefinitionFileLocation()))
			return true;
		return false;
	}
	
	/**
	 * Returns whether the firmware associated to the given XBee device from the controller and 
	 * the firmware corresponding to the given profile correspond to the same firmware.
	 * 
	 * @param xbee XBee device for which obtain the firmware to compare with.
	 * @param profile The profile to obtain its firmware to compare with.
	 * @return <code>true</code> if the firmware associated to the given XBee device from the controller and 
	 * the firmware from the given profile correspond to the same firmware.
	 * @see #getXBeeFirmware(XBeeDevice)
	 * @see XBeeDevice
	 * @see XBeeProfile
	 * @see #isSameFirmwareVersion(XBeeDevice, XBeeFirmware)
	 */
	public boolean isSameFirmwareVersion(XBeeDevice xbee, XBeeProfile profile) {
		if (xbee == null || profile == null)
			return false;
		XBeeFirmware cfw = getXBeeFirmware(xbee);
		if (cfw == null)
			return false;
		// The profile's firmware is looked up by file name or path, so a profile whose descriptor
		// is missing yields false.
		XBeeFirmware pfw = getXBeeFirmware(profile.getFirmwareFile());
		if (pfw == null)
			return false;
		if (cfw.getDefinitionFileLocation().equalsIgnoreCase(pfw.getDefinitionFileLocation()))
			return true;
		return false;
	}
	
	/**
	 * Returns whether the given firmware and be used to program the given XBee device.
	 * 
	 * @param xbee XBee device to program.
	 * @param firmware The XBee firmware to use for the programming.
	 * @return <code>true</code> if the firmware indeed has the same hardware version.
	 * @see #getXBeeFirmware(XBeeDevice)
	 * @see XBeeDevice
	 * @see XBeeFirmware
	 * @see #isCompatibleFirmware(XBeeDevice, XBeeProfile)
	 */
	public boolean isCompatibleFirmware(XBeeDevice xbee, XBeeFirmware firmware) {
		if (xbee == null || firmware == null)
			return false;
		// Only the hardware version is compared. Firmware version, compatibility number and region
		// are not checked here.
		if (firmware.getHardwareVersion().equalsIgnoreCase(xbee.getHardwareVersionString()))
			return true;
		return false;
	}
	
	public boolean isFirmwareInstalled(String fwName) {
		// The name may be a bare file name or a path relative to the firmwares directory. A path
		// to an existing file that parses also counts as installed.
		if (this.getXBeeFirmware(templates, fwName) != null)
			return true;
		return false;
	}

	/**
	 * Returns whether the given firmware and be used to program the given XBee device.
	 * 
	 * @param xbee XBee device to program.
	 * @param profile The XBee profile to use for the programming.
	 * @return <code>true</code> if the firmware indeed has the same hardware version.
	 * @see #getXBeeFirmware(XBeeDevice)
	 * @see XBeeDevice
	 * @see XBeeProfile
	 * @see #isCompatibleFirmware(XBeeDevice, XBeeFirmware)
	 */
	public boolean isCompatibleFirmware(XBeeDevice xbee, XBeeProfile profile) {
		if (xbee == null || profile == null)
			return false;
		XBeeFirmware pfw = getXBeeFirmware(profile.getFirmwareFile());
		if (pfw == null)
			return false;
		if (xbee.getHardwareVersionString().equalsIgnoreCase(pfw.getHardwareVersion()))
			return true;
		return false;
	}
	
	/**
	 * Returns the XBee region the firmware is locked to.
	 * 
	 * @param firmware The firmware to get its locked region.
	 * @return The XBee region the firmware is locked to.
	 */
	public XBeeRegion getRegionLock(XBeeFirmware firmware) {
		int regionId = XBeeRegion.UNKNOWN.getID();
		try {
			regionId = Integer.parseInt(firmware.getRegion());
		} catch (NumberFormatException nfe) {
			// Do nothing.
		}
		
		if (regionId != XBeeRegion.UNKNOWN.getID())
			return XBeeRegion.get(regionId);
		
		// Region codes come first from the firmware's decimal region field. Only a 4-character
		// version can carry a region in its second digit; any other length means no lock.
		if (firmware.getFirmwareVersion().length() != 4)
			return XBeeRegion.ALL;

		// Try to obtain the region from the second digit of firmware version.
		try {
			// For example, version "2301" gives region 3. A non-digit second character leaves the
			// UNKNOWN id, and that id is passed to XBeeRegion.get.
			regionId = Integer.parseInt(firmware.getFirmwareVersion().substring(1, 2));
		} catch (NumberFormatException nfe) {
			// Do nothing.
		}
		
		return XBeeRegion.get(regionId);
	}
	
	public boolean installRadioFirmware(XBeeProfile profile) {
		// Cleared first so getErrorMessage never reports a failure from an earlier call. The early
		// false returns below leave it empty.
		errorMessage = "";
		if (!profile.hasFirmwareBinaries())
			return false;
		// The descriptor must already be extracted into the profile's temp "radio_fw" folder.
		// Otherwise nothing is copied.
		File firmwareLocation = new File(XBeeProfile.PROFILE_TEMP_DIR_LOAD, "radio_fw/" + profile.getFirmwareFile());
		if (!firmwareLocation.exists())
			return false;
		
		try {
			// -------------------- Copy all radio firmwares and bootloader to XCTU firmwares location. --------------------
			// Add all binary firmwares.
			File radioFwDir = new File(XBeeProfile.PROFILE_TEMP_DIR_LOAD, "radio_fw");
			String radioFwDirPath = radioFwDir.getPath().replace("\\", "/");
			List<String> mainFirmwarePaths = profile.getAttachedFirmwareBinariesPaths();
			for (String mainFirmwarePath : mainFirmwarePaths) {
				File mainFirmwareFile = new File(mainFirmwarePath);
				String fwPathTmp = mainFirmwarePath.replace("\\", "/");
				// Removing the temp "radio_fw" prefix leaves the part below it. For example,
				// ".../radio_fw/xb3/fw.gbl" becomes "/xb3/fw.gbl", which is then placed under the
				// firmwares directory with the same subfolders. A path that does not start with
				// that prefix keeps its full text and is then rejected by checkFirmwaresDirFile if
				// it resolves outside.
				String firmwareLoc = fwPathTmp.replace(radioFwDirPath, "");
				File newFirmwareFile = checkFirmwaresDirFile(new File(XctungPlugin.getFirmwaresDirPath(), firmwareLoc));
				newFirmwareFile.getParentFile().mkdirs();
				// REPLACE_EXISTING overwrites binaries already in the library with the profile's
				// copies.
				Files.copy(mainFirmwareFile.toPath(), newFirmwareFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
	
			// Add bootloader, if it exists.
			if (profile.getAttachedBootloaderPath() != null) {
				File bootloaderFile = new File(profile.getAttachedBootloaderPath());
				String firmwareLoc = bootloaderFile.getPath().replace("\\", "/").replace(radioFwDirPath, "");
				File newBootloaderFile = checkFirmwaresDirFile(new File(XctungPlugin.getFirmwaresDirPath(), firmwareLoc));
				newBootloaderFile.getParentFile().mkdirs();
				Files.copy(bootloaderFile.toPath(), newBootloaderFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
	
			// Add cellular modem binary firmwares and bootloaders, if existing.
			if (profile.hasCellularModemFirmware()) {
				List<String> modemFirmwarePaths = profile.getAttachedModemFirmwarePaths();
				for (String modemFirmwarePath : modemFirmwarePaths) {
					File modemFirmwareFile = new File(modemFirmwarePath);
					String firmwareLoc = modemFirmwareFile.getPath().replace("\\", "/").replace(radioFwDirPath, "");
					File newModemFirmwareFile = checkFirmwaresDirFile(new File(XctungPlugin.getFirmwaresDirPath(), firmwareLoc));
					newModemFirmwareFile.getParentFile().mkdirs();
					Files.copy(modemFirmwareFile.toPath(), newModemFirmwareFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				if (profile.hasCellularModemBootloader()) {
					List<String> modemBootloaderPaths = profile.getAttachedModemBootloaderPaths();
					for (String modemBootloaderPath : modemBootloaderPaths) {
						File modemBootloaderFile = new File(modemBootloaderPath);
						String firmwareLoc = modemBootloaderFile.getPath().replace("\\", "/").replace(radioFwDirPath, "");
						File newModemBootloaderFile = checkFirmwaresDirFile(new File(XctungPlugin.getFirmwaresDirPath(), firmwareLoc));
						newModemBootloaderFile.getParentFile().mkdirs();
						Files.copy(modemBootloaderFile.toPath(), newModemBootloaderFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}	
				}
			}
			// ----- END Copy all binary firmwares, bootloader and cellular firmwares to XCTU firmwares location. -----
	
	
			// -------------------- Copy descriptor file. --------------------
			File dstFile = checkFirmwaresDirFile(new File(XctungPlugin.getFirmwaresDirPath(), profile.getFirmwareFile()));
			// Parent folders are created because the descriptor may sit in a subfolder of the
			// firmwares directory.
			dstFile.getParentFile().mkdirs();
			Files.copy(firmwareLocation.toPath(), dstFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// ----- END Copy descriptor file. -----
			
			
			// -------------------- Parse firmware. --------------------
			ArrayList firmwares = XMLFirmwareParser.parseFile(dstFile, false);
			// Only the first firmware parsed from the descriptor is registered. It is removed
			// before being added so a template equal to it is replaced by the freshly parsed
			// object. An empty parse result still returns true.
			if (firmwares.size() > 0) {
				removeXBeeFirmwareTemplate((XBeeFirmware)firmwares.get(0));
				addXBeeFirmwareTemplate((XBeeFirmware)firmwares.get(0));
			}
			// ----- END Parse firmware. -----
			
			return true;
			
		} catch (IOException ioe) {
			// The message names only the descriptor file, even when a binary copy failed.
			errorMessage = String.format("Cannot install firmware %s: %s", firmwareLocation.getName(), ioe.getMessage());
			return false;
		} catch (ParsingException pe) {
			errorMessage = String.format("Cannot install firmware %s. There was an error parsing the firmware descriptor file: %s", firmwareLocation.getName(), pe.getMessage());
			return false;
		}
	}
	
	/**
	 * Canonicalising both sides resolves "." and ".." segments and links before the check. A
	 * location like "../x" that lands outside the firmwares directory throws IOException, so no
	 * directory is created and nothing is copied. Path.startsWith compares whole name elements, so
	 * a sibling such as "firmwares2" does not count as inside "firmwares".
	 */
	private static File checkFirmwaresDirFile(File file) throws IOException {
		File base = new File(XctungPlugin.getFirmwaresDirPath(), ".").getCanonicalFile();
		if (!file.getCanonicalFile().toPath().startsWith(base.toPath()))
			throw new IOException(String.format("Location '%s' is outside the firmwares directory", file.getPath()));
		return file;
	}
	
	public boolean hasNewFirmware(XBeeDevice xbee) {
		XBeeFirmware xbeeFirmware = getXBeeFirmware(xbee);
		if (xbeeFirmware == null)
			return false;
		ArrayList fwVersions = getFirmwareVersions(xbeeFirmware.getProductName(), xbeeFirmware.getFunction());
		ArrayList compatibleFwVersions = new ArrayList();
		// Versions are hex strings turned into ints, for example "10EF" gives 4335. The highest
		// version among templates with the same product name and function set is compared with the
		// device's current one.
		for (Object fwVer : fwVersions)
			compatibleFwVersions.add(ByteUtils.byteArrayToInt(HexUtils.hexStringToByteArray((String)fwVer)));
		if (compatibleFwVersions.size() == 0)
			return false;
		
		Collections.sort(compatibleFwVersions);
		if ((int)compatibleFwVersions.get(compatibleFwVersions.size() - 1) > 
		ByteUtils.byteArrayToInt(HexUtils.hexStringToByteArray(xbeeFirmware.getFirmwareVersion())))
			return true;
		
		return false;
	}
	
	public boolean checkXctuCompatible(XBeeFirmware xbeeFirmware) {
		// Verify if the selected firmware is compatible with the current XCTU version. If the firmware requires XCTU with higher version than the installed one stop here and show message.
		if (xbeeFirmware.getMinXctuVersion() != null && XctungPlugin.compareVersions(XctungPlugin.getProductVersion(), xbeeFirmware.getMinXctuVersion()) == 2) {
			XctungPlugin.openError("Firmware not compatible", String.format("The selected firmware is not fully compatible with the current XCTU version, it requires XCTU %s or higher.\n\nPlease update the tool in 'Help > Check for XCTU updates' or download the latest version from www.vendor.example/xctu.", xbeeFirmware.getMinXctuVersion()));
			return false;
		}
		
		return true;
	}
	
	public boolean checkInstallationWarning(XBeeFirmware xbeeFirmware) {
		// Before programming check if firmware has any warning with category 'Installation Warning'. In this case show confirmation question.
		for (Object category : xbeeFirmware.getCategories()) {
			XBeeCategory cat = (XBeeCategory)category;
			// Only the first category named "Installation Warning" is shown, and the user's answer
			// becomes the result.
			if (cat.getName().equalsIgnoreCase("Installation Warning"))
				return XBeeAddon.openQuestion("Installation Warning", String.format("%s\n\nDo you want to continue?", cat.getDescription()), true);
		}
		return true;
	}
	
	public XBeeProtocol getFirmwareProtocol(XBeeFirmware xbeeFirmware) {
		// Hardware versions are hex with an optional "0x" or "0X" prefix. Any other text throws
		// NumberFormatException.
		HardwareVersion hwVersion = HardwareVersion.get(Integer.parseInt(xbeeFirmware.getHardwareVersion().replace("0x", "").replace("0X", ""), 16));
		return XBeeProtocol.determineProtocol(hwVersion, xbeeFirmware.getFirmwareVersion());
	}
	
	public boolean checkFirmwareInstalled(XBeeProfile profile) {
		// Binaries are installed only when the descriptor is missing from the library. An already
		// installed firmware is never refreshed from the profile.
		if (!isFirmwareInstalled(profile.getFirmwareFile())) {
			if (!profile.hasFirmwareBinaries()) {
				// If firmware is not installed and profile does not have any binary attached then show error.
				File fw = new File(XctungPlugin.getFirmwaresDirPath(), profile.getFirmwareFile());
				XctungPlugin.openError("Firmware not found", String.format("Firmware '%s' required by the profile could not be found in XCTU firmware library.", fw.getName()));
				return false;
			} else {
				if (!installRadioFirmware(profile)) {
					// The error text comes from installRadioFirmware. It is empty when that call
					// failed before copying, for example when the descriptor is absent.
					XctungPlugin.openError("Error installing radio firmware", getErrorMessage());
					return false;
				}
			}
		}
		return true;
	}
}
