/*
 * Spawns the client's bird particles and steers them. tick gates each call on roost hours,
 * daylight and a random spawn chance scaled by season, then picks a point in a ring around the
 * player. It adds either a plain Bird particle or, when 3D birds are on, a flock through
 * spawnFlock. spawnFlock hands its flock plan and species to the Bird constructor through
 * BirdFlight's pending fields, which are set only for its loop and reset in finally.
 * steerAboveTerrain, groundHeight and the season helpers serve the flight code, and all obstacle
 * heights go through BirdObstacles.height.
 */
package com.torlenor.mod.client.graphics.fauna;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.game.SeasonManager;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.particles.Bird;
import com.torrodex.client.renderer.terrain.weather.Weather;

import java.util.Random;
import java.util.logging.Logger;

public class Birds {

    static Logger logger = Logger.getLogger(Birds.class.getName());

    private static final Random random = new Random();

    /** Flock size range per species id. */
    private static final int[]   FLOCK_MIN     = { 4, 2, 1, 6 };
    private static final int[]   FLOCK_MAX     = { 10, 5, 2, 16 };
    /** Seed spacing per species. */
    private static final float[] FLOCK_SPACING = { 7.0f, 9.0f, 20.0f, 3.5f };

    /** Spawns at most one new bird or flock per call. */
    public static void tick(World world) {
        try {
            if (roosting(world)) return;

            float dayFactor = Weather.getInstance().sky.getDayFactor();
            // No birds in the dark.
            if (dayFactor <= 0.15f)
                return;

            // Winter lowers the spawn rate.
            if (random.nextFloat() > SkloGraphics.birdSpawnChance * dayFactor * seasonAmount(world))
                return;

            float px = world.getPlayerPosX();
            float py = world.getPlayerPosY();
            float angle = random.nextFloat() * (float)Math.PI * 2f;

            // The distance within the band is biased toward its near edge.
            float minDist = Math.max(0.0f, SkloGraphics.birdMinDistance);
            // Never spawn beyond most of the view distance.
            float maxDist = Math.max(minDist, Math.min(SkloGraphics.birdMaxDistance, BirdFlight.viewDistance() * 0.8f));
            // Raising a uniform draw to the power 1.4 pulls it toward 0. A draw of 0.5 becomes
            // about 0.38, so in a band from 20 to 100 the bird lands about 50 from the player
            // rather than 60.
            float dist = minDist + (float)Math.pow(random.nextFloat(), 1.4) * (maxDist - minDist);
            float x = px + (float)Math.cos(angle) * dist;
            float y = py + (float)Math.sin(angle) * dist;

            float groundH = BirdObstacles.height(world, x, y);
            // The spawn height is random between the configured minimum and maximum, measured
            // above the obstacle height at the spawn point.
            float h = groundH + SkloGraphics.birdMinHeight + random.nextFloat() * (SkloGraphics.birdMaxHeight - SkloGraphics.birdMinHeight);

            if (!SkloGraphics.use3DBirds) {
                world.getWorldRenderer().addParticle(new Bird(world, world.getLightManager(0), x, y, h));
                return;
            }

            int species = BirdFlight.pickSpecies(x, y);
            // Some gulls spawned over deep water fly alone as skimmers.
            boolean skimmer = species == 1 && SkloGraphics.useBirdWaterSkims && world.getNearTerrainBuffer().getInterpolatedHeight(x, y) < -2.0f
                && random.nextFloat() < 0.4f;
            // A wanted count of -1 lets spawnFlock pick the flock size, while 1 forces a single
            // bird.
            spawnFlock(world, species, x, y, h, skimmer ? 1 : -1);
        } catch (Exception e) {
            logger.severe("Birds: tick failed, skipping this spawn: " + e);
        }
    }

    /**
     * Spawns a cluster of birds sharing one flock plan, or a single bird when {@code wanted} is 1. A {@code wanted} of 0
     * or less picks the species' flock size. The count is clamped to the room left under the bird cap; returns the
     * number spawned.
     */
    static int spawnFlock(World world, int species, float x, float y, float h, int wanted) {
        // Example for species 0: 4 + nextInt(7) gives 4 to 10 birds, and a winter share of 0.5
        // then scales 10 birds by 0.7 to 7.
        int count = wanted > 0 ? wanted : FLOCK_MIN[species] + random.nextInt(FLOCK_MAX[species] - FLOCK_MIN[species] + 1);
        // Winter thins a picked flock, never below one bird.
        if (wanted <= 0)
            count = Math.max(1, Math.round(count * (0.4f + 0.6f * seasonAmount(world))));

        // Example: a cap of 30 with 28 live birds leaves room for 2, so a picked flock of 7 spawns
        // only 2.
        int room = Math.max(0, birdCap(world) - BirdFlight.liveCount());
        count = Math.min(count, room);
        if (count <= 0)
            return 0;

        float heading = random.nextFloat() * (float)Math.PI * 2f;
        // The flock plan gets the height above obstacles, never less than 5.
        float altitude = Math.max(5.0f, h - BirdObstacles.height(world, x, y));
        BirdFlock flock = count > 1 ? new BirdFlock(heading, FLOCK_SPACING[species], altitude) : null;
        // Birds scatter over a square whose side grows with the square root of the count: 9 birds
        // at spacing 7 span 21 units, with a vertical spread of 30 percent of that.
        float spread = FLOCK_SPACING[species] * (float)Math.sqrt(count);
        try {
            // Bird construction reads these pending fields, and resetting them in finally keeps
            // birds added elsewhere from picking up this flock.
            BirdFlight.pendingFlock = flock;
            BirdFlight.pendingSpecies = species;
            for (int i = 0; i < count; i++) {
                float bx = x + (random.nextFloat() - 0.5f) * spread;
                float by = y + (random.nextFloat() - 0.5f) * spread;
                float bh = h + (random.nextFloat() - 0.5f) * spread * 0.3f;
                world.getWorldRenderer().addParticle(new Bird(world, world.getLightManager(0), bx, by, bh));
            }
        } finally {
            BirdFlight.pendingFlock = null;
            BirdFlight.pendingSpecies = -1;
        }
        return count;
    }

    /** Distances ahead along the flight direction checked for rising obstacles. */
    private static final float[] LOOK_AHEAD     = { 0f, 15f, 30f, 45f, 60f };
    private static final float   MAX_CLIMB      = 0.6f;
    private static final float   NEAR_BUFFER_TILES = 200.0f;

    /** Returns the vertical speed that keeps a bird above terrain and obstacles here and ahead of it. */
    public static float steerAboveTerrain(World world, float x, float y, float h, float xa, float ya, float ha) {
        try {
            float speed = (float)Math.sqrt(xa * xa + ya * ya);
            // The direction is the unit horizontal velocity, so a bird with almost no horizontal
            // speed only checks the point below it.
            float dirX = speed > 1.0e-4f ? xa / speed : 0.0f;
            float dirY = speed > 1.0e-4f ? ya / speed : 0.0f;

            float floorHere = BirdObstacles.height(world, x, y) + SkloGraphics.birdTerrainClearance;
            float floorAhead = floorHere;
            for (float d : LOOK_AHEAD)
                floorAhead = Math.max(floorAhead, BirdObstacles.height(world, x + dirX * d, y + dirY * d) + SkloGraphics.birdTerrainClearance);

            if (h < floorAhead)
                ha = Math.max(ha, Math.min(MAX_CLIMB, (floorAhead - h) * 0.05f + 0.05f));

            // Never let the bird stay below the floor right here.
            return Math.max(ha, floorHere - h);
        } catch (Exception e) {
            return ha;
        }
    }

    /** True inside the configured roost hours of the wurm day; the window may wrap past midnight. */
    public static boolean roosting(World world) {
        if (world == null)
            return false;
        // The double modulo keeps the hour between 0 and 24 even for a negative time value.
        float hour = (world.getWurmTime() % 86400L + 86400L) % 86400L / 3600.0f;
        float start = SkloGraphics.birdRoostStartHour;
        float end = SkloGraphics.birdRoostEndHour;
        if (start == end)
            return false;
        // Example with start 20 and end 5: the window wraps, so hours 22 and 3 both roost while
        // hour 12 does not.
        return start < end ? hour >= start && hour < end : hour >= start || hour < end;
    }

    static boolean winter(World world) {
        try {
            return world != null && world.getSeasonManager() != null
                && world.getSeasonManager().getSeason() == SeasonManager.Season.WINTER;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 1 outside winter, the configured winter share inside it. */
    static float seasonAmount(World world) {
        return winter(world) ? Math.max(0f, Math.min(1f, SkloGraphics.birdWinterAmount)) : 1f;
    }

    /** The winter-adjusted bird cap. */
    static int birdCap(World world) {
        int max = Math.max(1, SkloGraphics.birdMaxCount);
        // Example: a cap of 100 with a winter share of 0.3 gives 30, and the cap never drops below
        // 1.
        return winter(world) ? Math.max(1, Math.round(max * seasonAmount(world))) : max;
    }

    /**
     * Terrain height, never below 0: from the near terrain buffer within range of the player, from the distant buffer
     * beyond.
     */
    static float groundHeight(World world, float x, float y) {
        float dx = (x - world.getPlayerPosX()) / 4.0f, dy = (y - world.getPlayerPosY()) / 4.0f;
        // The distance check is in tiles, since the offsets are divided by 4; within 200 tiles the
        // near buffer is read.
        float ground = dx * dx + dy * dy < NEAR_BUFFER_TILES * NEAR_BUFFER_TILES
            ? world.getNearTerrainBuffer().getInterpolatedHeight(x, y)
            : world.getDistantTerrainBuffer().getInterpolatedHeight(x, y);
        return Math.max(ground, 0.0f);
    }
}
