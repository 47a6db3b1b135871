/*
 * Measures the average colour of the ground tile texture behind each grass style and publishes one
 * vec4 per style in uGround for the grass shader. update is throttled to one pass every CHECK_MS,
 * asks TerrainTexture for each style's tile texture, reads back any texture object not measured
 * yet through measure, and then repacks everything with fill. measure makes OpenGL calls, so
 * update must run where a GL context is current. Any Throwable sets failed, after which uGround
 * keeps whatever it last held.
 */
package com.torlenor.mod.client.graphics.grass;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.terrain.TerrainTexture;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.BufferUtil;
import com.torrodex.mesh.Tiles;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.logging.Logger;

import org.lwjgl.opengl.GL11;

/**
 * Drives the "grass blades follow the ground texture" feature: averages the ground
 * tile texture behind every grass style and publishes the averages into
 * {@link #uGround}.
 * <p>
 * Textures are re-checked every {@value #CHECK_MS} ms: a texture object not measured
 * yet is measured, an invalid one is reinit()ed in place first.
 * <p>
 * Each texture is measured with {@code glGetTexImage} at the smallest mip level that
 * is still at least {@value #SAMPLE_SIZE} texels per side, averaging all texels of
 * that level.
 * <p>
 * Disabled on the first failure and reported once.
 */
final class GrassTint {
	private static final Logger logger = Logger.getLogger(GrassTint.class.getName());

	private static final long CHECK_MS = 2000L;

	/** Mip level sampled is the smallest whose dimensions are still >= this many texels. */
	private static final int SAMPLE_SIZE = 16;

	/**
	 * Style index -> ground tile whose texture colours that style.
	 * Index 0 is no style layer at all.
	 */
	private static final Tiles.Tile[] STYLE_TILE = {
			null,							// 0 none
			Tiles.Tile.TILE_GRASS,			// 1
			Tiles.Tile.TILE_LAWN,			// 2
			Tiles.Tile.TILE_GRASS,			// 3
			Tiles.Tile.TILE_STEPPE,			// 4
			Tiles.Tile.TILE_TUNDRA,			// 5
			Tiles.Tile.TILE_MARSH,			// 6
			Tiles.Tile.TILE_MYCELIUM,		// 7
			Tiles.Tile.TILE_ENCHANTED_GRASS	// 8
	};

	/** One vec4 per style: rgb = colour, a = match strength (0 when unmeasured). */
	static final FloatBuffer uGround = BufferUtil.newFloatBuffer(4*GrassTint.STYLE_TILE.length);

	// Last successfully measured TerrainTexture.getTileTexture() result per style, by
	// identity: a different Texture object needs measuring again.
	private static final Texture[] measured = new Texture[STYLE_TILE.length];
	// Average rgb per style, three floats each
	private static final float[] colour = new float[3*STYLE_TILE.length];
	/**
	 * Starts at 0, so the first update that gets a world checks the textures at once.
	 */
	private static long lastCheck;
	private static boolean failed;

	private GrassTint() {
	}

	/**
	 * Re-measures any tile texture that arrived (or reloaded) and republishes the
	 * buffer.
	 *
	 * @param world the Wurm world, or null between sessions
	 */
	static void update(World world) {
		if (failed || world == null) {
			return;
		}

		final long now = System.currentTimeMillis();
		if (now - lastCheck < CHECK_MS) {
			return;
		}
		lastCheck = now;

		boolean changed = false;
		try {
			// style 0 is "none"
			for (int s = 1; s < STYLE_TILE.length; ++s) {
				final Texture tex = TerrainTexture.getTileTexture(world, STYLE_TILE[s]);

				// Null means the texture is not available yet and is asked for again on the next
				// check; the same object as last time needs no new readback.
				if (tex == null || tex == measured[s]) {
					continue;
				}

				// Unloaded texture: reinit it in place, and skip it this round if it
				// stays invalid
				if (!tex.isValid()) {
					tex.reinit();

					if (!tex.isValid()) {
						continue;
					}
				}

				// On false, measured[s] stays as it was, so the style is tried again next check.
				if (measure(tex, s)) {
					measured[s] = tex;
					changed = true;
				}
			}

			if (changed) {
				// colour[3..5] is style 1 (grass) and colour[12..14] is style 4 (steppe).
				logger.info(String.format(
						"GrassTint: blade colours follow the ground textures, "
								+ "grass %.2f %.2f %.2f, steppe %.2f %.2f %.2f",
						colour[3], colour[4], colour[5], colour[12], colour[13], colour[14]));
			}

			// Runs on every check, even when nothing changed, so a new grassGroundColorMatch
			// setting reaches the buffer within CHECK_MS.
			fill();
		}
		catch (final Throwable t) {
			failed = true;
			logger.warning("GrassTint: disabled after failure: " + t);
		}
	}

	/** Packs the averages and the configured match strength into {@link #uGround}. */
	private static void fill() {
		// The config value is clamped to 0..1: 1.5 gives 1 and -0.2 gives 0.
		final float strength = Math.max(0f, Math.min(1f, SkloGraphics.grassGroundColorMatch));

		// clear sets the position back to 0; the loop writes exactly 4 floats per style, 36 for
		// the 9 styles, which fills the buffer.
		uGround.clear();

		for (int i = 0; i < STYLE_TILE.length; ++i) {
			// Nothing measured: match strength 0
			final boolean ok = measured[i] != null;

			uGround
					.put(GrassTint.colour[i*3])
					.put(GrassTint.colour[i*3 + 1])
					.put(GrassTint.colour[i*3 + 2])
					.put(ok ? strength : 0f);
		}

		// Rewound so the reader starts at the first float.
		uGround.rewind();
	}

	/**
	 * Reads back a small mip level of the texture as RGBA bytes and stores the average
	 * rgb into {@link #colour}[style].
	 *
	 * @return false if the texture has no size
	 */
	private static boolean measure(final Texture tex, final int style) {
		// The current texture binding and pack alignment are saved so the finally block can
		// restore the renderer's GL state, even when an exception is thrown.
		final int prev = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		final int prevPack = GL11.glGetInteger(GL11.GL_PACK_ALIGNMENT);

		try {
			// With 4-byte RGBA texels each row is w*4 bytes, a multiple of 4, so rows are tightly
			// packed and the w*h*4 buffer holds the level exactly.
			GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 4);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex.getId());

			final int w0 = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
			final int h0 = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);

			// A texture with no storage on level 0 reports zero size; there is nothing to average.
			if (w0 <= 0 || h0 <= 0) {
				return false;
			}

			int level = 0;
			// Walks down while the next level is still at least SAMPLE_SIZE wide and high and
			// actually exists: for 256x256 this stops at level 4 (16x16), because level 5 would be
			// 8. A texture without mipmaps stays on level 0 and all its texels are averaged.
			while (w0 >> (level + 1) >= SAMPLE_SIZE && h0 >> (level + 1) >= SAMPLE_SIZE
					&& GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, level + 1,
							GL11.GL_TEXTURE_WIDTH) > 0) {
				// Next level exists and is still at least SAMPLE_SIZE on a side
				++level;
			}

			// Dimensions of the chosen level, at least one texel
			final int w = Math.max(1, w0 >> level);
			final int h = Math.max(1, h0 >> level);

			final ByteBuffer px = BufferUtil.newByteBuffer(w*h*4);

			GL11.glGetTexImage(GL11.GL_TEXTURE_2D, level, GL11.GL_RGBA,
					GL11.GL_UNSIGNED_BYTE, px);

			double r = 0, g = 0, b = 0;

			for (int i = 0; i < w*h; ++i) {
				// The mask turns the signed Java byte into 0..255; the alpha byte is never read.
				r += px.get(i*4) & 0xFF;
				g += px.get(i*4 + 1) & 0xFF;
				b += px.get(i*4 + 2) & 0xFF;
			}

			// Dividing by 255 times the texel count gives each channel as a 0..1 average.
			final double n = 255d*w*h;
			GrassTint.colour[style*3] = (float) (r/n);
			GrassTint.colour[style*3 + 1] = (float) (g/n);
			GrassTint.colour[style*3 + 2] = (float) (b/n);

			return true;
		}
		finally {
			GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, prevPack);
			// Restore the previously bound texture
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, prev);
		}
	}
}
