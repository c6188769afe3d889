package com.pelviza.xbee;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.listeners.XBeePacketSendListener;
import com.pelviza.xbee.listeners.XBeeRawReceiveListener;
import com.pelviza.xbee.listeners.XBeeRawSendListener;
import com.pelviza.xbee.models.ATCommand;
import com.pelviza.xbee.models.ATCommandResponse;
import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xbee.models.HardwareVersion;
import com.pelviza.xbee.models.NetworkBeacon;
import com.pelviza.xbee.models.SecureSession;
import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.models.XBeeDeviceType;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.models.XBeeRegion;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xbee.utils.HexUtils;

/**
 * <p>An XBee device. A local device talks to its module through a serial
 * port (its {@link XBeeInterface}), in API mode (frames, escaped or not) or in
 * transparent mode (AT command mode with guard times). A remote device talks
 * through the local device it was found with, which is then its interface.</p>
 *
 * <p>While a local device is connected and something waits for data (an
 * answer or a listener), a reader thread takes the incoming data: API frames
 * are handed to the packet listeners and to the requests waiting for an
 * answer; in transparent mode the data goes to the raw data listeners and to
 * the AT command mode answers. When nothing waits, the reader stops and the
 * port is left to the code that reads it itself (recovery, bootloader).</p>
 *
 * <p>Frames: {@code 0x7E}, length (2), frame data, checksum ({@code 0xFF}
 * less the sum of the frame data); in API escaped mode {@code 7E 7D 11 13}
 * are sent as {@code 7D} and the byte XOR {@code 0x20}.</p>
 * <ul>
 * <li>AT command {@code 08} (queued {@code 09}): frame ID, command (2),
 * value &rarr; {@code 88}: frame ID, command, status, value.</li>
 * <li>Remote AT command {@code 17}: frame ID, 64-bit address, 16-bit address
 * ({@code FFFE} if unknown), options ({@code 02} apply), command, value
 * &rarr; {@code 97}: frame ID, 64-bit and 16-bit source, command, status,
 * value (status {@code 04} no answer, {@code 0B} secure session needed,
 * {@code 0C} encryption error).</li>
 * <li>{@code ND} and {@code FN} answers (one per device, same frame ID):
 * 16-bit address, 64-bit address, (802.15.4: signal strength), node
 * identifier, 0, parent 16-bit address, role (0 coordinator, 1 router, 2 end
 * device), status, profile (2), manufacturer (2), and for {@code FN} the
 * signal strength (magnitude of the dBm).</li>
 * <li>Any other frame with a frame ID is answered by the first received
 * frame of a response type (bit 7 set) with the same frame ID.</li>
 * <li>AT command mode: guard time, {@code +++} &rarr; {@code OK\r};
 * {@code ATxx\r} &rarr; value text; {@code ATxx value\r} &rarr;
 * {@code OK\r}; {@code ERROR\r}; {@code ATCN\r} leaves it.</li>
 * </ul>
 */
public class XBeeDevice implements XBeeInterface {

	// Constants.
	/** Whether the role of the device is read when its parameters are read. */
	public static boolean SHOULD_DETERMINE_ROLE = true;

	/** Default timeout of local requests in milliseconds. */
	protected static final int DEFAULT_TIMEOUT = 4000;
	/** Default timeout of remote requests in milliseconds. */
	protected static final int DEFAULT_REMOTE_TIMEOUT = 10000;

	static final int FRAME_AT_COMMAND = 0x08;
	static final int FRAME_AT_COMMAND_QUEUE = 0x09;
	static final int FRAME_EXPLICIT_ADDRESSING = 0x11;
	static final int FRAME_REMOTE_AT_COMMAND = 0x17;
	static final int FRAME_AT_COMMAND_RESPONSE = 0x88;
	static final int FRAME_EXPLICIT_RX = 0x91;
	static final int FRAME_REMOTE_AT_COMMAND_RESPONSE = 0x97;

	private static final int REMOTE_OPTION_APPLY_CHANGES = 0x02;
	private static final int[] TYPES_WITHOUT_FRAME_ID = {0x80, 0x81, 0x82, 0x83, 0x8A, 0x90, 0x91, 0x92, 0x94, 0x95, 0xA0, 0xA1,
			0xA2, 0xA3, 0xA5, 0xB0};
	private static final int COMMAND_MODE_TIMEOUT = 10000;
	private static final int MAX_RAW_BUFFER = 65536;

	private static final String COMMAND_AT = "AT";
	private static final String ANSWER_OK = "OK";
	private static final String ANSWER_ERROR = "ERROR";

	// Variables.
	protected XBeeInterface xbeeInterface;
	protected XBeeMode mode = XBeeMode.DEFAULT;
	protected XBeeRegion region = XBeeRegion.ALL;
	protected int compatibilityVersion;
	protected byte[] bootloaderVersion;
	protected String microPythonVersion;
	protected boolean bleEnabled;
	protected XBeeDeviceType deviceType = XBeeDeviceType.UNKNOWN;
	protected boolean encryptionEnabled;
	protected boolean initialized;
	protected XBee64BitAddress address64;
	protected XBee16BitAddress address16;
	protected Inet6Address ipv6Address;
	protected HardwareVersion hardwareVersion;
	protected String firmwareVersion;
	protected XBeeProtocol xbeeProtocol = XBeeProtocol.GENERIC;
	protected String nodeIdentifier = "";
	protected String imeiAddress;
	protected XBee16BitAddress parentAddress;
	protected int signalStrength;

	private int timeout;
	private boolean programmable;
	private boolean cancelConfiguration;
	private int frameID;
	private boolean modeRead;

	private volatile boolean atCommandMode;
	private volatile long lastCommandModeUse;
	private final Object writeLock = new Object();
	private final Object rawLock = new Object();
	private final ByteArrayOutputStream rawBuffer = new ByteArrayOutputStream();
	private final List<Request> requests = new CopyOnWriteArrayList<>();
	private final AtomicInteger rawWaiters = new AtomicInteger();
	private Reader reader;
	private ExecutorService listenersThread;

	private final List<XBeePacketReceiveListener> packetReceiveListeners = new CopyOnWriteArrayList<>();
	private final List<XBeePacketSendListener> packetSendListeners = new CopyOnWriteArrayList<>();
	private final List<XBeeRawReceiveListener> rawReceiveListeners = new CopyOnWriteArrayList<>();
	private final List<XBeeRawSendListener> rawSendListeners = new CopyOnWriteArrayList<>();
	private final HashMap<XBee64BitAddress, SecureSession> secureSessions = new HashMap<>();

	// Settings change tracking (kept for the configuration operations).
	private boolean allSettingsRead;
	private boolean allSettingsWritten;
	private boolean leaveNetwork;
	private boolean resetDevice;
	private int drmIndicator;
	private String modemVersion;
	private boolean bleEnabledChanged;
	private boolean drmIndicatorChanged;
	private boolean encryptionChanged;
	private boolean fwChanged;
	private boolean modeChanged;
	private boolean modemVersionChanged;
	private boolean nameChanged;
	private boolean portConfigChanged;
	private boolean typeChanged;

	/**
	 * Class constructor. Instantiates a new local {@code XBeeDevice}.
	 *
	 * @param xbeeInterface Interface the module is connected through.
	 * @param timeout Timeout of requests in milliseconds.
	 * @param initialize {@code true} to read the device parameters now.
	 *
	 * @throws XBeeException if the parameters cannot be read.
	 */
	public XBeeDevice(XBeeInterface xbeeInterface, int timeout, boolean initialize) {
		this.xbeeInterface = xbeeInterface;
		this.timeout = timeout > 0 ? timeout : DEFAULT_TIMEOUT;
		if (initialize)
			initializeParameters();
	}

	/**
	 * Class constructor. Instantiates a new remote {@code XBeeDevice} reached
	 * through the given local device.
	 *
	 * @param localDevice Local device.
	 * @param address64 64-bit address of the remote device.
	 * @param address16 16-bit address of the remote device, {@code null} if
	 *                  it is not known.
	 * @param nodeIdentifier Node identifier of the remote device.
	 */
	public XBeeDevice(XBeeDevice localDevice, XBee64BitAddress address64, XBee16BitAddress address16, String nodeIdentifier) {
		this.xbeeInterface = localDevice;
		this.timeout = Math.max(localDevice.getDefaultTimeout(), DEFAULT_REMOTE_TIMEOUT);
		this.address64 = address64;
		this.address16 = address16;
		this.nodeIdentifier = nodeIdentifier == null ? "" : nodeIdentifier;
		this.xbeeProtocol = localDevice.getXBeeProtocol();
		this.mode = XBeeMode.DEFAULT;
	}

	/**
	 * Class constructor. Instantiates a new remote {@code XBeeDevice} reached
	 * through the given local device by its IPv6 address.
	 *
	 * @param localDevice Local device.
	 * @param ipv6Address IPv6 address of the remote device.
	 * @param initialize {@code true} to read the device parameters now.
	 *
	 * @throws XBeeException if the parameters cannot be read.
	 */
	public XBeeDevice(XBeeDevice localDevice, Inet6Address ipv6Address, boolean initialize) {
		this.xbeeInterface = localDevice;
		this.timeout = Math.max(localDevice.getDefaultTimeout(), DEFAULT_REMOTE_TIMEOUT);
		this.ipv6Address = ipv6Address;
		this.xbeeProtocol = localDevice.getXBeeProtocol();
		if (initialize)
			initializeParameters();
	}

	/**
	 * Creates a remote device of the class that fits the protocol of the
	 * given local device.
	 *
	 * @param localDevice Local device.
	 * @param nodeIdentifier Node identifier.
	 * @param address16 16-bit address, {@code null} if it is not known.
	 * @param address64 64-bit address.
	 * @param role Role of the remote device.
	 * @param parentAddress 16-bit address of its parent, {@code null} if it
	 *                      is not known.
	 * @param initialize {@code true} to read its parameters now.
	 *
	 * @return The remote device.
	 *
	 * @throws XBeeException if the parameters cannot be read.
	 */
	public static XBeeDevice createRemoteXBeeDevice(XBeeDevice localDevice, String nodeIdentifier, XBee16BitAddress address16,
			XBee64BitAddress address64, XBeeDeviceType role, XBee16BitAddress parentAddress, boolean initialize) {
		XBeeDevice remote;
		switch (localDevice.getXBeeProtocol()) {
		case ZIGBEE:
		case ZNET:
		case SMART_ENERGY:
			remote = new ZigBeeDevice(localDevice, address64, address16, nodeIdentifier);
			break;
		case DIGI_MESH:
		case DIGI_POINT:
		case XTEND_DM:
			remote = new DigiMeshDevice(localDevice, address64, address16, nodeIdentifier);
			break;
		case SX:
			remote = new SXDevice(localDevice, address64, address16, nodeIdentifier);
			break;
		case XLR:
		case XLR_DM:
		case XLR_MODULE:
			remote = new XlrDevice(localDevice, address64, address16, nodeIdentifier);
			break;
		default:
			remote = new XBeeDevice(localDevice, address64, address16, nodeIdentifier);
		}
		if (role != null)
			remote.deviceType = role;
		remote.parentAddress = parentAddress;
		if (initialize)
			remote.initializeParameters();
		return remote;
	}

	/**
	 * Creates a remote device reached by its IPv6 address.
	 *
	 * @param localDevice Local device.
	 * @param ipv6Address IPv6 address of the remote device.
	 * @param initialize {@code true} to read its parameters now.
	 *
	 * @return The remote device.
	 *
	 * @throws XBeeException if the parameters cannot be read.
	 */
	public static XBeeDevice createRemoteXBeeDevice(XBeeDevice localDevice, Inet6Address ipv6Address, boolean initialize) {
		if (localDevice.getXBeeProtocol() == XBeeProtocol.THREAD)
			return new ThreadDevice(localDevice, ipv6Address, initialize);
		return new XBeeDevice(localDevice, ipv6Address, initialize);
	}

	/**
	 * Creates a local device of the class that fits the given protocol.
	 *
	 * @param xbeeInterface Interface of the device.
	 * @param protocol Protocol of the device.
	 * @param timeout Timeout of requests in milliseconds.
	 *
	 * @return The local device (not initialized).
	 */
	static XBeeDevice createLocalXBeeDevice(XBeeInterface xbeeInterface, XBeeProtocol protocol, int timeout) {
		switch (protocol) {
		case ZIGBEE:
		case ZNET:
		case SMART_ENERGY:
			return new ZigBeeDevice(xbeeInterface, timeout, false);
		case DIGI_MESH:
		case DIGI_POINT:
		case XTEND_DM:
			return new DigiMeshDevice(xbeeInterface, timeout, false);
		case SX:
			return new SXDevice(xbeeInterface, timeout, false);
		case XLR:
		case XLR_DM:
		case XLR_MODULE:
			return new XlrDevice(xbeeInterface, timeout, false);
		case THREAD:
			return new ThreadDevice(xbeeInterface, timeout, false);
		default:
			return new XBeeDevice(xbeeInterface, timeout, false);
		}
	}

	// ------------------------------------------------------------------
	// Connection.
	// ------------------------------------------------------------------

	@Override
	public void connect() {
		if (isRemote()) {
			getLocalDevice().connect();
			return;
		}
		if (!xbeeInterface.isConnected())
			xbeeInterface.connect();
		atCommandMode = false;
		startReader();
	}

	@Override
	public void disconnect() {
		if (isRemote())
			return;
		stopReader();
		atCommandMode = false;
		xbeeInterface.disconnect();
	}

	@Override
	public boolean isConnected() {
		return xbeeInterface != null && xbeeInterface.isConnected();
	}

	@Override
	public InputStream getInputStream() {
		return xbeeInterface.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() {
		return xbeeInterface.getOutputStream();
	}

	/**
	 * Returns the interface of the device: its serial port for a local
	 * device, the local device for a remote one.
	 *
	 * @return The interface.
	 */
	public XBeeInterface getXBeeInterface() {
		return xbeeInterface;
	}

	/**
	 * Sets the interface of the device.
	 *
	 * @param xbeeInterface The interface.
	 */
	public void setXBeeInterface(XBeeInterface xbeeInterface) {
		if (this.xbeeInterface != xbeeInterface)
			stopReader();
		this.xbeeInterface = xbeeInterface;
	}

	/**
	 * Returns whether this is a remote device.
	 *
	 * @return {@code true} if it is reached through a local device.
	 */
	public boolean isRemote() {
		return xbeeInterface instanceof XBeeDevice;
	}

	/**
	 * Returns the local device of a remote device.
	 *
	 * @return The local device.
	 */
	XBeeDevice getLocalDevice() {
		return (XBeeDevice) xbeeInterface;
	}

	// ------------------------------------------------------------------
	// Parameters of the device.
	// ------------------------------------------------------------------

	/**
	 * Reads the parameters of the device (addresses, node identifier,
	 * hardware and firmware versions, protocol, role...), connecting it for
	 * the time of the reading if needed.
	 *
	 * @throws XBeeException if the parameters cannot be read.
	 */
	public void initializeParameters() {
		boolean wasConnected = isConnected();
		if (!wasConnected && !isRemote())
			connect();
		try {
			readDeviceInfo();
			initialized = true;
		} finally {
			if (!wasConnected && !isRemote())
				disconnect();
		}
	}

	/**
	 * Reads the information of the device.
	 *
	 * @throws XBeeException if the information cannot be read.
	 */
	public void readDeviceInfo() {
		boolean wasInCommandMode = atCommandMode;
		try {
			readInfoParameters();
		} finally {
			// Command mode entered for the reading is left again.
			if (!isRemote() && !wasInCommandMode && atCommandMode) {
				try {
					exitATCommandMode();
				} catch (InvalidModeException | XBeeException e) {
					// The device leaves command mode by itself after its timeout.
				}
			}
		}
	}

	/**
	 * Reads the information of the device.
	 */
	private void readInfoParameters() {
		String sh = readInfo("SH");
		String sl = readInfo("SL");
		if (sh != null && sl != null)
			address64 = new XBee64BitAddress(pad(sh, 8) + pad(sl, 8));
		String my = readInfo("MY");
		if (my != null && my.length() <= 4)
			address16 = new XBee16BitAddress(my);
		String ni = readInfo("NI");
		if (ni != null)
			nodeIdentifier = textValue(ni);
		String hv = readInfo("HV");
		if (hv != null) {
			byte[] hvBytes = HexUtils.hexStringToByteArray(hv);
			hardwareVersion = HardwareVersion.get(hvBytes[0]);
		}
		String vr = readInfo("VR");
		if (vr != null)
			firmwareVersion = vr.toUpperCase();
		xbeeProtocol = XBeeProtocol.determineProtocol(hardwareVersion, firmwareVersion);
		if (!isRemote()) {
			String ap = readInfo("AP");
			if (ap != null) {
				XBeeMode apMode = XBeeMode.getById(Integer.parseInt(ap, 16));
				if (apMode == XBeeMode.API || apMode == XBeeMode.API_ESCAPE || apMode == XBeeMode.AT)
					mode = apMode;
			}
		}
		String compatibility = readInfo("%C");
		if (compatibility != null)
			compatibilityVersion = Integer.parseInt(compatibility, 16);
		String regionLock = readInfo("R?");
		if (regionLock != null)
			region = XBeeRegion.get(Integer.parseInt(regionLock, 16));
		String vh = readInfo("VH");
		if (vh != null) {
			// Kept as the add-on reads VH: {HW version, FW version, chip ID}.
			byte[] vhBytes = HexUtils.hexStringToByteArray(vh);
			bootloaderVersion = vhBytes.length != 2 ? vhBytes : new byte[] {(byte) (vhBytes[0] & 0x0F),
					(byte) ((vhBytes[1] & 0xFF) >> 4), (byte) (vhBytes[1] & 0x0F)};
		}
		String ee = readInfo("EE");
		if (ee != null)
			encryptionEnabled = Integer.parseInt(ee, 16) == 1;
		String bt = readInfo("BT");
		if (bt != null)
			bleEnabled = Integer.parseInt(bt, 16) == 1;
		if (xbeeProtocol == XBeeProtocol.CELLULAR) {
			String im = readInfo("IM");
			if (im != null)
				imeiAddress = textValue(im);
		}
		if (SHOULD_DETERMINE_ROLE)
			deviceType = determineDeviceType();
	}

	/**
	 * Determines the role of the device from its settings.
	 *
	 * @return The role.
	 */
	public XBeeDeviceType determineDeviceType() {
		String ce = readInfo("CE");
		String sm = readInfo("SM");
		boolean coordinator = ce != null && Integer.parseInt(ce, 16) != 0;
		boolean sleeping = sm != null && Integer.parseInt(sm, 16) != 0;
		switch (xbeeProtocol) {
		case ZIGBEE:
		case ZNET:
		case SMART_ENERGY:
			if (coordinator)
				return XBeeDeviceType.COORDINATOR;
			return sleeping ? XBeeDeviceType.END_DEVICE : XBeeDeviceType.ROUTER;
		case RAW_802_15_4:
			return coordinator ? XBeeDeviceType.COORDINATOR : XBeeDeviceType.END_DEVICE;
		case DIGI_MESH:
		case DIGI_POINT:
		case SX:
		case XLR:
		case XLR_DM:
		case XLR_MODULE:
		case XTEND_DM:
			return sleeping ? XBeeDeviceType.END_DEVICE : XBeeDeviceType.ROUTER;
		default:
			return deviceType;
		}
	}

	/**
	 * Reads an information parameter, {@code null} if the device does not
	 * support it.
	 */
	private String readInfo(String parameter) {
		String value = readParameter(parameter, false);
		return value == null || value.isEmpty() ? null : value;
	}

	/**
	 * Returns the text of a value read from the device (hexadecimal in API
	 * mode and for remote devices, the text itself in AT command mode).
	 */
	private String textValue(String value) {
		if (isRemote() || usesFrames())
			return new String(HexUtils.hexStringToByteArray(value), StandardCharsets.US_ASCII).trim();
		return value.trim();
	}

	private static String pad(String hex, int digits) {
		StringBuilder padded = new StringBuilder(hex);
		while (padded.length() < digits)
			padded.insert(0, '0');
		return padded.toString();
	}

	/**
	 * Returns whether the parameters of the device have been read.
	 *
	 * @return {@code true} if they have been read.
	 */
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Returns the 64-bit address.
	 *
	 * @return The 64-bit address, {@code null} if it is not known.
	 */
	public XBee64BitAddress get64bitAddress() {
		return address64;
	}

	/**
	 * Returns the 16-bit address.
	 *
	 * @return The 16-bit address, {@code null} if it is not known.
	 */
	public XBee16BitAddress get16bitAddress() {
		return address16;
	}

	/**
	 * Sets the 16-bit address.
	 *
	 * @param address16 The 16-bit address.
	 */
	public void set16bitAddress(XBee16BitAddress address16) {
		this.address16 = address16;
	}

	/**
	 * Returns the text that identifies the device: the IMEI of a cellular
	 * module, else its 64-bit address, else its IPv6 address, else its interface.
	 *
	 * @return The address text.
	 */
	public String getAddressString() {
		if (imeiAddress != null)
			return imeiAddress;
		if (address64 != null)
			return address64.toString();
		if (ipv6Address != null)
			return ipv6Address.getHostAddress();
		return String.valueOf(xbeeInterface);
	}

	/**
	 * Returns the IPv6 address.
	 *
	 * @return The IPv6 address, {@code null} if it is not known.
	 */
	public Inet6Address getIPv6Address() {
		return ipv6Address;
	}

	/**
	 * Reads the IPv6 address of the device again ({@code MY}).
	 *
	 * @return The IPv6 address, {@code null} if it cannot be read.
	 */
	public Inet6Address refreshIPv6Address() {
		String my = readParameter("MY", false);
		if (my != null && my.length() == 32) {
			try {
				ipv6Address = (Inet6Address) InetAddress.getByAddress(HexUtils.hexStringToByteArray(my));
			} catch (UnknownHostException | ClassCastException e) {
				// The address stays as it was.
			}
		}
		return ipv6Address;
	}

	/**
	 * Returns the node identifier.
	 *
	 * @return The node identifier.
	 */
	public String getNodeIdentifier() {
		return nodeIdentifier;
	}

	/**
	 * Sets the node identifier kept for the device.
	 *
	 * @param nodeIdentifier The node identifier.
	 */
	public void setNodeIdentifier(String nodeIdentifier) {
		this.nodeIdentifier = nodeIdentifier;
	}

	/**
	 * Returns the hardware version.
	 *
	 * @return The hardware version, {@code null} if it is not known.
	 */
	public HardwareVersion getHardwareVersion() {
		return hardwareVersion;
	}

	/**
	 * Returns the hardware version as text, for example {@code 0x42}.
	 *
	 * @return The hardware version text.
	 */
	public String getHardwareVersionString() {
		return hardwareVersion == null ? "" : String.format("0x%02X", hardwareVersion.getValue());
	}

	/**
	 * Returns the firmware version (hexadecimal text).
	 *
	 * @return The firmware version, {@code null} if it is not known.
	 */
	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	/**
	 * Sets the firmware version kept for the device.
	 *
	 * @param firmwareVersion The firmware version.
	 */
	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	/**
	 * Returns the protocol of the device.
	 *
	 * @return The protocol.
	 */
	public XBeeProtocol getXBeeProtocol() {
		return xbeeProtocol;
	}

	/**
	 * Returns the role of the device.
	 *
	 * @return The role.
	 */
	public XBeeDeviceType getDeviceType() {
		return deviceType;
	}

	/**
	 * Returns the compatibility number of the device.
	 *
	 * @return The compatibility number.
	 */
	public int getCompatibilityNumber() {
		return compatibilityVersion;
	}

	/**
	 * Returns the region the device is locked to.
	 *
	 * @return The region.
	 */
	public XBeeRegion getRegionLock() {
		return region;
	}

	/**
	 * Returns the bootloader version.
	 *
	 * @return The bootloader version bytes, {@code null} if it is not known.
	 */
	public byte[] getBootloaderVersion() {
		return bootloaderVersion;
	}

	/**
	 * Returns the IMEI of a cellular device.
	 *
	 * @return The IMEI, {@code null} if it is not known.
	 */
	public String getIMEIAddress() {
		return imeiAddress;
	}

	/**
	 * Returns whether encryption is enabled.
	 *
	 * @return {@code true} if it is enabled.
	 */
	public boolean isEncryptionEnabled() {
		return encryptionEnabled;
	}

	/**
	 * Sets whether encryption is enabled.
	 *
	 * @param encryptionEnabled {@code true} if it is enabled.
	 */
	public void setEncryptionEnabled(boolean encryptionEnabled) {
		this.encryptionEnabled = encryptionEnabled;
	}

	/**
	 * Returns whether Bluetooth is enabled.
	 *
	 * @return {@code true} if it is enabled.
	 */
	public boolean isBleEnabled() {
		return bleEnabled;
	}

	/**
	 * Sets whether Bluetooth is enabled.
	 *
	 * @param bleEnabled {@code true} if it is enabled.
	 */
	public void setBleEnabled(boolean bleEnabled) {
		this.bleEnabled = bleEnabled;
	}

	/**
	 * Returns whether the device is programmable (it has a programmable
	 * processor with its own bootloader).
	 *
	 * @return {@code true} if it is programmable.
	 */
	public boolean isProgrammable() {
		return programmable;
	}

	/**
	 * Sets whether the device is programmable.
	 *
	 * @param programmable {@code true} if it is programmable.
	 */
	public void setProgrammable(boolean programmable) {
		this.programmable = programmable;
	}

	/**
	 * Sets whether a running configuration must be canceled.
	 *
	 * @param cancelConfiguration {@code true} to cancel it.
	 */
	public void setCancelConfiguration(boolean cancelConfiguration) {
		this.cancelConfiguration = cancelConfiguration;
	}

	/**
	 * Returns the timeout of requests.
	 *
	 * @return The timeout in milliseconds.
	 */
	public int getDefaultTimeout() {
		return timeout;
	}

	// ------------------------------------------------------------------
	// Operating mode.
	// ------------------------------------------------------------------

	/**
	 * Returns the operating mode. A remote device's mode is read from it
	 * ({@code AP}, through its local device, opened for the time of the
	 * reading if needed) the first time it is asked for and kept;
	 * {@code DEFAULT} if the remote device does not answer.
	 *
	 * @return The mode.
	 */
	public XBeeMode getMode() {
		if (isRemote() && !modeRead) {
			boolean wasConnected = isConnected();
			XBeeMode apMode = null;
			try {
				if (!wasConnected)
					connect();
				String ap = readInfo("AP");
				if (ap != null)
					apMode = XBeeMode.getById(Integer.parseInt(ap, 16));
			} catch (XBeeException e) {
				// No answer: the mode stays unknown.
			} finally {
				if (!wasConnected)
					getLocalDevice().disconnect();
			}
			mode = apMode == null ? XBeeMode.DEFAULT : apMode;
			modeRead = true;
		}
		return mode;
	}

	/**
	 * Sets the operating mode the device is talked to in (it does not write
	 * it to the device). A remote device's own mode is read again when it is
	 * next asked for.
	 *
	 * @param mode The mode.
	 */
	public void setMode(XBeeMode mode) {
		this.mode = mode;
		modeRead = false;
	}

	/**
	 * Sets the mode the device actually works in.
	 *
	 * @param actualMode The mode.
	 */
	public void setActualMode(XBeeMode actualMode) {
		setMode(actualMode);
	}

	/**
	 * Writes the given operating mode to the device ({@code AP}), applies it
	 * and talks to the device in that mode from then on.
	 *
	 * @param newMode The new mode.
	 *
	 * @throws InvalidModeException if the mode cannot be written.
	 */
	public void changeMode(XBeeMode newMode) throws InvalidModeException {
		ATCommandStatus status = setParameter("AP", String.valueOf(newMode.getID()), false);
		if (status != ATCommandStatus.OK)
			throw new InvalidModeException("Could not change the mode > " + status.getDescription());
		applyChanges();
		setMode(newMode);
	}

	/**
	 * Returns the mode the local module is talked to in.
	 */
	private XBeeMode getCommunicationMode() {
		if (isRemote())
			return getLocalDevice().getCommunicationMode();
		return mode;
	}

	/**
	 * Returns whether frames are exchanged with the local module now.
	 */
	private boolean usesFrames() {
		return getCommunicationMode().isApi() && !atCommandMode;
	}

	/**
	 * Enters AT command mode: waits the guard time, sends the command
	 * sequence and waits the guard time again for the answer.
	 *
	 * @throws InvalidModeException if this is a remote device.
	 * @throws XBeeException if the device does not answer.
	 */
	public void enterATCommandMode() throws InvalidModeException {
		if (isRemote())
			throw new InvalidModeException("AT command mode is only available on local devices.");
		checkConnected();
		if (isInATCommandMode())
			return;
		String commandChar = XBee.getCommandModeChar();
		byte[] sequence = (commandChar + commandChar + commandChar).getBytes(StandardCharsets.US_ASCII);
		atCommandMode = true;
		clearRawBuffer();
		sleep(XBee.getGuardTime());
		writeRaw(sequence);
		String answer = readLine(XBee.getGuardTime() + timeout);
		if (answer == null || !answer.equals(ANSWER_OK)) {
			atCommandMode = false;
			throw new XBeeException(XBeeException.DEVICE_NOT_RESPONDING,
					XBeeException.getTypeString(XBeeException.DEVICE_NOT_RESPONDING) + " > Could not enter AT command mode.");
		}
		lastCommandModeUse = System.currentTimeMillis();
	}

	/**
	 * Returns whether the device is in AT command mode.
	 *
	 * @return {@code true} if it is.
	 *
	 * @throws InvalidModeException if this is a remote device.
	 */
	public boolean isInATCommandMode() throws InvalidModeException {
		if (isRemote())
			throw new InvalidModeException("AT command mode is only available on local devices.");
		if (atCommandMode && System.currentTimeMillis() - lastCommandModeUse > COMMAND_MODE_TIMEOUT)
			atCommandMode = false;
		return atCommandMode;
	}

	/**
	 * Exits AT command mode ({@code ATCN}) if the device is in it.
	 *
	 * @throws InvalidModeException if this is a remote device.
	 */
	public void exitATCommandMode() throws InvalidModeException {
		exitATCommandMode(false);
	}

	/**
	 * Exits AT command mode ({@code ATCN}).
	 *
	 * @param force {@code true} to send the command even if the device does
	 *              not seem to be in command mode.
	 *
	 * @throws InvalidModeException if this is a remote device, or if it
	 *                              works in API mode, is not in AT command
	 *                              mode and {@code force} is not set.
	 */
	public void exitATCommandMode(boolean force) throws InvalidModeException {
		if (!isInATCommandMode() && !force) {
			if (mode.isApi())
				throw new InvalidModeException("The device is not in AT command mode.");
			return;
		}
		checkConnected();
		atCommandMode = true;
		try {
			sendCommandModeCommand(new ATCommand("CN"), timeout);
		} catch (XBeeException e) {
			// The device leaves command mode by itself after its timeout.
		} finally {
			atCommandMode = false;
		}
	}

	// ------------------------------------------------------------------
	// AT commands.
	// ------------------------------------------------------------------

	/**
	 * Reads the given parameter.
	 *
	 * @param parameter AT command of the parameter.
	 *
	 * @return The value (hexadecimal text in API mode, the answered text in
	 *         AT command mode), {@code null} if the device refuses it.
	 */
	public String readParameter(String parameter) {
		return readParameter(parameter, false);
	}

	/**
	 * Reads the given parameter.
	 *
	 * @param parameter AT command of the parameter.
	 * @param enterExitCommandMode {@code true} to leave AT command mode after
	 *                             reading (transparent mode only).
	 *
	 * @return The value (hexadecimal text in API mode and for remote devices,
	 *         the answered text in AT command mode), {@code null} if the
	 *         device refuses it.
	 *
	 * @throws XBeeException if the device does not answer.
	 */
	public String readParameter(String parameter, boolean enterExitCommandMode) {
		ATCommandResponse response = sendATCommand(new ATCommand(parameter), enterExitCommandMode);
		if (response.getResponseStatus() != ATCommandStatus.OK)
			return null;
		return responseText(response);
	}

	private String responseText(ATCommandResponse response) {
		byte[] value = response.getResponse();
		if (value == null)
			return "";
		if (!isRemote() && !usesFrames())
			return new String(value, StandardCharsets.US_ASCII);
		return HexUtils.byteArrayToHexString(value);
	}

	/**
	 * Reads a parameter of the remote device with the given address.
	 *
	 * @param parameter AT command of the parameter.
	 * @param address 64-bit address of the remote device.
	 *
	 * @return The value (hexadecimal text), {@code null} if the device
	 *         refuses it.
	 *
	 * @throws XBeeException if the remote device does not answer.
	 */
	public String readRemoteParameter(String parameter, XBee64BitAddress address) {
		ATCommandResponse response = sendRemoteATCommand(new ATCommand(parameter), address, null, true,
				Math.max(timeout, DEFAULT_REMOTE_TIMEOUT));
		if (response.getResponseStatus() != ATCommandStatus.OK)
			return null;
		return HexUtils.byteArrayToHexString(response.getResponse());
	}

	/**
	 * Reads a parameter of the remote device with the given IPv6 address.
	 *
	 * @param parameter AT command of the parameter.
	 * @param address IPv6 address of the remote device.
	 *
	 * @return The value.
	 *
	 * @throws InvalidModeException if the device is not in API mode.
	 * @throws XBeeException always: IPv6 remote commands are not supported
	 *                       by this device.
	 */
	public String readRemoteParameter(String parameter, Inet6Address address) throws InvalidModeException {
		throw new XBeeException(XBeeException.OPERATION_NOT_SUPPORTED, "IPv6 remote AT commands are not supported.");
	}

	/**
	 * Sets the given parameter and applies it.
	 *
	 * @param parameter AT command of the parameter.
	 * @param value Value (hexadecimal text in API mode, text in AT command
	 *              mode).
	 *
	 * @return The status of the answer.
	 */
	public ATCommandStatus setParameter(String parameter, String value) {
		return setParameter(parameter, value, false);
	}

	/**
	 * Sets the given parameter and applies it.
	 *
	 * @param parameter AT command of the parameter.
	 * @param value Value (hexadecimal text in API mode, text in AT command
	 *              mode).
	 * @param enterExitCommandMode {@code true} to leave AT command mode after
	 *                             writing (transparent mode only).
	 *
	 * @return The status of the answer.
	 *
	 * @throws XBeeException if the device does not answer.
	 */
	public ATCommandStatus setParameter(String parameter, String value, boolean enterExitCommandMode) {
		return sendATCommand(new ATCommand(parameter, value), enterExitCommandMode).getResponseStatus();
	}

	/**
	 * Sets the given parameter without applying it (until changes are
	 * applied).
	 *
	 * @param parameter AT command of the parameter.
	 * @param value Value.
	 *
	 * @return The status of the answer.
	 */
	public ATCommandStatus setQueueParameter(String parameter, String value) {
		return setQueueParameter(parameter, value, false);
	}

	/**
	 * Sets the given parameter without applying it (until changes are
	 * applied).
	 *
	 * @param parameter AT command of the parameter.
	 * @param value Value.
	 * @param enterExitCommandMode {@code true} to leave AT command mode after
	 *                             writing (transparent mode only).
	 *
	 * @return The status of the answer.
	 *
	 * @throws XBeeException if the device does not answer.
	 */
	public ATCommandStatus setQueueParameter(String parameter, String value, boolean enterExitCommandMode) {
		return sendQueueATCommand(new ATCommand(parameter, value), enterExitCommandMode).getResponseStatus();
	}

	/**
	 * Sets a parameter of the remote device with the given address.
	 *
	 * @param command AT command with its value.
	 * @param address 64-bit address of the remote device.
	 * @param queue {@code true} to not apply the change yet.
	 *
	 * @return The status of the answer.
	 *
	 * @throws InvalidModeException if the local device is not in API mode.
	 */
	public ATCommandStatus setRemoteParameter(ATCommand command, XBee64BitAddress address, boolean queue) throws InvalidModeException {
		if (!usesFrames())
			throw new InvalidModeException("Remote AT commands need API mode.");
		return sendRemoteATCommand(command, address, null, !queue, Math.max(timeout, DEFAULT_REMOTE_TIMEOUT)).getResponseStatus();
	}

	/**
	 * Sets a parameter of the remote device with the given IPv6 address.
	 *
	 * @param command AT command with its value.
	 * @param address IPv6 address of the remote device.
	 * @param queue {@code true} to not apply the change yet.
	 *
	 * @return The status of the answer.
	 *
	 * @throws InvalidModeException if the device is not in API mode.
	 * @throws XBeeException always: IPv6 remote commands are not supported
	 *                       by this device.
	 */
	public ATCommandStatus setRemoteParameter(ATCommand command, Inet6Address address, boolean queue) throws InvalidModeException {
		throw new XBeeException(XBeeException.OPERATION_NOT_SUPPORTED, "IPv6 remote AT commands are not supported.");
	}

	/**
	 * Sends the given AT command and applies it.
	 *
	 * @param command AT command.
	 *
	 * @return The answer.
	 */
	public ATCommandResponse sendATCommand(ATCommand command) {
		return sendATCommand(command, false);
	}

	/**
	 * Sends the given AT command with the given timeout.
	 *
	 * @param command AT command.
	 * @param timeout Timeout in milliseconds.
	 *
	 * @return The answer.
	 *
	 * @throws XBeeException if the device does not answer in time.
	 */
	public ATCommandResponse sendATCommand(ATCommand command, int timeout) {
		return sendATCommand(command, false, false, timeout);
	}

	/**
	 * Sends the given AT command and applies it.
	 *
	 * @param command AT command.
	 * @param enterExitCommandMode {@code true} to leave AT command mode after
	 *                             sending it (transparent mode only).
	 *
	 * @return The answer.
	 *
	 * @throws XBeeException if the device does not answer in time.
	 */
	public ATCommandResponse sendATCommand(ATCommand command, boolean enterExitCommandMode) {
		return sendATCommand(command, false, enterExitCommandMode, timeout);
	}

	/**
	 * Sends the given AT command without applying it.
	 *
	 * @param command AT command.
	 *
	 * @return The answer.
	 */
	public ATCommandResponse sendQueueATCommand(ATCommand command) {
		return sendATCommand(command, true, false, timeout);
	}

	/**
	 * Sends the given AT command without applying it.
	 *
	 * @param command AT command.
	 * @param timeout Timeout in milliseconds.
	 *
	 * @return The answer.
	 */
	public ATCommandResponse sendQueueATCommand(ATCommand command, int timeout) {
		return sendATCommand(command, true, false, timeout);
	}

	/**
	 * Sends the given AT command without applying it.
	 *
	 * @param command AT command.
	 * @param enterExitCommandMode {@code true} to leave AT command mode after
	 *                             sending it (transparent mode only).
	 *
	 * @return The answer.
	 */
	public ATCommandResponse sendQueueATCommand(ATCommand command, boolean enterExitCommandMode) {
		return sendATCommand(command, true, enterExitCommandMode, timeout);
	}

	/**
	 * Sends the given AT commands without applying them.
	 *
	 * @param commands AT commands.
	 *
	 * @return The answers, in order.
	 */
	public ArrayList<ATCommandResponse> sendQueueATCommands(ArrayList<ATCommand> commands) {
		ArrayList<ATCommandResponse> responses = new ArrayList<>();
		for (ATCommand command : commands)
			responses.add(sendQueueATCommand(command));
		return responses;
	}

	/**
	 * Sends the given AT commands.
	 *
	 * @param commands AT commands.
	 * @param enterExitATCommandMode {@code true} to leave AT command mode
	 *                               after the last one.
	 *
	 * @return The answers, in order.
	 */
	public ArrayList<ATCommandResponse> sendATCommands(ArrayList<ATCommand> commands, boolean enterExitATCommandMode) {
		ArrayList<ATCommandResponse> responses = new ArrayList<>();
		for (int i = 0; i < commands.size(); i++)
			responses.add(sendATCommand(commands.get(i), enterExitATCommandMode && i == commands.size() - 1));
		return responses;
	}

	/**
	 * Sends the given AT command without waiting for the answer.
	 *
	 * @param command AT command.
	 */
	public void sendATCommandAsync(ATCommand command) {
		sendATCommandAsync(command, false);
	}

	/**
	 * Sends the given AT command without waiting for the answer.
	 *
	 * @param command AT command.
	 * @param enterExitCommandMode {@code true} to leave AT command mode after
	 *                             sending it (transparent mode only).
	 */
	public void sendATCommandAsync(ATCommand command, boolean enterExitCommandMode) {
		sendATCommandAsync(command, false, enterExitCommandMode);
	}

	/**
	 * Sends the given AT command without applying it and without waiting for
	 * the answer.
	 *
	 * @param command AT command.
	 */
	public void sendQueueATCommandAsync(ATCommand command) {
		sendQueueATCommandAsync(command, false);
	}

	/**
	 * Sends the given AT command without applying it and without waiting for
	 * the answer.
	 *
	 * @param command AT command.
	 * @param enterExitCommandMode {@code true} to leave AT command mode after
	 *                             sending it (transparent mode only).
	 */
	public void sendQueueATCommandAsync(ATCommand command, boolean enterExitCommandMode) {
		sendATCommandAsync(command, true, enterExitCommandMode);
	}

	private void sendATCommandAsync(ATCommand command, boolean queued, boolean enterExitCommandMode) {
		if (isRemote()) {
			getLocalDevice().writeFrame(remoteATFrame(getLocalDevice().getNextFrameID(), command, address64, address16, !queued));
		} else if (usesFrames()) {
			writeFrame(atFrame(getNextFrameID(), command, queued));
		} else {
			enterCommandModeIfNeeded();
			writeRaw(commandModeText(command));
			if (enterExitCommandMode)
				new Thread(() -> {
					sleep(timeout / 4);
					try {
						exitATCommandMode();
					} catch (InvalidModeException e) {
						// Local device.
					}
				}).start();
		}
	}

	/**
	 * Applies the queued changes ({@code AC}).
	 *
	 * @return The status of the answer.
	 *
	 * @throws InvalidModeException if the device cannot take the command.
	 */
	public ATCommandStatus applyChanges() throws InvalidModeException {
		return sendATCommand(new ATCommand("AC")).getResponseStatus();
	}

	/**
	 * Saves the settings in the device's non-volatile memory ({@code WR}).
	 *
	 * @return The status of the answer.
	 *
	 * @throws InvalidModeException if the device cannot take the command.
	 */
	public ATCommandStatus saveSettings() throws InvalidModeException {
		return sendATCommand(new ATCommand("WR")).getResponseStatus();
	}

	/**
	 * Scans the networks around (not supported by this device).
	 *
	 * @param removeDuplicates {@code true} to report each network once.
	 *
	 * @return The beacons found.
	 */
	public ArrayList<NetworkBeacon> scanNetworks(boolean removeDuplicates) {
		return scanNetworks(removeDuplicates, timeout);
	}

	/**
	 * Scans the networks around (not supported by this device).
	 *
	 * @param removeDuplicates {@code true} to report each network once.
	 * @param timeout Scan time in milliseconds.
	 *
	 * @return The beacons found.
	 */
	public ArrayList<NetworkBeacon> scanNetworks(boolean removeDuplicates, int timeout) {
		throw new XBeeException(XBeeException.OPERATION_NOT_SUPPORTED, "Network scan is not supported by this device.");
	}

	/**
	 * Sends an AT command to the module in the way its mode requires.
	 */
	private ATCommandResponse sendATCommand(ATCommand command, boolean queued, boolean enterExitCommandMode, int timeout) {
		if (isRemote()) {
			// A written AP leaves the kept mode to be read again.
			if (command.getCommand().equals("AP") && command.getParameter() != null)
				modeRead = false;
			return getLocalDevice().sendRemoteATCommand(command, address64, address16, !queued, Math.max(timeout, this.timeout));
		}
		checkConnected();
		if (usesFrames()) {
			int id = getNextFrameID();
			byte[] answer = request(atFrame(id, command, queued),
					data -> (data[0] & 0xFF) == FRAME_AT_COMMAND_RESPONSE && (data[1] & 0xFF) == id, timeout);
			if (answer == null)
				throw timeoutException("AT command " + command.getCommand());
			if (answer.length < 5)
				return new ATCommandResponse(command, null, ATCommandStatus.UNKNOWN);
			byte[] value = answer.length > 5 ? Arrays.copyOfRange(answer, 5, answer.length) : null;
			return new ATCommandResponse(command, value, ATCommandStatus.get(answer[4] & 0xFF));
		}
		enterCommandModeIfNeeded();
		try {
			return sendCommandModeCommand(command, timeout);
		} finally {
			if (enterExitCommandMode) {
				try {
					exitATCommandMode();
				} catch (InvalidModeException e) {
					// Local device.
				}
			}
		}
	}

	/**
	 * Sends a command to the module in AT command mode and reads its answer
	 * line.
	 */
	private ATCommandResponse sendCommandModeCommand(ATCommand command, int timeout) {
		clearRawBuffer();
		writeRaw(commandModeText(command));
		String answer = readLine(timeout);
		if (answer == null)
			throw timeoutException("AT command " + command.getCommand());
		lastCommandModeUse = System.currentTimeMillis();
		if (answer.equals(ANSWER_ERROR))
			return new ATCommandResponse(command, null, ATCommandStatus.ERROR);
		if (answer.equals(ANSWER_OK) && command.getParameterString() != null)
			return new ATCommandResponse(command, null, ATCommandStatus.OK);
		return new ATCommandResponse(command, answer.getBytes(StandardCharsets.US_ASCII), ATCommandStatus.OK);
	}

	private static byte[] commandModeText(ATCommand command) {
		String text = COMMAND_AT + command.getCommand();
		if (command.getParameterString() != null && !command.getParameterString().isEmpty())
			text += " " + command.getParameterString();
		return (text + "\r").getBytes(StandardCharsets.US_ASCII);
	}

	private void enterCommandModeIfNeeded() {
		try {
			if (!isInATCommandMode())
				enterATCommandMode();
		} catch (InvalidModeException e) {
			throw new XBeeException(XBeeException.INVALID_OPERATING_MODE, e.getMessage());
		}
	}

	/**
	 * Sends an AT command to a remote device through this local device.
	 */
	ATCommandResponse sendRemoteATCommand(ATCommand command, XBee64BitAddress address, XBee16BitAddress address16,
			boolean apply, int timeout) {
		if (isRemote())
			return getLocalDevice().sendRemoteATCommand(command, address, address16, apply, timeout);
		checkConnected();
		if (!usesFrames())
			throw new XBeeException(XBeeException.INVALID_OPERATING_MODE,
					XBeeException.getTypeString(XBeeException.INVALID_OPERATING_MODE) + " > Remote AT commands need API mode.");
		int id = getNextFrameID();
		byte[] answer = request(remoteATFrame(id, command, address, address16, apply),
				data -> (data[0] & 0xFF) == FRAME_REMOTE_AT_COMMAND_RESPONSE && (data[1] & 0xFF) == id, timeout);
		if (answer == null)
			throw timeoutException("Remote AT command " + command.getCommand());
		if (answer.length < 15)
			return new ATCommandResponse(command, null, ATCommandStatus.UNKNOWN);
		ATCommandStatus status = ATCommandStatus.get(answer[14] & 0xFF);
		if (status == ATCommandStatus.NO_SECURE_SESSION)
			throw new XBeeException(XBeeException.SECURE_SESSION_REQUIRED,
					XBeeException.getTypeString(XBeeException.SECURE_SESSION_REQUIRED) + " > " + status.getDescription());
		if (status == ATCommandStatus.ENCRYPTION_ERROR)
			throw new XBeeException(XBeeException.SECURE_SESSION_ERROR,
					XBeeException.getTypeString(XBeeException.SECURE_SESSION_ERROR) + " > " + status.getDescription());
		if (status == ATCommandStatus.TX_FAILURE)
			throw new XBeeException(XBeeException.TRANSMIT_ERROR,
					XBeeException.getTypeString(XBeeException.TRANSMIT_ERROR) + " > " + address + " did not answer " + command.getCommand() + ".");
		byte[] value = answer.length > 15 ? Arrays.copyOfRange(answer, 15, answer.length) : null;
		return new ATCommandResponse(command, value, status);
	}

	private static byte[] atFrame(int id, ATCommand command, boolean queued) {
		byte[] parameter = command.getParameter();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(queued ? FRAME_AT_COMMAND_QUEUE : FRAME_AT_COMMAND);
		data.write(id);
		data.writeBytes(command.getCommand().getBytes(StandardCharsets.US_ASCII));
		if (parameter != null)
			data.writeBytes(parameter);
		return data.toByteArray();
	}

	private static byte[] remoteATFrame(int id, ATCommand command, XBee64BitAddress address, XBee16BitAddress address16, boolean apply) {
		byte[] parameter = command.getParameter();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(FRAME_REMOTE_AT_COMMAND);
		data.write(id);
		data.writeBytes(address.getValue());
		data.writeBytes(address16 != null ? address16.getValue() : XBee16BitAddress.BroadcastAddress().getValue());
		data.write(apply ? REMOTE_OPTION_APPLY_CHANGES : 0);
		data.writeBytes(command.getCommand().getBytes(StandardCharsets.US_ASCII));
		if (parameter != null)
			data.writeBytes(parameter);
		return data.toByteArray();
	}

	private XBeeException timeoutException(String what) {
		return new XBeeException(XBeeException.TIMEOUT, XBeeException.getTypeString(XBeeException.TIMEOUT) + " > " + what
				+ " was not answered in time.");
	}

	private void checkConnected() {
		if (!isConnected())
			throw new XBeeException(XBeeException.INTERFACE_NOT_OPEN,
					XBeeException.getTypeString(XBeeException.INTERFACE_NOT_OPEN) + " > The device is not connected.");
	}

	// ------------------------------------------------------------------
	// Frames.
	// ------------------------------------------------------------------

	/**
	 * Returns the next frame ID (1 to 255).
	 *
	 * @return The frame ID.
	 */
	public synchronized int getNextFrameID() {
		if (isRemote())
			return getLocalDevice().getNextFrameID();
		frameID = frameID % 255 + 1;
		return frameID;
	}

	/**
	 * Sets the current frame ID; the next one follows it.
	 *
	 * @param currentFrameID The frame ID.
	 */
	public synchronized void setCurrentFrameID(int currentFrameID) {
		if (isRemote())
			getLocalDevice().setCurrentFrameID(currentFrameID);
		else
			frameID = currentFrameID & 0xFF;
	}

	/**
	 * Sends the given frame and waits for the answer with its frame ID.
	 *
	 * @param packet Frame to send.
	 *
	 * @return The answer, {@code null} if the frame expects none.
	 *
	 * @throws InvalidModeException if the device is not in API mode.
	 * @throws XBeeException if the answer does not arrive in time.
	 */
	public XBeePacket sendXBeePacket(XBeePacket packet) throws InvalidModeException {
		return sendXBeePacket(packet, timeout);
	}

	/**
	 * Sends the given frame and waits for the answer with its frame ID.
	 *
	 * @param packet Frame to send.
	 * @param timeout Timeout in milliseconds.
	 *
	 * @return The answer, {@code null} if the frame expects none (frame ID 0).
	 *
	 * @throws InvalidModeException if the device is not in API mode.
	 * @throws XBeeException if the answer does not arrive in time.
	 */
	public XBeePacket sendXBeePacket(XBeePacket packet, int timeout) throws InvalidModeException {
		if (isRemote())
			return getLocalDevice().sendXBeePacket(packet, timeout);
		checkFrames();
		byte[] data = packet.getPacketData();
		if (data.length < 2 || data[1] == 0) {
			sendXBeePacketAsync(packet);
			return null;
		}
		int id = data[1] & 0xFF;
		byte[] answer = request(data, frame -> isAnswerTo(frame, id), timeout, packet);
		if (answer == null)
			throw timeoutException("Frame " + HexUtils.byteToHexString(data[0]));
		return XBeePacket.parsePacket(frame(answer, false), XBeeMode.API);
	}

	/**
	 * Sends the given frame; the answer with its frame ID goes to the given
	 * listener.
	 *
	 * @param packet Frame to send.
	 * @param packetReceiveListener Listener of the answer.
	 *
	 * @throws InvalidModeException if the device is not in API mode.
	 */
	public void sendXBeePacket(XBeePacket packet, XBeePacketReceiveListener packetReceiveListener) throws InvalidModeException {
		if (isRemote()) {
			getLocalDevice().sendXBeePacket(packet, packetReceiveListener);
			return;
		}
		checkFrames();
		byte[] data = packet.getPacketData();
		int id = data.length > 1 ? data[1] & 0xFF : 0;
		if (id == 0) {
			writeFrame(data, packet);
			return;
		}
		Request request = new Request(frame -> isAnswerTo(frame, id));
		request.listener = packetReceiveListener;
		requests.add(request);
		Thread expiry = new Thread(() -> {
			sleep(timeout);
			requests.remove(request);
		});
		expiry.setDaemon(true);
		expiry.start();
		writeFrame(data, packet);
	}

	/**
	 * Sends the given frame without waiting for an answer.
	 *
	 * @param packet Frame to send.
	 *
	 * @throws InvalidModeException if the device is not in API mode.
	 */
	public void sendXBeePacketAsync(XBeePacket packet) throws InvalidModeException {
		if (isRemote()) {
			getLocalDevice().sendXBeePacketAsync(packet);
			return;
		}
		checkFrames();
		writeFrame(packet.getPacketData(), packet);
	}

	private void checkFrames() throws InvalidModeException {
		checkConnected();
		if (!usesFrames())
			throw new InvalidModeException("The operating mode of the device must be API or API escaped.");
	}

	/**
	 * Returns whether the given frame data answers a frame with the given ID
	 * (an answer type, bit 7 set, with the frame ID in its second byte; the
	 * received data and indicator types carry no frame ID).
	 */
	private static boolean isAnswerTo(byte[] frame, int id) {
		int type = frame[0] & 0xFF;
		return (type & 0x80) != 0 && Arrays.binarySearch(TYPES_WITHOUT_FRAME_ID, type) < 0 && frame.length > 1
				&& (frame[1] & 0xFF) == id;
	}

	/**
	 * Sends a frame and waits for the first frame the filter accepts.
	 */
	byte[] request(byte[] data, Predicate<byte[]> filter, int timeout) {
		return request(data, filter, timeout, null);
	}

	private byte[] request(byte[] data, Predicate<byte[]> filter, int timeout, XBeePacket packet) {
		Request request = new Request(filter);
		requests.add(request);
		try {
			writeFrame(data, packet);
			return request.answers.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		} finally {
			requests.remove(request);
		}
	}

	/**
	 * Sends a frame and collects every frame the filter accepts during the
	 * given time (a negative one: no fixed time), until the stop condition is met.
	 */
	List<byte[]> collect(byte[] data, Predicate<byte[]> filter, int timeout, FrameCollector collector) {
		Request request = new Request(filter);
		requests.add(request);
		List<byte[]> frames = new ArrayList<>();
		try {
			writeFrame(data, null);
			long end = timeout < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
			long left;
			while ((left = end - System.currentTimeMillis()) > 0 && !collector.isStopped()) {
				byte[] frame = request.answers.poll(Math.min(left, 100), TimeUnit.MILLISECONDS);
				if (frame != null) {
					frames.add(frame);
					if (collector.frameCollected(frame))
						break;
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			requests.remove(request);
		}
		return frames;
	}

	/**
	 * Receiver of the frames {@link #collect} gathers.
	 */
	interface FrameCollector {
		/**
		 * Called for each frame.
		 *
		 * @param frame Frame data.
		 *
		 * @return {@code true} to stop collecting.
		 */
		boolean frameCollected(byte[] frame);

		/**
		 * Returns whether the collection must stop.
		 *
		 * @return {@code true} to stop.
		 */
		boolean isStopped();
	}

	/**
	 * Writes the given frame data as an API frame (escaped in API escaped
	 * mode).
	 */
	void writeFrame(byte[] data) {
		writeFrame(data, null);
	}

	private void writeFrame(byte[] data, XBeePacket packet) {
		checkConnected();
		startReader();
		byte[] frame = frame(data, getCommunicationMode() == XBeeMode.API_ESCAPE);
		write(frame);
		if (!packetSendListeners.isEmpty()) {
			XBeePacket sent = packet;
			if (sent == null) {
				try {
					sent = XBeePacket.parsePacket(frame(data, false), XBeeMode.API);
				} catch (RuntimeException e) {
					return;
				}
			}
			for (XBeePacketSendListener listener : packetSendListeners)
				listener.packetSent(sent);
		}
	}

	/**
	 * Builds an API frame: start delimiter, length, data and checksum.
	 */
	static byte[] frame(byte[] data, boolean escaped) {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(XBeePacket.START_DELIMITER);
		int checksum = 0;
		for (byte b : data)
			checksum += b & 0xFF;
		byte[] body = new byte[data.length + 3];
		body[0] = (byte) (data.length >> 8);
		body[1] = (byte) data.length;
		System.arraycopy(data, 0, body, 2, data.length);
		body[body.length - 1] = (byte) (0xFF - (checksum & 0xFF));
		for (byte b : body) {
			int value = b & 0xFF;
			if (escaped && (value == 0x7E || value == 0x7D || value == 0x11 || value == 0x13)) {
				frame.write(0x7D);
				frame.write(value ^ 0x20);
			} else {
				frame.write(value);
			}
		}
		return frame.toByteArray();
	}

	private void write(byte[] bytes) {
		OutputStream out = getOutputStream();
		if (out == null)
			throw new XBeeException(XBeeException.INTERFACE_NOT_OPEN,
					XBeeException.getTypeString(XBeeException.INTERFACE_NOT_OPEN) + " > The device is not connected.");
		synchronized (writeLock) {
			try {
				out.write(bytes);
				out.flush();
			} catch (IOException e) {
				throw new XBeeException(XBeeException.CONNECTION_ERROR, e.getMessage(), e);
			}
		}
	}

	// ------------------------------------------------------------------
	// Raw data (transparent mode).
	// ------------------------------------------------------------------

	private void writeRaw(byte[] data) {
		checkConnected();
		startReader();
		write(data);
		for (XBeeRawSendListener listener : rawSendListeners)
			listener.dataSent(data);
	}

	/**
	 * Sends data in transparent mode and waits for as many bytes in reply.
	 *
	 * @param data Data to send.
	 *
	 * @return The reply.
	 *
	 * @throws XBeeException if the reply does not arrive in time.
	 */
	public byte[] sendRawData(byte[] data) {
		return sendRawData(data, data.length, timeout);
	}

	/**
	 * Sends data in transparent mode and waits for the given number of bytes
	 * in reply.
	 *
	 * @param data Data to send.
	 * @param nBytes Number of bytes of the reply.
	 * @param timeout Timeout in milliseconds.
	 *
	 * @return The reply.
	 *
	 * @throws XBeeException with code 3 if the reply does not arrive in time.
	 */
	public byte[] sendRawData(byte[] data, int nBytes, int timeout) {
		rawWaiters.incrementAndGet();
		try {
			clearRawBuffer();
			writeRaw(data);
			return waitRawData(nBytes, timeout);
		} finally {
			rawWaiters.decrementAndGet();
		}
	}

	private byte[] waitRawData(int nBytes, int timeout) {
		long end = System.currentTimeMillis() + timeout;
		synchronized (rawLock) {
			while (rawBuffer.size() < nBytes) {
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					throw timeoutException("Raw data reply");
				try {
					rawLock.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw timeoutException("Raw data reply");
				}
			}
			byte[] all = rawBuffer.toByteArray();
			rawBuffer.reset();
			rawBuffer.write(all, nBytes, all.length - nBytes);
			return Arrays.copyOf(all, nBytes);
		}
	}

	/**
	 * Sends data in transparent mode; the next data received goes to the
	 * given listener.
	 *
	 * @param data Data to send.
	 * @param listener Listener of the reply.
	 */
	public void sendRawData(byte[] data, XBeeRawReceiveListener listener) {
		rawReceiveListeners.add(new XBeeRawReceiveListener() {
			@Override
			public void dataReceived(byte[] reply) {
				rawReceiveListeners.remove(this);
				listener.dataReceived(reply);
			}
		});
		writeRaw(data);
	}

	/**
	 * Sends data in transparent mode without waiting for a reply.
	 *
	 * @param data Data to send.
	 */
	public void sendRawDataAsync(byte[] data) {
		writeRaw(data);
	}

	private void clearRawBuffer() {
		synchronized (rawLock) {
			rawBuffer.reset();
		}
	}

	/**
	 * Reads a line ended by a carriage return from the raw data.
	 *
	 * @return The line without the carriage return, {@code null} if none
	 *         arrives in time.
	 */
	private String readLine(long timeout) {
		rawWaiters.incrementAndGet();
		try {
			startReader();
			return waitLine(timeout);
		} finally {
			rawWaiters.decrementAndGet();
		}
	}

	private String waitLine(long timeout) {
		long end = System.currentTimeMillis() + timeout;
		synchronized (rawLock) {
			while (true) {
				byte[] all = rawBuffer.toByteArray();
				for (int i = 0; i < all.length; i++) {
					if (all[i] == '\r') {
						rawBuffer.reset();
						rawBuffer.write(all, i + 1, all.length - i - 1);
						return new String(all, 0, i, StandardCharsets.US_ASCII).trim();
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return null;
				try {
					rawLock.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return null;
				}
			}
		}
	}

	// ------------------------------------------------------------------
	// Listeners.
	// ------------------------------------------------------------------

	/**
	 * Adds a listener of the frames received.
	 *
	 * @param listener The listener.
	 */
	public void addPacketReceiveListener(XBeePacketReceiveListener listener) {
		if (isRemote()) {
			getLocalDevice().addPacketReceiveListener(listener);
			return;
		}
		if (!packetReceiveListeners.contains(listener))
			packetReceiveListeners.add(listener);
		if (isConnected())
			startReader();
	}

	/**
	 * Removes a listener of the frames received.
	 *
	 * @param listener The listener.
	 */
	public void removePacketReceiveListener(XBeePacketReceiveListener listener) {
		if (isRemote())
			getLocalDevice().removePacketReceiveListener(listener);
		else
			packetReceiveListeners.remove(listener);
	}

	/**
	 * Adds a listener of the frames sent.
	 *
	 * @param listener The listener.
	 */
	public void addPacketSendListener(XBeePacketSendListener listener) {
		if (!packetSendListeners.contains(listener))
			packetSendListeners.add(listener);
	}

	/**
	 * Removes a listener of the frames sent.
	 *
	 * @param listener The listener.
	 */
	public void removePacketSendListener(XBeePacketSendListener listener) {
		packetSendListeners.remove(listener);
	}

	/**
	 * Adds a listener of the raw data received.
	 *
	 * @param listener The listener.
	 */
	public void addRawReceiveListener(XBeeRawReceiveListener listener) {
		if (!rawReceiveListeners.contains(listener))
			rawReceiveListeners.add(listener);
		if (isConnected())
			startReader();
	}

	/**
	 * Removes a listener of the raw data received.
	 *
	 * @param listener The listener.
	 */
	public void removeRawReceiveListener(XBeeRawReceiveListener listener) {
		rawReceiveListeners.remove(listener);
	}

	/**
	 * Adds a listener of the raw data sent.
	 *
	 * @param listener The listener.
	 */
	public void addRawSendListener(XBeeRawSendListener listener) {
		if (!rawSendListeners.contains(listener))
			rawSendListeners.add(listener);
	}

	/**
	 * Removes a listener of the raw data sent.
	 *
	 * @param listener The listener.
	 */
	public void removeRawSendListener(XBeeRawSendListener listener) {
		rawSendListeners.remove(listener);
	}

	// ------------------------------------------------------------------
	// Discovery.
	// ------------------------------------------------------------------

	/**
	 * Returns whether the device can discover remote devices.
	 *
	 * @return {@code true} if it can.
	 */
	public boolean supportsNodeDiscover() {
		return xbeeProtocol != XBeeProtocol.CELLULAR && xbeeProtocol != XBeeProtocol.XBEE_WIFI
				&& xbeeProtocol != XBeeProtocol.THREAD && xbeeProtocol != XBeeProtocol.WISUN;
	}

	/**
	 * Discovers the remote devices of the network.
	 *
	 * @param timeout Discovery time in milliseconds.
	 * @param initializeDevices {@code true} to read the parameters of each
	 *                          device found.
	 *
	 * @return The devices found.
	 *
	 * @throws InvalidModeException if the device is not in API mode.
	 */
	public ArrayList<XBeeDevice> nodeDiscover(int timeout, boolean initializeDevices) throws InvalidModeException {
		ArrayList<XBeeDevice> devices = new ArrayList<>();
		discoverNodes(timeout, initializeDevices, "ND", device -> {
			devices.add(device);
			return false;
		}, () -> false);
		return devices;
	}

	/**
	 * Discovers the remote devices of the network, reporting them to the
	 * given listener (in this thread).
	 *
	 * @param listener Listener of the discovery.
	 * @param timeout Discovery time in milliseconds.
	 * @param initializeDevices {@code true} to read the parameters of each
	 *                          device found.
	 *
	 * @throws InvalidModeException if the device is not in API mode.
	 */
	public void nodeDiscover(NodeDiscovery.INodeDiscoveryListener listener, int timeout, boolean initializeDevices) throws InvalidModeException {
		discoverNodes(timeout, initializeDevices, "ND", device -> {
			listener.deviceDiscovered(this, device);
			return false;
		}, () -> false);
		listener.discoveryFinished(this);
	}

	/**
	 * Receiver of the devices a discovery finds.
	 */
	interface DeviceCollector {
		/**
		 * Called for each device found.
		 *
		 * @param device The device.
		 *
		 * @return {@code true} to stop the discovery.
		 */
		boolean deviceFound(XBeeDevice device);
	}

	/**
	 * Stop condition of a discovery.
	 */
	interface StopCondition {
		/**
		 * Returns whether the discovery must stop.
		 *
		 * @return {@code true} to stop.
		 */
		boolean isStopped();
	}

	/**
	 * Runs a discovery command ({@code ND} or {@code FN}) on this device
	 * (through its local device if it is remote) and reports each answer as
	 * a remote device.
	 */
	void discoverNodes(int timeout, boolean initializeDevices, String command, DeviceCollector collector, StopCondition stop)
			throws InvalidModeException {
		XBeeDevice local = isRemote() ? getLocalDevice() : this;
		local.checkFrames();
		int id = local.getNextFrameID();
		byte[] data;
		Predicate<byte[]> filter;
		int offset;
		if (isRemote()) {
			data = remoteATFrame(id, new ATCommand(command), address64, address16, true);
			filter = frame -> (frame[0] & 0xFF) == FRAME_REMOTE_AT_COMMAND_RESPONSE && (frame[1] & 0xFF) == id;
			offset = 15;
		} else {
			data = atFrame(id, new ATCommand(command), false);
			filter = frame -> (frame[0] & 0xFF) == FRAME_AT_COMMAND_RESPONSE && (frame[1] & 0xFF) == id;
			offset = 5;
		}
		List<XBee64BitAddress> found = new ArrayList<>();
		local.collect(data, filter, timeout, new FrameCollector() {
			@Override
			public boolean frameCollected(byte[] frame) {
				// An answer without a node ends the discovery.
				if (frame.length <= offset + 10)
					return true;
				XBeeDevice device = local.parseDiscoveredNode(Arrays.copyOfRange(frame, offset, frame.length), initializeDevices);
				if (device == null || found.contains(device.get64bitAddress()))
					return false;
				found.add(device.get64bitAddress());
				return collector.deviceFound(device);
			}

			@Override
			public boolean isStopped() {
				return stop.isStopped();
			}
		});
	}

	/**
	 * Builds a remote device from a node discovery answer: 16-bit address,
	 * 64-bit address, (signal strength on 802.15.4), node identifier ended by
	 * 0, and then, if present, parent address and role.
	 */
	private XBeeDevice parseDiscoveredNode(byte[] answer, boolean initializeDevices) {
		XBee16BitAddress my = new XBee16BitAddress(Arrays.copyOfRange(answer, 0, 2));
		XBee64BitAddress address = new XBee64BitAddress(Arrays.copyOfRange(answer, 2, 10));
		int index = 10;
		int rssi = 0;
		if (xbeeProtocol == XBeeProtocol.RAW_802_15_4 && index < answer.length)
			rssi = answer[index++] & 0xFF;
		int start = index;
		while (index < answer.length && answer[index] != 0)
			index++;
		String ni = new String(answer, start, index - start, StandardCharsets.US_ASCII);
		index++;
		XBee16BitAddress parent = null;
		XBeeDeviceType role = XBeeDeviceType.UNKNOWN;
		if (index + 3 <= answer.length) {
			parent = new XBee16BitAddress(Arrays.copyOfRange(answer, index, index + 2));
			role = XBeeDeviceType.get(answer[index + 2] & 0xFF);
			index += 3;
		}
		// After the status, profile and manufacturer, neighbor answers ({@code FN}) end with the
		// signal strength.
		if (answer.length - index >= 6)
			rssi = answer[answer.length - 1] & 0xFF;
		XBeeDevice device = createRemoteXBeeDevice(this, ni, my, address, role, parent, false);
		device.signalStrength = rssi;
		if (initializeDevices) {
			try {
				device.initializeParameters();
			} catch (XBeeException e) {
				// The device is reported with what the discovery told.
			}
		}
		return device;
	}

	// ------------------------------------------------------------------
	// Secure sessions.
	// ------------------------------------------------------------------

	/**
	 * Returns the secure session with the given remote device.
	 *
	 * @param remoteAddress 64-bit address of the remote device.
	 *
	 * @return The secure session.
	 */
	public SecureSession getSecureSession(XBee64BitAddress remoteAddress) {
		if (isRemote())
			return getLocalDevice().getSecureSession(remoteAddress);
		synchronized (secureSessions) {
			return secureSessions.computeIfAbsent(remoteAddress, address -> new SecureSession(this, address));
		}
	}

	/**
	 * Returns the secure session with the given remote device.
	 *
	 * @param remoteDevice The remote device.
	 *
	 * @return The secure session.
	 */
	public SecureSession getSecureSession(XBeeDevice remoteDevice) {
		return getSecureSession(remoteDevice.get64bitAddress());
	}

	/**
	 * Returns whether a secure session with the given remote device is open.
	 *
	 * @param remoteAddress 64-bit address of the remote device.
	 *
	 * @return {@code true} if it is open.
	 */
	public boolean isSecureSessionActive(XBee64BitAddress remoteAddress) {
		if (isRemote())
			return getLocalDevice().isSecureSessionActive(remoteAddress);
		synchronized (secureSessions) {
			SecureSession session = secureSessions.get(remoteAddress);
			return session != null && session.isActive();
		}
	}

	/**
	 * Returns whether a secure session with the given remote device is open.
	 *
	 * @param remoteDevice The remote device.
	 *
	 * @return {@code true} if it is open.
	 */
	public boolean isSecureSessionActive(XBeeDevice remoteDevice) {
		return isSecureSessionActive(remoteDevice.get64bitAddress());
	}

	// ------------------------------------------------------------------
	// Reader.
	// ------------------------------------------------------------------

	/**
	 * Starts the reader of the incoming data if it does not run on the
	 * current connection.
	 */
	private synchronized void startReader() {
		if (isRemote() || !isConnected())
			return;
		InputStream in = getInputStream();
		if (in == null || (reader != null && reader.running && reader.isAlive() && reader.in == in))
			return;
		if (reader != null)
			reader.running = false;
		reader = new Reader(in);
		reader.start();
	}

	private void stopReader() {
		Reader stopped;
		synchronized (this) {
			stopped = reader;
			reader = null;
		}
		if (stopped == null)
			return;
		stopped.running = false;
		if (stopped != Thread.currentThread()) {
			try {
				stopped.join(500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Takes the state of the given device, which found this local device on
	 * the same interface, and connects through that interface.
	 *
	 * @param probe The device that found it.
	 */
	void adopt(XBeeDevice probe) {
		probe.stopReader();
		mode = probe.mode;
		address64 = probe.address64;
		address16 = probe.address16;
		nodeIdentifier = probe.nodeIdentifier;
		hardwareVersion = probe.hardwareVersion;
		firmwareVersion = probe.firmwareVersion;
		xbeeProtocol = probe.xbeeProtocol;
		compatibilityVersion = probe.compatibilityVersion;
		region = probe.region;
		bootloaderVersion = probe.bootloaderVersion;
		encryptionEnabled = probe.encryptionEnabled;
		bleEnabled = probe.bleEnabled;
		imeiAddress = probe.imeiAddress;
		deviceType = probe.deviceType;
		frameID = probe.frameID;
		atCommandMode = probe.atCommandMode;
		lastCommandModeUse = probe.lastCommandModeUse;
		initialized = true;
		startReader();
	}

	/**
	 * Handles the data read while the device is in transparent or command
	 * mode.
	 */
	private boolean isIdle() {
		return requests.isEmpty() && rawWaiters.get() == 0 && packetReceiveListeners.isEmpty() && rawReceiveListeners.isEmpty();
	}

	private void rawDataReceived(byte[] data) {
		synchronized (rawLock) {
			if (rawBuffer.size() + data.length > MAX_RAW_BUFFER)
				rawBuffer.reset();
			rawBuffer.writeBytes(data);
			rawLock.notifyAll();
		}
		if (!rawReceiveListeners.isEmpty()) {
			notifyListeners(() -> {
				for (XBeeRawReceiveListener listener : rawReceiveListeners)
					listener.dataReceived(data);
			});
		}
	}

	/**
	 * Notifies listeners in the listeners thread of the device, in order, so
	 * that a listener may wait for data the reader must still read.
	 */
	private synchronized void notifyListeners(Runnable notification) {
		if (listenersThread == null) {
			ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, timeout, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
					runnable -> {
				Thread thread = new Thread(runnable, "XBee listeners " + xbeeInterface);
				thread.setDaemon(true);
				return thread;
			});
			executor.allowCoreThreadTimeOut(true);
			listenersThread = executor;
		}
		listenersThread.execute(() -> {
			try {
				notification.run();
			} catch (RuntimeException e) {
				// A failing listener must not stop the others.
				e.printStackTrace();
			}
		});
	}

	/**
	 * Handles a complete API frame (its data, unescaped).
	 */
	private void frameReceived(byte[] data) {
		XBeePacket packet = null;
		if (data.length < 2)
			return;
		for (Request request : requests) {
			if (request.filter.test(data)) {
				if (request.listener != null) {
					requests.remove(request);
					packet = packet != null ? packet : parse(data);
					if (packet != null) {
						XBeePacket received = packet;
						notifyListeners(() -> request.listener.packetReceived(received));
					}
				} else {
					request.answers.offer(data);
				}
			}
		}
		if (!packetReceiveListeners.isEmpty()) {
			packet = packet != null ? packet : parse(data);
			if (packet != null) {
				XBeePacket received = packet;
				notifyListeners(() -> {
					for (XBeePacketReceiveListener listener : packetReceiveListeners)
						listener.packetReceived(received);
				});
			}
		}
	}

	private static XBeePacket parse(byte[] data) {
		try {
			return XBeePacket.parsePacket(frame(data, false), XBeeMode.API);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * A request waiting for frames.
	 */
	private static class Request {
		final Predicate<byte[]> filter;
		final LinkedBlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();
		XBeePacketReceiveListener listener;

		Request(Predicate<byte[]> filter) {
			this.filter = filter;
		}
	}

	/**
	 * Thread reading the data of the connection: API frames in API mode, raw
	 * data in transparent and command mode.
	 */
	private class Reader extends Thread {

		// Variables.
		final InputStream in;
		volatile boolean running = true;
		private final ByteArrayOutputStream frameData = new ByteArrayOutputStream();
		private int state;
		private int length;
		private boolean escapeNext;

		Reader(InputStream in) {
			super("XBee reader " + xbeeInterface);
			this.in = in;
			setDaemon(true);
		}

		@Override
		public void run() {
			byte[] buffer = new byte[1024];
			while (running && isConnected() && getInputStream() == in) {
				int read;
				try {
					read = in.read(buffer);
				} catch (InterruptedIOException e) {
					if (stopIfIdle())
						break;
					continue;
				} catch (IOException e) {
					if (!isConnected())
						break;
					XBeeDevice.sleep(10);
					continue;
				}
				if (read < 0)
					break;
				if (read == 0) {
					if (stopIfIdle())
						break;
					XBeeDevice.sleep(5);
					continue;
				}
				if (usesFrames()) {
					for (int i = 0; i < read; i++)
						frameByte(buffer[i] & 0xFF);
				} else {
					state = 0;
					rawDataReceived(Arrays.copyOf(buffer, read));
				}
			}
		}

		private boolean stopIfIdle() {
			synchronized (XBeeDevice.this) {
				if (isIdle())
					running = false;
				return !running;
			}
		}

		/**
		 * Feeds one byte to the frame parser.
		 */
		private void frameByte(int value) {
			// Without escaping, 0x7E is a data byte inside a frame.
			if (value == XBeePacket.START_DELIMITER && (state == 0 || getCommunicationMode() == XBeeMode.API_ESCAPE)) {
				state = 1;
				length = 0;
				escapeNext = false;
				frameData.reset();
				return;
			}
			if (state == 0)
				return;
			if (getCommunicationMode() == XBeeMode.API_ESCAPE) {
				if (value == 0x7D) {
					escapeNext = true;
					return;
				}
				if (escapeNext) {
					value ^= 0x20;
					escapeNext = false;
				}
			}
			switch (state) {
			case 1:
				length = value << 8;
				state = 2;
				break;
			case 2:
				length |= value;
				state = length == 0 ? 0 : 3;
				break;
			case 3:
				frameData.write(value);
				if (frameData.size() == length)
					state = 4;
				break;
			default:
				byte[] data = frameData.toByteArray();
				int checksum = value;
				for (byte b : data)
					checksum += b & 0xFF;
				state = 0;
				if ((checksum & 0xFF) == 0xFF)
					frameReceived(data);
			}
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ------------------------------------------------------------------
	// Settings change tracking.
	// ------------------------------------------------------------------

	/**
	 * Returns whether all the settings have been read.
	 *
	 * @return {@code true} if they have.
	 */
	public boolean isAllSettingsRead() {
		return allSettingsRead;
	}

	/**
	 * Sets whether all the settings have been read.
	 *
	 * @param allSettingsRead {@code true} if they have.
	 */
	public void setAllSettingsRead(boolean allSettingsRead) {
		this.allSettingsRead = allSettingsRead;
	}

	/**
	 * Returns whether all the settings have been written.
	 *
	 * @return {@code true} if they have.
	 */
	public boolean isAllSettingsWritten() {
		return allSettingsWritten;
	}

	/**
	 * Sets whether all the settings have been written.
	 *
	 * @param allSettingsWritten {@code true} if they have.
	 */
	public void setAllSettingsWritten(boolean allSettingsWritten) {
		this.allSettingsWritten = allSettingsWritten;
	}

	/**
	 * Returns whether the device must leave its network.
	 *
	 * @return {@code true} if it must.
	 */
	public boolean isLeaveNetwork() {
		return leaveNetwork;
	}

	/**
	 * Sets whether the device must leave its network.
	 *
	 * @param leaveNetwork {@code true} if it must.
	 */
	public void setLeaveNetwork(boolean leaveNetwork) {
		this.leaveNetwork = leaveNetwork;
	}

	/**
	 * Sets whether the device must be reset.
	 *
	 * @param resetDevice {@code true} if it must.
	 */
	public void setResetDevice(boolean resetDevice) {
		this.resetDevice = resetDevice;
	}

	/**
	 * Returns the DRM indicator of a cellular device.
	 *
	 * @return The DRM indicator.
	 */
	public int getDrmIndicator() {
		return drmIndicator;
	}

	/**
	 * Sets the DRM indicator of a cellular device.
	 *
	 * @param drmIndicator The DRM indicator.
	 */
	public void setDrmIndicator(int drmIndicator) {
		this.drmIndicator = drmIndicator;
	}

	/**
	 * Returns the modem version of a cellular device.
	 *
	 * @return The modem version.
	 */
	public String getModemVersion() {
		return modemVersion;
	}

	/**
	 * Sets the modem version of a cellular device.
	 *
	 * @param modemVersion The modem version.
	 */
	public void setModemVersion(String modemVersion) {
		this.modemVersion = modemVersion;
	}

	/**
	 * Sets whether the Bluetooth setting changed.
	 *
	 * @param changed {@code true} if it changed.
	 */
	public void setBleEnabledChanged(boolean changed) {
		bleEnabledChanged = changed;
	}

	/**
	 * Sets whether the DRM indicator changed.
	 *
	 * @param changed {@code true} if it changed.
	 */
	public void setDrmIndicatorChanged(boolean changed) {
		drmIndicatorChanged = changed;
	}

	/**
	 * Sets whether the encryption setting changed.
	 *
	 * @param changed {@code true} if it changed.
	 */
	public void setEncryptionChanged(boolean changed) {
		encryptionChanged = changed;
	}

	/**
	 * Sets whether the firmware changed.
	 *
	 * @param changed {@code true} if it changed.
	 */
	public void setFwChanged(boolean changed) {
		fwChanged = changed;
	}

	/**
	 * Sets whether the operating mode changed.
	 *
	 * @param changed {@code true} if it changed.
	 */
	public void setModeChanged(boolean changed) {
		modeChanged = changed;
	}

	/**
	 * Sets whether the modem version changed.
	 *
	 * @param changed {@code true} if it changed.
	 */
	public void setModemVersionChanged(boolean changed) {
		modemVersionChanged = changed;
	}

	/**
	 * Sets whether the node identifier changed.
	 *
	 * @param changed {@code true} if it changed.
	 */
	public void setNameChanged(boolean changed) {
		nameChanged = changed;
	}

	/**
	 * Sets whether the serial port configuration changed.
	 *
	 * @param changed {@code true} if it changed.
	 */
	public void setPortConfigChanged(boolean changed) {
		portConfigChanged = changed;
	}

	/**
	 * Sets whether the role changed.
	 *
	 * @param changed {@code true} if it changed.
	 */
	public void setTypeChanged(boolean changed) {
		typeChanged = changed;
	}

	// ------------------------------------------------------------------
	// Object.
	// ------------------------------------------------------------------

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof XBeeDevice))
			return false;
		XBeeDevice other = (XBeeDevice) obj;
		if (address64 != null && other.address64 != null)
			return address64.equals(other.address64);
		return ipv6Address != null && ipv6Address.equals(other.ipv6Address);
	}

	@Override
	public int hashCode() {
		return address64 != null ? address64.hashCode() : 0;
	}

	@Override
	public String toString() {
		String id = isRemote() ? getAddressString() : String.valueOf(xbeeInterface);
		if (nodeIdentifier == null || nodeIdentifier.isEmpty())
			return id;
		return id + " - " + nodeIdentifier;
	}

	/**
	 * Returns the signal strength last reported for this device.
	 *
	 * @return The signal strength (magnitude of the dBm, or link quality).
	 */
	int signalStrength() {
		return signalStrength;
	}

	/**
	 * Returns the value of a signed byte parameter, for example {@code DB}.
	 */
	int readByteParameter(String parameter) {
		String value = readParameter(parameter, false);
		if (value == null || value.isEmpty())
			return 0;
		return ByteUtils.byteArrayToInt(HexUtils.hexStringToByteArray(value));
	}
}
