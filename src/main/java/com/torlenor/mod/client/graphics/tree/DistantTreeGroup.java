/*
 * Batches the already built card vertices of the tree cells in one block of SPAN_CELLS by
 * SPAN_CELLS cells into one shared VEGETATION vertex buffer. The vertices are stored relative to
 * the group origin and drawn with a translation-only model matrix. A caller hands over a member
 * snapshot with setPendingMembers, and rebuildPending copies in only cells built for the current
 * BillboardFacing generation that share the first such cell's baked layout. render skips empty,
 * off-frustum and out-of-reflection-range groups. draws tells callers which cells the committed
 * buffer already covers.
 */
package com.torlenor.mod.client.graphics.tree;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.cell.Volume;

import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * One GPU-transform tree batch covering a {@code SPAN_CELLS}×{@code SPAN_CELLS} block of tree cells:
 * a single cached VEGETATION buffer holding the members' card vertices relative to the group origin,
 * with a world-space box so off-screen groups are skipped.
 */
final class DistantTreeGroup {

    /** Tree cells per group side. */
    static final int SPAN_CELLS = 4;

    private final World world;
    private final float originX;
    private final float originY;
    private final Volume cullVolume = new Volume();
    private final Matrix model = new Matrix();
    private final RenderState state;
    private VertexBuffer vbo;
    private int allocatedVertex;
    /** Read from other threads, hence volatile. */
    private volatile int vertexCount;
    /** Whether this group's buffer holds baked-impostor cards. */
    private volatile boolean baked;
    private boolean dirty = true;
    /** Snapshot of member cells for the next rebuild; cleared once consumed in {@link #rebuildPending}. */
    private List<DistantTreeCell> pendingMembers;
    /** Members actually written into the committed buffer; see {@link #draws}. */
    private volatile Set<DistantTreeCell> included;

    DistantTreeGroup(World world, int groupX, int groupY) {
        this.included = Collections.emptySet();
        this.world = world;
        // Each cell is 64 world units on a side, so a group spans 256 units, and group (2, 3) has
        // its origin at (512, 768).
        this.originX = groupX * SPAN_CELLS * 64.0f;
        this.originY = groupY * SPAN_CELLS * 64.0f;
        float span = SPAN_CELLS * 64.0f;
        // Generous vertical range so no tree height gets clipped.
        cullVolume.set(originX, -1024.0f, originY, originX + span, 4096.0f, originY + span);
        state = new RenderState();
        // Alpha test at 0.7 with depth write and opaque blending: card texels are kept or
        // discarded, never blended.
        state.alphatest = Primitive.TestFunc.GREATEREQUAL;
        state.alphaval = 0.7f;
        state.depthwrite = true;
        state.depthtest = Primitive.TestFunc.LESSEQUAL;
        state.blendmode = Primitive.BlendMode.OPAQUE;
    }

    void markDirty() { dirty = true; }

    boolean isDirty() { return dirty; }

    void setPendingMembers(List<DistantTreeCell> members) { pendingMembers = members; }

    /** Rebuilds from the queued member snapshot; releases the buffer if nothing is left to draw. */
    void rebuildPending() {
        List<DistantTreeCell> members = pendingMembers;
        // The snapshot is consumed once and not held between rebuilds.
        pendingMembers = null;
        rebuild(members);
    }

    private void rebuild(List<DistantTreeCell> members) {
        // dirty is cleared before the work, so a markDirty that arrives during the rebuild stays
        // set for the next pass.
        dirty = false;
        int generation = BillboardFacing.generation();

        // Count members built for the current GPU generation; the first one fixes the group's baked
        // layout and members with the other layout are skipped.
        Boolean groupBaked = null;
        int floats = 0;
        for (DistantTreeCell cell : members) {
            float[] vertices = cell.getTreeVertices();
            // Cells without vertices, built on the CPU path, or built for an older generation are
            // left out of the group.
            if (vertices == null || !cell.isBuiltGpu() || cell.getBuiltGeneration() != generation) continue;
            if (groupBaked == null) groupBaked = cell.isBuiltBaked();
            if (cell.isBuiltBaked() != groupBaked) continue;
            floats += vertices.length;
        }
        // Each vertex is 12 floats, so two cells of 6 vertices each give 144 floats and 12
        // vertices.
        int required = floats / 12;
        if (required == 0) {
            release();
            return;
        }
        Set<DistantTreeCell> nowIncluded = Collections.newSetFromMap(
                new IdentityHashMap<DistantTreeCell, Boolean>());

        // Reallocate when the buffer is too small or more than twice as large as needed.
        if (vbo != null && (required > allocatedVertex || 2 * required < allocatedVertex)) {
            release();
        }
        if (vbo == null) {
            vbo = VertexBuffer.create(VertexBuffer.Usage.VEGETATION, required,
                    true, false, true, true, false, 2, 0, false, true);
            allocatedVertex = required;
        }
        // If lock returns null nothing is copied and the group draws nothing until the next
        // rebuild; unlock still runs.
        FloatBuffer buffer = vbo.lock();
        if (buffer != null) {
            for (DistantTreeCell cell : members) {
                float[] vertices = cell.getTreeVertices();
                // This is the same filter as the counting pass, so exactly the required number of
                // vertices is written.
                if (vertices == null || !cell.isBuiltGpu() || cell.getBuiltGeneration() != generation
                        || cell.isBuiltBaked() != groupBaked) continue;
                nowIncluded.add(cell);
                // This is the cell origin minus the group origin. A cell at (576, 768) in a group
                // at (512, 768) shifts positions by (64, 0).
                float dx = cell.getOriginX() - originX;
                float dz = cell.getOriginY() - originY;
                // 12 floats per vertex; only the position is shifted into group-local space.
                for (int i = 0; i < vertices.length; i += 12) {
                    buffer.put(vertices[i] + dx);
                    buffer.put(vertices[i + 1]);
                    buffer.put(vertices[i + 2] + dz);
                    // The other 9 floats of each vertex are copied unchanged.
                    buffer.put(vertices, i + 3, 9);
                }
            }
            // These are set only after the copy has finished, so readers on other threads never
            // see a count for data not yet written.
            vertexCount = required;
            baked = groupBaked;
            included = nowIncluded;
        } else {
            vertexCount = 0;
            included = Collections.emptySet();
        }
        vbo.unlock();
    }

    /** Whether this group actually draws {@code cell} from its shared buffer. */
    boolean draws(DistantTreeCell cell) {
        return vertexCount > 0 && included.contains(cell);
    }

    void render(Queue queue) {
        VertexBuffer vertexBuffer = vbo;
        int count = vertexCount;
        if (vertexBuffer == null || count == 0) return;
        boolean reflection = queue.isReflection();
        // Only deferred and reflection queues draw groups; any other queue returns here.
        if (!reflection && !queue.isDeferred()) return;
        // Reflection passes skip groups beyond the reflection range.
        if (reflection && nearestDistanceTiles() > DistantTreeCell.reflectionRangeTiles()) return;
        if (!cullVolume.isVisible(queue.getFrustum())) return;
        // Translation-only model: geometry is stored relative to the group origin.
        model.fromTranslationAndNonUniformScale(originX - world.getRenderOriginX(), 0f,
                originY - world.getRenderOriginY(), 1f, 1f, 1f);
        DistantTreeCell.queueTrees(queue, vertexBuffer, 0, count, model, true, baked, state, world);
    }

    /** Whether the group's box currently intersects the main camera frustum. */
    boolean isOnScreen() {
        return cullVolume.isVisible(Frustum.mainFrustum);
    }

    /** Shortest tile distance from the player to the group's footprint (0 = the player stands in it). */
    float nearestDistanceTiles() {
        float span = 64.0f;          // group side in tiles
        // Dividing by 4 converts world units to tiles, so a 256-unit group covers 64 tiles.
        float x0 = originX / 4.0f;   // back to tile units
        float y0 = originY / 4.0f;
        float px = world.getPlayerCurrentTileX();
        float py = world.getPlayerCurrentTileY();
        // This is the per-axis distance from the player's tile to the square, 0 when inside it. A
        // player at tile x 70 against a footprint of 0 to 64 gives dx 6.
        float dx = Math.max(Math.max(x0 - px, px - (x0 + span)), 0f);
        float dy = Math.max(Math.max(y0 - py, py - (y0 + span)), 0f);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    void release() {
        // included and vertexCount are reset before the buffer is deleted, so draws and render
        // treat the group as empty from then on.
        included = Collections.emptySet();
        vertexCount = 0;
        allocatedVertex = 0;
        if (vbo != null) {
            vbo.delete();
            vbo = null;
        }
    }
}
