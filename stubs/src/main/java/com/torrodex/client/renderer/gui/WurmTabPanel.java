// Stand-in for the game client's WurmTabPanel: only what the mod uses.
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class WurmTabPanel extends FlexComponent {
	protected final TabbedTopBar tabbedTopBar;
	protected final List<TabButton> tabs = new ArrayList<>();
	protected final LinkedList<TabButton> tabsReversed = new LinkedList<>();

	public WurmTabPanel(TabbedTopBar bar) {
		super("tab panel");
		this.tabbedTopBar = bar;
		this.parent = bar;
	}

	public void addTab(TabButton button) {
		tabs.add(button);
		tabsReversed.addFirst(button);
		button.parent = this;
		performLayout();
	}

	public void removeTab(TabButton button) {
		tabs.remove(button);
		tabsReversed.remove(button);
		button.parent = null;
		performLayout();
	}

	@Override
	protected void renderComponent(Queue queue, float alpha) {
		for (TabButton b : tabs) {
			if (!b.tab.isHidden()) {
				b.renderComponent(queue, alpha);
			}
		}
	}

	public void layout() {
		performLayout();
	}

	// Lays the buttons out in one row from the left.
	protected void performLayout() {
		int bx = x;
		for (TabButton b : tabs) {
			b.setLocation(bx, y, b.width, height);
			bx += b.width;
		}
	}
}
