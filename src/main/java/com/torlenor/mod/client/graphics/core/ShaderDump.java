/*
 * Writes each shader's source to mods/shaderDumps/<name>.glsl, relative to the working directory,
 * never overwriting an existing file, so the first source written for a name is kept even across
 * runs. Null input is ignored and I/O failures are only logged.
 */
package com.torlenor.mod.client.graphics.core;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * Writes shader sources to mods/shaderDumps, once per shader name.
 */
public class ShaderDump {
	private static final Logger logger = Logger.getLogger(ShaderDump.class.getName());
	private static final File DIR = new File("mods/shaderDumps");

	public static void dump(String name, String source) {
		if (name == null || source == null)
			return;
		try {
			if (!DIR.exists())
				DIR.mkdirs();
			File f = new File(DIR, sanitize(name) + ".glsl");
			// An existing dump means this name was already written, possibly in an earlier run.
			if (f.exists())
				return;
			try (FileWriter w = new FileWriter(f)) {
				w.write(source);
			}
			logger.info("ShaderDump: wrote " + f.getPath());
		} catch (IOException e) {
			logger.warning("ShaderDump: failed to dump " + name + ": " + e);
		}
	}

	private static String sanitize(String name) {
		// Any character outside letters, digits, dot, underscore and hyphen becomes an underscore;
		// for example "shader forward/light" becomes "shader_forward_light".
		return name.replaceAll("[^A-Za-z0-9._-]", "_");
	}
}
