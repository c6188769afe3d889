/*
 * Pairs a console packet with an id, a timestamp, its direction (received or sent) and the XBee
 * mode in use; the date stays settable afterwards.
 */
package com.pelviza.xctung.ui.consoles.models;

import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.packet.XBeePacket;

import java.util.Date;

/**
 * This class represent a XBee Frame.
 */
public class XBeeConsoleFrame {
	
	// Private variables.
	private XBeePacket packet;
	
	private long id;
	
	private Date date;
	
	private boolean receivedPacket = true;
	
	private XBeeMode mode;
	
	public XBeeConsoleFrame(XBeePacket packet, long id, boolean receivedPacket, XBeeMode mode, Date date) {
		// Delegating first stamps the current time, which is then replaced by the given date, even
		// when that date is null.
		this(packet, id, receivedPacket, mode);
		this.date = date;
	}
	
	public XBeeConsoleFrame(XBeePacket packet, long id, boolean receivedPacket, XBeeMode mode) {
		super();
		this.packet = packet;
		this.id = id;
		this.date = new Date();
		this.receivedPacket = receivedPacket;
		this.mode = mode;
	}
	
	public XBeePacket getXBeePacket() {
		return packet;
	}
	
	public long getId() {
		return id;
	}
	
	public Date getDate() {
		return date;
	}
	
	public boolean isReceivedPacket() {
		return this.receivedPacket;
	}
	
	public XBeeMode getMode() {
		return mode;
	}
	
	public void setDate(Date date) {
		this.date = date;
	}
	
	/**
	 * Takes milliseconds since the epoch, as java.util.Date does.
	 */
	public void setDate(long millis) {
		this.date = new Date(millis);
	}
}
