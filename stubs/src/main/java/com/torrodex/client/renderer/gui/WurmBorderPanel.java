// Stand-in for the game client's WurmBorderPanel: only what the mod uses.
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;

// Up to five parts by position: 0 north, 1 south, 2 west, 3 east, 4 center.
public class WurmBorderPanel extends FlexComponent {
	private final FlexComponent[] parts = new FlexComponent[5];

	public WurmBorderPanel(String name) {
		super(name);
	}

	public void setComponent(FlexComponent component, int position) {
		parts[position] = component;
		if (component != null) {
			component.parent = this;
		}
	}

	@Override
	protected void renderComponent(Queue queue, float alpha) {
		for (FlexComponent c : parts) {
			if (c != null) {
				c.renderComponent(queue, alpha);
			}
		}
	}
}
