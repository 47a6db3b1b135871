/*
 * Each frame, builds a 1024x1024 depth image of the hulls of up to eight floating creatures near
 * the camera, seen from below through an orthographic projection, and exposes it to water shaders.
 * render picks the nearest hulls and fits one projection around their combined rotated bounds. It
 * then draws them into a lazily created GBuffer and publishes the projection in hullPV, and an
 * active flag plus bias values in hullInfo. bindUniforms attaches those two shared buffers to a
 * program by reference, so later frames reach every bound program without rebinding. bindWater
 * adds a hook that puts the depth texture on unit 8 around each water draw. Any failure disables
 * the mask for the rest of the session.
 */
package com.torlenor.mod.client.graphics.water;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.core.CustomChain;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.CreatureData;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.backend.GBuffer;
import com.torrodex.client.renderer.backend.Pipeline;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.cell.CreatureCellRenderable;
import com.torrodex.client.renderer.cell.MobileModelRenderable;
import com.torrodex.client.renderer.model.ModelDataBounds;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.BufferUtil;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.Map;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modloader.ReflectionUtil;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * Renders the hulls of nearby floating vehicles into a top-down orthographic
 * depth mask that the water shader samples.
 */
public final class HullMask {
    private static final Logger logger = Logger.getLogger(HullMask.class.getName());

    /** Texture unit the mask is bound to for water primitives. */
    public static final int WATER_UNIT = 8;

    /**
     * Upper bound on hulls drawn per frame; picked and pickedDist are sized by it.
     */
    private static final int MAX_HULLS = 8;
    /**
     * Width and height of the square mask in texels.
     */
    private static final int SIZE = 1024;
    /** Maximum horizontal distance from the camera to a hull's model origin. */
    private static final float SEARCH_RADIUS = 80.0F;
    /** Depth bias in world units, passed to the shader relative to the depth range. */
    private static final float DEPTH_EPSILON = 0.03F;
    /** Lateral erosion in world units, passed to the shader relative to the mask size. */
    private static final float EROSION = 0.06F;
    /**
     * Four floats shared with every bound program: x is 1 when a mask was drawn this frame and 0
     * otherwise, y and z are the depth bias and erosion scaled to the mask, and w is the debug
     * flag.
     */
    private static final FloatBuffer hullInfo = BufferUtil.newFloatBuffer(4);
    /**
     * Column-major projection used to draw the mask, copied from pv only after a successful draw.
     */
    private static final FloatBuffer hullPV = BufferUtil.newFloatBuffer(16);
    /**
     * Scratch copy of a hull's model matrix; elements 12 and 14 are its horizontal translation.
     */
    private static final float[] model = new float[16];
    private static final float[] pv = new float[16];
    /**
     * Nearest candidates from the search, with their squared horizontal distances in pickedDist;
     * entries are nulled once used so creatures are not held between frames.
     */
    private static final CreatureCellRenderable[] picked = new CreatureCellRenderable[MAX_HULLS];
    private static final float[] pickedDist = new float[MAX_HULLS];

    /**
     * Created on the first frame that has hulls to draw, together with pipeline, queue and state.
     */
    private static GBuffer target;
    private static Pipeline pipeline;
    private static Queue queue;
    private static RenderState state;
    /**
     * Resolved once from MobileModelRenderable and reused for every creature in every frame.
     */
    private static Field renderModelField;
    /** Set when rendering failed once, so a broken install does not spam errors per frame. */
    private static boolean failed;
    /**
     * Limit info logging to the first mask and to changes in the hull count.
     */
    private static boolean loggedFirst;
    private static int lastCount = -1;
    /**
     * Hook added to water primitives: binds the mask depth around the draw, or texture 0 while no
     * target exists yet.
     */
    private static final Primitive.CustomPrimitive WATER_BINDER = new Primitive.CustomPrimitive() {
        @Override
        public void preRender(Primitive p) {
            bindUnit(target != null ? target.getDepthTexture() : null);
        }

        @Override
        public void postRender(Primitive p) {
            bindUnit(null);
        }
    };

    private HullMask() {
    }

    private static void bindUnit(Texture t) {
        // The previously active unit is saved and restored, so switching to unit 8 does not change
        // which unit later texture calls affect.
        int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + WATER_UNIT);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, t != null ? t.getId() : 0);
        GL13.glActiveTexture(active);
    }

    /** The mask depth texture, or null when the mask is not active this frame. */
    public static Texture depthTexture() {
        // hullInfo x is set to 1 only at the end of a successful renderInternal, and setInactive
        // resets it at the start of each render call, so a texture from an earlier frame is not
        // returned.
        return target != null && hullInfo.get(0) > 0.5F ? target.getDepthTexture() : null;
    }

    /** Adds a custom binder that attaches the mask to a water primitive. */
    public static void bindWater(Primitive primitive) {
        // The hook is chained only when the program has all three hull uniforms; otherwise the
        // primitive is left untouched.
        if (primitive == null || primitive.program == null || primitive.bindings == null
                || !bindUniforms(primitive.program, primitive.bindings, WATER_UNIT))
            return;
        primitive.custom = CustomChain.chain(primitive.custom, WATER_BINDER);
    }

    /**
     * Binds the mask uniforms onto a program.  The caller binds the mask
     * texture at {@code unit}; returns false when the program lacks the hull
     * uniforms or they have unexpected dimensions.
     */
    public static boolean bindUniforms(Program program, ProgramBindings bindings, int unit) {
        Uniform info = program.getUniformByName("gpHullInfo");
        Uniform pvUniform = program.getUniformByName("gpHullPV");
        Uniform sampler = program.getUniformByName("gpHullMask");
        if (info == null || pvUniform == null || sampler == null)
            return false;
        // gpHullInfo must be a vec4 and gpHullPV a single matrix, matching the buffers bound
        // below.
        if (info.getDimension() != 4 || pvUniform.getDimension() != 1)
            return false;
        // The static buffers are bound by reference, so later writes in render reach the program
        // without binding again.
        bindings.bindUniformFloat(info.getLocation(), info.getDimension(), info.getType()).values = hullInfo;
        bindings.bindUniformMatrix(pvUniform.getLocation(), pvUniform.getDimension(), pvUniform.getType()).values = hullPV;
        bindings.bindUniformSampler(sampler.getLocation(), unit);
        return true;
    }

    /** Renders the mask for the current frame.  Safe to call unconditionally. */
    public static void render() {
        // Resetting first means every early return below leaves the mask reported as inactive.
        setInactive();
        if (!SkloGraphics.useShipHullWaterMask || failed)
            return;
        try {
            renderInternal();
        } catch (Throwable t) {
            // Sticky: once set, render returns immediately on every later call.
            failed = true;
            setInactive();
            logger.severe("HullMask: render failed, hull water mask disabled: " + t);
            t.printStackTrace();
        }
    }

    private static void setInactive() {
        hullInfo.clear();
        // Only the debug flag in w is kept while inactive.
        hullInfo.put(0.0F).put(0.0F).put(0.0F).put(SkloGraphics.useShipHullMaskDebug ? 1.0F : 0.0F);
        hullInfo.rewind();
    }

    private static void renderInternal() throws ReflectiveOperationException {
        World world = CellRenderable.world;
        // Nothing is drawn until a world, player layer and connection listener exist.
        if (world == null || world.getPlayerLayer() < 0 || world.getClient() == null
                || world.getClient().getConnectionListener() == null)
            return;
        if (renderModelField == null) {
            renderModelField = ReflectionUtil.getField(MobileModelRenderable.class, "renderModel");
            renderModelField.setAccessible(true);
        }
        // The camera is offset by the render origin before being compared with the model matrix
        // translation; X pairs with origin X and Z with origin Y.
        float camX = world.getWorldRenderer().getCameraX() - world.getRenderOriginX();
        float camZ = world.getWorldRenderer().getCameraZ() - world.getRenderOriginY();
        int found = 0;
        Map<Long, CreatureCellRenderable> creatures = world.getClient().getConnectionListener().getCreatures();
        for (CreatureCellRenderable c : creatures.values()) {
            if (c == null || c.getLayer() < 0)
                continue;
            CreatureData data = c.getCreatureData();
            // Only creatures that report isFloating and have loaded model bounds count as hulls.
            if (data == null || !data.isFloating())
                continue;
            ModelResourceWrapper wrapper = c.getModelWrapper();
            if (wrapper == null || !wrapper.isLoaded() || wrapper.getBounds() == null)
                continue;
            Matrix m = (Matrix) renderModelField.get(c);
            if (m == null)
                continue;
            m.get(model);
            float dx = model[12] - camX;
            float dz = model[14] - camZ;
            // Squared distance, compared with 80 squared (6400) to avoid a square root; a hull 60
            // m east and 60 m north gives 7200 and is skipped.
            float d = dx * dx + dz * dz;
            if (d > SEARCH_RADIUS * SEARCH_RADIUS)
                continue;
            // The first eight matches fill the table directly.
            if (found < MAX_HULLS) {
                picked[found] = c;
                pickedDist[found] = d;
                found++;
                continue;
            }
            // Replace the farthest picked hull if this one is closer.
            int worst = 0;
            // Once the table is full, a linear scan finds the farthest entry, which is replaced
            // only by a strictly closer hull, so the table always holds the eight nearest seen so
            // far.
            for (int i = 1; i < MAX_HULLS; i++)
                if (pickedDist[i] > pickedDist[worst])
                    worst = i;
            if (d < pickedDist[worst]) {
                picked[worst] = c;
                pickedDist[worst] = d;
            }
        }
        if (found != lastCount) {
            lastCount = found;
            logger.info("HullMask: " + found + " hull(s) near camera");
        }
        if (found == 0)
            return;
        // Union of all picked hulls' bounds after rotation by their model matrices; the bounds' Y
        // pair is used as the Z axis and H as height.
        float minX = Float.MAX_VALUE;
        float minH = Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxH = -Float.MAX_VALUE;
        float maxZ = -Float.MAX_VALUE;
        for (int i = 0; i < found; i++) {
            Matrix m = (Matrix) renderModelField.get(picked[i]);
            m.get(model);
            ModelDataBounds b = picked[i].getModelWrapper().getBounds().rotate(model);
            minX = Math.min(minX, b.getX0());
            maxX = Math.max(maxX, b.getX1());
            minH = Math.min(minH, b.getH0());
            maxH = Math.max(maxH, b.getH1());
            minZ = Math.min(minZ, b.getY0());
            maxZ = Math.max(maxZ, b.getY1());
        }
        // A zero or negative extent on any axis would divide by zero in the projection below, so
        // the mask stays inactive this frame.
        if (maxX <= minX || maxZ <= minZ || maxH <= minH) {
            for (int i = 0; i < found; i++)
                picked[i] = null; // release references to the picked hulls
            return;
        }
        // For example, bounds x 10..30 and z 0..12 give centre (20, 6) and radius max(20, 12) *
        // 0.5 + 0.5 = 10.5, so the mask spans 21 m and each texel about 0.02 m.
        float cx = (minX + maxX) * 0.5F;
        float cz = (minZ + maxZ) * 0.5F;
        // Half the larger extent, padded by half a meter.
        float radius = Math.max(maxX - minX, maxZ - minZ) * 0.5F + 0.5F;
        // The eye sits one meter below the lowest hull point; the far plane
        // lies one meter above the highest.
        float eyeY = minH - 1.0F;
        // With heights 0..4 the eye is at -1, far is 4 + 1 + 1 = 6 and range is 5.5; depth grows
        // with height above the eye.
        float near = 0.5F;
        float far = maxH - eyeY + 1.0F;
        float range = far - near;
        // pv is column-major: clip x = (x - cx) / radius, clip y = (z - cz) / radius, clip z = (2
        // * (y - eyeY) - (far + near)) / range; in the example, height -0.5 maps to -1 and height
        // 5 to +1.
        for (int i = 0; i < 16; i++)
            pv[i] = 0.0F;
        pv[0] = 1.0F / radius;
        pv[12] = -cx / radius;
        pv[9] = 1.0F / radius;
        pv[13] = -cz / radius;
        pv[6] = 2.0F / range;
        pv[14] = (-2.0F * eyeY - (far + near)) / range;
        pv[15] = 1.0F;
        // May throw, which render turns into a permanent disable.
        ensureTarget();
        queue.clear();
        // Culling is off so hull faces are drawn whatever their winding looks like from below.
        queue.setBackfaceCulling(false);
        queue.setProjectionMatrix(new Matrix(pv));
        // The centring and scaling are already in pv, so the view is identity.
        queue.setViewMatrix(Matrix.createIdentity());
        Color white = new Color(1.0F, 1.0F, 1.0F, 1.0F);
        for (int i = 0; i < found; i++) {
            CreatureCellRenderable c = picked[i];
            // Cleared as it is used so the static array holds no creature after this frame.
            picked[i] = null;
            Matrix m = (Matrix) renderModelField.get(c);
            c.getModelWrapper().render(queue, m, white, null, null, null, state,
                    ModelRenderMode.RENDER_NORMAL, 0, 0.0F, TriangleMesh.LODLevel.NONE);
        }
        pipeline.setViewport(0, 0, SIZE, SIZE);
        // Depth is cleared to 1 before the flush draws the queued hulls; with the LESSEQUAL test
        // each texel keeps the lowest hull surface over it.
        pipeline.clear(true, true, new Color(0.0F, 0.0F, 0.0F, 0.0F), 1.0F);
        pipeline.flush();
        queue.clear();
        // The projection and active flag are published only after the flush succeeded, so an
        // exception leaves the mask inactive.
        hullPV.clear();
        hullPV.put(pv);
        hullPV.rewind();
        hullInfo.clear();
        // With the example above, y = 0.03 / 5.5 ≈ 0.0055 and z = 0.06 / 21 ≈ 0.0029.
        hullInfo.put(1.0F).put(DEPTH_EPSILON / range).put(EROSION / (2.0F * radius))
                .put(SkloGraphics.useShipHullMaskDebug ? 1.0F : 0.0F);
        hullInfo.rewind();
        if (!loggedFirst) {
            loggedFirst = true;
            logger.info("HullMask: first mask, hulls=" + found + " area=" + (2.0F * radius)
                    + "m texel=" + (2.0F * radius / SIZE) + "m height " + minH + ".." + maxH);
        }
    }

    private static void ensureTarget() {
        if (target != null)
            return;
        target = new GBuffer(SIZE, SIZE, 0);
        // On failure target is reset so no half-built state is kept, and the exception reaches
        // render, which disables the mask.
        if (!target.init()) {
            target = null;
            throw new IllegalStateException("could not initialize hull mask GBuffer");
        }
        pipeline = new Pipeline(target);
        pipeline.setIsDeferred(true);
        pipeline.setUseModern(true);
        queue = new Queue(4, false);
        pipeline.addQueue(0, queue);
        state = new RenderState();
        // Fragments with alpha below 0.5 are discarded, so cut-out parts of a hull leave no depth.
        state.alphatest = Primitive.TestFunc.GREATEREQUAL;
        state.alphaval = 0.5F;
        state.depthwrite = true;
        state.depthtest = Primitive.TestFunc.LESSEQUAL;
        state.blendmode = Primitive.BlendMode.OPAQUE;
        logger.info("HullMask: created " + SIZE + "x" + SIZE + " mask target");
    }
}
