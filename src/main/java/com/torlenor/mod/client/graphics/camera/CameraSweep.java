/*
 * Reports how far the camera can move along a segment before it hits a structure, as a fraction in
 * [0, 1] that the caller can scale its offset by. The injected gpCameraSweep method is looked up
 * once by reflection and cached in a static field. Any failure sets a flag that stays set, after
 * which every call reports a free path.
 */
package com.torlenor.mod.client.graphics.camera;

import com.torrodex.client.collision.CollisionManager;
import com.torrodex.client.game.World;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Camera line sweep against structures.
 *
 * Calls the {@code gpCameraSweep} method injected into the collision manager
 * by {@link CameraHooks} through reflection, on the player layer.
 * Terrain is handled by the caller.
 */
public final class CameraSweep
{
    private static final Logger logger = Logger.getLogger(CameraSweep.class.getName());

    /**
     * This is cached on the first successful lookup, from the class of the collision manager seen
     * at that time.
     */
    private static Method method;
    /**
     * The flag is set by the first exception and never cleared, so structure collision stays off
     * for the rest of the run.
     */
    private static boolean failed;

    private CameraSweep()
    {
    }

    /**
     * Largest fraction in [0, 1] of the movement from (x,y,z) to
     * (x+dx, y+dy, z+dz) that does not cross a shape: 1 when free, below 1
     * when blocked. Returns 1 when collision is unavailable, so the camera
     * keeps working without structure collision.
     */
    public static float sweep(World world, float x, float y, float z, float dx, float dy, float dz)
    {
        // no world or an earlier failed call: the camera keeps the full distance
        if (world == null)
            return 1f;

        if (failed)
            return 1f;

        // A squared length below 1e-8, which is a movement shorter than 1e-4, counts as free
        // without calling the collision manager.
        if (dx * dx + dy * dy + dz * dz < 1.0e-8f)
            return 1f;

        try
        {
            CollisionManager collision = world.getCollisionManager();
            if (collision == null)
                return 1f;

            if (method == null)
            {
                // If the hook was never installed, this throws NoSuchMethodException, which the
                // catch below handles.
                method = collision.getClass().getMethod("gpCameraSweep",
                        int.class, float.class, float.class, float.class,
                        float.class, float.class, float.class);
            }

            // invoke wraps any exception thrown by gpCameraSweep in an InvocationTargetException,
            // which is also caught below.
            float t = (Float) method.invoke(collision, world.getPlayerLayer(), x, y, z, dx, dy, dz);

            // NaN counts as free, and other values are clamped; for example, 1.3 becomes 1 and
            // -0.2 becomes 0.
            return Float.isNaN(t) ? 1f : Math.max(0f, Math.min(1f, t));
        }
        catch (Throwable t)
        {
            failed = true;
            logger.log(Level.WARNING, "Third person camera: structure collision unavailable, only terrain is used", t);
            return 1f;
        }
    }
}
