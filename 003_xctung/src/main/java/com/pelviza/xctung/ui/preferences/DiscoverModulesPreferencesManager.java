package com.pelviza.xctung.ui.preferences;

import com.pelviza.xctung.wizards.pages.PortSettingsPage;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Typed access to the ports and serial settings last used to discover radio
 * modules. Each list is stored as one comma separated value.
 */
public class DiscoverModulesPreferencesManager {

	// Constants.
	public static final String PREF_PORTS = "discoverPorts";
	public static final String PREF_BAUD_RATES = "discoverBaudRates";
	public static final String PREF_DATA_BITS = "discoverDataBits";
	public static final String PREF_PARITY = "discoverParity";
	public static final String PREF_STOP_BITS = "discoverStopBits";
	public static final String PREF_FLOW_CONTROL = "discoverFlowControl";

	private static final String SEPARATOR = ",";

	// Variables.
	private IPreferenceStore store;

	/**
	 * Class constructor. Instantiates a new {@code DiscoverModulesPreferencesManager}
	 * using the specified preferences store, and registers the defaults of
	 * the port settings page.
	 * 
	 * @param store The preferences store.
	 */
	public DiscoverModulesPreferencesManager(IPreferenceStore store) {
		this.store = store;
		store.setDefault(PREF_PORTS, "");
		store.setDefault(PREF_BAUD_RATES, join(PortSettingsPage.BAUD_RATES_DEFAULT));
		store.setDefault(PREF_DATA_BITS, join(PortSettingsPage.DATA_BITS_DEFAULT));
		store.setDefault(PREF_PARITY, join(PortSettingsPage.PARITY_DEFAULT));
		store.setDefault(PREF_STOP_BITS, join(PortSettingsPage.STOP_BITS_DEFAULT));
		store.setDefault(PREF_FLOW_CONTROL, join(PortSettingsPage.FLOW_CONTROL_DEFAULT));
	}

	/**
	 * Returns the ports to scan.
	 */
	public ArrayList<String> getPorts() {
		return getList(PREF_PORTS);
	}

	/**
	 * Sets the ports to scan.
	 */
	public void setPorts(ArrayList<String> ports) {
		store.setValue(PREF_PORTS, join(ports));
	}

	/**
	 * Returns the baud rates to try.
	 */
	public ArrayList<String> getBaudRates() {
		return getList(PREF_BAUD_RATES);
	}

	/**
	 * Sets the baud rates to try.
	 */
	public void setBaudRates(ArrayList<String> baudRates) {
		store.setValue(PREF_BAUD_RATES, join(baudRates));
	}

	/**
	 * Returns the data bits to try.
	 */
	public ArrayList<String> getDataBits() {
		return getList(PREF_DATA_BITS);
	}

	/**
	 * Sets the data bits to try.
	 */
	public void setDataBits(ArrayList<String> dataBits) {
		store.setValue(PREF_DATA_BITS, join(dataBits));
	}

	/**
	 * Returns the parities to try.
	 */
	public ArrayList<String> getParity() {
		return getList(PREF_PARITY);
	}

	/**
	 * Sets the parities to try.
	 */
	public void setParity(ArrayList<String> parity) {
		store.setValue(PREF_PARITY, join(parity));
	}

	/**
	 * Returns the stop bits to try.
	 */
	public ArrayList<String> getStopBits() {
		return getList(PREF_STOP_BITS);
	}

	/**
	 * Sets the stop bits to try.
	 */
	public void setStopBits(ArrayList<String> stopBits) {
		store.setValue(PREF_STOP_BITS, join(stopBits));
	}

	/**
	 * Returns the flow controls to try.
	 */
	public ArrayList<String> getFlowControl() {
		return getList(PREF_FLOW_CONTROL);
	}

	/**
	 * Sets the flow controls to try.
	 */
	public void setFlowControl(ArrayList<String> flowControl) {
		store.setValue(PREF_FLOW_CONTROL, join(flowControl));
	}

	/**
	 * Returns a new, editable list with the values stored under the given key.
	 */
	private ArrayList<String> getList(String key) {
		String value = store.getString(key);
		if (value.isEmpty())
			return new ArrayList<String>();
		return new ArrayList<String>(Arrays.asList(value.split(SEPARATOR)));
	}

	/**
	 * Joins the given values into one stored value.
	 */
	private static String join(ArrayList<String> values) {
		return String.join(SEPARATOR, values);
	}
}
