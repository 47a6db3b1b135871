/*
 * Called with a GL program handle, separate reads the program's active uniforms and notes each
 * sampler's name, array size and type. If the samplers do not all share one type, it binds every
 * non-2D sampler to a unit taken from the top of the texture unit range, then restores the
 * previously bound program. Nothing happens unless Options.useGLSL is in core.
 */
package com.torlenor.mod.client.graphics.core;

import com.torrodex.client.options.Options;
import com.torrodex.client.util.BufferUtil;

import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/**
 * Moves the non-2D samplers of a program that mixes sampler types onto their own texture units,
 * counting down from the highest unit, one unit per sampler type.
 */
public final class SamplerUnits {
	private static final Logger logger = Logger.getLogger(SamplerUnits.class.getName());
	private static final int SAMPLER_2D = 0x8B5E;

	private SamplerUnits() {}

	public static void separate(int program) {
		if (!Options.useGLSL.inCore())
			return;

		int count = GL20.glGetProgrami(program, GL20.GL_ACTIVE_UNIFORMS);
		// After each glGetActiveUniform call, index 0 holds the uniform's array size and index 1
		// its type.
		IntBuffer sizeType = BufferUtil.newIntBuffer(4);

		String[] names = new String[count];
		int[] sizes = new int[count];
		int[] types = new int[count];

		int firstType = 0;
		boolean mixed = false;
		for (int i = 0; i < count; ++i) {
			String name = GL20.glGetActiveUniform(program, i, 128, sizeType);
			int type = sizeType.get(1);
			if (!isSampler(type))
				continue;

			names[i] = name;
			sizes[i] = sizeType.get(0);
			types[i] = type;
			// firstType is the first sampler type met, and mixed becomes true at the first sampler
			// of any other type; for example, sampler2D followed by samplerCube.
			mixed |= (firstType != 0) && type != firstType;
			firstType = firstType == 0 ? type : firstType;
		}

		if (!mixed)
			return;

		int previous = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
		// Units are handed out downwards. With 16 units, the first non-2D type gets unit 15 and
		// the next type unit 14, and each array element of that type gets the same unit.
		int nextUnit = GL11.glGetInteger(GL20.GL_MAX_TEXTURE_IMAGE_UNITS) - 1;

		// glUniform1 writes to the current program, so the program is bound for the loop and the
		// previous one is bound again after it.
		GL20.glUseProgram(program);

		Map<Integer, Integer> unitByType = new HashMap<>();
		int moved = 0;
		for (int i = 0; i < count; ++i) {
			// types[i] stays 0 for uniforms that are not samplers, so they are skipped here along
			// with 2D samplers, which keep their units.
			if (types[i] == 0 || types[i] == SAMPLER_2D)
				continue;

			Integer unit = unitByType.get(types[i]);
			if (unit == null) {
				unit = nextUnit--;
				unitByType.put(types[i], unit);
			}

			IntBuffer units = BufferUtil.newIntBuffer(sizes[i]);
			for (int e = 0; e < sizes[i]; ++e)
				units.put(e, unit);
			GL20.glUniform1(GL20.glGetUniformLocation(program, names[i]), units);
			moved++;
		}

		GL20.glUseProgram(previous);

		logger.info("SamplerUnits: moved " + moved + " sampler(s) of program " + program + " off unit 0");
	}

	private static boolean isSampler(int type) {
		return (type >= 0x8B5D && type <= 0x8B64)   // float samplers + shadow
				|| (type >= 0x8DC0 && type <= 0x8DC5) // array, buffer and cube shadow samplers
				|| (type >= 0x8DC9 && type <= 0x8DD8); // integer and unsigned integer samplers
	}
}
