// Stand-in for the game client's WurmScrollPanel: only what the mod uses.
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;

public class WurmScrollPanel extends WurmComponent {
	private final FlexComponent component;
	private final WurmScrollPanel.VScrollBar scrollBar = new WurmScrollPanel.VScrollBar(this);
	private int scrollY;

	public WurmScrollPanel(String name, FlexComponent component) {
		super(name);
		this.component = component;
		component.parent = this;
	}

	public void scrollDownTo(int y) {
		scrollY = Math.max(0, Math.min(y, Math.max(0, component.height - height)));
	}

	@Override
	protected void renderComponent(Queue queue, float alpha) {
		component.renderComponent(queue, alpha);
		scrollBar.renderComponent(queue, alpha);
	}

	public static class VScrollBar extends FlexComponent {
		private final WurmScrollPanel panel;

		VScrollBar(WurmScrollPanel panel) {
			super("vertical scroll bar");
			this.panel = panel;
			this.parent = panel;
		}

		protected int getSliderSize() {
			int content = Math.max(1, panel.component.height);
			return Math.max(8, height * Math.min(panel.height, content) / content);
		}

		protected int getSliderOffset() {
			int content = Math.max(1, panel.component.height);
			return (height - getSliderSize()) * panel.scrollY / Math.max(1, content - panel.height);
		}

		@Override
		protected void renderComponent(Queue queue, float alpha) {
			fillRect(queue, 0.3f, 0.3f, 0.3f, alpha, x, y + getSliderOffset(), width, getSliderSize());
		}
	}
}
