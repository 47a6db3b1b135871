/*
 * Reads picking results back from the GPU without stalling. After each picking pass, read() queues
 * a 4x4 RGB readback into a pixel-pack buffer and places a fence behind it. Once per frame,
 * holdResult polls all fences with a zero timeout, promotes the newest finished slot to current
 * and drops older reads. copyInto, names and owner then serve that slot's pixels and the data
 * recorded with them. The promoted slot keeps its fence until the next holdResult, so read()
 * cannot reuse its buffer in the meantime. All state is static and unsynchronized, and every call
 * needs the GL context's thread.
 */
package com.torlenor.mod.client.graphics.core;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GLSync;

/**
 * A small ring of asynchronous pixel-pack buffers.
 *
 * Every picking pass reads its 4x4 result into its own slot's pixel-pack
 * buffer, marked with a sync fence. holdResult picks whichever is newest among
 * those the GPU has finished, so the picking readback never blocks on the GPU.
 */
public final class AsyncPick {

    private static final int SLOTS = 4;
    /**
     * 4 x 4 pixels x 3 bytes (RGB) = 48 bytes per readback.
     */
    private static final int BYTES = 4 * 4 * 3;

    /**
     * A slot is free exactly when its fence is null. Its buffer is created once and then reused.
     */
    private static final class Slot {
        int buffer;
        GLSync fence;
        /**
         * A sequence number from the passes counter, so the newest finished read can be told apart
         * from older ones.
         */
        long pass;
        List<int[]> names;
        Object owner;
    }

    /**
     * Slots are created lazily by read(), so entries can be null.
     */
    private static final Slot[] slots = new Slot[SLOTS];
    private static Slot current;
    private static long passes;

    /**
     * An empty list, returned by names() when no read has finished.
     */
    private static List<int[]> names = Collections.emptyList();

    private AsyncPick() {
    }

    /** Records the picking pass that just ran into a free slot. */
    public static void read(List<int[]> passNames, Object owner) {
        // The loop stops at the first free slot, so a slot is created only when all the slots
        // before it are busy.
        Slot free = null;
        for (int i = 0; i < SLOTS; i++) {
            if (slots[i] == null) {
                slots[i] = new Slot();
                slots[i].buffer = GL15.glGenBuffers();
                GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, slots[i].buffer);
                // Allocates 48 bytes of storage that the buffer keeps for its whole life.
                GL15.glBufferData(GL21.GL_PIXEL_PACK_BUFFER, BYTES, GL15.GL_STREAM_READ);
            }
            if (slots[i].fence == null) {
                free = slots[i];
                break;
            }
        }
        if (free == null) {
            // The whole ring is in flight - this pass is not read.
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
            return;
        }
        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, free.buffer);
        GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
        // With a pack buffer bound, the last argument is an offset into it (0). The call queues
        // the copy and returns without waiting for the pixels.
        GL11.glReadPixels(0, 0, 4, 4, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, 0L);
        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
        // The fence is placed after the read, so once it signals the 48 bytes are in the buffer.
        free.fence = GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
        free.pass = ++passes;
        // A copy is stored because the caller's list may change before this read completes.
        free.names = new ArrayList<>(passNames);
        free.owner = owner;
    }

    /**
     * Queries the slots without waiting and promotes the newest finished one.
     * Returns true when reads are still in flight but none has finished yet.
     */
    public static boolean holdResult() {
        // The previous result is freed first so its slot can be reused, and it is replaced only by
        // a read that has finished.
        release(current);
        current = null;
        boolean inFlight = false;
        for (int i = 0; i < SLOTS; i++) {
            Slot s = slots[i];
            if (s != null && s.fence != null) {
                inFlight = true;
                // A zero timeout only polls. The flush bit makes sure the fence is actually
                // submitted, so a later poll can see it signal.
                int state = GL32.glClientWaitSync(s.fence, GL32.GL_SYNC_FLUSH_COMMANDS_BIT, 0L);
                boolean done = state == GL32.GL_ALREADY_SIGNALED || state == GL32.GL_CONDITION_SATISFIED;
                // Example: passes 5 and 6 have finished and 7 is pending. Current becomes 6, 5 is
                // released below, and 7 stays in flight.
                if (done && (current == null || s.pass > current.pass)) {
                    current = s;
                }
            }
        }
        if (current == null) {
            // True means "wait, a result is coming". False with no current means nothing was
            // queued at all.
            return inFlight;
        }
        // Superseded reads are dropped rather than read later on.
        for (int i = 0; i < SLOTS; i++) {
            Slot s = slots[i];
            if (s != null && s != current && s.fence != null && s.pass < current.pass) {
                release(s);
            }
        }
        return false;
    }

    /** Copies the newest finished read into {@code pixels} (zeros if there is none). */
    public static void copyInto(ByteBuffer pixels) {
        // With no result the 48 bytes are zeroed by absolute index, which leaves the position at
        // 0.
        pixels.clear();
        if (current == null) {
            for (int i = 0; i < BYTES; i++) {
                pixels.put(i, (byte) 0);
            }
            return;
        }
        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, current.buffer);
        // The copy size comes from pixels' remaining bytes after clear(), that is, its capacity.
        GL15.glGetBufferSubData(GL21.GL_PIXEL_PACK_BUFFER, 0L, pixels);
        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
        // Resets the position again so the caller reads from byte 0.
        pixels.clear();
    }

    /** Name table matching the newest finished read. */
    public static List<int[]> names() {
        // The names were recorded with the read, so they match the pixels even if picking passes
        // ran later.
        return current != null ? current.names : names;
    }

    /** Owner matching the newest finished read, or {@code fallback} if none. */
    public static Object owner(Object fallback) {
        return current != null ? current.owner : fallback;
    }

    /**
     * Deleting the fence marks the slot free. The buffer itself is kept for reuse.
     */
    private static void release(Slot s) {
        if (s != null && s.fence != null) {
            GL32.glDeleteSync(s.fence);
            s.fence = null;
            s.names = null;
            s.owner = null;
        }
    }
}
