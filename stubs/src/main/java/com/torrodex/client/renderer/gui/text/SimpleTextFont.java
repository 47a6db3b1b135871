// Stand-in for the game client's SimpleTextFont: only what the mod uses.
package com.torrodex.client.renderer.gui.text;

import java.awt.Canvas;
import java.awt.Font;
import java.awt.FontMetrics;

// Measures with AWT font metrics; no glyph textures are made.
public class SimpleTextFont extends TextFont {
	private final Font font;
	private final boolean antialiased;
	private final FontMetrics metrics;

	public SimpleTextFont(Font font, boolean antialiased) {
		this.font = font;
		this.antialiased = antialiased;
		this.metrics = new Canvas().getFontMetrics(font);
	}

	@Override
	public int getWidth(String s) {
		return s == null ? 0 : metrics.stringWidth(s);
	}

	@Override
	public int getHeight() {
		return metrics.getHeight();
	}

	@Override
	public int getAscent() {
		return metrics.getAscent();
	}

	@Override
	public int getDescent() {
		return metrics.getDescent();
	}
}
