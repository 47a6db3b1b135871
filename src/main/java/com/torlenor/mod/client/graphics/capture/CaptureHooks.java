/*
 * Patches game client bytecode through Javassist to add high-resolution screenshots, per-frame
 * benchmark timing, recording and a scripted cinematic camera. Each hook routes to static methods
 * in HiResScreenshot, GpuBenchmark, VersionLabel, RecordCapture and CinematicCamera. Both entry
 * points must run before the targeted classes are loaded, since loaded classes cannot be changed.
 * Failures propagate to the caller, except for the shader timing hook, which only logs a warning.
 * Injected code is compiled from source strings, so the referenced static method names and
 * parameter lists must match exactly.
 */
package com.torlenor.mod.client.graphics.capture;

import com.torlenor.mod.client.graphics.SkloGraphics;

import java.util.logging.Level;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

public final class CaptureHooks {
    private CaptureHooks() {
    }

    public static void hiResScreenshots() throws NotFoundException, CannotCompileException {
        SkloGraphics.logger.info("Enabling " + SkloGraphics.screenshotScale + "x resolution screenshots and hi-res timelapse");
        // While a capture is in progress, getResolutionModifier returns 1.0 before its own body
        // runs.
        SkloGraphics.classPool.getMethod("com.torrodex.client.options.Options", "getResolutionModifier").insertBefore("if (com.torlenor.mod.client.graphics.capture.HiResScreenshot.isCapturing()) return 1.0f;");
        CtMethod worldRenderRender = SkloGraphics.resolveMethod("com.torrodex.client.renderer.WorldRender", "render");
        // When beginFrame accepts the frame, render's first two arguments are replaced with the
        // capture size before the original body uses them.
        worldRenderRender.insertBefore("if (com.torlenor.mod.client.graphics.capture.HiResScreenshot.beginFrame(this, $1, $2)) {    $1 = com.torlenor.mod.client.graphics.capture.HiResScreenshot.captureWidth();    $2 = com.torlenor.mod.client.graphics.capture.HiResScreenshot.captureHeight();}");
        // The true flag makes endFrame run in a finally block, so it also runs when render throws.
        worldRenderRender.insertAfter("com.torlenor.mod.client.graphics.capture.HiResScreenshot.endFrame(this);", true);
        CtMethod screenshot = SkloGraphics.classPool.getMethod("com.torrodex.client.WurmClientBase", "screenshot");
        // Within screenshot, window size queries pass through HiResScreenshot with the real value
        // from $proceed. A glReadPixels call is skipped when readPixels reports that it handled
        // the read, and all other calls stay unchanged.
        screenshot.instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                if (m.getClassName().equals("com.torrodex.client.LwjglClient")) {
                    if (m.getMethodName().equals("getWidth")) {
                        m.replace("$_ = com.torlenor.mod.client.graphics.capture.HiResScreenshot.screenshotWidth($proceed());");
                    } else if (m.getMethodName().equals("getHeight")) {
                        m.replace("$_ = com.torlenor.mod.client.graphics.capture.HiResScreenshot.screenshotHeight($proceed());");
                    }
                } else if (m.getMethodName().equals("glReadPixels")) {
                    m.replace("if (!com.torlenor.mod.client.graphics.capture.HiResScreenshot.readPixels($1, $2, $3, $4, $5, $6, $7)) $proceed($$);");
                }

            }
        });
        // release() runs in a finally block, so it follows every screenshot, including failed
        // ones.
        screenshot.insertAfter("com.torlenor.mod.client.graphics.capture.HiResScreenshot.release();", true);
        CtMethod renderFrame = SkloGraphics.resolveMethod("com.torrodex.client.WurmClientBase", "renderFrame");
        renderFrame.instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                if (m.getClassName().equals("com.torrodex.client.LwjglClient") && m.getMethodName().equals("update")) {
                    // Just before the client's update call, the benchmark frame is closed and the
                    // version label and recorder get the window size from the same client ($0).
                    // Update then runs with its original arguments.
                    m.replace("{ com.torlenor.mod.client.graphics.debug.GpuBenchmark.frameEnd(); com.torlenor.mod.client.graphics.core.VersionLabel.drawToWindow($0.getWidth(), $0.getHeight()); com.torlenor.mod.client.graphics.capture.RecordCapture.onFrame($0.getWidth(), $0.getHeight()); $proceed($$); }");
                }

            }
        });
        // Opens the benchmark frame that frameEnd closes just before update.
        renderFrame.insertBefore("com.torlenor.mod.client.graphics.debug.GpuBenchmark.frameStart();");
        // Added without the finally flag, so the interface marker is set only when world rendering
        // returns normally.
        SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.WorldRender", "render").insertAfter("com.torlenor.mod.client.graphics.debug.GpuBenchmark.marker(com.torlenor.mod.client.graphics.debug.GpuBenchmark.INTERFACE_LABEL);");

        try {
            CtClass programClass = SkloGraphics.classPool.get("com.torrodex.client.renderer.shaders.Program");
            // A frozen class is already loaded. Throwing here sends this case to the same warning
            // as a missing method, leaving the other hooks in place.
            if (programClass.isFrozen()) {
                throw new CannotCompileException("Program already loaded");
            }

            programClass.getDeclaredMethod("bind").insertBefore("com.torlenor.mod.client.graphics.debug.GpuBenchmark.onProgram(this);");
        } catch (RuntimeException | NotFoundException | CannotCompileException e) {
            SkloGraphics.logger.log(Level.WARNING, "Benchmark shader timing unavailable", e);
        }

    }

    public static void cinematic() throws NotFoundException, CannotCompileException {
        // observe always records the game's computed camera. While playing, position and rotation
        // are replaced from frame(), read as x, y, z, rotX, rotY.
        SkloGraphics.resolveMethod("com.torrodex.client.renderer.WorldRender", "calculateCamera").insertAfter("com.torlenor.mod.client.graphics.capture.CinematicCamera.observe(this.cameraX, this.cameraY, this.cameraZ, this.cameraRotX, this.cameraRotY);if (com.torlenor.mod.client.graphics.capture.CinematicCamera.isPlaying()) {  float[] c = com.torlenor.mod.client.graphics.capture.CinematicCamera.frame();  this.cameraX = c[0]; this.cameraY = c[1]; this.cameraZ = c[2];  this.cameraRotX = c[3]; this.cameraRotY = c[4];}");
        // While the virtual player is active, the normal tick is skipped. The position comes from
        // virtualPosition(), with index 1 as height and index 2 as Y; a tile change is signalled
        // when moveFast() returns true, and 0.4 is returned. When takeRestore() is true, the
        // stored position is put back, the water level is added to heights at or below -1.45, and
        // a tile change is always signalled.
        SkloGraphics.resolveMethod("com.torrodex.client.game.PlayerObj", "gametick").insertBefore("{if (com.torlenor.mod.client.graphics.capture.CinematicCamera.virtualPlayerActive()) {  float[] _v = com.torlenor.mod.client.graphics.capture.CinematicCamera.virtualPosition();  this.pos.setX(_v[0]); this.pos.setY(_v[2]); this.pos.setH(_v[1]);  if (this.pos.moveFast()) this.worldused.signalTileChange(this.pos.getTileX(), this.pos.getTileY());  return 0.4f;}if (com.torlenor.mod.client.graphics.capture.CinematicCamera.takeRestore()) {  this.pos.setX(this.xPosUsed); this.pos.setY(this.yPosUsed);  this.pos.setH(this.hPosUsed <= -1.45f ? this.hPosUsed + this.movementChecker.getWaterLevel(this.xPosUsed, this.yPosUsed) : this.hPosUsed);  this.pos.moveFast();  this.worldused.signalTileChange(this.pos.getTileX(), this.pos.getTileY());}}");
        // Skips the player model when hidePlayer() asks; the next hook skips picked-item rendering
        // during playback.
        SkloGraphics.resolveMethod("com.torrodex.client.renderer.WorldRender", "renderPlayerModel").insertBefore("if (com.torlenor.mod.client.graphics.capture.CinematicCamera.hidePlayer()) return;");
        SkloGraphics.resolveMethod("com.torrodex.client.renderer.WorldRender", "renderPickedItem").insertBefore("if (com.torlenor.mod.client.graphics.capture.CinematicCamera.isPlaying()) return;");
    }
}
