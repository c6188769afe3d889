/*
 * Orders frames generator frames alphabetically by their text form, for sorting frame lists.
 */
package com.pelviza.xctung.managers;

import com.pelviza.xctung.ui.framesgenerator.models.FramesGeneratorAPIFrame;

import java.util.Comparator;

class FrameTextComparator implements Comparator<FramesGeneratorAPIFrame> {
	private FramesGeneratorAPIFramesManager manager;

	FrameTextComparator(FramesGeneratorAPIFramesManager manager) {
		this.manager = manager;
	}

	@Override
	public int compare(FramesGeneratorAPIFrame first, FramesGeneratorAPIFrame second) {
		// String.compareTo compares character codes, so case matters: "Zigbee" sorts before "at".
		return first.toString().compareTo(second.toString());
	}
}
