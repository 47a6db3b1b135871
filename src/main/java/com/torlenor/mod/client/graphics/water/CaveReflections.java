/*
 * Collects, once per frame, the cave and surface lights nearest the camera. It decides whether the
 * water mirror leaves the surface out while the player is underground, and sends the result to the
 * water shader programs. prepare must run first in each frame: it records the cave queue, advances
 * the frame counter, works out the eye position, the fade parameters and a dim clear colour, and
 * packs up to 24 lights into a shared buffer. skipSky sets the state that clearColor and
 * surfaceHidden read, and flushing sets planarValid. upload reads what prepare left in static
 * state and sends it once per program per frame, caching uniform locations per program.
 */
package com.torlenor.mod.client.graphics.water;

import com.torlenor.mod.client.graphics.cave.FarCaveField;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.light.LightManager;
import com.torrodex.client.renderer.light.LightReference;
import com.torrodex.client.renderer.light.LightSource;
import com.torrodex.client.renderer.light.MasterLightManager;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.util.BufferUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.FloatBuffer;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.lwjgl.opengl.GL20;

/**
 * Mirrors the cave scene in cave water. While the player is underground the surface is left out of the water mirror,
 * the mirror is cleared to a dim cave-ambient colour, and the cave lights nearest the camera, the eye position and the
 * far-cave fade are uploaded to the water shaders.
 *
 * <p>
 * Uniform locations are cached per program in an {@link IdentityHashMap}.
 */
public final class CaveReflections {
    private static final Logger logger = Logger.getLogger(CaveReflections.class.getName());

    /** How far beyond its own radius a light may be from the camera and still be collected. */
    private static final float LIGHT_RANGE = 160.0f;
    /** Tag for primitives of the cave queue. */
    private static final int MASK_CAVE = 1;

    /**
     * Queue given to the last prepare call; surfaceHidden and tag compare against it by identity.
     */
    private static volatile Queue caveQueue;
    /**
     * Set by flushing to whether the queue being flushed holds cave content; CaveWater reads it
     * through planarValid().
     */
    private static volatile boolean planarValid;
    /**
     * Last result of skipSky; clearColor, surfaceHidden and skySkipped() all read it, so skipSky
     * has to run before them in a frame.
     */
    private static volatile boolean skySkipped;
    /** Whether the skip state was logged at least once. */
    private static boolean loggedSkip;
    /**
     * Every clearColor call made underground returns this one instance, so each such call
     * overwrites what earlier callers received.
     */
    private static final Color emptyColor = new Color(0, 0, 0, 1);
    /**
     * Dimmed cave ambient set by prepare; it keeps its previous value, 0 at start, whenever the
     * cave ambient is unavailable.
     */
    private static float emptyR;
    private static float emptyG;
    private static float emptyB;

    /**
     * Shader light array: up to 24 lights of 8 floats (two vec4s) each, 192 floats in all, filled
     * by prepare and read by upload.
     */
    private static final FloatBuffer lights = BufferUtil.newFloatBuffer(192);
    /** 8 floats per candidate: position xyz in scene space, w, colour rgb and sphere radius. Filled by {@link #prepare}. */
    private static final float[] candidateData = new float[2048];
    /**
     * Distance from the camera to each candidate's light sphere, used as the sort key; its 256
     * entries cap how many candidates one frame collects.
     */
    private static final float[] candidateKey = new float[256];
    /**
     * Candidate indices; after sorting, the first entries point at the nearest lights.
     */
    private static final int[] order = new int[256];
    /**
     * Filled by FarCaveField.fadeParams and sent as gpReflCaveFade xyz.
     */
    private static final float[] fade = new float[3];
    /**
     * Number of lights packed into lights, from 0 to 24; upload sends exactly this many.
     */
    private static int lightCount;
    /**
     * Camera position in scene space, set by prepare.
     */
    private static float eyeX;
    private static float eyeY;
    private static float eyeZ;
    /**
     * Advanced once per prepare; upload compares it with a program's last upload to send each
     * program its values once per frame.
     */
    private static int frame;
    private static boolean loggedFailure;
    private static boolean loggedActive;

    /**
     * Reflection handles cached across calls. The field handles are fetched again whenever the
     * returned position's class differs from positionClass.
     */
    private static Method getLightPosition;
    private static Class<?> positionClass;
    private static Field fieldX;
    private static Field fieldY;
    private static Field fieldZ;
    private static Field fieldW;
    /** The position read by the last {@link #readPosition}. */
    private static float posX;
    private static float posY;
    private static float posZ;
    private static float posW;

    /**
     * Per-program slots: entries 0 to 3 hold the locations of gpReflCave, gpReflCaveEye,
     * gpReflCaveFade and gpReflCaveLights (-1 when absent), entry 4 the last enable state sent (-1
     * before any), entry 5 the frame of the last full upload.
     */
    private static final Map<Program, int[]> slots = new IdentityHashMap<>();
    /**
     * One-entry cache in front of slots, so consecutive primitives that share a program skip the
     * map lookup.
     */
    private static Program lastProgram;
    private static int[] lastSlot;

    private CaveReflections() {
    }

    /** 2 while the player is underground, otherwise 0. */
    public static int minimumLevel() {
        World world = CellRenderable.world;
        // A negative player layer means underground; a null world counts as the surface.
        return world != null && world.getPlayerLayer() < 0 ? 2 : 0;
    }

    /**
     * Whether the surface is left out of the water mirror, which is the case while the player is underground. Logs the
     * first call and every change.
     */
    public static boolean skipSky() {
        World world = CellRenderable.world;
        boolean skip = world != null && world.getPlayerLayer() < 0;
        // Logs only on the first call or when the result differs from the previous call, so
        // nothing is logged on ordinary frames.
        if (skip != skySkipped || !loggedSkip) {
            loggedSkip = true;
            logger.info("CaveReflections: surface " + (skip ? "left out of" : "kept in")
                    + " the water mirror (underground=" + (world != null && world.getPlayerLayer() < 0) + ", surface in view="
                    + Frustum.mainFrustum.surfaceVisible + ", surface in mirror=" + Frustum.reflectionFrustum.surfaceVisible
                    + ")");
        }
        skySkipped = skip;
        return skip;
    }

    /** What the mirror clears to: the requested colour on the surface, the dimmed cave ambient underground. */
    public static Color clearColor(Color requested) {
        // On the surface the caller's colour is passed through untouched.
        if (!skySkipped) {
            return requested;
        }
        emptyColor.r = emptyR;
        emptyColor.g = emptyG;
        emptyColor.b = emptyB;
        emptyColor.a = 1.0f;
        return emptyColor;
    }

    /** Whether primitives of this queue are hidden from the mirror: everything but the cave queue while the surface is skipped. */
    public static boolean surfaceHidden(Object queue) {
        // The cave queue itself stays visible. Before any prepare, caveQueue is null, so every
        // non-null queue is hidden while skipping.
        return skySkipped && queue != caveQueue;
    }

    /** Whether this frame's mirror leaves the surface out. */
    public static boolean skySkipped() {
        return skySkipped;
    }

    // Primitives of the cave queue are tagged with MASK_CAVE, all others with 0.
    public static int tag(Queue queue) {
        // A null queue is tagged 0 even before prepare, when caveQueue is also null.
        return queue != null && queue == caveQueue ? MASK_CAVE : 0;
    }

    public static boolean planarValid() {
        return planarValid;
    }

    /** Records whether the queue being flushed holds cave content. */
    public static void flushing(boolean caveContent) {
        planarValid = caveContent;
        // Logged once, with the light count that prepare collected for this frame.
        if (caveContent && !loggedActive) {
            loggedActive = true;
            logger.info("CaveReflections: cave water mirrors the cave (" + lightCount + " lights this frame)");
        }
    }

    // Remembers the cave queue and collects this frame's cave lights nearest the camera.
    public static void prepare(Queue caves) {
        caveQueue = caves;
        frame++;
        // Reset before the try, so an early return for a missing world leaves zero lights instead
        // of the previous frame's count.
        lightCount = 0;
        try {
            World world = CellRenderable.world;
            if (world == null || world.getWorldRenderer() == null) {
                return;
            }
            float originX = world.getRenderOriginX();
            float originY = world.getRenderOriginY();
            float camX = world.getWorldRenderer().getCameraX();
            float camY = world.getWorldRenderer().getCameraY();
            float camZ = world.getWorldRenderer().getCameraZ();
            // World to scene space, relative to the render origin.
            eyeX = camX - originX;
            // Camera Y is the height and is not shifted; the render origin's Y offsets the
            // camera's Z. Example: camera (1000, 20, 500) with origin (900, 400) gives eye (100,
            // 20, 100).
            eyeY = camY;
            eyeZ = camZ - originY;
            FarCaveField.fadeParams(fade);

            // Dimmed cave ambient, used as the mirror's clear colour.
            MasterLightManager caveLights = world.getLightManager(-1);
            com.torrodex.client.renderer.Color caveAmbient = caveLights != null ? caveLights.getAmbientColor() : null;
            if (caveAmbient != null) {
                // Ambient times 0.5 times 0.35, which is 0.175 of it, floored at 0. Example: an
                // ambient r of 0.4 gives 0.07.
                emptyR = Math.max(0.0f, caveAmbient.r * 0.5f * 0.35f);
                emptyG = Math.max(0.0f, caveAmbient.g * 0.5f * 0.35f);
                emptyB = Math.max(0.0f, caveAmbient.b * 0.5f * 0.35f);
            }

            // Collect the lights of the cave and surface layers that can reach the camera.
            int candidates = 0;
            // Level -1 is the layer whose ambient is used above as the cave ambient; level 0 is
            // the surface.
            for (int level = -1; level <= 0; level++) {
                MasterLightManager manager = world.getLightManager(level);
                if (manager == null) {
                    continue;
                }
                LightReference[] refs = manager.getLightSources();
                if (refs == null) {
                    continue;
                }
                for (LightReference ref : refs) {
                    // Once 256 candidates are held, the remaining lights are skipped instead of
                    // ending the loop.
                    if (ref == null || ref.source == null || candidates >= candidateKey.length) {
                        continue;
                    }
                    LightSource source = ref.source;
                    com.torrodex.client.renderer.Color color = source.getLightColor(1.0f);
                    // readPosition fills posX..posW; a failed or NaN read drops the light.
                    if (color == null || !readPosition(source)) {
                        continue;
                    }
                    float size = LightManager.getDeferredSphereRadius(source.getLightModifier(1.0f));
                    // Written as !(size > 0) so that a NaN radius is rejected along with zero and
                    // negative ones.
                    if (!(size > 0.0f)) {
                        continue;
                    }
                    // Distance to the light's sphere, not its centre. posZ holds the height.
                    float dx = posX - camX;
                    float dy = posZ - camY;
                    float dz = posY - camZ;
                    // reach is negative when the camera is inside the sphere. Example: a light 100
                    // away with radius 30 gives 70 and is kept; 200 away with radius 30 gives 170,
                    // beyond 160, and is dropped.
                    float reach = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) - size;
                    if (reach > LIGHT_RANGE) {
                        continue;
                    }
                    // Stored in scene space with the same axis order and origin offset as the eye:
                    // light x minus origin x, the height, then light y minus origin y.
                    int o = candidates * 8;
                    candidateData[o] = posX - originX;
                    candidateData[o + 1] = posZ;
                    candidateData[o + 2] = posY - originY;
                    candidateData[o + 3] = posW;
                    candidateData[o + 4] = color.r;
                    candidateData[o + 5] = color.g;
                    candidateData[o + 6] = color.b;
                    candidateData[o + 7] = size;
                    candidateKey[candidates] = reach;
                    order[candidates] = candidates;
                    candidates++;
                }
            }
            // Insertion sort of the candidates by distance.
            for (int i = 1; i < candidates; i++) {
                int v = order[i];
                float key = candidateKey[v];
                int j = i - 1;
                while (j >= 0 && candidateKey[order[j]] > key) {
                    order[j + 1] = order[j];
                    j--;
                }
                order[j + 1] = v;
            }
            // Keep the 24 nearest.
            int count = Math.min(candidates, 24);
            lights.clear();
            for (int i = 0; i < count; i++) {
                // Copies each chosen candidate's 8 floats, nearest first.
                lights.put(candidateData, order[i] * 8, 8);
            }
            // flip leaves position 0 and limit count*8 for upload.
            lights.flip();
            lightCount = count;
        } catch (Throwable t) {
            // Fewer lights is a darker mirror, not a crash.
            lightCount = 0;
            // Clearing and then flipping leaves an empty buffer that matches lightCount 0.
            lights.clear();
            lights.flip();
            if (!loggedFailure) {
                loggedFailure = true;
                logger.log(Level.WARNING,
                        "CaveReflections: could not collect the cave lights, the mirrored cave keeps its ambient light only", t);
            }
        }
    }

    /** Uploads the cave mirror uniforms to the primitive's program; flag 0 switches the mirror off. */
    public static void upload(Primitive primitive, int flag) {
        Program program = primitive.program;
        if (program == null) {
            return;
        }
        int[] slot;
        // The same program as the previous call reuses its slot array.
        if (program == lastProgram) {
            slot = lastSlot;
        } else {
            slot = slots.get(program);
            if (slot == null) {
                // Locations are looked up once per program. The state entries start at -1, so
                // neither the first off call nor the first on call is skipped.
                slot = new int[] { location(program, "gpReflCave"), location(program, "gpReflCaveEye"),
                        location(program, "gpReflCaveFade"), location(program, "gpReflCaveLights"), -1, -1 };
                slots.put(program, slot);
            }
            lastProgram = program;
            lastSlot = slot;
        }
        // Programs without gpReflCave receive nothing.
        if (slot[0] < 0) {
            return;
        }
        if (flag == 0) {
            // Zeros are sent only when the program's state changes to off, including the first
            // call while the state is -1.
            if (slot[4] != 0) {
                GL20.glUniform4f(slot[0], 0, 0, 0, 0);
                slot[4] = 0;
            }
            return;
        }
        // Already uploaded to this program this frame.
        if (slot[4] == 1 && slot[5] == frame) {
            return;
        }
        // x = 1 turns the mirror on, and y carries the light count.
        GL20.glUniform4f(slot[0], 1, lightCount, 0, 0);
        if (slot[1] >= 0) {
            GL20.glUniform4f(slot[1], eyeX, eyeY, eyeZ, 0);
        }
        if (slot[2] >= 0) {
            GL20.glUniform4f(slot[2], fade[0], fade[1], fade[2], 0);
        }
        if (slot[3] >= 0 && lightCount > 0) {
            lights.rewind();
            // Limiting the buffer to lightCount*8 floats makes glUniform4 send lightCount*2 vec4s:
            // position and w, then colour and radius, for each light.
            lights.limit(lightCount * 8);
            GL20.glUniform4(slot[3], lights);
            lights.rewind();
        }
        // Later primitives using this program skip the upload until the next prepare advances
        // frame.
        slot[4] = 1;
        slot[5] = frame;
    }

    /** Reads a light's position by reflection into posX..posW; false if it is unavailable or NaN. */
    private static boolean readPosition(LightSource source) {
        try {
            if (getLightPosition == null) {
                // Looked up once and then reused.
                getLightPosition = LightSource.class.getMethod("getLightPosition", float.class);
            }
            Object pos = getLightPosition.invoke(source, 1.0f);
            if (pos == null) {
                return false;
            }
            Class<?> cls = pos.getClass();
            // Field handles are looked up again only when the position object's class differs from
            // the last one.
            if (cls != positionClass) {
                fieldX = cls.getField("x");
                fieldY = cls.getField("y");
                fieldZ = cls.getField("z");
                fieldW = cls.getField("w");
                positionClass = cls;
            }
            posX = fieldX.getFloat(pos);
            posY = fieldY.getFloat(pos);
            posZ = fieldZ.getFloat(pos);
            posW = fieldW.getFloat(pos);
            // A NaN in any component rejects the light.
            return !Float.isNaN(posX) && !Float.isNaN(posY) && !Float.isNaN(posZ) && !Float.isNaN(posW);
        } catch (Throwable t) {
            // Any reflection failure drops only this light; prepare goes on with the rest.
            return false;
        }
    }

    private static int location(Program program, String name) {
        Uniform u = program.getUniformByName(name);
        // -1 marks an absent uniform; upload checks each slot for it.
        return u != null ? u.getLocation() : -1;
    }
}
