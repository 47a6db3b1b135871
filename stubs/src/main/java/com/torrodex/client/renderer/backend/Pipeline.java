// Stand-in for the game client's Pipeline: only what the mod uses.
package com.torrodex.client.renderer.backend;

import java.util.TreeMap;

import com.torrodex.client.renderer.Color;

// Renders its queues, in order, into a target. The stand-in draws nothing: a flush empties
// the queues and counts what they held.
public class Pipeline {
	private final TreeMap<Integer, Queue> queues = new TreeMap<>();
	private Target target;
	private boolean deferred;
	private boolean modern;
	private int viewportX;
	private int viewportY;
	private int viewportWidth;
	private int viewportHeight;
	private final Color clearColor = new Color(0.0f, 0.0f, 0.0f, 0.0f);
	private boolean clearColorBuffer;
	private boolean clearDepthBuffer;
	private float clearDepth = 1.0f;
	private int flushedPrimitives;

	public Pipeline(Target target) {
		setTarget(target);
	}

	public void setTarget(Target target) {
		this.target = target;
		if (target != null) {
			setViewport(0, 0, target.getWidth(), target.getHeight());
		}
	}

	public void addQueue(int slot, Queue queue) {
		queue.setDeferred(deferred);
		queue.setModern(modern);
		queues.put(slot, queue);
	}

	public void setIsDeferred(boolean deferred) {
		this.deferred = deferred;
		for (Queue q : queues.values()) {
			q.setDeferred(deferred);
		}
	}

	public void setUseModern(boolean modern) {
		this.modern = modern;
		for (Queue q : queues.values()) {
			q.setModern(modern);
		}
	}

	public void setViewport(int x, int y, int width, int height) {
		viewportX = x;
		viewportY = y;
		viewportWidth = width;
		viewportHeight = height;
	}

	public void clear(boolean color, boolean depth, Color value, float depthValue) {
		clearColorBuffer = color;
		clearDepthBuffer = depth;
		if (value != null) {
			clearColor.r = value.r;
			clearColor.g = value.g;
			clearColor.b = value.b;
			clearColor.a = value.a;
		}
		clearDepth = depthValue;
	}

	// True when anything was queued.
	public boolean flush() {
		int count = 0;
		for (Queue q : queues.values()) {
			q.doInstancing();
			count += q.getQueueCount();
			q.clear();
		}
		flushedPrimitives += count;
		clearColorBuffer = false;
		clearDepthBuffer = false;
		return count > 0;
	}
}
