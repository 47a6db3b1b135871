/*
 * Draws the inventory search bar and filters the inventory tree by item name. Each edit goes to
 * setQuery, which turns the text into lowercase tokens and asks the list to recalculate. The list
 * then calls filter, which scans the tree for matches and rebuilds the visible lines. It also
 * applies open/closed overrides through InventorySearch and requests placeholder content in small
 * batches. gameTick keeps firing list updates while placeholders are loading or waiting, so
 * results fill in as content arrives. The filtering state is guarded by the instance monitor, and
 * the icon masks are cached statically per pixel size.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.gui.text.SkloTextFonts;
import com.torrodex.client.renderer.gui.text.TextFont;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A name filter for the inventory tree. While a query is active the visible lines are rebuilt from the
 * full tree: matching items are shown with their open content, ancestors of matches are forced open, and
 * everything else is omitted. Open/closed state is applied through transient overrides, so the nodes'
 * own state stays untouched.
 */
public final class InventorySearchBar extends ContainerComponent implements InputFieldListener {
    /**
     * Drawn by renderComponent while the field is empty; the field's own prompt is set empty in
     * the constructor.
     */
    private static final String PLACEHOLDER = "Search items...";
    /**
     * Badge text used when tokens exist but the last scan counted zero matches.
     */
    private static final String NO_MATCH = "No matches";

    /** A placeholder item whose content was requested counts as loading for this long. */
    private static final long REQUEST_TIMEOUT_NANOS = 6_000_000_000L;
    /**
     * Minimum gap between the rebuilds forced by gameTick (0.25 s), so a slow load does not
     * trigger a rebuild on every tick.
     */
    private static final long PUMP_NANOS = 250_000_000L;

    /** Placeholder items requested per rebuild. */
    private static final int LOAD_BUDGET = 8;

    /**
     * Layout sizes in scaled pixels: pill insets, the column left of the field reserved for the
     * magnifier, and the square size of the clear button.
     */
    private static final int MARGIN_X = SkloTextFonts.px(5);
    private static final int MARGIN_TOP = SkloTextFonts.px(4);
    private static final int MARGIN_BOTTOM = SkloTextFonts.px(3);
    private static final int ICON_COL = SkloTextFonts.px(26);
    private static final int CLEAR = SkloTextFonts.px(16);

    /**
     * RGB triples; each draw call supplies its own alpha.
     */
    private static final float[] PANEL = {0.055f, 0.062f, 0.078f};
    private static final float[] ACCENT = {0.95f, 0.78f, 0.45f};
    private static final float[] TEXT = {0.92f, 0.91f, 0.88f};
    private static final float[] TEXT_DIM = {0.55f, 0.55f, 0.57f};
    private static final float[] MISS = {0.96f, 0.56f, 0.50f};

    /**
     * The tree whose lines are filtered; recalcLines and fireUpdate on it lead back into filter.
     */
    final WurmTreeList<?> list;
    final WurmInputField field;

    /**
     * Normalised query text, kept so that an unchanged query can be detected; an empty tokens
     * array means no filter is active throughout this class.
     */
    private String query = "";
    private String[] tokens = new String[0];

    /**
     * Nodes given an override during the last build or toggle, undone by resetOverrides; collapsed
     * holds the nodes the user closed during the current query, compared by identity.
     */
    private final List<WTreeListNode<?>> overridden = new ArrayList<>();
    private final Set<WTreeListNode<?>> collapsed = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Maps each placeholder item to the nanoTime of its first request, keyed by identity.
     */
    private final Map<TreeListItem, Long> requested = new IdentityHashMap<>();
    /**
     * Root from the most recent filter call; deselectHidden needs it when the filter is cleared
     * outside a rebuild.
     */
    private WTreeListNode<?> lastRoot;
    /**
     * Counters from the last filter call, read by badge, rightReserve, renderComponent and
     * gameTick.
     */
    private int matches;
    private int loading;
    private int unrequested;
    /**
     * Set by a new non-empty query and consumed exactly once by takeScrollTop.
     */
    private boolean scrollTop;

    /**
     * Animation levels in 0..1 eased by approach each frame; lastNanos is 0 until the first frame.
     */
    private float focusAnim;
    private float hoverAnim;
    private float clearAnim;
    private float activeAnim;
    private long lastNanos;
    private long lastPump;

    /**
     * The bar is both the field's listener and its parent; the initial height is the font height
     * plus 15.
     */
    InventorySearchBar(WurmTreeList<?> list) {
        super("Inventory search");
        this.list = list;
        field = new WurmInputField("Inventory search input", this);
        field.prompt = "";
        field.simpleInput = true;
        field.maxInput = 60;
        field.setBackgroundColor(0f, 0f, 0f);
        field.setPenColor(TEXT[0], TEXT[1], TEXT[2]);
        field.parent = this;
        setSize(200, text.getHeight() + 15);
        sizeFlags = 2;
    }

    // --- layout -----------------------------------------------------------------------------------------------

    private int pillX() { return x + MARGIN_X; }

    private int pillY() { return y + MARGIN_TOP; }

    /**
     * Lower bounds keep the pill drawable when the bar is squeezed very small.
     */
    private int pillW() { return Math.max(40, width - 2 * MARGIN_X); }

    private int pillH() { return Math.max(12, height - MARGIN_TOP - MARGIN_BOTTOM); }

    private boolean hasText() {
        String s = field.getText();
        return s != null && !s.isEmpty();
    }

    /**
     * Clear button sits 4 px inside the pill's right edge, vertically centred.
     */
    private int clearX() { return pillX() + pillW() - CLEAR - 4; }

    private int clearY() { return pillY() + (pillH() - CLEAR) / 2; }

    /**
     * The hit area is 2 px wider than the button on each side and spans the full pill height; with
     * no text it never hits, so clicks go to the field.
     */
    private boolean inClear(int mx, int my) {
        return hasText() && mx >= clearX() - 2 && mx < clearX() + CLEAR + 2
                && my >= pillY() && my < pillY() + pillH();
    }

    /**
     * Null while no filter is active, so no badge is drawn or reserved.
     */
    private String badge() {
        if (tokens.length == 0) {
            return null;
        }
        return matches > 0 ? Integer.toString(matches) : NO_MATCH;
    }

    /**
     * Six pixels of padding on each side, matching the bx + 6 text offset in renderComponent.
     */
    private int badgeW(String s) { return text.getWidth(s) + 12; }

    /**
     * Width kept clear on the field's right for the clear button, badge and loading dots, in the
     * same right-to-left order renderComponent draws them; for example, a badge "3" of text width
     * 7 gives CLEAR + 10 + 19 + 6.
     */
    private int rightReserve() {
        if (!hasText()) {
            return 8;
        }
        int r = CLEAR + 10;
        String b = badge();
        if (b != null) {
            r += badgeW(b) + 6;
        }
        if (loading > 0) {
            r += 16;
        }
        return r;
    }

    private void layoutField() {
        int fx = pillX() + ICON_COL;
        // The field never gets narrower than 20 px, even if the reserve eats the whole pill.
        int fw = Math.max(20, pillW() - ICON_COL - rightReserve());
        // The field's text baseline sits at its bottom edge.
        int fy = textY(pillY(), pillH()) - field.height;
        field.setLocation(fx, fy, fw, field.height);
    }

    /** Text y for centring the cap height in the given band. */
    private int textY(int top, int h) {
        // The cap height is taken as 72% of the ascent; the result is a bottom edge as passed to
        // moveTo. Example: top 0, h 20, ascent 10, height 13 gives cap 7 and y = 14 - 10 + 13 =
        // 17.
        int ascent = text.getAscent();
        int cap = Math.max(1, Math.round(ascent * 0.72f));
        return top + ((h + cap + 1) / 2) - ascent + text.getHeight();
    }

    void performLayout() {
        layoutField();
    }

    void childResized(FlexComponent child) {
        // The field is placed by layoutField.
    }

    /**
     * Each pump calls fireUpdate, and the resulting rebuild reaches loadFakes, which requests the
     * next batch of unrequested placeholders.
     */
    public void gameTick() {
        field.gameTick();
        // While placeholder items are still loading, periodically trigger a rebuild.
        if (tokens.length > 0 && (loading > 0 || unrequested > 0)) {
            long now = System.nanoTime();
            if (now - lastPump > PUMP_NANOS) {
                lastPump = now;
                list.fireUpdate();
            }
        }
    }

    @Override
    public FlexComponent getComponentAt(int xMouse, int yMouse) {
        // Every point inside the bar is handed to the input field, including the icon and clear
        // button areas.
        return contains(xMouse, yMouse) ? field : null;
    }

    public void pick(PickData pickData, int xMouse, int yMouse) {
        // The clear tooltip takes precedence; the hint shows only while the bar is empty and
        // unfocused.
        if (inClear(xMouse, yMouse)) {
            pickData.addText("Clear search");
        } else if (!hasText() && !field.hasKbFocus) {
            pickData.addText("Type to filter items by name");
        }
    }

    /**
     * Consumes the click only on the clear button.
     */
    boolean pressed(int xMouse, int yMouse) {
        if (!inClear(xMouse, yMouse)) {
            return false;
        }
        // If the field also reports this change, the second setQuery sees an equal query and
        // returns early.
        field.setTextMoveToEnd("");
        setQuery("");
        return true;
    }

    // --- field handling ---------------------------------------------------------------------------------------

    public void handleInput(String input) {
        // The filter follows every change, so there is nothing to do on enter.
    }

    public void handleInputChanged(WurmInputField f, String input) {
        setQuery(input);
    }

    /**
     * The first Escape clears the text; a second one, on an empty field, stops typing.
     */
    public void handleEscape(WurmInputField f) {
        if (hasText()) {
            field.setTextMoveToEnd("");
            setQuery("");
        } else {
            hud.stopTyping();
        }
    }

    // --- filtering --------------------------------------------------------------------------------------------

    private void setQuery(String raw) {
        // Example: "  Iron   LUMP " becomes "iron lump", which splits into the tokens "iron" and
        // "lump".
        String q = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        // Locked because filter, toggle and takeScrollTop read and write the same state under this
        // monitor.
        synchronized (this) {
            if (q.equals(query)) {
                return;
            }
            boolean wasActive = tokens.length > 0;
            query = q;
            tokens = q.isEmpty() ? new String[0] : q.split(" ");

            // list.lines still holds the filtered lines here, so only nodes shown by the filter
            // keep their selection.
            if (wasActive && tokens.length == 0) {
                // Clearing the filter: deselect anything that is not in the current lines.
                deselectHidden(list.lines);
            }
            // Overrides and user collapses belong to one query, so a new query starts with all
            // ancestors forced open again.
            resetOverrides();
            collapsed.clear();
            if (tokens.length > 0) {
                scrollTop = true;
            } else if (wasActive) {
                requested.clear();
                matches = 0;
                loading = 0;
                unrequested = 0;
            }
        }
        // The recalculation comes back through filter with the new tokens.
        list.recalcLines();
    }

    /** Consume the snap-to-top request raised by a new query, so ordinary rebuilds keep their scroll. */
    synchronized boolean takeScrollTop() {
        boolean r = scrollTop;
        scrollTop = false;
        return r;
    }

    /** Open or close a node while a query is active. */
    synchronized void toggle(WTreeListNode<?> node, boolean open) {
        // The collapsed set survives rebuilds, because resetOverrides clears overrides but not the
        // set, and build reads it to keep the node closed.
        if (open) {
            collapsed.remove(node);
        } else {
            collapsed.add(node);
        }
        // Applied at once so the change is visible even before the rebuild that fireUpdate
        // triggers.
        override(node, open ? 1 : -1);
        list.fireUpdate();
    }

    /**
     * Rebuild {@code lines} from {@code root} with only matching content, sorting the included nodes.
     * Returns false when there is no active filter and the original lines should be used.
     */
    public synchronized boolean filter(WTreeListNode root, List lines, int sortKey, int order, boolean rootOnly, boolean hideBody) {
        // Runs even when no filter is active, so an inactive filter leaves no overrides behind.
        resetOverrides();
        lastRoot = root;
        if (tokens.length == 0) {
            return false;
        }

        // TRUE marks a matching node, FALSE marks a non-matching ancestor of a match, and nodes
        // without an entry are left out of the lines.
        Map<WTreeListNode<?>, Boolean> hit = new IdentityHashMap<>();
        List<WTreeListNode<?>> fakes = new ArrayList<>();
        matches = 0;
        // The full scan must come first, because build skips any child that has no entry in hit.
        scan(root, hideBody, hit, fakes);

        lines.clear();
        build(root, root, lines, hit, sortKey, order, rootOnly, hideBody);
        // Selected nodes hidden by the filter lose their selection on every rebuild.
        deselectHidden(lines);
        loadFakes(fakes);
        return true;
    }

    /** Recursive walk. A node matches when its own name matches every token. */
    private boolean scan(WTreeListNode<?> node, boolean hideBody, Map<WTreeListNode<?>, Boolean> hit,
            List<WTreeListNode<?>> fakes) {
        // True when any child or any node in its subtree matched.
        boolean any = false;
        for (WTreeListNode<?> c : node.children) {
            TreeListItem item = c.item;
            if (item == null) {
                continue;
            }
            // Placeholders are never matched or descended into; they are only collected for
            // loading.
            if (isFake(item)) {
                fakes.add(c);
                continue;
            }
            String name = item.getName();
            // With hideBody set, a child named "body" is skipped together with its whole subtree.
            if (hideBody && "body".equals(name)) {
                continue;
            }
            boolean self = matches(name);
            // Scanned even when the node itself matches, so that the group count below can tell
            // whether descendants were counted already.
            boolean sub = scan(c, hideBody, hit, fakes);
            // A non-group match counts 1. A matching group with no matching descendants counts its
            // direct children, so a group with 5 children adds 5. If 2 of its children match, they
            // add 2 and the group adds nothing.
            if (self) {
                hit.put(c, Boolean.TRUE);
                if (!isGroup(item)) {
                    matches++;
                } else if (!sub) {
                    matches += c.children.size();
                }
            } else if (sub) {
                hit.put(c, Boolean.FALSE);
            }
            any |= self || sub;
        }
        return any;
    }

    private void build(WTreeListNode root, WTreeListNode node, List lines, Map<WTreeListNode<?>, Boolean> hit,
            int sortKey, int order, boolean rootOnly, boolean hideBody) {
        // A sortKey of -1 disables sorting; with rootOnly, only the root's children are sorted.
        if (sortKey != -1 && (!rootOnly || node == root)) {
            node.sortOn(sortKey, order);
        }
        for (Object o : node.children) {
            WTreeListNode c = (WTreeListNode) o;
            Boolean h = hit.get(c);
            if (h == null) {
                continue;
            }
            lines.add(c);
            if (h.booleanValue()) {
                // A match shows its content when the node is open.
                if (c.isOpen()) {
                    addOpen(c, lines, sortKey, order, rootOnly, hideBody);
                }
            } else {
                // An ancestor of matches is forced open unless it was collapsed during the query.
                if (collapsed.contains(c)) {
                    // Shown as a closed line without its descendants.
                    override(c, -1);
                } else {
                    override(c, 1);
                    build(root, c, lines, hit, sortKey, order, rootOnly, hideBody);
                }
            }
        }
    }

    /** Adds the open content below a matched node, skipping the body when it is hidden. */
    private void addOpen(WTreeListNode node, List lines, int sortKey, int order, boolean rootOnly, boolean hideBody) {
        // addOpen never receives the root, so with rootOnly nothing below the top level is
        // re-sorted.
        if (sortKey != -1 && !rootOnly) {
            node.sortOn(sortKey, order);
        }
        for (Object o : node.children) {
            WTreeListNode c = (WTreeListNode) o;
            // Everything under an open match is shown, whether it matches or not, including
            // placeholders.
            if (hideBody && c.item != null && "body".equals(c.item.getName())) {
                continue;
            }
            lines.add(c);
            if (c.isOpen()) {
                addOpen(c, lines, sortKey, order, rootOnly, hideBody);
            }
        }
    }

    /**
     * requested is rebuilt from the placeholders seen in this pass, so entries for placeholders no
     * longer in the tree are dropped. Example: with 20 new placeholders, the first rebuild
     * requests 8, giving loading 8 and unrequested 12. Pumped rebuilds then take the rest 8 at a
     * time.
     */
    private void loadFakes(List<WTreeListNode<?>> fakes) {
        long now = System.nanoTime();
        Map<TreeListItem, Long> keep = new IdentityHashMap<>();
        int budget = LOAD_BUDGET;
        loading = 0;
        unrequested = 0;
        for (WTreeListNode<?> f : fakes) {
            Long t = requested.get(f.item);
            if (t == null) {
                if (budget <= 0) {
                    unrequested++;
                    continue;
                }
                budget--;
                t = now;
                // This call on the item is what counts as requesting it.
                f.item.isBeingRenderered();
            }
            keep.put(f.item, t);
            // Only requests younger than the timeout count as loading; older ones are still kept,
            // so they are not requested again.
            if (now - t.longValue() < REQUEST_TIMEOUT_NANOS) {
                loading++;
            }
        }
        requested.clear();
        requested.putAll(keep);
    }

    /** Deselects every node that is not among the visible lines. */
    private void deselectHidden(List<?> visible) {
        // Does nothing before the first filter call has recorded a root.
        if (lastRoot == null) {
            return;
        }
        // Identity set, so lines are compared by reference rather than by equals.
        Set<Object> shown = Collections.newSetFromMap(new IdentityHashMap<>());
        shown.addAll(visible);
        deselect(lastRoot, shown);
    }

    private void deselect(WTreeListNode<?> node, Set<Object> shown) {
        // Walks the whole tree, including nodes below closed ones.
        for (WTreeListNode<?> c : node.children) {
            if (c.isSelected() && !shown.contains(c)) {
                c.setSelected(false);
            }
            deselect(c, shown);
        }
    }

    /**
     * Values used here: 1 forces open, -1 forces closed, and 0 with a null owner clears the
     * override; the node is recorded so resetOverrides can undo it.
     */
    private void override(WTreeListNode<?> node, int open) {
        InventorySearch.setOverride(node, open, this);
        overridden.add(node);
    }

    private void resetOverrides() {
        for (WTreeListNode<?> n : overridden) {
            InventorySearch.setOverride(n, 0, null);
        }
        overridden.clear();
        // The collapsed nodes' overrides are cleared as well, while the set itself is kept for the
        // next build.
        for (WTreeListNode<?> n : collapsed) {
            InventorySearch.setOverride(n, 0, null);
        }
    }

    /**
     * Every token must appear somewhere in the name, in any order, so "lump iron" matches "Iron
     * lump".
     */
    private boolean matches(String name) {
        if (name == null) {
            return false;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        for (String t : tokens) {
            if (lower.indexOf(t) < 0) {
                return false;
            }
        }
        return true;
    }

    /** The loading placeholder item, matched by class name. */
    private static boolean isFake(TreeListItem item) {
        // Nested placeholder and group classes are recognised by the suffix of their binary class
        // name.
        return item.getClass().getName().endsWith("$FakeInventoryTreeListItem");
    }

    private static boolean isGroup(TreeListItem item) {
        return item.getClass().getName().endsWith("$GroupTreeListItem");
    }

    // --- rendering --------------------------------------------------------------------------------------------

    /** Soft-fill the characters of {@code name} that a token matches. */
    void highlight(TextFont f, Queue q, String name, int bx, int by) {
        // Reads tokens once, so the whole pass uses one array even if setQuery replaces it
        // meanwhile.
        String[] ts = tokens;
        if (ts.length == 0 || name == null || name.isEmpty()) {
            return;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        // Lowercasing can change the length; then the indices would not line up with the name.
        if (lower.length() != name.length()) {
            return;
        }
        boolean[] mark = new boolean[name.length()];
        boolean any = false;
        for (String t : ts) {
            // The search resumes at i + 1, so overlapping hits are all marked; the token "aa" in
            // "aaa" marks all three characters.
            for (int i = lower.indexOf(t); i >= 0; i = lower.indexOf(t, i + 1)) {
                for (int k = i; k < i + t.length(); k++) {
                    mark[k] = true;
                }
                any = true;
            }
        }
        if (!any) {
            return;
        }
        int fh = f.getHeight();
        // A band fh - 1 high that ends just above by, which is the text's bottom edge.
        int top = by - fh + 2;
        int h = fh - 1;
        // Consecutive marked characters are merged into runs, each drawn as one rounded fill plus
        // a 1-px underline, padded by 1 px on each side.
        for (int i = 0; i < mark.length; ) {
            if (!mark[i]) {
                i++;
                continue;
            }
            int j = i;
            while (j < mark.length && mark[j]) {
                j++;
            }
            int x0 = bx + f.getWidth(name.substring(0, i)) - 1;
            int w = f.getWidth(name.substring(i, j)) + 2;
            fillRound(q, ACCENT, 0.26f, x0, top, w, h);
            PopupStyle.quad(q, ACCENT[0], ACCENT[1], ACCENT[2], 0.85f, x0 + 1, top + h - 1, w - 2, 1);
            i = j;
        }
    }

    @Override
    protected void renderComponent(Queue q, float alpha) {
        long now = System.nanoTime();
        // Seconds since the last frame, capped at 0.1 so a stall does not make the animations
        // jump; 0 on the first frame.
        float dt = lastNanos == 0 ? 0f : Math.min(0.1f, (now - lastNanos) / 1_000_000_000f);
        lastNanos = now;

        int[] m = InventorySearch.mouse();
        boolean focused = field.hasKbFocus;
        boolean over = contains(m[0], m[1]);
        boolean overClear = inClear(m[0], m[1]);
        boolean active = tokens.length > 0;
        focusAnim = approach(focusAnim, focused ? 1f : 0f, dt * 14f);
        hoverAnim = approach(hoverAnim, over ? 1f : 0f, dt * 16f);
        clearAnim = approach(clearAnim, overClear ? 1f : 0f, dt * 18f);
        activeAnim = approach(activeAnim, active ? 1f : 0f, dt * 12f);

        // Laid out every frame because rightReserve depends on the badge and loading state, which
        // change with each rebuild.
        layoutField();
        int px = pillX();
        int py = pillY();
        int pw = pillW();
        int ph = pillH();

        // Two faint outer outlines form a glow that fades with focus.
        if (focusAnim > 0.01f) {
            outline(q, ACCENT, 0.07f * focusAnim, px - 2, py - 2, pw + 4, ph + 4);
            outline(q, ACCENT, 0.16f * focusAnim, px - 1, py - 1, pw + 2, ph + 2);
        }
        fillRound(q, PANEL, 0.80f + 0.08f * Math.max(focusAnim, hoverAnim), px, py, pw, ph);
        PopupStyle.quad(q, 1f, 1f, 1f, 0.035f, px + 2, py + 1, pw - 4, 1);
        PopupStyle.quad(q, 0f, 0f, 0f, 0.18f, px + 2, py + ph - 2, pw - 4, 1);

        // Border alpha runs from the idle level (0.10 to 0.17 with hover) up to 0.80 as focus
        // rises, and its colour shifts from white to the accent.
        float idle = 0.10f + 0.07f * hoverAnim;
        float[] border = mix(new float[]{1f, 1f, 1f}, ACCENT, focusAnim);
        outline(q, border, idle + (0.80f - idle) * focusAnim, px, py, pw, ph);

        // The magnifier icon, drawn from a supersampled coverage mask.
        float iconK = Math.max(focusAnim, activeAnim);
        float[] ic = mix(TEXT_DIM, ACCENT, iconK);
        int gs = glassSize(text.getHeight());
        drawMask(q, glass(gs), gs, px + (ICON_COL - gs) / 2 + 1, py + (ph - gs) / 2,
                ic, 0.85f + 0.15f * iconK);

        if (!hasText()) {
            // The placeholder sits on the field's bottom edge and slides right by up to 3 px as
            // focus rises.
            text.moveTo(field.x + 4 + Math.round(3 * focusAnim), field.y + field.height);
            text.paint(q, PLACEHOLDER, TEXT_DIM[0], TEXT_DIM[1], TEXT_DIM[2], 0.85f - 0.35f * focusAnim);
        }
        field.render(q, alpha);

        if (hasText()) {
            int cx = clearX();
            int cy = clearY();
            if (clearAnim > 0.01f) {
                fillRound(q, new float[]{1f, 1f, 1f}, 0.11f * clearAnim, cx, cy, CLEAR, CLEAR);
            }
            float[] cc = mix(TEXT_DIM, TEXT, clearAnim);
            int cs = crossSize(text.getHeight());
            drawMask(q, cross(cs), cs, cx + (CLEAR - cs) / 2, cy + (CLEAR - cs) / 2, cc, 0.9f);

            // Items are placed leftward from the clear button: badge first, then the loading dots
            // 12 px further left.
            int right = cx - 6;
            String b = badge();
            if (b != null) {
                int fh = text.getHeight();
                int bw = badgeW(b);
                int bh = Math.min(ph - 4, fh + 2);
                int bx = right - bw;
                int by = py + (ph - bh) / 2;
                float[] tint = matches > 0 ? ACCENT : MISS;
                fillRound(q, tint, 0.15f, bx, by, bw, bh);
                outline(q, tint, 0.28f, bx, by, bw, bh);
                text.moveTo(bx + 6, textY(by, bh));
                text.paint(q, b, tint[0], tint[1], tint[2], 0.95f);
                right = bx - 6;
            }
            if (loading > 0) {
                // t repeats every 0.9 s; each of the three dots lags the previous one by 0.9
                // radians, pulsing alpha between 0.25 and 0.9.
                double t = (now % 900_000_000L) / 900_000_000d;
                int dy = py + ph / 2 - 1;
                for (int i = 0; i < 3; i++) {
                    double phase = t * Math.PI * 2 - i * 0.9;
                    float k = (float) (0.5 + 0.5 * Math.sin(phase));
                    PopupStyle.quad(q, ACCENT[0], ACCENT[1], ACCENT[2], 0.25f + 0.65f * k,
                            right - 12 + i * 4, dy, 2, 2);
                }
            }
        }
    }

    // --- math / primitives ------------------------------------------------------------------------------------

    private static float approach(float v, float target, float k) {
        // Covers fraction k of the remaining gap, with k capped at 1, and snaps once within 0.005;
        // from 0 toward 1 with k = 0.224, the first step gives 0.224.
        v += (target - v) * Math.min(1f, k);
        return Math.abs(target - v) < 0.005f ? target : v;
    }

    private static float[] mix(float[] a, float[] b, float k) {
        return new float[]{a[0] + (b[0] - a[0]) * k, a[1] + (b[1] - a[1]) * k, a[2] + (b[2] - a[2]) * k};
    }

    /** Pixel-stepped rounded fill. */
    private static void fillRound(Queue q, float[] c, float a, int x, int y, int w, int h) {
        // Shapes smaller than 5 px are drawn as a plain quad.
        if (w < 5 || h < 5) {
            PopupStyle.quad(q, c[0], c[1], c[2], a, x, y, w, h);
            return;
        }
        // Corners are rounded by insetting the top and bottom two rows by 2 and 1 px.
        PopupStyle.quad(q, c[0], c[1], c[2], a, x + 2, y, w - 4, 1);
        PopupStyle.quad(q, c[0], c[1], c[2], a, x + 1, y + 1, w - 2, 1);
        PopupStyle.quad(q, c[0], c[1], c[2], a, x, y + 2, w, h - 4);
        PopupStyle.quad(q, c[0], c[1], c[2], a, x + 1, y + h - 2, w - 2, 1);
        PopupStyle.quad(q, c[0], c[1], c[2], a, x + 2, y + h - 1, w - 4, 1);
    }

    private static void outline(Queue q, float[] c, float a, int x, int y, int w, int h) {
        // The corners get a single diagonal pixel each, so the outline matches fillRound's
        // rounding.
        if (w < 5 || h < 5) {
            return;
        }
        PopupStyle.quad(q, c[0], c[1], c[2], a, x + 2, y, w - 4, 1);
        PopupStyle.quad(q, c[0], c[1], c[2], a, x + 2, y + h - 1, w - 4, 1);
        PopupStyle.quad(q, c[0], c[1], c[2], a, x, y + 2, 1, h - 4);
        PopupStyle.quad(q, c[0], c[1], c[2], a, x + w - 1, y + 2, 1, h - 4);
        PopupStyle.quad(q, c[0], c[1], c[2], a, x + 1, y + 1, 1, 1);
        PopupStyle.quad(q, c[0], c[1], c[2], a, x + w - 2, y + 1, 1, 1);
        PopupStyle.quad(q, c[0], c[1], c[2], a, x + 1, y + h - 2, 1, 1);
        PopupStyle.quad(q, c[0], c[1], c[2], a, x + w - 2, y + h - 2, 1, 1);
    }

    /** Render a coverage mask as coloured quads, horizontally merged so each run is a single quad. */
    private static void drawMask(Queue q, float[] mask, int size, int x, int y, float[] c, float a) {
        // A run extends while values stay within 0.02 of its first value; coverage below 0.04 is
        // skipped.
        for (int row = 0; row < size; row++) {
            int col = 0;
            while (col < size) {
                float v = mask[row * size + col];
                if (v < 0.04f) {
                    col++;
                    continue;
                }
                int end = col + 1;
                while (end < size && Math.abs(mask[row * size + end] - v) < 0.02f) {
                    end++;
                }
                PopupStyle.quad(q, c[0], c[1], c[2], a * v, x + col, y + row, end - col, 1);
                col = end;
            }
        }
    }

    /**
     * Point test in mask pixel coordinates, where pixel (col, row) covers col..col+1.
     */
    private static interface Shape {
        boolean inside(float px, float py);
    }

    private static int glassSize(int fontHeight) {
        // At least 11 px and otherwise at most ICON_COL - 4; the lower bound wins if the two
        // conflict.
        return Math.max(11, Math.min(ICON_COL - 4, Math.round(fontHeight * 0.78f)));
    }

    private static int crossSize(int fontHeight) {
        return Math.max(7, Math.min(CLEAR - 4, Math.round(fontHeight * 0.48f)));
    }

    /**
     * Static single-size caches shared by all bars; the synchronized builders rebuild a mask only
     * when the requested size changes.
     */
    private static float[] glassMask;
    private static int glassSize;
    private static float[] crossMask;
    private static int crossSize;

    private static synchronized float[] glass(int s) {
        if (glassMask == null || glassSize != s) {
            // Lens centred at 0.41 s with radius 0.29 s; the handle runs from the circle's
            // lower-right 45-degree point toward the corner. Example s = 14: centre 5.74, radius
            // 4.06, handle from 8.61 to 12.8.
            final float c = s * 0.41f;
            final float r = s * 0.29f;
            final float ring = Math.max(1.35f, s * 0.115f) * 0.5f;
            final float hw = Math.max(1.6f, s * 0.15f) * 0.5f;
            final float d = (float) (r / Math.sqrt(2));
            final float ax = c + d;
            final float ay = c + d;
            final float bx = s - 1.2f;
            final float by = s - 1.2f;
            glassMask = rasterize(s, (px, py) -> {
                float dist = (float) Math.hypot(px - c, py - c);
                return Math.abs(dist - r) <= ring || segment(px, py, ax, ay, bx, by) <= hw;
            });
            glassSize = s;
        }
        return glassMask;
    }

    private static synchronized float[] cross(int s) {
        if (crossMask == null || crossSize != s) {
            // Two diagonals inset 0.8 px from the square's edges, each with half-width hw.
            final float hw = Math.max(1.3f, s * 0.15f) * 0.5f;
            final float lo = 0.8f;
            final float hi = s - 0.8f;
            crossMask = rasterize(s, (px, py) -> segment(px, py, lo, lo, hi, hi) <= hw
                    || segment(px, py, lo, hi, hi, lo) <= hw);
            crossSize = s;
        }
        return crossMask;
    }

    /** 4x4 supersampled coverage. */
    private static float[] rasterize(int s, Shape shape) {
        float[] out = new float[s * s];
        final int n = 4;
        for (int row = 0; row < s; row++) {
            for (int col = 0; col < s; col++) {
                int hits = 0;
                for (int sy = 0; sy < n; sy++) {
                    for (int sx = 0; sx < n; sx++) {
                        // Samples the centres of a 4x4 grid of subcells, so coverage is hits / 16.
                        if (shape.inside(col + (sx + 0.5f) / n, row + (sy + 0.5f) / n)) {
                            hits++;
                        }
                    }
                }
                out[row * s + col] = hits / (float) (n * n);
            }
        }
        return out;
    }

    private static float segment(float px, float py, float ax, float ay, float bx, float by) {
        float vx = bx - ax;
        float vy = by - ay;
        // Projects the point onto the line through a and b, then clamps t to 0..1 so the nearest
        // point stays on the segment.
        float t = ((px - ax) * vx + (py - ay) * vy) / (vx * vx + vy * vy);
        t = t < 0 ? 0 : t > 1 ? 1 : t;
        return (float) Math.hypot(px - (ax + vx * t), py - (ay + vy * t));
    }
}
