/*
 * Handles the meteor and fireworks console commands by creating effect objects at points ahead of
 * the player and adding them to the world's effect renderer. handleDebugCommand parses the
 * argument, and forward supplies the horizontal view direction. launch and the meteor branch turn
 * a distance and a sideways offset into a ground point with terrain height, and add registers the
 * effect and its light. Feedback reaches the console only while headsUpDisplay is set.
 */
package com.torlenor.mod.client.graphics.fx;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.effects.Effect;
import com.torrodex.client.renderer.effects.FireworksEffect;
import com.torrodex.client.renderer.effects.MeteorEffect;
import com.torrodex.client.renderer.gui.HeadsUpDisplay;
import com.torrodex.client.renderer.light.LightSource;

import java.util.Random;
import java.util.logging.Logger;

/**
 * Debug commands for sky effects from the running client:
 *   meteor          - drops a meteor ~260 m in front of the player
 *   fireworks       - launches one firework ~90 m in front of the player;
 *                     optional type 5-9 (5 peony, 6 chrysanthemum, 7 willow, 8 rings,
 *                     9 crossette), default random
 *   fireworks show  - a salvo of 7 shells spread in front of the player
 */
public final class SkyFXCommands {
    private static final Logger logger = Logger.getLogger(SkyFXCommands.class.getName());

    /**
     * Assigned from outside this class; print does nothing while it is null.
     */
    public static HeadsUpDisplay headsUpDisplay;
    private static final Random random = new Random();

    private SkyFXCommands() {
    }

    /** true = consumed, stop processing; false = not one of ours, pass to vanilla. */
    public static boolean handleDebugCommand(String command, String[] parameters) {
        // Any matching command returns true, even with no world or after an error; only other
        // commands return false.
        boolean fireworks = command.equalsIgnoreCase("fireworks");
        boolean meteor = command.equalsIgnoreCase("meteor");
        if (!fireworks && !meteor) {
            return false;
        }
        World world = CellRenderable.world;
        if (world == null) {
            return true;
        }
        try {
            float[] forward = forward();
            if (fireworks) {
                // the command runs with the flag off too
                if (!SkloGraphics.useSkyFXFireworks) {
                    print("Fireworks: useSkyFXFireworks is off - showing vanilla fireworks.");
                }
                // The argument is read from index 1. When it is missing it is empty, which means a
                // random type.
                String arg = parameters != null && parameters.length > 1 ? parameters[1] : "";
                if (arg.equalsIgnoreCase("show")) {
                    for (int k = 0; k < 7; k++) {
                        // Each shell lands 70 to 140 m ahead and up to 45 m to either side, with a
                        // type from 5 to 9.
                        float dist = 70.0f + 70.0f * random.nextFloat();
                        float side = (random.nextFloat() - 0.5f) * 90.0f;
                        launch(world, forward, dist, side, 5 + random.nextInt(5));
                    }
                    print("Fireworks: salvo of 7 launched in front of you.");
                    return true;
                }
                // The random default (5 to 9) is replaced only by a parsed number inside that
                // range; bad input prints a message and launches nothing.
                int type = 5 + random.nextInt(5);
                if (!arg.isEmpty()) {
                    try {
                        type = Integer.parseInt(arg);
                    } catch (NumberFormatException e) {
                        print("Usage: fireworks [5-9 | show]");
                        return true;
                    }
                    if (type < 5 || type > 9) {
                        print("Fireworks: type must be 5-9 (5 peony, 6 chrysanthemum, 7 willow, 8 rings, 9 crossette).");
                        return true;
                    }
                }
                launch(world, forward, 90.0f, 0.0f, type);
                print("Fireworks: type " + type + " launched ~90 m in front of you.");
                return true;
            }
            // the meteor shows with the flag off too
            if (!SkloGraphics.useSkyFXMeteors) {
                print("Meteor: useSkyFXMeteors is off - showing the vanilla meteor (115 s fall).");
            }
            // ~260 m out in front of the player
            float x = world.getPlayerPosX() + forward[0] * 260.0f;
            float y = world.getPlayerPosY() + forward[1] * 260.0f;
            // The impact height is sampled from the terrain at the target point.
            float h = world.getNearTerrainBuffer().getInterpolatedHeight(x, y);
            // MeteorStrike.fastNext is set to the current setting just before the effect is built.
            MeteorStrike.fastNext = SkloGraphics.useSkyFXMeteors;
            MeteorEffect effect = new MeteorEffect(world, x, y, 1000.0f, x, y, h, 0, 1, 0);
            add(world, effect);
            print("Meteor: incoming ~260 m in front of you"
                    + (SkloGraphics.useSkyFXMeteors ? ", impact in 20 s." : "."));
            return true;
        } catch (Throwable t) {
            logger.warning("SkyFXCommands: " + command + " failed: " + t);
            print(command + " failed: " + t);
            return true;
        }
    }

    private static void launch(World world, float[] forward, float distance, float side, int type) {
        // The sideways offset runs along (-forward[1], forward[0]). Example: facing (0, 1) with
        // side 10, the point is 10 m toward -x and distance ahead in +y.
        float x = world.getPlayerPosX() + forward[0] * distance - forward[1] * side;
        float y = world.getPlayerPosY() + forward[1] * distance + forward[0] * side;
        float h = world.getNearTerrainBuffer().getInterpolatedHeight(x, y);
        add(world, new FireworksEffect(world, x, y, h, (short) type));
    }

    /** Registers the effect on layer 0, and its light if the effect is a light source. */
    private static void add(World world, Effect effect) {
        effect.setLayer(0);
        world.getWorldRenderer().getEffectRenderer().addEffect(effect);
        Object o = effect;
        if (o instanceof LightSource) {
            world.getLightManager(0).addLight((LightSource) o);
        }
    }

    /** Horizontal view direction from the modelview matrix, normalised. */
    private static float[] forward() {
        float[] modelview = Frustum.mainFrustum.modelviewMatrix;
        // Negated x and z entries of the third column give the view direction on the ground plane.
        float fx = -modelview[2];
        float fy = -modelview[10];
        float len = (float) Math.sqrt(fx * fx + fy * fy);
        // When looking almost straight up or down the horizontal length nearly vanishes, so a
        // fixed direction (0, 1) is used instead.
        if (len < 0.0001f) {
            return new float[]{0.0f, 1.0f};
        }
        return new float[]{fx / len, fy / len};
    }

    private static void print(String msg) {
        if (headsUpDisplay != null) {
            headsUpDisplay.consoleOutput(msg);
        }
    }
}
