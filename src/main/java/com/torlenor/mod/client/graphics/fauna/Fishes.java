/*
 * Spawns fish near the player as a random periodic event. tick rolls fishSpawnChance and tries up
 * to four random points within a capped radius for water at least 0.5 m deep. At the first such
 * point it spawns either a small group of plain Fish particles or, with 3D fish enabled, one
 * school. spawnSchool sizes the school from species ranges and the remaining cap, and sets
 * FishSwim's pending school and species only while its particles are added.
 */
package com.torlenor.mod.client.graphics.fauna;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.particles.Fish;

import java.util.Random;
import java.util.logging.Logger;

public class Fishes {

    static Logger logger = Logger.getLogger(Fishes.class.getName());

    private static final Random random = new Random();

    private static final int SCHOOL_MIN = 3;
    private static final int SCHOOL_MAX = 7;
    /** Attempts to find a water centre per tick before giving up this tick. */
    private static final int SPAWN_ATTEMPTS = 4;
    /** Per-species school size range. */
    private static final int[] SPECIES_MIN = {5, 8, 1, 2};
    private static final int[] SPECIES_MAX = {12, 18, 3, 5};
    /** Separation distance per species. */
    private static final float[] SPECIES_SPACING = {0.45f, 0.35f, 0.9f, 0.8f};
    /** Cruise speed per body-length the school is pulled along at. */
    private static final float[] SPECIES_PACE = {0.9f, 1.2f, 0.6f, 0.5f};
    /** Spread of a vanilla fish group around its centre. */
    private static final float SCHOOL_SPREAD = 2.5f;
    private static final float MIN_WATER_DEPTH = 0.5f;
    private static final float SURFACE_CEILING = -0.2f;

    public static void tick(World world) {
        // Any failure only skips this spawn tick.
        try {
        if (random.nextFloat() > SkloGraphics.fishSpawnChance)
            return;

        float px = world.getPlayerPosX();
        float py = world.getPlayerPosY();
        // Spawn centre within the radius around the player, capped to 3/4 of the fish view distance.
        float radius = Math.max(1f, Math.min(SkloGraphics.fishRadius, FishSwim.viewDistance() * 0.75f));
        for (int attempt = 0; attempt < SPAWN_ATTEMPTS; attempt++) {
            float angle = random.nextFloat() * (float)(2.0 * Math.PI);
            float dist = 2f + random.nextFloat() * radius;
            float cx = px + (float) Math.cos(angle) * dist;
            float cz = py + (float) Math.sin(angle) * dist;
            float centreFloor = world.getNearTerrainBuffer().getInterpolatedHeight(cx, cz);
            // A failed attempt just tries another random point; after four failures the tick ends
            // without spawning.
            if (centreFloor > -MIN_WATER_DEPTH) continue;                      // not enough water here

            if (!SkloGraphics.use3DFish) {
                spawnVanilla(world, cx, cz);
                return;
            }
            // Passing -1 lets spawnSchool draw the count from the species range.
            spawnSchool(world, FishSwim.pickSpecies(), cx, cz, -1);
            return;                                                             // one school per tick
        }
        } catch (Exception e) {
            logger.severe("Fishes: tick failed, skipping this spawn: " + e);
        }
    }

    /**
     * Spawn one school of {@code species} around a water centre {@code (cx, cz)}; the count
     * comes from the species range unless {@code wanted > 0}, and is limited by the live cap.
     * Returns how many fish were actually added.
     */
    static int spawnSchool(World world, int species, float cx, float cz, int wanted) {
        int count = wanted > 0 ? wanted
                : SPECIES_MIN[species] + random.nextInt(SPECIES_MAX[species] - SPECIES_MIN[species] + 1);
        // liveCount prunes first; if the cap is already met or exceeded, the count becomes 0 and
        // nothing spawns.
        count = Math.min(count, Math.max(0, SkloGraphics.fishMaxCount - FishSwim.liveCount()));     // stay within the cap
        if (count <= 0) return 0;
        float spacing = SPECIES_SPACING[species];
        float depthPref = random.nextFloat();                                 // shared depth preference for the school
        // The school heading is random; FishSwim.create adds up to ±0.3 rad of jitter per member.
        FishSchool school = count > 1
                ? new FishSchool(random.nextFloat() * 6.2831855f, depthPref,
                                 SPECIES_PACE[species], spacing)
                : null;   // a single fish swims without a school
        // Spread widens with batch size so a big school doesn't start as one dense clump.
        float spread = spacing * (1.0f + (float) Math.sqrt(count));
        // For example, 9 roach at 0.35 spacing give a spread of 0.35 × 4 = 1.4. The difference of
        // two uniform values places each fish within ±1.4 of the centre, denser near the middle.
        int spawned = 0;
        // Hand the school and species to FishSwim for this batch; always cleared afterwards.
        try {
            // Any FishSwim.create call made while these are set joins this school, uses this
            // species and gets the full cap. The finally block keeps a thrown exception from
            // leaving them set for later spawns.
            FishSwim.pendingSchool = school;
            FishSwim.pendingSpecies = species;
            for (int i = 0; i < count; i++) {
                float fx = cx + (random.nextFloat() - random.nextFloat()) * spread;
                float fz = cz + (random.nextFloat() - random.nextFloat()) * spread;
                float floor = world.getNearTerrainBuffer().getInterpolatedHeight(fx, fz);
                if (floor > -MIN_WATER_DEPTH) continue;                       // too shallow here — skip it
                // Keep clear of the floor.
                float low = floor + 0.2f;
                // Settle toward the school's depth band: shallow schools swim high, deep ones low.
                float fy = Math.max(low, -0.3f - 0.85f * depthPref);
                world.getWorldRenderer().addParticle(new Fish(world, world.getLightManager(0), fx, fz, fy));
                spawned++;
            }
        } finally {
            FishSwim.pendingSchool = null;
            FishSwim.pendingSpecies = -1;
        }
        // This counts particles added, not fish that FishSwim accepted; points that are too
        // shallow are skipped, not retried.
        return spawned;
    }

    private static void spawnVanilla(World world, float cx, float cz) {
        // 3 to 7 fish within ±2.5 m, each at a uniform height between 0.2 m above the floor and
        // -0.2.
        int count = 3 + random.nextInt(5);
        for (int i = 0; i < count; i++) {
            float fx = cx + (random.nextFloat() - random.nextFloat()) * SCHOOL_SPREAD;
            float fz = cz + (random.nextFloat() - random.nextFloat()) * SCHOOL_SPREAD;
            float floor = world.getNearTerrainBuffer().getInterpolatedHeight(fx, fz);
            if (floor > -MIN_WATER_DEPTH) continue;
            float low = floor + 0.2f;
            float fy = low + random.nextFloat() * (SURFACE_CEILING - low);
            world.getWorldRenderer().addParticle(new Fish(world, world.getLightManager(0), fx, fz, fy));
        }
    }
}
