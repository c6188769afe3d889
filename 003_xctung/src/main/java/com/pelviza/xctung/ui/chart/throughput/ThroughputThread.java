package com.pelviza.xctung.ui.chart.throughput;

import com.pelviza.xbee.ThreadDevice;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.listeners.XBeeRawReceiveListener;
import com.pelviza.xbee.models.HTTPMethodEnum;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbee.models.NetworkProtocol;
import com.pelviza.xbee.models.SecureSession;
import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.models.XBeeTransmitStatus;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.packet.common.ExplicitAddressingPacket;
import com.pelviza.xbee.packet.common.TransmitPacket;
import com.pelviza.xbee.packet.common.TransmitStatusPacket;
import com.pelviza.xbee.packet.raw.TX16Packet;
import com.pelviza.xbee.packet.raw.TX64Packet;
import com.pelviza.xbee.packet.raw.TXStatusPacket;
import com.pelviza.xbee.packet.thread.CoAPTxRequestPacket;
import com.pelviza.xbee.packet.thread.TxIPv6Packet;
import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.ListenerList;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.ui.chart.ThroughputPayloadDialog;
import com.pelviza.xctung.uicomponents.dialogs.ActionRequiredDialog;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.ui.XBeePluginUI;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;
import com.pelviza.xctung.xbee.ui.operations.XBeeConfigurationUI;

import java.lang.reflect.InvocationTargetException;
import java.net.Inet6Address;
import java.util.ArrayList;
import java.util.Random;

import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.osgi.util.NLS;

public final class ThroughputThread extends Thread {
	
	int testType = SERIAL;
	XBeeDevice localDevice;
	private XBeeDevice remoteDevice;
	
	XBee64BitAddress address64 = XBee64BitAddress.BroadcastAddress();
	XBee16BitAddress address16 = XBee16BitAddress.BroadcastAddress();
	Inet6Address ipv6Address;
	
	private int durationLimit;
	private int packetLimit;
	private boolean checkSecure;
	private int payloadLength = 0;
	private volatile boolean running = false;
	
	private int attempts = 0;
	int frameId = 0;
	int pendingCount = 0;
	
	boolean packetReceived = false;
	boolean rawPacketReceived = false;
	boolean proceed = false;
	boolean stopped = false;
	boolean rawMode = true;
	
	private long startTime;
	
	private String preConfigDh;
	private String preConfigDl;
	private String preConfigIp;
	
	AbstractXBeeSetting dtSetting;
	AbstractXBeeSetting dhSetting;
	AbstractXBeeSetting dlSetting;
	AbstractXBeeSetting ciSetting;
	AbstractXBeeSetting seSetting;
	AbstractXBeeSetting deSetting;
	AbstractXBeeSetting ipSetting;
	
	byte[] payload;
	ArrayList receivedPackets;
	
	private ListenerList listeners = new ListenerList(0); 
	
	private int successCount = 0;
	
	private ThroughputPayloadDialog owner; 
	
	Object packetLock = new Object();
	Object rawLock = new Object();
	
	String savedDtValue;
	String savedDhValue;
	String savedDlValue;
	String savedCiValue;
	String savedSeValue;
	String savedDeValue;
	String savedIpValue;
	
	// Constants
	private final static int SERIAL = 0;
	private final static int APISETTINGS = 1;
	private final static int APIUNICAST = 2;

	private XBeePacketReceiveListener packetListener = new ThroughputPacketListener(this);
	private XBeePacketReceiveListener remotePacketListener = new RemotePacketListener(this);
	private XBeeRawReceiveListener rawListener = new RawReceiveListener(this);
	
	/**
	 * Creates a throughput test towards a 64-bit address.
	 * 
	 * @param testType
	 * 				type of the test
	 * @param localDev
	 * 				device connected to computer
	 * @param addr64				
	 * 				64 bit serial address of remote XBee device 
	 * @param maxDur
	 * 				time limit for the test, -1 if unlimited
	 * @param maxPkt
	 * 				packet amount limit for the test, -1 if unlimited
	 * @param secure
	 * 				secure flag of the test
	 * @param owner
	 * 				dialog that owns the test
	 */
	public ThroughputThread(int testType, XBeeDevice localDev, XBee64BitAddress addr64, int maxDur, int maxPkt, boolean secure, ThroughputPayloadDialog owner) {
		this.testType = testType;
		this.localDevice = localDev;
		this.address64 = addr64;
		// The device lookup may yield null. In that case no second connection is made and the
		// secure-session check looks the device up again.
		this.remoteDevice = XctungPlugin.getDefault().getXBeeDevicesManager().getRemoteXbeeDevice(localDev, addr64);
		this.durationLimit = maxDur;
		this.packetLimit = maxPkt;
		this.checkSecure = secure;
		this.owner = owner;
	}
	
	/**
	 * Creates a throughput test towards a 16-bit address.
	 * 
	 * @param testType
	 * 				type of the test
	 * @param localDev
	 * 				device connected to computer
	 * @param addr16				
	 * 				16 bit serial address of remote XBee device 
	 * @param maxDur
	 * 				time limit for the test, -1 if unlimited
	 * @param maxPkt
	 * 				packet amount limit for the test, -1 if unlimited
	 * @param secure
	 * 				secure flag of the test
	 * @param owner
	 * 				dialog that owns the test
	 */
	public ThroughputThread(int testType, XBeeDevice localDev, XBee16BitAddress addr16, int maxDur, int maxPkt, boolean secure, ThroughputPayloadDialog owner) {
		this.testType = testType;
		this.localDevice = localDev;
		// address64 keeps its broadcast default and remoteDevice stays null, so the default
		// protocol branch builds 16-bit packets.
		this.address16 = addr16;
		this.durationLimit = maxDur;
		this.packetLimit = maxPkt;
		this.checkSecure = secure;
		this.owner = owner;
	}
	
	/**
	 * Creates a throughput test towards a known remote device.
	 * 
	 * @param testType
	 * 				type of the test
	 * @param localDev
	 * 				device connected to computer
	 * @param remDev
	 * 				remote XBee device
	 * @param maxDur
	 * 				time limit for the test, -1 if unlimited
	 * @param maxPkt
	 * 				packet amount limit for the test, -1 if unlimited
	 * @param secure
	 * 				secure flag of the test
	 * @param owner
	 * 				dialog that owns the test
	 */
	public ThroughputThread(int testType, XBeeDevice localDev, XBeeDevice remDev, int maxDur, int maxPkt, boolean secure, ThroughputPayloadDialog owner) {
		this.testType = testType;
		this.localDevice = localDev;
		this.remoteDevice = remDev;
		this.address64 = remDev.get64bitAddress();
		// For Thread remotes the cached IPv6 address is used when present; otherwise it is
		// refreshed from the device.
		if (remoteDevice.getXBeeProtocol() == XBeeProtocol.THREAD)
			ipv6Address = remoteDevice.getIPv6Address() == null ? 
				remoteDevice.refreshIPv6Address() : remoteDevice.getIPv6Address();
		this.durationLimit = maxDur;
		this.packetLimit = maxPkt;
		this.checkSecure = secure;
		this.owner = owner;
	}
	
	/**
	 * Constructor for Thread
	 * 
	 * @param testType
	 * 				type of the test
	 * @param localDev
	 * 				device connected to computer
	 * @param ip
	 * 				IPv6 address of remote device 
	 * @param maxDur
	 * 				time limit for the test, -1 if unlimited
	 * @param maxPkt
	 * 				packet amount limit for the test, -1 if unlimited
	 * @param secure
	 * 				secure flag of the test
	 * @param owner
	 * 				dialog that owns the test
	 */
	public ThroughputThread(int testType, XBeeDevice localDev, Inet6Address ip, int maxDur, int maxPkt, boolean secure, ThroughputPayloadDialog owner) {
		this.testType = testType;
		this.localDevice = localDev;
		this.ipv6Address = ip;
		this.durationLimit = maxDur;
		this.packetLimit = maxPkt;
		this.checkSecure = secure;
		this.owner = owner;
	}
	
	private String buildLabel() {
		return NLS.bind("Throughput for {0}", localDevice.getAddressString());
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see Thread#run()
	 */
	public final void run() {
		
		StartDialogRunnable startDialogRunnable;
		
		running = true;
		proceed = true;
		packetReceived = false;
		rawPacketReceived = false;
		stopped = false;
		
		// Initialize counters
		attempts = 0;
		frameId = 1;
		successCount = 0;
		
		// Signal GUI to reset
		startDialogRunnable = new StartDialogRunnable(this);
		// syncExec blocks until the start dialog is handled. The dialog may clear proceed, and in
		// that case the test ends before any device is touched.
		XctungPlugin.getStandardDisplay().syncExec(startDialogRunnable);
		if (!proceed) {
			running = false;
			this.notifyFinished();
			return;
		}
		
		try {
			// Set up everything for testing
			if (!this.prepare()) {
				running = false;
				return;
			}
			
			XBeeAddon.getXBeeConnectionsManager().connectDevice(localDevice, buildLabel());
			if (remoteDevice != null)
				XBeeAddon.getXBeeConnectionsManager().connectDevice(remoteDevice, buildLabel());
						
			for (Object listener: this.listeners.getListeners())
				((ThroughputListener)listener).throughputStarted();
			startTime = System.currentTimeMillis();
			
			while (running) {
				
				if(!running) return;
				
				if (localDevice.getMode() == XBeeMode.AT) {
					// Types other than SERIAL, 3 and 4 use the blocking sendRawData, which returns
					// the reply directly. These three instead send asynchronously and wait on
					// rawLock for the remote device to receive the data.
					if (testType != SERIAL && testType != 3 && testType != 4) {
						long sendTime = 0;
						long receiveTime = 0;
						byte[] pkt = null;
						try {
							sendTime = System.currentTimeMillis();
							pkt = localDevice.sendRawData(payload, payload.length, owner.getTransmitTimeout());
							this.notifyPacketSent();
						} catch (XBeeException e) {
							// Errors with code 3 are not reported. Only a message containing "Sent
							// only 0" stops the test; other send errors are reported and the loop
							// goes on to the next attempt.
							if (e.getErrorCode() != 3) {								
								this.reportError(String.format("Error sending AT packet: %s", e.getMessage()));
								XctungPlugin.debugPrint(String.format("Error sending AT packet: %s", e.getMessage()));
								if (e.getMessage().contains("Sent only 0"))
									running = false;
							}
						}
						receiveTime = System.currentTimeMillis();
						if(pkt != null) {
							RawSampleThread packetSampleThread = new RawSampleThread(this, pkt, sendTime, receiveTime);
							packetSampleThread.start();
						}
					}
					else {
						// A fresh list is created per attempt, so the sample thread gets only
						// packets gathered during this wait.
						receivedPackets = new ArrayList();
						try {
							// The listener type follows the remote device's own mode. The same
							// test is repeated in the finally block so the matching listener is
							// removed.
							if (remoteDevice.getMode() == XBeeMode.AT)
								remoteDevice.addRawReceiveListener(rawListener);
							else
								remoteDevice.addPacketReceiveListener(remotePacketListener);
							long sendTime = System.currentTimeMillis();
							localDevice.sendRawDataAsync(payload);
							synchronized (rawLock) {
								try {
									rawLock.wait(owner.getTransmitTimeout());
								} catch (InterruptedException e) { }
							}
							long receiveTime = System.currentTimeMillis();
							this.notifyPacketSent();
							if (!running) continue;
							
							ApiSampleThread packetSampleThread = new ApiSampleThread(this, receivedPackets, sendTime, receiveTime);
							packetSampleThread.start();
							
							
						} catch (Exception e) {
							this.reportError(String.format("Error sending API packet: %s", e.getMessage()));
							XctungPlugin.debugPrint(String.format("Error sending API packet: %s", e.getMessage()));
							if (e.getMessage().contains("Sent only 0"))
								running = false;
						} finally {
							if (remoteDevice.getMode() == XBeeMode.AT)
								remoteDevice.removeRawReceiveListener(rawListener);
							else
								remoteDevice.removePacketReceiveListener(remotePacketListener);
						}
					}
				} else
				{
					// Build packet to send, depending on protocol
					XBeePacket packetToSend = null;
					
					// Update frame ID and packet list for serial communication 
					int localFrame = frameId;
					
					// Both flags are cleared each iteration so that reportSample judges only the
					// reply to this frame.
					packetReceived = false;
					rawPacketReceived = false;
					
					pendingCount = 0;
	
					boolean secure;
					
					switch (localDevice.getXBeeProtocol()) {

					case XTEND:
						packetToSend = new TX16Packet(localFrame, 
								address16, 
								0, 
								payload);
						break;
					case DIGI_MESH:
					case DIGI_POINT:
					case XTEND_DM:
					case ZNET:
					case ZIGBEE:
					case XLR:
					case XLR_DM:
					case SX:
					case XLR_MODULE:
						// Transmit option 0x10 is set only while a secure session with the
						// destination is active.
						secure = localDevice.isSecureSessionActive(address64);
						if (testType == APISETTINGS)
							packetToSend = new ExplicitAddressingPacket(localFrame, 
									address64, 
									address16, 
									0xe8, // Source endpoint 
									0xe8, // Destination endpoint  
									ByteUtils.shortToByteArray((short) 0x12), // Cluster ID
									ByteUtils.shortToByteArray((short)0xc105), 
									0, 
									secure ? 0x10 : 0, 
									payload);
						else 
							packetToSend = new TransmitPacket(localFrame, 
									address64, 
									address16, 
									0, 
									secure ? 0x10 : 0, 
									payload);
						break;
					case XC:
						break;

					case THREAD:
						if (testType == 3 || testType == 5) {
							packetToSend = new TxIPv6Packet(localFrame, 
									ipv6Address, 
									0, 
									0, 
									NetworkProtocol.UDP, 
									payload);
						} else if (testType == 4 || testType == 6) {
							packetToSend = new CoAPTxRequestPacket(localFrame, 
									ipv6Address, 
									0, 
									HTTPMethodEnum.PUT, 
									"XB/TX", 
									payload);
						}
						break;

					default:
						// A broadcast 16-bit address means the destination is known only by its
						// 64-bit address, so TX64Packet is used.
						if (address16.equals(XBee16BitAddress.BroadcastAddress())) {
							packetToSend = new TX64Packet(localFrame, 
									address64, 
									0, 
									payload);	
						} else {
							packetToSend = new TX16Packet(localFrame, 
									address16, 
									0, 
									payload);
						}
					}
					
					// Now send packet
					localDevice.addPacketReceiveListener(packetListener);
					
					try {
						
						// Record how long it takes until we send the packet
						long sendTime = System.currentTimeMillis();
						
						// Now send!!!!
						localDevice.sendXBeePacketAsync(packetToSend);
						
						// Wait for response, some response or remote listener timed out
						synchronized (packetLock) {
							try {
								packetLock.wait(owner.getTransmitTimeout());
							} catch (InterruptedException e) { }
						}
						
						long receiveTime = System.currentTimeMillis();
						// A stop during the wait skips the sample. Because running is now false,
						// continue leaves the loop.
						if (!running) continue;
						
						this.reportSample(sendTime, receiveTime);
						
						
					} catch (Exception e) {
						this.reportError(String.format("Error sending API packet: %s", e.getMessage()));
						XctungPlugin.debugPrint(String.format("Error sending API packet: %s", e.getMessage()));
						if (e.getMessage().contains("Sent only 0"))
							running = false;
					} finally {
						localDevice.removePacketReceiveListener(packetListener);
					}
				}
				
				// Make sure user hasn't requested stop while we were waiting for the packet to return
				long now = System.currentTimeMillis();
				if (!running) return;
				
				// Update the counter for this attempt
				attempts++;
				
				// Check the packet amount limitation. If packet limit is not disabled
				// (indicated by a packetLimit of -1), check if we've reached the limit. If so, return
				// Same for the time limit.
				if ((packetLimit != -1 && attempts == packetLimit) ||
					(durationLimit != -1 && now >= (startTime + durationLimit*1000))) {
					running = false;
					continue;
				}
				
				// Increment frame ID for next packet, set to 1 if >255
				frameId++;
				if (frameId > 255) {
					frameId = 1;
				} 
			}			
		} catch (Exception e) {
			running = false;
			this.reportError(e.getMessage());
		} finally {
			// Cleanup order is: restore device settings, update the GUI synchronously, release
			// connections, and notify listeners last.
			stopped = false;
			
			// Make miscellaneous device settings restoration
			this.restoreSettings();
			
			// Signal GUI that the test stopped
			StopNotifyRunnable stopNotifyRunnable = new StopNotifyRunnable(this);
			XctungPlugin.getStandardDisplay().syncExec(stopNotifyRunnable);
			
			XBeeAddon.getXBeeConnectionsManager().disconnectDevice(localDevice, buildLabel(), false);
			if (remoteDevice != null)
				XBeeAddon.getXBeeConnectionsManager().disconnectDevice(remoteDevice, buildLabel(), false);
			this.notifyFinished();

		}
	}
	
	/**
	 * Parses responses and update records
	 * 
	 * @param start
	 * 				Time the packet was sent
	 * @param end
	 * 				Time the response was received or the wait timed out
	 */
	private void reportSample(long start, long end) {
		
		boolean valid = false;
		
		// In AT mode rawMode decides validity. In API mode, a local reply counts only for SERIAL
		// and types 3 and 4; any other type needs rawPacketReceived.
		if (localDevice.getMode() == XBeeMode.AT)
			valid = rawMode;
		else 
			valid = (packetReceived && (testType == SERIAL || testType == 3 || testType == 4)) || rawPacketReceived;
		float instantSpeed = 0f;
		// If this was a successful attempt
		if (valid) {
			successCount++;
			// The result is in kbit/s, because bytes per millisecond times 8 is bits per
			// millisecond. For example, 100 bytes answered in 50 ms gives 100 / 50 * 8 = 16
			// kbit/s.
			instantSpeed = (float)payload.length / ((float)(end-start)) * 8.0f;
		}
		// The average counts only successful attempts and is measured from the start of the test.
		// For example, 10 successes of 100 bytes over 2000 ms give 4 kbit/s.
		float averageSpeed = (float)(payload.length * successCount) / ((float)(end-startTime)) * 8.0f;
		
		ThroughputRecord record = new ThroughputRecord(instantSpeed, averageSpeed);
		this.reportRecord(record);
	}
	
	
	/**
	 * Prepare the TP payload and calculate it size based on the selected test 
	 * type (serial vs. API), the protocol and the encryption/authentication
	 * status.
	 * 
	 * @return false if the test cannot be started
	 */
	private boolean prepare() {
		// In AT mode the destination settings are read on the UI thread, so restoreSettings can
		// put the same values back. Thread devices use IP where other protocols use DH.
		if (localDevice.getMode() == XBeeMode.AT) {
			ArrayList settings = new ArrayList();
			XBeeFirmware firmware;
			if ((firmware = XctungPlugin.getDefault().getXBeeFirmwaresManager().getXBeeFirmware(localDevice)) == null)
				return false;
			if (localDevice.getXBeeProtocol() == XBeeProtocol.XTEND || localDevice.getXBeeProtocol() == XBeeProtocol.XC) {
				// We only have DT setting
				dtSetting = firmware.getAtSetting("DT");
				if (dtSetting != null)
					settings.add(dtSetting);
			} else { 
				// Non-XTend. Get all settings needed (DH and DL)
				if (localDevice.getXBeeProtocol() == XBeeProtocol.THREAD) {
					ipSetting = firmware.getAtSetting("IP");
					settings.add(ipSetting);
				} else {
					dhSetting = firmware.getAtSetting("DH");
					settings.add(dhSetting);
				}
				dlSetting = firmware.getAtSetting("DL");
				settings.add(dlSetting);
				
				// CI, SE and DE are read only for an API settings test and only when the firmware
				// defines them.
				if (testType == APISETTINGS) {
					// API, also need to load CI, DE and SE parameters 
					ciSetting = firmware.getAtSetting("CI");
					if (ciSetting!= null)
						settings.add(ciSetting);
					seSetting = firmware.getAtSetting("SE");
					if (seSetting != null)
						settings.add(seSetting);
					deSetting = firmware.getAtSetting("DE");
					if (deSetting != null)
						settings.add(deSetting);
				}
			}
			XctungPlugin.getStandardDisplay().syncExec(new ReadSettingsRunnable(this, settings));
		} else {
			if (!checkSecureSession())
				return false;
			
			if (testType == APIUNICAST) {
				if (localDevice.getXBeeProtocol() != XBeeProtocol.XTEND && 
					localDevice.getXBeeProtocol() != XBeeProtocol.XTEND_DM &&
					localDevice.getXBeeProtocol() != XBeeProtocol.XC &&
					!address64.equals(XBee64BitAddress.BroadcastAddress())) {
					// We are going to unicast to a device we need to store settings
					XBeeDevice remote = XBeeDevice.createRemoteXBeeDevice(
							localDevice, null, null, address64, null, null, false);
					// The test needs the remote module in AT mode. DEFAULT is treated as no module
					// found at that address.
					switch (remote.getMode()) {
					case API:
					case API_ESCAPE:
						this.reportError("The remote XBee module must be in AT (transparent) mode.");
						return false;
					case DEFAULT:
						this.reportError("Could not find any remote XBee module with the provided address.");
						return false;
					}
					// Read current settings value and set new ones
					try {
						// Both fields are cleared before reading. If a read fails, one stays null,
						// and restoreSettings then skips restoring rather than writing a stale
						// value.
						preConfigDh = preConfigDl = null;
						preConfigDh = XBeeConfigurationUI.readParameter(remote, "DH");
						preConfigDl = XBeeConfigurationUI.readParameter(remote, "DL");
						// The local 64-bit address string is split in two: the first eight
						// characters go to DH and the rest to DL. This points the remote module
						// back at this device.
						XBeeConfigurationUI.setParameter(remote, "DH", 
								localDevice.get64bitAddress().toString().substring(0,8));
						XBeeConfigurationUI.setParameter(remote, "DL", 
								localDevice.get64bitAddress().toString().substring(8));
					} catch (Exception e) {
						e.printStackTrace();
						this.reportError(String.format("Error pre-configuring the XBee module: %s", e.getMessage()));
						return false;
					}
				}
			}
			else if(testType == APIUNICAST + 3 || testType == APIUNICAST + 4) {
				ThreadDevice remote = (ThreadDevice) XBeeDevice.createRemoteXBeeDevice(localDevice, ipv6Address, false);
				switch (remote.getMode()) {
				case API:
				case API_ESCAPE:
					this.reportError("The remote XBee module must be in AT (transparent) mode.");
					return false;
				case DEFAULT:
					this.reportError("Could not find any remote XBee module with the provided address.");
					return false;
				}
				// Read current settings value and set new ones
				try {
					// DL and IP are cleared first for the same reason as DH and DL above.
					// restoreSettings writes back each one that was read successfully.
					preConfigDl = preConfigIp = null;
					preConfigDl = XBeeConfigurationUI.readParameter(remote, "DL");
					preConfigIp = XBeeConfigurationUI.readParameter(remote, "IP");
					// DL receives the local IPv6 address as hex, and IP receives the protocol ID:
					// UDP for type 5, CoAP for type 6.
					XBeeConfigurationUI.setParameter(remote, "DL", 
							HexUtils.byteArrayToHexString(localDevice.refreshIPv6Address().getAddress()));
						XBeeConfigurationUI.setParameter(remote, "IP", 
								(testType == 5 ? String.valueOf(NetworkProtocol.UDP.getID()) : String.valueOf(NetworkProtocol.COAP.getID())));

				} catch (Exception e) {
					e.printStackTrace();
					this.reportError(String.format("Error pre-configuring the XBee module: %s", e.getMessage()));
					return false;
				}
			}
		}
		// A payload supplied by the owner dialog takes priority over any generated one.
		if (owner.getPayload() == null) {
			int payloadSize;
			// For 802.15.4, and for Zigbee in an API settings test, the fixed table is used.
			// Otherwise the device's NP value is tried first, and the table is the fallback if
			// reading NP fails.
			if (owner.isUseMaxPayload()) {
				if (localDevice.getXBeeProtocol() == XBeeProtocol.RAW_802_15_4 || 
					(localDevice.getXBeeProtocol() == XBeeProtocol.ZIGBEE && testType == APISETTINGS)) 
					payloadSize = calculatePayloadSize(localDevice, null, testType == APISETTINGS);
				else {
					String np = null;
					// Try to read NP
					try {
						np = XBeeConfigurationUI.readParameter(localDevice, "NP");
					} catch (Exception e) {
						np = null;
					}
					if (np != null)
						payloadSize = adjustPayloadSize(
								ByteUtils.byteArrayToInt(HexUtils.hexStringToByteArray(np)), 
								localDevice, 
								remoteDevice, 
								testType == APISETTINGS);
					else
						payloadSize = calculatePayloadSize(localDevice, null, testType == APISETTINGS);
				}
			} else
				payloadSize = owner.getPayloadSize();
			payload = new byte[payloadSize];
			Random random = new Random();
			// Fill the payload with random printable characters: 0x20-0x7E
			for (int i = 0; i < payloadSize; i++) {
				// nextInt(95) yields 0..94, so every byte falls in 0x20..0x7E inclusive.
				int char_index = 0x20 + random.nextInt(0x7E - 0x20 + 1);
				payload[i] = (byte)char_index;
			}
		} else
			payload = owner.getPayload();
		// Cached here so getPayloadLength() reports the size actually sent.
		this.payloadLength = payload.length;
		return true;
	}
	
	/**
	 * Restore device settings that were previously configured/obtained for testing
	 */
	private void restoreSettings() {
		RestoreAtSettingsRunnable restoreAtRunnable;
		if (localDevice.getMode() == XBeeMode.AT) {
			ArrayList settings = new ArrayList();
			if (localDevice.getXBeeProtocol() == XBeeProtocol.XTEND ||
					localDevice.getXBeeProtocol() == XBeeProtocol.XC) {
				// If DT or DH was never loaded there is nothing to restore, and the method returns
				// before writing anything.
				if (dtSetting == null) return;
				dtSetting.setCurrentValue(savedDtValue);
				settings.add(dtSetting);
			} else {
				if (localDevice.getXBeeProtocol() == XBeeProtocol.THREAD) {
					if (ipSetting == null) return;
					ipSetting.setCurrentValue(savedIpValue);
					settings.add(ipSetting);
				} else {				
					if (dhSetting == null) return;
					dhSetting.setCurrentValue(savedDhValue);
					settings.add(dhSetting);
				}
				dlSetting.setCurrentValue(savedDlValue);
				settings.add(dlSetting);
				if (testType == APISETTINGS) {
					if (ciSetting != null) {
						ciSetting.setCurrentValue(savedCiValue);
						settings.add(ciSetting);
					}
					if (seSetting != null) {
						seSetting.setCurrentValue(savedSeValue);
						settings.add(seSetting);
					}
					if (deSetting != null) {
						deSetting.setCurrentValue(savedDeValue);
						settings.add(deSetting);
					}
				}
			}
			restoreAtRunnable = new RestoreAtSettingsRunnable(this, settings);
			XctungPlugin.getStandardDisplay().syncExec(restoreAtRunnable);
		} else {
			if (testType == APIUNICAST) {
				if (localDevice.getXBeeProtocol() != XBeeProtocol.XTEND && 
					localDevice.getXBeeProtocol() != XBeeProtocol.XTEND_DM &&
					localDevice.getXBeeProtocol() != XBeeProtocol.XC &&
					!address64.equals(XBee64BitAddress.BroadcastAddress())) {
					// We are going to unicast to a device we need to revert settings
					XBeeDevice remote = XctungPlugin.getDefault().getXBeeDevicesManager().getRemoteXbeeDevice(localDevice, address64);
					if (remote == null)
						remote = XBeeDevice.createRemoteXBeeDevice(
								localDevice, null, null, address64, null, null, false);
					try {
						// DH and DL are written back only when both were read in prepare().
						if (preConfigDh == null || preConfigDl == null) return;
						XBeeConfigurationUI.setParameter(remote, "DH", preConfigDh);
						XBeeConfigurationUI.setParameter(remote, "DL", preConfigDl);
					} catch (Exception e) {
						e.printStackTrace();
						this.reportError(String.format("Error post-configuring the XBee module: %s", e.getMessage()));
						return;
					}
				}
			} else if(testType == APIUNICAST + 3 || testType == APIUNICAST + 4) {
				XBeeDevice remote = XBeeDevice.createRemoteXBeeDevice(localDevice, ipv6Address, false);
				try {
					// DL is restored on its own, even when the IP read failed.
					if (preConfigDl != null)
						XBeeConfigurationUI.setParameter(remote, "DL", preConfigDl);
					if (preConfigIp == null) return;
					XBeeConfigurationUI.setParameter(remote, "IP", preConfigIp);
				} catch (Exception e) {
					e.printStackTrace();
					this.reportError(String.format("Error post-configuring the XBee module: %s", e.getMessage()));
					return;
				}
			}
		}
	}
	
	public final boolean isRunning() {
		return running;
	}
	

	public final void requestStop() {
		
		// Waking packetLock ends the sender's wait early instead of letting it run to the full
		// timeout.
		synchronized (packetLock) {
			packetLock.notify();
		}
		
		// The stopped state and the GUI update happen only on the first request while running.
		if (running) {
			running = false;
			stopped = true;
			ShowStoppedRunnable showStoppedRunnable = new ShowStoppedRunnable(this);
			XBeePluginUI.getStandardDisplay().syncExec(showStoppedRunnable);
		}
	}
	
	public final void addListener(ThroughputListener l) {
		listeners.add(l);
	}
	
	public final void removeListener(ThroughputListener l) {
		listeners.remove(l);
	}
	
	// Notify all listeners that the throughput thread has finished 
	private void notifyFinished() {
		for (Object listener: this.listeners.getListeners())
			((ThroughputListener)listener).throughputFinished();
	}
	
	// Notify all listeners that the throughput thread has experienced an error.
	private void reportError(String msg) {
		for (Object listener: this.listeners.getListeners())
			((ThroughputListener)listener).throughputError(msg);
	}
	
	final void notifyPacketSent() {
		for (Object listener: this.listeners.getListeners())
			((ThroughputListener)listener).packetSent();
	}
	
	
	// Notify all listeners that a new data point has been obtained.
	private void reportRecord(ThroughputRecord record) {
		for (Object listener: this.listeners.getListeners())
			((ThroughputListener)listener).newRecordGenerated(record);
	}
	
	public final int getPayloadLength() {
		return payloadLength;
	}
	
	/**
	 * Returns the maximum communication payload length for the given device's protocol.
	 * Does not take a secure session into account.
	 *  
	 * @param localDevice
	 * 				device connected to computer
	 * @param isApi
	 * 				API settings test flag
	 * @return the maximum payload length
	 */
	public static int calculatePayloadSize(XBeeDevice localDevice, boolean isApi) {
		return calculatePayloadSize(localDevice, null, isApi);
	}

	/**
	 * Returns the maximum communication payload length for the given device's protocol.
	 * Takes security (encryption/authentication) into account.
	 * 
	 * @param localDevice
	 * 				device connected to computer
	 * @param remoteDevice
	 * 				remote device, may be null
	 * @param isApi
	 * 				API settings test flag
	 * @return the maximum payload length
	 */
	public static int calculatePayloadSize(XBeeDevice localDevice, XBeeDevice remoteDevice, boolean isApi) {
		// With no device the Zigbee API default of 84 is returned. DigiPoint, XTend, XLR and
		// Thread return fixed sizes without any security adjustment.
		if (localDevice == null) return 84;
		switch (localDevice.getXBeeProtocol()) {
		case RAW_802_15_4: 
			// 802.15.4 has a payload limit of ~100 bytes
			return adjustPayloadSize(100, localDevice, remoteDevice, isApi);
		case ZIGBEE: 
			if (isApi) return adjustPayloadSize(84, localDevice, remoteDevice, isApi);
			return adjustPayloadSize(255, localDevice, remoteDevice, isApi);
		case DIGI_MESH: 
		case SX:
			if (HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24_AXX_XX || 
				HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24_AXX_XX || 
				HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24C_S2C_SMT || 
				HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24C ||
				HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24C_TH_DIP ||
				HardwareVersionEnum.get(localDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24C_TH_DIP ||
				XBeeAddon.isXBee3Device(localDevice.getHardwareVersion().getValue()))
				return adjustPayloadSize(73, localDevice, remoteDevice, isApi);
			return adjustPayloadSize(256, localDevice, remoteDevice, isApi);
		case DIGI_POINT:
		case XTEND:			
		case XTEND_DM: 
			return 256;
		case XLR: 
		case XLR_MODULE: 
			return 1600;
		case THREAD:
			return 1200;
			
		default:
			return 84;
		}
	}
	
	/**
	 * Returns the payload length adjusted by considering the possible security configuration
	 * of the given local device starting from the given payload length.
	 * 
	 * @param payloadLength
	 * 				initial payload length
	 * @param localDevice
	 * 				device connected to computer
	 * @param remoteDevice
	 * 				remote device, may be null
	 * @param isApi
	 * 				API settings test flag
	 * @return the adjusted payload length
	 */
	private static int adjustPayloadSize(int payloadLength, XBeeDevice localDevice, XBeeDevice remoteDevice, boolean isApi) {
		// Deductions are cumulative. For example, DigiMesh on an XBee3 starts at 73. An active
		// secure session takes 4 off, and encryption takes 8, so the result is 61.
		int adjustedLength = payloadLength;
		
		// Adjust payload length according to secure session
		if (remoteDevice != null && localDevice.isSecureSessionActive(remoteDevice))
			adjustedLength -= 4;
		
		// Adjust payload length according to encryption
		if (localDevice.isEncryptionEnabled()) {
			switch (localDevice.getXBeeProtocol()) {
			case RAW_802_15_4: 
				adjustedLength -= 13;
				break;
			case ZIGBEE:
				// Zigbee loses the 18 bytes for encryption only in an API settings test. With a
				// secure session as well, 84 becomes 84 - 4 - 18 = 62.
				if (isApi) adjustedLength -= 18;
				break;
			case DIGI_MESH: 
			case SX:
				adjustedLength -= 8;
				break;
			case DIGI_POINT:
			case XTEND:
			case XTEND_DM:			
			case XLR: 
			case XLR_MODULE: 
			default:
				// Do nothing
				break;
			}
		}
		return adjustedLength;
	}
	
	/**
	 * Checks the secure session status with the remote device configured in the test and opens it if 
	 * possible.
	 * 
	 * @return False if the test cannot be initiated, true otherwise.
	 */
	private boolean checkSecureSession()  {
		boolean isOpen = false;
		
		isOpen = this.localDevice.isConnected();
		
		// Only DigiMesh, 802.15.4 and Zigbee are checked; every other protocol passes straight
		// through.
		if (!(localDevice.getXBeeProtocol() == XBeeProtocol.DIGI_MESH || 
			  localDevice.getXBeeProtocol() == XBeeProtocol.RAW_802_15_4 || 
			  localDevice.getXBeeProtocol() == XBeeProtocol.ZIGBEE))
			return true;

		// Fall back to the known remote device for the configured address
		XBeeDevice remote = remoteDevice;
		if (remote == null)
			remote = XctungPlugin.getDefault().getXBeeDevicesManager().getRemoteXbeeDevice(localDevice, address64);
		// An address the devices list does not hold gets a remote of its own.
		if (remote == null)
			remote = XBeeDevice.createRemoteXBeeDevice(localDevice, null, address16, address64, null, null, false);
		
		try {
			// Reading AP first confirms the remote device answers. Failure aborts the test.
			XBeeConfigurationUI.readParameter(remote, "AP");
		} catch (XBeeException e) {
			this.reportError(String.format("Could not check secure session with device '%s': %s", 
					address64.toString(), e.getMessage()));
			return false;
		}
		
		TransmitPacket packet = new TransmitPacket(
				localDevice.getNextFrameID(), 
				remote.get64bitAddress(), 
				remote.get16bitAddress(), 
				0x0, 
				localDevice.isSecureSessionActive(remote) ? 0x10 : 0, 
				("E.T. phone home").getBytes());
		
		try {
			// A connection opened here is closed in the finally block, so the local device ends in
			// the same connection state it started in.
			if (!isOpen) localDevice.connect();
			
			XBeePacket response = localDevice.sendXBeePacket(packet);
			if (!(response instanceof TransmitStatusPacket) &&
				!(response instanceof TXStatusPacket)) {
				this.reportError(String.format("Could not check secure session with device '%s': %s", 
						address64.toString(), "Answer not received for data transmit test."));
				return false;
			}
			XBeeTransmitStatus status = null;
			if (response instanceof TransmitStatusPacket) 
				status = ((TransmitStatusPacket)response).getDeliveryStatus();
			else if (response instanceof TXStatusPacket) 
				status = ((TXStatusPacket)response).getStatus();
			// Any delivery status other than NO_SS_CONNECTION lets the test start. Only that
			// status triggers opening a secure session.
			if (status != XBeeTransmitStatus.NO_SS_CONNECTION) return true;

			// We need to open a secure session.
			SecureSession ss = localDevice.getSecureSession(remote);
			if (ss.openSecureSession()) return true;
			
			this.reportError(String.format("Could not check secure session with device '%s': %s", 
					address64.toString(),
					"Could not open the secure session with the remote device."));
			
		} catch (InvalidModeException | XBeeException e) {
			// Send-time errors still let the test start, and the error is reported unless it has
			// code 3.
			if (!(e instanceof XBeeException) || ((XBeeException)e).getErrorCode() != 3) {
				this.reportError(String.format("Could not check secure session with device '%s': %s", 
						address64.toString(), e.getMessage()));
			}
			return true;
		} finally {
			if (!isOpen) localDevice.disconnect();
		}
		return false;
	}

	static void setPacketReceived(ThroughputThread thread, boolean received) {
		thread.packetReceived = true;
	}

	static void setRawPacketReceived(ThroughputThread thread, boolean received) {
		thread.rawPacketReceived = true;
	}

	// Asks the user to act on the remote module before a test that reconfigures it
	static void showStartActionDialog(ThroughputThread thread) {
		// Only test types APIUNICAST, 5 and 6 reconfigure the remote module. Dialog variant 0 is
		// used when the remote will actually be reconfigured; otherwise variant 1 is used.
		if (thread.testType == APIUNICAST || thread.testType == 5 || thread.testType == 6) {
			ActionRequiredDialog dialog;
			if (thread.localDevice.getMode() != XBeeMode.AT &&
				thread.localDevice.getXBeeProtocol() != XBeeProtocol.XTEND &&
				thread.localDevice.getXBeeProtocol() != XBeeProtocol.XTEND_DM &&
				thread.localDevice.getXBeeProtocol() != XBeeProtocol.XC &&
				(!thread.address64.equals(XBee64BitAddress.BroadcastAddress()) || thread.ipv6Address != null))
				dialog = new ActionRequiredDialog(XctungPlugin.getStandardDisplay().getActiveShell(), 0);
			else
				dialog = new ActionRequiredDialog(XctungPlugin.getStandardDisplay().getActiveShell(), 1);
			// A return of 1 clears proceed, and run() then stops before prepare().
			if (dialog.open() == 1)
				thread.proceed = false;
		}
	}

	// Asks the user to act on the remote module after a test that reconfigured it
	static void showEndActionDialog(ThroughputThread thread) {
		if (thread.testType == APIUNICAST || thread.testType == 5 || thread.testType == 6) {
			ActionRequiredDialog dialog = new ActionRequiredDialog(XctungPlugin.getStandardDisplay().getActiveShell(), 2);
			dialog.open();
		}
	}

	/**
	 * Gives package classes access to the private reportSample.
	 */
	static void publishSample(ThroughputThread thread, long start, long end) {
		thread.reportSample(start, end);
	}

	static IRunnableWithProgress createReadOperation(ThroughputThread thread, ArrayList settings) {
		return new ReadSettingsOperation(thread, settings);
	}

	/**
	 * Exceptions from the operation are only printed, so callers get no failure signal.
	 */
	static void runOperation(ThroughputThread thread, IRunnableWithProgress operation, GenericXBeeProgressDialog dialog) {
		try {
			dialog.run(true, false, operation);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	static IRunnableWithProgress createWriteOperation(ThroughputThread thread, ArrayList settings) {
		return new WriteSettingsOperation(thread, settings);
	}

}
