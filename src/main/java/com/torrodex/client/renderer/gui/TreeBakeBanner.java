/*
 * Shows a centered HUD banner with a title, the current item, a progress bar and a note while the
 * distant-tree textures or another background bake are running. A static tick() creates one banner
 * per HUD and calls update() each tick. update() picks the progress source, eases the bar value,
 * and fades the banner in and out. Once the bake ends, update() holds a completion message before
 * fading out. renderComponent() draws it by interpolating the previous and current tick values.
 */
package com.torrodex.client.renderer.gui;

import com.torlenor.mod.client.graphics.terrain.BakeProgress;
import com.torlenor.mod.client.graphics.tree.DistantTreeImpostorBaker;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.gui.text.SkloTextFonts;
import com.torrodex.client.renderer.gui.text.TextFont;

import java.util.logging.Logger;

public final class TreeBakeBanner extends StaticComponent {
	private static final Logger logger = Logger.getLogger(TreeBakeBanner.class.getName());

	private static final String TITLE = "Tree baking in progress";
	private static final String DONE_TITLE = "Tree baking complete";
	private static final String NOTE = "One-time step, saved for next time - you can keep playing meanwhile.";
	private static final String ITEM_PREFIX = "SkloGraphics is baking the distant tree textures: ";

	private static final int WIDTH = SkloTextFonts.px(540);

	private static final int PAD_X = SkloTextFonts.px(22);
	private static final int PAD_Y = SkloTextFonts.px(14);
	private static final int GAP = SkloTextFonts.px(6);
	private static final int BAR_HEIGHT = SkloTextFonts.px(14);

	/**
	 * After baking ends, the completion text stays for 72 ticks. The fade moves by 1/8 per tick,
	 * so a full fade in or out takes 8 ticks.
	 */
	private static final int DONE_HOLD_TICKS = 72;
	private static final float FADE_PER_TICK = 1f / 8f;

	private static HeadsUpDisplay hud;
	private static TreeBakeBanner banner;
	private static boolean failed;

	private final TextFont titleFont;
	private final TextFont textFont;
	private final TextFont noteFont;

	private float shown;
	private float prevShown;
	private float fade;
	private float prevFade;
	private boolean active;
	private boolean done;
	private int doneTicks;

	private String item = "";
	private String title = TITLE;
	private String doneTitle = DONE_TITLE;
	private String note = NOTE;
	private String doneLine = "Distant trees now use the freshly baked textures.";
	private String prefix = ITEM_PREFIX;
	private float fraction;

	private TreeBakeBanner() {
		super("SkloGraphics tree bake banner", 0, 0, WIDTH, 100);
		titleFont = TextFont.getHugeHeaderText();
		textFont = TextFont.getText();
		noteFont = TextFont.getItalicText();

		// Height is the sum of the stacked rows: padding, title, line, bar plus its margins, note,
		// padding. These rows match the offsets used in renderComponent.
		int h = PAD_Y + titleFont.getHeight() + GAP + textFont.getHeight() + GAP + 4 + BAR_HEIGHT + GAP + 2
				+ noteFont.getHeight() + PAD_Y;
		// Width is sized from the default texts and a sample item name, and is never narrower than
		// WIDTH.
		int textW = Math.max(noteFont.getWidth(NOTE), textFont.getWidth(ITEM_PREFIX + "Chestnut - autumn"));
		textW = Math.max(textW, titleFont.getWidth(TITLE));
		setSize(Math.max(WIDTH, textW + 2 * PAD_X), h);
	}

	/**
	 * Any error disables the banner for the rest of the session instead of repeating every tick.
	 */
	public static void tick(HeadsUpDisplay headsUpDisplay) {
		if (failed || headsUpDisplay == null) {
			return;
		}
		try {
			// A new HUD gets a new banner, and the old banner is hidden from the old HUD first.
			if (banner == null || hud != headsUpDisplay) {
				if (banner != null && hud != null) {
					hud.hideComponent(banner);
				}
				hud = headsUpDisplay;
				banner = new TreeBakeBanner();
			}
			banner.update();
		} catch (Throwable t) {
			failed = true;
			logger.severe("TreeBakeBanner: disabled for this session: " + t);
		}
	}

	private void update() {
		boolean treeBaking = DistantTreeImpostorBaker.isBaking();
		// The tree baker takes precedence. The generic BakeProgress snapshot is only read when no
		// tree bake is running.
		BakeProgress.Snapshot other = treeBaking ? null : BakeProgress.current();
		boolean baking = treeBaking || other != null;
		if (baking) {
			// The start of a bake, or a new bake after a finished one, restarts the bar from 0.
			if (!active || done) {
				active = true;
				done = false;
				shown = 0f;
				prevShown = 0f;
			}
			if (treeBaking) {
				title = TITLE;
				doneTitle = DONE_TITLE;
				note = NOTE;
				prefix = ITEM_PREFIX;
				doneLine = "Distant trees now use the freshly baked textures.";
				item = DistantTreeImpostorBaker.bakeItem();
				fraction = DistantTreeImpostorBaker.bakeFraction();
			} else {
				title = other.title;
				doneTitle = other.doneTitle;
				note = other.note;
				prefix = "";
				doneLine = "";
				item = other.item;
				fraction = other.fraction;
			}
			fitWidth();
		} else if (active && !done) {
			done = true;
			doneTicks = DONE_HOLD_TICKS;
		}

		prevShown = shown;
		prevFade = fade;
		// When done, the bar target is 1, so the bar fills up to 100% at completion.
		float target = done ? 1f : Math.max(0f, Math.min(1f, fraction));
		// The bar moves 20% of the remaining gap each tick. For example, from 0 toward 1 it goes
		// 0.2, 0.36, 0.488, and it snaps to the target once within 0.001.
		shown += (target - shown) * 0.2f;
		if (Math.abs(target - shown) < 0.001f) {
			shown = target;
		}

		boolean visible = active && (!done || doneTicks > 0);
		if (done && doneTicks > 0) {
			doneTicks--;
		}
		fade = Math.max(0f, Math.min(1f, fade + (visible ? FADE_PER_TICK : -FADE_PER_TICK)));

		if (fade > 0f) {
			int x = Math.max(0, (hud.getWidth() - width) / 2);
			// Centered horizontally. The vertical center sits at 42% of HUD height, clamped so the
			// banner never goes above the top edge.
			int y = Math.max(0, (int) (hud.getHeight() * 0.42f) - height / 2);
			if (this.x != x || this.y != y) {
				setPosition(x, y);
			}
			hud.showComponent(this);
		} else {
			hud.hideComponent(this);
			// Clearing active only after the fade-out lets the next bake start the banner fresh.
			if (done) {
				active = false;
			}
		}
	}

	/**
	 * Only ever widens the banner, so it does not shrink and jump as item names change.
	 */
	private void fitWidth() {
		int textW = Math.max(noteFont.getWidth(note), textFont.getWidth(prefix + item));
		textW = Math.max(textW, titleFont.getWidth(title));
		int w = Math.max(WIDTH, textW + 2 * PAD_X);
		if (w > this.width) {
			setSize(w, this.height);
		}
	}

	@Override
	public StaticComponent getComponentAt(int xMouse, int yMouse) {
		return null;
	}

	@Override
	boolean isAvailable() {
		return false;
	}

	@Override
	protected void renderComponent(Queue queue, float tickFraction) {
		float t = Math.max(0f, Math.min(1f, tickFraction));
		// Fade and bar values are blended between the last two ticks for smooth frames.
		float f = prevFade + (fade - prevFade) * t;
		float s = prevShown + (shown - prevShown) * t;
		if (f <= 0f) {
			return;
		}
		int x = this.x;
		int y = this.y;
		int w = this.width;
		int h = this.height;

		// Drawn in layers: an offset drop shadow (4,5), a dark border, an inner panel, and a
		// 2-pixel accent strip along the top.
		fillRect(queue, 0f, 0f, 0f, 0.35f * f, x + 4, y + 5, w, h);
		fillRect(queue, 0.03f, 0.05f, 0.04f, 0.9f * f, x, y, w, h);
		fillRect(queue, 0.07f, 0.1f, 0.08f, 0.9f * f, x + 1, y + 1, w - 2, h - 2);
		fillRect(queue, 0.42f, 0.78f, 0.38f, 0.95f * f, x + 1, y + 1, w - 2, 2);

		int cy = y + PAD_Y;
		String title = done ? doneTitle : this.title;
		// The baseline sits 2 pixels above the bottom of the row. The title is drawn twice, and
		// the first copy is a 1-pixel dark shadow.
		int titleBase = cy + titleFont.getHeight() - 2;
		int titleX = x + (w - titleFont.getWidth(title)) / 2;
		titleFont.moveTo(titleX + 1, titleBase + 1);
		titleFont.paint(queue, title, 0f, 0f, 0f, 0.7f * f);
		titleFont.moveTo(titleX, titleBase);
		titleFont.paint(queue, title, 1f, 1f, 1f, f);

		cy += titleFont.getHeight() + GAP;
		String line = done ? doneLine : prefix + item;
		if (line != null && !line.isEmpty()) {
			int lineBase = cy + textFont.getHeight() - 2;
			textFont.moveTo(x + (w - textFont.getWidth(line)) / 2, lineBase);
			textFont.paint(queue, line, 0.8f, 0.9f, 0.78f, f);
		}

		cy += textFont.getHeight() + GAP + 4;
		String pct = Math.round(s * 100f) + "%";
		// Room for "100%" is always reserved and the percentage is right-aligned in it, so the bar
		// length does not change as digits change.
		int pctW = textFont.getWidth("100%");
		int barX = x + PAD_X;
		int barW = w - 2 * PAD_X - pctW - 10;
		fillRect(queue, 0f, 0f, 0f, 0.55f * f, barX - 1, cy - 1, barW + 2, BAR_HEIGHT + 2);
		fillRect(queue, 0.13f, 0.16f, 0.14f, f, barX, cy, barW, BAR_HEIGHT);
		int fillW = Math.round(barW * s);
		if (fillW > 0) {
			fillRect(queue, 0.27f, 0.62f, 0.27f, f, barX, cy, fillW, BAR_HEIGHT);
			fillRect(queue, 0.45f, 0.8f, 0.42f, 0.55f * f, barX, cy, fillW, BAR_HEIGHT / 2);
			if (!done) {
				// A highlight moves across the filled part every 1.6 s and is clipped to it. For
				// example, with barW 400 the highlight is 40 wide. With fillW 200 at the mid-point
				// it starts at 0.5*240-40 = 80 and spans barX+80 to barX+120.
				double sweep = (System.nanoTime() / 1.0e9 % 1.6) / 1.6;
				int sweepW = Math.max(6, barW / 10);
				int sx = barX + (int) (sweep * (fillW + sweepW)) - sweepW;
				int s0 = Math.max(barX, sx);
				int s1 = Math.min(barX + fillW, sx + sweepW);
				if (s1 > s0) {
					fillRect(queue, 1f, 1f, 1f, 0.18f * f, s0, cy, s1 - s0, BAR_HEIGHT);
				}
			}
		}
		int pctBase = cy + (BAR_HEIGHT + textFont.getHeight()) / 2 - 2;
		textFont.moveTo(barX + barW + 10 + (pctW - textFont.getWidth(pct)), pctBase);
		textFont.paint(queue, pct, 1f, 1f, 1f, f);

		cy += BAR_HEIGHT + GAP + 2;
		int noteBase = cy + noteFont.getHeight() - 2;
		noteFont.moveTo(x + (w - noteFont.getWidth(note)) / 2, noteBase);
		noteFont.paint(queue, note, 0.62f, 0.68f, 0.62f, f);
	}
}
