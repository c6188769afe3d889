package com.pelviza.xctung.ui.consoles.models;

import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.utils.HexUtils;

/**
 * This class represent a XBee Frame.
 */
public class FramesListFrame {
	
	// Private variables.
	private String name;
	
	/**
	 * The packet may be null. toString then returns the name alone.
	 */
	private XBeePacket packet;
	
	/**
	 * Class constructor.
	 * 
	 * @param name The name of the frame.
	 * @param packet XBee packet  associated to the frame.
	 * 
	 */
	public FramesListFrame(String name, XBeePacket packet) {
		super();
		this.name = name;
		this.packet = packet;
	}
	
	/**
	 * Returns the name of the frame.
	 * 
	 * @return The name of the frame.
	 * 
	 * @see #setName(String)
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Sets the name of the frame.
	 * 
	 * @param name The new name of the frame.
	 * 
	 * @see #getName()
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Returns the XBee packet of the frame.
	 * 
	 * @return The XBee packet of the frame.
	 * 
	 * @see #setXBeePacket(XBeePacket)
	 */
	public XBeePacket getXBeePacket() {
		return packet;
	}
	
	/**
	 * Sets the XBee packet of the frame.
	 * 
	 * @param packet The new XBee packet to set.
	 * 
	 * @see #getXBeePacket()
	 */
	public void setXBeePacket(XBeePacket packet) {
		this.packet = packet;
	}
	
	// Overridden methods.
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		if (packet == null)
			return name;

		// The label is the name plus the API type name in brackets. If the type has no known name,
		// its raw ID is shown in hex instead.
		if (packet instanceof XBeeAPIPacket) {
			if (((XBeeAPIPacket)packet).getAPIID() != null)
				return name+"  ["+((XBeeAPIPacket)packet).getAPIID().getName()+"]";
			else
				return name+"  [0x"+HexUtils.integerToHexString(((XBeeAPIPacket)packet).getAPIIDValue(), 1)+"]";
		} else {
			return name+"  [Generic frame]";
		}
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FramesListFrame))
			return false;
		
		// Two frames are equal when their labels and the text of their packets match. They need
		// not be the same object.
		if (!((FramesListFrame)obj).toString().equals(this.toString())) {
			return false;
		}
		
		if (!String.valueOf(((FramesListFrame)obj).getXBeePacket()).equals(String.valueOf(this.getXBeePacket()))) {
			return false;
		}
		return true;
	}
}
