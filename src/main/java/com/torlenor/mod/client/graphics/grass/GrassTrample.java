/*
 * Gives grass a bending footprint under the local player and nearby creatures. update runs once
 * per frame: tick collects up to MAX_OVALS footprints, and addOval follows each one by key across
 * frames to smooth its velocity, heading and fade-in before writing an 8-float oval. fillPatch is
 * then called for each grass patch to copy the ovals that overlap it into the shader's buffer, and
 * uT carries the global strength. Because update resets the oval count, fillPatch sees the ovals
 * collected by the most recent update.
 */
package com.torlenor.mod.client.graphics.grass;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.game.PlayerObj;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.cell.CreatureCellRenderable;
import com.torrodex.client.renderer.model.ModelDataBounds;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.util.BufferUtil;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Drives the "grass bends under the thing walking on it" feature: a small set of
 * footprint ovals for the local player and nearby creatures, handed to the grass
 * shader per patch.
 * <p>
 * Targets are the local player and every loaded creature that is in the open (layer
 * >= 0) and not carried by another creature.
 * <p>
 * Disabled on the first failure and reported once, so one bug degrades to plain grass.
 */
public final class GrassTrample {
	private static final Logger logger = Logger.getLogger(GrassTrample.class.getName());

	/** Ovals written per patch. */
	public static final int OVALS_PER_PATCH = 8;
	/** vec4 slots per patch: each oval takes two vec4 (8 floats). */
	public static final int OVAL_VEC4 = 16;

	/** Most ovals collected per frame. */
	private static final int MAX_OVALS = 96;

	/** Track key of the local player. */
	private static final long PLAYER_KEY = Long.MIN_VALUE;

	/** x = trample strength, y = 1 when the feature is on (both 0 when off). */
	public static final FloatBuffer uT =
			BufferUtil.newFloatBuffer(4);

	/**
	 * One instance holds the per-frame ovals and the tracks; the static methods read and write its
	 * fields.
	 */
	private static final GrassTrample INSTANCE = new GrassTrample();
	private static volatile boolean failed;

	/** 8 floats per oval: centre x/z relative to the render origin, heading x/z, half length, half width, weight, height. */
	private final float[] ovals = new float[MAX_OVALS * 8];
	/** Larger half axis per oval, for patch culling. */
	private final float[] reach = new float[MAX_OVALS];
	/**
	 * Number of valid ovals this frame; reset by every update.
	 */
	private int count;
	/**
	 * Keyed by creature id, or PLAYER_KEY for the local player.
	 */
	private final Map<Long, Track> tracks = new HashMap<>();
	/**
	 * Advances only on frames where a player exists; the track timing in addOval and the purge are
	 * counted in these frames.
	 */
	private int frame;
	private boolean loggedFirst;

	private GrassTrample() {
		setStrength(0, 0);
	}

	private static void setStrength(final float s, final float on) {
		uT.clear();
		uT.put(s).put(on).put(0).put(0);
		uT.rewind();
	}

	/**
	 * @param $dt seconds since the last frame; it scales velocity and fading
	 */
	public static void update(final World $world, final float $dt) {
		// Reset first, so when the feature is off or has failed, fillPatch writes only empty
		// ovals.
		INSTANCE.count = 0;
		if (!failed && SkloGraphics.useGrassTrample) {
			try {
				INSTANCE.tick($world, $dt);
				// A negative configured strength is sent as 0.
				setStrength(Math.max(0,SkloGraphics.grassTrampleStrength),1);
			}
			catch(Throwable t) {
				failed = true;
				INSTANCE.count = 0;
				setStrength(0,0);
				logger.severe("GrassTrample: disabled after failure: " + t);
			}
		}else {
			// back to no bending
			setStrength(0,0);
		}
	}

	/**
	 * Writes the ovals whose reach overlaps the square patch at ({@code x0},{@code z0})
	 * of side {@code size}, at most {@link #OVALS_PER_PATCH}, and pads the rest with zeros.
	 */
	public static void fillPatch( final FloatBuffer out,  float  x0, float z0, float size) {
		out.clear();

		int written = 0;
		for (int i = 0; i < INSTANCE.count && written < OVALS_PER_PATCH; ++i) {
			final int o = i * 8;
			final float r =INSTANCE.reach[i];

			// Each oval is treated as a square of half-side reach around its centre and tested
			// against the patch square. x0 and z0 must be relative to the render origin, like the
			// stored centres. For example, an oval at (10, 5) with reach 1.5 and a patch at x0 = 8
			// with size 2 overlap on x because 11.5 >= 8 and 8.5 <= 10.
			if (INSTANCE.ovals[o] + r < x0 || INSTANCE.ovals[o] - r > x0 + size || INSTANCE.ovals[o + 1] + r < z0
					|| INSTANCE.ovals[o + 1] - r > z0 + size) {
				continue;
			}

			for (int k = 0; k < 8; ++k) {
				out.put(INSTANCE.ovals[o + k]);
			}

			++written;
		}

		// Empty slots are zero-filled, so their weight is 0. out must hold OVALS_PER_PATCH * 8 =
		// 64 floats.
		while (written < OVALS_PER_PATCH) {
			for (int k = 0; k < 8; ++k) {
				out.put(0f); // empty oval
			}

			++written;
		}

		out.rewind();
	}

	private void tick(final World world, final float dt) {
		final PlayerObj player = world.getPlayer();

		if (player == null) {
			return;
		}

		++frame;

		final float originX = world.getRenderOriginX();
		// The world's Y is the second horizontal axis; here it is used as z.
		final float originZ = world.getRenderOriginY();
		final float px = world.getPlayerPosX();
		final float pz = world.getPlayerPosY();

		// Only creatures within this range of the player bend grass
		final float range = Math.max(4f, SkloGraphics.grassTrampleRange);

		// The player counts only when not carried (in a boat or on a mount)
		if (player.getCarrierCreature()==null) {
			// The player is added first, so when the player's oval overlaps a patch, fillPatch
			// always writes it ahead of creature ovals.
			addOval(PLAYER_KEY, px, pz, world.getPlayerPosH(), 0.45f, 0.45f, dt,originX,originZ);
		}

		Map<Long, CreatureCellRenderable> creatures = null;

		try {
			creatures = world.getClient().getConnectionListener().getCreatures();
		}
		catch(Throwable e) {}
		if (creatures != null) {
			float tf = world.getTickFraction();
			for (CreatureCellRenderable c : creatures.values()) {
				if (count >= MAX_OVALS) {
					break;
				}

				// layer >= 0 is the open world; carried creatures are skipped
				if (c == null || c.getLayer() < 0 || c.getCarrierCreature()!=null) {
					continue;
				}

				float x = c.getXPosValue(tf), z = c.getYPosValue(tf);
				float dx = x - px, dz = z - pz;

				// Squared distances are compared, so no square root is needed.
				if (dx * dx + dz * dz > range * range) {
					continue;
				}

				// Default footprint; ids with a non-zero low byte are sized from their model
				float halfLength = 0.45f, halfWidth = 0.45f;

				if ((c.getId()& 0xFF) != 0) {
					try {
						ModelResourceWrapper w = c.getModelWrapper();
						ModelDataBounds b = w != null && w.isLoaded() ? w.getBounds() : null;

						if (b != null) {
							// Model extents times the creature's (clamped) scale
							float scale = Math.max(.2f, Math.min(5f,
									Math.max(c.getXScale(), c.getYScale())));
							float l = (b.getX1() - b.getX0()) * scale;
							float wd = (b.getY1() - b.getY0()) * scale;

							// Ignore empty or implausibly large bounds
							if (l > 0 && wd > 0 && l < 30 && wd < 30) {
								halfLength = Math.max(l, wd) * .5f;
								halfWidth = Math.min(l, wd) * .5f;
							}
						}
					}
					catch(Throwable e) {}
				}

				// Half length ends in 0.25..4 and half width in 0.25..2.5, whether the size came
				// from the model or the default.
				halfLength = Math.max(.25f, Math.min(4f, halfLength));
				halfWidth = Math.max(.25f, Math.min(2.5f, halfWidth));

				float h;
				// Prefer the final height, fall back to the interpolated one
				try {
					h = c.getFinalHPos();
				}
				catch(Throwable t) {
					h = c.getHPosValue(tf);
				}

				addOval(c.getId(), x, z, h, halfLength, halfWidth, dt,originX,originZ);
			}
		}

		// Forget tracks not seen for 60 frames
		final Iterator<Map.Entry<Long, Track>> it = tracks.entrySet().iterator();

		while (it.hasNext()) {
			if (frame - it.next().getValue().seen > 60) {
				it.remove();
			}
		}

		if (!loggedFirst && count > 0) {
			loggedFirst = true;

			logger.info(("GrassTrample: grass bends around " + count
					+ " player/creature footprint(s)"));
		}
	}

	private void addOval(final long key, final float x, final float z, final float h, final float length, final float width,
			final float dt,float originX,float originZ) {
		// Once the array is full, further footprints are dropped for this frame.
		if (count >= MAX_OVALS) {
			return;
		}

		Track t = tracks.get(key);

		if (t == null) {
			// A new track starts at the current position and is marked seen now, so its first step
			// measures zero movement instead of being treated as reappeared.
			t =  new Track();
			t.x = x;
			t.z = z;
			t.seen = frame;
			tracks.put(key, t);
		}

		// Not seen for a few frames: start again from rest and fade in
		boolean reappeared = frame - t.seen > 2;

		if (reappeared) {
			t.velX = t.velZ = 0;
			t.fade = 0;
		}
		else if (dt > 0) {
			final float mx = x - t.x;
			final float mz = z - t.z;

			// A jump this large is a teleport, not a step
			if (mx * mx + mz * mz > 16f) {
				t.velX = t.velZ = 0;
				t.fade = 0;
			}
			else {
				// Exponential smoothing: at dt = 0.05 s, k = 0.3, so velocity moves 30% of the way
				// toward the measured step speed. From dt >= 1/6 s on, the raw step speed is used.
				float k = Math.min(1f, dt * 6f);
				t.velX += (mx / dt - t.velX) * k;
				t.velZ += (mz / dt - t.velZ) * k;
			}
		}

		t.x = x;
		t.z = z;
		t.seen = frame;
		// Fade grows by 3 per second and reaches 1 after about 0.33 s.
		t.fade = Math.min(1f, t.fade + dt * 3f);

		float speed = (float) Math.sqrt(t.velX * t.velX + t.velZ * t.velZ);

		// Below this the last heading is kept
		if (speed > 0.3f) {
			// The heading turns toward the velocity direction and is then renormalised to unit
			// length.
			float k = Math.min(1f, dt * 8f);
			t.headX += (t.velX / speed - t.headX) * k;
			t.headZ += (t.velZ / speed - t.headZ) * k;
			float hl = (float) Math.sqrt(t.headX * t.headX + t.headZ * t.headZ);

			if (hl > 1e-4f) {
				t.headX /= hl;
				t.headZ /= hl;
			}

			t.moved = true;
		}

		float halfLength = length, halfWidth = width;

		// Before there is a heading, use a circle
		if (!t.moved) {
			// Lengths of 1 and 0.5 give a circle of radius 0.75.
			halfLength = halfWidth = (length + width) * .5f;
		}

		// Grass is knocked down a little past the footprint itself
		halfLength += 0.4f;
		halfWidth += 0.4f;

		// Motion drags the oval back along the heading, capped
		float trail = Math.min(speed * 0.18f, 0.9f);
		halfLength += trail;

		float centerX = x - t.headX * trail;
		float centerZ = z - t.headZ * trail;

		// Centre is stored relative to the render origin
		final int o = count * 8;
		ovals[o] = centerX - originX;
		ovals[o + 1] = centerZ - originZ;
		ovals[o + 2] = t.headX;
		ovals[o + 3] = t.headZ;
		ovals[o + 4] = halfLength;
		ovals[o + 5] = halfWidth;
		// Smoothstep of fade: 0.5 gives 0.5, and 0.25 gives about 0.16.
		ovals[o + 6] = t.fade * t.fade * (3f - 2f * t.fade);
		ovals[o + 7] = h;

		// Bound the patch reach by the loosest axis, so rotation is ignored
		reach[count] = Math.max(halfLength, halfWidth);
		++count;
	}

	private static final class Track {
		float x, z;
		float velX, velZ;
		/**
		 * Before any movement the heading is the unit x axis.
		 */
		float headX = 1f, headZ;
		float fade;
		int seen;
		boolean moved;
	}
}
