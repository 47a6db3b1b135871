// Stand-in for the game client's ColladaAnimationHandler: only what the mod uses.
package com.torrodex.client.renderer.model.collada;

import java.util.ArrayList;
import java.util.List;

/** Runs the frame's animation jobs; finalizeAnimations waits for those still pending. */
public class ColladaAnimationHandler {
	private static final ColladaAnimationHandler instance = new ColladaAnimationHandler();
	private final List<Runnable> pending = new ArrayList<Runnable>();

	public static ColladaAnimationHandler getInstance() {
		return instance;
	}

	public synchronized void submit(Runnable job) {
		pending.add(job);
	}

	public synchronized void finalizeAnimations() {
		for (Runnable job : pending) {
			job.run();
		}
		pending.clear();
	}
}
