// Stand-in for the game client's BooleanOption: only what the mod uses.
package com.torrodex.client.options;

public class BooleanOption extends Option {
	private final boolean defaultValue;
	protected boolean value;

	public BooleanOption(String key, boolean defaultValue) {
		super(key);
		this.defaultValue = defaultValue;
		this.value = defaultValue;
	}

	public boolean value() {
		return value;
	}

	public void set(boolean value) {
		this.value = value;
	}

	@Override
	public void setString(String s) {
		value = s == null ? defaultValue : Boolean.parseBoolean(s.trim());
	}

	@Override
	public String valueString() {
		return Boolean.toString(value);
	}
}
