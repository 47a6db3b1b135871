// Stand-in for the game client's WurmConsole: only what the mod uses.
package com.torrodex.client.console;

import com.torrodex.client.renderer.terrain.weather.Weather;
import com.torrodex.client.renderer.terrain.weather.WeatherControls;
import com.torrodex.client.settings.Profile;

import java.awt.HeadlessException;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class WurmConsole {
	private static final String KEY_BINDINGS = "keybindings.properties";

	private final Map<Integer, KeyBinding> keyBinds = new HashMap<>();
	private final PrintStream out;
	private WeatherControls weatherControls;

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
		// bind <key> <command>: the command is kept as typed, quotes and all.
		if (words[0].equalsIgnoreCase("bind") && words.length >= 3) {
			bind(KeyBinding.keyCode(words[1]), join(words, 2), words[1].toUpperCase());
			return;
		}
		// The dev console gets the command word and all the words, the command word first.
		if (!handleDevInput(words[0], words)) {
			consoleOutput("Unknown command: " + words[0]);
		}
	}

	protected boolean handleDevInput(String command, String[] params) {
		if (command.equalsIgnoreCase("echo")) {
			consoleOutput(join(params, 1));
			return true;
		}
		// The developer's weather window (Swing): it needs a display.
		if (command.equalsIgnoreCase("weather_controls")) {
			try {
				if (weatherControls == null) {
					weatherControls = new WeatherControls(Weather.getInstance());
				}
				weatherControls.start();
			} catch (HeadlessException e) {
				consoleOutput("The weather controls need a display");
			}
			return true;
		}
		return false;
	}

	// A key pressed in the game (not typed into a field) runs the command bound to it.
	public void keyPressed(int keyCode) {
		KeyBinding binding = keyBinds.get(keyCode);
		if (binding != null) {
			handleInput(binding.strCommand.replace("\"", ""), true);
		}
	}

	protected void bind(int keyCode, String command, String keyName) {
		keyBinds.put(keyCode, new KeyBinding(keyName, command));
		consoleOutput("Bound " + keyName + " to " + command);
	}

	// The bindings are kept in the player's profile, key name to command, and read back at login.
	public void saveKeyBindings() {
		File file = Profile.getPlayerFile(KEY_BINDINGS);
		if (file == null) {
			return;
		}
		Properties saved = new Properties();
		for (KeyBinding binding : keyBinds.values()) {
			saved.setProperty(binding.strName, binding.strCommand);
		}
		if (Profile.write(file, saved)) {
			consoleOutput("Saved " + keyBinds.size() + " key binding(s)");
		}
	}

	public void loadKeyBindings() {
		File file = Profile.getPlayerFile(KEY_BINDINGS);
		if (file == null || !file.isFile()) {
			return;
		}
		Properties saved = new Properties();
		Profile.read(file, saved);
		for (String keyName : saved.stringPropertyNames()) {
			keyBinds.put(KeyBinding.keyCode(keyName), new KeyBinding(keyName, saved.getProperty(keyName)));
		}
	}

	private static String join(String[] words, int from) {
		return String.join(" ", Arrays.copyOfRange(words, from, words.length));
	}
}
