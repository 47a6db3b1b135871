/*
 * Renders soft cube-map shadows for up to eight nearby point lights into two moment atlases, a
 * static one and one for dynamic casters, and exposes them to world shaders through the GLSL block
 * and uniforms below. Each frame, scheduleFaces scores the visible lights into slots and picks
 * which cube faces to re-render under a per-frame budget. It then fills recycled queues through a
 * job and waits for that job. finalizeFaces must follow it in the same frame: it draws and blurs
 * each queued face into its atlas tile, fades slot strengths and publishes the shader uniforms.
 * World rendering reads the volatile snapshots `published` and `slotByPosition` through
 * isCasterQueue, skipCaster, skipTree, encodeW and bind; any failure turns the whole system off
 * for the session.
 */
package com.torlenor.mod.client.graphics.shadow;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.game.World;
import com.torrodex.client.job.Job;
import com.torrodex.client.job.JobCompletionCallback;
import com.torrodex.client.job.JobManager;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.backend.FBO;
import com.torrodex.client.renderer.backend.Pipeline;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.light.LightManager;
import com.torrodex.client.renderer.light.LightReference;
import com.torrodex.client.renderer.light.LightSource;
import com.torrodex.client.renderer.model.collada.ColladaAnimationHandler;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.StateUniformManager;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.BufferUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * A lazily created singleton. Instance state is changed only by scheduleFaces and finalizeFaces,
 * while the static helpers read the volatile snapshots those two methods replace as a whole.
 */
public class PointLightShadows {
    private static final Logger logger = Logger.getLogger(PointLightShadows.class.getName());

    /**
     * Must stay equal to the array sizes in GLSL (gpPLSInfo[8], gpPLSParam[8] and the s >= 8
     * check); raising it alone would index past the shader arrays.
     */
    public static final int MAX_SLOTS = 8;
    private static final int FACES = 6;
    /**
     * Five vec4 per face: four matrix columns plus (face origin, 1/far), so gpPLSFace holds 8 * 6
     * * 5 = 240 entries.
     */
    private static final int FACE_STRIDE = 5;
    /**
     * Indices into Primitive.texture that bindTo fills; the sampler uniforms are pointed at these
     * same units.
     */
    private static final int ATLAS_UNIT = 7;
    private static final int DYN_ATLAS_UNIT = 6;
    /**
     * MAX_JOBS = 24 static jobs plus six dynamic faces for each of the eight slots (24 + 8 * 6 =
     * 72).
     */
    private static final int MAX_FACE_JOBS = 24;
    private static final int MAX_JOBS = 72;
    private static final int CASTER_CELLS = 3;

    /**
     * A strength needs this long to move the full 0..1 range in updateStrengths.
     */
    private static final float FADE_SECONDS = 0.35f;
    /**
     * Distance in world units that a light may drift from where a face was rendered before dirty()
     * re-renders it.
     */
    private static final float MOVE_EPSILON = 0.02f;
    /**
     * Lights whose deferred sphere radius is below this are never considered as candidates.
     */
    private static final float MIN_LIGHT_RADIUS = 1.5f;
    /**
     * The budget is estimated at 8 bytes per atlas texel across six faces and all slots.
     */
    private static final long MAX_BYTES = 128L * 1024 * 1024;

    // Per-face forward and up directions of the cube-face cameras.
    // Face order is +x,-x,+y,-y,+z,-z.
    private static final float[][] FORWARD = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };

    /**
     * Each up vector is perpendicular to its forward vector, so the cross product in buildView is
     * never zero.
     */
    private static final float[][] UP = {
            {0, -1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}, {0, -1, 0}, {0, -1, 0}
    };

    /**
     * gpPLSGlobal holds (1/atlas width, 1/atlas height, faceSize, bleed threshold). The caller
     * passes the encodeW result in lightPos.w, so slot 2 arrives as -3 and int(3 - 0.5) = 2
     * recovers it; any w above -0.5 means unshadowed. The atlas lookup multiplies (face + u, slot
     * + v) by faceSize and the inverse atlas size, so face 2 at u = 0.5 samples x = 2.5 / 6 ≈
     * 0.417.
     */
    public static final String GLSL = ""
            // static atlas: blurred depth moments (depth, depth^2), one tile per slot and face.
            + "uniform sampler2D gpPLSAtlas;\n"
            // dynamic-caster atlas, same per-slot/per-face layout as the static atlas.
            + "uniform sampler2D gpPLSDynAtlas;\n"
            + "uniform vec4 gpPLSGlobal;\n"
            + "uniform vec4 gpPLSDebug;\n"
            // .xyz=light position relative to the render origin, .w=1/radius
            + "uniform vec4 gpPLSInfo[8];\n"
            // .x=strength
            // .y=dynamic face mask
            // .zw=unused
            + "uniform vec4 gpPLSParam[8];\n"
            + "uniform vec4 gpPLSFace[240];\n"

            // Shared evaluator. Returns vec4(visibility, face, depth, slot); face is -1 when the
            // light has no shadow slot.
            + "vec4 _gpPointShadowEval(vec4 lightPos, vec3 worldPos, vec3 normal, out vec2 momentsOut)\n"
            + "{\n"
            + "    momentsOut = vec2(1.0);\n"
            + "    if (lightPos.w > -0.5) return vec4(1.0, -1.0, 0.0, 0.0);\n"
            + "    int s = int(-lightPos.w - 0.5);\n"
            + "    if (s < 0 || s >= 8) return vec4(1.0, -1.0, 0.0, 0.0);\n"
            + "    float strength = gpPLSParam[s].x;\n"
            + "    if (strength <= 0.001) return vec4(1.0, -1.0, 0.0, 0.0);\n"
            + "    vec3 L = gpPLSInfo[s].xyz;\n"
            + "    vec3 toP = worldPos - L;\n"
            + "    float dist = length(toP);\n"
            + "    if (dist * gpPLSInfo[s].w >= 1.0) return vec4(1.0, -1.0, 0.0, 0.0);\n"

            // Offset the receiver along its normal and towards the light, then pick the cube
            // face by the dominant axis of the light-to-receiver vector.
            + "    float texelWorld = dist * 2.0 / gpPLSGlobal.z;\n"
            + "    vec3 n = normalize(normal);\n"
            + "    vec3 p = worldPos + n * (texelWorld * 2.0 + 0.01) - (toP / max(dist, 1e-4)) * texelWorld;\n"
            + "    vec3 d = p - L;\n"
            + "    vec3 ad = abs(d);\n"
            + "    int face;\n"
            + "    if (ad.x >= ad.y && ad.x >= ad.z) face = d.x >= 0.0 ? 0 : 1;\n"
            + "    else if (ad.y >= ad.z) face = d.y >= 0.0 ? 2 : 3;\n"
            + "    else face = d.z >= 0.0 ? 4 : 5;\n"

            // Each face stores 5 vec4: the view-projection matrix and (face origin, 1/far).
            + "    int b = (s * 6 + face) * 5;\n"
            + "    mat4 m = mat4(gpPLSFace[b], gpPLSFace[b + 1], gpPLSFace[b + 2], gpPLSFace[b + 3]);\n"
            + "    vec4 fp = gpPLSFace[b + 4];\n"
            + "    if (fp.w <= 0.0) return vec4(1.0, float(face), 0.0, 0.0);\n"
            + "    vec4 c = m * vec4(p, 1.0);\n"
            + "    if (c.w <= 1e-5) return vec4(1.0, float(face), 0.0, 0.0);\n"
            + "    float halfTexel = 0.5 / gpPLSGlobal.z;\n"
            + "    vec2 tuv = clamp((c.xy / c.w) * 0.5 + 0.5, vec2(halfTexel), vec2(1.0 - halfTexel));\n"
            + "    vec2 auv = (vec2(float(face), float(s)) + tuv) * gpPLSGlobal.z * gpPLSGlobal.xy;\n"
            + "    vec2 moments = textureLod(gpPLSAtlas, auv, 0.0).xy;\n"
            + "    momentsOut = moments;\n"

            // Chebyshev visibility from the stored moments, with light-bleed reduction in
            // gpPLSGlobal.w.
            + "    float depth = length(p - fp.xyz) * fp.w;\n"
            + "    float lit = 1.0;\n"
            + "    if (depth > moments.x) {\n"
            + "        float variance = max(moments.y - moments.x * moments.x, (0.02 * fp.w) * (0.02 * fp.w));\n"
            + "        float md = depth - moments.x;\n"
            + "        lit = smoothstep(gpPLSGlobal.w, 1.0, variance / (variance + md * md));\n"
            + "    }\n"

            // Dynamic casters: only faces whose bit is set in the dynamic mask hold data.
            + "    int dynMask = int(gpPLSParam[s].y + 0.5);\n"
            + "    if (((dynMask >> face) & 1) != 0) {\n"
            + "        vec2 dm = textureLod(gpPLSDynAtlas, auv, 0.0).xy;\n"
            + "        if (depth > dm.x) {\n"
            + "            float dv = max(dm.y - dm.x * dm.x, (0.02 * fp.w) * (0.02 * fp.w));\n"
            + "            float dd = depth - dm.x;\n"
            + "            lit = min(lit, smoothstep(gpPLSGlobal.w, 1.0, dv / (dv + dd * dd)));\n"
            + "        }\n"
            + "    }\n"

            + "    return vec4(mix(1.0, lit, strength), float(face), depth, float(s));\n"
            + "}\n"

            // Visibility only; 1.0 when the light has no shadow slot.
            + "float _gpPointShadow(vec4 lightPos, vec3 worldPos, vec3 normal)\n"
            + "{\n"
            + "    vec2 mo;\n"
            + "    return _gpPointShadowEval(lightPos, worldPos, normal, mo).x;\n"
            + "}\n"

            // Debug output selected by gpPLSDebug.x: visibility, face colour, or
            // receiver depth against stored depth.
            + "vec3 _gpPointShadowDebug(vec4 lightPos, vec3 worldPos, vec3 normal)\n"
            + "{\n"
            + "    vec2 mo;\n"
            + "    vec4 r = _gpPointShadowEval(lightPos, worldPos, normal, mo);\n"
            + "    if (r.y < 0.0) return vec3(0.0);\n"
            + "    if (gpPLSDebug.x < 1.5) return vec3(r.x);\n"
            + "    if (gpPLSDebug.x < 2.5) {\n"
            + "        int f = int(r.y + 0.5);\n"
            + "        vec3 fc = f == 0 ? vec3(1.0, 0.2, 0.2) : f == 1 ? vec3(0.5, 0.0, 0.0) : f == 2 ? vec3(0.2, 1.0, 0.2)\n"
            + "                : f == 3 ? vec3(0.0, 0.5, 0.0) : f == 4 ? vec3(0.3, 0.3, 1.0) : vec3(0.0, 0.0, 0.5);\n"
            + "        return fc;\n"
            + "    }\n"
            + "    return vec3(r.z, mo.x, 0.0);\n"
            + "}\n";

    /**
     * Not synchronized; the constructor reads CellRenderable.world, so the first getInstance call
     * must happen after the world exists.
     */
    private static PointLightShadows instance;

    /**
     * Creates the singleton on first call; bind and atlasTexture read `instance` directly and do
     * nothing until this has run.
     */
    public static PointLightShadows getInstance() {
        if (instance == null) {
            instance = new PointLightShadows();
        }

        return instance;
    }

    // ------------------------------------------------------------------
    // Per-frame view of the scheduled work.
    //
    // Everything the caster job reads is copied into one of these and published through
    // `published` in a single volatile write. Queues and culls are recycled: scheduleFaces
    // waits for the previous job before returning.
    // ------------------------------------------------------------------
    private static final class FaceCull {
        /**
         * The x, h and y fields copy the job's absolute world position and reach, which outside()
         * compares against.
         */
        float x;
        float h;
        float y;
        float radius;
        Object owner; // the renderable carrying the light, never drawn as its own caster
        /**
         * Updated each frame from the absolute-position face view, so culling works in world
         * coordinates rather than relative to the render origin.
         */
        final Frustum frustum = new Frustum(false, false, false);
    }

    /**
     * A frame's job list as the caster job and the cull helpers see it; the arrays are new each
     * frame, but the Queue and FaceCull objects inside are the reused pool entries.
     */
    private static final class Published {
        final Queue[] queues;
        final FaceCull[] culls;
        final boolean[] dynamic;
        final int count;

        Published(Queue[] queues, FaceCull[] culls, boolean[] dynamic, int count) {
            this.queues = queues;
            this.culls = culls;
            this.dynamic = dynamic;
            this.count = count;
        }
    }

    /**
     * With a count of zero, isCasterQueue, skipCaster and skipTree all return false, so no queue
     * is treated as a shadow queue.
     */
    private static final Published EMPTY = new Published(new Queue[0], new FaceCull[0],
            new boolean[0], 0);
    private static volatile Published published = EMPTY;

    // light position object -> slot index; replaced as a whole, never mutated in place.
    private static volatile Map<Object, Integer> slotByPosition = Collections.<Object, Integer>emptyMap();

    /** true while the published uniforms and atlas hold at least one shadowed light. */
    private volatile boolean shadingActive;

    /** returns -(slot + 1) for a light position with a shadow slot, otherwise w unchanged. */
    public static float encodeW(Object position, float w) {
        // Identity lookup on the position object itself: a light in slot 2 returns -3, which the
        // shader decodes back to slot 2.
        Integer slot = slotByPosition.get(position);
        return slot == null ? w : -(slot.intValue() + 1);
    }

    /** Binds the atlases and shadow uniforms to a primitive while shading is active. */
    public static void bind(com.torrodex.client.renderer.backend.Primitive p) {
        // Reads the field without constructing, so bind is a no-op before getInstance has run.
        PointLightShadows self = instance;
        // The null checks cover primitives without a program or bindings, which cannot take the
        // shadow uniforms.
        if (self == null || !self.shadingActive || p == null || p.program == null || p.bindings == null) {
            return;
        }

        self.bindTo(p);
    }

    private final World world;
    private final WorldRender worldRender;

    // GL resources are created on first use; one failure disables the system.
    private boolean initAttempted;
    /**
     * Cleared by fail as well; because initAttempted stays true, ensureResources then keeps
     * returning false and the system never comes back this session.
     */
    private boolean ready;

    /**
     * Always 256, 512 or 1024 after ensureResources.
     */
    private int faceSize;
    /**
     * Number of atlas rows, one per slot, in the range 1..MAX_SLOTS.
     */
    private int slotCount;

    /**
     * Tile (face f, slot s) sits at (f * faceSize, s * faceSize) in an atlas of faceSize * 6 by
     * faceSize * slotCount; dynAtlas uses the same layout so the shader samples both with one
     * coordinate.
     */
    private FBO atlas;
    private FBO dynAtlas;
    /**
     * scratch receives the raw caster render of one face; scratch2 holds the result of the
     * horizontal blur pass before the vertical pass writes the atlas tile.
     */
    private FBO scratch;
    private FBO scratch2;

    private Program blurProgram;
    private ProgramBindings blurBindings;
    private Pipeline blurPipeline;
    /**
     * Holds at most the single full-screen primitive of one blur pass; it is cleared after every
     * flush.
     */
    private Queue blurQueue;

    /**
     * Layout (dx, dy, softness, 0): the blur direction plus the non-negative softness setting.
     */
    private final FloatBuffer blurDir = BufferUtil.newFloatBuffer(4);
    /**
     * Layout (tileX, tileY, 1/faceSize, 0) for the pass being drawn.
     */
    private final FloatBuffer blurTile = BufferUtil.newFloatBuffer(4);
    /**
     * Unit-square orthographic projection used by the blur and clear passes.
     */
    private final Matrix blurOrtho = new Matrix();

    // Face job pools, reused every frame.
    private final Queue[] faceQueues = new Queue[MAX_JOBS];
    /**
     * Job index j selects the same entry in every one of these arrays for one frame; entries up to
     * jobCount are valid between scheduleFaces and finalizeFaces.
     */
    private final Pipeline[] facePipelines = new Pipeline[MAX_JOBS];
    private final Matrix[] faceViews = new Matrix[MAX_JOBS];
    // the same face views at absolute world positions, used for culling
    private final Matrix[] faceViewsWorld = new Matrix[MAX_JOBS];
    private final Matrix[] faceProjections = new Matrix[MAX_JOBS];
    private final FaceCull[] faceCulls = new FaceCull[MAX_JOBS];

    private final int[] jobSlot = new int[MAX_JOBS];
    private final int[] jobFace = new int[MAX_JOBS];
    private final boolean[] jobDynamic = new boolean[MAX_JOBS];
    private final float[] jobX = new float[MAX_JOBS];
    private final float[] jobY = new float[MAX_JOBS];
    private final float[] jobH = new float[MAX_JOBS];
    private final float[] jobR = new float[MAX_JOBS];
    /**
     * Reset to zero at the start of scheduleFaces, at the end of finalizeFaces and in fail.
     */
    private int jobCount;

    /**
     * One shadowed light. The per-face arrays remember the position and radius each static face
     * was rendered from, because a face stays in use until it is re-rendered.
     */
    private static final class Slot {
        boolean inUse;
        /**
         * Set by selectLights for lights chosen this frame; claimSlot never evicts a slot that has
         * it.
         */
        boolean selected;
        boolean playerLight;
        LightSource light;
        Object key; // the light's position object, used as identity key in slotByPosition
        Object owner;
        float x;
        float y;
        float h;
        float radius;
        /**
         * The selection score from the latest frame, reused by priority() to order face work.
         */
        float score;
        /**
         * The current fade level, moved by updateStrengths towards distFade or zero; among slots
         * of equal candidate standing, claimSlot evicts the lowest strength first.
         */
        float strength;
        /**
         * Ranges from 1 to 0 as the light moves through the last quarter of the shadow distance.
         */
        float distFade;
        final float[] fx = new float[FACES];
        final float[] fy = new float[FACES];
        final float[] fh = new float[FACES];
        final float[] fr = new float[FACES];
        final boolean[] valid = new boolean[FACES];
        /**
         * System.nanoTime of the last static render, or 0 when the face has never been rendered.
         */
        final long[] renderedAt = new long[FACES];
        int dynMask; // bit f: face f holds dynamic casters in the dynamic atlas

        /**
         * Invalidates every face so that a newly assigned light always renders all six static
         * faces before allValid lets it shade.
         */
        void assign(LightSource source) {
            inUse = true;
            light = source;
            strength = 0f;
            dynMask = 0;
            for (int f = 0; f < FACES; f++) {
                valid[f] = false;
                renderedAt[f] = 0L;
            }
        }

        /**
         * Until this is true, a slot fades towards zero and publishShading leaves it out, so a
         * partly rendered cube is never sampled.
         */
        boolean allValid() {
            for (int f = 0; f < FACES; f++) {
                if (!valid[f]) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Leaves the per-face flags as they are; assign resets them when the slot is reused.
         */
        void release() {
            inUse = false;
            selected = false;
            light = null;
            key = null;
            owner = null;
            strength = 0f;
            dynMask = 0;
        }
    }

    private final Slot[] slots = new Slot[MAX_SLOTS];
    /**
     * Scratch list of selected slot indices that pickFaces sorts by priority.
     */
    private final int[] order = new int[MAX_SLOTS];

    /**
     * These parallel arrays double in addCandidate when full and are never shrunk.
     */
    private LightSource[] candidates = new LightSource[64];
    private float[] candidateScore = new float[64];
    private Object[] candidateKey = new Object[64];
    private float[] candidateX = new float[64];
    private float[] candidateY = new float[64];
    private float[] candidateH = new float[64];
    private float[] candidateR = new float[64];
    private int candidateCount;

    private final FloatBuffer globalBuffer = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer debugBuffer = BufferUtil.newFloatBuffer(4);

    // shader debug view: 1 visibility, 2 colour of the chosen face,
    // 3 receiver depth against stored depth.
    public static volatile int debugMode = 0;

    /**
     * Sized for all eight shader entries even when slotCount is lower; publishShading writes zeros
     * for the unused ones.
     */
    private final FloatBuffer infoBuffer = BufferUtil.newFloatBuffer(8 * 4);
    private final FloatBuffer paramBuffer = BufferUtil.newFloatBuffer(8 * 4);
    private final FloatBuffer faceBuffer = BufferUtil.newFloatBuffer(MAX_SLOTS * FACES * FACE_STRIDE * 4);

    /**
     * Working matrices for publishShading, kept as fields to avoid allocating every frame.
     */
    private final Matrix scratchView = new Matrix();
    private final Matrix scratchViewProj = new Matrix();
    private final Matrix scratchProj = new Matrix();
    private final float[] matrixValues = new float[16];

    /**
     * -1 makes the first frame after a reset use dt = 0, so strengths do not jump.
     */
    private long lastFrameNanos = -1L;
    /**
     * Limits the dimension warning to one per session across all uniforms.
     */
    private boolean loggedBindMismatch;
    private boolean loggedFailure;

    /**
     * Incremented before the caster job is scheduled and decremented by jobDone; scheduleFaces
     * yields until it returns to zero.
     */
    private final AtomicInteger pendingJobs = new AtomicInteger();
    private final JobCompletionCallback jobDone = new JobCompletionCallback() {
        @Override
        public void onJobComplete(int token) {
            pendingJobs.decrementAndGet();
        }
    };

    // Fills the face queues with shadow casters.
    private final Job casterJob = new Job() {
        @Override
        public void execute(Object arg) {
            Published p = (Published) arg;
            ColladaAnimationHandler.getInstance().finalizeAnimations();
            for (int i = 0; i < p.count; i++) {
                // static faces take static casters, dynamic faces dynamic casters.
                boolean dyn = p.dynamic[i];
                worldRender.getCellRenderer().renderSoftShadows(p.queues[i], !dyn, dyn);
            }
        }
    };

    // per light class: its first non-static CellRenderable field, or null.
    private static final Map<Class<?>, Field> ownerFields = new HashMap<Class<?>, Field>();

    /**
     * Output of readPosition, consumed right after by addCandidate; the two calls must stay in
     * that order for each light.
     */
    private float posX;
    private float posY;
    private float posH;

    /**
     * Resolved reflectively and cached in static fields; the position fields are looked up again
     * whenever a different position class appears.
     */
    private static Method getLightPositionMethod;
    private static Class<?> positionClass;
    private static Field positionX;
    private static Field positionY;
    private static Field positionZ;

    /**
     * Builds every slot and per-job matrix up front; GL resources are left to ensureResources.
     */
    private PointLightShadows() {
        this.world = CellRenderable.world;
        this.worldRender = world.getWorldRenderer();

        for (int i = 0; i < MAX_SLOTS; i++) {
            slots[i] = new Slot();
        }

        for (int i = 0; i < MAX_JOBS; i++) {
            this.faceViews[i] = new Matrix();
            this.faceViewsWorld[i] = new Matrix();
            this.faceProjections[i] = new Matrix();
            this.faceCulls[i] = new FaceCull();
        }
    }

    /**
     * Both the general shadow setting and the point-light setting must be on.
     */
    private static boolean enabled() {
        return SkloGraphics.usePointLightShadows && SkloGraphics.useShadows;
    }

    /**
     * Creates the atlases, scratch targets, blur program and pipelines on the first call.
     * Returns the ready state; a failure disables the system for the rest of the session.
     */
    private boolean ensureResources() {
        // Only the first call does any work; later calls return the cached outcome, success or
        // failure alike.
        if (initAttempted) {
            return ready;
        }

        initAttempted = true;
        try {
            int requested = SkloGraphics.pointShadowResolution;
            // Rounds the setting up to the nearest supported size: 300 becomes 512, and anything
            // above 512 becomes 1024.
            faceSize = requested <= 256 ? 256 : (requested <= 512 ? 512 : 1024);
            slotCount = Math.max(1, Math.min(MAX_SLOTS, SkloGraphics.pointShadowMaxLights));

            // memory budget: lower the face resolution rather than exceed it.
            while (faceSize > 256 && (long) faceSize * FACES * faceSize * slotCount * 8L > MAX_BYTES) {
                faceSize /= 2;
            }

            blurProgram = Program.load("program.modPointShadowBlur");
            if (blurProgram == null) {
                logger.severe("PointLightShadows: blur program failed to load - point-light shadows off");
                return false;
            }

            blurBindings = new ProgramBindings();
            // Texture unit 0 matches p.texture[0], where blur() places the source.
            Uniform src = blurProgram.getUniformByName("source");
            if (src != null) {
                blurBindings.bindUniformSampler(src.getLocation(), 0);
            }
            bindFloat(blurBindings, blurProgram, "blurDir", blurDir);
            bindFloat(blurBindings, blurProgram, "blurTile", blurTile);

            // internal formats in order of preference:
            // GL_RG32F, GL_RG16, GL_RG16F, GL_RGB32F, GL_RGB16F, GL_RGBA16F
            int[] formats = {33328, 33324, 33327, 34837, 34843, 34842};
            // Tries each internal format with each base format and keeps the first combination for
            // which all three targets initialise; every failed candidate is deleted before the
            // next attempt.
            for (int i = 0; i < formats.length && atlas == null; i++) {
                // base formats GL_RG, GL_RGB
                int[] baseFormats = {33319, 6407};
                for (int base : baseFormats) {
                    FBO atlasCandidate = new FBO(faceSize * FACES, faceSize * slotCount,
                            false, true, false, false, false, base, new int[]{formats[i]});
                    FBO scratchCandidate = new FBO(faceSize, faceSize,
                            true, true, false, false, false, base, new int[]{formats[i]});
                    FBO scratchCandidate2 = new FBO(faceSize, faceSize,
                            false, true, false, false, false, base, new int[]{formats[i]});

                    // The scratch targets are not initialised when the atlas fails, but all three
                    // candidates are deleted either way.
                    if (atlasCandidate.init() && scratchCandidate.init() && scratchCandidate2.init()) {
                        atlas = atlasCandidate;
                        scratch = scratchCandidate;
                        scratch2 = scratchCandidate2;
                        logger.info("PointLightShadows: atlas " + atlasCandidate.getWidth() + "x"
                                + atlasCandidate.getHeight() + " face=" + faceSize
                                + " slots=" + slotCount + " format=" + formats[i] + "/" + base);
                        break;
                    }

                    atlasCandidate.delete();
                    scratchCandidate.delete();
                    scratchCandidate2.delete();
                }
            }

            if (atlas == null) {
                logger.severe("PointLightShadows: no supported shadow-map format - point-light shadows off");
                return false;
            }

            // the dynamic-caster atlas: GL_RG16, GL_RG16F, GL_RG32F
            int[] dynFormats = {33324, 33327, 33328};
            // Same size as the static atlas, so both share tile coordinates.
            for (int i = 0; i < dynFormats.length && dynAtlas == null; i++) {
                int[] baseFormats = {33319, 6407};
                for (int base : baseFormats) {
                    FBO dynCandidate = new FBO(faceSize * FACES, faceSize * slotCount,
                            false, true, false, false, false, base, new int[]{dynFormats[i]});
                    if (dynCandidate.init()) {
                        dynAtlas = dynCandidate;
                        logger.info("PointLightShadows: dynamic atlas format=" + dynFormats[i] + "/" + base);
                        break;
                    }

                    dynCandidate.delete();
                }
            }

            if (dynAtlas == null) {
                logger.severe("PointLightShadows: no format for the dynamic-caster atlas - point-light shadows off");
                return false;
            }

            // Each job gets its own queue and pipeline, all drawing into the shared scratch target
            // one after another in finalizeFaces.
            for (int i = 0; i < MAX_JOBS; i++) {
                faceQueues[i] = new Queue(4096, true);
                facePipelines[i] = new Pipeline(scratch);
                facePipelines[i].setUseModern(true);
                facePipelines[i].addQueue(30, faceQueues[i]);
            }

            blurQueue = new Queue(4, false);
            blurPipeline = new Pipeline(scratch2);
            blurPipeline.addQueue(0, blurQueue);
            // Maps the unit quad of the blur primitive onto the whole viewport.
            blurOrtho.orthoProjection(0.0f, 1.0f, 0.0f, 1.0f, -1.0f, 1.0f);

            // clear both atlases to white so unused tiles read as fully lit.
            for (FBO target : new FBO[]{atlas, dynAtlas}) {
                blurPipeline.setTarget(target);
                blurPipeline.setViewport(0, 0, target.getWidth(), target.getHeight());
                blurPipeline.clear(true, false, Color.WHITE, 1.0f);
                blurPipeline.flush();
            }

            // Reached only after both atlases exist and have been cleared.
            ready = true;
        } catch (Throwable t) {
            logger.severe("PointLightShadows: initialisation failed - point-light shadows off: " + t);
            t.printStackTrace();
            ready = false;
        }

        return ready;
    }

    // ------------------------------------------------------------------
    // Frame entry points.
    // ------------------------------------------------------------------

    public void scheduleFaces() {
        // Cleared first so a frame that returns early leaves no stale job or queue snapshot for
        // finalizeFaces or the cull helpers.
        jobCount = 0;
        published = EMPTY;

        // A negative player layer is handled like the feature being switched off: all slots are
        // released.
        if (!enabled() || world.getPlayerLayer() < 0) {
            deactivate();
            return;
        }

        if (!ensureResources()) {
            deactivate();
            return;
        }

        try {
            long now = System.nanoTime();
            // selectLights sets the selected flags and positions that pickFaces relies on, so this
            // order is required.
            selectLights();
            pickFaces(now);

            // static jobs first; dynamic jobs are appended only for slots whose static faces
            // all exist or are being rendered this frame.
            int staticJobs = jobCount;
            for (int j = 0; j < staticJobs; j++) {
                Slot s = slots[jobSlot[j]];
                jobDynamic[j] = false;
                jobX[j] = s.x;
                jobY[j] = s.y;
                jobH[j] = s.h;
                jobR[j] = s.radius;
            }
            if (SkloGraphics.pointShadowDynamicCasters) {
                addDynamicJobs(staticJobs);
            }

            // With no jobs nothing is drawn, but finalizeFaces still fades strengths and
            // republishes the uniforms.
            if (jobCount == 0) {
                return;
            }

            // Render views are built relative to the render origin, while the culling views use
            // absolute world positions; the height axis is not offset.
            float ox = world.getRenderOriginX();
            float oy = world.getRenderOriginY();
            float fov = faceFov();

            Queue[] queues = new Queue[jobCount];
            FaceCull[] culls = new FaceCull[jobCount];
            boolean[] dynamic = new boolean[jobCount];
            for (int j = 0; j < jobCount; j++) {
                Slot s = slots[jobSlot[j]];
                int f = jobFace[j];

                // The far plane is radius * 1.05 + 0.5 (radius 10 gives 11.0); publishShading uses
                // the same formula with the stored face radius, so the sampling matrices match the
                // rendered ones.
                faceProjections[j].perspectiveProjection(1.0f, fov, 0.05f, jobR[j] * 1.05f + 0.5f);
                // Coordinates are passed as (x, height, y): in view space the height is the second
                // axis, so face 2 looks straight up.
                buildView(faceViews[j], f, jobX[j] - ox, jobH[j], jobY[j] - oy);
                buildView(faceViewsWorld[j], f, jobX[j], jobH[j], jobY[j]);

                Queue q = faceQueues[j];
                q.clear(); // recycled queue
                q.setProjectionMatrix(faceProjections[j]);
                q.setViewMatrix(faceViews[j]);

                FaceCull c = faceCulls[j];
                c.frustum.updateFrustum(faceProjections[j], faceViewsWorld[j]);
                c.x = jobX[j];
                c.y = jobY[j];
                c.h = jobH[j];
                c.radius = jobR[j];
                // Lets skipCaster leave out the renderable that carries the light.
                c.owner = s.owner;
                q.setFrustum(c.frustum);

                // depth pass: no lighting, no fog.
                q.setPrimaryLightManager(null);
                q.setNoFog();

                queues[j] = q;
                culls[j] = c;
                dynamic[j] = jobDynamic[j];
            }

            // All culls and queues are filled before this single volatile write, so readers never
            // see a partly built frame.
            Published p = new Published(queues, culls, dynamic, jobCount);
            published = p;

            // run the caster job and wait for it to finish.
            pendingJobs.incrementAndGet();
            JobManager.getInstance().schedule(casterJob, p, jobDone);
            // Spins on yield so the job manager can run other work until jobDone has fired for
            // this job.
            while (pendingJobs.get() > 0) {
                JobManager.getInstance().yield();
            }
        } catch (Throwable t) {
            fail(t);
        }
    }

    /**
     * Appends dynamic-caster jobs for all faces of every used slot whose static faces are all
     * valid or scheduled this frame.
     */
    private void addDynamicJobs(int staticJobs) {
        // Walks every slot in use, including unselected slots that are still fading out, so their
        // dynamic shadows keep updating.
        for (int i = 0; i < slotCount; i++) {
            Slot s = slots[i];
            if (!s.inUse) {
                continue;
            }

            boolean live = true;
            // Any face that has never been rendered and is not queued this frame stops the slot
            // from getting dynamic jobs.
            for (int f = 0; f < FACES && live; f++) {
                live = s.valid[f] || staticJobFor(i, f, staticJobs) >= 0;
            }

            if (!live) {
                continue;
            }

            // Static jobs are capped at 24 and there are at most eight slots, so this cap never
            // cuts a slot's six dynamic faces short.
            for (int f = 0; f < FACES && jobCount < MAX_JOBS; f++) {
                int j = jobCount++;
                jobSlot[j] = i;
                jobFace[j] = f;
                jobDynamic[j] = true;
                // use the current position when the static face is re-rendered this frame,
                // otherwise the position the static face was rendered from.
                if (staticJobFor(i, f, staticJobs) >= 0) {
                    jobX[j] = s.x;
                    jobY[j] = s.y;
                    jobH[j] = s.h;
                    jobR[j] = s.radius;
                } else {
                    jobX[j] = s.fx[f];
                    jobY[j] = s.fy[f];
                    jobH[j] = s.fh[f];
                    jobR[j] = s.fr[f];
                }
            }
        }
    }

    /**
     * A linear scan of the static jobs only; it returns the job index or -1.
     */
    private int staticJobFor(int slot, int face, int staticJobs) {
        for (int j = 0; j < staticJobs; j++) {
            if (jobSlot[j] == slot && jobFace[j] == face) {
                return j;
            }
        }

        return -1;
    }

    /**
     * Consumes the job arrays that scheduleFaces filled in the same frame; it does nothing once
     * fail has cleared `ready`.
     */
    public void finalizeFaces() {
        if (!ready || !enabled()) {
            return;
        }

        try {
        long now = System.nanoTime();
        float ox = world.getRenderOriginX();
        float oy = world.getRenderOriginY();

        for (int j = 0; j < jobCount; j++) {
            Slot s = slots[jobSlot[j]];
            int f = jobFace[j];
            Queue q = faceQueues[j];
            // Column by face and row by slot, in texels.
            int tileX = f * faceSize;
            int tileY = jobSlot[j] * faceSize;

            // shadow parameters of this job's light, relative to the render origin.
            StateUniformManager.get().setShadowParams(jobX[j] - ox, jobH[j], jobY[j] - oy, jobR[j]);

            if (jobDynamic[j]) {
                // the local player casts into lights it is not carrying itself.
                if (!s.playerLight && playerNear(s)) {
                    worldRender.renderPlayerShadow(q);
                }

                int bit = 1 << f;
                // Keeps dynMask exact, so the shader samples the dynamic atlas only for faces that
                // really hold casters.
                if (q.getQueueCount() == 0) {
                    // nothing to draw: reset the tile if it still holds dynamic casters.
                    q.clear();
                    if ((s.dynMask & bit) != 0) {
                        clearTile(dynAtlas, tileX, tileY);
                        s.dynMask &= ~bit;
                    }
                } else {
                    renderFace(j, dynAtlas, tileX, tileY);
                    s.dynMask |= bit;
                }
            } else {
                // A static render also records its position, radius and time; dirty() and the
                // refresh pass compare against these values later.
                renderFace(j, atlas, tileX, tileY);

                // remember where the face was rendered from.
                s.fx[f] = jobX[j];
                s.fy[f] = jobY[j];
                s.fh[f] = jobH[j];
                s.fr[f] = jobR[j];
                s.valid[f] = true;
                s.renderedAt[f] = now;
            }
        }

        // The frame's queues are spent, so the snapshot is dropped before the uniforms are
        // published.
        jobCount = 0;
        published = EMPTY;

        // Strengths are updated first because publishShading reads them.
        updateStrengths(now);
        publishShading(ox, oy);
        } catch (Throwable t) {
            fail(t);
        }
    }

    /** renders a face into the scratch target, then blurs it in two passes into its atlas tile. */
    private void renderFace(int j, FBO target, int tileX, int tileY) {
        // Clearing to white and depth 1 makes empty texels read as fully lit; the flush then draws
        // the queued casters into scratch.
        Pipeline pl = facePipelines[j];
        pl.setTarget(scratch);
        pl.setViewport(0, 0, faceSize, faceSize);
        pl.clear(true, true, Color.WHITE, 1.0f);
        pl.flush();

        // Releases the casters so the pooled queue starts empty next frame.
        faceQueues[j].clear();

        // A separable blur: a horizontal pass from scratch into scratch2, then a vertical pass
        // into the atlas tile.
        blur(scratch, scratch2, 0, 0, 1.0f, 0.0f);
        blur(scratch2, target, tileX, tileY, 0.0f, 1.0f);
    }

    // Clears one atlas tile to white (fully lit).
    private void clearTile(FBO target, int tileX, int tileY) {
        // No primitive is queued, so the flush only performs the colour clear inside the tile's
        // viewport.
        blurQueue.clear();
        blurPipeline.setTarget(target);
        // The viewport y is height - tileY - faceSize; with faceSize 512 and four slots, slot 0
        // gets y = 1536.
        blurPipeline.setViewport(tileX, target.getHeight() - tileY - faceSize, faceSize, faceSize);
        blurPipeline.clear(true, false, Color.WHITE, 1.0f);
        blurPipeline.flush();
    }

    /**
     * The log appears once, but every call disables the system; ensureResources never retries, so
     * it stays off.
     */
    private void fail(Throwable t) {
        if (!loggedFailure) {
            loggedFailure = true;
            logger.severe("PointLightShadows: frame failed, disabling: " + t);
            t.printStackTrace();
        }

        ready = false;
        jobCount = 0;
        published = EMPTY;
        deactivate();

        // the system stays off for the session, so the render targets are released now.
        for (FBO target : new FBO[]{atlas, dynAtlas, scratch, scratch2}) {
            if (target != null) {
                target.delete();
            }
        }
        atlas = null;
        dynAtlas = null;
        scratch = null;
        scratch2 = null;
    }

    /** drop shading entirely and release all slots. */
    private void deactivate() {
        // Once shadingActive is false, bind stops; with an empty map, encodeW returns w unchanged,
        // so shaders see no shadowed light.
        shadingActive = false;
        slotByPosition = Collections.<Object, Integer>emptyMap();
        for (Slot s : slots) {
            s.release();
        }

        // The next active frame starts with dt = 0.
        lastFrameNanos = -1L;
    }

    // ------------------------------------------------------------------
    // Blur: one separable pass from source into a face-sized tile of target.
    // ------------------------------------------------------------------
    private void blur(FBO source, FBO target, int tileX, int tileY, float dx, float dy) {
        blurDir.clear();
        // The softness is clamped at zero and passed to the blur shader with the direction.
        blurDir.put(dx).put(dy).put(Math.max(0.0f, SkloGraphics.pointShadowSoftness)).put(0.0f).flip();

        blurTile.clear();
        blurTile.put(tileX).put(tileY).put(1.0f / faceSize).put(0.0f).flip();

        blurQueue.setProjectionMatrix(blurOrtho);
        // No view matrix is set, so the unit quad goes through the orthographic projection alone.
        blurQueue.setViewMatrix(null);

        // Draws a two-triangle strip with no depth test or depth write and opaque blending, so
        // each texel of the tile is overwritten exactly once.
        Primitive p = blurQueue.reservePrimitive();
        p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
        p.vertex = Primitive.staticVertexSquareVerticalFlip2D;
        p.type = Primitive.Type.TRIANGLESTRIP;
        p.num = 2;
        p.depthtest = Primitive.TestFunc.ALWAYS;
        p.depthwrite = false;
        p.blendmode = Primitive.BlendMode.OPAQUE;
        p.program = blurProgram;
        p.bindings = blurBindings;
        p.texture[0] = source.getTexture();
        blurQueue.queue(p, null);

        blurPipeline.setTarget(target);
        // The viewport limits the pass to the target tile, so nearby tiles in the atlas are not
        // touched.
        blurPipeline.setViewport(tileX, target.getHeight() - tileY - faceSize, faceSize, faceSize);
        blurPipeline.flush();
        blurQueue.clear();
    }

    /**
     * Example: softness 1 gives margin ceil(3.3) + 2 = 6; at faceSize 512, t = 512 / 500 = 1.024
     * and the angle is 2 * atan(1.024) ≈ 91.4 degrees.
     */
    private float faceFov() {
        // widen the face projection beyond 90 degrees by a border that scales with the
        // blur softness, so the blurred edge stays inside each tile.
        float margin = (float) Math.ceil(3.3f * Math.max(0.0f, SkloGraphics.pointShadowSoftness)) + 2.0f;
        // The divisor is kept at 1 or more, so a very large margin cannot divide by zero or flip
        // the sign.
        float t = faceSize / Math.max(1.0f, faceSize - 2.0f * margin);
        return (float) Math.toDegrees(2.0 * Math.atan(t));
    }

    /** Look-at view matrix for a cube face seen from (ex, ey, ez). */
    private void buildView(Matrix out, int face, float ex, float ey, float ez) {
        // Builds a column-major look-at matrix: the columns hold side, up and -forward, and the
        // last column is the translation.
        float[] f = FORWARD[face];
        float[] up = UP[face];

        // s = cross(f, up): the view x axis.
        float sx = f[1] * up[2] - f[2] * up[1];
        float sy = f[2] * up[0] - f[0] * up[2];
        float sz = f[0] * up[1] - f[1] * up[0];

        // u = cross(s, f): the view y axis.
        float ux = sy * f[2] - sz * f[1];
        float uy = sz * f[0] - sx * f[2];
        float uz = sx * f[1] - sy * f[0];

        float[] m = matrixValues;
        m[0] = sx;
        m[1] = ux;
        m[2] = -f[0];
        m[3] = 0.0f;

        m[4] = sy;
        m[5] = uy;
        m[6] = -f[1];
        m[7] = 0.0f;

        m[8] = sz;
        m[9] = uz;
        m[10] = -f[2];
        m[11] = 0.0f;

        // The translation is minus the eye position dotted with each axis; the third entry is
        // positive because the third row is -forward.
        m[12] = -(sx * ex + sy * ey + sz * ez);
        m[13] = -(ux * ex + uy * ey + uz * ez);
        m[14] = f[0] * ex + f[1] * ey + f[2] * ez;
        m[15] = 1.0f;

        out.set(m);
    }

    /**
     * Uses a reach of radius + 2 around the slot's current position.
     */
    private boolean playerNear(Slot s) {
        float dx = world.getPlayerPosX() - s.x;
        float dy = world.getPlayerPosY() - s.y;
        float dh = world.getPlayerPosH() - s.h;
        float r = s.radius + 2.0f;
        return dx * dx + dy * dy + dh * dh < r * r;
    }

    // ------------------------------------------------------------------
    // Selection.
    // ------------------------------------------------------------------

    private void selectLights() {
        // Gathers every qualifying light, then fills at most slotCount slots with the highest
        // scores and leaves the rest unselected.
        candidateCount = 0;
        float px = world.getPlayerPosX();
        float py = world.getPlayerPosY();
        float ph = world.getPlayerPosH();
        // At least 2 world units, whatever the setting.
        float maxDist = Math.max(2.0f, SkloGraphics.pointShadowDistance);

        // Only light manager 0 is scanned.
        LightReference[] refs = world.getLightManager(0).getLightSources();
        if (refs != null) {
            for (LightReference ref : refs) {
                LightSource src = ref == null ? null : ref.source;
                if (src == null) {
                    continue;
                }

                // The position object serves both as coordinates and as the identity key in
                // slotByPosition; a light whose position cannot be read or contains NaN is
                // skipped.
                Object pos = lightPosition(src);
                if (pos == null || !readPosition(pos)) {
                    continue;
                }

                // Radius and colour are both taken with modifier 1.0.
                float radius = LightManager.getDeferredSphereRadius(src.getLightModifier(1.0f));
                if (radius < MIN_LIGHT_RADIUS) {
                    continue;
                }

                Color color = src.getLightColor(1.0f);
                // A null colour counts as full intensity; otherwise the brightest channel is used.
                float intensity = color == null ? 1.0f : Math.max(color.r, Math.max(color.g, color.b));
                if (intensity < 0.02f) {
                    continue;
                }

                float dx = posX - px;
                float dy = posY - py;
                float dh = posH - ph;
                float dist = (float) Math.sqrt(dx * dx + dy * dy + dh * dh);
                if (dist > maxDist) {
                    continue;
                }

                // only lights whose sphere touches the main view frustum.
                if (Frustum.mainFrustum.sphereInFrustum(posX, posH, posY, radius) != 0) {
                    // Example: intensity 1, radius 6 and distance 7 give 1.5 * 6 / 10 = 0.9, then
                    // 1.125 for a player light and 1.35 if it already holds a slot as well.
                    float score = (0.5f + Math.min(intensity, 4.0f)) * radius / (3.0f + dist);
                    if (isPlayerLight(posX, posY, posH, px, py, ph)) {
                        // prefer the light carried by the player.
                        score *= 1.25f;
                    }

                    if (findSlot(src) >= 0) {
                        score *= 1.5f; // already shaded: don't churn slots mid-fade
                    }

                    addCandidate(src, pos, radius, score);
                }
            }
        }

        // Cleared before the selection loop so that only lights chosen this frame are protected
        // from eviction.
        for (Slot s : slots) {
            s.selected = false;
        }

        int wanted = Math.min(slotCount, candidateCount);
        // Repeatedly takes the highest remaining score; the strict comparison gives ties to the
        // earlier candidate.
        for (int k = 0; k < wanted; k++) {
            int best = -1;
            float bestScore = -1.0f;
            for (int c = 0; c < candidateCount; c++) {
                if (candidates[c] != null && candidateScore[c] > bestScore) {
                    best = c;
                    bestScore = candidateScore[c];
                }
            }

            if (best < 0) {
                break;
            }

            LightSource src = candidates[best];
            int slot = findSlot(src);
            if (slot < 0) {
                // Fails only when every slot already holds a light selected earlier this frame;
                // the candidate is then dropped.
                slot = claimSlot();
            }

            if (slot >= 0) {
                Slot s = slots[slot];
                // A slot that changes lights is reassigned, which invalidates its faces and looks
                // up the new owner.
                if (!s.inUse || s.light != src) {
                    s.assign(src);
                    s.owner = ownerOf(src);
                }

                s.selected = true;
                // Key, position and radius are refreshed every frame; dirty() compares them
                // against the per-face values.
                s.key = candidateKey[best];
                s.x = candidateX[best];
                s.y = candidateY[best];
                s.h = candidateH[best];
                s.radius = candidateR[best];
                s.score = bestScore;
                s.playerLight = isPlayerLight(s.x, s.y, s.h, px, py, ph);
                float dx = s.x - px;
                float dy = s.y - py;
                float dh = s.h - ph;
                float dist = (float) Math.sqrt(dx * dx + dy * dy + dh * dh);
                // Example: with maxDist 40 the fade runs from 30 to 40, so a light 35 away has t =
                // 0.5 and distFade 0.5.
                s.distFade = 1.0f - smoothstep(maxDist * 0.75f, maxDist, dist);
            }

            // Nulling the entry removes it from later passes of the max search.
            candidates[best] = null;
        }

        // Drops references so the arrays do not keep light or position objects alive between
        // frames.
        for (int c = 0; c < candidateCount; c++) {
            candidates[c] = null;
            candidateKey[c] = null;
        }
    }

    /**
     * The method handle is looked up once; any reflection failure yields null, and the caller
     * skips the light.
     */
    private static Object lightPosition(LightSource src) {
        try {
            if (getLightPositionMethod == null) {
                getLightPositionMethod = LightSource.class.getMethod("getLightPosition", float.class);
            }

            return getLightPositionMethod.invoke(src, 1.0f);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Reads public float fields x, y and z; z goes into posH, the height. The fields are cached
     * for the class seen last.
     */
    private boolean readPosition(Object pos) {
        try {
            Class<?> cls = pos.getClass();
            if (cls != positionClass) {
                positionX = cls.getField("x");
                positionY = cls.getField("y");
                positionZ = cls.getField("z");
                positionClass = cls;
            }

            posX = positionX.getFloat(pos);
            posY = positionY.getFloat(pos);
            posH = positionZ.getFloat(pos);
            return !Float.isNaN(posX) && !Float.isNaN(posY) && !Float.isNaN(posH);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Horizontal distance under 1 unit and height difference under 3 units.
     */
    private static boolean isPlayerLight(float x, float y, float h, float px, float py, float ph) {
        float dx = x - px;
        float dy = y - py;
        return dx * dx + dy * dy < 1.0f && Math.abs(h - ph) < 3.0f;
    }

    /**
     * Takes its coordinates from posX, posY and posH, so it must follow the readPosition call for
     * the same light.
     */
    private void addCandidate(LightSource src, Object pos, float radius, float score) {
        if (candidateCount == candidates.length) {
            int n = candidates.length * 2;
            candidates = Arrays.copyOf(candidates, n);
            candidateScore = Arrays.copyOf(candidateScore, n);
            candidateKey = Arrays.copyOf(candidateKey, n);
            candidateX = Arrays.copyOf(candidateX, n);
            candidateY = Arrays.copyOf(candidateY, n);
            candidateH = Arrays.copyOf(candidateH, n);
            candidateR = Arrays.copyOf(candidateR, n);
        }

        int i = candidateCount++;
        candidates[i] = src;
        candidateScore[i] = score;
        candidateKey[i] = pos;
        candidateX[i] = posX;
        candidateY[i] = posY;
        candidateH[i] = posH;
        candidateR[i] = radius;
    }

    /**
     * Compares light objects by identity and checks only the first slotCount slots.
     */
    private int findSlot(LightSource src) {
        for (int i = 0; i < slotCount; i++) {
            if (slots[i].inUse && slots[i].light == src) {
                return i;
            }
        }

        return -1;
    }

    /**
     * A free slot is used first; failing that, an unselected slot is released and handed over,
     * preferring slots whose light is no longer a candidate, then the lowest candidate score,
     * then the lowest strength; or -1 is returned.
     */
    private int claimSlot() {
        for (int i = 0; i < slotCount; i++) {
            if (!slots[i].inUse) {
                return i;
            }
        }

        // evict an unselected slot (never one selected this frame), sparing pending candidates.
        int victim = -1;
        float lowest = Float.MAX_VALUE;
        float lowestPending = Float.MAX_VALUE;
        for (int i = 0; i < slotCount; i++) {
            Slot s = slots[i];
            if (s.selected) {
                continue;
            }

            float pending = pendingScore(s.light);
            if (pending < lowestPending || (pending == lowestPending && s.strength < lowest)) {
                lowestPending = pending;
                lowest = s.strength;
                victim = i;
            }
        }

        if (victim >= 0) {
            slots[victim].release();
        }

        return victim;
    }

    /** The score of a light still waiting in the candidate list, or -1 when it is not there. */
    private float pendingScore(LightSource light) {
        for (int c = 0; c < candidateCount; c++) {
            if (candidates[c] != null && candidates[c] == light) {
                return candidateScore[c];
            }
        }

        return -1.0f;
    }

    // ------------------------------------------------------------------
    // Re-render scheduling.
    // ------------------------------------------------------------------

    private void pickFaces(long now) {
        // The setting is clamped to 1..24 static face renders per frame.
        int budget = Math.max(1, Math.min(MAX_FACE_JOBS, SkloGraphics.pointShadowFacesPerFrame));
        int n = 0;
        for (int i = 0; i < slotCount; i++) {
            if (slots[i].inUse && slots[i].selected) {
                order[n++] = i;
            }
        }

        // selected slots are few (<= slotCount): sort by priority descending.
        for (int a = 0; a < n; a++) {
            for (int b = a + 1; b < n; b++) {
                if (priority(slots[order[b]]) > priority(slots[order[a]])) {
                    int t = order[a];
                    order[a] = order[b];
                    order[b] = t;
                }
            }
        }

        // First pass: faces that are missing or out of date, in slot priority order, until the
        // budget runs out.
        for (int k = 0; k < n && jobCount < budget; k++) {
            Slot s = slots[order[k]];
            for (int f = 0; f < FACES && jobCount < budget; f++) {
                if (dirty(s, f)) {
                    addJob(order[k], f);
                }
            }
        }

        // spare budget refreshes the oldest valid faces that are older than the refresh interval.
        long refreshNanos = (long) (Math.max(0.05f, SkloGraphics.pointShadowRefreshSeconds) * 1.0E9);
        while (jobCount < budget) {
            int bestSlot = -1;
            int bestFace = -1;
            long oldest = Long.MAX_VALUE;
            for (int k = 0; k < n; k++) {
                Slot s = slots[order[k]];
                for (int f = 0; f < FACES; f++) {
                    // A face counts only if it is valid, not yet queued and older than the refresh
                    // interval; the last test keeps the oldest of those.
                    if (s.valid[f] && !queued(order[k], f) && now - s.renderedAt[f] >= refreshNanos
                            && s.renderedAt[f] < oldest) {
                        oldest = s.renderedAt[f];
                        bestSlot = order[k];
                        bestFace = f;
                    }
                }
            }

            if (bestSlot < 0) {
                break;
            }

            addJob(bestSlot, bestFace);
        }
    }

    /**
     * Player lights (+1000) come before incomplete slots (+100), which come before the raw score;
     * for example, an incomplete light scoring 0.9 ranks 100.9.
     */
    private static float priority(Slot s) {
        float p = s.score;
        if (s.playerLight) {
            p += 1000.0f;
        }

        if (!s.allValid()) {
            p += 100.0f; // incomplete slots before refreshes
        }

        return p;
    }

    /**
     * A face is dirty when it is missing, when the light moved more than 0.02 units since its
     * render, or when the radius changed by over 2% (more than 0.2 at radius 10).
     */
    private static boolean dirty(Slot s, int f) {
        if (!s.valid[f]) {
            return true;
        }

        float dx = s.x - s.fx[f];
        float dy = s.y - s.fy[f];
        float dh = s.h - s.fh[f];
        if (dx * dx + dy * dy + dh * dh > MOVE_EPSILON * MOVE_EPSILON) {
            return true;
        }

        return Math.abs(s.radius - s.fr[f]) > 0.02f * s.radius;
    }

    /**
     * A linear scan over every job queued so far this frame.
     */
    private boolean queued(int slot, int face) {
        for (int j = 0; j < jobCount; j++) {
            if (jobSlot[j] == slot && jobFace[j] == face) {
                return true;
            }
        }

        return false;
    }

    /**
     * Callers stop at a budget of at most 24, below the MAX_JOBS array size.
     */
    private void addJob(int slot, int face) {
        jobSlot[jobCount] = slot;
        jobFace[jobCount] = face;
        jobCount++;
    }

    // ------------------------------------------------------------------
    // Slot strengths fade towards their distance fade while selected and complete, otherwise
    // towards zero; an unselected slot is released once fully faded out.
    // ------------------------------------------------------------------

    private void updateStrengths(long now) {
        // The frame time is capped at 0.25 s; at 60 fps the step is about 0.0167 / 0.35 ≈ 0.048,
        // so a full fade takes roughly 21 frames.
        float dt = lastFrameNanos < 0L ? 0.0f : Math.min(0.25f, (now - lastFrameNanos) / 1000000000.0f);
        lastFrameNanos = now;

        float step = dt / FADE_SECONDS;
        for (int i = 0; i < slotCount; i++) {
            Slot s = slots[i];
            if (!s.inUse) {
                continue;
            }

            // A slot fades in only while it is selected and complete; anything else fades towards
            // zero.
            float target = s.selected && s.allValid() ? s.distFade : 0.0f;
            if (s.strength < target) {
                s.strength = Math.min(target, s.strength + step);
            } else {
                s.strength = Math.max(target, s.strength - step);
            }

            // Only unselected slots are released here; a selected but incomplete slot keeps its
            // place at strength zero.
            if (!s.selected && s.strength <= 0.0f) {
                s.release();
            }
        }
    }

    /**
     * Rebuilds every shader buffer and the slot map from the current slot states, then publishes
     * them with two volatile writes.
     */
    private void publishShading(float ox, float oy) {
        Map<Object, Integer> map = new IdentityHashMap<Object, Integer>();
        infoBuffer.clear();
        paramBuffer.clear();
        faceBuffer.clear();

        float fov = faceFov();
        float strengthScale = clamp(SkloGraphics.pointShadowStrength, 0.0f, 1.0f);

        // Loops over all eight entries so the shader arrays are always fully written, even when
        // slotCount is lower.
        for (int i = 0; i < MAX_SLOTS; i++) {
            Slot s = i < slotCount ? slots[i] : null;
            // Needs all six faces, a positive strength and a key, matching the conditions the
            // shader expects for a usable slot.
            boolean live = s != null && s.inUse && s.allValid() && s.strength > 0.0f && s.key != null;
            if (live) {
                // An identity map, so lookups in encodeW match the exact position object rather
                // than an equal one.
                map.put(s.key, Integer.valueOf(i));

                // The light's current position; the face entries below use the position each face
                // was rendered from.
                infoBuffer.put(s.x - ox).put(s.h).put(s.y - oy).put(1.0f / Math.max(0.01f, s.radius));
                // The dynamic mask is passed as a float; the shader rounds it back to an int
                // before testing bits.
                paramBuffer.put(s.strength * strengthScale).put(s.dynMask).put(0.0f).put(0.0f);

                for (int f = 0; f < FACES; f++) {
                    // The same far-plane formula as scheduleFaces, using the radius stored with
                    // the face.
                    float far = s.fr[f] * 1.05f + 0.5f;
                    scratchProj.perspectiveProjection(1.0f, fov, 0.05f, far);
                    buildView(scratchView, f, s.fx[f] - ox, s.fh[f], s.fy[f] - oy);
                    // Projection times view, turning a receiver position relative to the render
                    // origin into face clip space.
                    Matrix.mult(scratchProj, scratchView, scratchViewProj);

                    FloatBuffer mb = scratchViewProj.getBuffer();
                    for (int k = 0; k < 16; k++) {
                        faceBuffer.put(mb.get(k));
                    }
                    // Rewinds the matrix's own buffer after the absolute reads.
                    mb.rewind();

                    // The shader measures depth as the distance from this origin times 1/far, the
                    // same scale the stored moments use.
                    faceBuffer.put(s.fx[f] - ox).put(s.fh[f]).put(s.fy[f] - oy)
                            .put(1.0f / Math.max(0.01f, s.fr[f]));
                }
            } else {
                // An empty entry has strength 0 and fp.w 0; both make the shader return full
                // visibility.
                infoBuffer.put(0.0f).put(0.0f).put(0.0f).put(0.0f);
                paramBuffer.put(0.0f).put(0.0f).put(0.0f).put(0.0f);
                for (int f = 0; f < FACES; f++) {
                    for (int k = 0; k < 16 + 4; k++) {
                        faceBuffer.put(0.0f);
                    }
                }
            }
        }

        infoBuffer.rewind();
        paramBuffer.rewind();
        faceBuffer.rewind();
        globalBuffer.clear();
        // The inverse atlas size and faceSize turn the shader's (face, slot) tile coordinates into
        // texture coordinates.
        globalBuffer.put(1.0f / atlas.getWidth())
                .put(1.0f / atlas.getHeight())
                .put(faceSize)
                // light-bleed reduction threshold
                .put(clamp(SkloGraphics.pointShadowBleedReduction, 0.0f, 0.95f));
        globalBuffer.rewind();

        // the fields read during world rendering are only ever replaced here.
        slotByPosition = map.isEmpty() ? Collections.<Object, Integer>emptyMap() : map;
        shadingActive = !map.isEmpty();
    }

    /** the static atlas texture, or null when the system is not ready. */
    public static Texture atlasTexture() {
        PointLightShadows self = instance;
        // Returns null while the system is disabled or not yet initialised.
        return self != null && self.ready && self.atlas != null ? self.atlas.getTexture() : null;
    }

    /**
     * A one-line summary plus one line per slot in use, for diagnostics; it reads fields without
     * locking.
     */
    public static String describe() {
        PointLightShadows self = instance;
        if (self == null) {
            return "not constructed";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("ready=").append(self.ready)
                .append(" shading=").append(self.shadingActive)
                .append(" face=").append(self.faceSize)
                .append(" slots=").append(self.slotCount)
                .append(" candidates=").append(self.candidateCount)
                .append(" origin=").append(self.world.getRenderOriginX())
                .append(',').append(self.world.getRenderOriginY())
                .append(" player=").append(self.world.getPlayerPosX())
                .append(',').append(self.world.getPlayerPosY())
                .append(',').append(self.world.getPlayerPosH());

        for (int i = 0; i < self.slotCount; i++) {
            Slot s = self.slots[i];
            if (!s.inUse) {
                continue;
            }

            sb.append("\n  slot ").append(i)
                    .append(": ").append(s.light == null ? "null" : s.light.getClass().getSimpleName())
                    .append(" pos=").append(s.x).append(',').append(s.y).append(',').append(s.h)
                    .append(" r=").append(s.radius)
                    .append(" sel=").append(s.selected)
                    .append(" player=").append(s.playerLight)
                    .append(" str=").append(s.strength)
                    .append(" owner=").append(s.owner == null ? "null" : s.owner.getClass().getSimpleName())
                    .append(" valid=");

            for (int f = 0; f < FACES; f++) {
                sb.append(s.valid[f] ? '1' : '0');
            }

            sb.append(" dyn=").append(Integer.toBinaryString(s.dynMask));
        }

        return sb.toString();
    }

    /** whether the queue is one of this frame's face queues. */
    public static boolean isCasterQueue(Queue queue) {
        // Reads the snapshot once so the loop sees a single consistent frame.
        Published p = published;
        for (int i = 0; i < p.count; i++) {
            if (p.queues[i] == queue) {
                return true;
            }
        }

        return false;
    }

    /** Cell distance within which shadow casters are gathered. */
    public static int casterCellDistance() {
        return CASTER_CELLS;
    }

    /** true when the renderable is the light's owner or lies outside the face's reach or frustum. */
    public static boolean skipCaster(Queue queue, CellRenderable r) {
        Published p = published;
        for (int i = 0; i < p.count; i++) {
            if (p.queues[i] != queue) {
                continue;
            }

            if (r == null) {
                return false;
            }

            FaceCull c = p.culls[i];
            if (r == c.owner) {
                return true;
            }

            // Example: a diameter of 1 is raised to 2, giving a radius of 1.5 and a centre 0.75
            // above the renderable's height.
            float rad = Math.max(r.getApproximateDiameter(), 2.0f) * 0.75f;
            float x = r.getXPos();
            float y = r.getYPos();
            float h = r.getHPos() + rad * 0.5f;
            return outside(c, x, y, h, rad);
        }

        return false;
    }

    /** Tree cull against the face of the given queue, using a fixed sphere above the tree base. */
    public static boolean skipTree(Queue queue, float x, float y, float h) {
        Published p = published;
        for (int i = 0; i < p.count; i++) {
            if (p.queues[i] == queue) {
                // The sphere centre is 4 units above the tree base with radius 7.
                return outside(p.culls[i], x, y, h + 4.0f, 7.0f);
            }
        }

        return false;
    }

    /**
     * The cheap reach test runs first; the frustum test runs only for spheres within reach.
     */
    private static boolean outside(FaceCull c, float x, float y, float h, float rad) {
        float dx = x - c.x;
        float dy = y - c.y;
        float dh = h - c.h;
        float reach = c.radius + rad;
        if (dx * dx + dy * dy + dh * dh > reach * reach) {
            return true;
        }

        // Zero from sphereInFrustum means the sphere lies entirely outside; the arguments are
        // ordered (x, height, y).
        return c.frustum.sphereInFrustum(x, h, y, rad) == 0;
    }

    // ------------------------------------------------------------------
    // Owner lookup and uniform binding.
    // ------------------------------------------------------------------

    private static Object ownerOf(LightSource src) {
        Class<?> cls = src.getClass();
        Field field;
        if (ownerFields.containsKey(cls)) {
            field = ownerFields.get(cls);
        } else {
            field = null;
            // Walks up the class chain until a field is found; the first non-static field whose
            // type is a CellRenderable ends the scan of that class.
            for (Class<?> k = cls; k != null && field == null; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || !CellRenderable.class.isAssignableFrom(f.getType())) {
                        continue;
                    }

                    try {
                        f.setAccessible(true);
                        field = f;
                    } catch (Throwable ignored) {
                    }
                    // If setAccessible throws, field stays null and the scan continues with the
                    // superclass.
                    break;
                }
            }

            ownerFields.put(cls, field);
        }

        if (field == null) {
            return null;
        }

        try {
            return field.get(src);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Places both atlases on their units and binds every shadow uniform the program declares;
     * uniforms the program lacks are skipped.
     */
    private void bindTo(com.torrodex.client.renderer.backend.Primitive p) {
        p.texture[ATLAS_UNIT] = atlas.getTexture();
        p.texture[DYN_ATLAS_UNIT] = dynAtlas.getTexture();
        Uniform dynSampler = p.program.getUniformByName("gpPLSDynAtlas");
        if (dynSampler != null) {
            p.bindings.bindUniformSampler(dynSampler.getLocation(), DYN_ATLAS_UNIT);
        }
        Uniform sampler = p.program.getUniformByName("gpPLSAtlas");
        if (sampler != null) {
            p.bindings.bindUniformSampler(sampler.getLocation(), ATLAS_UNIT);
        }

        bindChecked(p.bindings, p.program, "gpPLSGlobal", globalBuffer);
        // the debug mode is read per primitive so it can change at runtime.
        debugBuffer.put(0, debugMode);
        bindChecked(p.bindings, p.program, "gpPLSDebug", debugBuffer);
        bindChecked(p.bindings, p.program, "gpPLSInfo", infoBuffer);
        bindChecked(p.bindings, p.program, "gpPLSParam", paramBuffer);
        bindChecked(p.bindings, p.program, "gpPLSFace", faceBuffer);
    }

    private static void bindFloat(ProgramBindings bindings, Program program, String name, FloatBuffer value) {
        Uniform u = program.getUniformByName(name);
        if (u != null) {
            bindings.bindUniformFloat(u, value);
        }
    }

    /**
     * Binds the whole buffer when the sizes match, a leading view when the uniform is smaller, and
     * otherwise logs once and binds nothing.
     */
    private void bindChecked(ProgramBindings bindings, Program program, String name, FloatBuffer value) {
        // absent uniform: quietly skipped.
        Uniform u = program.getUniformByName(name);
        if (u == null) {
            return;
        }

        int dim = u.getDimension();
        if (dim == value.limit()) {
            bindings.bindUniformFloat(u, value);
        } else if (dim > 0 && dim < value.capacity()) {
            // smaller uniform: bind only its leading dim floats.
            FloatBuffer view = value.duplicate();
            view.position(0);
            view.limit(dim);
            bindings.bindUniformFloat(u, view);
        } else if (!loggedBindMismatch) {
            loggedBindMismatch = true;
            logger.warning("PointLightShadows: uniform " + name + " has dimension " + dim
                    + " but buffer holds " + value.capacity() + " - not bound");
        }
    }

    /**
     * The usual Hermite smoothstep; x at the midpoint of e0 and e1 gives 0.5.
     */
    private static float smoothstep(float e0, float e1, float x) {
        float t = clamp((x - e0) / (e1 - e0), 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Returns lo below the range and hi above it.
     */
    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
