/*
 * Simulates one bat's flight in fixed steps of 1/60 s. Each call to step saves the previous pose,
 * decides whether the bat vanishes or leaves and fades it, then sums several steering terms into a
 * desired turn rate and updates height, speed, flapping, bank and pitch. It finishes by handing
 * the motion to move. move and free test candidate points the same way: the cave cell must be open
 * and reached and the height must lie in its band, and Bats.Space.intrusion must allow the point.
 * bestDirection and downhill supply headings that step and move steer toward, and one static
 * Random drives all randomness.
 */
package com.torlenor.mod.client.graphics.fauna;

import com.torlenor.mod.client.graphics.SkloGraphics;

import java.util.ArrayList;
import java.util.Random;

/**
 * <p>A single bat flying through the local cave, simulated at a fixed step.
 * Steering mixes a random wander with obstacle avoidance, wall repulsion,
 * the cave's step field, startle flight from the player and separation from
 * the rest of the flock.</p>
 *
 * <p>Moves are accepted only when the destination lies inside the open cave
 * and does not go deeper into the player's space than the current position.</p>
 */
final class BatFlight
{
    /**
     * Species codes that index every per-species tuning array below, so they must stay 0, 1 and 2
     * in this order.
     */
    static final int PIPISTRELLE = 0;
    static final int HORSESHOE   = 1;
    static final int LONG_EARED  = 2;

    /**
     * Used as dt in step, and the rates in step are per second: vanishing lowers out by dt/0.35,
     * so a bat disappears in about 21 steps.
     */
    static final float STEP = 1.0F / 60.0F;

    // Per-species tuning, indexed by PIPISTRELLE, HORSESHOE, LONG_EARED.
    static final float[] SPAN      = { 0.22F, 0.36F, 0.27F };
    static final float[] SPEED     = { 5.0F, 4.2F, 3.3F };
    static final float[] MIN_SPEED = { 1.6F, 1.4F, 0.7F };
    static final float[] FLAP_HZ   = { 10.5F, 7.6F, 9.0F };
    static final float[] MAX_TURN  = { 5.5F, 3.8F, 5.0F };
    static final float[] JINK      = { 2.4F, 1.3F, 1.7F };
    static final float[] STARTLE   = { 3.5F, 5.0F, 4.5F };

    static final float VMAX = 2.0F;

    /** Gravity used for the coordinated-turn bank angle. */
    private static final float G = 9.81F;

    static final float PLAYER_R = 1.1F;
    static final float CAMERA_R = 1.0F;
    static final float CREATURE_PAD = 0.7F;

    /**
     * Intrusion depth at which the steering weight away from the player's space reaches its full
     * 5.5 (1.5 + 4).
     */
    private static final float ALERT = 1.6F;
    private static final Random random = new Random();

    final int species;
    final float span;
    /**
     * A value in 0..1 that spreads the wing-beat frequency by a factor of 0.95 to 1.05.
     */
    final float seed;

    /**
     * Set to false once out drops to zero, and other bats skip dead flock mates during separation.
     */
    boolean alive = true;

    /**
     * Position and pose: x and y are horizontal and h is height, and yaw uses sin for x and cos
     * for y, so yaw 0 points along +y.
     */
    float x, y, h;
    float yaw, speed, vh, turn;
    float bank, pitch, phase, flap = 1.0F, maneuver;
    float fade;

    /**
     * Snapshot of the pose before the current step, refreshed by keepPrevious at the start of
     * every step.
     */
    float px, py, ph, pyaw, pbank, ppitch, pphase, pflap, pmaneuver, pfade;

    /**
     * wander is a random-walk turn rate, and altPref is the preferred fraction of the passable
     * height band at the current cell.
     */
    private float wander;
    private float altPref;
    private float age;
    /**
     * Age in seconds, 35 to 105, at which the bat starts leaving.
     */
    private final float life;
    private boolean leaving;
    private float leaveAge;
    private boolean vanishing;
    /**
     * Fade multiplier that falls to zero while vanishing or leaving; at or below zero the bat
     * dies.
     */
    private float out = 1.0F;

    /**
     * Seconds spent fully blocked in move; above 2.5 it triggers vanish reason 2, and successful
     * moves wear it down.
     */
    private float stuck;
    /**
     * Escape heading chosen by bestDirection and kept for avoidHold seconds.
     */
    private float avoidYaw, avoidHold;
    private float glideLeft;
    /**
     * swoop eases toward 1 while swoopLeft is positive and lowers the target height by up to 0.35.
     */
    private float swoop, swoopLeft;

    // How close the player may come before this bat is startled, and its current fright.
    private final float startle;
    /**
     * flee counts down the current startle flight, calm counts down until homing resumes, and
     * scare eases between 0 and 1 to follow fleeing.
     */
    private float flee, calm, scare;

    /**
     * Read by step to speed up the leaving fade when the bat is not seen.
     */
    boolean visible;
    /**
     * 1 = outside the open cave; 2 = stuck for too long; 3 = deep inside the
     * player's space (removed at once).
     */
    int vanishReason;

    /**
     * Wingspan gets ±8 % jitter and is scaled by batScale with a floor of 0.2. Speed starts at 80
     * % of cruise, and a random calm of up to 1.5 s staggers when homing begins.
     */
    BatFlight(final int species, final float x, final float y, final float h, final float yaw)
    {
        this.species = species;
        this.span = SPAN[species] * (0.92F + 0.16F * random.nextFloat()) * Math.max(0.2F, SkloGraphics.batScale);
        this.seed = random.nextFloat();
        this.x = x; this.y = y; this.h = h; this.yaw = yaw;
        this.speed = SPEED[species] * 0.8F;
        this.phase = random.nextFloat() * (float) Math.PI * 2.0F;
        this.altPref = 0.35F + 0.3F * random.nextFloat();
        this.life = 35.0F + 70.0F * random.nextFloat();
        this.startle = STARTLE[species] * (0.8F + 0.4F * random.nextFloat());
        this.calm = 1.5F * random.nextFloat();
        // Makes the previous pose equal the current one, so the first frame has nothing to
        // interpolate from.
        keepPrevious();
    }

    void keepPrevious()
    {
        px = x; py = y; ph = h; pyaw = yaw; pbank = bank; ppitch = pitch;
        pphase = phase; pflap = flap; pmaneuver = maneuver; pfade = fade;
    }

    void step(final BatCave cave, final Bats.Space space, final ArrayList<BatFlight> flock)
    {
        // Must run before anything changes, so the snapshot holds the pose from the end of the
        // last step.
        keepPrevious();
        final float dt = STEP;
        age += dt;

        final int here = cave.index(x, y);

        // 1. Start vanishing when outside the open cave, stuck for too long,
        // or deep inside the player's space.
        if (!vanishing)
        {
            // The 0.05 slack tolerates a tiny overshoot of the height band before the bat counts
            // as outside.
            if (!safeCave(cave, here, h, 0.05F)) vanishReason = 1;
            else if (stuck > 2.5F) vanishReason = 2;
            else if (space.intrusion(x, y, h, span) > 0.35F) vanishReason = 3;
            vanishing = vanishReason != 0;
            // Zeroing out makes the fade below push it negative in this same step, so the bat is
            // removed at once.
            if (vanishReason == 3) out = 0.0F;
        }

        // Steps from the cave's step field; 32767 marks an unreached cell.
        final int steps = here >= 0 ? (int) cave.geo[here] : 32767;
        // Divides space.view by 0.5 to compare it with step counts: a view of 20 gives 40, so
        // leaving starts beyond 44 steps and inward homing beyond 30.
        final float stepsMax = space.view / 0.5F;

        // 2. Start leaving by overall age, or after getting too far away.
        if (!leaving && (age > life || steps != 32767 && steps > stepsMax * 1.1F))
        {
            leaving = true;
            leaveAge = age;
        }

        // 3. Fade out: quickly when vanishing, slowly when leaving out of sight or far away.
        if (vanishing) out -= dt / 0.35F;
        else if (leaving && (!visible || space.cameraDistance(x, y, h) > 14.0F || age - leaveAge > 10.0F))
        {
            out -= dt / 1.6F;
        }
        // Fades in over the first 1.2 s of age and takes the lower of that and out; at age 0.6 and
        // out 1, fade is 0.5.
        fade = clamp(Math.min(age / 1.2F, out), 0.0F, 1.0F);
        if (out <= 0.0F) { alive = false; return; }
        // A vanishing bat keeps its pose and only fades.
        if (vanishing) return;

        // 4. Desired angular velocity.  A per-bat random walk with a short
        // correlation time gives darting changes of direction, punctuated by
        // sudden kinks.
        final float maxTurn = MAX_TURN[species];
        float fx = (float) Math.sin(yaw);
        float fy = (float) Math.cos(yaw);
        // Mean-reverting random walk that decays at 1.6 per second, with noise scaled by sqrt(dt)
        // so its strength does not depend on the step size.
        wander += -wander * 1.6F * dt
                + gaussian() * JINK[species] * (float) Math.sqrt(dt) * 2.2F;
        // A kink happens about 0.9 times per second, with a size of 1.2 to 2.8 times 0.6·JINK and
        // a random sign.
        if (random.nextFloat() < 0.9F * dt)
            wander += (random.nextBoolean() ? 1.0F : -1.0F) * (1.2F + 1.6F * random.nextFloat()) * JINK[species] * 0.6F;
        wander = clamp(wander, -maxTurn, maxTurn);
        float desired = wander;

        // Obstacle avoidance over a speed-dependent look-ahead.  The chosen
        // escape direction is held briefly unless it becomes blocked too.
        final float look = clamp(speed * 1.1F, 2.2F, 5.5F);
        final float ahead = free(cave, space, yaw, look);
        float urgency = 0.0F;
        avoidHold -= dt;
        if (ahead < look)
        {
            // If ahead is 1.1 and look is 2.2, urgency is 0.5, so the wander gets half weight and
            // the escape angle a gain of 6.5.
            urgency = 1.0F - ahead / look;
            // A new escape heading is picked when the hold has run out or when the held heading is
            // clear for less than 60 % of look.
            if (avoidHold <= 0.0F || free(cave, space, avoidYaw, look) < look * 0.6F)
            {
                avoidYaw = bestDirection(cave, space, look);
                avoidHold = 0.35F;
            }
            desired = desired * (1.0F - urgency) + angleDiff(avoidYaw, yaw) * (3.0F + 7.0F * urgency);
        }
        else avoidHold = 0.0F;

        // Wall repulsion.  Near walls, turn along the gradient of the
        // clearance field toward more open space, unless already heading
        // that way.  This lets the bat turn away before a move is rejected.
        final float cl = cave.clearAt(x, y);
        if (cl < 2.4F)
        {
            // Central differences over ±0.3 estimate the clearance gradient, and atan2(gx, gy)
            // turns it into a yaw.
            final float gx = cave.clearAt(x + 0.3F, y) - cave.clearAt(x - 0.3F, y);
            final float gy = cave.clearAt(x, y + 0.3F) - cave.clearAt(x, y - 0.3F);
            final float g = (float) Math.sqrt(gx * gx + gy * gy);
            // Applies only when the heading's cosine with the gradient is below 0.3, that is, when
            // the bat is not already turning away.
            if (g > 1.0e-3F && (fx * gx + fy * gy) / g < 0.3F)
            {
                // The weight is 0 at clearance 2.4 and reaches 1 at clearance 1.3 or less.
                final float w = clamp((2.4F - cl) / 1.1F, 0.0F, 1.0F);
                desired += angleDiff((float) Math.atan2(gx, gy), yaw) * 2.2F * w;
            }
        }

        // When leaving, or near the edge of the view range, follow the step
        // field: outward when leaving, inward otherwise.
        if (steps != 32767 && (leaving || steps > stepsMax * 0.75F))
        {
            // downhill returns NaN when no neighbour cell is better, and then this term is
            // skipped.
            final float toward = downhill(cave, here, leaving);
            if (!Float.isNaN(toward))
                desired += angleDiff(toward, yaw) * (leaving ? 1.2F : 2.0F);
        }

        // Startle: flee from the player for a while, preferring the step
        // field's outward direction when the straight escape is blocked.
        // Once calm again, drift back toward the cave.
        final float pdx = x - space.playerX, pdy = y - space.playerY, pdh = h - space.playerH - 1.2F;
        final float pd = (float) Math.sqrt(pdx * pdx + pdy * pdy + pdh * pdh);
        flee -= dt; calm -= dt;
        // A new startle can only start after the previous flight has ended; it lasts 2 to 4 s,
        // homing waits a further 5 to 14 s, and the bat prefers to fly high.
        if (flee <= 0.0F && pd < startle)
        {
            flee = 2.0F + 2.0F * random.nextFloat();
            calm = flee + 5.0F + 9.0F * random.nextFloat();
            altPref = 0.75F + 0.1F * random.nextFloat();
        }
        if (flee > 0.0F)
        {
            final float straight = (float) Math.atan2(pdx, pdy);
            // If the straight escape is clear for less than 80 % of look and the step field is
            // known, the bat follows the outward step direction instead, and falls back to
            // straight when that is NaN.
            final float seek = steps != 32767 && !(free(cave, space, straight, look) >= look * 0.8F)
                             ? downhill(cave, here, true) : straight;
            desired += angleDiff(Float.isNaN(seek) ? straight : seek, yaw) * 4.0F;
        }
        else if (!leaving && calm <= 0.0F && steps != 32767 && steps > 2)
        {
            final float toward = downhill(cave, here, false);
            if (!Float.isNaN(toward)) desired += angleDiff(toward, yaw) * 1.3F;
        }
        scare += ((flee > 0.0F ? 1.0F : 0.0F) - scare) * Math.min(1.0F, dt * 5.0F);

        // Turn away from the player's space when getting close to it.
        final float alert = space.intrusion(x, y, h, span + 3.2F);
        if (alert > 0.0F)
        {
            final float away = space.awayYaw(x, y, h, span + 3.2F);
            // Only turn when the away direction is well off the current heading.
            if (!Float.isNaN(away) && Math.cos(angleDiff(away, yaw)) < 0.5D)
                desired += angleDiff(away, yaw) * (1.5F + 4.0F * clamp(alert / ALERT, 0.0F, 1.0F));
        }

        // Short-range separation from nearby flock mates.
        for (int i = 0; i < flock.size(); i++)
        {
            final BatFlight other = flock.get(i);
            if (other == this || !other.alive) continue;
            final float ax = x - other.x, ay = y - other.y;
            final float d2 = ax * ax + ay * ay;
            // Only mates within 0.8 horizontally and 0.5 vertically count; the d2 floor avoids
            // atan2 of two bats at the same point. At a distance of 0.4 the gain is 1.5 × 0.5 =
            // 0.75.
            if (d2 < 0.8F * 0.8F && Math.abs(h - other.h) < 0.5F && d2 > 1.0e-6F)
                desired += angleDiff((float) Math.atan2(ax, ay), yaw) * 1.5F * (1.0F - (float) Math.sqrt(d2) / 0.8F);
        }
        // Clamping again keeps the sum of all steering terms within maxTurn.
        desired = clamp(desired, -maxTurn, maxTurn);

        // First-order turn-rate response.
        turn += (desired - turn) * Math.min(1.0F, dt * 10.0F);
        yaw = wrap(yaw + turn * dt);
        fx = (float) Math.sin(yaw); fy = (float) Math.cos(yaw);

        // 6. Height.  Occasional short swoops dip below the preferred height,
        // which itself drifts within the passable band.
        swoopLeft -= dt;
        // A swoop starts about 0.25 times per second and lasts 0.35 to 0.6 s.
        if (swoopLeft <= 0.0F && random.nextFloat() < 0.25F * dt)
            swoopLeft = 0.35F + 0.25F * random.nextFloat();
        swoop += ((swoopLeft > 0.0F ? 1.0F : 0.0F) - swoop) * Math.min(1.0F, dt * 6.0F);
        // altPref drifts back toward the middle of the band, 0.5, with noise scaled by sqrt(dt).
        altPref += -(altPref - 0.5F) * 0.3F * dt + gaussian() * 0.35F * (float) Math.sqrt(dt);
        altPref = clamp(altPref, 0.15F, 0.85F);

        // Intersecting the band here with the band 1.5 ahead lets the bat change height before it
        // enters the next cell. If the two bands do not overlap, the ahead cell's band wins.
        float lo = cave.lo[here], hi = cave.hi[here];
        final int next = cave.index(x + fx * 1.5F, y + fy * 1.5F);
        if (cave.open(next))
        {
            final float nlo = Math.max(lo, cave.lo[next]), nhi = Math.min(hi, cave.hi[next]);
            if (nlo <= nhi) { lo = nlo; hi = nhi; } else { lo = cave.lo[next]; hi = cave.hi[next]; }
        }
        // For lo 1, hi 3, altPref 0.5 and a full swoop, the target is 2 − 0.35 = 1.65.
        final float target = clamp(lo + (hi - lo) * altPref - 0.35F * swoop, lo, hi);
        // A proportional climb rate with a gain of 3, capped at ±2: a 0.5 gap asks for 1.5.
        final float vTarget = clamp((target - h) * 3.0F, -2.0F, 2.0F);
        vh += (vTarget - vh) * Math.min(1.0F, dt * 6.0F);

        // 7. Target speed.  Tight spaces, blocked views and sharp turns slow
        // the bat down; swoops and fright speed it up.  Speed eases toward
        // the target rather than jumping to it.
        maneuver = clamp(Math.abs(turn) / maxTurn * 1.2F + urgency * 0.4F + scare * 0.3F, 0.0F, 1.0F);
        // Factor 0.45 at clearance 1.25 or less, rising linearly to 1 at clearance 2.75.
        final float tight = 0.45F + 0.55F * clamp((cl - 1.25F) / 1.5F, 0.0F, 1.0F);
        final float sTarget = SPEED[species] * (0.4F + 0.6F * (ahead / look))
            * tight * (1.0F - 0.35F * Math.abs(turn) / maxTurn) * (1.0F + 0.30F * swoop) * (1.0F + 0.5F * scare);
        // The target is floored at the species' MIN_SPEED, so a blocked view never stalls the bat.
        speed += (Math.max(MIN_SPEED[species], sTarget) - speed) * Math.min(1.0F, dt * 3.0F);

        // 8. Irregular flapping with glide pauses.  Glide pauses are brief and
        // randomly separated, so the wing beat never becomes a periodic
        // metronome.
        glideLeft -= dt;
        // A glide can start only after glideLeft has reached −0.5, at least 0.5 s after the last
        // one, with no obstacle ahead and a climb rate below 0.3.
        if (glideLeft <= -0.5F && urgency == 0.0F && vh < 0.3F && random.nextFloat() < 0.35F * dt)
            glideLeft = 0.12F + 0.2F * random.nextFloat();
        // A climb faster than 0.6 cancels a glide in progress.
        float flapTarget = glideLeft > 0.0F && vh < 0.6F ? 0.0F : 1.0F;
        flap += (flapTarget - flap) * Math.min(1.0F, dt * 14.0F);

        // Beat frequency rises with climb and maneuvering; while gliding the
        // phase advances at a quarter of the rate.
        final float hz = FLAP_HZ[species] * (0.95F + 0.1F * seed)
            * (1.0F + 0.15F * clamp(vh / 2.0F, 0.0F, 1.0F) + 0.1F * maneuver);
        phase += (float) Math.PI * 2.0F * hz * dt * (0.25F + 0.75F * flap);
        // 6283.185 is 2000π. Both phases are shifted by the same amount, so the interpolated
        // difference and the beat position stay the same while float precision is kept.
        if (phase > 6283.185F) { phase -= 6283.185F; pphase -= 6283.185F; }

        // Coordinated-turn bank atan(v·ω/g): speed 5 with turn 2 gives atan(10/9.81), about 0.79
        // rad.
        final float bankTarget = clamp((float) Math.atan((speed * turn) / G), -1.25F, 1.25F);
        bank += (bankTarget - bank) * Math.min(1.0F, dt * 9.0F);
        // Pitch follows 0.8 of the climb angle, with speed floored at 0.5 so a slow bat does not
        // pitch to vertical, and flapping adds a slight nose-up.
        float pitchTarget = clamp((float) Math.atan2(vh, Math.max(speed, 0.5F)) * 0.8F, -0.6F, 0.6F) + 0.05F * flap;
        pitch += (pitchTarget - pitch) * Math.min(1.0F, dt * 6.0F);

        // Runs last, so the move uses this step's yaw, speed and vertical speed.
        move(cave, space, fx, fy, dt);
    }

    /**
     * Tries, in order: the full move; a push straight out of the player's space; horizontal and
     * vertical parts separately with speed cut; and, when all fail, counting stuck time and
     * turning.
     */
    private void move(final BatCave cave, final Bats.Space space, final float fx, final float fy, final float dt)
    {
        final float nx = x + fx * speed * dt, ny = y + fy * speed * dt, nh = h + vh * dt;
        // Depth at the current point, which every candidate point must not exceed.
        final float depth = space.intrusion(x, y, h, span);
        // A move may overlap the player's space, but it may never go deeper
        // into it than the current position already is.
        if (safe(cave, space, nx, ny, nh, depth))
        {
            x = nx; y = ny; h = nh;
            stuck = Math.max(0.0F, stuck - dt);
            return;
        }

        if (depth > 0.0F)
        {
            final float away = space.awayYaw(x, y, h, span);
            // Push straight out of the player's space when that direction is defined and safe.
            if (!Float.isNaN(away))
            {
                final float step = Math.max(speed, SPEED[species]) * dt;
                final float ex = x + (float) Math.sin(away) * step;
                final float ey = y + (float) Math.cos(away) * step;
                if (safe(cave, space, ex, ey, nh, depth) || safe(cave, space, ex, ey, h, depth))
                {
                    // Prefers the new height and keeps the current one when only that is allowed.
                    final float eh = safe(cave, space, ex, ey, nh, depth) ? nh : h;
                    x = ex; y = ey; h = eh;
                    return;
                }
            }
        }

        // Each blocked step cuts speed by a quarter.
        speed *= 0.75F;
        boolean moved = false;
        // Testing horizontal and vertical moves separately lets the bat slide along a wall, floor
        // or ceiling.
        if (safe(cave, space, nx, ny, h, depth)) { x = nx; y = ny; moved = true; }
        if (safe(cave, space, x, y, nh, depth)) h = nh;
        else vh *= 0.5F;
        if (moved) { stuck = Math.max(0.0F, stuck - dt * 0.5F); return; }

        // Blocked: count the time stuck and turn toward the best open direction.
        stuck += dt;
        if (avoidHold <= 0.0F)
        {
            avoidYaw = bestDirection(cave, space, 2.5F);
            avoidHold = 0.35F;
        }
        final float diff = angleDiff(avoidYaw, yaw);
        // Turns at up to 1.5·maxTurn per second; setting turn to the full rate makes later
        // bestDirection calls favour the same side.
        final float r = MAX_TURN[species] * 1.5F * dt;
        yaw = wrap(yaw + clamp(diff, -r, r));
        turn = diff >= 0.0F ? MAX_TURN[species] : -MAX_TURN[species];
    }

    /**
     * True when the point lies inside the open cave and does not reach deeper
     * into the player's space than depthNow.
     */
    private boolean safe(final BatCave cave, final Bats.Space space, final float x, final float y, final float h,
                         final float depthNow)
    {
        final int i = cave.index(x, y);
        if (!safeCave(cave, i, h, 0.02F)) return false;
        final float d = space.intrusion(x, y, h, span);
        // The 1e-4 margin means an intruding point is accepted only when it is strictly shallower
        // than now.
        return d <= 0.0F || d < depthNow - 1.0e-4F;
    }

    private static boolean safeCave(final BatCave cave, final int i, final float h, final float slack)
    {
        // slack widens the height band at both ends by the given amount.
        return cave.open(i) && cave.reached(i) && h >= cave.lo[i] - slack && h <= cave.hi[i] + slack;
    }

    /**
     * Marches along dir in 0.3 steps and returns the last distance that was clear, or max when all
     * were clear. The height check allows a climb of about 1.6 units per second at speed sp, so at
     * d 0.9 and sp 3 the allowance is 0.53.
     */
    private float free(final BatCave cave, final Bats.Space space, final float dir, final float max)
    {
        final float fx = (float) Math.sin(dir), fy = (float) Math.cos(dir), sp = Math.max(speed, 1.5F), step = 0.3F;
        for (float d = step; d <= max; d += step)
        {
            final float sx = x + fx * d, sy = y + fy * d;
            final int i = cave.index(sx, sy);
            if (!cave.open(i) || !cave.reached(i)) return d - step;
            final float want = clamp(h, cave.lo[i], cave.hi[i]);
            if (Math.abs(want - h) > d / sp * 2.0F * 0.8F + 0.05F) return d - step;
            if (space.intrusion(sx, sy, want, span) > 0.0F) return d - step;
        }
        return max;
    }

    /**
     * Heading offsets in radians in symmetric pairs from small to large; the last one turns the
     * bat around.
     */
    private static final float[] OFFSETS = { 0.35F, -0.35F, 0.7F, -0.7F, 1.1F, -1.1F, 1.6F, -1.6F, 2.2F, -2.2F, (float) Math.PI };

    private float bestDirection(final BatCave cave, final Bats.Space space, final float look)
    {
        // Turning around is the default if every score stays below the start value.
        float best = yaw + (float) Math.PI, bestScore = -1.0e9F;
        final float side = turn >= 0.0F ? 1.0F : -1.0F;
        for (final float offset : OFFSETS)
        {
            final float freeFrac = free(cave, space, yaw + offset, look) / look;
            // Each radian of deviation costs 0.12, the side the bat is already turning to gains
            // 0.06, and up to 0.04 of jitter breaks ties.
            float score = freeFrac - Math.abs(offset) * 0.12F + (offset * side > 0.0F ? 0.06F : 0.0F) + random.nextFloat() * 0.04F;
            if (freeFrac >= 0.999F) score += 0.3F;
            if (score > bestScore) { bestScore = score; best = yaw + offset; }
        }
        return wrap(best);
    }

    /**
     * Splits here into column i and row j of the 160-by-160 grid and checks the eight cells two
     * cells away. It keeps the one with the most steps when away is true, or the fewest otherwise,
     * and only accepts a strict improvement over here. It returns atan2(di, dj) in the yaw
     * convention, or NaN if no cell is better.
     */
    private float downhill(final BatCave cave, final int here, final boolean away)
    {
        final int i = here % 160, j = here / 160;
        int bestSteps = cave.geo[here];
        float best = Float.NaN;
        for (int a = 0; a < 8; a++)
        {
            // Offsets go around the circle: a 0 is (2,0), a 1 is (2,2), a 2 is (0,2), and so on to
            // a 7, which is (2,−2).
            final int di = a == 0 || a == 1 || a == 7 ? 2 : a == 3 || a == 4 || a == 5 ? -2 : 0;
            final int dj = a == 1 || a == 2 || a == 3 ? 2 : a == 5 || a == 6 || a == 7 ? -2 : 0;
            final int ii = i + di, jj = j + dj;
            if (ii < 0 || jj < 0 || ii >= 160 || jj >= 160) continue;
            final int cell = jj * 160 + ii;
            if (!cave.open(cell) || !cave.reached(cell)) continue;
            final int cellSteps = cave.geo[cell];
            if (away ? cellSteps > bestSteps : cellSteps < bestSteps)
            {
                bestSteps = cellSteps;
                best = (float) Math.atan2(di, dj);
            }
        }
        return best;
    }

    /**
     * Signed difference wrapped into [−π, π]: a = 3 and b = −3 give 6 − 2π, about −0.28.
     */
    static float angleDiff(final float a, final float b)
    {
        float d = a - b;
        while (d > Math.PI) d -= (float) Math.PI * 2.0F;
        while (d < -Math.PI) d += (float) Math.PI * 2.0F;
        return d;
    }

    static float wrap(float a)
    {
        while (a > Math.PI) a -= (float) Math.PI * 2.0F;
        while (a < -Math.PI) a += (float) Math.PI * 2.0F;
        return a;
    }

    /**
     * Assumes lo ≤ hi; otherwise the result is lo for any v below lo.
     */
    static float clamp(final float v, final float lo, final float hi)
    {
        return v < lo ? lo : v > hi ? hi : v;
    }

    /**
     * Standard normal draw from the shared Random.
     */
    private static float gaussian() { return (float) random.nextGaussian(); }
}
