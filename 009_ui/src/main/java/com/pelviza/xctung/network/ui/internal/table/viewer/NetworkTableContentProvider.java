/*
 * Supplies the rows of the network tree viewer, taking its top-level elements from an array, a
 * collection or a Network. For ZigBee networks, end devices are left out of the top level and are
 * instead returned by getChildren under the coordinator or router they are connected to, in either
 * connection direction. hasChildren reuses getChildren, and getParent defers to the node's own
 * parent.
 */
package com.pelviza.xctung.network.ui.internal.table.viewer;

import com.pelviza.xbee.models.XBeeDeviceType;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.network.core.model.Connection;
import com.pelviza.xctung.network.core.model.Network;
import com.pelviza.xctung.network.core.model.Node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * It is responsible for providing the needed information to the table to 
 * populate itself.
 * 
 */
public class NetworkTableContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getChildren(Object parentElement) {

		if (parentElement == null || !(parentElement instanceof Node))
			return new Object[0];

		Node node = (Node) parentElement;

		// Only ZigBee coordinators and routers can have children; every other element is a leaf.
		if (node.getProtocol() != XBeeProtocol.ZIGBEE)
			return new Object[0];

		if (!(node.getDeviceRole().equals(XBeeDeviceType.COORDINATOR)
				|| node.getDeviceRole().equals(XBeeDeviceType.ROUTER)))
			return new Object[0];

		List<Node> connections = new ArrayList<Node>(0);

		// End devices are collected from both outgoing connections (their destinations) and
		// incoming connections (their sources).
		for (Connection c : (List<Connection>) (List) node.getConnectionsList())
			if (c.getDestination().getDeviceRole().equals(XBeeDeviceType.END_DEVICE))
				connections.add(c.getDestination());

		for (Connection c : (List<Connection>) (List) node.getConnectedTo())
			if (c.getSource().getDeviceRole().equals(XBeeDeviceType.END_DEVICE))
				connections.add(c.getSource());

		return connections.toArray();
	}

	@Override
	public Object[] getElements(Object inputElement) {

		// An array input is returned as it is, while a collection is copied into a new array.
		if (inputElement instanceof Object[])
			return (Object[]) inputElement;

		if (inputElement instanceof Collection<?>)
			return ((Collection<?>) inputElement).toArray();

		else if (inputElement instanceof Network) {
			Network network = (Network) inputElement;
			List<Node> list = network.getNodeList();
			if (list == null)
				return new Object[0];

			// In ZigBee networks end devices are shown as children of their parents
			if(list.size() != 0 && list.get(0).getProtocol() == XBeeProtocol.ZIGBEE){

				// Given a coordinator, a router and an end device, only the first two become
				// top-level rows. The end device is reached through getChildren.
				List<Node> copy = new ArrayList<Node>(0);
				for (Node node : list)
					if(!(node.getDeviceRole().equals(XBeeDeviceType.END_DEVICE))){
						copy.add(node);
					}
				return copy.toArray();
			}else
				return list.toArray();
		}

		// Any other input type produces an empty tree.
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {

		if (element == null || !(element instanceof Node))
			return null;

		return ((Node) element).getParent();
	}

	@Override
	public boolean hasChildren(Object element) {

		// Builds the whole child array just to test whether it is empty.
		if(getChildren(element).length > 0)
			return true;
		else
			return false;
	}

	@Override
	public void dispose() {

		// Nothing to do here.
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

		// Nothing to do here.
	}

}
