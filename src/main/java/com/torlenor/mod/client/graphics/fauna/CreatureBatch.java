/*
 * Draws many copies of one creature mesh with few draw calls. A frame runs begin, optionally
 * setGlobals, then reserve for each creature with its floats written into data() at the returned
 * offset, and finally flush. flush splits the reserved instances into batches of 32 and copies
 * each batch into its own slot's uniform buffers. It then queues one primitive per batch over a
 * shared vertex and index buffer that holds 32 stamped copies of the mesh. preload must succeed
 * before anything is drawn, and any failure marks the batch failed for good.
 */
package com.torlenor.mod.client.graphics.fauna;

import com.torrodex.client.renderer.Material;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.IndexBuffer;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.util.BufferUtil;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * One creature model drawn instanced: the mesh is stamped {@link #INSTANCES} times into one vertex buffer, and each
 * frame's instances are uploaded as a uniform array and drawn in batches of up to {@link #INSTANCES}. Unused trailing
 * instance slots are zeroed.
 */
final class CreatureBatch {
    /** Instances per draw. */
    static final int INSTANCES = 32;
    /** vec4s of instance data per model. */
    static final int VEC4_PER_INSTANCE = 4;
    /**
     * 4 vec4s make 16 floats per instance, so a full batch is 32 * 16 = 512 floats, the size
     * preload requires of the instance uniform.
     */
    static final int FLOATS_PER_INSTANCE = VEC4_PER_INSTANCE * 4;

    private static final Logger logger = Logger.getLogger(CreatureBatch.class.getName());

    /** One draw's material instance with its instance and globals buffers bound, re-filled each frame. */
    private static final class Slot {
        MaterialInstance mat;
        /**
         * Holds exactly one full batch: 4 * 32 vec4s of 4 floats each, 512 floats.
         */
        final FloatBuffer inst = BufferUtil.newFloatBuffer(VEC4_PER_INSTANCE * INSTANCES * 4);
        final FloatBuffer global = BufferUtil.newFloatBuffer(4);
    }

    private final String name;
    private final String materialName;
    private final String instanceUniform;
    private final String globalUniform;
    private final CreatureMeshes.Mesh mesh;
    /** Only drawn when the queue is a deferred one. */
    private final boolean deferred;

    private Material material;
    private volatile boolean ready;
    /**
     * Nothing clears failed once it is set, so ready() stays false for this batch from then on.
     */
    private volatile boolean failed;

    private VertexBuffer vbo;
    private IndexBuffer ibo;

    private final Matrix identity = new Matrix();

    private final ArrayList<Slot> slots = new ArrayList<Slot>();
    /**
     * Holds every instance of the current frame, not just one batch; reserve grows it by doubling
     * and nothing shrinks it.
     */
    private float[] pending = new float[FLOATS_PER_INSTANCE * INSTANCES];
    private int count;
    private Queue queue;
    private final float[] globals = new float[4];
    /** Whether the first drawn frame has been logged. */
    private boolean loggedFirst;

    /** Instances drawn last frame. */
    volatile int lastDrawn;

    CreatureBatch(final String name, final String materialName, final String instanceUniform, final String globalUniform,
                  final CreatureMeshes.Mesh mesh, final boolean deferred) {
        this.name = name;
        this.materialName = materialName;
        this.instanceUniform = instanceUniform;
        this.globalUniform = globalUniform;
        this.mesh = mesh;
        this.deferred = deferred;
        identity.identity();
    }

    boolean ready() {
        return ready && !failed;
    }

    /** Loads the material and checks the instance uniform's size, keeping the vanilla sprites when either fails. */
    void preload() {
        if (ready || failed)
            return;
        try {
            Material m = Material.load(materialName);
            if (m == null || !m.valid()) {
                failed = true;
                logger.warning(name + ": " + materialName + " did not load, keeping the vanilla sprites");
                return;
            }
            Program program = m.instance().getProgram();
            Uniform u = program.getUniformByName(instanceUniform);
            // The shader's instance uniform must have exactly INSTANCES * FLOATS_PER_INSTANCE
            // components, 512, which is what every slot uploads.
            if (u == null || u.getDimension() != INSTANCES * FLOATS_PER_INSTANCE) {
                failed = true;
                logger.warning(name + ": " + instanceUniform + " missing or wrong size ("
                               + (u == null ? "none" : u.getDimension()) + "), keeping the vanilla sprites");
                return;
            }
            // material is assigned before ready is set, so a caller that sees ready() true also
            // finds the material.
            material = m;
            ready = true;
            logger.info(name + ": 3D model shader loaded (" + mesh.vertexCount() + " vertices, "
                        + mesh.triangleCount() + " triangles per model)");
        } catch (Throwable t) {
            failed = true;
            logger.warning(name + ": shader load failed, keeping the vanilla sprites: " + t);
        }
    }

    /** Marks the batch failed, logging only the first failure. */
    void fail(Throwable t) {
        if (!failed)
            logger.severe(name + ": rendering failed, falling back to the vanilla sprites: " + t);
        failed = true;
    }

    void begin() {
        // Only the count and queue are reset; pending keeps old data, which callers overwrite at
        // the offsets reserve returns.
        count = 0;
        queue = null;
    }

    void setGlobals(final float a, final float b, final float c, final float d) {
        globals[0] = a;
        globals[1] = b;
        globals[2] = c;
        globals[3] = d;
    }

    /** Reserves one instance, returning its offset into data(), or -1 when the queue differs from this frame's. */
    int reserve(final Queue q) {
        // The first reserve of a frame fixes the queue, and instances for any other queue are
        // refused so that one flush targets a single queue.
        if (queue == null)
            queue = q;
        else if (queue != q)
            return -1;
        // Example: with 32 reserved and pending at 512 floats, the 33rd needs 528, so pending
        // doubles to 1024 and the returned offset is 512.
        final int need = (count + 1) * FLOATS_PER_INSTANCE;
        if (need > pending.length)
            pending = Arrays.copyOf(pending, pending.length * 2);
        return FLOATS_PER_INSTANCE * count++;
    }

    float[] data() {
        return pending;
    }

    /** Queues the frame's reserved instances in draws of up to {@link #INSTANCES} each. */
    void flush() {
        // The frame state is captured and reset first, so an early return or a failure still
        // leaves the next frame starting empty.
        final Queue q = queue;
        final int total = count;
        count = 0;
        queue = null;
        lastDrawn = 0;
        // Nothing is drawn without reserved instances or a loaded material, or when a deferred
        // batch gets a queue that is not deferred; lastDrawn then stays 0.
        if (q == null || total <= 0 || !ready() || (deferred && !q.isDeferred()))
            return;
        try {
            ensureBuffers();
            // Ceiling division: 70 instances make 3 batches of 32, 32 and 6.
            final int batches = (total + INSTANCES - 1) / INSTANCES;
            for (int b = 0; b < batches; b++) {
                Slot slot = slot(b);
                int first = b * INSTANCES;
                int n = Math.min(INSTANCES, total - first);
                slot.inst.clear();
                // Copies this batch's n instances out of pending starting at the batch's first
                // instance.
                slot.inst.put(pending, first * FLOATS_PER_INSTANCE, n * FLOATS_PER_INSTANCE);
                // Unused instance slots are zeroed.
                for (int i = n * FLOATS_PER_INSTANCE; i < slot.inst.capacity(); i++)
                    slot.inst.put(0.0f);
                // Rewound so the bound uniform reads the buffer from its start.
                slot.inst.rewind();
                slot.global.clear();
                slot.global.put(globals);
                slot.global.rewind();
                queueSlot(q, slot, n);
            }
            lastDrawn = total;
            if (!loggedFirst) {
                loggedFirst = true;
                logger.info(name + ": first 3D models drawn (" + total + " in " + batches + " batch"
                            + (batches == 1 ? "" : "es") + ")");
            }
        } catch (Throwable t) {
            fail(t);
        }
    }

    /** Each batch of a frame gets its own material instance with our buffers bound, reused every frame after. */
    private Slot slot(final int index) {
        // Slots are created on demand and kept, so later frames reuse them. Their buffers are
        // bound once at creation, and only the contents change.
        while (slots.size() <= index) {
            Slot s = new Slot();
            s.mat = material.instance();
            Program program = s.mat.getProgram();
            ProgramBindings b = s.mat.getProgramBindings();
            bind(program, b, instanceUniform, s.inst);
            bind(program, b, globalUniform, s.global);
            slots.add(s);
        }
        return slots.get(index);
    }

    private static void bind(final Program program, final ProgramBindings b, final String uniform, final FloatBuffer values) {
        Uniform u = program.getUniformByName(uniform);
        // A uniform the shader lacks is skipped, leaving that buffer unbound.
        if (u != null)
            b.bindUniformFloat(u.getLocation(), u.getDimension(), u.getType()).values = values;
    }

    private void ensureBuffers() {
        if (vbo != null)
            return;
        // Vertex and index data for 32 mesh copies are built on the first flush and then reused
        // for every batch and frame.
        float[] verts = CreatureMeshes.instanced(mesh, INSTANCES);
        int[] idx = CreatureMeshes.instancedIndices(mesh, INSTANCES);
        VertexBuffer v = VertexBuffer.create(VertexBuffer.Usage.EFFECT,
                                             mesh.vertexCount() * INSTANCES, true, false, true, true, false,
                                             4, 0, true, true);
        FloatBuffer out = v.lock();
        out.rewind();
        out.put(verts);
        v.unlock();
        IndexBuffer i = IndexBuffer.create(idx.length, false, true);
        IntBuffer io = i.lock();
        io.rewind();
        io.put(idx);
        i.unlock();
        vbo = v;
        ibo = i;
    }

    private void queueSlot(final Queue q, final Slot slot, final int n) {
        Primitive prim = q.reservePrimitive();
        prim.type = Primitive.Type.TRIANGLES;
        prim.vertex = vbo;
        prim.index = ibo;
        prim.offset = 0;
        // Drawing from offset 0 with n times the per-model triangle count covers only the first n
        // stamped copies, matching the n filled instances.
        prim.num = n * mesh.triangleCount();
        prim.texture[0] = null;
        prim.texture[1] = null;
        prim.texturematrix = null;
        prim.lightManager = null;
        prim.setDefaultState();
        prim.depthtest = Primitive.TestFunc.LESSEQUAL;
        prim.depthwrite = true;
        prim.blendmode = Primitive.BlendMode.OPAQUE;
        prim.twosided = true;
        prim.nolight = true;
        prim.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        prim.materialInstance = slot.mat;
        prim.materialInstanceInstanced = null;
        prim.program = slot.mat.getProgram();
        prim.bindings = slot.mat.getProgramBindings();
        prim.statesort = 1;
        // Every batch is queued with the same identity matrix.
        q.queue(prim, identity);
    }
}
