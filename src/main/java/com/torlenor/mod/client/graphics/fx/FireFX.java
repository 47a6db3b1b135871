/*
 * Draws procedural fire as camera-facing quads. Callers report each burning effect every frame
 * through note(), and render() advances a shared simulation and queues the geometry. Reported
 * sources live in a concurrent map; each frame fades them in or out, removes the ones fully faded,
 * and spawns embers and smoke into fixed-size parallel arrays that are then integrated and
 * compacted. It then writes smoke (farthest first), flames (nearest MAX_FLAMES, farthest first)
 * and embers into a pool of reused vertex buffers. preload() must succeed before anything draws,
 * and any exception during rendering sets failed, which turns the effect off for the session.
 */
package com.torlenor.mod.client.graphics.fx;

import com.torrodex.client.game.CaveDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.Material;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.cell.MobileModelRenderable;
import com.torrodex.client.renderer.model.ModelDataBounds;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.StateUniformManager;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.renderer.terrain.weather.Weather;
import com.torrodex.client.util.BufferUtil;
import com.torrodex.mesh.Tiles;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Keeps all simulation state on the single INSTANCE, while the material and the failure flags are
 * static and checked before INSTANCE is used.
 */
public final class FireFX {

	private static final Logger logger = Logger.getLogger(FireFX.class.getName());

	private static final FireFX INSTANCE = new FireFX();

	private static MaterialInstance material;
	private static boolean materialTried = false;
	/**
	 * Nothing in this class ever clears failed, so once it is set, render, isReady and
	 * isSmokeReady stay off.
	 */
	private static volatile boolean failed = false;

	/* zrodlo uznaje sie za zgaszone po tylu sekundach bez note() */
	private static final float STALE_SECONDS = 0.5f;
	/**
	 * shown grows by dt/0.6 per frame, so a new fire reaches full strength in 0.6 s. After
	 * STALE_SECONDS without a note it drops by dt/0.4 and the source is removed at zero.
	 */
	private static final float FADE_IN_SECONDS = 0.6f;
	private static final float FADE_OUT_SECONDS = 0.4f;
	/**
	 * Flames and embers stop beyond 140 units, but smoke uses SMOKE_DISTANCE on its own, so fires
	 * between 140 and 400 still smoke.
	 */
	private static final float MAX_DISTANCE = 140f;
	/**
	 * Fires beyond this count are still collected and sorted, but only the nearest 96 are drawn.
	 */
	private static final int MAX_FLAMES = 96;
	/**
	 * When an ember or smoke array is full, new particles are dropped rather than replacing old
	 * ones.
	 */
	private static final int MAX_EMBERS = 3000;
	private static final float SMOKE_DISTANCE = 400f;
	private static final int MAX_SMOKE = 12000;

	/**
	 * One buffer holds 1024 quads of 4 vertices each; when it fills it is flushed and the next
	 * pooled buffer is taken.
	 */
	private static final int QUADS_PER_BUFFER = 1024;
	/* narozniki (-1,-1),(1,-1),(1,1),(-1,1) w obrocie kamery */
	private static final float[][] CORNERS = { { -1f, -1f }, { 1f, -1f }, { 1f, 1f }, { -1f, 1f } };

	/** Jedno zrodlo ognia. Aktualizowane z note(), czytane przez klatke symulacji. */
	private static final class Fire {
		/**
		 * x and y are horizontal world coordinates and h is height; frustum tests and vertex
		 * output use the order (x, h, y).
		 */
		volatile float x, y, h;    /* podstawa, swiat */
		volatile float radius;
		volatile float height;
		volatile float flicker;
		volatile float smokeOffset;
		volatile int layer;
		volatile boolean enclosed;
		volatile boolean creature;
		volatile Object owner;
		volatile boolean bodyOk;
		/**
		 * Filled from the owner's model matrix, with translation read from indices 12..14 by
		 * bodyPoint.
		 */
		final float[] body = new float[16];
		/**
		 * Model bounds stored as x0, h0, y0, x1, h1, y1.
		 */
		final float[] bounds = new float[6];
		/**
		 * Tongue radius, written only by updateBody; creature tongues scale from it.
		 */
		float tongueR;
		volatile long lastNote;    /* nanoTime ostatniego note() */
		/**
		 * Value in [0, 1) that stays stable for the effect object and varies the hash-driven
		 * flicker and placement per fire.
		 */
		float seed;
		/**
		 * Fade level from 0 to 1, changed only in frame(); it scales intensity and particle rates.
		 */
		float shown;
		/**
		 * Fractional particle counts carried between frames, so low rates still emit one particle
		 * once enough time has passed.
		 */
		float emberAcc;
		float smokeAcc;
	}

	/**
	 * note() writes this map and frame() iterates and removes from it; the concurrent map's
	 * iterator tolerates puts made during the loop.
	 */
	private final ConcurrentHashMap<Object, Fire> fires = new ConcurrentHashMap<>();

	/* iskry - SoA */
	private final float[] ex = new float[MAX_EMBERS];
	private final float[] ey = new float[MAX_EMBERS];
	private final float[] eh = new float[MAX_EMBERS];
	private final float[] evx = new float[MAX_EMBERS];
	private final float[] evy = new float[MAX_EMBERS];
	private final float[] evh = new float[MAX_EMBERS];
	private final float[] eAge = new float[MAX_EMBERS];
	private final float[] eLife = new float[MAX_EMBERS];
	private final float[] eSeed = new float[MAX_EMBERS];
	private final float[] eHeat = new float[MAX_EMBERS];
	private final float[] eSize = new float[MAX_EMBERS];
	/**
	 * Slots 0..emberCount-1 across all e* arrays are live embers, kept packed by simulateEmbers.
	 */
	private int emberCount = 0;

	/* dym - SoA */
	private final float[] sx = new float[MAX_SMOKE];
	private final float[] sy = new float[MAX_SMOKE];
	private final float[] sh = new float[MAX_SMOKE];
	private final float[] svx = new float[MAX_SMOKE];
	private final float[] svy = new float[MAX_SMOKE];
	private final float[] svh = new float[MAX_SMOKE];
	private final float[] sAge = new float[MAX_SMOKE];
	private final float[] sLife = new float[MAX_SMOKE];
	private final float[] sSeed = new float[MAX_SMOKE];
	private final float[] sR0 = new float[MAX_SMOKE];
	private final float[] sA0 = new float[MAX_SMOKE];
	private final float[] sSpin = new float[MAX_SMOKE];
	private final float[] sSpinRate = new float[MAX_SMOKE];
	/**
	 * Per puff: the height it was emitted at (wind shear base), the fire base height (glow
	 * falloff), the cave ceiling, and the start glow.
	 */
	private final float[] sSrcH = new float[MAX_SMOKE];
	private final float[] sFireH = new float[MAX_SMOKE];
	private final float[] sCeil = new float[MAX_SMOKE];
	private final float[] sGlow = new float[MAX_SMOKE];
	/**
	 * Slots 0..smokeCount-1 of the s* arrays are live puffs, kept packed and in spawn order by
	 * simulateSmoke.
	 */
	private int smokeCount = 0;
	/**
	 * Sort keys for the visible puffs of the current frame, regrown when smokeCount exceeds its
	 * length.
	 */
	private long[] smokeKeys = new long[1024];

	private final Random random = new Random();
	/* czas symulacji z nanoTime */
	private long lastNanos = 0L;
	/**
	 * Simulation clock in seconds that drives every sine-based animation; it is kept below 3600 by
	 * subtraction.
	 */
	private float time = 0f;

	private final ArrayList<VertexBuffer> buffers = new ArrayList<>();
	/**
	 * Reset to zero each frame so the same buffers are refilled from the start; the pool only
	 * grows, to the largest count any frame has needed.
	 */
	private int buffersUsed = 0;

	/**
	 * Parallel to flameList; both double together when a frame collects more fires than they hold.
	 */
	private long[] flameKeys = new long[MAX_FLAMES * 2];
	private Fire[] flameList = new Fire[MAX_FLAMES * 2];

	private final Matrix identity = new Matrix();
	/**
	 * Four-float uniform buffers reused every frame and refilled before binding.
	 */
	private final FloatBuffer cameraUniform = BufferUtil.newFloatBuffer(4);
	private final FloatBuffer timeUniform = BufferUtil.newFloatBuffer(4);
	private final FloatBuffer sunDirUniform = BufferUtil.newFloatBuffer(4);
	private final FloatBuffer sunColorUniform = BufferUtil.newFloatBuffer(4);
	private final FloatBuffer ambientUniform = BufferUtil.newFloatBuffer(4);
	private final float[] forward = new float[3];
	/**
	 * Set each frame by viewForward. When true, writeFlameAt uses forward as the view direction
	 * for a camera inside a flame.
	 */
	private boolean hasForward = false;
	private boolean loggedFirstDraw = false;

	/**
	 * A creature fire is drawn as this many small tongue cards instead of one large card.
	 */
	private static final int CREATURE_TONGUES = 7;
	/**
	 * Fraction of the model's smaller scaled half-extent used as the creature flame core, and the
	 * disc radius in normalized box units for tongue bases.
	 */
	private static final float CORE_RADIUS = 0.28f;

	private FireFX() {
		// The identity matrix is passed to queue.queue because every vertex is already written
		// relative to the render origin.
		identity.identity();
	}

	public static void preload() {
		// materialTried is set before the load, so a failed load is never retried and failed stays
		// set.
		if (materialTried) return;
		materialTried = true;
		try {
			Material m = Material.load("material.modFire");
			if (m != null) {
				material = m.instance();
				logger.info("FireFX: fire material loaded");
			} else {
				failed = true;
				logger.severe("FireFX: material.modFire failed to resolve - vanilla fire sprites stay");
			}
		} catch (Throwable t) {
			failed = true;
			logger.severe("FireFX: material.modFire load threw - vanilla fire sprites stay: " + t);
		}
	}

	public static boolean isReady() {
		return material != null && !failed;
	}

	/**
	 * Smoke needs everything flames need, plus a SkloGraphics setting.
	 */
	public static boolean isSmokeReady() {
		return com.torlenor.mod.client.graphics.SkloGraphics.useFireSmoke
				&& material != null && !failed;
	}

	public static void note(Object fireEffect, float x, float y, float h, float radius, float sizeScale, float flicker,
			float smokeOffset, int layer, boolean creature, Object owner) {
		// Creates or refreshes the source keyed by fireEffect and stamps lastNote, which keeps it
		// alive for STALE_SECONDS. For radius 1 and sizeScale 1: r = clamp(0.5 + 0.25) = 0.75 and
		// height = clamp((0.95 + 0.25*0.7) * 1) = 1.125.
		if (fireEffect == null) return;
		Fire f = INSTANCE.fires.get(fireEffect);
		if (f == null) {
			f = new Fire();
			/* stale per ognisko z tozsamosci efektu */
			f.seed = ((System.identityHashCode(fireEffect) * 2654435769L) >>> 8 & 0xFFFFL) / 65536f;
			// If another caller inserted first, its Fire is used, so each key maps to exactly one
			// Fire.
			Fire prev = INSTANCE.fires.putIfAbsent(fireEffect, f);
			if (prev != null) f = prev;
		}
		f.creature = creature;
		f.owner = creature ? owner : null;
		/* ksztalt ciala wyznacza pozycje i rozmiar - tu tylko odswiezenie */
		if (creature && f.bodyOk) {
			f.flicker = flicker;
			f.layer = layer;
			f.lastNote = System.nanoTime();
			return;
		}
		f.x = x;
		f.y = y;
		f.h = h;
		// A non-positive sizeScale is treated as 1.
		float s = sizeScale > 0f ? sizeScale : 1f;
		float r = clamp(radius * 0.5f + 0.25f * s, 0.18f, 1.6f);
		f.radius = r;
		float len = clamp((0.95f + (r - 0.5f) * 0.7f) * s, 0.35f, 2.4f);
		f.height = len;
		f.flicker = flicker;
		// A positive smokeOffset marks an enclosed source. Its smoke starts at h + smokeOffset +
		// 0.4 with a narrower spread, and its flame card sits at offset 0.2 instead of 0.85.
		f.enclosed = smokeOffset > 0f;
		f.smokeOffset = smokeOffset;
		f.layer = layer;
		f.lastNote = System.nanoTime();
	}

	/**
	 * Scratch output shared by updateBody (through INSTANCE) and creatureTongue; each call
	 * overwrites it, so callers read it right away.
	 */
	private final float[] tongue = new float[6]; /* x,y,z, promien, wysokosc, obwiednia - wzgledem originu */

	/* renderModel w MobileModelRenderable jest prywatne - odczyt przez refleksje */
	private static volatile java.lang.reflect.Field renderModelField = null;
	/**
	 * Once set, renderModel returns null at every call and creature fires fall back to their
	 * reported position.
	 */
	private static volatile boolean renderModelFailed = false;

	private static Matrix renderModel(Object owner) {
		// The field lookup is cached in a static volatile, and any failure, including a cast
		// failure, disables the lookup for good.
		if (renderModelFailed) return null;
		try {
			java.lang.reflect.Field fld = renderModelField;
			if (fld == null) {
				fld = com.torrodex.client.renderer.cell.MobileModelRenderable.class
						.getDeclaredField("renderModel");
				fld.setAccessible(true);
				renderModelField = fld;
			}
			return (Matrix) fld.get(owner);
		} catch (Throwable t) {
			renderModelFailed = true;
			logger.warning("FireFX: no creature transform, creature fires use their position only: " + t);
			return null;
		}
	}

	/* Macierz i bounding box modelu wlasciciela; przy powodzeniu ustawia pozycje i rozmiar plomienia. */
	private static void updateBody(Fire f, com.torrodex.client.game.World world) {
		// Runs every frame for creature fires before the distance tests. On success it moves x, h,
		// y to a point inside the owner's body and sizes the flame from the model's scaled bounds;
		// otherwise it keeps the reported position and derives the tongue size from radius.
		Object own = f.owner;
		boolean ok = false;
		try {
			if (own instanceof MobileModelRenderable && ((MobileModelRenderable) own).isLoaded()) {
				ModelDataBounds b = ((MobileModelRenderable) own).getModelWrapper().getBounds();
				Matrix m = renderModel(own);
				if (b != null && m != null) {
					m.get(f.body);
					f.bounds[0] = b.getX0();
					f.bounds[1] = b.getH0();
					f.bounds[2] = b.getY0();
					f.bounds[3] = b.getX1();
					f.bounds[4] = b.getH1();
					f.bounds[5] = b.getY1();
					final float halfX = 0.5f * (f.bounds[3] - f.bounds[0]);
					final float halfZ = 0.5f * (f.bounds[5] - f.bounds[2]);
					/* skala modelu z dlugosci kolumn macierzy */
					final float scaleX = (float) Math.sqrt(f.body[0] * f.body[0] + f.body[1] * f.body[1] + f.body[2] * f.body[2]);
					final float scaleZ = (float) Math.sqrt(f.body[8] * f.body[8] + f.body[9] * f.body[9] + f.body[10] * f.body[10]);
					// Example: halfX 0.5, halfZ 0.3, scale 2 gives min(1.0, 0.6) = 0.6 and core =
					// 0.168; tongueR = clamp(0.064) = 0.064 and height = 0.19.
					final float core = CORE_RADIUS * Math.min(halfX * scaleX, halfZ * scaleZ);
					// Tiny, huge or NaN cores are rejected and handled by the fallback below.
					if (core > 0.01f && core < 20f && !Float.isNaN(core)) {
						final float[] p = INSTANCE.tongue;
						// Takes the box centre at 68% of its height. The result is relative to the
						// render origin, so the origin is added back to store world x and y, and
						// p[1] becomes the height.
						bodyPoint(f, 0f, 0f, 0.68f, p);
						f.x = p[0] + world.getRenderOriginX();
						f.h = p[1];
						f.y = p[2] + world.getRenderOriginY();
						f.radius = clamp(core, 0.08f, 1.5f);
						f.tongueR = clamp(0.38f * core, 0.04f, 0.32f);
						f.height = f.tongueR * 3.0f;
						ok = true;
					}
				}
			}
		} catch (Throwable ig) {
			/* brak ksztaltu - zostaje pozycja zrodla */
		}
		// Fallback size, for example radius 0.5 gives tongueR 0.15 and height 0.45.
		if (!ok) {
			f.tongueR = clamp(0.30f * f.radius, 0.04f, 0.20f);
			f.height = f.tongueR * 3.0f;
		}
		// bodyOk decides both note()'s early return and whether creatureTongue places tongues on
		// the body.
		f.bodyOk = ok;
	}

	/* Punkt w bounding boxie modelu przeksztalcony macierza modelu. nx,nz w -1..1, hFrac w 0..1. */
	private static void bodyPoint(Fire f, float nx, float nz, float hFrac, float[] out) {
		// nx and nz map -1..1 across the box and hFrac maps 0..1 from bottom to top; the point is
		// then multiplied by the column-major matrix, with translation in m[12..14].
		final float[] m = f.body;
		final float[] b = f.bounds;
		final float px = 0.5f * (b[0] + b[3]) + nx * 0.5f * (b[3] - b[0]);
		final float pz = 0.5f * (b[2] + b[5]) + nz * 0.5f * (b[5] - b[2]);
		final float py = b[1] + hFrac * (b[4] - b[1]);
		out[0] = m[0] * px + m[4] * py + m[8] * pz + m[12];
		out[1] = m[1] * px + m[5] * py + m[9] * pz + m[13];
		out[2] = m[2] * px + m[6] * py + m[10] * pz + m[14];
	}

	private static float hash(float a, float b, float c) {
		// Deterministic value in [0, 1): the same inputs always give the same result, so a tongue
		// keeps its placement for a whole cycle.
		double v = Math.sin(a * 127.1 + b * 311.7 + c * 74.7) * 43758.5453;
		return (float) (v - Math.floor(v));
	}

	/* Jezyk plomienia postaci: kazdy cykl losuje nowa podstawe i rozmiar, env to obwiednia zycia. */
	private void creatureTongue(Fire f, int t, float originX, float originY) {
		// Each tongue t gets its own period of 0.55..1.15 s and phase offset. k counts finished
		// cycles, so u1..u4 change once per cycle and give a new base and size. Example: period
		// 0.8, time 2.0, h2 0.3 gives phase 2.8, k 2, life 0.8, and env = 1 - smoothstep(0.55, 1,
		// 0.8) ≈ 0.42.
		final float h1 = hash(f.seed, t, 1f);
		final float h2 = hash(f.seed, t, 2f);
		final float period = 0.55f + 0.6f * h1;
		final float phase = time / period + h2;
		final float k = (float) Math.floor(phase);
		final float life = phase - k;
		final float env = smoothstep(0f, 0.25f, life) * (1f - smoothstep(0.55f, 1f, life));
		final float u1 = hash(f.seed + k * 0.37f, t, 3f);
		final float u2 = hash(f.seed + k * 0.37f, t, 4f);
		final float u3 = hash(f.seed + k * 0.37f, t, 5f);
		final float u4 = hash(f.seed + k * 0.37f, t, 6f);
		final float a = u1 * 6.2832f;
		// Taking the square root of u2 spreads the bases evenly over the disc area instead of
		// bunching them at the centre.
		final float r = CORE_RADIUS * (float) Math.sqrt(u2);
		// Outer tongues start lower: at r = 0.28, hFrac drops by 0.11.
		final float hFrac = 0.46f + 0.12f * u3 - 0.4f * r;
		final float[] p = tongue;
		if (f.bodyOk) {
			bodyPoint(f, (float) Math.cos(a) * r, (float) Math.sin(a) * r, hFrac, p);
		} else {
			// Without a body, tongues ring the reported position 0.3 above its base, in
			// render-origin-relative coordinates like the body path.
			p[0] = f.x - originX + (float) Math.cos(a) * r * f.radius * 2f;
			p[1] = f.h + 0.3f;
			p[2] = f.y - originY + (float) Math.sin(a) * r * f.radius * 2f;
		}
		final float radius = f.tongueR * (0.75f + 0.5f * u4);
		p[3] = radius;
		// The tongue length is 2.8 to 4.2 times its radius and shrinks to 60% as env falls to 0.
		p[4] = radius * (2.8f + 1.4f * u3) * (0.6f + 0.4f * env);
		p[5] = env;
	}

	private static float creatureFactor(Fire f) {
		// Creature fires are scaled by the user opacity setting, clamped to 0..1; other fires use
		// 1.
		return f.creature ? clamp(com.torlenor.mod.client.graphics.SkloGraphics.creatureFireOpacity, 0f, 1f) : 1f;
	}

	/* ---------------------------------------------------------- render entry */

	public static void render(Queue queue) {
		// Any throwable during a frame sets failed permanently, so rendering stops.
		if (failed || material == null || queue == null) return;
		try {
			INSTANCE.frame(queue);
		} catch (Throwable t) {
			failed = true;
			logger.severe("FireFX: render failed, vanilla fire sprites are back for this session: " + t);
			t.printStackTrace();
		}
	}

	/**
	 * Runs once per render call. It advances time, updates every source and the particles, then
	 * fills and flushes vertex buffers. Simulation happens even when the later checks skip
	 * drawing.
	 */
	private void frame(Queue queue) {
		final long now = System.nanoTime();
		// The first frame uses dt 0. The clamp to 0.1 s stops a stall from moving particles far in
		// one step.
		float dt = lastNanos == 0L ? 0f : (now - lastNanos) * 1.0e-9f;
		lastNanos = now;
		dt = Math.max(0f, Math.min(dt, 0.1f));
		time += dt;
		if (time > 3600f) time -= 3600f;

		final World world = CellRenderable.world;
		if (world == null) return;
		final WorldRender wr = world.getWorldRenderer();
		if (wr == null) return;
		// The renderer's Y is height and its Z is world y, matching the (x, h, y) order used
		// throughout.
		final float camX = wr.getCameraX(), camH = wr.getCameraY(), camY = wr.getCameraZ();
		final int playerLayer = world.getPlayerLayer();

		float windX = 0f, windY = 0f, smokeWindX = 0f, smokeWindY = 0f;
		final Weather weather = Weather.getInstance();
		if (weather != null) {
			windX = clampAbs(weather.xWind * 3.0f, 4.0f);
			windY = clampAbs(weather.yWind * 3.0f, 4.0f);
			smokeWindX = clampAbs(weather.xWind * 6.0f, 10.0f);
			smokeWindY = clampAbs(weather.yWind * 6.0f, 10.0f);
		}

		boolean smokeOn = isSmokeReady();
		int flameCount = 0;
		Iterator<Map.Entry<Object, Fire>> it = fires.entrySet().iterator();
		while (it.hasNext()) {
			Fire f = it.next().getValue();
			// The fade runs before the layer and distance checks, so skipped fires still fade out
			// and get removed.
			float sinceNote = (now - f.lastNote) * 1.0e-9f;
			boolean alive = sinceNote < STALE_SECONDS;
			if (alive) {
				f.shown = Math.min(1f, f.shown + dt / FADE_IN_SECONDS);
			} else {
				f.shown -= dt / FADE_OUT_SECONDS;
				if (f.shown <= 0f) {
					it.remove();
					continue;
				}
			}
			/* ogien z innej warstwy (jaskinia / powierzchnia) pomijamy */
			if (f.layer != playerLayer && (f.layer < 0 || playerLayer < 0)) continue;
			// Runs before the distance test so a creature fire is measured at its current body
			// position.
			if (f.creature) updateBody(f, world);

			// Distance is measured to mid-flame height.
			float dx = f.x - camX, dy = f.y - camY, dh = (f.h + f.height * 0.5f) - camH;
			float d2 = dx * dx + dy * dy + dh * dh;

			// Smoke is spawned before the flame range check, so fires out to 400 units keep
			// emitting.
			if (alive && smokeOn && d2 < SMOKE_DISTANCE * SMOKE_DISTANCE) {
				spawnSmoke(f, dt, (float) Math.sqrt(d2), world);
			}
			if (d2 > MAX_DISTANCE * MAX_DISTANCE) continue;
			/* iskry tylko do 1/3 zasiegu plomieni */
			if (alive && d2 < 2177.7778f) spawnEmbers(f, dt);

			if (flameCount == flameKeys.length) {
				flameKeys = Arrays.copyOf(flameKeys, flameKeys.length * 2);
				flameList = Arrays.copyOf(flameList, flameList.length * 2);
			}
			flameList[flameCount] = f;
			/* klucz sortowania: bity odleglosci^2 w gornej polowie, indeks w dolnej */
			flameKeys[flameCount] = (((long) Float.floatToIntBits(d2) << 32) | flameCount);
			flameCount++;
		}

		// Particles integrate every frame even when the checks below skip drawing.
		simulateEmbers(dt, windX, windY);
		simulateSmoke(dt, smokeWindX, smokeWindY);

		// Nothing is drawn on a non-modern queue, when the frustum reports the surface as hidden,
		// or when there is nothing to draw.
		if (!queue.isModern()) return;
		final Frustum frustum = queue.getFrustum();
		if (frustum != null && !frustum.surfaceVisible) return;
		if (flameCount == 0 && emberCount == 0 && smokeCount == 0) return;

		final float originX = world.getRenderOriginX();
		final float originY = world.getRenderOriginY();

		final MaterialInstance mat = material;
		final Program program = mat.getProgram();
		final ProgramBindings bindings = mat.getProgramBindings();
		cameraUniform.clear();
		// Camera, vertices and bases are all relative to the render origin, keeping float values
		// small.
		cameraUniform.put(camX - originX).put(camH).put(camY - originY).put(0f);
		cameraUniform.rewind();
		timeUniform.clear();
		timeUniform.put(time).put(0f).put(0f).put(0f);
		timeUniform.rewind();
		Uniform u = program.getUniformByName("fxCamera");
		if (u != null) bindings.bindUniformFloat(u, cameraUniform);
		u = program.getUniformByName("fxTime");
		if (u != null) bindings.bindUniformFloat(u, timeUniform);
		bindSceneLight(program, bindings);

		// Reset before filling, so each frame reuses buffers from the first one.
		buffersUsed = 0;
		VertexBuffer vbo = null;
		FloatBuffer out = null;
		int written = 0;

		hasForward = viewForward(frustum, camX, camH, camY);

		/* dym najpierw, od najdalszego */
			if (smokeCount > 0) {
				// Grows to at least smokeCount (or doubles), and only when too small.
				if (smokeKeys.length < smokeCount) smokeKeys = new long[Math.max(smokeCount, smokeKeys.length * 2)];
				int visible = 0;
				for (int i = 0; i < smokeCount; i++) {
					final float r = smokeRadius(i);
					// Puffs outside the frustum get no key, so visible may be less than
					// smokeCount.
					if (frustum == null || frustum.sphereInFrustum(sx[i], sh[i], sy[i], r) != 0) {
						final float dx = sx[i] - camX, dy = sy[i] - camY, dh = sh[i] - camH;
						smokeKeys[visible++] = (((long) Float.floatToIntBits(dx * dx + dy * dy + dh * dh) << 32)
								| i);
					}
				}
				// Keys sort ascending by distance and the loop runs from the end, so puffs are
				// drawn back to front. Alpha blending with depth writes off depends on this order.
				Arrays.sort(smokeKeys, 0, visible);
				for (int k = visible - 1; k >= 0; k--) {
					final int i = (int) (smokeKeys[k] & 0xFFFFFFFFL);
					// Recovers the distance from the high 32 bits so writeSmoke can fade distant
					// puffs.
					float dist = (float) Math.sqrt(Float.intBitsToFloat((int) (smokeKeys[k] >>> 32)));
					if (vbo == null) {
						vbo = nextBuffer();
						out = vbo.lock();
						written = 0;
					}
					writeSmoke(out, i, dist, originX, originY, camX, camH, camY);
					// A full buffer is flushed at once and a fresh one is taken at the next write.
					if (++written == QUADS_PER_BUFFER) {
						flush(queue, vbo, written);
						vbo = null;
					}
				}
			}

		/* plomienie od najdalszego, najwyzej MAX_FLAMES najblizszych */
		Arrays.sort(flameKeys, 0, flameCount);
		int drawn = 0;
		// Starts at min(flameCount, 96) - 1 and counts down, so only the nearest 96 are drawn,
		// farthest first.
		for (int k = Math.min(flameCount, MAX_FLAMES) - 1; k >= 0; k--) {
			Fire f = flameList[(int) (flameKeys[k] & 0xFFFFFFFFL)];
			float r = f.radius, hgt = f.height;
			// Centre of the culling sphere: base minus 0.1 plus half the height.
			float cx = f.x, cy = f.y, ch = f.h - 0.1f + hgt * 0.5f;
			float bound = (float) Math.sqrt(r * r + hgt * hgt * 0.25f);
			if (f.creature) {
				// Creature tongues spread across the body, so their culling sphere is much wider
				// than the single card's.
				bound = r * 2.0f + hgt * 2.0f;
			}
			if (frustum != null && frustum.sphereInFrustum(cx, ch, cy, bound) == 0) continue;

			float dist = (float) Math.sqrt(Float.intBitsToFloat((int) (flameKeys[k] >>> 32)));
			// Full strength up to 105 units, fading to zero at 140.
			float distFade = 1f - smoothstep(MAX_DISTANCE * 0.75f, MAX_DISTANCE, dist);
			float flicker = clamp(f.flicker, 0.3f, 1.2f);
			if (f.creature) {
				// Example: shown 1, distFade 1, flicker 1, opacity setting 1 gives base = 1.1;
				// each tongue then scales this by its env.
				float base = f.shown * distFade * (0.6f + 0.5f * flicker) * creatureFactor(f);
				if (base <= 0.003f) {
					continue;
				}
				for (int t = 0; t < CREATURE_TONGUES; t++) {
					creatureTongue(f, t, originX, originY);
					float env = tongue[5];
					float ti = base * env;
					// Tongues near the start or end of their cycle are skipped, as are whole
					// creature fires below the threshold.
					if (ti <= 0.003f) continue;
					float tr = tongue[3], th = tongue[4];
					float bx = tongue[0], by = tongue[1], bz = tongue[2];
					float tb = (float) Math.sqrt(tr * tr + th * th * 0.25f);
					if (frustum != null && frustum.sphereInFrustum(bx + originX, by + th * 0.5f, bz + originY, tb)
							== 0) continue;
					if (vbo == null) {
						vbo = nextBuffer();
						out = vbo.lock();
						written = 0;
					}
					// Each tongue gets its own seed offset (0.137 per index) so the shader varies
					// them, and a card offset of 0.35 of its bound.
					writeFlameAt(out, bx, by, bz, tr, th, f.seed + t * 0.137f, 0.35f,
							bx, by + th * 0.5f, bz, tb, camX - originX, camH, camY - originY, ti);
					drawn++;
					if (++written == QUADS_PER_BUFFER) {
						flush(queue, vbo, written);
						vbo = null;
					}
				}
				// Creature fires are fully handled by the tongue loop and never reach the
				// single-card path.
				continue;
			}
			// Example: shown 1, distFade 1, flicker 1 gives intensity 1.15; flicker is clamped to
			// 0.3..1.2 first.
			float intensity = f.shown * distFade * (0.55f + 0.6f * flicker) * creatureFactor(f);
			if (intensity <= 0.003f) continue;

			if (vbo == null) {
				vbo = nextBuffer();
				out = vbo.lock();
				written = 0;
			}
			writeFlame(out, f, cx - originX, ch, cy - originY, bound, camX - originX, camH,
					camY - originY, intensity, originX, originY);
			drawn++;
			if (++written == QUADS_PER_BUFFER) {
				flush(queue, vbo, written);
				vbo = null;
			}
		}

		// Embers are drawn last and unsorted, culled with a fixed 0.1 radius sphere.
		for (int i = 0; i < emberCount; i++) {
			if (frustum != null && frustum.sphereInFrustum(ex[i], eh[i], ey[i], 0.1f) == 0) continue;
			if (vbo == null) {
				vbo = nextBuffer();
				out = vbo.lock();
				written = 0;
			}
			writeEmber(out, i, originX, originY, camX, camH, camY);
			if (++written == QUADS_PER_BUFFER) {
				flush(queue, vbo, written);
				vbo = null;
			}
		}
		// Flushes the partly filled last buffer, if any.
		if (vbo != null) flush(queue, vbo, written);

		// Logs once per session, at the first frame that draws a flame.
		if (!loggedFirstDraw && drawn > 0) {
			loggedFirstDraw = true;
			logger.info("FireFX: first fire drawn (" + drawn + " flames, " + emberCount + " embers)");
		}
	}

	/* ------------------------------------------------------------- simulation */

	private void spawnSmoke(Fire f, float dt, float dist, World world) {
		/* z daleka mniej, ale wiekszych klebow */
		final boolean lod = dist > 150f;
		// Beyond 150 units puffs are emitted at half the rate but 1.35 times larger.
		final float lodSize = lod ? 1.35f : 1f;
		// Example: an open fire of radius 0.5 at full shown emits 6 puffs per second with no gust,
		// or 3 beyond 150 units; the radius factor is clamped to 0.5..3.
		float rate = (f.enclosed ? 7f : 6f) * clamp(f.radius / 0.5f, 0.5f, 3f) * f.shown
				* (lod ? 0.5f : 1f);
		// The two sines sum to -1.6..1.6, so the rate swings between 44% and 156%.
		final float gust = (float) (Math.sin(time * 0.43f + f.seed * 31f)
				+ 0.6f * Math.sin(time * 1.13f + f.seed * 17f));
		rate *= 1f + 0.35f * gust;
		f.smokeAcc += rate * dt;
		// Below one whole puff, the fraction is kept for the next frame.
		if (f.smokeAcc < 1f) return;

		// Enclosed sources emit above their offset; open ones at 70% of the flame height.
		final float srcH = f.smokeOffset > 0f ? (f.h + f.smokeOffset + 0.4f) : (f.h + f.height * 0.7f);

		/* w jaskini dym zatrzymuje sie pod stropem */
		float ceiling = 1.0e9f;
		// For negative layers the ceiling is read from the cave buffer at tile x/4, y/4. Cave exit
		// tiles and any exception leave the ceiling effectively unbounded.
		if (f.layer < 0) {
			try {
				CaveDataBuffer cave = world.getCaveBuffer();
				if (cave.getTileType((int) f.x / 4, (int) f.y / 4) != Tiles.Tile.TILE_CAVE_EXIT) {
					ceiling = cave.getInterpolatedCeiling(f.x, f.y);
				}
			} catch (Throwable ig) { }
		}

		float spread = f.enclosed ? 0.12f : f.radius * 0.35f;
		while (f.smokeAcc >= 1f) {
			f.smokeAcc -= 1f;
			// When the array is full the accumulator is still drained, so no backlog bursts out
			// later.
			if (smokeCount >= MAX_SMOKE) continue;
			int i = smokeCount++;
			float a = random.nextFloat() * 6.2832f;
			float rr = (float) Math.sqrt(random.nextFloat()) * spread;
			sx[i] = f.x + (float) Math.cos(a) * rr;
			sy[i] = f.y + (float) Math.sin(a) * rr;
			sh[i] = srcH + random.nextFloat() * 0.15f;
			svx[i] = (random.nextFloat() - 0.5f) * 0.4f;
			svy[i] = (random.nextFloat() - 0.5f) * 0.4f;
			svh[i] = (f.enclosed ? 2.0f : 1.6f) + random.nextFloat() * 0.6f;
			sAge[i] = 0f;
			sLife[i] = 16f + random.nextFloat() * 8f;
			sSeed[i] = random.nextFloat();
			// Start radius: 0.32 for enclosed fires, otherwise 0.22 to 0.37 growing with radius,
			// then scaled by LOD and a random 0.7..1.4.
			sR0[i] = (f.enclosed ? 0.32f : 0.22f + 0.15f * clamp(f.radius - 0.5f, 0f, 1f)) * lodSize * (0.7f + 0.7f * random.nextFloat());
			// Creature smoke is scaled by its own setting, clamped to 0..1.
			sA0[i] = (0.24f + 0.22f * random.nextFloat()) * (1f + 0.15f * gust)
					* (f.creature ? clamp(com.torlenor.mod.client.graphics.SkloGraphics.creatureFireSmoke, 0f, 1f) : 1f);
			sSpin[i] = random.nextFloat() * 6.2832f;
			sSpinRate[i] = (random.nextFloat() - 0.5f) * 0.30f;
			sSrcH[i] = srcH;
			sFireH[i] = f.h;
			sCeil[i] = ceiling;
			// Open fires start brighter with more flicker (0.45..1); enclosed ones use a fixed
			// 0.35.
			sGlow[i] = f.enclosed ? 0.35f : clamp(0.45f + 0.5f * clamp(f.flicker, 0f, 1.2f), 0f, 1f);
		}
	}

	private void simulateSmoke(float dt, float windX, float windY) {
		// With dt 0 nothing ages, which keeps the first frame static.
		if (dt <= 0f || smokeCount == 0) return;
		// Exponential blend factors that stay frame-rate independent; at dt 0.016, kUp ≈ 0.019 per
		// frame.
		final float kUp = 1f - (float) Math.exp(-1.2f * dt);
		final float kSide = 1f - (float) Math.exp(-0.7f * dt);
		int n = 0;
		for (int i = 0; i < smokeCount; i++) {
			sAge[i] += dt;
			if (sAge[i] >= sLife[i]) continue;
			final float age = sAge[i];

			/* wznoszenie slabnie z wiekiem */
			final float targetUp = 0.55f + 2.0f * (float) Math.exp(-age / 6.0f);
			// Target rise speed falls from 2.55 at birth to 1.29 at age 6 and tends to 0.55.
			svh[i] += (targetUp - svh[i]) * kUp;
			/* wiatr dziala silniej wyzej nad zrodlem */
			final float above = Math.max(sh[i] - sSrcH[i], 0f);
			// Wind has no effect at the source height, reaches full strength 10 units above it,
			// and grows slowly after that up to the 1.25 cap.
			final float shear = Math.min((float) Math.pow(above / 10f, 0.27f), 1.25f);
			final float s = sSeed[i] * 40f;
			// Random swirl strength builds over the first 5 seconds.
			final float eddy = 0.55f * Math.min(age / 5f, 1f);
			float tx = (float) Math.sin(time * 0.7f + s + age * 0.9f) * eddy;
			float ty = (float) Math.cos(time * 0.6f + s * 1.3f + age * 0.8f) * eddy;
			svx[i] += (windX * shear + tx - svx[i]) * kSide;
			svy[i] += (windY * shear + ty - svy[i]) * kSide;
			sx[i] += svx[i] * dt;
			sy[i] += svy[i] * dt;
			sh[i] += svh[i] * dt;
			sSpin[i] += sSpinRate[i] * dt;

			/* pod stropem dym staje i szybciej sie starzeje */
			final float r = smokeRadius(i);
			// Caps the centre so the puff's upper edge stays below the ceiling; under it the puff
			// stops rising.
			final float top = sCeil[i] - 0.3f - r * 0.4f;
			if (sh[i] > top) {
				sh[i] = top;
				svh[i] = 0f;
				// Together with the normal step, a capped puff ages 4 times as fast.
				sAge[i] += dt * 3f;
			}

			// Live puffs are copied down over dead ones, keeping spawn order and a packed prefix.
			if (n != i) {
				sx[n] = sx[i]; sy[n] = sy[i]; sh[n] = sh[i];
				svx[n] = svx[i]; svy[n] = svy[i]; svh[n] = svh[i];
				sAge[n] = sAge[i]; sLife[n] = sLife[i]; sSeed[n] = sSeed[i];
				sR0[n] = sR0[i]; sA0[n] = sA0[i];
				sSpin[n] = sSpin[i]; sSpinRate[n] = sSpinRate[i];
				sSrcH[n] = sSrcH[i]; sFireH[n] = sFireH[i]; sCeil[n] = sCeil[i]; sGlow[n] = sGlow[i];
			}
			n++;
		}
		smokeCount = n;
	}

	private float smokeRadius(int i) {
		float age = sAge[i];
		// Example: sR0 0.3 at age 4 gives 0.3 + 1.2 + 0.32 = 1.82.
		return sR0[i] + 0.6f * (float) Math.sqrt(age) + 0.08f * age;
	}

	/**
	 * Writes one camera-facing quad whose opacity and glow come from the puff's age and height.
	 */
	private void writeSmoke(FloatBuffer out, int i, float dist, float originX, float originY,
			float camX, float camH, float camY) {
		final float age = sAge[i];
		final float t = age / sLife[i];
		final float r = smokeRadius(i);
		// Fades in over 1.1 s, fades out over the second half of its life, and thins with age
		// through the last factor (1 at birth, 0.4 + 0.6/4.2 at age 16).
		float opacity = sA0[i] * smoothstep(0f, 1.1f, age) * (1f - smoothstep(0.5f, 1.0f, t))
				* (0.4f + 0.6f / (1f + 0.2f * age));
		// Fades with distance between 240 and 400 units.
		opacity *= 1f - smoothstep(SMOKE_DISTANCE * 0.6f, SMOKE_DISTANCE, dist);
		/* poswiata ognia gasnie z wysokoscia nad zrodlem */
		float glow = sGlow[i] * (float) Math.exp(-Math.max(sh[i] - sFireH[i] - 0.5f, 0f) / 3.2f);

		/* billboard zwrocony do kamery */
		float cx = sx[i] - originX, cy = sh[i], cz = sy[i] - originY;
		float tx = camX - originX - cx, ty = camH - cy, tz = camY - originY - cz;
		float td = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
		// With the camera at the puff centre, a fixed direction avoids dividing by zero.
		if (td < 0.0001f) { tx = 0f; ty = 0f; tz = 1f; }
		else { tx /= td; ty /= td; tz /= td; }
		float ux = 0f, uy = 1f, uz = 0f;
		// When the view is nearly vertical, world up is swapped for x so the cross product does
		// not vanish.
		if (Math.abs(ty) > 0.999f) { ux = 1f; uy = 0f; }
		float qx = uy * tz - uz * ty, qy = uz * tx - ux * tz, qz = ux * ty - uy * tx;
		float ql = (float) Math.sqrt(qx * qx + qy * qy + qz * qz);
		qx /= ql; qy /= ql; qz /= ql;
		float ax = ty * qz - tz * qy, ay = tz * qx - tx * qz, az = tx * qy - ty * qx;

		// Each vertex carries the corner position, the centre, four shading values, the corner
		// coordinates, the radius and a mode float that the shader reads (0 flame, 1 ember, 2
		// smoke).
		for (float[] c : CORNERS) {
			out.put(cx + (qx * c[0] + ax * c[1]) * r)
					.put(cy + (qy * c[0] + ay * c[1]) * r)
					.put(cz + (qz * c[0] + az * c[1]) * r);
			out.put(cx).put(cy).put(cz);
			out.put(glow).put(opacity).put(sSeed[i]).put(sSpin[i]);
			out.put(c[0]).put(c[1]).put(r).put(2f);   /* tryb 2: dym */
		}
	}

	/* Kierunek i kolor slonca oraz ambient sceny; przy bledzie zostaja domyslne. */
	private void bindSceneLight(Program program, ProgramBindings bindings) {
		// Defaults used when reading the sun data fails.
		float dx = 0.3f, dy = 0.8f, dz = 0.3f;
		float sr = 0.8f, sg = 0.8f, sb = 0.8f;
		float ar = 0.4f, ag = 0.4f, ab = 0.45f;
		try {
			// Reads direction from indices 0..2, colour from 4..6 and ambient from 8..10.
			final FloatBuffer sun = StateUniformManager.get().getSunData();
			dx = sun.get(0);
			dy = sun.get(1);
			dz = sun.get(2);
			sr = sun.get(4);
			sg = sun.get(5);
			sb = sun.get(6);
			ar = sun.get(8);
			ag = sun.get(9);
			ab = sun.get(10);
		} catch (Throwable ig) {
			/* zostaja domyslne */
		}
		float l = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
		// A zero-length direction falls back to straight up.
		if (l > 1.0e-5f) {
			dx /= l;
			dy /= l;
			dz /= l;
		} else {
			dx = 0f;
			dy = 1f;
			dz = 0f;
		}
		put4(sunDirUniform, dx, dy, dz, 0f);
		put4(sunColorUniform, sr, sg, sb, 0f);
		put4(ambientUniform, ar, ag, ab, 0f);
		Uniform u = program.getUniformByName("fxSunDir");
		if (u != null) bindings.bindUniformFloat(u, sunDirUniform);
		u = program.getUniformByName("fxSunColor");
		if (u != null) bindings.bindUniformFloat(u, sunColorUniform);
		u = program.getUniformByName("fxAmbient");
		if (u != null) bindings.bindUniformFloat(u, ambientUniform);
	}

	private static void put4(FloatBuffer b, float x, float y, float z, float w) {
		// Clear, fill and rewind, so the binding reads the four values from the start.
		b.clear();
		b.put(x).put(y).put(z).put(w);
		b.rewind();
	}

	/* ------------------------------------------------------------ embers */

	private void spawnEmbers(Fire f, float dt) {
		// Example: radius 0.5, shown 1, flicker 1 on a non-creature fire gives 7 * 1 * 1 * 1.1 =
		// 7.7 emissions per second.
		float rate = 7f * (f.radius / 0.5f) * f.shown * (0.6f + 0.5f * clamp(f.flicker, 0f, 1.2f))
				* creatureFactor(f);
		f.emberAcc += rate * dt;
		while (f.emberAcc >= 1f) {
			f.emberAcc -= 1f;
			/* czasem wyrzut kilku iskier naraz */
			int burst = random.nextFloat() < 0.15f ? 3 + random.nextInt(4) : 1;
			// The cap stops a burst partway; excess embers are simply not created.
			for (int b = 0; b < burst && emberCount < MAX_EMBERS; b++) {
				int i = emberCount++;
				float a = random.nextFloat() * 6.2832f;
				float rr = (float) Math.sqrt(random.nextFloat()) * f.radius * 0.6f;
				ex[i] = f.x + (float) Math.cos(a) * rr;
				ey[i] = f.y + (float) Math.sin(a) * rr;
				eh[i] = f.h + 0.05f + random.nextFloat() * 0.25f * f.height;
				float pop = burst > 1 ? 1.6f : 1.0f;
				evx[i] = (random.nextFloat() - 0.5f) * 0.6f * pop;
				evy[i] = (random.nextFloat() - 0.5f) * 0.6f * pop;
				evh[i] = (0.9f + random.nextFloat() * 1.3f) * pop;
				eAge[i] = 0f;
				eLife[i] = 0.7f + random.nextFloat() * 1.6f;
				eSeed[i] = random.nextFloat();
				eHeat[i] = 0.75f + random.nextFloat() * 0.5f;
				eSize[i] = 0.006f + random.nextFloat() * 0.007f;
			}
		}
	}

	private void simulateEmbers(float dt, float windX, float windY) {
		if (dt <= 0f || emberCount == 0) return;
		// Velocity keeps a share of exp(-1.8 dt) each frame, and the horizontal parts are pulled
		// toward the wind.
		float dragK = (float) Math.exp(-1.8f * dt);
		int n = 0;
		for (int i = 0; i < emberCount; i++) {
			eAge[i] += dt;
			if (eAge[i] >= eLife[i]) continue;
			// Lift runs from 1.7 at birth through zero at about 77% of life down to -0.5, so
			// embers end up sinking.
			float t = eAge[i] / eLife[i];
			/* wypor slabnie z wiekiem i przechodzi w opadanie */
			float lift = 2.2f * (1f - t) - 0.5f;
			float s = eSeed[i] * 50f;
			float turbX = (float) (Math.sin(time * 3.1f + s) + 0.6f * Math.sin(time * 7.3f + s * 1.7f)) * 1.6f;
			float turbY = (float) (Math.cos(time * 2.7f + s * 1.3f) + 0.6f * Math.cos(time * 6.1f + s * 2.3f)) * 1.6f;
			float windDrive = (turbX + windX) * dt;
			// Turbulence of up to about 2.56 is added each frame, and drag pulls the speed toward
			// the wind.
			evx[i] = (evx[i] + windDrive) * dragK + windX * (1f - dragK);
			evy[i] = (evy[i] + (turbY + windY) * dt) * dragK + windY * (1f - dragK);
			// Vertical motion gets lift and drag but no wind.
			evh[i] = (evh[i] + lift * dt) * dragK;
			ex[i] += evx[i] * dt;
			ey[i] += evy[i] * dt;
			eh[i] += evh[i] * dt;
			// Live embers are copied down over dead ones to keep the arrays packed.
			if (n != i) {
				ex[n] = ex[i]; ey[n] = ey[i]; eh[n] = eh[i];
				evx[n] = evx[i]; evy[n] = evy[i]; evh[n] = evh[i];
				eAge[n] = eAge[i]; eLife[n] = eLife[i]; eSeed[n] = eSeed[i];
				eHeat[n] = eHeat[i]; eSize[n] = eSize[i];
			}
			n++;
		}
		emberCount = n;
	}

	/* ------------------------------------------------------------ flame quads */

	private void writeFlame(FloatBuffer out, Fire f, float cx, float cy, float cz, float bound,
			float camX, float camY, float camZ, float intensity, float originX, float originY) {
		// The card base sits 0.1 below the fire height. Enclosed fires push the card only 0.2 of
		// the bound toward the camera, others 0.85.
		writeFlameAt(out, f.x - originX, f.h - 0.1f, f.y - originY, f.radius, f.height, f.seed,
				f.enclosed ? 0.2f : 0.85f, cx, cy, cz, bound, camX, camY, camZ, intensity);
	}

	/* Karta plomienia zwrocona do kamery, dobrana tak, by zakryla sfere (cx,cy,cz,bound). */
	private void writeFlameAt(FloatBuffer out, float baseX, float baseY, float baseZ, float radius,
			float height, float seed, float cardOffset, float cx, float cy, float cz, float bound,
			float camX, float camY, float camZ, float intensity) {
		// Direction from the culling sphere centre to the camera, in render-origin-relative
		// coordinates.
		float tx = camX - cx, ty = camY - cy, tz = camZ - cz;
		final float d = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);

		final float pcx, pcy, pcz;
		final float pr;
		// When the camera is within 1.15 * bound + 0.25 of the centre, a card of radius 0.6 is
		// placed 0.15 in front of the camera, so a flame around the viewer still fills the screen.
		if (d < bound * 1.15f + 0.25f) {
			/* kamera w plomieniu: karta tuz przed kamera */
			final float place = 0.15f;
			if (hasForward) {
				tx = -forward[0];
				ty = -forward[1];
				tz = -forward[2];
			} else {
				final float nd = Math.max(d, 0.001f);
				tx /= nd;
				ty /= nd;
				tz /= nd;
			}
			pcx = camX - tx * place;
			pcy = camY - ty * place;
			pcz = camZ - tz * place;
			pr = place * 4.0f;
		} else {
			tx /= d;
			ty /= d;
			tz /= d;
			final float offset = bound * cardOffset;
			pcx = cx + tx * offset;
			pcy = cy + ty * offset;
			pcz = cz + tz * offset;
			final float dCard = d - offset;
			// Makes the card just cover the sphere's silhouette seen from the camera, plus 4%.
			// Example: bound 1, d 10, offset 0.85 gives dCard 9.15 and pr = 9.15/9.95 * 1.04 ≈
			// 0.96; this branch guarantees d > bound.
			pr = bound * dCard / (float) Math.sqrt(d * d - bound * bound) * 1.04f;
		}

		float ux = 0f, uy = 1f, uz = 0f;
		// When looking nearly straight up or down, world x replaces world up so the side axis
		// stays defined.
		if (Math.abs(ty) > 0.99f) {
			ux = 1f;
			uy = 0f;
		}
		float sx = uy * tz - uz * ty, sy = uz * tx - ux * tz, sz = ux * ty - uy * tx;
		float sl = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
		sx /= sl;
		sy /= sl;
		sz /= sl;
		float ax = ty * sz - tz * sy, ay = tz * sx - tx * sz, az = tx * sy - ty * sx;

		// Each vertex carries the flame base, radius, height, seed and intensity for the shader;
		// the mode float 0 marks a flame.
		for (float[] c : CORNERS) {
			out.put(pcx + (sx * c[0] + ax * c[1]) * pr)
					.put(pcy + (sy * c[0] + ay * c[1]) * pr)
					.put(pcz + (sz * c[0] + az * c[1]) * pr);
			out.put(baseX).put(baseY).put(baseZ);
			out.put(radius).put(height).put(seed).put(intensity);
			out.put(c[0]).put(c[1]).put(0f).put(0f);   /* tryb 0: plomien */
		}
	}

	/* Kierunek patrzenia z macierzy widoku: kandydat, ktorego punkt 10 m przed kamera lezy w calosci we frustum. */
	private boolean viewForward(Frustum frustum, float camX, float camH, float camY) {
		// Without a frustum there is no view matrix, and writeFlameAt falls back to the direction
		// toward the flame.
		if (frustum == null) return false;
		final float[] m = frustum.modelviewMatrix;
		// Tries the third axis read as a row and as a column, with both signs. The first whose
		// point 10 units ahead fully contains a 2.5 sphere (result 2) is taken as forward.
		final float[][] candidates = {
				{ -m[2], -m[6], -m[10] },
				{ -m[8], -m[9], -m[10] },
				{ m[2], m[6], m[10] },
				{ m[8], m[9], m[10] },
		};
		for (float[] c : candidates) {
			float l = (float) Math.sqrt(c[0] * c[0] + c[1] * c[1] + c[2] * c[2]);
			if (l <= 0.0001f) continue;
			float fx = c[0] / l, fh = c[1] / l, fy = c[2] / l;
			if (frustum.sphereInFrustum(camX + fx * 10f, camH + fh * 10f, camY + fy * 10f, 2.5f) == 2) {
				forward[0] = fx;
				forward[1] = fh;
				forward[2] = fy;
				return true;
			}
		}
		return false;
	}

	/* --------------------------------------------------------- ember quads */

	/* Iskra jako smuga wzdluz predkosci, zwrocona do kamery. */
	private void writeEmber(FloatBuffer out, int i, float originX, float originY,
			float camX, float camH, float camY) {
		// Age fraction from 0 to 1 over the ember's life.
		float t = eAge[i] / eLife[i];
		// Heat drops to a quarter of its start value by the end of life.
		float heat = eHeat[i] * (1f - 0.75f * t);
		// Brightens over the first 0.05 s, fades over the last 35% of life, and pulses by ±25%.
		float glow = (1f - smoothstep(0.65f, 1.0f, t)) * smoothstep(0f, 0.05f, eAge[i]);
		glow *= 0.75f + 0.25f * (float) Math.sin(time * 14f + eSeed[i] * 40f);

		float bright = 2.6f * glow * heat;
		// Red follows brightness, while green and blue rise with heat squared, so hotter embers
		// shift toward yellow.
		float cr = bright, cg = bright * (0.12f + 0.42f * heat * heat), cb = bright * 0.04f * heat * heat;
		// Core weight is zero below heat 0.6 and full at about 1.27.
		float core = clamp((heat - 0.6f) * 1.5f, 0f, 1f);

		float width = eSize[i];
		float hx = ex[i] - originX, hy = eh[i], hz = ey[i] - originY;
		// The streak trails the head by 0.04 s of velocity, and its centre sits halfway along.
		float lx = evx[i] * 0.04f, ly = evh[i] * 0.04f, lz = evy[i] * 0.04f;
		float cx = hx - lx * 0.5f, cy = hy - ly * 0.5f, cz = hz - lz * 0.5f;   /* srodek smugi */

		float tx = camX - originX - cx, ty = camH - cy, tz = camY - originY - cz;
		float td = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
		if (td < 0.0001f) {
			tx = 0f;
			ty = 0f;
			tz = 1f;
			td = 0.0001f;
		} else {
			tx /= td;
			ty /= td;
			tz /= td;
		}
		/* smuga rzutowana na plaszczyzne prostopadla do kierunku kamery */
		float dot = lx * tx + ly * ty + lz * tz;
		// The streak is projected onto the plane facing the camera, so a streak moving straight at
		// the viewer collapses to a point.
		float ax = lx - tx * dot, ay = ly - ty * dot, az = lz - tz * dot;
		float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);

		/* minimalna szerokosc rosnie z odlegloscia */
		width = Math.max(width, td * 0.0011f);
		float halfLen = len * 0.5f;
		// A collapsed streak uses a fixed side axis and zero length, which draws a square dot.
		if (len > 1e-5f) {
			ax /= len;
			ay /= len;
			az /= len;
		} else {
			float ux = 0f, uy = 1f, uz = 0f;
			if (Math.abs(ty) > 0.99f) {
				ux = 1f;
				uy = 0f;
			}
			float sx = uy * tz - uz * ty, sy = uz * tx - ux * tz, sz = ux * ty - uy * tx;
			float sl = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
			ax = sx / sl;
			ay = sy / sl;
			az = sz / sl;
			halfLen = 0f;
		}
		float sx = ty * az - tz * ay, sy = tz * ax - tx * az, sz = tx * ay - ty * ax;
		// Along the streak the quad reaches one width past each end, and segment tells the shader
		// the length-to-width ratio.
		float along = halfLen + width;
		float segment = halfLen / width;
		for (float[] c : CORNERS) {
			out.put(cx + sx * c[0] * width + ax * c[1] * along)
					.put(cy + sy * c[0] * width + ay * c[1] * along)
					.put(cz + sz * c[0] * width + az * c[1] * along);
			// Embers need no base point, so zeros fill those slots.
			out.put(0f).put(0f).put(0f);
			out.put(cr).put(cg).put(cb).put(core);
			out.put(c[0]).put(c[1]).put(segment).put(1f);   /* tryb 1: iskra */
		}
	}

	/* -------------------------------------------------------- vbo rotation */

	private VertexBuffer nextBuffer() {
		// Reuses pooled buffers in order and creates a new one only when the frame needs more than
		// any earlier frame.
		if (buffersUsed < buffers.size()) return buffers.get(buffersUsed++);
		VertexBuffer vbo = VertexBuffer.create(VertexBuffer.Usage.EFFECT,
				QUADS_PER_BUFFER * 4, true, false, true, true, false, 4, 0, true, true);
		buffers.add(vbo);
		buffersUsed++;
		return vbo;
	}

	private void flush(Queue queue, VertexBuffer vbo, int quads) {
		// The buffer is always unlocked, even when empty; only a non-empty buffer is queued.
		vbo.unlock();
		if (quads <= 0) return;
		final MaterialInstance mat = material;

		Primitive p = queue.reservePrimitive();
		p.type = Primitive.Type.QUADS;
		p.vertex = vbo;
		p.index = null;
		p.offset = 0;
		p.num = quads;
		p.texture[0] = null;
		p.texturematrix = null;
		p.lightManager = null;
		p.setDefaultState();
		p.depthtest = Primitive.TestFunc.LESSEQUAL;
		// Depth test is on but depth writes are off, so fire is hidden by scene geometry while
		// blended layers do not cut into each other.
		p.depthwrite = false;
		p.blendmode = Primitive.BlendMode.ALPHABLEND;
		p.nolight = true;
		p.nofog = true;
		p.twosided = true;
		p.setColor(1f, 1f, 1f, 1f);
		p.materialInstance = mat;
		p.program = mat.getProgram();
		p.bindings = mat.getProgramBindings();
		queue.queue(p, identity);
	}

	/* ------------------------------------------------------------ math utils */

	private static float clamp(float v, float lo, float hi) {
		// NaN fails both comparisons and is returned unchanged.
		return v < lo ? lo : (v > hi ? hi : v);
	}

	private static float clampAbs(float v, float max) {
		return clamp(v, -max, max);
	}

	private static float smoothstep(float e0, float e1, float x) {
		// Hermite ramp: for e0 0, e1 1.1 and x 0.55, tt = 0.5 and the result is 0.5.
		float tt = clamp((x - e0) / (e1 - e0), 0f, 1f);
		return tt * tt * (3f - 2f * tt);
	}
}
