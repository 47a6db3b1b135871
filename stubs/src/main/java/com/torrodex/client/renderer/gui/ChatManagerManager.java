// Stand-in for the game client's ChatManagerManager: only what the mod uses.
package com.torrodex.client.renderer.gui;

import java.util.Arrays;
import java.util.List;

public class ChatManagerManager {
	public static final List<String> eventTabList = Arrays.asList(":Event", ":Combat", ":Skills");

	private final WurmTabbedWindow chatWindow;
	private final WurmTabbedWindow eventWindow;
	private final WurmTabbedWindow friendWindow;
	private final WurmTabbedWindow ticketWindow;
	private final ChatPanelComponent chatChatPanel;
	private final ChatPanelComponent eventChatPanel;
	private boolean streamerMode;

	public ChatManagerManager(WurmInputField chatInput) {
		chatWindow = new WurmTabbedWindow("Chat", chatInput);
		eventWindow = new WurmTabbedWindow("Event", null);
		friendWindow = new WurmTabbedWindow("Friends", null);
		ticketWindow = new WurmTabbedWindow("Support", null);
		chatChatPanel = new ChatPanelComponent(chatWindow);
		eventChatPanel = new ChatPanelComponent(eventWindow);
		chatChatPanel.addTab(new DefaultTab(":Local", chatChatPanel));
		for (String name : eventTabList) {
			eventChatPanel.addTab(new DefaultTab(name, eventChatPanel));
		}
		ChatPanelComponent friends = new ChatPanelComponent(friendWindow);
		friends.addTab(new FriendsTab("Friends", friends));
		ChatPanelComponent tickets = new ChatPanelComponent(ticketWindow);
		tickets.addTab(new SupportTab("Support", tickets));
	}

	// Input typed into the chat window goes to that window's active manager.
	public void handleInput(String input) {
		ChatManager manager = chatWindow.getActiveManager();
		if (manager != null) {
			manager.handleInput(input);
		}
	}

	public void textMessage(String tabName, String message) {
		ChatPanelComponent panel = eventTabList.contains(tabName) ? eventChatPanel : chatChatPanel;
		AbstractTab tab = panel.getTab(tabName, true);
		if (tab != panel.getActiveTab()) {
			tab.hasNewMessages = true;
		}
	}

	public void setStreamerMode(boolean streamerMode) {
		this.streamerMode = streamerMode;
	}

	List<WurmTabbedWindow> windows() {
		return Arrays.asList(chatWindow, eventWindow, friendWindow, ticketWindow);
	}
}
