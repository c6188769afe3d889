package com.pelviza.xctung.ui.preferences;

import com.pelviza.xctung.xbee.models.port.BaudRate;
import com.pelviza.xctung.xbee.models.port.DataBits;
import com.pelviza.xctung.xbee.models.port.FlowControl;
import com.pelviza.xctung.xbee.models.port.Parity;
import com.pelviza.xctung.xbee.models.port.StopBits;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Typed access to the serial port settings last used by a port configuration
 * control. Each subclass stores them under its own key prefix.
 */
public abstract class AbstractPortPreferencesManager {

	// Constants.
	private static final String PREF_PORT_NAME = "PortName";
	private static final String PREF_BAUD_RATE = "BaudRate";
	private static final String PREF_DATA_BITS = "DataBits";
	private static final String PREF_PARITY = "Parity";
	private static final String PREF_STOP_BITS = "StopBits";
	private static final String PREF_FLOW_CONTROL = "FlowControl";
	private static final String PREF_ADD_PORT_NAME_MANUALLY = "AddPortNameManually";

	// Variables.
	protected IPreferenceStore store;

	private String prefix;

	/**
	 * Class constructor. Instantiates a new port preferences manager over the
	 * given store, and registers the defaults (9600 8N1, no flow control).
	 * 
	 * @param store The preferences store.
	 * @param prefix Prefix of the keys of this manager.
	 */
	protected AbstractPortPreferencesManager(IPreferenceStore store, String prefix) {
		this.store = store;
		this.prefix = prefix;
		store.setDefault(key(PREF_PORT_NAME), "");
		store.setDefault(key(PREF_BAUD_RATE), BaudRate.BD_9600.toElement());
		store.setDefault(key(PREF_DATA_BITS), DataBits.DATA_8.toElement());
		store.setDefault(key(PREF_PARITY), Parity.NONE.toElement());
		store.setDefault(key(PREF_STOP_BITS), StopBits.SB_1.toElement());
		store.setDefault(key(PREF_FLOW_CONTROL), FlowControl.NONE.toElement());
		store.setDefault(key(PREF_ADD_PORT_NAME_MANUALLY), false);
	}

	/**
	 * Returns the full key of the given setting.
	 */
	protected String key(String name) {
		return prefix + name;
	}

	/**
	 * Returns the port name.
	 */
	public String getPortName() {
		return store.getString(key(PREF_PORT_NAME));
	}

	/**
	 * Sets the port name.
	 */
	public void setPortName(String portName) {
		store.setValue(key(PREF_PORT_NAME), portName);
	}

	/**
	 * Returns the baud rate label.
	 */
	public String getBaudRate() {
		return store.getString(key(PREF_BAUD_RATE));
	}

	/**
	 * Sets the baud rate label.
	 */
	public void setBaudRate(String baudRate) {
		store.setValue(key(PREF_BAUD_RATE), baudRate);
	}

	/**
	 * Returns the data bits label.
	 */
	public String getDataBits() {
		return store.getString(key(PREF_DATA_BITS));
	}

	/**
	 * Sets the data bits label.
	 */
	public void setDataBits(String dataBits) {
		store.setValue(key(PREF_DATA_BITS), dataBits);
	}

	/**
	 * Returns the parity label.
	 */
	public String getParity() {
		return store.getString(key(PREF_PARITY));
	}

	/**
	 * Sets the parity label.
	 */
	public void setParity(String parity) {
		store.setValue(key(PREF_PARITY), parity);
	}

	/**
	 * Returns the stop bits label.
	 */
	public String getStopBits() {
		return store.getString(key(PREF_STOP_BITS));
	}

	/**
	 * Sets the stop bits label.
	 */
	public void setStopBits(String stopBits) {
		store.setValue(key(PREF_STOP_BITS), stopBits);
	}

	/**
	 * Returns the flow control label.
	 */
	public String getFlowControl() {
		return store.getString(key(PREF_FLOW_CONTROL));
	}

	/**
	 * Sets the flow control label.
	 */
	public void setFlowControl(String flowControl) {
		store.setValue(key(PREF_FLOW_CONTROL), flowControl);
	}

	/**
	 * Returns whether the port name was typed instead of chosen from the list.
	 */
	public boolean getAddPortNameManually() {
		return store.getBoolean(key(PREF_ADD_PORT_NAME_MANUALLY));
	}

	/**
	 * Sets whether the port name was typed instead of chosen from the list.
	 */
	public void setAddPortNameManually(boolean manually) {
		store.setValue(key(PREF_ADD_PORT_NAME_MANUALLY), manually);
	}
}
