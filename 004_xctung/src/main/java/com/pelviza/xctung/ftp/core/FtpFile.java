/*
 * Models a remote FTP entry parsed from one Unix-style listing line, with optional parent and
 * child links that form a tree. getRoot opens its own FtpConnection, logs in, fetches the details
 * line for one path and disconnects. Children register with their parent when built through the
 * (parent, line) constructor. A child's path comes from the parent chain, and a directory's length
 * is summed over its attached children, so both depend on how the tree was built.
 */
package com.pelviza.xctung.ftp.core;

import com.pelviza.xctung.ftp.FTPAddon;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

public class FtpFile {
	
	public static final int DIRECTORY = 0;
	public static final int FILE = 1;
	
	private static final char DIRECTORY_CHAR = 'd';
	private static final char FILE_CHAR = '-';
	private static final String FEATURES_DELIMITER = " ";
	
	private static final String ERROR_LOGIN = "Error while login.";
	private static final String ERROR_GETTING_FILE_DETAILS = "Error getting FTP file details, could not log in: %s";
	
	private String path;
	private String name;
	private int type;
	private String owner;
	private String group;
	private String permissions;
	private long size;
	private String date;
	private FtpFile parent;
	private ArrayList<FtpFile> children = new ArrayList<FtpFile>();

	/**
	 * Gets the FtpFile of the given 'path' file hosted in the given 'host' FTP server.
	 * 
	 * @param host The host of the FTP server.
	 * @param port The port in which the FTP server is listening.
	 * @param username The username used to log in the FTP server.
	 * @param password The password used to log in the FTP server.
	 * @param path The path to retrieve the FTP file from.
	 * @return The FtpFile.
	 * @throws UnknownHostException If the FTP server cannot be reached.
	 * @throws IOException If there is any other error getting the FTP file details.
	 */
	public static FtpFile getRoot(String host, int port, String username, String password, String path) throws UnknownHostException, IOException {
		FtpFile file = null;
		FtpConnection connection = new FtpConnection();
		try {
			// Returns null, without an exception, if the connection cannot be made.
			if (!connection.connect(host, port, 2000))
				return file;
			if (!connection.login(username, password)) {
				// The server's full reply becomes the exception text, with a fixed message used
				// when the reply is null or empty.
				String error = connection.getLastFullServerReply();
				connection.disconnect();
				if (error == null || error.length() == 0)
					error = ERROR_LOGIN;
				throw new IOException(String.format(ERROR_GETTING_FILE_DETAILS, error));
			}
			File rootFile = new File(path);
			String details = connection.getFileDetails(rootFile.getParent(), rootFile.getName());
			if (details != null)
				file = new FtpFile(path, details);
			connection.disconnect();
		} catch (IOException e) {
			// The connection is disconnected before any exception leaves this method.
			connection.disconnect();
			throw e;
		} catch (RuntimeException e) {
			connection.disconnect();
			throw e;
		}
		return file;
	}
	public FtpFile(String absolutePath){
		this.path = absolutePath;
		this.name = new File(absolutePath).getName();
	}
	
	/**
	 * path stays null here, and getPath builds it from the parent chain instead.
	 */
	public FtpFile(FtpFile parent, String line){
		parseDetails(line);
		this.parent = parent;
		if(parent != null)
			parent.children.add(this);
	}
	
	public FtpFile(String absolutePath, String line){
		this.path = absolutePath;
		parseDetails(line);
		// When the parsed name is not the tail of the given path, the name is appended to that
		// path through FTPAddon.completePath.
		if (this.name != null && !absolutePath.endsWith(name)) {
			this.path = FTPAddon.completePath(absolutePath) + this.name;
		}
	}
	
	private void parseDetails(String line){
		if (line == null)
			return;
		// Tokens are read by position: 0 is the type character plus permissions, 2 is owner, 3 is
		// group, 4 is size, 5-7 are the date and 8 onward are the name, while 1 is not read. For
		// example, "-rw-r--r-- 1 u g 1024 Jul 23 07:32 fw v2.bin" gives FILE, size 1024, date "Jul
		// 23 07:32" and name "fw v2.bin". A line with fewer than eight tokens makes ArrayList.get
		// throw.
		StringTokenizer tokenizer = new StringTokenizer(line.trim(), FEATURES_DELIMITER);
		ArrayList<String> features = new ArrayList<String>();
		while(tokenizer.hasMoreTokens()){
			features.add(tokenizer.nextToken());
		}
		// Any other first character leaves type at its default 0, which equals DIRECTORY.
		if(features.get(0).charAt(0) == DIRECTORY_CHAR)
			this.type = DIRECTORY;
		else if(features.get(0).charAt(0) == FILE_CHAR)
			this.type = FILE;
		permissions = features.get(0).substring(1);
		owner = features.get(2);
		group = features.get(3);
		try{
			this.size = Long.parseLong(features.get(4));
		}catch (NumberFormatException e) {
			// A non-numeric size field yields 0 instead of an exception.
			this.size = 0;
		}
		
		this.date = features.get(5).trim() +" "+ features.get(6).trim() +" " + features.get(7).trim(); 
		name = "";
		// Runs of spaces inside a name collapse to one, because tokens are rejoined with single
		// spaces.
		for(int i=8; i<features.size(); i++){
			name += features.get(i)+ " ";
		}
		name = name.trim();
	}
	
	private int getType(){
		return type;
	}
	
	public boolean isDirectory(){
		if(getType() == DIRECTORY){
			return true;
		}
		return false;
	}
	
	public boolean isFile(){
		if(getType() == FILE){
			return true;
		}
		return false;
	}
	
	public String getName(){
		return name;
	}
	
	public String getPath(){
		if(parent == null){
			return path.replace("\\", "/");
		}
		return FTPAddon.completePath(parent.getPath()).replace("\\", "/") + getName();
	}
	
	public long length(){
		if(isFile())
			return size;
		return getDirLength();
	}
	
	private long getDirLength(){
		long length = 0;
		// Only children attached in memory count here. The directory's own listed size is ignored,
		// and a directory with no attached children gives 0.
		if(!isDirectory())
			return length;
		for (FtpFile file : children) {
			if(file.isFile()){
				length += file.length();
			} else {
				length += file.getDirLength();
			}
		}
		return length;
	}
	
	public String getPermissions(){
		return permissions;
	}
	
	public String getOwner(){
		return owner;
	}
	
	public String getGroup(){
		return group;
	}
	
	public String getModificationDate(){
		return date;
	}
	
	public long getModificationDateTimestamp(){
		return getTimestamp(date);
	}
	
	public FtpFile getParentFile(){
		return parent;
	}
	
	public String getParent(){
		if(parent != null){
			return parent.getPath();
		}
		return null;
	}
	
	public ArrayList<FtpFile> listFiles(){
		if(!isDirectory())
			return null;
		// Returns the internal list itself, so changes to it alter this tree.
		return children;
	}
	
	public ArrayList<String> list(){
		if(!isDirectory())
			return null;
		ArrayList<String> names = new ArrayList<String>();
		for(FtpFile file : children){
			names.add(file.getName());
		}
		return names;
	}
	
	private long getTimestamp(String date){
		//May 12  2009
		//Jul 23 07:32
		SimpleDateFormat format1 = new SimpleDateFormat("MMM dd hh:mm",  Locale.ENGLISH);
		SimpleDateFormat format2 = new SimpleDateFormat("MMM dd yyyy",  Locale.ENGLISH);
		SimpleDateFormat format3 = new SimpleDateFormat("MMM dd  yyyy",  Locale.ENGLISH);
		Date parsedDate = null;
		try{
			// The patterns are tried in order: the hh:mm form first, then the year forms with one
			// or two spaces. Year-less dates get SimpleDateFormat's default year of 1970, and when
			// no pattern matches the result is 0.
			parsedDate = format1.parse(date);
		}catch (ParseException e) {
			try{
				parsedDate = format2.parse(date);
			} catch (ParseException e2){
				try{
					parsedDate = format3.parse(date);
				} catch (ParseException e3){
					return 0l;
				}
			}
		}
		return parsedDate.getTime();
	}
}
