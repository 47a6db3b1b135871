/*
 * Holds one formation's shared state and turns it into per-member steering and speed. Each
 * member's tick calls steer(), and later speedFactor(). The first live member's steer() call runs
 * update(), which advances the shared wander and refreshes the centroid, the heading sums and the
 * mean heading. Members that call later in the same tick, and speedFactor, read those refreshed
 * values. BirdFlight.create adds members and BirdFlight.die removes them.
 */
package com.torlenor.mod.client.graphics.fauna;

import java.util.ArrayList;
import java.util.Random;

/**
 * One boids formation: birds cruising together, sharing a heading and an altitude
 * band.
 *
 * <h3>Steering</h3>
 * A classic cohesion + separation + alignment trio against the flock centroid and
 * average heading (recomputed once per tick by the member chosen in {@link #leads}),
 * plus a wander bias giving the whole flock a shared slow turn so it drifts as a
 * unit. Separation includes altitude differences. A loose radius sets the distance
 * beyond which members are pulled back toward the centroid.
 *
 * <h3>Lifetime</h3>
 * Members remove themselves when they die; the steering passes skip non-live
 * members.
 */
final class BirdFlock {

    // ── Trio weights ──────────────────────────────────────────────────────────
    /** seek centroid */
    private static final float COHESION = 1.6f;
    /**
     * Weight on the angular gap to the mean heading.
     */
    private static final float ALIGNMENT = 1.2f;
    /** flock-relative wander rad/s, moves the group as one */
    private static final float WANDER = 0.22f;

    /**
     * Shared generator for the wander kicks of all flocks.
     */
    private static final Random random = new Random();

    /**
     * Member birds; a bird removes itself when it dies.
     */
    final ArrayList<BirdFlight> members = new ArrayList<>();
    /**
     * Radius for separation, base of the loose radius, and scale of the members' altitude spread
     * in BirdFlight.
     */
    final float spacing;
    final float altitude;
    /**
     * average heading of the live members; new members start near it
     */
    float heading;
    /**
     * members-centroid x, y from the latest update
     */
    private float cx, cy;
    /**
     * summed heading vectors of the live members from the latest update
     */
    private float sinSum, cosSum;
    /**
     * the shared low-passed slow turn
     */
    private float wander;

    BirdFlock(float heading, float spacing, float altitude) {
        this.heading = heading;
        this.spacing = spacing;
        this.altitude = altitude;
    }

    /**
     * Is this member the first live member, which recomputes the flock-wide
     * steering sums for the tick?
     */
    private boolean leads(BirdFlight self) {
        // Scans in list order, so the earliest live entry leads; it returns false when there are
        // no live members.
        for (int i = 0; i < members.size(); i++) {
            BirdFlight b = members.get(i);
            if (b.alive) return b == self;
        }
        return false;
    }

    /**
     * Recompute centroid + average heading from the live members, plus the shared
     * wander. One pass per tick no matter how many members read it.
     */
    private void update() {
        float dt = BirdFlight.DT;
        // The same mean-reverting walk as a bird's own wander, decaying at 0.4 per second.
        wander += -wander * 0.4f * dt + (float) random.nextGaussian() * WANDER * (float) Math.sqrt(dt);
        int n = 0;
        float sx = 0, sy = 0, s = 0, c = 0;
        for (int i = 0; i < members.size(); i++) {
            BirdFlight b = members.get(i);
            if (b.alive) {
                sx += b.x;
                sy += b.y;
                s += (float) Math.sin(b.heading);
                c += (float) Math.cos(b.heading);
                n++;
            }
        }
        // With no live members the previous centroid and heading stay in place.
        if (n > 0) {
            cx = sx / n;
            cy = sy / n;
            sinSum = s;
            cosSum = c;
            // The mean heading comes from summed unit vectors rather than raw angles, so headings
            // on either side of ±π average correctly.
            heading = (float) Math.atan2(s, c);
        }
    }

    /**
     * The formation's loose radius: grows with the square root of the member count.
     */
    private float loose() {
        // Example: spacing 6 with 4 entries gives 12; this counts every entry of members, whether
        // or not it is alive.
        return spacing * (float) Math.sqrt(Math.max(1, members.size()));
    }

    /**
     * Desired signed heading turn for one member, combining the trio + the shared
     * wander.
     */
    float steer(BirdFlight self) {
        // The leading member refreshes the shared centroid and heading sums.
        if (leads(self)) update();
        // update() has already run above, so even a lone leader keeps the shared state current.
        if (members.size() < 2) return 0; // a lone member gets no flock steering

        // Alignment to the flock's mean heading, plus the shared wander.
        float steer = wander + BirdFlight.angleDiff((float) Math.atan2(sinSum, cosSum), self.heading)
                * ALIGNMENT;

        // Cohesion: only past 60% of the loose radius does the pull to the
        // centroid switch on, weighted by how far beyond that the member has
        // drifted, full at one loose radius further out.
        float ox = cx - self.x, oy = cy - self.y;
        float dist = (float) Math.sqrt(ox * ox + oy * oy);
        float loose = loose();
        // Example: loose 12 and dist 13.2 give pull (13.2 - 7.2)/12 = 0.5.
        if (dist > loose * 0.6f) {
            // Forward is -(sin, cos) of the heading, so the centroid direction
            // (ox, oy) corresponds to atan2(-ox, -oy).
            float toward = (float) Math.atan2(-ox, -oy);
            float pull = Math.min(1f, (dist - loose * 0.6f) / loose);
            steer += BirdFlight.angleDiff(toward, self.heading) * pull * COHESION;
        }

        // Separation: steer away from close neighbors, measured in 3D including
        // altitude.
        for (int i = 0; i < members.size(); i++) {
            BirdFlight b = members.get(i);
            if (b == self || !b.alive) continue;
            float ax = self.x - b.x, ay = self.y - b.y;
            // Altitude counts toward the distance, so mates stacked vertically within spacing also
            // push apart.
            float d = (float) Math.sqrt(ax * ax + ay * ay + (self.h - b.h) * (self.h - b.h));
            // Coincident birds are skipped, since they have no defined direction away from each
            // other.
            if (d < spacing && d > 0.001f) {
                // The separation vector points FROM the neighbor (ax,ay); with
                // forward = -(sin, cos), that direction is atan2(-ax, -ay).
                float away = (float) Math.atan2(-ax, -ay);
                // Example: spacing 6 and d 3 give alarm 0.5, so the turn away is weighted 0.4.
                float alarm = 1f - d / spacing;
                steer += BirdFlight.angleDiff(away, self.heading) * alarm * 0.8f;
            }
        }
        return steer;
    }

    /**
     * Tiny per-member speed nudge to ease a member back toward its place when it has
     * drifted ahead or behind the centroid along its flight line.
     */
    float speedFactor(BirdFlight self) {
        // Shares the lone-member rule with steer(): no nudge without a second member.
        if (members.size() < 2) return 1f;
        // Look ahead along the member's own flight line: forward = -(sin,cos).
        float fx = -(float) Math.sin(self.heading), fy = -(float) Math.cos(self.heading);
        // Signed distance the centroid is AHEAD of this member along its flight
        // line: positive when the member lags behind the group, negative when it
        // has pushed out ahead. The member speeds up on the first and eases off
        // on the second.
        float ahead = (cx - self.x) * fx + (cy - self.y) * fy;
        // Example: loose 12 with the centroid 6 m ahead gives 1.25; the factor always stays
        // between 0.8 and 1.3.
        return 1f + BirdFlight.clamp(ahead / (loose() * 2f), -0.2f, 0.3f);
    }

}
