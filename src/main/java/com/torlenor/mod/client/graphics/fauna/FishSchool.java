/*
 * Coordinates one batch of spawned 3D fish so they swim as a group. Each member calls steer once
 * per tick. The first living member in the list refreshes the shared centroid, the heading sums
 * and the alarm countdown, and every member then reads these to get its turn. A startled member
 * calls alarm, and members nearby check alarmed to join the flight. FishSwim.create adds members
 * and FishSwim removes them when they die.
 */
package com.torlenor.mod.client.graphics.fauna;

import java.util.ArrayList;

/**
 * A loose school formed by one spawn batch: a shared starting heading,
 * depth preference, pace and spacing. Members steer toward the school's
 * mean heading, pull toward the centroid only once they stray past a
 * loose radius, and push away from members that come closer than the
 * spacing. A spooked member can alarm the rest of the school.
 */
final class FishSchool {
    /**
     * Spawn order matters: the earliest living entry leads, so when a member is removed,
     * leadership passes to the next one.
     */
    final ArrayList<FishSwim> members = new ArrayList<FishSwim>();
    final float heading;
    final float depthPref;
    final float pace;
    final float spacing;

    /**
     * Centroid plus the summed sines and cosines of living members' headings. Only the recompute
     * step in steer writes them, and they are all zero until the first recompute.
     */
    private float cx, cy, sinSum, cosSum;
    /** Ticks left on a shared alarm after anyone in the school was spooked. */
    private int alarmTicks;
    private float alarmX, alarmY;

    FishSchool(float heading, float depthPref, float pace, float spacing) {
        this.heading = heading; this.depthPref = depthPref;
        this.pace = pace; this.spacing = spacing;
    }

    /** A member was spooked at x/y — the school flees. */
    void alarm(float x, float y) {
        // The countdown runs 15 ticks, decremented by the recompute step, so it falls once per
        // leader tick.
        alarmTicks = 15;
        alarmX = x; alarmY = y;
    }
    /** True while an alarm is running and f is close enough to its origin to be hurried. */
    boolean alarmed(FishSwim f) {
        if (alarmTicks <= 0) return false;
        float dx = f.x - alarmX, dy = f.y - alarmY;
        // The radius is six spacings; a spacing of 0.45 gives 2.7 m around the point where the
        // alarm was raised.
        float reach = spacing * 6f;
        return dx * dx + dy * dy < reach * reach;
    }

    /**
     * True if self is the first living member in spawn order; that member
     * refreshes the shared centroid and mean heading each tick.
     */
    private boolean leads(FishSwim self) {
        for (int i = 0; i < members.size(); i++) {
            FishSwim f = members.get(i);
            if (f.alive) return f == self;
        }
        return false;
    }

    /** Steering for self: alignment to the mean heading, cohesion once it
     *  strays past the loose radius, and separation from close members.
     *  Directions are turned into headings with atan2(-x, -y). */
    float steer(FishSwim self) {
        // The leader (or anyone while no centroid exists yet) recomputes the centroid,
        // the heading sums and the alarm countdown from the living members.
        if (leads(self) || (cx == 0.0f && cy == 0.0f)) {
            if (alarmTicks > 0) alarmTicks--;
            int n = 0; float sx = 0f, sy = 0f, s = 0f, c = 0f;
            for (int i = 0; i < members.size(); i++) {
                FishSwim f = members.get(i);
                if (!f.alive) continue;
                sx += f.x; sy += f.y;
                s += (float) Math.sin(f.heading);
                c += (float) Math.cos(f.heading);
                n++;
            }
            // Dead members are skipped; if none is alive, the previous centroid and sums are kept.
            if (n > 0) { cx = sx / n; cy = sy / n; sinSum = s; cosSum = c; }
        }
        // atan2 of the summed sines and cosines gives the circular mean, so headings of 3.1 and
        // -3.1 average near pi rather than 0.
        if (members.size() < 2) return 0f;                                       // a lone member keeps its own heading
        // Alignment to the school's mean heading.
        float steer = BirdFlight.angleDiff((float) Math.atan2(sinSum, cosSum), self.heading) * 0.9f;
        // Cohesion to centroid only once a member strays past the loose radius.
        float ox = cx - self.x, oy = cy - self.y;
        float dist = (float) Math.sqrt(ox * ox + oy * oy);
        // The loose radius grows with school size: 9 members at 0.35 spacing give 0.35 × (1 + 0.5
        // × 3) = 0.875 m.
        float loose = spacing * (1.0f + 0.5f * (float) Math.sqrt(members.size()));
        // The cohesion weight rises linearly with distance past the radius and stops growing at
        // 1.5 × 1.2, reached 2.5 loose radii from the centroid.
        if (dist > loose) {
            float toward = (float) Math.atan2(-ox, -oy);
            steer += BirdFlight.angleDiff(toward, self.heading) * Math.min(1.5f, (dist - loose) / loose) * 1.2f;
        }
        // Separation from living members closer than the spacing.
        for (int i = 0; i < members.size(); i++) {
            FishSwim f = members.get(i);
            if (f == self || !f.alive) continue;
            float ax = self.x - f.x, ay = self.y - f.y;
            float d = (float) Math.sqrt(ax * ax + ay * ay);
            // The push weight is 1 at contact and falls to 0 at the spacing; near-identical
            // positions are skipped because they give no usable direction.
            if (d < spacing && d > 1.0e-4f) {
                float away = (float) Math.atan2(-ax, -ay);
                steer += BirdFlight.angleDiff(away, self.heading) * (1.0f - d / spacing) * 1.4f;
            }
        }
        return steer;
    }
}
