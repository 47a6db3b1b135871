/*
 * Prepares the winter snow data each frame and hands it to the shaders. updateGL runs once per
 * frame with the world and camera position. It advances freshness from snowfall and rebuilds a
 * 48×48 two-channel float texture: the shelter top and the lowest terrain of each tile around the
 * player. It also refills the static uniform arrays and the grade and distant buffers. upload then
 * pushes those arrays to each drawn buffer's program, sending values once per frame and the
 * no-snow flag only on change. begin, end and flag keep a per-thread stack whose flag() result
 * callers pass to upload. All state is static, and the GL calls need a current context.
 */
package com.torlenor.mod.client.graphics.weather;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.game.NearTerrainDataBuffer;
import com.torrodex.client.game.SeasonManager;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.util.BufferUtil;

import java.nio.FloatBuffer;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * CPU side of the winter snow cover. The GPU does the painting (WinterShader); this class
 * feeds it: a heightmap of shelter tops and terrain around the player, a shared noise offset,
 * and the uniforms of the winter colour grade.
 */
public final class WinterCover {

	private static final Logger logger = Logger.getLogger(WinterCover.class.getName());

	/** Edge length of the heightmap grid, in tiles. */
	private static final int SIZE = 48;
	/** Roof height written where a tile has no shelter above it. */
	private static final float NO_SHELTER = -1e6f;

	/** gpWinterA: x flag, y cover brightness, z freshness, w strength. */
	private static final float[] valuesA = new float[4];
	/** gpWinterB: x offset u, y offset v, z size in tiles, w flag. */
	private static final float[] valuesB = new float[4];
	/** gpWinterC: noise offset, the camera position wrapped to the noise period. */
	private static final float[] valuesC = new float[4];

	/** gpWinterGrade: x flag, y shade coolness, z saturation. */
	public static final FloatBuffer uGrade = BufferUtil.newFloatBuffer(4);
	/** gpWinterD: x flag, y cover brightness, z strength. */
	public static final FloatBuffer uDistant = BufferUtil.newFloatBuffer(4);

	// One exclusion bit per nesting depth in s[0], the depth in s[1]. begin pushes a frame,
	// end pops it; flag() is 1 while any open frame excludes snow. Depths beyond 63 keep no bit.
	private static final ThreadLocal<long[]> stack = new ThreadLocal<long[]>() {

		@Override
		protected long[] initialValue() { return new long[2]; }
	};

	/**
	 * Keeps only the bits below this depth, which clears stale bits left by popped frames, then
	 * sets this depth's bit if exclude. Example: depth 2 with s[0]=0b101 masks to 0b001, and
	 * exclude true makes it 0b101 again.
	 */
	public static void begin(boolean exclude) {

		long[] s = stack.get();
		int depth = (int)s[1];
		if (depth < 63) {
			long mask = (1L << depth) - 1L;
			s[0] = (s[0] & mask) | (exclude ? 1L << depth : 0L);
		}
		s[1] = depth + 1;
	}

	/**
	 * Leaves the popped frame's bit in s[0]; flag() masks it out and the next begin at that depth
	 * overwrites it. An extra end at depth 0 is ignored.
	 */
	public static void end() {

		long[] s = stack.get();
		if (s[1] > 0L) s[1]--;
	}

	/** What the buffers must take this frame: 1 when any open frame excludes the snow. */
	public static int flag() {

		long[] s = stack.get();
		// Tests only the bits of open frames. Example: begin(true) then begin(false) leaves
		// s[0]=0b01 and depth 2, giving mask 0b11 and a result of 1. Frames beyond 63 add no bit,
		// so they follow the outer ones.
		int depth = (int)Math.min(63L, s[1]);
		if (depth <= 0) return 0;
		long mask = depth >= 63 ? -1L : (1L << depth) - 1L;
		return (s[0] & mask) != 0L ? 1 : 0;
	}

	// Cached uniform locations per program; the values are written once per frame,
	// the flag only when it changes.
	private static final class Locations {

		/**
		 * -1 marks a uniform the program lacks. lastFlag starts at -1 so that the first flag, 0 or
		 * 1, is always sent. frame starts at 0, so nothing is sent until updateGL has advanced the
		 * counter at least once.
		 */
		int winterA = -1;
		int winterB = -1;
		int winterC = -1;
		int tex     = -1;
		int flag    = -1;
		int frame   = -1;
		int lastFlag = -1;
	}
	/**
	 * Keyed by program identity; entries are never removed.
	 */
	private static final Map<Program, Locations> programs = new IdentityHashMap<Program, Locations>();

	/**
	 * Once set, updateGL returns at once for the rest of the session, and the zeroed uniforms keep
	 * the cover off.
	 */
	private static volatile boolean failed;

	private static boolean loggedActive;
	private static boolean unitChecked;
	private static boolean unitOk;

	// The heightmap texture: the top of the shelter above each tile, and the terrain beneath.
	private static int textureId = -1;
	/**
	 * Interleaved RG data: the roof of tile i at 2i and its floor at 2i+1.
	 */
	private static FloatBuffer pixels;
	/** The tops straight from RainShelter. */
	private static final float[] top = new float[SIZE * SIZE];
	/**
	 * Tile coordinates of the grid's corner, as filled by RainShelter.copyTop.
	 */
	private static final int[] origin = new int[2];
	private static int builtVersion = -1;
	private static long lastBuildNanos;
	/**
	 * Tile coordinates of grid column and row 0, used both to fill the texture and to compute the
	 * shader offset in gpWinterB.
	 */
	private static int gridX0;
	private static int gridY0;
	private static boolean gridValid;

	private static int frame;
	private static long lastNanos;
	private static float freshness;

	private static void set(float[] v, float x, float y, float z, float w) {
		v[0] = x; v[1] = y; v[2] = z; v[3] = w;
	}

	private static void fill(FloatBuffer b, float x, float y, float z, float w) {
		b.put(0, x).put(1, y).put(2, z).put(3, w);
		// Absolute puts leave the position alone; rewinding makes sure whoever reads the buffer
		// starts at element 0.
		b.rewind();
	}

	private WinterCover() {}

	public static void updateGL(World world, float camX, float camY) {

		if (failed || world == null) return;
		try {
			long now = System.nanoTime();
			// The first frame gets dt 0, and a stall counts as at most 0.25 s. This makes
			// freshness rise from 0 to 1 after 90 s of snowfall and fall back over 1800 s.
			float dt = lastNanos == 0L ? 0f : Math.min(0.25f, (now - lastNanos) * 1e-9f);
			lastNanos = now;
			frame++;

			boolean winter = world.getSeasonManager().getSeason() == SeasonManager.Season.WINTER;
			float rain = winter ? Math.max(0f, Math.min(1f, RainState.level())) : 0f;

			// Fresh snow builds up over 90 seconds of snowfall and fades over 30 minutes.
			if (rain > 0.15f) freshness = Math.min(1f, freshness + dt / 90f);
			else              freshness = Math.max(0f, freshness - dt / 1800f);

			// The setting is clamped to 0.3..1.5, and fresh snow adds up to 5%. Example: a setting
			// of 1.0 with freshness 1 gives 1.05.
			float bright = Math.max(0.3f, Math.min(1.5f, SkloGraphics.winterSnowBrightness))
					* (1f + 0.05f * freshness);

			// Cover needs winter and a non-negative player layer. checkUnit comes last, so its GL
			// query only runs once the other conditions already hold.
			boolean cover = winter && world.getPlayerLayer() >= 0
					&& WinterShader.coverEnabled() && checkUnit();

			if (cover) {
				buildTexture(world, now);
				bindUnit();
				if (!loggedActive) {
					loggedActive = true;
					logger.info("WinterCover: snow on roofs, walls and objects active");
				}
			}

			set(valuesA, cover ? 1f : 0f, bright, freshness,
					Math.max(0f, Math.min(1f, SkloGraphics.winterCoverStrength)));

			// Converts the camera position from metres to grid tiles, four metres per tile, as the
			// shader's 0.25 factor expects. Example: camX 400 with gridX0 76 gives u = 24, the
			// camera tile's column.
			if (cover && textureId != -1) {
				set(valuesB, (float)(camX / 4.0 - gridX0), (float)(camY / 4.0 - gridY0),
						SIZE, gridValid ? 1f : 0f);
			} else {
				set(valuesB, 0f, 0f, SIZE, 0f);
			}
			// A noise offset that wraps and that every surface computes the same way.
			double p = 64.0;
			set(valuesC, (float)(camX - p * Math.floor(camX / p)),
						 (float)(camY - p * Math.floor(camY / p)), 0f, 0f);

			// Same flag, brightness and strength as gpWinterA but without freshness. bindDistant
			// reads this buffer, and fill has already rewound it.
			fill(uDistant, cover ? 1f : 0f, bright,
					Math.max(0f, Math.min(1f, SkloGraphics.winterCoverStrength)), 0f);

			// The grade depends only on season and setting, not on layer or texture support.
			boolean grade = winter && WinterShader.gradeEnabled();
			fill(uGrade, grade ? 1f : 0f, Math.max(0f, Math.min(1f, SkloGraphics.winterShadeCool)),
					Math.max(0f, Math.min(1f, SkloGraphics.winterSaturation)), 0f);

		} catch (Throwable t) {

			// valuesB and valuesC are not reset, but gpWinterA.x = 0 already makes the shader skip
			// the cover.
			failed = true;
			set(valuesA, 0f, 0f, 0f, 0f);
			fill(uDistant, 0f, 0f, 0f, 0f);
			fill(uGrade, 0f, 0f, 0f, 0f);
			logger.severe("WinterCover: disabled after failure: " + t);
		}
	}

	private static boolean checkUnit() {

		if (!unitChecked) {
			unitChecked = true;
			// Queried once per session; TEX_UNIT must be below the unit count to be usable.
			int units = GL11.glGetInteger(GL20.GL_MAX_TEXTURE_IMAGE_UNITS);
			unitOk = units > WinterShader.TEX_UNIT;
			if (!unitOk) logger.warning("WinterCover: only " + units + " texture units, snow on objects disabled");
		}
		return unitOk;
	}

	private static void buildTexture(World world, long now) {

		int version = RainShelter.version();
		// Rebuilds when the shelter version changes, on the first build, and at least every 2 s,
		// so the grid follows the player and terrain even without shelter changes.
		if (version == builtVersion && textureId != -1 && now - lastBuildNanos < 2_000_000_000L) return;

		NearTerrainDataBuffer buffer = world.getNearTerrainBuffer();
		// Returns before builtVersion is updated, so the next frame tries again.
		if (buffer == null) return;

		// Fills top and origin; false means the shelter data is unusable and the grid is flagged
		// invalid.
		boolean valid = RainShelter.copyTop(top, origin);
		builtVersion = version;
		lastBuildNanos = now;

		// 48 × 48 tiles × 2 channels = 4608 floats, allocated once.
		if (pixels == null) pixels = BufferUtil.newFloatBuffer(SIZE * SIZE * 2);

		if (valid) {
			gridX0 = origin[0];
			gridY0 = origin[1];
		} else {
			// No shelter data: centre the grid on the player; gpWinterB.w marks it invalid.
			gridX0 = world.getPlayerCurrentTileX() - SIZE / 2;
			gridY0 = world.getPlayerCurrentTileY() - SIZE / 2;
		}

		for (int y = 0; y < SIZE; y++) {
			for (int x = 0; x < SIZE; x++) {
				int i = y * SIZE + x;
				int tx = gridX0 + x;
				int ty = gridY0 + y;
				// Negative infinity in top marks a tile with no shelter. It is replaced by a large
				// finite negative value so the shader's smoothstep around the roof height is 1 at
				// any real height.
				float roof = valid && top[i] != Float.NEGATIVE_INFINITY ? top[i] : NO_SHELTER;
				// The lowest terrain corner of the tile.
				float floor = Math.min(Math.min(buffer.getHeight(tx, ty), buffer.getHeight(tx + 1, ty)),
						Math.min(buffer.getHeight(tx, ty + 1), buffer.getHeight(tx + 1, ty + 1)));
				pixels.put(i * 2, roof);
				pixels.put(i * 2 + 1, floor);
			}
		}
		pixels.rewind();
		gridValid = valid;

		// Saves and restores the active texture unit so the texture binding on the game's current
		// unit is left as it was.
		int previous = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
		GL13.glActiveTexture(GL13.GL_TEXTURE0 + WinterShader.TEX_UNIT);
		// The first build allocates the RG32F storage. Later builds overwrite the same 48×48
		// region with glTexSubImage2D.
		if (textureId == -1) {
			textureId = GL11.glGenTextures();
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
			GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RG32F, SIZE, SIZE, 0,
					GL30.GL_RG, GL11.GL_FLOAT, pixels);
		} else {
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
			GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, SIZE, SIZE,
					GL30.GL_RG, GL11.GL_FLOAT, pixels);
		}
		GL13.glActiveTexture(previous);
	}

	/** Keeps the heightmap bound on its texture unit. */
	private static void bindUnit() {

		// Rebinds on every frame that has cover, without changing the active unit the caller sees.
		if (textureId == -1) return;
		int previous = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
		GL13.glActiveTexture(GL13.GL_TEXTURE0 + WinterShader.TEX_UNIT);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
		GL13.glActiveTexture(previous);
	}

	/**
	 * Uploads the snow uniforms to the program of a buffer. flag is WinterCover.flag(): 1 when
	 * the item does not take any.
	 */
	public static void upload(Primitive p, int flag) {

		if (p == null) return;
		Program program = p.program;
		if (program == null) return;

		// Looks up the program's uniform locations once and caches them.
		Locations l = programs.get(program);
		if (l == null) {
			l = new Locations();
			l.winterA = location(program, "gpWinterA");
			l.winterB = location(program, "gpWinterB");
			l.winterC = location(program, "gpWinterC");
			l.tex     = location(program, "gpWinterTex");
			l.flag    = location(program, "gpNoSnow");
			programs.put(program, l);
		}
		// Programs with neither the snow values nor the flag are skipped.
		if (l.winterA < 0 && l.flag < 0) return;

		// glUniform writes to the program in use, so the caller must have p's program bound.
		// Values go out once per frame per program, which relies on updateGL advancing frame.
		if (l.frame != frame) {
			l.frame = frame;
			if (l.winterA >= 0) GL20.glUniform4f(l.winterA, valuesA[0], valuesA[1], valuesA[2], valuesA[3]);
			if (l.winterB >= 0) GL20.glUniform4f(l.winterB, valuesB[0], valuesB[1], valuesB[2], valuesB[3]);
			if (l.winterC >= 0) GL20.glUniform4f(l.winterC, valuesC[0], valuesC[1], valuesC[2], valuesC[3]);
			if (l.tex     >= 0) GL20.glUniform1i(l.tex, WinterShader.TEX_UNIT);
		}
		// The flag persists in the program, so it is resent only when the value differs from the
		// last one sent to that program.
		if (l.flag >= 0 && l.lastFlag != flag) {
			l.lastFlag = flag;
			GL20.glUniform4f(l.flag, flag, 0f, 0f, 0f);
		}
	}

	private static int location(Program program, String name) {
		Uniform u = program.getUniformByName(name);
		return u != null ? u.getLocation() : -1;
	}

	/** Binds the winter grade on the directional light program. */
	public static void bindDirlight(Program program, ProgramBindings bindings) {
		if (program == null || bindings == null) return;
		Uniform u = program.getUniformByName("gpWinterGrade");
		// Only a vec4 uniform is bound, matching the four-float buffer.
		if (u != null && u.getDimension() == 4) bindings.bindUniformFloat(u, uGrade);
	}

	/** Binds the distant cover values. */
	public static void bindDistant(Program program, ProgramBindings bindings) {
		if (program == null || bindings == null) return;
		Uniform u = program.getUniformByName("gpWinterD");
		if (u != null && u.getDimension() == 4) bindings.bindUniformFloat(u, uDistant);
	}
}
