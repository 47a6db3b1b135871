/*
 * Draws falling snow as a single triangle batch per frame. The batch comes from a static vertex
 * buffer of flakes placed from a fixed seed inside a SPAN-sized cube, plus per-class offsets
 * passed to the shader as uniforms. ensureMaterial must have run before render queues anything;
 * until then render reports success without drawing. Each render call advances the shared drift
 * and wind state in advance, scales the flake count by the precipitation level, and builds the
 * vertex buffer and texture on first use. It then refills reused uniform buffers and queues the
 * primitive. All state is static; only the two material fields are volatile.
 */
package com.torlenor.mod.client.graphics.weather;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Material;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.renderer.terrain.weather.SkyOcclusion;
import com.torrodex.client.renderer.terrain.weather.Weather;
import com.torrodex.client.resources.textures.ResourceTexture;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.util.BufferUtil;

import java.nio.FloatBuffer;
import java.util.Random;
import java.util.logging.Logger;

/**
 * Camera-anchored volumetric snow fill.
 *
 * Renders world-fixed flakes in a repeating 32 m cube around the camera, thinned
 * by the current precipitation level and depth-clipped against the sky-occlusion
 * depth map.
 */
public final class SnowFall {
	private static final Logger logger = Logger.getLogger(SnowFall.class.getName());

	/** One repeating world-space volume around the camera (m). */
	public static final float SPAN = 32f;

	// Four depth classes; fall speed and wind drift scale differently per class.
	private static final int FLAKES = 6000;
	/**
	 * Indexed by depth class: faster classes fall faster but take a smaller share of the wind
	 * (WIND_SHARE). CLASSES comes from this length, and the drift arrays follow it too. The shift
	 * buffers hold only four floats, so more than four classes would make put(klas) throw.
	 */
	private static final float[] FALL_SPEED = { 1.10f, 1.35f, 1.65f, 2.00f }; // m/s
	private static final float[] WIND_SHARE = { 1.25f, 1.10f, 0.95f, 0.80f };
	private static final int CLASSES = FALL_SPEED.length;
	/**
	 * Scales Weather's xWind/yWind into the wind target; WIND_TAU is the easing time constant in
	 * seconds.
	 */
	private static final float WIND_SPEED = 4.0f;
	private static final float WIND_TAU = 4.0f;
	/**
	 * Caps the per-frame step, so a 2 s stall advances drift by only 0.25 s.
	 */
	private static final float MAX_STEP = 0.25f;
	/**
	 * snowTime wraps every 240 s, which keeps the float sent to the shader small.
	 */
	private static final double TIME_PERIOD = 240.0;

	private static final float MIN_HALF_SIZE = 0.016f;
	private static final float MAX_HALF_SIZE = 0.040f;

	private static final float MIN_SWAY = 0.05f;
	private static final float MAX_SWAY = 0.18f;
	/**
	 * Sway rate is an integer drawn uniformly from 70 to 170 inclusive.
	 */
	private static final int MIN_SWAY_RATE = 70;
	private static final int MAX_SWAY_RATE = 170;

	private static final int VERTS_PER_FLAKE = 6;
	/**
	 * Two triangles form each flake's quad, so a flake is six vertices sharing every attribute
	 * except the corner.
	 */
	private static final float[][] CORNERS = {
			{ -1f, -1f }, { 1f, -1f }, { 1f, 1f },
			{ -1f, -1f }, { 1f, 1f }, { -1f, 1f },
	};

	private static volatile MaterialInstance material;
	/**
	 * Set before the load is attempted, so a failed or throwing load is never retried.
	 */
	private static volatile boolean materialTried = false;
	/**
	 * Created lazily by render; vbo stays null after a failed build, so the build is retried next
	 * frame.
	 */
	private static VertexBuffer vbo;
	private static ResourceTexture texture;

	private static final Matrix identity = new Matrix();
	/**
	 * camera holds x and z relative to the render origin, absolute y, and SPAN in w. Each shift
	 * buffer holds one float per class; its limit of 4 must equal the uniform's dimension, or
	 * bindFloat skips it.
	 */
	private static final FloatBuffer camera = BufferUtil.newFloatBuffer(4);
	private static final FloatBuffer shiftX = BufferUtil.newFloatBuffer(4);
	private static final FloatBuffer shiftY = BufferUtil.newFloatBuffer(4);
	private static final FloatBuffer shiftZ = BufferUtil.newFloatBuffer(4);
	private static final FloatBuffer time = BufferUtil.newFloatBuffer(4);

	/**
	 * Per-class accumulated offsets in metres, kept within (-SPAN, SPAN) by the remainder in
	 * advance.
	 */
	private static final double[] driftX = new double[CLASSES];
	private static final double[] driftY = new double[CLASSES];
	private static final double[] driftZ = new double[CLASSES];
	private static float windX = 0f;
	private static float windZ = 0f;
	/**
	 * False until the first advance, which snaps the wind straight to its target instead of easing
	 * from zero.
	 */
	private static boolean windSet = false;

	/**
	 * Zero means advance has not run yet, so the first step uses dt 0.
	 */
	private static long lastNanos = 0L;
	private static final long startNanos = System.nanoTime();

	static {
		identity.identity();
	}

	private SnowFall() {
	}

	/**
	 * Loads the snow material once. Failure only leaves falling snow disabled.
	 */
	public static void ensureMaterial() {
		if (materialTried)
			return;
		materialTried = true;

		try {
			Material base = Material.load("material.modSnow");
			if (base != null) {
				material = base.instance();
				logger.info("SnowFall: snow material loaded");
			} else {
				logger.severe("SnowFall: material.modSnow failed to resolve - falling back to vanilla snow");
			}
		} catch (Throwable ex) {
			logger.severe("SnowFall: material.modSnow load threw - falling back to vanilla snow: " + ex);
		}
	}

	/**
	 * Queues the fill.
	 *
	 * Returns false without touching the queue when the queue is not modern, sky
	 * occlusion is unavailable or the material failed to load; true otherwise.
	 */
	public static boolean render(Queue pQueue, World world) {
		final SkyOcclusion occlusion = SkyOcclusion.getInstance();
		// False lets the caller use another snow path.
		if (!pQueue.isModern() || occlusion == null)
			return false;

		if (!materialTried) {
			// Material load not attempted yet; draw nothing this frame.
			return true;
		}

		final MaterialInstance mat = material;
		if (mat == null)
			return false; // load has run and failed.

		advance();

		// Flakes are drawn from the start of the buffer, so a level of 0.5 draws the first 3000 of
		// the 6000. Because the seed is fixed, it is always the same subset.
		final float alpha = Math.max(0f, Math.min(1f, RainState.level()));
		final int visible = Math.round(FLAKES * alpha);
		if (visible == 0)
			return true;

		// A negative layer is underground: nothing is drawn unless the player stands on a cave
		// exit border, but the call still counts as handled.
		if (world.getPlayerLayer() < 0
				&& !world.getCaveBuffer().isOnExitBorder(world.getPlayerCurrentTileX(),
						world.getPlayerCurrentTileY()))
			return true;

		if (vbo == null) {
			vbo = buildFlakes();
			if (vbo == null)
				return true; // VBO creation failed.
		}

		if (texture == null)
			texture = ResourceTextureLoader.getTexture("img.sprite.snow");

		final WorldRender render = world.getWorldRenderer();
		final double cx = render.getCameraX();
		final double cy = render.getCameraY();
		final double cz = render.getCameraZ();

		final Primitive prim = pQueue.reservePrimitive();
		prim.type = Primitive.Type.TRIANGLES;
		prim.vertex = vbo;
		prim.index = null;
		prim.offset = 0;
		// Two triangles per visible flake, matching the six vertices each flake occupies.
		prim.num = visible * 2;

		// texture[1] is the sky-occlusion depth map.
		prim.texture[0] = texture;
		prim.texture[1] = occlusion.getDepthTexture();
		prim.texenv[0] = Primitive.TexEnv.MODULATE;
		prim.texturematrix = null;
		prim.lightManager = null;
		prim.setDefaultState();

		// Unlit; brightness follows daylight with a floor of 0.4.
		final float daylight = Math.max(0.40f, 0.80f * world.getSky().getDayFactor());
		prim.setColor(daylight, daylight, daylight, 0.85f);
		prim.depthtest = Primitive.TestFunc.LESSEQUAL;
		// With additive blending and no depth writes, overlapping flakes sum the same way whatever
		// order they are drawn in.
		prim.depthwrite = false;
		prim.blendmode = Primitive.BlendMode.ALPHAADD;
		prim.nolight = true;
		prim.twosided = true;
		prim.materialInstance = mat;
		prim.program = mat.getProgram();
		prim.bindings = mat.getProgramBindings();

		// Camera relative to the render origin; the shifts use the absolute camera.
		camera.put(0, (float) (cx - world.getRenderOriginX()));
		// The render origin is horizontal only; its Y pairs with world Z.
		camera.put(1, (float) cy);
		camera.put(2, (float) (cz - world.getRenderOriginY()));
		camera.put(3, SPAN);
		for (int klas = 0; klas < CLASSES; ++klas) {
			shiftX.put(klas, shift(driftX[klas], cx));
			shiftY.put(klas, shift(driftY[klas], cy));
			shiftZ.put(klas, shift(driftZ[klas], cz));
		}
		// Seconds since class load. For example, 250 s wraps to 10 s.
		final double simSeconds = (System.nanoTime() - startNanos) / 1.0E9;
		time.put(0, (float) (simSeconds % TIME_PERIOD));

		final Program program = prim.program;
		final ProgramBindings bindings = prim.bindings;

		// bindFloat binds only when the uniform's dimension equals the buffer limit of 4.
		bindFloat(program, bindings, "snowCamera", camera);
		bindFloat(program, bindings, "snowShiftX", shiftX);
		bindFloat(program, bindings, "snowShiftY", shiftY);
		bindFloat(program, bindings, "snowShiftZ", shiftZ);
		bindFloat(program, bindings, "snowTime", time);
		// The sky-occlusion projection and view matrices let the shader look up the depth map
		// bound in texture[1].
		bindMatrix(program, bindings, "rainproj", occlusion.getProjection().getBuffer());
		bindMatrix(program, bindings, "rainview", occlusion.getView().getBuffer());

		// The model matrix is identity because flake placement comes from the camera and shift
		// uniforms.
		pQueue.queue(prim, identity);
		return true;
	}

	/** Wraps the drift relative to the camera into [0, SPAN). */
	static float shift(double drift, double camera) {
		// Java's % keeps the dividend's sign, hence the fix-up. For example, drift 3 and camera
		// 100 give 3 - 100 + 16 = -81, then -81 % 32 = -17, and -17 + 32 = 15.
		double v = (drift - camera + 0.5 * SPAN) % SPAN;
		return (float) (v < 0.0 ? v + SPAN : v);
	}

	// Integrates all four depth classes with dt capped at 250 ms.
	private static void advance() {
		final long now = System.nanoTime();
		// A 0.1 s gap gives dt 0.1; a 1 s gap is capped to 0.25.
		final float dt = lastNanos == 0L ? 0f : Math.min(MAX_STEP, (now - lastNanos) / 1.0E9f);
		lastNanos = now;

		final Weather wet = Weather.getInstance();
		final float tWindX = wet == null ? 0f : wet.xWind * WIND_SPEED;
		final float tWindZ = wet == null ? 0f : wet.yWind * WIND_SPEED;
		if (!windSet) {
			windSet = true;
			windX = tWindX;
			windZ = tWindZ;
		} else {
			// Frame-rate independent easing. At dt 0.25, k = 1 - exp(-0.0625) ≈ 0.06, so the wind
			// closes about 6% of the gap to its target each such frame.
			final float k = 1f - (float) Math.exp(-dt / WIND_TAU);
			windX += (tWindX - windX) * k;
			windZ += (tWindZ - windZ) * k;
		}

		for (int klas = 0; klas < CLASSES; ++klas) {
			// Class 0, for example, moves 1.25 times the wind sideways and drops 1.10 m/s. The
			// remainder stops the totals from growing without bound.
			driftX[klas] = (driftX[klas] + windX * WIND_SHARE[klas] * dt) % SPAN;
			driftY[klas] = (driftY[klas] - FALL_SPEED[klas] * dt) % SPAN;
			driftZ[klas] = (driftZ[klas] + windZ * WIND_SHARE[klas] * dt) % SPAN;
		}
	}

	/**
	 * Six vertices per flake, twelve floats each: anchor position, half size,
	 * depth class, sway rate, atlas cell, sway phase, sway amplitude and corner.
	 */
	private static VertexBuffer buildFlakes() {
		// Sized for FLAKES * VERTS_PER_FLAKE = 36000 vertices.
		final VertexBuffer buffer = VertexBuffer.create(VertexBuffer.Usage.EFFECT,
				FLAKES * VERTS_PER_FLAKE,
				true,
				false, true, true,
				false,
				2,
				0, false, true);

		// If locking fails, the buffer is released and null is returned, so render retries the
		// build next frame.
		final FloatBuffer out = buffer.lock();
		if (out == null) {
			buffer.delete();
			return null;
		}

		// A fixed seed rebuilds the identical field every time.
		final Random rnd = new Random(0x53_6E_6F_77L);
		for (int flake = 0; flake < FLAKES; ++flake) {
			final float ox = rnd.nextFloat() * SPAN;
			final float oy = rnd.nextFloat() * SPAN;
			final float oz = rnd.nextFloat() * SPAN;
			final float half = MIN_HALF_SIZE + rnd.nextFloat() * (MAX_HALF_SIZE - MIN_HALF_SIZE);
			// Written into the depth-class slot: an integer from 0 to CLASSES - 1 stored as a
			// float.
			final float phase = rnd.nextInt(CLASSES);
			final float seed = MIN_SWAY_RATE + rnd.nextInt(MAX_SWAY_RATE - MIN_SWAY_RATE + 1);
			// offU and offV are each 0 or 0.5, giving four combinations for the atlas cell.
			final float offU = rnd.nextBoolean() ? 0.5f : 0f;
			final float offV = rnd.nextBoolean() ? 0.5f : 0f;
			final float swayPhase = rnd.nextFloat();
			final float sway = MIN_SWAY + rnd.nextFloat() * (MAX_SWAY - MIN_SWAY);

			// Twelve floats per vertex, so 432000 floats in total.
			for (float[] corner : CORNERS) {
				out.put(ox).put(oy).put(oz);
				out.put(half).put(phase).put(seed);
				out.put(offU).put(offV).put(swayPhase).put(sway);
				out.put(corner[0]).put(corner[1]);
			}
		}
		buffer.unlock();

		logger.info("SnowFall: built " + FLAKES + " flakes in a " + SPAN + " m world-fixed field");
		return buffer;
	}

	private static void bindFloat(Program program, ProgramBindings bindings, String name, FloatBuffer value) {
		final Uniform uniform = program.getUniformByName(name);
		if (uniform != null && uniform.getDimension() == value.limit())
			bindings.bindUniformFloat(uniform, value);
	}

	private static void bindMatrix(Program program, ProgramBindings bindings, String name, FloatBuffer value) {
		final Uniform uniform = program.getUniformByName(name);
		if (uniform == null)
			return;

		// The returned binding receives the occlusion matrix buffer; a null result leaves the
		// uniform unbound.
		ProgramBindings.UniformBindingFloat bound = bindings.bindUniformMatrix(
				uniform.getLocation(), uniform.getDimension(), uniform.getType());
		if (bound != null)
			bound.values = value;
	}
}
