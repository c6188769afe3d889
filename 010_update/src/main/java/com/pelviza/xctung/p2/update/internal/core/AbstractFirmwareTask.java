package com.pelviza.xctung.p2.update.internal.core;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.ftp.core.FtpCallback;
import com.pelviza.xctung.ftp.core.FtpConnection;
import com.pelviza.xctung.ftp.core.FtpFile;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.osgi.util.NLS;

/**
 * An abstract representation of a task dealing with firmware update.
 * 
 */
public abstract class AbstractFirmwareTask {
	
	// Abstract sub-tasks names
	protected static final String CONNECTING_TASK = "Connecting to the server...";
	
	// Error messages
	protected static final String ERROR_CONNECTING = "Error while connecting.";
	protected static final String ERROR_LOGGING_IN = "Error while logging in.";
	
	protected static final String RELEASE_NOTES_NAME_PATTERN = "93";
	
	protected static final String REMOTE_FORCE_UPDATES_TABLE = "force_updates_table.txt";
	
	protected static double CONNECTION_WORK_WEIGHT = 2;
	protected static double DOWNLOAD_WORK_WEIGHT = 94;
	
	protected static final File FIRMWARES_DIR = new File(XctungPlugin.getFirmwaresDirPath());
	
	protected FtpFile root = null;
	protected FtpConnection ftp = null;
	private String errorMainTaskMessage;
	protected FtpCallback ftpCallBack = null;
	
	public static final Object FAMILY = new Object();
	
	protected static final MutexRule rule = new MutexRule();
	
	/*
	 * Main monitor message that describes the global Job task.
	 */
	protected String mainTaskMessage;
	
	public AbstractFirmwareTask(String mainTaskMessage, String errorMainTaskMessage) {
		this.mainTaskMessage = mainTaskMessage;
		this.errorMainTaskMessage = errorMainTaskMessage;
	}
	
	/**
	 * Connects to the XBEE server.
	 * 
	 * @param address The address to connect to.
	 * @param port The remote port.
	 * @param user The FTP user name.
	 * @param password The user's password.
	 * @param connectionTimeout The connection timeout.
	 * @param readTimeout The read timeout.
	 * @param monitor The process monitor.
	 * 
	 * @return The connect status.
	 * 
	 * @throws UnknownHostException if the server is down.
	 * @throws IOException if other unexpected error while connecting.
	 */
	protected IStatus connect(String address, int port, String user,
			String password, int connectionTimeout, int readTimeout,
			IProgressMonitor monitor) throws UnknownHostException,
			SocketTimeoutException, IOException {
		try {
			// ftp is null until a subclass assigns it, so it must be set before calling this
			// method.
			if (!this.ftp.connect(address, port, connectionTimeout, readTimeout)) {
				String msg = this.ftp.getLastFullServerReply();
				if (msg == null || msg.length() == 0) msg = ERROR_CONNECTING;
				else if (msg.equals("Connection timeout")) msg = "Timeout while connecting to the server.\n" +
						"The following system properties can be used to adjust " +
						"the connect and read timeouts (in ms):\n" +
						"   com.pelviza.xctung.fw.connectionTimeout=<default:10000>\n" +
						"   com.pelviza.xctung.fw.readTimeout=<default:60000>\n";
				// The server reply, or the fallback text, is bound as the first argument of the
				// error message pattern.
				return new Status(IStatus.ERROR, "com.pelviza.xctung.p2.update", NLS.bind(this.errorMainTaskMessage, msg));
			}
			if (!this.ftp.login(user, password)) {
				String msg = this.ftp.getLastFullServerReply();
				if (msg == null || msg.length() == 0) msg = ERROR_LOGGING_IN;
				return new Status(IStatus.ERROR, "com.pelviza.xctung.p2.update", NLS.bind(this.errorMainTaskMessage, ", could not log in: "	+ msg));
			}
		}
		finally {
			// Runs even when connect or login fails or throws, so the monitor always gets the
			// connection share of work and the progress total stays consistent.
			monitor.worked((int)CONNECTION_WORK_WEIGHT);
		}
		return Status.OK_STATUS;
	}
	
	/**
	 * Rounds a double number.
	 * 
	 * @param number The number to round.
	 * @param precision The number of decimals.
	 * 
	 * @return The rounded number.
	 */
	protected static double round(double number, int precision) {
		// Building from Double.toString keeps the decimal digits shown, so round(2.675, 2) gives
		// 2.68; new BigDecimal(2.675) would hold 2.67499... and round to 2.67.
		BigDecimal d = new BigDecimal(Double.toString(number));
		d = d.setScale(precision, BigDecimal.ROUND_HALF_UP);
		return d.doubleValue();
	}
	
	/**
	 * Conflicts only with itself. Jobs scheduled with the single shared rule instance therefore
	 * run one at a time.
	 */
	static class MutexRule implements ISchedulingRule 
	{
		public boolean isConflicting(ISchedulingRule rule) 
		{
			if (rule == this) 
			{
				return true;
			}
			return false;
		}
		public boolean contains(ISchedulingRule rule) 
		{
			if (rule == this) 
			{
				return true;
			}
			return false;
		}
	}
}
