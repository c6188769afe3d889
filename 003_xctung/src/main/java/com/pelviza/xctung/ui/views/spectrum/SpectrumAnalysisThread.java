/*
 * Runs a spectrum scan of one XBee device on its own thread and reports per-channel signal
 * readings to registered SpectrumAnalysisListener objects. run() picks the AT settings that the
 * device family needs and hands them, then the scan-plan refresh, to the display thread through
 * syncExec. It then connects the device and repeats readSample() every interval milliseconds until
 * stopped or until the sweep limit is reached. On devices that use channel masks, each reading is
 * split into several sweeps: buildMask builds each sweep's mask and parseSweepResponse maps the
 * results back onto scan-plan indexes. However run() ends, saveSettings restores the setting
 * values, the device is disconnected and listeners get spectrumAnalysisFinished.
 */
package com.pelviza.xctung.ui.views.spectrum;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.ATCommand;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.ListenerList;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.ui.spectrum.Sample;
import com.pelviza.xctung.ui.spectrum.SampleCollection;
import com.pelviza.xctung.ui.spectrum.SpectrumAnalysisListener;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.ui.XBeePluginUI;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;
import com.pelviza.xctung.xbee.ui.operations.XBeeConfigurationUI;

import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.util.ArrayList;

import lombok.SneakyThrows;

import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.osgi.util.NLS;

/**
 * 
 * Thread to handle a spectrum analysis execution.
 *
 */
public final class SpectrumAnalysisThread extends Thread {
	
	/**
	 * Minimum time in milliseconds from the start of one reading to the start of the next; run()
	 * compares it against System.currentTimeMillis.
	 */
	private int interval = 0;
	/**
	 * Number of readings after which run() stops; it is only checked when continuous is false.
	 */
	private int sweepLimit = 0;
	/**
	 * Readings completed in the current run; reset to zero when run() starts.
	 */
	private int sweepCount = 0;
	
	// SX Related.
	int channelsPerSweep = 0;
	/**
	 * Number of channels in the scan plan, set by loadChannels; parseSweepResponse uses it to find
	 * the overlap of the last sweep.
	 */
	int sampleCount = 0;
	/**
	 * Sweeps needed to cover every plan channel in one reading: the plan size divided by
	 * channelsPerSweep, rounded up. buildMask and parseSweepResponse both use it to recognise the
	 * last sweep.
	 */
	private int sweepTotal = 0;
	/**
	 * Position in channelMask where the next sweep mask continues; it carries over between the
	 * sweeps of one reading, so each sweep starts where the previous one stopped.
	 */
	private int bitIndex = 0;
	int pendingChannels = 0;
	/**
	 * Bit set of enabled channels; loadChannels adds one plan entry per set bit and buildMask
	 * draws sweep masks from it. Nothing in this class assigns it, so it must be filled elsewhere
	 * before those methods run.
	 */
	BigInteger channelMask;
	
	private boolean continuous;
	/**
	 * Volatile because stopAnalysis clears it from another thread while the loop in run() polls
	 * it.
	 */
	private volatile boolean running = false;

	/**
	 * Set by stopAnalysis while a stop is in progress; cleared in the finally block of run().
	 */
	boolean finishing = false;

	/**
	 * Device being scanned; its protocol, mode and hardware version decide almost every branch
	 * below.
	 */
	XBeeDevice device;
	
	// Device settings used by the analysis.
	AbstractXBeeSetting scSetting;
	AbstractXBeeSetting afSetting;
	AbstractXBeeSetting mfSetting;
	AbstractXBeeSetting cmSetting;
	AbstractXBeeSetting sdSetting;
	
	/**
	 * Values that saveSettings writes into the matching settings before handing them to the
	 * display thread; this class only reads them.
	 */
	String scValue;
	String cmValue;
	String sdValue;

	// Error message.
	String errorMessage = null;
	
	// Scan plan.
	SampleCollection scanPlan;
	
	/* Listeners */
	private ListenerList listeners = new ListenerList(0);
	
	/**
	 * Creates a new spectrum analysis thread.
	 * @param device
	 * @param scanPlan
	 * @param interval
	 * @param continuous
	 * @param sweepLimit
	 */
	public SpectrumAnalysisThread(XBeeDevice device, SampleCollection scanPlan, int interval, boolean continuous, int sweepLimit) {
		// Only stores the arguments; nothing is read from the device until the thread is started
		// and run() executes.
		this.device = device;
		this.scanPlan = scanPlan;
		this.interval = interval;
		this.continuous = continuous;
		this.sweepLimit = sweepLimit;
	}

	/**
	 * The same title is passed to both connectDevice and disconnectDevice, so both calls name this
	 * analysis.
	 */
	private String analysisTitle() {
		return NLS.bind("Spectrum Analysis for {0}",
				device.getAddressString());
	}
	
	@Override
	public final void run() {
		// Per-run state starts clean; errorMessage in particular is checked after each
		// display-thread step, and a stale value would abort the scan.
		running = true;
		finishing = false;
		sweepCount = 0;
		errorMessage = null;
		
		channelsPerSweep = 0;
		sampleCount = 0;
		sweepTotal = 0;
		bitIndex = 0;

		try {
			// Request some thread specific parameters.
			
			ArrayList<AbstractXBeeSetting> settings = new ArrayList<AbstractXBeeSetting>();
			
			XBeeFirmware firmware = null;
			// Without a firmware definition no settings can be looked up, so the analysis is
			// refused with an error message.
			if ((firmware = XctungPlugin.getDefault().getXBeeFirmwaresManager().getXBeeFirmware(device)) == null)
				errorMessage = "Spectrum analysis is not supported in this device.";
			else {
				// Because && binds tighter than ||, the hardware list only restricts RAW_802_15_4;
				// any ZIGBEE or THREAD device takes this branch whatever its hardware. These
				// devices use SC, and THREAD devices also SD.
				if ((HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24_AXX_XX ||
						HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24_AXX_XX ||
						HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24C ||
						HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24C_TH_DIP ||
						HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24C_TH_DIP ||
						HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24C_S2C_SMT) &&
							device.getXBeeProtocol() == XBeeProtocol.RAW_802_15_4 ||
						device.getXBeeProtocol() == XBeeProtocol.ZIGBEE || device.getXBeeProtocol() == XBeeProtocol.THREAD) {
					scSetting = firmware.getAtSetting("SC");
					if (scSetting != null)
						settings.add(scSetting);
					
					// Get SD just for Thread.
					if (device.getXBeeProtocol() == XBeeProtocol.THREAD) {
							sdSetting = firmware.getAtSetting("SD");
							if (sdSetting != null)
								settings.add(sdSetting);
					}
				} else if ((HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.XSC_GEN3 ||
						(HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.SX || 
						HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.SX_PRO) && device.getXBeeProtocol() == XBeeProtocol.SX)) {
					// Reached for XSC_GEN3 hardware, or for SX or SX_PRO hardware on the SX
					// protocol; these devices use the sweep path in readSample and need CM, AF and
					// MF.
					cmSetting = firmware.getAtSetting("CM");
					if (cmSetting != null)
						settings.add(cmSetting);
					
					afSetting = firmware.getAtSetting("AF");
					if (afSetting != null)
						settings.add(afSetting);
					
					mfSetting = firmware.getAtSetting("MF");
					if (mfSetting != null)
						settings.add(mfSetting);
				} else if (HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.SRD_868_GEN3 || 
						HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.XB8X) {
					// SRD_868_GEN3 and XB8X hardware only need CM.
					cmSetting = firmware.getAtSetting("CM");
					if (cmSetting != null)
						settings.add(cmSetting);
				} 
				
				if (settings.size() != 0) {
					// syncExec blocks this thread until SettingsRunnable has finished on the
					// display thread, so anything it records, errorMessage included, is visible to
					// the check below.
					XctungPlugin.getStandardDisplay().syncExec(new SettingsRunnable(this, settings));
				}
			}
			
			// Returning here still runs the finally block, so saveSettings, disconnectDevice and
			// notifyFinished follow the error notification even though the device was never
			// connected.
			if (errorMessage != null) {
				running = false;
				notifyError(errorMessage);
				return;
			}

			// The scan-plan refresh also runs on the display thread and may set errorMessage, as
			// loadChannels does for an empty plan; hence the second check.
			XctungPlugin.getStandardDisplay().syncExec(new RefreshSpectrumRunnable(this));
			
			if (errorMessage != null) {
				running = false;
				notifyError(errorMessage);
				return;
			}
			
			XBeeAddon.getXBeeConnectionsManager().connectDevice(device, analysisTitle());
			
			if (running) {
				// stopAnalysis can clear running at any time; the current reading finishes before
				// the loop notices.
				while (running) {
					long t0 = System.currentTimeMillis();
					readSample();
					sweepCount++;
					if (!continuous) {
						// With continuous false and sweepLimit 3, the loop stops after the third
						// reading. With continuous true, the loop only ends through stopAnalysis
						// or an exception.
						if (sweepCount == sweepLimit) {
							break; // stop the loop
						}
					}
					// Waits out the rest of interval in 50 ms steps, so a stop request ends the
					// wait within about 50 ms. For example, interval 1000 and a 300 ms reading
					// give about 700 ms of sleeping; a reading longer than interval starts the
					// next one at once.
					while (running & System.currentTimeMillis() < t0 + interval)
						try {
							sleep(50);
						} catch (InterruptedException ex) {/**/}
				}
				// Also covers the exit through the sweepLimit break, so isRunning reports false
				// afterwards.
				running = false;
			}
		} catch (Exception e) {
			// Any failure, including those rethrown by readSample, ends the scan and reaches
			// listeners as an error carrying the exception's message.
			running = false;
			XctungPlugin.debugPrint(e.getMessage());
			notifyError(e.getMessage());
		} finally {
			// Runs on every exit path, including the early returns above.
			finishing = false;
			saveSettings();
			XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, analysisTitle(), false);
			notifyFinished();
		}

	}


	/**
	 * read a RSSI sample from all channels
	 */
	@SneakyThrows
	private void readSample() {
		String resp;
		String cmd = "";
		try {
			// In AT mode, and for XTEND, or XTEND_DM on XT09 hardware, the device is put into
			// command mode first, after a one-second pause, unless it is already there.
			if ((device.getMode() == XBeeMode.AT || device.getXBeeProtocol() == XBeeProtocol.XTEND || 
					 (device.getXBeeProtocol() == XBeeProtocol.XTEND_DM && device.getHardwareVersion().getValue() == HardwareVersionEnum.XT09_XXX.getValue())) &&
					 !device.isInATCommandMode()) {
				// Wait before entering AT Command Mode
				sleep(1000);
				device.enterATCommandMode();
			}
			// Same device test that run() uses for CM, AF and MF: the plan is read in several
			// sweeps, each limited to channelsPerSweep channels.
			if (HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.XSC_GEN3 || (HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.SX ||
					HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.SX_PRO) && device.getXBeeProtocol() == XBeeProtocol.SX) {
			
				// The number of channels per sweep must be known.
				if (channelsPerSweep == 0)
					throw new Exception("Spectrum analysis is not supported in this device.");
				
				// Calculate the number of sweeps needed to cover 
				// all channels of the scan plan.
				sweepTotal = scanPlan.getSampleCount() / channelsPerSweep;
				// Rounds up: 50 plan channels with 16 per sweep give 3 full sweeps plus 1 for the
				// remaining 2, so sweepTotal is 4.
				if ((scanPlan.getSampleCount() % channelsPerSweep) != 0)
					sweepTotal += 1;
					
				// Reset sweep mask bit index.
				bitIndex = 0;
	
				// Add responses list for all sweeps.
				for (int i = 0; i < sweepTotal; i++) {
					// Build a sweep mask for this sweep.
					BigInteger mask = buildMask(i);
					
					// The mask is sent as the hex form of BigInteger.toByteArray, which gives the
					// minimal big-endian two's-complement bytes, so a mask whose top bit is set
					// gains a leading zero byte.
					resp = HexUtils.byteArrayToHexString(mask.toByteArray());
					
					cmd = "CM";
					// CM is set before ED is read, so each ED reading follows this sweep's mask;
					// in AT mode, AC is sent after CM is set.
					XBeeConfigurationUI.setParameter(device, cmd, resp, false);
					if (device.getMode() == XBeeMode.AT)
						XBeeConfigurationUI.sendATCommand(device, new ATCommand("AC"), false);
					
					cmd = "ED";
					
					// A sweep with no reply is skipped: its channels get no new value while the
					// remaining sweeps go on.
					if ((resp = XBeeConfigurationUI.readParameter(device, cmd, false)) == null)
						continue;
					
					parseSweepResponse(i, resp);
				}
			} else {
				// Get the ED or RM parameter.
				switch (device.getXBeeProtocol()) {
				// default is listed first and falls through to ED, so every protocol other than
				// XTEND reads ED, XTEND_DM included.
				default:
				case DIGI_MESH:
				case RAW_802_15_4:
				case DIGI_POINT:
				case ZIGBEE:
				case SX:
				case THREAD:
					cmd = "ED";
					break;
				case XTEND:
					cmd = "RM";
					break;
				}

				// No response means no values and no sampleRead notification for this reading.
				if ((resp = XBeeConfigurationUI.readParameter(device, cmd, false)) == null)
					return;
				
				parseResponse(resp);
			}
			
			// Sent once per reading, after the channels of all sweeps have been reported.
			notifySampleRead();
		} catch (Exception e) {
			// @SneakyThrows lets this checked exception leave a method that has no throws clause.
			// The original message is kept after a fixed prefix; run() catches the exception and
			// passes the message to notifyError.
			throw new Exception("Spectrum Analysis > Error sending packet: " + e.getMessage());
		}
	}

	/**
	 * Parse response of parameter request (either ED or RM)
	 * @param response
	 */
	private void parseResponse(String response) {
		String [] values = null;
	
		// AT-mode replies are split at commas, or at spaces for 802.15.4 hardware outside the
		// listed XBee3 types and for XTEND. Other modes return one continuous hex string, which is
		// cut into two-digit pairs.
		switch (device.getXBeeProtocol()) {
		case RAW_802_15_4:
			switch (device.getMode()) {
			case AT:
				if (HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_MICRO_SMT ||
					HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_TH ||
					HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_RESERVED) {
					values = response.trim().split(",");
				} else
					values = response.trim().split(" ");
				break;
			default:
				values = splitHexPairs(response.trim(), 2);
				break;
			}
			break;			
		case DIGI_MESH:
		case DIGI_POINT:
		case THREAD:
			switch (device.getMode()) {
			case AT:
				values = response.trim().split(",");
				break;
			default:
				values = splitHexPairs(response.trim(), 2);
				break;
			}
			break;
		case SX:
		case ZIGBEE:
			switch (device.getMode()) {
			case AT:
				values = response.trim().split(",");
				break;
			default:
				values = splitHexPairs(response.trim(), 2);
				break;
			}
			break;
		case XTEND_DM:
			// XTEND_DM on XT09 hardware is split at commas even outside AT mode.
			if (device.getMode() == XBeeMode.AT || device.getHardwareVersion().getValue() == HardwareVersionEnum.XT09_XXX.getValue())
				values = response.trim().split(",");
			else
				values = splitHexPairs(response.trim(), 2);
			break;
		case XTEND:
			values = response.trim().split(" ");
			break;
		default:
			break;
		}

		// Each value is a hex number whose position is the channel index in scan-plan order; blank
		// entries are skipped but still use up their index, so later channels keep their
		// positions.
		for (int i = 0; i < values.length; i++) {
			// notify clients.
			if (values[i].trim().length() != 0) {
				// THREAD values convert as value minus 256: "B0" is 176 and gives -80. All other
				// protocols negate the value: "50" is 80 and gives -80.
				if (device.getXBeeProtocol() == XBeeProtocol.THREAD)
					notifyRssi(i, Integer.valueOf(values[i], 16) - 256);
				else
					notifyRssi(i, -1 * Integer.valueOf(values[i], 16));
			}
		}
	}
	
	/**
	 * Maps one sweep's reply onto scan-plan indexes, sweep n starting at n*channelsPerSweep.
	 * buildMask pads the last sweep's mask with wrapped-around low channels, so its first
	 * requested values are dropped. Example: with 50 channels, 16 per sweep and last sweep 3,
	 * requested is 4*16-50 = 14; values 14 and 15 go to indexes 3*16+14-14 = 48 and 49.
	 */
	private void parseSweepResponse(int scanNumber, String response) {
		String [] values = null;
		switch (device.getMode()) {
		case AT:
			values = response.trim().split(",");
			break;
		default:
			values = splitHexPairs(response.trim(), 2);
			break;
		}

		// Figure out the index to start at.
		int requested = 0;
		// Check if this is the last sweep.
		if ((scanNumber + 1) == sweepTotal)
			// Then it could start at an index higher than zero.
			requested = (((scanNumber + 1) * channelsPerSweep) - sampleCount);
		else
			// Otherwise it starts at index zero.
			requested = 0;
		
		// A shorter reply is used as far as it goes; values beyond channelsPerSweep are ignored.
		int elements = channelsPerSweep;
		// Values could have fewer elements than channels per sweep.
		if (values.length < channelsPerSweep)
			elements = values.length;
		
		for (int i = 0; i < elements; i++) {
			// Skip indexes up to requested.
			if (i < requested)
				continue;
			// Skip empty sections.
			if (values[i].trim().length() == 0)
				continue;
			// Notify clients.
			notifyRssi(((scanNumber * channelsPerSweep) + i) - requested, -1 * Integer.valueOf(values[i], 16));
		}
			
	}
	
	/**
	 * Build sweep mask.
	 * @param scanNumber
	 * @return
	 */
	private BigInteger buildMask(int scanNumber) {
		// Builds a mask of channelsPerSweep set bits taken in ascending order from channelMask,
		// starting at bitIndex and leaving bitIndex just past the last bit used. Example:
		// channelMask 1011 binary with 2 per sweep gives sweepTotal 2. Sweep 0 takes bits 0 and 1.
		// The last sweep takes bit 3, passes the mask's length, wraps to bit 0 and returns 1001.
		BigInteger mask = new BigInteger(new byte[16]);
		int added = 0;
		BigInteger one = new BigInteger(new byte[]{1});
		
		// Check if this is the last sweep
		if ((scanNumber + 1) == sweepTotal) {
			// Only the last sweep may wrap: it runs past the top enabled bit back to bit 0, so the
			// final mask is still full when fewer channels remain.
			while (added < channelsPerSweep) {
				// Check if bit index needs to start over.
				BigInteger bit = one.shiftLeft(bitIndex);
				// A bit longer than channelMask lies above its highest set bit, so no enabled
				// channel remains upward.
				if (bit.bitLength() > channelMask.bitLength()) {
					bitIndex = 0;
					bit = one.shiftLeft(bitIndex);
				}
				if (channelMask.testBit(bitIndex)) {
					mask = mask.or(bit);
					// Increase number of scanned channels.
					added++;
				}
				
				// Move to next bit.
				bitIndex++;
			}
		} else {
			// Earlier sweeps have no wrap check and keep stepping upward until channelsPerSweep
			// enabled bits are found.
			while (added < channelsPerSweep) {
				// Pass the bit index and evaluate.
				BigInteger bit = one.shiftLeft(bitIndex);
				if (channelMask.testBit(bitIndex)) {
					mask = mask.or(bit);
					added++;
				}
				// Increase bit index
				bitIndex++;
			}			
		}
		
		return mask;
	}
	
	/**
	 * Handles resetting some parameters after finishing the spectrum
	 * analysis thread.
	 */
	private void saveSettings() {
		// Uses the same device split as run(), except that SRD_868_GEN3 and XB8X share the CM
		// branch here. Each setting fetched earlier gets its stored value back, and the list goes
		// to PostConfigureDialogRunnable on the display thread.
		ArrayList<AbstractXBeeSetting> settings = new ArrayList<AbstractXBeeSetting>();
		
		if ((HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24_AXX_XX || 
				HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24_AXX_XX ||
				HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24C ||
				HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24C_TH_DIP ||
				HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24C_TH_DIP ||
				HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24C_S2C_SMT) &&
					device.getXBeeProtocol() == XBeeProtocol.RAW_802_15_4 || 
					device.getXBeeProtocol() == XBeeProtocol.ZIGBEE || device.getXBeeProtocol() == XBeeProtocol.THREAD) {
			if (scSetting != null) {
				scSetting.setCurrentValue(scValue);
				settings.add(scSetting);
			}
			if (sdSetting != null) {
				sdSetting.setCurrentValue(sdValue);
				settings.add(sdSetting);
			}
		} else if (HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.XSC_GEN3 ||
				HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.SRD_868_GEN3 ||
				HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.XB8X ||
				((HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.SX ||
				HardwareVersionEnum.get(device.getHardwareVersion().getValue()) == HardwareVersionEnum.SX_PRO) && device.getXBeeProtocol() == XBeeProtocol.SX)) {
			if (cmSetting != null) {
				cmSetting.setCurrentValue(cmValue);
				settings.add(cmSetting);
			}
		}
		
		// When no setting was fetched, for example after the firmware lookup failed, nothing is
		// handed on.
		if (settings.size() == 0)
			return;
		
		XctungPlugin.getStandardDisplay().syncExec(new PostConfigureDialogRunnable(this, settings));
	}
	
	/**
	 * Returns whether the spectrum analysis is running or not.
	 */
	public final boolean isRunning() {
		return running;
	}
	
	/**
	 * Stops the spectrum analysis.
	 */
	public final void stopAnalysis() {
		// A second call during a stop does nothing, because running is already false.
		if (running) {
			running = false;
			finishing = true;
			// syncExec blocks the caller until FinishSpectrumRunnable has run on the display
			// thread; the scan loop exits on its own afterwards, once its current reading ends.
			XBeePluginUI.getStandardDisplay().syncExec(new FinishSpectrumRunnable(this));
		}
	}
	
	/**
	 * Adds a new queue listener.
	 * 
	 * @param listener
	 *            Listener to be added.
	 */
	public final void addListener(SpectrumAnalysisListener listener) {
		listeners.add(listener);
	}

	/**
	 * Removes the given queue listener.
	 * 
	 * @param listener
	 *            Listener to be removed.
	 */
	public final void removeListener(SpectrumAnalysisListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Calls all the listeners notifying them that a new sample was read.
	 */
	private void notifySampleRead() {
		// Each callback runs on the analysis thread, not on the display thread.
		Object[] listenersArray = listeners.getListeners();
		for (int i = 0; i < listenersArray.length; i++)
			((SpectrumAnalysisListener) listenersArray[i]).sampleRead();
	}

	/**
	 * Calls all the listeners notifying them that the spectrum analysis has finished.
	 */
	private void notifyFinished() {
		Object[] listenersArray = listeners.getListeners();
		for (int i = 0; i < listenersArray.length; i++)
			((SpectrumAnalysisListener) listenersArray[i]).spectrumAnalysisFinished();
	}

	/**
	 * Calls all the listeners notifying them that an error occurred.
	 */
	private void notifyError(String description) {
		Object[] listenersArray = listeners.getListeners();
		for (int i = 0; i < listenersArray.length; i++)
			((SpectrumAnalysisListener) listenersArray[i]).spectrumAnalysisError(description);
	}
	
	/**
	 * Calls all the listeners notifying them that a new channel's RSSI was read.
	 */
	private void notifyRssi(int channelIndex, int rssi) {
		// channelIndex is the scan-plan position, not the radio channel number.
		Object[] listenersArray = listeners.getListeners();
		for (int i = 0; i < listenersArray.length; i++)
			((SpectrumAnalysisListener) listenersArray[i]).channelRSSIRead(channelIndex, rssi);
	}	
	
	/**
	 * Splits a String of hex digits into parts of two digits.
	 * 
	 * @param value
	 *            The hex String to be split.
	 */
	private static String [] splitHexPairs(String value, int length) {
		// Cuts the string into two-character pieces from the left; an odd length leaves a
		// one-character last piece, so "4F52A" gives "4F", "52" and "A". The step is always two.
		ArrayList<String> parts = new ArrayList<String>();
		for (int i = 0; i < value.length(); i+=2) {
			parts.add(value.substring(i, i + 2 > value.length() ? value.length() : i + 2));
		}
		return parts.toArray(new String[parts.size()]);
	}
	
	/**
	 * Adds to the scan plan the channels supported by the device.
	 */
	static void loadChannels(SpectrumAnalysisThread thread) {
		// Fills the scan plan according to protocol and hardware, then reindexes it and records
		// its size in sampleCount. A plan left empty sets errorMessage, which run() reports.
		switch (thread.device.getXBeeProtocol()) {
		case ZIGBEE:
		case THREAD:
			for (int i = 0; i < 16; i++)
				thread.scanPlan.addSample(new Sample("CH" + i, i, thread.device.getXBeeProtocol()));
			break;
		case RAW_802_15_4:
			// The listed standard modules, and the XBee3 types whose firmware version read as hex
			// exceeds 8193, get 16 channels. The XBP types below get 12 channels named from CH1.
			if (HardwareVersionEnum.get(thread.device.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24_AXX_XX ||
					HardwareVersionEnum.get(thread.device.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24C ||
					HardwareVersionEnum.get(thread.device.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24C_TH_DIP ||
					(thread.device.getFirmwareVersion() != null && Integer.parseInt(thread.device.getFirmwareVersion(), 16) > 8193 &&
					(HardwareVersionEnum.get(thread.device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_MICRO_SMT ||
					HardwareVersionEnum.get(thread.device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_TH ||
					HardwareVersionEnum.get(thread.device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_RESERVED))) {
				for (int i = 0; i < 16; i++)
					thread.scanPlan.addSample(new Sample("CH" + i, i, thread.device.getXBeeProtocol()));
			} else if (HardwareVersionEnum.get(thread.device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24_AXX_XX ||
					HardwareVersionEnum.get(thread.device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24C ||
					HardwareVersionEnum.get(thread.device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24C_TH_DIP ||
					HardwareVersionEnum.get(thread.device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24C_S2C_SMT) {
				// Channel names start at 1 for these modules.
				for (int i = 0; i < 12; i++)
					thread.scanPlan.addSample(new Sample("CH" + (i + 1), i, thread.device.getXBeeProtocol()));
			}
			break;
		case DIGI_MESH:
			if (HardwareVersionEnum.get(thread.device.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24_AXX_XX ||
					HardwareVersionEnum.get(thread.device.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24C ||
					HardwareVersionEnum.get(thread.device.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24C_TH_DIP ||
					HardwareVersionEnum.get(thread.device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_MICRO_SMT ||
					HardwareVersionEnum.get(thread.device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_TH ||
					HardwareVersionEnum.get(thread.device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_RESERVED) {
				for (int i = 0; i < 16; i++)
					thread.scanPlan.addSample(new Sample("CH" + i, i, thread.device.getXBeeProtocol()));
			} else if (HardwareVersionEnum.get(thread.device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24_AXX_XX ||
					HardwareVersionEnum.get(thread.device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP09_DXIX_XXX ||
					HardwareVersionEnum.get(thread.device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24C_S2C_SMT ||
					HardwareVersionEnum.get(thread.device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24C_TH_DIP) {
				for (int i = 0; i < 12; i++)
					thread.scanPlan.addSample(new Sample("CH" + i, i, thread.device.getXBeeProtocol()));
			} else if (HardwareVersionEnum.get(thread.device.getHardwareVersion().getValue()) == HardwareVersionEnum.XSC_GEN3) {
				// A missing mask ends the switch with an error; the reindexing and the empty-plan
				// check below still run.
				if (thread.channelMask == null) {
					thread.errorMessage = "Spectrum analysis is not supported in this device.";
					break;
				}
				// One plan entry per set bit in the low 64 bits of channelMask, named after the
				// bit position, so gaps in the mask give gaps in the names.
				for (int i = 0; i < 64; i++) {
					if (thread.channelMask.testBit(i))
						thread.scanPlan.addSample(new Sample("CH" + i, i, thread.device.getXBeeProtocol()));
				}
			} else if (HardwareVersionEnum.get(thread.device.getHardwareVersion().getValue()) == HardwareVersionEnum.SRD_868_GEN3 ||
					HardwareVersionEnum.get(thread.device.getHardwareVersion().getValue()) == HardwareVersionEnum.XB8X) {
				for (int i = 0; i < 30; i++)
					thread.scanPlan.addSample(new Sample("CH" + i, i, thread.device.getXBeeProtocol()));
			}
			break;
		case XTEND:
		case XTEND_DM:
			for (int i = 0; i < 50; i++)
				thread.scanPlan.addSample(new Sample("CH" + i, i, thread.device.getXBeeProtocol()));
			break;
		case DIGI_POINT:
			if (HardwareVersionEnum.get(thread.device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP09_DXIX_XXX) {
				for (int i = 0; i < 12; i++)
					thread.scanPlan.addSample(new Sample("CH" + i, i, thread.device.getXBeeProtocol()));
			} else if (HardwareVersionEnum.get(thread.device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP08_DXXX_XXX) {
				// This hardware gets a single channel.
				thread.scanPlan.addSample(new Sample("CH0", 0, thread.device.getXBeeProtocol()));
			} else if (HardwareVersionEnum.get(thread.device.getHardwareVersion().getValue()) == HardwareVersionEnum.XSC_GEN3) {
				if (thread.channelMask == null) {
					thread.errorMessage = "Spectrum analysis is not supported in this device.";
					break;
				}
				for (int i = 0; i < 64; i++) {
					if (thread.channelMask.testBit(i))
						thread.scanPlan.addSample(new Sample("CH" + i, i, thread.device.getXBeeProtocol()));
				}
			} else if (HardwareVersionEnum.get(thread.device.getHardwareVersion().getValue()) == HardwareVersionEnum.SRD_868_GEN3 ||
					HardwareVersionEnum.get(thread.device.getHardwareVersion().getValue()) == HardwareVersionEnum.XB8X) {
				for (int i = 0; i < 30; i++)
					thread.scanPlan.addSample(new Sample("CH" + i, i, thread.device.getXBeeProtocol()));
			}
			break;
		case SX:
			if (thread.channelMask == null) {
				thread.errorMessage = "Spectrum analysis is not supported in this device.";
				break;
			}
			// SX checks the low 128 bits of channelMask instead of 64.
			for (int i = 0; i < 128; i++) {
				if (thread.channelMask.testBit(i))
					thread.scanPlan.addSample(new Sample("CH" + i, i, thread.device.getXBeeProtocol()));
			}
			break;
		default:
			break;
		}
		
		thread.scanPlan.reindexSamples();
		// sampleCount is what parseSweepResponse uses to size the last sweep's overlap.
		thread.sampleCount = thread.scanPlan.getSampleCount();
		if (thread.sampleCount == 0)
			thread.errorMessage = "Spectrum analysis is not supported in this device.";
	}
	
	static IRunnableWithProgress createReadOperation(SpectrumAnalysisThread thread, ArrayList<AbstractXBeeSetting> settings) {
		// Wraps the settings in a ReadSettingsOperation tied to this thread; the result can be
		// passed to runOperation.
		return new ReadSettingsOperation(thread, settings);
	}
	
	/**
	 * Runs the given operation in the given progress dialog.
	 */
	static void runOperation(SpectrumAnalysisThread thread, IRunnableWithProgress operation, GenericXBeeProgressDialog dialog) {
		try {
			// Failures are printed and swallowed, so the caller carries on as if the operation had
			// finished.
			dialog.run(true, false, operation);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	static IRunnableWithProgress createWriteOperation(SpectrumAnalysisThread thread, ArrayList<AbstractXBeeSetting> settings) {
		// Write counterpart of createReadOperation, built the same way around
		// WriteSettingsOperation.
		return new WriteSettingsOperation(thread, settings);
	}
}
