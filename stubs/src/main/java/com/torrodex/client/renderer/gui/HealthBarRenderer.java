// Stand-in for the game client's HealthBarRenderer: only what the mod uses.
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;

public class HealthBarRenderer {
	protected final HealthBar healthBar;

	public HealthBarRenderer(HealthBar healthBar) {
		this.healthBar = healthBar;
	}

	protected void init() {
	}

	protected void updatePosition() {
		healthBar.setSize(249, 60);
	}

	public void tick() {
	}

	protected void renderComponent(Queue queue, float alpha) {
	}
}
