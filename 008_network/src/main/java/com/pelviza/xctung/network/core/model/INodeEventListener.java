package com.pelviza.xctung.network.core.model;

/**
 * Listener of the state changes of a {@code Node}.
 */
public interface INodeEventListener {

	/**
	 * Notifies that the node was selected or deselected.
	 * 
	 * @param node The node.
	 */
	void selected(Node node);

	/**
	 * Notifies that the node was marked as found or not found by a search.
	 * 
	 * @param node The node.
	 */
	void found(Node node);

	/**
	 * Notifies that the node was highlighted.
	 * 
	 * @param node The node.
	 */
	void highlighted(Node node);

	/**
	 * Notifies that the node became reachable or unreachable.
	 * 
	 * @param node The node.
	 */
	void reachable(Node node);
}
