// Stand-in for the game client's HeadsUpDisplay: only what the mod uses.
package com.torrodex.client.renderer.gui;

import com.torrodex.client.console.WurmConsole;
import com.torrodex.client.game.World;
import com.torrodex.client.game.inventory.InventoryMetaItem;
import com.torrodex.client.renderer.PickData;
import com.torrodex.shared.constants.PlayerAction;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class HeadsUpDisplay {
	private static final Logger logger = Logger.getLogger(HeadsUpDisplay.class.getName());

	public static final HeadsUpDisplay.Scissor scissor = new HeadsUpDisplay.Scissor();

	protected final World world;
	protected final WurmConsole console;
	protected ChatManagerManager chatManager;
	protected WurmInputField chatInput;
	protected WurmInputField kbFocusComponent;
	protected boolean isTyping;
	protected boolean visible = true;
	private TargetWindow targetWindow;
	private MindLogicCalculator mindLogicCalculator;
	private HealthBar healthBar;
	private byte popupRequestId;
	private final List<WurmPopup> popups = new ArrayList<>();
	private final List<WurmPopup> dropdownPopups = new ArrayList<>();
	private final List<WurmComponent> components = new ArrayList<>();
	private WurmComponent activeWindow;
	private InventoryMetaItem sourceItem;
	private DraggableComponent draggedItem;
	private final int width;
	private final int height;
	private boolean started;

	public HeadsUpDisplay(World world, WurmConsole console, int width, int height) {
		this.world = world;
		this.console = console;
		this.width = width;
		this.height = height;
	}

	// Builds the HUD's parts: chat and event windows, health bar, target window.
	public void init() {
		WurmComponent.hud = this;
		WurmComponent.SCREEN_WIDTH = width;
		WurmComponent.SCREEN_HEIGHT = height;
		chatInput = new WurmInputField("chat input", new InputFieldListener() {
			@Override
			public void handleInput(String input) {
				HeadsUpDisplay.this.handleInput(input);
			}

			@Override
			public void handleInputChanged(WurmInputField inputField, String newString) {
			}

			@Override
			public void handleEscape(WurmInputField inputField) {
				stopTyping();
			}
		});
		chatManager = new ChatManagerManager(chatInput);
		for (WurmTabbedWindow w : chatManager.windows()) {
			w.setLocation(10, height - 230, 420, 220);
			showComponent(w);
		}
		healthBar = new HealthBar();
		showComponent(healthBar);
		targetWindow = new TargetWindow();
		mindLogicCalculator = new MindLogicCalculator();
		kbFocusComponent = chatInput;
		started = true;
		logger.info("HUD started, " + width + "x" + height);
	}

	public boolean isStarted() {
		return started;
	}

	public void gameTick() {
		for (WurmComponent c : new ArrayList<>(components)) {
			c.gameTick();
		}
	}

	public void beginRender() {
		scissor.reset(width, height);
	}

	public World getWorld() {
		return world;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public HealthBar getHealthBar() {
		return healthBar;
	}

	public List<WurmComponent> getComponents() {
		return components;
	}

	public void showComponent(WurmComponent c) {
		if (!components.contains(c)) {
			components.add(c);
		}
	}

	public void hideComponent(WurmComponent c) {
		components.remove(c);
		popups.remove(c);
		dropdownPopups.remove(c);
	}

	public void removeComponent(WurmComponent c) {
		hideComponent(c);
	}

	public boolean isComponentEnabled(WurmComponent c) {
		return components.contains(c);
	}

	public void setActiveWindow(WurmComponent window) {
		if (activeWindow instanceof WurmTabbedWindow) {
			((WurmTabbedWindow) activeWindow).isActiveWindow = false;
		}
		activeWindow = window;
		if (window instanceof WurmTabbedWindow) {
			((WurmTabbedWindow) window).isActiveWindow = true;
		}
		// The active window is drawn last, on top.
		if (components.remove(window)) {
			components.add(window);
		}
	}

	// Topmost component under the mouse, or null.
	public WurmComponent getComponentAt(int xMouse, int yMouse) {
		for (int i = components.size() - 1; i >= 0; i--) {
			WurmComponent c = components.get(i).getComponentAt(xMouse, yMouse);
			if (c != null) {
				return c;
			}
		}
		return null;
	}

	public void mouseWheeled(int xMouse, int yMouse, int wheelDelta) {
	}

	// Nothing on the HUD can be picked in the stand-in.
	public boolean pick(int xMouse, int yMouse, PickData pickData) {
		return false;
	}

	public long[] getCommandTargetsFrom(int xMouse, int yMouse) {
		return new long[0];
	}

	public DraggableComponent getDraggedItem() {
		return draggedItem;
	}

	public InventoryMetaItem getSourceItem() {
		return sourceItem;
	}

	public void setActiveToolItem(InventoryMetaItem item) {
		this.sourceItem = item;
	}

	// A right click on a world object asks the server for its actions; the answer fills the popup.
	public void doPopupRequest(int xMouse, int yMouse, String title, long target) {
		popupRequestId++;
		WurmPopup popup = new WurmPopup("popup" + popupRequestId, title, xMouse, yMouse, true);
		showPopupComponent(popup);
	}

	public void showPopupComponent(WurmPopup popup) {
		popups.add(popup);
		showComponent(popup);
	}

	public void showNewPopupSubmenu(WurmPopup owner, WurmPopup submenu) {
		dropdownPopups.add(submenu);
		showComponent(submenu);
	}

	public void sendAction(PlayerAction action, long target) {
		sendAction(action, new long[] {target});
	}

	// No game server in the stand-in: the action is only logged.
	public void sendAction(PlayerAction action, long[] targets) {
		logger.fine("Action " + action.getName() + " on " + targets.length + " target(s)");
	}

	void setKeyboardFocus(WurmInputField field) {
		kbFocusComponent = field;
		field.hasKbFocus = true;
		isTyping = true;
	}

	public void stopTyping() {
		if (kbFocusComponent != null) {
			kbFocusComponent.hasKbFocus = false;
		}
		isTyping = false;
	}

	// Chat input: the text goes to the chat window's active tab.
	public void handleInput(String input) {
		chatManager.handleInput(input);
	}

	public void textMessage(String window, float r, float g, float b, String message) {
		if (chatManager != null) {
			chatManager.textMessage(window, message);
		}
		consoleOutput(window + ": " + message);
	}

	public void consoleOutput(String message) {
		console.consoleOutput(message);
	}

	// The HUD's clip rectangles, innermost last.
	public static class Scissor {
		private final ArrayList<int[]> stack = new ArrayList<>();

		void reset(int width, int height) {
			stack.clear();
			stack.add(new int[] {0, 0, width, height});
		}

		public int[] getCurrent() {
			return stack.isEmpty() ? null : stack.get(stack.size() - 1);
		}
	}
}
