/*
 * Runs event firework shells, keyed by their Effect. The caller ticks each effect every frame; the
 * first tick builds a Shell, which rolls its flight and colours and posts a Rocket emitter to
 * SkyFX. Once the burst time passes, the shell's own tick posts a Burst emitter and later plays
 * the boom, delayed by the sound's travel time. The shells map is state shared by tick and the
 * light accessors, so lightColor, lightX, lightY and lightH give a real light only while a shell
 * exists and has burst. All flight maths uses one constant upward deceleration, so rocket, smoke
 * and burst height agree.
 */
package com.torlenor.mod.client.graphics.fx;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.effects.Effect;
import com.torrodex.client.sound.FixedSoundSource;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.logging.Logger;

/**
 * Event fireworks &mdash; coloured aerial shells. Each shell fires a rocket that decelerates upward with a smoke trail
 * and bursts near its apex into particles emitted through SkyFX.
 */
public final class Fireworks {

	private Fireworks()
	{
	}

	private static final Logger logger = Logger.getLogger(Fireworks.class.getName());

	// tuning
	private static final float SPEED_OF_SOUND = 343f;      // metres per second
	/**
	 * Both the launch speed and every height formula derive from this value; the 12 in those
	 * formulas is half of it.
	 */
	private static final float ROCKET_DECEL   = 24f;       // metres per second^2

	/**
	 * Event colour palette, plain RGB.
	 */
	private static final float[][] PALETTE = {
			{1.00f, 0.10f, 0.06f}, // red
			{1.00f, 0.55f, 0.12f}, // amber
			{0.20f, 1.00f, 0.28f}, // green
			{0.22f, 0.42f, 1.00f}, // blue
			{0.70f, 0.22f, 1.00f}, // violet
			{0.92f, 0.94f, 1.00f}, // white
			{1.00f, 0.32f, 0.02f}, // deep orange / red
			{0.15f, 0.92f, 1.00f}, // cyan
			{1.00f, 0.30f, 0.66f}, // rose
	};

	// ---- event state ----

	// per effect shell state
	private static final Map<Effect, Shell> shells = Collections.synchronizedMap(new WeakHashMap<Effect, Shell>());

	// Seconds a burst keeps lighting the sky after it bursts.
	private static final float LIGHT_SECONDS = 2.4f;

	// light attenuation modifier for the burst light
	public static final int LIGHT_MODIFIER = 400;

	/**
	 * Clamped to at least 0.2, so sizes, heights and drift never collapse to zero or go negative
	 * when fireworksScale is set low.
	 */
	static float scale()
	{
		return Math.max(0.2f, SkloGraphics.fireworksScale);
	}

	/**
	 * @return true while the shell is still alive; false when it should be removed.
	 * @param effect the mod effect instance this shell belongs to.
	 * @param x      launch x position.
	 * @param y      launch y position.
	 * @param groundH ground height, used as the shell's base.
	 */
	public static boolean tick(Effect effect, float x, float y, float groundH, int type) {
		try {
			Shell shell = shells.get(effect);
			// The first call for an effect fixes launch position, ground height and type; later
			// calls' x, y, groundH and type are ignored.
			if (shell == null) { shell = new Shell(effect, x, y, groundH, type); shells.put(effect, shell); }
			boolean alive = shell.tick();
			if (!alive) shells.remove(effect);
			return alive;
		} catch (Throwable t) {
			// Throwable is caught, not just Exception, so any failure drops the shell and reports
			// it as dead.
			logger.severe("Fireworks: shell failed, dropping it: " + t);
			shells.remove(effect);
			return false;
		}
	}

	/**
	 * Writes this firework's additive light colour for effect into out. Always alpha 1, black when there is no shell
	 * or it has not burst yet.
	 */
	public static void lightColor(Effect effect, Color out)
	{
		Shell shell = shells.get(effect);
		float k = 0f;
		float[] c = null;
		if (shell != null && shell.burst)
		{
			float t = (System.nanoTime() - shell.burstNanos) * 1e-9f;
			// Brightness k is 3.2 + 0.9 = 4.1 at t = 0 and about 1.18 + 0.82 = 2.0 at t = 0.22 s.
			// Past 2.4 s only the vanishing exponential tail remains.
			k = 3.2f * (float)Math.exp(-t / 0.22f)   // bloom
					+ 0.9f * Math.max(0f, 1f - t / LIGHT_SECONDS);     // flare and after glow
			c = shell.lightTint;
		}
		// Without a burst shell c is null and every channel is 0, so the light adds nothing.
		out.r = c != null ? c[0] * k : 0f;
		out.g = c != null ? c[1] * k : 0f;
		out.b = c != null ? c[2] * k : 0f;
		out.a = 1f;
	}

	// position of the burst light; without a shell the height is far below ground
	public static float lightX(Effect effect) { Shell shell = shells.get(effect); return shell != null ? shell.bx : 0f; }
	public static float lightY(Effect effect) { Shell shell = shells.get(effect); return shell != null ? shell.by : 0f; }
	// burst height, capped at 40 m above the launch point
	public static float lightH(Effect effect) { Shell shell = shells.get(effect); return shell != null ? Math.min(shell.bh, shell.h0 + 40f) : -10000f; }

	/**
	 * a shell: rocket -> apex burst, owner of the geometry, RNG and palette.
	 * All particles are emitted through SkyFX.
	 */
	private static final class Shell {
		final WeakReference<Effect> effect;
		final World world;
		final Random rnd;
		final int type;

		final long startNanos;
		// launch / burst geometry, metres
		final float x0, y0, h0;
		final float driftX, driftY;
		final float v0;          // launch velocity
		final float burstTime;   // launch to burst, seconds
		final float bx, by, bh;  // burst point

		final float[] colorA, colorB, colorC;
		final float[] lightTint; // whitened colorA, the colour of the burst light
		/**
		 * Written by tick and read by lightColor; volatile makes these writes visible to other
		 * threads.
		 */
		volatile boolean burst = false;
		volatile long burstNanos;
		float soundDelay; // seconds from burst to the audible boom, set at burst
		boolean soundPlayed = false;

		Shell(Effect effect, float x, float y, float groundH, int type) {
			this.effect = new WeakReference<Effect>(effect);
			this.world = effect.getWorld();
			// Seeded per shell from the clock mixed with the effect's identity hash, so shells
			// created in the same instant still roll differently.
			this.rnd = new Random(System.nanoTime() ^ (System.identityHashCode(effect) * 0x9E3779B97F4A7C15L));
			this.type = type;
			this.startNanos = System.nanoTime();

			float s = scale();
			this.x0 = x;
			this.y0 = y;
			// launch from just above the ground
			this.h0 = groundH + 1f;

			// apex height above the launch point, chosen so that the burst happens at the rolled height
			float apex = (200f + 70f * rnd.nextFloat()) * s / 0.96f;
			// From v^2 = 2ad, this launch speed would bring the rocket to rest exactly at the
			// apex.
			this.v0 = (float)Math.sqrt(2f * ROCKET_DECEL * apex);

			this.burstTime = (v0 / ROCKET_DECEL) * 0.8f;   // burst at 80% of the time to apex
			// small horizontal drift
			this.driftX = (rnd.nextFloat() * 2f - 1f) * 3f * s;
			this.driftY = (rnd.nextFloat() * 2f - 1f) * 3f * s;
			this.bx = x0 + driftX * burstTime;
			this.by = y0 + driftY * burstTime;
			this.bh = h0 + v0 * burstTime - 12f * burstTime * burstTime; // 0.96 of the apex height

			int a = rnd.nextInt(PALETTE.length);
			// Adding 1 plus 0..7 modulo 9 guarantees colorB differs from colorA and colorC from
			// colorB, though colorC may repeat colorA. For example, a = 8 with a roll of 0 gives b
			// = 0.
			int b = (a + 1 + rnd.nextInt(PALETTE.length - 1)) % PALETTE.length;
			int c = (b + 1 + rnd.nextInt(PALETTE.length - 1)) % PALETTE.length;
			this.colorA = PALETTE[a];
			this.colorB = PALETTE[b];
			this.colorC = PALETTE[c];
			// For example, red {1, 0.10, 0.06} whitened by 0.35 gives {1, 0.415, 0.389}.
			this.lightTint = whiten(colorA, 0.35f);

			// launch emitter
			SkyFX.post(new Rocket(this));
		}

		/** @return true until the boom has played and the burst light has faded. */
		boolean tick() {
			long now = System.nanoTime();
			float elapsed = (now - startNanos) * 1e-9f;

			// The burst happens on the first tick at or after burstTime, so its exact moment
			// depends on how often the caller ticks.
			if (!burst && elapsed >= burstTime)
			{
				burst = true;
				burstNanos = System.nanoTime();
				SkyFX.post(new Burst(this));

				// delay the boom by the sound's travel time to the player, capped at 3 s
				float dx = bx - world.getPlayerPosX(), dy = by - world.getPlayerPosY(), dh = bh - world.getPlayerPosH();
				// For example, a burst 686 m from the player gives a 2 s delay, and anything
				// beyond about 1029 m is capped at 3 s.
				soundDelay = Math.min(3.0f, (float)Math.sqrt(dx * dx + dy * dy + dh * dh) / SPEED_OF_SOUND);
			}
			// fire the boom when the sound has reached the player
			if (burst && !soundPlayed && (System.nanoTime() - burstNanos) * 1e-9f >= soundDelay)
			{
				soundPlayed = true;
				world.getSoundEngine().play("sound.effect.fireworks", new FixedSoundSource(bx, by, bh), 1f, 5.0f, 1f, false, false);
			}
			// The shell stays alive until the boom has played and 2.4 s have passed since the
			// burst. After the burst it therefore lives max(soundDelay, 2.4 s), at most 3 s.
			return !((soundPlayed) && ((System.nanoTime() - burstNanos) * 1e-9f >= LIGHT_SECONDS));
		}

		/**
		 * Blends an RGB toward white by w (0 = unchanged, 1 = white).
		 */
		float[] whiten(float[] c, float w) {
			// Returns a new array, so palette entries are never modified.
			return new float[] { c[0] + (1f - c[0]) * w, c[1] + (1f - c[1]) * w, c[2] + (1f - c[2]) * w };
		}
	}

	// ---- launch: SkyFX emitter, owns the flare and the rising smoke ----

	private static final class Rocket implements SkyFX.Emitter {
		final Shell s;
		float elapsed = 0f, smokeAcc = 0f;
		boolean launched = false;

		Rocket(Shell shell) { this.s = shell; }

		@Override
		public boolean update(SkyFX fx, float dt) {
			float sc = scale();
			// The flare is spawned once, on the first update, with the shell's launch velocity and
			// a lifetime of burstTime, so it ends where the burst begins.
			if (!launched)
			{
				launched = true;
				// the flare, decelerating upward until the burst
				int head = fx.spawn(0, s.x0, s.y0, s.h0, s.driftX, s.driftY, s.v0, s.burstTime);
				fx.physics(head, 0f, 2.4464831f);   // ROCKET_DECEL / 9.81
				fx.color(head, 1.0f, 0.92f, 0.70f, 1.0f, 0.70f, 0.35f);  // hot head, orange end
				fx.size(head, 1.6f * sc, 1.3f * sc);
				fx.look(head, 1.2f, 1.4f, 0.97f);
				fx.streak(head, 0.08f);
				fx.trail(head, 5, 150f);
			}
			elapsed += dt;
			if (elapsed >= s.burstTime) return false;   // the burst emitter takes over

			// exhaust smoke along the flight path, one puff every 0.07 s
			smokeAcc += dt;
			// The accumulator carries its remainder across frames, so puffs stay 0.07 s apart
			// regardless of frame rate and a long frame emits several.
			while (smokeAcc >= 0.07f)
			{
				smokeAcc -= 0.07f;
				// Each puff is back-dated to when its interval ended: with dt = 0.16 s from zero,
				// puffs land at elapsed - 0.09 and elapsed - 0.02. Using the Shell height formula
				// keeps the smoke on the rocket's path, 2 m times scale below it.
				float t = Math.max(0f, elapsed - smokeAcc);
				float h = s.h0 + s.v0 * t - 12f * t * t;
				int p = fx.spawn(1, s.x0 + s.driftX * t, s.y0 + s.driftY * t, h - 2f * sc,
						(fx.random() - 0.5f) * 1.5f, (fx.random() - 0.5f) * 1.5f, 0.6f,
						4.0f + 2.5f * fx.random());
				fx.color(p, 0.70f, 0.42000002f, 0.175f, 0.50f, 0.50f, 0.52f);
				fx.size(p, 2.0f * sc, 8.0f * sc);
				fx.look(p, 0.0f, 0.2f, 0.35f);
				fx.physics(p, 0.6f, 0.0f);
				fx.smoke(p, (fx.random() - 0.5f) * 0.4f, 0.25f);
				fx.flags(p, 2);
			}
			return true;
		}
	}
	// ---- burst + descent: one pass, own lifetime ----

	private static final class Burst implements SkyFX.Emitter {
		final Shell s;
		float elapsed = 0f;
		boolean started = false;
		float glitterAcc = 0f;

		Burst(Shell shell) { this.s = shell; }

		@Override
		public boolean update(SkyFX fx, float dt) {
			if (!started)
			{
				started = true;
				explode(fx);
				return s.type == 9; // only the glitter shell keeps running
			}
			// elapsed only starts counting on the second update, so the glitter window is measured
			// from the frame after the explosion.
			elapsed += dt;
			if (s.type == 9)
			{
				// sparkle rain, ~420 per second between 0.9 s and 2.3 s
				if (elapsed > 0.9f && elapsed < 2.3f)
				{
					// Fractional accumulator: at 60 frames per second each frame adds 7 sparkles,
					// while at 50 it adds 8.4 and carries 0.4 forward.
					glitterAcc += dt * 420f;
					while (glitterAcc >= 1f)
					{
						glitterAcc -= 1f;
						glitter(fx);
					}
				}
				return elapsed < 2.3f;
			}
			return false;
		}

		private void explode(SkyFX fx) {
			float sc = scale();
			float[] a = s.colorA, b = s.colorB, c = s.colorC;
			Random rnd = s.rnd;
			// Base star speed is 98 m/s times scale with ±10% per shell, for example 88.2 to 107.8
			// m/s at scale 1.
			float speed = 98f * sc * (0.90f + 0.2f * rnd.nextFloat());
			// Types 6 to 9 are handled explicitly, and any other value gives the chrysanthemum.
			switch (s.type) {
				case 6: // PEONY: packed sphere, quick drop
					sphere(fx, 380, speed, a, a, 1.35f, 0.34f, 2.6f, 3.2f, 2, 38f, 1.25f);
					sphere(fx, 90, speed * 0.50f, b, b, 1.5f, 0.30f, 2.2f, 2.8f, 7, 30f, 1.0f);  // smaller inner sphere
					break;
				case 7: { // GOLDEN RAIN: heavy, long-lived stars
					float[] gold = new float[]{1.0f, 0.62f, 0.20f};
					// The colour is rolled once, so the whole sphere is either colorA (35%) or
					// gold; the end colour is gold either way.
					sphere(fx, 240, speed * 0.95f, rnd.nextFloat() < 0.35f ? a : gold,
							gold, 1.9f, 0.75f, 4.6f, 5.6f, 3, 45f, 1.05f);
					break;
				}
				case 8: // RING
					// Each ring call rolls its own random normal, so the two rings are usually
					// tilted differently.
					ring(fx, 190, speed, a);
					ring(fx, 170, speed * 0.72f, b);
					sphere(fx, 70, speed * 0.32f, c, c, 1.4f, 0.3f, 2.2f, 2.8f, 7, 30f, 1.0f);  // inner fizz
					break;
				case 9: { // splitting stars, followed by the sparkle rain
					int n = 64;
					for (int k = 0; k < n; k++)
					{
						float[] d = fibonacciDir(k, n, rnd);
						// Stars fly at 80% of the base speed, with a further per-star spread of up
						// to 8% below that.
						float v = speed * 0.80f * (0.92f + 0.08f * rnd.nextFloat());
						int p = fx.spawn(0, s.bx, s.by, s.bh, d[0] * v, d[1] * v, d[2] * v, 3.0f);
						fx.color(p, 1.0f, 0.90f, 0.62f, a[0], a[1], a[2]);
						// Sizes grow with the square root of scale, so scale 4 only doubles them.
						fx.size(p, 1.4f * (float)Math.sqrt(sc), 1.2f * (float)Math.sqrt(sc));
						fx.look(p, 0.9f, 1.1f, 0.80f);
						fx.physics(p, 1.25f, 0.30f);
						fx.streak(p, 0.07f);
						fx.trail(p, 2, 26f);
						fx.split(p, 0.85f + 0.2f * rnd.nextFloat(), 4);
					}
					break;
				}
				default: // CHRYSANTHEMUM, optionally split in two colours by a random plane
					boolean twoTone = rnd.nextFloat() < 0.45f;
					if (twoTone)
					{
						float[] axis = randomDir(rnd);
						int n = 480;
						for (int k = 0; k < n; k++)
						{
							float[] d = fibonacciDir(k, n, rnd);
							// Stars on the positive side of the random plane through the burst
							// point take colorA, and the rest take colorB.
							float[] col = (d[0] * axis[0] + d[1] * axis[1] + d[2] * axis[2]) > 0f ? a : b;
							star(fx, d, speed * (0.93f + 0.07f * rnd.nextFloat()), col, col, 1.35f, 0.32f, 2.7f, 3.3f, 7, 40f, 1.3f);
						}
						break;
					}
					sphere(fx, 480, speed, a, a, 1.35f, 0.32f, 2.7f, 3.3f, 7, 40f, 1.3f);
					break;
			}
			// flash: expanding bright shell plus a short hot core
			flash(fx, a);
			// smoke cloud around the burst point, tinted with the shell's colour
			smokeCloud(fx, a, speed);
		}

		/**
		 * Solid sphere of n stars on a Fibonacci distribution (even coverage).
		 */
		private void sphere(SkyFX fx, int n, float speed, float[] head, float[] end,
							  float drag, float gravity, float lifeMin, float lifeMax,
							  int trailStyle, float trailRate, float sizeScale) {
			Random rnd = s.rnd;
			for (int k = 0; k < n; k++)
			{
				// Each star gets its own 93 to 100% of the speed, which roughens the sphere's
				// surface slightly.
				float[] d = fibonacciDir(k, n, rnd);
				star(fx, d, speed * (0.93f + 0.07f * rnd.nextFloat()), head, end,
						drag, gravity, lifeMin, lifeMax, trailStyle, trailRate, sizeScale);
			}
		}

		/**
		 * A star at the burst point with a whitened head colour cooling toward the end colour.
		 */
		private void star(SkyFX fx, float[] d, float v, float[] head, float[] end,
							float drag, float gravity, float lifeMin, float lifeMax,
							int trailStyle, float trailRate, float sizeScale) {
			float sc = scale();
			// Lifetime is uniform in [lifeMin, lifeMax).
			float lifeSeconds = lifeMin + (lifeMax - lifeMin) * s.rnd.nextFloat();
			int p = fx.spawn(0, s.bx, s.by, s.bh, d[0] * v, d[1] * v, d[2] * v, lifeSeconds);
			// The head colour is whitened by 30% so stars start hot, and they end at 75% of the
			// end colour.
			float[] born = s.whiten(head, 0.3f);
			fx.color(p, born[0], born[1], born[2], end[0] * 0.75f, end[1] * 0.75f, end[2] * 0.75f);
			float r = 1.3f * (float)Math.sqrt(sc) * sizeScale;
			fx.size(p, r, r * 0.6f);
			fx.look(p, 0.8f, 1.2f, 0.7f);
			fx.physics(p, drag, gravity);
			fx.streak(p, 0.11f);
			fx.trail(p, trailStyle, trailRate);
		}
		// ring of n stars around a random normal, with a slight angular jitter
		private void ring(SkyFX fx, int n, float speed, float[] col) {
			Random rnd = s.rnd;
			float[] normal = randomDir(rnd);
			// Squashing z and then renormalising tilts the normal toward horizontal, which stands
			// the ring closer to upright; a purely vertical normal stays vertical.
			normal[2] *= 0.35f;   // tilt the normal toward horizontal
			float nl = (float)Math.sqrt(normal[0]*normal[0] + normal[1]*normal[1] + normal[2]*normal[2]);
			normal[0] /= nl; normal[1] /= nl; normal[2] /= nl;
			// u and w span the ring's plane; both are unit length and perpendicular to the normal
			// and to each other.
			float[] u = perpendicular(normal);
			float[] w = cross(normal, u);
			for (int k = 0; k < n; k++)
			{
				// Each star sits at its k-th equal step around the circle plus up to 0.3 of a step
				// of jitter.
				float ang = (k + rnd.nextFloat() * 0.3f) * 6.2832f / n;
				float ca = (float)Math.cos(ang), sa = (float)Math.sin(ang);
				float[] d = new float[]{u[0] * ca + w[0] * sa, u[1] * ca + w[1] * sa, u[2] * ca + w[2] * sa};
				star(fx, d, speed * (0.97f + 0.03f * rnd.nextFloat()), col, col, 1.35f, 0.30f, 2.7f, 3.2f, 7, 40f, 1.25f);
			}
		}

		/**
		 * Single sparkle at a random point inside the burst sphere, slowly falling.
		 */
		private void glitter(SkyFX fx) {
			float sc = scale();
			float radius = 62f * sc;
			float[] d = randomDir(s.rnd);
			// The cube root of a uniform draw spreads points evenly through the ball's volume
			// instead of bunching them at the centre.
			float rr = radius * (float)Math.cbrt(s.rnd.nextFloat());
			// Sparkles start 6 m times scale below the sphere centre and fall at 3 to 6 m/s.
			int p = fx.spawn(0, s.bx + d[0] * rr, s.by + d[1] * rr, s.bh + d[2] * rr - 6f * sc,
					(fx.random() - 0.5f) * 2f, (fx.random() - 0.5f) * 2f, -3.0f - 3.0f * fx.random(),
					0.8f + 0.9f * fx.random());
			boolean gold = fx.random() < 0.5f;
			fx.color(p, 1.0f, gold ? 0.85f : 0.97f, gold ? 0.50f : 1.0f,
					1.0f, gold ? 0.50f : 0.80f, gold ? 0.15f : 0.90f);
			fx.size(p, 0.9f * (float)Math.sqrt(sc), 0.5f * (float)Math.sqrt(sc));
			fx.look(p, 1.0f, 1.3f, 0.5f);
			fx.physics(p, 1.0f, 0.15f);
			fx.flags(p, 1);
		}
		// flash = a short expanding flash particle
		// + a hot core dot, both born at the burst point
		private void flash(SkyFX fx, float[] col) {
			float sc = scale();
			float[] w = s.whiten(col, 0.6f);
			// The flash particle lasts 0.4 s with sizes 10 and 46 times scale; the core dot after
			// it lasts 0.14 s.
			int p = fx.spawn(2, s.bx, s.by, s.bh, 0f, 0f, 0f, 0.40f);
			fx.color(p, w[0]*1.3f, w[1]*1.3f, w[2]*1.3f, col[0] * 0.4f, col[1] * 0.4f, col[2] * 0.4f);
			fx.size(p, 10.0f * sc, 46.0f * sc);
			fx.look(p, 1.4f, 1.0f, 0.05f);
			int core = fx.spawn(0, s.bx, s.by, s.bh, 0f, 0f, 0f, 0.14f);
			fx.color(core, 1.0f, 1.0f, 1.0f, 1.0f, 0.90f, 0.70f);
			fx.size(core, 7.0f * sc, 3.0f * sc);
			fx.look(core, 1.5f, 1.5f, 0.1f);
		}

		/**
		 * Smoke cloud: 18 puffs around the burst point, drifting outward and slightly down.
		 */
		private void smokeCloud(SkyFX fx, float[] col, float speed) {
			float sc = scale();
			for (int k = 0; k < 18; k++)
			{
				float[] d = randomDir(s.rnd);
				// Puffs start 6 to 28 m times scale from the burst and move outward at 2.5 to 6.5
				// m/s, plus 0.6 m/s downward. They last 11 to 16 s.
				float r = (6f + 22f * s.rnd.nextFloat()) * sc;
				float out = 2.5f + 4.0f * s.rnd.nextFloat();
				int p = fx.spawn(1, s.bx + d[0] * r, s.by + d[1] * r, s.bh + d[2] * r,
						d[0] * out, d[1] * out, d[2] * out - 0.6f, 11.0f + 5.0f * s.rnd.nextFloat());
				fx.color(p, col[0] * 0.9f, col[1] * 0.9f, col[2] * 0.9f, 0.52f, 0.52f, 0.55f);
				fx.size(p, 14.0f * sc, 36.0f * sc);
				fx.look(p, 0.0f, 0.2f, 0.4f);
				fx.physics(p, 0.45f, 0.0f);
				fx.smoke(p, (s.rnd.nextFloat() - 0.5f) * 0.25f, 1.1f);
				fx.flags(p, 2);
			}
		}
	}
	// ---------------------------------------------------------------------------
	// geometry
	// ---------------------------------------------------------------------------

	/**
	 * Unit-vector Fibonacci lattice: n points on the sphere with near-equal area,
	 * plus a small random jitter so shells have texture.
	 */
	static float[] fibonacciDir(int k, int n, Random rnd) {
		// z steps evenly from 1 - 1/n to -1 + 1/n; for example, n = 2 gives 0.5 and -0.5. r is the
		// circle radius at that height.
		float z = 1f - 2f * (k + 0.5f) / n;
		float r = (float)Math.sqrt(Math.max(0f, 1f - z * z));
		// golden-angle azimuth plus per particle jitter, small enough to keep lattice structure
		float phi = k * 2.3999631f + rnd.nextFloat() * 0.25f;
		float x = (float)Math.cos(phi) * r;
		float y = (float)Math.sin(phi) * r;
		// Each axis gets up to ±0.03 of jitter, and the result is renormalised to unit length.
		float jx = x + (rnd.nextFloat() - 0.5f) * 0.06f;
		float jy = y + (rnd.nextFloat() - 0.5f) * 0.06f;
		float jz = z + (rnd.nextFloat() - 0.5f) * 0.06f;
		float l = (float)Math.sqrt(jx * jx + jy * jy + jz * jz);
		return new float[]{jx / l, jy / l, jz / l};
	}

	/**
	 * Uniform random unit vector (rejection on the ball, no trig).
	 */
	static float[] randomDir(Random rnd) {
		float x, y, z, l;
		do
		{
			x = rnd.nextFloat() * 2f - 1f;
			y = rnd.nextFloat() * 2f - 1f;
			z = rnd.nextFloat() * 2f - 1f;
			l = x * x + y * y + z * z;
		} while (l > 1f || l < 1e-4f);
		l = (float)Math.sqrt(l);
		return new float[]{x / l, y / l, z / l};
	}

	private static float[] perpendicular(float[] n) {
		float[] a;
		// The reference axis is z unless n is within about 26 degrees of it, so the cross
		// product's length is always at least 0.43 before normalising.
		if (Math.abs(n[2]) < 0.9f) a = new float[]{0f, 0f, 1f};
		else
			a = new float[]{1f, 0f, 0f};
		float[] p = cross(n, a);
		float l = (float)Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
		return new float[]{p[0] / l, p[1] / l, p[2] / l};
	}

	private static float[] cross(float[] a, float[] b) {
		// Right-handed cross product a × b.
		return new float[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
	}
}
