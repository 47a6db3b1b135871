/*
 * Rewrites game client classes through the Javassist class pool before they are loaded. Each entry
 * point does nothing unless its SkloGraphics flag is set. headBob and thirdPerson append calls to
 * the end of Profile.loadSettings, so the first-run defaults in HeadBobDefault and ChangeView are
 * applied on top of the values just loaded. thirdPerson also adds sweep methods to the collision
 * classes, which CameraSweep finds by reflection, and hooks WorldRender and HeadsUpDisplay to call
 * ThirdPersonCamera and ChangeView. shipBobbing rewrites the pitch and roll calls in creature
 * rendering.
 */
package com.torlenor.mod.client.graphics.camera;

import com.torlenor.mod.client.graphics.SkloGraphics;

import java.util.logging.Level;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtNewMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

/**
 * Installs the client hooks the camera settings build on: a default value
 * for the head bob setting, the third-person camera (view switching,
 * collision with structures, zoom; see {@link ThirdPersonCamera}) and idle
 * bobbing of floating ships.
 *
 * Entry points:
 * <ul>
 *     <li>{@link #headBob()} - default value for the head bob option</li>
 *     <li>{@link #thirdPerson()} - third-person camera</li>
 *     <li>{@link #shipBobbing()} - idle roll and pitch of floating ships</li>
 * </ul>
 */
public final class CameraHooks
{
    private CameraHooks() {}

    /**
     * Makes head bobbing default to off: {@link HeadBobDefault#apply()} runs
     * after the profile has loaded its settings.
     *
     * Without an available target (Profile already loaded, loadSettings
     * missing) this only logs a warning and head bobbing keeps the vanilla
     * default.
     */
    public static void headBob() throws NotFoundException, CannotCompileException
    {
        // When the flag is off, Profile is left untouched and the game's own head bob default
        // stays in place.
        if (!SkloGraphics.disableHeadBobByDefault)
            return;

        try
        {
            CtClass profile = SkloGraphics.classPool.get("com.torrodex.client.settings.Profile");
            // A frozen CtClass has already been turned into a loaded class and can no longer be
            // edited. Throwing CannotCompileException here sends that case to the warning below.
            if (profile.isFrozen())
                throw new CannotCompileException("Profile already loaded");

            // insertAfter runs the call on every normal return of loadSettings, so it overrides
            // the value just loaded. HeadBobDefault's marker limits the override to the first run.
            profile.getDeclaredMethod("loadSettings")
                    .insertAfter("com.torlenor.mod.client.graphics.camera.HeadBobDefault.apply();");
        }
        catch (NotFoundException | CannotCompileException | RuntimeException e)
        {
            // All failures are caught here, so the declared exceptions never leave this method and
            // the caller can go on to install the other hooks.
            SkloGraphics.logger.log(Level.WARNING, "Head bob default hook unavailable", e);
        }
    }

    /**
     * Third-person camera:
     * <ul>
     *     <li>collision: a {@code gpCameraSweep} method on the collision
     *         manager, used by {@link CameraSweep}</li>
     *     <li>geometry ({@link ThirdPersonCamera}): the camera offset applied
     *         after calculateCamera and the mouse wheel zoom</li>
     *     <li>keys ({@link ChangeView}): the CHANGE_VIEW command on the
     *         default key V</li>
     *     <li>third person as the default view on first load</li>
     * </ul>
     */
    public static void thirdPerson() throws NotFoundException, CannotCompileException
    {
        // When the flag is off, no class is patched and none of these hooks ever call CameraSweep,
        // ThirdPersonCamera or ChangeView.install.
        if (!SkloGraphics.useThirdPersonCamera)
            return;

        SkloGraphics.logger.info("Enabling third person camera (CHANGE_VIEW, default key V)");

        // The outer try covers both collision classes. A failure inside it costs only structure
        // collision, because the offset, key and wheel hooks further down are installed anyway.
        try
        {
            CtClass collision = SkloGraphics.classPool.get(
                    "com.torrodex.client.collision.advanced.CollisionManagerAdvanced");
            // The class is checked before anything is added, so a loaded collision manager skips
            // the CollisionView patch as well.
            if (collision.isFrozen())
                throw new CannotCompileException("CollisionManagerAdvanced already loaded");

            // A wide sweep: temporarily fills the current object list with the
            // objects of every tile (4 units per tile) the movement crosses,
            // plus a margin of one tile, runs calcImpact and restores the list.
            // Without it the sweep only sees the objects of nearby tiles.
            boolean wideSweep = false;
            // A failure on CollisionView leaves wideSweep false, and gpCameraSweep then calls
            // calcImpact directly.
            try
            {
                CtClass view = SkloGraphics.classPool.get("com.torrodex.client.collision.advanced.CollisionView");
                if (view.isFrozen())
                    throw new CannotCompileException("CollisionView already loaded");

                // The tile bounds cover the start and end of the movement in x and z, widened by
                // one tile each way. Example: origin.x 10 and v.x -6 give min 4 and max 10, which
                // divide by 4 to 1.0 and 2.5, floor to 1 and 2, and widen to x0 = 0 and x1 = 3.
                // allObjects is looked up by the tile id for layer 0. currentObjects is copied
                // first and restored on both the normal and the exception path, so every other
                // user of the view sees the list unchanged.
                view.addMethod(CtNewMethod.make(
                        "public float gpCalcWide(com.torrodex.client.collision.advanced.Shape shape, com.torrodex.client.collision.advanced.Transform tr, "
                                + "javax.vecmath.Vector3f v, float minLimit) {\n"
                                + "    java.util.ArrayList saved = new java.util.ArrayList(this.currentObjects);\n"
                                + "    int x0 = (int)Math.floor((double)(Math.min(tr.origin.x, tr.origin.x + v.x) / 4.0f)) - 1;\n"
                                + "    int x1 = (int)Math.floor((double)(Math.max(tr.origin.x, tr.origin.x + v.x) / 4.0f)) + 1;\n"
                                + "    int y0 = (int)Math.floor((double)(Math.min(tr.origin.z, tr.origin.z + v.z) / 4.0f)) - 1;\n"
                                + "    int y1 = (int)Math.floor((double)(Math.max(tr.origin.z, tr.origin.z + v.z) / 4.0f)) + 1;\n"
                                + "    float result = 1.0f;\n"
                                + "    try {\n"
                                + "        this.currentObjects.clear();\n"
                                + "        for (int i = x0; i <= x1; i++) {\n"
                                + "            for (int j = y0; j <= y1; j++) {\n"
                                + "                java.util.Collection list = (java.util.Collection) this.allObjects.get(Long.valueOf(com.torrodex.mesh.Tiles.getTileId(i, j, 0)));\n"
                                + "                if (list != null) this.currentObjects.addAll(list);\n"
                                + "            }\n"
                                + "        }\n"
                                + "        result = this.calcImpact(shape, tr, v, null, null, minLimit, true);\n"
                                + "    } catch (RuntimeException e) {\n"
                                + "        this.currentObjects.clear();\n"
                                + "        this.currentObjects.addAll(saved);\n"
                                + "        throw e;\n"
                                + "    }\n"
                                + "    this.currentObjects.clear();\n"
                                + "    this.currentObjects.addAll(saved);\n"
                                + "    return result;\n"
                                + "}", view));
                // This flag is set only after addMethod succeeds, and it is read when the
                // gpCameraSweep source is built. CollisionView must therefore be patched first, or
                // gpCameraSweep would not compile against gpCalcWide.
                wideSweep = true;
            }
            catch (NotFoundException | CannotCompileException | RuntimeException e)
            {
                // In this case the sweep sees only what currentObjects already holds.
                SkloGraphics.logger.log(Level.WARNING, "Third person camera: wide structure sweep unavailable, using nearby tiles only", e);
            }

            // Sweeps a sphere of radius 0.2 on the given layer along (dx, dy, dz)
            // and returns the free fraction of the movement.
            collision.addMethod(CtNewMethod.make(
                    "public float gpCameraSweep(int layer, float x, float y, float z, float dx, float dy, float dz) {\n" +
                    "    com.torrodex.client.collision.advanced.Sphere s = new com.torrodex.client.collision.advanced.Sphere(0.2f, layer);\n" +
                    "    com.torrodex.client.collision.advanced.Transform tr = new com.torrodex.client.collision.advanced.Transform();\n" +
                    "    tr.setIdentity();\n" +
                    "    tr.origin.set(x, y, z);\n" +
                    "    javax.vecmath.Vector3f v = new javax.vecmath.Vector3f(dx, dy, dz);\n" +
                    (wideSweep ? "    return this.collisionView.gpCalcWide(s, tr, v, -0.01f);\n"
                               : "    return this.collisionView.calcImpact(s, tr, v, null, null, -0.01f, true);\n") +
                    "}", collision));
        }
        catch (NotFoundException | CannotCompileException | RuntimeException e)
        {
            // Without gpCameraSweep, the reflective lookup in CameraSweep fails on its first call
            // and the camera handles terrain only. The three hooks below are not inside a try, so
            // an exception from one of them skips the hooks after it and reaches the caller. If
            // ThirdPersonCamera.offset returns null, the camera keeps the position calculateCamera
            // set. The wheel hook is inserted before the method body, so the game's own wheel
            // handling still runs afterwards.
            SkloGraphics.logger.log(Level.WARNING, "Third person camera: structure collision hook unavailable", e);
        }

        // Moves the computed camera position by the third person offset.
        SkloGraphics.resolveMethod("com.torrodex.client.renderer.WorldRender", "calculateCamera")
                .insertAfter("{ float[] _tp = com.torlenor.mod.client.graphics.camera.ThirdPersonCamera"
                        + ".offset(this.world, this.cameraX, this.cameraY, this.cameraZ, this.cameraRotX, this.cameraRotY, this.isFreeCamera());"
                        + " if (_tp != null) { this.cameraX += _tp[0]; this.cameraY += _tp[1]; this.cameraZ += _tp[2]; } }");

        // CHANGE_VIEW as a console command and default key.
        SkloGraphics.resolveMethod("com.torrodex.client.renderer.gui.HeadsUpDisplay", "init")
                .insertAfter("com.torlenor.mod.client.graphics.camera.ChangeView.install(this.console);");

        // Mouse wheel zoom when the wheel is not over a HUD component.
        SkloGraphics.resolveMethod("com.torrodex.client.renderer.gui.HeadsUpDisplay", "mouseWheeled").insertBefore(
            "if (this.visible && this.getComponentAt($1, $2) == null) com.torlenor.mod.client.graphics.camera.ThirdPersonCamera.wheel(this.getWorld(), $3);");

        // Third person as the default view on first load.
        try
        {
            // This uses the same frozen-class guard and insert point as headBob. If both features
            // are enabled, loadSettings ends with two appended calls, each guarded by its own
            // marker.
            CtClass profile = SkloGraphics.classPool.get("com.torrodex.client.settings.Profile");
            if (profile.isFrozen())
                throw new CannotCompileException("Profile already loaded");

            profile.getDeclaredMethod("loadSettings")
                    .insertAfter("com.torlenor.mod.client.graphics.camera.ChangeView.applyDefaultOption();");
        }
        catch (NotFoundException | CannotCompileException | RuntimeException e)
        {
            SkloGraphics.logger.log(Level.WARNING, "Third person default hook unavailable", e);
        }

    }

    /**
     * Idle bobbing of floating creatures (ships) on water: adds a sine wave,
     * faded in with water depth, to the pitch and roll set in setRenderPos.
     */
    public static void shipBobbing() throws NotFoundException, CannotCompileException
    {
        // When the flag is off, setRenderPos is left unchanged.
        if (!SkloGraphics.useShipBobbing)
            return;

        SkloGraphics.logger.info("Installing ship idle bobbing (roll+pitch)");

        String waterFade = "  float _fade = 0.0f;  if (this.isFloating && this.layer >= 0) {    float _depth = com.torrodex.client.renderer.cell.CreatureCellRenderable.world.getNearTerrainBuffer().getInterpolatedHeight(this.interTickPos[0].getValue(), this.interTickPos[1].getValue());    if (_depth < 0.0f) _fade = java.lang.Math.min(1.0f, -_depth / 1.5f);  }";

        // The editor visits every method call in setRenderPos and replaces only those named
        // setPitch or setRoll, matching on the name alone. $proceed makes the original call with
        // the first argument raised by the bob, so a fade of 0 passes the argument through
        // unchanged.
        SkloGraphics.resolveMethod("com.torrodex.client.renderer.cell.CreatureCellRenderable", "setRenderPos")
                .instrument(new ExprEditor()
                {
                    public void edit(MethodCall m) throws CannotCompileException
                    {
                        if (m.getMethodName().equals("setPitch"))
                        {
                            // The fade comes from the terrain height under the interpolated
                            // position. A negative height counts as water depth and reaches full
                            // strength at 1.5 below zero; for example, -0.75 gives a fade of 0.5
                            // and -3 gives min(1, 2) = 1. Pitch then swings by up to fade ×
                            // shipBobbingStrength × 4 at 0.6 per unit of getSecondsPlayed, a
                            // period of about 10.5. The phase getId() % 360 keeps nearby ships
                            // from moving in step.
                            m.replace("{  float _bob = 0.0f;  float _fade = 0.0f;  if (this.isFloating && this.layer >= 0) {    float _depth = com.torrodex.client.renderer.cell.CreatureCellRenderable.world.getNearTerrainBuffer().getInterpolatedHeight(this.interTickPos[0].getValue(), this.interTickPos[1].getValue());    if (_depth < 0.0f) _fade = java.lang.Math.min(1.0f, -_depth / 1.5f);  }  if (_fade > 0.0f) {    double _t = (double) com.torrodex.client.renderer.cell.CreatureCellRenderable.world.getSecondsPlayed();    double _ph = (double) (this.getId() % 360L);    _bob = (float) (_fade * com.torlenor.mod.client.graphics.SkloGraphics.shipBobbingStrength * 4.0 * java.lang.Math.sin(_t * 0.6 + _ph));  }  $proceed($1 + _bob);}");
                        }
                        else if (m.getMethodName().equals("setRoll"))
                        {
                            // Roll uses the same fade with a larger amplitude of 7 and a slower
                            // rate of 0.5, a period of about 12.6. The extra 1.7 in the phase
                            // makes roll and pitch peak at different times.
                            m.replace("{  float _bob = 0.0f;  float _fade = 0.0f;  if (this.isFloating && this.layer >= 0) {    float _depth = com.torrodex.client.renderer.cell.CreatureCellRenderable.world.getNearTerrainBuffer().getInterpolatedHeight(this.interTickPos[0].getValue(), this.interTickPos[1].getValue());    if (_depth < 0.0f) _fade = java.lang.Math.min(1.0f, -_depth / 1.5f);  }  if (_fade > 0.0f) {    double _t = (double) com.torrodex.client.renderer.cell.CreatureCellRenderable.world.getSecondsPlayed();    double _ph = (double) (this.getId() % 360L);    _bob = (float) (_fade * com.torlenor.mod.client.graphics.SkloGraphics.shipBobbingStrength * 7.0 * java.lang.Math.sin(_t * 0.5 + _ph + 1.7));  }  $proceed($1 + _bob);}");
                        }
                    }
                });
    }
}
