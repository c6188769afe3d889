package com.pelviza.xctung.managers;

import com.pelviza.xctung.ui.framesgenerator.models.FramesGeneratorAPIFrame;

import java.util.Comparator;

/**
 * Orders frames by toString() with String.compareTo, which is case-sensitive.
 */
class FramesGeneratorAPIFramesManager$1 implements Comparator<FramesGeneratorAPIFrame> {
	private FramesGeneratorAPIFramesManager manager;

	FramesGeneratorAPIFramesManager$1(FramesGeneratorAPIFramesManager paramFramesGeneratorAPIFramesManager) {
		this.manager = paramFramesGeneratorAPIFramesManager;
	}

	@Override
	public int compare(FramesGeneratorAPIFrame paramAnonymousObject1, FramesGeneratorAPIFrame paramAnonymousObject2) {
		// Uppercase sorts before lowercase; for example, "Z" comes before "a".
		return paramAnonymousObject1.toString().compareTo(paramAnonymousObject2.toString());
	}
}
