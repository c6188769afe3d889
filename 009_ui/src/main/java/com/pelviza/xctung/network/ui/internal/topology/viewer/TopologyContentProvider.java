package com.pelviza.xctung.network.ui.internal.topology.viewer;

import com.pelviza.xctung.network.core.model.Connection;
import com.pelviza.xctung.network.core.model.Network;
import com.pelviza.xctung.network.core.model.Node;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.zest.core.viewers.IGraphEntityRelationshipContentProvider;

/**
 * Network topology content provider. 
 * <p>
 * Takes care of converting network node list into
 * content graph entities to be used by the graph viewer. In particular,
 * it tracks how the connections between two nodes is specified.
 * <p>
 * Of course, it provides the elements of a network, the network node list.
 * <p>
 * It is a singleton.
 * <p>
 * @see com.pelviza.xctung.network.core.model.Network Network
 * @see com.pelviza.xctung.network.core.model.Node Node
 * @see com.pelviza.xctung.network.core.model.Connection Connection
 */
public class TopologyContentProvider implements IGraphEntityRelationshipContentProvider {
	
	/** Singleton instance of this class. */
	private static TopologyContentProvider instance;
	
	/**
	 * Returns the singleton instance of this class.
	 * <p>
	 * Creates the instance the first time it is invoked.
	 * 
	 * @return The singleton instance of this class.
	 */
	public static TopologyContentProvider getInstance() {
		// Creation runs under a class-wide lock, so concurrent first calls still share one
		// instance and every later call returns it.
		synchronized (ArrayContentProvider.class) {
			if (instance == null) {
        		instance = new TopologyContentProvider();
        	}
			return instance;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	@Override
	public void dispose() {
		//do nothing
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
	 */
	@Override
	public Object[] getElements(Object inputElement) {
		// Arrays are returned as they are. Collections and a Network's node list are turned into
		// new arrays. Any other input, null included, gives an empty array, so the viewer shows
		// nothing instead of failing.
		if (inputElement instanceof Object[]) {
			return (Object[]) inputElement;
		}

		else if (inputElement instanceof Collection<?>) {
			return ((Collection<?>) inputElement).toArray();
		}

		else if (inputElement instanceof Network) {
			return (((Network) inputElement).getNodeList()).toArray();
		}
		
		return new Object[0];
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		//do nothing
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.zest.core.viewers.IGraphEntityRelationshipContentProvider#getRelationships(java.lang.Object, java.lang.Object)
	 */
	@Override
	public Object[] getRelationships(Object source, Object dest) {
		// Null or non-Node endpoints mean no relationship.
		if ((source == null) || (dest == null)) {
			return null;
		}
		if (!(source instanceof Node) || !(dest instanceof Node)) {
			return null;
		}
		
		// Only the source's own connection list is searched, so a link stored on dest is not found
		// for this argument order. The first matching connection wins.
		Iterator<Connection> iterator = ((Node) source).getConnectionsList().iterator();
		while (iterator.hasNext()) {
			Connection connection = iterator.next();
			if (connection.getDestination().equals(dest))
				return new Connection[] { connection };
		}
		return null;
	}
	
}
