/*
 * Per-thread relief state for the static-mesh parallax relief, stamped onto each primitive when
 * it is queued and sent as the gpNoRelief and gpPaving uniforms when it is bound. begin and end
 * bracket render methods whose output must get no relief (creatures, players, ground items,
 * attachments, equipment); blocks may nest, so active turns a counter into the 0 or 1 flag.
 * beginPaving and endPaving bracket a bridge's paving draw with the amplitude and mode of its road
 * type. All hooks are installed by TerrainHooks; the upload caches are unsynchronized and keyed
 * by program identity, like MatteMask's.
 */
package com.torlenor.mod.client.graphics.terrain;

import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.Uniform;

import java.util.IdentityHashMap;
import java.util.Map;

import org.lwjgl.opengl.GL20;

/**
 * Relief mask state: a per-thread nesting counter for no-relief draw blocks, the current bridge
 * paving, and a per-program upload of the {@code gpNoRelief} and {@code gpPaving} uniforms that
 * StaticRelief declares.
 */
public final class ReliefMask {

    /** What the current thread is drawing. */
    private static final class State {
        /** Nesting depth of no-relief blocks; a counter because blocks may nest. */
        int depth;
        /** Paving amplitude in metres and mode while a bridge paving draw is open, else 0. */
        float paving;
        int pavingMode;
    }

    private static final ThreadLocal<State> state = new ThreadLocal<State>() {
        @Override
        protected State initialValue() {
            return new State();
        }
    };

    /** Per-program uniform locations (-1 = the program never declares it). */
    private static final Map<Program, int[]> locations = new IdentityHashMap<>();
    /** Last values uploaded per program: flag, amplitude bits, mode. */
    private static final Map<Program, int[]> uploaded = new IdentityHashMap<>();

    private ReliefMask() {}

    /** Opens a no-relief block. */
    public static void begin() {
        state.get().depth++;
    }

    public static void end() {
        State s = state.get();
        // An unmatched end never drives the count below zero, so it cannot cancel a later begin.
        if (s.depth > 0)
            s.depth--;
    }

    /** @return 1 while a no-relief block is open on this thread, else 0. */
    public static int active() {
        return state.get().depth > 0 ? 1 : 0;
    }

    /** Opens a bridge paving draw with the relief amplitude (metres) and paving mode of its road. */
    public static void beginPaving(float amplitude, int mode) {
        State s = state.get();
        s.paving = Math.max(0f, amplitude);
        s.pavingMode = mode;
    }

    public static void endPaving() {
        State s = state.get();
        s.paving = 0f;
        s.pavingMode = 0;
    }

    /** @return the open paving draw's amplitude in metres, 0 outside one. */
    public static float paving() {
        return state.get().paving;
    }

    /** @return the open paving draw's mode (0 plain, 2 flipped normals, 3 with heights), 0 outside one. */
    public static int pavingMode() {
        return state.get().pavingMode;
    }

    /**
     * Uploads the values stamped on the primitive to its program when the program declares
     * gpNoRelief or gpPaving and the values changed since the last upload to it.
     */
    public static void upload(Primitive p, int noRelief, float paving, int pavingMode) {
        if (p == null)
            return;
        Program program = p.program;
        if (program == null)
            return;

        int[] loc = locations.get(program);
        if (loc == null) {
            Uniform flag = program.getUniformByName("gpNoRelief");
            Uniform pave = program.getUniformByName("gpPaving");
            loc = new int[] {flag != null ? flag.getLocation() : -1, pave != null ? pave.getLocation() : -1};
            // Missing uniforms are cached as -1, so the program is asked only once.
            locations.put(program, loc);
        }
        if (loc[0] < 0 && loc[1] < 0)
            return;

        int pavingBits = Float.floatToIntBits(paving);
        int[] last = uploaded.get(program);
        if (last != null && last[0] == noRelief && last[1] == pavingBits && last[2] == pavingMode)
            return;
        if (last == null) {
            last = new int[3];
            uploaded.put(program, last);
        }
        last[0] = noRelief;
        last[1] = pavingBits;
        last[2] = pavingMode;
        // glUniform4f writes to the program in use, so this relies on p.program being bound, as
        // it is inside ProgramBindings.bind. The flag goes in x; the amplitude in x and the mode
        // in y of gpPaving.
        if (loc[0] >= 0)
            GL20.glUniform4f(loc[0], noRelief, 0, 0, 0);
        if (loc[1] >= 0)
            GL20.glUniform4f(loc[1], paving, pavingMode, 0, 0);
    }
}
