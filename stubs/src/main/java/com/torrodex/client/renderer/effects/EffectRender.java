// Stand-in for the game client's EffectRender: only what the mod uses.
package com.torrodex.client.renderer.effects;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.torrodex.client.renderer.backend.Queue;

/** Keeps the live effects, ticks them and queues them for drawing. */
public class EffectRender {
	private final List<Effect> effects = new ArrayList<Effect>();

	public void addEffect(Effect effect) {
		effects.add(effect);
	}

	public void removeEffect(Effect effect) {
		effects.remove(effect);
	}

	public void tick() {
		for (Iterator<Effect> it = effects.iterator(); it.hasNext();) {
			if (!it.next().gameTick()) {
				it.remove();
			}
		}
	}

	public void execute(Queue queue) {
		for (Effect e : effects) {
			e.render(queue, 0.0f);
		}
	}
}
