package com.pelviza.xbee;

import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.listeners.XBeePacketSendListener;
import com.pelviza.xbee.listeners.XBeeRawReceiveListener;
import com.pelviza.xbee.listeners.XBeeRawSendListener;
import com.pelviza.xbee.models.ATCommand;
import com.pelviza.xbee.models.ATCommandResponse;
import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xbee.models.NetworkBeacon;
import com.pelviza.xbee.models.SecureSession;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.models.XBeeDeviceType;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.models.XBeeRegion;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.utils.HexUtils;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>This class represents a Wi-SUN border router device managed through
 * {@code ubus} calls over an SSH connection. Most XBee operations are not
 * supported by this device.</p>
 *
 */
public class WiSunUbusDevice extends WiSunDevice {

	// Constants.
	private static final String PROCESS_ID_INIT_PARAMS = "INITIALIZE_PARAMETERS";

	// Commands
	private static final String UBUS_CMD = "ubus call wsbrd %s";

	// Properties
	private static final String PROP_NODES = "Nodes";
	private static final String PROP_HWADDRESS = "HwAddress";
	private static final String PROP_WISUNDOMAIN = "WisunDomain";
	private static final String PROP_WISUNPANID = "WisunPanId";
	private static final String PROP_WISUNNETWORKNAME = "WisunNetworkName";
	private static final String PROP_WISUNPHYMODEID = "WisunPhyModeId";
	private static final String PROP_WISUNCHANPLANID = "WisunChanPlanId";
	private static final String PROP_ROUTINGGRAPH = "RoutingGraph";

	// json params
	private static final String JSON_IPV6 = "IPv6 address";
	private static final String JSON_EUI64 = "EUI64";
	private static final String JSON_NODE_ROLE = "node_role";
	private static final String JSON_PARENTS = "parents";

	// XBee Device Settings.
	private String networkName;
	private int networkId;
	private int wisunPhyMode;
	private int wisunChanPlanId;

	/**
	 * Class constructor. Instantiates a new {@code WiSunUbusDevice} object with
	 * the given SSH parameters.
	 *
	 * @param ip IP address of the SSH server.
	 * @param port Port of the SSH server.
	 * @param user User name of the SSH server.
	 * @param password User password of the SSH server.
	 * @param timeout For SSH connection
	 * @param initialize {@code true} to initialize device parameters,
	 *                {@code false} otherwise.
	 *
	 * @throws XBeeException if a timeout occurs.
	 *
	 * @see WiSunUbusDevice.SSHInterface
	 */
	public WiSunUbusDevice(InetAddress ip, int port, String user, String password, int timeout, boolean initialize) throws XBeeException {
		this(new SSHInterface(ip, port, user, password, timeout), timeout, initialize);
	}

	/**
	 * Class constructor. Instantiates a new {@code WiSunUbusDevice} object with
	 * the given SSH interface.
	 *
	 * @param iface SSH interface to connect to an remote XBee
	 * @param timeout For XBee requests
	 * @param initialize {@code true} to initialize device parameters,
	 *                {@code false} otherwise.
	 *
	 * @throws XBeeException if a timeout occurs
	 *
	 * @see WiSunUbusDevice.SSHInterface
	 */
	public WiSunUbusDevice(SSHInterface iface, int timeout, boolean initialize) throws XBeeException {
		super(iface, timeout, initialize);

		// Without initialization nothing is read from the router; -1 and null mark the network
		// values as unknown.
		if (!initialize) {
			// Initialize device defaults:
			this.mode = XBeeMode.API;
			this.region = XBeeRegion.UNKNOWN;
			this.networkName = null;
			this.networkId = -1;
			this.wisunPhyMode = -1;
			this.wisunChanPlanId = -1;
			this.compatibilityVersion = 0;
			this.bootloaderVersion = null;
			this.microPythonVersion = "";
			this.bleEnabled = false;
			this.deviceType = determineDeviceType();
			this.encryptionEnabled = true;
		}
	}

	@Override
	public void connect() throws XBeeException {
		// An already open session is refused with error 1 rather than reopened.
		if (xbeeInterface.isConnected())
			throw new XBeeException(XBeeException.CONNECTION_ERROR, "Device is already connected.");

		try {
			// Open the connection.
			xbeeInterface.connect();

			performStartup();

			setCancelConfiguration(false);
		} catch (XBeeException e) {
			// Any failure after the session opens closes it again, so the device ends up either
			// fully connected or disconnected. Non-XBee exceptions are wrapped with error code 99.
			disconnect();
			throw e;
		} catch (Exception e) {
			disconnect();
			throw new XBeeException(XBeeException.GENERIC_ERROR, e.getMessage(), e);
		}
	}

	@Override
	public void disconnect() {
		xbeeInterface.disconnect();
	}

	@Override
	public void initializeParameters() throws XBeeException {
		// The state is captured first so the finally block closes only a connection opened here,
		// also when reading fails.
		boolean wasConnected = isConnected();
		try {
			if (!isConnected()) {
				XBee.getXBeeConnectionsManager().connectDevice(this, PROCESS_ID_INIT_PARAMS, false);
			}
			this.initializeParametersLocal();
			// mode and initialized change only after every parameter read succeeded.
			this.mode = XBeeMode.API;
			this.initialized = true;
		} catch (XBeeException e) {
			throw new XBeeException(e.getErrorCode(),
					"Error initializing XBee device parameters > " + e.getMessage(), e);
		} finally {
			if (!wasConnected) {
				XBee.getXBeeConnectionsManager().disconnectDevice(this, PROCESS_ID_INIT_PARAMS, false, false);
			}
		}
	}

	@Override
	public XBeeDeviceType determineDeviceType() {
		// The border router is always reported as a coordinator.
		return XBeeDeviceType.COORDINATOR;
	}

	@Override
	public Inet6Address refreshIPv6Address() {
		String ipv6 = null;
		try {
			// The regex adds a colon after every character pair except the last, so
			// "0011AABBCCDDEEFF" becomes "00:11:aa:bb:cc:dd:ee:ff". If the read fails, ipv6 stays
			// null and the address derived from the 64-bit address is used instead.
			ipv6 = readIPv6(this.address64.toString().replaceAll("..(?!$)", "$0:").toLowerCase());
		} catch (XBeeException e) {}

		this.ipv6Address = getIPv6(ipv6, this.ipv6Address);
		return this.ipv6Address;
	}

	@Override
	public XBeeMode getMode() {
		return this.mode;
	}

	@Override
	public void readDeviceInfo() throws XBeeException {
		// NA.
	}

	@Override
	public void setMode(XBeeMode mode) {
		// NA.
	}

	@Override
	public void setActualMode(XBeeMode actualMode) {
		// NA.
	}

	@Override
	public void changeMode(XBeeMode mode) throws XBeeException, InvalidModeException {
		//NA
	}

	@Override
	public byte[] sendRawData(byte[] data) throws XBeeException {
		//NA
		return new byte[] {};
	}

	@Override
	public byte[] sendRawData(byte[] data, int nBytes, int timeout) throws XBeeException {
		//NA
		return new byte[] {};
	}

	@Override
	public void sendRawData(byte[] data, XBeeRawReceiveListener listener) throws XBeeException {
		//NA
	}

	@Override
	public XBeePacket sendXBeePacket(XBeePacket packet, int timeout) throws InvalidModeException, XBeeException {
		//NA
		return null;
	}

	@Override
	public void sendXBeePacket(XBeePacket packet, XBeePacketReceiveListener packetReceiveListener) throws InvalidModeException, XBeeException {
		//NA
	}

	@Override
	public void enterATCommandMode() throws XBeeException, InvalidModeException {
		//NA
	}

	@Override
	public boolean isInATCommandMode() throws InvalidModeException {
		//NA
		return false;
	}

	@Override
	public void exitATCommandMode(boolean force) throws XBeeException, InvalidModeException {
		//NA
	}

	@Override
	public boolean supportsNodeDiscover() {
		//NA
		return false;
	}

	@Override
	public ArrayList<XBeeDevice> nodeDiscover(int timeout, boolean initializeDevices) throws XBeeException, InvalidModeException {
		//NA
		return new ArrayList<>();
	}

	@Override
	public void nodeDiscover(NodeDiscovery.INodeDiscoveryListener listener, int timeout, boolean initializeDevices) throws XBeeException, InvalidModeException {
		//NA
	}

	@Override
	public String readParameter(String parameter, boolean enterExitCommandMode) throws XBeeException {
		//NA
		return "";
	}

	@Override
	public String readRemoteParameter(String parameter, Inet6Address destinationIPv6Addr) throws XBeeException, InvalidModeException {
		//NA
		return "";
	}

	/**
	 * Unsupported write operations throw RuntimeException, not XBeeException, so callers catching
	 * only XBeeException do not handle them. The read-style calls above return empty values
	 * instead.
	 */
	@Override
	public ATCommandStatus setParameter(String parameter, String value) throws XBeeException {
		//NA
		throw new RuntimeException("Not supported");
	}

	@Override
	public ATCommandStatus setQueueParameter(String parameter, String value) throws XBeeException {
		//NA
		throw new RuntimeException("Not supported");
	}

	@Override
	public ATCommandStatus setParameter(String parameter, String value, boolean enterExitCommandMode) throws XBeeException {
		//NA
		throw new RuntimeException("Not supported");
	}

	@Override
	public ATCommandStatus setQueueParameter(String parameter, String value, boolean enterExitCommandMode) throws XBeeException {
		//NA
		throw new RuntimeException("Not supported");
	}

	@Override
	public ATCommandStatus setRemoteParameter(ATCommand command, XBee64BitAddress destinationAddress, boolean queue) throws XBeeException, InvalidModeException {
		//NA
		throw new RuntimeException("Not supported");
	}

	@Override
	public ATCommandStatus setRemoteParameter(ATCommand command, Inet6Address destinationIPv6Address, boolean queue) throws XBeeException, InvalidModeException {
		//NA
		throw new RuntimeException("Not supported");
	}

	@Override
	public ATCommandResponse sendATCommand(ATCommand command) throws XBeeException {
		//NA
		throw new RuntimeException("Not supported");
	}

	@Override
	public ATCommandResponse sendATCommand(ATCommand command, int timeout) throws XBeeException {
		//NA
		throw new RuntimeException("Not supported");
	}

	@Override
	public ATCommandResponse sendATCommand(ATCommand command, boolean enterExitCommandMode) throws XBeeException {
		//NA
		throw new RuntimeException("Not supported");
	}

	@Override
	public ATCommandResponse sendQueueATCommand(ATCommand command) throws XBeeException {
		//NA
		throw new RuntimeException("Not supported");
	}

	@Override
	public ATCommandResponse sendQueueATCommand(ATCommand command, int timeout) throws XBeeException {
		//NA
		throw new RuntimeException("Not supported");
	}

	@Override
	public ATCommandResponse sendQueueATCommand(ATCommand command, boolean enterExitCommandMode) throws XBeeException {
		//NA
		throw new RuntimeException("Not supported");
	}

	@Override
	public void sendQueueATCommandAsync(ATCommand command) throws XBeeException {
		//NA
		throw new RuntimeException("Not supported");
	}

	@Override
	public void sendQueueATCommandAsync(ATCommand command, boolean enterExitCommandMode) throws XBeeException {
		//NA
		throw new RuntimeException("Not supported");
	}

	@Override
	public ArrayList<ATCommandResponse> sendQueueATCommands(ArrayList<ATCommand> commands) throws XBeeException {
		//NA
		throw new RuntimeException("Not supported");
	}

	@Override
	public void sendATCommandAsync(ATCommand command) throws XBeeException {
		//NA
		throw new RuntimeException("Not supported");
	}

	@Override
	public void sendATCommandAsync(ATCommand command, boolean enterExitCommandMode) throws XBeeException {
		//NA
		throw new RuntimeException("Not supported");
	}

	@Override
	public ArrayList<ATCommandResponse> sendATCommands(ArrayList<ATCommand> commands, boolean enterExitATCommandMode) throws XBeeException {
		//NA
		throw new RuntimeException("Not supported");
	}

	@Override
	public void addPacketSendListener(XBeePacketSendListener listener) {
		//NA
	}

	@Override
	public void removePacketSendListener(XBeePacketSendListener listener) {
		//NA
	}

	@Override
	public void addRawSendListener(XBeeRawSendListener listener) {
		//NA
	}

	@Override
	public void removeRawSendListener(XBeeRawSendListener listener) {
		//NA
	}

	@Override
	public void addRawReceiveListener(XBeeRawReceiveListener listener) {
		//NA
	}

	@Override
	public void removeRawReceiveListener(XBeeRawReceiveListener listener) {
		//NA
	}

	@Override
	public void addPacketReceiveListener(XBeePacketReceiveListener listener) {
		//NA
	}

	@Override
	public void removePacketReceiveListener(XBeePacketReceiveListener listener) {
		//NA
	}

	/**
	 * Ignoring this keeps the SSHInterface given at construction, which every cast to SSHInterface
	 * in this class relies on.
	 */
	@Override
	public void setXBeeInterface(XBeeInterface xbeeInterface) {
		//NA
	}

	@Override
	public ATCommandStatus applyChanges() throws XBeeException, InvalidModeException {
		//NA
		throw new RuntimeException("Not supported");
	}

	@Override
	public ATCommandStatus saveSettings() throws XBeeException, InvalidModeException {
		//NA
		throw new RuntimeException("Not supported");
	}

	@Override
	public ArrayList<NetworkBeacon> scanNetworks(boolean removeDuplicates) throws XBeeException {
		//NA
		throw new RuntimeException("Not supported");
	}

	@Override
	public ArrayList<NetworkBeacon> scanNetworks(boolean removeDuplicates, int timeout) throws XBeeException {
		//NA
		throw new RuntimeException("Not supported");
	}

	@Override
	public SecureSession getSecureSession(XBee64BitAddress remoteAddress) {
		//NA
		throw new RuntimeException("Not supported");
	}

	/*** WISUN's own methods ***/

	public String getNetworkName() {
		return this.networkName;
	}

	public int getNetworkId() {
		return this.networkId;
	}

	public int getWisunPhyMode() {
		return this.wisunPhyMode;
	}

	public int getWisunChannelPlanId() {
		return this.wisunChanPlanId;
	}

	private Response getNodesJSON() throws XBeeException {
		String cmd = String.format(UBUS_CMD, PROP_NODES);
		try {
			// Runs with the SSH interface's default timeout.
			return ((SSHInterface) xbeeInterface).exeCommand(cmd);
		} catch (IOException | JSchException e) {
			throw new XBeeException(e);
		}
	}

	/**
	 * Execute commands in DeviceXBee
	 * @param cmd - command to run
	 * @param timeout - wait response in ms
	 * @return response
	 * @throws XBeeException if a timeout occurs
	 */
	private Response exeCommand(String cmd, int timeout) throws XBeeException {
		try {
			return ((SSHInterface) xbeeInterface).exeCommand(cmd, timeout);
		} catch (IOException | JSchException e) {
			throw new XBeeException(e);
		}
	}

	/**
	 * Performs some actions on XBee start
	 * @throws XBeeException if a timeout occurs
	 */
	private void performStartup() throws XBeeException {
		// Nothing is done once both versions are known. Otherwise the protocol is set to WISUN,
		// which startFindNodesProcess requires.
		if (hardwareVersion != null && firmwareVersion != null)
			return;

		this.xbeeProtocol = XBeeProtocol.WISUN;
	}

    /**
     * Reads the device parameters (hardware address, domain, PAN ID, network
     * name, PHY mode and channel plan) and sets the rest of the device
     * information to its defaults.
     *
     * @throws XBeeException if an exception generated in parameters reading
     */
    private void initializeParametersLocal() throws XBeeException {
    	// The six ubus replies are merged into one JSON object. sed strips the braces from each
    	// reply, a comma is echoed between replies, and a single pair of braces wraps them all.
    	// For example, {"WisunPanId": 7} and {"WisunPhyModeId": 2} become {"WisunPanId":
    	// 7,"WisunPhyModeId": 2}. The last reply is followed directly by the closing brace, so no
    	// trailing comma is produced. sed also removes any brace inside a reply value.
    	final String rm_curly_brackets = " | sed 's/[{}]//g';";
    	final String add_comma = "echo -n ',';";
    	String cmd =
		       "echo -n '{'; " +
		       String.format(UBUS_CMD, PROP_HWADDRESS) + rm_curly_brackets +
		       add_comma +
		       String.format(UBUS_CMD, PROP_WISUNDOMAIN) + rm_curly_brackets +
		       add_comma +
		       String.format(UBUS_CMD, PROP_WISUNPANID) + rm_curly_brackets +
		       add_comma +
		       String.format(UBUS_CMD, PROP_WISUNNETWORKNAME) + rm_curly_brackets +
		       add_comma +
		       String.format(UBUS_CMD, PROP_WISUNPHYMODEID) + rm_curly_brackets +
		       add_comma +
		       String.format(UBUS_CMD, PROP_WISUNCHANPLANID) + rm_curly_brackets +
		       "echo '}'";
		String resp;
		String eui64;
		String domain;
		try {
			Response r = ((SSHInterface) xbeeInterface).exeCommand(cmd);
			if (r.status != 0)
				throw new XBeeException(XBeeException.GENERIC_ERROR, "Could not read device information (" + r.error + ")");

			resp = r.output;
			eui64 = "";
			domain = "";
		} catch (IOException | JSchException e) {
			throw new XBeeException(e);
		}

        try {
			// Every key is required. A missing key, or a non-integer PAN ID, PHY mode or channel
			// plan, fails the read with error 99, and fields assigned before the failing key keep
			// their new values.
			JSONObject json = new JSONObject(resp);
			eui64 = json.getString(PROP_HWADDRESS);
			domain = json.getString(PROP_WISUNDOMAIN);
			networkId = json.getInt(PROP_WISUNPANID);
			networkName = json.getString(PROP_WISUNNETWORKNAME);
			wisunPhyMode = json.getInt(PROP_WISUNPHYMODEID);
			wisunChanPlanId = json.getInt(PROP_WISUNCHANPLANID);
		} catch (JSONException e) {
			throw new XBeeException(XBeeException.GENERIC_ERROR, "Could not read device information", e);
		}
		// The hardware address arrives colon-separated; the colons are removed before parsing.
		this.address64 =  new XBee64BitAddress(eui64.replace(":",""));
		// This is the same colon conversion as in refreshIPv6Address, but here a failed read
		// propagates instead of falling back.
		this.ipv6Address = getIPv6(readIPv6(this.address64.toString().replaceAll("..(?!$)", "$0:").toLowerCase()), this.ipv6Address);
		this.nodeIdentifier = "";

		// The default shares the first branch, so the listed domains and any domain not named
		// below map to WS_UNKNOWN. Only NA, EU and IN get a specific region. Where default sits
		// does not change matching.
		switch (domain) {
			case "AZ_NZ":
			case "BZ":
			case "CN":
			case "HK":
			case "KR":
			case "MY":
			case "MX":
			case "PH":
			case "SG":
			case "TH":
			case "VN":
			case "JP":
			default:
				region = XBeeRegion.WS_UNKNOWN;
				break;
			case "NA":
				region = XBeeRegion.WS_USA;
				break;
			case "EU":
				region = XBeeRegion.WS_EUROPE;
				break;
			case "IN":
				region = XBeeRegion.WS_INDIA;
				break;
		}

		this.compatibilityVersion = 0;
		this.bootloaderVersion = null;
		this.microPythonVersion = "";
		this.bleEnabled = false;
		this.deviceType = determineDeviceType();
		this.encryptionEnabled = true;
    }

	/**
	 * Null means the read found nothing, so the address is derived from the 64-bit address. An
	 * empty or unresolvable string keeps defaultIPv6.
	 */
	private Inet6Address getIPv6(String ipv6, Inet6Address defaultIPv6) {
		Inet6Address ipv6Address = defaultIPv6;
		if (ipv6 == null) {
			ipv6Address = getInet6FromMac(this.address64);
		} else if (!ipv6.isEmpty()){
			try {
				ipv6Address = (Inet6Address) Inet6Address.getByName(ipv6);
			} catch (UnknownHostException e) {}
		}
		return ipv6Address;
	}

	/**
	 * Gets the IPV6 address of the device
	 * @param address64 64 bit address of the device
	 * @return IPV6 address related with a 64 bit address
	 */
	private static  Inet6Address getInet6FromMac(XBee64BitAddress address64) {
		byte[] bytes = Arrays.copyOf(address64.getValue(), address64.getValue().length);
		// Flipping 0x02 in the first byte toggles the universal/local bit, as in the modified
		// EUI-64 interface identifier; a first byte of 0x00 becomes 0x02. The bytes are copied so
		// the flip never touches the array getValue returned.
		bytes[0] ^= (1 << 1); // Start by flipping 7th bit

		try {
			// The 8-byte prefix plus the 8-byte identifier gives the 16 bytes getByAddress needs.
			// For example, identifier 0211AABBCCDDEEFF gives fd12::211:aabb:ccdd:eeff. Any other
			// length ends in UnknownHostException and a null result.
			return (Inet6Address) Inet6Address.getByAddress(HexUtils.hexStringToByteArray("FD12000000000000" + HexUtils.byteArrayToHexString(bytes)));
		} catch (UnknownHostException e) {
			return null;
		}
	}

	/**
	 * Gets the IPV6 address from its 64 bit address
	 * @param eui64 64 bit address of the node, with bytes separated by ':'
	 * @return the IPV6 address as string
	 * @throws XBeeException if a timeout occurs
	 */
	private String readIPv6(String eui64) throws XBeeException {
		String cmd = String.format(UBUS_CMD, PROP_NODES);
		// awk sets a flag at the first line containing the EUI-64. It then prints the third
		// whitespace-separated field of the next line holding "IPv6 address", with quotes and
		// commas removed, and stops. This relies on the address line coming after the EUI-64 line
		// and on the key being two words. For the line "IPv6 address": "fd12::1", the third field
		// is "fd12::1", and the result is fd12::1.
		cmd += String.format(" | awk -v eui=\"%s\" '$0 ~ eui {f=1} f && /\"%s\"/ {gsub(/[\",]/,\"\",$3); print $3; exit}'", eui64.toLowerCase(), JSON_IPV6);
		try {
			Response r = ((SSHInterface) xbeeInterface).exeCommand(cmd);
			if (r.status != 0)
				throw new XBeeException(XBeeException.GENERIC_ERROR, "Could not read device information (" + r.error + ")");

			// Empty output means no match and gives null, which getIPv6 turns into an address
			// derived from the 64-bit address. A non-zero exit status raises an XBeeException.
			return r.output != null && !r.output.isEmpty() ? r.output.trim() : null;
		} catch (IOException | JSchException | XBeeException e) {
			throw new XBeeException(e);
		}
	}

	/**
	 * This class represents a SSH connection to a remote XBee device. This
	 * class is used by the WiSunUbusDevice to perform the connection.
	 *
	 * @see WiSunUbusDevice
	 */
	public static class SSHInterface implements XBeeInterface {

		private InetAddress ip;
		private int port;
		private String user;
		private String pwd;
		private int timeout;
		private Session session;

		/**
		 * Class constructor. Instantiates a new {@code SSHInterface} object
		 * with the given parameters.
		 *
		 * @param ip IP address of the SSH server.
		 * @param port Port of the SSH server.
		 * @param username User name of the SSH server.
		 * @param password User password of the SSH server.
		 * @param timeout For SSH connection
		 */
		public SSHInterface(InetAddress ip, int port, String username, String password, int timeout) {
			// A port or timeout below zero falls back to 22 or 5000 ms; zero is kept as given.
			if (ip == null)
				throw new IllegalArgumentException("Host address cannot be null");
			if (password == null)
				throw new IllegalArgumentException("Password cannot be null");

			this.ip = ip;
			this.port = port;
			this.user = username;
			this.pwd = password;
			this.timeout = timeout;

			if (port < 0)
				this.port = 22;
			if (timeout < 0)
				this.timeout = 5000;
		}

		public InetAddress getIPAddress() {
			return ip;
		}

		public int getPort() {
			return port;
		}

		/**
		 * An open session is reopened so the new address takes effect; a closed one picks it up on
		 * the next connect.
		 */
		public void setIPAddress(InetAddress ipAddress) throws XBeeException {
			this.ip = ipAddress;
			if (isConnected()) {
				disconnect();
				connect();
			}
		}

		public void setCredentials(String user, String password) {
			this.user = user;
			this.pwd = password;
		}

		@Override
		public String toString() {
			return user + "@" + ip.getHostName() + ":" + port;
		}

		@Override
		public void connect() throws XBeeException {
			JSch jsch = new JSch();
			try {
				jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");
				session = jsch.getSession(user, ip.getHostAddress(), port);
				session.setPassword(pwd);
				Properties config = new Properties();
				// zlib compression is offered first, with no compression as the fallback, in both
				// directions.
				config.put("compression.s2c", "zlib,none");
				config.put("compression.c2s", "zlib,none");

				session.setConfig(config);
				session.setTimeout(timeout);
				// known_hosts stores hosts on a non-default port as "[host]:port", while port 22
				// uses the bare address. This lookup must use the same form to find a stored key.
				String hostKeyName = port == 22 ? ip.getHostAddress() : "[" + ip.getHostAddress() + "]:" + port;
				HostKey[] knownKeys = jsch.getHostKeyRepository().getHostKey(hostKeyName, null);
				// Yes/no prompts are answered yes only when known_hosts has no key for this host
				// yet.
				session.setUserInfo(new SSHUserInfo(knownKeys == null || knownKeys.length == 0));
				session.connect();
			} catch (JSchException e) {
				throw new XBeeException(e);
			}
		}

		@Override
		public void disconnect() {
			if (session != null) {
				// Close the connection.
				session.disconnect();
			}
		}

		@Override
		public boolean isConnected() {
			if (session == null)
				return false;
			return session.isConnected();
		}

		@Override
		public InputStream getInputStream() { return null; }

		@Override
		public OutputStream getOutputStream() { return null; }

		/**
		 * Exec commands in remote XBee
		 * @param cmd command to execute
		 * @return Response with the output, the errors and the exit status
		 * @throws IOException
		 * @throws JSchException
		 */
		protected Response exeCommand(String cmd) throws IOException, JSchException {
			// -1 selects the interface's own timeout.
			return exeCommand(cmd, -1L);
		}

		/**
		 * Exec commands in remote XBee
		 * @param cmd command to execute
		 * @param timeout number of milliseconds before the alarm
		 * @return Response with the output, the errors and the exit status
		 * @throws IOException
		 * @throws JSchException
		 */
		protected Response exeCommand(String cmd, long timeout) throws IOException, JSchException {
			Response resp = new Response();

			final StringBuilder out = new StringBuilder();
			final StringBuilder error = new StringBuilder();

			IProcessListener printListener = new IProcessListener() {

				@Override
				public void printLine(String message) {
					// readLine strips line terminators, so each line gets "\n" back. Output and
					// error text are collected separately.
					out.append(message).append("\n");
				}

				@Override
				public void stopProcess() {
				}

				@Override
				public boolean isStopped() {
					return false;
				}

				@Override
				public void printError(String errorMessage) {
					error.append(errorMessage).append("\n");
				}

				@Override
				public void setOutputStream(OutputStream os) {
				}
			};

			resp.status = exeCommand(cmd, printListener, timeout);
			resp.error = error.toString();
			resp.output = out.toString();
			return resp;
		}

		/**
		 * Exec commands in remote XBee with listener
		 * @param cmd command to execute
		 * @param listener receives the output and error lines, may be null
		 * @param timeout number of milliseconds before the alarm
		 * @return the return status of the program executed, which is different from 0 if something went wrong
		 * @throws JSchException
		 * @throws IOException
		 */
		public synchronized int exeCommand(String cmd, IProcessListener listener, long timeout) throws JSchException, IOException {
			// Synchronized so commands on one session run one at a time. Each command gets its own
			// exec channel, closed in the finally block.
			ChannelExec channel = (ChannelExec) session.openChannel("exec");
			channel.setCommand(cmd);
			BufferedReader in = new BufferedReader(new InputStreamReader(channel.getInputStream()));
			BufferedReader errReader = new BufferedReader(new InputStreamReader(channel.getErrStream()));
			String line;

			if (listener != null)
				listener.setOutputStream(channel.getOutputStream());

			try {
				// this.timeout bounds opening the channel. The timeout argument, or this.timeout
				// when it is negative, bounds the whole command through the disconnect timer; 0
				// starts no timer.
				channel.connect(this.timeout);
				startDisconnectTimer(channel, timeout < 0 ? this.timeout : timeout);

				// stdout is read to its end before stderr is read. With a null listener, lines are
				// still read and discarded.
				while ((line = in.readLine()) != null) {
					if (listener == null)
						continue;
					if (listener.isStopped())
						break;
					listener.printLine(line);
				}

				while ((line = errReader.readLine()) != null) {
					if (listener == null)
						continue;
					if (listener.isStopped())
						break;

					listener.printError(line);
				}
				// -1 signals a stop requested by the listener, not the remote exit status.
				if (listener != null && listener.isStopped()) {
					return -1;
				}

				return channel.getExitStatus();
			} finally {
				channel.disconnect();
			}
		}

		/**
		 * Start alarm to stop process
		 * @param channel to stop
		 * @param timeout number of milliseconds before the alarm
		 */
		private void startDisconnectTimer(Channel channel, long timeout) {
			// A timeout of zero means no limit.
			if (timeout == 0)
				return;
			Thread timer = new Thread() {
				public void run() {
					// The timer polls every tenth of the timeout. It disconnects the channel once
					// the channel has closed or the time runs out, which ends the blocked reads in
					// exeCommand. With 5000 ms it checks every 500 ms, at most ten times.
					// Interrupts are ignored and the count still advances.
					long waitingInterval = timeout / 10;
					long waitingMillisecond = 0;
					while (!channel.isClosed()) {
						if (waitingMillisecond >= timeout)
							break;
						try {
							Thread.sleep(waitingInterval);
						} catch (InterruptedException e) {
						}
						waitingMillisecond += waitingInterval;
					}
					channel.disconnect();
				}
			};
			timer.start();
		}
	}

	/**
	 * Interface to run external processes
	 * @see SSHInterface
	 */
	interface IProcessListener {
		public void stopProcess();
		boolean isStopped();
		void printLine(String message);
		void printError(String errorMessage);
		void setOutputStream(OutputStream os);
	}

	/**
	 * Wisun's response as string. It may be a json or an error
	 */
	static class Response {
		String output;
		String error;
		/**
		 * Holds the remote exit status, or -1 when the listener stopped reading.
		 */
		int status;
	}

	/**
	 * Answers the SSH session prompts: no credentials are provided and
	 * yes/no questions are accepted only for a host that has no key in the
	 * known hosts file yet.
	 */
	static class SSHUserInfo implements UserInfo, UIKeyboardInteractive {

		private final boolean acceptNewHostKey;

		/**
		 * Without an argument, new host keys are not accepted.
		 */
		SSHUserInfo() {
			this(false);
		}

		SSHUserInfo(boolean acceptNewHostKey) {
			this.acceptNewHostKey = acceptNewHostKey;
		}

		@Override
		public String getPassword() {
			// The password is set on the session in connect; password and passphrase prompts here
			// are declined.
			return null;
		}

		@Override
		public boolean promptYesNo(String str) {
			return acceptNewHostKey;
		}

		@Override
		public String getPassphrase() {
			return null;
		}

		@Override
		public boolean promptPassphrase(String message) {
			return false;
		}

		@Override
		public boolean promptPassword(String message) {
			return false;
		}

		@Override
		public void showMessage(String message) {
		}

		@Override
		public String[] promptKeyboardInteractive(String destination, String name, String instruction, String[] prompt, boolean[] echo) {
			// Returning null declines keyboard-interactive authentication.
			return null;
		}
	}

	/**
	 * This interface is used in operations as Nodes discovery, where several local or remote WiSunDevice are found.
	 * @see NodesFinder#findNodes(INodesFinderListener)
	 */
	public interface INodesFinderListener {
		/**
		 * Called when a new remote XBee has been found during a discover node
		 * process.
		 *
		 * @param discoveredDevice the new node found
		 * @param parents list of modem devices with routes the searched.
		 *                WiSunDevice.ipv6Address can be null
		 */
		void nodeFound(XBeeDevice discoveredDevice, List<XBeeDevice> parents);

		/**
		 * Called when a new error in the process is reached
		 * @param error the message
		 */
		void processError(String error);

		/**
		 * Called when the process is finished
		 */
		void processFinished();
	}

	/**
	 * A class that using the nodes json and route json find all the nodes related to an {@code xbeeSSH} object.
	 */
	public static class NodesFinder{

		/**
		 * Constant that defines the identifier to the NODES_FINDER process, which is stored in {@code XBeeConnectionsManager}
		 */
		private static final String PROCESS_ID_NODES_FINDER = "NODES_FINDER";

		/**
		 * Local XBee where the test will run
		 */
		private WiSunUbusDevice xbee;
		private int timeout = 10000;

		/**
		 * Creates a Device to test the nodes associated with an xbee of our network
		 * @param xbee local xbee to be tested
		 * @param timeout in seconds
		 */
		public NodesFinder(WiSunUbusDevice xbee, int timeout) {
			this.xbee = xbee;
			// The timeout is given in seconds: 10 becomes 10000 ms. 0 leaves the routing graph
			// query without a time limit, and a negative value falls back to the SSH timeout.
			this.timeout = timeout * 1000;
		}

		/**
		 * Finds all {@code WiSunDevice} associated to an xbee of our network asynchronously
		 * @param listener to retrieve process events
		 * @throws XBeeException if the process cannot be performed, this is when the listener is null
		 */
		public void findNodes(INodesFinderListener listener) throws XBeeException {
			// Checked here because the worker thread reports both errors and results through the
			// listener.
			if (listener == null)
				throw new XBeeException(XBeeException.INVALID_ARGUMENT, "Listener cannot be null.");

			Thread findNodesThread = new Thread() {
				public void run() {
					// Runs on its own thread. Errors reach processError, and processFinished is
					// not called after an error.
					try {
						startFindNodesProcess(listener);
					} catch (XBeeException e) {
						listener.processError(e.getMessage());
					} catch (InvalidModeException e) {
						listener.processError(e.getMessage());
					}
				}
			};
			findNodesThread.start();
		}

		public void stop() { }

		/**
		 * Method in charge of starting the Node find process.
		 * @param listener to notify the process events
		 * @return the nodes found
		 * @throws InvalidModeException if we are not in API mode
		 * @throws XBeeException if a timeout occurs
		 */
		final List<XBeeDevice> startFindNodesProcess(INodesFinderListener listener) throws XBeeException, InvalidModeException {
			List<XBeeDevice> devices = new ArrayList<>();

			if (xbee.getXBeeProtocol() != XBeeProtocol.WISUN)
				throw new XBeeException(XBeeException.OPERATION_NOT_SUPPORTED,
						"Nodes find not supported for this protocol");

			// Only a connection opened by this process is closed in the finally block.
			boolean wasConnected = true;
			// Connect the device if it is not connected yet.
			if (!xbee.isConnected()) {
				wasConnected = false;
				XBee.getXBeeConnectionsManager().connectDevice(xbee, PROCESS_ID_NODES_FINDER);
			}

			try {
				// Get RoutingGraph
				String cmd = String.format(UBUS_CMD, PROP_ROUTINGGRAPH);
				String routingResp;
				try {
					// Only the routing graph query uses the finder's timeout; the nodes query uses
					// the SSH interface default.
					Response r = xbee.exeCommand(cmd, timeout);
					if (r.status != 0)
						throw new XBeeException(XBeeException.GENERIC_ERROR, "Could not get nodes (" + r.error + ")");
					routingResp = r.output;
				} catch (XBeeException e) {
					throw new XBeeException(e);
				}

				// Get Nodes
				Response r = xbee.getNodesJSON();
				if (r.status != 0)
					throw new XBeeException(XBeeException.GENERIC_ERROR, "Could not get nodes (" + r.error + ")");

				// Get list of nodes with the addresses of their parents
				Map<WiSunDevice, List<XBee64BitAddress>> foundDevices = getNodesFromJSON(routingResp, r.output);

				// Get ParentNodes for each node
				foundDevices.forEach((node, parents) -> {
					// Nodes with no resolved parent are neither reported nor returned. Callbacks
					// follow HashMap order, not routing graph order.
					if (parents.size() > 0) {
						List<XBeeDevice> pList = new ArrayList<>();
						for (int i = 0; i < parents.size(); i++) {
							final int index = i;
							WiSunDevice p = foundDevices.keySet().stream()
									.filter(n -> n.get64bitAddress().equals(parents.get(index)))
									.findFirst()
									.orElse(null);
							if (p != null) {
								// When the parent is the local router, the local device object is
								// listed first, followed by its entry from the map.
								if (p.get64bitAddress().equals(xbee.get64bitAddress()) && !pList.contains(xbee))
									pList.add(xbee);

								if (!pList.contains(p))
									pList.add(p);
							}
						}
						listener.nodeFound(node, pList);

						//Add the new node to the list that we are building in this process
						synchronized (devices) {
							devices.add(node);
						}
					}
				});
				listener.processFinished();
			} finally {
				//Disconnect the device in the event it was not previously connected
				if (!wasConnected)
					XBee.getXBeeConnectionsManager().disconnectDevice(xbee, PROCESS_ID_NODES_FINDER);
			}
			return devices;
		}

		/**
		 * Create the list of nodes that has founded our network
		 * @param routingResp over which we will add the information provided by nodes
		 * @param nodesResp json with the information of the nodes
		 * @return the map containing the devices in our network with its parents
		 * @throws XBeeException if a timeout occurs
		 */
		private Map<WiSunDevice, List<XBee64BitAddress>> getNodesFromJSON(String routingResp, String nodesResp)
				throws XBeeException {
			Map<WiSunDevice, List<XBee64BitAddress>> foundDevices = new HashMap<>();
			try {
				JSONArray routingNodes = new JSONObject(routingResp).getJSONArray(PROP_ROUTINGGRAPH);
				JSONArray nodesNodes = new JSONObject(nodesResp).getJSONArray(PROP_NODES);

				// Map each node's IPv6 address to its JSON object
				Map<Inet6Address, JSONObject> ipv6ToNode = new HashMap<>();
				// Nodes without an IPv6 address, or with one that does not parse as IPv6, are left
				// out. A later node with the same address replaces an earlier one.
				for (int j = 0; j < nodesNodes.length(); j++) {
					JSONObject node = nodesNodes.getJSONObject(j);
					String ipv6 = node.optString(JSON_IPV6, null);
					if (ipv6 != null && !ipv6.isEmpty()) {
						try {
							InetAddress inetAddr = InetAddress.getByName(ipv6);
							if (inetAddr instanceof Inet6Address)
								ipv6ToNode.put((Inet6Address) inetAddr, node);
						} catch (UnknownHostException ignored) {}
					}
				}

				for (int i = 0; i < routingNodes.length(); i++) {
					// Entries that cannot be resolved come back null and are skipped.
					RouteGraphEntry rg = getRouteGraphEntry(routingNodes.getJSONObject(i), ipv6ToNode);
					if (rg != null)
						foundDevices.put(rg.device, rg.parentAddrs);
				}
				return foundDevices;
			} catch (JSONException e) {
				throw new XBeeException(e);
			}
		}

		private RouteGraphEntry getRouteGraphEntry(JSONObject node, Map<Inet6Address, JSONObject> ipv6ToNode)
				throws XBeeException {

			RouteGraphEntry rg = new RouteGraphEntry();
			Inet6Address ipv6;
			try {
				// A missing or unparsable address drops the entry.
				ipv6 = (Inet6Address) Inet6Address.getByName(node.getString(JSON_IPV6));
			} catch (UnknownHostException | JSONException e) {
				return null;
			}

			rg.device = new WiSunDevice(xbee, ipv6, false);
			rg.device.xbeeProtocol = XBeeProtocol.WISUN;
			rg.device.nodeIdentifier = "";

			try {
				JSONObject matchedNode = ipv6ToNode.get(ipv6);
				// A routing entry is kept only if its address appears in the nodes listing; a
				// missing EUI64, node_role or parents key drops it too. Parents that do not parse
				// or are not in the listing are skipped.
				if (matchedNode != null) {
					rg.device.address64 = new XBee64BitAddress(matchedNode.getString(JSON_EUI64).replace(":", ""));
					rg.device.deviceType = XBeeDeviceType.get(matchedNode.getInt(JSON_NODE_ROLE));

					JSONArray parents = node.getJSONArray(JSON_PARENTS);
					for (int i = 0; i < parents.length(); i++) {
						Inet6Address parentIpV6;
						try {
							parentIpV6 = (Inet6Address) Inet6Address.getByName(parents.getString(i));
						} catch (UnknownHostException ignored) {
							continue;
						}

						JSONObject parentNode = ipv6ToNode.get(parentIpV6);
						if (parentNode != null)
							rg.parentAddrs.add(new XBee64BitAddress(parentNode.getString(JSON_EUI64).replace(":", "")));
					}
					return rg;

				} else {
					return null;
				}
			} catch (JSONException e) {
				return null;
			}
		}
	}

	// A small helper class for node and its XBee ParentNodes
	private static class RouteGraphEntry {
		WiSunDevice device;
		/**
		 * Starts empty; a node whose parents all fail to resolve keeps an empty list.
		 */
		List<XBee64BitAddress> parentAddrs = new ArrayList<>();
	}
}
