/*
 * Lets chat tabs be moved between the stock chat and event windows and extra helper windows, by
 * drag and drop or a tab menu, and keeps that layout in a properties file. install reaches into
 * the HUD's chat manager through reflected private fields, records each tab's home panel, loads
 * the saved tab-to-window assignments and moves those tabs out, creating helper windows as needed.
 * After that, engine hooks call seen, changed, activated, press, drag, release and overlay. All
 * state lives in static fields that install resets, and nearly every entry point does nothing
 * until installed is true. Every move updates the assignment map and saves, except while a saved
 * layout is being applied.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.gui.text.SkloTextFonts;
import com.torrodex.client.renderer.gui.text.TextFont;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.lwjgl.input.Mouse;

/**
 * Chat tabs: drag them between the chat window, the event window and helper windows, drop them on
 * empty space to open a new helper window, and keep that layout between sessions.
 *
 * A helper window is only shown while it has at least one visible tab. The layout is stored as
 * "which window each chat tab belongs to", keyed by the tab name.
 */
public final class TabDock {
	private static final Logger logger = Logger.getLogger(TabDock.class.getName());

	/**
	 * Dock keys naming the two stock windows; any other key names a helper window.
	 */
	private static final String CHAT = "chat";
	private static final String EVENT = "event";
	/**
	 * Pointer travel on either axis that turns an armed press into a drag; below it the press
	 * stays a click.
	 */
	private static final int DRAG_THRESHOLD = SkloTextFonts.px(6);

	/* Layout file: which window each chat tab lives in, stored by tab name. */
	private static final String FILE = "mods/skloGraphics/chatLayout.properties";

	/**
	 * Two seconds in nanoseconds. watch waits this long after the last geometry change before
	 * saving, so a window being moved or resized is not written on every call.
	 */
	private static final long SAVE_DELAY_NANOS = 2_000_000_000L;

	/**
	 * Handles taken from the HUD's chat manager by install; the two panels are the managers that
	 * own tabs in the stock windows.
	 */
	private static HeadsUpDisplay hud;
	private static WurmTabbedWindow chatWindow;
	private static WurmTabbedWindow eventWindow;
	private static ChatPanelComponent chatPanel;
	private static ChatPanelComponent eventPanel;
	/**
	 * Set only after install gets through its setup without throwing; the public hooks check it
	 * before touching the fields above.
	 */
	private static boolean installed;
	/** Set when the file exists but could not be read, so save() keeps its contents. */
	private static boolean readFailed;
	/** True while the saved layout is being applied; suppresses saving and change handling. */
	private static boolean applying;

	/** Live helper windows, keyed by dock key. */
	private static final Map<String, DockWindow> docks = new TreeMap<>();
	/** Remembered geometry [x, y, width, openHeight] per dock key. */
	private static final Map<String, int[]> dockGeometry = new TreeMap<>();
	/** Tab name -> dock key (or "chat"/"event"). Only tabs with a non-home target are stored. */
	private static final Map<String, String> assignment = new TreeMap<>();
	/** Home window of each known tab. */
	final static Map<AbstractTab, ChatPanelComponent> homes = new IdentityHashMap<>();
	/** The tab you last talked in, per window. */
	private static final Map<WurmTabbedWindow, String> lastTalk = new IdentityHashMap<>();

	/**
	 * System.nanoTime value at which a pending geometry save falls due, or 0 when none is pending;
	 * save resets it.
	 */
	private static long saveDue;

	/** Tab button pressed for a possible drag, until the button is released. */
	private static TabButton pressed;
	/**
	 * Pointer position at the press, compared against DRAG_THRESHOLD to tell a drag from a click.
	 */
	private static int pressX;
	private static int pressY;
	/**
	 * Volatile, so a read from another thread sees the latest write.
	 */
	private static volatile boolean dragging;
	/* Grab offset, so a dragged tab keeps hanging on the cursor where it was picked up. */
	private static int grabDX;
	private static int grabDY;
	/** What a drop onto the cursor position would do, for the overlay. Valid only while dragging. */
	private static volatile Preview preview;

	/** Reflected internals of WurmTabbedWindow / ChatPanelComponent / WurmTabPanel. */
	private static Field ownerMapField;
	/**
	 * ChatPanelComponent's name-to-tab map, read by tabsOf; ownerMapField maps each manager to its
	 * TabbedTopBar inside a window.
	 */
	private static Field tabsField;

	/**
	 * Immutable snapshot of one drag step, built by drag and read by overlay. Replacing the whole
	 * object at once means the overlay never sees a mix of old and new values.
	 */
	static final class Preview {
		final int mx, my;
		/**
		 * Ghost rectangle: the cursor minus the grab offset, with the dragged button's own size.
		 */
		final int ghostX, ghostY, ghostW, ghostH;
		final String label;
		/** Insertion marker rectangle {x, y, w, h}, or null. */
		final int[] marker;
		/** Target window rectangle {x, y, w, h}, or null for "create a new window at the cursor". */
		final int[] target;
		/** New-window rectangle [x, y, w, h] for "create a new window at the cursor", or null. */
		final int[] newWindow;
		final boolean valid;

		Preview(final int mx, final int my, final int ghostX, final int ghostY, final int ghostW, final int ghostH,
		        final String label, final int[] marker, final int[] target, final int[] newWindow, final boolean valid) {
			this.mx = mx;
			this.my = my;
			this.ghostX = ghostX;
			this.ghostY = ghostY;
			this.ghostW = ghostW;
			this.ghostH = ghostH;
			this.label = label;
			this.marker = marker;
			this.target = target;
			this.newWindow = newWindow;
			this.valid = valid;
		}
	}

	/**
	 * The panel's active tab, plus a WurmTabPanel's button list and its reversed copy; reorder
	 * rewrites both lists together.
	 */
	private static Field activeTabField;
	private static Field panelTabsField;
	private static Field tabsReversedField;

	/**
	 * Result of resolve. Either window is set, with an insertion index and marker, or window is
	 * null and only newWindow describes where a new helper window would appear.
	 */
	private static final class Drop {
		WurmTabbedWindow window;
		/** Where in the window's bar the tab should land. -1 = append. */
		int index = -1;
		int[] marker;
		/** Rectangle for a new window, or null when the drop hits an existing window. */
		int[] newWindow;
	}

	/**
	 * Static members only; never instantiated.
	 */
	private TabDock() {
	}

	/** Hooks into the HUD's chat windows and applies the saved layout. */
	public static void install(final HeadsUpDisplay headsUpDisplay) {
		// Any failure here, such as a private field that cannot be found, leaves installed false,
		// so every hook stays inactive.
		try {
			// Hides helper windows left from an earlier install and empties all maps, so
			// installing again starts fresh.
			reset();
			hud = headsUpDisplay;

			// The chat manager is a private field of the HUD, and the windows and panels are
			// private fields of the chat manager.
			final Object chatManagerManager = field(HeadsUpDisplay.class, "chatManager").get(headsUpDisplay);
			chatWindow = (WurmTabbedWindow) field(ChatManagerManager.class, "chatWindow").get(chatManagerManager);
			eventWindow = (WurmTabbedWindow) field(ChatManagerManager.class, "eventWindow").get(chatManagerManager);
			chatPanel = (ChatPanelComponent) field(ChatManagerManager.class, "chatChatPanel").get(chatManagerManager);
			eventPanel = (ChatPanelComponent) field(ChatManagerManager.class, "eventChatPanel").get(chatManagerManager);
			ownerMapField = field(WurmTabbedWindow.class, "ownerMap");
			tabsField = field(ChatPanelComponent.class, "tabs");
			activeTabField = field(ChatPanelComponent.class, "activeTab");
			panelTabsField = field(WurmTabPanel.class, "tabs");
			tabsReversedField = field(WurmTabPanel.class, "tabsReversed");
			/* The stock tab windows get the chat skin. */
			for (final String n : new String[] { "chatWindow", "eventWindow", "friendWindow", "ticketWindow" }) {
				final WurmTabbedWindow w = (WurmTabbedWindow) field(ChatManagerManager.class, n).get(chatManagerManager);
				adopt(w);
			}

			/* Remember where your tabs started, before any of them moves. */
			for (final AbstractTab t : tabsOf(chatPanel)) {
				homes.put(t, chatPanel);
			}
			for (final AbstractTab t : tabsOf(eventPanel)) {
				homes.put(t, eventPanel);
			}

			// Set before load and placement because place, move and movable all return early while
			// installed is false.
			installed = true;

			/* Now move the saved ones out, and rebuild the saved helper windows. */
			load();
			// applying suppresses markDirty saves and the changed hook while tabs move into their
			// stored windows, so applying the file does not rewrite it.
			applying = true;
			try {
				// Loops over a copy of the keys, so the map may change during the moves without
				// disturbing the iteration.
				for (final AbstractTab t : new ArrayList<>(homes.keySet())) {
					place(t);
				}
			} finally {
				applying = false;
			}
			// Helper windows created during placement are shown or hidden by whether they ended up
			// with a visible tab.
			for (final DockWindow d : docks.values()) {
				refresh(d);
			}
			logger.info("Chat tabs: drag and drop ready, " + assignment.size() + " tab(s) placed from " + FILE);
		} catch (final Throwable t) {
			installed = false;
			logger.log(Level.WARNING, "Chat tab drag and drop unavailable", t);
		}
	}

	private static void reset() {
		for (final DockWindow d : docks.values()) {
			if (hud != null)
				hud.hideComponent(d);
		}
		docks.clear();
		dockGeometry.clear();
		assignment.clear();
		homes.clear();
		lastTalk.clear();
		pressed = null;
		dragging = false;
		preview = null;
		installed = false;
	}

	/** Applies the chat skin to a tab window's south bar and input field, then lays it out again. */
	static void adopt(final WurmTabbedWindow w) {
		if (w == null)
			return;
		try {
			final Object south = field(WWindow.class, "southBar").get(w);
			if (south instanceof WurmComponent)
				ChatSkin.southSize((WurmComponent) south);
			if (w.hasInputField())
				ChatSkin.padInput(w.getInputField());
			w.layoutChildren();
			w.layout();
		} catch (final Throwable t) {
			/* Cosmetic only. A window just keeps the stock layout if any of the above stops fitting. */
			logger.log(Level.FINE, "Chat skin: could not adjust " + w.name, t);
		}
	}

	/**
	 * Finds a field declared on exactly that class, not on its superclasses, and opens it for
	 * access; NoSuchFieldException goes to the caller.
	 */
	private static Field field(final Class<?> type, final String name) throws NoSuchFieldException {
		final Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	@SuppressWarnings("unchecked")
	private static List<AbstractTab> tabsOf(final ChatPanelComponent p) throws IllegalAccessException {
		// Returns a copy, so callers may move tabs while looping. A null map gives an empty list.
		final Map<String, AbstractTab> m = (Map<String, AbstractTab>) tabsField.get(p);
		return m == null ? Collections.<AbstractTab>emptyList() : new ArrayList<>(m.values());
	}

	/**
	 * Registers a tab that is new to the chat or event panel and owned by it, then places it where the
	 * layout says it belongs.
	 */
	public static void seen(final ChatPanelComponent manager, final AbstractTab tab) {
		// Known tabs return here, so each tab is registered and placed only once.
		if (!installed || tab == null || homes.containsKey(tab))
			return;
		// Only tabs that appear in the stock chat or event panel get a home; tabs created in a
		// helper window's manager are ignored.
		if (manager != chatPanel && manager != eventPanel)
			return;
		if (tab.owner != manager)
			return;
		homes.put(tab, manager);
		place(tab);
	}

	/** Puts a known tab where the layout says it belongs, moving it only if it now sits elsewhere. */
	private static void place(final AbstractTab tab) {
		// A tab without a stored assignment stays where it is, which is its home.
		final String key = assignment.get(tab.name);
		if (key == null || !movable(tab))
			return;
		// create=true opens the helper window from remembered geometry when the stored key names
		// one that is not open yet.
		final WurmTabbedWindow w = windowFor(key, true);
		if (w == null || w == windowOf(tab))
			return;
		// -1 appends at the end of the bar, and false leaves the current selection alone.
		move(tab, w, -1, false);
	}

	private static WurmTabbedWindow windowFor(final String key, final boolean create) {
		if (CHAT.equals(key))
			return chatWindow;
		if (EVENT.equals(key))
			return eventWindow;
		// For a helper key with neither an open window nor remembered geometry, a centred default
		// rectangle is used. With create false a missing helper window gives null.
		DockWindow d = docks.get(key);
		if (d == null && create) {
			final int[] g = dockGeometry.get(key);
			d = createDock(key, g != null ? g : defaultGeometry(null));
		}
		return d;
	}

	/** The dock key a window answers to, or null if it is not one of ours. */
	static String keyOf(final WurmTabbedWindow w) {
		if (w == chatWindow)
			return CHAT;
		if (w == eventWindow)
			return EVENT;
		if (w instanceof DockWindow)
			return ((DockWindow) w).key;
		return null;
	}

	static WurmTabbedWindow windowOf(final AbstractTab tab) {
		// A tab whose owner is not a chat panel has no window here, which makes it unmovable.
		return tab.owner instanceof ChatPanelComponent ? ((ChatPanelComponent) tab.owner).parent : null;
	}

	private static ChatPanelComponent managerOf(final WurmTabbedWindow w) {
		if (w == chatWindow)
			return chatPanel;
		if (w == eventWindow)
			return eventPanel;
		if (w instanceof DockWindow)
			return ((DockWindow) w).manager;
		return null;
	}

	/** A tab can be dragged when it exists, is real (not floating) and its window is truly its own. */
	static boolean movable(final AbstractTab tab) {
		// Floating tabs and unregistered tabs are never draggable, so only tabs that started in
		// the chat or event panel can move.
		if (!installed || tab == null || tab.isFloating())
			return false;
		final ChatPanelComponent home = homes.get(tab);
		if (home == null)
			return false;
		// The owner must be exactly the manager of the window it sits in; a tab shown any other
		// way is left where it is.
		return managerOf(windowOf(tab)) == tab.owner;
	}

	static DockWindow createDock(final String key, final int[] g) {
		// Registers the window under its key before positioning it, and remembers the fitted
		// rectangle rather than the requested one, so stored geometry is always on screen.
		final DockWindow d = DockWindow.create(key);
		docks.put(key, d);
		final int[] fit = fit(g);
		d.setLocation(fit[0], fit[1], fit[2], fit[3]);
		dockGeometry.put(key, fit);
		adopt(d);
		return d;
	}

	/** A rectangle centred on the screen, sized like the given window or a default size. */
	static int[] defaultGeometry(final WurmTabbedWindow like) {
		final int w = like != null ? like.width : SkloTextFonts.px(420);
		// A minimized model window's height is not used; the default height applies. Example: a
		// model 400 wide and 200 high on a 1920x1080 screen gives {760, 440, 400, 200}.
		final int h = like != null && !like.minimized ? like.height : SkloTextFonts.px(220);
		return new int[] { (WurmComponent.SCREEN_WIDTH - w) / 2, (WurmComponent.SCREEN_HEIGHT - h) / 2, w, h };
	}

	private static int[] fit(final int[] g) {
		// Screen sizes below 200 count as 200, so the clamps below always have a positive range.
		final int sw = Math.max(200, WurmComponent.SCREEN_WIDTH);
		final int sh = Math.max(200, WurmComponent.SCREEN_HEIGHT);
		// Size is clamped between the minimum and the screen, then position so the whole rectangle
		// stays on screen. Example on 1920x1080, sizes above the minimums: {1800, -50, 400, 300}
		// becomes {1520, 0, 400, 300}.
		final int w = Math.max(SkloTextFonts.px(160), Math.min(g[2], sw));
		final int h = Math.max(SkloTextFonts.px(90), Math.min(g[3], sh));
		final int x = Math.max(0, Math.min(g[0], sw - w));
		final int y = Math.max(0, Math.min(g[1], sh - h));
		return new int[] { x, y, w, h };
	}

	static String nextDockKey() {
		// Tries dock1, dock2 and so on for the first key not used by an open window, remembered
		// geometry or a stored assignment, so a new window never inherits another's position or
		// tabs. With dock1 and dock3 taken it returns dock2.
		int i = 1;
		for (;;) {
			final String k = "dock" + i;
			if (!docks.containsKey(k) && !dockGeometry.containsKey(k) && !assignment.containsValue(k))
				return k;
			i++;
		}
	}

	private static TabbedTopBar barOf(final WurmTabbedWindow w, final ChatManager m) {
		try {
			// ownerMap holds one TabbedTopBar per manager shown in the window; a missing entry or
			// any other type gives null.
			final Map<?, ?> map = (Map<?, ?>) ownerMapField.get(w);
			final Object bar = map != null ? map.get(m) : null;
			return bar instanceof TabbedTopBar ? (TabbedTopBar) bar : null;
		} catch (final IllegalAccessException e) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private static List<TabButton> buttons(final TabbedTopBar bar) {
		try {
			// The panel's own list is returned, hidden buttons included; callers filter with
			// isHidden or ChatSkin.visible.
			final List<TabButton> l = (List<TabButton>) panelTabsField.get(bar.getTabPanel());
			return l != null ? l : Collections.<TabButton>emptyList();
		} catch (final IllegalAccessException e) {
			return Collections.emptyList();
		}
	}

	static boolean hasTabs(final WurmTabbedWindow w) {
		try {
			final Map<?, ?> map = (Map<?, ?>) ownerMapField.get(w);
			// An unreadable map, or any failure below, answers true, so refresh leans toward
			// keeping a window shown.
			if (map == null)
				return true;
			for (final Object bar : map.values()) {
				if (bar instanceof TabbedTopBar)
					for (final TabButton b : buttons((TabbedTopBar) bar))
						if (b.tab != null && !b.tab.isHidden())
							return true;
			}
			return false;
		} catch (final Throwable t) {
			return true;
		}
	}

	/** True when Next/Previous tab has somewhere to go in this window. */
	public static boolean canCycle(final WurmTabbedWindow w) {
		// Before install, cycling works as it would without this class.
		if (!installed)
			return true;
		if (!hasTabs(w))
			return false;
		final AbstractTab sel = w.getSelectedTab();
		// A selected tab whose button has no parent counts as nowhere to cycle.
		return sel != null && sel.tabButton != null && sel.tabButton.parent != null;
	}

	private static void clearActive(final ChatPanelComponent m, final AbstractTab tab) {
		// Clears the panel's private active tab only if it is still this tab, so a panel that
		// already switched keeps its choice.
		try {
			if (activeTabField.get(m) == tab)
				activeTabField.set(m, null);
		} catch (final IllegalAccessException e) {
			logger.log(Level.FINE, "Chat tabs: could not clear active tab", e);
		}
	}

	/**
	 * Moves one tab between managers and/or into another window, records the new assignment and
	 * saves the layout unless it is being applied.
	 *
	 * @param index requested slot in the target bar, or -1 to append
	 */
	static void move(final AbstractTab tab, final WurmTabbedWindow to, final int index, final boolean select) {
		// The tab must be owned by a ChatPanelComponent; the cast fails otherwise.
		final ChatPanelComponent from = (ChatPanelComponent) tab.owner;
		final ChatPanelComponent target = managerOf(to);
		// A window that is neither stock nor a helper has no manager, so nothing moves.
		if (target == null)
			return;
		final WurmTabbedWindow fromW = from.parent;
		// Only an opened tab has a button in a bar; a closed tab just changes owner and
		// assignment.
		final boolean open = tab.isOpened();

		// Same manager: only the bar position changes, and nothing is recorded or saved.
		if (from == target) {
			if (open)
				reorder(to, target, tab, index);
			if (select && open) {
				tab.select();
				hud.setActiveWindow(to);
			}
			return;
		}

		if (open) {
			// The button leaves the source bar while the tab is still owned by the source panel.
			fromW.removeTab(tab.tabButton, from);
			/*
			 * The tab that left was the source's active one: select another visible tab there, or
			 * clear the window's active component if none is left.
			 */
			if (from.getActiveTab() == tab) {
				clearActive(from, tab);
				final TabbedTopBar bar = barOf(fromW, from);
				TabButton next = null;
				if (bar != null) {
					for (final TabButton b : buttons(bar))
						if (b.tab != null && b.tab != tab && !b.tab.isHidden()) {
							next = b;
							break;
						}
				}
				if (next != null)
					next.tab.select();
				else if (fromW.getActiveManager() == from)
					fromW.setActiveComponent(null);
			}
			// Resets the button's down state before it joins the other bar.
			tab.tabButton.setDown(false);
		}
		// The owner switches here, so windowOf and movable report the new window from now on.
		tab.owner = target;

		/* Remember the new window, or forget the entry when the tab is back home. */
		final ChatPanelComponent home = homes.get(tab);
		final String key = keyOf(to);
		// Example: a chat-home tab moved to dock2 stores its name with dock2; moving it back to
		// the chat window removes the entry, so only tabs away from home are saved.
		if (home != null && key != null) {
			if (home.parent == to)
				assignment.remove(tab.name);
			else
				assignment.put(tab.name, key);
		}

		if (open) {
			// openTab adds the tab to the target bar, then reorder moves it from wherever openTab
			// put it to the requested slot.
			target.openTab(tab);
			reorder(to, target, tab, index);
			refresh(to);
			/* Select the tab when asked to, or when the target has no usable selection of its own. */
			final AbstractTab current = target.getActiveTab();
			if (select || to.getActiveManager() == null || current == null || !current.isOpened())
				tab.select();
			if (select)
				hud.setActiveWindow(to);
		}
		// Refreshing both ends hides a helper window the tab just emptied and shows the one it
		// joined.
		refresh(fromW);
		refresh(to);
		markDirty();
	}

	/** Repositions a tab button inside a window's own bar. */
	@SuppressWarnings("unchecked")
	private static void reorder(final WurmTabbedWindow w, final ChatPanelComponent m, final AbstractTab tab, final int index) {
		final TabbedTopBar bar = barOf(w, m);
		if (bar == null)
			return;
		try {
			final WurmTabPanel panel = bar.getTabPanel();
			final List<TabButton> list = (List<TabButton>) panelTabsField.get(panel);
			final LinkedList<TabButton> rev = (LinkedList<TabButton>) tabsReversedField.get(panel);
			if (list == null || !list.contains(tab.tabButton))
				return;

			final List<TabButton> vis = ChatSkin.visible(list);
			// Any out-of-range index, -1 included, means the end of the visible row.
			int vi = index >= 0 && index <= vis.size() ? index : vis.size();
			/* Index is measured over the visible row, while the list also holds hidden tabs we must
			 * keep. Map it to an anchor button in the full list. */
			TabButton anchor = null;
			final int current = vis.indexOf(tab.tabButton);
			// Moving right within the same row: removing the tab shifts later slots left by one.
			// Example: visible [A,B,C,D], B to index 3: vi becomes 2, without is [A,C,D], the
			// anchor is D, and the row becomes [A,C,B,D].
			if (current >= 0 && vi > current)
				vi--;
			final List<TabButton> without = new ArrayList<>(vis);
			without.remove(tab.tabButton);
			if (vi < without.size())
				anchor = without.get(vi);

			// Inserting before the anchor in the full list keeps hidden buttons in their places;
			// no anchor, or an anchor not found, appends.
			list.remove(tab.tabButton);
			int at = anchor != null ? list.indexOf(anchor) : list.size();
			list.add(at < 0 ? list.size() : at, tab.tabButton);

			/* Keep tabsReversed in step with tabs. */
			if (rev != null) {
				rev.clear();
				// Pushing each button to the front leaves rev as the exact reverse of list.
				for (final TabButton b : list)
					rev.addFirst(b);
			}
			// The bar is laid out first, then the window, so the new order is drawn.
			panel.layout();
			w.layoutChildren();
			w.layout();
		} catch (final IllegalAccessException e) {
			logger.log(Level.FINE, "Chat tabs: reorder failed", e);
		}
	}

	/** Shows a helper window while it has at least one visible tab and hides it otherwise. */
	static void refresh(final WurmTabbedWindow w) {
		// Stock windows are never shown or hidden here.
		if (!(w instanceof DockWindow) || hud == null)
			return;
		final DockWindow d = (DockWindow) w;
		final boolean any = hasTabs(d);
		final boolean shown = hud.isComponentEnabled(d);
		if (any && !shown) {
			Object focus = null;
			boolean typing = false;
			try {
				// Reads the HUD's private keyboard focus and typing flag before showing; if that
				// fails, focus is null and nothing is restored afterwards.
				focus = kbFocusField().get(hud);
				typing = isTypingField().getBoolean(hud);
			} catch (final Throwable t) {
				focus = null;
			}
			hud.showComponent(d);
			/* Showing the window may take keyboard focus; give it back unless the player was typing. */
			if (!typing && focus != null) {
				try {
					hud.stopTyping();
					kbFocusField().set(hud, focus);
				} catch (final Throwable t) {
					logger.log(Level.FINE, "Chat tabs: could not keep keyboard focus", t);
				}
			}
			/* Keep the window inside the screen. */
			final int[] g = fit(new int[] { d.x, d.y, d.width, d.height });
			d.setLocation(g[0], g[1], g[2], g[3]);
		} else if (!any && shown)
			hud.hideComponent(d);
	}

	private static Field kbFocusField() throws NoSuchFieldException {
		// Looked up once, then cached in kbFocus.
		return kbFocus != null ? kbFocus : (kbFocus = field(HeadsUpDisplay.class, "kbFocusComponent"));
	}

	private static Field isTypingField() throws NoSuchFieldException {
		return isTyping != null ? isTyping : (isTyping = field(HeadsUpDisplay.class, "isTyping"));
	}

	/**
	 * Lazily filled caches for the two lookups above; reset leaves them in place.
	 */
	private static Field kbFocus;
	private static Field isTyping;

	/**
	 * Called when a panel's tabs changed. Hands the manager a visible tab of its own if its active tab
	 * is gone, and hides helper windows that just went empty.
	 */
	public static void changed(final ChatPanelComponent m) {
		// applying skips this while install places tabs, so the panel changes it causes are not
		// handled one by one.
		if (!installed || applying || m == null)
			return;
		// Only the stock panels and the managers of helper windows are handled.
		if (m != chatPanel && m != eventPanel && !(m.parent instanceof DockWindow))
			return;
		final WurmTabbedWindow w = m.parent;
		refresh(w);

		final AbstractTab active = m.getActiveTab();
		// The active tab is live only when open and its button is attached to a bar; a tab that
		// was closed or moved away fails this.
		final boolean live = active != null && active.isOpened() && active.tabButton != null && active.tabButton.parent != null;
		if (live)
			return;

		/* The active tab is no longer shown here: select the first visible open tab instead. */
		final TabbedTopBar bar = barOf(w, m);
		if (bar != null)
			for (final TabButton b : buttons(bar))
				if (b.tab != null && !b.tab.isHidden() && b.tab.isOpened()) {
					b.tab.select();
					return;
				}
		// No visible open tab is left: the old active tab is cleared, and the window drops its
		// active component only if this manager held it and nothing visible remains.
		if (active != null)
			clearActive(m, active);
		if (w.getActiveManager() == m && !hasTabs(w))
			w.setActiveComponent(null);
	}

	/**
	 * Called right after a tab becomes active. Remembers what you last talked in, per window. That is
	 * what a window sends to when no talkable tab is selected.
	 */
	public static void activated(final ChatPanelComponent m, final AbstractTab tab) {
		// Keyed by the window, not the panel, so each window remembers its own last conversation;
		// event tabs never count.
		if (installed && m != null && tab != null && talkable(tab))
			lastTalk.put(m.parent, tab.name);
	}

	/** True when a tab's home is this panel but it is currently shown, open, in another window. */
	public static boolean shownElsewhere(final ChatPanelComponent m, final AbstractTab tab) {
		// homes records where the tab started; an owner other than that panel means it was moved
		// away.
		return installed && tab != null && homes.get(tab) == m && tab.owner != m && tab.isOpened();
	}

	/** A tab that can override where your speech goes. Event tabs cannot be spoken in. */
	static boolean talkable(final AbstractTab tab) {
		// Only DefaultTab instances whose name is not in the event tab list qualify.
		return tab instanceof DefaultTab && tab.name != null && !ChatManagerManager.eventTabList.contains(tab.name);
	}

	/**
	 * Where your own speech goes when this window has no talkable tab selected: the tab last talked in
	 * here if it is still open in this window, otherwise Local. null means the engine's own rule applies.
	 */
	public static String target(final ChatPanelComponent m) {
		if (!installed)
			return null;
		// A talkable active tab already decides where speech goes, so the engine's rule applies.
		final AbstractTab active = m.getActiveTab();
		if (active != null && talkable(active))
			return null;
		final String last = lastTalk.get(m.parent);
		// The remembered name counts only if that tab is still open in this same window; it may
		// have been closed or moved since.
		if (last != null)
			for (final AbstractTab t : homes.keySet())
				if (last.equals(t.name) && t.isOpened() && windowOf(t) == m.parent)
					return last;
		// Otherwise speech goes to the tab named :Local.
		return ":Local";
	}

	/** Sends the input text on a window's behalf when you are not talking in any of its tabs. */
	public static boolean sendFallback(final ChatPanelComponent m, final String text) {
		// false leaves sending to the engine; true means the text was sent straight to the chosen
		// name through the server connection.
		final String name = target(m);
		if (name == null)
			return false;
		WurmComponent.hud.world.getServerConnection().sendmessage5(name, text);
		return true;
	}

	/** What the input line should say it is for, or null for no hint. */
	static String inputHint(final WurmInputField field) {
		if (!installed)
			return null;
		final WurmTabbedWindow w = ChatSkin.windowOf(field);
		if (w == null)
			return null;
		final ChatManager m = w.getActiveManager();
		if (!(m instanceof ChatPanelComponent))
			return null;
		final AbstractTab active = m.getActiveTab();
		// A talkable active tab names itself; otherwise target supplies the name, so the hint
		// matches where sendFallback would send.
		final String name = active != null && talkable(active) ? active.name
				: target((ChatPanelComponent) m);
		if (name == null)
			return null;
		return "Message " + ChatSkin.display(name) + "...";
	}

	/** Lays out every helper window again and shows or hides it by its tabs. */
	public static void relayout() {
		if (!installed)
			return;
		// Lays out again before refresh, so the shown check and on-screen clamp use the new size.
		for (final DockWindow d : docks.values()) {
			d.layoutChildren();
			d.layout();
			refresh(d);
		}
	}

	/** Sends a tab back to the window it started in. No-op if it never left home. */
	public static void returnHome(final AbstractTab tab) {
		if (!installed || tab == null || tab.isFloating())
			return;
		final ChatPanelComponent home = homes.get(tab);
		if (home == null || tab.owner == home)
			return;
		// Appends at the end of the home bar and does not change the selection.
		move(tab, home.parent, -1, false);
	}

	/* ---------------------------------------------------------------- */
	/* Input                                                            */
	/* ---------------------------------------------------------------- */

	/** Window whose input is being submitted, or null. */
	private static WurmTabbedWindow submitting;

	/** Runs {@code handleInput} with the submitting window known to {@link #inputManager}. */
	static void submit(final DockWindow w, final String text) {
		if (hud == null)
			return;
		// submitting is set only for the duration of handleInput and reset in finally, so a
		// command that throws leaves no window behind.
		submitting = w;
		try {
			hud.handleInput(text);
		} finally {
			submitting = null;
		}
	}

	/** The manager a command should answer through: the submitting window's, else the default window's. */
	public static ChatManager inputManager(final WurmTabbedWindow defaultWindow) {
		// Outside submit the default window answers.
		final WurmTabbedWindow w = submitting != null ? submitting : defaultWindow;
		ChatManager m = w.getActiveManager();
		/* A window without an active manager falls back to its own panel. */
		if (m == null && installed)
			m = managerOf(w);
		// If the chosen window still has no manager, the default window's active manager is
		// returned, which may be null.
		return m != null ? m : defaultWindow.getActiveManager();
	}

	/* ---------------------------------------------------------------- */
	/* Drag and drop                                                    */
	/* ---------------------------------------------------------------- */

	/**
	 * Press on a tab. A press on its close mark closes it; otherwise a movable tab arms a drag once
	 * the pointer has moved enough to be a drag and not a click.
	 *
	 * @return true if the click was consumed here
	 */
	public static boolean press(final TabButton b, final int mx, final int my, final int clicks) {
		// Earlier drag state is dropped first, so a press never continues an old drag.
		pressed = null;
		dragging = false;
		preview = null;
		if (!installed || !ChatSkin.on())
			return false;
		// The close mark is handled only with the chat skin on and only for a tab that has an
		// owner.
		if (ChatSkin.inClose(b, mx, my) && b.tab != null && b.tab.owner != null) {
			b.tab.owner.closeTab(b.tab);
			return true;
		}
		// Stores where inside the button the press landed: a press at (105, 42) on a button at
		// (100, 40) gives (5, 2), which keeps the ghost hanging at that spot under the cursor.
		if (movable(b.tab)) {
			pressed = b;
			pressX = mx;
			pressY = my;
			grabDX = mx - b.x;
			grabDY = my - b.y;
		}
		// Returns false even when armed, so the engine still handles the press as usual.
		return false;
	}

	/**
	 * Pointer moved while the button is still down. Updates the preview and swallows the event so a
	 * drag never turns into a click.
	 */
	public static boolean drag(final TabButton b, final int mx, final int my) {
		// Moves for another button, or with no armed press, pass through untouched.
		if (pressed != b)
			return false;
		if (!dragging) {
			// Within the threshold on both axes the move is swallowed and no drag starts. With a
			// threshold value of 6, moving 5 right and 3 down stays a click; moving 6 right starts
			// the drag.
			if (Math.abs(mx - pressX) < DRAG_THRESHOLD && Math.abs(my - pressY) < DRAG_THRESHOLD)
				return true;
			// Checked again, because the tab may have been closed or moved since the press.
			if (!movable(b.tab)) {
				pressed = null;
				return false;
			}
			dragging = true;
		}
		// Resolved on every move for the preview only; the drop resolves again at release.
		final Drop d = resolve(b, mx, my);
		/* The preview shows the tab travelling with the cursor; the real tab button does not move. */
		final int[] target = d.window != null ? new int[] { d.window.x, d.window.y, d.window.width, d.window.height }
				: null;
		preview = new Preview(mx, my, mx - grabDX, my - grabDY, b.width, b.height, b.label, d.marker, target,
				d.newWindow, true);
		return true;
	}

	/**
	 * Button released. A click that never left the threshold is left untouched, so clicking a tab
	 * still selects it in the engine's own code.
	 *
	 * @return true if a real drag was performed
	 */
	public static boolean release(final TabButton b, final int mx, final int my) {
		if (pressed != b)
			return false;
		// State is cleared before dropping, so a drop that throws still leaves no drag armed.
		final boolean was = dragging;
		pressed = null;
		dragging = false;
		preview = null;
		// A plain click returns false, leaving selection to the engine.
		if (!was)
			return false;
		try {
			drop(b, mx, my);
		} catch (final Throwable t) {
			/* A failed drop must never break the client. */
			logger.log(Level.WARNING, "Chat tabs: drop failed", t);
		}
		return true;
	}

	/** True once a real drag started; becomes false at the very moment the button is released. */
	static boolean dragging() {
		return dragging && leftDown();
	}

	/** Reads the left button straight from the input device, so a lost release cannot leave a drag armed. */
	private static boolean leftDown() {
		try {
			return Mouse.isCreated() && Mouse.isButtonDown(0);
		} catch (final Throwable t) {
			// If the device cannot be read, the button counts as down, so a failed read does not
			// cancel a drag.
			return true;
		}
	}

	/** True for the tab that is being carried, so its source is not drawn as if nothing happened. */
	static boolean isDragSource(final TabButton b) {
		return dragging() && pressed == b;
	}

	/** The topmost available HUD component under the pointer, or null. */
	private static WurmComponent topAt(final int mx, final int my) {
		final List<WurmComponent> comps = hud.getComponents();
		// Scans from the end while holding the list's lock, so the last available component under
		// the pointer wins.
		synchronized (comps) {
			for (int i = comps.size() - 1; i >= 0; i--) {
				final WurmComponent c = comps.get(i);
				if (c == null || !c.isAvailable() || !c.contains(mx, my))
					continue;
				return c;
			}
			return null;
		}
	}

	private static Drop resolve(final TabButton b, final int mx, final int my) {
		final Drop d = new Drop();
		final WurmComponent top = topAt(mx, my);
		// Only stock or helper tab windows take a drop; anything else, empty space included, leads
		// to a new window.
		final WurmTabbedWindow w = top instanceof WurmTabbedWindow ? (WurmTabbedWindow) top : null;
		final ChatPanelComponent m = w != null ? managerOf(w) : null;

		if (m != null) {
			d.window = w;
			final TabbedTopBar bar = barOf(w, m);
			final List<TabButton> vis = bar != null ? ChatSkin.visible(buttons(bar)) : Collections.<TabButton>emptyList();
			final int th = ChatSkin.tabHeight();

			// By default the tab goes after the last visible tab.
			int index = vis.size();
			int[] marker = null;
			/* Any point in the tab bar is an insertion point, not only the exact point a tab sits under. */
			final boolean inBar = bar != null && my >= bar.y && my < bar.y + bar.height;
			if (inBar && !vis.isEmpty()) {
				/* Anywhere across one row's strip is an insertion point, tabs or padding alike. */
				TabButton rowLast = null;
				for (int i = 0; i < vis.size(); i++) {
					final TabButton t = vis.get(i);
					// A row spans from TAB_GAP above a button to TAB_GAP below it, so in a wrapped
					// bar only buttons on the pointer's row match.
					if (my >= t.y - ChatSkin.TAB_GAP && my < t.y + t.height + ChatSkin.TAB_GAP) {
						// The left half of a button means before it. Example: buttons at x 10 and
						// 60, 40 wide; mx 65 is left of 80, giving index 1 and a marker just left
						// of the second button; mx 90 passes both, giving index 2.
						if (mx < t.x + t.width / 2) {
							index = i;
							marker = new int[] { t.x - ChatSkin.TAB_GAP / 2 - 1, t.y, 2, t.height };
							break;
						}
						rowLast = t;
						index = i + 1;
					}
				}
				if (marker == null) {
					// Past the end of the matched row, or when no row matched, the marker goes
					// right of that row's last button, or of the last visible one.
					final TabButton ref = rowLast != null ? rowLast : vis.get(vis.size() - 1);
					marker = new int[] { ref.x + ref.width + ChatSkin.TAB_GAP / 2 - 1, ref.y, 2, ref.height };
				}
			} else if (w == windowOf(b.tab) && vis.contains(b)) {
				/* Over the tab's own window but outside its bar: keep it where it is. */
				index = vis.indexOf(b);
				marker = null;
			} else if (!vis.isEmpty()) {
				final TabButton last = vis.get(vis.size() - 1);
				marker = new int[] { last.x + last.width + ChatSkin.TAB_GAP / 2 - 1, last.y, 2, last.height };
			} else if (bar != null) {
				marker = new int[] { bar.x + ChatSkin.BAR_PAD_X, bar.y + ChatSkin.BAR_PAD_TOP, 2, th };
			}
			d.index = index;
			d.marker = marker;
			return d;
		}

		/* Not over a tab window: create a new helper window where the cursor is. */
		final WurmTabbedWindow src = windowOf(b.tab);
		int[] g = defaultGeometry(src);
		/* Detaching the only tab of a helper window: keep its size instead of shrinking to default. */
		if (src instanceof DockWindow && singleTab(src, b.tab))
			g = new int[] { src.x, src.y, src.width, src.minimized ? src.storedHeight : src.height };
		// Subtracting the bar padding from the ghost's corner lets the first tab, drawn at that
		// padding, land near where the ghost hung.
		final int nx = mx - grabDX - ChatSkin.BAR_PAD_X;
		final int ny = my - grabDY - ChatSkin.BAR_PAD_TOP;
		d.newWindow = fit(new int[] { nx, ny, g[2], g[3] });
		return d;
	}

	private static boolean singleTab(final WurmTabbedWindow w, final AbstractTab tab) {
		// True when no other visible tab shares the bar; a window whose bar cannot be found gives
		// false.
		final TabbedTopBar bar = barOf(w, managerOf(w));
		if (bar == null)
			return false;
		for (final TabButton b : buttons(bar))
			if (b.tab != null && b.tab != tab && !b.tab.isHidden())
				return false;
		return true;
	}

	private static void drop(final TabButton b, final int mx, final int my) {
		final AbstractTab tab = b.tab;
		// Checked again at drop time, because the tab may have changed since the drag started.
		if (!movable(tab))
			return;
		final Drop d = resolve(b, mx, my);
		final WurmTabbedWindow src = windowOf(tab);
		// Over a tab window: the tab moves to the resolved slot and is selected.
		if (d.window != null) {
			move(tab, d.window, d.index, true);
			return;
		}
		final int[] g = d.newWindow;
		/*
		 * Pulling the only tab out of a helper window moves that window to the drop point instead of
		 * creating a second one, and hands it focus.
		 */
		if (src instanceof DockWindow && singleTab(src, tab)) {
			// Only the position changes; the size stays, and the geometry is stored and saved at
			// once rather than waiting for watch.
			src.setLocation(g[0], g[1], src.width, src.height);
			hud.setActiveWindow(src);
			dockGeometry.put(((DockWindow) src).key,
					new int[] { src.x, src.y, src.width, src.minimized ? src.storedHeight : src.height });
			markDirty();
			return;
		}
		// The new helper window takes the first free key, and the tab goes in at slot 0, selected.
		final String key = nextDockKey();
		final DockWindow dock = createDock(key, g);
		move(tab, dock, 0, true);
	}

	/** Draws the drag preview on top of everything else. */
	public static void overlay(final Queue queue) {
		// Reads preview once into a local, so a release that clears it mid-draw does not affect
		// this frame.
		final Preview p = preview;
		// dragging() also checks the physical button, so the overlay disappears as soon as the
		// button is up.
		if (p == null || !dragging())
			return;

		if (p.target != null) {
			/* Tinted frame, not a flood, so the target window's content stays readable. */
			outline(queue, p.target[0], p.target[1], p.target[2], p.target[3], 0.55f);
		}
		if (p.newWindow != null) {
			final int[] n = p.newWindow;
			/* A faint panel shows the window taking shape without hiding what is beneath it. */
			PopupStyle.roundedQuad(queue, ChatSkin.PANEL[0], ChatSkin.PANEL[1], ChatSkin.PANEL[2], 0.45f,
					n[0], n[1], n[2], n[3]);
			outline(queue, n[0], n[1], n[2], n[3], 0.45f);
		}
		if (p.marker != null) {
			final int[] m = p.marker;
			final float[] a = ChatSkin.ACCENT;
			PopupStyle.quad(queue, a[0], a[1], a[2], 0.95f, m[0], m[1] - 2, m[2], m[3] + 4);
			PopupStyle.quad(queue, a[0], a[1], a[2], 0.35f, m[0] - 1, m[1] - 2, m[2] + 2, m[3] + 4);
		}

		/* Ghost tab hanging on the cursor, with a soft shadow. */
		final int gx = p.ghostX, gy = p.ghostY;
		// Four shadow layers, each one pixel wider on every side and fainter: alpha 0.072, 0.054,
		// 0.036 and 0.018, shifted 3 down.
		for (int i = 1; i <= 4; i++)
			PopupStyle.quad(queue, 0, 0, 0, 0.09f - i * 0.018f, gx - i, gy - i + 3, p.ghostW + 2 * i, p.ghostH + 2 * i);
		ChatSkin.paintTab(queue, gx, gy, p.ghostW, p.ghostH, p.label, true, true, false, false, false, false, 0.92f,
				System.nanoTime());
	}

	private static void outline(final Queue queue, final int x, final int y, final int w, final int h, final float alpha) {
		final float[] accent = ChatSkin.ACCENT;
		// Top and bottom edges run the full width; the side edges are two shorter so the corners
		// are not drawn twice; the last quad is a faint fill at 8 percent of alpha.
		PopupStyle.quad(queue, accent[0], accent[1], accent[2], alpha, x, y, w, 1);
		PopupStyle.quad(queue, accent[0], accent[1], accent[2], alpha, x, y + h - 1, w, 1);
		PopupStyle.quad(queue, accent[0], accent[1], accent[2], alpha, x, y + 1, 1, h - 2);
		PopupStyle.quad(queue, accent[0], accent[1], accent[2], alpha, x + w - 1, y + 1, 1, h - 2);
		PopupStyle.quad(queue, accent[0], accent[1], accent[2], alpha * 0.08f, x + 1, y + 1, w - 2, h - 2);
	}

	/* ---------------------------------------------------------------- */
	/* Tabs menu                                                        */
	/* ---------------------------------------------------------------- */

	/** Adds the window entries to a tab's popup menu. */
	public static void extendMenu(final TabButton b, final WurmPopup popup) {
		// The menu gets window entries only for tabs that could also be dragged.
		if (!installed || b == null || b.tab == null || !movable(b.tab))
			return;
		final AbstractTab tab = b.tab;

		popup.addButton(popup.new WPopupLiveButton("Move to new window") {
			@Override
			protected void handleLeftClick() {
				final WurmTabbedWindow src = windowOf(tab);
				int[] g = defaultGeometry(src);
				// Places the new window offset from the source by px(30) to the right and upward,
				// with the source's size unless it is minimized.
				if (src != null)
					g = new int[] { src.x + SkloTextFonts.px(30), src.y - SkloTextFonts.px(30), g[2], g[3] };
				final DockWindow dock = createDock(nextDockKey(), g);
				move(tab, dock, 0, true);
			}
		});

		final ChatPanelComponent home = homes.get(tab);
		if (home != null && tab.owner != home) {
			// Names the home window the tab started in.
			final String where = home.parent == eventWindow ? "event window" : "chat window";
			popup.addButton(popup.new WPopupLiveButton("Move back to the " + where) {
				@Override
				protected void handleLeftClick() {
					// Reads the home again at click time instead of using the one captured when
					// the menu was built.
					move(tab, homes.get(tab).parent, -1, true);
				}
			});
		}

		// Offered only while some tab is stored away from home.
		if (!assignment.isEmpty()) {
			popup.addButton(popup.new WPopupLiveButton("Reset chat layout") {
				@Override
				protected void handleLeftClick() {
					resetLayout();
				}
			});
		}
	}

	static void resetLayout() {
		// Each registered, non-floating tab away from home goes back. applying is false here, so
		// each move saves; the final save writes a file with no tabs.
		for (final AbstractTab t : new ArrayList<>(homes.keySet()))
			if (!t.isFloating() && t.owner != homes.get(t))
				move(t, homes.get(t).parent, -1, false);
		assignment.clear();
		// Helper windows are hidden and forgotten, and their geometry is cleared, so new keys
		// start again at dock1.
		for (final DockWindow d : docks.values())
			hud.hideComponent(d);
		docks.clear();
		dockGeometry.clear();
		save();
	}

	/** Called by a dock to record its geometry; changes are saved after a short delay. */
	static void watch(final DockWindow d) {
		// A minimized window records its stored height, so the remembered size is the open one.
		final int h = d.minimized ? d.storedHeight : d.height;
		final int[] g = dockGeometry.get(d.key);
		// Any change restarts the two-second timer; the save happens on a later call once that
		// time has passed with no further change.
		if (g == null || g[0] != d.x || g[1] != d.y || g[2] != d.width || g[3] != h) {
			dockGeometry.put(d.key, new int[] { d.x, d.y, d.width, h });
			saveDue = System.nanoTime() + SAVE_DELAY_NANOS;
		}
		if (saveDue != 0 && System.nanoTime() >= saveDue)
			save();
	}

	private static void markDirty() {
		// While install applies the saved layout, nothing is written.
		if (!applying)
			save();
	}

	/* ---------------------------------------------------------------- */
	/* Persistence                                                      */
	/* ---------------------------------------------------------------- */

	private static void load() {
		final File f = new File(FILE);
		// No file means no assignments, so every tab stays home.
		if (!f.isFile())
			return;
		final Properties p = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(f);
			p.load(in);
		} catch (final IOException e) {
			logger.log(Level.WARNING, "Chat tabs: could not read " + FILE, e);
			readFailed = true;
			return;
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (final IOException e) {
					/* ignore */
				}
		}

		// tab.<name> lines fill assignment and window.<key> lines fill geometry. Example:
		// window.dock2 = 100, 50, 420, 220 stores {100, 50, 420, 220}; a value with three numbers
		// or a non-number is skipped.
		for (final String k : p.stringPropertyNames()) {
			final String v = p.getProperty(k, "").trim();
			// Empty values are dropped, so such a tab stays home.
			if (k.startsWith("tab.") && !v.isEmpty()) {
				assignment.put(k.substring(4), v);
			} else if (k.startsWith("window.")) {
				String[] parts = v.split(",");
				if (parts.length != 4)
					continue;
				try {
					dockGeometry.put(k.substring(7), new int[] {
							Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
							Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()) });
				} catch (final NumberFormatException e) {
					/* skip this window, keep the rest */
				}
			}
		}
		/* Assigned helper windows without saved geometry get a default one. */
		for (final Map.Entry<String, String> e : new ArrayList<>(assignment.entrySet())) {
			final String v = e.getValue();
			// Stock window keys never get geometry; only helper keys do.
			if (!CHAT.equals(v) && !EVENT.equals(v) && !dockGeometry.containsKey(v))
				dockGeometry.put(v, defaultGeometry(null));
		}
	}

	static void save() {
		// Resetting saveDue first cancels any pending delayed save, since this write covers it.
		saveDue = 0;
		if (!installed || readFailed)
			return;
		/* Only keep geometry of windows that still have tabs assigned. */
		final Map<String, String> used = new LinkedHashMap<>();
		// used serves as a set of keys still referenced, so the file keeps no geometry for helper
		// windows without tabs.
		for (final String v : assignment.values())
			used.put(v, v);

		final Properties p = new Properties();
		for (final Map.Entry<String, String> e : assignment.entrySet())
			p.setProperty("tab." + e.getKey(), e.getValue());
		for (final Map.Entry<String, int[]> e : dockGeometry.entrySet()) {
			if (!used.containsKey(e.getKey()))
				continue;
			final int[] g = e.getValue();
			p.setProperty("window." + e.getKey(), g[0] + "," + g[1] + "," + g[2] + "," + g[3]);
		}

		final File f = new File(FILE);
		OutputStream out = null;
		try {
			final File dir = f.getParentFile();
			// A parent directory that is missing and cannot be created is reported like any other
			// write error.
			if (dir != null && !dir.isDirectory() && !dir.mkdirs())
				throw new IOException("cannot create " + dir);
			out = new FileOutputStream(f);
			// Properties.store escapes keys and values, so tab names with spaces or separators
			// survive the round trip through load.
			p.store(out, "SkloGraphics chat tab layout: which window each chat tab lives in");
		} catch (final IOException e) {
			logger.log(Level.WARNING, "Chat tabs: could not write " + FILE, e);
		} finally {
			if (out != null)
				try {
					out.close();
				} catch (final IOException e) {
					/* ignore */
				}
		}
	}

	/* The font chat tabs are drawn with, as the chat skin provides it. */
	static TextFont font() {
		// Delegates to ChatSkin, so tabs and the drag ghost use the same font.
		return ChatSkin.font();
	}
}
