package com.pelviza.xbee.utils;

import java.util.ArrayList;

/**
 * Thread safe list of listeners compared by identity. Adding a listener
 * twice keeps one entry.
 */
public class ListenerList {

	// Variables.
	private final ArrayList<Object> listeners;

	/**
	 * Class constructor. Instantiates a new {@code ListenerList}.
	 *
	 * @param capacity Initial capacity.
	 */
	public ListenerList(int capacity) {
		listeners = new ArrayList<>(capacity);
	}

	/**
	 * Adds the given listener if it is not in the list yet.
	 *
	 * @param listener Listener to add.
	 */
	public synchronized void add(Object listener) {
		for (Object l : listeners)
			if (l == listener)
				return;
		listeners.add(listener);
	}

	/**
	 * Removes the given listener.
	 *
	 * @param listener Listener to remove.
	 */
	public synchronized void remove(Object listener) {
		for (int i = 0; i < listeners.size(); i++) {
			if (listeners.get(i) == listener) {
				listeners.remove(i);
				return;
			}
		}
	}

	/**
	 * Returns a snapshot of the registered listeners.
	 *
	 * @return The listeners.
	 */
	public synchronized Object[] getListeners() {
		return listeners.toArray();
	}

	/**
	 * Removes all the listeners.
	 */
	public synchronized void clear() {
		listeners.clear();
	}
}
