// Stand-in for the game client's Profile: only what the mod uses.
package com.torrodex.client.settings;

import com.torrodex.client.options.Options;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

// The player's settings, kept in profiles/<player>/settings.properties.
public class Profile {
	private static final Logger logger = Logger.getLogger(Profile.class.getName());

	public static final Properties properties = new Properties();
	private static File file;

	public static void loadPlayer(String playerName) {
		file = new File(new File("profiles", playerName), "settings.properties");
		loadSettings();
	}

	// A file of the player's own beside the settings, such as the console's key bindings.
	public static File getPlayerFile(String name) {
		return file == null ? null : new File(file.getParentFile(), name);
	}

	public static void loadSettings() {
		properties.clear();
		if (file == null || !file.isFile()) {
			return;
		}
		read(file, properties);
		// The player's view and head bobbing are kept in the profile.
		Options.thirdPersonCamera.setString(properties.getProperty("thirdPerson"));
		Options.cameraBob.setString(properties.getProperty("head_bob"));
	}

	public static void saveSettings() {
		if (file == null) {
			return;
		}
		write(file, properties);
	}

	// Reads a properties file of the profile; a failure is logged.
	public static void read(File from, Properties into) {
		try (InputStream in = new FileInputStream(from)) {
			into.load(in);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Could not read " + from, e);
		}
	}

	// Writes a properties file of the profile, making its folder; false, logged, when it fails.
	public static boolean write(File to, Properties values) {
		to.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(to)) {
			values.store(out, null);
			return true;
		} catch (IOException e) {
			logger.log(Level.WARNING, "Could not write " + to, e);
			return false;
		}
	}
}
