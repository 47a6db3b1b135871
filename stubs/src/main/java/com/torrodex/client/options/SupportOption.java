// Stand-in for the game client's option type for a graphics feature (off, extension or core): only what the mod uses.
package com.torrodex.client.options;

public class SupportOption extends Option {
	public static final int DISABLED = 0;
	public static final int EXTENSION = 1;
	public static final int CORE = 2;

	private final int defaultValue;
	private int value;

	public SupportOption(String key, int defaultValue) {
		super(key);
		this.defaultValue = defaultValue;
		this.value = defaultValue;
	}

	public boolean disabled() {
		return value == DISABLED;
	}

	public boolean inCore() {
		return value == CORE;
	}

	// Stored as the level's number; anything else sets the default.
	@Override
	public void setString(String s) {
		value = defaultValue;
		if (s != null) {
			try {
				value = Math.max(DISABLED, Math.min(CORE, Integer.parseInt(s.trim())));
			} catch (NumberFormatException e) {
				value = defaultValue;
			}
		}
	}

	@Override
	public String valueString() {
		return Integer.toString(value);
	}
}
