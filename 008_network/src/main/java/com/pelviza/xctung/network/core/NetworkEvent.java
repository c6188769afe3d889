package com.pelviza.xctung.network.core;

import com.pelviza.xctung.network.core.model.Network;
import com.pelviza.xctung.network.core.model.Node;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/**
 * Event of a {@code Network} change. Its source is the network, and it holds
 * the affected nodes with, for each one, whether it was added ({@code true})
 * or removed ({@code false}).
 */
public class NetworkEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	// Variables.
	private List<Node> nodes;
	private List<Boolean> addedStatus;
	private boolean forceRemove = false;

	/**
	 * Class constructor. Instantiates a new {@code NetworkEvent} for one node.
	 * 
	 * @param network The changed network.
	 * @param node The affected node.
	 * @param added {@code true} if the node was added or changed, {@code false} if it was removed.
	 */
	public NetworkEvent(Network network, Node node, boolean added) {
		super(network);
		nodes = new ArrayList<Node>(1);
		nodes.add(node);
		addedStatus = new ArrayList<Boolean>(1);
		addedStatus.add(added);
	}

	/**
	 * Class constructor. Instantiates a new {@code NetworkEvent} for several nodes.
	 * 
	 * @param network The changed network.
	 * @param nodes The affected nodes.
	 * @param addedStatus For each node, whether it was added or removed.
	 */
	public NetworkEvent(Network network, List<Node> nodes, List<Boolean> addedStatus) {
		super(network);
		this.nodes = nodes;
		this.addedStatus = addedStatus;
	}

	/**
	 * Returns the affected nodes.
	 * 
	 * @return The affected nodes.
	 */
	public List<Node> getNodes() {
		return nodes;
	}

	/**
	 * Returns, for each affected node, whether it was added or removed.
	 * 
	 * @return The added status of the nodes.
	 */
	public List<Boolean> getAddedStatus() {
		return addedStatus;
	}

	/**
	 * Sets whether the removal of the nodes is forced.
	 * 
	 * @param forceRemove {@code true} if the removal is forced.
	 */
	public void setForceRemove(boolean forceRemove) {
		this.forceRemove = forceRemove;
	}

	/**
	 * Returns whether the removal of the nodes is forced.
	 * 
	 * @return {@code true} if the removal is forced.
	 */
	public boolean getForceRemove() {
		return forceRemove;
	}
}
