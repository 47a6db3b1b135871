/*
 * Animates a meteor strike in the game client and lights it. Each effect maps to one Strike in a
 * shared synchronized map; tick() creates it on the first call and then advances it. Its
 * constructor queues a Flight emitter on SkyFX, and the tick that reaches impact queues an Impact
 * emitter. Both emitters read the strike's fields. The light getters read the same map, so they
 * return neutral values before the first tick and after delete() or a failed tick has removed the
 * strike.
 */
package com.torlenor.mod.client.graphics.fx;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.cell.ProjectileCellRenderable;
import com.torrodex.client.renderer.effects.Effect;

import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.logging.Logger;

/**
 * Drives one incoming meteor: builds a straight-line strike path towards the
 * target from a deterministic random horizontal bearing, steps the boulder
 * model along that path every tick, and at impact hands the visuals over to
 * the {@link SkyFX} emitters while the crater keeps burning for a while.
 */
public final class MeteorStrike {
    private static final Logger logger = Logger.getLogger(MeteorStrike.class.getName());

    /** tick() return codes. */
    public static final int FLYING = 0;
    public static final int IMPACT = 1;
    public static final int DONE = 2;

    /**
     * Height of the start point above the target. Together with ENTRY_OFFSET it fixes the path
     * length at about sqrt(1800² + 2753.7²) ≈ 3289.8 units for every strike, whatever the bearing.
     */
    private static final float START_HEIGHT = 2753.7F;
    /**
     * At 24 ticks per second this is about 114.75 seconds from spawn to impact.
     */
    private static final int VANILLA_TICKS = 2754;
    private static final float TICKS_PER_SECOND = 24.0F;
    private static final float ENTRY_OFFSET = 1800.0F;         // horizontal distance of the start point
    private static final float BURN_SECONDS = 60.0F;
    private static final int LIGHT_MODIFIER = 400;
    /**
     * Per-effect state shared by tick(), the light getters and delete(). The synchronized wrapper
     * makes each get, put and remove atomic on its own.
     */
    private static final Map<Effect, Strike> strikes = Collections.synchronizedMap(new WeakHashMap<Effect, Strike>());

    /** When set, the next strike reaches its target in 20 seconds; cleared once used. */
    static volatile boolean fastNext = false;

    private MeteorStrike() {}

    /**
     * The 0.2 floor keeps sizes visible and keeps the divisions by s in Flight away from zero when
     * meteorScale is zero or negative.
     */
    static float scale() {
        return Math.max(0.2F, SkloGraphics.meteorScale);
    }

    /**
     * One game tick of a meteor. Creates the strike on first call; on any
     * failure the strike is dropped and DONE is returned.
     */
    public static int tick(Effect effect, ProjectileCellRenderable model, float tx, float ty, float th) {
        try {
            // The first tick for an effect builds the strike from this call's target. Later calls
            // ignore tx, ty and th.
            Strike strike = strikes.get(effect);
            if (strike == null) {
                strike = new Strike(effect, model, tx, ty, th);
                strikes.put(effect, strike);
            }
            return strike.tick();
        } catch (Throwable t) {
            // Any failure ends the strike: it leaves the map and its boulder model is removed.
            // Later light queries then fall back to their defaults.
            logger.severe("MeteorStrike: tick failed, ending this strike: " + t);
            Strike strike = strikes.remove(effect);
            if (strike != null) {
                strike.removeModel();
            }
            return DONE;
        }
    }

    /** Live point-light: true position in flight, impact point on the ground. */
    public static float lightX(Effect effect) {
        Strike strike = strikes.get(effect);
        // With no strike, all light getters return neutral values: origin, a height far below the
        // world, black, size zero.
        return strike != null ? strike.lightX : 0.0F;
    }

    public static float lightY(Effect effect) {
        Strike strike = strikes.get(effect);
        return strike != null ? strike.lightY : 0.0F;
    }

    public static float lightH(Effect effect) {
        Strike strike = strikes.get(effect);
        return strike != null ? strike.lightH : -10000.0F;
    }

    public static Color lightColor(Effect effect) {
        Strike strike = strikes.get(effect);
        return strike != null ? strike.lightColor() : Color.BLACK;
    }

    /** Fixed light radius while the light is on, zero otherwise. */
    public static float lightSize(Effect effect) {
        Strike strike = strikes.get(effect);
        // Examples: 70 during flight and for the first 10 seconds after impact, then 0, even while
        // the crater keeps burning until DONE.
        return strike != null && strike.lightOn() ? 70.0F : 0.0F;
    }

    public static int lightModifier(Effect effect) {
        // Constant for every effect; the argument is not read.
        return LIGHT_MODIFIER;
    }

    /** Effect deletion: ends the particles and removes the boulder model. */
    public static void delete(Effect effect, ProjectileCellRenderable model) {
        Strike strike = strikes.remove(effect);
        if (strike != null) {
            // Setting deleted stops both emitters on their next update, even though the map entry
            // is already gone.
            strike.deleted = true;
            strike.removeModel();
        }
    }

    static final class Strike {
        final Effect effect;
        final World world;
        final ProjectileCellRenderable model;
        /**
         * Also feeds the impact bursts, so the same target gives the same bearing, spin and
         * particle layout.
         */
        final Random rnd;         // per-strike stream seeded from the target position

        final int totalTicks;     // ticks from start to impact
        final float tx, ty, th;   // target (impact point)
        final float sx, sy, sh;   // start: far off on a random bearing, high above the target
        final float length;       // start-to-target distance
        final float dirX, dirY, dirH; // unit vector start -> target
        final Color color = new Color(0.0F, 0.0F, 0.0F, 1.0F);

        /**
         * Written by tick() and read through the static light getters, hence volatile.
         */
        volatile float lightX, lightY, lightH;
        volatile int ticks = 0;
        volatile boolean impacted = false;
        volatile boolean deleted = false;
        boolean modelRemoved = false;
        /**
         * Taken from System.nanoTime(), so the burn phase runs on wall-clock time, not game ticks.
         */
        long impactNanos;

        float spinYaw, spinPitch;  // tumble rates per second
        float yaw, pitch;

        Strike(Effect effect, ProjectileCellRenderable model, float targetX, float targetY, float targetH) {
            this.effect = effect;
            this.world = effect.getWorld();
            this.model = model;
            // Seed = bits(x) * 31 + bits(y), so a repeat strike on the same coordinates replays
            // the same random sequence.
            this.rnd = new Random((long) Float.floatToIntBits(targetX) * 31L + Float.floatToIntBits(targetY));

            // Fast mode takes 20 * 24 = 480 ticks instead of 2754. The flag is reset right after,
            // so it affects exactly one strike.
            totalTicks = fastNext ? Math.round(20.0F * TICKS_PER_SECOND) : VANILLA_TICKS;
            fastNext = false;

            this.tx = targetX;
            this.ty = targetY;
            this.th = targetH;

            // The bearing is uniform over a full turn. The start point lies ENTRY_OFFSET away
            // horizontally in that direction and START_HEIGHT higher.
            float az = rnd.nextFloat() * 6.2832F;
            this.sx = tx + (float) Math.cos(az) * ENTRY_OFFSET;
            this.sy = ty + (float) Math.sin(az) * ENTRY_OFFSET;
            this.sh = th + START_HEIGHT;

            // The path length is never zero, because the start is always 1800 across and 2753.7
            // up. So the divisions that make the unit vector are defined.
            float dx = tx - sx, dy = ty - sy, dh = th - sh;
            this.length = (float) Math.sqrt(dx * dx + dy * dy + dh * dh);
            this.dirX = dx / length;
            this.dirY = dy / length;
            this.dirH = dh / length;

            // Until the first tick, the light sits at the start point.
            this.lightX = sx;
            this.lightY = sy;
            this.lightH = sh;

            // Yaw spins at 40 to 100 and pitch at 25 to 70 degrees-per-second units. tick() adds
            // one 24th of these per tick.
            this.spinYaw = 40.0F + 60.0F * rnd.nextFloat();
            this.spinPitch = 25.0F + 45.0F * rnd.nextFloat();

            if (model != null) {
                float s = scale();
                // The model is scaled uniformly to 9 times the meteor scale, e.g. 9.0 at scale 1.
                model.setScale(3.0F * 3.0F * s, 3.0F * 3.0F * s, 3.0F * 3.0F * s);
            }
            // The flight emitter is queued right away. It reads this strike's fields every frame
            // until impact or deletion.
            SkyFX.post(new Flight(this));
        }

        float progress(float tickFraction) {
            // Clamped at 1. Example: ticks 1377 of 2754 with fraction 0 gives f = 0.5.
            return Math.min(1.0F, (ticks + tickFraction) / (float) totalTicks);
        }

        /** Quadratic ease-in: slow at first, much faster near the end. */
        static float ease(float f) {
            // With f = 0.5 the head has covered only 0.25 of the path. The last half of the time
            // covers the remaining three quarters.
            return f * f;
        }

        /**
         * Straight-line interpolation from start to target on the eased fraction, so the head
         * stays on the line that dirX/dirY/dirH describe.
         */
        float headX(float f) { return sx + (tx - sx) * ease(f); }
        float headY(float f) { return sy + (ty - sy) * ease(f); }
        float headH(float f) { return sh + (th - sh) * ease(f); }

        /** Current speed along the path in world units per second. */
        float speed(float f) {
            // Derivative of length * f² over the flight time T: 2f * length / T. Example at f = 1:
            // 2 * 3289.8 / 114.75 ≈ 57 units/s normally, and 2 * 3289.8 / 20 ≈ 329 units/s in fast
            // mode. At f = 0 the result is 0.
            float seconds = totalTicks / TICKS_PER_SECOND;
            return 2.0F * f * length / seconds; // d/dt of ease(f), time expressed via ticks/s
        }

        /** One game tick; returns FLYING, IMPACT (this tick), or DONE. */
        int tick() {
            if (!impacted) {
                // The counter is incremented first, so the first call already uses ticks = 1. On
                // the call where ticks reaches totalTicks the strike falls through to impact
                // instead of placing the head.
                ticks++;
                if (ticks < totalTicks) {
                    float f = progress(0);
                    float x = headX(f), y = headY(f), h = headH(f);
                    // Skips model updates once the model is gone or when none was given; the light
                    // still follows the head.
                    if (model != null && !modelRemoved) {
                        model.setPosition(x, y, h);
                        yaw += spinYaw / TICKS_PER_SECOND;
                        pitch += spinPitch / TICKS_PER_SECOND;
                        model.setYawRotation(yaw);
                        model.setPitchRotation(pitch);
                    }
                    lightX = x;
                    lightY = y;
                    lightH = h;
                    return FLYING;
                }
                // Reached exactly once. Later calls skip this block, so IMPACT is returned a
                // single time.
                impacted = true;
                impactNanos = System.nanoTime();
                removeModel();
                lightX = tx;
                lightY = ty;
                // After impact the light is pinned 12 units above the crater.
                lightH = th + 12.0F;
                SkyFX.post(new Impact(this));
                return IMPACT;
            }
            // During the burn the FLYING code is returned again until 60 seconds of wall time have
            // passed. Only then is DONE returned.
            return secondsSinceImpact() >= BURN_SECONDS ? DONE : FLYING;
        }

        float secondsSinceImpact() {
            return impacted ? (System.nanoTime() - impactNanos) * 1.0e-9F : 0.0F;
        }

        boolean lightOn() {
            // The 10-second cutoff matches the point where the post-impact glow in lightColor()
            // has decayed to almost nothing.
            return !impacted || secondsSinceImpact() < 10.0F;
        }

        /** Flight: steady hot orange. After impact: a fast bright white flare, then a slowly fading glow. */
        Color lightColor() {
            // Flight colour: gain 2.4 gives (2.4, 1.32, 0.528), brighter than 1 in red and green.
            if (!impacted) {
                float gain = 2.4F;
                color.r = 1.00F * gain;
                color.g = 0.55F * gain;
                color.b = 0.22F * gain;
            } else {
                float t = secondsSinceImpact();
                // At impact, t = 0: gain = 7 + 1.6 = 8.6 and white = 1, giving about (8.6, 8.17,
                // 7.57), near white. At t = 1: flare ≈ 0.40, reignite = 1.44, white ≈ 0.135,
                // giving an orange glow. By t = 10 both terms are about 0.
                float flare = 7.0F * (float) Math.exp(-t / 0.35F);
                float reignite = 1.6F * Math.max(0.0F, 1.0F - t / 10.0F);
                float gain = flare + reignite;
                float white = (float) Math.exp(-t / 0.5F);
                color.r = 1.00F * gain;
                color.g = (0.50F + 0.45F * white) * gain;
                color.b = (0.18F + 0.70F * white) * gain;
            }
            color.a = 1.0F;
            // The same Color instance is mutated and returned on every call, so a caller that
            // keeps it sees later values.
            return color;
        }

        void removeModel() {
            if (!modelRemoved && model != null) {
                // The flag is set before the attempt, so the model is removed at most once and a
                // failed removal is not retried.
                modelRemoved = true;
                try {
                    world.getCellRenderer().removeRenderable(model, true);
                } catch (Throwable t) {
                    logger.warning("MeteorStrike: could not remove boulder model: " + t);
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // flight emitter: fireball head + trail
    // ------------------------------------------------------------------

    private static final class Flight implements SkyFX.Emitter {
        final Strike strike;
        boolean first = true;
        float lastX, lastY, lastH;
        float plasmaAcc, smokeAcc, ionAcc, sparkAcc;

        Flight(Strike strike) {
            this.strike = strike;
        }

        @Override
        public boolean update(SkyFX fx, float dt) {
            // Reporting false once the strike has impacted or been deleted hands over to the
            // Impact emitter, or ends the visuals.
            if (strike.deleted || strike.impacted) {
                return false;
            }
            float s = scale();
            // Uses the world's tick fraction, so the head moves smoothly between game ticks
            // instead of jumping once per tick.
            float f = strike.progress(strike.world.getTickFraction());
            float x = strike.headX(f), y = strike.headY(f), h = strike.headH(f);
            // Floored at 1 because speed is 0 at the very start, and head() divides by it.
            float speed = Math.max(strike.speed(f), 1.0F);

            // On the first update the previous point is set to the current one. Moved distance is
            // then 0, so no trail spawns back toward an earlier position.
            if (first) {
                first = false;
                lastX = x;
                lastY = y;
                lastH = h;
            }
            float dx = x - lastX, dy = y - lastY, dh = h - lastH;
            float moved = (float) Math.sqrt(dx * dx + dy * dy + dh * dh);

            // trail particles spaced by distance travelled: dense hot plasma,
            // coarser smoke, and a faint ion glow, sharing one spawn budget
            plasmaAcc += moved / (4.0F * s);
            // Plasma spawns every 4*s units travelled, smoke every 8*s and ion glow every 12*s.
            // Example with s = 1 and 57 units moved: 14.25, about 7.1 and 4.75 units are added.
            smokeAcc += moved / (8.0F * s);
            ionAcc += moved / (12.0F * s);
            // One budget of 220 covers all three loops in order. A frame with a large jump spends
            // it on plasma first, and smoke or ion can get nothing.
            int budget = 220;
            while (plasmaAcc >= 1.0F && budget-- > 0) {
                plasmaAcc -= 1.0F;
                float u = fx.random();
                // Each particle is placed at a random point on the segment from the previous head
                // position to the current one, which fills the gap evenly.
                plasma(fx, lastX + dx * u, lastY + dy * u, lastH + dh * u, speed, s);
            }
            while (smokeAcc >= 1.0F && budget-- > 0) {
                smokeAcc -= 1.0F;
                float u = fx.random();
                smokeTrail(fx, lastX + dx * u, lastY + dy * u, lastH + dh * u, s);
            }
            while (ionAcc >= 1.0F && budget-- > 0) {
                ionAcc -= 1.0F;
                float u = fx.random();
                ionGlow(fx, lastX + dx * u, lastY + dy * u, lastH + dh * u, s);
            }
            // Backlog left by an exhausted budget is capped at 4. A long jump therefore does not
            // keep emitting over the following frames.
            plasmaAcc = Math.min(plasmaAcc, 4.0F);
            smokeAcc = Math.min(smokeAcc, 4.0F);
            ionAcc = Math.min(ionAcc, 4.0F);

            // white-hot sparks flung off the head
            sparkAcc += dt * 45.0F;
            while (sparkAcc >= 1.0F) {
                sparkAcc -= 1.0F;
                spark(fx, x, y, h, speed, s);
            }

            // The head layers are spawned anew on every update, so core, corona and halo follow
            // the interpolated position each frame.
            head(fx, x, y, h, speed, s);

            lastX = x;
            lastY = y;
            lastH = h;
            return true;
        }

        private void head(SkyFX fx, float x, float y, float h, float speed, float s) {
            float flicker = 0.85F + 0.30F * fx.random();
            float vx = strike.dirX * speed, vy = strike.dirY * speed, vh = strike.dirH * speed;

            // white-hot plasma core, streaked along the flight line
            int core = fx.spawn(0, x, y, h, vx, vy, vh, 0.001F);
            fx.color(core, 1.0F, 0.96F, 0.85F, 1.0F, 0.96F, 0.85F);
            fx.size(core, 5.5F * s, 5.5F * s);
            fx.look(core, 1.6F * flicker, 1.4F * flicker, 1.0F);
            // Streak falls as speed rises. At s = 1: 40/57 ≈ 0.70, capped to 0.6, early on; at 329
            // units/s it is about 0.12.
            fx.streak(core, Math.min(0.6F, 40.0F * s / speed));

            // intense orange-yellow corona
            int corona = fx.spawn(2, x, y, h, 0, 0, 0, 0.001F);
            fx.color(corona, 1.0F, 0.55F, 0.16F, 1.0F, 0.55F, 0.16F);
            fx.size(corona, 22.0F * s, 22.0F * s);
            fx.look(corona, 0.6F, 0.95F * flicker, 1.0F);

            // wide red halo
            int halo = fx.spawn(2, x, y, h, 0, 0, 0, 0.001F);
            fx.color(halo, 0.9F, 0.28F, 0.06F, 0.9F, 0.28F, 0.06F);
            fx.size(halo, 60.0F * s, 60.0F * s);
            fx.look(halo, 0.0F, 0.28F, 1.0F);
        }

        private void plasma(SkyFX fx, float x, float y, float h, float speed, float s) {
            // Starts at 12% of the head's velocity along the path, plus up to ±3 units of random
            // jitter per axis.
            int p = fx.spawn(2, x, y, h, strike.dirX * speed * 0.12F + (fx.random() - 0.5F) * 6.0F,
                    strike.dirY * speed * 0.12F + (fx.random() - 0.5F) * 6.0F,
                    strike.dirH * speed * 0.12F + (fx.random() - 0.5F) * 6.0F, 0.9F + 0.6F * fx.random());
            fx.color(p, 1.0F, 0.62F, 0.28F, 0.35F, 0.07F, 0.01F);
            fx.size(p, 8.0F * s, 22.0F * s);
            fx.look(p, 0.10F, 0.50F, 0.25F);
            fx.physics(p, 1.2F, -0.05F);
            fx.smoke(p, (fx.random() - 0.5F) * 1.2F, 0.0F);
        }

        private void smokeTrail(SkyFX fx, float x, float y, float h, float s) {
            int p = fx.spawn(1, x, y, h, (fx.random() - 0.5F) * 3.0F,
                    (fx.random() - 0.5F) * 3.0F, (fx.random() - 0.5F) * 3.0F, 30.0F + 12.0F * fx.random());
            fx.color(p, 0.8F, 0.336F, 0.096F, 0.66F, 0.64F, 0.62F);
            fx.size(p, 11.0F * s, 70.0F * s);
            fx.look(p, 0.0F, 0.20F, 0.45F);
            fx.physics(p, 0.3F, 0.0F);
            fx.smoke(p, (fx.random() - 0.5F) * 0.12F, 1.6F);
            fx.flags(p, 2);
        }

        /** Faint bluish glow layer that keeps the route readable. */
        private void ionGlow(SkyFX fx, float x, float y, float h, float s) {
            int p = fx.spawn(2, x, y, h, 0.0F, 0.0F, 0.0F, 4.0F + 2.0F * fx.random());
            // All six colour components are scaled by 0.75 to keep this layer dim beside the
            // plasma and smoke.
            fx.color(p, 0.75F * 0.30F, 0.75F * 0.45F, 0.75F * 0.60F, 0.75F * 0.04F, 0.75F * 0.06F, 0.75F * 0.14F);
            fx.size(p, 6.0F * s, 14.0F * s);
            fx.look(p, 0.0F, 0.70F, 0.20F);
            fx.smoke(p, (fx.random() - 0.5F) * 0.3F, 0.0F);
        }

        private void spark(SkyFX fx, float x, float y, float h, float speed, float s) {
            float jx = (fx.random() - 0.5F) * 36.0F, jy = (fx.random() - 0.5F) * 36.0F, jh = (fx.random() - 0.5F) * 36.0F;
            // Half the head's velocity plus up to ±18 units of jitter per axis, so sparks spray
            // around the flight line.
            int p = fx.spawn(0, x, y, h, strike.dirX * speed * 0.5F + jx,
                    strike.dirY * speed * 0.5F + jy, strike.dirH * speed * 0.5F + jh, 1.2F + 1.0F * fx.random());
            fx.color(p, 1.0F, 0.88F, 0.55F, 1.0F, 0.30F, 0.04F);
            fx.size(p, 1.3F * s, 0.7F * s);
            fx.look(p, 0.6F, 1.2F, 0.4F);
            fx.physics(p, 0.9F, 1.0F);
            fx.streak(p, 0.08F);
            fx.trail(p, 4, 14.0F);                       // a short incandescent wake
        }
    }

    // ------------------------------------------------------------------
    // impact emitter: flash, fireball, debris, shockwave, pillar, embers
    // ------------------------------------------------------------------

    private static final class Impact implements SkyFX.Emitter {
        final Strike strike;
        boolean started = false;
        float elapsed = 0.0F;
        float emberAcc = 0.0F;

        Impact(Strike strike) {
            this.strike = strike;
        }

        @Override
        public boolean update(SkyFX fx, float dt) {
            float s = scale();
            // Everything is anchored on the target point. The boulder never reaches it in tick(),
            // so the head's last drawn position is just short of it.
            float x = strike.tx, y = strike.ty, h = strike.th;

            // The first update fires all one-shot bursts and returns without advancing elapsed.
            // The 7-second ember phase starts on the following update.
            if (!started) {
                started = true;
                flash(fx, x, y, h, s);
                fireball(fx, x, y, h, s);
                debris(fx, x, y, h, s);
                shockwave(fx, x, y, h, s);
                column(fx, x, y, h, s);
                return true;
            }

            elapsed += dt;
            // embers rise out of the glowing crater, tapering off over 7 seconds
            emberAcc += dt * 70.0F * Math.max(0.0F, 1.0F - elapsed / 7.0F);
            while (emberAcc >= 1.0F) {
                emberAcc -= 1.0F;
                // Embers use fx.random() rather than the strike's seeded stream, so they differ
                // between replays of the same target.
                float a = fx.random() * 6.2832F;
                float r = fx.random() * 10.0F * s;
                int p = fx.spawn(0, x + (float) Math.cos(a) * r, y + (float) Math.sin(a) * r, h + 1.0F,
                        (fx.random() - 0.5F) * 8.0F, (fx.random() - 0.5F) * 8.0F, 6.0F + 12.0F * fx.random(),
                        2.0F + 2.5F * fx.random());
                fx.color(p, 1.0F, 0.70F, 0.30F, 0.90F, 0.18F, 0.02F);
                fx.size(p, 0.7F * s, 0.35F * s);
                fx.look(p, 0.40F, 1.0F, 0.4F);
                fx.physics(p, 0.7F, -0.04F);
                fx.flags(p, 2);
            }
            // Stops after 7 seconds or once the effect is deleted. The strike's own 60-second burn
            // and its light are tracked separately.
            return elapsed < 7.0F && !strike.deleted;
        }

        private void flash(SkyFX fx, float x, float y, float h, float s) {
            // one short, very bright flash just above the crater
            int p = fx.spawn(2, x, y, h + 6.0F * s, 0.0F, 0.0F, 0.0F, 0.70F);
            fx.color(p, 1.6F, 1.5F, 1.3F, 1.0F, 0.45F, 0.1F);
            fx.size(p, 40.0F * s, 210.0F * s);
            fx.look(p, 2.0F, 1.0F, 0.05F);
        }

        private void fireball(SkyFX fx, float x, float y, float h, float s) {
            // keep the hot center above the crater: directions are forced upward
            for (int k = 0; k < 80; k++) {
                // The bursts draw from strike.rnd after the constructor has taken the bearing and
                // both spin rates. For a given target they come out the same each time.
                float[] d = Fireworks.randomDir(strike.rnd);
                // The vertical component is folded into 0.2 to 1.0. Example: -0.5 becomes 0.5 *
                // 0.8 + 0.2 = 0.6, so no particle heads into the ground.
                d[2] = Math.abs(d[2]) * 0.80F + 0.20F;
                float v = (28.0F + strike.rnd.nextFloat() * 34.0F) * s;
                int p = fx.spawn(2, x, y, h + 3.0F * s,
                        d[0] * v, d[1] * v, d[2] * v, 2.0F + 2.0F * strike.rnd.nextFloat());
                fx.color(p, 1.4F, 1.148F, 0.7F, 0.275F, 0.05F, 0.01F);
                fx.size(p, 20.0F * s, 62.0F * s);
                fx.look(p, 0.60F, 1.0F, 0.30F);
                fx.physics(p, 2.2F, -0.15F);
                fx.smoke(p, (strike.rnd.nextFloat() - 0.5F) * 1.5F, 0.0F);
            }
        }

        private void debris(SkyFX fx, float x, float y, float h, float s) {
            // incandescent chunks thrown up and outward
            for (int k = 0; k < 110; k++) {
                float a = strike.rnd.nextFloat() * 6.2832F;
                // up lies in 0.35 to 1 and horiz = sqrt(1 - up²), so (horiz, up) is a unit
                // direction. Example: up = 0.6 gives horiz = 0.8.
                float up = 0.35F + 0.65F * strike.rnd.nextFloat();
                float horiz = (float) Math.sqrt(1.0F - up * up);
                // Launch speed grows only with the square root of the scale, so a larger meteor
                // throws chunks less than proportionally farther.
                float v = (25.0F + 45.0F * strike.rnd.nextFloat()) * (float) Math.sqrt(s);
                int p = fx.spawn(0, x, y, h + 2.0F,
                        (float) Math.cos(a) * horiz * v, (float) Math.sin(a) * horiz * v, up * v,
                        2.5F + 2.0F * strike.rnd.nextFloat());
                fx.color(p, 1.0F, 0.82F, 0.50F, 0.85F, 0.20F, 0.03F);
                fx.size(p, 1.7F * s, 1.0F * s);
                fx.look(p, 0.7F, 1.2F, 0.6F);
                fx.physics(p, 0.15F, 1.0F);
                fx.streak(p, 0.06F);
                // Every third chunk (k = 0, 3, 6, …) gets the 6 / 9.0 trail; the rest get 4 /
                // 18.0.
                fx.trail(p, (k % 3 == 0) ? 6 : 4, (k % 3 == 0) ? 9.0F : 18.0F);
            }
        }

        private void shockwave(SkyFX fx, float x, float y, float h, float s) {
            // expanding dust/smoke ring racing outward along the ground
            int n = 96;
            for (int k = 0; k < n; k++) {
                // Angles are evenly spaced, one per 1/96 of a turn, each pushed forward by up to
                // half a slot. The ring has no gaps and no visible regularity.
                float a = (k + strike.rnd.nextFloat() * 0.5F) * 6.2832F / n;
                float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
                float v = (62.0F + 28.0F * strike.rnd.nextFloat()) * s;
                // Puffs start 4 units out from the center and 2 to 6 units up, with a small fixed
                // upward speed of 1.5.
                int p = fx.spawn(1, x + ca * 4.0F, y + sa * 4.0F, h + 2.0F + strike.rnd.nextFloat() * 4.0F,
                        ca * v, sa * v, 1.5F, 7.0F + 4.0F * strike.rnd.nextFloat());
                fx.color(p, 0.5F, 0.25F, 0.075F, 0.62F, 0.57F, 0.50F);
                fx.size(p, 10.0F * s, 46.0F * s);
                fx.look(p, 0.0F, 0.30F, 0.35F);
                fx.physics(p, 1.6F, 0.0F);
                fx.smoke(p, (strike.rnd.nextFloat() - 0.5F) * 0.4F, 0.6F);
                fx.flags(p, 2);
            }
        }

        private void column(SkyFX fx, float x, float y, float h, float s) {
            // a thick rising pillar that fans into the mushroom cap
            for (int k = 0; k < 34; k++) {
                float a = strike.rnd.nextFloat() * 6.2832F;
                float r = strike.rnd.nextFloat() * 8.0F * s;
                float up = (8.0F + 24.0F * strike.rnd.nextFloat()) * s;
                int p = fx.spawn(1, x + (float) Math.cos(a) * r, y + (float) Math.sin(a) * r,
                        h + strike.rnd.nextFloat() * 10.0F * s, (strike.rnd.nextFloat() - 0.5F) * 4.0F,
                        (strike.rnd.nextFloat() - 0.5F) * 4.0F, up, 25.0F + 15.0F * strike.rnd.nextFloat());
                fx.color(p, 1.0F, 0.42F, 0.1F, 0.46F, 0.43F, 0.41F);
                fx.size(p, 12.0F * s, 58.0F * s);
                fx.look(p, 0.0F, 0.30F, 0.40F);
                fx.physics(p, 0.35F, 0.0F);
                fx.smoke(p, (strike.rnd.nextFloat() - 0.5F) * 0.15F, 3.0F);
                fx.flags(p, 2);
            }
            // Second loop: 26 larger puffs that rise faster and drift outward along their own
            // bearing, widening the top of the column.
            for (int k = 0; k < 26; k++) {
                float a = strike.rnd.nextFloat() * 6.2832F;
                float r = strike.rnd.nextFloat() * 12.0F * s;
                float out = (5.0F + 9.0F * strike.rnd.nextFloat()) * s;
                float up = (30.0F + 26.0F * strike.rnd.nextFloat()) * s;
                int p = fx.spawn(1, x + (float) Math.cos(a) * r, y + (float) Math.sin(a) * r,
                        h + (4.0F + 8.0F * strike.rnd.nextFloat()) * s, (float) Math.cos(a) * out,
                        (float) Math.sin(a) * out, up, 30.0F + 15.0F * strike.rnd.nextFloat());
                fx.color(p, 0.6F, 0.24F, 0.05F, 0.50F, 0.47F, 0.45F);
                fx.size(p, 22.0F * s, 105.0F * s);
                fx.look(p, 0.0F, 0.28F, 0.40F);
                fx.physics(p, 0.4F, 0.0F);
                fx.smoke(p, (strike.rnd.nextFloat() - 0.5F) * 0.1F, 2.5F);
                fx.flags(p, 2);
            }
        }
    }
}
