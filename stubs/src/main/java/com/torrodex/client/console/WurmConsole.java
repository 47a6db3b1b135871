// Stand-in for the game client's WurmConsole: only what the mod uses.
package com.torrodex.client.console;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class WurmConsole {
	private final Map<Integer, KeyBinding> keyBinds = new HashMap<>();
	private final PrintStream out;

	public WurmConsole(PrintStream out) {
		this.out = out;
	}

	public void consoleOutput(String line) {
		out.println(line);
	}

	// A typed line; dev commands go to handleDevInput.
	public void handleInput(String input, boolean silent) {
		if (!silent) {
			consoleOutput("> " + input);
		}
		handleInput2(input);
	}

	protected void handleInput2(String input) {
		String[] words = input.trim().split("\\s+");
		if (words.length == 0 || words[0].isEmpty()) {
			return;
		}
		String[] params = Arrays.copyOfRange(words, 1, words.length);
		if (words[0].equalsIgnoreCase("bind") && params.length >= 2) {
			bind(KeyBinding.keyCode(params[0]), params[0].toUpperCase(), unquote(join(params, 1)));
			return;
		}
		if (!handleDevInput(words[0], params)) {
			consoleOutput("Unknown command: " + words[0]);
		}
	}

	protected boolean handleDevInput(String command, String[] params) {
		if (command.equalsIgnoreCase("echo")) {
			consoleOutput(join(params, 0));
			return true;
		}
		return false;
	}

	protected void bind(int keyCode, String keyName, String command) {
		keyBinds.put(keyCode, new KeyBinding(keyName, command));
		consoleOutput("Bound " + keyName + " to " + command);
	}

	public void saveKeyBindings() {
		consoleOutput("Saved " + keyBinds.size() + " key binding(s)");
	}

	private static String join(String[] words, int from) {
		return String.join(" ", Arrays.copyOfRange(words, from, words.length));
	}

	private static String unquote(String s) {
		return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
	}
}
