// Stand-in for the mod loader's start: reads the mod's properties, runs configure and init, then starts the client.
package org.gotti.wurmunlimited.modloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modloader.classhooks.HookClassLoader;
import org.gotti.wurmunlimited.modloader.interfaces.Configurable;
import org.gotti.wurmunlimited.modloader.interfaces.Initable;
import org.gotti.wurmunlimited.modloader.interfaces.WurmClientMod;

/**
 * The start, run by {@link ModLauncher} inside the hook class loader, in the game directory (the
 * working directory): it reads mods/skloGraphics.properties, makes the class its
 * {@code classname} names, calls configure with the properties and then init, and last starts
 * the client's main. Jars of the mod's {@code classpath} entry (comma-separated, relative to
 * mods/skloGraphics/) that the class path lacks are added first.
 */
public final class ModLoader {

	private static final Logger logger = Logger.getLogger(ModLoader.class.getName());

	public static final String MOD_NAME = "skloGraphics";
	public static final String CLIENT_MAIN = "com.torrodex.client.WurmClientBase";

	private ModLoader() {
	}

	public static void start(String[] args) throws Exception {
		ClassLoader loader = ModLoader.class.getClassLoader();
		Path modsDir = Paths.get("mods");
		Path propertiesFile = modsDir.resolve(MOD_NAME + ".properties");
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(propertiesFile)) {
			properties.load(in);
		}
		String classname = properties.getProperty("classname");
		if (classname == null || classname.trim().isEmpty()) {
			throw new IllegalStateException(propertiesFile + " names no classname");
		}
		if (loader instanceof HookClassLoader) {
			addClassPath((HookClassLoader) loader, modsDir.resolve(MOD_NAME), properties.getProperty("classpath", ""));
		}

		logger.info("Loading mod " + MOD_NAME + ": " + classname.trim());
		Object mod = Class.forName(classname.trim(), true, loader).getDeclaredConstructor().newInstance();
		if (!(mod instanceof WurmClientMod)) {
			throw new IllegalStateException(classname.trim() + " is not a WurmClientMod");
		}
		if (mod instanceof Configurable) {
			((Configurable) mod).configure(properties);
		}
		if (mod instanceof Initable) {
			((Initable) mod).init();
		}
		if (loader instanceof HookClassLoader) {
			((HookClassLoader) loader).initDone();
		}

		logger.info("Starting the client");
		Method main = Class.forName(CLIENT_MAIN, true, loader).getMethod("main", String[].class);
		try {
			main.invoke(null, (Object) args);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Exception) {
				throw (Exception) e.getCause();
			}
			throw e;
		}
	}

	/** Adds each entry's jar unless a class path entry is that file already. */
	private static void addClassPath(HookClassLoader loader, Path modDir, String classpath) throws IOException {
		for (String entry : classpath.split(",")) {
			if (entry.trim().isEmpty()) {
				continue;
			}
			File jar = modDir.resolve(entry.trim()).toFile();
			if (!jar.exists()) {
				logger.warning("Class path entry " + entry.trim() + " not found at " + jar);
				continue;
			}
			if (!onPath(loader, jar)) {
				logger.info("Adding " + jar + " to the class path");
				loader.addPath(jar);
			}
		}
	}

	private static boolean onPath(HookClassLoader loader, File jar) throws IOException {
		File wanted = jar.getCanonicalFile();
		for (URL url : loader.getURLs()) {
			try {
				if (new File(url.toURI()).getCanonicalFile().equals(wanted)) {
					return true;
				}
			} catch (URISyntaxException | IllegalArgumentException e) {
				// Not a file URL: not that jar.
			}
		}
		return false;
	}
}
