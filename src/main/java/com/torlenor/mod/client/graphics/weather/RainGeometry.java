/*
 * Precomputes static rain meshes. buildRainLists fills each VertexBuffer with seeded random drop
 * positions and sizes. putDrop emits two crossed teardrops per drop, putTeardrop fans each outline
 * edge into one triangle around the center, and putVertex writes seven floats per vertex. Colours
 * are baked at build time by shade, from the given rain colour, SkloGraphics.rainBrightness and
 * each vertex's height on the outline. Drop counts depend on SkloGraphics.rainDensity, so changes
 * to density or brightness only show once the buffers are rebuilt.
 */
package com.torlenor.mod.client.graphics.weather;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.renderer.backend.VertexBuffer;

import java.nio.FloatBuffer;
import java.util.Random;
import java.util.logging.Logger;

/**
 * Builds the raindrop meshes.
 * <p>
 * Each drop is a teardrop (a rounded bottom tapering to an up-pointed tip), emitted twice in two
 * crossed vertical planes through its center, as a fan of triangles. Positions are fixed per
 * buffer (seeded random), so no buffer is rebuilt per camera or per frame.
 * <p>
 * The vertex format is position(3) + color(4), no texture or normal.
 */
public class RainGeometry {
	static Logger logger = Logger.getLogger(RainGeometry.class.getName());
	/** Outline (u, v) of one teardrop. Closed fan shape: a rounded bottom tapering to an up-pointed tip. */
	private static final float[] DROP_OUTLINE = {
		 0.000f,  1.000f,   // tip (points up)
		 0.420f,  0.420f,
		 0.600f, -0.050f,   // wide shoulder
		 0.420f, -0.550f,
		 0.000f, -0.750f,   // rounded bottom
		-0.420f, -0.550f,
		-0.600f, -0.050f,
		-0.420f,  0.420f,
	};
	/**
	 * 16 floats hold 8 (u, v) points, so each teardrop is 8 triangles and VERTS_PER_DROP is 2 * 8
	 * * 3 = 48.
	 */
	private static final int OUTLINE_POINTS = DROP_OUTLINE.length / 2;
	/** Height-to-width ratio of a drop. */
	private static final float HEIGHT_ASPECT = 1.3f;
	/** Vertices per drop - two crossed teardrops, one triangle per outline edge each. */
	public static final int VERTS_PER_DROP = 2 * OUTLINE_POINTS * 3;
	/** Drops in the largest buffer at a rain density of 1. */
	private static final float BASE_DROPS = 1000f;
	/**
	 * Builds one static vertex buffer per entry of {@code rainLists}, with a drop count growing
	 * linearly with the index (see {@link #dropCountFor}). Drops are scattered over an 80x80 area
	 * and a height range of -128 to 272.
	 */
	public static void buildRainLists(VertexBuffer[] rainLists, float red, float green, float blue) {
		for (int i = 0; i < rainLists.length; i++) {
			// Fixed seed per buffer so the layout is the same on every build.
			Random random = new Random(800L + i);
			// With 5 buffers and density 1, the counts are 0, 250, 500, 750 and 1000.
			int numDrops = dropCountFor(i, rainLists.length);
			// The buffer is sized for exactly numDrops * 48 vertices of 7 floats each, so putDrop
			// must write exactly 48 vertices per drop.
			VertexBuffer buffer = VertexBuffer.create(VertexBuffer.Usage.EFFECT, numDrops * VERTS_PER_DROP, true, false, false, true, false, 0, 0, false, true);
			rainLists[i] = buffer;
			// Relative puts advance the locked view's position; unlock follows only after every
			// drop is written.
			FloatBuffer vertex = buffer.lock();
			for (int j = 0; j < numDrops; j++) {
				// Drop position
				float x = (random.nextFloat() - 0.5f) * 80f;
				// Vertical coordinate in [-128, 272). It is passed to putDrop as the middle (y)
				// argument, while the random y below becomes putDrop's z.
				float h = random.nextFloat() * 400.0f - 128;
				float y = (random.nextFloat() - 0.5f) * 80f;
				// Per-drop random size
				float scale = 0.03f + random.nextFloat() * 0.035f;
				putDrop(vertex, x, h, y, scale, red, green, blue);
			}
			buffer.unlock();
		}
		// Logs the last buffer's count, which is the largest.
		logger.info("RainGeometry: built " + rainLists.length + " rain buffers, largest=" + dropCountFor(rainLists.length - 1, rainLists.length) + " drops");
	}

	/** Number of drops in buffer i: linear from 0 to BASE_DROPS times the rain density. */
	public static int dropCountFor(int index, int listCount) {
		// d runs 0..1 across the buffers; index 2 of 5 gives 0.5, so 500 * rainDensity drops.
		float d = (float) index / (listCount - 1);
		int count = (int) (d * BASE_DROPS * SkloGraphics.rainDensity);
		// Negative densities give negative counts, which are clamped to an empty buffer.
		return Math.max(count, 0);
	}

	/**
	 * Tip (t = 1) gets only AMBIENT, 0.25; the bottom (t = 0) gets 0.25 + 0.95 = 1.2 before
	 * capping.
	 */
	private static final float AMBIENT = 0.25f;       // luminance floor so the tip is never black
	private static final float DIRECTIONAL = 0.95f;   // luminance added toward the rounded bottom
	/**
	 * Per-channel colour factors: blue is lifted for a blue-grey tint, red and green stay as given.
	 */
	private static final float SHADE_BOOST_B = 1.1f;
	/**
	 * A factor of 1.0 leaves red and green unscaled.
	 */
	private static final float SHADE_BOOST_RG = 1.0f;

	/**
	 * Builds one drop as two crossed teardrops at world position (cx, cy, cz), both through the
	 * center. Vertex colours follow the height on the droplet (see {@link #shade}).
	 */
	private static void putDrop(FloatBuffer vertex, float cx, float cy, float cz, float scale,
			float red, float green, float blue) {
		// Brightness is read once per drop and shared by both crossed teardrops.
		final float bright = SkloGraphics.rainBrightness;
		float widthScale = scale;
		float heightScale = scale * HEIGHT_ASPECT;
		// true places the outline in the X/Y plane and false in the Z/Y plane; together they look
		// the same from any horizontal direction.
		putTeardrop(vertex, cx, cy, cz, widthScale, heightScale, true, red, green, blue, bright);
		putTeardrop(vertex, cx, cy, cz, widthScale, heightScale, false, red, green, blue, bright);
	}

	/**
	 * Emits one vertical teardrop as a triangle fan around its center, in world space
	 * (position + color).
	 */
	private static void putTeardrop(FloatBuffer vertex, float cx, float cy, float cz, float widthScale, float heightScale,
			boolean spanX, float red, float green, float blue, float bright) {
		// Center point shaded as v = 0.05.
		float centerR = shade(0.05f, red, bright, SHADE_BOOST_RG);
		float centerG = shade(0.05f, green, bright, SHADE_BOOST_RG);
		float centerB = shade(0.05f, blue, bright, SHADE_BOOST_B);
		for (int i = 0; i < OUTLINE_POINTS; i++) {
			// Wraps so the last edge joins point 7 back to the tip and closes the outline.
			int j = (i + 1) % OUTLINE_POINTS;
			float u0 = DROP_OUTLINE[i * 2], v0 = DROP_OUTLINE[i * 2 + 1];
			float u1 = DROP_OUTLINE[j * 2], v1 = DROP_OUTLINE[j * 2 + 1];
			// Same outline mapped onto one of the drop's two orthogonal vertical planes:
			float x0, y0, z0, x1, y1, z1;
			// u maps to horizontal width and v to height in both planes; only the horizontal axis
			// differs.
			if (spanX) {        // 1. plane spanning X/Y
				x0 = cx + u0 * widthScale; y0 = cy + v0 * heightScale; z0 = cz;
				x1 = cx + u1 * widthScale; y1 = cy + v1 * heightScale; z1 = cz;
			} else {            // 2. plane spanning Z/Y
				x0 = cx;           y0 = cy + v0 * heightScale; z0 = cz + u0 * widthScale;
				x1 = cx;           y1 = cy + v1 * heightScale; z1 = cz + u1 * widthScale;
			}
			// Per-vertex luminance by height v, per-channel boost applied.
			putVertex(vertex, cx, cy, cz, centerR, centerG, centerB);
			putVertex(vertex, x0, y0, z0, shade(v0, red, bright, SHADE_BOOST_RG), shade(v0, green, bright, SHADE_BOOST_RG), shade(v0, blue, bright, SHADE_BOOST_B));
			putVertex(vertex, x1, y1, z1, shade(v1, red, bright, SHADE_BOOST_RG), shade(v1, green, bright, SHADE_BOOST_RG), shade(v1, blue, bright, SHADE_BOOST_B));
		}
	}

	/** Per-channel shade: height-based luminance times brightness and channel boost, capped at 1. */
	private static float shade(float v, float channel, float bright, float channelBoost) {
		// Luminance falls linearly from the rounded bottom (v = -0.75, t = 0) to the tip (v = 1, t = 1).
		float t = clamp01((v + 0.75f) / 1.75f);
		float lum = AMBIENT + (1.0f - t) * DIRECTIONAL;
		// Blue 0.8 at the bottom with brightness 1 gives 0.8 * 1.2 * 1.1 = 1.056, which is capped
		// to 1.
		return Math.min(1.0f, channel * (lum * bright * channelBoost));
	}
	private static float clamp01(float v) {
		return v < 0f ? 0f : v > 1f ? 1f : v;
	}

	/**
	 * Seven floats per vertex, in the order position then RGBA, matching the position(3) +
	 * color(4) format.
	 */
	private static void putVertex(FloatBuffer vertex, float x, float y, float z, float r, float g, float b) {
		vertex.put(x); vertex.put(y); vertex.put(z);
		vertex.put(r); vertex.put(g); vertex.put(b);
		vertex.put(1f);   // color alpha
	}
}
