/*
 * Tracks which logged step was in progress when each shader edit was noted. install adds a handler
 * to the given logger that keeps the latest INFO message as current; note() then files current
 * under a shader name, and forShader returns those steps in the order first noted.
 */
package com.torlenor.mod.client.graphics.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Records, for each shader, the logged steps that were active when edits to it were noted.
 */
public final class ShaderEditOrigins {
	/**
	 * Messages shaped like "key: value" are config lines and do not change the current step.
	 */
	private static final Pattern CONFIG_LINE = Pattern.compile("^[A-Za-z0-9_]+: .*");

	private static final Map<String, Set<String>> origins = new HashMap<>();
	// The last INFO message logged that is not a "key: value" line.
	private static volatile String current = "SkloGraphics";
	private static boolean installed;

	private ShaderEditOrigins() {}

	public static synchronized void install(Logger logger) {
		if (installed)
			return;
		installed = true;
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				if (record == null || record.getLevel() != Level.INFO)
					return;
				String msg = record.getMessage();
				if (msg == null || msg.isEmpty() || CONFIG_LINE.matcher(msg).matches())
					return;
				// Long messages are cut to 90 characters: a 100-character message keeps 87
				// characters and gains "...".
				current = msg.length() > 90 ? msg.substring(0, 87) + "..." : msg;
			}

			@Override public void flush() {}
			@Override public void close() {}
		});
	}

	public static synchronized void note(String shaderName) {
		if (shaderName == null)
			return;
		Set<String> set = origins.get(shaderName);
		if (set == null) {
			set = new LinkedHashSet<>();
			origins.put(shaderName, set);
		}
		// The LinkedHashSet ignores a step already noted for this shader and keeps first-seen
		// order.
		set.add(current);
	}

	public static synchronized List<String> forShader(String shaderName) {
		Set<String> set = shaderName != null ? origins.get(shaderName) : null;
		// A copy is returned so callers cannot change the stored set; an unknown or null name
		// gives an empty list.
		return set == null ? Collections.<String>emptyList() : new ArrayList<>(set);
	}
}
