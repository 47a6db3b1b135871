/*
 * Simulates and draws bees around every active or noisy bee hive near the player. tick rescans the
 * client's ground-item map every 20th call and keeps one Colony per hive id. allocate then divides
 * the bee budget among the hives, nearest first. queue runs from the render pass: it rebuilds each
 * hive's world frame from its item transform, advances every bee with step and orient, and writes
 * one 16-float instance per visible bee into the shared batch. All state is static and shared by
 * both entry points, and colonies are only added or removed in scan.
 */
package com.torlenor.mod.client.graphics.fauna;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.shadow.SunShadows;
import com.torlenor.mod.client.graphics.weather.RainState;
import com.torrodex.client.comm.ServerConnectionListenerClass;
import com.torrodex.client.game.SeasonManager;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.cell.GroundItemCellRenderable;
import com.torrodex.client.renderer.terrain.weather.Weather;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

/**
 * Every active hive's bees as one instanced 3D draw through a CreatureBatch.
 * Hives are found among the client's ground items; each hive's frame is
 * taken from its item transform, so bees follow a rotated or scaled hive.
 * Bees circle the entrance, depart, return, land, forage and go inside.
 */
public final class Bees {

    private static final Logger logger = Logger.getLogger(Bees.class.getName());
    /**
     * Shared by every random choice here: bee seeds, placement, mode transitions, steering jitter
     * and the per-frame wing phase.
     */
    private static final Random random = new Random();

    /**
     * Shared instance batch: queue reserves 16 floats per drawn bee in it, and status reads its
     * ready flag and lastDrawn count.
     */
    static final CreatureBatch batch = new CreatureBatch(
            "Bees3D", "material.modBee", "gpeInst", "gpeG", CreatureMeshes.bee(), false);

    // States.
    private static final int ORIENT = 0, DEPART = 1, AWAY = 2, ARRIVE = 3,
            LAND = 4, FORAGE = 5, ENTER = 6, INSIDE = 7;

    // Bee body length in metres, before the user scale.
    private static final float BEE_LENGTH = 0.013f;

    // Hive landmarks in item-local units (x, height, z): entrance point,
    // outward entrance normal, and the occupied box as min/max corners.
    private static final float[] KEPT_ENTRANCE = {0.0f, 0.8f, 0.36f};
    private static final float KEPT_CLOUD_LIFT = 0.35f;
    /**
     * Kept entrances face item-local +z, so frame turns this into a horizontal world normal that
     * follows the item's yaw.
     */
    private static final float[] KEPT_NORMAL = {0f, 0f, 1f};
    private static final float[] KEPT_BOX = {-0.36f, 0.0f, -0.38f, 0.36f, 1.2f, 0.38f};
    private static final float[] WILD_ENTRANCE = {1.36f, -0.16f, 0.0f};
    /**
     * The wild entrance normal points straight down (nh = -1), which sends frame and orient into
     * their face-down handling.
     */
    private static final float[] WILD_NORMAL = {0f, -1f, 0f};
    private static final float[] WILD_BOX = {1.1f, -0.14f, -0.25f, 1.77f, 0.47f, 0.22f};

    /**
     * Ordered nearest-first by allocate; entries are added and dropped only in scan.
     */
    private static final ArrayList<Colony> colonies = new ArrayList<Colony>();
    /**
     * Looked up once and then reused; groundItemsFailed makes a failed lookup permanent, so it is
     * never retried and no colony is ever created.
     */
    private static Field groundItemsField;
    private static boolean groundItemsFailed;
    /**
     * Starts at 0, so the pre-decrement in tick gives -1 and the very first call scans at once;
     * after that, every 20th call scans.
     */
    private static int scanCountdown;
    /**
     * Zero means no simulated frame yet: queue then uses dt 0 for one call and only starts the
     * clock.
     */
    private static long lastSimNanos;
    private static boolean loggedFirst;
    /** Bees actually simulated last tick, for the debug line. */
    static int lastSimulated;

    private Bees() {}

    /**
     * Per-bee state: world position with h as height, velocity, last steering acceleration, the
     * current mode with its countdown, and the steering target.
     */
    static final class Bee {
        final int index;
        /**
         * Fixed random value in 0..1 that offsets the orbit lift, the figure-eight phase, the
         * landing distance and the flower bob; the shader also receives it in slot 11.
         */
        final float seed;
        float x, y, h;          // world position
        float vx, vy, vh, ax, ay, ah;
        /**
         * One of ORIENT..INSIDE; step dispatches on it, and each mode gives timer its own meaning.
         */
        int mode;
        float timer;
        // Steering target, world space.
        float tx, ty, th;
        /**
         * Orbit parameters for ORIENT; theta is reused as the wobble phase while landing.
         */
        float radius, theta, omega, sideSign;
        /**
         * Flowers still to work before the bee turns home carrying pollen.
         */
        int visits;
        boolean working;
        float dwell;            // how long to work the current target
        // Orientation.
        float yaw, pitch, roll;
        // Flags.
        float fade;
        /**
         * Set after the last flower, or for 55% of arrivals; cleared on every departure and
         * emergence; sent to the shader as slot 10.
         */
        boolean pollen;
        // Steering jitter, re-rolled a few times a second.
        float jx, jy, jh;
        /**
         * Counts down to the next re-roll of jx/jy/jh.
         */
        float jitterTimer;
        // Current speed, metres/sim-second, for the motion stretch.
        float speed;
        /**
         * index is the bee's slot in its colony array, and allowedOut uses it to decide which
         * slots may fly.
         */
        Bee(int index) { this.index = index; this.seed = random.nextFloat(); }
    }

    /**
     * One hive: the ground item it tracks, its bees, and the world-space frame that frame()
     * rebuilds from the item before every use.
     */
    static final class Colony {
        final long id;
        /**
         * Replaced on each scan by whatever object the map now holds for this id.
         */
        GroundItemCellRenderable item;   // set before use, refreshed every scan
        /**
         * seen is the mark for scan's mark-and-sweep; a colony still false after the item loop is
         * removed.
         */
        boolean wild, noisy, seen;
        Bee[] bees = new Bee[0];
        /**
         * Eased toward activity(world) in queue; allowedOut compares slot fractions against it.
         */
        float activity;                  // 0..1-ish, smoothed toward the target
        // Hive frame recomputed from the item's transform.
        float ex, ey, eh;                // entrance point
        /**
         * A rotated unit vector, so it stays unit length; scale is deliberately not applied to it.
         */
        float nx, ny, nh;                // outward entrance normal
        /**
         * Together with the normal and up, this forms an orthonormal basis that places orbit and
         * landing points.
         */
        float sx, sy, sh;                // lateral axis
        float ux, uy, uh;                // up axis
        float ox, oy, oh;                // item position
        /**
         * scale is floored at 0.2 in frame, so keepOut's division by it never divides by zero.
         */
        float cosA, sinA, scale;         // item yaw and scale
        float cx, cy, ch;                // centre of the hive's box

        Colony(long id) {
            this.id = id;
        }
    }

    /** Every 20th call: diff the hives around the player, rebuild frames, assign bees. */
    public static void tick(World world) {
        // Any failure, including reflection errors, is logged and swallowed. The countdown is
        // reset before scan runs, so a failing scan is retried only 20 calls later.
        try {
            if (--scanCountdown > 0) return;
            scanCountdown = 20;
            scan(world);
        } catch (Throwable t) {
            logger.severe("Bees: hive scan failed, skipping: " + t);
        }
    }

    private static void scan(World world) throws ReflectiveOperationException {
        // Without a world, a connection or the reflected field, nothing changes and existing
        // colonies are kept.
        if (groundItemsFailed || world == null || world.getServerConnection() == null) return;
        ServerConnectionListenerClass listener = world.getServerConnection().getServerConnectionListener();
        if (listener == null) return;
        if (groundItemsField == null) {
            try {
                groundItemsField = ServerConnectionListenerClass.class.getDeclaredField("groundItems");
                groundItemsField.setAccessible(true);
            } catch (ReflectiveOperationException e) {
                groundItemsFailed = true;
                logger.warning("Bees: cannot read the client's ground items, no bees: " + e);
                return;
            }
        }

        // The field's declared type is not visible here; values that are not
        // GroundItemCellRenderable are skipped below.
        @SuppressWarnings("unchecked")
        Map<Long, Object> items = (Map<Long, Object>) groundItemsField.get(listener);
        float px = world.getPlayerPosX();
        float py = world.getPlayerPosY();
        // Scan radius is the bee view distance (at least 8 m) plus 20 m; for example, a view of 30
        // gives 50 m, compared against squared distance.
        float range = Math.max(8f, SkloGraphics.beeViewDistance) + 20f;

        // Every colony starts unseen; the item loop marks the hives still present.
        HashMap<Long, Colony> byId = new HashMap<Long, Colony>();
        for (Colony c : colonies) {
            c.seen = false;
            byId.put(c.id, c);
        }
        // Iterating a toArray copy keeps the loop off the live map's iterator.
        for (Object o : items.values().toArray()) {
            if (!(o instanceof GroundItemCellRenderable)) continue;
            GroundItemCellRenderable gi = (GroundItemCellRenderable) o;
            float dx = gi.getXPos() - px, dy = gi.getYPos() - py;
            if (dx * dx + dy * dy > range * range) continue;
            String name = gi.getHoverName();
            if (name == null) continue;
            // Drops any " (...)" suffix and lowercases the rest, e.g. "Noisy wild bee hive (x)"
            // becomes "noisy wild bee hive".
            int paren = name.indexOf(" (");
            String n = (paren > 0 ? name.substring(0, paren) : name).toLowerCase(Locale.ROOT);
            if (!n.endsWith("bee hive")) continue;
            // Noisy hives need not also be active; either word qualifies.
            boolean noisy = hasWord(n, "noisy");
            if (!noisy && !hasWord(n, "active")) continue;  // only active or noisy hives have bees
            Colony c = byId.get(gi.getId());
            if (c == null) {
                c = new Colony(gi.getId());
                // Starting at the current target means a newly found colony does not fade in from
                // zero activity.
                c.activity = activity(world);               // seed the smoothing at spawn, no fade-in
                colonies.add(c);
                byId.put(c.id, c);
            }
            c.item = gi;
            // The "wild" prefix selects the wild landmark tables in frame and keepOut.
            c.wild = n.endsWith("wild bee hive");
            c.noisy = noisy;
            c.seen = true;
        }
        // Removing from the end keeps the remaining indices valid during the sweep.
        for (int i = colonies.size() - 1; i >= 0; i--) {
            if (!colonies.get(i).seen) colonies.remove(i);
        }
        allocate(px, py);
    }

    private static boolean hasWord(String s, String w) {
        // Matches w as a whole word at the start or between spaces. A word at the very end is
        // never matched, but accepted names end in "bee hive" anyway.
        return s.startsWith(w + " ") || s.contains(" " + w + " ");
    }

    /**
     * Split the pool budget across hives nearest-first. Only the total is
     * capped.
     */
    private static void allocate(final float px, final float py) {
        // Nearest-first order lets nearer hives claim the budget before farther ones; dist2 sorts
        // colonies without an item last.
        Collections.sort(colonies, new Comparator<Colony>() {
            public int compare(Colony a, Colony b) {
                return Float.compare(dist2(a, px, py), dist2(b, px, py));
            }
        });
        int budget = Math.max(0, SkloGraphics.beeMaxCount);
        int total = 0;
        // Total request before any scaling.
        for (Colony c : colonies) total += wanted(c);
        // Past the budget every request scales down, but each hive keeps up
        // to 8 bees while the budget lasts.
        float share = total > budget ? (float) budget / (float) total : 1.0f;
        for (Colony c : colonies) {
            // Example: beeCount 20, two noisy hives each want 36 (total 72) and the budget is 40,
            // so share is 0.556. Each hive gets max(8, 20) = 20 and the budget is then spent. A
            // hive reached after the budget runs out gets 0.
            int want = Math.min(budget, Math.max(Math.min(8, wanted(c)), (int) (wanted(c) * share)));
            budget -= want;
            // An unchanged count keeps the existing bees and their state untouched.
            if (c.bees.length == want) continue;
            Bee[] next = new Bee[want];
            // Shrinking keeps the lowest slots; growing copies the existing bees and leaves the
            // new slots null until they are filled below.
            for (int i = 0; i < want; i++) next[i] = i < c.bees.length ? c.bees[i] : null;
            // Only a colony with no bees yet gets its new bees scattered across the flight modes;
            // top-ups start inside.
            boolean fresh = c.bees.length == 0;     // first bees of this colony: spread over all modes
            // Without the renderer's world no bee can be placed, so the colony keeps its bees
            // until a later scan.
            if (CellRenderable.world == null) continue;
            c.bees = next;
            // The frame must be current before scatter, because placement uses the entrance and
            // its axes.
            frame(c);
            for (int i = 0; i < want; i++) {
                if (next[i] == null) {
                    next[i] = new Bee(i);
                    scatter(CellRenderable.world, c, next[i], fresh);
                }
            }
        }
    }

    private static int wanted(Colony c) {
        // Example: beeCount 10 gives 10 for a hive and round(18.0) = 18 for a noisy one; a
        // negative setting counts as 0.
        return Math.round(Math.max(0, SkloGraphics.beeCount) * (c.noisy ? 1.8f : 1.0f));
    }

    private static float dist2(Colony c, float px, float py) {
        // A colony without an item sorts after every real hive.
        if (c.item == null) return Float.MAX_VALUE;
        float dx = c.item.getXPos() - px, dy = c.item.getYPos() - py;
        return dx * dx + dy * dy;
    }

    /** Snapshot the item's transform into world-space hive landmarks. */
    private static void frame(Colony c) {
        GroundItemCellRenderable gi = c.item;
        // Rotation is in degrees. Local (x, z) maps to world (x·cos + z·sin, −x·sin + z·cos) and
        // local y becomes height. At 90°, the kept entrance (0, 0.8, 0.36) lands 0.36·scale along
        // world +x.
        double a = Math.toRadians(gi.getRot());
        c.cosA = (float) Math.cos(a);
        c.sinA = (float) Math.sin(a);
        // The floor keeps the frame from collapsing and keepOut's divisor non-zero.
        c.scale = Math.max(0.2f, gi.getScale());
        c.ox = gi.getXPos();
        c.oy = gi.getYPos();
        c.oh = gi.getHPos();
        float[] e = c.wild ? WILD_ENTRANCE : KEPT_ENTRANCE;
        float[] n = c.wild ? WILD_NORMAL : KEPT_NORMAL;
        float[] box = c.wild ? WILD_BOX : KEPT_BOX;
        c.ex = c.ox + (c.cosA * e[0] + c.sinA * e[2]) * c.scale;
        c.ey = c.oy + (-c.sinA * e[0] + c.cosA * e[2]) * c.scale;
        c.eh = c.oh + e[1] * c.scale;
        // The normal is rotated but not scaled.
        c.nx = c.cosA * n[0] + c.sinA * n[2];
        c.ny = -c.sinA * n[0] + c.cosA * n[2];
        c.nh = n[1];
        // Box centre in world space; orient faces it when the entrance points down.
        float bx = (box[0] + box[3]) * 0.5f, bz = (box[2] + box[5]) * 0.5f;
        c.cx = c.ox + (c.cosA * bx + c.sinA * bz) * c.scale;
        c.cy = c.oy + (-c.sinA * bx + c.cosA * bz) * c.scale;
        c.ch = c.oh + ((box[1] + box[4]) * 0.5f) * c.scale;
        // Up axis: world up, or the item's horizontal forward direction when
        // the entrance faces up or down; then made orthogonal to the normal.
        float upx = 0, upy = 0, uph = 1f;
        // When the normal is nearly vertical, world up would be almost parallel to it and the
        // projection would degenerate, so the item's horizontal forward (sinA, cosA, 0) is used
        // instead.
        if (Math.abs(c.nh) > 0.7f) {
            upx = c.sinA; upy = c.cosA; uph = 0f;
        }
        // Gram-Schmidt: remove the component along the normal, then normalise. For a kept hive the
        // normal is horizontal, so up stays (0, 0, 1).
        float d = upx * c.nx + upy * c.ny + uph * c.nh;
        c.ux = upx - c.nx * d; c.uy = upy - c.ny * d; c.uh = uph - c.nh * d;
        float ul = len(c.ux, c.uy, c.uh);
        c.ux /= ul; c.uy /= ul; c.uh /= ul;
        // Lateral axis = normal × up.
        c.sx = c.ny * c.uh - c.nh * c.uy;
        c.sy = c.nh * c.ux - c.nx * c.uh;
        c.sh = c.nx * c.uy - c.ny * c.ux;
    }

    /**
     * Push a bee that drifted into the hive's occupied volume out through the
     * nearest face of its box, so lively turns don't carry bodies through the
     * model. Pushed out through the top or bottom, the vertical velocity is
     * zeroed; through a side, the horizontal velocity is damped.
     */
    private static void keepOut(Colony c, Bee b) {
        // ENTER is exempt because the kept entrance (local z 0.36) lies inside the box plus margin
        // (0.38 + 0.04), so entering bees would be pushed back out; INSIDE and AWAY bees are
        // neither moved nor drawn.
        if (b.mode == ENTER || b.mode == INSIDE || b.mode == AWAY) return;
        float[] box = c.wild ? WILD_BOX : KEPT_BOX;
        // Inverse of frame's transform: the transposed rotation after removing offset and scale.
        float dx = (b.x - c.ox) / c.scale, dy = (b.y - c.oy) / c.scale;
        float lx = c.cosA * dx - c.sinA * dy;
        float lz = c.sinA * dx + c.cosA * dy;      // entrance forward axis
        float lh = (b.h - c.oh) / c.scale;
        // Four-centimetre margin in item-local units, so it grows with the hive's scale.
        float m = 0.04f;
        // A bee outside the enlarged box on any axis is left untouched.
        if (lx < box[0] - m || lx > box[3] + m || lh < box[1] - m || lh > box[4] + m
                || lz < box[2] - m || lz > box[5] + m) return;   // outside
        // Nearest face, measured as penetration depth.
        float[] pen = {lx - (box[0] - m), box[3] + m - lx,
                lh - (box[1] - m), box[4] + m - lh,
                lz - (box[2] - m), box[5] + m - lz};
        // The smallest penetration marks the nearest face. Example: a kept bee at local (0, 1.2,
        // 0) has depth 1.24 − 1.2 = 0.04 to the top, so it moves up to lh = 1.24.
        int best = 0;
        for (int i = 1; i < 6; i++) if (pen[i] < pen[best]) best = i;
        switch (best) {
            case 0: lx = box[0] - m; break;
            case 1: lx = box[3] + m; break;
            case 2: lh = box[1] - m; break;
            case 3: lh = box[4] + m; break;
            case 4: lz = box[2] - m; break;
            default: lz = box[5] + m; break;
        }
        // Back to world space through the same rotation and scale that frame uses.
        b.x = c.ox + (c.cosA * lx + c.sinA * lz) * c.scale;
        b.y = c.oy + (-c.sinA * lx + c.cosA * lz) * c.scale;
        b.h = c.oh + lh * c.scale;
        // Top or bottom exits stop vertical motion; side exits keep 30% of horizontal velocity.
        if (best == 2 || best == 3) b.vh = 0f; else { b.vx *= 0.3f; b.vy *= 0.3f; }
    }

    private static float activity(World world) {
        // Smoothstep ramps: a day factor below 0.12 gives 0 and above 0.4 gives 1. Rain does the
        // reverse, so a rain level of 0.4 or more grounds all bees.
        float day = smooth(0.12f, 0.4f, Weather.getInstance().sky.getDayFactor());
        float rain = 1.0f - smooth(0.12f, 0.4f, RainState.level());
        // Winter or any unlisted season yields 0, which keeps every bee at home.
        SeasonManager.Season season = world.getSeasonManager().getSeason();
        float s = season == SeasonManager.Season.SUMMER ? 1.0f
                : season == SeasonManager.Season.SPRING ? 0.85f
                : season == SeasonManager.Season.FALL ? 0.55f : 0.0f;
        // Example: a clear summer day gives 1.0; clear autumn gives 0.55.
        return day * rain * s;
    }

    /** Slot-based: low slots work while activity is high. */
    private static boolean allowedOut(Colony c, Bee b) {
        // Example: with 10 bees and activity 0.55, slots 0–4 give 0.05–0.45 and may fly, while
        // slot 5 gives 0.55, which is not below 0.55, so it stays in. Half the colony is out.
        return (b.index + 0.5f) / Math.max(1, c.bees.length) < c.activity;
    }

    /** Place a new bee: inside, or, for a colony just come into range, somewhere along its rounds. */
    private static void scatter(World world, Colony c, Bee b, boolean fresh) {
        // One roll chooses the start: 30% inside, 25% orienting, 15% away, 15% foraging, 15%
        // arriving. Top-up bees and bees whose slot may not fly always start inside.
        float r = random.nextFloat();
        if (!fresh || !allowedOut(c, b) || r < 0.30f) {
            // Inside the hive.
            setInside(b, 0.5f + random.nextFloat() * 6f);
        } else if (r < 0.55f) {
            // Placed directly on its orbit point, so it is visible at once with no approach.
            startOrient(c, b, 2f + random.nextFloat() * 5f);
            placeAtTarget(world, c, b);
        } else if (r < 0.70f) {
            // Away bees are neither simulated nor drawn until the timer (0..15 s) runs out.
            b.mode = AWAY;
            b.fade = 0f;
            b.timer = random.nextFloat() * 15f;
        } else if (r < 0.85f) {
            startForage(world, c, b);
            placeAtTarget(world, c, b);
        } else {
            // Spawns 3–13 m out and flies in.
            startArrive(world, c, b, 3f + random.nextFloat() * 10f);
        }
    }

    private static void placeAtTarget(World world, Colony c, Bee b) {
        b.x = b.tx; b.y = b.ty; b.h = b.th;
        b.vx = b.vy = b.vh = 0f;
        b.fade = 1f;
        // Every yaw here follows the atan2(x, y) heading convention, so the negated normal turns
        // the bee toward the entrance.
        b.yaw = (float) Math.atan2(-c.nx, -c.ny);
    }

    private static void setInside(Bee b, float seconds) {
        b.mode = INSIDE;
        b.timer = seconds;
        // Zero fade keeps the bee invisible once it emerges until the fade-in in step brings it
        // back.
        b.fade = 0f;
        b.vx = b.vy = b.vh = 0f;
    }

    /** Circle in front of the entrance; noisy hives loop wider. */
    private static void startOrient(Colony c, Bee b, float seconds) {
        b.mode = ORIENT;
        b.timer = seconds;
        // Noisy hives use radii up to 1.9 times wider.
        float spread = c.noisy ? 1.9f : 1.0f;
        b.radius = (0.25f + random.nextFloat() * 0.8f) * spread;
        b.theta = random.nextFloat() * (float) Math.PI * 2f;
        // The direction is random, and dividing by 0.6 + 0.4·radius slows wide loops. Example:
        // radius 0.5 gives 1.375–3.375 rad/s.
        b.omega = (1.1f + random.nextFloat() * 1.6f) * (random.nextBoolean() ? 1f : -1f)
                / (0.6f + b.radius * 0.4f);              // wide loops fly slower
        orientTarget(c, b);
    }

    private static void orientTarget(Colony c, Bee b) {
        // The orbit point sits 0.25 + 0.75·radius in front of the entrance. Side follows sin θ and
        // up follows sin 2θ, which traces a figure-eight across the entrance.
        float out = 0.25f + b.radius * 0.75f;
        float side = (float) Math.sin(b.theta) * b.radius * 1.25f;
        float up = (float) Math.sin(b.theta * 2f + b.seed * 6f) * b.radius * 0.45f
                + b.radius * 0.15f;
        // Kept hives add 0.175–0.525 m of lift, depending on the seed.
        if (!c.wild) up += 0.35f * (0.5f + b.seed);  // lift above the entrance
        b.tx = c.ex + c.nx * out + c.sx * side + c.ux * up;
        b.ty = c.ey + c.ny * out + c.sy * side + c.uy * up;
        b.th = c.eh + c.nh * out + c.sh * side + c.uh * up;
    }

    private static void startDepart(World world, Colony c, Bee b) {
        b.mode = DEPART;
        b.pollen = false;
        // Wild hives are left in any direction; kept-hive exits stay in the front arc.
        float base = (float) Math.atan2(c.nx, c.ny);
        // Wild exits cover ±π (any direction); kept exits stay within ±1.7 rad of the normal.
        float spreadA = c.wild ? (float) Math.PI : 1.7f;
        float a = base + (random.nextFloat() * 2f - 1f) * spreadA;
        // The target is 18–32 m out, but DEPART already ends past 20 m horizontally, so the target
        // only sets direction and height.
        float d = 18f + random.nextFloat() * 14f;
        b.tx = c.ex + (float) Math.sin(a) * d;
        b.ty = c.ey + (float) Math.cos(a) * d;
        // Cruise at 2.5–6.5 m above the ground at the target point.
        b.th = ground(world, b.tx, b.ty) + 2.5f + random.nextFloat() * 4f;
        // After 9 s the bee switches to AWAY even if it is still short of 20 m.
        b.timer = 9f;
    }

    private static void startArrive(World world, Colony c, Bee b, float distance) {
        b.mode = ARRIVE;
        float a = random.nextFloat() * (float) Math.PI * 2f;
        // Wild arrivals come from any direction; kept ones come from within ±1.6 rad of the
        // entrance normal.
        if (!c.wild) a = (float) Math.atan2(c.nx, c.ny) + (random.nextFloat() * 2f - 1f) * 1.6f;
        b.x = c.ex + (float) Math.sin(a) * distance;
        b.y = c.ey + (float) Math.cos(a) * distance;
        // At least 1.5–4.5 m above the ground and never below the entrance height.
        b.h = Math.max(ground(world, b.x, b.y) + 1.5f + random.nextFloat() * 3f,
                c.eh + random.nextFloat() * 1.5f);
        b.vx = b.vy = b.vh = 0f;
        b.fade = 0f;
        b.pollen = random.nextFloat() < 0.55f;
        // ARRIVE forces a landing once these 12 s run out.
        b.timer = 12f;
        approachTarget(c, b);
    }

    /** The landing point, just outside the opening. */
    private static void approachTarget(Colony c, Bee b) {
        // A hover point 0.55–0.85 m out along the normal and 5 cm higher; LAND starts from here.
        float out = 0.55f + b.seed * 0.3f;
        b.tx = c.ex + c.nx * out;
        b.ty = c.ey + c.ny * out;
        b.th = c.eh + c.nh * out + 0.05f;
    }

    private static void startForage(World world, Colony c, Bee b) {
        b.mode = FORAGE;
        // 3 to 7 flowers per trip.
        b.visits = 3 + random.nextInt(5);
        pickFlower(world, c, b);
    }

    /** A random nearby point a little above grade, if the terrain buffer knows one. */
    private static void pickFlower(World world, Colony c, Bee b) {
        // Samples a ring 2–8 m around the entrance, at most six times.
        for (int attempt = 0; attempt < 6; attempt++) {
            float a = random.nextFloat() * (float) Math.PI * 2f;
            float d = 2.0f + random.nextFloat() * 6.0f;
            float x = c.ex + (float) Math.sin(a) * d;
            float y = c.ey + (float) Math.cos(a) * d;
            float g = world.getNearTerrainBuffer().getInterpolatedHeight(x, y);
            // The raw height is used here, not ground(), so points below zero can be rejected.
            if (g < 0) continue;                 // under water
            b.tx = x; b.ty = y;
            // The target hangs 0.15–0.6 m above the sampled height; the dwell is 0.7–2.9 s.
            b.th = g + 0.15f + random.nextFloat() * 0.45f;
            b.working = false;
            b.dwell = 0.7f + random.nextFloat() * 2.2f;
            b.timer = 8f;
            return;
        }
        // Fallback when every sample was underwater: 1 m out along the normal and 0.5 m above the
        // entrance.
        b.tx = c.ex + c.nx;
        b.ty = c.ey + c.ny;
        b.th = c.eh + 0.5f;
        b.working = false;
        b.dwell = 1f;
        b.timer = 8f;
    }

    /**
     * One steering step: advance the mode timer, choose a target point and a
     * speed cap, then chase the target with a spring (position error makes
     * acceleration) plus jitter — the restless hover that makes the
     * motion read as flight rather than a cursor.
     */
    private static void step(World world, Colony c, Bee b, float dt) {
        // Read once per step from the current colony activity.
        boolean allowed = allowedOut(c, b);
        b.timer -= dt;

        // With arrive > 0 the wanted speed drops in proportion to the remaining distance near the
        // target; with 0 the bee cruises at full speed.
        float maxSpeed, response, jitter, arrive;   // arrive: 0 = cruise, else slow-down gain near the target
        switch (b.mode) {
            case ORIENT: {
                b.theta += b.omega * dt;
                orientTarget(c, b);
                if (b.timer <= 0f || !allowed) {
                    float r = random.nextFloat();
                    // Kept hives: 30% enter, 45% depart, 17% forage, 8% orbit again. Noisy hives:
                    // 20% enter, 30% depart, 42% forage, 8% orbit again. Losing permission always
                    // sends the bee in.
                    if (!allowed || r < (c.noisy ? 0.20f : 0.30f)) {
                        b.mode = ENTER; b.timer = 4f;
                    } else if (r < (c.noisy ? 0.50f : 0.75f)) {
                        startDepart(world, c, b);
                    } else if (r < 0.92f) {
                        startForage(world, c, b);
                    } else {
                        startOrient(c, b, 1.5f + random.nextFloat() * 4f);
                    }
                }
                // Wider orbits are allowed to fly faster.
                maxSpeed = 1.6f + b.radius * 0.8f;
                response = 6f; jitter = 2.6f;
                arrive = 3f;
                break;
            }
            case DEPART: {
                maxSpeed = 6f;
                response = 2.2f; jitter = 1.2f;
                arrive = 0f;
                // Horizontal distance from the entrance only.
                float hd = len(b.x - c.ex, b.y - c.ey, 0f);
                // Taking the minimum means the fade only ever falls while departing: it fades from
                // 14 m and is gone at 20 m.
                b.fade = Math.min(b.fade, 1f - smooth(14f, 20f, hd));
                if (b.timer <= 0f || hd > 20f) {
                    b.mode = AWAY; b.fade = 0f;
                    b.timer = 4f + random.nextFloat() * 22f;
                    return;                      // no visible display
                }
                break;
            }
            case AWAY: {
                // When activity drops, away bees come home within 4 s.
                if (!allowed) b.timer = Math.min(b.timer, random.nextFloat() * 4f);
                if (b.timer > 0f) return;        // no simulation, no display
                // startArrive positions the bee, but it only moves from the next step on.
                startArrive(world, c, b, 13f + random.nextFloat() * 9f);
                return;
            }
            case ARRIVE: {
                // Recomputed every step so the target follows the hive frame.
                approachTarget(c, b);
                maxSpeed = 5.5f;
                response = 2.6f; jitter = 1.0f;
                arrive = 1.4f;
                // Within 0.45 m of the hover point, or after the 12 s limit, the bee settles.
                if (dist(b) < 0.45f || b.timer <= 0f) {
                    b.mode = LAND; b.timer = 0.4f + random.nextFloat() * 1.4f;
                    b.theta = random.nextFloat() * (float) Math.PI * 2f;
                }
                break;
            }
            case LAND: {
                b.theta += 9f * dt;
                // Distance from the entrance shrinks from up to 0.7 m (timer 1.8) to 0.25 m as the
                // timer runs out, while side moves ±0.18 m at 9 rad/s.
                float out = 0.25f + 0.25f * Math.max(0f, b.timer);
                float side = (float) Math.sin(b.theta) * 0.18f;
                b.tx = c.ex + c.nx * out + c.sx * side;
                b.ty = c.ey + c.ny * out + c.sy * side;
                b.th = c.eh + c.nh * out + c.sh * side + 0.04f;
                maxSpeed = 1.2f;
                response = 9f; jitter = 1.5f;
                arrive = 6f;
                if (b.timer <= 0f) {
                    b.mode = ENTER; b.timer = 3f;
                }
                break;
            }
            case FORAGE: {
                // Turns the bee home; the forage speeds below still apply for this one step.
                if (!allowed) {                  // not allowed out: stop working and head home
                    b.mode = ARRIVE; b.timer = 10f;
                    approachTarget(c, b);
                }
                maxSpeed = 2.8f;
                response = 4f; jitter = 2.2f;
                arrive = 2.5f;
                // Working starts within 0.3 m of the flower and then reuses timer as the dwell
                // countdown.
                if (!b.working && dist(b) < 0.3f) {
                    b.working = true;            // hover and work the flower
                    b.timer = b.dwell;
                }
                if (b.working) {
                    // Only the positive half of the sine lifts the target, so the bee dips to 12
                    // cm and rises up to 30 cm above the ground.
                    float bob = (float) Math.sin(b.timer * 7f + b.seed * 9f);
                    b.th = ground(world, b.tx, b.ty) + 0.12f + 0.18f * Math.max(0f, bob);
                    maxSpeed = 0.6f; jitter = 1.6f;
                    if (b.timer <= 0f) {
                        // The last flower sends the bee home with pollen; otherwise the next
                        // flower is picked.
                        if (--b.visits <= 0) {
                            b.pollen = true;
                            b.mode = ARRIVE; b.timer = 10f;
                            approachTarget(c, b);
                        } else {
                            pickFlower(world, c, b);
                        }
                    }
                } else if (b.timer <= 0f) {
                    // The flower was not reached within its 8 s, so another is chosen.
                    pickFlower(world, c, b);     // flower not reached in time
                }
                break;
            }
            case ENTER: {
                // The target is 4 cm behind the entrance plane, inside the hive.
                b.tx = c.ex - c.nx * 0.04f;
                b.ty = c.ey - c.ny * 0.04f;
                b.th = c.eh - c.nh * 0.04f;
                maxSpeed = 0.9f;
                response = 10f; jitter = 0.4f;
                arrive = 5f;
                float d = dist(b);
                // Fully visible beyond 0.14 m, gone at 0.02 m; the minimum keeps the fade from
                // rising again.
                b.fade = Math.min(b.fade, smooth(0.020f, 0.14f, d));
                if (d < 0.03f || b.timer <= 0f) {
                    // Noisy hives rest 2–8 s inside, kept ones 2–14 s.
                    setInside(b, 2f + random.nextFloat() * (c.noisy ? 6f : 12f));
                    return;
                }
                break;
            }
            case INSIDE: {
                if (b.timer > 0f) return;
                // Not allowed out: check again after 2–6 s.
                if (!allowed) { b.timer = 2f + random.nextFloat() * 4f; return; }
                // Emerges 3 cm inside the entrance with 0.5 m/s outward velocity, facing out.
                b.x = c.ex - c.nx * 0.03f;
                b.y = c.ey - c.ny * 0.03f;
                b.h = c.eh - c.nh * 0.03f;
                b.vx = c.nx * 0.5f; b.vy = c.ny * 0.5f; b.vh = c.nh * 0.5f;
                b.yaw = (float) Math.atan2(c.nx, c.ny);
                b.pollen = false;
                startOrient(c, b, 1f + random.nextFloat() * (c.noisy ? 7f : 3.5f));
                // Reset after startOrient so the emerging bee fades in over 0.4 s at 2.5 per
                // second.
                b.fade = 0f;
                return;
            }
            default:
                return;
        }

        // Fade in, except while entering or departing, which fade out.
        if (b.mode != ENTER && b.mode != DEPART) b.fade = Math.min(1f, b.fade + dt * 2.5f);

        // Steering toward the target.
        float dx = b.tx - b.x, dy = b.ty - b.y, dh = b.th - b.h;
        // The straight-line distance to the target sets both the direction and the arrival
        // slowdown.
        float dl = len(dx, dy, dh);
        // Example: in ENTER (gain 5, cap 0.9), at 0.1 m the wanted speed is 0.5 m/s, and beyond
        // 0.18 m it is capped at 0.9.
        float want = arrive > 0f ? Math.min(maxSpeed, dl * arrive) : maxSpeed;
        // At the target itself the wanted velocity is zero, avoiding division by a near-zero
        // length.
        float wx = dl > 1e-4f ? dx / dl * want : 0f;
        float wy = dl > 1e-4f ? dy / dl * want : 0f;
        float wh = dl > 1e-4f ? dh / dl * want : 0f;

        // Jitter is re-rolled every 0.06–0.22 s; vertical jitter is scaled to 70%.
        b.jitterTimer -= dt;
        if (b.jitterTimer <= 0f) {
            b.jitterTimer = 0.06f + random.nextFloat() * 0.16f;
            b.jx = (random.nextFloat() * 2f - 1f) * jitter;
            b.jy = (random.nextFloat() * 2f - 1f) * jitter;
            b.jh = (random.nextFloat() * 2f - 1f) * jitter * 0.7f;
        }
        // Fraction of the velocity gap closed this step. Example: response 6 at dt 0.05 closes
        // 30%; the cap at 1 prevents overshoot.
        float k = Math.min(1f, response * dt);
        // The acceleration is kept only so orient can bank the body.
        b.ax = (wx - b.vx) * response + b.jx * 3f;
        b.ay = (wy - b.vy) * response + b.jy * 3f;
        b.ah = (wh - b.vh) * response + b.jh * 3f;
        // Velocity relaxes toward the wanted velocity, and jitter acts as an acceleration over dt.
        b.vx += (wx - b.vx) * k + b.jx * 3f * dt;
        b.vy += (wy - b.vy) * k + b.jy * 3f * dt;
        b.vh += (wh - b.vh) * k + b.jh * 3f * dt;
        b.x += b.vx * dt;
        b.y += b.vy * dt;
        b.h += b.vh * dt;

        // Clamp above the ground; bees never dig.
        float floor = ground(world, b.x, b.y) + 0.06f;
        // Keeps the bee at least 6 cm above ground() and cancels any downward velocity.
        if (b.h < floor) {
            b.h = floor;
            if (b.vh < 0f) b.vh = 0f;
        }

        // The hive box is enforced after the ground clamp, so it wins where the two overlap.
        keepOut(c, b);
        orient(c, b, dt);
    }

    /** Yaw eases toward the heading (or the hive while settling); pitch/roll follow acceleration. */
    private static void orient(Colony c, Bee b, float dt) {
        // Horizontal speed drives heading choice; total speed feeds pitch and motion stretch.
        float hs = len(b.vx, b.vy, 0f);
        b.speed = len(b.vx, b.vy, b.vh);
        float yawWant;
        // Slow orbiting or landing bees face the entrance instead of their motion.
        if ((b.mode == ORIENT || b.mode == LAND) && hs < 1.4f) {
            // Settling: bees square up to the hive.
            yawWant = (float) Math.atan2(c.ex - b.x, c.ey - b.y);
            // For face-down entrances the entrance point lies below, so the bee faces the box
            // centre instead.
            if (Math.abs(c.nh) > 0.7f) yawWant = (float) Math.atan2(c.cx - b.x, c.cy - b.y);
        } else if (hs > 0.15f) {
            // Below 0.15 m/s the heading is too noisy to follow, so the yaw is held.
            yawWant = (float) Math.atan2(b.vx, b.vy);
        } else {
            yawWant = b.yaw;
        }
        // Wrapping makes the turn take the shorter way round.
        float dyaw = wrap(yawWant - b.yaw);
        // Eases 9 per second of the remaining turn. Example: at dt 0.016, about 14% of the angle
        // is covered per step.
        b.yaw = wrap(b.yaw + dyaw * Math.min(1f, dt * 9f));

        // Lateral acceleration (in the body's frame) banks the bee.
        float rightX = (float) Math.cos(b.yaw), rightY = -(float) Math.sin(b.yaw);
        // Acceleration projected on the right vector (cos yaw, −sin yaw), which is perpendicular
        // to the heading (sin yaw, cos yaw).
        float lateral = b.ax * rightX + b.ay * rightY;
        // Example: a lateral acceleration of 5 gives a roll of −0.3 rad; rolls are limited to
        // ±0.7.
        float rollWant = clamp(-lateral * 0.06f, -0.7f, 0.7f);
        // Hovering and climbing both raise the pitch.
        float hover = 1f - Math.min(1f, b.speed / 3f);
        // The climb angle uses at least 0.5 m/s horizontally, so a slow vertical drift does not
        // pitch to 90°.
        float climb = (float) Math.atan2(b.vh, Math.max(hs, 0.5f));
        // Example: hovering level gives hover = 1 and climb = 0, so the pitch is 0.5.
        float pitchWant = clamp(0.5f * hover + climb * 0.5f, -0.5f, 0.9f);
        float kk = Math.min(1f, dt * 8f);
        b.roll += (rollWant - b.roll) * kk;
        b.pitch += (pitchWant - b.pitch) * kk;
    }

    /**
     * Scratch space for one instance, refilled for each bee and copied into the batch.
     */
    private static final float[] inst = new float[16];

    /** Simulate and draw every bee. */
    public static void queue(Object queueArg) {
        if (!(queueArg instanceof Queue) || colonies.isEmpty()) return;
        Queue queue = (Queue) queueArg;
        // Reflection and shadow queues are skipped, so bees are simulated and drawn only in the
        // main pass.
        if (queue.isReflection() || SunShadows.isShadowQueue(queue)) return;
        World world = CellRenderable.world;
        if (world == null || world.getWorldRenderer() == null) return;

        try {
        long now = System.nanoTime();
        // Seconds since the last simulated frame, or 0 on the very first call.
        float dt = lastSimNanos == 0 ? 0f : (now - lastSimNanos) / 1_000_000_000f;
        // Calls less than 1 ms apart draw without stepping, so several passes in one frame do not
        // speed the bees up.
        boolean simulate = dt > 0.001f;
        if (simulate) lastSimNanos = now;
        if (lastSimNanos == 0) lastSimNanos = now;
        // Frame time for the motion stretch; the simulation step is capped tighter.
        float frameDt = Math.min(dt, 0.1f);
        // A long stall is simulated as one 50 ms step; the motion stretch still sees up to 100 ms.
        dt = Math.min(dt, 0.05f);

        float activityNow = activity(world);
        float camX = world.getWorldRenderer().getCameraX();
        // The camera's Y is height and its Z is the world y axis, matching the h/y naming used
        // here.
        float camH = world.getWorldRenderer().getCameraY();
        float camY = world.getWorldRenderer().getCameraZ();
        float view = Math.max(5f, SkloGraphics.beeViewDistance);
        // Example: beeScale 1 gives a 0.013 m body; scales below 0.2 are raised to 0.2.
        float span = BEE_LENGTH * Math.max(0.2f, SkloGraphics.beeScale);
        float rox = world.getRenderOriginX();
        float roy = world.getRenderOriginY();
        Frustum frustum = queue.getFrustum();
        int simulated = 0;

        for (Colony c : colonies) {
            if (c.item == null || c.bees.length == 0) continue;
            // Rebuilt every frame so bees follow a hive that moved or turned since the last scan.
            frame(c);
            float cd = len(c.ex - camX, c.ey - camY, c.eh - camH);
            // Beyond view + 25 m from the camera, the whole colony is frozen: it is neither
            // stepped nor drawn.
            if (cd > view + 25f) continue;            // hive out of range: skip the whole colony
            if (simulate) {
                // Activity eases toward its target so bees phase in/out gradually.
                c.activity += (activityNow * (c.noisy ? 1.0f : 0.95f) - c.activity)
                        * Math.min(1f, dt * 0.5f);
                for (Bee b : c.bees) step(world, c, b, dt);
                simulated += c.bees.length;
            }
            // A hive whose 24 m sphere around the entrance is off screen is still simulated but
            // not drawn.
            if (frustum != null
                    && frustum.sphereInFrustum(c.ex, c.eh, c.ey, 24f) == 0) continue;

            for (Bee b : c.bees) {
                // Hidden modes and nearly transparent bees cost no instance.
                if (b.mode == INSIDE || b.mode == AWAY || b.fade <= 0.01f) continue;
                float d = len(b.x - camX, b.y - camY, b.h - camH);
                // Fades out from 70% to 100% of the view distance from the camera.
                float fade = b.fade * (1f - smooth(view * 0.7f, view, d));
                if (fade <= 0.01f) continue;

                // Positions are relative to the render origin, with height in the middle slot.
                inst[0] = b.x - rox;
                inst[1] = b.h;
                inst[2] = b.y - roy;
                inst[3] = b.yaw;
                inst[4] = b.pitch;
                inst[5] = b.roll;
                // A new wing phase every frame.
                inst[6] = random.nextFloat() * (float) Math.PI * 2f;  // wing phase
                inst[7] = fade;
                inst[8] = span;
                // Motion stretch: example speed 2 m/s, frame 0.016 s, span 0.013 m gives 1 + 1.23
                // = 2.23; it is capped at 6.
                inst[9] = 1f + clamp(b.speed * frameDt / span * 0.5f, 0f, 5f);
                inst[10] = b.pollen ? 1f : 0f;
                inst[11] = b.seed;
                float hover = 1f - Math.min(1f, b.speed / 3f);
                inst[12] = hover;
                inst[13] = 0.85f + 0.25f * hover;
                inst[14] = 0f;
                inst[15] = 0f;
                int at = batch.reserve(queue);
                // Once the batch has no room, the rest of the frame is skipped, including the
                // lastSimulated update.
                if (at < 0) return;                      // budget spent this frame
                System.arraycopy(inst, 0, batch.data(), at, 16);
            }
        }
        if (simulate) lastSimulated = simulated;

        if (!loggedFirst && simulated > 0) {
            loggedFirst = true;
            logger.info("Bees: first colony active (" + colonies.size() + " hive"
                    + (colonies.size() == 1 ? "" : "s") + " in range, " + simulated + " bees)");
        }
        } catch (Throwable t) { batch.fail(t); }
    }

    /** Debug status line. */
    static String status() {
        // "out" counts every bee not inside or away, including those departing, foraging or
        // landing.
        int out = 0, total = 0;
        StringBuilder sb = new StringBuilder();
        for (Colony c : colonies) {
            for (Bee b : c.bees) {
                total++;
                if (b.mode != INSIDE && b.mode != AWAY) out++;
            }
        }
        sb.append("bees ").append(!SkloGraphics.useBees ? "off"
                        : batch.ready() ? "3D" : "3D not ready")
                .append(", hives ").append(colonies.size())
                .append(", bees ").append(total).append(" (").append(out)
                .append(" flying near the hive), drawn last frame ").append(batch.lastDrawn);
        for (Colony c : colonies) {
            if (c.item == null) continue;
            // Appends each hive's type, position and current activity.
            sb.append(String.format(Locale.ROOT, " | %s%s hive at %.0f,%.0f activity %.2f",
                    c.noisy ? "noisy " : "", c.wild ? "wild" : "kept",
                    c.ox, c.oy, c.activity));
        }
        return sb.toString();
    }

    private static float ground(World world, float x, float y) {
        // Heights below zero count as zero, so bees keep above a water surface instead of
        // following the sea bed.
        return Math.max(world.getNearTerrainBuffer().getInterpolatedHeight(x, y), 0f);
    }
    private static float dist(Bee b) { return len(b.tx - b.x, b.ty - b.y, b.th - b.h); }
    private static float len(float x, float y, float z) { return (float) Math.sqrt(x * x + y * y + z * z); }
    private static float smooth(float a, float b, float x) {
        // Smoothstep with a ≠ b assumed. Example: smooth(0.12, 0.4, 0.26) gives t = 0.5, and the
        // result is 0.5.
        float t = clamp((x - a) / (b - a), 0f, 1f);
        return t * t * (3f - 2f * t);
    }
    private static float clamp(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }
    /**
     * Brings an angle into −π..π by whole turns.
     */
    private static float wrap(float a) {
        while (a > Math.PI) a -= (float) Math.PI * 2f;
        while (a < -Math.PI) a += (float) Math.PI * 2f;
        return a;
    }
}
