/*
 * Paints the chat window's frame, tab bar, tab pills, scrollbar and input field as quads pushed
 * onto a render Queue. It also sizes tabs, the tab panel, the south strip and input fields to
 * match. Every public entry point checks the static enabled flag first and returns false or does
 * nothing until enable() runs, so callers keep their own drawing. Layout comes before painting:
 * sizeTab and layoutTabs set each TabButton's bounds, then tab() paints at those bounds, reading
 * hover from the HUD mouse position and unread state by reflection. The shape helpers turn rounded
 * or patterned shapes into many axis-aligned PopupStyle.quad calls, sharing rowInset for the
 * stadium outline, and colours come from PopupStyle's palette.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.gui.text.SkloTextFonts;
import com.torrodex.client.renderer.gui.text.TextFont;

/**
 * The chat-window visual skin: window frame, tab bar, tabs (with small icon,
 * active pill and unread dot), scrollbar and input field.
 *
 * <p><b>Opt-in</b>: everything no-ops until {@link #enable()} is called.
 */
public final class ChatSkin {

    // ---- Layout ----
    static final int TAB_PAD_X = SkloTextFonts.px(7);
    /**
     * Like every layout size here, this is evaluated once at class initialization through
     * SkloTextFonts.px and never recomputed afterwards.
     */
    static final int TAB_GAP = SkloTextFonts.px(3);
    static final int TAB_EXTRA_H = SkloTextFonts.px(6);
    static final int BAR_PAD_X = SkloTextFonts.px(5);
    static final int BAR_PAD_TOP = SkloTextFonts.px(4);
    static final int BAR_PAD_BOTTOM = SkloTextFonts.px(4);
    static final int CLOSE = SkloTextFonts.px(7);
    static final int CLOSE_GAP = SkloTextFonts.px(5);
    static final int DOT = SkloTextFonts.px(6);
    static final int ICON = SkloTextFonts.px(9);
    static final int ICON_GAP = SkloTextFonts.px(4);
    static final int TAB_MIN = SkloTextFonts.px(44);
    static final int TAB_MAX = SkloTextFonts.px(140);
    static final int INPUT_PAD_X = SkloTextFonts.px(6);
    static final int INPUT_PAD_Y = SkloTextFonts.px(4);
    /**
     * Floored at 3 so pills and rings keep a visible curve even when px(4) comes out smaller.
     */
    static final int RADIUS = Math.max(3, SkloTextFonts.px(4));

    // Small pixel-art glyphs (9x9, '#' = filled) per tab tag, drawn in code.
    private static final String[] ICON_BUBBLE = { // Local: speech bubble
            ".........",
            ".#######.",
            "#########",
            "#########",
            "#########",
            ".#######.",
            "..##.....",
            "..#......",
            "........." };
    /**
     * Each glyph is nine strings of nine characters; glyph() scales any row count into the
     * requested size and draws only the '#' cells.
     */
    private static final String[] ICON_BELL = { // Event: bell
            "....#....",
            "...###...",
            "..#####..",
            "..#####..",
            "..#####..",
            ".#######.",
            "#########",
            ".........",
            "...###..." };
    private static final String[] ICON_PERSON = { // Friends: person
            "...###...",
            "..#####..",
            "..#####..",
            "...###...",
            ".........",
            "..#####..",
            ".#######.",
            "#########",
            "#########" };
    private static final String[] ICON_HELP = { // Support: help
            "..####...",
            ".##..##..",
            ".....##..",
            "....##...",
            "...##....",
            "...##....",
            ".........",
            "...##....",
            "...##...." };

    /**
     * Height given to the input strip under the log by southSize when the window is not minimized.
     */
    static final int SOUTH_H = SkloTextFonts.px(10);
    /**
     * Side of the square resize grip, two pixels less than SOUTH_H; for example SOUTH_H 10 gives
     * an 8 px grip.
     */
    static final int GRIP = SOUTH_H - 2;

    // ---- Palette (shared with PopupStyle) ----
    static final float[] PANEL = PopupStyle.PANEL;
    static final float[] ACCENT = PopupStyle.ACCENT;
    static final float[] TEXT = PopupStyle.TEXT;
    static final float[] TEXT_DIM = PopupStyle.TEXT_DIM;
    static final float[] TITLE = PopupStyle.TITLE;
    /**
     * Warm tint for unread tabs: icons use it directly and labels blend toward it through
     * mixColor.
     */
    static final float[] UNREAD = { 1f, 0.83f, 0.5f };

    /**
     * Volatile, so a write from enable() on one thread is seen by the threads that paint; nothing
     * in this class sets it back to false.
     */
    private static volatile boolean enabled = false;
    private ChatSkin() {}

    public static void enable() {
        enabled = true;
    }

    static boolean on() {
        return enabled;
    }

    /** The chat window that (transitively) contains this component, or null. */
    static WurmTabbedWindow windowOf(WurmComponent c) {
        // Starts at c itself, so a window passed in returns itself; the walk stops after 16 parent
        // links, so a very deep or cyclic parent chain yields null instead of looping.
        for (int i = 0; c != null && i < 16; i++, c = c.parent) {
            if (c instanceof WurmTabbedWindow) {
                return (WurmTabbedWindow) c;
            }
        }
        return null;
    }

    /** True for components belonging to a chat window (any type) — frame, bar, tabs. */
    public static boolean skinned(WurmComponent c) {
        // Any component anywhere beneath a WurmTabbedWindow qualifies, whatever its own type.
        return enabled && windowOf(c) != null;
    }

    /** Popup background opacity from the client's transparency option. */
    static float opacity() {
        try {
            // The option value is divided by 4 and clamped to 0..1, so 3 gives 0.75 and 8 gives 1;
            // any Throwable while reading it falls back to 0.75.
            return Math.max(0f, Math.min(1f, Options.guiTransparancy.value() / 4f));
        } catch (Throwable t) {
            return 0.75f;
        }
    }

    static TextFont font() {
        return TextFont.getText();
    }

    static int tabHeight() {
        // Recomputed on every call from the current text font, so tab height follows that font's
        // height plus TAB_EXTRA_H.
        return font().getHeight() + TAB_EXTRA_H;
    }

    // ---- Tab content ----

    /** Display label (formats private-message tags; strips the ":" prefix). */
    static String display(String label) {
        if (label == null) {
            return "";
        }
        String s = label;
        // Checked before the colon strip, so "PM: abc " becomes "PM · abc" with the name trimmed;
        // ":Local" becomes "Local", and only one leading colon is removed.
        if (s.startsWith("PM:")) {
            return "PM \u00b7 " + s.substring(3).trim(); // PM · name
        }
        if (s.startsWith(":")) {
            s = s.substring(1);
        }
        return s;
    }

    /** Tab-tag pixel glyph for this channel, or null. Handles both ":Local" and "Local". */
    static String[] icon(String raw) {
        if (raw == null) {
            return null;
        }
        // Matching is case-insensitive after one leading colon is dropped; any other channel name,
        // including "PM:" labels, gets no icon.
        String n = raw.startsWith(":") ? raw.substring(1) : raw;
        if (n.equalsIgnoreCase("Local")) {
            return ICON_BUBBLE;
        }
        if (n.equalsIgnoreCase("Event")) {
            return ICON_BELL;
        }
        if (n.equalsIgnoreCase("Support")) {
            return ICON_HELP;
        }
        if (n.equalsIgnoreCase("Friends")) {
            return ICON_PERSON;
        }
        return null;
    }

    static boolean closeable(AbstractTab t) {
        // A floating tab never gets a close button, even when it reports itself closeable.
        return t != null && t.isCloseable() && !t.isFloating();
    }

    static int tabWidthFor(String raw, boolean closeable) {
        // Natural width with no TAB_MAX cap: padding on both sides, the display label, then the
        // icon and close reserves if present. With px as identity, a 50 px label with an icon and
        // a close box gives 14 + 50 + 13 + 12 = 89.
        int w = 2 * TAB_PAD_X + font().getWidth(display(raw));
        if (icon(raw) != null) {
            w += ICON + ICON_GAP;
        }
        if (closeable) {
            w += CLOSE + CLOSE_GAP;
        }
        return w;
    }

    static int tabWidth(TabButton b) {
        return tabWidthFor(b.label, closeable(b.tab));
    }

    /** Size a tab to its full natural content width (cap applied at layout). */
    public static void sizeTab(TabButton b) {
        if (!enabled) {
            return;
        }
        int w = tabWidth(b);
        int h = tabHeight();
        // Resizes only on a real change, so repeated calls with the same label do nothing.
        if (b.width != w || b.height != h) {
            b.setSize(w, h);
        }
    }

    static int[] closeRect(TabButton b) {
        // Flush against the right padding and nudged right by px(2); paintTab uses the same x
        // formula when drawing the X, so hit-testing and drawing line up horizontally.
        int x = b.x + b.width - TAB_PAD_X - CLOSE + SkloTextFonts.px(2);
        int y = b.y + (b.height - CLOSE) / 2 + 1;
        return new int[] { x, y, CLOSE, CLOSE };
    }

    static boolean inClose(TabButton b, int mx, int my) {
        if (!closeable(b.tab)) {
            return false;
        }
        int[] r = closeRect(b);
        // The hit area is widened by px(4) on each side horizontally and covers the full tab
        // height, so clicks near the small X still count.
        int pad = SkloTextFonts.px(4);
        // Half-open bounds: the left and top edges are inside, the right and bottom edges are not.
        return mx >= r[0] - pad && mx < r[0] + r[2] + pad && my >= b.y && my < b.y + b.height;
    }

    /**
     * Fair per-tab width budget for the given set of tabs within {@code avail}
     * pixels; {@link #TAB_MAX} when everything fits.
     */
    static int widthCap(java.util.List<TabButton> tabs, int avail) {
        // Collects each visible tab's natural width, already clamped to TAB_MAX; tabs with a null
        // or hidden tab are left out of both the count and the sum.
        java.util.List<Integer> nat = new java.util.ArrayList<Integer>();
        int sum = 0;
        for (TabButton b : tabs) {
            if (b.tab == null || b.tab.isHidden()) {
                continue;
            }
            int w = Math.min(TAB_MAX, tabWidth(b));
            nat.add(Integer.valueOf(w));
            sum += w;
        }
        int n = nat.size();
        if (n == 0) {
            return TAB_MAX;
        }
        // The gaps between the n tabs come off the available width before any tab width is shared
        // out.
        int budget = avail - (n - 1) * TAB_GAP;
        if (sum <= budget) {
            return TAB_MAX;
        }
        // Sorted ascending so small tabs keep their full width and whatever is left is split
        // evenly among the larger ones. Example with gap 3, avail 200 and widths 30, 80, 120:
        // budget 194, sum 230; 30*3 fits (164 left), 80*2 fits (84 left), 120*1 exceeds 84, so the
        // cap is 84.
        java.util.Collections.sort(nat);
        int remaining = budget;
        for (int i = 0; i < n; i++) {
            int w = nat.get(i).intValue();
            if (w * (n - i) > remaining) { // above this fair share — everything larger caps too
                // Never below TAB_MIN, so with many tabs the capped row can still exceed the width
                // and layoutTabs wraps onto more rows.
                return Math.max(TAB_MIN, remaining / (n - i));
            }
            remaining -= w;
        }
        return TAB_MAX;
    }

    /**
     * Fit tabs onto as many rows as needed within the inner width, capping each
     * placed tab's width, then size the panel.
     */
    public static void layoutTabs(WurmTabPanel panel, java.util.List<TabButton> tabs, TabbedTopBar bar) {
        int left = panel.x + BAR_PAD_X;
        // The inner right edge comes from the bar width, but the bar is treated as at least 2 *
        // BAR_PAD_X + 40 wide, so a row is always at least 40 px long.
        int right = panel.x + Math.max(bar.width, 2 * BAR_PAD_X + 40) - BAR_PAD_X;
        int th = tabHeight();
        // One cap for the whole set, computed before placement, so every long tab shrinks to the
        // same width.
        int cap = widthCap(tabs, right - left);
        int x = left;
        int y = panel.y + BAR_PAD_TOP;
        int rows = 1;
        for (TabButton b : tabs) {
            if (b.tab == null || b.tab.isHidden()) {
                continue;
            }
            // Clamped in order: natural width, then TAB_MAX, then the shared cap, then raised to
            // TAB_MIN, so TAB_MIN wins if the cap falls below it.
            b.width = Math.max(TAB_MIN, Math.min(cap, Math.min(TAB_MAX, tabWidth(b))));
            b.height = th;
            // Wraps only when the tab is not first in its row, so a tab wider than the row sits
            // alone and overflows instead of producing empty rows.
            if (x + b.width > right && x != left) {
                x = left;
                y += th + TAB_GAP;
                rows++;
            }
            b.x = x;
            b.y = y;
            x += b.width + TAB_GAP;
        }
        // Panel height covers all rows plus gaps and padding; for example two rows of 20 with gap
        // 3 and padding 4 give 4 + 40 + 3 + 4 = 51.
        int h = BAR_PAD_TOP + rows * th + (rows - 1) * TAB_GAP + BAR_PAD_BOTTOM;
        // Tab bounds above are written directly, but the panel goes through setSize, with a width
        // of at least 16.
        panel.setSize(Math.max(bar.width, 16), h);
    }

    /** Cached reflective lookups of the {@code hasNewMessages} flag per tab class. */
    private static final java.util.Map<Class<?>, java.lang.reflect.Field> unreadFields =
            new java.util.concurrent.ConcurrentHashMap<Class<?>, java.lang.reflect.Field>();

    static boolean unread(AbstractTab tab) {
        if (tab == null) {
            return false;
        }
        Class<?> c = tab.getClass();
        // Keyed by the runtime class; the first lookup walks up the superclasses for a declared
        // field named hasNewMessages and makes it accessible.
        java.lang.reflect.Field f = unreadFields.get(c);
        if (f == null) {
            for (Class<?> k = c; k != null && f == null; k = k.getSuperclass()) {
                try {
                    f = k.getDeclaredField("hasNewMessages");
                    f.setAccessible(true);
                } catch (NoSuchFieldException e) {
                    f = null;
                }
            }
            // A class without the field is not cached, so the superclass walk repeats on each call
            // for it and the result is always false.
            if (f == null) {
                return false;
            }
            unreadFields.put(c, f);
        }
        try {
            // Reads the flag straight from the tab instance on every paint, so the unread dot
            // follows the field without any notification.
            return f.getBoolean(tab);
        } catch (IllegalAccessException e) {
            return false;
        }
    }

    /** Current mouse position ({-1,-1} when unavailable) via the HUD, guarded. */
    static int[] mouse() {
        try {
            HeadsUpDisplay hud = WurmComponent.hud;
            // Each link of the HUD chain is null-checked, and a RuntimeException from any of them
            // gives {-1,-1} too; callers compare that against component bounds.
            if (hud != null && hud.getWorld() != null && hud.getWorld().getClient() != null) {
                return new int[] { hud.getWorld().getClient().getXMouse(),
                        hud.getWorld().getClient().getYMouse() };
            }
        } catch (RuntimeException e) {
            return new int[] { -1, -1 };
        }
        return new int[] { -1, -1 };
    }

    // ---- Window frame ----

    public static boolean window(WurmTabbedWindow w, Queue q, int headerBottom) {
        // False tells the caller to draw its normal frame; true means the frame was painted here.
        if (!enabled) {
            return false;
        }
        float op = opacity();
        boolean active = w.isActiveWindow;
        int x = w.x;
        int y = w.y;
        int wd = w.width;
        int h = w.height;
        if (w.minimized) {
            // A minimized window is drawn at least tall enough to cover its header plus 4 px, so
            // the collapsed frame still shows the header.
            h = Math.max(h, headerBottom - y + 4);
        }
        // Header height is clamped to 0..h, so a headerBottom above the window top or below its
        // bottom can't produce a negative or oversized header.
        int headerH = Math.max(0, Math.min(h, headerBottom - y));
        // Opacity 0..1 maps to body alpha 0.06..0.92 (0.75 gives 0.705); the header is never
        // lighter than 0.62 or than the body.
        float body = 0.06f + 0.86f * op;
        float head = Math.max(body, 0.62f);
        panel(q, x, y, wd, h, headerH, body, head, active, 1f);
        if (!w.minimized) {
            // The grip sits inside the bottom-right corner, 3 px from the right edge and 1 px from
            // the bottom.
            grip(q, x + wd - GRIP - 3, y + h - GRIP - 1, GRIP, 1f);
        }
        return true; // consume
    }

    /** Shadowed panel with accent rim, rounded header and body tint. */
    static void panel(Queue q, int x, int y, int w, int h, int headerH, float body, float head,
            boolean active, float a) {
        // Drop shadow.
        for (int i = 1; i <= 5; i++) {
            // Five shadow rings, each 1 px larger and shifted 2 px down; alpha falls from 0.082 to
            // 0.01, scaled by a and by body, with body floored at 0.35.
            PopupStyle.quad(q, 0f, 0f, 0f, (0.10f - i * 0.018f) * a * Math.max(0.35f, body), x - i, y - i + 2,
                    w + 2 * i, h + 2 * i);
        }
        // Header: rounded top.
        if (headerH > 0) {
            PopupStyle.roundedQuad(q, PANEL[0] * 0.8f, PANEL[1] * 0.8f, PANEL[2] * 0.8f, head * a,
                    x, y, w, headerH);
        }
        // Body.
        if (h - headerH > 0) {
            // The body is inset 1 px at each side and stops 1 px above the bottom; the next three
            // quads add the bottom row inset 2 px and the two side columns, leaving the bottom
            // corners notched.
            PopupStyle.quad(q, PANEL[0], PANEL[1], PANEL[2], body * a, x + 1, y + headerH,
                    w - 2, h - headerH - 1);
            PopupStyle.quad(q, PANEL[0], PANEL[1], PANEL[2], body * a, x + 2, y + h - 1, w - 4, 1);
            PopupStyle.quad(q, PANEL[0], PANEL[1], PANEL[2], body * a, x, y + headerH, 1, h - headerH - 1);
            PopupStyle.quad(q, PANEL[0], PANEL[1], PANEL[2], body * a, x + w - 1, y + headerH, 1,
                    h - headerH - 1);
        }
        // Light bottom and side edges, accent top rim.
        float ba = (0.05f + 0.06f * Math.max(body, 0.3f)) * a;
        // The edge highlights are drawn after the fills so they lie on top.
        PopupStyle.quad(q, 1f, 1f, 1f, ba, x + 1, y + h - 1, w - 2, 1);
        PopupStyle.quad(q, 1f, 1f, 1f, ba, x, y + 1, 1, h - 2);
        PopupStyle.quad(q, 1f, 1f, 1f, ba, x + w - 1, y + 1, 1, h - 2);
        // The top rim is much stronger for the active window, 0.75 against 0.28.
        PopupStyle.quad(q, ACCENT[0], ACCENT[1], ACCENT[2], (active ? 0.75f : 0.28f) * a, x + 1, y, w - 2, 1);
        // Header/body seam.
        if (headerH > 0 && headerH < h) {
            // The seam darkens the last header row, and only when both a header and a body exist.
            PopupStyle.quad(q, 0f, 0f, 0f, 0.35f * a, x + 1, y + headerH - 1, w - 2, 1);
        }
    }

    /** Triangular dotted resize grip in the bottom-right corner. */
    static void grip(Queue q, int x, int y, int s, float a) {
        // Dot size is s / 5 but at least 2, and dots step d + d / 2 + 1 apart; s = 8 gives d = 2
        // and a 4 px step.
        int d = Math.max(2, s / 5);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j <= i; j++) {
                // Offsets count back from the bottom-right corner, so the six dots form a triangle
                // whose right angle points into that corner.
                int px = x + s - d - (i - j) * (d + d / 2 + 1) - 1;
                int py = y + s - d - j * (d + d / 2 + 1) - 1;
                PopupStyle.quad(q, 1f, 1f, 1f, 0.16f * a, px, py, d, d);
            }
        }
    }

    // ---- Top region (tab bar panel) ----

    /** True once the bar draws its own content (tabs or fallback title). */
    public static boolean bar(TabbedTopBar bar, WurmTabbedWindow w, Queue q) {
        if (!enabled) {
            return false;
        }
        // The trough is inset px(3) less than the bar padding on each side, with at least 2 px
        // horizontally and 1 px vertically.
        int inset = Math.max(2, BAR_PAD_X - SkloTextFonts.px(3));
        int tx = bar.x + inset;
        int ty = bar.y + Math.max(1, BAR_PAD_TOP - SkloTextFonts.px(3));
        int tw = bar.width - 2 * inset;
        int th = (bar.y + bar.height - Math.max(1, BAR_PAD_BOTTOM - SkloTextFonts.px(3))) - ty;
        // The recessed trough is drawn only when it is larger than 8 px each way: darker at the
        // top (0.46) than the bottom (0.30), with a faint white ring, a dark top line and a light
        // bottom line.
        if (tw > 8 && th > 8) {
            pillGradient(q, tx, ty, tw, th, RADIUS + 1, 0f, 0f, 0f, 0.46f, 0f, 0f, 0f, 0.30f);
            ring(q, tx, ty, tw, th, RADIUS + 1, 1f, 1f, 1f, 0.045f);
            PopupStyle.quad(q, 0f, 0f, 0f, 0.35f, tx + RADIUS, ty, tw - 2 * RADIUS, 1);
            PopupStyle.quad(q, 1f, 1f, 1f, 0.05f, tx + RADIUS, ty + th - 1, tw - 2 * RADIUS, 1);
        }
        // Fallback when no tabs: a small muted title.
        if (!bar.hasTabs()) {
            TextFont f = font();
            String title = w.getTitle() != null ? w.getTitle() : "";
            // by is the bottom of a font-height box centred in a tab-height row, the same text
            // placement paintTab uses, so the fallback title lines up with where tabs would be.
            int by = bar.y + BAR_PAD_TOP + (tabHeight() - f.getHeight()) / 2 + f.getHeight();
            // A black copy 1 px down and right at half alpha is painted first as a drop shadow.
            f.moveTo(bar.x + BAR_PAD_X + TAB_PAD_X + 1, by + 1);
            f.paint(q, title, 0f, 0f, 0f, 0.5f);
            f.moveTo(bar.x + BAR_PAD_X + TAB_PAD_X, by);
            f.paint(q, title, TEXT_DIM[0], TEXT_DIM[1], TEXT_DIM[2], 1f);
        }
        // Returns true even when tabs exist, because each tab paints itself through tab().
        return true;
    }

    // ---- Individual tab ----

    public static boolean tab(TabButton b, Queue q) {
        if (!enabled) {
            return false;
        }
        WurmTabbedWindow w = windowOf(b);
        boolean windowActive = w != null && w.isActiveWindow;
        // isDown marks the selected tab, drawn with the accent styling.
        boolean active = b.isDown;
        boolean source = TabDock.isDragSource(b);
        int[] m = mouse();
        // Hover is suppressed on the tab being dragged and for every tab while any TabDock drag is
        // in progress.
        boolean hover = !source && m[0] >= b.x && m[0] < b.x + b.width && m[1] >= b.y
                && m[1] < b.y + b.height && !TabDock.dragging();
        // The selected tab never shows unread state, whatever its flag says.
        boolean unread = !active && unread(b.tab);
        boolean cl = closeable(b.tab);
        // The drag source tab is drawn faded.
        float a = source ? 0.35f : 1f;
        paintTab(q, b.x, b.y, b.width, b.height, b.label, active, windowActive, hover, unread, cl,
                hover && inClose(b, m[0], m[1]), a, System.nanoTime());
        return true;
    }

    /** The tab body painter. */
    static void paintTab(Queue q, int x, int y, int w, int h, String raw, boolean active,
            boolean windowActive, boolean hover, boolean unread, boolean cl, boolean closeHover,
            float a, long now) {
        // Pulse is a sine with a 1.4 s period mapped to 0..1; when now modulo 1.4e9 is 0.35e9 the
        // phase is a quarter turn, so pulse is 1.
        float pulse = 0.5f + 0.5f * (float) Math.sin(((now % 1_400_000_000L) / 1.4e9) * Math.PI * 2);

        // Soft shadow under every pill, darker toward the base.
        int r = RADIUS;
        // The shadow pill is shifted 1 px down and made 1 px taller, fading from nearly clear at
        // the top to 0.40 at the base.
        pillGradient(q, x, y + 1, w, h + 1, r, 0f, 0f, 0f, 0.05f * a, 0f, 0f, 0f, 0.40f * a);

        if (active) {
            // Every accent element of the selected tab is damped to 0.45 when its window is not
            // the active one.
            float glow = windowActive ? 1.0f : 0.45f;
            // Outer accent glow.
            pillGradient(q, x - 2, y - 2, w + 4, h + 4, r + 2, ACCENT[0], ACCENT[1], ACCENT[2], 0.05f * glow * a,
                    ACCENT[0], ACCENT[1], ACCENT[2], 0.13f * glow * a);
            // Warm body, accent ring and top highlight.
            pillGradient(q, x, y, w, h, r, 0.30f, 0.27f, 0.21f, 0.97f * a, 0.12f, 0.12f, 0.14f, 0.97f * a);
            ring(q, x, y, w, h, r, ACCENT[0], ACCENT[1], ACCENT[2], (windowActive ? 0.78f : 0.42f) * a);
            PopupStyle.quad(q, 1f, 0.95f, 0.85f, 0.16f * a, x + r, y + 1, w - 2 * r, 1);
            // Accent underline with a faint halo above it.
            int ul = Math.max(2, SkloTextFonts.px(2));
            // The underline is at least 2 px thick and sits 1 px above the bottom edge, inset by
            // the corner radius.
            PopupStyle.quad(q, ACCENT[0], ACCENT[1], ACCENT[2], 0.9f * glow * a, x + r, y + h - 1 - ul, w - 2 * r, ul);
            PopupStyle.quad(q, ACCENT[0], ACCENT[1], ACCENT[2], 0.25f * glow * a, x + r - 2, y + h - 2 - ul,
                    w - 2 * r + 4, 1);
        } else {
            // Idle pills get a faint white fill that doubles on hover, brighter at the top (1.5x)
            // than the bottom (0.55x).
            float base = hover ? 0.10f : 0.05f;
            pillGradient(q, x, y, w, h, r, 1f, 1f, 1f, base * 1.5f * a, 1f, 1f, 1f, base * 0.55f * a);
            // Hair-line ring so idle pills read against the log too.
            if (unread) {
                // The unread ring alpha swings between 0.35 and 0.80 with the pulse.
                ring(q, x, y, w, h, r, ACCENT[0], ACCENT[1], ACCENT[2], (0.35f + 0.45f * pulse) * a);
            } else {
                ring(q, x, y, w, h, r, 1f, 1f, 1f, (hover ? 0.17f : 0.08f) * a);
            }
            PopupStyle.quad(q, 1f, 1f, 1f, (hover ? 0.10f : 0.05f) * a, x + r, y + 1, w - 2 * r, 1);
        }

        TextFont f = font();
        int fh = f.getHeight();
        String label = display(raw);
        float[] c;
        if (active) {
            c = new float[] { 1f, 0.97f, 0.90f };
        } else if (unread) {
            // The unread label blends 70 to 100 percent of the way from TEXT to UNREAD as the
            // pulse rises.
            c = mixColor(TEXT, UNREAD, 0.7f + 0.3f * pulse);
        } else if (hover) {
            c = TEXT;
        } else {
            c = new float[] { 0.68f, 0.68f, 0.70f };
        }
        // The icon colour is chosen separately from the label: accent on the selected tab in the
        // active window, a muted amber when that window is inactive, UNREAD for unread tabs.
        float[] ic = active ? (windowActive ? ACCENT : new float[] { 0.80f, 0.70f, 0.50f })
                : unread ? UNREAD
                : hover ? TEXT : new float[] { 0.55f, 0.55f, 0.58f };

        // Reserve space from the right for the close X.
        int reserve = cl ? CLOSE + CLOSE_GAP : 0;
        String[] g = icon(raw);
        int iconW = g != null ? ICON + ICON_GAP : 0;
        // Label room is the width minus padding, icon and close reserve; fit is never given less
        // than the width of "...".
        int room = w - 2 * TAB_PAD_X - iconW - reserve;
        label = PopupStyle.fit(f, label, Math.max(room, f.getWidth("...")));
        int ix = x + TAB_PAD_X;
        if (g != null) {
            int iy = y + (h - ICON) / 2;
            // The icon shadow goes 1 px down and right at half alpha before the coloured glyph.
            glyph(q, g, ix + 1, iy + 1, ICON, 0f, 0f, 0f, 0.5f * a);
            glyph(q, g, ix, iy, ICON, ic[0], ic[1], ic[2], a);
        }
        int tx = ix + iconW;
        // Text bottom is centred vertically; the label is painted shadow first, then in its
        // colour.
        int by = y + (h - fh) / 2 + fh;
        f.moveTo(tx + 1, by + 1);
        f.paint(q, label, 0f, 0f, 0f, 0.6f * a);
        f.moveTo(tx, by);
        f.paint(q, label, c[0], c[1], c[2], a);

        if (unread) {
            // The dot hangs past the top-right corner: DOT / 4 (at least 1) beyond the right edge
            // and DOT / 3 (at least 1) above the top.
            int dx = x + w - DOT + Math.max(1, DOT / 4);
            int dy = y - Math.max(1, DOT / 3);
            // A halo 2 px larger on every side with a radius of half its size makes a pulsing
            // circle behind the dot.
            pillGradient(q, dx - 2, dy - 2, DOT + 4, DOT + 4, (DOT + 4) / 2, ACCENT[0], ACCENT[1], ACCENT[2], 0.25f * pulse * a,
                    ACCENT[0], ACCENT[1], ACCENT[2], 0.25f * pulse * a);
            pillGradient(q, dx, dy, DOT, DOT, DOT / 2, 1f, 0.92f, 0.70f, a, ACCENT[0], ACCENT[1], ACCENT[2], a);
        }

        // Close X (bold in a red pill on hover; dim at rest on hover/active).
        if (cl && (active || hover)) {
            int cx = x + w - TAB_PAD_X - CLOSE + SkloTextFonts.px(2);
            int cy = y + (h - CLOSE) / 2;
            if (closeHover) {
                int p = SkloTextFonts.px(4);
                // The red pill is padded by px(4), the same margin inClose adds horizontally, so
                // the highlight matches the clickable width.
                pillGradient(q, cx - p, cy - p, CLOSE + 2 * p, CLOSE + 2 * p, (CLOSE + 2 * p) / 2,
                        0.95f, 0.38f, 0.32f, 0.75f * a, 0.75f, 0.22f, 0.20f, 0.75f * a);
            }
            float ca = (closeHover ? 1f : 0.5f) * a;
            cross(q, cx, cy, CLOSE, 1f, closeHover ? 1f : 0.95f, closeHover ? 1f : 0.90f, ca);
        }
    }

    private static float[] mixColor(float[] a, float[] b, float t) {
        // Linear blend per channel: t = 0 returns a's values, t = 1 returns b's.
        return new float[] { a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t };
    }

    // ---- Pill (stadium) geometry ----------------------------------------

    /** Horizontal inset of the stadium outline at {@code row} for corner radius {@code rad}. */
    private static int cornerInset(int rad, int row) {
        // Samples the circle at the row's centre; with rad 4, row 0 gives d = 3.5, sqrt(3.75)
        // rounds to 2, inset 2, while row 3 gives sqrt(15.75) rounding to 4, inset 0.
        double d = rad - row - 0.5;
        return rad - (int) Math.round(Math.sqrt(Math.max(0, rad * rad - d * d)));
    }

    /** Inset of the stadium outline at {@code row} of an {@code h}-tall pill. */
    private static int rowInset(int rad, int row, int h) {
        // The top rad rows use the corner curve and the bottom rad rows mirror it; rows in between
        // are straight.
        if (row < rad) {
            return cornerInset(rad, row);
        }
        if (row >= h - rad) {
            return cornerInset(rad, h - 1 - row);
        }
        return 0;
    }

    /** Vertical gradient fill; straight middle rows are coalesced into bands. */
    static void pillGradient(Queue q, int x, int y, int w, int h, int rad,
            float r0, float g0, float b0, float a0, float r1, float g1, float b1, float a1) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // The radius is clamped to half the smaller side, so the top and bottom curves never
        // overlap.
        rad = Math.max(0, Math.min(rad, Math.min(w, h) / 2));
        // Straight rows are merged into bands of h / 12 rows (at least 1), trading gradient
        // smoothness for fewer quads.
        int band = Math.max(1, h / 12);
        int row = 0;
        while (row < h) {
            int inset = rowInset(rad, row, h);
            // Corner rows are drawn one at a time because their inset changes per row; a band
            // never runs into the bottom corner.
            int len = (row >= rad && row < h - rad) ? Math.min(band, h - rad - row) : 1;
            // Colour is taken at the band's midpoint; with h 24, row 10 and len 2, t = 11 / 24.
            float t = h <= 1 ? 0f : (row + len * 0.5f) / h;
            PopupStyle.quad(q, r0 + (r1 - r0) * t, g0 + (g1 - g0) * t, b0 + (b1 - b0) * t, a0 + (a1 - a0) * t,
                    x + inset, y + row, w - 2 * inset, len);
            row += len;
        }
    }

    /** 1px stadium outline, one quad per inset step. */
    static void ring(Queue q, int x, int y, int w, int h, int rad,
            float r, float g, float b, float a) {
        if (w <= 2 || h <= 2) {
            return;
        }
        // The radius is at least 1 here, unlike pillGradient which allows 0.
        rad = Math.max(1, Math.min(rad, Math.min(w, h) / 2));
        // The inner edge is the outline of a shape 1 px smaller on every side with radius rad - 1;
        // each row draws only the strips between outer and inner edges.
        int inner = Math.max(0, rad - 1);
        for (int row = 0; row < h; row++) {
            int o = rowInset(rad, row, h);
            int left = x + o;
            int right = x + w - o;
            // The top and bottom rows are solid across their whole inset width.
            if (row == 0 || row == h - 1) {
                PopupStyle.quad(q, r, g, b, a, left, y + row, right - left, 1);
                continue;
            }
            // row - 1 and h - 2 translate into the inner shape's own coordinates.
            int io = rowInset(inner, row - 1, h - 2);
            int il = x + 1 + io;
            int ir = x + w - 1 - io;
            if (il > left) {
                PopupStyle.quad(q, r, g, b, a, left, y + row, il - left, 1);
            }
            if (right > ir) {
                PopupStyle.quad(q, r, g, b, a, ir, y + row, right - ir, 1);
            }
        }
    }

    static void glyph(Queue q, String[] rows, int x, int y, int size, float r, float g, float b, float a) {
        int n = rows.length;
        // Cell size is size / rows; nine rows drawn at size 9 give exactly 1 px per cell.
        float s = (float) size / n;
        for (int row = 0; row < n; row++) {
            String line = rows[row];
            // Rounding cell boundaries makes neighbouring cells meet without gaps or overlap when
            // the scale is fractional.
            int y0 = Math.round(row * s);
            int y1 = Math.round((row + 1) * s);
            int col = 0;
            while (col < line.length()) {
                if (line.charAt(col) != '#') {
                    col++;
                    continue;
                }
                // Each run of consecutive '#' cells in a row becomes one quad.
                int start = col;
                while (col < line.length() && line.charAt(col) == '#') {
                    col++;
                }
                int x0 = Math.round(start * s);
                int x1 = Math.round(col * s);
                PopupStyle.quad(q, r, g, b, a, x + x0, y + y0, x1 - x0, y1 - y0);
            }
        }
    }

    static void cross(Queue q, int x, int y, int s, float r, float g, float b, float a) {
        // The stroke is s / 6 rounded, at least 1; each diagonal is s squares of that size stepped
        // 1 px, so s = 7 gives 1 px strokes.
        int t = Math.max(1, Math.round(s / 6f));
        for (int i = 0; i < s; i++) {
            PopupStyle.quad(q, r, g, b, a, x + i, y + i, t, t);
            PopupStyle.quad(q, r, g, b, a, x + s - 1 - i, y + i, t, t);
        }
    }

    // ---- South region (input area) ----

    public static boolean frame(WurmComponent part) {
        // Only direct children of a chat window count, unlike skinned(), which accepts any depth.
        return enabled && part.parent instanceof WurmTabbedWindow;
    }

    public static void southSize(WurmComponent south) {
        if (!enabled || !(south.parent instanceof WurmTabbedWindow)) {
            return;
        }
        WurmTabbedWindow w = (WurmTabbedWindow) south.parent;
        // A minimized window collapses the south strip to 4 px.
        int h = w.minimized ? 4 : SOUTH_H;
        // Only a FlexComponent is resized; any other south component keeps its height.
        if (south.height != h && south instanceof FlexComponent) {
            ((FlexComponent) south).setSize(south.width, h);
        }
    }

    // ---- Vertical scrollbar ----

    /**
     * Thin pill scrollbar replacing the vanilla one: a faint track with a more
     * opaque thumb. Returns true when the bar belongs to a skinned chat window.
     */
    public static boolean vscroll(WurmComponent bar, Queue q, int sliderSize, int sliderOffset) {
        if (!skinned(bar)) {
            return false;
        }
        int[] m = mouse();
        // The hover zone extends 2 px past each side so the thin thumb is easier to hit.
        boolean hover = m[0] >= bar.x - 2 && m[0] < bar.x + bar.width + 2
                && m[1] >= bar.y && m[1] < bar.y + bar.height;
        scroll(q, bar.x, bar.y, bar.width, bar.height, sliderSize, sliderOffset, hover);
        return true;
    }

    /** Fixed-geometry scrollbar drawing core. */
    static void scroll(Queue q, int x, int y, int w, int h, int sliderSize, int sliderOffset,
            boolean hover) {
        int tw = Math.max(3, SkloTextFonts.px(4));
        int tx = x + (w - tw) / 2;
        // The track leaves 12 px at top and bottom, so span is h - 24 and a bar 24 px tall or less
        // draws nothing.
        int top = y + 12;
        int span = h - 24;
        if (span <= 0) {
            return;
        }
        // Faint track over the window face.
        PopupStyle.roundedQuad(q, 1f, 1f, 1f, 0.045f, tx, top, tw, span);
        // sliderSize >= span means the log fits entirely: nothing to scroll.
        boolean full = sliderSize >= span;
        if (!full) {
            // sliderOffset is measured from the track top, in the same space as span.
            int sy = top + sliderOffset;
            // The thumb is at least twice the track width tall and is cut off at the track end.
            int sh = Math.max(tw * 2, Math.min(sliderSize, span - sliderOffset));
            PopupStyle.roundedQuad(q, 1f, 1f, 1f, hover ? 0.42f : 0.24f, tx, sy, tw, sh);
        }
    }

    // ---- Input field ----

    /** Input fields grown for the pill style; used to take over their border. */
    private static final java.util.Map<WurmInputField, Boolean> padded =
            java.util.Collections.synchronizedMap(
                    new java.util.WeakHashMap<WurmInputField, Boolean>());

    /** Grow the field a touch and drop its empty-field prompt. */
    static void padInput(WurmInputField f) {
        if (!enabled || f == null) {
            return;
        }
        // Registration makes inputPadX and inputPadY return padding and inputBg use the pill; the
        // weak keys let an entry drop once its field is otherwise unreachable.
        padded.put(f, Boolean.TRUE);
        f.prompt = "";
        // Height is the text height plus 1 plus padding top and bottom; a 14 px font with
        // INPUT_PAD_Y 4 gives 23.
        int h = f.text.getHeight() + 1 + 2 * INPUT_PAD_Y;
        if (f.height != h) {
            f.setSize(f.width, h);
        }
    }

    public static int inputPadX(WurmInputField f) {
        // Returns 0 for fields never passed to padInput and whenever the skin is disabled.
        return enabled && padded.containsKey(f) ? INPUT_PAD_X : 0;
    }

    public static int inputPadY(WurmInputField f) {
        return enabled && padded.containsKey(f) ? INPUT_PAD_Y : 0;
    }

    /** Dark pill background behind the typed text. */
    public static boolean inputBg(WurmInputField field, Queue q, boolean focused, String input) {
        if (!skinned(field)) {
            return false;
        }
        if (padded.containsKey(field)) {
            // Empty fields show a grayed hint.
            String hint = input == null || input.isEmpty() ? TabDock.inputHint(field) : null;
            inputBox(q, field.x, field.y, field.width, field.height, focused, hint);
        } else {
            // Fields inside a chat window that were never padded get the simpler box.
            plainBox(q, field.x, field.y, field.width, field.height, focused);
        }
        return true;
    }

    /** Rounded dark pill with accent ring while focused; optional hint text. */
    static void inputBox(Queue q, int x, int y, int w, int h, boolean focused, String hint) {
        // The pill is inset INPUT_PAD_X - px(2) (at least 2) on each side and 1 px top and bottom;
        // it is skipped when 4 px or less remains either way.
        int mx = Math.max(2, INPUT_PAD_X - SkloTextFonts.px(2));
        int bx = x + mx;
        int by = y + 1;
        int bw = w - 2 * mx;
        int bh = h - 2;
        if (bw <= 4 || bh <= 4) {
            return;
        }
        // The radius stays between 3 and RADIUS + 1 and at most half the pill height.
        int r = Math.max(3, Math.min(RADIUS + 1, bh / 2));
        if (focused) {
            pillGradient(q, bx - 2, by - 2, bw + 4, bh + 4, r + 2,
                    ACCENT[0], ACCENT[1], ACCENT[2], 0.10f, ACCENT[0], ACCENT[1], ACCENT[2], 0.10f);
        }
        // Base alpha runs from 0.42 to 0.67 with the transparency option, and the top is 0.12
        // darker than the bottom.
        float base = 0.42f + 0.25f * opacity();
        pillGradient(q, bx, by, bw, bh, r, 0f, 0f, 0f, base + 0.12f, 0.02f, 0.02f, 0.03f, base);
        PopupStyle.quad(q, 0f, 0f, 0f, 0.35f, bx + r, by + 1, bw - 2 * r, 1);
        if (focused) {
            ring(q, bx, by, bw, bh, r, ACCENT[0], ACCENT[1], ACCENT[2], 0.70f);
        } else {
            ring(q, bx, by, bw, bh, r, 1f, 1f, 1f, 0.11f);
        }
        if (hint != null) {
            TextFont f = TextFont.getItalicText();
            // The hint is trimmed to the pill's inner width and drawn in italic, dimmer while
            // focused.
            String s = PopupStyle.fit(f, hint, bw - 2 * (INPUT_PAD_X + 4 - mx));
            f.moveTo(x + 4 + INPUT_PAD_X, y + h - INPUT_PAD_Y);
            f.paint(q, s, TEXT_DIM[0], TEXT_DIM[1], TEXT_DIM[2], focused ? 0.55f : 0.85f);
        }
    }

    /** Fallback box for fields that aren't padded. */
    static void plainBox(Queue q, int x, int y, int w, int h, boolean focused) {
        // The fill alpha follows opacity from 0.38 to 0.68; the four 1 px edges that follow leave
        // the corners open.
        PopupStyle.roundedQuad(q, 0f, 0f, 0f, 0.38f + 0.30f * opacity(), x + 1, y, w - 2, h);
        float[] e = focused ? ACCENT : new float[] { 1f, 1f, 1f };
        float ea = focused ? 0.55f : 0.08f;
        PopupStyle.quad(q, e[0], e[1], e[2], ea, x + 2, y, w - 4, 1);
        PopupStyle.quad(q, e[0], e[1], e[2], ea, x + 2, y + h - 1, w - 4, 1);
        PopupStyle.quad(q, e[0], e[1], e[2], ea, x + 1, y + 1, 1, h - 2);
        PopupStyle.quad(q, e[0], e[1], e[2], ea, x + w - 2, y + 1, 1, h - 2);
    }

    /** Visible (non-hidden) tabs of a window. */
    static java.util.List<TabButton> visible(java.util.List<TabButton> tabs) {
        // Keeps the original order and skips tabs whose tab is null as well as hidden ones.
        java.util.List<TabButton> out = new java.util.ArrayList<TabButton>(tabs.size());
        for (TabButton b : tabs) {
            if (b.tab != null && !b.tab.isHidden()) {
                out.add(b);
            }
        }
        return out;
    }
}
