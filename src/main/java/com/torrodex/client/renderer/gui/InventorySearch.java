/*
 * Puts a search bar above the item tree list of inventory windows and forwards calls from
 * inventory code to that bar. wrap finds the tree list for the window, builds an
 * InventorySearchBar, stores it in the list's gpSearch field and returns a SearchPanel holding
 * both. The other static helpers reach the bar through an input field's parent or through an owner
 * object passed in by the caller. nameAt and highlight share nameX/nameY, so nameAt must be called
 * for a name before highlight is called for it.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.gui.text.TextFont;

import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Glue between the vanilla inventory windows and the search feature. All failures are contained:
 * the search is a convenience, and the inventory window must never stop opening because of it.
 */
public final class InventorySearch {

  private static final Logger logger = Logger.getLogger(InventorySearch.class.getName());

  private static Field listOwner;
  private static Field nodeOpen;
  private static Field nodeOwner;
  /**
   * Set only by wrap after its first failure. From then on wrap returns every component unchanged.
   */
  private static boolean broken;

  /** Position last reported by {@link #nameAt}, passed on to the search bar's highlight. */
  static int nameX;
  static int nameY;

  private InventorySearch() {}

  /**
   * Puts a search bar above the inventory list of the window: the bar and the given component
   * sit in one panel. Returns the component unchanged when the window holds no inventory list
   * or the search is disabled.
   */
  public static FlexComponent wrap(final WWindow window, final FlexComponent component) {
    // A SearchPanel is returned as is, so a component is never wrapped twice.
    if (broken || component == null || component instanceof SearchPanel) return component;
    try {
      final WurmTreeList<?> list;
      if (window instanceof InventoryWindow) {
        final InventoryWindow inv = (InventoryWindow) window;
        final InventoryListComponent il = inv.getInventoryListComponent();
        // For an inventory window, the window's own list component is used whatever component was
        // passed in.
        list = il == null ? null : il.itemList;
      } else if (window instanceof ItemListWindow && component instanceof InventoryListComponent) {
        list = ((InventoryListComponent) component).itemList;
      } else if (window instanceof InventoryContainerWindow
        && component instanceof WurmTreeList) {
        // A container window holds the bare tree list itself.
        list = (WurmTreeList<?>) component;
      } else list = null;
      if (list == null) return component;

      final InventorySearchBar bar = new InventorySearchBar(list);
      // The list keeps a reference to its bar in its gpSearch field.
      ownerField().set(list, bar);

      SearchPanel panel = new SearchPanel();
      panel.setComponent(bar, 0);
      panel.setComponent(component, 4);
      return panel;
    } catch (final Exception | LinkageError e) {
      broken = true;
      logger.log(Level.WARNING, "Inventory search disabled", e);
      return component;
    }
  }

  /** True when the input belongs to an inventory search bar. */
  public static boolean isSearchField(WurmInputField field) {
    return field != null && field.parent instanceof InventorySearchBar;
  }

  /** True when the component sits under the given subtree. */
  public static boolean isInside(WurmComponent c, WurmComponent root) {
    // The component itself counts as inside when it is the root.
    for (WurmComponent p = c; p != null; p = p.parent) if (p == root) return true;
    return false;
  }

  /** True when the given input field belongs to a search bar and the bar reports a press at
   * the given mouse position. */
  public static boolean fieldPressed(WurmInputField field, int xMouse, int yMouse) {
    // pressed is only asked once the parent is known to be a search bar.
    return field != null && field.parent instanceof InventorySearchBar
      && ((InventorySearchBar) field.parent).pressed(xMouse, yMouse);
  }

  /** Forwards opening or closing a node to the search bar that owns the list. */
  public static void toggle(Object node, Object owner, boolean open) {
    if (owner instanceof InventorySearchBar && node instanceof WTreeListNode) {
      ((InventorySearchBar) owner).toggle((WTreeListNode) node, open);
    }
  }

  /** Remembers the position at which an item name is painted. */
  public static void nameAt(int x, int y) {
    nameX = x;
    nameY = y;
  }

  /** Lets the search bar highlight the name at the position last given to {@link #nameAt}. */
  public static void highlight(Object owner, TextFont font, Queue q, String name) {
    if (owner instanceof InventorySearchBar) {
      ((InventorySearchBar) owner).highlight(font, q, name, nameX, nameY);
    }
  }

  /** Scrolls the nearest enclosing WurmScrollPanel (if any) back to the top. */
  public static void scrollTop(FlexComponent component) {
    // The search starts at the parent, not the component itself. Without an enclosing scroll
    // panel, nothing happens.
    for (WurmComponent p = component.parent; p != null; p = p.parent) {
      if (p instanceof WurmScrollPanel) {
        ((WurmScrollPanel) p).scrollDownTo(0);
        return;
      }
    }
  }

  /** Sets the node's open override and owning search bar through reflection. */
  static void setOverride(final WTreeListNode<?> node, final int open, final Object owner) {
    try {
      // Both fields are resolved together on first use; nodeOpen is assigned last, so its null
      // check covers both.
      if (nodeOpen == null) {
        Field f = WTreeListNode.class.getField("gpOpen");
        Field o = WTreeListNode.class.getField("gpSearch");
        f.setAccessible(true);
        o.setAccessible(true);
        nodeOwner = o;
        nodeOpen = f;
      }
      nodeOpen.setInt(node, open);
      nodeOwner.set(node, owner);
    } catch (final ReflectiveOperationException e) {
      // Reflection failures are rethrown unchecked; nothing here catches them.
      throw new IllegalStateException(e);
    }
  }

  private static Field ownerField() throws ReflectiveOperationException {
    if (listOwner == null) {
      // getField finds only public fields, including inherited ones.
      Field f = WurmTreeList.class.getField("gpSearch");
      f.setAccessible(true);
      listOwner = f;
    }
    return listOwner;
  }

  /** Cursor position, -1,-1 when it is not available. */
  static int[] mouse() {
    try {
      final HeadsUpDisplay hud = WurmComponent.hud;
      // Any missing link from HUD to client yields -1,-1 instead of a position.
      if (hud == null || hud.getWorld() == null || hud.getWorld().getClient() == null) return new int[] { -1, -1 };
      return new int[] { hud.getWorld().getClient().getXMouse(), hud.getWorld().getClient().getYMouse() };
    } catch (final RuntimeException e) {
      return new int[] { -1, -1 };
    }
  }

  /**
   * Marker type that lets wrap recognise a panel it has already built.
   */
  static final class SearchPanel extends WurmBorderPanel {
    SearchPanel() {
      super("Inventory search panel");
    }
  }
}
