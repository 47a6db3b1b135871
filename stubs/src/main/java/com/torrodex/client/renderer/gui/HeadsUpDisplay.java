// Stand-in for the game client's HeadsUpDisplay: only what the mod uses.
package com.torrodex.client.renderer.gui;

import com.torrodex.client.console.WurmConsole;
import com.torrodex.client.game.World;
import com.torrodex.client.game.inventory.InventoryMetaItem;
import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.PickableUnit;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.cell.CreatureCellRenderable;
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
	private InventoryWindow inventoryWindow;
	// The component a mouse button went down on: it gets the drags and the release.
	private WurmComponent pressedComponent;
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
				stopTyping();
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
		// The chat window bottom left, the event window beside it; friends and support stay closed.
		List<WurmTabbedWindow> chatWindows = chatManager.windows();
		for (int i = 0; i < chatWindows.size(); i++) {
			chatWindows.get(i).setLocation(10 + (i % 2) * 430, height - 230, 420, 220);
		}
		showComponent(chatWindows.get(0));
		showComponent(chatWindows.get(1));
		healthBar = new HealthBar();
		healthBar.player.setPlayerName(world.getPlayer().getPlayerName());
		showComponent(healthBar);
		inventoryWindow = new InventoryWindow("Inventory");
		inventoryWindow.setLocation(width - 270, 60, 260, 320);
		InventoryMetaItem inventory = world.getInventoryManager().getPlayerInventory().getRootItem();
		addItems(inventoryWindow.getInventoryListComponent().itemList, null, inventory);
		showComponent(inventoryWindow);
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

	// The hover text of the HUD under the mouse: the innermost component that has one. True when
	// the mouse is over the HUD.
	public boolean pick(int xMouse, int yMouse, PickData pickData) {
		WurmComponent c = getComponentAt(xMouse, yMouse);
		for (WurmComponent p = c; p != null && pickData.getText().isEmpty(); p = p.parent) {
			p.pick(pickData, xMouse, yMouse);
		}
		return c != null;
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
		popup.targets = new long[] {target};
		showPopupComponent(popup);
		InventoryMetaItem source = getSourceItem();
		world.getServerConnection().requestActions(popupRequestId, source != null ? source.getId() : -10L, target);
	}

	// The server's answer to a popup request: one row per action in the waiting popup.
	public void addAvailableActions(byte requestId, List<PlayerAction> actions) {
		for (WurmPopup popup : new ArrayList<>(popups)) {
			if (popup.id.equals("popup" + requestId)) {
				for (PlayerAction a : actions) {
					popup.addButton(popup.new WPopupActionButton(a, null));
				}
			}
		}
	}

	public void showPopupComponent(WurmPopup popup) {
		popups.add(popup);
		showComponent(popup);
	}

	// Shows the submenu of a hovered row; a row without one closes the open submenus.
	public void showNewPopupSubmenu(WurmPopup owner, WurmPopup submenu) {
		for (WurmPopup open : new ArrayList<>(dropdownPopups)) {
			if (open != submenu && open != owner) {
				hideComponent(open);
			}
		}
		if (submenu != null && !dropdownPopups.contains(submenu)) {
			dropdownPopups.add(submenu);
			showComponent(submenu);
		}
	}

	public void sendAction(PlayerAction action, long target) {
		sendAction(action, new long[] {target});
	}

	// The action goes to the server, with the active tool as its source.
	public void sendAction(PlayerAction action, long[] targets) {
		InventoryMetaItem source = getSourceItem();
		world.getServerConnection().sendAction(source != null ? source.getId() : -10L, targets, action);
	}

	void setKeyboardFocus(WurmInputField field) {
		if (kbFocusComponent != null && kbFocusComponent != field) {
			kbFocusComponent.hasKbFocus = false;
		}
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

	// Input from the mouse and keyboard, routed as the client does: a press goes to the component
	// under the mouse (the world when there is none), drags and the release to the pressed one,
	// keys to the focused input field or else to the key bindings.
	public void mouseMoved(int xMouse, int yMouse) {
		WurmComponent c = getComponentAt(xMouse, yMouse);
		world.setCurrentHoveredObject(c == null ? pickWorld(xMouse, yMouse) : null);
		if (c != null) {
			c.mouseMoved(xMouse, yMouse);
		}
	}

	// button 0 is the left button, 1 the right one.
	public void mousePressed(int xMouse, int yMouse, int button, int clickCount) {
		WurmComponent c = getComponentAt(xMouse, yMouse);
		if (c == null || !(topOf(c) instanceof WurmPopup)) {
			for (WurmPopup p : new ArrayList<>(popups)) {
				hideComponent(p);
			}
			for (WurmPopup p : new ArrayList<>(dropdownPopups)) {
				hideComponent(p);
			}
		}
		if (c == null) {
			PickableUnit picked = pickWorld(xMouse, yMouse);
			world.setCurrentHoveredObject(picked);
			if (button == 1 && picked != null) {
				doPopupRequest(xMouse, yMouse, picked.getHoverName(), picked.getId());
			}
			return;
		}
		if (!(topOf(c) instanceof WurmPopup)) {
			setActiveWindow(topOf(c));
		}
		if (button == 0) {
			pressedComponent = c;
			c.leftPressed(xMouse, yMouse, clickCount);
		} else {
			c.rightPressed(xMouse, yMouse, clickCount);
		}
	}

	public void mouseDragged(int xMouse, int yMouse) {
		if (pressedComponent != null) {
			pressedComponent.mouseDragged(xMouse, yMouse);
		}
	}

	public void mouseReleased(int xMouse, int yMouse) {
		WurmComponent c = pressedComponent;
		pressedComponent = null;
		if (c != null) {
			c.leftReleased(xMouse, yMouse);
		}
	}

	public void keyPressed(int keyCode, char character) {
		if (isTyping && kbFocusComponent != null) {
			kbFocusComponent.keyPressed(keyCode, character);
		} else if (keyCode == 28) {
			setKeyboardFocus(chatInput);
		} else {
			console.keyPressed(keyCode);
		}
	}

	private WurmComponent topOf(WurmComponent c) {
		while (c.parent != null) {
			c = c.parent;
		}
		return c;
	}

	// What the world shows under the mouse: the nearest creature whose spot on the screen is within
	// reach of the pointer.
	public PickableUnit pickWorld(int xMouse, int yMouse) {
		PickableUnit best = null;
		float bestDepth = Float.MAX_VALUE;
		for (CreatureCellRenderable c : world.getServerConnection().getServerConnectionListener().getCreatures().values()) {
			float[] s = screenPosition(c);
			if (s != null && s[2] < bestDepth && Math.hypot(s[0] - xMouse, s[1] - yMouse) <= s[3]) {
				best = c;
				bestDepth = s[2];
			}
		}
		return best;
	}

	// Where a creature's middle is on the screen, seen from the frame's camera (yaw only, 0 looking
	// along -y; a 60 degree view): {x, y, depth, pick radius}, or null when it is behind the camera.
	public float[] screenPosition(CellRenderable c) {
		WorldRender camera = world.getWorldRenderer();
		double yaw = camera.getCameraRotX();
		float dx = c.getXPos() - camera.getCameraX();
		float dy = c.getYPos() - camera.getCameraZ();
		float dh = c.getHPos() + 0.5f - camera.getCameraY();
		float depth = (float) (dx * Math.sin(yaw) - dy * Math.cos(yaw));
		if (depth < 0.5f) {
			return null;
		}
		float side = (float) (dx * Math.cos(yaw) + dy * Math.sin(yaw));
		float focal = height / 2f / (float) Math.tan(Math.toRadians(30));
		float radius = Math.max(12f, focal * 0.6f / depth);
		return new float[] {width / 2f + focal * side / depth, height / 2f - focal * dh / depth, depth, radius};
	}

	// The inventory's items as tree lines, containers with their content below them.
	private static void addItems(WurmTreeList<TreeListItem> list, WTreeListNode<TreeListItem> parentNode,
			InventoryMetaItem container) {
		for (InventoryMetaItem item : container.getChildren()) {
			WTreeListNode<TreeListItem> node = list.addItem(parentNode, new TreeListItem(item.getBaseName()));
			addItems(list, node, item);
		}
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
