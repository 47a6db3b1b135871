// Stand-in for the game client's TabbedTopBar: only what the mod uses.
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;

public class TabbedTopBar extends FlexComponent {
	protected final WurmTabbedWindow wurmTabbedWindow;
	protected final ChatManager manager;
	protected final WurmTabPanel tabPanel;
	// What the bar shows below its tab row: the tab panel.
	protected FlexComponent component;

	public TabbedTopBar(WurmTabbedWindow window, ChatManager manager) {
		super("tabbed top bar");
		this.wurmTabbedWindow = window;
		this.manager = manager;
		this.parent = window;
		this.tabPanel = new WurmTabPanel(this);
		this.component = tabPanel;
		this.height = 20;
	}

	public WurmTabPanel getTabPanel() {
		return tabPanel;
	}

	public boolean hasTabs() {
		return !tabPanel.tabs.isEmpty();
	}

	@Override
	protected void renderComponent(Queue queue, float alpha) {
		fillRect(queue, 0.15f, 0.15f, 0.15f, alpha, x, y, width, height);
		if (component != null) {
			component.renderComponent(queue, alpha);
		}
	}

	@Override
	protected void leftPressed(int xMouse, int yMouse, int clickCount) {
		wurmTabbedWindow.dragger.leftPressed(xMouse, yMouse, clickCount);
	}

	@Override
	protected void mouseDragged(int xMouse, int yMouse) {
		wurmTabbedWindow.dragger.mouseDragged(xMouse, yMouse);
	}

	@Override
	protected void leftReleased(int xMouse, int yMouse) {
		wurmTabbedWindow.dragger.leftReleased(xMouse, yMouse);
	}
}
