/*
 * Drives the sun's extra shadow cascades on top of the game's own near shadow map. Each frame,
 * prepareFrame takes the game's light and camera and turns them into a stable light frame. It
 * gives every cascade its own camera position, snapped to the cascade's texels when stabilisation
 * is on. renderExtraCascades, finalizeExtraCascades and blurExtraCascades must then run in that
 * order, sharing the per-frame dueThisFrame flags. Private map state (matrices, origin, caster
 * queues, job counter) is read by reflection. bindUniforms and CascadeBinder publish the cascades
 * to shaders through uniforms and texture units 9 and 10.
 */
package com.torlenor.mod.client.graphics.shadow;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.core.TimeSpeed;
import com.torlenor.mod.client.graphics.tree.DistantTrees;
import com.torlenor.mod.client.graphics.weather.RainState;
import com.torrodex.client.job.JobManager;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.StateUniformManager;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.renderer.shadow.VarianceShadowMap;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.BufferUtil;
import com.torrodex.math.Vector;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modloader.ReflectionUtil;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * Owns the sun's extra shadow cascades - one moving ortho {@link VarianceShadowMap} per
 * distance band, on top of the game's own near map.
 *
 * <ul>
 *   <li>Cascade 0 ("near") is the game's original sun map; it is only captured here.</li>
 *   <li>Each extra cascade {@code c} (1 = mid, 2 = far) is its own {@link VarianceShadowMap},
 *       constructed while {@link SkloGraphics#pendingShadowCascade} is set to {@code c}.</li>
 * </ul>
 *
 * Per frame: (1) {@link #prepareFrame} captures the near map and feeds every cascade the
 * stabilised light and camera position; (2) {@link #renderExtraCascades()} renders the due extra
 * cascades; (3) {@link #finalizeExtraCascades()} applies each cascade's globals and finalizes it;
 * (4) {@link #blurExtraCascades()} blurs the due extra cascades.
 *
 * <p>The caster {@link Queue}s of every cascade are read from the maps by reflection and
 * published in {@link #cascadeQueues}, so {@link #isShadowQueue(Queue)} and
 * {@link #casterCellDistance(Queue)} can classify them.
 */
public class SunShadows {
    private static final Logger logger = Logger.getLogger(SunShadows.class.getName());

    /** Cascade indices. NEAR is the game's own map; MID/FAR are ours. */
    public static final int NEAR = 0, MID = 1, FAR = 2, CASCADES = 3;

    /** Texture units for the two extra cascade maps. */
    private static final int MID_TEXTURE_UNIT = 9;
    /**
     * Both units are used twice: bindUniforms points the gpShadowMap1/gpShadowMap2 samplers at
     * them, and CascadeBinder binds the cascade textures to them. Changing one place without the
     * other makes the shader sample the wrong texture.
     */
    private static final int FAR_TEXTURE_UNIT = 10;

    /**
     * Created lazily by getInstance; every caller then shares one set of maps, light state and
     * buffers.
     */
    private static SunShadows instance;

    /**
     * Returns the single instance, creating it on the first call; later calls return that same
     * object.
     */
    public static SunShadows getInstance() {
        if (instance == null) {
            instance = new SunShadows();
        }
        return instance;
    }

    // --- Reflection into VarianceShadowMap's private state ---
    // Fields resolve lazily; the first failure sets reflectionFailed, after which every read
    // returns null and the extra cascades stay off.
    private static Field fViewMatrix;
    private static Field fOrthoProjection;
    private static Field fOrigin;
    private static Field fMaxShadowCastingDistance;
    private static Field fQueueStructures;
    private static Field fQueueTerrain;
    private static Field fNumJobs;
    /**
     * Once true it stays true: every later read returns null, so callers treat all cascade data as
     * missing.
     */
    private static boolean reflectionFailed;

    /**
     * Resolves every field at most once; fViewMatrix doubles as the "already resolved" flag
     * because it is looked up first.
     */
    private static void ensureReflection() {
        if (fViewMatrix != null || reflectionFailed) {
            return;
        }
        try {
            // These strings must match VarianceShadowMap's private field names exactly; a mismatch
            // makes getField throw and turns the extra cascades off.
            fViewMatrix = ReflectionUtil.getField(VarianceShadowMap.class, "viewMatrix");
            fOrthoProjection = ReflectionUtil.getField(VarianceShadowMap.class, "orthoProjection");
            fOrigin = ReflectionUtil.getField(VarianceShadowMap.class, "origin");
            fMaxShadowCastingDistance = ReflectionUtil.getField(VarianceShadowMap.class, "maxShadowCastingDistance");
            fQueueStructures = ReflectionUtil.getField(VarianceShadowMap.class, "queueStructures");
            fQueueTerrain = ReflectionUtil.getField(VarianceShadowMap.class, "queueTerrain");
            fNumJobs = ReflectionUtil.getField(VarianceShadowMap.class, "numJobs");
        }
        catch (Exception e) {
            logger.severe("SunShadows: reflection setup failed, extra cascades stay off: " + e);
            reflectionFailed = true;
        }
    }

    /**
     * Returns the raw field value, or null when the map or field is null or reflection has failed;
     * callers cast and null-check the result.
     */
    private static Object read(VarianceShadowMap sm, Field f) {
        ensureReflection();
        if (reflectionFailed || sm == null || f == null) {
            return null;
        }
        try {
            return ReflectionUtil.getPrivateField(sm, f);
        }
        catch (Exception e) {
            logger.severe("SunShadows: reflection read failed, extra cascades stay off: " + e);
            // A single failed read switches off all further reads, not only this field.
            reflectionFailed = true;
            return null;
        }
    }

    // --- Per-cascade shadow maps; index 0 is the game's own ---
    private final VarianceShadowMap[] maps = new VarianceShadowMap[CASCADES];
    /** The extra cascades are constructed once; never retried on failure. */
    private boolean extraCascadesAttempted;
    /**
     * Set only when every live cascade's two queues were found; until then registerQueues retries
     * each frame.
     */
    private boolean queuesRegistered;
    /**
     * The live caster {@link Queue}s, indexed {@code cascade*2} = structures,
     * {@code cascade*2+1} = terrain. Volatile because the array is read from other threads
     * and republished whole by {@link #registerQueues}.
     */
    private volatile static Queue[] cascadeQueues = new Queue[0];

    // --- Light state ---
    private final Vector light = new Vector();
    /** Current frame's incoming light, normalised and sign-flipped. */
    private final Vector lightIn = new Vector();
    /**
     * False until the first usable light vector arrives; cascade rendering, fillCascade for
     * MID/FAR and bindUniforms all stay off until then.
     */
    private boolean lightValid;
    /** Horizontal basis axis (see {@link #rebuildBasis}). */
    private final Vector basis = new Vector(0f, 0f, 1f);
    /** The light's own orthonormal frame. */
    private final Vector viewX = new Vector();
    private final Vector viewY = new Vector();
    private final Vector viewZ = new Vector();
    /**
     * Camera position relative to the render origin; adding renderOriginX to x and renderOriginY
     * to z gives the absolute position kept in lastCam*.
     */
    private final Vector camPos = new Vector();
    /**
     * Reused temporary, so feedPosition allocates nothing per frame.
     */
    private final Vector scratch = new Vector();
    /**
     * Per-cascade position handed to setCameraPosition, filled by feedPosition.
     */
    private final Vector[] feed = new Vector[CASCADES];
    /**
     * Per-cascade shader params: origin x, y, z and the reciprocal of the max cast distance (0
     * when that distance is not positive).
     */
    private final FloatBuffer[] paramsBuffer = new FloatBuffer[CASCADES];
    /**
     * Layout: near radius, mid radius, clamped blend width, and 1 or 0 for whether any extra
     * cascade is bound.
     */
    private final FloatBuffer rangeBuffer = BufferUtil.newFloatBuffer(4);
    /**
     * Layout: bleed reduction, near softness, near texel size, shadow strength; each is clamped
     * before it is stored.
     */
    private final FloatBuffer tuneBuffer = BufferUtil.newFloatBuffer(4);
    /**
     * Layout: cloud fade factor, then a 0 in the second slot.
     */
    private final FloatBuffer cloudFadeBuffer = BufferUtil.newFloatBuffer(2);
    /**
     * One shared binder instance; bindUniforms installs it on a primitive or clears it to null.
     */
    private final CascadeBinder binder = new CascadeBinder();
    // Matrices bound for the extra cascades' uniforms; only indices 1 (mid) and 2 (far) are used.
    private final Matrix[] boundViews = new Matrix[CASCADES];
    /**
     * Like boundViews, these are overwritten in place on each bindUniforms call rather than
     * reallocated.
     */
    private final Matrix[] boundProjections = new Matrix[CASCADES];
    /** Logs the distant-tree shadow failure only once. */
    private boolean loggedDistantTreeFailure;
    /** Per-cascade "rendered this frame" flags, cleared by {@link #blurExtraCascades()}. */
    private final boolean[] dueThisFrame = new boolean[CASCADES];
    /** Whether each cascade has been rendered at least once. */
    private final boolean[] cascadeValid = new boolean[CASCADES];
    /** Cascade's light changed since its last render. */
    private final boolean[] lightDirty = new boolean[CASCADES];
    /** The absolute (camPos + render origin) camera position at each cascade's last render. */
    private final float[] lastCamX = new float[CASCADES], lastCamY = new float[CASCADES], lastCamZ = new float[CASCADES];
    /** The render origin at each cascade's last render. */
    private final float[] lastOriginX = new float[CASCADES], lastOriginY = new float[CASCADES];
    // Render origin, captured once per frame in prepareFrame.
    private float renderOriginX, renderOriginY;
    /** Frame counter for the per-cascade refresh intervals. */
    private long frameCounter;

    /**
     * Fills the per-cascade arrays so feed and paramsBuffer entries are never null later.
     */
    private SunShadows() {
        for (int i = 0; i < CASCADES; i++) {
            feed[i] = new Vector();
            paramsBuffer[i] = BufferUtil.newFloatBuffer(4);
        }
    }

    /**
     * Per-frame setup: capture the game's near map and feed every cascade this frame's
     * stabilised light and camera position. Call once per frame before {@link #renderExtraCascades()}.
     */
    public void prepareFrame(WorldRender worldRender,
            VarianceShadowMap nearMap, float lightX, float lightY, float lightZ,
            float camX, float camY, float camZ,
            float viewDirX, float viewDirZ) {
        // Without a near map nothing is captured, and the cascades keep last frame's settings.
        if (nearMap == null) {
            return;
        }
        // The near map is captured even when cascades are off, so fillCascade(NEAR) and
        // cascadeTexture(NEAR) still work.
        maps[NEAR] = nearMap;

        // The near map is not reconfigured here when cascades are off, so the game's own light and
        // camera settings stay untouched.
        if (!SkloGraphics.useSunShadowCascades) {
            return;
        }
        // Must run before the camera work: it sets light, basis and the view axes, which
        // feedPosition reads.
        updateLight(lightX, lightY, lightZ, viewDirX, viewDirZ);
        if (!lightValid) {
            return;
        }
        // Stored before ensureExtraCascades and the loop, because isDue and markRendered later
        // compare against this value.
        camPos.set(camX, camY, camZ);
        // With no world renderer, the render origin from the previous frame is kept.
        if (worldRender != null) {
            renderOriginX = worldRender.getRenderOriginX();
            renderOriginY = worldRender.getRenderOriginY();
        }
        // Construction is tried only once, on the first frame with a world renderer;
        // registerQueues then picks up the new maps.
        ensureExtraCascades(worldRender);
        registerQueues();

        // Includes NEAR, so the game's own map is also overridden with the stabilised light and
        // snapped position.
        for (int c = 0; c < CASCADES; c++) {
            VarianceShadowMap map = maps[c];
            if (map == null) {
                continue;
            }
            feedPosition(c);
            // light holds (-x, y, -z) normalised, so negating x and z again passes the incoming
            // direction back. For example, input (3, 4, 0) gives light (-0.6, 0.8, 0) and the map
            // receives (0.6, 0.8, 0).
            map.setDirectionalLight(-light.x(), light.y(), -light.z());
            // Only the horizontal basis axis is passed as the view direction; its y is always 0
            // here.
            map.setCameraViewDirection(basis.x(), 0f, basis.z());
            map.setCameraPosition(feed[c].x(), feed[c].y(), feed[c].z());
        }
    }

    /**
     * Keeps the previous light and basis when the input is too short to normalise.
     */
    private void updateLight(float x, float y, float z, float viewDirX, float viewDirZ) {
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        // A zero vector from the game would normalise to NaN, so it is ignored and lightValid
        // keeps its previous value.
        if (len < 1e-6f) {
            return;
        }
        lightIn.set(-x, y, -z).normalize();

        // The light is only taken over once it has turned far enough; the threshold is tighter while time runs fast.
        boolean lightChanged = !lightValid || light.dot(lightIn) <= (TimeSpeed.isRunning() ? 0.9999999f : 0.999f);
        // At normal speed the light must turn by about 2.6 degrees (cos 0.999) before it is taken
        // over. Smaller drift keeps the old direction, so the cascades do not re-render or shimmer
        // for tiny sun motion.
        if (lightChanged) {
            light.set(lightIn);
            lightValid = true;
            // Marks every cascade, so isDue re-renders each one at its next chance regardless of
            // its interval.
            for (int c = 0; c < CASCADES; c++) {
                lightDirty[c] = true;
            }
        }
        // Without stabilisation the basis follows the camera, so it is rebuilt every frame.
        if (lightChanged || !SkloGraphics.useSunShadowStabilisation) {
            rebuildBasis(viewDirX, viewDirZ);
        }
    }

    /**
     * Builds the light's orthonormal frame. With stabilisation the horizontal axis is fixed in the
     * world; without it, it follows the camera's horizontal view direction.
     */
    private void rebuildBasis(float viewDirX, float viewDirZ) {
        // The frame looks along the negated light, so viewZ points toward where shadows fall.
        viewZ.set(light).negate();
        if (SkloGraphics.useSunShadowStabilisation) {
            // Avoid a basis axis nearly parallel to the view axis.
            if (Math.abs(viewZ.z()) > 0.95f) {
                // When the view axis is within about 18 degrees of world Z (|z| > 0.95), Z as the
                // helper axis would make the cross products nearly zero, so world X is used
                // instead.
                basis.set(1f, 0f, 0f);
            }
            else {
                basis.set(0f, 0f, 1f);
            }
        }
        else {
            // Only the horizontal part of the view direction is used; y is dropped.
            float len = (float) Math.sqrt(viewDirX * viewDirX + viewDirZ * viewDirZ);
            // When looking almost straight up or down, the horizontal length is about 0 and the
            // previous basis is kept, so nothing is divided by zero.
            if (len > 0.01f) {
                basis.set(viewDirX / len, 0f, viewDirZ / len);
            }
        }
        // basis need not be perpendicular to viewZ; the two cross products below make viewX and
        // viewY orthonormal to it.
        viewX.set(basis);
        // viewY = viewZ × basis, which is perpendicular to both.
        viewY.set(viewZ).cross(viewX).normalize();
        // Recomputing viewX from viewY × viewZ removes any part of basis that lies along viewZ.
        viewX.set(viewY).cross(viewZ).normalize();
    }

    /** Computes the camera position fed to a cascade, snapped to whole texels when stabilised. */
    private void feedPosition(int cascade) {
        // The extent is read before the early return but is only used on the stabilised path.
        float extent = SkloGraphics.sunShadowExtent(cascade);
        Vector out = feed[cascade];
        // Without stabilisation the raw camera position is used, so the map slides by sub-texel
        // amounts as the camera moves.
        if (!SkloGraphics.useSunShadowStabilisation) {
            out.set(camPos.x(), camPos.y(), camPos.z());
            return;
        }
        // Texel size in world units at the blurred resolution. For example, extent 200 and map
        // 2048 give 1024 texels and a texel of about 0.195.
        float texel = extent / Math.max(1f, blurredMapTexels(cascade));
        // Snap the position on the light's X and Y axes to whole texels; depth stays unsnapped.
        float ax = camPos.dot(viewX);
        // ax, ay and az are the camera's coordinates in the light frame; because the frame is
        // orthonormal, the dot products can be rebuilt exactly below.
        float ay = camPos.dot(viewY);
        float az = camPos.dot(viewZ);
        // Rounds to the nearest texel. With texel 0.195, ax = 10.3 is 52.7 texels, floor(53.2)
        // gives 53, and the result is about 10.35.
        ax = (float) (Math.floor((double) ax / texel + 0.5) * texel);
        ay = (float) (Math.floor((double) ay / texel + 0.5) * texel);
        // Converts the snapped light-space coordinates back to world axes with the same
        // orthonormal frame.
        out.set(viewX.x() * ax + viewY.x() * ay + viewZ.x() * az,
                viewX.y() * ax + viewY.y() * ay + viewZ.y() * az,
                viewX.z() * ax + viewY.z() * ay + viewZ.z() * az);
        // Shift the position back along the basis axis by a fraction of the extent.
        scratch.set(basis.x(), basis.y(), basis.z()).scale(extent * 0.325f);
        // With extent 200, the fed position moves 65 units against the basis axis.
        out.set(out.x() - scratch.x(), out.y() - scratch.y(), out.z() - scratch.z());
    }

    /** The map resolution after blurring at half resolution. */
    private static float blurredMapTexels(int cascade) {
        // The factor 0.5 is the half-resolution blur, so a 2048 map counts as 1024 texels for
        // snapping and for the near texel size.
        return SkloGraphics.sunShadowMapResolution(cascade) * 0.5f;
    }

    /**
     * Construct the extra cascades once, the first frame a world renderer is available.
     */
    private void ensureExtraCascades(WorldRender worldRender) {
        // Waits for a world renderer, since VarianceShadowMap needs one to be constructed.
        if (extraCascadesAttempted || worldRender == null) {
            return;
        }
        // Set before the loop, so a failing or unsupported cascade is never tried again in this
        // session.
        extraCascadesAttempted = true;
        for (int c = 1; c < CASCADES; c++) {
            try {
                // The VarianceShadowMap constructor runs while this flag holds c, which is how
                // each extra cascade gets its own settings.
                SkloGraphics.pendingShadowCascade = c;
                // A cascade that fails leaves its slot null; the other cascade is still tried and
                // every later loop skips the null slot.
                VarianceShadowMap sm = new VarianceShadowMap(worldRender);
                if (sm.isSupported()) {
                    maps[c] = sm;
                    logger.info("SunShadows: cascade " + c + " constructed, extent=" + SkloGraphics.sunShadowExtent(c)
                            + " map=" + SkloGraphics.sunShadowMapResolution(c));
                }
                else {
                    logger.warning("SunShadows: cascade " + c + " reported unsupported (FBOs disabled?) - staying off");
                }
            }
            catch (Exception e) {
                logger.severe("SunShadows: cascade " + c + " construction failed, staying off: " + e);
            }
            finally {
                // Reset even after an exception, so later shadow-map constructions do not see a
                // stale cascade index.
                SkloGraphics.pendingShadowCascade = 0;
            }
        }
    }

    /**
     * Publishes the caster queues of every live cascade. Retried each frame until every live
     * cascade's queue pair has been found.
     */
    private void registerQueues() {
        if (queuesRegistered) {
            return;
        }
        // Rebuilt from scratch each attempt and then swapped in whole, so readers on other threads
        // never see a half-filled array.
        Queue[] published = new Queue[CASCADES * 2];
        int live = 0;
        int found = 0;
        for (int c = 0; c < CASCADES; c++) {
            if (maps[c] == null) {
                continue;
            }
            live++;
            // Slot c*2 holds structures and c*2+1 holds terrain; casterCellDistance relies on this
            // to get the cascade as index/2.
            published[c * 2] = (Queue) read(maps[c], fQueueStructures);
            published[c * 2 + 1] = (Queue) read(maps[c], fQueueTerrain);
            if (published[c * 2] != null && published[c * 2 + 1] != null) {
                found++;
            }
        }
        // Nothing is published while no queue pair is readable, so an earlier published array
        // stays in place.
        if (found == 0) {
            return;
        }
        // A partial set is still published; slots of cascades whose queues were missing hold null.
        cascadeQueues = published;
        // Stays false while any live cascade lacks a pair or the extra cascades are not yet built,
        // so the next frame tries again.
        queuesRegistered = extraCascadesAttempted && (found == live);
    }

    /**
     * Caster-cell radius for a shadow queue: the point-light distance for point-light caster
     * queues, the cascade's own distance for sun cascade queues, and the default shadow caster
     * distance otherwise.
     */
    public static int casterCellDistance(Queue queue) {
        // Point-light caster queues are checked first; a queue that also appeared in cascadeQueues
        // would get the point-light distance.
        if (PointLightShadows.isCasterQueue(queue)) {
            return PointLightShadows.casterCellDistance();
        }
        // Reads the volatile field once, so the loop works on one consistent array even if
        // registerQueues swaps it meanwhile.
        Queue[] queues = cascadeQueues;
        for (int i = 0; i < queues.length; i++) {
            if (queue != null && queues[i] == queue) {
                // For example, the far cascade's structures queue sits at index 4, and 4 / 2 = 2
                // selects the far cascade's cell count.
                return SkloGraphics.sunShadowCasterCells(i / 2);
            }
        }
        // Also reached for a null queue, unless PointLightShadows classifies null as one of its
        // own.
        return SkloGraphics.shadowCasterCellDistance;
    }

    /** The shadow queue whose cell render is in progress on the current thread. */
    private static final ThreadLocal<Queue> currentShadowQueue = new ThreadLocal<>();

    /**
     * Marks the given queue as the current thread's shadow queue.
     */
    public static void enterShadowCell(Queue queue) {
        // The value stays until the same thread sets another queue, so callers must set it before
        // each shadow cell render.
        currentShadowQueue.set(queue);
    }

    /**
     * Caster-cell distance for the cell render in progress: {@link #casterCellDistance}'s
     * answer for {@link #currentShadowQueue}'s queue.
     */
    public static int currentCasterCellDistance() {
        // On a thread that never called enterShadowCell, get() yields null and the answer comes
        // from casterCellDistance's checks for null.
        return casterCellDistance(currentShadowQueue.get());
    }

    /**
     * True for the published caster {@link Queue}s of the sun cascades; false for null.
     */
    public static boolean isShadowQueue(Queue queue) {
        // Without this check, null would match the null slots of a partially published array.
        if (queue == null) {
            return false;
        }
        Queue[] queues = cascadeQueues;
        for (int i = 0; i < queues.length; i++) {
            if (queues[i] == queue) {
                return true;
            }
        }
        return false;
    }

    // --- Extra-cascade rendering ---

    /**
     * Renders the extra cascades that are due this frame, then schedules the point-light faces
     * and restores the near map's globals.
     */
    public void renderExtraCascades() {
        // When cascades are off, frameCounter does not advance, so interval phases pick up where
        // they left off once cascades are on again.
        if (!SkloGraphics.useSunShadowCascades) {
            return;
        }
        // Advanced only here, once per frame, so the phase test in isDue counts rendered frames.
        frameCounter++;
        // Waits for the near map's outstanding jobs before any extra cascade starts rendering.
        waitForJobs(maps[NEAR]);

        // Starts at MID: the near map is rendered by the game itself.
        for(int c = MID; c < CASCADES; c++) {
            // Stored for finalizeExtraCascades and blurExtraCascades, which act only on cascades
            // rendered here.
            dueThisFrame[c] = maps[c] != null && isDue(c);
            if (dueThisFrame[c]) {
                // Uses the light and camera settings fed in prepareFrame, so that call must come
                // first in the frame.
                maps[c].renderShadowMap();
                markRendered(c);
                // Each cascade's jobs must finish before the next cascade renders or the
                // point-light faces are scheduled.
                waitForJobs(maps[c]);
            }
        }
        if (SkloGraphics.usePointLightShadows) {
            PointLightShadows.getInstance().scheduleFaces();
        }
        // The near map's matrices and params go back into the global shadow state after the extra
        // cascades' work.
        applyGlobals(NEAR);
    }

    /**
     * Whether cascade {@code c} must be rendered this frame. Throttling only applies with an
     * interval above 1, stabilisation on and time running normally; then a cascade is still
     * rendered when it was never rendered, its light changed, the render origin moved, or the
     * camera moved more than 2% of the cascade's extent, and otherwise every {@code interval}
     * frames, the far cascade one frame offset from the mid one.
     */
    private boolean isDue(int c) {
        // Intervals of 0, 1 or below all mean every frame.
        int interval = c == FAR ? SkloGraphics.sunShadowFarUpdateInterval : SkloGraphics.sunShadowMidUpdateInterval;
        // While time runs fast the sun moves constantly, so throttling is skipped and every
        // cascade renders every frame.
        if (interval <= 1 || !SkloGraphics.useSunShadowStabilisation || TimeSpeed.isRunning()) {
            return true;
        }
        // lightValid is checked again because isDue runs in a separate call from prepareFrame.
        if (!lightValid || !cascadeValid[c] || lightDirty[c]) {
            return true;
        }
        // Exact float compare: any shift of the render origin forces a render, since positions
        // relative to it change.
        if (renderOriginX != lastOriginX[c] || renderOriginY != lastOriginY[c]) {
            return true;
        }
        // Compares absolute positions, so moves caused only by a render-origin shift are not
        // counted twice.
        float dx = camPos.x() + renderOriginX - lastCamX[c];
        float dy = camPos.y() - lastCamY[c];
        float dz = camPos.z() + renderOriginY - lastCamZ[c];
        // The threshold grows with the cascade. For example, extent 400 gives 8 units, so a 9-unit
        // step re-renders at once.
        float jump = SkloGraphics.sunShadowExtent(c) * 0.02f;
        // Squared lengths avoid a square root.
        if (dx * dx + dy * dy + dz * dz > jump * jump) {
            return true;
        }
        // The +1 offset keeps mid and far from landing on the same frame when intervals are equal.
        // With interval 4, mid renders at counters 4 and 8, and far at 3 and 7.
        long phase = (c == FAR) ? frameCounter + 1L : frameCounter;
        return phase % interval == 0L;
    }

    /**
     * Records cascade {@code c}'s current camera position and render origin as its last render.
     */
    private void markRendered(int c) {
        // From now on isDue may throttle this cascade; lightDirty is cleared only for the cascade
        // just rendered.
        cascadeValid[c] = true;
        lightDirty[c] = false;
        // Stored as absolute coordinates, in the same form isDue computes for the current frame.
        lastCamX[c] = camPos.x() + renderOriginX;
        lastCamY[c] = camPos.y();
        lastCamZ[c] = camPos.z() + renderOriginY;
        lastOriginX[c] = renderOriginX;
        lastOriginY[c] = renderOriginY;
    }

    /** Waits until the map's pending jobs have finished. */
    private static void waitForJobs(VarianceShadowMap map) {
        // Returns at once for a missing map or when the job counter cannot be read, so rendering
        // then continues without waiting.
        if (map == null) {
            return;
        }
        Object v = read(map, fNumJobs);
        if (!(v instanceof AtomicInteger)) {
            return;
        }
        AtomicInteger numJobs = (AtomicInteger) v;
        // Busy-waits, yielding to the job manager each pass, until the counter reaches zero.
        while (numJobs.get() > 0) {
            JobManager.getInstance().yield();
        }
    }

    /**
     * Finish the due extra cascades: per cascade, apply its globals and finalize it; the far
     * cascade also gets the distant-tree shadows. Call after {@link #renderExtraCascades()}.
     */
    public void finalizeExtraCascades() {
        // Acts only on cascades flagged by renderExtraCascades earlier in this frame.
        if (!SkloGraphics.useSunShadowCascades) {
            return;
        }
        for (int c = MID; c < CASCADES; c++) {
            if (maps[c] == null || !dueThisFrame[c]) {
                continue;
            }
            // The global shadow matrices must describe this cascade while it is finalized and
            // while distant trees are submitted.
            applyGlobals(c);
            if (c == FAR) {
                // Only the far cascade gets distant trees, and they go in before
                // finalizeShadowMap.
                submitDistantTreeShadows();
            }
            // Finalization happens only after the cascade's globals are applied, so each map
            // finalizes with its own matrices.
            maps[c].finalizeShadowMap();
        }
        // Point-light faces are finalized after the sun cascades, and before the near globals are
        // restored.
        if (SkloGraphics.usePointLightShadows) {
            PointLightShadows.getInstance().finalizeFaces();
        }
        // Restore the near map's globals.
        applyGlobals(NEAR);
    }

    /** Blurs the extra cascades rendered this frame and clears their due flags. */
    public void blurExtraCascades() {
        // When cascades are turned off, due flags from the frame are left as they are.
        if (!SkloGraphics.useSunShadowCascades) {
            return;
        }
        // Blurring happens after finalizing; the blurred resolution is the half-size used for
        // snapping in feedPosition.
        for (int c = MID; c < CASCADES; c++) {
            if (maps[c] != null && dueThisFrame[c]) {
                maps[c].blurShadowMap();
            }
            // Cleared for every cascade, rendered or not, so the next frame starts with no cascade
            // due.
            dueThisFrame[c] = false;
        }
    }

    /**
     * Renders distant-tree shadows into the far cascade's structures queue.
     */
    private void submitDistantTreeShadows() {
        // Skipped entirely when distant-tree shadows are off, so the far cascade then holds only
        // regular casters.
        if (!SkloGraphics.useDistantTreeShadows) {
            return;
        }
        // Read again from the map rather than from cascadeQueues.
        Queue structures = (Queue) read(maps[FAR], fQueueStructures);
        // Submits only into a queue that is published as a shadow queue, so trees never land in an
        // unregistered queue.
        if(structures == null || !isShadowQueue(structures)) {
        	return;
        }
        try {
            // Catches Throwable so a failure in tree rendering never stops the far cascade from
            // being finalized.
            DistantTrees.renderDistantTrees(structures);
        }
        catch (Throwable t) {
            // Logs only the first failure; later failures are swallowed without a message.
            if (!loggedDistantTreeFailure) {
                loggedDistantTreeFailure = true;
                logger.severe("SunShadows: distant-tree shadow submission failed, continuing without it: " + t);
            }
        }
    }

    /**
     * Sets the global shadow view matrix, projection and parameters to the given cascade's.
     */
    private void applyGlobals(int cascade) {
        // A missing cascade leaves the global state unchanged.
        VarianceShadowMap map = maps[cascade];
        if (map == null) {
            return;
        }
        // All three values must be readable; otherwise the globals are not touched at all, rather
        // than half-set.
        Matrix viewMatrix = (Matrix) read(map, fViewMatrix);
        Matrix orthoProjection = (Matrix) read(map, fOrthoProjection);
        Vector origin = (Vector) read(map, fOrigin);
        if (viewMatrix == null || orthoProjection == null || origin == null) {
            return;
        }
        // These globals are shared by all shadow shaders, so the last applyGlobals call decides
        // which cascade later draws see.
        StateUniformManager u = StateUniformManager.get();
        u.setShadowViewMatrix(viewMatrix);
        u.setShadowProjectionMatrix(orthoProjection);
        // The fourth value is the raw cast distance, unlike the reciprocal stored in fillCascade
        // and paramsBuffer.
        u.setShadowParams(origin.x(), origin.y(), origin.z(), maxCastDistance(map));
    }

    /** The map's maximum shadow casting distance, or 0 when unavailable. */
    private static float maxCastDistance(VarianceShadowMap map) {
        // A missing field or non-Float value gives 0.
        Object v = read(map, fMaxShadowCastingDistance);
        // 0 acts as "unavailable": fillCascade rejects it and bindUniforms stores 0 instead of a
        // reciprocal.
        return (v instanceof Float) ? (Float) v : 0f;
    }

    /**
     * Uniforms absent from a program come back null and are skipped.
     */
    private static void bindFloat(ProgramBindings bindings, Uniform uniform, FloatBuffer value) {
        if (uniform != null) {
            bindings.bindUniformFloat(uniform, value);
        }
    }

    /**
     * Skips uniforms the program does not declare.
     */
    private static void bindMatrix(ProgramBindings bindings, Uniform uniform, FloatBuffer value) {
        if (uniform == null) {
            return;
        }
        // The binding's location, dimension and type are taken from the uniform itself.
        ProgramBindings.UniformBindingFloat ubf = bindings.bindUniformMatrix(uniform.getLocation(), uniform.getDimension(), uniform.getType());
        // Holds the buffer itself, so later writes to the matrix's buffer change what this binding
        // uploads.
        ubf.values = value;
    }

    /**
     * Fills a cascade's combined view-projection matrix and its params (origin x, y, z and the
     * reciprocal cast distance), returning false when the cascade is not usable. NEAR is allowed
     * even when extra cascades are off or no light is valid.
     */
    public boolean fillCascade(int cascade, FloatBuffer viewProjection, FloatBuffer params) {
        // Out-of-range indices return false instead of throwing.
        if (cascade < 0 || cascade >= CASCADES) {
            return false;
        }
        // MID and FAR are refused while cascades are off or no light has been taken yet, even if
        // their maps exist.
        if (cascade != NEAR && (!SkloGraphics.useSunShadowCascades || !lightValid)) {
            return false;
        }
        VarianceShadowMap map = maps[cascade];
        // A map without a shadow texture is treated as not ready.
        if (map == null || map.getShadowMap() == null) {
            return false;
        }
        Matrix viewMatrix = (Matrix) read(map, fViewMatrix);
        Matrix orthoProjection = (Matrix) read(map, fOrthoProjection);
        Vector origin = (Vector) read(map, fOrigin);
        float cast = maxCastDistance(map);
        // A cast distance of 0 or less is rejected here, since the reciprocal below would be
        // infinite or negative.
        if (viewMatrix == null || orthoProjection == null || origin == null
                || cast <= 0f) {
            return false;
        }

        // Combined view-projection matrix of the cascade.
        Matrix.mult(orthoProjection, viewMatrix, viewProjScratch);
        // viewProjection must have room for the whole matrix buffer, or the put inside copyMatrix
        // throws BufferOverflowException.
        copyMatrix(viewProjScratch.getBuffer(), viewProjection);
        // params must hold at least four floats.
        params.clear();
        params.put(origin.x());
        params.put(origin.y());
        params.put(origin.z());
        // For example, a cast distance of 250 gives 0.004.
        params.put(1f / cast);
        // Rewound so the reader starts at the first value.
        params.rewind();
        return true;
    }

    /**
     * Returns null for bad indices, missing maps, or a map without a texture.
     */
    public Texture cascadeTexture(int cascade) {
        if (cascade < 0 || cascade >= CASCADES || maps[cascade] == null) {
            return null;
        }
        // For NEAR this is the game's own map, captured in prepareFrame.
        return maps[cascade].getShadowMap();
    }

    /**
     * Reused output of Matrix.mult in fillCascade, so no matrix is allocated per call.
     */
    private final Matrix viewProjScratch = new Matrix();

    /**
     * Copies the full source buffer from its start into dest.
     */
    private static void copyMatrix(FloatBuffer source, FloatBuffer dest) {
        // put copies from the current position, so the source is rewound first to copy all of it.
        source.rewind();
        dest.clear();
        dest.put(source);
        dest.rewind();
        // Rewound again after the copy, because put advances the source to its end and other
        // readers of the matrix buffer expect position 0.
        source.rewind();
    }

    /**
     * How much the sun shadows are kept under the current cloudiness: 1 without cloud shadows,
     * otherwise reduced by the cloud shadow fade strength times the sky's cloudiness.
     */
    public static float cloudShadowFadeFactor() {
        // With cloud shadows off, sun shadows keep full strength regardless of the weather.
        if (!SkloGraphics.useCloudShadows) {
            return 1f;
        }
        // For example, strength 0.6 and cloudiness 0.5 give 1 - 0.3 = 0.7.
        float cloudiness = RainState.skyCloudiness();
        // The clamp covers strengths above 1. For example, strength 2 with full cloud gives -1,
        // which becomes 0.
        return clamp(1f - SkloGraphics.cloudShadowFadeStrength * cloudiness, 0f, 1f);
    }

    /**
     * Assumes lo <= hi; every caller here passes constant bounds in that order.
     */
    private static float clamp(float v, float lo, float hi) {
        return (v < lo) ? lo : ((v > hi) ? hi : v);
    }

    /**
     * Binds the extra cascades' samplers, matrices and parameters, the cascade range and tuning
     * uniforms and the cloud shadow fade for a primitive, and installs the texture binder when
     * any of the cascade, terrain or forest shadow textures are in use.
     */
    public void bindUniforms(Primitive p, Program program, ProgramBindings bindings) {
        // A missing argument leaves the primitive's custom binder unchanged.
        if (p == null || program == null || bindings == null) {
            return;
        }
        // Terrain shadow uniforms are bound on every call, even when sun shadows are inactive.
        TerrainShadows terrainShadows = TerrainShadows.getInstance();
        terrainShadows.bindUniforms(program, bindings);
        if (SkloGraphics.useForestShadows) {
            ForestShadows.getInstance().bindUniforms(program, bindings);
        }

        // All three must hold before any extra cascade is bound.
        boolean active = SkloGraphics.useShadows && SkloGraphics.useSunShadowCascades && lightValid;
        Matrix[] views = boundViews;
        Matrix[] projections = boundProjections;
        // Cleared on every call, so matrices from an earlier call are never bound when a cascade
        // is now missing or incomplete.
        views[MID] = views[FAR] = null;
        // When inactive, the cascade uniforms are skipped, but range, tune and cloud fade are
        // still bound below.
        if (active) {
            for (int c = MID; c < CASCADES; c++) {
                if (maps[c] == null) {
                    continue;
                }
                // These are the maps' live matrices, not copies; bindMatrix later hands their
                // buffers to the bindings.
                views[c] = (Matrix) read(maps[c], fViewMatrix);
                projections[c] = (Matrix) read(maps[c], fOrthoProjection);
                Vector origin = (Vector) read(maps[c], fOrigin);
                // A cascade is bound only when all three values are readable; a null view marks it
                // as skipped for the loop below.
                if (views[c] == null || projections[c] == null || origin == null) {
                    views[c] = null; // incomplete cascade is not bound
                    continue;
                }
                // Unlike fillCascade, a zero cast distance does not drop the cascade here; it
                // stores 0 as the reciprocal instead.
                float cast = maxCastDistance(maps[c]);
                FloatBuffer b = paramsBuffer[c];
                b.clear();
                b.put(origin.x());
                b.put(origin.y());
                b.put(origin.z());
                b.put(cast > 0f ? 1f / cast : 0f);
                b.rewind();
            }
            // Turns off again when neither extra cascade could be read, so the range uniform
            // reports 0 and no samplers are set.
            active = views[MID] != null || views[FAR] != null;
        }
        // Forest shadows count only when enabled and their texture exists.
        boolean forest = SkloGraphics.useForestShadows && ForestShadows.getInstance().hasTexture();
        // The binder is installed whenever any of its textures would be used; otherwise null
        // clears a binder from an earlier call.
        p.custom = (active || terrainShadows.hasTextures() || forest) ? binder : null;

        // Samplers and per-cascade matrices are bound only for active cascades; the shader sees
        // gpCascadeRange.w = 0 otherwise.
        if (active) {
            Uniform midMapUniform = program.getUniformByName("gpShadowMap1");
            Uniform farMapUniform = program.getUniformByName("gpShadowMap2");
            // Sampler uniforms the shader does not declare are skipped.
            if (midMapUniform != null) {
                bindings.bindUniformSampler(midMapUniform.getLocation(), MID_TEXTURE_UNIT);
            }
            if (farMapUniform != null) {
                bindings.bindUniformSampler(farMapUniform.getLocation(), FAR_TEXTURE_UNIT);
            }
            for (int c = MID; c < CASCADES; c++) {
                if (views[c] == null) {
                    continue;
                }
                // Builds the names gpShadowView1, gpShadowProj1 and gpShadowParams1 for mid, and
                // the same names ending in 2 for far.
                String suffix = Integer.toString(c);
                bindMatrix(bindings, program.getUniformByName("gpShadowView" + suffix), views[c].getBuffer());
                bindMatrix(bindings, program.getUniformByName("gpShadowProj" + suffix), projections[c].getBuffer());
                bindFloat(bindings, program.getUniformByName("gpShadowParams" + suffix), paramsBuffer[c]);
            }
        }

        // The blend radius is 95% of half the extent. For example, extent 100 gives 47.5.
        float nearRadius = SkloGraphics.sunShadowExtent(NEAR) * 0.5f * 0.95f;
        float midRadius = SkloGraphics.sunShadowExtent(MID) * 0.5f * 0.95f;
        rangeBuffer.clear();
        rangeBuffer.put(nearRadius);
        rangeBuffer.put(midRadius);
        // The blend width is kept between 0.01 and 0.9 whatever the setting holds.
        rangeBuffer.put(clamp(SkloGraphics.sunShadowCascadeBlend, 0.01f, 0.9f));
        // Tells the shader whether the extra cascade data bound above is valid.
        rangeBuffer.put(active ? 1f : 0f);
        rangeBuffer.rewind();
        bindFloat(bindings, program.getUniformByName("gpCascadeRange"), rangeBuffer);

        // Bleed reduction, near softness, near texel size and shadow strength.
        float cloudFade = cloudShadowFadeFactor();
        tuneBuffer.clear();
        // Capped at 0.95, so bleed reduction can never reach 1.
        tuneBuffer.put(clamp(SkloGraphics.sunShadowBleedReduction, 0f, 0.95f));
        tuneBuffer.put(Math.max(SkloGraphics.sunShadowNearSoftness, 0f));
        // The near texel size in texture space. For example, a 2048 map gives 1/1024, about
        // 0.00098.
        tuneBuffer.put(1f / Math.max(1f, blurredMapTexels(NEAR)));
        tuneBuffer.put(clamp(SkloGraphics.sunShadowStrength, 0f, 1f));
        tuneBuffer.rewind();
        bindFloat(bindings, program.getUniformByName("gpCascadeTune"), tuneBuffer);

        cloudFadeBuffer.clear();
        // The cloud fade is bound even when sun shadows are inactive.
        cloudFadeBuffer.put(cloudFade);
        // Padding; only the first value carries data.
        cloudFadeBuffer.put(0f);
        cloudFadeBuffer.rewind();
        bindFloat(bindings, program.getUniformByName("cloudShadowFade"), cloudFadeBuffer);
    }

    /** Binds the extra cascade maps and the terrain and forest shadow textures around a primitive's render. */
    private final class CascadeBinder implements Primitive.CustomPrimitive {

        /**
         * Binds the cascade textures right before the primitive is drawn, matching the samplers
         * set in bindUniforms.
         */
        @Override
        public void preRender(Primitive p) {
            // A missing map or texture leaves that unit as it was.
            bind(MID, MID_TEXTURE_UNIT);
            bind(FAR,  FAR_TEXTURE_UNIT);
            // Makes unit 0 active again before the terrain and forest textures are bound, and
            // before the game draws.
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            TerrainShadows.getInstance().bindTextures();
            if (SkloGraphics.useForestShadows) {
                ForestShadows.getInstance().bindTexture();
            }
        }

        @Override
        public void postRender(Primitive p) {
            // Units 9 and 10 are cleared even if bind skipped them, so no cascade texture stays
            // bound after the draw.
            unbind(MID_TEXTURE_UNIT);
            unbind(FAR_TEXTURE_UNIT);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            TerrainShadows.getInstance().unbindTextures();
            if (SkloGraphics.useForestShadows) {
                ForestShadows.getInstance().unbindTexture();
            }
        }

        /**
         * Activates the unit only once both the map and its texture exist.
         */
        private void bind(int cascade, int unit) {
            if (maps[cascade] == null) {
                return;
            }
            Texture tex = maps[cascade].getShadowMap();
            // A map whose texture is not yet available is skipped.
            if (tex == null) {
                return;
            }
            // The unit is an offset from GL_TEXTURE0, so 9 selects GL_TEXTURE9.
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex.getId());
        }

        /**
         * Binding texture 0 unbinds the 2D target on that unit; the active unit is left there for
         * the caller to reset.
         */
        private void unbind(int unit) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        }
    }
}
