// Stand-in for the game client's ColorPicker: only what the mod uses.
package com.torrodex.client.util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import com.torrodex.client.renderer.backend.Offscreen;

// Mouse picking: each pickable is drawn in its own colour into a small target around the
// cursor; the colour read back under the cursor names what is hovered.
public class ColorPicker {
	public static final Offscreen fbo = new Offscreen();
	// Per pick pass entry: {colour index, object id high, object id low}.
	public static final List<int[]> colorPickingObjects = new ArrayList<>();
	private static final ByteBuffer pixels = BufferUtil.newByteBuffer(4 * 4 * 3);

	// Returns the names of the object under the centre pixel, or null.
	public static int[] colorAnalyze() {
		if (!fbo.readPixels(0, 0, 4, 4, pixels)) {
			return null;
		}
		int centre = (2 * 4 + 2) * 3;
		int index = (pixels.get(centre) & 0xFF) << 16 | (pixels.get(centre + 1) & 0xFF) << 8 | (pixels.get(centre + 2) & 0xFF);
		for (int i = 0; i < colorPickingObjects.size(); i++) {
			int[] names = colorPickingObjects.get(i);
			if (names.length > 0 && names[0] == index) {
				return names;
			}
		}
		return null;
	}
}
