package com.pelviza.xctung;

/**
 * A multi-thread safe data structure for managing a set of event listeners,
 * optimized for reading and notifications but also supporting thread-safe
 * listener addition and removal.
 * <p>
 * This implementation minimizes synchronization overhead (with the exception of
 * adding and removing listeners, which synchronizes); however, as copying the
 * entire table for every add and remove operation is necessarily inefficient,
 * it should not be used in situations where there are a large number of
 * listeners.
 */
public class ListenerList {
	/**
	 * The empty array singleton instance.
	 */
	private static final Object[] EMPTY_ARRAY = new Object[0];

	/**
	 * Constant specifying that equality is to be used on elements of the
	 * listener list. This is the default.
	 */
	public static final int EQUALITY = 0;

	/**
	 * Constant specifying that identity is to be used on elements of the
	 * listener list.
	 */
	public static final int IDENTITY = 1;

	/**
	 * <code>true</code> to use identity on listener elements; <code>false</code>
	 * to use equality
	 */
	private final boolean identity;

	/**
	 * The array of listeners; <code>volatile</code> to ensure instances are read
	 * synchronized during notification.
	 */
	private volatile Object[] listeners = EMPTY_ARRAY;

	/**
	 * Creates a listener list in which listeners are compared by equality.
	 */
	public ListenerList() {
		this(EQUALITY);
	}

	/**
	 * Creates a listener list in which listeners are stored in a table based
	 * on the value of <code>equalityType</code>.
	 * 
	 * @param equalityType
	 *            one of {@link #EQUALITY}, or {@link #IDENTITY}
	 */
	public ListenerList(final int equalityType) {
		if (equalityType != EQUALITY && equalityType != IDENTITY) {
			throw new IllegalArgumentException();
		}
		identity = equalityType == IDENTITY;
	}

	/**
	 * Add a listener that is to be notified. If the listener is already
	 * present, this method has no effect.
	 * 
	 * @param listener
	 *            A listener
	 */
	public synchronized void add(final Object listener) {
		if (null == listener) {
			throw new IllegalArgumentException();
		}

		// check for duplicates using identity or equality
		int oldSize = listeners.length;
		// Duplicates are ignored silently, so adding a listener twice and then removing it once
		// leaves no entry.
		for (int i = 0; i < oldSize; i++) {
			Object listener2 = listeners[i];
			if (identity) {
				if (listener == listener2) {
					return;
				}
			} else {
				// Equality mode relies on the listener's equals method, while identity mode
				// compares references only.
				if (listener.equals(listener2)) {
					return;
				}
			}
		}

		// Copy-on-write: a fresh array is published, so readers still holding the old array from
		// getListeners never see it change.
		Object[] newListeners = new Object[oldSize + 1];
		System.arraycopy(listeners, 0, newListeners, 0, oldSize);
		newListeners[oldSize] = listener;
		listeners = newListeners;
	}

	/**
	 * Return the list of listeners that should be notified.
	 * <p>
	 * IMPORTANT: this array must be considered immutable
	 * 
	 * @return A list of listeners.
	 */
	public Object[] getListeners() {
		// Returns the internal array itself without copying it, so callers must never write into
		// it.
		return listeners;
	}

	/**
	 * Return if the list of listeners is empty.
	 * 
	 * @return <code>true</code> if no listeners exist on this list;
	 *         <code>false</code> otherwise.
	 */
	public boolean isEmpty() {
		if (listeners.length == 0)
			return true;
		return false;
	}

	/**
	 * Remove a listener from the list of listeners. If the listener
	 * is not present, this method has no effect.
	 * 
	 * @param listener
	 *            A listener
	 */
	public synchronized void remove(final Object listener) {
		if (null == listener) {
			throw new IllegalArgumentException();
		}
		int oldSize = listeners.length;
		for (int i = 0; i < oldSize; i++) {
			Object listener2 = listeners[i];
			boolean equal = identity ? listener == listener2 : listener
					.equals(listener2);
			if (equal) {
				if (oldSize == 1) {
					// Reuses the shared empty array instead of allocating a new zero-length one.
					listeners = EMPTY_ARRAY;
				} else {
					Object[] newListeners = new Object[oldSize - 1];
					// For example, removing index 1 from [a, b, c] copies a, then c, into a new
					// two-slot array.
					System.arraycopy(listeners, 0, newListeners, 0, i);
					System.arraycopy(listeners, i + 1, newListeners, i,
							oldSize - i - 1);
					listeners = newListeners;
				}
				// Only the first match is removed, and add guarantees there is no second one.
				return;
			}
		}
	}

	/**
	 * Return the number of registered listeners.
	 * 
	 * @return The number of registered listeners.
	 */
	public int size() {
		return listeners.length;
	}

	/**
	 * Removes all listeners from the listener list.
	 */
	public synchronized void clear() {
		listeners = EMPTY_ARRAY;
	}
}
