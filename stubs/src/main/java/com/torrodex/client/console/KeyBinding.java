// Stand-in for the game client's KeyBinding: only what the mod uses.
package com.torrodex.client.console;

import org.lwjgl.input.Keyboard;

public class KeyBinding {
	public final String strName;
	public final String strCommand;

	public KeyBinding(String strName, String strCommand) {
		this.strName = strName;
		this.strCommand = strCommand;
	}

	// LWJGL key code for a key name such as "V" or "F1"; 0 when unknown.
	static int keyCode(String keyName) {
		return Keyboard.getKeyIndex(keyName.toUpperCase());
	}
}
