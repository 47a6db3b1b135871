// Stand-in for the game client's InputFieldListener: only what the mod uses.
package com.torrodex.client.renderer.gui;

public interface InputFieldListener {
	void handleInput(String input);

	void handleInputChanged(WurmInputField inputField, String newString);

	void handleEscape(WurmInputField inputField);
}
