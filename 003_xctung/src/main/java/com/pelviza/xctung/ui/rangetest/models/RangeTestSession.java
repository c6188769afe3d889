package com.pelviza.xctung.ui.rangetest.models;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.models.SecureSession;
import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.models.XBeeTransmitStatus;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.packet.common.ExplicitAddressingPacket;
import com.pelviza.xbee.packet.common.ExplicitRxIndicatorPacket;
import com.pelviza.xbee.packet.common.ReceivePacket;
import com.pelviza.xbee.packet.common.TransmitPacket;
import com.pelviza.xbee.packet.common.TransmitStatusPacket;
import com.pelviza.xbee.packet.raw.RX16Packet;
import com.pelviza.xbee.packet.raw.RX64Packet;
import com.pelviza.xbee.packet.raw.TX16Packet;
import com.pelviza.xbee.packet.raw.TX64Packet;
import com.pelviza.xbee.packet.raw.TXStatusPacket;
import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.ListenerList;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.uicomponents.dialogs.ActionRequiredDialog;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.ui.XBeePluginUI;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;
import com.pelviza.xctung.xbee.ui.operations.XBeeConfigurationUI;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.osgi.util.NLS;

/**
 * Represents a range test session.
 * 
 * <p>A range test consists of a Local {@link XBeeDevice} and a 
 * {@link XBee64BitAddress}, which is the destination address to which the 
 * range test packets will be sent.</p>
 *
 */
public class RangeTestSession extends Thread{

	public static final int TYPE_CLUSTER = 0;
	public static final int TYPE_LOOPBACK = 1;

	private int interval;

	private int numberOfPackets;
	private int packetCount = 0;

	int frameId = 0;

	private int timeout;

	/**
	 * Fallback values, reported when an RSSI read fails before any read has succeeded.
	 */
	private int localRssi = -110;
	private int remoteRssi = -110;

	int testType = TYPE_CLUSTER; 

	// A flag to inform if this is a loop range test session (run until stopped by user).
	private boolean loop;

	// A flag to inform the run() method to finish.
	private volatile boolean running = false;

	// Flag to indicate if the module answered when receiving a packet or 
	// received a packet via UART.
	boolean responseReceived = false;
	boolean received = false;
	// Set under lock when the listener ends the round, so a wake-up before the wait is not lost.
	boolean released = false;

	// A flag to inform if is allowed to proceed through the range test or not.
	boolean proceed = false;

	// A flag to inform if the range test objects are being cleaned to finish the test.
	boolean finishing = false;

	private boolean skipRssiRead = false;

	// The Local XBee that will be used to perform the range test.
	XBeeDevice localDevice;

	AbstractXBeeSetting dtSetting;
	AbstractXBeeSetting destHighSetting;
	AbstractXBeeSetting destLowSetting;
	AbstractXBeeSetting ciSetting;
	AbstractXBeeSetting seSetting;
	AbstractXBeeSetting deSetting;


	private byte[] payload;

	String savedDtValue;
	String savedDhValue;
	String savedDestLowValue;
	String savedCiValue;
	String savedSeValue;
	String savedDeValue;

	private String remoteDestHigh;
	private String remoteDestLow;

	// The destination address to which the bytes will be sent.
	XBee64BitAddress destination64 = XBee64BitAddress.BroadcastAddress();
	XBee16BitAddress destination16 = XBee16BitAddress.BroadcastAddress();

	private ListenerList listeners = new ListenerList(0);

	Object lock = new Object();

	private XBeePacketReceiveListener packetListener = new XBeePacketReceiveListener() {

		@SuppressWarnings("deprecation")
		@Override
		public void packetReceived(XBeePacket packet) {

			// Only status frames whose ID matches the current frameId count. A success status
			// marks the packet as delivered but keeps run() waiting for the echo. Any other status
			// ends the wait at once, so the round is reported as a transmit error.
			if (packet instanceof TXStatusPacket) {
				TXStatusPacket txStatus = (TXStatusPacket) packet;
				if (txStatus.getFrameID() == frameId) {
					if (txStatus.getStatus() == XBeeTransmitStatus.SUCCESS) {
						responseReceived = true;
						notifyPacketSent();
					} else if (txStatus.getStatus() == XBeeTransmitStatus.NO_SS_CONNECTION) {
						releaseWait();
					} else {
						
						XctungPlugin.debugPrint("Range test > Received error on transmit: " + txStatus.getStatus().getDescription());

						releaseWait();
					}
				}
				
			} else if (packet instanceof TransmitStatusPacket) {
				TransmitStatusPacket txStatusPacket = (TransmitStatusPacket) packet;
				if (txStatusPacket.getFrameID() == frameId) {
					if (txStatusPacket.getDeliveryStatus() == XBeeTransmitStatus.SUCCESS) {
						responseReceived = true;
						notifyPacketSent();
					} else if (txStatusPacket.getDeliveryStatus() == XBeeTransmitStatus.NO_SS_CONNECTION) {
						releaseWait();
					} else {

						XctungPlugin.debugPrint("Range test > Received error on transmit: " + txStatusPacket.getDeliveryStatus().getDescription());

						releaseWait();
					}
				}
			} else if (packet instanceof RX16Packet || packet instanceof RX64Packet || packet instanceof ReceivePacket 
					|| packet instanceof ExplicitRxIndicatorPacket) {
				// An incoming data frame counts only after a successful status for the current
				// packet, and only once per round. Frames that arrive earlier, or a second time,
				// are ignored.
				if (responseReceived && !received) {
					received = true;
					notifyPacketReceived();					
					releaseWait();
				}
			}
		}

		// The listener removes itself before waking run(), so nothing arriving later can change
		// the flags of the finished round. run() removes it again in its finally block, which
		// covers rounds that end by timeout.
		private void releaseWait() {
			localDevice.removePacketReceiveListener(this);
			synchronized(lock) {					
				released = true;
				lock.notify();
			}
		}
	};

	/**
	 * Constructor.
	 * 
	 * @param destination64 The 64-bit address of the destination XBee.
	 */
	public RangeTestSession(int testType, XBeeDevice localDevice, XBee64BitAddress destination64, int interval, 
			boolean loop, int numberOfPackets, byte[] payload, int timeout, boolean skipRssiRead) {

		// The 16-bit destination keeps its broadcast default, so the default protocol branch sends
		// TX64 frames to destination64.
		this.testType = testType;

		this.localDevice = localDevice;
		this.destination64 = destination64;
		this.interval = interval;
		this.loop = loop;
		this.numberOfPackets = numberOfPackets;
		this.payload = payload;
		this.timeout = timeout;
		this.skipRssiRead = skipRssiRead;

	}

	public RangeTestSession(int testType, XBeeDevice localDevice, XBee16BitAddress destination16, int interval, 
			boolean loop, int numberOfPackets, byte[] payload, int timeout, boolean skipRssiRead) {

		// The 64-bit destination keeps its broadcast default. Because of this, the loopback
		// reconfiguration of the remote is skipped, and remote RSSI reads go to the broadcast
		// address.
		this.testType = testType;

		this.localDevice = localDevice;
		this.destination16 = destination16;
		this.interval = interval;
		this.loop = loop;
		this.numberOfPackets = numberOfPackets;
		this.payload = payload;
		this.timeout = timeout;
		this.skipRssiRead = skipRssiRead;

	}
		
	/**
	 * Returns the process ID of the range test session.
	 *
	 * @return The process ID of the range test session.
	 */
	public String getProcessId() {
		// Used as the key for connectDevice() and disconnectDevice(), so both calls must see the
		// same local address.
		return NLS.bind("Range Test for {0}", this.localDevice.getAddressString());
	}
	
	/**
	 * This method is executed asynchronously to not block the UI while
	 * performing a range test.
	 * 
	 * <p>In API mode this method waits on a lock object after sending each
	 * packet; the lock is released by the packet listener or after the
	 * timeout expires.</p>
	 * 
	 * 
	 * @see java.lang.Thread#run()
	 */
	public void run() {

		running = true;

		proceed = true;

		responseReceived = false;
		received = false;

		finishing = false;
		
		packetCount = 0;

		frameId = 1;

		// syncExec blocks this thread until the dialog closes. Cancelling ends the session before
		// any device setting is changed or the device is connected; listeners still get
		// rangeTestFinished.
		XctungPlugin.getStandardDisplay().syncExec(new Runnable() {

			@Override
			public void run() {
				if (testType == TYPE_LOOPBACK) {
					ActionRequiredDialog dialog;
					if (localDevice.getMode() == XBeeMode.AT 
							|| localDevice.getXBeeProtocol() == XBeeProtocol.XTEND
							|| localDevice.getXBeeProtocol() == XBeeProtocol.XTEND_DM
							|| localDevice.getXBeeProtocol() == XBeeProtocol.XC
							|| destination64.equals(XBee64BitAddress.BroadcastAddress())) {
						dialog = new ActionRequiredDialog(XctungPlugin.getStandardDisplay().getActiveShell(), 1);
					} else {
						dialog = new ActionRequiredDialog(XctungPlugin.getStandardDisplay().getActiveShell(), 0);
					}

					if (dialog.open() == IDialogConstants.CANCEL_ID) {
						proceed = false;
					}
				}
			}
		});

		if (!proceed) {
			running = false;
			notifyFinished();
			return;
		}

		try {
			if (localDevice.getMode() == XBeeMode.AT) {
				final ArrayList<AbstractXBeeSetting> list = new ArrayList<AbstractXBeeSetting>();
				XBeeFirmware firmware = XctungPlugin.getDefault().getXBeeFirmwaresManager().getXBeeFirmware(localDevice);
				// XTend and XC address through DT instead of DH:DL. Optional settings (CI, SE, DE,
				// DT) that the firmware lacks stay null and are left out of the list.
				if (localDevice.getXBeeProtocol() != XBeeProtocol.XTEND && localDevice.getXBeeProtocol() != XBeeProtocol.XC) {
					destHighSetting = firmware.getAtSetting("DH");
					list.add(destHighSetting);
					destLowSetting = firmware.getAtSetting("DL");
					list.add(destLowSetting);
					if (testType == TYPE_CLUSTER) {
						ciSetting = firmware.getAtSetting("CI");
						if(ciSetting != null)
							list.add(ciSetting);
						seSetting = firmware.getAtSetting("SE");
						if(seSetting != null)
							list.add(seSetting);
						deSetting = firmware.getAtSetting("DE");
						if(deSetting != null)
							list.add(deSetting);
					}

				} else {
					dtSetting = firmware.getAtSetting("DT");
					if (dtSetting != null)
						list.add(dtSetting);
				}

				XctungPlugin.getStandardDisplay().syncExec(new Runnable() {

					@Override
					public void run() {
						GenericXBeeProgressDialog dialog = new GenericXBeeProgressDialog(XctungPlugin.getStandardDisplay().getActiveShell(), 
								"Pre-Configuring module...", 2);

						try {
							dialog.run(true, false, new IRunnableWithProgress() {

								@Override
								public void run(IProgressMonitor monitor) {
									monitor.beginTask("Pre-Configuring module...", list.size() + 2);

									XBeeConfigurationUI.readSettings(localDevice, list, monitor, true);

									if (localDevice.getXBeeProtocol() != XBeeProtocol.XTEND && localDevice.getXBeeProtocol() != XBeeProtocol.XC) {
										savedDhValue = destHighSetting.getXBeeValue();
										// Splits the 16 hex digits of the 64-bit address into DH
										// and DL, e.g. 0011223344556677 gives DH 00112233 and DL
										// 44556677. The old values are saved first so that
										// restoreSettings() can write them back.
										destHighSetting.setCurrentValue(destination64.toString().substring(0,8));
										savedDestLowValue = destLowSetting.getXBeeValue();
										destLowSetting.setCurrentValue(destination64.toString().substring(8));
										if (testType == TYPE_CLUSTER) {
											if(ciSetting != null) {
												savedCiValue = ciSetting.getXBeeValue();
												// CI 0x12 and SE/DE 0xE8 match the cluster and
												// endpoints of the explicit API packet, so AT and
												// API cluster tests address the same cluster.
												ciSetting.setCurrentValue(HexUtils.byteToHexString((byte)0x12));
											}
											if(seSetting != null) {
												savedSeValue = seSetting.getXBeeValue();
												seSetting.setCurrentValue(HexUtils.byteToHexString((byte)0xE8));
											}
											if(deSetting != null) {
												savedDeValue = deSetting.getXBeeValue();
												deSetting.setCurrentValue(HexUtils.byteToHexString((byte)0xE8));
											}
										}

									} else {

										if (dtSetting != null) {
											savedDtValue = dtSetting.getXBeeValue();
											dtSetting.setCurrentValue(destination16.toString());
										}
									}
									monitor.beginTask("Pre-Configuring module...", list.size() + 4);
									XBeeConfigurationUI.writeSettings(localDevice, list, monitor, false);
								}
							});
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

				});
			} else {
				// For a loopback test in API mode, the remote's DH:DL is pointed at the local
				// device so that its echo comes back here. The old values are kept for
				// restoreSettings(). checkSecureSession() runs before the other conditions, so it
				// is called for every API-mode test.
				if (checkSecureSession() && testType == TYPE_LOOPBACK 
						&& localDevice.getXBeeProtocol() != XBeeProtocol.XTEND 
						&& localDevice.getXBeeProtocol() != XBeeProtocol.XTEND_DM
						&& localDevice.getXBeeProtocol() != XBeeProtocol.XC
						&& !destination64.equals(XBee64BitAddress.BroadcastAddress())) {
					XBeeDevice remote = XctungPlugin.getDefault().getXBeeDevicesManager().getRemoteXbeeDevice(localDevice, destination64);
					if (remote != null) {
						try {

							// Cleared first so that a failed read leaves null rather than values
							// from an earlier run.
							remoteDestHigh = null;
							remoteDestLow = null;
							remoteDestHigh = XBeeConfigurationUI.readParameter(remote, "DH");
							remoteDestLow = XBeeConfigurationUI.readParameter(remote, "DL");
							XBeeConfigurationUI.setParameter(remote, "DH", 
									localDevice.get64bitAddress().toString().substring(0, 8));
							XBeeConfigurationUI.setParameter(remote, "DL", 
									localDevice.get64bitAddress().toString().substring(8));

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			// The same process ID is passed to disconnectDevice() in the finally block.
			XBeeAddon.getXBeeConnectionsManager().connectDevice(localDevice, getProcessId());


			while(running) {

				// The interval is measured from before the send, so time spent sending and waiting
				// counts toward it. With interval 1200 and a send that takes 100 ms, the poll
				// below sleeps 500 ms three times, and the next packet leaves about 1600 ms after
				// the first. If sending alone takes longer than the interval, the next packet goes
				// at once.
				long endTime = System.currentTimeMillis() + interval;

				if (localDevice.getMode() == XBeeMode.AT) {
					sendAtPacket();
				} else {

					// Prepare the packet with the default information:
					// - Frame ID.
					// - Payload that should be sent.
					Object responsePacket = null;

					responseReceived = false;
					received = false;
					released = false;

					XBeePacket txPacket;
							
					switch (localDevice.getXBeeProtocol()) {
					case ZIGBEE:
					case DIGI_MESH:
					case DIGI_POINT:
					case ZNET:
					case XLR:
					case XLR_DM:
					case SX:
					case XLR_MODULE: 
					case XTEND_DM:
						boolean encrypted = localDevice.isSecureSessionActive(destination64) ? true : false;
						if (testType == TYPE_CLUSTER) {
							// Source and destination endpoint 0xE8, cluster 0x12, profile 0xC105,
							// broadcast radius 0. Option 16 is added only while a secure session
							// with the destination is active.
							txPacket = new ExplicitAddressingPacket(frameId, destination64, destination16, 
									0xE8, 0xE8, 
									ByteUtils.shortToByteArray((short)0x12),
									ByteUtils.shortToByteArray((short)0xC105), 
									0, encrypted ? 16 : 0, 
									payload);
						} else {
							txPacket = new TransmitPacket(frameId, destination64, destination16, 
									0, encrypted ? 16 : 0, 
									payload);
						}
						responsePacket = txPacket;
						break;
					case XTEND:
						txPacket = new TX16Packet(frameId, destination16, 0, payload);

						responsePacket = txPacket;
						break;
					case XC:
						// No packet is built for this protocol.
						break;
					default:
						// If the destination 16-bit address is broadcast use the 64-bit address.
						if (destination16.equals(XBee16BitAddress.BroadcastAddress())) {
							txPacket = new TX64Packet(frameId, destination64, 0, payload);
						} 
						// Else, use the 16-bit destination address.
						else {
							txPacket = new TX16Packet(frameId, destination16, 0, payload);
						}
						responsePacket = txPacket;
						break;
					}
					// Registered before sending so that a status that comes back quickly is not
					// missed.
					localDevice.addPacketReceiveListener(packetListener);

					try {
						localDevice.sendXBeePacketAsync((XBeePacket)responsePacket);

						// Release the lock after the specified timeout.
						synchronized(lock) {
							try {
								// Woken by the listener, by stopSession() or when timeout elapses.
								// A timeout of 0 makes Object.wait block until one of the others
								// notifies. No wait when the listener already ended the round.
								if (!released)
									lock.wait(timeout);
							} catch (InterruptedException e) {

							}
						}

						// A delivered packet with an echo reads the local RSSI. Delivered without
						// an echo counts as lost, and not delivered counts as a transmit error.
						// The remote RSSI is read whenever delivery succeeded. running is checked
						// between steps because stopSession() can clear it meanwhile.
						if (running) {

							if (received) {
								readLocalRssi();
							} else if (responseReceived){
								notifyPacketLost();
							}

							if (running) {

								if (responseReceived) {
									readRemoteRssi();
								} else {
									notifyTransmitError();
								}
							}
						}

					} catch (Exception e) {
						
						XctungPlugin.debugPrint("Range test > Error sending API packet: " + e.getMessage());
						notifyError("Range test > Error sending API packet: " + e.getMessage());
						// Only an error whose message contains "Sent only 0" ends the session. Any
						// other send error is reported and the test moves on to the next packet.
						if (e.getMessage().contains("Sent only 0"))
							running = false;
					} finally {
						localDevice.removePacketReceiveListener(packetListener);
					}

				}


				packetCount++;

				// packetCount includes failed attempts. A numberOfPackets of 0 or less never
				// matches, so such a test runs until stopped.
				if(!loop && packetCount == numberOfPackets) {
					running = false;
					// Skips the interval wait and the frame ID increment; the loop then exits
					// because running is false.
					continue;
				}

				// Wait until the interval has elapsed.
				while (running & (System.currentTimeMillis() < endTime)) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {}
				}

				// Frame IDs run from 1 to 255 and wrap back to 1, so 0 is never used here.
				frameId++;
				if (frameId > 0xff)
					frameId = 1;
			}
		} catch (Exception e) {
			running = false;
			notifyError(e.getMessage());
		} finally {
			// Clearing finishing ends the busy wait in the progress dialog of stopSession(). This
			// happens before the settings are restored.
			finishing = false;
			restoreSettings();
			
			XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
				
				@Override
				public void run() {
					if (localDevice.getXBeeProtocol() == XBeeProtocol.RAW_802_15_4 
							|| localDevice.getXBeeProtocol() == XBeeProtocol.XTEND 
							|| testType == TYPE_LOOPBACK) {
						ActionRequiredDialog dialog = new ActionRequiredDialog(
								XctungPlugin.getStandardDisplay().getActiveShell(),
								2);
						dialog.open();
					}
				}
			});
			XBeeAddon.getXBeeConnectionsManager().disconnectDevice(localDevice, getProcessId(), false);
			notifyFinished();
		}
	}

	/**
	 * Sends an AT packet and retrieves the RSSI value afterwards.
	 */
	private void sendAtPacket() {

		// AT mode gets no transmit status, so every attempt is reported as sent before the data
		// goes out.
		notifyPacketSent();
		byte data[] = null;
		try {
			data = localDevice.sendRawData(payload, payload.length, timeout);
		} catch (XBeeException e) {
			// Error code 3 is reported as a lost packet, not as an error.
			if (e.getErrorCode() == 3) {
				notifyPacketLost();
				return;
			} else {
				notifyError("Range test > Error sending AT packet: " + e.getMessage());
				
				XctungPlugin.debugPrint("Range test > Error sending AT packet: " + e.getMessage());
				
				if (e.getMessage().contains("Sent only 0"))
					running = false;
				return;
			}
		}
		if (data == null)
			notifyPacketLost();
		else {

			// Local flag; the field of the same name is not touched in AT mode. The echo counts
			// only when it has the same length and the same bytes as the payload.
			boolean received = true;
			if (data.length == payload.length) {
				for (int i = 0; i < payload.length; i++) {
					if (payload[i] != data[i]) {
						received = false;
						break;
					}
				}
			} else {
				received = false;
			}

			if (!received) {
				notifyPacketLost();
			} else {
				notifyPacketReceived();

				if(!running || skipRssiRead)
					return;
				
				// Leaves one guard time of silence before the DB read. The read is skipped if the
				// session was stopped in the meantime.
				try {Thread.sleep(XBee.getGuardTime());} catch (InterruptedException e) {}
				if(!running)
					return;
				
				try {
					String db = XBeeConfigurationUI.readParameter(localDevice, "DB");
					// DB holds the magnitude in hex, so "28" is reported as -40.
					if (db != null && db.length() > 0)
						notifyLocalRssi(-1 * Integer.valueOf(db, 16));
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Restores the settings changed for the range test: the local device's
	 * settings in AT mode, or the remote device's DH:DL values in loopback mode.
	 */
	private void restoreSettings() {
		// Writes back the values saved during the pre-configuration in run(). In AT mode it uses
		// the setting objects captured there.
		if (localDevice.getMode() == XBeeMode.AT) {

			final ArrayList<AbstractXBeeSetting> list = new ArrayList<AbstractXBeeSetting>();

			if (localDevice.getXBeeProtocol() != XBeeProtocol.XTEND && localDevice.getXBeeProtocol() != XBeeProtocol.XC) {
				destHighSetting.setCurrentValue(savedDhValue);
				list.add(destHighSetting);

				destLowSetting.setCurrentValue(savedDestLowValue);
				list.add(destLowSetting);

				if (testType == TYPE_CLUSTER) {
					if(ciSetting != null) {
						ciSetting.setCurrentValue(savedCiValue);
						list.add(ciSetting);
					}
					if(seSetting != null) {
						seSetting.setCurrentValue(savedSeValue);
						list.add(seSetting);
					}
					if(deSetting != null) {
						deSetting.setCurrentValue(savedDeValue);
						list.add(deSetting);
					}
				}

			} else if (dtSetting != null) {
				dtSetting.setCurrentValue(savedDtValue);
				list.add(dtSetting);
			}

			XctungPlugin.getStandardDisplay().syncExec(new Runnable() {

				@Override
				public void run() {
					GenericXBeeProgressDialog dialog = new GenericXBeeProgressDialog(XctungPlugin.getStandardDisplay().getActiveShell(), 
							"Post-Configuring module...", 2);

					try {
						dialog.run(true, false, new IRunnableWithProgress() {

							@Override
							public void run(IProgressMonitor monitor) {
								// Leaves a guard time of silence before writing, as the AT send
								// path does.
								try {Thread.sleep(XBee.getGuardTime());} catch (InterruptedException e) {}

								monitor.beginTask("Post-Configuring module...", list.size() + 4);
								XBeeConfigurationUI.writeSettings(localDevice, list, monitor, false);
							}
						});
					} catch(InvocationTargetException e) {
						e.printStackTrace();
					} catch(InterruptedException e) {
						e.printStackTrace();
					}
				}

			});
			
		} else if (testType == TYPE_LOOPBACK && localDevice.getXBeeProtocol() != XBeeProtocol.XTEND 
				&& localDevice.getXBeeProtocol() != XBeeProtocol.XTEND_DM
				&& localDevice.getXBeeProtocol() != XBeeProtocol.XC
				&& !destination64.equals(XBee64BitAddress.BroadcastAddress())) {

			XBeeDevice remote = XctungPlugin.getDefault().getXBeeDevicesManager().getRemoteXbeeDevice(localDevice, destination64);

			if (remote == null)
				return;

			try {

				// Writes back the DH:DL read at the start; these are null if that read failed.
				XBeeConfigurationUI.setParameter(remote, "DH", remoteDestHigh);
				XBeeConfigurationUI.setParameter(remote, "DL", remoteDestLow);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns if the range test session is being performed.
	 * 
	 * @return true if there's a range test being performed.
	 */
	public boolean isActive() {
		return running;
	}

	/**
	 * Sets the range test to loop mode or not.
	 * 
	 * @param loop The value of the <code>boolean</code> to set.
	 */
	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	/**
	 * Returns the range test's loop mode.
	 * 
	 * @return true if this is a loop range test.
	 */
	public boolean getLoop() {
		return this.loop;
	}

	/**
	 * Sets the interval (in milliseconds) between each range test packet.
	 * 
	 * @param interval The interval of the range test in milliseconds.
	 */
	public void setInterval(int interval) {
		this.interval = interval;
	}

	/**
	 * Returns the interval between each range test packet.
	 * 
	 * @return The interval of the range test in milliseconds.
	 */
	public int getInterval() {
		return this.interval;
	}

	/**
	 * Sets the number of packets to be sent for this test session.
	 * 
	 * @param numberOfPackets The number of packets to be sent.
	 */
	public void setNumberOfPackets(int numberOfPackets) {
		this.numberOfPackets = numberOfPackets;
	}

	/**
	 * Returns the number of packets to be sent for this test session.
	 * 
	 * @return the number of packets to be sent.
	 */
	public int getNumberOfPackets() {
		return this.numberOfPackets;
	}

	/**
	 * Sets the local {@link XBeeDevice} associated with this range test.
	 * 
	 * @param localDevice The local {@link XBeeDevice}.
	 */
	public void setLocalDevice(XBeeDevice localDevice) {
		this.localDevice = localDevice;
	}

	/**
	 * Returns the local {@link XBeeDevice} associated with this range test.
	 * 
	 * @return The local {@link XBeeDevice}.
	 */
	public XBeeDevice getLocalDevice() {
		return this.localDevice;
	}

	/**
	 * Sets the 64-bit address of the destination {@link XBeeDevice}.
	 * 
	 * @param destination64 The 64-bit address of the destination XBee.
	 */
	public void setDestinationAddress(XBee64BitAddress destination64) {
		this.destination64 = destination64;
	}

	/**
	 * Returns the 64-bit address of the destination {@link XBeeDevice}
	 * associated with this test.
	 * 
	 * @return The 64-bit address of the destination XBee.
	 */
	public XBee64BitAddress getDestination64BitAddress() {
		return this.destination64;
	}

	/**
	 * Sets the 16-bit address of the destination {@link XBeeDevice}.
	 * 
	 * @param destination16 The 16-bit address of the destination XBee.
	 */
	public void setDestinationAddress(XBee16BitAddress destination16) {
		this.destination16 = destination16;
	}

	/**
	 * Returns the 16-bit address of the destination {@link XBeeDevice}
	 * associated with this test.
	 * 
	 * @return The 16-bit address of the destination XBee.
	 */
	public XBee16BitAddress getDestination16BitAddress() {
		return this.destination16;
	}

	/**
	 * Sets the payload that will be sent.
	 * 
	 * @param payload The payload that will be sent by the range test.
	 */
	public void setPacketPayload(byte[] payload) {
		this.payload = payload;
	}

	/**
	 * Returns the payload that will be sent.
	 * 
	 * @return The payload that will be sent by the range test.
	 */
	public byte[] getPacketPayload() {
		return this.payload;
	}

	/**
	 * Stops this range test session.
	 */
	public void stopSession() {
		// Wakes run() from its wait first, so it can see running as false without waiting for the
		// timeout. The progress dialog then blocks the UI thread until run() clears finishing. If
		// the session is not running, only the wake-up happens.
		synchronized(lock) {
			lock.notify();
		}
		if (running) {
			finishing = true;
			running = false;

			XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {

				@Override
				public void run() {
					try {
						new GenericXBeeProgressDialog(XBeePluginUI.getStandardDisplay().getActiveShell(), 
								"Finishing range test", 3, false).run(true, true, new IRunnableWithProgress() {

									@Override
									public void run(IProgressMonitor monitor) {

										monitor.beginTask("Finishing the range test session...", IProgressMonitor.UNKNOWN);

										while (finishing) {
											try {
												Thread.sleep(100);
											} catch (InterruptedException e) {
											}
										}

									}
								});
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
			});

		}
	}

	/**
	 * Adds a {@link IRangeTestListener} to range test listeners' list.
	 *
	 * @param listener The {@link IRangeTestListener} to add.
	 *
	 * @see #removeRangeTestListener(IRangeTestListener)
	 */
	public void addRangeTestListener(IRangeTestListener listener) {
		listeners.add(listener);
	}

	/**
	 * Removes a {@link IRangeTestListener} from range test listeners' list.
	 *
	 * @param listener The {@link IRangeTestListener} to remove.
	 *
	 * @see #addRangeTestListener(IRangeTestListener)
	 */
	public void removeRangeTestListener(IRangeTestListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Notifies all range test's listeners that the current session has finished
	 */
	private void notifyFinished() {
		Object[] list = listeners.getListeners();
		for (int i = 0; i < list.length; i++)
			((IRangeTestListener)list[i]).rangeTestFinished();
	}

	/**
	 * Notifies all range test's listeners that there was an error during the session
	 */
	private void notifyError(String message) {
		Object[] list = listeners.getListeners();
		for (int i = 0; i < list.length; i++)
			((IRangeTestListener)list[i]).rangeTestError(message);
	}

	/**
	 * Notifies all range test's listeners that a packet was sent.
	 */
	final void  notifyPacketSent() {
		Object[] list = listeners.getListeners();
		for (int i = 0; i < list.length; i++)
			((IRangeTestListener)list[i]).packetSent();
	}

	/**
	 * Notifies all range test's listeners that a packet was received.
	 */
	final void  notifyPacketReceived() {
		Object[] list = listeners.getListeners();
		for (int i = 0; i < list.length; i++)
			((IRangeTestListener)list[i]).packetReceived();
	}

	/**
	 * Notifies all range test's listeners that the local RSSI value was read.
	 */
	private void notifyLocalRssi(int rssi) {
		Object[] list = listeners.getListeners();
		for (int i = 0; i < list.length; i++)
			((IRangeTestListener)list[i]).localRSSIRead(rssi);
	}

	/**
	 * Notifies all range test's listeners that the remote RSSI value was read.
	 */
	private void notifyRemoteRssi(int rssi) {
		Object[] list = listeners.getListeners();
		for (int i = 0; i < list.length; i++)
			((IRangeTestListener)list[i]).remoteRSSIRead(rssi);
	}

	/**
	 * Notifies all range test's listeners that an error occurred when transmitting data.
	 */
	private void notifyTransmitError() {
		Object[] list = listeners.getListeners();
		for (int i = 0; i < list.length; i++)
			((IRangeTestListener)list[i]).transmitError();
	}

	/**
	 * Notifies all range test's listeners that a packet was lost.
	 */
	private void notifyPacketLost() {
		Object[] list = listeners.getListeners();
		for (int i = 0; i < list.length; i++)
			((IRangeTestListener)list[i]).packetLost();
	}

	private void readLocalRssi() {
		// Read the RSSI value
		try {
			String db = XBeeConfigurationUI.readParameter(localDevice, "DB");
			if (db != null && db.length() > 0) {
				// Same conversion: "28" becomes -40. On any failure the last value read is
				// reported again, or -110 if none has been read yet.
				int value = -1 * Integer.valueOf(db, 16);
				notifyLocalRssi(value);
				localRssi = value;
			}
		} catch (Exception e) {
			notifyLocalRssi(localRssi);
		}
	}

	private void readRemoteRssi() {
		// XTend skips the remote read. The remote is addressed by destination64, which stays
		// broadcast for a session built with a 16-bit address.
		if (localDevice.getXBeeProtocol() == XBeeProtocol.XTEND)
			return;
		// Read the RSSI value
		try {
			String db = localDevice.readRemoteParameter("DB", destination64);
			if (db != null && db.length() > 0) {
				int value = -1 * Integer.valueOf(db, 16);
				notifyRemoteRssi(value);				
				remoteRssi = value;
			}
		} catch (Exception e) {
			notifyRemoteRssi(remoteRssi);
		}
	}
	
	/**
	 * Checks whether or not there is an active secure session with the 
	 * given remote XBee.
	 * 
	 * @see SecureSession
	 */
	private boolean checkSecureSession() {
		
		// Only DigiMesh, 802.15.4 and Zigbee are probed; every other protocol passes. An exception
		// after the AP read is reported, but the method still returns true.
		boolean connected = localDevice.isConnected();
		
		if (localDevice.getXBeeProtocol() != XBeeProtocol.DIGI_MESH 
				&& localDevice.getXBeeProtocol() != XBeeProtocol.RAW_802_15_4
				&& localDevice.getXBeeProtocol() != XBeeProtocol.ZIGBEE) {
			return true;
		}
		
		XBeeDevice remote = XctungPlugin.getDefault().getXBeeDevicesManager().getRemoteXbeeDevice(localDevice, destination64);
		// A typed address the devices list does not hold (a 16-bit one keeps the broadcast 64-bit
		// address) gets a remote of its own.
		if (remote == null)
			remote = XBeeDevice.createRemoteXBeeDevice(localDevice, null, destination16, destination64, null, null, false);
		
		try {
			// A failing AP read on the remote ends the check with false before any data is sent.
			XBeeConfigurationUI.readParameter(remote, "AP");
		} catch (XBeeException e1) {
			notifyError(String.format("Could not check secure session with device '%s': %s",
					destination64.toString(),
					e1.getMessage()));
			return  false;
		}
		
		TransmitPacket txPacket = new TransmitPacket(localDevice.getNextFrameID(), 
				remote.get64bitAddress(),
				remote.get16bitAddress(),
				0,
				localDevice.isSecureSessionActive(remote) ? 16 : 0,
				"E.T. phone home".getBytes());
		
		try {
			// Connects only if needed, and disconnects in finally only in that case, so an
			// existing connection is left as it was found.
			if (!connected)
				localDevice.connect();
			
			XBeePacket answer = localDevice.sendXBeePacket(txPacket);
			
			if (!(answer instanceof TransmitStatusPacket) && !(answer instanceof TXStatusPacket)) {
				notifyError(String.format("Could not check secure session with device '%s': %s",
						destination64.toString(),
						"Answer not received for data transmit test."));
				return false;
			}
			
			XBeeTransmitStatus txStatus = null;
			if (answer instanceof TransmitStatusPacket)
				txStatus = ((TransmitStatusPacket)answer).getDeliveryStatus();
			else 
				txStatus = ((TXStatusPacket)answer).getStatus();
			
			// Only NO_SS_CONNECTION leads to opening a secure session. Any other status, failures
			// included, returns true.
			if (txStatus != XBeeTransmitStatus.NO_SS_CONNECTION)
				return true;
			
			SecureSession session = localDevice.getSecureSession(
					remote);
			if (!session.openSecureSession()) {
				notifyError(String.format("Could not check secure session with device '%s': %s",
						destination64.toString(),
						"Could not open the secure session with the remote device."));
				return false;
			} 
		} catch (InvalidModeException | XBeeException e) {
			notifyError(String.format("Could not check secure session with device '%s': %s",
					destination64.toString(),
					e.getMessage()));
		} finally {
			if (!connected)
				localDevice.disconnect();
		}
		return true;
	}
}
