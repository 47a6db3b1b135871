/*
 * Spawns at most one firefly particle per call, near the player, when it is dark enough and dry
 * enough and a random roll passes. Darkness comes from the sky's day factor and rain from
 * RainState. The spawn point is a random spot on a ring around the player, lifted above the
 * interpolated terrain, and dropped if RainShelter reports cover there. Any exception skips only
 * the current spawn.
 */
package com.torlenor.mod.client.graphics.fauna;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.weather.RainShelter;
import com.torlenor.mod.client.graphics.weather.RainState;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.particles.Firefly;
import com.torrodex.client.renderer.terrain.weather.Weather;

import java.util.Random;
import java.util.logging.Logger;

public class Fireflies {

    static Logger logger = Logger.getLogger(Fireflies.class.getName());
    private static final Random random = new Random();

    /** Night factor at or below which no fireflies spawn. */
    private static final float MAX_TWILIGHT = 0.05f;

    // No fireflies in heavy rain. Spawning thins out as rain approaches
    // this level and stops entirely at/above it.
    private static final float MAX_RAIN = 0.4f;

    public static void tick(World world) {
        try {
            float dayFactor = Weather.getInstance().sky.getDayFactor();
            // The day factor is clamped to 0..1 and inverted, so full day gives 0 and full night
            // gives 1; for example a day factor of 0.2 gives a twilight of 0.8.
            float twilight = 1.0f - Math.min(Math.max(dayFactor, 0f), 1f);
            if (twilight <= MAX_TWILIGHT)
                return;

            // Rain over a threshold → nothing spawns, lighter rain → less often.
            float rain = RainState.level();
            if (rain >= MAX_RAIN)
                return;
            // The thinning is linear: rain 0.1 gives 1 - 0.25 = 0.75, and rain 0.4 would give 0,
            // which the return just above already excludes.
            float rainThin = 1.0f - Math.min(rain / MAX_RAIN, 1.0f);

            // The spawn probability is the configured chance times darkness times rain thinning;
            // with twilight 0.8 and rainThin 0.75 the configured chance is scaled by 0.6.
            if (random.nextFloat() > SkloGraphics.fireflySpawnChance * twilight * rainThin)
                return;

            float px = world.getPlayerPosX();
            float py = world.getPlayerPosY();
            float angle = random.nextFloat() * (float)(2.0 * Math.PI);
            // Distance starts at 3 m so nothing appears right on the player, and reaches at most 3
            // + fireflyRadius.
            float dist = 3f + random.nextFloat() * SkloGraphics.fireflyRadius;
            float x = px + (float) Math.cos(angle) * dist;
            float y = py + (float) Math.sin(angle) * dist;
            float groundH = world.getNearTerrainBuffer().getInterpolatedHeight(x, y);
            // Hover 0.2–1.4 m above ground.
            float h = groundH + 0.2f + random.nextFloat() * 1.2f;

            // Skip spots under cover.
            if (RainShelter.isUnderCover(x, y, h))
                return;

            world.getWorldRenderer().addParticle(new Firefly(world, x, y, h));
        } catch (Exception e) {
            // A terrain lookup or particle construction failed: skip this spawn
            // tick rather than propagating the exception.
            logger.severe("Fireflies: tick failed, skipping this spawn: " + e);
        }
    }
}
