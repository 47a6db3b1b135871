/*
 * Finds and tracks the top of a skinned Collada creature model. create resolves the model from the
 * resource wrapper and reuses the previous sampler while the model object is the same. Otherwise
 * collect keeps up to 256 rendered vertices whose rest height lies within the top 8% of the
 * highest rest vertex. Each measure skins those samples with the current joint transforms through
 * skinned, averages x and z, takes the highest y, rejects outliers against the caller's height,
 * and smooths y over time. Scratch vectors, quaternions and the result array are reused by every
 * call, so the array returned by one measure is overwritten by the next.
 */
package com.torlenor.mod.client.graphics.creature;

import com.torrodex.client.renderer.model.AbstractModelData;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.renderer.model.collada.AbstractColladaModelData;
import com.torrodex.client.renderer.model.collada.animation.Joint;
import com.torrodex.client.renderer.model.collada.importer.ColladaGeometry;
import com.torrodex.client.renderer.model.collada.importer.ColladaModel;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;
import com.torrodex.client.renderer.model.collada.math.Matrix4f;
import com.torrodex.client.renderer.model.collada.math.Quaternion;
import com.torrodex.math.Vector3f;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Locates a creature's top from its skinned geometry.
 *
 * <p>At creation the vertices lying near the top of the rest pose are collected; each
 * {@link #measure} skins them with the current joint matrices and returns the average
 * horizontal position and the smoothed highest point.
 */
public final class CreatureTop {
    /**
     * Vertices at or above this fraction of the highest rest height are sampled; a top of 2.0
     * gives a threshold of 1.84.
     */
    private static final float SAMPLE_BAND = 0.92f;
    /**
     * A cap on sampled vertices summed over all meshes; vertices past it are ignored in mesh
     * order.
     */
    private static final int MAX_SAMPLES = 256;
    /**
     * Smoothing time constant in seconds, used as exp(-dt / TAU) with dt in seconds.
     */
    private static final float TAU = 0.08f;

    // A measured top outside these multiples of the static top is discarded as an outlier.
    private static final float MIN_RATIO = 0.35f;
    /**
     * With trueHeight 2.0, a reading is kept only when maxY lies above 0.7 and at most 6.0.
     */
    private static final float MAX_RATIO = 3.0f;

    /**
     * The model is compared by reference in create to decide whether this sampler still applies.
     */
    private final Object modelKey;
    /**
     * Parallel with sampleVertices: entry i pairs a mesh with one of its vertex indices, so a mesh
     * repeats once per sampled vertex.
     */
    private final List<TriangleMesh> sampleMeshes = new ArrayList<TriangleMesh>();
    private final List<Integer> sampleVertices = new ArrayList<Integer>();

    // Per-measure skinning state, allocated once.
    private final Map<Joint, float[]> rigid = new IdentityHashMap<Joint, float[]>();
    private final Quaternion curQ = new Quaternion();
    private final Quaternion invQ = new Quaternion();
    private final Vector3f tr = new Vector3f();
    private final Vector3f src = new Vector3f();
    private final Vector3f dst = new Vector3f();
    private final Vector3f acc = new Vector3f();
    private final Matrix4f skin = new Matrix4f();
    private final float[] result = new float[3];

    /**
     * Smoothing state; primed stays false until the first accepted reading, which seeds smoothedY
     * directly.
     */
    private float smoothedY;
    private long lastNanos;
    private boolean primed;

    private CreatureTop(Object modelKey) {
        this.modelKey = modelKey;
    }

    /** Builds a sampler for {@code resource}, or returns {@code null} when the model is not a
     * loaded Collada model or has no usable sample vertices. The previous sampler is reused
     * while its model stands. */
    public static CreatureTop create(ModelResourceWrapper resource, CreatureTop previous) {
        if (resource == null || !resource.isLoaded()) {
            return null;
        }
        AbstractModelData data = resource.getModelData();
        if (!((Object) data instanceof AbstractColladaModelData)) {
            return null;
        }
        ColladaModel model = ((AbstractColladaModelData) (Object) data).getModel();
        if (model == null) {
            return null;
        }
        // A sampler built for this very model object is returned as is, keeping both its samples
        // and its smoothing state.
        if (previous != null && previous.modelKey == model) {
            return previous;
        }

        CreatureTop t = new CreatureTop(model);
        t.collect(model);
        // A model without any vertex in the band yields no sampler.
        return t.sampleMeshes.isEmpty() ? null : t;
    }

    /** Number of top-of-silhouette vertices in the sample set. */
    public int sampleCount() {
        // Counts mesh–vertex entries, not distinct meshes, because sampleMeshes holds one entry
        // per sampled vertex; the count is at most 256.
        return sampleMeshes.size();
    }

    /**
     * Samples the top position: average x, smoothed highest y, average z. Returns {@code null}
     * for "no reading this frame" (no valid sample, or the top lies outside the allowed range).
     */
    public float[] measure(float trueHeight) {
        rigid.clear();
        // Starts below any real height so the first valid sample always becomes the maximum.
        float maxY = -Float.MAX_VALUE;
        float sx = 0f;
        float sz = 0f;
        int n = 0;
        for (int i = 0; i < sampleMeshes.size(); i++) {
            TriangleMesh mesh = sampleMeshes.get(i);
            if (!skinned(mesh, sampleVertices.get(i), dst)) {
                continue;
            }
            if (Float.isNaN(dst.x) || Float.isNaN(dst.y) || Float.isNaN(dst.z)) {
                continue; // a single NaN would drag the whole average to NaN without this guard
            }
            if (dst.y > maxY) {
                maxY = dst.y;
            }
            sx += dst.x;
            sz += dst.z;
            n++;
        }
        // The negated comparison also rejects a NaN maxY or trueHeight. A rejected reading leaves
        // lastNanos unchanged, so the next accepted step sees a long gap, which the 0.25 s cap
        // below bounds.
        if (n == 0 || !(maxY > trueHeight * MIN_RATIO) || maxY > trueHeight * MAX_RATIO) {
            return null; // no reading at all, or an outlier
        }

        long now = System.nanoTime();
        if (!primed) {
            smoothedY = maxY;
            primed = true;
        } else {
            // At 60 fps, dt ≈ 0.0167 gives a blend weight of about 0.19; at the 0.25 s cap the
            // weight is 1 − exp(−3.125) ≈ 0.96, so a long pause snaps almost fully to the new
            // height.
            float dt = Math.min((now - lastNanos) / 1e9f, 0.25f);
            smoothedY += (maxY - smoothedY) * (1.0f - (float) Math.exp(-dt / TAU));
        }
        lastNanos = now;

        // The x and z averages cover only the n samples that skinned successfully and were not
        // NaN.
        result[0] = sx / n;
        result[1] = smoothedY;
        result[2] = sz / n;
        return result;
    }

    /**
     * Makes two passes over the eligible meshes: the first finds the highest rest height, the
     * second keeps the vertices at or above SAMPLE_BAND of it.
     */
    private void collect(ColladaModel model) {
        ColladaGeometry[] geometry = model.getGeometryArray();
        if (geometry == null) {
            return;
        }
        List<TriangleMesh> meshes = new ArrayList<TriangleMesh>();
        for (ColladaGeometry g : geometry) {
            if (g == null || g.getTriangleMeshArray() == null) {
                continue;
            }
            for (TriangleMesh mesh : g.getTriangleMeshArray()) {
                if (eligible(mesh)) {
                    meshes.add(mesh);
                }
            }
        }

        float top = -Float.MAX_VALUE;
        for (TriangleMesh mesh : meshes) {
            float[] v = mesh.getOriginalVertexBuffer();
            Matrix4f bind = mesh.getBindmatrix();
            for (int i = 0; i < mesh.getVertexCount(); i++) {
                float y = restY(bind, v, i);
                if (y > top) {
                    top = y;
                }
            }
        }
        // Also returns when no mesh was eligible, since top then stays at -MAX_VALUE, and when top
        // is NaN.
        if (!(top > 0.01f)) {
            return; // no mesh sits above the rig origin
        }
        float threshold = top * SAMPLE_BAND;

        for (TriangleMesh mesh : meshes) {
            float[] v = mesh.getOriginalVertexBuffer();
            Matrix4f bind = mesh.getBindmatrix();
            // Once the cap is reached, each remaining mesh's inner loop stops at once.
            for (int i = 0; i < mesh.getVertexCount() && sampleMeshes.size() < MAX_SAMPLES; i++) {
                if (restY(bind, v, i) >= threshold) {
                    sampleMeshes.add(mesh);
                    sampleVertices.add(i);
                }
            }
        }
    }

    /** Rendered normal or sub meshes that carry the skinning buffers this class reads. */
    private static boolean eligible(TriangleMesh mesh) {
        if (mesh == null || !mesh.shouldRender || !mesh.enableRender) {
            return false;
        }
        TriangleMesh.MeshType type = mesh.getMeshType();
        if (type != TriangleMesh.MeshType.Normal && type != TriangleMesh.MeshType.SubMesh) {
            return false;
        }
        // The length check ensures that v[i*3+2] is in range for every i below the vertex count,
        // which restY and skinned both rely on.
        return mesh.getOriginalVertexBuffer() != null
                && mesh.getBones() != null
                && mesh.getWeightBuffer() != null
                && mesh.getBoneBuffer() != null
                && mesh.getBindmatrix() != null
                && mesh.getInvertBindmatrix() != null
                && mesh.getOriginalVertexBuffer().length >= mesh.getVertexCount() * 3;
    }

    // Only the Y row (row 1) of the bind matrix times the vertex is needed here.
    private static float restY(Matrix4f bind, float[] v, int i) {
        return bind.m10 * v[i * 3] + bind.m11 * v[i * 3 + 1] + bind.m12 * v[i * 3 + 2] + bind.m13;
    }

    /** Skins one vertex with its weighted joints into model-local space. */
    private boolean skinned(TriangleMesh mesh, int vertex, Vector3f out) {
        // Each vertex owns four consecutive slots in the weight and bone buffers.
        float[] v = mesh.getOriginalVertexBuffer();
        FloatBuffer weights = mesh.getWeightBuffer();
        ShortBuffer bones = mesh.getBoneBuffer();
        Joint[] joints = mesh.getBones();
        // Checks the vertex's last slot; vertex 10 uses slots 40 to 43, so both buffers need a
        // capacity of at least 44.
        if (vertex * 4 + 3 >= weights.capacity() || vertex * 4 + 3 >= bones.capacity()) {
            return false;
        }

        src.set(v[vertex * 3], v[vertex * 3 + 1], v[vertex * 3 + 2]);
        // Moves the rest vertex into bind space in place before joint influences are applied.
        mesh.getBindmatrix().mult(src, src);

        acc.set(0f, 0f, 0f);
        float total = 0f;
        boolean gpu = mesh.hasGPUSkinning();
        for (int k = 0; k < 4; k++) {
            float w = weights.get(vertex * 4 + k);
            // The first zero or negative weight ends the influence list, and later slots are not
            // read.
            if (w <= 0f) {
                break;
            }
            int idx = bones.get(vertex * 4 + k);
            if (idx < 0 || idx >= joints.length || joints[idx] == null) {
                // A bad bone index rejects the whole vertex, and measure then skips it.
                return false;
            }
            if (gpu) {
                // rigidFor may overwrite the shared curQ while computing, so curQ is loaded from
                // the cached values only after it returns.
                float[] r = rigidFor(joints[idx]);
                curQ.x = r[0];
                curQ.y = r[1];
                curQ.z = r[2];
                curQ.w = r[3];
                curQ.mult(src, dst);
                dst.x += r[4];
                dst.y += r[5];
                dst.z += r[6];
            } else {
                // The matrix path recomputes bind times original inverse bind for every influence,
                // without caching.
                Joint j = joints[idx];
                j.getBindMatrix().mult(j.getOriginalInvertBindMatrix(), skin);
                skin.mult(src, dst);
            }
            acc.x += dst.x * w;
            acc.y += dst.y * w;
            acc.z += dst.z * w;
            total += w;
            if (w >= 1.0f) {
                break; // a fully-weighted influence ends the loop
            }
        }
        // The negated test also rejects a NaN total.
        if (!(total > 0f)) {
            return false;
        }
        // Normalising by the summed weight keeps a true weighted average even when the weights do
        // not sum to 1; weights 0.6 and 0.2 are divided by 0.8.
        acc.x /= total;
        acc.y /= total;
        acc.z /= total;
        // Maps the blended point back through the mesh's inverse bind matrix, undoing the bind
        // transform applied to src.
        mesh.getInvertBindmatrix().mult(acc, out);
        return true;
    }

    /** Rotation (quaternion) and translation of a joint's current bind times its original
     * inverse bind, cached per measure. */
    private float[] rigidFor(Joint joint) {
        // A joint shared by many samples is decomposed only once per measure.
        float[] r = rigid.get(joint);
        if (r != null) {
            return r;
        }
        Matrix4f cur = joint.getBindMatrix();
        Matrix4f inv = joint.getOriginalInvertBindMatrix();

        // Translation: the current rotation applied to the inverse-bind offset, plus the current offset.
        curQ.fromRotationMatrix(cur.m00, cur.m01, cur.m02, cur.m10, cur.m11, cur.m12, cur.m20, cur.m21, cur.m22);
        invQ.fromRotationMatrix(inv.m00, inv.m01, inv.m02, inv.m10, inv.m11, inv.m12, inv.m20, inv.m21, inv.m22);
        tr.set(inv.m03, inv.m13, inv.m23);
        curQ.mult(tr, tr);
        tr.x += cur.m03;
        tr.y += cur.m13;
        tr.z += cur.m23;

        // Rotation: the current rotation times the inverse-bind rotation.
        curQ.mult(invQ, invQ);
        // Copied into a new array because curQ, invQ and tr are scratch objects overwritten by the
        // next call.
        r = new float[] { invQ.x, invQ.y, invQ.z, invQ.w, tr.x, tr.y, tr.z };
        rigid.put(joint, r);
        return r;
    }
}
