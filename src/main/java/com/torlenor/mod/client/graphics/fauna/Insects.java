/*
 * Each call adds at most one Firefly particle near the player, so how often the caller ticks sets
 * the insect density. A call stops early in winter or when the rain level is 0.4 or more.
 * Otherwise it rolls against insectSpawnChance scaled down by rain, picks a random bearing and
 * distance, and places the particle just above the sampled terrain height.
 */
package com.torlenor.mod.client.graphics.fauna;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.weather.RainState;
import com.torrodex.client.game.SeasonManager;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.particles.Firefly;

import java.util.Random;
import java.util.logging.Logger;

/**
 * Spawns firefly particles around the player outside of winter, fewer the harder it rains.
 */
public class Insects {

    static Logger logger = Logger.getLogger(Insects.class.getName());
    private static final Random random = new Random();

    public static void tick(World world) {
        try {
            SeasonManager.Season season = world.getSeasonManager().getSeason();
            if (season == SeasonManager.Season.WINTER) return;

            // we create insects less if it is raining lots
            float rain = RainState.level();
            if (rain >= 0.4f) return;
            // rainScale falls linearly from 1 when dry to 0 at rain 0.4. At rain 0.2 it is 0.5,
            // which halves the effective spawn chance.
            float rainScale = 1f - Math.min(rain / 0.4f, 1f);

            // roll to spawn, scaled down by rain
            if (random.nextFloat() > SkloGraphics.insectSpawnChance * rainScale) return;

            float px = world.getPlayerPosX();
            float py = world.getPlayerPosY();
            // The angle is uniform over a full circle, so fireflies appear evenly on all sides of
            // the player.
            float angle = random.nextFloat() * (float) (Math.PI * 2.0);
            // spawn 2 to 2 + radius metres away from the player
            float dist = 2f + random.nextFloat() * SkloGraphics.insectRadius;
            float x = px + (float) Math.cos(angle) * dist;
            float y = py + (float) Math.sin(angle) * dist;
            // float them at 0.1..0.5m above local ground
            float h = world.getNearTerrainBuffer().getInterpolatedHeight(x, y) + 0.1f + random.nextFloat() * 0.4f;

            world.getWorldRenderer().addParticle(new Firefly(world, x, y, h));
        } catch (Exception e) {
            // Failures are logged and swallowed, so one bad tick costs only this spawn.
            logger.severe("Insects: tick failed, skipping this spawn: " + e);
        }
    }
}
