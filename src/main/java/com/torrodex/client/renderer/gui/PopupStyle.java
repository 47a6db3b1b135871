/*
 * Lays out and draws right-click action popups as flat styled panels, with custom drawing for
 * titles, action rows, separators and the loading row. layout must run first. It measures every
 * child, sizes the popup, and writes x, y, width and height into each child. render then reads
 * those fields and draws with quads queued on the backend Queue. Per-popup open-animation
 * timestamps and per-button hover levels live in static maps that last between frames, and hover
 * records which submenu each popup has open so the parent row stays highlighted.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.gui.text.SkloTextFonts;
import com.torrodex.client.renderer.gui.text.TextFont;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class PopupStyle {
   /**
    * Layout sizes are passed through SkloTextFonts.px. PAD is the panel's inner margin, and TEXT_X
    * is the left inset of row text, which buttonInner also adds on the right.
    */
   private static final int PAD = SkloTextFonts.px(5);
   private static final int TEXT_X = SkloTextFonts.px(10);
   private static final int ROW_EXTRA = SkloTextFonts.px(6);
   private static final int TITLE_EXTRA = SkloTextFonts.px(12);
   private static final int TITLE_GAP = SkloTextFonts.px(3);
   private static final int SEPARATOR_H = SkloTextFonts.px(9);
   /**
    * Height given to a separator that directly follows the title; render draws nothing for it.
    */
   private static final int COLLAPSED_SEPARATOR_H = 1;
   /**
    * MIN_INNER is the narrowest content width. A title can widen the popup only up to
    * MAX_TITLE_INNER, and fit shortens longer titles when they are drawn.
    */
   private static final int MIN_INNER = SkloTextFonts.px(150);
   private static final int MAX_TITLE_INNER = SkloTextFonts.px(340);
   private static final int KEY_GAP = SkloTextFonts.px(18);
   private static final int KEY_PAD = SkloTextFonts.px(5);
   private static final int ARROW_W = SkloTextFonts.px(14);
   private static final int SUBMENU_GAP = 2;
   private static final int STAR = SkloTextFonts.px(11);
   private static final int STAR_COL = SkloTextFonts.px(20);
   private static final int ICON = SkloTextFonts.px(16);
   private static final int ICON_COL = SkloTextFonts.px(22);
   /**
    * Eleven rows of inclusive column runs {start, end} on an 11-unit grid. drawStar scales both
    * axes by STAR / 11 and fills one quad per run.
    */
   private static final int[][][] STAR_ROWS = new int[][][]{{{5, 5}}, {{5, 5}}, {{4, 6}}, {{4, 6}}, {{0, 10}}, {{1, 9}}, {{2, 8}}, {{3, 7}}, {{2, 4}, {6, 8}}, {{2, 3}, {7, 8}}, {{1, 2}, {8, 9}}};
   /**
    * Timing in nanoseconds, also written as literals in render and drawLoading: a 110 ms open
    * animation, a 300 ms pause after which a popup restarts that animation, 5 s before forget
    * drops its state, and a 1.2 s shimmer cycle.
    */
   private static final long OPEN_NANOS = 110000000L;
   private static final long REOPEN_GRACE_NANOS = 300000000L;
   private static final long FORGET_NANOS = 5000000000L;
   private static final long SHIMMER_NANOS = 1200000000L;
   private static final String LOADING = "Loading actions...";
   /**
    * Per-slice alpha of the seven-slice band that sweeps across the loading row, peaking in the
    * middle slice.
    */
   private static final float[] SHIMMER = new float[]{0.025F, 0.06F, 0.11F, 0.15F, 0.11F, 0.06F, 0.025F};
   /**
    * Colour triples (red, green, blue in 0 to 1) passed to quad and TextFont.paint. The
    * package-private ones are visible to other classes in this package.
    */
   static final float[] PANEL = new float[]{0.055F, 0.062F, 0.078F};
   static final float[] ACCENT = new float[]{0.95F, 0.78F, 0.45F};
   static final float[] TEXT = new float[]{0.92F, 0.91F, 0.88F};
   private static final float[] TEXT_HOVER = new float[]{1.0F, 0.98F, 0.93F};
   static final float[] TEXT_DIM = new float[]{0.78F, 0.78F, 0.81F};
   private static final float[] TEXT_HELP = new float[]{0.62F, 0.76F, 0.98F};
   static final float[] TITLE = new float[]{0.97F, 0.85F, 0.62F};
   static final float[] KEY_TEXT = new float[]{0.78F, 0.78F, 0.81F};
   /**
    * One matrix reused for every quad; quad overwrites it with a translation and scale before each
    * queue call.
    */
   private static final Matrix quadMatrix = new Matrix();
   /**
    * Keyed by popup id. Element 0 is when the open animation started, and element 1 is the last
    * time the popup was drawn.
    */
   private static final Map<String, long[]> shown = new HashMap();
   /**
    * Eased highlight level in 0 to 1 per row. WeakHashMap lets an entry go once its button is no
    * longer referenced elsewhere.
    */
   private static final Map<FlexComponent, float[]> hover = new WeakHashMap();
   /**
    * Maps each popup to the submenu it currently has open; hover fills and clears it, and isOpen
    * reads it.
    */
   private static final Map<WurmPopup, WurmPopup> openSubmenus = Collections.synchronizedMap(new WeakHashMap());

   private PopupStyle() {
   }

   /**
    * A popup counts as titled only if it has a title string and its first child is a label; that
    * child then gets the title height and full-width placement.
    */
   private static boolean hasTitle(WurmPopup popup, List<FlexComponent> components) {
      return popup.title != null && !components.isEmpty() && components.get(0) instanceof WurmLabel;
   }

   // A separator directly below the title is drawn as a 1px gap only.
   private static boolean collapsedSeparator(List<FlexComponent> components, int index, boolean titled) {
      return titled && index == 1 && components.get(index) instanceof WurmPanel;
   }

   /**
    * Recognised by class-name suffix, so any class whose binary name ends in "$Timer" is treated
    * as the loading row.
    */
   private static boolean isTimer(FlexComponent component) {
      return component.getClass().getName().endsWith("$Timer");
   }

   private static boolean isHelp(FlexComponent component) {
      return component.getClass().getName().endsWith("$WPopupHelpButton");
   }

   /**
    * Only action buttons carry key hints. A temporary binding string wins over the normal one, and
    * an empty string counts as no key.
    */
   private static String keyText(WurmPopup.WPopupAbstractButton button) {
      if (!(button instanceof WurmPopup.WPopupActionButton)) {
         return null;
      } else {
         WurmPopup.WPopupActionButton actionButton = (WurmPopup.WPopupActionButton)button;
         String key = actionButton.temporaryKeybindString != null ? actionButton.temporaryKeybindString : actionButton.keybindString;
         return key != null && !key.isEmpty() ? key : null;
      }
   }

   private static String label(WButton button) {
      return button.label != null ? button.label : "";
   }

   // Buttons whose text colour is dimmed are still waiting for the server.
   private static boolean pending(WButton button) {
      return button.rText < 0.9F || button.gText < 0.9F || button.bText < 0.9F;
   }

   /**
    * A row can have a star only if it is an action button without a submenu and DefaultActions
    * accepts its action as a possible default.
    */
   private static boolean starRow(FlexComponent component) {
      return component instanceof WurmPopup.WPopupActionButton && ((WurmPopup.WPopupActionButton)component).getSubmenu() == null && DefaultActions.canBeDefault(((WurmPopup.WPopupActionButton)component).action);
   }

   /**
    * Stars are on for the whole popup when the feature is enabled and at least one row qualifies.
    * Every non-submenu row then reserves the column, keeping labels aligned.
    */
   private static boolean starsOn(List<FlexComponent> components) {
      if (!DefaultActions.starsEnabled()) {
         return false;
      } else {
         for(int i = 0; i < components.size(); ++i) {
            if (starRow(components.get(i))) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * The star column is STAR_COL wide and ends 8 px inside the row's right edge, and the star is
    * centred in it. Example: x 10, width 200, STAR_COL 20 and STAR 11 give 10 + 200 - 8 - 20 + 4 =
    * 186.
    */
   private static int starX(FlexComponent component) {
      return component.x + component.width - 8 - STAR_COL + (STAR_COL - STAR) / 2;
   }

   /**
    * The hit box is the star's width plus 4 px on either side, over the full row height, the same
    * box drawButton uses for its hover glow. Returns false for pending rows, disabled stars or
    * misses, and true only after toggling the default.
    */
   public static boolean starClick(WurmPopup.WPopupAbstractButton button, int mouseX, int mouseY) {
      if (starRow(button) && !pending(button) && DefaultActions.starsEnabled()) {
         int starLeft = starX(button);
         if (mouseX >= starLeft - 4 && mouseX <= starLeft + STAR + 4 && mouseY >= button.y && mouseY < button.y + button.height) {
            DefaultActions.toggleDefault(((WurmPopup.WPopupActionButton)button).action);
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   static int starSize() {
      return STAR;
   }

   /**
    * Each run covers columns start to end inclusive, hence run[1] + 1. Rounding both edges with
    * the same scale keeps neighbouring rows and runs touching. Example: STAR 11 gives scale 1, so
    * run {4, 6} becomes a quad 3 wide at x + 4.
    */
   static void drawStar(Queue queue, int x, int y, float r, float g, float b, float a) {
      float scale = (float)STAR / (float)STAR_ROWS.length;

      for(int row = 0; row < STAR_ROWS.length; ++row) {
         int y0 = Math.round((float)row * scale);
         int y1 = Math.round((float)(row + 1) * scale);
         int[][] runs = STAR_ROWS[row];
         int runCount = runs.length;

         for(int i = 0; i < runCount; ++i) {
            int[] run = runs[i];
            int x0 = Math.round((float)run[0] * scale);
            int x1 = Math.round((float)(run[1] + 1) * scale);
            quad(queue, r, g, b, a, x + x0, y + y0, x1 - x0, y1 - y0);
         }
      }

   }

   /**
    * Icons are on for the whole popup if any action row has one; every row then shifts by ICON_COL
    * so labels line up.
    */
   private static boolean iconsOn(List<FlexComponent> components) {
      for(int i = 0; i < components.size(); ++i) {
         FlexComponent component = components.get(i);
         if (component instanceof WurmPopup.WPopupActionButton && ToolMenu.hasIcon(((WurmPopup.WPopupActionButton)component).action)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Adds up the pieces drawButton places: the text inset on both sides, 2 px for the hover slide,
    * the label, the star column, the icon column, the key badge with its gap and padding, and the
    * submenu arrow. A spacing change in drawButton must be mirrored here, or fit cuts the labels
    * short.
    */
   private static int buttonInner(WurmPopup.WPopupAbstractButton button, TextFont font, TextFont boldFont, boolean stars, boolean icons) {
      int width = TEXT_X + 2 + font.getWidth(label(button)) + TEXT_X;
      if (stars && button.getSubmenu() == null) {
         width += STAR_COL;
      }

      if (icons) {
         width += ICON_COL;
      }

      String key = keyText(button);
      if (key != null) {
         width += KEY_GAP + boldFont.getWidth(key) + 2 * KEY_PAD;
      }

      if (button.getSubmenu() != null) {
         width += ARROW_W;
      }

      return width;
   }

   /**
    * Layout calls this in both its height pass and its placement pass, and the popup height is the
    * sum of these values, so both calls must agree. Titles get extra height, a separator just
    * after the title collapses, and the loading row is 2 px taller than a button. Other components
    * keep their own height.
    */
   private static int heightOf(FlexComponent component, List<FlexComponent> components, int index, boolean titled, int fontHeight) {
      if (index == 0 && titled) {
         return fontHeight + TITLE_EXTRA;
      } else if (component instanceof WurmPopup.WPopupAbstractButton) {
         return fontHeight + ROW_EXTRA;
      } else if (component instanceof WurmPanel) {
         return collapsedSeparator(components, index, titled) ? COLLAPSED_SEPARATOR_H : SEPARATOR_H;
      } else {
         return isTimer(component) ? fontHeight + ROW_EXTRA + 2 : component.height;
      }
   }

   /**
    * Makes three passes over the children: widest content width, total height, then placement.
    * Example: an untitled popup with three buttons, fontHeight 14, ROW_EXTRA 6 and PAD 5 gets
    * height 5 + 5 + 3 * 20 = 70.
    */
   public static void layout(WurmPopup popup) {
      List components = popup.getComponents();
      TextFont font = popup.text;
      TextFont boldFont = popup.textBold;
      int fontHeight = font.getHeight();
      boolean titled = hasTitle(popup, components);
      boolean stars = starsOn(components);
      boolean icons = iconsOn(components);
      int inner = MIN_INNER;
      int titleInner = 0;

      int width;
      int height;
      FlexComponent component;
      // width serves as the loop index here and only gets its real value after the loop.
      for(width = 0; width < components.size(); ++width) {
         component = (FlexComponent)components.get(width);
         if (width == 0 && titled) {
            // The title is measured in the bold font, minus 2 * PAD because the title spans the
            // full popup width rather than the inner width.
            titleInner = 2 * TEXT_X + boldFont.getWidth(popup.title) - 2 * PAD;
         } else if (component instanceof WurmPopup.WPopupAbstractButton) {
            inner = Math.max(inner, buttonInner((WurmPopup.WPopupAbstractButton)component, font, boldFont, stars, icons));
         } else if (isTimer(component)) {
            inner = Math.max(inner, 2 * TEXT_X + font.getWidth("Loading actions..."));
         } else if (!(component instanceof WurmPanel)) {
            inner = Math.max(inner, component.width);
         }
      }

      // A long title widens the popup at most to MAX_TITLE_INNER; drawTitle shortens the rest with
      // an ellipsis.
      inner = Math.max(inner, Math.min(titleInner, MAX_TITLE_INNER));
      width = inner + 2 * PAD;
      // Untitled popups get PAD at the top, while a title sits flush with the top edge and
      // TITLE_GAP follows it instead. Both kinds add PAD at the bottom.
      height = (titled ? TITLE_GAP : PAD) + PAD;

      int yy;
      for(yy = 0; yy < components.size(); ++yy) {
         height += heightOf((FlexComponent)components.get(yy), components, yy, titled, fontHeight);
      }

      // The size is set before placing children because placement reads popup.x and popup.width.
      popup.setLocation(popup.x, popup.y, width, height);
      yy = popup.y + (titled ? 0 : PAD);

      for(int i = 0; i < components.size(); ++i) {
         FlexComponent child = (FlexComponent)components.get(i);
         int h = heightOf(child, components, i, titled, fontHeight);
         if (i == 0 && titled) {
            // The title spans the whole popup width; all other rows are inset by PAD on each side.
            place(child, popup.x, yy, popup.width, h);
            yy += h + TITLE_GAP;
         } else {
            place(child, popup.x + PAD, yy, popup.width - 2 * PAD, h);
            yy += h;
         }
      }

   }

   private static void place(FlexComponent component, int x, int y, int w, int h) {
      component.x = x;
      component.y = y;
      component.width = w;
      component.height = h;
   }

   /**
    * Places the submenu 2 px right of its owner, with its first row level with the hovered row. It
    * flips to the left side if it would pass the screen edge, then clamps to the screen. Example:
    * owner x 100, width 200, submenu width 150, screen width 400; 302 + 150 exceeds 400, so x
    * becomes 100 - 150 - 2 = -52, then clamps to 0.
    */
   public static void hover(WurmPopup.WPopupAbstractButton button, WurmPopup owner, WurmPopup sub) {
      if (sub != null && owner != null) {
         int subX = owner.x + owner.width + 2;
         int subY = button.y - PAD;
         if (subX + sub.width > WurmComponent.SCREEN_WIDTH) {
            subX = owner.x - sub.width - 2;
         }

         if (subY + sub.height > WurmComponent.SCREEN_HEIGHT) {
            subY = WurmComponent.SCREEN_HEIGHT - sub.height;
         }

         if (subX < 0) {
            subX = 0;
         }

         if (subY < 0) {
            subY = 0;
         }

         sub.setPosition(subX, subY);
      }

      // A null sub clears the owner's entry, so isOpen stops keeping the parent row highlighted.
      if (owner != null) {
         if (sub != null) {
            openSubmenus.put(owner, sub);
         } else {
            openSubmenus.remove(owner);
         }
      }

      // The HUD is told about every change, including a null submenu, after the map is updated.
      HeadsUpDisplay hud = WurmComponent.hud;
      if (hud != null) {
         hud.showNewPopupSubmenu(owner, sub);
      }

   }

   /**
    * The whole popup is drawn each frame. The alpha argument only reaches components this class
    * does not style itself; its own parts use the open-animation alpha.
    */
   public static void render(WurmPopup popup, Queue queue, float alpha) {
      long now = System.nanoTime();
      long[] state = (long[])shown.get(popup.id);
      // Restart the open animation if the popup was not drawn recently.
      if (state == null || now - state[1] > 300000000L) {
         // The first draw, or one after a pause of more than 300 ms, starts a new 110 ms fade and
         // slide. forget runs only once the map holds more than 64 entries, so stale entries stay
         // until then.
         state = new long[]{now, now};
         shown.put(popup.id, state);
         if (shown.size() > 64) {
            forget(now);
         }
      }

      // Frame time in seconds, clamped to 0 to 0.1 so a long pause does not make hover transitions
      // jump.
      float dt = Math.max(0.0F, Math.min((float)(now - state[1]) / 1.0E9F, 0.1F));
      state[1] = now;
      // Cubic ease-out. Example: 55 ms in, t is 0.5, inv 0.5 and eased 0.875, so alpha is 0.875
      // and the panel sits round(0.5) = 1 px lower. At the start the panel is invisible and 4 px
      // lower.
      float t = clamp01((float)(now - state[0]) / 1.1E8F);
      float inv = 1.0F - t;
      float eased = 1.0F - inv * inv * inv;
      float a = eased;
      int dy = Math.round((1.0F - eased) * 4.0F);
      List components = popup.getComponents();
      TextFont font = popup.text;
      TextFont boldFont = popup.textBold;
      int fontHeight = font.getHeight();
      boolean titled = hasTitle(popup, components);
      boolean stars = starsOn(components);
      boolean icons = iconsOn(components);
      int[] mouse = mouse();
      drawPanel(queue, popup.x, popup.y + dy, popup.width, popup.height, a);

      for(int i = 0; i < components.size(); ++i) {
         FlexComponent component = (FlexComponent)components.get(i);
         if (i == 0 && titled) {
            drawTitle(queue, popup, component, boldFont, dy, a);
         } else if (component instanceof WurmPopup.WPopupAbstractButton) {
            drawButton(queue, (WurmPopup.WPopupAbstractButton)component, font, boldFont, fontHeight, dy, a, dt, stars, icons, mouse);
         } else if (component instanceof WurmPanel) {
            if (!collapsedSeparator(components, i, titled)) {
               drawSeparator(queue, component, dy, a);
            }
         } else if (isTimer(component)) {
            drawLoading(queue, component, font, fontHeight, dy, a, now);
         } else {
            component.renderComponent(queue, alpha);
         }
      }

   }

   /**
    * Drops entries whose popup has not been drawn for over 5 s, removing through the iterator so
    * the map can change while it is walked.
    */
   private static void forget(long now) {
      Iterator it = shown.values().iterator();

      while(it.hasNext()) {
         long[] state = (long[])it.next();
         if (now - state[1] > 5000000000L) {
            it.remove();
         }
      }

   }

   /**
    * Draws five shadow rings, each 1 px larger and 2 px lower, fading from 0.091 * a at i = 1 to
    * 0.015 * a at i = 5. The body is three quads that leave the corner pixels open. On top come a
    * faint sheen up to 12 px tall, thin side and bottom borders, and an accent line along the top.
    */
   static void drawPanel(Queue queue, int x, int y, int w, int h, float a) {
      for(int i = 1; i <= 5; ++i) {
         float shadowAlpha = (0.11F - (float)i * 0.019F) * a;
         quad(queue, 0.0F, 0.0F, 0.0F, shadowAlpha, x - i, y - i + 2, w + 2 * i, h + 2 * i);
      }

      int innerY = y + 1;
      float panelAlpha = 0.96F * a;
      quad(queue, PANEL[0], PANEL[1], PANEL[2], panelAlpha, x + 1, y, w - 2, h);
      quad(queue, PANEL[0], PANEL[1], PANEL[2], panelAlpha, x, innerY, 1, h - 2);
      quad(queue, PANEL[0], PANEL[1], PANEL[2], panelAlpha, x + w - 1, innerY, 1, h - 2);
      quad(queue, 1.0F, 1.0F, 1.0F, 0.025F * a, x + 1, innerY, w - 2, Math.min(12, h - 2));
      float borderAlpha = 0.085F * a;
      quad(queue, 1.0F, 1.0F, 1.0F, borderAlpha, x + 1, y + h - 1, w - 2, 1);
      quad(queue, 1.0F, 1.0F, 1.0F, borderAlpha, x, innerY, 1, h - 2);
      quad(queue, 1.0F, 1.0F, 1.0F, borderAlpha, x + w - 1, innerY, 1, h - 2);
      quad(queue, ACCENT[0], ACCENT[1], ACCENT[2], 0.6F * a, x + 1, y, w - 2, 1);
   }

   /**
    * The title is painted twice: first as a black shadow offset by 1 px, then in the title colour.
    * The underline fades in three steps; a 200 px line gives segments of 120, 50 and 30 px.
    */
   private static void drawTitle(Queue queue, WurmPopup popup, FlexComponent component, TextFont boldFont, int dy, float a) {
      int x = component.x;
      int y = component.y + dy;
      int w = component.width;
      int h = component.height;
      quad(queue, 1.0F, 1.0F, 1.0F, 0.03F * a, x + 1, y + 1, w - 2, h - 1);
      String title = fit(boldFont, popup.title, w - 2 * TEXT_X);
      int boldHeight = boldFont.getHeight();
      int baseline = y + (h - boldHeight) / 2 + boldHeight;
      boldFont.moveTo(x + TEXT_X + 1, baseline + 1);
      boldFont.paint(queue, title, 0.0F, 0.0F, 0.0F, 0.55F * a);
      boldFont.moveTo(x + TEXT_X, baseline);
      boldFont.paint(queue, title, TITLE[0], TITLE[1], TITLE[2], a);
      int lineX = x + PAD;
      int lineW = w - 2 * PAD;
      int lineY = y + h - 1;
      int split1 = Math.round((float)lineW * 0.6F);
      int split2 = Math.round((float)lineW * 0.85F);
      quad(queue, ACCENT[0], ACCENT[1], ACCENT[2], 0.32F * a, lineX, lineY, split1, 1);
      quad(queue, ACCENT[0], ACCENT[1], ACCENT[2], 0.18F * a, lineX + split1, lineY, split2 - split1, 1);
      quad(queue, ACCENT[0], ACCENT[1], ACCENT[2], 0.07F * a, lineX + split2, lineY, lineW - split2, 1);
   }

   /**
    * Draws a 1 px line through the vertical middle, inset 6 px, with dimmer ends up to 24 px long.
    * Example: width 212 gives w 200 and ends of min(24, 50) = 24.
    */
   private static void drawSeparator(Queue queue, FlexComponent component, int dy, float a) {
      int y = component.y + dy + component.height / 2;
      int x = component.x + 6;
      int w = component.width - 12;
      int edge = Math.min(24, w / 4);
      quad(queue, 1.0F, 1.0F, 1.0F, 0.03F * a, x, y, edge, 1);
      quad(queue, 1.0F, 1.0F, 1.0F, 0.075F * a, x + edge, y, w - 2 * edge, 1);
      quad(queue, 1.0F, 1.0F, 1.0F, 0.03F * a, x + w - edge, y, edge, 1);
   }

   /**
    * The seven-slice shimmer band sweeps from fully left of the row to fully right of it every 1.2
    * s, clipped to the row. Example: w 300 gives slice 20 and band 140, so bandX runs from x - 140
    * at phase 0 to x + 300 at phase 1.
    */
   private static void drawLoading(Queue queue, FlexComponent component, TextFont font, int fontHeight, int dy, float a, long now) {
      int x = component.x;
      int y = component.y + dy;
      int w = component.width;
      int h = component.height;
      float phase = (float)(now % 1200000000L) / 1.2E9F;
      int slice = Math.max(10, w / 15);
      int band = slice * SHIMMER.length;
      int bandX = x - band + Math.round((float)(w + band) * phase);
      quad(queue, 1.0F, 1.0F, 1.0F, 0.06F * a, x + 2, y + h - 2, w - 4, 1);

      for(int i = 0; i < SHIMMER.length; ++i) {
         int sliceX = bandX + i * slice;
         float fillAlpha = SHIMMER[i] * a;
         clippedQuad(queue, ACCENT, fillAlpha, sliceX, y + 1, slice, h - 3, x + 1, w - 2);
         // The bottom line uses six times the slice's fill alpha, capped at 1.
         float lineAlpha = Math.min(1.0F, SHIMMER[i] * 6.0F) * a;
         clippedQuad(queue, ACCENT, lineAlpha, sliceX, y + h - 2, slice, 1, x + 2, w - 4);
      }

      int baseline = y + (h - fontHeight) / 2 + fontHeight;
      font.moveTo(x + TEXT_X, baseline);
      font.paint(queue, "Loading actions...", TEXT_DIM[0], TEXT_DIM[1], TEXT_DIM[2], a);
   }

   /**
    * A row counts as active while the submenu it opens is recorded as the open submenu of some
    * popup.
    */
   private static boolean isOpen(WurmPopup sub) {
      return sub != null && openSubmenus.containsValue(sub);
   }

   /**
    * Returns -1, -1 when there is no HUD, world or client, or when reading them throws. The star
    * hover test then misses instead of breaking the frame.
    */
   private static int[] mouse() {
      try {
         HeadsUpDisplay hud = WurmComponent.hud;
         return hud != null && hud.getWorld() != null && hud.getWorld().getClient() != null ? new int[]{hud.getWorld().getClient().getXMouse(), hud.getWorld().getClient().getYMouse()} : new int[]{-1, -1};
      } catch (RuntimeException e) {
         return new int[]{-1, -1};
      }
   }

   /**
    * Draws the highlight, icon and label from the left, and the submenu arrow or star column and
    * then the key badge from the right. The label is fitted into the space left between them.
    */
   private static void drawButton(Queue queue, WurmPopup.WPopupAbstractButton button, TextFont font, TextFont boldFont, int fontHeight, int dy, float a, float dt, boolean stars, boolean icons, int[] mouse) {
      WurmPopup sub = button.getSubmenu();
      boolean active = button.hovered || isOpen(sub);
      float target = active ? 1.0F : 0.0F;
      float[] hoverState = (float[])hover.get(button);
      if (hoverState == null) {
         hoverState = new float[]{target};
         hover.put(button, hoverState);
      } else {
         // Eases toward the target. At 60 fps, dt is about 0.0167, so each frame covers 40 % of
         // the remaining distance, and the value snaps to the target once within 0.01. A new row
         // starts at its target, so it never fades in on its first draw.
         hoverState[0] += (target - hoverState[0]) * Math.min(1.0F, dt * 24.0F);
         if (Math.abs(target - hoverState[0]) < 0.01F) {
            hoverState[0] = target;
         }
      }

      float highlight = hoverState[0];
      boolean pending = pending(button);
      boolean help = isHelp(button);
      int x = button.x;
      int y = button.y + dy;
      int w = button.width;
      int h = button.height;
      float[] base;
      // Pending rows get only a faint white wash, with no accent bar on the left.
      if (highlight > 0.01F) {
         if (pending) {
            roundedQuad(queue, 1.0F, 1.0F, 1.0F, 0.045F * highlight * a, x, y, w, h);
         } else {
            roundedQuad(queue, ACCENT[0], ACCENT[1], ACCENT[2], 0.15F * highlight * a, x, y, w, h);
            quad(queue, ACCENT[0], ACCENT[1], ACCENT[2], 0.95F * highlight * a, x + 1, y + 2, 2, h - 4);
         }
      }

      base = pending ? TEXT_DIM : (help ? TEXT_HELP : TEXT);
      // Pending rows move only 35 % of the way toward the hover colour.
      float mix = pending ? highlight * 0.35F : highlight;
      float textR = base[0] + (TEXT_HOVER[0] - base[0]) * mix;
      float textG = base[1] + (TEXT_HOVER[1] - base[1]) * mix;
      float textB = base[2] + (TEXT_HOVER[2] - base[2]) * mix;
      int baseline = y + (h - fontHeight) / 2 + fontHeight;
      // The label slides right by up to 2 px as the highlight rises.
      int textX = x + TEXT_X + Math.round(highlight * 2.0F);
      if (icons) {
         if (button instanceof WurmPopup.WPopupActionButton) {
            ToolMenu.drawIcon(queue, ((WurmPopup.WPopupActionButton)button).action, x + TEXT_X - 2, y + (h - ICON) / 2, ICON, (pending ? 0.45F : 1.0F) * a);
         }

         // The icon column is reserved for every row, even rows without an icon, so labels stay
         // aligned.
         textX += ICON_COL;
      }

      int right = x + w - 8;
      float arrowR;
      float arrowG;
      float arrowB;
      if (sub != null) {
         arrowR = TEXT_DIM[0] + (ACCENT[0] - TEXT_DIM[0]) * highlight;
         arrowG = TEXT_DIM[1] + (ACCENT[1] - TEXT_DIM[1]) * highlight;
         arrowB = TEXT_DIM[2] + (ACCENT[2] - TEXT_DIM[2]) * highlight;
         drawArrow(queue, arrowR, arrowG, arrowB, a, right - 4, y + h / 2);
         // The arrow takes the place of the star column, matching buttonInner, which adds STAR_COL
         // only for rows without a submenu.
         right -= ARROW_W;
      } else if (stars) {
         if (starRow(button) && !pending) {
            int starLeft = starX(button);
            int starTop = y + (h - STAR) / 2;
            // State 2 draws a full accent star on a backing. A hovered star draws at 0.8 on a
            // white backing, and state 1 draws at 0.38. Otherwise a faint white star appears only
            // while the row is highlighted.
            int starState = DefaultActions.starState(((WurmPopup.WPopupActionButton)button).action);
            boolean over = mouse[0] >= starLeft - 4 && mouse[0] <= starLeft + STAR + 4 && mouse[1] >= button.y && mouse[1] < button.y + h;
            if (starState == 2) {
               roundedQuad(queue, ACCENT[0], ACCENT[1], ACCENT[2], (over ? 0.22F : 0.13F) * a, starLeft - 3, starTop - 3, STAR + 6, STAR + 6);
               drawStar(queue, starLeft, starTop, ACCENT[0], ACCENT[1], ACCENT[2], a);
            } else if (over) {
               roundedQuad(queue, 1.0F, 1.0F, 1.0F, 0.07F * a, starLeft - 3, starTop - 3, STAR + 6, STAR + 6);
               drawStar(queue, starLeft, starTop, ACCENT[0], ACCENT[1], ACCENT[2], 0.8F * a);
            } else if (starState == 1) {
               drawStar(queue, starLeft, starTop, ACCENT[0], ACCENT[1], ACCENT[2], 0.38F * a);
            } else if (highlight > 0.01F) {
               drawStar(queue, starLeft, starTop, 1.0F, 1.0F, 1.0F, 0.22F * highlight * a);
            }
         }

         // Reserved for every non-submenu row, whether or not that row shows a star.
         right -= STAR_COL;
      }

      String key = keyText(button);
      int keyLeft = right;
      if (key != null) {
         WurmPopup.WPopupActionButton actionButton = (WurmPopup.WPopupActionButton)button;
         boolean temporary = actionButton.temporaryKeybindString != null;
         int boldHeight = boldFont.getHeight();
         int keyW = boldFont.getWidth(key) + 2 * KEY_PAD;
         int keyH = Math.min(h - 2, boldHeight + 2);
         int keyX = right - keyW;
         int keyY = y + (h - keyH) / 2;
         // A temporary hint takes its opacity from temporaryKeybindOpacity and reaches full
         // strength at 0.6; for example, 0.3 gives half alpha. It also gets an accent border and
         // accent text instead of white and grey.
         float keyAlpha = temporary ? Math.min(1.0F, actionButton.temporaryKeybindOpacity / 0.6F) * a : a;
         float edgeAlpha = temporary ? 0.7F : 0.14F;
         edgeAlpha *= keyAlpha;
         float[] edge = temporary ? ACCENT : new float[]{1.0F, 1.0F, 1.0F};
         quad(queue, 1.0F, 1.0F, 1.0F, 0.055F * keyAlpha, keyX + 1, keyY + 1, keyW - 2, keyH - 2);
         quad(queue, edge[0], edge[1], edge[2], edgeAlpha, keyX + 1, keyY, keyW - 2, 1);
         quad(queue, edge[0], edge[1], edge[2], edgeAlpha, keyX + 1, keyY + keyH - 1, keyW - 2, 1);
         quad(queue, edge[0], edge[1], edge[2], edgeAlpha, keyX, keyY + 1, 1, keyH - 2);
         quad(queue, edge[0], edge[1], edge[2], edgeAlpha, keyX + keyW - 1, keyY + 1, 1, keyH - 2);
         float[] keyColor = temporary ? ACCENT : KEY_TEXT;
         boldFont.moveTo(keyX + KEY_PAD, keyY + (keyH - boldHeight) / 2 + boldHeight);
         boldFont.paint(queue, key, keyColor[0], keyColor[1], keyColor[2], 0.95F * keyAlpha);
         // The label must stop half a key gap before the badge.
         keyLeft = keyX - KEY_GAP / 2;
      }

      // fit gets the space from the label start to the badge, arrow or star column.
      String text = fit(font, label(button), keyLeft - textX);
      font.moveTo(textX + 1, baseline + 1);
      font.paint(queue, text, 0.0F, 0.0F, 0.0F, 0.5F * a);
      font.moveTo(textX, baseline);
      font.paint(queue, text, textR, textG, textB, a);
   }

   /**
    * Builds a triangle from 1 px columns, each 2 px shorter than the one before. With size 4 the
    * columns are 7, 5, 3 and 1 px tall, centred on centerY, so the point faces right.
    */
   private static void drawArrow(Queue queue, float r, float g, float b, float a, int x, int centerY) {
      int size = SkloTextFonts.px(4);
      int startX = x - (size - 4);

      for(int i = 0; i < size; ++i) {
         int len = 2 * (size - i) - 1;
         quad(queue, r, g, b, a, startX + i, centerY - len / 2, 1, len);
      }

   }

   // Shortens the text with a trailing ellipsis so that it fits into maxWidth.
   static String fit(TextFont font, String text, int maxWidth) {
      // Null becomes empty text, and a width of zero or less returns the text unchanged instead of
      // cutting it to nothing.
      if (text == null) {
         return "";
      } else if (maxWidth <= 0 || font.getWidth(text) <= maxWidth) {
         return text;
      } else {
         String dots = "...";

         int length;
         // Drops one character at a time until the text plus "..." fits. The loop stops at one
         // character, so a very narrow width still returns the first character and "...". Example:
         // if "Harvest..." is too wide but "Harv..." fits, the result is "Harv...".
         for(length = text.length(); length > 1 && font.getWidth(text.substring(0, length) + dots) > maxWidth; --length) {
         }

         // trim removes a space that would otherwise sit just before the dots.
         return text.substring(0, length).trim() + dots;
      }
   }

   /**
    * Three quads leave the four corner pixels empty, giving a one-pixel rounded look.
    */
   static void roundedQuad(Queue queue, float r, float g, float b, float a, int x, int y, int w, int h) {
      quad(queue, r, g, b, a, x + 1, y, w - 2, h);
      quad(queue, r, g, b, a, x, y + 1, 1, h - 2);
      quad(queue, r, g, b, a, x + w - 1, y + 1, 1, h - 2);
   }

   /**
    * Clips only horizontally, to clipX up to clipX + clipW, and queues nothing if no width is
    * left.
    */
   private static void clippedQuad(Queue queue, float[] color, float a, int x, int y, int w, int h, int clipX, int clipW) {
      int x0 = Math.max(x, clipX);
      int x1 = Math.min(x + w, clipX + clipW);
      if (x1 > x0) {
         quad(queue, color[0], color[1], color[2], a, x0, y, x1 - x0, h);
      }

   }

   /**
    * Skips empty sizes and alpha at or below 0.002, so fully faded parts use no primitive.
    * Otherwise it queues an untextured, alpha-blended unit square scaled to w by h at x, y,
    * clipped by the HUD's current scissor rectangle.
    */
   static void quad(Queue queue, float r, float g, float b, float a, int x, int y, int w, int h) {
      if (w > 0 && h > 0 && !(a <= 0.002F)) {
         Primitive primitive = queue.reservePrimitive();
         primitive.copyStateFrom(Renderer.stateAlphaBlend);
         primitive.setColor(r, g, b, a);
         primitive.program = null;
         primitive.vertex = Primitive.staticVertexSquare2D;
         primitive.index = null;
         primitive.type = Primitive.Type.TRIANGLESTRIP;
         primitive.num = 2;
         primitive.lightManager = null;
         primitive.texture[0] = null;
         primitive.texture[1] = null;
         primitive.texenv[0] = Primitive.TexEnv.MODULATE;
         primitive.texturematrix = null;
         primitive.offset = 0;
         primitive.clipRect = HeadsUpDisplay.scissor.getCurrent();
         quadMatrix.fromTranslationAndNonUniformScale((float)x, (float)y, 0.0F, (float)w, (float)h, 0.0F);
         queue.queue(primitive, quadMatrix);
      }
   }

   /**
    * Limits the open-animation progress to 0 to 1.
    */
   private static float clamp01(float value) {
      return value < 0.0F ? 0.0F : (value > 1.0F ? 1.0F : value);
   }
}
