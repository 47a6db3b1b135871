/*
 * Renders a small green card with a dotted check-mark badge and two fixed text lines, sized once
 * in the constructor from its fonts and padding. The owner calls anchor() to keep it in the
 * window's top-right corner and setOpacity() to fade it. renderComponent() draws nothing at zero
 * opacity.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.gui.text.SkloTextFonts;
import com.torrodex.client.renderer.gui.text.TextFont;

final class PatreonThanksBanner extends StaticComponent {

    private static final String TITLE = "Verified";
    private static final String SUBTITLE = "Thanks for your support!";
    /**
     * All spacings are converted with SkloTextFonts.px, like the layout sizes elsewhere in the UI.
     */
    private static final int PAD_X = SkloTextFonts.px(14);
    private static final int PAD_Y = SkloTextFonts.px(6);
    private static final int GAP = SkloTextFonts.px(3);
    private static final int MARGIN = SkloTextFonts.px(6);
    private static final int BADGE = SkloTextFonts.px(26);
    private static final int BADGE_GAP = SkloTextFonts.px(12);
    /* A checkmark in 26px badge units, drawn as a trail of dots. */
    private static final int[][] CHECK = {{5, 13, 10, 18}, {10, 18, 20, 7}};

    private final TextFont titleFont;
    private final TextFont subtitleFont;
    private float opacity = 1.0F;

    PatreonThanksBanner() {
        // The 300 by 50 size is replaced at once by setSize from the measured text.
        super("SkloGraphics supporter thanks", 0, 0, 300, 50);
        titleFont = TextFont.getHeaderText();
        subtitleFont = TextFont.getItalicText();

        int textWidth = Math.max(titleFont.getWidth(TITLE), subtitleFont.getWidth(SUBTITLE));
        int textHeight = titleFont.getHeight() + GAP + subtitleFont.getHeight();
        // Width is padding, badge, badge gap, the wider text line and padding again. Height is the
        // taller of the text block and the badge, plus vertical padding.
        setSize(PAD_X + BADGE + BADGE_GAP + textWidth + PAD_X, Math.max(textHeight, BADGE) + 2 * PAD_Y);
    }

    /** Pins the banner to the top-right corner of the window. */
    void anchor(int screenWidth) {
        // Never goes left of 0 on narrow screens, and setPosition runs only when the spot changes.
        int targetX = Math.max(0, screenWidth - width - MARGIN);
        if (x != targetX || y != MARGIN)
            setPosition(targetX, MARGIN);
    }

    void setOpacity(float opacity) {
        // Clamped to 0..1 because it multiplies every alpha below.
        this.opacity = Math.max(0f, Math.min(1f, opacity));
    }

    @Override
    protected void renderComponent(Queue queue, float interpolation) {
        float o = opacity;
        if (o <= 0f)
            return;

        // Panel: dark green body, brighter green inset, soft top sheen.
        fillRect(queue, 0.05f, 0.24f, 0.11f, 0.95f * o, x, y, width, height);
        fillRect(queue, 0.16f, 0.62f, 0.30f, 0.96f * o, x + 2, y + 2, width - 4, height - 4);
        fillRect(queue, 0.55f, 0.88f, 0.62f, 0.35f * o, x + 2, y + 2, width - 4, 2);

        // Badge: a white square with a drawn green checkmark.
        int badgeX = x + PAD_X;
        int badgeY = y + (height - BADGE) / 2;
        // A 1-pixel dark border is drawn first, then the white square inside it.
        fillRect(queue, 0.08f, 0.38f, 0.17f, 0.9f * o, badgeX - 1, badgeY - 1, BADGE + 2, BADGE + 2);
        fillRect(queue, 1f, 1f, 1f, o, badgeX, badgeY, BADGE, BADGE);

        for (int[] seg : CHECK) {
            // Each segment is drawn as overlapping dots, two steps per 26-grid unit along its
            // longer axis. The second segment spans 11 units, so at scale 1 it takes 22 steps and
            // 23 dots of 4 pixels, each offset by a quarter of its size.
            float scale = BADGE / 26f;
            int dot = Math.max(4, Math.round(4f * scale));
            int steps = Math.round(Math.max(Math.abs(seg[2] - seg[0]), Math.abs(seg[3] - seg[1])) * 2 * scale);
            for (int i = 0; i <= steps; i++) {
                float t = (float) i / steps;
                int px = Math.round((seg[0] + (seg[2] - seg[0]) * t) * scale);
                int py = Math.round((seg[1] + (seg[3] - seg[1]) * t) * scale);
                fillRect(queue, 0.13f, 0.55f, 0.25f, o, badgeX + px - dot / 4, badgeY + py - dot / 4, dot, dot);
            }
        }

        // Text.
        int textX = badgeX + BADGE + BADGE_GAP;
        int textHeight = titleFont.getHeight() + GAP + subtitleFont.getHeight();
        // The title baseline sits inside the vertically centred text block, two pixels above the
        // title font height. The subtitle baseline then follows GAP plus its own font height.
        int titleBaseline = y + (height - textHeight) / 2 + titleFont.getHeight() - 2;

        titleFont.moveTo(textX + 1, titleBaseline + 1);
        titleFont.paint(queue, TITLE, 0.02f, 0.18f, 0.07f, 0.8f * o);
        titleFont.moveTo(textX, titleBaseline);
        titleFont.paint(queue, TITLE, 1f, 1f, 1f, o);

        int subtitleBaseline = titleBaseline + GAP + subtitleFont.getHeight();
        subtitleFont.moveTo(textX, subtitleBaseline);
        subtitleFont.paint(queue, SUBTITLE, 0.9f, 1f, 0.92f, o);
    }
}
