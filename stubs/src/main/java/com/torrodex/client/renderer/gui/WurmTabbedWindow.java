// Stand-in for the game client's WurmTabbedWindow: only what the mod uses.
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;

import java.util.LinkedHashMap;
import java.util.Map;

public class WurmTabbedWindow extends WWindow {
	public boolean isActiveWindow;
	public boolean isClosing;
	public final WurmTabbedWindow.Dragger dragger = new WurmTabbedWindow.Dragger(this);
	// Holds one top bar (with its tab panel) per chat manager shown in this window.
	protected final FlexComponent tabPanels = new FlexComponent("tab panels") {
		// The active manager's tab bar and the input field.
		@Override
		protected void renderComponent(Queue queue, float alpha) {
			TabbedTopBar bar = activeManager != null ? ownerMap.get(activeManager) : null;
			if (bar != null) {
				bar.renderComponent(queue, alpha);
			}
			if (inputField != null) {
				inputField.renderComponent(queue, alpha);
			}
		}
	};
	private final Map<ChatManager, TabbedTopBar> ownerMap = new LinkedHashMap<>();
	private final WurmInputField inputField;
	private ChatManager activeManager;
	private String title;

	public WurmTabbedWindow(String name, WurmInputField inputField) {
		super(name);
		this.inputField = inputField;
		this.title = name;
		if (inputField != null) {
			inputField.parent = this;
		}
		setComponent(tabPanels);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	boolean hasInputField() {
		return inputField != null;
	}

	WurmInputField getInputField() {
		return inputField;
	}

	void addManager(ChatManager manager) {
		TabbedTopBar bar = new TabbedTopBar(this, manager);
		ownerMap.put(manager, bar);
		if (activeManager == null) {
			setActiveComponent(manager);
		}
	}

	TabbedTopBar barOf(ChatManager manager) {
		return ownerMap.get(manager);
	}

	public ChatManager getActiveManager() {
		return activeManager;
	}

	public void setActiveComponent(ChatManager manager) {
		this.activeManager = manager;
		layoutChildren();
	}

	public AbstractTab getSelectedTab() {
		return activeManager != null ? activeManager.getActiveTab() : null;
	}

	public void removeTab(TabButton button, ChatPanelComponent manager) {
		TabbedTopBar bar = ownerMap.get(manager);
		if (bar != null) {
			bar.getTabPanel().removeTab(button);
		}
		layoutChildren();
	}

	public void gotoNextTab() {
		cycleTab(1);
	}

	public void gotoPreviousTab() {
		cycleTab(-1);
	}

	private void cycleTab(int step) {
		TabbedTopBar bar = activeManager != null ? ownerMap.get(activeManager) : null;
		if (bar == null || bar.getTabPanel().tabs.isEmpty()) {
			return;
		}
		java.util.List<TabButton> tabs = bar.getTabPanel().tabs;
		AbstractTab sel = getSelectedTab();
		int i = sel != null ? tabs.indexOf(sel.tabButton) : -1;
		int n = tabs.size();
		TabButton next = tabs.get(((i + step) % n + n) % n);
		if (next.tab != null) {
			next.tab.select();
		}
	}

	public void layoutChildren() {
		int top = y;
		TabbedTopBar bar = activeManager != null ? ownerMap.get(activeManager) : null;
		int barHeight = bar != null ? bar.height : 0;
		if (bar != null) {
			WurmTabPanel panel = bar.getTabPanel();
			bar.setLocation(x, top, width, barHeight);
			panel.setLocation(x, top, width, panel.height);
			panel.performLayout();
			// The bar grows with its rows of tabs.
			barHeight = Math.max(barHeight, panel.height);
			bar.setSize(width, barHeight);
		}
		tabPanels.setLocation(x, top, width, barHeight);
		if (inputField != null) {
			inputField.setLocation(x, y + height - inputField.height, width, inputField.height);
		}
	}

	@Override
	public void layout() {
		super.layout();
		layoutChildren();
	}

	@Override
	public java.util.List<WurmComponent> getParts() {
		java.util.List<WurmComponent> l = new java.util.ArrayList<>();
		TabbedTopBar bar = activeManager != null ? ownerMap.get(activeManager) : null;
		if (bar != null) {
			for (TabButton b : bar.getTabPanel().tabs) {
				if (!b.tab.isHidden()) {
					l.add(b);
				}
			}
		}
		if (inputField != null) {
			l.add(inputField);
		}
		return l;
	}

	// A tab, the tab bar or the input field under the mouse, else the window itself.
	@Override
	public WurmComponent getComponentAt(int xMouse, int yMouse) {
		if (!contains(xMouse, yMouse)) {
			return null;
		}
		TabbedTopBar bar = activeManager != null ? ownerMap.get(activeManager) : null;
		if (bar != null && bar.contains(xMouse, yMouse)) {
			for (TabButton b : bar.getTabPanel().tabs) {
				if (!b.tab.isHidden() && b.contains(xMouse, yMouse)) {
					return b;
				}
			}
			return bar;
		}
		if (inputField != null && inputField.contains(xMouse, yMouse)) {
			return inputField;
		}
		return this;
	}

	@Override
	public void gameTick() {
		if (inputField != null) {
			inputField.gameTick();
		}
	}

	// Moves its window while the header is dragged.
	public static class Dragger {
		private final WurmTabbedWindow window;
		private int grabX;
		private int grabY;
		private boolean dragging;

		Dragger(WurmTabbedWindow window) {
			this.window = window;
		}

		public void leftPressed(int xMouse, int yMouse, int clickCount) {
			grabX = xMouse - window.x;
			grabY = yMouse - window.y;
			dragging = true;
		}

		public void mouseDragged(int xMouse, int yMouse) {
			if (dragging) {
				window.setLocation(xMouse - grabX, yMouse - grabY, window.width, window.height);
			}
		}

		public void leftReleased(int xMouse, int yMouse) {
			dragging = false;
		}
	}
}
