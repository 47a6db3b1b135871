// Stand-in for the game client's ChatPanelComponent: only what the mod uses.
package com.torrodex.client.renderer.gui;

import java.util.LinkedHashMap;
import java.util.Map;

public class ChatPanelComponent extends ChatManager {
	public final WurmTabbedWindow parent;
	private final Map<String, AbstractTab> tabs = new LinkedHashMap<>();
	private AbstractTab activeTab;

	public ChatPanelComponent(WurmTabbedWindow parent) {
		this.parent = parent;
		parent.addManager(this);
	}

	// Finds the named tab, making and opening a new one when asked to.
	public AbstractTab getTab(String name, boolean create) {
		AbstractTab tab = tabs.get(name);
		if (tab == null && create) {
			tab = new DefaultTab(name, this);
			tabs.put(name, tab);
			openTab(tab);
		}
		return tab;
	}

	void addTab(AbstractTab tab) {
		tabs.put(tab.name, tab);
		openTab(tab);
	}

	public boolean containsTab(AbstractTab tab) {
		return tabs.containsValue(tab) && tab.owner == this;
	}

	public void openTab(AbstractTab tab) {
		tab.opened = true;
		TabbedTopBar bar = parent.barOf(this);
		if (bar != null && !bar.getTabPanel().tabs.contains(tab.tabButton)) {
			bar.getTabPanel().addTab(tab.tabButton);
		}
		if (activeTab == null) {
			setActiveTab(tab);
		}
	}

	public void closeTab(AbstractTab tab) {
		tab.opened = false;
		parent.removeTab(tab.tabButton, this);
		if (activeTab == tab) {
			activeTab = null;
		}
	}

	public void setActiveTab(AbstractTab tab) {
		if (activeTab != null && activeTab.tabButton != null) {
			activeTab.tabButton.setDown(false);
		}
		activeTab = tab;
		if (tab != null) {
			tab.tabButton.setDown(true);
		}
	}

	@Override
	public AbstractTab getActiveTab() {
		return activeTab;
	}

	// Text typed into the window goes to the server, for the active tab.
	@Override
	public void handleInput(String input) {
		if (activeTab != null && WurmComponent.hud != null) {
			WurmComponent.hud.getWorld().getServerConnection().sendmessage5(activeTab.name, input);
		}
	}
}
