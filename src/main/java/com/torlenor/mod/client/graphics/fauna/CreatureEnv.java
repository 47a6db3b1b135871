/*
 * Gives the creature steering and spawning code a narrow read-only view of the player's position,
 * terrain height, bird ground height and roosting state. Callers get it through of(world), which
 * points one shared WorldEnv at the given World and returns it. Each call therefore retargets
 * every reference handed out earlier, so the view is only meaningful while that World is the
 * current one.
 */
package com.torlenor.mod.client.graphics.fauna;

import com.torrodex.client.game.World;

/** The slice of the terrain and player that the creature steering and spawning code needs. */
abstract class CreatureEnv {

    abstract float playerX();

    abstract float playerY();

    abstract float playerH();

    abstract float terrain(float x, float y);

    abstract float birdGround(float x, float y);

    abstract boolean roosting();

    /**
     * Single instance for the class; of() overwrites its world field on every call instead of
     * allocating a new view.
     */
    private static final WorldEnv shared = new WorldEnv();

    /** Build the read-only view used for one frame. The returned instance is reused between calls. */
    static CreatureEnv of(World world) {
        shared.world = world;
        return shared;
    }

    /** Positions read from the real game world. */
    private static final class WorldEnv extends CreatureEnv {
        World world;

        @Override
        float playerX() {
            return world.getPlayerPosX();
        }

        @Override
        float playerY() {
            return world.getPlayerPosY();
        }

        @Override
        float playerH() {
            return world.getPlayerPosH();
        }

        @Override
        float terrain(float x, float y) {
            return world.getNearTerrainBuffer().getInterpolatedHeight(x, y);
        }

        @Override
        float birdGround(float x, float y) {
            return BirdObstacles.height(world, x, y);
        }

        @Override
        boolean roosting() {
            return Birds.roosting(world);
        }
    }
}
