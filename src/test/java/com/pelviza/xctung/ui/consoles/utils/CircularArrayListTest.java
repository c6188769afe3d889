package com.pelviza.xctung.ui.consoles.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The bounded frames log of the API console: the oldest frames go first.
 */
class CircularArrayListTest {

	@Test
	void fullListDropsTheOldestAndKeepsOrder() {
		CircularArrayList<Integer> list = new CircularArrayList<>(3);
		for (int i = 1; i <= 5; i++)
			list.add(i);
		assertEquals(Arrays.asList(3, 4, 5), list);
		// The console trims with remove(0) before adding; the buffer wraps around.
		list.remove(0);
		list.add(6);
		list.add(7);
		assertArrayEquals(new Integer[] {5, 6, 7}, list.toArray(new Integer[0]));
		list.clear();
		assertEquals(0, list.size());
		assertThrows(IndexOutOfBoundsException.class, () -> list.get(0));
	}

	@Test
	void copyHoldsTheLoadedFrames() {
		CircularArrayList<String> copy = new CircularArrayList<>(Arrays.asList("a", "b"));
		assertEquals(Arrays.asList("a", "b"), copy);
	}
}
