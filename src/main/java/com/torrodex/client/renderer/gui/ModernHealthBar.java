/*
 * Draws a player status card: an optional name line with a bracketed title, a translucent panel
 * with a combined health and stamina bar, half-width water and food bars, optional thin rows for
 * four nutrient values, sleep bonus and favor, and an FPS and speed footer below the panel. Each
 * call, values() copies the HealthBar's state into a new Values object, and paint() both lays out
 * and draws the card from it. Passing a null queue runs only the layout, so tick() and
 * updatePosition() can size the HealthBar to the returned height. The trail fields carry the
 * lost-health ghost between frames and advance only on real draws.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.gui.text.SkloTextFonts;
import com.torrodex.client.renderer.gui.text.TextFont;
import com.torrodex.client.stats.Stats;

/**
 * The "Modern" style for {@link HealthBar}: a translucent card with the name
 * followed by the title in brackets, a vitals bar that leaves a trailing ghost
 * of lost health, and thin bars for needs, nutrition, sleep bonus and favor.
 */
public final class ModernHealthBar extends HealthBarRenderer {

    /**
     * Layout in pixels: card width, panel padding, gap between bar rows, and the heights of the
     * vitals bar, the need bars and the thin rows.
     */
    static final int WIDTH = 172;
    static final int PAD = 4;
    static final int GAP = 3;
    static final int VITAL = 11;
    static final int NEED = 5;
    static final int THIN = 3;

    /**
     * RGB triples in 0..1. HEALTH_LOW is blended in while health pulses, FOOD_NOURISHED is blended
     * in by nutrition, and SLEEP_FROZEN replaces SLEEP when the bonus is not active.
     */
    static final float[] HEALTH = {0.84f, 0.17f, 0.15f};
    static final float[] HEALTH_LOW = {1.00f, 0.36f, 0.26f};
    static final float[] STAMINA = {0.30f, 0.78f, 0.27f};
    static final float[] WATER = {0.27f, 0.60f, 0.95f};
    static final float[] FOOD = {0.92f, 0.56f, 0.20f};
    static final float[] FOOD_NOURISHED = {0.13f, 0.50f, 0.18f};
    static final float[] SLEEP = {0.62f, 0.48f, 0.95f};
    static final float[] SLEEP_FROZEN = {0.42f, 0.42f, 0.46f};
    static final float[] FAVOR = {0.42f, 0.86f, 0.92f};
    /**
     * One colour per nutrient cell, indexed in the order values() fills ccfp: calories, carbs,
     * fats, proteins.
     */
    static final float[][] CCFP = {
            {0.94f, 0.42f, 0.30f}, {0.95f, 0.82f, 0.32f},
            {0.96f, 0.68f, 0.78f}, {0.72f, 0.40f, 0.30f},
    };

    /** Ghost of where our health was - chases the real value once the hit lands. */
    private float trail = -1f;
    /**
     * Nanosecond time before which the ghost holds still.
     */
    private long trailHold;
    /**
     * Time of the previous drawn frame, used to compute dt. It stays 0 until the first draw.
     */
    private long lastNanos;

    public ModernHealthBar(HealthBar healthBar) {
        super(healthBar);
    }

    @Override
    protected void init() {
    }

    @Override
    protected void updatePosition() {
        // Measures with interpolation 0 and keeps the fixed width, so the height follows which
        // optional rows are enabled.
        healthBar.setSize(WIDTH, paint(null, values(0f), healthBar.x, healthBar.y, 1f));
    }

    @Override
    public void tick() {
        // Re-measures every tick and resizes only on a change; for example, a sleep or favor row
        // appearing adds GAP + THIN = 6 pixels.
        int h = paint(null, values(0f), healthBar.x, healthBar.y, 1f);
        if (h != healthBar.height || healthBar.width != WIDTH)
            healthBar.setSize(WIDTH, h);
    }

    @Override
    protected void renderComponent(Queue queue, float interpolation) {
        paint(queue, values(interpolation), healthBar.x, healthBar.y, 1f);
    }

    /**
     * Builds a fresh snapshot on each call. Optional fields stay null so that paint() skips their
     * rows, and every fraction is clamped to 0..1.
     */
    private Values values(float interp) {
        HealthBar bar = healthBar;
        Values v = new Values();
        if (bar.showName) {
            v.name = bar.player.getPlayerName();
            v.title = bar.normalTitle == null || bar.normalTitle.isEmpty() ? null : bar.normalTitle;
        }
        // Damage and nutrition are flipped, so damage 0.3 gives a health of 0.7.
        v.health = clamp(1f - bar.damage.getValue(interp));
        v.stamina = clamp(bar.stamina.getValue(interp));
        v.water = clamp(bar.water.getValue(interp));
        v.food = clamp(bar.food.getValue(interp));
        v.nutrition = clamp(1f - bar.nutrition.getValue(interp));
        if (bar.showCCFP())
            v.ccfp = new float[]{
                    clamp(bar.calories.getValue(interp)),
                    clamp(bar.carbs.getValue(interp)),
                    clamp(bar.fats.getValue(interp)),
                    clamp(bar.proteins.getValue(interp))};
        if (bar.showSB) {
            int seconds = bar.player.getSleepBonusSecondsLeft();
            // The bar is full at 18000 seconds or more, so 9000 fills half. The text switches to
            // hours at 3600 seconds: 3725 gives "1h 2m" and 125 gives "2m 5s".
            v.sleep = clamp(seconds / 18000f);
            v.sleepActive = bar.player.isSleepBonusActive();
            v.sleepText = seconds <= 0 ? "none"
                    : seconds >= 3600 ? seconds / 3600 + "h " + seconds % 3600 / 60 + "m"
                    : seconds / 60 + "m " + seconds % 60 + "s";
        }
        if (bar.isPriest) {
            // Guards the division when faith is not positive. Favor 30 over faith 60 fills half
            // and reads "30 / 60".
            v.favor = bar.faithValue > 0f ? clamp(bar.favorValue / bar.faithValue) : 0f;
            v.favorText = Math.round(bar.favorValue) + " / " + Math.round(bar.faithValue);
        }
        if (bar.showFps)
            v.fps = "FPS: " + Stats.fps.getCurrent();
        if (bar.showSpeed)
            v.speed = Stats.speed.getCurrent();
        return v;
    }

    /**
     * Paints the whole card and returns its height. With a null queue it only
     * measures the card.
     */
    int paint(Queue queue, Values v, int x, int y, float o) {
        TextFont font = TextFont.getText();
        int lineH = font.getHeight();
        // dt is the frame time in seconds and advances only on real draws, so measuring calls
        // don't consume it. The first frame gets 0, and stalls are capped at 0.25 s so the ghost
        // cannot jump.
        long now = System.nanoTime();
        float dt = 0f;
        if (queue != null) {
            dt = lastNanos == 0L ? 0f : Math.min(0.25f, (now - lastNanos) / 1_000_000_000f);
            lastNanos = now;
        }

        int cy = y;
        if (v.name != null) {
            if (queue != null) {
                // The name is fitted to nearly the full width. The title follows it only when more
                // room remains than "[...]" needs; otherwise it is dropped.
                String name = PopupStyle.fit(font, v.name, WIDTH - 2);
                text(queue, font, name, x + 1, cy + lineH, PopupStyle.TITLE, o);
                if (v.title != null) {
                    int tx = x + 1 + font.getWidth(name) + SkloTextFonts.px(4);
                    int room = WIDTH - (tx - x) - 1;
                    if (room > font.getWidth("[...]"))
                        text(queue, font, PopupStyle.fit(font, "[" + v.title + "]", room),
                                tx, cy + lineH, PopupStyle.TEXT_DIM, o);
                }
            }
            // The name line takes lineH + 1 even when measuring, so measured and drawn heights
            // agree.
            cy += lineH + 1;
        }

        // Each optional row adds GAP before its THIN height, and unused rows keep -1 as their Y,
        // which the drawing steps test. With no optional rows the panel is 4 + 11 + 3 + 5 + 4 = 27
        // pixels tall.
        int boxY = cy;
        int inner = WIDTH - 2 * PAD;
        cy += PAD;
        int vitalY = cy;
        cy += VITAL + GAP;
        int needY = cy;
        cy += NEED;
        int ccfpY = -1;
        if (v.ccfp != null) {
            cy += GAP;
            ccfpY = cy;
            cy += THIN;
        }
        int sleepY = -1;
        if (v.sleepText != null) {
            cy += GAP;
            sleepY = cy;
            cy += THIN;
        }
        int favorY = -1;
        if (v.favorText != null) {
            cy += GAP;
            favorY = cy;
            cy += THIN;
        }
        cy += PAD;
        int boxH = cy - boxY;

        int footerY = -1;
        // FPS sits at the left and speed is right-aligned on one line. If both widths plus an
        // 8-pixel gap would overflow, speed drops to a second line.
        boolean stackFooter = v.fps != null && v.speed != null
                && font.getWidth(v.fps) + font.getWidth(v.speed) + SkloTextFonts.px(8) > WIDTH - 2;
        if (v.fps != null || v.speed != null) {
            footerY = cy;
            cy += stackFooter ? 2 * lineH : lineH;
        }
        int totalH = cy - y;
        // Measurement returns here, before the queue is touched.
        if (queue == null)
            return totalH;

        PopupStyle.drawPanel(queue, x, boxY, WIDTH, boxH, 0.82f * o);

        vital(queue, x + PAD, vitalY, inner, VITAL, v.health, v.stamina, dt, now, o);

        int gap = GAP;
        // Water and food split the inner width, and the odd pixel goes to food. Inner is 172 - 8 =
        // 164, so water gets (164 - 3) / 2 = 80 and food gets 81.
        int half = (inner - gap) / 2;
        thin(queue, x + PAD, needY, half, NEED, v.water, WATER, o);
        thin(queue, x + PAD + half + gap, needY, inner - half - gap, NEED,
                v.food, mix(FOOD, FOOD_NOURISHED, v.nutrition), o);

        if (ccfpY >= 0) {
            // Four cells with three gaps: (164 - 9) / 4 = 38 each, while the last cell takes the
            // remainder, 164 - 3 * 41 = 41.
            int cw = (inner - 3 * gap) / 4;
            for (int i = 0; i < 4; i++)
                thin(queue, x + PAD + i * (cw + gap), ccfpY, i == 3 ? inner - 3 * (cw + gap) : cw, THIN,
                        v.ccfp[i], CCFP[i], o);
        }
        if (sleepY >= 0)
            thin(queue, x + PAD, sleepY, inner, THIN,
                    v.sleep, v.sleepActive ? SLEEP : SLEEP_FROZEN, o);
        if (favorY >= 0)
            thin(queue, x + PAD, favorY, inner, THIN, v.favor, FAVOR, o);

        if (footerY >= 0) {
            if (v.fps != null)
                text(queue, font, v.fps, x + 1, footerY + lineH, PopupStyle.TEXT_DIM, o);
            if (stackFooter)
                text(queue, font, v.speed, x + 1, footerY + 2 * lineH, PopupStyle.TEXT_DIM, o);
            else if (v.speed != null) {
                int sw = font.getWidth(v.speed);
                text(queue, font, v.speed, x + WIDTH - 1 - sw, footerY + lineH, PopupStyle.TEXT_DIM, o);
            }
        }
        return totalH;
    }

    private void vital(Queue queue, int x, int y, int w, int h, float health, float stamina, float dt, long now, float o) {
        // the ghost lingers, then slides down to the real value
        if (trail < 0f || health >= trail || dt == 0f) {
            trail = health;
            trailHold = now + 450_000_000L;
        } else if (now > trailHold)
            trail = Math.max(health, trail - dt * 0.6f);

        // Below a quarter health, pulse cycles 0..1 once per second from a sine of the clock. It
        // drives both the two halo rings and the blend toward HEALTH_LOW.
        boolean danger = health < 0.25f;
        float pulse = danger ? 0.5f + 0.5f * (float) Math.sin(now % 1_000_000_000L / 1_000_000_000.0 * Math.PI * 2) : 0f;
        if (danger)
            for (int i = 1; i <= 2; i++)
                PopupStyle.quad(queue, HEALTH_LOW[0], HEALTH_LOW[1], HEALTH_LOW[2], (0.18f - i * 0.06f) * pulse * o,
                        x - i, y - i, w + 2 * i, h + 2 * i);

        PopupStyle.roundedQuad(queue, 0f, 0f, 0f, 0.55f * o, x, y, w, h);

        int ix = x + 1, iy = y + 1, iw = w - 2, ih = h - 2;
        // Edges are pixel widths inside the 1-pixel inset. With w 164 the inner width is 162, so
        // health 0.5 puts the edge at 81. Stamina is capped at that edge, red fills the rest, and
        // the ghost shows only while trailEdge is past it.
        int healthEdge = Math.round(iw * health);
        int trailEdge = Math.round(iw * trail);
        int staminaEdge = Math.min(healthEdge, Math.round(iw * stamina));

        // stamina occupies only the health it owns
        fill(queue, ix, iy, staminaEdge, ih, STAMINA, o);
        float[] hc = danger ? mix(HEALTH, HEALTH_LOW, pulse) : HEALTH;
        fill(queue, ix + healthEdge, iy, iw - healthEdge, ih, hc, o);
        if (trailEdge > healthEdge)
            PopupStyle.quad(queue, 1f, 0.9f, 0.8f, 0.5f * o, ix + healthEdge, iy, trailEdge - healthEdge, ih);
        // dark divider at the health edge
        if (healthEdge > 0 && healthEdge < iw)
            PopupStyle.quad(queue, 0f, 0f, 0f, 0.55f * o, ix + healthEdge, iy, 1, ih);
    }

    /** Vertical gradient - brighter on top. */
    private static void fill(Queue queue, int x, int y, int w, int h, float[] c, float o) {
        if (w <= 0 || h <= 0)
            return;
        // The top half gets the lightened colour, with at least one row so that a fill of height 1
        // still shows it.
        int top = Math.max(1, h / 2);
        PopupStyle.quad(queue, lighten(c[0]), lighten(c[1]), lighten(c[2]), 0.96f * o, x, y, w, top);
        PopupStyle.quad(queue, c[0], c[1], c[2], 0.96f * o, x, y + top, w, h - top);
        PopupStyle.quad(queue, 1f, 1f, 1f, 0.25f * o, x, y, w, 1);
    }

    private static void thin(Queue queue, int x, int y, int w, int h, float value, float[] c, float o) {
        if (h <= 0 || w <= 0)
            return;
        PopupStyle.quad(queue, 0f, 0f, 0f, 0.55f * o, x, y, w, h);
        // The value rounds to filled pixels, so 0.5 over 80 gives 40. A value that rounds to 0
        // leaves only the dark track.
        int fill = Math.round(w * value);
        if (fill > 0) {
            PopupStyle.quad(queue, c[0], c[1], c[2], 0.95f * o, x, y, fill, h);
            PopupStyle.quad(queue, 1f, 1f, 1f, 0.22f * o, x, y, fill, 1);
        }
    }

    private static void text(Queue queue, TextFont font, String s, int x, int baseline, float[] c, float o) {
        if (s == null || s.isEmpty())
            return;
        // Draws a dark shadow one pixel down and right first, then the coloured text over it.
        font.moveTo(x + 1, baseline + 1);
        font.paint(queue, s, 0f, 0f, 0f, 0.75f * o);
        font.moveTo(x, baseline);
        font.paint(queue, s, c[0], c[1], c[2], o);
    }

    private static float lighten(float c) {
        // Moves a channel 22% toward white, so 0.5 becomes 0.61.
        return c + (1f - c) * 0.22f;
    }

    private static float[] mix(float[] a, float[] b, float t) {
        // Linear blend from a at t = 0 to b at t = 1, with t clamped, into a new array on each
        // call.
        t = clamp(t);
        return new float[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
    }

    private static float clamp(float v) {
        return v < 0f ? 0f : v > 1f ? 1f : v;
    }

    /** Everything the card renders. */
    static final class Values {
        String name, title;
        float health, stamina, water, food, nutrition;
        /**
         * Null unless the nutrient row is shown; otherwise it holds four values in CCFP order.
         */
        float[] ccfp;
        float sleep;
        boolean sleepActive;
        /**
         * A non-null sleepText or favorText is what enables that row in paint().
         */
        String sleepText;
        float favor;
        String favorText;
        String fps, speed;
    }
}
