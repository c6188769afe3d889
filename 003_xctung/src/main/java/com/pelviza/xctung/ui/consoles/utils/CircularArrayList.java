package com.pelviza.xctung.ui.consoles.utils;

import java.util.AbstractList;
import java.util.Collection;
import java.util.RandomAccess;

/**
 * List with a fixed capacity kept in a circular buffer. Removing the first element is cheap, and
 * when the list is full, adding an element drops the oldest one.
 *
 * @param <E> The type of the elements.
 */
public class CircularArrayList<E> extends AbstractList<E> implements RandomAccess {

	// Variables.
	private Object[] buffer;
	private int head = 0;
	private int size = 0;

	/**
	 * Creates an empty list with the given capacity.
	 * 
	 * @param capacity Maximum number of elements.
	 */
	public CircularArrayList(int capacity) {
		buffer = new Object[Math.max(1, capacity)];
	}

	/**
	 * Creates a list holding the given elements, with the capacity of their number.
	 * 
	 * @param elements The elements to copy.
	 */
	public CircularArrayList(Collection<? extends E> elements) {
		this(elements.size());
		addAll(elements);
	}

	@Override
	@SuppressWarnings("unchecked")
	public E get(int index) {
		checkIndex(index);
		return (E)buffer[(head + index) % buffer.length];
	}

	@Override
	@SuppressWarnings("unchecked")
	public E set(int index, E element) {
		checkIndex(index);
		int position = (head + index) % buffer.length;
		E old = (E)buffer[position];
		buffer[position] = element;
		return old;
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public void add(int index, E element) {
		if (index < 0 || index > size)
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		// A full list drops its oldest element first.
		if (size == buffer.length) {
			if (index == 0)
				return;
			remove(0);
			index--;
		}
		for (int i = size; i > index; i--)
			buffer[(head + i) % buffer.length] = buffer[(head + i - 1) % buffer.length];
		buffer[(head + index) % buffer.length] = element;
		size++;
		modCount++;
	}

	@Override
	@SuppressWarnings("unchecked")
	public E remove(int index) {
		checkIndex(index);
		E old = (E)buffer[(head + index) % buffer.length];
		if (index == 0) {
			buffer[head] = null;
			head = (head + 1) % buffer.length;
		} else {
			for (int i = index; i < size - 1; i++)
				buffer[(head + i) % buffer.length] = buffer[(head + i + 1) % buffer.length];
			buffer[(head + size - 1) % buffer.length] = null;
		}
		size--;
		modCount++;
		return old;
	}

	@Override
	public void clear() {
		buffer = new Object[buffer.length];
		head = 0;
		size = 0;
		modCount++;
	}

	/**
	 * Checks that the given index points to an element.
	 * 
	 * @param index The index to check.
	 */
	private void checkIndex(int index) {
		if (index < 0 || index >= size)
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
	}
}
