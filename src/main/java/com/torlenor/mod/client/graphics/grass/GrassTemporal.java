/*
 * Temporal smoothing for stylized grass: a full-screen pass between the underwater effect and FXAA
 * that blends each frame with the reprojected result of the frames before it, so thin blades
 * shimmer less as they move and sway. A lazily created singleton loads program.modGrassTAA once
 * and binds its uniforms to reusable buffers. Two full-resolution targets take turns as output
 * and history; each frame reads last frame's output through the previous view-projection matrix
 * (kept from the last frame, with the render-origin shift passed alongside) and writes the blend
 * into the other target, whose texture is returned. The shader decides per pixel, from depth and
 * the G-buffer normals, where grass is and how far to trust the history. History is dropped after
 * a resize, a skipped frame, a render-origin jump or a camera cut, and any exception switches the
 * pass off and returns the scene texture.
 */
package com.torlenor.mod.client.graphics.grass;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.core.TargetInit;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.DeferredRenderer;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.backend.FBO;
import com.torrodex.client.renderer.backend.Pipeline;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.BufferUtil;

import java.nio.FloatBuffer;
import java.util.logging.Logger;

/**
 * Grass temporal smoothing: blends the lit scene with its reprojected history where the shader
 * finds grass.
 */
public class GrassTemporal {
    private static final Logger logger = Logger.getLogger(GrassTemporal.class.getName());

    /** Created on the first getInstance call. */
    private static GrassTemporal instance;

    /**
     * Not synchronized. The first call runs the constructor, which dereferences
     * CellRenderable.world, so the world must already exist.
     */
    public static GrassTemporal getInstance() {
        if (instance == null) {
            instance = new GrassTemporal();
        }
        return instance;
    }

    /** Highest history weight, so a pixel never freezes on old frames. */
    private static final float MAX_STRENGTH = 0.95f;
    /** A gap between passes longer than this (seconds) means frames were skipped. */
    private static final float MAX_GAP = 0.25f;
    /** A render-origin shift or camera move longer than this (metres) in one frame is a cut. */
    private static final float MAX_JUMP = 16.0f;
    /** Render calls to wait after a failed target allocation before trying again. */
    private static final int TARGET_RETRY_FRAMES = 120;

    private final World world;
    private final WorldRender worldRender;
    private final DeferredRenderer deferredRenderer;

    private Program program;
    private ProgramBindings bindings;
    /** Set once the program is loaded and bound; a render failure clears it for good. */
    private boolean ready;
    private boolean loggedFirstRender;
    private boolean loggedFailure;

    /** Output and history take turns: the pass writes targets[current] and reads the other. */
    private final FBO[] targets = new FBO[2];
    private int current;
    private Pipeline pipeline;
    private Queue queue;
    private int targetWidth = -1;
    private int targetHeight = -1;
    private int targetRetryFrames;

    /** Whether the target not written this frame holds last frame's output. */
    private boolean historyValid;
    /** Render origin and camera of the frame in the history, for the shift and cut checks. */
    private float lastOriginX, lastOriginY;
    private float lastCamX, lastCamY, lastCamZ;
    private long lastNanos = -1L;

    // Uniform buffers, bound by reference and rewritten each frame.
    private final FloatBuffer resolution = BufferUtil.newFloatBuffer(2);
    private final FloatBuffer invProjView = BufferUtil.newFloatBuffer(16);
    private final FloatBuffer prevProjView = BufferUtil.newFloatBuffer(16);
    /** x = history weight, y = 1 with valid history, zw = render-origin shift since then (x, z). */
    private final FloatBuffer taaParams = BufferUtil.newFloatBuffer(4);
    /** Scratch matrix receiving the inverse of the deferred pass's inverse view-projection. */
    private final Matrix projView = new Matrix();

    private GrassTemporal() {
        this.world = CellRenderable.world;
        this.worldRender = this.world.getWorldRenderer();
        this.deferredRenderer = this.worldRender.getDeferredRenderer();
        try {
            program = Program.load("program.modGrassTAA");
            if (program == null) {
                logger.severe("GrassTemporal: program load failed");
                return;
            }
            bindings = new ProgramBindings();
            bindSampler("sceneTex", 0);
            bindSampler("historyTex", 1);
            bindSampler("gDepth", 2);
            bindSampler("gNormal", 3);
            bindFloat("resolution", resolution);
            bindMatrix("invProjView", invProjView);
            bindMatrix("prevProjView", prevProjView);
            bindFloat("taaParams", taaParams);
            ready = true;
            logger.info("GrassTemporal: program loaded");
        } catch (Exception e) {
            logger.severe("GrassTemporal: construction failed: " + e);
            e.printStackTrace();
        }
    }

    /** Uniforms the shader does not declare are skipped. */
    private void bindFloat(String name, FloatBuffer value) {
        Uniform u = program.getUniformByName(name);
        if (u != null) {
            bindings.bindUniformFloat(u, value);
        }
    }

    private void bindMatrix(String name, FloatBuffer value) {
        Uniform u = program.getUniformByName(name);
        if (u != null) {
            bindings.bindUniformMatrix(u.getLocation(), u.getDimension(), u.getType()).values = value;
        }
    }

    /** Units match the texture slots set in renderInternal. */
    private void bindSampler(String name, int unit) {
        Uniform u = program.getUniformByName(name);
        if (u != null) {
            bindings.bindUniformSampler(u.getLocation(), unit);
        }
    }

    /**
     * Smooths the grass in sceneTex over time.
     *
     * @return the smoothed scene, valid until the next call, or sceneTex unchanged when the pass
     *         is off or cannot run
     */
    public Texture render(Texture sceneTex, int width, int height) {
        if (!ready || !SkloGraphics.useGrassTemporalSmoothing) {
            historyValid = false;
            return sceneTex;
        }
        try {
            return renderInternal(sceneTex, width, height);
        } catch (Throwable t) {
            if (!loggedFailure) {
                loggedFailure = true;
                logger.severe("GrassTemporal: render failed, disabling: " + t);
                t.printStackTrace();
            }
            ready = false;
            return sceneTex;
        }
    }

    private Texture renderInternal(Texture sceneTex, int width, int height) {
        long now = System.nanoTime();
        float gap = lastNanos < 0L ? Float.MAX_VALUE : (float) ((now - lastNanos) / 1.0e9);
        lastNanos = now;
        float strength = clamp(SkloGraphics.grassTemporalStrength, 0.0f, MAX_STRENGTH);
        if (strength <= 0.001f) {
            historyValid = false;
            return sceneTex;
        }
        if (!ensureTargets(width, height)) {
            historyValid = false;
            return sceneTex;
        }

        float originX = world.getRenderOriginX();
        float originY = world.getRenderOriginY();
        float camX = worldRender.getCameraX();
        float camY = worldRender.getCameraY();
        float camZ = worldRender.getCameraZ();
        float shiftX = originX - lastOriginX;
        float shiftZ = originY - lastOriginY;
        float dx = camX - lastCamX;
        float dy = camY - lastCamY;
        float dz = camZ - lastCamZ;
        // Skipped frames, a teleport or a camera cut make the history show something else.
        boolean valid = historyValid && gap <= MAX_GAP
                && Math.abs(shiftX) <= MAX_JUMP && Math.abs(shiftZ) <= MAX_JUMP
                && dx * dx + dy * dy + dz * dz <= MAX_JUMP * MAX_JUMP;

        copyMatrix(deferredRenderer.getInvProjView().getBuffer(), invProjView);
        resolution.clear();
        resolution.put(width).put(height).rewind();
        put4(taaParams, strength, valid ? 1.0f : 0.0f, valid ? shiftX : 0.0f, valid ? shiftZ : 0.0f);

        Matrix ortho = new Matrix();
        ortho.orthoProjection(0.0f, 1.0f, 0.0f, 1.0f, -1.0f, 1.0f);
        queue.setProjectionMatrix(ortho);
        queue.setViewMatrix(null);

        FBO output = targets[current];
        FBO history = targets[1 - current];
        Texture depthTex = deferredRenderer.getRenderTarget().getDepthTexture();
        Texture normalTex = deferredRenderer.getRenderTarget().getNormalTexture();
        Primitive p = queue.reservePrimitive();
        p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
        p.vertex = Primitive.staticVertexSquareVerticalFlip2D;
        p.type = Primitive.Type.TRIANGLESTRIP;
        p.num = 2;
        p.depthtest = Primitive.TestFunc.ALWAYS;
        p.depthwrite = false;
        p.blendmode = Primitive.BlendMode.OPAQUE;
        p.program = program;
        p.bindings = bindings;
        p.custom = null;
        p.texture[0] = sceneTex;
        // Without valid history the shader gets the scene on both units and weight y = 0.
        p.texture[1] = valid ? history.getTexture() : sceneTex;
        p.texture[2] = depthTex;
        p.texture[3] = normalTex != null ? normalTex : depthTex;
        pipeline.setViewport(0, 0, width, height);
        pipeline.setTarget(output);
        pipeline.clear(true, false, Color.BLACK, 0.0f);
        queue.queue(p, null);
        pipeline.flush();
        queue.clear();

        // This frame's view-projection becomes next frame's reprojection matrix; the buffer is
        // bound by reference and the pass above has already been flushed.
        deferredRenderer.getInvProjView().invert(projView);
        copyMatrix(projView.getBuffer(), prevProjView);
        lastOriginX = originX;
        lastOriginY = originY;
        lastCamX = camX;
        lastCamY = camY;
        lastCamZ = camZ;
        historyValid = true;
        // The output becomes the history of the next frame.
        current = 1 - current;

        if (!loggedFirstRender) {
            loggedFirstRender = true;
            logger.info("GrassTemporal: first render " + width + "x" + height + " strength=" + strength);
        }
        return output.getTexture();
    }

    /** (Re)allocates both targets on a size change; false while they are unavailable. */
    private boolean ensureTargets(int width, int height) {
        if (width == targetWidth && height == targetHeight && targets[0] != null) {
            return true;
        }
        if (targetRetryFrames > 0) {
            targetRetryFrames--;
            return false;
        }
        for (int i = 0; i < 2; i++) {
            if (targets[i] != null) {
                targets[i].delete();
                targets[i] = null;
            }
        }
        boolean ok = true;
        for (int i = 0; i < 2; i++) {
            // RGBA16F like the other full-screen stages, so HDR values survive the blend.
            targets[i] = new FBO(width, height, false, true, false, false, false, 6408, new int[] { 34842 });
            ok &= TargetInit.init(targets[i]);
        }
        if (!ok) {
            logger.warning("GrassTemporal: render targets failed at " + width + "x" + height
                    + ", grass smoothing off until a retry works");
            for (int i = 0; i < 2; i++) {
                targets[i].delete();
                targets[i] = null;
            }
            targetRetryFrames = TARGET_RETRY_FRAMES;
            return false;
        }
        pipeline = new Pipeline(targets[0]);
        queue = new Queue(1, false);
        pipeline.addQueue(0, queue);
        targetWidth = width;
        targetHeight = height;
        current = 0;
        // New targets hold nothing yet.
        historyValid = false;
        logger.info("GrassTemporal: createRenderTargets " + width + "x" + height);
        return true;
    }

    /** Copies 16 floats and leaves both buffers rewound. */
    private static void copyMatrix(FloatBuffer from, FloatBuffer to) {
        to.clear();
        for (int i = 0; i < 16; i++) {
            to.put(from.get(i));
        }
        to.rewind();
        from.rewind();
    }

    private static void put4(FloatBuffer b, float x, float y, float z, float w) {
        b.clear();
        b.put(x).put(y).put(z).put(w);
        b.rewind();
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
