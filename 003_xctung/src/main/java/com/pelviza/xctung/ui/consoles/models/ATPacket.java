package com.pelviza.xctung.ui.consoles.models;

import com.pelviza.xbee.utils.HexUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Date;

/**
 * This class represents an AT packet sent or received through the serial or AT console of the application.
 * 
 * The {@code ATPacket} class groups the information tied to an AT packet (e.g. packet date, packet ID,
 * packet name, reception direction, packet data).
 *
 */
public class ATPacket {

	private byte[] packetData;
	private boolean received;
	
	private String packetName;
	private long packetId;
	private Date date;

	/**
	 * Constructs a new {@code ATPacket} object with the given information.
	 *  
	 * @param packetData the data of the packet
	 * @param received a boolean indicating whether it is a received packet (true) or sent packet (false)
	 * @param packetId the ID of the packet
	 */
	public ATPacket(String packetData, boolean received, long packetId) {
		// String.getBytes() uses the platform default charset, so the stored bytes for non-ASCII
		// text depend on the platform.
		this(packetData.getBytes(), received, "", packetId);
	}

	/**
	 * Constructs a new {@code ATPacket} object with the given information.
	 *  
	 * @param packetData the data of the packet
	 * @param received a boolean indicating whether it is a received packet (true) or sent packet (false)
	 * @param packetId the ID of the packet
	 * @param date the {@code Date} object of the packet
	 */
	public ATPacket(String packetData, boolean received, long packetId, Date date) {
		// Overwrites the construction-time date that the delegated constructor set.
		this(packetData.getBytes(), received, "", packetId);
		this.date = date;
	}
	
	/**
	 * Constructs a new {@code ATPacket} object with the given information.
	 *  
	 * @param packetData the data of the packet
	 * @param received a boolean indicating whether it is a received packet (true) or sent packet (false)
	 * @param packetName the name of the AT packet
	 */
	public ATPacket(String packetData, boolean received, String packetName) {
		// With no ID given it defaults to 0, and with no name it defaults to "".
		this(packetData.getBytes(), received, packetName, 0);
	}
	
	/**
	 * Constructs a new {@code ATPacket} object with the given information.
	 *  
	 * @param packetData the data of the packet
	 * @param received a boolean indicating whether it is a received packet (true) or sent packet (false)
	 */
	public ATPacket(String packetData, boolean received) {
		this(packetData.getBytes(), received, "", 0);
	}
	
	/**
	 * Constructs a new {@code ATPacket} object with the given information.
	 *  
	 * @param packetData the data of the packet
	 * @param received a boolean indicating whether it is a received packet (true) or sent packet (false)
	 * @param packetId the ID of the packet
	 */
	public ATPacket(byte[] packetData, boolean received, long packetId) {
		this(packetData, received, "", packetId);
	}
	
	/**
	 * Constructs a new {@code ATPacket} object with the given information.
	 *  
	 * @param packetData the data of the packet
	 * @param received a boolean indicating whether it is a received packet (true) or sent packet (false)
	 * @param packetId the ID of the packet
	 * @param date the {@code Date} object of the packet
	 */
	public ATPacket(byte[] packetData, boolean received, long packetId, Date date) {
		this(packetData, received, "", packetId);
		this.date = date;
	}
	
	/**
	 * Constructs a new {@code ATPacket} object with the given information.
	 *  
	 * @param packetData the data of the packet
	 * @param received a boolean indicating whether it is a received packet (true) or sent packet (false)
	 * @param packetName the name of the AT packet
	 */
	public ATPacket(byte[] packetData, boolean received, String packetName) {
		this(packetData, received, packetName, 0);
	}
	
	/**
	 * Constructs a new {@code ATPacket} object with the given information.
	 *  
	 * @param packetData the data of the packet
	 * @param received a boolean indicating whether it is a received packet (true) or sent packet (false)
	 */
	public ATPacket(byte[] packetData, boolean received) {
		this(packetData, received, "", 0);
	}
	
	/**
	 * Constructs a new {@code ATPacket} object with the given information.
	 *  
	 * @param packetData the data of the packet
	 * @param received a boolean indicating whether it is a received packet (true) or sent packet (false)
	 * @param packetName the name of the packet
	 * @param packetId the ID of the packet
	 */
	public ATPacket(byte[] packetData, boolean received, String packetName, long packetId) {
		// The array is stored as given, not copied, so later changes by the caller show up in this
		// packet.
		this.packetData = packetData;
		this.received = received;
		this.packetName = packetName;
		this.packetId = packetId;
		
		// The date defaults to construction time. Constructors that take a Date replace it after
		// this call returns.
		this.date = new Date();
	}
	
	/**
	 * Returns the AT packet data.
	 * 
	 * @return AT packet data
	 */
	public byte[] getPacketData() {
		return packetData;
	}
	
	/**
	 * Sets the AT packet data.
	 * 
	 * @param packetData the AT packet data
	 */
	public void setPacketData(byte[] packetData) {
		// Stored by reference, like the constructor does.
		this.packetData = packetData;
	}

	/**
	 * Returns whether this is received packet
	 * 
	 * @return {@code true} if it's received packet, {@code false} otherwise
	 */
	public boolean isReceivedPacket() {
		return received;
	}

	/**
	 * Returns the AT packet name.
	 * 
	 * @return the packet name
	 */
	public String getPacketName() {
		return packetName;
	}

	/**
	 * Sets the AT packet name to be displayed in console.
	 * 
	 * @param packetName the name to be displayed in console
	 */
	public void setPacketName(String packetName) {
		this.packetName = packetName;
	}

	/**
	 * Returns the AT packet data in hexadecimal format.
	 * 
	 * @return The AT packet data in hexadecimal format
	 */
	public String getPacketDataHexString() {
		// Two hex digits per byte. The AT recorder writes this string and the reader halves its
		// length to recover the byte count.
		return HexUtils.byteArrayToHexString(packetData);
	}
	
	/**
	 * Returns the AT packet data in ASCII format.
	 * 
	 * @return The AT packet data in ASCII format
	 */
	public String getPacketDataASCII() {
		String packetDataASCII = null;
		try {
			// ISO-8859-1 maps each byte to exactly one char, so the text has one char per byte and
			// no byte is lost. Every Java platform must support it, so the fallback is not
			// expected to run.
			packetDataASCII = new String(packetData, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			packetDataASCII = new String(packetData, Charset.defaultCharset());
		}
		
		return packetDataASCII;
	}

	/**
	 * Retrieves the date of the packet.
	 * 
	 * @return the date of the packet
	 * @see java.util.Date
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * Sets the packet date
	 * 
	 * @param date the time of the packet
	 * @see java.util.Date 
	 */
	public void setDate(Date date) {
		this.date = date;
	}
	
	/**
	 * Sets the packet date from the given time in milliseconds.
	 * @param currentTimeMillis the time to set
	 */
	public void setDate(long currentTimeMillis){
		// The value is milliseconds since the epoch.
		this.date = new Date(currentTimeMillis);
	}

	/**
	 * Retrieves the packet ID.
	 * 
	 * @return The packet ID
	 */
	public long getId() {
		return packetId;
	}
	
}
