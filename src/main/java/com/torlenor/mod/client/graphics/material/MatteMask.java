/*
 * Tracks per thread whether a matte draw block is open and sends that state as the gpMatte uniform
 * to each program that declares it. begin and end must be paired, and active turns the count into
 * the 0 or 1 flag that upload expects. Both caches are unsynchronized and keyed by program
 * identity.
 */
package com.torlenor.mod.client.graphics.material;

import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.Uniform;

import java.util.IdentityHashMap;
import java.util.Map;

import org.lwjgl.opengl.GL20;

/**
 * Matte mask state: a per-thread nesting counter for matte draw blocks and a per-program upload of
 * the {@code gpMatte} uniform.
 */
public final class MatteMask {
	/** Nesting depth per thread; blocks may nest, so this is a counter rather than a toggle. */
	private static final ThreadLocal<int[]> depth = new ThreadLocal<int[]>() {
		@Override
		protected int[] initialValue() {
			// A one-element array lets begin and end change the count in place without calling
			// set.
			return new int[1];
		}
	};

	/** Per-program gpMatte location (-1 = the program never declares it). */
	private static final Map<Program, Integer> locations = new IdentityHashMap<>();
	/** Last uploaded flag per program. */
	private static final Map<Program, Integer> uploaded = new IdentityHashMap<>();

	private MatteMask() {}

	/**
	 * Opens a matte block.
	 */
	public static void begin() {
		depth.get()[0]++;
	}

	public static void end() {
		int[] d = depth.get();
		// An unmatched end never drives the count below zero, so it cannot cancel a later begin.
		if (d[0] > 0)
			d[0]--;
	}

	/** @return 1 while a matte block is open on this thread, else 0. */
	public static int active() {
		return depth.get()[0] > 0 ? 1 : 0;
	}

	/** Uploads the flag to the primitive's program when the program declares gpMatte and the value changed. */
	public static void upload(Primitive p, int flag) {
		Program program = p.program;
		if (program == null)
			return;

		Integer loc = locations.get(program);
		if (loc == null) {
			Uniform u = program.getUniformByName("gpMatte");
			loc = u != null ? u.getLocation() : -1;
			// A missing uniform is cached as -1, so the program is asked only once.
			locations.put(program, loc);
		}
		if (loc < 0)
			return;

		Integer last = uploaded.get(program);
		if (last != null && last == flag)
			return;
		uploaded.put(program, flag);
		// glUniform4f writes to the program in use, so this assumes p.program is bound; the flag
		// goes in x.
		GL20.glUniform4f(loc, flag, 0, 0, 0);
	}
}
