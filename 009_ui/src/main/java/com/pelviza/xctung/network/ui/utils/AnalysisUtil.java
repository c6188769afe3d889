package com.pelviza.xctung.network.ui.utils;

import com.pelviza.xctung.network.core.model.Connection;
import com.pelviza.xctung.network.core.model.Network;
import com.pelviza.xctung.network.core.model.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Links are treated as undirected, because a node's neighbours include both the destinations and
 * the sources of its connections.
 */
public class AnalysisUtil {
	
	/**
	 * Return the path between source and destination in the provided network,
	 * ordered from destination back to source.
	 */
	public static Object[] getPath(Object source, Object destination, Network network){
		
		// Breadth-first walk that collects every node reachable from source, in discovery order. A
		// node may be queued several times, but it is recorded only on its first removal.
		LinkedList<Object> nodes = new LinkedList<Object>();
		Set<Object> visited = new HashSet<Object>(0);
		LinkedList<Object> connectedNodes = new LinkedList<Object>();
		nodes.add(source);
		while(!nodes.isEmpty()){
			Object n = nodes.remove(0);
			if(visited.contains(n)) // continue if the vertix has already been visited
				continue;
			visited.add(n);
			connectedNodes.add(n);
			// Nodes are cast to Node here, so source must be a Node.
			buildQueue(n, nodes, network);	
		}
		
		// find path from source to destination
		return modifiedDijkstra(connectedNodes, source, destination, network);
	}
	
	/**
	 * Add all neighbours of the provided node to the queue.
	 */
	private static void buildQueue(Object start, LinkedList<Object> nodes, Network network){
		
		Object[] connections = getAllNodes((Node)start);
		if(connections == null || connections.length == 0)
			return;
		for(int i = 0; i < connections.length; i++)
			nodes.add(connections[i]);
	}
	
	/**
	 * Note: Edge cost is 1 hop.<br> 
	 * Assumption: no route is longer than the initial hop count given to unreached nodes.
	 */
	public static Object[] modifiedDijkstra(LinkedList<Object> connectedNodes, Object source, Object destination, Network networkToSearchIn){
		HashMap<Object, Object> visited = new HashMap<Object, Object>(0);
		HashMap<Object, Integer> hops = new HashMap<Object, Integer>(0);

		/** Initializing connection hops to a large value*/
		for(Object node:connectedNodes)
			hops.put(node, new Integer(0x0CCCCCCC));
		/** Zero hops from source to source*/
		hops.put(source, new Integer(0));

		// Nodes come in breadth-first order from source and each edge costs one hop, so relaxing
		// each node once gives the shortest hop counts.
		while(!connectedNodes.isEmpty()){
			Object node = connectedNodes.remove(0);
			Object[] neighbours = getAllNodes((Node)node);
			if(neighbours == null)
				continue;
			for(int i = 0; i < neighbours.length; i++){
				Object neighbour = neighbours[i];
				/** two nodes have only one hop between them */
				if((hops.get(node) + 1) < hops.get(neighbour)){
					visited.put(neighbour, node);
					hops.put(neighbour, new Integer(hops.get(node) + 1));
				}
			}
		}

		/** Build route from destination back to source*/
		LinkedList<Object> nodesInRoute = new LinkedList<Object>();

		Object temp = destination;
		// Follows predecessor links until reaching a node without one, normally source. An
		// unreachable destination yields just [destination], and source == destination yields
		// [source].
		while(visited.containsKey(temp)){
			nodesInRoute.add(temp);
			temp = visited.get(temp);
		}
		nodesInRoute.add(temp);

		return nodesInRoute.toArray(new Object[nodesInRoute.size()]);
	}
	
	public static Object[] getAllNodes(Node node){
		Object[] out = getDestNodes(node);
		Object[] in = getSourceNodes(node);
		
		// Out-neighbours come first, then in-neighbours. A node linked in both directions appears
		// twice.
		Object[] all = new Object[out.length + in.length];
		System.arraycopy(out, 0, all, 0, out.length);
		System.arraycopy(in, 0, all, out.length, in.length);
		
		return all;
	}

	/**
	 * Get nodes connected to this node.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object[] getDestNodes(Node node) {
		
		ArrayList<Object> nodes = new ArrayList<Object>(0);
		for(Connection connection:(List<Connection>) (List) node.getConnectionsList()){
			nodes.add(connection.getDestination());
		}
		return nodes.toArray(new Object[nodes.size()]);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object[] getSourceNodes(Node node){
		
		ArrayList<Object> nodes = new ArrayList<Object>(0);
		// Scans every connection in the network, so each call costs time proportional to the
		// network's size.
		for(Connection connection:(List<Connection>) (List) node.getNetwork().getConnectionsList()){
			if(connection.getDestination().equals(node)){
				nodes.add(connection.getSource());
			}
		}
		return nodes.toArray(new Object[nodes.size()]);
	}
}
