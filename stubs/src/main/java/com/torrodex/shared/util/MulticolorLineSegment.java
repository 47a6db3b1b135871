// Stand-in for the game client's MulticolorLineSegment: only what the mod uses.
package com.torrodex.shared.util;

// One coloured run of text in a chat line.
public class MulticolorLineSegment {
	private final String text;
	private final float r;
	private final float g;
	private final float b;

	public MulticolorLineSegment(String text, float r, float g, float b) {
		this.text = text;
		this.r = r;
		this.g = g;
		this.b = b;
	}

	public String getText() {
		return text;
	}
}
