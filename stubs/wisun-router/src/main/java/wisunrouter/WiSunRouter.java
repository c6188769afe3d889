package wisunrouter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * <p>Stand-in for a Wi-SUN border router (a device, not part of the product).
 * It is an SSH server (Apache MINA SSHD) with password login that runs each
 * exec request with {@code /bin/sh -c}, so the {@code sed}, {@code awk} and
 * {@code echo} of the caller's command line are the system's own. The
 * {@code ubus} of the router is a shell function that answers
 * {@code ubus call wsbrd <method>} with the JSON this class computes from its
 * state: the router's properties, its nodes and their routing graph.</p>
 *
 * <p>Usage: {@code java -cp CLASSES:CP wisunrouter.WiSunRouter [port [user password [host key file]]]}
 * (defaults: 2222, root, wisun, the temporary directory's
 * {@code wisun-router-hostkey}). It listens on 127.0.0.1 only.</p>
 */
public class WiSunRouter {

	// Constants.
	private static final String HOST = "127.0.0.1";

	private static final int ROLE_BORDER_ROUTER = 0;
	private static final int ROLE_ROUTER = 1;
	private static final int ROLE_END_DEVICE = 2;

	// The ubus client of the router: "ubus call wsbrd <method>" prints the reply held in
	// $WSBRD_<method> and fails as ubus does for anything else.
	private static final String UBUS_FUNCTION =
			"ubus() {\n" +
			"	if [ \"$1\" != call ] || [ \"$2\" != wsbrd ]; then echo 'Command failed: Not found' >&2; return 4; fi\n" +
			"	case \"$3\" in ''|*[!A-Za-z0-9]*) echo 'Command failed: Method not found' >&2; return 3;; esac\n" +
			"	eval \"reply=\\${WSBRD_$3-}\"\n" +
			"	if [ -z \"$reply\" ]; then echo 'Command failed: Method not found' >&2; return 3; fi\n" +
			"	printf '%s\\n' \"$reply\"\n" +
			"}\n";

	// Variables.
	// Properties of the router.
	private final String hwAddress = "00:11:22:33:44:55:00:01";
	private final String domain = "EU";
	private final int panId = 0x1234;
	private final String networkName = "Wi-SUN Network";
	private final int phyModeId = 3;
	private final int chanPlanId = 32;
	private final String ipv6Prefix = "2001:db8:1:0:";

	// Nodes (EUI-64 to role) and the parents of each node; the router itself is the first node.
	private final Map<String, Integer> nodes = new LinkedHashMap<>();
	private final Map<String, List<String>> parents = new LinkedHashMap<>();

	private final String user;
	private final String password;
	private final SshServer sshd;

	/**
	 * Creates the router with its network: two routers joined to the border
	 * router and an end device that has both of them as parents.
	 *
	 * @param port Port to listen on, 0 for a free one.
	 * @param user User name of the SSH login.
	 * @param password Password of the SSH login.
	 * @param hostKey File holding the host key (created on first start).
	 */
	public WiSunRouter(int port, String user, String password, Path hostKey) {
		this.user = user;
		this.password = password;
		addNode(hwAddress, ROLE_BORDER_ROUTER);
		addNode("00:11:22:33:44:55:00:02", ROLE_ROUTER, hwAddress);
		addNode("00:11:22:33:44:55:00:03", ROLE_ROUTER, hwAddress);
		addNode("00:11:22:33:44:55:00:04", ROLE_END_DEVICE, "00:11:22:33:44:55:00:02", "00:11:22:33:44:55:00:03");

		sshd = SshServer.setUpDefaultServer();
		sshd.setHost(HOST);
		sshd.setPort(port);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(hostKey));
		sshd.setPasswordAuthenticator((u, p, session) -> this.user.equals(u) && this.password.equals(p));
		sshd.setCommandFactory((channel, command) -> new ShellCommand(command));
	}

	/**
	 * Starts listening.
	 *
	 * @return The port it listens on.
	 *
	 * @throws IOException if the port cannot be bound.
	 */
	public int start() throws IOException {
		sshd.start();
		return sshd.getPort();
	}

	/**
	 * Stops listening and closes the open sessions.
	 *
	 * @throws IOException if the server cannot be stopped.
	 */
	public void stop() throws IOException {
		sshd.stop(true);
	}

	private void addNode(String eui64, int role, String... parentEui64s) {
		nodes.put(eui64, role);
		parents.put(eui64, Arrays.asList(parentEui64s));
	}

	/**
	 * Returns the IPv6 address of a node: the router's prefix and the
	 * modified EUI-64 (universal/local bit flipped).
	 */
	private String ipv6(String eui64) {
		String[] b = eui64.split(":");
		b[0] = String.format("%02x", Integer.parseInt(b[0], 16) ^ 2);
		try {
			InetAddress a = Inet6Address.getByName(ipv6Prefix + b[0] + b[1] + ":" + b[2] + b[3] + ":" + b[4] + b[5] + ":" + b[6] + b[7]);
			return a.getHostAddress();
		} catch (UnknownHostException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns the reply of each ubus method of wsbrd, computed from the state.
	 */
	private Map<String, String> replies() {
		Map<String, String> replies = new LinkedHashMap<>();
		replies.put("HwAddress", json(Map.of("HwAddress", hwAddress), ""));
		replies.put("WisunDomain", json(Map.of("WisunDomain", domain), ""));
		replies.put("WisunPanId", json(Map.of("WisunPanId", panId), ""));
		replies.put("WisunNetworkName", json(Map.of("WisunNetworkName", networkName), ""));
		replies.put("WisunPhyModeId", json(Map.of("WisunPhyModeId", phyModeId), ""));
		replies.put("WisunChanPlanId", json(Map.of("WisunChanPlanId", chanPlanId), ""));
		List<Object> nodeList = new ArrayList<>();
		List<Object> graph = new ArrayList<>();
		nodes.forEach((eui64, role) -> {
			Map<String, Object> node = new LinkedHashMap<>();
			node.put("EUI64", eui64);
			node.put("IPv6 address", ipv6(eui64));
			node.put("node_role", role);
			nodeList.add(node);
			Map<String, Object> entry = new LinkedHashMap<>();
			entry.put("IPv6 address", ipv6(eui64));
			entry.put("parents", parents.get(eui64).stream().map(this::ipv6).toList());
			graph.add(entry);
		});
		replies.put("Nodes", json(Map.of("Nodes", nodeList), ""));
		replies.put("RoutingGraph", json(Map.of("RoutingGraph", graph), ""));
		return replies;
	}

	/**
	 * Writes a value as JSON the way ubus prints it: one member a line,
	 * indented by tabs.
	 */
	private static String json(Object value, String indent) {
		String in = indent + "\t";
		StringBuilder sb = new StringBuilder();
		if (value instanceof Map<?, ?> map) {
			sb.append("{\n");
			map.forEach((k, v) -> sb.append(in).append('"').append(k).append("\": ").append(json(v, in)).append(",\n"));
			if (!map.isEmpty())
				sb.setLength(sb.length() - 2);
			sb.append('\n').append(indent).append('}');
		} else if (value instanceof List<?> list) {
			sb.append("[\n");
			list.forEach(v -> sb.append(in).append(json(v, in)).append(",\n"));
			if (!list.isEmpty())
				sb.setLength(sb.length() - 2);
			sb.append('\n').append(indent).append(']');
		} else if (value instanceof String s) {
			sb.append('"').append(s).append('"');
		} else {
			sb.append(value);
		}
		return sb.toString();
	}

	/**
	 * An exec request: the command line runs in {@code /bin/sh} with the
	 * router's {@code ubus}.
	 */
	private class ShellCommand implements Command {

		// Variables.
		private final String command;
		private OutputStream out;
		private OutputStream err;
		private ExitCallback callback;
		private Process process;

		ShellCommand(String command) {
			this.command = command;
		}

		@Override
		public void setInputStream(InputStream in) {
		}

		@Override
		public void setOutputStream(OutputStream out) {
			this.out = out;
		}

		@Override
		public void setErrorStream(OutputStream err) {
			this.err = err;
		}

		@Override
		public void setExitCallback(ExitCallback callback) {
			this.callback = callback;
		}

		@Override
		public void start(ChannelSession channel, Environment env) throws IOException {
			ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-c", UBUS_FUNCTION + command);
			pb.redirectInput(new File("/dev/null"));
			replies().forEach((method, reply) -> pb.environment().put("WSBRD_" + method, reply));
			process = pb.start();
			new Thread(() -> {
				int status = 1;
				try {
					Thread errPump = new Thread(() -> pump(process.getErrorStream(), err));
					errPump.start();
					pump(process.getInputStream(), out);
					errPump.join();
					status = process.waitFor();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				callback.onExit(status);
			}).start();
		}

		private void pump(InputStream from, OutputStream to) {
			try {
				from.transferTo(to);
				to.flush();
			} catch (IOException e) {
				// The channel was closed: the rest of the output is dropped.
			}
		}

		@Override
		public void destroy(ChannelSession channel) {
			if (process != null)
				process.destroy();
		}
	}

	/**
	 * Starts the router and serves until the process is stopped.
	 *
	 * @param args [port [user password [host key file]]]
	 *
	 * @throws Exception if the server cannot start.
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 2222;
		String user = args.length > 2 ? args[1] : "root";
		String password = args.length > 2 ? args[2] : "wisun";
		Path hostKey = args.length > 3 ? Paths.get(args[3]) : Paths.get(System.getProperty("java.io.tmpdir"), "wisun-router-hostkey");
		WiSunRouter router = new WiSunRouter(port, user, password, hostKey);
		System.out.println("Wi-SUN border router stand-in on " + HOST + ":" + router.start() + " (user " + user + ")");
		Thread.currentThread().join();
	}
}
