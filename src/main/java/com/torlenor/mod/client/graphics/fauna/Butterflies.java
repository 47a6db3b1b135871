/*
 * Spawns at most one butterfly particle near the player per call, and only outside winter, in
 * daylight and in light rain. The spawn chance is scaled by the day factor and by how far the rain
 * level is below its cutoff. Spawn points under cover are rejected.
 */
package com.torlenor.mod.client.graphics.fauna;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.weather.RainShelter;
import com.torlenor.mod.client.graphics.weather.RainState;
import com.torrodex.client.game.SeasonManager;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.particles.Butterfly;
import com.torrodex.client.renderer.terrain.weather.Weather;

import java.util.Random;
import java.util.logging.Logger;

public class Butterflies {

    static Logger logger = Logger.getLogger(Butterflies.class.getName());

    private static final Random random = new Random();

    /** Spawns at most one butterfly per call. */
    public static void tick(World world) {
        // Any exception, including one from the season or weather lookups, is logged, and only
        // this spawn is lost.
        try {
            // No butterflies in winter.
            if (world.getSeasonManager().getSeason() == SeasonManager.Season.WINTER)
                return;

            float dayFactor = Weather.getInstance().sky.getDayFactor();
            // Daylight only.
            if (dayFactor <= 0.3f)
                return;

            // Rain lowers the spawn rate and stops spawning entirely past the threshold.
            float rain = RainState.level();
            if (rain >= 0.4f)
                return;
            // Example: rain of 0.2 gives a factor of 0.5, halving the spawn chance; the return
            // above keeps the factor from reaching 0 or below.
            float rainFactor = 1f - Math.min(rain / 0.4f, 1f);

            if (random.nextFloat() > SkloGraphics.butterflySpawnChance * dayFactor * rainFactor)
                return;

            float px = world.getPlayerPosX();
            float py = world.getPlayerPosY();
            float angle = random.nextFloat() * (float)Math.PI * 2f;
            // Close in, but never right at the player.
            float dist = 3.0f + random.nextFloat() * SkloGraphics.butterflyRadius;
            float x = px + (float)Math.cos(angle) * dist;
            float y = py + (float)Math.sin(angle) * dist;

            float groundH = world.getNearTerrainBuffer().getInterpolatedHeight(x, y);
            // Butterflies start 0.3 to 1.3 above raw terrain, without the canopy or structure
            // heights birds use.
            float h = groundH + 0.3f + random.nextFloat() * 1.0f;

            // No butterflies under a roof.
            if (RainShelter.isUnderCover(x, y, h))
                return;

            world.getWorldRenderer().addParticle(new Butterfly(world, world.getLightManager(0), x, y, h));
        } catch (Exception e) {
            logger.severe("Butterflies: tick failed, skipping this spawn: " + e);
        }
    }
}
