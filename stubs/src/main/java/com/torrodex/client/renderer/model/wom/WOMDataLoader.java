// Stand-in for the game client's WOMDataLoader: only what the mod uses.
package com.torrodex.client.renderer.model.wom;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.torrodex.client.renderer.model.AbstractModelData;
import com.torrodex.client.renderer.model.ModelResourceLoader;

/** Model data read in the background waits here until the render thread initialises it. */
public class WOMDataLoader {
	private static final WOMDataLoader instance = new WOMDataLoader();

	protected final Queue<AbstractModelData> toSynchQueue = new ConcurrentLinkedQueue<AbstractModelData>();

	public static WOMDataLoader getInstance() {
		return instance;
	}

	/** Hands read model data over to the render thread. */
	public void queueForSynch(AbstractModelData model) {
		toSynchQueue.add(model);
	}

	/** Called once per frame on the render thread: initialises one waiting model. */
	public void synch() {
		AbstractModelData model = toSynchQueue.poll();
		if (model != null) {
			model.init();
			ModelResourceLoader.loaded(model);
		}
	}
}
