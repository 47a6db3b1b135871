// Stand-in for the game client's TextFont: only what the mod uses.
package com.torrodex.client.renderer.gui.text;

import com.torrodex.client.renderer.backend.Queue;

import java.awt.Font;

public abstract class TextFont {
	private static TextFont text;
	private static TextFont boldText;
	private static TextFont italicText;
	private static TextFont headerText;
	private static TextFont hugeHeaderText;

	protected int xPos;
	protected int yPos;

	public static synchronized TextFont getText() {
		if (text == null) {
			text = new SimpleTextFont(new Font("SansSerif", Font.PLAIN, 11), false);
		}
		return text;
	}

	public static synchronized TextFont getBoldText() {
		if (boldText == null) {
			boldText = new SimpleTextFont(new Font("SansSerif", Font.BOLD, 11), false);
		}
		return boldText;
	}

	public static synchronized TextFont getItalicText() {
		if (italicText == null) {
			italicText = new SimpleTextFont(new Font("SansSerif", Font.ITALIC, 11), false);
		}
		return italicText;
	}

	public static synchronized TextFont getHeaderText() {
		if (headerText == null) {
			headerText = new SimpleTextFont(new Font("SansSerif", Font.BOLD, 14), false);
		}
		return headerText;
	}

	public static synchronized TextFont getHugeHeaderText() {
		if (hugeHeaderText == null) {
			hugeHeaderText = new SimpleTextFont(new Font("SansSerif", Font.BOLD, 20), false);
		}
		return hugeHeaderText;
	}

	public abstract int getWidth(String s);

	public abstract int getHeight();

	public abstract int getAscent();

	public abstract int getDescent();

	public void moveTo(int x, int y) {
		this.xPos = x;
		this.yPos = y;
	}

	// Draws nothing (no renderer): queues the text at the pen, advances the pen and returns the
	// width painted.
	public int paint(Queue queue, String s, float r, float g, float b, float a) {
		int w = getWidth(s);
		if (queue != null && s != null && !s.isEmpty() && a > 0f) {
			queue.queueText(xPos, yPos, s);
		}
		xPos += w;
		return w;
	}
}
