// Stand-in for the game client's color option: only what the mod uses.
package com.torrodex.client.options;

// An RGBA color stored as "r,g,b,a".
public class ColorOption extends Option {
	private final String defaultValue;
	private String value;

	public ColorOption(String key, String defaultValue) {
		super(key);
		this.defaultValue = defaultValue;
		this.value = defaultValue;
	}

	@Override
	public void setString(String s) {
		value = s == null ? defaultValue : s;
	}

	@Override
	public String valueString() {
		return value;
	}
}
