// Stand-in for the game client's Option: only what the mod uses.
package com.torrodex.client.options;

// One setting, stored as a string under its key.
public abstract class Option {
	public final String key;

	protected Option(String key) {
		this.key = key;
	}

	// null sets the default.
	public abstract void setString(String s);

	public abstract String valueString();
}
