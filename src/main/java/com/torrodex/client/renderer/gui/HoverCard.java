/*
 * Replaces the tooltip for whatever is under the cursor with a styled card. render gates on the
 * failure flag and the setting, then draw fills the shared pick data: from the HUD pick, from a
 * dragged item, or from the hovered world object. It also picks the prompt and repeat command rows
 * from the current WorldOverlay frame. paintCard then wraps the lines, measures the card, places
 * it beside the cursor and paints it. Any throwable sets the volatile failed flag so the caller
 * falls back to the vanilla tooltip for the rest of the session, and the reflected HUD fields are
 * resolved once and cached in static fields.
 */
package com.torrodex.client.renderer.gui;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.PickableUnit;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.gui.text.SkloTextFonts;
import com.torrodex.client.renderer.gui.text.TextFont;
import com.torrodex.client.resources.textures.Texture;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Styled hover tooltip for the object under the cursor.
 *
 * <p>The first text line is shown as a bold title and the remaining lines as the body. Dev-only
 * text follows for developers, then the command rows that apply to the hovered object.</p>
 *
 * <p>The panel chrome comes from {@link PopupStyle}. Gated on {@link SkloGraphics#useHoverCard},
 * and disabled after the first error so the vanilla tooltip takes over.</p>
 */
public final class HoverCard {

  private static final Logger logger = Logger.getLogger(HoverCard.class.getName());

  /** Interior inset from the panel edges. */
  private static final int PAD_X = SkloTextFonts.px(11);
  private static final int PAD_Y = SkloTextFonts.px(7);
  /** Vertical breathing room around section dividers. */
  private static final int TITLE_RULE_GAP = SkloTextFonts.px(5);
  /**
   * Space above and below the separator line that precedes the command rows.
   */
  private static final int SECTION_GAP = SkloTextFonts.px(6);
  /**
   * Vertical space between two consecutive command rows.
   */
  private static final int ROW_GAP = SkloTextFonts.px(3);
  /** Nudge from the cursor arrow's hot spot. */
  private static final int CURSOR_X = SkloTextFonts.px(16);
  private static final int CURSOR_Y = SkloTextFonts.px(20);
  /**
   * Minimum margin to the screen edge, in raw pixels rather than scaled through px.
   */
  private static final int EDGE = 4;
  /** Minimum card width, and the bounds of the wrap width, which scales with the screen. */
  private static final int MIN_W = SkloTextFonts.px(120);
  /**
   * paintCard uses sw / 3 clamped between MIN_WRAP and MAX_WRAP, so on a 1920-wide screen 640 is
   * cut down to MAX_WRAP.
   */
  private static final int MIN_WRAP = SkloTextFonts.px(220);
  private static final int MAX_WRAP = SkloTextFonts.px(440);

  /** Command-row geometry. */
  private static final int ICON = SkloTextFonts.px(16);
  private static final int KEY_PAD = SkloTextFonts.px(6);
  private static final int TOOL_GAP = SkloTextFonts.px(18);
  private static final int KEY_GAP = SkloTextFonts.px(9);
  /**
   * Space taken by the star drawn after the action of a custom command, plus a 7-pixel gap.
   */
  private static final int STAR = PopupStyle.starSize();
  /** Fade-in rate of a command row. */
  private static final float ROW_FADE_SPEED = 3.0f;

  /** Faintly cool off-white: readable on the dark glass without competing with gold/white. */
  private static final float[] BODY = { 0.80f, 0.81f, 0.80f };
  /** Warm sand for tool requirements — a supporting hint, not a shout. */
  private static final float[] TOOL = { 0.85f, 0.74f, 0.50f };
  /** Tool requirement that is currently not met. */
  private static final float[] TOOL_MISSING = { 0.92f, 0.47f, 0.37f };

  /** Set on the first error; vanilla tooltip for the rest of the session. */
  private static volatile boolean failed;
  /**
   * Cached by menuOpen. popupsField is assigned after dropdownsField, so a non-null popupsField
   * means both are ready.
   */
  private static Field popupsField;
  private static Field dropdownsField;

  private HoverCard() {}

  /** True once the replacement card has thrown and been disabled. */
  static boolean failed() {
    return failed;
  }

  /**
   * Draws the hover card for the object currently under the cursor.
   *
   * @param hud  the HUD instance
   * @param pd   the shared, reused pick data; it is reset before use
   * @param q    the render queue; anything other than a {@link Queue} draws nothing
   * @param mx   cursor x
   * @param my   cursor y
   * @return     true when rendered (the caller must not draw the vanilla tooltip then)
   */
  public static boolean render(HeadsUpDisplay hud, PickData pd, Object q, int mx, int my) {
    // Any missing precondition returns false so the caller draws the vanilla tooltip instead.
    if (failed || !SkloGraphics.useHoverCard || hud == null || pd == null || !(q instanceof Queue)) {
      return false;
    }
    try {
      // draw can return without painting anything, for example when a menu is open or nothing is
      // hovered, and true is still returned here, which also suppresses the vanilla tooltip in
      // those cases.
      draw(hud, pd, (Queue) q, mx, my);
      return true;
    } catch (final Throwable t) {
      failed = true;
      logger.log(Level.WARNING, "Hover card disabled after an error, using the vanilla tooltip", t);
      return false;
    }
  }

  // ------------------------------------------------------------------ build + paint

  private static void draw(HeadsUpDisplay hud, PickData pd, Queue q, int mx, int my)
    throws ReflectiveOperationException {
    // While a popup or dropdown is open, or a tab is being dragged, nothing is drawn at all.
    if (menuOpen(hud) || TabDock.dragging()) return;

    // pd is shared and reused between frames, so old lines must be cleared before the HUD pick
    // writes into it.
    pd.reset();
    // When the HUD pick hits, its text stays in pd and the world-object branch below is skipped.
    boolean hudPicked = hud.pick(mx, my, pd);
    DraggableComponent dragged = hud.getDraggedItem();
    WorldOverlay.Frame frame = WorldOverlay.current();
    PickableUnit target = null;

    if (dragged != null) {
      // While dragging, the card shows the held item's icon and description and the name of
      // the object beneath the cursor.
      Texture icon = dragged.getIcon();
      // The held icon is painted at the cursor at a fixed 16x16 size, not scaled through px.
      if (icon != null) Renderer.texturedQuadAlphaBlend(q, icon, 1f, 1f, 1f, 1f,
        mx, my, 16, 16, 0, 0, 1, 1);
      // A second reset throws away the HUD pick text, so the held item's description comes first
      // and supplies the title line.
      pd.reset();
      dragged.getHoverDescription(pd);
      PickableUnit under = hud.getWorld().getCurrentHoveredObject();
      if (under != null) pd.addText(under.getHoverName());
      // Forced true so the world-object branch below does not add the hovered object's own lines.
      hudPicked = true;
    }

    if (!hudPicked) {
      // The overlay frame's hovered object takes priority over the world's current hovered object.
      target = frame != null ? frame.hovered : hud.getWorld().getCurrentHoveredObject();
      if (target == null) return;
      // The hover name becomes the title, the description lines the body; toString is dev text.
      pd.addText(target.getHoverName());
      target.getHoverDescription(pd);
      pd.addDevText(target.toString());
    }

    // At most two rows exist, the prompt and the repeat command.
    List<WorldOverlay.PromptCmd> rows = new ArrayList<WorldOverlay.PromptCmd>(2);
    // Command rows are left out while something is being dragged.
    if (frame != null && frame.cardPrompts && dragged == null) {
      // The prompt row only shows for the objects it covers. The repeat row shows while GUI is
      // hovered when it is a GUI repeat, otherwise only for the objects it covers.
      if (frame.prompt != null && target != null && covers(frame.prompt, target.getId()))
        rows.add(frame.prompt);
      WorldOverlay.PromptCmd r = frame.repeat;
      // Parsed as r.gui ? hudPicked : (target != null && covers(...)).
      if (r != null && (r.gui ? hudPicked : target != null && covers(r, target.getId())))
        rows.add(r);
    }

    // Dev lines appear when either the dev-debug option is on or the server connection reports
    // dev.
    boolean dev = Options.USE_DEV_DEBUG || hud.getWorld().getServerConnection().isDev();
    List<String> devText = dev ? pd.getDevText() : Collections.<String>emptyList();

    // The result of paintCard is ignored; an empty card simply draws nothing.
    paintCard(q, TextFont.getText(), TextFont.getBoldText(), pd.getText(), devText, rows,
      mx, my, hud.getWidth(), hud.getHeight());
  }

  /** True when any popup / dropdown panel is open — the real cursor should show then. */
  private static boolean menuOpen(HeadsUpDisplay hud) throws ReflectiveOperationException {
    // The private HUD fields are looked up and made accessible only on the first call.
    if (popupsField == null) {
      Field p = HeadsUpDisplay.class.getDeclaredField("popups");
      Field d = HeadsUpDisplay.class.getDeclaredField("dropdownPopups");
      p.setAccessible(true);
      d.setAccessible(true);
      dropdownsField = d;
      popupsField = p;
    }
    java.util.List<?> p = (java.util.List<?>) popupsField.get(hud);
    java.util.List<?> d = (java.util.List<?>) dropdownsField.get(hud);
    // A null list is treated the same as an empty one.
    return (p != null && !p.isEmpty()) || (d != null && !d.isEmpty());
  }

  /**
   * Lays out and paints one card: text lines (the first non-blank one is the bold title, the
   * rest the body), dev lines, commands, cursor, screen size.
   *
   * @return false when there was nothing to show (no panel drawn)
   */
  static boolean paintCard(Queue q, TextFont font, TextFont bold,
    List<String> text, List<String> devText,
    List<WorldOverlay.PromptCmd> rows, int mx, int my, int sw, int sh) {
    final int wrapW = Math.max(MIN_WRAP, Math.min(MAX_WRAP, sw / 3));
    List<String> tLines = new ArrayList<String>(2);
    List<String> bLines = new ArrayList<String>();
    List<String> dLines = new ArrayList<String>();

    // The first non-blank line is the bold title, the following lines are the body in the
    // regular font. Leading/trailing blanks are dropped; interior blanks stay.
    int first = 0;
    while (first < text.size() && blank(text.get(first))) first++;
    // The title is trimmed and may itself wrap into several bold lines.
    if (first < text.size()) wrap(bold, text.get(first).trim(), wrapW, tLines);
    int last = text.size() - 1;
    while (last > first && blank(text.get(last))) last--;
    for (int i = first + 1; i <= last; i++) wrap(font, text.get(i), wrapW, bLines);

    // Null dev lines are skipped; the others wrap like body lines.
    for (String s : devText) if (s != null) wrap(font, s, wrapW, dLines);

    // No title, body, dev lines or rows means no panel is drawn.
    if (tLines.isEmpty() && bLines.isEmpty() && dLines.isEmpty() && rows.isEmpty()) return false;

    final int fh = font.getHeight();
    final int bh = bold.getHeight();
    // Rows are at least as tall as the bold font plus 8 pixels, so the keycap (rowH - 6) always
    // has a 1-pixel margin around the glyphs.
    final int rowH = Math.max(SkloTextFonts.px(22), bh + 8);

    int contentW = 0;
    for (String s : tLines) contentW = Math.max(contentW, bold.getWidth(s));
    for (String s : bLines) contentW = Math.max(contentW, font.getWidth(s));
    for (String s : dLines) contentW = Math.max(contentW, font.getWidth(s));
    final int[] rowWidths = new int[rows.size()];
    for (int i = 0; i < rows.size(); i++) {
      rowWidths[i] = rowWidth(rows.get(i), font, bold, rowH);
      // A row wider than the wrap width does not widen the card beyond it; drawRow cuts its text
      // to fit instead.
      contentW = Math.max(contentW, Math.min(rowWidths[i], wrapW));
    }
    final int w = Math.max(MIN_W, contentW + 2 * PAD_X);

    // Content order: title (bold) → body + dev (regular) → commands, each group after a rule.
    final boolean hasText = !tLines.isEmpty() || !bLines.isEmpty() || !dLines.isEmpty();
    // The height must follow exactly the same steps as the painting below. For example, with one
    // title line (bh 16) and two body lines (fh 14) and no rows, h = 2 * PAD_Y + 16 + 2 *
    // TITLE_RULE_GAP + 1 + 28.
    int h = PAD_Y + tLines.size() * bh;
    if (!tLines.isEmpty() && (!bLines.isEmpty() || !dLines.isEmpty())) h += 2 * TITLE_RULE_GAP + 1;
    h += (bLines.size() + dLines.size()) * fh;
    if (!rows.isEmpty()) {
      if (hasText) h += 2 * SECTION_GAP + 1;
      // n rows take n row heights and n - 1 gaps.
      h += rows.size() * rowH + (rows.size() - 1) * ROW_GAP;
    }
    h += PAD_Y;

    // Place the card beside the cursor, flipping to the other side near the screen edges.
    float alpha = 1.0f;
    int x = mx + CURSOR_X;
    // Without room on the right, the card flips to the left of the cursor with a 6-pixel gap.
    if (x + w > sw - EDGE) x = mx - w - 6;
    // If the card is wider than the screen, the left margin EDGE wins over the right one.
    x = Math.max(EDGE, Math.min(x, sw - w - EDGE));
    int y = my + CURSOR_Y;
    // With no room below, the card flips above the cursor. After the flip y is clamped only at the
    // top.
    if (y + h > sh - EDGE) y = my - h - 8;
    y = Math.max(EDGE, y);

    PopupStyle.drawPanel(q, x, y, w, h, alpha);

    final int innerX = x + PAD_X;
    final int innerW = w - 2 * PAD_X;
    int cy = y + PAD_Y;
    for (String s : tLines) {
      // paint takes a baseline, so each line is drawn at the bottom of its slot.
      paint(q, bold, s, innerX, cy + bh, PopupStyle.TITLE, alpha);
      cy += bh;
    }
    if (!tLines.isEmpty() && (!bLines.isEmpty() || !dLines.isEmpty())) {
      cy += TITLE_RULE_GAP;
      // The rule is inset 6 pixels from the panel sides, not by PAD_X.
      rule(q, x + 6, cy, w - 12, alpha);
      cy += 1 + TITLE_RULE_GAP;
    }
    for (String s : bLines) {
      paint(q, font, s, innerX, cy + fh, BODY, alpha);
      cy += fh;
    }
    for (String s : dLines) {
      // Dev lines use the dim text colour to set them apart from the body.
      paint(q, font, s, innerX, cy + fh, PopupStyle.TEXT_DIM, alpha);
      cy += fh;
    }
    if (!rows.isEmpty()) {
      if (hasText) {
        cy += SECTION_GAP;
        separator(q, x + 6, cy, w - 12, alpha);
        cy += 1 + SECTION_GAP;
      }
      for (int i = 0; i < rows.size(); i++) {
        // The row tint spans the panel minus 5 pixels on each side, while the key and text still
        // start at innerX.
        drawRow(q, rows.get(i), font, bold, x + 5, cy, w - 10, rowH, innerX, innerW, alpha);
        cy += rowH + ROW_GAP;
      }
    }
    return true;
  }

  // ------------------------------------------------------------------ rows

  /** Whether the prompt belongs to the given object — prompts without a targets array cover
   * nothing. */
  private static boolean covers(WorldOverlay.PromptCmd p, long id) {
    // A prompt without a targets array covers no object.
    if (p.targets == null) return false;
    for (long t : p.targets) if (t == id) return true;
    return false;
  }

  private static int keyWidth(WorldOverlay.PromptCmd p, TextFont bold, int rowH) {
    // The keycap is at least square (rowH - 6, the same height drawRow uses) and widens for longer
    // key labels.
    return Math.max(rowH - 6, bold.getWidth(p.key) + 2 * KEY_PAD);
  }

  private static int rowWidth(WorldOverlay.PromptCmd p, TextFont font, TextFont bold, int rowH) {
    // This has to mirror the horizontal layout in drawRow, so that the card width fits an uncut
    // row.
    int w = keyWidth(p, bold, rowH) + KEY_GAP + bold.getWidth(p.action);
    if (p.custom) w += 7 + STAR;
    if (p.tool != null) {
      w += TOOL_GAP + (p.icon != null ? ICON + 5 : 0) + font.getWidth(p.tool);
    }
    return w;
  }

  private static void drawRow(Queue q, WorldOverlay.PromptCmd p, TextFont font, TextFont bold,
    int bx, int y, int bw, int rowH, int innerX, int innerW, float cardAlpha) {
    // The card alpha times the row fade, dimmed to 78% when a required tool is missing.
    final float alpha = cardAlpha * Math.min(1f, p.alpha * ROW_FADE_SPEED)
      * (p.missing ? 0.78f : 1f);
    // Rows that are almost invisible are skipped entirely, including their tint.
    if (alpha <= 0.01f) return;
    final float mid = y + rowH / 2f;
    final float[] accent = p.missing ? PopupStyle.TEXT_DIM : PopupStyle.ACCENT;

    // Row tint: barely-there, so the row reads as a group without competing with the darkness.
    PopupStyle.roundedQuad(q, 1f, 1f, 1f, 0.035f * alpha, bx, y, bw, rowH);

    // key "keycap" — accent-tinted chip, readable in the bold font.
    final int kw = keyWidth(p, bold, rowH);
    final int kh = rowH - 6;
    final int kx = innerX - 1;
    final int ky = y + 3;
    // A faint fill inside a 1-pixel frame. The top edge is the brightest, the bottom the faintest
    // and the sides in between.
    PopupStyle.quad(q, accent[0], accent[1], accent[2], 0.13f * alpha, kx + 1, ky + 1, kw - 2, kh - 2);
    final float ea = 0.7f * alpha;
    PopupStyle.quad(q, accent[0], accent[1], accent[2], ea, kx + 1, ky, kw - 2, 1);              // top
    PopupStyle.quad(q, accent[0], accent[1], accent[2], ea * 0.55f, kx + 1, ky + kh - 1, kw - 2, 1);
    PopupStyle.quad(q, accent[0], accent[1], accent[2], ea * 0.8f, kx, ky + 1, 1, kh - 2);        // left
    PopupStyle.quad(q, accent[0], accent[1], accent[2], ea * 0.8f, kx + kw - 1, ky + 1, 1, kh - 2);

    final int bh = bold.getHeight();
    // Baseline that centres the bold line height on the row middle. The key, action and tool text
    // share this vertical alignment.
    final int kb = Math.round(mid - bh / 2f) + bh;
    // Centres the key label inside the keycap.
    bold.moveTo(kx + (kw - bold.getWidth(p.key) + 1) / 2, kb);
    bold.paint(q, p.key, accent[0], accent[1], accent[2], alpha);

    int tx = kx + kw + KEY_GAP;
    final int right = innerX + innerW;
    // The right edge holds the tool requirement; reserve its width before cutting the action.
    String tool = p.tool;
    int toolBlock = 0;
    if (tool != null) {
      // The tool requirement always stays in view: it gets at least ~42% of the row, or all the
      // room the action leaves; the action is then cut to what is left after it.
      int room = right - tx - bold.getWidth(p.action) - (p.custom ? 7 + STAR : 0) - TOOL_GAP
        - (p.icon != null ? ICON + 5 : 0);
      tool = PopupStyle.fit(font, tool, Math.max(Math.round((right - tx) * 0.42f), room));
      toolBlock = (p.icon != null ? ICON + 5 : 0) + font.getWidth(tool);
    }
    final int actionRoom = right - tx - (p.custom ? 7 + STAR : 0) - (tool != null ? TOOL_GAP + toolBlock : 0);
    // The action always keeps at least 24 pixels, even if that overlaps the tool.
    final String action = PopupStyle.fit(bold, p.action, Math.max(24, actionRoom));
    final float[] tc = p.missing ? PopupStyle.TEXT_DIM : PopupStyle.TEXT;
    paint(q, bold, action, tx, kb, tc, alpha);
    if (p.custom) {
      // Custom commands are marked with an accent-coloured star after the action.
      PopupStyle.drawStar(q, tx + bold.getWidth(action) + 7, Math.round(mid - STAR / 2f),
        PopupStyle.ACCENT[0], PopupStyle.ACCENT[1], PopupStyle.ACCENT[2], (p.missing ? 0.6f : 0.95f) * alpha);
    }

    if (tool != null) {
      // The tool block is right-aligned against the inner right edge.
      int sx = right - toolBlock;
      if (p.icon != null) {
        Renderer.texturedQuadAlphaBlend(q, p.icon, 1, 1, 1, alpha,
          sx, Math.round(mid - ICON / 2f), ICON, ICON, 0, 0, 1, 1);
        sx += ICON + 5;
      }
      final int fh = font.getHeight();
      paint(q, font, tool, sx, Math.round(mid - fh / 2f) + fh, p.missing ? TOOL_MISSING : TOOL, alpha);
    }
  }

  // ------------------------------------------------------------------ primitives

  /** Title divider: an accent line that fades out towards the right. */
  private static void rule(Queue q, int x, int y, int w, float alpha) {
    final float[] c = PopupStyle.ACCENT;
    // The rule is split into three segments at 60% and 85% of its width, each fainter than the
    // last.
    final int s1 = Math.round(w * 0.60f);
    final int s2 = Math.round(w * 0.85f);
    PopupStyle.quad(q, c[0], c[1], c[2], 0.32f * alpha, x, y, s1, 1);
    PopupStyle.quad(q, c[0], c[1], c[2], 0.18f * alpha, x + s1, y, s2 - s1, 1);
    PopupStyle.quad(q, c[0], c[1], c[2], 0.07f * alpha, x + s2, y, w - s2, 1);
  }

  /** Command separator: present but quiet — symmetric, soft at both ends. */
  private static void separator(Queue q, int x, int y, int w, float alpha) {
    // Each soft end is a quarter of the width, capped at 24 pixels.
    final int edge = Math.min(24, w / 4);
    PopupStyle.quad(q, 1f, 1f, 1f, 0.03f * alpha, x, y, edge, 1);
    PopupStyle.quad(q, 1f, 1f, 1f, 0.075f * alpha, x + edge, y, w - 2 * edge, 1);
    PopupStyle.quad(q, 1f, 1f, 1f, 0.03f * alpha, x + w - edge, y, edge, 1);
  }

  private static void paint(Queue q, TextFont font, String s, int x, int baseline, float[] c, float alpha) {
    // A dark copy offset by one pixel right and down serves as a drop shadow under the coloured
    // text.
    font.moveTo(x + 1, baseline + 1);
    font.paint(q, s, 0f, 0f, 0f, 0.55f * alpha);
    font.moveTo(x, baseline);
    font.paint(q, s, c[0], c[1], c[2], alpha);
  }

  private static boolean blank(String s) {
    return s == null || s.trim().isEmpty();
  }

  /** Word-wraps one description line to the card width (words wider than it are hard-cut). */
  private static void wrap(TextFont font, String line, int maxW, List<String> out) {
    // A null line adds nothing. A line that already fits is kept as is, including any runs of
    // spaces.
    if (line == null) return;
    if (font.getWidth(line) <= maxW) {
      out.add(line);
      return;
    }
    StringBuilder cur = new StringBuilder();
    // Splitting on single spaces leaves empty pieces for repeated spaces. These are skipped, so a
    // line that wraps has its spaces collapsed to one.
    for (String word : line.split(" ")) {
      if (word.isEmpty()) continue;
      // A word too wide for the card is cut into pieces that each fit. A single character is kept
      // even if it is wider than maxW, which also ends the loop.
      while (font.getWidth(word) > maxW && word.length() > 1) {
        if (cur.length() > 0) {
          out.add(cur.toString());
          cur.setLength(0);
        }
        int cut = 1;
        while (cut < word.length() && font.getWidth(word.substring(0, cut + 1)) <= maxW) cut++;
        out.add(word.substring(0, cut));
        word = word.substring(cut);
      }
      if (cur.length() == 0) {
        cur.append(word);
      } else if (font.getWidth(cur + " " + word) <= maxW) {
        cur.append(' ').append(word);
      } else {
        out.add(cur.toString());
        cur.setLength(0);
        cur.append(word);
      }
    }
    // Flushes the last partly filled line.
    if (cur.length() > 0) out.add(cur.toString());
  }
}
