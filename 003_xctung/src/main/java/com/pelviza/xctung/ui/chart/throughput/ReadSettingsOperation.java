/*
 * Prepares the local device for an AT-mode throughput test inside a progress monitor. It reads the
 * given settings, keeps each current value in the thread's saved fields so it can be put back
 * later, points the destination settings at the remote device and writes all settings in one pass.
 */
package com.pelviza.xctung.ui.chart.throughput;

import com.pelviza.xbee.models.NetworkProtocol;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.xbee.ui.operations.XBeeConfigurationUI;

import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Reads the destination settings of the local device (in AT mode), keeps them to restore them
 * after the throughput test, and points them at the remote device: DT or DH/DL (or IP/DL for
 * Thread), plus CI, SE and DE for the cluster ID 0x12 test.
 */
final class ReadSettingsOperation implements IRunnableWithProgress {

	private ThroughputThread thread;
	private final ArrayList<AbstractXBeeSetting> settings;

	ReadSettingsOperation(ThroughputThread thread, ArrayList<AbstractXBeeSetting> settings) {
		this.thread = thread;
		this.settings = settings;
	}

	@Override
	public void run(IProgressMonitor monitor) {
		// Each setting counts twice, once read and once written, plus two; 4 settings give 10 work
		// units.
		monitor.beginTask("Pre-Configuring module...", settings.size() * 2 + 2);
		// Reading comes first so each saved value below is the one read from the device.
		XBeeConfigurationUI.readSettings(thread.localDevice, settings, monitor, true);
		// Split at character 8: the first part goes to DH, the rest to DL when no IPv6 address is
		// used.
		String address64 = thread.address64.toString();
		if (thread.dtSetting != null) {
			thread.savedDtValue = thread.dtSetting.getXBeeValue();
			// DT takes the 16-bit address of the remote device.
			thread.dtSetting.setCurrentValue(thread.address16.toString());
		}
		if (thread.dhSetting != null) {
			thread.savedDhValue = thread.dhSetting.getXBeeValue();
			thread.dhSetting.setCurrentValue(address64.substring(0, 8));
		}
		if (thread.ipSetting != null) {
			thread.savedIpValue = thread.ipSetting.getXBeeValue();
			// Test type 4 sets the CoAP protocol ID, any other type the UDP one, as hex.
			thread.ipSetting.setCurrentValue(Integer.toHexString(thread.testType == 4 ? NetworkProtocol.COAP.getID() : NetworkProtocol.UDP.getID()));
		}
		if (thread.dlSetting != null) {
			thread.savedDlValue = thread.dlSetting.getXBeeValue();
			// With an IP setting and a known IPv6 address, DL takes the address bytes as hex;
			// otherwise the low half of the 64-bit address.
			thread.dlSetting.setCurrentValue(thread.ipSetting != null && thread.ipv6Address != null
					? HexUtils.byteArrayToHexString(thread.ipv6Address.getAddress()) : address64.substring(8));
		}
		if (thread.ciSetting != null) {
			thread.savedCiValue = thread.ciSetting.getXBeeValue();
			thread.ciSetting.setCurrentValue("12");
		}
		if (thread.seSetting != null) {
			thread.savedSeValue = thread.seSetting.getXBeeValue();
			thread.seSetting.setCurrentValue("E8");
		}
		if (thread.deSetting != null) {
			thread.savedDeValue = thread.deSetting.getXBeeValue();
			thread.deSetting.setCurrentValue("E8");
		}
		// Written only after every value above is set, so the device gets all changes together.
		XBeeConfigurationUI.writeSettings(thread.localDevice, settings, monitor, false, false);
		monitor.done();
	}
}
