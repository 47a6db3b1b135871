/*
 * Adds extra tool-based actions, sent by the server over a ModComm channel, to the client's
 * right-click action menu, and remembers which inventory item each action belongs to. When a popup
 * is requested, requested() asks the server for extra entries. handleMessage() stores the reply
 * under its request id, and merge() later folds that stored reply into the flat action list before
 * it is shown. Both the stored replies and the action-to-tool map are static and shared.
 * beforeSend() and the icon methods then read that map when an action is drawn or chosen.
 * onConnecting() clears all of it.
 */
package com.torrodex.client.renderer.gui;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.game.World;
import com.torrodex.client.game.inventory.InventoryMetaItem;
import com.torrodex.client.game.inventory.InventoryMetaWindowManager;
import com.torrodex.client.game.inventory.InventoryMetaWindowView;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.resources.textures.IconLoader;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.shared.constants.PlayerAction;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modcomm.Channel;
import org.gotti.wurmunlimited.modcomm.IChannelListener;
import org.gotti.wurmunlimited.modcomm.ModComm;

public final class ToolMenu {
	private static final Logger logger = Logger.getLogger(ToolMenu.class.getName());

	public static final String CHANNEL_NAME = "SkloGraphics:toolMenu";

	private static final byte VERSION = 1;
	private static final byte MSG_WANT = 1;
	private static final byte MSG_MENU = 2;

	/**
	 * The menus map keeps at most this many stored replies. On the ninth put, removeEldestEntry
	 * drops the oldest one still unmerged, since the map keeps insertion order.
	 */
	private static final int MAX_MENUS = 8;
	private static final int ANYTHING = 0xffff;

	private static volatile Channel channel;

	private static final Map<Byte, Menu> menus = new LinkedHashMap<Byte, Menu>(16, 0.75f, false) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Byte, Menu> eldest) {
			return size() > MAX_MENUS;
		}
	};

	/**
	 * Maps each menu action, whether added or already present, to the tool it uses. The weak keys
	 * let an entry go once its action is no longer referenced anywhere else. All access goes
	 * through the synchronized wrapper.
	 */
	private static final Map<PlayerAction, Tool> tools = Collections.synchronizedMap(new WeakHashMap<>());

	private ToolMenu() {
	}

	private static final class Menu {
		final long target;
		final List<Entry> entries;

		Menu(long target, List<Entry> entries) {
			this.target = target;
			this.entries = entries;
		}
	}

	private static final class Entry {
		final short id;
		final String name;
		/**
		 * Item id of the tool. -1 marks a bare entry that needs no item; see Tool.bare().
		 */
		final long tool;
		/**
		 * Submenu names, outermost first, under which the entry is placed when the menu has no
		 * action with this id.
		 */
		final List<String> path;

		Entry(short id, String name, long tool, List<String> path) {
			this.id = id;
			this.name = name;
			this.tool = tool;
			this.path = path;
		}
	}

	public static void registerChannel() {
		try {
			channel = ModComm.registerChannel(CHANNEL_NAME, new IChannelListener() {
				@Override
				public void handleMessage(ByteBuffer message) {
					ToolMenu.handleMessage(message);
				}
			});
			logger.info("Tool menu: registered ModComm channel " + CHANNEL_NAME);
		} catch (Throwable t) {
			channel = null;
			logger.log(Level.WARNING, "Tool menu: could not register ModComm channel", t);
		}
	}

	/**
	 * Drops stored replies and tool bindings so nothing from a previous connection is matched
	 * against new request ids or actions.
	 */
	public static synchronized void onConnecting() {
		menus.clear();
		tools.clear();
	}

	public static void requested(byte requestId, long target) {
		Channel ch = channel;
		HeadsUpDisplay hud = WurmComponent.hud;
		// Does nothing while the feature is off, the channel failed to register, or no HUD exists
		// yet.
		if (!SkloGraphics.useToolMenu || ch == null || hud == null) {
			return;
		}
		if (DefaultActions.isIssuing()) {
			return;
		}
		try {
			// Only asks when the request id is still the HUD's current popup request, so a reply
			// can be matched to the menu being opened.
			if (!ch.isActive() || popupRequestId(hud) != requestId) {
				return;
			}
			// Layout: version, MSG_WANT, request id, then the 8-byte target, which is 1+1+1+8 = 11
			// bytes. flip() then sets the limit to those 11 bytes for sending.
			ByteBuffer b = ByteBuffer.allocate(11);
			b.put(VERSION).put(MSG_WANT).put(requestId).putLong(target);
			b.flip();
			ch.sendMessage(b);
		} catch (Throwable t) {
			logger.log(Level.FINE, "Tool menu: could not ask for the tool menu", t);
		}
	}

	private static Field popupRequestField;

	/**
	 * Reads the HUD's private popupRequestId through reflection. The Field is looked up once and
	 * then reused.
	 */
	private static byte popupRequestId(HeadsUpDisplay hud) throws ReflectiveOperationException {
		if (popupRequestField == null) {
			Field f = HeadsUpDisplay.class.getDeclaredField("popupRequestId");
			f.setAccessible(true);
			popupRequestField = f;
		}
		return popupRequestField.getByte(hud);
	}

	/**
	 * Parses a menu reply. The reply starts with type and version, then the request id, the
	 * target, an unsigned-short entry count (0 to 65535), and for each entry: id, modified-UTF
	 * name, tool id, an unsigned-byte path depth (0 to 255) and that many UTF names. A short or
	 * malformed message is only logged, and nothing is stored.
	 */
	private static void handleMessage(ByteBuffer message) {
		try {
			byte[] raw = new byte[message.remaining()];
			message.get(raw);
			DataInputStream d = new DataInputStream(new ByteArrayInputStream(raw));
			// Incoming messages put the type byte before the version. Any other type or version is
			// ignored silently.
			if (d.readByte() != MSG_MENU || d.readByte() != VERSION) {
				return;
			}
			byte requestId = d.readByte();
			long target = d.readLong();
			int n = d.readUnsignedShort();
			List<Entry> entries = new ArrayList<>(n);
			for (int i = 0; i < n; i++) {
				short id = d.readShort();
				String name = d.readUTF();
				long tool = d.readLong();
				int depth = d.readUnsignedByte();
				List<String> path = new ArrayList<>(depth);
				for (int k = 0; k < depth; k++) {
					path.add(d.readUTF());
				}
				entries.add(new Entry(id, name, tool, path));
			}
			// Locks the same monitor as onConnecting and merge, because the LinkedHashMap itself
			// is unsynchronized.
			synchronized (ToolMenu.class) {
				menus.put(requestId, new Menu(target, entries));
			}
		} catch (IOException | RuntimeException e) {
			logger.log(Level.WARNING, "Tool menu: unreadable message", e);
		}
	}

	/**
	 * Removing the reply makes it usable only once per request id. The action list is rebuilt as a
	 * tree and entries are added or tagged in it. The caller's list is replaced in place only if
	 * something was inserted.
	 */
	static void merge(byte requestId, List<PlayerAction> actions) {
		Menu m;
		synchronized (ToolMenu.class) {
			m = menus.remove(requestId);
		}
		if (m == null || actions == null || !SkloGraphics.useToolMenu) {
			return;
		}
		try {
			List<Node> top = parse(actions);
			Map<Long, InventoryMetaItem> carried = carried();
			Map<Long, Tool> byId = new HashMap<>();
			boolean changed = false;
			for (Entry e : m.entries) {
				// Entries that share a tool id share one Tool, so the item lookup and icon are
				// done once per tool.
				Tool t = byId.get(e.tool);
				if (t == null) {
					t = new Tool(e.tool, carried.get(e.tool));
					byId.put(e.tool, t);
				}
				List<Node> found = new ArrayList<>(2);
				find(top, e.id, found);
				// The action already exists somewhere in the menu. Its nodes are only bound to the
				// tool, and nothing is inserted. Bare tools bind nothing here.
				if (!found.isEmpty()) {
					if (!t.bare()) {
						for (Node n : found) {
							tools.put(n.action, t);
						}
					}
					continue;
				}
				// A non-bare tool that is not in the carried inventory or equipment is not offered
				// at all.
				if (!t.bare() && t.item == null) {
					continue;
				}
				List<Node> into = top;
				for (String p : e.path) {
					Node sub = null;
					for (Node n : into) {
						// An existing submenu is reused when its trimmed name matches
						// case-insensitively. Leaves are never matched, because their children
						// list is null.
						if (n.children != null && n.name.trim().equalsIgnoreCase(p.trim())) {
							sub = n;
							break;
						}
					}
					if (sub == null) {
						sub = new Node(null, p, new ArrayList<>());
						into.add(sub);
					}
					into = sub.children;
				}
				// New leaf action that takes the server's id and name.
				PlayerAction a = new PlayerAction(e.id, ANYTHING, e.name, false);
				into.add(new Node(a, e.name, null));
				tools.put(a, t);
				changed = true;
			}
			if (changed) {
				List<PlayerAction> out = new ArrayList<>(actions.size() + m.entries.size());
				flatten(top, out);
				actions.clear();
				actions.addAll(out);
			}
		} catch (RuntimeException e) {
			logger.log(Level.WARNING, "Tool menu: could not merge the tool actions", e);
		}
	}

	private static final class Node {
		PlayerAction action;
		final String name;
		final List<Node> children;

		Node(PlayerAction action, String name, List<Node> children) {
			this.action = action;
			this.name = name;
			this.children = children;
		}
	}

	/**
	 * Turns the flat list into a tree. A negative id marks a submenu header that owns the next -id
	 * items, which may themselves be headers. For example, [H(-2), A, B, C] becomes H{A, B}, C.
	 */
	private static List<Node> parse(List<PlayerAction> actions) {
		List<Node> top = new ArrayList<>();
		Iterator<PlayerAction> it = actions.iterator();
		while (it.hasNext()) {
			top.add(node(it, it.next(), 0));
		}
		return top;
	}

	private static Node node(Iterator<PlayerAction> it, PlayerAction a, int depth) {
		if (a.getId() >= 0) {
			return new Node(a, a.getName() != null ? a.getName() : "", null);
		}
		List<Node> children = new ArrayList<>();
		// Stops early if the list runs out, so a header claiming more items than remain just gets
		// fewer children.
		for (int k = 0; k < -a.getId() && it.hasNext(); k++) {
			children.add(node(it, it.next(), depth + 1));
		}
		return new Node(a, a.getName() != null ? a.getName() : "", children);
	}

	/**
	 * Collects every leaf with the given id at any depth. Submenu headers are never matched.
	 */
	private static void find(List<Node> nodes, short id, List<Node> out) {
		for (Node n : nodes) {
			if (n.children != null) {
				find(n.children, id, out);
			} else if (n.action != null && n.action.getId() == id) {
				out.add(n);
			}
		}
	}

	/**
	 * Writes the tree back in the flat header-then-children form. Empty submenus are dropped.
	 */
	private static void flatten(List<Node> nodes, List<PlayerAction> out) {
		for (Node n : nodes) {
			if (n.children == null) {
				out.add(n.action);
				continue;
			}
			if (n.children.isEmpty()) {
				continue;
			}
			PlayerAction header = n.action;
			// The original header is kept only if its count still fits. For example, a -2 header
			// that gained one child now has 3 children and is replaced by a new -3 header with the
			// same name.
			if (header == null || -header.getId() != n.children.size()) {
				header = new PlayerAction((short) -n.children.size(), ANYTHING, n.name, false);
			}
			out.add(header);
			flatten(n.children, out);
		}
	}

	/**
	 * Returns true only when this method sent the action itself or observeAction took it. For
	 * tool-bound actions it only switches the active tool item and returns false.
	 */
	public static boolean beforeSend(HeadsUpDisplay hud, PlayerAction action, long[] targets) {
		if (hud == null || action == null || !SkloGraphics.useToolMenu) {
			return false;
		}
		Tool t = tools.get(action);
		if (t == null) {
			return false;
		}
		if (t.bare()) {
			if (hud.getSourceItem() == null || targets == null || hud.getWorld() == null) {
				return false;
			}
			if (DefaultActions.observeAction(action, targets, null)) {
				return true;
			}
			// Bare actions are sent with -1 as the source item id.
			hud.getWorld().getServerConnection().sendAction(-1L, targets, action);
			return true;
		}
		InventoryMetaItem item = resolve(t);
		if (item != null && item != hud.getSourceItem()) {
			hud.setActiveToolItem(item);
		}
		return false;
	}

	static boolean hasIcon(PlayerAction action) {
		Tool t = action != null ? tools.get(action) : null;
		return t != null && !t.bare();
	}

	static Texture icon(PlayerAction action) {
		Tool t = action != null ? tools.get(action) : null;
		if (t == null || t.bare()) {
			return null;
		}
		// The icon is looked up at most once per Tool. A failed lookup, or a tool not found in the
		// inventory then, stays null from then on.
		if (!t.iconTried) {
			t.iconTried = true;
			InventoryMetaItem item = resolve(t);
			if (item != null) {
				try {
					t.icon = IconLoader.getIcon(item.getType());
				} catch (RuntimeException e) {
					t.icon = null;
				}
			}
		}
		return t.icon;
	}

	/**
	 * A found item is cached on the Tool. While it is missing, each call rebuilds the carried map
	 * and searches it again.
	 */
	private static InventoryMetaItem resolve(Tool t) {
		if (t.item == null) {
			t.item = carried().get(t.id);
		}
		return t.item;
	}

	/**
	 * Indexes every item in the player's inventory and equipment trees by id. Returns an empty map
	 * when there is no HUD, world or inventory manager.
	 */
	private static Map<Long, InventoryMetaItem> carried() {
		Map<Long, InventoryMetaItem> out = new HashMap<>();
		HeadsUpDisplay hud = WurmComponent.hud;
		World w = hud != null ? hud.getWorld() : null;
		if (w == null) {
			return out;
		}
		InventoryMetaWindowManager inv = w.getInventoryManager();
		if (inv == null) {
			return out;
		}
		index(inv.getPlayerInventory(), out);
		index(inv.getPlayerEquipment(), out);
		return out;
	}

	private static void index(InventoryMetaWindowView view, Map<Long, InventoryMetaItem> out) {
		if (view != null) {
			walk(view.getRootItem(), out, 0);
		}
	}

	private static void walk(InventoryMetaItem item, Map<Long, InventoryMetaItem> out, int depth) {
		// Roots are at depth 0, so items nested more than ten levels down are not indexed.
		if (item == null || depth > 10) {
			return;
		}
		out.put(item.getId(), item);
		List<InventoryMetaItem> children = item.getChildren();
		if (children == null) {
			return;
		}
		for (int i = 0; i < children.size(); i++) {
			walk(children.get(i), out, depth + 1);
		}
	}

	static void drawIcon(Queue queue, PlayerAction action, int x, int y, int size, float alpha) {
		Texture icon = icon(action);
		if (icon == null) {
			return;
		}
		Renderer.texturedQuadAlphaBlend(queue, icon, 1f, 1f, 1f, alpha, x, y, size, size, 0f, 0f, 1f, 1f);
	}

	private static final class Tool {
		final long id;
		InventoryMetaItem item;
		Texture icon;
		boolean iconTried;

		Tool(long id, InventoryMetaItem item) {
			this.id = id;
			this.item = item;
		}

		/**
		 * True for the -1 id that server entries use for actions that need no item.
		 */
		boolean bare() {
			return id == -1L;
		}
	}
}
