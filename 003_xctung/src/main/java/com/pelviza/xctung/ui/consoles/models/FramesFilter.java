package com.pelviza.xctung.ui.consoles.models;

import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.UnknownXBeePacket;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;
import com.pelviza.xbee.packet.common.ExplicitAddressingPacket;
import com.pelviza.xbee.packet.common.ExplicitRxIndicatorPacket;
import com.pelviza.xbee.packet.common.InvalidPacket;
import com.pelviza.xbee.packet.common.NodeIdentificationIndicatorPacket;
import com.pelviza.xbee.packet.common.ReceivePacket;
import com.pelviza.xbee.packet.common.RemoteATCommandPacket;
import com.pelviza.xbee.packet.common.RemoteATCommandResponsePacket;
import com.pelviza.xbee.packet.common.SecuredRemoteATCommandPacket;
import com.pelviza.xbee.packet.common.TransmitPacket;
import com.pelviza.xbee.packet.digimesh.RouteInformationPacket;
import com.pelviza.xbee.packet.raw.RX64IOPacket;
import com.pelviza.xbee.packet.raw.RX64Packet;
import com.pelviza.xbee.packet.raw.TX64Packet;
import com.pelviza.xbee.packet.security.SecureSessionControlPacket;
import com.pelviza.xbee.packet.security.SecureSessionResponsePacket;
import com.pelviza.xbee.packet.wifi.WiFiIODataSampleRxIndicatorPacket;
import com.pelviza.xbee.packet.zigbee.ZigBeeCreateSourceRoutePacket;
import com.pelviza.xbee.packet.zigbee.ZigBeeDeviceAuthenticatedIndictorPacket;
import com.pelviza.xbee.packet.zigbee.ZigBeeIODataSampleRxIndicatorPacket;
import com.pelviza.xbee.packet.zigbee.ZigBeeJoinNotificationStatusPacket;
import com.pelviza.xbee.packet.zigbee.ZigBeeManyToOneRouteRequestIndicatorPacket;
import com.pelviza.xbee.packet.zigbee.ZigBeeOverTheAirFirmwareUpdateStatusPacket;
import com.pelviza.xbee.packet.zigbee.ZigBeeRegisterJoiningDevicePacket;
import com.pelviza.xbee.packet.zigbee.ZigBeeRouteRecordIndicatorPacket;
import com.pelviza.xbee.packet.zigbee.ZigBeeSensorReadIndicatorPacket;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Viewer filter that selects the console frames to display depending on their 
 * direction, their source/destination address and their frame type.
 */
public class FramesFilter extends ViewerFilter {
	
	// Variables.
	private FramesFilterConfiguration configuration;
	
	/**
	 * Class constructor. Instantiates a new {@code FramesFilter} object to filter 
	 * the element displayed in the consoles tables.
	 * 
	 * @param configuration The filter configuration.
	 */
	public FramesFilter(FramesFilterConfiguration configuration) {
		// The configuration is kept by reference, so later changes to it affect every following
		// select call. A null configuration makes select throw for console frames.
		this.configuration = configuration;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ViewerFilter#select(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// Only console frames can be shown; any other element in the table input is always hidden.
		if (!(element instanceof XBeeConsoleFrame))
			return false;
		
		XBeeConsoleFrame frame = (XBeeConsoleFrame)element;
		// Every direction branch below assigns this before the type check narrows it further.
		boolean toDisplay;
		
		// Filter by frame source/destination address.
		if (frame.isReceivedPacket()) {
			// Check how to handle received frames.
			if (!configuration.getFilterReceived()) {
				// Do not display received frames.
				toDisplay = false;
			} else if (configuration.getFilterAllReceived() || frame.getXBeePacket() instanceof InvalidPacket) {
				// Display all received frames.
				toDisplay = true;
			} else {
				// Display only frames with source address contained in our array of source addresses.
				XBee64BitAddress sourceAddress = getFrameAddress(frame, true);
				// When only some source addresses are selected, frame types that carry no 64-bit
				// address are hidden.
				if (sourceAddress == null) {
					toDisplay = false;
				} else {
					if (!configuration.getSourceAddresses().contains(sourceAddress))
						toDisplay = false;
					else
						toDisplay = true;
				}
			}
		} else {
			// Check how to handle sent frames.
			if (!configuration.getFilterSent()) {
				// Do not display sent frames.
				toDisplay = false;
			} else if (configuration.getFilterAllSent() || frame.getXBeePacket() instanceof InvalidPacket) {
				// Display all sent frames.
				toDisplay = true;
			} else {
				// Display only frames with destination address contained in our array of destination addresses.
				XBee64BitAddress destinationAddress = getFrameAddress(frame, false);
				// When only some destination addresses are selected, frame types that carry no
				// 64-bit address are hidden.
				if (destinationAddress == null) {
					toDisplay = false;
				} else {
					if (!configuration.getDestinationAddresses().contains(destinationAddress))
						toDisplay = false;
					else
						toDisplay = true;
				}
			}
		}
		
		// Filter by frame type.
		if (frame.getXBeePacket() instanceof UnknownXBeePacket) {
			// Unknown packets pass the type filter unconditionally, so only the direction and
			// address result decides them.
			toDisplay &= true;
		} else if (frame.getXBeePacket() instanceof InvalidPacket) {
			// Invalid packets skip the address check above but are still shown only when INVALID
			// is among the selected frame types.
			toDisplay &= configuration.getFrameTypes().contains(XBeeAPIType.INVALID);
		} else {
			// Any packet that is neither unknown nor invalid must be an XBeeAPIPacket, or this
			// cast throws.
			XBeeAPIPacket apiPacket = (XBeeAPIPacket)frame.getXBeePacket();
			// This step can only clear the flag, so a frame already rejected by direction or
			// address stays hidden.
			if (!configuration.getFrameTypes().contains(apiPacket.getAPIID()))
				toDisplay = false;
		}
		
		return toDisplay;
	}
	
	/**
	 * Returns the 64-bit address of the given {@code XBeeConsoleFrame} used for 
	 * filtering.
	 * 
	 * @param frame {@code XBeeConsoleFrame} to get the address from.
	 * @param isIn Whether the frame was received ({@code true}) or sent ({@code false}).
	 * 
	 * @return The 64-bit address of the frame, {@code null} if the frame type 
	 *         does not carry one.
	 */
	private static XBee64BitAddress getFrameAddress(XBeeConsoleFrame frame, boolean isIn) {
		// Invalid packets never reach this cast, because select shows or hides them before any
		// address lookup.
		XBeeAPIPacket apiPacket = (XBeeAPIPacket)frame.getXBeePacket();
		// For most types the returned field ignores isIn. Only the three cases that test isIn pick
		// a different address for received and sent frames.
		switch (apiPacket.getAPIID()) {
		case TX_64:
			return ((TX64Packet)apiPacket).getDestinationAddress();
			
		case TRANSMIT_REQUEST:
			return ((TransmitPacket)apiPacket).get64bitDestinationAddress();
			
		case EXPLICIT_ADDRESSING_COMMAND_FRAME:
			return ((ExplicitAddressingPacket)apiPacket).get64BitDestinationAddress();
			
		case REMOTE_AT_COMMAND_REQUEST:
			return ((RemoteATCommandPacket)apiPacket).get64bitAddress();
			
		case SECURED_REMOTE_AT_COMMAND_REQUEST:
			return ((SecuredRemoteATCommandPacket)apiPacket).get64bitAddress();
			
		case CREATE_SOURCE_ROUTE:
			return ((ZigBeeCreateSourceRoutePacket)apiPacket).get64BitDestinationAddress();
			
		case ZIGBEE_REGISTER_JOINING_DEVICE:
			return ((ZigBeeRegisterJoiningDevicePacket)apiPacket).get64bitAddress();
			
		case SECURE_SESSION_CONTROL:
			return ((SecureSessionControlPacket)apiPacket).get64bitDestinationAddress();
			
		case DIGIMESH_ROUTE_INFORMATION:
			// Received frames are matched by source address and sent frames by destination
			// address.
			return isIn ? ((RouteInformationPacket)apiPacket).getSourceAddress() : ((RouteInformationPacket)apiPacket).getDestAddress();
			
		case SECURE_SESSION_RESPONSE:
			return ((SecureSessionResponsePacket)apiPacket).get64bitSourceAddress();
			
		case RX_64:
			return ((RX64Packet)apiPacket).getSourceAddress();
			
		case RX_IO_64:
			return ((RX64IOPacket)apiPacket).getSourceAddress();
			
		case REMOTE_COMMAND_RESPONSE:
			return ((RemoteATCommandResponsePacket)apiPacket).get64bitSourceAddress();
			
		case NODE_IDENTIFICATION_INDICATOR:
			return isIn ? ((NodeIdentificationIndicatorPacket)apiPacket).getSource64bitAddress() : ((NodeIdentificationIndicatorPacket)apiPacket).getDes64bitAddress();
			
		case XBEE_SENSOR_READ_INDICATOR:
			return ((ZigBeeSensorReadIndicatorPacket)apiPacket).get64bitSourceAddress();
			
		case ZIGBEE_IO_DATA_SAMPLE_RX_INDICATOR:
			return ((ZigBeeIODataSampleRxIndicatorPacket)apiPacket).get64bitSourceAddress();
			
		case EXPLICIT_RX_INDICATOR:
			return ((ExplicitRxIndicatorPacket)apiPacket).get64bitSourceAddress();
			
		case RECEIVE_PACKET:
			return ((ReceivePacket)apiPacket).get64bitAddress();
			
		case WIFI_IO_DATA_SAMPLE_RX_INDICATOR:
			return ((WiFiIODataSampleRxIndicatorPacket)apiPacket).get64bitSourceAddress();
			
		case OVER_THE_AIR_FIRMWARE_UPDATE_STATUS:
			// Received frames are matched by destination address and sent frames by target
			// address.
			return isIn ? ((ZigBeeOverTheAirFirmwareUpdateStatusPacket)apiPacket).getDes64bitAddress() : ((ZigBeeOverTheAirFirmwareUpdateStatusPacket)apiPacket).getTarget64bitAddress();
			
		case ROUTE_RECORD_INDICATOR:
			return ((ZigBeeRouteRecordIndicatorPacket)apiPacket).get64bitSourceAddress();
			
		case ZIGBEE_DEVICE_AUTHENTICATED_INDICATOR:
			return ((ZigBeeDeviceAuthenticatedIndictorPacket)apiPacket).get64bitAddress();
			
		case MANY_TO_ONE_ROUTE_REQUEST_INDICATOR:
			return ((ZigBeeManyToOneRouteRequestIndicatorPacket)apiPacket).get64bitSourceAddress();
			
		case ZIGBEE_JOIN_NOTIFICATION_STATUS:
			return ((ZigBeeJoinNotificationStatusPacket)apiPacket).get64bitAddress();
			
		// A null return makes select hide the frame whenever address filtering is active for its
		// direction.
		default:
			return null;
		}
	}

}
